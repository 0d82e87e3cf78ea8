package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;

public final class PlaceholderResolver {

  private static final Pattern PLACEHOLDER_PATTERN;
  private static final int GROUP_PLACEHOLDER_NAME = 4194304 >>> 214 | 4194304 << -214;

  private static final String PACKAGE;
  private static final String PACKAGE_SHORT;
  private static final String PACKAGE_MAPPED;
  private static final String PACKAGE_VERSIONED;
  private static long cipherKeyBits;
  private static int zeroBase;
  private static int zeroMask;
  private static long keyLongD;
  private static int defaultResultCode;
  private static int keyF;
  private static long keyLongG;
  private static int resultH;
  private static int keyI;
  private static int keyJ;
  private static long keyLongK;
  private static int resultL;
  private static int keyM;
  private static long keyLongN;
  private static int resultO;
  private static int keyP;
  private static long keyLongQ;
  private static int resultR;
  private static int unknownGroupCode;
  private static long keyLongT;
  private static long maskLongD;
  private static int separatorChar;
  private static int suffixMask;
  private static int suffixFlag;
  private static long keyLongY;
  private static String[] decryptedCache;
  private static String[] encryptedStrings;
  private static int stringCount;
  private static int cacheSize;
  private static int patternKeyMask;
  private static long keyLongAc;
  private static long keyLongAd;
  private static int keyAe;
  private static long keyLongAf;
  private static int offsetAg;
  private static long keyLongH;
  private static int firstKeyMask;
  private static long keyLongJ;
  private static int keyAk;
  private static int keyAl;
  private static long keyLongAm;
  private static int keyAn;
  private static long keyLongAo;
  private static long keyLongAp;
  private static int offsetAq;
  private static long maskLongC;
  private static long maskLongA;
  private static int keyAt;
  private static long maskLongB;
  private static long keyLongV;
  private static int keyAw;
  private static long keyLongX;

  static {
    zeroBase = 0 >>> 12 | 0 << (~12) + 1;
    zeroMask = -1 >>> 100 | -1 << ~100 + 1;
    keyLongD = Long.reverse(-716754683466736683L);
    defaultResultCode = Integer.reverse(-1);
    keyF = 256 >>> 136 | 256 << ~136 + 1;
    keyLongG = Long.reverse(-716754683466736683L);
    resultH = 0 >>> 171 | 0 << ~171 + 1;
    keyI = 262144 >>> 177 | 262144 << ~177 + 1;
    keyJ = Integer.reverse(-1);
    keyLongK = Long.reverse(-716754683466736683L);
    resultL = 2097152 >>> 21 | 2097152 << -21;
    keyM = 768 >>> 232 | 768 << ~232 + 1;
    keyLongN = Long.reverse(-716754683466736683L);
    resultO = 16384 >>> 237 | 16384 << -237;
    keyP = Integer.reverse(536870912);
    keyLongQ = Long.reverse(-716754683466736683L);
    resultR = Integer.reverse(-1073741824);
    unknownGroupCode = Integer.reverse(-1610612736);
    keyLongT = Long.reverse(7065465472629480405L);
    maskLongD = Long.reverse(-7782220156096217088L);
    separatorChar = Integer.reverse(1946157056);
    suffixMask = Integer.reverse(1610612736);
    suffixFlag = -1 >>> 238 | -1 << ~238 + 1;
    keyLongY = Long.reverse(-716754683466736683L);
    stringCount = 1073741824 >>> 186 | 1073741824 << ~186 + 1;
    cacheSize = 4096 >>> 136 | 4096 << ~136 + 1;
    patternKeyMask = 28672 >>> 236 | 28672 << -236;
    keyLongAc = Long.reverse(7065465472629480405L);
    keyLongAd = Long.reverse(-7782220156096217088L);
    keyAe = Integer.reverse(268435456);
    keyLongAf = Long.reverse(-716754683466736683L);
    offsetAg = 36864 >>> 172 | 36864 << -172;
    keyLongH = Long.reverse(-716754683466736683L);
    firstKeyMask = 320 >>> 197 | 320 << ~197 + 1;
    keyLongJ = Long.reverse(-716754683466736683L);
    keyAk = Integer.reverse(-805306368);
    keyAl = Integer.reverse(-1);
    keyLongAm = Long.reverse(-716754683466736683L);
    keyAn = Integer.reverse(805306368);
    keyLongAo = Long.reverse(7065465472629480405L);
    keyLongAp = Long.reverse(-7782220156096217088L);
    offsetAq = 436207616 >>> 89 | 436207616 << -89;
    maskLongC = Long.reverse(7065465472629480405L);
    maskLongA = Long.reverse(-7782220156096217088L);
    keyAt = Integer.reverse(1879048192);
    maskLongB = Long.reverse(7065465472629480405L);
    keyLongV = Long.reverse(-7782220156096217088L);
    keyAw = 240 >>> 228 | 240 << ~228 + 1;
    keyLongX = Long.reverse(-716754683466736683L);
    decryptedCache = new String[stringCount];
    encryptedStrings = new String[cacheSize];
    initEncryptedStrings();
    PLACEHOLDER_PATTERN = Pattern.compile(decodeConstant0(patternKeyMask, keyLongAc ^ keyLongAd));
    PACKAGE = Bukkit.getServer().getClass().getPackage().getName();
    PACKAGE_SHORT = PACKAGE.replace(decodeConstant1(keyAe, keyLongAf), decodeConstant2(offsetAg, keyLongH));
    PACKAGE_MAPPED = PACKAGE.replace(decodeConstant3(firstKeyMask, keyLongJ), decodeConstant4(keyAk & keyAl, keyLongAm));
    PACKAGE_VERSIONED = PACKAGE.replace(decodeConstant7(keyAn, keyLongAo ^ keyLongAp), decodeConstant8(offsetAq, maskLongC ^ maskLongA)).replace(decodeConstant5(keyAt, maskLongB ^ keyLongV), decodeConstant6(keyAw, keyLongX));
  }

  @Generated
  private PlaceholderResolver() {
  }

  // Resolved by name from createCallSite, so the name has to stay "a".
  private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = keySeed ^ 0x29L ^ 0x32f94109c24d98d5L;
    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(DecoderEleven.decodeZeta("", (byte) 3, 70));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedCache[index];
  }

  public static String replacePlaceholders(String input) {
    StringBuffer buffer = new StringBuffer();
    Matcher matcher = PLACEHOLDER_PATTERN.matcher(input);
    while (matcher.find()) {
      String name = matcher.group(GROUP_PLACEHOLDER_NAME);
      decodeConstant9(zeroBase & zeroMask, keyLongD);
      String key = name;
      int resultCode = defaultResultCode;
      switch (key.hashCode()) {
        case 3519:
          if (key.equals(decodeConstant10(keyI & keyJ, keyLongK))) {
            resultCode = resultL;
            break;
          }
          break;
        case 109204:
          if (key.equals(decodeConstant11(keyF, keyLongG))) {
            resultCode = resultH;
            break;
          }
          break;
        case 109808:
          if (key.equals(decodeConstant12(keyM, keyLongN))) {
            resultCode = resultO;
            break;
          }
          break;
        case 351608024:
          if (key.equals(decodeConstant13(keyP, keyLongQ))) {
            resultCode = resultR;
            break;
          }
          break;
      }
      final String packageName;
      switch (resultCode) {
        case 0:
          packageName = PACKAGE_SHORT;
          break;
        case 1:
          packageName = PACKAGE_MAPPED;
          break;
        case 2:
          packageName = PACKAGE;
          break;
        case 3:
          packageName = PACKAGE_VERSIONED;
          break;
        default:
          throw new IllegalArgumentException(decodeConstant14(unknownGroupCode, keyLongT ^ maskLongD) + name);
      }
      String replacement;
      if (!packageName.isEmpty() && matcher.end() < input.length() && input.charAt(matcher.end()) != separatorChar) {
        replacement = packageName + decodeConstant15(suffixMask & suffixFlag, keyLongY);
      } else {
        replacement = packageName;
      }
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(buffer);
    return buffer.toString();
  }

  private static void initEncryptedStrings() {
    try {
      long key = (cipherKeyBits = -6063961462520827834L) ^ 0x32f94109c24d98d5L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      for (int step = 0, count = 1; step < count; ++step) {
        switch (step) {
          case 0:
            encryptedStrings[0] = DescriptorDecoder.decodeDelta("", (byte) 64, 68);
            encryptedStrings[1] = MessageDecoder1.decodeGamma("", (byte) 64, 67);
            encryptedStrings[2] = DecoderTwelve.decodeZeta("", (byte) 64, 70);
            encryptedStrings[3] = StringCipherGamma.decodeZeta("", (byte) 64, 70);
            encryptedStrings[4] = StringCipherGamma.decodeBeta("", (byte) 64, 66);
            encryptedStrings[5] = Base64Decoder.decodeGamma("", (byte) 64, 67);
            encryptedStrings[6] = MessageDecoder6.decodeZeta("", (byte) 64, 70);
            encryptedStrings[7] = StringDecoderTwo.decodeAlpha("", (byte) 64, 65);
            encryptedStrings[8] = DecoderFive.decodeBeta("", (byte) 64, 66);
            encryptedStrings[9] = DecoderTen.decodeAlpha("", (byte) 64, 65);
            encryptedStrings[10] = StringDecoderTwo.decodeGamma("", (byte) 64, 67);
            encryptedStrings[11] = Base64Decoder.decodeZeta("", (byte) 64, 70);
            encryptedStrings[12] = DecoderTwo.decodeBeta("", (byte) 64, 66);
            encryptedStrings[13] = DescriptorDecoder.decodeGamma("", (byte) 64, 67);
            encryptedStrings[14] = StringDecryptor2.decodeEpsilon("", (byte) 64, 69);
            encryptedStrings[15] = ErrorMessageDecoder.decodeEpsilon("", (byte) 64, 69);
            break;
          case 1:
            encryptedStrings[0] = MessageDecoder6.decodeAlpha("", (byte) 64, 65);
            encryptedStrings[1] = DecoderNine.decodeBeta("", (byte) 64, 66);
            encryptedStrings[2] = StringCipherZeta.decodeGamma("", (byte) 64, 67);
            encryptedStrings[3] = StringDecoderSix.decodeEpsilon("", (byte) 64, 69);
            encryptedStrings[4] = StringDecoderNine.decodeDelta("", (byte) 64, 68);
            encryptedStrings[5] = DecoderOne.decodeGamma("", (byte) 64, 67);
            encryptedStrings[6] = StringCipherBeta.decodeBeta("", (byte) 64, 66);
            encryptedStrings[7] = DecoderFour.decodeGamma("", (byte) 64, 67);
            encryptedStrings[8] = StringCipherZeta.decodeAlpha("", (byte) 64, 65);
            encryptedStrings[9] = StringDecoderSix.decodeDelta("", (byte) 64, 68);
            encryptedStrings[10] = StringDecoderSix.decodeEpsilon("", (byte) 64, 69);
            encryptedStrings[11] = StringDecryptor2.decodeBeta("", (byte) 64, 66);
            encryptedStrings[12] = StringDecryptor3.decodeDelta("", (byte) 64, 68);
            encryptedStrings[13] = MessageDecoder7.decodeEpsilon("", (byte) 64, 69);
            encryptedStrings[14] = Base64Decoder.decodeAlpha("", (byte) 64, 65);
            encryptedStrings[15] = DecoderOne.decodeDelta("", (byte) 64, 68);
            break;
          case 2:
            encryptedStrings[0] = DecoderNine.decodeEpsilon("", (byte) 64, 69);
            continue;
          case 3:
          default:
            continue;
          case 4:
            encryptedStrings[0] = MessageDecoder1.decodeEpsilon("", (byte) 64, 69);
            continue;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(PlaceholderResolver.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.decodeBeta("", (byte) 42, 66), PlaceholderResolver.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(MessageDecoder1.decodeAlpha("", (byte) 42, 65) + name + MessageDecoder7.decodeDelta("", (byte) 42, 68) + type.toString(), e);
    }
  }

  private static String decodeConstant0(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(0);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage p = CallSiteLinkage.cells.get(1);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PlaceholderResolver.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        p = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) p.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decodeType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = int.class;
    parameters[1] = long.class;
    return MethodType.methodType(String.class, parameters);
  }

  private static String decodeConstant1(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(2);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant2(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(3);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant3(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(4);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(4, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant4(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(5);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(5, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant5(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(6);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(6, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant6(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(7);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(7, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant7(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(8);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(8, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant8(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(9);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(9, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant9(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(10);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(10, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant10(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(11);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(11, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant11(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(12);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(12, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant12(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(13);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(13, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant13(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(14);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(14, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant14(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(15);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(15, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static String decodeConstant15(int encoded, long key) {
    CallSiteLinkage p = CallSiteLinkage.cells.get(16);
    if (p == null) {
      try {
        p = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        p = CallSiteLinkage.keep(16, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) p.get()).getTarget().invokeExact(encoded, key);
    } catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object o = bootstrap.invokeWithArguments(arguments);
        if (!(o instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) o).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return o;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError r = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        r = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        r = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        r = new NoSuchFieldError(e.getMessage());
      }
      r.initCause(e.getCause() == null ? e : e.getCause());
      return r;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
