/*
 * Wraps a string value and builds its toString output by placing two texts decrypted at runtime on
 * either side of it. The static block sizes the ciphertext and cache arrays and fills the
 * ciphertext entries. a() later Base64-decodes and decrypts an entry on first use and caches the
 * plaintext by index. toString does not call a() directly but goes through two lazily linked
 * MutableCallSites. bootstrapHandle finds the bootstrap c(), linkedTextA and linkedTextB each
 * invoke it once, and CallSiteLinker stores every handle, call site or linkage failure in a shared
 * atomic array of three cells.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProtectedString implements DecodedText {
   /**
    * Base64 ciphertexts indexed by slot, written by initialize() and read by a().
    */
   private static String[] encryptedStrings;
   /**
    * Plaintexts at the same indices as encryptedStrings; a null entry means that index has not
    * been decrypted yet.
    */
   private static String[] decryptedCache;
   private static long keySeed;
   private static int encryptedCount;
   private static int cacheSize;
   /**
    * Rotating 0 gives 0, the index toString passes to the first linked call.
    */
   private static int siteIndexA = (0 >>> 246 | 0 << ~246 + 1) & ~0;
   /**
    * Long.reverse(Long.MIN_VALUE) is 1, so siteSeedA ^ siteSeedB only flips the low bit of the
    * reversed constant, and a() flips it back with its ^ 1L.
    */
   private static long siteSeedA = Long.reverse(-3917729870875163372L);
   private static long siteSeedB = Long.reverse(Long.MIN_VALUE);
   /**
    * Shift distances are taken mod 32, so this is 8>>>3 | 8<<29, which is 1 | 0 = 1, the index for
    * the second linked call.
    */
   private static int siteIndexB = 8 >>> 67 | 8 << -67;
   /**
    * Same pair as A and B, so both sides of toString pass the same seed and a() derives the same
    * key for both.
    */
   private static long siteSeedC = Long.reverse(-3917729870875163372L);
   private static long siteSeedD = Long.reverse(Long.MIN_VALUE);
   private final String value;

   static {
      // Reversal moves bit 30 to bit 1, so cacheSize is 2.
      cacheSize = Integer.reverse(1073741824);
      // A right rotation by 15: 65536>>>15 is 2 and 65536<<17 overflows to 0, so encryptedCount is
      // 2 and one index is valid in both arrays.
      encryptedCount = (65536 >>> 47 | 65536 << ~47 + 1) & ~0;
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      // Must come after the allocations above, since initialize() writes into encryptedStrings.
      initialize();
   }

   // Call-site bootstrap; looked up reflectively by the name "c"
   private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
      try {
         // Looks up a static method of this class whose descriptor is decoded at runtime, adapts
         // it with asType to the requested type and wraps it in a MutableCallSite; asType throws
         // if the types cannot be converted.
         MutableCallSite callSite = new MutableCallSite(
            lookup.findStatic(
               ProtectedString.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  KeyStringDecoder.decode(
                     "\u013d\u015f\u0161\u0141\u0165\u0184\u017c\u0192\u017e\u014d\u018b\u0181\u018f\u0189\u0152\u0177\u0199\u0198\u0190\u0196\u0190\u0165",
                     (byte)75,
                     65
                  ),
                  ProtectedString.class.getClassLoader()
               )
            ).asType(methodType)
         );
         return callSite;
      } catch (Exception e) {
         // Any lookup or decode failure becomes an unchecked exception whose message ends with the
         // requested name and type.
         throw new RuntimeException(
            StringDecoderE.decode(
               "\u056a\u0577\u0576\u0539\u0579\u0575\u0570\u0579\u0584\u0573\u0540\u0573\u0581\u0588\u057e\u0578\u0586\u058c\u0548\u08c0\u08e4\u08db\u08e3\u08e3\u08d3\u08d9\u08e7\u08c5\u08c9\u055e", (byte)75, 69
            )
               + methodName
               + StringDecoderB2.decode("\u014f", (byte)75, 65)
               + methodType.toString(),
            e
         );
      }
   }

   // Target of the call sites, resolved by the name "a"; decrypts and caches a string
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = seed ^ 1L ^ 0x6874c6316a2f42c5L;
      // Only the first request for an index decrypts; later ones return the cached String. An
      // index outside 0 to cacheSize - 1 throws ArrayIndexOutOfBoundsException.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte)(23 + 45),
                     (byte)(18 + 51),
                     (byte)(42 + 41),
                     (byte)(23 + 24),
                     (byte)(9 + 58),
                     (byte)(61 + 5),
                     (byte)(66 + 1),
                     (byte)(3 + 44),
                     (byte)(17 + 63),
                     (byte)(2 + 73),
                     (byte)(66 + 1),
                     (byte)(78 + 5),
                     (byte)(52 + 1),
                     (byte)(39 + 41),
                     (byte)(34 + 63),
                     (byte)(17 + 83),
                     100,
                     105,
                     (byte)(68 + 42),
                     (byte)(38 + 65)
                  },
                  StandardCharsets.UTF_8
               )
            );
            factory = SecretKeyFactory.getInstance(
               new String(new byte[]{68, (byte)(41 + 28), (byte)(53 + 30)}, StandardCharsets.UTF_8)
            );
         } catch (Exception e) {
            // Failing to obtain the cipher or key factory surfaces as an unchecked exception,
            // separate from the checked ones declared for decryption.
            throw new RuntimeException(
               StringDecoderB2.decodeMessage("\u0469\u0476\u0475\u0438\u0478\u0474\u046f\u0478\u0483\u0472\u043f\u0472\u0480\u0487\u047d\u0477\u0485\u048b\u0447\u07bf\u07e3\u07da\u07e2\u07e2\u07d2\u07d8\u07e6\u07c4\u07c8", (byte)27, 68)
            );
         }

         // Splits the 64-bit key into eight bytes, most significant first.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            // Shifting left by i * 8 drops the i higher bytes and >>> 56 keeps the next one; for i
            // = 1 this is bits 55 to 48.
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through a DESKeySpec and the IV is
         // eight zero bytes, so the same entry always decrypts to the same text.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // If decoding or decryption throws, nothing is cached and the next call for that index
         // tries again.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Any Throwable, checked or not, leaves through rethrow unchanged, which makes the static
    * initializer fail.
    */
   private static void initialize() {
      try {
         keySeed = 2927675113379104147L;
         // Uses the same constant as a(), so both derive key bytes from a seed the same way.
         long key = keySeed ^ 0x6874c6316a2f42c5L;
         Cipher cipher = Cipher.getInstance(
            new String(
               new byte[]{
                  (byte)(66 + 2),
                  (byte)(39 + 30),
                  (byte)(72 + 11),
                  (byte)(2 + 45),
                  (byte)(60 + 7),
                  (byte)(5 + 61),
                  (byte)(4 + 63),
                  (byte)(7 + 40),
                  (byte)(9 + 71),
                  (byte)(42 + 33),
                  (byte)(52 + 15),
                  (byte)(38 + 45),
                  53,
                  (byte)(28 + 52),
                  (byte)(43 + 54),
                  100,
                  (byte)(24 + 76),
                  (byte)(102 + 3),
                  (byte)(33 + 77),
                  (byte)(41 + 62)
               },
               StandardCharsets.UTF_8
            )
         );
         SecretKeyFactory factory = SecretKeyFactory.getInstance(
            new String(new byte[]{68, (byte)(35 + 34), (byte)(56 + 27)}, StandardCharsets.UTF_8)
         );
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int slot = 0;

         // With count fixed at 1 the loop makes one pass with slot 0, so case 0 fills both entries
         // toString relies on.
         for (int count = 1; slot < count; slot++) {
            switch (slot) {
               case 0:
                  encryptedStrings[0] = ArrayStringDecoder.decode(
                     "\u052d\u0501\u051e\u050d\u0542\u051b\u0504\u0514\u053d\u052b\u050b\u053c\u052e\u0518\u0545\u051e\u0551\u053c\u050d\u053f\u0537\u0522\u0510\u0555\u0524\u0525\u0536\u052e\u0547\u054d\u054b\u0535\u054f\u052c\u051c\u0545\u0566\u055c\u0539\u053c\u053c\u055b\u055a\u0531",
                     (byte)13,
                     70
                  );
                  encryptedStrings[1] = ListTextDecoder.decode("\u044b\u0431\u0444\u044e\u0425\u0454\u0430\u0447\u0426\u043b\u045d\u0424", (byte)13, 67);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderA2.decode(
                     "\u052d\u0501\u051e\u050d\u0542\u051b\u0504\u0514\u053d\u052b\u050b\u053c\u052e\u0518\u0545\u051e\u0551\u053c\u050d\u053f\u0537\u0522\u0510\u0555\u0524\u0525\u0536\u052e\u0547\u054d\u054b\u0535\u0533\u0558\u055b\u0536\u0545\u0523\u0561\u0551\u0548\u056b\u0523\u0531", (byte)13, 70
                  );
                  encryptedStrings[1] = StringDecoderH.decode("\u0410\u041e\u0432\u0440\u0444\u0443\u0439\u043c\u0457\u044a\u0427\u0424", (byte)13, 68);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderK.decode("\u0407\u0446\u0441\u042f\u0426\u0418\u0439\u0436\u043c\u0428\u045b\u0419\u042e\u0463\u041d\u0454\u0459\u0455\u0427\u0453\u0463\u0468\u042f\u0430", (byte)13, 67);
                  break;
               case 4:
                  encryptedStrings[0] = ConfigTextDecoder.decode(
                     "\u0100\u00e3\u010b\u010e\u00eb\u010c\u0113\u00e2\u0114\u0107\u011d\u00f4\u010d\u00d6\u00f6\u00f8\u00fa\u00e0\u00f9\u00ff\u00ff\u00e1\u011a\u0117\u0123\u00e4\u00f9\u00ea\u012c\u010f\u00e8\u0109", (byte)13, 66
                  );
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public String getValue() {
      return this.value;
   }

   @Override
   public String toString() {
      // The first call links that side's call site; a linking error is cached and thrown again on
      // every later toString.
      return linkedTextA(siteIndexA, siteSeedA ^ siteSeedB) + this.value + linkedTextB(siteIndexB, siteSeedC ^ siteSeedD);
   }

   ProtectedString(String value) {
      this.value = value;
   }

   /**
    * The cast to T is erased at run time, so the original Throwable is thrown as is; the return
    * type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedTextA(int siteIndex, long seed) {
       // Cell 0 holds this method's call site, cell 1 the bootstrap handle and cell 2 the call
       // site for linkedTextB.
       CallSiteLinker linker = CallSiteLinker.cells.get(0);

       if (linker == null) {
           try {
               MethodHandle handle = bootstrapHandle();
               MethodType type = linkedTextType();
               // The bootstrap gets this class's lookup, a name that c() uses only in its error
               // message, and the (int, long) to String type.
               linker = CallSiteLinker.keep(0, CallSiteLinker.site(handle, MethodHandles.lookup(), "\u3e80", type), null);
           } catch (LinkageError error) {
               // The error is stored in place of a site, so every later call throws it without
               // retrying the link.
               linker = CallSiteLinker.keep(0, null, error);
           }
       }

       try {
           // invokeExact needs exactly (int, long) returning String, hence the primitive arguments
           // and the String cast; c() already adapted the target to this type.
           String result = (String)((CallSite)linker.get()).getTarget().invokeExact(siteIndex, seed);
           return result;
       } catch (Throwable thrown) {
          // Anything the target throws, including checked exceptions from decryption, passes to
          // the caller unchanged.
          throw CallSiteLinker.pass(thrown);
       }
   }

   private static MethodHandle bootstrapHandle() {
       CallSiteLinker linker = CallSiteLinker.cells.get(1);

       if (linker == null) {
           try {
               // Must name c() with exactly bootstrapType(), or findStatic fails with
               // NoSuchMethodException.
               MethodHandle found = MethodHandles.lookup().findStatic(ProtectedString.class, "c", bootstrapType());
               linker = CallSiteLinker.keep(1, found, null);
           } catch (LinkageError error) {
               linker = CallSiteLinker.keep(1, null, error);
           } catch (ReflectiveOperationException exception) {
               // Turns the reflective exception into the matching LinkageError so it can be cached
               // like any other link failure.
               LinkageError error = CallSiteLinker.failure(exception);
               linker = CallSiteLinker.keep(1, null, error);
           }
       }

       // Throws the cached error instead of returning if the lookup failed.
       Object value = linker.get();
       MethodHandle handle = (MethodHandle)value;
       return handle;
   }

   private static MethodType bootstrapType() {
       Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
       MethodType type = MethodType.methodType(Object.class, parameters);
       return type;
   }


   private static MethodType linkedTextType() {
       // site() compares this type with the target type of the created call site, so both must be
       // (int, long) returning String.
       Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
       MethodType type = MethodType.methodType(String.class, parameters);
       return type;
   }

   private static String linkedTextB(int siteIndex, long seed) {
       CallSiteLinker linker = CallSiteLinker.cells.get(2);

       if (linker == null) {
           try {
               MethodHandle handle = bootstrapHandle();
               MethodType type = linkedTextType();
               // Same linking as linkedTextA, but cached in cell 2 so the two sides keep separate
               // call sites.
               linker = CallSiteLinker.keep(2, CallSiteLinker.site(handle, MethodHandles.lookup(), "\u3e83", type), null);
           } catch (LinkageError error) {
               linker = CallSiteLinker.keep(2, null, error);
           }
       }

       try {
           String result = (String)((CallSite)linker.get()).getTarget().invokeExact(siteIndex, seed);
           return result;
       } catch (Throwable thrown) {
          throw CallSiteLinker.pass(thrown);
       }
   }

   /**
    * Immutable holder for either a linked object or the LinkageError from linking it; once a cell
    * is set it is never replaced.
    */
   private static final class CallSiteLinker {
       static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
       final Object value;
       final LinkageError error;

       CallSiteLinker(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
       }

       static CallSiteLinker keep(int index, Object value, LinkageError error) {
           // compareAndSet writes only into an empty cell, so threads racing to link all get back
           // the holder that won.
           cells.compareAndSet(index, null, new CallSiteLinker(value, error));
           return cells.get(index);
       }

       Object get() {
           // Rethrows the same error object on every call.
           if (this.error != null) {
               throw this.error;
           } else {
               return this.value;
           }
       }

       /**
        * Calls the bootstrap with rest as lookup, name and type; the result must be a CallSite
        * whose target type equals rest[2]. Errors pass through as is, while anything else is
        * wrapped in BootstrapMethodError.
        */
       static Object site(MethodHandle first, Object... rest) {
           Object result;

           label48: {
               try {
                  Object made = first.invokeWithArguments(rest);
                  if (made instanceof CallSite) {
                      result = made;
                      if (((CallSite)made).getTarget().type().equals(rest[2])) {
                          break label48;
                      }

                      throw new WrongMethodTypeException();
                  }

                  throw new ClassCastException();
               } catch (Error error) {
                  throw error;
               } catch (Throwable thrown) {
                  throw new BootstrapMethodError(thrown);
               }
            }

           return result;

       }

       /**
        * For a bootstrap that returns a plain value: it needs at least two parameters with a
        * Lookup first. Its result is passed through an identity handle of the class in rest[2], so
        * a value of the wrong class throws and is wrapped in BootstrapMethodError.
        */
       static Object constant(MethodHandle first, Object... rest) {
           Object result;

           try {
               MethodHandle bootstrap = first;
               MethodType type = bootstrap.type();
               if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
               }

               result = MethodHandles.identity((Class<?>)rest[2]).invoke(first.invokeWithArguments(rest));
            } catch (Error error) {
              throw error;
            } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
            }

           return result;
       }

       static LinkageError failure(ReflectiveOperationException cause) {
           // A LinkageError cause is returned as is; otherwise the error type follows the
           // exception, e.g. NoSuchMethodException from findStatic becomes NoSuchMethodError, and
           // any other kind stays IncompatibleClassChangeError.
           if (cause.getCause() instanceof LinkageError) {
              return (LinkageError)cause.getCause();
           } else {
               IncompatibleClassChangeError error = new IncompatibleClassChangeError(cause.getMessage());
               if (cause instanceof IllegalAccessException) {
                  error = new IllegalAccessError(cause.getMessage());
               }

               if (cause instanceof NoSuchMethodException) {
                  error = new NoSuchMethodError(cause.getMessage());
               }

               if (cause instanceof NoSuchFieldException) {
                  error = new NoSuchFieldError(cause.getMessage());
               }

               // Chains the underlying cause if there is one, else the reflective exception
               // itself.
               error.initCause(cause.getCause() == null ? cause : cause.getCause());
               return error;
           }
       }

       /**
        * Same erased-cast rethrow as the outer class uses, letting checked Throwables leave
        * without a throws clause.
        */
       static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
          throw (T) cause;
       }
   }

}
