/*
 * Inserts a fixed set of proxy-aware handlers into a Netty channel pipeline, and in lockdown mode
 * can also put an HAProxy decoder at the front of the pipeline. Handler names and the three public
 * constants come from a 21-entry table of encrypted strings. The static block computes small table
 * indexes and 64-bit keys, allocates two 21-slot arrays, fills the encoded table and then decodes
 * LABEL, TAG and MARKER. Each decodeSiteN links a MutableCallSite to method a through the
 * bootstrap c on its first call, keeps that link in CallLinkage.cells and then calls it. Method a
 * decrypts one table slot and caches the result.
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
import lombok.SneakyThrows;

/**
 * Lombok generates a constructor that takes the five final fields in declaration order:
 * handlerFactory, channelContext, encodedStrings, pipelineState, decodedStrings.
 */
@RequiredArgsConstructor
public class InjectorSettings {
    /**
     * addHandlers adds this same handlerFactory instance to every pipeline it changes. The other
     * four fields are passed into the HandshakeDecoder and ProxyForwardHandler it creates for each
     * channel.
     */
    private final HandlerFactory handlerFactory;
    private final ChannelContext channelContext;
    private final SessionClock encodedStrings;
    private final PipelineState pipelineState;
    private final BlockList decodedStrings;

    /**
     * The int statics below act as table indexes (0 to 20), counts and flags, and the long statics
     * are XORed in pairs to form decryption keys. The static block sets all of them before any
     * decodeSite call needs them.
     */
    private static long keyLowB;
    private static int handlerSlot;
    private static long keyLowC;
    private static long tagKey;
    private static int cachedLinks;
    private static long encodedCount;
    private static long markerKey;
    private static long keyLowF;
    public static final String TAG;
    private static int encodedSize;
    private static long keyLowG;
    private static long keyLowH;
    private static int keyIntA;
    private static long keyLowI;
    private static long keyLowJ;
    private static int keyIntB;
    private static String[] zeroB;
    private static int nullCountJ;
    private static int argSlot;
    private static int cacheLength;
    private static int keyIntD;
    private static int keyIntE;
    private static int cacheSize;
    private static long keyLowK;
    private static long seedHighA;
    private static long decodedCache;
    private static int keyIntF;
    private static int labelIndex;
    private static int stringCacheSize;
    private static int countW;
    private static int argCount;
    private static long keyLowO;
    private static long seedLowA;
    private static int indexZ;
    private static int keyIntH;
    private static String[] zeroIndex;
    private static int zeroCodeA;
    private static int keyIntI;
    /**
     * The rotate expression of 0 is 0, so zeroA selects table slot 0, the anchor handler name that
     * injectHandlers checks for.
     */
    private static int zeroA = (0 >>> 7 | 0 << ~7 + 1) & ~0;
    private static int seedL;
    private static long keyLowM;
    private static int seedM;
    private static long flagsB;
    private static int keyMidPart;
    private static long encodedStrings2;
    private static long flagN;
    private static long keyLowN;
    private static int tagIndex;
    private static int countR;
    private static int keyLowPart;
    private static int driverNameIndex;
    private static int keyIntK;
    private static int keyIntL;
    private static long keyLowL;
    private static int markerIndex;
    private static long keyLowP;
    private static int keyIntN;
    private static int keyIntO;
    private static int keyIntP;
    private static long keyLowQ;
    private static long keyLowR;
    private static long flagY;
    private static long keyLowS;
    public static final String LABEL;
    private static long keyLowT;
    private static long maskO;
    private static int keyIntQ;
    private static int flagV;
    /**
     * A field initializer runs in textual order before the static block, so keyLowU is already set
     * when the block and injectHandlers use it.
     */
    private static long keyLowU = Long.reverse(-2128939814522161872L);
    private static long keyLowV;
    private static long keyLowW;
    private static long labelKey;
    public static final String MARKER;
    private static long keyLowY;
    private static long keyHighPart;
    private static int labelMask;
    private static int keyIntS;
    private static int tableLength;

    static {
        // The form x >>> n | x << -n rotates x right by n mod 32. Integer.reverse mirrors the bit
        // order, so Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(-1) stays -1.
        encodedStrings2 = Long.reverse(-4323455642275676160L);
        // driverNameIndex is 0, so injectHandlers returns false when the anchor handler is absent.
        driverNameIndex = Integer.reverse(0);
        // cachedLinks is 1, so a channel that is already handled makes injectHandlers return true.
        cachedLinks = Integer.reverse(Integer.MIN_VALUE);
        // keyLowPart is 1 and handlerSlot is 0: the one-element handler array and its only index,
        // used when the HAProxy decoder is added.
        keyLowPart = (1 >>> 0 | 1 << -0) & ~0;
        handlerSlot = (0 >>> 199 | 0 << ~199 + 1) & ~0;
        keyMidPart = Integer.reverse(Integer.MIN_VALUE);
        // nullCountJ is -1, an all-ones mask, so keyMidPart & nullCountJ stays 1, the slot of the
        // log format string.
        nullCountJ = Integer.reverse(-1);
        seedLowA = Long.reverse(2770976580056937776L);
        seedL = Integer.reverse(0);
        // 128 >>> 6 is 2, and 128 << 26 overflows to 0, so seedM is 2, the slot of the separator
        // printed before each handler index.
        seedM = 128 >>> 6 | 128 << -6;
        flagN = Long.reverse(-2128939814522161872L);
        maskO = Long.reverse(-4323455642275676160L);
        // 46 mod 32 is 14, so 16384 >>> 14 gives 1 and the left shift overflows to 0. argCount is
        // therefore 1, the length of each format argument array.
        argCount = 16384 >>> 46 | 16384 << -46;
        argSlot = Integer.reverse(0);
        countR = Integer.reverse(-1073741824);
        seedHighA = Long.reverse(-2128939814522161872L);
        keyHighPart = Long.reverse(-4323455642275676160L);
        // cacheSize is 0, so ErrorLogger.log receives an empty Object array.
        cacheSize = 0 >>> 205 | 0 << -205;
        // flagV is 1, the true result returned after an injection attempt, whether it succeeded or
        // failed.
        flagV = Integer.reverse(Integer.MIN_VALUE);
        // 67108864 is 2 to the 26th; shifted right by 24 it gives 4. Masked with encodedSize (-1),
        // the result is slot 4, the first anchor name in addHandlers.
        countW = 67108864 >>> 248 | 67108864 << ~248 + 1;
        encodedSize = Integer.reverse(-1);
        flagY = Long.reverse(2770976580056937776L);
        // Reversing 0xA0000000 sets bits 0 and 2, so indexZ is 5, the name given to
        // handlerFactory.
        indexZ = Integer.reverse(-1610612736);
        keyLowL = Long.reverse(-2128939814522161872L);
        keyLowO = Long.reverse(-4323455642275676160L);
        keyIntN = (402653184 >>> 122 | 402653184 << -122) & ~0;
        keyLowT = Long.reverse(-2128939814522161872L);
        keyLowP = Long.reverse(-4323455642275676160L);
        zeroCodeA = Integer.reverse(-536870912);
        flagsB = Long.reverse(-2128939814522161872L);
        keyLowG = Long.reverse(-4323455642275676160L);
        keyIntL = Integer.reverse(268435456);
        stringCacheSize = Integer.reverse(-1);
        encodedCount = Long.reverse(2770976580056937776L);
        keyIntO = Integer.reverse(-1879048192);
        keyIntE = Integer.reverse(-1);
        keyLowF = Long.reverse(2770976580056937776L);
        keyIntS = Integer.reverse(1342177280);
        keyLowY = Long.reverse(-2128939814522161872L);
        keyLowB = Long.reverse(-4323455642275676160L);
        keyIntF = Integer.reverse(-805306368);
        keyLowQ = Long.reverse(-2128939814522161872L);
        keyLowC = Long.reverse(-4323455642275676160L);
        keyIntK = Integer.reverse(805306368);
        keyLowN = Long.reverse(2770976580056937776L);
        keyIntA = 3407872 >>> 242 | 3407872 << ~242 + 1;
        keyLowM = Long.reverse(-2128939814522161872L);
        keyLowS = Long.reverse(-4323455642275676160L);
        keyIntP = Integer.reverse(0);
        keyIntB = (14336 >>> 170 | 14336 << -170) & ~0;
        keyLowI = Long.reverse(-2128939814522161872L);
        keyLowV = Long.reverse(-4323455642275676160L);
        keyIntQ = (60 >>> 194 | 60 << ~194 + 1) & ~0;
        keyLowH = Long.reverse(-2128939814522161872L);
        keyLowW = Long.reverse(-4323455642275676160L);
        keyIntD = Integer.reverse(134217728);
        keyLowK = Long.reverse(2770976580056937776L);
        keyIntH = 35651584 >>> 117 | 35651584 << -117;
        keyLowJ = Long.reverse(-2128939814522161872L);
        keyLowR = Long.reverse(-4323455642275676160L);
        keyIntI = Integer.reverse(0);
        // 135 mod 32 is 7 and 2688 >>> 7 is 21, so the decoded-string cache holds 21 slots.
        cacheLength = 2688 >>> 135 | 2688 << ~135 + 1;
        // Rotating 0xA8000000 right by 27 brings its top five bits, 10101, down to give 21, so the
        // encoded table matches the cache length.
        tableLength = -1476395008 >>> 219 | -1476395008 << -219;
        // labelIndex is 18 and labelMask is -1. With tagIndex 19 and markerIndex 20, the three
        // public constants use the last three table slots.
        labelIndex = 18432 >>> 234 | 18432 << -234;
        labelMask = (-1 >>> 114 | -1 << ~114 + 1) & ~0;
        labelKey = Long.reverse(2770976580056937776L);
        tagIndex = Integer.reverse(-939524096);
        tagKey = Long.reverse(2770976580056937776L);
        markerIndex = Integer.reverse(671088640);
        markerKey = Long.reverse(2770976580056937776L);
        // Both arrays must exist before initEncodedStrings writes zeroB and before any decode call
        // reads zeroB or writes zeroIndex; otherwise the static block fails with a
        // NullPointerException.
        zeroIndex = new String[cacheLength];
        zeroB = new String[tableLength];
        // Any failure here or in the three decodes below propagates out of the static block, so
        // the class fails to initialize and cannot be used.
        initEncodedStrings();
        LABEL = decodeSite0(labelIndex & labelMask, labelKey);
        TAG = decodeSite1(tagIndex, tagKey);
        MARKER = decodeSite2(markerIndex, markerKey);
    }

    /**
     * Returns true if the anchor handler from slot 0 is present: when the channel was already
     * handled, after injection, and also after a failure that was caught and logged. Returns false
     * only when that handler is missing. Lookups before the try block are not covered by the
     * catch.
     */
    public boolean injectHandlers(Channel channel, SocketAddress address) {
        ChannelPipeline pipeline = channel.pipeline();
        // Netty's get by name returns null for an absent handler, which sends control to the false
        // return at the end.
        if (pipeline.get(decodeSite3(zeroA, keyLowU ^ encodedStrings2)) != null) {
            // Returns before any change, so a channel the checker already reports as handled gets
            // no second set of handlers.
            if (ProxyChannelChecker.isHandled(channel)) return cachedLinks != 0;
            try {
                // The lockdown flag is read once so that the handler choice and the decoder step
                // below use the same value even if the setting changes in between.
                boolean lockdown = ProxySettings.isLockdown();
                if (lockdown) {
                    // addHandlers takes a ProxyV1Handler, so ProxyV2Handler must be a subtype of
                    // it for this call to compile.
                    addHandlers(pipeline, new ProxyV2Handler(channel));
                } else {
                    addHandlers(pipeline, new ProxyV1Handler(channel));
                }
                if (lockdown) {
                    // Netty's remove by class throws NoSuchElementException when no such handler
                    // exists, hence the get check first.
                    if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                        pipeline.remove(HAProxyMessageDecoder.class);
                    }
                    // The || operators short-circuit, so the InetSocketAddress cast runs only
                    // after the instanceof test has passed. Any other address type takes the
                    // decoder path without a blocklist check.
                    if (ProxySettings.isCaptchaRequired() || !(address instanceof InetSocketAddress)
                            || ProxySettings.isBlockedAddress(((InetSocketAddress) address).getAddress())) {
                        // A one-element array (keyLowPart 1) holds the decoder at slot 0
                        // (handlerSlot). addFirst with handlers only lets Netty generate the
                        // handler name.
                        ChannelHandler[] handlers = new ChannelHandler[keyLowPart];
                        handlers[handlerSlot] = new HAProxyMessageDecoder();
                        pipeline.addFirst(handlers);
                    }
                }
            } catch (Throwable ex) {
                // Catches every Throwable, including Errors and Netty's missing-name or
                // duplicate-name exceptions from addHandlers. The error is logged and the method
                // still returns true.
                StringBuilder sb = new StringBuilder();
                // Table slot 1 (1 & -1) supplies the format applied to each handler's position
                // number.
                String fmt = decodeSite4(keyMidPart & nullCountJ, seedLowA);
                // seedL is 0, so the first handler listed is numbered 0.
                int i = seedL;
                for (String name : pipeline.toMap().keySet()) {
                    // A fresh one-element array carries the counter at slot 0 (argSlot). For
                    // example, the third handler in the pipeline is formatted with 2.
                    Object[] args = new Object[argCount];
                    args[argSlot] = i++;
                    // Each entry is the slot-2 separator, the formatted position and the handler
                    // name, taken from the pipeline map in its head-to-tail order.
                    sb.append(decodeSite5(seedM, flagN ^ maskO)).append(String.format(fmt, args)).append(name);
                }
                // The slot-3 header is followed by the whole handler listing, so the log shows the
                // pipeline as it was when the failure happened.
                ErrorLogger.log(decodeSite6(countR, seedHighA ^ keyHighPart) + sb, ex, new Object[cacheSize]);
            }
            // flagV is 1, so the caller sees true for both the success path and the logged
            // failure.
            return flagV != 0;
        }
        // driverNameIndex is 0, which gives false when the slot-0 handler is missing.
        return driverNameIndex != 0;
    }

    /**
     * Inserts four handlers and replaces one, using table names at fixed slots. The six op values
     * in the first chain resolve to 4 to 9, the ternary to 10, 11 or 12, and the rest to 13 to 17.
     * Netty throws when an anchor name is missing or a new name is already taken. Steps finished
     * before the throw stay in the pipeline, and the exception reaches the catch in
     * injectHandlers.
     */
    private void addHandlers(ChannelPipeline pipeline, ProxyV1Handler proxy) {
        // Each addBefore returns the pipeline, so the calls chain. Slot 4 is the anchor for
        // handlerFactory, named by slot 5. Slot 6 is the anchor for proxy, named by slot 7. Slot 8
        // is the anchor for ProxyHandlerNames.decodedStrings, named by slot 9.
        pipeline.addBefore(decodeSite11(countW & encodedSize, flagY), decodeSite12(indexZ, keyLowL ^ keyLowO), handlerFactory)
                .addBefore(decodeSite9(keyIntN, keyLowT ^ keyLowP), decodeSite10(zeroCodeA, flagsB ^ keyLowG), proxy)
                .addBefore(decodeSite7(keyIntL & stringCacheSize, encodedCount), decodeSite8(keyIntO & keyIntE, keyLowF), ProxyHandlerNames.decodedStrings);
        // If the handler named by slot 10 exists, the adapter goes before the slot-11 handler,
        // otherwise before slot 12. It is named by slot 13, and keyIntP is 0, so it receives
        // false.
        pipeline.addBefore(pipeline.get(decodeSite13(keyIntS, keyLowY ^ keyLowB)) != null ? decodeSite14(keyIntF, keyLowQ ^ keyLowC) : decodeSite15(keyIntK, keyLowN), decodeSite16(keyIntA, keyLowM ^ keyLowS), new ProxyDecoderAdapter(proxy, pipelineState, keyIntP != 0, null));
        // replace throws NoSuchElementException if no handler has the slot-14 name. The
        // HandshakeDecoder takes that position under the slot-15 name.
        pipeline.replace(decodeSite17(keyIntB, keyLowI ^ keyLowV), decodeSite18(keyIntQ, keyLowH ^ keyLowW), new HandshakeDecoder(proxy, channelContext, encodedStrings));
        // keyIntI is 0, so the forwarder receives false. It is added right after the slot-16
        // handler under the slot-17 name.
        pipeline.addAfter(decodeSite19(keyIntD, keyLowK), decodeSite20(keyIntH, keyLowJ ^ keyLowR), new ProxyForwardHandler(proxy, channelContext, encodedStrings, pipelineState, decodedStrings, keyIntI != 0));
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with a fixed constant, so the key passed in is not used
        // directly as cipher key material.
        key ^= 35L ^ 0x7baeac84b0aa082L;
        // Decrypts only on the first request for a slot; later calls return the cached string. The
        // index must lie in 0 to 20 or array access throws.
        if (zeroIndex[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                // The cipher transformation and key factory names are built from bytes at run
                // time. If the provider has neither, the lookup error is rethrown as a
                // RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (62 + 7), (byte) (58 + 25),
                        (byte) (22 + 25), (byte) (28 + 39), (byte) (20 + 46), (byte) (16 + 51), (byte) (28 + 19),
                        (byte) (13 + 67), 75, (byte) (46 + 21), (byte) (58 + 25), (byte) (4 + 49), (byte) (75 + 5),
                        (byte) (52 + 45), (byte) (98 + 2), (byte) (53 + 47), (byte) (92 + 13), (byte) (68 + 42), 103},
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (66 + 2), 69, (byte) (50 + 33)}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CryptoMessages.unmask("\u013a\u0147\u0146\u0109\u0149\u0145\u0140\u0149\u0154\u0143\u0110\u0143\u0151\u0158\u014e\u0148\u0156\u015c\u0118\u04ad\u04a1\u04b0\u0493\u04a3\u0492\u0490\u0491\u04a8\u048e\u04b9", (byte) 44, 65));
            }

            // Splits the long into eight bytes, most significant first. key << i*8 drops the
            // higher bytes and >>> 56 keeps the next one, so 0x0102030405060708L gives 1, 2, … 8.
            byte[] keyByte = new byte[8];
            keyByte[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyByte[i] = (byte) (key << i * 8 >>> 56);
            }

            // DESKeySpec takes these eight bytes as the key. The IV array is also eight bytes, one
            // cipher block.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
            // The table text is Base64-decoded, decrypted and read as UTF-8. The cache is written
            // only after doFinal succeeds, so a failed slot is tried again on the next call.
            zeroIndex[index] = new String(cipher.doFinal(Base64.getDecoder().decode(zeroB[index])), StandardCharsets.UTF_8);
        }
        return zeroIndex[index];
    }

    /**
     * Fills zeroB with the Base64 text that method a later decrypts. It must run after zeroB is
     * allocated and before any decode call.
     */
    private static void initEncodedStrings() {
        try {
            // The seed is stored in decodedCache as well as the local key.
            long key = decodedCache = 913699613553077831L;
            key ^= 0x7baeac84b0aa082L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (32 + 36), (byte) (22 + 47),
                    (byte) (4 + 79), (byte) (33 + 14), (byte) (66 + 1), (byte) (15 + 51), (byte) (28 + 39),
                    (byte) (44 + 3), (byte) (10 + 70), (byte) (67 + 8), 67, (byte) (77 + 6), (byte) (35 + 18),
                    (byte) (34 + 46), (byte) (62 + 35), (byte) (67 + 33), (byte) (53 + 47), (byte) (61 + 44),
                    (byte) (79 + 31), (byte) (34 + 69)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (43 + 26), 83}, StandardCharsets.UTF_8));

            // Same most-significant-first byte split as in method a.
            byte[] keyByte = new byte[8];
            keyByte[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyByte[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
            // size is 1, so the loop body runs for i = 0, and the case 0 block fills every slot
            // from zeroB[0] to zeroB[20].
            for (int i = 0, size = 1; i < size; i++) {
                switch (i) {
                    case 0: {
                        // Each slot is produced by a helper call that takes a masked literal, a
                        // byte and an int. Slots 0, 4 and 6 pass the same three arguments to
                        // different helper classes.
                        zeroB[0] = EncodedStringTable2.reveal("\u055f\u054a\u055c\u056b\u057d\u056f\u0587\u0550\u0585\u056b\u0574\u055d", (byte) 89, 69);
                        zeroB[1] = EncodedStringsL.unmask("\u0165\u017b\u017f\u016d\u0169\u0199\u0186\u01ab\u01a0\u019c\u0173\u0179", (byte) 89, 65);
                        zeroB[2] = EncodedStringsF.decode("\u0188\u019f\u019c\u01a5\u0178\u01a4\u0168\u019c\u016f\u019f\u01a2\u0179", (byte) 89, 66);
                        zeroB[3] = StringCipherG.decode("\u017d\u0166\u0176\u01ae\u01a1\u0168\u016f\u017e\u016e\u01b3\u01b0\u0191\u0176\u0198\u01b3\u01a1\u0184\u01b0\u0188\u0179\u01bc\u01bc\u017f\u017d\u018c\u0179\u0191\u01ba\u019a\u0183\u019b\u01b7\u01b7\u01a1\u01ab\u01c4\u01c8\u01c5\u01cb\u01be\u0192\u01b4\u01d5\u01d4\u01c4\u01d6\u01a8\u01b4\u01d3\u018d\u01da\u018f\u0197\u01b7\u01a4\u01a5", (byte) 89, 66);
                        zeroB[4] = EncodedStringTable2.reveal("\u055f\u054a\u055c\u056b\u057d\u056f\u0587\u0550\u0585\u056b\u0574\u055d", (byte) 89, 69);
                        zeroB[5] = CipherErrors.decode("\u0185\u019a\u01a7\u018a\u01ab\u01ad\u01a8\u0199\u0171\u0187\u019d\u01ab\u018d\u01b2\u0191\u01a3\u0185\u0179\u01ab\u0175\u01ae\u0197\u0184\u0185", (byte) 89, 66);
                        zeroB[6] = DescriptorDecoder2.reveal("\u055f\u054a\u055c\u056b\u057d\u056f\u0587\u0550\u0585\u056b\u0574\u055d", (byte) 89, 69);
                        zeroB[7] = EncodedStringsC.reveal("\u0569\u057e\u058b\u056e\u058f\u0591\u058c\u057d\u0555\u056b\u0578\u054b\u057b\u056d\u056f\u058f\u0576\u0578\u05a0\u055a\u0577\u0591\u0568\u0569", (byte) 89, 69);
                        zeroB[8] = StringDecoderI.decode("\u017b\u0166\u0178\u0187\u0199\u018b\u01a3\u016c\u01a1\u0187\u0190\u0179", (byte) 89, 66);
                        zeroB[9] = EncodedStringsK.restore("\u0569\u057e\u058b\u056e\u058f\u0591\u058c\u057d\u0555\u056b\u0581\u056b\u0570\u059a\u058b\u057b\u0573\u05a0\u0568\u058c\u0583\u056b\u0568\u0569", (byte) 89, 70);
                        zeroB[10] = EncodedStringsF.unmask("\u0176\u019a\u01a9\u019d\u0179\u017a\u019d\u019f\u018a\u0193\u019f\u0187\u016c\u0177\u01af\u0195\u0191\u01ad\u01b2\u0188\u01ae\u01ad\u0184\u0185", (byte) 89, 65);
                        zeroB[11] = StringCipherG.reveal("\u055a\u057e\u058d\u0581\u055d\u055e\u0581\u0583\u056e\u0577\u0583\u056b\u0550\u055b\u0593\u0579\u0575\u0591\u0596\u056c\u0592\u0591\u0568\u0569", (byte) 89, 69);
                        zeroB[12] = StringCipherG.unmask("\u017b\u0166\u0178\u0187\u0199\u018b\u01a3\u016c\u01a1\u0187\u0190\u0179", (byte) 89, 65);
                        zeroB[13] = EncodedStringsE.decipher("\u0514\u0529\u0536\u0519\u053a\u053c\u0537\u0528\u0500\u0516\u0523\u0520\u0501\u0524\u051d\u0543\u0538\u053f\u050a\u053a\u050a\u054e\u0541\u0540\u052e\u052e\u0542\u054e\u054c\u0542\u0545\u0536", (byte) 89, 67);
                        zeroB[14] = DescriptorDecoder3.restore("\u0549\u054f\u057b\u0560\u0571\u055b\u0574\u0585\u0581\u056a\u056c\u0568\u054c\u0570\u058d\u0576\u0555\u0596\u0574\u0557\u058f\u0591\u0568\u0569", (byte) 89, 70);
                        zeroB[15] = EncodedStringsD.decode("\u0165\u016b\u0197\u017c\u018d\u0177\u0190\u01a1\u019d\u0186\u0188\u0184\u0168\u018c\u01a9\u0192\u0171\u01b2\u0190\u0173\u01ab\u01ad\u0184\u0185", (byte) 89, 66);
                        zeroB[16] = CredentialTexts.unmask("\u0165\u016b\u0197\u017c\u018d\u0177\u0190\u01a1\u019d\u0186\u0188\u0184\u0168\u018c\u01a9\u0192\u0171\u01b2\u0190\u0173\u01ab\u01ad\u0184\u0185", (byte) 89, 65);
                        zeroB[17] = ChannelIdentifierFactory.decode("\u0185\u019a\u01a7\u018a\u01ab\u01ad\u01a8\u0199\u0171\u0187\u0194\u01af\u0197\u01b5\u0190\u0181\u0172\u0188\u01af\u01b3\u01bb\u019d\u01b2\u01c2\u01a3\u019c\u0193\u01a0\u01bb\u017e\u0183\u01c3", (byte) 89, 66);
                        zeroB[18] = CipherErrors.decipher("\u04f4\u04fa\u0526\u050b\u051c\u0506\u051f\u0530\u052c\u0515\u0517\u0513\u04f7\u051b\u0538\u0521\u0500\u0541\u051f\u0502\u053a\u053c\u0513\u0514", (byte) 89, 67);
                        zeroB[19] = EncodedStringsC.unscramble("\u050a\u04f5\u0507\u0516\u0528\u051a\u0532\u04fb\u0530\u0516\u051f\u0508", (byte) 89, 68);
                        zeroB[20] = EncodedStringTable3.decode("\u0176\u019a\u01a9\u019d\u0179\u017a\u019d\u019f\u018a\u0193\u019f\u0187\u016c\u0177\u01af\u0195\u0191\u01ad\u01b2\u0188\u01ae\u01ad\u0184\u0185", (byte) 89, 66);
                        break;
                    }
                    case 1:
                        zeroB[0] = StringCipherB.decode("\u0185\u0173\u0194\u01ae\u019d\u0190\u0185\u017b\u0172\u0183\u019e\u0192\u01b4\u018f\u01a1\u01a1\u01a6\u0193\u0188\u01bb\u019e\u01bd\u0184\u0185", (byte) 89, 66);
                        zeroB[1] = EncodedStringTable13.decode("\u0189\u0177\u0181\u019c\u0179\u0186\u01ab\u01a7\u01b3\u0194\u01a5\u01a8\u016f\u0197\u018c\u01a2\u01bb\u01b4\u017a\u019e\u017b\u01ad\u0184\u0185", (byte) 89, 66);
                        zeroB[2] = EncodedStringTable13.reveal("\u0562\u0580\u0547\u0590\u0572\u056c\u056b\u0580\u0569\u0594\u0596\u055d", (byte) 89, 69);
                        zeroB[3] = EncodedStringTable11.decode("\u017d\u0166\u0176\u01ae\u01a1\u0168\u016f\u017e\u016e\u01b3\u01b0\u0191\u0176\u0198\u01b3\u01a1\u0184\u01b0\u0188\u0179\u01bc\u01bc\u017f\u017d\u018c\u0179\u0191\u01ba\u019a\u0183\u019b\u01b7\u01b7\u01a1\u01ab\u01c4\u01c8\u01c5\u01cb\u01be\u0192\u01b4\u01d5\u01be\u01c3\u01d1\u01c6\u01b0\u01a3\u01b0\u01b9\u01c6\u01cc\u0195\u01d9\u01ad\u01e1\u019f\u01a1\u01de\u01d4\u01c4\u01d8\u01b6", (byte) 89, 66);
                        zeroB[4] = EncodedStringTable4.restore("\u056d\u054f\u055c\u0590\u058e\u0563\u0583\u0551\u0564\u0569\u056e\u0558\u0589\u0577\u0579\u055b\u0595\u058b\u0556\u0580\u0582\u056b\u0568\u0569", (byte) 89, 70);
                        zeroB[5] = EncodedStringsD.reveal("\u0569\u057e\u058b\u056e\u058f\u0591\u058c\u057d\u0555\u056b\u0580\u058c\u055a\u0599\u057c\u0593\u058b\u057e\u058d\u056c\u059e\u058b\u0556\u058d\u0572\u05a0\u0591\u0597\u057a\u0566\u057c\u0577", (byte) 89, 69);
                        zeroB[6] = EncodedStringsK.restore("\u0585\u056b\u0590\u0568\u0588\u056b\u0586\u056d\u0569\u0568\u0585\u0588\u0568\u0593\u0590\u0568\u0597\u058d\u056d\u057c\u0592\u057b\u0568\u0569", (byte) 89, 70);
                        zeroB[7] = EncodedStringTable2.restore("\u0569\u057e\u058b\u056e\u058f\u0591\u058c\u057d\u0555\u056b\u0579\u054b\u058f\u058b\u0567\u0590\u058f\u0592\u0570\u055d\u057f\u0597\u0599\u05a0\u059d\u0599\u0563\u0566\u0576\u0593\u056c\u0563", (byte) 89, 70);
                        zeroB[8] = StringCipherB.decipher("\u0530\u0516\u053b\u0513\u0533\u0516\u0531\u0518\u0514\u0513\u052e\u0537\u053e\u0541\u051d\u0533\u0539\u053a\u052a\u054a\u050c\u0526\u0513\u0514", (byte) 89, 67);
                        zeroB[9] = StringCipherI.decode("\u0185\u019a\u01a7\u018a\u01ab\u01ad\u01a8\u0199\u0171\u0187\u0195\u016f\u018f\u0183\u0192\u01b9\u01ac\u018f\u01b6\u017c\u0194\u01b9\u0196\u01bd\u0190\u017e\u01ad\u0184\u01c0\u01b3\u01c0\u01a3", (byte) 89, 66);
                        zeroB[10] = CipherErrors.decode("\u0176\u019a\u01a9\u019d\u0179\u017a\u019d\u019f\u018a\u0193\u019f\u0188\u01ad\u01aa\u01b7\u018e\u01bb\u016d\u018c\u0198\u0188\u01bd\u0184\u0185", (byte) 89, 66);
                        zeroB[11] = StringCipherB.unmask("\u0176\u019a\u01a9\u019d\u0179\u017a\u019d\u019f\u018a\u0193\u019f\u016b\u01ac\u0172\u01ae\u01b9\u016c\u016d\u01b9\u0196\u01aa\u01a0\u017c\u0179\u019f\u0183\u01b8\u01c0\u0193\u019f\u0188\u0183", (byte) 89, 65);
                        zeroB[12] = EncodedStringsF.decipher("\u050a\u0504\u0514\u053d\u0532\u0515\u052d\u051c\u052c\u0532\u0533\u04fe\u053f\u04f8\u053d\u053f\u0517\u0543\u0544\u0543\u0538\u054c\u0513\u0514", (byte) 89, 67);
                        zeroB[13] = StringDecoderI.unmask("\u0185\u019a\u01a7\u018a\u01ab\u01ad\u01a8\u0199\u0171\u0187\u0194\u0191\u0172\u0195\u018e\u01b4\u01a9\u01b0\u017b\u01ab\u017b\u01be\u017f\u01b4\u019c\u017f\u0183\u01c6\u01a4\u0180\u0194\u01c5\u01b5\u01a7\u01b7\u018c\u01ce\u01c0\u018e\u01a7\u018e\u01b3\u0193\u0199", (byte) 89, 65);
                        zeroB[14] = EncodedStringsD.restore("\u0549\u054f\u057b\u0560\u0571\u055b\u0574\u0585\u0581\u056a\u056c\u0574\u0575\u0583\u0558\u059d\u0587\u058a\u058f\u0560\u0574\u05a1\u0568\u0569", (byte) 89, 70);
                        zeroB[15] = StringDecoderI.reveal("\u0549\u054f\u057b\u0560\u0571\u055b\u0574\u0585\u0581\u056a\u056d\u0572\u0565\u0587\u058b\u0585\u058c\u0597\u0569\u0573\u055a\u05a1\u0568\u0569", (byte) 89, 69);
                        zeroB[16] = EncodedStringsC.decode("\u0165\u016b\u0197\u017c\u018d\u0177\u0190\u01a1\u019d\u0186\u018a\u0171\u0181\u0186\u0190\u01a5\u0192\u01bc\u01b6\u019c\u017c\u01bd\u0184\u0185", (byte) 89, 66);
                        zeroB[17] = EncodedStringsC.restore("\u0569\u057e\u058b\u056e\u058f\u0591\u058c\u057d\u0555\u056b\u0578\u0593\u057b\u0599\u0574\u0565\u0556\u056c\u0593\u0597\u059f\u0580\u059a\u0594\u057f\u0559\u0599\u05a5\u0580\u0597\u05a9\u056a\u05a5\u05a9\u0599\u0581\u05b2\u05b0\u0572\u05a5\u05b3\u0592\u0590\u057d", (byte) 89, 70);
                        zeroB[18] = EncodedStringTable4.restore("\u0549\u054f\u057b\u0560\u0571\u055b\u0574\u0585\u0581\u056a\u056f\u056e\u0564\u0577\u056e\u058a\u0594\u056b\u056a\u0580\u056a\u0591\u0568\u0569", (byte) 89, 70);
                        zeroB[19] = EncodedStringsE.decipher("\u0514\u052b\u052e\u04fb\u04f5\u0513\u0514\u0517\u050e\u0512\u0534\u051a\u053f\u0514\u0515\u0518\u0548\u0536\u0542\u0540\u0544\u0516\u0513\u0514", (byte) 89, 67);
                        zeroB[20] = EncodedStringsF.reveal("\u055a\u057e\u058d\u0581\u055d\u055e\u0581\u0583\u056e\u0577\u0583\u0565\u0586\u057a\u0566\u0595\u0578\u057a\u0590\u0595\u0562\u0583\u0599\u0580\u05a1\u055e\u0567\u0591\u0595\u058a\u05a8\u059c", (byte) 89, 69);
                        break;
                    case 2:
                        zeroB[0] = EncodedStringsK.reveal("\u058b\u0577\u057d\u0568\u058a\u0592\u054e\u056b\u0574\u0572\u056a\u058c\u0598\u0573\u058a\u058f\u059e\u059c\u056e\u057b\u056d\u0574\u0582\u05a4\u05a4\u056f\u0581\u0582\u05a8\u05a6\u05ad\u0565", (byte) 89, 69);
                        break;
                    case 4:
                        zeroB[0] = EncodedStringTable3.restore("\u0584\u055e\u057a\u055f\u057f\u054d\u0575\u054d\u057e\u0565\u0563\u0585\u0588\u0573\u0555\u058f\u058a\u057e\u058c\u056b\u0591\u057b\u0568\u0569", (byte) 89, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Rethrows checked and unchecked failures unchanged. Because this runs from the static
            // block, the class then fails to initialize.
            throw rethrow(ex);
        }
    }

    // Bootstrap for the string call sites; links them to the static method "a".
    private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        // Finds the static method a using a descriptor decoded and resolved with this class's
        // loader, and adapts it to the site type t with asType. The result goes back as a plain
        // Object, so CallLinkage.site checks its type. The name n is used only in the error
        // message.
        try {
            return new MutableCallSite(l.findStatic(InjectorSettings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.restore("\u0525\u0547\u0549\u0529\u054d\u056c\u0564\u057a\u0566\u0535\u0573\u0569\u0577\u0571\u053a\u055f\u0581\u0580\u0578\u057e\u0578\u054d", (byte) 65, 70), InjectorSettings.class.getClassLoader())).asType(t));
        } catch (Exception ex) {
            // The message includes the requested site name and type, so a failed link can be
            // traced to its site.
            throw new RuntimeException(ConnectionTexts.unscramble("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u084e\u0842\u0851\u0834\u0844\u0833\u0831\u0832\u0849\u082f\u085a\u04d0", (byte) 65, 68) + n + StringCipherI.restore("\u0537", (byte) 65, 70) + t.toString(), ex);
        }
    }

    /**
     * Generic sneaky throw. The unchecked cast to T is erased, so t is thrown as it is, and the
     * RuntimeException return type lets callers write throw rethrow(ex) where Java needs a throw
     * statement.
     */
    @SneakyThrows
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) {
        throw (T) t;
    }

    /**
     * Uses cells slot 0. The first call builds the site through the shared bootstrap handle, a
     * lookup, a site name and the (int, long) to String type. A LinkageError is kept in the cell,
     * so later calls rethrow it instead of trying again. Its caller passes op 18.
     */
    private static String decodeSite0(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) argument types and the String cast. Widening
            // either argument or dropping the cast causes a WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            // Rethrows without wrapping, so the checked crypto exceptions declared by a reach the
            // caller as they are.
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds one handle to c for all 21 sites. A ReflectiveOperationException is turned into
     * a matching LinkageError and kept, so it is thrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(InjectorSettings.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        // get throws the kept error instead of returning a null handle.
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches c's signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type every site checks its target against. It must match method a
     * after asType.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking on cells slot 2. The caller passes op 19, for TAG.
     */
    private static String decodeSite1(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 3. The caller passes op 20, for MARKER.
     */
    private static String decodeSite2(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 4. The caller passes op 0 (zeroA), the anchor name that injectHandlers checks
     * for.
     */
    private static String decodeSite3(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 5. It receives op 1, the log format.
     */
    private static String decodeSite4(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 6. It receives op 2, the separator.
     */
    private static String decodeSite5(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 7. It receives op 3 (countR: the reverse of 0xC0000000), the log header.
     */
    private static String decodeSite6(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 8. It receives op 8 (keyIntL & -1), the third anchor in the first chain.
     */
    private static String decodeSite7(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 9. It receives op 9, the name of the ProxyHandlerNames.decodedStrings handler.
     */
    private static String decodeSite8(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 10. It receives op 6 (rotating 0x18000000 right by 26), the anchor for proxy.
     */
    private static String decodeSite9(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(10,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 11. It receives op 7 (the reverse of 0xE0000000), the proxy's handler name.
     */
    private static String decodeSite10(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(11,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 12. It receives op 4, the anchor for handlerFactory.
     */
    private static String decodeSite11(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(12,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 13. It receives op 5, the handlerFactory name.
     */
    private static String decodeSite12(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(13,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 14. It receives op 10, the name whose presence picks the adapter's anchor.
     */
    private static String decodeSite13(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(14,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 15. It receives op 11, the anchor used when the slot-10 handler exists.
     */
    private static String decodeSite14(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(15,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 16. It receives op 12, the anchor used otherwise.
     */
    private static String decodeSite15(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(16,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 17. It receives op 13 (3407872 rotated right by 18), the adapter's name.
     */
    private static String decodeSite16(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(17,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 18. It receives op 14, the name of the handler that gets replaced.
     */
    private static String decodeSite17(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(18,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 19. It receives op 15 (60 rotated right by 2), the HandshakeDecoder name.
     */
    private static String decodeSite18(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(19,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 20. It receives op 16 (the reverse of bit 27), the forwarder's anchor.
     */
    private static String decodeSite19(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(20,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cells slot 21. It receives op 17 (35651584 rotated right by 21), the forwarder's name.
     */
    private static String decodeSite20(int op, long key) {
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(21,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7",
                                stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(op, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * A write-once record of a linked value or of the LinkageError met while linking it. The 22
     * cells cover site 0 at slot 0, the bootstrap handle at slot 1 and sites 1 to 20 at slots 2 to
     * 21.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(22);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store its record, and every caller reads back
         * the stored one. Threads that race on a first call may each bootstrap, but all of them
         * then use one result.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            CallLinkage fresh = new CallLinkage(value, error);
            cells.compareAndSet(index, null, fresh);
            return cells.get(index);
        }

        /**
         * Exactly one of value and error is set by the callers shown, and a stored error is thrown
         * on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type), so args[2] is the expected MethodType. Errors pass
         * through unchanged, and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object created = bootstrap.invokeWithArguments(args);
                // c returns Object, so the result is checked to be a CallSite before the cast.
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) created;
                // The asType in c should make the target type equal the requested type. A mismatch
                // throws WrongMethodTypeException, which the catch below wraps.
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> targetType = (Class<?>) args[2];
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(targetType).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is. Otherwise the exception type is
         * mapped to the matching Error: IllegalAccessException to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            Throwable cause = error.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) cause;
            }
            LinkageError created = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                created = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                created = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                created = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original cause, or the exception itself when there is none. A
            // cause-less NoSuchMethodException for c therefore becomes a NoSuchMethodError whose
            // cause is that exception.
            created.initCause(cause == null ? error : cause);
            return created;
        }

        @SneakyThrows
        static <T extends Throwable> RuntimeException pass(Throwable throwable) {
            throw (T) throwable;
        }
    }
}
