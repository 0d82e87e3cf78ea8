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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClientProbe {
    private static int cfgInt001;
    private static long cfgLong002;
    /**
     * Position in nextLabel()'s cycle. It starts at 0 and returns to 0 after reaching 8.
     */
    private byte phase;
    private static int cfgInt003;
    private static int cfgInt004;
    private static int cfgInt005;
    private static double cfgDouble006;
    private static long cfgLong007;
    private static int cfgInt008;
    private static int cfgInt009;
    private static long cfgLong010;
    private static int cfgInt011;
    private static int cfgInt012;
    private static int cfgInt013;
    private static int cfgInt014;
    private static int cfgInt015;
    private static int cfgInt016;
    private static int cfgInt017;
    private static int cfgInt018;
    private static int cfgInt019;
    private static long cfgLong020;
    private static long cfgLong021;
    private static long cfgLong022;
    private static int cfgInt023;
    private static int cfgInt024;
    private static long cfgLong025;
    /**
     * 40960 rotated right by 11 bits is 20. cfgInt156 and cfgInt103 are also 20, so the three slot
     * arrays have the same length, one more than rotate()'s wrap point of 19.
     */
    private static int cfgInt026 = (40960 >>> 75 | 40960 << -75) & ~0;
    private static int cfgInt027;
    private static int cfgInt028;
    private static int cfgInt029;
    private final AtomicIntegerArray hitsByIndex;
    private final AtomicInteger retryCount;
    private static long cfgLong030;
    private static int cfgInt031;
    private static int cfgInt032;
    private static long cfgLong033;
    private static long cfgLong034;
    private static int cfgInt035;
    private static int cfgInt036;
    private static long cfgLong037;
    private static int cfgInt038;
    private static int cfgInt039;
    private static long cfgLong040;
    private static long cfgLong041;
    private static long cfgLong042;
    private static long cfgLong043;
    private static int cfgInt044;
    private static int cfgInt045;
    private static int cfgInt046;
    private static int cfgInt047;
    private static long cfgLong048;
    private static int cfgInt049;
    private static int cfgInt050;
    /**
     * Base64 ciphertext per slot. decodedStrings caches a()'s result at the same index.
     */
    private static String[] encodedStrings;
    private final AtomicInteger missCount;
    private static int cfgInt052;
    private static int cfgInt053;
    private static int cfgInt054;
    private static int cfgInt055;
    private static int cfgInt056;
    private static int cfgInt057;
    private static int cfgInt058;
    private static int cfgInt059;
    private static int cfgInt060;
    private static long cfgLong061;
    private static int cfgInt062;
    private static long cfgLong063;
    private static int cfgInt064;
    private static long cfgLong065;
    private static long cfgLong066;
    private static String[] decodedStrings;
    private static long cfgLong068;
    private static int cfgInt069;
    private static int cfgInt070;
    private static long cfgLong071;
    private static long cfgLong072;
    private static int cfgInt073;
    private static int cfgInt074;
    private static int cfgInt075;
    private static long cfgLong076;
    private static long cfgLong077;
    private static int cfgInt078;
    private static int cfgInt079;
    private static int cfgInt080;
    private static long cfgLong081;
    private static long cfgLong082;
    private static int cfgInt083;
    private static int cfgInt084;
    private static int cfgInt085;
    private static int cfgInt086;
    private static int cfgInt087;
    private static int cfgInt088;
    private static long cfgLong089;
    private static int cfgInt090;
    private static int cfgInt091;
    private static int cfgInt092;
    private static int cfgInt093;
    private static int cfgInt094;
    private static int cfgInt095;
    private static int cfgInt096;
    private static int cfgInt097;
    private static long cfgLong098;
    private static long cfgLong099;
    private static int cfgInt100;
    private static int cfgInt101;
    private static int cfgInt102;
    private static int cfgInt103;
    private static int cfgInt104;
    private static long cfgLong105;
    private static int cfgInt106;
    private static long cfgLong107;
    private static int cfgInt108;
    private static int cfgInt109;
    private static int cfgInt110;
    private static int cfgInt111;
    private static long cfgLong112;
    private static int cfgInt113;
    private static int cfgInt114;
    private static long cfgLong115;
    private static int cfgInt116;
    private static int cfgInt117;
    private static int cfgInt118;
    private static long cfgLong119;
    private static long cfgLong120;
    private static int cfgInt121;
    private static int cfgInt122;
    private static int cfgInt123;
    private static int cfgInt124;
    private static int cfgInt125;
    private static long cfgLong126;
    private static long cfgLong127;
    private static int cfgInt128;
    private static int cfgInt129;
    private static int cfgInt130;
    private static int cfgInt131;
    private static long cfgLong132;
    private static int cfgInt133;
    private static int cfgInt134;
    private static long cfgLong135;
    private static int cfgInt136;
    private static long cfgLong137;
    private static long cfgLong138;
    private static int cfgInt139;
    private static int cfgInt140;
    private static int cfgInt141;
    private static long cfgLong142;
    private static long cfgLong143;
    private static long cfgLong144;
    private static int cfgInt145;
    private static int cfgInt146;
    private static long cfgLong147;
    private static long cfgLong148;
    private static long cfgLong149;
    private static long cfgLong150;
    private static int cfgInt151;
    private static int cfgInt152;
    private static int cfgInt153;
    private static long cfgLong154;
    private static long cfgLong155;
    private static int cfgInt156 = Integer.reverse(671088640);
    private static int cfgInt157;
    private static long cfgLong158;
    private static long cfgLong159;
    private static int cfgInt160;
    private static long cfgLong161;
    private static int cfgInt162;
    private static int cfgInt163;
    private String primaryText;
    /**
     * Millis of the last switch to a connectionCheck state, also stamped by setState(); 0 until
     * then.
     */
    private long lastConnTime;
    private final AtomicInteger pingCount;
    private final AtomicInteger hitCount;
    private final AtomicIntegerArray missesByIndex;
    private final AtomicLong missTotal;
    private final AtomicInteger dropCount;
    private final AtomicInteger peakCount;
    /**
     * Window total, cleared by begin() and by snapshot()'s log line. hitCount is the per-cycle
     * count cleared by rotate().
     */
    private final AtomicLong hitTotal = new AtomicLong();
    private final AtomicLong dropTotal;
    private final AtomicIntegerArray dropsByIndex;
    private final AtomicInteger failCount;
    private final AtomicInteger burstCount;
    private final AtomicInteger joinCount;
    private final AtomicInteger timeoutCount;
    private final AtomicInteger slowCount;
    /**
     * Reset by rotate() at each wrap.
     */
    private final RateLimiter limiter;
    private long lastStateTime;
    /**
     * begin() and setState() must not be given null, because the check methods read fields of
     * state directly.
     */
    private AntiBotState state = AntiBotState.NONE;
    /**
     * Null until the first snapshot(). isStable() treats null as not stable.
     */
    private StatsSnapshot lastSnapshot;
    private String secondaryText;
    private String tertiaryText;
    private long snapshotTime;
    /**
     * Current slot in the three per-slot arrays, 0 to 19. Only rotate() changes it; record*
     * methods read it without the lock.
     */
    private byte index;

    static {
        // Every value here comes from constant expressions. Int shifts use only the low 5 bits of
        // the count, so x >>> n | x << -n rotates right by n mod 32. For example, 1048576 rotated
        // right by 116 mod 32 = 20 is 1. Integer.reverse mirrors the bits, so
        // reverse(Integer.MIN_VALUE) is 1 and reverse(0) is 0.
        cfgInt103 = Integer.reverse(671088640);
        cfgInt096 = 0 >>> 21 | 0 << ~21 + 1;
        cfgLong143 = Long.reverse(6275201847427400934L);
        cfgInt060 = Integer.reverse(Integer.MIN_VALUE);
        cfgLong037 = Long.reverse(6275201847427400934L);
        cfgInt032 = 2 >>> 96 | 2 << ~96 + 1;
        cfgLong081 = Long.reverse(6275201847427400934L);
        cfgInt054 = (1048576 >>> 116 | 1048576 << ~116 + 1) & ~0;
        cfgInt079 = Integer.reverse(Integer.MIN_VALUE);
        cfgInt092 = 0 >>> 101 | 0 << -101;
        cfgInt080 = 32 >>> 101 | 32 << -101;
        cfgInt123 = 65536 >>> 176 | 65536 << -176;
        cfgInt091 = Integer.reverse(0);
        cfgInt008 = Integer.reverse(Integer.MIN_VALUE);
        cfgInt093 = Integer.reverse(0);
        cfgInt064 = Integer.reverse(Integer.MIN_VALUE);
        cfgInt005 = Integer.reverse(0);
        cfgInt078 = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63;
        cfgInt074 = Integer.reverse(-1073741824);
        cfgLong126 = Long.reverse(-7992201772082330394L);
        cfgLong135 = Long.reverse(-4179340454199820288L);
        cfgInt139 = 1048576 >>> 18 | 1048576 << -18;
        cfgLong154 = Long.reverse(-7992201772082330394L);
        cfgLong144 = Long.reverse(-4179340454199820288L);
        cfgInt038 = (160 >>> 37 | 160 << ~37 + 1) & ~0;
        cfgInt044 = Integer.reverse(-1);
        cfgLong161 = Long.reverse(6275201847427400934L);
        cfgInt009 = 6 >>> 32 | 6 << -32;
        cfgLong063 = Long.reverse(-7992201772082330394L);
        cfgLong007 = Long.reverse(-4179340454199820288L);
        cfgInt108 = (0 >>> 251 | 0 << ~251 + 1) & ~0;
        cfgInt011 = Integer.reverse(-536870912);
        cfgInt129 = Integer.reverse(-1);
        cfgLong138 = Long.reverse(6275201847427400934L);
        cfgInt039 = (0 >>> 21 | 0 << ~21 + 1) & ~0;
        cfgInt128 = (4096 >>> 137 | 4096 << -137) & ~0;
        cfgLong020 = Long.reverse(-7992201772082330394L);
        cfgLong112 = Long.reverse(-4179340454199820288L);
        cfgInt053 = 0 >>> 119 | 0 << -119;
        cfgInt084 = Integer.reverse(-1879048192);
        cfgLong040 = Long.reverse(-7992201772082330394L);
        cfgLong043 = Long.reverse(-4179340454199820288L);
        cfgInt014 = (160 >>> 68 | 160 << ~68 + 1) & ~0;
        cfgInt122 = (-1 >>> 235 | -1 << -235) & ~0;
        cfgLong061 = Long.reverse(6275201847427400934L);
        cfgInt062 = 369098752 >>> 57 | 369098752 << -57;
        cfgInt035 = Integer.reverse(-1);
        cfgLong068 = Long.reverse(6275201847427400934L);
        cfgInt104 = Integer.reverse(805306368);
        cfgInt117 = Integer.reverse(-1);
        cfgLong150 = Long.reverse(6275201847427400934L);
        cfgInt004 = Integer.reverse(-1342177280);
        cfgLong072 = Long.reverse(-7992201772082330394L);
        cfgLong132 = Long.reverse(-4179340454199820288L);
        cfgInt157 = Integer.reverse(1879048192);
        cfgLong077 = Long.reverse(-7992201772082330394L);
        cfgLong089 = Long.reverse(-4179340454199820288L);
        cfgInt058 = Integer.reverse(-268435456);
        cfgLong120 = Long.reverse(-7992201772082330394L);
        cfgLong034 = Long.reverse(-4179340454199820288L);
        cfgInt097 = Integer.reverse(671088640);
        cfgInt095 = 524288 >>> 243 | 524288 << -243;
        cfgInt029 = Integer.reverse(0);
        cfgInt018 = 4980736 >>> 50 | 4980736 << ~50 + 1;
        cfgInt056 = 0 >>> 82 | 0 << -82;
        cfgInt015 = 0 >>> 182 | 0 << -182;
        cfgInt101 = 0 >>> 146 | 0 << -146;
        cfgInt001 = Integer.reverse(0);
        cfgInt088 = 0 >>> 191 | 0 << ~191 + 1;
        cfgInt052 = (0 >>> 2 | 0 << -2) & ~0;
        cfgInt046 = 0 >>> 192 | 0 << -192;
        cfgInt125 = Integer.reverse(0);
        cfgInt087 = Integer.reverse(0);
        cfgInt016 = Integer.reverse(0);
        cfgInt031 = Integer.reverse(0);
        cfgInt083 = Integer.reverse(0);
        cfgInt045 = Integer.reverse(0);
        cfgInt114 = 0 >>> 11 | 0 << ~11 + 1;
        cfgInt163 = (262144 >>> 114 | 262144 << -114) & ~0;
        cfgInt102 = Integer.reverse(Integer.MIN_VALUE);
        cfgInt153 = 0 >>> 231 | 0 << -231;
        cfgInt050 = Integer.reverse(0);
        cfgInt151 = 0 >>> 93 | 0 << -93;
        cfgInt003 = (0 >>> 202 | 0 << -202) & ~0;
        cfgInt024 = 2048 >>> 203 | 2048 << ~203 + 1;
        cfgInt019 = (0 >>> 101 | 0 << -101) & ~0;
        cfgInt110 = Integer.reverse(Integer.MIN_VALUE);
        cfgInt136 = Integer.reverse(0);
        cfgInt027 = Integer.reverse(671088640);
        cfgInt140 = Integer.reverse(Integer.MIN_VALUE);
        cfgInt090 = (0 >>> 140 | 0 << -140) & ~0;
        cfgInt049 = 671088640 >>> 89 | 671088640 << -89;
        cfgInt146 = (8388608 >>> 151 | 8388608 << ~151 + 1) & ~0;
        cfgInt070 = 0 >>> 225 | 0 << -225;
        cfgInt059 = Integer.reverse(Integer.MIN_VALUE);
        cfgInt131 = 0 >>> 61 | 0 << -61;
        cfgInt160 = (16384 >>> 142 | 16384 << ~142 + 1) & ~0;
        cfgInt109 = Integer.reverse(0);
        cfgInt100 = Integer.reverse(Integer.MIN_VALUE);
        cfgInt111 = Integer.reverse(0);
        cfgDouble006 = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        cfgInt075 = Integer.reverse(134217728);
        cfgLong099 = Long.reverse(-7992201772082330394L);
        cfgLong033 = Long.reverse(-4179340454199820288L);
        cfgInt133 = (142606336 >>> 55 | 142606336 << -55) & ~0;
        cfgInt145 = Integer.reverse(-1);
        cfgLong098 = Long.reverse(6275201847427400934L);
        cfgInt094 = Integer.reverse(1207959552);
        cfgLong159 = Long.reverse(-7992201772082330394L);
        cfgLong137 = Long.reverse(-4179340454199820288L);
        cfgInt047 = Integer.reverse(-939524096);
        cfgLong105 = Long.reverse(6275201847427400934L);
        cfgInt013 = Integer.reverse(671088640);
        cfgLong041 = Long.reverse(6275201847427400934L);
        cfgInt124 = -1610612734 >>> 189 | -1610612734 << ~189 + 1;
        cfgInt069 = Integer.reverse(-1);
        cfgLong065 = Long.reverse(6275201847427400934L);
        cfgInt086 = Integer.reverse(1744830464);
        cfgLong119 = Long.reverse(-7992201772082330394L);
        cfgLong148 = Long.reverse(-4179340454199820288L);
        cfgInt017 = Integer.reverse(-402653184);
        cfgLong149 = Long.reverse(-7992201772082330394L);
        cfgLong076 = Long.reverse(-4179340454199820288L);
        cfgInt152 = Integer.reverse(402653184);
        cfgLong010 = Long.reverse(-7992201772082330394L);
        cfgLong002 = Long.reverse(-4179340454199820288L);
        cfgInt012 = Integer.reverse(-1744830464);
        cfgLong071 = Long.reverse(6275201847427400934L);
        cfgInt121 = Integer.reverse(1476395008);
        cfgLong042 = Long.reverse(-7992201772082330394L);
        cfgLong127 = Long.reverse(-4179340454199820288L);
        cfgInt055 = (-2147483635 >>> 95 | -2147483635 << -95) & ~0;
        cfgLong115 = Long.reverse(-7992201772082330394L);
        cfgLong158 = Long.reverse(-4179340454199820288L);
        cfgInt162 = (57344 >>> 11 | 57344 << ~11 + 1) & ~0;
        cfgInt028 = -1 >>> 222 | -1 << -222;
        cfgLong082 = Long.reverse(6275201847427400934L);
        cfgInt036 = (950272 >>> 111 | 950272 << ~111 + 1) & ~0;
        cfgInt085 = Integer.reverse(-1);
        cfgLong066 = Long.reverse(6275201847427400934L);
        cfgInt023 = 31457280 >>> 212 | 31457280 << -212;
        cfgLong048 = Long.reverse(6275201847427400934L);
        cfgInt073 = Integer.reverse(-134217728);
        cfgInt130 = Integer.reverse(-1);
        cfgLong021 = Long.reverse(6275201847427400934L);
        cfgInt057 = Integer.reverse(67108864);
        cfgInt106 = (-1 >>> 66 | -1 << ~66 + 1) & ~0;
        cfgLong155 = Long.reverse(6275201847427400934L);
        cfgInt113 = Integer.reverse(-2080374784);
        cfgLong142 = Long.reverse(6275201847427400934L);
        cfgInt118 = (536870914 >>> 28 | 536870914 << ~28 + 1) & ~0;
        cfgLong022 = Long.reverse(-7992201772082330394L);
        cfgLong147 = Long.reverse(-4179340454199820288L);
        cfgInt141 = Integer.reverse(-1006632960);
        cfgLong107 = Long.reverse(-7992201772082330394L);
        cfgLong030 = Long.reverse(-4179340454199820288L);
        cfgInt116 = 2359296 >>> 48 | 2359296 << -48;
        cfgInt134 = 9437184 >>> 210 | 9437184 << ~210 + 1;
        // Both tables hold 36 entries (cfgInt116 and cfgInt134 are 36). They must be allocated
        // before initStrings() writes into encodedStrings.
        decodedStrings = new String[cfgInt116];
        encodedStrings = new String[cfgInt134];
        initStrings();
    }

    /**
     * Starts a reporting window: records its start time and zeroes the three totals. Per-cycle
     * counters and peakCount are left as they are.
     */
    public synchronized void begin(AntiBotState state) {
        this.state = state;
        this.snapshotTime = System.currentTimeMillis();
        this.hitTotal.set(0L);
        this.missTotal.set(0L);
        this.dropTotal.set(0L);
    }

    public String getSecondaryText() {
        return this.secondaryText;
    }

    // Decodes and caches entry `slot` of the string table with a DES key derived from `key`.
    private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // slot and key must be the pair the entry was encrypted with; nothing here checks that. A
        // different key yields a different DES key for the whole slot.
        long seed = key ^ 0x63L ^ 0x7b100f2f2de36c2dL;
        // Results are cached per slot. The null check and the store are not under a lock, so two
        // first callers can both decrypt the same slot; with the same key both store the same
        // text.
        if (decodedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (58 + 10), (byte) (28 + 41),
                        (byte) (21 + 62), (byte) (26 + 21), (byte) (45 + 22), (byte) (61 + 5), (byte) (42 + 25),
                        (byte) (29 + 18), (byte) (50 + 30), (byte) (29 + 46), (byte) (62 + 5), (byte) (76 + 7), 53, 80,
                        (byte) (88 + 9), (byte) (43 + 57), (byte) (40 + 60), (byte) (49 + 56), (byte) (66 + 44),
                        (byte) (13 + 90)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (4 + 65), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown unchecked. Nothing is
                // cached, so the next call tries again.
                throw new RuntimeException(Cipher10.unmask("\u010e\u011b\u011a\u00dd\u011d\u0119\u0114\u011d\u0128\u0117\u00e4\u0117\u0125\u012c\u0122\u011c\u012a\u0130\u00ec\u0480\u0479\u0488\u0489\u0483\u048a\u0464\u0483\u048e\u047a\u0481\u048a\u048e\u045e\u0489",
                        (byte) 22, 66));
            }
            // The 64-bit seed is split big-endian into the 8 key bytes. Byte i is (seed << 8i) >>>
            // 56, so seed 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is 8 bytes, the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // encodedStrings[slot] must hold Base64 text, or the decoder throws
            // IllegalArgumentException. A slot outside 0..35 throws
            // ArrayIndexOutOfBoundsException.
            decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[slot])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[slot];
    }

    /**
     * Fills encodedStrings with the Base64 ciphertext that a() later decrypts on first use of each
     * slot. Entries stay encrypted here.
     */
    private static void initStrings() {
        try {
            cfgLong025 = 7431101617543293065L;
            long key = cfgLong025 ^ 0x7b100f2f2de36c2dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), 69, (byte) (10 + 73),
                    (byte) (34 + 13), (byte) (36 + 31), (byte) (7 + 59), (byte) (9 + 58), (byte) (25 + 22),
                    (byte) (5 + 75), (byte) (57 + 18), (byte) (33 + 34), (byte) (27 + 56), (byte) (20 + 33),
                    (byte) (56 + 24), (byte) (71 + 26), 100, (byte) (98 + 2), (byte) (85 + 20), (byte) (102 + 8),
                    (byte) (54 + 49)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (41 + 28),
                    (byte) (23 + 60)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    // Case 0 fills all 36 slots, 0 through 35, matching the array length.
                    case 0:
                        encodedStrings[0] = TextVault.reveal("\u054a\u055a\u0528\u0510\u052a\u0541\u053f\u0532\u051e\u054d\u055f\u052a",
                                (byte) 38, 70);
                        encodedStrings[1] = TextMask.unscramble("\u048f\u049f\u046d\u0455\u046f\u0486\u0484\u0477\u0463\u0492\u04a4\u046f",
                                (byte) 38, 67);
                        encodedStrings[2] = TextShift.unwrap("\u048f\u049f\u046d\u0455\u046f\u0486\u0484\u0477\u0463\u0492\u04a4\u046f",
                                (byte) 38, 68);
                        encodedStrings[3] = StringDecoderB.restore("\u0549\u052e\u051d\u0553\u051f\u052b\u053c\u055e\u054c\u055e\u0557\u052a",
                                (byte) 38, 69);
                        encodedStrings[4] = TextScrambler.restore("\u0537\u051b\u0525\u051b\u0550\u052e\u054e\u054a\u055f\u0533\u055b\u052a",
                                (byte) 38, 69);
                        encodedStrings[5] = TextCodec.decode("\u011d\u00fb\u0115\u010f\u0139\u0106\u0133\u010b\u011c\u012b\u0138\u0113",
                                (byte) 38, 65);
                        encodedStrings[6] = TextScrambler.unmask("\u0131\u0113\u0120\u0147\u013f\u0125\u0137\u0128\u011f\u0129\u0144\u0113",
                                (byte) 38, 66);
                        encodedStrings[7] = TextCipher.decode("\u0131\u0113\u0120\u0147\u013f\u0125\u0137\u0128\u011f\u0129\u0144\u0113",
                                (byte) 38, 65);
                        encodedStrings[8] = TextRotor.unscramble("\u0499\u046e\u048e\u047e\u047c\u0493\u0483\u0495\u0478\u0464\u0498\u04ab\u0462\u0498\u04ac\u04a7\u0466\u04af\u0493\u047b\u0487\u04b6\u04b1\u0481\u04ae\u04b4\u04bb\u04a9\u048d\u04a9\u04b6\u0476",
                                (byte) 38, 67);
                        encodedStrings[9] = TextShift.unscramble("\u047a\u045d\u047d\u0498\u0494\u045b\u049c\u047b\u049e\u04a0\u0461\u046a\u049e\u048e\u0469\u04a2\u04ae\u048c\u0470\u0492\u046b\u049f\u04a0\u04a4\u04b8\u04a7\u0473\u0476\u0485\u0474\u0492\u0499",
                                (byte) 38, 67);
                        encodedStrings[10] = TextVault.decode("\u0132\u013a\u0143\u0140\u0132\u0105\u0123\u014c\u0117\u010b\u0125\u0122\u0109\u012e\u0133\u013e\u010c\u0148\u0142\u0141\u0133\u0141\u014c\u0158\u0145\u011a\u0114\u0137\u0137\u0151\u014d\u0134",
                                (byte) 38, 65);
                        encodedStrings[11] = TextLock.unmask("\u0122\u012e\u010f\u013e\u0117\u0111\u0120\u013e\u011c\u010b\u0148\u0113",
                                (byte) 38, 66);
                        encodedStrings[12] = TextKey.restore("\u0535\u0518\u0538\u0553\u054f\u0516\u0557\u0536\u0559\u055b\u051d\u054f\u0525\u0554\u0562\u0521\u052b\u052a\u052b\u055d\u052d\u0567\u053a\u0545\u0565\u055c\u0569\u055f\u0574\u0538\u0542\u0559",
                                (byte) 38, 69);
                        encodedStrings[13] = TextSeal.decode("\u011e\u0101\u0121\u013c\u0138\u00ff\u0140\u011f\u0142\u0144\u0108\u012d\u010d\u0141\u0145\u0112\u011c\u0120\u011f\u0127\u012b\u0144\u0135\u013b\u0116\u015b\u015d\u011c\u0159\u0131\u012a\u015a",
                                (byte) 38, 65);
                        encodedStrings[14] = TextVeil.decode("\u011d\u013d\u0131\u0144\u0136\u0147\u0146\u0120\u013e\u010b\u012f\u0149\u011a\u0151\u014e\u010f\u0128\u0124\u0152\u014a\u0149\u0121\u011e\u011f",
                                (byte) 38, 65);
                        encodedStrings[15] = TextWrap.decode("\u011c\u0141\u011a\u011a\u0136\u0148\u011f\u0149\u0109\u014b\u010d\u0113",
                                (byte) 38, 65);
                        encodedStrings[16] = TextFold.unwrap("\u0477\u0499\u049c\u0495\u0497\u048e\u047e\u0496\u04a0\u04a6\u04a5\u048a\u04a2\u046d\u047b\u0477\u0488\u049b\u046c\u0494\u04b0\u04a1\u0484\u0498\u04b4\u04b8\u0475\u0493\u04b7\u048d\u0487\u04b4\u0477\u0473\u047f\u049f\u04b3\u0481\u04b9\u0496\u0498\u0491\u04aa\u048f",
                                (byte) 38, 68);
                        encodedStrings[17] = TextFold.restore("\u0539\u0530\u0518\u052d\u0527\u0518\u0520\u0521\u0559\u0530\u0560\u0524\u055a\u0538\u0553\u0566\u053b\u0524\u0541\u0536\u0566\u0538\u0535\u0536",
                                (byte) 38, 69);
                        encodedStrings[18] = TextShift.decode("\u011f\u0135\u010f\u0117\u0102\u0116\u0137\u0114\u00fe\u013a\u014f\u013c\u0120\u013d\u0145\u012b\u0127\u012b\u0155\u012b\u012a\u0131\u011e\u011f",
                                (byte) 38, 65);
                        encodedStrings[19] = TextShift.restore("\u0524\u0552\u0548\u053b\u055c\u0552\u0557\u0533\u051f\u0524\u0525\u053c\u051e\u0528\u0552\u0526\u055b\u0522\u0561\u0548\u055e\u0526\u053a\u055b\u0565\u0562\u0535\u0541\u0529\u0579\u054a\u0562",
                                (byte) 38, 69);
                        encodedStrings[20] = TextSeal.unscramble("\u046e\u0469\u047f\u048f\u0490\u0457\u0475\u0461\u0481\u049a\u0482\u046f",
                                (byte) 38, 67);
                        encodedStrings[21] = TextMix.unwrap("\u0469\u0461\u0494\u045a\u048e\u0481\u04a1\u0487\u0491\u0477\u049c\u046f",
                                (byte) 38, 68);
                        encodedStrings[22] = TextCodec.restore("\u0543\u0553\u051b\u0556\u0530\u0537\u0513\u0514\u052b\u0530\u0539\u052a",
                                (byte) 38, 69);
                        encodedStrings[23] = TextSwap.unwrap("\u04a0\u048d\u0473\u0455\u049d\u0480\u047b\u0496\u0496\u0460\u0469\u046f",
                                (byte) 38, 68);
                        encodedStrings[24] = TextSeal.unmask("\u0100\u013f\u00fd\u0135\u0103\u0133\u00fc\u014b\u010a\u0128\u013c\u0113",
                                (byte) 38, 66);
                        encodedStrings[25] = TextXor.unwrap("\u046c\u0461\u045f\u0499\u0477\u046e\u0477\u045d\u0476\u0468\u047e\u046f",
                                (byte) 38, 68);
                        encodedStrings[26] = MessageKeys.decode("\u0119\u00fd\u013f\u0138\u0102\u0124\u011d\u0136\u00fe\u0118\u010d\u0113",
                                (byte) 38, 65);
                        encodedStrings[27] = TextSeal.unmask("\u011f\u0131\u0144\u012f\u0134\u0140\u0138\u014b\u0146\u012b\u013e\u011e\u010c\u013e\u0142\u0144\u0143\u0155\u0157\u0151\u0146\u0157\u011e\u011f",
                                (byte) 38, 66);
                        encodedStrings[28] = TextVault.decode("\u0136\u0120\u011a\u0143\u0149\u0119\u0117\u0116\u011b\u0122\u0116\u0119\u0150\u011d\u010b\u013b\u0114\u0129\u0115\u0124\u0143\u014e\u0157\u014e\u015d\u013c\u015e\u0159\u014d\u0137\u012e\u0152",
                                (byte) 38, 65);
                        encodedStrings[29] = TextWrap.unmask("\u0103\u012e\u0100\u0135\u0121\u0112\u0134\u0108\u0135\u010b\u0121\u013e\u0146\u0111\u0132\u0113\u010c\u011e\u0125\u010f\u014d\u0121\u011e\u011f",
                                (byte) 38, 66);
                        encodedStrings[30] = TextKey.unwrap("\u047a\u048a\u0470\u0471\u047d\u049b\u045f\u047a\u0468\u0492\u0477\u048a\u0496\u04a6\u0477\u047c\u04a2\u0468\u04a9\u04b2\u048e\u048d\u047a\u047b",
                                (byte) 38, 68);
                        encodedStrings[31] = TextScrambler.unscramble("\u0475\u046f\u0454\u0494\u0460\u047f\u0497\u0494\u0493\u04a9\u0461\u045d\u04a9\u046c\u0480\u047c\u046d\u0481\u04b2\u04ad\u0494\u047d\u047a\u047b",
                                (byte) 38, 67);
                        encodedStrings[32] = TextCodec.reveal("\u0513\u0534\u0539\u0553\u055e\u054c\u0555\u0533\u055e\u0545\u053f\u0523\u0548\u0521\u053c\u056a\u0524\u052b\u054d\u055f\u0549\u0538\u0535\u0536",
                                (byte) 38, 70);
                        encodedStrings[33] = TextMaze.unwrap("\u04a1\u047a\u048a\u0492\u0473\u0472\u045f\u0461\u049c\u0460\u0488\u0488\u045e\u048d\u0486\u0478\u04b0\u04ac\u0464\u046a\u047e\u04a3\u047a\u047b",
                                (byte) 38, 68);
                        encodedStrings[34] = TextSeal.unmask("\u0125\u010d\u0103\u0124\u0141\u00ff\u0140\u0135\u012a\u012e\u0106\u0117\u013e\u0150\u0124\u010e\u0127\u0111\u0131\u0147\u0118\u0131\u011e\u011f",
                                (byte) 38, 66);
                        encodedStrings[35] = TextMask.unmask("\u0131\u0145\u00fe\u0134\u0127\u0145\u014b\u012b\u0135\u0139\u0109\u0113",
                                (byte) 38, 66);
                        break;
                    case 1:
                        encodedStrings[0] = TextTwist.reveal("\u0556\u0545\u050f\u0537\u054d\u054d\u0562\u0518\u051d\u0520\u053d\u0563\u0531\u0553\u0547\u0554\u0558\u055d\u0535\u052c\u055e\u0548\u0535\u0536",
                                (byte) 38, 70);
                        encodedStrings[1] = TextXor.decode("\u012f\u0124\u0133\u0144\u0134\u0132\u0140\u0108\u00fe\u011b\u011b\u013a\u0123\u0126\u0153\u0140\u0143\u0136\u0116\u0151\u010a\u0131\u011e\u011f",
                                (byte) 38, 65);
                        encodedStrings[2] = TextScrambler.decode("\u010d\u0134\u0133\u0144\u0130\u0129\u0118\u0142\u0142\u0147\u0116\u0113",
                                (byte) 38, 65);
                        encodedStrings[3] = TextGuard.decode("\u0131\u011d\u0141\u011a\u0132\u013f\u0125\u00fd\u00fe\u011d\u0140\u0113",
                                (byte) 38, 65);
                        encodedStrings[4] = TextMix.restore("\u0539\u0546\u0532\u051b\u0536\u054c\u0537\u053f\u053a\u052e\u0553\u052a",
                                (byte) 38, 69);
                        encodedStrings[5] = TextRotor.restore("\u0511\u052d\u052b\u0535\u055a\u0552\u055b\u0537\u055b\u052d\u0531\u052a",
                                (byte) 38, 69);
                        encodedStrings[6] = TextMask.decode("\u0116\u011d\u0117\u0138\u0140\u0116\u0107\u0123\u012c\u011f\u010d\u0113",
                                (byte) 38, 65);
                        encodedStrings[7] = TextCodec.decode("\u0111\u013e\u013b\u0103\u0111\u00fb\u0124\u0134\u0140\u0109\u0116\u0113",
                                (byte) 38, 65);
                        encodedStrings[8] = TextScrambler.unscramble("\u0499\u046e\u048e\u047e\u047c\u0493\u0483\u0495\u0478\u0464\u0498\u04ab\u0462\u0498\u04ac\u04a7\u0466\u04af\u0493\u047b\u0487\u0471\u0482\u04b5\u04b5\u0499\u0474\u0474\u04a6\u04af\u049a\u0491",
                                (byte) 38, 67);
                        encodedStrings[9] = TextXor.decode("\u011e\u0101\u0121\u013c\u0138\u00ff\u0140\u011f\u0142\u0144\u0105\u010e\u0142\u0132\u010d\u0146\u0152\u0130\u0114\u0136\u010f\u0131\u0136\u0127\u0133\u0130\u0155\u013e\u0112\u013e\u0141\u0158\u013f\u0164\u0158\u0166\u015c\u0122\u015c\u0167\u0123\u0156\u0164\u0133",
                                (byte) 38, 65);
                        encodedStrings[10] = TextShuffle.decode("\u0132\u013a\u0143\u0140\u0132\u0105\u0123\u014c\u0117\u010b\u0125\u0122\u0109\u012e\u0133\u013e\u010c\u0148\u0142\u0141\u0133\u0133\u0119\u015a\u0127\u011a\u014a\u0148\u011c\u0150\u014e\u013a",
                                (byte) 38, 65);
                        encodedStrings[11] = TextCodec.decode("\u0139\u0123\u0110\u013d\u013e\u0128\u0107\u0146\u0108\u012b\u010d\u0113",
                                (byte) 38, 65);
                        encodedStrings[12] = StringDecoderB.reveal("\u0535\u0518\u0538\u0553\u054f\u0516\u0557\u0536\u0559\u055b\u051d\u054f\u0525\u0554\u0562\u0521\u052b\u052a\u052b\u055d\u052d\u0561\u055b\u0560\u0549\u0569\u0562\u0568\u0535\u0531\u0567\u0569",
                                (byte) 38, 70);
                        encodedStrings[13] = TextMix.reveal("\u0535\u0518\u0538\u0553\u054f\u0516\u0557\u0536\u0559\u055b\u051f\u0544\u0524\u0558\u055c\u0529\u0533\u0537\u0536\u053e\u0542\u055a\u055c\u0560\u0550\u0563\u0541\u0565\u053f\u0579\u0567\u054d",
                                (byte) 38, 70);
                        encodedStrings[14] = TextSwap.unmask("\u011d\u013d\u0131\u0144\u0136\u0147\u0146\u0120\u013e\u010b\u0137\u010c\u012c\u014c\u0131\u012a\u0114\u011f\u0132\u0138\u012a\u0127\u014e\u013c\u0139\u0132\u015d\u013d\u014a\u0158\u0160\u0151",
                                (byte) 38, 66);
                        encodedStrings[15] = TextFilter.decode("\u012d\u010e\u0126\u012f\u0144\u0131\u0126\u0147\u0108\u011d\u011a\u0113",
                                (byte) 38, 65);
                        encodedStrings[16] = TextMaze.restore("\u0532\u0554\u0557\u0550\u0552\u0549\u0539\u0551\u055b\u0561\u0560\u0545\u055d\u0528\u0536\u0532\u0543\u0556\u0527\u054f\u056b\u055c\u053f\u0553\u056f\u0573\u0530\u054e\u0572\u0548\u0542\u056f\u0555\u054b\u0545\u0548\u056e\u055d\u055c\u054a\u0554\u0583\u0577\u054a",
                                (byte) 38, 69);
                        encodedStrings[17] = TextVeil.restore("\u0539\u0530\u0518\u052d\u0527\u0518\u0520\u0521\u0559\u0530\u0562\u0552\u0557\u0564\u0556\u055f\u0543\u053a\u0549\u056d\u0547\u055e\u0535\u0536",
                                (byte) 38, 69);
                        encodedStrings[18] = TextPad.unscramble("\u047b\u0491\u046b\u0473\u045e\u0472\u0493\u0470\u045a\u0496\u04ab\u0469\u0489\u04a2\u047f\u0489\u047e\u0469\u049c\u0485\u047e\u04b3\u047a\u047b",
                                (byte) 38, 67);
                        encodedStrings[19] = TextScrambler.unmask("\u010d\u013b\u0131\u0124\u0145\u013b\u0140\u011c\u0108\u010d\u010e\u0125\u0107\u0111\u013b\u010f\u0144\u010b\u014a\u0131\u0147\u0114\u012d\u0154\u015d\u0147\u0154\u0131\u012e\u0157\u015c\u0143",
                                (byte) 38, 66);
                        encodedStrings[20] = TextSalt.reveal("\u0517\u0513\u0550\u051c\u051b\u0533\u0562\u0558\u0519\u0562\u053f\u051f\u0537\u0559\u0542\u054a\u0558\u054d\u0568\u0538\u0565\u0548\u0535\u0536",
                                (byte) 38, 70);
                        encodedStrings[21] = TextCipher.restore("\u054a\u053c\u053c\u0539\u0539\u054d\u051a\u052e\u055b\u0537\u0540\u0521\u0537\u0560\u0561\u0521\u0525\u0540\u0562\u0545\u0521\u0538\u0535\u0536",
                                (byte) 38, 69);
                        encodedStrings[22] = TextShuffle.unscramble("\u048e\u049b\u0491\u047b\u0456\u0480\u0477\u0479\u049c\u04a6\u0480\u048c\u04ad\u049c\u04aa\u047c\u048e\u0487\u046a\u04a1\u04ad\u04a3\u047a\u047b",
                                (byte) 38, 67);
                        encodedStrings[23] = TextWrap.restore("\u052d\u0531\u052a\u0531\u0533\u0554\u0542\u0537\u0553\u054f\u0540\u0559\u0567\u0569\u0540\u0534\u052a\u0555\u0526\u0548\u0545\u0548\u0535\u0536",
                                (byte) 38, 69);
                        encodedStrings[24] = TextBlend.unmask("\u00f6\u0141\u013c\u0133\u0122\u0149\u011c\u0134\u0137\u0106\u0118\u014c\u013e\u013d\u013e\u0123\u013c\u010c\u012c\u012e\u0125\u0131\u011e\u011f",
                                (byte) 38, 66);
                        encodedStrings[25] = TextWrap.decode("\u00ff\u0125\u0116\u0100\u0128\u0137\u0125\u0139\u0135\u014c\u012b\u012d\u012e\u010f\u0146\u0146\u013e\u0107\u0141\u0126\u0127\u0131\u011e\u011f",
                                (byte) 38, 65);
                        encodedStrings[26] = TextXor.unmask("\u0116\u012d\u0133\u0132\u0139\u0114\u011e\u0125\u0129\u013d\u014b\u014a\u0108\u011e\u0111\u013b\u0155\u010b\u0114\u0120\u0152\u0131\u011e\u011f",
                                (byte) 38, 66);
                        encodedStrings[27] = TextScrambler.unmask("\u011f\u0131\u0144\u012f\u0134\u0140\u0138\u014b\u0146\u012b\u013d\u0121\u0121\u014f\u0150\u014a\u013e\u0135\u010e\u0129\u0136\u0121\u011e\u011f",
                                (byte) 38, 66);
                        encodedStrings[28] = TextCloak.unwrap("\u0492\u047c\u0476\u049f\u04a5\u0475\u0473\u0472\u0477\u047e\u0472\u0475\u04ac\u0479\u0467\u0497\u0470\u0485\u0471\u0480\u049f\u04ad\u04a2\u0497\u0495\u0477\u04a9\u04af\u0490\u0495\u0496\u0491",
                                (byte) 38, 68);
                        encodedStrings[29] = TextMask.unwrap("\u045f\u048a\u045c\u0491\u047d\u046e\u0490\u0464\u0491\u0467\u047d\u04a7\u047e\u047a\u049c\u047a\u0479\u04a5\u049f\u0473\u0495\u04b2\u04a1\u0490\u0490\u04a9\u0483\u0494\u0478\u0486\u0499\u0498",
                                (byte) 38, 68);
                        encodedStrings[30] = TextCloak.restore("\u0535\u0545\u052b\u052c\u0538\u0556\u051a\u0535\u0523\u054d\u0531\u053e\u053b\u051e\u0556\u0523\u0558\u053e\u054a\u055a\u0537\u056e\u0535\u0536",
                                (byte) 38, 69);
                        encodedStrings[31] = TextShade.reveal("\u0530\u052a\u050f\u054f\u051b\u053a\u0552\u054f\u054e\u0564\u051c\u0535\u0532\u053e\u0554\u0560\u0542\u0561\u0545\u0548\u056c\u056e\u0535\u0536",
                                (byte) 38, 70);
                        encodedStrings[32] = TextShuffle.unmask("\u00fc\u011d\u0122\u013c\u0147\u0135\u013e\u011c\u0147\u012e\u0126\u0101\u0151\u0125\u0131\u0144\u010b\u014b\u0113\u012b\u0110\u0157\u011e\u011f",
                                (byte) 38, 66);
                        encodedStrings[33] = MessageKeys.restore("\u055c\u0535\u0545\u054d\u052e\u052d\u051a\u051c\u0557\u051b\u0542\u0551\u0531\u0540\u0548\u0561\u0535\u0561\u0535\u0524\u053f\u056e\u0535\u0536",
                                (byte) 38, 69);
                        encodedStrings[34] = TextKey.restore("\u053c\u0524\u051a\u053b\u0558\u0516\u0557\u054c\u0541\u0545\u051c\u051d\u0534\u0533\u0564\u053c\u0541\u0559\u0540\u0542\u0527\u055e\u0535\u0536",
                                (byte) 38, 69);
                        encodedStrings[35] = Cipher10.restore("\u051b\u055d\u052d\u053d\u0533\u053f\u0530\u0542\u051f\u0543\u0563\u052a",
                                (byte) 38, 69);
                        break;
                    case 2:
                        encodedStrings[0] = TextBlend.unmask("\u011f\u0135\u0104\u0143\u0142\u0138\u0140\u0149\u013d\u0127\u0140\u012b\u0139\u011d\u0152\u0125\u0126\u0124\u0116\u0158\u0121\u0147\u011e\u011f",
                                (byte) 38, 66);
                        break;
                    case 4:
                        encodedStrings[0] = TextVault.restore("\u054c\u052d\u0553\u0535\u054d\u0530\u0551\u0554\u0520\u0536\u0532\u0559\u0565\u0524\u0569\u055d\u0536\u056d\u0556\u0520\u056d\u0522\u0546\u0570\u0543\u0551\u0574\u054c\u0542\u0570\u0578\u054d",
                                (byte) 38, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Inside the static initializer, any non-Error that escapes becomes
            // ExceptionInInitializerError, and the class is unusable afterwards.
            throw rethrow(thrown);
        }
    }

    /**
     * Closes the window opened by begin(), returns it as a StatsSnapshot and logs a summary. It
     * shares the instance lock with begin(), rotate() and refreshTexts().
     */
    public synchronized StatsSnapshot snapshot(ConnectionEvent event) {
        LocalizedTimeSpan span = new LocalizedTimeSpan();

        long totalHits = this.hitTotal.get();
        // peakCount is read and reset to 0 in one step, so the next window tracks its own peak.
        int maxCPS = this.peakCount.getAndSet(cfgInt039);

        // When the previous snapshot is not enabled, its hit count is added to this one and its
        // peak competes with this one's.
        if (this.lastSnapshot != null) {
            if (!this.lastSnapshot.isEnabled()) {
                totalHits += this.lastSnapshot.getLastSeen();
                maxCPS = Math.max(maxCPS, this.lastSnapshot.getArgCount());
            }
        }

        // This uses totalHits as read above. The hitTotal logged below is read again by getAndSet,
        // so hits recorded in between appear in the log but not in the snapshot.
        this.lastSnapshot = new StatsSnapshot(this.snapshotTime, System.currentTimeMillis(), totalHits, maxCPS, this.state);
        // snapshotTime stays 0 until the next begin() sets a new start time.
        this.state = AntiBotState.NONE;
        this.snapshotTime = 0L;

        AttemptStore store = event.getListener2();

        ActionLog.log(concat0(cfgInt128, cfgLong020 ^ cfgLong112) + StringDecryptor.format(span, cfgInt053 != 0));

        // These getAndSet(0) calls are what clear hitTotal, missTotal and dropTotal. Dropping one
        // of these log lines would leave that total running on into the next window.
        ActionLog.log(concat1(cfgInt084, cfgLong040 ^ cfgLong043)
                + ValueFormatter.formatLong(this.hitTotal.getAndSet(0L)));

        ActionLog.log(concat2(cfgInt014 & cfgInt122, cfgLong061)
                + ValueFormatter.formatLong(maxCPS) + concat3(cfgInt062 & cfgInt035, cfgLong068));

        ActionLog.log(concat4(cfgInt104 & cfgInt117, cfgLong150)
                + ValueFormatter.formatLong(this.missTotal.getAndSet(0L)));

        ActionLog.log(concat5(cfgInt004, cfgLong072 ^ cfgLong132)
                + ValueFormatter.formatLong(this.dropTotal.getAndSet(0L)));

        ActionLog.log(concat6(cfgInt157, cfgLong077 ^ cfgLong089)
                + ValueFormatter.formatLong(store.getTotal()));

        // toString() runs after the three totals were cleared, so those totals show only what
        // arrived since.
        ActionLog.log(concat7(cfgInt058, cfgLong120 ^ cfgLong034) + this);

        return this.lastSnapshot;
    }

    /**
     * True when failCount is above DROP_LIMIT (cfgInt008 is 1, cfgInt093 is 0). failCount is
     * cleared only by rotate().
     */
    public boolean isLimited() {
        return (((this.failCount.get() > BotConfig.DROP_LIMIT.getInt()) ? cfgInt008 : cfgInt093) & 1) != 0;
    }

    public void recordFailure() {
        this.failCount.incrementAndGet();
    }

    /**
     * Each call advances phase by 1 (cfgInt078 is 1) and returns the label for the new phase.
     * Phases 1-2, 3-4 and 5-6 each share a label and 7 has its own. Phase 8 resets to 0
     * (cfgInt108) and returns a fifth label, so the pattern repeats every 8 calls. The method is
     * not synchronized, so concurrent callers can skip or repeat a phase.
     */
    public String nextLabel() {
        this.phase += cfgInt078;
        switch (this.phase) {
            case 1:
            case 2:
                return concat8(cfgInt074, cfgLong126 ^ cfgLong135);
            case 3:
            case 4:
                return concat9(cfgInt139, cfgLong154 ^ cfgLong144);
            case 5:
            case 6:
                return concat10(cfgInt038 & cfgInt044, cfgLong161);
            case 7:
                return concat11(cfgInt009, cfgLong063 ^ cfgLong007);
            default:
                this.phase = (byte) cfgInt108;
                return concat12(cfgInt011 & cfgInt129, cfgLong138);
        }
    }

    /**
     * The slot arrays are sized 20 to match rotate()'s wrap at 19.
     */
    public ClientProbe() {
        this.missTotal = new AtomicLong();
        this.dropTotal = new AtomicLong();
        this.peakCount = new AtomicInteger();
        this.hitsByIndex = new AtomicIntegerArray(cfgInt026);
        this.missesByIndex = new AtomicIntegerArray(cfgInt156);
        this.dropsByIndex = new AtomicIntegerArray(cfgInt103);
        this.hitCount = new AtomicInteger();
        this.retryCount = new AtomicInteger();
        this.slowCount = new AtomicInteger();
        this.timeoutCount = new AtomicInteger();
        this.missCount = new AtomicInteger();
        this.dropCount = new AtomicInteger();
        this.failCount = new AtomicInteger();
        this.burstCount = new AtomicInteger();
        this.pingCount = new AtomicInteger();
        this.joinCount = new AtomicInteger();

        // The three texts start from the string table, which the static initializer has filled
        // before any constructor runs. refreshTexts() later replaces them with slot sums.
        this.primaryText = concat13(cfgInt096, cfgLong143);
        this.secondaryText = concat14(cfgInt060, cfgLong037);
        this.tertiaryText = concat15(cfgInt032, cfgLong081);
        this.limiter = new RateLimiter();
    }

    public void recordPing() {
        this.pingCount.incrementAndGet();
    }

    /**
     * Returns true when no change is due: either the current state already has stateCheck, or no
     * more than STATE_CHECK_INTERVAL ms passed since lastStateTime (cfgInt080 is 1). Otherwise it
     * recomputes. On a stateCheck result it switches, stamps the time and returns true (cfgInt123
     * is 1); else it returns false (cfgInt091 is 0).
     */
    public boolean checkState(long now) {
        // lastStateTime starts at 0, so a current-time now passes the interval test on the first
        // call. The time is stamped only on a switch, so a null or non-stateCheck result leaves
        // it, and the next call recomputes again.
        if (!this.state.stateCheck && now - this.lastStateTime > BotConfig.STATE_CHECK_INTERVAL.getInt()) {
            AntiBotState newState = this.computeState();
            if (newState != null && newState.stateCheck) {
                this.state = newState;
                this.lastStateTime = now;
                return cfgInt123 != 0;
            } else {
                return cfgInt091 != 0;
            }
        } else {
            return cfgInt080 != 0;
        }
    }

    /**
     * Same rules as checkState(), using connectionCheck, CONNECTION_CHECK_INTERVAL and
     * lastConnTime. cfgInt054 and cfgInt079 are 1, cfgInt092 is 0.
     */
    public boolean checkConnection(long now) {
        if (!this.state.connectionCheck && now - this.lastConnTime > BotConfig.CONNECTION_CHECK_INTERVAL.getInt()) {
            AntiBotState newState = this.computeState();
            if (newState != null && newState.connectionCheck) {
                this.state = newState;
                this.lastConnTime = now;
                return cfgInt079 != 0;
            } else {
                return cfgInt092 != 0;
            }
        } else {
            return cfgInt054 != 0;
        }
    }

    /**
     * Returns the live counter, so a caller that changes it changes this probe's state.
     */
    public AtomicInteger getRetryCount() {
        return this.retryCount;
    }

    /**
     * Returns the live total, which begin() and snapshot() reset.
     */
    public AtomicLong getHitTotal() {
        return this.hitTotal;
    }

    public AntiBotState getState() {
        return this.state;
    }

    /**
     * Stamps lastConnTime and/or lastStateTime with the current time, so the matching check
     * interval restarts from this change. Unlike begin(), this takes no lock.
     */
    public void setState(AntiBotState state) {
        this.state = state;
        long now = System.currentTimeMillis();
        if (state.hasConnectionCheck()) {
            this.lastConnTime = now;
        }

        if (state.hasStateCheck()) {
            this.lastStateTime = now;
        }
    }

    public void recordJoin() {
        this.joinCount.incrementAndGet();
    }

    /**
     * Reads every counter without the lock, so under load the values can come from slightly
     * different moments. Atomic fields print their current value.
     */
    @Override
    public String toString() {
        return concat16(cfgInt075, cfgLong099 ^ cfgLong033) + this.getHitTotal()
                + concat17(cfgInt133 & cfgInt145, cfgLong098) + this.missTotal
                + concat18(cfgInt094, cfgLong159 ^ cfgLong137) + this.dropTotal
                + concat19(cfgInt047, cfgLong105) + this.peakCount
                + concat20(cfgInt013, cfgLong041) + this.getHitCount()
                + concat21(cfgInt124 & cfgInt069, cfgLong065) + this.getRetryCount()
                + concat22(cfgInt086, cfgLong119 ^ cfgLong148) + this.getSlowCount()
                + concat23(cfgInt017, cfgLong149 ^ cfgLong076) + this.timeoutCount
                + concat24(cfgInt152, cfgLong010 ^ cfgLong002) + this.missCount
                + concat25(cfgInt012, cfgLong071) + this.dropCount
                + concat26(cfgInt121, cfgLong042 ^ cfgLong127) + this.failCount
                + concat27(cfgInt055, cfgLong115 ^ cfgLong158) + this.burstCount
                + concat28(cfgInt162 & cfgInt028, cfgLong082) + this.pingCount
                + concat29(cfgInt036 & cfgInt085, cfgLong066) + this.joinCount
                + concat30(cfgInt023, cfgLong048) + this.getPrimaryText()
                + concat31(cfgInt073 & cfgInt130, cfgLong021) + this.getSecondaryText()
                + concat32(cfgInt057 & cfgInt106, cfgLong155) + this.getTertiaryText()
                + concat33(cfgInt113, cfgLong142) + this.lastConnTime
                + concat34(cfgInt118, cfgLong022 ^ cfgLong147) + this.lastStateTime
                + concat35(cfgInt141, cfgLong107 ^ cfgLong030);
    }

    /**
     * index is read without the lock, so a hit racing rotate() can land in the slot being left or
     * in the one just cleared. hitCount and hitTotal count it either way.
     */
    public void recordHit() {
        this.hitCount.incrementAndGet();
        this.hitsByIndex.incrementAndGet(this.index);
        this.hitTotal.incrementAndGet();
    }

    public synchronized boolean refreshTexts() {
        // interval is 20 / REFRESH_STEP with integer division. For example, REFRESH_STEP 5 gives
        // 4, so the texts are rebuilt at index 0, 4, 8, 12 and 16. REFRESH_STEP must be 1 to 20: 0
        // throws ArithmeticException on this division, and anything above 20 gives interval 0,
        // which throws on the modulo below.
        int interval = cfgInt097 / BotConfig.REFRESH_STEP.getInt();
        // cfgInt095 is 1 and cfgInt029 is 0, so changed is 1 exactly on those indexes. The method
        // returns whether the texts were rebuilt.
        int changed = (this.index % interval == 0) ? cfgInt095 : cfgInt029;

        if (changed != 0) {
            // Each text is the sum of all 20 slots, not just the current one. Primary comes from
            // hits, tertiary from drops, secondary from misses.
            this.primaryText = StatsCodec.formatNumber(StatsCodec.sumCounts(this.hitsByIndex));
            this.tertiaryText = StatsCodec.formatNumber(StatsCodec.sumCounts(this.dropsByIndex));
            this.secondaryText = StatsCodec.formatNumber(StatsCodec.sumCounts(this.missesByIndex));
        }

        return (changed & 1) != 0;
    }

    public String getPrimaryText() {
        return this.primaryText;
    }

    /**
     * Same slot rule as recordHit().
     */
    public void recordMiss() {
        this.missCount.incrementAndGet();
        this.missesByIndex.incrementAndGet(this.index);
        this.missTotal.incrementAndGet();
    }

    public String getTertiaryText() {
        return this.tertiaryText;
    }

    public AtomicInteger getHitCount() {
        return this.hitCount;
    }

    public void recordBurst() {
        this.burstCount.incrementAndGet();
    }

    public AtomicInteger getSlowCount() {
        return this.slowCount;
    }

    // Bootstrap for the string call sites: binds them to the decoder method `a`.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle found for a is adapted with asType to the requested type. site() then
            // requires that type to equal (int, long) String.
            return new MutableCallSite(lookup.findStatic(ClientProbe.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageKeys.decode("\u014b\u016d\u016f\u014f\u0173\u0192\u018a\u01a0\u018c\u015b\u0199\u018f\u019d\u0197\u0160\u0185\u01a7\u01a6\u019e\u01a4\u019e\u0173",
                    (byte) 82, 65), ClientProbe.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A failure to find or adapt a becomes a RuntimeException naming the call site and
            // type. site() wraps it into BootstrapMethodError.
            throw new RuntimeException(StringDecoderB.unmask("\u0186\u0193\u0192\u0155\u0195\u0191\u018c\u0195\u01a0\u018f\u015c\u018f\u019d\u01a4\u019a\u0194\u01a2\u01a8\u0164\u04f8\u04f1\u0500\u0501\u04fb\u0502\u04dc\u04fb\u0506\u04f2\u04f9\u0502\u0506\u04d6\u0501\u017f",
                    (byte) 82, 66) + name
                    + MessageKeys.unmask("\u015d", (byte) 82, 66)
                    + type.toString(), e);
        }
    }

    public RateLimiter getLimiter() {
        return this.limiter;
    }

    /**
     * Checks run in a fixed priority and the first match wins: miss/drop limits, then pings, then
     * joins, then retry/slow, then the hit-based states. Every comparison is strict, so a counter
     * equal to its limit does not trigger. Limits are read from BotConfig on each call. Returns
     * null when nothing matched and hitCount is at or below HIT_THRESHOLD; callers must handle
     * that.
     */
    @Nullable
    public AntiBotState computeState() {
        // Each score is 1 when its counter is over the limit and 0 otherwise (cfgInt024 and
        // cfgInt110 are 1, cfgInt019 and cfgInt136 are 0).
        int missScore = (this.missCount.get() > BotConfig.MISS_LIMIT.getInt()) ? cfgInt024 : cfgInt019;
        int dropScore = (this.dropCount.get() > BotConfig.DROP_LIMIT.getInt()) ? cfgInt110 : cfgInt136;

        if (missScore != 0 && dropScore != 0) {
            return AntiBotState.MISS_AND_DROP;
        } else if (missScore != 0) {
            return AntiBotState.MISS;
        } else if (dropScore != 0) {
            return AntiBotState.DROP;
        } else if (((this.pingCount.get() > cfgInt027) ? cfgInt140 : cfgInt090) != 0) {
            return AntiBotState.PING;
        } else if (((this.joinCount.get() > cfgInt049) ? cfgInt146 : cfgInt070) != 0) {
            return AntiBotState.JOIN;
        } else {
            // Retry is compared against MISS_LIMIT and slow against DROP_LIMIT, the same limits
            // the miss and drop checks use.
            int retryScore = (this.retryCount.get() > BotConfig.MISS_LIMIT.getInt()) ? cfgInt059 : cfgInt131;
            int slowScore = (this.slowCount.get() > BotConfig.DROP_LIMIT.getInt()) ? cfgInt160 : cfgInt109;

            if (retryScore != 0 && slowScore != 0) {
                return AntiBotState.RETRY_AND_SLOW;
            } else if (retryScore != 0) {
                return AntiBotState.RETRY;
            } else if (slowScore != 0) {
                return AntiBotState.SLOW;
            } else {
                long hits = this.hitCount.get();
                if (((hits > BotConfig.HIT_THRESHOLD.getInt()) ? cfgInt100 : cfgInt111) != 0) {
                    // cfgDouble006 is 0.3, so BURST means bursts make up at least 70% of the
                    // cycle's hits. With 100 hits and 70 bursts, 100 - 70 = 30 <= 30 gives BURST.
                    // With 69 bursts, 31 > 30, so the timeout check decides.
                    double threshold = hits * cfgDouble006;
                    if (hits - this.burstCount.get() <= threshold) {
                        return AntiBotState.BURST;
                    } else {
                        return (this.timeoutCount.get() > BotConfig.TIMEOUT_LIMIT.getInt())
                                ? AntiBotState.TIMEOUT
                                : AntiBotState.HITS;
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * True only when a snapshot exists and now is at most interval ms past its deadline (cfgInt064
     * is 1, cfgInt005 is 0). With deadline 10000 and interval 500, now 10500 gives true and 10501
     * false; any now before the deadline also gives true.
     */
    public boolean isStable(long now, long interval) {
        return this.lastSnapshot != null && now - this.lastSnapshot.deadline <= interval ? (cfgInt064 & 1) != 0 : (cfgInt005 & 1) != 0;
    }

    public void recordRetry() {
        this.retryCount.incrementAndGet();
    }

    public void recordTimeout() {
        this.timeoutCount.incrementAndGet();
    }

    public StatsSnapshot getLastSnapshot() {
        return this.lastSnapshot;
    }

    public long getSnapshotTime() {
        return this.snapshotTime;
    }

    /**
     * Called once per period. index walks 0 through 19 across the 20-slot arrays, and cfgInt018 is
     * 19. So the call that finds index at 19 wraps it to 0 instead of stepping to 20, which would
     * be past the end of the arrays. Returns true only on that wrap (cfgInt163 is 1, cfgInt003 is
     * 0).
     */
    public synchronized boolean rotate() {
        if (this.index >= cfgInt018) {
            this.index = (byte) cfgInt056;
            this.limiter.reset();
            // At the wrap, hitCount is taken and zeroed first, then folded into peakCount, and
            // only after that are the other per-cycle counters cleared.
            final long count = this.hitCount.getAndSet(cfgInt015);

            // peakCount keeps the largest per-cycle hit count seen since snapshot() last reset it.
            // count came from an int counter, so the cast back to int loses nothing.
            this.peakCount.updateAndGet(argCount -> (count > argCount) ? (int) count : argCount);

            this.timeoutCount.set(cfgInt101);
            this.missCount.set(cfgInt001);
            this.dropCount.set(cfgInt088);
            this.failCount.set(cfgInt052);
            this.retryCount.set(cfgInt046);
            this.slowCount.set(cfgInt125);
            this.burstCount.set(cfgInt087);
            this.pingCount.set(cfgInt016);
            this.joinCount.set(cfgInt031);

            // Slot 0 is cleared here because it becomes the current slot. The other 19 slots keep
            // their counts until index reaches them again.
            this.hitsByIndex.set(this.index, cfgInt083);
            this.missesByIndex.set(this.index, cfgInt045);
            this.dropsByIndex.set(this.index, cfgInt114);

            return cfgInt163 != 0;
        } else {
            // cfgInt102 is 1. The new slot is zeroed before the next period writes to it, so each
            // slot holds one period's counts. refreshTexts() sums all 20 slots, which gives a
            // rolling total over the last 20 periods.
            this.index += cfgInt102;

            this.hitsByIndex.set(this.index, cfgInt153);
            this.missesByIndex.set(this.index, cfgInt050);
            this.dropsByIndex.set(this.index, cfgInt151);

            return cfgInt003 != 0;
        }
    }

    /**
     * Same slot rule as recordHit().
     */
    public void recordDrop() {
        this.dropCount.incrementAndGet();
        this.dropsByIndex.incrementAndGet(this.index);
        this.dropTotal.incrementAndGet();
    }

    public void recordSlow() {
        this.slowCount.incrementAndGet();
    }

    /**
     * Same rethrow as CallSiteLinkage.pass: checked exceptions leave unwrapped, and the return
     * type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Calls a(p0, p1) through a call site linked on first use and cached in cell 0. Each concatN
     * has its own cell: concat0 uses 0, bootstrapHandle uses 1, and concatN for N >= 1 uses N + 1,
     * up to 36. Another one would need cell 37 and a larger cells array.
     */
    private static String concat0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The name string reaches c() only for its error message. Which entry is decoded
                // is chosen by p0 at call time, so names may repeat across methods.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", concatType()), null);
            } catch (LinkageError error) {
                // A failed link is stored, so every later call rethrows the same error without
                // trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) String. The argument types and the (String)
            // cast must stay as written, or WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up c once and keeps it in cell 1. Reflective failures are turned into the matching
     * LinkageError so they can be cached like link failures.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ClientProbe.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's parameter and return types exactly, or findStatic throws
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The single call-site type used by every concatN. It matches a(int, long) returning String.
     */
    private static MethodType concatType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String concat1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat3(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat4(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat5(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat6(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat7(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat8(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat9(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat10(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat11(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat12(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat13(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat14(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat15(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat16(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat17(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat18(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat19(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat20(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat21(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat22(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat23(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat24(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat25(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat26(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat27(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat28(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat29(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat30(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat31(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat32(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat33(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat34(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concat35(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // One lazily filled cell per linked call site: the linked value or the linkage error.
    private static final class CallSiteLinkage {
        /**
         * 37 cells: 0 and 2 to 36 for concat0 to concat35, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(37);
        final Object value;
        final LinkageError error;

        /**
         * In every shown call, one of value and error is null.
         */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever cell was stored first, and the return reads the array
         * back. So racing threads all use the same value or error, even when their own attempt
         * produced a different one.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * The stored LinkageError is thrown on every call, so a failed link fails each use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] must be the expected MethodType. The result must be a CallSite whose target
         * has exactly that type. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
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
         * Needs a bootstrap with at least two parameters whose first is Lookup, and arguments[2]
         * must be a Class. The identity handle converts the result to that class, unboxing for
         * primitive classes. A mismatch ends as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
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
         * The unchecked cast is erased, so the throwable leaves with its real type even if it is
         * checked. The RuntimeException return type lets callers write throw pass(...) so the
         * compiler sees the path end; the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
