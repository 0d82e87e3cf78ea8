package com.prisarel.antibot;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotBootstrap {
    private static long keyMaterial;
    private static String[] encodedStrings;
    private static long blockSeed;
    private static long cachedKey;
    private static int stage;

    // Derives the DES key from the seed, sets up the cipher and fills the string table.
    private static void initStrings() {
      try {
        cachedKey = 2027223152395709896L;
        long key = cachedKey ^ 0xf6e97ce02c965725L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
          StandardCharsets.UTF_8));
        byte[] desKey = new byte[8];
        desKey[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
          desKey[i] = (byte) (key << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(desKey)),
          new IvParameterSpec(new byte[8]));
        int count = 1;
        for (int i = 0; i < count; i++) {
          switch (i) {
            case 0:
              encodedStrings[0] = StringVault.reveal("",
                (byte) 18, 69);
              encodedStrings[1] = TextVault.restore("",
                (byte) 18, 70);
              encodedStrings[2] = PhraseStore.restore("",
                (byte) 18, 70);
              encodedStrings[3] = TextVault.decode("",
                (byte) 18, 65);
              encodedStrings[4] = LabelStore.decode("",
                (byte) 18, 65);
              encodedStrings[5] = MessageStore.restore("",
                (byte) 18, 70);
              encodedStrings[6] = TextPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[7] = StringPool.decrypt("",
                (byte) 18, 66);
              encodedStrings[8] = PhraseStore.reveal("",
                (byte) 18, 69);
              encodedStrings[9] = PhrasePool.decrypt("",
                (byte) 18, 66);
              encodedStrings[10] = TextVault.reveal("",
                (byte) 18, 69);
              encodedStrings[11] = LabelPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[12] = MessagePool.decode("",
                (byte) 18, 65);
              encodedStrings[13] = TextCache.reveal("",
                (byte) 18, 69);
              encodedStrings[14] = StringCache.reveal("",
                (byte) 18, 69);
              encodedStrings[15] = PhraseStore.reveal("",
                (byte) 18, 69);
              encodedStrings[16] = PhraseCache.reveal("",
                (byte) 18, 69);
              encodedStrings[17] = LabelCache.reveal("",
                (byte) 18, 69);
              encodedStrings[18] = MessageCache.unmask("",
                (byte) 18, 67);
              encodedStrings[19] = TextBank.restore("",
                (byte) 18, 70);
              encodedStrings[20] = StringVault.unscramble("",
                (byte) 18, 68);
              encodedStrings[21] = StringBank.restore("",
                (byte) 18, 70);
              encodedStrings[22] = LabelPool.restore("",
                (byte) 18, 70);
              encodedStrings[23] = PhraseBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[24] = LabelBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[25] = TextBank.unmask("",
                (byte) 18, 67);
              encodedStrings[26] = MessageBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[27] = TextPool.decrypt("",
                (byte) 18, 66);
              encodedStrings[28] = TextBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[29] = TextBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[30] = TextArchive.unscramble("",
                (byte) 18, 68);
              encodedStrings[31] = TextCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[32] = StringArchive.restore("",
                (byte) 18, 70);
              encodedStrings[33] = StringCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[34] = PhraseArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[35] = MessageBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[36] = StringCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[37] = LabelArchive.decode("",
                (byte) 18, 65);
              encodedStrings[38] = TextPool.decode("",
                (byte) 18, 65);
              encodedStrings[39] = MessageArchive.decode("",
                (byte) 18, 65);
              encodedStrings[40] = MessageArchive.decode("",
                (byte) 18, 65);
              encodedStrings[41] = TextVault.decode("",
                (byte) 18, 65);
              encodedStrings[42] = LabelPool.restore("",
                (byte) 18, 70);
              encodedStrings[43] = MessageCache.decode("",
                (byte) 18, 65);
              encodedStrings[44] = MessageArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[45] = PhrasePool.restore("",
                (byte) 18, 70);
              encodedStrings[46] = MessageCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[47] = TextVault.unmask("",
                (byte) 18, 67);
              encodedStrings[48] = LabelArchive.restore("",
                (byte) 18, 70);
              encodedStrings[49] = TextBank.reveal("",
                (byte) 18, 69);
              encodedStrings[50] = TextLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[51] = PhraseArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[52] = TextCache.restore("",
                (byte) 18, 70);
              encodedStrings[53] = MessageCache.restore("",
                (byte) 18, 70);
              encodedStrings[54] = PhraseBank.reveal("",
                (byte) 18, 69);
              encodedStrings[55] = StringVault.decrypt("",
                (byte) 18, 66);
              encodedStrings[56] = LabelPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[57] = TextArchive.decode("",
                (byte) 18, 65);
              encodedStrings[58] = StringVault.decrypt("",
                (byte) 18, 66);
              encodedStrings[59] = TextVault.unscramble("",
                (byte) 18, 68);
              encodedStrings[60] = TextArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[61] = StringVault.decrypt("",
                (byte) 18, 66);
              encodedStrings[62] = StringLedger.decode("",
                (byte) 18, 65);
              encodedStrings[63] = MessageArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[64] = TextBank.unmask("",
                (byte) 18, 67);
              encodedStrings[65] = TextPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[66] = MessagePool.decode("",
                (byte) 18, 65);
              encodedStrings[67] = TextBank.restore("",
                (byte) 18, 70);
              encodedStrings[68] = LabelBank.decode("",
                (byte) 18, 65);
              encodedStrings[69] = PhraseCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[70] = MessageArchive.restore("",
                (byte) 18, 70);
              encodedStrings[71] = MessagePool.decode("",
                (byte) 18, 65);
              encodedStrings[72] = PhraseArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[73] = TextArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[74] = MessagePool.restore("",
                (byte) 18, 70);
              encodedStrings[75] = StringCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[76] = PhraseLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[77] = LabelLedger.unmask("",
                (byte) 18, 67);
              encodedStrings[78] = StringLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[79] = StringPool.decode("",
                (byte) 18, 65);
              encodedStrings[80] = StringLedger.decode("",
                (byte) 18, 65);
              encodedStrings[81] = StringLedger.decode("",
                (byte) 18, 65);
              encodedStrings[82] = StringCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[83] = LabelBank.unmask("",
                (byte) 18, 67);
              encodedStrings[84] = PhraseBank.reveal("",
                (byte) 18, 69);
              encodedStrings[85] = LabelCache.reveal("",
                (byte) 18, 69);
              encodedStrings[86] = TextVault.reveal("",
                (byte) 18, 69);
              encodedStrings[87] = PhraseStore.decrypt("",
                (byte) 18, 66);
              encodedStrings[88] = MessageArchive.decode("",
                (byte) 18, 65);
              encodedStrings[89] = PhraseLedger.restore("",
                (byte) 18, 70);
              encodedStrings[90] = StringVault.restore("",
                (byte) 18, 70);
              encodedStrings[91] = LabelCache.restore("",
                (byte) 18, 70);
              encodedStrings[92] = StringArchive.restore("",
                (byte) 18, 70);
              encodedStrings[93] = StringPool.decode("",
                (byte) 18, 65);
              encodedStrings[94] = LabelPool.restore("",
                (byte) 18, 70);
              encodedStrings[95] = PhraseArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[96] = TextPool.restore("",
                (byte) 18, 70);
              encodedStrings[97] = MessageCache.decode("",
                (byte) 18, 65);
              encodedStrings[98] = TextCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[99] = LabelStore.unmask("",
                (byte) 18, 67);
              encodedStrings[100] = TextVault.decode("",
                (byte) 18, 65);
              encodedStrings[101] = LabelLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[102] = TextLedger.decrypt("",
                (byte) 18, 66);
              break;
            case 1:
              encodedStrings[0] = StringVault.unscramble("",
                (byte) 18, 68);
              encodedStrings[1] = PhraseCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[2] = PhraseStore.decode("",
                (byte) 18, 65);
              encodedStrings[3] = PhraseBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[4] = PhraseStore.unmask("",
                (byte) 18, 67);
              encodedStrings[5] = MessageBank.unmask("",
                (byte) 18, 67);
              encodedStrings[6] = MessageStore.reveal("",
                (byte) 18, 69);
              encodedStrings[7] = MessageStore.decrypt("",
                (byte) 18, 66);
              encodedStrings[8] = MessagePool.restore("",
                (byte) 18, 70);
              encodedStrings[9] = PhraseBank.decode("",
                (byte) 18, 65);
              encodedStrings[10] = TextBank.decode("",
                (byte) 18, 65);
              encodedStrings[11] = MessageArchive.decode("",
                (byte) 18, 65);
              encodedStrings[12] = LabelArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[13] = TextArchive.unscramble("",
                (byte) 18, 68);
              encodedStrings[14] = MessageLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[15] = PhraseCache.decode("",
                (byte) 18, 65);
              encodedStrings[16] = MessagePool.unmask("",
                (byte) 18, 67);
              encodedStrings[17] = StringLedger.reveal("",
                (byte) 18, 69);
              encodedStrings[18] = LabelArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[19] = LabelArchive.unscramble("",
                (byte) 18, 68);
              encodedStrings[20] = LabelPool.unmask("",
                (byte) 18, 67);
              encodedStrings[21] = MessagePool.decrypt("",
                (byte) 18, 66);
              encodedStrings[22] = MessageBank.reveal("",
                (byte) 18, 69);
              encodedStrings[23] = LabelCache.unmask("",
                (byte) 18, 67);
              encodedStrings[24] = PhraseStore.unmask("",
                (byte) 18, 67);
              encodedStrings[25] = MessageCache.decode("",
                (byte) 18, 65);
              encodedStrings[26] = PhraseStore.reveal("",
                (byte) 18, 69);
              encodedStrings[27] = StringVault.decode("",
                (byte) 18, 65);
              encodedStrings[28] = StringLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[29] = LabelStore.unmask("",
                (byte) 18, 67);
              encodedStrings[30] = MessagePool.reveal("",
                (byte) 18, 69);
              encodedStrings[31] = StringLedger.restore("",
                (byte) 18, 70);
              encodedStrings[32] = TextBank.decode("",
                (byte) 18, 65);
              encodedStrings[33] = MessageArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[34] = StringArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[35] = PhraseStore.restore("",
                (byte) 18, 70);
              encodedStrings[36] = TextBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[37] = PhraseArchive.restore("",
                (byte) 18, 70);
              encodedStrings[38] = LabelBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[39] = PhraseCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[40] = TextPool.decrypt("",
                (byte) 18, 66);
              encodedStrings[41] = LabelPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[42] = PhraseLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[43] = TextArchive.restore("",
                (byte) 18, 70);
              encodedStrings[44] = PhraseLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[45] = StringCache.reveal("",
                (byte) 18, 69);
              encodedStrings[46] = PhrasePool.decrypt("",
                (byte) 18, 66);
              encodedStrings[47] = TextVault.decrypt("",
                (byte) 18, 66);
              encodedStrings[48] = PhraseStore.unscramble("",
                (byte) 18, 68);
              encodedStrings[49] = PhraseArchive.decode("",
                (byte) 18, 65);
              encodedStrings[50] = PhraseCache.decode("",
                (byte) 18, 65);
              encodedStrings[51] = MessageCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[52] = MessageStore.unscramble("",
                (byte) 18, 68);
              encodedStrings[53] = TextLedger.unmask("",
                (byte) 18, 67);
              encodedStrings[54] = StringBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[55] = TextVault.unmask("",
                (byte) 18, 67);
              encodedStrings[56] = MessageBank.reveal("",
                (byte) 18, 69);
              encodedStrings[57] = MessageCache.unmask("",
                (byte) 18, 67);
              encodedStrings[58] = MessagePool.restore("",
                (byte) 18, 70);
              encodedStrings[59] = StringPool.decode("",
                (byte) 18, 65);
              encodedStrings[60] = PhraseBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[61] = LabelStore.decode("",
                (byte) 18, 65);
              encodedStrings[62] = TextVault.reveal("",
                (byte) 18, 69);
              encodedStrings[63] = PhraseCache.unmask("",
                (byte) 18, 67);
              encodedStrings[64] = LabelArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[65] = TextBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[66] = PhrasePool.restore("",
                (byte) 18, 70);
              encodedStrings[67] = StringBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[68] = TextCache.restore("",
                (byte) 18, 70);
              encodedStrings[69] = MessageStore.reveal("",
                (byte) 18, 69);
              encodedStrings[70] = PhraseLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[71] = PhraseBank.unmask("",
                (byte) 18, 67);
              encodedStrings[72] = PhraseStore.restore("",
                (byte) 18, 70);
              encodedStrings[73] = MessagePool.decrypt("",
                (byte) 18, 66);
              encodedStrings[74] = TextArchive.decode("",
                (byte) 18, 65);
              encodedStrings[75] = PhraseStore.reveal("",
                (byte) 18, 69);
              encodedStrings[76] = LabelLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[77] = StringArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[78] = LabelCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[79] = TextLedger.unmask("",
                (byte) 18, 67);
              encodedStrings[80] = LabelBank.unmask("",
                (byte) 18, 67);
              encodedStrings[81] = TextPool.unmask("",
                (byte) 18, 67);
              encodedStrings[82] = LabelPool.restore("",
                (byte) 18, 70);
              encodedStrings[83] = LabelArchive.restore("",
                (byte) 18, 70);
              encodedStrings[84] = TextPool.unmask("",
                (byte) 18, 67);
              encodedStrings[85] = PhraseCache.decode("",
                (byte) 18, 65);
              encodedStrings[86] = MessagePool.decode("",
                (byte) 18, 65);
              encodedStrings[87] = PhraseStore.decrypt("",
                (byte) 18, 66);
              encodedStrings[88] = LabelStore.reveal("",
                (byte) 18, 69);
              encodedStrings[89] = LabelArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[90] = LabelStore.reveal("",
                (byte) 18, 69);
              encodedStrings[91] = TextCache.restore("",
                (byte) 18, 70);
              encodedStrings[92] = PhraseArchive.restore("",
                (byte) 18, 70);
              encodedStrings[93] = MessagePool.unscramble("",
                (byte) 18, 68);
              encodedStrings[94] = LabelStore.reveal("",
                (byte) 18, 69);
              encodedStrings[95] = StringCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[96] = PhraseArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[97] = StringArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[98] = MessageBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[99] = MessageBank.decode("",
                (byte) 18, 65);
              encodedStrings[100] = MessageLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[101] = MessageCache.reveal("",
                (byte) 18, 69);
              encodedStrings[102] = PhraseStore.decrypt("",
                (byte) 18, 66);
              break;
            case 2:
              encodedStrings[0] = TextCache.unscramble("",
                (byte) 18, 68);
              break;
            case 4:
              encodedStrings[0] = MessagePool.unmask("",
                (byte) 18, 67);
              break;
            default:
              break;
          }
        }
      } catch (Throwable thrown) {
        throw rethrow$(thrown);
      }
    }

}
