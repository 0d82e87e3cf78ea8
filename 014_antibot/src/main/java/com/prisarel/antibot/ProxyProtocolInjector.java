/*
 * Adds a fixed set of connection handlers to a Netty channel pipeline and, when the PROXY protocol
 * is enabled, also adds an HAProxyMessageDecoder at the head of the pipeline. inject checks that
 * the pipeline holds an expected anchor handler and that the channel is not filtered, then calls
 * installHandlers. installHandlers places the handlers by name, relative to handlers already in
 * the pipeline. Every handler name, log text and public constant string comes from a siteString
 * method. Each siteString method lazily links a call site, caches it in a CallSiteLinkage slot,
 * and calls through to a(int, long). a(int, long) decrypts the Base64 entries that loadStrings
 * puts into fileHelper, and caches the result per index. Because of this, the static initializer
 * must allocate both arrays and run loadStrings before any siteString call.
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
 * The instance holds only the five collaborators handed to every newly installed handler. All
 * decoding state is static and shared by every instance, so one class initialization serves all
 * injectors.
 */
public class ProxyProtocolInjector {

    /**
     * Added to the pipeline by the first addBefore in installHandlers. The same instance is reused
     * for every channel this injector handles, so it must tolerate being in many pipelines at
     * once.
     */
    private final ChannelInitListener core;
    /**
     * Passed to both ProxyReplaceHandler and ProxyAfterHandler, so those two handlers of one
     * channel share this sink with the handlers of every other channel.
     */
    private final ProxyHandlerSink handlerSink;
    /**
     * Shared, like handlerSink, between ProxyReplaceHandler and ProxyAfterHandler for every
     * channel this injector touches.
     */
    private final ProxyAddressRegistry emptyKeyIndex;
    /**
     * Given to ProxyDecoderAdapter and ProxyAfterHandler; it is the only collaborator that reaches
     * the decoder adapter besides the connection handler.
     */
    private final ProxyMetricsSink decryptedStrings;
    /**
     * Only ProxyAfterHandler receives this binder.
     */
    private final ChannelBinder keyOffset;

    /**
     * Stores the references as given, with no null checks, so a null collaborator only shows up
     * later inside the handlers that receive it.
     */
    public ProxyProtocolInjector(
            ChannelInitListener core,
            ProxyHandlerSink handlerSink,
            ProxyAddressRegistry emptyKeyIndex,
            ProxyMetricsSink decryptedStrings,
            ChannelBinder keyOffset
    ) {
        this.core = core;
        this.handlerSink = handlerSink;
        this.emptyKeyIndex = emptyKeyIndex;
        this.decryptedStrings = decryptedStrings;
        this.keyOffset = keyOffset;
    }

    /**
     * Returns a boolean computed from a static int on each exit path, and never throws for
     * handler-placement failures. The pipeline lookup and the filter check each end the call early
     * without changing the pipeline. Any Throwable raised while installing handlers is logged
     * together with a numbered list of the pipeline's handler names. Control then falls through to
     * the same final return the success path uses.
     */
    public boolean inject(Channel channel, SocketAddress socketAddress) {
        ChannelPipeline pipeline = channel.pipeline();
        // Looks up the anchor handler by a decoded name. If it is absent, the relative
        // addBefore/replace calls in installHandlers would fail, so the method returns before
        // touching the pipeline.
        if (pipeline.get(siteString3(context, encryptedStrings ^ keyLongD)) == null) {
            // The early-exit result is keyLongE tested against zero; callers see this value
            // whenever the anchor is missing.
            return keyLongE != 0;
        }
        // Filtered channels are left exactly as they arrived; this check runs after the anchor
        // lookup, so an unanchored filtered channel takes the first exit instead.
        if (ChannelFilter.isFiltered(channel)) {
            return intKeyF != 0;
        }
        try {
            // Read once so the handler choice and the decoder step below agree even if the setting
            // changes between the two uses.
            boolean proxy = Settings.useProxyProtocol();
            if (proxy) {
                // HAProxyPipelineHandler is passed where installHandlers expects a
                // PlainPipelineHandler, so it must be a subtype; both branches share the same
                // placement logic.
                installHandlers(pipeline, new HAProxyPipelineHandler(channel));
            } else {
                installHandlers(pipeline, new PlainPipelineHandler(channel));
            }
            if (proxy) {
                // drop an existing decoder before putting a fresh one at the head of the pipeline
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }
                // The `||` order matters. The InetSocketAddress cast runs only after the
                // instanceof test has failed to short-circuit. Any other address type, for example
                // a Unix domain socket address, always gets the decoder. An inet address gets it
                // when proxyForAll is set or when its InetAddress is a registered proxy.
                if (Settings.proxyForAll() || !(socketAddress instanceof InetSocketAddress) || Settings.isProxyAddress(((InetSocketAddress) socketAddress).getAddress())) {
                    // addFirst runs after installHandlers, so the decoder ends up ahead of every
                    // handler added above and sees the raw PROXY header before any of them.
                    pipeline.addFirst(new HAProxyMessageDecoder());
                }
            }
        } catch (Throwable t) {
            // Reached when any step above throws, including Netty rejecting a missing base name or
            // a duplicate handler name. Handlers already added before the failing call stay in the
            // pipeline.
            StringBuilder pipelineInfo = new StringBuilder();
            // Format string applied to the running index for each handler name in the dump.
            String format = siteString4(zeroInt, nameIndexJ ^ keyLongK);
            // Starting number for the dump's index; it increases by one per handler name.
            int index = keyLongL;
            // toMap yields the handler names in pipeline order, so the numbering mirrors
            // head-to-tail position at the moment of failure.
            for (String key : pipeline.toMap().keySet()) {
                // Each entry is a decoded separator, then the index formatted with the format
                // string, then the handler name. With the start value s, the third name is
                // numbered s + 2.
                pipelineInfo.append(siteString5(levelM & intKeyN, keyLongO)).append(String.format(format, index++)).append(key);
            }
            // The exception is passed to the logger instead of being rethrown, so a broken
            // pipeline layout never reaches the caller of inject.
            Logger2.error(siteString6(intKeyR, switchSeedS) + pipelineInfo, t, new Object[keyLongT]);
        }
        // Shared exit for the success path and the logged-failure path; the two cannot be told
        // apart from the return value.
        return nameIndexA != 0;
    }

    /**
     * Places four groups of handlers, each located by the name of a handler already present, so
     * the order of calls matters. A later call may use as its base a name that an earlier call
     * just added. Netty throws NoSuchElementException for a missing base name and
     * IllegalArgumentException for a name already in use; either one aborts the rest and goes to
     * inject's catch.
     */
    private void installHandlers(ChannelPipeline pipeline, PlainPipelineHandler connection) {
        // Each addBefore returns the pipeline, so these three insertions run left to right on the
        // same pipeline: core first, then the connection handler, then the shared ChannelNames
        // instance. Each one uses its own base and name strings.
        pipeline
                .addBefore(siteString11(keyLongV, keyLongW ^ intKeyX), siteString12(keyLongY & keyLongZ, maskOne), core)
                .addBefore(siteString9(keyLongAb, keyLongAc ^ maskTwo), siteString10(keyLongAe & keyLongAf, intKeyAg), connection)
                .addBefore(siteString7(intKeyAh, keyLongAi ^ keyLongAj), siteString8(encryptedCapacity, emptyArgCount ^ encryptedCount), ChannelNames.INSTANCE);
        // The base for the decoder adapter depends on whether the handler named by siteString13
        // exists: siteString14 gives the base when it does, siteString15 when it does not. This
        // lets one layout work on pipelines with or without that handler.
        pipeline
                .addBefore(pipeline.get(siteString13(intKeyAn, keyLongAk)) != null ? siteString14(intKeyAp, keyLongAq ^ keyLongAr) : siteString15(intKeyAs, keyLongAt ^ keyLongAy),
                        siteString16(intKeyAv & intKeyAw, keyLongAx),
                        new ProxyDecoderAdapter(
                                connection,
                                decryptedStrings,
                                intKeyAy != 0,
                                null
                        )
                );
        // replace removes the handler under the siteString17 name and inserts ProxyReplaceHandler
        // in its place under the siteString18 name; it throws if the old name is missing.
        pipeline
                .replace(siteString17(intKeyAz, keyLongBa), siteString18(intKeyBb, keyLongBc ^ keyLongW0), new ProxyReplaceHandler(
                        connection,
                        handlerSink,
                        emptyKeyIndex
                ));
        // Runs last, so its base name may be one inserted or renamed by the earlier steps;
        // ProxyAfterHandler receives every collaborator plus a flag derived from intKeyBk.
        pipeline
                .addAfter(siteString19(intKeyBe & intKeyBf, keyLongBh), siteString20(intKeyBh, keyLongBi ^ keyLongBj), new ProxyAfterHandler(
                        connection,
                        handlerSink,
                        emptyKeyIndex,
                        decryptedStrings,
                        keyOffset,
                        intKeyBk != 0
                ));
    }
    /**
     * The three public constants are assigned at the end of the static initializer, after the
     * string tables are filled, because computing them calls siteString0 to siteString2.
     */
    public static final String stringK;
    public static final String stringL;
    public static final String stringM;
    /**
     * The int and long statics below are each assigned once in the static initializer. They are
     * read only as the index and seed arguments of siteString calls, array sizes and flags;
     * several longs are XORed in pairs to form one seed.
     */
    private static int zeroInt;
    private static int context;
    private static int intKeyN;
    private static int keyLongQ;
    private static int keyLongT;
    private static int nameIndexA;
    private static int keyLongV;
    private static int keyLongZ;
    private static int keyLongAb;
    private static int keyLongAf;
    private static int intKeyAh;
    private static int keyLongAe;
    private static int intKeyAn;
    private static int intKeyAs;
    private static int intKeyAv;
    private static int intKeyAw;
    private static int intKeyAz;
    private static int intKeyBh;
    private static int intKeyBb;
    private static int intKeyAy;
    private static int intKeyBl;
    private static int intKeyBm;
    private static int intKeyBn;
    private static int intKeyBp;
    private static int intKeyAp;
    private static int intKeyBe;
    private static int intKeyBf;
    private static int intKeyBr;
    private static int intKeyBk;
    private static int levelM;
    private static int intKeyP;
    private static int intKeyR;
    private static int keyLongE;
    private static int intKeyF;
    private static int keyLongG;
    private static int keyLongL;
    private static int keyLongH;
    private static int keyLongY;
    private static int encryptedCapacity;
    private static long keyLongAy;
    private static long keyLongD;
    private static long keyLongK;
    private static long nameIndexJ;
    private static long switchSeedS;
    private static long keyLongW;
    private static long emptyArgCount;
    private static long maskTwo;
    private static long keyLongAc;
    private static long maskOne;
    private static long encryptedCount;
    private static long keyLongAq;
    private static long keyLongAr;
    private static long keyLongAt;
    private static long keyLongAx;
    private static long keyLongBa;
    private static long keyLongBc;
    private static long keyLongBh;
    private static long keyLongO;
    private static long keyLongBi;
    private static long keyLongBo;
    private static long encryptedStrings;
    private static long keyLongW0;
    private static long intKeyAg;
    private static long keyLongAi;
    private static long keyLongAj;
    private static long keyLongAk;
    private static long desSeed;
    private static long keyLongBj;
    private static long keyLongBq;
    private static long keyLongBs;
    private static long keyLongBt;
    private static long intKeyX;

    /**
     * Decrypted strings by index; a null slot means a(int, long) has not decoded that index yet.
     * Its length comes from intKeyBl.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertext by index, filled by loadStrings; a(int, long) reads slot i when decoding
     * index i, so both arrays must cover every index the call sites pass.
     */
    private static String[] fileHelper;

    // decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 64-bit key is formed before the cache check, so it is computed on every call, even
        // for cached indexes.
        long desKey = seed ^ 0x24L ^ 0x37045df93bacf26bL;
        // The check and the later store are not synchronized. Two threads can both decode the same
        // index, and whichever stores last wins. Because the cache is keyed by index alone, the
        // seed given on the first successful call fixes the cached text, and later calls ignore
        // their seed.
        if (ProxyProtocolInjector.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Both the transformation and the key-factory algorithm names are built from byte
                // arrays decoded as UTF-8 at call time.
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (44 + 24), (byte) (47 + 22), 83,
                        (byte) (36 + 11), (byte) (49 + 18), (byte) (23 + 43), (byte) (63 + 4), (byte) (46 + 1),
                        (byte) (77 + 3), (byte) (9 + 66), (byte) (2 + 65), 83, (byte) (39 + 14), (byte) (30 + 50),
                        (byte) (26 + 71), (byte) (81 + 19), (byte) (47 + 53), (byte) (90 + 15), (byte) (72 + 38),
                        (byte) (25 + 78) }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (19 + 64) }, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Lookup failures for the cipher or factory become an unchecked exception whose
                // message is also decoded at run time.
                throw new RuntimeException(StringDecoder8.restore("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08b6\u08cd\u08da\u08bc\u08bf\u08c1\u08d7\u08e1\u08c3\u08db", (byte) 68, 70));
            }
            // Packs desKey big-endian into the eight bytes DESKeySpec needs. The left shift by 8·i
            // discards the higher bytes, and >>> 56 keeps the next one. For desKey
            // 0x0102030405060708, i = 1 shifts to 0x0203040506070800 and yields 0x02, so the array
            // reads 01 through 08.
            byte[] array = new byte[8];
            array[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. A fresh Cipher is created and initialised per
            // uncached index, so no cipher state is shared between threads.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8. A
            // null entry, an index past either array, bad padding or a wrong key makes this throw,
            // and the slot stays null so the next call retries.
            ProxyProtocolInjector.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ProxyProtocolInjector.fileHelper[index])), StandardCharsets.UTF_8);
        }
        return ProxyProtocolInjector.decryptedCache[index];
    }
    static {
        // Every static int and long used as an index or seed is computed here by bit reversal or
        // rotation expressions and is not changed afterwards.
        ProxyProtocolInjector.context = Integer.reverse(0);
        ProxyProtocolInjector.encryptedStrings = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.keyLongD = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.keyLongE = (0 >>> 235 | 0 << -235) & ~0;
        ProxyProtocolInjector.intKeyF = (131072 >>> 209 | 131072 << -209) & ~0;
        ProxyProtocolInjector.keyLongG = Integer.reverse(Integer.MIN_VALUE);
        ProxyProtocolInjector.keyLongH = Integer.reverse(0);
        ProxyProtocolInjector.zeroInt = 134217728 >>> 123 | 134217728 << ~123 + 1;
        ProxyProtocolInjector.nameIndexJ = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.keyLongK = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.keyLongL = Integer.reverse(0);
        ProxyProtocolInjector.levelM = Integer.reverse(1073741824);
        ProxyProtocolInjector.intKeyN = Integer.reverse(-1);
        ProxyProtocolInjector.keyLongO = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.intKeyP = (2048 >>> 139 | 2048 << ~139 + 1) & ~0;
        ProxyProtocolInjector.keyLongQ = Integer.reverse(0);
        ProxyProtocolInjector.intKeyR = (3 >>> 160 | 3 << ~160 + 1) & ~0;
        ProxyProtocolInjector.switchSeedS = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.keyLongT = 0 >>> 170 | 0 << ~170 + 1;
        ProxyProtocolInjector.nameIndexA = (8 >>> 35 | 8 << ~35 + 1) & ~0;
        ProxyProtocolInjector.keyLongV = 64 >>> 36 | 64 << -36;
        ProxyProtocolInjector.keyLongW = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.intKeyX = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.keyLongY = 81920 >>> 174 | 81920 << ~174 + 1;
        ProxyProtocolInjector.keyLongZ = Integer.reverse(-1);
        ProxyProtocolInjector.maskOne = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.keyLongAb = Integer.reverse(1610612736);
        ProxyProtocolInjector.keyLongAc = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.maskTwo = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.keyLongAe = Integer.reverse(-536870912);
        ProxyProtocolInjector.keyLongAf = Integer.reverse(-1);
        ProxyProtocolInjector.intKeyAg = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.intKeyAh = 128 >>> 68 | 128 << ~68 + 1;
        ProxyProtocolInjector.keyLongAi = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.keyLongAj = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.encryptedCapacity = 147456 >>> 14 | 147456 << ~14 + 1;
        ProxyProtocolInjector.emptyArgCount = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.encryptedCount = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.intKeyAn = 163840 >>> 238 | 163840 << ~238 + 1;
        ProxyProtocolInjector.keyLongAk = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.intKeyAp = (44 >>> 194 | 44 << ~194 + 1) & ~0;
        ProxyProtocolInjector.keyLongAq = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.keyLongAr = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.intKeyAs = (768 >>> 102 | 768 << ~102 + 1) & ~0;
        ProxyProtocolInjector.keyLongAt = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.keyLongAy = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.intKeyAv = Integer.reverse(-1342177280);
        ProxyProtocolInjector.intKeyAw = Integer.reverse(-1);
        ProxyProtocolInjector.keyLongAx = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.intKeyAy = 0 >>> 8 | 0 << -8;
        ProxyProtocolInjector.intKeyAz = Integer.reverse(1879048192);
        ProxyProtocolInjector.keyLongBa = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.intKeyBb = (2013265920 >>> 219 | 2013265920 << ~219 + 1) & ~0;
        ProxyProtocolInjector.keyLongBc = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.keyLongW0 = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.intKeyBe = (8388608 >>> 147 | 8388608 << ~147 + 1) & ~0;
        ProxyProtocolInjector.intKeyBf = Integer.reverse(-1);
        ProxyProtocolInjector.keyLongBh = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.intKeyBh = Integer.reverse(-2013265920);
        ProxyProtocolInjector.keyLongBi = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.keyLongBj = Long.reverse(2594073385365405696L);
        ProxyProtocolInjector.intKeyBk = Integer.reverse(0);
        ProxyProtocolInjector.intKeyBl = Integer.reverse(-1476395008);
        ProxyProtocolInjector.intKeyBm = 44040192 >>> 117 | 44040192 << -117;
        ProxyProtocolInjector.intKeyBn = 2359296 >>> 177 | 2359296 << ~177 + 1;
        ProxyProtocolInjector.keyLongBo = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.intKeyBp = (159383552 >>> 247 | 159383552 << -247) & ~0;
        ProxyProtocolInjector.keyLongBq = Long.reverse(-7082347590689573615L);
        ProxyProtocolInjector.intKeyBr = Integer.reverse(671088640);
        ProxyProtocolInjector.keyLongBs = Long.reverse(-5064734957627591407L);
        ProxyProtocolInjector.keyLongBt = Long.reverse(2594073385365405696L);
        // The two tables must exist before loadStrings writes into fileHelper, and decryptedCache
        // must exist before any a(int, long) call.
        ProxyProtocolInjector.decryptedCache = new String[intKeyBl];
        ProxyProtocolInjector.fileHelper = new String[intKeyBm];
        // Must run before the three constant assignments below, because each of them decodes
        // through fileHelper.
        loadStrings();
        // Resolving the public constants here makes the first linking of call-site slots 0, 2 and
        // 3 happen during class initialization.
        stringK = siteString0(intKeyBn, keyLongBo);
        stringL = siteString1(intKeyBp, keyLongBq);
        stringM = siteString2(intKeyBr, keyLongBs ^ keyLongBt);
    }

    // fills the table of encrypted strings; only the first variant is used
    private static void loadStrings() {
        try {
            // desSeed is stored in a static field before the key is derived, so its value stays
            // readable after loading.
            ProxyProtocolInjector.desSeed = -8598118773409550947L;
            // Key derivation mirrors a(int, long): the seed is XORed with the same 64-bit constant
            // and then packed big-endian into eight bytes.
            long seed = ProxyProtocolInjector.desSeed ^ 0x37045df93bacf26bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (67 + 1), (byte) (39 + 30), 83,
                    (byte) (40 + 7), (byte) (10 + 57), (byte) (42 + 24), (byte) (47 + 20), (byte) (38 + 9),
                    (byte) (28 + 52), (byte) (65 + 10), (byte) (2 + 65), (byte) (66 + 17), (byte) (12 + 41),
                    (byte) (2 + 78), (byte) (45 + 52), (byte) (85 + 15), (byte) (57 + 43), (byte) (18 + 87),
                    (byte) (60 + 50), (byte) (80 + 23) }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (59 + 10),
                    (byte) (81 + 2) }, StandardCharsets.UTF_8));
            // Same byte extraction as in a(int, long): byte 0 is the top eight bits and byte i is
            // bits 63−8i down to 56−8i.
            final byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The loop bound decides which switch cases run; with a bound of 1 only round 0 is
            // executed.
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0: {
                        // Each slot receives the output of a StringDecoder call on a literal and
                        // two numeric arguments. Indexes 0 to 20 are written, so fileHelper must
                        // have at least 21 slots, or this throws ArrayIndexOutOfBoundsException.
                        ProxyProtocolInjector.fileHelper[0] = StringDecoder20.restore("\u051e\u0548\u0525\u0553\u0540\u0550\u0517\u0518\u0553\u0533\u0517\u0521", (byte) 29, 70);
                        ProxyProtocolInjector.fileHelper[1] = StringDecoder21.unscramble("\u0463\u047c\u0462\u0481\u045f\u044a\u0462\u0479\u0479\u047d\u046b\u0454", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[2] = StringDecoder22.decrypt("\u010d\u0128\u00ee\u0101\u00ef\u00f3\u00f2\u0124\u010c\u0110\u012a\u0101", (byte) 29, 66);
                        ProxyProtocolInjector.fileHelper[3] = StringDecoder23.decode("\u00eb\u00ec\u012d\u0124\u0126\u0113\u00f5\u0135\u012c\u0107\u013a\u00f8\u00fd\u00f5\u0114\u0141\u012b\u0115\u0130\u0123\u013d\u0137\u011c\u0111\u0126\u0108\u0119\u0147\u011c\u013a\u010d\u0121\u0108\u012b\u013d\u0107\u010c\u0155\u0135\u0149\u0131\u0135\u0115\u0116\u0131\u0127\u0130\u0150\u011f\u0139\u0116\u0162\u011e\u0165\u012c\u012d", (byte) 29, 65);
                        ProxyProtocolInjector.fileHelper[4] = StringDecoder23.reveal("\u051e\u0548\u0525\u0553\u0540\u0550\u0517\u0518\u0553\u0533\u0517\u0521", (byte) 29, 69);
                        ProxyProtocolInjector.fileHelper[5] = StringDecoder24.unmask("\u043d\u043d\u0453\u043f\u0465\u047a\u0468\u044b\u047c\u047b\u0449\u046b\u046a\u044e\u044b\u0474\u0481\u048a\u0449\u0499\u0452\u0488\u045f\u0460", (byte) 29, 68);
                        ProxyProtocolInjector.fileHelper[6] = StringDecoder8.decrypt("\u00fe\u0128\u0105\u0133\u0120\u0130\u00f7\u00f8\u0133\u0113\u00f7\u0101", (byte) 29, 66);
                        ProxyProtocolInjector.fileHelper[7] = StringDecoder25.unscramble("\u043d\u043d\u0453\u043f\u0465\u047a\u0468\u044b\u047c\u047b\u0448\u0448\u048c\u0451\u044f\u045f\u046b\u048a\u0462\u044f\u0457\u0488\u045f\u0460", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[8] = StringDecoder25.decode("\u00fe\u0128\u0105\u0133\u0120\u0130\u00f7\u00f8\u0133\u0113\u00f7\u0101", (byte) 29, 65);
                        ProxyProtocolInjector.fileHelper[9] = StringDecoder26.reveal("\u050a\u050a\u0520\u050c\u0532\u0547\u0535\u0518\u0549\u0548\u0514\u051c\u0510\u0556\u053e\u0558\u052a\u0551\u0553\u0565\u0524\u053f\u052c\u052d", (byte) 29, 69);
                        ProxyProtocolInjector.fileHelper[10] = StringDecoder24.unscramble("\u0485\u0446\u043d\u0468\u0480\u0481\u045c\u043e\u048b\u045b\u0448\u0486\u046e\u044b\u048e\u0494\u0481\u048b\u046d\u0458\u0475\u0472\u045f\u0460", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[11] = StringDecoder27.restore("\u0552\u0513\u050a\u0535\u054d\u054e\u0529\u050b\u0558\u0528\u0515\u0553\u053b\u0518\u055b\u0561\u054e\u0558\u053a\u0525\u0542\u053f\u052c\u052d", (byte) 29, 70);
                        ProxyProtocolInjector.fileHelper[12] = StringDecoder8.reveal("\u051e\u0548\u0525\u0553\u0540\u0550\u0517\u0518\u0553\u0533\u0517\u0521", (byte) 29, 69);
                        ProxyProtocolInjector.fileHelper[13] = StringDecoder28.unscramble("\u043d\u043d\u0453\u043f\u0465\u047a\u0468\u044b\u047c\u047b\u0449\u0462\u0463\u047a\u048f\u044b\u0485\u046b\u0470\u0473\u044b\u0465\u046e\u0452\u0496\u0479\u0458\u0491\u049c\u0480\u04a1\u0498", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[14] = StringDecoder29.restore("\u051b\u0522\u050c\u053f\u0549\u054a\u0552\u0518\u0511\u0523\u052a\u051a\u0531\u0529\u051e\u052c\u0541\u0544\u053a\u055a\u0534\u052f\u052c\u052d", (byte) 29, 70);
                        ProxyProtocolInjector.fileHelper[15] = StringDecoder29.restore("\u051b\u0522\u050c\u053f\u0549\u054a\u0552\u0518\u0511\u0523\u052a\u051a\u0531\u0529\u051e\u052c\u0541\u0544\u053a\u055a\u0534\u052f\u052c\u052d", (byte) 29, 70);
                        ProxyProtocolInjector.fileHelper[16] = StringDecoder25.unscramble("\u044e\u0455\u043f\u0472\u047c\u047d\u0485\u044b\u0444\u0456\u045d\u044d\u0464\u045c\u0451\u045f\u0474\u0477\u046d\u048d\u0467\u0462\u045f\u0460", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[17] = StringDecoder29.unscramble("\u043d\u043d\u0453\u043f\u0465\u047a\u0468\u044b\u047c\u047b\u0448\u0447\u048c\u044c\u0473\u047d\u0468\u0492\u0463\u0491\u0451\u0450\u0466\u049b\u0478\u0455\u04a0\u0495\u0497\u0461\u0474\u0490", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[18] = StringDecoder21.decode("\u00fe\u0128\u0105\u0133\u0120\u0130\u00f7\u00f8\u0133\u0113\u00f7\u0101", (byte) 29, 65);
                        ProxyProtocolInjector.fileHelper[19] = StringDecoder30.restore("\u051b\u0522\u050c\u053f\u0549\u054a\u0552\u0518\u0511\u0523\u052a\u051a\u0531\u0529\u051e\u052c\u0541\u0544\u053a\u055a\u0534\u052f\u052c\u052d", (byte) 29, 70);
                        ProxyProtocolInjector.fileHelper[20] = StringDecoder31.unscramble("\u0485\u0446\u043d\u0468\u0480\u0481\u045c\u043e\u048b\u045b\u0448\u0486\u046e\u044b\u048e\u0494\u0481\u048b\u046d\u0458\u0475\u0472\u045f\u0460", (byte) 29, 67);
                        break;
                    }
                    case 1: {
                        ProxyProtocolInjector.fileHelper[0] = StringDecoder32.restore("\u0527\u050c\u0532\u050e\u0514\u0527\u052e\u0533\u0510\u0533\u0526\u0545\u052e\u053e\u052c\u0517\u051f\u0542\u0536\u0564\u0520\u0565\u052c\u052d", (byte) 29, 70);
                        ProxyProtocolInjector.fileHelper[1] = StringDecoderJ.unscramble("\u043c\u045f\u0474\u0482\u0445\u0464\u048c\u047c\u0488\u047b\u0458\u047d\u046e\u0471\u0491\u0474\u045f\u0466\u0461\u0453\u0476\u0488\u045f\u0460", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[2] = StringDecoder33.restore("\u0524\u052f\u0542\u0523\u052d\u0551\u0522\u054e\u0556\u0512\u0552\u0521", (byte) 29, 70);
                        ProxyProtocolInjector.fileHelper[3] = StringDecoder22.reveal("\u050b\u050c\u054d\u0544\u0546\u0533\u0515\u0555\u054c\u0527\u055a\u0518\u051d\u0515\u0534\u0561\u054b\u0535\u0550\u0543\u055d\u0557\u053c\u0531\u0546\u0528\u0539\u0567\u053c\u055a\u052d\u0541\u0528\u054b\u055d\u0527\u052c\u0575\u0555\u0569\u0551\u0555\u0534\u0572\u057a\u0571\u0537\u056f\u054c\u0540\u054c\u0585\u0550\u055f\u054c\u054d", (byte) 29, 69);
                        ProxyProtocolInjector.fileHelper[4] = StringDecoder27.decode("\u00fc\u0107\u00ea\u0134\u0109\u0118\u0134\u0106\u010a\u0133\u010d\u0105\u0133\u011a\u00fd\u0113\u010d\u012f\u0103\u011e\u00fc\u010f\u010c\u010d", (byte) 29, 65);
                        ProxyProtocolInjector.fileHelper[5] = StringDecoder34.decrypt("\u00ea\u00ea\u0100\u00ec\u0112\u0127\u0115\u00f8\u0129\u0128\u00f4\u00f7\u0127\u00f6\u013e\u012b\u011d\u012b\u011b\u013f\u0120\u0123\u011d\u0112\u012b\u0108\u0102\u0119\u0109\u013f\u0109\u0145", (byte) 29, 66);
                        ProxyProtocolInjector.fileHelper[6] = StringDecoder35.unscramble("\u043f\u0477\u047d\u0478\u0471\u0458\u046a\u0454\u0468\u0460\u0478\u046f\u045a\u0469\u047d\u044e\u0451\u0486\u048d\u0451\u046e\u0472\u045f\u0460", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[7] = StringDecoder34.decode("\u00ea\u00ea\u0100\u00ec\u0112\u0127\u0115\u00f8\u0129\u0128\u00f6\u0128\u00fc\u0131\u0118\u0129\u010d\u0143\u0136\u0118\u0144\u0132\u0135\u011d\u013e\u0141\u011a\u0147\u013e\u012b\u012d\u0144", (byte) 29, 65);
                        ProxyProtocolInjector.fileHelper[8] = StringDecoder36.unmask("\u0450\u0485\u0481\u0477\u0473\u0484\u047b\u0457\u044d\u0440\u0463\u046d\u0481\u047c\u0450\u0480\u0485\u044f\u0470\u0499\u0476\u0498\u045f\u0460", (byte) 29, 68);
                        ProxyProtocolInjector.fileHelper[9] = StringDecoder22.restore("\u050a\u050a\u0520\u050c\u0532\u0547\u0535\u0518\u0549\u0548\u0515\u0533\u0538\u0554\u052d\u0518\u0558\u0551\u0541\u0539\u0563\u055b\u053c\u0545\u0524\u0549\u0523\u0567\u054b\u052e\u054e\u055d", (byte) 29, 70);
                        ProxyProtocolInjector.fileHelper[10] = StringDecoder20.unmask("\u0485\u0446\u043d\u0468\u0480\u0481\u045c\u043e\u048b\u045b\u0449\u044a\u0486\u0487\u047e\u0463\u044e\u0485\u0470\u0493\u0473\u0462\u045f\u0460", (byte) 29, 68);
                        ProxyProtocolInjector.fileHelper[11] = StringDecoder30.decode("\u0132\u00f3\u00ea\u0115\u012d\u012e\u0109\u00eb\u0138\u0108\u00f3\u010e\u013f\u011d\u0135\u010c\u0121\u0140\u0118\u011b\u0120\u013b\u0140\u0135\u0129\u0105\u0108\u011b\u0138\u0128\u0102\u010f", (byte) 29, 65);
                        ProxyProtocolInjector.fileHelper[12] = StringDecoder22.unscramble("\u047b\u043e\u0446\u0488\u0474\u0458\u046b\u048b\u0455\u045c\u0446\u046c\u0481\u0463\u046d\u0465\u0466\u0469\u0498\u048c\u0498\u0462\u045f\u0460", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[13] = StringDecoder34.decrypt("\u00ea\u00ea\u0100\u00ec\u0112\u0127\u0115\u00f8\u0129\u0128\u00f6\u010f\u0110\u0127\u013c\u00f8\u0132\u0118\u011d\u0120\u00f8\u010f\u0106\u0129\u014a\u013a\u011f\u0128\u0100\u012b\u014f\u0151\u0121\u0111\u010c\u012b\u0154\u0154\u0135\u0159\u0129\u011a\u0156\u0121", (byte) 29, 66);
                        ProxyProtocolInjector.fileHelper[14] = StringDecoder25.decrypt("\u00fb\u0102\u00ec\u011f\u0129\u012a\u0132\u00f8\u00f1\u0103\u010b\u0138\u0139\u011f\u00fa\u013a\u0130\u012b\u00fd\u011c\u011d\u0135\u010c\u010d", (byte) 29, 66);
                        ProxyProtocolInjector.fileHelper[15] = StringDecoder15.unscramble("\u044e\u0455\u043f\u0472\u047c\u047d\u0485\u044b\u0444\u0456\u045d\u0449\u045d\u0449\u0463\u0463\u047d\u047f\u0483\u0487\u046b\u0488\u045f\u0460", (byte) 29, 67);
                        ProxyProtocolInjector.fileHelper[16] = StringDecoder35.unmask("\u044e\u0455\u043f\u0472\u047c\u047d\u0485\u044b\u0444\u0456\u045e\u047b\u048a\u046d\u047b\u048b\u046b\u047e\u0484\u0465\u049a\u0472\u045f\u0460", (byte) 29, 68);
                        ProxyProtocolInjector.fileHelper[17] = StringDecoderJ.unmask("\u043d\u043d\u0453\u043f\u0465\u047a\u0468\u044b\u047c\u047b\u0448\u0447\u048c\u044c\u0473\u047d\u0468\u0492\u0463\u0491\u0451\u0458\u044d\u045b\u044f\u046d\u045e\u0492\u048f\u0479\u0470\u0470\u045b\u04a1\u0461\u0496\u0483\u049c\u04a7\u0495\u0498\u046c\u046a\u0474", (byte) 29, 68);
                        ProxyProtocolInjector.fileHelper[18] = StringDecoder37.unmask("\u0456\u047d\u0457\u0477\u0458\u0460\u0465\u0463\u0488\u0456\u046e\u0466\u047b\u0485\u044f\u0446\u044b\u0495\u0469\u046d\u0478\u0488\u045f\u0460", (byte) 29, 68);
                        ProxyProtocolInjector.fileHelper[19] = StringDecoder27.unmask("\u044e\u0455\u043f\u0472\u047c\u047d\u0485\u044b\u0444\u0456\u045d\u0447\u046e\u044a\u0463\u047d\u0473\u044e\u0493\u048c\u0492\u0498\u045f\u0460", (byte) 29, 68);
                        ProxyProtocolInjector.fileHelper[20] = StringDecoder23.decrypt("\u0132\u00f3\u00ea\u0115\u012d\u012e\u0109\u00eb\u0138\u0108\u00f3\u011b\u010e\u0110\u0114\u0117\u0134\u0118\u00fe\u011c\u0141\u010f\u010c\u010d", (byte) 29, 66);
                        break;
                    }
                    case 2: {
                        ProxyProtocolInjector.fileHelper[0] = StringDecoder15.unscramble("\u046f\u0463\u0476\u0482\u0467\u0462\u0462\u047e\u0456\u048a\u045e\u0448\u0472\u044a\u046b\u0473\u048a\u0492\u046d\u0493\u048f\u0488\u045f\u0460", (byte) 29, 67);
                        break;
                    }
                    case 4: {
                        ProxyProtocolInjector.fileHelper[0] = StringDecoder14.unscramble("\u0466\u0475\u0473\u045d\u046a\u047a\u0445\u0443\u0479\u045e\u0446\u045e\u047e\u0444\u0480\u0451\u0482\u0465\u046b\u0470\u046f\u0472\u045f\u0460", (byte) 29, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable t) {
            // rethrow passes the original Throwable on unchanged, so a checked cryptographic
            // exception leaves the initializer without being wrapped here.
            throw rethrow(t);
        }
    }

    // bootstrap for the string call sites; always links to a(int, long)
    private static Object c(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // The descriptor is resolved with this class's own loader, so any types it names must
            // be visible to that loader.
            return new MutableCallSite(lookup.findStatic(ProxyProtocolInjector.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                    StringDecoder15.reveal("\u0546\u0568\u056a\u054a\u056e\u058d\u0585\u059b\u0587\u0556\u0594\u058a\u0598\u0592\u055b\u0580\u05a2\u05a1\u0599\u059f\u0599\u056e", (byte) 98, 69), ProxyProtocolInjector.class.getClassLoader()
            )).asType(methodType));
        }
        catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException that reports the
            // requested name and type; CallSiteLinkage.site then wraps it in a
            // BootstrapMethodError.
            throw new RuntimeException(StringDecoder14.decrypt("\u01a6\u01b3\u01b2\u0175\u01b5\u01b1\u01ac\u01b5\u01c0\u01af\u017c\u01af\u01bd\u01c4\u01ba\u01b4\u01c2\u01c8\u0184\u04f9\u0510\u051d\u04ff\u0502\u0504\u051a\u0524\u0506\u051e\u019a", (byte) 98, 66) + s + StringDecoderJ.restore("\u0558", (byte) 98, 70) + methodType.toString(), ex);
        }
    }


    /**
     * Holds one linking result per slot: either a value or the LinkageError raised while producing
     * it. Once stored, a slot never changes, so each call site links at most once per class load,
     * and a failed link fails the same way on every later call.
     */
    private static final class CallSiteLinkage {

        /**
         * Twenty-two slots: slot 1 holds the bootstrap handle, slot 0 serves siteString0, and
         * slots 2 through 21 serve siteString1 through siteString20 in order.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored for a slot. The method then returns
         * whatever is in the slot, so threads racing to link all end up using the same call site
         * or the same error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(cell);
        }

        /**
         * A stored error is thrown again on every read instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap with lookup, name and type, then checks that it returned a CallSite
         * whose target type equals args[2], the requested MethodType. This keeps the later
         * invokeExact from failing with a type mismatch. Errors pass through unchanged, and every
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle body, Object... args) {
            try {
                Object site = body.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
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
         * Rejects a bootstrap with fewer than two parameters or whose first parameter is not a
         * Lookup. It then runs the bootstrap and passes the result through an identity handle for
         * the class in args[2], so the value is converted to that class on return.
         */
        static Object constant(MethodHandle body, Object... args) {
            try {
                if (body.type().parameterCount() < 2 || body.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        body.invokeWithArguments(args)
                );
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective lookup failures to the matching linkage error. A cause that is already a
         * LinkageError is returned as it is. IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError and NoSuchFieldException to NoSuchFieldError;
         * any other kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the underlying cause when there is one, otherwise to the
            // reflective exception itself, so the original stack trace survives.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any Throwable without the compiler requiring it to be declared, because the cast
         * to T is erased. The RuntimeException return type lets callers write `throw pass(t)` so
         * the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Supplies stringK during static initialization. It links slot 0 on first use, then calls the
     * cached target with the exact (int, long)String signature checked at link time.
     */
    private static String siteString0(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                // The one-character string is only the name handed to the bootstrap, which uses it
                // only in its error message. Several siteString methods pass the same name but
                // link into separate slots.
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                // A linking failure is cached just like a success, so this slot keeps throwing the
                // same error on every later call.
                link = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types int, long and String to match the target exactly;
            // siteType fixes them and CallSiteLinkage.site has already verified them.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            // Exceptions from the decrypting target, such as a RuntimeException out of a(int,
            // long), reach the caller unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Supplies stringL; it uses slot 2 because slot 1 is reserved for the bootstrap handle.
     */
    private static String siteString1(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Supplies stringM from slot 3, with a seed that the initializer forms by XORing two statics.
     */
    private static String siteString2(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the anchor handler name that inject looks up before changing anything; it is linked
     * in slot 4.
     */
    private static String siteString3(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the format string inject applies to each handler's index in its failure dump; slot
     * 5.
     */
    private static String siteString4(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the separator inject writes before every entry of the failure dump; slot 6.
     */
    private static String siteString5(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the prefix of the error message logged when installing handlers fails; slot 7.
     */
    private static String siteString6(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the base name before which ChannelNames.INSTANCE is inserted; slot 8.
     */
    private static String siteString7(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the name under which ChannelNames.INSTANCE is added; slot 9.
     */
    private static String siteString8(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the base name before which the connection handler is inserted; slot 10.
     */
    private static String siteString9(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the name under which the connection handler is added; slot 11.
     */
    private static String siteString10(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the base name before which core is inserted, the first placement installHandlers
     * makes; slot 12.
     */
    private static String siteString11(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the name under which core is added; slot 13.
     */
    private static String siteString12(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the name whose presence decides which base the decoder adapter uses; slot 14.
     */
    private static String siteString13(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the base for the decoder adapter when the siteString13 handler is present; slot 15.
     */
    private static String siteString14(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the base for the decoder adapter when the siteString13 handler is absent; slot 16.
     */
    private static String siteString15(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the name under which ProxyDecoderAdapter is added; slot 17.
     */
    private static String siteString16(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the name of the existing handler that replace removes; slot 18.
     */
    private static String siteString17(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the name ProxyReplaceHandler takes in place of the removed handler; slot 19.
     */
    private static String siteString18(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the base name after which ProxyAfterHandler is added; slot 20.
     */
    private static String siteString19(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Decodes the name under which ProxyAfterHandler is added; this is the last slot, 21.
     */
    private static String siteString20(int p, long p2) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method once and caches the handle or the failure in slot 1. Every
     * siteString method calls this before its own slot is linked, so a failure here makes every
     * string lookup fail.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyProtocolInjector.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into their matching linkage errors so that
                // callers only ever see a LinkageError from this slot.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Must match the bootstrap's declared parameters and its Object return type exactly, or
     * findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The (int, long)String type every string call site is linked with and invoked through; it
     * must also match what the bootstrap adapts its target to.
     */
    private static MethodType siteType() {
        Class<?>[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same erased-cast trick as CallSiteLinkage.pass, used by loadStrings to rethrow a checked
     * exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
