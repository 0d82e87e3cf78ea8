package com.prisarel.antibot;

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

public
class NbtElement
        implements
        PacketCodec {

    // Index/key pairs under which the encrypted string constants are looked up.
    private static int entryListIndex;
    private static long entryListSeed;
    private static long entryListSeedMask;
    private static int entryNameIndex;
    private static int entryNameIndexMask;
    private static long entryNameSeed;
    private static int entryDataIndex;
    private static long entryDataSeed;
    private static long entryDataSeedMask;
    private static int noCase;
    private static int codeGroupIndex;
    private static int codeGroupIndexMask;
    private static long codeGroupSeed;
    private static int codeCase;
    private static int tableGroupIndex;
    private static long tableGroupSeed;
    private static long tableGroupSeedMask;
    private static int tableCase;
    private static int defaultCodeValue;
    private static int codeTableIndex;
    private static long codeTableSeed;
    private static int floatCheckIndex;
    private static int floatCheckIndexMask;
    private static long floatCheckSeed;
    private static int floatDefaultIndex;
    private static long floatDefaultSeed;
    private static long floatDefaultSeedMask;
    private static int answerCheckIndex;
    private static long answerCheckSeed;
    private static long answerCheckSeedMask;
    private static int answerNameIndex;
    private static int answerNameIndexMask;
    private static long answerNameSeed;
    private static int answerValueIndex;
    private static long answerValueSeed;
    private static long answerValueSeedMask;
    private static int answerTableIndex;
    private static long answerTableSeed;
    private static long answerTableSeedMask;
    private static int floatSourceIndex;
    private static long floatSourceSeed;
    private static int floatTargetIndex;
    private static long floatTargetSeed;
    private static long floatTargetSeedMask;
    private static int firstCodeSourceIndex;
    private static long firstCodeSourceSeed;
    private static int firstCodeTargetIndex;
    private static long firstCodeTargetSeed;
    private static int flagCodeSourceIndex;
    private static long flagCodeSourceSeed;
    private static long flagCodeSourceSeedMask;
    private static int flagCodeTargetIndex;
    private static long flagCodeTargetSeed;
    private static int absentCodeValue;
    private static int secondCodeSourceIndex;
    private static int secondCodeSourceIndexMask;
    private static long secondCodeSourceSeed;
    private static int secondCodeTargetIndex;
    private static int secondCodeTargetIndexMask;
    private static long secondCodeTargetSeed;
    private static int thirdCodeSourceIndex;
    private static long thirdCodeSourceSeed;
    private static int thirdCodeTargetIndex;
    private static long thirdCodeTargetSeed;
    private static int thirdCodeDefault;
    private static int fourthCodeSourceIndex;
    private static long fourthCodeSourceSeed;
    private static int fourthCodeTargetIndex;
    private static long fourthCodeTargetSeed;
    private static long fourthCodeTargetSeedMask;
    private static int fourthCodeDefault;
    private static int tableSourceIndex;
    private static int tableSourceIndexMask;
    private static long tableSourceSeed;
    private static int tableTargetIndex;
    private static long tableTargetSeed;
    private static int baseValueSourceIndex;
    private static int baseValueSourceIndexMask;
    private static long baseValueSourceSeed;
    private static int baseValueTargetIndex;
    private static int baseValueTargetIndexMask;
    private static long baseValueTargetSeed;
    private static int baseValueDefault;
    private static int skipNameIndex;
    private static long skipNameSeed;
    private static long skipNameSeedMask;
    private static int firstExtraSourceIndex;
    private static long firstExtraSourceSeed;
    private static long firstExtraSourceSeedMask;
    private static int firstExtraTargetIndex;
    private static long firstExtraTargetSeed;
    private static long firstExtraTargetSeedMask;
    private static int firstExtraDefault;
    private static int secondExtraSourceIndex;
    private static long secondExtraSourceSeed;
    private static long secondExtraSourceSeedMask;
    private static int secondExtraTargetIndex;
    private static long secondExtraTargetSeed;
    private static int secondExtraDefault;
    private static int prefixIndex;
    private static int prefixIndexMask;
    private static long prefixSeed;
    private static int nameLabelIndex;
    private static long nameLabelSeed;
    private static long nameLabelSeedMask;
    private static int entriesLabelIndex;
    private static int entriesLabelIndexMask;
    private static long entriesLabelSeed;
    private static int suffixIndex;
    private static long suffixSeed;
    private static long suffixSeedMask;
    private static int presentCodeValue;
    private static int convertedNameIndex;
    private static long convertedNameSeed;
    private static long convertedNameSeedMask;
    private static int convertedValueIndex;
    private static long convertedValueSeed;
    private static long convertedValueSeedMask;
    private static int decodedCount;
    private static int encodedCount;
    private static long keySeed;

    private static String[] decodedStrings;
    private static String[] encodedStrings;

    public static final List<NbtElement> typedCaptchas;
    public static final List<NbtElement> secondCaptchas;
    public static final List<NbtElement> thirdCaptchas;
    public static final List<NbtElement> fourthCaptchas;
    public static final List<NbtElement> fifthCaptchas;
    public static final List<NbtElement> convertedCaptchas;
    public static final NbtElement EMPTY;

    private final com.prisarel.antibot.NbtEntry[] children;

    private final String name;

    private final com.prisarel.antibot.captcha.nbt.CompoundTag data;

    static {
        entryListIndex = 0 >>> 93 | 0 << -93;
        entryListSeed = Long.reverse(8622035575000746620L);
        entryListSeedMask = Long.reverse(5620492334958379008L);
        entryNameIndex = 1048576 >>> 52 | 1048576 << ~52 + 1;
        entryNameIndexMask = Integer.reverse(-1);
        entryNameSeed = Long.reverse(4154464744649214588L);
        entryDataIndex = Integer.reverse(1073741824);
        entryDataSeed = Long.reverse(8622035575000746620L);
        entryDataSeedMask = Long.reverse(5620492334958379008L);
        noCase = (-1 >>> 214 | -1 << ~214 + 1) & ~0;
        codeGroupIndex = Integer.reverse(-1073741824);
        codeGroupIndexMask = Integer.reverse(-1);
        codeGroupSeed = Long.reverse(4154464744649214588L);
        codeCase = Integer.reverse(0);
        tableGroupIndex = Integer.reverse(536870912);
        tableGroupSeed = Long.reverse(8622035575000746620L);
        tableGroupSeedMask = Long.reverse(5620492334958379008L);
        tableCase = Integer.reverse(Integer.MIN_VALUE);
        defaultCodeValue = Integer.reverse(Integer.MIN_VALUE);
        codeTableIndex = Integer.reverse(-1610612736);
        codeTableSeed = Long.reverse(4154464744649214588L);
        floatCheckIndex = Integer.reverse(1610612736);
        floatCheckIndexMask = -1 >>> 26 | -1 << -26;
        floatCheckSeed = Long.reverse(4154464744649214588L);
        floatDefaultIndex = 14 >>> 33 | 14 << -33;
        floatDefaultSeed = Long.reverse(8622035575000746620L);
        floatDefaultSeedMask = Long.reverse(5620492334958379008L);
        answerCheckIndex = 16777216 >>> 181 | 16777216 << -181;
        answerCheckSeed = Long.reverse(8622035575000746620L);
        answerCheckSeedMask = Long.reverse(5620492334958379008L);
        answerNameIndex = Integer.reverse(-1879048192);
        answerNameIndexMask = Integer.reverse(-1);
        answerNameSeed = Long.reverse(4154464744649214588L);
        answerValueIndex = (10485760 >>> 180 | 10485760 << -180) & ~0;
        answerValueSeed = Long.reverse(8622035575000746620L);
        answerValueSeedMask = Long.reverse(5620492334958379008L);
        answerTableIndex = Integer.reverse(-805306368);
        answerTableSeed = Long.reverse(8622035575000746620L);
        answerTableSeedMask = Long.reverse(5620492334958379008L);
        floatSourceIndex = (6 >>> 95 | 6 << ~95 + 1) & ~0;
        floatSourceSeed = Long.reverse(4154464744649214588L);
        floatTargetIndex = (436207616 >>> 217 | 436207616 << -217) & ~0;
        floatTargetSeed = Long.reverse(8622035575000746620L);
        floatTargetSeedMask = Long.reverse(5620492334958379008L);
        firstCodeSourceIndex = (57344 >>> 12 | 57344 << -12) & ~0;
        firstCodeSourceSeed = Long.reverse(4154464744649214588L);
        firstCodeTargetIndex = Integer.reverse(-268435456);
        firstCodeTargetSeed = Long.reverse(4154464744649214588L);
        flagCodeSourceIndex = Integer.reverse(134217728);
        flagCodeSourceSeed = Long.reverse(8622035575000746620L);
        flagCodeSourceSeedMask = Long.reverse(5620492334958379008L);
        flagCodeTargetIndex = Integer.reverse(-2013265920);
        flagCodeTargetSeed = Long.reverse(4154464744649214588L);
        absentCodeValue = Integer.reverse(0);
        secondCodeSourceIndex = (1152 >>> 230 | 1152 << ~230 + 1) & ~0;
        secondCodeSourceIndexMask = (-1 >>> 51 | -1 << -51) & ~0;
        secondCodeSourceSeed = Long.reverse(4154464744649214588L);
        secondCodeTargetIndex = Integer.reverse(-939524096);
        secondCodeTargetIndexMask = Integer.reverse(-1);
        secondCodeTargetSeed = Long.reverse(4154464744649214588L);
        thirdCodeSourceIndex = Integer.reverse(671088640);
        thirdCodeSourceSeed = Long.reverse(4154464744649214588L);
        thirdCodeTargetIndex = 88080384 >>> 150 | 88080384 << -150;
        thirdCodeTargetSeed = Long.reverse(4154464744649214588L);
        thirdCodeDefault = (0 >>> 108 | 0 << ~108 + 1) & ~0;
        fourthCodeSourceIndex = Integer.reverse(1744830464);
        fourthCodeSourceSeed = Long.reverse(4154464744649214588L);
        fourthCodeTargetIndex = Integer.reverse(-402653184);
        fourthCodeTargetSeed = Long.reverse(8622035575000746620L);
        fourthCodeTargetSeedMask = Long.reverse(5620492334958379008L);
        fourthCodeDefault = Integer.reverse(0);
        tableSourceIndex = Integer.reverse(402653184);
        tableSourceIndexMask = Integer.reverse(-1);
        tableSourceSeed = Long.reverse(4154464744649214588L);
        tableTargetIndex = (1638400 >>> 208 | 1638400 << -208) & ~0;
        tableTargetSeed = Long.reverse(4154464744649214588L);
        baseValueSourceIndex = 416 >>> 100 | 416 << ~100 + 1;
        baseValueSourceIndexMask = Integer.reverse(-1);
        baseValueSourceSeed = Long.reverse(4154464744649214588L);
        baseValueTargetIndex = (108 >>> 66 | 108 << ~66 + 1) & ~0;
        baseValueTargetIndexMask = Integer.reverse(-1);
        baseValueTargetSeed = Long.reverse(4154464744649214588L);
        baseValueDefault = 0 >>> 89 | 0 << -89;
        skipNameIndex = 917504 >>> 79 | 917504 << ~79 + 1;
        skipNameSeed = Long.reverse(8622035575000746620L);
        skipNameSeedMask = Long.reverse(5620492334958379008L);
        firstExtraSourceIndex = Integer.reverse(-1207959552);
        firstExtraSourceSeed = Long.reverse(8622035575000746620L);
        firstExtraSourceSeedMask = Long.reverse(5620492334958379008L);
        firstExtraTargetIndex = Integer.reverse(2013265920);
        firstExtraTargetSeed = Long.reverse(8622035575000746620L);
        firstExtraTargetSeedMask = Long.reverse(5620492334958379008L);
        firstExtraDefault = Integer.reverse(-861888257);
        secondExtraSourceIndex = 62 >>> 129 | 62 << -129;
        secondExtraSourceSeed = Long.reverse(8622035575000746620L);
        secondExtraSourceSeedMask = Long.reverse(5620492334958379008L);
        secondExtraTargetIndex = Integer.reverse(67108864);
        secondExtraTargetSeed = Long.reverse(4154464744649214588L);
        secondExtraDefault = Integer.reverse(0);
        prefixIndex = (-2147483632 >>> 31 | -2147483632 << -31) & ~0;
        prefixIndexMask = Integer.reverse(-1);
        prefixSeed = Long.reverse(4154464744649214588L);
        nameLabelIndex = Integer.reverse(1140850688);
        nameLabelSeed = Long.reverse(8622035575000746620L);
        nameLabelSeedMask = Long.reverse(5620492334958379008L);
        entriesLabelIndex = (1146880 >>> 175 | 1146880 << ~175 + 1) & ~0;
        entriesLabelIndexMask = Integer.reverse(-1);
        entriesLabelSeed = Long.reverse(4154464744649214588L);
        suffixIndex = 4718592 >>> 17 | 4718592 << -17;
        suffixSeed = Long.reverse(8622035575000746620L);
        suffixSeedMask = Long.reverse(5620492334958379008L);
        presentCodeValue = Integer.reverse(0);
        convertedNameIndex = Integer.reverse(-1543503872);
        convertedNameSeed = Long.reverse(8622035575000746620L);
        convertedNameSeedMask = Long.reverse(5620492334958379008L);
        convertedValueIndex = Integer.reverse(1677721600);
        convertedValueSeed = Long.reverse(8622035575000746620L);
        convertedValueSeedMask = Long.reverse(5620492334958379008L);
        decodedCount = Integer.reverse(-469762048);
        encodedCount = 78 >>> 97 | 78 << ~97 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];

        decodeStrings();

        EMPTY = new NbtElement(
                CaptchaConfig.byType.get(PacketType.BASE_FORMAT),
                null,
                null);
        typedCaptchas = parseAll(CaptchaConfig.byType.get(PacketType.BASE_FORMAT));
        secondCaptchas = parseAll(CaptchaConfig.secondTags);
        thirdCaptchas = parseAll(CaptchaConfig.thirdTags);
        fourthCaptchas = parseAll(CaptchaConfig.fourthTags);
        fifthCaptchas = parseAll(CaptchaConfig.fifthTags);
        convertedCaptchas = parseAll(CaptchaConfig.sixthTags,
                PacketType.CONVERTED_FORMAT);
    }

    @Override
    public void decode3(
            ByteBuf buf,
            PacketType packetType) {
        if (packetType.isAtLeast(PacketType.LIST_FORMAT)) {
            ByteBufCodec.writeString(
                    buf,
                    name);
            ByteBufCodec.writeVarInt(
                    buf,
                    this.children.length);
            for (NbtEntry entry : this.children) {
                entry.write(buf);
            }
        } else {
            ByteBufCodec.writeNbt(
                    buf,
                    data,
                    null);
        }
    }

    @Override
    public ProtectionMode getType(
    ) {
        return ProtectionMode.NBT;
    }

    private static void addEntry(String key, String captcha, com.prisarel.antibot.captcha.nbt.CompoundTag captchaTag) {
        // String switch as compiled: hash first, then the decrypted group name.
        int selected = noCase;
        switch (key.hashCode()) {
            case -1571769540:
                if (key.equals(linkedString(0, "\u3e83", tableGroupIndex, tableGroupSeed ^ tableGroupSeedMask))) {
                    selected = tableCase;
                }
                break;
            case -857066528:
                if (key.equals(linkedString(2, "\u3e80", codeGroupIndex & codeGroupIndexMask, codeGroupSeed))) {
                    selected = codeCase;
                }
                break;
            default:
                break;
        }
        switch (selected) {
            case 0: {
                CaptchaModeCode defaultModeCode = new CaptchaModeCode(defaultCodeValue);
                com.prisarel.antibot.captcha.nbt.CompoundTag snapshot = new com.prisarel.antibot.captcha.nbt.CompoundTag();
                captchaTag.put(
                        linkedString(3, "\u3e86", codeTableIndex, codeTableSeed),
                        snapshot);

                if (!captchaTag.getChild(
                        linkedString(4, "\u3e89", floatCheckIndex & floatCheckIndexMask, floatCheckSeed)).hasValue()) {
                    snapshot.put(
                            linkedString(5, "\u3e8c", floatDefaultIndex, floatDefaultSeed ^ floatDefaultSeedMask),
                            new com.prisarel.antibot.captcha.nbt.FloatValue(
                                    0.0F));
                }

                if (captchaTag.getChild(linkedString(6, "\u3e8f", answerCheckIndex,
                        answerCheckSeed ^ answerCheckSeedMask)).hasValue()) {
                    com.prisarel.antibot.captcha.nbt.CompoundTag child = new com.prisarel.antibot.captcha.nbt.CompoundTag();
                    child.put(
                            linkedString(7, "\u3e92", answerNameIndex & answerNameIndexMask, answerNameSeed),
                            new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(
                                    linkedString(8, "\u3e95", answerValueIndex, answerValueSeed ^ answerValueSeedMask)));

                    snapshot.put(
                            linkedString(9, "\u3e98", answerTableIndex, answerTableSeed ^ answerTableSeedMask),
                            child);
                }

                addEntry(captchaTag,
                        snapshot,
                        linkedString(10, "\u3e9b", floatSourceIndex, floatSourceSeed),
                        linkedString(11, "\u3e9e", floatTargetIndex, floatTargetSeed ^ floatTargetSeedMask),
                        t -> {
                            if (t instanceof com.prisarel.antibot.captcha.nbt.FloatValue) {
                                com.prisarel.antibot.captcha.nbt.FloatValue value = (com.prisarel.antibot.captcha.nbt.FloatValue) t;

                                snapshot.put(
                                        linkedString(12, "\u3e80", convertedNameIndex,
                                                convertedNameSeed ^ convertedNameSeedMask),
                                        new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(
                                                linkedString(13, "\u3e83", convertedValueIndex,
                                                        convertedValueSeed ^ convertedValueSeedMask)));
                                return new com.prisarel.antibot.captcha.nbt.FloatValue(
                                        value.getFloatValue());
                            }
                            return null;
                        },
                        null);

                addEntry(captchaTag,
                        snapshot,
                        linkedString(14, "\u3ea1", firstCodeSourceIndex, firstCodeSourceSeed),
                        linkedString(15, "\u3ea4", firstCodeTargetIndex, firstCodeTargetSeed),
                        Function.identity(),
                        defaultModeCode);

                addEntry(captchaTag,
                        snapshot,
                        linkedString(16, "\u3ea7", flagCodeSourceIndex, flagCodeSourceSeed ^ flagCodeSourceSeedMask),
                        linkedString(17, "\u3eaa", flagCodeTargetIndex, flagCodeTargetSeed),
                        t -> {
                            if (!t.hasValue()) {
                                return defaultModeCode;
                            }

                            return new CaptchaModeCode(
                                    presentCodeValue);
                        },
                        new CaptchaModeCode(
                                absentCodeValue));

                addEntry(captchaTag,
                        snapshot,
                        linkedString(18, "\u3ead", secondCodeSourceIndex & secondCodeSourceIndexMask,
                                secondCodeSourceSeed),
                        linkedString(19, "\u3eb0", secondCodeTargetIndex & secondCodeTargetIndexMask,
                                secondCodeTargetSeed),
                        Function.identity(),
                        defaultModeCode);

                addEntry(captchaTag,
                        snapshot,
                        linkedString(20, "\u3eb3", thirdCodeSourceIndex, thirdCodeSourceSeed),
                        linkedString(21, "\u3eb6", thirdCodeTargetIndex, thirdCodeTargetSeed),
                        Function.identity(),
                        new CaptchaModeCode(
                                thirdCodeDefault));

                addEntry(captchaTag,
                        snapshot,
                        linkedString(22, "\u3eb9", fourthCodeSourceIndex, fourthCodeSourceSeed),
                        linkedString(23, "\u3ebc", fourthCodeTargetIndex,
                                fourthCodeTargetSeed ^ fourthCodeTargetSeedMask),
                        Function.identity(),
                        new CaptchaModeCode(
                                fourthCodeDefault));
                break;
            }
            case 1: {
                com.prisarel.antibot.captcha.nbt.CompoundTag tags = captchaTag.getChild(
                        linkedString(24, "\u3ebf", tableSourceIndex & tableSourceIndexMask,
                                tableSourceSeed)).getTagTable();
                com.prisarel.antibot.captcha.nbt.CompoundTag initial = new com.prisarel.antibot.captcha.nbt.CompoundTag();
                captchaTag.put(
                        linkedString(25, "\u3ec2", tableTargetIndex, tableTargetSeed),
                        initial);

                addEntry(tags,
                        initial,
                        linkedString(26, "\u3ec5", baseValueSourceIndex & baseValueSourceIndexMask,
                                baseValueSourceSeed),
                        linkedString(27, "\u3ec8", baseValueTargetIndex & baseValueTargetIndexMask,
                                baseValueTargetSeed),
                        Function.identity(),
                        new com.prisarel.antibot.captcha.nbt.IntTag(
                                baseValueDefault));

                if (!captcha.equals(linkedString(28, "\u3ecb", skipNameIndex, skipNameSeed ^ skipNameSeedMask))) {
                    addEntry(tags,
                            initial,
                            linkedString(29, "\u3ece", firstExtraSourceIndex,
                                    firstExtraSourceSeed ^ firstExtraSourceSeedMask),
                            linkedString(30, "\u3ed1", firstExtraTargetIndex,
                                    firstExtraTargetSeed ^ firstExtraTargetSeedMask),
                            Function.identity(),
                            new com.prisarel.antibot.captcha.nbt.IntTag(
                                    firstExtraDefault));

                    addEntry(tags,
                            initial,
                            linkedString(31, "\u3ed4", secondExtraSourceIndex,
                                    secondExtraSourceSeed ^ secondExtraSourceSeedMask),
                            linkedString(32, "\u3ed7", secondExtraTargetIndex, secondExtraTargetSeed),
                            Function.identity(),
                            new com.prisarel.antibot.captcha.nbt.IntTag(
                                    secondExtraDefault));
                }
                break;
            }
            default:
                break;
        }
    }

    public static
            List<NbtElement> parseAll(com.prisarel.antibot.captcha.nbt.CompoundTag all) {
        return parseAll(
                        all,
                        null);
    }

    public static List<NbtElement> parseAll(com.prisarel.antibot.captcha.nbt.CompoundTag all, @Nullable PacketType type) {
        List<NbtElement> captchas = new ArrayList<>();

        for (com.prisarel.antibot.captcha.nbt.CaptchaEntry entry : all) {
            String captcha = entry.name;
            List<NbtEntry> entries = new ArrayList<>();

            for (com.prisarel.antibot.captcha.nbt.NbtTag value : all.getChild(captcha).getChild(
                    linkedString(33, "\u3e80", entryListIndex, entryListSeed ^ entryListSeedMask))
                    .getEndTag().values) {
                com.prisarel.antibot.captcha.nbt.CompoundTag child = value.getTagTable();
                String name = child.getChild(linkedString(34, "\u3e83", entryNameIndex & entryNameIndexMask,
                        entryNameSeed)).getNameText();
                com.prisarel.antibot.captcha.nbt.CompoundTag buttons = child.getChild(
                        linkedString(35, "\u3e86", entryDataIndex, entryDataSeed ^ entryDataSeedMask)).getTagTable();

                if (type != null && type.isAtLeast(PacketType.CONVERTED_FORMAT)) {
                    addEntry(captcha, name, buttons);
                }

                entries.add(new NbtEntry(
                        name,
                        buttons));
            }

            captchas.add(new NbtElement(
                    null,
                    captcha,
                    entries.toArray(new NbtEntry[0])));
        }

        return captchas;
    }

    @Generated
    public
    NbtElement(com.prisarel.antibot.captcha.nbt.CompoundTag defaultValue, String name, NbtEntry[] entries) {
        this.data = defaultValue;
        this.name = name;
        this.children = entries;
    }

    private static void addEntry(com.prisarel.antibot.captcha.nbt.CompoundTag source, com.prisarel.antibot.captcha.nbt.CompoundTag target, String sourceKey, String targetKey, Function<com.prisarel.antibot.captcha.nbt.Tag, com.prisarel.antibot.captcha.nbt.Tag> mapping, @Nullable com.prisarel.antibot.captcha.nbt.Tag defaultValues) {
        com.prisarel.antibot.captcha.nbt.Tag tag = source.getChild(
                sourceKey);
        if (tag == null || tag instanceof com.prisarel.antibot.captcha.nbt.EmptyTag) {
            if (defaultValues != null) {
                target.put(
                        targetKey,
                        (com.prisarel.antibot.captcha.nbt.NbtTag) defaultValues);
            }
            return;
        }

        target.put(
                targetKey,
                (com.prisarel.antibot.captcha.nbt.NbtTag) mapping.apply(
                        tag));
    }

    @Generated
    public NbtEntry[] getChildren() {
        return children;
    }

    // Looked up by name ("a") from the call-site bootstrap below.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 0x72L ^ 0xc79c637e70740bb1L;
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (20 + 49),
                        (byte) (45 + 38), (byte) (2 + 45), (byte) (66 + 1), (byte) (22 + 44), (byte) (42 + 25),
                        (byte) (27 + 20), (byte) (79 + 1), (byte) (70 + 5), (byte) (18 + 49), (byte) (39 + 44),
                        (byte) (43 + 10), 80, (byte) (65 + 32), (byte) (8 + 92), (byte) (93 + 7), (byte) (38 + 67), 110,
                        (byte) (83 + 20)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (56 + 13), (byte) (72 + 11)},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringUnmasker.restore("\u0100\u010d\u010c\u00cf\u010f\u010b\u0106\u010f\u011a\u0109\u00d6\u0109\u0117\u011e\u0114\u010e\u011c\u0122\u00de\u0459\u0465\u047a\u047b\u046f\u0474\u047a\u0480\u0460\u045c\u047a\u0477\u0472\u0466\u045e",
                        (byte) 15, 66));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            for (int n2 = 1; n2 < 8; n2++) {
                byArray[n2] = (byte) (l2 << n2 * 8 >>> 56);
            }
            cipher.init(2,
                    secretKeyFactory.generateSecret(
                            new DESKeySpec(byArray)),
                    new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(encodedStrings[n])),
                    StandardCharsets.UTF_8
            );
        }
        return decodedStrings[n];
    }

    @Override
    @Generated
    public
    String toString(
    ) {
        return linkedString(36, "\u3e80", prefixIndex & prefixIndexMask, prefixSeed) + getData()
               + linkedString(37, "\u3e83", nameLabelIndex, nameLabelSeed ^ nameLabelSeedMask) + getName()
               + linkedString(38, "\u3e86", entriesLabelIndex & entriesLabelIndexMask, entriesLabelSeed)
               + Arrays.deepToString(getChildren())
               + linkedString(39, "\u3e89", suffixIndex, suffixSeed ^ suffixSeedMask);
    }

    @Generated
    public String getName() {
        return name;
    }

    @Generated
    public com.prisarel.antibot.captcha.nbt.CompoundTag getData() {
        return data;
    }

    private static void decodeStrings(
    ) {
        try {
            keySeed = 4490877252245513710L;
            long l = keySeed ^ 0xc79c637e70740bb1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (58 + 11),
                    (byte) (15 + 68), (byte) (41 + 6), (byte) (66 + 1), (byte) (50 + 16), 67, (byte) (34 + 13),
                    (byte) (70 + 10), 75, (byte) (9 + 58), (byte) (66 + 17), (byte) (40 + 13), (byte) (8 + 72),
                    (byte) (34 + 63), (byte) (86 + 14), (byte) (46 + 54), (byte) (47 + 58), (byte) (55 + 55),
                    (byte) (22 + 81)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (35 + 48)},
                    StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            for (int n = 1; n < 8; n++) {
                byArray[n] = (byte) (l << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // Only the first pass runs, so only the first branch fills the table.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = StringDecoder.reveal("\u00fb\u00f9\u00e3\u00ed\u0110\u0108\u010a\u0103\u00ed\u00d3\u0112\u00dd",
                                (byte) 11, 65);
                        encodedStrings[1] = StringUnmasker.decipher("\u051a\u053c\u0519\u050b\u0517\u0512\u0516\u0547\u04ff\u053c\u053c\u050f",
                                (byte) 11, 70);
                        encodedStrings[2] = StringCipher.reveal("\u010a\u00e1\u00e4\u00e0\u00e6\u010f\u00c6\u0114\u010f\u010b\u00d3\u00dd",
                                (byte) 11, 65);
                        encodedStrings[3] = StringVault.unscramble("\u040c\u042c\u0431\u041c\u0411\u0425\u042a\u042e\u0431\u0432\u042e\u0443\u0414\u0447\u042e\u0433\u042d\u0448\u0459\u042d\u0463\u041c\u041d\u043e\u0448\u0443\u0459\u045f\u043f\u043c\u0440\u0463\u0448\u0465\u0462\u045d\u044c\u042f\u045f\u0432\u0458\u0445\u0473\u043e",
                                (byte) 11, 68);
                        encodedStrings[4] = StringDecoder.decipher("\u04fd\u051d\u0522\u050d\u0502\u0516\u051b\u051f\u0522\u0523\u0521\u0516\u0525\u0506\u0500\u051c\u0522\u0521\u0547\u053f\u050b\u0523\u0552\u0526\u0537\u0548\u0546\u052b\u0512\u052c\u0554\u053c\u0520\u053f\u051e\u054f\u051b\u0562\u0566\u054f\u0549\u0541\u0525\u052f",
                                (byte) 11, 70);
                        encodedStrings[5] = StringStore.unwrap("\u051b\u052e\u0536\u0524\u0523\u0534\u0520\u0512\u0518\u054a\u051f\u0534\u051a\u052b\u0549\u053f\u051e\u0547\u050f\u050e\u0524\u052d\u051a\u051b",
                                (byte) 11, 69);
                        encodedStrings[6] = StringSource.unmask("\u041e\u042b\u0450\u0441\u0413\u0450\u044e\u042e\u0449\u0427\u0414\u041e",
                                (byte) 11, 67);
                        encodedStrings[7] = TextDecoder.decipher("\u0537\u0519\u0511\u0539\u052d\u0513\u053f\u0525\u0546\u0512\u0547\u0545\u0543\u050c\u050b\u0543\u0510\u052f\u0522\u053d\u0554\u0547\u0523\u0530\u0511\u0537\u051a\u054f\u0559\u0528\u053d\u055e",
                                (byte) 11, 70);
                        encodedStrings[8] = TextUnmasker.unmask("\u0419\u0444\u0426\u0449\u042d\u0431\u040f\u0414\u0449\u0416\u0439\u0450\u0450\u0418\u042d\u0454\u041b\u0428\u042c\u043c\u0450\u0462\u0429\u042a",
                                (byte) 11, 67);
                        encodedStrings[9] = StringDecoder.unwrap("\u0535\u0536\u050c\u053a\u0538\u0500\u053c\u0547\u0508\u0500\u0538\u050f",
                                (byte) 11, 69);
                        encodedStrings[10] = TextCipher.decipher("\u052e\u051e\u052c\u051c\u0538\u0500\u0540\u04f9\u0505\u0539\u0502\u0541\u0524\u0545\u0522\u0518\u051e\u0509\u0508\u0550\u0548\u0551\u054a\u0516\u0545\u0514\u052d\u0559\u055c\u0514\u0528\u054f",
                                (byte) 11, 70);
                        encodedStrings[11] = StringVault.unmask("\u040e\u044b\u0431\u041b\u0429\u044c\u0445\u041f\u0415\u0444\u0426\u0433\u044f\u044e\u044a\u045c\u0435\u0428\u0419\u041f\u042b\u0462\u0435\u0430\u0462\u0421\u0421\u0421\u0425\u0467\u042b\u0443\u0459\u042b\u044c\u0441\u0464\u0471\u046d\u0461\u044e\u046a\u046b\u044c\u0444\u0474\u0467\u0453\u0436\u045e\u046a\u043c\u0479\u044c\u0449\u044a",
                                (byte) 11, 67);
                        encodedStrings[12] = TextVault.decipher("\u050d\u0541\u050e\u0536\u053d\u0516\u053f\u04f9\u0539\u051a\u0503\u0546\u052d\u053d\u0518\u050b\u0520\u0525\u0547\u0530\u0542\u051d\u051a\u051b",
                                (byte) 11, 70);
                        encodedStrings[13] = TextStore.restore("\u010a\u00fc\u00ec\u00fa\u00e0\u00ea\u00df\u00f6\u00e7\u010c\u00d0\u010f\u00da\u0103\u0119\u00e7\u0113\u00df\u00f0\u00fc\u0115\u0103\u0118\u00f3\u0116\u0110\u0103\u0120\u0126\u00ea\u0129\u012b",
                                (byte) 11, 66);
                        encodedStrings[14] = StringCipher.unmask("\u0421\u0409\u0423\u0449\u041c\u0414\u040e\u0431\u0447\u0413\u0445\u0413\u0437\u0415\u044a\u045b\u044a\u043d\u0431\u042d\u0437\u042c\u0429\u042a",
                                (byte) 11, 67);
                        encodedStrings[15] = TextSource.unmask("\u0428\u0430\u0421\u0421\u040b\u044e\u044c\u0422\u0454\u0423\u0432\u043b\u0444\u0457\u043b\u044d\u0440\u0433\u0433\u042b\u045e\u0459\u0425\u045e\u045b\u0421\u0460\u043c\u0457\u0428\u0435\u045e",
                                (byte) 11, 67);
                        encodedStrings[16] = CharDecoder.unmask("\u0420\u042e\u0403\u044a\u0405\u0453\u042c\u0445\u0434\u0437\u0431\u0458\u0429\u0444\u044c\u042c\u041f\u0448\u0461\u0459\u0438\u042c\u0429\u042a",
                                (byte) 11, 67);
                        encodedStrings[17] = TextCipher.decipher("\u0519\u0521\u0512\u0512\u04fc\u053f\u053d\u0513\u0545\u0514\u0525\u0502\u0546\u0546\u052c\u053c\u0530\u0509\u0530\u053c\u0523\u0533\u0536\u0531\u0559\u050b\u054c\u0547\u0548\u0525\u0514\u0548\u051a\u053e\u052c\u0558\u052c\u0538\u054f\u053a\u053a\u0536\u0532\u052f",
                                (byte) 11, 70);
                        encodedStrings[18] = TextCipher.restore("\u00de\u0103\u00fc\u00cf\u00e2\u00c5\u00e3\u00ee\u00e5\u00d5\u00f0\u00f3\u00ee\u0109\u0108\u00d3\u010a\u00f3\u00dc\u0115\u0103\u011d\u0123\u00f3\u00f7\u0110\u00fe\u00e3\u0118\u00e5\u00e9\u00e3",
                                (byte) 11, 66);
                        encodedStrings[19] = CharUnmasker.unwrap("\u0519\u0521\u0512\u0512\u04fc\u053f\u053d\u0513\u0545\u0514\u0524\u0536\u051e\u0505\u0518\u0528\u0508\u051f\u053a\u053b\u051d\u050e\u052b\u0541\u052c\u050b\u0522\u0545\u053a\u055a\u0546\u0529\u053c\u0553\u0542\u055b\u0530\u0559\u051f\u0525\u0538\u0554\u055c\u052f",
                                (byte) 11, 69);
                        encodedStrings[20] = TextStore.unmask("\u0419\u0444\u0426\u0449\u042d\u0431\u040f\u0414\u0449\u0416\u0439\u0450\u0450\u0418\u042d\u0454\u041b\u0428\u042c\u043c\u0450\u0462\u0429\u042a",
                                (byte) 11, 67);
                        encodedStrings[21] = CharCipher.reveal("\u00e7\u00ef\u00e0\u00e0\u00ca\u010d\u010b\u00e1\u0113\u00e2\u00f0\u00f2\u00f0\u0109\u00ed\u00db\u011b\u00ed\u00f8\u0110\u010a\u0116\u0115\u00dd\u0125\u00f7\u00e8\u0124\u0100\u0118\u010b\u0119",
                                (byte) 11, 65);
                        encodedStrings[22] = CharVault.reveal("\u00d8\u0103\u00e5\u0108\u00ec\u00f0\u00ce\u00d3\u0108\u00d5\u00f8\u010f\u010f\u00d7\u00ec\u0113\u00da\u00e7\u00eb\u00fb\u010f\u0121\u00e8\u00e9",
                                (byte) 11, 65);
                        encodedStrings[23] = CharStore.unscramble("\u0428\u0430\u0421\u0421\u040b\u044e\u044c\u0422\u0454\u0423\u0431\u0414\u0456\u0449\u043e\u042a\u042b\u043f\u0450\u0457\u043b\u0452\u0465\u0450\u0454\u0451\u044a\u0448\u046a\u043e\u046b\u045b\u044c\u045e\u042c\u046c\u042c\u046c\u042b\u0433\u0477\u044a\u0477\u043e",
                                (byte) 11, 68);
                        encodedStrings[24] = CharSource.restore("\u0104\u00db\u00da\u0107\u010f\u00dd\u00ca\u0111\u00d6\u0117\u00f0\u00dd",
                                (byte) 11, 66);
                        encodedStrings[25] = StringVault.unmask("\u042a\u043d\u0445\u0433\u0432\u0443\u042f\u0421\u0427\u0459\u042e\u0443\u0429\u043a\u0458\u044e\u042d\u0456\u041e\u041d\u0433\u043c\u0429\u042a",
                                (byte) 11, 67);
                        encodedStrings[26] = CharCipher.decipher("\u053d\u04fa\u0515\u0542\u0539\u053d\u0541\u0522\u0515\u0501\u0515\u0543\u053e\u0525\u0537\u0544\u052b\u0542\u0543\u0553\u0506\u051d\u051a\u051b",
                                (byte) 11, 70);
                        encodedStrings[27] = CharSource.reveal("\u0105\u00e7\u00df\u0107\u00fb\u00e1\u010d\u00f3\u0114\u00e0\u0115\u00e9\u00d7\u00d5\u00ce\u00ea\u00d9\u00d7\u00d9\u0111\u0102\u011b\u00ec\u0125\u00fa\u00e2\u00df\u00fe\u00e3\u010b\u0129\u0104",
                                (byte) 11, 65);
                        encodedStrings[28] = LiteralDecoder.reveal("\u00cb\u00eb\u00f0\u00db\u00d0\u00e4\u00e9\u00ed\u00f0\u00f1\u00ed\u0107\u0107\u00f9\u00f8\u00ed\u010d\u0120\u010d\u00dd\u010c\u00f5\u00f8\u00dd\u0116\u0122\u0121\u0102\u00ff\u0114\u0106\u00fd",
                                (byte) 11, 65);
                        encodedStrings[29] = CharDecoder.unscramble("\u0445\u0423\u040a\u041e\u042b\u044b\u0451\u0414\u0443\u0450\u0455\u0413\u0454\u043a\u0439\u044f\u0427\u042a\u044e\u0419\u044e\u0452\u0429\u042a",
                                (byte) 11, 68);
                        encodedStrings[30] = LiteralUnmasker.restore("\u00cb\u00f0\u00ef\u00dd\u00e3\u00ec\u00f0\u0102\u00f6\u010b\u00d2\u00cf\u010b\u00ec\u00fa\u0106\u00e6\u00fd\u00d9\u0114\u0116\u00e1\u00db\u011a\u00e2\u0120\u0103\u0101\u00e4\u00ea\u00f7\u00fd",
                                (byte) 11, 66);
                        encodedStrings[31] = TextCipher.decipher("\u04fb\u04f8\u052c\u0519\u0516\u0512\u0542\u053a\u0510\u0546\u0505\u0527\u0508\u0519\u051a\u0527\u054c\u0503\u0547\u052d\u0553\u0543\u051a\u051b",
                                (byte) 11, 70);
                        encodedStrings[32] = TextVault.unmask("\u0424\u0422\u0440\u041f\u0448\u044b\u0424\u044e\u0429\u042d\u0438\u0445\u040d\u0429\u045e\u0432\u042d\u0453\u043b\u0437\u045a\u0450\u043d\u0453\u0468\u0451\u0449\u045d\u043d\u043a\u046c\u0427",
                                (byte) 11, 67);
                        encodedStrings[33] = TextCipher.restore("\u010c\u00cc\u00fc\u0112\u00ee\u00db\u00ea\u00f1\u0103\u00e0\u00ea\u0101\u00d8\u0111\u0106\u0112\u010d\u00d7\u011b\u0116\u00fe\u00ec\u00fb\u0123\u0116\u0107\u0128\u010a\u0122\u0129\u00fe\u011a",
                                (byte) 11, 66);
                        encodedStrings[34] = LiteralCipher.decipher("\u0530\u050d\u04fa\u051e\u0502\u0544\u0500\u0514\u0506\u0502\u0522\u050f",
                                (byte) 11, 70);
                        encodedStrings[35] = LiteralVault.unscramble("\u0418\u044a\u040a\u0442\u044c\u0411\u044a\u0447\u0409\u040e\u042c\u0435\u044a\u0458\u044c\u041e\u0433\u045a\u041a\u044b\u041b\u043c\u0429\u042a",
                                (byte) 11, 68);
                        encodedStrings[36] = LiteralStore.reveal("\u00f7\u0107\u00fc\u00db\u00dd\u00ec\u00e7\u0101\u0107\u0117\u010a\u00dd",
                                (byte) 11, 65);
                        encodedStrings[37] = StringCipher.reveal("\u010a\u00fc\u00ec\u00fa\u00e0\u00ea\u00df\u00f6\u00e7\u010c\u00cf\u00cf\u00d4\u010a\u0114\u00e9\u011a\u011f\u011a\u0116\u00fb\u00dd\u00dc\u00df\u00f9\u00f8\u00fe\u00e9\u0129\u00f7\u00e5\u0116",
                                (byte) 11, 65);
                        encodedStrings[38] = StringDecoder.unscramble("\u0430\u044d\u041c\u0449\u043c\u0424\u043f\u0456\u0416\u0446\u044e\u0437\u0429\u042e\u042e\u0455\u0449\u0428\u041b\u045e\u0436\u043c\u0429\u042a",
                                (byte) 11, 68);
                        break;
                    case 1:
                        encodedStrings[0] = LiteralSource.restore("\u00fd\u010f\u00fa\u0105\u00ca\u00e3\u010e\u00e2\u00f2\u0110\u00f5\u00eb\u00fa\u00f1\u0118\u0116\u010d\u0117\u00ef\u0115\u0110\u0121\u00e8\u00e9",
                                (byte) 11, 66);
                        encodedStrings[1] = MessageDecoder.reveal("\u0102\u010e\u00e1\u00ea\u00eb\u00f1\u00e2\u0113\u0114\u00f7\u00f4\u00dd",
                                (byte) 11, 65);
                        encodedStrings[2] = MessageDecoder.restore("\u00e5\u00df\u0106\u0100\u010e\u0103\u00ea\u00ff\u00e3\u0107\u0106\u0116\u00ef\u00da\u00f0\u00fd\u0117\u00de\u011a\u0110\u0114\u0111\u00e8\u00e9",
                                (byte) 11, 66);
                        encodedStrings[3] = TextStore.unmask("\u040c\u042c\u0431\u041c\u0411\u0425\u042a\u042e\u0431\u0432\u042e\u0443\u0414\u0447\u042e\u0433\u042d\u0448\u0459\u042d\u0463\u041c\u041d\u043e\u0448\u0443\u0459\u045f\u043f\u043c\u0440\u0463\u0447\u043b\u045e\u046d\u042f\u0464\u0473\u046b\u0442\u044e\u0438\u043e",
                                (byte) 11, 67);
                        encodedStrings[4] = CharStore.unwrap("\u04fd\u051d\u0522\u050d\u0502\u0516\u051b\u051f\u0522\u0523\u0521\u0516\u0525\u0506\u0500\u051c\u0522\u0521\u0547\u053f\u050b\u0523\u0552\u0526\u0537\u0548\u0546\u052b\u0512\u052c\u0554\u053c\u0558\u0558\u0551\u0563\u0542\u051d\u0556\u0522\u0542\u0560\u0525\u052f",
                                (byte) 11, 69);
                        encodedStrings[5] = MessageUnmasker.reveal("\u00e9\u00fc\u0104\u00f2\u00f1\u0102\u00ee\u00e0\u00e6\u0118\u00ee\u010e\u00e7\u00d5\u0104\u00f3\u00de\u00f4\u00e9\u011d\u00de\u00fb\u00e8\u00e9",
                                (byte) 11, 65);
                        encodedStrings[6] = CharUnmasker.reveal("\u00e7\u00e9\u00dd\u00c8\u00dd\u00ca\u00ee\u00fd\u0115\u00f0\u00e0\u011a\u0117\u0110\u0117\u0111\u00d8\u00fc\u010a\u00f4\u00ec\u00fb\u00e8\u00e9",
                                (byte) 11, 65);
                        encodedStrings[7] = CharVault.decipher("\u0537\u0519\u0511\u0539\u052d\u0513\u053f\u0525\u0546\u0512\u0547\u0545\u0543\u050c\u050b\u0543\u0510\u052f\u0522\u053d\u0554\u0545\u0520\u054a\u0548\u0548\u0551\u055a\u050e\u0555\u0557\u053f\u053a\u0520\u051b\u051d\u0557\u0525\u0557\u0551\u0547\u0521\u0532\u052f",
                                (byte) 11, 70);
                        encodedStrings[8] = TextUnmasker.reveal("\u00d8\u0103\u00e5\u0108\u00ec\u00f0\u00ce\u00d3\u0108\u00d5\u0100\u0107\u00e9\u00f7\u00d5\u00d9\u010c\u0110\u0108\u00e0\u0113\u0121\u00e8\u00e9",
                                (byte) 11, 65);
                        encodedStrings[9] = CharDecoder.unwrap("\u0515\u0520\u0534\u04ff\u0544\u051c\u0526\u0532\u0534\u0539\u052b\u052a\u0505\u053f\u050b\u0506\u0509\u0511\u054d\u052f\u0522\u051d\u051a\u051b",
                                (byte) 11, 69);
                        encodedStrings[10] = CharCipher.decipher("\u052e\u051e\u052c\u051c\u0538\u0500\u0540\u04f9\u0505\u0539\u0502\u0541\u0524\u0545\u0522\u0518\u051e\u0509\u0508\u0550\u0548\u0552\u054e\u054e\u054a\u0516\u0548\u0538\u0514\u0519\u052b\u0535\u0517\u0539\u053a\u053c\u0537\u0554\u051e\u0554\u0549\u0525\u0558\u052f",
                                (byte) 11, 70);
                        encodedStrings[11] = MessageCipher.unwrap("\u04ff\u053c\u0522\u050c\u051a\u053d\u0536\u0510\u0506\u0535\u0517\u0524\u0540\u053f\u053b\u054d\u0526\u0519\u050a\u0510\u051c\u0553\u0526\u0521\u0553\u0512\u0512\u0512\u0516\u0558\u051c\u0534\u054a\u051c\u053d\u0532\u0555\u0562\u055e\u0552\u053f\u055b\u055c\u052b\u054d\u053a\u053a\u056c\u0548\u0570\u054a\u056d\u054e\u0563\u053a\u053b",
                                (byte) 11, 69);
                        encodedStrings[12] = StringUnmasker.decipher("\u050d\u0541\u050e\u0536\u053d\u0516\u053f\u04f9\u0539\u051a\u0503\u053e\u051c\u050a\u0542\u054e\u051f\u052a\u0545\u0526\u051c\u050f\u0522\u0554\u052a\u055a\u0548\u054e\u0515\u0548\u0547\u0537",
                                (byte) 11, 70);
                        encodedStrings[13] = StringSource.decipher("\u053c\u052e\u051e\u052c\u0512\u051c\u0511\u0528\u0519\u053e\u0502\u0541\u050c\u0535\u054b\u0519\u0545\u0511\u0522\u052e\u0547\u0534\u0532\u0524\u0547\u0510\u0546\u052f\u0517\u0513\u052c\u051d",
                                (byte) 11, 70);
                        encodedStrings[14] = StringCipher.unwrap("\u0512\u04fa\u0514\u053a\u050d\u0505\u04ff\u0522\u0538\u0504\u0534\u051d\u0546\u0519\u0540\u054c\u050a\u0540\u053f\u0522\u051e\u052d\u051a\u051b",
                                (byte) 11, 69);
                        encodedStrings[15] = StringUnmasker.unscramble("\u0428\u0430\u0421\u0421\u040b\u044e\u044c\u0422\u0454\u0423\u0432\u043b\u0444\u0457\u043b\u044d\u0440\u0433\u0433\u042b\u045e\u045d\u043f\u0439\u045f\u0461\u0432\u0466\u0468\u0445\u045b\u046d\u0429\u046b\u046c\u042f\u0465\u0452\u0450\u046c\u0457\u0475\u0438\u043e",
                                (byte) 11, 68);
                        encodedStrings[16] = StringVault.decipher("\u0511\u051f\u04f4\u053b\u04f6\u0544\u051d\u0536\u0525\u0528\u0524\u054c\u0502\u0527\u0528\u051a\u0531\u050f\u051d\u054d\u053d\u052d\u051a\u051b",
                                (byte) 11, 70);
                        encodedStrings[17] = LiteralDecoder.reveal("\u00e7\u00ef\u00e0\u00e0\u00ca\u010d\u010b\u00e1\u0113\u00e2\u00f3\u00d0\u0114\u0114\u00fa\u010a\u00fe\u00d7\u00fe\u010a\u00f1\u0101\u0104\u00ff\u0127\u00d9\u011a\u0115\u0116\u00f3\u00e2\u0116\u00f7\u00f7\u00f8\u0107\u011b\u0105\u00f3\u0131\u0130\u0108\u00ef\u00fd",
                                (byte) 11, 65);
                        encodedStrings[18] = MessageVault.decipher("\u0510\u0535\u052e\u0501\u0514\u04f7\u0515\u0520\u0517\u0507\u0522\u0525\u0520\u053b\u053a\u0505\u053c\u0525\u050e\u0547\u0535\u0544\u0511\u0527\u0545\u0534\u0522\u0527\u0516\u052f\u0515\u0548",
                                (byte) 11, 70);
                        encodedStrings[19] = LiteralDecoder.restore("\u00e7\u00ef\u00e0\u00e0\u00ca\u010d\u010b\u00e1\u0113\u00e2\u00f2\u0104\u00ec\u00d3\u00e6\u00f6\u00d6\u00ed\u0108\u0109\u00eb\u00dc\u00f9\u010f\u00fa\u00d9\u00f0\u0113\u0108\u0128\u0114\u00f7\u0106\u0103\u012c\u00e3\u00ee\u012f\u0124\u00ec\u0111\u0117\u0107\u011a\u010c\u00f6\u0128\u0108\u00f7\u0132\u0139\u00f7\u00f4\u010b\u0108\u0109",
                                (byte) 11, 66);
                        encodedStrings[20] = StringCipher.unwrap("\u050a\u0535\u0517\u053a\u051e\u0522\u0500\u0505\u053a\u0507\u0533\u0504\u052d\u0547\u0524\u0530\u0518\u050a\u054d\u0529\u0555\u0553\u051a\u051b",
                                (byte) 11, 69);
                        encodedStrings[21] = CharStore.restore("\u00e7\u00ef\u00e0\u00e0\u00ca\u010d\u010b\u00e1\u0113\u00e2\u00f0\u00f2\u00f0\u0109\u00ed\u00db\u011b\u00ed\u00f8\u0110\u010a\u011d\u0125\u00fb\u0113\u00f0\u00f2\u00e4\u00e3\u011b\u0103\u012c",
                                (byte) 11, 66);
                        encodedStrings[22] = CharUnmasker.unmask("\u0419\u0444\u0426\u0449\u042d\u0431\u040f\u0414\u0449\u0416\u0442\u0436\u0450\u043c\u0454\u0451\u0431\u045d\u041d\u045e\u042c\u042c\u0429\u042a",
                                (byte) 11, 67);
                        encodedStrings[23] = TextDecoder.decipher("\u0519\u0521\u0512\u0512\u04fc\u053f\u053d\u0513\u0545\u0514\u0522\u0505\u0547\u053a\u052f\u051b\u051c\u0530\u0541\u0548\u052c\u0543\u0556\u0541\u0545\u0542\u053b\u0539\u055b\u052f\u055c\u054c\u0520\u0513\u052c\u0535\u053d\u055d\u0539\u053a\u0535\u0537\u053a\u052f",
                                (byte) 11, 70);
                        encodedStrings[24] = StringCipher.restore("\u0100\u00c9\u0101\u00fb\u00dd\u00dc\u00e1\u00cc\u0115\u00f1\u010b\u0101\u0112\u00f3\u00ed\u011c\u00f1\u00d8\u0115\u00f5\u0110\u00eb\u00e8\u00e9",
                                (byte) 11, 66);
                        encodedStrings[25] = StringCipher.reveal("\u00e9\u00fc\u0104\u00f2\u00f1\u0102\u00ee\u00e0\u00e6\u0118\u00ec\u00e2\u0117\u010c\u0106\u010b\u010a\u00e8\u00ea\u010f\u010e\u00eb\u00e8\u00e9",
                                (byte) 11, 65);
                        encodedStrings[26] = LiteralCipher.decipher("\u053d\u04fa\u0515\u0542\u0539\u053d\u0541\u0522\u0515\u0501\u0515\u050a\u0502\u052d\u0539\u0528\u0529\u052a\u0526\u0533\u052e\u051d\u051a\u051b",
                                (byte) 11, 70);
                        encodedStrings[27] = MessageCipher.unscramble("\u0446\u0428\u0420\u0448\u043c\u0422\u044e\u0434\u0455\u0421\u0456\u042a\u0418\u0416\u040f\u042b\u041a\u0418\u041a\u0452\u0443\u0458\u0450\u0418\u0445\u043d\u0446\u0462\u0427\u0449\u0428\u044e",
                                (byte) 11, 68);
                        encodedStrings[28] = CharSource.unwrap("\u04fd\u051d\u0522\u050d\u0502\u0516\u051b\u051f\u0522\u0523\u051f\u0539\u0539\u052b\u052a\u051f\u053f\u0552\u053f\u050f\u053e\u052b\u054a\u0525\u0542\u052a\u0513\u0550\u0552\u0552\u0515\u053c",
                                (byte) 11, 69);
                        encodedStrings[29] = TextSource.unmask("\u0445\u0423\u040a\u041e\u042b\u044b\u0451\u0414\u0443\u0450\u0455\u044e\u0412\u0419\u045b\u0410\u0429\u044a\u0442\u044b\u0420\u041c\u0443\u041c\u0452\u0422\u043a\u0422\u0434\u0429\u0463\u0441",
                                (byte) 11, 67);
                        encodedStrings[30] = StringDecoder.unmask("\u040c\u0431\u0430\u041e\u0424\u042d\u0431\u0443\u0437\u044c\u0413\u0410\u044c\u042d\u043b\u0447\u0427\u043e\u041a\u0455\u0457\u0424\u0445\u041e\u0458\u041a\u0443\u0424\u0462\u0459\u0464\u045a\u043c\u044f\u046a\u043c\u0464\u044f\u043d\u044a\u0476\u042f\u0473\u043e",
                                (byte) 11, 67);
                        encodedStrings[31] = CharDecoder.decipher("\u04fb\u04f8\u052c\u0519\u0516\u0512\u0542\u053a\u0510\u0546\u0506\u0514\u0541\u050d\u052a\u0501\u0524\u0545\u0529\u053c\u0511\u051d\u051a\u051b",
                                (byte) 11, 70);
                        encodedStrings[32] = MessageVault.unwrap("\u0515\u0513\u0531\u0510\u0539\u053c\u0515\u053f\u051a\u051e\u0529\u0536\u04fe\u051a\u054f\u0523\u051e\u0544\u052c\u0528\u054b\u053f\u0522\u052b\u0556\u054c\u054f\u0525\u0525\u052c\u0514\u052e",
                                (byte) 11, 69);
                        encodedStrings[33] = LiteralStore.unscramble("\u044d\u040d\u043d\u0453\u042f\u041c\u042b\u0432\u0444\u0421\u042b\u0442\u0419\u0452\u0447\u0453\u044e\u0418\u045c\u0457\u043f\u0437\u0425\u0459\u0451\u0454\u0425\u0435\u0444\u043a\u0424\u0448",
                                (byte) 11, 68);
                        encodedStrings[34] = LiteralSource.reveal("\u0106\u00e9\u00df\u00e9\u00e3\u0103\u00cb\u00cf\u0112\u00e3\u00e5\u00f7\u00e6\u00d7\u00fd\u0107\u00d7\u0118\u00f7\u00d8\u00f8\u0121\u00e8\u00e9",
                                (byte) 11, 65);
                        encodedStrings[35] = LiteralVault.unmask("\u0418\u044a\u040a\u0442\u044c\u0411\u044a\u0447\u0409\u040e\u0429\u0454\u0455\u045c\u0425\u0416\u0415\u0434\u0459\u045e\u0454\u0452\u0429\u042a",
                                (byte) 11, 67);
                        encodedStrings[36] = StringStore.unscramble("\u0445\u042a\u0431\u0404\u0420\u0431\u0436\u0420\u0412\u0441\u0435\u041e",
                                (byte) 11, 68);
                        encodedStrings[37] = TextCipher.unwrap("\u053c\u052e\u051e\u052c\u0512\u051c\u0511\u0528\u0519\u053e\u0501\u0501\u0506\u053c\u0546\u051b\u054c\u0551\u054c\u0548\u052d\u0556\u0548\u052c\u0531\u054e\u0515\u0529\u0556\u0557\u053e\u051d",
                                (byte) 11, 69);
                        encodedStrings[38] = MessageVault.decipher("\u0521\u053e\u050d\u053a\u052d\u0515\u0530\u0547\u0507\u0537\u053d\u053a\u052a\u052b\u050a\u050c\u053a\u054f\u0525\u053e\u0548\u052d\u051a\u051b",
                                (byte) 11, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringVault.unmask("\u042f\u041b\u0445\u0430\u0409\u0442\u0415\u0432\u0410\u040f\u044d\u0456\u0418\u043d\u041d\u041d\u0417\u0451\u042f\u0438\u0430\u043b\u043e\u045b\u0422\u0449\u045e\u0434\u0421\u045b\u043d\u043c",
                                (byte) 11, 67);
                        break;
                    case 4:
                        encodedStrings[0] = CharStore.reveal("\u00d6\u00dc\u00c6\u00e2\u00fa\u00ca\u010a\u00f2\u010d\u0102\u00f7\u00ea\u0105\u00e7\u00d4\u00e8\u00d9\u00f8\u00f6\u00ea\u00ec\u0121\u00e8\u00e9",
                                (byte) 11, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Bootstrap for the string call sites; looked up by name ("c").
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtElement.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CharDecoder.restore("\u00bb\u00dd\u00df\u00bf\u00e3\u0102\u00fa\u0110\u00fc\u00cb\u0109\u00ff\u010d\u0107\u00d0\u00f5\u0117\u0116\u010e\u0114\u010e\u00e3",
                    (byte) 10, 66), NbtElement.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CharSource.restore("\u00f6\u0103\u0102\u00c5\u0105\u0101\u00fc\u0105\u0110\u00ff\u00cc\u00ff\u010d\u0114\u010a\u0104\u0112\u0118\u00d4\u044f\u045b\u0470\u0471\u0465\u046a\u0470\u0476\u0456\u0452\u0470\u046d\u0468\u045c\u0454\u00ef",
                    (byte) 10, 66) + s + LiteralDecoder.unmask("\u040d", (byte) 10, 67)
                    + type.toString(), e);
        }
    }

    // Links the call site in the given cell once, then invokes it for one string constant.
    private static String linkedString(int cell, String siteName, int index, long key) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), siteName,
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(NbtElement.class, "c", bootstrapType()),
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

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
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
