/*
 * Holds session state fetched from a remote service and answers queries about it from an in-memory
 * map. handleResponse is the only place that writes the map. A usable 200 reply is parsed as JSON,
 * checked by the loader's SignatureVerifier against the loader's payload, and copied into the map.
 * Other status codes and unusable replies update two byte counters through rate-limited logging
 * and scheduleNextCheck, which can clear the verified flag. Getters such as getOr,
 * getServerAddress, isDebug, getRetryCount and isAllowed read the map with fallbacks, while every
 * map key, JSON field name and log text comes from one of decryptString0 to decryptString57. Each
 * of those links lazily to a call site cached in one slot of CallSiteCache.cells, so the static
 * initializer must finish the index, seed and string tables before any of them runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONArray;
import com.prisarel.antibot.lib.json.JSONException;
import com.prisarel.antibot.lib.json.JSONObject;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ServerSessionHandler {
  /**
   * The indexN, indexMaskN, seedN and seedMaskN statics come in sets filled by the static
   * initializer. Each call site combines one set as index & mask and seed ^ mask into the two
   * arguments of one decryptString method.
   */
  private static int index43;
  private static long seedMask24;
  private static int debugDefault;
  private static long seed19;
  private static int onlineWarnIncrement;
  private static int index0;
  private static long seedMask5;
  private static int index49;
  private static int offlineWarnLimit;
  private static int verifiedAfterRetries;
  private static long seed12;
  private static long seed17;
  private static int index18;
  private static int index13;
  private static long seedMask36;
  /**
   * Byte-wide counter advanced by scheduleNextCheck and reset on each 200 reply that gets through
   * every step; because it is a byte, += narrows the result and values past 127 wrap negative.
   */
  private byte retryCounter;
  private static int offlineWarnIncrement;
  private static long seed11;
  private static long seedMask41;
  private static int index15;
  /**
   * Only the 200 branch of handleResponse puts entries here, so every getter returns its fallback
   * until such a reply has been processed.
   */
  private final HashMap<String, Object> cache;
  private static long seed40;
  private static long seed55;
  private static int index52;
  private static long seed32;
  private static int indexMask44;
  private static long seed48;
  private static int verifiedOnSuccess;
  private static int resetRetryCounter;
  private static int index57;
  private static int indexMask2;
  private static int indexMask50;
  private static long seed37;
  private static int index3;
  private static long seed33;
  private static long seed52;
  /**
   * Fallback for the interval option read in scheduleNextCheck; an interval of zero from the
   * options would make the division there throw ArithmeticException.
   */
  private static int defaultInterval;
  private static long seedMask49;
  private static int index37;
  private static int versionServiceId;
  private static int failureThreshold;
  private static int index34;
  private static long seedMask23;
  private static long seed15;
  private static int index4;
  private static int errorWarnIncrement;
  private static long seedMask20;
  private static int indexMask31;
  private static int index36;
  private static long seed2;
  private static long seed3;
  private static long seed14;
  private static int index44;
  private static int underThresholdAllowed;
  private static long seedMask14;
  private static int decryptedCount;
  private static int index30;
  private static int index8;
  private static long seed41;
  private static long seedMask51;
  private static long seed34;
  private static long seedMask7;
  private static long seedMask52;
  private static long seed4;
  private static int index54;
  private static long seed7;
  private static long seed47;
  private static int indexMask27;
  private static long seed30;
  private static long seedMask37;
  private static long seedMask19;
  private static int handledOnSuccess;
  private static int missingCode;
  private static int unavailableWarnIncrement;
  private static long seed42;
  private static int handledOnRefresh;
  private static int index21;
  private static long seed21;
  private static long seedMask25;
  private static long seed23;
  /**
   * Supplies options, the SignatureVerifier snapshot and the payload bytes; handleResponse also
   * asks it to reload, reset its snapshot, verify and refresh.
   */
  private final BootstrapResourceLoader loader;
  private static long seed13;
  private static int index19;
  private static int index9;
  private static int index7;
  /**
   * Byte-wide counter bumped on unusable or non-200 replies, so each warning is logged only when
   * the count passes its limit; reset on a completed 200 reply and compared with failureThreshold
   * in isAllowed.
   */
  private byte failureCount;
  private static int versionMismatchAllowed;
  private static int index26;
  private static long seedMask46;
  private static int index28;
  private static int index35;
  private static long seed31;
  private static long seed29;
  private static long seed43;
  private static int index22;
  private static int errorWarnLimit;
  private static int index55;
  private static long seed54;
  private static int index38;
  private static long seedMask30;
  private static long seed25;
  private static long seed8;
  private static int indexMask32;
  private static long seed6;
  private static int indexMask39;
  private static int index48;
  private static long seed18;
  private static int indexMask56;
  private static long seed35;
  private static int index27;
  private static int indexMask43;
  private static int index51;
  private static int index47;
  private static long seedMask6;
  private static long seedMask48;
  private static int index12;
  private static int indexMask35;
  /**
   * Set true at the end of a completed 200 reply and false when scheduleNextCheck finds
   * retryCounter at or above the configured threshold; getRetryCount uses it to pick which count
   * to return.
   */
  private boolean verified;
  private static int index14;
  /**
   * Written only inside initStrings, where it is XORed with a fixed constant to form the key long.
   */
  private static long keySeed;
  private static int index33;
  private static long seed22;
  private static int maxThresholdFactor;
  private static int index31;
  private static int index24;
  private static long seed5;
  private static int index50;
  private static long seed49;
  private static long seed53;
  private static int unverifiedRetryCount;
  private static int index29;
  private static int index5;
  private static long seed24;
  private static int index53;
  private static long seed39;
  private static long seed50;
  private static long seed36;
  private static long seedMask38;
  /**
   * Memo for a(): a null slot means the string at that index has not been produced yet, and a
   * filled slot is returned without touching the cipher again.
   */
  private static String[] decryptedStrings;
  private static int index46;
  private static int unavailableWarnLimit;
  private static long seed38;
  private static int index32;
  private static int onlineWarnLimit;
  private static long seedMask17;
  private static int index2;
  private static int index23;
  /**
   * Base64 text per index, filled by initStrings and decoded by a() on the first request for that
   * index; its length comes from the same expression as decryptedStrings, so the two arrays line
   * up index for index.
   */
  private static String[] encryptedStrings;
  private static long seed45;
  private static long seed1;
  private static long seed57;
  private static int indexMask18;
  private static int indexMask28;
  private static int defaultRetryCount;
  private static int index45;
  private static int indexMask0;
  private static long seed44;
  private static int index25;
  private static long seed56;
  private static long seed9;
  /**
   * Host object that supplies the server config store, the author, the version string that
   * isAllowed compares, and the numbered service read by getVersion.
   */
  private final PluginHost<?> settings;
  private static int indexMask57;
  private static int debugAllowed;
  private static int initialHandled;
  private static int index6;
  private static long seed51;
  private static int encryptedCount;
  private static int indexMask4;
  private static int index1;
  private static long seed0;
  private static int retryIncrement;
  /**
   * Divided by the configured interval in scheduleNextCheck to get the default failure threshold.
   */
  private static int intervalDividend;
  private static int index10;
  private static long seedMask3;
  private static int index17;
  private static long seed16;
  private static long seed27;
  private static long seedMask45;
  private static long seed10;
  private static int index11;
  private static int index20;
  private static long seedMask16;
  private static long seedMask53;
  private static int indexMask22;
  private static long seed28;
  private static int index39;
  private static long seedMask1;
  /**
   * Start index for copying the response array in handleResponse; Integer.reverse(0) is 0, so
   * every element is copied.
   */
  private static int firstIndex;
  private static long seed46;
  private static long seed20;
  private static int versionMatchAllowed;
  private static long seedMask10;
  private static int indexMask42;
  private static int index42 = Integer.reverse(0);
  private static int index41;
  private static int overThresholdAllowed;
  private static int index56;
  private static int resetFailureCount;
  private static int indexMask54;
  private static long seed26;
  private static int index16;
  private static int index40;

  static {
    // Each x >>> n | x << -n below rotates x right by n mod 32 bits, ~n + 1 equals -n in two's
    // complement, and & ~0 changes nothing. Rotating -1 leaves -1, and Integer.reverse(-1) is also
    // -1, so every indexMask field ends up as all ones and index & indexMask is just the index.
    indexMask42 = -1 >>> 191 | -1 << -191;
    // Long.reverse mirrors the bit order of its argument, so the field holds the bit-reversed form
    // of the literal written here, not the literal itself.
    seed42 = Long.reverse(-6061822127591477197L);
    index44 = 8192 >>> 237 | 8192 << ~237 + 1;
    indexMask44 = Integer.reverse(-1);
    seed44 = Long.reverse(-6061822127591477197L);
    versionServiceId = Integer.reverse(Integer.MIN_VALUE);
    index45 = (16384 >>> 237 | 16384 << -237) & ~0;
    seed45 = Long.reverse(2296858780808163379L);
    seedMask45 = Long.reverse(-5476377146882523136L);
    index46 = Integer.reverse(-1073741824);
    seed46 = Long.reverse(2296858780808163379L);
    seedMask46 = Long.reverse(-5476377146882523136L);
    index47 = Integer.reverse(536870912);
    seed47 = Long.reverse(-6061822127591477197L);
    index56 = Integer.reverse(-1610612736);
    indexMask56 = (-1 >>> 110 | -1 << -110) & ~0;
    seed56 = Long.reverse(-6061822127591477197L);
    // Rotating zero by any distance gives zero, so debugDefault is 0 and isDebug falls back to
    // false when the map has no flag.
    debugDefault = 0 >>> 71 | 0 << ~71 + 1;
    index3 = (402653184 >>> 154 | 402653184 << -154) & ~0;
    seed3 = Long.reverse(2296858780808163379L);
    seedMask3 = Long.reverse(-5476377146882523136L);
    index0 = Integer.reverse(-536870912);
    indexMask0 = -1 >>> 162 | -1 << -162;
    seed0 = Long.reverse(-6061822127591477197L);
    index43 = (128 >>> 228 | 128 << ~228 + 1) & ~0;
    indexMask43 = (-1 >>> 180 | -1 << ~180 + 1) & ~0;
    seed43 = Long.reverse(-6061822127591477197L);
    index54 = Integer.reverse(-1879048192);
    indexMask54 = Integer.reverse(-1);
    seed54 = Long.reverse(-6061822127591477197L);
    index55 = (80 >>> 195 | 80 << ~195 + 1) & ~0;
    seed55 = Long.reverse(-6061822127591477197L);
    index38 = (704 >>> 134 | 704 << -134) & ~0;
    seed38 = Long.reverse(2296858780808163379L);
    seedMask38 = Long.reverse(-5476377146882523136L);
    index39 = Integer.reverse(805306368);
    indexMask39 = -1 >>> 36 | -1 << ~36 + 1;
    seed39 = Long.reverse(-6061822127591477197L);
    index40 = (851968 >>> 144 | 851968 << -144) & ~0;
    seed40 = Long.reverse(-6061822127591477197L);
    index41 = 3670016 >>> 242 | 3670016 << -242;
    seed41 = Long.reverse(2296858780808163379L);
    seedMask41 = Long.reverse(-5476377146882523136L);
    debugAllowed = (16384 >>> 238 | 16384 << -238) & ~0;
    // isAllowed reads only the low bit of this and the neighbouring flag constants, and each
    // decision branch there has its own constant.
    versionMismatchAllowed = Integer.reverse(Integer.MIN_VALUE);
    versionMatchAllowed = 0 >>> 21 | 0 << -21;
    failureThreshold = Integer.reverse(-1073741824);
    overThresholdAllowed = (33554432 >>> 25 | 33554432 << -25) & ~0;
    underThresholdAllowed = Integer.reverse(0);
    index57 = Integer.reverse(-268435456);
    indexMask57 = -1 >>> 49 | -1 << -49;
    seed57 = Long.reverse(-6061822127591477197L);
    defaultRetryCount = (2 >>> 129 | 2 << -129) & ~0;
    unverifiedRetryCount = 268435456 >>> 188 | 268435456 << ~188 + 1;
    index1 = Integer.reverse(134217728);
    seed1 = Long.reverse(2296858780808163379L);
    seedMask1 = Long.reverse(-5476377146882523136L);
    defaultInterval = 240 >>> 65 | 240 << ~65 + 1;
    intervalDividend = Integer.reverse(62914560);
    // Multiplies the default threshold to give the largest cached override that scheduleNextCheck
    // accepts.
    maxThresholdFactor = 65536 >>> 110 | 65536 << ~110 + 1;
    index2 = (-2013265920 >>> 91 | -2013265920 << -91) & ~0;
    indexMask2 = Integer.reverse(-1);
    seed2 = Long.reverse(-6061822127591477197L);
    // A rotation of a nonzero value is never zero, so each scheduleNextCheck call that passes its
    // range test changes retryCounter.
    retryIncrement = Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << -191;
    // Integer.reverse(0) is 0, so scheduleNextCheck sets verified to false once the threshold is
    // met.
    verifiedAfterRetries = Integer.reverse(0);
    index34 = Integer.reverse(1207959552);
    seed34 = Long.reverse(-6061822127591477197L);
    // Each WarnIncrement and WarnLimit pair drives one rate-limited log in handleResponse: the
    // message is written on the call where failureCount, before the increment is added, equals the
    // limit.
    onlineWarnIncrement = 134217728 >>> 187 | 134217728 << -187;
    onlineWarnLimit = Integer.reverse(Integer.MIN_VALUE);
    index35 = (155648 >>> 77 | 155648 << -77) & ~0;
    indexMask35 = Integer.reverse(-1);
    seed35 = Long.reverse(-6061822127591477197L);
    // Printed in place of a status code when the failure path has no responseData to read a code
    // from.
    missingCode = Integer.reverse(0);
    index36 = 5242880 >>> 18 | 5242880 << -18;
    seed36 = Long.reverse(2296858780808163379L);
    seedMask36 = Long.reverse(-5476377146882523136L);
    offlineWarnIncrement = (2097152 >>> 245 | 2097152 << -245) & ~0;
    offlineWarnLimit = Integer.reverse(Integer.MIN_VALUE);
    index37 = 672 >>> 229 | 672 << ~229 + 1;
    seed37 = Long.reverse(2296858780808163379L);
    seedMask37 = Long.reverse(-5476377146882523136L);
    // A rotation of zero, so handled starts at 0 in handleResponse and its finally block calls
    // scheduleNextCheck unless a branch overwrites it.
    initialHandled = (0 >>> 92 | 0 << -92) & ~0;
    index4 = Integer.reverse(1744830464);
    indexMask4 = Integer.reverse(-1);
    seed4 = Long.reverse(-6061822127591477197L);
    index5 = Integer.reverse(-402653184);
    seed5 = Long.reverse(2296858780808163379L);
    seedMask5 = Long.reverse(-5476377146882523136L);
    index6 = Integer.reverse(402653184);
    seed6 = Long.reverse(2296858780808163379L);
    seedMask6 = Long.reverse(-5476377146882523136L);
    index7 = (100 >>> 162 | 100 << -162) & ~0;
    seed7 = Long.reverse(2296858780808163379L);
    seedMask7 = Long.reverse(-5476377146882523136L);
    index8 = Integer.reverse(1476395008);
    seed8 = Long.reverse(-6061822127591477197L);
    index9 = Integer.reverse(-671088640);
    seed9 = Long.reverse(-6061822127591477197L);
    index10 = 7 >>> 222 | 7 << ~222 + 1;
    seed10 = Long.reverse(2296858780808163379L);
    seedMask10 = Long.reverse(-5476377146882523136L);
    index11 = 237568 >>> 45 | 237568 << ~45 + 1;
    seed11 = Long.reverse(-6061822127591477197L);
    index12 = Integer.reverse(2013265920);
    seed12 = Long.reverse(-6061822127591477197L);
    index13 = 4063232 >>> 81 | 4063232 << ~81 + 1;
    seed13 = Long.reverse(-6061822127591477197L);
    firstIndex = Integer.reverse(0);
    index14 = (1073741824 >>> 121 | 1073741824 << -121) & ~0;
    seed14 = Long.reverse(2296858780808163379L);
    seedMask14 = Long.reverse(-5476377146882523136L);
    index15 = 8448 >>> 40 | 8448 << -40;
    seed15 = Long.reverse(-6061822127591477197L);
    index16 = Integer.reverse(1140850688);
    seed16 = Long.reverse(2296858780808163379L);
    seedMask16 = Long.reverse(-5476377146882523136L);
    index17 = Integer.reverse(-1006632960);
    seed17 = Long.reverse(2296858780808163379L);
    seedMask17 = Long.reverse(-5476377146882523136L);
    index18 = Integer.reverse(603979776);
    indexMask18 = Integer.reverse(-1);
    seed18 = Long.reverse(-6061822127591477197L);
    index19 = Integer.reverse(-1543503872);
    seed19 = Long.reverse(2296858780808163379L);
    seedMask19 = Long.reverse(-5476377146882523136L);
    index20 = Integer.reverse(1677721600);
    seed20 = Long.reverse(2296858780808163379L);
    seedMask20 = Long.reverse(-5476377146882523136L);
    index21 = 654311424 >>> 56 | 654311424 << -56;
    seed21 = Long.reverse(-6061822127591477197L);
    index22 = Integer.reverse(335544320);
    indexMask22 = (-1 >>> 183 | -1 << -183) & ~0;
    seed22 = Long.reverse(-6061822127591477197L);
    index23 = 20992 >>> 9 | 20992 << ~9 + 1;
    seed23 = Long.reverse(2296858780808163379L);
    seedMask23 = Long.reverse(-5476377146882523136L);
    index24 = Integer.reverse(1409286144);
    seed24 = Long.reverse(2296858780808163379L);
    seedMask24 = Long.reverse(-5476377146882523136L);
    index25 = Integer.reverse(-738197504);
    seed25 = Long.reverse(2296858780808163379L);
    seedMask25 = Long.reverse(-5476377146882523136L);
    // Both reset values are derived from zero and so are zero; a completed 200 reply sets both
    // counters back to them.
    resetRetryCounter = Integer.reverse(0);
    resetFailureCount = (0 >>> 146 | 0 << -146) & ~0;
    // Integer.reverse of a nonzero value is nonzero, so a completed 200 reply sets verified to
    // true.
    verifiedOnSuccess = Integer.reverse(Integer.MIN_VALUE);
    // handledOnSuccess and handledOnRefresh both come from nonzero inputs through rotation or
    // reversal and are nonzero, which keeps the finally block in handleResponse from calling
    // scheduleNextCheck after a success or a loader refresh.
    handledOnSuccess = (268435456 >>> 156 | 268435456 << -156) & ~0;
    handledOnRefresh = Integer.reverse(Integer.MIN_VALUE);
    unavailableWarnIncrement = Integer.reverse(Integer.MIN_VALUE);
    unavailableWarnLimit = (Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << -159) & ~0;
    index26 = (369098752 >>> 55 | 369098752 << -55) & ~0;
    seed26 = Long.reverse(-6061822127591477197L);
    index27 = Integer.reverse(-1275068416);
    indexMask27 = Integer.reverse(-1);
    seed27 = Long.reverse(-6061822127591477197L);
    errorWarnIncrement = Integer.reverse(Integer.MIN_VALUE);
    errorWarnLimit = (524288 >>> 179 | 524288 << -179) & ~0;
    index28 = Integer.reverse(1946157056);
    indexMask28 = Integer.reverse(-1);
    seed28 = Long.reverse(-6061822127591477197L);
    index29 = (2013265921 >>> 123 | 2013265921 << -123) & ~0;
    seed29 = Long.reverse(-6061822127591477197L);
    index30 = Integer.reverse(201326592);
    seed30 = Long.reverse(2296858780808163379L);
    seedMask30 = Long.reverse(-5476377146882523136L);
    index31 = Integer.reverse(-1946157056);
    indexMask31 = -1 >>> 53 | -1 << ~53 + 1;
    seed31 = Long.reverse(-6061822127591477197L);
    index32 = Integer.reverse(1275068416);
    indexMask32 = (-1 >>> 175 | -1 << -175) & ~0;
    seed32 = Long.reverse(-6061822127591477197L);
    index33 = Integer.reverse(-872415232);
    seed33 = Long.reverse(-6061822127591477197L);
    index48 = (832 >>> 228 | 832 << -228) & ~0;
    seed48 = Long.reverse(2296858780808163379L);
    seedMask48 = Long.reverse(-5476377146882523136L);
    index49 = (222298112 >>> 54 | 222298112 << -54) & ~0;
    seed49 = Long.reverse(2296858780808163379L);
    seedMask49 = Long.reverse(-5476377146882523136L);
    index50 = Integer.reverse(1811939328);
    indexMask50 = Integer.reverse(-1);
    seed50 = Long.reverse(-6061822127591477197L);
    index51 = (-1207959551 >>> 155 | -1207959551 << -155) & ~0;
    seed51 = Long.reverse(2296858780808163379L);
    seedMask51 = Long.reverse(-5476377146882523136L);
    index52 = Integer.reverse(469762048);
    seed52 = Long.reverse(2296858780808163379L);
    seedMask52 = Long.reverse(-5476377146882523136L);
    index53 = Integer.reverse(-1677721600);
    seed53 = Long.reverse(2296858780808163379L);
    seedMask53 = Long.reverse(-5476377146882523136L);
    // decryptedCount and encryptedCount come from the same expression, so both tables get one
    // length; initStrings writes indices up to 57, which this length has to cover.
    decryptedCount = Integer.reverse(1543503872);
    encryptedCount = Integer.reverse(1543503872);
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    // Must run after both arrays exist because it writes into encryptedStrings; a non-Error
    // throwable it rethrows leaves the static initializer as ExceptionInInitializerError and the
    // class then fails to initialize for later users.
    initStrings();
  }
  
  // Links each call site to the string decoder, which is looked up by its name "a"
  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // The found handle is adapted with asType to the requested type, so the MutableCallSite's
      // type equals type, which is exactly what CallSiteCache.bind checks afterwards; the method
      // descriptor is parsed with this class's loader.
      return new MutableCallSite(lookup
          .findStatic(ServerSessionHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), 
            MethodType.fromMethodDescriptorString(
              MessageCatalogP.resolve("", 
                (byte)57, 69), ServerSessionHandler.class
                .getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or descriptor failure is rethrown with the requested name and type in the
      // message; when called through CallSiteCache.bind, this RuntimeException arrives wrapped in
      // a BootstrapMethodError.
      throw new RuntimeException(
          MessageCatalogL.unmask("", 
            (byte)57, 67) + name + DescriptorStringDecoder.unmask("", 
            (byte)57, 67) + type
          .toString(), e);
    } 
  }
  
  /**
   * Reports the flag that a completed 200 reply sets and scheduleNextCheck clears.
   */
  public boolean isVerified() { return this.verified; }
  
  /**
   * Returns null until a 200 reply has stored a value under this key, and throws
   * ClassCastException if the stored value is not a String.
   */
  @Nullable
  public String getSessionKey() { return (String)this.cache.get(decryptString0(index0 & indexMask0, seed0)); }
  
  // Counts failed checks and drops the verified state once the configured limit is reached
  private void scheduleNextCheck() {
    // The interval comes from the loader's options and falls back to defaultInterval; a value of
    // zero makes the division on the next line throw ArithmeticException.
    int interval = this.loader.getOptions().get(decryptString1(index1, seed1 ^ seedMask1), Integer.valueOf(defaultInterval)).intValue();
    // For example, if intervalDividend were 3600 and the interval 60, threshold is 60; with a
    // maxThresholdFactor of 4, maxThreshold is 240.
    int threshold = intervalDividend / interval;
    int maxThreshold = threshold * maxThresholdFactor;
    // A cached override read through getOr wins when present; the intValue call means a cached
    // value that is not an Integer throws ClassCastException here.
    int configured = getOr(decryptString2(index2 & indexMask2, seed2), Integer.valueOf(threshold)).intValue();
    // Out-of-range overrides fall back to the computed threshold: continuing the example, 300 or
    // -1 become 60, while 0 and 240 are kept.
    if (configured < 0 || configured > maxThreshold)
      configured = threshold; 
    // The first test stops counting once retryCounter has passed configured, so the counter ends
    // at most one step beyond it. The second test runs only after the increment and clears
    // verified whenever the new count is at or above configured. With configured 2 and a step of
    // 1: 0 to 1 keeps verified, 1 to 2 and 2 to 3 clear it, and at 3 nothing changes.
    if (this.retryCounter <= configured && (this.retryCounter += retryIncrement) >= configured)
      this.verified = (verifiedAfterRetries != 0); 
  }
  
  /**
   * Starts with an empty map, zeroed counters and verified false (Java field defaults), so the
   * getters and isAllowed give their fallback answers until handleResponse has run.
   */
  public ServerSessionHandler(PluginHost<?> settings, BootstrapResourceLoader loader) {
    this.cache = new HashMap<>();
    this.settings = settings;
    this.loader = loader;
  }
  
  /**
   * Cached string that isAllowed compares with the host's version string; null before a 200 reply
   * stores it.
   */
  @Nullable
  public String getSessionId() { return (String)this.cache.get(decryptString3(index3, seed3 ^ seedMask3)); }
  
  /**
   * Applies one server reply. An unusable reply takes the failure path; otherwise the status code
   * picks a branch. A 200 reply replaces the map and resets the counters, 401 and 403 go on to a
   * loader verify and refresh, and 503 or any other code only counts failures.
   */
  public void handleResponse(ResponseData responseData) {
    // A reply is usable only if it is non-null, flagged and has text; the tests short-circuit, so
    // isFlagged and getText are never called on null.
    if (responseData == null || !responseData.isFlagged() || responseData.getText() == null) {
      try {
        // A second request through ArchiveWriter picks which of two failure messages applies: a
        // flagged result logs the one that carries the status code, otherwise the shorter one.
        if (ArchiveWriter.getInstance().request(decryptString34(index34, seed34)).isFlagged()) {
          // Unless ConfigStore.isSecondFlag() is set, the log is rate limited: failureCount is
          // bumped and the method returns early except on the call where the count before the bump
          // equals onlineWarnLimit. When the flag is set, every failure is logged and the count is
          // left alone.
          if (!ConfigStore.isSecondFlag()) {
            byte previous = this.failureCount;
            // The byte cast keeps failureCount within -128 to 127, so repeated bumps wrap around
            // instead of growing without bound.
            this.failureCount = (byte)(previous + onlineWarnIncrement);
            if (previous != onlineWarnLimit)
              return; 
          } 
          // responseData may be null on this path, so missingCode is printed in place of a status
          // code.
          Logger2.error(decryptString35(index35 & indexMask35, seed35) + (
              (responseData != null) ? responseData.getCode() : missingCode) + decryptString36(index36, seed36 ^ seedMask36));
        } else {
          // Same rate limiting as the branch above, with its own increment and limit fields.
          if (!ConfigStore.isSecondFlag()) {
            byte previous = this.failureCount;
            this.failureCount = (byte)(previous + offlineWarnIncrement);
            if (previous != offlineWarnLimit)
              return; 
          } 
          Logger2.error(decryptString37(index37, seed37 ^ seedMask37));
        } 
      } finally {
        // Runs after the early returns above and also when the ArchiveWriter request throws, so
        // every failure-path call advances retryCounter.
        scheduleNextCheck();
      } 
      // Stops here so the status-code switch below never sees an unusable reply.
      return;
    } 
    // handled decides, in the outer finally block, whether scheduleNextCheck runs; it stays zero
    // unless the 200 branch completes or the loader refreshes.
    int handled = initialHandled;
    int code = responseData.getCode();
    try {
      switch (code) {
        case 200:
          String responseBody = responseData.getText();
          // Parsing happens before cache.clear, so a body that is not valid JSON leaves the
          // previous map intact and goes to the JSONException handler.
          JSONObject jsonResponse = new JSONObject(responseBody);
          // From here on the old map is gone: if the signature check fails or a later step throws,
          // the map holds only what was put before that point.
          this.cache.clear();
          this.cache.put(decryptString4(index4 & indexMask4, seed4), jsonResponse.getString(decryptString5(index5, seed5 ^ seedMask5)));
          // A missing snapshot counts as a failure: the IllegalStateException is logged by the
          // generic Exception handler, and because handled is still zero the finally block calls
          // scheduleNextCheck.
          SignatureVerifier verifier = this.loader.getSnapshot();
          if (verifier == null)
            throw new IllegalStateException(); 
          byte[] payload = this.loader.getPayload();
          // The verifier sees the parsed object, the raw body and the loader's payload; a
          // rejection returns with handled still zero, so it is counted like any other failure.
          if (!verifier.verify(jsonResponse, responseBody, payload))
            return; 
          FileStore configWriter = this.settings.getServerConfig().getStore();
          byte[] configReading = configWriter.getBytes(decryptString6(index6, seed6 ^ seedMask6));
          // The payload is written to the server config store only when the stored copy is missing
          // or differs byte for byte. A timestamp entry serialized from System.currentTimeMillis
          // is written with it, so an identical payload causes no save.
          if (configReading == null || !Arrays.equals(payload, configReading)) {
            configWriter.setBytes(decryptString7(index7, seed7 ^ seedMask7), payload);
            configWriter.edit(decryptString8(index8, seed8), 
                StringCrypto.serialize(output -> output.writeLong(System.currentTimeMillis())));
            configWriter.save();
          } 
          // The optional object's entries are copied under a prefixed key. getRetryCount is
          // checked after the copy, so it sees any value just copied, while verified still holds
          // its value from before this reply; a count of zero makes the loader reload.
          if (jsonResponse.has(decryptString9(index9, seed9))) {
            JSONObject extraValues = jsonResponse.getJSONObject(decryptString10(index10, seed10 ^ seedMask10));
            for (String key : (Set<String>)extraValues.keySet())
              this.cache.put(decryptString11(index11, seed11) + key, extraValues
                  .get(key)); 
            if (getRetryCount() == 0)
              this.loader.reload(); 
          } 
          if (jsonResponse.has(decryptString12(index12, seed12))) {
            JSONArray entries = jsonResponse.getJSONArray(decryptString13(index13, seed13));
            // The array length fixes the size of the prefixed array, and each element gets the
            // same prefix before the whole array is stored as a List.
            String[] prefixed = new String[entries.length()];
            for (int i = firstIndex; i < entries.length(); i++)
              prefixed[i] = decryptString14(index14, seed14 ^ seedMask14) + entries.getString(i); 
            this.cache.put(decryptString15(index15, seed15), ArrayUtil.toList(prefixed));
          } 
          // This lookup has no has() test in front of it, unlike the optional blocks before and
          // after it.
          JSONObject settingsObject = jsonResponse.getJSONObject(decryptString16(index16, seed16 ^ seedMask16));
          // The boolean is put into the map only when the settings object has the tested field;
          // getBoolean's result is stored boxed as a Boolean.
          if (settingsObject.has(decryptString17(index17, seed17 ^ seedMask17)))
            this.cache.put(decryptString18(index18 & indexMask18, seed18), settingsObject
                .getBoolean(decryptString19(index19, seed19 ^ seedMask19))); 
          // Every key of this object is copied with its prefix; getOr finds these entries only if
          // that prefix matches the one getOr adds.
          JSONObject valuesObject = settingsObject.getJSONObject(decryptString20(index20, seed20 ^ seedMask20));
          for (String key : (Set<String>)valuesObject.keySet())
            this.cache.put(decryptString21(index21, seed21) + key, 
                valuesObject.get(key)); 
          if (settingsObject.has(decryptString22(index22 & indexMask22, seed22))) {
            JSONObject optionalValues = settingsObject.getJSONObject(decryptString23(index23, seed23 ^ seedMask23));
            for (String key : (Set<String>)optionalValues.keySet())
              this.cache.put(decryptString24(index24, seed24 ^ seedMask24) + key, optionalValues
                  .get(key)); 
          } 
          // A positive retryCounter means earlier checks failed, so the recovery is logged once
          // before the counters are reset.
          if (this.retryCounter > 0)
            Logger2.info(decryptString25(index25, seed25 ^ seedMask25)); 
          // These resets run only after every copy above has succeeded; an exception earlier skips
          // them and leaves the counters and verified unchanged.
          this.retryCounter = (byte)resetRetryCounter;
          this.failureCount = (byte)resetFailureCount;
          this.verified = (verifiedOnSuccess != 0);
          // A nonzero handled keeps the finally block from calling scheduleNextCheck after the
          // return below.
          handled = handledOnSuccess;
          return;
        // 401 discards the loader's snapshot and then, like 403, breaks out to the
        // verify-and-refresh step after the switch.
        case 401:
          this.loader.resetSnapshot();
          break;
        case 403:
          break;
        // 503 uses its own rate-limit fields and is logged as a warning rather than an error.
        case 503:
          if (!ConfigStore.isSecondFlag()) {
            byte previous = this.failureCount;
            this.failureCount = (byte)(previous + unavailableWarnIncrement);
            if (previous != unavailableWarnLimit)
              return; 
          } 
          Logger2.warn(decryptString26(index26, seed26) + code + decryptString27(index27 & indexMask27, seed27));
          return;
        // Any other status code follows the same rate-limited pattern and is logged as an error
        // with the code.
        default:
          if (!ConfigStore.isSecondFlag()) {
            byte previous = this.failureCount;
            this.failureCount = (byte)(previous + errorWarnIncrement);
            if (previous != errorWarnLimit)
              return; 
          } 
          Logger2.error(decryptString28(index28 & indexMask28, seed28) + code + decryptString29(index29, seed29));
          return;
      } 
      // Reached only from 401 and 403; a successful verify triggers a refresh and marks the reply
      // handled, otherwise scheduleNextCheck runs in the finally block.
      if (this.loader.verify()) {
        this.loader.refresh();
        handled = handledOnRefresh;
      } 
    } catch (JSONException e) {
      // JSONException is caught before the broader Exception, so parse and lookup errors get a
      // message that carries the status code and the exception's localized text.
      Logger2.error(decryptString30(index30, seed30 ^ seedMask30) + code + decryptString31(index31 & indexMask31, seed31) + e
          .getLocalizedMessage() + decryptString32(index32 & indexMask32, seed32));
    } catch (Exception e) {
      Logger2.logException(decryptString33(index33, seed33), e);
    } finally {
      // Runs on every exit, including the returns inside the switch. With handled still zero
      // (failed signature check, 503, other codes, exceptions, or a 401 or 403 whose verify
      // fails), scheduleNextCheck advances the failure counting.
      if (handled == 0)
        scheduleNextCheck(); 
    } 
  }
  
  public String getServerAddress() {
    // HashMap.getOrDefault returns a stored null as is, which is why null is tested along with
    // empty. In either case the address is built from fixed pieces, the host's author and the key
    // of the current LoadMode from getState.
    String serverAddress = (String)this.cache.getOrDefault(decryptString38(index38, seed38 ^ seedMask38), decryptString39(index39 & indexMask39, seed39));
    if (serverAddress == null || serverAddress.isEmpty()) {
      LoadMode mode = getState();
      serverAddress = decryptString40(index40, seed40) + this.settings.getAuthor() + decryptString41(index41, seed41 ^ seedMask41) + mode.getKey();
    } 
    return serverAddress;
  }
  
  /**
   * Looks up key with a fixed prefix added, so callers pass unprefixed names. The cast to T is
   * unchecked: a value of another type is returned as is and fails with ClassCastException only
   * where the caller uses it, as with the intValue call in scheduleNextCheck.
   */
  public <T> T getOr(String key, T defaultValue) {
    Object value = this.cache.get(decryptString42(index42 & indexMask42, seed42) + key);
    return (value != null) ? (T)value : defaultValue;
  }
  
  /**
   * Decision order: debug mode answers first. Otherwise a cached session id decides by whether it
   * equals the host's version string, and without one failureCount compared with failureThreshold
   * decides. Each outcome is the low bit of its own static constant.
   */
  public boolean isAllowed() {
    if (isDebug())
      return (debugAllowed != 0); 
    String version = getSessionId();
    return (version != null) ? (
      !this.settings.getVersion().equals(version) ? ((versionMismatchAllowed & 0x1) != 0) : (
      (versionMatchAllowed & 0x1) != 0)) : ((this.failureCount >= failureThreshold) ? (
      (overThresholdAllowed & 0x1) != 0) : 
      ((underThresholdAllowed & 0x1) != 0));
  }
  
  /**
   * Same as getOr with a null fallback, so an absent key gives null.
   */
  @Nullable
  public <T> T get(String key) { return (T)getOr(key, null); }
  
  /**
   * Called once, at the end of the static initializer; it prepares a cipher from keySeed and fills
   * the encryptedStrings table.
   */
  private static void initStrings() {
    try {
      keySeed = -3743209777587025928L;
      // The key long is keySeed XORed with a fixed constant.
      long key = (keySeed ^ 0xE7CA093D9948E386L);
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, 
            StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, 
            StandardCharsets.UTF_8));
      // The key long is split big-endian into eight bytes. Byte 0 is the top eight bits, and for i
      // from 1 to 7, shifting left by 8*i and then right by 56 leaves byte i; for
      // 0x0102030405060708 this gives 01 02 03 04 05 06 07 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(key << i * 8L >>> 56L); 
      // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes the first eight bytes of the array as
      // the key.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int passes = 1;
      for (int i = 0; i < passes; i++) {
        switch (i) {
          case 0:
            // Fills each slot from 0 to 57 with one helper call per slot, in index order, before
            // any string lookup can run.
            encryptedStrings[0] = MessageCatalogL.restore("", 
                (byte)80, 70);
            encryptedStrings[1] = MessageCatalogA.resolve("", 
                (byte)80, 69);
            encryptedStrings[2] = StringDecoderA.resolve("", 
                (byte)80, 69);
            encryptedStrings[3] = MessageCatalogS.resolve("", 
                (byte)80, 69);
            encryptedStrings[4] = StringDecoderG.unmask("", 
                (byte)80, 67);
            encryptedStrings[5] = ErrorMessageDecoder.decode("", 
                (byte)80, 65);
            encryptedStrings[6] = MessageCatalogJ.decode("", 
                (byte)80, 65);
            encryptedStrings[7] = MessageCatalogE.decode("", 
                (byte)80, 65);
            encryptedStrings[8] = MessageCatalogU.unmask("", 
                (byte)80, 67);
            encryptedStrings[9] = StringDecoderTwo.resolve("", 
                (byte)80, 69);
            encryptedStrings[10] = StringDecoderEleven.restore("", 
                (byte)80, 70);
            encryptedStrings[11] = MessageCatalogF.unmask("", 
                (byte)80, 67);
            encryptedStrings[12] = MessageCatalogJ.decode("", 
                (byte)80, 65);
            encryptedStrings[13] = MessageCatalogV.unmask("", 
                (byte)80, 67);
            encryptedStrings[14] = StringDecoderG.unwrap("", 
                (byte)80, 68);
            encryptedStrings[15] = MessageCatalogP.decrypt("", 
                (byte)80, 66);
            encryptedStrings[16] = ErrorMessageDecoder.decode("", 
                (byte)80, 65);
            encryptedStrings[17] = ExceptionMessages.resolve("", 
                (byte)80, 69);
            encryptedStrings[18] = MessageCatalogP.resolve("", 
                (byte)80, 69);
            encryptedStrings[19] = MessageCatalogT.decrypt("", 
                (byte)80, 66);
            encryptedStrings[20] = MessageCatalogN.restore("", 
                (byte)80, 70);
            encryptedStrings[21] = MessageCatalogA.decode("", 
                (byte)80, 65);
            encryptedStrings[22] = MessageCatalogA.restore("", 
                (byte)80, 70);
            encryptedStrings[23] = DescriptorStringDecoder.restore("", 
                (byte)80, 70);
            encryptedStrings[24] = MessageCatalogU.unmask("", 
                (byte)80, 67);
            encryptedStrings[25] = StringDecoder08.unmask("", 
                (byte)80, 67);
            encryptedStrings[26] = MessageCatalogV.unmask("", 
                (byte)80, 67);
            encryptedStrings[27] = DescriptorCatalog.decrypt("", 
                (byte)80, 66);
            encryptedStrings[28] = MessageCatalogC.restore("", 
                (byte)80, 70);
            encryptedStrings[29] = MessageCatalogT.unmask("", 
                (byte)80, 67);
            encryptedStrings[30] = StringDecoder08.resolve("", 
                (byte)80, 69);
            encryptedStrings[31] = MessageCatalogF.resolve("", 
                (byte)80, 69);
            encryptedStrings[32] = DescriptorCatalog.unmask("", 
                (byte)80, 67);
            encryptedStrings[33] = MessageCatalogL.restore("", 
                (byte)80, 70);
            encryptedStrings[34] = MessageCatalogM.decode("", 
                (byte)80, 65);
            encryptedStrings[35] = DescriptorCatalog.unmask("", 
                (byte)80, 67);
            encryptedStrings[36] = MessageCatalogO.unwrap("", 
                (byte)80, 68);
            encryptedStrings[37] = DescriptorCatalog.unmask("", 
                (byte)80, 67);
            encryptedStrings[38] = StringDecoderTwo.resolve("", 
                (byte)80, 69);
            encryptedStrings[39] = MessageCatalogM.resolve("", 
                (byte)80, 69);
            encryptedStrings[40] = MessageCatalogR.resolve("", 
                (byte)80, 69);
            encryptedStrings[41] = StringDecoderD.decode("", 
                (byte)80, 65);
            encryptedStrings[42] = MessageCatalogQ.unmask("", 
                (byte)80, 67);
            encryptedStrings[43] = MessageCatalogM.decode("", 
                (byte)80, 65);
            encryptedStrings[44] = MessageCatalogC.resolve("", 
                (byte)80, 69);
            encryptedStrings[45] = StringDecoder09.unmask("", 
                (byte)80, 67);
            encryptedStrings[46] = StringDecoder08.unmask("", 
                (byte)80, 67);
            encryptedStrings[47] = MessageCatalogQ.restore("", 
                (byte)80, 70);
            encryptedStrings[48] = MessageCatalogR.restore("", 
                (byte)80, 70);
            encryptedStrings[49] = MessageCatalogL.resolve("", 
                (byte)80, 69);
            encryptedStrings[50] = StringDecoder08.decode("", 
                (byte)80, 65);
            encryptedStrings[51] = StringDecoderA.restore("", 
                (byte)80, 70);
            encryptedStrings[52] = MessageCatalogG.unwrap("", 
                (byte)80, 68);
            encryptedStrings[53] = MessageCatalogT.unwrap("", 
                (byte)80, 68);
            encryptedStrings[54] = MessageCatalogE.unwrap("", 
                (byte)80, 68);
            encryptedStrings[55] = DescriptorCatalog.unmask("", 
                (byte)80, 67);
            encryptedStrings[56] = StringDecoderEleven.decode("", 
                (byte)80, 65);
            encryptedStrings[57] = ExceptionMessages.decode("", 
                (byte)80, 65);
            continue;
          case 1:
            encryptedStrings[0] = StringDecoderTwo.unwrap("", 
                (byte)80, 68);
            encryptedStrings[1] = MessageCatalogP.decrypt("", 
                (byte)80, 66);
            encryptedStrings[2] = ExceptionMessages.unmask("", 
                (byte)80, 67);
            encryptedStrings[3] = MessageCatalogO.unmask("", 
                (byte)80, 67);
            encryptedStrings[4] = MessageCatalogJ.decrypt("", 
                (byte)80, 66);
            encryptedStrings[5] = MessageCatalogB.restore("", 
                (byte)80, 70);
            encryptedStrings[6] = MessageCatalogC.unmask("", 
                (byte)80, 67);
            encryptedStrings[7] = MessageCatalogB.decode("", 
                (byte)80, 65);
            encryptedStrings[8] = MessageCatalogA.unwrap("", 
                (byte)80, 68);
            encryptedStrings[9] = MessageCatalogN.unmask("", 
                (byte)80, 67);
            encryptedStrings[10] = ExceptionMessages.decode("", 
                (byte)80, 65);
            encryptedStrings[11] = MessageCatalogT.unwrap("", 
                (byte)80, 68);
            encryptedStrings[12] = StringDecoderG.unwrap("", 
                (byte)80, 68);
            encryptedStrings[13] = MessageCatalogT.unwrap("", 
                (byte)80, 68);
            encryptedStrings[14] = MessageCatalogM.decode("", 
                (byte)80, 65);
            encryptedStrings[15] = MessageCatalogC.unmask("", 
                (byte)80, 67);
            encryptedStrings[16] = ErrorMessageDecoder.resolve("", 
                (byte)80, 69);
            encryptedStrings[17] = ExceptionMessages.decode("", 
                (byte)80, 65);
            encryptedStrings[18] = MessageCatalogV.unwrap("", 
                (byte)80, 68);
            encryptedStrings[19] = MessageCatalogR.restore("", 
                (byte)80, 70);
            encryptedStrings[20] = MessageCatalogE.decrypt("", 
                (byte)80, 66);
            encryptedStrings[21] = MessageCatalogF.restore("", 
                (byte)80, 70);
            encryptedStrings[22] = MessageCatalogT.decode("", 
                (byte)80, 65);
            encryptedStrings[23] = MessageCatalogR.decrypt("", 
                (byte)80, 66);
            encryptedStrings[24] = MessageCatalogO.resolve("", 
                (byte)80, 69);
            encryptedStrings[25] = DescriptorStringDecoder.unwrap("", 
                (byte)80, 68);
            encryptedStrings[26] = MessageCatalogT.decode("", 
                (byte)80, 65);
            encryptedStrings[27] = StringDecoder08.unmask("", 
                (byte)80, 67);
            encryptedStrings[28] = MessageCatalogN.decrypt("", 
                (byte)80, 66);
            encryptedStrings[29] = StringDecoderE.unmask("", 
                (byte)80, 67);
            encryptedStrings[30] = MessageCatalogC.unwrap("", 
                (byte)80, 68);
            encryptedStrings[31] = StringDecoderG.decrypt("", 
                (byte)80, 66);
            encryptedStrings[32] = MessageCatalogO.resolve("", 
                (byte)80, 69);
            encryptedStrings[33] = StringDecoder08.unwrap("", 
                (byte)80, 68);
            encryptedStrings[34] = MessageCatalogN.unmask("", 
                (byte)80, 67);
            encryptedStrings[35] = MessageCatalogU.decrypt("", 
                (byte)80, 66);
            encryptedStrings[36] = StringDecoderTwo.unwrap("", 
                (byte)80, 68);
            encryptedStrings[37] = DescriptorStringDecoder.unwrap("", 
                (byte)80, 68);
            encryptedStrings[38] = MessageCatalogQ.resolve("", 
                (byte)80, 69);
            encryptedStrings[39] = MessageCatalogR.resolve("", 
                (byte)80, 69);
            encryptedStrings[40] = MessageCatalogQ.decode("", 
                (byte)80, 65);
            encryptedStrings[41] = MessageCatalogC.resolve("", 
                (byte)80, 69);
            encryptedStrings[42] = StringDecoderA.decode("", 
                (byte)80, 65);
            encryptedStrings[43] = DescriptorCatalog.restore("", 
                (byte)80, 70);
            encryptedStrings[44] = MessageCatalogU.unmask("", 
                (byte)80, 67);
            encryptedStrings[45] = MessageCatalogM.decode("", 
                (byte)80, 65);
            encryptedStrings[46] = MessageCatalogB.unwrap("", 
                (byte)80, 68);
            encryptedStrings[47] = MessageCatalogS.restore("", 
                (byte)80, 70);
            encryptedStrings[48] = MessageCatalogN.decrypt("", 
                (byte)80, 66);
            encryptedStrings[49] = MessageCatalogR.decode("", 
                (byte)80, 65);
            encryptedStrings[50] = StringDecoder09.decode("", 
                (byte)80, 65);
            encryptedStrings[51] = StringDecoderA.decrypt("", 
                (byte)80, 66);
            encryptedStrings[52] = MessageCatalogM.decrypt("", 
                (byte)80, 66);
            encryptedStrings[53] = MessageCatalogP.decode("", 
                (byte)80, 65);
            encryptedStrings[54] = MessageCatalogS.unwrap("", 
                (byte)80, 68);
            encryptedStrings[55] = MessageCatalogM.decode("", 
                (byte)80, 65);
            encryptedStrings[56] = DescriptorStringDecoder.restore("", 
                (byte)80, 70);
            encryptedStrings[57] = MessageCatalogL.decode("", 
                (byte)80, 65);
            continue;
          case 2:
            encryptedStrings[0] = MessageCatalogG.unwrap("", 
                (byte)80, 68);
            continue;
          case 4:
            encryptedStrings[0] = MessageCatalogF.restore("", 
                (byte)80, 70);
            continue;
          default:
            continue;
        } 
      } 
    } catch (Throwable thrown) {
      // sneakyThrow rethrows the original throwable unchanged even when it is checked, so the
      // caller of the static initializer sees the real exception type.
      throw sneakyThrow(thrown);
    } 
  }
  
  /**
   * Reads an Integer ordinal from the map and maps it back with LoadMode.byOrdinal, falling back
   * to the ordinal of LoadMode.DEFAULT; a stored value that is not an Integer throws
   * ClassCastException.
   */
  public LoadMode getState() { return LoadMode.byOrdinal(((Integer)this.cache.getOrDefault(decryptString43(index43 & indexMask43, seed43), 
          Integer.valueOf(LoadMode.DEFAULT.ordinal()))).intValue()); }
  
  /**
   * Returns the cached list or defaultValue; the raw cast means the element types are not checked.
   */
  public List<String> getList(List<String> defaultValue) { return (List)this.cache.getOrDefault(decryptString44(index44 & indexMask44, seed44), defaultValue); }
  
  /**
   * Joins a cached name (or its fallback), a fixed string and getVersion(), whose Integer is
   * appended as decimal text.
   */
  public String buildStatusLine() { return this.cache.getOrDefault(decryptString45(index45, seed45 ^ seedMask45), decryptString46(index46, seed46 ^ seedMask46)) + decryptString47(index47, seed47) + getVersion(); }
  
  /**
   * Lists the map, the loader, verified, failureCount and retryCounter between fixed labels;
   * printing the whole map includes every value copied from the last reply.
   */
  @Override
  public String toString() { return decryptString48(index48, seed48 ^ seedMask48) + this.cache + decryptString49(index49, seed49 ^ seedMask49) + this.loader
      + decryptString50(index50 & indexMask50, seed50) + isVerified() + decryptString51(index51, seed51 ^ seedMask51) + this.failureCount + decryptString52(index52, seed52 ^ seedMask52) + this.retryCounter + decryptString53(index53, seed53 ^ seedMask53); }
  
  /**
   * On the first call for an index it builds an eight-byte key from seed XORed with two constants,
   * decrypts the Base64 text in encryptedStrings[index] and memoizes the UTF-8 result in
   * decryptedStrings. Later calls return the memo and ignore seed. Crypto failures surface as the
   * declared checked exceptions, and an index outside the tables throws
   * ArrayIndexOutOfBoundsException.
   */
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = (seed ^ 0x2DL ^ 0xE7CA093D9948E386L);
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, 
              StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, 
              StandardCharsets.UTF_8));
      } catch (Exception e) {
        // A failed cipher or key-factory lookup becomes a RuntimeException with a fixed message.
        throw new RuntimeException(
            MessageCatalogM.unwrap("", 
              (byte)64, 68));
      } 
      byte[] keyBytes = new byte[8];
      // Same big-endian split of the key long into eight bytes as in initStrings.
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(key << i * 8L >>> 56L); 
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Base64 decoding happens before decryption. The slot is written before returning, so a
      // later call for the same index skips the cipher; two threads making a first call at the
      // same time may each decrypt and write it.
      decryptedStrings[index] = new String(
          cipher.doFinal(
            Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    } 
    return decryptedStrings[index];
  }
  
  /**
   * Cached name or a fixed fallback; getOrDefault returns a stored null as is.
   */
  public String getServerName() { return (String)this.cache.getOrDefault(decryptString54(index54 & indexMask54, seed54), decryptString55(index55, seed55)); }
  
  /**
   * Unboxes the cached Boolean, so a stored value of another type throws ClassCastException; with
   * no entry the answer is false because debugDefault is zero.
   */
  public boolean isDebug() { return ((Boolean)this.cache.getOrDefault(decryptString56(index56 & indexMask56, seed56), (debugDefault != 0))).booleanValue(); }
  
  /**
   * When verified, returns the cached count or defaultRetryCount; when not verified, returns
   * unverifiedRetryCount whatever the map holds. handleResponse calls this to decide whether the
   * loader reloads.
   */
  int getRetryCount() { return this.verified ? ((Integer)this.cache.getOrDefault(decryptString57(index57 & indexMask57, seed57), Integer.valueOf(defaultRetryCount))).intValue() : unverifiedRetryCount; }
  
  /**
   * The host service chosen by versionServiceId is cast to Integer and unboxed, so a null or
   * non-Integer service throws.
   */
  public int getVersion() { return ((Integer)this.settings.getService(versionServiceId)).intValue(); }
  
  /**
   * The unchecked cast to T, inferred as RuntimeException at the call site, lets a checked
   * throwable escape without a throws clause. It never returns normally, and callers write throw
   * sneakyThrow(...) only so the compiler sees the block end in a throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T { throw (T)throwable; }
  
  /**
   * Returns the String from the call site in CallSiteCache cell 0, used by getSessionKey. On first
   * use it invokes the handle from bootstrapHandle with a fresh Lookup and the (int, long) String
   * type. keep stores either the site or the LinkageError, and the first stored entry wins if
   * threads race. get() rethrows a stored error on every call, so a failed link is never retried.
   * invokeExact needs the exact (int, long) String shape, which bind has already checked against
   * the site's target.
   */
  private static String decryptString0(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(0, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(0, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Resolves and caches in cell 1 the static handle with bootstrapType's shape. Reflective
   * failures are turned into matching LinkageErrors by CallSiteCache.failure, and get() throws a
   * cached failure on every later call.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(1, 
            MethodHandles.lookup().findStatic(ServerSessionHandler.class, "", bootstrapType()), 
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(1, null, error);
      } 
    } 
    return (MethodHandle)linked.get();
  }
  
  /**
   * (Lookup, String, MethodType) returning Object, the same shape as bootstrapCallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, types);
  }
  
  /**
   * (int, long) returning String; bind compares each linked site's target type with this, and the
   * invokeExact calls in the decryptString methods rely on that match.
   */
  private static MethodType decryptType() {
    Class<?>[] types = { int.class, long.class };
    return MethodType.methodType(String.class, types);
  }
  
  /**
   * Cell 2, linked the same way as decryptString0; supplies the option name for the interval in
   * scheduleNextCheck.
   */
  private static String decryptString1(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(2, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(2, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 3; supplies the name of the cached threshold override that scheduleNextCheck reads
   * through getOr.
   */
  private static String decryptString2(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(3, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(3, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 4; supplies the map key read by getSessionId.
   */
  private static String decryptString3(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(4, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(4, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 5; supplies the map key stored right after cache.clear in the 200 branch.
   */
  private static String decryptString4(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(5, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(5, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 6; supplies the JSON field whose string is stored under the key from decryptString4.
   */
  private static String decryptString5(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(6, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(6, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 7; supplies the config-store key read to compare against the loader's payload.
   */
  private static String decryptString6(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(7, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(7, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 8; supplies the config-store key the payload is written to when it differs.
   */
  private static String decryptString7(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(8, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(8, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 9; supplies the config-store key that receives the serialized timestamp.
   */
  private static String decryptString8(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(9, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(9, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 10; supplies the field name tested with has() before the optional object is read.
   */
  private static String decryptString9(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(10, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(10, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 11; supplies the field name used to fetch that optional object.
   */
  private static String decryptString10(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(11, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(11, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 12; supplies the prefix added to each key copied from the optional object.
   */
  private static String decryptString11(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(12, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(12, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 13; supplies the field name tested before the response array is read.
   */
  private static String decryptString12(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(13, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(13, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 14; supplies the field name used to fetch the response array.
   */
  private static String decryptString13(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(14, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(14, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 15; supplies the prefix put before each array element; it is fetched again for every
   * element, and the memo in a() keeps that cheap.
   */
  private static String decryptString14(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(15, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(15, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 16; supplies the map key for the list built from the array.
   */
  private static String decryptString15(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(16);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(16, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(16, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 17; supplies the field name of the settings object, fetched without a has() test.
   */
  private static String decryptString16(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(17);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(17, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(17, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 18; supplies the settings field tested before the boolean is read.
   */
  private static String decryptString17(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(18);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(18, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(18, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 19; supplies the map key the boolean is stored under.
   */
  private static String decryptString18(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(19);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(19, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(19, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 20; supplies the settings field passed to getBoolean.
   */
  private static String decryptString19(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(20);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(20, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(20, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 21; supplies the name of the values object inside the settings object.
   */
  private static String decryptString20(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(21);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(21, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(21, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 22; supplies the prefix added to every key copied from the values object.
   */
  private static String decryptString21(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(22, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(22, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 23; supplies the settings field tested before the optional values are read.
   */
  private static String decryptString22(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(23);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(23, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(23, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 24; supplies the field name used to fetch the optional values.
   */
  private static String decryptString23(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(24);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(24, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(24, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 25; supplies the prefix added to each optional value's key.
   */
  private static String decryptString24(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(25);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(25, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(25, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 26; supplies the info message logged when a 200 reply follows failed checks.
   */
  private static String decryptString25(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(26);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(26, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(26, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 27; supplies the text before the status code in the 503 warning.
   */
  private static String decryptString26(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(27);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(27, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(27, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 28; supplies the text after the status code in the 503 warning.
   */
  private static String decryptString27(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(28);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(28, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(28, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 29; supplies the text before the status code in the error for other codes.
   */
  private static String decryptString28(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(29);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(29, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(29, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 30; supplies the text after the status code in that error.
   */
  private static String decryptString29(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(30);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(30, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(30, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 31; supplies the first piece of the JSONException message, before the status code.
   */
  private static String decryptString30(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(31);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(31, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(31, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 32; supplies the piece between the status code and the exception text.
   */
  private static String decryptString31(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(32);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(32, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(32, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 33; supplies the closing piece of the JSONException message.
   */
  private static String decryptString32(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(33);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(33, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(33, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 34; supplies the message passed with the exception to Logger2.logException.
   */
  private static String decryptString33(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(34);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(34, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(34, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 35; supplies the argument of the ArchiveWriter request made on the failure path.
   */
  private static String decryptString34(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(35);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(35, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(35, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 36; supplies the text before the status code in the first failure-path message.
   */
  private static String decryptString35(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(36);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(36, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(36, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 37; supplies the text after the status code in that message.
   */
  private static String decryptString36(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(37);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(37, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(37, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 38; supplies the whole second failure-path message.
   */
  private static String decryptString37(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(38);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(38, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(38, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 39; supplies the map key read by getServerAddress.
   */
  private static String decryptString38(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(39);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(39, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(39, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 40; supplies the fallback getServerAddress passes to getOrDefault.
   */
  private static String decryptString39(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(40);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(40, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(40, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 41; supplies the first fixed piece of the built address, before the author.
   */
  private static String decryptString40(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(41);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(41, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(41, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 42; supplies the piece between the author and the LoadMode key.
   */
  private static String decryptString41(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(42);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(42, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(42, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 43; supplies the prefix getOr adds to every key, so it also shapes get and the override
   * lookup in scheduleNextCheck.
   */
  private static String decryptString42(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(43);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(43, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(43, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 44; supplies the map key holding the ordinal read by getState.
   */
  private static String decryptString43(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(44);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(44, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(44, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 45; supplies the map key read by getList.
   */
  private static String decryptString44(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(45);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(45, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(45, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 46; supplies the map key for the name in buildStatusLine.
   */
  private static String decryptString45(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(46);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(46, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(46, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 47; supplies that name's fallback.
   */
  private static String decryptString46(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(47);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(47, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(47, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 48; supplies the fixed string placed before the version in buildStatusLine.
   */
  private static String decryptString47(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(48);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(48, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(48, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 49; supplies the opening label of toString, before the map.
   */
  private static String decryptString48(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(49);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(49, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(49, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 50; supplies the label before the loader in toString.
   */
  private static String decryptString49(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(50);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(50, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(50, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 51; supplies the label before the verified flag.
   */
  private static String decryptString50(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(51);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(51, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(51, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 52; supplies the label before failureCount.
   */
  private static String decryptString51(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(52);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(52, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(52, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 53; supplies the label before retryCounter.
   */
  private static String decryptString52(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(53);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(53, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(53, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 54; supplies the closing text of toString.
   */
  private static String decryptString53(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(54);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(54, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(54, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 55; supplies the map key read by getServerName.
   */
  private static String decryptString54(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(55);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(55, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(55, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 56; supplies getServerName's fallback.
   */
  private static String decryptString55(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(56);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(56, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(56, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 57; supplies the map key for the Boolean read by isDebug.
   */
  private static String decryptString56(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(57);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(57, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(57, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Cell 58, the last slot of CallSiteCache.cells; supplies the map key for the count read by
   * getRetryCount when verified.
   */
  private static String decryptString57(int value, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(58);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(58, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(58, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    } 
  }
  
  /**
   * Immutable pair of a linked value or the LinkageError that stopped linking, kept per slot so
   * each call site is linked at most once.
   */
  private static final class CallSiteCache {
    /**
     * 59 slots: cell 0 for decryptString0, cell 1 for the bootstrap handle, and cells 2 to 58 for
     * decryptString1 to decryptString57.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(59);
    
    final Object value;
    
    /**
     * When non-null, linking failed and get() throws this instead of returning value.
     */
    final LinkageError error;
    
    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet installs the new entry only while the slot is still null, and the slot is then
     * read back, so threads that race all use whichever entry won, even if they built a different
     * one.
     */
    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }
    
    /**
     * Throws the same error instance each time, so every call after a failed link reports the
     * original error.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * args are (Lookup, name, MethodType). The result must be a CallSite whose target type equals
     * args[2]; otherwise a ClassCastException or WrongMethodTypeException is raised and, since
     * neither is an Error, the catch below wraps it in BootstrapMethodError. Errors pass through
     * unchanged, so callers catch LinkageError to see link failures.
     */
    static Object bind(MethodHandle bootstrap, Object... args) {
      try {
        Object resolved = bootstrap.invokeWithArguments(args);
        if (!(resolved instanceof CallSite))
          throw new ClassCastException(); 
        CallSite site = (CallSite)resolved;
        if (!site.getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return resolved;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        Class<?> type = (Class<?>)args[2];
        return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * A LinkageError cause is returned as is. Otherwise the error type follows the exception type:
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * for anything else, carrying the exception's message.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError)exception.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        error = new IllegalAccessError(exception.getMessage()); 
      if (exception instanceof NoSuchMethodException)
        error = new NoSuchMethodError(exception.getMessage()); 
      if (exception instanceof NoSuchFieldException)
        error = new NoSuchFieldError(exception.getMessage()); 
      // The exception's own cause is preferred as the error's cause when there is one, else the
      // exception itself.
      error.initCause((exception.getCause() == null) ? exception : exception.getCause());
      return error;
    }
    
    /**
     * Same unchecked rethrow as sneakyThrow; callers write throw pass(...) so that every catch
     * block ends in a throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T)throwable; }
  }
}
