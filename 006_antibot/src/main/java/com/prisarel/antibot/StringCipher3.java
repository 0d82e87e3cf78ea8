/*
 * Decrypts Base64 strings with DES and caches each result in decodedStrings at the same index it
 * holds in encodedStrings. The decryption method is reached through a MutableCallSite: callSite
 * links it once through bootstrapHandle and bootstrap, then invokes its target.
 * CallSiteLinkage.cells keeps the linked call site in cell 0 and the bootstrap handle in cell 1,
 * storing either the value or the LinkageError raised while linking. The static initializer must
 * allocate both arrays and fill encodedStrings before it calls callSite, because decryption reads
 * them.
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

public class StringCipher3 {

   private static int cacheBitsSource;
   private static long keyHigh;
   public static final String secretLabel;
   private static int slotCountSource;
   public static final int cacheSlots;
   /**
    * Lazily filled cache; a null entry means that index has not been decrypted yet.
    */
   private static String[] decodedStrings;
   public static final int cacheBits;
   private static long cipherKey;
   private static int encodedCount;
   private static int siteIndex;
   private static long keyLow;
   private static String[] encodedStrings;
   private static int decodedCount;
   public static final long startTime;


   static {
      // Both arrays are allocated before initEncodedStrings writes into encodedStrings, and that
      // must finish before callSite below decrypts from it.
      decodedCount = Integer.reverse(-2147483648);
      encodedCount = (134217728 >>> 187 | 134217728 << ~187 + 1) & ~0;
      siteIndex = Integer.reverse(0);
      keyLow = Long.reverse(3908529944937959379L);
      keyHigh = Long.reverse(2161727821137838080L);
      slotCountSource = (2 >>> 161 | 2 << -161) & ~0;
      cacheBitsSource = 786432 >>> 145 | 786432 << -145;
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initEncodedStrings();
      // The key passed here is combined again inside a, so the DES key comes from keyLow, keyHigh
      // and the constants in a together.
      secretLabel = callSite(siteIndex, keyLow ^ keyHigh);
      cacheSlots = slotCountSource;
      cacheBits = cacheBitsSource;
      startTime = System.currentTimeMillis();
   }

   // Resolved by name from the bootstrap method, so the name has to stay "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's key with two constants; initEncodedStrings derives its key the same way
      // but without the 0x78 term.
      long desKey = key ^ 0x78L ^ 0xf6089b6e468f0d61L;
      // There is no locking, so two threads can both decrypt the same index; each writes a string
      // made from the same input and key.
      if(decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory surfaces as an unchecked
            // RuntimeException.
            throw new RuntimeException(CipherStringsSix.F("", (byte)101, 70));
         }

         // Spread the 64-bit key over eight bytes, most significant first
         byte[] keyBytes = new byte[8];
         // Splits desKey big-endian into eight bytes, for example 0x0102030405060708 gives 01, 02,
         // through 08.
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            // Shifting left by i*8 and then right by 56 isolates byte i; for i = 1 and the key
            // above, 0x0203040506070800 >>> 56 gives 0x02.
            keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded, decrypted, and read as UTF-8, and the result is
         // cached for later calls.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Fills encodedStrings and rethrows any failure unchanged through rethrow, so checked
    * exceptions escape the static initializer.
    */
   private static void initEncodedStrings() {
      try {
         cipherKey = -3751357428331463572L;
         long desKey = cipherKey ^ 0xf6089b6e468f0d61L;

         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         for(int slot = 0; slot < 1; ++slot) {
            switch(slot) {
            case 0:
               encodedStrings[0] = DecoderEight.A("", (byte)78, 65);
               break;
            case 1:
               encodedStrings[0] = DecoderSix.C("", (byte)78, 67);
               break;
            case 2:
               encodedStrings[0] = CipherStringsFour.E("", (byte)78, 69);
               break;
            case 4:
               encodedStrings[0] = DecoderTwo.F("", (byte)78, 70);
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
    * Finds a static method of this class with the descriptor given by the decoded string, adapts
    * it to the requested type, and wraps it in a MutableCallSite; failures carry the name and type
    * in their message.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = null;

      try {
         MethodHandle target = lookup.findStatic(StringCipher3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringsNine.C("", (byte)37, 67), StringCipher3.class.getClassLoader()));
         site = new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(EncodedStrings05.C("", (byte)37, 67) + name + DecoderFour.C("", (byte)37, 67) + type.toString(), e);
      }

      return site;
   }

   /**
    * The unchecked cast lets any Throwable leave without a throws clause, and the RuntimeException
    * return type lets callers write throw rethrow(x).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 only on first use; a LinkageError is stored too, so every later call rethrows
    * that same error rather than retrying.
    */
   private static String callSite(int index, long key) {
      Object linked = CallSiteLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the call shape (int, long) returning String to match the target
         // exactly, which CallSiteLinkage.site has checked against decryptType.
         return (String)((CallSite)((CallSiteLinkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Lazily looks up the bootstrap method with the shape from bootstrapType and caches the handle
    * or the failure in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      Object linked = CallSiteLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCipher3.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into LinkageErrors so they can be stored and
            // rethrown like linkage failures.
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)((CallSiteLinkage)linked).get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds either a linked value or the error from linking it; get returns the value or throws the
    * error.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first writer into an empty cell wins, and the cell is read back, so racing
         // threads all end up with the same stored result.
         cells.compareAndSet(cell, (Object)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments is (lookup, name, type); the result must be a CallSite whose target type equals
       * arguments[2]. Errors pass through, and any other throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            // Requires at least two parameters with a Lookup first; the result is passed through
            // an identity handle typed by arguments[2].
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * A LinkageError cause is returned directly; otherwise the exception type chooses the error,
       * for example NoSuchMethodException gives NoSuchMethodError with the same message, and
       * IncompatibleClassChangeError is used for any other type.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
