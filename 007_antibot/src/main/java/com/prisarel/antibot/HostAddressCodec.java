package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

import lombok.Generated;
import lombok.Getter;

public class HostAddressCodec implements IpAddress {

    private static int stringCount;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    private static int siteIndex;
    private static long keyMixA;
    private static int sitePrimary;
    private static long keyMixB;
    private static int errorIndexA = Integer.reverse(0);
    private static int errorIndexB = Integer.reverse(-1);
    private static int errorIndexC;
    private static int errorIndexD;
    private static long desSeed;
    private static long errorKeyA;
    private static long keyB;
    private static long errorKeyB;

    @Getter
    private String host;

    @Generated
    HostAddressCodec() {}

    @Override
    @Generated
    public String toString() {
        return decrypt(siteIndex, keyMixA ^ keyMixB) + getHost() + decrypt(sitePrimary, keyB);
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        String read = ByteBufStrings.readString(buf);
        if (read == null) {
            throw new IllegalArgumentException(decrypt(errorIndexA & errorIndexB, errorKeyA));
        } else if (read.isEmpty()) {
            throw new IllegalArgumentException(decrypt(errorIndexC & errorIndexD, errorKeyB));
        }

        this.host = read;
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteBufStrings.writeString(buf, host);
    }

    @Override
    public byte[] getAddressBytes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    // Call site bootstrap that binds to the static string lookup method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(HostAddressCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("",
                    (byte) 36, 68), HostAddressCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStringDecoder.decode("",
                    (byte) 36, 70) + name + DescriptorStringDecoder.decodeMessage("", (byte) 36, 69) + type.toString(),
                    e);
        }
    }

    private static String decrypt(int index, long keyLong) {
        try {
            return a(index, keyLong);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; its name is looked up by the bootstrap method.
    private static String a(int index, long keyLong) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long dataKey = keyLong ^ 0x16L ^ 0x8313d15ba1db2c10L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderA.decode("", (byte) 123, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (dataKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (dataKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            desSeed = -8608932551539347739L;
            long dataKey = desSeed ^ 0x8313d15ba1db2c10L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (dataKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (dataKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int rounds = 1;
            for (int r = 0; r < rounds; r++) {
                switch (r) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderJ.decode("", (byte) 43, 67);
                        encryptedStrings[1] = StringDecoderD.decode("", (byte) 43, 68);
                        encryptedStrings[2] = LookupStringDecoder.decode("", (byte) 43, 67);
                        encryptedStrings[3] = TableStringDecoder.decode("", (byte) 43, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder17.decode("", (byte) 43, 69);
                        encryptedStrings[1] = StringDecoder17.decode("", (byte) 43, 69);
                        encryptedStrings[2] = StringDecoderF.decode("", (byte) 43, 70);
                        encryptedStrings[3] = StringDecoder.decode("", (byte) 43, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder11.decode("", (byte) 43, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder13.decode("", (byte) 43, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        errorKeyA = Long.reverse(-3497946318562172655L);
        errorIndexC = Integer.reverse(Integer.MIN_VALUE);
        errorIndexD = -1 >>> 155 | -1 << ~155 + 1;
        errorKeyB = Long.reverse(-3497946318562172655L);
        siteIndex = (65536 >>> 15 | 65536 << -15) & ~0;
        keyMixA = Long.reverse(-6380250080079290095L);
        keyMixB = Long.reverse(7493989779944505344L);
        sitePrimary = Integer.reverse(-1073741824);
        keyB = Long.reverse(-3497946318562172655L);
        stringCount = Integer.reverse(536870912);
        encryptedCount = 128 >>> 133 | 128 << ~133 + 1;
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }
}
