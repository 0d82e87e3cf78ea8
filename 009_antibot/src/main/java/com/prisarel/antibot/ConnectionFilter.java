/*
 * Decides whether an incoming socket connection may proceed, keeping a per-address RateLimiter2
 * map keyed by the formatted IP text, plus a scheduled sweep that prunes that map. allowConnection
 * first counts the call on the shared ClientProbe, then branches on the address type, on
 * AntiBotGuard's external mode, and otherwise on the session state, which it can itself raise to
 * ATTACK once the connection count passes ATTACK_THRESHOLD. While under attack, lockdown, an
 * already blocked entry, the rate limiter and, in STRICT state, a suspicious PlayerInfo record can
 * each end the check, logging the address and optionally saving it through BlockListManager. Log
 * text comes from a static table of encoded strings filled when the class initializes and decoded
 * on first use.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionFilter {

   // Encoded flags, log levels and string keys read by the checks below.
   private static final int CLEANUP_ASYNC = (1024 >>> 74 | 1024 << -74) & ~0;
   private static final long CLEANUP_DELAY = Long.reverse(-1152921504606846976L);
   private static final long CLEANUP_PERIOD = Long.reverse(-1152921504606846976L);
   private static final int BLOCKED_FLAG = Integer.reverse(Integer.MIN_VALUE);
   private static final int UNBLOCKED_FLAG = Integer.reverse(0);
   private static final int NON_INET_RESULT = Integer.reverse(0);
   private static final int EXTERNAL_LOCKDOWN_RESULT = 16 >>> 164 | 16 << ~164 + 1;
   private static final int NOT_WHITELISTED_FLAG = Integer.reverse(Integer.MIN_VALUE);
   private static final int WHITELISTED_FLAG = Integer.reverse(0);
   private static final int EXTERNAL_DEFAULT_RESULT = (0 >>> 140 | 0 << ~140 + 1) & ~0;
   private static final int LOCKDOWN_LOG_LEVEL = Integer.reverse(1073741824);
   private static final int LOCKDOWN_PREFIX_INDEX = 0 >>> 187 | 0 << -187;
   private static final long LOCKDOWN_PREFIX_KEY = Long.reverse(-7707730084773510385L);
   private static final long LOCKDOWN_PREFIX_MASK = Long.reverse(-1729382256910270464L);
   private static final int LOCKDOWN_SUFFIX_INDEX = (65536 >>> 80 | 65536 << ~80 + 1) & ~0;
   private static final long LOCKDOWN_SUFFIX_KEY = Long.reverse(9009631732025770767L);
   private static final int LOCKDOWN_RESULT = 65536 >>> 176 | 65536 << ~176 + 1;
   private static final int BLOCKED_LOG_LEVEL = 64 >>> 5 | 64 << -5;
   private static final int BLOCKED_PREFIX_INDEX = Integer.reverse(1073741824);
   private static final long BLOCKED_PREFIX_KEY = Long.reverse(-7707730084773510385L);
   private static final long BLOCKED_PREFIX_MASK = Long.reverse(-1729382256910270464L);
   private static final int BLOCKED_SUFFIX_INDEX = (6 >>> 65 | 6 << -65) & ~0;
   private static final long BLOCKED_SUFFIX_KEY = Long.reverse(9009631732025770767L);
   private static final int BLOCKED_RESULT = (2 >>> 97 | 2 << -97) & ~0;
   private static final int ACQUIRE_FLAG = 131072 >>> 81 | 131072 << ~81 + 1;
   private static final int RATE_LIMITED_RESULT = Integer.reverse(Integer.MIN_VALUE);
   private static final int STRICT_LOG_LEVEL = Integer.reverse(1073741824);
   private static final int STRICT_PREFIX_INDEX = Integer.reverse(536870912);
   private static final int STRICT_PREFIX_INDEX_MASK = Integer.reverse(-1);
   private static final long STRICT_PREFIX_KEY = Long.reverse(9009631732025770767L);
   private static final int STRICT_SUFFIX_INDEX = Integer.reverse(-1610612736);
   private static final long STRICT_SUFFIX_KEY = Long.reverse(-7707730084773510385L);
   private static final long STRICT_SUFFIX_MASK = Long.reverse(-1729382256910270464L);
   private static final int STRICT_RESULT = Integer.reverse(Integer.MIN_VALUE);
   private static final int ALLOWED_RESULT = (0 >>> 242 | 0 << ~242 + 1) & ~0;
   private static final int PASSIVE_ACQUIRE_FLAG = Integer.reverse(0);
   private static final long MILLIS_PER_SECOND = Long.reverse(1711367858400788480L);
   private static final int EXPIRED_FLAG = 4096 >>> 172 | 4096 << ~172 + 1;
   private static final int KEPT_FLAG = Integer.reverse(0);
   private static final int DECRYPTED_COUNT = Integer.reverse(1610612736);
   private static final int ENCRYPTED_COUNT = Integer.reverse(1610612736);
   private static long stringKeySeed;
   /**
    * Both arrays share one index space: encryptedStrings holds Base64 text and decryptedStrings
    * caches the decoded result, where a null slot means that index has not been decoded yet.
    */
   private static String[] decryptedStrings = new String[DECRYPTED_COUNT];
   private static String[] encryptedStrings = new String[ENCRYPTED_COUNT];
   private final ClientProbe session;
   private final PlayerInfo handler;
   private final BlockListManager store;
   /**
    * A ConcurrentHashMap, because the scheduled sweep's removeIf and the connection threads'
    * computeIfAbsent calls can touch the map at the same time.
    */
   private final Map<String, RateLimiter2> entries = new ConcurrentHashMap<>();
   /**
    * Shared factory for computeIfAbsent that ignores the key, so each new address gets a fresh
    * limiter.
    */
   private final Function<String, RateLimiter2> entryFactory = (key) -> {
      return new RateLimiter2();
   };


   /**
    * The store is built from the given file, and the cleanup task is registered here, so every
    * instance schedules its own sweep.
    */
   public ConnectionFilter(File file, TaskScheduler scheduler, ClientProbe session, PlayerInfo handler) {
      this.session = session;
      this.handler = handler;
      this.store = new BlockListManager(file);
      // Periodically drops entries that are no longer blocked and have expired.
      scheduler.scheduleRunnableAtRate(CLEANUP_ASYNC != 0, () -> {
         long now = System.currentTimeMillis();
         // The configured block time is scaled by MILLIS_PER_SECOND before isBlockedWithin
         // compares it against the millisecond clock value now.
         long blockMillis = ConnectionState.BLOCK_TIME.asInt() * MILLIS_PER_SECOND;
         // The entry lifetime is compared directly with a millisecond difference below, with no
         // scaling.
         int expiry = ConnectionState.ENTRY_LIFETIME.asInt();
         this.entries.values().removeIf((entry) -> {
            // An entry is removed only when it is no longer blocked within the window and its
            // lastWindowStart lies at least expiry in the past. For example, with an expiry of
            // 5000, a non-blocked entry whose window began 6000 ms before now is dropped.
            return !entry.isBlockedWithin(now, blockMillis) && now - entry.lastWindowStart >= expiry?(EXPIRED_FLAG & 1) != 0:(KEPT_FLAG & 1) != 0;
         });
      }, CLEANUP_DELAY, CLEANUP_PERIOD, TimeUnit.SECONDS);
   }

   /**
    * Reads the blocked field of the stored entry. An address with no entry takes the
    * UNBLOCKED_FLAG branch.
    */
   public boolean isVerified(String address) {
      RateLimiter2 entry = this.entries.get(address);
      return entry != null && entry.blocked?(BLOCKED_FLAG & 1) != 0:(UNBLOCKED_FLAG & 1) != 0;
   }

   public void touch(String address) {
      // The entry is created if absent and marked blocked at the current time. The key must use
      // the same format that IpAddressFormatter produces in allowConnection, or the two never
      // match.
      this.entries.computeIfAbsent(address, this.entryFactory).markBlocked(System.currentTimeMillis());
      if(ConnectionState.SAVE_BLOCKED_ADDRESSES.asBoolean() && this.store.isEnabled()) {
         this.store.addEntry(address);
      }

   }

   public void forget(String address) {
      // Dropping the entry means the address's next connection starts with a new limiter and no
      // blocked mark.
      this.entries.remove(address);
   }

   /**
    * Returns whether the connection is let through, using the result constants chosen on each path
    * below.
    */
   public boolean allowConnection(SocketAddress address) {
      ConnectionContext state;
      // Counting happens before any branch, so every call, including rejected and non-inet ones,
      // raises the count that is compared with ATTACK_THRESHOLD.
      this.session.countConnection();
      if(!(address instanceof InetSocketAddress)) {
         return NON_INET_RESULT != 0;
      } else if(AntiBotGuard.isExternalMode()) {
         state = this.session.getState();
         if(state == ConnectionContext.LOCKDOWN) {
            return EXTERNAL_LOCKDOWN_RESULT != 0;
         } else if(AntiBotGuard.isWhitelistRequired()) {
            return !AntiBotGuard.isWhitelisted(((InetSocketAddress)address).getAddress())?(NOT_WHITELISTED_FLAG & 1) != 0:(WHITELISTED_FLAG & 1) != 0;
         } else {
            return EXTERNAL_DEFAULT_RESULT != 0;
         }
      } else {
         state = this.session.getState();
         // Once the count passes the threshold, the shared state is set to ATTACK. The local
         // variable is updated too, so this same call takes the under-attack path below.
         if(!state.isUnderAttack()) {
            if(this.session.getConnectionCount().get() > ConnectionState.ATTACK_THRESHOLD.asInt()) {
               state = ConnectionContext.ATTACK;
               this.session.setState(state);
            }
         } else if(state == ConnectionContext.LOCKDOWN) {
            this.session.countBlocked();
            if(AntiBotGuard.shouldLog((byte)LOCKDOWN_LOG_LEVEL)) {
               ActionLog.log(decrypt(LOCKDOWN_PREFIX_INDEX, LOCKDOWN_PREFIX_KEY ^ LOCKDOWN_PREFIX_MASK) + address + decrypt(LOCKDOWN_SUFFIX_INDEX, LOCKDOWN_SUFFIX_KEY));
            }

            if(ConnectionState.SAVE_BLOCKED_ADDRESSES.asBoolean() && this.store.isEnabled()) {
               // The saved form is the formatted IP, while the log line above uses the full socket
               // address.
               String ip = IpAddressFormatter.formatAddress(((InetSocketAddress)address).getAddress());
               this.store.addEntry(ip);
            }

            return LOCKDOWN_RESULT != 0;
         }

         InetAddress inetAddress = ((InetSocketAddress)address).getAddress();
         String ip = IpAddressFormatter.formatAddress(inetAddress);
         // Every address checked in local mode gets an entry, including allowed ones. Only the
         // scheduled sweep removes them.
         RateLimiter2 entry = this.entries.computeIfAbsent(ip, this.entryFactory);
         if(state.isUnderAttack()) {
            // A blocked entry is refused here whatever its rate.
            if(entry.blocked) {
               this.session.countBlocked();
               if(AntiBotGuard.shouldLog((byte)BLOCKED_LOG_LEVEL)) {
                  ActionLog.log(decrypt(BLOCKED_PREFIX_INDEX, BLOCKED_PREFIX_KEY ^ BLOCKED_PREFIX_MASK) + address + decrypt(BLOCKED_SUFFIX_INDEX, BLOCKED_SUFFIX_KEY));
               }

               if(ConnectionState.SAVE_BLOCKED_ADDRESSES.asBoolean() && this.store.isEnabled()) {
                  this.store.addEntry(IpAddressFormatter.formatAddress(inetAddress));
               }

               return BLOCKED_RESULT != 0;
            } else if(entry.tryAcquire(ACQUIRE_FLAG != 0)) {
               return RATE_LIMITED_RESULT != 0;
            } else {
               if(state == ConnectionContext.STRICT) {
                  // Only STRICT state consults the player record. A null record falls through to
                  // ALLOWED_RESULT.
                  AddressRecordFactory record = this.handler.find(ip);
                  // A suspicious flag on either the record itself or its details is enough to
                  // refuse.
                  if(record != null && (record.isSuspicious() || record.getDetails().isSuspicious())) {
                     if(AntiBotGuard.shouldLog((byte)STRICT_LOG_LEVEL)) {
                        ActionLog.log(decrypt(STRICT_PREFIX_INDEX & STRICT_PREFIX_INDEX_MASK, STRICT_PREFIX_KEY) + address + decrypt(STRICT_SUFFIX_INDEX, STRICT_SUFFIX_KEY ^ STRICT_SUFFIX_MASK));
                     }

                     if(ConnectionState.SAVE_BLOCKED_ADDRESSES.asBoolean() && this.store.isEnabled()) {
                        this.store.addEntry(ip);
                     }

                     this.session.countBlocked();
                     return STRICT_RESULT != 0;
                  }
               }

               return ALLOWED_RESULT != 0;
            }
         } else {
            // Outside attack states, the limiter's answer for PASSIVE_ACQUIRE_FLAG is returned
            // directly as the result.
            return entry.tryAcquire(PASSIVE_ACQUIRE_FLAG != 0);
         }
      }
   }

   /**
    * Returns the same BlockListManager instance this filter writes to, so callers share its
    * file-backed list.
    */
   public BlockListManager getStore() {
      return this.store;
   }

   // Links a call site to the static string lookup method of this class.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ConnectionFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.unscramble("", (byte)99, 68), ConnectionFilter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(LinkMessageDecoder.unmask("", (byte)99, 66) + name + TypeMessageDecoder.reveal("", (byte)99, 70) + type.toString(), e);
      }
   }

   // Looks up a string, passing any checked exception through unchanged.
   private static String decrypt(int index, long key) {
      try {
         return a(index, key);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key comes from xoring the caller's key with two fixed values, so each index only
      // decodes correctly with the key its call site passes.
      long desKey = key ^ 0x17L ^ 0xbea8b5fd743f89c2L;
      // After the first successful decode of an index, later calls return the cached string and
      // skip all cipher setup.
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failed cipher or key-factory lookup is replaced by a RuntimeException, and the
            // original exception is not attached.
            throw new RuntimeException(ErrorTextDecoder.decode("", (byte)95, 67));
         }

         // The key bytes are taken big-endian: byte i is the long shifted left by i*8, keeping its
         // top 8 bits. For example, 0x0102030405060708 yields the bytes 01 through 08 in order.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(desKey >>> 56);
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded, then decrypted, and the bytes are read back as
         // UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Runs once from the static initializer to fill encryptedStrings, which must happen before any
    * decrypt call reads those slots.
    */
   private static void loadEncryptedStrings() {
      try {
         stringKeySeed = -1097789780585541463L;
         // Uses the same xor and byte-splitting key derivation as a, seeded from stringKeySeed.
         long desKey = stringKeySeed ^ 0xbea8b5fd743f89c2L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(desKey >>> 56);
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;
         // Only the first round runs; the other cases are never reached.
         for(int round = 0; round < rounds; round++) {
            switch(round) {
            case 0:
               // Slots 0 to 5 receive the Base64 text that a later decodes. Each slot's index must
               // match the index used by the log calls in allowConnection.
               encryptedStrings[0] = PrimaryStringDecoder.unscramble("", (byte)33, 68);
               encryptedStrings[1] = PrimaryStringDecoder.restore("", (byte)33, 69);
               encryptedStrings[2] = SecondaryStringDecoder.reveal("", (byte)33, 70);
               encryptedStrings[3] = MessageDecoder.unmask("", (byte)33, 66);
               encryptedStrings[4] = LabelDecoder.restore("", (byte)33, 69);
               encryptedStrings[5] = SecondaryStringDecoder.unmask("", (byte)33, 66);
               break;
            case 1:
               encryptedStrings[0] = PhraseDecoder.unpack("", (byte)33, 65);
               encryptedStrings[1] = WordDecoder.unscramble("", (byte)33, 68);
               encryptedStrings[2] = TokenDecoder.unscramble("", (byte)33, 68);
               encryptedStrings[3] = SymbolDecoder.unmask("", (byte)33, 66);
               encryptedStrings[4] = FragmentDecoder.decode("", (byte)33, 67);
               encryptedStrings[5] = SymbolDecoder.unscramble("", (byte)33, 68);
               break;
            case 2:
               encryptedStrings[0] = PhraseDecoder.reveal("", (byte)33, 70);
               break;
            case 4:
               encryptedStrings[0] = SegmentDecoder.decode("", (byte)33, 67);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast to T lets any Throwable, checked or not, leave the method without being
    * declared. The method always throws, and its RuntimeException return type lets callers write
    * throw rethrow(...) so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // Runs during class initialization, so the table is filled before any instance exists. A
      // throwable raised here fails the class initialization.
      loadEncryptedStrings();
   }

}
