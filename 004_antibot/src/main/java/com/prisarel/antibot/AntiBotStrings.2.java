package com.prisarel.antibot;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotStrings {

    private static long encryptedKey;
    private static int nullMask = Integer.reverse(-201326592);
    private static String[] decodedStrings;
    private static int blockSize;
    private static int chunkLength;
    private static long cursor;

    private static void initStrings() {
        try {
            encryptedKey = -8663140378616344352L;
            long encryptionKey = encryptedKey ^ 0x49f0a0d9f1b850f8L;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{},
                            StandardCharsets.UTF_8)
            );
            // Key bytes are the long's bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(encryptionKey >>> 56);
            for(int i = 1; i<8; i++) {
                keyBytes[i] = (byte)(encryptionKey << i * 8 >>> 56);
            }
            decipher.init(
                    2,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );
            final int limit = 1;
            int index = 0;
            while (index < limit) {
                switch (index) {
                    case 0:
                        decodedStrings[0] = BootstrapTextsB.E("",(byte)62,69);
                        decodedStrings[1] = BootstrapTextsH.F("",(byte)62,70);
                        decodedStrings[2] = PathStringC.F("",(byte)62,70);
                        decodedStrings[3] = GuiTexts.D("",(byte)62,68);
                        decodedStrings[4] = EncodedStrings06.F("",(byte)62,70);
                        decodedStrings[5] = GuiTexts.A("",(byte)62,65);
                        decodedStrings[6] = BootstrapTextsH.D("",(byte)62,68);
                        decodedStrings[7] = ErrorMessageDecoder.B("",(byte)62,66);
                        decodedStrings[8] = ByteStringReader.C("",(byte)62,67);
                        decodedStrings[9] = CipherStringDecryptor.E("",(byte)62,69);
                        decodedStrings[10] = EncodedStrings06.C("",(byte)62,67);
                        decodedStrings[11] = LoaderTexts.E("",(byte)62,69);
                        decodedStrings[12] = BootstrapTextsA.E("",(byte)62,69);
                        decodedStrings[13] = BootstrapTextsH.F("",(byte)62,70);
                        decodedStrings[14] = MessageStringDC.D("",(byte)62,68);
                        decodedStrings[15] = CaptchaTexts.A("",(byte)62,65);
                        decodedStrings[16] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[17] = BootstrapTextsH.E("",(byte)62,69);
                        decodedStrings[18] = DescriptorTexts.A("",(byte)62,65);
                        decodedStrings[19] = BootstrapTextsA.D("",(byte)62,68);
                        decodedStrings[20] = EncodedStrings13.D("",(byte)62,68);
                        decodedStrings[21] = DescriptorText.D("",(byte)62,68);
                        decodedStrings[22] = CaptchaTexts.E("",(byte)62,69);
                        decodedStrings[23] = EncodedStrings01.C("",(byte)62,67);
                        decodedStrings[24] = StringDecoderC3.C("",(byte)62,67);
                        decodedStrings[25] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[26] = ByteStringReader.B("",(byte)62,66);
                        decodedStrings[27] = ByteStringReader.C("",(byte)62,67);
                        decodedStrings[28] = MessageDecryptor.B("",(byte)62,66);
                        decodedStrings[29] = BootstrapTextsC.D("",(byte)62,68);
                        decodedStrings[30] = MessageDecryptor.F("",(byte)62,70);
                        decodedStrings[31] = DescriptorDecoder.D("",(byte)62,68);
                        decodedStrings[32] = BitDecoder.D("",(byte)62,68);
                        decodedStrings[33] = PathStringC.D("",(byte)62,68);
                        decodedStrings[34] = ConfigStringD.C("",(byte)62,67);
                        decodedStrings[35] = ChecksumDecoder.D("",(byte)62,68);
                        decodedStrings[36] = EncodedStrings03.D("",(byte)62,68);
                        decodedStrings[37] = DescriptorTexts.B("",(byte)62,66);
                        decodedStrings[38] = BootstrapTextsH.F("",(byte)62,70);
                        decodedStrings[39] = ConfigStringD.C("",(byte)62,67);
                        decodedStrings[40] = CipherStringDecryptor.B("",(byte)62,66);
                        decodedStrings[41] = BootstrapTextsH.B("",(byte)62,66);
                        decodedStrings[42] = EncodedStrings09.E("",(byte)62,69);
                        decodedStrings[43] = ConfigStringD.E("",(byte)62,69);
                        decodedStrings[44] = ArrayDecoder.B("",(byte)62,66);
                        decodedStrings[45] = GuiTexts.E("",(byte)62,69);
                        decodedStrings[46] = DescriptorText.D("",(byte)62,68);
                        decodedStrings[47] = AccountTexts.B("",(byte)62,66);
                        decodedStrings[48] = CaptchaTexts.F("",(byte)62,70);
                        decodedStrings[49] = BootstrapTextsB.F("",(byte)62,70);
                        decodedStrings[50] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[51] = LoaderTexts.E("",(byte)62,69);
                        decodedStrings[52] = DescriptorTexts.B("",(byte)62,66);
                        decodedStrings[53] = BitDecoder.D("",(byte)62,68);
                        decodedStrings[54] = EncodedStrings03.C("",(byte)62,67);
                        decodedStrings[55] = BootstrapTextsE.B("",(byte)62,66);
                        decodedStrings[56] = BootstrapTextsE.F("",(byte)62,70);
                        decodedStrings[57] = ArrayDecoder.D("",(byte)62,68);
                        decodedStrings[58] = EncodedStrings09.A("",(byte)62,65);
                        decodedStrings[59] = MessageDecryptor.B("",(byte)62,66);
                        decodedStrings[60] = BootstrapTextsC.E("",(byte)62,69);
                        decodedStrings[61] = EncodedStrings03.B("",(byte)62,66);
                        decodedStrings[62] = AccountTexts.C("",(byte)62,67);
                        decodedStrings[63] = BootstrapTextsF.F("",(byte)62,70);
                        break;
                    case 1:
                        decodedStrings[0] = BootstrapTextsH.C("",(byte)62,67);
                        decodedStrings[1] = CaptchaTexts.C("",(byte)62,67);
                        decodedStrings[2] = ErrorMessageDecoder.D("",(byte)62,68);
                        decodedStrings[3] = BootstrapTextsF.B("",(byte)62,66);
                        decodedStrings[4] = EncodedStrings01.B("",(byte)62,66);
                        decodedStrings[5] = BitDecoder.F("",(byte)62,70);
                        decodedStrings[6] = EncodedStrings03.B("",(byte)62,66);
                        decodedStrings[7] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[8] = BootstrapTextsF.D("",(byte)62,68);
                        decodedStrings[9] = StringDecoderC3.A("",(byte)62,65);
                        decodedStrings[10] = StringDecoderC3.B("",(byte)62,66);
                        decodedStrings[11] = EncodedStrings13.E("",(byte)62,69);
                        decodedStrings[12] = CaptchaTexts.C("",(byte)62,67);
                        decodedStrings[13] = EncodedStrings13.B("",(byte)62,66);
                        decodedStrings[14] = EncodedStrings09.A("",(byte)62,65);
                        decodedStrings[15] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[16] = BitDecoder.E("",(byte)62,69);
                        decodedStrings[17] = CipherStringDecryptor.E("",(byte)62,69);
                        decodedStrings[18] = EncodedStrings09.C("",(byte)62,67);
                        decodedStrings[19] = EncodedStrings13.B("",(byte)62,66);
                        decodedStrings[20] = EncodedStrings01.B("",(byte)62,66);
                        decodedStrings[21] = BitDecoder.D("",(byte)62,68);
                        decodedStrings[22] = EncodedStrings09.C("",(byte)62,67);
                        decodedStrings[23] = EncodedStrings06.D("",(byte)62,68);
                        decodedStrings[24] = EncodedStrings09.B("",(byte)62,66);
                        decodedStrings[25] = GuiTexts.D("",(byte)62,68);
                        decodedStrings[26] = MessageDecryptor.F("",(byte)62,70);
                        decodedStrings[27] = BootstrapTextsC.A("",(byte)62,65);
                        decodedStrings[28] = ErrorMessageDecoder.D("",(byte)62,68);
                        decodedStrings[29] = DescriptorDecoder.A("",(byte)62,65);
                        decodedStrings[30] = StatusTexts.C("",(byte)62,67);
                        decodedStrings[31] = BootstrapTextsH.F("",(byte)62,70);
                        decodedStrings[32] = GuiTexts.C("",(byte)62,67);
                        decodedStrings[33] = EncodedStrings03.B("",(byte)62,66);
                        decodedStrings[34] = AccountTexts.E("",(byte)62,69);
                        decodedStrings[35] = DescriptorText.D("",(byte)62,68);
                        decodedStrings[36] = PathStringC.A("",(byte)62,65);
                        decodedStrings[37] = StringDecoderC3.B("",(byte)62,66);
                        decodedStrings[38] = GuiTexts.F("",(byte)62,70);
                        decodedStrings[39] = StringDecoderC3.C("",(byte)62,67);
                        decodedStrings[40] = ByteStringReader.E("",(byte)62,69);
                        decodedStrings[41] = BootstrapTextsA.B("",(byte)62,66);
                        decodedStrings[42] = PathStringC.F("",(byte)62,70);
                        decodedStrings[43] = CipherStringDecryptor.F("",(byte)62,70);
                        decodedStrings[44] = BootstrapTextsC.D("",(byte)62,68);
                        decodedStrings[45] = CipherStringDecryptor.E("",(byte)62,69);
                        decodedStrings[46] = EncodedStrings06.B("",(byte)62,66);
                        decodedStrings[47] = DescriptorTexts.E("",(byte)62,69);
                        decodedStrings[48] = EncodedStrings13.A("",(byte)62,65);
                        decodedStrings[49] = PathStringC.B("",(byte)62,66);
                        decodedStrings[50] = EncodedStrings13.E("",(byte)62,69);
                        decodedStrings[51] = BootstrapTextsH.C("",(byte)62,67);
                        decodedStrings[52] = EncodedStrings01.A("",(byte)62,65);
                        decodedStrings[53] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[54] = ErrorMessageDecoder.F("",(byte)62,70);
                        decodedStrings[55] = StringDecoderC3.C("",(byte)62,67);
                        decodedStrings[56] = StatusTexts.E("",(byte)62,69);
                        decodedStrings[57] = BootstrapTextsH.E("",(byte)62,69);
                        decodedStrings[58] = StringDecoderC3.B("",(byte)62,66);
                        decodedStrings[59] = ConfigStringD.B("",(byte)62,66);
                        decodedStrings[60] = BitDecoder.D("",(byte)62,68);
                        decodedStrings[61] = EncodedStrings13.F("",(byte)62,70);
                        decodedStrings[62] = CaptchaTexts.B("",(byte)62,66);
                        decodedStrings[63] = StatusTexts.A("",(byte)62,65);
                        break;
                    case 2:
                        decodedStrings[0] = ChecksumDecoder.E("",(byte)62,69);
                        break;
                    case 4:
                        decodedStrings[0] = AccountTexts.A("",(byte)62,65);
                        break;
                    default:
                        break;
                }
                ++index;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
