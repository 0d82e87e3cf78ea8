/*
 * Provides server-compatibility helpers for the anti-bot code: dispatching work through a settable
 * scheduler, kicking players, listing online players across two API shapes, building name-based
 * UUIDs, and reading an optional server configuration and a static boolean flag through
 * reflection. The static block resolves every reflective target once at class load. The names and
 * messages it needs come from fourteen cached strings. Each resolver method links a call site
 * through the bootstrap c, which binds it to a(int, long), and a decrypts the Base64 entry that
 * initEncryptedStrings put in the same slot. Linkage keeps the first stored call site, or linking
 * error, for each cell.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerRegistry {
   /**
    * Most int and long fields below are written once in the static block. The ints act as string
    * slot indices, masks ANDed with them, flags tested with != 0 or & 1, or zero array lengths.
    * The longs are keys handed to a.
    */
   private static int syncFlagC;
   private static int flagD;
   private static int zeroE;
   private static int modeF;
   private static int maskG;
   private static long seedH;
   private static int maskI;
   private static int maskJ;
   private static long seedK;
   private static int noArgCountL;
   private static int noArgCountM;
   private static int flagN2;
   private static long keyO2;
   private static long keyP;
   private static int enabledQ;
   private static int enabledR;
   private static int maskS;
   private static long seedT;
   private static int fallbackFlag;
   private static int maskV;
   private static int maskW;
   private static long seedX;
   private static int maskY;
   private static int maskZ;
   private static long seedAa;
   private static int disabledAb;
   private static int enabledAc;
   private static int stringCountAd;
   private static int cacheSizeAe;
   private static int modeAf;
   private static long keyAg;
   private static long keyAh;
   private static int zeroAi;
   private static int enabledAj;
   private static int zeroAk;
   private static int maskAl;
   private static long keyAm;
   private static long keyAn;
   private static int zeroAo;
   private static int sizeAp;
   private static int maskAq;
   private static long seedAr;
   private static int maskAs;
   private static long keyAt;
   private static long keyAu;
   private static int maskAv;
   private static int mirrorAw;
   private static long keyAx;
   private static int zeroAy;
   private static int maskAz;
   /**
    * Both start at 0, so scheduleConsumerC and runOnMainThread pass false to executor.
    */
   private static int asyncFlagA = 0;
   private static int syncFlagB = 0;
   /**
    * Set at the start of initEncryptedStrings and XORed with a fixed constant there to build a DES
    * key.
    */
   private static long encryptedKeyC2;
   /**
    * Base64 text per string slot, filled by initEncryptedStrings; it holds 14 slots once the
    * static block has run.
    */
   private static String[] encryptedStrings;
   /**
    * Plaintext for the same slots, filled lazily by a; a null entry means that slot has not been
    * decrypted yet.
    */
   private static String[] decryptedStrings;
   /**
    * Null until setTaskScheduler runs. Every dispatch method dereferences it, so they throw
    * NullPointerException before that call.
    */
   private static CommandContext taskScheduler;
   private static long keyBa;
   private static int zeroArgsBb;
   private static int onlineFlagBc;
   private static int checkFlagBd;
   private static long seedBe;
   private static int flagBf;
   private static int flagBg;
   private static long seedBh;
   /**
    * Public static boolean read by isFlagSet; null when its class or field could not be found at
    * load.
    */
   private static final Field flagField;
   /**
    * True when the method named by slot 6 was found on Bukkit; computed once and never changed.
    */
   private static final boolean paperServer;
   /**
    * Non-null only when the direct getOnlinePlayers probe in the static block threw;
    * getOnlinePlayersCompat branches on exactly this.
    */
   private static final Method onlinePlayersMethod;
   /**
    * configProviderMethod is invoked on the Server and configMethod on whatever it returns;
    * loadServerConfig uses them only when both are non-null.
    */
   private static final Method configProviderMethod;
   private static final Method configMethod;

   static {
      // 8388608 is 2^23 and the shift distances reduce mod 32 to 23 and 9. The right shift gives 1
      // and the left shift pushes the bit past bit 31, so syncFlagC is 1 and scheduleConsumerD
      // passes true to executor.
      syncFlagC = (8388608 >>> 87 | 8388608 << -87) & ~0;
      // Integer.reverse moves bit 31 to bit 0, so flagD is 1 and runAsync passes true. Reversing 0
      // gives 0 and reversing -1 gives -1, which is how zeroE and maskG get their values;
      // resolveString2 therefore reads slot 0 & -1 = 0.
      flagD = Integer.reverse(Integer.MIN_VALUE);
      zeroE = Integer.reverse(0);
      modeF = 0 >>> 155 | 0 << -155;
      maskG = Integer.reverse(-1);
      seedH = Long.reverse(6732248866318980115L);
      // maskI is 1, and rotating -1 by any distance leaves -1, so uuidFromName reads slot 1.
      maskI = Integer.reverse(Integer.MIN_VALUE);
      maskJ = (-1 >>> 233 | -1 << ~233 + 1) & ~0;
      seedK = Long.reverse(6732248866318980115L);
      noArgCountL = Integer.reverse(0);
      noArgCountM = Integer.reverse(0);
      // 2^23 >>> 22 is 2 and the left part shifts out, so loadServerConfig's error text is slot 2.
      flagN2 = (8388608 >>> 118 | 8388608 << ~118 + 1) & ~0;
      keyO2 = Long.reverse(-1338201665928948717L);
      keyP = Long.reverse(-5764607523034234880L);
      // 2^29 >>> 29 is 1 and 2^29 << 3 overflows to 0, so enabledQ is 1 while enabledR is 0.
      enabledQ = (536870912 >>> 157 | 536870912 << -157) & ~0;
      enabledR = Integer.reverse(0);
      // Reversing 0xC0000000 sets bits 0 and 1, giving 3, the slot of isFlagSet's error text.
      maskS = Integer.reverse(-1073741824);
      seedT = Long.reverse(6732248866318980115L);
      fallbackFlag = Integer.reverse(0);
      // 2^17 >>> 15 is 4 and maskW is -1, so the first key read by isConfigEnabled is slot 4.
      maskV = 131072 >>> 47 | 131072 << -47;
      maskW = (-1 >>> 6 | -1 << -6) & ~0;
      seedX = Long.reverse(6732248866318980115L);
      // 20971520 is bits 24 and 22; >>> 22 leaves bits 2 and 0, which is 5, and the second key is
      // slot 5.
      maskY = 20971520 >>> 86 | 20971520 << ~86 + 1;
      maskZ = (-1 >>> 248 | -1 << -248) & ~0;
      seedAa = Long.reverse(6732248866318980115L);
      // 2^6 >>> 6 is 1, so disabledAb is 1 while enabledAc is 0; isConfigEnabled picks between
      // these two.
      disabledAb = (64 >>> 38 | 64 << ~38 + 1) & ~0;
      enabledAc = Integer.reverse(0);
      // Reversing 0x70000000 gives 0b1110 = 14, and 224 >>> 4 is also 14, so both string arrays
      // hold 14 slots, 0 through 13.
      stringCountAd = Integer.reverse(1879048192);
      cacheSizeAe = (224 >>> 164 | 224 << ~164 + 1) & ~0;
      // 0xC0000000 >>> 29 leaves 6, the slot read by bukkitMethodName.
      modeAf = -1073741824 >>> 93 | -1073741824 << -93;
      keyAg = Long.reverse(-1338201665928948717L);
      keyAh = Long.reverse(-5764607523034234880L);
      zeroAi = Integer.reverse(0);
      // enabledAj is 1 and zeroAk is 0, so paperServer is true exactly when the Bukkit lookup
      // returns non-null.
      enabledAj = Integer.reverse(Integer.MIN_VALUE);
      zeroAk = 0 >>> 55 | 0 << -55;
      // Reversing 0xE0000000 gives 7, the slot for the legacy player method name.
      maskAl = Integer.reverse(-536870912);
      keyAm = Long.reverse(-1338201665928948717L);
      keyAn = Long.reverse(-5764607523034234880L);
      zeroAo = 0 >>> 141 | 0 << -141;
      // 2 >>> 30 is 0 and 2 << 2 is 8, so the unsupported-API message is slot 8.
      sizeAp = 2 >>> 126 | 2 << -126;
      maskAq = -1 >>> 159 | -1 << -159;
      seedAr = Long.reverse(6732248866318980115L);
      // Reversing 0x90000000 sets bits 0 and 3, giving 9, the config class name slot.
      maskAs = Integer.reverse(-1879048192);
      keyAt = Long.reverse(-1338201665928948717L);
      keyAu = Long.reverse(-5764607523034234880L);
      // Reversing 0x50000000 sets bits 1 and 3, giving 10, the provider method slot.
      maskAv = Integer.reverse(1342177280);
      mirrorAw = -1 >>> 206 | -1 << -206;
      keyAx = Long.reverse(6732248866318980115L);
      zeroAy = 0 >>> 165 | 0 << -165;
      // 22528 is 0x5800; >>> 11 leaves 0b1011 = 11, the config accessor slot.
      maskAz = (22528 >>> 235 | 22528 << ~235 + 1) & ~0;
      keyBa = Long.reverse(6732248866318980115L);
      zeroArgsBb = (0 >>> 143 | 0 << -143) & ~0;
      // Reversing 0x30000000 gives 12, the flag class slot; flagBf below reverses 0xB0000000 to
      // 13, the flag field slot.
      onlineFlagBc = Integer.reverse(805306368);
      checkFlagBd = Integer.reverse(-1);
      seedBe = Long.reverse(6732248866318980115L);
      flagBf = Integer.reverse(-1342177280);
      flagBg = Integer.reverse(-1);
      seedBh = Long.reverse(6732248866318980115L);
      // Both arrays must exist and be filled before the first resolver call below, because a
      // indexes them by slot.
      decryptedStrings = new String[stringCountAd];
      encryptedStrings = new String[cacheSizeAe];
      initEncryptedStrings();
      // ReflectionUtil.findMethod is given the slot 6 name and an empty parameter list; only
      // whether it returns null matters here.
      paperServer = ReflectionUtil.findMethod(Bukkit.class, bukkitMethodName(modeAf, keyAg ^ keyAh), new Class[zeroAi]) != null
         ? (enabledAj & 1) != 0
         : (zeroAk & 1) != 0;
      Method legacyMethod = null;
      // The direct call is a probe. If it throws anything, a no-argument method named by slot 7 is
      // looked up on Server. If that lookup also fails, the UnsupportedOperationException aborts
      // class initialization and the class becomes unusable.
      try {
         Bukkit.getServer().getOnlinePlayers();
      } catch (Throwable error) {
         try {
            legacyMethod = Server.class.getMethod(legacyPlayersMethodName(maskAl, keyAm ^ keyAn), new Class[zeroAo]);
         } catch (Throwable lookupError) {
            throw new UnsupportedOperationException(unsupportedMessage(sizeAp & maskAq, seedAr), lookupError);
         }
      }

      onlinePlayersMethod = legacyMethod;
      Method configAccessor = null;
      Method configProvider = null;
      // If the class and provider resolve but the accessor lookup fails, configProvider keeps its
      // value while configAccessor stays null. loadServerConfig then still returns null, because
      // it checks both.
      try {
         Class<?> configClass = Class.forName(configClassName(maskAs, keyAt ^ keyAu));
         configProvider = Server.class.getMethod(configProviderName(maskAv & mirrorAw, keyAx), new Class[zeroAy]);
         configAccessor = configClass.getMethod(configMethodName(maskAz, keyBa), new Class[zeroArgsBb]);
      } catch (ReflectiveOperationException ignored) {
         // both stay null when the lookup fails
      }

      configProviderMethod = configProvider;
      configMethod = configAccessor;
      Field field;
      try {
         // getField finds only public fields, inherited ones included. Any reflective failure
         // leaves flagField null, which isFlagSet reads as false.
         field = Class.forName(flagClassName(onlineFlagBc & checkFlagBd, seedBe)).getField(flagFieldName(flagBf & flagBg, seedBh));
      } catch (ReflectiveOperationException error) {
         field = null;
      }

      flagField = field;
   }

   /**
    * executor receives false here because asyncFlagA is 0; scheduleConsumerD below receives true
    * because syncFlagC is 1.
    */
   public static void scheduleConsumerC(Consumer<Resettable> action) {
      taskScheduler.executor(asyncFlagA != 0).execute(action);
   }

   public static void scheduleConsumerD(Consumer<Resettable> action) {
      taskScheduler.executor(syncFlagC != 0).execute(action);
   }

   /**
    * Completes at once when the player is already offline, or after kicking in place when called
    * on the primary thread. From any other thread, the kick and the completion are handed to
    * runOnMainThread, so the future completes only when that task runs.
    */
   public static CompletableFuture<Void> kickPlayerAsync(Player player, String reason) {
      CompletableFuture future = new CompletableFuture();
      if (!player.isOnline()) {
         future.complete(null);
      } else if (Bukkit.getServer().isPrimaryThread()) {
         player.kickPlayer(reason);
         future.complete(null);
      } else {
         runOnMainThread(() -> {
            player.kickPlayer(reason);
            future.complete(null);
         });
      }

      return future;
   }

   /**
    * Without a legacy method the current API is used directly. Otherwise the method is invoked
    * with an empty argument array, and its Player[] result is turned into a set by SetUtil.toSet.
    * Reflective failures become a RuntimeException carrying the slot 0 text.
    */
   public static Collection<? extends Player> getOnlinePlayersCompat() {
      if (onlinePlayersMethod == null) {
         return Bukkit.getServer().getOnlinePlayers();
      } else {
         try {
            return SetUtil.toSet((Player[])onlinePlayersMethod.invoke(Bukkit.getServer(), new Object[zeroE]));
         } catch (ReflectiveOperationException e) {
            throw new RuntimeException(resolveString2(modeF & maskG, seedH), e);
         }
      }
   }

   /**
    * Prepends the slot 1 text to the name and hashes its UTF-8 bytes with UUID.nameUUIDFromBytes,
    * which yields a version 3 UUID. The same name always maps to the same UUID, and names that
    * differ only in case map to different ones.
    */
   public static UUID uuidFromName(String name) {
      String source = resolveString3(maskI & maskJ, seedK) + name;
      return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8));
   }

   public static boolean isPaperServer() {
      return paperServer;
   }

   /**
    * Returns null when either reflective method is missing, or when the invoked code throws
    * UnsupportedOperationException, which arrives as the cause of the InvocationTargetException.
    * Any other reflective failure is rethrown with the slot 2 text.
    */
   @Nullable
   public static YamlConfiguration loadServerConfig() {
      if (configProviderMethod != null && configMethod != null) {
         try {
            Object provider = configProviderMethod.invoke(Bukkit.getServer(), new Object[noArgCountL]);
            return (YamlConfiguration)configMethod.invoke(provider, new Object[noArgCountM]);
         } catch (ReflectiveOperationException e) {
            if (e.getCause() instanceof UnsupportedOperationException) {
               return null;
            } else {
               throw new RuntimeException(resolveString4(flagN2, keyO2 ^ keyP), e);
            }
         }
      } else {
         return null;
      }
   }

   /**
    * With no configuration the result is false, since fallbackFlag is 0. Otherwise it is true when
    * either boolean key (slots 4 and 5) is set: both false selects enabledAc & 1 = 0, and any true
    * selects disabledAb & 1 = 1. Absent keys read as false through getBoolean's default.
    */
   public static boolean isConfigEnabled() {
      YamlConfiguration config = loadServerConfig();
      return config == null
         ? fallbackFlag != 0
         : !config.getBoolean(resolveString8(maskV & maskW, seedX)) && !config.getBoolean(resolveString9(maskY & maskZ, seedAa))
            ? (enabledAc & 1) != 0
            : (disabledAb & 1) != 0;
   }

   /**
    * True only when flagField exists and its value is true (enabledQ & 1 is 1, enabledR & 1 is 0).
    * The null receiver works because the field is static. An IllegalAccessException surfaces as a
    * RuntimeException with the slot 3 text.
    */
   public static boolean isFlagSet() {
      try {
         return flagField != null && flagField.getBoolean(null) ? (enabledQ & 1) != 0 : (enabledR & 1) != 0;
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(resolveString5(maskS, seedT), e);
      }
   }

   /**
    * syncFlagB is 0, so this uses executor(false), the same executor as scheduleConsumerC.
    */
   public static void runOnMainThread(Runnable task) {
      taskScheduler.executor(syncFlagB != 0).execute(task);
   }

   /**
    * flagD is 1, so this uses executor(true), the same executor as scheduleConsumerD.
    */
   public static void runAsync(Runnable task) {
      taskScheduler.executor(flagD != 0).execute(task);
   }

   /**
    * Must run before any dispatch or kick from a non-primary thread. A later call replaces the
    * scheduler for every following dispatch, since the field is shared.
    */
   public static void setTaskScheduler(CommandContext scheduler) {
      taskScheduler = scheduler;
   }

   // Decrypts and caches one string; the bootstrap method c looks this method up by its name.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two fixed constants, so a given slot and key always yield
      // the same DES key.
      long mixedKey = key ^ 0xdL ^ 0x43fd4d278a85773L;
      // Only the first call for a slot decrypts; later calls return the cached string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failing to obtain the cipher or key factory is rethrown unchecked, and the slot
            // stays null.
            throw new RuntimeException(ErrorFactory.decipher("\u00e6\u00f3\u00f2\u00b5\u00f5\u00f1\u00ec\u00f5\u0100\u00ef\u00bc\u00ef\u00fd\u0104\u00fa\u00f4\u0102\u0108\u00c4\u045a\u0457\u045c\u0456\u0456\u0463\u045b\u045f\u0441\u0464\u045d", (byte)2, 66));
         }

         // Splits mixedKey into eight big-endian bytes: byte n is (mixedKey << 8n) >>> 56, so
         // 0x0102030405060708 gives 01, 02, up to 08, which DESKeySpec reads as its key.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(mixedKey << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, used here with an eight-byte IV of zeros.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The slot's Base64 text is decoded, decrypted and read as UTF-8. A wrong key or damaged
         // text raises BadPaddingException or IllegalBlockSizeException, which reaches the
         // resolver through the call site.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Runs once from the static block. Each slot's text comes from a helper decoder taking the
    * text, the byte 100 and a small int. Any failure leaves through rethrow unchanged and aborts
    * class initialization.
    */
   private static void initEncryptedStrings() {
      try {
         encryptedKeyC2 = -4023933199212890441L;
         // Builds the key bytes and initializes the cipher the same way a does for each slot.
         long key = encryptedKeyC2 ^ 0x43fd4d278a85773L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         for(int round = 0; round < 1; ++round) {
            switch (round) {
               case 0:
                  // Round 0 stores one decoder result in each of slots 0 through 13; a later read
                  // of slot n by a uses the text stored here.
                  encryptedStrings[0] = ConfigStringDecoder.decode("\u019f\u0194\u01be\u01c3\u0195\u01b7\u0183\u01b8\u01a4\u01b5\u01a2\u019e\u01ca\u01ae\u01a4\u01c1\u01ca\u019e\u019c\u01b4\u01c4\u01d1\u0196\u01d0\u0190\u01cd\u01ae\u01d8\u019b\u01a7\u019e\u0198\u01b5\u01ba\u01b1\u019b\u019c\u01a1\u01bc\u01e4\u01d2\u01dd\u01a1\u01b8\u01ea\u01e7\u01c6\u01c9\u01e3\u01e0\u01b2\u01c4\u01e1\u01bd\u01ba\u01bb", (byte)100, 65);
                  encryptedStrings[1] = ErrorMessages.reveal("\u0565\u0557\u0564\u0558\u058a\u055e\u0569\u057f\u056d\u0594\u0561\u0580\u0579\u0562\u057a\u0560\u0572\u0598\u05a9\u05a4\u0589\u0586\u0573\u0574", (byte)100, 69);
                  encryptedStrings[2] = CaptchaLogStringDecoder.restore("\u0596\u0557\u0592\u055b\u0585\u0556\u0580\u057d\u055f\u0595\u0559\u057e\u0585\u055c\u0596\u0595\u059b\u05aa\u059d\u0566\u05a2\u057c\u0577\u058b\u058e\u058a\u05a5\u056e\u0589\u0586\u056f\u05ae\u0585\u05a6\u05a6\u05b6\u0588\u05ab\u05ab\u05af\u05b4\u057d\u059b\u05a2\u0581\u059a\u0579\u05c5\u059f\u0588\u05c6\u0587\u05a1\u05bc\u0593\u0594", (byte)100, 70);
                  encryptedStrings[3] = ActionStrings.decipher("\u01bd\u017e\u01b9\u0182\u01ac\u017d\u01a7\u01a4\u0186\u01bc\u018a\u01be\u01c4\u01ca\u019c\u018e\u018e\u01ae\u01c8\u01bd\u01c1\u01b2\u01a2\u01aa\u01ac\u01ba\u01ae\u01cf\u01dd\u01be\u0199\u0196\u01b9\u01aa\u01da\u01bb\u01d2\u01d8\u01d9\u01df\u01e9\u01dd\u01be\u01af", (byte)100, 66);
                  encryptedStrings[4] = StringDecoder04.reveal("\u056d\u0591\u0599\u0565\u0587\u057e\u0576\u0556\u058e\u056d\u057b\u0581\u058d\u0564\u0599\u05a3\u0593\u05aa\u058c\u0574\u0583\u0589\u0589\u05a5\u05a0\u0585\u056a\u059d\u0593\u05a4\u05a4\u0581\u0586\u0586\u058b\u05a6\u057d\u0594\u05b7\u05bb\u0596\u059f\u05a1\u0580\u05b2\u0581\u05c3\u05a0\u05a9\u05bc\u05c4\u05a3\u05c3\u05bc\u0593\u0594", (byte)100, 69);
                  encryptedStrings[5] = StringDecoderE.decode("\u018c\u018f\u018c\u017b\u019f\u01b3\u01a3\u0190\u01a4\u0197\u0185\u01c6\u01bd\u01ab\u0196\u01cb\u01d1\u01a4\u01c9\u01b3\u01ce\u01ca\u01c5\u01c5\u01a5\u01ab\u01c5\u01d0\u01d5\u01d3\u01dd\u01bf\u01c8\u01df\u019b\u0199\u01b8\u01b3\u01e1\u01a2\u01d1\u01be\u01e8\u01af", (byte)100, 65);
                  encryptedStrings[6] = DescriptorDecoder.unscramble("\u0539\u055b\u0515\u0553\u052c\u0528\u053b\u0553\u0553\u051c\u0542\u0520\u0525\u051d\u0525\u0566\u0565\u053c\u0549\u054a\u0562\u0569\u0542\u0566\u0540\u0570\u0564\u0551\u052c\u054c\u0545\u0547\u054f\u0566\u0539\u0553\u054a\u057b\u0559\u057a\u053b\u0557\u0543\u0549", (byte)100, 67);
                  encryptedStrings[7] = FieldNameStrings.unmask("\u0512\u053a\u055d\u0554\u0516\u0518\u052c\u0558\u0542\u055e\u051e\u0538\u053b\u0560\u055c\u0537\u0544\u053c\u053e\u053e\u056d\u056f\u053b\u0568\u0570\u055f\u0569\u054e\u054a\u054a\u0560\u054a", (byte)100, 68);
                  encryptedStrings[8] = StringDecoderTwo.unmask("\u0512\u053a\u055d\u0554\u0516\u0518\u052c\u0558\u0542\u055e\u051e\u0538\u053b\u0560\u055c\u0537\u0544\u053c\u053e\u053e\u056d\u056d\u052f\u054e\u0573\u0533\u0541\u055f\u055e\u0573\u054d\u0562\u0568\u0531\u0576\u0545\u055c\u0560\u0580\u0578\u0554\u054f\u055c\u0549", (byte)100, 68);
                  encryptedStrings[9] = StringDecoderE.restore("\u0557\u0583\u059b\u056c\u0570\u0558\u0596\u0574\u057c\u0599\u059b\u0572\u05a1\u057c\u059b\u05a4\u0598\u0594\u0569\u057c\u0581\u0585\u0589\u0579\u0584\u0591\u05a0\u058f\u0570\u0590\u0571\u05b9\u05a8\u0598\u05bc\u05ad\u0587\u05bc\u05ae\u05ae\u059e\u0579\u05b1\u0588", (byte)100, 70);
                  encryptedStrings[10] = MessageDecoder.reveal("\u0599\u0558\u0588\u059c\u0585\u0592\u059c\u0593\u05a2\u059e\u0562\u0568", (byte)100, 69);
                  encryptedStrings[11] = ReflectionNames.restore("\u0571\u059a\u0569\u055c\u0576\u0590\u0568\u0577\u056b\u059c\u0571\u056c\u0575\u059a\u0578\u05a8\u0593\u059c\u0569\u056a\u0580\u05ac\u0573\u0574", (byte)100, 70);
                  encryptedStrings[12] = StringDecoder14.unmask("\u0517\u0536\u0552\u0550\u0547\u052b\u053c\u0538\u0540\u052d\u053f\u0562\u0525\u0527\u0525\u054a\u054a\u052b\u054d\u055f\u0566\u0570\u0526\u0550\u055d\u054e\u0552\u0572\u052d\u0556\u056d\u0531\u056b\u054b\u055c\u0554\u0578\u057d\u057d\u054d\u0581\u0581\u0560\u0549", (byte)100, 68);
                  encryptedStrings[13] = StringDecoder14.decode("\u01bf\u01b4\u018e\u01ab\u0191\u0184\u01b0\u01b0\u01bf\u019b\u0185\u018f", (byte)100, 65);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderA2.unmask("\u0539\u052e\u0558\u055d\u052f\u0551\u051d\u0552\u053e\u054f\u053c\u0538\u0564\u0548\u053e\u055b\u0564\u0538\u0536\u054e\u055e\u056b\u0530\u056a\u052a\u0567\u0548\u0572\u0535\u0541\u0538\u0532\u054f\u0554\u054b\u0535\u0536\u053b\u0556\u057e\u056c\u0577\u053d\u0581\u0559\u0559\u057a\u0544\u0582\u0574\u0588\u057c\u055b\u0567\u0554\u0555", (byte)100, 68);
                  encryptedStrings[1] = StringDecoder14.decipher("\u018c\u017e\u018b\u017f\u01b1\u0185\u0190\u01a6\u0194\u01bb\u0186\u01c8\u01c2\u01c0\u01bd\u019a\u01cd\u018f\u018b\u01aa\u01c6\u01d6\u01d5\u01b7\u01d9\u01c3\u01d7\u0199\u01cc\u01ca\u0194\u01a7", (byte)100, 66);
                  encryptedStrings[2] = ByteStringDecoder.restore("\u0596\u0557\u0592\u055b\u0585\u0556\u0580\u057d\u055f\u0595\u0559\u057e\u0585\u055c\u0596\u0595\u059b\u05aa\u059d\u0566\u05a2\u057c\u0577\u058b\u058e\u058a\u05a5\u056e\u0589\u0586\u056f\u05ae\u0585\u05a6\u05a6\u05b6\u0588\u05ab\u05ab\u05af\u05b4\u057d\u059b\u05a4\u05b2\u0599\u05b3\u05c1\u059b\u05c1\u05bc\u059d\u05a7\u0588\u05a6\u05ae\u0599\u05a4\u0592\u05d2\u05d2\u05b7\u05c5\u05d8", (byte)100, 70);
                  encryptedStrings[3] = ErrorStringDecoder.decipher("\u01bd\u017e\u01b9\u0182\u01ac\u017d\u01a7\u01a4\u0186\u01bc\u018a\u01be\u01c4\u01ca\u019c\u018e\u018e\u01ae\u01c8\u01bd\u01c1\u01b2\u01a2\u01aa\u01ac\u01ba\u01ae\u01cf\u01dd\u01be\u0199\u0196\u01d3\u01d7\u01d7\u01ac\u01ac\u01a4\u01e1\u01e0\u01b2\u01c9\u01e8\u01df\u01dd\u019f\u01b8\u01be\u01a2\u01da\u01ee\u01ca\u01e1\u01cd\u01ba\u01bb", (byte)100, 66);
                  encryptedStrings[4] = StringDecoder10.reveal("\u056d\u0591\u0599\u0565\u0587\u057e\u0576\u0556\u058e\u056d\u057b\u0581\u058d\u0564\u0599\u05a3\u0593\u05aa\u058c\u0574\u0583\u0589\u0589\u05a5\u05a0\u0585\u056a\u059d\u0593\u05a4\u05a4\u0581\u0586\u0586\u058b\u05a6\u057d\u0594\u05b7\u05bb\u0596\u059f\u059f\u059a\u0590\u05a1\u05c3\u05a2\u059e\u05a6\u05b9\u05cd\u05ca\u0596\u0593\u0594", (byte)100, 69);
                  encryptedStrings[5] = SecondaryStringDecoder.decipher("\u018c\u018f\u018c\u017b\u019f\u01b3\u01a3\u0190\u01a4\u0197\u0185\u01c6\u01bd\u01ab\u0196\u01cb\u01d1\u01a4\u01c9\u01b3\u01ce\u01ca\u01c5\u01c5\u01a5\u01ab\u01c5\u01d0\u01d5\u01d3\u01dd\u01bf\u019d\u01cb\u01ad\u019e\u019e\u01e3\u01b2\u01e0\u01bb\u01da\u01d4\u01af", (byte)100, 66);
                  encryptedStrings[6] = MessageDecoder.reveal("\u0578\u059a\u0554\u0592\u056b\u0567\u057a\u0592\u0592\u055b\u0581\u055f\u0564\u055c\u0564\u05a5\u05a4\u057b\u0588\u0589\u05a1\u05a8\u0581\u05a5\u057f\u05af\u05a3\u0590\u056b\u058b\u0584\u0586\u0575\u05b8\u0587\u05ac\u0594\u05a7\u0577\u0597\u058b\u05c1\u05b5\u0588", (byte)100, 69);
                  encryptedStrings[7] = DebugTextDecoder.reveal("\u0551\u0579\u059c\u0593\u0555\u0557\u056b\u0597\u0581\u059d\u055d\u0577\u057a\u059f\u059b\u0576\u0583\u057b\u057d\u057d\u05ac\u056d\u05a7\u0589\u05af\u056b\u0580\u0585\u059d\u0593\u05b4\u05a9", (byte)100, 69);
                  encryptedStrings[8] = ErrorFactory.decipher("\u0178\u01a0\u01c3\u01ba\u017c\u017e\u0192\u01be\u01a8\u01c4\u0184\u019e\u01a1\u01c6\u01c2\u019d\u01aa\u01a2\u01a4\u01a4\u01d3\u01d3\u0195\u01b4\u01d9\u0199\u01a7\u01c5\u01c4\u01d9\u01b3\u01c8\u01cd\u01cb\u0199\u019a\u01bf\u01d9\u01ba\u01bc\u01c4\u01a9\u01bc\u01b3\u01a5\u01c8\u01a5\u01bc\u01cc\u01b1\u01ec\u01c8\u01bd\u01cd\u01ba\u01bb", (byte)100, 66);
                  encryptedStrings[9] = ConfigStringDecoder.unmask("\u0518\u0544\u055c\u052d\u0531\u0519\u0557\u0535\u053d\u055a\u055c\u0533\u0562\u053d\u055c\u0565\u0559\u0555\u052a\u053d\u0542\u0546\u054a\u053a\u0545\u0552\u0561\u0550\u0531\u0551\u0532\u057a\u0562\u0556\u053a\u052f\u0549\u053a\u054c\u0537\u0559\u057d\u057e\u0549", (byte)100, 68);
                  encryptedStrings[10] = ConfigStringDecoder.unscramble("\u0513\u0519\u054f\u0545\u0515\u051a\u0535\u0518\u0530\u0555\u0541\u0561\u0543\u0544\u055d\u055d\u056b\u054c\u054d\u0542\u053a\u0547\u0534\u0535", (byte)100, 67);
                  encryptedStrings[11] = ErrorMessages.decipher("\u0198\u01c1\u0190\u0183\u019d\u01b7\u018f\u019e\u0192\u01c3\u0197\u01a2\u018c\u01a8\u01c3\u01a8\u01ae\u01b9\u018e\u0190\u018c\u01c6\u01c8\u01c6\u0194\u01ba\u01ab\u01d4\u01dd\u01d9\u01df\u01a9", (byte)100, 66);
                  encryptedStrings[12] = AuxStringDecoder.unscramble("\u0517\u0536\u0552\u0550\u0547\u052b\u053c\u0538\u0540\u052d\u053f\u0562\u0525\u0527\u0525\u054a\u054a\u052b\u054d\u055f\u0566\u0570\u0526\u0550\u055d\u054e\u0552\u0572\u052d\u0556\u056d\u0531\u0548\u0537\u054b\u054f\u053b\u0536\u054e\u055c\u053a\u0555\u057e\u0549", (byte)100, 67);
                  encryptedStrings[13] = ExtraStringDecoder.unscramble("\u0523\u052e\u0549\u053c\u055c\u054e\u052d\u0519\u054c\u0542\u0540\u0558\u0554\u055f\u0526\u0561\u056b\u0553\u055f\u0540\u0564\u055d\u0534\u0535", (byte)100, 67);
                  break;
               case 2:
                  encryptedStrings[0] = DescriptorDecoder.reveal("\u0596\u058b\u0584\u0553\u0575\u058d\u057a\u057e\u0559\u0575\u058b\u0594\u0572\u05a3\u05a4\u0599\u0576\u0575\u0589\u056a\u0587\u05a1\u059e\u05a2\u058e\u05ac\u0565\u05a4\u0567\u058e\u058c\u05b6", (byte)100, 69);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderA2.decipher("\u01b3\u019d\u0181\u01ab\u01c5\u01a1\u0180\u01a1\u01a7\u01c2\u01a6\u0193\u01ad\u019f\u019d\u01ac\u0190\u01c7\u01be\u01cf\u01c9\u019d\u019a\u019b", (byte)100, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets a checked Throwable pass through this method, which declares none, without
         // wrapping.
         throw rethrow(thrown);
      }
   }

   // Bootstrap for the string call sites: binds them to a(int, long).
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds the static method a with the descriptor read from the helper decoder, adapts it
         // with asType to the requested (int, long) to String type, and wraps it in a
         // MutableCallSite. The name argument appears only in the error message.
         return new MutableCallSite(lookup.findStatic(PlayerRegistry.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapStringDecoder.decipher("\u00e9\u010b\u010d\u00ed\u0111\u0130\u0128\u013e\u012a\u00f9\u0137\u012d\u013b\u0135\u00fe\u0123\u0145\u0144\u013c\u0142\u013c\u0111", (byte)33, 66), PlayerRegistry.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(DebugTextDecoder.decode("\u0124\u0131\u0130\u00f3\u0133\u012f\u012a\u0133\u013e\u012d\u00fa\u012d\u013b\u0142\u0138\u0132\u0140\u0146\u0102\u0498\u0495\u049a\u0494\u0494\u04a1\u0499\u049d\u047f\u04a2\u049b\u0119", (byte)33, 65) + name + AuxStringDecoder.decipher("\u00fb", (byte)33, 66) + type.toString(), e);
      }
   }

   /**
    * The unchecked cast to the inferred T lets a checked Throwable escape without a throws clause.
    * The RuntimeException return type lets callers write throw rethrow(x), so the compiler sees
    * the branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String bukkitMethodName(int index, long key) {
      // Cell 0 caches this resolver's call site. The first call links it: bootstrapHandle supplies
      // c, createCallSite runs it with siteType, and keep stores the site or the LinkageError.
      // Cell numbers differ from string slots; the static block passes slot 6 here.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly int, long to String; the primitive arguments and the String
         // cast supply that, and changing them raises WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle for c. A ReflectiveOperationException is turned into a
      // LinkageError by failure, and either outcome is stored, so a failed lookup is not retried
      // and every later call rethrows it.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerRegistry.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Must match c's signature (Lookup, String, MethodType) returning Object, or findStatic
      // fails.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      // Must match a's (int, long) to String signature and the invokeExact calls; createCallSite
      // compares the site's target type against it.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String legacyPlayersMethodName(int index, long key) {
      // Same linking pattern on cell 2; the static block passes slot 7.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String unsupportedMessage(int index, long key) {
      // Same pattern on cell 3; the static block passes slot 8 for the exception message.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String configClassName(int index, long key) {
      // Same pattern on cell 4; the static block passes slot 9 to Class.forName.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String configProviderName(int index, long key) {
      // Same pattern on cell 5; the static block passes slot 10.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String configMethodName(int index, long key) {
      // Same pattern on cell 6; the static block passes slot 11.
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String flagFieldName(int index, long key) {
      // Same pattern on cell 7; the static block passes slot 13 to getField.
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String flagClassName(int index, long key) {
      // Same pattern on cell 8; the static block passes slot 12.
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String resolveString4(int index, long key) {
      // Same pattern on cell 9; loadServerConfig passes slot 2. The name handed to c only affects
      // c's error text, so resolvers sharing a name still have separate cells.
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String resolveString2(int index, long key) {
      // Same pattern on cell 10; getOnlinePlayersCompat passes slot 0.
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String resolveString3(int index, long key) {
      // Same pattern on cell 11; uuidFromName passes slot 1.
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String resolveString5(int index, long key) {
      // Same pattern on cell 12; isFlagSet passes slot 3.
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String resolveString8(int index, long key) {
      // Same pattern on cell 13; isConfigEnabled passes slot 4.
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static String resolveString9(int index, long key) {
      // Same pattern on cell 14; isConfigEnabled passes slot 5.
      Linkage linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   // Caches linked call sites and handles, or the error raised while linking them.
   private static final class Linkage {
      /**
       * Fifteen cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 14 hold one
       * call site each.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(15);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet writes only into an empty cell. When two threads race, the first stored
         // outcome wins, and both return it by rereading the cell.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown on every call, so one linking failure keeps failing that
         // resolver.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments are the lookup, the site name and the site type. The result must be a CallSite
       * whose target type equals arguments[2]. Errors pass unchanged and any other Throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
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
            // Requires at least two bootstrap parameters with Lookup first. The bootstrap's result
            // then goes through identity for the class in arguments[2], which casts it to that
            // type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and any
         // other exception to IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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
         // The new error's cause is the exception's own cause when present, else the exception
         // itself, so the underlying failure stays attached.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by every resolver to pass any Throwable
       * from invokeExact through unchanged.
       */
      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
