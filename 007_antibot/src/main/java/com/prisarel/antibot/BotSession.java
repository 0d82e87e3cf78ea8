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
import java.util.Base64;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class BotSession {
	private static final int fixedKey;

	private static long seedA, counterStep;
	private static long seedB;
	static {
		seedB = Long.reverse(6485183463413514240L);
		counterStep = Long.reverse(5476377146882523136L);
		fixedKey = Integer.reverse(159383552);
		seedA = Long.reverse(4600135728253408097L);
	}

	int counter;
	private static int messageIndex, timerIndex;

	private static String[] decodedStrings, encodedStrings;

	private static int encodedCount, decodedCount;

	private static long messageSeed, keyBits;

	private Timer timer;

	static {
		messageSeed = Long.reverse(7338324301694669665L);
		messageIndex = Integer.reverse(0);
		timerIndex = 65536 >>> 48 | 65536 << ~48 + 1;
		decodedCount = Integer.reverse(1073741824);
		encodedCount = (2 >>> 192 | 2 << ~192 + 1) & ~0;
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		initStrings();
	}

	public void start(AntiBotContext context) {
		if (timer != null) {
			throw new IllegalStateException(decryptSite(messageIndex, messageSeed));
		}
		timer = new Timer(timerNameSite(timerIndex, seedA ^ seedB));
		timer.scheduleAtFixedRate(new BotCheckTask(this, context), 0, counterStep);
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
	}

	// Bootstrap that binds a call site to the string decryptor looked up by name
	private static Object findCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(BotSession.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(DescriptorStrings.decipher("", (byte) 105, 68), BotSession.class.getClassLoader())).asType(type));
		} catch (Exception ex) {
			throw new RuntimeException(StringDecoderA2.decode("", (byte) 105, 69) + name
					+ ChatMessageTable.decode("", (byte) 105, 69) + type.toString(), ex);
		}
	}

	private void reportEvent(AntiBotContext context, ConnectionState connectionState) {
		BotEventHandler handler = context.getCaptchaSession().getEventHandler();
		if (handler != null) {
			handler.getSender().write(new ProfilePacket(connectionState.getSettings().name(), connectionState.getInterval(),
					connectionState.getRetries(), StatsRecord.formatDuration(connectionState.getLimit(), connectionState.getTimeout())));
		}
	}

	private void reportStatus(AntiBotContext context, ThreatState status) {
		BotEventHandler handler = context.getCaptchaSession().getEventHandler();
		if (handler != null) {
			handler.getSender().write(new ByteBufStringField(status.name()));
		}
	}

	@Generated
	public int getCounter() {
		return counter;
	}

	// Decrypts the string at the given index once and caches it
	private static String a(int stringIdx, long stringKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long keyBits = stringKey ^ 90L ^ 0xb9bf6424e652af8dL;
		if (decodedStrings[stringIdx] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String());
				keyFactory = SecretKeyFactory.getInstance(new String());
			} catch (Exception ex) {
				throw new RuntimeException(StringDecoderA2.unscramble("", (byte) 68, 65));
			}

			byte[] b = new byte[8];
			b[0] = (byte) (keyBits >>> 56);

			for (int ix = 1; ix < 8; ix++) {
				b[ix] = (byte) (keyBits << ix * 8 >>> 56);
			}

			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
			decodedStrings[stringIdx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIdx])), StandardCharsets.UTF_8);
		}
		return decodedStrings[stringIdx];
	}

	private static void initStrings() {
		try {
			keyBits = -8734445048987423748L;
			long keyBits = BotSession.keyBits ^ 0xb9bf6424e652af8dL;
			Cipher cipher = Cipher.getInstance(new String());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String());

			byte[] b = new byte[8];
			b[0] = (byte) (keyBits >>> 56);

			for (int ix = 1; ix < 8; ix++) {
				b[ix] = (byte) (keyBits << ix * 8 >>> 56);
			}

			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));

			int length = 1;

			for (int i = 0; i < length; i++) {
				int indexShift = 0;
				switch (i) {
					case 0:
						encodedStrings[indexShift++] = EncodedFragments.reveal("", (byte) 65, 67);
						encodedStrings[indexShift] = EncodedChunks.unscramble("", (byte) 65, 65);
						break;
					case 1:
						encodedStrings[indexShift++] = EncodedPieces.reveal("", (byte) 65, 67);
						encodedStrings[indexShift] = StringParts.decode("", (byte) 65, 69);
						break;
					case 2:
						encodedStrings[indexShift] = TextFragments.decipher("", (byte) 65, 68);
					case 3:
					default:
						break;
					case 4:
						encodedStrings[indexShift] = SealedStrings.unscramble("", (byte) 65, 65);
				}
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decryptSite(int id, long key) {
		CallSiteCache slot = CallSiteCache.cells.get(0);
		if (slot == null) {
			try {
				slot = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), decryptType()),
						null);
			} catch (LinkageError error) {
				slot = CallSiteCache.keep(0, null, error);
			}
		}

		try {
			return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteCache slot = CallSiteCache.cells.get(1);
		if (slot == null) {
			try {
				slot = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotSession.class, new String(),
						MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class })), null);
			} catch (ReflectiveOperationException failure) {
				slot = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
			} catch (LinkageError error) {
				slot = CallSiteCache.keep(1, null, error);
			}
		}

		return (MethodHandle) slot.get();
	}

	private static MethodType decryptType() {
		return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
	}

	private static String timerNameSite(int id, long key) {
		CallSiteCache slot = CallSiteCache.cells.get(2);
		if (slot == null) {
			try {
				slot = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), decryptType()),
						null);
			} catch (LinkageError error) {
				slot = CallSiteCache.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) slot.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	// Lazily links call sites and method handles and caches them per slot
	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int slot, Object value, LinkageError error) {
			final CallSiteCache cached = new CallSiteCache(value, error);
			cells.compareAndSet(slot, null, cached);
			return cells.get(slot);
		}

		Object get() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

		static Object site(MethodHandle handle, Object... args) {
			try {
				final Object site = handle.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				} else {
					return site;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle handle, Object... args) {
			try {
				if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) {
				return (LinkageError) failure.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
				if (failure instanceof IllegalAccessException) {
					error = new IllegalAccessError(failure.getMessage());
				}

				if (failure instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(failure.getMessage());
				}

				if (failure instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(failure.getMessage());
				}

				error.initCause(failure.getCause() == null ? failure : failure.getCause());
				return error;
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
