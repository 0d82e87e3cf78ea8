/*
 * Builds nested tag compounds that describe a captcha entry, and decodes Base64, cipher-encrypted
 * string constants into a per-index cache. createNodeGroup wraps a root compound (label, height
 * value and entry tags) as the single element of a list inside an outer compound. buildCaptcha
 * nests four compounds (root, display, bounds, details) from one NbtReader entry and adds some
 * fields only for newer protocol versions or non-default values. Every tag key comes from a helper
 * called with a static index and a static long. The two string tables are shared static state
 * indexed by the same slot.
 */
package com.prisarel.antibot;
import com.prisarel.antibot.captcha.tag.CaptchaFloat;
import com.prisarel.antibot.captcha.tag.CaptchaNodeGroup;
import com.prisarel.antibot.captcha.tag.CaptchaToken;
import com.prisarel.antibot.captcha.tag.DoubleValue;
import com.prisarel.antibot.captcha.tag.EncodedText;
import com.prisarel.antibot.captcha.tag.ListTag;
import com.prisarel.antibot.captcha.tag.NbtByte;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances hold immutable display settings, while all key indices, seeds, salts and masks are
 * static and shared by every instance.
 */
public class AntiBotState {
    /**
     * Key parameters come in families: an index, sometimes narrowed with its matching mask, and a
     * seed, sometimes XORed with its matching salt, are passed together to the key helper of the
     * same name.
     */
    private static long endYKeySeed;
    /**
     * Base64 ciphertexts; slot i here is decoded into slot i of keyTableA.
     */
    private static String[] keyTableB;
    private static long boundsKeySeed;
    private static int detailsKeyIndex;
    /**
     * Cache of decoded strings, where a null slot means that index has not been decoded yet.
     */
    private static String[] keyTableA;
    private static int levelKeyIndex;
    private static long heightValueKeySeed;
    private final boolean shadowed;
    /**
     * buildCaptcha writes an entry's level only when it differs from this value.
     */
    private static int defaultLevel;
    private static int endXKeyIndex;
    private final float scale;
    private static int labelKeyMask;
    private static int classSlot;
    private static int startYKeyIndex;
    private static long posYKeySeed;
    private static long heightValueKeySalt;
    private static int textKeyIndex;
    private static int posXKeyIndex;
    private static long displayKeySalt;
    private static int heightValueKeyIndex;
    private static long specialKindSeed;
    private static int countKeyIndex;
    private static int boundsKeyIndex;
    private static long posZKeySeed;
    private static int specialKindByte;
    private static int offsetKeyMask;
    private static int captionKeyIndex;
    private static long posYKeySalt;
    private static long labelKeySeed;
    /**
     * Written into the root compound as a token under the height value key.
     */
    private final int heightValue;
    private final int height;
    private static long classKey;
    private static int posZKeyMask;
    private static long entriesKeySeed;
    private static long startXKeySeed;
    private static long detailsKeySeed;
    private static int specialKindIndex;
    private static int typeValueMask;
    private static int endYKeyIndex;
    private static int endXKeyMask;
    private static int typeValueIndex;
    /**
     * Written into the root compound as encoded text under the label key.
     */
    private final String labelValue;
    private static int listKeyIndex;
    private static long kindKeySalt;
    private static int restKeyIndex;
    private static long textKeySeed;
    private static long restKeySeed;
    private static long ratioKeySeed;
    private static int countKeyMask;
    private static long specialKindSalt;
    private static int entriesKeyIndex;
    private static int entriesKeyMask;
    private static int posYKeyIndex;
    private static long captionKeySalt;
    private static long tagKeySalt;
    private static long startYKeySalt;
    private static long typeKeySalt;
    private static long kindKeySeed;
    private static long typeKeySeed;
    private static long captionKeySeed;
    private static long typeValueSeed;
    private static int startXKeyIndex;
    private static long offsetKeySeed;
    private static long textKeySalt;
    private static long flagKeySalt;
    private static int kindByteKeyIndex;
    private static int otherKindByte;
    private static long kindByteKeySeed;
    private static int kindKeyIndex;
    private static long angleKeySeed;
    private static long listKeySeed;
    private static long countKeySeed;
    private static int angleKeyIndex;
    private static int displayKeyIndex;
    private static long levelKeySeed;
    private static long displayKeySeed;
    private static int kindByteKeyMask;
    private static int labelKeyIndex;
    private static long boundsKeySalt;
    private static int ratioKeyIndex;
    private static long posXKeySeed;
    private static long flagKeySeed;
    private static int flagKeyIndex;
    private static int posZKeyIndex;
    private static long startYKeySeed;
    private static int typeKeyIndex;
    private static long endXKeySeed;
    private static int offsetKeyIndex;
    private static long tagKeySeed;
    private static int listElementType;
    private static long angleKeySalt;
    private static int tagKeyIndex;

    /**
     * Builds the NBT compound for this entry.
     */
    public CaptchaNodeGroup createNodeGroup(PacketBufferType fieldSet) {
        // The root carries the entry's own fields and is then placed inside a list, so the caller
        // receives the outer compound rather than this one.
        CaptchaNodeGroup root = new CaptchaNodeGroup();
        root.put(labelKey(labelKeyIndex & labelKeyMask, labelKeySeed), new EncodedText(labelValue));
        root.put(heightValueKey(heightValueKeyIndex, heightValueKeySeed ^ heightValueKeySalt), new CaptchaToken(heightValue));
        // The entry tags for the requested field set come from buildEntryTags.
        root.put(entriesKey(entriesKeyIndex & entriesKeyMask, entriesKeySeed), buildEntryTags(fieldSet));
        CaptchaNodeGroup leaves = new CaptchaNodeGroup();
        if (!fieldSet.isBefore(PacketBufferType.LEGACY)) {
        }
        // The outer compound gets a type string next to the list, and both use keys from the same
        // helper scheme.
        leaves.put(typeKey(typeKeyIndex, typeKeySeed ^ typeKeySalt),
                new EncodedText(typeValue(typeValueIndex & typeValueMask, typeValueSeed)));
        // The list holds exactly one element, the root built above, tagged with the static element
        // type.
        leaves.put(listKey(listKeyIndex, listKeySeed), new ListTag(listElementType, Collections.singletonList(root)));
        return leaves;
    }

    /**
     * Returns the configured scale value.
     * @return scale
     */
    public float getScale() {
        return this.scale;
    }

    private static String decryptString(int cacheIndex, long keyValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is mixed with two fixed constants before use, so callers pass the
        // pre-mixed value, not the raw DES key.
        keyValue ^= 0x5fL;
        keyValue = (0x55e655cfafe52aeeL ^ keyValue);

        // A cache hit returns at once, so each slot is decrypted at most once per class load.
        if (keyTableA[cacheIndex] != null) {
            return keyTableA[cacheIndex];
        }

        Cipher cipher;
        SecretKeyFactory skf;
        try {
            // Any failure to get the cipher or key factory becomes an unchecked RuntimeException,
            // whose message comes from StringDecoderC.
            cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC.decode(
                    "",
                    (byte) 119, 68));
        }

        // The mixed long is split big-endian into the 8 DES key bytes, so 0x0102030405060708 gives
        // bytes 01,02,…,08.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keyValue >>> 56);
        for (int i = 1; i < 8; ++i) {
            // Shifting left by i*8 and then unsigned-right by 56 isolates the i-th byte from the
            // top, for example i=2 picks 0x03 above.
            keyBytes[i] = (byte) (keyValue << (i * 8) >>> 56);
        }

        DESKeySpec akeyspec = new DESKeySpec(keyBytes);

        SecretKey key = skf.generateSecret(akeyspec);

        // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the same
        // text.
        byte[] iv = new byte[8];
        IvParameterSpec param_spec = new IvParameterSpec(iv);

        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, key, param_spec);

        byte[] decodeBase64 = Base64.getDecoder().decode(
        keyTableB[cacheIndex]);

        // Padding or block-size errors from doFinal propagate as checked exceptions and leave the
        // slot null, so a later call retries.
        keyTableA[cacheIndex] = new String(cipher.doFinal(decodeBase64), StandardCharsets.UTF_8);
        return keyTableA[cacheIndex];
    }

    public int getHeight() {
        return height;
    }

    /**
     * Builds root → display → bounds → details bottom-up, and each inner compound is attached only
     * after it is filled.
     */
    private CaptchaNodeGroup buildCaptcha(PacketBufferType version, NbtReader entry) {
        CaptchaNodeGroup root = new CaptchaNodeGroup();
        root.put(textKey(textKeyIndex, textKeySeed ^ textKeySalt), new EncodedText(entry.text));
        root.put(flagKey(flagKeyIndex, flagKeySeed ^ flagKeySalt), new CaptchaToken(entry.flag));
        CaptchaNodeGroup display = new CaptchaNodeGroup();
        display.put(kindKey(kindKeyIndex, kindKeySeed ^ kindKeySalt), new EncodedText(entry.kind));
        // Only versions after MODERN get the extra kind byte, and older versions carry just the
        // kind text.
        if (version.isAfter(PacketBufferType.MODERN)) {
            // The byte is specialKindByte when the kind text equals the special kind string and
            // otherKindByte otherwise, so any unmatched kind gets the same byte.
            int kindByte = entry.kind.equals(specialKind(specialKindIndex, specialKindSeed ^ specialKindSalt)) ? specialKindByte : otherKindByte;
            display.put(kindByteKey(kindByteKeyIndex & kindByteKeyMask, kindByteKeySeed), new NbtByte(kindByte));
        }

        // Position and angle are stored as floats and the caption as text, all inside the display
        // compound.
        display.put(posXKey(posXKeyIndex, posXKeySeed), new CaptchaFloat(entry.posX));
        display.put(posYKey(posYKeyIndex, posYKeySeed ^ posYKeySalt), new CaptchaFloat(entry.posY));
        display.put(posZKey(posZKeyIndex & posZKeyMask, posZKeySeed), new CaptchaFloat(entry.posZ));
        display.put(angleKey(angleKeyIndex, angleKeySeed ^ angleKeySalt), new CaptchaFloat(entry.angle));
        display.put(captionKey(captionKeyIndex, captionKeySeed ^ captionKeySalt), new EncodedText(entry.caption));
        CaptchaNodeGroup bounds = new CaptchaNodeGroup();
        // The four bounds coordinates are always written as tokens.
        bounds.put(startXKey(startXKeyIndex, startXKeySeed), new CaptchaToken(entry.startX));
        bounds.put(startYKey(startYKeyIndex, startYKeySeed ^ startYKeySalt), new CaptchaToken(entry.startY));
        bounds.put(endXKey(endXKeyIndex & endXKeyMask, endXKeySeed), new CaptchaToken(entry.endX));
        bounds.put(endYKey(endYKeyIndex, endYKeySeed), new CaptchaToken(entry.endY));
        // A null tag is left out rather than written as empty text.
        if (entry.tag != null) {
            bounds.put(tagKey(tagKeyIndex, tagKeySeed ^ tagKeySalt), new EncodedText(entry.tag));
        }

        // The level is written only when it differs from defaultLevel.
        if (entry.level != defaultLevel) {
            bounds.put(levelKey(levelKeyIndex, levelKeySeed), new CaptchaToken(entry.level));
        }

        CaptchaNodeGroup details = new CaptchaNodeGroup();
        details.put(restKey(restKeyIndex, restKeySeed), new CaptchaToken(entry.rest));
        // The ratio is the only double in the tree, and count is stored as text, not as a number.
        details.put(ratioKey(ratioKeyIndex, ratioKeySeed), new DoubleValue(entry.ratio));
        details.put(offsetKey(offsetKeyIndex & offsetKeyMask, offsetKeySeed), new CaptchaToken(entry.offset));
        details.put(countKey(countKeyIndex & countKeyMask, countKeySeed), new EncodedText(entry.count));
        // Details are attached to bounds only after all four of their fields are set, and bounds
        // goes into display in the same way.
        bounds.put(detailsKey(detailsKeyIndex, detailsKeySeed), details);
        display.put(boundsKey(boundsKeyIndex, boundsKeySeed ^ boundsKeySalt), bounds);
        root.put(displayKey(displayKeyIndex, displayKeySeed ^ displayKeySalt), display);
        return root;
    }

}
