/*
 * Records named time spans into a fixed-size array and formats them as text. A caller opens a span
 * with checkNotStarted, directly or through runTimed and callTimed, which wrap a task. stop then
 * stores the name with the start and end nanoTime in the next slot of rules, and only one span can
 * be open at a time because a single field holds its start. toString walks the stored spans from
 * the first slot up to the first empty one, fills the AntiBotSettings template for each, and can
 * append a footer with the total time. Its message and template texts come from decodeSite
 * methods, which link call sites on first use and cache them in CallSiteCell.cells.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TimingLog {
	/**
	 * Start nanoTime of the open span, or null when none is open; checkNotStarted and stop both
	 * branch on this null, so it must be cleared once a span is stored.
	 */
	private Long PluginHolder;

	/**
	 * Supplies the per-entry template (name), the time unit, the limit and the optional footer
	 * format (separator); only toString reads it.
	 */
	private final AntiBotSettings offsetBase;

	/**
	 * Most static int and long fields here are set once in the static initializer and used only as
	 * code and seed pairs for the decodeSite calls, some seeds being XORs of two fields taken at
	 * the call.
	 */
	private static long sessionFlag;

	/**
	 * Base64 ciphertexts sized by maxAge; initStrings fills them during class initialization,
	 * before any decryption can run.
	 */
	private static String[] encodedStrings;

	/**
	 * Step that stop adds to writeIndex for each stored span.
	 */
	private static int blockedFlag;

	/**
	 * Decrypted texts sized by rawFlag; a slot stays null until method a first decrypts the
	 * matching encodedStrings entry, so a usable index must be below both array sizes.
	 */
	private static String[] decodedCache;

	/**
	 * Fixed-capacity record of spans sized by the constructor's count; stop writes it in order and
	 * toString stops at the first null slot, so filled slots must stay contiguous.
	 */
	@lombok.Getter
	private final Challenge[] rules;

	private static long delayFlag;

	private static int maxAge;

	private static int fileFlag;

	/**
	 * First slot that toString reads.
	 */
	private static int startIndex;

	private static long windowLength;

	private static long loopbackFlag;

	private static int logCode;

	private static long entryFlag;

	private static long capacity;

	private static long rejectFlag;

	private static int checkFlag;

	private static int emptySize;

	private static long deferredFlag;

	private static int loopStart;

	private static int rawFlag;

	private static long logSeed;

	private static long windowSeed;

	private static long expiryDuration;

	private static int rejectedFlag;

	private static long expiryMaskLow;

	private static long baseCount;

	private static int keyS;

	private static int allowedFlag;

	/**
	 * Base time in nanoTime units; toString measures each span's offsets and the footer total from
	 * it, and reset moves it to now.
	 */
	private long entries2;

	/**
	 * Value that reset gives back to writeIndex.
	 */
	private static int zeroIndex;

	/**
	 * Next slot of rules that stop fills; it starts at zero after construction.
	 */
	private int writeIndex;

    private static int logSeedTwo;

    private static long loopStartTwo;

	private static int loggedFlag;

	private static int hitResult;

	private static int footerFlag;

	private static int returnedFlag;

	/**
	 * Main constructor; the other two supply the default settings and the current nanoTime as the
	 * base time.
	 */
	public TimingLog(int count, long start, AntiBotSettings offsetBase) {
		this.entries2 = start;
		this.rules = new Challenge[count];
		this.offsetBase = offsetBase;
	}

	/**
	 * stop runs in finally, so a span is stored even when the task throws; if a span is already
	 * open, checkNotStarted throws and the finally still stores that open span under this name.
	 */
	public void runTimed(String name, Runnable runnable) {
		try {
			checkNotStarted();
			runnable.run();
		} finally {
			stop(name);
		}
	}

	/**
	 * Works like runTimed but returns the task's value; any Exception from call, checked or
	 * unchecked, is rethrown wrapped in RuntimeException, and the finally still stores the span.
	 */
	public <T> T callTimed(String name, Callable<T> callable) {
		try {
			checkNotStarted();
			try {
				return callable.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} finally {
			stop(name);
		}
	}

	/**
	 * Stores the open span and at once opens another, so back-to-back spans share one boundary;
	 * stop throws if no span is open.
	 */
	public void restart(String name) {
		stop(name);
		this.PluginHolder = System.nanoTime();
	}

	/**
	 * Opens a span at the current nanoTime; a call while one is open throws
	 * IllegalArgumentException and leaves the existing start untouched.
	 */
	public void checkNotStarted(){
		if (this.PluginHolder == null) {
			this.PluginHolder = System.nanoTime();
		} else {
			throw new IllegalArgumentException(decodeSite0(hitResult, sessionFlag ^ rejectFlag));
		}
	}

	public TimingLog(int count, long start) {
		this(count, start, AntiBotSettings.defaultSettings);
	}

	public TimingLog(int count) {
		this(count, System.nanoTime());
	}

	/**
	 * With no open span this throws IllegalArgumentException; otherwise it stores the span and
	 * clears the start.
	 */
	public void stop(String name){
		if (PluginHolder == null) {
			throw new IllegalArgumentException(decodeSite1(returnedFlag, entryFlag));
		} else {
            // The slot is read before the index advances, so the first span after construction
            // lands in slot 0; once the array is full the store throws
            // ArrayIndexOutOfBoundsException and PluginHolder stays set.
            int i = this.writeIndex;
            this.writeIndex += blockedFlag;
            this.rules[i] = new Challenge(name, PluginHolder, System.nanoTime());
			PluginHolder = null;
		}
	}

	// Decrypts and caches the string at the given index; looked up by name from the call site bootstrap
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// Two fixed XOR masks turn the caller's long into the key material.
		key = key ^ 0x5Cl;
		key = key ^ 0x0478FFBE07B7A1527L;
		// Decryption runs once per index and later calls return the cached text, so the key
		// argument stops mattering after that. The check and the store are not synchronized, so
		// concurrent first calls may each decrypt, and the last store wins.
		if (decodedCache[index] == null) {
			Cipher decryptCipher;
			SecretKeyFactory keyFactory;
			try
			{
				// Algorithm names are built from byte arrays; any lookup failure becomes a
				// RuntimeException whose message comes from CipherStringsTen.
				decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
				throw new RuntimeException(CipherStringsTen.D("", (byte)68, 68));
			}
			// Splits the key big-endian: byte 0 takes bits 63..56, and byte i keeps the top byte
			// after a left shift by 8i, e.g. i = 1 shifts left 8 then right 56, leaving bits
			// 55..48.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++)
			{
				keyBytes[i] = (byte)(key << i * 8 >>> 56);
			}
			// DESKeySpec takes these eight bytes as the key.
			SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(keyBytes));
			// Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, the same as in
			// initStrings.
			decryptCipher.init(2, key2, new IvParameterSpec(new byte[8]));
			// Base64-decodes the stored entry, decrypts it and reads the result as UTF-8 before
			// caching it.
			decodedCache[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}
		return decodedCache[index];
	}

	@Override
	public String toString() {
		// With zero capacity the result is one fixed text from decodeSite2, and no footer is added
		// even when a separator is set.
		if (rules.length == 0) {
			return decodeSite2(rejectedFlag & allowedFlag, loopStartTwo);
		}

		StringBuilder builder = new StringBuilder();

		// Offsets are measured from entries2, so after a reset spans are shown against the new
		// base.
		ServerInfo2 serverInfo = ServerInfo2.from(entries2);
		for (int i = startIndex; i < rules.length; i++) {
			Challenge challenge = rules[i];
			// The first empty slot ends the listing.
			if (challenge == null) {
				break;
			}

			// The joining text from decodeSite3 goes only between entries, never before the first.
			if (builder.length() > 0) {
				builder.append(decodeSite3(logCode, delayFlag ^ logSeed));
			}

			ServerInfo2 serverInfo2 = serverInfo;
			// Each entry starts from the same template, and five placeholders are replaced in
			// turn: the slot index, the challenge's tag, the start and end offsets from the base,
			// and the span's own length. Because String.replace substitutes every occurrence in
			// sequence, inserted text that contains a later placeholder is replaced too.
			String name = offsetBase.name;
			name = name.replace(decodeSite8(fileFlag & logSeedTwo, deferredFlag), Integer.toString(i));
			name = name.replace(decodeSite7(keyS, probeIndex), challenge.tag);
			name = name.replace(decodeSite6(emptySize, windowLength ^ baseCount), serverInfo2.until(offsetBase.timeUnit, challenge.primary, offsetBase.limit));
			name = name.replace(decodeSite5(loopStart, loopbackFlag ^ capacity), serverInfo2.until(offsetBase.timeUnit, challenge.secondary, offsetBase.limit));
			name = name.replace(decodeSite4(checkFlag, expiryDuration ^ windowSeed), ServerInfo2.from(challenge.primary).until(offsetBase.timeUnit, challenge.secondary, offsetBase.limit));
			builder.append(name);
		}

		// The footer is added only when the settings give a format: first the decodeSite9 text,
		// then the format applied to the time from the base to now.
		if (offsetBase.separator != null) {
			builder.append(decodeSite9(footerFlag, expiryMaskLow));
			builder.append(String.format(offsetBase.separator, serverInfo.untilNow(offsetBase.timeUnit, offsetBase.limit)));
		}

		return builder.toString();
	}

	/**
	 * Starts a new recording: it sets a new base time, moves the index back to zeroIndex and drops
	 * any open span without storing it.
	 */
	public void reset() {
		this.entries2 = System.nanoTime();
		this.writeIndex = zeroIndex;
		this.PluginHolder = null;
	}
	/**
	 * Bootstrap for the string call sites. It finds a static method of this class by a name built
	 * from bytes and a descriptor parsed from the text Decoder.F returns, adapts it to the
	 * requested type with asType, and wraps it in a MutableCallSite. Any failure becomes a
	 * RuntimeException that carries the site name and type.
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		try {
			MutableCallSite cs = new MutableCallSite(caller.findStatic(TimingLog.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder.F(new String(new byte[]{}, StandardCharsets.UTF_8), (byte)1, 70), TimingLog.class.getClassLoader())).asType(type));
			return cs;
		} catch (Exception e) {
			throw new RuntimeException(DecoderTwo.C(new String(new byte[]{}, StandardCharsets.UTF_8), (byte)1, 67) + name + BlacklistTexts.D(new String(new byte[]{}, StandardCharsets.UTF_8), (byte)1, 68) + type.toString(), e);
		}
	}

	/**
	 * Resolves a code and seed to text through the call site cached in cell 0, linking it on first
	 * use with bootstrapHandle and siteType. A LinkageError from linking is cached as well, so
	 * later calls rethrow it instead of retrying. The other decodeSite methods repeat this with
	 * cells 2 to 10.
	 */
	private static String decodeSite0(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(0, null, error);
			}
		}
		try {
			// invokeExact requires the call's static type to be exactly (int, long) to String,
			// which the final parameters and the cast supply; any Throwable leaves unchanged
			// through pass.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Cell 1 caches a handle to a static method of this class with bootstrapType's signature;
	 * reflective failures are turned into the matching LinkageError by failure, cached, and
	 * rethrown by get on each call.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCell linked = CallSiteCell.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(TimingLog.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * (Lookup, String, MethodType) to Object, the same parameters that site passes when it invokes
	 * the handle.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * (int, long) to String, shared by every decodeSite site; site rejects a linked target of any
	 * other type.
	 */
	private static MethodType siteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Uses cell 2 and links the same way as decodeSite0.
	 */
	private static String decodeSite1(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static String decodeSite2(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static String decodeSite3(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static String decodeSite4(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static String decodeSite5(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static String decodeSite6(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static String decodeSite7(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static String decodeSite8(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Uses cell 10, the last of the eleven slots in cells.
	 */
	private static String decodeSite9(final int code, final long seed) {
		CallSiteCell linked = CallSiteCell.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCell.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking, one per slot of cells,
	 * so a stored outcome is reused rather than relinked.
	 */
	private static final class CallSiteCell {

		final java.lang.Object value;

		final java.lang.LinkageError error;

		CallSiteCell(java.lang.Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Stores only if the slot is still empty and then returns whatever it holds, so threads
		 * racing to link all use the first stored outcome and discard their own.
		 */
		static CallSiteCell keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteCell(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the stored error on every call instead of returning a null value.
		 */
		java.lang.Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
		 * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
		 * become their Error counterparts and anything else becomes IncompatibleClassChangeError,
		 * with the cause, or the exception itself, attached.
		 */
		static java.lang.LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				err = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(e.getMessage());
			}
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}

		/**
		 * Eleven slots: 0 and 2 to 10 serve decodeSite0 to decodeSite9, and 1 holds the bootstrap
		 * handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells;
		static {
			cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(11);
		}

		/**
		 * Invokes the bootstrap with lookup, name and type, and accepts only a CallSite whose
		 * target type equals args[2]. A mismatch throws WrongMethodTypeException and a result that
		 * is not a CallSite throws ClassCastException; Errors pass through and other throwables
		 * are wrapped in BootstrapMethodError.
		 */
		static java.lang.Object site(java.lang.invoke.MethodHandle target, java.lang.Object... args) {
			try {
				java.lang.Object inv = target.invokeWithArguments(args);
				if (inv instanceof java.lang.invoke.CallSite) {
					if (!((java.lang.invoke.CallSite) inv).getTarget().type().equals(args[2])) {
						throw new java.lang.invoke.WrongMethodTypeException();
					}
					return inv;
				}
				throw new ClassCastException();
			} catch(java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable e) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		static java.lang.Object constant(java.lang.invoke.MethodHandle target, java.lang.Object... args) {
			try {
				if (!(
					target.type().parameterCount() >= 2 && target.type().parameterType(0).equals(java.lang.invoke.MethodHandles.Lookup.class)
				)) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(target.invokeWithArguments(args));
			} catch(java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable e) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		/**
		 * Throws any Throwable without declaring it, since the cast to T is unchecked after
		 * erasure; the return type only lets callers write throw pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(java.lang.Throwable e) throws T
		{
			throw (T) e;
		}
	}

	static {
		// Each value is computed from a literal by bit reversal or rotation. rawFlag and maxAge
		// must be set before they size the two arrays, and initStrings must run after both arrays
		// exist.
		keyS = 80 >>> 100 | 80 << ~100 + 1;
		probeIndex = Long.reverse(-2045911478341663667L);
		loopStartTwo = Long.reverse(-2045911478341663667L);
		fileFlag = Integer.reverse(-1);
		logCode = Integer.reverse(-1073741824);
		logSeed = Long.reverse(4179340454199820288L);
		sessionFlag = Long.reverse(-2766487418720943027L);
		blockedFlag = Integer.reverse(Integer.MIN_VALUE);
		zeroIndex = Integer.reverse(0);
		hitResult = Integer.reverse(0);
		expiryDuration = Long.reverse(-2766487418720943027L);
		entryFlag = Long.reverse(-2045911478341663667L);
		returnedFlag = (128 >>> 231 | 128 << ~231 + 1) & ~0;
		rejectFlag = Long.reverse(4179340454199820288L);
		delayFlag = Long.reverse(-2766487418720943027L);
		rejectedFlag = (8192 >>> 236 | 8192 << ~236 + 1) & ~0;
		allowedFlag = -1 >>> 244 | -1 << -244;
		emptySize = (384 >>> 230 | 384 << -230) & ~0;
		loopbackFlag = Long.reverse(-2766487418720943027L);
		startIndex = (0 >>> 102 | 0 << -102) & ~0;
		loopStart = Integer.reverse(-536870912);
		deferredFlag = Long.reverse(-2045911478341663667L);
		logSeedTwo = Integer.reverse(536870912);
		capacity = Long.reverse(4179340454199820288L);
		checkFlag = (1024 >>> 103 | 1024 << -103) & ~0;
		windowSeed = Long.reverse(4179340454199820288L);
		windowLength = Long.reverse(-2766487418720943027L);
		footerFlag = (4718592 >>> 115 | 4718592 << ~115 + 1) & ~0;
		expiryMaskLow = Long.reverse(-2045911478341663667L);
		loggedFlag = 4194304 >>> 86 | 4194304 << -86;
		ignoredFlag = 0 >>> 29 | 0 << -29;
		rawFlag = (2621440 >>> 18 | 2621440 << -18) & ~0;
		baseCount = Long.reverse(4179340454199820288L);
		maxAge = Integer.reverse(1342177280);

		decodedCache = new String[rawFlag];

		encodedStrings = new String[maxAge];

		initStrings();
	}

	/**
	 * Declared after the static block, which may still assign it because it only writes the field
	 * there; decodeSite7 uses it as a seed in toString.
	 */
	private static long probeIndex;

	private static int ignoredFlag;

	/**
	 * Called once from the static initializer to fill encodedStrings from the holder classes; any
	 * failure to set up the cipher here throws ExceptionInInitializerError, so the class does not
	 * load.
	 */
	private static void initStrings() {
		cipherKey = -5611289673446008421L;
		// Uses the same mask as the second XOR in method a.
		long key = cipherKey ^ 0x0478FFBE07B7A1527L;
		Cipher decryptCipher = null;
		SecretKey key2 = null;
		try {
			decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++)
			{
				keyBytes[i] = (byte)(key << i * 8 >>> 56);
			}
			key2 = keyFactory.generateSecret(new DESKeySpec(keyBytes));
			decryptCipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}

		int offset = 0;
		int size = 1;
		while (offset < size) {
			switch (offset) {
				case 2:
					encodedStrings[0] = DecoderTwo.A("", (byte)0, 65);
				break;
				case 0:
					encodedStrings[0] = DecoderFour.C("", (byte)0, 67);
					encodedStrings[1] = StringCipherG.F("", (byte)0, 70);
					encodedStrings[2] = DecoderSeven.B("", (byte)0, 66);
					encodedStrings[3] = CipherStringsSeven.E("", (byte)0, 69);
					encodedStrings[4] = MessageStringsH.E("", (byte)0, 69);
					encodedStrings[5] = CipherStringsEight.E("", (byte)0, 69);
					encodedStrings[6] = EncodedStrings04.A("", (byte)0, 65);
					encodedStrings[7] = DecoderTwo.F("", (byte)0, 70);
					encodedStrings[8] = Decoder.B("", (byte)0, 66);
					encodedStrings[9] = DecoderThree.A("", (byte)0, 65);
				break;
				case 1:
					encodedStrings[0] = EncodedStrings04.D("", (byte)0, 68);
					encodedStrings[1] = CipherStringsTen.D("", (byte)0, 68);
					encodedStrings[2] = EncodedStrings09.B("", (byte)0, 66);
					encodedStrings[3] = DecoderEight.D("", (byte)0, 68);
					encodedStrings[4] = DecoderThree.D("", (byte)0, 68);
					encodedStrings[5] = EncodedStrings04.C("", (byte)0, 67);
					encodedStrings[6] = EncodedStrings05.D("", (byte)0, 68);
					encodedStrings[7] = DecoderFour.A("", (byte)0, 65);
					encodedStrings[8] = EncodedStrings05.E("", (byte)0, 69);
					encodedStrings[9] =  MessageStringsJ.C("", (byte)0, 67);
				break;
				case 4:
					encodedStrings[0] = CipherStringsOne.A("", (byte)0, 65);
				break;
			}
			offset++;
		}
	}

	/**
	 * Assigned at the start of initStrings, which runs from the static initializer.
	 */
	private static long cipherKey;
}
