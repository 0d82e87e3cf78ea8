/*
 * Installs anti-bot handlers and optional PROXY protocol decoding into a Netty channel pipeline.
 * installProxyHandler first checks that an expected handler is present and that the channel is not
 * excluded. addHandlers then inserts byte counting, a per-channel check handler, packet
 * unwrapping, a handshake decoder, a replacement decoder and a state handler; four of these share
 * one check object. When the PROXY protocol is enabled and the peer passes the trust test, an
 * HAProxyMessageDecoder goes at the pipeline head. Every pipeline name comes from a DES-decrypted
 * string table through lazily linked method-handle call sites cached in CallSiteLinker, so the
 * static initializer must finish before any decodeSite call.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProxyProtocolInstaller {

    /**
     * Evaluates to 21 in the static block (42 rotated right by 65, which is 1 modulo 32, giving
     * 21) and sizes decodedStrings, the per-slot cache that a fills.
     */
    private static int stringCount;

    /**
     * Assigned at the start of initStringTable; the DES key material there is this value XORed
     * with a fixed long.
     */
    private static long decryptKey;

    /**
     * Like every maskKey field, set only in the static block through Long.reverse and passed,
     * alone or XORed with a partner field, as the long argument of a decodeSite call.
     */
    private static long maskKey;

    private static long maskKeyB;

    private static int ordinalBase;

    /**
     * Evaluates to 0 and is the first number printed beside a handler name when
     * installProxyHandler logs a failure.
     */
    private static int connectionIndex;

    /**
     * The same instance is added to every channel's pipeline by addHandlers, so it is shared
     * across all channels this installer touches.
     */
    private final ByteCountingHandler config;

    private static long maskKeyAa;

    private static int portMask;

    private static long maskKeyQ;

    private static long maskKeyY;

    private static long maskKeyBLong;

    private static long maskKeyBb;

    private static long maskKeyAb;

    private static long maskKeyAp;

    /**
     * Like the other bitMask fields passed as the int argument of a decodeSite call, this is set
     * only in the static block from a constant rotate-and-mask expression.
     */
    private static int bitMaskK;

    private static long maskKeyBf;

    private static int bitMaskZ;

    /**
     * Evaluates to 1 (512 rotated right by 9 is 1, and clearing bit 9 leaves 1), so
     * installProxyHandler returns true for excluded channels.
     */
    private static int disabledFlag;

    private static long maskKeyAd;

    private static long maskKeyAy;

    private static long maskKeyBq;

    private static long maskKeyBk;

    private static int bitMaskG;

    private static long maskKeyM;

    private static int bitMaskBj;

    /**
     * Decoded once in the static block through call site cell 2; being final, it stays fixed after
     * class initialization.
     */
    public static final String PIPELINE_NAME;

    private static int bitMaskAx;

    /**
     * Handed to both HandshakeDecoder and StateHandler in addHandlers.
     */
    private final AntiBotChecker handlerFactory;

    /**
     * Decoded once in the static block through call site cell 3.
     */
    public static final String PROXY_HANDLER_NAME;

    private static int bitMaskT;

    private static long maskKeyAe;

    /**
     * Integer.reverse of Integer.MIN_VALUE moves bit 31 to bit 0, giving 1: the length of the
     * handler array passed to addFirst.
     */
    private static int handlerSlots;

    private static long maskKeyBl;

    /**
     * Evaluates to 1, so every return after the presence check yields true, including trust
     * rejection and the logged-failure path.
     */
    private static int successFlag;

    private static int bitMaskAw;

    private static long maskKeyU;

    private static int bitMaskAf;

    private static long maskKeyH;

    private static int bitMaskBc;

    private static int bitMaskAt;

    private static int bitMaskBe;

    /**
     * Evaluates to 1 (524288 is bit 19, rotated right by 147 mod 32 = 19 gives 1): the length of
     * the format argument array in the failure log.
     */
    private static int bitMaskN;

    /**
     * Evaluates to 0, the only slot in the one-element handler array.
     */
    private static int handlerIndex;

    /**
     * Integer.reverse of 0xA8000000 sets bits 0, 2 and 4, giving 21, which matches the indices 0
     * to 20 that initStringTable writes.
     */
    private static int encodedCount;

    /**
     * Handed to AntiBotDecoder and StateHandler in addHandlers.
     */
    private final ConnectionStats frontendFactory;

    private static long maskKeyAn;

    /**
     * Evaluates to 0 and is the int argument for the presence-check name in installProxyHandler.
     */
    private static int zeroFlag = (((0 >>> 124) | ((0) << -124)) &~ 0);

    private static int bitMaskX;

    private static int bitMaskBa;

    /**
     * Handed only to StateHandler in addHandlers.
     */
    private final ConfigStore channelFactory;

    /**
     * Evaluates to 0, so the logger gets an empty varargs array.
     */
    private static int bitMaskR;

    private static int bitMaskBp;

    private static long maskKeyAu;

    private static long maskKeyAm;

    private static int bitMaskAr;

    /**
     * Evaluates to 0, so StateHandler receives false as its last argument.
     */
    private static int bitMaskBg;

    /**
     * Evaluates to 0, so HandshakeDecoder receives false as its boolean argument.
     */
    private static int bitMaskAv;

    private static int bitMaskAq;

    private static long maskKeyAj;

    private static long maskKeyBn;

    /**
     * Handed to AntiBotDecoder and StateHandler in addHandlers.
     */
    private final ConnectionGuard pipelineFactory;

    private static int bitMaskBm;

    private static long maskKeyBo;

    /**
     * Evaluates to 0, so installProxyHandler returns false when the expected handler is missing.
     */
    private static int enabledFlag;

    private static long maskKeyL;

    private static long maskKeyAs;

    private static int bitMaskAl;

    private static long maskKeyAh;

    /**
     * Base64 ciphertext per slot, filled by initStringTable and decrypted on demand by a; a slot
     * that stays null makes the Base64 decoder throw when a reaches it.
     */
    private static String[] encryptedStrings;

    /**
     * Evaluates to 0, the slot where the running counter is placed in the format arguments.
     */
    private static int bitMaskO;

    /**
     * Decoded once in the static block through call site cell 0.
     */
    public static final String DECODER_NAME;

    private static int bitMaskAz;

    private static long maskKeyI;

    /**
     * Plaintext cache parallel to encryptedStrings; null marks a slot not yet decrypted.
     */
    private static String[] decodedStrings;
    private static long maskKeyAg;

    private static int bitMaskAc;

    private static int bitMaskP;

    private static long maskKeyAk;

    private static int bitMaskW;

    /**
     * Only stores the five collaborators; addHandlers later passes them to the handlers it builds
     * for each channel.
     */
    public ProxyProtocolInstaller(ByteCountingHandler config, ConnectionGuard pipelineFactory,
            ConnectionStats frontendFactory, AntiBotChecker handlerFactory, ConfigStore channelFactory) {
        this.config = config;
        this.pipelineFactory = pipelineFactory;
        this.frontendFactory = frontendFactory;
        this.handlerFactory = handlerFactory;
        this.channelFactory = channelFactory;
    }

    // Resolved by the name "a" from the bootstrap method, so the name must stay.
    private static String a(int index, long keyIdentifier) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the caller's long XORed with two fixed values, so a slot decrypts
        // correctly only when the caller passes the long its ciphertext was made with.
        long globalKey = keyIdentifier ^ 0x0000000000000003F ^ 0xE31B5D21955300FCL;
        // Decryption runs only on a cache miss; after the first success the stored plaintext is
        // returned without touching the cipher again.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // The cipher and key factory are looked up on each miss; a lookup failure becomes
                // a RuntimeException whose message comes from StringDecoderTwo, without the
                // original exception as its cause.
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderTwo.unscramble("", (byte) 116, 68));
            }

            // Splits the long into eight bytes, most significant first: for 0x0102030405060708 the
            // array becomes 1, 2, 3, 4, 5, 6, 7, 8, since each shift left by i*8 followed by >>>56
            // isolates byte i from the top.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (globalKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ( (globalKey << (i * 8)) >>> 56 );
            }

            // DESKeySpec reads the first eight bytes, which is the whole array here; the IV is
            // eight zero bytes for every slot.
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Base64 text is decoded, decrypted and read as UTF-8; malformed Base64 raises
            // IllegalArgumentException, while bad ciphertext raises the declared
            // BadPaddingException or IllegalBlockSizeException, and the slot stays null.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Links a call site to a static method of this class, adapting its handle with asType to the
     * type the caller asked for; CallSiteLinker.site later checks that type again.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The method descriptor comes from StringDecoder07 and is resolved against this
            // class's loader; a mismatch between it and the requested type makes asType throw,
            // which lands in the catch below.
            return new MutableCallSite(lookup.findStatic(ProxyProtocolInstaller.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder07.unmask("", (byte) 56, 67), ProxyProtocolInstaller.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message joins two decoded pieces with the requested name and type, and
            // keeps the original exception as cause.
            throw new RuntimeException(StringDecoderQ.unmask("", (byte) 56, 67) + name + StringDecoderG.reveal("", (byte) 56, 70) + type.toString(), e);
        }
    }

    /**
     * Fills encryptedStrings once during class initialization; the static block calls it after
     * both arrays are allocated and before any decodeSite call.
     */
    private static void initStringTable() {
        decryptKey = 4319682608531328800L;
        long keyIdentifier = ProxyProtocolInstaller.decryptKey;
        long globalKey = keyIdentifier ^ 0xE31B5D21955300FCL;
        try {
            // Any Throwable in this block, including cipher lookup failures, is rethrown unchanged
            // through rethrow, so it surfaces from class initialization instead of being wrapped
            // here.
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (globalKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ( (globalKey << (i * 8)) >>> 56 );
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // offset starts at 0 and the loop stops before 1, so only case 0 runs; cases 1, 2 and
            // 4 are never reached with this bound.
            for (int i = 0, offset = i; offset < 1; offset++) {
                switch (offset) {
                    default:
                        break;
                    case 0:
                        // Each entry comes from a helper decoder called with the byte 40 and a
                        // varying int, filling slots 0 through 20 in order.
                        encryptedStrings[0] = StringDecoderF2.restore("", (byte) 40, 69);
                        encryptedStrings[1] = StringDecoder10.decode("", (byte) 40, 65);
                        encryptedStrings[2] = DescriptorStrings.decrypt("", (byte) 40, 66);
                        encryptedStrings[3] = MessageStrings.unscramble("", (byte) 40, 68);
                        encryptedStrings[4] = MessageDecoder.unscramble("", (byte) 40, 68);
                        encryptedStrings[5] = StringDecoder10.reveal("", (byte) 40, 70);
                        encryptedStrings[6] = StringDecoderH.decode("", (byte) 40, 65);
                        encryptedStrings[7] = StringDecoder02.decode("", (byte) 40, 65);
                        encryptedStrings[8] = LookupMessages.decrypt("", (byte) 40, 66);
                        encryptedStrings[9] = MethodNameStrings.decode("", (byte) 40, 65);
                        encryptedStrings[10] = MethodNameStrings.decrypt("", (byte) 40, 66);
                        encryptedStrings[11] = StringDecoderQ.decode("", (byte) 40, 65);
                        encryptedStrings[12] = StringDecoderTwo.reveal("", (byte) 40, 70);
                        encryptedStrings[13] = BootstrapErrorSuffix.unscramble("", (byte) 40, 68);
                        encryptedStrings[14] = MessageDecoder.restore("", (byte) 40, 69);
                        encryptedStrings[15] = FieldNameStrings.unmask("", (byte) 40, 67);
                        encryptedStrings[16] = CaptchaLogStringDecoder.unscramble("", (byte) 40, 68);
                        encryptedStrings[17] = DescriptorStrings.unmask("", (byte) 40, 67);
                        encryptedStrings[18] = BootstrapErrorSuffix.unscramble("", (byte) 40, 68);
                        encryptedStrings[19] = CipherErrorMessages.unmask("", (byte) 40, 67);
                        encryptedStrings[20] = StringDecoderA2.decode("", (byte) 40, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecoder.decode("", (byte) 40, 65);
                        encryptedStrings[1] = MethodNameStrings.decrypt("", (byte) 40, 66);
                        encryptedStrings[2] = ActionStrings.unscramble("", (byte) 40, 68);
                        encryptedStrings[3] = DescriptorDecoder.decode("", (byte) 40, 65);
                        encryptedStrings[4] = StringDecoder08.unmask("", (byte) 40, 67);
                        encryptedStrings[5] = DescriptorStrings.restore("", (byte) 40, 69);
                        encryptedStrings[6] = MessageDecoder.decrypt("", (byte) 40, 66);
                        encryptedStrings[7] = StringDecoderB.unmask("", (byte) 40, 67);
                        encryptedStrings[8] = DescriptorDecoder.decode("", (byte) 40, 65);
                        encryptedStrings[9] = StringDecoderA2.restore("", (byte) 40, 69);
                        encryptedStrings[10] = StringDecoderD.unscramble("", (byte) 40, 68);
                        encryptedStrings[11] = StringDecoderQ.unmask("", (byte) 40, 67);
                        encryptedStrings[12] = StringDecoder10.unmask("", (byte) 40, 67);
                        encryptedStrings[13] = MethodNameStrings.reveal("", (byte) 40, 70);
                        encryptedStrings[14] = DescriptorStrings.restore("", (byte) 40, 69);
                        encryptedStrings[15] = StringDecoderB.reveal("", (byte) 40, 70);
                        encryptedStrings[16] = StringDecoder08.decrypt("", (byte) 40, 66);
                        encryptedStrings[17] = StringDecoderTwo.decrypt("", (byte) 40, 66);
                        encryptedStrings[18] = DetailMessageDecoder.unmask("", (byte) 40, 67);
                        encryptedStrings[19] = MessageStrings.reveal("", (byte) 40, 70);
                        encryptedStrings[20] = CaptchaLogStringDecoder.decode("", (byte) 40, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = FieldNameStrings.decrypt("", (byte) 40, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = LookupMessages.restore("", (byte) 40, 69);
                        break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Returns false only when the expected handler is absent; every other path, including a caught
     * failure, returns true. The address is tested for trust only when the PROXY protocol is
     * enabled.
     */
    public boolean installProxyHandler(Channel channel, SocketAddress address) {
        ChannelPipeline pipeline = channel.pipeline();
        // A missing base handler means the pipeline is not in the expected shape, so nothing is
        // added.
        if (pipeline.get(decodeSite3(zeroFlag, maskKeyBLong)) == null) {
            return enabledFlag != 0;
        } else if (ChannelUtil.isExcluded(channel)) {
            return disabledFlag != 0;
        }
        try {
            // BotCheckHandler must be a subtype of ConnectionGuardHandler2, since addHandlers
            // accepts only the latter; the choice is read once and reused below.
            boolean enable = BotGuard.isProxyProtocolEnabled();
            if (enable) {
                addHandlers(pipeline, new BotCheckHandler(channel));
            } else {
                addHandlers(pipeline, new ConnectionGuardHandler2(channel));
            }

            if (enable) {
                // Any HAProxyMessageDecoder already present is removed first so the pipeline never
                // holds two; the get guard avoids the exception Netty's remove(Class) throws when
                // no such handler exists.
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }

                // Addresses that are not InetSocketAddress skip the trust test and still get the
                // decoder; an untrusted IP returns before the decoder is added, leaving the
                // anti-bot handlers in place.
                if (!BotGuard.trustsAllProxies() && address instanceof InetSocketAddress && !BotGuard.isTrustedProxy(((InetSocketAddress) address).getAddress())) {
                    return successFlag != 0;
                }

                // A one-element array (handlerSlots 1, handlerIndex 0) holding a fresh decoder per
                // channel.
                ChannelHandler[] handlers = new ChannelHandler[handlerSlots];
                handlers[handlerIndex] = new HAProxyMessageDecoder();
                // addFirst places the decoder at the head, so it sees inbound bytes before every
                // handler addHandlers inserted.
                pipeline.addFirst(handlers);
            }
        } catch (Throwable e) {
            // On failure the log lists each handler name in pipeline order, each preceded by a
            // decoded prefix and a formatted counter.
            StringBuilder builder = new StringBuilder();
            String format = decodeSite4(bitMaskG, maskKeyH ^ maskKeyI);
            int counter = connectionIndex;
            for (String entry : pipeline.toMap().keySet()) {
                builder.append(decodeSite5(bitMaskK, maskKeyL ^ maskKeyM));
                Object[] args = new Object[bitMaskN];
                // The counter starts at connectionIndex (0), so three handlers print as 0, 1 and 2
                // in the single argument slot.
                args[bitMaskO] = counter++;
                builder.append(String.format(format, args)).append(entry);
            }
            // The decoded message head is concatenated with the built list; the exception is
            // passed separately with an empty argument array.
            ConsoleLogger.error(decodeSite6(bitMaskP, maskKeyQ) + builder, e, new Object[bitMaskR]);
        }
        return successFlag != 0;
    }

    /**
     * Handlers are inserted relative to existing names, so every base name must already be in the
     * pipeline; Netty throws NoSuchElementException for a missing base and
     * IllegalArgumentException for a duplicate name, and either reaches the catch in
     * installProxyHandler.
     */
    private void addHandlers(ChannelPipeline pipeline, ConnectionGuardHandler2 check) {
        // addBefore returns the pipeline, so the three inserts chain; config and
        // PacketUnwrapHandler.INSTANCE are the same objects for every channel, while check is new
        // per call.
        pipeline.addBefore(decodeSite11(bitMaskT, maskKeyU ^ maskKey), decodeSite12((bitMaskW & bitMaskX), maskKeyY), this.config)
                .addBefore(decodeSite9(bitMaskZ, maskKeyAa ^ maskKeyAb), decodeSite10(bitMaskAc, maskKeyAd ^ maskKeyAe), check)
                .addBefore(decodeSite7(bitMaskAf, maskKeyAg ^ maskKeyAh), decodeSite8(portMask, maskKeyAj ^ maskKeyAk), PacketUnwrapHandler.INSTANCE);
        pipeline.addBefore( // insert before one of two handlers, depending on which one is present
                (pipeline.get(decodeSite13(bitMaskAl, maskKeyAm ^ maskKeyAn)) != null
                        ? decodeSite14(ordinalBase, maskKeyAp)
                        : decodeSite15(bitMaskAq & bitMaskAr, maskKeyAs)
                ), decodeSite16(bitMaskAt, maskKeyAu),
                new HandshakeDecoder(check, this.handlerFactory, bitMaskAv != 0, null)
        );
        // The named handler is swapped in place for a new AntiBotDecoder under a new name; Netty
        // throws NoSuchElementException if the old name is absent.
        pipeline.replace(decodeSite17((bitMaskAw & bitMaskAx), maskKeyAy), decodeSite18((bitMaskAz & bitMaskBa), maskKeyBb),
                new AntiBotDecoder(check, this.pipelineFactory, this.frontendFactory));
        // StateHandler goes right after its base and is the only handler given all four stored
        // collaborators.
        pipeline.addAfter(decodeSite19(bitMaskBc, maskKeyB), decodeSite20(bitMaskBe, maskKeyBf),
                new StateHandler(check, this.pipelineFactory, this.frontendFactory, this.handlerFactory, this.channelFactory, bitMaskBg != 0));
    }

    /**
     * Generic erasure lets a checked Throwable escape without being declared or wrapped; the
     * RuntimeException return type only lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        // The masks and flags must be set before the arrays are sized and the three public names
        // decoded, since those steps read them.
        maskKeyBLong = Long.reverse(-508185511314501668L);
        enabledFlag = Integer.reverse(0);
        disabledFlag = (((512 >>> 73) | ((512) << -73)) &~ 512);
        handlerSlots = Integer.reverse(-2147483648);
        handlerIndex = Integer.reverse(0);
        bitMaskG = (((2 >>> 161) | ((2) << -161)) &~ 2);
        maskKeyH = Long.reverse(356505617140633564L);
        maskKeyI = Long.reverse(-288230376151711744L);
        connectionIndex = (((0 >>> 220) | ((0) << -220)) &~ 0);
        bitMaskK = (((2097152 >>> 148) | ((2097152) << -148)) &~ 2097152);
        maskKeyL = Long.reverse(356505617140633564L);
        maskKeyM = Long.reverse(-288230376151711744L);
        bitMaskN = (((524288 >>> 147) | ((524288) << -147)) &~ 524288);
        bitMaskO = Integer.reverse(0);
        bitMaskP = (((6144 >>> 75) | ((6144) << -75)) &~ 6144);
        maskKeyQ = Long.reverse(-508185511314501668L);
        bitMaskR = Integer.reverse(0);
        successFlag = Integer.reverse(-2147483648);
        bitMaskT = (((536870912 >>> 27) | ((536870912) << -27)) &~ 536870912);
        maskKeyU = Long.reverse(356505617140633564L);
        maskKey = Long.reverse(-288230376151711744L);
        bitMaskW = (((40960 >>> 205) | ((40960) << -205)) &~ 40960);
        bitMaskX = (((((-1) >>> 57) | ((-1) << -57))));
        maskKeyY = Long.reverse(-508185511314501668L);
        bitMaskZ = Integer.reverse(1610612736);
        maskKeyAa = Long.reverse(356505617140633564L);
        maskKeyAb = Long.reverse(-288230376151711744L);
        bitMaskAc = Integer.reverse(-536870912);
        maskKeyAd = Long.reverse(356505617140633564L);
        maskKeyAe = Long.reverse(-288230376151711744L);
        bitMaskAf = (((8 >>> 96) | ((8) << -96)) &~ 0);
        maskKeyAg = Long.reverse(356505617140633564L);
        maskKeyAh = Long.reverse(-288230376151711744L);
        portMask = (((73728 >>> 109) | ((73728) << -109)));
        maskKeyAj = Long.reverse(356505617140633564L);
        maskKeyAk = Long.reverse(-288230376151711744L);
        bitMaskAl = (((-2147483646 >>> 30) | ((-2147483646) << -30)) &~ 0);
        maskKeyAm = Long.reverse(356505617140633564L);
        maskKeyAn = Long.reverse(-288230376151711744L);
        ordinalBase = Integer.reverse(-805306368);
        maskKeyAp = Long.reverse(-508185511314501668L);
        bitMaskAq = (((6 >>> 255) | ((6) << -255)));
        bitMaskAr = Integer.reverse(-1);
        maskKeyAs = Long.reverse(-508185511314501668L);
        bitMaskAt = Integer.reverse(-1342177280);
        maskKeyAu = Long.reverse(-508185511314501668L);
        bitMaskAv = Integer.reverse(0);
        bitMaskAw = (((((-1073741823) >>> 221) | ((-1073741823) << -221))));
        bitMaskAx = Integer.reverse(-1);
        maskKeyAy = Long.reverse(-508185511314501668L);
        bitMaskAz = Integer.reverse(-268435456);
        bitMaskBa = (((((-1) >>> 92) | ((-1) << -92)) &~ 0));
        maskKeyBb = Long.reverse(-508185511314501668L);
        bitMaskBc = (((65536 >>> 108) | ((65536) << -108)));
        maskKeyB = Long.reverse(-508185511314501668L);
        bitMaskBe = (((139264 >>> 77) | ((139264) << -77)) &~ 139264);
        maskKeyBf = Long.reverse(-508185511314501668L);
        bitMaskBg = (((0 >>> 43) | ((0) << -43)) &~ 0);
        stringCount = 42 >>> 65 | 42 << -65;
        encodedCount = Integer.reverse(-1476395008);
        bitMaskBj = Integer.reverse(1207959552);
        maskKeyBk = Long.reverse(356505617140633564L);
        maskKeyBl = Long.reverse(-288230376151711744L);
        bitMaskBm = (((1610612738 >>> 253) | ((1610612738) << -253)));
        maskKeyBn = Long.reverse(356505617140633564L);
        maskKeyBo = Long.reverse(-288230376151711744L);
        bitMaskBp = (((20971520 >>> 244) | ((20971520) << -244)) &~ 20971520);
        maskKeyBq = Long.reverse(-508185511314501668L);
        // Both arrays need 21 slots: initStringTable writes indices 0 to 20, and a indexes
        // decodedStrings with the int it receives.
        decodedStrings = new String[stringCount];
        encryptedStrings = new String[encodedCount];
        initStringTable();
        // These three names are the only decodeSite calls made during class initialization; all
        // the others run later from installProxyHandler or addHandlers.
        DECODER_NAME = decodeSite0(bitMaskBj, maskKeyBk ^ maskKeyBl);
        PIPELINE_NAME = decodeSite1(bitMaskBm, maskKeyBn ^ maskKeyBo);
        PROXY_HANDLER_NAME = decodeSite2(bitMaskBp, maskKeyBq);
    }

    /**
     * Call site cell 0 supplies DECODER_NAME. The first call links the site through
     * bootstrapHandle and caches either the site or the LinkageError, so a failed link is rethrown
     * on every later call instead of being retried.
     */
    private static String decodeSite0(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String shape, which the linked target has
            // because site checked it against decodeType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Resolves this class's static method with bootstrapType's signature, cached in cell 1 and
     * shared by all twenty decodeSite methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                // A reflective failure is turned into the matching LinkageError by failure so it
                // can be cached like any other link error.
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ProxyProtocolInstaller.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Matches the signature of bootstrap: a Lookup, a name and a requested MethodType, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every decode call site must have: int and long in, String out, the same shape as a.
     */
    private static MethodType decodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2, used for PIPELINE_NAME; links and caches exactly like decodeSite0.
     */
    private static String decodeSite1(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 3, used for PROXY_HANDLER_NAME.
     */
    private static String decodeSite2(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 4, used for the handler name whose absence makes installProxyHandler return false.
     */
    private static String decodeSite3(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 5, used for the format string applied to the counter in the failure log.
     */
    private static String decodeSite4(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 6, used for the prefix appended before each handler name in the failure log.
     */
    private static String decodeSite5(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 7, used for the opening text of the failure log message.
     */
    private static String decodeSite6(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 8, used for the base name before which PacketUnwrapHandler is inserted.
     */
    private static String decodeSite7(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 9, used for the pipeline name given to PacketUnwrapHandler.
     */
    private static String decodeSite8(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 10, used for the base name before which the per-channel check handler is inserted.
     */
    private static String decodeSite9(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 11, used for the pipeline name given to the check handler.
     */
    private static String decodeSite10(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 12, used for the base name before which config is inserted.
     */
    private static String decodeSite11(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 13, used for the pipeline name given to config.
     */
    private static String decodeSite12(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 14, used for the handler whose presence picks the base for HandshakeDecoder.
     */
    private static String decodeSite13(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 15, the HandshakeDecoder base used when the probed handler is present.
     */
    private static String decodeSite14(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 16, the HandshakeDecoder base used when the probed handler is absent.
     */
    private static String decodeSite15(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 17, used for the pipeline name given to HandshakeDecoder.
     */
    private static String decodeSite16(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 18, used for the name of the handler that AntiBotDecoder replaces.
     */
    private static String decodeSite17(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 19, used for the name AntiBotDecoder takes after the replace.
     */
    private static String decodeSite18(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 20, used for the base name after which StateHandler is added.
     */
    private static String decodeSite19(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(20, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 21, the last of the 22 cells, used for the pipeline name given to StateHandler.
     */
    private static String decodeSite20(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(21, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so each of the 22 cells
     * records one outcome for good.
     */
    private static final class CallSiteLinker {
        /**
         * One slot per linked item: cell 0 and cells 2 to 21 for the decodeSite methods, cell 1
         * for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(22);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs an entry only into an empty cell, and the read-back returns
            // whichever entry won, so threads racing on the first link all use the same result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker)cells.get(cell);
        }

        /**
         * A stored error is thrown again on every access, so a link failure stays permanent for
         * that cell.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with Lookup, name and type, then rejects a result that is not a
         * CallSite or whose target type differs from the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through an identity handle of the class in arguments[2], whose invoke casts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause directly; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error forms and falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the exception's own cause when it has one, else the
                // exception itself, so the stack trace stays reachable.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same erasure trick as rethrow: whatever invokeExact threw reaches the caller unchanged,
         * checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
