package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleLogger implements MessageSender {

    public static final ConsoleLogger INSTANCE = new ConsoleLogger();

    /**
     * The key is split across two bit-reversed constants that getName XORs together, and decrypt
     * mixes in two more, so no single constant is the key.
     */
    private static final long KEY_SEED = Long.reverse(2195694241788407598L);
    private static final long KEY_MASK = Long.reverse(4035225266123964416L);
    /**
     * DECRYPTED caches plain text by index, and null means not yet decrypted. Both arrays have one
     * slot, so only index 0 is valid.
     */
    private static final String[] DECRYPTED = new String[1];
    private static final String[] ENCRYPTED = new String[1];

    static {
        ENCRYPTED[0] = CipherTextDecoder.decode("\u04fc\u04e2\u04f4\u04e6\u04f9\u050a\u04cb\u04d9\u04ca\u04e9\u04fd\u04d8",
                (byte) 73, 67);
    }

    // Decrypts the bundled string at the given index once and caches the result.
    private static String decrypt(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derived = key ^ 0x1cL ^ 0xcec5694c780eaf0aL;
        if (DECRYPTED[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (67 + 2), (byte) (25 + 58),
                        (byte) (37 + 10), (byte) (66 + 1), 66, (byte) (12 + 55), (byte) (45 + 2), (byte) (59 + 21),
                        (byte) (5 + 70), (byte) (9 + 58), (byte) (14 + 69), (byte) (20 + 33), (byte) (62 + 18), 97,
                        (byte) (6 + 94), (byte) (46 + 54), (byte) (37 + 68), (byte) (46 + 64), (byte) (5 + 98)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (66 + 2), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failures looking up the algorithms are rethrown unchecked. Only key and cipher
                // setup can throw the declared checked exceptions.
                throw new RuntimeException(MessageDecoder.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u047e\u048a\u0481\u0491\u0483\u045f\u0483\u0483\u0495\u0480\u0486\u048b",
                        (byte) 26, 65));
            }
            // Key bytes are big-endian: byte i is the top 8 bits of derived shifted left by i*8.
            // For example, 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derived >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derived << i * 8 >>> 56);
            }
            // The IV is fixed, so the output depends only on the key and the stored text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64. The decoded bytes are decrypted and read as UTF-8, then
            // cached so later calls skip the cipher.
            DECRYPTED[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCRYPTED[index])),
                    StandardCharsets.UTF_8);
        }
        return DECRYPTED[index];
    }

    @Override
    public boolean isEnabled(String playerName) {
        // The console accepts messages for every player name.
        return true;
    }

    @Override
    public void log(String message) {
        System.out.println(StringTransformer.replaceSpecial(message, true));
    }

    @Override
    public void sendMessage(String message) {
        // The console has no direct message channel, so callers must use log instead.
        throw new UnsupportedOperationException();
    }

    @Override
    @SneakyThrows
    public String getName() {
        // SneakyThrows rethrows the checked crypto exceptions without declaring them on getName.
        return decrypt(0, KEY_SEED ^ KEY_MASK);
    }

    @Override
    public <T> T provide() {
        throw new UnsupportedOperationException();
    }
}
