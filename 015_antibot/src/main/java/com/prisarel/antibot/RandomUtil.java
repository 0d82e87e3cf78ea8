/*
 * Builds random strings from a character set and random ints in a range, and decrypts the messages
 * of the exceptions thrown for bad ranges. Loading the class runs DecodeTables.init, which fills
 * the encoded table through initDecodeTables, and only then creates the SecureRandom. randomChars
 * draws from that SecureRandom, while randomInt, nextBounded and getRandom share one
 * java.util.Random. decryptString turns a table entry into text on first use and caches it, and
 * decoding failures leave the class as unchecked exceptions through sneakyThrow.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomUtil {

    // keys of the encrypted argument messages thrown by randomInt
    private static final long EQUAL_BOUNDS_KEY = Long.reverse(-6170178681248271051L);
    private static final long NEGATIVE_MIN_KEY = Long.reverse(7376648997882180917L) ^ Long.reverse(-3746994889972252672L);
    private static final long NON_POSITIVE_MAX_KEY = Long.reverse(7376648997882180917L) ^ Long.reverse(-3746994889972252672L);

    /**
     * Assigned once by initDecodeTables during class loading and read only there.
     */
    private static long tableKey;

    /**
     * Shared by randomInt, nextBounded and every caller of getRandom, so all of them draw from the
     * same sequence.
     */
    private static final Random fastRandom = new Random();
    private static final SecureRandom secureRandom;
    static {
        // A failure while filling the tables is rethrown from here, so RandomUtil does not finish
        // initializing and none of its methods can be used.
        DecodeTables.init();
        secureRandom = new SecureRandom();
    }


    /**
     * Each of the length positions picks an index uniformly with SecureRandom, so duplicated
     * characters in chars are picked more often; a length of zero or less gives an empty string,
     * and an empty chars array makes nextInt throw. For example, chars {'a','b'} with length 3 can
     * give "bab".
     */
    public static String randomChars(char[] chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars[secureRandom.nextInt(chars.length)]);

        return sb.toString();
    }

    public static String randomString(String chars, int length) {
        return randomChars(chars.toCharArray(), length);
    }

    /**
     * Draws from the characters field of the given TableHolder.
     */
    public static String randomEntry(TableHolder table, int length) {
        return randomString(table.characters, length);
    }

    /**
     * The checks run in this order: equal bounds use message 0, a negative min uses 1, and a max
     * of zero or less uses 2. Bounds given in reverse are swapped rather than rejected. Because
     * both bounds are non-negative once the checks pass, max - min cannot overflow.
     */
    public static int randomInt(int min, int max) {
        if (min == max) {
            throw new IllegalArgumentException(message(0, EQUAL_BOUNDS_KEY));
        } else if (min < 0) {
            throw new IllegalArgumentException(message(1, NEGATIVE_MIN_KEY));
        } else if (max <= 0) {
            throw new IllegalArgumentException(message(2, NON_POSITIVE_MAX_KEY));
        } else if (min > max) {
            int tmp = max;
            max = min;
            min = tmp;
        }

        // The upper bound is exclusive: randomInt(2, 5) and randomInt(5, 2) both call
        // nextBounded(3), giving 0..2 and a result of 2, 3 or 4, never 5.
        return min + nextBounded(max - min);
    }

    public static Random getRandom() {
        return fastRandom;
    }

    /**
     * A bound of zero returns 0 instead of letting Random.nextInt throw, while a negative bound
     * still throws.
     */
    public static int nextBounded(int bound) {
        return bound == 0 ? 0 : fastRandom.nextInt(bound);
    }

    /**
     * Runs while the IllegalArgumentException is being built, so a decryption error is thrown in
     * its place, unchecked and undeclared.
     */
    private static String message(int id, long key) {
        try {
            return decryptString(id, key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts an entry of the encoded table once and caches the result
    private static String decryptString(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The passed key is XORed with two fixed constants to get the 64 bits used for the DES
        // key.
        key ^= 0x33L;
        key ^= 0x6648e081c05fdf88L;
        // The cache is indexed by id alone, so a later call with the same id but another key
        // returns the text from the first call.
        if (DecodeTables.decodedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be created, the error is replaced by a
                // RuntimeException whose text comes from ErrorTextDecoder.
                throw new RuntimeException(ErrorTextDecoder.decode("\u04d8\u04e5\u04e4\u04a7\u04e7\u04e3\u04de\u04e7\u04f2\u04e1\u04ae\u04e1\u04ef\u04f6\u04ec\u04e6\u04f4\u04fa\u04b6\u0848\u083e\u0845\u084b\u0852\u083f\u0853\u0857\u0845\u0854\u0843\u085c\u0853\u083b",
                        (byte) 64, 68));
            }
            // Splits the long into eight bytes, most significant first: byte i is (key << 8i) >>>
            // 56, so 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            final int SHIFT = 8;
            byte[] longByteArray = new byte[8];
            longByteArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                longByteArray[i] = (byte) (key << i * SHIFT >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(longByteArray);
            // Eight bytes, matching the DES block size; the array is left as created.
            byte[] iv = new byte[8];
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            // The entry is Base64-decoded, decrypted and read as UTF-8; an id outside 0..2 fails
            // on the array index.
            DecodeTables.decodedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(DecodeTables.encodedTable[id])), StandardCharsets.UTF_8);
        }
        return DecodeTables.decodedCache[id];
    }

    /**
     * Called once from DecodeTables.init during class loading; it derives its key bytes from
     * tableKey in the same way as decryptString and stores the three encoded entries.
     */
    private static void initDecodeTables() {
        try {
            tableKey = -6004351685001414042L;
            long key = tableKey ^ 0x6648e081c05fdf88L;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, 83}, StandardCharsets.UTF_8));
            final int SHIFT = 8;
            byte[] longByteArray = new byte[8];
            longByteArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                longByteArray[i] = (byte) (key << i * SHIFT >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(longByteArray);
            byte[] iv = new byte[8];
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            // only the first set of entries is ever loaded
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Each entry passes through a decoder with a packed string, a byte and an
                        // int, and the result must be Base64 text for decryptString to read later.
                        DecodeTables.encodedTable[0] = EntryDecoder.decode("\u018d\u0175\u018a\u01b0\u01b6\u0199\u01a5\u01a2\u0196\u01b2\u0187\u019f\u01b8\u01c3\u01c9\u01ce\u01ae\u01ba\u018d\u0189\u01af\u01c4\u01a7\u01b5\u01bf\u01a9\u01b3\u0193\u01ba\u0197\u01b7\u01b2\u01b3\u01d3\u01af\u01bf\u01ac\u01cf\u01da\u01c1\u01e1\u01e7\u01b0\u01ad",
                                (byte) 99, 66);
                        DecodeTables.encodedTable[1] = TableTextDecoder.decode("\u054e\u0592\u058f\u057b\u0559\u056c\u055d\u0598\u056f\u058a\u055a\u0580\u0564\u0577\u0564\u059c\u059d\u0591\u057f\u0589\u056a\u0567\u05a0\u0587\u056c\u0581\u0580\u05a3\u05ac\u05af\u05a8\u057f\u05aa\u0582\u0590\u0577\u05b1\u0578\u05b4\u05ad\u05b7\u05a9\u05b0\u0587",
                                (byte) 99, 70);
                        DecodeTables.encodedTable[2] = EntryDecoder.unmask("\u0509\u0512\u054c\u0558\u054e\u0553\u0514\u051e\u0532\u0550\u0553\u0538\u055c\u0533\u0543\u0532\u0546\u055f\u053c\u0525\u0555\u0549\u052a\u0565\u0541\u0543\u052c\u0552\u0540\u0572\u0540\u0545\u0556\u0574\u0532\u056d\u0554\u055c\u056c\u053a\u053e\u0554\u057b\u0546",
                                (byte) 99, 68);
                        break;
                    case 1:
                        DecodeTables.encodedTable[0] = LiteralDecoder.decode("\u0526\u050e\u0523\u0549\u054f\u0532\u053e\u053b\u052f\u054b\u0520\u0538\u0551\u055c\u0562\u0567\u0547\u0553\u0526\u0522\u0548\u055d\u0540\u054e\u0558\u0542\u054c\u052c\u0553\u0530\u0550\u054b\u0570\u0542\u0577\u0567\u0535\u056e\u0569\u055e\u0577\u055f\u0578\u0582\u054c\u0572\u055a\u0545\u0540\u0577\u0585\u0544\u0558\u0554\u0551\u0552",
                                (byte) 99, 67);
                        DecodeTables.encodedTable[1] = SymbolDecoder.decode("\u050d\u0551\u054e\u053a\u0518\u052b\u051c\u0557\u052e\u0549\u0519\u053f\u0523\u0536\u0523\u055b\u055c\u0550\u053e\u0548\u0529\u0526\u055f\u0546\u052b\u0540\u053f\u0562\u056b\u056e\u0567\u053e\u0531\u0574\u055a\u054e\u0546\u054e\u053a\u0552\u055c\u057d\u057c\u054b\u0555\u053d\u0557\u0558\u055b\u0552\u057a\u055a\u0576\u0564\u0551\u0552",
                                (byte) 99, 67);
                        DecodeTables.encodedTable[2] = TokenDecoder.decode("\u0170\u0179\u01b3\u01bf\u01b5\u01ba\u017b\u0185\u0199\u01b7\u01ba\u019f\u01c3\u019a\u01aa\u0199\u01ad\u01c6\u01a3\u018c\u01bc\u01b0\u0191\u01cc\u01a8\u01aa\u0193\u01b9\u01a7\u01d9\u01a7\u01ac\u01a7\u01d0\u01d7\u0197\u01db\u01c1\u01c1\u01c3\u01c1\u01b3\u01b8\u01ad",
                                (byte) 99, 65);
                        break;
                    case 2:
                        DecodeTables.encodedTable[0] = LiteralDecoder.unmask("\u019e\u01b5\u017d\u017e\u019d\u01ac\u017d\u01b4\u01c0\u0186\u01be\u018d",
                                (byte) 99, 65);
                        break;
                    case 4:
                        DecodeTables.encodedTable[0] = ValueDecoder.decode("\u01aa\u01c0\u0197\u01c0\u01b6\u0183\u01af\u01ad\u0181\u0186\u01a1\u01b2\u01a0\u01c8\u01c3\u01a1\u01a9\u01b0\u01ad\u01a4\u01c8\u01c1\u0198\u0199",
                                (byte) 99, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves class initialization unchanged in type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * At call sites T is inferred as RuntimeException, so no throws clause is needed, and the
     * erased cast throws the original Throwable, checked or not; the RuntimeException return type
     * lets callers write throw sneakyThrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Calling init first initializes this class, so both arrays exist before initDecodeTables
     * writes to them; both hold three slots indexed by the ids used by message, and decodedCache
     * starts as all nulls and fills as each message is first needed.
     */
    private static final class DecodeTables {
        private static String[] encodedTable = new String[3];
        private static String[] decodedCache = new String[3];
        private static void init() {
            initDecodeTables();
        }
    }

}
