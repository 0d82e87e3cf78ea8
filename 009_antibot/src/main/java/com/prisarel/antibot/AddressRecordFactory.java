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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Per-record state: key-change score, hit and write counters over time windows, a pending callback
 * with a deadline, attached session handlers, and a lazily created result holder.
 */
public class AddressRecordFactory {
    @Nullable
    private ResultHolder result;
    private static int hitsStart;
    private static long site15Key;
    private static long site8Key;
    private static int tableSize;
    private static int codeLimitBase;
    private final AtomicInteger counter;
    private static long site0Key;
    private static long site18Key;
    private static int codeBaseValue;
    private static long site14Key;
    private static int site8Id;
    private static long site2Mask;
    private static long site8Mask;
    private static long site2Key;
    private long lastS;
    private static int flagResetValue;
    private static int codeLimitLeft;
    private static int site19IdMask;
    private static int site9Id;
    private static long site9Key;
    private static long site14Mask;
    private String name;
    private static int site3IdMask;
    private static String[] decodeCache;
    private long deadline;
    private static int flagSetValue;
    private volatile long lastUpdate;
    private static long site0Mask;
    private static int site7Id;
    public static final byte KIND_NONE;
    public static final byte KIND_PRIMARY;
    private static int codeLimitSign;
    private static long site13Key;
    private static int kindBasicValue;
    private static int counterFirstResult;
    private static int argIndex;
    private static int site3Id;
    private static int cacheSize;
    private static int site11Id;
    private static int counterStart;
    private static long site12Key;
    private static int site1Id;
    @Nullable
    private Set<SessionHandler> handlers;
    private static long scoreWindow;
    private static int activeResult;
    private static int site2Id;
    private volatile long lastWrite;
    private static long site17Key;
    private static String[] encodedTable;
    private final AtomicBoolean flag;
    private static int inactiveResult;
    private static int argCount;
    private static int checkFlagRepeatResult;
    private static long site16Key;
    private static int site10Id;
    private static int site17Id;
    private static long site1Mask;
    private static int site6Id;
    private static int flagsNoneValue;
    private static int site5Id;
    private long lastA;
    private boolean enabled;
    private String key;
    private byte kind;
    private CallbackSlot callback;
    private static int site0Id;
    private static int site19Id;
    private byte flags;
    public static final byte KIND_BASIC;
    private static long site11Key;
    private static long site16Mask;
    public static final byte KIND_SECONDARY;
    public static final byte FLAGS_NONE;
    private static int keyChangedResult;
    private static long lastUpdateCleared;
    private static int kindReset;
    private static int site18Id;
    public static final int CODE_LIMIT;
    private static long site13Mask;
    private static int hitsStep;
    private static int site15IdMask;
    private long ts;
    private static long site1Key;
    private static int scoreStart;
    private static final int CODE_BASE;
    private static int site4Id;
    private static int site12Id;
    private static long site10Key;
    private int hits;
    private ConnectionState state;
    /**
     * -1 rotated by any distance stays -1, so a new record starts with kind -1. update() restores
     * that same value through kindReset.
     */
    private static int kindInitial = -1 >>> 159 | -1 << -159;
    private static long site6Mask;
    private static int kindNoneValue;
    private static long site19Key;
    private static long site7Key;
    private static int site14Id;
    private static long site9Mask;
    private static long site4Key;
    private static long site10Mask;
    private static int site15Id;
    private static int checkFlagFirstResult;
    private static long tableKey;
    private static int noHandlersCount;
    private static int site16Id;
    private static int codeLimitRight;
    private static long site5Key;
    private static int site13Id;
    private static long site4Mask;
    public static final byte KIND_EXTENDED;
    private static long site3Key;
    private int score;
    private static int kindExtendedValue;
    private static int scoreStep;
    private static int keyUnchangedResult;
    private static long site6Key;

    /**
     * A new record starts IDLE with kind -1, no deadline, no handlers and a cleared flag.
     */
    public AddressRecordFactory() {
        this.state = ConnectionState.IDLE;
        this.kind = (byte) kindInitial;
        this.flag = new AtomicBoolean();
        this.counter = new AtomicInteger();
    }

    static {
        // The rotations and bit-reversals below only produce small ints. scoreStart, scoreStep,
        // hitsStart, hitsStep, counterStart and counterFirstResult are all 1. keyChangedResult,
        // flagSetValue, checkFlagFirstResult and activeResult are 1. keyUnchangedResult,
        // checkFlagRepeatResult, flagResetValue, inactiveResult and noHandlersCount are 0.
        scoreWindow = Long.reverse(456833887201394688L);
        scoreStart = Integer.reverse(Integer.MIN_VALUE);
        scoreStep = 67108864 >>> 26 | 67108864 << ~26 + 1;
        kindReset = Integer.reverse(-1);
        keyChangedResult = (536870912 >>> 29 | 536870912 << ~29 + 1) & ~0;
        keyUnchangedResult = (0 >>> 253 | 0 << -253) & ~0;
        hitsStart = Integer.reverse(Integer.MIN_VALUE);
        hitsStep = Integer.reverse(Integer.MIN_VALUE);
        counterStart = 8192 >>> 173 | 8192 << -173;
        counterFirstResult = Integer.reverse(Integer.MIN_VALUE);
        noHandlersCount = (0 >>> 76 | 0 << ~76 + 1) & ~0;
        flagSetValue = Integer.reverse(Integer.MIN_VALUE);
        checkFlagFirstResult = Integer.reverse(Integer.MIN_VALUE);
        checkFlagRepeatResult = Integer.reverse(0);
        flagResetValue = Integer.reverse(0);
        activeResult = (32768 >>> 79 | 32768 << -79) & ~0;
        inactiveResult = 0 >>> 56 | 0 << -56;
        // Long.reverse(-1L) is -1, so touch() sets lastUpdate to -1, which is distinct from any
        // time markNow() records.
        lastUpdateCleared = Long.reverse(-1L);
        // Site ids evaluate to 0..19 in order, so the labels in toString() come from table entries
        // 0 to 19 in field order. site3IdMask, site15IdMask and site19IdMask are -1 and leave
        // their ids unchanged.
        site0Id = Integer.reverse(0);
        site0Key = Long.reverse(-1470733262705422158L);
        site0Mask = Long.reverse(432345564227567616L);
        site1Id = Integer.reverse(Integer.MIN_VALUE);
        site1Key = Long.reverse(-1470733262705422158L);
        site1Mask = Long.reverse(432345564227567616L);
        site2Id = (512 >>> 8 | 512 << ~8 + 1) & ~0;
        site2Key = Long.reverse(-1470733262705422158L);
        site2Mask = Long.reverse(432345564227567616L);
        site3Id = 12582912 >>> 214 | 12582912 << ~214 + 1;
        site3IdMask = -1 >>> 230 | -1 << ~230 + 1;
        site3Key = Long.reverse(-1326618074629566286L);
        site4Id = 67108864 >>> 120 | 67108864 << -120;
        site4Key = Long.reverse(-1470733262705422158L);
        site4Mask = Long.reverse(432345564227567616L);
        site5Id = 83886080 >>> 152 | 83886080 << ~152 + 1;
        site5Key = Long.reverse(-1326618074629566286L);
        site6Id = Integer.reverse(1610612736);
        site6Key = Long.reverse(-1470733262705422158L);
        site6Mask = Long.reverse(432345564227567616L);
        site7Id = Integer.reverse(-536870912);
        site7Key = Long.reverse(-1326618074629566286L);
        site8Id = Integer.reverse(268435456);
        site8Key = Long.reverse(-1470733262705422158L);
        site8Mask = Long.reverse(432345564227567616L);
        site9Id = Integer.reverse(-1879048192);
        site9Key = Long.reverse(-1470733262705422158L);
        site9Mask = Long.reverse(432345564227567616L);
        site10Id = 83886080 >>> 87 | 83886080 << -87;
        site10Key = Long.reverse(-1470733262705422158L);
        site10Mask = Long.reverse(432345564227567616L);
        site11Id = 2816 >>> 136 | 2816 << -136;
        site11Key = Long.reverse(-1326618074629566286L);
        site12Id = 196608 >>> 174 | 196608 << -174;
        site12Key = Long.reverse(-1326618074629566286L);
        site13Id = (26 >>> 161 | 26 << ~161 + 1) & ~0;
        site13Key = Long.reverse(-1470733262705422158L);
        site13Mask = Long.reverse(432345564227567616L);
        site14Id = Integer.reverse(1879048192);
        site14Key = Long.reverse(-1470733262705422158L);
        site14Mask = Long.reverse(432345564227567616L);
        site15Id = Integer.reverse(-268435456);
        site15IdMask = Integer.reverse(-1);
        site15Key = Long.reverse(-1326618074629566286L);
        site16Id = Integer.reverse(134217728);
        site16Key = Long.reverse(-1470733262705422158L);
        site16Mask = Long.reverse(432345564227567616L);
        site17Id = 1088 >>> 38 | 1088 << ~38 + 1;
        site17Key = Long.reverse(-1326618074629566286L);
        site18Id = Integer.reverse(1207959552);
        site18Key = Long.reverse(-1326618074629566286L);
        site19Id = Integer.reverse(-939524096);
        site19IdMask = (-1 >>> 57 | -1 << -57) & ~0;
        site19Key = Long.reverse(-1326618074629566286L);
        // argCount is 1 and argIndex is 0: setCallback passes a one-element array holding the
        // callback's label.
        argCount = Integer.reverse(Integer.MIN_VALUE);
        argIndex = Integer.reverse(0);
        cacheSize = 10240 >>> 105 | 10240 << -105;
        tableSize = Integer.reverse(671088640);
        // KIND_BASIC is 1, KIND_EXTENDED is 2, KIND_NONE and FLAGS_NONE are 0, and CODE_BASE is
        // 151 (the bit-reverse of 0xE9000000).
        kindBasicValue = Integer.reverse(Integer.MIN_VALUE);
        codeBaseValue = Integer.reverse(-385875968);
        kindExtendedValue = 8388608 >>> 54 | 8388608 << ~54 + 1;
        kindNoneValue = Integer.reverse(0);
        flagsNoneValue = (0 >>> 6 | 0 << -6) & ~0;
        codeLimitBase = (9895936 >>> 144 | 9895936 << ~144 + 1) & ~0;
        codeLimitLeft = -1 >>> 177 | -1 << -177;
        codeLimitRight = 0 >>> 191 | 0 << -191;
        codeLimitSign = Integer.reverse(-1);
        // cacheSize and tableSize both evaluate to 20: 10240 rotated right by 9, and the
        // bit-reverse of 0x28000000. That covers ids 0..19.
        decodeCache = new String[cacheSize];
        encodedTable = new String[tableSize];
        // This must run after both arrays are allocated, because it writes encodedTable[0..19]
        // directly.
        initTables();
        KIND_BASIC = (byte) kindBasicValue;
        CODE_BASE = codeBaseValue;
        KIND_EXTENDED = (byte) kindExtendedValue;
        KIND_NONE = (byte) kindNoneValue;
        FLAGS_NONE = (byte) flagsNoneValue;
        // These two constants follow RecordKind's declaration order, so reordering that enum
        // changes their byte values.
        KIND_PRIMARY = (byte) RecordKind.PRIMARY.ordinal();
        KIND_SECONDARY = (byte) RecordKind.SECONDARY.ordinal();
        // Worked: codeLimitBase is 151, min(-1, 0) is -1 and codeLimitSign is -1, so CODE_LIMIT =
        // 151 + (-1)(-1) = 152.
        CODE_LIMIT = codeLimitBase + Math.min(codeLimitLeft, codeLimitRight) * codeLimitSign;
    }

    /**
     * Binding always marks the record ACTIVE, whatever its state was before.
     */
    public void bind(String string, byte b) {
        this.name = string;
        this.flags = b;
        this.state = ConnectionState.ACTIVE;
    }

    /**
     * The set is created on first add. As a HashSet it holds a handler once, no matter how many
     * times it is added.
     */
    synchronized void addHandler(SessionHandler sessionHandler) {
        if (this.handlers == null) {
            this.handlers = new HashSet<>();
        }
        this.handlers.add(sessionHandler);
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    // Bootstrap for the toString call sites; found by name through bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // The name argument is used only in the failure message. Every site links to the same
        // static method, adapted to the requested type through asType.
        try {
            String s4 = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType methodType4 = MethodType.fromMethodDescriptorString(
                    Cipher15.decode("\u0528\u054a\u054c\u052c\u0550\u056f\u0567\u057d\u0569\u0538\u0576\u056c\u057a\u0574\u053d\u0562\u0584\u0583\u057b\u0581\u057b\u0550",
                            (byte) 68, 69), AddressRecordFactory.class.getClassLoader());
            // MutableCallSite lets the target be replaced later without re-running the bootstrap.
            // asType throws if a() cannot be adapted to the requested (int, long)String.
            return new MutableCallSite(
                    lookup.findStatic(AddressRecordFactory.class, s4, methodType4).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    Cipher15.reveal("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08d6\u08b7\u08b5\u08c9\u08ce\u08cc\u08dc\u08d4\u08cc\u08cf\u08d3\u08db\u08de\u08e2\u055b",
                            (byte) 68, 70) + string + ProtocolStrings.unmask("\u0141",
                            (byte) 68, 65) + methodType.toString(),
                    e);
        }
    }

    public byte getFlags() {
        return this.flags;
    }

    // Decrypts the table entry at the given index once and caches it; linked by name from c().
    private static String a(int id, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is combined with two fixed values before use. A site passes its key
        // already XORed with its mask, so all three values together decide the DES key.
        long decodeKey = key ^ 0x60L ^ 0xCA4F4D47A434BE1CL;
        // Each index is decrypted at most once. id must lie in 0..19 because both arrays have 20
        // slots, and a larger id throws ArrayIndexOutOfBoundsException.
        if (decodeCache[id] == null) {
            Cipher decodeCipher;
            SecretKeyFactory decodeFactory;
            try {
                decodeCipher = Cipher.getInstance(new String(
                        new byte[]{(byte) (24 + 44), (byte) (45 + 24), (byte) (63 + 20), (byte) (39 + 8), 67,
                                (byte) (11 + 55), (byte) (58 + 9), (byte) (46 + 1), (byte) (16 + 64), (byte) (4 + 71),
                                (byte) (28 + 39), (byte) (26 + 57), (byte) (32 + 21), (byte) (25 + 55),
                                (byte) (19 + 78), (byte) (93 + 7), (byte) (23 + 77), 105, (byte) (24 + 86),
                                (byte) (83 + 20)}, StandardCharsets.UTF_8));
                decodeFactory = SecretKeyFactory.getInstance(new String(
                        new byte[]{68, (byte) (46 + 23), 83}, StandardCharsets.UTF_8));
            } catch (Exception decodeError) {
                throw new RuntimeException(Cipher12.unmask(
                        "\u0180\u018d\u018c\u014f\u018f\u018b\u0186\u018f\u019a\u0189\u0156\u0189\u0197\u019e\u0194\u018e\u019c\u01a2\u015e\u04f3\u04d4\u04d2\u04e6\u04eb\u04e9\u04f9\u04f1\u04e9\u04ec\u04f0\u04f8\u04fb\u04ff",
                        (byte) 79, 65));
            }
            // This takes the long's eight bytes in big-endian order. For example,
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}, which DESKeySpec reads as an
            // 8-byte key.
            byte[] dKeyBytes = new byte[]{
                    (byte) (decodeKey >>> 56), (byte) (decodeKey << 1 * 8 >>> 56),
                    (byte) (decodeKey << 2 * 8 >>> 56), (byte) (decodeKey << 3 * 8 >>> 56),
                    (byte) (decodeKey << 4 * 8 >>> 56), (byte) (decodeKey << 5 * 8 >>> 56),
                    (byte) (decodeKey << 6 * 8 >>> 56), (byte) (decodeKey << 7 * 8 >>> 56)
            };
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the same table entry
            // and key always yield the same text.
            decodeCipher.init(2, decodeFactory.generateSecret(new DESKeySpec(dKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64 text. A wrong key or a corrupted entry surfaces here as
            // BadPaddingException or IllegalBlockSizeException, and the cache slot stays null.
            decodeCache[id] = new String(decodeCipher.doFinal(Base64.getDecoder().decode(encodedTable[id])),
                    StandardCharsets.UTF_8);
        }
        return decodeCache[id];
    }

    public void setTs(long l) {
        this.ts = l;
    }

    public ConnectionState getState() {
        return this.state;
    }

    /**
     * This returns 0 while the handler set has never been created.
     */
    public int handlerCount() {
        if (this.handlers != null) {
            return this.handlers.size();
        }
        return noHandlersCount;
    }

    public boolean isActive(long millis) {
        // deadline 0 means no callback is pending. Comparing deadline - millis to zero stays
        // correct even if the long subtraction wraps. The record counts as active only while a
        // callback is set and the deadline has not yet passed.
        if (this.deadline != 0L && this.deadline - millis >= 0L && this.callback != null) { return (activeResult & 1) != 0; }
        return (inactiveResult & 1) != 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    // Fills the encrypted string table; only the first case is reached.
    private static void initTables() {
        try {
            AddressRecordFactory.tableKey = 5551223874561468887L;
            long encryptKey = AddressRecordFactory.tableKey ^ 0xCA4F4D47A434BE1CL;
            Cipher encryptCipher = Cipher.getInstance(new String(
                    new byte[]{68, (byte) (51 + 18), (byte) (24 + 59), (byte) (11 + 36), (byte) (66 + 1),
                            (byte) (12 + 54), (byte) (63 + 4), (byte) (9 + 38), (byte) (73 + 7), 75,
                            (byte) (31 + 36), (byte) (26 + 57), (byte) (17 + 36), (byte) (66 + 14),
                            (byte) (75 + 22), (byte) (43 + 57), (byte) (57 + 43), (byte) (69 + 36),
                            (byte) (9 + 101), (byte) (30 + 73)}, StandardCharsets.UTF_8));
            SecretKeyFactory encryptFactory = SecretKeyFactory.getInstance(new String(
                    new byte[]{(byte) (19 + 49), 69, 83}, StandardCharsets.UTF_8));
            byte[] key = new byte[]{
                    (byte) (encryptKey >>> 56), (byte) (encryptKey << 1 * 8 >>> 56),
                    (byte) (encryptKey << 2 * 8 >>> 56), (byte) (encryptKey << 3 * 8 >>> 56),
                    (byte) (encryptKey << 4 * 8 >>> 56), (byte) (encryptKey << 5 * 8 >>> 56),
                    (byte) (encryptKey << 6 * 8 >>> 56), (byte) (encryptKey << 7 * 8 >>> 56)
            };
            encryptCipher.init(2, encryptFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            int encryptCount = 1;
            for (int i = 0; i < encryptCount; i++) {
                switch (i) {
                    case 0: {
                        encodedTable[0] = StringDecoderB.unshift(
                                "\u0182\u0197\u0177\u016b\u0182\u0196\u01a3\u01b0\u0189\u016f\u01a2\u016c\u016e\u01a8\u017f\u0198\u01b9\u0181\u018a\u0196\u0191\u017b\u01b6\u0194\u01b5\u01aa\u01bf\u01b2\u01a0\u01a4\u01b6\u0193",
                                (byte) 88, 66);
                        encodedTable[1] = Cipher12.reveal(
                                "\u0556\u0562\u058c\u0571\u057a\u054d\u058d\u0566\u0576\u058a\u0577\u055c",
                                (byte) 88, 70);
                        encodedTable[2] = Cipher15.unshift(
                                "\u017a\u0188\u0167\u017e\u01a8\u0181\u0181\u017f\u01ae\u01aa\u019b\u0171\u01a6\u01ac\u0184\u01a9\u0174\u0175\u01a8\u01bc\u018a\u0195\u0182\u0183",
                                (byte) 88, 66);
                        encodedTable[3] = Cipher15.decode(
                                "\u055f\u056d\u054c\u0563\u058d\u0566\u0566\u0564\u0593\u058f\u0577\u0578\u0573\u058d\u056d\u058d\u055a\u0595\u057a\u056b\u056e\u0593\u0562\u0583\u055d\u059f\u0592\u055a\u0598\u0587\u0586\u059e",
                                (byte) 88, 69);
                        encodedTable[4] = StringDecoderB2.unwrap(
                                "\u0508\u0516\u04f5\u050c\u0536\u050f\u050f\u050d\u053c\u0538\u0529\u0542\u0500\u0510\u053a\u04fc\u051a\u0528\u0547\u0511\u0532\u0507\u053d\u0503\u051f\u0545\u0525\u0511\u050f\u0530\u054c\u0531",
                                (byte) 88, 68);
                        encodedTable[5] = ProtocolTextDecoder.unmask(
                                "\u019f\u0189\u0199\u017d\u0189\u01a2\u01a8\u018f\u01ad\u016b\u017b\u01a6\u01a5\u0191\u01ae\u01a3\u018b\u01ac\u01a6\u01bb\u01a5\u017c\u01b7\u0187\u01ac\u017e\u0191\u018d\u01ad\u01b8\u017e\u01b8",
                                (byte) 88, 65);
                        encodedTable[6] = Cipher6.reveal(
                                "\u0562\u055a\u0590\u0566\u056f\u055f\u0550\u0595\u0589\u0583\u0554\u054f\u056f\u056e\u058d\u059b\u0568\u058a\u058d\u056a\u0574\u057a\u0567\u0568",
                                (byte) 88, 70);
                        encodedTable[7] = Cipher20.unwrap(
                                "\u04ff\u0531\u052e\u052a\u0506\u0511\u0518\u050f\u052f\u051f\u0534\u0512\u051d\u0537\u0530\u04fe\u0502\u0548\u0521\u051d\u051f\u0523\u0510\u0511",
                                (byte) 88, 68);
                        encodedTable[8] = ByteStringDecoder.decode(
                                "\u0586\u0558\u0546\u0569\u0579\u055d\u057c\u0595\u057d\u0586\u0592\u0580\u056a\u0574\u057b\u058d\u0591\u0558\u0597\u0580\u0590\u056a\u0567\u0568",
                                (byte) 88, 69);
                        encodedTable[9] = ErrorTextDecoder.unmask(
                                "\u01a4\u019e\u01a6\u0194\u01a1\u01a2\u019c\u019b\u01a0\u0192\u01a6\u01a8\u017f\u01ad\u01b0\u016f\u0184\u0175\u0172\u01aa\u018e\u0188\u019e\u0176\u01b5\u01ae\u018b\u0190\u019f\u0190\u019a\u01bf",
                                (byte) 88, 65);
                        encodedTable[10] = Cipher2.unscramble(
                                "\u0500\u0511\u052f\u0519\u0515\u04f8\u0504\u0507\u0538\u050e\u0512\u050d\u0514\u0520\u0518\u04fe\u0536\u051b\u0534\u0516\u0532\u0539\u0510\u0511",
                                (byte) 88, 67);
                        encodedTable[11] = ChannelTextDecoder.unmask(
                                "\u019e\u0180\u0196\u0196\u0163\u01a7\u0187\u01a0\u01ad\u0163\u0164\u01aa\u0173\u01aa\u0187\u018b\u0171\u018c\u01ac\u01a8\u01ae\u01bb\u0182\u0183",
                                (byte) 88, 65);
                        encodedTable[12] = StringDecoderB2.unmask(
                                "\u0173\u0165\u0178\u0197\u01a4\u0186\u01a8\u019d\u019f\u0187\u017e\u018f\u0186\u0186\u018d\u01b8\u01b3\u0189\u0199\u01ac\u016e\u01bd\u019f\u017f\u018f\u01b2\u0179\u019e\u0181\u01af\u01b2\u01c7",
                                (byte) 88, 65);
                        encodedTable[13] = Cipher3.reveal(
                                "\u0547\u0579\u055e\u0567\u0565\u0582\u057b\u0566\u0596\u057e\u0550\u0591\u0577\u0557\u056e\u0573\u0589\u055e\u056a\u058d\u058e\u0570\u059d\u05a4\u056f\u056f\u059c\u0578\u057e\u0575\u059d\u056a",
                                (byte) 88, 70);
                        encodedTable[14] = MessageKeys.unwrap(
                                "\u0531\u050e\u050a\u0536\u0537\u0523\u0505\u0519\u050c\u0511\u052b\u0536\u0533\u0539\u0519\u0531\u0542\u0515\u0501\u0526\u0532\u0549\u0510\u0511",
                                (byte) 88, 68);
                        encodedTable[15] = MessageKeys.decode(
                                "\u0562\u0583\u0583\u0580\u0580\u057b\u055b\u056e\u0553\u0563\u0591\u058e\u0581\u0566\u0553\u057a\u0592\u0576\u055a\u056b\u059a\u0596\u05a0\u0582\u05a0\u059d\u05a2\u0576\u05a3\u0577\u0585\u0565\u0596\u05a8\u05a4\u056c\u0586\u059c\u058f\u0580\u05ad\u05a1\u058b\u057c",
                                (byte) 88, 69);
                        encodedTable[16] = Cipher6.reveal(
                                "\u057b\u054e\u054c\u056f\u057a\u054a\u0564\u0565\u0573\u0562\u058d\u0572\u0595\u056c\u0566\u0552\u057a\u056b\u0577\u058d\u0592\u055e\u0580\u0577\u055c\u0564\u05a7\u055f\u0566\u0592\u0594\u0580\u0587\u059b\u058b\u0562\u05a3\u05a5\u057c\u059c\u05a8\u0595\u05a9\u057c",
                                (byte) 88, 70);
                        encodedTable[17] = Cipher20.unscramble(
                                "\u0513\u0503\u0506\u04f2\u0515\u0528\u051a\u04f5\u0530\u0508\u0508\u04f7\u0534\u0531\u0539\u051b\u0520\u0526\u0545\u0505\u0546\u0549\u0510\u0511",
                                (byte) 88, 67);
                        encodedTable[18] = Cipher15.decode(
                                "\u058b\u0576\u058d\u058f\u058e\u055d\u0563\u056b\u0587\u0551\u0592\u0596\u0563\u0558\u0572\u057d\u055b\u059b\u057a\u0571\u0571\u0582\u0561\u0582\u0585\u057e\u057a\u0578\u0563\u0593\u056a\u05a0\u058b\u0566\u0581\u056a\u05ac\u05a0\u056d\u05b3\u057e\u058e\u05a5\u057c",
                                (byte) 88, 69);
                        encodedTable[19] = Cipher12.unshift(
                                "\u0199\u017c\u0186\u0193\u01aa\u0164\u017d\u01ac\u0170\u019f\u017e\u0177",
                                (byte) 88, 66);
                        break;
                    }
                    case 1: {
                        encodedTable[0] = StringDecoderE.unshift(
                                "\u0182\u0197\u0177\u016b\u0182\u0196\u01a3\u01b0\u0189\u016f\u01a2\u016c\u016e\u01a8\u017f\u0198\u01b9\u0181\u018a\u0196\u0191\u0179\u0189\u01a8\u01b7\u01a2\u0198\u01ab\u01a3\u01c2\u019f\u0193\u01c4\u017b\u019a\u019d\u0189\u01ac\u01aa\u01ab\u018f\u01c1\u01d0\u0197",
                                (byte) 88, 66);
                        encodedTable[1] = Cipher15.unmask(
                                "\u0190\u017c\u017a\u01ac\u017e\u019c\u0167\u01a3\u0199\u01ae\u01b3\u0165\u01b0\u016d\u0183\u018c\u01a3\u01b3\u01ae\u0183\u01a8\u01bb\u0182\u0183",
                                (byte) 88, 65);
                        encodedTable[2] = ByteStringDecoder.unwrap(
                                "\u0508\u0516\u04f5\u050c\u0536\u050f\u050f\u050d\u053c\u0538\u0520\u052e\u051d\u0521\u050c\u0542\u051d\u04f9\u0530\u0508\u0532\u0549\u0510\u0511",
                                (byte) 88, 68);
                        encodedTable[3] = Cipher3.reveal(
                                "\u055f\u056d\u054c\u0563\u058d\u0566\u0566\u0564\u0593\u058f\u0577\u0578\u0573\u058d\u056d\u058d\u055a\u0595\u057a\u056b\u056e\u059f\u059a\u059c\u058d\u059d\u056f\u0576\u0577\u0573\u058b\u05a6",
                                (byte) 88, 70);
                        encodedTable[4] = Cipher7.unmask(
                                "\u017a\u0188\u0167\u017e\u01a8\u0181\u0181\u017f\u01ae\u01aa\u019b\u01b4\u0172\u0182\u01ac\u016e\u018c\u019a\u01b9\u0183\u01a4\u017c\u01b5\u01bf\u01b5\u0179\u019c\u019c\u019a\u01ad\u0194\u019a",
                                (byte) 88, 65);
                        encodedTable[5] = ErrorTextDecoder.reveal(
                                "\u0584\u056e\u057e\u0562\u056e\u0587\u058d\u0574\u0592\u0550\u0560\u058b\u058a\u0576\u0593\u0588\u0570\u0591\u058b\u05a0\u058a\u055f\u05a0\u057f\u059d\u0580\u05a3\u0580\u05a6\u0583\u0576\u056c",
                                (byte) 88, 70);
                        encodedTable[6] = Cipher7.unshift(
                                "\u017d\u0175\u01ab\u0181\u018a\u017a\u016b\u01b0\u01a4\u019e\u0170\u0193\u0182\u019d\u0196\u0175\u0171\u01a8\u018e\u01b0\u016e\u0176\u0187\u01b5\u01bb\u01aa\u019a\u0191\u0182\u019e\u01a0\u01c1",
                                (byte) 88, 66);
                        encodedTable[7] = ProtocolTextDecoder.unscramble(
                                "\u04ff\u0531\u052e\u052a\u0506\u0511\u0518\u050f\u052f\u051f\u0532\u0532\u050b\u0516\u0520\u0545\u04ff\u0534\u0518\u0540\u0501\u054a\u0529\u053a\u053b\u0549\u054f\u050b\u050a\u0546\u051d\u0536",
                                (byte) 88, 67);
                        encodedTable[8] = SourceFilterKeys.decode(
                                "\u0586\u0558\u0546\u0569\u0579\u055d\u057c\u0595\u057d\u0586\u0592\u0565\u0553\u0584\u0590\u058f\u0572\u058c\u0598\u058b\u0597\u058c\u058f\u055e\u059d\u0597\u05a1\u0595\u0599\u0589\u0588\u0575",
                                (byte) 88, 69);
                        encodedTable[9] = ProtocolStrings.reveal(
                                "\u0589\u0583\u058b\u0579\u0586\u0587\u0581\u0580\u0585\u0577\u058b\u058d\u0564\u0592\u0595\u0554\u0569\u055a\u0557\u058f\u0573\u0574\u057d\u05a1\u0590\u05a7\u05a0\u0575\u059f\u05a8\u059d\u0582",
                                (byte) 88, 70);
                        encodedTable[10] = StringDecoderB.unscramble(
                                "\u0500\u0511\u052f\u0519\u0515\u04f8\u0504\u0507\u0538\u050e\u0511\u04f7\u050a\u051b\u0538\u053f\u04fe\u04fe\u0526\u0548\u0504\u0523\u0510\u0511",
                                (byte) 88, 67);
                        encodedTable[11] = Cipher3.unscramble(
                                "\u052c\u050e\u0524\u0524\u04f1\u0535\u0515\u052e\u053b\u04f1\u04ff\u04f3\u0532\u04fb\u051d\u0511\u0506\u0523\u053c\u0546\u0540\u0549\u0510\u0511",
                                (byte) 88, 67);
                        encodedTable[12] = Cipher3.unshift(
                                "\u0173\u0165\u0178\u0197\u01a4\u0186\u01a8\u019d\u019f\u0187\u017e\u018f\u0186\u0186\u018d\u01b8\u01b3\u0189\u0199\u01ac\u016e\u01be\u0196\u01b8\u01ae\u01b1\u019e\u017e\u0198\u01b9\u0182\u01b4",
                                (byte) 88, 66);
                        encodedTable[13] = StringDecoderC3.decode(
                                "\u0547\u0579\u055e\u0567\u0565\u0582\u057b\u0566\u0596\u057e\u0550\u0591\u0577\u0557\u056e\u0573\u0589\u055e\u056a\u058d\u058e\u0574\u055b\u0593\u0591\u059d\u057d\u0592\u057d\u05a3\u05a0\u05a1",
                                (byte) 88, 69);
                        encodedTable[14] = Cipher22.unwrap(
                                "\u0531\u050e\u050a\u0536\u0537\u0523\u0505\u0519\u050c\u0511\u052d\u0534\u0520\u051f\u0521\u0520\u0505\u0534\u0504\u0526\u0518\u0513\u0510\u0511",
                                (byte) 88, 68);
                        encodedTable[15] = StringDecoderE.unmask(
                                "\u017d\u019e\u019e\u019b\u019b\u0196\u0176\u0189\u016e\u017e\u01ac\u01a9\u019c\u0181\u016e\u0195\u01ad\u0191\u0175\u0186\u01b5\u01b1\u01bb\u019d\u01bb\u01b8\u01bd\u0191\u01be\u0192\u01a0\u0180\u019f\u01bf\u01cb\u01be\u017e\u01ce\u01c5\u01c3\u01a4\u018c\u01cc\u0197",
                                (byte) 88, 65);
                        encodedTable[16] = StringDecoderC.unscramble(
                                "\u0524\u04f7\u04f5\u0518\u0523\u04f3\u050d\u050e\u051c\u050b\u0536\u051b\u053e\u0515\u050f\u04fb\u0523\u0514\u0520\u0536\u053b\u0507\u0529\u0520\u0505\u050d\u0550\u0508\u050f\u053b\u053d\u0529\u0516\u0530\u0511\u0550\u0514\u054f\u0526\u053a\u0515\u054a\u053c\u0525",
                                (byte) 88, 67);
                        encodedTable[17] = StringDecoderB2.decode(
                                "\u056a\u055a\u055d\u0549\u056c\u057f\u0571\u054c\u0587\u055f\u0562\u058b\u0553\u0555\u0559\u0564\u0589\u056b\u0589\u056c\u0575\u0590\u0567\u0568",
                                (byte) 88, 69);
                        encodedTable[18] = ProtocolTextDecoder.reveal(
                                "\u058b\u0576\u058d\u058f\u058e\u055d\u0563\u056b\u0587\u0551\u0592\u0596\u0563\u0558\u0572\u057d\u055b\u059b\u057a\u0571\u0571\u0582\u0561\u0582\u0585\u057e\u057a\u0578\u0563\u0593\u056a\u05a0\u05a7\u05ab\u0586\u05b0\u0582\u05a1\u05b3\u05a3\u0573\u058e\u05a9\u057c",
                                (byte) 88, 70);
                        encodedTable[19] = Cipher11.decode(
                                "\u0558\u0564\u055b\u055a\u054b\u0581\u0585\u054e\u0564\u0576\u0581\u055c",
                                (byte) 88, 69);
                        break;
                    }
                    case 2: {
                        encodedTable[0] = ProtocolStrings.decode(
                                "\u0567\u0548\u054d\u058a\u058a\u0568\u0571\u0562\u056b\u0564\u056a\u0594\u0599\u0576\u0554\u0566\u0571\u056e\u058b\u058d\u059e\u055a\u05a3\u055c\u05a5\u0563\u0577\u057b\u0581\u0593\u0582\u059f",
                                (byte) 88, 69);
                        break;
                    }
                    case 4: {
                        encodedTable[0] = ChannelTextDecoder.unmask(
                                "\u0165\u01a2\u0195\u01a7\u016b\u019b\u0179\u01a6\u0162\u0182\u018e\u0177",
                                (byte) 88, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable encryptStart) {
            throw sneakyThrow(encryptStart);
        }
    }

    /**
     * Clearing both fields makes isActive false. It also makes the next setCallback notify
     * handlers again, because it checks for deadline 0.
     */
    public void reset() {
        this.deadline = 0L;
        this.callback = null;
    }

    public String getKey() {
        return this.key;
    }

    public int getScore() {
        return this.score;
    }

    /**
     * This stores -1 rather than a time. markNow() is what records the current wall-clock time.
     */
    public void touch() {
        this.lastUpdate = lastUpdateCleared;
    }

    /**
     * flagResetValue is 0, so this clears the flag and the next checkFlag() returns true.
     */
    public void resetFlag() {
        this.flag.set(flagResetValue != 0);
    }

    /**
     * Field order in this text follows site0..site19. Each label is decrypted on the first
     * toString() and cached after that.
     */
    @Override
    public String toString() {
        String str9 = site0(site0Id, site0Key ^ site0Mask);
        long long15 = this.getLastUpdate();
        String result;
        result = str9 + long15;
        String str10 = site1(site1Id, site1Key ^ site1Mask);
        boolean boolean1 = this.flag.get();
        result += str10 + boolean1;
        String str11 = site2(site2Id, site2Key ^ site2Mask);
        String string2 = this.getKey();
        result += str11 + string2;
        String str12 = site3(site3Id & site3IdMask, site3Key);
        long long12 = this.lastS;
        result += str12 + long12;
        String str13 = site4(site4Id, site4Key ^ site4Mask);
        byte byte1 = this.getKind();
        result += str13 + byte1;
        String str14 = site5(site5Id, site5Key);
        int int2 = this.getScore();
        result += str14 + int2;
        String str15 = site6(site6Id, site6Key ^ site6Mask);
        byte byte2 = this.getFlags();
        result += str15 + byte2;
        String str16 = site7(site7Id, site7Key);
        String string3 = this.getName();
        result += str16 + string3;
        String str17 = site8(site8Id, site8Key ^ site8Mask);
        CallbackSlot consumer1 = this.getCallback();
        result += str17 + consumer1;
        String str18 = site9(site9Id, site9Key ^ site9Mask);
        long long13 = this.deadline;
        result += str18 + long13;
        String str19 = site10(site10Id, site10Key ^ site10Mask);
        boolean boolean2 = this.isEnabled();
        result += str19 + boolean2;
        String str20 = site11(site11Id, site11Key);
        ConnectionState connectionState1 = this.getState();
        result += str20 + connectionState1;
        String str21 = site12(site12Id, site12Key);
        Set<SessionHandler> set1 = this.handlers;
        result += str21 + set1;
        String str22 = site13(site13Id, site13Key ^ site13Mask);
        ResultHolder resultHolder1 = this.result;
        result += str22 + resultHolder1;
        String str23 = site14(site14Id, site14Key ^ site14Mask);
        long long14 = this.getTs();
        result += str23 + long14;
        String str24 = site15(site15Id & site15IdMask, site15Key);
        long long16 = this.lastA;
        result += str24 + long16;
        String str25 = site16(site16Id, site16Key ^ site16Mask);
        int int1 = this.hits;
        result += str25 + int1;
        String str26 = site17(site17Id, site17Key);
        long long17 = this.lastWrite;
        result += str26 + long17;
        String str27 = site18(site18Id, site18Key);
        AtomicInteger atomicInteger1 = this.counter;
        result += str27 + atomicInteger1;
        String str28 = site19(site19Id & site19IdMask, site19Key);
        AtomicBoolean atomicBoolean1 = this.flag;
        return result + str28 + atomicBoolean1;
    }

    /**
     * A gap of at least fastTimeout restarts hits at 1, and a shorter gap adds 1. For example,
     * with a 1000 ms timeout, calls at 5000, 5400 and 5900 give 1, 2, 3, and a call at 7000 gives
     * 1 again. lastA moves on every call.
     */
    public int updateHits(long timeMillis) {
        if (timeMillis - this.lastA >= BotConfig.fastTimeout.millis()) {
            this.hits = hitsStart;
        } else {
            this.hits += hitsStep;
        }
        this.lastA = timeMillis;
        return this.hits;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The first call after a gap of slowTimeout or more sets the counter to 1 and returns 1. Calls
     * within the window return 2, 3 and so on. lastWrite is updated on both paths, so the window
     * is measured from the most recent call.
     */
    public int nextCount(long timeMillis) {
        if (timeMillis - this.lastWrite >= BotConfig.slowTimeout.millis()) {
            this.lastWrite = timeMillis;
            this.counter.set(counterStart);
            return counterFirstResult;
        }
        this.lastWrite = timeMillis;
        return this.counter.incrementAndGet();
    }

    /**
     * A repeated key returns false and leaves score, time and kind untouched. string must be
     * non-null because equals is called on it.
     */
    public boolean update(String string, long long3) {
        if (string.equals(this.key)) {
            return keyUnchangedResult != 0;
        }
        // A change more than scoreWindow after the previous change restarts the score at 1. Closer
        // changes add 1 each, so three quick changes give 1, 2, 3.
        if (long3 - this.lastS > scoreWindow) {
            this.score = scoreStart;
        } else {
            this.score = this.score + scoreStep;
        }
        this.key = string;
        this.lastS = long3;
        // Any key change drops kind back to -1, the constructor's value, until setKind is called
        // again.
        this.kind = (byte) kindReset;
        return keyChangedResult != 0;
    }

    public void markNow() {
        this.lastUpdate = System.currentTimeMillis();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public long getTs() {
        return this.ts;
    }

    /**
     * Removing from a record that never had handlers does nothing.
     */
    synchronized void removeHandler(SessionHandler sessionHandler) {
        if (this.handlers != null) {
            this.handlers.remove(sessionHandler);
        }
    }

    /**
     * Handlers hear about a callback only when none was pending, either since construction or
     * since reset(). Replacing a pending callback just moves the deadline. consumer must be
     * non-null whenever handlers exist, because its label is read for each handler.
     */
    public void setCallback(CallbackSlot consumer, long timestamp) {
        if (this.deadline == 0L && this.handlers != null) {
            this.handlers.forEach(handler -> {
                ArgsFormatter formatter = ArgsFormatter.CALLBACK_SET;
                Object[] args = new Object[argCount];
                args[argIndex] = consumer.getLabel();
                handler.recordAddress(formatter.format(args));
            });
        }
        // The deadline is counted from the caller's timestamp, not from the current time, so
        // isActive must be given times on the same clock.
        this.deadline = timestamp + BotConfig.defaultTimeout.millis();
        this.callback = consumer;
    }

    public byte getKind() {
        return this.kind;
    }

    /**
     * getAndSet makes this atomic: exactly one caller gets true after construction or resetFlag(),
     * and everyone after that gets false until the next reset.
     */
    public boolean checkFlag() {
        if (!this.flag.getAndSet(flagSetValue != 0)) {
            return (checkFlagFirstResult & 1) != 0;
        }
        return (checkFlagRepeatResult & 1) != 0;
    }

    public CallbackSlot getCallback() {
        return this.callback;
    }

    /**
     * The holder is created on first request under the instance lock, so all callers share one
     * instance.
     */
    public synchronized ResultHolder getResult() {
        if (this.result == null) {
            this.result = new ResultHolder();
        }
        return this.result;
    }

    /**
     * This works the same way as CallSiteCache.pass, so a checked exception from static setup
     * reaches the caller unwrapped.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private static final class CallSiteCache {
        /**
         * Cells 0 and 2..20 hold the linked call sites of site0..site19, and cell 1 holds the
         * bootstrap handle, so there are 21 cells and any new site has to grow this array.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(21);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores a result only into an empty cell, and the value returned is read
         * back from the cell. When threads race, the first stored result wins and every caller
         * ends up with that one instance.
         */
        static CallSiteCache keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        /**
         * A failed link is cached like a success. Once linking fails for a cell, every later call
         * rethrows the same LinkageError and never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * This checks that the bootstrap returned a CallSite whose target type is exactly the
         * requested type in args[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in a BootstrapMethodError.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * This turns a reflective failure into the matching LinkageError subtype:
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
         * otherwise. A LinkageError cause is returned as-is. The new error's cause is the original
         * cause when there is one, and the exception itself when there isn't.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * This rethrows any throwable, checked ones included, without wrapping or declaring it. It
         * is written with a RuntimeException return type so callers can write "throw pass(t)" and
         * satisfy definite-return checks.
         */
        static <E extends Throwable> RuntimeException pass(Throwable t) throws E {
            throw (E) t;
        }
    }

    /**
     * All site0..site19 methods follow one pattern. Each links lazily into cell N+1 and then calls
     * invokeExact with (int, long). That requires the target's type to be exactly (int,
     * long)String, so changing either argument type makes every call throw
     * WrongMethodTypeException.
     */
    private static String site0(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * The handle to c() is looked up once and cached in cell 1. A lookup failure is converted by
     * failure() and cached, so every site fails the same way after that.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                                .findStatic(AddressRecordFactory.class, "c", bootstrapType()),
                        null);
            }
            catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * This must match c()'s parameter list exactly: (Lookup, String, MethodType) returning Object.
     * Otherwise findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This is the call type shared by all twenty sites. It must match what invokeExact is called
     * with in site0..site19.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site1(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site2(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site3(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site4(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site5(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site6(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site7(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site8(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site9(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site10(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site11(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site12(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site13(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site14(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(15,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site15(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(16,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site16(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(17,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site17(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(18,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site18(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(19,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String site19(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(20,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
}
