package com.prisarel.antibot;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Generated;

public class CaptchaPacketBuilder {

    public static CaptchaPacketBuilder instance;

    // Key parts passed to the decodeName lookups.
    private static long attemptTime;
    private static int borderSlotA;
    private static long elapsed;
    private static int blinkSlot;
    private static int dropCount;
    private static long expiryBase;
    private static int duCount;
    private static long blinkSaltB;
    private static int chatJoin;
    private static int alertLevel;
    private static int bucketSize;
    private static int countSlot;
    private static int borderOff;
    private static long deadline;
    private static int dmCount;
    private static long dataTimestamp;
    private static long countSaltB;
    private static long checkPeriod;
    private static long eiWindow;
    private static long authTime;
    private static int blinkOn;
    private static int depthSlot;
    private static int cwCount;
    private static int blinkOff;
    private static long spareTime;
    private static long chTime;
    private static long durationSalt;
    private static long cuTime;
    private static int cqCount;
    private static long cvTime;
    private static int durationSlot;
    private static int animatedOff;
    private static int czCount;
    private static long bmTime;
    private static long amTime;
    private static long dyTime;
    private static int bnCount;
    private static long apTime;
    private static int eaCount;
    private static int bhCount;
    private static int eeCount;
    private static int bgCount;
    private static long depthSaltB;
    private static int caCount;
    private static long egTime;
    private static long cxTime;
    private static int bxCount;
    private static int bbCount;
    private static int brCount;
    private static int ejCount;
    private static int akCount;
    private static int bcCount;
    private static long bfTime;
    private static long borderSalt;
    private static long daTime;
    private static int ehCount;
    private static long dnTime;
    private static int baCount;
    private static int awCount;
    private static int axCount;
    private static long bpTime;
    private static int dzCount;
    private static int bkCount;
    private static long dcTime;
    private static int crCount;
    private static int borderOn;
    private static int dbCount;
    private static long cmTime;
    private static long dvTime;
    private static long ayTime;
    private static int clCount;
    private static long aoTime;
    private static long azTime;
    private static int avCount;
    private static int ckCount;
    private static long ciTime;
    private static int borderSlotB;
    private static int dsCount;
    private static long boTime;
    private static long csTime;
    private static long cyTime;
    private static long blinkSaltA;
    private static long doTime;
    private static int anCount;
    private static long dwTime;
    private static long biTime;
    private static int dpCount;
    private static int ctCount;
    private static int bqCount;
    private static int bjCount;
    private static long byTime;
    private static int asCount;
    private static int coCount;
    private static long blTime;
    private static long beTime;
    private static long drTime;
    private static int dqCount;
    private static long countSaltA;
    private static int dxCount;
    private static int dkCount;
    private static long dlTime;
    private static long bdTime;
    private static long cnTime;
    private static int cgCount;
    private static int animatedOn;

    private final String captchaPrefix;
    private final int duration;
    private final int iLimit;

    private final boolean eEnabled;
    private final boolean animated;
    private final float alpha;

    private final String key;
    private final boolean enabled;
    private final boolean hasCaptcha;

    private final boolean custom;
    private final String label;

    private final boolean blinking;
    private final int index;

    private final int kLimit;

    private final int countValue;
    private final float scale;
    private final boolean enabled2;

    private final boolean active;
    private final int level;
    private final int count2;

    private final List<CaptchaOption> entries;

    @Generated
    public CaptchaPacketBuilder(String captchaPrefix, int duration, int iLimit, boolean eEnabled, boolean animated,
            float alpha, String key, boolean enabled, boolean hasCaptcha, boolean custom, String label,
            boolean blinking, int index, int kLimit, int countValue, float scale, boolean enabled2, boolean active,
            int level, int count2, List<CaptchaOption> entries) {
        this.captchaPrefix = captchaPrefix;
        this.duration = duration;
        this.iLimit = iLimit;
        this.eEnabled = eEnabled;
        this.animated = animated;
        this.alpha = alpha;
        this.key = key;
        this.enabled = enabled;
        this.hasCaptcha = hasCaptcha;
        this.custom = custom;
        this.label = label;
        this.blinking = blinking;
        this.index = index;
        this.kLimit = kLimit;
        this.countValue = countValue;
        this.scale = scale;
        this.enabled2 = enabled2;
        this.active = active;
        this.level = level;
        this.count2 = count2;
        this.entries = entries;
    }

    public com.prisarel.antibot.captcha.nbt.NbtCompound buildCompound(EncodingOptions options) {
        Map<String, com.prisarel.antibot.captcha.nbt.NbtTag> tags = new HashMap<>();
        tags.put(decodeName39(akCount & alertLevel, amTime), new com.prisarel.antibot.captcha.nbt.StringTag(captchaPrefix));
        tags.put(decodeName40(anCount, aoTime ^ apTime), new com.prisarel.antibot.captcha.nbt.ByteTag(animated ? animatedOn : animatedOff));
        tags.put(decodeName41(asCount, attemptTime ^ authTime), new com.prisarel.antibot.captcha.nbt.ByteTag(hasCaptcha ? avCount : awCount));
        tags.put(decodeName42(axCount, ayTime ^ azTime), new com.prisarel.antibot.captcha.nbt.ByteTag(active ? baCount : bbCount));
        tags.put(decodeName43(bcCount, bdTime ^ beTime), new com.prisarel.antibot.captcha.nbt.CaptchaToken2(bfTime));
        tags.put(decodeName44(bgCount & bhCount, biTime), new com.prisarel.antibot.captcha.nbt.ByteTag(bjCount));
        tags.put(decodeName45(bkCount, blTime ^ bmTime), new com.prisarel.antibot.captcha.nbt.FloatValue(alpha));
        tags.put(decodeName46(bnCount, boTime ^ bpTime), new com.prisarel.antibot.captcha.nbt.ByteTag(enabled2 ? bqCount : brCount));
        tags.put(decodeName47(blinkSlot, blinkSaltA ^ blinkSaltB), new com.prisarel.antibot.captcha.nbt.ByteTag(blinking ? blinkOn : blinkOff));
        tags.put(decodeName48(bxCount, byTime), new com.prisarel.antibot.captcha.nbt.ByteTag(enabled ? bucketSize : caCount));
        tags.put(decodeName49(borderSlotA & borderSlotB, borderSalt), new com.prisarel.antibot.captcha.nbt.ByteTag(custom ? borderOn : borderOff));
        tags.put(decodeName50(cgCount, chTime ^ ciTime), new com.prisarel.antibot.captcha.nbt.ByteTag(eEnabled ? chatJoin : ckCount));
        tags.put(decodeName51(clCount, cmTime ^ cnTime), new com.prisarel.antibot.captcha.nbt.StringTag(key));
        tags.put(decodeName52(coCount, checkPeriod), new com.prisarel.antibot.captcha.nbt.ByteTag(countValue));
        if (options.isAtLeast(EncodingOptions.LABEL_SCALE_VERSION)) {
            tags.remove(decodeName53(cqCount & crCount, csTime));
            tags.remove(decodeName54(ctCount, cuTime ^ cvTime));
            tags.remove(decodeName55(cwCount, cxTime ^ cyTime));
            tags.put(decodeName56(czCount, daTime), new com.prisarel.antibot.captcha.nbt.StringTag(label));
            tags.put(decodeName57(dbCount, dcTime), new com.prisarel.antibot.captcha.nbt.FloatValue(scale));
        }
        tags.put(decodeName58(countSlot, countSaltA ^ countSaltB), new com.prisarel.antibot.captcha.nbt.CaptchaToken(count2));
        tags.put(decodeName59(depthSlot, deadline ^ depthSaltB), new com.prisarel.antibot.captcha.nbt.CaptchaToken(level));
        if (options.isAtLeast(EncodingOptions.KEY_PREFIX_VERSION)) {
            tags.put(decodeName60(dropCount & dkCount, dlTime), new com.prisarel.antibot.captcha.nbt.StringTag(decodeName61(dmCount, dnTime ^ doTime) + key));
        }
        if (options.isAtLeast(EncodingOptions.INDEX_LIMIT_VERSION)) {
            tags.put(decodeName62(dpCount & dqCount, drTime), new com.prisarel.antibot.captcha.nbt.CaptchaToken(index));
            tags.put(decodeName63(dsCount, dataTimestamp), new com.prisarel.antibot.captcha.nbt.CaptchaToken(kLimit));
        }

        com.prisarel.antibot.captcha.nbt.NbtCompound compound = new com.prisarel.antibot.captcha.nbt.NbtCompound();
        for (Map.Entry<String, com.prisarel.antibot.captcha.nbt.NbtTag> entry : tags.entrySet()) {
            compound.put(entry.getKey(), entry.getValue());
        }
        return compound;
    }

    @Generated
    public String getKey() {
        return key;
    }

    @Generated
    public boolean isEEnabled() {
        return eEnabled;
    }

    @Generated
    public int getCount2() {
        return count2;
    }

    @Generated
    public boolean isEnabled2() {
        return enabled2;
    }

    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    public com.prisarel.antibot.captcha.nbt.NbtCompound toPacket(EncodingOptions options) {
        com.prisarel.antibot.captcha.nbt.NbtCompound compound = new com.prisarel.antibot.captcha.nbt.NbtCompound();
        compound.put(decodeName64(duCount, dvTime ^ dwTime), new com.prisarel.antibot.captcha.nbt.StringTag(captchaPrefix));
        compound.put(decodeName65(dxCount, dyTime), new com.prisarel.antibot.captcha.nbt.CaptchaToken(iLimit));
        compound.put(decodeName66(dzCount & eaCount, expiryBase), buildCompound(options));

        com.prisarel.antibot.captcha.nbt.NbtCompound result = new com.prisarel.antibot.captcha.nbt.NbtCompound();
        if (!options.isAtMost(EncodingOptions.LIST_VERSION)) {
        }
        result.put(decodeName67(durationSlot, durationSalt), new com.prisarel.antibot.captcha.nbt.StringTag(decodeName68(eeCount, elapsed ^ egTime)));
        result.put(decodeName69(ehCount, eiWindow), new com.prisarel.antibot.captcha.nbt.NbtList(ejCount, Collections.singletonList(compound)));
        return result;
    }

    @Generated
    public boolean isAnimated() {
        return animated;
    }
}
