/*
 * Detaches the anti-bot handlers from a Netty channel and, when asked, marks the channel as
 * verified; callers reach this through the channelInjector field. A second helper decrypts an
 * entry of ChannelAntiBotGuard.encryptedTable with DES, using a key built from a seed, and caches
 * the plaintext in ChannelAntiBotGuard.decodedCache so each index is decrypted at most once per
 * filled cache slot.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.util.AttributeKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.function.BiConsumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelGuard4 {

    public static AttributeKey<Boolean> verifiedKey;
    private static long firstKey;
    public static String firstText;
    private static int firstIndex;
    private static int secondIndex;
    private static int thirdIndex;
    private static long secondKey;
    private static int fourthIndex;
    /**
     * Bound to applyPipeline by default; callers run it with accept(channel, flag), and because
     * the field is public and non-final it can be rebound.
     */
    public static BiConsumer<Channel, Boolean> channelInjector = ChannelGuard4::applyPipeline;
    private static long thirdKey;
    private static int fifthIndex;
    public static String secondText;
    private static long fourthKey;
    private static int sixthIndex;
    private static int seventhIndex;
    private static int eighthIndex;
    private static long fifthKey;
    public static String thirdText;
    private static long sixthKey;
    private static int ninthIndex;
    private static long seventhKey;
    private static long eighthKey;
    private static int tenthIndex;
    private static long ninthKey;
    public static String fourthText;
    private static int eleventhIndex;
    public static String fifthText;
    public static String sixthText;
    private static long tenthKey;
    private static long eleventhKey;
    private static long twelfthKey;
    private static String[] decryptedCache;
    private static int twelfthIndex;
    public static String seventhText;
    private static int thirteenthIndex;

    private static void applyPipeline(Channel channel, Boolean verifiedValue) {
        ChannelPipeline pipeline = channel.pipeline();
        // pipeline.get returns null when no such handler is installed, so detach runs only for a
        // present handler.
        BotFilterHandler2 botFilterHandler = pipeline.get(BotFilterHandler2.class);
        if (botFilterHandler != null) {
            botFilterHandler.detach(pipeline);
        }
        // Netty's remove(Class) throws NoSuchElementException when the handler is absent, so all
        // three of these handlers must still be in the pipeline.
        pipeline.remove(ConnectionCheckHandler.class);
        pipeline.remove(PacketEncoder6.class);
        pipeline.remove(ProxyProtocolHandler.class);
        // Unboxes the Boolean, so a null flag throws NullPointerException after the handlers are
        // already removed.
        if (verifiedValue) {
            // Stores true in the verified attribute only when ChannelAntiBotGuard.verifiedFlag is
            // nonzero.
            channel.attr(ChannelAntiBotGuard.verifiedAttrKey).set(ChannelAntiBotGuard.verifiedFlag != 0);
        }
    }

    private static String decrypt(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two fixed values by XOR before it becomes the key material.
        long combinedSeed = seed ^ 120 ^ 0x680b661d7b2813d5L;
        // Only the first call for an index does the cipher work; later calls return the cached
        // string.
        if (ChannelAntiBotGuard.decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Decoder14.decode("", (byte) 97, 67));
            }

            long keyLong = combinedSeed;
            // The 64-bit key is split big-endian: byte 0 takes bits 63 to 56, and for k = 1 the
            // left shift by 8 followed by >>> 56 yields bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (keyLong << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8 before being cached.
            ChannelAntiBotGuard.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(ChannelAntiBotGuard.encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return ChannelAntiBotGuard.decodedCache[index];
    }
}
