package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BukkitPlayerSender2 implements BotSession {

	private static int onlineFlagA;
	private static int onlineFlagB;
	private static int metaIdxA;
	private static long metaKeyA;
	private static long metaKeyB;
	private static int metaIdxB;
	private static long metaKeyC;
	private static int metaIdxC;
	private static int metaMaskB;
	private static long metaKeyD;
	private static int vanishedFlagB;
	private static int vanishedFlagA;
	private static int contextFlag;
	private static int messageArgCount;
	private static int messageArgIndex;
	private static int deserializeFlag;
	private static int expandFlag;
	private static int componentArgCount;
	private static int componentArgIdx;
	private static int getHandleArgCount;
	private static int sendArgCount;
	private static int sendArgIdx;
	private static int errorIdx;
	private static int errorMask;
	private static long errorKey;
	private static int illegalIdx;
	private static int illegalMask;
	private static long illegalKey;
	private static int illegalIdxB;
	private static long illegalKeyA;
	private static long illegalKeyB;
	private static int kickFlag;
	private static int sendCommandFlag;
	private static int protocolFallbackA;
	private static int protocolFallbackB;
	private static int logIdx;
	private static long logKeyA;
	private static int logIdx2;
	private static long logKeyB;
	private static int logErrArgCount;
	private static int protocolFailValue;
	private static int handlePacketIdx;
	private static long handleKeyA;
	private static long handleKeyB;
	private static int commandPrefixLen;
	private static int commandPrefixIdx;
	private static int commandPrefixChar;
	private static int commandOffset;
	private static int connectFlagA;
	private static int connectFlagB;
	private static int equalsFallback;
	private static int equalsFlagA;
	private static int equalsFlagB;
	private static int hashArgCount;
	private static int hashIndexA;
	private static int hashIndexB;
	private static int toStringFlag;
	private static int toStringMask;
	private static long toStringKey;
	private static int toStringIdx;
	private static long toStringKeyB;
	private static int toStringChar;
	private static int ofIdx;
	private static long ofKeyA;
	private static long ofKeyB;
	private static int ofIdxA;
	private static int ofIdxB;
	private static long ofKeyC;
	private static int ofIdx2;
	private static long ofKeyD;
	private static long ofKeyE;
	private static int stackIndex;
	private static int stackOffset;
	private static int stackIdx;
	private static long stackKeyA;
	private static long stackKeyB;
	private static int logMsgIdx;
	private static long logMsgKey;
	private static int logArgCount;
	private static int logNameIdx;
	private static int logStackIdx;
	private static int loopStart;
	private static int sendErrIdx;
	private static int sendErrMask;
	private static long sendErrKey;
	private static int decryptedCount;
	private static int encryptedCount;
	private static int pingArgCount;
	private static int pingArgIndex;
	private static int pingFieldIdx;
	private static long pingFieldKeyA;
	private static long pingFieldKeyB;
	private static int localeArgCount;
	private static int localeArgIdx;
	private static int localeFieldIdx;
	private static long localeFieldKeyA;
	private static long localeFieldKeyB;
	private static int componentClassIdx;
	private static int componentClassMask;
	private static long componentClassKey;
	private static int componentClassNameCount;
	private static int getHandleIdx;
	private static long getHandleKeyA;
	private static long getHandleKeyB;
	private static int getHandleParamCount;
	private static int componentParamIdx;
	private static long componentParamKeyA;
	private static long componentParamKeyB;
	private static int componentParamArgCount;
	private static int sendComponentIdx;
	private static int sendComponentMask;
	private static long sendComponentKey;
	private static int sendComponentArgCount;
	private static int sendComponentArgIdx;
	private static int stringClassIdx;
	private static long stringClassKeyA;
	private static long stringClassKeyB;
	private static int stringClassArgCount;
	private static int targetClassIdx;
	private static long targetClassKeyA;
	private static long targetClassKeyB;
	private static int targetClassArgCount;
	private static int sendMessageIdx;
	private static long sendMessageKeyA;
	private static long sendMessageKeyB;
	private static int sendMessageArgCount;
	private static int sendMessageArgIdx;
	private static int debugFlagA = Integer.reverse(Integer.MIN_VALUE);
	private static int debugFlagB = Integer.reverse(0);
	private static long decryptKey;
	private static String[] decryptedStrings;
	private static String[] encryptedStrings;

	private static final Field pingField;
	private static final Field localeField;
	private static final Class<?> componentClass;
	private static Method sendComponentMethod;
	private static Method getHandleMethod;
	private static Method sendMessageMethod;
	private static final Class<?> stringClass;
	static final Map<Player, BukkitPlayerSender2> players;
	protected final UUID uniqueId;
	protected final Player player;
	protected final Server server;
	protected final AntiBotPlugin2 playerFactory;
	protected ValueSender messageSender;

	@Override
	public PluginContext getContext() {
		return playerFactory.getContext(contextFlag != 0);
	}

	@Override
	public void chat(String message) {
		player.chat(message);
	}

	static BukkitPlayerSender2 create(
		AntiBotPlugin2 factory, Server server, Player player) {
		return BukkitCompat.supportsAsync()
				? new BukkitPlayerSender(factory, player, server)
				: new BukkitPlayerSender2(factory, player, server);
	}

	@Override
	public void setDisplayName(String name) {
		player.setDisplayName(name);
	}

	@Generated
	BukkitPlayerSender2(AntiBotPlugin2 playerFactory, Player player, Server
		server) {
		this.uniqueId = UUID.randomUUID();
		this.playerFactory = playerFactory;
		this.player = player;
		this.server = server;
	}

	@Override
	public int getProtocolVersion() {
		if (pingField == null) {
			return protocolFallbackA;
		}

		Object handle = PlayerReflection.getPlayerHandle(player);
		if (handle == null) {
			return protocolFallbackB;
		}

		try {
			return (int) pingField.get(handle);
		} catch (Exception e) {
			Logger2.log(linkedString9(logIdx, logKeyA)
				+ this
				+ linkedString10(logIdx2, logKeyB), e,
				new Object[logErrArgCount]);
		}
		return protocolFailValue;
	}

	@Override
	public String toString() {
		return linkedString11(toStringFlag & toStringMask, toStringKey) + uniqueId + linkedString12(toStringIdx, toStringKeyB)
			+ player + (char) toStringChar;
	}

	@Override
	public CompletableFuture<Void> sendCommand(String command) {
		command = TextDecoder.expandColorCodes(command, sendCommandFlag != 0);
		return BukkitCompat.kickPlayerSafely(player, command);
	}

	@Override
	public boolean isLoggable(String permission) {
		return player.hasPermission(permission);
	}

	@Nullable
	@Override
	public InetSocketAddress getRemoteAddress() {
		try {
			return player.getAddress();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	public static boolean isDebugEnabled() {
		return sendMessageMethod != null ? (debugFlagA & 1) != 0 : (debugFlagB & 1) != 0;
	}

	@Override
	public void kick(String message) {
		message = TextDecoder.expandColorCodes(message, kickFlag != 0);
		MessageSender.getInstance().send(player, message);
	}

	@Override
	public void sendTitle(String action) {
		if (action.length() >= commandPrefixLen && action.charAt
			(commandPrefixIdx) == commandPrefixChar) {
			action = action.substring(commandOffset);
		}
		server.dispatchCommand(player, action);
	}

	@Override
	public boolean isOnline() {
		Player onlinePlayer = server.getPlayerExact(player.getName());
		return onlinePlayer != null && onlinePlayer.equals(player)
			? (onlineFlagA & 1) != 0
			: (onlineFlagB & 1) != 0;
	}

	@Override
	public void logMessage(Object message) {
		if (message instanceof String) {
			if (sendMessageMethod != null) {
				Object[] args = new Object[messageArgCount];
				args[messageArgIndex] = ChatComponents.deserialize2((String) message,
					deserializeFlag != 0);
				ReflectionUtil.invoke(sendMessageMethod, player, args);
			} else {
				player.sendMessage(TextDecoder.expandColorCodes((String)
					message, expandFlag != 0));
			}
		} else if (sendMessageMethod != null && message instanceof Component) {
			Object[] args = new Object[componentArgCount];
			args[componentArgIdx] = message;
			ReflectionUtil.invoke(sendMessageMethod, player, args);
		} else if (componentClass != null && getHandleMethod != null && sendComponentMethod
			!= null && message instanceof BaseComponent) {
			try {
				Object handle = getHandleMethod.invoke(player,
					new Object[getHandleArgCount]);
				Object[] args = new Object[sendArgCount];
				args[sendArgIdx] = message;
				sendComponentMethod.invoke(handle, args);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(linkedString15(errorIdx
					& errorMask, errorKey) + getPrefix(), e);
			}
		} else {
			throw new IllegalArgumentException(
				linkedString13(illegalIdx & illegalMask, illegalKey)
					+ message
					+ linkedString14(illegalIdxB, illegalKeyA ^ illegalKeyB)
					+ message.getClass().getCanonicalName());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getHandle() {
		return (T) player;
	}

	@Override
	public boolean isVanished() {
		return !(player.hasMetadata(linkedString16(metaIdxA, metaKeyA ^ metaKeyB))
			|| player.hasMetadata(linkedString17(metaIdxB, metaKeyC))
			|| player.hasMetadata(linkedString18(metaIdxC
			& metaMaskB, metaKeyD)))
			? (vanishedFlagA & 1) != 0
			: (vanishedFlagB & 1) != 0;
	}

	@Override
	public String getPrefix() {
		return player.getName();
	}

	@Override
	public Optional<String> getKickReason() {
		try {
			return Optional.of(player.getLocale());
		} catch (NoSuchMethodError e) {
			if (localeField == null) {
				return Optional.empty();
			}

			Object handle = PlayerReflection.getPlayerHandle(player);
			if (handle == null) {
				return Optional.empty();
			}

			try {
				return Optional.ofNullable((String) localeField.get(handle));
			} catch (Exception e2) {
				return Optional.empty();
			}
		}
	}

	public static BukkitPlayerSender2 of(
		AntiBotPlugin2 factory, Server server, Object recipient) {
		if (recipient instanceof String) {
			Player player = server.getPlayerExact(
				((String) recipient).toLowerCase(Locale.ENGLISH));
			if (player == null) {
				return null;
			}
			return getOrCreate(factory, server, player);
		} else if (recipient instanceof Player) {
			return getOrCreate(factory, server, (Player) recipient);
		}
		throw new IllegalArgumentException(
			linkedString19(ofIdx, ofKeyA ^ ofKeyB) + recipient
				+ linkedString20(ofIdxA & ofIdxB, ofKeyC)
				+ (recipient != null
				? recipient.getClass().getCanonicalName()
				: linkedString21(ofIdx2, ofKeyD ^ ofKeyE)));
	}

	@Override
	public String getName() {
		return player.getDisplayName();
	}

	@Override
	public void disconnect() {
		ConnectionVerifier.getInstance().verifyPlayer(player);
	}

	@Override
	public void handlePacket(
		PluginFacade<?> messenger, ActionType type, Object channel, byte[] data) {
		if (!(channel instanceof String)) {
			throw new IllegalArgumentException(linkedString22
				(handlePacketIdx, handleKeyA ^ handleKeyB));
		}
		player.sendPluginMessage((Plugin) messenger.getPlugin(),
			(String) channel, data);
	}

	private static synchronized BukkitPlayerSender2 getOrCreate(
		AntiBotPlugin2 factory, Server server, Player player) {
		BukkitPlayerSender2 playerSender = players.get(player);
		if (playerSender != null) {
			return playerSender;
		}

		if (Logger2.isDebugEnabled()) {
			StackTraceElement[] stackTrace = new Exception().getStackTrace();
			String origin = stackTrace.length > 0 ? stackTrace
				[Math.min(stackIndex, stackTrace.length - stackOffset)]
				.toString() : linkedString23(stackIdx, stackKeyA ^ stackKeyB);
			String format = linkedString24(logMsgIdx, logMsgKey);
			Object[] args = new Object[logArgCount];
			args[logNameIdx] = player.getName();
			args[logStackIdx] = origin;
			Logger2.log(format, args);
		}
		return create(factory, server, player);
	}

	@Override
	public int hashCode() {
		Object[] values = new Object[hashArgCount];
		values[hashIndexA] = uniqueId;
		values[hashIndexB] = player;
		return Objects.hash(values);
	}

	@Override
	public void connect(
		String address, String displayAddress, int port, int protocolVersion,
		int joinType) {
		ConnectionVerifier.getInstance().handleJoin(player,
			TextDecoder.expandColorCodes(address, connectFlagA != 0),
			TextDecoder.expandColorCodes(displayAddress, connectFlagB != 0),
			port, protocolVersion,
			joinType);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && getClass() == obj.getClass()) {
			BukkitPlayerSender2 other = (BukkitPlayerSender2) obj;
			return Objects.equals(uniqueId, other.uniqueId)
				&& Objects.equals(player, other.player) ? (equalsFlagA
				& 1) != 0 :
				(equalsFlagB & 1) != 0;
		}
		return equalsFallback != 0;
	}

	@Override
	public UUID getUniqueId() {
		return player.getUniqueId();
	}

	@Override
	public ValueSender getState() {
		if (messageSender == null) {
			messageSender = (value, values) -> {
				if (!player.isOnline()) {
					return;
				}
				
				try {
					PlayerReflection.setPlayerValue(player, value);
					int length = values.length;
					for (int index = loopStart; index < length; index++) {
						PlayerReflection.setPlayerValue(player, values[index]);
					}
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(linkedString25(sendErrIdx
						& sendErrMask, sendErrKey) + getPrefix(), e);
				}
			};
		}
		return messageSender;
	}

	static {
		onlineFlagA = Integer.reverse(Integer.MIN_VALUE);
		onlineFlagB = 0 >>> 162 | 0 << -162;
		metaIdxA = (0 >>> 204 | 0 << -204) & ~0;
		metaKeyA = Long.reverse(8194081556984389181L);
		metaKeyB = Long.reverse(-720575940379279360L);
		metaIdxB = Integer.reverse(Integer.MIN_VALUE);
		metaKeyC = Long.reverse(-8667395447890747843L);
		metaIdxC = Integer.reverse(1073741824);
		metaMaskB = (-1 >>> 34 | -1 << -34) & ~0;
		metaKeyD = Long.reverse(-8667395447890747843L);
		vanishedFlagB = Integer.reverse(Integer.MIN_VALUE);
		vanishedFlagA = Integer.reverse(0);
		contextFlag = Integer.reverse(0);
		messageArgCount = Integer.reverse(Integer.MIN_VALUE);
		messageArgIndex = 0 >>> 89 | 0 << ~89 + 1;
		deserializeFlag = 4194304 >>> 118 | 4194304 << -118;
		expandFlag = (134217728 >>> 219 | 134217728 << ~219 + 1) & ~0;
		componentArgCount = 16 >>> 36 | 16 << -36;
		componentArgIdx = Integer.reverse(0);
		getHandleArgCount = Integer.reverse(0);
		sendArgCount = Integer.reverse(Integer.MIN_VALUE);
		sendArgIdx = Integer.reverse(0);
		errorIdx = (1536 >>> 105 | 1536 << ~105 + 1) & ~0;
		errorMask = (-1 >>> 162 | -1 << ~162 + 1) & ~0;
		errorKey = Long.reverse(-8667395447890747843L);
		illegalIdx = Integer.reverse(536870912);
		illegalMask = Integer.reverse(-1);
		illegalKey = Long.reverse(-8667395447890747843L);
		illegalIdxB = 40 >>> 195 | 40 << ~195 + 1;
		illegalKeyA = Long.reverse(8194081556984389181L);
		illegalKeyB = Long.reverse(-720575940379279360L);
		kickFlag = Integer.reverse(Integer.MIN_VALUE);
		sendCommandFlag = 2 >>> 97 | 2 << -97;
		protocolFallbackA = (0 >>> 232 | 0 << -232) & ~0;
		protocolFallbackB = (0 >>> 28 | 0 << ~28 + 1) & ~0;
		logIdx = -2147483647 >>> 158 | -2147483647 << -158;
		logKeyA = Long.reverse(-8667395447890747843L);
		logIdx2 = 56 >>> 195 | 56 << ~195 + 1;
		logKeyB = Long.reverse(-8667395447890747843L);
		logErrArgCount = Integer.reverse(0);
		protocolFailValue = Integer.reverse(0);
		handlePacketIdx = Integer.reverse(268435456);
		handleKeyA = Long.reverse(8194081556984389181L);
		handleKeyB = Long.reverse(-720575940379279360L);
		commandPrefixLen = Integer.reverse(1073741824);
		commandPrefixIdx = 0 >>> 251 | 0 << -251;
		commandPrefixChar = Integer.reverse(-201326592);
		commandOffset = (33554432 >>> 185 | 33554432 << ~185 + 1) & ~0;
		connectFlagA = Integer.reverse(Integer.MIN_VALUE);
		connectFlagB = (4 >>> 226 | 4 << ~226 + 1) & ~0;
		equalsFallback = (0 >>> 129 | 0 << ~129 + 1) & ~0;
		equalsFlagA = Integer.reverse(Integer.MIN_VALUE);
		equalsFlagB = Integer.reverse(0);
		hashArgCount = Integer.MIN_VALUE >>> 254 | Integer.MIN_VALUE << -254;
		hashIndexA = 0 >>> 236 | 0 << -236;
		hashIndexB = 16 >>> 36 | 16 << ~36 + 1;
		toStringFlag = Integer.reverse(-1879048192);
		toStringMask = -1 >>> 135 | -1 << -135;
		toStringKey = Long.reverse(-8667395447890747843L);
		toStringIdx = 5 >>> 63 | 5 << ~63 + 1;
		toStringKeyB = Long.reverse(-8667395447890747843L);
		toStringChar = Integer.reverse(-1107296256);
		ofIdx = (11534336 >>> 20 | 11534336 << -20) & ~0;
		ofKeyA = Long.reverse(8194081556984389181L);
		ofKeyB = Long.reverse(-720575940379279360L);
		ofIdxA = Integer.reverse(805306368);
		ofIdxB = (-1 >>> 8 | -1 << ~8 + 1) & ~0;
		ofKeyC = Long.reverse(-8667395447890747843L);
		ofIdx2 = 425984 >>> 239 | 425984 << ~239 + 1;
		ofKeyD = Long.reverse(8194081556984389181L);
		ofKeyE = Long.reverse(-720575940379279360L);
		stackIndex = 384 >>> 135 | 384 << -135;
		stackOffset = (134217728 >>> 123 | 134217728 << -123) & ~0;
		stackIdx = Integer.reverse(1879048192);
		stackKeyA = Long.reverse(8194081556984389181L);
		stackKeyB = Long.reverse(-720575940379279360L);
		logMsgIdx = 61440 >>> 108 | 61440 << -108;
		logMsgKey = Long.reverse(-8667395447890747843L);
		logArgCount = (2 >>> 0 | 2 << ~0 + 1) & ~0;
		logNameIdx = Integer.reverse(0);
		logStackIdx = Integer.reverse(Integer.MIN_VALUE);
		loopStart = 0 >>> 173 | 0 << -173;
		sendErrIdx = Integer.reverse(134217728);
		sendErrMask = -1 >>> 65 | -1 << -65;
		sendErrKey = Long.reverse(-8667395447890747843L);
		decryptedCount = (13312 >>> 73 | 13312 << -73) & ~0;
		encryptedCount = 26624 >>> 170 | 26624 << ~170 + 1;
		pingArgCount = 1073741824 >>> 62 | 1073741824 << -62;
		pingArgIndex = 0 >>> 47 | 0 << -47;
		pingFieldIdx = Integer.reverse(-2013265920);
		pingFieldKeyA = Long.reverse(8194081556984389181L);
		pingFieldKeyB = Long.reverse(-720575940379279360L);
		localeArgCount = Integer.reverse(Integer.MIN_VALUE);
		localeArgIdx = 0 >>> 116 | 0 << -116;
		localeFieldIdx = (288 >>> 228 | 288 << ~228 + 1) & ~0;
		localeFieldKeyA = Long.reverse(8194081556984389181L);
		localeFieldKeyB = Long.reverse(-720575940379279360L);
		componentClassIdx = 38 >>> 33 | 38 << -33;
		componentClassMask = Integer.reverse(-1);
		componentClassKey = Long.reverse(-8667395447890747843L);
		componentClassNameCount = Integer.reverse(0);
		getHandleIdx = Integer.reverse(671088640);
		getHandleKeyA = Long.reverse(8194081556984389181L);
		getHandleKeyB = Long.reverse(-720575940379279360L);
		getHandleParamCount = Integer.reverse(0);
		componentParamIdx = Integer.reverse(-1476395008);
		componentParamKeyA = Long.reverse(8194081556984389181L);
		componentParamKeyB = Long.reverse(-720575940379279360L);
		componentParamArgCount = (0 >>> 9 | 0 << -9) & ~0;
		sendComponentIdx = 369098752 >>> 216 | 369098752 << -216;
		sendComponentMask = (-1 >>> 32 | -1 << -32) & ~0;
		sendComponentKey = Long.reverse(-8667395447890747843L);
		sendComponentArgCount = Integer.reverse(Integer.MIN_VALUE);
		sendComponentArgIdx = (0 >>> 38 | 0 << -38) & ~0;
		stringClassIdx = 2944 >>> 103 | 2944 << ~103 + 1;
		stringClassKeyA = Long.reverse(8194081556984389181L);
		stringClassKeyB = Long.reverse(-720575940379279360L);
		stringClassArgCount = Integer.reverse(0);
		targetClassIdx = Integer.reverse(402653184);
		targetClassKeyA = Long.reverse(8194081556984389181L);
		targetClassKeyB = Long.reverse(-720575940379279360L);
		targetClassArgCount = 0 >>> 133 | 0 << ~133 + 1;
		sendMessageIdx = 400 >>> 196 | 400 << -196;
		sendMessageKeyA = Long.reverse(8194081556984389181L);
		sendMessageKeyB = Long.reverse(-720575940379279360L);
		sendMessageArgCount = Integer.reverse(Integer.MIN_VALUE);
		sendMessageArgIdx = Integer.reverse(0);
		decryptedStrings = new String[decryptedCount];
		encryptedStrings = new String[encryptedCount];
		initStrings();
		if (PlayerReflection.entityClass != null) {
			String[] names = new String[pingArgCount];
			names[pingArgIndex] = linkedString0(pingFieldIdx, pingFieldKeyA ^ pingFieldKeyB);
			pingField = ReflectionUtil.getField(PlayerReflection.entityClass, names);
		} else {
			pingField = null;
		}
		if (PlayerReflection.entityClass != null) {
			String[] names = new String[localeArgCount];
			names[localeArgIdx] = linkedString1(localeFieldIdx, localeFieldKeyA ^ localeFieldKeyB);
			localeField = ReflectionUtil.getField(PlayerReflection.entityClass, names);
		} else {
			localeField = null;
		}
		componentClass = ReflectionHelper.loadFirstClass(
			linkedString2(componentClassIdx & componentClassMask,
				componentClassKey), new String[componentClassNameCount]);
		if (componentClass != null) {
			getHandleMethod = ReflectionUtil.getMethod(Player.class,
				linkedString3(getHandleIdx, getHandleKeyA ^ getHandleKeyB), new Class[getHandleParamCount]);
			Class<?> chatComponentClass = ReflectionHelper.loadFirstClass(
				linkedString4(componentParamIdx, componentParamKeyA ^ componentParamKeyB),
				new String[componentParamArgCount]);
			if (chatComponentClass != null) {
				Class<?>[] parameterTypes = new Class[sendComponentArgCount];
				parameterTypes[sendComponentArgIdx] = chatComponentClass;
				sendComponentMethod = ReflectionUtil.getMethod(componentClass,
					linkedString5(sendComponentIdx
						& sendComponentMask, sendComponentKey), parameterTypes);
			}
		}
		stringClass = ReflectionHelper.loadFirstClass(
			linkedString6(stringClassIdx, stringClassKeyA ^ stringClassKeyB), new String[stringClassArgCount]);
		Class<?> targetClass = ReflectionHelper.loadFirstClass(
			linkedString7(targetClassIdx, targetClassKeyA ^ targetClassKeyB), new String[targetClassArgCount]);
		if (stringClass != null && targetClass != null && targetClass.isAssignableFrom(Player.class)) {
			String methodName = linkedString8(sendMessageIdx, sendMessageKeyA ^ sendMessageKeyB);
			Class<?>[] parameterTypes = new Class[sendMessageArgCount];
			parameterTypes[sendMessageArgIdx] = stringClass;
			sendMessageMethod = ReflectionUtil.getMethod(targetClass, methodName, parameterTypes);
		}
		players = new ConcurrentHashMap<>();
	}

	// Bootstrap for the string call sites; resolved by name through bootstrapHandle()
	private static Object c(
		MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(
				BukkitPlayerSender2.class, new String(new
				byte[] {'a'}, StandardCharsets.UTF_8),
				MethodType.fromMethodDescriptorString(
					StringDecoder3.decode(
						"",
						(byte) 68,
						69),
					BukkitPlayerSender2.class.getClassLoader())).asType
				(type));
		} catch (Exception e) {
			throw new RuntimeException(
				StringDecoderE.unwrap("",
					(byte) 68, 68) + name
					+ StringDecoderA.decode("",
					(byte) 68,
					69) + type.toString(),
				e);
		}
	}

	// Decrypts and caches the string at the given index; resolved by name from c()
	private static String a(
		int index, long key)
		throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
		BadPaddingException, IllegalBlockSizeException {
		long mixedKey = key ^ 111L ^ 0xf59d3ac8eaef554dL;
		if (decryptedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {
					},
					StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new
					byte[] {},
					StandardCharsets
						.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(
					StringDecoderB4.decipher("",
						(byte) 64,
						70));
			}

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) ((int) (mixedKey >>> 56));

			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) ((int) (mixedKey << i * 8 >>> 56));
			}

			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
				new IvParameterSpec(new byte[8]));
			byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[index]);
			decryptedStrings[index] = new String(cipher.doFinal(encrypted),
				StandardCharsets.UTF_8);
		}

		return decryptedStrings[index];
	}

	private static void initStrings() {
		try {
			decryptKey = -4865500543476503154L;
			long key = decryptKey ^ 0xf59d3ac8eaef554dL;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
				StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) ((int) (key >>> 56));
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
			}
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int stages = 1;
			for (int stage = 0; stage < stages; stage++) {
				switch (stage) {
					case 0:
						encryptedStrings[0] = StringDecoderC3.decode("",
							(byte) 33, 69);
						encryptedStrings[1] = StringDecoderI2.unmask("",
							(byte) 33, 66);
						encryptedStrings[2] = StringDecoderD.decipher("",
							(byte) 33, 70);
						encryptedStrings[3] = StringDecoderD.unwrap("",
							(byte) 33, 68);
						encryptedStrings[4] = StringDecoderB2.unscramble("",
							(byte) 33, 65);
						encryptedStrings[5] = StringDecoderB6.decipher("",
							(byte) 33, 70);
						encryptedStrings[6] = StringDecoderB5.unshift("",
							(byte) 33, 67);
						encryptedStrings[7] = StringDecoderA2.unmask("",
							(byte) 33, 66);
						encryptedStrings[8] = StringDecoderI.decipher("",
							(byte) 33, 70);
						encryptedStrings[9] = StringDecoderD.unmask("",
							(byte) 33, 66);
						encryptedStrings[10] = StringDecoderG.unshift("",
							(byte) 33, 67);
						encryptedStrings[11] = StringDecoderC3.decode("",
							(byte) 33, 69);
						encryptedStrings[12] = ExceptionMessageDecoder.decode("",
							(byte) 33, 69);
						encryptedStrings[13] = StringDecoderA2.decipher("",
							(byte) 33, 70);
						encryptedStrings[14] = StringDecoderA.unshift("",
							(byte) 33, 67);
						encryptedStrings[15] = CommandStrings.unscramble("",
							(byte) 33, 65);
						encryptedStrings[16] = CommandStrings.decipher("",
							(byte) 33, 70);
						encryptedStrings[17] = StringDecoderI2.decipher("",
							(byte) 33, 70);
						encryptedStrings[18] = StringDecoderA.unmask("",
							(byte) 33, 66);
						encryptedStrings[19] = StringDecoderA.decipher("",
							(byte) 33, 70);
						encryptedStrings[20] = StringDecoderG.decode("",
							(byte) 33, 69);
						encryptedStrings[21] = ConfigTextLookup.decipher("",
							(byte) 33, 70);
						encryptedStrings[22] = StringDecoder1.unshift("",
							(byte) 33, 67);
						encryptedStrings[23] = StringDecoder22.decipher("",
							(byte) 33, 70);
						encryptedStrings[24] = StringDecoderI2.unshift("",
							(byte) 33, 67);
						encryptedStrings[25] = StringDecoder11.unmask("",
							(byte) 33, 66);
						break;
					case 1:
						encryptedStrings[0] = ExceptionMessageDecoder.unmask("",
							(byte) 33, 66);
						encryptedStrings[1] = StringDecoder6.unshift("",
							(byte) 33, 67);
						encryptedStrings[2] = StringDecoder1.unmask("",
							(byte) 33, 66);
						encryptedStrings[3] = StringDecoderG2.unshift("",
							(byte) 33, 67);
						encryptedStrings[4] = CommandStrings.unwrap("",
							(byte) 33, 68);
						encryptedStrings[5] = StringDecoderB3.decipher("",
							(byte) 33, 70);
						encryptedStrings[6] = StringDecoder6.decipher("",
							(byte) 33, 70);
						encryptedStrings[7] = StringDecoderB5.decipher("",
							(byte) 33, 70);
						encryptedStrings[8] = StringDecoder6.unscramble("",
							(byte) 33, 65);
						encryptedStrings[9] = ConfigTextLookup.unshift("",
							(byte) 33, 67);
						encryptedStrings[10] = StringDecoderI2.decode("",
							(byte) 33, 69);
						encryptedStrings[11] = StringDecoderA.unmask("",
							(byte) 33, 66);
						encryptedStrings[12] = StringDecoderB2.unmask("",
							(byte) 33, 66);
						encryptedStrings[13] = StringDecoderG.decipher("",
							(byte) 33, 70);
						encryptedStrings[14] = StringDecoderI.decode("",
							(byte) 33, 69);
						encryptedStrings[15] = StringDecoder7.decipher("",
							(byte) 33, 70);
						encryptedStrings[16] = StringDecoderB6.unscramble("",
							(byte) 33, 65);
						encryptedStrings[17] = StringDecoderC3.decipher("",
							(byte) 33, 70);
						encryptedStrings[18] = StringDecoderB.unwrap("",
							(byte) 33, 68);
						encryptedStrings[19] = StringDecoder8.decipher("",
							(byte) 33, 70);
						encryptedStrings[20] = ConnectionLimiter.unshift("",
							(byte) 33, 67);
						encryptedStrings[21] = StringDecoderI2.decode("",
							(byte) 33, 69);
						encryptedStrings[22] = StringDecoderB3.unshift("",
							(byte) 33, 67);
						encryptedStrings[23] = DescriptorDecoder.unshift("",
							(byte) 33, 67);
						encryptedStrings[24] = StringDecoder1.unscramble("",
							(byte) 33, 65);
						encryptedStrings[25] = StringDecoder8.unmask("",
							(byte) 33, 66);
						break;
					case 2:
						encryptedStrings[0] = StringDecoderE.unwrap("",
							(byte) 33, 68);
						break;
					case 4:
						encryptedStrings[0] = StringDecoder8.decipher("",
							(byte) 33, 70);
						break;
					default:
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

	private static String linkedString0(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(1,
					MethodHandles.lookup().findStatic(BukkitPlayerSender2.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType stringIntType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static String linkedString1(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString2(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString3(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString4(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString5(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString6(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString7(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString8(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString9(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString10(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString11(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString12(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString13(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString14(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString15(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString16(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString17(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString18(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(19, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString19(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(20, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString20(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(21, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString21(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(22, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString22(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString23(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(24);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(24, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString24(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(25);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(25, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String linkedString25(final int index, final long key) {
		CallSiteLinker linked = CallSiteLinker.cells.get(26);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(26, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(27);
		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(final MethodHandle factory, final Object... arguments) {
			try {
				final Object site = factory.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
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

		static Object constant(final MethodHandle bounce, final Object... arguments) {
			try {
				if (bounce.type().parameterCount() >= 2 && bounce.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bounce.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(final ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
				if (cause instanceof IllegalAccessException) {
					error = new IllegalAccessError(cause.getMessage());
				}

				if (cause instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(cause.getMessage());
				}

				if (cause instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(cause.getMessage());
				}

				error.initCause(cause.getCause() == null ? cause : cause.getCause());
				return error;
			}
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
