/*
 * Represents an integer tag that holds one int that cannot change. write emits it with
 * DataOutputStream.writeInt and read rebuilds it with readInt, returning a CaptchaMessage instead
 * of throwing when the read fails. asInt, getIntAt, getValue and hashCode all return the stored
 * int. isTruthy, isNumeric and equals each pick one of two static flags and return bit 0 of that
 * flag. Text from getPrefix, getSuffix, getSnbt and read's error path comes from four site
 * helpers. Each helper links a call site once through the Linkage cells, then invokes it with an
 * index and a key. The static initializer sets every flag, key and array before any of this runs,
 * ending with initStrings4.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.StringCipherH;
import com.prisarel.antibot.StringDecoderB3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances cannot change, because the only state is the final value field.
 */
public class IntTag extends NbtTag {

	private static int equalsFalseFlag;
	private static long gKey;
	private static long fKeyLow;
	private static int decryptedCount;
	private static int oTrueFlag;
	private static long siteKey;
	/**
	 * Per-index cache filled by a, with length decryptedCount; a null entry means that index has
	 * not been decoded yet.
	 */
	private static String[] decryptedCache;
	private static int gMaskA;
	private static int siteMaskA;
	private static int fKeyInt;
	private static int equalsTrueFlag;
	private static long fKeyHigh;
	private static int aFalseFlag;
	private static int hKeyInt;
	private static int aTrueFlag;
	private static int encryptedCount;
	private static int trueZValue;
	private static long hKeyLow;
	private static int siteMask;
	private static long hKeyHigh;
	private static int oFalseFlag;
	private static long encryptedKey;
	private static int falseZValue;
	private static int gMaskB;
	private static int typeIdValue;
	/**
	 * Base64 input for a, filled by initStrings4, which writes indices 0 to 3, so encryptedCount
	 * must be at least four.
	 */
	private static String[] encryptedStrings3;

	static {
		// Every field is computed here from shifts and bit reversal. The siteMask fields and
		// siteKey feed siteError, the fKey fields feed getSuffix, the hKey fields feed getPrefix,
		// and the gMask fields with gKey feed getSnbt.
		siteMask = (0b0 >>> 85 | 0b0 << -85) & ~0b0;
		siteMaskA = Integer.reverse(-(0b1));
		siteKey = Long.reverse(1532539113867523116L);
		trueZValue = Integer.reverse(Integer.MIN_VALUE);
		falseZValue = (0b0 >>> 150 | 0b0 << -150) & ~0b0;
		fKeyInt = 33554432 >>> 25 | 33554432 << ~25 + 1;
		fKeyHigh = Long.reverse(8882413705736172588L);
		fKeyLow = Long.reverse(7926335344172072960L);
		gMaskA = (Integer.reverse(1073741824));
		gMaskB = Integer.reverse(-(0b1));
		gKey = Long.reverse(1532539113867523116L);
		hKeyInt = Integer.reverse(-1073741824);
		hKeyHigh = Long.reverse(8882413705736172588L);
		hKeyLow = Long.reverse(7926335344172072960L);
		typeIdValue = 201326592 >>> 186 | 201326592 << -186;
		oTrueFlag = 131072 >>> 145 | 131072 << ~145 + 1;
		oFalseFlag = 0b0 >>> 157 | 0b0 << ~157 + 1;
		aTrueFlag = Integer.reverse(Integer.MIN_VALUE);
		aFalseFlag = Integer.reverse(0x00000000);
		equalsTrueFlag = Integer.reverse(Integer.MIN_VALUE);
		equalsFalseFlag = Integer.reverse(0x00000000);
		decryptedCount = 0b100000000 >>> 134 | 0b100000000 << -134;
		encryptedCount = Integer.reverse(536870912);
		// Both arrays must exist before initStrings4, which writes encryptedStrings3; a later
		// reads both.
		decryptedCache = new String[decryptedCount];
		encryptedStrings3 = new String[encryptedCount];
		// Runs last, after the arrays are allocated; any failure inside is rethrown unchecked and
		// so fails class initialization.
		initStrings4();
	}

	@Override
	public String getSuffix()
	{
		// Uses fKeyInt as the index and the XOR of the two fKey longs as the key, then appends the
		// int in decimal.
		return siteSuffix(fKeyInt, fKeyHigh ^ fKeyLow)+getValue();
	}

	@Override
	public String getPrefix() {
		// Same call shape as getSuffix with the hKey fields, but nothing is appended.
		return sitePrefix(hKeyInt, hKeyHigh ^ hKeyLow);
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		// Four big-endian bytes; read consumes exactly this layout.
		out.writeInt(value);
	}

	@Override
	public int asInt() {
		return this.getValue();
	}

	public final int value;

	public IntTag(int value) {
		this.value = value;
	}

	public IntTag(boolean value) {
		// The stored int comes from the statically computed trueZValue or falseZValue, not from a
		// literal.
		this(value ? trueZValue : falseZValue);
	}

	@Override
	public boolean isTruthy() {
		// Any non-zero value selects oTrueFlag and zero selects oFalseFlag; only bit 0 of the
		// chosen flag decides the result.
		return ((this.getValue() != 0) ? (oTrueFlag & 0b1) != 0 : (oFalseFlag & 0b1) != 0);
	}

	private static void initStrings4() {
		try {
			encryptedKey = 3759641963082883806L;
			// a derives its own key source with the same second constant, after first XORing with
			// 118.
			long sourceKey = encryptedKey ^ 0x32f216a54ca988b5L;
			Cipher cipher = null;
			SecretKeyFactory keySpecFactory = null;
			byte[] providerBytes = new byte[]{};
			cipher = Cipher.getInstance(new String(providerBytes, StandardCharsets.UTF_8));
			keySpecFactory = SecretKeyFactory.getInstance(new String(providerBytes, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			// Packs the long into eight bytes, most significant first; byte i takes bits 63-8i
			// down to 56-8i, so i=1 is the second-highest byte.
			keyBytes[0] = (byte) (sourceKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (sourceKey << (i * 8) >>> 56);
			}
			// The DES key comes from those eight bytes, with an all-zero eight-byte IV.
			cipher.init(Cipher.DECRYPT_MODE, keySpecFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// The loop runs once with i equal to 0, so case 0 fills entries 0 through 3.
			int setCount = 1;
			for (int i = 0; i < setCount; i++) {
				switch (i) {
					case 0:
						encryptedStrings3[0] = ErrorStrings.decode("", (byte) 90, 68);
						encryptedStrings3[1] = StringTableG.decodeC("", (byte) 90, 67);
						encryptedStrings3[2] = StringCipherH.decode("", (byte) 90, 70);
						encryptedStrings3[3] = StringDecoderB3.decode("", (byte) 90, 66);
						break;
					case 1:
						encryptedStrings3[0] = StringDecoderA2.decode("", (byte) 90, 68);
						encryptedStrings3[1] = StringDecoderNine.decodeC("", (byte) 90, 67);
						encryptedStrings3[2] = StringDecoderE.decode("", (byte) 90, 69);
						encryptedStrings3[3] = DescriptorStrings.decode("", (byte) 90, 68);
						break;
					case 2:
						encryptedStrings3[0] = StringCipherF.decode("", (byte) 90, 68);
						break;
					case 4:
						encryptedStrings3[0] = StringDecoderI.decode("", (byte) 90, 65);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// sneakyThrow rethrows the original throwable, checked ones included, without wrapping
			// it.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public int getType() {
		// The id is computed once in the static block from a shifted constant.
		return typeIdValue;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares only value.
		return this.value;
	}

	// Resolved by name from bootstrapStatic; decrypts and caches the string at the given index.
	private static String a(int index, long saltedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		Cipher cipher = null;
		// Removes the salting: the caller's key is XORed with 118 and with the constant used in
		// initStrings4 to give the DES key source.
		long sourceKey = saltedKey ^ 118L ^ 0x32f216a54ca988b5L;
		// Decodes only on the first request for an index and later calls return the cached string.
		// Two threads racing here may both decode, but both store the same result.
		if (decryptedCache[index] == null) {
			SecretKeyFactory keyFactoryInstance;
			try {
				byte[] providerBytes = new byte[]{};
				cipher = Cipher.getInstance(new String(providerBytes, StandardCharsets.UTF_8));
				keyFactoryInstance = SecretKeyFactory.getInstance(new String(providerBytes, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoderD.decode("", (byte) 40, 68));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (sourceKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (sourceKey << (i * 8) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactoryInstance.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Base64-decodes the stored entry, decrypts it, and reads the result as UTF-8.
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings3[index])), StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

	public static NbtTag read(DataInputStream in) {
		try {
			// A stream with fewer than four bytes raises EOFException, an IOException, so it lands
			// in the catch.
			return new IntTag(in.readInt());
		} catch (IOException e) {
			// Returns a tag instead of propagating; a null exception message is appended as the
			// text null.
			return new CaptchaMessage(siteError(siteMask & siteMaskA, siteKey) + e.getMessage());
		}
	}

	@Override
	public boolean isNumeric(boolean flag) {
		// Same selection as isTruthy but with the a flags; the flag parameter is not read.
		return ((this.getValue() != 0) ? (aTrueFlag & 0b1) != 0 : (aFalseFlag & 0b1) != 0);
	}

	@Override
	public int getIntAt(int index) {
		// The index is not read; the single int answers every position.
		return getValue();
	}

	@Override
	public boolean equals(Object obj) {
		// Identity shortcut; as in the other branches, the answer is bit 0 of a static flag.
		if (this == obj) {
			return ((equalsTrueFlag & 0b1) != 0);
		}
		if (!(obj instanceof IntTag)) {
			return ((equalsFalseFlag & 0b1) != 0);
		}
		IntTag other = (IntTag) obj;
		// Apart from identity, only an IntTag with the same value reaches equalsTrueFlag.
		if (other.value != this.value) {
			return ((equalsFalseFlag & 0b1) != 0);
		}
		return ((equalsTrueFlag & 0b1) != 0);
	}

	private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name,
			MethodType type) {
		try {
			// Looks up a static method of this class by a one-byte name and a decoded descriptor.
			MethodHandle method = lookup.findStatic(IntTag.class,
					new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecoderH.decode("", (byte) 21, 69),
							IntTag.class.getClassLoader()));
			// asType adapts the handle to the requested type and throws if it cannot; the catch
			// wraps that failure with the site name and type.
			return new MutableCallSite(method.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(ErrorStrings.decodeMessage("", (byte) 21, 70) + name + StringDecoderE.decodeMessage("", (byte) 21, 67) + type.toString(), e);
		}
	}

	public String getSnbt() {
		// The index is the AND of the two masks; gKey is passed as it is.
		return siteSnbt(gMaskA & gMaskB, gKey);
	}

	public int getValue() {
		return value;
	}

	/**
	 * The generic cast lets a checked throwable escape without a throws clause, and the return
	 * type lets callers write throw sneakyThrow(...).
	 */
	private static final <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
		throw (T) ex;
	}


	// Lazily linked call sites and handles, one cell per site.
	private static final class Linkage {
		/**
		 * Five cells: 0 suffix, 1 bootstrap handle, 2 prefix, 3 error and 4 SNBT.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first stored Linkage is kept, and a losing thread reads the winner back, so
			// every caller sees the same value or error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A failed link is cached as an error and thrown again on each later use, not retried.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}

				java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
				// args[2] is the requested MethodType; the target must match it exactly because
				// the site helpers call it with invokeExact.
				if (!site.getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				// Errors pass through unchanged; any other throwable becomes a
				// BootstrapMethodError.
				throw e;
			} catch (Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				// Requires at least two parameters, the first of them a Lookup.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				// Passes the bootstrap result through an identity handle for the class in args[2],
				// which casts it.
				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// Prefers a LinkageError cause; otherwise maps the exception type, so
			// NoSuchMethodException becomes NoSuchMethodError and an unmatched type stays
			// IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}

			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			// The cause is the original cause if there is one, otherwise the exception itself.
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static java.lang.invoke.MethodHandle handleLookup() {
		// Cell 1 caches the bootstrap handle shared by all four site helpers.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IntTag.class, "", lookupType()), null);
			} catch (ReflectiveOperationException lookupError) {
				linked = Linkage.keep(1, null, Linkage.failure(lookupError));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType lookupType() {
		// Matches bootstrapStatic: it takes a Lookup, String and MethodType and returns Object.
		Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
		return java.lang.invoke.MethodType.methodType(Object.class, parameters);
	}

	/**
	 * An (int, long) to String type, matching a and each helper's invokeExact call.
	 */
	private static java.lang.invoke.MethodType intLongStringType() {
		Class<?>[] parameters = new Class<?>[]{int.class, long.class};
		return java.lang.invoke.MethodType.methodType(String.class, parameters);
	}

	private static String siteSuffix(int index, long saltedKey) {
		// Cell 0 is linked on first use; racing first calls may both bootstrap, but keep stores
		// only one result.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(handleLookup(), java.lang.invoke.MethodHandles.lookup(), "", intLongStringType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs exactly these static types, int and long in and String out, to
			// match the site type.
			return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, saltedKey);
		} catch (Throwable thrown) {
			// Rethrows whatever the target threw, unwrapped, including checked exceptions from a.
			throw Linkage.pass(thrown);
		}
	}

	private static String sitePrefix(int index, long saltedKey) {
		// Same pattern as siteSuffix, on cell 2, used by getPrefix.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(handleLookup(), java.lang.invoke.MethodHandles.lookup(), "", intLongStringType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, saltedKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteError(int index, long saltedKey) {
		// Same pattern as siteSuffix, on cell 3, used for read's error text.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(handleLookup(), java.lang.invoke.MethodHandles.lookup(), "", intLongStringType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, saltedKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteSnbt(int index, long saltedKey) {
		// Same pattern as siteSuffix, on cell 4, used by getSnbt.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(handleLookup(), java.lang.invoke.MethodHandles.lookup(), "", intLongStringType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, saltedKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

}
