package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.prisarel.antibot.captcha.nbt.BooleanTag;
import com.prisarel.antibot.captcha.nbt.CaptchaText;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.NbtList;

import lombok.Generated;

public class CaptchaSettings {
    private final String name;
    private final int index;
    private final int size;
    private final boolean darkTheme;
    private final boolean flipped;
    private final float scale;
    private final String prompt;
    private final boolean solved;
    private final boolean hidden;
    private final boolean inverted2;
    private final String label;
    private final boolean enabled;
    private final int rotation;
    private final int inverted;
    private final int cooldown;
    private final float opacity;
    private final boolean locked;
    private final boolean animated;
    private final int columns;
    private final int rows;
    private final List<CaptchaOption> entries;

    public static CaptchaSettings instance;

    // Arguments for the encoded strings that are decoded at runtime
    private static long entryTextKeySeed;
    private static int pathSeparatorIndex;
    private static int hoverContentsKeyIndex;
    private static int entryHoverKeyIndex;
    private static long resourceExtensionSeed;
    private static long hoverTextKeySeedMask;
    private static int entryFlagValue;
    private static long missingPrefixSeedMask;
    private static int rootNameKeyIndexMask;
    private static int rootEntriesKeyIndexMask;
    private static long templateRootSeed;
    private static int entryTextKeyIndexMask;
    private static int entryTextValueIndex;
    private static long fullRootNameValueSeedMask;
    private static long rootNameValueSeedMask;
    private static int hoverEmptyKeyIndex;
    private static long hoverEmptyKeySeedMask;
    private static long entryTextValueSeedMask;
    private static long hoverTextKeySeed;
    private static long fullRootNameKeySeedMask;
    private static long fullRootNameKeySeed;
    private static long pathSeparatorSeed;
    private static long hoverTextValueSeed;
    private static long resourceRootSeed;
    private static long hoverContentsKeySeed;
    private static int fullEntriesTagType;
    private static int entriesTagType;
    private static long entryFlagKeySeed;
    private static int resourceExtensionIndex;
    private static long fullRootNameValueSeed;
    private static int fullRootNameKeyIndex;
    private static int templateRootIndex = (0 >>> 199 | 0 << ~199 + 1) & ~0;
    private static int hoverTextValueIndexMask;
    private static int entryFlagKeyIndexMask;
    private static long rootNameValueSeed;
    private static int fullRootEntriesKeyIndex;
    private static long pathSeparatorSeedMask;
    private static long rootEntriesKeySeed;
    private static int missingPrefixIndex;
    private static int rootEntriesKeyIndex;
    private static long missingSuffixSeed;
    private static long entryTextValueSeed;
    private static int rootNameKeyIndex;
    private static int entryHoverKeyIndexMask;
    private static long missingPrefixSeed;
    private static int rootNameValueIndex;
    private static long rootNameKeySeed;
    private static int resourceRootIndex;
    private static int resourceRootIndexMask;
    private static int missingSuffixIndex;
    private static int hoverContentsKeyIndexMask;
    private static long missingSuffixSeedMask;
    private static int templateRootIndexMask = Integer.reverse(-1);
    private static int entryTextKeyIndex;
    private static int fullRootNameValueIndex;
    private static int entryFlagKeyIndex;
    private static int hoverTextKeyIndex;
    private static long resourceExtensionSeedMask;
    private static long fullRootEntriesKeySeedMask;
    private static long hoverEmptyKeySeed;
    private static long entryHoverKeySeed;
    private static int hoverTextValueIndex;
    private static long fullRootEntriesKeySeed;

    @Generated
    public CaptchaSettings(String name, int index, int size, boolean dark, boolean flipped, float scale, String prompt,
                    boolean solved, boolean hidden, boolean inverted2, String label, boolean enabled, int rotation, int inverted,
                    int cooldown, float opacity, boolean locked, boolean animated, int columns, int rows, List<CaptchaOption> entries) {
        this.name = name;
        this.index = index;
        this.size = size;
        this.darkTheme = dark;
        this.flipped = flipped;
        this.scale = scale;
        this.prompt = prompt;
        this.solved = solved;
        this.hidden = hidden;
        this.inverted2 = inverted2;
        this.label = label;
        this.enabled = enabled;
        this.rotation = rotation;
        this.inverted = inverted;
        this.cooldown = cooldown;
        this.opacity = opacity;
        this.locked = locked;
        this.animated = animated;
        this.columns = columns;
        this.rows = rows;
        this.entries = entries;
    }

    public CompoundTag toNbt(ProtocolVersion version) {
        CompoundTag rootCompound = new CompoundTag();
        if (!version.supports(ProtocolVersion.MINIMUM)) {
        }
        rootCompound.put(rootNameKey(rootNameKeyIndex & rootNameKeyIndexMask, rootNameKeySeed),
                new CaptchaText(rootNameValue(rootNameValueIndex, rootNameValueSeed ^ rootNameValueSeedMask)));
        List entryTags = new ArrayList<>();
        for (CaptchaOption entry : entries) {
            entryTags.add(entryToNbt(version, entry));
        }
        rootCompound.put(rootEntriesKey(rootEntriesKeyIndex & rootEntriesKeyIndexMask, rootEntriesKeySeed),
                new NbtList(entriesTagType, entryTags));
        return rootCompound;
    }

    public CompoundTag toNbtFull(ProtocolVersion version) {
        CompoundTag rootCompound = new CompoundTag();
        rootCompound.put(fullRootNameKey(fullRootNameKeyIndex, fullRootNameKeySeed ^ fullRootNameKeySeedMask),
                new CaptchaText(fullRootNameValue(fullRootNameValueIndex, fullRootNameValueSeed ^ fullRootNameValueSeedMask)));
        CompoundTag entry = new CompoundTag();
        entry.put(entryTextKey(entryTextKeyIndex & entryTextKeyIndexMask, entryTextKeySeed),
                new CaptchaText(entryTextValue(entryTextValueIndex, entryTextValueSeed ^ entryTextValueSeedMask)));
        entry.put(entryFlagKey(entryFlagKeyIndex & entryFlagKeyIndexMask, entryFlagKeySeed),
                new BooleanTag(entryFlagValue));
        CompoundTag hoverEvent = new CompoundTag();
        hoverEvent.put(hoverEmptyKey(hoverEmptyKeyIndex, hoverEmptyKeySeed ^ hoverEmptyKeySeedMask), new CompoundTag());
        CompoundTag text = new CompoundTag();
        text.put(hoverTextKey(hoverTextKeyIndex, hoverTextKeySeed ^ hoverTextKeySeedMask),
                new CaptchaText(hoverTextValue(hoverTextValueIndex & hoverTextValueIndexMask, hoverTextValueSeed)));
        hoverEvent.put(hoverContentsKey(hoverContentsKeyIndex & hoverContentsKeyIndexMask, hoverContentsKeySeed), text);
        entry.put(entryHoverKey(entryHoverKeyIndex & entryHoverKeyIndexMask, entryHoverKeySeed), hoverEvent);
        rootCompound.put(fullRootEntriesKey(fullRootEntriesKeyIndex, fullRootEntriesKeySeed ^ fullRootEntriesKeySeedMask),
                new NbtList(fullEntriesTagType, Collections.singletonList(entry)));
        return rootCompound;
    }

    private static CompoundTag loadResource(String paramName, String extension) throws IOException{
        String resPath = paramName + pathSeparator(pathSeparatorIndex, pathSeparatorSeed ^ pathSeparatorSeedMask) + extension;
        InputStream inputStream = StreamUtils.openResource(resPath
                + resourceExtension(resourceExtensionIndex, resourceExtensionSeed ^ resourceExtensionSeedMask));
        if (inputStream == null) {
            throw new IllegalArgumentException(missingPrefix(missingPrefixIndex, missingPrefixSeed ^ missingPrefixSeedMask)
                    + resPath + missingSuffix(missingSuffixIndex, missingSuffixSeed ^ missingSuffixSeedMask));
        }

        try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new GZIPInputStream(inputStream)))) {
            return (CompoundTag) CompoundTag.readTag(new DataInputStream(dataInputStream))
                    .childNamed(resourceRoot(resourceRootIndex & resourceRootIndexMask, resourceRootSeed));
        }
    }

    private static CompoundTag decodeTemplate(String encoded) throws IOException {
        byte[] data = Base64.getDecoder().decode(encoded);
        InputStream inputStream = new ByteArrayInputStream(data);
        try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new GZIPInputStream(inputStream)))) {
            return (CompoundTag) CompoundTag.readTag(new DataInputStream(dataInputStream))
                    .childNamed(templateRoot(templateRootIndex & templateRootIndexMask, templateRootSeed));
        }
    }

    @Generated
    public int getIndex() {
        return index;
    }

    @Generated
    public float getOpacity() {
        return opacity;
    }

    @Generated
    public String getPrompt() {
        return prompt;
    }

    @Generated
    public int getRows() {
        return rows;
    }

    @Generated
    public int getSize() {
        return size;
    }

    @Generated
    public boolean isDarkTheme() {
        return darkTheme;
    }

    @Generated
    public float getScale() {
        return scale;
    }

    @Generated
    public boolean isSolved() {
        return solved;
    }

    @Generated
    public int getRotation() {
        return rotation;
    }

    @Generated
    public String getLabel() {
        return label;
    }

    @Generated
    public boolean isInverted2() {
        return inverted2;
    }

}
