/*
 * Holds a static table of decoded strings and a per-instance array of maps keyed by Packet
 * subclasses. decryptStrings derives an eight-byte DES key from a seed XORed with a fixed mask and
 * sets up a decrypting cipher with a zero IV. It then fills the decodedStrings slots from static
 * helper calls. Any failure along the way is handed to rethrow and thrown.
 */
package com.prisarel.antibot;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CallSiteBootstrap {
    private static long keySeed;
    private static int chunkSize;
    /**
     * Each instance gets its own array of maps from Packet subclasses to Integer, built by
     * createTables with HashMap::new passed as the factory for the maps.
     */
    private final Map<Class<? extends Packet>, Integer>[] classCountTableC = createTables(
            HashMap::new);

    /**
     * Shared table read by index. decryptStrings writes slots 0 to 27, so the array must already
     * exist with at least 28 elements, or the write throws and goes through rethrow.
     */
    private static String[] decodedStrings;
    private static int cursor;
    private static int loopLimit;

    private static void decryptStrings() {
        try {
            // keySeed is reset here on every call, so the derived key is the same each time
            // decryptStrings runs.
            keySeed = 5840163153798063288L;
            Cipher cipherInstance;
            SecretKeyFactory keyFactory;
            // The key bytes below come from this salt, the seed XORed with a fixed mask, never
            // from keySeed directly.
            long salt = keySeed ^ 0xa57c63778a64647eL;
            // Cipher and key factory are looked up by names built from byte arrays decoded as
            // UTF-8. A name the provider does not know throws and ends in the catch below.
            cipherInstance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // DES key bytes are taken from the salt, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(salt >>> 56);

            for (int j = 1; j < keyBytes.length; ++j) {
                // Shifting left by j*8 drops the j highest bytes, and the unsigned shift by 56
                // then keeps the next one. For j = 1 the second-highest byte of salt lands in
                // keyBytes[1], and the loop ends at keyBytes[7] with the lowest byte.
                keyBytes[j] = (byte)(salt << j * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, matching the DES block
            // size, and DESKeySpec reads the first eight bytes of keyBytes.
            cipherInstance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int iterations = 1;
            // With iterations at 1 the loop runs once, with j equal to 0, so the switch takes case
            // 0.
            for (int j = 0; j < iterations; ++j) {
                switch(j) {
                case 0:
                    // Each call passes an empty string, the byte 48 and an int equal to the
                    // character code of the called method's letter: D gives 68, B 66, C 67, A 65,
                    // E 69 and F 70.
                    decodedStrings[0] = MessageBundleEight.D("", (byte)48, 68);
                    decodedStrings[1] = EncodedTextD.B("", (byte)48, 66);
                    decodedStrings[2] = StringDecrypterC.C("", (byte)48, 67);
                    decodedStrings[3] = DescriptorStrings.A("", (byte)48, 65);
                    decodedStrings[4] = EncodedTextF.A("", (byte)48, 65);
                    decodedStrings[5] = CipherMessages.D("", (byte)48, 68);
                    decodedStrings[6] = EncodedTextN.E("", (byte)48, 69);
                    decodedStrings[7] = FooterText.B("", (byte)48, 66);
                    decodedStrings[8] = EncodedTextJ.D("", (byte)48, 68);
                    decodedStrings[9] = HintText.D("", (byte)48, 68);
                    decodedStrings[10] = CipherStrings.E("", (byte)48, 69);
                    decodedStrings[11] = StringDecrypterC.E("", (byte)48, 69);
                    decodedStrings[12] = EncodedTextN.B("", (byte)48, 66);
                    decodedStrings[13] = EncodedTextP.B("", (byte)48, 66);
                    decodedStrings[14] = AlertText.C("", (byte)48, 67);
                    decodedStrings[15] = DetailText.A("", (byte)48, 65);
                    decodedStrings[16] = ErrorText.E("", (byte)48, 69);
                    decodedStrings[17] = ProtocolStrings.A("", (byte)48, 65);
                    decodedStrings[18] = ErrorTextTable.A("", (byte)48, 65);
                    decodedStrings[19] = MessageBundleFour.B("", (byte)48, 66);
                    decodedStrings[20] = FooterText.E("", (byte)48, 69);
                    decodedStrings[21] = StringDecrypterC.D("", (byte)48, 68);
                    decodedStrings[22] = CaptionText.C("", (byte)48, 67);
                    decodedStrings[23] = EncodedTextJ.F("", (byte)48, 70);
                    decodedStrings[24] = EncodedTextH.E("", (byte)48, 69);
                    decodedStrings[25] = MessageBundleFour.F("", (byte)48, 70);
                    decodedStrings[26] = EncodedTextO.C("", (byte)48, 67);
                    decodedStrings[27] = EncodedTextE.C("", (byte)48, 67);
                    break;
                case 1:
                    decodedStrings[0] = FooterText.D("", (byte)48, 68);
                    decodedStrings[1] = EncodedTextI.E("", (byte)48, 69);
                    decodedStrings[2] = EncodedTextE.B("", (byte)48, 66);
                    decodedStrings[3] = EncodedTextE.B("", (byte)48, 66);
                    decodedStrings[4] = EncodedTextN.C("", (byte)48, 67);
                    decodedStrings[5] = DescriptorStrings.A("", (byte)48, 65);
                    decodedStrings[6] = EncodedTextA.C("", (byte)48, 67);
                    decodedStrings[7] = HintText.A("", (byte)48, 65);
                    decodedStrings[8] = HintText.A("", (byte)48, 65);
                    decodedStrings[9] = HintText.C("", (byte)48, 67);
                    decodedStrings[10] = MessageBundleFour.F("", (byte)48, 70);
                    decodedStrings[11] = EncodedTextL.C("", (byte)48, 67);
                    decodedStrings[12] = CaptionText.B("", (byte)48, 66);
                    decodedStrings[13] = EncodedTextN.A("", (byte)48, 65);
                    decodedStrings[14] = ErrorTextTable.A("", (byte)48, 65);
                    decodedStrings[15] = EncodedTextP.A("", (byte)48, 65);
                    decodedStrings[16] = MessageBundleSeven.A("", (byte)48, 65);
                    decodedStrings[17] = EncodedTextH.D("", (byte)48, 68);
                    decodedStrings[18] = CaptionText.B("", (byte)48, 66);
                    decodedStrings[19] = EncodedTextH.E("", (byte)48, 69);
                    decodedStrings[20] = EncodedTextF.D("", (byte)48, 68);
                    decodedStrings[21] = FooterText.A("", (byte)48, 65);
                    decodedStrings[22] = CipherStrings.F("", (byte)48, 70);
                    decodedStrings[23] = ReasonMessages.C("", (byte)48, 67);
                    decodedStrings[24] = StringDecoderAlpha.F("", (byte)48, 70);
                    decodedStrings[25] = EncodedTextF.A("", (byte)48, 65);
                    decodedStrings[26] = EncodedTextM.F("", (byte)48, 70);
                    decodedStrings[27] = AlertText.D("", (byte)48, 68);
                    break;
                case 2:
                    decodedStrings[0] = StringDecoderAlpha.F("", (byte)48, 70);
                    break;
                case 3:
                default:
                    break;
                case 4:
                    decodedStrings[0] = MessageBundleFour.E("", (byte)48, 69);
                }
            }

        } catch (Throwable e) {
            // Any Throwable, including checked crypto exceptions, is passed to rethrow. Writing
            // throw before the call lets the compiler treat the catch block as ending here.
            throw rethrow(e);
        }
    }

}
