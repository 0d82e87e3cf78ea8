/*
 * Builds the NBT compounds that describe a captcha challenge from one immutable set of settings,
 * shaping each compound to the client's protocol features. createSettingsTag gathers entries in a
 * HashMap and copies them into a CompoundTag, createOverlayTag fills one of two shared static
 * templates, and createLayersTag turns each cached CaptchaLayer into a list entry. Every key, most
 * string values and the byte written for each true or false flag come from static fields or from
 * helpers called with an index and a seed, so those fields must be set before any tag is built.
 * decodeTag and loadTag read gzip-compressed NBT from base64 text or from bundled resources.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.FloatTag;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NbtCaptcha;
import com.prisarel.antibot.captcha.nbt.Tag;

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

/**
 * A class which represents the settings for the captcha challenge.
 */
public class CaptchaSettings {
    /**
     * Index and seed fields used to produce keys and strings. Where a field has an A and a B twin,
     * each call combines the indices with & and the seeds with ^, so the helper receives a single
     * index and a single seed; for example, indices 6 and 3 give index 2.
     */
    private static int resourceExtensionIndexB;
    private static long heightKeySeedB;
    private static int overlayFirstValueIndexB;
    private static long opacityKeySeedA;
    private static int layersTypeKeyIndex;
    private static int flagIKeyIndex;
    private static int overlayFirstKeyIndex;
    /**
     * Each boolean setting is written as a ByteTag whose value is taken from its own True or False
     * field, not from a literal 1 or 0, so both fields of every pair must hold the byte values the
     * reader expects.
     */
    private static int expiredFalse;
    private static long layersTypeKeySeedA;
    private static long removedFirstKeySeed;
    private static long resourceExtensionSeed;
    private static long byteEntryKeySeedB;
    private static long visibleKeySeedA;
    private static int requiredFalse;
    private static long overlayFloatKeySeed;
    private static long labelKeySeedB;
    private static int removedThirdKeyIndex;
    private static int flippedFalse;
    private static long flippedKeySeed;
    private static int removedFirstKeyIndexA;
    private static int loopbackFlagKeyIndex;
    /**
     * Public, static and mutable, so every caller sees the same instance, as with fallback below.
     */
    public static CaptchaSettings current;
    private static long enabled2KeySeedA;
    private static int suffixKeyIndex;
    private final boolean enabled2;
    private static int expiredKeyIndexA;
    /**
     * The same long value is written by createSettingsTag for every instance, whatever its
     * settings.
     */
    private static long longEntryValue;
    private static int enabled2False;
    private static long overlayFirstKeySeedA;
    private static int removedFirstKeyIndexB;
    private static int overlayFirstValueIndexA;
    private static long labelKeySeedA;
    private final int slot;
    private static int removedSecondKeyIndex;
    private static long enabled2KeySeedB;
    private static long removedThirdKeySeedB;
    private static int prefixedSuffixKeyIndex;
    private static int overlayFloatKeyIndex;
    private static int flagIFalse;
    private static long embeddedTagKeySeedB;
    private static int hintKeyIndex;
    private static int hintTrue;
    private final boolean required;
    private static int flippedKeyIndexA;
    /**
     * Float written into every overlay built by createOverlayTag; it does not depend on the
     * instance.
     */
    private static float overlayFloatValue;
    private static long width2KeySeedB;
    private static int hintFalse;
    private static long longEntryKeySeed;
    private static long levelKeySeedA;
    private final String label;
    private final int loopbackFlag;
    private static long scaleKeySeed;
    private static long suffixKeySeedA;
    private static int resourceExtensionIndexA;
    private static long heightKeySeedA;
    private static long embeddedTagKeySeedA;
    private static int flagITrue;
    private static long loopbackFlagKeySeedA;
    private static int suffixPrefixIndexB;
    private final boolean expired;
    private final boolean hint;
    private static int byteEntryKeyIndex;
    private final boolean flipped;
    private static int expiredTrue;
    private static int flippedTrue;
    private static int suffixPrefixIndexA;
    private static long opacityKeySeedB;
    private static long width2KeySeedA;
    private static int longEntryKeyIndexB;
    private static int scaleKeyIndex;
    private static long layersTypeKeySeedB;
    private static long promptKeySeedB;
    private static int labelKeyIndex;
    private static int expiredKeyIndexB;
    private static String[] a;
    private static long hintKeySeed;
    private static int layersTypeValueIndex;
    /**
     * Constant byte written alongside the per-instance flags in every settings compound.
     */
    private static int byteEntryValue;
    private static long slotKeySeedB;
    private static int resourceSeparatorIndexA;
    private final int width;
    private static int enabledKeyIndexA;
    private static int visibleKeyIndex;
    private static int layersKeyIndexA;
    private final boolean enabled;
    private static long slotKeySeedA;
    private static int opacityKeyIndex;
    private static long overlayFirstValueSeed;
    private static int overlaySecondKeyIndex;
    private static int enabled2KeyIndex;
    private static long missingResourcePrefixSeedA;
    private static long byteEntryKeySeedA;
    /**
     * Passed as the first ListTag argument when createLayersTag wraps the layer entries.
     */
    private static int layersElementType;
    public static CaptchaSettings fallback;
    private static int flippedKeyIndexB;
    private static long layersKeySeed;
    private static long removedThirdKeySeedA;
    private static long levelKeySeedB;
    private static long expiredKeySeed;
    private static long resourceSeparatorSeed;
    private final boolean visible;
    private final int width2;
    private static int levelKeyIndex;
    /**
     * Evaluates to 0: 0 >>> 27 is 0, and 0 << -27 is also 0 because Java masks the shift distance
     * to its low five bits, so the OR of the two is 0.
     */
    private static int embeddedTagKeyIndex = 0 >>> 27 | 0 << -27;
    private final int height;
    private static int enabledTrue;
    private static int missingResourcePrefixIndex;
    private static int longEntryKeyIndexA;
    /**
     * Template that createOverlayTag writes into and returns as is, so all callers share and see
     * the same object.
     */
    public static CompoundTag defaultOverlayTag;
    private static int heightKeyIndex;
    private static int slotKeyIndex;
    private final float scale;
    private static int layersKeyIndexB;
    /**
     * Stored by reference, not copied, so changes made through getDecodedCache show up in later
     * createLayersTag calls.
     */
    private final List<CaptchaLayer> decodedCache;
    private static int requiredTrue;
    private final float opacity;
    private static long promptKeySeedA;
    private static int enabledKeyIndexB;
    private final String suffix;
    private final boolean flagI;
    private static long missingResourcePrefixSeedB;
    private static long missingResourceSuffixSeed;
    private static int resourceSeparatorIndexB;
    private static int resourceTagKeyIndex;
    private static int overlayTagKeyIndex;
    private static long prefixedSuffixKeySeed;
    private final String prompt;
    private static int requiredKeyIndex;
    private static long resourceTagKeySeed;
    private static long overlaySecondValueSeed;
    private static long flagIKeySeed;
    private static int enabledFalse;
    private static int enabled2True;
    private static long overlayTagKeySeed;
    private static long layersTypeValueSeed;
    private final int level;
    private static long loopbackFlagKeySeedB;
    private static int overlaySecondValueIndexA;
    private static long requiredKeySeed;
    private static int promptKeyIndex;
    private final int captchaHeight;
    private static int visibleTrue;
    private static long overlaySecondKeySeedA;
    private static int visibleFalse;
    private static long overlaySecondKeySeedB;
    private static long suffixPrefixSeed;
    private static long overlayFirstKeySeedB;
    private static int missingResourceSuffixIndex;
    private static long removedSecondKeySeed;
    private static long enabledKeySeed;
    private static int width2KeyIndex;
    private static long suffixKeySeedB;
    public static CompoundTag alternateOverlayTag;
    private static int overlaySecondValueIndexB;
    private static long visibleKeySeedB;

    /**
     * Collects entries in a HashMap first, so a later put with the same key replaces an earlier
     * one and the removals below can drop entries already added. Protocol checks use isAtLeast, so
     * a newer client receives every entry gated by each older feature as well.
     */
    public CompoundTag createSettingsTag(ProtocolFeature protocolFeature) {
        Map<String, Tag> map = new HashMap<>();
        map.put(promptKey(promptKeyIndex, promptKeySeedA ^ promptKeySeedB), new NbtCaptcha(prompt));
        // Booleans map to bytes through the paired True and False fields; for example, expired set
        // to true writes the value of expiredTrue.
        map.put(expiredKey(expiredKeyIndexA & expiredKeyIndexB, expiredKeySeed),
                new ByteTag(expired ? expiredTrue : expiredFalse));
        map.put(hintKey(hintKeyIndex, hintKeySeed),
                new ByteTag(hint ? hintTrue : hintFalse));
        map.put(flagIKey(flagIKeyIndex, flagIKeySeed),
                new ByteTag(flagI ? flagITrue : flagIFalse));
        map.put(longEntryKey(longEntryKeyIndexA & longEntryKeyIndexB, longEntryKeySeed),
                new LongTag(longEntryValue));
        map.put(byteEntryKey(byteEntryKeyIndex, byteEntryKeySeedA ^ byteEntryKeySeedB), new ByteTag(byteEntryValue));
        map.put(opacityKey(opacityKeyIndex, opacityKeySeedA ^ opacityKeySeedB), new FloatTag(opacity));
        map.put(flippedKey(flippedKeyIndexA & flippedKeyIndexB, flippedKeySeed),
                new ByteTag(flipped ? flippedTrue : flippedFalse));
        map.put(enabled2Key(enabled2KeyIndex, enabled2KeySeedA ^ enabled2KeySeedB),
                new ByteTag(enabled2 ? enabled2True : enabled2False));
        map.put(visibleKey(visibleKeyIndex, visibleKeySeedA ^ visibleKeySeedB),
                new ByteTag(visible ? visibleTrue : visibleFalse));
        map.put(requiredKey(requiredKeyIndex, requiredKeySeed),
                new ByteTag(required ? requiredTrue : requiredFalse));
        map.put(enabledKey(enabledKeyIndexA & enabledKeyIndexB, enabledKeySeed),
                new ByteTag(enabled ? enabledTrue : enabledFalse));
        map.put(suffixKey(suffixKeyIndex, suffixKeySeedA ^ suffixKeySeedB), new NbtCaptcha(suffix));
        map.put(heightKey(heightKeyIndex, heightKeySeedA ^ heightKeySeedB), new ByteTag(height));
        // On LABEL_AND_SCALE or newer clients, the three removals run after all earlier entries
        // are in the map, so they can drop any of them. HashMap.remove ignores a key that is not
        // present.
        if (protocolFeature.isAtLeast(ProtocolFeature.LABEL_AND_SCALE)) {
            map.remove(removedFirstKey(removedFirstKeyIndexA & removedFirstKeyIndexB, removedFirstKeySeed));
            map.remove(removedSecondKey(removedSecondKeyIndex, removedSecondKeySeed));
            map.remove(removedThirdKey(removedThirdKeyIndex, removedThirdKeySeedA ^ removedThirdKeySeedB));
            // Label and scale are added after the removals, so those removals cannot drop them.
            map.put(labelKey(labelKeyIndex, labelKeySeedA ^ labelKeySeedB), new NbtCaptcha(label));
            map.put(scaleKey(scaleKeyIndex, scaleKeySeed), new FloatTag(scale));
        }
        // Slot and width2 are added after the feature branch for every protocol, so no removal can
        // drop them.
        map.put(slotKey(slotKeyIndex, slotKeySeedA ^ slotKeySeedB), new IntTag(slot));
        map.put(width2Key(width2KeyIndex, width2KeySeedA ^ width2KeySeedB), new IntTag(width2));
        if (protocolFeature.isAtLeast(ProtocolFeature.SUFFIX_TAG)) {
            // The value is the helper's prefix joined to suffix by string concatenation; a null
            // suffix becomes the text "null" rather than throwing.
            map.put(prefixedSuffixKey(prefixedSuffixKeyIndex, prefixedSuffixKeySeed),
                    new NbtCaptcha(suffixPrefix(suffixPrefixIndexA & suffixPrefixIndexB, suffixPrefixSeed) + suffix));
        }
        // Level and loopbackFlag are written only for LEVEL_TAGS or newer clients; older clients
        // never receive them.
        if (protocolFeature.isAtLeast(ProtocolFeature.LEVEL_TAGS)) {
            map.put(levelKey(levelKeyIndex, levelKeySeedA ^ levelKeySeedB), new IntTag(level));
            map.put(loopbackFlagKey(loopbackFlagKeyIndex, loopbackFlagKeySeedA ^ loopbackFlagKeySeedB), new IntTag(loopbackFlag));
        }
        // Entries are copied in HashMap iteration order, which is not the order in which they were
        // put.
        CompoundTag compound = new CompoundTag();
        for (Map.Entry<String, Tag> entry : map.entrySet()) {
            compound.put(entry.getKey(), entry.getValue());
        }
        return compound;
    }

    public int getLoopbackFlag() {
        return this.loopbackFlag;
    }

    public String getPrompt() {
        return this.prompt;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public int getCaptchaHeight() {
        return this.captchaHeight;
    }

    /**
     * Stores all twenty-one values without checking them. width and captchaHeight are not written
     * by createSettingsTag, which uses height and width2 instead.
     */
    public CaptchaSettings(String prompt, int captchaHeight, int width, boolean enabled, boolean expired, float opacity, String suffix, boolean visible, boolean hint, boolean required, String label, boolean enabled2, int level, int loopbackFlag, int height, float scale, boolean flipped, boolean flagI, int width2, int slot, List<CaptchaLayer> decodedCache) {
        this.prompt = prompt;
        this.captchaHeight = captchaHeight;
        this.width = width;
        this.enabled = enabled;
        this.expired = expired;
        this.opacity = opacity;
        this.suffix = suffix;
        this.visible = visible;
        this.hint = hint;
        this.required = required;
        this.label = label;
        this.enabled2 = enabled2;
        this.level = level;
        this.loopbackFlag = loopbackFlag;
        this.height = height;
        this.scale = scale;
        this.flipped = flipped;
        this.flagI = flagI;
        this.width2 = width2;
        this.slot = slot;
        this.decodedCache = decodedCache;
    }

    public boolean isEnabled2() {
        return this.enabled2;
    }

    public int getSlot() {
        return this.slot;
    }

    // Reads a gzip-compressed NBT compound from base64 text and returns the compound stored inside it.
    private static CompoundTag decodeTag(String encoded) throws IOException {
        // Base64.getDecoder throws IllegalArgumentException on malformed text before any stream
        // exists, and the GZIPInputStream constructor throws an IOException if the bytes lack a
        // gzip header.
        ByteArrayInputStream stream = new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
        // Closing the outer stream at the end of the try closes the whole chain down to the byte
        // array stream.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            // Only the entry under the embedded key is returned; the cast throws
            // ClassCastException if that entry is some other tag type.
            return (CompoundTag) CompoundTag.read(new DataInputStream(input))
                    .get(embeddedTagKey(embeddedTagKeyIndex, embeddedTagKeySeedA ^ embeddedTagKeySeedB));
        }
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isFlipped() {
        return this.flipped;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Returns the list the constructor received, so callers can change what createLayersTag later
     * reads.
     */
    public List<CaptchaLayer> getDecodedCache() {
        return this.decodedCache;
    }

    public boolean isRequired() {
        return this.required;
    }

    /**
     * Chooses the alternate template for ALTERNATE_DEFAULTS or newer clients, otherwise the
     * default one, then stores a newly built overlay in that shared template under one key.
     * Callers get the shared template itself, not a copy, and a null template causes a
     * NullPointerException at the put.
     */
    public CompoundTag createOverlayTag(ProtocolFeature protocolFeature) {
        CompoundTag target = protocolFeature.isAtLeast(ProtocolFeature.ALTERNATE_DEFAULTS)
                ? alternateOverlayTag : defaultOverlayTag;
        // The overlay compound is new on each call, but it carries only fixed values, so each call
        // yields the same contents.
        CompoundTag overlay = new CompoundTag();
        overlay.put(overlayFirstKey(overlayFirstKeyIndex, overlayFirstKeySeedA ^ overlayFirstKeySeedB),
                new NbtCaptcha(overlayFirstValue(overlayFirstValueIndexA & overlayFirstValueIndexB, overlayFirstValueSeed)));
        overlay.put(overlaySecondKey(overlaySecondKeyIndex, overlaySecondKeySeedA ^ overlaySecondKeySeedB),
                new NbtCaptcha(overlaySecondValue(overlaySecondValueIndexA & overlaySecondValueIndexB, overlaySecondValueSeed)));
        overlay.put(overlayFloatKey(overlayFloatKeyIndex, overlayFloatKeySeed),
                new FloatTag(overlayFloatValue));
        // The same key is used on every call, so each call writes its overlay to the same entry of
        // the template.
        target.put(overlayTagKey(overlayTagKeyIndex, overlayTagKeySeed), overlay);
        return target;
    }

    public float getOpacity() {
        return this.opacity;
    }

    // Loads a gzip-compressed NBT compound from the bundled resources and returns the compound stored inside it.
    private static CompoundTag loadTag(String folder, String name) throws IOException {
        // The path is folder, separator and name; the extension is added only when opening, so the
        // error message shows the path without the extension.
        String path = folder + resourceSeparator(resourceSeparatorIndexA & resourceSeparatorIndexB, resourceSeparatorSeed) + name;
        InputStream stream = ResourceLoader.open(path + resourceExtension(resourceExtensionIndexA & resourceExtensionIndexB, resourceExtensionSeed));
        // ResourceLoader.open signals a missing resource with null, which is turned into an
        // IllegalArgumentException naming the path, not an IOException.
        if (stream == null) {
            throw new IllegalArgumentException(missingResourcePrefix(missingResourcePrefixIndex, missingResourcePrefixSeedA ^ missingResourcePrefixSeedB) + path
                    + missingResourceSuffix(missingResourceSuffixIndex, missingResourceSuffixSeed));
        }
        // Reads the resource as gzip-compressed NBT; try-with-resources closes the resource stream
        // even when reading or the cast fails.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return (CompoundTag) CompoundTag.read(new DataInputStream(input))
                    .get(resourceTagKey(resourceTagKeyIndex, resourceTagKeySeed));
        }
    }

    public String getSuffix() {
        return this.suffix;
    }

    /**
     * Builds a compound with a fixed type string and a list holding one entry per cached layer, in
     * list order, each made by createLayerTag with the same protocol feature. An empty cache gives
     * an empty list.
     */
    public CompoundTag createLayersTag(ProtocolFeature protocolFeature) {
        CompoundTag compound = new CompoundTag();
        if (!protocolFeature.isBelow(ProtocolFeature.BASELINE)) {}
        compound.put(layersTypeKey(layersTypeKeyIndex, layersTypeKeySeedA ^ layersTypeKeySeedB),
                new NbtCaptcha(layersTypeValue(layersTypeValueIndex, layersTypeValueSeed)));
        List list = new ArrayList<>();
        // The loop reads the shared decodedCache directly, so a change made to that list from
        // elsewhere during the loop can throw ConcurrentModificationException.
        for (CaptchaLayer layer : this.decodedCache) {
            list.add(createLayerTag(protocolFeature, layer));
        }
        compound.put(layersKey(layersKeyIndexA & layersKeyIndexB, layersKeySeed),
                new ListTag(layersElementType, list));
        return compound;
    }

    public boolean isVisible() {
        return this.visible;
    }
}
