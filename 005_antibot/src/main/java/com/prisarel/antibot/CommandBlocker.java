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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandBlocker implements PluginListenerModule {
	private final String namespace;
	private final Set<String> commands;
	private final Set<String> slashCommands;

	public CommandBlocker(PluginBootstrap plugin) {
		namespace = plugin.getVersion().toLowerCase(Locale.ENGLISH);

		Set<String> baseCmds = new HashSet<>();
		baseCmds.add(namespace + (char)charA);
		baseCmds.add(namespace + (char)charB + namespace + (char)charC);
		for (ActionKind ak : ActionKind.values()) {
			String cmdName = ak.getName().toLowerCase(Locale.ENGLISH);
			baseCmds.add(namespace + cmdName + (char)charE);
			baseCmds.add(namespace + (char)charF + namespace + cmdName + (char)charG);
		}
		commands = WrappedSet.wrap(baseCmds);
		slashCommands = WrappedSet.wrap(baseCmds.stream().map(command -> (char)charAb + command).collect(Collectors.toSet()));
	}

	private boolean isPluginCommand(String message) {
		if (message.isEmpty()) {
			return isFlagSet(emptyResult);
		}

		if (message.charAt(prefixIndex) != prefixCharCode) {
			message = (char) prefixChar + message;
		}

		String[] split = message.split(siteSplit(splitSeed, splitSalt));
		return split.length > 0 && slashCommands.contains(split[commandIndex].toLowerCase(Locale.ENGLISH)) ? isFlagSet(matchResult) : isFlagSet(noMatchResult);
	}

	@Override
	public void accept(Object plugin) {
		PluginListenerModule.super.accept(plugin);
		PluginBootstrap pb = (PluginBootstrap) plugin;
		if (ReflectionUtils.isClassPresent(siteA(0, saltA ^ saltB), new String[0])) {
			pb.register(new CommandFilterListener(namespace, commands));
		}
		if (ReflectionUtils.isClassPresent(siteB(1, saltC), new String[0])) {
			pb.register(new TabCompleteFilter(namespace, slashCommands));
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
		if (isPluginCommand(e.getMessage())) {
			e.setCancelled(isFlagSet(cancelPlayer));
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onServerCommand(ServerCommandEvent e) {
		if (e instanceof Cancellable && isPluginCommand(e.getCommand())) {
			e.setCancelled(isFlagSet(cancelConsole));
		}
	}

	private static final boolean isFlagSet(int exp) {
		return (exp & 1) != 0;
	}
	private static final int encodedCount = (1610612736 >>> 157 | 1610612736 << -157) & ~0;
	private static final int decodedCount = Integer.reverse(-1073741824);
	private static final long saltA = Long.reverse(-5015043010727902042L);
	private static final long saltB = Long.reverse(-6052837899185946624L);
	private static final long saltC = Long.reverse(1614255640761468070L);
	private static String[] encodedStrings = new String[encodedCount];
	private static String[] decodedStrings = new String[decodedCount];
	private static long cipherSeed;
	private static final int charA = Integer.reverse(-973078528);
	private static final int charB = (7424 >>> 167 | 7424 << -167) & ~0;
	private static final int charC = -1946157055 >>> 218 | -1946157055 << -218;
	private static final int charE = 6488064 >>> 240 | 6488064 << ~240 + 1;
	private static final int charF = Integer.reverse(1543503872);
	private static final int charG = (792 >>> 131 | 792 << ~131 + 1) & ~0;
	private static final int charAb = 376 >>> 163 | 376 << ~163 + 1;
	private static final int prefixChar = Integer.reverse(-201326592);
	private static final int prefixIndex = Integer.reverse(0);
	private static final int prefixCharCode = 376 >>> 163 | 376 << ~163 + 1;
	private static final int matchResult = Integer.reverse(-2147483648);
	private static final int noMatchResult = Integer.reverse(0);
	private static final int emptyResult = Integer.reverse(0);
	private static final int splitSeed = Integer.reverse(1073741824);
	private static final long splitSalt = Long.reverse(1614255640761468070L);
	private static final int commandIndex = Integer.reverse(0);
	private static final int cancelPlayer = (0 >>> 81 | 0 << -81) & ~0;
	private static final int cancelConsole = Integer.reverse(0);

	static {
		initStrings();
	}

	private static void initStrings() {
		try {
			cipherSeed = 7286897021733004893L;
			long key = cipherSeed ^ 0xe97cc5f98a4041deL;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int index = 1; index < 8; index++) {
				keyBytes[index] = (byte) (key << index * 8 >>> 56);
			}
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			int rounds = 1;
			for (int round = 0; round < rounds; round++) {
				switch (round) {
					case 0: {
						encodedStrings[0] = StringDecoder0.decrypt("", (byte) 44, 68);
						encodedStrings[1] = StringDecoder1.resolve("", (byte) 44, 70);
						encodedStrings[2] = StringDecoder0.decode("", (byte) 44, 65);
						break;
					}
					case 1: {
						encodedStrings[0] = StringDecoder3.decrypt("", (byte) 44, 68);
						encodedStrings[1] = StringDecoder4.decode("", (byte) 44, 65);
						encodedStrings[2] = StringDecoder5.decipher("", (byte) 44, 67);
						break;
					}
					case 2: {
						encodedStrings[0] = StringDecoder6.reveal("", (byte) 44, 69);
						break;
					}
					case 4: {
						encodedStrings[0] = StringDecoder8.resolve("", (byte) 44, 70);
						break;
					}
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	// Resolved by name through the call-site bootstrap.
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		key = key ^ 0x35L ^ 0xe97cc5f98a4041deL;
		if (decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoder0.reveal("", (byte) 77, 69));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int position = 1; position < 8; position++) {
				keyBytes[position] = (byte) (key << position * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}
		return decodedStrings[index];
	}
	private static Object bootstrap(MethodHandles.Lookup caller, String id, MethodType type) {
		try {
			return new MutableCallSite(caller.findStatic(CommandBlocker.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
				MethodType.fromMethodDescriptorString(StringDecoder7.resolve("", (byte) 69, 70), CommandBlocker.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(StringDecoder11.decode("", (byte) 69, 65) + id + StringDecoder152.reveal("", (byte) 69, 69) + type.toString(), e);
		}
	}
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CommandBlocker.class, new String(new byte[]{}, StandardCharsets.UTF_8), MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
			} catch (ReflectiveOperationException e) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static String siteA(int i, long n) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), MethodType.methodType(String.class, int.class, long.class)), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(2, null, (LinkageError) e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, n);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static String siteB(int i, long n) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), MethodType.methodType(String.class, int.class, long.class)), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(3, null, (LinkageError) e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, n);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static String siteSplit(int i, long n) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), MethodType.methodType(String.class, int.class, long.class)), null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(0, null, (LinkageError) e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, n);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(Object o, LinkageError e) {
			value = o;
			error = e;
		}
		static CallSiteLinkage keep(int index, Object o, LinkageError e) {
			cells.compareAndSet(index, null, new CallSiteLinkage(o, e));
			return cells.get(index);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		static Object site(MethodHandle handle, Object... args) {
			try {
				Object result = handle.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle handle, Object... args) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				err = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(e.getMessage());
			}
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
