/*
 * Holds a table of Base64 DES ciphertext and decrypts entries on demand, caching each plaintext.
 * The static initializer sizes both tables, fills the ciphertext slot through initTables, then
 * calls linkSite. linkSite bootstraps a call site with the handle from linkHandle, invokes its
 * target with intSeed and longSeed, and stores the string in siteString. CallSiteLinkage keeps the
 * handle and the call site in two atomic cells, so linking happens once and a linkage failure is
 * replayed on later calls. The fields must be assigned in the order shown, because initTables and
 * linkSite read them.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor3
{
	private static String[] decryptedStrings;
	private static int decryptedLength;
	private static String[] encryptedStrings;
	private static int encryptedLength;
	private static long decryptKey;
	
	public static final String siteString;
	public static final int fieldFlags;
	public static final int highFlag;
	public static final long startTime;
	private static int intSeed;
	private static long longSeed;
	private static int fieldZero;
	private static int flagBits;
	
	static {
		// Java masks int shift distances to five bits, so these fold to small constants: intSeed
		// is 0, fieldZero is 1536>>>8 = 6 (the left shift by 24 overflows to 0), and flagBits is
		// Integer.reverse(2^30) = 2.
		StringDecryptor3.intSeed = 0 << Integer.MAX_VALUE & ~3904;
		StringDecryptor3.longSeed = Long.reverse(7974695033869003281L);
		StringDecryptor3.fieldZero = (1536 >>> 72 | 1536 << -72) & ~0;
		StringDecryptor3.flagBits = Integer.reverse(1073741824);
		// 143 & 31 = 15, so 32768>>>15 = 1, and the left shift by 17 overflows to 0, giving 1;
		// Integer.reverse(MIN_VALUE) is also 1, so each table has a single slot, index 0.
		StringDecryptor3.decryptedLength = 32768 >>> 143 | 32768 << -143;
		StringDecryptor3.encryptedLength = Integer.reverse(Integer.MIN_VALUE);
		StringDecryptor3.decryptedStrings = new String[StringDecryptor3.decryptedLength];
		StringDecryptor3.encryptedStrings = new String[StringDecryptor3.encryptedLength];
		// Must run after the arrays exist, since it writes encryptedStrings[0].
		initTables();
		highFlag = StringDecryptor3.flagBits;
		// intSeed (0) and longSeed become the int and long arguments that siteType declares.
		siteString = linkSite(StringDecryptor3.intSeed, longSeed);
		fieldFlags = StringDecryptor3.fieldZero;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Matches lookupType's (Lookup, String, MethodType) shape: finds a static method of this
	 * class, adapts it to the requested type with asType and wraps it in a MutableCallSite. Any
	 * lookup or adaptation failure becomes a RuntimeException that carries the requested name and
	 * type.
	 */
	private static Object createCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(StringDecryptor3.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("", (byte)39, 70), StringDecryptor3.class.getClassLoader())).asType(type));
		}
		catch (Exception ex) {
			throw new RuntimeException(LinkMessageDecoder.decodeMessage("", (byte)39, 65) + name + LinkTypeMessageDecoder.decodeMessage("", (byte)39, 68) + type.toString(), ex);
		}
	}
	
	/**
	 * Sets up the encrypted string table.
	 */
	private static void initTables() {
		try {
			final long decryptKey = -8622515640404290279L;
			StringDecryptor3.decryptKey = decryptKey;
			// The DES key bytes are this masked value in big-endian order, so the first byte is
			// bits 63..56.
			final long nextDecryptKey = StringDecryptor3.decryptKey ^ 0x32739c1ad2215724L;
			final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			final SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(nextDecryptKey >>> 56);
			for (int i = 1; i < 8; ++i) {
				// Shifting left by i*8 and then unsigned right by 56 isolates byte i, counting
				// from the most significant.
				keyBytes[i] = (byte)(nextDecryptKey << i * 8 >>> 56);
			}
			final SecretKey desKey = skf.generateSecret(new DESKeySpec(keyBytes));
			final IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			// Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
			cipher.init(2, desKey, ivSpec);
			final int count = 1;
			// count is 1, so only case 0 runs and slot 0 receives StringDecoderK's result.
			for (int step = 0; step < count; ++step) {
				switch (step) {
				case 0: {
					StringDecryptor3.encryptedStrings[0] = StringDecoderK.decodeString("", (byte)18, 69);
					break;
				}
				case 1: {
					StringDecryptor3.encryptedStrings[0] = StringDecoderF.decodeString("", (byte)18, 68);
					break;
				}
				case 2: {
					StringDecryptor3.encryptedStrings[0] = StringDecoderTwo.decodeString("", (byte)18, 69);
					break;
				}
				case 4: {
					StringDecryptor3.encryptedStrings[0] = DescriptorDecoder.decodeString("", (byte)18, 66);
					break;
				}
				default: {
					break;
				}
				}
			}
		}
		catch (Throwable t) {
			// rethrow lets any Throwable, checked or not, leave initialization without being
			// wrapped.
			throw rethrow(t);
		}
	}
	
	/**
	 * Decrypts and caches table entry i; found by its name from createCallSite.
	 */
	private static String a(final int i, final long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		final long decryptKey = k;
		// Unlike initTables, the caller's k is also XORed with 111 before the mask, so the same
		// DES key needs a k that differs from a stored key by that term.
		final long nextDecryptKey = decryptKey ^ 111L ^ 0x32739c1ad2215724L;
		// Only the first call for an index decrypts; later calls return the cached string and
		// ignore k.
		if (StringDecryptor3.decryptedStrings[i] == null) {
			final Cipher cipher;
			final SecretKeyFactory skf;
			try {
				cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
				skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			}
			catch (Exception ex) {
				throw new RuntimeException(CipherMessageDecoder.decodeMessage("", (byte)117, 67));
			}
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(nextDecryptKey >>> 56);
			for (int j = 1; j < 8; ++j) {
				keyBytes[j] = (byte)(nextDecryptKey << j * 8 >>> 56);
			}
			final SecretKey desKey = skf.generateSecret(new DESKeySpec(keyBytes));
			final IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			cipher.init(2, desKey, ivSpec);
			// If doFinal throws on a mismatched key or data, the slot stays null and the next call
			// tries again; an index past the single slot throws ArrayIndexOutOfBoundsException.
			StringDecryptor3.decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(StringDecryptor3.encryptedStrings[i])), StandardCharsets.UTF_8);
		}
		return StringDecryptor3.decryptedStrings[i];
	}

	/**
	 * Erasure makes the cast unchecked, so the original throwable propagates unchanged while the
	 * compiler treats it as unchecked; the RuntimeException return type only lets callers write
	 * throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Cell 0 is linked lazily; a LinkageError raised while linking is stored, so every later call
	 * rethrows it from get instead of retrying. invokeExact needs the target to be exactly
	 * (int,long)String, which site verifies against siteType.
	 */
	private static String linkSite(final int siteInt, final long siteLong) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
			}
			catch (LinkageError err) {
				linked = CallSiteLinkage.keep(0, null, err);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteInt, siteLong);
		}
		catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Cell 1 caches the bootstrap handle; failure turns reflective lookup errors into the matching
	 * LinkageError, which is stored the same way.
	 */
	private static MethodHandle linkHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor3.class, "", lookupType()), null);
			}
			catch (ReflectiveOperationException ex) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
			}
			catch (LinkageError err) {
				linked = CallSiteLinkage.keep(1, null, err);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType lookupType() {
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType siteType() {
		return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
	}

	/**
	 * Each cell holds one outcome, either a value or a LinkageError.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells;
		final Object value;
		final LinkageError error;

		static {
			cells = new AtomicReferenceArray<CallSiteLinkage>(2);
		}

		CallSiteLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet keeps whichever result was stored first, so racing threads all read
			// back the same entry even when their own attempt differed.
			CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return CallSiteLinkage.cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * args[2] is the requested MethodType; a factory result that is not a CallSite, or has a
		 * target of another type, is rejected. Throwables other than Error are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle factory, final Object... args) {
			try {
				final Object callSite = factory.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			}
			catch (Error err) {
				throw err;
			}
			catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(final MethodHandle factory, final Object... args) {
			try {
				// The factory needs at least two parameters, the first a Lookup; its result is
				// passed through an identity handle of the class in args[2], which casts it to
				// that type.
				if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)args[2]).invoke(factory.invokeWithArguments(args));
			}
			catch (Error err) {
				throw err;
			}
			catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static LinkageError failure(final ReflectiveOperationException cause) {
			// An existing LinkageError cause is returned as is; otherwise IllegalAccess,
			// NoSuchMethod and NoSuchField map to their Error counterparts, and any other
			// reflective exception maps to IncompatibleClassChangeError.
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				err = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(cause.getMessage());
			}
			// The inner cause is chained when present, otherwise the reflective exception itself.
			err.initCause((cause.getCause() != null) ? cause.getCause() : cause);
			return err;
		}

		/**
		 * Uses the same unchecked-cast throw as rethrow, for use inside this nested class.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}
	}
}
