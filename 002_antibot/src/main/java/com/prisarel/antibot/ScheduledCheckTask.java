/*
 * Runs a repeating timer check that watches a challenge state held by the plugin's core and tells
 * connected clients about it. Each run compares the stored state with a newly computed one. When
 * an active state appears, it opens a window, logs and broadcasts an alert. When an active state
 * fades, it counts ticks on the owning scheduler and reports a challenge once the count reaches a
 * threshold. The placeholder tokens and log prefixes it uses are kept as encrypted table entries
 * and decrypted lazily through method-handle call sites, which are linked once and then cached.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ScheduledCheckTask extends TimerTask {

   /**
    * The index, key and mask fields below are set in the static initializer. They are passed in
    * pairs to the decryptSite methods, where an index selects a table entry and a key, sometimes
    * XORed with a mask, decrypts it.
    */
   private static int elapsedIndex;
   private static int debugFlag;
   private static long summaryKeyMask;
   private static int captchaIndex;
   private static long keySeed;
   private static long errorKey;
   private static long descriptionKey;
   private static int emptyArgCount;
   private static int elapsedMask;
   private static long elapsedKey;
   private static int reportSummaryIndex;
   private static long reportDetailKey;
   private static long reportSummaryKey;
   private static long summaryKey;
   private static int descriptionIndex;
   private static int reportDetailIndex;
   /**
    * Integer.reverse(0) is 0, so run resets the scheduler's counter to zero whenever an active
    * state is seen.
    */
   private static int initialLevel = Integer.reverse(0);
   private static int headerIndex;
   private static int pendingIndex;
   private static int joinArgCount;
   private static int descriptionMask;
   private static int zeroValue;
   private static long headerKey;
   private static long attemptsKeyMask;
   private static long captchaKey;
   private static int windowStartIndex = Integer.reverse(0);
   private static int tableSize;
   private static int summaryIndex;
   /**
    * Field initializers run in textual order before the static block, so this key and
    * windowStartIndex are ready when the static block starts.
    */
   private static long windowStartKey = Long.reverse(2561903029236976592L);
   private static int captchaMask;
   private static long statusKey;
   private static int fallbackArgCount;
   private static long attemptsKey;
   private static int alertArgCount;
   private static int attemptsIndex;
   private static long messageKey;
   private static int statusIndex;
   private static int logArgCount;
   private static int messageIndex;
   private static int errorIndex;
   private static long messageKeyMask;
   private static int oneValue;
   private static long pendingKey;
   private static int threshold;
   private static int errorMask;
   private static int cacheSize;

   /**
    * The scheduler whose counter this task resets and advances, and which receives the
    * state-change and challenge reports.
    */
   final TaskScheduler owner;
   final AntiBotPlugin host;
   /**
    * Holds one decrypted string per index. A null slot means the entry has not been decrypted yet.
    * The array is sized from cacheSize in the static block.
    */
   private static String[] decryptedCache;

   ScheduledCheckTask(TaskScheduler scheduler, AntiBotPlugin plugin) {
      this.owner = scheduler;
      this.host = plugin;
   }

   /**
    * Holds the Base64 ciphertexts that a decrypts. They are filled by initEncryptedStrings during
    * class initialization.
    */
   private static String[] encryptedStrings;

   // Resolved by name from the call-site bootstrap, so it keeps the name "a".
   private static String a(int idx, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Folds a fixed constant into the caller's key, so that each call site can pass its own key
      // value and still reach the same decryption key.
      long actualKey = k ^ 0x5B ^ 0xE8FED693D9742C9DL;
      // Decrypts only on the first request for an index and serves later requests from the cache.
      // The index must be within both arrays, or this throws ArrayIndexOutOfBoundsException.
      if (decryptedCache[idx] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Any failure to obtain the cipher or the key factory is turned into an unchecked
            // RuntimeException, so callers never see the lookup exception itself.
            throw new RuntimeException(CipherErrorText.reveal("", (byte) 126, 70));
         }
         // Splits the long into eight big-endian bytes. For example, 0x0102030405060708L gives the
         // bytes 01 through 08: shifting left by 8*i moves byte i to the top, and >>> 56 brings it
         // down.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (actualKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (actualKey << (8 * i) >>> 56);
         }
         // DESKeySpec reads the first eight bytes of the array, which is why exactly eight are
         // built.
         SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8. Storing
         // the result means the cipher work happens at most once per index, although two threads
         // that race on an empty slot may both do it.
         decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
      }
      return decryptedCache[idx];
   }

   /**
    * Fills the ciphertext table during class initialization. It must run after encryptedStrings
    * has been allocated, and the static block ensures this.
    */
   private static void initEncryptedStrings() {
      try {
         keySeed = 852118637600682399L;
         long k = keySeed ^ 0xE8FED693D9742C9DL;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         // Builds the key bytes the same way a does: the top byte first, then each lower byte in
         // turn.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (k >>> 56);
         for (int n = 1; n < 8; n++) {
            keyBytes[n] = (byte) (k << (8 * n) >>> 56);
         }
         SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
         // With count set to 1, the loop runs once with i equal to 0. That pass stores entries 0
         // through 12, so the table needs at least 13 slots.
         int count = 1;
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = LiteralTable.decrypt("", (byte) 22, 67);
                  encryptedStrings[1] = TextTable.decode("", (byte) 22, 65);
                  encryptedStrings[2] = PhraseTable.unmask("", (byte) 22, 68);
                  encryptedStrings[3] = WordTable.unscramble("", (byte) 22, 69);
                  encryptedStrings[4] = TokenTable.unmask("", (byte) 22, 68);
                  encryptedStrings[5] = TextTable.decrypt("", (byte) 22, 67);
                  encryptedStrings[6] = LabelTable.reveal("", (byte) 22, 70);
                  encryptedStrings[7] = NoteTable.decrypt("", (byte) 22, 67);
                  encryptedStrings[8] = CaptionTable.unscramble("", (byte) 22, 69);
                  encryptedStrings[9] = EntryTable.decrypt("", (byte) 22, 67);
                  encryptedStrings[10] = RecordTable.reveal("", (byte) 22, 70);
                  encryptedStrings[11] = LiteralTable.unmask("", (byte) 22, 68);
                  encryptedStrings[12] = NoteTable.reveal("", (byte) 22, 70);
                  break;
               case 1:
                  encryptedStrings[0] = RecordTable.decrypt("", (byte) 22, 67);
                  encryptedStrings[1] = TokenTable.unmask("", (byte) 22, 68);
                  encryptedStrings[2] = LabelTable.decode("", (byte) 22, 65);
                  encryptedStrings[3] = TokenTable.unmask("", (byte) 22, 68);
                  encryptedStrings[4] = ValueTable.unscramble("", (byte) 22, 69);
                  encryptedStrings[5] = CaptionTable.decode("", (byte) 22, 65);
                  encryptedStrings[6] = ValueTable.reveal("", (byte) 22, 70);
                  encryptedStrings[7] = RecordTable.reveal("", (byte) 22, 70);
                  encryptedStrings[8] = NoteTable.reveal("", (byte) 22, 70);
                  encryptedStrings[9] = ValueTable.decode("", (byte) 22, 65);
                  encryptedStrings[10] = NameTable.reveal("", (byte) 22, 70);
                  encryptedStrings[11] = KeyTable.reveal("", (byte) 22, 70);
                  encryptedStrings[12] = CaptionTable.decrypt("", (byte) 22, 67);
                  break;
               case 2:
                  encryptedStrings[0] = RecordTable.decode("", (byte) 22, 65);
                  break;
               case 4:
                  encryptedStrings[0] = ItemTable.decode("", (byte) 22, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any failure unchanged without declaring it. Inside a static initializer, it
         // then surfaces as ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   static {
      // Integer.reverse(0) is 0. This makes debugFlag and every argument count zero, so the Object
      // arrays handed to the logger and to the templates are empty.
      debugFlag = Integer.reverse(0);
      emptyArgCount = Integer.reverse(0);
      alertArgCount = Integer.reverse(0);
      // The counter level that run compares against before it creates and reports a challenge.
      threshold = Integer.reverse(159383552);
      joinArgCount = Integer.reverse(0);
      // The expression x >>> n | x << ~n + 1 rotates x right by n, because ~n + 1 equals -n and
      // Java takes int shift counts mod 32. Rotating 0 by any amount gives 0.
      fallbackArgCount = (0 >>> 31 | 0 << ~31 + 1) & ~0;
      descriptionIndex = (Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << ~31 + 1) & ~0;
      // Integer.reverse(-1) is -1, with all bits set, so ANDing an index with this mask leaves the
      // index unchanged.
      descriptionMask = Integer.reverse(-1);
      descriptionKey = Long.reverse(2561903029236976592L);
      summaryIndex = Integer.reverse(1073741824);
      summaryKey = Long.reverse(-464515920355996720L);
      summaryKeyMask = Long.reverse(-2738188573441261568L);
      // Here 200 mod 32 is 8, so 768 is rotated right by 8 bits, and messageIndex becomes 3.
      messageIndex = 768 >>> 200 | 768 << ~200 + 1;
      messageKey = Long.reverse(-464515920355996720L);
      messageKeyMask = Long.reverse(-2738188573441261568L);
      headerIndex = Integer.reverse(536870912);
      headerKey = Long.reverse(2561903029236976592L);
      attemptsIndex = (335544320 >>> 250 | 335544320 << ~250 + 1) & ~0;
      attemptsKey = Long.reverse(-464515920355996720L);
      attemptsKeyMask = Long.reverse(-2738188573441261568L);
      captchaIndex = Integer.reverse(1610612736);
      // Rotating -1 by any amount is still -1, so captchaMask also leaves captchaIndex unchanged.
      captchaMask = -1 >>> 224 | -1 << ~224 + 1;
      captchaKey = Long.reverse(2561903029236976592L);
      pendingIndex = (3670016 >>> 147 | 3670016 << -147) & ~0;
      pendingKey = Long.reverse(2561903029236976592L);
      elapsedIndex = Integer.reverse(268435456);
      elapsedMask = Integer.reverse(-1);
      elapsedKey = Long.reverse(2561903029236976592L);
      reportSummaryIndex = Integer.reverse(-1879048192);
      reportSummaryKey = Long.reverse(2561903029236976592L);
      reportDetailIndex = Integer.reverse(1342177280);
      reportDetailKey = Long.reverse(2561903029236976592L);
      statusIndex = (-1073741822 >>> 126 | -1073741822 << -126) & ~0;
      statusKey = Long.reverse(2561903029236976592L);
      // Here 82 mod 32 is 18, and 262144 is 2^18, so the rotation gives 1. Run uses oneValue and
      // zeroValue as its true and false flag values.
      oneValue = 262144 >>> 82 | 262144 << ~82 + 1;
      zeroValue = Integer.reverse(0);
      errorIndex = Integer.reverse(805306368);
      errorMask = Integer.reverse(-1);
      errorKey = Long.reverse(2561903029236976592L);
      logArgCount = Integer.reverse(0);
      // cacheSize and tableSize must cover every index that the decryptSite calls pass to a.
      // Otherwise decryption fails with ArrayIndexOutOfBoundsException.
      cacheSize = (13312 >>> 202 | 13312 << -202) & ~0;
      tableSize = (-1610612735 >>> 221 | -1610612735 << ~221 + 1) & ~0;
      // The arrays are allocated before initEncryptedStrings is called, because that method writes
      // into encryptedStrings straight away. Reordering these lines would fail class
      // initialization.
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[tableSize];
      initEncryptedStrings();
   }

   @Override
   public void run() {
      // Once the plugin stops running, the task cancels itself, so the timer stops scheduling
      // further runs.
      if (!this.host.isRunning()) {
         this.cancel();
      } else {
         TriggerWindow core = this.host.getCore();
         ClientRegistry registry = this.host.getCommandManager2();
         try {
            // prevState is the stored state, and newState is recomputed on every tick and may be
            // null. The rest of run compares the two.
            ChallengeInfo prevState = core.getState();
            ChallengeInfo newState = core.computeState();
            // No state handling happens while the stored state is empty. The status broadcast and
            // the update step below still run.
            if (!prevState.isEmpty()) {
               if (newState != null && newState.isActive()) {
                  // Seeing an active state resets the fade counter, so a challenge is reported
                  // only after enough consecutive ticks without one.
                  this.owner.counter = initialLevel;
                  // A window start of 0 means no window is open, so the alert path fires only once
                  // per window, and later active ticks just reset the counter.
                  if (core.getWindowStart() == 0L) {
                     // Replaces prevState so that both the report and the status template chosen
                     // below use the new active state.
                     prevState = newState;
                     core.startWindow(newState);
                     Logger2.log(decryptSite0(windowStartIndex, windowStartKey) + DurationFormatter.formatTimestamp(System.currentTimeMillis(), debugFlag != 0), new Object[emptyArgCount]);
                     registry.broadcastAlert(MessageTemplates.alertTemplate.format(new Object[alertArgCount]));
                     this.owner.reportStateChange(this.host, prevState);
                  }
               } else if (prevState.isActive()) {
                  // This branch is reached when the new state is null or inactive while the stored
                  // one was active. Each such tick advances the scheduler's counter.
                  this.owner.advanceCounter();
                  // Once the counter reaches the threshold, a challenge is created and reported on
                  // each such tick until an active state resets the counter.
                  if (this.owner.counter >= threshold) {
                     CachedStrings challenge = core.createChallenge(this.host);
                     this.owner.reportEvent(this.host, challenge);
                  }
               }
            }

            // Builds the status line only when there is at least one registered client and the
            // core reports that its strings were refreshed.
            if (registry.size() != 0 && core.refreshStrings()) {
               ClientCache session = this.host.getSession();
               // The cast to long happens before the multiplication, so a large entry count cannot
               // overflow int. For example, 3 entries with a limit of 1000 give 3000 before
               // formatting.
               String elapsedTime = DurationFormatter.formatDuration((long)session.entryCount() * LoginTimer.defaultLimit);
               CounterReport ipCheckDTO = core.buildReport();
               // Picks the join template when the state in hand is active and the reject template
               // otherwise. Each replace then swaps one decrypted placeholder token for a live
               // value. The tokens are replaced in this order, so a value that contains a later
               // token would be replaced again.
               String statusLine = (prevState.isActive() ? MessageTemplates.joinTemplate.format(new Object[joinArgCount]) : MessageTemplates.rejectTemplate.format(new Object[fallbackArgCount]))
                  .replace(decryptSite11(descriptionIndex & descriptionMask, descriptionKey), prevState.getDescription())
                  .replace(decryptSite10(summaryIndex, summaryKey ^ summaryKeyMask), core.getSummary())
                  .replace(decryptSite9(messageIndex, messageKey ^ messageKeyMask), core.getMessage())
                  .replace(decryptSite8(headerIndex, headerKey), core.getHeader())
                  .replace(decryptSite7(attemptsIndex, attemptsKey ^ attemptsKeyMask), ComponentFormatter.formatLong(core.getTotalAttempts().get()))
                  .replace(decryptSite6(captchaIndex & captchaMask, captchaKey), ComponentFormatter.formatLong(this.host.getCaptchaHandler().getCount()))
                  .replace(decryptSite5(pendingIndex, pendingKey), ComponentFormatter.formatLong(session.pendingCount()))
                  .replace(decryptSite4(elapsedIndex & elapsedMask, elapsedKey), elapsedTime)
                  .replace(decryptSite3(reportSummaryIndex, reportSummaryKey), ipCheckDTO.getSummary())
                  .replace(decryptSite2(reportDetailIndex, reportDetailKey), ipCheckDTO.getDetail())
                  .replace(decryptSite1(statusIndex, statusKey), core.getStatus());
               // Sends the finished status line to every client in the registry.
               registry.broadcast(statusLine);
            }

            // The flag is 1 only when a stored state exists and a new one was computed. This also
            // protects the priority comparison below from a null newState.
            int updateFlag = !prevState.isEmpty() && newState != null ? oneValue : zeroValue;
            // While tickWindow returns true, any newly computed state replaces the stored one.
            // Otherwise the new state replaces it only when its priority is strictly higher.
            if (core.tickWindow()) {
               if (updateFlag != 0) {
                  core.update(newState);
               }
            } else if (updateFlag != 0 && newState.getPriority() > prevState.getPriority()) {
               core.update(newState);
            }
         } catch (Exception e) {
            // Any exception from a tick is logged with the core's text, and the task is not
            // cancelled, so the timer keeps running it.
            Logger2.logError(decryptSite12(errorIndex & errorMask, errorKey) + StringDecoder.stripDefault(core.toString()), e, new Object[logArgCount]);
         }
      }
   }

   /**
    * Resolves the static method named a with a descriptor read from a table. It adapts that method
    * to the requested call-site type with asType and wraps it in a MutableCallSite. Lookup
    * failures are rethrown with the requested name and type in the message.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ScheduledCheckTask.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralTable.reveal(
            "", (byte) 111, 70
         ), ScheduledCheckTask.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(LinkErrorText.unmask(
            "", (byte) 111, 68
         ) + name + LinkErrorSeparator.decode("", (byte) 111, 65) + type.toString(), e);
      }
   }

   /**
    * Throws the given throwable as an unchecked type, so checked exceptions pass through without a
    * throws clause. The RuntimeException return type only lets callers write throw, and the method
    * never returns normally.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each decryptSite links once through the bootstrap to a(index, key) and caches the call site.
   private static String decryptSite0(int index, long key) {
      // Uses cell 0. Cell 1 belongs to bootstrapHandle, and decryptSiteN uses cell N + 1, so no
      // two sites share a cell.
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               0,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            // A failed link is stored as well, so every later call rethrows the same LinkageError
            // instead of trying to link again.
            linked = ScheduledCheckTask.CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact type (int, long) String. The argument types and the String
         // cast must match decryptSiteType, or the call throws WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with the bootstrap signature and caches the
    * handle in cell 1 for every decryptSite method to share.
    */
   private static MethodHandle bootstrapHandle() {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               1,
               MethodHandles.lookup().findStatic(ScheduledCheckTask.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            // Converts the reflective exception into the matching LinkageError, so that get can
            // rethrow it as an unchecked error.
            linked = ScheduledCheckTask.CallSiteLinkage.keep(1, null, ScheduledCheckTask.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(1, null, error);
         }
      }

      // Throws the stored LinkageError if the lookup failed. Otherwise it returns the cached
      // handle.
      return (MethodHandle) linked.get();
   }

   /**
    * Gives the signature (Lookup, String, MethodType) returning Object, which is the shape that
    * bootstrapCallSite has.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Gives the signature (int, long) returning String, which every decryptSite call site must
    * have.
    */
   private static MethodType decryptSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like decryptSite0, but uses cell 2. It supplies the status placeholder token used in
    * run.
    */
   private static String decryptSite1(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               2,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 3. It supplies the report-detail token.
    */
   private static String decryptSite2(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               3,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 4. It supplies the report-summary token.
    */
   private static String decryptSite3(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               4,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 5. It supplies the elapsed-time token.
    */
   private static String decryptSite4(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               5,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 6. It supplies the pending-count token.
    */
   private static String decryptSite5(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               6,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 7. It supplies the captcha-count token.
    */
   private static String decryptSite6(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               7,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 8. It supplies the attempts token, whose key is XORed
    * with its mask.
    */
   private static String decryptSite7(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               8,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 9. It supplies the header token.
    */
   private static String decryptSite8(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               9,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 10. It supplies the message token.
    */
   private static String decryptSite9(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               10,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 11. It supplies the summary token.
    */
   private static String decryptSite10(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               11,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 12. It supplies the description token, which is
    * replaced first in the chain.
    */
   private static String decryptSite11(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               12,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(12, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Works like decryptSite0, but uses cell 13, the last of the 14 cells. It supplies the
    * error-log prefix used in run's catch block.
    */
   private static String decryptSite12(int index, long key) {
      ScheduledCheckTask.CallSiteLinkage linked = ScheduledCheckTask.CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(
               13,
               ScheduledCheckTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()),
               null
            );
         } catch (LinkageError error) {
            linked = ScheduledCheckTask.CallSiteLinkage.keep(13, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw ScheduledCheckTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds one linking result, either a value or an error, for each numbered cell. Linking then
    * happens at most once per cell and is shared by all threads.
    */
   private static final class CallSiteLinkage {
      /**
       * There are 14 cells: one for the bootstrap handle and one for each of the 13 decryptSite
       * methods.
       */
      static final AtomicReferenceArray<ScheduledCheckTask.CallSiteLinkage> cells = new AtomicReferenceArray<>(14);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ScheduledCheckTask.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first result into an empty cell. Re-reading the cell then
         // returns the winner, so threads that race to link all end up using the same call site or
         // the same error.
         cells.compareAndSet(cell, null, new ScheduledCheckTask.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on every call, so a failed link keeps failing the same
         // way.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments[2] is the requested MethodType. The checks below reject a non-CallSite
            // result and a target whose type differs from the requested one.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged. Other throwables are wrapped in BootstrapMethodError,
            // which is the same way the JVM reports a failed bootstrap.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned as it is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         } else {
            // Each later check replaces the earlier choice, so the most specific matching error
            // wins, and IncompatibleClassChangeError is the fallback.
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

            // Chains the original cause when there is one and otherwise the reflective exception
            // itself, so the error keeps the full trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Works like sneakyThrow: it rethrows any throwable from an invocation unchecked and never
       * returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
