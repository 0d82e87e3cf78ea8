/*
 * Turns a raw IP address byte array into text: four bytes become octets joined by separator
 * strings, sixteen bytes become hex groups, and any other length is rejected. None of the
 * separator or error-message text is a literal. Each one comes from a decryptSite method, which
 * links a MutableCallSite through bootstrap method c to method a. Method a decrypts one entry of
 * encryptedTable and caches the plain text in decryptedCache. The static initializer must run in
 * order: it sets the numeric fields, allocates both arrays, then fills the table through
 * initStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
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

public class AddressFormatter {

   /**
    * Loop bounds, shift amounts and masks for the sixteen-byte branch of formatBytes; all are
    * computed in the static initializer.
    */
   private static int startGroup;
   private static int groupCount;
   private static int byteIndexShift;
   private static int byteShiftLeft;
   private static int hexMaskHigh;
   private static int pairIndexShift;
   private static int pairIndexOffset;
   private static int hexMaskLow;
   private static int groupLimit;
   private static int separatorIndex;
   /**
    * XORed together to form the seed passed with separatorIndex when the hex-group separator is
    * fetched.
    */
   private static long separatorKeyA;
   private static long separatorKeyB;
   /**
    * Byte positions, masks, separator indexes and key pairs for the four-byte branch; each key
    * pair is XORed into one seed per separator.
    */
   private static int octetIndex0;
   private static int octetMask0;
   private static int sepKey0;
   private static long keyV4A;
   private static long keyV4B;
   private static int octetIndex1;
   private static int octetMask1;
   private static int sepKey1;
   private static long keyV6A;
   private static long keyV6B;
   private static int octetIndex2;
   private static int octetMask2;
   private static int sepKey2;
   private static long keyZoneA;
   private static long keyZoneB;
   private static int octetIndex3;
   private static int octetMask3;
   /**
    * The error message index is errorShiftA & errorShiftB, and errorKey is passed as its seed.
    */
   private static int errorShiftA;
   private static int errorShiftB;
   private static long errorKey;
   /**
    * Lengths of encryptedTable and decryptedCache; method a reads both arrays at the same index,
    * so they must match.
    */
   private static int encryptedCount;
   private static int decryptedCount;
   private static long cipherKey;
   /**
    * Starting capacity of the StringBuilder in the sixteen-byte branch; it only affects how often
    * the builder grows, never the text produced.
    */
   private static int initialCapacity = (156 >>> 34 | 156 << ~34 + 1) & ~0;
   /**
    * A null slot means the matching encryptedTable entry has not been decrypted yet.
    */
   private static String[] decryptedCache;
   private static String[] encryptedTable;


   // Bootstrap that links a call site to the string decryptor "a".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The handle's type is parsed from a descriptor string and then adapted with asType to
         // the requested type, which LinkageCache.site later checks against the call site's
         // target.
         return new MutableCallSite(lookup.findStatic(AddressFormatter.class, (new String(new byte[]{(byte)97}, StandardCharsets.UTF_8)), MethodType.fromMethodDescriptorString(CipherString.decode("\u0470\u0492\u0494\u0474\u0498\u04b7\u04af\u04c5\u04b1\u0480\u04be\u04b4\u04c2\u04bc\u0485\u04aa\u04cc\u04cb\u04c3\u04c9\u04c3\u0498", (byte)49, 67), AddressFormatter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or type failure is rethrown with the requested name and type appended,
         // keeping the original exception as the cause.
         throw new RuntimeException(CipherString3.decipher("\u04ab\u04b8\u04b7\u047a\u04ba\u04b6\u04b1\u04ba\u04c5\u04b4\u0481\u04b4\u04c2\u04c9\u04bf\u04b9\u04c7\u04cd\u0489\u0816\u0804\u07f8\u0806\u0812\u0820\u0814\u07fd\u080b\u081f\u049f", (byte)49, 68) + name + (CipherString2.unscramble("\u0527", (byte)49, 69) + type.toString()), e);
      }
   }

   // Decrypts the table entry at the given index once and caches it.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's seed with the same final constant that initStrings applies to
      // cipherKey.
      long key = seed ^ 0x7aL ^ 0xf906fe2728b42e0fL;
      if(decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte)(53 + 15), (byte)(18 + 51), (byte)(47 + 36), (byte)47, (byte)(21 + 46), (byte)(58 + 8), (byte)(61 + 6), (byte)(14 + 33), (byte)(21 + 59), (byte)(61 + 14), (byte)67, (byte)(14 + 69), (byte)(32 + 21), (byte)(70 + 10), (byte)(41 + 56), (byte)(94 + 6), (byte)(88 + 12), (byte)(86 + 19), (byte)(57 + 53), (byte)(52 + 51)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)(5 + 64), (byte)83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringTableB.decipher("\u0445\u0452\u0451\u0414\u0454\u0450\u044b\u0454\u045f\u044e\u041b\u044e\u045c\u0463\u0459\u0453\u0461\u0467\u0423\u07b0\u079e\u0792\u07a0\u07ac\u07ba\u07ae\u0797\u07a5\u07b9", (byte)15, 68));
         }

         // Splits the 64-bit key into eight bytes, most significant first: byte i is the key
         // shifted left by 8*i and then unsigned-shifted right by 56. For example, key
         // 0x0102030405060708 gives bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over keyBytes, and the
         // IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, decrypted, read as UTF-8 and stored, so later calls
         // with this index skip the cipher.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   private static void initStrings() {
      try {
         cipherKey = -2331666440313537839L;
         long key = cipherKey ^ 0xf906fe2728b42e0fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(65 + 3), (byte)(39 + 30), (byte)(78 + 5), (byte)(29 + 18), (byte)(14 + 53), (byte)(45 + 21), (byte)(12 + 55), (byte)(20 + 27), (byte)80, (byte)(43 + 32), (byte)(23 + 44), (byte)(9 + 74), (byte)(38 + 15), (byte)(79 + 1), (byte)(18 + 79), (byte)(43 + 57), (byte)(69 + 31), (byte)105, (byte)(57 + 53), (byte)(78 + 25)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)(12 + 57), (byte)83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count set to 1, the loop runs only step 0.
         int count = 1;
         for(int step = 0; step < count; step++) {
            switch (step) {
            case 0:
               // Step 0 writes indexes 0 through 4, so encryptedTable must hold at least five
               // slots or this throws ArrayIndexOutOfBoundsException.
               encryptedTable[0] = StringVault.unscramble("\u0567\u0569\u0563\u053a\u0539\u0578\u0539\u0579\u054f\u0570\u056c\u0547", (byte)67, 69);
               encryptedTable[1] = StringStore.unshift("\u0146\u0148\u016a\u013f\u0142\u0173\u0144\u013c\u015c\u014f\u0160\u014d", (byte)67, 66);
               encryptedTable[2] = StringSource.decode("\u04bf\u04c1\u04e3\u04b8\u04bb\u04ec\u04bd\u04b5\u04d5\u04c8\u04d9\u04c6", (byte)67, 67);
               encryptedTable[3] = StringPool.unwrap("\u0540\u0542\u0564\u0539\u053c\u056d\u053e\u0536\u0556\u0549\u055a\u0547", (byte)67, 70);
               encryptedTable[4] = StringBank.unwrap("\u0567\u0550\u0546\u0557\u054a\u0557\u054c\u0536\u0558\u055b\u057e\u056b\u0576\u0537\u0586\u0587\u0547\u0556\u0547\u058c\u0559\u0581\u0560\u0547\u0586\u0564\u0551\u0590\u058c\u0568\u0552\u0587\u0552\u0583\u0590\u055b\u0578\u0570\u0594\u0573\u0574\u0582\u059c\u0567", (byte)67, 70);
               break;
            case 1:
               encryptedTable[0] = StringStore.unscramble("\u0579\u057a\u0546\u0565\u0550\u0552\u0549\u054f\u0576\u057c\u0556\u0547", (byte)67, 69);
               encryptedTable[1] = StringArchive.unmask("\u0174\u0155\u0173\u016b\u0142\u0182\u015c\u0183\u0146\u0164\u0147\u014d", (byte)67, 65);
               encryptedTable[2] = CipherString.unscramble("\u0574\u0554\u0563\u054c\u0553\u056a\u0530\u0569\u0549\u0577\u053d\u0547", (byte)67, 69);
               encryptedTable[3] = StringArchive.unshift("\u014a\u0173\u0157\u0173\u0158\u016d\u014f\u017f\u015f\u0154\u0164\u014d", (byte)67, 66);
               encryptedTable[4] = StringTableB.unmask("\u016d\u0156\u014c\u015d\u0150\u015d\u0152\u013c\u015e\u0161\u0184\u0171\u017c\u013d\u018c\u018d\u014d\u015c\u014d\u0192\u015f\u0187\u0166\u014d\u018c\u016a\u0157\u0196\u0192\u016e\u0158\u018d\u0169\u0158\u0172\u0190\u015d\u0178\u0171\u017d\u019b\u0182\u01a2\u016d", (byte)67, 65);
               break;
            case 2:
               encryptedTable[0] = StringLedger.unshift("\u0157\u0171\u0171\u015d\u0156\u016d\u013e\u0185\u0179\u0143\u0185\u018a\u0158\u017c\u016d\u0158\u0144\u0177\u016b\u0149\u018c\u016b\u0158\u0159", (byte)67, 66);
               break;
            case 4:
               encryptedTable[0] = StringRegistry.unscramble("\u0570\u0578\u0555\u054a\u0566\u0539\u0579\u057d\u055c\u055d\u057e\u0540\u0556\u057e\u0571\u057e\u0554\u055b\u0573\u056b\u057b\u054a\u054d\u0590\u0588\u0564\u0549\u054c\u0574\u0568\u0587\u0598", (byte)67, 69);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any failure unchanged, checked or not; thrown from the static initializer, it
         // makes class initialization fail.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * getAddress yields 4 bytes for an IPv4 address and 16 for IPv6; a null address throws
    * NullPointerException here.
    */
   public static String formatAddress(InetAddress address) {
      return formatBytes(address.getAddress());
   }

   // 4 bytes are written as four octets, 16 bytes as eight hex groups.
   public static String formatBytes(byte[] bytes) {
      // A null array throws NullPointerException at bytes.length before any branch is chosen.
      switch (bytes.length) {
      default:
         // The message is a decrypted prefix followed by the rejected length.
         throw new IllegalArgumentException(decryptSite4(errorShiftA & errorShiftB, errorKey) + bytes.length);
      case 4:
         // Each byte is widened to int before its mask is applied, so the mask decides whether a
         // negative byte's sign-extended bits appear in the number printed.
         return (bytes[octetIndex0] & octetMask0) + decryptSite0(sepKey0, keyV4A ^ keyV4B) + (bytes[octetIndex1] & octetMask1) + decryptSite1(sepKey1, keyV6A ^ keyV6B) + (bytes[octetIndex2] & octetMask2) + decryptSite2(sepKey2, keyZoneA ^ keyZoneB) + (bytes[octetIndex3] & octetMask3);
      case 16:
         StringBuilder builder = new StringBuilder(initialCapacity);
         // Each pass builds one group from two bytes. The byte at i << byteIndexShift is shifted
         // left and masked as the high part, then ORed with the masked byte at (i <<
         // pairIndexShift) + pairIndexOffset.
         int i = startGroup;

         while(i < groupCount) {
            // Integer.toHexString writes lowercase digits with no leading zeros, so a group whose
            // value is below 0x1000 prints fewer than four characters.
            builder.append(Integer.toHexString(bytes[i << byteIndexShift] << byteShiftLeft & hexMaskHigh | bytes[(i << pairIndexShift) + pairIndexOffset] & hexMaskLow));
            // A separator follows a group only while i is below groupLimit, so groups at or past
            // that index get none.
            if(i < groupLimit) {
               builder.append(decryptSite3(separatorIndex, separatorKeyA ^ separatorKeyB));
            }

            ++i;
         }

         return builder.toString();
      }
   }

   /**
    * The cast to the type variable is erased, so any Throwable escapes without a throws clause;
    * the RuntimeException return type lets callers write throw sneakyThrow(...).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 holds this site. The first call links it through the bootstrap handle; a LinkageError
    * is stored instead, so every later call rethrows that same error. invokeExact needs the exact
    * (int, long) to String type from decryptSiteType.
    */
   private static String decryptSite0(int index, long seed) {
      LinkageCache linked = LinkageCache.cells.get(0);
      if(linked == null) {
         try {
            // The name passed here reaches bootstrap c but is used only in its failure message.
            linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to bootstrap c. A ReflectiveOperationException is turned into a
    * matching LinkageError and cached like any other link failure.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCache linked = LinkageCache.cells.get(1);
      if(linked == null) {
         try {
            linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(AddressFormatter.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Must match the signature of c exactly, or findStatic fails.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptSiteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same lazy pattern as decryptSite0, using cell 2.
    */
   private static String decryptSite1(int index, long seed) {
      LinkageCache linked = LinkageCache.cells.get(2);
      if(linked == null) {
         try {
            linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Same lazy pattern as decryptSite0, using cell 3.
    */
   private static String decryptSite2(int index, long seed) {
      LinkageCache linked = LinkageCache.cells.get(3);
      if(linked == null) {
         try {
            linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Same lazy pattern as decryptSite0, using cell 4; it supplies the hex-group separator.
    */
   private static String decryptSite3(int index, long seed) {
      LinkageCache linked = LinkageCache.cells.get(4);
      if(linked == null) {
         try {
            linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Same lazy pattern as decryptSite0, using cell 5; it supplies the length error prefix.
    */
   private static String decryptSite4(int index, long seed) {
      LinkageCache linked = LinkageCache.cells.get(5);
      if(linked == null) {
         try {
            linked = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   static {
      // Order matters here: initStrings writes into encryptedTable, so both arrays must be
      // allocated before it is called.
      startGroup = (0 >>> 189 | 0 << -189) & ~0;
      groupCount = (64 >>> 67 | 64 << -67) & ~0;
      byteIndexShift = Integer.reverse(Integer.MIN_VALUE);
      byteShiftLeft = Integer.reverse(268435456);
      hexMaskHigh = Integer.reverse(16711680);
      pairIndexShift = Integer.reverse(Integer.MIN_VALUE);
      pairIndexOffset = 524288 >>> 83 | 524288 << -83;
      hexMaskLow = 4177920 >>> 238 | 4177920 << ~238 + 1;
      groupLimit = Integer.reverse(-536870912);
      separatorIndex = (0 >>> 59 | 0 << -59) & ~0;
      separatorKeyA = Long.reverse(-8404114551577893381L);
      separatorKeyB = Long.reverse(6773413839565225984L);
      octetIndex0 = (0 >>> 108 | 0 << -108) & ~0;
      octetMask0 = Integer.reverse(-16777216);
      sepKey0 = Integer.reverse(Integer.MIN_VALUE);
      keyV4A = Long.reverse(-8404114551577893381L);
      keyV4B = Long.reverse(6773413839565225984L);
      octetIndex1 = Integer.reverse(Integer.MIN_VALUE);
      octetMask1 = 8160 >>> 37 | 8160 << ~37 + 1;
      sepKey1 = 512 >>> 200 | 512 << ~200 + 1;
      keyV6A = Long.reverse(-8404114551577893381L);
      keyV6B = Long.reverse(6773413839565225984L);
      octetIndex2 = (524288 >>> 242 | 524288 << -242) & ~0;
      octetMask2 = (255 >>> 64 | 255 << ~64 + 1) & ~0;
      sepKey2 = (6 >>> 97 | 6 << -97) & ~0;
      keyZoneA = Long.reverse(-8404114551577893381L);
      keyZoneB = Long.reverse(6773413839565225984L);
      octetIndex3 = (98304 >>> 111 | 98304 << ~111 + 1) & ~0;
      octetMask3 = Integer.reverse(-16777216);
      errorShiftA = Integer.reverse(536870912);
      errorShiftB = Integer.reverse(-1);
      errorKey = Long.reverse(-3071852592771226117L);
      decryptedCount = Integer.reverse(-1610612736);
      encryptedCount = Integer.reverse(-1610612736);
      decryptedCache = new String[decryptedCount];
      encryptedTable = new String[encryptedCount];
      initStrings();
   }

   /**
    * An immutable result of one linkage attempt: either the linked value or the LinkageError to
    * rethrow.
    */
   private static final class LinkageCache {

      /**
       * Six slots: cells 0 and 2 to 5 hold the call sites, and cell 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;


      LinkageCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCache keep(int cell, Object value, LinkageError error) {
         // When threads race, compareAndSet keeps only the first stored result. Re-reading the
         // cell gives every caller that same winner.
         cells.compareAndSet(cell, null, new LinkageCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the requested MethodType. The bootstrap result must be a CallSite whose
       * target type equals it; Errors pass through, and anything else becomes a
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(((CallSite)made).getTarget().type().equals(arguments[2])) {
               return made;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take a Lookup first and at least two parameters. Its result is
            // passed through an identity handle of the class in arguments[2], which casts it to
            // that class.
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause if one exists, otherwise picks the error matching the
       * exception kind. It falls back to IncompatibleClassChangeError, and the original cause is
       * kept.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
