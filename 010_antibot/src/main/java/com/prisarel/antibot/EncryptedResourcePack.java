package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CaptchaByteValue;
import com.prisarel.antibot.captcha.nbt.CaptchaCode;
import com.prisarel.antibot.captcha.nbt.CaptchaPacket2;
import com.prisarel.antibot.captcha.nbt.CaptchaRating;
import com.prisarel.antibot.captcha.nbt.CaptchaToken;
import com.prisarel.antibot.captcha.nbt.EncryptedText;
import com.prisarel.antibot.captcha.nbt.NamedTag;
import com.prisarel.antibot.captcha.nbt.NbtCompound;
import com.prisarel.antibot.captcha.nbt.Tag;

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

@Getter
@AllArgsConstructor
public class EncryptedResourcePack implements Packet {

    public static final EncryptedResourcePack DEFAULT;

    public static final List<EncryptedResourcePack> PACKS_A;
    public static final List<EncryptedResourcePack> PACKS_B;
    public static final List<EncryptedResourcePack> PACKS_C;
    public static final List<EncryptedResourcePack> PACKS_D;
    public static final List<EncryptedResourcePack> PACKS_E;
    public static final List<EncryptedResourcePack> PACKS_F;

    private final NbtCompound header;
    private final String name;
    private final CaptchaEntry[] entries;

    // Index and key arguments for the encrypted string call sites
    private static long site2KeyMask;
    private static int site6IndexMask;
    private static int site31Index;
    private static long site4KeyMask;
    private static int site11Index;
    private static long site32Key;
    private static int site29Fallback;
    private static int site24Index;
    private static int site0Index;
    private static long site3Key;
    private static long site30Key;
    private static long site27KeyMask;
    private static long site4Key;
    private static int noCase;
    private static long site35Key;
    private static long site38Key;
    private static int site8Index;
    private static long site31Key;
    private static long site7Key;
    private static long site15Key;
    private static long site24KeyMask;
    private static int site37IndexMask;
    private static long site12Key;
    private static int site18IndexMask;
    private static long site33Key;
    private static long site23Key;
    private static int site32Index;
    private static int decryptedCacheSize;
    private static int site1Index;
    private static long site26Key;
    private static int site16Index;
    private static long site20Key;
    private static int defaultByteValue;
    private static int site5Index;
    private static int flaggedByteValue;
    private static long site11KeyMask;
    private static int site10IndexMask;
    private static int byteFieldsCase;
    private static long site28Key;
    private static long site0Key;
    private static long site5Key;
    private static long site29Key;
    private static int site6Index;
    private static int site5IndexMask;
    private static long site2Key;
    private static int site33Index;
    private static int site14Index;
    private static long site36KeyMask;
    private static long site28KeyMask;
    private static int site20Index;
    private static int site13Index;
    private static int site29Index;
    private static int site15Index;
    private static int site38Index;
    private static long site32KeyMask;
    private static int site26Fallback;
    private static int site18Index;
    private static int site23Index;
    private static long site13Key;
    private static long site10Key;
    private static long site38KeyMask;
    private static long site7KeyMask;
    private static int site28Index;
    private static int site13IndexMask;
    private static long site27Key;
    private static long site25KeyMask;
    private static int site12Index;
    private static int site9Index;
    private static long site1Key;
    private static int site36Index = Integer.reverse(0);
    private static long site0KeyMask;
    private static int tokenFieldsCase;
    private static int site30Index;
    private static int site2Index;
    private static long site37Key;
    private static long site9Key;
    private static long site19Key;
    private static int site9IndexMask;
    private static long site1KeyMask;
    private static int site35Index;
    private static int site19Index;
    private static int site37Index;
    private static int site4Index;
    private static int site17Index;
    private static int site7Index;
    private static int site34Index;
    private static int site22Fallback;
    private static long site21KeyMask;
    private static long site16KeyMask;
    private static int encryptedTableSize;
    private static long site6Key;
    private static int site25Index;
    private static long site21Key;
    private static long site23KeyMask;
    private static long site25Key;
    private static int site22Index;
    private static int site3Index;
    private static long site17Key;
    private static long site15KeyMask;
    private static int site14IndexMask;
    private static int site27Index;
    private static int site30IndexMask;
    private static long site3KeyMask;
    private static int site20Fallback;
    private static int site17IndexMask;
    private static long site18Key;
    private static int site16Fallback;
    private static int site21Index;
    private static long site36Key = Long.reverse(-4242262016427756087L);
    private static long site14Key;
    private static int site31Fallback;
    private static long site22Key;
    private static long site24Key;
    private static long site11Key;
    private static int site26Index;
    private static long site34Key;
    private static long site8Key;
    private static long site16Key;
    private static int site10Index;
    private static long site31KeyMask;

    static {
        site36KeyMask = Long.reverse(-3891110078048108544L);
        site37Index = 524288 >>> 243 | 524288 << ~243 + 1;
        site37IndexMask = (-1 >>> 50 | -1 << ~50 + 1) & ~0;
        site37Key = Long.reverse(1089999942378911177L);
        site38Index = 268435456 >>> 219 | 268435456 << -219;
        site38Key = Long.reverse(-4242262016427756087L);
        site38KeyMask = Long.reverse(-3891110078048108544L);
        noCase = Integer.reverse(-1);
        site1Index = (6144 >>> 139 | 6144 << -139) & ~0;
        site1Key = Long.reverse(-4242262016427756087L);
        site1KeyMask = Long.reverse(-3891110078048108544L);
        byteFieldsCase = 0 >>> 64 | 0 << -64;
        site0Index = Integer.reverse(536870912);
        site0Key = Long.reverse(-4242262016427756087L);
        site0KeyMask = Long.reverse(-3891110078048108544L);
        tokenFieldsCase = Integer.reverse(Integer.MIN_VALUE);
        defaultByteValue = Integer.reverse(Integer.MIN_VALUE);
        site2Index = 320 >>> 230 | 320 << -230;
        site2Key = Long.reverse(-4242262016427756087L);
        site2KeyMask = Long.reverse(-3891110078048108544L);
        site3Index = Integer.reverse(1610612736);
        site3Key = Long.reverse(-4242262016427756087L);
        site3KeyMask = Long.reverse(-3891110078048108544L);
        site4Index = (7168 >>> 170 | 7168 << ~170 + 1) & ~0;
        site4Key = Long.reverse(-4242262016427756087L);
        site4KeyMask = Long.reverse(-3891110078048108544L);
        site5Index = 32 >>> 98 | 32 << ~98 + 1;
        site5IndexMask = Integer.reverse(-1);
        site5Key = Long.reverse(1089999942378911177L);
        site6Index = (18874368 >>> 117 | 18874368 << ~117 + 1) & ~0;
        site6IndexMask = Integer.reverse(-1);
        site6Key = Long.reverse(1089999942378911177L);
        site7Index = Integer.reverse(1342177280);
        site7Key = Long.reverse(-4242262016427756087L);
        site7KeyMask = Long.reverse(-3891110078048108544L);
        site8Index = Integer.reverse(-805306368);
        site8Key = Long.reverse(1089999942378911177L);
        site9Index = Integer.reverse(805306368);
        site9IndexMask = Integer.reverse(-1);
        site9Key = Long.reverse(1089999942378911177L);
        site10Index = -2147483642 >>> 223 | -2147483642 << -223;
        site10IndexMask = Integer.reverse(-1);
        site10Key = Long.reverse(1089999942378911177L);
        site13Index = 7168 >>> 105 | 7168 << -105;
        site13IndexMask = Integer.reverse(-1);
        site13Key = Long.reverse(1089999942378911177L);
        site14Index = 61440 >>> 44 | 61440 << ~44 + 1;
        site14IndexMask = -1 >>> 117 | -1 << ~117 + 1;
        site14Key = Long.reverse(1089999942378911177L);
        site15Index = 524288 >>> 79 | 524288 << ~79 + 1;
        site15Key = Long.reverse(-4242262016427756087L);
        site15KeyMask = Long.reverse(-3891110078048108544L);
        site16Index = 142606336 >>> 23 | 142606336 << -23;
        site16Key = Long.reverse(-4242262016427756087L);
        site16KeyMask = Long.reverse(-3891110078048108544L);
        site16Fallback = Integer.reverse(0);
        site17Index = Integer.reverse(1207959552);
        site17IndexMask = Integer.reverse(-1);
        site17Key = Long.reverse(1089999942378911177L);
        site18Index = Integer.reverse(-939524096);
        site18IndexMask = Integer.reverse(-1);
        site18Key = Long.reverse(1089999942378911177L);
        site19Index = 655360 >>> 79 | 655360 << ~79 + 1;
        site19Key = Long.reverse(1089999942378911177L);
        site20Index = (2688 >>> 231 | 2688 << ~231 + 1) & ~0;
        site20Key = Long.reverse(1089999942378911177L);
        site20Fallback = Integer.reverse(0);
        site21Index = 22528 >>> 138 | 22528 << -138;
        site21Key = Long.reverse(-4242262016427756087L);
        site21KeyMask = Long.reverse(-3891110078048108544L);
        site22Index = Integer.reverse(-402653184);
        site22Key = Long.reverse(1089999942378911177L);
        site22Fallback = Integer.reverse(0);
        site23Index = 98304 >>> 12 | 98304 << ~12 + 1;
        site23Key = Long.reverse(-4242262016427756087L);
        site23KeyMask = Long.reverse(-3891110078048108544L);
        site24Index = Integer.reverse(-1744830464);
        site24Key = Long.reverse(-4242262016427756087L);
        site24KeyMask = Long.reverse(-3891110078048108544L);
        site25Index = 53248 >>> 75 | 53248 << -75;
        site25Key = Long.reverse(-4242262016427756087L);
        site25KeyMask = Long.reverse(-3891110078048108544L);
        site26Index = Integer.reverse(-671088640);
        site26Key = Long.reverse(1089999942378911177L);
        site26Fallback = Integer.reverse(0);
        site27Index = Integer.reverse(939524096);
        site27Key = Long.reverse(-4242262016427756087L);
        site27KeyMask = Long.reverse(-3891110078048108544L);
        site28Index = Integer.reverse(-1207959552);
        site28Key = Long.reverse(-4242262016427756087L);
        site28KeyMask = Long.reverse(-3891110078048108544L);
        site29Index = Integer.reverse(2013265920);
        site29Key = Long.reverse(1089999942378911177L);
        site29Fallback = 1347633136 >>> 44 | 1347633136 << -44;
        site30Index = (32505856 >>> 212 | 32505856 << ~212 + 1) & ~0;
        site30IndexMask = Integer.reverse(-1);
        site30Key = Long.reverse(1089999942378911177L);
        site31Index = Integer.reverse(67108864);
        site31Key = Long.reverse(-4242262016427756087L);
        site31KeyMask = Long.reverse(-3891110078048108544L);
        site31Fallback = 0 >>> 240 | 0 << ~240 + 1;
        site32Index = 69206016 >>> 149 | 69206016 << -149;
        site32Key = Long.reverse(-4242262016427756087L);
        site32KeyMask = Long.reverse(-3891110078048108544L);
        site33Index = 17 >>> 127 | 17 << -127;
        site33Key = Long.reverse(1089999942378911177L);
        site34Index = (36700160 >>> 116 | 36700160 << ~116 + 1) & ~0;
        site34Key = Long.reverse(1089999942378911177L);
        site35Index = (2304 >>> 6 | 2304 << -6) & ~0;
        site35Key = Long.reverse(1089999942378911177L);
        flaggedByteValue = (0 >>> 175 | 0 << ~175 + 1) & ~0;
        site11Index = Integer.reverse(-1543503872);
        site11Key = Long.reverse(-4242262016427756087L);
        site11KeyMask = Long.reverse(-3891110078048108544L);
        site12Index = (622592 >>> 78 | 622592 << -78) & ~0;
        site12Key = Long.reverse(1089999942378911177L);
        decryptedCacheSize = (156 >>> 2 | 156 << -2) & ~0;
        encryptedTableSize = Integer.reverse(-469762048);
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        initEncryptedStrings();
        DEFAULT = new EncryptedResourcePack(AntiBotSettings.firstStyle.forVersion(ProtocolVersion2.BASE_VERSION), null, null);
        PACKS_A = buildPacks(AntiBotSettings.firstStyle.forVersion(ProtocolVersion2.BASE_VERSION));
        PACKS_B = buildPacks(AntiBotSettings.root);
        PACKS_C = buildPacks(AntiBotSettings.fourthCaptcha);
        PACKS_D = buildPacks(AntiBotSettings.fifthCaptcha);
        PACKS_E = buildPacks(AntiBotSettings.sixthCaptcha);
        PACKS_F = buildPacks(AntiBotSettings.seventhCaptcha, ProtocolVersion2.PATCH_VERSION);
    }

    @Override
    public AntiBotMode getType() {
        return AntiBotMode.CONFIGURATION;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion2 flags) {
        if (flags.isAtLeast(ProtocolVersion2.ENTRY_LIST_VERSION)) {
            PacketBufferUtil.writeString(buf, name);
            PacketBufferUtil.writeVarInt(buf, this.entries.length);
            for (CaptchaEntry entry : this.entries) {
                entry.write(buf);
            }
        } else {
            PacketBufferUtil.writeNbt(buf, this.header, null);
        }
    }

    @Override
    @Generated
    public String toString() {
        return decryptSite32(site32Index, site32Key ^ site32KeyMask) + getHeader() + decryptSite33(site33Index, site33Key)
                + getName() + decryptSite34(site34Index, site34Key) + Arrays.deepToString(getEntries())
                + decryptSite35(site35Index, site35Key);
    }

    public static List<EncryptedResourcePack> buildPacks(NbtCompound root) {
        return buildPacks(root, null);
    }

    public static List<EncryptedResourcePack> buildPacks(NbtCompound root, @Nullable ProtocolVersion2 flags) {
        List<EncryptedResourcePack> packs = new ArrayList<>();
        for (NamedTag namedTag : root) {
            String packName = namedTag.name;
            List<CaptchaEntry> entries = new ArrayList<>();
            for (CaptchaPacket2 packet : root.get(packName).get(decryptSite36(site36Index, site36Key ^ site36KeyMask)).asList().values) {
                NbtCompound data = packet.asCompound();
                String type = data.get(decryptSite37(site37Index & site37IndexMask, site37Key)).getDisplayText();
                NbtCompound frame = data.get(decryptSite38(site38Index, site38Key ^ site38KeyMask)).asCompound();
                if (flags != null && flags.isAtLeast(ProtocolVersion2.PATCH_VERSION)) {
                    populate(packName, type, frame);
                }
                entries.add(new CaptchaEntry(type, frame));
            }
            packs.add(new EncryptedResourcePack(null, packName, entries.toArray(new CaptchaEntry[0])));
        }
        return packs;
    }

    private static void populate(String packName, String type, NbtCompound frame) {
        // the compared names are encrypted, so the pack name is matched by hash code and then by equality
        int branch = noCase;
        switch (packName.hashCode()) {
            case -1571769540:
                if (packName.equals(decryptSite0(site0Index, site0Key ^ site0KeyMask))) {
                    branch = tokenFieldsCase;
                }
                break;
            case -857066528:
                if (packName.equals(decryptSite1(site1Index, site1Key ^ site1KeyMask))) {
                    branch = byteFieldsCase;
                }
                break;
            default:
                break;
        }
        switch (branch) {
            case 0: {
                NbtCompound details = new NbtCompound();
                frame.put(decryptSite2(site2Index, site2Key ^ site2KeyMask), details);

                if (!frame.get(decryptSite3(site3Index, site3Key ^ site3KeyMask)).isFlagged()) {
                    details.put(decryptSite4(site4Index, site4Key ^ site4KeyMask), new CaptchaRating(0.0F));
                }

                if (frame.get(decryptSite5(site5Index & site5IndexMask, site5Key)).isFlagged()) {
                    NbtCompound solution = new NbtCompound();
                    solution.put(decryptSite6(site6Index & site6IndexMask, site6Key),
                            new CaptchaCode(decryptSite7(site7Index, site7Key ^ site7KeyMask)));

                    details.put(decryptSite8(site8Index, site8Key), solution);
                }

                addEntry(frame, details, decryptSite9(site9Index & site9IndexMask, site9Key),
                        decryptSite10(site10Index & site10IndexMask, site10Key), tag -> {

                    if (tag instanceof CaptchaRating) {
                        CaptchaRating rating1 = (CaptchaRating) tag;
                        details.put(decryptSite11(site11Index, site11Key ^ site11KeyMask),
                                new CaptchaCode(decryptSite12(site12Index, site12Key)));
                        return new CaptchaRating(rating1.getFloatValue());
                    }

                    return null;
                }, null);

                CaptchaByteValue byteValue = new CaptchaByteValue(defaultByteValue);
                addEntry(frame, details, decryptSite13(site13Index & site13IndexMask, site13Key),
                        decryptSite14(site14Index & site14IndexMask, site14Key), Function.identity(), byteValue);
                addEntry(frame, details, decryptSite15(site15Index, site15Key ^ site15KeyMask),
                        decryptSite16(site16Index, site16Key ^ site16KeyMask), tag -> tag.isFlagged() ?
                        new CaptchaByteValue(flaggedByteValue) : byteValue, new CaptchaByteValue(site16Fallback));
                addEntry(frame, details, decryptSite17(site17Index & site17IndexMask, site17Key),
                        decryptSite18(site18Index & site18IndexMask, site18Key), Function.identity(), byteValue);

                addEntry(frame, details, decryptSite19(site19Index, site19Key), decryptSite20(site20Index, site20Key),
                        Function.identity(), new CaptchaByteValue(site20Fallback));
                addEntry(frame, details, decryptSite21(site21Index, site21Key ^ site21KeyMask),
                        decryptSite22(site22Index, site22Key), Function.identity(), new CaptchaByteValue(site22Fallback));
                break;
            }

            case 1: {
                NbtCompound data = frame.get(decryptSite23(site23Index, site23Key ^ site23KeyMask)).asCompound();
                NbtCompound details = new NbtCompound();
                frame.put(decryptSite24(site24Index, site24Key ^ site24KeyMask), details);

                addEntry(data, details, decryptSite25(site25Index, site25Key ^ site25KeyMask),
                        decryptSite26(site26Index, site26Key), Function.identity(), new CaptchaToken(site26Fallback));

                if (!type.equals(decryptSite27(site27Index, site27Key ^ site27KeyMask))) {
                    addEntry(data, details, decryptSite28(site28Index, site28Key ^ site28KeyMask),
                            decryptSite29(site29Index, site29Key), Function.identity(), new CaptchaToken(site29Fallback));
                    addEntry(data, details, decryptSite30(site30Index & site30IndexMask, site30Key),
                            decryptSite31(site31Index, site31Key ^ site31KeyMask), Function.identity(),
                            new CaptchaToken(site31Fallback));
                }
                break;
            }

            default:
                break;
        }
    }

    // named "a" because the call-site bootstrap looks it up by that name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 83L ^ 0xc481fb02701f4c7eL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exc) {
                throw new RuntimeException(ArrayDecoder.F("", (byte) 47, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (((key << (j * 8))) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedResourcePack.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder2.A("", (byte) 62, 65),
                            EncryptedResourcePack.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exc) {
            throw new RuntimeException(BootstrapErrorDecoder.E("", (byte) 62, 69) + name
                    + StringDecoderF2.F("", (byte) 62, 70) + type.toString(), exc);
        }
    }

    private static void initEncryptedStrings() {
        try {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            long key = -7805004973897546589L;
            key = key ^ 0xc481fb02701f4c7eL;
            {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (((key << (j * 8))) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0, len = 1; i < len; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = (CryptedStringTableG.C("", (byte) 6, 67));
                        encryptedStrings[1] = (StringDecoder02.A("", (byte) 6, 65));
                        encryptedStrings[2] = (StringDecoderB.F("", (byte) 6, 70));
                        encryptedStrings[3] = (MessageDecoder.C("", (byte) 6, 67));
                        encryptedStrings[4] = (StringDecoder10.D("", (byte) 6, 68));
                        encryptedStrings[5] = (CryptedStringTableG.B("", (byte) 6, 66));
                        encryptedStrings[6] = (DescriptorDecoder2.E("", (byte) 6, 69));
                        encryptedStrings[7] = (ExceptionMessages.C("", (byte) 6, 67));
                        encryptedStrings[8] = (StringDecoder01.F("", (byte) 6, 70));
                        encryptedStrings[9] = (StringDecoder10.E("", (byte) 6, 69));
                        encryptedStrings[10] = (ByteStringDecoder.E("", (byte) 6, 69));
                        encryptedStrings[11] = (DescriptorStrings.E("", (byte) 6, 69));
                        encryptedStrings[12] = (StringDecoderA2.F("", (byte) 6, 70));
                        encryptedStrings[13] = (MessageStrings.E("", (byte) 6, 69));
                        encryptedStrings[14] = (StringDecoderH.E("", (byte) 6, 69));
                        encryptedStrings[15] = (DescriptorDecoder.A("", (byte) 6, 65));
                        encryptedStrings[16] = (DescriptorDecoder.E("", (byte) 6, 69));
                        encryptedStrings[17] = (ExceptionMessages.D("", (byte) 6, 68));
                        encryptedStrings[18] = (StringDecoder06.E("", (byte) 6, 69));
                        encryptedStrings[19] = (ErrorStringDecoder.E("", (byte) 6, 69));
                        encryptedStrings[20] = (StringDecoderF2.D("", (byte) 6, 68));
                        encryptedStrings[21] = (DescriptorDecoder2.F("", (byte) 6, 70));
                        encryptedStrings[22] = (StringDecoderQ.B("", (byte) 6, 66));
                        encryptedStrings[23] = (StringDecoder08.C("", (byte) 6, 67));
                        encryptedStrings[24] = (StringDecoderB.C("", (byte) 6, 67));
                        encryptedStrings[25] = (StringDecoderE.E("", (byte) 6, 69));
                        encryptedStrings[26] = (DescriptorStrings.F("", (byte) 6, 70));
                        encryptedStrings[27] = (StringDecoder02.D("", (byte) 6, 68));
                        encryptedStrings[28] = (StringDecoderE.B("", (byte) 6, 66));
                        encryptedStrings[29] = (StringDecoderA2.F("", (byte) 6, 70));
                        encryptedStrings[30] = (TableStringDecoder.A("", (byte) 6, 65));
                        encryptedStrings[31] = (MethodDescriptorDecoder.A("", (byte) 6, 65));
                        encryptedStrings[32] = (ErrorStringDecoder.C("", (byte) 6, 67));
                        encryptedStrings[33] = (StringDecoderH.E("", (byte) 6, 69));
                        encryptedStrings[34] = (StringDecoderE.D("", (byte) 6, 68));
                        encryptedStrings[35] = (StringDecoder10.D("", (byte) 6, 68));
                        encryptedStrings[36] = (StringDecoderE.A("", (byte) 6, 65));
                        encryptedStrings[37] = (DescriptorStrings.A("", (byte) 6, 65));
                        encryptedStrings[38] = (StringDecoder112.E("", (byte) 6, 69));
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = (StringDecoder08.F("", (byte) 6, 70));
                        encryptedStrings[1] = (StringDecoder01.C("", (byte) 6, 67));
                        encryptedStrings[2] = (StringDecoderF2.F("", (byte) 6, 70));
                        encryptedStrings[3] = (ErrorStringDecoder.A("", (byte) 6, 65));
                        encryptedStrings[4] = (StringDecoder10.C("", (byte) 6, 67));
                        encryptedStrings[5] = (MessageDecoder.A("", (byte) 6, 65));
                        encryptedStrings[6] = (BootstrapErrorDecoder.E("", (byte) 6, 69));
                        encryptedStrings[7] = (StringDecoder01.C("", (byte) 6, 67));
                        encryptedStrings[8] = (ExceptionMessages.C("", (byte) 6, 67));
                        encryptedStrings[9] = (DescriptorDecoder2.A("", (byte) 6, 65));
                        encryptedStrings[10] = (DescriptorStrings.B("", (byte) 6, 66));
                        encryptedStrings[11] = (StringDecoder15.E("", (byte) 6, 69));
                        encryptedStrings[12] = (DescriptorDecoder2.C("", (byte) 6, 67));
                        encryptedStrings[13] = (StringDecoder11.A("", (byte) 6, 65));
                        encryptedStrings[14] = (StringDecoderH.A("", (byte) 6, 65));
                        encryptedStrings[15] = (StringDecoder08.D("", (byte) 6, 68));
                        encryptedStrings[16] = (StringDecoder11.A("", (byte) 6, 65));
                        encryptedStrings[17] = (StringDecoderA2.C("", (byte) 6, 67));
                        encryptedStrings[18] = (StringDecoder06.E("", (byte) 6, 69));
                        encryptedStrings[19] = (MethodDescriptorDecoder.C("", (byte) 6, 67));
                        encryptedStrings[20] = (StringDecoder10.F("", (byte) 6, 70));
                        encryptedStrings[21] = (StringDecoder08.E("", (byte) 6, 69));
                        encryptedStrings[22] = (StringDecoderD.F("", (byte) 6, 70));
                        encryptedStrings[23] = (StringDecoder10.F("", (byte) 6, 70));
                        encryptedStrings[24] = (StringDecoder11.A("", (byte) 6, 65));
                        encryptedStrings[25] = (MessageStrings.A("", (byte) 6, 65));
                        encryptedStrings[26] = (BootstrapErrorDecoder.E("", (byte) 6, 69));
                        encryptedStrings[27] = (StringDecoderE.A("", (byte) 6, 65));
                        encryptedStrings[28] = (MessageStrings.A("", (byte) 6, 65));
                        encryptedStrings[29] = (BootstrapErrorDecoder.A("", (byte) 6, 65));
                        encryptedStrings[30] = (StringDecoder06.C("", (byte) 6, 67));
                        encryptedStrings[31] = (StringDecoder06.D("", (byte) 6, 68));
                        encryptedStrings[32] = (ArrayDecoder.B("", (byte) 6, 66));
                        encryptedStrings[33] = (ErrorMessageDecoder.B("", (byte) 6, 66));
                        encryptedStrings[34] = (KeyedStringDecoder.D("", (byte) 6, 68));
                        encryptedStrings[35] = (StringDecoderH.C("", (byte) 6, 67));
                        encryptedStrings[36] = (StringDecoder08.A("", (byte) 6, 65));
                        encryptedStrings[37] = (StringDecoder06.B("", (byte) 6, 66));
                        encryptedStrings[38] = (StringDecoder01.B("", (byte) 6, 66));
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = (StringDecoderQ.A("", (byte) 6, 65));
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = (DescriptorStrings.E("", (byte) 6, 69));
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable loc) {
            throw sneakyThrow(loc);
        }
    }

    private static String[] encryptedStrings;

    private static String[] decryptedStrings;
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedResourcePack.class, "", bootstrapType()), null);
            } catch (NoSuchMethodException | IllegalAccessException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite23(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite24(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite25(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite26(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite27(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite28(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite29(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite30(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite31(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite32(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite33(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite34(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite35(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite36(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite37(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decryptSite38(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(40);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) value;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException) {
                error = new IllegalAccessError(exc.getMessage());
            }
            if (exc instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exc.getMessage());
            }
            if (exc instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exc.getMessage());
            }
            error.initCause(exc.getCause() == null ? exc : exc.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static void addEntry(NbtCompound root, NbtCompound details, String path, String key, Function<Tag, Tag> converter, @Nullable Tag defaultValue) {
        Tag tag = root.get(path);
        if (tag == null || tag instanceof EncryptedText) {
            if (defaultValue != null) {
                details.put(key, (CaptchaPacket2) defaultValue);
            }
            return;
        }
        details.put(key, (CaptchaPacket2) converter.apply(tag));
    }
}
