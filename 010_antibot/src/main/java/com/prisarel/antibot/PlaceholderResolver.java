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
  private static int kindOne;
  private static long kindZeroNameKey;
  private static long slashReplacementKey;
  private static long relocatedSecondTargetKey;
  private static long patternKey;
  private static final String serverPackage;
  private static long relocatedReplacementKeyMask;
  private static int kindTwoNameIndex;
  private static String[] encodedStrings;
  private static int slashTargetIndexMask;
  private static long kindTwoNameKey;
  private static int underscoreTargetIndex;
  private static int noKind;
  private static int probeIndexMask;
  private static int suffixIndex;
  private static int encodedCount;
  private static long kindTwoNameKeyMask;
  private static long kindZeroNameKeyMask;
  private static int kindOneNameIndexMask;
  private static int patternIndex;
  private static final String slashPackage;
  private static int relocatedSecondReplacementIndexMask;
  private static final Pattern placeholderPattern;
  private static long longEncodedKey;
  private static int relocatedSecondReplacementIndex;
  private static int decodedCount;
  private static int relocatedReplacementIndex;
  private static int kindThreeNameIndex;
  private static int kindOneNameIndex;
  private static int errorMessageIndexMask;
  private static String[] decodedStrings;
  private static final String underscorePackage;
  private static long relocatedTargetKey;
  private static int errorMessageIndex;
  private static int slashTargetIndex;
  private static long underscoreTargetKey;
  private static long slashTargetKey;
  private static final String relocatedPackage;
  private static long relocatedReplacementKey;
  private static int separator;
  private static int placeholderGroup = 64 >>> 134 | 64 << ~134 + 1;
  private static int kindZeroNameIndex;
  private static long underscoreReplacementKey;
  private static long errorMessageKey;
  private static int kindZero;
  private static int probeIndex = 0 >>> 9 | 0 << -9;
  private static int relocatedTargetIndex;
  private static long patternKeyMask;
  private static long probeKey;
  private static int kindThree;
  private static long kindOneNameKey;
  private static int underscoreReplacementIndex;
  private static int slashReplacementIndex;
  private static long relocatedSecondTargetKeyMask;
  private static int slashReplacementIndexMask;
  private static int relocatedSecondTargetIndex;
  private static long suffixKey;
  private static long relocatedSecondReplacementKey;
  private static int kindThreeNameIndexMask;
  private static long suffixKeyMask;
  private static int kindTwo;
  private static long kindThreeNameKey;

  static {
    probeIndexMask = Integer.reverse(-1);
    probeKey = Long.reverse(3329646114503869939L);
    noKind = Integer.reverse(-1);
    kindZeroNameIndex = Integer.reverse(Integer.MIN_VALUE);
    kindZeroNameKey = Long.reverse(-4308458853516491277L);
    kindZeroNameKeyMask = Long.reverse(-1585267068834414592L);
    kindZero = Integer.reverse(0);
    kindOneNameIndex = (134217728 >>> 154 | 134217728 << ~154 + 1) & ~0;
    kindOneNameIndexMask = (-1 >>> 12 | -1 << -12) & ~0;
    kindOneNameKey = Long.reverse(3329646114503869939L);
    kindOne = 1073741824 >>> 62 | 1073741824 << ~62 + 1;
    kindTwoNameIndex = Integer.reverse(-1073741824);
    kindTwoNameKey = Long.reverse(-4308458853516491277L);
    kindTwoNameKeyMask = Long.reverse(-1585267068834414592L);
    kindTwo = 16384 >>> 45 | 16384 << ~45 + 1;
    kindThreeNameIndex = 16384 >>> 204 | 16384 << -204;
    kindThreeNameIndexMask = (-1 >>> 186 | -1 << ~186 + 1) & ~0;
    kindThreeNameKey = Long.reverse(3329646114503869939L);
    kindThree = Integer.reverse(-1073741824);
    errorMessageIndex = (163840 >>> 15 | 163840 << -15) & ~0;
    errorMessageIndexMask = Integer.reverse(-1);
    errorMessageKey = Long.reverse(3329646114503869939L);
    separator = Integer.reverse(1946157056);
    suffixIndex = Integer.reverse(1610612736);
    suffixKey = Long.reverse(-4308458853516491277L);
    suffixKeyMask = Long.reverse(-1585267068834414592L);
    decodedCount = Integer.reverse(134217728);
    encodedCount = (4 >>> 254 | 4 << -254) & ~0;
    patternIndex = (7168 >>> 234 | 7168 << ~234 + 1) & ~0;
    patternKey = Long.reverse(-4308458853516491277L);
    patternKeyMask = Long.reverse(-1585267068834414592L);
    slashTargetIndex = 1073741824 >>> 155 | 1073741824 << ~155 + 1;
    slashTargetIndexMask = -1 >>> 159 | -1 << -159;
    slashTargetKey = Long.reverse(3329646114503869939L);
    slashReplacementIndex = (18 >>> 193 | 18 << ~193 + 1) & ~0;
    slashReplacementIndexMask = -1 >>> 36 | -1 << ~36 + 1;
    slashReplacementKey = Long.reverse(3329646114503869939L);
    underscoreTargetIndex = (671088640 >>> 90 | 671088640 << -90) & ~0;
    underscoreTargetKey = Long.reverse(3329646114503869939L);
    underscoreReplacementIndex = 738197504 >>> 26 | 738197504 << ~26 + 1;
    underscoreReplacementKey = Long.reverse(3329646114503869939L);
    relocatedTargetIndex = Integer.reverse(805306368);
    relocatedTargetKey = Long.reverse(3329646114503869939L);
    relocatedReplacementIndex = 872415232 >>> 90 | 872415232 << ~90 + 1;
    relocatedReplacementKey = Long.reverse(-4308458853516491277L);
    relocatedReplacementKeyMask = Long.reverse(-1585267068834414592L);
    relocatedSecondTargetIndex = Integer.reverse(1879048192);
    relocatedSecondTargetKey = Long.reverse(-4308458853516491277L);
    relocatedSecondTargetKeyMask = Long.reverse(-1585267068834414592L);
    relocatedSecondReplacementIndex = 2013265920 >>> 59 | 2013265920 << -59;
    relocatedSecondReplacementIndexMask = Integer.reverse(-1);
    relocatedSecondReplacementKey = Long.reverse(3329646114503869939L);
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    initEncodedStrings();
    placeholderPattern =
        Pattern.compile(PlaceholderResolver.decodeSite0(patternIndex, patternKey ^ patternKeyMask));
    serverPackage = Bukkit.getServer().getClass().getPackage().getName();
    slashPackage =
        serverPackage.replace(
            PlaceholderResolver.decodeSite1(slashTargetIndex & slashTargetIndexMask, slashTargetKey),
            PlaceholderResolver.decodeSite2(
                slashReplacementIndex & slashReplacementIndexMask, slashReplacementKey));
    underscorePackage =
        serverPackage.replace(
            PlaceholderResolver.decodeSite3(underscoreTargetIndex, underscoreTargetKey),
            PlaceholderResolver.decodeSite4(underscoreReplacementIndex, underscoreReplacementKey));
    relocatedPackage =
        serverPackage
            .replace(
                PlaceholderResolver.decodeSite7(relocatedTargetIndex, relocatedTargetKey),
                PlaceholderResolver.decodeSite8(
                    relocatedReplacementIndex, relocatedReplacementKey ^ relocatedReplacementKeyMask))
            .replace(
                PlaceholderResolver.decodeSite5(
                    relocatedSecondTargetIndex, relocatedSecondTargetKey ^ relocatedSecondTargetKeyMask),
                PlaceholderResolver.decodeSite6(
                    relocatedSecondReplacementIndex & relocatedSecondReplacementIndexMask,
                    relocatedSecondReplacementKey));
  }

  @Generated
  private PlaceholderResolver() {}

  private static void initEncodedStrings() {
    try {
      PlaceholderResolver.longEncodedKey = -3485008344565765085L;
      long key = PlaceholderResolver.longEncodedKey ^ 0x9F3A38451946C37AL;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      int i = 1;
      while (i < 8) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
        ++i;
      }
      cipher.init(2, keyFactory.generateSecret(
                  new DESKeySpec(keyBytes)),
              new IvParameterSpec(new byte[8]));
      int j = 1;
      i = 0;
      while (i < j) {
        switch (i) {
          case 0:
            PlaceholderResolver.encodedStrings[0] = TextVault.unpack("", (byte) 95, 65);
            PlaceholderResolver.encodedStrings[1] = TextVault.unpack("", (byte) 95, 65);
            PlaceholderResolver.encodedStrings[2] = TextStore.decode("", (byte) 95, 68);
            PlaceholderResolver.encodedStrings[3] = TextCache.unmask("", (byte) 95, 67);
            PlaceholderResolver.encodedStrings[4] = TextTable.reveal("", (byte) 95, 70);
            PlaceholderResolver.encodedStrings[5] = TextVault.unpack("", (byte) 95, 65);
            PlaceholderResolver.encodedStrings[6] = TextCache.unpack("", (byte) 95, 65);
            PlaceholderResolver.encodedStrings[7] = TextPool.unmask("", (byte) 95, 67);
            PlaceholderResolver.encodedStrings[8] = TextBank.unwrap("", (byte) 95, 66);
            PlaceholderResolver.encodedStrings[9] = TextCache.restore("", (byte) 95, 69);
            PlaceholderResolver.encodedStrings[10] = TextKeeper.reveal("", (byte) 95, 70);
            PlaceholderResolver.encodedStrings[11] = TextHolder.restore("", (byte) 95, 69);
            PlaceholderResolver.encodedStrings[12] = TextTable.unmask("", (byte) 95, 67);
            PlaceholderResolver.encodedStrings[13] = TextSource.unpack("", (byte) 95, 65);
            PlaceholderResolver.encodedStrings[14] = TextVault.reveal("", (byte) 95, 70);
            PlaceholderResolver.encodedStrings[15] = TextSupply.unwrap("", (byte) 95, 66);
            break;
          case 1:
            PlaceholderResolver.encodedStrings[0] = TextLedger.decode("", (byte) 95, 68);
            PlaceholderResolver.encodedStrings[1] = TextArchive.decode("", (byte) 95, 68);
            PlaceholderResolver.encodedStrings[2] = TextRegistry.reveal("", (byte) 95, 70);
            PlaceholderResolver.encodedStrings[3] = TextRepository.decode("", (byte) 95, 68);
            PlaceholderResolver.encodedStrings[4] = TextDepot.unpack("", (byte) 95, 65);
            PlaceholderResolver.encodedStrings[5] = TextStash.unmask("", (byte) 95, 67);
            PlaceholderResolver.encodedStrings[6] = TextReserve.reveal("", (byte) 95, 70);
            PlaceholderResolver.encodedStrings[7] = TextRegistry.unwrap("", (byte) 95, 66);
            PlaceholderResolver.encodedStrings[8] = TextKeeper.reveal("", (byte) 95, 70);
            PlaceholderResolver.encodedStrings[9] = TextCatalog.unwrap("", (byte) 95, 66);
            PlaceholderResolver.encodedStrings[10] = TextLedger.unmask("", (byte) 95, 67);
            PlaceholderResolver.encodedStrings[11] = TextIndex.restore("", (byte) 95, 69);
            PlaceholderResolver.encodedStrings[12] = TextLibrary.restore("", (byte) 95, 69);
            PlaceholderResolver.encodedStrings[13] = TextRecord.reveal("", (byte) 95, 70);
            PlaceholderResolver.encodedStrings[14] = TextIndex.decode("", (byte) 95, 68);
            PlaceholderResolver.encodedStrings[15] = TextBank.restore("", (byte) 95, 69);
            break;
          case 2:
            PlaceholderResolver.encodedStrings[0] = TextKeeper.unpack("", (byte) 95, 65);
            break;
          case 4:
            PlaceholderResolver.encodedStrings[0] = TextLibrary.restore("", (byte) 95, 69);
            break;
        }
        ++i;
      }
    } catch (Throwable ite) {
      throw PlaceholderResolver.rethrow$(ite);
    }
  }

  public static String replacePlaceholders(String input) {
    StringBuffer result = new StringBuffer();
    Matcher matcher = placeholderPattern.matcher(input);

    while (matcher.find()) {
      String placeholder = matcher.group(placeholderGroup);
      PlaceholderResolver.decodeSite9(probeIndex & probeIndexMask, probeKey);
      String replacement;
      int index = noKind;
      switch (placeholder.hashCode()) {
        case 3519:
          if (placeholder.equals(PlaceholderResolver.decodeSite10(
                  kindOneNameIndex & kindOneNameIndexMask, kindOneNameKey))) {
            index = kindOne;
          }
          break;
        case 109204:
          if (placeholder.equals(PlaceholderResolver.decodeSite11(
                  kindZeroNameIndex, kindZeroNameKey ^ kindZeroNameKeyMask))) {
            index = kindZero;
          }
          break;
        case 109808:
          if (placeholder.equals(PlaceholderResolver.decodeSite12(
                  kindTwoNameIndex, kindTwoNameKey ^ kindTwoNameKeyMask))) {
            index = kindTwo;
          }
          break;
        case 351608024:
          if (placeholder.equals(PlaceholderResolver.decodeSite13(
                  kindThreeNameIndex & kindThreeNameIndexMask, kindThreeNameKey))) {
            index = kindThree;
          }
          break;
      }

      replacement =
          switch (index) {
            case 0 -> PlaceholderResolver.slashPackage;
            case 1 -> PlaceholderResolver.underscorePackage;
            case 2 -> PlaceholderResolver.serverPackage;
            case 3 -> PlaceholderResolver.relocatedPackage;
            default ->
                throw new IllegalArgumentException(
                    PlaceholderResolver.decodeSite14(
                            errorMessageIndex & errorMessageIndexMask, errorMessageKey)
                        + placeholder);
          };
      if (!replacement.isEmpty()) {
        int end = matcher.end();
        if (end < input.length() && input.charAt(end) != PlaceholderResolver.separator) {
          replacement =
              replacement
                  + PlaceholderResolver.decodeSite15(suffixIndex, suffixKey ^ suffixKeyMask);
        }
      }

      matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
    }

    matcher.appendTail(result);
    return result.toString();
  }

  private static Object bootstrapCallSite(
      MethodHandles.Lookup callerLookup, String methodName, MethodType methodType) {
    try {
      return new MutableCallSite(
          callerLookup
              .findStatic(
                  PlaceholderResolver.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      TextCollection.restore("", (byte) 36, 69),
                      PlaceholderResolver.class.getClassLoader()))
              .asType(methodType));
    } catch (Exception e) {
      throw new RuntimeException(
          TextTable.restore("", (byte) 36, 69)
              + methodName
              + TextReserve.restore("", (byte) 36, 69)
              + methodType.toString(),
          e);
    }
  }

  // Looked up by name from bootstrapCallSite; decrypts and caches the string at the given index.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    long keyOne = key ^ 0x57L ^ 0x9F3A38451946C37AL;
    if (PlaceholderResolver.decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(TextStash.unpack("", (byte) 50, 65));
      }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keyOne >>> 56);
      int i = 1;

      while (i < 8) {
        keyBytes[i] = (byte) (keyOne << i * 8 >>> 56);
        ++i;
      }

      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      PlaceholderResolver.decodedStrings[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(PlaceholderResolver.encodedStrings[index])),
              StandardCharsets.UTF_8);
    }

    return PlaceholderResolver.decodedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static String decodeSite0(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(0);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                0,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(0, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(1);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        PlaceholderResolver.class,
                        "",
                        PlaceholderResolver.bootstrapType()),
                null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                1,
                null,
                PlaceholderResolver.CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(1, null, linkageError);
      }
    }

    return (MethodHandle) resolved.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String decodeSite1(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(2);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                2,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(2, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite2(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(3);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                3,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(3, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite3(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(4);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                4,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(4, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite4(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(5);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                5,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(5, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite5(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(6);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                6,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(6, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite6(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(7);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                7,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(7, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite7(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(8);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                8,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(8, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite8(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(9);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                9,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(9, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite9(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved = PlaceholderResolver.CallSiteLinkage.cells.get(10);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                10,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(10, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite10(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved =
        PlaceholderResolver.CallSiteLinkage.cells.get(11);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                11,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(11, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite11(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved =
        PlaceholderResolver.CallSiteLinkage.cells.get(12);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                12,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(12, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite12(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved =
        PlaceholderResolver.CallSiteLinkage.cells.get(13);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                13,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(13, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite13(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved =
        PlaceholderResolver.CallSiteLinkage.cells.get(14);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                14,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(14, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite14(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved =
        PlaceholderResolver.CallSiteLinkage.cells.get(15);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                15,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(15, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static String decodeSite15(int iMask, long lMask) {
    PlaceholderResolver.CallSiteLinkage resolved =
        PlaceholderResolver.CallSiteLinkage.cells.get(16);
    if (resolved == null) {
      try {
        resolved =
            PlaceholderResolver.CallSiteLinkage.keep(
                16,
                PlaceholderResolver.CallSiteLinkage.site(
                    PlaceholderResolver.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    PlaceholderResolver.stringSiteType()),
                null);
      } catch (LinkageError linkageError) {
        resolved = PlaceholderResolver.CallSiteLinkage.keep(16, null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(iMask, lMask);
    } catch (Throwable throwable) {
      throw PlaceholderResolver.CallSiteLinkage.pass(throwable);
    }
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells =
        new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) made)
            .getTarget()
            .type()
            .equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) arguments[2])
              .invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      } else {
        LinkageError error =
            new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
          error = new IllegalAccessError(exception.getMessage());
        }

        if (exception instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(exception.getMessage());
        }

        if (exception instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(exception.getMessage());
        }

        error.initCause(
            exception.getCause() == null ? exception : exception.getCause());
        return error;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
