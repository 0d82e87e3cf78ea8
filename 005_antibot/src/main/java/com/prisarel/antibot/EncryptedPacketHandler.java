package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class EncryptedPacketHandler implements PacketListener {

    @Override
    public Protocol getChannel() {
        return Protocol.ENCRYPTION;
    }

    private final PublicKey publicKey;
    private final ConnectionGuardHandler connection;

    private byte[] payload;

    @Generated
    public EncryptedPacketHandler(PublicKey publicKey, ConnectionGuardHandler connection) {
        this.publicKey = publicKey;
        this.connection = connection;
    }

    @Override
    public void handlePacket(PacketCodec2 packet) {
        if (packet instanceof TwoIntMessage) {
            TwoIntMessage twoInts = (TwoIntMessage) packet;
            int length = twoInts.getSecond();
            if (length <= 0) {
                throw new IllegalArgumentException(decryptSite0(seedInt & mask1, defaultKey) + length);
            }
            payload = StringDecoder3.randomBytes(length);
            byte[] challenge = CryptoUtil.encrypt(payload, publicKey);
            connection.session().send(new ByteArrayPayload(challenge));
        } else if (packet instanceof ChallengePacket) {
            if (payload == null) {
                throw new QuietException(decryptSite4(mask23, keyB2 ^ keyC));
            }
            ChallengePacket data = (ChallengePacket) packet;
            int sequence = data.getSequence();
            if (sequence <= 0) {
                throw new IllegalArgumentException(decryptSite5(mask0 & mask7, keyA) + sequence);
            }
            int expectedSize = data.getLength();
            if (expectedSize <= 0) {
                throw new IllegalArgumentException(decryptSite6(mask2 & mask3, keyB) + expectedSize);
            }
            byte[] decoded = StringCipher.decryptPrefixed(data.getPayload(), payload, sequence);
            if (decoded.length != expectedSize) {
                throw new IllegalArgumentException(decryptSite7(mask13, keyD) + decoded.length + decryptSite8(mask4, seedLongB ^ mask18) + expectedSize);
            }
            ChannelPipeline pipeline = connection.session().pipeline();
            pipeline.addBefore(decryptSite9(mask20, seedLong), decryptSite10(mask19 & mask10, seedLongC), PacketEncoder.create(decoded, sequence));
            pipeline.addBefore(decryptSite11(mask12, mask22 ^ keyG), decryptSite12(mask25 & mask15, mask16), EncryptedPacketDecoder.create(decoded, sequence));
            connection.setHandler(new BotPacketHandler(connection));
        } else {
            throw new IllegalArgumentException(decryptSite1(mask14, mask24) + packet.getClass().getCanonicalName() + decryptSite2(mask8, keyE) + getChannel() + decryptSite3(mask5, keyF));
        }
    }

    // Bootstrap that binds each call site to the string decryptor a(int, long).
    private static Object c(MethodHandles.Lookup caller, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(caller.findStatic(
                    EncryptedPacketHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderTwo.reveal("\u0175\u0197\u0199\u0179\u019d\u01bc\u01b4\u01ca\u01b6\u0185\u01c3\u01b9\u01c7\u01c1\u018a\u01af\u01d1\u01d0\u01c8\u01ce\u01c8\u019d", (byte) 103, 65), EncryptedPacketHandler.class.getClassLoader())
            ).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptor3.decode("\u01b0\u01bd\u01bc\u017f\u01bf\u01bb\u01b6\u01bf\u01ca\u01b9\u0186\u01b9\u01c7\u01ce\u01c4\u01be\u01cc\u01d2\u018e\u0512\u0523\u0522\u0527\u052b\u051b\u0520\u051e\u0528\u051b\u0527\u01a5", (byte) 103, 66) + methodName + MessageDecoder6.unscramble("\u0524", (byte) 103, 68) + methodType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keySeed ^ 0x10L ^ 0x11df13524277cda0L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (48 + 20), (byte) (15 + 54), (byte) (5 + 78), (byte) (2 + 45), (byte) (54 + 13), (byte) (60 + 6), (byte) (46 + 21), (byte) (22 + 25), (byte) (40 + 40), 75, (byte) (23 + 44), (byte) (40 + 43), 53, (byte) (56 + 24), (byte) (72 + 25), (byte) (38 + 62), (byte) (74 + 26), (byte) (94 + 11), (byte) (70 + 40), (byte) (63 + 40)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (29 + 40), (byte) (55 + 28)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderSix.unscramble("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08ca\u08db\u08da\u08df\u08e3\u08d3\u08d8\u08d6\u08e0\u08d3\u08df", (byte) 112, 68));
            }

            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBuffer[i] = (byte) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBuffer)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    private static void initStrings() {
        try {
            cipherKey = 9051841841909879067L;
            long localLong = cipherKey ^ 0x11df13524277cda0L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (21 + 48), 83, (byte) (25 + 22), (byte) (27 + 40), (byte) (44 + 22), (byte) (43 + 24), (byte) (20 + 27), (byte) (60 + 20), (byte) (69 + 6), (byte) (60 + 7), (byte) (80 + 3), (byte) (22 + 31), (byte) (42 + 38), (byte) (86 + 11), (byte) (75 + 25), (byte) (68 + 32), (byte) (11 + 94), (byte) (47 + 63), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory mask = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (35 + 33), 69, (byte) (34 + 49)}, StandardCharsets.UTF_8));
            byte[] arrayBuffer = new byte[8];
            arrayBuffer[0] = (byte) (localLong >>> 56);
            for (int i = 1; i < 8; i++) {
                arrayBuffer[i] = (byte) (localLong << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, mask.generateSecret(new DESKeySpec(arrayBuffer)), new IvParameterSpec(new byte[8]));
            int rounds = 1;

            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecryptor3.reveal("\u00da\u00d8\u00cd\u00b5\u00c9\u00f7\u00ec\u00cc\u00d5\u00d6\u00f0\u00dd\u0106\u00c8\u0103\u00ec\u00c9\u0102\u00f9\u00c6\u00ce\u0103\u00e0\u00e0\u010a\u0109\u0108\u00f2\u00eb\u00e3\u00f2\u0117", (byte) 2, 65);
                        encodedStrings[1] = Base64Decoder.deobfuscate("\u050b\u0510\u050a\u052a\u0528\u0532\u050c\u0532\u0527\u050f\u0534\u04ff\u053f\u052e\u052e\u050f\u0501\u0533\u0503\u0520\u0536\u0541\u0524\u051f\u0519\u0508\u0547\u054c\u0544\u051c\u054b\u0543\u0513\u0525\u0555\u054d\u052f\u0538\u0517\u055a\u054e\u0534\u051c\u0530\u0558\u0537\u0531\u0555\u0567\u0556\u0555\u0552\u0554\u0544\u0531\u0532", (byte) 2, 70);
                        encodedStrings[2] = StringDecoderC.deobfuscate("\u0515\u0513\u0508\u04f0\u0504\u0532\u0527\u0507\u0510\u0511\u052d\u0542\u0522\u052c\u0503\u0521\u0523\u0501\u053b\u0537\u051c\u0502\u053b\u052f\u0519\u054b\u052d\u052f\u0553\u052d\u050c\u0553", (byte) 2, 70);
                        encodedStrings[3] = DescriptorDecoder.decipher("\u0412\u0410\u0405\u03ed\u0401\u042f\u0424\u0404\u040d\u040e\u0428\u0415\u043e\u0400\u043b\u0424\u0401\u043a\u0431\u03fe\u0406\u043b\u0418\u0418\u0442\u0441\u0440\u042a\u0423\u041b\u042a\u044f", (byte) 2, 67);
                        encodedStrings[4] = DecoderNine.deobfuscate("\u0526\u0507\u0505\u04f4\u0513\u052d\u0535\u0516\u0515\u04f7\u052b\u0512\u0533\u0518\u0544\u0534\u051a\u0515\u0544\u0525\u054b\u050a\u0506\u0525\u050a\u051b\u0527\u0511\u052c\u0535\u0514\u0532\u052a\u0552\u052b\u0515\u053a\u0552\u053c\u0549\u055c\u0537\u054b\u0526", (byte) 2, 70);
                        encodedStrings[5] = DecoderNine.unscramble("\u03fc\u042c\u042f\u0406\u0416\u0405\u042a\u0410\u042a\u0432\u042c\u0403", (byte) 2, 68);
                        encodedStrings[6] = StringDecoderTwo.reveal("\u00b7\u00de\u00d0\u00fc\u00fc\u00cb\u00cd\u00d7\u00be\u00c1\u00dd\u0100\u00f7\u00e4\u00f7\u00c9\u00cb\u0104\u00de\u00ca\u00de\u00d9\u00d6\u00d7", (byte) 2, 65);
                        encodedStrings[7] = DecoderThree.unmask("\u050d\u0526\u0512\u0507\u0514\u051b\u04f5\u0515\u053d\u0511\u0533\u0506", (byte) 2, 69);
                        encodedStrings[8] = DescriptorDecoder.decipher("\u041f\u0416\u03f4\u042b\u0415\u03f3\u0402\u0413\u041c\u0435\u03f8\u0407\u0432\u043b\u03fc\u03f5\u03fa\u043a\u0431\u0404\u041d\u0447\u040e\u040f", (byte) 2, 67);
                        encodedStrings[9] = StringDecoderTwo.decipher("\u0431\u03f1\u042e\u0409\u03ea\u0421\u03f6\u0439\u0412\u041b\u0438\u0403", (byte) 2, 67);
                        encodedStrings[10] = StringCipherGamma.deobfuscate("\u050b\u0510\u050a\u052a\u0528\u0532\u050c\u0532\u0527\u050f\u0534\u04ff\u053f\u052e\u052e\u050f\u0501\u0533\u0503\u0520\u0536\u0545\u053b\u0538\u0528\u054d\u0550\u050c\u051f\u053c\u052f\u0512", (byte) 2, 70);
                        encodedStrings[11] = DecoderSeven.unmask("\u0522\u0530\u0521\u04f9\u050d\u053b\u0511\u0507\u04f9\u052a\u0540\u04fa\u0532\u051e\u053c\u050f\u0539\u053f\u0547\u0527\u0517\u0524\u0511\u0512", (byte) 2, 69);
                        encodedStrings[12] = MessageDecoder7.unscramble("\u040f\u0432\u040b\u03f5\u0410\u0416\u042e\u0423\u0406\u040d\u041a\u0403", (byte) 2, 68);
                        break;


                    case 1:
                        encodedStrings[0] = MessageDecoder8.decode("\u00da\u00d8\u00cd\u00b5\u00c9\u00f7\u00ec\u00cc\u00d5\u00d6\u00f0\u00dd\u0106\u00c8\u0103\u00ec\u00c9\u0102\u00f9\u00c6\u00ce\u010a\u00e9\u00e7\u00e4\u0116\u0103\u010f\u0100\u00e3\u00ec\u00f3", (byte) 2, 66);
                        encodedStrings[1] = StringCipherF.reveal("\u00d0\u00d5\u00cf\u00ef\u00ed\u00f7\u00d1\u00f7\u00ec\u00d4\u00f9\u00c4\u0104\u00f3\u00f3\u00d4\u00c6\u00f8\u00c8\u00e5\u00fb\u0106\u00e9\u00e4\u00de\u00cd\u010c\u0111\u0109\u00e1\u0110\u0108\u00d8\u00ea\u011a\u0112\u00f4\u00fd\u00dc\u011f\u0113\u00f9\u00e4\u00ff\u00fd\u00fe\u0122\u011b\u0126\u010b\u012e\u0100\u00ee\u012f\u00f6\u00f7", (byte) 2, 65);
                        encodedStrings[2] = DecoderNine.unscramble("\u0412\u0410\u0405\u03ed\u0401\u042f\u0424\u0404\u040d\u040e\u042a\u043f\u041f\u0429\u0400\u041e\u0420\u03fe\u0438\u0434\u0419\u0449\u0400\u044c\u0422\u0446\u0417\u0401\u040e\u042b\u044d\u0424", (byte) 2, 68);
                        encodedStrings[3] = Base64Decoder.decode("\u00da\u00d8\u00cd\u00b5\u00c9\u00f7\u00ec\u00cc\u00d5\u00d6\u00f0\u00dd\u0106\u00c8\u0103\u00ec\u00c9\u0102\u00f9\u00c6\u00ce\u0100\u00de\u00eb\u00cc\u00cd\u0107\u00e3\u00e4\u00e5\u0114\u00da", (byte) 2, 66);
                        encodedStrings[4] = DecoderNine.unscramble("\u0423\u0404\u0402\u03f1\u0410\u042a\u0432\u0413\u0412\u03f4\u0428\u040f\u0430\u0415\u0441\u0431\u0417\u0412\u0441\u0422\u0448\u0407\u0403\u0422\u0407\u0418\u0424\u040e\u0429\u0432\u0411\u042f\u0448\u0420\u0410\u044b\u0433\u040f\u0443\u041b\u044a\u0418\u0432\u0423", (byte) 2, 68);
                        encodedStrings[5] = DecoderTen.decode("\u00e7\u00ca\u00bc\u00e9\u00e8\u00fd\u00d9\u00b9\u00cc\u00f3\u00fd\u00e4\u00c5\u00ea\u00c6\u00f3\u010c\u010a\u00ec\u00c5\u00f1\u010f\u00d6\u00d7", (byte) 2, 66);
                        encodedStrings[6] = StringCipherGamma.reveal("\u00b7\u00de\u00d0\u00fc\u00fc\u00cb\u00cd\u00d7\u00be\u00c1\u00dc\u00e6\u0104\u00fe\u0105\u00d9\u010a\u00bf\u0109\u00e0\u00f1\u00e9\u00d6\u00d7", (byte) 2, 65);
                        encodedStrings[7] = DecoderFive.decode("\u00cc\u00e7\u00f2\u00ee\u00cc\u0100\u00d8\u00c0\u00de\u00c2\u00df\u0103\u0109\u00ea\u0102\u00c3\u00fb\u00c3\u00ce\u00dd\u00eb\u00e9\u00d6\u00d7", (byte) 2, 66);
                        encodedStrings[8] = StringDecryptor13.unscramble("\u041f\u0416\u03f4\u042b\u0415\u03f3\u0402\u0413\u041c\u0435\u03f5\u0409\u042c\u043d\u042d\u0415\u041d\u0437\u0416\u043b\u0413\u0402\u0432\u0445\u0408\u0406\u0436\u0440\u0447\u0429\u0425\u0444", (byte) 2, 68);
                        encodedStrings[9] = MessageDecoder1.decode("\u00f9\u00c5\u00bc\u00cf\u00f0\u00b9\u00f4\u00df\u00d6\u00bf\u0101\u00f1\u00d8\u00fd\u00db\u0109\u00de\u010b\u00fd\u00e3\u00e7\u00d9\u00d6\u00d7", (byte) 2, 66);
                        encodedStrings[10] = StringDecryptor3.decipher("\u0408\u040d\u0407\u0427\u0425\u042f\u0409\u042f\u0424\u040c\u0431\u03fc\u043c\u042b\u042b\u040c\u03fe\u0430\u0400\u041d\u0433\u0446\u0416\u041d\u0405\u0415\u043a\u0439\u0448\u0432\u042f\u0428", (byte) 2, 67);
                        encodedStrings[11] = MessageDecoder6.unscramble("\u041f\u042d\u041e\u03f6\u040a\u0438\u040e\u0404\u03f6\u0427\u043d\u0408\u042d\u03f7\u040e\u0435\u043e\u041f\u0418\u0420\u0427\u0441\u043e\u0436\u0408\u0427\u0443\u0448\u0427\u044f\u044b\u044d", (byte) 2, 68);
                        encodedStrings[12] = DecoderSeven.decipher("\u03ed\u0416\u042e\u0438\u0425\u0409\u0439\u0405\u0432\u0409\u03fd\u0403", (byte) 2, 67);
                        break;


                    case 2:
                        encodedStrings[0] = StringDecryptor13.deobfuscate("\u0535\u04ef\u052d\u052a\u050a\u0511\u0517\u04f9\u052c\u0519\u053e\u053c\u051e\u052e\u0504\u0513\u0546\u0535\u0518\u0520\u0538\u054a\u0511\u0512", (byte) 2, 70);
                        break;


                    case 4:
                        encodedStrings[0] = DecoderEleven.unmask("\u04e9\u0528\u052e\u0517\u0525\u0536\u0537\u053b\u0514\u0539\u0542\u0523\u0540\u0544\u0533\u0533\u0531\u0513\u0514\u0544\u0548\u0543\u053b\u052f\u0530\u0518\u053f\u050a\u0520\u0512\u051f\u0535", (byte) 2, 69);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.store(0, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite1(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.store(2, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.store(3, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.store(4, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLink.store(5, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLink.store(6, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLink.store(7, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite7(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLink.store(8, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite8(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLink.store(9, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite9(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLink.store(10, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite10(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLink.store(11, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite11(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLink.store(12, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static String decryptSite12(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLink.store(13, CallSiteLink.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.sneakyThrow(thrown);
        }
    }

    private static final class CallSiteLink {

        private static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink>(14);
        private final Object value;
        private final LinkageError error;

        private CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createSite(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object result = bootstrapHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.store(1, MethodHandles.lookup().findStatic(EncryptedPacketHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                link = CallSiteLink.store(1, null, CallSiteLink.toLinkageError(exception));
            } catch (LinkageError error) {
                link = CallSiteLink.store(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Index and key operands for the encrypted message lookups.
    private static long keyA = Long.reverse(-3419797330824955458L);
    private static int mask0 = Integer.reverse(1073741824);
    private static int mask1 = Integer.reverse(-1);
    private static int mask2 = 402653184 >>> 155 | 402653184 << -155;
    private static int mask3 = Integer.reverse(-1);
    private static int seedInt = Integer.reverse(0);
    private static int mask4 = (20971520 >>> 22 | 20971520 << -22) & ~0;
    private static int mask5 = 1536 >>> 39 | 1536 << -39;
    private static int mask7 = (-1 >>> 156 | -1 << ~156 + 1) & ~0;
    private static int mask8 = Integer.reverse(-805306368);
    private static long defaultKey = Long.reverse(-3419797330824955458L);
    private static String[] decodedCache;
    private static int stringCount = 54525952 >>> 182 | 54525952 << -182;
    private static String[] encodedStrings;
    private static int cacheSize = (53248 >>> 140 | 53248 << -140) & ~0;
    private static long cipherKey;
    private static long keyB = Long.reverse(-3419797330824955458L);
    private static int mask10 = Integer.reverse(-1);
    private static long keyB2 = Long.reverse(-2843336578521531970L);
    private static long keyC = Long.reverse(576460752303423488L);
    private static int mask12 = 32768 >>> 12 | 32768 << ~12 + 1;
    private static int mask13 = Integer.reverse(536870912);
    private static long seedLong = Long.reverse(-3419797330824955458L);
    private static int mask14 = 655360 >>> 112 | 655360 << ~112 + 1;
    private static long seedLongB = Long.reverse(-2843336578521531970L);
    private static int mask15 = Integer.reverse(-1);
    private static long mask16 = Long.reverse(-3419797330824955458L);
    private static long seedLongC = Long.reverse(-3419797330824955458L);
    private static long mask18 = Long.reverse(576460752303423488L);
    private static int mask19 = (229376 >>> 79 | 229376 << -79) & ~0;
    private static long keyD = Long.reverse(-3419797330824955458L);
    private static int mask20 = Integer.reverse(1610612736);
    private static long mask22 = Long.reverse(-2843336578521531970L);
    private static int mask23 = 4096 >>> 108 | 4096 << ~108 + 1;
    private static long mask24 = Long.reverse(-3419797330824955458L);
    private static int mask25 = 536870913 >>> 125 | 536870913 << ~125 + 1;
    private static long keyE = Long.reverse(-3419797330824955458L);
    private static long keyF = Long.reverse(-3419797330824955458L);
    private static long keyG = Long.reverse(576460752303423488L);

    static {
        decodedCache = new String[cacheSize];
        encodedStrings = new String[stringCount];
        initStrings();
    }

}
