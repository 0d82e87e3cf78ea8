package com.prisarel.antibot;
import java.util.Collections;
import java.util.List;

import lombok.Generated;

public class AntiBotSettings {
    private final List<SettingEntry> entries;
    private static long indexKeySeedA;
    private static long settingsKeySeedA;
    private static long auxSeed;
    private static long textKeySeed;
    public static com.prisarel.antibot.captcha.nbt.NbtCompound root;
    private static long secondTextValueSeedA;
    private final boolean enabled;
    private static long listKeySeed;
    private static int listKeyIndexB;
    private static long listTextValueSeedB;
    private static int settingsKeyIndex;
    public static com.prisarel.antibot.captcha.nbt.NbtCompound compoundA;
    private static long secondTextKeySeedB;
    private static int secondTextValueIndex;
    private final String label;
    private static int textValueIndexB;
    private static float floatValue;
    private static int textValueIndexA;
    private static int floatKeyIndexB;
    private static int listTextValueIndex;
    private final int index;
    private static long indexKeySeedB;
    private static int listTextKeyIndexA;
    private static long secondTextKeySeedA;
    private static int nestedKeyIndex;
    private static long textValueSeed;
    private static long nameKeySeedA;
    private static int listType;
    private static long nestedKeySeed;
    private static int listTextKeyIndexB;
    private static int textKeyIndexB;
    private static long nameKeySeedB;
    private static long auxSeedB;
    private static int listKeyIndexA;
    private static int indexKeyIndex;
    private static int textKeyIndexA;
    private static int secondTextKeyIndex;
    private final String name;
    private static long floatKeySeed;
    private static int nameKeyIndex;
    private final float amount;
    private static long listTextValueSeedA;
    private static long settingsKeySeedB;
    private static long listTextKeySeed;
    public static com.prisarel.antibot.captcha.nbt.NbtCompound compoundB;
    private static int floatKeyIndexA;
    private static long secondTextValueSeedB;

    public com.prisarel.antibot.captcha.nbt.NbtCompound createCaptcha(NettyCodecContext ctx) {
        com.prisarel.antibot.captcha.nbt.NbtCompound settingsCompound = ctx.isEnabled(NettyCodecContext.flag)
                ? compoundA : compoundB;
        com.prisarel.antibot.captcha.nbt.NbtCompound innerCompound = new com.prisarel.antibot.captcha.nbt.NbtCompound();
        innerCompound.put(decodeTextKey(textKeyIndexA & textKeyIndexB, textKeySeed),
                new com.prisarel.antibot.captcha.nbt.CaptchaCode(decodeTextValue(textValueIndexA & textValueIndexB, textValueSeed)));
        innerCompound.put(decodeSecondTextKey(secondTextKeyIndex, secondTextKeySeedA ^ secondTextKeySeedB),
                new com.prisarel.antibot.captcha.nbt.CaptchaCode(decodeSecondTextValue(secondTextValueIndex, secondTextValueSeedA ^ secondTextValueSeedB)));
        innerCompound.put(decodeFloatKey(floatKeyIndexA & floatKeyIndexB, floatKeySeed),
                new com.prisarel.antibot.captcha.nbt.CaptchaRating(floatValue));
        settingsCompound.put(decodeNestedKey(nestedKeyIndex, nestedKeySeed),
                innerCompound);
        return settingsCompound;
    }

    @Generated
    public float getAmount() {
        return amount;
    }

    @Generated
    public String getLabel() {
        return label;
    }

    public com.prisarel.antibot.captcha.nbt.NbtCompound encode(NettyCodecContext ctx) {
        com.prisarel.antibot.captcha.nbt.NbtCompound inner = new com.prisarel.antibot.captcha.nbt.NbtCompound();
        inner.put(decodeNameKey(nameKeyIndex, nameKeySeedA ^ nameKeySeedB),
                new com.prisarel.antibot.captcha.nbt.CaptchaCode(name));
        inner.put(decodeIndexKey(indexKeyIndex, indexKeySeedA ^ indexKeySeedB),
                new com.prisarel.antibot.captcha.nbt.CaptchaToken(index));
        inner.put(decodeSettingsKey(settingsKeyIndex, settingsKeySeedA ^ settingsKeySeedB),
                buildSettings(ctx));
        com.prisarel.antibot.captcha.nbt.NbtCompound listCompound = new com.prisarel.antibot.captcha.nbt.NbtCompound();
        if (!ctx.hasFlag(NettyCodecContext.mode)) {}
        listCompound.put(decodeListTextKey(listTextKeyIndexA & listTextKeyIndexB, listTextKeySeed),
                new com.prisarel.antibot.captcha.nbt.CaptchaCode(decodeListTextValue(listTextValueIndex, listTextValueSeedA ^ listTextValueSeedB)));
        listCompound.put(decodeListKey(listKeyIndexA & listKeyIndexB, listKeySeed),
                new com.prisarel.antibot.captcha.nbt.ListTag(listType,
                Collections.singletonList(inner)));
        return listCompound;
    }
}
