/*
 * Represents one 32-bit integer tag: the value is fixed at construction, written and read as four
 * big-endian bytes, and backs the boolean views, equality and hash code. Display text, label, name
 * and the read-error text come from four static helpers. Each helper links a call site once and
 * keeps it in its own cell of CallSiteLinkage.cells. The call site goes through the shared
 * bootstrap handle to a static method that decrypts and caches one entry of encodedStrings. The
 * static initializer sets every index, flag and key, sizes both tables and fills the encrypted
 * table before any instance is built.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.CipherStringDecoder;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoder6;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public class IntTag extends Tag {
	/**
	 * Never changes after construction; the same int is written by write and returned by hashCode.
	 */
	public final int value;

	public IntTag(int type) {
		this.value = type;
	}

	public IntTag(boolean isTrue) {
		// trueValue works out to 1, because shift counts are taken mod 32: 64 >>> 6 is 1 and 64 <<
		// 26 overflows to 0. falseValue is 0, so new IntTag(true).value is 1.
		this(isTrue ? trueValue : falseValue);
	}

	@Override
	public int getInt(int currentCode) {
		// currentCode is ignored; the stored value is returned unchanged.
		return getValue();
	}

	@Override
	public int intValue() {
		return getValue();
	}

	@Override
	public boolean getBoolean(boolean strict) {
		// strictNonZeroFlag is 1 and strictZeroFlag is 0, so any non-zero value gives true and
		// zero gives false; the strict argument does not change the result.
		return getValue() != 0 ? (strictNonZeroFlag & 1) != 0 : (strictZeroFlag & 1) != 0;
	}

	@Override
	public boolean booleanValue() {
		return getValue() != 0 ? (nonZeroFlag & 1) != 0 : (zeroFlag & 1) != 0;
	}

	@Override
	public String toDisplayString() {
		// Joins the text at index 1 (prefixIndex) with the decimal value, e.g. value 5 gives that
		// text followed by 5.
		return prefixString(prefixIndex, prefixKey) + this.getValue();
	}

	@Override
	public int getTypeId() {
		// code is 3 (Integer.reverse of 0xC0000000) and is static, so every IntTag reports the
		// same id.
		return code;
	}

	// Bootstrap for the string call sites: links them to the decrypting method "a".
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// The found handle of type (int,long)String is adapted with asType to the requested
			// call-site type. A failed lookup or descriptor parse is rethrown with name and type
			// in the message.
			return new MutableCallSite(lookup.findStatic(IntTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC3.B("", (byte) 94, 66), IntTag.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(DescriptorDecoder2.B("", (byte) 94, 66) + name + StringDecoderE.D("", (byte) 94, 68) + type.toString(), e);
		}
	}

	public static Tag read(DataInputStream in) {
		try {
			// readInt consumes exactly four bytes; a stream that ends early throws EOFException,
			// which the catch below handles.
			return new IntTag(in.readInt());
		} catch (IOException exception) {
			// Read failures are not thrown. An InvalidTag is returned instead, carrying the text
			// at index 0 (0 & -1) followed by the exception message, so callers must check what
			// kind of tag came back.
			return new InvalidTag(readErrorString(reversedZero & errorMask, errorKey) + exception.getMessage());
		}
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(this.value);
	}

	public String getLabel() {
		// The two key longs are XORed into one key before lookup; the index here is 2.
		return labelString(labelIndex, labelKeyA ^ labelKeyB);
	}

	@Override
	public String getName() {
		// Same scheme as getLabel, using index 3 and its own key pair.
		return nameString(nameIndex, nameKeyA ^ nameKeyB);
	}

	public int getValue() {
		return this.value;
	}

	@Override
	public boolean equals(Object o) {
		// equalFlag is 1 and unequalFlag is 0, so this reduces to a value comparison; instanceof
		// also lets a subclass with the same value compare equal.
		return (this == o || (o instanceof IntTag && ((IntTag) o).value == this.value)) ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal values always give equal hashes.
		return this.value;
	}

	/**
	 * Assigned only in initEncryptedStrings, where it is XORed with a constant to form the eight
	 * DES key bytes.
	 */
	private static long desKeySeed;

	/**
	 * Cache of plaintexts, one slot per index and cacheSize (4) long; a null slot means that index
	 * has not been decrypted yet.
	 */
	private static String[] decodedStrings;

	/**
	 * Base64 ciphertexts consumed by a; encodedTableSize (4) long and filled by
	 * initEncryptedStrings.
	 */
	private static String[] encodedStrings;

	private static void initEncryptedStrings() {
		try {
			desKeySeed = -4849054294420699446L;
			long key = desKeySeed ^ 0x42a24ea6f1757a54L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			// Key bytes are taken most significant first: byte i holds bits 63-8i down to 56-8i of
			// key.
			keyBytes[0] = (byte) (int) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int blockCount = 1;
			// blockCount is 1, so only case 0 executes, filling slots 0 to 3 to match the table
			// size of 4.
			for (int block = 0; block < blockCount; block++) {
				switch (block) {
					case 0:
						encodedStrings[0] = StringDecoderC.F("", (byte) 48, 70);
						encodedStrings[1] = DescriptorDecoder.E("", (byte) 48, 69);
						encodedStrings[2] = StringDecoderF2.E("", (byte) 48, 69);
						encodedStrings[3] = CipherStringDecoder.E("", (byte) 48, 69);
						break;
					case 1:
						encodedStrings[0] = StringDecoderE.C("", (byte) 48, 67);
						encodedStrings[1] = StringDecoderE.B("", (byte) 48, 66);
						encodedStrings[2] = StringDecoderF3.E("", (byte) 48, 69);
						encodedStrings[3] = StringDecoder6.C("", (byte) 48, 67);
						break;
					case 2:
						encodedStrings[0] = StringDecoderC3.F("", (byte) 48, 70);
						break;
					case 4:
						encodedStrings[0] = StringDecoderB2.F("", (byte) 48, 70);
						break;
					default:
						break;
				}
			}
		}
		catch (Throwable thrown) {
			// rethrow throws the original throwable itself, checked or not; the throw keyword here
			// only satisfies the compiler's flow analysis.
			throw rethrow(thrown);
		}
	}

	// Decrypts and caches the string at the given index; resolved by name from the bootstrap method.
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// Each helper passes its own key. XORing it with 0x1f and the same constant used in
		// initEncryptedStrings yields the 64-bit value split into key bytes below.
		long desKey = key ^ 0x1fL ^ 0x42a24ea6f1757a54L;
		// Decryption runs at most once per index once the slot is set; later calls return the
		// cached String.
		if (IntTag.decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory instance;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				instance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			}
			catch (Exception e) {
				throw new RuntimeException(DescriptorDecoder2.E("", (byte) 32, 69));
			}
			byte[] array = new byte[8];
			array[0] = (byte) ((int) (desKey >>> 56));
			for (int i = 1; i < 8; i++) {
				array[i] = (byte) ((int) (desKey << i * 8 >>> 56));
			}
			cipher.init(2, instance.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
			// The text is Base64-decoded, decrypted and read as UTF-8; a wrong key or bad padding
			// throws BadPaddingException out of this method.
			IntTag.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(IntTag.encodedStrings[index])), StandardCharsets.UTF_8);
		}
		return IntTag.decodedStrings[index];
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked throwable escape without a throws clause; the
		// declared RuntimeException is never actually returned.
		throw (T) thrown;
	}

	private static String prefixString(int index, long key) {
		// Cell 0 holds this helper's call site. A failed link is stored as well, so later calls
		// rethrow the same LinkageError instead of retrying.
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.store(0, CallSiteLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			}
			catch (LinkageError error) {
				linkage = CallSiteLinkage.store(0, null, error);
			}
		}
		try {
			// invokeExact requires exactly the (int,long)String signature from callSiteType,
			// including the String cast, or it throws WrongMethodTypeException.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable thrown) {
			throw CallSiteLinkage.rethrowUnchecked(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 holds the bootstrap MethodHandle shared by all four string helpers.
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				// Finds a static IntTag method with the (Lookup, String, MethodType)Object
				// signature that bootstrap has.
				linkage = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(IntTag.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException error) {
				linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(error));
			}
			catch (LinkageError error) {
				linkage = CallSiteLinkage.store(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType callSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String labelString(int index, long key) {
		// Cell 2; links and caches the same way as prefixString.
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.store(2, CallSiteLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			}
			catch (LinkageError error) {
				linkage = CallSiteLinkage.store(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable thrown) {
			throw CallSiteLinkage.rethrowUnchecked(thrown);
		}
	}

	private static String nameString(int index, long key) {
		// Cell 3; links and caches the same way as prefixString.
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.store(3, CallSiteLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			}
			catch (LinkageError error) {
				linkage = CallSiteLinkage.store(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable thrown) {
			throw CallSiteLinkage.rethrowUnchecked(thrown);
		}
	}

	private static String readErrorString(int index, long key) {
		// Cell 4; links and caches the same way as prefixString.
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.store(4, CallSiteLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			}
			catch (LinkageError error) {
				linkage = CallSiteLinkage.store(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable thrown) {
			throw CallSiteLinkage.rethrowUnchecked(thrown);
		}
	}

	private static final class CallSiteLinkage {
		/**
		 * Five cells: 0, 2, 3 and 4 for the helpers' call sites, and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage store(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first linkage stored in a cell. If two threads race, the
			// second result is dropped and both get the winner read back from the cell.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A stored failure is rethrown on every access, not only the first.
				throw error;
			}
			return value;
		}

		static Object bootstrapSite(MethodHandle bootstrapMethod, Object... args) {
			try {
				Object o = bootstrapMethod.invokeWithArguments(args);
				if (!(o instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the MethodType the helpers pass in; the target must match it exactly
				// so their invokeExact calls succeed.
				if (!((CallSite) o).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return o;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object bootstrapConstant(MethodHandle bootstrapMethod, Object... args) {
			try {
				// The bootstrap handle must take at least two parameters, the first a Lookup. Its
				// result then goes through identity for the Class in args[2], which casts it, or
				// unboxes it for a primitive.
				if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError toLinkageError(ReflectiveOperationException reflectiveException) {
			// A LinkageError cause is returned directly. Otherwise the most specific matching
			// error is picked, defaulting to IncompatibleClassChangeError.
			if (reflectiveException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveException.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(reflectiveException.getMessage());
			if (reflectiveException instanceof IllegalAccessException) {
				error = new IllegalAccessError(reflectiveException.getMessage());
			}
			if (reflectiveException instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(reflectiveException.getMessage());
			}
			if (reflectiveException instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(reflectiveException.getMessage());
			}
			// The cause set is the original cause if there is one, else the reflective exception
			// itself.
			error.initCause(reflectiveException.getCause() == null ? reflectiveException : reflectiveException.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	private static long labelKeyA;

	private static long labelKeyB;

	private static int labelIndex;

	private static long nameKeyA;

	private static long nameKeyB;

	private static int nameIndex;

	private static long prefixKey;

	private static int prefixIndex;

	/**
	 * Evaluates to 0 and is set before the static block, because static initializers run in
	 * textual order.
	 */
	private static int reversedZero = Integer.reverse(0);

	private static int errorMask;

	private static long errorKey;

	private static int trueValue;

	private static int falseValue;

	private static int code;

	private static int nonZeroFlag;

	private static int zeroFlag;

	private static int strictNonZeroFlag;

	private static int strictZeroFlag;

	private static int equalFlag;

	private static int unequalFlag;

	private static int cacheSize;

	private static int encodedTableSize;

	static {
		// Reversing all bits of -1 leaves -1, so reversedZero & errorMask in read is 0.
		errorMask = Integer.reverse(-1);
		errorKey = Long.reverse(-6096996339364844227L);
		trueValue = 64 >>> 38 | 64 << -38;
		falseValue = Integer.reverse(0);
		// Integer.reverse(Integer.MIN_VALUE) is 1, since the top bit moves to bit 0. Likewise
		// labelIndex is 2, and nameIndex is 3: 6291456 is 3 shifted left by 21, and the left shift
		// by 11 overflows to 0.
		prefixIndex = Integer.reverse(Integer.MIN_VALUE);
		prefixKey = Long.reverse(-6096996339364844227L);
		labelIndex = Integer.reverse(1073741824);
		labelKeyA = Long.reverse(6008679459007049021L);
		labelKeyB = Long.reverse(-576460752303423488L);
		nameIndex = 6291456 >>> 21 | 6291456 << ~21 + 1;
		nameKeyA = Long.reverse(6008679459007049021L);
		nameKeyB = Long.reverse(-576460752303423488L);
		code = Integer.reverse(-1073741824);
		// nonZeroFlag is 1 and zeroFlag is 0, so booleanValue is true only for a non-zero value.
		nonZeroFlag = (268435456 >>> 28 | 268435456 << ~28 + 1) & ~0;
		zeroFlag = Integer.reverse(0);
		strictNonZeroFlag = Integer.reverse(Integer.MIN_VALUE);
		strictZeroFlag = Integer.reverse(0);
		equalFlag = Integer.reverse(Integer.MIN_VALUE);
		unequalFlag = (0 >>> 110 | 0 << -110) & ~0;
		// cacheSize is 4, since bit 29 reverses to bit 2. encodedTableSize is also 4, because
		// 1073741824 >>> 28 is 4 and the left shift by 4 overflows to 0.
		cacheSize = Integer.reverse(536870912);
		encodedTableSize = 1073741824 >>> 220 | 1073741824 << ~220 + 1;
		// Both arrays must exist before initEncryptedStrings writes into encodedStrings, so this
		// order is required.
		decodedStrings = new String[cacheSize];
		encodedStrings = new String[encodedTableSize];
		initEncryptedStrings();
	}
}
