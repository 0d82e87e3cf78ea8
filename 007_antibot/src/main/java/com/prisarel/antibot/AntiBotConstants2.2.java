/*
 * Builds a table of string constants: initStrings first turns a masked long into an 8-byte DES key
 * and prepares a Cipher in decrypt mode with an all-zero IV, then fills the shared static strings
 * array by calling static helpers of the StringPool classes with fixed arguments. Everything lives
 * in static fields, so every caller shares one table, and each run of initStrings writes its slots
 * again. Any failure while setting up the cipher or filling the table goes through rethrow rather
 * than being swallowed.
 */
package com.prisarel.antibot;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotConstants2 {

    private static String[] strings;
    private static int blockCount;
    private static int length;
    private static long key;
    private static int index;

    /**
     * Setup must finish before the table is read, since the slots are filled only here; the
     * strings array has to exist before the first assignment into it.
     */
    private static void initStrings() {
        try {
            // The field is assigned before the local below reads it through the class name, so the
            // local always sees this value and not a stale one.
            key = 367793274553233627L;
            // This local shadows the field of the same name; XOR with the mask gives the long
            // whose bytes become the key, while the field keeps the unmasked value.
            long key = AntiBotConstants2.key ^ 0xb9e104a1b6c50039L;

            // String decipher
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // DESKeySpec reads its first 8 bytes as the key, so the array is sized to exactly one
            // long.
            byte[] desKeyData = new byte[8];
            // The top byte comes first, so the key bytes follow big-endian order.
            desKeyData[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the i higher bytes, and the unsigned shift right by
                // 56 keeps the next one; for the long 0x0102030405060708 and i = 1, the left shift
                // gives 0x0203040506070800, and the right shift leaves 0x02, so the array ends up
                // holding 01 through 08.
                desKeyData[i] = (byte)((key << (i * 8)) >>> 56);
            }
            // With an all-zero IV, decryption depends only on the derived key bytes.
            decipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));

            // Strings

            for (int i = 0; i < 1; i++) {
                switch (i) {

                    // The loop counter starts at 0, so this is the first branch taken; it fills
                    // slots 0 to 27 in order.
                    case 0: {

                        // Each slot gets the result of a static helper that receives an empty
                        // string, the byte 47 and a selector from 65 to 70; the helper and the
                        // selector differ from slot to slot, and some pools serve several slots
                        // through different methods.
                        strings[0] = StringPool1.unscramble("", (byte) 47, 68);
                        strings[1] = StringPool2.restore("", (byte) 47, 70);
                        strings[2] = StringPool3.unscramble("", (byte) 47, 68);
                        strings[3] = StringPool1.reveal("", (byte) 47, 69);
                        strings[4] = StringPool4.decrypt("", (byte) 47, 66);
                        strings[5] = StringPool5.decrypt("", (byte) 47, 66);
                        strings[6] = StringPool6.decrypt("", (byte) 47, 66);
                        strings[7] = StringPool7.reveal("", (byte) 47, 69);
                        strings[8] = StringPool4.decode("", (byte) 47, 65);
                        strings[9] = StringPool8.decrypt("", (byte) 47, 66);
                        strings[10] = StringPool9.restore("", (byte) 47, 70);
                        strings[11] = StringPool10.reveal("", (byte) 47, 69);
                        strings[12] = StringPool11.unmask("", (byte) 47, 67);
                        strings[13] = StringPool5.unmask("", (byte) 47, 67);
                        strings[14] = StringPool2.decrypt("", (byte) 47, 66);
                        strings[15] = StringPool12.unscramble("", (byte) 47, 68);
                        strings[16] = StringPool13.restore("", (byte) 47, 70);
                        strings[17] = StringPool14.decrypt("", (byte) 47, 66);
                        strings[18] = StringPool7.restore("", (byte) 47, 70);
                        strings[19] = StringPool10.decode("", (byte) 47, 65);
                        strings[20] = StringPool7.reveal("", (byte) 47, 69);
                        strings[21] = StringPool15.restore("", (byte) 47, 70);
                        strings[22] = StringPool16.unscramble("", (byte) 47, 68);
                        strings[23] = StringPool17.unmask("", (byte) 47, 67);
                        strings[24] = StringPool14.unscramble("", (byte) 47, 68);
                        strings[25] = StringPool18.decrypt("", (byte) 47, 66);
                        strings[26] = StringPool9.decrypt("", (byte) 47, 66);
                        strings[27] = StringPool17.decrypt("", (byte) 47, 66);

                    } break;

                    case 1: {

                        strings[0] = StringPool19.reveal("", (byte) 47, 69);
                        strings[1] = StringPool10.unscramble("", (byte) 47, 68);
                        strings[2] = StringPool9.restore("", (byte) 47, 70);
                        strings[3] = StringPool13.decrypt("", (byte) 47, 66);
                        strings[4] = StringPool19.decrypt("", (byte) 47, 66);
                        strings[5] = StringPool20.reveal("", (byte) 47, 69);
                        strings[6] = StringPool21.unscramble("", (byte) 47, 68);
                        strings[7] = StringPool14.unmask("", (byte) 47, 67);
                        strings[8] = StringPool4.decrypt("", (byte) 47, 66);
                        strings[9] = StringPool19.unmask("", (byte) 47, 67);
                        strings[10] = StringPool17.unscramble("", (byte) 47, 68);
                        strings[11] = StringPool22.reveal("", (byte) 47, 69);
                        strings[12] = StringPool23.unscramble("", (byte) 47, 68);
                        strings[13] = StringPool19.decrypt("", (byte) 47, 66);
                        strings[14] = StringPool24.unmask("", (byte) 47, 67);
                        strings[15] = StringPool5.restore("", (byte) 47, 70);
                        strings[16] = StringPool23.decode("", (byte) 47, 65);
                        strings[17] = StringPool20.decrypt("", (byte) 47, 66);
                        strings[18] = StringPool6.unmask("", (byte) 47, 67);
                        strings[19] = StringPool25.unscramble("", (byte) 47, 68);
                        strings[20] = StringPool16.unmask("", (byte) 47, 67);
                        strings[21] = StringPool9.reveal("", (byte) 47, 69);
                        strings[22] = StringPool26.restore("", (byte) 47, 70);
                        strings[23] = StringPool14.unmask("", (byte) 47, 67);
                        strings[24] = StringPool26.unscramble("", (byte) 47, 68);
                        strings[25] = StringPool6.reveal("", (byte) 47, 69);
                        strings[26] = StringPool27.decrypt("", (byte) 47, 66);
                        strings[27] = StringPool16.unscramble("", (byte) 47, 68);

                    } break;

                    case 2: {

                        strings[0] = StringPool15.restore("", (byte) 47, 70);

                    } break;

                    case 4: {

                        strings[0] = StringPool14.decrypt("", (byte) 47, 66);

                    } break;

                }
            }
        } catch (Throwable t) {
            // Every Throwable, checked or not, is handed to rethrow and whatever it returns is
            // thrown, so a caller sees the failure instead of a table that was only partly filled.
            throw rethrow(t);
        }
    }
}
