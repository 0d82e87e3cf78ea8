/*
 * Runs as a repeating timer job that cancels itself once the plugin is disabled, and otherwise
 * drives the session manager's mode state on each tick. A tick counts while the current mode is
 * active and no active mode is detected, reports a result once the counter reaches 400, and adopts
 * a detected active mode when its remaining time has run out. It then fills a status template with
 * live statistics when messages are waiting, and may move to the detected mode depending on auto
 * mode and priority. Log text and placeholders come from a 13-entry table of Base64 ciphertexts,
 * decrypted on first use through lazily linked call sites whose links are cached in LinkageCell.
 */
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds two references to collaborators and no per-run state of its own; counters live on botState
 * and mode data on the plugin's session manager.
 */
class BotCheckTask extends TimerTask {

   /**
    * Base64 ciphertexts, one per decryptable text, filled by initStringTable from the static
    * block.
    */
   private static String[] stringTable;
   /**
    * Value the tick counter is reset to whenever an active mode is detected; it stays 0.
    */
   private static int sentinelValue = 0;
   /**
    * These int and long fields are fixed by the static block and combined at call sites: -1 masks
    * leave an index unchanged, zero-valued ones size empty Object arrays, and the longs form
    * decryption keys for the decode sites.
    */
   private static int maxRetries;
   private static int seedX;
   private static int stringTableSize;
   private static int debugFlag;
   private static long decodeKey;
   private static int seedAk;
   private static int seedU;
   private static int maskC2;
   private static int maskAa;
   private static int zeroF;
   private static int maskN;
   private static long seedAe;
   private static long seedY;
   private static int seedAi;
   private static int maskO;
   /**
    * Plugin whose enabled flag, session manager, message queue, tracker and statistics are read on
    * every run.
    */
   final GuardSession plugin;
   /**
    * Cache of plaintexts, parallel to stringTable; a null slot means that index has not been
    * decrypted yet.
    */
   private static String[] decryptedStrings;
   /**
    * Stays 0, so ANDing it with the all-ones maskC2 selects table slot 0 for the mode-change log.
    */
   private static int encryptedStrings = 0;
   private static int seedI;
   private static long seedAl;
   private static long seedW;
   private static long seedAb;
   private static int zeroJ;
   private static int zeroAs;
   private static long seedAh;
   private static int maskK2;
   private static int maskZ;
   private static int zeroAo;
   private static int maskAc;
   private static int seedAf;
   private static long seedM;
   private static long seedAm;
   private static long seedAg;
   private static long seedL;
   private static int stringCount;
   private static long seedD;
   private static long seedT;
   private static int maskAn;
   private static long seedR;
   private static int maskS;
   private static long seedAj;
   private static int zeroG;
   private static int threshold;
   private static int maskAq;
   private static int maskAd;
   private static long seedV;
   private static long seedP;
   private static int maskQ;
   private static long seedAr;
   /**
    * Shared scheduler state that owns the tick counter and receives results and mode
    * notifications.
    */
   final BotCheckScheduler botState;

   // Resolved by name through the bootstrap method; the name must stay "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is mixed with two constants before use, so the caller's value is never the raw
      // cipher key.
      long derivedKey = key ^ 0x2aL ^ 0x35795d12a5b0af96L;
      // Decrypts at most once per slot in the common case and then returns the cached text; the
      // method is not synchronized, so two threads may both decrypt the same slot.
      if (decryptedStrings[index] == null) {
         Cipher cipher = null;
         SecretKeyFactory keyFactory = null;

         try {
            // A failure to obtain the cipher or key factory is turned into an unchecked
            // RuntimeException, since callers only declare crypto exceptions.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ExceptionMessages.decodeA("", (byte) 113, 65));
         }

         // Splits the 64-bit key into eight bytes, most significant first, as DESKeySpec expects
         // at least eight key bytes.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

         for (int i = 1; i < 8; ++i) {
            // Shifting left by i*8 and then unsigned-right by 56 isolates byte i from the top; for
            // i = 1 this is bits 55 to 48.
            keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so each ciphertext decrypts
         // with no extra stored data.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Order is Base64-decode, decrypt, then read the bytes as UTF-8; a bad key or padding
         // surfaces as BadPaddingException to the caller.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringTable[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Links a decode site to method a: it finds the static method by name and descriptor, adapts it
    * to the requested type with asType, and wraps it in a MutableCallSite.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MutableCallSite callSite = new MutableCallSite(
                 lookup.findStatic(
                         BotCheckTask.class,
                         new String(new byte[]{97}, StandardCharsets.UTF_8),
                         MethodType.fromMethodDescriptorString(StringDecoder11.decodeA("", (byte) 116, 65), BotCheckTask.class.getClassLoader())
                 ).asType(type)
         );
         return callSite;
      } catch (Exception e) {
         // Any lookup or adaptation failure is rethrown with the requested name and type in the
         // message so a broken link can be traced to its site.
         throw new RuntimeException(CipherStringHelper.decodeA("", (byte) 116, 65) + name + StringDecoder11.decodeC("", (byte) 116, 67) + type.toString(), e);
      }
   }

   static {
      // Integer.reverse(-1) is still -1, so maskC2 works as an all-ones mask.
      maskC2 = Integer.reverse(-1);
      seedD = Long.reverse(-7839412476240291256L);
      // Evaluates to ~0 + 1, which is 0, so the timestamp in the mode-change log is formatted with
      // the flag off.
      debugFlag = ~(0 & ~(0 & 200)) + 1;
      zeroF = 0 & 44 & 84;
      zeroG = 0 & 87 & 189;
      // Number of qualifying ticks before run starts reporting results.
      threshold = 400;
      seedI = 0;
      zeroJ = 0;
      maskK2 = Integer.reverse(Integer.MIN_VALUE);
      seedL = Long.reverse(-4092417586268038584L);
      seedM = Long.reverse(6052837899185946624L);
      maskN = 2;
      maskO = -1;
      seedP = Long.reverse(-7839412476240291256L);
      maskQ = 3;
      seedR = Long.reverse(-7839412476240291256L);
      maskS = 4;
      seedT = Long.reverse(-7839412476240291256L);
      // Integer.reverse moves high bits to the bottom; here the top bits 1010 become 0101, giving
      // index 5 for decodeSite7.
      seedU = Integer.reverse(-1610612736);
      seedV = Long.reverse(-4092417586268038584L);
      seedW = Long.reverse(6052837899185946624L);
      seedX = 6;
      seedY = Long.reverse(-7839412476240291256L);
      maskZ = Integer.reverse(-536870912);
      maskAa = -1;
      seedAb = Long.reverse(-7839412476240291256L);
      maskAc = Integer.reverse(268435456);
      maskAd = -1;
      seedAe = Long.reverse(-7839412476240291256L);
      seedAf = 9;
      seedAg = Long.reverse(-4092417586268038584L);
      seedAh = Long.reverse(6052837899185946624L);
      seedAi = 10;
      seedAj = Long.reverse(-7839412476240291256L);
      seedAk = Integer.reverse(-805306368);
      seedAl = Long.reverse(-4092417586268038584L);
      seedAm = Long.reverse(6052837899185946624L);
      maskAn = 1;
      zeroAo = 0 ^ 12 ^ 12;
      maxRetries = 12;
      maskAq = -1;
      seedAr = Long.reverse(-7839412476240291256L);
      // ~146 & 146 is 0 whatever else is ANDed in, so the error log gets an empty argument array.
      zeroAs = ~146 & 152 & 146;
      // Reverse of top bits 1011 is 1101, so the plaintext cache has 13 slots.
      stringTableSize = Integer.reverse(-1342177280);
      // An int shift of 32 is a shift of 0, 212992 >> 14 is 13, and -1 >> 27 is still -1, so 13
      // ciphertext slots are made, matching the cache.
      stringCount = 212992 >>> 32 >> 14 & -1 >> 27;
      decryptedStrings = new String[stringTableSize];
      stringTable = new String[stringCount];
      // Must run after both arrays exist, since it writes into stringTable by index.
      initStringTable();
   }

   BotCheckTask(BotCheckScheduler botState, GuardSession plugin) {
      this.botState = botState;
      this.plugin = plugin;
   }

   /**
    * Each tick runs mode tracking, then the status update, then the mode switch check, all inside
    * one try so a failure is logged and later ticks still run.
    */
   @Override
   public void run() {
      // Cancelling stops this task from being scheduled again once the plugin is off.
      if (!this.plugin.isEnabled()) {
         this.cancel();
      } else {
         SessionManager sessionManager = this.plugin.getSessionManager();
         PendingMessages pendingMessages = this.plugin.getPendingMessages();

         try {
            ConnectionMode currentMode = sessionManager.getCurrentMode();
            ConnectionMode detectedMode = sessionManager.getDetectedMode();
            // A locked current mode skips counting and switching; the status message is still
            // built and switchFlag below becomes 0.
            if (!currentMode.isLocked()) {
               if (detectedMode == null || !detectedMode.isActive()) {
                  if (currentMode.isActive()) {
                     // Counts ticks only while the current mode is active and no active mode has
                     // been detected.
                     this.botState.incrementCounter();
                     // Once the counter reaches 400, a result is built and reported on each run
                     // where the counter stays at or above that value.
                     if (this.botState.counter >= threshold) {
                        DesStringCache result = sessionManager.buildResult(this.plugin);
                        this.botState.reportResult(this.plugin, result);
                     }
                  }
               } else {
                  // An active detected mode restarts the count, so a report needs 400 qualifying
                  // ticks with no active detection in between.
                  this.botState.counter = sentinelValue;
                  if (sessionManager.getRemainingTime() == 0L) {
                     // The local currentMode is updated too, so the status text and the priority
                     // check below use the mode just adopted.
                     currentMode = detectedMode;
                     sessionManager.setCurrentMode(detectedMode);
                     ErrorReporter.log(
                             decodeSite0(encryptedStrings & maskC2, seedD)
                                     + SizeFormatter.formatBytes(System.currentTimeMillis(), debugFlag != 0),
                             new Object[zeroF]
                     );
                     pendingMessages.sendAlert(Messages.MODE_CHANGED.format(new Object[zeroG]));
                     this.botState.notifyState(this.plugin, currentMode);
                  }
               }
            }

            // A status message is built only if messages are waiting and status output is enabled
            // in the session manager.
            if (pendingMessages.size() != 0 && sessionManager.isStatusEnabled()) {
               ConnectionTracker tracker = this.plugin.getConnectionTracker();
               // The cast applies to entryCount, so the product is computed in long; 100000
               // entries at 32 bytes each give 3200000 with no int overflow.
               String memory = SizeFormatter.format((long) tracker.entryCount() * JoinTracker.bytesPerEntry);
               StatsCounter stats = sessionManager.getStats();
               // Chooses the active or idle template, then swaps eleven decrypted placeholders,
               // from table slots 1 through 11, for mode name, rates, counters, memory, reports
               // and elapsed time.
               pendingMessages.sendStatus(
                       (currentMode.isActive() ? Messages.STATUS_ACTIVE.format(new Object[seedI]) : Messages.STATUS_IDLE.format(new Object[zeroJ]))
                               .replace(
                                       decodeSite11(maskK2, seedL ^ seedM),
                                       currentMode.getName()
                               )
                               .replace(decodeSite10(maskN & maskO, seedP), sessionManager.getRateText())
                               .replace(decodeSite9(maskQ, seedR), sessionManager.getPeakText())
                               .replace(decodeSite8(maskS, seedT), sessionManager.getBlockedText())
                               .replace(decodeSite7(seedU, seedV ^ seedW), TextFormatter2.formatLong(sessionManager.getCounter().get()))
                               .replace(decodeSite6(seedX, seedY), TextFormatter2.formatLong(this.plugin.getStatistics().getTotal()))
                               .replace(decodeSite5(maskZ & maskAa, seedAb), TextFormatter2.formatLong(tracker.pendingCount()))
                               .replace(decodeSite4(maskAc & maskAd, seedAe), memory)
                               .replace(decodeSite3(seedAf, seedAg ^ seedAh), stats.getPrimaryReport())
                               .replace(decodeSite2(seedAi, seedAj), stats.getSecondaryReport())
                               .replace(decodeSite1(seedAk, seedAl ^ seedAm), sessionManager.getElapsedText())
               );
            }

            // maskAn is 1 and zeroAo is 0, so the flag is set only when the mode is not locked and
            // a mode was detected.
            int switchFlag = !currentMode.isLocked() && detectedMode != null ? maskAn : zeroAo;
            // In auto mode any detected mode is applied; otherwise only one with a strictly higher
            // priority, so equal priorities keep the current mode.
            if (sessionManager.isAutoMode()) {
               if (switchFlag != 0) {
                  sessionManager.updateMode(detectedMode);
               }
            } else if (switchFlag != 0 && detectedMode.getPriority() > currentMode.getPriority()) {
               sessionManager.updateMode(detectedMode);
            }
         } catch (Exception e) {
            // Catching here keeps the exception from escaping run, which would end the Timer
            // thread and all of its tasks; the log prefix comes from table slot 12.
            ErrorReporter.logError(decodeSite12(maxRetries & maskAq, seedAr) + MessageFormatter.cleanText(sessionManager.toString()), e, new Object[zeroAs]);
         }
      }
   }

   /**
    * Fills all 13 ciphertext slots at class load; the switch entry for 0 writes indices 0 to 12.
    */
   private static void initStringTable() {
      decodeKey = 1322219437913484515L;
      // Computes a cipher key in the same byte layout as method a, with the cipher set up in
      // decrypt mode.
      long key = decodeKey ^ 0x35795d12a5b0af96L;

      Cipher cipher;
      SecretKeyFactory keyFactory;
      byte[] keyBytes;
      int i;
      try {
         cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (key >>> 56));

         for (i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      } catch (Throwable thrown) {
         // Throws the original Throwable unchanged, even checked ones, instead of wrapping it.
         throw rethrow(thrown);
      }

      for (i = 0; i < 1; ++i) {
         switch (i) {
            case 0 :
               // Each entry is produced by a helper decoder called with this flag and a per-helper
               // selector value.
               byte flag = 93;
               stringTable[0] = StringDecoder11.decodeF("", flag, 70);
               stringTable[1] = CipherErrorStrings.decodeC("", flag, 67);
               stringTable[2] = ParameterStrings.decodeA("", flag, 65);
               stringTable[3] = StringDecoder1.decodeE("", flag, 69);
               stringTable[4] = StringDecoder14.decodeE("", flag, 69);
               stringTable[5] = StringDecoder2.decodeC("", flag, 67);
               stringTable[6] = StringDecoder1.decodeB("", flag, 66);
               stringTable[7] = CipherErrorStrings.decodeB("", flag, 66);
               stringTable[8] = StringDecoder11.decodeE("", flag, 69);
               stringTable[9] = ChunkStringHelper.decodeF("", flag, 70);
               stringTable[10] = StringDecoder1.decodeE("", flag, 69);
               stringTable[11] = DigestStringHelper.decodeC("", flag, 67);
               stringTable[12] = StringDecoder19.decodeB("", flag, 66);
               break;
            case 1 :
               stringTable[0] = DigestStringHelper.decodeA("", (byte) 93, 65);
               stringTable[1] = CipherStringHelper.decodeE("", (byte) 93, 69);
               stringTable[2] = StringDecoder13.decodeD("", (byte) 93, 68);
               stringTable[3] = ByteStringHelper.decodeB("", (byte) 93, 66);
               stringTable[4] = ArrayStringHelper.decodeC("", (byte) 93, 67);
               stringTable[5] = KeyStrings.decodeE("", (byte) 93, 69);
               stringTable[6] = DescriptorStrings.decodeD("", (byte) 93, 68);
               stringTable[7] = StringDecoder1.decodeE("", (byte) 93, 69);
               stringTable[8] = CipherStringHelper.decodeA("", (byte) 93, 65);
               stringTable[9] = ParameterStrings.decodeA("", (byte) 93, 65);
               stringTable[10] = ParameterStrings.decodeC("", (byte) 93, 67);
               stringTable[11] = StringDecoder16.decodeD("", (byte) 93, 68);
               stringTable[12] = StringDecoder3.decodeE("", (byte) 93, 69);
               break;
            case 2 :
               stringTable[0] = ParameterStrings.decodeF("", (byte) 93, 70);
               break;
            case 4 :
               stringTable[0] = StringDecoder14.decodeC("", (byte) 93, 67);
               break;
         }
      }
   }

   /**
    * The unchecked cast to T lets any Throwable escape without a throws clause; the
    * RuntimeException return type lets callers write throw rethrow(...) so the compiler sees the
    * path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Resolves the bootstrap handle once and caches it in cell 1; reflective failures become
    * matching linkage errors via failure, and either result is cached so later calls rethrow the
    * same error.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BotCheckTask.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Type Object(Lookup, String, MethodType), the standard shape of an invokedynamic bootstrap
    * method.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Type String(int, long), matching method a; invokeExact at the sites needs this exact type.
    */
   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Uses cell 0; decodeSite1 to decodeSite12 follow the same pattern with cells 2 to 13, while
    * cell 1 holds the bootstrap handle.
    */
   private static String decodeSite0(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            // Linking runs the bootstrap with this class's lookup and decryptType, and caches a
            // LinkageError as well as success so a failed link is not retried.
            linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         // The call site target is invoked with the exact (int, long) types; its result is the
         // cached plaintext from method a.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows the original Throwable, including checked crypto exceptions from method a,
         // without wrapping.
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite1(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite2(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite3(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite4(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite5(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite6(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite7(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite8(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite9(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite10(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(11, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite11(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(12, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSite12(int index, long key) {
      LinkageCell linked = LinkageCell.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(13, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.<RuntimeException>pass(thrown);
      }
   }

   /**
    * One immutable cell per linked site, holding either a value or the LinkageError met while
    * linking; cells are shared across threads through an atomic array.
    */
   private static final class LinkageCell {

      /**
       * Fourteen slots: 0 and 2 to 13 for the decode sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(14);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
         // Only the first writer for a slot wins; a thread that loses the race returns the stored
         // cell, so all threads end up with one result.
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is rethrown on every access, matching how the JVM keeps reporting a
            // failed invokedynamic link.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with the lookup, name and type, and accepts the result only if it is
       * a CallSite whose target has exactly the requested type, arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other Throwable is wrapped in
            // BootstrapMethodError, which is a LinkageError the decode sites cache.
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
            } else {
               return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Prefers a LinkageError already given as the cause; otherwise maps access, missing-method
       * and missing-field exceptions to the matching Error and falls back to
       * IncompatibleClassChangeError.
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

            // The new error's cause is the original cause if there is one, else the exception
            // itself; a NoSuchMethodException without a cause becomes a NoSuchMethodError caused
            // by that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, kept local to the cell class for the decode
       * sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
