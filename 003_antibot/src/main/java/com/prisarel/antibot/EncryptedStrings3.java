package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class EncryptedStrings3 {
    private static int encodedCount;
    private static String[] encodedStrings;
    private static String[] decodedCache;
    private static int decodedCount;
    private static int maskA;
    private static int maskB;
    private static long seed;
    private static long keyBase = Long.reverse(5980080425836703417L);
    private static long keyA;
    private static int index0 = 0;
    private static int indexA;
    private static int indexB;
    private static long keyB;
    private static long keyC;
    private static long keyE;
    private static long keyF;

    static {
        keyB = Long.reverse(-8646911284551352320L);
        maskA = 1;
        maskB = -1;
        keyA = Long.reverse(-2666830858714648903L);
        indexA = 2;
        keyC = Long.reverse(-2666830858714648903L);
        indexB = 3;
        keyE = Long.reverse(5980080425836703417L);
        keyF = Long.reverse(-8646911284551352320L);
        decodedCount = 4;
        encodedCount = 4;
        decodedCache = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            seed = -7100274021597331638L;
            long keyBits = seed ^ 0x14c8490422e09fa7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                new String(new byte[]{}, StandardCharsets.UTF_8));
            byte key[] = new byte[8];
            key[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < key.length; i++) {
                key[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = ChannelStringsD.reveal("", (byte) 1, 69);
                        encodedStrings[1] = StringDecoder7.unmask("", (byte) 1, 67);
                        encodedStrings[2] = StringDecoderG.decrypt("", (byte) 1, 65);
                        encodedStrings[3] = StringDecoder72.unscramble("", (byte) 1, 68);
                        break;

                    case 1:
                        encodedStrings[0] = StringDecoder7.unmask("", (byte) 1, 67);
                        encodedStrings[1] = CipherUtil.decrypt("", (byte) 1, 65);

                        encodedStrings[2] = ChannelStringsD.decrypt("", (byte) 1, 65);
                        encodedStrings[3] = StringDecoderA.decode("", (byte) 1, 66);
                        break;

                    case 2:
                        encodedStrings[0] = ChannelStringsB.reveal("", (byte) 1, 69);
                        break;

                    case 4:
                        encodedStrings[0] = ChannelStringsF.decode("", (byte) 1, 66);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by its name.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        long keyBits = key ^ 0x11L ^ 0x14c8490422e09fa7L;

        if (decodedCache[index] == null) {
            Cipher algorithm;
            SecretKeyFactory factory;
            try {
                algorithm = Cipher
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherTextDecoder.reveal("", (byte) 5, 69));
            }
            byte encryptedKey[] = new byte[8];
            encryptedKey[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < encryptedKey.length; i++) {
                encryptedKey[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            algorithm.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(encryptedKey)),
                new IvParameterSpec(new byte[8]));

            decodedCache[index] = new String(algorithm.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    // Call-site bootstrap that links to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStrings3.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(CipherTextDecoder.restore("", (byte) 1, 70),
                    EncryptedStrings3.class.getClassLoader()))
                .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decrypt("", (byte) 1, 65) + name
                + ChannelStringsB.decrypt("", (byte) 1, 65) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final IpAddress owner;
    @Nullable
    private final String label;
    private final Mode settings;

    @Override
    public String toString() {
        try {
            return EncryptedStrings3.a(index0, keyBase ^ keyB) + getOwner() + EncryptedStrings3.a(maskA & maskB, keyA)
                + getLabel() + EncryptedStrings3.a(indexA, keyC) + getSettings() + EncryptedStrings3
                .a(indexB, keyE ^ keyF);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

}
