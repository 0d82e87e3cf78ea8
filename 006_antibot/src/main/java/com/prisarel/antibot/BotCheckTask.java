/*
 * A periodic TimerTask that checks the anti-bot filter state on every run and stops itself once
 * the plugin is disabled. It counts attempts while a mode is active, switches to a pending mode
 * when that mode turns active, sends a statistics report to the task manager, and applies mode
 * changes. The text for logs and reports comes from a static table. The static block fills
 * cipherTexts through decoder helpers. Each linkSiteN method lazily links a MutableCallSite
 * through bootstrap c to a(int, long), which decrypts one entry on first use and caches it in
 * cachedStrings. Linkage keeps each linked site, or its linkage error, in a shared atomic array,
 * so a site is resolved once and a failure repeats the same way.
 */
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Per-instance state is only the plugin and the scheduler. All table, cache and linkage state is
 * static and shared by every instance of the task.
 */
class BotCheckTask extends TimerTask {

    /**
     * Source of the enabled flag, player manager, task manager, captcha config and captcha service
     * that run() reads on every call.
     */
    final AntiBotPlugin2 plugin;

    /**
     * Stores the scheduler and plugin used by run(). run() dereferences both on every call.
     */
    BotCheckTask(AntiBotScheduler encodedStrings, AntiBotPlugin2 plugin) {
        this.encodedStrings = encodedStrings;
        this.plugin = plugin;
    }
    /**
     * Scheduler whose counter run() increments through countAttempt, compares with rejectFlag and
     * resets to zeroFlag. It is also handed back to applyRule and blockConnection.
     */
    final AntiBotScheduler encodedStrings;

    /**
     * The static int and long fields below are set once in the static block. Most are used only in
     * run(): int fields serve as table indexes (sometimes masked), array lengths, thresholds or
     * boolean-like flags, and long fields (some XORed in pairs) serve as the seed argument for
     * a().
     */
    private static long seedR;
    private static int decodedCount;
    private static long seedN;
    private static long probeIndex;
    private static int defaultBlocked;
    private static int switchLogMask;
    private static long checkFlag;
    private static int rejectFlag;
    private static long loggedFlag;
    private static int reportIndex;
    private static int indexOffset;
    private static long logFlag;
    private static int logSeed;
    private static int entries2;
    /**
     * Value written into the scheduler counter when a pending mode takes over, so attempt counting
     * restarts from it.
     */
    private static int zeroFlag = Integer.reverse(0);
    private static int encodedCount;
    private static long loopStart;
    private static int allowedFlag;
    private static long maxAge;
    private static long keepFlag;
    private static int logCode;
    private static long sessionFlag;
    private static int rawFlag;
    private static int rejectedFlag;
    private static int trueValue;
    private static long switchLogKey;
    private static long baseCount;
    private static int falseValue;
    private static int cacheCapacity;
    private static int expiryMaskLow;
    /**
     * Base64 text slots sharing indexes with cachedStrings. a() reads slot i only to fill
     * cachedStrings[i].
     */
    private static String[] cipherTexts;
    private static long emptySize;
    private static int sweepFlag;
    private static int switchLogIndex = Integer.reverse(0);
    private static int windowSeed;
    private static int delayFlag;
    private static long windowLength;
    private static int ignoredFlag;
    private static int loopbackFlag;
    private static long keySeed;
    private static int fileFlag;
    /**
     * Decrypted strings. A slot stays null until a() first fills it, and its length bounds every
     * index a call site may pass.
     */
    private static String[] cachedStrings;
    private static long capacity;
    private static long deferredFlag;
    private static long seedS;
    private static int errorIndex;
    private static int entryFlag;
    private static int decodeSlots;
    private static int copyStart;
    private static int windowMask;

    static {
        // Each value comes from bit-reversing or rotating a literal. Java uses only the low five
        // bits of an int shift distance, so a distance written as 82 shifts by 82 & 31 = 18, and
        // -69 shifts by 27.
        switchLogMask = Integer.reverse(-1);
        switchLogKey = Long.reverse(-2525713405227240327L);
        entryFlag = Integer.reverse(0);
        defaultBlocked = Integer.reverse(0);
        rejectFlag = Integer.reverse(159383552);
        windowMask = Integer.reverse(0);
        // The (x >>> n | x << ~n + 1) form is a right rotation by n. Because ~n + 1 equals -n, the
        // left shift uses the complementary distance. Rotating 0 by any amount stays 0.
        rejectedFlag = (0 >>> 82 | 0 << ~82 + 1) & ~0;
        allowedFlag = Integer.reverse(Integer.MIN_VALUE);
        loopbackFlag = -1 >>> 69 | -1 << -69;
        logFlag = Long.reverse(-2525713405227240327L);
        logCode = Integer.reverse(1073741824);
        logSeed = Integer.reverse(-1);
        sessionFlag = Long.reverse(-2525713405227240327L);
        entries2 = Integer.reverse(-1073741824);
        fileFlag = Integer.reverse(-1);
        deferredFlag = Long.reverse(-2525713405227240327L);
        indexOffset = Integer.reverse(536870912);
        probeIndex = Long.reverse(-1372791900620393351L);
        emptySize = Long.reverse(3458764513820540928L);
        delayFlag = Integer.reverse(-1610612736);
        baseCount = Long.reverse(-1372791900620393351L);
        loopStart = Long.reverse(3458764513820540928L);
        copyStart = Integer.reverse(1610612736);
        capacity = Long.reverse(-1372791900620393351L);
        checkFlag = Long.reverse(3458764513820540928L);
        windowSeed = 7 >>> 128 | 7 << ~128 + 1;
        windowLength = Long.reverse(-2525713405227240327L);
        reportIndex = 268435456 >>> 57 | 268435456 << ~57 + 1;
        expiryMaskLow = -1 >>> 231 | -1 << -231;
        loggedFlag = Long.reverse(-2525713405227240327L);
        ignoredFlag = Integer.reverse(-1879048192);
        rawFlag = Integer.reverse(-1);
        maxAge = Long.reverse(-2525713405227240327L);
        sweepFlag = (335544320 >>> 217 | 335544320 << -217) & ~0;
        keepFlag = Long.reverse(-2525713405227240327L);
        cacheCapacity = Integer.reverse(-805306368);
        decodeSlots = Integer.reverse(-1);
        seedN = Long.reverse(-2525713405227240327L);
        trueValue = Integer.reverse(Integer.MIN_VALUE);
        falseValue = (0 >>> 180 | 0 << -180) & ~0;
        errorIndex = Integer.reverse(805306368);
        seedR = Long.reverse(-1372791900620393351L);
        seedS = Long.reverse(3458764513820540928L);
        decodedCount = (218103808 >>> 152 | 218103808 << -152) & ~0;
        encodedCount = Integer.reverse(-1342177280);
        // Both arrays must exist before loadStrings writes cipherTexts and before any a() call
        // reads either array. Their lengths come from the two counts set just above.
        cachedStrings = new String[decodedCount];
        cipherTexts = new String[encodedCount];
        // Runs last so both arrays are allocated. A failure inside it escapes class initialization
        // as ExceptionInInitializerError, and every later use of the class then fails with
        // NoClassDefFoundError.
        loadStrings();
    }

    // Bootstrap for the string call sites: links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        // Finds a static method of this class by the byte-built name and the decoded descriptor.
        // asType then adapts it to the call-site type, so the target's type equals what
        // Linkage.site checks and what invokeExact demands. The name argument s appears only in
        // the error message.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0111\u0133\u0135\u0115\u0139\u0158\u0150\u0166\u0152\u0121\u015f\u0155\u0163\u015d\u0126\u014b\u016d\u016c\u0164\u016a\u0164\u0139",
                    (byte) 53, 66), BotCheckTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup, descriptor or adaptation failure becomes a RuntimeException whose
            // message includes s and the requested type. Linkage.site wraps it again in
            // BootstrapMethodError.
            throw new RuntimeException(BootstrapMessageDecoder.unscramble("\u04b7\u04c4\u04c3\u0486\u04c6\u04c2\u04bd\u04c6\u04d1\u04c0\u048d\u04c0\u04ce\u04d5\u04cb\u04c5\u04d3\u04d9\u0495\u081c\u081a\u0828\u082c\u082a\u0823\u0813\u0830\u0837\u082c\u082e\u0834\u083c\u0832\u0810\u04b0",
                    (byte) 53, 68) + s + JoinDecoder.restore("\u052b", (byte) 53, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Sets up a decrypting cipher from keySeed and fills cipherTexts with decoded table text. It
     * must finish before a() reads any slot.
     */
    private static void loadStrings() {
        try {
            // keySeed is stored first. XORing it with the same constant that a() uses gives the
            // long that is split into key bytes.
            keySeed = -7048345397886234825L;
            long key = keySeed ^ 0x82082c0f582465cdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), (byte) (51 + 18),
                    (byte) (53 + 30), (byte) (27 + 20), (byte) (9 + 58), (byte) (56 + 10), 67, (byte) (27 + 20),
                    (byte) (64 + 16), (byte) (55 + 20), (byte) (19 + 48), (byte) (48 + 35), 53, (byte) (32 + 48),
                    (byte) (90 + 7), (byte) (91 + 9), (byte) (27 + 73), (byte) (6 + 99), (byte) (8 + 102),
                    (byte) (98 + 5)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (58 + 10), 69, 83},
                    StandardCharsets.UTF_8));
            // The long is split big-endian. Byte 0 is the top eight bits, and byte i is (key <<
            // 8i) >>> 56, so a key of 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key goes through DESKeySpec and the factory, and
            // the IV is a new eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // Runs passes iterations with pass counting up from 0. Each iteration enters the
            // switch case for its number, and a case writes table slots, overwriting any slot an
            // earlier case wrote.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each helper turns its literal and its byte and int arguments into text
                        // that a() later Base64-decodes and decrypts. Case 0 fills slots 0 through
                        // 12.
                        cipherTexts[0] = TableDecoder.expand("\u050a\u0539\u0513\u04ff\u0514\u053b\u0500\u0527\u0541\u0505\u052a\u052a\u054a\u0529\u054f\u052d\u0532\u050c\u051e\u0553\u0552\u0546\u052b\u0543\u0552\u052b\u0546\u053a\u0525\u0549\u0531\u051b",
                                (byte) 12, 70);
                        cipherTexts[1] = EntryDecoder.reveal("\u00ce\u00fc\u0111\u00fc\u00cd\u00d5\u0102\u00ce\u00f6\u00f7\u00f5\u0107\u00f4\u010e\u010f\u010a\u00f5\u00dc\u011e\u010b\u0120\u00fd\u00ea\u00eb",
                                (byte) 12, 65);
                        cipherTexts[2] = SlotDecoder.decode("\u00f8\u00e3\u00df\u00ff\u0115\u0101\u00d5\u010f\u00e8\u00d7\u00fa\u0117\u00e9\u0119\u010f\u0111\u0108\u0109\u0114\u0101\u00ef\u0123\u00ea\u00eb",
                                (byte) 12, 66);
                        cipherTexts[3] = RowDecoder.unmask("\u0449\u0420\u0453\u042e\u0423\u044b\u0410\u0430\u044c\u043c\u043d\u0436\u042a\u045c\u0432\u0420\u044a\u0421\u044f\u0425\u0457\u043f\u042c\u042d",
                                (byte) 12, 67);
                        cipherTexts[4] = CellDecoder.expand("\u0516\u0510\u051c\u0503\u0530\u04fc\u052f\u051e\u0534\u0518\u0541\u0510",
                                (byte) 12, 70);
                        cipherTexts[5] = RowDecoder.restore("\u0519\u0501\u0501\u053e\u050f\u051f\u0504\u0542\u0519\u051d\u0539\u0510",
                                (byte) 12, 69);
                        cipherTexts[6] = ColumnDecoder.restore("\u0511\u0514\u0531\u0536\u0517\u0534\u0523\u0523\u0544\u0548\u053a\u0535\u0545\u0504\u0524\u0519\u0529\u052e\u051e\u051f\u054f\u052e\u051b\u051c",
                                (byte) 12, 69);
                        cipherTexts[7] = FieldDecoder.unmask("\u0428\u042d\u044c\u0424\u044d\u044a\u0432\u042d\u0457\u0429\u0452\u041d\u044b\u041d\u041d\u0461\u041a\u045e\u0459\u0458\u041c\u0455\u042c\u042d",
                                (byte) 12, 67);
                        cipherTexts[8] = RecordDecoder.decode("\u0111\u010a\u00e3\u010b\u0106\u00e3\u00e1\u00e8\u00e3\u010e\u010e\u0107\u00e9\u011e\u011e\u00db\u00dd\u010e\u00ed\u0124\u00f1\u00ed\u00ea\u00eb",
                                (byte) 12, 66);
                        cipherTexts[9] = BlockDecoder.unscramble("\u041d\u042d\u0451\u044d\u0414\u040f\u0448\u045a\u0431\u0412\u0446\u0421",
                                (byte) 12, 68);
                        cipherTexts[10] = ChunkDecoder.decode("\u0107\u0111\u00db\u00c9\u00cd\u0105\u00e6\u00e6\u010a\u00e4\u00d5\u0108\u0116\u00fd\u0114\u00d5\u00f7\u00fa\u00df\u0111\u010c\u0113\u00ea\u00eb",
                                (byte) 12, 66);
                        cipherTexts[11] = ColumnDecoder.unscramble("\u044a\u042c\u0424\u043d\u0427\u0434\u042b\u042d\u0424\u040d\u0447\u042e\u0435\u042d\u0458\u0434\u0436\u0432\u041c\u0434\u0433\u0465\u042c\u042d",
                                (byte) 12, 68);
                        cipherTexts[12] = BlockDecoder.unscramble("\u0404\u0434\u042a\u0446\u0427\u044a\u0417\u0414\u043a\u0424\u0431\u0453\u0454\u0430\u0418\u042c\u0456\u0419\u0435\u0432\u045d\u0467\u045d\u0424\u0437\u0463\u044d\u041f\u0439\u045e\u043b\u0449\u0431\u0425\u0426\u046e\u0460\u044c\u0446\u046a\u0452\u0447\u042e\u0449\u0466\u0467\u0454\u0437\u0442\u0472\u046d\u0473\u045c\u0474\u0444\u0484\u0473\u045e\u0445\u0461\u0458\u044e\u047f\u0470",
                                (byte) 12, 68);
                        break;
                    case 1:
                        cipherTexts[0] = RecordDecoder.reveal("\u00d9\u0108\u00e2\u00ce\u00e3\u010a\u00cf\u00f6\u0110\u00d4\u00f9\u00f9\u0119\u00f8\u011e\u00fc\u0101\u00db\u00ed\u0122\u0121\u0120\u00f7\u00f1\u00e6\u00e6\u00e6\u0116\u00e4\u0115\u011a\u00e6\u012a\u00ee\u012a\u0124\u0100\u00f1\u0113\u0104\u00ee\u0103\u00f5\u00ff",
                                (byte) 12, 65);
                        cipherTexts[1] = DescriptorDecoder.restore("\u04ff\u052d\u0542\u052d\u04fe\u0506\u0533\u04ff\u0527\u0528\u0525\u0547\u0542\u050b\u052e\u050c\u053f\u0522\u0543\u050f\u050c\u051e\u051b\u051c",
                                (byte) 12, 69);
                        cipherTexts[2] = SegmentDecoder.decode("\u00f8\u00e3\u00df\u00ff\u0115\u0101\u00d5\u010f\u00e8\u00d7\u00fb\u011c\u010b\u00dd\u011b\u00ef\u0119\u0112\u00fb\u00f5\u0122\u00ed\u00ea\u00eb",
                                (byte) 12, 66);
                        cipherTexts[3] = FrameDecoder.unscramble("\u0449\u0420\u0453\u042e\u0423\u044b\u0410\u0430\u044c\u043c\u043c\u041c\u041c\u0458\u0439\u044e\u0454\u0461\u0455\u0450\u0450\u043f\u042c\u042d",
                                (byte) 12, 68);
                        cipherTexts[4] = PacketDecoder.expand("\u0517\u0510\u0512\u0521\u0546\u04ff\u0534\u0503\u0523\u0524\u0545\u0510",
                                (byte) 12, 70);
                        cipherTexts[5] = ChunkDecoder.unmask("\u0409\u042f\u0424\u042c\u0448\u0429\u042c\u0435\u0434\u0411\u0458\u0426\u043b\u044c\u042f\u0431\u0458\u044e\u0439\u041d\u0421\u0455\u042c\u042d",
                                (byte) 12, 67);
                        cipherTexts[6] = UnitDecoder.reveal("\u00e0\u00e3\u0100\u0105\u00e6\u0103\u00f2\u00f2\u0113\u0117\u0109\u0106\u0114\u00f8\u00da\u00f9\u00d9\u00db\u011b\u011a\u011b\u0126\u0127\u0108\u011a\u00f8\u0123\u0117\u011f\u00e5\u00fe\u0122",
                                (byte) 12, 65);
                        cipherTexts[7] = BootstrapMessageDecoder.decode("\u00e6\u00eb\u010a\u00e2\u010b\u0108\u00f0\u00eb\u0115\u00e7\u0112\u00d8\u00d9\u0113\u00f8\u00ec\u010c\u00db\u0121\u0103\u0114\u00fb\u0105\u00d9\u00e5\u00db\u0122\u0119\u011e\u010c\u0122\u00f7",
                                (byte) 12, 66);
                        cipherTexts[8] = SlotDecoder.expand("\u0542\u053b\u0514\u053c\u0537\u0514\u0512\u0519\u0514\u053f\u053f\u053a\u0527\u052b\u0537\u052f\u0551\u0542\u0540\u050f\u0543\u052e\u051b\u051c",
                                (byte) 12, 70);
                        cipherTexts[9] = ItemDecoder.decode("\u00ce\u00e0\u0102\u00ee\u00d4\u0115\u00e7\u0109\u00e2\u0103\u00d8\u0117\u0108\u011c\u00fd\u00fb\u00dd\u00ec\u00f9\u00fa\u010f\u00ed\u00ea\u00eb",
                                (byte) 12, 66);
                        cipherTexts[10] = ElementDecoder.unscramble("\u0449\u0453\u041d\u040b\u040f\u0447\u0428\u0428\u044c\u0426\u0417\u042c\u0426\u0453\u0441\u0453\u0461\u042f\u045e\u0439\u0445\u042f\u042c\u042d",
                                (byte) 12, 68);
                        cipherTexts[11] = ItemDecoder.restore("\u0539\u051b\u0513\u052c\u0516\u0523\u051a\u051c\u0513\u04fc\u0537\u0543\u051f\u050d\u0519\u0526\u052b\u0508\u0512\u0521\u0528\u0544\u051b\u051c",
                                (byte) 12, 69);
                        cipherTexts[12] = ColumnDecoder.unmask("\u0404\u0434\u042a\u0446\u0427\u044a\u0417\u0414\u043a\u0424\u0431\u0453\u0454\u0430\u0418\u042c\u0456\u0419\u0435\u0432\u045d\u0467\u045d\u0424\u0437\u0463\u044d\u041f\u0439\u045e\u043b\u0449\u0431\u0425\u0426\u046e\u0460\u044c\u0446\u046a\u0452\u0447\u042e\u0449\u0466\u0467\u0454\u0437\u0442\u0472\u046d\u0473\u045c\u0465\u0476\u045d\u0461\u0444\u046d\u0455\u0477\u0483\u046d\u045c\u045d\u0470\u046a\u046e\u0475\u0470\u0460\u0475\u0482\u0494\u047c\u0461",
                                (byte) 12, 67);
                        break;
                    case 2:
                        cipherTexts[0] = ElementDecoder.reveal("\u00ed\u0112\u00cd\u00f4\u00cd\u00f3\u0106\u00cd\u00f3\u00f4\u0118\u00d7\u00f0\u0113\u0110\u0100\u0112\u00f6\u00fc\u011c\u0113\u00fd\u00ea\u00eb",
                                (byte) 12, 65);
                        break;
                    case 4:
                        cipherTexts[0] = DescriptorDecoder.decode("\u00eb\u00dc\u00eb\u0107\u00cc\u010f\u00f3\u00df\u00f2\u00d5\u010b\u010e\u00d3\u00fc\u010a\u00d8\u00d2\u0109\u0115\u00f0\u011a\u00f4\u00f1\u0102\u0122\u011a\u0118\u011e\u0102\u00fe\u00e0\u00e5",
                                (byte) 12, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow hands the original throwable on without wrapping, so checked crypto
            // exceptions leave the static initializer as they are.
            throw rethrow(undeclared);
        }
    }

    // Decrypts and caches the table entry at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed from the call site is XORed with 0xc and the shared constant. The resulting key
        // is used only when the slot is still empty.
        long key = seed ^ 0xcL ^ 0x82082c0f582465cdL;
        // Slots fill lazily. A non-null slot is returned at once, so later calls for that index
        // skip all cipher and Base64 work.
        if (cachedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and key factory are created on each miss, so no cipher state is
                // shared between calls or threads.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), (byte) (40 + 29),
                        (byte) (23 + 60), (byte) (5 + 42), (byte) (42 + 25), (byte) (52 + 14), (byte) (58 + 9),
                        (byte) (21 + 26), (byte) (43 + 37), (byte) (23 + 52), (byte) (53 + 14), (byte) (21 + 62),
                        (byte) (52 + 1), (byte) (37 + 43), (byte) (83 + 14), (byte) (83 + 17), 100, (byte) (3 + 102),
                        (byte) (35 + 75), 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (9 + 74)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only a failure to obtain the cipher or factory is wrapped here. The checked
                // exceptions a() declares come from the key spec, generateSecret, init and doFinal
                // below.
                throw new RuntimeException(FrameDecoder.unmask("\u0508\u0515\u0514\u04d7\u0517\u0513\u050e\u0517\u0522\u0511\u04de\u0511\u051f\u0526\u051c\u0516\u0524\u052a\u04e6\u086d\u086b\u0879\u087d\u087b\u0874\u0864\u0881\u0888\u087d\u087f\u0885\u088d\u0883\u0861",
                        (byte) 80, 67));
            }
            // Key bytes are taken big-endian, exactly as in loadStrings, so the same long yields
            // the same key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the result as UTF-8. An index
            // outside either array throws ArrayIndexOutOfBoundsException, and a null slot in
            // cipherTexts fails inside the decoder.
            cachedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return cachedStrings[index];
    }

    @Override
    public void run() {
        // Cancels this TimerTask once the plugin is disabled, so the timer stops scheduling it.
        // Nothing else in the method runs on that call.
        if (!this.plugin.isEnabled()) {
            this.cancel();
            return;
        }
        ConnectionMonitor2 tr = this.plugin.getPlayerManager();
        final TaskManager taskManager = this.plugin.getTaskManager();
        try {
            FilterMode currentMode = tr.getCurrentMode();
            final FilterMode pendingMode = tr.getPendingMode();
            // An idle current mode skips counting and switching but still reaches the report
            // block. Its shouldSwitch ends up false.
            if (!currentMode.isIdle()) {
                // With no active pending mode, an active current mode counts one attempt per run.
                // Once the scheduler counter reaches rejectFlag, a new StringCipher is built and
                // passed to applyRule on each run the check holds.
                if (pendingMode == null || !pendingMode.isActive()) {
                    if (currentMode.isActive()) {
                        AntiBotScheduler.countAttempt(this.encodedStrings);
                        if (this.encodedStrings.counter >= rejectFlag) {
                            final StringCipher cipher = tr.createCipher(this.plugin);
                            AntiBotScheduler.applyRule(this.encodedStrings, this.plugin, cipher);
                        }
                    }
                } else {
                    // An active pending mode resets the counter before anything else, so counting
                    // starts over after the switch.
                    this.encodedStrings.counter = zeroFlag;
                    // The switch happens only when the activation time reads 0. currentMode is
                    // also reassigned locally, so the report and switch steps below already see
                    // the new mode.
                    if (tr.getActivationTime() == 0L) {
                        currentMode = pendingMode;
                        tr.setCurrentMode(pendingMode);
                        // The log line is a table string fetched through call site 0, followed by
                        // the current time formatted by NumberFormatter. entryFlag != 0 turns the
                        // int flag into the boolean argument.
                        AntiBotLogger.info(linkSite0(switchLogIndex & switchLogMask, switchLogKey)
                                + NumberFormatter.formatValue(System.currentTimeMillis(), entryFlag != 0));
                        // The Object[] holds defaultBlocked elements, all null, and is used as the
                        // format arguments for the blocked-message template.
                        taskManager.broadcast(MessageTemplates.blockedMessage.format(new Object[defaultBlocked]));
                        AntiBotScheduler.blockConnection(this.encodedStrings, this.plugin, currentMode);
                    }
                }
            }
            // A report is built only when the task manager holds entries and the player manager
            // says a report is due.
            if (taskManager.size() != 0 && tr.shouldReport()) {
                final RuleSource ruleSource = this.plugin.getCaptchaConfig();
                // The int count is cast to long before multiplying by BotSession.unitMillis, so
                // the product is computed in long arithmetic. For example, 3 rules with a unit of
                // 1000 give 3000, which is passed to formatBytes.
                final String sizeText = NumberFormatter.formatBytes((long) ruleSource.size() * BotSession.unitMillis);
                final TrafficCounters counters = tr.getTrafficCounters();
                // Picks the active or idle template, then replaces each placeholder, itself a
                // table string from its own call site, with a live value. String.replace swaps
                // every occurrence. The order of the chain matters only if an inserted value
                // contains a placeholder replaced later.
                final String format = (currentMode.isActive()
                        ? MessageTemplates.activeMessage.format(new Object[windowMask])
                        : MessageTemplates.idleMessage.format(new Object[rejectedFlag]))
                        .replace(linkSite11(allowedFlag & loopbackFlag, logFlag), currentMode.getMessage())
                        .replace(linkSite10(logCode & logSeed, sessionFlag), tr.getLabel())
                        .replace(linkSite9(entries2 & fileFlag, deferredFlag), tr.getToken())
                        .replace(linkSite8(indexOffset, probeIndex ^ emptySize), tr.getName())
                        .replace(linkSite7(delayFlag, baseCount ^ loopStart), IntFormatter.formatLong(tr.getAttempts().get()))
                        .replace(linkSite6(copyStart, capacity ^ checkFlag), IntFormatter.formatLong(this.plugin.getCaptchaService().getCount()))
                        .replace(linkSite5(windowSeed, windowLength), IntFormatter.formatLong(ruleSource.pendingCount()))
                        .replace(linkSite4(reportIndex & expiryMaskLow, loggedFlag), sizeText)
                        .replace(linkSite3(ignoredFlag & rawFlag, maxAge), counters.getFirstReport())
                        .replace(linkSite2(sweepFlag, keepFlag), counters.getSecondReport())
                        .replace(linkSite1(cacheCapacity & decodeSlots, seedN), tr.nextMessage());
                // Shows the finished text through the task manager, which was already checked to
                // hold entries.
                taskManager.show(format);
            }

            // Nonzero only when the current mode is not idle and a pending mode exists. The int
            // form stands in for a boolean.
            int shouldSwitch = !currentMode.isIdle() && pendingMode != null ? trueValue : falseValue;

            // With auto switch on, any pending mode is applied whenever shouldSwitch is set.
            // Otherwise a pending mode replaces the current one only if its count is strictly
            // higher, so 5 against 3 switches and 3 against 3 does not.
            if (tr.isAutoSwitch()) {
                if (shouldSwitch != 0) {
                    tr.applyMode(pendingMode);
                }
            } else {
                // pendingMode is dereferenced only after shouldSwitch != 0. That relies on
                // falseValue being 0, since it is built by rotating 0, and on trueValue being
                // nonzero, so keep both that way when editing the static block.
                if (shouldSwitch != 0 && pendingMode.getCount() > currentMode.getCount()) {
                    tr.applyMode(pendingMode);
                }
            }
        } catch (Exception e) {
            // Catching here keeps a failing run from reaching java.util.Timer, whose thread ends
            // on an uncaught exception. The log prefix is table string 12, and the player
            // manager's text has its formatting removed.
            AntiBotLogger.error(linkSite12(errorIndex, seedR ^ seedS) + StringCodec.removeFormatting(tr.toString()), e);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the original throwable is thrown without wrapping.
     * The RuntimeException return type lets callers write throw rethrow(x) so the compiler sees
     * control end there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns a table string through the call site stored in Linkage cell 0. The first call links
     * it via bootstrapHandle and Linkage.site with a one-character name and siteType, and later
     * calls reuse the cell. A LinkageError is stored too, so every later call throws that same
     * error from get().
     */
    private static String linkSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target type to be exactly (int, long)String. c adapts the
            // target with asType and Linkage.site checks it. Whatever a() throws leaves through
            // Linkage.pass unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the handle to bootstrap method c once and keeps it in cell 1. That cell is reserved
     * for it, so the call sites use cells 0 and 2 to 13.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotCheckTask.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted into a LinkageError subtype, so get() rethrows
                // it the same way as any other linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's signature (Lookup, String, MethodType) returning Object. findStatic fails if the
     * two drift apart.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type (int, long) returning String. It must match the cast-and-invokeExact
     * calls in every linkSite method and the type Linkage.site checks.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking steps as linkSite0, stored in cell 2. Cell numbers must not repeat, since keep
     * lets the first value in a cell win.
     */
    private static String linkSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 3, passing its own name to the bootstrap. It is used for the second
     * traffic report placeholder.
     */
    private static String linkSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 4. It is used for the first traffic report placeholder.
     */
    private static String linkSite3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 5. It is used for the placeholder replaced by the formatted size
     * text.
     */
    private static String linkSite4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 6. It is used for the pending rule count placeholder.
     */
    private static String linkSite5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 7. It is used for the captcha service count placeholder.
     */
    private static String linkSite6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 8. It is used for the attempts placeholder.
     */
    private static String linkSite7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 9. It is used for the name placeholder.
     */
    private static String linkSite8(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 10. It is used for the token placeholder.
     */
    private static String linkSite9(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 11. It is used for the label placeholder.
     */
    private static String linkSite10(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 12. It is used for the mode message placeholder.
     */
    private static String linkSite11(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links and caches in cell 13, the last slot of the 14-cell array. It supplies the prefix of
     * the error log line in run().
     */
    private static String linkSite12(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking, never replaced once
     * stored. The static array gives each call site and the bootstrap handle one slot.
     */
    private static final class Linkage {
        /**
         * Fourteen slots cover cells 0 to 13. Adding a call site needs a larger array and a new
         * cell number.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first Linkage into an empty cell win. Re-reading the cell
         * makes racing threads all use that winner, even if their own attempt differed.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing the same way
         * instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, in that order. The result must be a CallSite
         * whose target type equals arguments[2]. Otherwise ClassCastException or
         * WrongMethodTypeException is raised and then wrapped below.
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
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters. Its result goes through an identity handle for the class in arguments[2],
         * which casts it to that type.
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
         * Reuses a LinkageError cause directly. Otherwise it defaults to
         * IncompatibleClassChangeError and replaces that with IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception type; these exception types
         * are disjoint, so at most one replacement applies.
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
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself, so the stack trace leads back to the lookup failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws the given throwable unchanged through an erased cast. Callers write throw
         * Linkage.pass(x) so the compiler treats the path as ended.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
