/*
 * Supplies random bytes, random strings and byte-array concatenation from one shared SecureRandom.
 * The character alphabet and the error messages are not literals: a(int, long) decrypts each on
 * first use and caches it. Access goes through linkedString0, 1 and 2. Each of these lazily builds
 * a MutableCallSite through bootstrapHandle and c, stores it in a CallSiteLink cell and invokes
 * its target. The static initializer must fill encryptedStrings before it computes alphabet,
 * because that first lookup already decrypts.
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

public class RandomTokens {

   /**
    * Shared generator for every method here. getRandom hands out this same instance rather than a
    * new one.
    */
   static final SecureRandom random = new SecureRandom();
   /**
    * Characters that randomString picks from. It is set as the last step of the static initializer
    * from a decrypted string.
    */
   private static final char[] alphabet;

   /**
    * Per-slot cache filled by a. A slot stays null until its first decryption and is never
    * cleared.
    */
   private static final String[] decryptedStrings = new String[Integer.reverse(-1073741824)];

   /**
    * Base64 ciphertexts indexed like decryptedStrings. a decodes and decrypts the entry for the
    * slot it is asked for.
    */
   private static final String[] encryptedStrings = new String[Integer.reverse(-1073741824)];

   /**
    * XORed with a fixed constant to form the key bytes in the static initializer.
    */
   private static final long keyBits = 6351431325984807411L;

   /**
    * Slot index passed to linkedString0 when the alphabet is computed.
    */
   private static final int seedInt = 134217728 >>> 250 | 134217728 << ~250 + 1 & ~0;

   /**
    * Key argument for the randomBytes error message.
    */
   private static final long seedLong = Long.reverse(1701015972607632410L);

   /**
    * XORed with charSeedB to give the key argument for the alphabet lookup.
    */
   private static final long charSeedA = Long.reverse(-3487130798123178982L);

   private static final long charSeedB = Long.reverse(-2882303761517117440L);

   /**
    * XORed with errorKeyB to give the key argument for the concatBytes error message.
    */
   private static final long errorKeyA = Long.reverse(-3487130798123178982L);

   /**
    * Slot index for the concatBytes error message. The reversal of 0 is 0.
    */
   private static final int errorIndex = Integer.reverse(0);

   private static final long errorKeyB = Long.reverse(-2882303761517117440L);

   /**
    * This and the other start and offset constants below are shifts or reversals of 0, so each
    * evaluates to 0.
    */
   private static final int startIndex = 0 >>> 13 | 0 << ~13 + 1 & ~0;

   private static final int sourceOffset = Integer.reverse(0);

   private static final int outOffset = 0 >>> 11 | 0 << -11;

   /**
    * Passed as the slot index for the randomBytes error message.
    */
   private static final int keyLength = 64 >>> 166 | 64 << -166;

   private static final int zeroStart = 0 >>> 80 | 0 << -80 & ~0;

   private static final int firstIndex = 0 >>> 213 | 0 << ~213 + 1 & ~0;

   private static final int totalLength = Integer.reverse(0);

   /**
    * Returns the shared instance itself, so callers draw from the same generator as this class.
    */
   public static SecureRandom getRandom() {
      return random;
   }

   public static byte[] randomBytes(int length) {
      // Zero and negative lengths are rejected. The exception message is the decrypted text
      // followed by the rejected length.
      if(length > 0) {
         byte[] bytes = new byte[length];
         random.nextBytes(bytes);
         return bytes;
      } else {
         throw new IllegalArgumentException(linkedString1(keyLength,seedLong) + length);
      }
   }

   /**
    * Each character is an independent uniform pick from alphabet, so characters may repeat. Length
    * 0 yields an empty string, and a negative length makes the StringBuilder constructor throw
    * NegativeArraySizeException.
    */
   public static String randomString(int length) {
      StringBuilder builder = new StringBuilder(length);
      for(int index = zeroStart;index < length;index++) {
         builder.append(alphabet[random.nextInt(alphabet.length)]);
      }
      return builder.toString();
   }

   /**
    * The first pass sums the lengths and rejects any empty chunk, and the second pass copies each
    * chunk after the previous one. For chunks of lengths 2 and 3, the result has length 5 and the
    * second chunk starts at offset 2. With no chunks the result is an empty array, and a null
    * chunk fails with NullPointerException.
    */
   public static byte[] concatBytes(byte[]... chunks) {
      // This local copy shadows the zero-valued field and accumulates the total.
      int totalLength = RandomTokens.totalLength;
      byte[][] buffers = chunks;
      int count = buffers.length;
      for(int index = firstIndex;index < count;index++) {
         byte[] buffer = buffers[index];
         // An empty chunk throws before any output is allocated, so a partial result is never
         // returned.
         if(buffer.length == 0) {
            throw new IllegalArgumentException(linkedString2(errorIndex,errorKeyA ^ errorKeyB));
         }

         totalLength += buffer.length;
      }

      byte[] output = new byte[totalLength];
      int offset = outOffset;
      byte[][] sources = chunks;
      int sourceCount = sources.length;
      for(int source = startIndex;source < sourceCount;source++) {
         byte[] buffer = sources[source];
         System.arraycopy(buffer,sourceOffset,output,offset,buffer.length);
         // offset always equals the number of bytes already written, and it ends at totalLength.
         offset += buffer.length;
      }

      return output;
   }

   // Decrypts the stored string at the given index once and caches it; looked up by name from c(...)
   private static String a(int index, long sourceKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two fixed constants to give the 64-bit value packed into
      // the key bytes below.
      long key = sourceKey ^ 0x1bL ^ 0xe5923b37c223d4f5L;
      // Only the first request for a slot builds a cipher. Later calls return the cached string.
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (39 + 30),
                  (byte) (35 + 48), (byte) (10 + 37), (byte) (24 + 43), 66, (byte) (44 + 23), 47,
                  (byte) (62 + 18), (byte) (3 + 72), (byte) (49 + 18), (byte) (47 + 36), (byte) (43 + 10),
                  (byte) (76 + 4), (byte) (13 + 84), (byte) (54 + 46), (byte) (3 + 97), (byte) (97 + 8),
                  (byte) (54 + 56), (byte) (6 + 97)}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (18 + 51), 83},StandardCharsets.UTF_8));
         } catch (Exception error) {
            // Any failure to look up the cipher or key factory becomes an unchecked
            // RuntimeException.
            throw new RuntimeException(StringDecoder7.decodeString("\u0508\u0515\u0514\u04d7\u0517\u0513\u050e\u0517\u0522\u0511\u04de\u0511\u051f\u0526\u051c\u0516\u0524\u052a\u04e6\u0880\u087d\u0881\u0883\u0873\u0858\u0880\u0870\u0888\u0869\u0875",(byte)80,68));
         }
         // Packs the long big-endian: byte i is (key << 8i) >>> 56, so 0x0102030405060708L becomes
         // the bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for(int byteIndex = 1;byteIndex < 8;byteIndex++) {
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fresh array of eight zero bytes.
         cipher.init(2,factory.generateSecret(new DESKeySpec(keyBytes)),new IvParameterSpec(new byte[8]));
         // The ciphertext is Base64-decoded before decryption, and the plaintext is read as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   // Bootstrap that links the string call sites to a(int, long)
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method of this class from the decoded descriptor and adapts it with
         // asType to the requested call type. This lets invokeExact with (int, long) returning
         // String match.
         return new MutableCallSite(lookup.findStatic(RandomTokens.class,new String(new byte[]{97},StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoder2.decodeString("\u04eb\u050d\u050f\u04ef\u0513\u0532\u052a\u0540\u052c\u04fb\u0539\u052f\u053d\u0537\u0500\u0525\u0547\u0546\u053e\u0544\u053e\u0513",(byte)7,69),RandomTokens.class.getClassLoader())).asType(type));
      } catch (Exception error) {
         // Any failure is rethrown unchecked, with the requested name and type appended to the
         // message.
         throw new RuntimeException(CipherTextDecoderOne.decodeString("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u0468\u0465\u0469\u046b\u045b\u0440\u0468\u0458\u0470\u0451\u045d\u00e5",(byte)7,66) + name + StringDecoder15.decodeString("\u0404",(byte)7,67) + type.toString(),error);
      }
   }

   static {
      try {
         // Derives the 64-bit key value from keyBits by XOR, the same way a derives its key from
         // its argument.
         long key = keyBits ^ 0xe5923b37c223d4f5L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (33 + 35), (byte) (38 + 31), 83,
               (byte) (2 + 45), (byte) (51 + 16), (byte) (42 + 24), (byte) (30 + 37), (byte) (19 + 28),
               (byte) (39 + 41), (byte) (62 + 13), (byte) (31 + 36), (byte) (43 + 40), (byte) (47 + 6), 80,
               (byte) (18 + 79), (byte) (72 + 28), (byte) (57 + 43), (byte) (103 + 2), (byte) (11 + 99),
               (byte) (64 + 39)}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (27 + 41), 69, 83},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for(int byteIndex = 1;byteIndex < 8;byteIndex++) {
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }
         cipher.init(2,factory.generateSecret(new DESKeySpec(keyBytes)),new IvParameterSpec(new byte[8]));
         // With rounds set to 1, only round 0 executes, and it fills slots 0 to 2 of
         // encryptedStrings.
         int rounds = 1;
         for(int round = 0;round < rounds;round++) {
            switch(round) {
               case 0:
                  encryptedStrings[0] = TextDecoderC.decodeString("\u0101\u00f3\u0112\u00e4\u0104\u0115\u0115\u00ef\u00f8\u010e\u00f0\u00e2\u00dc\u0100\u0123\u0113\u00e0\u00e1\u0112\u0128\u00ff\u0105\u00f2\u00f3",(byte)16,66);
                  encryptedStrings[1] = ErrorMessageDecoder.decodeString("\u0534\u04fd\u0539\u0546\u0540\u0517\u053c\u0509\u054e\u050b\u052e\u051f\u0543\u0545\u054e\u0535\u0534\u0526\u0522\u0538\u0551\u0530\u054a\u0559\u054e\u054d\u0517\u052a\u0556\u0563\u0539\u0534",(byte)16,69);
                  encryptedStrings[2] = ErrorMessageDecoder.decodeText("\u00d7\u00d6\u010a\u010b\u00f9\u00f5\u0112\u00d1\u00d6\u00f2\u011a\u010f\u0119\u0123\u0104\u0115\u00e6\u0106\u0108\u0117\u011f\u00f8\u00fb\u00fb\u012f\u00fa\u00fe\u0133\u0128\u0130\u00e8\u0121\u00ef\u0111\u0116\u0116\u0130\u0139\u010b\u00fc\u00fe\u012b\u0115\u013f\u013b\u0122\u0147\u0110\u013d\u00ff\u0135\u0108\u010c\u0117\u0123\u013b\u0118\u0130\u012f\u012d\u0140\u0155\u0149\u0123\u0111\u0150\u0148\u0154\u0135\u012c\u0158\u012c\u015a\u0149\u0161\u0130\u012f\u011f\u015b\u0126\u0152\u0131\u0162\u014a\u012b\u016b\u0132\u0133",(byte)16,65);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderA3.decodeString("\u0101\u00f3\u0112\u00e4\u0104\u0115\u0115\u00ef\u00f8\u010e\u00f1\u00fb\u00f6\u011d\u00fd\u011c\u00e4\u00fb\u00e3\u0117\u0101\u012b\u00f2\u00f3",(byte)16,66);
                  encryptedStrings[1] = LiteralDecoder.decodeString("\u044d\u0416\u0452\u045f\u0459\u0430\u0455\u0422\u0467\u0424\u0447\u0438\u045c\u045e\u0467\u044e\u044d\u043f\u043b\u0451\u046a\u0444\u0472\u0469\u0472\u044f\u0442\u0452\u0436\u046d\u0449\u046d",(byte)16,67);
                  encryptedStrings[2] = StringDecoderF.decodeString("\u00d7\u00d6\u010a\u010b\u00f9\u00f5\u0112\u00d1\u00d6\u00f2\u011a\u010f\u0119\u0123\u0104\u0115\u00e6\u0106\u0108\u0117\u011f\u00f8\u00fb\u00fb\u012f\u00fa\u00fe\u0133\u0128\u0130\u00e8\u0121\u00ef\u0111\u0116\u0116\u0130\u0139\u010b\u00fc\u00fe\u012b\u0115\u013f\u013b\u0122\u0147\u0110\u013d\u00ff\u0135\u0108\u010c\u0117\u0123\u013b\u0118\u0130\u012f\u012d\u0140\u0155\u0149\u0123\u0111\u0150\u0148\u0154\u0135\u012c\u0158\u012c\u015a\u0149\u0163\u0136\u012e\u0123\u013f\u011d\u0145\u0168\u0147\u013a\u0156\u013c\u016b\u0128\u0126\u0139\u0162\u012f\u016e\u0130\u013e\u0167",(byte)16,66);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderA3.decodeText("\u0431\u0429\u0441\u042a\u042c\u0454\u0460\u0436\u043c\u0443\u0440\u042d",(byte)16,67);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoder8.decodeString("\u04f7\u051c\u0526\u0515\u0533\u0514\u0520\u0508\u054e\u052c\u052f\u0514",(byte)16,70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, leaves through rethrow without wrapping here. The JVM then
         // reports it as ExceptionInInitializerError unless it is an Error.
         throw rethrow(thrown);
      }
      // Runs after encryptedStrings is filled, because this first string lookup links a call site
      // and decrypts a slot. Moving it above the try would read a null entry.
      alphabet = linkedString0(seedInt,charSeedA ^ charSeedB).toCharArray();
   }

   /**
    * The generic cast is erased, so the original Throwable is thrown unchanged without being
    * declared. The RuntimeException return type only lets callers write throw rethrow(...).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
      throw (T) error;
   }

   /**
    * Lazily links cell 0 on the first call: bootstrapHandle gives the handle to c, site runs it
    * and checks the target type, and keep publishes the result. A LinkageError is cached as well,
    * so every later call rethrows it from get instead of retrying. The target is invoked with the
    * exact (int, long) types from stringCallType.
    */
   private static String linkedString0(int index, long key) {
      CallSiteLink link = CallSiteLink.cells.get(0);
      if(link == null) {
         try {
            link = CallSiteLink.keep(0,CallSiteLink.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e80",stringCallType()),(LinkageError)null);
         } catch (LinkageError error) {
            link = CallSiteLink.keep(0,(Object)null,error);
         }
      }
      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, including the checked exceptions of a, without
         // wrapping.
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to c, which the three string cells share. failure converts
    * reflective failures into a LinkageError, and that error is cached too.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLink link = CallSiteLink.cells.get(1);
      if(link == null) {
         try {
            link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(RandomTokens.class, "c", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            link = CallSiteLink.keep(1, (MethodHandle)null, CallSiteLink.failure(error));
         } catch (LinkageError error) {
            link = CallSiteLink.keep(1, (MethodHandle)null, error);
         }
      }
      return (MethodHandle)link.get();
   }

   /**
    * Matches the signature of c, (Lookup, String, MethodType) returning Object, which findStatic
    * needs.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The (int, long) to String type that invokeExact uses and that site checks the target against.
    */
   private static MethodType stringCallType() {
      Class[] parameters = new Class[]{Integer.TYPE,Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking as linkedString0 but in cell 2, used for the randomBytes error message.
    */
   private static String linkedString1(int index, long key) {
      CallSiteLink link = CallSiteLink.cells.get(2);
      if(link == null) {
         try {
            link = CallSiteLink.keep(2,CallSiteLink.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e80",stringCallType()),(LinkageError)null);
         } catch (LinkageError error) {
            link = CallSiteLink.keep(2,(Object)null,error);
         }
      }
      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same linking as linkedString0 but in cell 3, used for the concatBytes error message.
    */
   private static String linkedString2(int index, long key) {
      CallSiteLink link = CallSiteLink.cells.get(3);
      if(link == null) {
         try {
            link = CallSiteLink.keep(3,CallSiteLink.site(bootstrapHandle(),MethodHandles.lookup(),"\u3e80",stringCallType()),(LinkageError)null);
         } catch (LinkageError error) {
            link = CallSiteLink.keep(3,(Object)null,error);
         }
      }
      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it, one per cell.
    */
   private static final class CallSiteLink {
      /**
       * Cells 0, 2 and 3 hold string call sites, and cell 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLink(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLink keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first link stored. A losing racer gets the winner's link back,
         // so all callers use the same site or the same error.
         cells.compareAndSet(cell,null,new CallSiteLink(value,error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown on each access, so a failed link is never retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);

            // args[2] is the call type, so the returned object must be a CallSite whose target has
            // exactly that type.
            if(!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors pass through unchanged, and other throwables are wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and Lookup as the first. It then casts
       * the bootstrap result through identity for the class in args[2].
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Prefers an existing LinkageError cause. Otherwise it maps IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException to the matching error, defaulting to
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if(error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            IncompatibleClassChangeError result = new IncompatibleClassChangeError(error.getMessage());
            if(error instanceof IllegalAccessException) {
               result = new IllegalAccessError(error.getMessage());
            }

            if(error instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(error.getMessage());
            }

            if(error instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(error.getMessage());
            }

            // The cause is the original exception's cause when one is present, else the exception
            // itself.
            result.initCause(error.getCause() == null?error:error.getCause());
            return result;
         }
      }

      /**
       * Uses the same erased-cast rethrow as rethrow in the outer class.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
