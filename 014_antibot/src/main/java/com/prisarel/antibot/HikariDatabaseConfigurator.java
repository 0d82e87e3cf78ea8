/*
 * Configures a HikariCP connection pool for a remote database server by supplying the driver class
 * name, building a JDBC URL from a ServerEndpoint and, for MySQL only, adding connection
 * properties. The strings these overrides use come from a 28-slot table of Base64, DES-encrypted
 * texts that the static block fills. Each string is fetched through its own decodeSite method.
 * That method links a MutableCallSite once through bootstrapCallSite, caches it in
 * CallSiteLinkage, and then calls a(int, long), which decrypts the slot and keeps the result. The
 * static block must finish first, because it computes every slot index and key and allocates both
 * tables.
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

public class HikariDatabaseConfigurator extends AbstractConnectionPool {

    /**
     * The siteKey fields hold the arguments that the overrides pass to the decodeSite methods. The
     * int fields are slot indices into the two string tables. The long fields, used alone or XORed
     * in pairs, become the key input of a(int, long).
     */
    private static long siteKey01;
    /**
     * Base64 ciphertext for each slot, indexed like decryptedStrings. It is written only by
     * initEncryptedStrings and read by a(int, long).
     */
    private static String[] encryptedStrings;
    private static int siteKey03;
    private static long siteKey04;
    private static int siteKey05;
    /**
     * Reversing the bits twice returns the argument, so siteKey06 is 0. getDriverClassName
     * therefore reads slot 0.
     */
    private static int siteKey06 = Integer.reverse(Integer.reverse(0));
    private static long siteKey07;
    private static long siteKey08;
    private static int siteKey09;
    private static long siteKey10;
    private static long siteKey11;
    private static long siteKey12;
    private static int siteKey13;
    private static long siteKey14;
    private static int siteKey15;
    private static int siteKey16;
    private static long siteKey17;
    private static long siteKey18;
    private static int siteKey19;
    private static long siteKey20;
    private static int siteKey21;
    private static int siteKey22;
    private static int siteKey23;
    private static long siteKey24;
    private static int siteKey25;
    private static long siteKey26;
    private static int siteKey27;
    private static int siteKey28;
    private static long siteKey29;
    private static int siteKey30;
    private static int siteKey31;
    private static int siteKey32;
    private static int siteKey33;
    private static long siteKey34;
    private static int siteKey35;
    private static int siteKey36;
    private static long siteKey37;
    private static long siteKey38;
    private static long siteKey39;
    private static long siteKey40;
    private static int siteKey41;
    private static long siteKey42;
    private static long siteKey43;
    private static int siteKey44;
    private static long siteKey45;
    private static long siteKey46;
    private static long siteKey47;
    private static long siteKey48;
    private static int siteKey49;
    private static int siteKey50;
    private static long siteKey51;
    private static long siteKey52;
    /**
     * Lazily filled cache that runs parallel to encryptedStrings. A null entry means that slot has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long siteKey54;
    private static int siteKey55;
    private static long siteKey56;
    private static long siteKey57;
    private static int siteKey58;
    private static int siteKey59;
    private static int siteKey60;
    private static long siteKey61;
    private static int siteKey62;
    private static long siteKey63;
    private static long siteKey64;
    private static long siteKey65;
    private static long siteKey66;
    private static long siteKey67;
    private static int siteKey68;
    private static long siteKey69;
    private static long siteKey70;
    private static int siteKey71;
    private static long siteKey72;
    private static long siteKey73;
    private static long siteKey74;
    private static int siteKey75;
    private static long siteKey76;
    private static long siteKey77;
    private static long siteKey78;
    private static long siteKey79;
    /**
     * Set inside initEncryptedStrings, where it is XORed with the same constant that a(int, long)
     * also mixes into its key.
     */
    private static long cipherKey;
    private static int siteKey81;
    private static int siteKey82;
    private static int siteKey83;

   static {
      // Values are produced with Integer.reverse, Long.reverse or bit rotations rather than
      // written out. Integer.reverse mirrors the bit order, so Integer.reverse(Integer.MIN_VALUE),
      // which has only bit 31 set, gives 1 (siteKey58, the first URL slot).
      siteKey64 = Long.reverse(1913406368560200188L);
      siteKey48 = Long.reverse(1873497444986126336L);
      siteKey58 = Integer.reverse(Integer.MIN_VALUE);
      siteKey47 = Long.reverse(39908923574073852L);
      // Integer.reverse(1 << 30) is 1 << 1 = 2, the slot for decodeSite2. Likewise, siteKey81 =
      // Integer.reverse(0xC0000000) = 3 for decodeSite3, so each int index equals the number of
      // the decodeSite method it is passed to.
      siteKey28 = Integer.reverse(1073741824);
      siteKey56 = Long.reverse(39908923574073852L);
      siteKey81 = Integer.reverse(-1073741824);
      siteKey38 = Long.reverse(1913406368560200188L);
      siteKey70 = Long.reverse(1873497444986126336L);
      siteKey22 = Integer.reverse(536870912);
      siteKey66 = Long.reverse(1913406368560200188L);
      siteKey42 = Long.reverse(1873497444986126336L);
      siteKey16 = Integer.reverse(-1610612736);
      siteKey11 = Long.reverse(1913406368560200188L);
      siteKey76 = Long.reverse(1873497444986126336L);
      // Java masks int shift counts to their low five bits. 171 & 31 is 11, so 12288 (3 << 12) >>>
      // 11 is 6. ~171 + 1 is -171, whose low five bits are 21, which pushes 12288 to bit 33 and
      // out of the int, giving 0. The OR is 6, and & ~0 leaves it unchanged, so siteKey15 is the
      // slot for decodeSite6.
      siteKey15 = (12288 >>> 171 | 12288 << ~171 + 1) & ~0;
      siteKey61 = Long.reverse(1913406368560200188L);
      siteKey12 = Long.reverse(1873497444986126336L);
      siteKey36 = (448 >>> 38 | 448 << -38) & ~0;
      siteKey07 = Long.reverse(1913406368560200188L);
      siteKey04 = Long.reverse(1873497444986126336L);
      siteKey30 = 524288 >>> 176 | 524288 << ~176 + 1;
      siteKey43 = Long.reverse(1913406368560200188L);
      siteKey20 = Long.reverse(1873497444986126336L);
      siteKey13 = 4718592 >>> 243 | 4718592 << ~243 + 1;
      siteKey29 = Long.reverse(1913406368560200188L);
      siteKey69 = Long.reverse(1873497444986126336L);
      siteKey09 = Integer.reverse(1342177280);
      // Integer.reverse(-1) is -1, so ANDing siteKey27 with siteKey09 in applyIdleTimeout leaves
      // the other operand unchanged.
      siteKey27 = Integer.reverse(-1);
      siteKey63 = Long.reverse(39908923574073852L);
      siteKey68 = Integer.reverse(-805306368);
      siteKey46 = Long.reverse(1913406368560200188L);
      siteKey45 = Long.reverse(1873497444986126336L);
      siteKey55 = Integer.reverse(805306368);
      // ~-1 is 0, and shifting 0 in any way stays 0, so the outer complement makes siteKey19 equal
      // -1, the all-ones mask used with siteKey55.
      siteKey19 = ~((~-1 << 32 >> 16) << 32 >> 16);
      siteKey52 = Long.reverse(39908923574073852L);
      siteKey41 = (3328 >>> 8 | 3328 << ~8 + 1) & ~0;
      siteKey40 = Long.reverse(39908923574073852L);
      siteKey21 = Integer.reverse(1879048192);
      siteKey65 = Long.reverse(39908923574073852L);
      siteKey25 = (251658240 >>> 88 | 251658240 << -88) & ~0;
      siteKey54 = Long.reverse(39908923574073852L);
      siteKey83 = Integer.reverse(134217728);
      siteKey79 = Long.reverse(1913406368560200188L);
      siteKey34 = Long.reverse(1873497444986126336L);
      siteKey49 = 1140850688 >>> 250 | 1140850688 << -250;
      siteKey39 = Long.reverse(1913406368560200188L);
      siteKey17 = Long.reverse(1873497444986126336L);
      siteKey31 = (294912 >>> 14 | 294912 << ~14 + 1) & ~0;
      siteKey26 = Long.reverse(39908923574073852L);
      // 9728 is 19 << 9, so >>> 9 gives 19. The count -9 masks to 23, which moves 19 past bit 31
      // and leaves 0, so siteKey60 is 19.
      siteKey60 = 9728 >>> 9 | 9728 << -9;
      // Rotating -1 by any amount keeps every bit set, so siteKey03 is -1 and 19 & -1 in
      // applyIdleTimeout stays 19.
      siteKey03 = -1 >>> 10 | -1 << -10;
      siteKey10 = Long.reverse(39908923574073852L);
      siteKey33 = Integer.reverse(671088640);
      siteKey01 = Long.reverse(1913406368560200188L);
      siteKey78 = Long.reverse(1873497444986126336L);
      siteKey82 = Integer.reverse(-1476395008);
      siteKey50 = Integer.reverse(-1);
      siteKey57 = Long.reverse(39908923574073852L);
      siteKey62 = 11264 >>> 41 | 11264 << ~41 + 1;
      siteKey18 = Long.reverse(1913406368560200188L);
      siteKey08 = Long.reverse(1873497444986126336L);
      siteKey75 = Integer.reverse(-402653184);
      siteKey73 = Long.reverse(1913406368560200188L);
      siteKey74 = Long.reverse(1873497444986126336L);
      siteKey23 = Integer.reverse(402653184);
      siteKey05 = Integer.reverse(-1);
      siteKey77 = Long.reverse(39908923574073852L);
      siteKey44 = Integer.reverse(-1744830464);
      siteKey67 = Long.reverse(1913406368560200188L);
      siteKey14 = Long.reverse(1873497444986126336L);
      siteKey35 = Integer.reverse(1476395008);
      siteKey72 = Long.reverse(1913406368560200188L);
      siteKey51 = Long.reverse(1873497444986126336L);
      siteKey71 = Integer.reverse(-671088640);
      siteKey24 = Long.reverse(1913406368560200188L);
      siteKey37 = Long.reverse(1873497444986126336L);
      // 3670016 is 7 << 19. 145 & 31 = 17, so the unsigned shift gives 7 << 2 = 28. -145 masks to
      // 15, which moves the value to bit 34, outside the int, so siteKey59 is 28.
      siteKey59 = (3670016 >>> 145 | 3670016 << -145) & ~0;
      // 458752 is 7 << 16. >>> 14 gives 28, and -14 masks to 18, which shifts the bits out
      // entirely, so siteKey32 is also 28.
      siteKey32 = 458752 >>> 14 | 458752 << -14;

      // Both tables get 28 slots, matching slots 0 to 27 and the methods decodeSite0 to
      // decodeSite27. They must be allocated before initEncryptedStrings runs, or its first array
      // store would throw and abort class initialization.
      decryptedStrings = new String[siteKey59];
      encryptedStrings = new String[siteKey32];

      initEncryptedStrings();
   }

   // Decrypts the string at the given index once and caches it; bootstrapCallSite finds this method by its name.
   private static String a(int index, long callSiteKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's long is XORed with two fixed constants. Different call sites can pass
      // different longs, and each one still has to reduce to the value that initEncryptedStrings
      // derives from cipherKey.
      long longKey = callSiteKey ^ 0x58L ^ 0xefe77edae2e4631L;
      // Only the first request for a slot builds a cipher. Later calls return the cached string
      // directly. An index outside 0 to 27 throws ArrayIndexOutOfBoundsException here before any
      // crypto work.
      if (decryptedStrings[index] == null) {
         Cipher desCipher;
         SecretKeyFactory keyFactory;
         try {
            desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder21.decodeEpsilon("", (byte) 80, 69));
         }

         // The 64-bit key is split big-endian into the 8 bytes that DESKeySpec reads. Byte 0 is
         // the top 8 bits.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (longKey >>> 56));

         // For byte k, shifting left by 8k moves that byte to the top, and >>> 56 brings it down.
         // For example, k = 1 yields bits 55 to 48 and k = 7 yields the lowest 8 bits.
         for (int keyIndex = 1; keyIndex < 8; ++keyIndex) {
            keyBytes[keyIndex] = (byte) ((int) (longKey << keyIndex * 8 >>> 56));
         }

         // The IV is 8 zero bytes, matching the DES block size, so a given key and ciphertext
         // always decrypt to the same text.
         desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 text is decoded to bytes, decrypted in one doFinal call and read as UTF-8. Bad
         // padding or a wrong key surfaces as the checked exceptions that the method declares.
         decryptedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Reads slot 0, because siteKey06 is 0 and the XOR of siteKey64 and siteKey48 supplies the key
    * input.
    */
   @Override
   protected String getDriverClassName() {
      return decodeSite0(siteKey06, siteKey64 ^ siteKey48);
   }

   /**
    * Pool built with a caller-supplied HikariConfig consumer, marked CUSTOMIZED.
    */
   public static HikariDatabaseConfigurator create(PluginDelegate<?> plugin, ServerEndpoint endpoint, Consumer<HikariConfig> consumer) {
      return new HikariDatabaseConfigurator(plugin, endpoint, consumer, ConnectionMode.CUSTOMIZED);
   }

   /**
    * Pool without a consumer, marked BARE, so the base class gets null for the config callback.
    */
   public static HikariDatabaseConfigurator createBare(PluginDelegate<?> plugin, ServerEndpoint endpoint) {
      return new HikariDatabaseConfigurator(plugin, endpoint, null, ConnectionMode.BARE);
   }


   /**
    * Assembles the URL in a fixed order: slot 1 text, the endpoint's server name, slot 2 text, the
    * port, slot 3 text, then the host. siteKey58 = 1, siteKey28 = 2 and siteKey81 = 3 select those
    * slots.
    */
   @Override
   protected String buildJdbcUrl(ServerEndpoint endpoint) {
      StringBuilder builder = new StringBuilder(decodeSite1(siteKey58, siteKey47));
      builder.append(endpoint.getServerName()).append(decodeSite2(siteKey28, siteKey56));
      builder.append(endpoint.getPort()).append(decodeSite3(siteKey81, siteKey38 ^ siteKey70));
      builder.append(endpoint.getHost());
      return builder.toString();
   }

   /**
    * Non-MySQL connections get only the base class settings.
    */
   @Override
   protected void applyIdleTimeout(Properties properties, boolean isMySQL) {
      // The base class runs first. Because every later put uses putIfAbsent, any entry it or an
      // earlier caller already set is kept, and only missing keys get the values below.
      super.applyIdleTimeout(properties, isMySQL);
      if (isMySQL) {
         // Each line pairs a key from an even slot with a value from the next odd slot. Here
         // siteKey22 = Integer.reverse(1 << 29) = 4 and siteKey16 = Integer.reverse(0xA0000000) =
         // 5. Twelve pairs cover slots 4 to 27.
         properties.putIfAbsent(decodeSite4(siteKey22, siteKey66 ^ siteKey42), decodeSite5(siteKey16, siteKey11 ^ siteKey76));
         properties.putIfAbsent(decodeSite6(siteKey15, siteKey61 ^ siteKey12), decodeSite7(siteKey36, siteKey07 ^ siteKey04));
         properties.putIfAbsent(decodeSite8(siteKey30, siteKey43 ^ siteKey20), decodeSite9(siteKey13, siteKey29 ^ siteKey69));
         // siteKey09 is Integer.reverse(0x50000000) = 10, and ANDing with siteKey27 (-1) keeps 10,
         // the slot for decodeSite10.
         properties.putIfAbsent(decodeSite10(siteKey09 & siteKey27, siteKey63), decodeSite11(siteKey68, siteKey46 ^ siteKey45));
         // siteKey55 = Integer.reverse(0x30000000) = 12, and & siteKey19 (-1) keeps 12.
         properties.putIfAbsent(decodeSite12(siteKey55 & siteKey19, siteKey52), decodeSite13(siteKey41, siteKey40));
         properties.putIfAbsent(decodeSite14(siteKey21, siteKey65), decodeSite15(siteKey25, siteKey54));
         properties.putIfAbsent(decodeSite16(siteKey83, siteKey79 ^ siteKey34), decodeSite17(siteKey49, siteKey39 ^ siteKey17));
         // siteKey60 & siteKey03 is 19 & -1 = 19, the value slot for decodeSite19.
         properties.putIfAbsent(decodeSite18(siteKey31, siteKey26), decodeSite19(siteKey60 & siteKey03, siteKey10));
         properties.putIfAbsent(decodeSite20(siteKey33, siteKey01 ^ siteKey78), decodeSite21(siteKey82 & siteKey50, siteKey57));
         properties.putIfAbsent(decodeSite22(siteKey62, siteKey18 ^ siteKey08), decodeSite23(siteKey75, siteKey73 ^ siteKey74));
         properties.putIfAbsent(decodeSite24(siteKey23 & siteKey05, siteKey77), decodeSite25(siteKey44, siteKey67 ^ siteKey14));
         properties.putIfAbsent(decodeSite26(siteKey35, siteKey72 ^ siteKey51), decodeSite27(siteKey71, siteKey24 ^ siteKey37));
      }

   }

   /**
    * Its (Lookup, String, MethodType) parameters match bootstrapType. It returns a MutableCallSite
    * whose target is a static method of this class, adapted with asType to the requested type, so
    * the later invokeExact with (int, long)String matches exactly. Any lookup or adaptation
    * failure is rethrown with the site name and type in the message.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String site, MethodType type) {
      try {
         MutableCallSite callSite = new MutableCallSite(lookup.findStatic(HikariDatabaseConfigurator.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder06.decodeEpsilon("", (byte) 122, 69), HikariDatabaseConfigurator.class.getClassLoader())).asType(type));
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder08.decodeDelta("", (byte) 122, 68) + site + StringDecoder.decodeAlpha("", (byte) 122, 65) + type.toString(), e);
      }
   }

   @Override
   protected void configurePool(HikariConfig config, ServerEndpoint endpoint) {
      config.setDriverClassName(getDriverClassName());
      config.setJdbcUrl(buildJdbcUrl(endpoint));
      config.setUsername(endpoint.getCredential());
      config.setPassword(endpoint.getPath());
   }

   // Fills the encrypted string table; only the first pass of the loop runs.
   private static void initEncryptedStrings() {
      // Any Throwable, including the checked crypto exceptions, leaves through rethrow unchanged,
      // so a failure here fails class initialization with its original type.
      try {
         // Fixed key input. The XOR below uses the same constant that a(int, long) applies to the
         // caller's long.
         cipherKey = 4583539320410059096L;
         long longKey = cipherKey ^ 0xefe77edae2e4631L;
         Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (longKey >>> 56));

         for (int keyIndex = 1; keyIndex < 8; ++keyIndex) {
            keyBytes[keyIndex] = (byte) ((int) (longKey << keyIndex * 8 >>> 56));
         }

         desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passCount = 1;

         for (int pass = 0; pass < passCount; ++pass) {
            switch (pass) {
               case 0:
                  // Pass 0 fills every slot from 0 to 27, which matches the table length of 28
                  // computed from siteKey32.
                  encryptedStrings[0] = ByteStringTool.decodeGamma("", (byte) 114, 67);
                  encryptedStrings[1] = StringDecoder15.decodeZeta("", (byte) 114, 70);
                  encryptedStrings[2] = StringDecoder102.decodeZeta("", (byte) 114, 70);
                  encryptedStrings[3] = StringDecoderJ.decodeGamma("", (byte) 114, 67);
                  encryptedStrings[4] = StringDecoder03.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[5] = StringDecoder10.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[6] = ByteStringTool.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[7] = ErrorMessages.decodeEpsilon("", (byte) 114, 69);
                  encryptedStrings[8] = StringDecoder7.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[9] = Descriptor.decodeEpsilon("", (byte) 114, 69);
                  encryptedStrings[10] = StringDecoder10.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[11] = ErrorMessages.decodeDelta("", (byte) 114, 68);
                  encryptedStrings[12] = PipelineHelper.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[13] = StringDecoder03.decodeZeta("", (byte) 114, 70);
                  encryptedStrings[14] = StringDecoderJ.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[15] = StringDecoder06.decodeGamma("", (byte) 114, 67);
                  encryptedStrings[16] = StringDecoderJ.decodeDelta("", (byte) 114, 68);
                  encryptedStrings[17] = StringDecoder1.decodeEpsilon("", (byte) 114, 69);
                  encryptedStrings[18] = StringDecoder3.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[19] = StringDecoder3.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[20] = StringDecoder12.decodeGamma("", (byte) 114, 67);
                  encryptedStrings[21] = StringDecoder104.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[22] = StringDecoder09.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[23] = StringDecoder103.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[24] = StringDecoder12.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[25] = StringDecoder06.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[26] = StringDecoderL.decodeEpsilon("", (byte) 114, 69);
                  encryptedStrings[27] = ErrorMessages.decodeDelta("", (byte) 114, 68);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoder14.decodeGamma("", (byte) 114, 67);
                  encryptedStrings[1] = ByteStringTool.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[2] = StringDecoder05.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[3] = ByteStringTool.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[4] = StringDecoder103.decodeGamma("", (byte) 114, 67);
                  encryptedStrings[5] = StringDecoder09.decodeZeta("", (byte) 114, 70);
                  encryptedStrings[6] = StringDecoder8.decodeDelta("", (byte) 114, 68);
                  encryptedStrings[7] = StringDecoder103.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[8] = StringDecoder06.decodeDelta("", (byte) 114, 68);
                  encryptedStrings[9] = CipherMessages.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[10] = StringDecoder102.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[11] = ByteStringTool.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[12] = StringDecoder21.decodeAlpha("", (byte) 114, 65);
                  encryptedStrings[13] = StringDecoder104.decodeZeta("", (byte) 114, 70);
                  encryptedStrings[14] = StringDecoder06.decodeGamma("", (byte) 114, 67);
                  encryptedStrings[15] = StringDecoderJ.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[16] = StringDecoder01.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[17] = StringDecoder06.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[18] = StringDecoder14.decodeDelta("", (byte) 114, 68);
                  encryptedStrings[19] = StringDecoder10.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[20] = StringDecoder01.decodeGamma("", (byte) 114, 67);
                  encryptedStrings[21] = StringDecoder1.decodeEpsilon("", (byte) 114, 69);
                  encryptedStrings[22] = StringDecoder21.decodeZeta("", (byte) 114, 70);
                  encryptedStrings[23] = StringDecoder8.decodeBeta("", (byte) 114, 66);
                  encryptedStrings[24] = Descriptor.decodeZeta("", (byte) 114, 70);
                  encryptedStrings[25] = ResourceKeyTable.decodeEpsilon("", (byte) 114, 69);
                  encryptedStrings[26] = StringDecoderL.decodeEpsilon("", (byte) 114, 69);
                  encryptedStrings[27] = StringDecoder102.decodeGamma("", (byte) 114, 67);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder1.decodeDelta("", (byte) 114, 68);
                  break;
               case 4:
                  encryptedStrings[0] = ResourceKeyTable.decodeAlpha("", (byte) 114, 65);
            }
         }

      } catch (Throwable thrown) {
         // rethrow always throws itself. Writing throw in front only tells the compiler that
         // control does not continue past this line.
         throw rethrow(thrown);
      }
   }

   /**
    * Delegates with a null consumer, so the mode is still CUSTOMIZED but no callback is supplied,
    * unlike createBare.
    */
   public static HikariDatabaseConfigurator create(PluginDelegate<?> plugin, ServerEndpoint endpoint) {
      return create(plugin, endpoint, null);
   }

   /**
    * Private, so instances come only from the three factory methods. Every instance passes
    * ConfigDefaults.REMOTE to the base class along with the chosen mode.
    */
   private HikariDatabaseConfigurator(PluginDelegate<?> plugin, ServerEndpoint endpoint, Consumer<HikariConfig> dataSourceConfig, ConnectionMode connectionMode) {
      super(ConfigDefaults.REMOTE, plugin, endpoint, dataSourceConfig, connectionMode);
   }

   /**
    * The cast to the type variable T is erased, so nothing is checked at run time. The original
    * Throwable, even a checked one, propagates without being declared or wrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   // Each decodeSite method links its own call site to a(int, long) on first use and invokes it.
   private static String decodeSite0(int indexKey, long siteKey) {
      // decodeSite0 owns cell 0. A null cell means this site has not been linked yet.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // The bootstrap handle is called with the lookup, a name and decodeType().
            // CallSiteLinkage.site then verifies that it got back a CallSite of exactly that type.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached, so every later call rethrows the same error from get()
            // instead of retrying.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the call's static type to be (int, long)String exactly. That is why
         // the result is cast to String and the arguments keep their int and long types.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         // Errors from a(int, long), including checked crypto exceptions, propagate unchanged.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle shared by all 28 sites, so its reflective lookup runs at
      // most once.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(HikariDatabaseConfigurator.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is turned into a LinkageError by failure, so cells only ever
            // store LinkageErrors, just as the JVM reports linkage problems.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      // If the lookup failed, get() throws the stored error here and the calling decodeSite caches
      // that error in its own cell.
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Same parameter list and Object return as bootstrapCallSite, so a lookup by this type can
      // match it.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      // (int, long)String, the shape of both a(int, long) and every decodeSite method.
      // CallSiteLinkage.site compares the new call site's target type against this.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeSite1(int indexKey, long siteKey) {
      // decodeSite1 uses cell 2. From here on, decodeSite N uses cell N + 1, because cell 1
      // belongs to the bootstrap handle.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite2(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite3(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite4(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite5(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite6(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite7(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite8(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite9(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite10(int indexKey, long siteKey) {
      // decodeSite10 uses cell 11 and is reached only from the MySQL branch of applyIdleTimeout.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite11(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite12(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite13(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite14(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite15(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite16(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(17, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite17(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(18, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite18(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(19, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite19(int indexKey, long siteKey) {
      // decodeSite19 uses cell 20. Its index argument is siteKey60 & siteKey03 = 19.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(20, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite20(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(21, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite21(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(22, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite22(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(23, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite23(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(24, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite24(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(25, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite25(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(26, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite26(int indexKey, long siteKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(27, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite27(int indexKey, long siteKey) {
      // decodeSite27 uses cell 28, the last of the 29 cells, and supplies the final MySQL property
      // value.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(28, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(indexKey, siteKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Caches each linked call site (or its linkage failure) in its own cell.
   private static final class CallSiteLinkage {
      /**
       * 29 cells hold the 28 decodeSite call sites plus the one shared bootstrap handle. Slots
       * stay null until the first link attempt.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(29);
      /**
       * Exactly one of the two fields is set by keep's callers. The linked object is stored on
       * success, the LinkageError on failure.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs the new entry only if the cell is still empty. A thread that loses
       * the race discards its own object and returns the winner's, so all callers share one call
       * site or one error per cell.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // The same error instance is thrown on every call, so a site that failed once keeps
         // failing the same way.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args[2] is the requested MethodType, because callers pass lookup, name, type in that
       * order.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            // A bootstrap that returns anything other than a CallSite is rejected with
            // ClassCastException, which is then wrapped below.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // The target must have exactly the requested type. Otherwise the invokeExact in the
            // decodeSite methods would fail later with a less clear error.
            if (!((CallSite) made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as is. Otherwise the default is
       * IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
       * NoSuchFieldError when the exception type matches. The new error's cause is the original
       * cause, or the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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

      /**
       * Same unchecked rethrow as the outer rethrow method. The decodeSite methods write throw
       * before it only to satisfy the compiler's flow analysis.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
