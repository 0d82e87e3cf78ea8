package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.ByteTag;
import com.prisarel.antibot.captcha.cipher.Compound;
import com.prisarel.antibot.captcha.cipher.DoubleTag;
import com.prisarel.antibot.captcha.cipher.FloatValue;
import com.prisarel.antibot.captcha.cipher.IntTag;
import com.prisarel.antibot.captcha.cipher.ListTag;
import com.prisarel.antibot.captcha.cipher.StringTag;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one labelled set of entries and the three option flags per instance. The key indices and
 * seeds are static and shared by all instances.
 */
public class CaptchaConfig {

    // Index and seed values passed to the key decoders below
    private static long firstFactorKeySeed;
    private static int detailKeyIndex;
    public static Compound secondaryCompound;
    private final boolean firstOption;
    private static long thirdSettingKeySeed;
    private static long valuesKeySeedMask;
    private static int thirdSettingKeyIndex;
    public static CaptchaConfig instance;
    private static long detailFractionKeySeed;
    private static long flaggedRegistryKeySeed;
    private static long groupKeySeed;
    private static int nameKeyIndex;
    private static int settingsKeyIndex;
    private static long thirdFactorKeySeed;
    private static int detailNameKeyIndex;
    private static int typeValueIndex;
    private static int firstFactorKeyIndex;
    private static int flaggedRegistryKeyIndex;
    private static long optionalValueKeySeedMask;
    private static long modifierKeySeed;
    private static long typeKeySeed;
    private static long detailNameKeySeed;
    private static int fourthFactorKeyIndex;
    private static int optionalValueKeyIndex;
    private static long legacyValuesKeySeedMask;
    private static long thirdFactorKeySeedMask;
    private static long baseRegistryKeySeedMask;
    private static int fourthSettingKeyIndex;
    private static long detailKeySeedMask;
    private static long detailSecondKeySeed;
    private static int exactRegistryKeyIndexMask;
    private static int detailFirstKeyIndexMask;
    private static int registryKeyIndex;
    private static int kindKeyIndexMask;
    private final boolean secondOption;
    private static long secondSettingKeySeedMask;
    private static int baseRegistryKeyIndex;
    private static long registryKeySeedMask;
    private static long detailNameKeySeedMask;
    private static int modifierKeyIndexMask;
    private static long idKeySeed;
    private static int alternativeA;
    private static int groupKeyIndex;
    private static long detailFirstKeySeed;
    private static long kindKeySeed;
    private static int nameKeyIndexMask;
    private static long firstSettingKeySeed;
    private static int listCount;
    private static long flagKeySeedMask;
    private static int elementKeyIndex;
    private static int alternativeB;
    private static int detailSecondKeyIndex;
    private static long nameKeySeed;
    private static int detailFractionKeyIndexMask;
    private static long idKeySeedMask;
    private static long firstSettingKeySeedMask;
    private static long legacyValuesKeySeed;
    private static long exactRegistryKeySeed;
    private static int modifierKeyIndex;
    private static long flaggedKindSeed;
    private static long settingsKeySeedMask;
    private static int detailFirstKeyIndex;
    public static Compound primaryCompound;
    private static int listIndex;
    private static int legacyValuesKeyIndex;
    private static long registryKeySeed;
    private static int valuesKeyIndex;
    private static long detailKeySeed;
    private static int idKeyIndex;
    private static int flaggedKindIndex;
    private static long flagKeySeed;
    private static long fourthFactorKeySeed;
    private static long secondFactorKeySeed;
    private static long baseSeed;
    private final boolean thirdOption;
    private static long firstFactorKeySeedMask;
    private static long elementKeySeed;
    private static int firstSettingKeyIndex;
    private static long typeKeySeedMask;
    private static int flagKeyIndex;
    private final String label;
    private static long baseRegistryKeySeed;
    private static int secondFactorKeyIndex;
    private static long flaggedRegistryKeySeedMask;
    private static int exactRegistryKeyIndex;
    private static long typeValueSeedMask;
    private static long fourthSettingKeySeed;
    private static long typeValueSeed;
    private static int typeKeyIndex;
    private static int thirdFactorKeyIndex;
    private static long thirdSettingKeySeedMask;
    private static long settingsKeySeed;
    private static int detailFractionKeyIndex;
    private static int kindKeyIndex;
    /**
     * Order here decides the order of elements in the built values list.
     */
    private final List<ConfigEntry> entries;
    private static long optionalValueKeySeed;
    private static long secondSettingKeySeed;
    private static int elementKeyIndexMask;
    private static long valuesKeySeed;
    private static int secondSettingKeyIndex;
    private static int skipValue;

    /**
     * Builds the compound for one entry. The root holds name, id and the element compound. The
     * element holds kind, the optional flag, four factors, group and settings. Settings holds four
     * ints, the optional modifier and value, and the detail compound.
     */
    private Compound buildEntry(ProtocolVersion version, ConfigEntry entry) {
        Compound nbtCompound = new Compound();
        // Every key is derived again on each call from its index and seed. Some indices are
        // combined with a mask by &, and some seeds with a mask by ^.
        nbtCompound.put(nameKey(nameKeyIndex & nameKeyIndexMask, nameKeySeed), new StringTag(entry.name));
        nbtCompound.put(idKey(idKeyIndex, idKeySeed ^ idKeySeedMask), new IntTag(entry.id));
        Compound dimensionsNbt = new Compound();
        dimensionsNbt.put(kindKey(kindKeyIndex & kindKeyIndexMask, kindKeySeed), new StringTag(entry.kind));
        // Only versions at or after FLAGGED_VERSION get the flag byte. This matches the version
        // bound buildCodec uses to add the flagged registry.
        if (version.isAtLeast(ProtocolVersion.FLAGGED_VERSION)) {
            // The flag depends on whether the entry has one particular kind
            int id = entry.kind.equals(flaggedKind(flaggedKindIndex, flaggedKindSeed)) ? alternativeA : alternativeB;
            dimensionsNbt.put(flagKey(flagKeyIndex, flagKeySeed ^ flagKeySeedMask), new ByteTag(id));
        }
        dimensionsNbt.put(firstFactorKey(firstFactorKeyIndex, firstFactorKeySeed ^ firstFactorKeySeedMask), new FloatValue(entry.firstFactor));
        dimensionsNbt.put(secondFactorKey(secondFactorKeyIndex, secondFactorKeySeed), new FloatValue(entry.secondFactor));
        dimensionsNbt.put(thirdFactorKey(thirdFactorKeyIndex, thirdFactorKeySeed ^ thirdFactorKeySeedMask), new FloatValue(entry.thirdFactor));
        dimensionsNbt.put(fourthFactorKey(fourthFactorKeyIndex, fourthFactorKeySeed), new FloatValue(entry.fourthFactor));
        dimensionsNbt.put(groupKey(groupKeyIndex, groupKeySeed), new StringTag(entry.group));
        Compound targetNbt = new Compound();
        targetNbt.put(firstSettingKey(firstSettingKeyIndex, firstSettingKeySeed ^ firstSettingKeySeedMask), new IntTag(entry.firstSetting));
        targetNbt.put(secondSettingKey(secondSettingKeyIndex, secondSettingKeySeed ^ secondSettingKeySeedMask), new IntTag(entry.secondSetting));
        targetNbt.put(thirdSettingKey(thirdSettingKeyIndex, thirdSettingKeySeed ^ thirdSettingKeySeedMask), new IntTag(entry.thirdSetting));
        targetNbt.put(fourthSettingKey(fourthSettingKeyIndex, fourthSettingKeySeed), new IntTag(entry.fourthSetting));
        // A null modifier leaves the key out rather than writing an empty string.
        if (entry.modifier != null) {
            targetNbt.put(modifierKey(modifierKeyIndex & modifierKeyIndexMask, modifierKeySeed), new StringTag(entry.modifier));
        }
        // An optionalValue equal to skipValue means the value is absent. The key is then left out
        // entirely, so skipValue itself can never be sent as a real value.
        if (entry.optionalValue != skipValue) {
            targetNbt.put(optionalValueKey(optionalValueKeyIndex, optionalValueKeySeed ^ optionalValueKeySeedMask), new IntTag(entry.optionalValue));
        }
        Compound safeTargetNbt = new Compound();
        safeTargetNbt.put(detailFirstKey(detailFirstKeyIndex & detailFirstKeyIndexMask, detailFirstKeySeed), new IntTag(entry.detailFirst));
        safeTargetNbt.put(detailFractionKey(detailFractionKeyIndex & detailFractionKeyIndexMask, detailFractionKeySeed), new DoubleTag(entry.detailFraction));
        safeTargetNbt.put(detailSecondKey(detailSecondKeyIndex, detailSecondKeySeed), new IntTag(entry.detailSecond));
        safeTargetNbt.put(detailNameKey(detailNameKeyIndex, detailNameKeySeed ^ detailNameKeySeedMask), new StringTag(entry.detailName));
        // The detail compound is nested under settings, and settings under the element. Renaming a
        // key changes where the value appears in the tree.
        targetNbt.put(detailKey(detailKeyIndex, detailKeySeed ^ detailKeySeedMask), safeTargetNbt);
        dimensionsNbt.put(settingsKey(settingsKeyIndex, settingsKeySeed ^ settingsKeySeedMask), targetNbt);
        nbtCompound.put(elementKey(elementKeyIndex & elementKeyIndexMask, elementKeySeed), dimensionsNbt);
        return nbtCompound;
    }

    /**
     * Builds the root with the type string and one list holding every entry, built for the given
     * version.
     */
    public Compound buildRegistry(ProtocolVersion version) {
        Compound rootNbt = new Compound();
        if (!version.isAbove(ProtocolVersion.CHECKED_VERSION)) {
        }

        rootNbt.put(typeKey(typeKeyIndex, typeKeySeed ^ typeKeySeedMask),
                new StringTag(typeValue(typeValueIndex, typeValueSeed ^ typeValueSeedMask)));
        // Entries keep the order of the entries list. With no entries, the values key still holds
        // an empty list.
        List<Compound> tmpList = new ArrayList<>();
        for (ConfigEntry entry : entries) {
            tmpList.add(buildEntry(version, entry));
        }

        rootNbt.put(valuesKey(valuesKeyIndex, valuesKeySeed ^ valuesKeySeedMask), new ListTag(listIndex, tmpList));
        return rootNbt;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Builds the full codec for a version. Below LEGACY_VERSION it returns the single legacy list.
     * From that version on it returns a sectioned compound.
     */
    public Compound buildCodec(ProtocolVersion version) {
        if (version.isBelow(ProtocolVersion.LEGACY_VERSION)) {
            // Older versions get a single-element list instead of the sectioned layout
            Compound nbtCompound = new Compound();
            nbtCompound.put(legacyValuesKey(legacyValuesKeyIndex, legacyValuesKeySeed ^ legacyValuesKeySeedMask),
                    new ListTag(listCount, Collections.singletonList(buildLegacyEntry(version))));
            return nbtCompound;
        }

        Compound nbtCompound = new Compound();
        // The base and main registries are written for every version from LEGACY_VERSION on. The
        // flagged and exact registries are added only for the versions checked below.
        nbtCompound.put(baseRegistryKey(baseRegistryKeyIndex, baseRegistryKeySeed ^ baseRegistryKeySeedMask), buildBaseRegistry(version));
        nbtCompound.put(registryKey(registryKeyIndex, registryKeySeed ^ registryKeySeedMask), buildRegistry(version));
        // Same version bound as the flag byte written in buildEntry.
        if (version.isAtLeast(ProtocolVersion.FLAGGED_VERSION)) {
            nbtCompound.put(flaggedRegistryKey(flaggedRegistryKeyIndex, flaggedRegistryKeySeed ^ flaggedRegistryKeySeedMask), buildFlaggedRegistry(version));
        }

        // Equality rather than isAtLeast, so the exact registry is written for this one version
        // only and not for any later one.
        if (version == ProtocolVersion.EXACT_VERSION) {
            nbtCompound.put(exactRegistryKey(exactRegistryKeyIndex & exactRegistryKeyIndexMask, exactRegistryKeySeed), buildExactRegistry(version));
        }

        return nbtCompound;
    }
}
