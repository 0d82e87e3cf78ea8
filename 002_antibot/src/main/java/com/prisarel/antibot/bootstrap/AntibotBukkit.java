package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.TemplateValue;
import com.prisarel.antibot.AntiBotVersionCheck;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ConnectionBridge;
import com.prisarel.antibot.BukkitCompat;
import com.prisarel.antibot.BukkitBootstrap;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.AntiBotLibraryLoader;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.CommandTable;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.ProtocolUtil;
import com.prisarel.antibot.BlockDecryptor;
import com.prisarel.antibot.AntibotPlayerListener;
import com.prisarel.antibot.Sink;
import com.prisarel.antibot.BotPlayer;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.ServerProfile;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.AlgorithmStrings;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.BlockDecoder;
import com.prisarel.antibot.LogFileLayout;
import com.prisarel.antibot.EncryptedChatCodec;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.PacketWriter;
import com.prisarel.antibot.StringDecoderD3;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AntibotBukkit extends BukkitBootstrap implements BotConnectionHandler {

    private static long loaderString1KeyMask;
    private static int modernProfileCount;
    private static long warningKey;
    private static int loaderString6Index;
    private static long unsupportedVersionKey;
    private static int decryptedCount;
    private static int secondaryString1Index;
    private static int cipherKeyString3Index;
    private static long secondaryString1Key;
    private static int unsupportedVersionArgCount;
    private static long missingVersionKeyMask;
    private static long cipherKeyString3Key;
    private static int primaryString1Index;
    private static int secondaryString3IndexMask;
    private static final LogFileLayout cipherKey;
    private static long primaryString2KeyMask;
    private static int disableDelay;
    private static int loaderString3Index;
    private static long cipherKeyString4Key;
    private static long configPathKey;
    private static long primaryString4Key;
    private static int fallbackProfileCount;
    private static long separatorKeyMask;
    private static int warningIndexMask;
    private static int rejectedArgCount;
    private static int protocolFlag;
    private static int secondaryString2Index;
    private static long cipherKeyString1Key;
    private static long rejectedPrefixKeyMask;
    private static int loaderString2Index;
    private static String[] DECRYPTED_STRINGS;
    private static long missingVersionKey;
    private static int rejectedSuffixIndex;
    private static int cipherKeyString1Index;
    private static long cipherKeySeed;
    private static int defaultResult;
    private static int cipherKeyString4Index;
    private static int primaryString2Index;
    private static int loaderString4IndexMask;
    private static int legacyFirstSlot;
    private static int legacySecondSlot;
    private static long configPathKeyMask;
    private static int modernMinorVersion;
    private static int separatorIndex;
    private static int loaderString6IndexMask;
    private static long loaderString3KeyMask;
    private static int secondaryString1IndexMask;
    private static int saveErrorIndex;
    private static int modernProfileSlot;
    private static int debugFlag;
    private static long loaderString6Key;
    private static int loaderString4Index;
    private static int cipherKeyValueCount;
    private static int configValue;
    private static int primaryString3Index;
    private static int cipherKeyString3IndexMask;
    private static int secondaryString4Index;
    private static int minorSlot;
    private static long loaderString3Key;
    private static long loaderString1Key;
    private static final LogFileLayout primaryProfile;
    private static int secondaryValueCount;
    private static int configFileIndex;
    private static int encryptedCount;
    private static long cipherKeyString2KeyMask;
    private static int missingVersionArgCount;
    private static long loaderString5KeyMask;
    private static long cipherKeyString2Key;
    private static int warningArgCount;
    private static String[] ENCRYPTED_STRINGS;
    private static int configPathIndex;
    private static long secondaryString3Key;
    private static int legacyProfileCount;
    private static long secondaryString4Key;
    private static int majorSlot;
    private static int rejectedPrefixIndex;
    private static int cipherKeyString2Index;
    private static long saveErrorKey;
    private static long cipherKeyString1KeyMask;
    private static long primaryString2Key;
    private static int configFileIndexMask;
    private static final LogFileLayout secondaryProfile;
    private static long primaryString3Key;
    private static int primaryString4Index;
    private static int saveErrorArgCount;
    private static int warningIndex;
    private static long rejectedPrefixKey;
    private static long loaderString5Key;
    private static long superStringKey;
    private static long configFileKey;
    private static long secondaryString2Key;
    private static long warningSleepMillis;
    private static long separatorKey;
    private static int missingVersionIndex;
    private static long loaderString2Key;
    private static int listenerSinkCount;
    private static long rejectedSuffixKey;
    private static int loaderString1Index;
    private static int loaderString5Index;
    private static long loaderString4Key;
    private static long rejectedSleepMillis;
    private static int secondaryString3Index;
    private static int superStringIndex = Integer.reverse(0);
    private static int primaryValueCount;
    private static int saveErrorIndexMask;
    private static int flaggedResult;
    private static int fallbackProfileSlot;
    private static int unsupportedVersionIndex;
    private static int minimumMajorVersion;
    private static long primaryString1Key;

    static {
        // Index/key pairs and counts are computed at runtime; each index selects an entry of the encrypted string table.
        superStringKey = Long.reverse(-5648611725911981223L);
        loaderString1Index = Integer.reverse(Integer.MIN_VALUE);
        loaderString1Key = Long.reverse(-5936842102063692967L);
        loaderString1KeyMask = Long.reverse(2017612633061982208L);
        loaderString2Index = Integer.reverse(1073741824);
        loaderString2Key = Long.reverse(-5648611725911981223L);
        loaderString3Index = 12288 >>> 236 | 12288 << ~236 + 1;
        loaderString3Key = Long.reverse(-5936842102063692967L);
        loaderString3KeyMask = Long.reverse(2017612633061982208L);
        loaderString4Index = (1024 >>> 8 | 1024 << ~8 + 1) & ~0;
        loaderString4IndexMask = -1 >>> 251 | -1 << ~251 + 1;
        loaderString4Key = Long.reverse(-5648611725911981223L);
        loaderString5Index = Integer.reverse(-1610612736);
        loaderString5Key = Long.reverse(-5936842102063692967L);
        loaderString5KeyMask = Long.reverse(2017612633061982208L);
        loaderString6Index = Integer.reverse(1610612736);
        loaderString6IndexMask = Integer.reverse(-1);
        loaderString6Key = Long.reverse(-5648611725911981223L);
        disableDelay = (0 >>> 176 | 0 << ~176 + 1) & ~0;
        warningIndex = Integer.reverse(-536870912);
        warningIndexMask = Integer.reverse(-1);
        warningKey = Long.reverse(-5648611725911981223L);
        warningArgCount = Integer.reverse(0);
        warningSleepMillis = Long.reverse(1281274093986906112L);
        flaggedResult = (0 >>> 247 | 0 << ~247 + 1) & ~0;
        defaultResult = Integer.reverse(Integer.MIN_VALUE);
        listenerSinkCount = 0 >>> 143 | 0 << ~143 + 1;
        configFileIndex = Integer.reverse(268435456);
        configFileIndexMask = -1 >>> 35 | -1 << -35;
        configFileKey = Long.reverse(-5648611725911981223L);
        configPathIndex = Integer.reverse(-1879048192);
        configPathKey = Long.reverse(-5936842102063692967L);
        configPathKeyMask = Long.reverse(2017612633061982208L);
        configValue = Integer.reverse(-1);
        saveErrorIndex = 335544320 >>> 249 | 335544320 << ~249 + 1;
        saveErrorIndexMask = -1 >>> 123 | -1 << -123;
        saveErrorKey = Long.reverse(-5648611725911981223L);
        saveErrorArgCount = (0 >>> 23 | 0 << -23) & ~0;
        debugFlag = Integer.reverse(Integer.MIN_VALUE);
        majorSlot = Integer.reverse(0);
        minorSlot = Integer.reverse(Integer.MIN_VALUE);
        minimumMajorVersion = (8388608 >>> 53 | 8388608 << ~53 + 1) & ~0;
        unsupportedVersionIndex = Integer.reverse(-805306368);
        unsupportedVersionKey = Long.reverse(-5648611725911981223L);
        unsupportedVersionArgCount = Integer.reverse(0);
        modernMinorVersion = (16777216 >>> 56 | 16777216 << -56) & ~0;
        modernProfileCount = Integer.reverse(Integer.MIN_VALUE);
        modernProfileSlot = 0 >>> 61 | 0 << -61;
        legacyProfileCount = Integer.reverse(1073741824);
        legacyFirstSlot = Integer.reverse(0);
        legacySecondSlot = Integer.reverse(Integer.MIN_VALUE);
        missingVersionIndex = 6144 >>> 201 | 6144 << ~201 + 1;
        missingVersionKey = Long.reverse(-5936842102063692967L);
        missingVersionKeyMask = Long.reverse(2017612633061982208L);
        missingVersionArgCount = (0 >>> 150 | 0 << ~150 + 1) & ~0;
        fallbackProfileCount = (128 >>> 103 | 128 << -103) & ~0;
        fallbackProfileSlot = (0 >>> 26 | 0 << ~26 + 1) & ~0;
        separatorIndex = 26624 >>> 203 | 26624 << ~203 + 1;
        separatorKey = Long.reverse(-5936842102063692967L);
        separatorKeyMask = Long.reverse(2017612633061982208L);
        rejectedPrefixIndex = Integer.reverse(1879048192);
        rejectedPrefixKey = Long.reverse(-5936842102063692967L);
        rejectedPrefixKeyMask = Long.reverse(2017612633061982208L);
        rejectedSuffixIndex = (960 >>> 6 | 960 << ~6 + 1) & ~0;
        rejectedSuffixKey = Long.reverse(-5648611725911981223L);
        rejectedArgCount = 0 >>> 175 | 0 << -175;
        rejectedSleepMillis = Long.reverse(640637046993453056L);
        protocolFlag = (0 >>> 55 | 0 << ~55 + 1) & ~0;
        decryptedCount = Integer.reverse(939524096);
        encryptedCount = Integer.reverse(939524096);
        primaryString1Index = 8388608 >>> 243 | 8388608 << ~243 + 1;
        primaryString1Key = Long.reverse(-5648611725911981223L);
        primaryString2Index = 278528 >>> 142 | 278528 << ~142 + 1;
        primaryString2Key = Long.reverse(-5936842102063692967L);
        primaryString2KeyMask = Long.reverse(2017612633061982208L);
        primaryString3Index = 18 >>> 160 | 18 << -160;
        primaryString3Key = Long.reverse(-5648611725911981223L);
        primaryString4Index = 19 >>> 0 | 19 << -0;
        primaryString4Key = Long.reverse(-5648611725911981223L);
        primaryValueCount = 0 >>> 29 | 0 << -29;
        secondaryString1Index = (5242880 >>> 242 | 5242880 << -242) & ~0;
        secondaryString1IndexMask = Integer.reverse(-1);
        secondaryString1Key = Long.reverse(-5648611725911981223L);
        secondaryString2Index = 86016 >>> 12 | 86016 << ~12 + 1;
        secondaryString2Key = Long.reverse(-5648611725911981223L);
        secondaryString3Index = (176 >>> 35 | 176 << -35) & ~0;
        secondaryString3IndexMask = -1 >>> 37 | -1 << -37;
        secondaryString3Key = Long.reverse(-5648611725911981223L);
        secondaryString4Index = (92 >>> 34 | 92 << -34) & ~0;
        secondaryString4Key = Long.reverse(-5648611725911981223L);
        secondaryValueCount = (0 >>> 46 | 0 << ~46 + 1) & ~0;
        cipherKeyString1Index = (6291456 >>> 50 | 6291456 << -50) & ~0;
        cipherKeyString1Key = Long.reverse(-5936842102063692967L);
        cipherKeyString1KeyMask = Long.reverse(2017612633061982208L);
        cipherKeyString2Index = Integer.reverse(-1744830464);
        cipherKeyString2Key = Long.reverse(-5936842102063692967L);
        cipherKeyString2KeyMask = Long.reverse(2017612633061982208L);
        cipherKeyString3Index = (27262976 >>> 244 | 27262976 << -244) & ~0;
        cipherKeyString3IndexMask = Integer.reverse(-1);
        cipherKeyString3Key = Long.reverse(-5648611725911981223L);
        cipherKeyString4Index = Integer.reverse(-671088640);
        cipherKeyString4Key = Long.reverse(-5648611725911981223L);
        cipherKeyValueCount = (0 >>> 171 | 0 << -171) & ~0;
        DECRYPTED_STRINGS = new String[decryptedCount];
        ENCRYPTED_STRINGS = new String[encryptedCount];
        initStrings();
        primaryProfile = new ServerProfile(stringSite0(primaryString1Index, primaryString1Key),
                stringSite1(primaryString2Index, primaryString2Key ^ primaryString2KeyMask),
                stringSite2(primaryString3Index, primaryString3Key),
                stringSite3(primaryString4Index, primaryString4Key), new TemplateValue[primaryValueCount]);
        secondaryProfile = new ServerProfile(stringSite4(secondaryString1Index & secondaryString1IndexMask, secondaryString1Key),
                stringSite5(secondaryString2Index, secondaryString2Key),
                stringSite6(secondaryString3Index & secondaryString3IndexMask, secondaryString3Key),
                stringSite7(secondaryString4Index, secondaryString4Key), new TemplateValue[secondaryValueCount]);
        cipherKey = new ServerProfile(stringSite8(cipherKeyString1Index, cipherKeyString1Key ^ cipherKeyString1KeyMask),
                stringSite9(cipherKeyString2Index, cipherKeyString2Key ^ cipherKeyString2KeyMask),
                stringSite10(cipherKeyString3Index & cipherKeyString3IndexMask, cipherKeyString3Key),
                stringSite11(cipherKeyString4Index, cipherKeyString4Key), new TemplateValue[cipherKeyValueCount]);
    }

    public AntibotBukkit(BukkitLoader loader) {

        super(loader, stringSite12(superStringIndex, superStringKey),
                new AntiBotLibraryLoader(stringSite13(loaderString1Index, loaderString1Key ^ loaderString1KeyMask),
                        stringSite14(loaderString2Index, loaderString2Key),
                        stringSite15(loaderString3Index, loaderString3Key ^ loaderString3KeyMask),
                        stringSite16(loaderString4Index & loaderString4IndexMask, loaderString4Key),
                        stringSite17(loaderString5Index, loaderString5Key ^ loaderString5KeyMask),
                        stringSite18(loaderString6Index & loaderString6IndexMask, loaderString6Key)));
        setPlugin(new com.prisarel.antibot.AntiBotPlugin(this));
    }

    @Override
    public int getProtocolVersion() {
        return getServer2().getPort();
    }

    @Override
    public @Nullable ConnectionBridge getSession2() {
        ChannelInjector injector = new ChannelInjector((com.prisarel.antibot.AntiBotPlugin) getPlugin());
        injector.setup();
        return injector;
    }

    private static void initStrings() {
        try {
            cipherKeySeed = -7295664991966316107L;
            long cKey = cipherKeySeed ^ 0xa998d10d2a9e7436L;

            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            key[0] = (byte) (cKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (cKey << (i * 8) >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {

                    case 0:
                        {

                            ENCRYPTED_STRINGS[0] = DescriptorDecoder.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[1] = StringDecoderD3.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[2] = StringDecoderD.decodeB("",
                                    (byte) 27, 66);

                            ENCRYPTED_STRINGS[3] = DescriptorDecoder.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[4] = StringDecoderH.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[5] = StringDecoderD.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[6] = StringDecoderD.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[7] = StringDecoderF.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[8] = StringDecoderH2.decodeD("",
                                    (byte) 27, 68);

                            ENCRYPTED_STRINGS[9] = StringDecoderH2.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[10] = StringDecoderC.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[11] = DescriptorDecoder.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[12] = BlockDecryptor.decodeD("",
                                    (byte) 27, 68);

                            ENCRYPTED_STRINGS[13] = DescriptorDecoder.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[14] = StringDecoderC2.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[15] = StringDecoderA2.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[16] = StringDecoderE2.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[17] = StringDecoderH2.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[18] = StringDecoderD2.decodeD("",
                                    (byte) 27, 68);

                            ENCRYPTED_STRINGS[19] = StringDecoderD3.decodeE("",
                                    (byte) 27, 69);

                            ENCRYPTED_STRINGS[20] = StringDecoderD2.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[21] = CipherStrings.decodeD("",
                                    (byte) 27, 68);

                            ENCRYPTED_STRINGS[22] = BlockDecoder.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[23] = StringDecoder1.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[24] = ConfigStrings.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[25] = StringDecoderD2.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[26] = BlockDecoder.decodeE("",
                                    (byte) 27, 69);

                            ENCRYPTED_STRINGS[27] = StringDecoderE2.decodeF("",
                                    (byte) 27, 70);

                            break;

                        }

                    case 1:
                        {

                            ENCRYPTED_STRINGS[0] = BlockDecoder.decodeD("",
                                    (byte) 27, 68);

                            ENCRYPTED_STRINGS[1] = StringDecoderH2.decodeE("",
                                    (byte) 27, 69);

                            ENCRYPTED_STRINGS[2] = StringDecoderE2.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[3] = StringDecoderD2.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[4] = CipherStrings.decodeE("",
                                    (byte) 27, 69);

                            ENCRYPTED_STRINGS[5] = StringDecoder04.decodeB("",
                                    (byte) 27, 66);

                            ENCRYPTED_STRINGS[6] = StringDecoderF.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[7] = DescriptorDecoder.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[8] = BlockDecoder.decodeE("",
                                    (byte) 27, 69);

                            ENCRYPTED_STRINGS[9] = StringDecoderC2.decodeB("",
                                    (byte) 27, 66);

                            ENCRYPTED_STRINGS[10] = BlockDecryptor.decodeE("",
                                    (byte) 27, 69);

                            ENCRYPTED_STRINGS[11] = StringDecoderD.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[12] = StringDecoderD3.decodeB("",
                                    (byte) 27, 66);

                            ENCRYPTED_STRINGS[13] = ConfigStrings.decodeB("",
                                    (byte) 27, 66);

                            ENCRYPTED_STRINGS[14] = StringDecoderE.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[15] = StringDecoderF.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[16] = StringDecoderK.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[17] = StringDecoderD2.decodeD("",
                                    (byte) 27, 68);

                            ENCRYPTED_STRINGS[18] = StringDecoderA.decodeE("",
                                    (byte) 27, 69);

                            ENCRYPTED_STRINGS[19] = BlockDecoder.decodeA("",
                                    (byte) 27, 65);

                            ENCRYPTED_STRINGS[20] = BlockDecryptor.decodeF("",
                                    (byte) 27, 70);

                            ENCRYPTED_STRINGS[21] = DescriptorDecoder.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[22] = StringDecoderE.decodeB("",
                                    (byte) 27, 66);

                            ENCRYPTED_STRINGS[23] = StringDecoder04.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[24] = StringDecoderE.decodeB("",
                                    (byte) 27, 66);

                            ENCRYPTED_STRINGS[25] = AlgorithmStrings.decodeC("",
                                    (byte) 27, 67);

                            ENCRYPTED_STRINGS[26] = StringDecoderC.decodeE("",
                                    (byte) 27, 69);

                            ENCRYPTED_STRINGS[27] = StringDecoderE3.decodeF("",
                                    (byte) 27, 70);

                            break;

                        }

                    case 2:
                        {

                            ENCRYPTED_STRINGS[0] = AlgorithmStrings.decodeD("",
                                    (byte) 27, 68);

                            break;

                        }

                    case 4:
                        {

                            ENCRYPTED_STRINGS[0] = StringDecoderF.decodeB("",
                                    (byte) 27, 66);

                            break;

                        }

                    default:
                        break;

                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean isConnected() {
        try {
            if (BukkitCompat.isModern() || BukkitCompat.isLegacy()) {
                Logger2.warn(stringSite19(warningIndex & warningIndexMask, warningKey), new Object[warningArgCount]);
                Thread.sleep(warningSleepMillis);
                return flaggedResult != 0;
            } else {
                return defaultResult != 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntibotBukkit.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC2.decodeA("", (byte) 36, 65), AntibotBukkit.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder1.decodeA("", (byte) 36, 65) + name + StringDecoderD2.decodeE("", (byte) 36, 69) + type.toString(), e);
        }
    }

    // Looked up by name from the call-site bootstrap; decrypts one table entry and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x38L ^ 0xa998d10d2a9e7436L;
        if (DECRYPTED_STRINGS[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE3.decodeB("", (byte) 0, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << (i * 8) >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            DECRYPTED_STRINGS[index] = new String(c.doFinal(Base64.getDecoder().decode(ENCRYPTED_STRINGS[index])), StandardCharsets.UTF_8);
        }
        return DECRYPTED_STRINGS[index];
    }

    @Override
    public Channel openChannel(BotPlayer player) {
        return ((ChannelInjector) ((com.prisarel.antibot.AntiBotPlugin) getPlugin()).getApiService()).getChannel((Player) player.get2());
    }

    @Override
    public PacketWriter getLoginState() {
        return new EncryptedChatCodec();
    }

    @Override
    public void disconnect() {
        com.prisarel.antibot.AntiBotPlugin plugin = (com.prisarel.antibot.AntiBotPlugin) getPlugin();
        registerListener(new AntibotPlayerListener(plugin, this), new Sink[listenerSinkCount]);

        File configFile = new File(getJarFile().getParentFile().getParentFile(), stringSite20(configFileIndex & configFileIndexMask, configFileKey));
        if (configFile.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            config.set(stringSite21(configPathIndex, configPathKey ^ configPathKeyMask), configValue);
            try {
                config.save(configFile);
            } catch (IOException e) {
                Logger2.warn(stringSite22(saveErrorIndex & saveErrorIndexMask, saveErrorKey), e, new Object[saveErrorArgCount]);
            }
        }

        withDebug(debugFlag != 0).runSync(() -> plugin.getServers().initialize());

        if (CommandTable.instance.isEnabled()) {
            int[] versionCodes = AntiBotVersionCheck.parseVersionCodes();
            LogFileLayout[] required;

            if (versionCodes != null) {
                int major = versionCodes[majorSlot];
                int minor = versionCodes[minorSlot];
                if (major >= minimumMajorVersion && minor >= 0) {
                    LogFileLayout[] layouts;
                    if (minor >= modernMinorVersion) {
                        layouts = new LogFileLayout[modernProfileCount];
                        layouts[modernProfileSlot] = cipherKey;
                    } else {
                        layouts = new LogFileLayout[legacyProfileCount];
                        layouts[legacyFirstSlot] = secondaryProfile;
                        layouts[legacySecondSlot] = primaryProfile;
                    }
                    required = layouts;
                } else {
                    Logger2.info(stringSite23(unsupportedVersionIndex, unsupportedVersionKey)
                            + AntiBotVersionCheck.getVersion(), new Object[unsupportedVersionArgCount]);
                    required = null;
                }
            } else {
                Logger2.info(stringSite24(missingVersionIndex, missingVersionKey ^ missingVersionKeyMask), new Object[missingVersionArgCount]);
                LogFileLayout[] layouts = new LogFileLayout[fallbackProfileCount];
                layouts[fallbackProfileSlot] = cipherKey;
                required = layouts;
            }

            if (required != null && !getLogger().isAccepted(required)) {
                String names = Arrays.stream(required).map(LogFileLayout::getFullName).collect(Collectors.joining(stringSite25(separatorIndex, separatorKey ^ separatorKeyMask)));
                Logger2.info(stringSite26(rejectedPrefixIndex, rejectedPrefixKey ^ rejectedPrefixKeyMask) + names
                        + stringSite27(rejectedSuffixIndex, rejectedSuffixKey), new Object[rejectedArgCount]);
                try {
                    Thread.sleep(rejectedSleepMillis);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            ProtocolUtil.configure(plugin, protocolFlag != 0);
        }
    }

    @Override
    protected void onDisableModules() {
        if (BukkitCompat.isModern() || BukkitCompat.isLegacy()) {
            delay(disableDelay);
        }
        super.onDisableModules();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> CALL_SITE_KEYS = new AtomicReferenceArray<>(29);
        final Object mh;
        final LinkageError err;

        CallSiteLink(Object mh, LinkageError err) {
            this.mh = mh;
            this.err = err;
        }

        static CallSiteLink link(int num, Object mh, LinkageError err) {
            CALL_SITE_KEYS.compareAndSet(num, null, new CallSiteLink(mh, err));
            return CALL_SITE_KEYS.get(num);
        }

        Object get() {
            if (err != null) {
                throw err;
            }
            return mh;
        }

        static Object createCallSite(MethodHandle bootstrap, Object... args) {
            try {
                final Object retVal = bootstrap.invokeWithArguments(args);
                if (!(retVal instanceof CallSite)) {
                    throw new ClassCastException();
                }

                final MethodType type = ((CallSite) retVal).getTarget().type();

                if (!type.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return retVal;
            } catch (Error e2) {
                throw e2;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                final Class<?> type = (Class<?>) args[2];
                final Object provider = bootstrap.invokeWithArguments(args);

                return MethodHandles.identity(type).invoke(provider);
            } catch (Error e2) {
                throw e2;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                e2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                e2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                e2 = new NoSuchFieldError(e.getMessage());
            }
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }

        static <X extends Throwable> RuntimeException pass(Throwable th) throws X {
            throw (X) th;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.link(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.link(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType decryptType() {
        Class<?>[] args = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    private static String stringSite0(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(0, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite1(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(2, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite2(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(3, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite3(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(4, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite4(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(5, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite5(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(6, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite6(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(7, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite7(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(8, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite8(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(9, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite9(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(10, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite10(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(11, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite11(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(12, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite12(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(13, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite13(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(14, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite14(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(15, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite15(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(16, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite16(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(17, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite17(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(18, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite18(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(19, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite19(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(20, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite20(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(21, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite21(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(22, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite22(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(23, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite23(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(24, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite24(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(25, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite25(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(26, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite26(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(27, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite27(int index, long key) {
        CallSiteLink linked = CallSiteLink.CALL_SITE_KEYS.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLink.link(28, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.link(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

}
