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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ClientSession3 {

	private static String decodedCache[];
	private static String[] colorCodeB;
	private JoinTracker owner;
	private final PlayerSession monitor;
	private final String host;
	private final String label;
	private final NameFilter nameFilter = new NameFilter();
	private final RecentEntryBuffer prefixFilter = new RecentEntryBuffer();
	private final RecentEntryBuffer counterFilter = new RecentEntryBuffer();
	private final NameFilter secondaryFilter = new NameFilter();
	private final AtomicLong counter = new AtomicLong();
	private final AtomicLong timings = new AtomicLong();
	private final long startTime = System.nanoTime();
	private boolean active;
	private boolean flagged;
	@Nullable
	private volatile Integer verdict;
	private int score;
	private int penalty;
	private static long bootstrap;
	private static int context = 0 >>> 106 | 0 << ~106 + 1;
	private static long keyB3 = (Long.reverse(3472692265168811990L));
	private static long keyBaseA;
	private static int flagE;
	private static long seedF2;
	private static int markerSeedA;
	private static int sizeH;
	private static int indexI;
	private static long keyBaseC;
	private static int keyBaseD;
	private static int limitL;
	private static long markerB;
	private static int errorCodeA;
	private static long errorSaltA;
	private static int errorMaskA;
	private static int markerSeedC;
	private static int errorCodeB;
	private static int errorSaltB;
	private static int errorMaskB;
	private static long maxStringLength;
	private static long seedV2;
	private static int errorSaltC;
	private static long resultStartIndex;
	private static long seedZ;
	private static int maskB;
	private static long maskAb;
	private static int seedAc;
	private static long tableD;
	private static long seedE;
	private static int limitF;
	private static long seedAg;
	private static int seedAh;
	private static long decodedCacheSize;
	private static long decryptedCount;
	private static int encryptedCount;
	private static int maskAl;
	private static long seedAm;
	private static int maskAn;
	private static int maskAo;
	private static long seedAp;
	private static int keyAq;
	private static long seedAr;
	private static int keyAu;
	private static long seedAv;
	private static int keyAw;
	private static long seedAx;
	private static int sizeAy;
	private static int sizeAz;
	private static int sizeBa;
	public static final int fixedSize;

	static {
		keyBaseA = (Long.reverse(-4035225266123964416L));
		flagE = (Integer.reverse(Integer.MIN_VALUE));
		seedF2 = (Long.reverse(-562533000955152426L));
		markerSeedA = (67108864 >>> 50 | 67108864 << ~50 + 1) & ~0;
		sizeH = (Integer.reverse(1073741824));
		indexI = (-1 >>> 142 | -1 << ~142 + 1);
		keyBaseC = (Long.reverse(-562533000955152426L));
		keyBaseD = (Integer.reverse(-1073741824));
		limitL = (Integer.reverse(-1));
		markerB = (Long.reverse(-562533000955152426L));
		errorCodeA = (Integer.reverse(536870912));
		errorSaltA = (Long.reverse(-562533000955152426L));
		errorMaskA = (2 >>> 33 | 2 << ~33 + 1);
		markerSeedC = (65536 >>> 48 | 65536 << -48) & ~0;
		errorCodeB = (1024 >>> 234 | 1024 << -234) & ~0;
		errorSaltB = (Integer.reverse(Integer.MIN_VALUE));
		errorMaskB = (5242880 >>> 148 | 5242880 << ~148 + 1);
		maxStringLength = (Long.reverse(3472692265168811990L));
		seedV2 = (Long.reverse(-4035225266123964416L));
		errorSaltC = (49152 >>> 13 | 49152 << ~13 + 1);
		resultStartIndex = (Long.reverse(3472692265168811990L));
		seedZ = (Long.reverse(-4035225266123964416L));
		maskB = (Integer.reverse(-536870912));
		maskAb = (Long.reverse(-562533000955152426L));
		seedAc = (Integer.reverse(268435456));
		tableD = (Long.reverse(3472692265168811990L));
		seedE = (Long.reverse(-4035225266123964416L));
		limitF = (9 >>> 64 | 9 << ~64 + 1);
		seedAg = (Long.reverse(-562533000955152426L));
		seedAh = (Integer.reverse(1342177280));
		decodedCacheSize = (Long.reverse(3472692265168811990L));
		decryptedCount = (Long.reverse(-4035225266123964416L));
		encryptedCount = (738197504 >>> 250 | 738197504 << ~250 + 1) & ~0;
		maskAl = (Integer.reverse(-1));
		seedAm = (Long.reverse(-562533000955152426L));
		maskAn = (Integer.reverse(805306368));
		maskAo = (Integer.reverse(-1));
		seedAp = (Long.reverse(-562533000955152426L));
		keyAq = (Integer.reverse(-1342177280));
		seedAr = (Long.reverse(-562533000955152426L));
		keyAu = (Integer.reverse(1879048192));
		seedAv = (Long.reverse(-562533000955152426L));
		keyAw = (Integer.reverse(-268435456));
		seedAx = (Long.reverse(-562533000955152426L));
		sizeAy = (Integer.reverse(134217728));
		sizeAz = (1048576 >>> 80 | 1048576 << ~80 + 1) & ~0;
		sizeBa = (Integer.reverse(1342177280));
		decodedCache = new String[sizeAy];
		colorCodeB = new String[sizeAz];
		loadStrings();
		fixedSize = sizeBa;
	}

	public boolean isActive() {
		return active;
	}

	public JoinTracker getOwner() {
		if (owner == null)
			throw new IllegalStateException(stringSite1(flagE, seedF2));
		return owner;
	}

	public synchronized void attach(JoinTracker stats) {
		if (owner != null)
			throw new IllegalStateException(stringSite0(context, keyB3 ^ keyBaseA));
		owner = stats;
		stats.register(this);
	}

	public synchronized void detach() {
		if (owner != null)
			owner.unregister(this);
	}

	public void setVerdict(int verdict) {
		this.verdict = verdict;
	}

	public void flag() {
		flagged = errorSaltB != 0;
	}

	public void activate() {
		active = errorCodeB != 0;
	}

	public void forward(String message) {
		if (monitor.isConnected())
			monitor.sendMessage(message);
	}

	public void record(String filteredMessage, boolean categoryFlag) {
		if (filteredMessage.length() > markerSeedA)
			throw new IllegalArgumentException(
					stringSite13(sizeH & indexI, keyBaseC) + host + stringSite14(keyBaseD & limitL, markerB)
							+ filteredMessage.length() + stringSite15(errorCodeA, errorSaltA));
		if (categoryFlag) {
			nameFilter.add(filteredMessage);
			if (prefixFilter.add(filteredMessage))
				score += errorMaskA;
		} else {
			counterFilter.add(filteredMessage);
			if (counterFilter.add(filteredMessage))
				penalty += markerSeedC;
		}
	}

	// Looked up by name from bootstrap; decrypts one table entry and caches it.
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long key = seed ^ 0x13L ^ 0xf56eaca888dfd69fL;
		if (decodedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(ByteStringDecoder.decipher("",
		(byte) 96, 69));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);

			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
			}

			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(colorCodeB[index])), StandardCharsets.UTF_8);
		}

		return decodedCache[index];
	}

	// Fills the encrypted string table read by a(int, long).
	private static void loadStrings() {
		try {
			bootstrap = 7776667566220413964L;
			long key = bootstrap ^ 0xf56eaca888dfd69fL;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);

			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
			}

			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int count = 1;

			for (int step = 0; step < count; step++) {
				switch (step) {
				case 0:
					colorCodeB[0] = StringDecoderB2.deobfuscate("",
		(byte) 71, 68);
					colorCodeB[1] = StringDecoderA3.decode("",
		(byte) 71, 65);
					colorCodeB[2] = StringDecoderJ.decode("",
		(byte) 71, 65);
					colorCodeB[3] = StringDecoder.reveal("",
		(byte) 71, 70);
					colorCodeB[4] = StringDecoder2.deobfuscate("",
		(byte) 71, 68);
					colorCodeB[5] = StringDecoder42.decipher("",
		(byte) 71, 69);
					colorCodeB[6] = StringDecryptorF.decipher("",
		(byte) 71, 69);
					colorCodeB[7] = ByteStringDecoder.decode("",
		(byte) 71, 65);
					colorCodeB[8] = ByteStringDecoder.deobfuscate("",
		(byte) 71, 68);
					colorCodeB[9] = StringDecryptorI.unmask("",
		(byte) 71, 67);
					colorCodeB[10] = StringDecryptorL.reveal("",
		(byte) 71, 70);
					colorCodeB[11] = DescriptorDecoder2.decipher("",
		(byte) 71, 69);
					colorCodeB[12] = StringDecoder.reveal("",
		(byte) 71, 70);
					colorCodeB[13] = StringDecryptorI.decipher("",
		(byte) 71, 69);
					colorCodeB[14] = DescriptorDecoder.decode("",
		(byte) 71, 65);
					colorCodeB[15] = StringDecoderA3.reveal("",
		(byte) 71, 70);
					break;
				case 1:
					colorCodeB[0] = StringDecoder2.unmask("",
		(byte) 71, 67);
					colorCodeB[1] = DescriptorDecoder2.decipher("",
		(byte) 71, 69);
					colorCodeB[2] = StringDecoderC.reveal("",
		(byte) 71, 70);
					colorCodeB[3] = StringDecoder.decode("",
		(byte) 71, 65);
					colorCodeB[4] = StringDecoderF.deobfuscate("",
		(byte) 71, 68);
					colorCodeB[5] = StringDecoderB2.reveal("",
		(byte) 71, 70);
					colorCodeB[6] = TextDecoder.deobfuscate("",
		(byte) 71, 68);
					colorCodeB[7] = StringDecoderJ.decipher("",
		(byte) 71, 69);
					colorCodeB[8] = ConstantDecoder.unscramble("",
		(byte) 71, 66);
					colorCodeB[9] = StringDecoderA3.decode("",
		(byte) 71, 65);
					colorCodeB[10] = StringDecryptorF.reveal("",
		(byte) 71, 70);
					colorCodeB[11] = StringDecoder.reveal("",
		(byte) 71, 70);
					colorCodeB[12] = StringDecoderA4.decode("",
		(byte) 71, 65);
					colorCodeB[13] = StringDecryptorF.deobfuscate("",
		(byte) 71, 68);
					colorCodeB[14] = StringDecryptorI.unscramble("",
		(byte) 71, 66);
					colorCodeB[15] = StringDecoderF.unscramble("",
		(byte) 71, 66);
					break;
				case 2:
					colorCodeB[0] = DescriptorDecoder2.decode("",
		(byte) 71, 65);
					break;
				case 4:
					colorCodeB[0] = StringDecoderF.reveal("",
		(byte) 71, 70);
					break;
				default:
					break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Links each string call site to a(int, long).
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(ClientSession3.class,
					new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecoder42.deobfuscate("",
					(byte) 77, 68), ClientSession3.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(DescriptorDecoder2.unscramble("",
					(byte) 77, 66) + name + MessageDecoder.unscramble("", (byte) 77, 66)
					+ type.toString(), e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1,
						MethodHandles.lookup().findStatic(ClientSession3.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Nullable
	@Generated
	public Integer getVerdict() {
		return verdict;
	}

	@Generated
	public String getHost() {
		return host;
	}

	@Generated
	public String getLabel() {
		return label;
	}

	@Generated
	public NameFilter getNameFilter() {
		return nameFilter;
	}

	@Generated
	public RecentEntryBuffer getPrefixFilter() {
		return prefixFilter;
	}

	@Generated
	public RecentEntryBuffer getCounterFilter() {
		return counterFilter;
	}

	@Generated
	public NameFilter getSecondaryFilter() {
		return secondaryFilter;
	}

	@Generated
	public AtomicLong getCounter() {
		return counter;
	}

	@Generated
	public AtomicLong getTimings() {
		return timings;
	}

	@Generated
	public boolean isFlagged() {
		return flagged;
	}

	@Generated
	public int getScore() {
		return score;
	}

	@Generated
	public int getPenalty() {
		return penalty;
	}

	@Override
	@Generated
	public String toString() {
		return stringSite2(errorMaskB, maxStringLength ^ seedV2) + this.getHost()
				+ stringSite3(errorSaltC, resultStartIndex ^ seedZ) + this.getLabel()
				+ stringSite4(maskB, maskAb) + this.isFlagged()
				+ stringSite5(seedAc, tableD ^ seedE) + this.active
				+ stringSite6(limitF, seedAg) + this.getVerdict()
				+ stringSite7(seedAh, decodedCacheSize ^ decryptedCount) + this.getScore()
				+ stringSite8(encryptedCount & maskAl, seedAm) + this.getPenalty()
				+ stringSite9(maskAn & maskAo, seedAp)
				+ this.getCounter() + stringSite10(keyAq, seedAr) + this.getTimings()
				+ stringSite11(keyAu, seedAv) + this.startTime
				+ stringSite12(keyAw, seedAx);
	}

	@Generated
	public ClientSession3(PlayerSession monitor, String host, String label) {
		this.monitor = monitor;
		this.host = host;
		this.label = label;
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
	}

	private static String stringSite0(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite2(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite3(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite4(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite5(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite6(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(7, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite7(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(8, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite8(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(9, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite9(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(10, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite10(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(11);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(11, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite11(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(12);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(12, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite12(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(13);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(13, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite1(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite13(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(14);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(14, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite14(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(15);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(15, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite15(int key, long seed) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(16);

		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(16, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... metadata) {
			try {
				Object site = bootstrap.invokeWithArguments(metadata);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) site).getTarget().type().equals(metadata[2])) {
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

		static Object constant(MethodHandle bootstrap, Object... metadata) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>) metadata[2]).invoke(bootstrap.invokeWithArguments(metadata));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException failure) {
			LinkageError error;
			if (failure.getCause() instanceof LinkageError) {
				error = (LinkageError) failure.getCause();
			} else {
				error = new IncompatibleClassChangeError(failure.getMessage());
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
			}

			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}
	}
}
