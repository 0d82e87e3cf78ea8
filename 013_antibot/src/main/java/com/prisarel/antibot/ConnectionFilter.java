/*
 * Decides whether an incoming connection may proceed by keeping a limiter per address text,
 * reporting each check to a shared monitor and, when enabled, saving refused addresses to storage.
 * allowConnection is the entry point. recordAccess and remove change the same map, and a task
 * scheduled in the constructor prunes it on a fixed period. Log text is held as encrypted Base64
 * strings that the static block fills at class load. They are decrypted on first use through call
 * sites built once per cell by CallSiteLinker and bound to the private method a. Both string
 * arrays must be allocated before initStrings runs.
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

public class ConnectionFilter {
   private final AddressStorage storage;
   private final ConnectionMonitor guard;
   private final ConnectionTracker2 addressLists;
   /**
    * Keyed by the text from AddressFormatter.toAddressString. A ConcurrentHashMap, so the
    * scheduled removeIf can iterate while connection checks call computeIfAbsent.
    */
   private final Map<String, RateLimiter> entries = new ConcurrentHashMap<>();
   /**
    * Initial delay, in seconds, handed to the cleanup schedule. It is computed by bit reversal
    * during class loading.
    */
   private static long cleanupDelay = Long.reverse(-1152921504606846976L);
   /**
    * These static fields are set in the static block. They are read either as booleans (non-zero,
    * or low bit set) that form the method results, or as key and seed arguments to the decrypt
    * call sites. Changing any value changes a filter decision or breaks a log message.
    */
   private static int denyFlag;
   private static int secondFlag;
   private static int keyH;
   private static int indexI;
   private static int keyJ;
   private static int keyKappa;
   private static int joinChain;
   private static int queueChain;
   private static long counterN;
   private static int partCount;
   private static int indexP;
   private static long flagQ;
   private static int maskR;
   private static int flagS;
   private static int keyTau;
   private static int maskU;
   private static long blockValueV;
   private static int keyOmega;
   private static long arrayLenX;
   private static long flagY;
   private static int limitZ;
   private static int countAa;
   private static int indexAb;
   /**
    * Decryption cache indexed by key, with null meaning not yet decrypted. Its length comes from
    * cacheSize.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 ciphertexts written by initStrings and read by a with the same key used for the cache.
    */
   private static String[] encryptedStrings;
   private static long cleanupPeriod;
   private static long keySeed;
   private static int attemptCount;
   private static int partsExpected;
   private static long indexOne;
   private static int indexAf;
   private static int maskG;
   private static long cutoffTimeHigh;
   private static int cutoffTimeLow;
   private static int joinAllowedFlag;
   private static int joinBlockedFlag;
   private static long flagAl;
   private static int addressLimit;
   private static int flagAn;
   private static int cacheSize;
   private static int argCount;
   private static int cipherSeed2;
   /**
    * Static initializers run in textual order, so this is set before the static block below. It
    * becomes the boolean first argument of the cleanup schedule.
    */
   private static int emptyChain = 4 >>> 226 | 4 << ~226 + 1;

   /**
    * Dropping the entry means the next allowConnection or recordAccess for this address starts
    * from a new RateLimiter made by entryFactory.
    */
   public void remove(String address) {
      this.entries.remove(address);
   }

   public boolean allowConnection(SocketAddress connectAddress) {
      // Counted on every call before any check, including calls whose address is not an
      // InetSocketAddress.
      this.guard.countSuccess();
      // Addresses that are not InetSocketAddress cannot be cast below. They get a fixed result and
      // never touch the limiter map.
      if (!(connectAddress instanceof InetSocketAddress)) {
         return secondFlag != 0;
      } else if (ConnectionGuard.isAntiBotEnabled()) {
         if (this.guard.getState() == ConnectionHandler.LOCKDOWN) {
            return keyH != 0;
         } else {
            if (ConnectionGuard.isProxyEnabled()) {
               InetAddress loginaddress = ((InetSocketAddress)connectAddress).getAddress();
               // The raw InetAddress is checked here, unlike the branches below, which key by
               // formatted text.
               if (ConnectionGuard.isBlockedAddress(loginaddress)) {
                  return (keyJ & 1) != 0;
               }

               return (indexI & 1) != 0;
            }

            return keyKappa != 0;
         }
      } else {
         ConnectionHandler antibotMethod = this.guard.getState();
         if (!antibotMethod.isActive()) {
            // Strictly greater than the threshold. With a threshold of 50, a count of 50 keeps the
            // state and 51 switches it. The local variable is assigned in the same expression, so
            // the checks below already see the new state within this call.
            if (this.guard.getFailureCount().get() > Settings.ATTACK_THRESHOLD.asInt()) {
               this.guard.setState(antibotMethod = ConnectionHandler.UNDER_ATTACK);
            }
         } else if (antibotMethod == ConnectionHandler.LOCKDOWN) {
            // Lockdown refuses without creating a limiter entry, but it still counts the join.
            this.guard.countJoin();
            // Logging happens only when allowAttempt accepts this byte key. The message is a
            // decrypted prefix, the socket address and a decrypted suffix.
            if (ConnectionGuard.allowAttempt((byte)joinChain)) {
               ConsoleLogger.log(decryptSite0(queueChain, counterN) + connectAddress + decryptSite1(partCount & indexP, flagQ));
            }

            // Saving needs both the setting and an enabled storage. The text form matches the map
            // key used elsewhere.
            if (Settings.PERSIST_BLOCKED.asBoolean() && this.storage.isEnabled()) {
               String loginaddress = AddressFormatter.toAddressString(((InetSocketAddress)connectAddress).getAddress());
               this.storage.add(loginaddress);
            }

            return maskR != 0;
         }

         InetAddress inetAddress = ((InetSocketAddress)connectAddress).getAddress();
         String addressText = AddressFormatter.toAddressString(inetAddress);
         // The same formatted text must be passed to isExempt, remove and recordAccess, or they
         // will miss this entry.
         RateLimiter limiter = this.entries.computeIfAbsent(addressText, this.entryFactory);
         if (antibotMethod.isActive()) {
            // An already throttled limiter is refused before tryAcquire runs, so its state is not
            // advanced by this call.
            if (limiter.throttled) {
               this.guard.countJoin();
               if (ConnectionGuard.allowAttempt((byte)flagS)) {
                  ConsoleLogger.log(decryptSite2(keyTau & maskU, blockValueV) + connectAddress + decryptSite3(keyOmega, arrayLenX ^ flagY));
               }

               if (Settings.PERSIST_BLOCKED.asBoolean() && this.storage.isEnabled()) {
                  this.storage.add(AddressFormatter.toAddressString(inetAddress));
               }

               return limitZ != 0;
            } else if (!limiter.tryAcquire(countAa != 0)) {
               if (antibotMethod == ConnectionHandler.STRICT) {
                  // A null session, or one that is neither flagged nor suspicious, falls through
                  // to the plain refusal result below.
                  LoginSession session = this.addressLists.getSession(addressText);
                  if (session != null && (session.isFlagged() || session.getProfile().isSuspicious())) {
                     if (ConnectionGuard.allowAttempt((byte)attemptCount)) {
                        ConsoleLogger.log(decryptSite4(partsExpected, indexOne) + connectAddress + decryptSite5(indexAf & maskG, cutoffTimeHigh));
                     }

                     if (Settings.PERSIST_BLOCKED.asBoolean() && this.storage.isEnabled()) {
                        this.storage.add(addressText);
                     }

                     this.guard.countJoin();
                     return cutoffTimeLow != 0;
                  }
               }

               return joinAllowedFlag != 0;
            } else {
               return indexAb != 0;
            }
         } else {
            // With no active protection, the limiter's own answer is returned unchanged.
            return limiter.tryAcquire(joinBlockedFlag != 0);
         }
      }
   }

   /**
    * An address with no entry gets the same result as one whose limiter is not throttled. Only a
    * present, throttled entry selects cipherSeed2.
    */
   public boolean isExempt(String address) {
      RateLimiter connection = this.entries.get(address);
      return connection != null && connection.throttled ? (cipherSeed2 & 1) != 0 : (denyFlag & 1) != 0;
   }

   /**
    * Instance field initializers run before the constructor body, so this factory exists before
    * any map access. It ignores the key and returns a fresh RateLimiter each time.
    */
   private final Function<String, RateLimiter> entryFactory = s -> new RateLimiter();

   /**
    * Derives an eight-byte DESKeySpec key from keySeed XOR a constant, then stores the ciphertexts
    * in encryptedStrings. It runs from the static block, so both arrays must already exist.
    */
   private static void initStrings() {
      try {
         keySeed = 6827511920943411507L;
         long seed = keySeed ^ 0x334aedd03b0f8c5bL;
         Cipher CIPHER = Cipher.getInstance(
            new String(
               new byte[]{(byte) (45 + 23), 69, (byte) (59 + 24), (byte) (25 + 22), (byte) (35 + 32), 66, (byte) (6 + 61),
                  (byte) (34 + 13), (byte) (11 + 69), (byte) (4 + 71), (byte) (41 + 26), (byte) (4 + 79), (byte) (27 + 26),
                  (byte) (57 + 23), (byte) (30 + 67), (byte) (19 + 81), (byte) (81 + 19), (byte) (38 + 67), (byte) (16 + 94),
                  (byte) (42 + 61)},
               StandardCharsets.UTF_8
            )
         );
         SecretKeyFactory SKF = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), (byte) (18 + 51), 83}, StandardCharsets.UTF_8));
         byte[] decryptedKey = new byte[8];
         byte IV = (byte)((int)(seed >>> 56));
         decryptedKey[0] = IV;

         for (int i = 1; i < 8; i++) {
            // Takes the i-th most significant byte of seed. With seed 0x0102030405060708, i = 3
            // gives (seed << 24) >>> 56 = 0x04, so the key bytes come out 01 through 08 in order.
            byte ivByte = (byte)((int)(seed << i * 8 >>> 56));
            decryptedKey[i] = ivByte;
         }

         int decryptedKeyInt = 1;
         // Mode 2 is Cipher.DECRYPT_MODE.
         CIPHER.init(2, SKF.generateSecret(new DESKeySpec(decryptedKey)), new IvParameterSpec(new byte[8]));

         for (int i = 0; i < decryptedKeyInt; i++) {
            switch (i) {
               // Writes slots 0 through 5, which a later reads by key. This needs argCount to be
               // at least 6.
               case 0:
                  encryptedStrings[0] = StringDecoderH.decode(
                     "\u0126\u0131\u0124\u0139\u0124\u0116\u014d\u0130\u0102\u011d\u010f\u0122\u013c\u0145\u0151\u013f\u0142\u014d\u0122\u0144\u0157\u014b\u0122\u0123",
                     (byte) 40, 66
                  );
                  encryptedStrings[1] = StringDecoderF3.decode(
                     "\u0479\u0462\u0496\u0477\u047c\u048b\u0478\u04ae\u0496\u046b\u0462\u0489\u04af\u0481\u04a5\u049f\u0480\u04b6\u046f\u0470\u0494\u047b\u04a7\u04b9\u0497\u04ae\u04a9\u0479\u04af\u04be\u04b3\u04b2\u04c1\u0490\u049b\u04c7\u04a9\u04a6\u048b\u04b9\u04be\u0499\u04c6\u0495",
                     (byte) 40,
                     67
                  );
                  encryptedStrings[2] = StringDecoderJ.decode(
                     "\u053b\u0546\u0539\u054e\u0539\u052b\u0562\u0545\u0517\u0532\u0524\u0537\u0551\u055a\u0566\u0554\u0557\u0562\u0537\u0559\u056c\u0560\u0537\u0538",
                     (byte) 40, 70
                  );
                  encryptedStrings[3] = StringDecoderEpsilon.decode(
                     "\u011b\u0104\u0138\u0119\u011e\u012d\u011a\u0150\u0138\u010d\u0104\u012b\u0151\u0123\u0147\u0141\u0122\u0158\u0111\u0112\u0136\u011d\u0149\u015b\u0139\u0150\u014b\u011b\u0151\u0160\u0155\u0154\u0163\u0132\u013d\u0169\u014b\u0148\u012d\u015b\u0160\u013b\u0168\u0137",
                     (byte) 40,
                     65
                  );
                  encryptedStrings[4] = StringDecoder10.decode(
                     "\u0126\u0131\u0124\u0139\u0124\u0116\u014d\u0130\u0102\u011d\u010f\u0122\u013c\u0145\u0151\u013f\u0142\u014d\u0122\u0144\u0157\u014b\u0122\u0123",
                     (byte) 40, 65
                  );
                  encryptedStrings[5] = StringDecoderB4.decode(
                     "\u0530\u0519\u054d\u052e\u0533\u0542\u052f\u0565\u054d\u0522\u0519\u0540\u0566\u0538\u055c\u0556\u0537\u056d\u0526\u0527\u054b\u0532\u055e\u0570\u054e\u0565\u0560\u0530\u0566\u0575\u056a\u0569\u0578\u0547\u0552\u057e\u0560\u055d\u0542\u0570\u0575\u0550\u057d\u054c",
                     (byte) 40, 69
                  );
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderA3.decode(
                     "\u0484\u048f\u0482\u0497\u0482\u0474\u04ab\u048e\u0460\u047b\u046d\u0490\u048c\u0494\u04b3\u0474\u048e\u0470\u0492\u0483\u0471\u0489\u0478\u04b7\u04af\u04b4\u04b9\u047a\u04a2\u04a1\u04af\u048e",
                     (byte) 40, 67
                  );
                  encryptedStrings[1] = StringDecoderB2.decode(
                     "\u0530\u0519\u054d\u052e\u0533\u0542\u052f\u0565\u054d\u0522\u0519\u0540\u0566\u0538\u055c\u0556\u0537\u056d\u0526\u0527\u054b\u0532\u055e\u0570\u054e\u0565\u0560\u0530\u0566\u0575\u056a\u0569\u0554\u055f\u0579\u054b\u055d\u0553\u055d\u0540\u0558\u0570\u0581\u054c",
                     (byte) 40, 70
                  );
                  encryptedStrings[2] = StringDecoderG.decode(
                     "\u053b\u0546\u0539\u054e\u0539\u052b\u0562\u0545\u0517\u0532\u0522\u0549\u0531\u0529\u053e\u053e\u0564\u0520\u0568\u0566\u055b\u055a\u0533\u0569\u0574\u0542\u0555\u0574\u052f\u054d\u0538\u0565",
                     (byte) 40, 69
                  );
                  encryptedStrings[3] = StringDecoderA2.decode(
                     "\u0479\u0462\u0496\u0477\u047c\u048b\u0478\u04ae\u0496\u046b\u0462\u0489\u04af\u0481\u04a5\u049f\u0480\u04b6\u046f\u0470\u0494\u047b\u04a7\u04b9\u0497\u04ae\u04a9\u0479\u04af\u04be\u04b3\u04b2\u04bc\u04a6\u049c\u04bc\u0489\u049a\u04b7\u04a8\u04c1\u049d\u04ce\u0495",
                     (byte) 40,
                     68
                  );
                  encryptedStrings[4] = StringDecoderC.decode(
                     "\u0126\u0131\u0124\u0139\u0124\u0116\u014d\u0130\u0102\u011d\u010e\u0120\u0112\u0155\u0124\u013f\u0138\u014d\u0145\u015b\u011b\u0135\u0130\u015a\u012c\u011b\u0119\u0138\u012c\u0142\u0145\u0147",
                     (byte) 40, 66
                  );
                  encryptedStrings[5] = StringDecoderG.decrypt(
                     "\u011b\u0104\u0138\u0119\u011e\u012d\u011a\u0150\u0138\u010d\u0104\u012b\u0151\u0123\u0147\u0141\u0122\u0158\u0111\u0112\u0136\u011d\u0149\u015b\u0139\u0150\u014b\u011b\u0151\u0160\u0155\u0154\u015c\u015a\u0138\u0129\u0146\u0169\u013e\u0161\u0163\u0150\u014a\u0137",
                     (byte) 40,
                     66
                  );
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderC.decrypt("\u047d\u0480\u047a\u047d\u0499\u046b\u0477\u04a8\u047a\u04a6\u046f\u0475", (byte) 40, 67);
                  break;
               default:
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderB.decode(
                     "\u055b\u0539\u055e\u0552\u0558\u0542\u052d\u0550\u051f\u053f\u0562\u0526\u0553\u053f\u0557\u0523\u053d\u0538\u052b\u0565\u0570\u0560\u0537\u0538",
                     (byte) 40, 69
                  );
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked exceptions included, leaves the static initializer. The JVM wraps
         // non-Error throwables in ExceptionInInitializerError, and the class then cannot be used.
         throw rethrow(thrown);
      }
   }

   /**
    * Unlike allowConnection, this never checks state. It creates the entry if absent, restamps it
    * with the current epoch milliseconds through reset, and may save the address.
    */
   public void recordAccess(String address) {
      long now = System.currentTimeMillis();
      RateLimiter entry = this.entries.computeIfAbsent(address, this.entryFactory);
      entry.reset(now);
      if (Settings.PERSIST_BLOCKED.asBoolean() && this.storage.isEnabled()) {
         this.storage.add(address);
      }
   }

   public ConnectionFilter(File dataFolder, TaskScheduler2 scheduler, ConnectionMonitor guard, ConnectionTracker2 addressLists) {
      this.guard = guard;
      this.addressLists = addressLists;
      // Storage lives under dataFolder and is created before scheduling, so the lambda and
      // allowConnection can use it.
      this.storage = new AddressStorage(dataFolder);
      scheduler.schedule(
         emptyChain != 0,
         () -> {
            long now = System.currentTimeMillis();
            // An int setting times a long, so the product is computed as a long and cannot
            // overflow int.
            long loginRecentWindowMs = Settings.RECENT_WINDOW.asInt() * flagAl;
            int maxIdleMs = Settings.MAX_IDLE.asInt();
            // Only entries outside the recent window and idle for at least maxIdleMs select
            // addressLimit. All others select flagAn. For example, with maxIdleMs 60000 and
            // lastTime 90000 ms ago, an entry outside the window takes the idle branch.
            this.entries.values().removeIf(entry -> {
               boolean recent = entry.isWithinWindow(now, loginRecentWindowMs);
               if (recent) {
                  return (flagAn & 1) != 0;
               } else {
                  // lastTime is compared with System.currentTimeMillis, so reset must store epoch
                  // milliseconds.
                  if (now - entry.lastTime >= maxIdleMs) {
                     return (addressLimit & 1) != 0;
                  } else {
                     return (flagAn & 1) != 0;
                  }
               }
            });
         },
         cleanupDelay,
         cleanupPeriod,
         TimeUnit.SECONDS
      );
   }

   // Bootstrap method; looked up by the name "c", so the name must not change.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The found static handle is adapted with asType to the type the call site requests and
         // wrapped in a MutableCallSite. The name argument is used only in the failure message.
         return new MutableCallSite(
            lookup.findStatic(
               ConnectionFilter.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  StringDecoderG.decode(
                     "\u04f8\u051a\u051c\u04fc\u0520\u053f\u0537\u054d\u0539\u0508\u0546\u053c\u054a\u0544\u050d\u0532\u0554\u0553\u054b\u0551\u054b\u0520",
                     (byte) 20, 69
                  ),
                  ConnectionFilter.class.getClassLoader()
               )
            ).asType(type)
         );
      } catch (Exception e) {
         // Any lookup or descriptor failure becomes a RuntimeException whose message ends with the
         // requested name and type.
         throw new RuntimeException(
            TextDecoder.decode(
               "\u0454\u0461\u0460\u0423\u0463\u045f\u045a\u0463\u046e\u045d\u042a\u045d\u046b\u0472\u0468\u0462\u0470\u0476\u0432\u07b7\u07c4\u07bd\u07c2\u07c1\u07c5\u07bf\u07cb\u07c3\u0447",
               (byte) 20, 68
            )
            + name
            + CharDecoder.decode("\u050a", (byte) 20, 70)
            + type.toString(),
            e
         );
      }
   }

   public AddressStorage getStorage() {
      return this.storage;
   }

   // String decryption target; the bootstrap looks it up by the name "a", so the name must not change.
   private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The incoming seed is XORed with 113 and then with the same constant as in initStrings
      // before the key bytes are taken. Callers must pass the value that yields the right key for
      // encryptedStrings[key].
      seed ^= 113L;
      long newSeed = seed ^ 0x334aedd03b0f8c5bL;
      // key must be a valid index into both arrays. Otherwise an ArrayIndexOutOfBoundsException is
      // thrown.
      if (decryptedStrings[key] == null) {
         Cipher CIPHER;
         SecretKeyFactory SKF;
         try {
            CIPHER = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte) (26 + 42),
                     (byte) (38 + 31),
                     (byte) (25 + 58),
                     (byte) (13 + 34),
                     (byte) (47 + 20),
                     66,
                     (byte) (48 + 19),
                     (byte) (32 + 15),
                     (byte) (50 + 30),
                     75,
                     (byte) (15 + 52),
                     (byte) (35 + 48),
                     (byte) (19 + 34),
                     (byte) (48 + 32),
                     (byte) (56 + 41),
                     (byte) (19 + 81),
                     (byte) (28 + 72),
                     (byte) (60 + 45),
                     (byte) (95 + 15),
                     (byte) (82 + 21)
                  },
                  StandardCharsets.UTF_8
               )
            );
            SKF = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (61 + 7), 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Only failures to get the cipher or key factory are wrapped here. Key or padding
            // errors from init and doFinal escape as the declared checked exceptions.
            throw new RuntimeException(StringDecoderD.decode(
               "\u018e\u019b\u019a\u015d\u019d\u0199\u0194\u019d\u01a8\u0197\u0164\u0197\u01a5\u01ac\u01a2\u019c\u01aa\u01b0\u016c\u04f1\u04fe\u04f7\u04fc\u04fb\u04ff\u04f9\u0505\u04fd",
               (byte) 86, 65
            ));
         }

         byte[] decryptedKey = new byte[8];
         byte IV = (byte)((int)(newSeed >>> 56));
         decryptedKey[0] = IV;

         for (int i = 1; i < 8; i++) {
            byte ivByte = (byte)((int)(newSeed << i * 8 >>> 56));
            decryptedKey[i] = ivByte;
         }

         CIPHER.init(2, SKF.generateSecret(new DESKeySpec(decryptedKey)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored ciphertext, decrypts it, reads the result as UTF-8 and caches
         // it so later calls skip the cipher.
         decryptedStrings[key] = new String(CIPHER.doFinal(Base64.getDecoder().decode(encryptedStrings[key])), StandardCharsets.UTF_8);
         return decryptedStrings[key];
      } else {
         return decryptedStrings[key];
      }
   }

   /**
    * The unchecked cast lets any Throwable pass out without a throws clause. The RuntimeException
    * return type lets callers write throw rethrow(t), so the compiler treats the branch as ending.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   /**
    * Cell 0 caches this site's CallSite. A LinkageError from linking is cached as well, so every
    * later call rethrows the same error instead of relinking.
    */
   private static String decryptSite0(int slot, long key) {
      CallSiteLinker primary = CallSiteLinker.cells.get(0);
      if (primary == null) {
         try {
            primary = CallSiteLinker.keep(
               0,
               CallSiteLinker.site(
                  bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()
               ),
               null
            );
         } catch (LinkageError ignoreError) {
            primary = CallSiteLinker.keep(0, null, ignoreError);
         }
      }
      try {
         // invokeExact needs the target type to be exactly (int, long) String. CallSiteLinker.site
         // has already checked this against decryptType.
         return (String) ((CallSite) primary.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinker.pass(t);
      }
   }

   /**
    * Cell 1 holds the handle to bootstrap method c and is shared by all six decrypt sites. Lookup
    * failures are converted by failure into a LinkageError and cached.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker cell = CallSiteLinker.cells.get(1);
      if (cell == null) {
         try {
            cell = CallSiteLinker.keep(
               1,
               MethodHandles.lookup().findStatic(ConnectionFilter.class, ("c"), bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException resolveError) {
            cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(resolveError));
         } catch (LinkageError ignoreError) {
            cell = CallSiteLinker.keep(1, null, ignoreError);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Must match the parameters and return type of c exactly, or findStatic fails.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Signature of the string decrypt method: (int, long) -> String.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSite1(int slot, long key) {
      // Same pattern as decryptSite0, using cell 2. Each site has its own cell, which is why cells
      // has seven slots: 0 and 2 to 6 for sites and 1 for the bootstrap handle.
      CallSiteLinker primary = CallSiteLinker.cells.get(2);
      if (primary == null) {
         try {
            primary = CallSiteLinker.keep(
               2,
               CallSiteLinker.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u3e83",
                  decryptType()
               ),
               null
            );
         } catch (LinkageError ignoreError) {
            primary = CallSiteLinker.keep(2, null, ignoreError);
         }
      }
      try {
         return (String) ((CallSite) primary.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinker.pass(t);
      }
   }

   private static String decryptSite2(int slot, long key) {
      // Cell 3 for this site.
      CallSiteLinker primary = CallSiteLinker.cells.get(3);
      if (primary == null) {
         try {
            primary = CallSiteLinker.keep(
               3,
               CallSiteLinker.site(
                  bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()
               ),
               null
            );
         } catch (LinkageError ignoreError) {
            primary = CallSiteLinker.keep(3, null, ignoreError);
         }
      }
      try {
         return (String) ((CallSite) primary.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinker.pass(t);
      }
   }

   private static String decryptSite3(int slot, long key) {
      // Cell 4 for this site.
      CallSiteLinker primary = CallSiteLinker.cells.get(4);
      if (primary == null) {
         try {
            primary = CallSiteLinker.keep(
               4,
               CallSiteLinker.site(
                  bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()
               ),
               null
            );
         } catch (LinkageError ignoreError) {
            primary = CallSiteLinker.keep(4, null, ignoreError);
         }
      }
      try {
         return (String) ((CallSite) primary.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinker.pass(t);
      }
   }

   private static String decryptSite4(int slot, long key) {
      // Cell 5 for this site.
      CallSiteLinker primary = CallSiteLinker.cells.get(5);
      if (primary == null) {
         try {
            primary = CallSiteLinker.keep(
               5,
               CallSiteLinker.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u3e8c",
                  decryptType()
               ),
               null
            );
         } catch (LinkageError ignoreError) {
            primary = CallSiteLinker.keep(5, null, ignoreError);
         }
      }
      try {
         return (String) ((CallSite) primary.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinker.pass(t);
      }
   }

   private static String decryptSite5(int slot, long key) {
      // Cell 6, the last index of the seven-slot array.
      CallSiteLinker primary = CallSiteLinker.cells.get(6);
      if (primary == null) {
         try {
            primary = CallSiteLinker.keep(
               6,
               CallSiteLinker.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u3e8f",
                  decryptType()
               ),
               null
            );
         } catch (LinkageError ignoreError) {
            primary = CallSiteLinker.keep(6, null, ignoreError);
         }
      }
      try {
         return (String) ((CallSite) primary.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable t) {
         throw CallSiteLinker.pass(t);
      }
   }

   static {
      cleanupPeriod = Long.reverse(-1152921504606846976L);
      cipherSeed2 = 524288 >>> 115 | 524288 << ~115 + 1;
      denyFlag = 0 >>> 216 | 0 << -216;
      secondFlag = 0 >>> 242 | 0 << -242;
      keyH = Integer.reverse(Integer.MIN_VALUE);
      indexI = Integer.reverse(Integer.MIN_VALUE);
      keyJ = Integer.reverse(0);
      keyKappa = Integer.reverse(0);
      joinChain = 67108864 >>> 89 | 67108864 << -89;
      queueChain = Integer.reverse(0);
      counterN = Long.reverse(4795711111385842554L);
      partCount = 268435456 >>> 188 | 268435456 << ~188 + 1;
      indexP = -1 >>> 61 | -1 << ~61 + 1;
      flagQ = Long.reverse(4795711111385842554L);
      maskR = 4 >>> 2 | 4 << -2;
      flagS = Integer.reverse(1073741824);
      keyTau = 1 >>> 95 | 1 << -95;
      maskU = -1 >>> 224 | -1 << -224;
      blockValueV = Long.reverse(4795711111385842554L);
      keyOmega = 49152 >>> 110 | 49152 << ~110 + 1;
      arrayLenX = Long.reverse(-3707084985089653894L);
      flagY = Long.reverse(-8214565720323784704L);
      limitZ = 1073741824 >>> 254 | 1073741824 << ~254 + 1;
      countAa = Integer.reverse(Integer.MIN_VALUE);
      indexAb = 2097152 >>> 213 | 2097152 << -213;
      attemptCount = Integer.reverse(1073741824);
      partsExpected = Integer.reverse(536870912);
      indexOne = Long.reverse(4795711111385842554L);
      indexAf = Integer.reverse(-1610612736);
      maskG = Integer.reverse(-1);
      cutoffTimeHigh = Long.reverse(4795711111385842554L);
      cutoffTimeLow = Integer.reverse(Integer.MIN_VALUE);
      joinAllowedFlag = Integer.reverse(0);
      joinBlockedFlag = 0 >>> 79 | 0 << -79;
      flagAl = Long.reverse(1711367858400788480L);
      addressLimit = Integer.reverse(Integer.MIN_VALUE);
      flagAn = Integer.reverse(0);
      cacheSize = 12288 >>> 171 | 12288 << ~171 + 1;
      argCount = 98304 >>> 238 | 98304 << -238;
      // Both arrays are allocated before initStrings writes into encryptedStrings. Every key
      // passed to a must be below both cacheSize and argCount.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[argCount];
      initStrings();
   }

   /**
    * One resolved value or one linkage failure per cell. The instance is immutable after
    * construction.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // Only the first writer for a cell wins. Racing callers then read back and share that
         // same stored holder.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored failure is rethrown on every access, so a failed link never returns null to
         // callers.
         if (this.error != null) throw this.error;
         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         Throwable bootstrapError;
         try {
            // The arguments are expected in bootstrap order: lookup, name, type. arguments[2] is
            // the type that the target must equal.
            Object resolved = bootstrap.invokeWithArguments(arguments);
            if (!(resolved instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) resolved).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return resolved;
         } catch (Error linkError) {
            throw linkError;
         } catch (Throwable bootstrapOriginError) {
            bootstrapError = bootstrapOriginError;
            throw new BootstrapMethodError(bootstrapError);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         Throwable bootstrapError;
         try {
            // Requires a bootstrap with at least two parameters whose first is a Lookup. The
            // result is then cast to the class in arguments[2] through an identity handle.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
               .invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error linkError) {
            throw linkError;
         } catch (Throwable bootstrapOriginError) {
            bootstrapError = bootstrapOriginError;
            throw new BootstrapMethodError(bootstrapError);
         }
      }

      static LinkageError failure(ReflectiveOperationException resolveError) {
         // A cause that is already a LinkageError is returned as is. Otherwise the exception kind
         // picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         // IncompatibleClassChangeError.
         if (resolveError.getCause() instanceof LinkageError) {
            return (LinkageError) resolveError.getCause();
         }
         LinkageError linkageError = new IncompatibleClassChangeError(resolveError.getMessage());
         Throwable originalError;
         if (resolveError instanceof IllegalAccessException) {
            linkageError = new IllegalAccessError(resolveError.getMessage());
         }
         if (resolveError instanceof NoSuchMethodException) {
            linkageError = new NoSuchMethodError(resolveError.getMessage());
         }
         if (resolveError instanceof NoSuchFieldException) {
            linkageError = new NoSuchFieldError(resolveError.getMessage());
         }

         if (resolveError.getCause() == null) {
            originalError = resolveError;
         } else {
            originalError = resolveError.getCause();
         }

         // The new error's cause is the original cause when there is one, otherwise the reflective
         // exception itself.
         linkageError.initCause(originalError);
         return linkageError;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }
}
