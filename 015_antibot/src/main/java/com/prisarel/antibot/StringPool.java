/*
 * Fills a static table of strings by passing escaped literals to a set of decoder classes, after
 * setting up a DES-keyed cipher in decrypt mode. The key comes from a fixed seed XORed with a
 * constant and spread into eight bytes, and the IV is an eight-byte array. All state is static.
 * initStrings writes into the strings array without creating it, so the array must exist with at
 * least 28 slots before the call. A loop over numbered passes picks which group of slots to
 * assign, and any failure along the way is handed to rethrow$ and thrown.
 */
package com.prisarel.antibot;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps its data only in static fields, so every reader of the table sees the same array; nothing
 * here creates an instance.
 */
public class StringPool {
    /**
     * Slots are addressed by fixed index; initStrings stores into indices 0 to 27 but never
     * allocates the array, so it must be non-null and hold at least 28 entries beforehand, or the
     * first store throws and the catch below handles it.
     */
    private static String[] strings;
    /**
     * Assigned at the start of initStrings and XORed with a second constant to form the key; every
     * call writes the same number, so repeated calls derive the same key.
     */
    private static long seed;
    private static int level;
    private static int index;
    private static int bits;

    /**
     * Works in a fixed order: look up the cipher and key factory, build the eight key bytes,
     * initialise the cipher, then fill the table in the pass loop; the init call needs both the
     * factory and the key bytes, so it cannot move earlier.
     */
    private static void initStrings() {
        // One try covers every step, so a failure partway stops the filling, while slots already
        // written keep their new values.
        try {
            // Stored in the shared field rather than a local, and read back on the next line to
            // build the key.
            seed = -407771799519701848L;
            // XOR with a fixed mask yields the 64-bit key material; only its eight bytes, taken
            // below from most to least significant, reach the key spec.
            long key = seed ^ 0x549dcd92dbce9b47L;
            // The transformation name is assembled at run time from a byte array of small sums
            // decoded as UTF-8. Since the cipher is later initialised with an eight-byte
            // IvParameterSpec, whatever transformation this names must accept an IV of that
            // length, or init throws.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (5 + 64),
                    (byte) (50 + 33), (byte) (21 + 26), (byte) (41 + 26), (byte) (41 + 25), (byte) (40 + 27), 47,
                    (byte) (42 + 38), (byte) (32 + 43), (byte) (44 + 23), (byte) (23 + 60), (byte) (28 + 25),
                    (byte) (48 + 32), (byte) (24 + 73), (byte) (73 + 27), (byte) (34 + 66), (byte) (62 + 43), 110,
                    (byte) (14 + 89)}, StandardCharsets.UTF_8));
            // Algorithm name built the same way; the factory has to turn a DESKeySpec into a
            // secret key, because that is the only spec passed to it below.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (55 + 14), 83},
                    StandardCharsets.UTF_8));
            // Spread the 64-bit key over eight bytes, most significant first
            byte[] keyBytes = new byte[8];
            // The unsigned shift by 56 alone leaves the top byte, and the (int) then (byte) casts
            // keep only its low eight bits; with a key of 0x0102030405060708 this stores 0x01.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Multiplication binds tighter than the shifts, which run left to right: shifting
                // left by i*8 drops the i higher bytes, then >>> 56 brings the next one to the
                // bottom. With key 0x0102030405060708 and i = 3, the left shift leaves
                // 0x0405060708000000 and the right shift gives 0x04, so the array ends up holding
                // 1 through 8 in order.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of keyBytes,
            // and the IV array holds eight zero bytes because a new Java byte array starts zeroed;
            // both are eight bytes because DES uses eight-byte blocks and keys.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes equal to 1 the loop body runs once, with pass 0, so a call assigns only
            // the case 0 group; with passes set to 5 it would run passes 0 to 4, and later passes
            // would overwrite earlier results.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                // Each branch writes slots by fixed index with no check that a slot is empty, so a
                // later pass replaces what an earlier pass stored at the same index.
                switch (pass) {
                    case 0:
                        // Every decoder call in this method takes an escaped literal, the byte 68
                        // and a third value from 65 to 70, and its String result goes straight
                        // into the slot; nothing here checks the result, so whatever a decoder
                        // returns, null included, is stored as it is.
                        strings[0] = TextDecoder.decode("\u0177\u0152\u0180\u0162\u0174\u0174\u0173\u0156\u0172\u0159\u018b\u0154\u015d\u0167\u0156\u018c\u0168\u0181\u0166\u015d\u0190\u0153\u0153\u0182\u0186\u0191\u0157\u0163\u017c\u0189\u018e\u017d\u018c\u019e\u0172\u0159\u0193\u0183\u017f\u01a3\u017f\u01a8\u0182\u016f",
                                (byte) 68, 65);
                        strings[1] = LiteralDecoder.unscramble("\u0138\u013a\u016f\u0162\u0172\u015b\u0177\u015e\u017b\u018a\u0187\u0146\u014a\u017c\u015d\u0178\u017f\u018c\u0183\u0190\u014a\u0175\u0163\u0198\u0183\u0194\u019a\u0186\u0196\u019e\u0166\u015c",
                                (byte) 68, 66);
                        strings[2] = ConstantDecoder.unmask("\u04e2\u04b6\u04ae\u04b9\u04b0\u04ff\u04f1\u0500\u04eb\u04c1\u04ee\u04f7\u04e2\u04ff\u04d2\u04d5\u04eb\u04c5\u04e7\u04ea\u0500\u04ca\u04e7\u04ef\u04cf\u050c\u04d4\u050e\u04de\u04d2\u04cf\u04e3\u04f3\u04e3\u051c\u050f\u04f1\u051d\u04f4\u050d\u051b\u04dc\u04f0\u04e9",
                                (byte) 68, 67);
                        strings[3] = SymbolDecoder.unwrap("\u056d\u0569\u0532\u0553\u056b\u053d\u053a\u0553\u053d\u054b\u056b\u0562\u0576\u0546\u0584\u0555\u0581\u0558\u057c\u0578\u0576\u0556\u0553\u0554",
                                (byte) 68, 70);
                        strings[4] = TokenDecoder.decode("\u0158\u0161\u0173\u0142\u0160\u0159\u0141\u0143\u013a\u0154\u0149\u015c\u015b\u018e\u0169\u0166\u015e\u017e\u0171\u0151\u0165\u0183\u015a\u015b",
                                (byte) 68, 65);
                        // The input text is identical to slot 0's, but the decoder class differs
                        // and the trailing value is 66 instead of 65, so the two slots are not
                        // assumed to hold the same text.
                        strings[5] = PhraseDecoder.unscramble("\u0177\u0152\u0180\u0162\u0174\u0174\u0173\u0156\u0172\u0159\u018b\u0154\u015d\u0167\u0156\u018c\u0168\u0181\u0166\u015d\u0190\u0153\u0153\u0182\u0186\u0191\u0157\u0163\u017c\u0189\u018e\u017d\u018c\u019e\u0172\u0159\u0193\u0183\u017f\u01a3\u017f\u01a8\u0182\u016f",
                                (byte) 68, 66);
                        strings[6] = LabelDecoder.restore("\u0531\u0533\u0568\u055b\u056b\u0554\u0570\u0557\u0574\u0583\u0580\u053f\u0543\u0575\u0556\u0571\u0578\u0585\u057c\u0589\u0543\u056e\u055c\u0591\u057c\u058d\u0593\u057f\u058f\u0597\u055f\u0555",
                                (byte) 68, 69);
                        strings[7] = MessageDecoder.reveal("\u04ca\u04d4\u04f7\u04d2\u04f8\u04f5\u04da\u04d3\u04b8\u04c3\u04e3\u04d5\u04c3\u04bf\u0502\u0504\u04db\u04d9\u050b\u04c6\u04df\u04c9\u050b\u04dd\u04e4\u0507\u0515\u04dd\u0517\u04cf\u0512\u04e1\u0509\u04ec\u04ea\u04f4\u050a\u04e9\u0512\u051e\u04ea\u04f9\u0522\u04e9",
                                (byte) 68, 68);
                        strings[8] = WordDecoder.decode("\u0174\u0170\u0139\u015a\u0172\u0144\u0141\u015a\u0144\u0152\u0172\u0169\u017d\u014d\u018b\u015c\u0188\u015f\u0183\u017f\u017d\u015d\u015a\u015b",
                                (byte) 68, 65);
                        strings[9] = PhraseDecoder.unmask("\u04b6\u04bb\u04e5\u04d0\u04b4\u04be\u04cf\u04d6\u04ed\u04fc\u04d5\u04fc\u04dc\u04e5\u04dc\u04c7\u04f3\u04de\u04e7\u0508\u04c6\u04cf\u04e8\u050a\u04e6\u04eb\u0510\u04ea\u04f7\u04e3\u0505\u04d4\u04da\u04d8\u04d2\u04ea\u0510\u0514\u04d2\u04ec\u0519\u0516\u04f8\u04e5\u0510\u0500\u0517\u0505\u04e6\u0525\u04f8\u04e8\u051c\u051d\u04f4\u04f5",
                                (byte) 68, 67);
                        // Same input as slot 6, but with a different decoder class and 70 in place
                        // of 69.
                        strings[10] = GlyphDecoder.unwrap("\u0531\u0533\u0568\u055b\u056b\u0554\u0570\u0557\u0574\u0583\u0580\u053f\u0543\u0575\u0556\u0571\u0578\u0585\u057c\u0589\u0543\u056e\u055c\u0591\u057c\u058d\u0593\u057f\u058f\u0597\u055f\u0555",
                                (byte) 68, 70);
                        strings[11] = CharDecoder.reveal("\u04ca\u04d4\u04f7\u04d2\u04f8\u04f5\u04da\u04d3\u04b8\u04c3\u04e0\u04da\u04c3\u04fb\u04c0\u04c0\u04eb\u04fc\u04c8\u04eb\u04ff\u04d8\u04ea\u04fc\u04ce\u0513\u050a\u04e2\u04f6\u0517\u0506\u0509\u04e6\u04e4\u04ed\u04fa\u04fa\u0517\u04ff\u0517\u0503\u051b\u04fe\u050e\u04f4\u051a\u0505\u04db\u04dc\u0519\u050b\u051b\u050e\u052d\u04f4\u04f5",
                                (byte) 68, 68);
                        strings[12] = SequenceDecoder.restore("\u0579\u054c\u056c\u057d\u0536\u056c\u053a\u0561\u0557\u053d\u0575\u0548",
                                (byte) 68, 69);
                        strings[13] = ValueDecoder.unmask("\u04ca\u04d4\u04f7\u04d2\u04f8\u04f5\u04da\u04d3\u04b8\u04c3\u04e2\u04d3\u0504\u04c5\u0500\u04fb\u0505\u04e8\u0506\u04c4\u04dc\u04fd\u04d4\u04d5",
                                (byte) 68, 67);
                        strings[14] = WordDecoder.unscramble("\u013b\u015c\u0153\u0180\u015b\u015a\u017d\u015b\u0182\u0146\u0169\u017a\u0143\u0165\u016f\u0162\u0190\u018e\u0185\u0145\u015d\u0186\u016b\u0169\u0183\u014f\u0158\u0163\u018a\u0171\u019d\u017c\u0152\u0161\u0160\u015f\u0199\u0192\u019e\u017f\u015a\u01a6\u0161\u016f",
                                (byte) 68, 66);
                        strings[15] = LabelDecoder.decode("\u0180\u0153\u0173\u0184\u013d\u0173\u0141\u0168\u015e\u0144\u017c\u014f",
                                (byte) 68, 65);
                        strings[16] = EntryDecoder.unscramble("\u013c\u0141\u016b\u0156\u013a\u0144\u0155\u015c\u0173\u0182\u015b\u0182\u0162\u016b\u0162\u014d\u0179\u0164\u016d\u018e\u014c\u0155\u016e\u0190\u016c\u0171\u0196\u0170\u017d\u0169\u018b\u015a\u0160\u015e\u0158\u0170\u0196\u019a\u0158\u0172\u019f\u019c\u017e\u016b\u0196\u0186\u019d\u018b\u016c\u01ab\u017e\u016e\u01a2\u01a3\u017a\u017b",
                                (byte) 68, 66);
                        // Same input as slot 1, decoded by another class with 65 rather than 66.
                        strings[17] = RecordDecoder.decode("\u0138\u013a\u016f\u0162\u0172\u015b\u0177\u015e\u017b\u018a\u0187\u0146\u014a\u017c\u015d\u0178\u017f\u018c\u0183\u0190\u014a\u0175\u0163\u0198\u0183\u0194\u019a\u0186\u0196\u019e\u0166\u015c",
                                (byte) 68, 65);
                        strings[18] = FieldDecoder.restore("\u0549\u0553\u0576\u0551\u0577\u0574\u0559\u0552\u0537\u0542\u055f\u0559\u0542\u057a\u053f\u053f\u056a\u057b\u0547\u056a\u057e\u0557\u0569\u057b\u054d\u0592\u0589\u0561\u0575\u0596\u0585\u0588\u0565\u0563\u056c\u0579\u0579\u0596\u057e\u0596\u0582\u059a\u057d\u058d\u0573\u0599\u0584\u055a\u055b\u0598\u058a\u059a\u058d\u05ac\u0573\u0574",
                                (byte) 68, 69);
                        // Same input as slot 12, with 70 instead of 69 and a different class.
                        strings[19] = LabelDecoder.unwrap("\u0579\u054c\u056c\u057d\u0536\u056c\u053a\u0561\u0557\u053d\u0575\u0548",
                                (byte) 68, 70);
                        strings[20] = SequenceDecoder.decode("\u0152\u013c\u015d\u016b\u0154\u0182\u0160\u015e\u0164\u0183\u0179\u0164\u0161\u016a\u0183\u018d\u014a\u017b\u0167\u014e\u0161\u018d\u015f\u0154\u018d\u0185\u016a\u0189\u014e\u0166\u019f\u0198\u0152\u018d\u015e\u016c\u017d\u017b\u0192\u019a\u0188\u0162\u0173\u0164\u0199\u018c\u0199\u01ae\u016a\u01b2\u01ae\u017c\u016d\u017f\u016f\u01aa\u01aa\u0199\u0173\u0197\u018c\u0186\u01a8\u0198",
                                (byte) 68, 65);
                        strings[21] = EntryDecoder.unscramble("\u0181\u017d\u0158\u0135\u013e\u0160\u0180\u0177\u0187\u0158\u015e\u015e\u016a\u0187\u017f\u0158\u015b\u0161\u0172\u0193\u0165\u015d\u015a\u015b",
                                (byte) 68, 66);
                        // Input and trailing 70 both match slot 3, and only the decoder class
                        // differs, so whether the two slots agree depends on those two classes
                        // alone.
                        strings[22] = WordDecoder.unwrap("\u056d\u0569\u0532\u0553\u056b\u053d\u053a\u0553\u053d\u054b\u056b\u0562\u0576\u0546\u0584\u0555\u0581\u0558\u057c\u0578\u0576\u0556\u0553\u0554",
                                (byte) 68, 70);
                        strings[23] = EntryDecoder.reveal("\u04e2\u04b1\u04f9\u04cf\u04b7\u04de\u04f0\u0502\u04d5\u0500\u04cd\u04bb\u04e0\u04e4\u04c8\u04d2\u04c7\u04bd\u04e4\u04f6\u04cb\u04e7\u04d4\u04d5",
                                (byte) 68, 68);
                        strings[24] = TextDecoder.decode("\u0172\u016d\u0157\u013f\u0150\u0161\u0157\u0162\u0173\u013b\u0189\u0145\u014c\u015f\u016b\u0159\u014e\u0166\u017c\u0152\u018d\u0174\u0173\u0154\u0182\u0161\u019a\u0171\u016a\u016a\u0177\u018f\u017e\u016a\u0181\u0180\u015e\u015b\u0178\u0166\u0170\u019d\u0174\u017d\u018d\u0197\u01a2\u017f\u017e\u0171\u016e\u017d\u0195\u01b3\u017a\u017b",
                                (byte) 68, 65);
                        strings[25] = KeyDecoder.reveal("\u04b6\u04ce\u04fc\u04ef\u04e8\u04bb\u04b6\u04c0\u04c1\u04b9\u04ed\u04f5\u04ef\u04fd\u04f2\u04d3\u050a\u04f3\u0505\u04cd\u04ce\u04c7\u0504\u04ed\u04dd\u0514\u04cd\u0502\u0509\u0513\u0512\u0503",
                                (byte) 68, 68);
                        strings[26] = FieldDecoder.reveal("\u04ee\u04ea\u04b3\u04d4\u04ec\u04be\u04bb\u04d4\u04be\u04cc\u04ec\u04e3\u04f7\u04c7\u0505\u04d6\u0502\u04d9\u04fd\u04f9\u04f7\u04d7\u04d4\u04d5",
                                (byte) 68, 68);
                        // Input and trailing 68 match slot 23, with a different decoder class.
                        strings[27] = LiteralDecoder.reveal("\u04e2\u04b1\u04f9\u04cf\u04b7\u04de\u04f0\u0502\u04d5\u0500\u04cd\u04bb\u04e0\u04e4\u04c8\u04d2\u04c7\u04bd\u04e4\u04f6\u04cb\u04e7\u04d4\u04d5",
                                (byte) 68, 68);
                        // Ends pass 0; without this break, control would fall into case 1 and
                        // overwrite all 28 slots again in the same pass.
                        break;
                    // Pass 1 reassigns every slot from 0 to 27, so when it runs, nothing written
                    // by pass 0 survives.
                    case 1:
                        strings[0] = FieldDecoder.restore("\u0570\u054b\u0579\u055b\u056d\u056d\u056c\u054f\u056b\u0552\u0584\u054d\u0556\u0560\u054f\u0585\u0561\u057a\u055f\u0556\u0589\u054c\u054c\u057b\u057f\u058a\u0550\u055c\u0575\u0582\u0587\u0576\u0557\u0552\u0570\u0565\u055c\u055c\u0558\u059a\u057a\u0593\u0592\u0574\u055e\u057d\u0560\u0560\u059d\u0562\u0584\u0596\u0563\u0576\u0573\u0574",
                                (byte) 68, 69);
                        strings[1] = FieldDecoder.unwrap("\u0531\u0533\u0568\u055b\u056b\u0554\u0570\u0557\u0574\u0583\u0580\u053f\u0543\u0575\u0556\u0571\u0578\u0585\u057c\u0589\u0543\u0569\u055a\u054e\u054e\u0583\u058f\u0561\u0593\u0552\u056a\u056f\u0550\u0572\u0553\u0579\u055a\u058c\u0594\u0568\u0574\u0579\u0562\u0568",
                                (byte) 68, 70);
                        strings[2] = SequenceDecoder.unscramble("\u0168\u013c\u0134\u013f\u0136\u0185\u0177\u0186\u0171\u0147\u0174\u017d\u0168\u0185\u0158\u015b\u0171\u014b\u016d\u0170\u0186\u0150\u016d\u0175\u0155\u0192\u015a\u0194\u0164\u0158\u0155\u0169\u0195\u019a\u01a3\u0184\u015b\u0193\u0191\u019b\u019c\u019c\u019a\u017e\u01a1\u017b\u0185\u01ae\u01b1\u016a\u0187\u018b\u01aa\u017d\u017a\u017b",
                                (byte) 68, 66);
                        strings[3] = NameDecoder.unscramble("\u0174\u0170\u0139\u015a\u0172\u0144\u0141\u015a\u0144\u0152\u016b\u0160\u017e\u015c\u0184\u014b\u0142\u0151\u018c\u0169\u0169\u0169\u0150\u0149\u0181\u0153\u0198\u0194\u016a\u0179\u0188\u0199",
                                (byte) 68, 66);
                        strings[4] = TermDecoder.restore("\u0551\u055a\u056c\u053b\u0559\u0552\u053a\u053c\u0533\u054d\u0543\u057b\u0570\u0558\u0560\u0541\u0562\u0589\u0576\u0560\u0575\u057c\u0553\u0554",
                                (byte) 68, 69);
                        strings[5] = LineDecoder.restore("\u0570\u054b\u0579\u055b\u056d\u056d\u056c\u054f\u056b\u0552\u0584\u054d\u0556\u0560\u054f\u0585\u0561\u057a\u055f\u0556\u0589\u054c\u054c\u057b\u057f\u058a\u0550\u055c\u0575\u0582\u0587\u0576\u0567\u0582\u0596\u056b\u0587\u0587\u0588\u0552\u0581\u058b\u0559\u055c\u055c\u057c\u05a4\u05a7\u0565\u0573\u0568\u056c\u0565\u059c\u0573\u0574",
                                (byte) 68, 69);
                        strings[6] = GlyphDecoder.unmask("\u04b2\u04b4\u04e9\u04dc\u04ec\u04d5\u04f1\u04d8\u04f5\u0504\u0501\u04c0\u04c4\u04f6\u04d7\u04f2\u04f9\u0506\u04fd\u050a\u04c4\u04ec\u04e0\u04c9\u04ee\u04e6\u0505\u0515\u04f6\u04cf\u04e8\u050b",
                                (byte) 68, 67);
                        strings[7] = LabelDecoder.restore("\u0549\u0553\u0576\u0551\u0577\u0574\u0559\u0552\u0537\u0542\u0562\u0554\u0542\u053e\u0581\u0583\u055a\u0558\u058a\u0545\u055e\u0548\u058a\u055c\u0563\u0586\u0594\u055c\u0596\u054e\u0591\u0560\u0599\u056a\u0564\u0594\u0596\u0576\u055c\u059c\u05a1\u058e\u0599\u0568",
                                (byte) 68, 69);
                        strings[8] = ValueDecoder.unscramble("\u0174\u0170\u0139\u015a\u0172\u0144\u0141\u015a\u0144\u0152\u016b\u0163\u0178\u014c\u018b\u016a\u0159\u017b\u018d\u018b\u0167\u018f\u0151\u017f\u0151\u016d\u0190\u016e\u0178\u015b\u018b\u018a",
                                (byte) 68, 66);
                        strings[9] = PhraseDecoder.unscramble("\u013c\u0141\u016b\u0156\u013a\u0144\u0155\u015c\u0173\u0182\u015b\u0182\u0162\u016b\u0162\u014d\u0179\u0164\u016d\u018e\u014c\u0155\u016e\u0190\u016c\u0171\u0196\u0170\u017d\u0169\u018b\u015a\u0160\u015e\u0158\u0170\u0196\u019a\u0158\u0172\u019f\u019c\u017e\u018c\u016c\u0177\u017d\u019f\u019f\u01aa\u0193\u017c\u017f\u01a3\u017a\u017b",
                                (byte) 68, 66);
                        strings[10] = ScriptDecoder.reveal("\u04b2\u04b4\u04e9\u04dc\u04ec\u04d5\u04f1\u04d8\u04f5\u0504\u0501\u04c0\u04c4\u04f6\u04d7\u04f2\u04f9\u0506\u04fd\u050a\u04c4\u04ef\u04e2\u04de\u04fa\u04c5\u04d2\u0506\u0511\u04ea\u04ca\u050b",
                                (byte) 68, 68);
                        strings[11] = CharDecoder.reveal("\u04ca\u04d4\u04f7\u04d2\u04f8\u04f5\u04da\u04d3\u04b8\u04c3\u04e0\u04da\u04c3\u04fb\u04c0\u04c0\u04eb\u04fc\u04c8\u04eb\u04ff\u04d8\u04ea\u04fc\u04ce\u0513\u050a\u04e2\u04f6\u0517\u0506\u0509\u04e6\u04e4\u04ed\u04fa\u04fa\u0517\u04ff\u0517\u0503\u051b\u04fc\u04f5\u0518\u0504\u0501\u052a\u0519\u051c\u04e7\u04ea\u04fe\u052d\u04f4\u04f5",
                                (byte) 68, 68);
                        strings[12] = RecordDecoder.reveal("\u04f0\u04f5\u04db\u04dc\u04da\u04f5\u04f6\u04f9\u04d6\u04fb\u04d0\u04c9",
                                (byte) 68, 68);
                        strings[13] = CaptionDecoder.unwrap("\u0549\u0553\u0576\u0551\u0577\u0574\u0559\u0552\u0537\u0542\u0562\u0543\u0577\u0546\u0559\u057f\u057f\u0548\u0559\u057f\u0547\u0561\u0570\u054f\u0549\u057a\u0569\u0588\u057e\u0588\u0566\u0560",
                                (byte) 68, 70);
                        strings[14] = ValueDecoder.unmask("\u04b5\u04d6\u04cd\u04fa\u04d5\u04d4\u04f7\u04d5\u04fc\u04c0\u04e3\u04f4\u04bd\u04df\u04e9\u04dc\u050a\u0508\u04ff\u04bf\u04d7\u0500\u04e5\u04e3\u04fd\u04c9\u04d2\u04dd\u0504\u04eb\u0517\u04f6\u051b\u04db\u0517\u0512\u04ee\u04e9\u04ff\u04fa\u0512\u051e\u04df\u04e9",
                                (byte) 68, 67);
                        strings[15] = LabelDecoder.unwrap("\u0569\u053a\u0555\u0579\u0569\u0578\u0559\u0552\u0581\u0557\u053a\u0548",
                                (byte) 68, 70);
                        strings[16] = SignalDecoder.restore("\u0535\u053a\u0564\u054f\u0533\u053d\u054e\u0555\u056c\u057b\u0554\u057b\u055b\u0564\u055b\u0546\u0572\u055d\u0566\u0587\u0545\u054e\u0567\u0589\u0565\u056a\u058f\u0569\u0576\u0562\u0584\u0553\u0559\u0557\u0551\u0569\u058f\u0593\u0551\u056b\u0598\u0595\u0577\u0594\u0585\u0571\u0567\u0593\u055f\u0575\u05a5\u05a5\u0598\u0586\u0573\u0574",
                                (byte) 68, 69);
                        strings[17] = ScriptDecoder.unwrap("\u0531\u0533\u0568\u055b\u056b\u0554\u0570\u0557\u0574\u0583\u0580\u053f\u0543\u0575\u0556\u0571\u0578\u0585\u057c\u0589\u0543\u056d\u057c\u055c\u0565\u0592\u0560\u054e\u058c\u054d\u0583\u0599",
                                (byte) 68, 70);
                        strings[18] = CodeDecoder.unscramble("\u0150\u015a\u017d\u0158\u017e\u017b\u0160\u0159\u013e\u0149\u0166\u0160\u0149\u0181\u0146\u0146\u0171\u0182\u014e\u0171\u0185\u015e\u0170\u0182\u0154\u0199\u0190\u0168\u017c\u019d\u018c\u018f\u016c\u016a\u0173\u0180\u0180\u019d\u0185\u019d\u0189\u01a1\u0185\u0185\u0169\u01a2\u017a\u019f\u01a1\u0169\u01a9\u016a\u0189\u017d\u017a\u017b",
                                (byte) 68, 66);
                        strings[19] = VerseDecoder.decode("\u013e\u0133\u014c\u013c\u013d\u0165\u0163\u0179\u017b\u0165\u0188\u014f",
                                (byte) 68, 65);
                        strings[20] = NoteDecoder.decode("\u0152\u013c\u015d\u016b\u0154\u0182\u0160\u015e\u0164\u0183\u0179\u0164\u0161\u016a\u0183\u018d\u014a\u017b\u0167\u014e\u0161\u018d\u015f\u0154\u018d\u0185\u016a\u0189\u014e\u0166\u019f\u0198\u0152\u018d\u015e\u016c\u017d\u017b\u0192\u019a\u0188\u0162\u0173\u0164\u0199\u018c\u0199\u01ae\u016a\u01b2\u01ae\u017c\u016d\u0182\u0183\u01b5\u0188\u01a1\u0189\u018a\u01ab\u017c\u019b\u017a",
                                (byte) 68, 65);
                        strings[21] = ChunkDecoder.unmask("\u04fb\u04f7\u04d2\u04af\u04b8\u04da\u04fa\u04f1\u0501\u04d2\u04db\u04ed\u0507\u04fd\u04e1\u04c8\u04ea\u050c\u04db\u04f9\u04c5\u04e7\u04d4\u04d5",
                                (byte) 68, 67);
                        strings[22] = LineDecoder.decode("\u0174\u0170\u0139\u015a\u0172\u0144\u0141\u015a\u0144\u0152\u016a\u015d\u0177\u0148\u017e\u0183\u018d\u0186\u0193\u0145\u014b\u0187\u016c\u0165\u0193\u0181\u018f\u0155\u0155\u0179\u0188\u017a",
                                (byte) 68, 65);
                        strings[23] = NameDecoder.unscramble("\u0168\u0137\u017f\u0155\u013d\u0164\u0176\u0188\u015b\u0186\u0152\u0178\u0175\u016a\u0183\u015f\u0190\u018f\u016e\u0167\u0167\u015d\u015a\u015b",
                                (byte) 68, 66);
                        strings[24] = WordDecoder.unwrap("\u056b\u0566\u0550\u0538\u0549\u055a\u0550\u055b\u056c\u0534\u0582\u053e\u0545\u0558\u0564\u0552\u0547\u055f\u0575\u054b\u0586\u056d\u056c\u054d\u057b\u055a\u0593\u056a\u0563\u0563\u0570\u0588\u0577\u0563\u057a\u0579\u0557\u0554\u0571\u055f\u0569\u0596\u056e\u0578\u0576\u0570\u0561\u057f\u0582\u0597\u05a8\u0577\u0577\u0576\u0573\u0574",
                                (byte) 68, 70);
                        strings[25] = FieldDecoder.restore("\u0535\u054d\u057b\u056e\u0567\u053a\u0535\u053f\u0540\u0538\u056c\u0574\u056e\u057c\u0571\u0552\u0589\u0572\u0584\u054c\u054d\u058e\u0558\u0578\u0561\u055c\u055d\u0581\u057d\u0548\u058b\u0598",
                                (byte) 68, 69);
                        strings[26] = EntryDecoder.decode("\u0174\u0170\u0139\u015a\u0172\u0144\u0141\u015a\u0144\u0152\u0173\u0162\u0143\u0182\u017a\u0146\u018f\u0165\u0169\u0186\u0195\u014e\u0180\u0149\u0180\u0150\u0195\u0157\u0177\u018d\u015e\u0174",
                                (byte) 68, 65);
                        strings[27] = SequenceDecoder.unmask("\u04e2\u04b1\u04f9\u04cf\u04b7\u04de\u04f0\u0502\u04d5\u0500\u04cd\u04c0\u04d6\u04c0\u04d9\u04e5\u04fb\u04da\u04ea\u04d9\u0506\u04d7\u04d4\u04d5",
                                (byte) 68, 67);
                        break;
                    // Pass 2 touches only slot 0, so slots 1 to 27 keep what pass 1 stored.
                    case 2:
                        strings[0] = SequenceDecoder.unscramble("\u015b\u016a\u0163\u0162\u016d\u016e\u016e\u0160\u015c\u0181\u0175\u0176\u0165\u0156\u0181\u0187\u018e\u0182\u0163\u018f\u017c\u0193\u015a\u015b",
                                (byte) 68, 66);
                        break;
                    // There is no case 3, so pass 3 falls to default and changes nothing; pass 4
                    // again replaces only slot 0.
                    case 4:
                        strings[0] = NoteDecoder.decode("\u0172\u014d\u017a\u0157\u0150\u0164\u0183\u0156\u0180\u016a\u0162\u0177\u0181\u017d\u0182\u018f\u0161\u018b\u018f\u0174\u0192\u0193\u015a\u015b",
                                (byte) 68, 65);
                        break;
                    // Any pass number without its own case, such as 3 or anything above 4, leaves
                    // the table unchanged.
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            // Any Throwable raised by the algorithm lookups, key creation, cipher setup, a decoder
            // or an array store ends up here and is passed to rethrow$. Throwing its return value
            // tells the compiler that the method exits at this point, so no normal return follows
            // the catch.
            throw rethrow$(undeclared$);
        }
    }
}
