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

import lombok.Generated;
import lombok.Getter;

public class StringDecryptor2 {
	private static String[] encodedStrings;
	@Getter
	private final Throwable error;
	@Getter
	private final int mode;
	@Getter
	private final byte[] data;
	private static String[] decryptedCache;
	private static int kindCode = Integer.reverse(0b0);
	private static long seedA = Long.reverse(-8635963719148664313L);
	private static long seedB = Long.reverse(720575940379279360L);
	private static int flagMask = Integer.reverse(0x80000000);
	private static long seedC = Long.reverse(-8635963719148664313L);
	private static long seedD = Long.reverse(720575940379279360L);
	private static long seedE = Long.reverse(-8635963719148664313L);
	private static long seedF = Long.reverse(720575940379279360L);
	private static long seedG = Long.reverse(-9068309283376231929L);
	private static int cacheSize = (1 >>> 126 | 1 << -126) & ~0;
	private static int defaultFlags = (0b0 >>> 199 | 0b0 << -199);
	private static int tableSize = Integer.reverse(536870912);
	private static int index = (0x2000000 >>> 152 | 0x2000000 << ~152 + 1) & ~0;
	private static int maskBits = (0x60000 >>> 241 | 0x60000 << -241);
	private static int flags = (256 >>> 40 | 256 << ~40 + 1) & ~0;
	private static long cipherKey;

	private static void initStringTables() {
		try {
			cipherKey = -2282798014241741807L;
			long key = cipherKey ^ 0xCFAE41B644DF23A9L;

			Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));

			// DES key taken from the eight bytes of the long, most significant first
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
			}

			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

			// Only the first table is filled; the loop runs once
			int state = 1;
			for (int i = 0; i < state; i++) {
				switch (i) {
					case 0:
						encodedStrings[0] = StringDecoderA.decode("\u0417\u0404\u03fe\u0445\u0435\u0413\u0422\u0418\u0409\u042a\u044b\u043c\u040c\u041d\u041a\u0424\u040d\u043c\u0451\u040d\u0411\u0448\u0412\u0436\u0439\u0445\u043e\u0428\u0455\u045b\u0456\u045f", (byte) 7, 67);
						encodedStrings[1] = StringDecoderA3.decode("\u0505\u051a\u0529\u0507\u04fa\u050b\u04f9\u051a\u050c\u04fc\u0535\u053c\u0520\u0539\u0536\u0518\u0547\u0539\u0536\u0539\u053a\u054f\u0516\u0517", (byte) 7, 69);
						encodedStrings[2] = StringDecoderA.decodeAlternate("\u0517\u052c\u0528\u0528\u0533\u052e\u0517\u053d\u0538\u0545\u0506\u0515\u0546\u0519\u0543\u0540\u0540\u050c\u052c\u0548\u052c\u0519\u0516\u0517", (byte) 7, 70);
						encodedStrings[3] = StringDecoderH.decode("\u00f0\u00f0\u00f2\u00d9\u00ca\u00fd\u00f9\u00cc\u0108\u00c9\u00d8\u00d5", (byte) 7, 66);
						break;
					case 1:
						encodedStrings[0] = StringDecoderB.decode("\u0510\u04fd\u04f7\u053e\u052e\u050c\u051b\u0511\u0502\u0523\u0544\u0535\u0505\u0516\u0513\u051d\u0506\u0535\u054a\u0506\u050a\u054e\u0532\u0550\u0546\u054d\u0557\u054a\u0511\u0536\u0533\u0526\u0513\u0554\u0554\u051d\u053e\u0532\u051b\u0560\u052d\u051e\u0532\u052b", (byte) 7, 69);
						encodedStrings[1] = ByteStringDecoder.decode("\u00cf\u00e4\u00f3\u00d1\u00c4\u00d5\u00c3\u00e4\u00d6\u00c6\u0100\u00ff\u0104\u00f3\u0111\u0103\u0107\u00f2\u00f6\u010a\u00f5\u00ea\u011b\u00dc\u0116\u00f0\u00ea\u00f1\u0116\u0121\u010d\u0122", (byte) 7, 65);
						encodedStrings[2] = CommandTextDecoder.decode("\u041e\u0433\u042f\u042f\u043a\u0435\u041e\u0444\u043f\u044c\u040c\u044c\u0444\u0425\u040b\u041c\u0432\u042f\u0448\u0422\u0458\u0435\u0455\u0416\u0414\u0457\u040f\u042f\u042d\u043a\u044f\u043b", (byte) 7, 67);
						encodedStrings[3] = HexStringDecoder.decode("\u00de\u0107\u00f2\u00e2\u00f5\u00df\u00f5\u00df\u00e5\u00e9\u0102\u00d5", (byte) 7, 65);
						break;
					case 2:
						encodedStrings[0] = StringDecoderF.decode("\u0525\u053a\u051a\u0539\u0518\u0536\u0516\u050f\u0510\u0537\u051e\u053d\u051e\u053d\u0502\u053f\u0534\u0525\u0516\u0547\u0550\u054f\u0516\u0517", (byte) 7, 70);
						break;
					case 4:
						encodedStrings[0] = CipherStringDecoder.decode("\u00d4\u00f5\u00d4\u0106\u00e1\u00f7\u00ea\u00ec\u010d\u00fc\u00eb\u00e3\u00ee\u010d\u00fd\u00f1\u00d4\u00ec\u00f0\u0108\u00ef\u0109\u00e0\u00e1", (byte) 7, 65);
						break;
					default:
						break;
				}
			}

		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public StringDecryptor2(byte[] data, int mode) {
		this(data, mode, null);
	}

	public boolean isFlagSet() {
		return mode != 0 ? (flags & 1) != 0 : (defaultFlags & 1) != 0;
	}

	// Bootstrap for the string call sites: binds each one to the static method named "a"
	private static Object c(MethodHandles.Lookup lookup, String phantom, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(StringDecryptor2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Base64StringDecoder.decode("\u042b\u044d\u044f\u042f\u0453\u0472\u046a\u0480\u046c\u043b\u0479\u046f\u047d\u0477\u0440\u0465\u0487\u0486\u047e\u0484\u047e\u0453", (byte) 26, 68), StringDecryptor2.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(ErrorStringDecoder.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u0489\u045a\u0489\u0485\u0491\u048c\u0467\u0480\u0482\u046a\u0476\u048b\u0499\u0491\u010e", (byte) 26, 66) + phantom + HostTextDecoder.decode("\u0510", (byte) 26, 70) + type.toString(), e);
		}
	}

	// Decrypts the string in the given slot once, keyed by the long parameter, and caches it
	private static String a(int index, long parameter) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long key = parameter ^ 0x50 ^ 0xCFAE41B644DF23A9L;
		int field = index;
		if (decryptedCache[field] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
			}
			catch (Exception e) {
				throw new RuntimeException(CipherStringDecoder.decodeAlternate("\u04d2\u04df\u04de\u04a1\u04e1\u04dd\u04d8\u04e1\u04ec\u04db\u04a8\u04db\u04e9\u04f0\u04e6\u04e0\u04ee\u04f4\u04b0\u0845\u0816\u0845\u0841\u084d\u0848\u0823\u083c\u083e\u0826\u0832\u0847\u0855\u084d", (byte) 62, 67));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (field = 1; field < 8; field++) {
				keyBytes[field] = (byte) ((key << (field * 8)) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

	public String toUtf8String() {
		if (data == null) return null;
		return new String(data, StandardCharsets.UTF_8);
	}

	@Override
	@Generated
	public String toString() {
		return stringSite0(kindCode, seedA ^ seedB) + Arrays.toString(getData()) + stringSite1(flagMask, seedC ^ seedD) + getMode() + stringSite2(index, seedG) + getError() + stringSite3(maskBits, seedE ^ seedF);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// Holds each lazily linked handle or call site, or the error raised while linking it
	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(5);

		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
				java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
				if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object value = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(value);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	static {
		decryptedCache = new String[tableSize];
		encodedStrings = new String[cacheSize];
		initStringTables();
	}

	private static String stringSite0(int flagBit, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(flagBit, seed);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecryptor2.class, "c", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(1, null, error);
			}
		}
		return (MethodHandle) cache.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	}

	private static String stringSite1(int flagBit, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(2, null, error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(flagBit, seed);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	private static String stringSite2(int flagBit, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(3);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(3, null, error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(flagBit, seed);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	private static String stringSite3(int flagBit, long seed) {
		CallSiteCache cache = CallSiteCache.cells.get(4);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
			} catch (LinkageError error) {
				cache = CallSiteCache.keep(4, null, error);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(flagBit, seed);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	@Generated
	public StringDecryptor2(byte[] data, int mode, Throwable error) {
		this.data = data;
		this.mode = mode;
		this.error = error;
	}
}
