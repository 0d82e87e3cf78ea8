/*
 * Serves as a packet that writes nothing and whose toString yields a string decrypted on demand.
 * The static initializer fills a one-slot table of Base64 cipher text, and toString goes through
 * invokeDecrypt, which links a call site once to the private method a and then calls it with an
 * index and a mask. a derives an 8-byte DES key from the mask, decrypts the indexed entry and
 * caches the plain text, so later calls skip the cipher. Linked call sites and bootstrap handles,
 * or the linkage errors from building them, are kept in CallSiteCache cells shared by all threads.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class EncryptedStrings3 implements Packet {

	/**
	 * Index into encryptedStrings and decodedCache used by toString; it stays 0, which fits the
	 * single slot each array has.
	 */
	private static int siteIndex;
	private static long keyMask;
	private static long xorMask;
	private static int cacheSize;
	private static int encryptedStringCount;
	private static String[] decodedCache;

	/**
	 * These initializers sit above the static block, so they run first; if they came after it,
	 * encryptedStrings = null would wipe the array that initStrings fills.
	 */
	private static long desKey = 0L;
	private static String[] encryptedStrings = null;

	static {
		siteIndex = 0;
		keyMask = Long.reverse(3974624230861594786L);
		xorMask = Long.reverse(288230376151711744L);
		cacheSize = 1;
		encryptedStringCount = 1;
		decodedCache = new String[cacheSize];
		encryptedStrings = new String[encryptedStringCount];
		// Must run after both arrays are allocated, because it writes into encryptedStrings.
		initStrings();
	}

	@Override
	public String toString() {
		// The two masks are combined into the value that a turns into its key; caching happens
		// inside a, not here.
		return invokeDecrypt(siteIndex, keyMask ^ xorMask);
	}


	/**
	 * Writes no bytes, so this packet carries no payload.
	 */
	@Override
	public void encode(ByteBuf byteBuf, PacketContext packetContext) {

	}

	@Override
	public PacketType getType() {
		return PacketType.EMPTY;
	}

	// Looked up by name ("a") from the call-site bootstrap
	private static String a(int index, long mask)
			throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException {
		// Uses the same large constant that initStrings applies to its own key value.
		long key = mask ^ 0x20 ^ 0xf41c6c513f82e33bL;
		// Decryption runs only on the first request for an index; after that the cached string is
		// returned directly.
		if (decodedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				cipher = Cipher.getInstance("");
				secretKeyFactory = SecretKeyFactory.getInstance("");
			} catch (Exception e) {
				// A failed algorithm lookup becomes an unchecked exception, so callers never
				// handle a checked security exception here.
				throw new RuntimeException(StringDecoder04.decode("", (byte) 29, 0x44));
			}
			byte[] bytes = new byte[8];
			bytes[0] = (byte) (key >>> 56);
			// Splits the key big-endian: byte i is (key << 8i) >>> 56, so 0x0102030405060708L
			// gives the bytes 01, 02, and so on up to 08.
			for (int i = 1; i < 8; ++i) {
				bytes[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bytes)),
					new IvParameterSpec(new byte[8]));
			// The stored text is Base64-decoded to bytes before decryption, and the plain bytes
			// are read as UTF-8.
			String decodedString = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
			decodedCache[index] = decodedString;
		}
		String answer = decodedCache[index];
		return answer;
	}

	private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		try {
			// Finds the static method named a and adapts it with asType to the type the caller
			// requested; an incompatible type throws, and that is caught below.
			MutableCallSite callSite = new MutableCallSite(lookup.findStatic(EncryptedStrings3.class, "a",
					MethodType.fromMethodDescriptorString(CipherStrings.decode("", (byte) 0x3d, 0x41), EncryptedStrings3.class.getClassLoader())).asType(methodType));
			return (Object) callSite;
		} catch (Exception e) {
			// Any lookup or adaptation failure is rethrown with the requested name and type added
			// to the message.
			throw new RuntimeException(DescriptorDecoder.decode("", (byte) 0x3d, 0x46) + methodName + StringDecoderE3.decode("", (byte) 0x3d, 0x45) + methodType.toString(), e);
		}
	}

	private static void initStrings() {
		try {
			desKey = 4973755402367603948L;
			long key = desKey ^ 0xf41c6c513f82e33bL;
			Cipher cipher = Cipher.getInstance("");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("");
			byte[] keyBytes = new byte[8];
			keyBytes[(int) 0L] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			// With a bound of 1 the loop body runs once, for i = 0.
			for (int i = (int) 0L; i < 1; i++) {
				switch (i) {
					case 0:
						encryptedStrings[0] = StringDecoderC.decode("", (byte) 0x55, 0x43);
						break;
					case 4:
						encryptedStrings[0] = ExceptionMessageDecoder.decode("", (byte) 0x55, 0x44);
						break;
					case 1:
						encryptedStrings[0] = StringDecoderD3.decode("", (byte) 0x55, 0x45);
						break;
					case 2:
						encryptedStrings[0] = BaseDecryptorC.decode("", (byte) 0x55, 0x42);
						break;
					default:
						break;
				}
			}
		} catch (Throwable t) {
			// Checked and unchecked failures alike escape the static initializer, where the
			// language wraps anything that is not an Error in ExceptionInInitializerError.
			throw rethrow(t);
		}
	}

	/**
	 * The cast to T is erased at run time, so a checked throwable passes without being declared;
	 * the RuntimeException return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Cell 0 holds the linked call site: the first caller builds it and later callers reuse it,
	 * and a LinkageError raised while building is stored so every later call throws it again
	 * instead of retrying.
	 */
	private static String invokeDecrypt(int index, long mask) {
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null)
			try {
				Object result = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
						decryptType());
				cache = CallSiteCache.keep(0, result, null);
			} catch (LinkageError err) {
				cache = CallSiteCache.keep(0, null, err);
			}
		try {
			CallSite instance = (CallSite) cache.get();
			// invokeExact needs exactly the (int, long) to String shape, so the arguments stay
			// primitive and the result is cast.
			Object result = (String) instance.getTarget().invokeExact(index, mask);
			return (String) result;
		} catch (Throwable t) {
			// Rethrows whatever the target threw, checked exceptions included, unchanged.
			throw CallSiteCache.pass(t);
		}
	}

	/**
	 * Cell 1 caches the bootstrap handle found with the bootstrapType signature; reflective
	 * failures are turned into a LinkageError by failure, so get() can throw them later.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null)
			try {
				Object result = MethodHandles.lookup().findStatic(EncryptedStrings3.class, "", bootstrapType());
				cache = CallSiteCache.keep(1, result, null);
			} catch (ReflectiveOperationException err) {
				cache = CallSiteCache.keep(1, null, CallSiteCache.failure(err));
			} catch (LinkageError err) {
				cache = CallSiteCache.keep(1, null, err);
			}
		Object result = (MethodHandle) cache.get();
		return (MethodHandle) result;
	}

	/**
	 * (Lookup, String, MethodType) to Object, the same parameters createCallSite takes.
	 */
	private static MethodType bootstrapType() {
		MethodType type = null;
		Class<?> params[] = new Class<?>[3];
		params[0] = MethodHandles.Lookup.class;
		params[1] = String.class;
		params[2] = MethodType.class;
		type = MethodType.methodType(Object.class, params);
		return (MethodType) type;
	}

	/**
	 * (int, long) to String, the shape of method a.
	 */
	private static MethodType decryptType() {
		MethodType type = null;
		Class<?> params[] = new Class<?>[2];
		params[0] = int.class;
		params[1] = long.class;
		type = MethodType.methodType(String.class, params);
		return (MethodType) type;
	}

	/**
	 * Immutable holder for either a value or a linkage error; slots are written only through
	 * compareAndSet.
	 */
	private static final class CallSiteCache {

		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

		final Object value;
		final LinkageError error;

		CallSiteCache(Object v, LinkageError e) {
			value = v;
			error = e;
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static CallSiteCache keep(int i, Object v, LinkageError e) {
			// Only the first entry stored in a slot survives, and a thread that loses the race
			// gets the winner's entry, so all callers share one result.
			cells.compareAndSet(i, null, new CallSiteCache(v, e));
			return cells.get(i);
		}

		/**
		 * a[2] is the requested MethodType; the bootstrap result must be a CallSite whose target
		 * has exactly that type.
		 */
		static Object site(MethodHandle bsm, Object... a) {
			try {
				Object site = bsm.invokeWithArguments(a);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(a[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Needs a bootstrap with at least two parameters whose first is Lookup; the result goes
		 * through identity for class a[2], which casts it to that type.
		 */
		static Object constant(MethodHandle bsm, Object... a) {
			try {
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) a[2]).invoke(bsm.invokeWithArguments(a));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Reuses a LinkageError cause as it is; otherwise IllegalAccessException maps to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				err = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				err = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				err = new NoSuchFieldError(e.getMessage());
			// The cause is the original cause when present, otherwise the reflective exception
			// itself.
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
