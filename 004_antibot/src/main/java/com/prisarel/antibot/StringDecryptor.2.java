/*
 * Holds a flag, an index, an offset and a cause, and its toString joins these with strings
 * decrypted at runtime from a five-slot table. The static block sets the key constants and then
 * calls initTables, which fills encodedTable with Base64 text. a turns a long into an 8-byte DES
 * key, decrypts one slot with a zero IV and caches the result by index in decryptedCache.
 * bootstrap returns a call site bound to a static method of this class. initTables must run before
 * a is called, because a reads encodedTable.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Lombok generates the four-argument constructor, which the three-argument one delegates to, and
 * the isFlag, getIndex, getOffset and getCause getters that toString uses.
 */
@AllArgsConstructor
@Getter
public class StringDecryptor {
    private final boolean flag;
    private final int index;
    private final long offset;
    private final Throwable cause;

    /**
     * This field is not final because it is assigned inside initTables, a plain method, where a
     * final static field could not be set.
     */
    private static long keyC;
    private static final long keyD;
    private static final int keyE;
    private static final long keyF;
    private static final long keyG;
    private static final int keyH;
    private static final long keyI;
    private static final long keyJ;
    private static final int keyK;
    private static final int keyL;
    private static final long keyM;
    private static final int keyN;
    private static final long keyO;
    /**
     * encodedTable and decryptedCache share indices, and a null cache slot means that entry has
     * not been decrypted yet.
     */
    private static final String[] encodedTable = new String[5];
    private static final String[] decryptedCache = new String[5];
    private static final int keyA;
    private static final int keyB;

    public StringDecryptor(boolean fqdn, int i, long l) {
        // The cause stays null.
        this(fqdn, i, l, null);
    }

    // Decrypts the table entry at the given index once and caches the result
    private static String a(int index, long keyValue) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is mixed with 33 and the same mask that initTables uses to give the 64
        // key bits.
        final long keyBits = keyValue ^ 33 ^ 0x5de6d22bc5a18905L;
        // Decryption runs only on a cache miss. Later calls with the same index return the cached
        // text, whatever key is passed.
        if (decryptedCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or the key factory is rethrown unchecked, without
                // the original exception.
                throw new RuntimeException(StringDecoderA.decode("", (byte) 62, 69));
            }

            final byte[] keyBytes;
            (keyBytes = new byte[8])[0] = (byte) (keyBits >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }

            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            // The IV is eight zero bytes, which matches the 8-byte DES block.
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The slot is Base64-decoded, decrypted and read as UTF-8, and the text is stored
            // before it is returned.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @SneakyThrows
    private static void initTables() {
        keyC = 1954100501655341406L;
        // The key bits come from keyC with the same mask as in a, but without the extra xor with
        // 33.
        final long keyBits = keyC ^ 0x5de6d22bc5a18905L;
        final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        final byte[] keyBytes;
        (keyBytes = new byte[8])[0] = (byte) (keyBits >>> 56);

        for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
        }

        final DESKeySpec keySpec = new DESKeySpec(keyBytes);
        final SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        for (int i = 0, tableLength = 1; i < tableLength; ++i) {
            switch (i) {
                case 0:
                    // Each slot gets the encoded text that a later decrypts for the same index.
                    encodedTable[0] = StringDecoderB.decode("", (byte) 63, 68);
                    encodedTable[1] = StringTableA.decode("", (byte) 63, 65);
                    encodedTable[2] = MessageStringDC.decode("", (byte) 63, 70);
                    encodedTable[3] = StringDecoderC3.decode("", (byte) 63, 66);
                    encodedTable[4] = StringTableA.decodeText("", (byte) 63, 67);
                    break;
                case 1:
                    encodedTable[0] = StringDecoderF.decode("", (byte) 63, 67);
                    encodedTable[1] = StringDecoderK.decode("", (byte) 63, 67);
                    encodedTable[2] = ArrayDecoder.decode("", (byte) 63, 69);
                    encodedTable[3] = StringDecoder10.decode("", (byte) 63, 67);
                    encodedTable[4] = StringDecoderH.decode("", (byte) 63, 68);
                    break;
                case 2:
                    encodedTable[0] = CipherStringDecoderE.decode("", (byte) 63, 66);
                    break;
                case 4:
                    encodedTable[0] = ChecksumDecoder.decode("", (byte) 63, 70);
                    break;
            }
        }
    }

    @Override
    @SneakyThrows
    public String toString() {
        // Five table entries, chosen by indices and keys built from the constants, are decrypted
        // and placed between the getter values. After the first call each piece comes from the
        // cache.
        return a(keyA & keyB, keyD) + isFlag() + a(keyE, keyF ^ keyG) + getIndex() + a(keyH, keyI ^ keyJ)
                + getOffset() + a(keyK & keyL, keyM) + getCause() + a(keyN, keyO);
    }

    // Links a call site to the static method "a" of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // The method type is parsed from a descriptor with this class's loader. asType then
            // adapts the handle to the call site's type, so the caller's signature may differ by
            // boxing or widening.
            return new MutableCallSite(lookup.findStatic(StringDecryptor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringDecoderE.decode("", (byte) 55, 66), StringDecryptor.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup, parse or adaptation failure is rethrown with the method name and
            // call-site type appended, and the original is kept as the cause.
            throw new RuntimeException(StringDecoderC3.decodeText("", (byte) 55, 68) + methodName + DescriptorDecryptor.decode("", (byte) 55, 65) + methodType.toString(), e);
        }
    }

    static {
        // Every key constant is set before initTables is called at the end of this block, so
        // encodedTable is filled before toString can reach a.
        keyD = Long.reverse(-102974719888033576L);
        keyE = (2 >>> 225 | 2 << ~225 + 1) & ~0;
        keyF = Long.reverse(8832166940815030488L);
        keyG = Long.reverse(-8935141660703064064L);
        keyH = (128 >>> 38 | 128 << ~38 + 1) & ~0;
        keyI = Long.reverse(8832166940815030488L);
        keyJ = Long.reverse(-8935141660703064064L);
        keyK = 3072 >>> 170 | 3072 << -170;
        keyL = Integer.reverse(-1);
        keyM = Long.reverse(-102974719888033576L);
        keyN = Integer.reverse(536870912);
        keyO = Long.reverse(-102974719888033576L);
        keyB = Integer.reverse(-1);
        keyA = (0 >>> 53 | 0 << ~53 + 1) & ~0;
        initTables();
    }
}
