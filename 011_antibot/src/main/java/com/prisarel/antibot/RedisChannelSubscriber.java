package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.JedisPubSub;
import com.prisarel.antibot.lib.jedis.UnifiedJedis;

import java.io.Closeable;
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
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

class RedisChannelSubscriber extends JedisPubSub implements Closeable, Runnable {
	private static long seedOne;
	private static long seedTwo;
	private static long seedThree;
	private static long desKeyBits;
	private final RedisBridge context;
	private static int closeFlag;
	private static long reconnectDelay;
	private static int connectedPoolFlag;
	private static int unsubscribedFlag;
	private static int stringTableSize;
	private static int nullChannelIndex;
	private boolean closed;
	private static int clusterNodeFlag;
	private static long clusterMask;
	private static int clusterFlag;
	private static long keyDesBits;
	private static long seedFour;
	private static long seedFive;
	private static int maskZ;
	private static int maskU;
	private static long seedSix;
	private static long keyTwo;
	private static int maskY;
	private static int stringTableLength;
	private static int channelIndex;
	private static long seedSeven;
	private static int zeroIndex;
	private static int zeroIndexTwo;
	private static int maskAB;
	private static String[] encryptedStrings;
	private static int channelArraySize;
	private static int tableIndex;
	private static int reconnectNullIndex;
	private static long seedEight;
	private static String[] decryptedStrings;
	private static int nullIndex;
	private static int nullFlag = 4 >>> 66 | 4 << -66;
	private final Consumer<String> messageHandler;
	private final String channel;

	public void onMessage(String channel, String message) {
		if (!channel.equals(this.channel)) return;
		this.messageHandler.accept(message);
	}

	@Override
	public void run() {
		boolean firstAttempt = nullFlag != 0;
		while (!closed && !Thread.interrupted()) {
			if (!isConnectionOpen()) break;
			try {
				if (firstAttempt) {
					firstAttempt = unsubscribedFlag != 0;
				} else {
					ErrorLogger.info(callSite1(tableIndex, keyDesBits ^ seedOne) + this.channel + callSite2(channelIndex, keyTwo ^ seedEight));
				}
				context.client.subscribe(this, new String[]{this.channel});
			} catch (Exception e) {
				if (this.closed) return;
				ErrorLogger.error(
						callSite3(nullChannelIndex, seedFive ^ seedSeven) + this.channel
								+ callSite4(reconnectNullIndex, seedTwo), e);
				try {
					unsubscribe();
				} catch (Exception ignored) {
				}
				// wait before subscribing again
				try {
					Thread.sleep(reconnectDelay);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private boolean isConnectionOpen() {
		UnifiedJedis client = context.client;
		if (client instanceof JedisPooled) {
			return !((JedisPooled) client).getPool().isClosed() ? (connectedPoolFlag & 1) != 0 : (nullIndex & 1) != 0;
		} else if (client instanceof JedisCluster) {
			return !((JedisCluster) client).getClusterNodes().isEmpty() ? (clusterFlag & 1) != 0 : (zeroIndex & 1) != 0;
		}
		throw new RuntimeException(callSite0(maskU, seedFour ^ seedThree) + client.getClass().getName());
	}

	@Override
	public void close() {
		this.closed = closeFlag != 0;
		try {
			this.unsubscribe();
		} catch (Exception e) {
			ErrorLogger.error(callSite5(maskY & maskZ, seedSix) + this.channel
					+ callSite6(maskAB & clusterNodeFlag, clusterMask), e);
		}
	}

	static {
		unsubscribedFlag = Integer.reverse(0);
		tableIndex = 0 >>> 206 | 0 << -206;
		keyDesBits = Long.reverse(2347765051049300957L);
		seedOne = Long.reverse(-3746994889972252672L);
		channelIndex = 131072 >>> 17 | 131072 << -17;
		keyTwo = Long.reverse(2347765051049300957L);
		seedEight = Long.reverse(-3746994889972252672L);
		channelArraySize = 16777216 >>> 184 | 16777216 << ~184 + 1;
		zeroIndexTwo = 0 >>> 56 | 0 << -56;
		nullChannelIndex = 16777216 >>> 119 | 16777216 << ~119 + 1;
		seedFive = Long.reverse(2347765051049300957L);
		seedSeven = Long.reverse(-3746994889972252672L);
		reconnectNullIndex = Integer.reverse(-1073741824);
		seedTwo = Long.reverse(-1399229838922951715L);
		reconnectDelay = Long.reverse(1281274093986906112L);
		connectedPoolFlag = (134217728 >>> 219 | 134217728 << -219) & ~0;
		nullIndex = 0 >>> 14 | 0 << ~14 + 1;
		clusterFlag = Integer.reverse(Integer.MIN_VALUE);
		zeroIndex = 0 >>> 6 | 0 << -6;
		maskU = Integer.reverse(536870912);
		seedFour = Long.reverse(2347765051049300957L);
		seedThree = Long.reverse(-3746994889972252672L);
		closeFlag = Integer.reverse(Integer.MIN_VALUE);
		maskY = Integer.reverse(-1610612736);
		maskZ = Integer.reverse(-1);
		seedSix = Long.reverse(-1399229838922951715L);
		maskAB = Integer.reverse(1610612736);
		clusterNodeFlag = Integer.reverse(-1);
		clusterMask = Long.reverse(-1399229838922951715L);
		stringTableSize = Integer.reverse(-536870912);
		stringTableLength = (234881024 >>> 185 | 234881024 << -185) & ~0;
		decryptedStrings = new String[stringTableSize];
		encryptedStrings = new String[stringTableLength];
		initEncryptedStrings();
	}

	private static Object bootstrapCallSite(
			MethodHandles.Lookup lookup,
			String name,
			MethodType type) {
		try {
			return new MutableCallSite(
					lookup.findStatic(
							RedisChannelSubscriber.class,
							new String(new byte[] {97}, StandardCharsets.UTF_8),
									MethodType.fromMethodDescriptorString(
											StringDecoderD.decode("", (byte) 105, 66),
											RedisChannelSubscriber.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(MessageTextK.decode(
					"", (byte) 105, 70) + name + StringDecoderD.decode("", (byte) 105, 66)
					+ type.toString(), e);
		}
	}

	public void handleMessage(Object channel, Object message) {
		onMessage((String) channel, (String) message);
	}

	private static void initEncryptedStrings() {
		try {
			desKeyBits = -4914698366409561852L;
			long keyBits = desKeyBits ^ 0x57b7e2a6bdf75d31L;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {},
					StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {},
					StandardCharsets.UTF_8));
			int count = 1;
			int index = 0;
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (keyBits >>> 56);
			int position = 1;
			while (true) {
				if (position >= 8) {
					cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
					while (index < count) {
						switch (index) {
						case 0:
							encryptedStrings[0] = StringDecoderL.decode("", (byte) 52, 70);
							encryptedStrings[1] = CipherDecoder.decode("", (byte) 52, 66);
							encryptedStrings[2] = MessageTextX.decode("", (byte) 52, 69);
							encryptedStrings[3] = StringDecoderJ.decodeText("", (byte) 52, 67);
							encryptedStrings[4] = MessageTextX.decodeText("", (byte) 52, 67);
							encryptedStrings[5] = StringDecoderJ.decode("", (byte) 52, 66);
							encryptedStrings[6] = MessageTextX.decode("", (byte) 52, 69);
							break;
						case 1:
							encryptedStrings[0] = MessageTextG.decode("", (byte) 52, 70);
							encryptedStrings[1] = ChannelDecoder.decode("", (byte) 52, 68);
							encryptedStrings[2] = StringDecoderJ.decodeData("", (byte) 52, 70);
							encryptedStrings[3] = LiteralDecoderOne.decode("", (byte) 52, 66);
							encryptedStrings[4] = DescriptorDecoder.decode("", (byte) 52, 66);
							encryptedStrings[5] = MessageTextX.decode("", (byte) 52, 69);
							encryptedStrings[6] = LabelDecoder.decode("", (byte) 52, 70);
							break;
						case 2:
							encryptedStrings[0] = LiteralDecoderOne.decodeString("", (byte) 52, 69);
							break;
						case 4:
							encryptedStrings[0] = MessageDecoder.decode("", (byte) 52, 65);
							break;
						default:
							break;
						}
						index += 1;
					}
					break;
				}
				keyBytes[position] = (byte) (keyBits << position++ * 8 >>> 56);
			}
		} catch (Throwable undeclared$) {
			throw rethrow(undeclared$);
		}
	}

	// Resolved by name ("a") from the call site bootstrap; must keep this name.
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long keyBits = (seed ^ 0x33L) ^ 0x57b7e2a6bdf75d31L;
		if (decryptedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory factory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {},
						StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[] {},
						StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(ErrorMessages.decode("", (byte) 100, 69));
			}
			int position = 1;
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (keyBits >>> 56);
			while (position < 8) {
				keyBytes[position] = (byte) (keyBits << position * 8 >>> 56);
				++position;
			}
			cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	@Generated
	RedisChannelSubscriber(RedisBridge c, String ch, Consumer<String> h) {
		this.context = c;
		this.channel = ch;
		this.messageHandler = h;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static String callSite0(int index, long seed) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.link(
						bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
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
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
						RedisChannelSubscriber.class, "", bootstrapType()), null);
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

	private static MethodType callSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(8);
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

		static Object link(MethodHandle bootstrap, Object... arguments) {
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
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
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

	private static String callSite1(int index, long seed) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.link(
						bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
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

	private static String callSite2(int index, long seed) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.link(
						bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String callSite3(int index, long seed) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.link(
						bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String callSite4(int index, long seed) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.link(
						bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String callSite5(int index, long seed) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.link(
						bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String callSite6(int index, long seed) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.link(
						bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
}
