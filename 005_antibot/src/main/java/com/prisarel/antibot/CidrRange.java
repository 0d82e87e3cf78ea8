/*
 * Parses CIDR-style strings into address ranges and tests whether an InetAddress falls inside one.
 * The constructor splits the text on a separator, resolves the host part with
 * InetAddress.getByName, and decides between an exact-address match and a prefix match. contains
 * then compares the stored address against a candidate byte by byte, with a mask for the last
 * partial byte. The static initializer fills numeric configuration fields, fills the encrypted
 * string table, and then builds three shared ranges. Every constant string, including the
 * separator, is decrypted on first use through cached call sites that reach the DES routine a.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CidrRange {
   /**
    * Resolved host part of the range; contains compares candidates against its getAddress bytes.
    */
   private final InetAddress address;
   /**
    * Prefix exactly as parsed from the text, or defaultPrefix when the text has no separator;
    * contains also uses its low bits to build the partial-byte mask.
    */
   private final int rawPrefix;
   /**
    * Number of leading address-array elements that contains compares one by one; derived in the
    * constructor from rawPrefix, or fixed when exactMatch is set.
    */
   private final int prefixLength;
   /**
    * When true, contains skips prefix logic and requires the whole address to equal the stored
    * one.
    */
   private final boolean exactMatch;
   /**
    * Built last in the static initializer, after initStrings, because its text comes from the
    * encrypted table.
    */
   public static final CidrRange DEFAULT_RANGE;
   private static int firstRangeKey;
   private static int secondRangeSeed;
   private static int thirdRangeSeed;
   /**
    * Key and salt passed to decryptSite3 to get the separator used by the constructor; both are
    * set by their declarations, which run before the static block.
    */
   private static int separatorKey = 0;
   private static int pairCount;
   private static int addressIndex;
   private static int prefixIndex;
   private static int defaultPrefix;
   private static int ipv4PairCount;
   private static int ipv4PrefixSeed;
   private static int ipv4NoMatchSeed;
   private static int ipv4ExactSeed;
   private static int ipv6PairCount;
   private static int ipv6PrefixSeed;
   private static int ipv6NoMatchFlag;
   private static int ipv6ExactFlag;
   private static int ipv6FlagSeed;
   private static int ipv4MaskSeed;
   private static int exactPrefixLength;
   private static int fullPrefixLength;
   private static int noMatchFlag;
   private static int addressMaskBits;
   private static int shiftMask;
   private static int startIndex;
   private static int ipv4MismatchFlag;
   private static int matchResult;
   private static int mismatchResult;
   private static int noMatchResult;
   private static int stringTableSize;
   private static int encryptedTableSize;
   private static int secondMask;
   private static int thirdMask;
   private static long messageSeed;
   private static long separatorSalt = Long.reverse(3116307283685125376L);
   private static long firstSalt;
   private static long secondRangeHigh;
   private static long secondSalt;
   private static long thirdRangeSalt;
   /**
    * Per-id cache of plaintext, filled lazily by a; a null slot means the id has not been
    * decrypted yet.
    */
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   /**
    * Like DEFAULT_RANGE, these can only be built once the string tables exist.
    */
   public static final CidrRange SECOND_RANGE;
   public static final CidrRange THIRD_RANGE;
   private static long desKeySeed;

   // Decrypts and caches the string at the given index; looked up by name from the bootstrap method c.
   private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with fixed constants, so the same id decrypts only when paired
      // with the matching key value.
      key = key ^ 0x49L ^ 0x522fe0d65a33fe3aL;
      // Decryption runs at most once per id in a single thread; later calls return the cached
      // string. The id must be a valid index into both decryptedStrings and encryptedStrings.
      if (decryptedStrings[id] == null) {
         Cipher c;
         SecretKeyFactory secretKeyFactory;
         try {
            // The cipher transformation and key factory names are built from byte tables rather
            // than literals.
            c = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (30 + 39), (byte) (4 + 79),
                    (byte) (10 + 37), (byte) (31 + 36), 66, (byte) (55 + 12), (byte) (11 + 36), (byte) (36 + 44),
                    (byte) (24 + 51), (byte) (25 + 42), (byte) (2 + 81), (byte) (14 + 39), (byte) (22 + 58),
                    (byte) (32 + 65), (byte) (83 + 17), (byte) (95 + 5), (byte) (98 + 7), (byte) (63 + 47),
                    (byte) (22 + 81)}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (21 + 47), 69, (byte) (7 + 76)}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Any lookup failure becomes an unchecked RuntimeException, so callers never see the
            // checked provider exceptions.
            throw new RuntimeException(DecoderFive.decode("\u0138\u0145\u0144\u0107\u0147\u0143\u013e\u0147\u0152\u0141\u010e\u0141\u014f\u0156\u014c\u0146\u0154\u015a\u0116\u04a0\u04ae\u04a8\u04ae\u04a1\u0493\u04b6\u04b4\u04a2\u0485\u04a8\u04ab\u049a\u04b7", (byte)43, 66));
         }

         byte[] decodedKey = new byte[8];
         // The long is split into eight key bytes, most significant first.
         decodedKey[0] = (byte)((int)(key >>> 56L));

         for(int i = 1; i < 8; ++i) {
            // For i = 1 the left shift by 8 drops byte 0, and the unsigned shift by 56 leaves byte
            // 1 in the low position; each step of the loop does the same for the next byte.
            decodedKey[i] = (byte)((int)(key << i * 8 >>> 56L));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key spec takes the eight derived bytes.
         c.init(2, secretKeyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64 text; after decoding and decryption the bytes are read as
         // UTF-8 and cached for the id.
         decryptedStrings[id] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[id];
   }

   private static void initStrings() {
      try {
         // The fixed seed is XORed with the same constant that a applies, giving the long that is
         // split into DES key bytes below.
         desKeySeed = 51159131148188829L;
         long decodedKey = desKeySeed ^ 0x522fe0d65a33fe3aL;
         Cipher c = Cipher.getInstance(new String(new byte[]{68, (byte) (57 + 12), (byte) (30 + 53),
                 (byte) (32 + 15), (byte) (11 + 56), 66, (byte) (3 + 64), (byte) (45 + 2), (byte) (47 + 33),
                 (byte) (26 + 49), (byte) (57 + 10), (byte) (4 + 79), (byte) (41 + 12), (byte) (47 + 33),
                 (byte) (55 + 42), (byte) (38 + 62), (byte) (66 + 34), (byte) (65 + 40), (byte) (16 + 94),
                 (byte) (43 + 60)}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (71 + 12)}, StandardCharsets.UTF_8));
         byte[] decodedKeyArray = new byte[8];
         decodedKeyArray[0] = (byte)((int)(decodedKey >>> 56L));

         for(int i = 1; i < 8; ++i) {
            decodedKeyArray[i] = (byte)((int)(decodedKey << i * 8 >>> 56L));
         }

         // Cipher setup mirrors a: decrypt mode, the key derived above, and an eight-byte IV.
         c.init(2, secretKeyFactory.generateSecret(new DESKeySpec(decodedKeyArray)), new IvParameterSpec(new byte[8]));
         int caseCount = 1;

         // Each step selects one switch case; a case writes ciphertext, produced by the decoder
         // calls, into encryptedStrings slots that a reads later.
         for(int step = 0; step < caseCount; ++step) {
            switch(step) {
               case 0:
                  encryptedStrings[0] = StringDecryptor2.decode("\u0186\u019e\u017f\u01ae\u0195\u01af\u018f\u0173\u01a4\u017a\u018c\u0181", (byte)93, 66);
                  encryptedStrings[1] = StringCipherBeta.decode("\u058c\u057b\u054c\u0552\u0556\u0580\u056c\u0596\u0567\u059a\u057d\u058d\u059c\u0558\u0593\u0590\u0583\u057c\u059e\u0573\u05a1\u0596\u0597\u0596\u059c\u058a\u058d\u0579\u05a4\u0582\u058e\u0581\u0564\u059b\u056a\u05a9\u058e\u0587\u05b9\u05aa\u0599\u0594\u0577\u0581", (byte)93, 70);
                  encryptedStrings[2] = StringDecryptor3.decode("\u01a0\u0185\u0170\u0185\u016e\u0194\u0199\u0171\u01b9\u019a\u01b2\u018d\u019b\u0191\u017e\u019e\u01bd\u0179\u01c0\u01c4\u0182\u018f\u018c\u018d", (byte)93, 66);
                  encryptedStrings[3] = DecoderSix.decode("\u01b2\u0165\u01a7\u01ae\u0175\u01a2\u0198\u0176\u01b0\u0191\u017c\u0192\u0187\u0177\u019c\u018e\u01ad\u0180\u019d\u01b6\u01c4\u018f\u018c\u018d", (byte)93, 66);
                  encryptedStrings[4] = StringDecoderTwo.decode("\u04fc\u053c\u053d\u053e\u0507\u0539\u0537\u054a\u0525\u0549\u053c\u0509\u054b\u054b\u051e\u051f\u0544\u0516\u0535\u0558\u0526\u0548\u051f\u0520", (byte)93, 67);
                  break;
               case 1:
                  encryptedStrings[0] = DecoderTwelve.decode("\u018f\u017c\u0186\u0175\u0191\u018b\u01b6\u0171\u0198\u0173\u0198\u0181", (byte)93, 66);
                  encryptedStrings[1] = DecoderSeven.decode("\u058c\u057b\u054c\u0552\u0556\u0580\u056c\u0596\u0567\u059a\u057d\u058d\u059c\u0558\u0593\u0590\u0583\u057c\u059e\u0573\u05a1\u0596\u0597\u0596\u059c\u058a\u058d\u0579\u05a4\u0582\u058e\u0581\u0570\u0590\u059d\u0585\u056e\u0590\u0585\u05b9\u05a6\u05af\u05ae\u0581", (byte)93, 69);
                  encryptedStrings[2] = MessageDecoder8.decode("\u0580\u0565\u0550\u0565\u054e\u0574\u0579\u0551\u0599\u057a\u0592\u058a\u0566\u0570\u0572\u058c\u0591\u0594\u0575\u0578\u0594\u05a5\u056c\u056d", (byte)93, 69);
                  encryptedStrings[3] = ErrorMessageDecoder.decode("\u01b2\u0165\u01a7\u01ae\u0175\u01a2\u0198\u0176\u01b0\u0191\u016e\u0199\u01af\u018c\u019b\u01a0\u0180\u0179\u01a2\u01b3\u01c4\u01b5\u018c\u018d", (byte)93, 66);
                  encryptedStrings[4] = DecoderTwo.decode("\u04fc\u053c\u053d\u053e\u0507\u0539\u0537\u054a\u0525\u0549\u053c\u051d\u054e\u051d\u052c\u0525\u051d\u0550\u0537\u052f\u0513\u0525\u0548\u0516\u0550\u052a\u055c\u055d\u0541\u052d\u052b\u0558", (byte)93, 67);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecryptor13.decode("\u054f\u0591\u057e\u054d\u0585\u0567\u0557\u058b\u0590\u0589\u0598\u056b\u0570\u055e\u0596\u0557\u0554\u056e\u059e\u056e\u059d\u056f\u056c\u056d", (byte)93, 69);
                  break;
               case 4:
                  encryptedStrings[0] = MessageDecoder10.decode("\u0514\u052e\u0523\u0504\u0508\u0523\u0518\u053b\u054c\u0528\u052a\u052b\u0522\u0509\u052c\u051c\u0543\u0533\u0556\u0535\u0525\u0532\u051f\u0520", (byte)93, 67);
                  break;
               default:
                  break;
            }
         }

      } catch (Throwable thrown) {
         // Any failure, checked or not, propagates unchanged through the static initializer
         // without being declared.
         throw rethrow(thrown);
      }
   }

   public CidrRange(String cidr) throws UnknownHostException {
      // The separator itself is a decrypted string, so the first construction triggers call-site
      // linking and decryption.
      String[] split = cidr.split(decryptSite3(separatorKey, separatorSalt));
      String host;
      // Only a split that yields exactly pairCount parts is read as host plus prefix; any other
      // count treats the whole input as the host. A non-numeric prefix throws
      // NumberFormatException.
      if (split.length == pairCount) {
         host = split[addressIndex];
         this.rawPrefix = Integer.parseInt(split[prefixIndex]);
      } else {
         host = cidr;
         this.rawPrefix = defaultPrefix;
      }

      // The host part may be a literal or a name; an unresolvable name throws UnknownHostException
      // to the caller.
      this.address = InetAddress.getByName(host);
      if (this.address instanceof Inet4Address) {
         // The low bit of one of two seeds becomes the exact flag; which seed is used depends on
         // the part count and on whether the prefix equals ipv4PrefixSeed.
         this.exactMatch = split.length == ipv4PairCount && this.rawPrefix != ipv4PrefixSeed ? (ipv4ExactSeed & 1) != 0 : (ipv4NoMatchSeed & 1) != 0;
      } else {
         // Only IPv4 and IPv6 addresses are accepted; any other subclass raises
         // IllegalArgumentException naming its class.
         if (!(this.address instanceof Inet6Address)) {
            throw new IllegalArgumentException(decryptSite4(ipv6FlagSeed & ipv4MaskSeed, messageSeed) + this.address.getClass().getCanonicalName());
         }

         this.exactMatch = split.length == ipv6PairCount && this.rawPrefix != ipv6PrefixSeed ? (ipv6ExactFlag & 1) != 0 : (ipv6NoMatchFlag & 1) != 0;
      }

      // In prefix mode, integer division of the raw prefix gives the count of whole elements
      // compared in contains; the remainder is handled there by the mask.
      this.prefixLength = this.exactMatch ? exactPrefixLength : this.rawPrefix / fullPrefixLength;
   }

   public boolean contains(InetAddress addr) {
      // Candidates of a different address class are never compared byte-wise. A null candidate
      // throws NullPointerException here.
      if (!this.address.getClass().equals(addr.getClass())) {
         return noMatchFlag != 0;
      } else if (this.exactMatch) {
         // Exact mode relies on InetAddress.equals, so only the full address matters, not the
         // prefix.
         return addr.equals(this.address);
      } else {
         byte[] ba = addr.getAddress();
         byte[] rba = this.address.getAddress();
         // Mask for the bits of the partial byte that follows the whole prefix bytes.
         byte b = (byte)(addressMaskBits >> (this.rawPrefix & shiftMask));

         // Walks the whole leading elements; the first differing element ends the test with the
         // mismatch result.
         for(int i = startIndex; i < this.prefixLength; ++i) {
            if (ba.length < i || rba.length < i || ba[i] != rba[i]) {
               return ipv4MismatchFlag != 0;
            }
         }

         // A zero mask means no partial element follows the whole ones, so the result comes from
         // noMatchResult instead of a masked compare.
         if (b != 0) {
            // Only the bits selected by b are compared in the element just past the whole prefix;
            // the low bit of the chosen result becomes the answer.
            int shift = (ba[this.prefixLength] & b) == (rba[this.prefixLength] & b) ? matchResult : mismatchResult;
            return (shift & 1) != 0;
         } else {
            return noMatchResult != 0;
         }
      }
   }

   // Bootstrap method: binds a call site to the static method a; looked up by name.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The lookup resolves the target by a name and a descriptor decoded at run time, and
         // asType adapts the handle to the requested call-site type.
         return new MutableCallSite(lookup.findStatic(CidrRange.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderThree.decode("\u04f4\u0516\u0518\u04f8\u051c\u053b\u0533\u0549\u0535\u0504\u0542\u0538\u0546\u0540\u0509\u052e\u0550\u054f\u0547\u054d\u0547\u051c", (byte)16, 70), CidrRange.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message adds the requested name and type so a failed link can be traced to its
         // call.
         throw new RuntimeException(DecoderOne.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07b0\u07be\u07b8\u07be\u07b1\u07a3\u07c6\u07c4\u07b2\u0795\u07b8\u07bb\u07aa\u07c7\u0440", (byte)16, 68) + name + DecoderFour.decode("\u0506", (byte)16, 69) + type.toString(), e);
      }
   }

   private static String decryptSite0(int id, long key) {
      // Cell 0 caches this site's linked call site, or the LinkageError from linking it.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            // Linking passes the lookup, a name, and the (int, long) to String type to the
            // bootstrap handle.
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()), null);
         } catch (LinkageError error) {
            // A failed link is stored too, so later calls rethrow the same error instead of
            // retrying.
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) to String, which
         // decryptSiteType supplies and site verifies.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            // The bootstrap handle is the static method c with the Lookup, String, MethodType to
            // Object signature.
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CidrRange.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted into the matching LinkageError subtype before
            // caching.
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      // Throws the cached error if the lookup failed, on this and every later call.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      // Matches the signature of c, so findStatic can locate it.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptSiteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      // The type shared by all five decryptSite methods and the method a.
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSite1(int id, long key) {
      // Same pattern as decryptSite0, using cell 2 and its own name.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite2(int id, long key) {
      // Same pattern, using cell 3.
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite3(int id, long key) {
      // Uses the same name as decryptSite0 but a separate cell, so it links and keeps its own call
      // site.
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite4(int id, long key) {
      // Same pattern, using cell 5; this one supplies the constructor's IllegalArgumentException
      // message.
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast is erased, so the original throwable escapes as is; callers write throw
      // rethrow(...) so the compiler sees the path end.
      throw (T) thrown;
   }

   static {
      // Each configuration value comes from Integer.reverse, Long.reverse, or a shift pair; both
      // shifts in such a pair use only the low five bits of the distance, so the pair rotates the
      // value right.
      pairCount = Integer.reverse(1073741824);
      addressIndex = (0 >>> 71 | 0 << ~71 + 1) & ~0;
      prefixIndex = Integer.reverse(Integer.MIN_VALUE);
      defaultPrefix = Integer.reverse(-1);
      ipv4PairCount = (8388608 >>> 214 | 8388608 << -214) & ~0;
      ipv4PrefixSeed = Integer.reverse(67108864);
      ipv4NoMatchSeed = (4 >>> 226 | 4 << ~226 + 1) & ~0;
      ipv4ExactSeed = Integer.reverse(0);
      ipv6PairCount = (64 >>> 165 | 64 << ~165 + 1) & ~0;
      ipv6PrefixSeed = Integer.reverse(16777216);
      ipv6NoMatchFlag = Integer.reverse(Integer.MIN_VALUE);
      ipv6ExactFlag = Integer.reverse(0);
      ipv6FlagSeed = (536870912 >>> 125 | 536870912 << -125) & ~0;
      ipv4MaskSeed = Integer.reverse(-1);
      messageSeed = Long.reverse(3116307283685125376L);
      exactPrefixLength = Integer.reverse(-1);
      fullPrefixLength = Integer.reverse(268435456);
      noMatchFlag = Integer.reverse(0);
      addressMaskBits = Integer.reverse(16711680);
      shiftMask = Integer.reverse(-536870912);
      startIndex = Integer.reverse(0);
      ipv4MismatchFlag = (0 >>> 204 | 0 << ~204 + 1) & ~0;
      matchResult = Integer.reverse(Integer.MIN_VALUE);
      mismatchResult = Integer.reverse(0);
      noMatchResult = Integer.reverse(Integer.MIN_VALUE);
      stringTableSize = (40960 >>> 205 | 40960 << -205) & ~0;
      encryptedTableSize = (640 >>> 231 | 640 << -231) & ~0;
      firstRangeKey = (128 >>> 38 | 128 << -38) & ~0;
      secondMask = Integer.reverse(-1);
      firstSalt = 3116307283685125376L;
      firstSalt = Long.reverse(firstSalt);
      secondRangeSeed = (1610612736 >>> 221 | 1610612736 << -221) & ~0;
      secondRangeHigh = Long.reverse(-5098258436638659328L);
      secondSalt = Long.reverse(-7926335344172072960L);
      thirdRangeSeed = Integer.reverse(536870912);
      thirdMask = -1 >>> 13 | -1 << -13;
      thirdRangeSalt = 3116307283685125376L;
      thirdRangeSalt = Long.reverse(thirdRangeSalt);
      // The tables must exist and initStrings must have run before any decryptSite call, because a
      // reads encryptedStrings and writes decryptedStrings.
      decryptedStrings = new String[stringTableSize];
      encryptedStrings = new String[encryptedTableSize];
      initStrings();

      try {
         // Each range's text is decrypted with its own id and key pair and then parsed by the
         // constructor.
         DEFAULT_RANGE = new CidrRange(decryptSite0(firstRangeKey & secondMask, firstSalt));
         SECOND_RANGE = new CidrRange(decryptSite1(secondRangeSeed, secondRangeHigh ^ secondSalt));
         THIRD_RANGE = new CidrRange(decryptSite2(thirdRangeSeed & thirdMask, thirdRangeSalt));
      } catch (UnknownHostException e) {
         // A failed resolution here aborts class initialization, so later use of the class fails.
         throw new RuntimeException(e);
      }
   }

   // Caches linked call sites and method handles, or the linkage error that occurred.
   private static final class CallSiteLinker {
      /**
       * Six cells, one per lazily linked item: call sites in 0 and 2 to 5, the bootstrap handle in
       * 1.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
      /**
       * Exactly one of value and error is meaningful; get returns the value or throws the error.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored entry; a thread that loses a race gets the
         // winner's entry from the read that follows, so all threads share one result per cell.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored linkage error is thrown again on every access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments[2] is the requested MethodType, so the built call site must target exactly
            // that type or WrongMethodTypeException is raised.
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
            // Requires a bootstrap whose first parameter is a Lookup and that takes at least two
            // parameters; the result is converted to the class in arguments[2] through an identity
            // handle.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned directly rather than wrapped.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method, and field failures.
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

            // The cause is the original's cause when present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as the outer rethrow, used by the decryptSite methods to
         // propagate target failures unchanged.
         throw (T) thrown;
      }
   }
}
