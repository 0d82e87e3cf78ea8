package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.FloatTag;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NbtCompound;
import com.prisarel.antibot.captcha.nbt.StringTag;
import com.prisarel.antibot.captcha.nbt.Tag;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Generated;

public class AntiBotSettings {
    private final List<SettingsEntry> entries;
    private static int seed78Left;
    private final boolean ready;
    private static int seed88;
    private static long salt97Right;
    private final int limit;
    public static NbtCompound settingsCompound;
    private static long salt92;
    private static long salt81;
    private final boolean enabled;
    private static long fixedLongValue;
    private static int seed101Left;
    private static long salt83;
    private static long salt96Left;
    private static long salt89Right;
    private static long salt87Left;
    private static int seed85;
    private final String label;
    private static long salt82Left;
    private static long salt89Left;
    private static int seed82;
    private static int seed84;
    private static int useAltCaptchaOn;
    private static long salt79;
    private static int seed101Right;
    private static long salt100Right;
    private static int seed87;
    private static long salt94Right;
    private static int enabledOn;
    private static int loggingOff;
    private static long salt80Right;
    private static int enabledOff;
    private static long salt100Left;
    private static int allowBypassOn;
    private static int seed89;
    private static long salt84Right;
    private final int index;
    private static int darkThemeOff;
    private static int seed93;
    private static int seed96;
    private static int seed100;
    private static int useAltCaptchaOff;
    private static long salt91Right;
    private static int seed80;
    private static int seed95Left;
    private static int strictOff;
    private static long salt91Left;
    private static long salt97Left;
    private final int count2;
    private final boolean allowBypass;
    private static int seed86Left;
    private static int loggingOn;
    private static long salt99Left;
    private final String title;
    private static int seed81;
    private static int seed78Right;
    private static int seed79;
    private static long salt95;
    private final int count;
    private static long salt85;
    private static long salt93;
    private static long salt102Right;
    private final boolean useAltCaptcha;
    private static int darkThemeOn;
    private static int seed92;
    private final boolean verbose;
    private static int seed86Right;
    private static long salt99Right;
    private static long salt102Left;
    private static long sharedSalt;
    private static long salt87Right;
    private final int retries;
    private static long salt78;
    private static int seed98;
    private static int seed90Left;
    private static int strictOn;
    private static long salt80Left;
    private final int size;
    private final boolean logging;
    private static long salt84Left;
    private static long salt86;
    private final float scale;
    private final int height;
    private final boolean darkTheme;
    private static int readyOff;
    private static int allowBypassOff;
    private static int seed90Right;
    private static long salt101;
    private final String name;
    private static int fixedByteValue;
    private static long salt94Left;
    private static int readyOn;
    private static int seed83;
    private static int seed97;
    private static int seed99;
    private static long salt90;
    private static int seed95Right;
    private final float amount;
    private static int verboseOff;
    private final boolean strict;
    private static int seed102;
    private static long salt82Right;
    private static long salt88;
    private static int seed91;
    private static long salt96Right;
    private static long salt98;
    private static int seed94;
    private static int verboseOn;

    public NbtCompound buildSettings(ClientVersion version) {
        // Tag names are decoded at run time from the seed and salt fields
        Map<String, Tag> tags = new HashMap<String, Tag>();
        tags.put(decodeString78(seed78Left & seed78Right, salt78), new StringTag(this.name));
        tags.put(decodeString79(seed79, salt79), new ByteTag(this.useAltCaptcha ? useAltCaptchaOn : useAltCaptchaOff));
        tags.put(decodeString80(seed80, salt80Left ^ salt80Right), new ByteTag(this.ready ? readyOn : readyOff));
        tags.put(decodeString81(seed81, salt81), new ByteTag(this.strict ? strictOn : strictOff));
        tags.put(decodeString82(seed82, salt82Left ^ salt82Right), new LongTag(fixedLongValue));
        tags.put(decodeString83(seed83, salt83), new ByteTag(fixedByteValue));
        tags.put(decodeString84(seed84, salt84Left ^ salt84Right), new FloatTag(this.amount));
        tags.put(decodeString85(seed85, salt85), new ByteTag(this.verbose ? verboseOn : verboseOff));
        tags.put(decodeString86(seed86Left & seed86Right, salt86),
                new ByteTag(this.allowBypass ? allowBypassOn : allowBypassOff));
        tags.put(decodeString87(seed87, salt87Left ^ salt87Right), new ByteTag(this.logging ? loggingOn : loggingOff));
        tags.put(decodeString88(seed88, salt88), new ByteTag(this.darkTheme ? darkThemeOn : darkThemeOff));
        tags.put(decodeString89(seed89, salt89Left ^ salt89Right), new ByteTag(this.enabled ? enabledOn : enabledOff));
        tags.put(decodeString90(seed90Left & seed90Right, salt90), new StringTag(this.label));
        tags.put(decodeString91(seed91, salt91Left ^ salt91Right), new ByteTag(this.size));
        if (version.isAtLeast(ClientVersion.VERSION_A)) {
            tags.remove(decodeString92(seed92, salt92));
            tags.remove(decodeString93(seed93, salt93));
            tags.remove(decodeString94(seed94, salt94Left ^ salt94Right));
            tags.put(decodeString95(seed95Left & seed95Right, salt95), new StringTag(this.title));
            tags.put(decodeString96(seed96, salt96Left ^ salt96Right), new FloatTag(this.scale));
        }
        tags.put(decodeString97(seed97, salt97Left ^ salt97Right), new IntTag(this.count2));
        tags.put(decodeString98(seed98, salt98), new IntTag(this.retries));
        if (version.isAtLeast(ClientVersion.VERSION_U)) {
            tags.put(decodeString99(seed99, salt99Left ^ salt99Right),
                    new StringTag(decodeString100(seed100, salt100Left ^ salt100Right) + this.label));
        }
        if (version.isAtLeast(ClientVersion.VERSION_T)) {
            tags.put(decodeString101(seed101Left & seed101Right, salt101), new IntTag(this.count));
            tags.put(decodeString102(seed102, salt102Left ^ salt102Right), new IntTag(this.limit));
        }
        NbtCompound compound = new NbtCompound();
        for (Map.Entry<String, Tag> entry : (Set<Map.Entry<String, Tag>>) tags.entrySet()) {
            compound.put(entry.getKey(), entry.getValue());
        }
        return compound;
    }

    @Generated
    public boolean isVerbose() {
        return verbose;
    }

    @Generated
    public AntiBotSettings(String name, int height, int index, boolean enabled, boolean useAltCaptcha,
            float amount, String label, boolean logging, boolean ready, boolean darkTheme, String title,
            boolean allowBypass, int count, int limit, int size, float scale, boolean verbose, boolean strict,
            int retries, int count2, List<SettingsEntry> entries) {
        this.name = name;
        this.height = height;
        this.index = index;
        this.enabled = enabled;
        this.useAltCaptcha = useAltCaptcha;
        this.amount = amount;
        this.label = label;
        this.logging = logging;
        this.ready = ready;
        this.darkTheme = darkTheme;
        this.title = title;
        this.allowBypass = allowBypass;
        this.count = count;
        this.limit = limit;
        this.size = size;
        this.scale = scale;
        this.verbose = verbose;
        this.strict = strict;
        this.retries = retries;
        this.count2 = count2;
        this.entries = entries;
    }

    @Generated
    public String getName() {
        return name;
    }
}
