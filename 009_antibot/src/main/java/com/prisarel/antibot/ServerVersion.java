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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;

/**
 * Represents a version of the server. It's composed by a major version, a minor version and a patch version.
 */
public class ServerVersion {

  public static final ServerVersion V1_20_6;
  public static final ServerVersion V1_20_2;
  public static final ServerVersion V1_20;
  public static final ServerVersion V1_19_4;
  public static final ServerVersion V1_19_3;
  public static final ServerVersion V1_19;
  public static final ServerVersion V1_18;
  public static final ServerVersion V1_17;
  public static final ServerVersion V1_16;
  public static final ServerVersion V1_15;
  public static final ServerVersion V1_14;
  public static final ServerVersion V1_13;
  public static final ServerVersion V1_12;
  public static final ServerVersion V1_11;
  public static final ServerVersion V1_10;
  public static final ServerVersion V1_9;
  public static final ServerVersion V1_8;

  private static final ServerVersion CURRENT;

  private final int major;
  private final int minor;
  private final int patch;

  private static long decryptKey;
  private static String[] decodedStrings;
  private static String[] encodedStrings;

  // Results of the comparison methods
  private static int notBeforeBit = Integer.reverse(Integer.MIN_VALUE);
  private static int beforeBit;
  private static int afterMajorResult;
  private static int beforeMajorResult;
  private static int afterMinorResult;
  private static int beforeMinorResult;
  private static int afterPatchBit;
  private static int notAfterPatchBit;
  private static int notAfterBit;
  private static int afterBit;
  private static int majorLessResult;
  private static int majorGreaterResult;
  private static int minorLessResult;
  private static int minorGreaterResult;
  private static int patchLessBit;
  private static int patchEqualBit;

  // Arguments for the decoded toString parts
  private static int toStringIntA;
  private static int toStringIntB;
  private static long toStringLongA;
  private static int toStringIntC;
  private static long toStringLongB;
  private static long toStringLongC;
  private static int toStringIntD;
  private static long toStringLongD;
  private static long toStringLongE;
  private static int toStringIntE;
  private static int toStringIntF;
  private static long toStringLongF;

  // Results of equals
  private static int equalsSameResult;
  private static int equalsNotInstanceResult;
  private static int equalsNotCanEqualResult;
  private static int equalsMajorDiffResult;
  private static int equalsMinorDiffResult;
  private static int equalsPatchDiffResult;
  private static int equalsFinalResult;

  // Factors of hashCode
  private static int hashSeed;
  private static int hashInit;
  private static int hashMulA;
  private static int hashMulB;
  private static int hashMulC;

  private static int decodedStringCount;
  private static int encodedStringCount;

  // Parts of the known versions
  private static int v1_20_6Major;
  private static int v1_20_6Minor;
  private static int v1_20_6Patch;
  private static int v1_20_2Major;
  private static int v1_20_2Minor;
  private static int v1_20_2Patch;
  private static int v1_20Major;
  private static int v1_20Minor;
  private static int v1_20Patch;
  private static int v1_19_4Major;
  private static int v1_19_4Minor;
  private static int v1_19_4Patch;
  private static int v1_19_3Major;
  private static int v1_19_3Minor;
  private static int v1_19_3Patch;
  private static int v1_19Major;
  private static int v1_19Minor;
  private static int v1_19Patch;
  private static int v1_18Major;
  private static int v1_18Minor;
  private static int v1_18Patch;
  private static int v1_17Major;
  private static int v1_17Minor;
  private static int v1_17Patch;
  private static int v1_16Major;
  private static int v1_16Minor;
  private static int v1_16Patch;
  private static int v1_15Major;
  private static int v1_15Minor;
  private static int v1_15Patch;
  private static int v1_14Major;
  private static int v1_14Minor;
  private static int v1_14Patch;
  private static int v1_13Major;
  private static int v1_13Minor;
  private static int v1_13Patch;
  private static int v1_12Major;
  private static int v1_12Minor;
  private static int v1_12Patch;
  private static int v1_11Major;
  private static int v1_11Minor;
  private static int v1_11Patch;
  private static int v1_10Major;
  private static int v1_10Minor;
  private static int v1_10Patch;
  private static int v1_9Major;
  private static int v1_9Minor;
  private static int v1_9Patch;
  private static int v1_8Major;
  private static int v1_8Minor;
  private static int v1_8Patch;

  // Arguments used while parsing the server version
  private static int markerIndex;
  private static long markerKeyA;
  private static long markerKeyB;
  private static int noMarkerIndex;
  private static int noMarkerErrIndexA;
  private static int noMarkerErrIndexB;
  private static long noMarkerErrKey;
  private static int endMarkerIndex;
  private static long endMarkerKeyA;
  private static long endMarkerKeyB;
  private static int noEndIndex;
  private static int splitIndex;
  private static long splitKeyA;
  private static long splitKeyB;
  private static int minPartCount;
  private static int lengthErrIndex;
  private static long lengthErrKeyA;
  private static long lengthErrKeyB;
  private static int lengthErrSuffixIndexA;
  private static int lengthErrSuffixIndexB;
  private static long lengthErrSuffixKey;
  private static int majorPartIndex;
  private static int minorPartIndex;
  private static int patchPartMinCount;
  private static int patchPartIndex;
  private static int defaultPatch;
  private static int parseErrIndexA;
  private static int parseErrIndexB;
  private static long parseErrKey;

  static {
    beforeBit = (0 >>> 157 | 0 << -157) & ~0;
    afterMajorResult = Integer.reverse(Integer.MIN_VALUE);
    beforeMajorResult = Integer.reverse(0);
    afterMinorResult = Integer.reverse(Integer.MIN_VALUE);
    beforeMinorResult = Integer.reverse(0);
    afterPatchBit = 2 >>> 1 | 2 << -1;
    notAfterPatchBit = (0 >>> 114 | 0 << ~114 + 1) & ~0;
    notAfterBit = Integer.reverse(Integer.MIN_VALUE);
    afterBit = Integer.reverse(0);
    majorLessResult = Integer.reverse(Integer.MIN_VALUE);
    majorGreaterResult = (0 >>> 201 | 0 << ~201 + 1) & ~0;
    minorLessResult = Integer.reverse(Integer.MIN_VALUE);
    minorGreaterResult = 0 >>> 23 | 0 << -23;
    patchLessBit = Integer.reverse(Integer.MIN_VALUE);
    patchEqualBit = Integer.reverse(0);
    toStringIntA = (0 >>> 119 | 0 << ~119 + 1) & ~0;
    toStringIntB = (-1 >>> 231 | -1 << ~231 + 1) & ~0;
    toStringLongA = Long.reverse(-195603765582753694L);
    toStringIntC = Integer.reverse(Integer.MIN_VALUE);
    toStringLongB = Long.reverse(4271967064768778338L);
    toStringLongC = Long.reverse(-4179340454199820288L);
    toStringIntD = Integer.reverse(1073741824);
    toStringLongD = Long.reverse(4271967064768778338L);
    toStringLongE = Long.reverse(-4179340454199820288L);
    toStringIntE = Integer.reverse(-1073741824);
    toStringIntF = -1 >>> 230 | -1 << -230;
    toStringLongF = Long.reverse(-195603765582753694L);
    equalsSameResult = (32768 >>> 175 | 32768 << -175) & ~0;
    equalsNotInstanceResult = (0 >>> 187 | 0 << -187) & ~0;
    equalsNotCanEqualResult = Integer.reverse(0);
    equalsMajorDiffResult = (0 >>> 156 | 0 << ~156 + 1) & ~0;
    equalsMinorDiffResult = Integer.reverse(0);
    equalsPatchDiffResult = 0 >>> 137 | 0 << ~137 + 1;
    equalsFinalResult = Integer.reverse(Integer.MIN_VALUE);
    hashSeed = (-335544320 >>> 90 | -335544320 << -90) & ~0;
    hashInit = Integer.reverse(Integer.MIN_VALUE);
    hashMulA = Integer.reverse(-603979776);
    hashMulB = (123731968 >>> 149 | 123731968 << ~149 + 1) & ~0;
    hashMulC = 989855744 >>> 56 | 989855744 << -56;
    decodedStringCount = 352 >>> 5 | 352 << -5;
    encodedStringCount = Integer.reverse(-805306368);
    v1_20_6Major = (134217728 >>> 251 | 134217728 << ~251 + 1) & ~0;
    v1_20_6Minor = Integer.reverse(671088640);
    v1_20_6Patch = Integer.reverse(1610612736);
    v1_20_2Major = (32 >>> 133 | 32 << -133) & ~0;
    v1_20_2Minor = (80 >>> 226 | 80 << -226) & ~0;
    v1_20_2Patch = 1 >>> 255 | 1 << -255;
    v1_20Major = 1073741824 >>> 254 | 1073741824 << ~254 + 1;
    v1_20Minor = Integer.reverse(671088640);
    v1_20Patch = Integer.reverse(0);
    v1_19_4Major = 33554432 >>> 89 | 33554432 << -89;
    v1_19_4Minor = 4980736 >>> 210 | 4980736 << ~210 + 1;
    v1_19_4Patch = Integer.reverse(536870912);
    v1_19_3Major = 1 >>> 64 | 1 << ~64 + 1;
    v1_19_3Minor = Integer.reverse(-939524096);
    v1_19_3Patch = 100663296 >>> 25 | 100663296 << -25;
    v1_19Major = Integer.reverse(Integer.MIN_VALUE);
    v1_19Minor = Integer.reverse(-939524096);
    v1_19Patch = 0 >>> 186 | 0 << -186;
    v1_18Major = Integer.reverse(Integer.MIN_VALUE);
    v1_18Minor = Integer.reverse(1207959552);
    v1_18Patch = Integer.reverse(0);
    v1_17Major = Integer.reverse(Integer.MIN_VALUE);
    v1_17Minor = 34 >>> 225 | 34 << -225;
    v1_17Patch = (0 >>> 45 | 0 << -45) & ~0;
    v1_16Major = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
    v1_16Minor = (4194304 >>> 210 | 4194304 << ~210 + 1) & ~0;
    v1_16Patch = (0 >>> 7 | 0 << ~7 + 1) & ~0;
    v1_15Major = 4096 >>> 172 | 4096 << ~172 + 1;
    v1_15Minor = 503316480 >>> 185 | 503316480 << -185;
    v1_15Patch = Integer.reverse(0);
    v1_14Major = (64 >>> 70 | 64 << -70) & ~0;
    v1_14Minor = Integer.reverse(1879048192);
    v1_14Patch = Integer.reverse(0);
    v1_13Major = Integer.reverse(Integer.MIN_VALUE);
    v1_13Minor = 109051904 >>> 119 | 109051904 << ~119 + 1;
    v1_13Patch = 0 >>> 234 | 0 << ~234 + 1;
    v1_12Major = Integer.reverse(Integer.MIN_VALUE);
    v1_12Minor = Integer.reverse(805306368);
    v1_12Patch = Integer.reverse(0);
    v1_11Major = Integer.reverse(Integer.MIN_VALUE);
    v1_11Minor = 88 >>> 195 | 88 << -195;
    v1_11Patch = Integer.reverse(0);
    v1_10Major = Integer.reverse(Integer.MIN_VALUE);
    v1_10Minor = (5 >>> 191 | 5 << -191) & ~0;
    v1_10Patch = Integer.reverse(0);
    v1_9Major = 1048576 >>> 52 | 1048576 << -52;
    v1_9Minor = (18432 >>> 75 | 18432 << ~75 + 1) & ~0;
    v1_9Patch = Integer.reverse(0);
    v1_8Major = 4096 >>> 108 | 4096 << ~108 + 1;
    v1_8Minor = Integer.reverse(268435456);
    v1_8Patch = 0 >>> 239 | 0 << -239;
    markerIndex = (8388608 >>> 53 | 8388608 << ~53 + 1) & ~0;
    markerKeyA = Long.reverse(4271967064768778338L);
    markerKeyB = Long.reverse(-4179340454199820288L);
    noMarkerIndex = Integer.reverse(-1);
    noMarkerErrIndexA = 2560 >>> 41 | 2560 << -41;
    noMarkerErrIndexB = -1 >>> 107 | -1 << -107;
    noMarkerErrKey = Long.reverse(-195603765582753694L);
    endMarkerIndex = Integer.reverse(1610612736);
    endMarkerKeyA = Long.reverse(4271967064768778338L);
    endMarkerKeyB = Long.reverse(-4179340454199820288L);
    noEndIndex = -1 >>> 181 | -1 << ~181 + 1;
    splitIndex = Integer.reverse(-536870912);
    splitKeyA = Long.reverse(4271967064768778338L);
    splitKeyB = Long.reverse(-4179340454199820288L);
    minPartCount = Integer.reverse(1073741824);
    lengthErrIndex = (16777216 >>> 85 | 16777216 << -85) & ~0;
    lengthErrKeyA = Long.reverse(4271967064768778338L);
    lengthErrKeyB = Long.reverse(-4179340454199820288L);
    lengthErrSuffixIndexA = (18874368 >>> 149 | 18874368 << ~149 + 1) & ~0;
    lengthErrSuffixIndexB = Integer.reverse(-1);
    lengthErrSuffixKey = Long.reverse(-195603765582753694L);
    majorPartIndex = 0 >>> 14 | 0 << -14;
    minorPartIndex = (8388608 >>> 215 | 8388608 << ~215 + 1) & ~0;
    patchPartMinCount = 805306368 >>> 92 | 805306368 << -92;
    patchPartIndex = Integer.reverse(1073741824);
    defaultPatch = 0 >>> 160 | 0 << ~160 + 1;
    parseErrIndexA = Integer.reverse(1342177280);
    parseErrIndexB = (-1 >>> 209 | -1 << -209) & ~0;
    parseErrKey = Long.reverse(-195603765582753694L);
    decodedStrings = new String[decodedStringCount];
    encodedStrings = new String[encodedStringCount];
    initEncodedStrings();
    V1_20_6 = of(v1_20_6Major, v1_20_6Minor, v1_20_6Patch);
    V1_20_2 = of(v1_20_2Major, v1_20_2Minor, v1_20_2Patch);
    V1_20 = of(v1_20Major, v1_20Minor, v1_20Patch);
    V1_19_4 = of(v1_19_4Major, v1_19_4Minor, v1_19_4Patch);
    V1_19_3 = of(v1_19_3Major, v1_19_3Minor, v1_19_3Patch);
    V1_19 = of(v1_19Major, v1_19Minor, v1_19Patch);
    V1_18 = of(v1_18Major, v1_18Minor, v1_18Patch);
    V1_17 = of(v1_17Major, v1_17Minor, v1_17Patch);
    V1_16 = of(v1_16Major, v1_16Minor, v1_16Patch);
    V1_15 = of(v1_15Major, v1_15Minor, v1_15Patch);
    V1_14 = of(v1_14Major, v1_14Minor, v1_14Patch);
    V1_13 = of(v1_13Major, v1_13Minor, v1_13Patch);
    V1_12 = of(v1_12Major, v1_12Minor, v1_12Patch);
    V1_11 = of(v1_11Major, v1_11Minor, v1_11Patch);
    V1_10 = of(v1_10Major, v1_10Minor, v1_10Patch);
    V1_9 = of(v1_9Major, v1_9Minor, v1_9Patch);
    V1_8 = of(v1_8Major, v1_8Minor, v1_8Patch);

    // Parses the game version out of the server's version string
    String version = Bukkit.getVersion();
    String marker = versionMarker(markerIndex, markerKeyA ^ markerKeyB);
    int markerStart = version.indexOf(marker);
    if (markerStart == noMarkerIndex) {
      throw new IllegalArgumentException(noMarkerMessage(noMarkerErrIndexA & noMarkerErrIndexB, noMarkerErrKey) + version);
    }
    String gameVersion = version.substring(markerStart);
    int end = gameVersion.indexOf(endMarker(endMarkerIndex, endMarkerKeyA ^ endMarkerKeyB));
    if (end != noEndIndex) {
      gameVersion = gameVersion.substring(marker.length(), end);
    }
    String[] parts = gameVersion.split(partSeparator(splitIndex, splitKeyA ^ splitKeyB));
    if (parts.length < minPartCount) {
      throw new IllegalArgumentException(tooFewPartsMessage(lengthErrIndex, lengthErrKeyA ^ lengthErrKeyB) + version
          + tooFewPartsCountLabel(lengthErrSuffixIndexA & lengthErrSuffixIndexB, lengthErrSuffixKey) + parts.length);
    }
    int parsedMajor;
    int parsedMinor;
    int parsedPatch;
    try {
      parsedMajor = Integer.parseInt(parts[majorPartIndex]);
      parsedMinor = Integer.parseInt(parts[minorPartIndex]);
      parsedPatch = parts.length >= patchPartMinCount ? Integer.parseInt(parts[patchPartIndex]) : defaultPatch;
    } catch (NumberFormatException e) {
      throw new RuntimeException(parseErrorMessage(parseErrIndexA & parseErrIndexB, parseErrKey) + version);
    }
    CURRENT = new ServerVersion(parsedMajor, parsedMinor, parsedPatch);
  }

  @Generated
  private ServerVersion(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /**
   * Gets the current version of the server.
   *
   * @return the server version
   */
  public static ServerVersion getCurrent() {
    return CURRENT;
  }

  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      MethodHandle target = lookup.findStatic(ServerVersion.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ProtocolTextDecoder.decode("", (byte) 37, 66), ServerVersion.class.getClassLoader()));
      return new MutableCallSite(target.asType(type));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderE.reveal("", (byte) 37, 69) + name + Cipher17.unscramble("", (byte) 37, 68) + type.toString(), e);
    }
  }

  @Override
  @Generated
  public int hashCode() {
    int seed = hashSeed;
    return ((hashInit * hashMulA + getMajor()) * hashMulB + getMinor()) * hashMulC + getPatch();
  }

  /**
   * Returns true if this version is newer than the other one.
   */
  public boolean isAfter(ServerVersion other) {
    if (major > other.major) return afterMajorResult != 0;
    if (major < other.major) return beforeMajorResult != 0;
    if (minor > other.minor) return afterMinorResult != 0;
    if (minor < other.minor) return beforeMinorResult != 0;
    if (patch > other.patch) return (afterPatchBit & 1) != 0;
    return (notAfterPatchBit & 1) != 0;
  }

  /**
   * Returns true if this version is older than the other one.
   */
  public boolean isBefore(ServerVersion other) {
    if (major < other.major) return majorLessResult != 0;
    if (major > other.major) return majorGreaterResult != 0;
    if (minor < other.minor) return minorLessResult != 0;
    if (minor > other.minor) return minorGreaterResult != 0;
    if (patch < other.patch) return (patchLessBit & 1) != 0;
    return (patchEqualBit & 1) != 0;
  }

  public boolean isAtLeast(ServerVersion other) {
    return (!isBefore(other) ? (notBeforeBit & 1) != 0 : (beforeBit & 1) != 0);
  }

  /**
   * Returns true if this version is not newer than the other one.
   */
  public boolean isAtMost(ServerVersion other) {
    return (!isAfter(other) ? (notAfterBit & 1) != 0 : (afterBit & 1) != 0);
  }

  @Override
  @Generated
  public boolean equals(Object o) {
    if (o == this) return equalsSameResult != 0;
    if (!(o instanceof ServerVersion)) return equalsNotInstanceResult != 0;
    final ServerVersion other = (ServerVersion) o;
    if (!other.canEqual((Object) this)) return equalsNotCanEqualResult != 0;
    if (getMajor() != other.getMajor()) return equalsMajorDiffResult != 0;
    if (getMinor() != other.getMinor()) return equalsMinorDiffResult != 0;
    if (getPatch() != other.getPatch()) return equalsPatchDiffResult != 0;
    return equalsFinalResult != 0;
  }

  @Generated
  protected boolean canEqual(Object other) {
    return other instanceof ServerVersion;
  }

  @Override
  @Generated
  public String toString() {
    return toStringPrefix(toStringIntA & toStringIntB, toStringLongA) + getMajor()
        + toStringAfterMajor(toStringIntC, toStringLongB ^ toStringLongC) + getMinor()
        + toStringAfterMinor(toStringIntD, toStringLongD ^ toStringLongE) + getPatch()
        + toStringSuffix(toStringIntE & toStringIntF, toStringLongF);
  }

  @Generated
  public int getMajor() {
    return major;
  }

  @Generated
  public int getMinor() {
    return minor;
  }

  @Generated
  public int getPatch() {
    return patch;
  }

  private static ServerVersion of(int major, int minor, int patch) {
    return new ServerVersion(major, minor, patch);
  }

  // Looked up by name from bootstrapCallSite
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = seed ^ (long)0x63 ^ 0xed291dc915e5bc1eL;
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ErrorTextDecoder.decipher("", (byte) 3, 67));
      }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)((int)(key >>> 56));

      for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
        keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
      }

      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }

    return decodedStrings[index];
  }

  private static void initEncodedStrings() {
    try {
      decryptKey = 5046404168068666076L;
      long key = decryptKey ^ 0xed291dc915e5bc1eL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int rounds = 1;
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            encodedStrings[0] = StringDecoderF.decode("", (byte) 119, 66);
            encodedStrings[1] = ErrorTextDecoder.decipher("", (byte) 119, 67);
            encodedStrings[2] = StringDecoderC.reveal("", (byte) 119, 69);
            encodedStrings[3] = MessageKeys.unscramble("", (byte) 119, 68);
            encodedStrings[4] = ErrorTextDecoder.unscramble("", (byte) 119, 68);
            encodedStrings[5] = StringDecoderE.reveal("", (byte) 119, 69);
            encodedStrings[6] = StringDecoderC.unscramble("", (byte) 119, 68);
            encodedStrings[7] = Cipher1.decipher("", (byte) 119, 67);
            encodedStrings[8] = StringDecoderB.decipher("", (byte) 119, 67);
            encodedStrings[9] = ChannelTextDecoder.decode("", (byte) 119, 66);
            encodedStrings[10] = Cipher15.reveal("", (byte) 119, 69);
            break;
          case 1:
            encodedStrings[0] = Cipher5.decode("", (byte) 119, 66);
            encodedStrings[1] = StringDecoderC.unmask("", (byte) 119, 65);
            encodedStrings[2] = StringDecoderF.decipher("", (byte) 119, 67);
            encodedStrings[3] = Cipher15.decipher("", (byte) 119, 67);
            encodedStrings[4] = Cipher3.unscramble("", (byte) 119, 68);
            encodedStrings[5] = Cipher15.decipher("", (byte) 119, 67);
            encodedStrings[6] = Cipher12.reveal("", (byte) 119, 69);
            encodedStrings[7] = Cipher5.reveal("", (byte) 119, 69);
            encodedStrings[8] = MessageKeys.decipher("", (byte) 119, 67);
            encodedStrings[9] = Cipher16.reveal("", (byte) 119, 69);
            encodedStrings[10] = ByteStringDecoder.restore("", (byte) 119, 70);
            break;
          case 2:
            encodedStrings[0] = StringDecoderF.unmask("", (byte) 119, 65);
            break;
          case 4:
            encodedStrings[0] = Cipher20.reveal("", (byte) 119, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  private static String versionMarker(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(0, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ServerVersion.class, "", bootstrapType()), (LinkageError)null);
      } catch (ReflectiveOperationException error) {
        linked = CallLinkage.keep(1, (Object)null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(1, (Object)null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = new Class<?>[] {Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, parameters);
  }

  private static String noMarkerMessage(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(2, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String endMarker(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(3, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String partSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(4, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String tooFewPartsMessage(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(5, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String tooFewPartsCountLabel(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(6, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String parseErrorMessage(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(7, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String toStringPrefix(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(8, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String toStringAfterMajor(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(9, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String toStringAfterMinor(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(10, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String toStringSuffix(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(11, (Object)null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(12);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          Class<?> type = (Class<?>)arguments[2];
          return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
