package com.prisarel.antibot;
import java.util.Collections;
import java.util.List;

import lombok.Generated;

public class CaptchaConfig {
    // Keys and seeds handed to the string decoders below
    private static long seed69B;
    private static long seed80B;
    private static long seed75;
    private static int key88;
    private static int key96;
    private final boolean enabled;
    private static long seed69A;
    private static int key95;
    private static long seed80A;
    private static long seed90;
    private final List<CaptchaOption> entries;
    private static long seed98B;
    private static int key93;
    private static int defaultLevel;
    private final int index;
    private static long seed87;
    private static long seed71;
    private static long seed85B;
    private static int key78A;
    private static long seed79;
    private static long seed70;
    private static long seed82;
    private static long seed92A;
    private static long seed72;
    private static int key81B;
    private static long seed89B;
    private static int key83;
    private static int key80;
    private static int key97;
    private static long seed99;
    private static int otherModeCode;
    private static int key69;
    private static int key90A;
    private static long seed102B;
    private static int key73;
    private static long seed94A;
    private static long seed101A;
    private static long seed73B;
    private static long seed101B;
    private static int key87A;
    private static long seed78;
    private static int key75;
    private static long seed88B;
    private static long seed93B;
    private static long seed86A;
    private static int key82;
    private static long seed92B;
    private static long seed76B;
    private static long seed98A;
    private static int key71A_unused_guard_placeholder_do_not_use;
    private static int questionIntValue;
    private static int key90B;
    private static long seed81;
    private static int key72;
    private static int key76;
    private static int key99;
    private static long seed83B;
    private static long seed97A;
    private static int key94;
    private static long seed83A;
    private static long seed96;
    private static long seed85A;
    private static int key89;
    private static long seed97B;
    private static int key102;
    private static long seed74B;
    private static long seed93A;
    private static long seed100A;
    private static int key87B;
    private static long seed100B;
    private static int matchingModeCode;
    private static long seed91;
    private static long seed88A;
    private static int key79;
    private static long seed94B;
    private static long seed77A;
    private static int key78B;
    private static int key101;
    private static int key74;
    private static int key85;
    private static int key81A;
    private static int listElementType;
    private static long seed102A;
    private static int key92;
    private static long extraSeed;
    private static long seed89A;
    private static long seed76A;
    private static int key86;
    private static long seed95B;
    private static long seed77B;
    private static long seed86B;
    private static long seed74A;
    private static int key77;
    private static long seed95A;
    private static long seed84;
    private static int key71A;
    private static int key70;
    private static int key98;
    private static int key84;
    private static int key100;
    private static long seed73A;
    private static int key71B;
    private static int key91;

    public com.prisarel.antibot.captcha.nbt.CompoundTag buildCaptchaSequence(PacketType packetType) {
        com.prisarel.antibot.captcha.nbt.CompoundTag entry = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        entry.put(decodeString69(key69, seed69A ^ seed69B), new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(decodeString70(key70, seed70)));

        com.prisarel.antibot.captcha.nbt.CompoundTag rawQuestion = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        rawQuestion.put(decodeString71(key71A & key71B, seed71), new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(decodeString72(key72, seed72)));
        rawQuestion.put(decodeString73(key73, seed73A ^ seed73B), new com.prisarel.antibot.captcha.nbt.IntTag(questionIntValue));
        com.prisarel.antibot.captcha.nbt.CompoundTag messages = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        messages.put(decodeString74(key74, seed74A ^ seed74B), new com.prisarel.antibot.captcha.nbt.CompoundTag());

        com.prisarel.antibot.captcha.nbt.CompoundTag questionMessage = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        questionMessage.put(decodeString75(key75, seed75), new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(decodeString76(key76, seed76A ^ seed76B)));

        messages.put(decodeString77(key77, seed77A ^ seed77B), questionMessage);

        rawQuestion.put(decodeString78(key78A & key78B, seed78), messages);

        entry.put(decodeString79(key79, seed79), new com.prisarel.antibot.captcha.nbt.ListTag(listElementType, Collections.singletonList(rawQuestion)));
        return entry;
    }

    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    private com.prisarel.antibot.captcha.nbt.CompoundTag buildEntry(PacketType fieldSet, CaptchaOption entry) {
        com.prisarel.antibot.captcha.nbt.CompoundTag captchaEntry = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        captchaEntry.put(decodeString80(key80, seed80A ^ seed80B), new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(entry.name));
        captchaEntry.put(decodeString81(key81A & key81B, seed81), new com.prisarel.antibot.captcha.nbt.IntTag(entry.code));
        com.prisarel.antibot.captcha.nbt.CompoundTag mode = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        mode.put(decodeString82(key82, seed82), new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(entry.mode));
        if (fieldSet.contains(PacketType.DEFAULT)) {
            int modeCode = entry.mode.equals(decodeString83(key83, seed83A ^ seed83B)) ? matchingModeCode : otherModeCode;
            mode.put(decodeString84(key84, seed84), new com.prisarel.antibot.captcha.nbt.CaptchaModeCode(modeCode));
        }
        mode.put(decodeString85(key85, seed85A ^ seed85B), new com.prisarel.antibot.captcha.nbt.FloatValue(entry.scaleX));
        mode.put(decodeString86(key86, seed86A ^ seed86B), new com.prisarel.antibot.captcha.nbt.FloatValue(entry.scaleY));
        mode.put(decodeString87(key87A & key87B, seed87), new com.prisarel.antibot.captcha.nbt.FloatValue(entry.rotation));
        mode.put(decodeString88(key88, seed88A ^ seed88B), new com.prisarel.antibot.captcha.nbt.FloatValue(entry.threshold));
        mode.put(decodeString89(key89, seed89A ^ seed89B), new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(entry.answer));
        com.prisarel.antibot.captcha.nbt.CompoundTag options = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        options.put(decodeString90(key90A & key90B, seed90), new com.prisarel.antibot.captcha.nbt.IntTag(entry.width));
        options.put(decodeString91(key91, seed91), new com.prisarel.antibot.captcha.nbt.IntTag(entry.height));
        options.put(decodeString92(key92, seed92A ^ seed92B), new com.prisarel.antibot.captcha.nbt.IntTag(entry.depth));
        options.put(decodeString93(key93, seed93A ^ seed93B), new com.prisarel.antibot.captcha.nbt.IntTag(entry.padding));
        if (entry.hint != null) {
            options.put(decodeString94(key94, seed94A ^ seed94B), new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(entry.hint));
        }
        if (entry.level != defaultLevel) {
            options.put(decodeString95(key95, seed95A ^ seed95B), new com.prisarel.antibot.captcha.nbt.IntTag(entry.level));
        }
        com.prisarel.antibot.captcha.nbt.CompoundTag presentation = new com.prisarel.antibot.captcha.nbt.CompoundTag();
        presentation.put(decodeString96(key96, seed96), new com.prisarel.antibot.captcha.nbt.IntTag(entry.offset));
        presentation.put(decodeString97(key97, seed97A ^ seed97B), new com.prisarel.antibot.captcha.nbt.DoubleTag(entry.weight));
        presentation.put(decodeString98(key98, seed98A ^ seed98B), new com.prisarel.antibot.captcha.nbt.IntTag(entry.count));
        presentation.put(decodeString99(key99, seed99), new com.prisarel.antibot.captcha.nbt.CaptchaAnswer(entry.title));
        options.put(decodeString100(key100, seed100A ^ seed100B), presentation);
        mode.put(decodeString101(key101, seed101A ^ seed101B), options);
        captchaEntry.put(decodeString102(key102, seed102A ^ seed102B), mode);
        return captchaEntry;
    }
}
