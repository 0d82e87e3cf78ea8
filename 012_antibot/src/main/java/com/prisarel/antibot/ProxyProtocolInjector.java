/*
 * Installs per-connection anti-bot handlers into a Netty channel pipeline and, when the proxy
 * protocol flag is on, puts an HAProxyMessageDecoder at its head for accepted peers. inject is the
 * entry point: it checks that a required handler is present and that the channel is not excluded,
 * then addHandlers inserts, replaces and appends handlers around named anchors. Every handler and
 * anchor name comes from a static string table, which the static initializer fills with encrypted
 * entries. Each name method lazily links a MutableCallSite through bootstrap, and its target
 * decrypts and caches one entry via a(int, long). Linkage keeps the linked sites and the bootstrap
 * handle in 22 shared cells, so later calls reuse the first stored linkage.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProxyProtocolInjector {

    /**
     * Assigned at the end of the static initializer, after the string table is loaded, from table
     * entries looked up through their own call sites.
     */
    public static final String HAPROXY_HANDLER_NAME;
    public static final String PROXY_DECODER_NAME;
    public static final String PROXY_CHECK_NAME;

    // decrypted string cache and its encrypted source table
    private static String[] decrypted;
    private static String[] encrypted;
    /**
     * Assigned in loadEncryptedTable, which XORs it with a constant to build the DES key bytes
     * there.
     */
    private static long keySeed;

    /**
     * Each index, key and mask group is passed either as site(index & mask, key) or as site(index,
     * key ^ mask). The index selects a table entry and the resulting long is the seed that a()
     * turns into a DES key. Every int mask here rotates or reverses to all ones, so for example
     * separatorIndex & separatorMask equals separatorIndex.
     */
    private static int requiredHandlerIndex = Integer.reverse(0);
    private static long requiredHandlerKey = Long.reverse(8814996750020046009L);
    private static long requiredHandlerMask;
    /**
     * Read as booleans with != 0. The static block sets missingHandlerResult to 0 (false) and
     * excludedChannelResult to Integer.reverse(Integer.MIN_VALUE), which is 1 (true).
     */
    private static int missingHandlerResult;
    private static int excludedChannelResult;
    /**
     * decoderArrayLength rotates 512 right by 9 (73 mod 32) to give 1, and decoderSlot is 0, so
     * inject builds a one-element handler array.
     */
    private static int decoderArrayLength;
    private static int decoderSlot;
    private static int indexFormatIndex;
    private static long indexFormatKey;
    private static long indexFormatMask;
    /**
     * lineCounterStart and formatArgSlot are 0 and formatArgCount is 1, so the failure log numbers
     * handlers from 0 with one format argument each; logArgCount is 0.
     */
    private static int lineCounterStart;
    private static int separatorIndex;
    private static int separatorMask;
    private static long separatorKey;
    private static int formatArgCount;
    private static int formatArgSlot;
    private static int failureMessageIndex;
    private static long failureMessageKey;
    private static long failureMessageMask;
    private static int logArgCount;
    /**
     * Rotating 2^24 right by 24 (120 mod 32) gives 1, so inject returns true once it passes its
     * two early checks, even when handler setup throws.
     */
    private static int returnWhenHandled;
    private static int trafficAnchorIndex;
    private static long trafficAnchorKey;
    private static long trafficAnchorMask;
    private static int trafficNameIndex;
    private static long trafficNameKey;
    private static long trafficNameMask;
    private static int botAnchorIndex;
    private static long botAnchorKey;
    private static long botAnchorMask;
    private static int botNameIndex;
    private static long botNameKey;
    private static long botNameMask;
    private static int outboundAnchorIndex;
    private static int outboundAnchorMask;
    private static long outboundAnchorKey;
    private static int outboundNameIndex;
    private static long outboundNameKey;
    private static int probeLookupIndex;
    private static long probeLookupKey;
    private static long probeLookupMask;
    private static int probePresentAnchorIndex;
    private static int probePresentAnchorMask;
    private static long probePresentAnchorKey;
    private static int probeFallbackAnchorIndex;
    private static long probeFallbackAnchorKey;
    private static long probeFallbackAnchorMask;
    private static int probeNameIndex;
    private static long probeNameKey;
    /**
     * Set to 0 in the static block, so the ProbeHandler constructor receives false.
     */
    private static int probeHandlerFlag;
    private static int decoderTargetIndex;
    private static int decoderTargetMask;
    private static long decoderTargetKey;
    private static int decoderNameIndex;
    private static long decoderNameKey;
    private static int verifyAnchorIndex;
    private static int verifyAnchorMask;
    private static long verifyAnchorKey;
    private static int verifyNameIndex;
    private static long verifyNameKey;
    private static long verifyNameMask;
    /**
     * Set to 0 in the static block, so the VerificationHandler constructor receives false.
     */
    private static int verifyHandlerFlag;
    /**
     * decryptedCacheSize rotates 0xA0000002 left by 3 to 21, and encryptedTableSize bit-reverses
     * 0xA8000000 to 21, matching indices 0 to 20 that loadEncryptedTable fills.
     */
    private static int decryptedCacheSize;
    private static int encryptedTableSize;
    private static int haproxyHandlerNameIndex;
    private static long haproxyHandlerNameKey;
    private static int proxyDecoderNameIndex;
    private static long proxyDecoderNameKey;
    private static long proxyDecoderNameMask;
    private static int proxyCheckNameIndex;
    private static long proxyCheckNameKey;

    /**
     * The same inboundHandler instance goes into every pipeline this injector touches; the other
     * four fields are passed into handlers built fresh for each channel.
     */
    private final TrafficCounterHandler inboundHandler;
    private final AddressCache firstPacketHandler;
    private final ConnectionContext proxyFrameHandler;
    private final ProbeChecker connectionGuard;
    private final InterceptorChain outboundHandler;

    static {
        // Shift distances wrap mod 32, so these expressions are rotations. For example 0 >>> 145 |
        // 0 << -145 stays 0, while 512 >>> 73 | 512 << -73 rotates right by 9 to 1.
        requiredHandlerMask = Long.reverse(432345564227567616L);
        missingHandlerResult = 0 >>> 145 | 0 << ~145 + 1;
        excludedChannelResult = Integer.reverse(Integer.MIN_VALUE);
        decoderArrayLength = 512 >>> 73 | 512 << ~73 + 1;
        decoderSlot = Integer.reverse(0);
        indexFormatIndex = (536870912 >>> 93 | 536870912 << -93) & ~0;
        indexFormatKey = Long.reverse(8814996750020046009L);
        indexFormatMask = Long.reverse(432345564227567616L);
        lineCounterStart = 0 >>> 72 | 0 << -72;
        separatorIndex = (1 >>> 223 | 1 << -223) & ~0;
        separatorMask = -1 >>> 133 | -1 << -133;
        separatorKey = Long.reverse(8959111938095901881L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgSlot = 0 >>> 72 | 0 << ~72 + 1;
        failureMessageIndex = (6291456 >>> 117 | 6291456 << -117) & ~0;
        failureMessageKey = Long.reverse(8814996750020046009L);
        failureMessageMask = Long.reverse(432345564227567616L);
        logArgCount = 0 >>> 150 | 0 << ~150 + 1;
        returnWhenHandled = 16777216 >>> 120 | 16777216 << -120;
        trafficAnchorIndex = (32768 >>> 13 | 32768 << ~13 + 1) & ~0;
        trafficAnchorKey = Long.reverse(8814996750020046009L);
        trafficAnchorMask = Long.reverse(432345564227567616L);
        trafficNameIndex = 1280 >>> 200 | 1280 << -200;
        trafficNameKey = Long.reverse(8814996750020046009L);
        trafficNameMask = Long.reverse(432345564227567616L);
        botAnchorIndex = (12582912 >>> 149 | 12582912 << ~149 + 1) & ~0;
        botAnchorKey = Long.reverse(8814996750020046009L);
        botAnchorMask = Long.reverse(432345564227567616L);
        botNameIndex = 7340032 >>> 212 | 7340032 << -212;
        botNameKey = Long.reverse(8814996750020046009L);
        botNameMask = Long.reverse(432345564227567616L);
        outboundAnchorIndex = (268435456 >>> 25 | 268435456 << -25) & ~0;
        outboundAnchorMask = Integer.reverse(-1);
        outboundAnchorKey = Long.reverse(8959111938095901881L);
        outboundNameIndex = 75497472 >>> 215 | 75497472 << -215;
        outboundNameKey = Long.reverse(8959111938095901881L);
        probeLookupIndex = Integer.reverse(1342177280);
        probeLookupKey = Long.reverse(8814996750020046009L);
        probeLookupMask = Long.reverse(432345564227567616L);
        probePresentAnchorIndex = Integer.reverse(-805306368);
        probePresentAnchorMask = -1 >>> 46 | -1 << -46;
        probePresentAnchorKey = Long.reverse(8959111938095901881L);
        probeFallbackAnchorIndex = (3072 >>> 168 | 3072 << -168) & ~0;
        probeFallbackAnchorKey = Long.reverse(8814996750020046009L);
        probeFallbackAnchorMask = Long.reverse(432345564227567616L);
        probeNameIndex = 436207616 >>> 153 | 436207616 << -153;
        probeNameKey = Long.reverse(8959111938095901881L);
        probeHandlerFlag = Integer.reverse(0);
        decoderTargetIndex = Integer.reverse(1879048192);
        decoderTargetMask = (-1 >>> 90 | -1 << ~90 + 1) & ~0;
        decoderTargetKey = Long.reverse(8959111938095901881L);
        decoderNameIndex = -268435456 >>> 92 | -268435456 << -92;
        decoderNameKey = Long.reverse(8959111938095901881L);
        verifyAnchorIndex = 512 >>> 37 | 512 << ~37 + 1;
        verifyAnchorMask = (-1 >>> 138 | -1 << ~138 + 1) & ~0;
        verifyAnchorKey = Long.reverse(8959111938095901881L);
        verifyNameIndex = Integer.reverse(-2013265920);
        verifyNameKey = Long.reverse(8814996750020046009L);
        verifyNameMask = Long.reverse(432345564227567616L);
        verifyHandlerFlag = Integer.reverse(0);
        decryptedCacheSize = (-1610612734 >>> 29 | -1610612734 << -29) & ~0;
        encryptedTableSize = Integer.reverse(-1476395008);
        haproxyHandlerNameIndex = 1179648 >>> 112 | 1179648 << -112;
        haproxyHandlerNameKey = Long.reverse(8959111938095901881L);
        proxyDecoderNameIndex = Integer.reverse(-939524096);
        proxyDecoderNameKey = Long.reverse(8814996750020046009L);
        proxyDecoderNameMask = Long.reverse(432345564227567616L);
        proxyCheckNameIndex = 1280 >>> 6 | 1280 << -6;
        proxyCheckNameKey = Long.reverse(8959111938095901881L);
        // The arrays must exist and loadEncryptedTable must run before the three public names are
        // resolved, because those sites call a(), which reads encrypted[index] and writes
        // decrypted[index]. In any other order the lookups would fail during class initialization.
        decrypted = new String[decryptedCacheSize];
        encrypted = new String[encryptedTableSize];
        loadEncryptedTable();
        // These calls link cells 0, 2 and 3. They are the first sites linked in the class, so a
        // linking failure surfaces here as a class initialization error.
        HAPROXY_HANDLER_NAME = haproxyHandlerNameSite(haproxyHandlerNameIndex, haproxyHandlerNameKey);
        PROXY_DECODER_NAME = proxyDecoderNameSite(proxyDecoderNameIndex, proxyDecoderNameKey ^ proxyDecoderNameMask);
        PROXY_CHECK_NAME = proxyCheckNameSite(proxyCheckNameIndex, proxyCheckNameKey);
    }

    // Bootstrap for the string call sites: links them to the static a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // Finds the target by a name and descriptor decoded at run time, then uses asType to adapt
        // it to the requested call-site type; Linkage.site later checks that the adapted type
        // equals the type it asked for.
        try {
            return new MutableCallSite(lookup.findStatic(ProxyProtocolInjector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decodeFifth("", (byte) 92, 69),
                            ProxyProtocolInjector.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            // Any lookup failure is rethrown with the call site's name and type in the message and
            // the original exception as its cause.
            throw new RuntimeException(BootstrapErrorPrefixText.decodeThird("", (byte) 92, 67) + string
                    + BootstrapErrorSuffixText.decodeSecond("", (byte) 92, 66) + methodType.toString(), ex);
        }
    }

    private void addHandlers(ChannelPipeline pipeline, BotChannelHandler botChannelHandler) {
        // The three addBefore calls chain because addBefore returns the pipeline, and each inserts
        // just ahead of a named anchor. Netty throws if an anchor is absent or a new name is
        // already taken; inject's catch turns that into a log entry. The inbound handler and
        // ChannelHandlers.outboundHandler are the same objects for every channel, while
        // botChannelHandler is new on each call.
        pipeline.addBefore(trafficAnchorSite(trafficAnchorIndex, trafficAnchorKey ^ trafficAnchorMask), trafficNameSite(trafficNameIndex, trafficNameKey ^ trafficNameMask), this.inboundHandler)
                .addBefore(botAnchorSite(botAnchorIndex, botAnchorKey ^ botAnchorMask), botNameSite(botNameIndex, botNameKey ^ botNameMask), botChannelHandler)
                .addBefore(outboundAnchorSite(outboundAnchorIndex & outboundAnchorMask, outboundAnchorKey), outboundNameSite(outboundNameIndex, outboundNameKey), ChannelHandlers.outboundHandler);

        // The probe handler's anchor depends on whether a handler with the looked-up name exists.
        // If get returns non-null the present anchor is used, otherwise the fallback. The new
        // ProbeHandler gets false from probeHandlerFlag and null as its last argument.
        pipeline.addBefore(pipeline.get(probeLookupSite(probeLookupIndex, probeLookupKey ^ probeLookupMask)) != null ? probePresentAnchorSite(probePresentAnchorIndex & probePresentAnchorMask, probePresentAnchorKey) : probeFallbackAnchorSite(probeFallbackAnchorIndex, probeFallbackAnchorKey ^ probeFallbackAnchorMask), probeNameSite(probeNameIndex, probeNameKey), new ProbeHandler(botChannelHandler, this.connectionGuard, probeHandlerFlag != 0, null));

        // replace puts a new HandshakeDecoder, under a new name, in the place of the handler named
        // by the target site. Netty throws if that target is not in the pipeline.
        pipeline.replace(decoderTargetSite(decoderTargetIndex & decoderTargetMask, decoderTargetKey), decoderNameSite(decoderNameIndex, decoderNameKey), new HandshakeDecoder(botChannelHandler, this.firstPacketHandler, this.proxyFrameHandler));

        // Adds the VerificationHandler directly after its anchor; it shares firstPacketHandler,
        // proxyFrameHandler and connectionGuard with the decoder and probe handler above.
        pipeline.addAfter(verifyAnchorSite(verifyAnchorIndex & verifyAnchorMask, verifyAnchorKey), verifyNameSite(verifyNameIndex, verifyNameKey ^ verifyNameMask), new VerificationHandler(botChannelHandler, this.firstPacketHandler, this.proxyFrameHandler, this.connectionGuard, this.outboundHandler, verifyHandlerFlag != 0));
    }

    // Decrypts (DES) and caches the string table entry at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed argument, not on the index. Callers that mask their key
        // pass key ^ mask as the seed.
        long key = seed ^ 0x60L ^ 0xcb66b7d6a2f25055L;
        // Each entry is decrypted once and then served from the cache. Two threads racing on a
        // first lookup may both decrypt, but both store an equal string.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be obtained, a RuntimeException with a
                // decoded message is thrown, and the original cause is not attached.
                throw new RuntimeException(CipherErrorText.decodeFourth("",
                        (byte) 16, 68));
            }
            // The key bytes are the long in big-endian order: byte i is the value shifted left by
            // 8*i and then right by 56. For example, 0x0102030405060708 gives bytes 01, 02, up to
            // 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes the eight key bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. A wrong seed or a damaged
            // entry raises BadPaddingException or IllegalBlockSizeException, and the site methods
            // pass it on unwrapped.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Any Throwable raised here is rethrown unchanged. Since this runs in the static initializer,
     * such a failure makes class initialization fail.
     */
    private static void loadEncryptedTable() {
        try {
            keySeed = -7118127532841063842L;
            long key = keySeed ^ 0xcb66b7d6a2f25055L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop body runs once with pass 0, and that branch sets all 21
            // entries from 0 to 20.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encrypted[0] = FirstEntryText.decodeSixth("",
                                (byte) 68, 70);
                        encrypted[1] = BootstrapErrorPrefixText.decodeSixth("",
                                (byte) 68, 70);
                        encrypted[2] = ThirdEntryText.decodeSixth("",
                                (byte) 68, 70);
                        encrypted[3] = BootstrapDescriptorText.decodeThird("",
                                (byte) 68, 67);
                        encrypted[4] = ThirdEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[5] = SixthEntryText.decodeFourth("",
                                (byte) 68, 68);
                        encrypted[6] = SeventhEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[7] = EighthEntryText.decodeFirst("",
                                (byte) 68, 65);
                        encrypted[8] = NinthEntryText.decodeThird("",
                                (byte) 68, 67);
                        encrypted[9] = TenthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[10] = EleventhEntryText.decodeThird("",
                                (byte) 68, 67);
                        encrypted[11] = TwelfthEntryText.decodeSixth("",
                                (byte) 68, 70);
                        encrypted[12] = TwelfthEntryText.decodeFifth("",
                                (byte) 68, 69);
                        encrypted[13] = FirstEntryText.decodeFourth("",
                                (byte) 68, 68);
                        encrypted[14] = EleventhEntryText.decodeFirst("",
                                (byte) 68, 65);
                        encrypted[15] = SixteenthEntryText.decodeThird("",
                                (byte) 68, 67);
                        encrypted[16] = BootstrapDescriptorText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[17] = SixthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[18] = NineteenthEntryText.decodeFirst("",
                                (byte) 68, 65);
                        encrypted[19] = TwentiethEntryText.decodeFifth("",
                                (byte) 68, 69);
                        encrypted[20] = NineteenthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        break;
                    case 1:
                        encrypted[0] = SixthEntryText.decodeSixth("",
                                (byte) 68, 70);
                        encrypted[1] = SixteenthEntryText.decodeFirst("",
                                (byte) 68, 65);
                        encrypted[2] = AltThirdEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[3] = AltFourthEntryText.decodeThird("",
                                (byte) 68, 67);
                        encrypted[4] = AltFifthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[5] = AltSixthEntryText.decodeFifth("",
                                (byte) 68, 69);
                        encrypted[6] = SeventhEntryText.decodeThird("",
                                (byte) 68, 67);
                        encrypted[7] = BootstrapDescriptorText.decodeFourth("",
                                (byte) 68, 68);
                        encrypted[8] = TenthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[9] = BootstrapErrorPrefixText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[10] = NineteenthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[11] = SeventhEntryText.decodeFirst("",
                                (byte) 68, 65);
                        encrypted[12] = AltThirdEntryText.decodeFirst("",
                                (byte) 68, 65);
                        encrypted[13] = AltFourteenthEntryText.decodeFirst("",
                                (byte) 68, 65);
                        encrypted[14] = FirstEntryText.decodeThird("",
                                (byte) 68, 67);
                        encrypted[15] = SixthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[16] = ThirdEntryText.decodeThird("",
                                (byte) 68, 67);
                        encrypted[17] = FirstEntryText.decodeFirst("",
                                (byte) 68, 65);
                        encrypted[18] = AltSixthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[19] = AltTwentiethEntryText.decodeSecond("",
                                (byte) 68, 66);
                        encrypted[20] = AltTwentyFirstEntryText.decodeFifth("",
                                (byte) 68, 69);
                        break;
                    case 2:
                        encrypted[0] = ThirdEntryText.decodeFourth("",
                                (byte) 68, 68);
                        break;
                    case 4:
                        encrypted[0] = AltFourthEntryText.decodeSecond("",
                                (byte) 68, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrowUnchecked lets a checked Throwable escape a method that declares no throws
            // clause.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Returns false only when the required handler is missing. Excluded channels and every later
     * path return true, including when handler setup threw and was logged.
     */
    public boolean inject(Channel channel, SocketAddress inetSocketAddress) {
        ChannelPipeline pipeline = channel.pipeline();
        // Checked first, so nothing is added to a pipeline that lacks this handler.
        if (pipeline.get(requiredHandlerSite(requiredHandlerIndex, requiredHandlerKey ^ requiredHandlerMask)) == null) {
            return missingHandlerResult != 0;
        }

        if (ChannelFilter.isExcluded(channel)) {
            return excludedChannelResult != 0;
        }

        try {
            // Read once, so the handler choice and the decoder step below use the same value.
            boolean proxy = Flags.proxyProtocolEnabled();
            if (proxy) {
                // PipelineInterceptor is passed where a BotChannelHandler is expected, so it must
                // be a subtype; it is used only when the proxy protocol is on.
                addHandlers(pipeline, new PipelineInterceptor(channel));
            } else {
                addHandlers(pipeline, new BotChannelHandler(channel));
            }

            if (proxy) {
                // Any existing HAProxyMessageDecoder is removed first. remove(Class) throws when
                // none is present, hence the get check, and removing it keeps the pipeline from
                // ending up with two decoders.
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }

                // A decoder is added when any proxy is accepted, or when the address is not an
                // InetSocketAddress (null included), so no IP can be checked, or when the remote
                // IP is trusted. Otherwise the connection goes on with no decoder.
                if (Flags.acceptAnyProxy() || !(inetSocketAddress instanceof InetSocketAddress) || Flags.isTrustedProxy(((InetSocketAddress) inetSocketAddress).getAddress())) {
                    // addFirst puts the decoder ahead of every other handler, including those just
                    // added, so the proxy header is parsed before they see any bytes.
                    ChannelHandler[] handlers = new ChannelHandler[decoderArrayLength];
                    handlers[decoderSlot] = new HAProxyMessageDecoder();
                    pipeline.addFirst(handlers);
                }
            }
        } catch (Throwable t) {
            // Failure path: lists the pipeline's handler names in pipeline order, each preceded by
            // the separator and its formatted index. Handlers added before the failure are left in
            // place.
            StringBuilder builder = new StringBuilder();
            String format = indexFormatSite(indexFormatIndex, indexFormatKey ^ indexFormatMask);
            int i = lineCounterStart;
            for (String key : pipeline.toMap().keySet()) {
                builder.append(separatorSite(separatorIndex & separatorMask, separatorKey));
                Object[] args = new Object[formatArgCount];
                // i starts at 0 and rises once per name, so a pipeline with three handlers yields
                // indices 0, 1 and 2, each passed as the single format argument.
                args[formatArgSlot] = i++;
                builder.append(String.format(format, args)).append(key);
            }

            // The failure message, the handler listing and the throwable go to Logger.error with
            // an empty argument array, since logArgCount is 0.
            Logger.error(failureMessageSite(failureMessageIndex, failureMessageKey ^ failureMessageMask) + builder, t, new Object[logArgCount]);
        }
        return returnWhenHandled != 0;
    }

    /**
     * T is erased, so the cast is unchecked and t is thrown as it is. The RuntimeException return
     * type lets callers write throw rethrowUnchecked(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    // Lazily linked call sites; each resolves to a(int, long) through bootstrap.
    private static String haproxyHandlerNameSite(int index, long key) {
        // Cell 0 belongs to this site, and cell 1 holds the bootstrap handle shared by all sites.
        // On first use the handle links a call site of type (int, long) to String. If linking
        // throws a LinkageError, the error is stored instead, so every later call throws that same
        // error rather than trying again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature at the call, hence the int
            // and long arguments and the String cast. Linkage.site has already checked that the
            // target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, including a()'s checked crypto exceptions,
            // without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds a static method of type (Lookup, String, MethodType)Object in this class. A
     * ReflectiveOperationException is turned into a LinkageError by Linkage.failure, stored, and
     * thrown by every later get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ProxyProtocolInjector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every name site exposes and a() has: int and long in, String out.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern in cell 2; the static initializer calls it once for PROXY_DECODER_NAME.
     */
    private static String proxyDecoderNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; the static initializer calls it once for PROXY_CHECK_NAME.
     */
    private static String proxyCheckNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; addHandlers uses its result as the anchor ahead of which the shared outbound handler
     * goes.
     */
    private static String outboundAnchorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; gives the name under which the shared outbound handler is added.
     */
    private static String outboundNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; gives the anchor ahead of which the per-channel bot handler is inserted.
     */
    private static String botAnchorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; gives the bot handler's name in the pipeline.
     */
    private static String botNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; gives the anchor ahead of which the inbound handler is inserted, the first insertion
     * in addHandlers.
     */
    private static String trafficAnchorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; gives the inbound handler's name in the pipeline.
     */
    private static String trafficNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; gives the name whose presence in the pipeline selects the probe handler's anchor.
     */
    private static String probeLookupSite(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; gives the probe anchor used when the looked-up handler is present.
     */
    private static String probePresentAnchorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; gives the probe anchor used when the looked-up handler is absent.
     */
    private static String probeFallbackAnchorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; gives the probe handler's name.
     */
    private static String probeNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; gives the name of the handler that HandshakeDecoder replaces.
     */
    private static String decoderTargetSite(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; gives the name HandshakeDecoder takes in the pipeline.
     */
    private static String decoderNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; gives the anchor after which VerificationHandler is added.
     */
    private static String verifyAnchorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17; gives VerificationHandler's name.
     */
    private static String verifyNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18; gives the name of the handler inject requires before it changes the pipeline.
     */
    private static String requiredHandlerSite(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19; gives the format string used for each handler index in the failure log.
     */
    private static String indexFormatSite(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20; gives the separator written before each entry in the failure log.
     */
    private static String separatorSite(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21, the last of the 22 cells; gives the prefix of the failure log message.
     */
    private static String failureMessageSite(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * An immutable record for one cell, holding either a linked value or the LinkageError raised
     * while linking it; cells is shared by every site and by bootstrapHandle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first record stored in a cell. A thread that lost the
            // race reads the winner's record on the next line, so all callers use the same site or
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link fails the same way each time
         * without linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, and rejects a result that is not a
         * CallSite or whose target type differs from arguments[2]. Errors pass through unchanged,
         * while any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. It invokes the
         * bootstrap and passes the result through the identity handle of the class in
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it picks the
         * error that matches the exception type, defaulting to IncompatibleClassChangeError, and
         * sets the cause to the original cause or, if there is none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Relies on the same erasure as rethrowUnchecked, so any Throwable, checked or not, leaves
         * the site methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
