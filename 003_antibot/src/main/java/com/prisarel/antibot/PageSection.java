package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.BooleanTag;
import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CaptchaText;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.EncryptedStrings;
import com.prisarel.antibot.captcha.nbt.NamedTag;
import com.prisarel.antibot.captcha.nbt.NbtTag;
import com.prisarel.antibot.captcha.nbt.Tag;
import com.prisarel.antibot.captcha.nbt.Threshold;

import io.netty.buffer.ByteBuf;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PageSection implements ProtocolEncoder {

    public static final List<PageSection> defaultSections;
    public static final List<PageSection> bodySections;
    public static final List<PageSection> menuSections;
    public static final List<PageSection> listSections;
    public static final List<PageSection> headerSections;
    public static final List<PageSection> footerSections;
    public static final PageSection DEFAULT;

    private final CompoundTag context;
    private final String name;
    private final PageEntry[] entries;

    private static int textIndex0;
    private static int textIndexMask0;
    private static long textKey0;
    private static int textIndex1;
    private static int textIndexMask1;
    private static long textKey1;
    private static int textIndex2;
    private static long textKey2;
    private static long textKeyMask2;
    private static int textIndex3;
    private static long textKey3;
    private static int textIndex4;
    private static int textIndexMask4;
    private static long textKey4;
    private static int textIndex5;
    private static long textKey5;
    private static int textIndex6;
    private static long textKey6;
    private static long textKeyMask6;
    private static int textIndex7;
    private static long textKey7;
    private static long textKeyMask7;
    private static int textIndex8;
    private static long textKey8;
    private static int textIndex9;
    private static long textKey9;
    private static int textIndex10;
    private static long textKey10;
    private static long textKeyMask10;
    private static int textIndex11;
    private static int textIndexMask11;
    private static long textKey11;
    private static int textIndex12;
    private static long textKey12;
    private static long textKeyMask12;
    private static int textIndex13;
    private static long textKey13;
    private static int textIndex14;
    private static long textKey14;
    private static int textIndex15;
    private static long textKey15;
    private static long textKeyMask15;
    private static int textIndex16;
    private static long textKey16;
    private static long textKeyMask16;
    private static int textIndex17;
    private static long textKey17;
    private static int textIndex18;
    private static long textKey18;
    private static long textKeyMask18;
    private static int textIndex19;
    private static int textIndexMask19;
    private static long textKey19;
    private static int textIndex20;
    private static long textKey20;
    private static long textKeyMask20;
    private static int textIndex21;
    private static int textIndexMask21;
    private static long textKey21;
    private static int textIndex22;
    private static long textKey22;
    private static long textKeyMask22;
    private static int textIndex23;
    private static int textIndexMask23;
    private static long textKey23;
    private static int textIndex24;
    private static long textKey24;
    private static long textKeyMask24;
    private static int textIndex25;
    private static int textIndexMask25;
    private static long textKey25;
    private static int textIndex26;
    private static long textKey26;
    private static int textIndex27;
    private static long textKey27;
    private static long textKeyMask27;
    private static int textIndex28;
    private static long textKey28;
    private static long textKeyMask28;
    private static int textIndex29;
    private static long textKey29;
    private static int textIndex30;
    private static long textKey30;
    private static long textKeyMask30;
    private static int textIndex31;
    private static int textIndexMask31;
    private static long textKey31;
    private static int textIndex32;
    private static int textIndexMask32;
    private static long textKey32;
    private static int textIndex33;
    private static int textIndexMask33;
    private static long textKey33;
    private static int textIndex34;
    private static long textKey34;
    private static long textKeyMask34;
    private static int textIndex35;
    private static long textKey35;
    private static int textIndex36;
    private static long textKey36;
    private static int textIndex37;
    private static long textKey37;
    private static long textKeyMask37;
    private static int textIndex38;
    private static long textKey38;

    private static int noBranch;
    private static int firstKeyBranch;
    private static int secondKeyBranch;
    private static int defaultTagValue;
    private static int enabledTagValue;
    private static int fallbackValue16;
    private static int fallbackValue20;
    private static int fallbackValue22;
    private static int fallbackValue26;
    private static int fallbackValue29;
    private static int fallbackValue31;
    private static int cacheSize;
    private static int encryptedCount;

    private static long cipherSeed;
    private static final String[] decodedCache;
    private static final String[] decodedStrings;

    static {
        textIndex32 = 0 >>> 129 | 0 << ~129 + 1;
        textIndexMask32 = (-1 >>> 94 | -1 << ~94 + 1) & ~0;
        textKey32 = Long.reverse(312364514328352798L);
        textIndex33 = 536870912 >>> 93 | 536870912 << ~93 + 1;
        textIndexMask33 = -1 >>> 199 | -1 << -199;
        textKey33 = Long.reverse(312364514328352798L);
        textIndex34 = Integer.reverse(1073741824);
        textKey34 = Long.reverse(-5452243008705882082L);
        textKeyMask34 = Long.reverse(-5764607523034234880L);
        noBranch = -1 >>> 132 | -1 << ~132 + 1;
        textIndex1 = Integer.reverse(-1073741824);
        textIndexMask1 = (-1 >>> 26 | -1 << ~26 + 1) & ~0;
        textKey1 = Long.reverse(312364514328352798L);
        secondKeyBranch = Integer.reverse(0);
        textIndex0 = (8388608 >>> 117 | 8388608 << -117) & ~0;
        textIndexMask0 = Integer.reverse(-1);
        textKey0 = Long.reverse(312364514328352798L);
        firstKeyBranch = Integer.reverse(Integer.MIN_VALUE);
        defaultTagValue = Integer.reverse(Integer.MIN_VALUE);
        textIndex2 = Integer.reverse(-1610612736);
        textKey2 = Long.reverse(-5452243008705882082L);
        textKeyMask2 = Long.reverse(-5764607523034234880L);
        textIndex3 = (100663296 >>> 184 | 100663296 << ~184 + 1) & ~0;
        textKey3 = Long.reverse(312364514328352798L);
        textIndex4 = 896 >>> 135 | 896 << -135;
        textIndexMask4 = (-1 >>> 192 | -1 << -192) & ~0;
        textKey4 = Long.reverse(312364514328352798L);
        textIndex5 = Integer.reverse(268435456);
        textKey5 = Long.reverse(312364514328352798L);
        textIndex6 = Integer.reverse(-1879048192);
        textKey6 = Long.reverse(-5452243008705882082L);
        textKeyMask6 = Long.reverse(-5764607523034234880L);
        textIndex7 = (1280 >>> 103 | 1280 << ~103 + 1) & ~0;
        textKey7 = Long.reverse(-5452243008705882082L);
        textKeyMask7 = Long.reverse(-5764607523034234880L);
        textIndex8 = 176 >>> 36 | 176 << ~36 + 1;
        textKey8 = Long.reverse(312364514328352798L);
        textIndex9 = 12288 >>> 106 | 12288 << ~106 + 1;
        textKey9 = Long.reverse(312364514328352798L);
        textIndex10 = Integer.reverse(-1342177280);
        textKey10 = Long.reverse(-5452243008705882082L);
        textKeyMask10 = Long.reverse(-5764607523034234880L);
        textIndex13 = Integer.reverse(1879048192);
        textKey13 = Long.reverse(312364514328352798L);
        textIndex14 = 3840 >>> 200 | 3840 << -200;
        textKey14 = Long.reverse(312364514328352798L);
        textIndex15 = Integer.reverse(134217728);
        textKey15 = Long.reverse(-5452243008705882082L);
        textKeyMask15 = Long.reverse(-5764607523034234880L);
        textIndex16 = 557056 >>> 239 | 557056 << ~239 + 1;
        textKey16 = Long.reverse(-5452243008705882082L);
        textKeyMask16 = Long.reverse(-5764607523034234880L);
        fallbackValue16 = Integer.reverse(0);
        textIndex17 = Integer.reverse(1207959552);
        textKey17 = Long.reverse(312364514328352798L);
        textIndex18 = Integer.reverse(-939524096);
        textKey18 = Long.reverse(-5452243008705882082L);
        textKeyMask18 = Long.reverse(-5764607523034234880L);
        textIndex19 = 10485760 >>> 211 | 10485760 << -211;
        textIndexMask19 = -1 >>> 118 | -1 << -118;
        textKey19 = Long.reverse(312364514328352798L);
        textIndex20 = 352321536 >>> 216 | 352321536 << ~216 + 1;
        textKey20 = Long.reverse(-5452243008705882082L);
        textKeyMask20 = Long.reverse(-5764607523034234880L);
        fallbackValue20 = Integer.reverse(0);
        textIndex21 = Integer.reverse(1744830464);
        textIndexMask21 = Integer.reverse(-1);
        textKey21 = Long.reverse(312364514328352798L);
        textIndex22 = -1207959552 >>> 155 | -1207959552 << ~155 + 1;
        textKey22 = Long.reverse(-5452243008705882082L);
        textKeyMask22 = Long.reverse(-5764607523034234880L);
        fallbackValue22 = 0 >>> 224 | 0 << -224;
        textIndex23 = 49152 >>> 107 | 49152 << -107;
        textIndexMask23 = Integer.reverse(-1);
        textKey23 = Long.reverse(312364514328352798L);
        textIndex24 = 409600 >>> 46 | 409600 << -46;
        textKey24 = Long.reverse(-5452243008705882082L);
        textKeyMask24 = Long.reverse(-5764607523034234880L);
        textIndex25 = (851968 >>> 47 | 851968 << ~47 + 1) & ~0;
        textIndexMask25 = -1 >>> 137 | -1 << ~137 + 1;
        textKey25 = Long.reverse(312364514328352798L);
        textIndex26 = Integer.reverse(-671088640);
        textKey26 = Long.reverse(312364514328352798L);
        fallbackValue26 = Integer.reverse(0);
        textIndex27 = Integer.reverse(939524096);
        textKey27 = Long.reverse(-5452243008705882082L);
        textKeyMask27 = Long.reverse(-5764607523034234880L);
        textIndex28 = Integer.reverse(-1207959552);
        textKey28 = Long.reverse(-5452243008705882082L);
        textKeyMask28 = Long.reverse(-5764607523034234880L);
        textIndex29 = Integer.reverse(2013265920);
        textKey29 = Long.reverse(312364514328352798L);
        fallbackValue29 = -8224103 >>> 159 | -8224103 << -159;
        textIndex30 = (130023424 >>> 118 | 130023424 << ~118 + 1) & ~0;
        textKey30 = Long.reverse(-5452243008705882082L);
        textKeyMask30 = Long.reverse(-5764607523034234880L);
        textIndex31 = Integer.reverse(67108864);
        textIndexMask31 = Integer.reverse(-1);
        textKey31 = Long.reverse(312364514328352798L);
        fallbackValue31 = 0 >>> 56 | 0 << -56;
        textIndex35 = Integer.reverse(-2080374784);
        textKey35 = Long.reverse(312364514328352798L);
        textIndex36 = Integer.reverse(1140850688);
        textKey36 = Long.reverse(312364514328352798L);
        textIndex37 = Integer.reverse(-1006632960);
        textKey37 = Long.reverse(-5452243008705882082L);
        textKeyMask37 = Long.reverse(-5764607523034234880L);
        textIndex38 = 301989888 >>> 119 | 301989888 << ~119 + 1;
        textKey38 = Long.reverse(312364514328352798L);
        enabledTagValue = Integer.reverse(0);
        textIndex11 = 4849664 >>> 81 | 4849664 << ~81 + 1;
        textIndexMask11 = Integer.reverse(-1);
        textKey11 = Long.reverse(312364514328352798L);
        textIndex12 = Integer.reverse(1677721600);
        textKey12 = Long.reverse(-5452243008705882082L);
        textKeyMask12 = Long.reverse(-5764607523034234880L);
        cacheSize = 624 >>> 4 | 624 << -4;
        encryptedCount = 39936 >>> 170 | 39936 << ~170 + 1;
        decodedCache = new String[cacheSize];
        decodedStrings = new String[encryptedCount];
        loadStrings();
        DEFAULT = new PageSection(CaptchaSettings.primary.encode(ProtocolVersion.LATEST), null, null);
        defaultSections = readSections(CaptchaSettings.primary.encode(ProtocolVersion.LATEST));
        bodySections = readSections(CaptchaSettings.thirdLoadedProfile);
        menuSections = readSections(CaptchaSettings.firstCaptchaHandler);
        listSections = readSections(CaptchaSettings.secondCaptchaHandler);
        headerSections = readSections(CaptchaSettings.thirdCaptchaHandler);
        footerSections = readSections(CaptchaSettings.fourthCaptchaHandler, ProtocolVersion.LEGACY);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.PAGE;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        if (version.supports(ProtocolVersion.MODERN)) {
            ByteBufCodec.writeString(buf, name);
            ByteBufCodec.writeVarInt(buf, entries.length);
            for (PageEntry entry : entries) {
                entry.write(buf);
            }
        } else {
            ByteBufCodec.writeNbt(buf, context, null);
        }
    }

    public static List<PageSection> readSections(CompoundTag tag) {
        return readSections(tag, null);
    }

    public static List<PageSection> readSections(CompoundTag tag, @Nullable ProtocolVersion legacyVersion) {
        List<PageSection> sections = new ArrayList<>();
        for (NamedTag entry : tag) {
            String key = entry.name;
            List<PageEntry> pageEntries = new ArrayList<>();

            NbtTag sectionTag = tag.get(key);
            for (Tag pageTag : sectionTag.get(decodeText32(textIndex32 & textIndexMask32, textKey32)).asList().values) {
                CompoundTag pageTagCompound = pageTag.byteStoreGetter();
                String pageNameTag = pageTagCompound.get(decodeText33(textIndex33 & textIndexMask33, textKey33)).decodeName();
                CompoundTag pageTagData = pageTagCompound.get(decodeText34(textIndex34, textKey34 ^ textKeyMask34)).byteStoreGetter();
                if (legacyVersion != null && legacyVersion.supports(ProtocolVersion.LEGACY)) {
                    defineEntry(key, pageNameTag, pageTagData);
                }
                pageEntries.add(new PageEntry(pageNameTag, pageTagData));
            }

            PageEntry[] pageEntriesArray = pageEntries.toArray(new PageEntry[0]);
            sections.add(new PageSection(null, key, pageEntriesArray));
        }
        return sections;
    }

    // Rewrites an entry's data when the legacy protocol version is requested
    private static void defineEntry(String key, String pageNameTag, CompoundTag pageTagData) {
        int branch = noBranch;
        switch (key.hashCode()) {
            case -1571769540:
                if (key.equals(decodeText0(textIndex0 & textIndexMask0, textKey0))) {
                    branch = firstKeyBranch;
                }
                break;
            case -857066528:
                if (key.equals(decodeText1(textIndex1 & textIndexMask1, textKey1))) {
                    branch = secondKeyBranch;
                }
                break;
            default:
                break;
        }
        switch (branch) {
            case 0: {
                ByteTag trueTag = new ByteTag(defaultTagValue);

                CompoundTag bodyTag = new CompoundTag();
                pageTagData.put(decodeText2(textIndex2, textKey2 ^ textKeyMask2), bodyTag);

                if (!pageTagData.get(decodeText3(textIndex3, textKey3)).asBoolean()) {
                    bodyTag.put(decodeText4(textIndex4 & textIndexMask4, textKey4), new Threshold(0.0F));
                }

                if (pageTagData.get(decodeText5(textIndex5, textKey5)).asBoolean()) {
                    CompoundTag buttonTag = new CompoundTag();
                    buttonTag.put(decodeText6(textIndex6, textKey6 ^ textKeyMask6),
                            new CaptchaText(decodeText7(textIndex7, textKey7 ^ textKeyMask7)));
                    bodyTag.put(decodeText8(textIndex8, textKey8), buttonTag);
                }

                putEntry(pageTagData, bodyTag, decodeText9(textIndex9, textKey9), decodeText10(textIndex10, textKey10 ^ textKeyMask10),
                        tag -> {
                            if (tag instanceof Threshold) {
                                Threshold threshold = (Threshold) tag;
                                bodyTag.put(decodeText11(textIndex11 & textIndexMask11, textKey11),
                                        new CaptchaText(decodeText12(textIndex12, textKey12 ^ textKeyMask12)));
                                return new Threshold(threshold.getValue());
                            }
                            return null;
                        },
                        null);
                putEntry(pageTagData, bodyTag, decodeText13(textIndex13, textKey13), decodeText14(textIndex14, textKey14),
                        Function.identity(), trueTag);
                putEntry(pageTagData, bodyTag, decodeText15(textIndex15, textKey15 ^ textKeyMask15), decodeText16(textIndex16, textKey16 ^ textKeyMask16),
                        tag -> tag.asBoolean() ? new ByteTag(enabledTagValue) : trueTag,
                        new ByteTag(fallbackValue16));
                putEntry(pageTagData, bodyTag, decodeText17(textIndex17, textKey17), decodeText18(textIndex18, textKey18 ^ textKeyMask18),
                        Function.identity(), trueTag);
                putEntry(pageTagData, bodyTag, decodeText19(textIndex19 & textIndexMask19, textKey19), decodeText20(textIndex20, textKey20 ^ textKeyMask20),
                        Function.identity(), new ByteTag(fallbackValue20));
                putEntry(pageTagData, bodyTag, decodeText21(textIndex21 & textIndexMask21, textKey21), decodeText22(textIndex22, textKey22 ^ textKeyMask22),
                        Function.identity(), new ByteTag(fallbackValue22));
                break;
            }
            case 1: {
                CompoundTag bodyTag = pageTagData.get(decodeText23(textIndex23 & textIndexMask23, textKey23)).byteStoreGetter();
                CompoundTag convertedTag = new CompoundTag();
                pageTagData.put(decodeText24(textIndex24, textKey24 ^ textKeyMask24), convertedTag);

                putEntry(bodyTag, convertedTag, decodeText25(textIndex25 & textIndexMask25, textKey25), decodeText26(textIndex26, textKey26),
                        Function.identity(), new BooleanTag(fallbackValue26));
                if (!pageNameTag.equals(decodeText27(textIndex27, textKey27 ^ textKeyMask27))) {
                    putEntry(bodyTag, convertedTag, decodeText28(textIndex28, textKey28 ^ textKeyMask28), decodeText29(textIndex29, textKey29),
                            Function.identity(), new BooleanTag(fallbackValue29));
                    putEntry(bodyTag, convertedTag, decodeText30(textIndex30, textKey30 ^ textKeyMask30), decodeText31(textIndex31 & textIndexMask31, textKey31),
                            Function.identity(), new BooleanTag(fallbackValue31));
                }
                break;
            }
            default:
                break;
        }
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void loadStrings() {
        try {
            cipherSeed = 8654052850872986157L;
            long key = cipherSeed ^ 0x42b8aa9a422a8f76L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key8 = new byte[8];
            key8[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key8[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        decodedStrings[0] = EncodedStringDecoder1.decryptD("", (byte) 70, 68);
                        decodedStrings[1] = EncodedStringDecoder5.decryptE("", (byte) 70, 69);
                        decodedStrings[2] = EncodedStringDecoder3.decryptE("", (byte) 70, 69);
                        decodedStrings[3] = EncodedStringDecoder4.decryptD("", (byte) 70, 68);
                        decodedStrings[4] = EncodedStringDecoder2.decryptA("", (byte) 70, 65);
                        decodedStrings[5] = EncodedStringDecoder6.decryptC("", (byte) 70, 67);
                        decodedStrings[6] = EncodedStringDecoder7.decryptA("", (byte) 70, 65);
                        decodedStrings[7] = EncodedStringDecoder8.decryptC("", (byte) 70, 67);
                        decodedStrings[8] = EncodedStringDecoder9.decryptF("", (byte) 70, 70);
                        decodedStrings[9] = EncodedStringDecoder10.decryptC("", (byte) 70, 67);
                        decodedStrings[10] = EncodedStringDecoder3.decryptB("", (byte) 70, 66);
                        decodedStrings[11] = EncodedStringDecoder11.decryptB("", (byte) 70, 66);
                        decodedStrings[12] = EncodedStringDecoder8.decryptE("", (byte) 70, 69);
                        decodedStrings[13] = EncodedStringDecoder12.decryptC("", (byte) 70, 67);
                        decodedStrings[14] = EncodedStringDecoder13.decryptC("", (byte) 70, 67);
                        decodedStrings[15] = EncodedStringDecoder1.decryptA("", (byte) 70, 65);
                        decodedStrings[16] = EncodedStringDecoder6.decryptB("", (byte) 70, 66);
                        decodedStrings[17] = EncodedStringDecoder14.decryptA("", (byte) 70, 65);
                        decodedStrings[18] = EncodedStringDecoder13.decryptE("", (byte) 70, 69);
                        decodedStrings[19] = EncodedStringDecoder13.decryptB("", (byte) 70, 66);
                        decodedStrings[20] = EncodedStringDecoder4.decryptA("", (byte) 70, 65);
                        decodedStrings[21] = EncodedStringDecoder5.decryptE("", (byte) 70, 69);
                        decodedStrings[22] = EncodedStringDecoder15.decryptD("", (byte) 70, 68);
                        decodedStrings[23] = EncodedStringDecoder16.decryptB("", (byte) 70, 66);
                        decodedStrings[24] = EncodedStringDecoder17.decryptC("", (byte) 70, 67);
                        decodedStrings[25] = EncodedStringDecoder6.decryptB("", (byte) 70, 66);
                        decodedStrings[26] = EncodedStringDecoder18.decryptB("", (byte) 70, 66);
                        decodedStrings[27] = EncodedStringDecoder16.decryptB("", (byte) 70, 66);
                        decodedStrings[28] = EncodedStringDecoder19.decryptB("", (byte) 70, 66);
                        decodedStrings[29] = EncodedStringDecoder20.decryptE("", (byte) 70, 69);
                        decodedStrings[30] = EncodedStringDecoder4.decryptD("", (byte) 70, 68);
                        decodedStrings[31] = EncodedStringDecoder6.decryptB("", (byte) 70, 66);
                        decodedStrings[32] = EncodedStringDecoder21.decryptA("", (byte) 70, 65);
                        decodedStrings[33] = EncodedStringDecoder12.decryptD("", (byte) 70, 68);
                        decodedStrings[34] = EncodedStringDecoder17.decryptF("", (byte) 70, 70);
                        decodedStrings[35] = EncodedStringDecoder6.decryptE("", (byte) 70, 69);
                        decodedStrings[36] = EncodedStringDecoder3.decryptA("", (byte) 70, 65);
                        decodedStrings[37] = EncodedStringDecoder19.decryptF("", (byte) 70, 70);
                        decodedStrings[38] = EncodedStringDecoder22.decryptC("", (byte) 70, 67);
                        break;
                    case 1:
                        decodedStrings[0] = EncodedStringDecoder12.decryptA("", (byte) 70, 65);
                        decodedStrings[1] = EncodedStringDecoder17.decryptE("", (byte) 70, 69);
                        decodedStrings[2] = EncodedStringDecoder8.decryptB("", (byte) 70, 66);
                        decodedStrings[3] = EncodedStringDecoder23.decryptA("", (byte) 70, 65);
                        decodedStrings[4] = EncodedStringDecoder24.decryptE("", (byte) 70, 69);
                        decodedStrings[5] = EncodedStringDecoder22.decryptB("", (byte) 70, 66);
                        decodedStrings[6] = EncodedStringDecoder6.decryptC("", (byte) 70, 67);
                        decodedStrings[7] = EncodedStringDecoder25.decryptC("", (byte) 70, 67);
                        decodedStrings[8] = EncodedStringDecoder26.decryptE("", (byte) 70, 69);
                        decodedStrings[9] = EncodedStringDecoder13.decryptE("", (byte) 70, 69);
                        decodedStrings[10] = EncodedStringDecoder7.decryptD("", (byte) 70, 68);
                        decodedStrings[11] = EncodedStringDecoder19.decryptB("", (byte) 70, 66);
                        decodedStrings[12] = EncodedStringDecoder23.decryptE("", (byte) 70, 69);
                        decodedStrings[13] = EncodedStringDecoder20.decryptA("", (byte) 70, 65);
                        decodedStrings[14] = EncodedStringDecoder27.decryptB("", (byte) 70, 66);
                        decodedStrings[15] = EncodedStringDecoder3.decryptC("", (byte) 70, 67);
                        decodedStrings[16] = EncodedStringDecoder26.decryptC("", (byte) 70, 67);
                        decodedStrings[17] = EncodedStringDecoder22.decryptB("", (byte) 70, 66);
                        decodedStrings[18] = EncodedStringDecoder4.decryptF("", (byte) 70, 70);
                        decodedStrings[19] = EncodedStringDecoder6.decryptD("", (byte) 70, 68);
                        decodedStrings[20] = EncodedStringDecoder28.decryptE("", (byte) 70, 69);
                        decodedStrings[21] = EncodedStringDecoder19.decryptD("", (byte) 70, 68);
                        decodedStrings[22] = EncodedStringDecoder28.decryptD("", (byte) 70, 68);
                        decodedStrings[23] = EncodedStringDecoder29.decryptE("", (byte) 70, 69);
                        decodedStrings[24] = EncodedStringDecoder30.decryptC("", (byte) 70, 67);
                        decodedStrings[25] = EncodedStringDecoder3.decryptE("", (byte) 70, 69);
                        decodedStrings[26] = EncodedStringDecoder14.decryptC("", (byte) 70, 67);
                        decodedStrings[27] = EncodedStringDecoder29.decryptD("", (byte) 70, 68);
                        decodedStrings[28] = EncodedStringDecoder24.decryptE("", (byte) 70, 69);
                        decodedStrings[29] = EncodedStringDecoder15.decryptA("", (byte) 70, 65);
                        decodedStrings[30] = EncodedStringDecoder20.decryptA("", (byte) 70, 65);
                        decodedStrings[31] = EncodedStringDecoder5.decryptC("", (byte) 70, 67);
                        decodedStrings[32] = EncodedStringDecoder6.decryptF("", (byte) 70, 70);
                        decodedStrings[33] = EncodedStringDecoder4.decryptB("", (byte) 70, 66);
                        decodedStrings[34] = EncodedStringDecoder20.decryptB("", (byte) 70, 66);
                        decodedStrings[35] = EncodedStringDecoder24.decryptD("", (byte) 70, 68);
                        decodedStrings[36] = EncodedStringDecoder19.decryptC("", (byte) 70, 67);
                        decodedStrings[37] = EncodedStringDecoder29.decryptD("", (byte) 70, 68);
                        decodedStrings[38] = EncodedStringDecoder9.decryptA("", (byte) 70, 65);
                        break;
                    case 2:
                        decodedStrings[0] = EncodedStringDecoder2.decryptD("", (byte) 70, 68);
                        break;
                    case 4:
                        decodedStrings[0] = EncodedStringDecoder28.decryptF("", (byte) 70, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Bootstrap for the string call sites; resolves the decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PageSection.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringDecoder2.decryptD("", (byte) 72, 68),
                            PageSection.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedStringDecoder25.decryptE("", (byte) 72, 69) + name
                    + EncodedStringDecoder6.decryptD("", (byte) 72, 68)
                    + type.toString(), e);
        }
    }

    // Looked up by name from the call site bootstrap
    private static String a(int index, long longKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = longKey ^ 0xdL ^ 0x42b8aa9a422a8f76L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringDecoder5.decryptC("", (byte) 35, 67));
            }
            byte[] key8 = new byte[8];
            key8[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key8[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    @Generated
    public String toString() {
        return decodeText35(textIndex35, textKey35) + getContext() + decodeText36(textIndex36, textKey36) + getName()
                + decodeText37(textIndex37, textKey37 ^ textKeyMask37) + Arrays.deepToString(getEntries())
                + decodeText38(textIndex38, textKey38);
    }

    private static void putEntry(CompoundTag rootTag, CompoundTag bodyTag, String key1, String key2, Function<NbtTag, NbtTag> mapper, @Nullable NbtTag defaultTag) {
        NbtTag tag = rootTag.get(key1);
        if (tag != null && !(tag instanceof EncryptedStrings)) {
            bodyTag.put(key2, (Tag) mapper.apply(tag));
            return;
        }
        if (defaultTag != null) {
            bodyTag.put(key2, (Tag) defaultTag);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PageSection.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves an encrypted string through a lazily linked call site
    private static String decodeText0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText14(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText15(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText16(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText17(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText18(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText19(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText20(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText21(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText22(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText23(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText24(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText25(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText26(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText27(int index, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText28(int index, long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText29(int index, long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText30(int index, long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText31(int index, long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText32(int index, long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText33(int index, long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText34(int index, long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText35(int index, long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText36(int index, long key) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText37(int index, long key) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText38(int index, long key) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(40);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
