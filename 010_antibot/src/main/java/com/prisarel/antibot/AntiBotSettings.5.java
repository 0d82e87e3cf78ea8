package com.prisarel.antibot;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.DoubleTag;
import com.prisarel.antibot.captcha.nbt.IntTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.StringTag;

import lombok.Generated;

public class AntiBotSettings {

  private static String[] decryptedStrings;
  private static long seedB73;
  private static int index62;
  private static int indexB66;
  private static int index75;
  private static long seedB74;
  private static long seedA76;
  private static int index70;
  private static int index61;
  private static int index63;
  private static int indexA68;
  private static long seedA73;
  private static int indexB57;
  private static int index60;
  private static int index58;
  private static int index67;
  private static int indexA65;
  private static int index55;
  private static long seedA74;
  private static long seedB70;
  private static long seedA61;
  private static long seedA58;
  private static long seedA71;
  private static int index59;
  private static int index73;
  private static long seed72;
  private static long seedB58;
  private static long seedB75;
  private static int index71;
  private static long seedA67;
  private static int indexB65;
  private static int index56;
  private static int index64;
  private static long seedB76;
  private static long seedA62;
  private static long seedB56;
  private static int index76;
  private static long seedB62;
  private static long seedA70;
  private static int indexA57;
  private static long seed55;
  private static int valueIfMatch;
  private static long seed57;
  private static long seedA60;
  private static int index69;
  private static long seedB59;
  private static int auxiliaryKey;
  private static long seedB67;
  private static long seedA75;
  private static String[] encryptedStrings;
  private static long seedB61;
  private static long seed69;
  private static int indexA72;
  private static long seed65;
  private static long seed66;
  private static long seedB71;
  private static int index77;
  private static long seedA56;
  private static int indexB68;
  private static int noValue;
  private static int valueIfMismatch;
  private static int indexA66;
  private static long seedA59;
  private static int index74;
  private static long seed64;
  private static long seed68;
  private static long seed63;
  private static int indexB72;
  private static long seed77;
  private static long seedB60;

  private final int count, size, height, limit, index;
  private final boolean darkTheme, allowBypass;
  private final String label;
  private final List<CaptchaEntry> entries;

  // Serializes an entry into nested compound tags; some tags are only written for newer clients or when set.
  private CompoundTag buildEntryTag(ClientVersion version, CaptchaEntry entry) {
    CompoundTag rootTag = new CompoundTag();
    rootTag.put(lookupString55(index55, seed55),
        new StringTag(entry.name));
    rootTag.put(lookupString56(index56, seedA56 ^ seedB56),
        new IntTag(entry.type));
    CompoundTag outerTag = new CompoundTag();
    outerTag.put(lookupString57(indexA57 & indexB57, seed57),
        new StringTag(entry.style));
    if (version.isAtLeast(ClientVersion.REQUIRED_VERSION)) {
      int flag = entry.style.equals(lookupString58(index58, seedA58 ^ seedB58)) ? valueIfMatch : valueIfMismatch;
      outerTag.put(lookupString59(index59, seedA59 ^ seedB59),
          new ByteTag(flag));
    }
    outerTag.put(lookupString60(index60, seedA60 ^ seedB60),
        new DoubleTag(entry.posX));
    outerTag.put(lookupString61(index61, seedA61 ^ seedB61),
        new DoubleTag(entry.posY));
    outerTag.put(lookupString62(index62, seedA62 ^ seedB62),
        new DoubleTag(entry.posZ));
    outerTag.put(lookupString63(index63, seed63),
        new DoubleTag(entry.rotation));
    outerTag.put(lookupString64(index64, seed64),
        new StringTag(entry.texture));
    CompoundTag middleTag = new CompoundTag();
    middleTag.put(lookupString65(indexA65 & indexB65, seed65),
        new IntTag(entry.width));
    middleTag.put(lookupString66(indexA66 & indexB66, seed66),
        new IntTag(entry.height));
    middleTag.put(lookupString67(index67, seedA67 ^ seedB67),
        new IntTag(entry.offsetX));
    middleTag.put(lookupString68(indexA68 & indexB68, seed68),
        new IntTag(entry.offsetY));
    if (entry.text != null) {
      middleTag.put(lookupString69(index69, seed69),
          new StringTag(entry.text));
    }
    if (entry.color != noValue) {
      middleTag.put(lookupString70(index70, seedA70 ^ seedB70),
          new IntTag(entry.color));
    }
    CompoundTag innerTag = new CompoundTag();
    innerTag.put(lookupString71(index71, seedA71 ^ seedB71),
        new IntTag(entry.fontSize));
    innerTag.put(lookupString72(indexA72 & indexB72, seed72),
        new ListTag(entry.lines));
    innerTag.put(lookupString73(index73, seedA73 ^ seedB73),
        new IntTag(entry.spacing));
    innerTag.put(lookupString74(index74, seedA74 ^ seedB74),
        new StringTag(entry.font));
    middleTag.put(lookupString75(index75, seedA75 ^ seedB75),
        innerTag);
    outerTag.put(lookupString76(index76, seedA76 ^ seedB76),
        middleTag);
    rootTag.put(lookupString77(index77, seed77),
        outerTag);
    return rootTag;
  }

  @Generated
  public int getIndex() {
    return index;
  }

  @Generated
  public boolean isAllowBypass() {
    return allowBypass;
  }

  @Generated
  public int getCount() {
    return count;
  }

  @Generated
  public List<CaptchaEntry> getEntries() {
    return entries;
  }

  @Generated
  public boolean isDarkTheme() {
    return darkTheme;
  }

  @Generated
  public int getHeight() {
    return height;
  }

  // Decrypts and caches the string at the given slot; the DES key is derived from the long argument.
  private static String decryptString(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long keyBits = seed ^ 0x5eL ^ 0xb4399de7b31b25d2L;
    if (decryptedStrings[slot] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (57 + 11), (byte) (19 + 50), 83,
            (byte) (44 + 3), (byte) (27 + 40), 66, (byte) (31 + 36), (byte) (29 + 18), (byte) (40 + 40),
            (byte) (67 + 8), (byte) (11 + 56), (byte) (66 + 17), (byte) (41 + 12), (byte) (5 + 75),
            (byte) (81 + 16), (byte) (39 + 61), (byte) (56 + 44), (byte) (31 + 74), (byte) (60 + 50),
            (byte) (96 + 7)}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (2 + 67), (byte) (41 + 42)},
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoder.decode("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u047b\u047c\u047d\u045d\u0467\u044a\u046a\u046d\u0476\u0472\u0465\u0450\u045e\u0480",
            (byte) 16, 66));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (keyBits >>> 56);
      for (int b = 1; b < 8; b++) {
        keyBytes[b] = (byte) (int) (keyBits << b * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[slot];
  }

}
