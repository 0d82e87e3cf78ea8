package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.AbstractTag;
import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.EndTag;
import com.prisarel.antibot.captcha.nbt.FloatTag;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.NamedTag;
import com.prisarel.antibot.captcha.nbt.StringTag;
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

import lombok.Generated;

public class NbtListTag implements PacketWritable {

    public static final List<NbtListTag> keyD;
    private final CompoundTag maskI;
    private static int intConst1;
    private static long longConst1;
    private static long longConst2;
    private static long longConst3;
    private static long longConst4;
    private static int seedN;
    private static long longConst5;
    private static long longConst6;
    private static long longConst7;
    public static final List<NbtListTag> seedH;
    private static int intConst3;
    private static int intConst4;
    private static int intConst5;
    private static int intConst6;
    private static long longConst8;
    private static int seedLow;
    private static long longConst9;
    private static int intConst7;
    private static int intConst8;
    private static long longConst10;
    private static int maskL;
    private static long longConst11;
    public static final List<NbtListTag> maskG;
    private static long longConst12;
    private static long longConst13;
    private static int intConst9;
    private static long longConst14;
    private static long longConst15;
    private static int intConst10;
    private static int intConst11;
    private static long longConst16;
    private static long longConst17;
    private static long keyJ;
    private static long longConst18;
    private static long longConst19;
    private final String name;
    private static long longConst20;
    private static long longConst21;
    private static int intConst12;
    private static int intConst13;
    private static long longConst22;
    private static long longConst23;
    private static int intConst14;
    public static final List<NbtListTag> maskF;
    private static int intConst15;
    private static int intConst16;
    private static int intConst17;
    private static long longConst24;
    private static int intConst18;
    private static long maskC;
    private static int encodedCount;
    private static long longConst25;
    private static long longConst26;
    private static int intConst19;
    private static long keyE;
    private static int intConst20;
    private static long longConst27;
    private static int intConst21;
    private static int intConst22;
    private static long longConst28;
    private static long longConst29;
    private static int intConst23;
    private static int intConst24;
    private static long longConst30;
    private static long longConst31;
    private static int intConst25;
    private static int intConst26;
    private static int intConst27;
    private static long longConst32;
    private final NbtEntry[] maskA;
    private static int intConst28;
    private static long longConst33;
    private static int intConst29;
    private static long longConst34;
    private static long longConst35;
    public static final List<NbtListTag> listE;
    private static long longConst36;
    private static long stringCount;
    private static int intConst30;
    private static int intConst31;
    private static long longConst37;
    private static int intConst32;
    private static long longConst38;
    private static long longConst39;
    private static long keyK;
    private static int intConst33;
    private static int intConst34;
    private static long longConst40;
    private static int intConst35;
    private static long longConst41;
    private static int intConst36;
    public static final NbtListTag cause;
    private static int intConst37;
    private static int intConst38;
    private static long longConst42;
    private static int intConst39;
    private static int intConst40;
    private static int decryptedCache = 0 >>> 42 | 0 << ~42 + 1;
    private static long longConst43;
    public static final List<NbtListTag> listI;
    private static long longConst44;
    private static int intConst41;
    private static int intConst42;
    private static int intConst43;
    private static int intConst44;
    private static long active;
    private static String[] decryptedStrings;
    private static int intConst45;
    private static long longConst45;
    private static String[] encryptedStrings;
    private static long longConst46;
    private static int intConst46;
    private static int intConst47;
    private static long longConst47;
    private static long longConst48;
    private static int intConst48;
    private static int intConst49;
    private static int intConst50;
    private static int intConst51;
    private static int intConst52;
    private static long longConst49;
    private static int intConst53;
    private static int intConst54;
    private static int intConst55;
    private static int intConst56;
    private static long longConst50;
    private static long longConst51;
    private static long longConst52;
    private static long longConst53;
    private static int maskM;
    private static int intConst57;
    private static int intConst58;

    static {
        seedLow = (0 >>> 24 | 0 << -24) & ~0;
        longConst32 = Long.reverse(7075722394105316811L);
        keyE = Long.reverse(-3314649325744685056L);
        intConst52 = (1024 >>> 138 | 1024 << -138) & ~0;
        intConst47 = -1 >>> 139 | -1 << ~139 + 1;
        longConst26 = Long.reverse(-5750529344645855797L);
        intConst5 = (16777216 >>> 87 | 16777216 << -87) & ~0;
        keyJ = Long.reverse(7075722394105316811L);
        keyK = Long.reverse(-3314649325744685056L);
        maskL = 0 >>> 92 | 0 << ~92 + 1;
        maskM = -1 >>> 23 | -1 << -23;
        seedN = 1536 >>> 201 | 1536 << -201;
        stringCount = Long.reverse(-5750529344645855797L);
        encodedCount = Integer.reverse(0);
        intConst33 = 4096 >>> 202 | 4096 << ~202 + 1;
        longConst19 = Long.reverse(-5750529344645855797L);
        intConst10 = Integer.reverse(Integer.MIN_VALUE);
        intConst40 = Integer.reverse(Integer.MIN_VALUE);
        intConst36 = Integer.reverse(-1610612736);
        intConst31 = -1 >>> 209 | -1 << ~209 + 1;
        longConst40 = Long.reverse(-5750529344645855797L);
        intConst54 = (12 >>> 65 | 12 << -65) & ~0;
        longConst50 = Long.reverse(7075722394105316811L);
        longConst30 = Long.reverse(-3314649325744685056L);
        intConst18 = Integer.reverse(-536870912);
        intConst17 = Integer.reverse(-1);
        active = Long.reverse(-5750529344645855797L);
        intConst51 = 262144 >>> 239 | 262144 << -239;
        intConst49 = -1 >>> 65 | -1 << ~65 + 1;
        longConst46 = Long.reverse(-5750529344645855797L);
        intConst48 = 18874368 >>> 245 | 18874368 << -245;
        longConst27 = Long.reverse(7075722394105316811L);
        longConst6 = Long.reverse(-3314649325744685056L);
        intConst26 = -2147483646 >>> 94 | -2147483646 << ~94 + 1;
        longConst14 = Long.reverse(-5750529344645855797L);
        intConst29 = (720896 >>> 16 | 720896 << ~16 + 1) & ~0;
        longConst28 = Long.reverse(7075722394105316811L);
        longConst15 = Long.reverse(-3314649325744685056L);
        intConst13 = 24576 >>> 139 | 24576 << ~139 + 1;
        longConst1 = Long.reverse(7075722394105316811L);
        longConst36 = Long.reverse(-3314649325744685056L);
        intConst58 = Integer.reverse(-1342177280);
        longConst43 = Long.reverse(7075722394105316811L);
        longConst39 = Long.reverse(-3314649325744685056L);
        intConst24 = (14 >>> 128 | 14 << -128) & ~0;
        longConst41 = Long.reverse(7075722394105316811L);
        longConst42 = Long.reverse(-3314649325744685056L);
        intConst45 = 122880 >>> 13 | 122880 << ~13 + 1;
        intConst12 = -1 >>> 119 | -1 << ~119 + 1;
        longConst20 = Long.reverse(-5750529344645855797L);
        intConst3 = (128 >>> 3 | 128 << ~3 + 1) & ~0;
        longConst4 = Long.reverse(7075722394105316811L);
        longConst23 = Long.reverse(-3314649325744685056L);
        intConst1 = Integer.reverse(-2013265920);
        longConst49 = Long.reverse(-5750529344645855797L);
        intConst50 = (0 >>> 12 | 0 << -12) & ~0;
        intConst23 = Integer.reverse(1207959552);
        longConst18 = Long.reverse(-5750529344645855797L);
        intConst14 = 4980736 >>> 82 | 4980736 << ~82 + 1;
        longConst10 = Long.reverse(-5750529344645855797L);
        intConst42 = (-2147483646 >>> 29 | -2147483646 << -29) & ~0;
        longConst22 = Long.reverse(7075722394105316811L);
        longConst16 = Long.reverse(-3314649325744685056L);
        intConst4 = (344064 >>> 142 | 344064 << -142) & ~0;
        longConst52 = Long.reverse(7075722394105316811L);
        longConst8 = Long.reverse(-3314649325744685056L);
        intConst38 = Integer.reverse(0);
        intConst20 = Integer.reverse(1744830464);
        intConst28 = -1 >>> 154 | -1 << ~154 + 1;
        longConst17 = Long.reverse(-5750529344645855797L);
        intConst46 = (-536870910 >>> 93 | -536870910 << ~93 + 1) & ~0;
        longConst33 = Long.reverse(7075722394105316811L);
        longConst48 = Long.reverse(-3314649325744685056L);
        intConst37 = 0 >>> 244 | 0 << ~244 + 1;
        intConst8 = Integer.reverse(402653184);
        longConst12 = Long.reverse(-5750529344645855797L);
        intConst21 = 13107200 >>> 115 | 13107200 << ~115 + 1;
        longConst29 = Long.reverse(-5750529344645855797L);
        intConst19 = 109051904 >>> 214 | 109051904 << ~214 + 1;
        intConst9 = Integer.reverse(-1);
        longConst53 = Long.reverse(-5750529344645855797L);
        intConst30 = 3538944 >>> 145 | 3538944 << ~145 + 1;
        longConst31 = Long.reverse(-5750529344645855797L);
        intConst22 = 0 >>> 221 | 0 << ~221 + 1;
        intConst11 = 114688 >>> 204 | 114688 << -204;
        longConst45 = Long.reverse(7075722394105316811L);
        longConst5 = Long.reverse(-3314649325744685056L);
        intConst39 = Integer.reverse(-1207959552);
        longConst51 = Long.reverse(7075722394105316811L);
        longConst35 = Long.reverse(-3314649325744685056L);
        intConst6 = Integer.reverse(2013265920);
        longConst9 = Long.reverse(7075722394105316811L);
        longConst44 = Long.reverse(-3314649325744685056L);
        intConst53 = (-1501568864 >>> 117 | -1501568864 << -117) & ~0;
        intConst34 = (-2147483633 >>> 31 | -2147483633 << -31) & ~0;
        intConst16 = Integer.reverse(-1);
        longConst7 = Long.reverse(-5750529344645855797L);
        intConst56 = (4096 >>> 71 | 4096 << -71) & ~0;
        longConst3 = Long.reverse(7075722394105316811L);
        longConst2 = Long.reverse(-3314649325744685056L);
        intConst44 = (0 >>> 217 | 0 << ~217 + 1) & ~0;
        intConst55 = (17301504 >>> 243 | 17301504 << ~243 + 1) & ~0;
        longConst13 = Long.reverse(7075722394105316811L);
        longConst47 = Long.reverse(-3314649325744685056L);
        intConst27 = (139264 >>> 140 | 139264 << -140) & ~0;
        longConst11 = Long.reverse(-5750529344645855797L);
        intConst15 = (73400320 >>> 149 | 73400320 << -149) & ~0;
        intConst57 = -1 >>> 28 | -1 << ~28 + 1;
        longConst21 = Long.reverse(-5750529344645855797L);
        intConst41 = Integer.reverse(603979776);
        longConst25 = Long.reverse(-5750529344645855797L);
        intConst43 = Integer.reverse(0);
        intConst25 = 1212416 >>> 239 | 1212416 << ~239 + 1;
        longConst34 = Long.reverse(7075722394105316811L);
        longConst38 = Long.reverse(-3314649325744685056L);
        intConst7 = 4864 >>> 231 | 4864 << ~231 + 1;
        longConst24 = Long.reverse(7075722394105316811L);
        longConst37 = Long.reverse(-3314649325744685056L);
        intConst35 = Integer.reverse(-469762048);
        intConst32 = Integer.reverse(-469762048);
        decryptedStrings = new String[intConst35];
        encryptedStrings = new String[intConst32];
        loadStrings();
        cause = new NbtListTag(RegistryCodecs.PROVIDER.forVersion(ProtocolVersion.DEFAULT_CODEC), null, null);
        keyD = fromCodec(RegistryCodecs.PROVIDER.forVersion(ProtocolVersion.DEFAULT_CODEC));
        listE = fromCodec(RegistryCodecs.CODEC_V1);
        maskF = fromCodec(RegistryCodecs.CODEC_V2);
        maskG = fromCodec(RegistryCodecs.CODEC_V3);
        seedH = fromCodec(RegistryCodecs.CODEC_V4);
        listI = fromCodecForVersion(RegistryCodecs.CODEC_V5, ProtocolVersion.CONVERSION);
    }

    @Generated
    public NbtEntry[] getEntries() {
        return maskA;
    }

    @Generated
    public String getName() {
        return name;
    }

    @Override
    @Generated
    public String toString() {
        return site$0(intConst55, longConst13 ^ longConst47) + getTag() + site$1(intConst27, longConst11) + getName()
                + site$2(intConst15 & intConst57, longConst21) + Arrays.deepToString(getEntries())
                + site$3(intConst41, longConst25);
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.CONFIGURATION;
    }

    // Bootstrap that links each string call site to the decryptor below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtListTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(AmberStrings.gamma("", (byte) 113, 67),
                    NbtListTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(AzureStrings.zeta("", (byte) 113, 70) + siteName
                    + BeigeStrings.epsilon("", (byte) 113, 69) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index on first use and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x4bL ^ 0x439c4269626534cL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CoralStrings.delta("", (byte) 63, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (derivedKey << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        if (version.isAtLeast(ProtocolVersion.SPLIT_REGISTRY)) {
            BufferUtil.writeString(buf, name);
            BufferUtil.writeVarInt(buf, this.maskA.length);
            NbtEntry[] entries = this.maskA;
            int length = entries.length;
            for (int index = decryptedCache; index < length; index++) {
                entries[index].write(buf);
            }
        } else {
            BufferUtil.writeNbt(buf, maskI, null);
        }
    }

    @Generated
    public CompoundTag getTag() {
        return maskI;
    }

    // Copies a value between compounds, mapped by the given function, or puts the fallback when it is absent.
    private static void copyTag(CompoundTag source, CompoundTag target, String sourceKey, String targetKey,
            Function<Tag, Tag> mapper, @Nullable Tag fallback) {
        Tag value = source.get(sourceKey);
        if (value != null && !(value instanceof EndTag)) {
            target.put(targetKey, (AbstractTag) mapper.apply(value));
        } else if (fallback != null) {
            target.put(targetKey, (AbstractTag) fallback);
        }
    }

    // Adds a converted copy of an element's data for the registries that need it.
    private static void convertElement(String registry, String entryName, CompoundTag element) {
        String registryKey = registry;
        int branch = maskM;
        switch (registryKey.hashCode()) {
            case -1571769540:
                if (registryKey.equals(site$4(intConst33, longConst19))) {
                    branch = intConst10;
                }
                break;
            case -857066528:
                if (registryKey.equals(site$5(seedN, stringCount))) {
                    branch = encodedCount;
                }
                break;
            default:
                break;
        }
        switch (branch) {
            case 0:
                {
                    ByteTag defaultFlag = new ByteTag(intConst40);
                    CompoundTag converted = new CompoundTag();
                    element.put(site$6(intConst36 & intConst31, longConst40), converted);
                    if (!element.get(site$7(intConst54, longConst50 ^ longConst30)).asBoolean()) {
                        converted.put(site$8(intConst18 & intConst17, active), new FloatTag(0.0F));
                    }
                    if (element.get(site$9(intConst51 & intConst49, longConst46)).asBoolean()) {
                        CompoundTag nested = new CompoundTag();
                        nested.put(site$10(intConst48, longConst27 ^ longConst6),
                                new StringTag(site$11(intConst26, longConst14)));
                        converted.put(site$12(intConst29, longConst28 ^ longConst15), nested);
                    }
                    copyTag(element, converted, site$13(intConst13, longConst1 ^ longConst36),
                            site$14(intConst58, longConst43 ^ longConst39), tag -> {
                        if (tag instanceof FloatTag) {
                            FloatTag floatTag = (FloatTag) tag;
                            converted.put(site$15(intConst25, longConst34 ^ longConst38),
                                    new StringTag(site$16(intConst7, longConst24 ^ longConst37)));
                            return new FloatTag(floatTag.getValue());
                        }
                        return null;
                    }, null);
                    copyTag(element, converted, site$17(intConst24, longConst41 ^ longConst42),
                            site$18(intConst45 & intConst12, longConst20), Function.identity(), defaultFlag);
                    copyTag(element, converted, site$19(intConst3, longConst4 ^ longConst23),
                            site$20(intConst1, longConst49),
                            tag -> tag.asBoolean() ? new ByteTag(intConst43) : defaultFlag,
                            new ByteTag(intConst50));
                    copyTag(element, converted, site$21(intConst23, longConst18),
                            site$22(intConst14, longConst10), Function.identity(), defaultFlag);
                    copyTag(element, converted, site$23(intConst42, longConst22 ^ longConst16),
                            site$24(intConst4, longConst52 ^ longConst8), Function.identity(),
                            new ByteTag(intConst38));
                    copyTag(element, converted, site$25(intConst20 & intConst28, longConst17),
                            site$26(intConst46, longConst33 ^ longConst48), Function.identity(),
                            new ByteTag(intConst37));
                    break;
                }
            case 1:
                {
                    CompoundTag source = element.get(site$27(intConst8, longConst12)).asCompound();
                    CompoundTag converted = new CompoundTag();
                    element.put(site$28(intConst21, longConst29), converted);
                    copyTag(source, converted, site$29(intConst19 & intConst9, longConst53),
                            site$30(intConst30, longConst31), Function.identity(), new IntTag(intConst22));
                    if (!entryName.equals(site$31(intConst11, longConst45 ^ longConst5))) {
                        copyTag(source, converted, site$32(intConst39, longConst51 ^ longConst35),
                                site$33(intConst6, longConst9 ^ longConst44), Function.identity(),
                                new IntTag(intConst53));
                        copyTag(source, converted, site$34(intConst34 & intConst16, longConst7),
                                site$35(intConst56, longConst3 ^ longConst2), Function.identity(),
                                new IntTag(intConst44));
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void loadStrings() {
        try {
            maskC = -3197213053412160442L;
            long key = maskC ^ 0x439c4269626534cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = CrimsonStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[1] = CyanStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[2] = EbonyStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[3] = EmeraldStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[4] = FuchsiaStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[5] = GoldStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[6] = IndigoStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[7] = BeigeStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[8] = IvoryStrings.delta("", (byte) 48, 68);
                        encryptedStrings[9] = AzureStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[10] = JadeStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[11] = EmeraldStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[12] = KhakiStrings.delta("", (byte) 48, 68);
                        encryptedStrings[13] = LavenderStrings.beta("", (byte) 48, 66);
                        encryptedStrings[14] = LemonStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[15] = LilacStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[16] = MagentaStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[17] = MaroonStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[18] = AzureStrings.delta("", (byte) 48, 68);
                        encryptedStrings[19] = CoralStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[20] = FuchsiaStrings.beta("", (byte) 48, 66);
                        encryptedStrings[21] = IndigoStrings.beta("", (byte) 48, 66);
                        encryptedStrings[22] = MintStrings.delta("", (byte) 48, 68);
                        encryptedStrings[23] = MaroonStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[24] = NavyStrings.delta("", (byte) 48, 68);
                        encryptedStrings[25] = EmeraldStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[26] = CoralStrings.beta("", (byte) 48, 66);
                        encryptedStrings[27] = OchreStrings.delta("", (byte) 48, 68);
                        encryptedStrings[28] = AmberStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[29] = OliveStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[30] = PeachStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[31] = LilacStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[32] = PlumStrings.beta("", (byte) 48, 66);
                        encryptedStrings[33] = OchreStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[34] = OchreStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[35] = CyanStrings.delta("", (byte) 48, 68);
                        encryptedStrings[36] = OliveStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[37] = AmberStrings.delta("", (byte) 48, 68);
                        encryptedStrings[38] = IvoryStrings.delta("", (byte) 48, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = KhakiStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[1] = CoralStrings.beta("", (byte) 48, 66);
                        encryptedStrings[2] = RubyStrings.beta("", (byte) 48, 66);
                        encryptedStrings[3] = CrimsonStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[4] = AzureStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[5] = FuchsiaStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[6] = MintStrings.beta("", (byte) 48, 66);
                        encryptedStrings[7] = FuchsiaStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[8] = CoralStrings.delta("", (byte) 48, 68);
                        encryptedStrings[9] = EmeraldStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[10] = LemonStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[11] = LemonStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[12] = MintStrings.beta("", (byte) 48, 66);
                        encryptedStrings[13] = LemonStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[14] = CoralStrings.beta("", (byte) 48, 66);
                        encryptedStrings[15] = EbonyStrings.beta("", (byte) 48, 66);
                        encryptedStrings[16] = SaffronStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[17] = OliveStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[18] = MaroonStrings.delta("", (byte) 48, 68);
                        encryptedStrings[19] = IndigoStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[20] = NavyStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[21] = LavenderStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[22] = OchreStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[23] = PlumStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[24] = MintStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[25] = GoldStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[26] = TealStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[27] = MintStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[28] = PeachStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[29] = NavyStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[30] = IndigoStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[31] = TealStrings.zeta("", (byte) 48, 70);
                        encryptedStrings[32] = CrimsonStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[33] = LavenderStrings.alpha("", (byte) 48, 65);
                        encryptedStrings[34] = PeachStrings.epsilon("", (byte) 48, 69);
                        encryptedStrings[35] = CoralStrings.gamma("", (byte) 48, 67);
                        encryptedStrings[36] = JadeStrings.delta("", (byte) 48, 68);
                        encryptedStrings[37] = SaffronStrings.beta("", (byte) 48, 66);
                        encryptedStrings[38] = RubyStrings.delta("", (byte) 48, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = NavyStrings.epsilon("", (byte) 48, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = MintStrings.zeta("", (byte) 48, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static List<NbtListTag> fromCodec(CompoundTag codec) {
        return fromCodecForVersion(codec, null);
    }

    public static List<NbtListTag> fromCodecForVersion(CompoundTag codec, @Nullable ProtocolVersion version) {
        List<NbtListTag> list = new ArrayList<>();
        for (NamedTag registryTag : codec) {
            String registry = registryTag.name;
            List<NbtEntry> entries = new ArrayList<>();
            for (AbstractTag value : codec.get(registry).get(site$36(seedLow, longConst32 ^ keyE)).asList().values) {
                CompoundTag element = value.asCompound();
                String entryName = element.get(site$37(intConst52 & intConst47, longConst26)).asString();
                CompoundTag data = element.get(site$38(intConst5, keyJ ^ keyK)).asCompound();
                if (version != null && version.isAtLeast(ProtocolVersion.CONVERSION)) {
                    convertElement(registry, entryName, data);
                }
                entries.add(new NbtEntry(entryName, data));
            }
            list.add(new NbtListTag(null, registry, entries.toArray(new NbtEntry[maskL])));
        }
        return list;
    }

    @Generated
    public NbtListTag(CompoundTag tag, String name, NbtEntry[] entries) {
        this.maskI = tag;
        this.name = name;
        this.maskA = entries;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(NbtListTag.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$9(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$10(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$11(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$12(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$13(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$14(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$15(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$16(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$17(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$18(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$19(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$20(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$21(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$22(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$23(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$24(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$25(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$26(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$27(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$28(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$29(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$30(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$31(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage$.keep(32, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$32(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$33(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage$.keep(34, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$34(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$35(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage$.keep(36, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$36(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$37(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage$.keep(38, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$38(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage$.keep(39, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(40);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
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
