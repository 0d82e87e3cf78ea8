package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class ConnectionState extends ChannelInboundHandlerAdapter {

	protected MessageListener session;
	protected ChannelSender listener;

	@Override
	public void exceptionCaught(ChannelHandlerContext channelhandlercontext, Throwable throwable) {
		Channel channel = channelhandlercontext.channel();
		if (channel.isActive()) {
			if (session != null) onError(channelhandlercontext, throwable);
			channelhandlercontext.close();
		}
	}

	public abstract void onError(ChannelHandlerContext channelhandlercontext, Throwable throwable);

	public ChannelSender getListener() {
		return listener;
	}

	public MessageListener getSession() {
		return session;
	}

	public void setSession(@Nullable MessageListener session) {
		if (session != null) {
			this.session = session;
			session.activate();
		} else {
			this.session.deactivate();
			this.session = null;
		}
	}

	@Override
	public void channelRead(@Nonnull ChannelHandlerContext channelhandlercontext, @Nonnull Object packet) {
		if (session != null) {
			if (!(packet instanceof Packet)) throw new QuietException(messagePrefix(index & allBitsMask, textKey) + packet.getClass() + messageInfix(bitCount, textSeed) + packet);
			Packet readPacket = (Packet) packet;
			session.handle(readPacket);
		}
	}

	@Override
	public abstract void channelActive(@Nonnull ChannelHandlerContext channelhandlercontext);

	@Override
	public abstract void channelInactive(@Nonnull ChannelHandlerContext channelhandlercontext);

	// Encrypted string constants and their decryption cache
	private static long cipherKeySeed;
	private static int encryptedCount = Integer.highestOneBit(2);
	private static int cacheSize = Integer.reverse(1073741824);
	private static int index = Integer.reverse(0x00000000);
	private static long textKey = Long.reverse(6775198355455413464L);
	private static int bitCount = Integer.bitCount(512);
	private static long textSeed = Long.reverse(6775198355455413464L);
	private static int allBitsMask = -1 >>> 510 - 478 | (-1 << (~478 + 1));

	private static String[] decrypted = new String[cacheSize];
	private static String[] kok = new String[encryptedCount];

	static {
		try {
			cipherKeySeed = 1959309789916454948L;
			long kek = cipherKeySeed ^ 0xf47fbe0260758fb4L;
			Cipher deCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

			byte[] input = new byte[8];
			input[0] = (byte) (kek >>> 56);
			for (int i = 1; i < 8; ++i) input[i] = (byte) (kek << (i * 8) >>> 56);
			deCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(input)), new IvParameterSpec(new byte[8]));
			int k = 0;
			while (k < 2) {
				switch (k) {
					case 0:
						kok[0] = MessageTextQ.decrypt("", (byte) 45, 67);
						kok[1] = ConstantDecoder.decode("", (byte) 45, 68);
						break;
					case 1:
						kok[0] = StringDecoderD.decode("", (byte) 45, 68);
						kok[1] = ErrorDecoder.decode("", (byte) 45, 70);
						break;
					case 2:
						kok[0] = MessageTextX.decode("", (byte) 45, 70);
						break;
					case 4:
						kok[0] = MessageTextQ.decode("", (byte) 45, 65);
						break;
					default:
						break;
				}
				k += 3;
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	// Bootstrap for the lazily linked call sites; resolves the string decoder by name
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(ConnectionState.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 13, 67),
							ConnectionState.class.getClassLoader())).asType(type));
		} catch (Exception exception) {
			throw new RuntimeException(LinkMessageDecoder.decode("", (byte) 13, 69) + name
					+ LinkDetailDecoder.decode("", (byte) 13, 68) + type.toString(), exception);
		}
	}

	private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long kek = key ^ 0x5eL ^ 0xf47fbe0260758fb4L;
		if (decrypted[slot] == null) {
			Cipher deCipher;
			SecretKeyFactory factory;
			try {
				deCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception exception) {
				throw new RuntimeException(LiteralDecoderOne.decode("", (byte) 76, 66));
			}

			byte[] input = new byte[8];
			input[0] = (byte) (kek >>> 56);
			for (int k = 1; k < 8; ++k) input[k] = (byte) (kek << (k * 8) >>> 56);
			deCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(input)), new IvParameterSpec(new byte[8]));
			decrypted[slot] = new String(deCipher.doFinal(Base64.getDecoder().decode(kok[slot])), StandardCharsets.UTF_8);
		}
		return decrypted[slot];
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String messagePrefix(int slot, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(ConnectionState.class, "", bootstrapType()), null);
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

	private static MethodType decoderType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String messageInfix(int slot, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Caches each resolved call site or the error raised while linking it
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

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
