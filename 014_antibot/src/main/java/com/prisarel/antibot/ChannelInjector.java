/*
 * Attaches a bot-filtering Netty handler to the server's listening channels and tears it down
 * again, reaching server internals only through reflection. The static initializer resolves a
 * chain of classes and fields: server to an object holding lists of channel futures, and player
 * handle through two objects to its Channel. inject() builds the proxy-protocol helper, registers
 * the join listener and walks those lists to add the handler at the front of each listening
 * pipeline. If that fails, it retries once on the scheduler. eject() strips prefixed handlers from
 * online players' pipelines and the shared handler from the recorded listening channels. Every
 * message and class name comes from a lazily decrypted table reached through cached call sites.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Implements PacketInjector by reflecting into server internals whose classes and fields are all
 * resolved once in the static initializer. If any of them is missing, class initialization fails
 * and no instance can be created.
 */
@SuppressWarnings("unchecked")
public class ChannelInjector implements PacketInjector {

	/**
	 * Class found from two candidate names that declares the Channel field read by getChannel; it
	 * is also the field type looked up for networkManagerField.
	 */
	private final static Class<?> playerConnectionClass;

	/**
	 * Class found from two candidate names; it is the type of the field read from the server
	 * object and declares the field of type channelHandlerClass.
	 */
	private final static Class<?> networkManagerClass;

	/**
	 * Class found from candidate names, or else by the structural search in the static
	 * initializer; it is the type of connectionListField and the parameter and owner of
	 * connectionListMethod.
	 */
	private final static Class<?> channelHandlerClass;

	/**
	 * First link of getChannel: a field on the player handle class whose type is
	 * SoundReflectionBridge.fieldTypeClass.
	 */
	private final static Field playerConnectionField;

	/**
	 * Second link of getChannel: a field of type playerConnectionClass, found on fieldTypeClass
	 * or, failing that, on its superclass.
	 */
	private final static Field networkManagerField;

	/**
	 * Last link of getChannel: the Netty Channel field on playerConnectionClass.
	 */
	private final static Field channelField;

	/**
	 * serverConnectionField is read from Bukkit.getServer(), and connectionListField is then read
	 * from that result; injectHandlers relies on this order.
	 */
	private final static Field serverConnectionField, connectionListField;
	/**
	 * Optional static method on channelHandlerClass that returns a List; when present,
	 * injectHandlers invokes it and stores the result in channelFutures.
	 */
	private final static Method connectionListMethod;

	/**
	 * Plugin that supplies the listener, bootstrap, settings, task and captcha components, the
	 * player manager, the scheduler and listener registration.
	 */
	final AntiBotPlugin host;
	/**
	 * Created together with the other handlers in initHandlers and handed this injector; nothing
	 * in this class reads it directly.
	 */
	ChannelInitializer<Channel> connectionInitializer;
	/**
	 * Also created in initHandlers, receiving this injector, and not read elsewhere in this class.
	 */
	ChannelInitializer<Channel> secondaryInitializer;
	/**
	 * The one handler instance added first in every listening pipeline by injectHandlers;
	 * removeHandlers removes this same instance, so it must not be replaced between injection and
	 * ejection.
	 */
	private ChannelInboundHandlerAdapter packetHandler;
	/**
	 * Built in inject() from host components before the join listener is registered.
	 */
	ProxyProtocolInjector settings;
	/**
	 * Listening channels that received packetHandler, kept so that removeHandlers can detach it
	 * from each of them.
	 */
	private final List<Channel> channels = Lists.newArrayList();
	/**
	 * Result of connectionListMethod when that method exists; it stays null otherwise.
	 */
	private List<Object> channelFutures;

	/**
	 * Read once from AntiBotStateReader at construction, so later changes to that state are not
	 * seen by this instance.
	 */
	final boolean enabled;

	/**
	 * Set by eject() so that teardown runs at most once; volatile makes the write visible to
	 * threads other than the one that called eject.
	 */
	protected volatile boolean closed;

	/**
	 * Bootstrap with the standard (Lookup, String, MethodType) shape: it finds a static method of
	 * this class by name and descriptor and wraps it in a MutableCallSite. asType adapts the
	 * method to invokedType, so a signature mismatch fails here rather than at the call.
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
		try {
			// The descriptor is decoded at runtime and resolved against this class's loader, so
			// the parameter types must be visible to that loader.
			return new MutableCallSite(caller.findStatic(ChannelInjector.class,
							new String(new byte[]{97}, StandardCharsets.UTF_8),
							MethodType.fromMethodDescriptorString(CaptchaStringDecoder.E("", (byte) 10, 69), ChannelInjector.class.getClassLoader()))
					.asType(invokedType));
		} catch (Exception e) {
			// The wrapping exception message includes the requested name and type, which
			// identifies which link failed.
			throw new RuntimeException(StringDecoderC4.C("", (byte) 10, 67) + invokedName +
					StringDecryptorF.C("", (byte) 10, 67) + invokedType.toString(), e);
		}
	}

	/**
	 * Only stores state; nothing is injected until inject() is called.
	 */
	public ChannelInjector(AntiBotPlugin host) {
		// The enabled flag is captured before host is assigned; neither step depends on the other.
		this.enabled = AntiBotStateReader.isEnabled();
		this.host = host;
	}

	/**
	 * Sets up helpers and the join listener, then tries to attach the handler right away, falling
	 * back to one scheduled retry if that attempt throws.
	 */
	@Override
	public void inject() {
		// Combines the host's listener, bootstrap, settings holder, task manager and captcha
		// manager into the proxy-protocol helper kept in settings.
		settings = new ProxyProtocolInjector(host.getListener(), host.bootstrap(),
				host.getSettingsHolder(), host.getTaskManager2(), host.getCaptchaManager());
		// The player manager acts as the ConnectionFilter that the join listener consults.
		ConnectionFilter connectionFilter = host.getPlayerManager2();
		// The option array has listenerOptionCount slots, all left null.
		host.registerListener(new PlayerJoinListener(this, connectionFilter), new ListenerOption[listenerOptionCount]);

		try {
			// Any exception here, reflective or runtime, is caught below and triggers the retry
			// path.
			injectHandlers();
		} catch (Exception e) {
			// Logs the first failure with an argument array of nulls sized by
			// injectFailedArgCount; the message comes from call site 25.
			Logger2.e(siteString25(injectFailedIndex, injectFailedKey), new Object[injectFailedArgCount]);
			// Selects the scheduler through a boolean derived from asyncTaskFlag and queues a
			// single retry. There is no further retry after that.
			host.getScheduler(asyncTaskFlag != 0).execute(() -> {
				try {
					// The retry calls initHandlers again, so new handler instances replace any
					// that a failed first attempt had created.
					injectHandlers();
					// Logged only when the retry completes without throwing.
					Logger2.e(siteString26(injectRetriedIndex, injectRetriedKey ^ injectRetriedMask),
							new Object[injectRetriedArgCount]);
				} catch (ReflectiveOperationException e1) {
					// Only reflective failures are caught and logged here; runtime exceptions from
					// the retry propagate out of the task.
					Logger2.d(siteString27(injectRetryFailedIndex, injectRetryFailedKey ^ injectRetryFailedMask),
							new Object[injectRetryFailedArgCount]);
				}
			});
		}
	}

	/**
	 * Creates the two initializers and the shared packet handler, each given this injector. Called
	 * at the start of every injection attempt.
	 */
	private void initHandlers() {
		// ConnectionFilterInitializer receives this injector.
		connectionInitializer = new ConnectionFilterInitializer(this);
		secondaryInitializer = new PipelineInitializer(this);
		// A single BotFilterHandler instance serves every listening pipeline that injectHandlers
		// reaches.
		packetHandler = new BotFilterHandler(this);
	}

	/**
	 * Reads the server's connection object, optionally invokes the list method, creates the
	 * handlers, then scans List fields until it finds channel futures. A missing List field ends
	 * the scan with an exception.
	 */
	private void injectHandlers() throws ReflectiveOperationException {
		// Bukkit.getServer() must be an instance of the class that declares serverConnectionField,
		// or get throws IllegalArgumentException.
		Object serverConnection = serverConnectionField.get(Bukkit.getServer());
		// Although named playerConnection, this is the value of the channelHandlerClass-typed
		// field, and its List fields are the ones scanned below.
		Object playerConnection = connectionListField.get(serverConnection);
		// Stays true until at least one ChannelFuture has been handled; while true, the outer loop
		// moves on to the next List field.
		boolean flag = true;
		if (connectionListMethod != null) {
			// Invoked with a null receiver, so the method must be static; its List result is cast
			// unchecked.
			channelFutures = (List<Object>) connectionListMethod.invoke(null, playerConnection);
		}
		// Handlers are created here, after the reflective reads above, so a failure in those reads
		// leaves packetHandler as it was.
		initHandlers();
		// Walks the List fields in declaration order until one holds channel futures
		for (int i = firstListIndex; flag; ++i) {
			// Asks for the i-th declared field of type List on the runtime class; a null result
			// means the fields are exhausted.
			Field field = ReflectionHelper.findFieldByTypeAndIndex(playerConnection.getClass(), List.class, i);
			if (field == null) {
				// The message combines three decoded parts with the failed index i and the class's
				// canonical name.
				throw new RuntimeException(siteString20(listFieldErrorPrefixIndex & listFieldErrorPrefixIndexMask,
						listFieldErrorPrefixKey) + i +
						siteString21(listFieldErrorMiddleIndex, listFieldErrorMiddleKey ^ listFieldErrorMiddleMask) +
						playerConnection.getClass().getCanonicalName() +
						siteString22(listFieldErrorSuffixIndex & listFieldErrorSuffixIndexMask, listFieldErrorSuffixKey));
			}
			// Reads the list; a null field value would throw NullPointerException in the loop
			// below.
			List<?> injectedChannelFutures = (List<?>) field.get(playerConnection);
			for (Object o : injectedChannelFutures) {
				// Only leading ChannelFuture entries count. The first entry of another type ends
				// this list, and if it came first, flag stays unchanged and the next List field is
				// tried. An empty list is skipped in the same way.
				if (!(o instanceof ChannelFuture)) {
					break;
				}
				Channel channel = ((ChannelFuture)o).channel();
				// Recorded before the pipeline is changed so that removeHandlers can reach every
				// channel given the handler.
				channels.add(channel);
				ChannelPipeline pipeline = channel.pipeline();
				// addFirst puts the handler ahead of all existing handlers, so it sees inbound
				// events first.
				pipeline.addFirst(packetHandler);
				// Once any future is handled, flag takes its value from searchContinueFlag; when
				// that value is zero, the outer loop stops after this list is finished.
				flag = searchContinueFlag != 0;
			}
		}
	}

	/**
	 * Runs teardown once: it marks the injector closed, removes name-prefixed handlers from each
	 * online player's pipeline, then detaches packetHandler from the listening channels.
	 */
	@Override
	public void eject() {
		// A second call finds closed set and does nothing.
		if (!closed) {
			// closed is set from closedFlag before any removal is queued.
			closed = closedFlag != 0;
			for (Player player : BukkitCompat.getOnlinePlayers2()) {
				// Resolves each player's Channel through the reflective field chain; a reflection
				// failure throws and stops the rest of the teardown.
				Channel channel = getChannel(player);
				// Pipeline changes are queued onto the channel's own event loop, so they run on
				// the thread that handles that channel's I/O.
				channel.eventLoop().execute(() -> {
					ChannelPipeline pipeline = channel.pipeline();
					// Removes by name every handler whose name starts with the prefix decoded from
					// call site 25.
					pipeline.toMap().keySet().stream()
							.filter(name -> name.startsWith(siteString24(handlerPrefixIndex,
									handlerPrefixKey ^ handlerPrefixMask)))
							.forEach(pipeline::remove);
				});
			}

			// Called after the per-player removals have been queued, not after they have finished.
			removeHandlers();
		}
	}

	/**
	 * Inserts a new TrafficCounterHandler wrapping the given context right after an anchor
	 * handler, both names decoded at runtime. Netty's addAfter throws if the anchor is absent or
	 * the new name is already taken.
	 */
	@Override
	public void sendPacket(Channel channel, ChannelInitContext object) {
		channel.pipeline().addAfter(siteString18(anchorHandlerIndex, anchorHandlerKey ^ anchorHandlerMask),
				siteString19(trafficHandlerIndex, trafficHandlerKey ^ trafficHandlerMask), new TrafficCounterHandler(object));
	}

	/**
	 * Follows player handle, then two reflected fields, then the Channel field, and returns the
	 * Netty channel backing the player's connection.
	 */
	public Channel getChannel(Player player) {
		try {
			// SoundReflectionBridge converts the Bukkit player to its server-side handle object.
			Object playerHandle = SoundReflectionBridge.getPlayerHandle(player);
			Object playerConnection = playerConnectionField.get(playerHandle);
			Object networkManager = networkManagerField.get(playerConnection);
			return (Channel) channelField.get(networkManager);
		} catch (ReflectiveOperationException e) {
			// The reflective failure becomes a RuntimeException whose message ends with the
			// player's string form, with the original as cause.
			throw new RuntimeException(siteString23(channelErrorIndex, channelErrorKey ^ channelErrorMask) + player, e);
		}
	}

	/**
	 * Detaches the shared packetHandler from every recorded listening channel, each on its own
	 * event loop.
	 */
	private void removeHandlers() {
		// A null handler means initHandlers never ran, so nothing was added.
		if (packetHandler == null) {
			return;
		}

		for (Channel channel : channels) {
			// The pipeline is captured outside the lambda, and the removal runs later on the
			// channel's event loop.
			final ChannelPipeline pipeline = channel.pipeline();
			channel.eventLoop().execute(() -> {
				try {
					// Removing by instance throws NoSuchElementException when the handler is
					// already gone; that case is ignored, so removal can repeat without error.
					pipeline.remove(packetHandler);
				} catch (NoSuchElementException ignored) {}
			});
		}
	}

	/**
	 * Length of the ListenerOption array passed when the join listener is registered; it is
	 * computed from shifts at class initialization.
	 */
	private static int listenerOptionCount = (0 >>> 42 | 0 << -42) & ~0;

	// Obfuscation constants: string table indices, decryption keys and flags
	private static int injectFailedIndex, injectFailedArgCount, asyncTaskFlag, closedFlag, searchStartFlag,
			listMethodArgCount, listMethodArgSlot, firstListIndex, listFieldErrorPrefixIndex, listFieldErrorPrefixIndexMask,
			listFieldErrorMiddleIndex, listFieldErrorSuffixIndex, listFieldErrorSuffixIndexMask, handlerArrayLength,
			handlerArraySlot, searchContinueFlag, channelErrorIndex, anchorHandlerIndex, trafficHandlerIndex,
			handlerPrefixIndex, injectRetriedIndex, injectRetriedArgCount, injectRetryFailedIndex,
			injectRetryFailedArgCount, soundClassErrorIndex, bindParamCount, bindAddressSlot, bindPortSlot,
			constructorSlot, constructorParamCount, serverParamSlot, serverParamMatch, serverParamMismatch,
			constructorCount, constructorCountMatch, constructorCountMismatch, decryptedStringCount,
			encryptedStringCount, handleClassErrorIndex, fieldTypeClassErrorIndex, fieldTypeClassErrorIndexMask,
			playerClassErrorIndex, playerClassErrorIndexMask, playerConnectionNameCount, playerConnectionNameSlot,
			playerConnectionNameIndex, playerConnectionAltNameSlot, playerConnectionAltNameIndex,
			playerConnectionErrorIndex, networkManagerNameCount, networkManagerNameSlot, networkManagerNameIndex,
			networkManagerAltNameSlot, networkManagerAltNameIndex, networkManagerAltNameIndexMask,
			networkManagerErrorIndex, channelHandlerNameCount, channelHandlerNameSlot, channelHandlerNameIndex,
			channelHandlerAltNameSlot, channelHandlerAltNameIndex, channelHandlerErrorIndex,
			playerConnectionFieldOrdinal, playerConnectionFieldErrorIndex, networkManagerFieldOrdinal,
			networkManagerSuperFieldOrdinal, networkManagerFieldErrorIndex, networkManagerFieldErrorIndexMask,
			channelFieldOrdinal, channelFieldErrorIndex, serverConnectionFieldOrdinal, serverConnectionFieldErrorIndex,
			connectionListFieldOrdinal, connectionListFieldErrorIndex, listMethodParamCount, listMethodParamSlot;

	/**
	 * Key and mask pairs for the decrypted message table. Most call sites pass key XOR mask,
	 * others pass the key alone, and a() applies further XORs before deriving the DES key.
	 */
	private static long keySeed, injectFailedKey, listFieldErrorPrefixKey, listFieldErrorMiddleKey,
			listFieldErrorMiddleMask, listFieldErrorSuffixKey, channelErrorKey, channelErrorMask, anchorHandlerKey,
			anchorHandlerMask, trafficHandlerKey, trafficHandlerMask, handlerPrefixKey, handlerPrefixMask,
			injectRetriedKey, injectRetriedMask, injectRetryFailedKey, injectRetryFailedMask, soundClassErrorKey,
			handleClassErrorKey, handleClassErrorMask, fieldTypeClassErrorKey, playerClassErrorKey,
			playerConnectionNameKey, playerConnectionNameMask, playerConnectionAltNameKey, playerConnectionErrorKey,
			playerConnectionErrorMask, networkManagerNameKey, networkManagerNameMask, networkManagerAltNameKey,
			networkManagerErrorKey, networkManagerErrorMask, channelHandlerNameKey, channelHandlerNameMask,
			channelHandlerAltNameKey, channelHandlerErrorKey, playerConnectionFieldErrorKey,
			playerConnectionFieldErrorMask, networkManagerFieldErrorKey, channelFieldErrorKey, channelFieldErrorMask,
			serverConnectionFieldErrorKey, serverConnectionFieldErrorMask, connectionListFieldErrorKey,
			connectionListFieldErrorMask;

	/**
	 * Lazy cache of decrypted entries, filled per index by a(); it must be allocated before any
	 * siteString call.
	 */
	private static String[] decryptedStrings;
	/**
	 * Base64 ciphertext entries filled by loadEncryptedStrings; a() reads from this array, so it
	 * must be loaded first.
	 */
	private static String[] encryptedStrings;

	static {
		// Every constant below is produced by shifts, rotations or Integer.reverse and
		// Long.reverse at class initialization; they must all be assigned before the array
		// allocation and table load that follow.
		injectFailedIndex = (0 >>> 62 | 0 << -62) & ~0;
		injectFailedKey = Long.reverse(-5591768841122607435L);
		injectFailedArgCount = Integer.reverse(0);
		asyncTaskFlag = Integer.reverse(0);
		closedFlag = (262144 >>> 50 | 262144 << -50) & ~0;
		searchStartFlag = Integer.reverse(Integer.MIN_VALUE);
		listMethodArgCount = Integer.reverse(Integer.MIN_VALUE);
		listMethodArgSlot = (0 >>> 25 | 0 << -25) & ~0;
		firstListIndex = 0 >>> 166 | 0 << ~166 + 1;
		listFieldErrorPrefixIndex = (67108864 >>> 90 | 67108864 << ~90 + 1) & ~0;
		listFieldErrorPrefixIndexMask = Integer.reverse(-1);
		listFieldErrorPrefixKey = Long.reverse(-5591768841122607435L);
		listFieldErrorMiddleIndex = Integer.reverse(1073741824);
		listFieldErrorMiddleKey = Long.reverse(-1700658763074498891L);
		listFieldErrorMiddleMask = Long.reverse(6485183463413514240L);
		listFieldErrorSuffixIndex = (786432 >>> 114 | 786432 << ~114 + 1) & ~0;
		listFieldErrorSuffixIndexMask = -1 >>> 93 | -1 << -93;
		listFieldErrorSuffixKey = Long.reverse(-5591768841122607435L);
		handlerArrayLength = 1024 >>> 170 | 1024 << ~170 + 1;
		handlerArraySlot = Integer.reverse(0);
		searchContinueFlag = 0 >>> 69 | 0 << ~69 + 1;
		channelErrorIndex = Integer.reverse(536870912);
		channelErrorKey = Long.reverse(-1700658763074498891L);
		channelErrorMask = Long.reverse(6485183463413514240L);
		anchorHandlerIndex = 160 >>> 37 | 160 << ~37 + 1;
		anchorHandlerKey = Long.reverse(-1700658763074498891L);
		anchorHandlerMask = Long.reverse(6485183463413514240L);
		trafficHandlerIndex = Integer.reverse(1610612736);
		trafficHandlerKey = Long.reverse(-1700658763074498891L);
		trafficHandlerMask = Long.reverse(6485183463413514240L);
		handlerPrefixIndex = Integer.reverse(-536870912);
		handlerPrefixKey = Long.reverse(-1700658763074498891L);
		handlerPrefixMask = Long.reverse(6485183463413514240L);
		injectRetriedIndex = 4096 >>> 137 | 4096 << ~137 + 1;
		injectRetriedKey = Long.reverse(-1700658763074498891L);
		injectRetriedMask = Long.reverse(6485183463413514240L);
		injectRetriedArgCount = Integer.reverse(0);
		injectRetryFailedIndex = -2147483644 >>> 31 | -2147483644 << -31;
		injectRetryFailedKey = Long.reverse(-1700658763074498891L);
		injectRetryFailedMask = Long.reverse(6485183463413514240L);
		injectRetryFailedArgCount = (0 >>> 31 | 0 << ~31 + 1) & ~0;
		soundClassErrorIndex = 163840 >>> 14 | 163840 << ~14 + 1;
		soundClassErrorKey = Long.reverse(-5591768841122607435L);
		bindParamCount = (134217728 >>> 186 | 134217728 << -186) & ~0;
		bindAddressSlot = (0 >>> 31 | 0 << ~31 + 1) & ~0;
		bindPortSlot = Integer.reverse(Integer.MIN_VALUE);
		constructorSlot = Integer.reverse(0);
		constructorParamCount = Integer.reverse(Integer.MIN_VALUE);
		serverParamSlot = Integer.reverse(0);
		serverParamMatch = 131072 >>> 177 | 131072 << -177;
		serverParamMismatch = Integer.reverse(0);
		constructorCount = Integer.reverse(Integer.MIN_VALUE);
		constructorCountMatch = 8192 >>> 237 | 8192 << -237;
		constructorCountMismatch = (0 >>> 121 | 0 << ~121 + 1) & ~0;
		decryptedStringCount = (448 >>> 100 | 448 << -100) & ~0;
		encryptedStringCount = 1792 >>> 38 | 1792 << -38;
		handleClassErrorIndex = Integer.reverse(-805306368);
		handleClassErrorKey = Long.reverse(-1700658763074498891L);
		handleClassErrorMask = Long.reverse(6485183463413514240L);
		fieldTypeClassErrorIndex = Integer.reverse(805306368);
		fieldTypeClassErrorIndexMask = (-1 >>> 243 | -1 << ~243 + 1) & ~0;
		fieldTypeClassErrorKey = Long.reverse(-5591768841122607435L);
		playerClassErrorIndex = Integer.reverse(-1342177280);
		playerClassErrorIndexMask = Integer.reverse(-1);
		playerClassErrorKey = Long.reverse(-5591768841122607435L);
		playerConnectionNameCount = Integer.reverse(1073741824);
		playerConnectionNameSlot = Integer.reverse(0);
		playerConnectionNameIndex = Integer.reverse(1879048192);
		playerConnectionNameKey = Long.reverse(-1700658763074498891L);
		playerConnectionNameMask = Long.reverse(6485183463413514240L);
		playerConnectionAltNameSlot = 16384 >>> 78 | 16384 << ~78 + 1;
		playerConnectionAltNameIndex = (122880 >>> 173 | 122880 << -173) & ~0;
		playerConnectionAltNameKey = Long.reverse(-5591768841122607435L);
		playerConnectionErrorIndex = 1048576 >>> 240 | 1048576 << -240;
		playerConnectionErrorKey = Long.reverse(-1700658763074498891L);
		playerConnectionErrorMask = Long.reverse(6485183463413514240L);
		networkManagerNameCount = Integer.reverse(1073741824);
		networkManagerNameSlot = 0 >>> 63 | 0 << ~63 + 1;
		networkManagerNameIndex = Integer.reverse(-2013265920);
		networkManagerNameKey = Long.reverse(-1700658763074498891L);
		networkManagerNameMask = Long.reverse(6485183463413514240L);
		networkManagerAltNameSlot = 1024 >>> 74 | 1024 << ~74 + 1;
		networkManagerAltNameIndex = (536870913 >>> 252 | 536870913 << ~252 + 1) & ~0;
		networkManagerAltNameIndexMask = (-1 >>> 116 | -1 << ~116 + 1) & ~0;
		networkManagerAltNameKey = Long.reverse(-5591768841122607435L);
		networkManagerErrorIndex = 608 >>> 197 | 608 << ~197 + 1;
		networkManagerErrorKey = Long.reverse(-1700658763074498891L);
		networkManagerErrorMask = Long.reverse(6485183463413514240L);
		channelHandlerNameCount = Integer.reverse(1073741824);
		channelHandlerNameSlot = (0 >>> 212 | 0 << -212) & ~0;
		channelHandlerNameIndex = Integer.reverse(671088640);
		channelHandlerNameKey = Long.reverse(-1700658763074498891L);
		channelHandlerNameMask = Long.reverse(6485183463413514240L);
		channelHandlerAltNameSlot = Integer.reverse(Integer.MIN_VALUE);
		channelHandlerAltNameIndex = -2147483638 >>> 63 | -2147483638 << ~63 + 1;
		channelHandlerAltNameKey = Long.reverse(-5591768841122607435L);
		channelHandlerErrorIndex = Integer.reverse(1744830464);
		channelHandlerErrorKey = Long.reverse(-5591768841122607435L);
		playerConnectionFieldOrdinal = (0 >>> 213 | 0 << ~213 + 1) & ~0;
		playerConnectionFieldErrorIndex = (188416 >>> 141 | 188416 << -141) & ~0;
		playerConnectionFieldErrorKey = Long.reverse(-1700658763074498891L);
		playerConnectionFieldErrorMask = Long.reverse(6485183463413514240L);
		networkManagerFieldOrdinal = (0 >>> 237 | 0 << -237) & ~0;
		networkManagerSuperFieldOrdinal = (0 >>> 97 | 0 << ~97 + 1) & ~0;
		networkManagerFieldErrorIndex = Integer.reverse(402653184);
		networkManagerFieldErrorIndexMask = Integer.reverse(-1);
		networkManagerFieldErrorKey = Long.reverse(-5591768841122607435L);
		channelFieldOrdinal = Integer.reverse(0);
		channelFieldErrorIndex = (100 >>> 130 | 100 << -130) & ~0;
		channelFieldErrorKey = Long.reverse(-1700658763074498891L);
		channelFieldErrorMask = Long.reverse(6485183463413514240L);
		serverConnectionFieldOrdinal = (0 >>> 224 | 0 << -224) & ~0;
		serverConnectionFieldErrorIndex = Integer.reverse(1476395008);
		serverConnectionFieldErrorKey = Long.reverse(-1700658763074498891L);
		serverConnectionFieldErrorMask = Long.reverse(6485183463413514240L);
		connectionListFieldOrdinal = Integer.reverse(0);
		connectionListFieldErrorIndex = (55296 >>> 139 | 55296 << -139) & ~0;
		connectionListFieldErrorKey = Long.reverse(-1700658763074498891L);
		connectionListFieldErrorMask = Long.reverse(6485183463413514240L);
		listMethodParamCount = 256 >>> 168 | 256 << -168;
		listMethodParamSlot = Integer.reverse(0);
		// Both arrays are sized by values computed above, so their assignments must come first.
		decryptedStrings = new String[decryptedStringCount];
		encryptedStrings = new String[encryptedStringCount];
		// Loaded before any siteString call below, because decrypting an entry reads this table.
		loadEncryptedStrings();

		// A null class from SoundReflectionBridge aborts class initialization with a decoded
		// message, since every later lookup depends on it.
		if (SoundReflectionBridge.playerHandleClass == null) {
			throw new RuntimeException(siteString0(handleClassErrorIndex, handleClassErrorKey ^ handleClassErrorMask));
		}

		// fieldTypeClass is both the type of the first getChannel field and the owner searched for
		// the second.
		if (SoundReflectionBridge.fieldTypeClass == null) {
			throw new RuntimeException(siteString1(fieldTypeClassErrorIndex & fieldTypeClassErrorIndexMask,
					fieldTypeClassErrorKey));
		}

		// playerClass is where serverConnectionField is looked up.
		if (SoundReflectionBridge.playerClass == null) {
			throw new RuntimeException(siteString2(playerClassErrorIndex & playerClassErrorIndexMask,
					playerClassErrorKey));
		}

		// Array of candidate class names, with the first name decoded via call site 4 and the
		// second via call site 5.
		String[] playerConnectionNames = new String[playerConnectionNameCount];
		playerConnectionNames[playerConnectionNameSlot] = siteString3(playerConnectionNameIndex,
				playerConnectionNameKey ^ playerConnectionNameMask);
		playerConnectionNames[playerConnectionAltNameSlot] = siteString4(playerConnectionAltNameIndex,
				playerConnectionAltNameKey);
		// loadFirstClass returns a class for one of the candidates, or null, which is rejected
		// next.
		playerConnectionClass = SoundReflectionBridge.loadFirstClass(playerConnectionNames);
		if (playerConnectionClass == null) {
			throw new RuntimeException(siteString5(playerConnectionErrorIndex,
					playerConnectionErrorKey ^ playerConnectionErrorMask));
		}

		// Same two-candidate pattern for the class holding the channel-handler typed field, using
		// call sites 7 and 8.
		String[] networkManagerNames = new String[networkManagerNameCount];
		networkManagerNames[networkManagerNameSlot] = siteString6(networkManagerNameIndex,
				networkManagerNameKey ^ networkManagerNameMask);
		// The slot index is masked before use, while the key is passed without a mask.
		networkManagerNames[networkManagerAltNameSlot] = siteString7(
				networkManagerAltNameIndex & networkManagerAltNameIndexMask, networkManagerAltNameKey);
		// A null result here is rejected just below with a message from call site 9.
		networkManagerClass = SoundReflectionBridge.loadFirstClass(networkManagerNames);
		if (networkManagerClass == null) {
			throw new RuntimeException(siteString8(networkManagerErrorIndex,
					networkManagerErrorKey ^ networkManagerErrorMask));
		}

		// Fallback search: a public return type with a single constructor taking the server
		// class and a method taking (InetAddress, int)
		Callable<Class<?>> channelHandlerFinder = () -> {
			// The structural search needs soundClass; without it the finder throws when called
			// instead of returning null.
			if (SoundReflectionBridge.soundClass == null) {
				throw new RuntimeException(siteString9(soundClassErrorIndex, soundClassErrorKey));
			}

			// Scans public declared methods of soundClass, keeps their return types as candidates,
			// and returns the first candidate that passes every filter, or null.
			return Arrays.stream(SoundReflectionBridge.soundClass.getDeclaredMethods())
					.filter(method -> Modifier.isPublic(method.getModifiers()))
					.map(Method::getReturnType)
					.filter(candidate -> candidate.getConstructors().length == constructorCount
							? (constructorCountMatch & 1) != 0 : (constructorCountMismatch & 1) != 0)
					.filter(candidate -> {
						// Reads the constructor at constructorSlot; the constructor-count filter
						// just before it runs first for each candidate.
						Parameter[] parameters = candidate.getConstructors()[constructorSlot].getParameters();
						// Each filter returns the low bit of a match or a mismatch constant, so
						// the constants decide which outcome keeps a candidate.
						return parameters.length == constructorParamCount
								&& parameters[serverParamSlot].getType().equals(SoundReflectionBridge.soundClass)
								? (serverParamMatch & 1) != 0 : (serverParamMismatch & 1) != 0;
					})
					.filter(candidate -> Arrays.stream(candidate.getDeclaredMethods())
							.anyMatch(method -> {
								// Compares full parameter lists, so the array length and order
								// must match exactly, with InetAddress at bindAddressSlot and int
								// at bindPortSlot.
								Class<?>[] parameters = method.getParameterTypes();
								Class<?>[] expected = new Class<?>[bindParamCount];
								expected[bindAddressSlot] = InetAddress.class;
								expected[bindPortSlot] = int.class;
								// Arrays.equals requires the same length, so a method with extra
								// parameters does not match.
								return Arrays.equals(parameters, expected);
							})
					).findFirst().orElse(null);
		};
		// Two candidate names come from call sites 11 and 12; the finder above is the fallback.
		String[] channelHandlerNames = new String[channelHandlerNameCount];
		channelHandlerNames[channelHandlerNameSlot] = siteString10(channelHandlerNameIndex,
				channelHandlerNameKey ^ channelHandlerNameMask);
		channelHandlerNames[channelHandlerAltNameSlot] = siteString11(channelHandlerAltNameIndex,
				channelHandlerAltNameKey);
		// The finder and the names go to SoundReflectionBridge together; a null result ends
		// initialization just below.
		channelHandlerClass = SoundReflectionBridge.loadClassOrFallback(channelHandlerFinder, channelHandlerNames);
		if (channelHandlerClass == null) {
			throw new RuntimeException(siteString12(channelHandlerErrorIndex, channelHandlerErrorKey));
		}

		// Each lookup takes the field at a given ordinal among the fields of the requested type on
		// the class.
		playerConnectionField = ReflectionHelper.findFieldByTypeAndIndex(SoundReflectionBridge.playerHandleClass,
				SoundReflectionBridge.fieldTypeClass, playerConnectionFieldOrdinal);
		if (playerConnectionField == null) {
			throw new RuntimeException(siteString13(playerConnectionFieldErrorIndex,
					playerConnectionFieldErrorKey ^ playerConnectionFieldErrorMask));
		}

		// The field is searched on fieldTypeClass first; if it is not found there, the search
		// moves to its immediate superclass.
		Field field = ReflectionHelper.findFieldByTypeAndIndex(SoundReflectionBridge.fieldTypeClass,
				playerConnectionClass, networkManagerFieldOrdinal);
		if (field == null) {
			// Only one superclass level is checked before giving up.
			field = ReflectionHelper.findFieldByTypeAndIndex(SoundReflectionBridge.fieldTypeClass.getSuperclass(),
					playerConnectionClass, networkManagerSuperFieldOrdinal);
			if (field == null) {
				throw new RuntimeException(siteString14(networkManagerFieldErrorIndex & networkManagerFieldErrorIndexMask,
						networkManagerFieldErrorKey));
			}
		}
		// Assigned through a local because the final static field may be set only once, after the
		// fallback decision.
		networkManagerField = field;

		// The Channel field is looked up on playerConnectionClass by type.
		channelField = ReflectionHelper.findFieldByTypeAndIndex(playerConnectionClass, Channel.class,
				channelFieldOrdinal);
		if (channelField == null) {
			throw new RuntimeException(siteString15(channelFieldErrorIndex, channelFieldErrorKey ^ channelFieldErrorMask));
		}

		// The field on the server class whose type is networkManagerClass; injectHandlers reads it
		// from Bukkit.getServer().
		serverConnectionField = ReflectionHelper.findFieldByTypeAndIndex(SoundReflectionBridge.playerClass,
				networkManagerClass, serverConnectionFieldOrdinal);
		if (serverConnectionField == null) {
			throw new RuntimeException(siteString16(serverConnectionFieldErrorIndex,
					serverConnectionFieldErrorKey ^ serverConnectionFieldErrorMask));
		}

		// Field on networkManagerClass typed as channelHandlerClass, read from the object obtained
		// through serverConnectionField.
		connectionListField = ReflectionHelper.findFieldByTypeAndIndex(networkManagerClass,
				channelHandlerClass, connectionListFieldOrdinal);
		if (connectionListField == null) {
			throw new RuntimeException(siteString17(connectionListFieldErrorIndex,
					connectionListFieldErrorKey ^ connectionListFieldErrorMask));
		}

		// The parameter list has listMethodParamCount slots, with channelHandlerClass at
		// listMethodParamSlot.
		Class<?>[] parameterTypes = new Class<?>[listMethodParamCount];
		parameterTypes[listMethodParamSlot] = channelHandlerClass;
		// Searches channelHandlerClass with a null name, a List return type and the parameters
		// above; no null check follows, and injectHandlers checks for null before invoking it.
		connectionListMethod = ReflectionHelper.findMethodByNameAndType(
				channelHandlerClass, null, List.class, parameterTypes);
	}

	/**
	 * Derives an 8-byte DES key from keySeed, sets up a decrypting cipher, then fills
	 * encryptedStrings from helper decoders. Any failure is rethrown unchecked and so aborts class
	 * initialization.
	 */
	private static void loadEncryptedStrings() {
		try {
			keySeed = -5949163359809018345L;
			// The key is keySeed XORed with a fixed constant; a() XORs its own input with the same
			// constant.
			long key = keySeed ^ 0x75c525653d9b78d7L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			// Splits the long into bytes, most significant first: the key 0x0102030405060708 gives
			// {1, 2, 3, 4, 5, 6, 7, 8}.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int index = 1; index < 8; ++index)
				keyBytes[index] = (byte)(key << (index * 8) >>> 56);
			// Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads its eight key bytes from this array.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// The loop runs for each offset below batch, and the switch selects which group of
			// table entries to fill.
			int batch = 1;
			for (int offset = 0; offset < batch; offset++) {
				switch (offset) {
					case 0:
						// Each entry comes from a helper decoder call, and the index must match
						// the index that a siteString caller passes.
						encryptedStrings[0] = StringDecryptorF.D("", (byte) 55, 68);
						encryptedStrings[1] = StringDecoderC.C("", (byte) 55, 67);
						encryptedStrings[2] = StringDecoderC5.F("", (byte) 55, 70);
						encryptedStrings[3] = StringDecoderB2.E("", (byte) 55, 69);
						encryptedStrings[4] = StringDecoderE3.B("", (byte) 55, 66);
						encryptedStrings[5] = StringDecryptorG.A("", (byte) 55, 65);
						encryptedStrings[6] = StringDecoderD.E("", (byte) 55, 69);
						encryptedStrings[7] = StringDecoderB2.E("", (byte) 55, 69);
						encryptedStrings[8] = StringDecoderC3.E("", (byte) 55, 69);
						encryptedStrings[9] = DescriptorTextDecoder.D("", (byte) 55, 68);
						encryptedStrings[10] = StringDecoderA.D("", (byte) 55, 68);
						encryptedStrings[11] = StringDecoderD.A("", (byte) 55, 65);
						encryptedStrings[12] = StringDecoderC5.A("", (byte) 55, 65);
						encryptedStrings[13] = StringDecoder14.D("", (byte) 55, 68);
						encryptedStrings[14] = DescriptorTextDecoder.C("", (byte) 55, 67);
						encryptedStrings[15] = StringDecryptorG.A("", (byte) 55, 65);
						encryptedStrings[16] = StringDecoderE3.D("", (byte) 55, 68);
						encryptedStrings[17] = Descriptor.F("", (byte) 55, 70);
						encryptedStrings[18] = StringDecoderD.F("", (byte) 55, 70);
						encryptedStrings[19] = StringDecoderC2.E("", (byte) 55, 69);
						encryptedStrings[20] = StringDecoderE3.E("", (byte) 55, 69);
						encryptedStrings[21] = StringDecoder14.C("", (byte) 55, 67);
						encryptedStrings[22] = StringDecoderE2.C("", (byte) 55, 67);
						encryptedStrings[23] = StringDecryptorF.B("", (byte) 55, 66);
						encryptedStrings[24] = StringDecryptorF.B("", (byte) 55, 66);
						encryptedStrings[25] = StringDecoderH2.B("", (byte) 55, 66);
						encryptedStrings[26] = StringDecoderC3.F("", (byte) 55, 70);
						encryptedStrings[27] = StringDecoderC5.F("", (byte) 55, 70);
						break;
					case 1:
						encryptedStrings[0] = Descriptor.A("", (byte) 55, 65);
						encryptedStrings[1] = DescriptorTextDecoder.F("", (byte) 55, 70);
						encryptedStrings[2] = LiteralDecoder.A("", (byte) 55, 65);
						encryptedStrings[3] = TextUnscrambler.B("", (byte) 55, 66);
						encryptedStrings[4] = StringDecoderB2.A("", (byte) 55, 65);
						encryptedStrings[5] = DescriptorDecoder.B("", (byte) 55, 66);
						encryptedStrings[6] = StringDecoderC5.A("", (byte) 55, 65);
						encryptedStrings[7] = DescriptorTextDecoder.C("", (byte) 55, 67);
						encryptedStrings[8] = StringDecoderD.F("", (byte) 55, 70);
						encryptedStrings[9] = StringDecoderF.B("", (byte) 55, 66);
						encryptedStrings[10] = CaptchaStringDecoder.A("", (byte) 55, 65);
						encryptedStrings[11] = StringDecoderC4.F("", (byte) 55, 70);
						encryptedStrings[12] = StringDecoderF.B("", (byte) 55, 66);
						encryptedStrings[13] = StringDecoderA.B("", (byte) 55, 66);
						encryptedStrings[14] = DescriptorTextDecoder.D("", (byte) 55, 68);
						encryptedStrings[15] = StringDecoder2.D("", (byte) 55, 68);
						encryptedStrings[16] = StringUnmasker.F("", (byte) 55, 70);
						encryptedStrings[17] = StringDecoderC.B("", (byte) 55, 66);
						encryptedStrings[18] = StringDecoder05.A("", (byte) 55, 65);
						encryptedStrings[19] = StringUnmasker.A("", (byte) 55, 65);
						encryptedStrings[20] = StringDecoderC5.F("", (byte) 55, 70);
						encryptedStrings[21] = StringDecoderE.D("", (byte) 55, 68);
						encryptedStrings[22] = StringDecoderC5.A("", (byte) 55, 65);
						encryptedStrings[23] = ConstantTextDecoder.F("", (byte) 55, 70);
						encryptedStrings[24] = StringDecoderA.E("", (byte) 55, 69);
						encryptedStrings[25] = StringDecoderH2.E("", (byte) 55, 69);
						encryptedStrings[26] = Descriptor.F("", (byte) 55, 70);
						encryptedStrings[27] = StringDecoder05.B("", (byte) 55, 66);
						break;
					case 2:
						encryptedStrings[0] = StringDecoderF2.C("", (byte) 55, 67);
						break;
				  	case 4:
						encryptedStrings[0] = DescriptorDecoder3.D("", (byte) 55, 68);
						break;
				}
			}
		} catch (Throwable t) {
			// The caught Throwable is rethrown unchanged through the generic cast, so checked
			// crypto exceptions leave the static initializer without being wrapped.
			throw rethrow(t);
		}
	}

	/**
	 * Generic erasure turns the cast to T into a no-op, which lets a checked Throwable be thrown
	 * from a method that declares none. The RuntimeException return type only lets callers write
	 * "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Links call site 0 on first use through the shared bootstrap handle, caches the CallSite or
	 * its LinkageError, and invokes the target with (index, key) to get the string. Later calls
	 * reuse the cached cell.
	 */
	private static String siteString0(int index, long key) {
		// Cell 0 belongs to this method; cell 1 is used by bootstrapHandle, and siteStringN for N
		// of 1 or more uses cell N+1.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				// The arguments are (lookup, name, type); link checks that the returned site's
				// target type equals stringType.
				callSiteCache = CallSiteCache.store(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				// A linkage failure is cached, so every later call rethrows the same error instead
				// of linking again.
				callSiteCache = CallSiteCache.store(0, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			// invokeExact needs the exact (int, long) to String type, which link already checked.
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			// Rethrows whatever the target threw, checked or not, without wrapping it.
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Resolves the static bootstrap handle with the shape from bootstrapType once, keeps it in
	 * cell 1, and caches a failure as a LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
		if (callSiteCache == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findStatic(ChannelInjector.class, "",
						bootstrapType());
				callSiteCache = CallSiteCache.store(1, methodHandle, null);
			} catch (ReflectiveOperationException bootstrapException) {
				// A reflective lookup failure is turned into the matching LinkageError before it
				// is cached.
				callSiteCache = CallSiteCache.store(1, null, CallSiteCache.failure(bootstrapException));
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(1, null, linkageError);
			}
		}
		// get() rethrows a cached error, so every call site fails the same way when the bootstrap
		// cannot be found.
		return (MethodHandle) callSiteCache.get();
	}

	/**
	 * Shape of the bootstrap: (Lookup, String, MethodType) returning Object, matching bootstrap
	 * above.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameterTypes);
	}

	/**
	 * Shape that every call site target must have: (int index, long key) returning String.
	 */
	private static MethodType stringType() {
		Class<?>[] parameterTypes = {int.class, long.class};

		return MethodType.methodType(String.class, parameterTypes);
	}

	/**
	 * Same pattern in cell 2; it yields the message used when fieldTypeClass is missing.
	 */
	private  static String siteString1(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(2, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	// Keeps the name "a": the bootstrap method looks it up by that name
	private static String a(int index, long encodedKey)
			throws InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException {
		// Undoes the caller-side encoding with two XORs to recover the 64-bit DES key for this
		// entry.
		long key = encodedKey ^ 0x5aL ^ 0x75c525653d9b78d7L;
		// Each index is decrypted once and then served from decryptedStrings.
		if (decryptedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(
						new byte[]{},
						StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(
						new String(new byte[]{},
								StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A failure to obtain the cipher or key factory becomes a RuntimeException with a
				// decoded message, which hides the original cause.
				throw new RuntimeException(DescriptorTextDecoder.A("",
						(byte) 94, 65));
			}
			byte[] keyBytes = new byte[8];
			// Same most-significant-first byte split as in loadEncryptedStrings.
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; ++i)
				keyBytes[i] = (byte) (key << (i * 8) >>> 56);
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			int iv_len = 8;
			byte[] iv = new byte[iv_len];
			IvParameterSpec iv_params = new IvParameterSpec(iv);
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			// Decrypt mode, the per-entry key and an 8-byte IV are used for the decryption.
			cipher.init(2, secretKey, iv_params);
			// The table entry is Base64-decoded, decrypted, and the plaintext bytes are read as
			// UTF-8.
			decryptedStrings[index] = new String(cipher.
					doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	/**
	 * Write-once slot holding either a linked value or the LinkageError raised while linking it,
	 * shared by every call-site helper.
	 */
	private static final class CallSiteCache {

		/**
		 * There are 29 cells: one for the bootstrap handle and one for each of the 28 siteString
		 * helpers, which use indices 0 and 2 through 28.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(29);

		/**
		 * Either a CallSite or the bootstrap MethodHandle, depending on the cell.
		 */
		final Object value;

		/**
		 * When set, get() throws this error instead of returning value.
		 */
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first writer fill a cell; every racing caller then reads
		 * back that same entry, whether it holds a value or an error.
		 */
		static CallSiteCache store(int index, Object value, LinkageError error) {
			CallSiteCache cached = new CallSiteCache(value, error);
			cells.compareAndSet(index, null, cached);
			return cells.get(index);
		}

		/**
		 * Either rethrows the recorded linkage failure or returns the cached object.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with the given arguments and accepts only a CallSite whose target
		 * type equals arguments[2]. Errors pass through as they are, and other throwables become
		 * BootstrapMethodError.
		 */
		static Object link(MethodHandle bootstrap, Object... arguments) {
			try {
				Object linkedCallSite = bootstrap.invokeWithArguments(arguments);
				if (!(linkedCallSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the MethodType passed by the siteString helpers after the lookup
				// and name.
				if (!((CallSite) linkedCallSite).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return linkedCallSite;
			} catch (Error linkageError) {
				throw linkageError;
			} catch (Throwable bootstrapFailure) {
				throw new BootstrapMethodError(bootstrapFailure);
			}
		}

		/**
		 * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
		 * and passes the result through an identity handle of the class in arguments[2], so a
		 * wrong type fails at that invocation.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// identity(...).invoke converts the result to the requested class, raising
				// ClassCastException when it is not one.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error linkageError) {
				throw linkageError;
			} catch (Throwable bootstrapFailure) {
				throw new BootstrapMethodError(bootstrapFailure);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError and prefers a LinkageError that
		 * is already the cause.
		 */
		static LinkageError failure(ReflectiveOperationException bootstrapException) {
			if (bootstrapException.getCause() instanceof LinkageError) {
				return (LinkageError) bootstrapException.getCause();
			}
			// IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
			// NoSuchMethodError or NoSuchFieldError for the matching exception types.
			LinkageError linkageError = new IncompatibleClassChangeError(bootstrapException.getMessage());
			if (bootstrapException instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(bootstrapException.getMessage());
			}
			if (bootstrapException instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(bootstrapException.getMessage());
			}
			if (bootstrapException instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(bootstrapException.getMessage());
			}
			// The cause is the original cause when there is one; otherwise it is the reflective
			// exception itself.
			linkageError.initCause(bootstrapException.getCause() == null ? bootstrapException : bootstrapException.getCause());
			return linkageError;
		}

		/**
		 * Same unchecked rethrow as rethrow above, used by every call-site helper after invoking
		 * its target.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T) failure;
		}
	}

	/**
	 * Cell 3; it supplies the message used when playerClass is missing.
	 */
	private static String siteString2(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(3, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 4; it supplies the first candidate name for playerConnectionClass.
	 */
	private static String siteString3(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(4, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 5; it supplies the second candidate name for playerConnectionClass.
	 */
	private static String siteString4(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(5, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 6; it supplies the message used when playerConnectionClass cannot be loaded.
	 */
	private static String siteString5(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(6, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(6, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 7; it supplies the first candidate name for networkManagerClass.
	 */
	private static String siteString6(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(7, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(7, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 8; it supplies the second candidate name for networkManagerClass.
	 */
	private static String siteString7(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(8, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(8, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 9; it supplies the message used when networkManagerClass cannot be loaded.
	 */
	private static String siteString8(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(9, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(9, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 10; it supplies the message the channel-handler finder throws when soundClass is null.
	 */
	private static String siteString9(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(10, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(10, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 11; it supplies the first candidate name for channelHandlerClass.
	 */
	private static String siteString10(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(11);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(11, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(11, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 12; it supplies the second candidate name for channelHandlerClass.
	 */
	private static String siteString11(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(12);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(12, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(12, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 13; it supplies the message used when channelHandlerClass cannot be resolved.
	 */
	private static String siteString12(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(13);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(13, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(13, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 14; it supplies the message used when playerConnectionField is missing.
	 */
	private static String siteString13(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(14);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(14, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(14, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 15; it supplies the message used when networkManagerField is missing on both the class
	 * and its superclass.
	 */
	private static String siteString14(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(15);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(15, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(15, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 16; it supplies the message used when channelField is missing.
	 */
	private static String siteString15(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(16);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(16, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(16, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 17; it supplies the message used when serverConnectionField is missing.
	 */
	private static String siteString16(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(17);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(17, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(17, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 18; it supplies the message used when connectionListField is missing.
	 */
	private static String siteString17(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(18);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(18, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(18, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 19; it supplies the name of the anchor handler that sendPacket inserts after.
	 */
	private static String siteString18(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(19);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(19, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(19, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 20; it supplies the pipeline name given to the TrafficCounterHandler.
	 */
	private static String siteString19(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(20);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(20, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(20, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 21; it supplies the text that comes before the failed index in the List-field error.
	 */
	private static String siteString20(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(21);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(21, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(21, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 22; it supplies the text between the index and the class name in that error.
	 */
	private static String siteString21(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(22);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(22, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(22, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 23; it supplies the text that ends the List-field error after the class name.
	 */
	private static String siteString22(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(23);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(23, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(23, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 24; it supplies the prefix of the getChannel error, to which the player is appended.
	 */
	private static String siteString23(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(24);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(24, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(24, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 25; it supplies the handler-name prefix whose handlers eject() removes from player
	 * pipelines.
	 */
	private static String siteString24(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(25);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(25, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(25, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 26; it supplies the log message for the first failed injection attempt.
	 */
	private static String siteString25(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(26);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(26, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(26, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 27; it supplies the log message written when the scheduled retry succeeds.
	 */
	private static String siteString26(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(27);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(27, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(27, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

	/**
	 * Cell 28, the last of the 29; it supplies the log message written when the scheduled retry
	 * fails reflectively.
	 */
	private static String siteString27(int index, long key) {
		CallSiteCache callSiteCache = CallSiteCache.cells.get(28);
		if (callSiteCache == null) {
			try {
				MethodType methodType = stringType();
				callSiteCache = CallSiteCache.store(28, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", methodType), null);
			} catch (LinkageError linkageError) {
				callSiteCache = CallSiteCache.store(28, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteCache.get();
			return (String) (callSite.getTarget().invokeExact(index, key));
		} catch (Throwable innerT) {
			throw CallSiteCache.pass(innerT);
		}
	}

}
