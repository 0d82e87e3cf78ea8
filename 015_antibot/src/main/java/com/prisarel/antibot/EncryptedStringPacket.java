package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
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

@AllArgsConstructor
public class EncryptedStringPacket implements PacketWritable {

    private static long longSalt;
    private static int intSalt;
    private static long longMask;
    private static int intMask;

    private static long keySeed;
    private static int encryptedCount;
    private static int cacheSize;
    private static String[] app;
    private static String[] decryptedCache;
    private static long lookupKey;
    private static int cacheIndex;

    static {
        cacheIndex = 0;
        lookupKey = Long.reverse(-2461116394449843858L);
        longSalt = 0x6FL;
        intSalt = 1;
        intMask = -1;
        longMask = Long.reverse(3159375940508535150L);
        cacheSize = 2;
        encryptedCount = 2;

        decryptedCache = new String[cacheSize];

        app = new String[encryptedCount];

        initStrings();
    }

    // Decrypts the string at the given index with a DES key derived from the given value and caches it.
    // The name is looked up by the bootstrap method below.
    private static String a(int i, long x) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        x ^= 0x6FL;
        x ^= 0xBA010303E61F8437L;
        if (decryptedCache[i] == null) {
            Cipher des;
            SecretKeyFactory skf;
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DigestStringHelper.decodeC("", (byte) 52, 67));
            }
            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (x >>> 56L);
            for (int j = 1; j < 8; j++) {
                keyBuffer[j] = (byte) (x << j * 8 >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBuffer)), new IvParameterSpec(new byte[8]));
            decryptedCache[i] = new String(des.doFinal(Base64.getDecoder().decode(app[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    private static void initStrings() {
        try {
            keySeed = 8544093356833774523L;
            long key = keySeed;
            key ^= 0xBA010303E61F8437L;
            Cipher des;
            SecretKeyFactory skf;
            des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] buffer = new byte[8];
            buffer[0] = (byte) (key >>> 56L);
            for (int i = 1; i < 8; i++) {
                buffer[i] = (byte) (key << i * 8 >>> 56);
            }
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            SecretKey skey = skf.generateSecret(new DESKeySpec(buffer));
            des.init(Cipher.DECRYPT_MODE, skey, iv);
            int offset = 0;
            for (int pass = 1; offset < pass; offset++) {
                switch (offset) {
                    case 1: {
                        app[0] = ErrorMessages.decodeA("", (byte) 91, 65);
                        app[1] = StringDecoderE.decodeC("", (byte) 91, 67);
                        break;
                    }
                    case 0: {
                        app[0] = StringDecoder14.decodeC("", (byte) 91, 67);
                        app[1] = StringDecoderE.decodeB("", (byte) 91, 66);
                        break;
                    }
                    case 2: {
                        app[0] = StringDecoder19.decodeF("", (byte) 91, 70);
                        break;
                    }
                    case 4: {
                        app[0] = StringDecoder22.decodeB("", (byte) 91, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final String expected;
    private final byte[] payload;

    @Override
    public void writeTo(ByteBuf buf, PacketFlag packetFlag) {
        try {
            FrameLengthReader.writeString(buf, packetFlag.matches(PacketFlag.DIRECTION) && a(cacheIndex, (lookupKey ^ longSalt)).equals(expected) ?
                    a(intSalt & intMask, longMask) : expected);
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
        buf.writeBytes(payload);
    }

    // Bootstrap for the call sites that resolve the decrypted strings.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStringPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decodeF("",
                    (byte) 52, 70), EncryptedStringPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decodeF("",
                    (byte) 52, 70) + name + MessageStringDecoder.decodeD("", (byte) 52, 68)
                    + type.toString(), e);
        }
    }

    @Override
    public PacketType getKind() {
        return PacketType.PLUGIN_MESSAGE;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
