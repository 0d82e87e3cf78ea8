/*
 * Decides whether an incoming socket address may connect, using bot-session state, optional IP and
 * geo checks, and per-IP RequestThrottle entries kept in a concurrent map. isAddressAllowed reads
 * the JoinTracker state first, may move it to IDLE once the move count passes the configured
 * limit, and then either answers at once or consults the throttle entry for the formatted IP.
 * touch and isVerified share the same map with isAddressAllowed, and a repeating task started in
 * the constructor prunes entries that are both outside their block and idle. Log messages come
 * from cached decrypted constants that are reached through lazily linked call sites.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressFilter2 {

	/**
	 * Decision fields hold 0 or 1 once the static block has run; for example knownResult is 128
	 * rotated right by 7, which is 1, and unknownResult is 0.
	 */
	private static int knownResult;
	private static int unknownResult;
	private static int nonInetResult;
	private static int verifiedResult;
	private static int geoMissResult;
	private static int geoHitResult;
	private static int ipCheckOffResult;
	/**
	 * Rate level passed to ProxyPolicy.exceedsRate before logging a join; the rotation of 2^23
	 * right by 22 gives 2.
	 */
	private static int joinRateLevel;
	private static int prefixIndex;
	private static long prefixSeed;
	private static long prefixSeedMask;
	private static int suffixIndex;
	private static long suffixSeed;
	private static long suffixSeedMask;
	private static int logArgCount;
	private static int afterJoinResult;
	private static int blockedRateLevel;
	private static int blockPrefixIndex;
	private static long blockPrefixSeed;
	private static int blockSuffixIndex;
	private static long blockSuffixSeed;
	private static int blockArgCount;
	private static int blockedResult;
	private static int allowWhenOverFlag;
	private static int throttleAllowedResult;
	private static int blacklistRateLevel;
	private static int blacklistPrefixIndex;
	private static int blacklistPrefixMask;
	private static long blacklistPrefixSeed;
	private static int blacklistSuffixIndex;
	private static int blacklistSuffixMask;
	private static long blacklistSuffixSeed;
	private static int blacklistArgCount;
	private static int blacklistReturn;
	private static int fallbackResult;
	private static int defaultAllowFlag;
	/**
	 * Long.reverse of the stored constant yields 1000, so windowSeconds times this multiplier
	 * gives a window in milliseconds, matching System.currentTimeMillis.
	 */
	private static long windowMultiplier;
	private static int expiredResult;
	private static int keepResult;
	/**
	 * Both delay and period come out as 15 after Long.reverse, so cleanup first runs 15 seconds
	 * after construction and then every 15 seconds.
	 */
	private static long initialDelay;
	private static long cleanupPeriod;
	/**
	 * Each of the two string tables gets 6 slots; decryptedStrings is filled lazily by a, while
	 * encryptedStrings is set in the static block.
	 */
	private static int decryptedCount;
	private static int encryptedCount;
	private static String[] decryptedStrings;
	private static String[] encryptedStrings;
	/**
	 * Seed mixed with a fixed constant to form the key used while the static block runs.
	 */
	private static long initKey;

	/**
	 * Per-IP throttle state shared by isAddressAllowed, touch, remove, isVerified and the cleanup
	 * task; ConcurrentHashMap lets the scheduler thread prune entries while callers read and
	 * insert them.
	 */
	private final Map<String, RequestThrottle> entries = new ConcurrentHashMap<>();
	/**
	 * A single factory kept in a field, so every computeIfAbsent call inserts a fresh
	 * RequestThrottle through the same function object.
	 */
	private final Function<String, RequestThrottle> entryFactory = ip -> new RequestThrottle();
	private final JoinTracker connections;
	private final ConnectionTracker2 tracker;
	private final SystemCommandRunner store;

	public AddressFilter2(File file, TaskScheduler2 taskScheduler, JoinTracker connections, ConnectionTracker2 tracker) {
		this.connections = connections;
		this.tracker = tracker;
		// The command runner is created from the given file and is used later only when antiBot is
		// enabled and the runner reports itself active.
		this.store = new SystemCommandRunner(file);
		taskScheduler.scheduleAtFixedRate(() -> {
			long now = System.currentTimeMillis();
			// Both settings are read again on each run, so configuration changes take effect at
			// the next cleanup pass.
			long interval = BotConfig.windowSeconds.value() * windowMultiplier;
			int cleanupInterval = BotConfig.idleSeconds.value();

			// An entry is removed only when it is no longer within its block window and at least
			// the idleSeconds value has passed since its windowStart; expiredResult is 1 and
			// keepResult is 0, so the ternary reduces to that condition.
			entries.values().removeIf(entry -> !entry.isWithinBlock(now, interval)
					&& now - entry.windowStart >= cleanupInterval ? (expiredResult & 1) != 0 : (keepResult & 1) != 0);
		}, initialDelay, cleanupPeriod, TimeUnit.SECONDS);
	}

	public boolean isAddressAllowed(SocketAddress address) {
		// Every call counts as a move, including calls that are rejected right away, and
		// getMoveCount below reads this count.
		connections.onMove();
		if (!(address instanceof InetSocketAddress)) {
			// Addresses that are not InetSocketAddress have no IP to check, and nonInetResult is
			// 0, so they are refused.
			return nonInetResult != 0;
		}

		// With the IP check enabled, the throttle map is never consulted: a VERIFIED session is
		// allowed (1), otherwise the geo blacklist decides, and with geo checks off the answer is
		// ipCheckOffResult, which is 0.
		if (ProxyPolicy.isIpCheckEnabled()) {
			if (connections.getState() == BotSession.VERIFIED) {
			    return verifiedResult != 0;
			}
			if (ProxyPolicy.isGeoCheckEnabled()) {
				// Not blacklisted maps to geoMissResult (1, allowed) and blacklisted maps to
				// geoHitResult (0, refused).
				return !ProxyPolicy.isBlacklisted(((InetSocketAddress) address).getAddress()) ? (geoMissResult & 1) != 0 : (geoHitResult & 1) != 0;
			}
			return ipCheckOffResult != 0;
		}

		// The session is read once into a local so the later branches see the same value,
		// including the IDLE value written just below.
		BotSession session = connections.getState();
		if (!session.isActive()) {
			// Once the move count exceeds connectionLimit, an inactive session becomes IDLE both
			// in the tracker and in the local copy; with a limit of 50, the 51st move switches it.
			if (connections.getMoveCount().get() > BotConfig.connectionLimit.value()) {
				session = BotSession.IDLE;
				connections.setState(session);
			}
		} else if (session == BotSession.VERIFIED) {
			// A VERIFIED session records a join, may log the address, queues the IP with the
			// store, and is allowed because afterJoinResult is 1.
			connections.onJoin();
			// The log line is built from two decrypted pieces around the address, and logArgCount
			// is 0, so an empty argument array is passed.
			if (ProxyPolicy.exceedsRate((byte) joinRateLevel)) {
				ConsoleLogger.log(linkedString0(prefixIndex, prefixSeed ^ prefixSeedMask)
					+ address + linkedString1(suffixIndex, suffixSeed ^ suffixSeedMask), new Object[logArgCount]);
			}
			if (BotConfig.antiBot.isEnabled() && this.store.isActive()) {
				String ip = IpUtils.formatAddress(((InetSocketAddress) address).getAddress());
				this.store.addPendingEntry(ip);
			}
			return afterJoinResult != 0;
		}

		// From here on the address is known to be an InetSocketAddress, so the cast holds, and the
		// map is keyed by the formatted IP rather than by the socket address.
		InetAddress inetAddress = ((InetSocketAddress) address).getAddress();
		String ip = IpUtils.formatAddress(inetAddress);
		// computeIfAbsent creates the entry on first sight, so an unknown IP always has a throttle
		// from this point on.
		RequestThrottle throttle = entries.computeIfAbsent(ip, entryFactory);

		if (session.isActive()) {
			// For a blocked IP in an active session, the join is still counted and logged at rate
			// level 2 and the IP is queued; blockedResult is 1, so the call returns true.
			if (throttle.blocked) {
				connections.onJoin();
				if (ProxyPolicy.exceedsRate((byte) blockedRateLevel)) {
					ConsoleLogger.log(linkedString2(blockPrefixIndex, blockPrefixSeed)
						+ address + linkedString3(blockSuffixIndex, blockSuffixSeed), new Object[blockArgCount]);
				}
				if (BotConfig.antiBot.isEnabled() && this.store.isActive()) {
					this.store.addPendingEntry(IpUtils.formatAddress(inetAddress));
				}
				return blockedResult != 0;
			}

			// allowWhenOverFlag is 1, so allowRequest is called with true in active sessions; a
			// true result passes as throttleAllowedResult, which is 1.
			if (throttle.allowRequest(allowWhenOverFlag != 0)) {
				return throttleAllowedResult != 0;
			}

			// In CHALLENGE, an IP whose tracker entry is verified or in a ready state is still let
			// in after a log at level 2 and a queued entry; with no entry the call falls through
			// to the refusal.
			if (session == BotSession.CHALLENGE) {
				ProxySession geoEntry = this.tracker.getEntry(ip);
				if (geoEntry != null && (geoEntry.isVerified() || geoEntry.getState().isReady())) {
					if (ProxyPolicy.exceedsRate((byte) blacklistRateLevel)) {
						ConsoleLogger.log(
							linkedString4(blacklistPrefixIndex & blacklistPrefixMask, blacklistPrefixSeed)
							+ address + linkedString5(blacklistSuffixIndex & blacklistSuffixMask, blacklistSuffixSeed), new Object[blacklistArgCount]);
					}

					if (BotConfig.antiBot.isEnabled() && this.store.isActive()) {
						this.store.addPendingEntry(ip);
					}

					// The join is counted only after logging and queuing, and blacklistReturn is
					// 1, so the result is true.
					connections.onJoin();
					return blacklistReturn != 0;
				}
			}

			// Any active-session request that reaches here is refused, because fallbackResult is
			// 0.
			return fallbackResult != 0;
		}

		// Inactive sessions defer to the throttle, passing false since defaultAllowFlag is 0.
		return throttle.allowRequest(defaultAllowFlag != 0);
	}

	/**
	 * Marks an IP as blocked from now on, creating its entry if needed, so isVerified and the
	 * blocked branch of isAddressAllowed will see it until cleanup removes it.
	 */
	public void touch(String ip) {
		RequestThrottle entry = entries.computeIfAbsent(ip, entryFactory);
		long now = System.currentTimeMillis();
		entry.startBlock(now);

		if (BotConfig.antiBot.isEnabled() && this.store.isActive()) {
			this.store.addPendingEntry(ip);
		}
	}

	/**
	 * Dropping the entry clears its block and its window at once; the next request starts from a
	 * new RequestThrottle.
	 */
	public void remove(String ip) {
		entries.remove(ip);
	}

	public boolean isVerified(String ip) {
		RequestThrottle entry = entries.get(ip);
		// Returns true only when an entry exists and its blocked flag is set, because knownResult
		// is 1 and unknownResult is 0; a missing entry gives false.
		return entry != null && entry.blocked ? (knownResult & 1) != 0 : (unknownResult & 1) != 0;
	}

	// Decrypts and caches the string constant at the given index; looked up by name from c
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		Cipher cipher;
		SecretKeyFactory keyFactory;
		// The caller's seed is mixed with 48 and a fixed constant to form the 64-bit key, so each
		// call site chooses its key through the seed it passes.
		long key = seed ^ 48 ^ 0x2c58725805dac1d5L;
		// The cache check is not synchronized, so two threads can both decrypt the same slot; each
		// writes an equal string.
		if (decryptedStrings[index] == null) {
			try {
				cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
			} catch (Exception exception) {
				throw new RuntimeException(StringDecryptor3.decode("\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08d8\u08e5\u08d1\u08be\u08ba\u08e3\u08dd\u08de\u08e9\u08da\u08df\u08c6", (byte) 76, 70));
			}
			// The long is split big-endian into 8 key bytes: byte i is (key << 8*i) >>> 56, so
			// 0x0102030405060708 yields 01, 02, through 08.
			byte[] des64Key = new byte[8];
			des64Key[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; ++i) {
				des64Key[i] = (byte) (key << i * 8 >>> 56);
			}
			SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(des64Key));
			// Decryption uses an all-zero 8-byte IV together with the DESKeySpec key built above.
			cipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
			byte[] encryptedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
			byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
			// The plaintext is cached per index, so later calls with any seed return the first
			// result for that slot.
			decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	public SystemCommandRunner getStore() {
		return this.store;
	}

	// Bootstrap for the string call sites; looked up by name from bootstrapHandle
	private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
		try {
			// The located static method is adapted with asType to the requested call-site type and
			// wrapped in a MutableCallSite; asType fails if the two types cannot be converted.
			return new MutableCallSite(caller.findStatic(AddressFilter2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherBeta.decrypt("\u04fa\u051c\u051e\u04fe\u0522\u0541\u0539\u054f\u053b\u050a\u0548\u053e\u054c\u0546\u050f\u0534\u0556\u0555\u054d\u0553\u054d\u0522", (byte) 22, 70), AddressFilter2.class.getClassLoader())).asType(type));
		} catch (Exception exception) {
			// The failure message includes the requested name and type, and the original exception
			// is kept as the cause.
			throw new RuntimeException(DecoderFour.decode("\u010e\u011b\u011a\u00dd\u011d\u0119\u0114\u011d\u0128\u0117\u00e4\u0117\u0125\u012c\u0122\u011c\u012a\u0130\u00ec\u047b\u0488\u0474\u0461\u045d\u0486\u0480\u0481\u048c\u047d\u0482\u0469\u0104", (byte) 22, 65) + name + StringDecoderNine.decode("\u00e5", (byte) 22, 65) + type.toString(), exception);
		}
	}

	static {
		// Each value below is a rotation or bit reversal of a literal; for example
		// Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0 and gives 1, while
		// Integer.reverse(0) stays 0.
		knownResult = 128 >>> 103 | 128 << ~103 + 1;
		unknownResult = 0 >>> 80 | 0 << -80;
		nonInetResult = Integer.reverse(0);
		verifiedResult = Integer.reverse(Integer.MIN_VALUE);
		geoMissResult = 4096 >>> 172 | 4096 << -172;
		geoHitResult = Integer.reverse(0);
		ipCheckOffResult = (0 >>> 159 | 0 << -159) & ~0;
		joinRateLevel = 8388608 >>> 150 | 8388608 << -150;
		prefixIndex = (0 >>> 96 | 0 << -96) & ~0;
		prefixSeed = Long.reverse(3704704899795704063L);
		prefixSeedMask = Long.reverse(864691128455135232L);
		suffixIndex = Integer.reverse(Integer.MIN_VALUE);
		suffixSeed = Long.reverse(3704704899795704063L);
		suffixSeedMask = Long.reverse(864691128455135232L);
		logArgCount = Integer.reverse(0);
		afterJoinResult = Integer.reverse(Integer.MIN_VALUE);
		blockedRateLevel = (8388608 >>> 182 | 8388608 << -182) & ~0;
		blockPrefixIndex = 67108864 >>> 217 | 67108864 << -217;
		blockPrefixSeed = Long.reverse(4569396028250839295L);
		// 0xC0000000 rotated right by 30 leaves its two top bits at the bottom, giving 3.
		blockSuffixIndex = -1073741824 >>> 126 | -1073741824 << ~126 + 1;
		blockSuffixSeed = Long.reverse(4569396028250839295L);
		blockArgCount = 0 >>> 107 | 0 << ~107 + 1;
		blockedResult = 67108864 >>> 250 | 67108864 << -250;
		allowWhenOverFlag = Integer.reverse(Integer.MIN_VALUE);
		throttleAllowedResult = 8 >>> 163 | 8 << -163;
		blacklistRateLevel = Integer.reverse(1073741824);
		blacklistPrefixIndex = Integer.reverse(536870912);
		blacklistPrefixMask = -1 >>> 219 | -1 << -219;
		blacklistPrefixSeed = Long.reverse(4569396028250839295L);
		// 0xA0000000 has bits 31 and 29 set, which reverse to bits 0 and 2, giving 5; the paired
		// mask reverses -1 to -1, so the AND in isAddressAllowed keeps 5.
		blacklistSuffixIndex = Integer.reverse(-1610612736);
		blacklistSuffixMask = Integer.reverse(-1);
		blacklistSuffixSeed = Long.reverse(4569396028250839295L);
		blacklistArgCount = Integer.reverse(0);
		blacklistReturn = 4 >>> 194 | 4 << -194;
		fallbackResult = Integer.reverse(0);
		defaultAllowFlag = Integer.reverse(0);
		windowMultiplier = Long.reverse(1711367858400788480L);
		expiredResult = Integer.reverse(Integer.MIN_VALUE);
		keepResult = Integer.reverse(0);
		initialDelay = Long.reverse(-1152921504606846976L);
		cleanupPeriod = Long.reverse(-1152921504606846976L);
		decryptedCount = Integer.reverse(1610612736);
		encryptedCount = 25165824 >>> 182 | 25165824 << ~182 + 1;
		// The arrays are sized here, before the try block and before any call to a, because a
		// indexes decryptedStrings and reads encryptedStrings.
		decryptedStrings = new String[decryptedCount];
		encryptedStrings = new String[encryptedCount];
		try {
			AddressFilter2.initKey = -64422884356679988L;
			// The key is formed the same way as in a, by XOR with the same constant, and split
			// into bytes by the same big-endian loop.
			long key = AddressFilter2.initKey ^ 0x2c58725805dac1d5L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
			byte[] des64Key = new byte[8];
			des64Key[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; ++i) {
				des64Key[i] = (byte) (key << i * 8 >>> 56);
			}
			SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(des64Key));
			cipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
			// With i starting at 0 and n2 at 1, the loop body runs once and takes case 0, whose
			// break leaves the labeled loop after filling all six encrypted slots.
			int i = 0;
			int n2 = 1;
			block21:
			while (i < n2) {
				switch (i) {
					case 0: {
						AddressFilter2.encryptedStrings[0] = DecoderTen.decode("\u0517\u052a\u053a\u052c\u0545\u053e\u051a\u0545\u053b\u0554\u052b\u0513\u0511\u0537\u0551\u0549\u052b\u0539\u052d\u0526\u0533\u054d\u0524\u0525", (byte) 21, 70);
						AddressFilter2.encryptedStrings[1] = StringDecryptor2.decode("\u042d\u0466\u0457\u046f\u0461\u0445\u043e\u0462\u045e\u044b\u042e\u0457\u0441\u043a\u0443\u044d\u045e\u045c\u045e\u043c\u044f\u046f\u0481\u0458\u0477\u0442\u047e\u0446\u048a\u047f\u0446\u0480\u045b\u0481\u048c\u046b\u0489\u0470\u047e\u0488\u0453\u048b\u0477\u045c", (byte) 21, 68);
						AddressFilter2.encryptedStrings[2] = MessageDecoder8.decode("\u043a\u044d\u045d\u044f\u0468\u0461\u043d\u0468\u045e\u0477\u044e\u0436\u0434\u045a\u0474\u046c\u044e\u045c\u0450\u0449\u0456\u0470\u0447\u0448", (byte) 21, 67);
						AddressFilter2.encryptedStrings[3] = DecoderSix.decode("\u050a\u0543\u0534\u054c\u053e\u0522\u051b\u053f\u053b\u0528\u050b\u0534\u051e\u0517\u0520\u052a\u053b\u0539\u053b\u0519\u052c\u054c\u055e\u0535\u0554\u051f\u055b\u0523\u0567\u055c\u0523\u055d\u0538\u055e\u0569\u0548\u0566\u054d\u055b\u0565\u0530\u0568\u0554\u0539", (byte) 21, 69);
						AddressFilter2.encryptedStrings[4] = DecoderNine.decode("\u0517\u052a\u053a\u052c\u0545\u053e\u051a\u0545\u053b\u0554\u052b\u0513\u0511\u0537\u0551\u0549\u052b\u0539\u052d\u0526\u0533\u054d\u0524\u0525", (byte) 21, 70);
						AddressFilter2.encryptedStrings[5] = Base64Decoder.decode("\u050a\u0543\u0534\u054c\u053e\u0522\u051b\u053f\u053b\u0528\u050b\u0534\u051e\u0517\u0520\u052a\u053b\u0539\u053b\u0519\u052c\u054c\u055e\u0535\u0554\u051f\u055b\u0523\u0567\u055c\u0523\u055d\u0538\u055e\u0569\u0548\u0566\u054d\u055b\u0565\u0530\u0568\u0554\u0539", (byte) 21, 69);
						break block21;
					}
					case 1: {
						AddressFilter2.encryptedStrings[0] = DecoderFive.decode("\u0517\u052a\u053a\u052c\u0545\u053e\u051a\u0545\u053b\u0554\u0529\u0512\u0541\u052a\u050e\u0516\u0555\u052c\u0555\u0532\u054b\u0556\u0539\u051a\u054d\u0531\u0564\u055c\u052e\u053b\u055d\u053d", (byte) 21, 69);
						AddressFilter2.encryptedStrings[1] = MessageDecoder7.decode("\u042d\u0466\u0457\u046f\u0461\u0445\u043e\u0462\u045e\u044b\u042e\u0457\u0441\u043a\u0443\u044d\u045e\u045c\u045e\u043c\u044f\u046f\u0481\u0458\u0477\u0442\u047e\u0446\u048a\u047f\u0446\u0480\u0477\u046c\u0486\u0482\u0467\u047b\u047d\u044e\u0469\u0488\u0491\u045c", (byte) 21, 68);
						AddressFilter2.encryptedStrings[2] = ErrorMessageDecoder.decode("\u00ef\u0102\u0112\u0104\u011d\u0116\u00f2\u011d\u0113\u012c\u0100\u00ea\u00f8\u0119\u012e\u012f\u0103\u011e\u012f\u0112\u0102\u0135\u0130\u0115\u00fa\u0136\u0126\u013c\u0132\u013c\u0110\u0121", (byte) 21, 66);
						AddressFilter2.encryptedStrings[3] = StringCipherBeta.decode("\u050a\u0543\u0534\u054c\u053e\u0522\u051b\u053f\u053b\u0528\u050b\u0534\u051e\u0517\u0520\u052a\u053b\u0539\u053b\u0519\u052c\u054c\u055e\u0535\u0554\u051f\u055b\u0523\u0567\u055c\u0523\u055d\u056b\u0569\u0566\u055c\u0546\u053d\u053d\u0546\u0547\u052c\u056e\u0539", (byte) 21, 69);
						AddressFilter2.encryptedStrings[4] = MessageDecoder8.decrypt("\u00ef\u0102\u0112\u0104\u011d\u0116\u00f2\u011d\u0113\u012c\u0102\u00fd\u0108\u0106\u0120\u00ea\u0110\u0126\u0112\u0126\u0101\u010d\u0131\u0135\u00f2\u0126\u011c\u010c\u0130\u010b\u0139\u0116", (byte) 21, 66);
						AddressFilter2.encryptedStrings[5] = StringCipherGamma.decode("\u042d\u0466\u0457\u046f\u0461\u0445\u043e\u0462\u045e\u044b\u042e\u0457\u0441\u043a\u0443\u044d\u045e\u045c\u045e\u043c\u044f\u046f\u0481\u0458\u0477\u0442\u047e\u0446\u048a\u047f\u0446\u0480\u047d\u048d\u046a\u046c\u0483\u0484\u045e\u048d\u046e\u0489\u0485\u045c", (byte) 21, 68);
						break block21;
					}
					case 2: {
						AddressFilter2.encryptedStrings[0] = DecoderOne.decode("\u00de\u0116\u00d6\u0104\u0116\u0114\u011a\u011f\u00e6\u0114\u0102\u012e\u010f\u0103\u0100\u0111\u011f\u0111\u00f3\u011e\u012a\u00ff\u00fc\u00fd", (byte) 21, 65);
						break block21;
					}
					case 4: {
						AddressFilter2.encryptedStrings[0] = MessageDecoder6.decode("\u0518\u050a\u0547\u0506\u052b\u052f\u054e\u0523\u0522\u0513\u0510\u0542\u0553\u0543\u0516\u0530\u0530\u055a\u052b\u053d\u0538\u0537\u0524\u0525", (byte) 21, 70);
					}
				}
				i++;
			}
		}
		catch (Throwable throwable) {
			// rethrow throws the original throwable as it is, without wrapping it in a new
			// exception.
			throw AddressFilter2.rethrow(throwable);
		}
	}

	/**
	 * Returns decrypted string 0 through call-site slot 0; the first call links the site and
	 * caches either the site or the LinkageError, so later calls reuse the site or throw the same
	 * error.
	 */
	private static String linkedString0(int index, long key) {
		CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
		if (cell == null) {
			try {
				// The bootstrap is invoked with this class's lookup, a one-character name and the
				// (int, long) -> String type, and site checks that the linked target has exactly
				// that type.
				cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
			} catch (LinkageError failure) {
				cell = CallSiteLinkage.keep(0, null, failure);
			}
		}

		try {
			// invokeExact needs the (int, long) -> String shape exactly, which decryptType
			// guarantees for this site.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * The unchecked cast to T lets a checked throwable escape without a throws clause; the
	 * declared RuntimeException return lets callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Builds (int, long) -> String, the type of a and the type that every string call site is
	 * linked and invoked with.
	 */
	private static MethodType decryptType() {
		Class<?>[] parameters = new Class<?>[2];
		parameters[0] = Integer.TYPE;
		parameters[1] = Long.TYPE;
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Builds (Lookup, String, MethodType) -> Object, which is the exact signature of c, so
	 * findStatic can locate it.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Slot 1 holds the handle to c, shared by all six string sites; it is looked up once and
	 * reused, and a lookup failure is cached so every later request throws the same error.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AddressFilter2.class, "c", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				// Reflective failures are turned into the matching LinkageError before caching, so
				// get() can throw them without a checked declaration.
				cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
			} catch (LinkageError failure) {
				cell = CallSiteLinkage.keep(1, null, failure);
			}
		}

		return (MethodHandle) cell.get();
	}

	/**
	 * Same linking and caching as linkedString0, using slot 2 and its own name.
	 */
	private static String linkedString1(int index, long key) {
		CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
			} catch (LinkageError failure) {
				cell = CallSiteLinkage.keep(2, null, failure);
			}
		}

		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme using slot 3, serving the prefix of the blocked-IP log line.
	 */
	private static String linkedString2(int index, long key) {
		CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
			} catch (LinkageError failure) {
				cell = CallSiteLinkage.keep(3, null, failure);
			}
		}

		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme using slot 4, serving the suffix of the blocked-IP log line.
	 */
	private static String linkedString3(int index, long key) {
		CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
			} catch (LinkageError failure) {
				cell = CallSiteLinkage.keep(4, null, failure);
			}
		}

		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme using slot 5, serving the prefix of the CHALLENGE log line.
	 */
	private static String linkedString4(int index, long key) {
		CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
			} catch (LinkageError failure) {
				cell = CallSiteLinkage.keep(5, null, failure);
			}
		}

		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme using slot 6, serving the suffix of the CHALLENGE log line.
	 */
	private static String linkedString5(int index, long key) {
		CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
			} catch (LinkageError failure) {
				cell = CallSiteLinkage.keep(6, null, failure);
			}
		}

		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * A once-set cell holding either a linked value or the LinkageError raised while linking it;
	 * slot 1 holds the bootstrap handle and slots 0 and 2 to 6 hold the string call sites.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// Only the first store into a slot wins; racing threads that lose still get back the
			// stored cell, so every caller of a slot sees one shared value or one shared error.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached failure is rethrown on every access instead of retrying the link.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}

			return this.value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
		 * whose target type equals args[2], the requested type.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}

				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				// Errors pass through unchanged; any other throwable from the bootstrap or from
				// the checks is wrapped in BootstrapMethodError.
				throw new BootstrapMethodError(thrown);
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
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as it
		 * is, otherwise NoSuchMethodException, NoSuchFieldException and IllegalAccessException get
		 * their matching error and anything else becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}

			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}

			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}

			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}

			// The cause is the original cause when there is one, otherwise the exception itself,
			// so the reflective detail is kept in the chain.
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as the outer rethrow, used so invokeExact's Throwable escapes
		 * each string accessor unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
