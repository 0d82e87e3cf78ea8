/*
 * Installs connection-screening handlers into a Netty channel pipeline and, when AddressRules
 * enables it, a HAProxy PROXY-protocol decoder in front of them. inject first checks that the
 * pipeline holds a required named handler and skips channels that ChannelInitializerWrapper
 * already reports as injected. installHandlers then adds, replaces and appends handlers around
 * existing names, giving one ConnectionGuardHandler and the five collaborators passed to the
 * constructor to all of them. Every pipeline name and log text is produced at run time by the
 * decodeStringN methods, which go through per-slot cached call sites to the method that bootstrap
 * binds; that method decrypts a Base64 entry of encryptedStrings and caches the result in
 * decryptedStrings. The static initializer fills encryptedStrings before anything reads a name,
 * and only then sets the three public name constants.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProxyProtocolInjector {

    private final ByteCountingHandler config;
    /**
     * limiter and filter are handed to both AntiBotDecoder and PlayerSession, so those two
     * handlers share connection state through these objects.
     */
    private final ConnectionGuard limiter;
    private final ConnectionState filter;
    /**
     * logger goes to LegacyHandshakeDecoder and PlayerSession; tracker, below, goes only to
     * PlayerSession.
     */
    private final ConnectionChecker logger;
    private final ChannelResolver tracker;

    /**
     * Returns false only when the required handler is absent, so the caller can tell that the
     * channel is not ready yet. It returns true when the channel is already injected, when
     * installation succeeds, and also when installation throws, because the catch block only logs.
     */
    public boolean inject(Channel ch, SocketAddress socketAddr) {
        ChannelPipeline pipeline = ch.pipeline();
        // The name comes from string slot 0, since checkedNameIndex evaluates to 0. A missing
        // entry means the pipeline has not reached the stage these handlers attach to.
        if (pipeline.get(decodeString3(checkedNameIndex, checkedNameSeed)) == null) {
            return false;
        }
        // Guards against installing a second set of handlers on the same channel, which would also
        // make Netty's duplicate-name checks throw.
        if (ChannelInitializerWrapper.isInjected(ch)) {
            return true;
        }

        try {
            // The setting is read once, so the handler variant and the decoder step below always
            // agree even if the setting changes during the call.
            boolean proxyProtocol = AddressRules.proxyProtocolEnabled();
            if (proxyProtocol) {
                // installHandlers takes a ConnectionGuardHandler, so ConnectionGuardHandler2 is a
                // subtype of it and is chosen only in PROXY-protocol mode.
                installHandlers(pipeline, new ConnectionGuardHandler2(ch));
            } else {
                installHandlers(pipeline, new ConnectionGuardHandler(ch));
            }

            if (proxyProtocol) {
                // Any existing HAProxyMessageDecoder is removed first, so the pipeline never holds
                // two and its position is reset.
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }
                // The decoder is re-added when all proxies are trusted, when the peer address is
                // not an InetSocketAddress (so its IP cannot be checked), or when the peer IP is
                // on the trusted list. For an untrusted IPv4 or IPv6 peer the old decoder stays
                // removed and no PROXY header is parsed.
                if (AddressRules.trustAllProxies()
                        || !(socketAddr instanceof InetSocketAddress)
                        || AddressRules.isTrustedProxy(((InetSocketAddress) socketAddr).getAddress())) {
                    // addFirst puts the decoder ahead of every other handler, so it reads the
                    // PROXY header from the raw bytes before the later handlers see any data.
                    pipeline.addFirst(new HAProxyMessageDecoder());
                }
            }
        } catch (Throwable t) {
            // On any failure, builds a listing of the current handler names to log with the
            // throwable. Handlers added before the failing call stay in the pipeline, because
            // Netty applies each add or replace at once.
            StringBuilder pipelineSb = new StringBuilder();
            // formatIndex is 2^22 rotated right by 182 mod 32 = 22, which gives string slot 1. The
            // XOR of two seeds forms the key argument.
            String format = decodeString4(formatIndex, formatSeedH ^ formatSeedI);
            // counterStart evaluates to 0, so the first handler listed gets number 0.
            int i = counterStart;
            for (String key : pipeline.toMap().keySet()) {
                // separatorIndex is 2^21 rotated right by 180 mod 32 = 20, which gives slot 2. The
                // separator is written before every entry, including the first.
                pipelineSb.append(decodeString5(separatorIndex, separatorSeedL ^ separatorSeedM));
                // argArraySize (2^16 rotated right by 16) is 1 and argIndex is 0, so the format
                // gets exactly one argument, the running counter. For handlers named x and y the
                // entries are numbered 0 and 1, and each number is followed by its name.
                Object[] formatArgs = new Object[argArraySize];
                formatArgs[argIndex] = i++;
                pipelineSb.append(String.format(format, formatArgs)).append(key);
            }
            // prefixIndex is 48 rotated right by 4, which gives slot 3. The error is logged and
            // the method still returns true.
            ErrorLogger.error(decodeString6(prefixIndex, longSlotQ ^ prefixSeedR) + pipelineSb, t);
        }

        return true;
    }

    /**
     * Set in the static initializer from string slots 18, 19 and 20, after initStrings has filled
     * the encrypted table.
     */
    public static final String HANDLER_NAME;
    public static final String DECODER_NAME;
    public static final String PIPELINE_NAME;

    /**
     * References are stored as given, with no null checks. A null would only surface when
     * installHandlers passes it into a handler.
     */
    public ProxyProtocolInjector(ByteCountingHandler traffic, ConnectionGuard connectionLimiter, ConnectionState connectionFilter, ConnectionChecker proxyLogger, ChannelResolver accountLinker) {
        config = traffic;
        limiter = connectionLimiter;
        filter = connectionFilter;
        logger = proxyLogger;
        tracker = accountLinker;
    }

    /**
     * Netty's addBefore, addAfter and replace throw if the named base handler is absent or the new
     * name is already taken. Such an exception propagates to inject's catch, and later steps are
     * then skipped.
     */
    private void installHandlers(ChannelPipeline pipeline, ConnectionGuardHandler handler) {
        // Three handlers are chained in: the shared byte counter, the per-channel guard handler
        // and the shared EncryptedStringHandler.INSTANCE. Each is placed before a named base
        // handler and gets its own decoded name.
        pipeline.addBefore(decodeString11(intSlotT & intSlotU, longSlotV), decodeString12(intSlotW, longSlotX), config)
                .addBefore(decodeString9(intSlotY, longSlotZ ^ longSlotAa), decodeString10(intSlotAb, longSlotAc ^ longSlotAd), handler)
                .addBefore(decodeString7(intSlotAe & intSlotAf, longSlotAg), decodeString8(intSlotAh & intSlotAi, longSlotAj), EncryptedStringHandler.INSTANCE);

        // The base handler for LegacyHandshakeDecoder depends on whether the handler named in slot
        // 14 exists, which lets the same code work with either pipeline layout. intSlotAv is 0, so
        // the decoder's boolean argument is false.
        pipeline.addBefore(pipeline.get(decodeString13(intSlotAk & intSlotAl, longSlotAm)) != null ? decodeString14(intSlotAn, longSlotAo ^ longSlotAp) : decodeString15(intSlotAq, longSlotAr),
                decodeString16(intSlotAs & intSlotAt, longSlotAu),
                new LegacyHandshakeDecoder(handler, logger, intSlotAv != 0, null));
        // Swaps an existing named handler for AntiBotDecoder under a new name; Netty's replace
        // throws if the old name is not present.
        pipeline.replace(decodeString17(intSlotAw, longSlotAx ^ longSlotAy), decodeString18(intSlotAz & intSlotBa, longSlotBb),
                new AntiBotDecoder(handler, limiter, filter));
        // PlayerSession goes directly after the named handler. intSlotBi is 0, so its boolean
        // argument is false.
        pipeline.addAfter(decodeString19(intSlotBc & intSlotBd, longSlotBe), decodeString20(intSlotBf, longSlotBg ^ longSlotBh),
                new PlayerSession(handler, limiter, filter, logger, tracker, intSlotBi != 0));
    }

    // Bootstrap for the string call sites: binds them to the static decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target method's name and descriptor are built at run time. asType adapts the
            // found handle to the requested call-site type, which is (int, long) → String for
            // every decodeStringN, and MutableCallSite wraps it.
            return new MutableCallSite(lookup.findStatic(ProxyProtocolInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralDecoderNine.decode("", (byte) 34, 65), ProxyProtocolInjector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the call-site name and type.
            throw new RuntimeException(LiteralDecoderSeven.reveal("", (byte) 34, 68) + name + ErrorMessages.unpack("", (byte) 34, 70) + type.toString(), e);
        }
    }

    /**
     * The pattern x >>> n | x << -n (where ~n + 1 equals -n) rotates x right by n mod 32, and & ~0
     * leaves the value unchanged. For x = 0 the result is 0 for any n.
     */
    private static int checkedNameIndex = (0 >>> 103 | 0 << ~103 + 1) & ~0;
    private static long checkedNameSeed = Long.reverse(1068716754415250619L);
    private static int missingHandlerResult = (0 >>> 176 | 0 << -176) & ~0;
    /**
     * 8192 is 2^13, and rotating right by 45 mod 32 = 13 gives 1.
     */
    private static int alreadyInjectedResult = 8192 >>> 45 | 8192 << -45;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1.
     */
    private static int handlerCount = Integer.reverse(Integer.MIN_VALUE);
    private static int handlerSlot = 0 >>> 22 | 0 << ~22 + 1;
    /**
     * Gives 1: see the trace at the format lookup in inject.
     */
    private static int formatIndex = 4194304 >>> 182 | 4194304 << ~182 + 1;
    private static long formatSeedH = Long.reverse(-2101817383253578565L);
    private static long formatSeedI = Long.reverse(-1441151880758558720L);
    private static int counterStart = (0 >>> 1 | 0 << -1) & ~0;
    /**
     * Gives 2 (2^21 rotated right by 20).
     */
    private static int separatorIndex = (2097152 >>> 180 | 2097152 << -180) & ~0;
    private static long separatorSeedL = Long.reverse(-2101817383253578565L);
    private static long separatorSeedM = Long.reverse(-1441151880758558720L);
    /**
     * Gives 1 (2^16 rotated right by 16).
     */
    private static int argArraySize = (65536 >>> 176 | 65536 << -176) & ~0;
    private static int argIndex = (0 >>> 129 | 0 << ~129 + 1) & ~0;
    /**
     * Gives 3 (48 >>> 4 = 3, and the left part is shifted out).
     */
    private static int prefixIndex = (48 >>> 4 | 48 << ~4 + 1) & ~0;
    private static long longSlotQ = Long.reverse(-2101817383253578565L);
    private static long prefixSeedR = Long.reverse(-1441151880758558720L);
    private static int acceptedResult = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Each index paired with & uses a second operand that is all ones (Integer.reverse(-1) or a
     * rotation of -1), so the AND returns the first operand. For example,
     * Integer.reverse(536870912) moves bit 29 to bit 2, giving index 4.
     */
    private static int intSlotT = Integer.reverse(536870912);
    private static int intSlotU = Integer.reverse(-1);
    /**
     * The long values are bit-reversed seeds passed as the key argument. Some pairs are XORed at
     * the call site, so the key depends on both fields of the pair.
     */
    private static long longSlotV = Long.reverse(1068716754415250619L);
    private static int intSlotW = Integer.reverse(-1610612736);
    private static long longSlotX = Long.reverse(1068716754415250619L);
    private static int intSlotY = 3 >>> 223 | 3 << -223;
    private static long longSlotZ = Long.reverse(-2101817383253578565L);
    private static long longSlotAa = Long.reverse(-1441151880758558720L);
    private static int intSlotAb = (224 >>> 197 | 224 << ~197 + 1) & ~0;
    private static long longSlotAc = Long.reverse(-2101817383253578565L);
    private static long longSlotAd = Long.reverse(-1441151880758558720L);
    private static int intSlotAe = (2048 >>> 8 | 2048 << ~8 + 1) & ~0;
    private static int intSlotAf = -1 >>> 164 | -1 << ~164 + 1;
    private static long longSlotAg = Long.reverse(1068716754415250619L);
    private static int intSlotAh = 72 >>> 163 | 72 << ~163 + 1;
    private static int intSlotAi = Integer.reverse(-1);
    private static long longSlotAj = Long.reverse(1068716754415250619L);
    private static int intSlotAk = (10240 >>> 42 | 10240 << ~42 + 1) & ~0;
    private static int intSlotAl = (-1 >>> 143 | -1 << ~143 + 1) & ~0;
    private static long longSlotAm = Long.reverse(1068716754415250619L);
    private static int intSlotAn = -1342177280 >>> 28 | -1342177280 << -28;
    private static long longSlotAo = Long.reverse(-2101817383253578565L);
    private static long longSlotAp = Long.reverse(-1441151880758558720L);
    private static int intSlotAq = Integer.reverse(805306368);
    private static long longSlotAr = Long.reverse(1068716754415250619L);
    private static int intSlotAs = (54525952 >>> 54 | 54525952 << -54) & ~0;
    private static int intSlotAt = (-1 >>> 228 | -1 << -228) & ~0;
    private static long longSlotAu = Long.reverse(1068716754415250619L);
    /**
     * 0, so LegacyHandshakeDecoder receives false.
     */
    private static int intSlotAv = (0 >>> 169 | 0 << ~169 + 1) & ~0;
    private static int intSlotAw = Integer.reverse(1879048192);
    private static long longSlotAx = Long.reverse(-2101817383253578565L);
    private static long longSlotAy = Long.reverse(-1441151880758558720L);
    private static int intSlotAz = Integer.reverse(-268435456);
    private static int intSlotBa = Integer.reverse(-1);
    private static long longSlotBb = Long.reverse(1068716754415250619L);
    private static int intSlotBc = (16384 >>> 10 | 16384 << ~10 + 1) & ~0;
    private static int intSlotBd = (-1 >>> 55 | -1 << -55) & ~0;
    private static long longSlotBe = Long.reverse(1068716754415250619L);
    private static int intSlotBf = Integer.reverse(-2013265920);
    private static long longSlotBg = Long.reverse(-2101817383253578565L);
    private static long longSlotBh = Long.reverse(-1441151880758558720L);
    /**
     * 0, so PlayerSession receives false.
     */
    private static int intSlotBi = 0 >>> 223 | 0 << -223;
    /**
     * Integer.reverse of 0xA8000000 sets bits 0, 2 and 4, which gives 21. This is the size of both
     * string tables and matches indices 0 to 20 filled by initStrings.
     */
    private static int intSlotBj = Integer.reverse(-1476395008);
    private static int intSlotBk = Integer.reverse(-1476395008);
    private static int intSlotBl = Integer.reverse(1207959552);
    private static int intSlotBm = -1 >>> 113 | -1 << ~113 + 1;
    private static long longSlotBn = Long.reverse(1068716754415250619L);
    private static int intSlotBo = Integer.reverse(-939524096);
    private static long longSlotBp = Long.reverse(1068716754415250619L);
    private static int intSlotBq = Integer.reverse(671088640);
    private static long longSlotBr = Long.reverse(-2101817383253578565L);
    private static long longSlotBs = Long.reverse(-1441151880758558720L);
    /**
     * Base key for initStrings. It is XORed with the same 64-bit constant that the decryption
     * method applies to each call's key.
     */
    private static long cipherKeyLong = -2506334506628469945L;
    /**
     * Lazily filled cache of plain strings, indexed like encryptedStrings; a null entry means not
     * yet decrypted.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled once by initStrings; the decryption method reads them by index.
     */
    private static String[] encryptedStrings;

    static {
        // Both arrays must exist before initStrings runs, because initStrings writes into
        // encryptedStrings directly.
        decryptedStrings = new String[intSlotBj];
        encryptedStrings = new String[intSlotBk];
        // Must run before the three name assignments below, since every decodeStringN call reads
        // from encryptedStrings.
        initStrings();
        // intSlotBl is Integer.reverse(0x48000000), which sets bits 1 and 4 and gives 18;
        // intSlotBm is all ones. DECODER_NAME below uses 19 and PIPELINE_NAME uses 20 by the same
        // reversal.
        HANDLER_NAME = decodeString0(intSlotBl & intSlotBm, longSlotBn);
        DECODER_NAME = decodeString1(intSlotBo, longSlotBp);
        PIPELINE_NAME = decodeString2(intSlotBq, longSlotBr ^ longSlotBs);
    }

    // Decrypts the string at the given index once and caches it; found by name from bootstrap.
    private static String a(int stringIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is XORed with two constants before use. Different call sites can
        // therefore pass different seeds, as long as the derived key decrypts that slot.
        key ^= 0x37;
        key ^= 0x42371cb4e67c645eL;
        // Only the first call for a given index decrypts. Later calls return the cached string and
        // ignore the key argument.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // A fresh Cipher and key factory are created on each cache miss. A failure to
                // obtain them is reported as a RuntimeException with a decoded message.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageTextD.unpack("", (byte) 39, 70));
            }
            // Splits the 64-bit key into 8 big-endian bytes: byte 0 is the top byte, and byte i
            // comes from shifting left by 8*i and keeping the top 8 bits. For example,
            // 0x0102030405060708 becomes {1,2,3,4,5,6,7,8}.
            byte[] key8 = new byte[8];
            key8[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                key8[i] = (byte) (key << i * 8 >>> 56);
            }
            // The key bytes go through DESKeySpec and the IV is eight zero bytes, so decryption
            // depends only on the derived key and the stored ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. A wrong
            // key or corrupt entry throws a padding or block-size exception out of this method.
            decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    private static void initStrings() {
        try {
            // The key is derived the same way as in the decryption method, XOR with the shared
            // constant then big-endian bytes, so both sides use one DESKeySpec layout.
            long key = cipherKeyLong;
            key ^= 0x42371cb4e67c645eL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key8 = new byte[8];
            key8[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                key8[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            // srcLen is 1, so the loop body runs once with i = 0 and the case 0 block fills
            // indices 0 to 20.
            for (int i = 0, srcLen = 1; i < srcLen; i++) {
                switch (i) {
                    case 0: {
                        // Each entry is the result of a helper call with the same byte argument
                        // 121. Entries 0 to 20 map one-to-one to the string slots used throughout
                        // the class.
                        encryptedStrings[0] = LiteralDecoderFive.unscramble("", (byte) 121, 67);
                        encryptedStrings[1] = LiteralDecoderTwo.decode("", (byte) 121, 65);
                        encryptedStrings[2] = MessageTextX.decode("", (byte) 121, 65);
                        encryptedStrings[3] = StringDecoderG.restore("", (byte) 121, 69);
                        encryptedStrings[4] = StringDecoderG.unpack("", (byte) 121, 70);
                        encryptedStrings[5] = MessageTextG.unpack("", (byte) 121, 70);
                        encryptedStrings[6] = MessageDecoder.restore("", (byte) 121, 69);
                        encryptedStrings[7] = LiteralDecoderNine.reveal("", (byte) 121, 68);
                        encryptedStrings[8] = StringDecoderG.unpack("", (byte) 121, 70);
                        encryptedStrings[9] = ErrorMessages.unscramble("", (byte) 121, 67);
                        encryptedStrings[10] = ChannelDecoder.reveal("", (byte) 121, 68);
                        encryptedStrings[11] = LiteralDecoderSeven.unscramble("", (byte) 121, 67);
                        encryptedStrings[12] = StringDecoderD2.unscramble("", (byte) 121, 67);
                        encryptedStrings[13] = CipherDecoder.unscramble("", (byte) 121, 67);
                        encryptedStrings[14] = DescriptorDecoder.decode("", (byte) 121, 65);
                        encryptedStrings[15] = LiteralDecoderFive.unscramble("", (byte) 121, 67);
                        encryptedStrings[16] = StringDecoderA.restore("", (byte) 121, 69);
                        encryptedStrings[17] = StringDecoderF2.decode("", (byte) 121, 65);
                        encryptedStrings[18] = ErrorMessageDecoder.restore("", (byte) 121, 69);
                        encryptedStrings[19] = StringDecoderF2.unscramble("", (byte) 121, 67);
                        encryptedStrings[20] = LiteralDecoderTwo.restore("", (byte) 121, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageDecoder.unscramble("", (byte) 121, 67);
                        encryptedStrings[1] = LiteralDecoderNine.decode("", (byte) 121, 65);
                        encryptedStrings[2] = MessageTextD.decode("", (byte) 121, 65);
                        encryptedStrings[3] = StringDecoderL.unpack("", (byte) 121, 70);
                        encryptedStrings[4] = StringDecoderF2.reveal("", (byte) 121, 68);
                        encryptedStrings[5] = StringDecoderL.reveal("", (byte) 121, 68);
                        encryptedStrings[6] = LiteralDecoderTwo.unmask("", (byte) 121, 66);
                        encryptedStrings[7] = MessageTextQ.unmask("", (byte) 121, 66);
                        encryptedStrings[8] = StringDecoderF2.unpack("", (byte) 121, 70);
                        encryptedStrings[9] = LiteralDecoderFive.unpack("", (byte) 121, 70);
                        encryptedStrings[10] = MessageTextL.unmask("", (byte) 121, 66);
                        encryptedStrings[11] = MessageTextT.unscramble("", (byte) 121, 67);
                        encryptedStrings[12] = StringDecoderD2.decode("", (byte) 121, 65);
                        encryptedStrings[13] = LiteralDecoderTwo.unmask("", (byte) 121, 66);
                        encryptedStrings[14] = StringDecoderC.decode("", (byte) 121, 65);
                        encryptedStrings[15] = MessageTextX.unscramble("", (byte) 121, 67);
                        encryptedStrings[16] = LabelDecoder.reveal("", (byte) 121, 68);
                        encryptedStrings[17] = StringDecoderA.unscramble("", (byte) 121, 67);
                        encryptedStrings[18] = StringDecoderJ.decode("", (byte) 121, 65);
                        encryptedStrings[19] = ErrorDecoder2.reveal("", (byte) 121, 68);
                        encryptedStrings[20] = MessageTextV.unscramble("", (byte) 121, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = LiteralDecoderSeven.unscramble("", (byte) 121, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = LiteralDecoderOne.decode("", (byte) 121, 65);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows checked exceptions without declaring them. Thrown from the static
            // initializer, a non-Error becomes an ExceptionInInitializerError and the class cannot
            // be used afterwards.
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is erased and not checked, so the original throwable is
        // thrown unchanged. Callers write throw rethrow(x) only to satisfy the compiler, and that
        // throw is never reached.
        throw (T) thrown;
    }

    /**
     * Uses linkage cell 0. Each decodeStringN for N ≥ 1 uses cell N + 1, because cell 1 holds the
     * shared bootstrap handle.
     */
    private static String decodeString0(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                // Runs the bootstrap once for this slot. site checks that the returned CallSite's
                // type equals decodeType().
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(0, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                // A bootstrap failure is cached as well, so every later call to this method
                // rethrows the same LinkageError instead of retrying.
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs an exact (int, long) → String match, so the (String) cast and the
            // primitive argument types must stay as written.
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            // pass rethrows any throwable, checked or not, without wrapping; the throw keyword
            // here only satisfies the compiler.
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Lazily resolves and caches in cell 1 the static method handle with signature (Lookup,
     * String, MethodType) → Object, which every decodeStringN uses to build its call site.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                // The lookup is made from inside this class, so it can find private static
                // methods.
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(ProxyProtocolInjector.class, "", (MethodType) bootstrapType());
                linkageCell = LinkageCell.keep(1, methodHandle, (LinkageError) null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Lookup failures are turned into the matching LinkageError by failure and cached,
                // just like direct linkage errors.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        // get() rethrows the cached error if resolution failed.
        return (MethodHandle) linkageCell.get();
    }

    /**
     * Signature of an invokedynamic-style bootstrap: lookup, name and type in, call site out as
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type shared by all string slots: an int index and a long key, returning String.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2; supplies DECODER_NAME in the static initializer.
     */
    private static String decodeString1(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(2, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 3; supplies PIPELINE_NAME.
     */
    private static String decodeString2(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(3, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 4; supplies the name whose presence decides whether inject proceeds.
     */
    private static String decodeString3(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(4, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 5; supplies the format used to number handlers in the error listing.
     */
    private static String decodeString4(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(5);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(5, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 6; supplies the separator. It is called once per handler in the loop, but the call site
     * is linked only on the first call.
     */
    private static String decodeString5(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(6);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(6, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 7; supplies the error-log prefix.
     */
    private static String decodeString6(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(7);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(7, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 8; base name for the third addBefore in installHandlers.
     */
    private static String decodeString7(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(8);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(8, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 9; name given to EncryptedStringHandler.INSTANCE.
     */
    private static String decodeString8(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(9);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(9, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 10; base name for the guard handler's addBefore.
     */
    private static String decodeString9(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(10);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(10, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 11; name given to the guard handler.
     */
    private static String decodeString10(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(11);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(11, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 12; base name for the byte counter's addBefore.
     */
    private static String decodeString11(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(12);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(12, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 13; name given to the byte counter.
     */
    private static String decodeString12(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(13);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(13, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 14; the handler whose presence selects the base for LegacyHandshakeDecoder.
     */
    private static String decodeString13(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(14);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(14, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 15; base used when the slot 14 handler exists.
     */
    private static String decodeString14(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(15);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(15, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 16; base used when it does not.
     */
    private static String decodeString15(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(16);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(16, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 17; name given to LegacyHandshakeDecoder.
     */
    private static String decodeString16(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(17);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(17, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 18; the existing handler that replace swaps out.
     */
    private static String decodeString17(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(18);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(18, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 19; name given to AntiBotDecoder.
     */
    private static String decodeString18(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(19);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(19, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 20; the handler after which PlayerSession is added.
     */
    private static String decodeString19(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(20);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(20, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 21, the last of the 22 cells; name given to PlayerSession.
     */
    private static String decodeString20(int encryptedIndex, long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(21);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) decodeType());
                linkageCell = LinkageCell.keep(21, callSite, (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(encryptedIndex, seed);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Holds the one-time linkage result for a slot, either a value (a call site or method handle)
     * or the LinkageError that resolving it raised.
     */
    private static final class LinkageCell {
        /**
         * 22 cells: slot 0 for decodeString0, slot 1 for the bootstrap handle, and slots 2 to 21
         * for decodeString1 to decodeString20.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        static LinkageCell keep(int i, Object object, LinkageError linkageError) {
            // compareAndSet from null means the first thread to finish wins. Threads that resolve
            // the same slot at the same time drop their own result.
            cells.compareAndSet(i, null, new LinkageCell(object, linkageError));
            // Returns the stored cell rather than the new one, so all racing callers end up using
            // the same call site or error.
            return cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on every use, so a slot that failed once stays failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle methodHandle, Object... objects) {
            try {
                // objects holds the lookup, name and type, passed to the bootstrap in that order.
                Object object = methodHandle.invokeWithArguments(objects);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objects[2] is the requested MethodType. A call site of any other type is
                // rejected, because the later invokeExact would otherwise fail on each call.
                if (!((CallSite) object).getTarget().type().equals(objects[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                // Errors, including LinkageError, pass through unchanged. Anything else is wrapped
                // as BootstrapMethodError, matching how the JVM reports bootstrap failures.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... objects) {
            try {
                // Requires a bootstrap whose first of at least two parameters is a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // MethodHandles.identity on the class in objects[2] checks that the bootstrap
                // result is of that class, or converts a boxed value to it, before returning it.
                return MethodHandles.identity((Class<?>) objects[2]).invoke(methodHandle.invokeWithArguments(objects));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as-is, so the original error type is kept.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // Defaults to IncompatibleClassChangeError. The checks below pick a closer subtype for
            // access, missing-method and missing-field failures, and the last matching check wins.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself, so the stack trace still shows the root failure.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as rethrow above: the erased cast lets checked throwables
            // escape the decodeStringN methods unwrapped.
            throw (T) throwable;
        }
    }
}
