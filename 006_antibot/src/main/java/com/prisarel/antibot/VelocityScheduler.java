/*
 * Implements PluginHandle: each schedule overload wraps a Runnable or ServerTask consumer in a new
 * LoaderTask registered with the held VelocityLoader, and cancel2 waits for listed task threads
 * before interrupting the rest. A static table of Base64 ciphertexts is filled at class load.
 * Strings come out of it through call sites that CallSiteLinker links lazily into three slots,
 * each targeting the decrypting method that bootstrap finds. That method caches plaintexts by
 * index, so a key argument matters only on the first call for its index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityScheduler implements PluginHandle {

	private final VelocityLoader velocityLoader;
	/**
	 * Ciphertexts indexed like decryptedCache, where a null slot means the entry is not yet
	 * decrypted.
	 */
	private static String[] encryptedStrings;
	private static String[] decryptedCache;
	private static int stringTableSize;
	private static int stringCacheSize;
	private static long desKeySeed;
	private static int loopStart = Integer.reverse(0);
	private static int loopLimit;
	private static long sleepMillis;
	private static int emptyOffset;
	private static int baseOffset;
	private static long xorKeyA;
	private static long xorKeyB;
	private static long xorKeyC;
	private static long xorKeyD;

	static {
		loopLimit = 1342177280 >>> 90 | 1342177280 << -90;
		sleepMillis = Long.reverse(2738188573441261568L);
		emptyOffset = 0 >>> 52 | 0 << -52;
		xorKeyB = Long.reverse(-8658756285911591764L);
		xorKeyA = Long.reverse(-3891110078048108544L);
		baseOffset = 2 >>> 129 | 2 << ~129 + 1;
		xorKeyC = Long.reverse(-8658756285911591764L);
		xorKeyD = Long.reverse(-3891110078048108544L);
		stringCacheSize = 8 >>> 226 | 8 << ~226 + 1;
		stringTableSize = 134217728 >>> 154 | 134217728 << ~154 + 1;
		// Both sizes must be set before these arrays are allocated, and both arrays must exist
		// before initStringTable writes encryptedStrings; earlier allocation would give
		// zero-length arrays, later a NullPointerException.
		decryptedCache = new String[stringCacheSize];
		encryptedStrings = new String[stringTableSize];
		initStringTable();
	}

	/**
	 * Any failure, checked or not, leaves through rethrow unwrapped and so fails class
	 * initialization.
	 */
	private static void initStringTable() {
		try {
			desKeySeed = 3830577208692812769L;
			long c = desKeySeed ^ 0x588ff42ad16c1bc8L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] key = new byte[8];
			// The 64-bit value is split big-endian into key bytes: byte i is taken from the top
			// after shifting left 8i bits, so 0x0102030405060708 gives bytes 01 through 08.
			key[0] = (byte) (c >>> 56);
			for (int i = 1; i < 8; i++) {
				key[i] = (byte) (c << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
			int batchCount = 1;
			for (int i = 0; i < batchCount; i++) {
				switch (i) {
					case 0: encryptedStrings[0] = DecoderTwo.decode("", (byte) 86, 70); encryptedStrings[1] = DescriptorDecoder24.decode("", (byte) 86, 65); break;
					case 1: encryptedStrings[0] = FallbackStringDecoder.decode("", (byte) 86, 66); encryptedStrings[1] = DescriptorDecoder.decode("", (byte) 86, 68); break;
					case 2: encryptedStrings[0] = TableStringDecoder.decode("", (byte) 86, 65); break;
					case 4: encryptedStrings[0] = ExtraStringDecoder.decode("", (byte) 86, 65); break;
					default: break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Every overload builds a fresh LoaderTask per call, and the timing arguments decide whether
	 * schedule2, scheduleDelayed or scheduleRepeating is called on the held loader.
	 */
	@Override
	public LoaderTask schedule(boolean async, Consumer<ServerTask> paramConsumer, long paramLong1, TimeUnit paramTimeUnit) {
		return new LoaderTask(paramConsumer).scheduleDelayed(this.velocityLoader, paramLong1, paramTimeUnit);
	}

	// Decrypts a string table entry once and caches it; looked up by its name "a" from the bootstrap method.
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long derived = key ^ 0x53L ^ 0x588ff42ad16c1bc8L;
		// Only the first call per index decrypts, and later calls return the cached text.
		if (decryptedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				// Provider lookup failures become unchecked; the declared checked exceptions come
				// from key construction, init and doFinal.
				throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 91, 68));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (derived >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (derived << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// The index must lie within both arrays and point at a filled table entry.
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

	@Override
	public void cancel2() {
		// Polls loopLimit - loopStart times, sleeping sleepMillis per pass only while threads
		// remain listed, so the wait is bounded by count times sleepMillis.
		for (var i = loopStart; i < loopLimit; i++) {
			if (!LoaderTask.activeThreads.isEmpty()) {
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
					// An interrupt here aborts cancel2 before the notice and the interrupts below.
					throw new RuntimeException(e);
				}
			}
		}
		int activeThreads = LoaderTask.activeThreads.size();
		if (activeThreads > 0) {
			ErrorLogger.logNotice(prefixString(emptyOffset, xorKeyB ^ xorKeyA) + TextFormatter.formatLong(activeThreads) + suffixString(baseOffset, xorKeyC ^ xorKeyD));
			LoaderTask.activeThreads.forEach(Thread::interrupt);
		}
	}

	@Override
	public LoaderTask schedule(boolean async, Runnable paramRunnable) {
		return new LoaderTask(paramRunnable).schedule2(this.velocityLoader);
	}

	/**
	 * Adapts the found method to the requested methodType (asType throws if unconvertible), and
	 * any failure is rethrown with the site name and type.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		Class<?> currentClass = VelocityScheduler.class;
		try {
			return new MutableCallSite(lookup.findStatic(currentClass, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decode("", (byte) 79, 68), currentClass.getClassLoader()))
					.asType(methodType));
		} catch (Exception ex) {
			throw new RuntimeException(BootstrapErrorDecoder.decode("", (byte) 79, 69) + name + TypeErrorDecoder.decode("", (byte) 79, 66) + methodType.toString(), ex);
		}
	}

	@Override
	public LoaderTask schedule(boolean async, Runnable paramRunnable, long paramLong1, TimeUnit paramTimeUnit) {
		return new LoaderTask(paramRunnable).scheduleDelayed(this.velocityLoader, paramLong1, paramTimeUnit);
	}

	@Override
	public LoaderTask schedule(boolean async, Consumer<ServerTask> paramConsumer) {
		return new LoaderTask(paramConsumer).schedule2(this.velocityLoader);
	}

	@Override
	public LoaderTask schedule(boolean async, Runnable paramRunnable, long paramLong1, long paramLong2, TimeUnit paramTimeUnit) {
		return new LoaderTask(paramRunnable).scheduleRepeating(this.velocityLoader, paramLong1, paramLong2, paramTimeUnit);
	}

	@Override
	public LoaderTask schedule(boolean async, Consumer<ServerTask> paramConsumer, long paramLong1, long paramLong2, TimeUnit paramTimeUnit) {
		return new LoaderTask(paramConsumer).scheduleRepeating(this.velocityLoader, paramLong1, paramLong2, paramTimeUnit);
	}

	/**
	 * T is inferred as unchecked, so any Throwable is thrown unchanged; the return type lets
	 * callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// Resolves a decrypted string through a lazily linked call site.
	private static String prefixString(int index, long key) {
		// Cell 0 keeps this site's link result; a stored LinkageError is rethrown on each later
		// call instead of relinking.
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs exactly (int, long)String, which site() already checked against
			// siteType().
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Found once and cached in cell 1; reflection failures become the matching LinkageError via
	 * failure.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(1,
						MethodHandles.lookup().findStatic(VelocityScheduler.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType siteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same linking as prefixString but in cell 2, so the two sites are cached independently.
	 */
	private static String suffixString(int index, long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	// Holds each linked call site, or the error raised while linking it.
	private static final class CallSiteLinker {
		/**
		 * Slots 0 and 2 hold the string sites, slot 1 the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first entry; a losing caller gets the winner's entry back.
		 */
		static CallSiteLinker keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] must be the expected MethodType; a non-CallSite result or a type mismatch
		 * becomes BootstrapMethodError, while Errors pass through unchanged.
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
		 * Runs the bootstrap and casts its result through identity on the Class in arguments[2],
		 * so a mismatch becomes BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
		 * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with its
		 * message and with itself as the cause; a LinkageError cause is returned as is.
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
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
