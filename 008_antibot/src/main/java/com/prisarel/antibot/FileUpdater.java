/*
 * Downloads a plugin file into the plugin's data folder and installs it beside the plugin jar,
 * driven by the checksum, version and download address in the plugin context's server status.
 * updateAsync claims the per-instance updating flag with getAndSet and schedules syncFile.
 * syncFile deletes any old copy, downloads, logs, reports true or false to the optional callback,
 * and clears the flag on every way out. verifyAndInstall checks that copy, copies it under a
 * version-bearing name, re-verifies the copy and registers a shutdown hook that removes the
 * current loader file; it returns null on success and a message string otherwise. The fixed texts
 * come from 48 decryptSite helpers, each linked lazily through CallSiteLinkage to a cached
 * decryption of one entry in encryptedStrings.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The string tables and call-site cells are static and shared by every instance, while the
 * updating flag belongs to each instance, so two FileUpdater objects for the same plugin do not
 * block each other.
 */
public class FileUpdater {
   /**
    * Holds 48 Base64 texts, sized by encryptedStringCount and filled by initStrings; a(...)
    * decodes entry index on its first request and never writes back here.
    */
   static String[] encryptedStrings;
   /**
    * For each site N, siteNIndex picks the string entry and siteNKey is the key handed on. Where
    * siteNKeyMask exists, it is XORed into the key before the call; where siteNMask exists, it is
    * ANDed into the index.
    */
   static long site6Key;
   static long site46Key;
   static long site7KeyMask;
   static long site35KeyMask;
   static long site28KeyMask;
   static int site2Index;
   static long site43Key;
   static long site17KeyMask;
   static long site6KeyMask;
   static int site0Index;
   static int site26Index;
   static int site11Index;
   /**
    * Starts from activeByDefault, which is 1, so new instances are active. verifyAndInstall goes
    * ahead when this is true or when the server status reports auto-update.
    */
   boolean active;
   static long site38Key;
   static long site32Key;
   static long site23Key;
   static int site1Index;
   static long site26Key;
   static int site25Index;
   static int site39Index;
   static int site47Index;
   static int site4Index;
   static int site34Index;
   /**
    * Holds 0, so the callback receives false when syncFile ends in its exception path.
    */
   static int errorResult;
   static int site14Index;
   static int site15Index;
   static long site10Key;
   static int site38Index;
   static long site11Key;
   static long site4KeyMask;
   /**
    * Per-instance re-entry guard. updateAsync sets it atomically, every exit of syncFile stores
    * false into it, and verifyAndInstall refuses to run while it is true.
    */
   final AtomicBoolean updating = new AtomicBoolean();
   static int site16Mask;
   static int site6Index;
   static int site14Mask;
   static long site1KeyMask;
   static long site27Key;
   static int site31Mask;
   static long site34Key;
   static long site7Key;
   static long site44Key;
   /**
    * Resolves to 1 in the static block, so the shutdown-hook thread is marked as a daemon.
    */
   static int shutdownHookDaemon;
   static long site8Key;
   static int site33Index;
   static long site41Key;
   static long site30Key;
   /**
    * Supplies the data folder, file name, context, messages runner, jar file and version used by
    * both the download path and the install path.
    */
   final BotPlugin<?> plugin;
   static int site37Index;
   /**
    * Integer.reverse moves the sign bit of MIN_VALUE down to bit 0, giving 1, so updateAsync's
    * getAndSet stores true.
    */
   static int updatingState = Integer.reverse(Integer.MIN_VALUE);
   static int site13Index;
   static long site22Key;
   static int site22Index;
   static long site4Key;
   static long site45Key;
   static long site39KeyMask;
   static int site41Index;
   static int site12Index;
   static int site36Index;
   static int site24Index;
   static int site5Mask;
   static long site41KeyMask;
   static long site33Key;
   /**
    * Resolves to 30000 in the static block and is passed to RequestContext.setReadTimeout.
    */
   static int readTimeout;
   static long site2KeyMask;
   static long site42KeyMask;
   static int site28Index;
   static long site29Key;
   static int site18Index;
   static long site30KeyMask;
   /**
    * Cache parallel to encryptedStrings, with 48 slots. A null slot means entry index has not been
    * decrypted yet.
    */
   static String[] decryptedStrings;
   static long site28Key;
   static int site21Index;
   static long site24Key;
   static int site32Index;
   static int site46Mask;
   static int site42Index;
   /**
    * Like the other stateAfter* fields, this resolves to 0, so every exit of syncFile stores false
    * into updating and a later updateAsync can start again.
    */
   static int stateAfterDeleteFailure;
   /**
    * Resolves to 48, the same size as encryptedStringCount, so each encrypted entry has a cache
    * slot.
    */
   static int decryptedStringCount;
   static int encryptedStringCount;
   static int stateAfterThrow;
   static int site29Index;
   static long site9Key;
   static long site17Key;
   static long site40Key;
   static long site35Key;
   static long site47Key;
   /**
    * Resolves to 1, making new instances active.
    */
   static int activeByDefault;
   static int site9Mask;
   static int site40Mask;
   static long site37Key;
   /**
    * Resolves to 1, so the callback receives true only after a download succeeds.
    */
   static int downloadedResult;
   static int stateAfterDownload;
   static int deleteFailedResult;
   static int site7Index;
   static int site43Index;
   static long site19KeyMask;
   static long site0Key;
   static int site44Index;
   static int site30Index;
   static long site25Key;
   static int site10Index;
   /**
    * Resolves to 1, so updateAsync passes true as the first argument of the messages runner.
    */
   static int runAsync;
   static int site5Index;
   static int stateAfterError;
   static int site27Index;
   static long site5Key;
   static long site27KeyMask;
   static int site35Index;
   static long site3Key;
   static int site17Index;
   static long site20Key;
   /**
    * Resolves to 2048 and is handed to RequestContext.download as its buffer-size argument.
    */
   static int bufferSize;
   static long site12Key;
   static int site44Mask;
   static long site13Key;
   static int site40Index;
   /**
    * Resolves to 1, so a caller who arrives while an update is running gets true in its callback,
    * not false.
    */
   static int alreadyUpdatingResult = Integer.reverse(Integer.MIN_VALUE);
   static int site36Mask;
   static long site34KeyMask;
   /**
    * Resolves to 0, so a failed download reports false.
    */
   static int downloadFailedResult;
   static int site45Index;
   static int site0Mask;
   static long site38KeyMask;
   static int site25Mask;
   static long site21Key;
   static int site31Index;
   static long site42Key;
   static long site39Key;
   static int site20Index;
   static int site13Mask;
   static int site16Index;
   static long site18Key;
   static long site16Key;
   static int site9Index;
   static int site8Index;
   static int site12Mask;
   /**
    * initStrings overwrites this with a fixed seed before deriving its own key from it.
    */
   static long keySeed;
   static long site36Key;
   static long site2Key;
   static long site33KeyMask;
   static int site23Index;
   /**
    * Resolves to 7500 in the static block and is passed to RequestContext.setConnectTimeout.
    */
   static int connectTimeout;
   static long site19Key;
   static int site20Mask;
   static long site14Key;
   static int stateAfterDownloadFailure;
   static int site15Mask;
   static int site46Index;
   static long site1Key;
   static int site3Index;
   static int site43Mask;
   static long site31Key;
   static long site3KeyMask;
   static int site19Index;
   static long site23KeyMask;
   static long site15Key;

   static {
      // Integer.reverse(MIN_VALUE) is 1, so runAsync becomes true.
      runAsync = Integer.reverse(Integer.MIN_VALUE);
      // The form x >>> n | x << -n (also written x << ~n + 1) rotates x right by n mod 32, and the
      // trailing & ~0 changes nothing. Rotating 0 gives 0, and rotating -1 by any amount gives -1.
      // Every siteNMask is therefore all ones, so siteNIndex & siteNMask equals siteNIndex.
      site14Index = 0 >>> 1 | 0 << ~1 + 1;
      site14Mask = -1 >>> 31 | -1 << ~31 + 1;
      // Each siteNKey is Long.reverse of one of two fixed constants. The sites never use the key
      // themselves; they pass it through to a(...).
      site14Key = Long.reverse(-1156909438812997469L);
      site15Index = Integer.reverse(Integer.MIN_VALUE);
      site15Mask = (-1 >>> 64 | -1 << -64) & ~0;
      site15Key = Long.reverse(-1156909438812997469L);
      // Integer.reverse sends bit k to bit 31 - k. Here 2^30 becomes 2^1, so site16Index is 2.
      // Indices for site14 through site23 come out as 0 to 9 in order.
      site16Index = Integer.reverse(1073741824);
      site16Mask = (-1 >>> 78 | -1 << -78) & ~0;
      site16Key = Long.reverse(-1156909438812997469L);
      site17Index = Integer.reverse(-1073741824);
      site17Key = Long.reverse(-1733370191116420957L);
      // 576460752303423488 is 2^59, and reversing it gives 2^4 = 16. That is the same 0x10 that
      // a(...) XORs in, so on sites with a KeyMask the two XORs cancel. Sites without a KeyMask
      // keep the 0x10.
      site17KeyMask = Long.reverse(576460752303423488L);
      site18Index = Integer.reverse(536870912);
      site18Key = Long.reverse(-1156909438812997469L);
      // 2621440 = 5 * 2^19, and 243 mod 32 = 19, so the right shift gives 5. The left part,
      // shifted by 13, pushes 5 * 2^32 out of the int, so site19Index is 5.
      site19Index = (2621440 >>> 243 | 2621440 << -243) & ~0;
      site19Key = Long.reverse(-1733370191116420957L);
      site19KeyMask = Long.reverse(576460752303423488L);
      // 195 mod 32 = 3, so 48 >>> 3 = 6. The left shift by 29 moves 48 past bit 31, so site20Index
      // is 6.
      site20Index = 48 >>> 195 | 48 << ~195 + 1;
      site20Mask = Integer.reverse(-1);
      site20Key = Long.reverse(-1156909438812997469L);
      site21Index = (14 >>> 225 | 14 << -225) & ~0;
      site21Key = Long.reverse(-1156909438812997469L);
      site22Index = 16 >>> 33 | 16 << -33;
      site22Key = Long.reverse(-1156909438812997469L);
      // A shift of 64 is 0 mod 32, so both halves are 9 and site23Index is 9.
      site23Index = 9 >>> 64 | 9 << -64;
      site23Key = Long.reverse(-1733370191116420957L);
      site23KeyMask = Long.reverse(576460752303423488L);
      // 1342177280 is 0x50000000, with bits 30 and 28 set. Reversed, these become bits 1 and 3, so
      // site24Index is 10.
      site24Index = Integer.reverse(1342177280);
      site24Key = Long.reverse(-1156909438812997469L);
      site25Index = Integer.reverse(-805306368);
      site25Mask = (-1 >>> 66 | -1 << ~66 + 1) & ~0;
      site25Key = Long.reverse(-1156909438812997469L);
      site26Index = Integer.reverse(805306368);
      site26Key = Long.reverse(-1156909438812997469L);
      site27Index = (832 >>> 166 | 832 << -166) & ~0;
      site27Key = Long.reverse(-1733370191116420957L);
      site27KeyMask = Long.reverse(576460752303423488L);
      site28Index = 1792 >>> 167 | 1792 << ~167 + 1;
      site28Key = Long.reverse(-1733370191116420957L);
      site28KeyMask = Long.reverse(576460752303423488L);
      site29Index = Integer.reverse(-268435456);
      site29Key = Long.reverse(-1156909438812997469L);
      site30Index = Integer.reverse(134217728);
      site30Key = Long.reverse(-1733370191116420957L);
      site30KeyMask = Long.reverse(576460752303423488L);
      site31Index = 17 >>> 224 | 17 << ~224 + 1;
      site31Mask = (-1 >>> 215 | -1 << ~215 + 1) & ~0;
      site31Key = Long.reverse(-1156909438812997469L);
      site32Index = (150994944 >>> 215 | 150994944 << ~215 + 1) & ~0;
      site32Key = Long.reverse(-1156909438812997469L);
      site33Index = Integer.reverse(-939524096);
      site33Key = Long.reverse(-1733370191116420957L);
      site33KeyMask = Long.reverse(576460752303423488L);
      site34Index = (327680 >>> 14 | 327680 << -14) & ~0;
      site34Key = Long.reverse(-1733370191116420957L);
      site34KeyMask = Long.reverse(576460752303423488L);
      site35Index = Integer.reverse(-1476395008);
      site35Key = Long.reverse(-1733370191116420957L);
      site35KeyMask = Long.reverse(576460752303423488L);
      site36Index = Integer.reverse(1744830464);
      site36Mask = -1 >>> 206 | -1 << -206;
      site36Key = Long.reverse(-1156909438812997469L);
      site37Index = (-1207959552 >>> 59 | -1207959552 << -59) & ~0;
      site37Key = Long.reverse(-1156909438812997469L);
      site38Index = (12288 >>> 201 | 12288 << ~201 + 1) & ~0;
      site38Key = Long.reverse(-1733370191116420957L);
      site38KeyMask = Long.reverse(576460752303423488L);
      site40Index = (838860800 >>> 217 | 838860800 << ~217 + 1) & ~0;
      site40Mask = Integer.reverse(-1);
      site40Key = Long.reverse(-1156909438812997469L);
      site39Index = 104 >>> 130 | 104 << ~130 + 1;
      site39Key = Long.reverse(-1733370191116420957L);
      site39KeyMask = Long.reverse(576460752303423488L);
      site41Index = 884736 >>> 15 | 884736 << -15;
      site41Key = Long.reverse(-1733370191116420957L);
      site41KeyMask = Long.reverse(576460752303423488L);
      // 223 mod 32 = 31, and rotating MIN_VALUE right by 31 equals rotating it left by 1. That
      // gives 1, so the hook thread is a daemon.
      shutdownHookDaemon = (Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << ~223 + 1) & ~0;
      site42Index = Integer.reverse(939524096);
      site42Key = Long.reverse(-1733370191116420957L);
      site42KeyMask = Long.reverse(576460752303423488L);
      site43Index = Integer.reverse(-1207959552);
      site43Mask = (-1 >>> 130 | -1 << -130) & ~0;
      site43Key = Long.reverse(-1156909438812997469L);
      site44Index = Integer.reverse(2013265920);
      site44Mask = Integer.reverse(-1);
      site44Key = Long.reverse(-1156909438812997469L);
      site45Index = (32505856 >>> 148 | 32505856 << -148) & ~0;
      site45Key = Long.reverse(-1156909438812997469L);
      site46Index = 128 >>> 98 | 128 << -98;
      site46Mask = (-1 >>> 143 | -1 << ~143 + 1) & ~0;
      site46Key = Long.reverse(-1156909438812997469L);
      site47Index = 17301504 >>> 83 | 17301504 << ~83 + 1;
      site47Key = Long.reverse(-1156909438812997469L);
      // 234 mod 32 = 10, so 1024 >>> 10 = 1, while the left shift by 22 moves 1024 to 2^32, which
      // overflows to 0. The result is 1.
      activeByDefault = (1024 >>> 234 | 1024 << ~234 + 1) & ~0;
      site12Index = Integer.reverse(1140850688);
      site12Mask = (-1 >>> 212 | -1 << -212) & ~0;
      site12Key = Long.reverse(-1156909438812997469L);
      site13Index = Integer.reverse(-1006632960);
      site13Mask = (-1 >>> 69 | -1 << ~69 + 1) & ~0;
      site13Key = Long.reverse(-1156909438812997469L);
      // 850919424 is 0x32B80000. Reversing its bits gives 0x1D4C, so connectTimeout is 7500.
      connectTimeout = Integer.reverse(850919424);
      // 212729856 is 0x0CAE0000. Reversing its bits gives 0x7530, so readTimeout is 30000.
      readTimeout = Integer.reverse(212729856);
      // 9437184 = 9 * 2^20, and 242 mod 32 = 18, so the right shift gives 36. The left shift by 14
      // overflows to 0, so site0Index is 36.
      site0Index = (9437184 >>> 242 | 9437184 << -242) & ~0;
      site0Mask = (-1 >>> 1 | -1 << -1) & ~0;
      site0Key = Long.reverse(-1156909438812997469L);
      // -1543503872 is 0xA4000000, with bits 31, 29 and 26 set. Reversed, these become bits 0, 2
      // and 5, so site1Index is 37.
      site1Index = Integer.reverse(-1543503872);
      site1Key = Long.reverse(-1733370191116420957L);
      site1KeyMask = Long.reverse(576460752303423488L);
      // Reversing 0 gives 0, so a failed delete reports false and leaves the updating flag false.
      deleteFailedResult = Integer.reverse(0);
      stateAfterDeleteFailure = Integer.reverse(0);
      // 196 mod 32 = 4, so 32768 >>> 4 = 2048. The left shift by 28 overflows to 0, so bufferSize
      // is 2048.
      bufferSize = 32768 >>> 196 | 32768 << -196;
      site2Index = (1245184 >>> 79 | 1245184 << ~79 + 1) & ~0;
      site2Key = Long.reverse(-1733370191116420957L);
      site2KeyMask = Long.reverse(576460752303423488L);
      site3Index = -536870908 >>> 189 | -536870908 << ~189 + 1;
      site3Key = Long.reverse(-1733370191116420957L);
      site3KeyMask = Long.reverse(576460752303423488L);
      site4Index = Integer.reverse(335544320);
      site4Key = Long.reverse(-1733370191116420957L);
      site4KeyMask = Long.reverse(576460752303423488L);
      downloadFailedResult = 0 >>> 36 | 0 << ~36 + 1;
      stateAfterDownloadFailure = Integer.reverse(0);
      site5Index = 1073741834 >>> 30 | 1073741834 << -30;
      site5Mask = -1 >>> 151 | -1 << ~151 + 1;
      site5Key = Long.reverse(-1156909438812997469L);
      site6Index = Integer.reverse(1409286144);
      site6Key = Long.reverse(-1733370191116420957L);
      site6KeyMask = Long.reverse(576460752303423488L);
      site7Index = (352256 >>> 13 | 352256 << -13) & ~0;
      site7Key = Long.reverse(-1733370191116420957L);
      site7KeyMask = Long.reverse(576460752303423488L);
      site8Index = 704 >>> 4 | 704 << ~4 + 1;
      site8Key = Long.reverse(-1156909438812997469L);
      site9Index = Integer.reverse(-1275068416);
      site9Mask = (-1 >>> 144 | -1 << ~144 + 1) & ~0;
      site9Key = Long.reverse(-1156909438812997469L);
      // Resolves to 1 (true callback), while stateAfterDownload on the next line resolves to 0
      // (flag cleared).
      downloadedResult = Integer.reverse(Integer.MIN_VALUE);
      stateAfterDownload = Integer.reverse(0);
      site10Index = (184 >>> 2 | 184 << -2) & ~0;
      site10Key = Long.reverse(-1156909438812997469L);
      site11Index = Integer.reverse(-201326592);
      site11Key = Long.reverse(-1156909438812997469L);
      errorResult = Integer.reverse(0);
      stateAfterError = 0 >>> 234 | 0 << -234;
      stateAfterThrow = (0 >>> 228 | 0 << ~228 + 1) & ~0;
      // 3145728 is 0x300000, and 208 mod 32 = 16, so 0x300000 >>> 16 = 0x30 = 48. The left half
      // overflows to 0.
      decryptedStringCount = 3145728 >>> 208 | 3145728 << ~208 + 1;
      // 159 mod 32 = 31, so this is 24 rotated left by 1, which is 48, matching the 48 assignments
      // in initStrings.
      encryptedStringCount = (24 >>> 159 | 24 << -159) & ~0;
      // Both arrays must exist before initStrings writes into encryptedStrings and before any
      // a(...) call reads either array.
      decryptedStrings = new String[decryptedStringCount];
      encryptedStrings = new String[encryptedStringCount];
      // Runs last in the static block, so every field above already holds its value when the
      // string table is filled.
      initStrings();
   }

   // Bootstrap for the string call sites; binds them to the static method a(int, long).
   static Object c(MethodHandles.Lookup lookup, String methodName, MethodType descriptor) {
      // asType adapts the static method found by the lookup to the descriptor the caller asked
      // for. The MutableCallSite's target type therefore equals descriptor, and
      // CallSiteLinkage.site checks exactly that.
      try {
         return new MutableCallSite(lookup.findStatic(FileUpdater.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(AlphaStrings.sixthString("",
               (byte) 6, 70), FileUpdater.class.getClassLoader()))
               .asType(descriptor));
      } catch (Exception exc) {
         // Any failure to find or adapt the method becomes a RuntimeException whose message
         // includes the requested name and descriptor. When reached through CallSiteLinkage.site,
         // it is rewrapped as a BootstrapMethodError.
         throw new RuntimeException(BetaStrings.thirdString("",
               (byte) 6, 67) + methodName + GammaStrings.secondString("", (byte) 6, 66)
               + descriptor.toString(), exc);
      }
   }

   /**
    * Does the blocking work scheduled by updateAsync; the caller must already have set updating.
    * Each outcome reports to onFinish once: true after a download, false on a failed delete, a
    * failed download or an exception. Each outcome then leaves through its own flag reset.
    */
   final void syncFile(Consumer onFinish) {
      // A break jumps past the end of its labeled block. break deleteFailed lands on the reset
      // after that block, break downloadFailed lands on the reset after its block, and break
      // failed lands on the last reset. The normal path returns at the first reset.
      failed: {
         deleteFailed: {
            downloadFailed: {
               try {
                  // The inner try turns ordinary exceptions into a logged failure, while the outer
                  // catch handles anything else, including Errors, so the flag is cleared before
                  // the throwable propagates.
                  try {
                     // Started before the delete and the download, so the elapsed time logged
                     // later covers both of them.
                     ElapsedTimer timer = new ElapsedTimer();
                     // The request context gets its two timeouts (7500 and 30000) before download
                     // uses it.
                     RequestContext rc = RequestContext.create();
                     rc.setConnectTimeout(connectTimeout);
                     rc.setReadTimeout(readTimeout);
                     // The file lives under the plugin's data folder, in the path segment
                     // decrypted at site 0, and is named after the plugin's file name.
                     // verifyAndInstall builds the same kind of path with site 16.
                     File target = new File(this.plugin.getDataFolderPath() + File.separator + decryptSite0(site0Index & site0Mask, site0Key), this.plugin.getFileName());
                     // An existing copy is removed first. If File.delete returns false, the method
                     // reports false and stops without downloading.
                     if (target.exists() && !target.delete()) {
                        ConsoleLogger.warn(decryptSite1(site1Index, site1Key ^ site1KeyMask));
                        if (onFinish != null) {
                           onFinish.accept(deleteFailedResult != 0);
                        }
                        // Skips the download and lands on the reset that follows the deleteFailed
                        // block.
                        break deleteFailed;
                     }

                     // Streams the server status download URL into target, using bufferSize as the
                     // buffer-size argument. The returned state decides between the failure branch
                     // and the success log.
                     BotCheckState state = rc.download(this.plugin.getContext().getServerStatus().getDownloadUrl(), target, bufferSize);
                     if (!state.isSuccess()) {
                        // The log line joins three decrypted pieces around the status code and the
                        // message from the failed state.
                        ConsoleLogger.error(decryptSite2(site2Index, site2Key ^ site2KeyMask) + state.getStatusCode() + decryptSite3(site3Index, site3Key ^ site3KeyMask) + state.getMessage() + decryptSite4(site4Index, site4Key ^ site4KeyMask));
                        if (onFinish != null) {
                           onFinish.accept(downloadFailedResult != 0);
                        }
                        // Lands on the reset that follows the downloadFailed block.
                        break downloadFailed;
                     }

                     // Taken only after a successful download, so the logged duration includes
                     // connection setup and transfer.
                     long took = timer.elapsedMillis();

                     try {
                        // Computing the checksum of the new file can throw. In that case the
                        // shorter message below is logged without a checksum, and the download
                        // still counts as a success.
                        ConsoleLogger.info(decryptSite5(site5Index & site5Mask, site5Key) + took + decryptSite6(site6Index, site6Key ^ site6KeyMask) + Checksums.DEFAULT.checksum(target) + decryptSite7(site7Index, site7Key ^ site7KeyMask));
                     } catch (Exception ignored) {
                        ConsoleLogger.info(decryptSite8(site8Index, site8Key) + took + decryptSite9(site9Index & site9Mask, site9Key));
                     }

                     // An exception thrown by the callback itself is caught by the catch
                     // (Exception) below, which then calls the callback again with false.
                     if (onFinish != null) {
                        onFinish.accept(downloadedResult != 0);
                     }
                  } catch (Exception e) {
                     // Logs two lines, the second naming the plugin file. The exception object
                     // itself is not logged.
                     ConsoleLogger.error(decryptSite10(site10Index, site10Key));
                     ConsoleLogger.error(decryptSite11(site11Index, site11Key) + this.plugin.getFileName());
                     if (onFinish != null) {
                        onFinish.accept(errorResult != 0);
                     }
                     break failed;
                  }
               } catch (Throwable t) {
                  // Clears the flag before rethrowing, so an Error here does not leave updateAsync
                  // blocked for good.
                  this.updating.set(stateAfterThrow != 0);
                  throw t;
               }

               // Normal completion; stateAfterDownload is 0, so the flag becomes false.
               this.updating.set(stateAfterDownload != 0);
               return;
            }

            this.updating.set(stateAfterDownloadFailure != 0);
            return;
         }

         this.updating.set(stateAfterDeleteFailure != 0);
         return;
      }

      this.updating.set(stateAfterError != 0);
   }

   public boolean isActive() {
      return this.active;
   }

   /**
    * active starts true because activeByDefault is 1, and updating starts false as a new
    * AtomicBoolean.
    */
   public FileUpdater(BotPlugin<?> plugin) {
      this.active = activeByDefault != 0;
      this.plugin = plugin;
   }

   /**
    * Runs inside the shutdown hook registered by verifyAndInstall, and ignores the result of the
    * delete. When runOnScript is true, it executes a command made of a decrypted prefix followed
    * by the path. A failure to start that command becomes a RuntimeException carrying the path.
    */
   static void deleteAndRun(String loaderFile, boolean runOnScript) {
      (new File(loaderFile)).delete();
      if (runOnScript) {
         try {
            Runtime.getRuntime().exec(decryptSite12(site12Index & site12Mask, site12Key) + loaderFile);
         } catch (IOException e) {
            throw new RuntimeException(decryptSite13(site13Index & site13Mask, site13Key) + loaderFile, e);
         }
      }
   }

   /**
    * Fills encryptedStrings from the holder classes. Any throwable, checked ones included, leaves
    * through rethrow unchanged, so a failure here fails class initialization.
    */
   static void initStrings() {
      try {
         keySeed = -4243373342093242393L;
         // The same constant is XORed into the key in a(...), so both methods derive their key
         // from one shared constant.
         long key = keySeed ^ 0x28f51f1b0c1c9bbeL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         // The key is split into big-endian bytes. For example, 0x0102030405060708 yields 01, 02,
         // 03, 04, 05, 06, 07, 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (key >>> 56));

         for (int i = 1; i < 8; ++i) {
            // Shifting left by 8*i drops the i bytes above, and >>> 56 keeps the next byte down as
            // the low byte.
            keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The key bytes go through DESKeySpec and the factory to
         // produce the secret key.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With passes fixed at 1, the loop runs once with pass 0, so the case 0 block alone fills
         // the table.
         int passes = 1;

         for (int pass = 0; pass < passes; ++pass) {
            switch (pass) {
               case 0:
                  // Each entry comes from a two-letter-free holder call with the same byte
                  // argument of 108 and a selector from 65 to 70. The slot number is the index
                  // that the siteNIndex fields later select.
                  encryptedStrings[0] = GammaStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[1] = DeltaStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[2] = EpsilonStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[3] = ZetaStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[4] = AlphaStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[5] = EtaStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[6] = EtaStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[7] = ThetaStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[8] = EpsilonStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[9] = AlphaStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[10] = IotaStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[11] = IotaStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[12] = KappaStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[13] = LambdaStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[14] = MuStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[15] = NuStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[16] = XiStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[17] = ThetaStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[18] = IotaStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[19] = NuStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[20] = EpsilonStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[21] = OmicronStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[22] = PiStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[23] = RhoStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[24] = EtaStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[25] = SigmaStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[26] = TauStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[27] = UpsilonStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[28] = KappaStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[29] = PhiStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[30] = ChiStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[31] = OmicronStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[32] = PsiStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[33] = OmegaStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[34] = MercuryStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[35] = BetaStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[36] = GammaStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[37] = PhiStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[38] = ThetaStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[39] = UpsilonStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[40] = OmicronStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[41] = VenusStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[42] = MercuryStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[43] = VenusStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[44] = EtaStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[45] = ThetaStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[46] = KappaStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[47] = SigmaStrings.thirdString("", (byte) 108, 67);
                  break;
               case 1:
                  encryptedStrings[0] = ThetaStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[1] = UpsilonStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[2] = MarsStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[3] = UpsilonStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[4] = PiStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[5] = TauStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[6] = JupiterStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[7] = OmicronStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[8] = MercuryStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[9] = AlphaStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[10] = BetaStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[11] = OmicronStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[12] = MarsStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[13] = GammaStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[14] = PiStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[15] = SaturnStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[16] = EpsilonStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[17] = TauStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[18] = PsiStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[19] = SigmaStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[20] = AlphaStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[21] = SaturnStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[22] = OmicronStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[23] = KappaStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[24] = GammaStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[25] = MuStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[26] = MercuryStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[27] = SaturnStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[28] = RhoStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[29] = ChiStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[30] = IotaStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[31] = OmegaStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[32] = MercuryStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[33] = BetaStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[34] = GammaStrings.thirdString("", (byte) 108, 67);
                  encryptedStrings[35] = PiStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[36] = PiStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[37] = GammaStrings.fifthString("", (byte) 108, 69);
                  encryptedStrings[38] = DeltaStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[39] = ChiStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[40] = LambdaStrings.secondString("", (byte) 108, 66);
                  encryptedStrings[41] = SaturnStrings.sixthString("", (byte) 108, 70);
                  encryptedStrings[42] = PsiStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[43] = PhiStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[44] = UpsilonStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[45] = SigmaStrings.firstString("", (byte) 108, 65);
                  encryptedStrings[46] = MercuryStrings.fourthString("", (byte) 108, 68);
                  encryptedStrings[47] = XiStrings.thirdString("", (byte) 108, 67);
                  break;
               case 2:
                  encryptedStrings[0] = ThetaStrings.firstString("", (byte) 108, 65);
                  break;
               case 4:
                  encryptedStrings[0] = VenusStrings.secondString("", (byte) 108, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws the original throwable itself rather than wrapping it, so callers see
         // the exact type that failed.
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches the string at the given index; looked up by name from c(...).
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Masked sites have already XORed in 16, so the 0x10 here cancels it, while unmasked sites
      // keep it. Both cases are then XORed with the shared constant from initStrings.
      long derivedKey = key ^ 0x10L ^ 0x28f51f1b0c1c9bbeL;
      // Decryption runs once per index; later calls return the cached string. The index must lie
      // in 0 to 47.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;

         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to create the cipher or the key factory is replaced by a RuntimeException
            // with a fixed message, dropping the original cause.
            throw new RuntimeException(TauStrings.sixthString("", (byte) 102, 70));
         }

         // Same big-endian byte split as in initStrings, applied to derivedKey.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
         }

         // Decrypt mode with the DES key built from derivedKey. A key or IV problem surfaces as
         // one of the checked exceptions declared above.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted and read as UTF-8. A wrong key or corrupt text
         // throws BadPaddingException, and the slot stays null.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   /**
    * Returns null after the download has been installed, or otherwise a decrypted message that
    * explains the refusal. Checks run in this order: update in progress, file missing, no expected
    * checksum, not active and no auto-update, checksum mismatch, no loader file, copy failure,
    * copy verification failure.
    */
   public String verifyAndInstall() {
      // Refuses while a download is running, so a half-written file is never checked or copied.
      if (this.updating.get()) {
         ConsoleLogger.info(decryptSite14(site14Index & site14Mask, site14Key));
         return decryptSite15(site15Index & site15Mask, site15Key);
      } else {
         String fileName = this.plugin.getFileName();
         // Points at the file syncFile downloads into, joined from the data folder, a segment
         // decrypted at site 16, and the plugin file name.
         File target = new File(this.plugin.getDataFolderPath() + File.separator + decryptSite16(site16Index & site16Mask, site16Key), fileName);
         if (!target.exists()) {
            return decryptSite17(site17Index, site17Key ^ site17KeyMask);
         } else {
            AntiBotContext ctx = this.plugin.getContext();
            ServerStatus status = ctx.getServerStatus();
            String expectedChecksum = status.getChecksum();
            // A status with no checksum is refused before any file is hashed.
            if (expectedChecksum == null) {
               return decryptSite18(site18Index, site18Key);
            } else if (this.active || status.isAutoUpdate()) {
               String fileChecksum;
               try {
                  // A hashing failure is logged with its exception, and a message is returned;
                  // nothing has been copied at this point.
                  fileChecksum = Checksums.DEFAULT.checksum(target);
               } catch (Exception e) {
                  ConsoleLogger.logException(decryptSite21(site21Index, site21Key), e);
                  return decryptSite22(site22Index, site22Key);
               }

               // Compares the hash of the downloaded file with the server status value using exact
               // String equality. On a mismatch, both values are logged.
               if (!fileChecksum.equals(expectedChecksum)) {
                  ConsoleLogger.info(decryptSite23(site23Index, site23Key ^ site23KeyMask) + fileChecksum + decryptSite24(site24Index, site24Key) + expectedChecksum + decryptSite25(site25Index & site25Mask, site25Key));
                  return decryptSite26(site26Index, site26Key);
               } else {
                  // The context's loader file is the file that the shutdown hook later deletes;
                  // without one, installation stops.
                  File currentLoader = ctx.getLoaderFile();
                  if (currentLoader == null) {
                     ConsoleLogger.warn(decryptSite27(site27Index, site27Key ^ site27KeyMask));
                     return decryptSite28(site28Index, site28Key ^ site28KeyMask);
                  } else {
                     File pluginsFolder = this.plugin.getFile().getParentFile();
                     // Runs before the new file is placed in the plugins folder, so that file is
                     // not among what this call sees.
                     JarCleaner.cleanPluginFolder(this.plugin, pluginsFolder);
                     String version = status.getVersion();
                     // The new name is built as file name, a decrypted piece, the server version,
                     // and another decrypted piece.
                     String newLoaderName = fileName + decryptSite29(site29Index, site29Key) + version + decryptSite30(site30Index, site30Key ^ site30KeyMask);
                     // If the current loader already has that exact name, a second pattern from
                     // sites 31 and 32 is used. This keeps the copy from landing on the file the
                     // hook will delete.
                     if (currentLoader.getName().equals(newLoaderName)) {
                        newLoaderName = fileName + decryptSite31(site31Index & site31Mask, site31Key) + version + decryptSite32(site32Index, site32Key);
                     }

                     File newLoaderFile = new File(pluginsFolder, newLoaderName);

                     try {
                        // A false return from copyFile and a thrown IOException give different
                        // messages, but neither path deletes a partial copy.
                        if (!FileUtils4.copyFile(target, newLoaderFile)) {
                           ConsoleLogger.warn(decryptSite33(site33Index, site33Key ^ site33KeyMask));
                           return decryptSite34(site34Index, site34Key ^ site34KeyMask);
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                        return decryptSite35(site35Index, site35Key ^ site35KeyMask);
                     }

                     try {
                        // Re-hashes the copy against the server checksum, so a damaged copy is
                        // caught before it is kept.
                        if (!Checksums.DEFAULT.matches(newLoaderFile, expectedChecksum)) {
                           // If the bad copy cannot be deleted now, it is scheduled for deletion
                           // when the JVM exits.
                           if (!newLoaderFile.delete()) {
                              newLoaderFile.deleteOnExit();
                           }

                           ConsoleLogger.warn(decryptSite36(site36Index & site36Mask, site36Key));
                           return decryptSite37(site37Index, site37Key);
                        }
                     } catch (Exception e) {
                        // A failure while verifying is logged, cleaned up like a mismatch, and
                        // returns the same site 37 message.
                        ConsoleLogger.logException(decryptSite38(site38Index, site38Key ^ site38KeyMask), e);
                        if (!newLoaderFile.delete()) {
                           newLoaderFile.deleteOnExit();
                        }

                        return decryptSite37(site37Index, site37Key);
                     }

                     // Captured as an absolute path now, because the hook runs at JVM shutdown.
                     String loaderFile = currentLoader.getAbsolutePath();
                     // Reads a system property named by site 40, lower-cased with Locale.ENGLISH
                     // so the match does not depend on the default locale. It then checks for a
                     // substring from site 39 to decide whether deleteAndRun also executes a
                     // command.
                     boolean runOnExit = System.getProperty(decryptSite40(site40Index & site40Mask, site40Key)).toLowerCase(Locale.ENGLISH).contains(decryptSite39(site39Index, site39Key ^ site39KeyMask));
                     // The thread only runs when the JVM shuts down. Its name is the plugin file
                     // name plus a decrypted suffix.
                     Thread deleteThread = new Thread(() -> {
                        deleteAndRun(loaderFile, runOnExit);
                     }, fileName + decryptSite41(site41Index, site41Key ^ site41KeyMask));
                     // shutdownHookDaemon is 1, so the hook thread is a daemon.
                     deleteThread.setDaemon(shutdownHookDaemon != 0);
                     Runtime.getRuntime().addShutdownHook(deleteThread);
                     // This is the context's own checksum, logged beside the plugin version, as
                     // distinct from the server status value checked above.
                     String checksum = ctx.getChecksum();
                     ConsoleLogger.info(target.getName() + decryptSite42(site42Index, site42Key ^ site42KeyMask) + this.plugin.getVersion() + decryptSite43(site43Index & site43Mask, site43Key) + checksum + decryptSite44(site44Index & site44Mask, site44Key) + version + decryptSite45(site45Index, site45Key) + status.getBuild() + decryptSite46(site46Index & site46Mask, site46Key));
                     // The downloaded file has served its purpose once copied. A failed delete
                     // only logs a warning, and success is still returned.
                     if (target.exists() && !target.delete()) {
                        ConsoleLogger.warn(decryptSite47(site47Index, site47Key));
                     }

                     return null;
                  }
               }
            } else {
               // Neither the active flag nor auto-update is set; the refusal is logged and
               // returned.
               ConsoleLogger.info(decryptSite19(site19Index, FileUpdater.site19Key ^ site19KeyMask));
               return decryptSite20(site20Index & site20Mask, site20Key);
            }
         }
      }
   }

   /**
    * getAndSet makes the check and the claim one atomic step, so only one caller at a time gets
    * past it. That caller's syncFile later clears the flag.
    */
   public void updateAsync(@Nullable Consumer<Boolean> onFinish) {
      // updatingState is 1, so the flag becomes true; the returned previous value tells whether an
      // update was already running.
      if (this.updating.getAndSet(updatingState != 0)) {
         if (onFinish != null) {
            // alreadyUpdatingResult is 1, so the waiting caller gets true without a second
            // download being started.
            onFinish.accept(alreadyUpdatingResult != 0);
         }

      } else {
         // runAsync is 1, so true is passed to the messages runner along with the task that calls
         // syncFile.
         this.plugin.getMessages().run(runAsync != 0, () -> {
            this.syncFile(onFinish);
         });
      }
   }

   /**
    * Starts the same update with no callback, so the outcome appears only in the log.
    */
   public void update() {
      this.updateAsync(null);
   }

   /**
    * The unchecked cast to T erases to Throwable, so any throwable, checked or not, leaves without
    * being declared or wrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Call-site helper for site 0, using cell 0. It supplies the path segment in syncFile's target
    * path. Like the other decryptSite helpers, it links once and then invokes the cached target.
    */
   private static String decryptSite0(int index, long key) {
      // The cell is read first so that linking happens only on the first call. A stored failure is
      // rethrown by get().
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // keep stores the result only if the cell is still empty, so threads that race to link
            // all end up using the same call site.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            // A failed link is stored as the cell value, so every later call rethrows the same
            // LinkageError without retrying.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact requires the target type to be exactly (int, long) String, which is why
         // CallSiteLinkage.site checks the type before the cell is filled.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows the throwable unchanged, keeping exceptions from a(...) such as
         // BadPaddingException as they are.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Resolves the bootstrap method handle once and keeps it in cell 1, shared by all 48 call
    * sites.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            // The lookup asks for a static method of this class with the signature (Lookup,
            // String, MethodType) Object, the signature that c(...) has.
            linked = CallSiteLinkage.keep(1,
                  MethodHandles.lookup().findStatic(FileUpdater.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are converted into the matching LinkageError so that they
            // can be stored and rethrown like other link failures.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      // Throws the stored error if resolving failed; otherwise returns the handle.
      return (MethodHandle) linked.get();
   }

   /**
    * The bootstrap signature. CallSiteLinkage.site passes its three arguments in this order.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The exact type every call site must have, matching a(int, long) and the invokeExact calls.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Site 1, using cell 2. It supplies the warning syncFile logs when the old download cannot be
    * deleted. From here on, site N uses cell N + 1.
    */
   private static String decryptSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 2, using cell 3. It supplies the opening text of the download-failure error, before the
    * status code.
    */
   private static String decryptSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 3, using cell 4. It supplies the text between the status code and the state message in
    * the download-failure error.
    */
   private static String decryptSite3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 4, using cell 5. It supplies the closing text of the download-failure error.
    */
   private static String decryptSite4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 5, using cell 6. It supplies the opening text of the success log, before the elapsed
    * time.
    */
   private static String decryptSite5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 6, using cell 7. It supplies the text between the elapsed time and the checksum in the
    * success log.
    */
   private static String decryptSite6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 7, using cell 8. It supplies the closing text of the success log that includes the
    * checksum.
    */
   private static String decryptSite7(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 8, using cell 9. It supplies the opening text of the success log used when hashing the
    * download fails.
    */
   private static String decryptSite8(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 9, using cell 10. It supplies the closing text of that checksum-free success log.
    */
   private static String decryptSite9(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 10, using cell 11. It supplies the first of the two error lines logged when syncFile
    * catches an exception.
    */
   private static String decryptSite10(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 11, using cell 12. It supplies the prefix of the second error line, which ends with the
    * plugin file name.
    */
   private static String decryptSite11(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 12, using cell 13. It supplies the command prefix that deleteAndRun places before the
    * loader path.
    */
   private static String decryptSite12(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 13, using cell 14. It supplies the message of the RuntimeException thrown when that
    * command cannot be started.
    */
   private static String decryptSite13(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 14, using cell 15. It supplies the log line written when verifyAndInstall is called
    * during an update.
    */
   private static String decryptSite14(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 15, using cell 16. It supplies the message returned in that same case.
    */
   private static String decryptSite15(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 16, using cell 17. It supplies the path segment in verifyAndInstall's target path.
    */
   private static String decryptSite16(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(17, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 17, using cell 18. It supplies the message returned when the downloaded file does not
    * exist.
    */
   private static String decryptSite17(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(18, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 18, using cell 19. It supplies the message returned when the server status has no
    * checksum.
    */
   private static String decryptSite18(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(19, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 19, using cell 20. It supplies the log line written when neither the active flag nor
    * auto-update allows installing.
    */
   private static String decryptSite19(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(20, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 20, using cell 21. It supplies the message returned in that case.
    */
   private static String decryptSite20(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(21, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 21, using cell 22. It supplies the text logged with the exception when hashing the
    * download fails.
    */
   private static String decryptSite21(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(22, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 22, using cell 23. It supplies the message returned after that hashing failure.
    */
   private static String decryptSite22(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(23, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 23, using cell 24. It supplies the opening text of the mismatch log, before the file
    * checksum.
    */
   private static String decryptSite23(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(24, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 24, using cell 25. It supplies the text between the file checksum and the expected
    * checksum.
    */
   private static String decryptSite24(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(25, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 25, using cell 26. It supplies the closing text of the mismatch log.
    */
   private static String decryptSite25(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(26, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 26, using cell 27. It supplies the message returned on a checksum mismatch.
    */
   private static String decryptSite26(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(27, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 27, using cell 28. It supplies the warning logged when the context has no loader file.
    */
   private static String decryptSite27(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(28, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 28, using cell 29. It supplies the message returned when the context has no loader file.
    */
   private static String decryptSite28(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(29, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 29, using cell 30. It supplies the text between the file name and the version in the new
    * loader name.
    */
   private static String decryptSite29(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(30, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 30, using cell 31. It supplies the text after the version in the new loader name.
    */
   private static String decryptSite30(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(31, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 31, using cell 32. It supplies the text between the file name and the version in the
    * alternative name used when the names clash.
    */
   private static String decryptSite31(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(32, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 32, using cell 33. It supplies the text after the version in that alternative name.
    */
   private static String decryptSite32(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(33, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 33, using cell 34. It supplies the warning logged when copyFile returns false.
    */
   private static String decryptSite33(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(34, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 34, using cell 35. It supplies the message returned when copyFile returns false.
    */
   private static String decryptSite34(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(35, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 35, using cell 36. It supplies the message returned when the copy throws an IOException.
    */
   private static String decryptSite35(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(36, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 36, using cell 37. It supplies the warning logged when the copied file fails the
    * checksum check.
    */
   private static String decryptSite36(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(37, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 37, using cell 38. It supplies the message returned both for a copied file that fails
    * the checksum check and for an exception during that check.
    */
   private static String decryptSite37(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(38, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 38, using cell 39. It supplies the text logged with the exception thrown while checking
    * the copy.
    */
   private static String decryptSite38(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(39, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 39, using cell 40. It supplies the substring looked for in the lower-cased system
    * property.
    */
   private static String decryptSite39(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(40, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 40, using cell 41. It supplies the name of the system property that verifyAndInstall
    * reads.
    */
   private static String decryptSite40(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(41, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 41, using cell 42. It supplies the suffix added to the shutdown-hook thread name.
    */
   private static String decryptSite41(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(42, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 42, using cell 43. It supplies the text after the target name and before the plugin
    * version in the install log.
    */
   private static String decryptSite42(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(43, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 43, using cell 44. It supplies the text between the plugin version and the context
    * checksum.
    */
   private static String decryptSite43(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(44);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(44, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 44, using cell 45. It supplies the text between the context checksum and the new
    * version.
    */
   private static String decryptSite44(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(45, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 45, using cell 46. It supplies the text between the new version and the build value.
    */
   private static String decryptSite45(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(46);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(46, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 46, using cell 47. It supplies the closing text of the install log.
    */
   private static String decryptSite46(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(47);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(47, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Site 47, using cell 48, the last cell. It supplies the warning logged when the downloaded
    * file cannot be removed after installing.
    */
   private static String decryptSite47(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(48);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(48, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(48, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each; a failed link is remembered and rethrown.
   private static final class CallSiteLinkage {
      /**
       * 49 cells: cell 0 for site 0, cell 1 for the bootstrap handle, and cells 2 to 48 for sites
       * 1 to 47. A null cell means nothing has been linked there yet.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(49);
      final Object value;
      final LinkageError error;

      /**
       * Exactly one of value and error is meant to be set: a linked object, or the failure to
       * rethrow.
       */
      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet(null, ...) lets only the first result land. Reading the cell back gives the
       * winner, so a thread that lost the race uses the other thread's object instead of its own.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on every access, so a link that failed once fails the
         // same way on each later call.
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals that requested type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // A non-CallSite result throws ClassCastException, which the catch below turns into a
            // BootstrapMethodError.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the requested MethodType. An exact match is required because the
            // callers use invokeExact, which would fail on any other type.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Every other throwable, including the RuntimeException from c(...), is wrapped in
            // BootstrapMethodError, which is a LinkageError and so gets stored in the cell.
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Produces a value from a bootstrap taking a Lookup first. The value is passed through an
       * identity handle of the Class in arguments[2], and that conversion rejects a value of the
       * wrong type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects bootstraps that take fewer than two parameters or whose first parameter is
            // not a Lookup, before invoking anything.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // invoke, unlike invokeExact, converts the bootstrap result to the requested class. A
            // mismatch throws ClassCastException, which is wrapped below.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective lookup failure to the LinkageError the JVM would raise when linking the
       * same thing.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned directly, so the original error type survives.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // Defaults to IncompatibleClassChangeError. The checks below replace it with
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the exception type
         // matches.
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
         // The cause is the inner cause when there is one; otherwise it is the reflective
         // exception itself, so the stack trace keeps the lookup failure.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as FileUpdater.rethrow. The invoked target can throw checked
       * exceptions, and they reach the caller unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
