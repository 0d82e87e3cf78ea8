/*
 * Supplies random helpers (byte arrays, strings drawn from a character set, array concatenation)
 * backed by one shared SecureRandom, together with the code that yields its message strings. The
 * static initializer sizes two three-slot string arrays, fills the encoded slots, creates the
 * random source and builds the alphabet last, since that lookup reads both arrays. Message strings
 * come from decryptSite helpers. These link a call site lazily through a bootstrap handle and
 * cache the outcome in LinkageCell slots. a() decrypts a string by id and keeps it.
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
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SecureUtil {
   private static int cacheSize;
   /**
    * Decrypted strings by id, filled on first request by a().
    */
   private static String[] stringCache;
   /**
    * Base64 ciphertexts by id, filled by initStrings before any lookup.
    */
   private static String[] encodedStrings;
   static final SecureRandom random;
   private static int stringSiteTag;
   private static int firstBuffer;
   private static int destOffset;
   private static int firstArrayIndex = Integer.reverse(0);
   private static long keyK;
   private static long keyE;
   private static long keyQ;
   private static long desKey;
   private static long keyP;
   private static int emptyArgTag;
   private static int srcOffset;
   private static long keyD;
   private static int stringSiteTagA;
   private static int totalLength;
   private static int randomStart;
   private static int encodedCount;
   private static long keyJ;
   /**
    * Characters that randomString picks from. Assigned last in the static initializer.
    */
   private static final char[] alphabet;

   private static void initStrings() {
      desKey = -4384176309736444999L;
      // The key is kept masked by an XOR with the same constant that a() applies.
      long keyVal = desKey ^ 0x3ffbe6bd84e04dfL;

      try {
         byte[] eM = new byte[]{};
         String ALG_M = new String(eM, StandardCharsets.UTF_8);
         byte[] eP = new byte[]{};
         String ALG_P = new String(eP, StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance(ALG_M);
         SecretKeyFactory factory = SecretKeyFactory.getInstance(ALG_P);
         byte[] keyBytes = new byte[8];

         // Splits the long into eight bytes, most significant first: shifting left by 8*i and
         // keeping the top 8 bits yields byte i.
         for(int i = 0; i < 8; ++i) {
            keyBytes[i] = (byte)(((int)((i == 0 ? keyVal : keyVal << i * 8) >>> 56)));
         }

         DESKeySpec dks = new DESKeySpec(keyBytes);
         Key secret = factory.generateSecret(dks);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secret, iv);
         int count = 1;

         // With count at 1 the loop runs once, so only case 0 executes and fills all three encoded
         // slots.
         for(int index = 0; index < count; ++index) {
            switch(index) {
            case 0:
               encodedStrings[0] = MessageCatalogP.unscramble("", (byte)64, 69);
               encodedStrings[1] = MessageCatalogV.deobfuscate("", (byte)64, 70);
               encodedStrings[2] = MessageCatalogS.unmask("", (byte)64, 67);
               break;
            case 1:
               encodedStrings[0] = DescriptorStringDecoder.decode("", (byte)64, 65);
               encodedStrings[1] = DescriptorStringDecoder.decrypt("", (byte)64, 66);
               encodedStrings[2] = StringDecoderB.decode("", (byte)64, 65);
               break;
            case 2:
               encodedStrings[0] = StringDecoderB.deobfuscate("", (byte)64, 70);
               break;
            case 4:
               encodedStrings[0] = CipherStrings.decrypt("", (byte)64, 66);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         // The original Throwable leaves unchanged, checked ones included. Because this runs from
         // the static initializer, it surfaces as a class initialization failure.
         throw rethrow(thrown);
      }
   }

   // Name must stay "a": the bootstrap method looks it up by that name.
   private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Both XORs unmask the caller's key before it becomes DES key bytes. The id selects both the
      // cache slot and the encoded string.
      key ^= 113L;
      key ^= 0x3ffbe6bd84e04dfL;
      // Once a slot holds a string, later calls return it without using the key.
      if (stringCache[id] == null) {
         byte[] eM = new byte[]{};

         Cipher cipher;
         SecretKeyFactory factory;
         try {
            String ALG_M = new String(eM, StandardCharsets.UTF_8);
            byte[] eP = new byte[]{};
            String ALG_P = new String(eP, StandardCharsets.UTF_8);
            cipher = Cipher.getInstance(ALG_M);
            factory = SecretKeyFactory.getInstance(ALG_P);
         } catch (Exception e) {
            throw new RuntimeException(CipherErrors.unscramble("", (byte)31, 69));
         }

         byte[] keyBytes = new byte[8];

         for(int i = 0; i < 8; ++i) {
            keyBytes[i] = (byte)(((int)((i == 0 ? key : key << i * 8) >>> 56)));
         }

         DESKeySpec dks = new DESKeySpec(keyBytes);
         Key secret = factory.generateSecret(dks);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secret, iv);
         // Base64-decodes the stored ciphertext, decrypts it and reads the result as UTF-8. An id
         // beyond the 3 slots throws ArrayIndexOutOfBoundsException.
         stringCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
      }

      return stringCache[id];
   }

   /**
    * Joins arrays in argument order: concat({1,2},{3}) gives {1,2,3}. With no arguments the result
    * is an empty array. An empty argument is rejected before anything is allocated.
    */
   public static byte[] concat(byte[]... byteArrays) {
      // totalLength, destOffset and srcOffset all evaluate to 0, so counting and copying start at
      // the beginning.
      int length = totalLength;

      for(byte[] array : byteArrays) {
         if (array.length == 0) {
            throw new IllegalArgumentException(decryptSiteB(emptyArgTag, keyD ^ keyE));
         }

         length += array.length;
      }

      byte[] result = new byte[length];
      int index = destOffset;

      for(byte[] array : byteArrays) {
         System.arraycopy(array, srcOffset, result, index, array.length);
         index += array.length;
      }

      return result;
   }

   public static SecureRandom getRandom() {
      return random;
   }

   public static byte[] randomBytes(int numBytes) {
      // Only a positive count is accepted. Zero or a negative count throws, with the count
      // appended to the message.
      if (numBytes > 0) {
         byte[] bytes = new byte[numBytes];
         random.nextBytes(bytes);
         return bytes;
      } else {
         throw new IllegalArgumentException(decryptSiteC(stringSiteTag, keyJ ^ keyK) + numBytes);
      }
   }

   /**
    * Finds a static method of this class by a name built from bytes and a descriptor decoded at
    * run time. It adapts the method to the requested type with asType and wraps it in a
    * MutableCallSite. A failure reports the site's name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         String eM = new String(new byte[]{97}, StandardCharsets.UTF_8);
         return new MutableCallSite(caller.findStatic(SecureUtil.class, eM, MethodType.fromMethodDescriptorString(DescriptorDecoder.deobfuscate("", (byte)74, 70), SecureUtil.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageCatalogS.unscramble("", (byte)74, 69) + name + StringDecoderC.decrypt("", (byte)74, 66) + type.toString(), e);
      }
   }

   /**
    * Each of the length characters is picked uniformly from alphabet. A length of zero gives an
    * empty string, and a negative length fails in the StringBuilder constructor.
    */
   public static String randomString(int length) {
      StringBuilder sb = new StringBuilder(length);

      for(int i = randomStart; i < length; ++i) {
         sb.append(alphabet[random.nextInt(alphabet.length)]);
      }

      return sb.toString();
   }

   /**
    * The unchecked cast to the type parameter lets any Throwable escape undeclared and unwrapped.
    * The return type only allows callers to write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Site A uses cell slot 0. The first call links it with type (int, long) String and stores
    * either the call site or the LinkageError. Later calls reuse that cell, so a linkage failure
    * is thrown again each time instead of being retried.
    */
   private static String decryptSiteA(int id, long key) {
      SecureUtil.LinkageCell cell = (SecureUtil.LinkageCell)SecureUtil.LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            MethodType mt = stringSiteType();
            cell = SecureUtil.LinkageCell.keep(0, SecureUtil.LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", mt), null);
         } catch (LinkageError error) {
            cell = SecureUtil.LinkageCell.keep(0, null, error);
         }
      }

      try {
         MethodHandle bmh = ((CallSite)cell.get()).getTarget();
         // invokeExact needs the argument and return types to match the target exactly, which
         // site() checked at link time.
         return (String)bmh.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SecureUtil.LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle linkHandle() {
      // The bootstrap handle is looked up once and kept in slot 1, shared by all three sites.
      // Reflective failures are converted to the matching LinkageError before they are stored.
      SecureUtil.LinkageCell cell = (SecureUtil.LinkageCell)SecureUtil.LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            cell = SecureUtil.LinkageCell.keep(1, lk.findStatic(SecureUtil.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = SecureUtil.LinkageCell.keep(1, null, SecureUtil.LinkageCell.failure(error));
         } catch (LinkageError error) {
            cell = SecureUtil.LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   private static String decryptSiteB(int id, long key) {
      // Same steps as decryptSiteA, cached in slot 2. concat uses it for its empty-array message.
      SecureUtil.LinkageCell cell = (SecureUtil.LinkageCell)SecureUtil.LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            MethodType mt = stringSiteType();
            cell = SecureUtil.LinkageCell.keep(2, SecureUtil.LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", mt), null);
         } catch (LinkageError error) {
            cell = SecureUtil.LinkageCell.keep(2, null, error);
         }
      }

      try {
         MethodHandle bmh = ((CallSite)cell.get()).getTarget();
         return (String)bmh.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SecureUtil.LinkageCell.pass(thrown);
      }
   }

   private static String decryptSiteC(int id, long key) {
      // Same steps in slot 3, used for the randomBytes message.
      SecureUtil.LinkageCell cell = (SecureUtil.LinkageCell)SecureUtil.LinkageCell.cells.get(3);
      if (cell == null) {
         try {
            MethodType mt = stringSiteType();
            cell = SecureUtil.LinkageCell.keep(3, SecureUtil.LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", mt), null);
         } catch (LinkageError error) {
            cell = SecureUtil.LinkageCell.keep(3, null, error);
         }
      }

      try {
         MethodHandle bmh = ((CallSite)cell.get()).getTarget();
         return (String)bmh.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw SecureUtil.LinkageCell.pass(thrown);
      }
   }

   static {
      // emptyArgTag is 0 and stringSiteTag, Integer.MIN_VALUE reversed, is 1. Together with
      // stringSiteTagA (2^30 reversed, so 2), the three sites use ids 0, 1 and 2.
      emptyArgTag = 0 >>> 188 | 0 << -188;
      keyD = Long.reverse(-7073010314167315261L);
      keyE = Long.reverse(-8214565720323784704L);
      destOffset = Integer.reverse(0);
      firstBuffer = (0 >>> 3 | 0 << ~3 + 1) & ~0;
      srcOffset = Integer.reverse(0);
      stringSiteTag = Integer.reverse(Integer.MIN_VALUE);
      // The D/E, J/K and P/Q pairs reverse the same two constants, so all three sites pass the
      // same combined key.
      keyJ = Long.reverse(-7073010314167315261L);
      keyK = Long.reverse(-8214565720323784704L);
      totalLength = (0 >>> 189 | 0 << -189) & ~0;
      randomStart = Integer.reverse(0);
      // 192 rotated right by 6 is 3, and 100663296 rotated right by 25 is also 3, so both arrays
      // have one slot per id.
      cacheSize = 192 >>> 6 | 192 << -6;
      encodedCount = (100663296 >>> 217 | 100663296 << -217) & ~0;
      stringSiteTagA = Integer.reverse(1073741824);
      keyP = Long.reverse(-7073010314167315261L);
      keyQ = Long.reverse(-8214565720323784704L);
      // The arrays must exist before initStrings fills them.
      stringCache = new String[cacheSize];
      encodedStrings = new String[encodedCount];
      initStrings();
      random = new SecureRandom();
      alphabet = decryptSiteA(stringSiteTagA, keyP ^ keyQ).toCharArray();
   }

   /**
    * Holds the outcome of one lazy linkage: either the linked object or the LinkageError that
    * stopped it.
    */
   private static final class LinkageCell {
      /**
       * Four slots: 0, 2 and 3 for the string sites, and 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<SecureUtil.LinkageCell> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      LinkageCell(Object linked, LinkageError failure) {
         this.value = linked;
         this.error = failure;
      }

      static SecureUtil.LinkageCell keep(int id, Object linked, LinkageError failure) {
         SecureUtil.LinkageCell candidate = new SecureUtil.LinkageCell(linked, failure);
         // compareAndSet keeps whichever cell was stored first when threads race. Reading the slot
         // back gives every caller that same cell.
         cells.compareAndSet(id, null, candidate);
         return (SecureUtil.LinkageCell)cells.get(id);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args are the lookup, name and type. The result must be a CallSite whose target type equals
       * args[2]; otherwise WrongMethodTypeException or ClassCastException is raised. Any non-Error
       * is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object found = bootstrap.invokeWithArguments(args);

            if (found instanceof CallSite) {
               CallSite site = (CallSite)found;

               if (!site.getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               }

               return found;
            }

            throw new ClassCastException();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup. It then
       * converts the result to the class in args[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            Object value = bootstrap.invokeWithArguments(args);
            return MethodHandles.identity((Class)args[2]).invoke(value);
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns a LinkageError cause as it is. Otherwise it maps by kind, so NoSuchMethodException
       * becomes NoSuchMethodError, and any other kind becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            IncompatibleClassChangeError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               e = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               e = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               e = new NoSuchFieldError(cause.getMessage());
            }

            // The new error's cause is the inner cause when there is one, otherwise the exception
            // itself.
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
         }
      }

      /**
       * The same unchecked rethrow as SecureUtil.rethrow, so failures keep their original type.
       */
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw (T)failure;
      }
   }
}
