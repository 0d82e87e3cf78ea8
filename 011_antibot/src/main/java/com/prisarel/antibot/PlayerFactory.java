package com.prisarel.antibot;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
import net.kyori.adventure.title.Title;

public class PlayerFactory implements BotConnection {
	private static int decryptedCacheSize;
	private static int charCountThreshold;
	private static int falseFlag;
	private static long keyLowA;
	private static long keyLowB;
	private static String[] decryptedCache;
	private static long keyHighE;
	private static long prefixSeedG;
	private PacketSender sender;
	private static String[] encryptedStrings;
	private static int hashIndexE;
	private static int encryptedStringCount;
	private static int subtitleLegacy;
	private static int hashArraySize;
	private static int equalsTrueFlag;
	private static long keyHighI;
	private static long keyLowJ;
	private static int actionBarLegacy;
	private static int prefixSeedH;
	private static int zeroIndex;
	private static int allowedIndex;
	private static long keyLowD;
	private static long keyHighC;
	private static int emptyFlag;
	private final UUID uniqueId;
	private static long keyHighH;
	private static long keyHighB;
	private final Player player;
	private static long keyHighG;
	private static int equalsFalseFlag;
	private static int disconnectLegacy;
	private static int oneIndex;
	private final ProxyServer proxy;
	private static long keyHighL;
	private static int charCodeB;
	private static int charCodeC;
	private static long keyHighJ;
	private static int toStringIndex;
	private static long keyLowM;
	private static int splitLength;
	private static long titleFadeIn;
	private static int splitIndex;
	private static int charMarker;
	private static long keyLowL;
	private static int secondToStringIndex;
	private static int charIndex;
	private static long keyHighA;
	private static int zeroOffset = (0 >>> 14 | 0 << -14) & ~0;
	private static int prefixLength;
	private static long keyLowK;
	private static int argIndexC;
	private static long keyLowO;
	private static int hashIndexD;
	private static int charCode;
	private static int argIndexA;
	private static int titleLegacy;
	static final Map<Player, PlayerFactory> playerCache;
	private static int prefixSeedF;
	private static long cipherKeySeed;
	private static int argIndexD;
	private static long titleStay;
	private static long keyHighF;
	private static long keyLowN;
	private static int argIndexB;
	private static long titleFadeOut;
	private static long keyHighK;
	private static long keyLowP;
	private static long keyHighD;

	public boolean equals(Object object) {
		if (object != null) {
			if (this.getClass() == object.getClass()) {
				PlayerFactory playerFactory = (PlayerFactory) object;
				return (Objects.equals(this.uniqueId, playerFactory.uniqueId))
						&& (Objects.equals(this.player, playerFactory.player)) ? (equalsTrueFlag & 1) != 0
								: (equalsFalseFlag & 1) != 0;
			} else {
				return falseFlag != 0;
			}
		} else {
			return falseFlag != 0;
		}
	}

	// Found by name ("a") from the call-site bootstrap; decrypts and caches the string at the index.
	private static String a(int index, long cipherKey) throws InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long key = cipherKey ^ 0x5aL ^ 0x18143379cb6724b2L;
		if (decryptedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory
						.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(
						StringDecoderE.echo("", (byte) 45, 69));
			}
			byte[] bytes = new byte[8];
			bytes[0] = (byte) (int) (key >>> 56);
			for (int i = 1; i < 8; ++i) {
				bytes[i] = (byte) (int) (key << i * 8 >>> 56);
			}
			cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)),
					new IvParameterSpec(new byte[8]));
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

	@Override
	public String getLocaleTag() {
		return this.player.getPlayerSettings().getLocale().toLanguageTag();
	}

	@Override
	public <T> T getPlayer() {
		return (T) this.player;
	}

	@Override
	public void sendRawMessage(String message) {
		throw new UnsupportedOperationException(decode0(zeroOffset, keyLowA ^ keyHighA));
	}

	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		try {
			return new MutableCallSite(
					caller.findStatic(PlayerFactory.class, new String(new byte[] { 97 },
							StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
									StringDecoderE.foxtrot("", (byte) 68, 70),
									PlayerFactory.class.getClassLoader()))
									.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(
					StringDecoderA.bravo("", (byte) 68, 66) + name
							+ StringDecoderC2.alpha("", (byte) 68, 65) + type.toString(),
					e);
		}
	}

	@Override
	public boolean isActive() {
		return this.player.isActive();
	}

	@Override
	public void sendActionBar(String message) {
		this.player.sendActionBar(LegacyText.toComponent(message, actionBarLegacy != 0));
	}

	private static void initStrings() {
		try {
			cipherKeySeed = -7205067652570670051L;
			long key = cipherKeySeed ^ 0x18143379cb6724b2L;
			Cipher cipher = Cipher
					.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
			}
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			int i = 1;
			for (int x = 0; x < i; ++x) {
				switch (x) {
				case 0:
					encryptedStrings[0] = ChatStrings.alpha("", (byte) 112, 65);
					encryptedStrings[1] = StringDecoderJ.alpha("", (byte) 112, 65);
					encryptedStrings[2] = StringDecoderB3.alpha("", (byte) 112, 65);
					encryptedStrings[3] = StringDecoderA.foxtrot("", (byte) 112, 70);
					encryptedStrings[4] = StringDecoderB3.foxtrot("", (byte) 112, 70);
					encryptedStrings[5] = ErrorDecoder.echo("", (byte) 112, 69);
					encryptedStrings[6] = StringDecoderH.delta("", (byte) 112, 68);
					encryptedStrings[7] = StringDecoderH.alpha("", (byte) 112, 65);
					encryptedStrings[8] = DescriptorDecoder.foxtrot("", (byte) 112, 70);
					encryptedStrings[9] = StringDecoderB3.delta("", (byte) 112, 68);
					encryptedStrings[10] = ErrorDecoder.delta("", (byte) 112, 68);
					encryptedStrings[11] = StringDecoderB2.charlie("", (byte) 112, 67);
					encryptedStrings[12] = StringCipherB.alpha("", (byte) 112, 65);
					break;
				case 1:
					encryptedStrings[0] = StringDecoderF2.charlie("", (byte) 112, 67);
					encryptedStrings[1] = StringDecoderC4.bravo("", (byte) 112, 66);
					encryptedStrings[2] = StringDecoderC.bravo("", (byte) 112, 66);
					encryptedStrings[3] = StringDecoderD.foxtrot("", (byte) 112, 70);
					encryptedStrings[4] = StringCipherB.bravo("", (byte) 112, 66);
					encryptedStrings[5] = DescriptorDecoder.charlie("", (byte) 112, 67);
					encryptedStrings[6] = StringDecoderB.bravo("", (byte) 112, 66);
					encryptedStrings[7] = StringDecoderB2.echo("", (byte) 112, 69);
					encryptedStrings[8] = StringDecoderF2.charlie("", (byte) 112, 67);
					encryptedStrings[9] = StringDecoderC2.bravo("", (byte) 112, 66);
					encryptedStrings[10] = StringDecoderF.delta("", (byte) 112, 68);
					encryptedStrings[11] = StringDecoderE2.bravo("", (byte) 112, 66);
					encryptedStrings[12] = StringDecoderB2.bravo("", (byte) 112, 66);
					break;
				case 2:
					encryptedStrings[0] = AltStringDecoder.echo("", (byte) 112, 69);
					break;
				case 4:
					encryptedStrings[0] = ConfigStringDecoder.alpha("", (byte) 112, 65);
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public void executeCommand(String message) {
		if (message.length() >= charCountThreshold && message.charAt(charIndex) == charMarker) {
			message = message.substring(prefixLength);
		}

		this.proxy.getCommandManager().executeImmediatelyAsync(this.player, message);
	}

	@Nullable
	@Override
	public InetSocketAddress getAddress() {
		return this.player.getRemoteAddress();
	}

	@Override
	public void send2(Object content) {
		if (content instanceof String) {
			this.player.sendMessage(LegacyText.toComponent((String) content, emptyFlag != 0));
		} else if (content instanceof Component) {
			this.player.sendMessage((Component) content);
		} else {
			throw new IllegalArgumentException(
					decode1(prefixSeedF, prefixSeedG) + content + decode2(prefixSeedH, keyLowD ^ keyHighB)
							+ content.getClass().getCanonicalName());
		}
	}

	@Override
	public boolean hasPermission(String permission) {
		return this.player.hasPermission(permission);
	}

	@Override
	public CompletableFuture<Void> kick(String reason) {
		CompletableFuture<Void> future = new CompletableFuture<>();
		this.player.disconnect(LegacyText.toComponent(reason, disconnectLegacy != 0));
		future.complete(null);
		return future;
	}

	@Override
	public String getName() {
		return this.player.getUsername();
	}

	public static PlayerFactory of(ProxyServer proxy, Object object) {
		if (object instanceof String) {
			return proxy.getPlayer(((String) object).toLowerCase(Locale.ENGLISH))
					.map(player -> getOrCreate(proxy, player)).orElse(null);
		} else if (object instanceof Player) {
			return getOrCreate(proxy, (Player) object);
		} else {
			throw new IllegalArgumentException(
					decode3(argIndexA, keyLowM ^ keyHighJ) + object + decode4(argIndexB, keyLowN)
							+ (object != null ? object.getClass().getCanonicalName()
									: decode5(argIndexC, keyLowO ^ keyHighK)));
		}
	}

	@Override
	public int hashCode() {
		Object[] objectHash = new Object[hashArraySize];
		objectHash[hashIndexD] = this.uniqueId;
		objectHash[hashIndexE] = this.player;
		return Objects.hash(objectHash);
	}

	@Override
	public void sendPluginMessage(PluginAccess<?> access, ChannelMode mode, Object object, byte[] data) {
		ChannelIdentifier channelIdentifier;
		if (object instanceof String) {
			String rawChannelId = (String) object;
			String[] array = rawChannelId.split(decode6(splitIndex, keyLowJ ^ keyHighC));
			if (array.length == splitLength) {
				channelIdentifier = MinecraftChannelIdentifier.create(array[zeroIndex], array[oneIndex]);
			} else {
				channelIdentifier = new LegacyChannelIdentifier(rawChannelId);
			}
		} else {
			if (!(object instanceof ChannelIdentifier)) {
				throw new IllegalArgumentException(
						decode7(allowedIndex,
								keyLowB) + object + decode8(charCode, keyHighD ^ keyHighE)
								+ object.getClass().getCanonicalName());
			}

			channelIdentifier = (ChannelIdentifier) object;
		}

		switch (mode) {
		case PLAYER:
			this.player.sendPluginMessage(channelIdentifier, data);
			break;
		case SERVER_CONNECTION:
			this.player.getCurrentServer().ifPresent((connection) -> {
				if (!connection.getServer().getPlayersConnected().isEmpty()) {
					connection.sendPluginMessage(channelIdentifier, data);
				}
			});
			break;
		default:
			throw new IllegalArgumentException(
					decode9(charCodeB, keyHighF ^ keyHighG) + mode);
		}

	}

	static PlayerFactory create(ProxyServer proxy, Player player) {
		return new PlayerFactory(player, proxy);
	}

	@Generated
	private PlayerFactory(Player player, ProxyServer proxy) {
		this.uniqueId = UUID.randomUUID();
		this.player = player;
		this.proxy = proxy;
	}

	@Override
	public String getUsername() {
		return this.player.getUsername();
	}

	@Override
	public String toString() {
		return decode10(toStringIndex, keyLowK ^ keyHighH) + this.player
				+ decode11(secondToStringIndex, keyLowL ^ keyHighI) + this.uniqueId + (char) charCodeC;
	}

	@Override
	public void spoofChat(String command) {
		this.player.spoofChatInput(command);
	}

	@Override
	public PacketSender getSettings() {
		if (this.sender == null) {
			this.sender = (bundle, unbundle) -> {
				throw new UnsupportedOperationException(decode12(argIndexD, keyLowP ^ keyHighL));
			};
		}

		return this.sender;
	}

	@Override
	public UUID getUniqueId() {
		return this.player.getUniqueId();
	}

	@Override
	public void resetTitle() {
		this.player.resetTitle();
	}

	@Override
	public int getPing() {
		return (int) this.player.getPing();
	}

	private static synchronized PlayerFactory getOrCreate(ProxyServer proxy, Player player) {
		PlayerFactory playerFactory = playerCache.get(player);
		return playerFactory != null ? playerFactory : create(proxy, player);
	}

	@Override
	public void sendTitle(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
		this.player.showTitle(Title.title(LegacyText.toComponent(title, titleLegacy != 0),
				LegacyText.toComponent(subTitle, subtitleLegacy != 0), Title.Times.of(Duration.ofMillis(fadeIn * titleFadeIn),
						Duration.ofMillis(stay * titleStay), Duration.ofMillis(fadeOut * titleFadeOut))));
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}

	private static String decode0(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerFactory.class,
						"", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}

		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] types = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, types);
	}

	private static MethodType siteType() {
		Class<?>[] types = new Class[] { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, types);
	}

	private static String decode1(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode2(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode3(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode4(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode5(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode6(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode7(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(8, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode8(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
						siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(9, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode9(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"", siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(10, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode10(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"", siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(11, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode11(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"", siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(12, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decode12(int index, long cipherKey) {
		Linkage linkage = Linkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"", siteType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(13, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, cipherKey);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	static {
		keyLowA = Long.reverse(-5172248351668813767L);
		keyHighA = Long.reverse(6485183463413514240L);
		emptyFlag = Integer.reverse(Integer.MIN_VALUE);
		prefixSeedF = (32 >>> 37 | 32 << -37) & ~0;
		prefixSeedG = Long.reverse(-2145829402075840455L);
		prefixSeedH = Integer.reverse(1073741824);
		keyLowD = Long.reverse(-5172248351668813767L);
		keyHighB = Long.reverse(6485183463413514240L);
		actionBarLegacy = 524288 >>> 179 | 524288 << -179;
		titleLegacy = 67108864 >>> 186 | 67108864 << -186;
		subtitleLegacy = 128 >>> 135 | 128 << -135;
		titleFadeIn = Long.reverse(5476377146882523136L);
		titleStay = Long.reverse(5476377146882523136L);
		titleFadeOut = Long.reverse(5476377146882523136L);
		disconnectLegacy = Integer.reverse(Integer.MIN_VALUE);
		splitIndex = 12288 >>> 12 | 12288 << ~12 + 1;
		keyLowJ = Long.reverse(-5172248351668813767L);
		keyHighC = Long.reverse(6485183463413514240L);
		splitLength = (4 >>> 1 | 4 << -1) & ~0;
		zeroIndex = Integer.reverse(0);
		oneIndex = (262144 >>> 210 | 262144 << -210) & ~0;
		allowedIndex = (32 >>> 35 | 32 << ~35 + 1) & ~0;
		keyLowB = Long.reverse(-2145829402075840455L);
		charCode = Integer.reverse(-1610612736);
		keyHighD = Long.reverse(-5172248351668813767L);
		keyHighE = Long.reverse(6485183463413514240L);
		charCodeB = Integer.reverse(1610612736);
		keyHighF = Long.reverse(-5172248351668813767L);
		keyHighG = Long.reverse(6485183463413514240L);
		charCountThreshold = 262144 >>> 49 | 262144 << ~49 + 1;
		charIndex = 0 >>> 71 | 0 << -71;
		charMarker = Integer.reverse(-201326592);
		prefixLength = (33554432 >>> 185 | 33554432 << -185) & ~0;
		falseFlag = Integer.reverse(0);
		equalsTrueFlag = 262144 >>> 82 | 262144 << ~82 + 1;
		equalsFalseFlag = 0 >>> 82 | 0 << ~82 + 1;
		hashArraySize = (4194304 >>> 21 | 4194304 << -21);
		hashIndexD = Integer.reverse(0);
		hashIndexE = Integer.reverse(Integer.MIN_VALUE);
		toStringIndex = 112 >>> 36 | 112 << ~36 + 1;
		keyLowK = Long.reverse(-5172248351668813767L);
		keyHighH = Long.reverse(6485183463413514240L);
		secondToStringIndex = (1048576 >>> 49 | 1048576 << ~49 + 1) & ~0;
		keyLowL = Long.reverse(-5172248351668813767L);
		keyHighI = Long.reverse(6485183463413514240L);
		charCodeC = Integer.reverse(-1107296256);
		argIndexA = Integer.reverse(-1879048192);
		keyLowM = Long.reverse(-5172248351668813767L);
		keyHighJ = Long.reverse(6485183463413514240L);
		argIndexB = Integer.reverse(1342177280);
		keyLowN = Long.reverse(-2145829402075840455L);
		argIndexC = Integer.reverse(-805306368);
		keyLowO = Long.reverse(-5172248351668813767L);
		keyHighK = Long.reverse(6485183463413514240L);
		argIndexD = 3072 >>> 200 | 3072 << ~200 + 1;
		keyLowP = Long.reverse(-5172248351668813767L);
		keyHighL = Long.reverse(6485183463413514240L);
		decryptedCacheSize = Integer.reverse(-1342177280);
		encryptedStringCount = 1744830464 >>> 155 | 1744830464 << -155;
		decryptedCache = new String[decryptedCacheSize];
		encryptedStrings = new String[encryptedStringCount];
		initStrings();
		playerCache = new ConcurrentHashMap<>();
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells;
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
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles
							.identity((Class<?>) arguments[2])
							.invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}

		static {
			cells = new AtomicReferenceArray(14);
		}
	}
}
