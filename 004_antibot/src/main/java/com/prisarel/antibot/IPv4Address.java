package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

public class IPv4Address implements BotHost {

	private static long secondTextMask;
	private static long firstTextSeed;
	private static long secondTextSeed;
	private static int secondTextIndex;
	private static int encodedCount;
	private static int firstTextIndex = Integer.reverse(0);
	private static String[] encodedTable;
	private static long keySeed;
	private static String[] decodedCache;
	private static int decodedCount;
	
	static {
		firstTextSeed = Long.reverse(6405422180310850299L);
		secondTextIndex = 524288 >>> 243 | 524288 << -243;
		secondTextSeed = Long.reverse(3234888042642021115L);
		secondTextMask = Long.reverse(8358680908399640576L);
		decodedCount = Integer.reverse(1073741824);
		encodedCount = (2048 >>> 106 | 2048 << -106) & ~0;
		decodedCache = new String[decodedCount];
		encodedTable = new String[encodedCount];
		loadEncodedTable();
	}
	
	private final byte[] address;

	public byte[] getAddressBytes() {
		return address;
	}
	
	IPv4Address(final byte[] address) {
		this.address = address;
	}

	@Override
	public InetAddress getAddress() throws UnknownHostException {
		return InetAddress.getByAddress(this.address);
	}
	
	@Override
	public void write(ByteBuf out, int protocolVersion) {
		ByteBufReader.writeByteArray(out, this.address);
	}
	
	@Override
	public void read(ByteBuf byteBuf, int protocolVersion) {

	}
	
	@Override
	public byte[] getAddressBytesCopy() {
		return address;
	}

	@Override
	public String toString() {
		return linkStringA(firstTextIndex, firstTextSeed) + Arrays.toString(getAddressBytes())
				+ linkStringB(secondTextIndex, secondTextSeed ^ secondTextMask);
	}

	private static String a(final int tableIndex, final long maskedSeedLong)
			throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException {
		final long dskey = maskedSeedLong ^ 0x2eL ^ 0xda3aeeed915adb62L;
		if (decodedCache[tableIndex] == null) {
			Cipher c;
			SecretKeyFactory fac;

			try {
				c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				fac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (final Exception e) {
				throw new RuntimeException(ErrorText.unpack("", (byte) 59, 66));
			}

			byte[] key = new byte[8];
			key[0] = (byte) (dskey >>> 56);
			for (int i = 1; i < 8; i++) {
				key[i] = (byte) (dskey << i * 8 >>> 56);
			}

			c.init(Cipher.DECRYPT_MODE, fac.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
			decodedCache[tableIndex] = new String(
					c.doFinal(Base64.getDecoder().decode(encodedTable[tableIndex])),
					StandardCharsets.UTF_8);

		}

		return decodedCache[tableIndex];
	}

	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(IPv4Address.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 36, 65),
							IPv4Address.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(SharedText.unwrap("", (byte) 36, 69) + name
					+ SeparatorText.decode("", (byte) 36, 65) + type.toString(), e);
		}
	}

	private static void loadEncodedTable() {
		try {
			keySeed = -2353012364841507020L;
			final long dskey = keySeed ^ 0xda3aeeed915adb62L;
			Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory fac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

			byte[] key = new byte[8];
			key[0] = (byte) (dskey >>> 56);
			for (int i = 1; i < 8; i++) {
				key[i] = (byte) (dskey << i * 8 >>> 56);
			}

			c.init(Cipher.DECRYPT_MODE, fac.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

			int count = 1;
			for (int i = 0; i < count; i++) {
				switch (i) {

				case 0:
					encodedTable[0] = FirstEntryText.decode("", (byte) 90, 65);
					encodedTable[1] = SecondEntryText.decode("", (byte) 90, 65);
					break;
				case 1:
					encodedTable[0] = AltFirstEntryText.unwrap("", (byte) 90, 69);
					encodedTable[1] = AltSecondEntryText.unmask("", (byte) 90, 67);
					break;
				case 2:
					encodedTable[0] = ThirdEntryText.unwrap("", (byte) 90, 69);
					break;

				case 4:
					encodedTable[0] = SharedText.unmask("", (byte) 90, 67);
					break;

				default:
					break;
				}
			}

		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// Links the call site through the bootstrap method on first use, then invokes its target.
	private static String linkStringA(int index, long seed) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(IPv4Address.class, "", bootstrapType()),
						null);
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

	private static MethodType siteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String linkStringB(int index, long seed) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
