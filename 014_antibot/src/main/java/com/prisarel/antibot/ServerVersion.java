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

public class ServerVersion {

    public static final ServerVersion VERSION_1;

    private static int minPartsForPatch;

    private static int atLeastBit = Integer.reverse(Integer.MIN_VALUE);

    private static int intKey01;

    public static final ServerVersion VERSION_2;

    private static int equalsSameBit;

    private static int intKey02;

    private static int intKey03;

    private static int intKey04;

    private static int intKey05;

    public static final ServerVersion VERSION_3;

    private static int intKey06;

    private static int intKey07;

    private static int intKey08;

    private static int defaultPatch;

    private static long longKey01;

    private static long longKey02;

    private static long longKey03;

    public static final ServerVersion VERSION_4;

    private final int patch;

    public static final ServerVersion VERSION_5;

    private static int intKey09;

    public static final ServerVersion VERSION_6;

    private static int notLowerPatchBit;

    private static int majorLessBit;

    private static int intKey11;

    public static final ServerVersion VERSION_7;

    private static int equalsMinorDiffBit;

    private static int intKey12;

    private static int intKey13;

    private static int intKey14;

    private static int intKey15;

    public static final ServerVersion VERSION_8;

    private static int intKey16;

    private static int intKey17;

    private static int intKey18;

    private static int intKey19;

    public static final ServerVersion VERSION_9;

    private static int intKey20;

    private static int intKey21;

    private static int higherBit;

    public static final ServerVersion VERSION_10;

    private static int patchGreaterBit;

    private static int intKey22;

    private static int intKey23;

    private static int equalsTrueBit;

    private static int intKey24;

    private static long longKey04;

    private static int notHigherBit;

    private static long longKey05;

    private static int intKey25;

    private static String[] decryptedStrings;

    private static long longKey06;

    private static int intKey26;

    private static int intKey27;

    private static int intKey28;

    private static int equalsNotInstanceBit;

    private static int intKey29;

    private static int intKey30;

    private static String[] encryptedStrings;

    private static int intKey31;

    private static int intKey32;

    private static long longKey07;

    private static int intKey33;

    private static int intKey34;

    private static long longKey08;

    public static final ServerVersion VERSION_11;

    private static int intKey35;

    private static int intKey36;

    private static int intKey37;

    public static final ServerVersion VERSION_12;

    private static int intKey38;

    private static int intKey39;

    public static final ServerVersion VERSION_13;

    private static int intKey40;

    private static int intKey41;

    private static long longKey09;

    private static int minorGreaterBit;

    private static int intKey42;

    private static int higherMinorBit;

    private static int intKey43;

    private static int parseErrorKey;

    private static int intKey44;

    private static int intKey45;

    private static int intKey46;

    private static int intKey47;

    private static long desSeed;

    private static int intKey48;

    private static int intKey49;

    private static int intKey50;

    private static int intKey51;

    private static int intKey52;

    private static int intKey53;

    private static int lowerMajorBit;

    private static int lowerBit = Integer.reverse(0);

    private static int equalsMajorDiffBit;

    private static int intKey54;

    private static int intKey55;

    private static int intKey56;

    private static int intKey57;

    private static int equalsPatchDiffBit;

    public static final ServerVersion VERSION_18;

    private static int majorGreaterBit = 1073741824 >>> 62 | 1073741824 << -62;

    private static int intKey58;

    private static int intKey59;

    private static int intKey60;

    private static int equalsNotCanEqualBit;

    private static int intKey61;

    private static final ServerVersion current;

    private static int intKey62;

    private static int minPartsCount;

    private static int intKey63;

    private static int intKey64;

    private static long longKey12;

    public static final ServerVersion VERSION_15;

    public static final ServerVersion VERSION_14;

    private static int intKey65;

    private static int intKey66;

    private static int intKey67;

    private final int major;

    private static int intKey68;

    private static int intKey69;

    private static int intKey70;

    private static int minorLessBit;

    private static int intKey71;

    private static long longKey11;

    private static int intKey72;

    private static int intKey73;

    private static int lowerPatchBit;

    public static final ServerVersion VERSION_16;

    public static final ServerVersion VERSION_17;

    private static int intKey74;

    private static int lowerMinorBit;

    private static long longKey13;

    private static long longKey14;

    private static int intKey75;

    private static int intKey76;

    private static int minorPartIndex;

    private static int intKey77;

    private static int intKey78;

    private static int majorPartIndex;

    private static int patchPartIndex;

    private static int patchNotGreaterBit;

    private static int higherMajorBit;

    private static long longKey15;

    private static int intKey79;

    private static long longKey16;

    private final int minor;

    public static ServerVersion current() {
      return current;
    }

    // Looked up by name from the call-site bootstrap, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      SecretKeyFactory keyFactory;
      Cipher cipher;
      byte[] keyBytes;
      key = key ^ 100L ^ 0xb34eb091e0f124faL;
      if (decryptedStrings[index] == null) {
        try {
          cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        } catch (Exception e) {
          throw new RuntimeException(AlphaStrings.resolve("", (byte)15, 67));
        }
        keyBytes = new byte[8];
        keyBytes[0] = (byte)(int)(key >>> 56L);
        for (int i = 1; i < 8; i++)
          keyBytes[i] = (byte)(int)(key << (i * 8) >>> 56L); 
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      } 
      return decryptedStrings[index];
    }

    private static ServerVersion of(int major, int minor, int patch) {
      return new ServerVersion(major, minor, patch);
    }

    @Generated
    private ServerVersion(int major, int minor, int patch) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;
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

    @Override
    @Generated
    public boolean equals(Object o) {
      if (o == this)
        return (equalsSameBit != 0); 
      if (!(o instanceof ServerVersion))
        return (equalsNotInstanceBit != 0); 
      ServerVersion other = (ServerVersion) o;
      if (!other.canEqual((Object) this))
        return (equalsNotCanEqualBit != 0); 
      if (getMajor() != other.getMajor())
        return (equalsMajorDiffBit != 0); 
      if (getMinor() != other.getMinor())
        return (equalsMinorDiffBit != 0); 
      if (getPatch() != other.getPatch())
        return (equalsPatchDiffBit != 0); 
      return (equalsTrueBit != 0);
    }

    @Generated
    protected boolean canEqual(Object o) {
      return o instanceof ServerVersion;
    }

    @Override
    @Generated
    public int hashCode() {
      int prime = ServerVersion.intKey11;
      return ((intKey24 * intKey62 + getMajor()) * intKey42 + getMinor()) * intKey19 + getPatch();
    }

    @Override
    @Generated
    public String toString() {
      return toStringStart(intKey59, longKey14 ^ longKey01) + getMajor() + toStringMinorLabel(intKey20, longKey12) + getMinor()
          + toStringPatchLabel(intKey16, longKey02 ^ longKey16) + getPatch() + toStringEnd(intKey08 & intKey49, longKey05);
    }

    public boolean isAtMost(ServerVersion other) {
      return (!isHigherThan(other)) ? ((notHigherBit & 0x1) != 0) : ((higherBit & 0x1) != 0);
    }

    public boolean isAtLeast(ServerVersion other) {
      return (!isLowerThan(other)) ? ((atLeastBit & 0x1) != 0) : ((lowerBit & 0x1) != 0);
    }

    public boolean isLowerThan(ServerVersion other) {
      if (this.major < other.major)
        return (lowerMajorBit != 0); 
      if (this.major > other.major)
        return (higherMajorBit != 0); 
      if (this.minor < other.minor)
        return (lowerMinorBit != 0); 
      if (this.minor > other.minor)
        return (higherMinorBit != 0); 
      return (this.patch < other.patch) ? ((lowerPatchBit & 0x1) != 0) : ((notLowerPatchBit & 0x1) != 0);
    }

    public boolean isHigherThan(ServerVersion other) {
      if (this.major > other.major)
        return (majorGreaterBit != 0); 
      if (this.major < other.major)
        return (majorLessBit != 0); 
      if (this.minor > other.minor)
        return (minorGreaterBit != 0); 
      if (this.minor < other.minor)
        return (minorLessBit != 0); 
      return (this.patch > other.patch) ? ((patchGreaterBit & 0x1) != 0) : ((patchNotGreaterBit & 0x1) != 0);
    }

    static {
      majorLessBit = Integer.reverse(0);
      minorGreaterBit = Integer.reverse(Integer.MIN_VALUE);
      minorLessBit = Integer.reverse(0);
      patchGreaterBit = 16777216 >>> 184 | 16777216 << -184;
      patchNotGreaterBit = 0 >>> 173 | 0 << -173;
      notHigherBit = Integer.reverse(Integer.MIN_VALUE);
      higherBit = (0 >>> 186 | 0 << ~186 + 1) & (0 ^ 0xFFFFFFFF);
      lowerMajorBit = Integer.reverse(Integer.MIN_VALUE);
      higherMajorBit = (0 >>> 138 | 0 << -138) & (0 ^ 0xFFFFFFFF);
      lowerMinorBit = Integer.reverse(Integer.MIN_VALUE);
      higherMinorBit = 0 >>> 64 | 0 << ~64 + 1;
      lowerPatchBit = Integer.reverse(Integer.MIN_VALUE);
      notLowerPatchBit = 0 >>> 131 | 0 << -131;
      intKey59 = Integer.reverse(0);
      longKey14 = Long.reverse(3050205922253611216L);
      longKey01 = Long.reverse(2738188573441261568L);
      intKey20 = 2048 >>> 235 | 2048 << ~235 + 1;
      longKey12 = Long.reverse(888478101115773136L);
      intKey16 = 16 >>> 163 | 16 << -163;
      longKey02 = Long.reverse(3050205922253611216L);
      longKey16 = Long.reverse(2738188573441261568L);
      intKey08 = Integer.reverse(-1073741824);
      intKey49 = -1 >>> 110 | -1 << ~110 + 1;
      longKey05 = Long.reverse(888478101115773136L);
      equalsSameBit = Integer.reverse(Integer.MIN_VALUE);
      equalsNotInstanceBit = Integer.reverse(0);
      equalsNotCanEqualBit = 0 >>> 162 | 0 << -162;
      equalsMajorDiffBit = Integer.reverse(0);
      equalsMinorDiffBit = Integer.reverse(0);
      equalsPatchDiffBit = Integer.reverse(0);
      equalsTrueBit = 33554432 >>> 153 | 33554432 << -153;
      intKey11 = Integer.reverse(-603979776);
      intKey24 = 131072 >>> 145 | 131072 << -145;
      intKey62 = Integer.reverse(-603979776);
      intKey42 = Integer.reverse(-603979776);
      intKey19 = (472 >>> 35 | 472 << -35) & (0 ^ 0xFFFFFFFF);
      intKey40 = 11 >>> 160 | 11 << -160;
      intKey48 = 11 >>> 32 | 11 << ~32 + 1;
      intKey14 = Integer.reverse(Integer.MIN_VALUE);
      intKey38 = Integer.reverse(-1476395008);
      intKey33 = (1835008 >>> 178 | 1835008 << -178) & (0 ^ 0xFFFFFFFF);
      intKey64 = Integer.reverse(Integer.MIN_VALUE);
      intKey05 = Integer.reverse(671088640);
      intKey51 = 384 >>> 198 | 384 << -198;
      intKey57 = (4194304 >>> 22 | 4194304 << ~22 + 1) & (0 ^ 0xFFFFFFFF);
      intKey22 = Integer.reverse(671088640);
      intKey65 = (1024 >>> 73 | 1024 << ~73 + 1) & (0 ^ 0xFFFFFFFF);
      intKey28 = Integer.reverse(Integer.MIN_VALUE);
      intKey15 = Integer.reverse(671088640);
      intKey60 = (0 >>> 165 | 0 << ~165 + 1) & (0 ^ 0xFFFFFFFF);
      intKey09 = Integer.reverse(Integer.MIN_VALUE);
      intKey34 = (19456 >>> 170 | 19456 << ~170 + 1) & (0 ^ 0xFFFFFFFF);
      intKey35 = Integer.reverse(536870912);
      intKey71 = Integer.reverse(Integer.MIN_VALUE);
      intKey63 = Integer.reverse(-939524096);
      intKey03 = Integer.reverse(-1073741824);
      intKey36 = (2097152 >>> 213 | 2097152 << ~213 + 1) & (0 ^ 0xFFFFFFFF);
      intKey39 = (4864 >>> 168 | 4864 << ~168 + 1) & (0 ^ 0xFFFFFFFF);
      intKey41 = Integer.reverse(0);
      intKey44 = Integer.reverse(Integer.MIN_VALUE);
      intKey75 = (1207959552 >>> 154 | 1207959552 << -154) & (0 ^ 0xFFFFFFFF);
      intKey79 = Integer.reverse(0);
      intKey06 = 268435456 >>> 220 | 268435456 << -220;
      intKey47 = Integer.reverse(-2013265920);
      intKey04 = Integer.reverse(0);
      intKey67 = Integer.reverse(Integer.MIN_VALUE);
      intKey74 = Integer.reverse(134217728);
      intKey61 = 0 >>> 234 | 0 << ~234 + 1;
      intKey68 = 8388608 >>> 55 | 8388608 << ~55 + 1;
      intKey70 = (503316480 >>> 217 | 503316480 << ~217 + 1) & (0 ^ 0xFFFFFFFF);
      intKey66 = (0 >>> 57 | 0 << ~57 + 1) & (0 ^ 0xFFFFFFFF);
      intKey13 = Integer.reverse(Integer.MIN_VALUE);
      intKey17 = Integer.reverse(1879048192);
      intKey12 = Integer.reverse(0);
      intKey18 = Integer.reverse(Integer.MIN_VALUE);
      intKey21 = Integer.reverse(-1342177280);
      intKey77 = (0 >>> 177 | 0 << ~177 + 1) & (0 ^ 0xFFFFFFFF);
      intKey76 = Integer.reverse(Integer.MIN_VALUE);
      intKey23 = (24576 >>> 75 | 24576 << ~75 + 1) & (0 ^ 0xFFFFFFFF);
      intKey72 = Integer.reverse(0);
      intKey30 = (16384 >>> 238 | 16384 << ~238 + 1) & (0 ^ 0xFFFFFFFF);
      intKey25 = Integer.reverse(-805306368);
      intKey56 = 0 >>> 218 | 0 << ~218 + 1;
      intKey53 = Integer.reverse(Integer.MIN_VALUE);
      intKey43 = Integer.reverse(1342177280);
      intKey27 = 0 >>> 136 | 0 << ~136 + 1;
      intKey46 = Integer.reverse(Integer.MIN_VALUE);
      intKey02 = 2359296 >>> 242 | 2359296 << ~242 + 1;
      intKey07 = 0 >>> 205 | 0 << -205;
      intKey54 = Integer.reverse(Integer.MIN_VALUE);
      intKey31 = Integer.reverse(268435456);
      intKey29 = (0 >>> 203 | 0 << ~203 + 1) & (0 ^ 0xFFFFFFFF);
      intKey55 = 2048 >>> 201 | 2048 << ~201 + 1;
      intKey32 = Integer.reverse(-1);
      longKey13 = Long.reverse(888478101115773136L);
      intKey58 = -1 >>> 44 | -1 << -44;
      intKey37 = Integer.reverse(-1610612736);
      intKey01 = (-1 >>> 190 | -1 << -190) & (0 ^ 0xFFFFFFFF);
      longKey08 = Long.reverse(888478101115773136L);
      intKey45 = Integer.reverse(1610612736);
      intKey52 = Integer.reverse(-1);
      longKey11 = Long.reverse(888478101115773136L);
      intKey50 = Integer.reverse(-1);
      intKey73 = (114688 >>> 14 | 114688 << -14) & (0 ^ 0xFFFFFFFF);
      longKey03 = Long.reverse(3050205922253611216L);
      longKey15 = Long.reverse(2738188573441261568L);
      minPartsCount = (32 >>> 228 | 32 << ~228 + 1) & (0 ^ 0xFFFFFFFF);
      intKey78 = 1073741824 >>> 187 | 1073741824 << ~187 + 1;
      intKey26 = Integer.reverse(-1);
      longKey07 = Long.reverse(888478101115773136L);
      intKey69 = Integer.reverse(-1879048192);
      longKey04 = Long.reverse(3050205922253611216L);
      longKey06 = Long.reverse(2738188573441261568L);
      majorPartIndex = (0 >>> 147 | 0 << ~147 + 1) & (0 ^ 0xFFFFFFFF);
      minorPartIndex = (128 >>> 39 | 128 << ~39 + 1) & (0 ^ 0xFFFFFFFF);
      minPartsForPatch = Integer.reverse(-1073741824);
      patchPartIndex = (1073741824 >>> 125 | 1073741824 << ~125 + 1) & (0 ^ 0xFFFFFFFF);
      defaultPatch = 0 >>> 213 | 0 << ~213 + 1;
      parseErrorKey = Integer.reverse(1342177280);
      longKey09 = Long.reverse(888478101115773136L);
      decryptedStrings = new String[intKey40];
      encryptedStrings = new String[intKey48];
      initStrings();
      VERSION_18 = of(intKey14, intKey38, intKey33);
      VERSION_15 = of(intKey64, intKey05, intKey51);
      VERSION_17 = of(intKey57, intKey22, intKey65);
      VERSION_9 = of(intKey28, intKey15, intKey60);
      VERSION_16 = of(intKey09, intKey34, intKey35);
      VERSION_7 = of(intKey71, intKey63, intKey03);
      VERSION_11 = of(intKey36, intKey39, intKey41);
      VERSION_14 = of(intKey44, intKey75, intKey79);
      VERSION_1 = of(intKey06, intKey47, intKey04);
      VERSION_5 = of(intKey67, intKey74, intKey61);
      VERSION_6 = of(intKey68, intKey70, intKey66);
      VERSION_2 = of(intKey13, intKey17, intKey12);
      VERSION_4 = of(intKey18, intKey21, intKey77);
      VERSION_3 = of(intKey76, intKey23, intKey72);
      VERSION_12 = of(intKey30, intKey25, intKey56);
      VERSION_8 = of(intKey53, intKey43, intKey27);
      VERSION_13 = of(intKey46, intKey02, intKey07);
      VERSION_10 = of(intKey54, intKey31, intKey29);
      // Parse the running server version out of Bukkit's version text.
      String ver = Bukkit.getVersion();
      String search = versionMarker(intKey55 & intKey32, longKey13);
      int until = ver.indexOf(search);
      if (until == intKey58)
        throw new IllegalArgumentException(missingMarkerMessage(intKey37 & intKey01, longKey08) + ver); 
      String rest = ver.substring(until);
      int from = rest.indexOf(versionEndMarker(intKey45 & intKey52, longKey11));
      if (from != intKey50)
        rest = rest.substring(search.length(), from); 
      String[] parts = rest.split(partSeparator(intKey73, longKey03 ^ longKey15));
      if (parts.length < minPartsCount)
        throw new IllegalArgumentException(tooFewPartsMessage(intKey78 & intKey26, longKey07) + ver + partCountMessage(intKey69, longKey04 ^ longKey06) + parts.length); 
      int extract0;
      int extract1;
      int extract2;
      try {
        extract0 = Integer.parseInt(parts[majorPartIndex]);
        extract1 = Integer.parseInt(parts[minorPartIndex]);
        extract2 = (parts.length >= minPartsForPatch) ? Integer.parseInt(parts[patchPartIndex]) : defaultPatch;
      } catch (NumberFormatException e) {
        throw new RuntimeException(parseErrorMessage(parseErrorKey, longKey09) + ver);
      } 
      current = new ServerVersion(extract0, extract1, extract2);
    }

    // Bootstrap for the string call sites; looked up by name, so the name must stay.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
        return new MutableCallSite(lookup.findStatic(ServerVersion.class,
            new String(new byte[]{97}, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(BetaStrings.decode("", (byte)43, 65),
                ServerVersion.class.getClassLoader())).asType(type));
      } catch (Exception e) {
        throw new RuntimeException(GammaStrings.restore("", (byte)43, 69) + name
            + DeltaStrings.resolve("", (byte)43, 67) + type.toString(), e);
      }
    }

    private static void initStrings() {
      try {
        desSeed = 793792299485178452L;
        long seed = desSeed ^ 0xb34eb091e0f124faL;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(int)(seed >>> 56L);
        for (int i = 1; i < 8; i++)
          keyBytes[i] = (byte)(int)(seed << (i * 8) >>> 56L); 
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int rounds = 1;
        for (int round = 0; round < rounds; round++) {
          switch (round) {
            case 0:
              encryptedStrings[0] = EpsilonStrings.unpack("", (byte)4, 66);
              encryptedStrings[1] = ZetaStrings.resolve("", (byte)4, 67);
              encryptedStrings[2] = EtaStrings.reveal("", (byte)4, 70);
              encryptedStrings[3] = AlphaStrings.expand("", (byte)4, 68);
              encryptedStrings[4] = ThetaStrings.expand("", (byte)4, 68);
              encryptedStrings[5] = IotaStrings.reveal("", (byte)4, 70);
              encryptedStrings[6] = KappaStrings.restore("", (byte)4, 69);
              encryptedStrings[7] = AlphaStrings.restore("", (byte)4, 69);
              encryptedStrings[8] = LambdaStrings.reveal("", (byte)4, 70);
              encryptedStrings[9] = MuStrings.unpack("", (byte)4, 66);
              encryptedStrings[10] = NuStrings.unpack("", (byte)4, 66);
              break;
            case 1:
              encryptedStrings[0] = ZetaStrings.resolve("", (byte)4, 67);
              encryptedStrings[1] = XiStrings.unpack("", (byte)4, 66);
              encryptedStrings[2] = GammaStrings.resolve("", (byte)4, 67);
              encryptedStrings[3] = OmicronStrings.unpack("", (byte)4, 66);
              encryptedStrings[4] = PiStrings.reveal("", (byte)4, 70);
              encryptedStrings[5] = RhoStrings.decode("", (byte)4, 65);
              encryptedStrings[6] = MuStrings.restore("", (byte)4, 69);
              encryptedStrings[7] = LambdaStrings.restore("", (byte)4, 69);
              encryptedStrings[8] = SigmaStrings.decode("", (byte)4, 65);
              encryptedStrings[9] = PiStrings.resolve("", (byte)4, 67);
              encryptedStrings[10] = IotaStrings.expand("", (byte)4, 68);
              break;
            case 2:
              encryptedStrings[0] = TauStrings.resolve("", (byte)4, 67);
              break;
            case 4:
              encryptedStrings[0] = UpsilonStrings.decode("", (byte)4, 65);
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
      throw (T) thrown;
    }

    private static String versionMarker(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(0, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          linked = Linkage.keep(1,
              MethodHandles.lookup().findStatic(ServerVersion.class, "", bootstrapType()),
              null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
    }

    private static String missingMarkerMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(2, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String versionEndMarker(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String partSeparator(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String tooFewPartsMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(5, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String partCountMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(6, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String parseErrorMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(7, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String toStringStart(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
        try {
          linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(8, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String toStringMinorLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
        try {
          linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(9, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String toStringPatchLabel(int index, long key) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
        try {
          linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(10, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static String toStringEnd(int index, long key) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
        try {
          linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(11, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    // Lazily linked call sites and handles, one cell per use.
    private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }

      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object made = bootstrap.invokeWithArguments(arguments);
          if (!(made instanceof CallSite)) {
            throw new ClassCastException();
          }
          if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return made;
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) {
          return (LinkageError) thrown.getCause();
        }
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
  }
