package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BungeeLoader;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

public class BungeeBootstrap implements LoaderBootstrap, Forwarder, AntiBotPlatform {
	private final BungeeLoader loader;
	private final PluginInstance adapter;
	final AntiBotBootstrap core;
	private final ServiceRegistry serviceRegistry;
	private static Method proxyMethod;
	private boolean enabled = initialEnabled != 0;

	@Override
	public BotGuard getRegistry() {
		return adapter;
	}

	@Override
	public AntiBotBootstrap getTarget2() {
		return core;
	}

	public ChannelRegistrar3 getCoreAsPlugin() {
		return (ChannelRegistrar3) core.ensureReady();
	}

	public BungeeTaskScheduler getSession(boolean async) {
		return (BungeeTaskScheduler) core.selectPool(async);
	}

	@Override
	public Object getPlugin() {
		return getSettingsView();
	}

	@Override
	public String getPrefix() {
		return core.moduleName;
	}

	public ProxyServer getProxy() {
		return loader.getProxy();
	}

	@Override
	public TaskScheduler getTaskScheduler(boolean async) {
		return getSession(async);
	}

	protected void onStart() {
		if (core.isRestartPending()) {
			core.getModuleInstance().onStart();
		}
	}

	protected void onStop() {
		if (core.isRestartPending()) {
			core.getModuleInstance().onStop();
		}
	}

	protected void onReload() {
		if (core.isRestartPending()) {
			core.getModuleInstance().onReload();
		}
	}

	@Override
	public void reload() {
		enabled = flagE != 0;
		PluginUnloader.unloadPlugin(loader);
	}

	public BungeeBootstrap(BungeeLoader loader, String moduleName, SettingsSource settingsSource) {
		this.loader = loader;
		this.adapter = new PluginInstance(this);
		this.core = new AntiBotBootstrap(moduleName, loader.getVersion(), settingsSource, this);
		this.serviceRegistry = new JavaLoggerBridge(loader.getLogger());
	}

	@Override
	public Object resolve(int context) {
		switch (context) {
			case 0:
				final Map<String, InetSocketAddress> targets = new HashMap<>();
				try {
					final FileBackedStore configProvider = new FileBackedStore(new File(getConfigFile().getParentFile().getParentFile(), decryptLiteral3(flagMaskA, markerSeedA ^ sizeH)));
					for (String server : configProvider.getStringList(decryptLiteral4(indexI, keyBaseC ^ keyBaseD))) {
						String userInfo = configProvider.getString(decryptLiteral5(limitL, markerB ^ seedN) + server + decryptLiteral6(errorSaltA, errorMaskA ^ markerSeedC));
						if (userInfo == null || userInfo.isEmpty()) {
							continue;
						}
						String[] data = userInfo.split(decryptLiteral7(errorCodeB, errorSaltB ^ errorMaskB));
						String host = data[maxStringLength];
						int port = data.length > codeV ? StringDecryptor5.parseInteger(data[errorSaltC], codeX) : resultStartIndex;
						targets.put(server, new InetSocketAddress(host, port));
					}
				} catch (Throwable ignored) {
					return decryptLiteral8(seedZ, maskB ^ maskAb);
				}
				final StringBuilder sb = new StringBuilder();
				for (InetSocketAddress address : targets.values()) {
					int isPrivateIp;
					String addressHost;
					if (!address.isUnresolved()) {
						final InetAddress inetAddress = address.getAddress();
						isPrivateIp = !inetAddress.isLoopbackAddress()
								&& !inetAddress.isAnyLocalAddress()
								&& !IpAddressMatcher.sampleMatcherA.matches(inetAddress)
								&& !IpAddressMatcher.sampleMatcherB.matches(inetAddress)
								&& !IpAddressMatcher.sampleMatcherC.matches(inetAddress)
								?  tableD :  seedAc;
						addressHost = inetAddress.getHostAddress();
					} else {
						isPrivateIp = seedAe;
						addressHost = address.getHostName();
						if (addressHost == null) {
							isPrivateIp = limitF;
						} else {
							try {
								addressHost = InetAddress.getByName(addressHost).getHostAddress();
							} catch (UnknownHostException e) {
								isPrivateIp =  seedAg;
							}
						}
					}
					if (sb.length() > 0) {
						sb.append(decryptLiteral9(seedAh & decodedCacheSize, decryptedCount));
					}
					if (isPrivateIp != 0) {
						sb.append(decryptLiteral10(encryptedCount, maskAl ^ seedAm));
					} else {
						sb.append(addressHost);
					}
					sb.append(decryptLiteral11(maskAn, maskAo ^ maskAp));
					sb.append(address.getPort());
				}
				return sb.toString();
			case 1:
				try {
					final FileBackedStore configProvider = new FileBackedStore(new File(getConfigFile().getParentFile().getParentFile(), decryptLiteral13(seedAq, seedAr ^ slotAs)));
					final Collection<?> addressesListRaw = (Collection<?>) configProvider.getList(decryptLiteral12(slotAt, maskAu ^ seedAv));
					if (addressesListRaw == null || addressesListRaw.isEmpty()) {
						return maskAw;
					}
					final Map<?, ?> addressEntry = (Map<?, ?>) addressesListRaw.iterator().next();
					final String addressRaw = (String) addressEntry.get(decryptLiteral14(maskAx, maskAy ^ seedAz));
					if (addressRaw == null || addressRaw.isEmpty()) {
						return slotBa;
					}
					final String[] data = addressRaw.split(decryptLiteral15(slotBb, count ^ seedBd));
					return data.length > indexBe ? StringDecryptor5.parseInteger(data[bundleSlot], maskBg) : slotBh;
				} catch (Throwable t) {
					return seedBi;
				}
			default:
				return null;
		}
	}

	public void enable() {
		core.start2();
	}

	@Override
	public boolean isActive() {
		return enabled;
	}

	public void disable() {
		core.shutdown();
		enabled = flagC2 != 0;
	}

	protected void onDisable() {
		if (core.isRestartPending()) {
			core.getModuleInstance().onDisable();
		}
	}

	public void load() {
		enabled = flagB != 0;
		core.runProtectedStartup();
	}

	@Override
	public String getPluginName() {
		return core.displayName;
	}

	@Override
	public CompressedJsonCodec getProfile() {
		return getCoreAsPlugin();
	}

	@Override
	public String toString() {
		return core.toString();
	}

	@Nullable
	public Map<String, ServerInfo> getServers() {
		final Object servers = ReflectionHelper.invokeInstance(proxyMethod, getProxy(), new Object[sizeBj]);
		return (Map<String, ServerInfo>) servers;
	}

	@Override
	public ServiceRegistry getScheduler() {
		return serviceRegistry;
	}

	@Override
	public File getConfigFile() {
		return loader.getDataFolder();
	}

	protected ServerInfo2[] createServerArray() {
		return new ProtectedEntry[sizeD];
	}

	private static long cipherKey;
	private static int initialEnabled = Integer.reverse(Integer.MIN_VALUE);
	private static String[] decryptedStrings;
	private static String[] encryptedStrings;
	private static int flagB;
	private static int flagC2;
	private static int sizeD;
	private static int flagE;
	private static int flagMaskA;
	private static long markerSeedA;
	private static long sizeH;
	private static int indexI;
	private static long keyBaseC;
	private static long keyBaseD;
	private static int limitL;
	private static long markerB;
	private static long seedN;
	private static int errorSaltA;
	private static long errorMaskA;
	private static long markerSeedC;
	private static int errorCodeB;
	private static long errorSaltB;
	private static long errorMaskB;
	private static int maxStringLength;
	private static int codeV;
	private static int errorSaltC;
	private static int codeX;
	private static int resultStartIndex;
	private static int seedZ;
	private static long maskB;
	private static long maskAb;
	private static int seedAc;
	private static int tableD;
	private static int seedAe;
	private static int limitF;
	private static int seedAg;
	private static int seedAh;
	private static int decodedCacheSize;
	private static long decryptedCount;
	private static int encryptedCount;
	private static long maskAl;
	private static long seedAm;
	private static int maskAn;
	private static long maskAo;
	private static long maskAp;
	private static int seedAq;
	private static long seedAr;
	private static long slotAs;
	private static int slotAt;
	private static long maskAu;
	private static long seedAv;
	private static int maskAw;
	private static int maskAx;
	private static long maskAy;
	private static long seedAz;
	private static int slotBa;
	private static int slotBb;
	private static long count;
	private static long seedBd;
	private static int indexBe;
	private static int bundleSlot;
	private static int maskBg;
	private static int slotBh;
	private static int seedBi;
	private static int sizeBj;
	private static int slotBk;
	private static int sizeBl;
	private static int seedBm;
	private static long seedBn;
	private static long seedBo;
	private static int slotBp;
	private static int slotBq;
	private static long seedBr;
	private static long slotBs;
	private static int slotBt;
	private static int maskBu;
	private static int maskBv;
	private static long maskBw;

	static {
		flagB =  2 >>> 65 | ( 2 << ~65 + 1);
		flagC2 = 0 >>> 38 | (0 << ~38 + 1);
		sizeD = Integer.reverse(0);
		flagE = (0 >>> 55 | (0 << ~55 + 1)) & ~0;
		flagMaskA = (0 >>> 124 | (0 << ~124 + 1)) & ~0;
		markerSeedA = Long.reverse(8532941679609153365L);
		sizeH = (Long.reverse(288230376151711744L));
		indexI = (8 >>> 227 | (8 << ~227 + 1)) & ~0;
		keyBaseC = Long.reverse(8532941679609153365L);
		keyBaseD = (Long.reverse(288230376151711744L));
		limitL = (16777216 >>> 119 | (16777216 << ~119 + 1)) & ~0;
		markerB = Long.reverse(8532941679609153365L);
		seedN = (Long.reverse(288230376151711744L));
		errorSaltA = Integer.reverse(-1073741824);
		errorMaskA = Long.reverse(8532941679609153365L);
		markerSeedC = (Long.reverse(288230376151711744L));
		errorCodeB = (65536 >>> 46 | (65536 << ~46 + 1)) & ~0;
		errorSaltB = Long.reverse(8532941679609153365L);
		errorMaskB = (Long.reverse(288230376151711744L));
		maxStringLength = (0 >>> 236 | (0 << -236)) & ~0;
		codeV = (2048 >>> 203 | (2048 << ~203 + 1)) & ~0;
		errorSaltC = 8192 >>> 109 | (8192 << -109);
		codeX = (0 >>> 149 | (0 << -149)) & ~0;
		resultStartIndex = Integer.reverse(0);
		seedZ = 40 >>> 3 | (40 << ~3 + 1);
		maskB = Long.reverse(8532941679609153365L);
		maskAb = Long.reverse(288230376151711744L);
		seedAc = (Integer.reverse(Integer.MIN_VALUE));
		tableD = Integer.reverse(0);
		seedAe = (0 >>> 151 | (0 << ~151 + 1)) & ~0;
		limitF = (67108864 >>> 250 | (67108864 << ~250 + 1)) & ~0;
		seedAg = Integer.reverse(Integer.MIN_VALUE);
		seedAh = 96 >>> 132 | (96 << ~132 + 1);
		decodedCacheSize = (Integer.reverse(-1));
		decryptedCount = Long.reverse(8244711303457441621L);
		encryptedCount = (Integer.reverse(-536870912));
		maskAl = Long.reverse(8532941679609153365L);
		seedAm = (Long.reverse(288230376151711744L));
		maskAn = Integer.reverse(268435456);
		maskAo = Long.reverse(8532941679609153365L);
		maskAp = (Long.reverse(288230376151711744L));
		seedAq = (Integer.reverse(-1879048192));
		seedAr = Long.reverse(8532941679609153365L);
		slotAs = (Long.reverse(288230376151711744L));
		slotAt = (Integer.reverse(1342177280));
		maskAu = Long.reverse(8532941679609153365L);
		seedAv = (Long.reverse(288230376151711744L));
		maskAw = (0 >>> 132 | (0 << -132)) & ~0;
		maskAx = Integer.reverse(-805306368);
		maskAy = Long.reverse(8532941679609153365L);
		seedAz = (Long.reverse(288230376151711744L));
		slotBa = Integer.reverse(0);
		slotBb = 1610612736 >>> 59 | (1610612736 << -59);
		count = Long.reverse(8532941679609153365L);
		seedBd = (Long.reverse(288230376151711744L));
		indexBe = Integer.MIN_VALUE >>> 159 | (Integer.MIN_VALUE << -159);
		bundleSlot = Integer.reverse(Integer.MIN_VALUE);
		maskBg = (0 >>> 254 | (0 << -254)) & ~0;
		slotBh = (0 >>> 7 | (0 << ~7 + 1)) & ~0;
		seedBi = Integer.reverse(0);
		sizeBj = Integer.reverse(0);
		slotBk = (262144 >>> 14 | (262144 << -14)) & ~0;
		sizeBl = Integer.reverse(134217728);
		seedBm = Integer.reverse(-1342177280);
		seedBn = (Long.reverse(8532941679609153365L));
		seedBo = (Long.reverse(288230376151711744L));
		slotBp = 0 >>> 106 | (0 << -106);
		slotBq = 14336 >>> 10 | (14336 << ~10 + 1);
		seedBr = Long.reverse(8532941679609153365L);
		slotBs = (Long.reverse(288230376151711744L));
		slotBt = 0 >>> 119 | (0 << ~119 + 1);
		maskBu = 15728640 >>> 148 | (15728640 << -148);
		maskBv = (-1 >>> 199 | (-1 << ~199 + 1)) & ~0;
		maskBw = Long.reverse(8244711303457441621L);
		decryptedStrings = new String[slotBk];
		encryptedStrings = new String[sizeBl];
		initEncryptedStrings();
		proxyMethod = ReflectionHelper.findMethod(ProxyServer.class, decryptLiteral0(
				seedBm, (seedBn) ^ seedBo), new Class[slotBp]);
		if (proxyMethod == null) {
			proxyMethod = ReflectionHelper.findMethod(ProxyServer.class, decryptLiteral1(
					slotBq, (seedBr) ^ slotBs), new Class[slotBt]);
		}
		if (proxyMethod == null) {
			throw new IllegalArgumentException(decryptLiteral2(
					maskBv & maskBu, maskBw));
		}
	}

	private static void initEncryptedStrings() {
		try {
			cipherKey = -6133519641582446994L;
			final long key = cipherKey ^ 0x41e73b8301be0508L;
			Cipher cf = Cipher.getInstance((""));
			SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
			byte[] keyArray = new byte[8];
			keyArray[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyArray[i] = (byte) (key << (i * 8) >>> 56);
			}
			cf.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
			int mex = 1;
			for (int i = 0; i < mex; i++) {
				switch (i) {
					case 0:
						encryptedStrings[0] = (StringDecryptorD.decode("", (byte) 67, 65));
						encryptedStrings[1] = (ErrorTextDecoder.decode("", (byte) 67, 65));
						encryptedStrings[2] = (MethodDescriptorDecoder.decodeDelta("", (byte) 67, 68));
						encryptedStrings[3] = (MessageCipher.decodeDelta("", (byte) 67, 68));
						encryptedStrings[4] = (StringCipherH.decodeBeta("", (byte) 67, 66));
						encryptedStrings[5] = (StringCipherC2.decodeDelta("", (byte) 67, 68));
						encryptedStrings[6] = (StringCipherB3.decode("", (byte) 67, 65));
						encryptedStrings[7] = (StringDecoderI.decode("", (byte) 67, 65));
						encryptedStrings[8] = (DescriptorDecoder.decodeEpsilon("", (byte) 67, 69));
						encryptedStrings[9] = (ErrorTextDecoder.decodeGamma("", (byte) 67, 67));
						encryptedStrings[10] = (StringDecryptorL.decodeEpsilon("", (byte) 67, 69));
						encryptedStrings[11] = (StringCipherG2.decodeGamma("", (byte) 67, 67));
						encryptedStrings[12] = (StringDecryptorL.decode("", (byte) 67, 65));
						encryptedStrings[13] = (StringDecoderI.decodeEpsilon("", (byte) 67, 69));
						encryptedStrings[14] = (StringCipherI.decodeEpsilon("", (byte) 67, 69));
						encryptedStrings[15] = (DescriptorDecoder.decodeGamma("", (byte) 67, 67));
						break;
					case 1:
						encryptedStrings[0] = (StringCipherC.decodeZeta("", (byte) 67, 70));
						encryptedStrings[1] = (StringDecoderI.decodeDelta("", (byte) 67, 68));
						encryptedStrings[2] = (StringDecoderG.decodeBeta("", (byte) 67, 66));
						encryptedStrings[3] = (ButtonTextDecoder.decodeGamma("", (byte) 67, 67));
						encryptedStrings[4] = (StringCipherB.decode("", (byte) 67, 65));
						encryptedStrings[5] = (StringDecryptorL.decodeGamma("", (byte) 67, 67));
						encryptedStrings[6] = (DecryptErrorHelper.decodeEpsilon("", (byte) 67, 69));
						encryptedStrings[7] = (StringCipherG.decodeGamma("", (byte) 67, 67));
						encryptedStrings[8] = (StringCipherG2.decodeEpsilon("", (byte) 67, 69));
						encryptedStrings[9] = (StringCipherB.decodeZeta("", (byte) 67, 70));
						encryptedStrings[10] = (StringCipherH.decodeEpsilon("", (byte) 67, 69));
						encryptedStrings[11] = (ErrorTextDecoder.decodeBeta("", (byte) 67, 66));
						encryptedStrings[12] = (ChatTextDecoder.decodeBeta("", (byte) 67, 66));
						encryptedStrings[13] = (MethodDescriptorDecoder.decodeEpsilon("", (byte) 67, 69));
						encryptedStrings[14] = (ConstantDecoder.decode("", (byte) 67, 65));
						encryptedStrings[15] = (ChatTextDecoder.decode("", (byte) 67, 65));
						break;
					case 2:
						encryptedStrings[0] = (StringCipherF.decodeDelta("", (byte) 67, 68));
						break;
					case 4:
						encryptedStrings[0] = (ErrorMessageDecoder2.decodeGamma("", (byte) 67, 67));
						break;
				}
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	// Bootstrap for the string call sites: binds them to the static method named "a"
	private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(BungeeBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecryptorL.decodeBeta("", (byte) 78, 66),
							BungeeBootstrap.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(StringCipherB.decodeDelta("", (byte) 78, 68) + name
					+ MethodDescriptorDecoder.decodeEpsilon("", (byte) 78, 69) + type.toString(), e);
		}
	}

	// Decrypts the string stored at the given slot once and caches it
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		final long key = seed ^ 0x20L ^ 0x41e73b8301be0508L;
		if (decryptedStrings[index] == null) {
			Cipher cf;
			SecretKeyFactory kf;
			try {
				cf = Cipher.getInstance((""));
				kf = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				throw new RuntimeException((MessageCipher.decode("", (byte) 109, 65)));
			}
			byte[] keyArray = new byte[8];
			keyArray[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyArray[i] = (byte) (key << (i * 8) >>> 56);
			}
			cf.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
			decryptedStrings[index] = new String(cf.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decryptLiteral0(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(0, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageHandle linked = LinkageHandle.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(1, MethodHandles.lookup().findStatic(BungeeBootstrap.class, (""), bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageHandle.keep(1, null, LinkageHandle.failure(error));
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, params);
	}

	private static MethodType stringSiteType() {
		Class<?>[] params = {Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, params);
	}

	private static String decryptLiteral1(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(2, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral2(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(3, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral3(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(4, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral4(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(5);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(5, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral5(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(6);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(6, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral6(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(7);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(7, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral7(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(8);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(8, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral8(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(9);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(9, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral9(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(10);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(10, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral10(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(11);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(11, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral11(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(12);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(12, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral12(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(13);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(13, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral13(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(14);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(14, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral14(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(15);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(15, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static String decryptLiteral15(int slot, long id) {
		LinkageHandle linked = LinkageHandle.cells.get(16);
		if (linked == null) {
			try {
				linked = LinkageHandle.keep(16, LinkageHandle.site(bootstrapHandle(), MethodHandles.lookup(), (""), stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageHandle.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, id);
		} catch (Throwable throwable) {
			throw LinkageHandle.pass(throwable);
		}
	}

	private static final class LinkageHandle {
		static final AtomicReferenceArray<LinkageHandle> cells = new AtomicReferenceArray<>(17);
		final Object value;
		final LinkageError error;

		LinkageHandle(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageHandle keep(int index, Object value, LinkageError fault) {
			cells.compareAndSet(index, null, new LinkageHandle(value, fault));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				final Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException throwable) {
			if (throwable.getCause() instanceof LinkageError) {
				return (LinkageError) throwable.getCause();
			}
			LinkageError fault = new IncompatibleClassChangeError(throwable.getMessage());
			if (throwable instanceof IllegalAccessException) {
				fault = new IllegalAccessError(throwable.getMessage());
			}
			if (throwable instanceof NoSuchMethodException) {
				fault = new NoSuchMethodError(throwable.getMessage());
			}
			if (throwable instanceof NoSuchFieldException) {
				fault = new NoSuchFieldError(throwable.getMessage());
			}
			fault.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
			return fault;
		}

		static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
			throw (T) value;
		}
	}

	public BungeeLoader getSettingsView() {
		return loader;
	}
}
