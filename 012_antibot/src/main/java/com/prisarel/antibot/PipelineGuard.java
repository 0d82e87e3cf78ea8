package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * Handler injected into a player's channel pipeline; forwards client settings packets of the session.
 */
@ChannelHandler.Sharable
public class PipelineGuard extends ChannelInboundHandlerAdapter {

	public static final String banner;
	private static String[] decryptedCache;
	private static String[] encryptedStrings;
	private static long keySeed;

	private final AntiBotPlugin owner;
	private final PlayerSession connection;
	private static final Field playerChannelField;

	private static final int handlerKeyIndex = 0 >>> 59 | 0 << ~59 + 1;

	private static final long handlerNameKey;
	private static final long handlerKeySeed;
	private static final int pipelineCounter;
	private static final int addAfterIndex;
	private static final long addAfterSeed;
	private static final long addAfterNameSeed;
	private static final int injectedResult;
	private static final int disconnectMaskA;
	private static final int disconnectMaskC;
	private static final long disconnectSeed;
	private static final int listSeparatorMask;
	private static final long listSeed;
	private static final long seedXorB;
	private static final int playerIndexStart;
	private static final int separatorIndex;
	private static final long separatorSeed;
	private static final long pipelineIndexBase;
	private static final int formatArgCount;
	private static final int maxStringLength;
	private static final int codeV;
	private static final long nameSeedB;
	private static final long codeX;
	private static final int separatorMask;
	private static final long nameSeedD;
	private static final int logArgCount;
	private static final int logMaskA;
	private static final int logMaskC;
	private static final long logTagKey;
	private static final int logNoArgCount;
	private static final int disconnectMaskB;
	private static final int logMaskB;
	private static final long delimiterSeed;
	private static final int returnFlagFalse;
	private static final int cacheSize;
	private static final int stringTableSize;
	private static final int titleIndex;
	private static final long titleKey;
	private static final int fieldLookupArgs;
	private static final int fieldNameIndex;
	private static final int errorIndexMask;
	private static final long errorSeedB;
	private static final int errorIndex;
	private static final long errorSeed;

	static {
		handlerNameKey = Long.reverse(-3622021634887018672L);
		handlerKeySeed = Long.reverse(-9079256848778919936L);
		pipelineCounter = 2097152 >>> 245 | 2097152 << -245;
		addAfterSeed = Long.reverse(5745465590043613008L);
		addAfterIndex = (33554432 >>> 216 | 33554432 << -216) & ~0;
		addAfterNameSeed = Long.reverse(5745465590043613008L);
		injectedResult = Integer.reverse(Integer.MIN_VALUE);
		disconnectMaskA = Integer.reverse(-1073741824);
		disconnectMaskC = (-1 >>> 177 | -1 << ~177 + 1) & ~0;
		disconnectSeed = Long.reverse(5745465590043613008L);
		listSeparatorMask = Integer.reverse(536870912);
		listSeed = Long.reverse(-3622021634887018672L);
		seedXorB = Long.reverse(-9079256848778919936L);
		playerIndexStart = Integer.reverse(0);
		separatorIndex = Integer.reverse(-1610612736);
		separatorSeed = Long.reverse(-3622021634887018672L);
		pipelineIndexBase = Long.reverse(-9079256848778919936L);
		formatArgCount = 65536 >>> 16 | 65536 << ~16 + 1;
		maxStringLength = Integer.reverse(0);
		codeV = 786432 >>> 17 | 786432 << -17;
		nameSeedB = Long.reverse(-3622021634887018672L);
		codeX = Long.reverse(-9079256848778919936L);
		separatorMask = (112 >>> 68 | 112 << -68) & ~0;
		nameSeedD = Long.reverse(5745465590043613008L);
		logArgCount = Integer.reverse(0);
		logMaskA = (512 >>> 166 | 512 << ~166 + 1) & ~0;
		logMaskC = Integer.reverse(-1);
		logTagKey = Long.reverse(5745465590043613008L);
		logNoArgCount = Integer.reverse(0);
		disconnectMaskB = 603979776 >>> 250 | 603979776 << -250;
		logMaskB = -1 >>> 59 | -1 << -59;
		delimiterSeed = Long.reverse(5745465590043613008L);
		returnFlagFalse = 0 >>> 161 | 0 << -161;
		cacheSize = Integer.reverse(-1342177280);
		stringTableSize = 26624 >>> 43 | 26624 << ~43 + 1;
		titleIndex = Integer.reverse(1342177280);
		titleKey = Long.reverse(5745465590043613008L);
		fieldLookupArgs = (0 >>> 215 | 0 << -215) & ~0;
		fieldNameIndex = Integer.reverse(-805306368);
		errorIndexMask = Integer.reverse(-1);
		errorSeedB = Long.reverse(5745465590043613008L);
		errorIndex = Integer.reverse(805306368);
		errorSeed = Long.reverse(5745465590043613008L);
		decryptedCache = new String[cacheSize];
		encryptedStrings = new String[stringTableSize];
		loadEncryptedStrings();
		banner = decryptSite0(titleIndex, titleKey);
		playerChannelField = ReflectionHelper.findFieldOfType(UserConnection.class, ChannelWrapper.class, fieldLookupArgs);
		decryptSite1(fieldNameIndex & errorIndexMask, errorSeedB);
		if (playerChannelField == null) {
			throw new IllegalArgumentException(decryptSite2(errorIndex, errorSeed));
		}
	}

	// Bootstrap for the string call sites; links them to a(int, long).
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(PipelineGuard.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(BootstrapDescriptors.resolve("",
							(byte) 65, 69), PipelineGuard.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(BootstrapMessages.find("",
					(byte) 65, 70) + name + BootstrapSeparators.resolve("", (byte) 65, 69)
					+ type.toString(), e);
		}
	}

	// Fills the cipher text table read by a(int, long).
	private static void loadEncryptedStrings() {
		try {
			keySeed = 786410121461751219L;
			long key = keySeed ^ 0x35bf057b1b29a07bL;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) ((key << i * 8) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE,
					keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			int parts = 1;
			for (int part = 0; part < parts; part++) {
				switch (part) {
					case 0:
						encryptedStrings[0] = CipherTextPool.load("", (byte) 25, 67);
						encryptedStrings[1] = EncodedNames.read("", (byte) 25, 65);
						encryptedStrings[2] = EncodedMessages.fetch("", (byte) 25, 66);
						encryptedStrings[3] = EncodedLabels.decode("", (byte) 25, 68);
						encryptedStrings[4] = EncodedFormats.read("", (byte) 25, 65);
						encryptedStrings[5] = EncodedKeys.decode("", (byte) 25, 68);
						encryptedStrings[6] = EncodedPrefixes.read("", (byte) 25, 65);
						encryptedStrings[7] = EncodedSuffixes.find("", (byte) 25, 70);
						encryptedStrings[8] = EncodedTitles.fetch("", (byte) 25, 66);
						encryptedStrings[9] = EncodedMessages.decode("", (byte) 25, 68);
						encryptedStrings[10] = EncodedReasons.fetch("", (byte) 25, 66);
						encryptedStrings[11] = EncodedHandlers.find("", (byte) 25, 70);
						encryptedStrings[12] = BootstrapDescriptors.load("", (byte) 25, 67);
						break;
					case 1:
						encryptedStrings[0] = EncodedSegments.resolve("", (byte) 25, 69);
						encryptedStrings[1] = EncodedKeys.decode("", (byte) 25, 68);
						encryptedStrings[2] = DescriptorDecryptor.decode("", (byte) 25, 68);
						encryptedStrings[3] = EncodedFragments.decode("", (byte) 25, 68);
						encryptedStrings[4] = EncodedBlocks.read("", (byte) 25, 65);
						encryptedStrings[5] = EncodedChunks.find("", (byte) 25, 70);
						encryptedStrings[6] = EncodedSuffixes.load("", (byte) 25, 67);
						encryptedStrings[7] = CipherTextPool.find("", (byte) 25, 70);
						encryptedStrings[8] = EncodedNames.read("", (byte) 25, 65);
						encryptedStrings[9] = EncodedBlocks.fetch("", (byte) 25, 66);
						encryptedStrings[10] = EncodedEntries.load("", (byte) 25, 67);
						encryptedStrings[11] = EncodedKeys.find("", (byte) 25, 70);
						encryptedStrings[12] = CipherTextPool.read("", (byte) 25, 65);
						break;
					case 2:
						encryptedStrings[0] = EncodedLabels.read("", (byte) 25, 65);
						break;
					case 4:
						encryptedStrings[0] = EncodedValues.load("", (byte) 25, 67);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Generated
	private PipelineGuard(AntiBotPlugin owner, PlayerSession connection) {
		this.owner = owner;
		this.connection = connection;
	}

	public static boolean checkAndInject(AntiBotPlugin config, ProxiedPlayer player, PlayerSession session) {
		try {
			Channel handle = ((ChannelWrapper) playerChannelField.get(player)).getHandle();
			ChannelPipeline pipeline = handle.pipeline();
			if (pipeline.get(decryptSite3(handlerKeyIndex, handlerNameKey ^ handlerKeySeed)) == null) {
				player.disconnect(TextComponent.fromLegacyText(decryptSite6(disconnectMaskA & disconnectMaskC, disconnectSeed)));
				if (ErrorLogger.isDebug()) {
					StringBuilder detail = new StringBuilder();
					String playerDetailFormat = decryptSite7(listSeparatorMask, listSeed ^ seedXorB);
					int index = playerIndexStart;

					Set<String> onlySomeNames = pipeline.toMap().keySet();
					for (String string : onlySomeNames) {
						detail.append(decryptSite8(separatorIndex, separatorSeed ^ pipelineIndexBase));
						Object[] formatArgs = new Object[formatArgCount];
						formatArgs[maxStringLength] = index++;
						detail.append(String.format(playerDetailFormat, formatArgs)).append(string);
					}

					Object[] logArgs1 = new Object[logArgCount];
					ErrorLogger.debug(decryptSite9(codeV, nameSeedB ^ codeX) + player.getName() + decryptSite10(separatorMask, nameSeedD) + detail, logArgs1);
				}
			} else {
				pipeline.addAfter(decryptSite4(pipelineCounter, addAfterSeed), decryptSite5(addAfterIndex, addAfterNameSeed), new PipelineGuard(config, session));
				return injectedResult != 0;
			}
		} catch (Exception e) {
			Object[] logArgs2 = new Object[logNoArgCount];
			ErrorLogger.error(decryptSite11(logMaskA & logMaskC, logTagKey), e, logArgs2);
			player.disconnect(TextComponent.fromLegacyText(decryptSite12(disconnectMaskB & logMaskB, delimiterSeed) + e.getMessage()));
		}
		return returnFlagFalse != 0;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
		if (packet instanceof PacketWrapper) {
			DefinedPacket packet2 = ((PacketWrapper) packet).packet;
			if (packet2 instanceof ClientSettings) {
				if (connection.isOnline()) {
					ClientSettings packet3 = (ClientSettings) packet2;
					String locale = packet3.getLocale();
					byte viewDistance = packet3.getViewDistance();
					ServerArray serverArray = owner.createServerArray();
					serverArray.handleClientSettings(connection, locale, viewDistance);
				}
			}
		}
		super.channelRead(ctx, packet);
	}

	private static String a(int source, long keyconstant) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		String dec;
		Cipher c;
		SecretKeyFactory f;
		long xorKey = keyconstant ^ 0x41L ^ 0x35bf057b1b29a07bL;
		if (decryptedCache[source] == null) {
			try {
				c = Cipher.getInstance(
						new String(new byte[]{}, StandardCharsets.UTF_8));
				f = SecretKeyFactory.getInstance(
						new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				throw new RuntimeException(
						DescriptorDecryptor.decode(
								"", (byte) 69, 68));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (xorKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) ((xorKey << i * 8) >>> 56);
			}
			c.init(Cipher.DECRYPT_MODE,
					f.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			dec = new String(
					c.doFinal(Base64.getDecoder().decode(encryptedStrings[source])),
					StandardCharsets.UTF_8);
			decryptedCache[source] = dec;
		}
		return decryptedCache[source];
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String decryptSite0(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(0, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				MethodHandle direct = MethodHandles.lookup()
						.findStatic(PipelineGuard.class, "", bootstrapType());
				linked = CallSiteLinkage.keep(1, direct, null);
			} catch (ReflectiveOperationException failure) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(1, null, failure);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] typeArgs = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, typeArgs);
	}

	private static MethodType decryptSiteType() {
		Class<?>[] typeArgs = new Class<?>[]{ int.class, long.class };
		return MethodType.methodType(String.class, typeArgs);
	}
	private static String decryptSite1(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(2, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite2(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(3, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite3(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(4, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite4(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(5, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite5(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(6, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite6(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(7, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite7(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(8, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite8(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(9, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite9(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(10, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite10(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(11, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite11(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(12, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decryptSite12(int buffer, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallSiteLinkage.keep(13, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(buffer, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static final class CallSiteLinkage {

		final Object value;

		final LinkageError error;
		final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(14);

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
			return (CallSiteLinkage) cells.get(slot);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				} else {
					if (!((CallSite) result).getTarget().type().equals(args[2])) {
						throw new WrongMethodTypeException();
					} else {
						return result;
					}
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflective) {
			if (reflective.getCause() instanceof LinkageError) {
				return (LinkageError) reflective.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
				if (reflective instanceof IllegalAccessException) {
					error = new IllegalAccessError(reflective.getMessage());
				}

				if (reflective instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(reflective.getMessage());
				}

				if (reflective instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(reflective.getMessage());
				}

				Throwable cause = (Throwable) (reflective.getCause() == null ? reflective : reflective.getCause());
				error.initCause(cause);
				return error;
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
