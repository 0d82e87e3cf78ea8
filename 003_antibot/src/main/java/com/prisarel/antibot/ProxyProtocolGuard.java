/*
 * Accepts an incoming Netty channel by inserting a fixed set of anti-bot handlers into its
 * pipeline, and, when the guard is enabled, by managing a HAProxy PROXY protocol decoder at the
 * head of the pipeline. acceptConnection checks two preconditions, chooses the per-connection
 * filter type from a global switch, and calls installHandlers, which places each handler relative
 * to handler names resolved at run time. Those names, the log text and the three public constants
 * come from the linkedString methods. Each of those lazily links a call site through the bootstrap
 * c to a(int, long), which decrypts one Base64 entry of stringTableB and caches the plaintext in
 * decryptedCache. The static initializer must therefore size and fill both tables before anything
 * asks for a string, and LinkageCell keeps every linkage result in one shared 22-slot array.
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
import java.security.Key;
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

/**
 * Lombok generates the only constructor, taking the five final fields in declaration order, so
 * reordering the fields below changes the constructor's parameter order for every caller.
 */
@RequiredArgsConstructor
public class ProxyProtocolGuard {

    /**
     * One instance is added to the pipeline of every accepted channel, so under Netty's rules it
     * must be sharable across pipelines; adding a non-sharable handler instance a second time
     * throws.
     */
    private final NetworkTrafficHandler connectionHandler;
    /**
     * Passed to both AntiBotDecoder and ClientContext for every connection; this instance is not
     * itself added to any pipeline here.
     */
    private final AntiBotConnectionFilter authHandler;
    /**
     * Handed, like the field above, to AntiBotDecoder and ClientContext.
     */
    private final JoinTracker proxyHandler;
    /**
     * Shared by the PacketFilterDecoder and the ClientContext created for each connection.
     */
    private final TrafficTracker trafficTracker;
    /**
     * Used only by the ClientContext built in installHandlers.
     */
    private final ThrottleHandler throttleHandler;

    /**
     * Makes five pipeline changes in a fixed order: three insertions, then a decoder placed before
     * one of two possible base handlers, a replacement, and an insertion after a named handler.
     * Every base name must already exist, or Netty throws NoSuchElementException, and every new
     * name must be unused, or it throws IllegalArgumentException. Both failures escape to the
     * catch in acceptConnection, and any steps already done stay in the pipeline. The same handler
     * object is given to three of the new handlers, so they share one per-connection state.
     */
    private void installHandlers(ChannelPipeline pipeline, ConnectionFilterHandler handler) {
        // addBefore returns the pipeline, which lets the three insertions chain.
        // OutboundPacketUnwrapper.INSTANCE is one object shared by all channels.
        pipeline.addBefore(linkedString7(keyIntV, keyLongW), linkedString8(keyIntX, keyLongY), connectionHandler)
                .addBefore(linkedString5(keyIntZ, seedAa ^ seedAb), linkedString6(maskAc, seedAd ^ seedAe), handler)
                .addBefore(linkedString3(maskAf, seedAg ^ seedAh), linkedString4(maskAi & maskAj, seedAk), OutboundPacketUnwrapper.INSTANCE);

        // The base handler is chosen at run time: if a handler under the probed name is present,
        // the decoder goes before the first alternative, otherwise before the second. flagAx is 0
        // after static init, so the third constructor argument is false.
        pipeline.addBefore(pipeline.get(linkedString9(maskAl & maskAm2, seedAn)) != null
                        ? linkedString10(maskAo & maskAp, seedAq)
                        : linkedString11(maskAr & maskAs, seedAt),
                linkedString12(maskAu, seedAv ^ seedAw),
                new PacketFilterDecoder(handler, trafficTracker, flagAx != 0, null));

        // replace drops the handler registered under the first name and puts the new
        // AntiBotDecoder at the same position under the second name, so that first name must be
        // present at this point.
        pipeline.replace(linkedString13(maskAy, seedAz), linkedString14(maskBa & maskBb, seedBc), new AntiBotDecoder(handler, authHandler, proxyHandler));
        // flagBj is 0 after static init, so ClientContext receives false as its last argument.
        pipeline.addAfter(linkedString15(maskBd, seedBe ^ seedBf), linkedString16(maskBg, seedBh ^ seedBi), new ClientContext(handler, authHandler, proxyHandler, trafficTracker, throttleHandler, flagBj != 0));
    }

    /**
     * Returns false only when the required handler is missing. The ignored case and the normal
     * path, including the path where setup threw, all return true. Pipeline changes are made
     * before returning, so the caller sees a pipeline that is either fully or partly set up.
     */
    public boolean acceptConnection(Channel channel, SocketAddress address) {
        ChannelPipeline pipeline = channel.pipeline();
        // A pipeline without this named handler is refused before anything is changed. flagE3 is
        // Integer.reverse(0), which is 0, so this returns false.
        if (pipeline.get(linkedString17(keyIntA, keyLongB ^ keyLongD)) == null) {
            return flagE3 != 0;
        }

        // Ignored channels are accepted untouched: flagF2 is Integer.reverse(Integer.MIN_VALUE),
        // which moves the sign bit to bit 0 and gives 1, so this returns true.
        if (ChannelChecker.isIgnored(channel)) {
            return flagF2 != 0;
        }

        try {
            // Read once so that the handler choice and the HAProxy handling below use the same
            // value even if the global switch changes in between.
            boolean mode = AntiBotGuard2.isEnabled();
            if (mode) {
                // AddressFilter is passed where a ConnectionFilterHandler is expected, so it is a
                // subtype and takes that role in every handler installHandlers builds.
                installHandlers(pipeline, new AddressFilter(channel));
            } else {
                installHandlers(pipeline, new ConnectionFilterHandler(channel));
            }

            if (mode) {
                // Any HAProxy decoder already in the pipeline is removed first, so at most one
                // copy exists after the conditional add below.
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }

                // The conditions are evaluated left to right and short-circuit. The cast to
                // InetSocketAddress runs only after the instanceof test has passed, so a non-IP
                // address takes the branch without a ClassCastException.
                if (AntiBotGuard2.isAttackMode() || !(address instanceof InetSocketAddress)
                        || AntiBotGuard2.isBlockedHost(((InetSocketAddress) address).getAddress())) {
                    // handlerCount is 1024 >>> 10 | 1024 << -10. The right shift gives 1 and the
                    // left shift by 22 overflows to 0, so the array holds one slot. maskH is 0, so
                    // that slot takes the decoder.
                    ChannelHandler[] handlers = new ChannelHandler[handlerCount];
                    // A new decoder is made for each channel, because a Netty byte-to-message
                    // decoder keeps per-connection state and cannot be shared.
                    handlers[maskH] = new HAProxyMessageDecoder();
                    // addFirst puts the decoder at the head, ahead of every handler added earlier,
                    // so it sees inbound bytes before they do.
                    pipeline.addFirst(handlers);
                }
            }

        } catch (Throwable e) {
            // Setup failures of any kind, including Errors, are logged here and not rethrown, and
            // the method still returns true below. The log lists every pipeline handler name so
            // that the failing position can be found.
            StringBuilder sb = new StringBuilder();
            String pattern = linkedString18(maskI & maskJ, keyLongK);
            // maskL evaluates to 0, so handler numbering starts at zero.
            int index = maskL;
            // Netty's toMap keeps pipeline order, so the printed index of each name matches its
            // position from the head.
            for (String key : pipeline.toMap().keySet()) {
                sb.append(linkedString19(maskM, keyLongN));
                // maskO is Integer.reverse(Integer.MIN_VALUE), which is 1, and maskP is 0, so the
                // format receives exactly one argument: the current index, boxed as an Integer.
                Object[] args = new Object[maskO];
                args[maskP] = index++;
                sb.append(String.format(pattern, args)).append(key);
            }

            // maskT is 0, so an empty argument array is passed after the message and the caught
            // throwable.
            MessageSender.error(linkedString20(maskQ, keyLongR ^ seedS) + sb, e, new Object[maskT]);
        }

        // keyIntU is 1 after static init, so both the normal path and the logged-failure path
        // return true.
        return keyIntU != 0;
    }

    /**
     * These three public constants are assigned only at the end of the static initializer, after
     * the string tables exist, because each value is produced by a decryption that reads those
     * tables.
     */
    public static final String PROXY_HANDLER_NAME;
    public static final String PROXY_HEADER_NAME;
    public static final String PROXY_DECODER_NAME;

    private static long keyLongB;
    private static int keyIntA = 0 >>> 214 | 0 << ~214 + 1;
    private static long keyLongD;
    private static int flagE3;
    private static int flagF2;
    private static int handlerCount;
    private static int maskH;
    private static int maskI;
    private static int maskJ;
    private static long keyLongK;
    private static int maskL;
    private static int maskM;
    private static long keyLongN;
    private static int maskO;
    private static int maskP;
    private static int maskQ;
    private static long keyLongR;
    private static long seedS;
    private static int maskT;
    private static int keyIntU;
    private static int keyIntV;
    private static long keyLongW;
    private static int keyIntX;
    private static long keyLongY;
    private static int keyIntZ;
    private static long seedAa;
    private static long seedAb;
    private static int maskAc;
    private static long seedAd;
    private static long seedAe;
    private static int maskAf;
    private static long seedAg;
    private static long seedAh;
    private static int maskAi;
    private static int maskAj;
    private static long seedAk;
    private static int maskAl;
    private static int maskAm2;
    private static long seedAn;
    private static int maskAo;
    private static int maskAp;
    private static long seedAq;
    private static int maskAr;
    private static int maskAs;
    private static long seedAt;
    private static int maskAu;
    private static long seedAv;
    private static long seedAw;
    private static int flagAx;
    private static int maskAy;
    private static long seedAz;
    private static int maskBa;
    private static int maskBb;
    private static long seedBc;
    private static int maskBd;
    private static long seedBe;
    private static long seedBf;
    private static int maskBg;
    private static long seedBh;
    private static long seedBi;
    private static int flagBj;
    private static int sizeBk;
    private static int sizeBl;
    private static int maskBm;
    private static long seedBn;
    private static long seedBo;
    private static int maskBp;
    private static long keySeedQ;
    private static long keySeedR;
    private static int sizeBs;
    private static long seedBt;
    private static long seedBu;
    /**
     * Holds the plaintext for each table index once a(int, long) has produced it. It has 21 slots,
     * from sizeBk.
     */
    private static String[] decryptedCache;
    /**
     * Holds one Base64 ciphertext per index and is read by a(int, long). It also has 21 slots,
     * from sizeBl, and is filled by initDecryptTables.
     */
    private static String[] stringTableB;
    /**
     * Assigned in initDecryptTables and combined there with a fixed constant to form that method's
     * key material.
     */
    private static long cipherSeedC;


    static {
        // Each value below is built from Long.reverse, Integer.reverse or a shift pair. For
        // example, x >>> n | x << -n is a rotate right by n mod 32, and ~n + 1 equals -n. Each is
        // a plain number once evaluated.
        keyLongB = Long.reverse(1476048075749758824L);
        keyLongD = Long.reverse(Long.MIN_VALUE);
        flagE3 = Integer.reverse(0);
        flagF2 = Integer.reverse(Integer.MIN_VALUE);
        // Evaluates to 1, the length of the handler array built in acceptConnection.
        handlerCount = 1024 >>> 10 | 1024 << -10;
        maskH = Integer.reverse(0);
        maskI = 512 >>> 105 | 512 << -105;
        maskJ = Integer.reverse(-1);
        keyLongK = Long.reverse(-7747323961105016984L);
        maskL = (0 >>> 143 | 0 << ~143 + 1) & ~0;
        maskM = Integer.reverse(1073741824);
        keyLongN = Long.reverse(-7747323961105016984L);
        maskO = Integer.reverse(Integer.MIN_VALUE);
        maskP = 0 >>> 177 | 0 << ~177 + 1;
        maskQ = (201326592 >>> 26 | 201326592 << ~26 + 1) & ~0;
        keyLongR = Long.reverse(1476048075749758824L);
        seedS = Long.reverse(Long.MIN_VALUE);
        maskT = 0 >>> 209 | 0 << -209;
        keyIntU = Integer.reverse(Integer.MIN_VALUE);
        keyIntV = 524288 >>> 145 | 524288 << -145;
        keyLongW = Long.reverse(-7747323961105016984L);
        keyIntX = (80 >>> 4 | 80 << ~4 + 1) & ~0;
        keyLongY = Long.reverse(-7747323961105016984L);
        keyIntZ = Integer.reverse(1610612736);
        seedAa = Long.reverse(1476048075749758824L);
        seedAb = Long.reverse(Long.MIN_VALUE);
        maskAc = Integer.reverse(-536870912);
        seedAd = Long.reverse(1476048075749758824L);
        seedAe = Long.reverse(Long.MIN_VALUE);
        maskAf = 16777216 >>> 213 | 16777216 << -213;
        seedAg = Long.reverse(1476048075749758824L);
        seedAh = Long.reverse(Long.MIN_VALUE);
        maskAi = Integer.reverse(-1879048192);
        maskAj = -1 >>> 181 | -1 << -181;
        seedAk = Long.reverse(-7747323961105016984L);
        maskAl = Integer.reverse(1342177280);
        maskAm2 = -1 >>> 35 | -1 << -35;
        seedAn = Long.reverse(-7747323961105016984L);
        maskAo = Integer.reverse(-805306368);
        maskAp = Integer.reverse(-1);
        seedAq = Long.reverse(-7747323961105016984L);
        maskAr = Integer.reverse(805306368);
        maskAs = (-1 >>> 233 | -1 << -233) & ~0;
        seedAt = Long.reverse(-7747323961105016984L);
        maskAu = Integer.reverse(-1342177280);
        seedAv = Long.reverse(1476048075749758824L);
        seedAw = Long.reverse(Long.MIN_VALUE);
        flagAx = Integer.reverse(0);
        maskAy = Integer.reverse(1879048192);
        seedAz = Long.reverse(-7747323961105016984L);
        maskBa = Integer.reverse(-268435456);
        maskBb = Integer.reverse(-1);
        seedBc = Long.reverse(-7747323961105016984L);
        maskBd = Integer.reverse(134217728);
        seedBe = Long.reverse(1476048075749758824L);
        seedBf = Long.reverse(Long.MIN_VALUE);
        maskBg = Integer.reverse(-2013265920);
        seedBh = Long.reverse(1476048075749758824L);
        seedBi = Long.reverse(Long.MIN_VALUE);
        flagBj = Integer.reverse(0);
        // Rotating 344064 right by 238 mod 32, which is 14, gives 21, because 344064 is 21 times 2
        // to the 14th. The left part shifts by 18 and overflows to 0, so sizeBk is 21.
        sizeBk = 344064 >>> 238 | 344064 << -238;
        // The same rotate applied to 688128, which is 21 times 2 to the 15th, by 111 mod 32, which
        // is 15, also gives 21. Both tables therefore cover indices 0 to 20.
        sizeBl = (688128 >>> 111 | 688128 << ~111 + 1) & ~0;
        maskBm = -2147483644 >>> 158 | -2147483644 << ~158 + 1;
        seedBn = Long.reverse(1476048075749758824L);
        seedBo = Long.reverse(Long.MIN_VALUE);
        maskBp = Integer.reverse(-939524096);
        keySeedQ = Long.reverse(1476048075749758824L);
        keySeedR = Long.reverse(Long.MIN_VALUE);
        sizeBs = (10240 >>> 9 | 10240 << ~9 + 1) & ~0;
        seedBt = Long.reverse(1476048075749758824L);
        seedBu = Long.reverse(Long.MIN_VALUE);
        // The arrays must be allocated before initDecryptTables writes into them, and after sizeBk
        // and sizeBl are computed; otherwise the writes would hit a null array.
        decryptedCache = new String[sizeBk];
        stringTableB = new String[sizeBl];
        // Must run before the three assignments below. Each of those goes through a(int, long),
        // which Base64-decodes stringTableB at the requested index and would fail on an unfilled
        // slot.
        initDecryptTables();
        // The first linkedString call also links the bootstrap handle into LinkageCell slot 1, so
        // string linkage begins during class initialization.
        PROXY_HANDLER_NAME = linkedString0(maskBm, seedBn ^ seedBo);
        PROXY_HEADER_NAME = linkedString1(maskBp, keySeedQ ^ keySeedR);
        PROXY_DECODER_NAME = linkedString2(sizeBs, seedBt ^ seedBu);
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand.
    private static void initDecryptTables() {
        try {
            // The seed is assigned here, inside the try, so any failure in this method is rethrown
            // from the static initializer as an initialization error.
            cipherSeedC = 1650972036465417768L;
            // The 64-bit seed is split into eight key bytes below, most significant byte first.
            final long seed = cipherSeedC ^ 0xb469d8bed5d61675L;
            // The cipher transformation and the key factory algorithm are named by byte arrays
            // turned into UTF-8 strings. An unknown name throws, and that failure ends class
            // initialization through the catch below.
            final Cipher c = Cipher.getInstance(new String(new byte[]{68, (byte) (47 + 22), (byte) (35 + 48),
                    (byte) (44 + 3), (byte) (63 + 4), (byte) (3 + 63), (byte) (22 + 45), (byte) (18 + 29),
                    (byte) (23 + 57), (byte) (69 + 6), (byte) (56 + 11), (byte) (15 + 68), (byte) (41 + 12),
                    (byte) (29 + 51), (byte) (70 + 27), (byte) (6 + 94), (byte) (54 + 46), 105, (byte) (97 + 13),
                    (byte) (22 + 81)}, StandardCharsets.UTF_8));
            final SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (61 + 8), 83},
                    StandardCharsets.UTF_8));
            final byte[] kb = new byte[8];
            kb[0] = (byte) (seed >>> 56);
            // Shifting left by 8k and then logically right by 56 isolates byte k counting from the
            // most significant end. For a seed of 0x0102030405060708, kb becomes the bytes 1
            // through 8 in order.
            kb[1] = (byte) (seed << (1 * 8) >>> 56);
            kb[2] = (byte) (seed << (2 * 8) >>> 56);
            kb[3] = (byte) (seed << (3 * 8) >>> 56);
            kb[4] = (byte) (seed << (4 * 8) >>> 56);
            kb[5] = (byte) (seed << (5 * 8) >>> 56);
            kb[6] = (byte) (seed << (6 * 8) >>> 56);
            kb[7] = (byte) (seed << (7 * 8) >>> 56);
            // DESKeySpec uses the first eight bytes of kb, which here is the whole array.
            final Key k = f.generateSecret(new DESKeySpec(kb));
            // The cipher is initialized for decryption with an eight-byte IV.
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(new byte[8]));
            // With tableCount set to 1, the loop runs once with strId 0, and case 0 writes all 21
            // slots, matching the table length of 21.
            final int tableCount = 1;
            for (int strId = 0; strId < tableCount; strId++) {
                switch (strId) {
                    case 0: {
                        // Each slot receives the string returned by a static call on another class
                        // with encoded text, the byte 121 and a small int. a(int, long) later
                        // treats every slot as Base64 ciphertext.
                        stringTableB[0] = ReflectionUtil.decode("\u01c7\u01c4\u01e5\u01de\u01dc\u01ed\u01df\u01c9\u01ab\u01ad\u01ee\u01b9", (byte) 121, 65);
                        stringTableB[1] = ChannelStringsC.unmask("\u05ab\u059c\u0582\u05ab\u056b\u05b4\u0585\u0593\u05ad\u057f\u05aa\u057d", (byte) 121, 69);
                        stringTableB[2] = ChannelStringsG.reveal("\u0596\u0569\u059c\u0567\u058f\u059e\u057c\u0587\u0584\u05a2\u0577\u057d", (byte) 121, 70);
                        stringTableB[3] = ConnectionLimiter.decipher("\u0599\u0594\u056f\u0569\u0575\u059b\u058d\u0588\u059b\u0592\u0580\u0580\u059c\u05a1\u05a7\u0584\u057d\u0569\u058a\u0582\u05a5\u0597\u056c\u0599\u0581\u05af\u057e\u057c\u0591\u05a6\u05a0\u0587\u0571\u0597\u058a\u05b4\u058d\u05b4\u05bc\u0580\u059b\u0581\u05af\u0598\u0585\u05b4\u0583\u05bb\u05c1\u05bf\u0586\u05cb\u059e\u0596\u0593\u0594", (byte) 121, 67);
                        stringTableB[4] = CipherTextDecoder.decipher("\u0576\u0573\u0594\u058d\u058b\u059c\u058e\u0578\u055a\u055c\u059d\u0568", (byte) 121, 67);
                        stringTableB[5] = ChannelStringsB.unscramble("\u0564\u056a\u0590\u0575\u056e\u0577\u0599\u058e\u056e\u055f\u059b\u0596\u0581\u0562\u059f\u0570\u0572\u058a\u056a\u057c\u0584\u0576\u0573\u0574", (byte) 121, 68);
                        stringTableB[6] = ConnectionLimiter.unscramble("\u0576\u0573\u0594\u058d\u058b\u059c\u058e\u0578\u055a\u055c\u059d\u0568", (byte) 121, 68);
                        stringTableB[7] = MethodTypeDecoder.decode("\u01b5\u01bb\u01e1\u01c6\u01bf\u01c8\u01ea\u01df\u01bf\u01b0\u01ea\u01ac\u01ee\u01f5\u01d1\u01d2\u01b9\u01c4\u01c6\u01b6\u01b5\u01c7\u01c4\u01c5", (byte) 121, 65);
                        stringTableB[8] = StringDecoder.decode("\u01c7\u01c4\u01e5\u01de\u01dc\u01ed\u01df\u01c9\u01ab\u01ad\u01ee\u01b9", (byte) 121, 65);
                        stringTableB[9] = ReflectionUtil.unscramble("\u0564\u056a\u0590\u0575\u056e\u0577\u0599\u058e\u056e\u055f\u059c\u0590\u057b\u057c\u0579\u05a2\u0575\u0589\u055d\u059a\u0589\u059c\u0573\u0574", (byte) 121, 68);
                        stringTableB[10] = LabelDecoder.decipher("\u0558\u0575\u0587\u0558\u0591\u056f\u0590\u0598\u059f\u057a\u0590\u0578\u056f\u05a2\u0583\u0585\u057e\u0593\u0593\u056a\u056d\u05ac\u0573\u0574", (byte) 121, 67);
                        stringTableB[11] = StringDecoderA.decrypt("\u01a9\u01c6\u01d8\u01a9\u01e2\u01c0\u01e1\u01e9\u01f0\u01cb\u01e1\u01c9\u01c0\u01f3\u01d4\u01d6\u01cf\u01e4\u01e4\u01bb\u01be\u01fd\u01c4\u01c5", (byte) 121, 66);
                        stringTableB[12] = StringDecoder22.decrypt("\u01c7\u01c4\u01e5\u01de\u01dc\u01ed\u01df\u01c9\u01ab\u01ad\u01ee\u01b9", (byte) 121, 66);
                        stringTableB[13] = EncodedStringDecoder2.unmask("\u0579\u057f\u05a5\u058a\u0583\u058c\u05ae\u05a3\u0583\u0574\u05b0\u05b4\u0585\u05bb\u05b2\u0586\u0570\u057d\u05bd\u05b0\u05ad\u05b5\u057d\u0582\u0580\u05b3\u05c1\u0594\u05b8\u05b5\u0584\u05c0", (byte) 121, 69);
                        stringTableB[14] = ChannelStringsC.reveal("\u058f\u059a\u05ac\u05a2\u059a\u0582\u0573\u0586\u056e\u0597\u0572\u058e\u0597\u0577\u05ad\u05ab\u0595\u05a7\u05b6\u05b4\u059f\u05c1\u0588\u0589", (byte) 121, 70);
                        stringTableB[15] = PayloadDecoder.decipher("\u057a\u0585\u0597\u058d\u0585\u056d\u055e\u0571\u0559\u0582\u055d\u0579\u0582\u0562\u0598\u0596\u0580\u0592\u05a1\u059f\u058a\u05ac\u0573\u0574", (byte) 121, 67);
                        stringTableB[16] = StringDecoderC.decipher("\u057a\u0585\u0597\u058d\u0585\u056d\u055e\u0571\u0559\u0582\u055d\u0579\u0582\u0562\u0598\u0596\u0580\u0592\u05a1\u059f\u058a\u05ac\u0573\u0574", (byte) 121, 67);
                        stringTableB[17] = ChannelStringsB.decipher("\u0564\u056a\u0590\u0575\u056e\u0577\u0599\u058e\u056e\u055f\u059b\u059d\u0562\u057d\u057a\u0565\u0584\u0586\u0597\u0568\u0563\u0581\u057c\u0589\u05ac\u0584\u0589\u058d\u05ae\u05b7\u0581\u0577", (byte) 121, 67);
                        stringTableB[18] = MethodTypeDecoder.decode("\u01c7\u01c4\u01e5\u01de\u01dc\u01ed\u01df\u01c9\u01ab\u01ad\u01ee\u01b9", (byte) 121, 65);
                        stringTableB[19] = AddressRegistry.decode("\u01a9\u01c6\u01d8\u01a9\u01e2\u01c0\u01e1\u01e9\u01f0\u01cb\u01e1\u01c9\u01c0\u01f3\u01d4\u01d6\u01cf\u01e4\u01e4\u01bb\u01be\u01fd\u01c4\u01c5", (byte) 121, 65);
                        stringTableB[20] = StringDecoderC.reveal("\u058f\u059a\u05ac\u05a2\u059a\u0582\u0573\u0586\u056e\u0597\u0572\u058e\u0597\u0577\u05ad\u05ab\u0595\u05a7\u05b6\u05b4\u059f\u05c1\u0588\u0589", (byte) 121, 70);
                        break;
                    }
                    case 1: {
                        stringTableB[0] = EncodedStringDecoder2.decode("\u01c2\u01b9\u01e7\u01a8\u01e7\u01a6\u01d9\u01e3\u01bf\u01e2\u01f5\u01cc\u01c7\u01a9\u01cc\u01d1\u01d3\u01c9\u01f5\u01fe\u01fa\u01d7\u01c4\u01c5", (byte) 121, 65);
                        stringTableB[1] = StringDecoderG.decode("\u01b5\u01ba\u01e1\u01b9\u01e2\u01ca\u01cb\u01ad\u01cb\u01d2\u01c7\u01c4\u01e5\u01e4\u01f4\u01b7\u01e4\u01c9\u01cb\u01d0\u01e7\u01c7\u01c4\u01c5", (byte) 121, 65);
                        stringTableB[2] = PayloadDecoder.decrypt("\u01a8\u01bf\u01b9\u01ea\u01bd\u01c5\u01de\u01e7\u01b1\u01ef\u01c0\u01b9", (byte) 121, 66);
                        stringTableB[3] = ReflectionUtil.reveal("\u05ae\u05a9\u0584\u057e\u058a\u05b0\u05a2\u059d\u05b0\u05a7\u0595\u0595\u05b1\u05b6\u05bc\u0599\u0592\u057e\u059f\u0597\u05ba\u05ac\u0581\u05ae\u0596\u05c4\u0593\u0591\u05a6\u05bb\u05b5\u059c\u0586\u05ac\u059f\u05c9\u05a2\u05c9\u05d1\u0595\u05b0\u0596\u05c3\u05c8\u05ae\u05d5\u05af\u05be\u05de\u05b3\u05dc\u059b\u05be\u05ab\u05a8\u05a9", (byte) 121, 70);
                        stringTableB[4] = ChannelStringsF.reveal("\u05ab\u056c\u05a9\u0581\u0568\u0586\u0582\u056b\u0571\u05b4\u05a4\u058c\u058c\u05b8\u059c\u05b1\u05bc\u05b1\u057b\u059a\u059b\u059b\u0588\u0589", (byte) 121, 70);
                        stringTableB[5] = MethodTypeDecoder.unmask("\u0579\u057f\u05a5\u058a\u0583\u058c\u05ae\u05a3\u0583\u0574\u05af\u05a2\u0579\u056d\u05b7\u05ae\u05aa\u05ab\u05a0\u059d\u059c\u05c4\u05c4\u0585\u0580\u0596\u05ba\u05a3\u059b\u05ac\u0599\u05cb", (byte) 121, 69);
                        stringTableB[6] = StringDecoderG.decode("\u01a8\u01aa\u01e2\u01e3\u01e8\u01ad\u01b0\u01e2\u01ac\u01db\u01dc\u01f0\u01e5\u01b1\u01f7\u01f5\u01ac\u01b6\u01e6\u01ce\u01df\u01c7\u01c4\u01c5", (byte) 121, 65);
                        stringTableB[7] = MethodDescriptorDecoder.decode("\u01b5\u01bb\u01e1\u01c6\u01bf\u01c8\u01ea\u01df\u01bf\u01b0\u01eb\u01ea\u01b4\u01d6\u01d2\u01b1\u01ce\u01e5\u01d0\u01d8\u01fb\u01da\u01dd\u01f4\u01d5\u0202\u01f6\u01bd\u01f7\u01f3\u01f2\u01dd", (byte) 121, 65);
                        stringTableB[8] = StringDecoderA.decode("\u01da\u01e3\u01c0\u01dd\u01d8\u01f0\u01db\u01cc\u01ef\u01a5\u01f0\u01b5\u01b0\u01e6\u01c5\u01c1\u01d0\u01cd\u01ed\u01d4\u01ec\u01ed\u01c4\u01c5", (byte) 121, 65);
                        stringTableB[9] = ChannelStringsD.decrypt("\u01b5\u01bb\u01e1\u01c6\u01bf\u01c8\u01ea\u01df\u01bf\u01b0\u01ed\u01ca\u01af\u01e1\u01f6\u01f7\u01ee\u01e5\u01f1\u01d8\u01bc\u01fe\u01d3\u01dd\u01d4\u01ef\u0203\u01e0\u01dc\u01c7\u01c8\u01f2", (byte) 121, 66);
                        stringTableB[10] = KeyedTextDecoder.decode("\u01a9\u01c6\u01d8\u01a9\u01e2\u01c0\u01e1\u01e9\u01f0\u01cb\u01e0\u01e8\u01ef\u01b6\u01b0\u01d5\u01e4\u01c7\u01f8\u01fb\u01ce\u01ed\u01c4\u01c5", (byte) 121, 65);
                        stringTableB[11] = ChannelStringsC.decipher("\u0558\u0575\u0587\u0558\u0591\u056f\u0590\u0598\u059f\u057a\u0590\u0562\u0573\u0591\u0592\u0597\u057d\u0579\u0588\u058d\u0588\u0596\u0566\u056c\u056d\u05a5\u05a2\u0566\u058b\u05b3\u058c\u05b9", (byte) 121, 67);
                        stringTableB[12] = StringDecoderA.decipher("\u056d\u0577\u0563\u0577\u059d\u0573\u056f\u057a\u0575\u0576\u056f\u055b\u057a\u059e\u05a0\u0585\u0587\u05ab\u059b\u0566\u057f\u0576\u0573\u0574", (byte) 121, 67);
                        stringTableB[13] = StringDecoder8.unscramble("\u0564\u056a\u0590\u0575\u056e\u0577\u0599\u058e\u056e\u055f\u059b\u059f\u0570\u05a6\u059d\u0571\u055b\u0568\u05a8\u059b\u0598\u05a2\u05ae\u05a1\u059c\u059c\u057f\u05af\u05a9\u0591\u058b\u0582\u0590\u0573\u0577\u0576\u05bd\u058e\u0578\u059b\u057d\u0597\u058f\u0588", (byte) 121, 68);
                        stringTableB[14] = StringDecoder8.decipher("\u057a\u0585\u0597\u058d\u0585\u056d\u055e\u0571\u0559\u0582\u055a\u0597\u057a\u05a5\u0590\u059a\u05a2\u0597\u0597\u0581\u0565\u0586\u0573\u0574", (byte) 121, 67);
                        stringTableB[15] = AddressRegistry.decipher("\u057a\u0585\u0597\u058d\u0585\u056d\u055e\u0571\u0559\u0582\u055d\u057d\u057b\u055d\u0587\u0568\u0565\u0592\u057e\u0568\u0576\u0586\u0573\u0574", (byte) 121, 67);
                        stringTableB[16] = CipherUtil.reveal("\u058f\u059a\u05ac\u05a2\u059a\u0582\u0573\u0586\u056e\u0597\u056f\u05a1\u0599\u05b0\u05bd\u05ad\u05b2\u05ae\u058b\u0597\u05a2\u05c1\u0588\u0589", (byte) 121, 70);
                        stringTableB[17] = PayloadDecoder.unmask("\u0579\u057f\u05a5\u058a\u0583\u058c\u05ae\u05a3\u0583\u0574\u05b0\u05b2\u0577\u0592\u058f\u057a\u0599\u059b\u05ac\u057d\u0578\u0597\u059a\u05b4\u05b8\u05bc\u057e\u0594\u0599\u057d\u05ba\u05aa\u05a6\u0581\u05c5\u05a0\u05c9\u058d\u05a3\u05a5\u05c5\u05c5\u05a8\u059d", (byte) 121, 69);
                        stringTableB[18] = EncodedStringDecoder2.unscramble("\u0559\u0554\u0593\u0572\u0594\u059a\u057f\u057c\u059a\u057b\u0560\u056c\u05a4\u055d\u0575\u055f\u057f\u0578\u0580\u05a3\u0579\u059c\u0573\u0574", (byte) 121, 68);
                        stringTableB[19] = EncodedStringDecoder2.decipher("\u0558\u0575\u0587\u0558\u0591\u056f\u0590\u0598\u059f\u057a\u058f\u055e\u0583\u05a1\u058f\u0570\u0575\u0579\u056a\u0580\u05a6\u0576\u05ac\u05a3\u0592\u05ad\u05b2\u0574\u057d\u0575\u05a7\u058d", (byte) 121, 67);
                        stringTableB[20] = MethodDescriptorDecoder.decode("\u01cb\u01d6\u01e8\u01de\u01d6\u01be\u01af\u01c2\u01aa\u01d3\u01ad\u01b4\u01bf\u01e3\u01e2\u01f9\u01d5\u01f9\u01e7\u01f1\u01bd\u01d7\u01c4\u01c5", (byte) 121, 65);
                        break;
                    }
                    case 2: {
                        stringTableB[0] = ReflectionUtil.decode("\u01d8\u01d5\u01b7\u01ab\u01dd\u01bf\u01c2\u01e9\u01e7\u01bd\u01e3\u01d1\u01ad\u01e3\u01e1\u01af\u01ef\u01cd\u01b8\u01e5\u01be\u01d7\u01c4\u01c5", (byte) 121, 65);
                        break;
                    }
                    case 4: {
                        stringTableB[0] = StringDecoder.decrypt("\u01b7\u01a5\u01e2\u01b9\u01aa\u01aa\u01e9\u01b0\u01c4\u01b1\u01ce\u01f6\u01f2\u01b1\u01ed\u01e8\u01b6\u01ed\u01dd\u01b7\u01b7\u01d7\u01c4\u01c5", (byte) 121, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // The generic rethrow lets a checked exception leave the static initializer without a
            // throws clause. The JVM wraps any non-Error in ExceptionInInitializerError, and later
            // uses of the class then fail with NoClassDefFoundError.
            throw rethrowUnchecked(t);
        }
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            final MethodHandle h = caller.findStatic(ProxyProtocolGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsG.decipher("\u03f2\u0414\u0416\u03f6\u041a\u0439\u0431\u0447\u0433\u0402\u0440\u0436\u0444\u043e\u0407\u042c\u044e\u044d\u0445\u044b\u0445\u041a", (byte) 7, 67), ProxyProtocolGuard.class.getClassLoader()));
            // asType adapts the found handle to the exact type the call site asked for.
            // createCallSite then checks that the target's type equals that request.
            return new MutableCallSite(h.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the call-site name and type. createCallSite wraps it again in a
            // BootstrapMethodError.
            throw new RuntimeException(StringDecoderA.decode("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u045c\u0465\u045b\u0455\u0455\u044d\u0464\u0469\u0470\u046a\u045c\u00e5", (byte) 7, 65) + name + KeyedTextDecoder.reveal("\u04fd", (byte) 7, 70) + type.toString(), e);
        }
    }

    /**
     * This is an unchecked rethrow: T is inferred as an unchecked type at the call site, so
     * checked throwables pass through without a throws clause. The RuntimeException return type
     * lets callers write throw rethrowUnchecked(t) so the compiler treats the branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Returns the plaintext for table index i, decrypting and caching it on the first request. The
     * index must lie in 0 to 20, or the array access throws. A wrong key fails in doFinal, usually
     * with BadPaddingException.
     */
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key bits are mixed with 1 and the same fixed constant used in initDecryptTables
        // before the bytes are split out.
        final long kv = key ^ 1L ^ 0xb469d8bed5d61675L;
        // Two threads that see null at the same time both decrypt, and both store the same
        // deterministic result, so later readers get an equal string either way.
        if (decryptedCache[i] == null) {
            final Cipher c;
            final SecretKeyFactory f;
            try {
                // A new Cipher and SecretKeyFactory are built on each cache miss, so instances are
                // never shared between threads.
                c = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (20 + 49), (byte) (7 + 76),
                        47, (byte) (20 + 47), (byte) (35 + 31), (byte) (57 + 10), (byte) (15 + 32), (byte) (4 + 76),
                        (byte) (40 + 35), (byte) (48 + 19), (byte) (8 + 75), (byte) (45 + 8), (byte) (6 + 74),
                        (byte) (10 + 87), (byte) (97 + 3), (byte) (53 + 47), 105, (byte) (93 + 17), (byte) (12 + 91)},
                        StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (6 + 62), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm is turned into an unchecked RuntimeException. The crypto
                // exceptions declared by this method come from the key, init and doFinal steps
                // that follow.
                throw new RuntimeException(ChannelStringsF.decrypt("\u0132\u013f\u013e\u0101\u0141\u013d\u0138\u0141\u014c\u013b\u0108\u013b\u0149\u0150\u0146\u0140\u014e\u0154\u0110\u049e\u04a7\u049d\u0497\u0497\u048f\u04a6\u04ab\u04b2\u04ac\u049e", (byte) 40, 66));
            }
            final byte[] kb = new byte[8];
            // This is the same big-endian split as in initDecryptTables: kb[0] is the top byte of
            // kv and kb[7] the lowest.
            kb[0] = (byte) (kv >>> 56);
            kb[1] = (byte) (kv << (1 * 8) >>> 56);
            kb[2] = (byte) (kv << (2 * 8) >>> 56);
            kb[3] = (byte) (kv << (3 * 8) >>> 56);
            kb[4] = (byte) (kv << (4 * 8) >>> 56);
            kb[5] = (byte) (kv << (5 * 8) >>> 56);
            kb[6] = (byte) (kv << (6 * 8) >>> 56);
            kb[7] = (byte) (kv << (7 * 8) >>> 56);
            final Key k = f.generateSecret(new DESKeySpec(kb));
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            // Only a successful result is cached, so a failure is retried on the next call.
            decryptedCache[i] = new String(c.doFinal(Base64.getDecoder().decode(stringTableB[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    /**
     * Like every linkedStringN below, this method lazily links one call site, here in slot 16, and
     * calls it with (descriptor, encryptedKey). It supplies the base name after which
     * ClientContext is added.
     */
    private static String linkedString15(int descriptor, long encryptedKey) {
        final int state = 16;
        // A non-null cell means linkage was already tried. The cell holds either the call site or
        // the error from that attempt.
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                // The call site is created with the bootstrap c, a one-character name and the
                // (int, long) to String type. If linkedBootstrap itself failed, its stored
                // LinkageError surfaces here and is caught like any other.
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3ea4", stringCallSiteType()), null);
            } catch (LinkageError e) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of retrying the bootstrap.
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to be exactly (int, long) to String. The
            // String cast and the int and long arguments give that type, and a change to either
            // throws WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            // Checked exceptions from a(int, long), such as padding errors, pass out of this
            // method unchecked.
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 13 and gives the name under which PacketFilterDecoder is added.
     */
    private static String linkedString12(int descriptor, long encryptedKey) {
        final int state = 13;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e9b", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 6 and gives the base name before which the per-connection filter handler is
     * added.
     */
    private static String linkedString5(int descriptor, long encryptedKey) {
        final int state = 6;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e86", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 18 and gives the name whose presence acceptConnection requires before it changes
     * the pipeline.
     */
    private static String linkedString17(int descriptor, long encryptedKey) {
        final int state = 18;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e80", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 21 and gives the prefix of the error message logged when pipeline setup fails.
     */
    private static String linkedString20(int descriptor, long encryptedKey) {
        final int state = 21;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e89", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 4 and gives the base name before which OutboundPacketUnwrapper.INSTANCE is added.
     */
    private static String linkedString3(int descriptor, long encryptedKey) {
        final int state = 4;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e8c", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 11 and gives the base name used for PacketFilterDecoder when the probed handler
     * is present.
     */
    private static String linkedString10(int descriptor, long encryptedKey) {
        final int state = 11;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e95", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 19 and gives the String.format pattern applied to each pipeline index in the
     * failure log.
     */
    private static String linkedString18(int descriptor, long encryptedKey) {
        final int state = 19;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e83", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 3 and produces the value of PROXY_DECODER_NAME during static initialization.
     */
    private static String linkedString2(int descriptor, long encryptedKey) {
        final int state = 3;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e86", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 9 and gives the name under which connectionHandler is added.
     */
    private static String linkedString8(int descriptor, long encryptedKey) {
        final int state = 9;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e83", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 20 and gives the text appended before each handler entry in the failure log.
     */
    private static String linkedString19(int descriptor, long encryptedKey) {
        final int state = 20;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e86", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 17 and gives the name under which ClientContext is added.
     */
    private static String linkedString16(int descriptor, long encryptedKey) {
        final int state = 17;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3ea7", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 8 and gives the base name before which connectionHandler is added.
     */
    private static String linkedString7(int descriptor, long encryptedKey) {
        final int state = 8;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e80", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 7 and gives the name of the per-connection filter handler.
     */
    private static String linkedString6(int descriptor, long encryptedKey) {
        final int state = 7;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e89", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 10 and gives the handler name probed to choose where PacketFilterDecoder goes.
     */
    private static String linkedString9(int descriptor, long encryptedKey) {
        final int state = 10;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e92", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 0 and produces PROXY_HANDLER_NAME, which makes it the first string linked during
     * class initialization.
     */
    private static String linkedString0(int descriptor, long encryptedKey) {
        final int state = 0;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e80", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 2 and produces PROXY_HEADER_NAME. Slot 1 is taken by the bootstrap handle.
     */
    private static String linkedString1(int descriptor, long encryptedKey) {
        final int state = 2;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e83", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 15 and gives the name under which AntiBotDecoder takes the replaced handler's
     * place.
     */
    private static String linkedString14(int descriptor, long encryptedKey) {
        final int state = 15;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3ea1", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 14 and gives the name of the handler that AntiBotDecoder replaces.
     */
    private static String linkedString13(int descriptor, long encryptedKey) {
        final int state = 14;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e9e", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 12 and gives the fallback base name for PacketFilterDecoder when the probed
     * handler is absent.
     */
    private static String linkedString11(int descriptor, long encryptedKey) {
        final int state = 12;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e98", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Links slot 5 and gives the name under which OutboundPacketUnwrapper.INSTANCE is added.
     */
    private static String linkedString4(int descriptor, long encryptedKey) {
        final int state = 5;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                cell = LinkageCell.store(state, LinkageCell.createCallSite(linkedBootstrap(), MethodHandles.lookup(), "\u3e8f", stringCallSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(descriptor, encryptedKey);
        } catch (Throwable t) {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    /**
     * Resolves the handle for c once and caches it in slot 1, shared by all 21 string call sites.
     * A lookup failure becomes a LinkageError and is cached, so every string site fails the same
     * way afterwards.
     */
    private static MethodHandle linkedBootstrap() {
        final int state = 1;
        LinkageCell cell = LinkageCell.cells.get(state);
        if (cell == null) {
            try {
                // The lookup uses c's exact signature (Lookup, String, MethodType) returning
                // Object. A different declared signature would make findStatic fail.
                cell = LinkageCell.store(state, MethodHandles.lookup().findStatic(ProxyProtocolGuard.class, "c", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.store(state, null, LinkageCell.toLinkageError(e));
            } catch (LinkageError e) {
                cell = LinkageCell.store(state, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches c's declaration exactly, as findStatic requires.
     */
    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Both the call-site type passed to c and the type that createCallSite checks. It must match
     * the invokeExact calls in the linkedString methods.
     */
    private static MethodType stringCallSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * A write-once cache: each of the 22 slots is set at most once and then holds either a linked
     * value or the LinkageError that linking raised. Slots 0 and 2 through 21 hold string call
     * sites, and slot 1 holds the bootstrap handle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(22);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell store(int index, Object value, LinkageError error) {
            // compareAndSet only succeeds from null, so when threads race the first stored cell
            // wins. Reading the slot back makes every thread use that same cell, whatever it built
            // itself.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every read, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type. It rejects a result that is not a
         * CallSite, or whose target type differs from the requested type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError, which the
         * linkedString methods catch as a LinkageError and store.
         */
        static Object createCallSite(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                final Object site = bootstrap.invokeWithArguments(lookup, name, type);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being a Lookup. It calls
         * the bootstrap and converts the result through an identity handle of the class given as
         * type, so a result that cannot convert to that class throws and is wrapped in
         * BootstrapMethodError.
         */
        static Object createConstant(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(lookup, name, type));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * matching Error types, and any other reflective exception maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself, so the stack trace always leads back to the failed
            // lookup.
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        /**
         * The same unchecked-rethrow pattern as the outer class, used by the linkedString methods
         * to let checked exceptions from invokeExact pass through.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
            throw (T) error;
        }
    }
}
