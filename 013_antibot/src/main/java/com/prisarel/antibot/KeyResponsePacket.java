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

public class KeyResponsePacket implements PacketListener {

    private final PublicKey publicKey;
    private final ConnectionGuardHandler connection;
    private byte[] bytes;

    public KeyResponsePacket(PublicKey publicKey, ConnectionGuardHandler connection) {
        this.publicKey = publicKey;
        this.connection = connection;
    }

    @Override
    public void handlePacket(Packet packet) {
        switch (packet) {
            case VersionedPair versionedPair -> {
                int keyLength = versionedPair.getSecond();
                if (keyLength <= 0) {
                    throw new IllegalArgumentException(decodeSite0(site0Index, site0Key ^ site0KeyMask) + keyLength);
                }

                bytes = SecureUtil.randomBytes(keyLength);
                byte[] encrypted = SecureKeyCipher.encryptOrThrow(bytes, publicKey);

                connection.decryptedStrings().write(new ByteArrayPacket(encrypted));
            }
            case DataPacket dataPacket -> {
                byte[] secret = this.bytes;
                if (secret == null) {
                    throw new QuietException(decodeSite4(site4Index, site4Key ^ site4KeyMask));
                }

                int offset = dataPacket.getFirst();
                if (offset <= 0) {
                    throw new IllegalArgumentException(decodeSite5(site5Index & site5IndexMask, site5Key) + offset);
                }

                int size = dataPacket.getSecond();
                if (size <= 0) {
                    throw new IllegalArgumentException(decodeSite6(site6Index, site6Key ^ site6KeyMask) + size);
                }

                byte[] decrypted = CryptoHelper.decryptWithPrefixIv(dataPacket.getPayload(), secret, offset);
                if (decrypted.length != size) {
                    throw new IllegalArgumentException(decodeSite7(site7Index, site7Key ^ site7KeyMask) +
                            decrypted.length + decodeSite8(site8Index, site8Key) + size);
                }

                ChannelPipeline pipeline = connection.decryptedStrings().emptyChain();
                pipeline.addBefore(decodeSite9(site9Index, site9Key), decodeSite10(site10Index, site10Key ^ site10KeyMask), EncryptionEncoder.fromKey(decrypted, offset));
                pipeline.addBefore(decodeSite11(site11Index, site11Key), decodeSite12(site12Index, site12Key ^ site12KeyMask), PacketDecoder.fromSeed(decrypted, offset));
                connection.setHandler(new BotCheckHandler(connection));
            }
            default -> throw new IllegalArgumentException(decodeSite1(site1Index, site1Key ^ site1KeyMask) +
                    packet.getClass().getCanonicalName() + decodeSite2(site2Index & site2IndexMask, site2Key) +
                    getState() + decodeSite3(site3Index, site3Key));
        }
    }

    @Override
    public PacketState getState() {
        return PacketState.encryptedStrings;
    }

    // region string obfuscation
    private static final int site0Index = Integer.reverse(0);
    private static final long site0Key = Long.reverse(2273523911470374033L);
    private static final long site0KeyMask = Long.reverse(-2882303761517117440L);
    private static final int site1Index = 10 >>> 0 | 10 << -0;
    private static final long site1Key = Long.reverse(2273523911470374033L);
    private static final long site1KeyMask = Long.reverse(-2882303761517117440L);
    private static final int site2Index = Integer.reverse(-805306368);
    private static final int site2IndexMask = Integer.reverse(-1);
    private static final long site2Key = Long.reverse(-4067544363867284335L);
    private static final int site3Index = (25165824 >>> 181 | 25165824 << -181) & ~0;
    private static final long site3Key = Long.reverse(-4067544363867284335L);
    private static final int site4Index = 1 >>> 192 | 1 << ~192 + 1;
    private static final long site4Key = Long.reverse(2273523911470374033L);
    private static final long site4KeyMask = Long.reverse(-2882303761517117440L);
    private static final int site5Index = (128 >>> 102 | 128 << ~102 + 1) & ~0;
    private static final int site5IndexMask = -1 >>> 83 | -1 << ~83 + 1;
    private static final long site5Key = Long.reverse(-4067544363867284335L);
    private static final int site6Index = Integer.reverse(-1073741824);
    private static final long site6Key = Long.reverse(2273523911470374033L);
    private static final long site6KeyMask = Long.reverse(-2882303761517117440L);
    private static final int site7Index = Integer.reverse(536870912);
    private static final long site7Key = Long.reverse(2273523911470374033L);
    private static final long site7KeyMask = Long.reverse(-2882303761517117440L);
    private static final int site8Index = 41943040 >>> 215 | 41943040 << -215;
    private static final long site8Key = Long.reverse(-4067544363867284335L);
    private static final int site9Index = Integer.reverse(1610612736);
    private static final long site9Key = Long.reverse(-4067544363867284335L);
    private static final int site10Index = 14 >>> 225 | 14 << ~225 + 1;
    private static final long site10Key = Long.reverse(2273523911470374033L);
    private static final long site10KeyMask = Long.reverse(-2882303761517117440L);
    private static final int site11Index = 64 >>> 67 | 64 << -67;
    private static final long site11Key = Long.reverse(-4067544363867284335L);
    private static final int site12Index = Integer.reverse(-1879048192);
    private static final long site12Key = Long.reverse(2273523911470374033L);
    private static final long site12KeyMask = Long.reverse(-2882303761517117440L);
    private static final int stringCount = Integer.reverse(-1342177280);
    private static final int stringTableSize = (-2147483642 >>> 223 | -2147483642 << ~223 + 1) & ~0;
    private static final String[] decodedCache = new String[stringCount];
    private static final String[] encodedStrings = new String[stringTableSize];
    private static long tableKeySeed;
    private static final long mutationMask = 0xa68509049c1ba069L;

    static {
        initStrings();
    }

    // Decrypts (DES/CBC) and caches the table entry at the given index; looked up by name from c
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decoded = seed ^ 27 ^ mutationMask;

        if (decodedCache[key] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decodeBeta("\u018c\u0199\u0198\u015b\u019b\u0197\u0192\u019b\u01a6\u0195\u0162\u0195\u01a3\u01aa\u01a0\u019a\u01a8\u01ae\u016a\u04ee\u04ff\u04fe\u0503\u0507\u04f7\u04fc\u04fa\u0504\u04f7\u0503",
                        (byte) 85, 66));
            }
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (decoded >>> 56 & 0xFF);
            for (int i0 = 1; i0 < 8; i0++) {
                desKey[i0] = (byte) (decoded << i0 * 8 >>> 56 & 0xFF);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));

            decodedCache[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[key])), StandardCharsets.UTF_8);
        }

        return decodedCache[key];
    }

    private static void initStrings() {
        try {
            tableKeySeed = -8558473347481685512L;
            long decoded = tableKeySeed ^ mutationMask;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (decoded >>> 56 & 0xFF);
            for (int i0 = 1; i0 < 8; i0++) {
                desKey[i0] = (byte) (decoded << i0 * 8 >>> 56 & 0xFF);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));

            for (int k = 1, i0 = 0; i0 < k; i0++) {
                switch (i0) {
                    case 0 -> {
                        encodedStrings[0] = SlotZeroDecoder.decodeBeta("\u00f7\u00ec\u0100\u00f4\u00d8\u00bd\u00d8\u0107\u00f4\u00c9\u00fa\u00e7\u00fe\u010e\u00de\u00c9\u00fb\u00ea\u00e2\u00ca\u010a\u0102\u00cf\u00d7\u0115\u0118\u00d8\u00f5\u00fa\u00ec\u0119\u011c",
                                (byte) 4, 66);
                        encodedStrings[1] = SlotOneDecoder.decodeAlpha("\u00b6\u00f7\u00cd\u00c1\u00ec\u00bd\u00be\u00f3\u00bf\u00d2\u00dc\u0100\u00dc\u00cd\u010f\u00cd\u00e3\u0109\u00fe\u00dd\u00ca\u00d3\u00d1\u00ee\u00e5\u00f9\u0117\u0110\u0110\u00f9\u00fd\u00ef\u0112\u0118\u00dc\u00dc\u011e\u0120\u0114\u0125\u0117\u00e1\u0128\u010b\u00f6\u0117\u0125\u00ec\u0102\u012c\u0109\u00eb\u0123\u010d\u00fa\u00fb",
                                (byte) 4, 65);
                        encodedStrings[2] = SlotTwoDecoder.decodeGamma("\u0431\u0426\u043a\u042e\u0412\u03f7\u0412\u0441\u042e\u0403\u0432\u0411\u0431\u0405\u0417\u043d\u0444\u040a\u0414\u042e\u0419\u0422\u0402\u041a\u0450\u0410\u0454\u0410\u0426\u0457\u040f\u0441",
                                (byte) 4, 67);
                        encodedStrings[3] = SlotThreeDecoder.decodeDelta("\u0431\u0426\u043a\u042e\u0412\u03f7\u0412\u0441\u042e\u0403\u0434\u0421\u0438\u0448\u0418\u0403\u0435\u0424\u041c\u0404\u0444\u043c\u0409\u0411\u044f\u0452\u0412\u042f\u0434\u0426\u0453\u0456",
                                (byte) 4, 68);
                        encodedStrings[4] = SlotFourDecoder.decodeGamma("\u040d\u03f4\u0410\u0405\u03fd\u03f9\u043b\u0433\u03fd\u0410\u043d\u03f7\u0444\u041e\u0417\u0421\u043e\u0425\u044b\u042c\u0437\u040f\u0451\u044f\u0443\u0448\u0442\u0427\u042b\u0437\u0449\u0430\u0432\u0456\u0448\u042d\u0458\u045e\u042e\u0429\u041d\u0459\u0456\u0429",
                                (byte) 4, 67);
                        encodedStrings[5] = SlotFiveDecoder.decodeZeta("\u0535\u0513\u051b\u050e\u0511\u0532\u0510\u050d\u04fd\u0512\u0541\u0508",
                                (byte) 4, 70);
                        encodedStrings[6] = SlotSixDecoder.decodeAlpha("\u00cb\u0101\u00f0\u00d1\u00fb\u00e0\u00d2\u00d0\u00c1\u00e6\u0106\u00c7\u00fe\u00e4\u0101\u00c9\u00e3\u0106\u00fe\u0102\u00d0\u0113\u00da\u00db",
                                (byte) 4, 65);
                        encodedStrings[7] = SlotZeroDecoder.decodeAlpha("\u00db\u00f4\u00b4\u00d8\u00f3\u00d7\u00d1\u0102\u0108\u00c2\u0104\u00cf",
                                (byte) 4, 65);
                        encodedStrings[8] = SlotEightDecoder.decodeAlpha("\u00ee\u00fc\u0100\u00bd\u00e4\u00f7\u00c6\u00db\u00c1\u00d9\u00ff\u0100\u010a\u00e6\u00f8\u010a\u00f8\u010a\u00cf\u010b\u0101\u0113\u00da\u00db",
                                (byte) 4, 65);
                        encodedStrings[9] = SlotThreeDecoder.decodeBeta("\u00dd\u00de\u00df\u00c1\u0101\u00e0\u00dc\u00c5\u00db\u00d1\u0108\u00cf",
                                (byte) 4, 66);
                        encodedStrings[10] = SlotTenDecoder.decodeDelta("\u03f0\u0431\u0407\u03fb\u0426\u03f7\u03f8\u042d\u03f9\u040c\u0416\u043a\u0416\u0407\u0449\u0407\u041d\u0443\u0438\u0417\u0404\u0406\u0449\u041c\u043d\u042f\u0428\u044f\u0426\u0453\u0443\u0429",
                                (byte) 4, 68);
                        encodedStrings[11] = SlotElevenDecoder.decodeBeta("\u00d9\u00dc\u00c0\u00fe\u00bd\u0102\u00f9\u00d1\u0104\u0106\u00f5\u00fa\u00cb\u00e5\u00d8\u0103\u010f\u00fe\u00ca\u00ff\u0114\u00ed\u00da\u00db",
                                (byte) 4, 66);
                        encodedStrings[12] = SlotTwelveDecoder.decodeEpsilon("\u04f7\u050d\u051a\u0513\u0511\u050a\u051c\u0535\u051a\u04fd\u0517\u0508",
                                (byte) 4, 69);
                    }
                    case 1 -> {
                        encodedStrings[0] = SlotElevenDecoder.decodeGamma("\u0431\u0426\u043a\u042e\u0412\u03f7\u0412\u0441\u042e\u0403\u0434\u0421\u0438\u0448\u0418\u0403\u0435\u0424\u041c\u0404\u0444\u043b\u041c\u0445\u044c\u041c\u0452\u044b\u0411\u0409\u0413\u0441\u0453\u042f\u0436\u041a\u0431\u0451\u0438\u0430\u0442\u041f\u0456\u0429",
                                (byte) 4, 67);
                        encodedStrings[1] = AltSlotOneDecoder.decodeDelta("\u03f0\u0431\u0407\u03fb\u0426\u03f7\u03f8\u042d\u03f9\u040c\u0416\u043a\u0416\u0407\u0449\u0407\u041d\u0443\u0438\u0417\u0404\u040d\u040b\u0428\u041f\u0433\u0451\u044a\u044a\u0433\u0437\u0429\u044c\u0452\u0416\u0416\u0458\u045a\u044e\u045f\u0451\u041b\u0465\u0431\u0444\u0424\u045b\u043d\u044a\u0426\u042b\u0438\u042e\u0447\u0434\u0435",
                                (byte) 4, 68);
                        encodedStrings[2] = SlotOneDecoder.decodeAlpha("\u00f7\u00ec\u0100\u00f4\u00d8\u00bd\u00d8\u0107\u00f4\u00c9\u00f8\u00d7\u00f7\u00cb\u00dd\u0103\u010a\u00d0\u00da\u00f4\u00df\u00e4\u00ec\u0114\u00ee\u010c\u0105\u0115\u00d7\u0107\u00d0\u00f3",
                                (byte) 4, 65);
                        encodedStrings[3] = SlotSixDecoder.decodeAlpha("\u00f7\u00ec\u0100\u00f4\u00d8\u00bd\u00d8\u0107\u00f4\u00c9\u00fa\u00e7\u00fe\u010e\u00de\u00c9\u00fb\u00ea\u00e2\u00ca\u010a\u00f4\u0110\u00ce\u00f0\u00e4\u00eb\u0113\u010e\u0108\u00ed\u0117\u010a\u0118\u00f8\u011b\u0110\u0126\u00fe\u011a\u0101\u00f4\u00fe\u00ef",
                                (byte) 4, 65);
                        encodedStrings[4] = SlotSixDecoder.decodeEpsilon("\u050c\u04f3\u050f\u0504\u04fc\u04f8\u053a\u0532\u04fc\u050f\u053c\u04f6\u0543\u051d\u0516\u0520\u053d\u0524\u054a\u052b\u0536\u050e\u0550\u054e\u0542\u0547\u0541\u0526\u052a\u0536\u0548\u052f\u0558\u0518\u052d\u0559\u0554\u0517\u053d\u0538\u0562\u053f\u0522\u0528",
                                (byte) 4, 69);
                        encodedStrings[5] = SlotSixDecoder.decodeDelta("\u0424\u040e\u0411\u03f7\u0418\u0420\u041e\u043f\u043b\u043f\u0415\u042f\u0440\u041f\u0415\u0440\u03fc\u041a\u0408\u0421\u044b\u0417\u0414\u0415",
                                (byte) 4, 68);
                        encodedStrings[6] = AltSlotSixDecoder.decodeBeta("\u00cb\u0101\u00f0\u00d1\u00fb\u00e0\u00d2\u00d0\u00c1\u00e6\u0105\u00d4\u00e5\u00fb\u00d9\u0108\u0100\u00e8\u00eb\u00df\u00fe\u00dd\u00da\u00db",
                                (byte) 4, 66);
                        encodedStrings[7] = SlotTwoDecoder.decodeBeta("\u00ee\u00e9\u00e2\u0100\u00d9\u00ce\u0107\u00e1\u00fa\u00f8\u00fd\u00ec\u00fc\u00d9\u00ea\u00df\u00cc\u00ea\u00dd\u010f\u010b\u00dd\u00da\u00db",
                                (byte) 4, 66);
                        encodedStrings[8] = AltSlotEightDecoder.decodeBeta("\u00ee\u00fc\u0100\u00bd\u00e4\u00f7\u00c6\u00db\u00c1\u00d9\u00fc\u00c5\u00de\u00e1\u00e8\u00fc\u0103\u0100\u00e2\u00f0\u00f0\u0113\u00da\u00db",
                                (byte) 4, 66);
                        encodedStrings[9] = AltSlotNineDecoder.decodeDelta("\u0432\u042e\u0432\u040f\u0438\u03f6\u043c\u043e\u0431\u0401\u043a\u0423\u0445\u0425\u0441\u0412\u044a\u0437\u043c\u0429\u0424\u043d\u0414\u0415",
                                (byte) 4, 68);
                        encodedStrings[10] = AltSlotTenDecoder.decodeBeta("\u00b6\u00f7\u00cd\u00c1\u00ec\u00bd\u00be\u00f3\u00bf\u00d2\u00dc\u0100\u00dc\u00cd\u010f\u00cd\u00e3\u0109\u00fe\u00dd\u00ca\u0116\u00cd\u0112\u00e1\u0110\u0118\u00f3\u00ed\u0106\u0112\u0115",
                                (byte) 4, 66);
                        encodedStrings[11] = AltSlotElevenDecoder.decodeEpsilon("\u0512\u0515\u04f9\u0537\u04f6\u053b\u0532\u050a\u053d\u053f\u0530\u0504\u0501\u051f\u0501\u0528\u0520\u0525\u0537\u0523\u0536\u0522\u0525\u053a\u0541\u0545\u0554\u050d\u0536\u0529\u054b\u0554",
                                (byte) 4, 69);
                        encodedStrings[12] = AltSlotElevenDecoder.decodeAlpha("\u00d7\u00bf\u00e2\u00d1\u00e1\u00d8\u00c0\u00fd\u0106\u00f8\u00f4\u00cf",
                                (byte) 4, 65);
                    }
                    case 2 -> encodedStrings[0] = SlotTenDecoder.decodeAlpha("\u0101\u00de\u00ca\u00e4\u00ef\u00e0\u0105\u00c0\u00c5\u00d3\u0104\u00cf",
                            (byte) 4, 65);
                    case 4 -> encodedStrings[0] = SlotTwelveDecoder.decodeDelta("\u040c\u03f6\u0429\u043a\u0411\u043b\u043d\u0437\u0400\u0401\u043a\u0426\u043f\u0407\u0433\u0419\u0447\u040b\u0420\u0429\u041a\u0417\u0414\u0415",
                            (byte) 4, 68);
                    default -> {
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Bootstrap for the string call sites: binds each of them to the static decoder a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(KeyResponsePacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeAlpha("\u00af\u00d1\u00d3\u00b3\u00d7\u00f6\u00ee\u0104\u00f0\u00bf\u00fd\u00f3\u0101\u00fb\u00c4\u00e9\u010b\u010a\u0102\u0108\u0102\u00d7",
                    (byte) 4, 65), KeyResponsePacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decodeAlpha("\u00ea\u00f7\u00f6\u00b9\u00f9\u00f5\u00f0\u00f9\u0104\u00f3\u00c0\u00f3\u0101\u0108\u00fe\u00f8\u0106\u010c\u00c8\u044c\u045d\u045c\u0461\u0465\u0455\u045a\u0458\u0462\u0455\u0461\u00df",
                    (byte) 4, 65) + name + SlotZeroDecoder.decodeEpsilon("\u04fa", (byte) 4, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class IndyLinkage {

        private static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(14);
        private final Object target;
        private final LinkageError error;

        private IndyLinkage(Object target, LinkageError error) {
            this.target = target;
            this.error = error;
        }

        private static IndyLinkage keep(int cell, Object target, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinkage(target, error));
            return cells.get(cell);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return target;
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                r = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                r = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                r = new NoSuchFieldError(e.getMessage());
            }
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String decodeSite0(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x0);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        IndyLinkage cell = IndyLinkage.cells.get(0x1);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x1, MethodHandles.lookup().findStatic(KeyResponsePacket.class, "c", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                cell = IndyLinkage.keep(0x1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringSiteType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    private static String decodeSite1(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x2);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite2(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x3);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite3(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x4);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite4(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x5);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite5(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x6);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite6(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x7);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x7, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite7(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x8);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x8, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite8(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0x9);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0x9, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0x9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite9(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0xa);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0xa, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0xa, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite10(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0xb);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0xb, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0xb, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite11(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0xc);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0xc, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0xc, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static String decodeSite12(int site, long id)  {
        IndyLinkage cell = IndyLinkage.cells.get(0xd);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0xd, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = IndyLinkage.keep(0xd, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, id);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }
}
