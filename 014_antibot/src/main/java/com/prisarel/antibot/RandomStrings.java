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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomStrings {

	private static final SecureRandom secureRandom;

	private static final Random random;

	private static final long DES_KEY = -7047169436230909200L;

	private static final String[] decodedCache = new String[3];
	private static final String[] encodedStrings = new String[3];

	static {
		initStrings();
		random = new Random();
		secureRandom = new SecureRandom();
	}

	// Looked up by name from the call-site bootstrap, so it keeps this name.
	private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		key = key ^ 0x18L ^ 0x4cca7fec3cc3a2cdL;
		if (decodedCache[idx] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(ResourceKeyTable.decodeMessage("",(byte) 11,65));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (byte b = 1; b < 8; b++) {
				keyBytes[b] = (byte) ((key << b * 8) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
		}
		return decodedCache[idx];
	}

	public static String decryptIndexed(SeedSource seedSource, int cmdId) {
		try {
			return a(seedSource.index, cmdId);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	public static String randomString(char[] chars, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; ++i) {
			sb.append(chars[secureRandom.nextInt(chars.length)]);
		}
		return sb.toString();
	}

	public static String randomString(String alp, int length) {
		return randomString(alp.toCharArray(), length);
	}

	public static int nextIndex(int bound) {
		return bound == 0 ? 0 >>> 132 | 0 << ~132 + 1 : random.nextInt(bound);
	}

	public static Random getRandom() {
		return random;
	}

	public static int randomBetween(int min, int max) {
		if (min == max) {
			throw new IllegalArgumentException(equalBoundsMessage(0, Long.reverse(1099422138864422009L) ^ Long.reverse(1729382256910270464L)));
		} else if (min < 0) {
			throw new IllegalArgumentException(negativeMinMessage(1, Long.reverse(1675882891167845497L)));
		} else if (max <= 0) {
			throw new IllegalArgumentException(nonPositiveMaxMessage(2, Long.reverse(1099422138864422009L) ^ Long.reverse(1729382256910270464L)));
		} else {
			if (min > max) {
				int buf = max;
				max = min;
				min = buf;
			}
			return min + nextIndex(max - min);
		}
	}

	private static void initStrings() {
		try {
			byte id = 1;
			long keyX = DES_KEY ^ 0x4cca7fec3cc3a2cdL;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (keyX >>> 56);
			for (byte b = 1; b < 8; b++)
				keyBytes[b] = (byte) ((keyX << b * 8) >>> 56);
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			for (int i = 0; i < id;) {
				switch (i) {
					case 0:
						encodedStrings[0] = StringDecoder7.decode("",(byte) 75,66);
						encodedStrings[1] = ByteStringTool.decode("",(byte) 75,67);
						encodedStrings[2] = ResourceKeyTable.decodeEntry("",(byte) 75,67);
						break;
					case 1:
						encodedStrings[0] = StringDecoder14.decode("",(byte) 75,66);
						encodedStrings[1] = Descriptor.decode("",(byte) 75,70);
						encodedStrings[2] = StringDecoder09.decode("",(byte) 75,65);
						break;
					case 2:
						encodedStrings[0] = StringDecoder10.decodeEntry("",(byte) 75,65);
						break;
					case 4:
						encodedStrings[0] = StringDecoder104.decode("",(byte) 75,66);
						break;
					default:
						break;
				}
				i++;
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	// Bootstrap for the message call sites; looked up by name, so it keeps this name.
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(RandomStrings.class,
					new String(new byte[] {97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(MethodDescriptors.decode("",(byte) 123,68),
							RandomStrings.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(LinkMessages.decode("",(byte) 123,68) + name
					+ StringDecoder10.decodeMessage("",(byte) 123,69) + type.toString(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String equalBoundsMessage(int idx, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(RandomStrings.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType messageType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String negativeMinMessage(int idx, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String nonPositiveMaxMessage(int idx, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Lazily links and caches the call sites and the bootstrap handle, or the error raised while linking.
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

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

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
