/*
 * Deletes files in two ways: cleanFile walks a file or directory tree and removes regular files
 * older than thirty days, and cleanSameNamedJars removes other jars in a folder whose embedded
 * YAML entry carries the same prefix value as the running plugin. The text these methods log or
 * compare against is kept as Base64 ciphertext in encodedStrings, filled by the static
 * initializer. Method a turns it into plain strings on demand. It is reached through call sites
 * that c creates and that the linkedString methods link once and cache in CallSiteCell slots. Each
 * linkedString call passes an int that selects the string and a long that, after more XOR with
 * constants, supplies the eight DES key bytes. The static initializer must finish first, because
 * it sizes both string arrays and fills the encoded ones that a reads.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.SafeConstructor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static, so the string tables and link cells are shared by every caller of the
 * class within its class loader.
 */
public class JarCleaner {

    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which is above
     * Integer.MAX_VALUE, so the leading cast makes every multiplication run in long arithmetic
     * instead of overflowing int.
     */
    private static final long MONTH_MILLIS = (long) 30d * 24 * 60 * 60 * 1000;

    /**
     * Parser for the YAML entries read from other jars; SafeConstructor limits loaded documents to
     * standard YAML types such as maps, lists and scalars.
     */
    private static final Yaml yamlLoader;

    /**
     * Plaintext cache indexed the same as encodedStrings; a null slot means that index has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext per index, written by initEncodedStrings and read by a.
     */
    private static String[] encodedStrings;
    private static long desKeySeed;

    /**
     * Both counts come out as 12 in the static initializer, matching the twelve encodedStrings
     * slots that initEncodedStrings fills.
     */
    private static int decodedCount;
    private static int encodedCount;

    /**
     * Each string used below has a key, which is the index passed to a, plus a seed and usually a
     * mask. Callers pass seed ^ mask, or the seed alone, as the long argument, and a applies the
     * remaining XOR constants to form the DES key.
     */
    private static int deletedPrefixKey;
    private static long deletedPrefixSeed;
    private static long deletedPrefixMask;
    private static int deletedSuffixKey;
    private static long deletedSuffixSeed;
    private static long deletedSuffixMask;
    private static int primaryEntryKey;
    private static long primaryEntrySeed;
    private static long primaryEntryMask;
    private static int secondaryEntryKey;
    /**
     * Int masks are ANDed with their key; each is computed from -1, which stays -1 under any
     * rotation or bit reversal, so the AND leaves the key unchanged.
     */
    private static int secondaryEntryKeyMask;
    private static long secondaryEntrySeed;
    private static int jarSuffixKey;
    private static long jarSuffixSeed;
    private static long jarSuffixMask;
    private static int prefixFieldKey;
    private static long prefixFieldSeed;
    private static long prefixFieldMask;
    private static int undeletablePrefixKey;
    private static long undeletablePrefixSeed;
    private static int undeletableSuffixKey;
    private static int undeletableSuffixKeyMask;
    private static long undeletableSuffixSeed;
    private static int failurePrefixKey;
    private static long failurePrefixSeed;
    private static long failurePrefixMask;
    private static int failureMiddleKey;
    private static long failureMiddleSeed;
    private static long failureMiddleMask;
    private static int failureSuffixKey;
    private static int failureSuffixKeyMask;
    private static long failureSuffixSeed;
    private static int scanFailureKey;
    private static int scanFailureKeyMask;
    private static long scanFailureSeed;

    static {
        // Integer.reverse and Long.reverse mirror the bit order, so the stored literals are
        // bit-reversed forms of the values used; reverse(0) is 0, giving deletedPrefixKey the
        // value 0.
        deletedPrefixKey = Integer.reverse(0);
        deletedPrefixSeed = Long.reverse(-7666202283610248213L);
        deletedPrefixMask = Long.reverse(7638104968020361216L);
        // The pattern x >>> n | x << ~n + 1 rotates right by n & 31, since ~n + 1 equals -n and
        // int shifts use only the low five bits. Here 102 & 31 is 6 and 64 rotated right by 6 is
        // 1, so deletedSuffixKey is 1; the trailing & ~0 keeps every bit.
        deletedSuffixKey = (64 >>> 102 | 64 << ~102 + 1) & ~0;
        deletedSuffixSeed = Long.reverse(-7666202283610248213L);
        deletedSuffixMask = Long.reverse(7638104968020361216L);
        primaryEntryKey = 256 >>> 103 | 256 << ~103 + 1;
        primaryEntrySeed = Long.reverse(-7666202283610248213L);
        primaryEntryMask = Long.reverse(7638104968020361216L);
        secondaryEntryKey = Integer.reverse(-1073741824);
        secondaryEntryKeyMask = -1 >>> 212 | -1 << ~212 + 1;
        secondaryEntrySeed = Long.reverse(-28097315589886997L);
        jarSuffixKey = 2 >>> 191 | 2 << ~191 + 1;
        jarSuffixSeed = Long.reverse(-7666202283610248213L);
        jarSuffixMask = Long.reverse(7638104968020361216L);
        prefixFieldKey = Integer.reverse(-1610612736);
        prefixFieldSeed = Long.reverse(-7666202283610248213L);
        prefixFieldMask = Long.reverse(7638104968020361216L);
        undeletablePrefixKey = Integer.reverse(1610612736);
        undeletablePrefixSeed = Long.reverse(-28097315589886997L);
        undeletableSuffixKey = Integer.reverse(-536870912);
        undeletableSuffixKeyMask = -1 >>> 88 | -1 << ~88 + 1;
        undeletableSuffixSeed = Long.reverse(-28097315589886997L);
        // The same right rotation, written with -206 in place of ~206 + 1.
        failurePrefixKey = 131072 >>> 206 | 131072 << -206;
        failurePrefixSeed = Long.reverse(-7666202283610248213L);
        failurePrefixMask = Long.reverse(7638104968020361216L);
        failureMiddleKey = Integer.reverse(-1879048192);
        failureMiddleSeed = Long.reverse(-7666202283610248213L);
        failureMiddleMask = Long.reverse(7638104968020361216L);
        failureSuffixKey = Integer.reverse(1342177280);
        failureSuffixKeyMask = Integer.reverse(-1);
        failureSuffixSeed = Long.reverse(-28097315589886997L);
        // 2816 is 11 × 256, so rotating right by 8 gives 11; the left-shifted part, 2816 << 24,
        // overflows to 0.
        scanFailureKey = 2816 >>> 8 | 2816 << ~8 + 1;
        scanFailureKeyMask = (-1 >>> 139 | -1 << -139) & ~0;
        scanFailureSeed = Long.reverse(-28097315589886997L);
        // 48 rotated right by 194 & 31 = 2 gives 12, because the left-shifted part, 48 << 30,
        // overflows to 0.
        decodedCount = 48 >>> 194 | 48 << -194;
        // 196608 is 3 × 2^16; rotating right by 238 & 31 = 14 gives 12, and the left part, shifted
        // by 18, overflows to 0, so both arrays get 12 slots.
        encodedCount = (196608 >>> 238 | 196608 << ~238 + 1) & ~0;
        // The arrays must exist before initEncodedStrings fills them and before any linked call
        // reaches a.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Any failure here escapes the static initializer, so the class fails to initialize and
        // yamlLoader is never assigned.
        initEncodedStrings();
        yamlLoader = new Yaml(new SafeConstructor());
    }

    // Bootstrap for the string call sites; links them to the decrypting method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the handle found for a to the requested type, so the new call site's
            // target type equals type, which CallSiteCell.site checks after linking.
            return new MutableCallSite(lookup.findStatic(JarCleaner.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u012f\u0151\u0153\u0133\u0157\u0176\u016e\u0184\u0170\u013f\u017d\u0173\u0181\u017b\u0144\u0169\u018b\u018a\u0182\u0188\u0182\u0157",
                    (byte) 68, 65), JarCleaner.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Lookup or type failures become an unchecked exception whose message includes the
            // requested name and type. The name has no other role in linking, so every
            // linkedString method is bound to the same method a whatever name it passes.
            throw new RuntimeException(MessageDecoder.unmask("\u04e4\u04f1\u04f0\u04b3\u04f3\u04ef\u04ea\u04f3\u04fe\u04ed\u04ba\u04ed\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04c2\u085b\u085c\u0855\u0848\u084e\u0856\u0863\u0852\u0865\u0865\u085a\u0845\u0860\u0844\u0865\u04dd",
                    (byte) 68, 67) + name + TextDecoder.unpack("\u053a", (byte) 68, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Fills encodedStrings with the Base64 ciphertext that a decrypts later; each entry is
     * produced by a decoder call on a literal. Any Throwable is rethrown unchanged through
     * sneakyThrow, which makes the static initializer fail.
     */
    private static void initEncodedStrings() {
        try {
            desKeySeed = -2893852242359338583L;
            long key = desKeySeed ^ 0x3e004c56f6f2bf34L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (61 + 7), (byte) (53 + 16),
                    (byte) (15 + 68), (byte) (20 + 27), (byte) (17 + 50), (byte) (41 + 25), (byte) (5 + 62),
                    (byte) (9 + 38), 80, (byte) (3 + 72), (byte) (43 + 24), (byte) (41 + 42), (byte) (2 + 51),
                    (byte) (47 + 33), (byte) (11 + 86), (byte) (75 + 25), (byte) (19 + 81), (byte) (16 + 89),
                    (byte) (83 + 27), (byte) (88 + 15)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (40 + 28), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            // raw[i] is byte i of key counted from the most significant end: shifting left by 8·i
            // drops the higher bytes and >>> 56 keeps the next one, so 0x0102030405060708 gives 1,
            // 2, …, 8.
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        // The slot index is the int key that callers pass to a, so each string
                        // must stay in the slot its key names.
                        encodedStrings[0] = LiteralDecoder.unpack("\u056e\u054c\u0564\u0577\u053e\u054f\u056f\u055b\u053a\u0571\u053d\u0571\u0543\u0570\u0541\u0569\u0561\u0561\u0575\u0578\u0558\u055e\u0550\u058b\u058f\u0565\u0569\u0576\u0567\u0589\u058b\u058d",
                                (byte) 69, 70);
                        encodedStrings[1] = SymbolDecoder.unwrap("\u0530\u0537\u0555\u0576\u0559\u0556\u0569\u057a\u056f\u0558\u0576\u0549",
                                (byte) 69, 69);
                        encodedStrings[2] = MessageDecoder.unshift("\u04fc\u04ec\u04ee\u04fe\u04bd\u04fc\u04d7\u04f0\u04f4\u04f8\u04fd\u04dc\u0504\u04c5\u04c5\u04db\u04fe\u04c0\u04e4\u050d\u050a\u0510\u04d7\u04d8",
                                (byte) 69, 68);
                        encodedStrings[3] = MessageDecoder.unshift("\u04d2\u04cc\u04b1\u0501\u04fd\u0500\u04da\u0504\u04f1\u04c6\u04c2\u04db\u04c8\u04df\u04ec\u04e0\u04e2\u04e4\u04eb\u04e5\u04fe\u0500\u04d7\u04d8",
                                (byte) 69, 68);
                        encodedStrings[4] = TextDecoder.unshift("\u04ed\u04be\u04f0\u04bf\u04d2\u04b8\u04ff\u04b6\u04e6\u04f0\u04db\u04cc",
                                (byte) 69, 68);
                        encodedStrings[5] = KeyTextDecoder.unpack("\u0543\u056d\u0571\u055c\u054e\u0568\u053f\u0552\u056e\u0553\u057e\u0549",
                                (byte) 69, 70);
                        encodedStrings[6] = TextDecoder.unscramble("\u0159\u017d\u0174\u0154\u015b\u0167\u015e\u0168\u0163\u016b\u0178\u0162\u0178\u015f\u016e\u016d\u016d\u018a\u0167\u015e\u0191\u0152\u0167\u0173\u0174\u016d\u019b\u018f\u018b\u0188\u015e\u0190\u017c\u0179\u0175\u017f\u016e\u017a\u0168\u0177\u015c\u016b\u0163\u017d\u0165\u0199\u019b\u01a3\u018d\u01a9\u0174\u0194\u0184\u0183\u01b4\u01b7\u0188\u018b\u017b\u01aa\u019a\u0193\u017c\u0197\u0192\u01b9\u01a2\u019a\u01a2\u019f\u0195\u01a5\u01a0\u01ab\u01c7\u01a8\u01c5\u01b9\u01aa\u01ae\u01c0\u01cb\u01c9\u01cd\u01a2\u01a1\u01b1\u01b0\u01a2\u01b8\u0193\u0196\u01da\u01ad\u019e\u01a0\u01bc\u019c\u01d5\u019b\u01d1\u01a3\u01e3\u01bf\u01d4\u01d4\u01e7\u01b6\u01cd\u01c7\u01e4\u01d9\u01c6\u01ef\u01e4\u01ad\u01c4\u01f5\u01bc\u01bd",
                                (byte) 69, 66);
                        encodedStrings[7] = TokenDecoder.unwrap("\u0576\u0557\u055c\u0571\u054c\u056e\u057a\u055a\u053a\u055d\u0550\u0549",
                                (byte) 69, 69);
                        encodedStrings[8] = BlobDecoder.unscramble("\u0159\u017d\u0174\u0154\u015b\u0167\u015e\u0168\u0163\u016b\u0178\u0162\u0178\u015f\u016e\u016d\u016d\u018a\u0167\u015e\u0191\u0152\u0167\u0173\u0174\u016d\u019b\u018f\u018b\u0188\u015e\u0190\u017c\u0179\u0175\u017f\u016e\u017a\u0168\u0177\u015c\u016b\u0163\u017d\u0165\u0199\u019b\u01a3\u018d\u01a9\u0174\u0194\u0184\u0185\u0185\u0170\u01a3\u01ab\u01ab\u01b8\u018f\u017c\u01a0\u019f",
                                (byte) 69, 66);
                        encodedStrings[9] = PayloadDecoder.decode("\u0178\u017b\u015e\u016f\u0158\u0168\u0182\u0152\u0175\u0189\u017e\u015a\u0189\u0170\u015d\u0186\u016f\u015e\u0175\u018c\u0175\u016f\u0187\u0186\u0173\u016e\u0172\u0194\u0159\u018f\u0188\u017d",
                                (byte) 69, 65);
                        encodedStrings[10] = FragmentDecoder.decode("\u017e\u015f\u0164\u0179\u0154\u0176\u0182\u0162\u0142\u0165\u0158\u0151",
                                (byte) 69, 65);
                        encodedStrings[11] = ChunkDecoder.unpack("\u0551\u0575\u056c\u054c\u0553\u055f\u0556\u0560\u055b\u0563\u0570\u055a\u0570\u0557\u0566\u0565\u0565\u0582\u055f\u0556\u0589\u054a\u055f\u056b\u056c\u0565\u0593\u0587\u0583\u0580\u0556\u0588\u0574\u0571\u056d\u0577\u0566\u0572\u0560\u056f\u0554\u0563\u055b\u0575\u055d\u0591\u0593\u059b\u0585\u05a1\u056c\u058c\u057c\u057e\u057c\u0599\u05b1\u059c\u056d\u0591\u05aa\u0596\u056e\u0574",
                                (byte) 69, 70);
                        break;
                    case 1:
                        encodedStrings[0] = TokenDecoder.unscramble("\u0176\u0154\u016c\u017f\u0146\u0157\u0177\u0163\u0142\u0179\u0145\u0179\u014b\u0178\u0149\u0171\u0169\u0169\u017d\u0180\u0160\u0167\u0153\u0179\u0155\u0198\u014e\u0194\u018a\u0171\u019a\u017b",
                                (byte) 69, 66);
                        encodedStrings[1] = SegmentDecoder.unpack("\u0543\u056e\u054e\u0558\u0567\u0574\u056f\u056a\u0538\u057f\u0572\u0549",
                                (byte) 69, 70);
                        encodedStrings[2] = PayloadDecoder.unpack("\u0579\u0569\u056b\u057b\u053a\u0579\u0554\u056d\u0571\u0575\u057a\u0579\u0580\u0541\u053f\u0557\u0580\u053d\u0576\u055e\u058b\u058d\u0554\u0555",
                                (byte) 69, 70);
                        encodedStrings[3] = PhraseDecoder.unwrap("\u054f\u0549\u052e\u057e\u057a\u057d\u0557\u0581\u056e\u0543\u0541\u0566\u0553\u057f\u0567\u057d\u0556\u0556\u0563\u0563\u0568\u058d\u0554\u0555",
                                (byte) 69, 69);
                        encodedStrings[4] = PhraseDecoder.decode("\u015b\u0154\u014e\u0175\u0140\u0183\u015c\u015a\u0153\u0149\u0143\u0151",
                                (byte) 69, 65);
                        encodedStrings[5] = WordDecoder.decode("\u0175\u0142\u0154\u0161\u017e\u0140\u0159\u0184\u0185\u0161\u017e\u0151",
                                (byte) 69, 65);
                        encodedStrings[6] = PayloadDecoder.unwrap("\u0551\u0575\u056c\u054c\u0553\u055f\u0556\u0560\u055b\u0563\u0570\u055a\u0570\u0557\u0566\u0565\u0565\u0582\u055f\u0556\u0589\u054a\u055f\u056b\u056c\u0565\u0593\u0587\u0583\u0580\u0556\u0588\u0574\u0571\u056d\u0577\u0566\u0572\u0560\u056f\u0554\u0563\u055b\u0575\u055d\u0591\u0593\u059b\u0585\u05a1\u056c\u058c\u057c\u057b\u05ac\u05af\u0580\u0583\u0573\u05a2\u0592\u058b\u0574\u058f\u058a\u05b1\u059a\u0592\u059a\u0597\u058d\u059d\u0598\u05a3\u05bf\u05a0\u05bd\u05b1\u05a2\u05a6\u05b8\u05c3\u05c1\u05c5\u059a\u0599\u05a9\u05a8\u059a\u05b0\u058b\u058e\u05d2\u05a5\u0596\u0598\u05b4\u0594\u05cd\u0593\u05c9\u059b\u05db\u05b7\u05cc\u05cc\u05df\u05b6\u059f\u059d\u05a6\u05c9\u05e1\u05c4\u05d9\u05a5\u05b9\u05b7\u05b4\u05b5",
                                (byte) 69, 69);
                        encodedStrings[7] = RecordDecoder.unshift("\u04bb\u04b0\u04df\u0501\u04da\u04dd\u04dd\u04be\u04ef\u04f5\u0501\u04cc",
                                (byte) 69, 68);
                        encodedStrings[8] = KeyTextDecoder.unscramble("\u0159\u017d\u0174\u0154\u015b\u0167\u015e\u0168\u0163\u016b\u0178\u0162\u0178\u015f\u016e\u016d\u016d\u018a\u0167\u015e\u0191\u0152\u0167\u0173\u0174\u016d\u019b\u018f\u018b\u0188\u015e\u0190\u017c\u0179\u0175\u017f\u016e\u017a\u0168\u0177\u015c\u016b\u0163\u017d\u0165\u0199\u019b\u01a3\u018d\u01a9\u0174\u0194\u0184\u0181\u0191\u0177\u0197\u01b7\u019c\u01a5\u0197\u0176\u0179\u01a9",
                                (byte) 69, 66);
                        encodedStrings[9] = ChunkDecoder.unpack("\u0570\u0573\u0556\u0567\u0550\u0560\u057a\u054a\u056d\u0581\u0576\u0552\u0581\u0568\u0555\u057e\u0567\u0556\u056d\u0584\u056d\u0577\u055e\u0579\u058c\u057e\u056a\u056b\u0575\u058e\u0560\u0587\u0550\u0585\u056b\u059d\u0587\u0595\u055b\u0569\u0591\u0581\u059e\u0569",
                                (byte) 69, 70);
                        encodedStrings[10] = TextDecoder.unwrap("\u0578\u0572\u0564\u0551\u054b\u053e\u0578\u057b\u055d\u0553\u0558\u0549",
                                (byte) 69, 69);
                        encodedStrings[11] = EntryDecoder.unshift("\u04d4\u04f8\u04ef\u04cf\u04d6\u04e2\u04d9\u04e3\u04de\u04e6\u04f3\u04dd\u04f3\u04da\u04e9\u04e8\u04e8\u0505\u04e2\u04d9\u050c\u04cd\u04e2\u04ee\u04ef\u04e8\u0516\u050a\u0506\u0503\u04d9\u050b\u04f7\u04f4\u04f0\u04fa\u04e9\u04f5\u04e3\u04f2\u04d7\u04e6\u04de\u04f8\u04e0\u0514\u0516\u051e\u0508\u0524\u04ef\u050f\u04ff\u0507\u04f3\u052d\u0515\u050d\u04f6\u0519\u04f5\u0502\u050f\u0513",
                                (byte) 69, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ValueDecoder.unscramble("\u0173\u014c\u0171\u0172\u0141\u015a\u0147\u018a\u015f\u0169\u013e\u017b\u0140\u017b\u017e\u016b\u0162\u017d\u014b\u0165\u0165\u0188\u0184\u0151\u016c\u0163\u0158\u0177\u0196\u019f\u0194\u0157",
                                (byte) 69, 66);
                        break;
                    case 4:
                        encodedStrings[0] = ConstantDecoder.unwrap("\u0555\u0532\u0574\u0570\u0530\u055c\u0577\u0556\u0576\u0582\u053a\u054e\u0570\u057f\u053a\u0581\u0567\u0548\u0567\u0560\u0564\u058c\u058d\u0580\u0591\u0593\u0573\u0584\u0552\u0572\u058e\u0559",
                                (byte) 69, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original Throwable without wrapping; the throw keyword only
            // satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Applies cleanFile to each direct child, so the walk recurses one directory level per call.
     * listFiles returns null when the path is not a directory or cannot be read, and the method
     * then does nothing. An IOException from one child stops the walk before the remaining
     * children.
     */
    private static void processDirectory(PluginAccess<?> plugin, File file) throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File child : files) {
            cleanFile(plugin, child);
        }
    }

    /**
     * Deletes every regular file under the given path that FileAge.isOlderThan reports as older
     * than thirty days. Directories themselves are only walked and never deleted.
     */
    public static void cleanFile(PluginAccess<?> plugin, File file) throws IOException {
        if (file.isDirectory()) {
            processDirectory(plugin, file);
            return;
        }

        if (FileAge.isOlderThan(file, MONTH_MILLIS)) {
            // The log message is built only when EncryptedStrings.isLoaded() returns true;
            // building it calls linkedString0 and linkedString1, which decrypt through a on first
            // use.
            if (EncryptedStrings.isLoaded()) {
                ErrorLogger.info(linkedString0(deletedPrefixKey, deletedPrefixSeed ^ deletedPrefixMask) + file
                        + linkedString1(deletedSuffixKey, deletedSuffixSeed ^ deletedSuffixMask));
            }
            // When immediate deletion fails, deleteOnExit asks the JVM to remove the file at
            // normal shutdown instead; no error is raised either way.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    // Decrypts and caches the string at the given index; reached through the linked call sites.
    private static String a(int index, long baseKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with 0x56 and a fixed constant to get the 64-bit value whose
        // eight bytes form the DES key; index only selects the slot and is not mixed into the key.
        long key = baseKey ^ 0x56L ^ 0x3e004c56f6f2bf34L;
        // A cached slot skips all cipher work. The check is not synchronized, so concurrent first
        // calls may both decrypt the same slot and store equal strings.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (56 + 13),
                        (byte) (50 + 33), (byte) (20 + 27), (byte) (48 + 19), (byte) (31 + 35), (byte) (38 + 29), 47,
                        (byte) (68 + 12), (byte) (52 + 23), (byte) (16 + 51), (byte) (54 + 29), (byte) (36 + 17),
                        (byte) (59 + 21), (byte) (54 + 43), (byte) (71 + 29), (byte) (89 + 11), (byte) (87 + 18),
                        (byte) (106 + 4), (byte) (85 + 18)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (39 + 29), 69, (byte) (36 + 47)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory surfaces as an unchecked exception at the
                // caller.
                throw new RuntimeException(TextDecoder.unwrap("\u0567\u0574\u0573\u0536\u0576\u0572\u056d\u0576\u0581\u0570\u053d\u0570\u057e\u0585\u057b\u0575\u0583\u0589\u0545\u08de\u08df\u08d8\u08cb\u08d1\u08d9\u08e6\u08d5\u08e8\u08e8\u08dd\u08c8\u08e3\u08c7\u08e8",
                        (byte) 72, 69));
            }
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            // Same big-endian split as in initEncodedStrings, done here by shifting a copy left 8
            // bits per step and taking its top byte.
            long tmp = key;
            for (int i = 1; i < 8; i++) {
                tmp <<= 8;
                raw[i] = (byte) (tmp >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(raw);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), iv);
            // Malformed Base64 makes the decoder throw IllegalArgumentException; that and the
            // declared cipher exceptions reach the linkedString caller unchanged through
            // CallSiteCell.pass.
            byte[] cipherBytes = Base64.getDecoder().decode(encodedStrings[index]);
            // The plaintext bytes are read as UTF-8 and stored, so later calls with this index
            // return the cached String.
            decodedStrings[index] = new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Scans the direct children of folder for other jar files that carry the same prefix as this
     * plugin and deletes them. For each candidate it reads a YAML entry inside the jar, looks up
     * one field in the resulting map and compares it with plugin.getPrefix(). Only an exact string
     * match leads to deletion, and a failure on one jar is logged before the scan moves on.
     */
    public static void cleanSameNamedJars(PluginAccess<?> plugin, File folder) {
        // The mode picks the entry path: RuntimeMode.SECONDARY selects the string behind
        // primaryEntryKey, any other mode the one behind secondaryEntryKey. This runs before the
        // try, so a failure here propagates to the caller.
        String yamlEntryName = plugin.getConfig2().getMode() == RuntimeMode.SECONDARY
                ? linkedString2(primaryEntryKey, primaryEntrySeed ^ primaryEntryMask)
                : linkedString3(secondaryEntryKey & secondaryEntryKeyMask, secondaryEntrySeed);
        // Only the running jar's file name is compared, so a file in folder with that same name is
        // skipped even if it is a different file.
        String currentJarName = plugin.getScheduler().getFile().getName();

        try {
            File[] files = folder.listFiles();
            // A folder that is missing, not a directory or unreadable yields null and ends the
            // scan quietly.
            if (files == null) return;

            for (File jar : files) {
                if (jar.isDirectory()) continue;

                String fileName = jar.getName();
                // A candidate must differ from the running jar's name and end with the suffix
                // returned by linkedString4; other files are skipped without being opened.
                if (currentJarName.equals(fileName) || !fileName.endsWith(linkedString4(jarSuffixKey, jarSuffixSeed ^ jarSuffixMask)))
                    continue;

                try {
                    // readYamlEntry returns null when the entry is absent or the document is
                    // empty, and the jar is then left alone. Its I/O and parse errors arrive here
                    // undeclared and are caught by the Throwable handler below.
                    Map<String, Object> yaml = readYamlEntry(jar, yamlEntryName);
                    if (yaml != null) {
                        // A field value that is not a String makes this cast throw
                        // ClassCastException, which the handler below logs. A missing field gives
                        // null, and equals then returns false.
                        String value = (String) yaml.get(linkedString5(prefixFieldKey, prefixFieldSeed ^ prefixFieldMask));
                        if (plugin.getPrefix().equals(value)) {
                            // A failed delete is logged when EncryptedStrings.isLoaded() returns
                            // true and is handed to deleteOnExit for another try at JVM shutdown.
                            if (!jar.delete()) {
                                if (EncryptedStrings.isLoaded()) {
                                    ErrorLogger.warn(linkedString6(undeletablePrefixKey, undeletablePrefixSeed) + fileName
                                            + linkedString7(undeletableSuffixKey & undeletableSuffixKeyMask, undeletableSuffixSeed));
                                }
                                jar.deleteOnExit();
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // Any Throwable from one jar, Errors included, is logged with its message and
                    // the file name when EncryptedStrings.isLoaded() returns true. The loop then
                    // continues with the next file.
                    if (EncryptedStrings.isLoaded()) {
                        ErrorLogger.warn(linkedString8(failurePrefixKey, failurePrefixSeed ^ failurePrefixMask)
                                + throwable.getMessage() + linkedString9(failureMiddleKey, failureMiddleSeed ^ failureMiddleMask)
                                + fileName + linkedString10(failureSuffixKey & failureSuffixKeyMask, failureSuffixSeed));
                    }
                }
            }
        } catch (Exception e) {
            // Reached for exceptions outside the per-jar handler, such as from listFiles or
            // getName; the stack trace goes to standard error and a fixed warning goes to
            // ErrorLogger.
            e.printStackTrace();
            ErrorLogger.warn(linkedString11(scanFailureKey & scanFailureKeyMask, scanFailureSeed));
        }
    }

    /**
     * Opens the jar, reads the entry at entryPath and parses it as one YAML document. Returns null
     * for a null entryPath, a missing entry or a document that loads as null, and
     * try-with-resources closes the stream and then the jar. Any Throwable while opening, reading
     * or parsing is rethrown unchanged by sneakyThrow without being declared, so callers must
     * catch it themselves; the return null after it is never reached.
     */
    @Nullable
    public static Map<String, Object> readYamlEntry(File file, String entryPath) {
        if (entryPath == null) return null;
        try (JarFile jarFile = new JarFile(file)) {
            JarEntry entry = jarFile.getJarEntry(entryPath);
            if (entry == null) return null;
            try (InputStream inputStream = jarFile.getInputStream(entry)) {
                return yamlLoader.load(inputStream);
            }
        } catch (Throwable throwable) {
            sneakyThrow(throwable);
            return null;
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: the cast to T is erased at run
     * time, so the original object is thrown as is. The RuntimeException return type lets callers
     * write throw sneakyThrow(t) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns a MethodHandle to c, looked up once and stored in cell 1. A lookup failure is stored
     * there instead as a LinkageError, so every later call rethrows that same error rather than
     * retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(JarCleaner.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException bootstrapFailure) {
                // CallSiteCell.failure maps the reflective exception to the matching LinkageError
                // subtype.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(bootstrapFailure));
            } catch (LinkageError bootstrapLinkage) {
                linked = CallSiteCell.keep(1, null, bootstrapLinkage);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap shape: lookup, name and requested type in, call site out as Object. It must match
     * c's signature, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type of every string call site: an int index and a long key in, a String out. The
     * invokeExact calls in the linkedString methods require exactly this shape.
     */
    private static MethodType stringCallType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Returns the string for the given index and key through call site cell 0, linking it on first
     * use by running c via CallSiteCell.site. A LinkageError during linking is stored in the cell,
     * so later calls rethrow it, and anything the target throws is passed on unchanged.
     * linkedString1 through linkedString11 repeat this pattern, each with its own cell and name.
     */
    private static String linkedString0(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(0);
        if (cs == null) {
            try {
                // keep stores only into an empty slot, so when two threads link at once the first
                // stored site wins and both use it.
                cs = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the call's static types to match the target exactly, with an int
            // and a long in and a cast to String out. Changing the argument types here makes the
            // call throw WrongMethodTypeException at run time.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as linkedString0 but with cell 2, since cell 1 holds the bootstrap handle.
     */
    private static String linkedString1(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(2);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Cell 3. The name matches linkedString0's, which changes nothing because c uses the name only
     * in its error message.
     */
    private static String linkedString2(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(3);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String linkedString3(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(4);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Cell 5; the string it returns is the file-name suffix that cleanSameNamedJars requires of
     * candidates.
     */
    private static String linkedString4(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(5);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Cell 6; the string it returns is the map key whose value is compared with the plugin prefix.
     */
    private static String linkedString5(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(6);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String linkedString6(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(7);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String linkedString7(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(8);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(8, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String linkedString8(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(9);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(9, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String linkedString9(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(10);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(10, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String linkedString10(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(11);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(11, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Cell 12, the last of the thirteen slots in CallSiteCell.cells, so another linked string
     * would need a larger array.
     */
    private static String linkedString11(int key, long bits) {
        CallSiteCell cs = CallSiteCell.cells.get(12);
        if (cs == null) {
            try {
                cs = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringCallType()), null);
            } catch (LinkageError err) {
                cs = CallSiteCell.keep(12, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(key, bits);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * A write-once slot per linked item, holding either the linked value or the LinkageError that
     * linking produced. Slot 1 holds the handle to c, and slots 0 and 2 to 12 hold the
     * linkedString call sites.
     */
    private static final class CallSiteCell {
        /**
         * Thirteen slots, indexed by the constant each caller passes; a null slot means not yet
         * linked.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, and the re-read returns whatever is there,
         * so every caller sees the same cell even when several raced to create one.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cell holding an error rethrows that same error object on every call, so a failed link
         * fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, then checks that it returned a CallSite
         * whose target type equals the requested type in arguments[2]. Errors pass through
         * unchanged. Any other Throwable, including the ClassCastException and
         * WrongMethodTypeException raised by these checks, is wrapped in BootstrapMethodError,
         * which the linkedString methods store as a LinkageError.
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
         * Requires a bootstrap with at least two parameters and Lookup first, then passes its
         * result through an identity handle for the class in arguments[2], which casts it to that
         * class. Errors propagate, and other failures, such as a failed cast, become
         * BootstrapMethodError.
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
         * Turns a reflective failure into the matching LinkageError. An existing LinkageError
         * cause is returned as is. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError.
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
            // The new error's cause is the original cause when there is one, else the exception
            // itself, so the stack trace keeps the reflective detail.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow, used by the linkedString methods to pass on
         * whatever their target throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
