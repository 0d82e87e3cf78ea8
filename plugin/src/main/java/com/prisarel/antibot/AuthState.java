/*
 * Defines three authentication outcomes and maps an index back to one of them, building the
 * out-of-range message from text it recovers at run time. Text is held as Base64 DES ciphertext,
 * decrypted in CBC mode with a zero IV on first use and cached per index. The message parts are
 * fetched through call sites linked lazily by hand. A nested holder memoizes each linkage result,
 * success or error, in an atomic array of three cells: cell 0 for the first message part, cell 1
 * for the bootstrap handle and cell 2 for the second message part.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public enum AuthState {
   NO_MATCH,
   LOOKUP_FAILED,
   NO_NAME;

   private static long keySeed;
   /**
    * Base64 ciphertexts, indexed the same way as cachedStrings.
    */
   private static String[] encryptedStrings;
   /**
    * Decrypted text per index; a non-null slot means that index is never decrypted again.
    */
   private static String[] cachedStrings;
   private static String[] names;
   /**
    * Index and key passed by fromByte to build the first part of its error message.
    */
   private static int bs0;
   private static long arg0;
   /**
    * Masked with mask1 before use as the index for the second message part.
    */
   private static int bs1;
   private static int mask1;
   private static long arg1;
   private static int spareF, spareG, spareH;
   private static long spareJ;
   private static int spareK;
   private static long spareM, spareN;
   private static int spareO, spareP;
   private static long spareQ, spareR;
   private static int spareS, spareT, spareU, spareV;

   private static void initEncryptedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
      AuthState.keySeed = -7728886074115439040L;
      long key = AuthState.keySeed ^ 0x77b3be7838ee8b39L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // spread the 64-bit key over the DES key bytes, most significant byte first
      keyBytes[0] = (byte)(key >>> 56);

      for (int b = 1; b < 8; b++) {
         keyBytes[b] = (byte)(key << b * 8 >>> 56);
      }

      // Mode 2 is Cipher.DECRYPT_MODE; the all-zero IV must match the one used when the text was
      // encrypted.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      int rounds = 1;

      // With rounds set to 1, the loop body runs once, for round 0.
      for (int round = 0; round < rounds; round++) {
         switch (round) {
            case 0:
               AuthState.encryptedStrings[0] = StringCipherF.decipher("", (byte) 36, 69);
               AuthState.encryptedStrings[1] = StringDecoderJ.decipher("", (byte) 36, 69);
               AuthState.encryptedStrings[2] = StringDecoder2.restore("", (byte) 36, 70);
               AuthState.encryptedStrings[3] = StringDecoderDelta.decipher("", (byte) 36, 69);
               AuthState.encryptedStrings[4] = StringDecoderJ.restore("", (byte) 36, 70);
               break;
            case 1:
               AuthState.encryptedStrings[0] = StringDecoderH.decode("", (byte) 36, 66);
               AuthState.encryptedStrings[1] = StringDecoderB.unmask("", (byte) 36, 68);
               AuthState.encryptedStrings[2] = StringDecoderE2.decode("", (byte) 36, 66);
               AuthState.encryptedStrings[3] = ErrorMessages.decrypt("", (byte) 36, 65);
               AuthState.encryptedStrings[4] = StringDecoderFive.decode("", (byte) 36, 66);
               break;
            case 2:
               AuthState.encryptedStrings[0] = StringDecoderD2.decode("", (byte) 36, 66);
               break;
            case 4:
               AuthState.encryptedStrings[0] = ErrorMessages.unmask("", (byte) 36, 68);
               break;
         }
      }
   }

   private static String decryptString(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Both XORs turn the caller's key into the real DES key; only the first call for a given
      // index uses it, since later calls return the cached text whatever key they pass.
      key ^= 0x3bL;
      key ^= 0x77b3be7838ee8b39L;
      if (AuthState.cachedStrings[i] == null) {
         Cipher cipher = null;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decipher("", (byte)107, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         // Each pass isolates one byte: for b = 3, shifting left 24 drops the top three bytes and
         // >>> 56 leaves the fourth byte in the low eight bits.
         for (int b = 1; b < 8; b++) {
            keyBytes[b] = (byte)(key << b * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the entry, decrypts it and reads the plaintext as UTF-8 before caching
         // it.
         AuthState.cachedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(AuthState.encryptedStrings[i])), StandardCharsets.UTF_8);
      }

      return AuthState.cachedStrings[i];
   }

   /**
    * Has the bootstrap shape given by bootstrapType: it finds a static AuthState method, adapts it
    * to the requested type with asType and wraps it in a MutableCallSite. Any failure becomes a
    * RuntimeException naming the call site and its type, with the cause chained.
    */
   private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         MethodHandle target = caller.findStatic(AuthState.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoderF.decrypt("", (byte)53, 65), AuthState.class.getClassLoader())).asType(type);
         return new MutableCallSite(target);
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderE.decode("", (byte)53, 66) + name + MessageDecoderF.descramble("", (byte)53, 67) + type.toString(), e);
      }
   }

   /**
    * With three constants, fromByte(2) returns NO_NAME and fromByte(3) throws
    * IllegalArgumentException; a negative i passes the check and states[i] throws
    * ArrayIndexOutOfBoundsException.
    */
   public static AuthState fromByte(int i) {
      AuthState[] states = AuthState.values();
      if (states.length <= i) {
         throw new IllegalArgumentException(decryptViaLinkage(AuthState.bs0, AuthState.arg0) + i + decryptViaLinkageAlt(AuthState.bs1 & AuthState.mask1, AuthState.arg1));
      } else {
         return states[i];
      }
   }

   /**
    * Links cell 0 on first use by running the bootstrap with a fresh lookup and decryptType, then
    * calls the target. invokeExact needs the exact (int, long) String shape, which the cast and
    * argument types supply.
    */
   private static String decryptViaLinkage(int encryptedIndex, long key) {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
      if (cell == null) {
         try {
            cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(encryptedIndex, key);
      } catch (Throwable error) {
         // pass rethrows any Throwable unchanged, checked or not, without wrapping.
         throw CallSiteLinkage.pass(error);
      }
   }

   /**
    * Memoized in cell 1. A reflective failure is turned into the matching LinkageError and stored,
    * so every later call rethrows that same error instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
      if (cell == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(AuthState.class, "", bootstrapType());
            cell = CallSiteLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameterTypes);
   }

   private static MethodType decryptType() {
      Class<?>[] parameterTypes = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameterTypes);
   }

   /**
    * Same as decryptViaLinkage but memoized in cell 2, so the two message parts link
    * independently.
    */
   private static String decryptViaLinkageAlt(int encryptedIndex, long key) {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
      if (cell == null) {
         try {
            cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(encryptedIndex, key);
      } catch (Throwable error) {
         throw CallSiteLinkage.pass(error);
      }
   }

   /**
    * Holds either a value or a LinkageError; get hands back the value or throws the stored error.
    */
   private static final class CallSiteLinkage {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs only into an empty cell, and the cell is then re-read, so racing
       * threads all get the first stored result and later ones are discarded.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      /**
       * args[2] is the requested MethodType; the bootstrap must return a CallSite whose target has
       * exactly that type. Errors pass through as they are; any other failure is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!(((CallSite)site).getTarget().type().equals(args[2]))) {
               throw new WrongMethodTypeException();
            }

            return site;
         } catch (Error error) {
            throw error;
         } catch (Throwable bootstrapFailure) {
            throw new BootstrapMethodError(bootstrapFailure);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters. Its result goes through an identity handle for the class in args[2], so a
       * value that cannot be converted to that class fails here.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable bootstrapFailure) {
            throw new BootstrapMethodError(bootstrapFailure);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as it is. Otherwise
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their Error
       * counterparts and anything else to IncompatibleClassChangeError, with the original cause,
       * or the exception itself, attached.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         }

         LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            linkageError = new IllegalAccessError(error.getMessage());
         }

         if (error instanceof NoSuchMethodException) {
            linkageError = new NoSuchMethodError(error.getMessage());
         }

         if (error instanceof NoSuchFieldException) {
            linkageError = new NoSuchFieldError(error.getMessage());
         }

         linkageError.initCause(error.getCause() == null ? error : error.getCause());
         return linkageError;
      }

      /**
       * The unchecked cast to T, inferred as RuntimeException at each call site, lets checked
       * throwables leave without a throws clause. The return type only lets callers write throw
       * pass(e).
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
