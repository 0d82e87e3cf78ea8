/*
 * Holds the final settings of one anti-bot state and turns them into NBT compound tags for
 * packets. buildSettings builds a fixed nested compound: a title string plus a one-element list
 * whose entry carries text, a number and a renderer compound. applySettings builds a flat compound
 * from the instance fields, adding or removing keys depending on which features the PacketContext
 * reports. Every tag key, and several written values, come from static index and seed fields
 * passed through key-producing calls, often after masking. decrypt lazily decodes and caches
 * pooled strings, and deserialize reads a Base64, gzip-compressed compound.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.FloatTag;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.StringTag;
import com.prisarel.antibot.captcha.nbt.Tag;

public class AntiBotState
{
    /**
     * Static seeds, indices and masks below feed the key-producing calls: an index is combined
     * with its mask by bitwise AND and a seed with its mask by XOR, as the two settings builders
     * show. For example, titleKeyIndex & titleKeyIndexMask selects the title key index.
     */
    private static long entriesKeySeed;
    private static long randomKeySeed;
    private static long flagKeySeed;
    private static int entryTextIndex;
    private static long seedValue;
    private static long emptyCompoundKeySeedMask;
    private static long prefixedKeySeed;
    /**
     * Each *True and *False int is the value written as a ByteTag for the matching boolean
     * instance field in applySettings.
     */
    private static int enabledTrue;
    private static long rendererTextSeed;
    private static long secondRemovedKeySeed;
    /**
     * Cache of decoded strings; decrypt fills slot i from the same slot of stringPoolB on first
     * use and returns the cached value afterwards.
     */
    private static String[] stringPoolA;
    private static long height2KeySeedMask;
    private static int prefixedStartIndex;
    private static int shadowTrue;
    private final int index;
    private static int widthKeyIndex;
    private static int limitKeyIndex;
    private static long strictKeySeedMask;
    private static long prefixedStartSeedMask;
    private static long fixedKeySeedMask;
    private static int flagKeyIndexMask;
    private static int limitKeyIndexMask;
    private static int rendererTextKeyIndex;
    private static int rendererKeyIndex;
    private static long prefixKeySeedMask;
    private final boolean enabled;
    private static long rendererKeySeed;
    private final int limit;
    private static long rendererTextKeySeedMask;
    private static int height2KeyIndex;
    private static int hiddenFalse;
    private static long secondRemovedKeySeedMask;
    private static long hiddenKeySeed;
    private static int rendererDataKeyIndex;
    private static long prefixKeySeed;
    private static long entryTextSeed;
    public static CompoundTag sharedCompound;
    private static int timedKeyIndexMask;
    private static int emptyCompoundKeyIndex;
    private static long timedKeySeed;
    private static int flagKeyIndex;
    private static int hiddenTrue;
    private static int titleKeyIndex;
    private static int strictKeyIndex;
    private static long strictKeySeed;
    private static long firstRemovedKeySeedMask;
    private static int shownFalse;
    private static int timedFalse;
    private final String label;
    private static int labelKeyIndexMask;
    private static long entryNumberKeySeedMask;
    private static int countKeyIndexMask;
    private static int hiddenKeyIndex;
    private final int columns;
    private static int enabledKeyIndex;
    private static long seedKeySeed;
    private static int columnsKeyIndex;
    /**
     * Base64 ciphertexts, one per slot, paired by index with stringPoolA.
     */
    private static String[] stringPoolB;
    private final boolean shown;
    private static int randomKeyIndex;
    private static long prefixedStartSeed;
    private static int strictTrue;
    private static long rendererDataKeySeed;
    private static long rendererTextSeedMask;
    /**
     * Stored by the constructor exactly as passed, with no copy.
     */
    private final List<Element> elements;
    private static int shadowKeyIndex;
    private static int enabledKeyIndexMask;
    private static long spareSeed;
    private final String name;
    private static int secondRemovedKeyIndex;
    private static int flagValue;
    private static long shownKeySeedMask;
    private static long labelKeySeed;
    private final boolean timed;
    private static long limitKeySeed;
    private static int widthKeyIndexMask;
    private static int fixedTrue;
    private static long countKeySeed;
    private static int timedKeyIndex;
    private static long titleTextSeedMask;
    private static long ratioKeySeed;
    private final boolean strict;
    private static int fixedKeyIndex;
    private final boolean shadow;
    private static int entriesKeyIndex;
    private static long entryTextKeySeedMask;
    private static long widthKeySeed;
    private static int ratioKeyIndex;
    private static long scaleKeySeedMask;
    private final int height;
    private final boolean random;
    /**
     * Element type id given to the ListTag that holds the single entry in buildSettings.
     */
    private static int entriesElementType;
    private static int prefixKeyIndex;
    private static int strictFalse;
    private static int seedKeyIndexMask;
    private static int shownTrue;
    private static long enabledKeySeed;
    private static long entriesKeySeedMask;
    private static long titleKeySeed;
    private static int thirdRemovedKeyIndex;
    private final boolean fixed;
    private static int entryNumberKeyIndex;
    private static int shadowKeyIndexMask;
    private static int firstRemovedKeyIndex;
    private static int prefixedKeyIndex;
    /**
     * Evaluates to 0, since shifting zero by any distance yields zero; paired with embeddedKeySeed
     * to name the child compound that deserialize extracts.
     */
    private static int embeddedKeyIndex = 0 >>> 83 | 0 << -83;
    private static long entryTextKeySeed;
    private static int randomTrue;
    private static int entryNumber;
    private static long height2KeySeed;
    private static int titleTextIndex;
    private final int width;
    private static long columnsKeySeed;
    private final String prefix;
    private static long fixedKeySeed;
    private static int seedKeyIndex;
    private static long titleTextSeed;
    private static long shadowKeySeed;
    private static long emptyCompoundKeySeed;
    private static int shownKeyIndex;
    private static long prefixedKeySeedMask;
    private final int height2;
    private final float ratio;
    private final boolean hidden;
    private static int enabledFalse;
    private static long entryNumberKeySeed;
    private static long thirdRemovedKeySeed;
    private static long shownKeySeed;
    private static int scaleKeyIndex;
    private static int nameKeyIndex;
    /**
     * Seed for the key under which deserialize looks up its child compound.
     */
    private static long embeddedKeySeed = Long.reverse(-3277909012084597201L);
    private static int randomFalse;
    private static int rendererTextIndex;
    private static int shadowFalse;
    private static int fixedFalse;
    private static int countKeyIndex;
    private static int timedTrue;
    private static int labelKeyIndex;
    private static long scaleKeySeed;
    private static int titleKeyIndexMask;
    private final int count;
    private static int entryTextKeyIndex;
    private static long firstRemovedKeySeed;
    private static long rendererTextKeySeed;
    private static long nameKeySeed;
    private final float scale;

    public String getLabel() {
        return this.label;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Builds a fresh tag tree on every call, so callers can change the result without affecting
     * later calls. The output depends only on static fields, not on this instance's fields or on
     * ctx.
     */
    public CompoundTag buildSettings(final PacketContext ctx) {
        final CompoundTag settings = new CompoundTag();
        settings.putTag(titleKey(titleKeyIndex & titleKeyIndexMask, titleKeySeed),
                new StringTag(titleText(titleTextIndex, titleTextSeed ^ titleTextSeedMask)));
        // The one list entry: a string, an IntTag holding entryNumber, and a renderer compound
        // added after that compound is finished.
        final CompoundTag listEntry = new CompoundTag();
        listEntry.putTag(entryTextKey(entryTextKeyIndex, entryTextKeySeed ^ entryTextKeySeedMask),
                new StringTag(entryText(entryTextIndex, entryTextSeed)));
        listEntry.putTag(entryNumberKey(entryNumberKeyIndex, entryNumberKeySeed ^ entryNumberKeySeedMask),
                new IntTag(entryNumber));
        // The renderer compound holds an empty compound under one key and a data compound under
        // another.
        final CompoundTag rendererNbt = new CompoundTag();
        rendererNbt.putTag(emptyCompoundKey(emptyCompoundKeyIndex, emptyCompoundKeySeed ^ emptyCompoundKeySeedMask),
                new CompoundTag());
        // The data compound carries a single string whose key and value both come from renderer
        // seeds.
        final CompoundTag rendererData = new CompoundTag();
        rendererData.putTag(rendererTextKey(rendererTextKeyIndex, rendererTextKeySeed ^ rendererTextKeySeedMask),
                new StringTag(rendererText(rendererTextIndex, rendererTextSeed ^ rendererTextSeedMask)));
        rendererNbt.putTag(rendererDataKey(rendererDataKeyIndex, rendererDataKeySeed), rendererData);
        listEntry.putTag(rendererKey(rendererKeyIndex, rendererKeySeed), rendererNbt);
        // Collections.singletonList gives an immutable list of exactly one element, wrapped in a
        // ListTag typed by entriesElementType.
        settings.putTag(entriesKey(entriesKeyIndex, entriesKeySeed ^ entriesKeySeedMask),
                new ListTag(entriesElementType, Collections.singletonList(listEntry)));
        return settings;
    }

    /**
     * Collects entries in a HashMap first, so a later put with an equal key replaces the earlier
     * value, and the feature checks below can delete keys before the compound is built.
     */
    public CompoundTag applySettings(final PacketContext ctx) {
        final Map<String, Tag> nbtDataRaw = new HashMap<String, Tag>();
        nbtDataRaw.put(nameKey(nameKeyIndex, nameKeySeed), new StringTag(this.name));
        // Each boolean field is written as a ByteTag holding its per-field true or false constant,
        // not a fixed 1 or 0.
        nbtDataRaw.put(randomKey(randomKeyIndex, randomKeySeed), new ByteTag(this.random ? randomTrue : randomFalse));
        nbtDataRaw.put(fixedKey(fixedKeyIndex, fixedKeySeed ^ fixedKeySeedMask), new ByteTag(this.fixed ? fixedTrue : fixedFalse));
        nbtDataRaw.put(shadowKey(shadowKeyIndex & shadowKeyIndexMask, shadowKeySeed), new ByteTag(this.shadow ? shadowTrue : shadowFalse));
        // seedValue and flagValue are static, so they are the same for every instance.
        nbtDataRaw.put(seedKey(seedKeyIndex & seedKeyIndexMask, seedKeySeed), new LongTag(seedValue));
        nbtDataRaw.put(flagKey(flagKeyIndex & flagKeyIndexMask, flagKeySeed), new ByteTag(flagValue));
        nbtDataRaw.put(scaleKey(scaleKeyIndex, scaleKeySeed ^ scaleKeySeedMask), new FloatTag(this.scale));
        nbtDataRaw.put(enabledKey(enabledKeyIndex & enabledKeyIndexMask, enabledKeySeed), new ByteTag(this.enabled ? enabledTrue : enabledFalse));
        nbtDataRaw.put(shownKey(shownKeyIndex, shownKeySeed ^ shownKeySeedMask), new ByteTag(this.shown ? shownTrue : shownFalse));
        nbtDataRaw.put(timedKey(timedKeyIndex & timedKeyIndexMask, timedKeySeed), new ByteTag(this.timed ? timedTrue : timedFalse));
        nbtDataRaw.put(hiddenKey(hiddenKeyIndex, hiddenKeySeed), new ByteTag(this.hidden ? hiddenTrue : hiddenFalse));
        nbtDataRaw.put(strictKey(strictKeyIndex, strictKeySeed ^ strictKeySeedMask), new ByteTag(this.strict ? strictTrue : strictFalse));
        nbtDataRaw.put(prefixKey(prefixKeyIndex, prefixKeySeed ^ prefixKeySeedMask), new StringTag(this.prefix));
        nbtDataRaw.put(limitKey(limitKeyIndex & limitKeyIndexMask, limitKeySeed), new ByteTag(this.limit));
        // When LABEL_AND_RATIO is supported, three keys are removed before label and ratio are
        // added. Removing a key that is absent leaves the map unchanged. If a removed key equals a
        // key put later, the later put restores it.
        if (ctx.supports(PacketContext.LABEL_AND_RATIO)) {
            nbtDataRaw.remove(firstRemovedKey(firstRemovedKeyIndex, firstRemovedKeySeed ^ firstRemovedKeySeedMask));
            nbtDataRaw.remove(secondRemovedKey(secondRemovedKeyIndex, secondRemovedKeySeed ^ secondRemovedKeySeedMask));
            nbtDataRaw.remove(thirdRemovedKey(thirdRemovedKeyIndex, thirdRemovedKeySeed));
            nbtDataRaw.put(labelKey(labelKeyIndex & labelKeyIndexMask, labelKeySeed), new StringTag(this.label));
            nbtDataRaw.put(ratioKey(ratioKeyIndex, ratioKeySeed), new FloatTag(this.ratio));
        }
        // Width and height2 are written whatever features ctx reports.
        nbtDataRaw.put(widthKey(widthKeyIndex & widthKeyIndexMask, widthKeySeed), new IntTag(this.width));
        nbtDataRaw.put(height2Key(height2KeyIndex, height2KeySeed ^ height2KeySeedMask), new IntTag(this.height2));
        if (ctx.supports(PacketContext.PREFIXED_VALUE)) {
            // The value is a pool-derived start string concatenated with prefix; Java string
            // concatenation renders a null prefix as the text null.
            nbtDataRaw.put(prefixedKey(prefixedKeyIndex, prefixedKeySeed ^ prefixedKeySeedMask),
                    new StringTag(prefixedStart(prefixedStartIndex, prefixedStartSeed ^ prefixedStartSeedMask) + this.prefix));
        }
        // Columns and count are added only together, and only when COLUMNS_AND_COUNT is supported.
        if (ctx.supports(PacketContext.COLUMNS_AND_COUNT)) {
            nbtDataRaw.put(columnsKey(columnsKeyIndex, columnsKeySeed), new IntTag(this.columns));
            nbtDataRaw.put(countKey(countKeyIndex & countKeyIndexMask, countKeySeed), new IntTag(this.count));
        }
        final CompoundTag nbtData = new CompoundTag();
        // Copies the map into the compound; HashMap iteration order is unspecified, so insertion
        // order into nbtData is not the order of the puts above.
        for (final Map.Entry<String, Tag> entry : nbtDataRaw.entrySet()) {
            nbtData.putTag(entry.getKey(), entry.getValue());
        }
        return nbtData;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isTimed() {
        return this.timed;
    }

    /**
     * Assigns each argument to its field unchanged, with no checks. The elements list is kept by
     * reference, so later changes the caller makes to it are visible through this instance.
     */
    public AntiBotState(final String name, final int index, final int height, final boolean strict, final boolean random, final float scale, final String prefix, final boolean timed, final boolean fixed, final boolean hidden, final String label, final boolean shown, final int columns, final int count, final int limit, final float ratio, final boolean enabled, final boolean shadow, final int height2, final int width, final List<Element> elements) {
        super();
        this.name = name;
        this.index = index;
        this.height = height;
        this.strict = strict;
        this.random = random;
        this.scale = scale;
        this.prefix = prefix;
        this.timed = timed;
        this.fixed = fixed;
        this.hidden = hidden;
        this.label = label;
        this.shown = shown;
        this.columns = columns;
        this.count = count;
        this.limit = limit;
        this.ratio = ratio;
        this.enabled = enabled;
        this.shadow = shadow;
        this.height2 = height2;
        this.width = width;
        this.elements = elements;
    }

    public boolean isStrict() {
        return this.strict;
    }

    public int getHeight() {
        return this.height;
    }

    // Decrypts the pooled string at the given index once and caches it
    private static String decrypt(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with two constants to form the 64-bit value used as the DES key bytes.
        // Once a slot is cached, the key argument is no longer read for that index.
        final long obf = key ^ 52L ^ 0x26A193DD6E7E8BC9L;
        // Only a null slot triggers decoding; an index outside the pool arrays raises
        // ArrayIndexOutOfBoundsException.
        if (stringPoolA[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Lookup failures from either factory are caught and rethrown as an unchecked
                // RuntimeException, with a message from StringDecoderC.decode.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decode("", (byte)116, 68));
            }
            // key bytes are the derived long, most significant byte first
            final byte[] keyBytes = new byte[8];
            // Byte 0 is the top eight bits of obf.
            keyBytes[0] = (byte)(obf >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8i drops the i bytes above, and the unsigned shift right by 56
                // then keeps the next byte. For obf = 0x0102030405060708 this yields bytes 01, 02,
                // up to 08.
                keyBytes[i] = (byte)(obf << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight key bytes, and the
            // IV is eight bytes to match the DES block size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The pooled text is Base64-decoded, decrypted, then read as UTF-8. Malformed Base64
            // throws IllegalArgumentException, and a bad key or padding surfaces as the declared
            // checked exceptions.
            stringPoolA[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringPoolB[index])), StandardCharsets.UTF_8);
        }
        return stringPoolA[index];
    }

    /**
     * Decodes Base64, gunzips, reads one compound and returns the child stored under the embedded
     * key; the cast throws ClassCastException if that child is not a CompoundTag.
     */
    private static CompoundTag deserialize(final String notation) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(notation));
        // try-with-resources closes the outer stream, which closes the buffered, gzip and
        // byte-array streams beneath it even if reading throws.
        try (final DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(bais)))) {
            return (CompoundTag) CompoundTag.read(new DataInputStream(dis)).get(embeddedKey(embeddedKeyIndex, embeddedKeySeed));
        }
    }
}
