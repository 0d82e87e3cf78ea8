/*
 * Keeps the state returned by a challenge server and answers queries about it for the rest of the
 * plugin. handleResponse is the entry point. For a flagged response with a body it switches on the
 * status code. On 200 it parses the JSON, checks it through the session's SignatureChecker,
 * persists the session data when it changed, and refills the values map from the response. Every
 * other outcome logs and may advance a retry counter through checkRetry. The getters read that map
 * under keys produced by the decryptSite methods, each of which links a MutableCallSite through
 * bootstrap once and then calls a, which decrypts and caches one entry of encodedStrings. The
 * static initializer must finish before any of this, because it assigns the index and key fields,
 * sizes both string arrays and fills encodedStrings; the instance fields ready, tick and counter
 * are changed by handleResponse and checkRetry without any locking.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONArray;
import com.prisarel.antibot.lib.json.JSONException;
import com.prisarel.antibot.lib.json.JSONObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

public class ChannelBinder {
   /**
    * Only the lowest bit is read, by isBlocked, when the stored token differs from the plugin
    * identity; a set bit means blocked.
    */
   private static int tokenMismatchBits;
   private static long tickLabelKey;
   private static int urlNameIndex;
   private static int extraOptionsNameIndex;
   private static long valuePrefixMask;
   private static int closingLabelIndex;
   private static int valuesLabelIndex;
   private static int extraObjectNameIndex;
   private static int arrayCheckIndex;
   private static int extraOptionsCheckMask;
   private static int jsonErrorSuffixIndex;
   private static long urlSeparatorKey;
   private static int flagCheckIndex;
   /**
    * Value written into counter after a successful 200 response, so that a later failure starts
    * counting again from it.
    */
   private static int counterReset;
   /**
    * Supplies credentials, session data, configuration and the reset, clear and verification
    * actions that handleResponse and checkRetry call.
    */
   private final ApiSession session;
   private static long extraOptionsPrefixMask;
   /**
    * Encoded text per string index, filled once by initStrings and read by a, which decodes an
    * entry only the first time that index is asked for.
    */
   private static String[] encodedStrings;
   private static int counterLabelIndex;
   private static long responseIdNameMask;
   private static long extraPrefixKey;
   /**
    * Nonzero makes checkRetry set ready to true once counter reaches the retry threshold; zero
    * makes it clear ready instead.
    */
   private static int readyAfterRetry;
   private static int settingsNameIndex;
   private static int textNameIndex;
   /**
    * Added to tick on each flagged no-response event when not verbose; the byte addition wraps
    * modulo 256.
    */
   private static int tickStep;
   private static long flagCheckMask;
   private static int extraOptionsCheckIndex;
   private static long flagFieldMask;
   private static long closingLabelKey;
   private static long statusPrefixKey;
   private static int lookupNameIndex;
   private static int noResponseSuffixIndex;
   private static long valuesLabelMask;
   /**
    * Multiplier that turns the per-attempt base into the highest retry threshold checkRetry
    * accepts from the values map.
    */
   private static int retryFactor;
   private static long noResponsePrefixMask;
   private static long tokenNameKey;
   private static long statusSuffixKey;
   private static long arrayNameMask;
   private static int arrayNameIndex;
   private static long describeNameKey;
   private static long offlineMessageMask;
   private static long errorNameKey;
   /**
    * Returned by getAttempts whenever ready is false, whatever the map holds.
    */
   private static int notReadyAttempts;
   /**
    * Amount checkRetry adds to counter per failed exchange while counter has not passed the
    * threshold.
    */
   private static int counterStep;
   /**
    * Used by checkRetry when the session configuration has no entry for the retry setting; it
    * becomes a divisor, so it must not be zero.
    */
   private static int retrySettingDefault;
   private static long textNameKey;
   private static long valuesLabelKey;
   private static long extraOptionsNameKey;
   private static int retryLimitNameIndex;
   private static long describeDefaultKey;
   /**
    * Value given to retryFlag after a 401 or 403 whose session verification succeeds; the finally
    * block in handleResponse runs checkRetry only for zero.
    */
   private static int retryFlagVerified;
   private static long extraOptionsCheckKey;
   private static int tokenNameIndex;
   private static int describeNameIndex;
   private static int recoveredMessageIndex;
   /**
    * Length of decryptCache; it must be at least as large as the highest index any decryptSite
    * caller passes.
    */
   private static int cacheSize;
   /**
    * First JSON array position copied into items; slots before it stay null in the stored list.
    */
   private static int arrayStart;
   private static int failureMessageIndex;
   /**
    * Assigned in its declaration rather than in the static block; static initializers run in
    * source order, so it is set before that block runs.
    */
   private static int valuePrefixIndex = Integer.reverse(0);
   /**
    * Rate limiter for the no-response warnings in handleResponse and the input isBlocked compares
    * against tickThreshold; a byte, so it wraps and can turn negative.
    */
   private byte tick;
   private static long arrayItemPrefixKey;
   private static int authNameIndex;
   private static long settingsNameMask;
   private static int extraObjectCheckIndex;
   private static int retrySettingNameIndex;
   private static long statusSuffixMask;
   /**
    * Only its lowest bit is read, by isBlocked, when the stored token equals the plugin identity.
    */
   private static int tokenMatchBits;
   private static int listNameIndex;
   private static long unavailablePrefixMask;
   private static long retryLimitNameKey;
   private static int stageNameIndex;
   private static long sessionLabelKey;
   private static long urlNameKey;
   private static int failureMessageMask;
   private static long noResponseSuffixMask;
   private static long textDefaultKey;
   private static int flagFieldIndex;
   private static int arrayItemPrefixMask;
   private static int storedDataWriteIndex;
   private static int jsonErrorPrefixIndex;
   /**
    * Printed in place of a status code when handleResponse receives a null response.
    */
   private static int missingStatus;
   private static long readyLabelKey;
   private static long unavailablePrefixKey;
   private static int optionsNameIndex;
   private static long urlNameMask;
   private static int urlSeparatorIndex;
   /**
    * isBlocked returns true for an authenticated state exactly when this is nonzero.
    */
   private static int blockedWhenAuthenticated;
   private static int flagValueNameIndex;
   private static long extraOptionsPrefixKey;
   private static int readyLabelIndex;
   private static int responseIdNameIndex;
   private static int attemptsNameIndex;
   /**
    * Gives the persistent store, the server address used by getUrl, the identity compared in
    * isBlocked and the setting read by getTimeout.
    */
   private final PluginDelegate<?> pluginAccess;
   private static long statusPrefixMask;
   private static int arrayValuesNameIndex;
   private static long urlDefaultKey;
   private static long counterLabelKey;
   /**
    * Set only after a successful 200 response or by checkRetry; getAttempts ignores the values map
    * while it is false.
    */
   private boolean ready;
   /**
    * Decrypted strings by index, written lazily by a; a null slot means that index has not been
    * decrypted yet.
    */
   private static String[] decryptCache;
   /**
    * Step added to tick for the offline warning branch, which logs only when the value before
    * adding was zero.
    */
   private static int quietTickStep;
   private static long retrySettingNameKey;
   /**
    * Counts failed exchanges in checkRetry; a positive value when a 200 arrives triggers the
    * recovery log line and is then reset.
    */
   private byte counter;
   private static long attemptsNameKey;
   private static long authNameMask;
   private static long flagCheckKey;
   private static long recoveredMessageMask;
   private static long urlSeparatorMask;
   private static int arrayItemPrefixIndex;
   private static long jsonErrorMiddleKey;
   /**
    * Index passed to pluginAccess.getSetting by getTimeout.
    */
   private static int timeoutSetting;
   private static long sessionLabelMask;
   private static long tickLabelMask;
   /**
    * Low bit decides isBlocked when there is no token and tick is below tickThreshold.
    */
   private static int tickBelowBits;
   /**
    * Compared with the signed byte tick in isBlocked when no token is stored.
    */
   private static int tickThreshold;
   private static long jsonErrorPrefixMask;
   private static int extraPrefixIndex;
   /**
    * Returned by getAttempts when ready is true but the map has no attempts entry.
    */
   private static int defaultAttempts;
   private static long storedTimeKey;
   private static int describeSeparatorIndex;
   private static int statusSuffixIndex;
   private static long storedDataReadKey;
   private static int arrayValuesNameMask;
   private static long closingLabelMask;
   /**
    * Holds every value taken from the last 200 response, under decrypted keys, some with decrypted
    * prefixes; cleared at the start of each 200 response.
    */
   private final HashMap<String, Object> values;
   private static long unavailableSuffixMask;
   private static int storedTimeIndex;
   private static long flagValueNameKey;
   /**
    * Dividend in checkRetry; dividing it by the configured retry setting gives the default
    * per-exchange threshold.
    */
   private static int retryBase;
   private static int textDefaultIndex;
   /**
    * Low bit decides isBlocked when there is no token and tick has reached tickThreshold.
    */
   private static int tickExceededBits;
   private static long describeSeparatorKey;
   private static long noResponsePrefixKey;
   private static long noResponseSuffixKey;
   private static long optionsNameKey;
   private static long responseIdNameKey;
   private static int statusPrefixIndex;
   private static int attemptsNameMask;
   private static long offlineMessageKey;
   private static long listNameMask;
   private static long jsonErrorSuffixKey;
   private static long stageNameKey;
   private static long storedDataWriteMask;
   private static long extraObjectNameMask;
   /**
    * Nonzero makes isAuthenticated report true when the map has no auth entry.
    */
   private static int authDefault;
   private static long arrayCheckMask;
   private static long lookupNameKey;
   private static long extraObjectCheckKey;
   private static int noResponsePrefixIndex;
   private static int urlDefaultMask;
   private static int errorNameIndex;
   private static long optionsPrefixKey;
   private static int urlDefaultIndex;
   private static long arrayCheckKey;
   /**
    * Starting value of retryFlag in handleResponse; the existing note there explains what zero
    * means.
    */
   private static int retryFlagInitial;
   private static long describeSeparatorMask;
   private static int extraPrefixMask;
   private static long unavailableSuffixKey;
   private static int optionsPrefixIndex;
   private static long flagFieldKey;
   private static int retryLimitNameMask;
   private static long responseIdFieldMask;
   private static int storedTimeMask;
   private static int jsonErrorMiddleIndex;
   /**
    * Source of the key initStrings derives; it is assigned inside initStrings rather than in the
    * static block.
    */
   private static long stringSeed;
   private static int responseIdFieldIndex;
   private static long authNameKey;
   private static long extraObjectNameKey;
   private static int sessionLabelIndex;
   private static int extraOptionsPrefixIndex;
   private static int storedDataReadIndex;
   private static long describeNameMask;
   private static long textDefaultMask;
   private static long responseIdFieldKey;
   private static long urlPrefixMask;
   /**
    * Value given to retryFlag on a successful 200; the finally block compares it with zero.
    */
   private static int retryFlagSuccess;
   private static int unavailablePrefixIndex;
   private static long listNameKey;
   private static int describeDefaultIndex;
   private static long lookupNameMask;
   private static long settingsNameKey;
   private static long retrySettingNameMask;
   private static long failureMessageKey;
   /**
    * Nonzero marks the binder ready after a successful 200 response.
    */
   private static int readyOnSuccess;
   /**
    * Initialized in its declaration, so it is available before the static block, like
    * valuePrefixIndex.
    */
   private static long valuePrefixKey = Long.reverse(-2574004890421739995L);
   /**
    * Previous tick value at which the flagged no-response warning is logged when not verbose.
    */
   private static int tickTrigger;
   private static int offlineMessageIndex;
   private static long jsonErrorPrefixKey;
   private static int errorNameMask;
   private static long urlPrefixKey;
   private static long tokenNameMask;
   private static long arrayNameKey;
   private static int unavailableSuffixIndex;
   /**
    * Length of encodedStrings; initStrings writes slots 0 through 57, so it must be at least 58.
    */
   private static int encodedSize;
   private static long recoveredMessageKey;
   /**
    * Value written into tick after a successful 200 response, restarting the warning rate limit.
    */
   private static int tickReset;
   private static int urlPrefixIndex;
   private static long storedDataWriteKey;
   private static int optionsPrefixMask;
   private static int tickLabelIndex;
   private static long arrayValuesNameKey;

   /**
    * Bootstrap method for every string call site: bootstrapHandle finds it with the type from
    * bootstrapType, and CallSiteLinker.link calls it with a lookup, an empty name and
    * stringSiteType. It finds a static method of this class by a name built from a byte array and
    * a descriptor decoded by TextArchive. Any lookup failure becomes a RuntimeException whose
    * message joins two decoded texts with the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the requested type, which link then compares with
         // stringSiteType; a handle that cannot be adapted throws here and ends up in the
         // RuntimeException below.
         return new MutableCallSite(lookup.findStatic(ChannelBinder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextArchive.decodeEpsilon("", (byte) 96, 69), ChannelBinder.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorMessages.decodeEpsilon("", (byte) 96, 69) + name + TextVault.decodeEpsilon("", (byte) 96, 69) + type.toString(), e);
      }
   }

   /**
    * The map starts empty, so until a 200 response arrives every getter returns its fallback.
    * ready is false and tick and counter start at zero.
    */
   public ChannelBinder(PluginDelegate<?> pluginAccess, ApiSession session) {
      this.values = new HashMap<>();
      this.pluginAccess = pluginAccess;
      this.session = session;
   }

   public boolean isReady() {
      return this.ready;
   }

   /**
    * The key comes from decryptSite0 with the unmasked key; the fallback from decryptSite1 with
    * the masked key. getOrDefault takes its default as an argument, so the fallback string is
    * fetched on every call, even when the key is present.
    */
   public String getText() {
      return (String) this.values.getOrDefault(decryptSite0(textNameIndex, textNameKey), decryptSite1(textDefaultIndex, textDefaultKey ^ textDefaultMask));
   }

   public ChallengeStage getStage() {
      // The map holds the stage as an Integer ordinal. When it is absent, DEFAULT's own ordinal is
      // passed through fromOrdinal, so the result matches whatever fromOrdinal returns for that
      // ordinal.
      return ChallengeStage.fromOrdinal((Integer) this.values.getOrDefault(decryptSite2(stageNameIndex, stageNameKey), ChallengeStage.DEFAULT.ordinal()));
   }

   @SuppressWarnings("unchecked")
   public List<String> getList(List<String> fallback) {
      // The cast is unchecked: a stored value of another type only fails where the caller uses the
      // list's elements. The caller's fallback comes back unchanged when the key is missing.
      return (List<String>) this.values.getOrDefault(decryptSite9(listNameIndex, listNameKey ^ listNameMask), fallback);
   }

   @Nullable
   public <T> T get(String key) {
      // Same as get(key, fallback) with a null fallback, so a missing key and a key mapped to null
      // both give null.
      return this.get(key, null);
   }

   // Looked up by name from the call-site bootstrap; decrypts and caches one entry of encodedStrings.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Each call site passes a key already combined with its mask; this second XOR with two fixed
      // constants gives the value whose bytes form the cipher key.
      long secret = key ^ 0x73L ^ 0x36e2a3a0d560c94cL;
      if (decryptCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory is reported as a plain RuntimeException
            // with a decoded message and no cause attached.
            throw new RuntimeException(TextPool.decodeAlpha("", (byte) 96, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int) (secret >>> 56);

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)(int) (secret << position * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptCache[index];
   }

   /**
    * Switches on the response's kind code only when the response is flagged and carries a body; a
    * null response, an unflagged one, or one with no body skips the switch and goes to the warning
    * path further down. Both paths end in checkRetry through finally blocks: the first only while
    * retryFlag is zero, the second on every exit.
    */
   public void handleResponse(EncryptedText response) {
      if (response != null && response.isFlagged() && response.getFailure() != null) {
         // Zero means the retry counter is advanced when leaving.
         int retryFlag = ChannelBinder.retryFlagInitial;
         // Read before the try so the JSON error message below can include it.
         int status = response.getKind();

         try {
            switch (status) {
               case 200: {
                  String body = response.getFailure();
                  // A malformed body throws JSONException here, which the first catch logs
                  // together with the status code.
                  JSONObject json = new JSONObject(body);
                  // Clearing first means no key from an earlier response survives. The response id
                  // is stored before the signature check, so a rejected body leaves a map holding
                  // only that id.
                  this.values.clear();
                  this.values.put(decryptSite10(responseIdNameIndex, responseIdNameKey ^ responseIdNameMask), json.getString(decryptSite11(responseIdFieldIndex, responseIdFieldKey ^ responseIdFieldMask)));
                  SignatureChecker checker = this.session.getCredentials();
                  if (checker == null) {
                     // Caught by the general Exception handler below, which logs it as severe; the
                     // finally block still runs.
                     throw new IllegalStateException();
                  }

                  byte[] data = this.session.getData();
                  // The verifier gets the parsed object, the raw body and the session's bytes. On
                  // rejection the method returns with retryFlag unchanged, so the finally block
                  // applies the initial-value rule.
                  if (!checker.verify(json, body, data)) {
                     return;
                  }

                  PersistentStore store = this.pluginAccess.getCredentials().getUser();
                  // The read key comes from decryptSite12 and the write key from decryptSite13,
                  // two separate string slots.
                  byte[] stored = store.getBytes(decryptSite12(storedDataReadIndex, storedDataReadKey));
                  // The store is written only when no bytes are stored yet or they differ from the
                  // session data. The write saves the bytes plus a timestamp built by
                  // StreamUtils.buildBytes from the current millisecond time, then calls save.
                  if (stored == null || !Arrays.equals(data, stored)) {
                     store.putBytes(decryptSite13(storedDataWriteIndex, storedDataWriteKey ^ storedDataWriteMask), data);
                     store.putString(decryptSite14(storedTimeIndex & storedTimeMask, storedTimeKey), StreamUtils.buildBytes(output -> output.writeLong(System.currentTimeMillis())));
                     store.save();
                  }

                  // Optional object: each member is copied into values under a decrypted prefix
                  // plus its own name, so these entries can be read through get(key), which
                  // prepends a prefix of its own.
                  if (json.has(decryptSite15(extraObjectCheckIndex, extraObjectCheckKey))) {
                     JSONObject extra = json.getJSONObject(decryptSite16(extraObjectNameIndex, extraObjectNameKey ^ extraObjectNameMask));

                     for (String name : (Set<String>) extra.keySet()) {
                        this.values.put(decryptSite17(extraPrefixIndex & extraPrefixMask, extraPrefixKey) + name, extra.get(name));
                     }

                     // getAttempts reads ready, which still holds its value from before this
                     // response because ready is set only at the end of this case. A binder that
                     // was not ready therefore sees notReadyAttempts here.
                     if (this.getAttempts() == 0) {
                        this.session.reset();
                     }
                  }

                  if (json.has(decryptSite18(arrayCheckIndex, arrayCheckKey ^ arrayCheckMask))) {
                     JSONArray array = json.getJSONArray(decryptSite19(arrayNameIndex, arrayNameKey ^ arrayNameMask));
                     // Sized to the full array length while copying starts at arrayStart, so any
                     // slots before that start stay null in the stored list.
                     String[] items = new String[array.length()];

                     for (int position = ChannelBinder.arrayStart; position < array.length(); position++) {
                        items[position] = decryptSite20(arrayItemPrefixIndex & arrayItemPrefixMask, arrayItemPrefixKey) + array.getString(position);
                     }

                     // Stored as a ListWrapper built from the prefixed items.
                     this.values.put(decryptSite21(arrayValuesNameIndex & arrayValuesNameMask, arrayValuesNameKey), ListWrapper.of(items));
                  }

                  // Unlike the blocks above, the settings object is required: a missing one throws
                  // JSONException after values has already been partly refilled, and those entries
                  // stay.
                  JSONObject settings = json.getJSONObject(decryptSite22(settingsNameIndex, settingsNameKey ^ settingsNameMask));
                  // The flag is optional; when present, its boolean is stored under its own key.
                  if (settings.has(decryptSite23(flagCheckIndex, flagCheckKey ^ flagCheckMask))) {
                     this.values.put(decryptSite24(flagValueNameIndex, flagValueNameKey), settings.getBoolean(decryptSite25(flagFieldIndex, flagFieldKey ^ flagFieldMask)));
                  }

                  // The options object inside settings is also required; its members are copied
                  // with a decrypted prefix, the same way as the extra object.
                  JSONObject options = settings.getJSONObject(decryptSite26(optionsNameIndex, optionsNameKey));

                  for (String name : (Set<String>) options.keySet()) {
                     this.values.put(decryptSite27(optionsPrefixIndex & optionsPrefixMask, optionsPrefixKey) + name, options.get(name));
                  }

                  // Optional second group of options inside settings, copied under yet another
                  // prefix.
                  if (settings.has(decryptSite28(extraOptionsCheckIndex & extraOptionsCheckMask, extraOptionsCheckKey))) {
                     JSONObject extraOptions = settings.getJSONObject(decryptSite29(extraOptionsNameIndex, extraOptionsNameKey));

                     for (String name : (Set<String>) extraOptions.keySet()) {
                        this.values.put(decryptSite30(extraOptionsPrefixIndex, extraOptionsPrefixKey ^ extraOptionsPrefixMask) + name, extraOptions.get(name));
                     }
                  }

                  // A positive counter means earlier exchanges failed, so recovery is logged
                  // before counter is reset.
                  if (this.counter > 0) {
                     PluginLogger.info(decryptSite31(recoveredMessageIndex, recoveredMessageKey ^ recoveredMessageMask));
                  }

                  // Only a complete 200 response reaches these resets, so tick and counter restart
                  // and ready is set from readyOnSuccess.
                  this.counter = (byte) counterReset;
                  this.tick = (byte) tickReset;
                  this.ready = readyOnSuccess != 0;
                  // Set before the return so the finally block, which runs after the return, sees
                  // it.
                  retryFlag = retryFlagSuccess;
                  return;
               }
               case 401:
                  // A 401 clears the session, then falls out of the switch to the verification
                  // check below.
                  this.session.clearSession();
                  break;
               case 403:
                  // A 403 goes straight to the verification check without clearing anything.
                  break;
               case 503:
                  // A 503 only logs a notice with the status between two decoded texts. The return
                  // still runs the finally block, and with retryFlag unchanged that applies the
                  // initial-value rule.
                  PluginLogger.notice(decryptSite32(unavailablePrefixIndex, unavailablePrefixKey ^ unavailablePrefixMask) + status + decryptSite33(unavailableSuffixIndex, unavailableSuffixKey ^ unavailableSuffixMask));
                  return;
               default:
                  // Any other status logs a warning with the status and returns, following the
                  // same finally rule as 503.
                  PluginLogger.warning(decryptSite34(statusPrefixIndex, statusPrefixKey ^ statusPrefixMask) + status + decryptSite35(statusSuffixIndex, statusSuffixKey ^ statusSuffixMask));
                  return;
            }

            // Only 401 and 403 reach this point. A passed verification flushes the session data
            // and sets retryFlag to retryFlagVerified, which decides whether the finally block
            // calls checkRetry.
            if (this.session.checkVerification()) {
               this.session.flushData();
               retryFlag = retryFlagVerified;
            }
         } catch (JSONException e) {
            PluginLogger.warning(decryptSite36(jsonErrorPrefixIndex, jsonErrorPrefixKey ^ jsonErrorPrefixMask) + status + decryptSite37(jsonErrorMiddleIndex, jsonErrorMiddleKey) + e.getLocalizedMessage() + decryptSite38(jsonErrorSuffixIndex, jsonErrorSuffixKey));
            return;
         } catch (Exception e) {
            // Any other exception from the 200 path, such as missing credentials or a store
            // failure, is logged as severe with the exception.
            PluginLogger.severe(decryptSite39(failureMessageIndex & failureMessageMask, failureMessageKey), e);
            return;
         } finally {
            // Runs on every exit from the try, including the returns inside the switch; counting
            // happens only while retryFlag is zero.
            if (retryFlag == 0) {
               this.checkRetry();
            }
         }
         return;
      }

      try {
         // The lookup decides between two warnings: a flagged entry gives the no-response warning
         // with a status code, otherwise the offline warning. The finally block below runs
         // checkRetry on every exit, including the rate-limit returns.
         if (CipherSession.current().lookup(decryptSite40(lookupNameIndex, lookupNameKey ^ lookupNameMask)).isFlagged()) {
            if (!EntryTable.isVerbose()) {
               // Unless verbose logging is on, tick rate-limits this warning: it is advanced by
               // tickStep, and the warning is printed only when the value before the step equals
               // tickTrigger. Since tick is a byte, a step of 1 would bring it back to the same
               // value every 256 calls.
               byte previous = this.tick;
               this.tick = (byte) (previous + ChannelBinder.tickStep);
               if (previous != tickTrigger) {
                  return;
               }
            }

            // missingStatus replaces the status when the response itself is null.
            PluginLogger.warning(decryptSite41(noResponsePrefixIndex, noResponsePrefixKey ^ noResponsePrefixMask) + (response != null ? response.getKind() : missingStatus) + decryptSite42(noResponseSuffixIndex, noResponseSuffixKey ^ noResponseSuffixMask));
         } else {
            if (!EntryTable.isVerbose()) {
               // Same rate limit for the offline warning, with quietTickStep and a trigger value
               // of zero.
               byte previous = this.tick;
               this.tick = (byte) (previous + quietTickStep);
               if (previous != 0) {
                  return;
               }
            }

            PluginLogger.warning(decryptSite43(offlineMessageIndex, offlineMessageKey ^ offlineMessageMask));
         }
      } finally {
         this.checkRetry();
      }
   }

   int getAttempts() {
      // When ready, the stored attempts value is cast to Integer, so a stored value of another
      // type throws ClassCastException; when not ready, the map is not consulted at all.
      return this.ready ? (Integer) this.values.getOrDefault(decryptSite44(attemptsNameIndex & attemptsNameMask, attemptsNameKey), defaultAttempts) : notReadyAttempts;
   }

   @Nullable
   public String getToken() {
      // Returns null when no token has been stored, which makes isBlocked go to the tick
      // comparison.
      return (String) this.values.get(decryptSite45(tokenNameIndex, tokenNameKey ^ tokenNameMask));
   }

   public String getUrl() {
      // The fallback string comes from decryptSite47. A stored or fallback value that is non-empty
      // is returned as is.
      String url = (String) this.values.getOrDefault(decryptSite46(urlNameIndex, urlNameKey ^ urlNameMask), decryptSite47(urlDefaultIndex & urlDefaultMask, urlDefaultKey));
      if (url != null && !url.isEmpty()) {
         return url;
      } else {
         ChallengeStage stage = this.getStage();
         // With no usable URL, one is built from a decrypted prefix, the plugin's address, a
         // decrypted separator and the current stage's key, so it follows the stage stored by the
         // last response.
         return decryptSite48(urlPrefixIndex, urlPrefixKey ^ urlPrefixMask) + this.pluginAccess.getAddress() + decryptSite49(urlSeparatorIndex, urlSeparatorKey ^ urlSeparatorMask) + stage.getKey();
      }
   }

   @Override
   public String toString() {
      // Joins six decrypted labels with the map, the session, the ready flag, tick and counter in
      // that order; the map's and session's own toString decide their part.
      return decryptSite3(valuesLabelIndex, valuesLabelKey ^ valuesLabelMask) + this.values + decryptSite4(sessionLabelIndex, sessionLabelKey ^ sessionLabelMask) + this.session + decryptSite5(readyLabelIndex, readyLabelKey) + this.isReady() + decryptSite6(tickLabelIndex, tickLabelKey ^ tickLabelMask) + this.tick + decryptSite7(counterLabelIndex, counterLabelKey) + this.counter + decryptSite8(closingLabelIndex, closingLabelKey ^ closingLabelMask);
   }

   @Nullable
   public String getErrorMessage() {
      // Null when the last response stored no error entry, or when nothing has been stored yet.
      return (String) this.values.get(decryptSite56(errorNameIndex & errorNameMask, errorNameKey));
   }

   public boolean isAuthenticated() {
      // The map value is cast to Boolean, so the entry must hold a boolean. When it is absent,
      // authDefault decides.
      return (Boolean) this.values.getOrDefault(decryptSite57(authNameIndex, authNameKey ^ authNameMask), authDefault != 0);
   }

   public boolean isBlocked() {
      // Decision order: authenticated first, then a stored token compared with the plugin
      // identity, then tick against tickThreshold. Each leaf reads one configured value, and for
      // the last three only its low bit counts.
      if (this.isAuthenticated()) {
         return blockedWhenAuthenticated != 0;
      } else {
         String token = this.getToken();
         // tick is a signed byte, so after wrapping past 127 it becomes negative and falls below
         // tickThreshold again; for example 127 plus 1 gives -128.
         return token != null ? (!this.pluginAccess.getIdentity().equals(token) ? (tokenMismatchBits & 1) != 0 : (tokenMatchBits & 1) != 0) : (this.tick >= tickThreshold ? (tickExceededBits & 1) != 0 : (tickBelowBits & 1) != 0);
      }
   }

   // Index and key material for the encrypted string call sites.
   static {
      // Long.reverse flips the bit order of the 64-bit value. Key and mask fields are combined
      // with XOR only at the call sites, so both halves must be assigned before the first string
      // lookup.
      valuePrefixMask = Long.reverse(-3602879701896396800L);
      listNameIndex = Integer.reverse(Integer.MIN_VALUE);
      listNameKey = Long.reverse(-2574004890421739995L);
      listNameMask = Long.reverse(-3602879701896396800L);
      timeoutSetting = Integer.reverse(Integer.MIN_VALUE);
      // x >>> n | x << -n is a right rotation of x by n bits, and Java takes int shift distances
      // modulo 32, so 216 acts as 24.
      describeNameIndex = 33554432 >>> 216 | 33554432 << -216;
      describeNameKey = Long.reverse(-2574004890421739995L);
      describeNameMask = Long.reverse(-3602879701896396800L);
      describeDefaultIndex = Integer.reverse(-1073741824);
      describeDefaultKey = Long.reverse(1317105187626368549L);
      describeSeparatorIndex = Integer.reverse(536870912);
      describeSeparatorKey = Long.reverse(-2574004890421739995L);
      describeSeparatorMask = Long.reverse(-3602879701896396800L);
      // & ~0 is an AND with all ones, so it leaves the rotated value unchanged.
      authNameIndex = (655360 >>> 49 | 655360 << -49) & ~0;
      authNameKey = Long.reverse(-2574004890421739995L);
      authNameMask = Long.reverse(-3602879701896396800L);
      authDefault = Integer.reverse(0);
      tokenNameIndex = Integer.reverse(1610612736);
      tokenNameKey = Long.reverse(-2574004890421739995L);
      tokenNameMask = Long.reverse(-3602879701896396800L);
      // ~77 + 1 is the two's-complement negation of 77, so this is the same rotation idiom as x <<
      // -77.
      errorNameIndex = (57344 >>> 77 | 57344 << ~77 + 1) & ~0;
      errorNameMask = (-1 >>> 145 | -1 << ~145 + 1) & ~0;
      errorNameKey = Long.reverse(1317105187626368549L);
      stageNameIndex = Integer.reverse(268435456);
      stageNameKey = Long.reverse(1317105187626368549L);
      textNameIndex = (576 >>> 134 | 576 << ~134 + 1) & ~0;
      textNameKey = Long.reverse(1317105187626368549L);
      textDefaultIndex = (10240 >>> 202 | 10240 << ~202 + 1) & ~0;
      textDefaultKey = Long.reverse(-2574004890421739995L);
      textDefaultMask = Long.reverse(-3602879701896396800L);
      urlNameIndex = Integer.reverse(-805306368);
      urlNameKey = Long.reverse(-2574004890421739995L);
      urlNameMask = Long.reverse(-3602879701896396800L);
      urlDefaultIndex = Integer.reverse(805306368);
      urlDefaultMask = Integer.reverse(-1);
      urlDefaultKey = Long.reverse(1317105187626368549L);
      urlPrefixIndex = Integer.reverse(-1342177280);
      urlPrefixKey = Long.reverse(-2574004890421739995L);
      urlPrefixMask = Long.reverse(-3602879701896396800L);
      urlSeparatorIndex = 117440512 >>> 55 | 117440512 << -55;
      urlSeparatorKey = Long.reverse(-2574004890421739995L);
      urlSeparatorMask = Long.reverse(-3602879701896396800L);
      blockedWhenAuthenticated = Integer.reverse(Integer.MIN_VALUE);
      tokenMismatchBits = Integer.reverse(Integer.MIN_VALUE);
      // Any rotation of zero is zero, whatever the distance.
      tokenMatchBits = (0 >>> 178 | 0 << ~178 + 1) & ~0;
      tickThreshold = (6 >>> 193 | 6 << -193) & ~0;
      tickExceededBits = 16384 >>> 206 | 16384 << ~206 + 1;
      tickBelowBits = (0 >>> 134 | 0 << -134) & ~0;
      attemptsNameIndex = Integer.reverse(-268435456);
      attemptsNameMask = -1 >>> 235 | -1 << -235;
      attemptsNameKey = Long.reverse(1317105187626368549L);
      defaultAttempts = Integer.reverse(Integer.MIN_VALUE);
      notReadyAttempts = Integer.reverse(Integer.MIN_VALUE);
      retrySettingNameIndex = Integer.reverse(134217728);
      retrySettingNameKey = Long.reverse(-2574004890421739995L);
      retrySettingNameMask = Long.reverse(-3602879701896396800L);
      retrySettingDefault = (122880 >>> 138 | 122880 << ~138 + 1) & ~0;
      retryBase = Integer.reverse(62914560);
      retryFactor = 256 >>> 198 | 256 << -198;
      retryLimitNameIndex = Integer.reverse(-2013265920);
      retryLimitNameMask = Integer.reverse(-1);
      retryLimitNameKey = Long.reverse(1317105187626368549L);
      counterStep = 67108864 >>> 250 | 67108864 << ~250 + 1;
      readyAfterRetry = 0 >>> 105 | 0 << -105;
      lookupNameIndex = Integer.reverse(1207959552);
      lookupNameKey = Long.reverse(-2574004890421739995L);
      lookupNameMask = Long.reverse(-3602879701896396800L);
      tickStep = Integer.reverse(Integer.MIN_VALUE);
      tickTrigger = 16384 >>> 110 | 16384 << -110;
      noResponsePrefixIndex = (4980736 >>> 146 | 4980736 << -146) & ~0;
      noResponsePrefixKey = Long.reverse(-2574004890421739995L);
      noResponsePrefixMask = Long.reverse(-3602879701896396800L);
      missingStatus = 0 >>> 156 | 0 << -156;
      noResponseSuffixIndex = (20 >>> 160 | 20 << -160) & ~0;
      noResponseSuffixKey = Long.reverse(-2574004890421739995L);
      noResponseSuffixMask = Long.reverse(-3602879701896396800L);
      quietTickStep = Integer.reverse(Integer.MIN_VALUE);
      offlineMessageIndex = (43008 >>> 43 | 43008 << -43) & ~0;
      offlineMessageKey = Long.reverse(-2574004890421739995L);
      offlineMessageMask = Long.reverse(-3602879701896396800L);
      retryFlagInitial = 0 >>> 158 | 0 << -158;
      responseIdNameIndex = Integer.reverse(1744830464);
      responseIdNameKey = Long.reverse(-2574004890421739995L);
      responseIdNameMask = Long.reverse(-3602879701896396800L);
      responseIdFieldIndex = 92 >>> 66 | 92 << ~66 + 1;
      responseIdFieldKey = Long.reverse(-2574004890421739995L);
      responseIdFieldMask = Long.reverse(-3602879701896396800L);
      storedDataReadIndex = Integer.reverse(402653184);
      storedDataReadKey = Long.reverse(1317105187626368549L);
      storedDataWriteIndex = 409600 >>> 206 | 409600 << ~206 + 1;
      storedDataWriteKey = Long.reverse(-2574004890421739995L);
      storedDataWriteMask = Long.reverse(-3602879701896396800L);
      storedTimeIndex = 52 >>> 97 | 52 << ~97 + 1;
      storedTimeMask = Integer.reverse(-1);
      storedTimeKey = Long.reverse(1317105187626368549L);
      extraObjectCheckIndex = Integer.reverse(-671088640);
      extraObjectCheckKey = Long.reverse(1317105187626368549L);
      extraObjectNameIndex = (3584 >>> 103 | 3584 << ~103 + 1) & ~0;
      extraObjectNameKey = Long.reverse(-2574004890421739995L);
      extraObjectNameMask = Long.reverse(-3602879701896396800L);
      extraPrefixIndex = Integer.reverse(-1207959552);
      extraPrefixMask = -1 >>> 85 | -1 << -85;
      extraPrefixKey = Long.reverse(1317105187626368549L);
      arrayCheckIndex = Integer.reverse(2013265920);
      arrayCheckKey = Long.reverse(-2574004890421739995L);
      arrayCheckMask = Long.reverse(-3602879701896396800L);
      arrayNameIndex = Integer.reverse(-134217728);
      arrayNameKey = Long.reverse(-2574004890421739995L);
      arrayNameMask = Long.reverse(-3602879701896396800L);
      arrayStart = 0 >>> 184 | 0 << ~184 + 1;
      arrayItemPrefixIndex = 1048576 >>> 207 | 1048576 << ~207 + 1;
      arrayItemPrefixMask = Integer.reverse(-1);
      arrayItemPrefixKey = Long.reverse(1317105187626368549L);
      arrayValuesNameIndex = (1056 >>> 197 | 1056 << -197) & ~0;
      arrayValuesNameMask = Integer.reverse(-1);
      arrayValuesNameKey = Long.reverse(1317105187626368549L);
      settingsNameIndex = (8704 >>> 104 | 8704 << -104) & ~0;
      settingsNameKey = Long.reverse(-2574004890421739995L);
      settingsNameMask = Long.reverse(-3602879701896396800L);
      flagCheckIndex = Integer.reverse(-1006632960);
      flagCheckKey = Long.reverse(-2574004890421739995L);
      flagCheckMask = Long.reverse(-3602879701896396800L);
      flagValueNameIndex = Integer.reverse(603979776);
      flagValueNameKey = Long.reverse(1317105187626368549L);
      flagFieldIndex = Integer.reverse(-1543503872);
      flagFieldKey = Long.reverse(-2574004890421739995L);
      flagFieldMask = Long.reverse(-3602879701896396800L);
      optionsNameIndex = Integer.reverse(1677721600);
      optionsNameKey = Long.reverse(1317105187626368549L);
      optionsPrefixIndex = (5111808 >>> 113 | 5111808 << ~113 + 1) & ~0;
      optionsPrefixMask = (-1 >>> 231 | -1 << -231) & ~0;
      optionsPrefixKey = Long.reverse(1317105187626368549L);
      extraOptionsCheckIndex = Integer.reverse(335544320);
      extraOptionsCheckMask = (-1 >>> 208 | -1 << ~208 + 1) & ~0;
      extraOptionsCheckKey = Long.reverse(1317105187626368549L);
      extraOptionsNameIndex = Integer.reverse(-1811939328);
      extraOptionsNameKey = Long.reverse(1317105187626368549L);
      extraOptionsPrefixIndex = (1344 >>> 229 | 1344 << ~229 + 1) & ~0;
      extraOptionsPrefixKey = Long.reverse(-2574004890421739995L);
      extraOptionsPrefixMask = Long.reverse(-3602879701896396800L);
      recoveredMessageIndex = (5636096 >>> 145 | 5636096 << -145) & ~0;
      recoveredMessageKey = Long.reverse(-2574004890421739995L);
      recoveredMessageMask = Long.reverse(-3602879701896396800L);
      counterReset = Integer.reverse(0);
      tickReset = Integer.reverse(0);
      readyOnSuccess = Integer.reverse(Integer.MIN_VALUE);
      retryFlagSuccess = (8388608 >>> 55 | 8388608 << ~55 + 1) & ~0;
      retryFlagVerified = Integer.reverse(Integer.MIN_VALUE);
      unavailablePrefixIndex = (11 >>> 62 | 11 << -62) & ~0;
      unavailablePrefixKey = Long.reverse(-2574004890421739995L);
      unavailablePrefixMask = Long.reverse(-3602879701896396800L);
      unavailableSuffixIndex = (-2147483626 >>> 255 | -2147483626 << -255) & ~0;
      unavailableSuffixKey = Long.reverse(-2574004890421739995L);
      unavailableSuffixMask = Long.reverse(-3602879701896396800L);
      statusPrefixIndex = -1207959552 >>> 154 | -1207959552 << -154;
      statusPrefixKey = Long.reverse(-2574004890421739995L);
      statusPrefixMask = Long.reverse(-3602879701896396800L);
      statusSuffixIndex = (376 >>> 67 | 376 << -67) & ~0;
      statusSuffixKey = Long.reverse(-2574004890421739995L);
      statusSuffixMask = Long.reverse(-3602879701896396800L);
      jsonErrorPrefixIndex = (1572864 >>> 47 | 1572864 << ~47 + 1) & ~0;
      jsonErrorPrefixKey = Long.reverse(-2574004890421739995L);
      jsonErrorPrefixMask = Long.reverse(-3602879701896396800L);
      jsonErrorMiddleIndex = (6272 >>> 103 | 6272 << ~103 + 1) & ~0;
      jsonErrorMiddleKey = Long.reverse(1317105187626368549L);
      jsonErrorSuffixIndex = Integer.reverse(1275068416);
      jsonErrorSuffixKey = Long.reverse(1317105187626368549L);
      failureMessageIndex = -1744830463 >>> 59 | -1744830463 << ~59 + 1;
      failureMessageMask = Integer.reverse(-1);
      failureMessageKey = Long.reverse(1317105187626368549L);
      valuesLabelIndex = Integer.reverse(738197504);
      valuesLabelKey = Long.reverse(-2574004890421739995L);
      valuesLabelMask = Long.reverse(-3602879701896396800L);
      sessionLabelIndex = Integer.reverse(-1409286144);
      sessionLabelKey = Long.reverse(-2574004890421739995L);
      sessionLabelMask = Long.reverse(-3602879701896396800L);
      readyLabelIndex = Integer.reverse(1811939328);
      readyLabelKey = Long.reverse(1317105187626368549L);
      tickLabelIndex = 7040 >>> 167 | 7040 << -167;
      tickLabelKey = Long.reverse(-2574004890421739995L);
      tickLabelMask = Long.reverse(-3602879701896396800L);
      counterLabelIndex = Integer.reverse(469762048);
      counterLabelKey = Long.reverse(1317105187626368549L);
      closingLabelIndex = Integer.reverse(-1677721600);
      closingLabelKey = Long.reverse(-2574004890421739995L);
      closingLabelMask = Long.reverse(-3602879701896396800L);
      // Both arrays must exist before initStrings writes encodedStrings and before any a call
      // reads decryptCache; moving initStrings above these lines would fail with a
      // NullPointerException during class initialization.
      cacheSize = Integer.reverse(1543503872);
      encodedSize = Integer.reverse(1543503872);
      decryptCache = new String[cacheSize];
      encodedStrings = new String[encodedSize];
      // Called last, after every index and key field is assigned, so the first getter call finds
      // all the material in place.
      initStrings();
   }

   public int getTimeout() {
      // The setting is cast to Integer, so it must hold an integer; its index is fixed in the
      // static block.
      return (Integer) this.pluginAccess.getSetting(timeoutSetting);
   }

   public <T> T get(String key, T fallback) {
      // The caller's key is prefixed with the string from decryptSite50 before lookup. A missing
      // key and a key mapped to null both return the fallback. The cast to T is unchecked, so a
      // wrong type only fails where the caller uses the result.
      Object value = this.values.get(decryptSite50(valuePrefixIndex, valuePrefixKey ^ valuePrefixMask) + key);
      return value != null ? (T) value : fallback;
   }

   public String describe() {
      // The stored description, or a decrypted default, is followed by a decrypted separator and
      // the current timeout from the plugin settings.
      return this.values.getOrDefault(decryptSite51(describeNameIndex, describeNameKey ^ describeNameMask), decryptSite52(describeDefaultIndex, describeDefaultKey)) + decryptSite53(describeSeparatorIndex, describeSeparatorKey ^ describeSeparatorMask) + this.getTimeout();
   }

   private void checkRetry() {
      // Reads the retry setting from session configuration, with retrySettingDefault when it is
      // absent. A configured value of zero makes the integer division throw ArithmeticException,
      // which escapes through the finally blocks of handleResponse.
      int configured = this.session.getConfig().getInt(decryptSite54(retrySettingNameIndex, retrySettingNameKey ^ retrySettingNameMask), retrySettingDefault);
      // Integer division; for example retryBase 60 and configured 4 give base 15, and a
      // retryFactor of 3 would give limit 45.
      int base = retryBase / configured;
      int limit = base * retryFactor;
      // The stored threshold goes through get, so its key gets the value prefix. Negative values
      // or values above limit fall back to base, so the limit 45 in the example above rejects a
      // stored 50.
      int threshold = this.get(decryptSite55(retryLimitNameIndex & retryLimitNameMask, retryLimitNameKey), base);
      if (threshold < 0 || threshold > limit) {
         threshold = base;
      }

      // counter advances only while it is at most the threshold, so it stops growing once it
      // passes it. When the new value reaches the threshold, ready becomes readyAfterRetry's truth
      // value.
      if (this.counter <= threshold) {
         // The sum is cast back to byte, so a large counterStep could wrap counter negative.
         this.counter = (byte)(this.counter + counterStep);
         if (this.counter >= threshold) {
            this.ready = readyAfterRetry != 0;
         }
      }
   }

   private static void initStrings() {
      try {
         stringSeed = -6594164749356572101L;
         // The seed is combined with the same constant that a uses, and the key bytes are split
         // from most significant to least in the same way.
         long key = stringSeed ^ 0x36e2a3a0d560c94cL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int) (key >>> 56);

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)(int) (key << position * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Each loop pass selects one case of the switch below by its round number.
         int rounds = 1;

         // Only the first round is ever run.
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               // Fills all 58 slots, 0 through 57, each from a decoder in another class;
               // encodedSize must cover index 57.
               case 0:
                  encodedStrings[0] = LabelText.decodeDelta("", (byte) 121, 68);
                  encodedStrings[1] = TextRegistry.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[2] = TextCatalog.decodeDelta("", (byte) 121, 68);
                  encodedStrings[3] = ButtonText.decodeBeta("", (byte) 121, 66);
                  encodedStrings[4] = FooterText.decodeBeta("", (byte) 121, 66);
                  encodedStrings[5] = ReasonMessages.decodeGamma("", (byte) 121, 67);
                  encodedStrings[6] = DescriptorStrings.decodeBeta("", (byte) 121, 66);
                  encodedStrings[7] = ErrorMessages.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[8] = TextPool.decodeZeta("", (byte) 121, 70);
                  encodedStrings[9] = TextLedger.decodeBeta("", (byte) 121, 66);
                  encodedStrings[10] = DescriptorStrings.decodeDelta("", (byte) 121, 68);
                  encodedStrings[11] = TextCollection.decodeDelta("", (byte) 121, 68);
                  encodedStrings[12] = TextPool.decodeBeta("", (byte) 121, 66);
                  encodedStrings[13] = TextDepot.decodeGamma("", (byte) 121, 67);
                  encodedStrings[14] = MessageBundle.decodeDelta("", (byte) 121, 68);
                  encodedStrings[15] = AlertText.decodeDelta("", (byte) 121, 68);
                  encodedStrings[16] = DetailText.decodeZeta("", (byte) 121, 70);
                  encodedStrings[17] = TextRecord.decodeZeta("", (byte) 121, 70);
                  encodedStrings[18] = TextCatalog.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[19] = ReasonMessages.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[20] = MessageBundle.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[21] = TextCatalog.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[22] = MessageBundle.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[23] = TextRegistry.decodeBeta("", (byte) 121, 66);
                  encodedStrings[24] = TextCollection.decodeGamma("", (byte) 121, 67);
                  encodedStrings[25] = TextArchive.decodeBeta("", (byte) 121, 66);
                  encodedStrings[26] = ProtocolStrings.decodeBeta("", (byte) 121, 66);
                  encodedStrings[27] = TextSheet.decodeBeta("", (byte) 121, 66);
                  encodedStrings[28] = ReasonMessages.decodeZeta("", (byte) 121, 70);
                  encodedStrings[29] = ErrorTextTable.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[30] = TextRegistry.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[31] = TextBundle.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[32] = TextBank.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[33] = ReasonMessages.decodeZeta("", (byte) 121, 70);
                  encodedStrings[34] = TextVault.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[35] = TextCollection.decodeGamma("", (byte) 121, 67);
                  encodedStrings[36] = TextPool.decodeBeta("", (byte) 121, 66);
                  encodedStrings[37] = TextSheet.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[38] = TextCatalog.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[39] = LabelText.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[40] = MessageBundle.decodeBeta("", (byte) 121, 66);
                  encodedStrings[41] = MessageBundle.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[42] = TextVault.decodeZeta("", (byte) 121, 70);
                  encodedStrings[43] = ErrorMessages.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[44] = TextBank.decodeZeta("", (byte) 121, 70);
                  encodedStrings[45] = CipherMessages.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[46] = TextVault.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[47] = TextSheet.decodeZeta("", (byte) 121, 70);
                  encodedStrings[48] = TextLedger.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[49] = FooterText.decodeGamma("", (byte) 121, 67);
                  encodedStrings[50] = ErrorMessages.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[51] = LabelText.decodeBeta("", (byte) 121, 66);
                  encodedStrings[52] = TextSheet.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[53] = TextCollection.decodeGamma("", (byte) 121, 67);
                  encodedStrings[54] = TextPool.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[55] = TextCollection.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[56] = MessageShelf.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[57] = TextSheet.decodeZeta("", (byte) 121, 70);
                  break;
               case 1:
                  encodedStrings[0] = HintText.decodeBeta("", (byte) 121, 66);
                  encodedStrings[1] = TextPool.decodeZeta("", (byte) 121, 70);
                  encodedStrings[2] = CaptionText.decodeGamma("", (byte) 121, 67);
                  encodedStrings[3] = CipherMessages.decodeBeta("", (byte) 121, 66);
                  encodedStrings[4] = MessageBundle.decodeGamma("", (byte) 121, 67);
                  encodedStrings[5] = ErrorTextTable.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[6] = LabelText.decodeBeta("", (byte) 121, 66);
                  encodedStrings[7] = LabelText.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[8] = TextCatalog.decodeDelta("", (byte) 121, 68);
                  encodedStrings[9] = TextLedger.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[10] = ButtonText.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[11] = ErrorMessages.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[12] = TextLedger.decodeBeta("", (byte) 121, 66);
                  encodedStrings[13] = TextLedger.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[14] = ButtonText.decodeBeta("", (byte) 121, 66);
                  encodedStrings[15] = CipherStrings.decodeDelta("", (byte) 121, 68);
                  encodedStrings[16] = CipherStrings.decodeDelta("", (byte) 121, 68);
                  encodedStrings[17] = ButtonText.decodeZeta("", (byte) 121, 70);
                  encodedStrings[18] = AlertText.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[19] = CipherStrings.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[20] = TextCatalog.decodeDelta("", (byte) 121, 68);
                  encodedStrings[21] = HintText.decodeBeta("", (byte) 121, 66);
                  encodedStrings[22] = ErrorTextTable.decodeZeta("", (byte) 121, 70);
                  encodedStrings[23] = TextBundle.decodeZeta("", (byte) 121, 70);
                  encodedStrings[24] = AlertText.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[25] = TextRegistry.decodeBeta("", (byte) 121, 66);
                  encodedStrings[26] = TextBank.decodeZeta("", (byte) 121, 70);
                  encodedStrings[27] = TextLedger.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[28] = CipherMessages.decodeBeta("", (byte) 121, 66);
                  encodedStrings[29] = LabelText.decodeGamma("", (byte) 121, 67);
                  encodedStrings[30] = MessageBundle.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[31] = FooterText.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[32] = HintText.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[33] = TextCollection.decodeZeta("", (byte) 121, 70);
                  encodedStrings[34] = ButtonText.decodeZeta("", (byte) 121, 70);
                  encodedStrings[35] = TextVault.decodeDelta("", (byte) 121, 68);
                  encodedStrings[36] = MessageShelf.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[37] = TextPool.decodeDelta("", (byte) 121, 68);
                  encodedStrings[38] = TextBank.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[39] = DescriptorStrings.decodeBeta("", (byte) 121, 66);
                  encodedStrings[40] = TextReserve.decodeBeta("", (byte) 121, 66);
                  encodedStrings[41] = ButtonText.decodeGamma("", (byte) 121, 67);
                  encodedStrings[42] = TextCatalog.decodeBeta("", (byte) 121, 66);
                  encodedStrings[43] = CaptionText.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[44] = TextDepot.decodeDelta("", (byte) 121, 68);
                  encodedStrings[45] = FooterText.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[46] = TextSheet.decodeZeta("", (byte) 121, 70);
                  encodedStrings[47] = CipherMessages.decodeZeta("", (byte) 121, 70);
                  encodedStrings[48] = TextArchive.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[49] = CipherMessages.decodeEpsilon("", (byte) 121, 69);
                  encodedStrings[50] = TextVault.decodeGamma("", (byte) 121, 67);
                  encodedStrings[51] = LabelText.decodeBeta("", (byte) 121, 66);
                  encodedStrings[52] = TextSheet.decodeAlpha("", (byte) 121, 65);
                  encodedStrings[53] = ProtocolStrings.decodeBeta("", (byte) 121, 66);
                  encodedStrings[54] = CipherMessages.decodeDelta("", (byte) 121, 68);
                  encodedStrings[55] = DescriptorStrings.decodeBeta("", (byte) 121, 66);
                  encodedStrings[56] = MessageBundle.decodeBeta("", (byte) 121, 66);
                  encodedStrings[57] = ReasonMessages.decodeBeta("", (byte) 121, 66);
                  break;
               case 2:
                  encodedStrings[0] = CipherStrings.decodeEpsilon("", (byte) 121, 69);
                  break;
               case 4:
                  encodedStrings[0] = CipherStrings.decodeZeta("", (byte) 121, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, is rethrown unchanged through rethrow. Because this runs
         // inside the static initializer, an unchecked exception reaches callers as
         // ExceptionInInitializerError and the class becomes unusable.
         throw rethrow(thrown);
      }
   }

   /**
    * Generic rethrow: T is inferred as an unchecked type at the call site, so a checked Throwable
    * passes without being declared. It never returns normally; the RuntimeException return type
    * only lets callers write throw rethrow(thrown).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Call site for getText's map key, kept in cell 0. The first call links a call site through
    * bootstrapHandle and stores it. A LinkageError from linking is stored as well, so every later
    * call rethrows that same error instead of retrying.
    */
   private static String decryptSite0(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            // link is given the lookup, an empty name and the expected type; it checks that the
            // returned site's target has exactly stringSiteType.
            linked = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the call's types to match exactly: (int, long) arguments and the
         // String cast give the descriptor stringSiteType describes. Anything the target throws,
         // including checked exceptions from a, passes out unchanged through pass.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the handle to bootstrap, shared by all 58 string sites. A reflective lookup
    * failure is turned into the matching LinkageError by failure and stored, so get rethrows it on
    * each later call.
    */
   private static java.lang.invoke.MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ChannelBinder.class, "", bootstrapType()), null);
         } catch (java.lang.ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
   }

   /**
    * (Lookup, String, MethodType)Object, matching bootstrap's declared signature, which findStatic
    * needs in order to find it.
    */
   private static java.lang.invoke.MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[3];
      parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
      parameters[1] = java.lang.String.class;
      parameters[2] = java.lang.invoke.MethodType.class;
      return java.lang.invoke.MethodType.methodType(Object.class, parameters);
   }

   /**
    * (int, long)String, the shape of a and of every decryptSite method. link compares the call
    * site's target type with it, and invokeExact relies on it.
    */
   private static java.lang.invoke.MethodType stringSiteType() {
      Class<?>[] parameters = new Class<?>[2];
      parameters[0] = int.class;
      parameters[1] = long.class;
      return java.lang.invoke.MethodType.methodType(String.class, parameters);
   }

   /**
    * Supplies getText's default value; cell 2. From here on each decryptSiteN uses cell N plus 1,
    * because cell 1 belongs to bootstrapHandle.
    */
   private static String decryptSite1(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies getStage's map key; cell 3.
    */
   private static String decryptSite2(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the opening label in toString, placed before the values map; cell 4.
    */
   private static String decryptSite3(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the toString label placed before the session; cell 5.
    */
   private static String decryptSite4(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the toString label placed before the ready flag; cell 6.
    */
   private static String decryptSite5(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the toString label placed before tick; cell 7.
    */
   private static String decryptSite6(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the toString label placed before counter; cell 8.
    */
   private static String decryptSite7(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(8, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the closing text of toString; cell 9.
    */
   private static String decryptSite8(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(9, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies getList's map key; cell 10.
    */
   private static String decryptSite9(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(10, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the map key under which handleResponse stores the response id before verifying the
    * signature; cell 11.
    */
   private static String decryptSite10(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(11, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the JSON field name whose string handleResponse reads as the response id; a missing
    * field throws JSONException. Cell 12.
    */
   private static String decryptSite11(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(12, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(12, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the persistent-store key read to compare the stored bytes with the session data;
    * cell 13.
    */
   private static String decryptSite12(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(13, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the persistent-store key the session data is written to when it changed; cell 14.
    */
   private static String decryptSite13(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(14, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the store key for the timestamp written with the session data; cell 15.
    */
   private static String decryptSite14(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(15, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(15, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the field name handleResponse tests with has before reading the optional extra
    * object; cell 16.
    */
   private static String decryptSite15(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(16, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(16, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the field name handleResponse reads the extra object from; cell 17.
    */
   private static String decryptSite16(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(17, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(17, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the prefix placed before each extra-object member name in the values map; cell 18.
    */
   private static String decryptSite17(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(18, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(18, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the field name tested before the optional array is read; cell 19.
    */
   private static String decryptSite18(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(19, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(19, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the field name the JSON array is read from; cell 20.
    */
   private static String decryptSite19(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(20, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(20, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the prefix added to every copied array item; cell 21.
    */
   private static String decryptSite20(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(21, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(21, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the map key for the list built from the array items; cell 22.
    */
   private static String decryptSite21(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(22, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(22, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the name of the required settings object; cell 23.
    */
   private static String decryptSite22(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(23, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(23, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the settings field name tested before the boolean flag is read; cell 24.
    */
   private static String decryptSite23(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(24, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(24, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the map key the boolean flag is stored under; cell 25.
    */
   private static String decryptSite24(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(25, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(25, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the settings field name the boolean flag is read from; cell 26.
    */
   private static String decryptSite25(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(26, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(26, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the name of the required options object inside settings; cell 27.
    */
   private static String decryptSite26(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(27, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(27, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the prefix for option member names in the values map; cell 28.
    */
   private static String decryptSite27(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(28);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(28, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(28, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the settings field name tested before the optional second options object is read;
    * cell 29.
    */
   private static String decryptSite28(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(29);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(29, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(29, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the name the second options object is read from; cell 30.
    */
   private static String decryptSite29(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(30);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(30, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(30, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the prefix for members of the second options object; cell 31.
    */
   private static String decryptSite30(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(31);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(31, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(31, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the info message logged when a 200 arrives while counter is positive; cell 32.
    */
   private static String decryptSite31(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(32);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(32, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(32, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the text placed before the status in the 503 notice; cell 33.
    */
   private static String decryptSite32(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(33);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(33, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(33, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the text placed after the status in the 503 notice; cell 34.
    */
   private static String decryptSite33(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(34);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(34, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(34, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the text placed before the status in the warning for other status codes; cell 35.
    */
   private static String decryptSite34(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(35);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(35, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(35, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the text placed after the status in that warning; cell 36.
    */
   private static String decryptSite35(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(36);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(36, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(36, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the first part of the JSON error warning, placed before the status; cell 37.
    */
   private static String decryptSite36(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(37);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(37, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(37, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the text between the status and the exception message in the JSON error warning;
    * cell 38.
    */
   private static String decryptSite37(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(38);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(38, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(38, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the closing text of the JSON error warning; cell 39.
    */
   private static String decryptSite38(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(39);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(39, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(39, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the message logged as severe, together with the exception, for non-JSON failures on
    * the response path; cell 40.
    */
   private static String decryptSite39(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(40);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(40, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(40, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the name looked up in CipherSession to choose between the two no-response warnings;
    * cell 41.
    */
   private static String decryptSite40(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(41);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(41, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(41, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the text before the status code in the rate-limited no-response warning; cell 42.
    */
   private static String decryptSite41(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(42);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(42, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(42, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the text after the status code in that warning; cell 43.
    */
   private static String decryptSite42(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(43);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(43, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(43, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the rate-limited offline warning logged when the lookup entry is not flagged; cell
    * 44.
    */
   private static String decryptSite43(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(44);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(44, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(44, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies getAttempts' map key, which is read only while ready is true; cell 45.
    */
   private static String decryptSite44(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(45);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(45, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(45, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies getToken's map key, which also drives the token branch of isBlocked; cell 46.
    */
   private static String decryptSite45(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(46);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(46, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(46, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies getUrl's map key; cell 47.
    */
   private static String decryptSite46(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(47);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(47, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(47, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies getUrl's fallback, used as is when non-empty; cell 48.
    */
   private static String decryptSite47(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(48);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(48, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(48, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the text placed before the plugin address in a URL built from the stage; cell 49.
    */
   private static String decryptSite48(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(49);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(49, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(49, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the separator between the plugin address and the stage key in that URL; cell 50.
    */
   private static String decryptSite49(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(50);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(50, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(50, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the prefix get(key, fallback) adds to every caller key, which checkRetry relies on
    * for its threshold lookup; cell 51.
    */
   private static String decryptSite50(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(51);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(51, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(51, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies describe's map key; cell 52.
    */
   private static String decryptSite51(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(52);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(52, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(52, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies describe's default text, used when the map has no description; cell 53.
    */
   private static String decryptSite52(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(53);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(53, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(53, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the separator describe places before the timeout; cell 54.
    */
   private static String decryptSite53(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(54);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(54, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(54, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the configuration key checkRetry reads as the divisor of retryBase; cell 55.
    */
   private static String decryptSite54(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(55);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(55, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(55, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies the key, before the value prefix is added, for the stored retry threshold in
    * checkRetry; cell 56.
    */
   private static String decryptSite55(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(56);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(56, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(56, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies getErrorMessage's map key; cell 57.
    */
   private static String decryptSite56(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(57);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(57, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(57, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Supplies isAuthenticated's map key; cell 58, the last of the 59 cells.
    */
   private static String decryptSite57(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(58);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(58, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(58, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * One immutable record per cell, holding either a linked value or the LinkageError from linking
    * it. The 59 cells are the 58 string sites plus the bootstrap handle in cell 1.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(59);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs a record only into an empty cell, so when threads race the first
       * one wins. Every caller returns the cell's current record, which may be another thread's
       * result rather than its own.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is rethrown as the same instance on every call, so a site that failed to
       * link keeps failing without trying again.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * staticArgs holds the lookup, the name and the expected type, in that order, so index 2 is
       * what the site's target type must equal. The ClassCastException and
       * WrongMethodTypeException thrown inside the try are not Errors, so the last handler wraps
       * them in BootstrapMethodError. Because that is a LinkageError, the decryptSite callers
       * catch and store it.
       */
      static Object link(java.lang.invoke.MethodHandle linkerMethod, Object... staticArgs) {
         try {
            Object linked = linkerMethod.invokeWithArguments(staticArgs);
            if (linked instanceof java.lang.invoke.CallSite) {
               if (((java.lang.invoke.CallSite) linked).getTarget().type().equals(staticArgs[2])) {
                  return linked;
               } else {
                  throw new java.lang.invoke.WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new java.lang.BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a handle of at least two parameters whose first is a Lookup; it calls it and
       * passes the result through an identity handle for the class in staticArgs[2], which checks
       * the result against that class. Other Errors pass through unchanged, and every other
       * failure becomes a BootstrapMethodError.
       */
      static Object constant(java.lang.invoke.MethodHandle linkerMethod, Object... staticArgs) {
         try {
            if (linkerMethod.type().parameterCount() >= 2 && linkerMethod.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
               return java.lang.invoke.MethodHandles.identity((Class<?>) staticArgs[2]).invoke(linkerMethod.invokeWithArguments(staticArgs));
            }
            throw new java.lang.BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new java.lang.BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception type picks the error,
       * with the later checks overriding the general IncompatibleClassChangeError. The cause is
       * the original cause when there is one, and otherwise the reflective exception itself.
       */
      static LinkageError failure(java.lang.ReflectiveOperationException reflection) {
         if (reflection.getCause() instanceof LinkageError) {
            return (LinkageError) reflection.getCause();
         }
         LinkageError error = new java.lang.IncompatibleClassChangeError(reflection.getMessage());
         if (reflection instanceof java.lang.IllegalAccessException) {
            error = new java.lang.IllegalAccessError(reflection.getMessage());
         }
         if (reflection instanceof java.lang.NoSuchMethodException) {
            error = new java.lang.NoSuchMethodError(reflection.getMessage());
         }
         if (reflection instanceof java.lang.NoSuchFieldException) {
            error = new java.lang.NoSuchFieldError(reflection.getMessage());
         }
         error.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
         return error;
      }

      /**
       * Same rethrow as the outer rethrow: it lets the decryptSite methods pass any Throwable from
       * invokeExact without declaring it, and the return type exists only so callers can write
       * throw pass(thrown).
       */
      static <T extends Throwable> java.lang.RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
