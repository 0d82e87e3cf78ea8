/*
 * Holds the outcome of one bot check (an address source, an optional label and check details) and
 * joins them into text in toString. The fixed text around the fields comes from four string sites.
 * Each site is linked once through CallSiteCache: bootstrap binds a MutableCallSite to the static
 * method a, which decrypts one Base64 entry of encryptedStrings with DES and caches the plaintext.
 * The static initializer must run first, because it sets the seeds, sizes both arrays and fills
 * encryptedStrings through initStrings before any site is used.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotCheckResult {

   /**
    * The seed fields are written only in the static initializer and reach the string sites as
    * their (int, long) arguments; toString combines several long pairs with XOR before passing
    * them.
    */
   private static long seedF;
   /**
    * Base64 ciphertexts filled by initStrings and indexed by the int argument of a.
    */
   private static String[] encryptedStrings;
   private static int cacheSize;
   private static long seedB;
   private static int seedH;
   private static int seedE;
   private static long seedJ;
   private static long cipherKey;
   private static int stringCount;
   private static long seedI;
   /**
    * Memoises each decrypted entry by index, so an index passed to a must be below the lengths of
    * both this array and encryptedStrings.
    */
   private static String[] decryptedCache;
   private static long seedD;
   private static int seedC;
   private static long seedA;
   /**
    * Passed as the int argument of stringSite0 in toString.
    */
   private static int tag = (0 >>> 78 | 0 << ~78 + 1) & ~0;
   private static long seedG;
   final AddressSource context;
   @Nullable
   final String label;
   final CheckDetails details;


   public AddressSource getContext() {
      return this.context;
   }

   /**
    * Stores the three references as given; nothing here checks for null, and only label is marked
    * nullable.
    */
   public BotCheckResult(AddressSource context, @Nullable String label, CheckDetails details) {
      this.context = context;
      this.label = label;
      this.details = details;
   }

   // Resolved by name ("a") from the bootstrap method; decrypts and caches the string at the given index.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The long argument is XORed with two constants, and the 64-bit result becomes the DES key
      // material below.
      long keyValue = 0x66L ^ key ^ 0xc26f716a63e02cbL;
      // Decryption happens only when the cache slot is empty; later calls for the same index
      // return the stored string.
      if(decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderG.B("", (byte)19, 66));
         }

         // The key bytes are big-endian: byte i takes bits 63-8i down to 56-8i, so a value of
         // 0x0102030405060708 would give bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyValue >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyValue << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted, then read as UTF-8 before caching.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Finds a static method in this class, adapts it to the requested type with asType and wraps it
    * in a MutableCallSite. Any failure becomes a RuntimeException whose message adds the name and
    * type and keeps the original as its cause.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(BotCheckResult.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.E("", (byte)115, 69), BotCheckResult.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(CipherStringDecoderE.C("", (byte)115, 67) + name + StringDecoderG.F("", (byte)115, 70) + type.toString(), e);
      }
   }

   @Override
   public String toString() {
      // String concatenation turns each getter result into text, so a null label appears as "null"
      // and never throws.
      return stringSite0(tag, (seedA ^ seedB)) + this.getContext() + stringSite1(seedC, seedD) + this.getLabel() + stringSite2(seedE, (seedF ^ seedG)) + this.getDetails() + stringSite3(seedH, (seedI ^ seedJ));
   }

   @Nullable
   public String getLabel() {
      return this.label;
   }

   public CheckDetails getDetails() {
      return this.details;
   }

   static {
      // Order matters: both arrays must be allocated before initStrings writes into
      // encryptedStrings.
      seedA = Long.reverse(7880360936547402565L);
      seedB = Long.reverse(7349874591868649472L);
      seedC = Integer.reverse(-2147483648);
      seedD = Long.reverse(818716720830464837L);
      seedE = 67108864 >>> 249 | 67108864 << -249 & ~0;
      seedF = Long.reverse(7880360936547402565L);
      seedG = Long.reverse(7349874591868649472L);
      seedH = Integer.reverse(-1073741824);
      seedI = Long.reverse(7880360936547402565L);
      seedJ = Long.reverse(7349874591868649472L);
      cacheSize = Integer.reverse(536870912);
      stringCount = 64 >>> 100 | 64 << -100 & ~0;
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[stringCount];
      initStrings();
   }

   private static void initStrings() {
      try {
         // The key derivation matches a, but starts from cipherKey instead of the XOR of the long
         // argument with 0x66.
         cipherKey = -6718346824205911370L;
         long keyValue = cipherKey ^ 0xc26f716a63e02cbL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyValue >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyValue << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Only step 0 runs while passes is 1, and it fills slots 0 to 3 from the decoder helpers.
         int passes = 1;

         for(int step = 0; step < passes; ++step) {
            switch(step) {
            case 0:
               encryptedStrings[0] = StringDecoderK.D("", (byte)111, 68);
               encryptedStrings[1] = DescriptorDecoder2.E("", (byte)111, 69);
               encryptedStrings[2] = StringDecoderC2.D("", (byte)111, 68);
               encryptedStrings[3] = DescriptorDecoder.F("", (byte)111, 70);
               break;
            case 1:
               encryptedStrings[0] = CipherStringDecryptor.C("", (byte)111, 67);
               encryptedStrings[1] = StringDecoderC2.D("", (byte)111, 68);
               encryptedStrings[2] = StringDecoderC2.A("", (byte)111, 65);
               encryptedStrings[3] = ErrorMessages.A("", (byte)111, 65);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderC.B("", (byte)111, 66);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderA.A("", (byte)111, 65);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Any throwable, checked ones included, leaves unchanged. In the static initializer the
         // JVM then wraps a non-Error in ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   /**
    * T is inferred as RuntimeException at the call site, so the erased cast rethrows the original
    * throwable without wrapping. The return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0. The first call links the site through the shared bootstrap handle. A
    * LinkageError is cached, so every later call rethrows that same error instead of retrying.
    */
   private static String stringSite0(int id, long key) {
      BotCheckResult.CallSiteCache cached = BotCheckResult.CallSiteCache.cells.get(0);
      if(cached == null) {
         try {
            cached = BotCheckResult.CallSiteCache.keep(0, BotCheckResult.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            cached = BotCheckResult.CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type, which site already checked against
         // callSiteType.
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BotCheckResult.CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by all four sites. A ReflectiveOperationException is
    * turned into a LinkageError by failure, so both failure paths are cached the same way.
    */
   private static MethodHandle bootstrapHandle() {
      BotCheckResult.CallSiteCache cached = BotCheckResult.CallSiteCache.cells.get(1);
      if(cached == null) {
         try {
            cached = BotCheckResult.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotCheckResult.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cached = BotCheckResult.CallSiteCache.keep(1, null, BotCheckResult.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cached = BotCheckResult.CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   /**
    * Builds (Lookup, String, MethodType)Object, the signature of bootstrap.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Builds (int, long)String, the type each site's target must have and the type the sites invoke
    * with.
    */
   private static MethodType callSiteType() {
      Class<?>[] parameters = new Class<?>[2];
      parameters[0] = Integer.TYPE;
      parameters[1] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works the same way as stringSite0, using cell 2.
    */
   private static String stringSite1(int id, long key) {
      BotCheckResult.CallSiteCache cached;
      if((cached = BotCheckResult.CallSiteCache.cells.get(2)) == null) {
         try {
            cached = BotCheckResult.CallSiteCache.keep(2, BotCheckResult.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            cached = BotCheckResult.CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BotCheckResult.CallSiteCache.pass(thrown);
      }
   }

   /**
    * Works the same way as stringSite0, using cell 3.
    */
   private static String stringSite2(int id, long key) {
      BotCheckResult.CallSiteCache cached = BotCheckResult.CallSiteCache.cells.get(3);
      if(cached == null) {
         try {
            cached = BotCheckResult.CallSiteCache.keep(3, BotCheckResult.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            cached = BotCheckResult.CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BotCheckResult.CallSiteCache.pass(thrown);
      }
   }

   /**
    * Works the same way as stringSite0, using cell 4.
    */
   private static String stringSite3(int id, long key) {
      BotCheckResult.CallSiteCache cached = BotCheckResult.CallSiteCache.cells.get(4);
      if(cached == null) {
         try {
            cached = BotCheckResult.CallSiteCache.keep(4, BotCheckResult.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            cached = BotCheckResult.CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BotCheckResult.CallSiteCache.pass(thrown);
      }
   }

   // Holds each lazily linked call site (or the linkage error it produced) once.
   private static final class CallSiteCache {

      /**
       * Five cells: 0, 2, 3 and 4 hold the string call sites, and 1 holds the bootstrap method
       * handle.
       */
      static final AtomicReferenceArray<BotCheckResult.CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;


      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets the first writer win. A thread that loses the race gets the winner's
       * entry back, so all callers see one value per cell.
       */
      static BotCheckResult.CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new BotCheckResult.CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * An entry that stores an error throws it on every call rather than returning null.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type), where arguments[2] is the expected type.
       * A non-CallSite result or a target of another type is rejected. Errors pass through
       * unchanged, and anything else is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite) {
               if(((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               }

               throw new WrongMethodTypeException();
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap whose first of at least two parameters is a Lookup. The result
       * goes through an identity handle of the class in arguments[2], which converts it to that
       * type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      /**
       * Maps a reflective exception to the matching linkage error. Later checks override earlier
       * ones, and IncompatibleClassChangeError is the default. For example, a
       * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
       * exception. A cause that is already a LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if(thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
         }

         return error;
      }

      /**
       * Rethrows without wrapping through the same erased generic cast as rethrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
