package com.prisarel.antibot;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.StringTag;
import com.prisarel.antibot.captcha.nbt.Tag;

import lombok.Generated;

public class CaptchaSettings {
    private static long scaleKeySeed;
    private final boolean inverted;
    private static int mode;
    private static int solvedKeyIndex;
    private final int priority;
    private static long displayKeyMask;
    private static int lockedKeyIndex;
    private final boolean flipped;
    private static int thirdLegacyKeyIndex;
    private static int labelKeyIndex;
    private static long lockedKeySeed;
    private static int solvedOn;
    private static long widthKeyMask;
    private static long hiddenKeyMask;
    private static int invertedOff;
    private static long firstLegacyKeySeed;
    private final boolean darkTheme;
    public static CaptchaSettings instance;
    private static long primaryTextKeySeed;
    private static int prefixedLabelKeyIndex;
    private static long maxCountKeySeed;
    private static long animatedKeyMask;
    private static int enabledKeyIndex;
    private static int nestedScaleKeyIndex;
    private static long flippedKeySeed;
    private static int enabledOn;
    private final String name;
    private static long solvedKeySeed;
    private static long longSetting;
    private static int flippedOff;
    private final int width;
    private final String hint;
    private static long maxCountKeyMask;
    private static long primaryTextValueSeed;
    private static long nestedScaleKeyMask;
    private static int solvedOff;
    private static long priorityKeySeed;
    private static long enabledKeySeed;
    private static int hintKeyIndex;
    private static long nameKeyMask;
    private static int labelPrefixIndex;
    private final List<CaptchaOption> entries;
    private static int firstLegacyKeyIndexMask;
    private static int heightKeyIndex;
    private static long widthKeySeed;
    private final int height;
    private static long hintKeySeed;
    private static long byteSettingKeyMask;
    private static int hiddenKeyIndex;
    private static long solvedKeyMask;
    private static long minCountKeySeed;
    private final float secondaryScale;
    private final float scale;
    private static int lockedOff;
    private static long labelKeyMask;
    private static int widthKeyIndex;
    private static long longSettingKeySeed;
    private static int secondaryTextKeyIndex;
    private static int darkThemeOn;
    private static long lockedKeyMask;
    private static long primaryTextKeyMask;
    private static String[] encodedStrings;
    private static long byteSettingKeySeed;
    private static int animatedOff;
    private static float nestedScale;
    private static int primaryTextKeyIndex;
    private static int longSettingKeyIndex;
    private static String[] decodedCache;
    private static long labelPrefixSeed;
    private static int lockedOn;
    private static int secondaryScaleKeyIndex;
    private static int hintKeyIndexMask;
    private static int enabledOff;
    private static int darkThemeOff;
    private static int displayKeyIndex;
    private static long nestedScaleKeySeed;
    private static int animatedOn;
    private static int secondLegacyKeyIndex;
    private static long nameKeySeed;
    private static int flippedKeyIndex;
    private static int hiddenOn;
    private static long secondaryTextKeyMask;
    private static long minCountKeyMask;
    private static int secondLegacyKeyIndexMask;
    private static int hiddenOff;
    private static int primaryTextValueIndex;
    private static int prefixedLabelKeyIndexMask;
    private static long secondaryTextKeySeed;
    private final int maxCount;
    private static long secondaryScaleKeySeed;
    private static long secondLegacyKeySeed;
    private final boolean solved;
    public static CompoundTag defaultCaptcha;
    private static int byteSetting;
    private final String label;
    private static long labelKeySeed;
    private static int flippedOn;
    private static long scaleKeyMask;
    private static long hiddenKeySeed;
    private static int heightKeyIndexMask;
    private static long longSettingKeyMask;
    private static int maxCountKeyIndex;
    private final boolean locked;
    private static int nameKeyIndex;
    private static long darkThemeKeySeed;
    private final int minCount;
    private static long heightKeySeed;
    private static long displayKeySeed;
    private static long primaryTextValueMask;
    private static int scaleKeyIndex;
    private static int secondaryTextValueIndex;
    private final boolean animated;
    private static int darkThemeKeyIndexMask;
    private static long invertedKeySeed;
    private static long invertedKeyMask;
    private static int animatedKeyIndex;
    private static long secondaryTextValueSeed;
    private static int invertedKeyIndex;
    private static int thirdLegacyKeyIndexMask;
    private static long secondaryTextValueMask;
    private static int invertedOn;
    private static long animatedKeySeed;
    private final boolean enabled;
    private static int byteSettingKeyIndex;
    public static CompoundTag alternateCaptcha;
    private static int priorityKeyIndex;
    private static long prefixedLabelKeySeed;
    private static int darkThemeKeyIndex;
    private final boolean hidden;
    private static int firstLegacyKeyIndex;
    private static int minCountKeyIndex;
    private static long thirdLegacyKeySeed;

    public CompoundTag createConfig(ProtocolVersion version) {
        CompoundTag def = version.isAtLeast(ProtocolVersion.VERSION_ALTERNATE_BASE)
                ? alternateCaptcha : defaultCaptcha;
        CompoundTag clone = new CompoundTag();
        clone.put(primaryTextKey(primaryTextKeyIndex, primaryTextKeySeed ^ primaryTextKeyMask),
                new StringTag(primaryTextValue(primaryTextValueIndex, primaryTextValueSeed ^ primaryTextValueMask)));
        clone.put(secondaryTextKey(secondaryTextKeyIndex, secondaryTextKeySeed ^ secondaryTextKeyMask),
                new StringTag(secondaryTextValue(secondaryTextValueIndex, secondaryTextValueSeed ^ secondaryTextValueMask)));
        clone.put(nestedScaleKey(nestedScaleKeyIndex, nestedScaleKeySeed ^ nestedScaleKeyMask),
                new FloatTag(nestedScale));
        // the nested compound is stored into the shared base compound
        def.put(displayKey(displayKeyIndex, displayKeySeed ^ displayKeyMask),
                clone);
        return def;
    }

    @Generated
    public List<CaptchaOption> getEntries() {
        return entries;
    }

    public CompoundTag toTag(ProtocolVersion version) {
        Map map = new HashMap<>();
        map.put(nameKey(nameKeyIndex, nameKeySeed ^ nameKeyMask), new StringTag(name));
        map.put(enabledKey(enabledKeyIndex, enabledKeySeed),
                new ByteTag(enabled ? enabledOn : enabledOff));
        map.put(solvedKey(solvedKeyIndex, solvedKeySeed ^ solvedKeyMask),
                new ByteTag(solved ? solvedOn : solvedOff));
        map.put(lockedKey(lockedKeyIndex, lockedKeySeed ^ lockedKeyMask),
                new ByteTag(locked ? lockedOn : lockedOff));
        map.put(longSettingKey(longSettingKeyIndex, longSettingKeySeed ^ longSettingKeyMask),
                new LongTag(longSetting));
        map.put(byteSettingKey(byteSettingKeyIndex, byteSettingKeySeed ^ byteSettingKeyMask), new ByteTag(byteSetting));
        map.put(scaleKey(scaleKeyIndex, scaleKeySeed ^ scaleKeyMask), new FloatTag(scale));
        map.put(flippedKey(flippedKeyIndex, flippedKeySeed),
                new ByteTag(flipped ? flippedOn : flippedOff));
        map.put(animatedKey(animatedKeyIndex, animatedKeySeed ^ animatedKeyMask),
                new ByteTag(animated ? animatedOn : animatedOff));
        map.put(invertedKey(invertedKeyIndex, invertedKeySeed ^ invertedKeyMask),
                new ByteTag(inverted ? invertedOn : invertedOff));
        map.put(darkThemeKey(darkThemeKeyIndex & darkThemeKeyIndexMask, darkThemeKeySeed),
                new ByteTag(darkTheme ? darkThemeOn : darkThemeOff));
        map.put(hiddenKey(hiddenKeyIndex, hiddenKeySeed ^ hiddenKeyMask),
                new ByteTag(hidden ? hiddenOn : hiddenOff));
        map.put(labelKey(labelKeyIndex, labelKeySeed ^ labelKeyMask), new StringTag(label));
        map.put(priorityKey(priorityKeyIndex, priorityKeySeed), new ByteTag(priority));
        if (version.isAtLeast(ProtocolVersion.VERSION_NEW_LAYOUT)) {
            map.remove(firstLegacyKey(firstLegacyKeyIndex & firstLegacyKeyIndexMask, firstLegacyKeySeed));
            map.remove(secondLegacyKey(secondLegacyKeyIndex & secondLegacyKeyIndexMask, secondLegacyKeySeed));
            map.remove(thirdLegacyKey(thirdLegacyKeyIndex & thirdLegacyKeyIndexMask, thirdLegacyKeySeed));
            map.put(hintKey(hintKeyIndex & hintKeyIndexMask, hintKeySeed), new StringTag(hint));
            map.put(secondaryScaleKey(secondaryScaleKeyIndex, secondaryScaleKeySeed), new FloatTag(secondaryScale));
        }
        map.put(minCountKey(minCountKeyIndex, minCountKeySeed ^ minCountKeyMask), new IntTag(minCount));
        map.put(maxCountKey(maxCountKeyIndex, maxCountKeySeed ^ maxCountKeyMask), new IntTag(maxCount));
        if (version.isAtLeast(ProtocolVersion.VERSION_PREFIXED_LABEL)) {
            map.put(prefixedLabelKey(prefixedLabelKeyIndex & prefixedLabelKeyIndexMask, prefixedLabelKeySeed),
                    new StringTag(labelPrefix(labelPrefixIndex, labelPrefixSeed) + label));
        }
        if (version.isAtLeast(ProtocolVersion.VERSION_EXTRA_SIZES)) {
            map.put(widthKey(widthKeyIndex, widthKeySeed ^ widthKeyMask), new IntTag(width));
            map.put(heightKey(heightKeyIndex & heightKeyIndexMask, heightKeySeed), new IntTag(height));
        }
        CompoundTag tag = new CompoundTag();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            tag.put((String) entry.getKey(),
                    (Tag) entry.getValue());
        }
        return tag;
    }

    // Decrypts and caches the string at the given index with a DES key derived from the seed
    private static String decryptString(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keySeed = seed ^ 0x69L ^ 0x10daa378eb8fae4fL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (3 + 66), (byte) (14 + 69),
                        (byte) (4 + 43), (byte) (53 + 14), (byte) (28 + 38), (byte) (62 + 5), (byte) (12 + 35),
                        (byte) (43 + 37), (byte) (15 + 60), (byte) (30 + 37), 83, (byte) (42 + 11), (byte) (55 + 25),
                        (byte) (9 + 88), (byte) (49 + 51), (byte) (93 + 7), (byte) (14 + 91), (byte) (5 + 105), 103},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (9 + 60), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelStringsE.decode("\u011e\u012b\u012a\u00ed\u012d\u0129\u0124\u012d\u0138\u0127\u00f4\u0127\u0135\u013c\u0132\u012c\u013a\u0140\u00fc\u0497\u0498\u0499\u0479\u0483\u0466\u0486\u0489\u0492\u048e\u0481\u046c\u047a\u049c",
                        (byte) 30, 65));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (int) (keySeed >>> 56);
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) (int) (keySeed << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }
}
