/*
 * Handles connection events for an anti-bot check, with each connection's state kept in a
 * BotCheckSession in the plugin's session registry. sendHelp registers the session and, in two
 * address-check modes, sends a PlayerInfoPacket carrying a random code. It also schedules status
 * lines for bots that hold a permission. checkCommand and sendMessage feed or refresh sessions
 * that are not yet verified. sendClose removes the session and, when a code was stored, sends its
 * collected figures as an EntryRecord, so a report depends on the success callback in sendHelp
 * having run first. Fixed texts come from siteString helpers that invoke lazily linked call sites
 * with an index and a seed; a decrypts and caches entries of encodedStrings, which are filled
 * during class initialization.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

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
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * sendMessage, checkCommand and sendClose each return early when the registry holds no session for
 * the connection; sendHelp is the handler that registers one.
 */
public class BotActionListener implements PlayerActionListener {
    /**
     * Supplies the registries, scheduler, packet handler holder and platform; it is set once in
     * the constructor and never reassigned.
     */
    private final AntiBotPlugin plugin;

    @Override
    public void sendMessage(BotConnection connection, String reason, int direction) {
        // Unknown connections and verified sessions are left untouched; only an unverified session
        // gets refreshFlagged, and reason and direction do not affect the outcome.
        BotCheckSession policy = plugin.getSessionRegistry().find(connection);
        if (policy == null) return;

        if (!policy.isVerified()) {
            policy.refreshFlagged();
        }
    }

    /**
     * Returns null on every path, so its only effect is recording the input into an unverified
     * session.
     */
    @Override
    public @Nullable OptionalString checkCommand(BotConnection connection, String input, boolean s) {
        BotCheckSession policy = plugin.getSessionRegistry().find(connection);
        if (policy == null) return null;

        if (policy.isVerified()) {
            return null;
        }
        // Null or empty input is dropped here, and the next check drops input longer than
        // maxNameLength, so recordMessage only receives strings of 1 to maxNameLength characters.
        if ((input == null || input.isEmpty())) {
            return null;
        }
        if (input.length() > maxNameLength) return null;
        // The boolean flag is passed through to the session unchanged.
        policy.recordMessage(input, s);
        return null;
    }

    @Override
    public void sendClose(BotConnection connection) {
        // track runs before the lookup, so the connection is tracked even when no session exists
        // for it.
        plugin.getSessionManager().track(connection);
        // The session is taken out of the registry at this point; everything below reads the
        // removed object.
        BotCheckSession policy = plugin.getSessionRegistry().remove(connection);
        if (policy == null) return;

        // In this class the code is set only in the success callback of sendHelp, so a session
        // whose packet was never sent or never acknowledged returns here without a report.
        Integer code = policy.getCode();
        if (code == null) return;

        // The holder from dataFileExists() may yield null; without a handler nothing is sent.
        AntiBotPacketHandler handler = plugin.dataFileExists().get();
        if (handler == null) return;

        // A snapshot of the session taken at close: label, name, score, attempts, the four tracked
        // values and both counters; hasMarker != 0 turns the static int into the boolean argument.
        EntryRecord entry = new EntryRecord(
                code,
                policy.getLabel(),
                policy.getPlayerName(),
                hasMarker != 0,
                policy.getScore(),
                policy.getAttempts(),
                policy.getChatFilter().getValue(),
                policy.getDetector().getValue(),
                policy.getHistory().getValue(),
                policy.getAuxLog().getValue(),
                policy.getTotalCounter().get(),
                policy.getRetryCount().get()
        );
        // Sent with plain send, unlike the packet in sendHelp, so no callback runs for this
        // report.
        handler.getSession().send(new EntryListCodec(entry));
    }

    @Override
    public void sendHelp(BotConnection bot) {
        // Untracking happens only when isDataFileExists() is true; sendClose tracks the connection
        // again unconditionally.
        if (plugin.isDataFileExists()) {
            plugin.getSessionManager().untrack(bot);
        }

        // The AntiBotSession is looked up by host address rather than by connection, and register
        // ties the new per-connection BotCheckSession to it; the other handlers later find that
        // BotCheckSession by connection.
        String address = bot.getHostAddress2();
        AntiBotSession session = plugin.getSessionRegistry().find(address);
        BotCheckSession policy = plugin.getSessionRegistry().register(bot, session);

        Channel channel = plugin.getPriority().channelFor(bot);
        // A channel without the VALIDATED_KEY attribute gets refreshVerified and the method
        // returns, which skips the packet, the session flag updates and every scheduled message.
        if (channel.attr(ConnectionGuardHandler.VALIDATED_KEY).get() == null) {
            policy.refreshVerified();
            return;
        }

        // The code packet is sent only when the current mode equals modeA or modeB and a handler
        // is available; in every other case the flow goes straight to the session updates.
        int mode = AddressChecks.INSTANCE.getMode();
        if (mode == modeA || mode == modeB) {
            AntiBotPacketHandler handler = plugin.dataFileExists().get();
            if (handler != null) {
                // A fresh code for each call travels in the packet and, once acknowledged, is
                // stored on the session for sendClose to report.
                int code = RandomUtil.nextInt(randomBound);
                PlayerInfoPacket packet = new PlayerInfoPacket(code, policy.getLabel(), policy.getPlayerName());
                // bindSession must succeed before anything is sent: on NoSuchElementException a
                // command is sent to the bot and the method returns, so no packet goes out, no
                // code is stored and the session flags below are not touched.
                try {
                    plugin.getAuthData().bindSession(channel, policy);
                }
                catch (NoSuchElementException ex) {
                    bot.sendCommand(siteString0(indexD, keyE ^ keyF));
                    return;
                }
                // The code is stored asynchronously and only on success; a close that happens
                // before the callback runs finds no code and sends no report.
                handler.getSession().sendWithCallback(packet, success -> {
                    if (success) {
                        policy.setCode(code);
                    }
                });
            }
        }

        // These two updates run for every validated connection, whether or not a packet was sent.
        session.clearLastUpdate();
        session.setEnabled(enabledFlag != 0);
        // Only bots holding the permission receive scheduled lines; which set they get depends on
        // whether the verdict is already ready at this moment.
        ConnectionStateSession holder = plugin.getCaptchaGenerator();
        if (bot.hasPermission(siteString1(indexH, keyI ^ keyJ))) {
            if (holder.getVerdict().isReady()) {
                // The task runs after timeoutSeconds; it checks the connection and readiness again
                // and reads the verdict afresh, because both can change during the delay.
                plugin.getScheduler().schedule(asyncFlag != 0, () -> {
                    if (!bot.isConnected()) return;
                    SessionInfoPrimary data = holder.getVerdict();
                    if (!data.isReady()) return;
                    String reason = data.getMessage();
                    String timestamp = SizeFormatter.format(holder.getWindowStart(), CipherSupport.isCompact());
                    // The reason and the formatted window start go into the pairIndex0 and
                    // pairIndex1 slots of an array of pairArraySize, and each line LINE builds
                    // from it is sent raw.
                    Object[] args = new Object[pairArraySize];
                    args[pairIndex0] = reason;
                    args[pairIndex1] = timestamp;
                    CipherSupport.LINE.build(args).forEach(bot::sendRaw);
                }, timeoutSeconds, TimeUnit.SECONDS);
            } else {
                KickReason state = plugin.getCaptchaGenerator().getSnapshot();
                // The task is scheduled only when a snapshot exists and neither it nor its copy is
                // active; the copy fixes the values that will be shown, while the original is the
                // object the task marks with setActive.
                if (state == null) return;
                if (state.isActive()) return;
                KickReason stateCopy = state.copy();
                if (stateCopy.isActive()) return;
                // Scheduled with schedFlag as the flag argument and a delay of retrySeconds.
                plugin.getScheduler().schedule(schedFlag != 0, () -> {
                    if (!bot.isConnected()) return;
                    // setActive runs only when the bot is still connected, so after a disconnect
                    // the snapshot stays inactive and a later call can schedule again.
                    state.setActive(activeFlag != 0);

                    String reason = stateCopy.getContext().getMessage();
                    String text = SizeFormatter.format(stateCopy.getSeed(), CipherSupport.isCompact());
                    String start = SizeFormatter.format(stateCopy.getStartTime(), CipherSupport.isCompact());
                    String end = TextFormatter.format2(stateCopy.getEndTime());
                    String count = StringDecryptor5.formatValue(stateCopy.getCount());

                    // The five formatted values fill the slots argIndex0 to argIndex4 of an array
                    // of outputArgCount, and BLOCK turns them into the lines that are sent raw.
                    Object[] args = new Object[outputArgCount];
                    args[argIndex0] = reason;
                    args[argIndex1] = text;
                    args[argIndex2] = start;
                    args[argIndex3] = end;
                    args[argIndex4] = count;
                    CipherSupport
                            .BLOCK
                            .build(args)
                            .forEach(bot::sendRaw);

						// When the platform version equals expectedState the task ends here, which
						// skips both the category lines and the closing line.
						if (plugin.getPlatform().getVersion() == expectedState) {
							return;
						}

						// Each category sends five lines, and default covers any category not
						// listed; some index arguments are masked with & before use, and most
						// seeds are XORs of two keys.
						switch (CipherSupport.getCategory()) {
							case PLAY -> {
								bot.sendRaw(siteString2(indexY, keyZ ^ keyAa));
								bot.sendRaw(siteString3(indexAb, keyAc ^ keyAd));
								bot.sendRaw(siteString4(indexAe, keyAf ^ keyAg));
								bot.sendRaw(siteString5(indexAh, keyAi ^ keyAj));
								bot.sendRaw(siteString6(indexAk, keyAl ^ keyAm));
							}
							case INFO -> {
								bot.sendRaw(siteString7(indexAn & maskAo, keyAp));
								bot.sendRaw(siteString8(indexAq, keyAr));
								bot.sendRaw(siteString9(indexAs, keyAt ^ keyAu));
								bot.sendRaw(siteString10(indexAv & maskAw, keyAx));
								bot.sendRaw(siteString11(indexAy, keyAz ^ keyBa));
							}
							case NONE -> {
								bot.sendRaw(siteString12(indexBb, keyBc ^ keyBd));
								bot.sendRaw(siteString13(indexBe, keyBf ^ keyBg));
								bot.sendRaw(siteString14(indexBh, keyBi));
								bot.sendRaw(siteString15(indexBj & maskBk, keyBl));
								bot.sendRaw(siteString16(indexBm, keyBn));
							}
							default -> {
								bot.sendRaw(siteString17(indexBo, keyBp));
								bot.sendRaw(siteString18(indexBq & maskBr, keyBs));
								bot.sendRaw(siteString19(indexBt, keyBu));
								bot.sendRaw(siteString20(indexBv, keyBw ^ keyBx));
								bot.sendRaw(siteString21(indexBy & maskBz, keyCa));
							}
						}
						// The closing line follows whichever category branch ran.
						bot.sendRaw(siteString22(indexCb, keyCc ^ keyCd));
                }, retrySeconds, TimeUnit.SECONDS);
            }
        }
    }

	// Links each string call site to the decrypting method a(int, long).
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// asType adapts the found handle to the call-site type and MutableCallSite wraps it; any
		// lookup or adaptation failure becomes a RuntimeException whose message includes the
		// requested name and type, with the original as its cause.
		try {
			return new MutableCallSite(lookup.findStatic(BotActionListener.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecoderD.unscramble("", (byte) 0b100011, 0b1000011),
							BotActionListener.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(StringDecoderD.restore("", (byte) 0b100011, 0b1000110) + name
					+ MessageDecoder.unmask("", (byte) 0b100011, 0b1000100)
					+ type.toString(), e);
		}
	}

	/**
	 * Only stores the plugin; the handlers work once the plugin's registries and services are
	 * available.
	 */
	public BotActionListener(AntiBotPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * These constants are set in the static initializer, except modeA at its declaration; they
	 * supply the modes, delays, array slots, flags and the index and seed pairs handed to the
	 * siteString helpers.
	 */
	private final static int modeB;
	private final static long keyBw;
	private final static int indexAe;
	private final static long keyBn;
	private final static long keyE;
	private final static long keyZ;
	private final static int indexAh;
	private final static int indexH;
	private final static long keyAl;
	private final static long keyBc;
	private final static int indexCb;
	private final static int indexAv;
	private final static int maskAw;
	private final static int outputArgCount;
	private final static int indexAk;
	private final static int indexAy;
	private final static int asyncFlag;
	private final static int activeFlag;
	private final static long keyF;
	private final static int argIndex2;
	private final static int indexBv;
	private final static int indexD;
	private final static long keyBs;
	private final static int decodedCount;
	private final static long keyBp;
	private final static int indexAb;
	private final static int randomBound;
	private final static long keyAf;
	private final static int indexBq;
	private final static int pairArraySize;
	private final static int indexAs;
	private final static int indexY;
	private final static long timeoutSeconds;
	private final static int pairIndex0;
	private final static long keyAm;
	private final static int indexBt;
	private final static int indexBy;
	private final static long retrySeconds;
	private final static long keyBa;
	/**
	 * Not final: initEncryptedStrings assigns it before deriving the key.
	 */
	private static long cipherSeed;
	private final static long keyAr;
	private final static long keyAp;
	private final static int argIndex4;
	private final static long keyAx;
	private final static long keyAa;
	private final static int expectedState;
	private final static int maskBr;
	private final static int encodedCount;
	private final static long keyBf;
	/**
	 * Initialized at its declaration, which runs before the static block below because static
	 * initializers run in textual order.
	 */
	private final static int modeA = (1073741824 >>> 222 | 1073741824 << ~222 + 1) & ~0;
	private final static int maskAo;
	private final static int maxNameLength;
	private final static long keyBi;
	private final static long keyCa;
	private final static long keyAj;
	private final static int indexBe;
	private final static long keyBx;
	private final static long keyAd;
	private final static long keyAi;
	private final static long keyBg;
	private final static long keyBu;
	private final static int indexBm;
	private final static long keyBd;
	private final static int indexAn;
	private final static long keyAc;
	private final static long keyAg;
	private final static long keyJ;
	private final static int indexBj;
	private final static int indexBb;
	private final static long keyCd;
	private final static int argIndex3;
	private final static int argIndex1;
	private final static int indexAq;
	private final static long keyAz;
	private final static int hasMarker;
	private final static long keyCc;
	private final static int enabledFlag;
	private final static int argIndex0;
	private final static long keyI;
	private final static long keyAt;
	private final static int maskBk;
	private final static int schedFlag;
	private final static int indexBh;
	private final static long keyAu;
	private final static long keyBl;
	private final static int maskBz;
	private final static int pairIndex1;
	/**
	 * Cache with the same indices as encodedStrings; a fills a slot the first time that index is
	 * requested.
	 */
	private final static String[] decodedStrings;
	private static int indexBo;
	static {
		// Most values come from a 32-bit rotate right written as x >>> n | x << -n (or << ~n + 1,
		// which equals -n; Java uses only the low five bits of an int shift distance), or from
		// Integer.reverse / Long.reverse; & ~0 leaves a value unchanged.
		modeB = 4096 >>> 171 | 4096 << -171;
		randomBound = -8355841 >>> 215 | -8355841 << -215;
		indexD = Integer.reverse(0);
		// Many key pairs, such as keyE/keyF and keyI/keyJ, reverse the same two constants, so the
		// calls using them pass the same XOR seed and differ only by index.
		keyE = Long.reverse(-3356487963421661647L);
		keyF = Long.reverse(7926335344172072960L);
		enabledFlag = 128 >>> 71 | 128 << -71;
		indexH = (2097152 >>> 85 | 2097152 << -85) & ~0;
		keyI = Long.reverse(-3356487963421661647L);
		keyJ = Long.reverse(7926335344172072960L);
		asyncFlag = (262144 >>> 82 | 262144 << -82) & ~0;
		timeoutSeconds = Long.reverse(-6917529027641081856L);
		schedFlag = Integer.reverse(Integer.MIN_VALUE);
		retrySeconds = Long.reverse(-6917529027641081856L);
		hasMarker = Integer.reverse(Integer.MIN_VALUE);
		maxNameLength = Integer.reverse(8388608);
		activeFlag = (16777216 >>> 216 | 16777216 << ~216 + 1) & ~0;
		outputArgCount = Integer.reverse(-1610612736);
		argIndex0 = Integer.reverse(0);
		argIndex1 = Integer.reverse(Integer.MIN_VALUE);
		argIndex2 = 512 >>> 72 | 512 << ~72 + 1;
		argIndex3 = (12288 >>> 44 | 12288 << -44) & ~0;
		argIndex4 = Integer.reverse(536870912);
		expectedState = Integer.reverse(-1879048192);
		indexY = (8388608 >>> 150 | 8388608 << -150) & ~0;
		keyZ = Long.reverse(-3356487963421661647L);
		keyAa = Long.reverse(7926335344172072960L);
		indexAb = Integer.reverse(-1073741824);
		keyAc = Long.reverse(-3356487963421661647L);
		keyAd = Long.reverse(7926335344172072960L);
		indexAe = 1073741824 >>> 60 | 1073741824 << ~60 + 1;
		keyAf = Long.reverse(-3356487963421661647L);
		keyAg = Long.reverse(7926335344172072960L);
		indexAh = Integer.reverse(-1610612736);
		keyAi = Long.reverse(-3356487963421661647L);
		keyAj = Long.reverse(7926335344172072960L);
		indexAk = Integer.reverse(1610612736);
		keyAl = Long.reverse(-3356487963421661647L);
		keyAm = Long.reverse(7926335344172072960L);
		indexAn = Integer.reverse(-536870912);
		maskAo = Integer.reverse(-1);
		keyAp = Long.reverse(-4653524656104364495L);
		indexAq = (536870912 >>> 218 | 536870912 << -218) & ~0;
		keyAr = Long.reverse(-4653524656104364495L);
		indexAs = 576 >>> 38 | 576 << ~38 + 1;
		keyAt = Long.reverse(-3356487963421661647L);
		keyAu = Long.reverse(7926335344172072960L);
		indexAv = Integer.reverse(1342177280);
		maskAw = Integer.reverse(-1);
		keyAx = Long.reverse(-4653524656104364495L);
		indexAy = Integer.reverse(-805306368);
		keyAz = Long.reverse(-3356487963421661647L);
		keyBa = Long.reverse(7926335344172072960L);
		indexBb = Integer.reverse(805306368);
		keyBc = Long.reverse(-3356487963421661647L);
		keyBd = Long.reverse(7926335344172072960L);
		indexBe = Integer.reverse(-1342177280);
		keyBf = Long.reverse(-3356487963421661647L);
		keyBg = Long.reverse(7926335344172072960L);
		indexBh = (469762048 >>> 217 | 469762048 << -217) & ~0;
		keyBi = Long.reverse(-4653524656104364495L);
		indexBj = (30 >>> 225 | 30 << ~225 + 1) & ~0;
		maskBk = Integer.reverse(-1);
		keyBl = Long.reverse(-4653524656104364495L);
		indexBm = (134217728 >>> 151 | 134217728 << ~151 + 1) & ~0;
		keyBn = Long.reverse(-4653524656104364495L);
		indexBo = 1114112 >>> 144 | 1114112 << -144;
		keyBp = Long.reverse(-4653524656104364495L);
		indexBq = Integer.reverse(1207959552);
		maskBr = (-1 >>> 30 | -1 << -30) & ~0;
		keyBs = Long.reverse(-4653524656104364495L);
		indexBt = (39845888 >>> 149 | 39845888 << ~149 + 1) & ~0;
		keyBu = Long.reverse(-4653524656104364495L);
		indexBv = 163840 >>> 109 | 163840 << -109;
		keyBw = Long.reverse(-3356487963421661647L);
		keyBx = Long.reverse(7926335344172072960L);
		indexBy = (44040192 >>> 53 | 44040192 << ~53 + 1) & ~0;
		maskBz = (-1 >>> 66 | -1 << -66) & ~0;
		keyCa = Long.reverse(-4653524656104364495L);
		indexCb = Integer.reverse(1744830464);
		keyCc = Long.reverse(-3356487963421661647L);
		keyCd = Long.reverse(7926335344172072960L);
		pairArraySize = (32768 >>> 238 | 32768 << -238) & ~0;
		pairIndex0 = (0 >>> 109 | 0 << ~109 + 1) & ~0;
		pairIndex1 = Integer.reverse(Integer.MIN_VALUE);
		decodedCount = (368 >>> 132 | 368 << ~132 + 1) & ~0;
		encodedCount = Integer.reverse(-402653184);
		// Both arrays must exist before initEncryptedStrings runs, because it writes into
		// encodedStrings and a reads decodedStrings.
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		initEncryptedStrings();
	}

	// Decrypts the string stored at the given index once and caches the result.
	private static String a(int i, long h) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key is h XORed with two constants, but it matters only on the first request for
		// index i; after that the cached text is returned whatever h is.
		long k = h ^ 0b1110110 ^ 0xecc3e70cb6c637f3L;
		if (decodedStrings[i] == null) {
			javax.crypto.Cipher d;
			javax.crypto.SecretKeyFactory f;
			try {
				// Failure to obtain either engine becomes a RuntimeException, with its message
				// taken from ConfigStringDecoder.
				d = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				f = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(ConfigStringDecoder.reveal("",(byte)0b1011111,0b1000101));
			}
			// Bytes are taken from the most significant end: idx 0 keeps bits 63 to 56, and idx 1
			// first shifts left by 8 and then keeps the top byte. For example, k =
			// 0x0102030405060708 gives bytes 01, 02, … 08.
			byte[] keyBytes = new byte[8];
			for (int idx = 0; idx < 8; idx++) {
				keyBytes[idx] = (byte) (k << (idx * 8) >>> 56);
			}
			// The eight bytes become a DESKeySpec and the IV is a separate eight-byte array;
			// errors from init or doFinal propagate as the checked exceptions declared on this
			// method.
			d.init(javax.crypto.Cipher.DECRYPT_MODE, f.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			// The stored entry is Base64 text: it is decoded, decrypted and read as UTF-8, and the
			// result is cached so this work happens once per index.
			decodedStrings[i] = new String(d.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
		}
		return decodedStrings[i];
	}

	private static final String[] encodedStrings;
	private static void initEncryptedStrings() {
		try {
			// cipherSeed is assigned here, inside the method that uses it, and h is derived from
			// it with the same constant that a uses.
			cipherSeed = -8330244304134285685L;
			long h = cipherSeed ^ 0xecc3e70cb6c637f3L;
			javax.crypto.Cipher d = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

			// Same byte layout as in a: the most significant byte of h comes first.
			byte[] keyBytes = new byte[8];
			for (int idx = 0; idx < 8; idx++) {
				keyBytes[idx] = (byte) (h << (idx * 8) >>> 56);
			}
			d.init(javax.crypto.Cipher.DECRYPT_MODE, f.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			// The bound -0b000+1 equals 1, so the loop body runs once with g = 0, and case 0 is
			// the one that fills entries 0 through 22.
			for (int g = 0; g < -0b000+1; g++) {
				switch (g) {
					case 0b0:
						// Each entry comes from a helper call with the same byte argument and a
						// selector value; the stored text is the Base64 input that a decrypts
						// later.
						encodedStrings[0b0] = StringDecoderB.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b1] = StringDecoderB2.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b10] = StringDecoderD.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b11] = StringDecoderB4.decode("",(byte)0b11101,0b1000001);
						encodedStrings[0b100] = StringDecoderC2.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b101] = StringDecoder14.unscramble("",(byte)0b11101,0b1000011);
						encodedStrings[0b110] = StringDecoder14.unscramble("",(byte)0b11101,0b1000011);
						encodedStrings[0b111] = StringDecoderA.unscramble("",(byte)0b11101,0b1000011);
						encodedStrings[0b1000] = ConfigStringDecoder.restore("",(byte)0b11101,0b1000110);
						encodedStrings[0b1001] = StringDecoderF.decode("",(byte)0b11101,0b1000001);
						encodedStrings[0b1010] = StringDecoderJ.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b1011] = StringDecoderD2.restore("",(byte)0b11101,0b1000110);
						encodedStrings[0b1100] = StringDecoderB3.unscramble("",(byte)0b11101,0b1000011);
						encodedStrings[0b1101] = ChatStrings.decode("",(byte)0b11101,0b1000001);
						encodedStrings[0b1110] = StringDecoderH.reveal("",(byte)0b11101,0b1000101);
						encodedStrings[0b1111] = StringDecoderF2.reveal("",(byte)0b11101,0b1000101);
						encodedStrings[0b10000] = StringDecoderC2.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b10001] = StringCipherB.unscramble("",(byte)0b11101,0b1000011);
						encodedStrings[0b10010] = StringDecoderB2.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b10011] = StringDecoderB2.reveal("",(byte)0b11101,0b1000101);
						encodedStrings[0b10100] = ChatStrings.restore("",(byte)0b11101,0b1000110);
						encodedStrings[0b10101] = StringDecoderB.restore("",(byte)0b11101,0b1000110);
						encodedStrings[0b10110] = StringDecoderD.unmask("",(byte)0b11101,0b1000100);
						break;
					case 0b1:
						encodedStrings[0b0] = CipherStringDecoder.unscramble("",(byte)0b11101,0b1000011);
						encodedStrings[0b1] = ConfigStringDecoder.unscramble("",(byte)0b11101,0b1000011);
						encodedStrings[0b10] = StringTableDecoder.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b11] = StringDecoderF2.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b100] = StringDecoderD2.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b101] = StringDecoderJ.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b110] = StringDecoderD.reveal("",(byte)0b11101,0b1000101);
						encodedStrings[0b111] = StringDecoderE2.unscramble("",(byte)0b11101,0b1000011);
						encodedStrings[0b1000] = StringCipherB.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b1001] = StringDecoderC2.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b1010] = CipherDecoder.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b1011] = DescriptorDecoder.reveal("",(byte)0b11101,0b1000101);
						encodedStrings[0b1100] = CipherStringDecoder.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b1101] = StringDecoder13.restore("",(byte)0b11101,0b1000110);
						encodedStrings[0b1110] = StringDecoder13.reveal("",(byte)0b11101,0b1000101);
						encodedStrings[0b1111] = StringDecoder13.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b10000] = StringDecoderB4.unmask("",(byte)0b11101,0b1000100);
						encodedStrings[0b10001] = StringDecoderC.decode("",(byte)0b11101,0b1000001);
						encodedStrings[0b10010] = StringDecoderE2.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b10011] = StringDecoderC.decode("",(byte)0b11101,0b1000001);
						encodedStrings[0b10100] = StringDecoderC2.decipher("",(byte)0b11101,0b1000010);
						encodedStrings[0b10101] = StringDecoderB4.reveal("",(byte)0b11101,0b1000101);
						encodedStrings[0b10110] = StringDecoderD.unscramble("",(byte)0b11101,0b1000011);
						break;
					case 0b10:
						encodedStrings[0b0] = StringTableDecoder.decipher("",(byte)0b11101,0b1000010);
						break;
					case 0b100:
						encodedStrings[0b0] = StringDecoderD2.restore("",(byte)0b11101,0b1000110);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// Any failure, checked or not, is rethrown unchanged through sneakyThrow, so class
			// initialization fails instead of leaving the array partly filled.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * The cast to T is erased at runtime, so the original Throwable is thrown as is without being
	 * declared; the RuntimeException return type only lets callers write throw sneakyThrow(x), and
	 * the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Cell 0 caches either the linked call site or the LinkageError raised while linking it, so
	 * linking is tried once and a failure is rethrown by get() on every later call.
	 */
	private static String siteString0(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact requires the exact type (int, long)String, which is why both the
			// argument types and the cast to String match stringSiteType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			// pass rethrows whatever the target throws, including the checked exceptions of a,
			// without wrapping.
			throw BootstrapLinkage.pass(thrown);
		}
	}

	/**
	 * The handle is cached in cell 1 and shared by all siteString helpers; a
	 * ReflectiveOperationException is turned into a LinkageError by failure so that it can be
	 * cached and rethrown like the other cells.
	 */
	private static MethodHandle bootstrapHandle() {
		BootstrapLinkage l = BootstrapLinkage.cells.get(1);
		if (l == null) {
			try {
				l = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(BotActionListener.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException e) {
				l = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(e));
			} catch (final LinkageError e) {
				l = BootstrapLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle) l.get();
	}

	private static MethodType bootstrapType() {
		// Matches the (Lookup, String, MethodType) parameters and Object result of bootstrap.
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringSiteType() {
		// Matches the (int, long) parameters and String result of a, and the invokeExact calls in
		// every siteString helper.
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	/**
	 * From here on, siteStringN uses cell N + 1, because cell 1 holds the bootstrap handle; for
	 * example siteString1 uses cell 2.
	 */
	private static String siteString1(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString2(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString3(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString4(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString5(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(6, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString6(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(7, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern in cell 8; the returned text is what the INFO branch sends first.
	 */
	private static String siteString7(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(8, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString8(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(9, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString9(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(10, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString10(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(11, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString11(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(12, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString12(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(13);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(13, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString13(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(14);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(14, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString14(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(15);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(15, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString15(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(16);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(16, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString16(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(17);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(17, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString17(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(18);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(18, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString18(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(19);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(19, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(19, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString19(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(20);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(20, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(20, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString20(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(21);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(21, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(21, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	private static String siteString21(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(22);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(22, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(22, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	/**
	 * siteString22 uses cell 23, the last of the 24 cells, and supplies the closing line sent
	 * after every category branch.
	 */
	private static String siteString22(final int siteIndex, final long seed) {
		BootstrapLinkage linked = BootstrapLinkage.cells.get(23);
		if (linked == null) {
			try {
				linked = BootstrapLinkage.keep(23, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError error) {
				linked = BootstrapLinkage.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, seed);
		} catch (final Throwable thrown) {
			throw BootstrapLinkage.pass(thrown);
		}
	}

	/**
	 * A per-cell record holding either a linked value or the LinkageError that linking raised,
	 * never both, as the callers construct it.
	 */
	private static final class BootstrapLinkage {
		/**
		 * Twenty-four cells: 0 and 2 through 23 hold call sites for the siteString helpers, and 1
		 * holds the bootstrap handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<BootstrapLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(24);

		final Object value;
		final LinkageError error;

		BootstrapLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static BootstrapLinkage keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet lets only the first writer fill a cell; a thread that loses the race
			// discards its own record and returns the stored one, so all callers share one result.
			cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached failure is thrown again on each call instead of linking being retried.
			if (error != null) throw error;
			return value;
		}

		/**
		 * args are the lookup, the name and the expected MethodType, in that order; the result
		 * must be a CallSite whose target type equals args[2].
		 */
		static Object site(final MethodHandle target, final Object... args) {
			try {
				final Object site = target.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (final Error t) {
				// Errors pass through unchanged; any other throwable is wrapped in a
				// BootstrapMethodError.
				throw t;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle target, final Object... args) {
			try {
				// The target must take at least two parameters with a Lookup first; identity with
				// the class in args[2] then makes the result be returned as that type.
				if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
			} catch (final Error t) {
				throw t;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned directly; otherwise the exception type picks the error:
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
		 * IncompatibleClassChangeError for anything else.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
			// The cause is the original's own cause when it has one, and otherwise the exception
			// itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as sneakyThrow: the erased cast to T lets a checked Throwable
		 * escape undeclared, and the method never returns.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}
	}

}
