/*
 * Supplies the connection settings for a remote database pool. The public factories build an
 * instance, configure writes the driver class, JDBC URL, user name and password into a
 * HikariConfig, and setPropertyIfEnabled adds extra driver properties. Every literal the class
 * needs is fetched by slot number through one of the decodeSite methods. On first use each of
 * those links a MutableCallSite to the static method a and caches the link in
 * CallSiteLinkage.cells. The method a decrypts the Base64 text held in encryptedStrings for that
 * slot and keeps the result in decryptedCache; both tables are sized and filled in the static
 * initializer, which finishes before any decodeSite call can run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Database configuration implementation.
 */
public class DatabaseConfig extends DatabaseConnectionFactory {
    /**
     * Long seeds are set in the static block from Long.reverse constants. Each is passed, alone or
     * XORed with a partner, as the key argument of one decodeSite call, and a mixes it further
     * before building a cipher key.
     */
    private static long xorSeedAz;
    private static long xorSeedCb;
    /**
     * Int masks are also set in the static block. Each one, alone or ANDed with a partner that
     * evaluates to -1 and so leaves it unchanged, gives the string-table slot that a decodeSite
     * call asks for.
     */
    private static int maskBr;
    private static int maskO;
    private static long xorSeedBz;
    private static long xorSeedAj;
    private static long xorSeedBi;
    private static long xorSeedV;
    private static int maskBv;
    private static long xorSeedAn;
    private static int maskAt;
    private static long xorSeedCk;
    private static int maskAk;
    private static long xorSeedBt;
    private static int maskBn;
    private static long xorSeedBd;
    private static long xorSeedI;
    private static long xorSeedF;
    private static int maskCy;
    private static long xorSeedBm;
    private static int maskCi;
    private static long xorSeedCt;
    private static long xorSeedAg;
    private static long xorSeedAx;
    private static int maskCq;
    private static int maskCf;
    private static long xorSeedG;
    private static long xorSeedCj;
    private static int maskBx;
    private static long xorSeedCe;
    private static long xorSeedAq;
    private static long xorSeedL;
    private static int maskCz;
    private static long xorSeedAl;
    private static int maskBj;
    private static int maskAy;
    private static int maskX;
    private static int maskAp;
    /**
     * Base64 ciphertext for each slot, written once by initEncryptedStrings and read by a. Its
     * length of 28 bounds every valid slot index.
     */
    private static String[] encryptedStrings;
    private static long xorSeedN;
    private static long xorSeedAu;
    private static long xorSeedBw;
    private static long xorSeedBy;
    private static long xorSeedBo;
    private static long xorSeedCp;
    private static long xorSeedCh;
    private static long xorSeedCm;
    private static int maskCc;
    /**
     * Plaintext for each slot, null until a first decrypts that slot. It has the same length as
     * encryptedStrings, so one index addresses both tables.
     */
    private static String[] decryptedCache;
    private static int maskBh;
    private static int maskCa;
    private static int maskU;
    /**
     * Integer.reverse(0) is 0, so getDriverClassName reads slot 0. This initializer runs before
     * the static block, because static field initializers and static blocks execute in textual
     * order.
     */
    private static int maskD = Integer.reverse(0);
    private static int maskBp;
    private static long xorSeedCr;
    private static int maskK;
    private static int maskAe;
    private static int maskAb;
    private static int maskBs;
    private static long xorSeedBl;
    private static long xorSeedAi;
    private static long xorSeedCw;
    private static long xorSeedQ;
    private static int maskP;
    private static int maskBu;
    private static long xorSeedAd;
    private static int maskBg;
    private static long xorSeedAa;
    private static long xorSeedCu;
    private static int maskCl;
    private static int maskAh;
    private static long xorSeedZ;
    private static long xorSeedCo;
    private static long xorSeedCg;
    private static long xorSeedCx;
    private static long xorSeedCd;
    private static int maskCv;
    private static int maskR;
    private static int maskCn;
    private static int maskCs;
    private static long xorSeedBq;

    /**
     * Creates a database configuration.
     *
     * @param pluginInstance The plugin instance.
     * @param data           The database configuration (server credentials).
     */
    private DatabaseConfig(PluginWrapper<?> pluginInstance, ServerEntry data, Consumer<HikariConfig> additionalConfig, ConfigFactories packed) {
        // The driver kind is fixed to REMOTE for every instance. The three factories differ only
        // in the consumer and the ConfigFactories value they pass through.
        super(DriverKind.REMOTE, pluginInstance, data, additionalConfig, packed);
    }

    /**
     * Joins three decoded pieces with the entry's name, port and domain, in that order. The
     * concatenation evaluates left to right, so on first use slots 1, 2 and 3 are decrypted in
     * that sequence.
     */
    @Override
    protected String getJdbcUrl(ServerEntry data) {
        // Worked slots: maskK is 1 (see the static block), maskO & maskP is 2 & -1 = 2, and maskR
        // & maskU is 3 & -1 = 3. A null name or domain would be appended as the text null, since
        // Java string concatenation converts null that way.
        return decodeSite0(maskK, xorSeedL ^ xorSeedN) + data.getName() + decodeSite1(maskO & maskP, xorSeedQ) + data.getPort() + decodeSite2(maskR & maskU, xorSeedV)
                + data.getDomain();
    }

    static {
        // Runs once at class initialization, before any decodeSite call can happen. The key seeds
        // come from Long.reverse. The masks come either from Integer.reverse or from an expression
        // that rotates a constant by shifting both ways, where Java uses only the low five bits of
        // an int shift count.
        xorSeedG = Long.reverse(6300226485708105992L);
        xorSeedI = Long.reverse(6485183463413514240L);
        // Worked example: 36 & 31 is 4, and ~36 + 1 is -36, whose low five bits are 28. So 16 >>>
        // 4 | 16 << 28 is 1 | 0 = 1, the slot read by decodeSite0.
        maskK = 16 >>> 36 | 16 << ~36 + 1;
        xorSeedL = Long.reverse(6300226485708105992L);
        xorSeedN = Long.reverse(6485183463413514240L);
        // Integer.reverse moves bit 30 of 1073741824 to bit 1, giving 2. maskP is
        // Integer.reverse(-1) = -1, so their AND is still 2.
        maskO = Integer.reverse(1073741824);
        maskP = Integer.reverse(-1);
        xorSeedQ = Long.reverse(967964526901438728L);
        maskR = Integer.reverse(-1073741824);
        maskU = Integer.reverse(-1);
        xorSeedV = Long.reverse(967964526901438728L);
        // 147 & 31 is 19 and -147 & 31 is 13. So 2097152 (2 to the 21st) shifts right to 4, while
        // the left shift overflows to 0. The first property key in setPropertyIfEnabled therefore
        // reads slot 4.
        maskX = 2097152 >>> 147 | 2097152 << ~147 + 1;
        xorSeedZ = Long.reverse(6300226485708105992L);
        xorSeedAa = Long.reverse(6485183463413514240L);
        // 0xA0000000 has bits 31 and 29 set. Reversed they become bits 0 and 2, so maskAb is 5,
        // the slot of the first property value.
        maskAb = Integer.reverse(-1610612736);
        xorSeedAd = Long.reverse(967964526901438728L);
        // 234 & 31 is 10 and -234 & 31 is 22. 6144 >>> 10 is 6, while 6144 << 22 overflows to 0,
        // so maskAe is 6. The trailing & ~0 changes nothing.
        maskAe = (6144 >>> 234 | 6144 << -234) & ~0;
        xorSeedAg = Long.reverse(967964526901438728L);
        maskAh = Integer.reverse(-536870912);
        xorSeedAi = Long.reverse(6300226485708105992L);
        xorSeedAj = Long.reverse(6485183463413514240L);
        maskAk = 8388608 >>> 20 | 8388608 << ~20 + 1;
        xorSeedAl = Long.reverse(6300226485708105992L);
        xorSeedAn = Long.reverse(6485183463413514240L);
        maskAp = Integer.reverse(-1879048192);
        xorSeedAq = Long.reverse(967964526901438728L);
        maskAt = (-1610612736 >>> 220 | -1610612736 << -220) & ~0;
        xorSeedAu = Long.reverse(6300226485708105992L);
        xorSeedAx = Long.reverse(6485183463413514240L);
        maskAy = Integer.reverse(-805306368);
        xorSeedAz = Long.reverse(6300226485708105992L);
        xorSeedBd = Long.reverse(6485183463413514240L);
        // 805306368 has bits 29 and 28 set, which reverse to bits 2 and 3, so maskBg is 12. maskBh
        // rotates -1 and stays -1, which keeps the AND at 12.
        maskBg = Integer.reverse(805306368);
        maskBh = -1 >>> 163 | -1 << ~163 + 1;
        xorSeedBi = Long.reverse(967964526901438728L);
        maskBj = Integer.reverse(-1342177280);
        xorSeedBl = Long.reverse(6300226485708105992L);
        xorSeedBm = Long.reverse(6485183463413514240L);
        maskBn = (14 >>> 64 | 14 << ~64 + 1) & ~0;
        xorSeedBo = Long.reverse(967964526901438728L);
        maskBp = 491520 >>> 15 | 491520 << ~15 + 1;
        xorSeedBq = Long.reverse(967964526901438728L);
        maskBr = Integer.reverse(134217728);
        maskBs = -1 >>> 159 | -1 << ~159 + 1;
        xorSeedBt = Long.reverse(967964526901438728L);
        maskBu = Integer.reverse(-2013265920);
        maskBv = (-1 >>> 125 | -1 << ~125 + 1) & ~0;
        xorSeedBw = Long.reverse(967964526901438728L);
        maskBx = (288 >>> 196 | 288 << ~196 + 1) & ~0;
        xorSeedBy = Long.reverse(6300226485708105992L);
        xorSeedBz = Long.reverse(6485183463413514240L);
        maskCa = Integer.reverse(-939524096);
        xorSeedCb = Long.reverse(967964526901438728L);
        maskCc = Integer.reverse(671088640);
        xorSeedCd = Long.reverse(6300226485708105992L);
        xorSeedCe = Long.reverse(6485183463413514240L);
        maskCf = (176160768 >>> 215 | 176160768 << -215) & ~0;
        xorSeedCg = Long.reverse(6300226485708105992L);
        xorSeedCh = Long.reverse(6485183463413514240L);
        maskCi = 88 >>> 130 | 88 << ~130 + 1;
        xorSeedCj = Long.reverse(6300226485708105992L);
        xorSeedCk = Long.reverse(6485183463413514240L);
        maskCl = (23 >>> 224 | 23 << ~224 + 1) & ~0;
        xorSeedCm = Long.reverse(967964526901438728L);
        maskCn = (96 >>> 194 | 96 << -194) & ~0;
        xorSeedCo = Long.reverse(6300226485708105992L);
        xorSeedCp = Long.reverse(6485183463413514240L);
        maskCq = Integer.reverse(-1744830464);
        xorSeedCr = Long.reverse(967964526901438728L);
        maskCs = 26624 >>> 74 | 26624 << ~74 + 1;
        xorSeedCt = Long.reverse(6300226485708105992L);
        xorSeedCu = Long.reverse(6485183463413514240L);
        maskCv = (28311552 >>> 244 | 28311552 << -244) & ~0;
        xorSeedCw = Long.reverse(6300226485708105992L);
        xorSeedCx = Long.reverse(6485183463413514240L);
        // 939524096 has bits 29, 28 and 27 set. Integer.reverse turns them into bits 2, 3 and 4,
        // so maskCy and maskCz are both 28.
        maskCy = Integer.reverse(939524096);
        maskCz = Integer.reverse(939524096);
        // Both tables get length 28, matching slots 0 through 27. An index of 28 or more would
        // raise ArrayIndexOutOfBoundsException inside a.
        decryptedCache = new String[maskCy];
        encryptedStrings = new String[maskCz];
        // Must come after the two allocations above, because it writes straight into
        // encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Fills encryptedStrings by running helper decoders over string literals, and a later reads
     * each entry as Base64. Any throwable raised on the way leaves through rethrow, so a failure
     * here aborts class initialization of DatabaseConfig.
     */
    private static void initEncryptedStrings() {
        try {
            xorSeedF = 1195077518502622954L;
            long key = xorSeedF ^ 0x2a8f94e2be485f62L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (47 + 22), (byte) (23 + 60), (byte) (5 + 42), 67, (byte) (60 + 6), 67, (byte) (40 + 7), (byte) (48 + 32), (byte) (14 + 61), (byte) (9 + 58), (byte) (54 + 29), (byte) (14 + 39), (byte) (35 + 45), (byte) (86 + 11), (byte) (64 + 36), (byte) (18 + 82), (byte) (83 + 22), (byte) (50 + 60), (byte) (51 + 52)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (28 + 41), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            int index;
            for(index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            index = 1;

            // Each pass selects one switch branch. The branch for pass 0 assigns every slot from 0
            // to 27.
            for(int pass = 0; pass < index; ++pass) {
                switch (pass) {
                    case 0:
                        // Each slot receives the string a helper returns for a literal, the byte
                        // 122 and a small int argument. The helper class and the int argument vary
                        // from slot to slot, so if you change an entry, keep the literal, its
                        // helper and both arguments together.
                        encryptedStrings[0] = StringUnmasker.decodeDelta("\u0588\u0597\u0590\u0587\u058b\u0576\u0592\u059d\u0563\u0580\u0574\u059a\u0589\u0595\u05a7\u05a0\u056c\u057e\u05a5\u059a\u0587\u056e\u056e\u0583\u0585\u05a0\u058d\u05aa\u0574\u0599\u058a\u0578\u05b4\u0593\u0570\u058c\u05b1\u05ae\u05b2\u0595\u05b6\u05bc\u05ae\u05a8\u05b8\u0585\u05c5\u0596\u05a5\u05a3\u05a2\u05c2\u05c4\u05a5\u05aa\u0585\u05d2\u05ad\u05a2\u05d2\u0596\u05a5\u0596\u05bb", (byte) 122, 68);
                        encryptedStrings[1] = DescriptorDecoder2.decodeEcho("\u0586\u059c\u05a5\u057f\u0592\u05a3\u0593\u05a3\u05a9\u05b0\u0594\u05a2\u058d\u05ad\u05ae\u0577\u05a0\u05af\u05b1\u05ac\u057c\u059c\u0589\u058a", (byte) 122, 69);
                        encryptedStrings[2] = StringDecoderC6.decodeCharlie("\u0553\u0565\u0576\u0570\u0578\u056f\u059a\u059e\u05a2\u056f\u0565\u056b", (byte) 122, 67);
                        encryptedStrings[3] = StringDecoderB4.decodeCharlie("\u0559\u0557\u0569\u055f\u0580\u0576\u0578\u0562\u057d\u057e\u0572\u056b", (byte) 122, 67);
                        encryptedStrings[4] = StringDecoderE2.decodeAlpha("\u01c8\u01e4\u01c1\u01eb\u01cb\u01e2\u01c6\u01e3\u01c6\u01ec\u01ea\u01f7\u01e0\u01e1\u01b6\u01e4\u01fb\u01ce\u01f0\u01f1\u01f9\u01ff\u01c6\u01c7", (byte) 122, 65);
                        encryptedStrings[5] = StringDecoderE2.decodeAlpha("\u01c4\u01b8\u01d6\u01de\u01e2\u01c0\u01f1\u01bc\u01ed\u01d3\u01d6\u01bb", (byte) 122, 65);
                        encryptedStrings[6] = StringDecoderC6.decodeCharlie("\u0567\u0576\u058e\u0556\u059b\u057d\u056e\u059d\u059e\u057a\u0585\u0566\u057a\u057d\u0578\u0580\u05a7\u0580\u057b\u057f\u057f\u05b0\u05a5\u058b\u0570\u05a7\u05a1\u05b0\u0598\u0579\u0593\u058e", (byte) 122, 67);
                        encryptedStrings[7] = StringDecoderE.decodeDelta("\u058a\u058a\u057f\u056d\u0599\u0592\u056a\u0599\u0562\u0595\u0594\u056b", (byte) 122, 68);
                        encryptedStrings[8] = StringDecoderC6.decodeDelta("\u0567\u0576\u058e\u0556\u059b\u057d\u056e\u059d\u059e\u057a\u0582\u057a\u0561\u059e\u057f\u05a1\u059a\u0569\u05ab\u059b\u05a0\u056e\u056a\u0592\u05ab\u0581\u05a5\u056d\u058e\u0581\u0571\u0578", (byte) 122, 68);
                        encryptedStrings[9] = StringDecoderA5.decodeBravo("\u01db\u01ab\u01bb\u01b8\u01a6\u01bc\u01cb\u01bc\u01ac\u01e5\u01ad\u01bb", (byte) 122, 66);
                        encryptedStrings[10] = StringDecoderA5.decodeAlpha("\u01c8\u01e3\u01ab\u01e6\u01a9\u01c9\u01a9\u01ca\u01ce\u01c5\u01d4\u01d8\u01ea\u01b5\u01d5\u01c7\u01f3\u01ee\u01b7\u01ea\u01f4\u01b7\u01c1\u01d3\u01db\u01f4\u01e2\u0203\u01e7\u01dc\u01c1\u01f8", (byte) 122, 65);
                        encryptedStrings[11] = StringDecoderE.decodeBravo("\u01c4\u01b8\u01d6\u01de\u01e2\u01c0\u01f1\u01bc\u01ed\u01d3\u01d6\u01bb", (byte) 122, 66);
                        encryptedStrings[12] = StringDecoderC3.decodeAlpha("\u01eb\u01ba\u01ea\u01eb\u01e9\u01f2\u01b1\u01ec\u01e6\u01d2\u01c9\u01d8\u01ea\u01d8\u01b0\u01ee\u01dc\u01c8\u01e8\u01f7\u01ee\u01ec\u0202\u01cf\u01be\u0201\u01fd\u01d8\u01d2\u01d7\u01c3\u01f6", (byte) 122, 65);
                        encryptedStrings[13] = StringDecoderC4.decodeEcho("\u0587\u057b\u0599\u05a1\u05a5\u0583\u05b4\u057f\u05b0\u0596\u0599\u057e", (byte) 122, 69);
                        encryptedStrings[14] = StringDecoderD.decodeCharlie("\u0559\u0573\u0568\u058b\u0599\u058b\u055e\u05a0\u0581\u05a0\u055d\u059c\u0596\u0573\u059c\u0573\u05a6\u0563\u0565\u0567\u0587\u05af\u059d\u056c\u058d\u057d\u0591\u0591\u05af\u0591\u05a4\u0579\u058a\u05b2\u05ac\u0576\u05ae\u0590\u05af\u0597\u0582\u0583\u0592\u058b", (byte) 122, 67);
                        encryptedStrings[15] = StringDecoderD.decodeAlpha("\u01c4\u01b8\u01d6\u01de\u01e2\u01c0\u01f1\u01bc\u01ed\u01d3\u01d6\u01bb", (byte) 122, 65);
                        encryptedStrings[16] = StringDecoderE2.decodeFoxtrot("\u0583\u056c\u059c\u058c\u05ad\u0566\u0581\u0593\u0586\u058a\u058a\u058f\u0590\u057a\u0578\u05af\u05a9\u05c1\u058a\u05ad\u057e\u0576\u05a1\u05a2\u05b9\u05b8\u0582\u0583\u05be\u05b7\u05bf\u05aa", (byte) 122, 70);
                        encryptedStrings[17] = StringDecoderB.decodeAlpha("\u01c4\u01b8\u01d6\u01de\u01e2\u01c0\u01f1\u01bc\u01ed\u01d3\u01d6\u01bb", (byte) 122, 65);
                        encryptedStrings[18] = LiteralDecoder.decodeAlpha("\u01b6\u01e1\u01dd\u01e7\u01e8\u01c1\u01f1\u01ae\u01df\u01a7\u01d5\u01f1\u01d1\u01c4\u01f8\u01d3\u01e4\u01fe\u01f0\u01dd\u01ce\u01f1\u01df\u01cd\u01fb\u01e0\u01d7\u01e7\u0208\u01e2\u01d4\u01c6\u01c3\u01f9\u0201\u01e4\u01db\u01e8\u01ce\u01e3\u01e4\u0204\u01de\u01db", (byte) 122, 65);
                        encryptedStrings[19] = ProtocolTextDecoder.decodeAlpha("\u01c4\u01b8\u01d6\u01de\u01e2\u01c0\u01f1\u01bc\u01ed\u01d3\u01d6\u01bb", (byte) 122, 65);
                        encryptedStrings[20] = StringDecoderD2.decodeBravo("\u01d5\u01b9\u01c1\u01ce\u01ce\u01ca\u01bb\u01bb\u01e0\u01bd\u01c6\u01c7\u01cf\u01f6\u01c7\u01d8\u01ec\u01fa\u01fe\u01d5\u01bb\u01f0\u01b9\u01e2\u01f2\u01dd\u01ff\u0203\u01e2\u01bb\u01e4\u01e5", (byte) 122, 66);
                        encryptedStrings[21] = StringDecoderH.decodeDelta("\u0574\u0568\u0586\u058e\u0592\u0570\u05a1\u056c\u059d\u0583\u0586\u056b", (byte) 122, 68);
                        encryptedStrings[22] = StringDecoderA2.decodeCharlie("\u056b\u059b\u0592\u0551\u05a0\u0593\u057e\u0578\u05a1\u057c\u0584\u05a5\u059a\u0575\u057a\u05a7\u0580\u0596\u05af\u0583\u058e\u0579\u059c\u057e\u0585\u05ac\u0588\u05a9\u058f\u0578\u05b1\u05ad", (byte) 122, 67);
                        encryptedStrings[23] = ChannelTextDecoder.decodeDelta("\u0596\u0568\u0575\u0588\u058f\u0598\u0590\u057a\u055c\u05a5\u05a4\u056b", (byte) 122, 68);
                        encryptedStrings[24] = ChannelTextDecoder.decodeEcho("\u057f\u057d\u05ad\u059b\u059b\u0570\u05a9\u05a4\u0585\u0575\u05b6\u05a7\u05b1\u059c\u058d\u05a8\u059b\u05af\u05ba\u05a3\u0595\u0599\u05bb\u05b9\u0583\u05b9\u059f\u0599\u05bc\u05c7\u0588\u05cc", (byte) 122, 69);
                        encryptedStrings[25] = StringDecoderD.decodeFoxtrot("\u05a9\u057b\u0588\u059b\u05a2\u05ab\u05a3\u058d\u056f\u05b8\u05b7\u057e", (byte) 122, 70);
                        encryptedStrings[26] = StringDecoderA4.decodeEcho("\u057e\u057e\u05ad\u0587\u056c\u0566\u05aa\u058f\u0586\u058a\u0598\u058a\u0576\u0574\u058e\u059c\u0597\u0576\u0594\u0595\u058d\u0590\u05b4\u0598\u05c6\u05b9\u05a4\u05a6\u057d\u0582\u059d\u05c2", (byte) 122, 69);
                        encryptedStrings[27] = StringDecoderG.decodeEcho("\u0587\u057b\u0599\u05a1\u05a5\u0583\u05b4\u057f\u05b0\u0596\u0599\u057e", (byte) 122, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE2.decodeFoxtrot("\u059b\u05aa\u05a3\u059a\u059e\u0589\u05a5\u05b0\u0576\u0593\u0587\u05ad\u059c\u05a8\u05ba\u05b3\u057f\u0591\u05b8\u05ad\u059a\u0581\u0581\u0596\u0598\u05b3\u05a0\u05bd\u0587\u05ac\u059d\u058b\u05c7\u05a6\u0583\u059f\u05c4\u05c1\u05c5\u05a8\u05c9\u05cf\u05c1\u05bb\u05cb\u0598\u05d8\u05a9\u05b8\u05b6\u05b5\u05d5\u05d7\u05b0\u05a1\u05e0\u05b5\u05c5\u05d5\u05e6\u05c4\u05d7\u05c7\u05a0", (byte) 122, 70);
                        encryptedStrings[1] = StringDecoderE2.decodeEcho("\u0586\u059c\u05a5\u057f\u0592\u05a3\u0593\u05a3\u05a9\u05b0\u0591\u05b7\u05ae\u0585\u0599\u058f\u05be\u0594\u05ac\u05b6\u0583\u058c\u0589\u058a", (byte) 122, 69);
                        encryptedStrings[2] = StringDecoderA2.decodeEcho("\u0577\u056b\u0568\u058c\u05ad\u05a4\u05a2\u05a3\u05b0\u0577\u0599\u057e", (byte) 122, 69);
                        encryptedStrings[3] = StringDecoderA5.decodeDelta("\u0559\u0556\u057b\u057e\u0552\u0559\u0576\u055d\u059b\u058e\u0576\u056b", (byte) 122, 68);
                        encryptedStrings[4] = StringDecoderA4.decodeEcho("\u058b\u05a7\u0584\u05ae\u058e\u05a5\u0589\u05a6\u0589\u05af\u05ac\u05a6\u057a\u0587\u05b0\u0586\u05aa\u057c\u05ae\u0598\u059a\u0597\u059d\u059c\u0584\u05c9\u05a2\u058a\u05a0\u0596\u05a6\u05bc", (byte) 122, 69);
                        encryptedStrings[5] = StringDecoderA2.decodeBravo("\u01ec\u01de\u01e1\u01ba\u01ee\u01a9\u01cb\u01c1\u01c4\u01f3\u01e0\u01bb", (byte) 122, 66);
                        encryptedStrings[6] = StringDecoderC2.decodeFoxtrot("\u057a\u0589\u05a1\u0569\u05ae\u0590\u0581\u05b0\u05b1\u058d\u0598\u0579\u058d\u0590\u058b\u0593\u05ba\u0593\u058e\u0592\u0592\u057e\u0580\u0593\u05bb\u0590\u05b7\u05c9\u0584\u05ab\u05cc\u0587", (byte) 122, 70);
                        encryptedStrings[7] = StringDecoderD.decodeEcho("\u0583\u057d\u0583\u05a6\u05a8\u0571\u05ad\u056f\u0577\u05a9\u0599\u057e", (byte) 122, 69);
                        encryptedStrings[8] = StringDecoderD.decodeDelta("\u0567\u0576\u058e\u0556\u059b\u057d\u056e\u059d\u059e\u057a\u0582\u057a\u0561\u059e\u057f\u05a1\u059a\u0569\u05ab\u059b\u05a0\u05b0\u056f\u057f\u0572\u0575\u0595\u05a1\u0595\u0572\u0575\u059c", (byte) 122, 68);
                        encryptedStrings[9] = StringDecoderE2.decodeBravo("\u01eb\u01b8\u01d9\u01db\u01a8\u01db\u01f0\u01be\u01b3\u01e3\u01ca\u01bb", (byte) 122, 66);
                        encryptedStrings[10] = StringDecoderC3.decodeEcho("\u058b\u05a6\u056e\u05a9\u056c\u058c\u056c\u058d\u0591\u0588\u0597\u059b\u05ad\u0578\u0598\u058a\u05b6\u05b1\u057a\u05ad\u05b7\u057e\u05be\u05b7\u0581\u05bc\u05c8\u05aa\u0587\u059c\u05bf\u05c6", (byte) 122, 69);
                        encryptedStrings[11] = StringDecoderA2.decodeDelta("\u058e\u0573\u0566\u056f\u056f\u055b\u058a\u0561\u0560\u055e\u057e\u056b", (byte) 122, 68);
                        encryptedStrings[12] = StringDecoderB4.decodeBravo("\u01eb\u01ba\u01ea\u01eb\u01e9\u01f2\u01b1\u01ec\u01e6\u01d2\u01c9\u01d8\u01ea\u01d8\u01b0\u01ee\u01dc\u01c8\u01e8\u01f7\u01ee\u01de\u01bc\u01b5\u01bb\u01d9\u01de\u01f8\u01e3\u01e1\u01d7\u01db", (byte) 122, 66);
                        encryptedStrings[13] = StringDecoderB5.decodeEcho("\u05a0\u05a8\u0563\u05b2\u057e\u05b3\u0574\u05ac\u05a9\u0595\u0581\u057e", (byte) 122, 69);
                        encryptedStrings[14] = StringDecoderC.decodeFoxtrot("\u056c\u0586\u057b\u059e\u05ac\u059e\u0571\u05b3\u0594\u05b3\u0570\u05af\u05a9\u0586\u05af\u0586\u05b9\u0576\u0578\u057a\u059a\u05c2\u05b0\u057f\u05a0\u0590\u05a4\u05a4\u05c2\u05a4\u05b7\u058c\u05b8\u058c\u05be\u05bc\u05aa\u0590\u058f\u05d4\u0594\u05c2\u05b5\u059e", (byte) 122, 70);
                        encryptedStrings[15] = ChannelTextDecoder.decodeFoxtrot("\u056f\u0591\u056b\u05ad\u059c\u0593\u05af\u05a6\u05ac\u0586\u05a7\u057e", (byte) 122, 70);
                        encryptedStrings[16] = StringDecoderF.decodeEcho("\u0583\u056c\u059c\u058c\u05ad\u0566\u0581\u0593\u0586\u058a\u058a\u058f\u0590\u057a\u0578\u05af\u05a9\u05c1\u058a\u05ad\u057e\u057c\u0577\u05ae\u05b9\u057f\u05bf\u0586\u05b4\u05c5\u05a6\u05a4\u05cd\u05b9\u05d1\u05cb\u05a6\u05a8\u058b\u05a4\u05c1\u05cf\u05b9\u059e", (byte) 122, 69);
                        encryptedStrings[17] = StringDecoderA2.decodeEcho("\u0590\u058c\u059d\u058d\u05ad\u0586\u05b5\u056d\u05a4\u0573\u0589\u057e", (byte) 122, 69);
                        encryptedStrings[18] = StringDecoderB5.decodeDelta("\u0566\u0591\u058d\u0597\u0598\u0571\u05a1\u055e\u058f\u0557\u0585\u05a1\u0581\u0574\u05a8\u0583\u0594\u05ae\u05a0\u058d\u057e\u05a1\u058f\u057d\u05ab\u0590\u0587\u0597\u05b8\u0592\u0584\u0576\u05b6\u059d\u0594\u0588\u05b0\u05b4\u05be\u05c4\u0582\u057d\u058e\u058b", (byte) 122, 68);
                        encryptedStrings[19] = ChannelTextDecoder.decodeCharlie("\u056b\u059b\u055e\u0557\u056d\u0578\u056c\u0591\u05a3\u059c\u0586\u056b", (byte) 122, 67);
                        encryptedStrings[20] = ProtocolTextDecoder.decodeAlpha("\u01d5\u01b9\u01c1\u01ce\u01ce\u01ca\u01bb\u01bb\u01e0\u01bd\u01c6\u01c7\u01cf\u01f6\u01c7\u01d8\u01ec\u01fa\u01fe\u01d5\u01bb\u01f2\u01fd\u01f5\u01bc\u01cf\u01ff\u01e2\u01c7\u020a\u01bc\u01e2", (byte) 122, 65);
                        encryptedStrings[21] = StringDecoderE.decodeAlpha("\u019e\u01ab\u01c8\u01a8\u01ed\u01bc\u01a9\u01c0\u01e4\u01c0\u01d2\u01bb", (byte) 122, 65);
                        encryptedStrings[22] = ProtocolTextDecoder.decodeAlpha("\u01bb\u01eb\u01e2\u01a1\u01f0\u01e3\u01ce\u01c8\u01f1\u01cc\u01d4\u01f5\u01ea\u01c5\u01ca\u01f7\u01d0\u01e6\u01ff\u01d3\u01de\u01d4\u01c2\u0202\u01ba\u01f1\u01de\u01c5\u01df\u01d6\u01db\u01f6", (byte) 122, 65);
                        encryptedStrings[23] = StringDecoderF.decodeAlpha("\u01d9\u01a8\u01e0\u01e9\u01ab\u01e5\u01ab\u01c1\u01bc\u01e8\u01c1\u01e9\u01b6\u01f8\u01e3\u01e5\u01d1\u01de\u01fd\u01bc\u01f3\u01c9\u01c6\u01c7", (byte) 122, 65);
                        encryptedStrings[24] = SymbolDecoder.decodeCharlie("\u056c\u056a\u059a\u0588\u0588\u055d\u0596\u0591\u0572\u0562\u05a3\u0594\u059e\u0589\u057a\u0595\u0588\u059c\u05a7\u0590\u0582\u0588\u05b2\u0569\u05b3\u05a0\u05b7\u05b3\u058e\u0579\u058d\u05a7\u05bc\u0598\u05ad\u05ba\u0598\u05bb\u0592\u05b7\u0597\u05a0\u0581\u058b", (byte) 122, 67);
                        encryptedStrings[25] = StringDecoderA5.decodeBravo("\u01b4\u01d6\u01ba\u01d9\u01ed\u01e2\u01ef\u01ed\u01df\u01c0\u01bf\u01f7\u01d7\u01b7\u01c6\u01d8\u01cc\u01e7\u01f6\u01c7\u01dc\u01ff\u01c6\u01c7", (byte) 122, 66);
                        encryptedStrings[26] = StringDecoderD.decodeDelta("\u056b\u056b\u059a\u0574\u0559\u0553\u0597\u057c\u0573\u0577\u0585\u0577\u0563\u0561\u057b\u0589\u0584\u0563\u0581\u0582\u057a\u0580\u058c\u0565\u058e\u059e\u05a1\u0597\u0595\u0588\u05b4\u0584", (byte) 122, 68);
                        encryptedStrings[27] = StringDecoderE.decodeDelta("\u055c\u0589\u056f\u059b\u057c\u0591\u056b\u05a4\u059a\u056f\u0596\u0590\u0560\u059a\u0587\u0597\u057d\u0598\u058d\u0569\u0591\u05af\u0576\u0577", (byte) 122, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB2.decodeEcho("\u05a4\u0591\u0583\u059d\u05ae\u058f\u05b0\u0575\u0597\u05b5\u0594\u058f\u0573\u0589\u057b\u0594\u05a9\u05ae\u0598\u05b8\u05ae\u05b2\u0589\u058a", (byte) 122, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB2.decodeFoxtrot("\u059c\u0568\u0569\u058e\u058d\u05af\u0587\u056e\u05a7\u0576\u05a6\u0586\u056d\u05bc\u0575\u058e\u0587\u058e\u05b5\u0599\u0583\u05b2\u0589\u058a", (byte) 122, 70);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped. A non-Error exception escaping a static
            // initializer is reported by the JVM as ExceptionInInitializerError, and later uses of
            // the class then fail with NoClassDefFoundError.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates a database configuration with the default settings and no extra Hikari configuration.
     *
     * @param pluginInstance The plugin instance.
     * @param data           The database configuration (server credentials).
     */
    public static DatabaseConfig createDefault(PluginWrapper<?> pluginInstance, ServerEntry data) {
        // Passes a null consumer, as create(pluginInstance, data) also does, but selects
        // ConfigFactories.DEFAULT instead of CUSTOM. The two two-argument factories are therefore
        // not interchangeable.
        return new DatabaseConfig(pluginInstance, data, null, ConfigFactories.DEFAULT);
    }

    // Decrypts and caches the string at the given index; looked up by name by the bootstrap method c.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The supplied key is XORed with 90 and a fixed constant. Callers pass a pre-mixed value,
        // and only this method sees the final 64-bit key.
        long derivedKey = key ^ 90L ^ 0x2a8f94e2be485f62L;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // Once a slot is filled it is returned directly, and any later key passed for that slot is
        // never consulted. Two threads racing on an empty slot each decrypt and store; with the
        // same key they store equal strings.
        if (decryptedCache[index] == null) {
            try {
                // The transformation and key-factory names are assembled from byte arrays at run
                // time. A fresh Cipher is made for each decryption, so no Cipher instance is
                // shared between threads.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (6 + 62), (byte) (44 + 25), (byte) (39 + 44), (byte) (26 + 21), (byte) (38 + 29), (byte) (32 + 34), (byte) (44 + 23), (byte) (23 + 24), (byte) (13 + 67), (byte) (4 + 71), (byte) (10 + 57), (byte) (53 + 30), (byte) (48 + 5), (byte) (48 + 32), 97, 100, (byte) (86 + 14), (byte) (101 + 4), (byte) (46 + 64), (byte) (31 + 72)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (7 + 62), (byte) (37 + 46)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain either the cipher or the key factory is turned into an
                // unchecked RuntimeException carrying a decoded message.
                throw new RuntimeException(ErrorTextDecoder.decodeFoxtrot("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08bb\u08d9\u08c3\u08d0\u08c4\u08de\u08e7\u08e8\u08b4\u08e4\u08ea\u08d5", (byte) 73, 70));
            }

            // The long is split big-endian: byte 0 takes the top eight bits. For each later byte,
            // the loop first shifts byte i to the top and then does an unsigned shift down by 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            // Example: for a derivedKey of 0x0102030405060708, i = 3 shifts left by 24 to bring
            // 0x04 to the top, and >>> 56 yields 4. keyBytes ends up as 1, 2, 3, 4, 5, 6, 7, 8.
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
            }

            // The eight bytes are wrapped in a DESKeySpec, turned into a SecretKey by the factory,
            // and used in decrypt mode together with an eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in a single doFinal and read as UTF-8.
            // A key or padding mismatch surfaces as BadPaddingException or
            // IllegalBlockSizeException, both declared in the throws clause; malformed Base64
            // raises IllegalArgumentException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Creates a database configuration.
     *
     * @param pluginInstance    The plugin instance.
     * @param data              The database configuration (server credentials).
     * @param additionalConfig A consumer for additional Hikari configuration (optional).
     */
    public static DatabaseConfig create(PluginWrapper<?> pluginInstance, ServerEntry data, Consumer<HikariConfig> additionalConfig) {
        // Passes the consumer through as given, null included, and always selects
        // ConfigFactories.CUSTOM.
        return new DatabaseConfig(pluginInstance, data, additionalConfig, ConfigFactories.CUSTOM);
    }

    /**
     * Creates a database configuration.
     *
     * @param pluginInstance The plugin instance.
     * @param data           The database configuration (server credentials).
     */
    public static DatabaseConfig create(PluginWrapper<?> pluginInstance, ServerEntry data) {
        // Delegates with a null consumer, so this path still uses CUSTOM rather than DEFAULT.
        return create(pluginInstance, data, null);
    }

    @Override
    protected void setPropertyIfEnabled(Properties props, boolean enabled) {
        // The superclass runs first. Any key it places wins over the twelve additions below,
        // because putIfAbsent keeps existing keys.
        super.setPropertyIfEnabled(props, enabled);
        // When disabled, only the superclass behaviour applies and nothing is decrypted here.
        if (enabled) {
            // Each call decrypts a key slot and a value slot; this first pair uses slots 4 and 5
            // (maskX and maskAb in the static block). Properties rejects null keys and values, but
            // a never returns null.
            props.putIfAbsent(decodeSite3(maskX, xorSeedZ ^ xorSeedAa), decodeSite4(maskAb, xorSeedAd));
            props.putIfAbsent(decodeSite5(maskAe, xorSeedAg), decodeSite6(maskAh, xorSeedAi ^ xorSeedAj));
            props.putIfAbsent(decodeSite7(maskAk, xorSeedAl ^ xorSeedAn), decodeSite8(maskAp, xorSeedAq));
            props.putIfAbsent(decodeSite9(maskAt, xorSeedAu ^ xorSeedAx), decodeSite10(maskAy, xorSeedAz ^ xorSeedBd));
            // maskBg & maskBh evaluates to 12 and maskBj reverses 0xB0000000 to 13. So this key
            // comes from slot 12 and its value from slot 13.
            props.putIfAbsent(decodeSite11(maskBg & maskBh, xorSeedBi), decodeSite12(maskBj, xorSeedBl ^ xorSeedBm));
            props.putIfAbsent(decodeSite13(maskBn, xorSeedBo), decodeSite14(maskBp, xorSeedBq));
            props.putIfAbsent(decodeSite15(maskBr & maskBs, xorSeedBt), decodeSite16(maskBu & maskBv, xorSeedBw));
            props.putIfAbsent(decodeSite17(maskBx, xorSeedBy ^ xorSeedBz), decodeSite18(maskCa, xorSeedCb));
            props.putIfAbsent(decodeSite19(maskCc, xorSeedCd ^ xorSeedCe), decodeSite20(maskCf, xorSeedCg ^ xorSeedCh));
            props.putIfAbsent(decodeSite21(maskCi, xorSeedCj ^ xorSeedCk), decodeSite22(maskCl, xorSeedCm));
            props.putIfAbsent(decodeSite23(maskCn, xorSeedCo ^ xorSeedCp), decodeSite24(maskCq, xorSeedCr));
            props.putIfAbsent(decodeSite25(maskCs, xorSeedCt ^ xorSeedCu), decodeSite26(maskCv, xorSeedCw ^ xorSeedCx));
        }

    }

    // Bootstrap for the string call sites; links them to the static method a of this class. Looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The name argument plays no part in linking; it appears only in the failure message.
            // The looked-up method is adapted with asType to the requested type, so the call fails
            // if that adaptation is impossible.
            return new MutableCallSite(lookup.findStatic(DatabaseConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA5.decodeCharlie("\u0479\u049b\u049d\u047d\u04a1\u04c0\u04b8\u04ce\u04ba\u0489\u04c7\u04bd\u04cb\u04c5\u048e\u04b3\u04d5\u04d4\u04cc\u04d2\u04cc\u04a1", (byte) 52, 67), DatabaseConfig.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the site name and type, with the original exception as cause. In decodeSite this
            // surfaces through CallSiteLinkage.site as a BootstrapMethodError.
            throw new RuntimeException(StringDecoderA4.decodeAlpha("\u014a\u0157\u0156\u0119\u0159\u0155\u0150\u0159\u0164\u0153\u0120\u0153\u0161\u0168\u015e\u0158\u0166\u016c\u0128\u049d\u04bb\u04a5\u04b2\u04a6\u04c0\u04c9\u04ca\u0496\u04c6\u04cc\u04b7\u0140", (byte) 52, 65) + name + StringDecoderB2.decodeCharlie("\u048b", (byte) 52, 67) + type.toString(), e);
        }
    }

    @Override
    protected String getDriverClassName() {
        // maskD is 0 and the key is the XOR of xorSeedG and xorSeedI. So the driver class name is
        // slot 0, decrypted once and then served from the cache.
        return decodeSite27(maskD, xorSeedG ^ xorSeedI);
    }

    @Override
    protected void configure(HikariConfig hikariConfig, ServerEntry data) {
        // Writes four settings onto the given HikariConfig: the user name comes from getPath of
        // the entry and the password from getKey. The decoded pieces are fetched again on each
        // call but decrypted only once.
        hikariConfig.setDriverClassName(getDriverClassName());
        hikariConfig.setJdbcUrl(getJdbcUrl(data));
        hikariConfig.setUsername(data.getPath());
        hikariConfig.setPassword(data.getKey());
    }

    /**
     * Throws its argument as an unchecked type. T is inferred as RuntimeException at the call site
     * and the cast is erased, so checked throwables pass through without wrapping. The declared
     * return type lets callers write throw rethrow(...), and that outer throw is never reached.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Serves the first piece of getJdbcUrl through a lazily linked call site kept in cell 0. The
     * first caller builds the site through the bootstrap method. A LinkageError from that step is
     * cached in the cell, so every later call rethrows the same error instead of retrying.
     */
    private static String decodeSite0(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // The site is built with this class's lookup, a one-character name and the (int,
                // long) String type. keep may return a cell stored by another thread that won the
                // race.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) String, which the
            // String cast and the int and long arguments provide. CallSiteLinkage.site has already
            // checked that the target has that type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // pass rethrows whatever came out unchanged, including the cached LinkageError from
            // get and the checked crypto exceptions declared by a.
            throw CallSiteLinkage.pass(t);
        }
    }

    // Resolves the bootstrap method c by name.
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle for all twenty-eight decodeSite methods, so the reflective
        // lookup happens once. On failure the converted LinkageError is cached, and every site
        // that asks for the handle fails with it.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DatabaseConfig.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A ReflectiveOperationException such as NoSuchMethodException is first mapped to
                // the matching LinkageError, because cells store only LinkageError failures.
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Must match the parameters of c exactly (Lookup, String and MethodType, returning
        // Object), or findStatic throws NoSuchMethodException.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        // The call type every site expects, and the type c adapts its target to. It must agree
        // with the int and long arguments and the String cast used at invokeExact.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Cell 2; supplies the piece of the JDBC URL between the name and the port.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3; supplies the piece of the JDBC URL between the port and the domain.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4; first property key in setPropertyIfEnabled. It shares its site name with decodeSite0
     * but keeps its own cell and call site.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5; value paired with the key from decodeSite3. Its site name matches that of
     * decodeSite1, which has no effect on linking.
     */
    private static String decodeSite4(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6; second property key, fetched with the slot from maskAe.
     */
    private static String decodeSite5(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 7; second property value, keyed by the XOR of xorSeedAi and xorSeedAj.
     */
    private static String decodeSite6(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 8; third property key.
     */
    private static String decodeSite7(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 9; third property value.
     */
    private static String decodeSite8(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 10; fourth property key.
     */
    private static String decodeSite9(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 11; fourth property value.
     */
    private static String decodeSite10(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 12; fifth property key, which reads slot 12 as traced in the static block.
     */
    private static String decodeSite11(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 13; fifth property value, slot 13.
     */
    private static String decodeSite12(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 14; sixth property key.
     */
    private static String decodeSite13(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 15; sixth property value.
     */
    private static String decodeSite14(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16; seventh property key, whose slot is maskBr & maskBs.
     */
    private static String decodeSite15(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 17; seventh property value, whose slot is maskBu & maskBv.
     */
    private static String decodeSite16(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 18; eighth property key.
     */
    private static String decodeSite17(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 19; eighth property value.
     */
    private static String decodeSite18(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 20; ninth property key.
     */
    private static String decodeSite19(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 21; ninth property value.
     */
    private static String decodeSite20(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 22; tenth property key.
     */
    private static String decodeSite21(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 23; tenth property value.
     */
    private static String decodeSite22(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 24; eleventh property key.
     */
    private static String decodeSite23(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 25; eleventh property value.
     */
    private static String decodeSite24(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 26; twelfth property key.
     */
    private static String decodeSite25(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 27; twelfth property value.
     */
    private static String decodeSite26(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 28, the last entry of the 29-cell array; supplies the driver class name for
     * getDriverClassName.
     */
    private static String decodeSite27(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds one lazily made linkage result: either a value, or the LinkageError that making it
     * raised. It owns the static cells array that every decodeSite method and bootstrapHandle
     * index into.
     */
    private static final class CallSiteLinkage {
        /**
         * Twenty-nine cells: 0 for decodeSite0, 1 for the bootstrap handle, and 2 through 28 for
         * decodeSite1 through decodeSite27.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(29);

        final Object value;
        /**
         * When non-null, linking failed, and get throws this error instead of returning value.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. When threads race, the first stored
            // result wins, and every caller gets that same cell back, even a thread whose own
            // attempt produced a different result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same error object each time, so its stack trace points at the first failed
         * attempt.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with the Lookup, name and type. It accepts only a CallSite
         * whose target type equals args[2], the MethodType passed by decodeSite.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object made = handle.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checking here turns a type mismatch into a linking failure that is cached,
                // rather than a WrongMethodTypeException thrown at each invokeExact.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                // Errors pass through as they are. Everything else, including the
                // ClassCastException and WrongMethodTypeException above, is wrapped in
                // BootstrapMethodError, which decodeSite catches as a LinkageError and caches.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError created = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                created = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                created = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                created = new NoSuchFieldError(failure.getMessage());
            }
            // The new error's cause is the original cause if there is one, or else the exception
            // itself, so the lookup failure stays visible in the stack trace.
            created.initCause(failure.getCause() == null ? failure : failure.getCause());
            return created;
        }

        /**
         * The same unchecked rethrow as the outer rethrow. It is used after invokeExact so that
         * checked exceptions from a reach callers of decodeSite unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
