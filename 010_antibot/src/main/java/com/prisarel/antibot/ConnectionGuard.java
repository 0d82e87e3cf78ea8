/*
 * Decides whether an incoming connection should be refused. It keeps a per-address JoinThrottle
 * map keyed by the formatted address and reads the shared threat level from ConnectionStats.
 * shouldBlock is the entry point: it counts every call, picks a path from the filter settings and
 * the threat level, raises the level to LIMITED once the connect count passes a threshold, and may
 * add addresses to the FirewallBlocklist. recordAttempt starts an address's throttle, isAllowed
 * reads it and forget drops it, while a repeating task set up by the constructor prunes stale
 * entries. Log text comes from a string table that is decrypted lazily through cached
 * method-handle call sites.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionGuard {
   /**
    * Concurrent because the scheduled cleanup task removes entries while connection threads read
    * and insert them. Keys are AddressFormatter.format output, so callers of isAllowed,
    * recordAttempt and forget must pass strings in that same form.
    */
   private final Map<String, JoinThrottle> entries = new ConcurrentHashMap<>();
   private final ConnectionStats session;
   private final Session blacklist;
   private final FirewallBlocklist storage;
   /**
    * Shared with computeIfAbsent so a new JoinThrottle is built only when the key is absent.
    */
   private final Function<String, JoinThrottle> entryFactory = key -> new JoinThrottle();
   private static final int defaultFlag = Integer.reverse(0);
   private static final int allowedFlag = (536870912 >>> 157 | 536870912 << ~157 + 1) & ~0;
   private static final int removeFlag = Integer.reverse(Integer.MIN_VALUE);
   private static final int keepFlag = Integer.reverse(0);
   /**
    * Set in the static initializer and XORed with a constant there to form the table key.
    */
   private static long cipherSeed;
   private static final int fallbackFlag = 0 >>> 198 | 0 << ~198 + 1;
   private static final int rejectFlag = Integer.reverse(Integer.MIN_VALUE);
   private static final int rateKey = Integer.reverse(1073741824);
   private static final int verifyArgCount = Integer.reverse(0);
   private static final int rateLimitedFlag = Integer.reverse(Integer.MIN_VALUE);
   private static final int blockArgCount = Integer.reverse(0);
   private static final int activeArgCount = Integer.reverse(0);
   private static final long ttlFactor = Long.reverse(1711367858400788480L);
   private static final int blockedResult = (4 >>> 34 | 4 << -34) & ~0;
   private static final int localhostFlag = (524288 >>> 115 | 524288 << -115) & ~0;
   private static final int verifyRateKey = Integer.reverse(1073741824);
   private static final long cleanupPeriod = Long.reverse(-1152921504606846976L);
   private static final int activePrefixIndex = Integer.reverse(1073741824);
   private static final int activeFlag = (4096 >>> 172 | 4096 << ~172 + 1) & ~0;
   private static final long cleanupInterval = Long.reverse(-1152921504606846976L);
   private static final int nullAddressFlag = Integer.reverse(0);
   private static final int activePrefixIndexMask = -1 >>> 210 | -1 << ~210 + 1;
   private static final int blockRateKey = Integer.reverse(1073741824);
   private static final int activeSuffixIndex = Integer.reverse(-1073741824);
   private static final int blockedPrefixIndex = Integer.reverse(0);
   private static final int blockedSuffixIndex = 8388608 >>> 55 | 8388608 << -55;
   private static final int activeSuffixIndexMask = (-1 >>> 255 | -1 << -255) & ~0;
   private static final long blockedPrefixKey = Long.reverse(4724332159477716961L);
   private static final long blockedPrefixKeyMask = Long.reverse(-3314649325744685056L);
   private static final long blockedSuffixKey = Long.reverse(-7813689203121743903L);
   private static final long activeSuffixKey = Long.reverse(-7813689203121743903L);
   private static final int verifyPrefixIndex = 33554432 >>> 151 | 33554432 << -151;
   private static final long verifyPrefixKey = Long.reverse(-7813689203121743903L);
   private static final int verifySuffixIndex = 1073741825 >>> 30 | 1073741825 << ~30 + 1;
   private static final long verifySuffixKey = Long.reverse(-7813689203121743903L);
   /**
    * Holds Base64 ciphertext; decryptedStrings caches the plain text under the same index once a()
    * has decoded it.
    */
   private static String[] encryptedStrings;
   private static String[] decryptedStrings;
   private static final int internalFlag = 0 >>> 2 | 0 << ~2 + 1;
   private static final int externalFlag = 1048576 >>> 84 | 1048576 << ~84 + 1;
   private static final int nonInetFlag = Integer.reverse(0);
   private static final int acquireFlag = Integer.reverse(Integer.MIN_VALUE);
   private static final int checkFlag = 0 >>> 71 | 0 << ~71 + 1;
   private static final int decryptedSize = 50331648 >>> 183 | 50331648 << ~183 + 1;
   private static final long activePrefixKey = Long.reverse(-7813689203121743903L);
   private static final int encryptedSize = (12288 >>> 107 | 12288 << ~107 + 1) & ~0;
   
   static {
      // Both arrays are allocated before the table is filled, because case 0 writes six slots into
      // encryptedStrings.
      decryptedStrings = new String[decryptedSize];
      encryptedStrings = new String[encryptedSize];
      try {
         cipherSeed = -8653111011713480318L;
         long key = cipherSeed ^ 0xd7270cb41e8eb3beL;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the 64-bit key into eight big-endian bytes: byte i is the top byte left after
         // shifting left by 8*i, so a key of 0x0102030405060708 yields bytes 01 through 08.
         keyBytes[0] = (byte)(key >>> 56);
         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Fills the encrypted string table; only the first case runs.
         int length = 1;
         for (int i = 0; i < length; ++i) {
            switch (i) {
               case 0: {
                  encryptedStrings[0] = StringDecoderB.decode("", (byte) 77, 67);
                  encryptedStrings[1] = CipherErrorMessages.decode("", (byte) 77, 70);
                  encryptedStrings[2] = StringDecoder04.decode("", (byte) 77, 68);
                  encryptedStrings[3] = ConfigStringDecoder.decode("", (byte) 77, 66);
                  encryptedStrings[4] = ErrorFactory.decode("", (byte) 77, 69);
                  encryptedStrings[5] = StringDecoderE.decode("", (byte) 77, 69);
                  break;
               }
               case 1: {
                  encryptedStrings[0] = StringDecoder14.decode("", (byte) 77, 67);
                  encryptedStrings[1] = StringDecoder1.decode("", (byte) 77, 68);
                  encryptedStrings[2] = StringDecoder06.decode("", (byte) 77, 68);
                  encryptedStrings[3] = ErrorMessageDecoder.decode("", (byte) 77, 70);
                  encryptedStrings[4] = FieldNameStrings.decode("", (byte) 77, 66);
                  encryptedStrings[5] = ByteStringDecoder.decode("", (byte) 77, 66);
                  break;
               }
               case 2: {
                  encryptedStrings[0] = StringDecoder14.decode("", (byte) 77, 67);
                  break;
               }
               case 4: {
                  encryptedStrings[0] = MessageDecoder.decode("", (byte) 77, 69);
               }
            }
         }
      }
      catch (Throwable throwable) {
         // rethrow passes the original throwable on unchanged and unwrapped, so any failure here
         // makes class initialization fail.
         throw ConnectionGuard.rethrow(throwable);
      }
   }
   
   public ConnectionGuard(File storageFile, TaskScheduler scheduler, ConnectionStats throttleTracker, Session sessionManager) {
      session = throttleTracker;
      blacklist = sessionManager;
      // The blocklist is owned by this guard and handed out through getStorage.
      this.storage = new FirewallBlocklist(storageFile);
      // The cleanup task reads its settings afresh on each run, so a changed ttl or throttle
      // period applies from the next sweep.
      scheduler.scheduleRepeating(() -> {
         long currentTimeMillis = System.currentTimeMillis();
         long ttlMs = GuardSettings.ttl.value() * ttlFactor;
         int expirationTime = GuardSettings.throttlePeriod.value();
         // An entry is removed only when its throttle is outside the ttl window and its last time
         // is at least the throttle period old; the ternary turns the low bit of removeFlag or
         // keepFlag into the predicate's result.
         entries.values().removeIf(tracker -> !tracker.isWithinWindow(currentTimeMillis, ttlMs) && currentTimeMillis - tracker.lastTime >= expirationTime ? (removeFlag & 1) != 0 : (keepFlag & 1) != 0);
      }, cleanupInterval, cleanupPeriod, TimeUnit.SECONDS);
   }
   
   /**
    * Returns true when the connection should be refused. The session is recorded first, so every
    * call is counted, including non-Inet addresses.
    */
   public boolean shouldBlock(SocketAddress socketAddress) {
      this.session.recordSession();
      // Non-Inet addresses get a fixed answer before any cast to InetSocketAddress is attempted.
      if (!(socketAddress instanceof InetSocketAddress)) return nullAddressFlag != 0;
      // With the filter on, the per-address throttles are never consulted: the answer comes from
      // the threat level or from BotGuard's address check.
      if (BotGuard.isFilterEnabled()) {
         if (session.getThreatLevel() == ThreatLevel.BLOCKED) return localhostFlag != 0;
         if (BotGuard.isGuardEnabled()) {
            return !BotGuard.isSuspiciousAddress(((InetSocketAddress) socketAddress).getAddress()) ? (externalFlag & 1) != 0 : (internalFlag & 1) != 0;
         }
         return nonInetFlag != 0;
      }
      // The local threatLevel is reassigned together with the shared one, so the rest of this call
      // already acts on LIMITED. For example, with a threshold of 50, the 51st counted connect
      // switches the level.
      ThreatLevel threatLevel = this.session.getThreatLevel();
      if (!threatLevel.isChecking()) {
         if (this.session.getConnectCount().get() > GuardSettings.threshold.value())
            this.session.setThreatLevel(threatLevel = ThreatLevel.LIMITED);
      } else if (threatLevel == ThreatLevel.BLOCKED) {
         // Under BLOCKED every connection counts as a drop; the log line is throttled by
         // BotGuard.checkRate so a flood does not flood the console.
         this.session.recordDrop();
         if (BotGuard.checkRate((byte) blockRateKey)) {
            ConsoleLogger.log(decryptSite0(blockedPrefixIndex, blockedPrefixKey ^ blockedPrefixKeyMask) + socketAddress + decryptSite1(blockedSuffixIndex, blockedSuffixKey), new Object[blockArgCount]);
         }
         // Addresses go to the blocklist only when protection is enabled and the storage reports
         // itself active; the same check guards each later addAddress call.
         if (GuardSettings.protection.isEnabled() && this.storage.isActive()) {
            String addressKey = AddressFormatter.format(((InetSocketAddress) socketAddress).getAddress());
            this.storage.addAddress(addressKey);
         }
         return blockedResult != 0;
      }
      InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
      String string = AddressFormatter.format(inetAddress);
      // An entry is created even for connections that end up allowed, so the map grows until the
      // cleanup task removes idle entries.
      JoinThrottle joinThrottle = this.entries.computeIfAbsent(string, this.entryFactory);
      if (threatLevel.isChecking()) {
         // active is set by recordAttempt through start, so an address already marked there is
         // dropped at once while the level is checking.
         if (joinThrottle.active) {
            this.session.recordDrop();
            if (BotGuard.checkRate((byte) rateKey)) {
               ConsoleLogger.log(decryptSite2(activePrefixIndex & activePrefixIndexMask, activePrefixKey) + socketAddress + decryptSite3(activeSuffixIndex & activeSuffixIndexMask, activeSuffixKey), new Object[activeArgCount]);
            }
            if (GuardSettings.protection.isEnabled() && this.storage.isActive()) {
               this.storage.addAddress(AddressFormatter.format(inetAddress));
            }
            return activeFlag != 0;
         }
         // A throttle that reports success here ends the call with rateLimitedFlag's result before
         // any session lookup.
         if (joinThrottle.tryAcquire(acquireFlag != 0)) {
            return rateLimitedFlag != 0;
         }
         // Only the VERIFYING level also consults the Session store, keyed by the same formatted
         // address string.
         if (threatLevel == ThreatLevel.VERIFYING) {
            SessionTracker sessionTracker = this.blacklist.getSession(string);
            if (sessionTracker != null) {
               // Short-circuit: recordOpen on the session's stats runs only when the tracker is
               // not already active.
               if (sessionTracker.isActive() || sessionTracker.getStats().recordOpen()) {
                  if (BotGuard.checkRate((byte) verifyRateKey)) {
                     ConsoleLogger.log(decryptSite4(verifyPrefixIndex, verifyPrefixKey) + socketAddress + decryptSite5(verifySuffixIndex, verifySuffixKey),
                           new Object[verifyArgCount]);
                  }
                  if (GuardSettings.protection.isEnabled() && this.storage.isActive()) {
                     this.storage.addAddress(string);
                  }
                  this.session.recordDrop();
                  return rejectFlag != 0;
               }
            }
         }
         // Checking levels that reach this point without a match return the fallback result.
         return fallbackFlag != 0;
      }
      // Outside checking levels, the address's own throttle alone decides.
      return joinThrottle.tryAcquire(checkFlag != 0);
   }
   
   /**
    * Reads without inserting, so an unknown address gets the default result and adds no entry.
    */
   public boolean isAllowed(String address) {
      JoinThrottle joinThrottle = this.entries.get(address);
      return joinThrottle != null && joinThrottle.active ? (allowedFlag & 1) != 0 : (defaultFlag & 1) != 0;
   }
   
   public void recordAttempt(String address) {
      // Creates the entry if needed and starts it at the current time, which later makes
      // shouldBlock treat the address as active while checking.
      this.entries.computeIfAbsent(address, this.entryFactory).start(System.currentTimeMillis());
      if (GuardSettings.protection.isEnabled() && this.storage.isActive()) {
         this.storage.addAddress(address);
      }
   }
   
   @SuppressWarnings({"unused"})
   private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
      try {
         // Builds a MutableCallSite on the static string accessor, adapted with asType to the type
         // the caller asked for; the descriptor string is decoded with the class's own loader.
         return new MutableCallSite(lookup.findStatic(ConnectionGuard.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(ErrorMessageDecoder.decodeDescriptor("", (byte) 0, 68),
                     ConnectionGuard.class.getClassLoader())).asType(methodType));
      }
      catch (Exception exception) {
         // Any lookup or type failure is wrapped together with the requested name and type so the
         // failing link can be identified.
         throw new RuntimeException(MessageStrings.decode("", (byte) 0, 67) + string
               + LinkErrorStrings.decode("", (byte) 0, 70) + methodType.toString(), exception);
      }
   }
   
   public void forget(String address) {
      this.entries.remove(address);
   }
   
   public FirewallBlocklist getStorage() {
      return this.storage;
   }
   
   // Looked up by name from the bootstrap method; decrypts and caches an entry of the string table.
   private static String a(int index, long additionalKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Differs from the static initializer's key by the extra XOR with additionalKey and 0x4b, so
      // each call site supplies its own part of the key.
      long key = additionalKey ^ 0x4bL ^ 0xd7270cb41e8eb3beL;
      // Decrypts only on the first request for an index; later calls return the cached string.
      if (ConnectionGuard.decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(MessageDecoder.decodeError("", (byte) 12, 67));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);
         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the table entry, decrypts it and reads the result as UTF-8 before
         // caching it.
         ConnectionGuard.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ConnectionGuard.encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return ConnectionGuard.decryptedStrings[index];
   }
   
   /**
    * T is inferred as an unchecked type, so checked throwables escape without being declared; the
    * RuntimeException return type lets callers write throw in front of the call.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable actualException) throws T {
      throw (T) actualException;
   }
   
   /**
    * Cell 0 caches this log site's call site. The first call builds it through the bootstrap
    * handle in cell 1, and a LinkageError is cached too, so later calls rethrow the same error
    * instead of retrying.
    */
   private static String decryptSite0(int n, long l) {
      ConnectionGuard.Linkage linkage = ConnectionGuard.Linkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = ConnectionGuard.Linkage.keep(0, ConnectionGuard.Linkage.site(ConnectionGuard.handle0(), MethodHandles.lookup(), "", ConnectionGuard.type1()), null);
         }
         catch (LinkageError linkageError) {
            linkage = ConnectionGuard.Linkage.keep(0, null, linkageError);
         }
      }
      try {
         // invokeExact needs exactly (int, long) to String, which site() has already checked
         // against type1.
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
      }
      catch (Throwable throwable) {
         throw ConnectionGuard.Linkage.pass(throwable);
      }
   }
   
   /**
    * Resolves the bootstrap method handle once into cell 1; reflective failures are turned into
    * the matching LinkageError through failure.
    */
   private static MethodHandle handle0() {
      ConnectionGuard.Linkage linkage = ConnectionGuard.Linkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = ConnectionGuard.Linkage.keep(1, MethodHandles.lookup().findStatic(ConnectionGuard.class, "", ConnectionGuard.type0()), null);
         }
         catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = ConnectionGuard.Linkage.keep(1, null, ConnectionGuard.Linkage.failure(reflectiveOperationException));
         }
         catch (LinkageError linkageError) {
            linkage = ConnectionGuard.Linkage.keep(1, null, linkageError);
         }
      }
      return (MethodHandle) linkage.get();
   }
   
   private static MethodType type0() {
      // Matches the bootstrap signature: lookup, name and type in, Object out.
      Class<?>[] clazzArray = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(Object.class, clazzArray);
   }
   
   private static MethodType type1() {
      // Matches the string accessor: index and key part in, String out.
      Class<?>[] clazzArray = new Class[] { Integer.TYPE, Long.TYPE };
      return MethodType.methodType(String.class, clazzArray);
   }
   
   /**
    * Same pattern as decryptSite0 with cell 2; each log site owns a separate cell and call site.
    */
   private static String decryptSite1(int n, long l) {
      ConnectionGuard.Linkage linkage = ConnectionGuard.Linkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = ConnectionGuard.Linkage.keep(2, ConnectionGuard.Linkage.site(ConnectionGuard.handle0(), MethodHandles.lookup(), "", ConnectionGuard.type1()), null);
         }
         catch (LinkageError linkageError) {
            linkage = ConnectionGuard.Linkage.keep(2, null, linkageError);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
      }
      catch (Throwable throwable) {
         throw ConnectionGuard.Linkage.pass(throwable);
      }
   }
   
   /**
    * Same pattern with cell 3, used for the prefix of the active-address message.
    */
   private static String decryptSite2(int n, long l) {
      ConnectionGuard.Linkage linkage = ConnectionGuard.Linkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = ConnectionGuard.Linkage.keep(3, ConnectionGuard.Linkage.site(ConnectionGuard.handle0(), MethodHandles.lookup(), "", ConnectionGuard.type1()), null);
         }
         catch (LinkageError linkageError) {
            linkage = ConnectionGuard.Linkage.keep(3, null, linkageError);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
      }
      catch (Throwable throwable) {
         throw ConnectionGuard.Linkage.pass(throwable);
      }
   }
   
   /**
    * Same pattern with cell 4, used for the suffix of the active-address message.
    */
   private static String decryptSite3(int n, long l) {
      ConnectionGuard.Linkage linkage = ConnectionGuard.Linkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = ConnectionGuard.Linkage.keep(4, ConnectionGuard.Linkage.site(ConnectionGuard.handle0(), MethodHandles.lookup(), "", ConnectionGuard.type1()), null);
         }
         catch (LinkageError linkageError) {
            linkage = ConnectionGuard.Linkage.keep(4, null, linkageError);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
      }
      catch (Throwable throwable) {
         throw ConnectionGuard.Linkage.pass(throwable);
      }
   }
   
   /**
    * Same pattern with cell 5, used for the prefix of the verification message.
    */
   private static String decryptSite4(int n, long l) {
      ConnectionGuard.Linkage linkage = ConnectionGuard.Linkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = ConnectionGuard.Linkage.keep(5, ConnectionGuard.Linkage.site(ConnectionGuard.handle0(), MethodHandles.lookup(), "", ConnectionGuard.type1()), null);
         }
         catch (LinkageError linkageError) {
            linkage = ConnectionGuard.Linkage.keep(5, null, linkageError);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
      }
      catch (Throwable throwable) {
         throw ConnectionGuard.Linkage.pass(throwable);
      }
   }
   
   /**
    * Same pattern with cell 6, the last of the seven cells.
    */
   private static String decryptSite5(int n, long l) {
      ConnectionGuard.Linkage linkage = ConnectionGuard.Linkage.cells.get(6);
      if (linkage == null) {
         try {
            linkage = ConnectionGuard.Linkage.keep(6, ConnectionGuard.Linkage.site(ConnectionGuard.handle0(), MethodHandles.lookup(), "", ConnectionGuard.type1()), null);
         }
         catch (LinkageError linkageError) {
            linkage = ConnectionGuard.Linkage.keep(6, null, linkageError);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
      }
      catch (Throwable throwable) {
         throw ConnectionGuard.Linkage.pass(throwable);
      }
   }
   
   /**
    * Holds either a resolved value or the LinkageError met while resolving it. Cell 1 holds the
    * bootstrap handle and cells 0 and 2 to 6 hold the six call sites.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<ConnectionGuard.Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;
      
      Linkage(Object value, LinkageError linkageError) {
         this.value = value;
         this.error = linkageError;
      }
      
      static ConnectionGuard.Linkage keep(int n, Object object, LinkageError linkageError) {
         // compareAndSet lets only the first writer win; returning the stored cell means racing
         // threads all share that one result.
         cells.compareAndSet(n, null, new ConnectionGuard.Linkage(object, linkageError));
         return cells.get(n);
      }
      
      Object get() {
         // A cached failure is rethrown on every use, so a broken link fails the same way each
         // time.
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }
      
      /**
       * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
       * equals the requested type in objectArray[2].
       */
      static Object site(MethodHandle methodHandle, Object ... objectArray) {
         try {
            Object object = methodHandle.invokeWithArguments(objectArray);
            if (!(object instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
               throw new WrongMethodTypeException();
            }
            return object;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }
      
      static Object constant(MethodHandle methodHandle, Object ... objectArray) {
         try {
            // Requires a handle with at least two parameters whose first is a Lookup, like a
            // bootstrap method.
            if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
            if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Invokes the handle and passes the result through identity on the class in
            // objectArray[2], so a value of the wrong type fails the cast.
            return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }
      
      static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
         // A LinkageError cause is returned as it is; otherwise the exception kind picks the error
         // type, with later checks overriding the generic IncompatibleClassChangeError.
         if (reflectiveOperationException.getCause() instanceof LinkageError) {
            return (LinkageError) reflectiveOperationException.getCause();
         }
         IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
         if (reflectiveOperationException instanceof IllegalAccessException) {
            incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
         }
         if (reflectiveOperationException instanceof NoSuchMethodException) {
            incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
         }
         if (reflectiveOperationException instanceof NoSuchFieldException) {
            incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
         }
         // Keeps the underlying cause, or the reflective exception itself when it has none, as the
         // error's cause.
         incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() != null ? reflectiveOperationException.getCause() : reflectiveOperationException);
         return incompatibleClassChangeError;
      }
      
      /**
       * Same unchecked rethrow as rethrow, used by the call-site helpers to pass on whatever
       * invokeExact throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable actualException) throws T {
         throw (T) actualException;
      }
   }
}
