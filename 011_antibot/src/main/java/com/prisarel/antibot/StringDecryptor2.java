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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor2 {

    private static final int TABLE_SIZE = 19;
    /**
     * These three are not compile-time constants, so they are set in textual order before the
     * static block runs. If they were moved below the block, PRELOADED_TEXT would be computed
     * while the seeds still hold 0.
     */
    private static final long KEY_SEED = Long.reverse(4949327272930313316L);
    private static final long KEY_SEED_LEFT = Long.reverse(1058217194882204772L);
    private static final long KEY_SEED_RIGHT = Long.reverse(5332261958806667264L);

    private static final String PRELOADED_TEXT;
    private static String[] decr;
    private static String[] decobfuscators;
    private static long tableSeed;

    static {
        // Both arrays must exist before fillEncryptedTable writes into them. TABLE_SIZE 19 covers
        // slots 0 to 18, which are all the slots the accessors pass.
        decr = new String[TABLE_SIZE];
        decobfuscators = new String[TABLE_SIZE];
        fillEncryptedTable();
        PRELOADED_TEXT = preloadedText(18, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
    }

    // Метод ищется через MethodHandles по имени "a", поэтому имя менять нельзя.
    private static String a(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed, but after a slot is cached the seed is no longer read. Each
        // slot must therefore always be requested with the seed it was encrypted under. If the
        // first call uses the wrong seed, it either throws or stores the wrong text for good.
        long key = seed ^ 0x52L ^ 0x2e46a6dd7d68f6bL;
        // If decryption throws, the slot stays null and the next call tries again. The array is
        // not synchronized, so two threads can both decrypt the same slot and both store their
        // result.
        if (decr[slot] == null) {
            Cipher cipher;
            SecretKeyFactory desKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (18 + 50), (byte) (16 + 53), 83,
                        (byte) (38 + 9), (byte) (46 + 21), (byte) (45 + 21), (byte) (65 + 2), (byte) (38 + 9),
                        (byte) (25 + 55), (byte) (50 + 25), (byte) (21 + 46), (byte) (57 + 26), 53, (byte) (71 + 9),
                        (byte) (78 + 19), (byte) (18 + 82), (byte) (42 + 58), (byte) (101 + 4), (byte) (37 + 73),
                        (byte) (27 + 76)}, StandardCharsets.UTF_8));
                desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (37 + 31), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorCodec.unscramble("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u0841\u084f\u0828\u0855\u0856\u084c\u083a\u084b\u0856\u084e\u0848\u0855\u0857\u084c\u085a",
                        (byte) 65, 68));
            }
            // The key is split big-endian. For example, key 0x0102030405060708L gives bytes {1, 2,
            // 3, 4, 5, 6, 7, 8}.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                // Shifting left by index * 8 and then unsigned right by 56 isolates byte number
                // index, counting from the most significant byte.
                desKeyBytes[index] = (byte) (key << (index * 8) >>> 56);
            }
            // DESKeySpec takes the first eight bytes of desKeyBytes. The IV is a new eight-byte
            // array on every call, so every slot uses the same IV.
            cipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // The entry must be Base64 text. Otherwise the decoder throws
            // IllegalArgumentException, and a null entry throws NullPointerException. Bytes that
            // are not valid UTF-8 are replaced rather than rejected.
            decr[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(decobfuscators[slot])), StandardCharsets.UTF_8);
        }
        return decr[slot];
    }

    // Заполняет таблицу зашифрованных строк; расшифровка идёт лениво в a(int, long).
    private static void fillEncryptedTable() {
        try {
            tableSeed = 2747288378487731568L;
            long key = tableSeed ^ 0x2e46a6dd7d68f6bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (36 + 33),
                    (byte) (27 + 56), (byte) (2 + 45), (byte) (23 + 44), (byte) (32 + 34), (byte) (44 + 23),
                    (byte) (21 + 26), 80, (byte) (50 + 25), (byte) (49 + 18), (byte) (21 + 62), (byte) (52 + 1),
                    (byte) (11 + 69), (byte) (42 + 55), (byte) (27 + 73), (byte) (31 + 69), 105, (byte) (91 + 19),
                    (byte) (2 + 101)}, StandardCharsets.UTF_8));
            SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (29 + 40), 83},
                    StandardCharsets.UTF_8));
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                desKeyBytes[index] = (byte) (key << (index * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));

            for (int i = 0, len = 1; i < len; i++) {
                switch (i) {
                    case 0:
                        decobfuscators[0] = FirstEntryCodec.restore("\u0570\u0536\u056f\u054a\u0536\u0549\u053f\u056e\u054d\u0574\u0561\u0552\u055d\u0566\u0554\u0560\u0554\u057c\u0554\u0578\u0567\u0565\u0568\u0547\u0582\u055d\u0564\u0564\u056a\u054e\u0553\u0590\u0599\u056b\u057a\u055b\u0586\u055c\u05a0\u05a2\u0561\u055b\u059c\u0577\u0591\u0597\u05a7\u0566\u0597\u0582\u0584\u05a1\u0565\u059d\u0574\u0575",
                                (byte) 69, 70);
                        decobfuscators[1] = SecondEntryCodec.unmask("\u04ca\u04d0\u04bc\u04c9\u04f3\u04ea\u04f4\u04f3\u04f1\u04e6\u04da\u04d3\u04d1\u04c6\u04c4\u04ea\u04bf\u0502\u04f8\u04f0\u0509\u0500\u04d7\u04d8",
                                (byte) 69, 67);
                        decobfuscators[2] = ThirdEntryCodec.unscramble("\u04d1\u04ca\u04db\u04df\u04d1\u04fd\u04ce\u0505\u04f7\u04f9\u04f5\u04cc",
                                (byte) 69, 68);
                        decobfuscators[3] = FourthEntryCodec.unmask("\u04d6\u04b7\u04cd\u04bd\u04e0\u04d4\u04e0\u04fb\u04d5\u0500\u0507\u04f0\u04db\u04c6\u04c6\u04e6\u050c\u04e2\u04c1\u04e2\u04cc\u0510\u04d7\u04d8",
                                (byte) 69, 67);
                        decobfuscators[4] = FifthEntryCodec.restore("\u0567\u0539\u057a\u057e\u0579\u0567\u054e\u0557\u056d\u0583\u0560\u0582\u0566\u0578\u0560\u0548\u0583\u0548\u0565\u0567\u057b\u057a\u057d\u054b\u058e\u056d\u057f\u055e\u056d\u0594\u0558\u0594",
                                (byte) 69, 70);
                        decobfuscators[5] = SixthEntryCodec.decrypt("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0169\u016b\u0186\u014e\u016e\u014b\u0160\u018e\u0172\u0167\u018b\u0171\u016f\u0155\u018d\u017b\u0178\u0195\u0154\u018e\u018a\u019f",
                                (byte) 69, 66);
                        decobfuscators[6] = SeventhEntryCodec.unwrap("\u0567\u0539\u057a\u057e\u0579\u0567\u054e\u0557\u056d\u0583\u0561\u0578\u0573\u0557\u0554\u0577\u055e\u054b\u055c\u055b\u058a\u058d\u0554\u0555",
                                (byte) 69, 69);
                        decobfuscators[7] = EighthEntryCodec.unmask("\u04ea\u04bc\u04fd\u0501\u04fc\u04ea\u04d1\u04da\u04f0\u0506\u04e4\u04fb\u04f2\u04fa\u04f5\u04c2\u04e4\u04da\u04d7\u04fc\u04f9\u0500\u04d7\u04d8",
                                (byte) 69, 67);
                        decobfuscators[8] = SecondEntryCodec.decrypt("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0168\u0144\u0159\u0170\u017d\u0169\u015e\u016f\u0153\u017d\u016b\u0152\u0171\u0182\u0187\u0196\u0165\u0172\u016c\u0190\u01a0\u0175",
                                (byte) 69, 66);
                        decobfuscators[9] = CipherErrorCodec.restore("\u0570\u0536\u056f\u054a\u0536\u0549\u053f\u056e\u054d\u0574\u0561\u0552\u055d\u0566\u0554\u0560\u0554\u057c\u0554\u0578\u0567\u0565\u0568\u0547\u0582\u055d\u0564\u0564\u056a\u054e\u0553\u0590\u0599\u056b\u057a\u055b\u0586\u055c\u05a0\u05a2\u0561\u055b\u059c\u0577\u0591\u0597\u05a7\u0566\u0597\u0582\u0584\u05a1\u0565\u059d\u0574\u0575",
                                (byte) 69, 70);
                        decobfuscators[10] = EleventhEntryCodec.unscramble("\u04ca\u04d0\u04bc\u04c9\u04f3\u04ea\u04f4\u04f3\u04f1\u04e6\u04da\u04d3\u04d1\u04c6\u04c4\u04ea\u04bf\u0502\u04f8\u04f0\u0509\u0500\u04d7\u04d8",
                                (byte) 69, 68);
                        decobfuscators[11] = TwelfthEntryCodec.unmask("\u04d1\u04ca\u04db\u04df\u04d1\u04fd\u04ce\u0505\u04f7\u04f9\u04f5\u04cc",
                                (byte) 69, 67);
                        decobfuscators[12] = ThirteenthEntryCodec.unwrap("\u0553\u0534\u054a\u053a\u055d\u0551\u055d\u0578\u0552\u057d\u0584\u056d\u0558\u0543\u0543\u0563\u0589\u055f\u053e\u055f\u0549\u058d\u0554\u0555",
                                (byte) 69, 69);
                        decobfuscators[13] = SecondEntryCodec.decode("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0168\u018a\u016e\u0180\u0168\u0150\u018b\u0150\u016d\u016f\u0183\u0182\u0185\u0153\u0196\u0175\u0187\u0166\u0175\u019c\u0160\u019c",
                                (byte) 69, 65);
                        decobfuscators[14] = FifteenthEntryCodec.decrypt("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0169\u016b\u0186\u014e\u016e\u014b\u0160\u018e\u0172\u0167\u018b\u0171\u016f\u0155\u018d\u017b\u0178\u0195\u0154\u018e\u018a\u019f",
                                (byte) 69, 66);
                        decobfuscators[15] = SixteenthEntryCodec.decode("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0169\u0180\u017b\u015f\u015c\u017f\u0166\u0153\u0164\u0163\u0192\u0195\u015c\u015d",
                                (byte) 69, 65);
                        decobfuscators[16] = ThirdEntryCodec.decrypt("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0169\u0180\u0177\u017f\u017a\u0147\u0169\u015f\u015c\u0181\u017e\u0185\u015c\u015d",
                                (byte) 69, 66);
                        decobfuscators[17] = EighteenthEntryCodec.unwrap("\u0567\u0539\u057a\u057e\u0579\u0567\u054e\u0557\u056d\u0583\u0560\u053c\u0551\u0568\u0575\u0561\u0556\u0567\u054b\u0575\u0563\u054a\u0569\u057a\u057f\u058e\u055d\u056a\u0564\u0588\u0598\u056d",
                                (byte) 69, 69);
                        decobfuscators[18] = EighteenthEntryCodec.decrypt("\u0178\u013e\u0177\u0152\u013e\u0151\u0147\u0176\u0155\u017c\u0169\u015a\u0165\u016e\u015c\u0168\u015c\u0184\u015c\u0180\u016f\u016d\u0170\u014f\u018a\u0165\u016c\u016c\u0172\u0156\u015b\u0198\u01a1\u0173\u0182\u0163\u018e\u0164\u01a8\u01aa\u0169\u0163\u01a4\u017f\u0199\u019f\u01af\u016e\u019f\u018a\u018c\u01a9\u016d\u01a5\u017c\u017d",
                                (byte) 69, 66);
                        break;
                    case 1:
                        decobfuscators[0] = AlternateFirstEntryCodec.restore("\u0570\u0536\u056f\u054a\u0536\u0549\u053f\u056e\u054d\u0574\u0561\u0552\u055d\u0566\u0554\u0560\u0554\u057c\u0554\u0578\u0567\u0565\u0568\u0547\u0582\u055d\u0564\u0564\u056a\u054e\u0553\u0590\u0599\u056b\u057a\u055b\u0586\u055c\u05a0\u05a2\u0561\u055b\u059c\u0575\u05a1\u0577\u057d\u0584\u0561\u057e\u057f\u05a5\u05a1\u0589\u0579\u0586\u056b\u0581\u05a8\u058b\u0580\u05a6\u0594\u0589",
                                (byte) 69, 70);
                        decobfuscators[1] = CipherErrorCodec.decode("\u014f\u0155\u0141\u014e\u0178\u016f\u0179\u0178\u0176\u016b\u015f\u0167\u016b\u014b\u0147\u014f\u0180\u0166\u0163\u017d\u017e\u016f\u015c\u015d",
                                (byte) 69, 65);
                        decobfuscators[2] = EighteenthEntryCodec.unwrap("\u0577\u0563\u052e\u0556\u057f\u057a\u0571\u053e\u054a\u0570\u0557\u055a\u0579\u0584\u055d\u0542\u0545\u0573\u057a\u055d\u055d\u057d\u0554\u0555",
                                (byte) 69, 69);
                        decobfuscators[3] = FirstEntryCodec.unwrap("\u0553\u0534\u054a\u053a\u055d\u0551\u055d\u0578\u0552\u057d\u0582\u053b\u053d\u0543\u0567\u0547\u0545\u058a\u0562\u054d\u0578\u0557\u0554\u0555",
                                (byte) 69, 69);
                        decobfuscators[4] = AlternateFifthEntryCodec.unwrap("\u0567\u0539\u057a\u057e\u0579\u0567\u054e\u0557\u056d\u0583\u0560\u0582\u0566\u0578\u0560\u0548\u0583\u0548\u0565\u0567\u057b\u0570\u056c\u0551\u055d\u054a\u058d\u0553\u0588\u0584\u0554\u0551",
                                (byte) 69, 69);
                        decobfuscators[5] = AlternateSixthEntryCodec.unmask("\u04ea\u04bc\u04fd\u0501\u04fc\u04ea\u04d1\u04da\u04f0\u0506\u04e4\u04e6\u0501\u04c9\u04e9\u04c6\u04db\u0509\u04ed\u04e2\u0506\u04ec\u0507\u0512\u04ff\u04d5\u04c9\u0516\u04f3\u04d0\u04f5\u050c",
                                (byte) 69, 67);
                        decobfuscators[6] = SixteenthEntryCodec.unscramble("\u04ea\u04bc\u04fd\u0501\u04fc\u04ea\u04d1\u04da\u04f0\u0506\u04e3\u04d9\u04df\u04dc\u04d4\u0506\u04f8\u0500\u04cc\u04d8\u04dc\u04ef\u0514\u04f3\u04ec\u0515\u0516\u04f1\u0504\u04cc\u0510\u0506",
                                (byte) 69, 68);
                        decobfuscators[7] = FirstEntryCodec.unscramble("\u04ea\u04bc\u04fd\u0501\u04fc\u04ea\u04d1\u04da\u04f0\u0506\u04e4\u04d6\u04f2\u0506\u04d8\u04c5\u050d\u04e2\u04cb\u04e8\u04fd\u04ff\u050c\u04ed\u0515\u04f7\u0512\u04f0\u0507\u050a\u04f9\u0513",
                                (byte) 69, 68);
                        decobfuscators[8] = AlternateNinthEntryCodec.decrypt("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0168\u0144\u0159\u0170\u017d\u0169\u015e\u016f\u0153\u017d\u016b\u014e\u0197\u0155\u0178\u0184\u019b\u0190\u0158\u0195\u0177\u018f\u0183\u016c\u019f\u016d\u0194\u017c\u017c\u017c\u0179\u0173\u0174\u0171",
                                (byte) 69, 66);
                        decobfuscators[9] = FirstEntryCodec.decode("\u0178\u013e\u0177\u0152\u013e\u0151\u0147\u0176\u0155\u017c\u0169\u015a\u0165\u016e\u015c\u0168\u015c\u0184\u015c\u0180\u016f\u016d\u0170\u014f\u018a\u0165\u016c\u016c\u0172\u0156\u015b\u0198\u01a1\u0173\u0182\u0163\u018e\u0164\u01a8\u01aa\u0169\u0163\u01a2\u01ac\u01a4\u01a7\u018a\u01aa\u016a\u01b0\u016e\u0171\u01a3\u018f\u017c\u017d",
                                (byte) 69, 65);
                        decobfuscators[10] = AlternateEleventhEntryCodec.unwrap("\u0547\u054d\u0539\u0546\u0570\u0567\u0571\u0570\u056e\u0563\u0556\u054f\u055c\u0539\u055e\u0588\u053c\u054b\u0546\u055a\u0587\u057d\u0554\u0555",
                                (byte) 69, 69);
                        decobfuscators[11] = FifthEntryCodec.restore("\u054d\u0546\u0573\u0568\u056a\u0575\u055b\u056b\u0556\u054b\u053c\u053b\u0557\u0545\u057b\u0541\u0566\u0543\u055a\u053f\u0576\u0557\u0554\u0555",
                                (byte) 69, 70);
                        decobfuscators[12] = EighthEntryCodec.unwrap("\u0553\u0534\u054a\u053a\u055d\u0551\u055d\u0578\u0552\u057d\u0584\u0557\u055c\u0582\u0552\u0558\u0558\u0574\u0585\u057c\u054e\u058d\u0554\u0555",
                                (byte) 69, 69);
                        decobfuscators[13] = AlternateFirstEntryCodec.restore("\u0567\u0539\u057a\u057e\u0579\u0567\u054e\u0557\u056d\u0583\u0560\u0582\u0566\u0578\u0560\u0548\u0583\u0548\u0565\u0567\u057b\u0578\u0561\u0587\u054b\u0545\u057f\u054f\u0596\u0567\u058e\u058f",
                                (byte) 69, 70);
                        decobfuscators[14] = EleventhEntryCodec.decode("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0169\u016b\u0186\u014e\u016e\u014b\u0160\u018e\u0172\u0167\u018b\u0178\u0187\u0154\u0163\u0198\u016f\u0155\u016d\u015a\u0193\u015c",
                                (byte) 69, 65);
                        decobfuscators[15] = TwelfthEntryCodec.decrypt("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u016a\u0177\u015d\u015d\u016f\u018e\u017a\u0160\u016a\u0163\u014e\u016e\u0174\u0182\u0185\u0164\u017c\u0159\u0171\u017d\u0177\u0181",
                                (byte) 69, 66);
                        decobfuscators[16] = AlternateSeventeenthEntryCodec.decrypt("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0169\u0176\u0167\u015d\u0147\u017a\u015e\u0186\u017d\u0195\u0167\u0184\u0190\u018f\u0182\u0156\u0177\u0170\u0174\u0151\u0158\u0197",
                                (byte) 69, 66);
                        decobfuscators[17] = SeventhEntryCodec.decrypt("\u016f\u0141\u0182\u0186\u0181\u016f\u0156\u015f\u0175\u018b\u0168\u0144\u0159\u0170\u017d\u0169\u015e\u016f\u0153\u017d\u016b\u0156\u016b\u0163\u0179\u016d\u018c\u0175\u0171\u019b\u0193\u0197\u017a\u016c\u01a0\u015b\u01a1\u0173\u017b\u019b\u017b\u0167\u018c\u0171",
                                (byte) 69, 66);
                        decobfuscators[18] = AlternateNineteenthEntryCodec.decrypt("\u0178\u013e\u0177\u0152\u013e\u0151\u0147\u0176\u0155\u017c\u0169\u015a\u0165\u016e\u015c\u0168\u015c\u0184\u015c\u0180\u016f\u016d\u0170\u014f\u018a\u0165\u016c\u016c\u0172\u0156\u015b\u0198\u01a1\u0173\u0182\u0163\u018e\u0164\u01a8\u01aa\u0169\u0163\u01a5\u01ab\u0182\u0199\u017b\u019b\u017b\u01a4\u0186\u016f\u01b5\u017f\u017c\u017d",
                                (byte) 69, 66);
                        break;
                    case 2:
                        decobfuscators[0] = ThirdEntryCodec.unwrap("\u055b\u0544\u0557\u0576\u0574\u0535\u055c\u0573\u054d\u0579\u0572\u0549",
                                (byte) 69, 69);
                        break;
                    case 4:
                        decobfuscators[0] = AlternateEleventhEntryCodec.decrypt("\u014e\u016c\u014e\u014d\u0173\u0144\u0183\u0154\u015b\u0180\u0155\u0165\u0161\u017e\u0179\u017a\u0173\u0167\u017c\u0161\u0162\u016f\u015c\u015d",
                                (byte) 69, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Whatever fails, including checked crypto exceptions, leaves the static initializer
            // unchanged. A failure that is not an Error reaches the first user as
            // ExceptionInInitializerError, and the class stays unusable afterwards.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds one request from fixed decrypted parts and the caller's values, then sends it to the
     * primary address. The fallback request is made only for the statuses checked below. A null
     * messageEvent, packetType or playerRecord throws NullPointerException before any request is
     * sent.
     */
    public static CipherResult buildCipherResult(String validateBaseUrl,
                                                 String apiKey,
                                                 MessageEvent messageEvent,
                                                 PacketType packetType,
                                                 PlayerRecord playerRecord,
                                                 String commandLabel) {
        SessionRegistry sessionRegistry = SessionRegistry.getInstance();
        String requestUrl = primaryUrl(0, KEY_SEED);
        // Even indexes hold decrypted parts and odd indexes hold caller values. QueryCodec.encode
        // receives them in exactly this order, so moving an entry changes what is sent.
        Object[] concat = new Object[14];
        // Each slot is paired with the seed it needs. Slots 1, 2, 6 and 8 use KEY_SEED_LEFT ^
        // KEY_SEED_RIGHT, and slots 0, 3, 4, 5 and 7 use KEY_SEED.
        concat[0] = primaryQueryPart0(1, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
        concat[1] = primaryQueryPart1(2, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
        concat[2] = primaryQueryPart2(3, KEY_SEED);
        concat[3] = commandLabel;
        concat[4] = primaryQueryPart4(4, KEY_SEED);
        concat[5] = messageEvent.identifier;
        concat[6] = primaryQueryPart6(5, KEY_SEED);
        concat[7] = packetType.code;
        concat[8] = primaryQueryPart8(6, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
        concat[9] = validateBaseUrl;
        concat[10] = primaryQueryPart10(7, KEY_SEED);
        concat[11] = apiKey;
        concat[12] = primaryQueryPart12(8, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
        concat[13] = playerRecord.uniqueId;
        String response = sessionRegistry.request(requestUrl, QueryCodec.encode(concat)).getBody();
        DeliveryStatus status = DeliveryStatus.fromResponse(response);
        // При этих статусах запрос повторяется по резервному адресу.
        if (status != DeliveryStatus.VALID
                && (status == DeliveryStatus.UNREACHABLE || status == DeliveryStatus.INVALID_RESPONSE)) {
            // The fallback response and status replace the first ones unconditionally, even when
            // the fallback does worse. Any other non-VALID status is returned from the first
            // attempt without a retry.
            String handshakeUrl = fallbackUrl(9, KEY_SEED);
            Object[] fallbackConcat = new Object[14];
            // Fallback slots 9 to 17 follow the same seed pairing rule. Slots 16 and 17 use
            // KEY_SEED and the rest use the XOR seed.
            fallbackConcat[0] = fallbackQueryPart0(10, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
            fallbackConcat[1] = fallbackQueryPart1(11, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
            fallbackConcat[2] = fallbackQueryPart2(12, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
            fallbackConcat[3] = commandLabel;
            fallbackConcat[4] = fallbackQueryPart4(13, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
            fallbackConcat[5] = messageEvent.identifier;
            fallbackConcat[6] = fallbackQueryPart6(14, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
            // The fallback always sends PacketType.DEFAULT.code, whatever packetType the caller
            // passed.
            fallbackConcat[7] = PacketType.DEFAULT.code;
            fallbackConcat[8] = fallbackQueryPart8(15, KEY_SEED_LEFT ^ KEY_SEED_RIGHT);
            fallbackConcat[9] = validateBaseUrl;
            fallbackConcat[10] = fallbackQueryPart10(16, KEY_SEED);
            fallbackConcat[11] = apiKey;
            fallbackConcat[12] = fallbackQueryPart12(17, KEY_SEED);
            fallbackConcat[13] = playerRecord.uniqueId;
            response = sessionRegistry.request(handshakeUrl, QueryCodec.encode(fallbackConcat)).getBody();
            status = DeliveryStatus.fromResponse(response);
        }
        return new CipherResult(status, response);
    }

    // Бутстрап-метод, ищется по имени "c"; связывает вызовы с a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type. Linkage.site then requires the
            // target type to equal that request exactly.
            return new MutableCallSite(lookup.findStatic(StringDecryptor2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCodec.decrypt("\u00bf\u00e1\u00e3\u00c3\u00e7\u0106\u00fe\u0114\u0100\u00cf\u010d\u0103\u0111\u010b\u00d4\u00f9\u011b\u011a\u0112\u0118\u0112\u00e7",
                    (byte) 12, 66), StringDecryptor2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(AlternateNineteenthEntryCodec.decrypt("\u00fa\u0107\u0106\u00c9\u0109\u0105\u0100\u0109\u0114\u0103\u00d0\u0103\u0111\u0118\u010e\u0108\u0116\u011c\u00d8\u0460\u046e\u0447\u0474\u0475\u046b\u0459\u046a\u0475\u046d\u0467\u0474\u0476\u046b\u0479\u00f3",
                    (byte) 12, 66) + name + AlternateSixthEntryCodec.decrypt("\u00d1", (byte) 12, 66)
                    + type.toString(), e);
        }
    }

    /**
     * At call sites T is inferred as RuntimeException, so checked exceptions pass through
     * undeclared and keep their original object. The "throw rethrow(x)" form tells the compiler
     * that control ends here. This method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * All accessors below follow the same pattern. Each one links its own cell once, then calls
     * the cached call site's target with invokeExact.
     */
    private static String preloadedText(int slot, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The label string has no effect on linking. preloadedText and primaryUrl pass the
                // same label but still get separate cells.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String. Changing
            // the String cast or the parameter types makes every call throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            // A cached LinkageError from linked.get() is rethrown here too, so a failed link fails
            // every later call the same way.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c, which all other cells share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringDecryptor2.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is converted to a LinkageError so it can be cached
                // in a cell.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String primaryUrl(int slot, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryQueryPart0(int slot, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryQueryPart1(int slot, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryQueryPart2(int slot, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryQueryPart4(int slot, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryQueryPart6(int slot, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryQueryPart8(int slot, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryQueryPart10(int slot, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryQueryPart12(int slot, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackUrl(int slot, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackQueryPart0(int slot, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackQueryPart1(int slot, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackQueryPart2(int slot, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackQueryPart4(int slot, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackQueryPart6(int slot, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackQueryPart8(int slot, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackQueryPart10(int slot, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fallbackQueryPart12(int slot, long seed) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Хранит однократно связанные вызовы (или ошибку связывания) по номеру ячейки.
    private static final class Linkage {
        /**
         * There are 20 cells. Cell 0 is preloadedText, cell 1 is the bootstrap handle, and cells 2
         * to 19 are the eighteen request accessors. A new accessor needs a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. A thread that loses the race returns the winner's entry, so
            // each cell holds one value or one error from then on. A cached error is never
            // retried.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The same stored error object is thrown on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments is (lookup, name, type), so arguments[2] is the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite, because callers cast the cached value
                // to CallSite.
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
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the access, method or field variant when the
         * exception type matches.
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
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: the original throwable, checked or not, leaves without being
         * wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
