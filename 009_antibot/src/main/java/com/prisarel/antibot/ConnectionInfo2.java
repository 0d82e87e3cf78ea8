package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionInfo2  {

	private static long key;
	private static String[] decodedStrings;
	private static int stateIndex;
	private InetSocketAddress address;
	private static long messageKeyB;
	private static long stateKeyA;
	private static int messageIndex;
	private final Channel channel;
	private static int encodedCount;
	private static long messageKeyA;
	private static long stateKeyB;
	private static int decodedCount;
	private static int defaultResult = 0 >>> 58 | 0 << -58;
	private static String[] encodedStrings;

	static {
		messageIndex = Integer.reverse(0);
		messageKeyA = Long.reverse(-4009342510657054675L);
		messageKeyB = Long.reverse(2594073385365405696L);
		stateIndex = Integer.reverse(Integer.MIN_VALUE);
		stateKeyA = Long.reverse(-4009342510657054675L);
		stateKeyB = Long.reverse(2594073385365405696L);
		decodedCount = (4 >>> 161 | 4 << ~161 + 1) & ~0;
		encodedCount = (65536 >>> 111 | 65536 << ~111 + 1) & ~0;
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		initStrings();
	}

	public void send(BotEvent Packet2, @Nullable Consumer<Boolean> consumer) {
		if(this.channel != null && this.channel.isActive()) {
			EventLoop loop = this.channel.eventLoop();
			if(loop.inEventLoop()) {
				ChannelFuture future = this.channel.writeAndFlush(Packet2);
				future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
				if(consumer != null) {
					future.addListener((result) -> {
						consumer.accept(result.isSuccess());
					});
				}
			} else {
				loop.execute(() -> {
					if(this.channel.isActive()) {
						ChannelFuture future = this.channel.writeAndFlush(Packet2);
						future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
						if(consumer != null) {
							future.addListener((result) -> {
								consumer.accept(result.isSuccess());
							});
						}

					}
				});
			}
		} else if(consumer != null) {
			consumer.accept(defaultResult != 0);
		}

	}

	private static void initStrings() {
		try {
			key = -5468611599651579373L;
			long derivedKey = key ^ 0x144611b1e156f69aL;
			Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(int)(derivedKey >>> 56);
			keyBytes[1] = (byte)(int)(derivedKey << 8 >>> 56);
			keyBytes[2] = (byte)(int)(derivedKey << 16 >>> 56);
			keyBytes[3] = (byte)(int)(derivedKey << 24 >>> 56);
			keyBytes[4] = (byte)(int)(derivedKey << 32 >>> 56);
			keyBytes[5] = (byte)(int)(derivedKey << 40 >>> 56);
			keyBytes[6] = (byte)(int)(derivedKey << 48 >>> 56);
			keyBytes[7] = (byte)(int)(derivedKey << 56 >>> 56);
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int count = 1;

			for(int index = 0; index < count; ++index) {
				switch(index) {
				case 0:
					encodedStrings[0] = StringDecoderB.decode("", (byte)11, 69);
					encodedStrings[1] = Cipher10.decode("", (byte)11, 70);
					break;
				case 1:
					encodedStrings[0] = Cipher6.decode("", (byte)11, 66);
					encodedStrings[1] = Cipher20.decode("", (byte)11, 66);
					break;
				case 2:
					encodedStrings[0] = Cipher22.decode("", (byte)11, 67);
					break;
				case 3:
				default:
					break;
				case 4:
					encodedStrings[0] = Cipher2.decode("", (byte)11, 68);
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public ChannelPipeline pipeline() {
		return this.channel.pipeline();
	}

	public InetSocketAddress getAddress() {
		return this.address != null?this.address:(InetSocketAddress)this.channel.remoteAddress();
	}

	public ConnectionInfo2(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return this.channel;
	}

	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(ConnectionInfo2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte)62, 68), ConnectionInfo2.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(StringDecoderC.decode("", (byte)62, 70) + name + ErrorStrings.decode("", (byte)62, 65) + type.toString(), e);
		}
	}

	public void setAddress(InetSocketAddress address) {
		if(address == null) {
			throw new IllegalArgumentException(nullAddressMessage(messageIndex, messageKeyA ^ messageKeyB));
		} else if(this.address != null) {
			throw new IllegalStateException(alreadySetMessage(stateIndex, stateKeyA ^ stateKeyB));
		} else {
			this.address = address;
		}
	}

	// Found by name ("a") from the bootstrap method, so the name must stay.
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long derivedKey = seed ^ 0x24L ^ 0x144611b1e156f69aL;
		if(decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoderC.decodeMessage("", (byte)25, 67));
			}

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(int)(derivedKey >>> 56);
			keyBytes[1] = (byte)(int)(derivedKey << 8 >>> 56);
			keyBytes[2] = (byte)(int)(derivedKey << 16 >>> 56);
			keyBytes[3] = (byte)(int)(derivedKey << 24 >>> 56);
			keyBytes[4] = (byte)(int)(derivedKey << 32 >>> 56);
			keyBytes[5] = (byte)(int)(derivedKey << 40 >>> 56);
			keyBytes[6] = (byte)(int)(derivedKey << 48 >>> 56);
			keyBytes[7] = (byte)(int)(derivedKey << 56 >>> 56);
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}

		return decodedStrings[index];
	}

	@Override
	public String toString() {
		return this.getAddress().toString();
	}

	public void sendNoCallback(BotEvent Packet2) {
		this.send(Packet2, null);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String nullAddressMessage(int index, long seed) {
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(0, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinker.rethrowUnchecked(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ConnectionInfo2.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.toLinkageError(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType messageType() {
		Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	private static String alreadySetMessage(int index, long seed) {
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(2, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinker.rethrowUnchecked(thrown);
		}
	}

	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			if(this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object link(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError toLinkageError(ReflectiveOperationException thrown) {
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			}

			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if(thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}

			if(thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}

			if(thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}

			error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
