/*
 * Installs a set of Netty handlers into one channel's pipeline and, when filtering is on, sets up
 * HAProxy header decoding for that channel. injectProxyHandler first checks that a required
 * handler is present and that the channel is not skipped. It then builds one proxy handler for the
 * channel and passes it to installHandlers, which places it beside shared and per-channel handlers
 * found by name. Every handler name and log text is produced at run time: each private accessor
 * passes an (int, long) pair through a lazily linked, cached call site whose target c resolves,
 * and the text comes from string tables that the static initializer fills. The static block must
 * run in its written order, because the tables have to exist and be filled before the three public
 * names are computed.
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

/**
 * One instance serves many channels: it holds only the shared collaborators, and every per-channel
 * handler is created during a call to injectProxyHandler.
 */
public class ProxyInjector {

    /**
     * These are the int operands for the name accessors and for the boolean results. The static
     * block sets each one except indexA, which is 0 because both shifts of 0 stay 0. indexB,
     * indexJ, indexZ, indexAv, indexAz and indexN all have every bit set, so an expression such as
     * indexA & indexB passes its left operand through unchanged.
     */
    private static int indexA = 0 >>> 62 | 0 << ~62 + 1, indexAo, indexB, indexBm, indexAb, indexBh, indexBr, indexH, indexV, indexBj, indexAe, indexBk, indexAg, indexZ, indexP, indexM, indexF, indexE, indexAy, indexAu, indexAj, indexG, indexY, indexBb, indexAv, indexJ, indexAr, indexAx, indexL, indexBe, indexAm, indexU, indexQ, indexR, indexBp, indexI, indexBl, indexN, indexAz;
    /**
     * These are the long operands for the accessors, often combined in pairs by XOR, such as
     * indexW ^ indexX. The static block sets all of them except indexC, which initStringTable
     * assigns just before deriving its key from it.
     */
    private static long indexAq, indexBn, indexAi, indexAl, indexT, indexBq, indexBg, indexO, indexBa, indexAh, indexW, indexAn, indexBs, indexBi, indexBf, indexBo, indexAw, indexC, indexAa, indexD, indexAs, indexAt, indexAp, indexX, indexAc, indexBd, indexAk, indexBt, indexBc, indexAf, indexK, indexS, indexAd;
    /**
     * These are blank finals, so the compiler requires each one to be assigned exactly once; that
     * happens at the end of the static block.
     */
    public static final String PRIMARY_NAME, SECONDARY_NAME, TERTIARY_NAME;
    /**
     * Parallel tables of equal length, 21 slots each as computed in the static block.
     * encryptedStrings holds Base64 text filled by initStringTable, and decryptedStrings caches
     * the plaintext per slot, where null means not yet decrypted.
     */
    private static String[] encryptedStrings, decryptedStrings;

    /**
     * The same instance goes into every pipeline this injector handles, which Netty allows only
     * for handlers marked sharable; an unsharable instance is rejected when it is added to a
     * second pipeline.
     */
    private final TrafficCountingHandler emptyChain;
    private final AntiBotGuard antiBotGuard;
    private final SessionTracker sessionTracker;
    private final ConnectionMonitor pendingChain;
    /**
     * cacheState and pendingChain go into both FrameLimitDecoder and ConnectionTracker, and
     * antiBotGuard into LegacyPingDecoder and ConnectionTracker, so every channel shares these
     * objects.
     */
    private final ConnectionFilter cacheState;

    /**
     * Only stores references. The parameter order differs from the field order, so callers pass
     * the filter second and the monitor third.
     */
    public ProxyInjector(TrafficCountingHandler emptyChain,
                         ConnectionFilter cacheState,
                         ConnectionMonitor pendingChain,
                         AntiBotGuard antiBotGuard,
                         SessionTracker sessionTracker) {
        this.emptyChain = emptyChain;
        this.cacheState = cacheState;
        this.pendingChain = pendingChain;
        this.antiBotGuard = antiBotGuard;
        this.sessionTracker = sessionTracker;
    }

    // Decrypts the string at index i once and caches it.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on j, never on i: bit 5 of j is flipped and the result is XORed
        // with a fixed 64-bit mask. For example, j = 33 gives j ^ 32 = 1, so the key is the mask
        // with its lowest bit flipped.
        long key = (j ^ 32) ^ 0x221f97a8ca7ea70eL;
        // Only a null slot is decrypted. After that the cached text is returned whatever j is
        // passed, so the j of the first successful call decides the slot's plaintext.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            // If the cipher or key factory cannot be obtained, the failure becomes an unchecked
            // RuntimeException with a fixed message. The checked exceptions in the throws clause
            // can come only from the key spec, init and doFinal steps below.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83, (byte) 47, (byte) 67, (byte) 66, (byte) 67, (byte) 47, (byte) 80, (byte) 75, (byte) 67, (byte) 83, (byte) 53, (byte) 80, (byte) 97, (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStrings.decode("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u0455\u046c\u0479\u045b\u045e\u0460\u0476\u0480\u0462\u047a", (byte) 16, 65));
            }
            // Splits the key into 8 bytes, most significant first: entry[k] is (key << 8k) >>> 56,
            // the k-th byte from the top. For example, key 0x0102030405060708 gives bytes 01, 02,
            // up to 08.
            byte[] entry = new byte[8];
            entry[0] = (byte) (key >>> 56);
            for (int entry2 = 1; entry2 < 8; ++entry2) {
                entry[entry2] = (byte) (key << entry2 * 8 >>> 56);
            }
            // DESKeySpec reads the first 8 bytes of the array and throws InvalidKeyException on a
            // shorter one, which the fixed length of 8 rules out.
            DESKeySpec secretKeySpec = new DESKeySpec(entry);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(secretKeySpec), new IvParameterSpec(new byte[8]));
            // Decodes from Base64, decrypts, then decodes as UTF-8. Any exception here propagates
            // before the store, leaving the slot null so a later call tries again. An i outside
            // 0..20 fails with ArrayIndexOutOfBoundsException at the null check above.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    /**
     * Places one channel's handlers relative to existing named ones. Each addBefore, addAfter or
     * replace throws NoSuchElementException if its reference name is missing, or
     * IllegalArgumentException if the new name is already taken, and injectProxyHandler catches
     * and logs either. The same proxyHandler object goes into the pipeline and into the three new
     * decoder and tracker objects, so they all share its state.
     */
    private void installHandlers(ChannelPipeline channelPipeline, ProxyProtocolHandler proxyHandler) {
        // Adds the traffic counter, then the proxy handler, then the shared outbound unwrap
        // handler, each before its own reference handler. Netty adds each one immediately, so if a
        // later call fails, the earlier handlers stay installed.
        channelPipeline.addBefore(trafficBaseName(indexV, indexW ^ indexX), trafficHandlerName(indexY & indexZ, indexAa), emptyChain).addBefore(proxyBaseName(indexAb, indexAc ^ indexAd), proxyHandlerName(indexAe, indexAf), proxyHandler).addBefore(unwrapBaseName(indexAg, indexAh ^ indexAi), unwrapHandlerName(indexAj, indexAk ^ indexAl), OutboundPacketUnwrapHandler.sharedInstance);
        // The anchor depends on whether a probed handler is present: presentBaseName is used if it
        // is, absentBaseName if not. indexAx is Integer.reverse(0) = 0, so the decoder's boolean
        // argument is false.
        channelPipeline.addBefore(channelPipeline.get(probedHandlerName(indexAm, indexAn)) != null ? presentBaseName(indexAo, indexAp ^ indexAq) : absentBaseName(indexAr, indexAs ^ indexAt), pingHandlerName(indexAu & indexAv, indexAw), new LegacyPingDecoder(proxyHandler, antiBotGuard, indexAx != 0, null));
        // replace puts a new FrameLimitDecoder in the named handler's position, and the old
        // handler leaves the pipeline.
        channelPipeline.replace(replacedHandlerName(indexAy & indexAz, indexBa), frameHandlerName(indexBb, indexBc ^ indexBd), new FrameLimitDecoder(proxyHandler, cacheState, pendingChain));
        // Unlike the calls above, addAfter places the tracker after its reference handler. indexBj
        // is 0, so the tracker's boolean flag is false.
        channelPipeline.addAfter(trackerBaseName(indexBe, indexBf ^ indexBg), trackerHandlerName(indexBh, indexBi), new ConnectionTracker(proxyHandler, cacheState, pendingChain, antiBotGuard, sessionTracker, indexBj != 0));
    }

    // Bootstrap for the string call sites: links each one to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // Looks up a static method of this class whose name and descriptor are built from a byte
        // array and a scrambled string, then uses asType to adapt it to the requested methodType.
        // The returned MutableCallSite therefore has exactly that type, which CallSiteCache.site
        // checks. The string argument plays no part in the lookup.
        try {
            return new MutableCallSite(lookup.findStatic(ProxyInjector.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.unscramble("\u04e2\u0504\u0506\u04e6\u050a\u0529\u0521\u0537\u0523\u04f2\u0530\u0526\u0534\u052e\u04f7\u051c\u053e\u053d\u0535\u053b\u0535\u050a", (byte) 87, 67), ProxyInjector.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(StringDecoderF3.unmask("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u04e3\u04fa\u0507\u04e9\u04ec\u04ee\u0504\u050e\u04f0\u0508\u0184", (byte) 87, 66) + string + StringDecoderI.unshift("\u04f4", (byte) 87, 68) + methodType.toString(), e);
        }
    }

    /**
     * Returns false only when the required handler is absent. It returns true in every other case,
     * including a skipped channel and a failed installation, since the catch block falls through
     * to the final return.
     */
    public boolean injectProxyHandler(Channel channel, SocketAddress socketAddress) {
        ChannelPipeline channelPipeline = channel.pipeline();
        // indexA & indexB is 0 & -1 = 0. indexE is Integer.reverse(0) = 0, so this early exit
        // returns false and leaves the pipeline untouched.
        if (channelPipeline.get(requiredHandlerName(indexA & indexB, indexD)) == null) {
            return indexE != 0;
        }
        // indexF is Integer.reverse(Integer.MIN_VALUE): the single top bit moves to bit 0, giving
        // 1, so a skipped channel returns true with no changes made.
        if (ChannelInspector.shouldSkip(channel)) {
            return indexF != 0;
        }
        try {
            // The flag is read once into a local, so the handler choice and the HAProxy step below
            // both use the same value for this channel.
            boolean filterPackets = ConnectionGuard.isAntiBotEnabled();
            if (filterPackets) {
                // ConnectBlockHandler is passed where a ProxyProtocolHandler is expected, so the
                // language requires it to be that type or a subtype of it.
                installHandlers(channelPipeline, new ConnectBlockHandler(channel));
            } else {
                installHandlers(channelPipeline, new ProxyProtocolHandler(channel));
            }
            if (filterPackets) {
                // Netty's remove(Class) throws if no handler of that type exists, hence the get
                // check first. When there are several, it removes only the first.
                if (channelPipeline.get(HAProxyMessageDecoder.class) != null) {
                    channelPipeline.remove(HAProxyMessageDecoder.class);
                }
                // A fresh decoder is added when proxy mode is on, when the address is not an
                // InetSocketAddress (so there is no IP to test), or when isBlockedAddress flags
                // the IP. Because || short-circuits, the cast runs only after the instanceof test
                // has passed.
                if (ConnectionGuard.isProxyEnabled() || !(socketAddress instanceof InetSocketAddress) || ConnectionGuard.isBlockedAddress(((InetSocketAddress) socketAddress).getAddress())) {
                    // addFirst puts the decoder ahead of every other handler, so inbound bytes
                    // reach it first. HAProxyMessageDecoder is a ByteToMessageDecoder and cannot
                    // be shared, so each channel gets a new instance.
                    channelPipeline.addFirst(new HAProxyMessageDecoder());
                }
            }
        } catch (Throwable throwable) {
            // Builds a list of the pipeline's handler names for the log. Each name is preceded by
            // entryPrefix and by a counter formatted with the format string.
            StringBuilder sb = new StringBuilder();
            // indexJ is -1, so the AND yields indexI, which is 1 (worked out in the static block).
            String string = indexFormat(indexI & indexJ, indexK);
            // indexL is Integer.reverse(0) = 0, so the counter starts at 0. Netty's toMap keeps
            // pipeline order, so three handlers are numbered 0, 1 and 2 from head to tail.
            int n = indexL;
            for (String key : channelPipeline.toMap().keySet()) {
                sb.append(entryPrefix(indexM & indexN, indexO));
                sb.append(String.format(string, n++)).append(key);
            }
            // The error is logged, not rethrown, so the caller still gets a result. Any handlers
            // added before the failure remain in the pipeline.
            Logger2.error(failureMessage(indexR, indexS ^ indexT) + sb, throwable);
        }
        // indexU is 1 (see the static block), so this returns true on both the success and the
        // failure path.
        return indexU != 0;
    }

    /**
     * Fills encryptedStrings with Base64 text produced by static helper classes; the decryption
     * itself happens later, one slot at a time, in a. Any failure is rethrown unchanged, and since
     * this runs from the static block, class initialization then fails with
     * ExceptionInInitializerError.
     */
    private static void initStringTable() {
        try {
            // indexC is assigned here rather than in the static block. The mask XORed into the key
            // is the same one a uses, and the key bytes below are built the same way as in a.
            indexC = -9213475826810868969L;
            long key = indexC ^ 0x221f97a8ca7ea70eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83, (byte) 47, (byte) 67, (byte) 66, (byte) 67, (byte) 47, (byte) 80, (byte) 75, (byte) 67, (byte) 83, (byte) 53, (byte) 80, (byte) 97, (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // The bound is 1, so the loop makes a single pass with stringId 0, and case 0 writes
            // every slot from 0 through 20 of the 21-slot table.
            for (int stringId = 0; stringId < 1; ++stringId) {
                switch (stringId) {
                    case 0:
                        // Each slot comes from a static helper called with the scrambled text, a
                        // byte and an int; which helper and which int is used varies from slot to
                        // slot.
                        encryptedStrings[0] = StringDecryptorH.decipher("\u0553\u0572\u0572\u0555\u056f\u0577\u056a\u0551\u0572\u0574\u0558\u0545", (byte) 65, 69);
                        encryptedStrings[1] = StringDecoderA.decode("\u016e\u0168\u014a\u0136\u015d\u0179\u015a\u0161\u017c\u016f\u015c\u0149", (byte) 65, 65);
                        encryptedStrings[2] = StringDecoderH.decode("\u0156\u014e\u0145\u014f\u0149\u0173\u0136\u014c\u0154\u015b\u013b\u0149", (byte) 65, 65);
                        encryptedStrings[3] = CipherStrings.unmask("\u0168\u0146\u013c\u017b\u013a\u016e\u0149\u0179\u0138\u0181\u013f\u0145\u0159\u0157\u0175\u0140\u0188\u014b\u014b\u0175\u014b\u015c\u014b\u016b\u0144\u014d\u0189\u015e\u0165\u0193\u016d\u0155\u0151\u017c\u016d\u0187\u0188\u0177\u017a\u017d\u0195\u0170\u015c\u01a1\u0193\u0162\u0185\u0196\u0185\u018a\u01a8\u0163\u016e\u01ad\u0174\u0175", (byte) 65, 66);
                        encryptedStrings[4] = StringCipher2.unmask("\u0157\u0176\u0176\u0159\u0173\u017b\u016e\u0155\u0176\u0178\u015c\u0149", (byte) 65, 66);
                        encryptedStrings[5] = StringDecoderA2.decipher("\u054e\u0572\u0562\u056a\u0546\u0552\u055d\u053a\u0548\u0549\u057d\u053a\u0558\u0577\u053f\u0561\u0566\u0564\u0584\u0542\u0558\u0579\u0550\u0551", (byte) 65, 69);
                        encryptedStrings[6] = MessageCatalogC.unscramble("\u04ce\u04ed\u04ed\u04d0\u04ea\u04f2\u04e5\u04cc\u04ed\u04ef\u04d3\u04c0", (byte) 65, 67);
                        encryptedStrings[7] = StringDecoderE.unscramble("\u04c9\u04ed\u04dd\u04e5\u04c1\u04cd\u04d8\u04b5\u04c3\u04c4\u04f5\u04fb\u04b8\u04f2\u04f8\u04c0\u04bd\u04f7\u04d8\u04bc\u0503\u04f4\u04cb\u04cc", (byte) 65, 67);
                        encryptedStrings[8] = DescriptorDecoder.unscramble("\u04ce\u04ed\u04ed\u04d0\u04ea\u04f2\u04e5\u04cc\u04ed\u04ef\u04d3\u04c0", (byte) 65, 67);
                        encryptedStrings[9] = StringDecoderF.decipher("\u054e\u0572\u0562\u056a\u0546\u0552\u055d\u053a\u0548\u0549\u057b\u057c\u054c\u056c\u053f\u0585\u0571\u0545\u055c\u0542\u056a\u0553\u0550\u0551", (byte) 65, 69);
                        encryptedStrings[10] = StringCipher2.unmask("\u0172\u014a\u0152\u015c\u016d\u0175\u0159\u014a\u014d\u015c\u013d\u0158\u015a\u0171\u0189\u0172\u014a\u0173\u0163\u016b\u0181\u0157\u0154\u0155", (byte) 65, 66);
                        encryptedStrings[11] = StringDecoderF2.decode("\u0172\u014a\u0152\u015c\u016d\u0175\u0159\u014a\u014d\u015c\u013d\u0158\u015a\u0171\u0189\u0172\u014a\u0173\u0163\u016b\u0181\u0157\u0154\u0155", (byte) 65, 65);
                        encryptedStrings[12] = StringDecoderG.unshift("\u04ce\u04ed\u04ed\u04d0\u04ea\u04f2\u04e5\u04cc\u04ed\u04ef\u04d3\u04c0", (byte) 65, 68);
                        encryptedStrings[13] = DescriptorDecoder.decode("\u0152\u0176\u0166\u016e\u014a\u0156\u0161\u013e\u014c\u014d\u017e\u0174\u0164\u016f\u0158\u0157\u0162\u015a\u0188\u0185\u015b\u0166\u018d\u0149\u014e\u0149\u0146\u0175\u0195\u016e\u0198\u0183", (byte) 65, 65);
                        encryptedStrings[14] = StringDecoderF.unscramble("\u04c5\u04d1\u04a9\u04af\u04f3\u04cc\u04b6\u04ec\u04c7\u04b1\u04b1\u04dd\u04de\u04dd\u04f7\u04e9\u04d5\u04cc\u04ba\u04f5\u04fa\u04de\u04cb\u04cc", (byte) 65, 67);
                        encryptedStrings[15] = StringDecoderTheta.unscramble("\u04c5\u04d1\u04a9\u04af\u04f3\u04cc\u04b6\u04ec\u04c7\u04b1\u04b1\u04dd\u04de\u04dd\u04f7\u04e9\u04d5\u04cc\u04ba\u04f5\u04fa\u04de\u04cb\u04cc", (byte) 65, 67);
                        encryptedStrings[16] = MessageCatalogC.restore("\u054a\u0556\u052e\u0534\u0578\u0551\u053b\u0571\u054c\u0536\u0536\u0562\u0563\u0562\u057c\u056e\u055a\u0551\u053f\u057a\u057f\u0563\u0550\u0551", (byte) 65, 70);
                        encryptedStrings[17] = StringDecoder09.unshift("\u04c9\u04ed\u04dd\u04e5\u04c1\u04cd\u04d8\u04b5\u04c3\u04c4\u04f5\u04dc\u04ed\u04be\u04cb\u04b7\u04d2\u04f5\u04f8\u04ba\u0501\u0500\u04d8\u04f6\u04c2\u0507\u0507\u04e4\u0509\u04ef\u04fa\u050c", (byte) 65, 68);
                        encryptedStrings[18] = StringDecoderEpsilon.decipher("\u056e\u0546\u054e\u0558\u0569\u0571\u0555\u0546\u0549\u0558\u0539\u0554\u0556\u056d\u0585\u056e\u0546\u056f\u055f\u0567\u057d\u0553\u0550\u0551", (byte) 65, 69);
                        encryptedStrings[19] = StringDecoderA4.decode("\u014e\u015a\u0132\u0138\u017c\u0155\u013f\u0175\u0150\u013a\u013a\u0166\u0167\u0166\u0180\u0172\u015e\u0155\u0143\u017e\u0183\u0167\u0154\u0155", (byte) 65, 65);
                        encryptedStrings[20] = StringDecoderB.unshift("\u04ce\u04ed\u04ed\u04d0\u04ea\u04f2\u04e5\u04cc\u04ed\u04ef\u04d3\u04c0", (byte) 65, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder10.unscramble("\u04e8\u04ca\u04e6\u04ee\u04f0\u04ad\u04e4\u04b0\u04d3\u04b7\u04ec\u04f5\u04b3\u04fc\u04f2\u04ea\u04fe\u04f3\u04f6\u04e3\u04e5\u0504\u04cb\u04cc", (byte) 65, 67);
                        encryptedStrings[1] = StringDecryptorH.unscramble("\u04ee\u04e4\u04ca\u04ad\u04e3\u04c4\u04c4\u04cc\u04f2\u04c2\u04ed\u04ea\u04c9\u04b8\u04f2\u04ca\u04d7\u04cd\u04f3\u04cd\u04bb\u04f4\u04cb\u04cc", (byte) 65, 67);
                        encryptedStrings[2] = StringDecoderH.decipher("\u056a\u054a\u054c\u0544\u055a\u0535\u0576\u0551\u054c\u0538\u0550\u0545", (byte) 65, 69);
                        encryptedStrings[3] = StringDecoderD.unshift("\u04df\u04bd\u04b3\u04f2\u04b1\u04e5\u04c0\u04f0\u04af\u04f8\u04b6\u04bc\u04d0\u04ce\u04ec\u04b7\u04ff\u04c2\u04c2\u04ec\u04c2\u04d3\u04c2\u04e2\u04bb\u04c4\u0500\u04d5\u04dc\u050a\u04e4\u04cc\u04c8\u04f3\u04e4\u04fe\u04ff\u04ee\u04f1\u04f4\u050c\u04e7\u04d3\u0512\u0513\u051b\u04ec\u051a\u0517\u04fa\u04fb\u0512\u04f8\u0514\u04eb\u04ec", (byte) 65, 68);
                        encryptedStrings[4] = StringDecoderD.unscramble("\u04f2\u04c5\u04ae\u04bf\u04c4\u04b1\u04f7\u04c3\u04d9\u04fa\u04cd\u04c8\u04bb\u04dc\u04c9\u04f3\u04d1\u04ee\u04eb\u04e1\u04f0\u0504\u04cb\u04cc", (byte) 65, 67);
                        encryptedStrings[5] = StringDecoderH.restore("\u054e\u0572\u0562\u056a\u0546\u0552\u055d\u053a\u0548\u0549\u057a\u0553\u0579\u0551\u0560\u0537\u0584\u0540\u0561\u0551\u0581\u0549\u0563\u0585\u0547\u055c\u054f\u0568\u0573\u0545\u057d\u058d", (byte) 65, 70);
                        encryptedStrings[6] = StringDecoderMu.unshift("\u04ad\u04ab\u04e6\u04de\u04c7\u04b6\u04e9\u04e5\u04b2\u04f2\u04ea\u04b3\u04ef\u04f7\u04d6\u04c0\u04be\u04ef\u04e0\u0500\u04e0\u04ce\u04cb\u04cc", (byte) 65, 68);
                        encryptedStrings[7] = StringDecoderB.decode("\u0152\u0176\u0166\u016e\u014a\u0156\u0161\u013e\u014c\u014d\u017f\u0145\u0186\u0172\u015c\u015d\u0185\u0161\u0176\u0177\u015c\u015c\u015e\u0172\u018d\u016e\u0172\u014c\u0173\u0194\u0186\u0199", (byte) 65, 65);
                        encryptedStrings[8] = StringDecoderOmega.decipher("\u0549\u054b\u056d\u054b\u0555\u0539\u0533\u057a\u0567\u0556\u053b\u056e\u056e\u0583\u0575\u0557\u0565\u057e\u0547\u0588\u0563\u0563\u0550\u0551", (byte) 65, 69);
                        encryptedStrings[9] = StringDecoderH.decode("\u0152\u0176\u0166\u016e\u014a\u0156\u0161\u013e\u014c\u014d\u017e\u016e\u017e\u0178\u0160\u0163\u0189\u018b\u0162\u016a\u0169\u015f\u0166\u014b\u018b\u0163\u0183\u016e\u0182\u0170\u0168\u0189", (byte) 65, 65);
                        encryptedStrings[10] = CipherStrings.unmask("\u0172\u014a\u0152\u015c\u016d\u0175\u0159\u014a\u014d\u015c\u013d\u0165\u0183\u0165\u0184\u0145\u0175\u0144\u0184\u0181\u0168\u0157\u0154\u0155", (byte) 65, 66);
                        encryptedStrings[11] = StringDecoderA4.unmask("\u0172\u014a\u0152\u015c\u016d\u0175\u0159\u014a\u014d\u015c\u013e\u0141\u0173\u017f\u0141\u0177\u015a\u0184\u0177\u0148\u0164\u017d\u0154\u0155", (byte) 65, 66);
                        encryptedStrings[12] = StringDecoderC2.unshift("\u04a9\u04bb\u04a5\u04b1\u04cc\u04e6\u04c5\u04d8\u04f1\u04b0\u04eb\u04f7\u04cc\u04fe\u04be\u04c8\u04fc\u04fc\u04dc\u0505\u04f7\u0504\u04cb\u04cc", (byte) 65, 68);
                        encryptedStrings[13] = StringDecoderC2.unmask("\u0152\u0176\u0166\u016e\u014a\u0156\u0161\u013e\u014c\u014d\u017e\u0174\u0164\u016f\u0158\u0157\u0162\u015a\u0188\u0185\u015b\u0164\u017c\u016b\u018b\u014a\u0190\u014c\u016a\u016d\u018d\u0167\u0169\u0163\u015c\u015a\u0191\u0192\u0156\u0169\u0174\u0184\u0180\u0169", (byte) 65, 66);
                        encryptedStrings[14] = StringDecoderA3.decode("\u014e\u015a\u0132\u0138\u017c\u0155\u013f\u0175\u0150\u013a\u0144\u0179\u015e\u0154\u0180\u0181\u017b\u0175\u0145\u0157\u018d\u018d\u0154\u0155", (byte) 65, 65);
                        encryptedStrings[15] = StringDecoderF2.unscramble("\u04c5\u04d1\u04a9\u04af\u04f3\u04cc\u04b6\u04ec\u04c7\u04b1\u04ad\u04f9\u04c5\u04da\u04de\u04cb\u04d4\u04df\u04e2\u04ba\u04e2\u0504\u04cb\u04cc", (byte) 65, 67);
                        encryptedStrings[16] = StringDecoderJ.unscramble("\u04c5\u04d1\u04a9\u04af\u04f3\u04cc\u04b6\u04ec\u04c7\u04b1\u04b1\u04f8\u04d1\u04f1\u04fa\u04b6\u04eb\u04e3\u04cf\u04ba\u04bf\u0504\u04cb\u04cc", (byte) 65, 67);
                        encryptedStrings[17] = StringDecoderA.unmask("\u0152\u0176\u0166\u016e\u014a\u0156\u0161\u013e\u014c\u014d\u017e\u0165\u0176\u0147\u0154\u0140\u015b\u017e\u0181\u0143\u018a\u018b\u0185\u018f\u014b\u018e\u018d\u0193\u0171\u0154\u0181\u0198\u0186\u0152\u0178\u0186\u0157\u016e\u0190\u0178\u017f\u0159\u018e\u0169", (byte) 65, 66);
                        encryptedStrings[18] = StringDecoderF3.restore("\u056e\u0546\u054e\u0558\u0569\u0571\u0555\u0546\u0549\u0558\u0538\u057c\u053f\u0570\u0565\u0540\u053f\u0576\u0563\u0558\u055a\u057c\u057d\u0565\u0564\u058e\u0548\u054f\u057a\u0574\u0569\u0592", (byte) 65, 70);
                        encryptedStrings[19] = StringDecoderF.decode("\u014e\u015a\u0132\u0138\u017c\u0155\u013f\u0175\u0150\u013a\u0136\u0164\u0175\u0142\u0140\u0161\u018a\u0188\u0174\u0148\u0144\u017d\u0154\u0155", (byte) 65, 65);
                        encryptedStrings[20] = StringDecoderF.decipher("\u0576\u053f\u0561\u0570\u0569\u0557\u0576\u0566\u0571\u0574\u056d\u0552\u0540\u0578\u0541\u0556\u0574\u0562\u057e\u055b\u0556\u0579\u0550\u0551", (byte) 65, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderI.restore("\u0540\u0545\u0566\u0548\u0558\u0551\u054f\u0535\u0574\u0573\u057e\u0545", (byte) 65, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderG.decipher("\u0543\u0554\u0557\u0553\u0556\u0532\u053b\u0534\u055a\u056f\u0572\u0545", (byte) 65, 69);
                }
            }
        } catch (Throwable throwable) {
            // The method declares no checked exceptions, so rethrow is what lets a checked
            // throwable leave it without being wrapped.
            throw rethrow(throwable);
        }
    }
    /**
     * T is inferred as RuntimeException at the call site and the unchecked cast is erased, so the
     * original throwable is thrown as is, checked or not. The RuntimeException return type only
     * lets callers write throw rethrow(...); no value is ever returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
    /**
     * Links lazily through cell 0. The first call invokes the handle from bootstrapHandle with a
     * lookup, a name and the (int, long) -> String type, then stores the resulting call site, or
     * the LinkageError it raised, so later calls reuse it or rethrow the same error. invokeExact
     * needs the exact (int, long)String type, and any throwable from the target passes out
     * unwrapped through pass.
     */
    private static String primaryName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(0);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(0,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e80",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(0,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    /**
     * Resolves the handle of c and caches it in cell 1, the only cell no string accessor uses. A
     * ReflectiveOperationException is first turned into the matching LinkageError by failure, then
     * cached like any other error.
     */
    private static MethodHandle bootstrapHandle(){CallSiteCache callSiteCache=CallSiteCache.cells.get(1);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(1,MethodHandles.lookup().findStatic(ProxyInjector.class,"c",bootstrapType()),(LinkageError)null);}catch(ReflectiveOperationException reflectiveOperationException){callSiteCache=CallSiteCache.keep(1,null,CallSiteCache.failure(reflectiveOperationException));}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(1,null,linkageError);}}return(MethodHandle)callSiteCache.get();}
    /**
     * (Lookup, String, MethodType) -> Object, matching the parameter list of c.
     */
    private static MethodType bootstrapType(){Class<?>[]classes={MethodHandles.Lookup.class,String.class,MethodType.class};return MethodType.methodType(Object.class,classes);}
    /**
     * (int, long) -> String is the type every string call site must have; site rejects a call site
     * whose target type differs.
     */
    private static MethodType siteType(){Class<?>[]classes={int.class,long.class};return MethodType.methodType(String.class,classes);}
    /**
     * Follows the same pattern as primaryName with its own cell. Cells 2 through 21 each belong to
     * one accessor. Several accessors pass the same name argument but never share a cell, so each
     * one links its own call site.
     */
    private static String secondaryName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(2);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(2,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e83",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(2,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String tertiaryName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(3);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(3,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e86",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(3,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String unwrapBaseName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(4);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(4,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e8c",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(4,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String unwrapHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(5);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(5,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e8f",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(5,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String proxyBaseName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(6);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(6,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e86",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(6,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String proxyHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(7);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(7,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e89",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(7,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    /**
     * This accessor and the next give the anchor and the new name for the first addBefore in
     * installHandlers.
     */
    private static String trafficBaseName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(8);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(8,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e80",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(8,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String trafficHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(9);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(9,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e83",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(9,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    /**
     * Used only to test whether a handler is present; the answer chooses between presentBaseName
     * and absentBaseName.
     */
    private static String probedHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(10);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(10,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e92",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(10,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String presentBaseName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(11);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(11,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e95",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(11,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String absentBaseName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(12);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(12,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e98",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(12,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String pingHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(13);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(13,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e9b",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(13,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String replacedHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(14);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(14,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e9e",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(14,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String frameHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(15);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(15,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3ea1",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(15,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String trackerBaseName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(16);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(16,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3ea4",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(16,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String trackerHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(17);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(17,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3ea7",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(17,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    /**
     * Called first by injectProxyHandler with the arguments 0 and indexD. Its cell, 18, is usually
     * the first of the string cells to be linked.
     */
    private static String requiredHandlerName(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(18);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(18,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e80",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(18,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    /**
     * This accessor and the two after it run only on the failure path of injectProxyHandler, so
     * their cells (19 to 21) are linked only when that path runs.
     */
    private static String indexFormat(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(19);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(19,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e83",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(19,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String entryPrefix(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(20);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(20,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e86",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(20,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    private static String failureMessage(int i, long j){CallSiteCache callSiteCache=CallSiteCache.cells.get(21);if(callSiteCache==null){try{callSiteCache=CallSiteCache.keep(21,CallSiteCache.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e89",siteType()),(LinkageError)null);}catch(LinkageError linkageError){callSiteCache=CallSiteCache.keep(21,null,linkageError);}}try{return(String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i,j);}catch(Throwable t){throw CallSiteCache.pass(t);}}
    /**
     * Caches, per cell, a linked value or the LinkageError from linking it, in a 22-slot
     * AtomicReferenceArray indexed 0..21. keep uses compareAndSet from null, so when two threads
     * link the same cell the first stored entry wins and both get it back; get rethrows a cached
     * error on every call, so a failed link is never retried. site invokes a bootstrap, requires a
     * CallSite whose target type equals the requested type, and wraps any non-Error failure in
     * BootstrapMethodError; failure prefers an existing LinkageError cause.
     */
    private static final class CallSiteCache{final static AtomicReferenceArray<CallSiteCache>cells=new AtomicReferenceArray<>(22);final Object value;final LinkageError error;CallSiteCache(Object value,LinkageError error){this.value=value;this.error=error;}static CallSiteCache keep(int i,Object value,LinkageError error){cells.compareAndSet(i,null,new CallSiteCache(value,error));return cells.get(i);}Object get(){if(error!=null){throw error;}return value;}static Object constant(MethodHandle bootstrap,Object...args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable throwable){throw new BootstrapMethodError(throwable);}}static Object site(MethodHandle bootstrap,Object...args){try{Object value=bootstrap.invokeWithArguments(args);if(!(value instanceof CallSite site)){throw new ClassCastException();}if(!site.getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}return value;}catch(Error e){throw e;}catch(Throwable throwable){throw new BootstrapMethodError(throwable);}}static LinkageError failure(ReflectiveOperationException error){if(error.getCause()instanceof LinkageError linkageError){return linkageError;}LinkageError linkageError=new IncompatibleClassChangeError(error.getMessage());if(error instanceof IllegalAccessException){linkageError=new IllegalAccessError(error.getMessage());}if(error instanceof NoSuchMethodException){linkageError=new NoSuchMethodError(error.getMessage());}if(error instanceof NoSuchFieldException){linkageError=new NoSuchFieldError(error.getMessage());}linkageError.initCause(error.getCause()==null?error:error.getCause());return linkageError;}static<T extends Throwable>RuntimeException pass(Throwable throwable)throws T{throw(T)throwable;}}

    static {
        // Reversing -1 leaves every bit set, so indexB is -1, the all-ones mask used in indexA &
        // indexB.
        indexB = Integer.reverse(-1);
        indexD = Long.reverse(-1381388823055514623L);
        indexE = Integer.reverse(0);
        // Integer.MIN_VALUE has only bit 31 set; reversing it sets only bit 0, so indexF is 1.
        indexF = Integer.reverse(Integer.MIN_VALUE);
        indexG = (32 >>> 229 | 32 << -229) & ~0;
        indexH = (0 >>> 83 | 0 << -83) & ~0;
        // The shift distance for >>> 62 is 62 & 31 = 30, which turns 2^30 into 1. For << -62 it is
        // 2, which turns 2^30 into 2^32, an overflow to 0. So indexI is 1.
        indexI = 1073741824 >>> 62 | 1073741824 << -62;
        indexJ = Integer.reverse(-1);
        indexK = Long.reverse(-1381388823055514623L);
        indexL = Integer.reverse(0);
        indexM = 65536 >>> 207 | 65536 << ~207 + 1;
        // -1 >>> 71 shifts by 7 and -1 << -71 shifts by 25; the two results together cover all 32
        // bits, so indexN is -1.
        indexN = -1 >>> 71 | -1 << ~71 + 1;
        indexO = Long.reverse(-1381388823055514623L);
        indexP = Integer.reverse(Integer.MIN_VALUE);
        indexQ = (0 >>> 47 | 0 << -47) & ~0;
        indexR = Integer.reverse(-1073741824);
        indexS = Long.reverse(-1669619199207226367L);
        indexT = Long.reverse(288230376151711744L);
        // 16777216 is 2^24. >>> 120 shifts by 120 & 31 = 24, giving 1; << -120 shifts by 8, giving
        // 2^32, which overflows to 0. So indexU is 1 | 0 = 1.
        indexU = 16777216 >>> 120 | 16777216 << -120;
        indexV = Integer.reverse(536870912);
        indexW = Long.reverse(-1669619199207226367L);
        indexX = Long.reverse(288230376151711744L);
        indexY = Integer.reverse(-1610612736);
        indexZ = Integer.reverse(-1);
        indexAa = Long.reverse(-1381388823055514623L);
        indexAb = (384 >>> 38 | 384 << ~38 + 1) & ~0;
        indexAc = Long.reverse(-1669619199207226367L);
        indexAd = Long.reverse(288230376151711744L);
        indexAe = 458752 >>> 16 | 458752 << -16;
        indexAf = Long.reverse(-1381388823055514623L);
        indexAg = 1024 >>> 135 | 1024 << ~135 + 1;
        indexAh = Long.reverse(-1669619199207226367L);
        indexAi = Long.reverse(288230376151711744L);
        indexAj = Integer.reverse(-1879048192);
        indexAk = Long.reverse(-1669619199207226367L);
        indexAl = Long.reverse(288230376151711744L);
        indexAm = 327680 >>> 143 | 327680 << ~143 + 1;
        indexAn = Long.reverse(-1381388823055514623L);
        indexAo = (369098752 >>> 153 | 369098752 << -153) & ~0;
        indexAp = Long.reverse(-1669619199207226367L);
        indexAq = Long.reverse(288230376151711744L);
        indexAr = Integer.reverse(805306368);
        indexAs = Long.reverse(-1669619199207226367L);
        indexAt = Long.reverse(288230376151711744L);
        indexAu = Integer.reverse(-1342177280);
        indexAv = Integer.reverse(-1);
        indexAw = Long.reverse(-1381388823055514623L);
        // Reversing 0 gives 0, so LegacyPingDecoder receives false.
        indexAx = Integer.reverse(0);
        indexAy = Integer.reverse(1879048192);
        indexAz = Integer.reverse(-1);
        indexBa = Long.reverse(-1381388823055514623L);
        indexBb = Integer.reverse(-268435456);
        indexBc = Long.reverse(-1669619199207226367L);
        indexBd = Long.reverse(288230376151711744L);
        indexBe = (8388608 >>> 179 | 8388608 << ~179 + 1) & ~0;
        indexBf = Long.reverse(-1669619199207226367L);
        indexBg = Long.reverse(288230376151711744L);
        indexBh = Integer.reverse(-2013265920);
        indexBi = Long.reverse(-1381388823055514623L);
        // 0 shifted either way stays 0, so ConnectionTracker receives false.
        indexBj = (0 >>> 222 | 0 << ~222 + 1) & ~0;
        // -1610612734 is 0xA0000002. >>> 29 keeps the top three bits, 101 = 5, and << 3 (since ~29
        // + 1 = -29, whose low five bits are 3) turns the low 2 into 16, so the result is 21.
        indexBk = (-1610612734 >>> 29 | -1610612734 << ~29 + 1) & ~0;
        // 84 >>> 98 shifts by 2, giving 21. 84 << -98 shifts by 30 and pushes every set bit out,
        // giving 0. So encryptedStrings also gets 21 slots.
        indexBl = 84 >>> 98 | 84 << ~98 + 1;
        indexBm = Integer.reverse(1207959552);
        indexBn = Long.reverse(-1669619199207226367L);
        indexBo = Long.reverse(288230376151711744L);
        indexBp = Integer.reverse(-939524096);
        indexBq = Long.reverse(-1381388823055514623L);
        indexBr = 5242880 >>> 210 | 5242880 << -210;
        indexBs = Long.reverse(-1669619199207226367L);
        indexBt = Long.reverse(288230376151711744L);
        // Both arrays must exist before initStringTable and the name accessors run, since those
        // index into them; otherwise class initialization would fail with NullPointerException.
        decryptedStrings = new String[indexBk];
        encryptedStrings = new String[indexBl];
        // Must come after the arrays are created and before the three names, which read the filled
        // table.
        initStringTable();
        // 1207959552 is 0x48000000, with bits 30 and 27 set. Reversing moves them to bits 1 and 4,
        // so the int argument is 18.
        PRIMARY_NAME = primaryName(indexBm, indexBn ^ indexBo);
        // -939524096 is 0xC8000000, with bits 31, 30 and 27 set. Reversing gives bits 0, 1 and 4,
        // so the int argument is 19. indexBq is passed alone, with no XOR partner.
        SECONDARY_NAME = secondaryName(indexBp, indexBq);
        // 5242880 is 5·2^20. >>> 210 shifts by 18, giving 20; << -210 shifts by 14, giving 5·2^34,
        // which overflows to 0. So the int argument is 20.
        TERTIARY_NAME = tertiaryName(indexBr, indexBs ^ indexBt);
    }
}
