/*
 * Builds the Hikari connection settings for a remote database. The static factories construct
 * instances over AbstractConnectionProvider with ConnectionInfo.REMOTE, and the overridden hooks
 * supply the driver class name, the JDBC URL, the credentials and extra login properties. Every
 * literal those hooks use is produced at run time. The static initializer fills encryptedStrings,
 * and each linkDecryptN method lazily links a call site whose target returns one string for an
 * (int, long) pair. bootstrap binds such a site to the method a, which decrypts one Base64 entry
 * with a DES key and caches the result in decryptedStrings. Link outcomes, failures included, are
 * kept per cell in CallSiteLink.cells, so later calls reuse the first stored result.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Remote-database variant of AbstractConnectionProvider. The constructor is private, so instances
 * come only from createDefault and the two create overloads.
 */
public class DatabaseSettings extends AbstractConnectionProvider {

  /**
   * The linkMask and linkSeed fields are assigned once in the static block and only read as
   * arguments to the linkDecrypt methods. At each call site a mask, sometimes ANDed with a second
   * mask, becomes the int argument, and a seed, sometimes XORed with a second seed, becomes the
   * long key.
   */
  private static int linkMaskO;
  private static long linkSeedBx;
  private static int linkMaskV;
  private static int linkMaskAs;
  private static long linkSeedM;
  private static long linkSeedAd;
  /**
   * Base64 text for each slot, written by initStrings and read by index in a. It must be filled
   * before the first call to a, or decoding that slot fails.
   */
  private static String[] encryptedStrings;
  private static int linkMaskAw;
  private static long linkSeedBn;
  private static long linkSeedCh;
  private static int linkMaskCx;
  /**
   * Assigned inside initStrings rather than here, so it holds its value only once the static block
   * has reached that call.
   */
  private static long desKeySeed;
  private static long linkSeedBp;
  private static long linkSeedCk;
  private static int linkMaskAk;
  private static long linkSeedX;
  private static int linkMaskCg;
  private static int linkMaskAo;
  private static long linkSeedAy;
  private static int linkMaskCj;
  private static long linkSeedAb;
  private static long linkSeedBv;
  private static long linkSeedAp;
  private static int linkMaskBl;
  private static int linkMaskAc;
  private static long linkSeedBk;
  private static long linkSeedBm;
  private static long linkSeedCv;
  private static long linkSeedCr;
  private static int linkMaskZ;
  private static long linkSeedAa;
  /**
   * Integer.reverse(0) is 0, so getDriverClassName always passes 0 as its int argument.
   */
  private static int driverNameMask = Integer.reverse(0);
  private static int linkMaskCd;
  private static long linkSeedCq;
  private static long linkSeedCo;
  private static long linkSeedBs;
  private static long linkSeedCn;
  private static long linkSeedBh;
  private static int linkMaskL;
  private static int linkMaskAh;
  private static long linkSeedP;
  private static int linkMaskQ;
  private static long linkSeedBr;
  private static int linkMaskI;
  private static long linkSeedAt;
  private static long linkSeedBc;
  private static int linkMaskAl;
  private static int linkMaskBw;
  private static long linkSeedAm;
  private static long linkSeedBu;
  private static int linkMaskCm;
  private static long linkSeedCf;
  private static long linkSeedAg;
  private static int linkMaskCp;
  private static long linkSeedCi;
  private static long linkSeedCa;
  private static long linkSeedT;
  private static int linkMaskCu;
  private static int linkMaskDb;
  private static int linkMaskBt;
  private static long linkSeedCy;
  private static long linkSeedCw;
  private static int linkMaskBy;
  private static int linkMaskAn;
  private static int linkMaskCs;
  /**
   * Sizes decryptedStrings; linkMaskDb, computed from the same constant, sizes encryptedStrings,
   * so both arrays have the same length.
   */
  private static int linkCountDa;
  private static int linkMaskBo;
  private static long linkSeedCz;
  private static long linkSeedCe;
  private static int linkMaskBq;
  /**
   * Per-slot cache of decrypted text. null means the slot has not been decrypted yet; a fills each
   * slot the first time its index is requested.
   */
  private static String[] decryptedStrings;
  private static int linkMaskS;
  private static int linkMaskBf;
  private static long linkSeedCc;
  private static long linkSeedCl;
  /**
   * The driver-name key is the XOR of this field and driverNameSeedHigh, both bit-reversed
   * literals, computed each time getDriverClassName runs.
   */
  private static long driverNameSeedLow = Long.reverse(-1224718152032518847L);
  private static int linkMaskN;
  private static long linkSeedCt;
  private static long driverNameSeedHigh = Long.reverse(-8935141660703064064L);
  private static int linkMaskBz;
  private static long linkSeedAj;
  private static int linkMaskCb;
  private static long linkSeedAv;

  static {
    // Integer.reverse mirrors the 32 bits, so reverse(MIN_VALUE) is 1 and reverse(-1) stays -1.
    // Any mask ANDed at a call site with one of the -1 masks passes through unchanged.
    linkMaskI = Integer.reverse(Integer.MIN_VALUE);
    linkMaskL = Integer.reverse(-1);
    // Long.reverse mirrors all 64 bits of the literal, and seeds that share a literal get
    // identical values.
    linkSeedM = Long.reverse(7710423508670545217L);
    // (x >>> n | x << ~n + 1) is a right rotation by n, because ~n + 1 equals -n and Java uses
    // only the low five bits of an int shift count. For 262144 (bit 18) and n = 145, the count is
    // 145 mod 32 = 17, leaving bit 1, which is 2. The trailing & ~0 ANDs with all ones and changes
    // nothing.
    linkMaskN = (262144 >>> 145 | 262144 << ~145 + 1) & ~0;
    linkMaskO = Integer.reverse(-1);
    linkSeedP = Long.reverse(7710423508670545217L);
    linkMaskQ = Integer.reverse(-1073741824);
    linkMaskS = -1 >>> 45 | -1 << ~45 + 1;
    linkSeedT = Long.reverse(7710423508670545217L);
    linkMaskV = Integer.reverse(536870912);
    linkSeedX = Long.reverse(7710423508670545217L);
    linkMaskZ = Integer.reverse(-1610612736);
    linkSeedAa = Long.reverse(-1224718152032518847L);
    linkSeedAb = Long.reverse(-8935141660703064064L);
    linkMaskAc = Integer.reverse(1610612736);
    linkSeedAd = Long.reverse(-1224718152032518847L);
    linkSeedAg = Long.reverse(-8935141660703064064L);
    // << -47 is the same rotation with the negated count written directly; 47 mod 32 = 15 is the
    // effective right shift.
    linkMaskAh = (229376 >>> 47 | 229376 << -47) & ~0;
    linkSeedAj = Long.reverse(7710423508670545217L);
    linkMaskAk = Integer.reverse(268435456);
    linkMaskAl = Integer.reverse(-1);
    linkSeedAm = Long.reverse(7710423508670545217L);
    linkMaskAn = (150994944 >>> 248 | 150994944 << -248) & ~0;
    linkMaskAo = Integer.reverse(-1);
    linkSeedAp = Long.reverse(7710423508670545217L);
    linkMaskAs = (160 >>> 196 | 160 << ~196 + 1) & ~0;
    linkSeedAt = Long.reverse(-1224718152032518847L);
    linkSeedAv = Long.reverse(-8935141660703064064L);
    linkMaskAw = 1408 >>> 167 | 1408 << ~167 + 1;
    linkSeedAy = Long.reverse(-1224718152032518847L);
    linkSeedBc = Long.reverse(-8935141660703064064L);
    // Rotations of negative ints behave the same way: >>> fills with zeros, and the bits shifted
    // out come back through the << half.
    linkMaskBf = -2147483647 >>> 125 | -2147483647 << ~125 + 1;
    linkSeedBh = Long.reverse(-1224718152032518847L);
    linkSeedBk = Long.reverse(-8935141660703064064L);
    linkMaskBl = 106496 >>> 45 | 106496 << -45;
    linkSeedBm = Long.reverse(-1224718152032518847L);
    linkSeedBn = Long.reverse(-8935141660703064064L);
    linkMaskBo = Integer.reverse(1879048192);
    linkSeedBp = Long.reverse(7710423508670545217L);
    linkMaskBq = Integer.reverse(-268435456);
    linkSeedBr = Long.reverse(-1224718152032518847L);
    linkSeedBs = Long.reverse(-8935141660703064064L);
    linkMaskBt = Integer.reverse(134217728);
    linkSeedBu = Long.reverse(-1224718152032518847L);
    linkSeedBv = Long.reverse(-8935141660703064064L);
    linkMaskBw = (570425344 >>> 121 | 570425344 << ~121 + 1) & ~0;
    linkSeedBx = Long.reverse(7710423508670545217L);
    linkMaskBy = (-1879048192 >>> 219 | -1879048192 << ~219 + 1) & ~0;
    linkMaskBz = Integer.reverse(-1);
    linkSeedCa = Long.reverse(7710423508670545217L);
    linkMaskCb = 4980736 >>> 114 | 4980736 << -114;
    linkSeedCc = Long.reverse(7710423508670545217L);
    linkMaskCd = Integer.reverse(671088640);
    linkSeedCe = Long.reverse(-1224718152032518847L);
    linkSeedCf = Long.reverse(-8935141660703064064L);
    linkMaskCg = 5376 >>> 232 | 5376 << -232;
    linkSeedCh = Long.reverse(-1224718152032518847L);
    linkSeedCi = Long.reverse(-8935141660703064064L);
    linkMaskCj = 5767168 >>> 50 | 5767168 << ~50 + 1;
    linkSeedCk = Long.reverse(-1224718152032518847L);
    linkSeedCl = Long.reverse(-8935141660703064064L);
    linkMaskCm = Integer.reverse(-402653184);
    linkSeedCn = Long.reverse(-1224718152032518847L);
    linkSeedCo = Long.reverse(-8935141660703064064L);
    linkMaskCp = Integer.reverse(402653184);
    linkSeedCq = Long.reverse(-1224718152032518847L);
    linkSeedCr = Long.reverse(-8935141660703064064L);
    linkMaskCs = Integer.reverse(-1744830464);
    linkSeedCt = Long.reverse(7710423508670545217L);
    linkMaskCu = (3328 >>> 135 | 3328 << ~135 + 1) & ~0;
    linkSeedCv = Long.reverse(-1224718152032518847L);
    linkSeedCw = Long.reverse(-8935141660703064064L);
    linkMaskCx = -671088640 >>> 155 | -671088640 << -155;
    linkSeedCy = Long.reverse(-1224718152032518847L);
    linkSeedCz = Long.reverse(-8935141660703064064L);
    // 939524096 is 0x38000000, with bits 27 to 29 set. Reversing moves them to bits 4 to 2, giving
    // 28, which matches the slot indices 0 to 27 written in initStrings.
    linkCountDa = Integer.reverse(939524096);
    linkMaskDb = Integer.reverse(939524096);
    // Both arrays must exist before initStrings runs, because it writes into encryptedStrings
    // immediately and a indexes both arrays with the same index.
    decryptedStrings = new String[linkCountDa];
    encryptedStrings = new String[linkMaskDb];
    // Runs last in class initialization; any exception it throws aborts initialization of
    // DatabaseSettings.
    initStrings();
  }

  /**
   * The factories choose the pool variant and the optional modifier; every instance reaches the
   * superclass with ConnectionInfo.REMOTE.
   */
  private DatabaseSettings(
      ConfigSource<?> source,
      ServerEntry entry,
      Consumer<HikariConfig> modifier,
      PoolVariant poolVariant) {
    super(ConnectionInfo.REMOTE, source, entry, modifier, poolVariant);
  }

  /**
   * Has the standard invokedynamic bootstrap shape (Lookup, name, type). It finds the static
   * method named by the single byte 'a', using a descriptor from StringDecoder07 resolved through
   * this class's loader, adapts it to the requested type with asType, and wraps the handle in a
   * MutableCallSite. The incoming name is not used for the lookup, only in the error message.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(
          lookup
              .findStatic(
                  DatabaseSettings.class,
                  new String(new byte[] {'a'}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      StringDecoder07.decipherString("", (byte) 108, 68),
                      DatabaseSettings.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure becomes a RuntimeException with the original exception as
      // cause. Its message joins decoded text with the requested name and type so the failing site
      // can be identified.
      throw new RuntimeException(
          MethodDescriptorDecoder.revealString("", (byte) 108, 70) + name
              + ArrayDecoder.decodeString("", (byte) 108, 66) + type.toString(),
          e);
    }
  }

  /**
   * Lets the superclass apply its handling first. Then, only when madeADecision is true, it adds
   * twelve properties. putIfAbsent keeps any value already present, so entries set by the
   * superclass or by the caller's Properties are never overwritten.
   */
  @Override
  protected void applyLoginTimeout(Properties properties, boolean madeADecision) {
    super.applyLoginTimeout(properties, madeADecision);
    if (madeADecision) {
      // Each key and each value comes from its own linkDecrypt method and so from its own cached
      // call-site cell; the property keys and values use linkDecrypt0 to linkDecrypt23 in order.
      properties.putIfAbsent(linkDecrypt0(linkMaskV, linkSeedX), linkDecrypt1(linkMaskZ, linkSeedAa ^ linkSeedAb));
      properties.putIfAbsent(linkDecrypt2(linkMaskAc, linkSeedAd ^ linkSeedAg), linkDecrypt3(linkMaskAh, linkSeedAj));
      // linkMaskAl and linkMaskAo are Integer.reverse(-1), which is -1, so these ANDs pass
      // linkMaskAk and linkMaskAn through unchanged.
      properties.putIfAbsent(linkDecrypt4(linkMaskAk & linkMaskAl, linkSeedAm), linkDecrypt5(linkMaskAn & linkMaskAo, linkSeedAp));
      properties.putIfAbsent(linkDecrypt6(linkMaskAs, linkSeedAt ^ linkSeedAv), linkDecrypt7(linkMaskAw, linkSeedAy ^ linkSeedBc));
      properties.putIfAbsent(linkDecrypt8(linkMaskBf, linkSeedBh ^ linkSeedBk), linkDecrypt9(linkMaskBl, linkSeedBm ^ linkSeedBn));
      properties.putIfAbsent(linkDecrypt10(linkMaskBo, linkSeedBp), linkDecrypt11(linkMaskBq, linkSeedBr ^ linkSeedBs));
      properties.putIfAbsent(linkDecrypt12(linkMaskBt, linkSeedBu ^ linkSeedBv), linkDecrypt13(linkMaskBw, linkSeedBx));
      // linkMaskBz is also -1, so linkMaskBy reaches linkDecrypt14 unchanged.
      properties.putIfAbsent(linkDecrypt14(linkMaskBy & linkMaskBz, linkSeedCa), linkDecrypt15(linkMaskCb, linkSeedCc));
      properties.putIfAbsent(linkDecrypt16(linkMaskCd, linkSeedCe ^ linkSeedCf), linkDecrypt17(linkMaskCg, linkSeedCh ^ linkSeedCi));
      properties.putIfAbsent(linkDecrypt18(linkMaskCj, linkSeedCk ^ linkSeedCl), linkDecrypt19(linkMaskCm, linkSeedCn ^ linkSeedCo));
      properties.putIfAbsent(linkDecrypt20(linkMaskCp, linkSeedCq ^ linkSeedCr), linkDecrypt21(linkMaskCs, linkSeedCt));
      properties.putIfAbsent(linkDecrypt22(linkMaskCu, linkSeedCv ^ linkSeedCw), linkDecrypt23(linkMaskCx, linkSeedCy ^ linkSeedCz));
    }
  }

  /**
   * Differs from the two-argument create only in passing PoolVariant.DEFAULT instead of STANDARD;
   * neither installs a HikariConfig modifier.
   */
  public static DatabaseSettings createDefault(ConfigSource<?> source, ServerEntry entry) {
    return new DatabaseSettings(source, entry, null, PoolVariant.DEFAULT);
  }

  // Looked up by the name "a" from the bootstrap method.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's key with 0x21 and a fixed 64-bit constant. initStrings XORs the same
    // constant but not 0x21, so the two derive different keys from equal inputs.
    long keyMixed = key ^ 0x21 ^ 0x5A88954FF6F4CB1FL;
    // First request for an index decrypts and stores the result; later requests return the cached
    // String without touching the cipher. An index outside 0 to 27 throws
    // ArrayIndexOutOfBoundsException.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      // Cipher and key-factory names are built from byte arrays. If either lookup fails, the
      // checked exception is replaced by a RuntimeException whose message comes from
      // StringDecoderF2 and carries no cause.
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoderF2.decodeString("", (byte) 86, 66));
      }
      // Packs keyMixed big-endian into eight bytes. Byte 0 takes bits 63 to 56 via >>> 56. For i
      // from 1 to 7, shifting left by 8 * i first discards the higher bytes, so >>> 56 isolates
      // byte i. For 0x0102030405060708 and i = 2, the shift gives 0x0304050607080000 and then
      // 0x03.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (keyMixed >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (keyMixed << i * 8 >>> 56);
      }
      // DESKeySpec takes the eight packed bytes as the key, and the IV is eight zero bytes, so
      // every slot is decrypted with the same key and IV for a given key argument.
      cipher.init(
          Cipher.DECRYPT_MODE,
          keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // The slot's text is Base64-decoded, decrypted in a single doFinal and read as UTF-8. A
      // wrong key or damaged entry surfaces as BadPaddingException or IllegalBlockSizeException;
      // bad Base64 throws IllegalArgumentException.
      decryptedStrings[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * Delegates to the three-argument create with a null modifier, so it still gets
   * PoolVariant.STANDARD, unlike createDefault.
   */
  public static DatabaseSettings create(ConfigSource<?> source, ServerEntry entry) {
    return create(source, entry, null);
  }

  /**
   * Builds the URL as literal, entry name, literal, port, literal, host, in that order; the three
   * literals come from linkDecrypt24 to linkDecrypt26. String concatenation turns a null name or
   * host into the text null instead of failing.
   */
  @Override
  protected String buildJdbcUrl(ServerEntry entry) {
    // linkMaskL and linkMaskO are -1, so the ANDs here pass linkMaskI and linkMaskN through
    // unchanged; linkMaskI is 1.
    return linkDecrypt24(linkMaskI & linkMaskL, linkSeedM)
        + entry.getName()
        + linkDecrypt25(linkMaskN & linkMaskO, linkSeedP)
        + entry.getPort()
        + linkDecrypt26(linkMaskQ & linkMaskS, linkSeedT)
        + entry.getHost();
  }

  /**
   * Returns the text produced through linkDecrypt27 with index 0 and the XOR of the two driver
   * seeds. After the first call the cell and the decrypted slot are both cached, so repeated calls
   * do no cipher work.
   */
  @Override
  protected String getDriverClassName() {
    return linkDecrypt27(driverNameMask, driverNameSeedLow ^ driverNameSeedHigh);
  }

  /**
   * The modifier is handed to the superclass unchanged and may be null, as the two-argument
   * overload passes.
   */
  public static DatabaseSettings create(
      ConfigSource<?> source, ServerEntry entry, Consumer<HikariConfig> modifier) {
    return new DatabaseSettings(source, entry, modifier, PoolVariant.STANDARD);
  }

  /**
   * Fills the four core connection settings from the hooks and the entry, with the password taken
   * from getToken. Because it calls getDriverClassName and buildJdbcUrl, the values set here
   * always match what those methods return.
   */
  @Override
  protected void configure(HikariConfig config, ServerEntry sourceEntry) {
    config.setDriverClassName(getDriverClassName());
    config.setJdbcUrl(buildJdbcUrl(sourceEntry));
    config.setUsername(sourceEntry.getUser());
    config.setPassword(sourceEntry.getToken());
  }

  /**
   * Runs once from the static initializer. It prepares a cipher from desKeySeed, deriving the key
   * bytes the same way a does, then fills encryptedStrings from the decoder helpers. Any failure
   * leaves through rethrow unchanged, and during class initialization the JVM reports a non-Error
   * as ExceptionInInitializerError.
   */
  private static void initStrings() {
    try {
      desKeySeed = -9025490205478027017L;
      // Here the key is XORed only with the shared constant; the 0x21 mixing applied in a is
      // absent.
      long key = desKeySeed ^ 0x5A88954FF6F4CB1FL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Same big-endian packing as in a: byte 0 comes from >>> 56, and each later byte is isolated
      // by shifting it to the top first.
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE,
          keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // With count at 1, the loop body runs once, for i = 0.
      int count = 1;

      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0:
            // Each decoder call here takes an empty string, the byte 105 and a small selector. The
            // results become the Base64 entries that a later decrypts by index.
            encryptedStrings[0] = StringDecoderF2.revealString("", (byte) 105, 70);
            encryptedStrings[1] = StringDecoder17.decodeString("", (byte) 105, 66);
            encryptedStrings[2] = StringDecoderA.unmaskString("", (byte) 105, 69);
            encryptedStrings[3] = StringDecoder112.unscrambleString("", (byte) 105, 67);
            encryptedStrings[4] = StringDecoder08.unmaskString("", (byte) 105, 69);
            encryptedStrings[5] = ExceptionMessages.unmaskString("", (byte) 105, 69);
            encryptedStrings[6] = StringDecoder10.unscrambleString("", (byte) 105, 67);
            encryptedStrings[7] = DetailMessageDecoder.unmaskString("", (byte) 105, 69);
            encryptedStrings[8] = StringDecoder11.unmaskString("", (byte) 105, 69);
            encryptedStrings[9] = StringDecoderTwo.decipherString("", (byte) 105, 68);
            encryptedStrings[10] = StringDecoderA.revealString("", (byte) 105, 70);
            encryptedStrings[11] = StringDecoder08.decipherString("", (byte) 105, 68);
            encryptedStrings[12] = StringDecoderB.decipherString("", (byte) 105, 68);
            encryptedStrings[13] = ByteStringDecoder.unmaskString("", (byte) 105, 69);
            encryptedStrings[14] = MessageStrings.decryptString("", (byte) 105, 65);
            encryptedStrings[15] = StringDecoderF2.unmaskString("", (byte) 105, 69);
            encryptedStrings[16] = ArrayDecoder.decodeString("", (byte) 105, 66);
            encryptedStrings[17] = StringDecoderD.revealString("", (byte) 105, 70);
            encryptedStrings[18] = StringDecoder10.unmaskString("", (byte) 105, 69);
            encryptedStrings[19] = StringDecoderA.unmaskString("", (byte) 105, 69);
            encryptedStrings[20] = StringDecoder15.decryptString("", (byte) 105, 65);
            encryptedStrings[21] = StringDecoderB.decryptString("", (byte) 105, 65);
            encryptedStrings[22] = DetailMessageDecoder.revealString("", (byte) 105, 70);
            encryptedStrings[23] = DescriptorDecoder.revealString("", (byte) 105, 70);
            encryptedStrings[24] = StringDecoder112.decodeString("", (byte) 105, 66);
            encryptedStrings[25] = StringDecoder15.unscrambleString("", (byte) 105, 67);
            encryptedStrings[26] = MethodDescriptorDecoder.revealString("", (byte) 105, 70);
            // Slot 27 is the last index, filling all 28 slots that decryptedStrings can cache.
            encryptedStrings[27] = StringDecoder17.decodeString("", (byte) 105, 66);
            break;
          case 1:
            encryptedStrings[0] = StringDecoderD.decodeString("", (byte) 105, 66);
            encryptedStrings[1] = StringDecoder07.decipherString("", (byte) 105, 68);
            encryptedStrings[2] = StringDecoder15.decodeString("", (byte) 105, 66);
            encryptedStrings[3] = StringDecoderD.decryptString("", (byte) 105, 65);
            encryptedStrings[4] = StringDecoderB.decryptString("", (byte) 105, 65);
            encryptedStrings[5] = StringDecoder1.unmaskString("", (byte) 105, 69);
            encryptedStrings[6] = ExceptionMessages.decodeString("", (byte) 105, 66);
            encryptedStrings[7] = StringDecoder01.unmaskString("", (byte) 105, 69);
            encryptedStrings[8] = StringDecoder15.decodeString("", (byte) 105, 66);
            encryptedStrings[9] = StringDecoder01.unmaskString("", (byte) 105, 69);
            encryptedStrings[10] = StringDecoder01.decipherString("", (byte) 105, 68);
            encryptedStrings[11] = MessageDecoder.unmaskString("", (byte) 105, 69);
            encryptedStrings[12] = ArrayDecoder.unmaskString("", (byte) 105, 69);
            encryptedStrings[13] = StringDecoder07.decodeString("", (byte) 105, 66);
            encryptedStrings[14] = StringDecoderTwo.decryptString("", (byte) 105, 65);
            encryptedStrings[15] = StringDecoderF2.revealString("", (byte) 105, 70);
            encryptedStrings[16] = MessageStrings.decipherString("", (byte) 105, 68);
            encryptedStrings[17] = ErrorMessageDecoder.decryptString("", (byte) 105, 65);
            encryptedStrings[18] = StringDecoder11.decipherString("", (byte) 105, 68);
            encryptedStrings[19] = ErrorMessageDecoder.decipherString("", (byte) 105, 68);
            encryptedStrings[20] = StringDecoder15.revealString("", (byte) 105, 70);
            encryptedStrings[21] = ArrayDecoder.revealString("", (byte) 105, 70);
            encryptedStrings[22] = ExceptionMessages.revealString("", (byte) 105, 70);
            encryptedStrings[23] = StringDecoderD.revealString("", (byte) 105, 70);
            encryptedStrings[24] = ByteStringDecoder.unmaskString("", (byte) 105, 69);
            encryptedStrings[25] = StringDecoder02.revealString("", (byte) 105, 70);
            encryptedStrings[26] = StringDecoder08.revealString("", (byte) 105, 70);
            encryptedStrings[27] = ErrorMessageDecoder.decipherString("", (byte) 105, 68);
            break;
          case 2:
            encryptedStrings[0] = StringDecoder11.decipherString("", (byte) 105, 68);
            break;
          case 4:
            encryptedStrings[0] = DetailMessageDecoder.decipherString("", (byte) 105, 68);
            break;
        }
      }
    } catch (Throwable error) {
      // The throw keyword satisfies the compiler's flow analysis; rethrow never returns, so the
      // original Throwable is what actually propagates.
      throw rethrow(error);
    }
  }

  /**
   * The cast to T is erased at run time, so the original Throwable is thrown without wrapping, and
   * checked exceptions can leave methods that declare none. Callers see only a RuntimeException
   * return type.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * One link outcome: either a value (a CallSite or a MethodHandle) or the LinkageError met while
   * producing it. Of the 29 cells, slot 0 and slots 2 to 28 belong to linkDecrypt0 to
   * linkDecrypt27, and slot 1 belongs to lookupHandle.
   */
  private static final class CallSiteLink {

    /**
     * Slots start null, and null means the cell has not been linked yet.
     */
    static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(29);
    final Object value;
    final LinkageError error;

    CallSiteLink(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores the new link only if the slot is still null, then re-reads the slot.
     * Threads that race to link the same cell all use whichever link was stored first, and a
     * cached error is never replaced by a later success.
     */
    static CallSiteLink keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLink(value, error));
      return cells.get(cell);
    }

    /**
     * Replays the cached LinkageError on every call, so a cell that failed to link fails the same
     * way each time without bootstrapping again.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes a bootstrap handle with (lookup, name, type) and enforces two rules: the result must
     * be a CallSite, and its target's type must equal the MethodType in arguments[2]. Errors pass
     * through as they are. Any other Throwable, including the ClassCastException and
     * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError, a LinkageError, so
     * callers cache it.
     */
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
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first. It runs the bootstrap,
     * then passes the result through an identity handle of the Class in arguments[2], which casts
     * it to that type. Failures are wrapped the same way as in site.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Converts a reflective lookup failure to a LinkageError. A cause that is already a
     * LinkageError is returned as is. Otherwise the default IncompatibleClassChangeError is
     * replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the
     * exception type. The new error's cause is the original cause, or the exception itself when it
     * has none.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        mapped = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        mapped = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        mapped = new NoSuchFieldError(error.getMessage());
      }
      mapped.initCause(error.getCause() == null ? error : error.getCause());
      return mapped;
    }

    /**
     * Same erased-cast throw as rethrow; the linkDecrypt methods use it so exceptions from the
     * call-site target reach their callers unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }

  /**
   * First use links cell 0 by running the handle from lookupHandle with a fresh Lookup, an empty
   * name and the (int, long)String type; later calls reuse the cached CallSite. This is the key of
   * the first property in applyLoginTimeout.
   */
  private static String linkDecrypt0(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(0);
    if (link == null) {
      try {
        // A LinkageError from lookupHandle or site is cached in the cell instead, so link.get()
        // rethrows it on this call and on every later one.
        link = CallSiteLink.keep(0, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(0, null, error);
      }
    }
    try {
      // invokeExact requires the call's symbolic type to be exactly (int, long)String, which the
      // String cast and the int and long parameters provide; any mismatch throws
      // WrongMethodTypeException.
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Resolves, and caches in cell 1, a static method of this class typed (Lookup, String,
   * MethodType)Object, the same shape as bootstrap. The first caller resolves it and every
   * linkDecrypt method reuses the cached handle.
   */
  private static MethodHandle lookupHandle() {
    CallSiteLink link = CallSiteLink.cells.get(1);
    if (link == null) {
      try {
        link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(DatabaseSettings.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A ReflectiveOperationException is turned into a LinkageError by failure before caching,
        // so every linkDecrypt method sees a lookup problem as a LinkageError it can cache in its
        // own cell.
        link = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
      } catch (LinkageError error) {
        link = CallSiteLink.keep(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  /**
   * (Lookup, String, MethodType) returning Object, matching the three arguments every linkDecrypt
   * method passes to site.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * (int, long) returning String, the type that site checks each linked target against and that
   * the invokeExact calls use.
   */
  private static MethodType decryptType() {
    Class<?>[] parameterTypes = {int.class, long.class};
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Cell 2, linked the same way as linkDecrypt0; supplies the value of the first property in
   * applyLoginTimeout.
   */
  private static String linkDecrypt1(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(2);
    if (link == null) {
      try {
        link = CallSiteLink.keep(2, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 3; supplies the key of the second property.
   */
  private static String linkDecrypt2(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(3);
    if (link == null) {
      try {
        link = CallSiteLink.keep(3, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 4; supplies the value of the second property.
   */
  private static String linkDecrypt3(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(4);
    if (link == null) {
      try {
        link = CallSiteLink.keep(4, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 5; supplies the key of the third property, whose mask argument is already ANDed with a -1
   * mask.
   */
  private static String linkDecrypt4(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(5);
    if (link == null) {
      try {
        link = CallSiteLink.keep(5, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 6; supplies the value of the third property.
   */
  private static String linkDecrypt5(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(6);
    if (link == null) {
      try {
        link = CallSiteLink.keep(6, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 7; supplies the key of the fourth property, keyed by an XOR of two seeds.
   */
  private static String linkDecrypt6(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(7);
    if (link == null) {
      try {
        link = CallSiteLink.keep(7, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 8; supplies the value of the fourth property.
   */
  private static String linkDecrypt7(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(8);
    if (link == null) {
      try {
        link = CallSiteLink.keep(8, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 9; supplies the key of the fifth property.
   */
  private static String linkDecrypt8(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(9);
    if (link == null) {
      try {
        link = CallSiteLink.keep(9, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 10; supplies the value of the fifth property.
   */
  private static String linkDecrypt9(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(10);
    if (link == null) {
      try {
        link = CallSiteLink.keep(10, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 11; supplies the key of the sixth property.
   */
  private static String linkDecrypt10(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(11);
    if (link == null) {
      try {
        link = CallSiteLink.keep(11, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 12; supplies the value of the sixth property.
   */
  private static String linkDecrypt11(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(12);
    if (link == null) {
      try {
        link = CallSiteLink.keep(12, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 13; supplies the key of the seventh property.
   */
  private static String linkDecrypt12(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(13);
    if (link == null) {
      try {
        link = CallSiteLink.keep(13, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 14; supplies the value of the seventh property.
   */
  private static String linkDecrypt13(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(14);
    if (link == null) {
      try {
        link = CallSiteLink.keep(14, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 15; supplies the key of the eighth property.
   */
  private static String linkDecrypt14(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(15);
    if (link == null) {
      try {
        link = CallSiteLink.keep(15, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 16; supplies the value of the eighth property.
   */
  private static String linkDecrypt15(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(16);
    if (link == null) {
      try {
        link = CallSiteLink.keep(16, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 17; supplies the key of the ninth property.
   */
  private static String linkDecrypt16(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(17);
    if (link == null) {
      try {
        link = CallSiteLink.keep(17, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 18; supplies the value of the ninth property.
   */
  private static String linkDecrypt17(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(18);
    if (link == null) {
      try {
        link = CallSiteLink.keep(18, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 19; supplies the key of the tenth property.
   */
  private static String linkDecrypt18(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(19);
    if (link == null) {
      try {
        link = CallSiteLink.keep(19, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 20; supplies the value of the tenth property.
   */
  private static String linkDecrypt19(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(20);
    if (link == null) {
      try {
        link = CallSiteLink.keep(20, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 21; supplies the key of the eleventh property.
   */
  private static String linkDecrypt20(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(21);
    if (link == null) {
      try {
        link = CallSiteLink.keep(21, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 22; supplies the value of the eleventh property.
   */
  private static String linkDecrypt21(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(22);
    if (link == null) {
      try {
        link = CallSiteLink.keep(22, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 23; supplies the key of the twelfth and last property.
   */
  private static String linkDecrypt22(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(23);
    if (link == null) {
      try {
        link = CallSiteLink.keep(23, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 24; supplies the value of the twelfth property, the last lookup applyLoginTimeout makes.
   */
  private static String linkDecrypt23(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(24);
    if (link == null) {
      try {
        link = CallSiteLink.keep(24, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 25; supplies the literal that starts the JDBC URL, before the entry name.
   */
  private static String linkDecrypt24(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(25);
    if (link == null) {
      try {
        link = CallSiteLink.keep(25, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(25, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 26; supplies the URL literal placed between the entry name and the port.
   */
  private static String linkDecrypt25(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(26);
    if (link == null) {
      try {
        link = CallSiteLink.keep(26, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 27; supplies the URL literal placed between the port and the host.
   */
  private static String linkDecrypt26(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(27);
    if (link == null) {
      try {
        link = CallSiteLink.keep(27, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(27, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }

  /**
   * Cell 28, the last of the 29 cells; supplies the driver class name returned by
   * getDriverClassName.
   */
  private static String linkDecrypt27(int seed, long key) {
    CallSiteLink link = CallSiteLink.cells.get(28);
    if (link == null) {
      try {
        link = CallSiteLink.keep(28, CallSiteLink.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        link = CallSiteLink.keep(28, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable error) {
      throw CallSiteLink.pass(error);
    }
  }
}
