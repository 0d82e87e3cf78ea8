/*
 * Holds a fixed set of display settings and turns them into tag groups for a given
 * PacketBufferType. The settings are a label, a message, size and count values, boolean flags,
 * scale, opacity and a list of NbtReader items. buildRootTag writes one text entry plus a list
 * made by passing each item to buildCaptcha. buildEntryTags builds a flat group whose entries
 * depend on protocol thresholds, and buildSectionTag adds a nested group to one of two shared
 * static groups. Each tag key and fixed text value is computed at run time by a helper call from a
 * static index and seed, the index often ANDed or the seed XORed with a matching mask field first.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.tag.CaptchaFloat;
import com.prisarel.antibot.captcha.tag.CaptchaNodeGroup;
import com.prisarel.antibot.captcha.tag.CaptchaToken;
import com.prisarel.antibot.captcha.tag.EncodedText;
import com.prisarel.antibot.captcha.tag.LongTag;
import com.prisarel.antibot.captcha.tag.ListTag;
import com.prisarel.antibot.captcha.tag.NbtByte;
import com.prisarel.antibot.captcha.tag.Packet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class AntiBotState {

    private static int byteEntryKeyIndex;
    private static int lockedOffValue;
    private static int scaleKeyIndex;
    private static int enabledKeyIndex;
    private static int rootListElementType;
    private static int widthKeyIndex;
    private static String[] stringTable;
    private static long rootTextValueSeedMask;

    private final String labelText;

    private static int blinkingOnValue;
    private static int animatedOnValue;
    private static long invertedKeySeedMask;
    private static int blinkingKeyIndexMask;
    private static long enabledKeySeed;

    private final int columns;

    private static long scaleKeySeed;
    private static int byteEntryKeyIndexMask;
    private static int missingResourcePrefixIndex;
    private static long rootTextKeySeed;
    private static int enabledOnValue;
    private static long labelValueKeySeed;
    private static String[] stringCache;
    private static long countKeySeed;

    private final float opacity;

    private final boolean enabled;

    private final boolean shadowed;

    private final boolean blinking;

    private final boolean animated;

    private static int rootTextValueIndex;
    private static int byteEntryValue;
    private static long sectionFirstKeySeedMask;
    private static int lockedKeyIndex;

    private final float scale;

    private static long invertedKeySeed;
    private static int rowsKeyIndex;
    private static int sectionScaleKeyIndexMask;
    private static long messageKeySeed;
    private static int sectionSecondValueIndex;
    private static long blinkingKeySeed;
    private static int coloredOnValue;
    private static int invertedOffValue;
    private static long secondRemovedKeySeed;
    private static int prefixedLabelKeyIndexMask;
    private static int enabledOffValue;
    private static long missingResourcePrefixSeed;
    private static long byteEntryKeySeed;
    private static int animatedKeyIndex;
    private static long sectionKeySeed;
    private static long widthKeySeed;
    private static int labelValueKeyIndex;
    private static long sectionSecondKeySeed;
    private static long rowsKeySeed;
    private static long resourcePathSeparatorSeedMask;
    /**
     * Shared by every instance and returned, not copied, by buildSectionTag for older protocol
     * types, so elements added there stay on this one static group.
     */
    public static CaptchaNodeGroup lightGroup;
    private static int missingResourceSuffixIndex;
    private static int opacityKeyIndex;
    private static int messageKeyIndexMask;
    private static long embeddedNodeNameSeedMask;
    private static int firstRemovedKeyIndex;
    private static int messageKeyIndex;
    private static long lockedKeySeed;
    private static int coloredKeyIndexMask;

    private final int heightValue;

    private static int invertedKeyIndex;

    private final int height;

    private static long prefixedLabelKeySeed;
    private static int rootTextKeyIndex;
    private static long resourcePathSeparatorSeed;
    private static long missingResourceSuffixSeed;
    private static long rootListKeySeedMask;
    private static long sectionFirstValueSeedMask;
    private static long secondRemovedKeySeedMask;
    private static long labelTextKeySeed;
    private static int difficultyLevelKeyIndex;
    private static int labelPrefixIndexMask;
    private static int sectionScaleKeyIndex;
    private static int borderedOnValue;
    private static long thirdRemovedKeySeed;
    private static int missingResourcePrefixIndexMask;
    private static int shadowedOnValue;
    private static long columnsKeySeed;
    private static long difficultyLevelKeySeed;
    private static float sectionScale;
    private static int prefixedLabelKeyIndex;
    private static int resourceNodeNameIndex;
    private static long sectionKeySeedMask;
    private static int animatedOffValue;
    private static int sectionFirstValueIndex;
    private static long labelPrefixSeed;
    private static int rootListKeyIndex;

    private final String labelValue;

    private static int labelTextKeyIndexMask;
    private static long resourceExtensionSeedMask;

    private final String message;

    private static int columnsKeyIndex;
    private static long opacityKeySeed;
    private static int resourcePathSeparatorIndex;

    private final int count;

    private static int sectionFirstKeyIndex;
    private static long firstRemovedKeySeedMask;
    private static int lockedOnValue;
    private static long sectionSecondValueSeedMask;
    private static long coloredKeySeed;

    private final boolean bordered;

    private static long firstRemovedKeySeed;
    private static long rootListKeySeed;
    private static long longEntryKeySeed;
    private static long rowsKeySeedMask;
    private static long sectionFirstValueSeed;
    private static long sectionFirstKeySeed;
    private static long resourceNodeNameSeed;
    private static int labelPrefixIndex;
    private static long scaleKeySeedMask;

    private final boolean inverted;

    private static int secondRemovedKeyIndex;
    private static int shadowedOffValue;
    private static long borderedKeySeed;

    private final boolean colored;

    private static int longEntryKeyIndex;
    private static int borderedOffValue;
    private static int borderedKeyIndex;
    private static int invertedOnValue;
    private static int sectionKeyIndex;
    private static long widthKeySeedMask;
    private static long animatedKeySeedMask;
    private static int difficultyLevelKeyIndexMask;
    private static long animatedKeySeed;
    private static int sectionSecondKeyIndex;

    private final int rows;

    /**
     * Stored as the caller's list without a copy; buildRootTag walks it in order, so later changes
     * to that list show up in later builds.
     */
    private final List<NbtReader> items;

    private final int difficultyLevel;

    /**
     * Shared like lightGroup, but chosen by buildSectionTag once the protocol reaches
     * DARK_SECTION_VERSION; each such call adds an element to this same object.
     */
    public static CaptchaNodeGroup darkGroup;
    private static long sectionScaleKeySeed;
    private static int blinkingOffValue;
    private static long longEntryValue;
    private static int coloredOffValue;
    private static long enabledKeySeedMask;
    private static int resourceExtensionIndex;
    private static int blinkingKeyIndex;
    private static long resourceNodeNameSeedMask;
    private static int countKeyIndex;
    private static int labelTextKeyIndex;

    private final int width;

    private static int thirdRemovedKeyIndex;
    /**
     * Integer.reverse(0) is 0, so the index starts at zero; the seed is XORed with
     * embeddedNodeNameSeedMask in decodeEmbeddedTag before the node name is computed.
     */
    private static int embeddedNodeNameIndex = Integer.reverse(0);
    private static long embeddedNodeNameSeed = Long.reverse(-5175926310076550577L);
    private static int coloredKeyIndex;
    private static long shadowedKeySeed;
    private static int shadowedKeyIndex;
    private static int sectionSecondKeyIndexMask;

    private final boolean locked;

    private static long sectionSecondValueSeed;
    private static long rootTextValueSeed;
    private static long resourceExtensionSeed;

    public int getRows() {
        return this.rows;
    }

    /**
     * Loads a gzip-compressed tag file from the resources and returns one named node from it;
     * IOException from reading or decompressing is passed to the caller.
     */
    private static CaptchaNodeGroup loadResourceTag(String directory, String name) throws IOException {
        // The path is the directory, a computed separator and the name; the extension is added
        // only for the open call, so the error message below shows the path without it.
        String filename = directory + resourcePathSeparator(resourcePathSeparatorIndex,
                resourcePathSeparatorSeed ^ resourcePathSeparatorSeedMask) + name;
        InputStream is = ResourceLoader.open(filename
                + resourceExtension(resourceExtensionIndex, resourceExtensionSeed ^ resourceExtensionSeedMask));

        // A resource that cannot be found is reported as IllegalArgumentException rather than
        // IOException, with the computed prefix and suffix around the path.
        if (is == null) {
            throw new IllegalArgumentException(missingResourcePrefix(
                    missingResourcePrefixIndex & missingResourcePrefixIndexMask, missingResourcePrefixSeed)
                    + filename + missingResourceSuffix(missingResourceSuffixIndex, missingResourceSuffixSeed));
        }

        // Closing the outer DataInputStream at the end of the try block also closes the buffered,
        // gzip and resource streams it wraps.
        try (DataInputStream dis = new DataInputStream(
                new BufferedInputStream(
                        new GZIPInputStream(is)
                )
        )) {
            // The found node is cast to CaptchaNodeGroup, so a node of another tag type ends in
            // ClassCastException.
            return (CaptchaNodeGroup) CaptchaNodeGroup.readGroup(new DataInputStream((dis)))
                    .findNode(resourceNodeName(resourceNodeNameIndex, resourceNodeNameSeed ^ resourceNodeNameSeedMask));
        }
    }

    public int getColumns() {
        return this.columns;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Copies every argument into its field with no checks, so null strings or a null item list are
     * accepted here and only fail, if at all, when a build method uses them.
     */
    public AntiBotState(String labelValue, int height, int heightValue, boolean enabled, boolean colored,
            float scale, String labelText, boolean blinking, boolean bordered, boolean shadowed, String message,
            boolean locked, int width, int difficultyLevel, int columns, float opacity, boolean inverted,
            boolean animated, int rows, int count, List<NbtReader> items) {
        this.labelValue = labelValue;
        this.height = height;
        this.heightValue = heightValue;
        this.enabled = enabled;
        this.colored = colored;
        this.scale = scale;
        this.labelText = labelText;
        this.blinking = blinking;
        this.bordered = bordered;
        this.shadowed = shadowed;
        this.message = message;
        this.locked = locked;
        this.width = width;
        this.difficultyLevel = difficultyLevel;
        this.columns = columns;
        this.opacity = opacity;
        this.inverted = inverted;
        this.animated = animated;
        this.rows = rows;
        this.count = count;
        this.items = items;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isShadowed() {
        return this.shadowed;
    }

    // Reads a gzip-compressed tag group from Base64 text.
    private static CaptchaNodeGroup decodeEmbeddedTag(String encoded) throws IOException {
        // The basic Base64 decoder throws IllegalArgumentException on characters outside its
        // alphabet, including line breaks, before any decompression starts.
        ByteArrayInputStream bytes = new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
        try (DataInputStream dis = new DataInputStream(
                new BufferedInputStream(
                        new GZIPInputStream(bytes)
                )
        )) {
            // As in loadResourceTag, only a node that is a CaptchaNodeGroup can be returned; any
            // other node type fails the cast.
            return (CaptchaNodeGroup) CaptchaNodeGroup.readGroup(new DataInputStream((dis)))
                    .findNode(embeddedNodeName(embeddedNodeNameIndex, embeddedNodeNameSeed ^ embeddedNodeNameSeedMask));
        }
    }

    /**
     * Builds a new root group each call, so unlike buildSectionTag nothing shared is changed.
     */
    public CaptchaNodeGroup buildRootTag(PacketBufferType p) {
        CaptchaNodeGroup rootTag = new CaptchaNodeGroup();
        if (!p.isBefore(PacketBufferType.ROOT_CHECK_VERSION)) {
        }

        // The text entry goes in before the list, so it comes first in the group's insertion
        // order.
        rootTag.addElement(rootTextKey(rootTextKeyIndex, rootTextKeySeed),
                new EncodedText(rootTextValue(rootTextValueIndex, rootTextValueSeed ^ rootTextValueSeedMask)));
        List<Packet> list = new ArrayList<>();
        // Builds one packet per item in list order through buildCaptcha; with no items the list
        // tag is still added, just empty.
        for (NbtReader item : this.items) {
            list.add(buildCaptcha(p, item));
        }

        // rootListElementType is passed as the list's element type, so it must match the type of
        // the packets that buildCaptcha returns.
        rootTag.addElement(rootListKey(rootListKeyIndex, rootListKeySeed ^ rootListKeySeedMask),
                new ListTag(rootListElementType, list));
        return rootTag;
    }

    /**
     * Collects every entry in a HashMap first, so a later put with an equal key replaces the
     * earlier value, and a remove drops anything put before it.
     */
    public CaptchaNodeGroup buildEntryTags(PacketBufferType p) {
        Map<String, Packet> tagMap = new HashMap<>();
        // Each put below takes its key from a helper call; the on and off static values decide
        // what byte a boolean flag is written as.
        tagMap.put(labelValueKey(labelValueKeyIndex, labelValueKeySeed), new EncodedText(this.labelValue));
        tagMap.put(coloredKey(coloredKeyIndex & coloredKeyIndexMask, coloredKeySeed),
                new NbtByte(this.colored ? coloredOnValue : coloredOffValue));
        tagMap.put(borderedKey(borderedKeyIndex, borderedKeySeed),
                new NbtByte(this.bordered ? borderedOnValue : borderedOffValue));
        tagMap.put(animatedKey(animatedKeyIndex, animatedKeySeed ^ animatedKeySeedMask),
                new NbtByte(this.animated ? animatedOnValue : animatedOffValue));
        tagMap.put(longEntryKey(longEntryKeyIndex, longEntryKeySeed), new LongTag(longEntryValue));
        tagMap.put(byteEntryKey(byteEntryKeyIndex & byteEntryKeyIndexMask, byteEntryKeySeed), new NbtByte(byteEntryValue));
        tagMap.put(scaleKey(scaleKeyIndex, scaleKeySeed ^ scaleKeySeedMask), new CaptchaFloat(this.scale));
        tagMap.put(invertedKey(invertedKeyIndex, invertedKeySeed ^ invertedKeySeedMask),
                new NbtByte(this.inverted ? invertedOnValue : invertedOffValue));
        tagMap.put(lockedKey(lockedKeyIndex, lockedKeySeed), new NbtByte(this.locked ? lockedOnValue : lockedOffValue));
        tagMap.put(blinkingKey(blinkingKeyIndex & blinkingKeyIndexMask, blinkingKeySeed),
                new NbtByte(this.blinking ? blinkingOnValue : blinkingOffValue));
        tagMap.put(shadowedKey(shadowedKeyIndex, shadowedKeySeed),
                new NbtByte(this.shadowed ? shadowedOnValue : shadowedOffValue));
        tagMap.put(enabledKey(enabledKeyIndex, enabledKeySeed ^ enabledKeySeedMask),
                new NbtByte(this.enabled ? enabledOnValue : enabledOffValue));
        tagMap.put(labelTextKey(labelTextKeyIndex & labelTextKeyIndexMask, labelTextKeySeed), new EncodedText(this.labelText));
        // columns is written as an NbtByte, unlike count, rows and width, which use CaptchaToken.
        tagMap.put(columnsKey(columnsKeyIndex, columnsKeySeed), new NbtByte(this.columns));
        // For MESSAGE_VERSION and later, three computed keys are removed before message and
        // opacity are added; removing a key that is absent changes nothing, and the puts made
        // after this block are not affected.
        if (p.isAtLeast(PacketBufferType.MESSAGE_VERSION)) {
            tagMap.remove(firstRemovedKey(firstRemovedKeyIndex, firstRemovedKeySeed ^ firstRemovedKeySeedMask));
            tagMap.remove(secondRemovedKey(secondRemovedKeyIndex, secondRemovedKeySeed ^ secondRemovedKeySeedMask));
            tagMap.remove(thirdRemovedKey(thirdRemovedKeyIndex, thirdRemovedKeySeed));
            // The message is written only on this path, so older protocol types never see it or
            // the opacity.
            tagMap.put(messageKey(messageKeyIndex & messageKeyIndexMask, messageKeySeed), new EncodedText(this.message));
            tagMap.put(opacityKey(opacityKeyIndex, opacityKeySeed), new CaptchaFloat(this.opacity));
        }

        // count and rows are added for every protocol type, after the removal step, so that step
        // can never drop them.
        tagMap.put(countKey(countKeyIndex, countKeySeed), new CaptchaToken(this.count));
        tagMap.put(rowsKey(rowsKeyIndex, rowsKeySeed ^ rowsKeySeedMask), new CaptchaToken(this.rows));
        if (p.isAtLeast(PacketBufferType.PREFIXED_LABEL_VERSION)) {
            // The prefix is joined to labelText by string concatenation, so a null labelText
            // becomes the text "null" here, while the plain labelText entry wraps the null itself.
            tagMap.put(prefixedLabelKey(prefixedLabelKeyIndex & prefixedLabelKeyIndexMask, prefixedLabelKeySeed),
                    new EncodedText(labelPrefix(labelPrefixIndex & labelPrefixIndexMask, labelPrefixSeed) + this.labelText));
        }

        // width and difficultyLevel only appear from SIZE_VERSION on; heightValue and height are
        // not written by this method.
        if (p.isAtLeast(PacketBufferType.SIZE_VERSION)) {
            tagMap.put(widthKey(widthKeyIndex, widthKeySeed ^ widthKeySeedMask), new CaptchaToken(this.width));
            tagMap.put(difficultyLevelKey(difficultyLevelKeyIndex & difficultyLevelKeyIndexMask, difficultyLevelKeySeed),
                    new CaptchaToken(this.difficultyLevel));
        }

        // Entries are copied from the map in HashMap iteration order, not the order they were put,
        // so the group's element order does not follow the code above.
        CaptchaNodeGroup carrierTag = new CaptchaNodeGroup();
        for (Map.Entry<String, Packet> entry : tagMap.entrySet()) {
            carrierTag.addElement(entry.getKey(), entry.getValue());
        }
        return carrierTag;
    }

    /**
     * Returns one of the two static groups itself after adding the section entry, so every caller
     * for the same protocol range gets the same object.
     */
    public CaptchaNodeGroup buildSectionTag(PacketBufferType p) {
        // If the chosen static group has not been assigned, the addElement call below throws
        // NullPointerException.
        CaptchaNodeGroup ribbons = p.isAtLeast(PacketBufferType.DARK_SECTION_VERSION) ?
                darkGroup :
                lightGroup;

        // A fresh nested group holds two computed text entries and the shared static sectionScale
        // before it is attached under the section key.
        CaptchaNodeGroup decoded = new CaptchaNodeGroup();
        decoded.addElement(sectionFirstKey(sectionFirstKeyIndex, sectionFirstKeySeed ^ sectionFirstKeySeedMask),
                new EncodedText(sectionFirstValue(sectionFirstValueIndex, sectionFirstValueSeed ^ sectionFirstValueSeedMask)));
        decoded.addElement(sectionSecondKey(sectionSecondKeyIndex & sectionSecondKeyIndexMask, sectionSecondKeySeed),
                new EncodedText(sectionSecondValue(sectionSecondValueIndex, sectionSecondValueSeed ^ sectionSecondValueSeedMask)));
        decoded.addElement(sectionScaleKey(sectionScaleKeyIndex & sectionScaleKeyIndexMask, sectionScaleKeySeed),
                new CaptchaFloat(sectionScale));

        ribbons.addElement(sectionKey(sectionKeyIndex, sectionKeySeed ^ sectionKeySeedMask), decoded);
        return ribbons;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isAnimated() {
        return this.animated;
    }

    public boolean isColored() {
        return this.colored;
    }

    /**
     * Returns labelText, the same value used for the label text entry and the prefixed label, not
     * labelValue.
     */
    public String getName() {
        return this.labelText;
    }

    public boolean isInverted() {
        return this.inverted;
    }
}
