package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import lombok.Generated;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ObfuscatedText2 {

	private final String prefix;
	private final String suffix;

	@Override
	@Generated
	public String toString() {
		return decryptSite0(prefixSite, prefixKeyHigh ^ prefixKeyLow) + getPrefix() + decryptSite1(suffixSite, suffixKeyHigh ^ suffixKeyLow) + getSuffix() + decryptSite2(tailSite & tailSiteMask, tailKey);
	}

	public static ObfuscatedText2 create(String suffix, String prefix) {
		return new ObfuscatedText2(prefix.replace(decryptSite3(replaceSite, replaceKeyHigh ^ replaceKeyLow), decryptSite4(replaceWithSite, replaceWithKeyHigh ^ replaceWithKeyLow)), suffix);
	}

	private static int decryptedCount = 40960 >>> 77 | 40960 << -77;
	private static int encryptedCount = Integer.reverse(-1610612736);
	private static String[] decryptedCache = new String[decryptedCount];
	private static String[] encryptedTable = new String[encryptedCount];
	private static long replaceKeyLow = Long.reverse(288230376151711744L);
	private static long replaceWithKeyHigh = Long.reverse(-7662203100206070570L);
	private static long tailKey = Long.reverse(-7950433476357782314L);
	private static long desKeyMaterial;
	private static int tailSite = 2 >>> 63 | 2 << -63;
	private static int replaceSite = Integer.reverse(0);
	private static int replaceWithSite = 4096 >>> 172 | 4096 << -172;
	private static long replaceKeyHigh = Long.reverse(-7662203100206070570L);
	private static long replaceWithKeyLow = Long.reverse(288230376151711744L);
	private static long prefixKeyHigh = Long.reverse(-7662203100206070570L);
	private static long prefixKeyLow = Long.reverse(288230376151711744L);
	private static int tailSiteMask = Integer.reverse(-1);
	private static long suffixKeyLow = Long.reverse(288230376151711744L);
	private static int prefixSite = 131072 >>> 240 | 131072 << ~240 + 1;
	private static long suffixKeyHigh = Long.reverse(-7662203100206070570L);
	private static int suffixSite = (98304 >>> 239 | 98304 << ~239 + 1) & ~0;

	private static void initEncryptedTables() {
		desKeyMaterial = 7719252199037359529L;
		try {
			final long key = ObfuscatedText2.desKeyMaterial ^ 0x2BDA9B38C7E3CFF2L;
			final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (48 + 21), 83,
					(byte) (37 + 10), (byte) (64 + 3), 66, (byte) (17 + 50), (byte) (22 + 25), (byte) (46 + 34),
					(byte) (52 + 23), (byte) (34 + 33), (byte) (56 + 27), (byte) (38 + 15), (byte) (26 + 54),
					(byte) (63 + 34), (byte) (56 + 44), (byte) (48 + 52), (byte) (83 + 22), (byte) (14 + 96),
					(byte) (71 + 32)}, StandardCharsets.UTF_8));
			final javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{(byte) (62 + 6), 69, 83}, StandardCharsets.UTF_8));
			final byte[] bytes = new byte[8];
			bytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				bytes[i] = (byte)(key << i * 8 >>> 56);
			}
			javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(bytes);
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), new javax.crypto.spec.IvParameterSpec(new byte[8]));

			for (int i = 0; i < ((1 & 0x1) & 0xFFFF); i++) {
				switch (i) {
					case 0:
						ObfuscatedText2.encryptedTable[0] = ExceptionMessageDecoder1.decodeB("\u00fa\u00e5\u00ec\u010d\u00f8\u00ef\u00f5\u00f4\u0114\u00fa\u00f2\u00eb", (byte) 18, 66);
						ObfuscatedText2.encryptedTable[1] = StringDecoder4.decodeA("\u00da\u0119\u011e\u00f9\u011e\u00de\u011c\u011a\u00db\u00ed\u0124\u00eb", (byte) 18, 65);
						ObfuscatedText2.encryptedTable[2] = MethodDescriptorParser.decodeE("\u0513\u0504\u053c\u0529\u053f\u0503\u0516\u0528\u050c\u0546\u050a\u0522\u0550\u0549\u053e\u0523\u0515\u0543\u054a\u0527\u0558\u0553\u0552\u0517\u051b\u0517\u0552\u053f\u0551\u0532\u0524\u0559", (byte) 18, 69);
						ObfuscatedText2.encryptedTable[3] = DescriptorStrings.decodeA("\u0116\u00fa\u0117\u0117\u010b\u00ef\u00d8\u00f7\u00de\u00e4\u0105\u00e7\u00fb\u011c\u0119\u0104\u011a\u010b\u010a\u00f8\u011b\u012d\u012d\u0130\u0129\u00ed\u0102\u0124\u0116\u00ef\u013b\u0127", (byte) 18, 65);
						ObfuscatedText2.encryptedTable[4] = StringDecoder2.decodeF("\u0514\u0532\u0549\u0546\u0534\u0523\u051d\u052c\u052b\u0520\u0543\u0516", (byte) 18, 70);
						break;

					case 1:
						ObfuscatedText2.encryptedTable[0] = CipherStringHelper.decodeF("\u053a\u0524\u0516\u0513\u0522\u053f\u0525\u050b\u053b\u050f\u0525\u0516", (byte) 18, 70);
						ObfuscatedText2.encryptedTable[1] = StringDecoder23.decodeC("\u0416\u043f\u0462\u0466\u0420\u0433\u0445\u0426\u045c\u046c\u0464\u0433", (byte) 18, 67);
						ObfuscatedText2.encryptedTable[2] = MethodDescriptorParser.decodeA("\u00e8\u00d9\u0111\u00fe\u0114\u00d8\u00eb\u00fd\u00e1\u011b\u00df\u00f7\u0125\u011e\u0113\u00f8\u00ea\u0118\u011f\u00fc\u012d\u0124\u0123\u0134\u00ef\u0120\u00f1\u0137\u0105\u00f8\u0131\u0103", (byte) 18, 65);
						ObfuscatedText2.encryptedTable[3] = StringDecoder11.decodeD("\u045e\u0442\u045f\u045f\u0453\u0437\u0420\u043f\u0426\u042c\u044d\u042f\u0443\u0464\u0461\u044c\u0462\u0453\u0452\u0440\u0463\u0475\u0443\u0438\u0472\u045d\u046c\u044c\u043e\u0453\u046a\u043c", (byte) 18, 68);
						ObfuscatedText2.encryptedTable[4] = DigestStringHelper.decodeF("\u0546\u053b\u053e\u0520\u0507\u052d\u052c\u050a\u052c\u0548\u0525\u0516", (byte) 18, 70);
						break;

					case 2:
						ObfuscatedText2.encryptedTable[0] = StringDecoder1.decodeE("\u0537\u04fe\u0522\u0548\u0548\u0529\u0515\u053a\u0528\u0527\u051e\u054f\u0548\u0522\u0553\u053f\u0532\u0556\u052f\u0510\u0517\u0524\u0521\u0522", (byte) 18, 69);
						break;

					case 4:
						ObfuscatedText2.encryptedTable[0] = StringCrypt.decodeB("\u00d5\u011c\u0118\u010c\u011b\u0101\u0113\u0119\u0118\u00f8\u0121\u011f\u00e2\u0116\u0128\u0100\u00de\u00e6\u0127\u010c\u0118\u00ea\u011f\u0127\u012e\u0123\u0131\u0116\u0135\u0114\u0127\u0124", (byte) 18, 66);
						break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final class LinkageCell {
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;
		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static LinkageCell keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new LinkageCell(value, error));
			return cells.get(slot);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... parameters) {
			try {
				final Object callSite = bootstrap.invokeWithArguments(parameters);
				if (!(callSite instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite)callSite).getTarget().type().equals(parameters[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... parameters) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
		@SuppressWarnings("all")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ObfuscatedText2.class, "c", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				cell = LinkageCell.keep(1, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle)cell.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[3];
		parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = java.lang.invoke.MethodType.class;
		return java.lang.invoke.MethodType.methodType(Object.class, parameters);
	}

	private static java.lang.invoke.MethodType decryptType() {
		Class<?>[] parameters = new Class<?>[2];
		parameters[0] = int.class;
		parameters[1] = long.class;
		return java.lang.invoke.MethodType.methodType(String.class, parameters);
	}

	// Bootstrap for the string call sites; found by its name "c" and binds the decrypting method by name.
	private static Object c(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
		try {
			return new java.lang.invoke.MutableCallSite(lookup.findStatic(ObfuscatedText2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(CipherStringHelper.decodeF("\u04f8\u051a\u051c\u04fc\u0520\u053f\u0537\u054d\u0539\u0508\u0546\u053c\u054a\u0544\u050d\u0532\u0554\u0553\u054b\u0551\u054b\u0520", (byte) 20, 70), ObfuscatedText2.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(MethodDescriptorParser.decodeA("\u010a\u0117\u0116\u00d9\u0119\u0115\u0110\u0119\u0124\u0113\u00e0\u0113\u0121\u0128\u011e\u0118\u0126\u012c\u00e8\u0462\u0456\u0485\u0470\u047f\u045a\u0476\u0488\u047f\u0475\u0464\u048e\u0486\u0490\u0102", (byte) 20, 65) + name + StringDecoder13.decodeF("\u050a", (byte) 20, 70) + type.toString(), e);
		}
	}

	// Looked up by its name "a" from the bootstrap method.
	private static String a(final int index, final long paramKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long key = paramKey ^ 0x20L ^ 0x2BDA9B38C7E3CFF2L;
		if (ObfuscatedText2.decryptedCache[index] == null) {
			final javax.crypto.Cipher cipher;
			final javax.crypto.SecretKeyFactory keyFactory;
			try {
				cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (56 + 13),
						(byte) (28 + 55), (byte) (39 + 8), (byte) (32 + 35), (byte) (18 + 48), (byte) (41 + 26),
						(byte) (9 + 38), 80, (byte) (74 + 1), (byte) (45 + 22), (byte) (42 + 41), (byte) (7 + 46),
						(byte) (36 + 44), (byte) (73 + 24), (byte) (15 + 85), (byte) (87 + 13), 105, (byte) (61 + 49),
						(byte) (79 + 24)}, StandardCharsets.UTF_8));
				keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (34 + 35), 83}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(DigestStringHelper.decodeC("\u04C9\u04D6\u04D5\u0498\u04D8\u04D4\u04CF\u04D8\u04E3\u04D2\u049F\u04D2\u04E0\u04E7\u04DD\u04D7\u04E5\u04EB\u04A7\u0821\u0815\u0844\u082F\u083E\u0819\u0835\u0847\u083E\u0834\u0823\u084D\u0845\u084F", (byte) 59, 67));
			}
			final byte[] bytes = new byte[8];
			bytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				bytes[i] = (byte)(key << i * 8 >>> 56);
			}
			javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(bytes);
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			ObfuscatedText2.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ObfuscatedText2.encryptedTable[index])), StandardCharsets.UTF_8);
		}
		return ObfuscatedText2.decryptedCache[index];
	}

	private static String decryptSite0(int index, long key) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", decryptType()), null);
			} catch (LinkageError e) {
				cell = LinkageCell.keep(0, null, e);
			}
		}
		try {
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static String decryptSite1(int index, long key) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", decryptType()), null);
			} catch (LinkageError e) {
				cell = LinkageCell.keep(2, null, e);
			}
		}
		try {
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static String decryptSite2(int index, long key) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", decryptType()), null);
			} catch (LinkageError e) {
				cell = LinkageCell.keep(3, null, e);
			}
		}
		try {
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static String decryptSite3(int index, long key) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", decryptType()), null);
			} catch (LinkageError e) {
				cell = LinkageCell.keep(4, null, e);
			}
		}
		try {
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static String decryptSite4(int index, long key) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", decryptType()), null);
			} catch (LinkageError e) {
				cell = LinkageCell.keep(5, null, e);
			}
		}
		try {
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	static {
		initEncryptedTables();
	}

	@Generated
	public String getPrefix() {
		return this.prefix;
	}

	@Generated
	public String getSuffix() {
		return this.suffix;
	}
}
