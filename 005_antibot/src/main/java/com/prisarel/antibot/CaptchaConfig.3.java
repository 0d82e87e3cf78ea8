/*
 * Turns one captcha element's fixed properties into NBT-style compound tags, and loads stored
 * compound tags from gzip resources. create puts the element's name, id and the settings compound
 * from toSettings into a one-element list under a parent compound, so toSettings runs as part of
 * every create call. Which entries toSettings includes depends on flags read from the
 * AntiBotSettings passed in. Every tag key, and several string values, come from decode helpers
 * that take a static int key and a static long seed, often combined with a mask first. The static
 * fields hold those inputs and the codes written for each boolean property.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.prisarel.antibot.captcha.nbt.CaptchaAnswer;
import com.prisarel.antibot.captcha.nbt.CaptchaModeCode;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.FloatValue;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NbtTag;
import lombok.Getter;

public class CaptchaConfig {

    /**
     * Each Key/Seed pair goes to its matching decode helper; a KeyMask is ANDed with its key and a
     * SeedMask is XORed with its seed before the call, so changing one field of a set changes the
     * decoded result.
     */
    private static long registryEntriesSeedMask;
    private static int prefixedTextKey;
    private static int hiddenFalseValue;
    private static long textPrefixSeed;
    /**
     * Boolean properties are not written as 1 or 0 but as their own TrueValue or FalseValue code;
     * for example, enabled5 being true writes enabled5TrueValue.
     */
    private static int enabled5TrueValue;
    private static int count3Key;
    /**
     * Written unchanged as a LongTag under the bucket-type key in every settings compound,
     * whatever the settings flags.
     */
    private static long bucketType;
    private static int textPrefixKey;
    private static int ratioKeyMask;
    /**
     * Written as a CaptchaModeCode under the entry-limit key in every settings compound.
     */
    private final int entryLimit;
    private final boolean enabled;
    private static int count2Key;
    private static long missingResourcePrefixSeed;
    private static long secondRemovedSeedMask;
    private static int elementIdKeyMask;
    private static int elementSettingsKey;
    private final List<CaptchaEntry> entries;
    /**
     * Written as a CaptchaModeCode under the bucket-index key in every settings compound.
     */
    private static int bucketIndex;
    private static long entryLimitSeed;
    private static long hiddenSeedMask;
    private static int elementNameKeyMask;
    private final int order;
    private final int id;
    private static int labelKey;
    private static long enabled4Seed;
    private static int entryLimitKeyMask;
    private static long count2Seed;
    private static int checkedFalseValue;
    private static int countKey;
    private static long nameSeedMask;
    private static int enabled2Key;
    /**
     * Public, static and non-final, so any caller can read or replace it, and it is shared by all
     * instances.
     */
    public static CaptchaConfig instance;
    private static long registryEntriesSeed;
    private static long firstRemovedSeed;
    private static long registryTypeValueSeed;
    private static long textPrefixSeedMask;
    private static int registryTypeValueKey;
    private static int enabled3TrueValue;
    private static long elementNameSeed;
    private final String label;
    private static long separatorSeed;
    private static int checkedTrueValue;
    private static int prefixedTextKeyMask;
    private static long extraSeed;
    private static int registryEntriesKey;
    private static int missingResourcePrefixKeyMask;
    private static int enabledKey;
    private static int firstRemovedKey;
    private static int activeKey;
    private static int rootChildKey;

    @Getter
    private final float scale;
    private static long rootChildSeed;
    private static int enabled5FalseValue;
    private final String name;
    /**
     * Public, static and non-final like instance, so it is one tag shared by every caller.
     */
    public static CompoundTag sharedTag;
    private static int enabled4Key;
    private static long labelSeedMask;
    private static long registryTypeSeedMask;
    private static int elementNameKey;
    private static int enabled3FalseValue;
    private static long count3SeedMask;

    @Getter
    private final boolean checked;
    private static long countSeed;
    private final boolean enabled3;
    private static int enabled4TrueValue;
    private static int scaleKey;
    private static long enabledSeedMask;
    private static long enabled2Seed;
    private static long activeSeed;
    private static int checkedKey;
    private static long textSeed;
    private static int enabled5KeyMask;
    private static int entryLimitKey;
    private static int missingResourcePrefixKey;
    private static int orderKeyMask;
    private static long registryTypeSeed;
    private static long resourceSuffixSeed;
    private final int count;
    private static int enabled3KeyMask;
    private static int activeTrueValue;
    private static long firstRemovedSeedMask;
    private static long hiddenSeed;
    private static long bucketIndexSeedMask;
    private final float ratio;
    private static int resourceSuffixKey;
    private static long secondRemovedSeed;
    private final int count2;
    private static int enabled4FalseValue;
    private static int bucketTypeKey;
    private static int enabled2FalseValue;
    private static long count2SeedMask;
    private static long bucketTypeSeedMask;
    private static int enabled4KeyMask;
    private static int thirdRemovedKeyMask;

    @Getter
    private final boolean active;
    private static long thirdRemovedSeed;
    private static int missingResourceSuffixKeyMask;
    private static long labelSeed;
    private static int nameKey;
    private static int registryTypeKey;
    private static int bucketIndexKey;
    private static long activeSeedMask;
    private static long bucketTypeSeed;
    private static int orderKey;

    @Getter
    private final String text;
    private static long checkedSeed;
    private static int enabled2TrueValue;
    private static long elementIdSeed;
    private static int checkedKeyMask;
    private static int enabled3Key;
    private static int missingResourceSuffixKey;
    private static long enabledSeed;
    private static long nameSeed;
    private static int scaleKeyMask;
    private static long separatorSeedMask;

    @Getter
    private final boolean hidden;
    private static long elementSettingsSeed;
    private static int separatorKey;
    private static int hiddenKey;
    /**
     * Passed as the element type id of the list that create builds, so it must match the kind of
     * tag put in that list.
     */
    private static int entriesElementType;
    private static long enabled5Seed;
    private final boolean enabled4;
    private static long scaleSeed;
    private static long missingResourceSuffixSeed;
    private static long ratioSeed;
    private static long count3Seed;
    private static long resourceSuffixSeedMask;
    private static int hiddenTrueValue;
    private static int secondRemovedKey;
    private static int textKey;
    private static int enabledTrueValue;
    private static long orderSeed;
    private static int enabled5Key;
    private static int activeFalseValue;
    private static int enabledFalseValue;
    private static int thirdRemovedKey;

    @Getter
    private final int count3;
    private final boolean enabled5;
    private static int elementIdKey;
    private static long enabled3Seed;

    @Getter
    private final boolean enabled2;
    private static int ratioKey;
    private static long prefixedTextSeed;
    private static long bucketIndexSeed;

    /**
     * Returns the parent compound, not the element itself; the element is reachable only as the
     * single entry of the list under the registry-entries key.
     */
    public CompoundTag create(AntiBotSettings settings) {
        CaptchaAnswer answer = new CaptchaAnswer(this.name);
        CompoundTag compoundTag = new CompoundTag();
        // The same name is written again under the name key inside the nested settings compound,
        // so the element holds it twice.
        compoundTag.put(decodeElementNameKey(elementNameKey & elementNameKeyMask, elementNameSeed), answer);
        compoundTag.put(decodeElementIdKey(elementIdKey & elementIdKeyMask, elementIdSeed), new IntTag(this.id));
        // The settings flags affect only this nested compound; the name and id entries above are
        // written whatever the flags are.
        compoundTag.put(decodeElementSettingsKey(elementSettingsKey, elementSettingsSeed), this.toSettings(settings));

        CompoundTag parent = new CompoundTag();
        if (!settings.matches(AntiBotSettings.SETTING_M)) {
        }
        // The parent holds two entries: a decoded type string wrapped as a CaptchaAnswer, and the
        // list built on the next line.
        parent.put(decodeRegistryTypeKey(registryTypeKey, registryTypeSeed ^ registryTypeSeedMask),
                new CaptchaAnswer(decodeRegistryTypeValue(registryTypeValueKey, registryTypeValueSeed)));
        // Collections.singletonList gives an immutable list with exactly one element, so the list
        // always holds just this element's compound.
        parent.put(decodeRegistryEntriesKey(registryEntriesKey, registryEntriesSeed ^ registryEntriesSeedMask),
                new ListTag(entriesElementType, Collections.singletonList(compoundTag)));
        return parent;
    }

    /**
     * Builds a new compound on every call; the flags decide which optional entries appear, while
     * the name, mode codes, bucket values, scale, text, entry limit and both counts are always put
     * first.
     */
    public CompoundTag toSettings(AntiBotSettings settings) {
        // Entries are collected in a map first so that version-dependent ones can be removed again
        Map<String, NbtTag> children = new HashMap<>();
        children.put(decodeNameKey(nameKey, nameSeed ^ nameSeedMask), new CaptchaAnswer(this.name));
        // Each boolean is mapped through its own true/false code pair, so two properties with the
        // same value can still write different codes.
        children.put(decodeEnabledKey(enabledKey, enabledSeed ^ enabledSeedMask),
                new CaptchaModeCode(this.enabled ? enabledTrueValue : enabledFalseValue));
        children.put(decodeEnabled2Key(enabled2Key, enabled2Seed),
                new CaptchaModeCode(this.enabled2 ? enabled2TrueValue : enabled2FalseValue));
        children.put(decodeEnabled4Key(enabled4Key & enabled4KeyMask, enabled4Seed),
                new CaptchaModeCode(this.enabled4 ? enabled4TrueValue : enabled4FalseValue));
        children.put(decodeBucketTypeKey(bucketTypeKey, bucketTypeSeed ^ bucketTypeSeedMask), new LongTag(bucketType));
        children.put(decodeBucketIndexKey(bucketIndexKey, bucketIndexSeed ^ bucketIndexSeedMask), new CaptchaModeCode(bucketIndex));
        children.put(decodeScaleKey(scaleKey & scaleKeyMask, scaleSeed), new FloatValue(this.scale));
        children.put(decodeEnabled3Key(enabled3Key & enabled3KeyMask, enabled3Seed),
                new CaptchaModeCode(this.enabled3 ? enabled3TrueValue : enabled3FalseValue));
        children.put(decodeEnabled5Key(enabled5Key & enabled5KeyMask, enabled5Seed),
                new CaptchaModeCode(this.enabled5 ? enabled5TrueValue : enabled5FalseValue));
        children.put(decodeActiveKey(activeKey, activeSeed ^ activeSeedMask),
                new CaptchaModeCode(this.active ? activeTrueValue : activeFalseValue));
        children.put(decodeHiddenKey(hiddenKey, hiddenSeed ^ hiddenSeedMask),
                new CaptchaModeCode(this.hidden ? hiddenTrueValue : hiddenFalseValue));
        children.put(decodeCheckedKey(checkedKey & checkedKeyMask, checkedSeed),
                new CaptchaModeCode(this.checked ? checkedTrueValue : checkedFalseValue));
        children.put(decodeTextKey(textKey, textSeed), new CaptchaAnswer(this.text));
        children.put(decodeEntryLimitKey(entryLimitKey & entryLimitKeyMask, entryLimitSeed), new CaptchaModeCode(this.entryLimit));
        // The removals run after all the earlier puts, so any entry whose decoded key equals a
        // removed key is dropped; removing an absent key changes nothing. Label and ratio are put
        // after the removals, so they stay even if their keys match a removed one.
        if (settings.isSet(AntiBotSettings.SETTING_A)) {
            children.remove(decodeFirstRemovedKey(firstRemovedKey, firstRemovedSeed ^ firstRemovedSeedMask));
            children.remove(decodeSecondRemovedKey(secondRemovedKey, secondRemovedSeed ^ secondRemovedSeedMask));
            children.remove(decodeThirdRemovedKey(thirdRemovedKey & thirdRemovedKeyMask, thirdRemovedSeed));
            children.put(decodeLabelKey(labelKey, labelSeed ^ labelSeedMask), new CaptchaAnswer(this.label));
            children.put(decodeRatioKey(ratioKey & ratioKeyMask, ratioSeed), new FloatValue(this.ratio));
        }
        // Put after the SETTING_A block, so those removals never drop count2 or count3.
        children.put(decodeCount2Key(count2Key, count2Seed ^ count2SeedMask), new IntTag(this.count2));
        children.put(decodeCount3Key(count3Key, count3Seed ^ count3SeedMask), new IntTag(this.count3));
        if (settings.isSet(AntiBotSettings.SETTING_U)) {
            // The value is the decoded prefix joined to text; if text is null, Java string
            // concatenation appends the word null instead of failing.
            children.put(decodePrefixedTextKey(prefixedTextKey & prefixedTextKeyMask, prefixedTextSeed),
                    new CaptchaAnswer(decodeTextPrefix(textPrefixKey, textPrefixSeed ^ textPrefixSeedMask) + this.text));
        }
        if (settings.isSet(AntiBotSettings.SETTING_T)) {
            // Count and order are present only when SETTING_T is set; without it the compound has
            // neither key.
            children.put(decodeCountKey(countKey, countSeed), new IntTag(this.count));
            children.put(decodeOrderKey(orderKey & orderKeyMask, orderSeed), new IntTag(this.order));
        }
        CompoundTag tag = new CompoundTag();
        // HashMap iteration order is unspecified, so entries reach the tag in hash order, not in
        // put order. A decoded key put twice holds only the last value.
        for (Map.Entry<String, NbtTag> entry : children.entrySet()) {
            tag.put(entry.getKey(), entry.getValue());
        }
        return tag;
    }

    // Reads a gzip-compressed tag resource and returns one of its children
    private static CompoundTag load(final String pool, final String key) throws IOException {
        // The separator and suffix are decoded on each call. The error message below uses poolKey
        // without the suffix.
        String poolKey = pool + decodeSeparator(separatorKey, separatorSeed ^ separatorSeedMask) + key;
        InputStream stream = EncryptedResources.getResourceStream(poolKey
                + decodeResourceSuffix(resourceSuffixKey, resourceSuffixSeed ^ resourceSuffixSeedMask));
        // A null stream means no resource exists under the built name; the method fails fast with
        // an IllegalArgumentException rather than reading from nothing.
        if (stream == null) {
            throw new IllegalArgumentException(decodeMissingResourcePrefix(missingResourcePrefixKey & missingResourcePrefixKeyMask, missingResourcePrefixSeed)
                    + poolKey + decodeMissingResourceSuffix(missingResourceSuffixKey & missingResourceSuffixKeyMask, missingResourceSuffixSeed));
        }
        // Try-with-resources closes the outermost stream, which closes the whole chain, including
        // the resource stream, on both a normal return and an exception.
        try (DataInputStream gzipInput = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            // The already-wrapped stream is wrapped in a second DataInputStream before reading the
            // root tag. The cast throws ClassCastException if the chosen child is not a
            // CompoundTag; if getChild returns null, the cast passes that null through to the
            // caller.
            return (CompoundTag) CompoundTag.read(new DataInputStream(gzipInput)).getChild(decodeRootChildKey(rootChildKey, rootChildSeed));
        }
    }
}
