package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;
import com.prisarel.antibot.lib.caffeine.cache.Caffeine;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@SuppressWarnings("ALL")
public abstract class BotCheck<T extends PluginAccess<?>> {
	private static int dedupeFlag;
	private static int enableFlag;
	private static int executePrefixIndex;
	private static long executePrefixKey;
	private static int scheduleFlag;
	private static int queryPrefixIndex;
	private static long queryPrefixKey;
	private static int notPermitted;
	private static int permittedFlag;
	private static int checkReplyIndex;
	private static long checkReplyKey;
	private static int checkLogIndex;
	private static long checkLogKey;
	private static long checkLogMask;
	private static int dispatchReplyIndex;
	private static long dispatchReplyKey;
	private static long dispatchReplyMask;
	private static int logPrefixIndex;
	private static int logPrefixIndexMask;
	private static long logPrefixKey;
	private static int logSenderIndex;
	private static int logSenderIndexMask;
	private static long logSenderKey;
	private static int logModeIndex;
	private static int logModeIndexMask;
	private static long logModeKey;
	private static int decodedCount;
	private static int encodedCount;
	private static long cacheExpirySeconds;
	private static long keySeed;
	private static double defaultTimeout;
	private static double defaultCooldown = Double.longBitsToDouble(Long.reverse(2044L));
	private static String[] decoded;
	private static String[] encoded;

	@Getter
	private EntityRegistry adapter;
	protected T plugin;
	@Getter
	@Setter
	@Accessors(chain = true)
	private List<String> allowedNames;
	@Getter
	@Setter
	@Accessors(chain = true)
	private List<String> blockedNames;
	@Getter
	@Setter
	@Accessors(chain = true)
	private String name;
	@Getter
	@Setter
	@Accessors(chain = true)
	private boolean dedupe;
	private static final Set<String> inFlight;
	private static final Cache<String, Long> recentCalls;
	@Getter
	@Setter
	@Accessors(chain = true)
	private double cooldownMillis = defaultCooldown;
	@Getter
	@Setter
	@Accessors(chain = true)
	private double timeoutMillis = defaultTimeout;
	@Getter
	@Setter
	@Accessors(chain = true)
	private String label;
	@Getter
	private boolean enabled;

	static {
		defaultTimeout = Double.longBitsToDouble(Long.reverse(6456360425798341628L));
		dedupeFlag = 262144 >>> 50 | 262144 << -50;
		enableFlag = Integer.reverse(Integer.MIN_VALUE);
		executePrefixIndex = 0 >>> 67 | 0 << ~67 + 1;
		executePrefixKey = Long.reverse(-6531848006981320719L);
		scheduleFlag = 16384 >>> 174 | 16384 << ~174 + 1;
		queryPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
		queryPrefixKey = Long.reverse(-6531848006981320719L);
		notPermitted = Integer.reverse(0);
		permittedFlag = 4096 >>> 140 | 4096 << -140;
		checkReplyIndex = 256 >>> 71 | 256 << ~71 + 1;
		checkReplyKey = Long.reverse(-6531848006981320719L);
		checkLogIndex = (-2147483647 >>> 159 | -2147483647 << ~159 + 1) & ~0;
		checkLogKey = Long.reverse(97450644508049393L);
		checkLogMask = Long.reverse(-6629298651489370112L);
		dispatchReplyIndex = Integer.reverse(536870912);
		dispatchReplyKey = Long.reverse(97450644508049393L);
		dispatchReplyMask = Long.reverse(-6629298651489370112L);
		logPrefixIndex = Integer.reverse(-1610612736);
		logPrefixIndexMask = Integer.reverse(-1);
		logPrefixKey = Long.reverse(-6531848006981320719L);
		logSenderIndex = Integer.reverse(1610612736);
		logSenderIndexMask = Integer.reverse(-1);
		logSenderKey = Long.reverse(-6531848006981320719L);
		logModeIndex = Integer.reverse(-536870912);
		logModeIndexMask = -1 >>> 166 | -1 << ~166 + 1;
		logModeKey = Long.reverse(-6531848006981320719L);
		decodedCount = Integer.reverse(268435456);
		encodedCount = Integer.reverse(268435456);
		cacheExpirySeconds = Long.reverse(-6917529027641081856L);
		decoded = new String[decodedCount];
		encoded = new String[encodedCount];
		loadStrings();
		inFlight = ConcurrentHashMap.newKeySet();
		recentCalls = Caffeine.newBuilder()
				.expireAfterWrite(cacheExpirySeconds, TimeUnit.SECONDS)
				.build();
	}

	public BotCheck(String name) {
		this.dedupe = dedupeFlag != 0;
		this.name = name;
		this.allowedNames = new ArrayList<>();
		this.blockedNames = new ArrayList<>();
	}

	public BotCheck<T> enable() {
		this.enabled = enableFlag != 0;
		return this;
	}

	@SuppressWarnings("unused")
	public T getScheduler() {
		return plugin;
	}

	public void addAllowedNames(String... names) {
		for (String name : names) {
			this.allowedNames.add(name.toLowerCase(Locale.ENGLISH));
		}
	}

	public void addBlockedName(String name) {
		this.blockedNames.add(name.toLowerCase(Locale.ENGLISH));
	}

	public final void execute(Object connection, String username, boolean cache, String raw, String[] args) {
		String callKey = linkedString4(executePrefixIndex, executePrefixKey) + username.toLowerCase(Locale.ENGLISH);
		if (cache) {
			Long recentAt = recentCalls.getIfPresent(callKey);
			long now = System.currentTimeMillis();
			if (recentAt != null && (now - recentAt) <= cooldownMillis) {
				return;
			}
			recentCalls.put(callKey, now);
		}
		if (dedupe && !inFlight.add(callKey)) return;
		try {
			CommandSender2 sender = cache ? this.adapter.findByKey(connection) : this.adapter.getConfig();
			dispatch(sender, raw, args);
		} finally {
			inFlight.remove(callKey);
		}
	}

	@Nullable
	public final List<String> query(Object connection, String username, boolean cache, String raw, String[] args) {
		String callKey = linkedString5(queryPrefixIndex, queryPrefixKey) + username.toLowerCase(Locale.ENGLISH);
		if (cache) {
			Long recentAt = recentCalls.getIfPresent(callKey);
			long now = System.currentTimeMillis();
			if (recentAt != null && (now - recentAt) <= cooldownMillis) {
				return null;
			}
			recentCalls.put(callKey, now);
		}
		if (dedupe && !inFlight.add(callKey)) return null;
		try {
			CommandSender2 sender = cache ? this.adapter.findByKey(connection) : this.adapter.getConfig();
			return runChecked(sender, raw, args);
		} finally {
			inFlight.remove(callKey);
		}
	}

	public final void dispatch(CommandSender2 sender, String raw, String[] args) {
		Runnable task = () -> {
			if (sender instanceof BotConnection && !((BotConnection) sender).isConnected()) return;
			try {
				BotCheck.this.send(sender, raw, args);
			} catch (Exception e) {
				sender.sendRaw(linkedString0(dispatchReplyIndex, dispatchReplyKey ^ dispatchReplyMask));
				ErrorLogger.log(linkedString1(logPrefixIndex & logPrefixIndexMask, logPrefixKey) + raw.toLowerCase(Locale.ENGLISH) + linkedString2(logSenderIndex & logSenderIndexMask, logSenderKey) + sender.getName() + linkedString3(logModeIndex & logModeIndexMask, logModeKey) + enabled, e);
			}
		};
		if (enabled) {
			plugin.getSettings().schedule(scheduleFlag != 0, task);
		} else {
			task.run();
		}
	}

	protected abstract void send(CommandSender2 sender, String raw, String[] args);

	private List<String> runChecked(CommandSender2 sender, String raw, String[] args) {
		if (!blockedNames.isEmpty()) {
			int permitted = notPermitted;
			for (String permission : this.blockedNames) {
				if (sender.hasPermission(permission)) {
					permitted = permittedFlag;
					break;
				}
			}
			if (permitted == 0) return null;
		}
		try {
			return process(sender, raw, args);
		} catch (Exception e) {
			sender.sendRaw(linkedString6(checkReplyIndex, checkReplyKey));
			ErrorLogger.log(linkedString7(checkLogIndex, checkLogKey ^ checkLogMask) + raw.toLowerCase(Locale.ENGLISH), e);
			return null;
		}
	}

	protected List<String> process(CommandSender2 sender, String raw, String[] args) {
		return null;
	}

	public void onAttach() {
	}

	public CommandLifecycle attach(PluginAccess<?> plugin) {
		this.plugin = (T) plugin;
		this.adapter = this.plugin.getMessages();
		CommandLifecycle lifecycle = this.adapter.findByType(this);
		lifecycle.register();
		this.onAttach();
		return lifecycle;
	}

	/*
	 * Looked up by name from bootstrap; decrypts the string at the given index once and caches it
	 */
	private static String a(int i, long r) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long o = r ^ (long) 37 ^ 0x94324536499b51c9L;
		if (decoded[i] == null) {
			Cipher decipher;
			SecretKeyFactory skf;
			try {
				decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				skf = SecretKeyFactory
						.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoder14.decrypt("", (byte) 96, 66));
			}
			byte[] key = new byte[8];
			key[0] = (byte) (o >>> 56);
			for (int j = 1; j < 8; ++j) {
				key[j] = (byte) (o << j * 8 >>> 56);
			}
			decipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
			decoded[i] = new String(decipher.doFinal(Base64.getDecoder().decode(encoded[i])), StandardCharsets.UTF_8);
		}
		return decoded[i];
	}

	/*
	 * Fills the table of encoded strings read by the string lookups
	 */
	private static void loadStrings() {
		try {
			keySeed = -8070713787513283968L;
			long l = keySeed ^ 0x94324536499b51c9L;
			final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			final SecretKeyFactory skf = SecretKeyFactory
					.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			final byte[] key = new byte[8];
			key[0] = (byte) (l >>> 56);
			for (int j = 1; j < 8; j++) {
				key[j] = (byte) (l << j * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
			int i = 1;
			for (int x = 0; x < i; x++) {
				switch (x) {
					case 0:
						encoded[0] = StringDecoderD2.unscramble("", (byte) 28, 67);
						encoded[1] = ConfigStringDecoder.unmask("", (byte) 28, 68);
						encoded[2] = StringDecoder13.unwrap("", (byte) 28, 70);
						encoded[3] = StringDecoderB3.unwrap("", (byte) 28, 70);
						encoded[4] = StringDecoderA.unmask("", (byte) 28, 68);
						encoded[5] = StringDecoderC4.decrypt("", (byte) 28, 66);
						encoded[6] = StringDecoderF.unmask("", (byte) 28, 68);
						encoded[7] = StringDecoderD.decode("", (byte) 28, 65);
						break;
					case 1:
						encoded[0] = StringDecoder14.decode("", (byte) 28, 65);
						encoded[1] = StringDecoderD.unpack("", (byte) 28, 69);
						encoded[2] = StringDecoderE.unscramble("", (byte) 28, 67);
						encoded[3] = StringDecoderC4.unscramble("", (byte) 28, 67);
						encoded[4] = StringDecoderD2.decode("", (byte) 28, 65);
						encoded[5] = StringDecoderB2.unwrap("", (byte) 28, 70);
						encoded[6] = StringDecoderD3.unwrap("", (byte) 28, 70);
						encoded[7] = StringDecoderA.decode("", (byte) 28, 65);
						break;
					case 2:
						encoded[0] = StringDecoderF4.unpack("", (byte) 28, 69);
						break;
					case 4:
						encoded[0] = StringDecoderC2.unmask("", (byte) 28, 68);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/*
	 * Bootstrap for the string lookups: links each call site to the static method named "a"
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(BotCheck.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecoderG.decrypt("", (byte) 105, 66),
							BotCheck.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(StringDecoderA.decode("", (byte) 105, 65) + s
					+ StringDecoderH.unscramble("", (byte) 105, 67) + type.toString(), e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String linkedString0(int index, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(BotCheck.class, "", bootstrapType()), null);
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

	private static MethodType stringSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String linkedString1(int index, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String linkedString2(int index, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String linkedString3(int index, long key) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String linkedString4(int index, long key) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String linkedString5(int index, long key) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String linkedString6(int index, long key) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String linkedString7(int index, long key) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/*
	 * Holds each lazily linked call site or handle, or the error raised while linking it
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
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
