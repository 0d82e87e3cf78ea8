/*
 * Builds nested captcha NBT compounds. Their entry names, and some fixed values, come from
 * decryptStringNN calls. Each call gets a seed int, sometimes ANDed with a mask field, and a long
 * key, sometimes XORed with a mask field. buildForVersion assembles a fixed structure from static
 * fields alone. buildPacket maps the fields of one CaptchaChallenge into a root compound that
 * holds three further levels of nested compounds. Both methods create fresh tags on every call and
 * read the shared static seed, key and marker fields at call time.
 */
package com.prisarel.antibot;
import java.util.Collections;

import lombok.Getter;

/**
 * Instances carry a ratio, a text, and enabled and strict flags, all final. The static seed and
 * key fields are shared by every instance and feed the name lookups in both builders.
 */
public class AntiBotState {
  private static int seed70;
  private static int seed59;
  private static int seed59Mask;
  /**
   * Byte written under the extended-feature flag when the challenge type differs from the
   * decrypted reference string.
   */
  private static int byteOnMismatch;
  private static long key52;
  private static int seed76;
  private static int seed63Mask;
  private static int seed64Mask;
  private static long key60;
  public static AntiBotState instance;
  private final float ratio;
  private static long key84;
  private static long key60Mask;
  private static long key77Mask;
  private static long key65;
  @Getter
  private final String text;
  /**
   * Element type id given to the single-element ListTag in buildForVersion.
   */
  private static int listElementType;
  private static int seed51;
  private static int seed60;
  private static long key61;
  private static long key58;
  private static long key72;
  /**
   * Fixed mode value stored in the list element that buildForVersion builds.
   */
  private static int entryId;
  private static long key67Mask;
  private static int seed57;
  private static long key69Mask;
  private static long key53;
  private static long key67;
  private static int seed80;
  private static int seed77;
  private static long key79;
  private static long key53Mask;
  private static long key78Mask;
  private static long key82Mask;
  private static long key66;
  private final boolean enabled;
  private static long key75;
  /**
   * Byte written under the extended-feature flag when the challenge type equals the decrypted
   * reference string.
   */
  private static int byteOnMatch;
  private static int seed75;
  private static long key68;
  private static long key81;
  private static long key83;
  private static long key56;
  private static long key64;
  private static int seed79;
  private static long key59;
  private static long key82;
  private final boolean strict;
  private static long key51Mask;
  private static int seed52Mask;
  private static int seed52;
  private static int seed71Mask;
  private static long key73Mask;
  private static long key77;
  private static long key76;
  private static long key51;
  private static long key78;
  private static int seed72;
  private static int seed84;
  private static int seed67;
  private static long key62;
  private static int seed83;
  private static int seed65Mask;
  private static long key70Mask;
  private static long key54;
  private static long key69;
  private static int seed65;
  private static long key61Mask;
  private static int seed64;
  private static int seed81;
  private static int seed53;
  private static int seed56;
  private static int seed74;
  private static long key71;
  private static long key66Mask;
  /**
   * Sentinel compared with challenge.extraValue in buildPacket; an equal value means no extra
   * entry is written.
   */
  private static int unsetValue;
  private static int seed82;
  private static int seed76Mask;
  private static long key63;
  private static long key73;
  private static int seed71;
  private static int seed75Mask;
  private static long key74;
  private static int seed61;
  private static long key58Mask;
  private static int seed78;
  private static long key80;
  private static long key55Mask;
  private static int seed68;
  private static int seed73;
  private static int seed68Mask;
  private static int seed62;
  private static long key70;
  private static int seed83Mask;
  private static int seed54;
  private static int seed66;
  private static long key74Mask;
  private static int seed69;
  private static int seed63;
  private static long key57;
  private static int seed55;
  private static int seed58;
  private static long key55;

  /**
   * The root holds one text entry and one list entry. The list wraps a single compound carrying a
   * text entry, a mode entry set from entryId, and an inner compound. That inner compound contains
   * an empty compound and a leaf compound with one text entry.
   */
  public com.prisarel.antibot.captcha.nbt.CompoundTag buildForVersion(FeatureSet featureSet) {
    com.prisarel.antibot.captcha.nbt.CompoundTag mainTag = new com.prisarel.antibot.captcha.nbt.CompoundTag();

    mainTag.put(decryptString51(seed51, key51 ^ key51Mask),
        new com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer(decryptString52(seed52 & seed52Mask, key52)));

    com.prisarel.antibot.captcha.nbt.CompoundTag capCo = new com.prisarel.antibot.captcha.nbt.CompoundTag();
    capCo.put(decryptString53(seed53, key53 ^ key53Mask),
        new com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer(decryptString54(seed54, key54)));
    capCo.put(decryptString55(seed55, key55 ^ key55Mask),
        new com.prisarel.antibot.captcha.nbt.CaptchaMode(entryId));

    com.prisarel.antibot.captcha.nbt.CompoundTag innerTag = new com.prisarel.antibot.captcha.nbt.CompoundTag();
    innerTag.put(decryptString56(seed56, key56),
        new com.prisarel.antibot.captcha.nbt.CompoundTag());

    com.prisarel.antibot.captcha.nbt.CompoundTag leafTag = new com.prisarel.antibot.captcha.nbt.CompoundTag();
    leafTag.put(decryptString57(seed57, key57),
        new com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer(decryptString58(seed58, key58 ^ key58Mask)));
    innerTag.put(decryptString59(seed59 & seed59Mask, key59), leafTag);

    capCo.put(decryptString60(seed60, key60 ^ key60Mask), innerTag);
    // Collections.singletonList gives an immutable list of exactly one element, so the ListTag
    // receives only capCo, typed by listElementType.
    mainTag.put(decryptString61(seed61, key61 ^ key61Mask), new com.prisarel.antibot.captcha.nbt.ListTag(listElementType,
        Collections.singletonList(capCo)));
    return mainTag;
  }

  /**
   * Maps one challenge onto the root: name and id sit at the top level, the remaining scalar
   * values go in capCo, and size, color and nested mode data go in innerTag and capCoCapCo.
   * Optional data is left out rather than written with a default. The byte flag needs EXTENDED,
   * hint needs a non-null value, and extraValue must differ from unsetValue.
   */
  private com.prisarel.antibot.captcha.nbt.CompoundTag buildPacket(FeatureSet featureSet, CaptchaChallenge challenge) {
    com.prisarel.antibot.captcha.nbt.CompoundTag mainTag = new com.prisarel.antibot.captcha.nbt.CompoundTag();

    mainTag.put(decryptString62(seed62, key62),
        new com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer(challenge.name));

    mainTag.put(decryptString63(seed63 & seed63Mask, key63),
        new com.prisarel.antibot.captcha.nbt.CaptchaMode(challenge.id));

    com.prisarel.antibot.captcha.nbt.CompoundTag capCo = new com.prisarel.antibot.captcha.nbt.CompoundTag();
    capCo.put(decryptString64(seed64 & seed64Mask, key64),
        new com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer(challenge.type));

    // This flag is only written when the feature set includes it
    if (featureSet.includes(FeatureSet.EXTENDED)) {
      // challenge.type is the receiver of equals, so it must be non-null whenever EXTENDED is
      // present.
      boolean matchesType = challenge.type.equals(decryptString65(seed65 & seed65Mask, key65));
      // For example, a challenge whose type equals the decrypted string gets byteOnMatch, and any
      // other type gets byteOnMismatch.
      capCo.put(decryptString66(seed66, key66 ^ key66Mask),
          new com.prisarel.antibot.captcha.nbt.ByteTag(matchesType ? byteOnMatch : byteOnMismatch)
      );
    }

    // The four float values go in as separate FloatTag entries, each under its own decrypted key.
    capCo.put(decryptString67(seed67, key67 ^ key67Mask),
        new com.prisarel.antibot.captcha.nbt.FloatTag(challenge.scale));
    capCo.put(decryptString68(seed68 & seed68Mask, key68),
        new com.prisarel.antibot.captcha.nbt.FloatTag(challenge.offset));
    capCo.put(decryptString69(seed69, key69 ^ key69Mask),
        new com.prisarel.antibot.captcha.nbt.FloatTag(challenge.factor));
    capCo.put(decryptString70(seed70, key70 ^ key70Mask),
        new com.prisarel.antibot.captcha.nbt.FloatTag(challenge.weight));

    capCo.put(decryptString71(seed71 & seed71Mask, key71),
        new com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer(challenge.label));

    com.prisarel.antibot.captcha.nbt.CompoundTag innerTag = new com.prisarel.antibot.captcha.nbt.CompoundTag();
    innerTag.put(decryptString72(seed72, key72),
        new com.prisarel.antibot.captcha.nbt.CaptchaMode(challenge.width));
    innerTag.put(decryptString73(seed73, key73 ^ key73Mask),
        new com.prisarel.antibot.captcha.nbt.CaptchaMode(challenge.height));
    innerTag.put(decryptString74(seed74, key74 ^ key74Mask),
        new com.prisarel.antibot.captcha.nbt.CaptchaMode(challenge.color));
    innerTag.put(decryptString75(seed75 & seed75Mask, key75),
        new com.prisarel.antibot.captcha.nbt.CaptchaMode(challenge.background));
    if (challenge.hint != null) {
      innerTag.put(decryptString76(seed76 & seed76Mask, key76),
          new com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer(challenge.hint));
    }

    // For example, when extraValue equals unsetValue this key is absent. The inner compound then
    // holds only the four mode entries, the hint if present, and the nested compound.
    if (challenge.extraValue != unsetValue) {
      innerTag.put(decryptString77(seed77, key77 ^ key77Mask),
          new com.prisarel.antibot.captcha.nbt.CaptchaMode(challenge.extraValue));
    }

    // The deepest level holds mode, level and description, plus amount, which alone uses
    // NumericCaptcha.
    com.prisarel.antibot.captcha.nbt.CompoundTag capCoCapCo = new com.prisarel.antibot.captcha.nbt.CompoundTag();
    capCoCapCo.put(decryptString78(seed78, key78 ^ key78Mask),
        new com.prisarel.antibot.captcha.nbt.CaptchaMode(challenge.mode));
    capCoCapCo.put(decryptString79(seed79, key79),
        new com.prisarel.antibot.captcha.nbt.NumericCaptcha(challenge.amount));
    capCoCapCo.put(decryptString80(seed80, key80),
        new com.prisarel.antibot.captcha.nbt.CaptchaMode(challenge.level));
    capCoCapCo.put(decryptString81(seed81, key81),
        new com.prisarel.antibot.captcha.nbt.CaptchaTextAnswer(challenge.description));
    innerTag.put(decryptString82(seed82, key82 ^ key82Mask), capCoCapCo);

    // innerTag is attached to capCo, and capCo to the root, only at the end; the returned root
    // reaches every deeper level through these two puts.
    capCo.put(decryptString83(seed83 & seed83Mask, key83), innerTag);
    mainTag.put(decryptString84(seed84, key84), capCo);
    return mainTag;
  }
}
