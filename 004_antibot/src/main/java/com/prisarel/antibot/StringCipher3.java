/*
 * Provides Base64 encode and decode helpers whose error messages are not kept as plain text but
 * decrypted when first needed. The static initializer sizes two four-slot tables and fills
 * encryptedTable through initStrings. Each error path calls a sitePayload method, which lazily
 * links a MutableCallSite through the bootstrap c and invokes it with a table index and a seed. By
 * its comment, the target is a, which turns the seed into a DES key, decrypts that table entry and
 * caches the text. Link results, failures included, are stored once per slot in
 * CallSiteLinkage.cells, so later calls reuse the same call site or rethrow the same error.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class StringCipher3 {

   /**
    * Base64 ciphertexts filled by initStrings; entry i is decrypted into decryptCache[i] on first
    * use.
    */
   private static String[] encryptedTable;
   /**
    * Plain text for each table entry once decrypted, null until then; it has the same length as
    * encryptedTable, so an index valid for one is valid for the other.
    */
   private static String[] decryptCache;

   private static int cacheSize;
   private static int tableSize;

   /**
    * Table indices passed to the error-message lookups; the static block gives them the values 0
    * to 3, each below tableSize.
    */
   private static int encodeStringIndex;
   private static int encodeBase64Index;
   private static int decodeBase64Index;
   private static int decodeStringIndex = Integer.reverse(0);

   private static long keySeed;
   /**
    * Seeds passed to the lookup as key input; each A/B pair is XORed at its call, and all three
    * pairs are built from the same two constants, so they give the same value.
    */
   private static long decodeBase64Seed;
   private static long encodeStringSeedA;
   private static long encodeStringSeedB;
   private static long encodeBase64SeedA;
   private static long encodeBase64SeedB;
   private static long decodeStringSeedA;
   private static long decodeStringSeedB;

   static {
      decodeStringSeedA = Long.reverse(-7966920010235779632L);
      decodeStringSeedB = Long.reverse(-6917529027641081856L);
      // Reversing Integer.MIN_VALUE (bit 31) gives bit 0, so this is 1; reverse(-1073741824) below
      // moves bits 31 and 30 to 1 and 0, giving 3, and reverse(0) above stays 0.
      decodeBase64Index = Integer.reverse(Integer.MIN_VALUE);
      decodeBase64Seed = Long.reverse(3562295035832690128L);
      // Int shifts use only the low five bits of the count, so both shifts by 32 and -32 are
      // shifts by 0 and this is 2 | 2 = 2.
      encodeStringIndex = (2 >>> 32 | 2 << ~32 + 1) & ~0;
      encodeStringSeedA = Long.reverse(-7966920010235779632L);
      encodeStringSeedB = Long.reverse(-6917529027641081856L);
      encodeBase64Index = Integer.reverse(-1073741824);
      encodeBase64SeedA = Long.reverse(-7966920010235779632L);
      encodeBase64SeedB = Long.reverse(-6917529027641081856L);
      // A rotate: >>> 86 acts as >>> 22, giving 4, and << -86 acts as << 10, which pushes bit 24
      // out of the int, giving 0; so cacheSize is 4.
      cacheSize = (16777216 >>> 86 | 16777216 << ~86 + 1) & ~0;
      // Bit 29 reversed lands on bit 2, so tableSize is also 4, matching the four entries
      // initStrings fills.
      tableSize = Integer.reverse(536870912);
      decryptCache = new String[cacheSize];
      encryptedTable = new String[tableSize];
      // Must run after both arrays exist, because it writes into encryptedTable.
      initStrings();
   }

    public static byte[] decodeBase64(byte[] data) {
        try {
            return Base64.getDecoder().decode(data);
        } catch (Exception ex) {
            // The message comes from the linked call site with index 1; if linking or decryption
            // fails, that failure escapes instead of this RuntimeException.
            throw new RuntimeException(sitePayloadDecodeBase64Error(decodeBase64Index, decodeBase64Seed), ex);
        }
    }

    public static String encodeString(String x) {
        if (x == null) {
            // Table entry 2 supplies the message.
            throw new IllegalArgumentException(sitePayloadEncodeStringError(encodeStringIndex, encodeStringSeedA ^ encodeStringSeedB));
        }

        return encodeBase64(x.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBase64(byte[] x) {
        if (x == null) {
            throw new IllegalArgumentException(sitePayloadEncodeBase64Error(encodeBase64Index, encodeBase64SeedA ^ encodeBase64SeedB));
        }

        return new String(Base64.getEncoder().encode(x));
    }

   private static void initStrings() {
      try {
         keySeed = 839797946530395785L;
         // XORs keySeed with the same mask that a applies to its key argument.
         long seed = keySeed ^ 0xbd61c711e0035b08L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));

         // The 64-bit seed becomes the 8 key bytes, most significant byte first.
         byte[] keyBytes = new byte[8];
         // The top byte comes from >>> 56 directly; each later byte is first moved to the top by
         // << i*8, so keyBytes[i] holds bits 63-8i down to 56-8i.
         keyBytes[0] = (byte) ((int) (seed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) ((int) (seed << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         // All-zero 8-byte IV, one DES block; a builds the same, so both set up the cipher the
         // same way.
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
         // 2 is the value of Cipher.DECRYPT_MODE.
         int opmode = 2;
         cipher.init(opmode, secretKey, ivParameterSpec);

         // With count at 1 the loop runs once with p = 0, and case 0 fills entries 0 to 3, the
         // whole table.
         int count = 1;

         for(int p = 0; p < count; ++p) {
            switch(p) {
            case 0:
               encryptedTable[0] = EncodedStrings06.unmask("\u0572\u059d\u0557\u055e\u059c\u055b\u05a0\u0595\u05a3\u059f\u05a1\u058a\u0564\u0584\u0565\u056c\u0568\u0567\u0568\u059f\u05a0\u05a1\u058f\u0585\u0581\u0587\u05a3\u0590\u05ae\u05a7\u0585\u05b3", (byte) 106, 69);
               encryptedTable[1] = ChecksumDecoder.decipher("\u01b4\u01bf\u0199\u01c5\u01ac\u01ad\u019e\u0185\u01c8\u01c4\u018f\u0191\u01d5\u01a8\u01aa\u01b1\u0199\u019d\u01d0\u01aa\u01d1\u01af\u01c3\u01c0\u01b0\u01a0\u01a2\u01bf\u01a0\u01b7\u01a9\u01b8\u01ea\u01d7\u01dc\u01db\u01e1\u01cd\u01af\u01ce\u01b3\u01ae\u01ec\u01bb", (byte) 106, 66);
               encryptedTable[2] = EncodedStrings06.decode("\u019f\u01ca\u0184\u018b\u01c9\u0188\u01cd\u01c2\u01d0\u01cc\u01ce\u01b7\u0191\u01b1\u0192\u0199\u0195\u0194\u0195\u01cc\u01cd\u01ce\u01bc\u01b2\u01ae\u01b4\u01d0\u01bd\u01db\u01d4\u01b2\u01e0", (byte) 106, 65);
               encryptedTable[3] = MessageDecryptor.unscramble("\u052a\u0562\u053b\u0542\u052d\u054d\u0546\u054f\u0574\u055f\u0545\u0531\u0576\u0541\u054c\u0570\u0577\u0567\u0554\u0554\u0568\u056e\u056f\u054b\u057e\u0553\u055b\u0586\u0553\u055d\u0547\u057c", (byte) 106, 67);
               break;
            case 1:
               encryptedTable[0] = GuiTexts.unscramble("\u053f\u056a\u0524\u052b\u0569\u0528\u056d\u0562\u0570\u056c\u056e\u0557\u0531\u0551\u0532\u0539\u0535\u0534\u0535\u056c\u056d\u056e\u0539\u053d\u0580\u053d\u0550\u0564\u053f\u0581\u0576\u056c", (byte) 106, 67);
               encryptedTable[1] = ScrambledTexts.restore("\u0587\u0592\u056c\u0598\u057f\u0580\u0571\u0558\u059b\u0597\u0562\u0564\u05a8\u057b\u057d\u0584\u056c\u0570\u05a3\u057d\u05a4\u0582\u0596\u0593\u0583\u0573\u0575\u0592\u0573\u058a\u057c\u058b\u05ba\u059b\u0591\u05b1\u05bc\u0580\u057b\u059c\u058f\u0584\u0595\u058e", (byte) 106, 70);
               encryptedTable[2] = BootstrapTextsH.unmask("\u0572\u059d\u0557\u055e\u059c\u055b\u05a0\u0595\u05a3\u059f\u05a1\u058a\u0564\u0584\u0565\u056c\u0568\u0567\u0568\u059f\u05a0\u0594\u05b5\u058b\u059f\u0585\u0596\u0575\u0596\u05b1\u0595\u05b3\u05b6\u05ba\u05b1\u057d\u0593\u057a\u058e\u0586\u05c6\u059c\u05c7\u058e", (byte) 106, 69);
               encryptedTable[3] = ErrorMessageDecoder.unscramble("\u052a\u0562\u053b\u0542\u052d\u054d\u0546\u054f\u0574\u055f\u0545\u0531\u0576\u0541\u054c\u0570\u0577\u0567\u0554\u0554\u0568\u056b\u054b\u0535\u0579\u055e\u055b\u0575\u0542\u0544\u056b\u056b\u0555\u0585\u058b\u058e\u0542\u0561\u054e\u056c\u0589\u0560\u0584\u055b", (byte) 106, 67);
               break;
            case 2:
               encryptedTable[0] = GuiTexts.reveal("\u0556\u054e\u0567\u0570\u0549\u0562\u0571\u0548\u0552\u0562\u0553\u0531\u0540\u056c\u0576\u0563\u0559\u0547\u053c\u057e\u056f\u0549\u0546\u0547", (byte) 106, 68);
               break;
            case 4:
               encryptedTable[0] = ConfigStringD.unscramble("\u0554\u0564\u0536\u055a\u0551\u0541\u0532\u0554\u0534\u0541\u055f\u0567\u0534\u0579\u0544\u0535\u0568\u053c\u056f\u054d\u0540\u057f\u0546\u0547", (byte) 106, 67);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // A failure here propagates out of the static initializer, so class initialization fails.
         throw rethrow(thrown);
      }
   }

   public static String decodeString(String x) {
      if (x == null) {
         // Table entry 0 supplies the message, since decodeStringIndex is 0.
         throw new IllegalArgumentException(sitePayloadDecodeStringError(decodeStringIndex, decodeStringSeedA ^ decodeStringSeedB));
      }
      byte[] decoded = decodeBase64(x.getBytes(StandardCharsets.UTF_8));
      // new String without a charset reads the bytes with the platform default charset, while
      // encodeString writes UTF-8.
      return new String(decoded);
   }

   /**
    * T is inferred as RuntimeException at the call, so the unchecked cast lets any Throwable,
    * checked or not, leave unchanged; the return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Bootstrap of the dynamic call sites; resolved by its name "c".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Finds a static method of this class by name and by a descriptor decoded here, wraps it in
      // a MutableCallSite and adapts it with asType to the requested type, which the sitePayload
      // methods pass as (int, long) String.
      try {
         return new MutableCallSite(lookup.findStatic(StringCipher3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(GuiTexts.decode("\u00c1\u00e3\u00e5\u00c5\u00e9\u0108\u0100\u0116\u0102\u00d1\u010f\u0105\u0113\u010d\u00d6\u00fb\u011d\u011c\u0114\u011a\u0114\u00e9", (byte) 13, 65), StringCipher3.class.getClassLoader())).asType(type));
      } catch (Exception ex) {
         // The name and type only feed this message; any lookup or asType failure is wrapped here
         // with its cause.
         throw new RuntimeException(ChecksumDecoder.reveal("\u043f\u044c\u044b\u040e\u044e\u044a\u0445\u044e\u0459\u0448\u0415\u0448\u0456\u045d\u0453\u044d\u045b\u0461\u041d\u07b3\u0799\u07b8\u07ab\u07a5\u07b3\u0795\u07b9\u07a0\u07ba\u07b8\u0434", (byte) 13, 68) + name + EncodedStrings01.reveal("\u0416", (byte) 13, 68) + type.toString(), ex);
      }
   }

   // Decrypts and caches a table entry; resolved by its name "a" from the bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Both steps are XORs, so a seed s becomes s ^ 5 ^ mask; initStrings applies the same mask
      // without the 5.
      key ^= 5L;
      key ^= 0xbd61c711e0035b08L;
      // Only the first call for an index decrypts; later calls return the cached string. An index
      // of 4 or more throws ArrayIndexOutOfBoundsException.
      if(decryptCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception ex) {
            // A failure to get the cipher or key factory is reported without its cause.
            throw new RuntimeException(DescriptorText.unscramble("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u086a\u0850\u086f\u0862\u085c\u086a\u084c\u0870\u0857\u0871\u086f", (byte) 74, 67));
         }

         // Same big-endian split of the 64-bit key into 8 bytes as in initStrings.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         int opmode = 2;
         cipher.init(opmode, secretKey, iv);
         // The entry is Base64-decoded, decrypted and read as UTF-8; if doFinal throws, the slot
         // stays null and the next call decrypts again.
         decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
      }

      return decryptCache[index];
   }

   private static String sitePayloadDecodeBase64Error(int ordinal, long seed) {
      // Cell 0 holds this method's call site; cells 1 to 4 serve the other lazy links, one each.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // bootstrapHandle supplies the handle to c; site invokes it with a lookup, a name and
            // the (int, long) String type, then checks the result.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", intLongStringType()), null);
         } catch (LinkageError error) {
            // The failure is stored, so every later call rethrows the same error instead of
            // linking again.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exact static types: the int, the long and the String cast must match
         // the call site's type.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, seed);
      } catch (Throwable thrown) {
         // Anything the target throws, checked or not, is rethrown unwrapped.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the handle to c, shared by all four sitePayload methods.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCipher3.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure becomes the matching LinkageError, so it can be stored like the
            // other link errors.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      // get throws the stored error if the lookup failed.
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The exact type of c, (Lookup, String, MethodType) returning Object, which findStatic
      // needs.
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType intLongStringType() {
      // The type each call site is linked to, the same as the signature of a.
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static String sitePayloadEncodeStringError(int ordinal, long seed) {
      // Cell 2; linked and invoked like sitePayloadDecodeBase64Error.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", intLongStringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String sitePayloadEncodeBase64Error(int ordinal, long seed) {
      // Cell 3; same lazy link and invocation as the other sitePayload methods.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", intLongStringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String sitePayloadDecodeStringError(int ordinal, long seed) {
      // Cell 4, the last of the five.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", intLongStringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Holds each linked call site (or its linkage failure) once per cell index.
   private static final class CallSiteLinkage {

      /**
       * Five slots, indices 0 to 4, one per lazy link; an empty slot means no link has been tried
       * yet.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);

      /**
       * Callers set either the linked object or the failure, passing null for the other.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         // Only the first store into an empty slot wins; a thread that loses the race drops its
         // result and returns the winner's, so all callers share one outcome.
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (error != null) {
            // The same stored error object is thrown on every call.
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object created = bootstrap.invokeWithArguments(args);
            if (!(created instanceof CallSite)) {
               throw new ClassCastException();
            }
            // args[2] is the requested MethodType; a call site whose target has any other type is
            // rejected.
            if (!((CallSite) created).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return created;
         } catch (Error error) {
            // Errors pass through unchanged; anything else becomes a BootstrapMethodError, which
            // is a LinkageError and so can be stored by the callers of keep.
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // The bootstrap must take a Lookup first and at least two parameters.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The identity handle for the Class in args[2] converts the bootstrap result to that
            // type and throws if it does not fit.
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A LinkageError cause is returned unchanged.
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         // Default for other reflective failures; the checks below replace it for access,
         // missing-method and missing-field failures.
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
         }
         // The new error keeps the underlying cause, or the exception itself when there is none.
         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         // Same unchecked rethrow as the outer rethrow.
         throw (T) throwable;
      }

   }

}
