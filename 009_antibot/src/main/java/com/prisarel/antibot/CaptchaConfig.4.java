/*
 * Holds one captcha's settings (label, slot, dimensions, flags, text and an entry list) and builds
 * tag trees from them. loadCompound reads a gzip-compressed tag file from a resource path made of
 * two parts and returns the compound stored under a root key. createHolderCompound and
 * createItemCompound each build a fresh, fixed-shape tree on every call. Every key and constant
 * string comes from a decode helper fed with a static index and seed pair. Some indices are
 * combined with & and some seeds with ^ before the call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.Compound;
import com.prisarel.antibot.captcha.cipher.IntTag;
import com.prisarel.antibot.captcha.cipher.ListTag;
import com.prisarel.antibot.captcha.cipher.StringTag;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class CaptchaConfig {
    // The static int and long fields below are the keys for the encoded strings used in this class.
    public static Compound fallbackTemplate;
    private static int outerNameKeyIndex;
    private final boolean enabled;
    private static long typeKeySeed;
    private static long itemListKeyMask;
    private static long pathSuffixSeed;
    private static int pathJoinIndexA;
    public static CaptchaConfig defaultPrimary;
    private static int rootKeyIndex;
    private static long elementKeySeed;
    private static long innerKeySeed;
    private static int slotKeyIndex;
    private final boolean soundEnabled;
    private static int entryNameValueIndex;
    private static int entryListKeyIndex;
    private static long nameKeySeed;
    private static long holderKeyMask;
    private static int entryIdValue;
    private final int columnCount;
    private static int typeKeyIndexA;
    private static int typeValueIndexB;
    private static long holderKeySeed;
    private static long nameKeyMask;
    private static int missingSuffixIndex;
    private static long slotKeySeed;
    private static long itemListKeySeed;
    private final boolean titleEnabled;
    private static long entryNameValueSeed;
    private static int entryNameKeyIndexA;
    private final int rowCount;
    private static long entryNameKeySeed;
    private final boolean kickEnabled;
    private static long outerNameValueMask;
    private static int entryNameKeyIndexB;
    private static int entryListType;
    private static long entryListKeySeed;
    private static long entryIdKeyMask;
    private static long missingPrefixSeed;
    private static long entryIdKeySeed;
    private static long innerNameKeySeed;
    private static int elementKeyIndex;
    private static long slotKeyMask;
    private static int itemListKeyIndex;
    private static long rootKeySeed;
    private static int holderKeyIndex;
    private final float threshold;
    private static int typeValueIndexA;
    private static int itemListType;
    private static int tagKeyIndex;
    private static int innerKeyIndex;
    private static long outerNameValueSeed;
    private final int height;
    public static Compound captchaTemplate;
    private static long missingSuffixSeed;
    private static int pathJoinIndexB;
    private final int index;
    public static CaptchaConfig defaultInstance;
    private static int outerNameValueIndex;
    private static long tagKeySeed;
    private static int innerNameValueIndex;
    private static long baseSeed;
    private final boolean retryAllowed;
    private static long innerNameValueSeed;
    private final String text;
    private final String label;
    private static int typeKeyIndexB;
    private final int slot;
    private static int innerNameKeyIndex;
    private final boolean glowing;
    private final int size;
    private static long pathJoinSeed;
    private final String description;
    private static long entryListKeyMask;
    private static int pathSuffixIndex;
    private final boolean compressed;
    private static long entryNameValueMask;
    private static long missingPrefixMask;
    private static int entryIdKeyIndex;
    private static long outerNameKeySeed;
    private static long elementKeyMask;
    private final float scale;
    private final int count;
    private final List<CaptchaEntry> entries;
    private static long innerKeyMask;
    private final boolean shuffled;
    private static long innerNameValueMask;
    private static int missingPrefixIndex;
    private static int nameKeyIndex;
    private static long typeValueSeed;

    /**
     * The resource name is s, a decoded joiner, s1 and a decoded suffix. The error message uses
     * only the joined part without the suffix. The tag read from the stream must hold a Compound
     * under the decoded root key, or the cast throws ClassCastException.
     */
    private static Compound loadCompound(String s,
            String s1) throws IOException {
        // The join index is the bitwise AND of two stored ints: if they were 6 and 3, the index
        // passed would be 2.
        String s2 = s + decodePathJoin(pathJoinIndexA & pathJoinIndexB, pathJoinSeed) + s1;
        InputStream stream = ResourceLoader.getResource(s2 + decodePathSuffix(pathSuffixIndex, pathSuffixSeed));
        // A missing resource fails fast with IllegalArgumentException before any decompression
        // starts, so no stream is left to close.
        if (stream == null) {
            throw new IllegalArgumentException(decodeMissingPrefix(missingPrefixIndex, missingPrefixSeed ^ CaptchaConfig.missingPrefixMask) + s2
                    + decodeMissingSuffix(missingSuffixIndex, missingSuffixSeed));
        }
        // The GZIPInputStream constructor reads the gzip header at once, so a resource that is not
        // gzip data fails here with an IOException. Closing the outer DataInputStream at the end
        // of the block closes the whole chain down to the resource stream.
        try (DataInputStream stream1 = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return (Compound) Compound.read(new DataInputStream(stream1))
                    .get(decodeRootKey(rootKeyIndex, rootKeySeed));
        }
    }

    /**
     * Every argument is stored as given. The entries list is kept by reference, not copied, so
     * later changes by the caller show through getEntries.
     */
    public CaptchaConfig(String label, int height, int slot, boolean enabled, boolean titleEnabled, float scale,
            String description, boolean soundEnabled, boolean shuffled, boolean retryAllowed, String text, boolean kickEnabled, int index, int columnCount, int rowCount, float threshold,
            boolean glowing, boolean compressed, int count, int size, List<CaptchaEntry> entries) {
        this.label = label;
        this.height = height;
        this.slot = slot;
        this.enabled = enabled;
        this.titleEnabled = titleEnabled;
        this.scale = scale;
        this.description = description;
        this.soundEnabled = soundEnabled;
        this.shuffled = shuffled;
        this.retryAllowed = retryAllowed;
        this.text = text;
        this.kickEnabled = kickEnabled;
        this.index = index;
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        this.threshold = threshold;
        this.glowing = glowing;
        this.compressed = compressed;
        this.count = count;
        this.size = size;
        this.entries = entries;
    }

    public int getHeight() {
        return height;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the same list object passed to the constructor.
     */
    public List<CaptchaEntry> getEntries() {
        return entries;
    }

    public boolean isShuffled() {
        return shuffled;
    }

    /**
     * The version argument is not read. The tree has a root holding a name string and a
     * one-element list. That single entry holds a name string, the static entryIdValue as an int,
     * and a holder compound. The holder holds an empty element compound and an inner compound with
     * one name string. Nested compounds are filled before or while being attached, and the list is
     * created last around the finished entry.
     */
    public Compound createHolderCompound(ClientVersion version) {
        Compound root = new Compound();
        root.put(decodeOuterNameKey(outerNameKeyIndex, outerNameKeySeed),
                new StringTag(decodeOuterNameValue(outerNameValueIndex, outerNameValueSeed ^ outerNameValueMask)));
        Compound entry = new Compound();
        entry.put(decodeEntryNameKey(entryNameKeyIndexA & entryNameKeyIndexB, entryNameKeySeed),
                new StringTag(decodeEntryNameValue(entryNameValueIndex, entryNameValueSeed ^ entryNameValueMask)));
        // The id is the static field itself, not an instance value, so every config produces the
        // same id here.
        entry.put(decodeEntryIdKey(entryIdKeyIndex, entryIdKeySeed ^ entryIdKeyMask),
                new IntTag(entryIdValue));
        Compound holder = new Compound();
        holder.put(decodeElementKey(elementKeyIndex, elementKeySeed ^ elementKeyMask),
                new Compound());
        Compound inner = new Compound();
        inner.put(decodeInnerNameKey(innerNameKeyIndex, innerNameKeySeed),
                new StringTag(decodeInnerNameValue(innerNameValueIndex, innerNameValueSeed ^ innerNameValueMask)));
        holder.put(decodeInnerKey(innerKeyIndex, innerKeySeed ^ innerKeyMask),
                inner);
        entry.put(decodeHolderKey(holderKeyIndex, holderKeySeed ^ holderKeyMask),
                holder);
        // The list's element type is the static entryListType. It wraps an immutable singleton
        // list, so the list always holds exactly one entry at creation.
        root.put(decodeEntryListKey(entryListKeyIndex, entryListKeySeed ^ entryListKeyMask),
                new ListTag(entryListType,
                Collections.singletonList(entry)));
        return root;
    }

    public int getSize() {
        return size;
    }

    public float getScale() {
        return scale;
    }

    public boolean isTitleEnabled() {
        return titleEnabled;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public boolean isGlowing() {
        return glowing;
    }

    /**
     * Builds an item compound from this instance's label, slot and the tag that buildTag returns
     * for the given version. It then wraps the item in a compound holding a decoded type string
     * and a one-element list. Unlike createHolderCompound, this tree varies per instance and per
     * client version through buildTag.
     */
    public Compound createItemCompound(ClientVersion version) {
        Compound item = new Compound();
        item.put(decodeNameKey(nameKeyIndex, nameKeySeed ^ nameKeyMask),
                new StringTag(label));
        item.put(decodeSlotKey(slotKeyIndex, slotKeySeed ^ slotKeyMask),
                new IntTag(slot));
        item.put(decodeTagKey(tagKeyIndex, tagKeySeed),
                buildTag(version));
        Compound wrapper = new Compound();
        // The result of this check is not used.
        if (!version.isAtLeast(ClientVersion.MODERN)) {}
        // The type key and type value each use an index formed by ANDing two stored ints, while
        // their seeds are passed unchanged.
        wrapper.put(decodeTypeKey(typeKeyIndexA & typeKeyIndexB, typeKeySeed),
                new StringTag(decodeTypeValue(typeValueIndexA & typeValueIndexB, typeValueSeed)));
        // The item list's element type comes from the static itemListType. The item is placed as
        // the only element, so the wrapper describes exactly one item per call.
        wrapper.put(decodeItemListKey(itemListKeyIndex, itemListKeySeed ^ itemListKeyMask),
                new ListTag(itemListType,
                Collections.singletonList(item)));
        return wrapper;
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public int getCount() {
        return count;
    }
}
