/*
 * Builds a static table of 66 strings for AntiBotController. decryptStrings derives a 64-bit value
 * from keySeed, splits it into an eight-byte DES key and prepares a cipher with an all-zero IV. It
 * then walks a switch keyed by block index and stores into strings[0] to strings[65] the result of
 * a static call on one of many decoder classes. The strings array and keySeed are static, so every
 * user of the class shares them. strings must already refer to an array of at least 66 slots when
 * decryptStrings runs. Any failure is handed to rethrow$.
 */
package com.prisarel.antibot;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every member is static, so the string table and key state belong to the class rather than to any
 * instance, and a second call to decryptStrings rewrites the same shared array.
 */
public class AntiBotController {

    /**
     * Filled in place by decryptStrings at indices 0 through 65. A null reference or an array
     * shorter than 66 makes a store throw, and the catch block passes that throwable to rethrow$.
     */
    private static String[] strings;
    private static int seed;
    /**
     * Written at the start of each decryptStrings call with the same constant, so repeated calls
     * rebuild the same key whatever value the field held before.
     */
    private static long keySeed;
    private static long keyBytes;
    private static int index;

    /**
     * Returns nothing; callers read strings afterward. The steps run in a fixed order: key
     * derivation, key split, cipher init, then the stores. If any setup step throws, no entry in
     * strings is written by this call.
     */
    private static void decryptStrings() {
        try {
            keySeed = -7324752677536076037L;
            // XOR with the fixed mask gives the 64-bit value whose eight bytes become the DES key.
            // Any change to either constant changes the key bytes wherever the result differs.
            long key = keySeed ^ 0x574fd49a95478e0eL;
            // The algorithm names are built at run time from byte arrays decoded as UTF-8.
            // Whatever they name, the factory must accept a DESKeySpec and the cipher must accept
            // an eight-byte IvParameterSpec for the init call below to succeed.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // split the 64-bit key into its eight bytes, most significant first
            byte[] keyData = new byte[8];
            // Byte 0 takes bits 56 to 63. The unsigned shift fills with zeros, so the sign bit
            // does not spread into the result before the narrowing cast.
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // The multiplication binds tighter than the shifts, so byte i shifts left by 8·i,
                // dropping the i higher bytes, then the unsigned shift right by 56 brings the next
                // byte down. For i = 1 that is a shift of 8 then 56, leaving bits 48 to 55. For i
                // = 7 it is 56 then 56, leaving bits 0 to 7.
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }

            // DESKeySpec reads the first eight bytes of keyData as the key. The IV is eight zero
            // bytes, matching the 64-bit DES block size, so the transformation must be one that
            // accepts an IV or init throws.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            // With blockCount at 1 the loop body runs once, for currentBlockIndex 0, so case 0
            // fills the table. The other labels take part only if blockCount grows, and then each
            // later block runs after case 0 and overwrites what it stored.
            int blockCount = 1;
            for (int currentBlockIndex = 0; currentBlockIndex < blockCount; currentBlockIndex++) {
                // Each case label matches one block index. An index with no label, such as 3, goes
                // to default and stores nothing.
                switch (currentBlockIndex) {
                    case 0:
                        // Every store passes an empty string, the byte 52 and an int from 65 to
                        // 70. In each call that int equals the character code of the called
                        // method's one-letter name, with A as 65 and F as 70, so a call to C
                        // carries 67 and a call to E carries 69. Entries added here follow the
                        // same pattern.
                        strings[0] = StringDecoderTwelve.C("",
                                (byte) 52, 67);
                        strings[1] = StringDecoder04.B("",
                                (byte) 52, 66);
                        strings[2] = DecoderEleven.A("",
                                (byte) 52, 65);
                        strings[3] = DecoderTwelve.E("",
                                (byte) 52, 69);
                        strings[4] = MessageDecoder1.E("",
                                (byte) 52, 69);
                        // The call for index 5 recurs unchanged at index 20, just as index 4
                        // recurs at 9 and index 14 at 29. Slots are told apart only by their
                        // index, so reordering these lines changes which string each index holds.
                        strings[5] = StringDecryptor13.E("",
                                (byte) 52, 69);
                        strings[6] = MessageDecoder8.E("",
                                (byte) 52, 69);
                        strings[7] = DecoderThree.D("",
                                (byte) 52, 68);
                        strings[8] = StringDecoderNine.D("",
                                (byte) 52, 68);
                        strings[9] = MessageDecoder1.E("",
                                (byte) 52, 69);
                        strings[10] = DecoderTwelve.D("",
                                (byte) 52, 68);
                        strings[11] = CipherErrorMessages.C("",
                                (byte) 52, 67);
                        strings[12] = DecoderEight.C("",
                                (byte) 52, 67);
                        strings[13] = DecoderSix.F("",
                                (byte) 52, 70);
                        strings[14] = StringCipherBeta.D("",
                                (byte) 52, 68);
                        strings[15] = StringDecryptor13.A("",
                                (byte) 52, 65);
                        strings[16] = StringDecoder04.E("",
                                (byte) 52, 69);
                        strings[17] = DecoderEight.F("",
                                (byte) 52, 70);
                        strings[18] = StringDecryptor3.B("",
                                (byte) 52, 66);
                        strings[19] = DecoderTen.A("",
                                (byte) 52, 65);
                        strings[20] = StringDecryptor13.E("",
                                (byte) 52, 69);
                        strings[21] = DecoderEight.B("",
                                (byte) 52, 66);
                        strings[22] = StringCipherGamma.E("",
                                (byte) 52, 69);
                        strings[23] = DecoderSix.C("",
                                (byte) 52, 67);
                        strings[24] = DecoderOne.C("",
                                (byte) 52, 67);
                        strings[25] = DecoderEleven.D("",
                                (byte) 52, 68);
                        strings[26] = DecoderTwo.A("",
                                (byte) 52, 65);
                        strings[27] = MessageDecoder.B("",
                                (byte) 52, 66);
                        strings[28] = DescriptorDecoder.E("",
                                (byte) 52, 69);
                        strings[29] = StringCipherBeta.D("",
                                (byte) 52, 68);
                        strings[30] = MessageDecoder6.C("",
                                (byte) 52, 67);
                        strings[31] = DescriptorDecoder.F("",
                                (byte) 52, 70);
                        strings[32] = MessageDecoder7.E("",
                                (byte) 52, 69);
                        strings[33] = StringDecoderTwo.D("",
                                (byte) 52, 68);
                        strings[34] = StringDecoderNine.A("",
                                (byte) 52, 65);
                        strings[35] = DecoderTen.B("",
                                (byte) 52, 66);
                        strings[36] = StringDecryptor13.F("",
                                (byte) 52, 70);
                        strings[37] = DecoderTen.F("",
                                (byte) 52, 70);
                        strings[38] = DecoderFour.C("",
                                (byte) 52, 67);
                        strings[39] = MessageDecoder8.A("",
                                (byte) 52, 65);
                        strings[40] = StringCipherBeta.E("",
                                (byte) 52, 69);
                        // Indices 40 and 43 use the identical call, so only their position in the
                        // array separates them for any reader of strings.
                        strings[41] = DecoderSeven.C("",
                                (byte) 52, 67);
                        strings[42] = StringDecryptor13.D("",
                                (byte) 52, 68);
                        strings[43] = StringCipherBeta.E("",
                                (byte) 52, 69);
                        strings[44] = StringDecryptor3.B("",
                                (byte) 52, 66);
                        strings[45] = DecoderThree.E("",
                                (byte) 52, 69);
                        strings[46] = DecoderSeven.F("",
                                (byte) 52, 70);
                        strings[47] = StringCipherBeta.F("",
                                (byte) 52, 70);
                        strings[48] = MessageDecoder7.A("",
                                (byte) 52, 65);
                        strings[49] = StringCipherBeta.B("",
                                (byte) 52, 66);
                        strings[50] = DecoderFive.D("",
                                (byte) 52, 68);
                        strings[51] = StringDecoderNine.A("",
                                (byte) 52, 65);
                        strings[52] = StringDecoder04.A("",
                                (byte) 52, 65);
                        strings[53] = DecoderTwelve.B("",
                                (byte) 52, 66);
                        strings[54] = DecoderEleven.E("",
                                (byte) 52, 69);
                        strings[55] = MessageDecoder6.C("",
                                (byte) 52, 67);
                        strings[56] = DecoderSeven.F("",
                                (byte) 52, 70);
                        strings[57] = DecoderFour.B("",
                                (byte) 52, 66);
                        strings[58] = StringCipherGamma.F("",
                                (byte) 52, 70);
                        strings[59] = DecoderTwelve.D("",
                                (byte) 52, 68);
                        strings[60] = DecoderEight.A("",
                                (byte) 52, 65);
                        strings[61] = DescriptorDecoder.A("",
                                (byte) 52, 65);
                        strings[62] = StringCipherZeta.C("",
                                (byte) 52, 67);
                        strings[63] = DescriptorDecoder.D("",
                                (byte) 52, 68);
                        strings[64] = DecoderTen.A("",
                                (byte) 52, 65);
                        // This is the last store of block 0, leaving all 66 slots, 0 through 65,
                        // written by this case.
                        strings[65] = StringCipherBeta.F("",
                                (byte) 52, 70);
                        // Without this break control would fall into case 1 and rewrite all 66
                        // slots with a different sequence of calls.
                        break;
                    case 1:
                        // Writes the same 66 indices as case 0 with different calls. Whichever of
                        // the two blocks runs last decides the table's contents.
                        strings[0] = StringCipherZeta.C("",
                                (byte) 52, 67);
                        strings[1] = DecoderSix.F("",
                                (byte) 52, 70);
                        strings[2] = StringCipherZeta.E("",
                                (byte) 52, 69);
                        strings[3] = DecoderSeven.A("",
                                (byte) 52, 65);
                        strings[4] = CipherErrorMessages.F("",
                                (byte) 52, 70);
                        strings[5] = DecoderEleven.D("",
                                (byte) 52, 68);
                        strings[6] = DecoderFour.B("",
                                (byte) 52, 66);
                        strings[7] = DecoderThirteen.A("",
                                (byte) 52, 65);
                        strings[8] = DecoderSix.F("",
                                (byte) 52, 70);
                        strings[9] = DecoderOne.C("",
                                (byte) 52, 67);
                        strings[10] = DecoderSeven.B("",
                                (byte) 52, 66);
                        strings[11] = MessageDecoder.B("",
                                (byte) 52, 66);
                        strings[12] = StringDecoderTwo.B("",
                                (byte) 52, 66);
                        strings[13] = DecoderEleven.A("",
                                (byte) 52, 65);
                        strings[14] = DecoderTwo.C("",
                                (byte) 52, 67);
                        strings[15] = DecoderEleven.D("",
                                (byte) 52, 68);
                        strings[16] = StringDecoderTwo.F("",
                                (byte) 52, 70);
                        strings[17] = StringDecryptor3.C("",
                                (byte) 52, 67);
                        strings[18] = StringDecoderTwo.A("",
                                (byte) 52, 65);
                        strings[19] = DescriptorDecoder.B("",
                                (byte) 52, 66);
                        strings[20] = MessageDecoder8.E("",
                                (byte) 52, 69);
                        strings[21] = StringDecoderF.C("",
                                (byte) 52, 67);
                        strings[22] = DecoderTwo.A("",
                                (byte) 52, 65);
                        strings[23] = DecoderFour.C("",
                                (byte) 52, 67);
                        strings[24] = MessageDecoder.F("",
                                (byte) 52, 70);
                        strings[25] = DecoderSeven.D("",
                                (byte) 52, 68);
                        // Not every decoder class here also appears in case 0. A call such as this
                        // one has no counterpart among block 0's stores.
                        strings[26] = DecoderNine.F("",
                                (byte) 52, 70);
                        strings[27] = DecoderTwo.C("",
                                (byte) 52, 67);
                        strings[28] = StringDecoderTwo.F("",
                                (byte) 52, 70);
                        strings[29] = DecoderEight.D("",
                                (byte) 52, 68);
                        strings[30] = DecoderTwo.A("",
                                (byte) 52, 65);
                        strings[31] = DecoderThirteen.A("",
                                (byte) 52, 65);
                        strings[32] = StringDecryptor3.B("",
                                (byte) 52, 66);
                        strings[33] = StringCipherBeta.C("",
                                (byte) 52, 67);
                        strings[34] = CipherErrorMessages.D("",
                                (byte) 52, 68);
                        strings[35] = MessageDecoder7.F("",
                                (byte) 52, 70);
                        strings[36] = DecoderNine.D("",
                                (byte) 52, 68);
                        strings[37] = DecoderFive.E("",
                                (byte) 52, 69);
                        strings[38] = DecoderEleven.B("",
                                (byte) 52, 66);
                        strings[39] = MessageDecoder8.A("",
                                (byte) 52, 65);
                        strings[40] = MessageDecoder7.A("",
                                (byte) 52, 65);
                        strings[41] = DecoderSix.E("",
                                (byte) 52, 69);
                        strings[42] = DecoderTwo.C("",
                                (byte) 52, 67);
                        strings[43] = StringDecryptor13.B("",
                                (byte) 52, 66);
                        strings[44] = StringDecoder04.E("",
                                (byte) 52, 69);
                        strings[45] = DecoderTen.D("",
                                (byte) 52, 68);
                        strings[46] = DecoderTwo.A("",
                                (byte) 52, 65);
                        strings[47] = DecoderTen.F("",
                                (byte) 52, 70);
                        strings[48] = DecoderTwo.F("",
                                (byte) 52, 70);
                        strings[49] = DecoderEight.B("",
                                (byte) 52, 66);
                        strings[50] = DecoderEleven.D("",
                                (byte) 52, 68);
                        strings[51] = MessageDecoder.D("",
                                (byte) 52, 68);
                        strings[52] = StringDecoder04.D("",
                                (byte) 52, 68);
                        strings[53] = DecoderSeven.C("",
                                (byte) 52, 67);
                        strings[54] = DecoderFive.C("",
                                (byte) 52, 67);
                        strings[55] = StringDecoderF.E("",
                                (byte) 52, 69);
                        strings[56] = DecoderSeven.E("",
                                (byte) 52, 69);
                        strings[57] = DecoderEight.F("",
                                (byte) 52, 70);
                        strings[58] = DecoderTwelve.D("",
                                (byte) 52, 68);
                        strings[59] = CipherErrorMessages.D("",
                                (byte) 52, 68);
                        strings[60] = DescriptorDecoder.E("",
                                (byte) 52, 69);
                        strings[61] = DecoderTwelve.B("",
                                (byte) 52, 66);
                        strings[62] = StringCipherGamma.F("",
                                (byte) 52, 70);
                        strings[63] = StringDecryptor3.A("",
                                (byte) 52, 65);
                        strings[64] = StringDecoderTwo.B("",
                                (byte) 52, 66);
                        strings[65] = DecoderEleven.E("",
                                (byte) 52, 69);
                        // Ends block 1 so it does not fall through into case 2's single store.
                        break;
                    case 2:
                        // Replaces only strings[0]; indices 1 to 65 keep whatever the earlier
                        // blocks wrote.
                        strings[0] = MessageDecoder8.E("",
                                (byte) 52, 69);
                        break;
                    case 4:
                        // Like case 2, this block overwrites only index 0. It has a different
                        // call, so it decides strings[0] if it runs last.
                        strings[0] = DecoderSix.B("",
                                (byte) 52, 66);
                        break;
                    // Any unlabeled block index, including 3 and any value above 4, leaves the
                    // table unchanged.
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable from cipher setup, a decoder call or an array store goes to rethrow$,
            // and its result is thrown here. Because the method declares no checked exceptions,
            // that result must have an unchecked type.
            throw rethrow$(thrown);
        }
    }
}
