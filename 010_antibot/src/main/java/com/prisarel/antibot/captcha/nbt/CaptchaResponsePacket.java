/*
 * Defines a captcha packet whose writing is passed to write2 and whose type name comes from a
 * string table that is decrypted on first use. Static setup sizes the one-slot encrypted and
 * decrypted arrays and then fills the encrypted slot. getTypeName passes index 0 and a combined
 * key to invokeSite, which links a cached call site from a bootstrap handle; bootstrap builds such
 * a site aimed at the static method a. Method a derives a DES key from the long, decodes and
 * decrypts the Base64 entry, and caches the plaintext. Linkage cells keep each link result or its
 * error, so later calls reuse it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.ArrayDecoder;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.ErrorMessageDecoder;

import java.io.DataOutputStream;
import java.io.IOException;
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

final class CaptchaResponsePacket extends CaptchaPacket2 {
   private static long keyPartB;
   private static long seedKey;
   private static long keyPartA;
   /**
    * Reversing the bits of zero gives zero, so getTypeName reads slot 0 of the string table.
    */
   private static int typeCode = Integer.reverse(0);
   private static String[] decryptedStrings;
   private static int version;
   private static String[] encryptedStrings3;
   private static int decryptedStringCount;
   private static int enabledFlag;
   private static int encryptedStringCount;

   static {
      keyPartA = Long.reverse(-9082642950731127103L);
      keyPartB = Long.reverse(6341068275337658368L);
      version = Integer.reverse(0);
      // Both shift counts are taken mod 32, giving 25 and 7: 33554432 (2^25) >>> 25 is 1, and 2^25
      // << 7 overflows to 0, so the flag is 1.
      enabledFlag = 33554432 >>> 217 | 33554432 << -217;
      // Integer.MIN_VALUE has only the top bit set, and reversing it leaves only bit 0, so the
      // count is 1.
      decryptedStringCount = Integer.reverse(Integer.MIN_VALUE);
      // Shift counts reduce to 12 and 20: 4096 >>> 12 is 1 and 4096 << 20 overflows to 0, giving
      // 1; the & ~0 keeps every bit.
      encryptedStringCount = (4096 >>> 76 | 4096 << -76) & ~0;
      decryptedStrings = new String[decryptedStringCount];
      encryptedStrings3 = new String[encryptedStringCount];
      // Runs after both arrays are allocated, because it writes encryptedStrings3[0].
      initStringTable();
   }

   @Override
   public void write(DataOutputStream out) throws IOException {
      // All serialization is handled by the inherited write2.
      this.write2(out);
   }

   // Looked up by the name "a" in bootstrap, so the name must stay.
   private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Derives the key from the caller's long and two constants, so a given slot decrypts
      // correctly only with the key its caller passes. Plaintext is cached per index, so each slot
      // is decrypted once and later calls return the cached string. An index outside the one-slot
      // arrays throws ArrayIndexOutOfBoundsException.
      long fullKey = keyPart ^ 0x1aL ^ 0x83816bbd7a0d0a8bL;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderF2.decode("", (byte)114, 65));
         }

         byte[] keyBytes = new byte[8];
         // Splits the key big-endian: for fullKey 0x0102030405060708 the loop yields bytes 1
         // through 8, the top byte first.
         keyBytes[0] = (byte)((int)(fullKey >>> 56));

         for (int i = 1; i < keyBytes.length; i++) {
            keyBytes[i] = (byte)((int)(fullKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings3[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public boolean isCompound() {
      // Reports true as long as the static flag is nonzero, which it is after static setup.
      return enabledFlag != 0;
   }

   private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
      try {
         MethodHandle handle = caller.findStatic(
            CaptchaResponsePacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder15.decodeString("", (byte)88, 66), CaptchaResponsePacket.class.getClassLoader())
         );
         // asType adapts the handle to the exact type the caller asked for, so invokeExact on the
         // site's target matches it.
         return new MutableCallSite(handle.asType(invokedType));
      } catch (Exception e) {
         // Any lookup failure is wrapped so the name and type that failed to link appear in the
         // message.
         throw new RuntimeException(StringDecoder10.decodeMessage("", (byte)88, 68) + invokedName + StringTableG.decodeMessage("", (byte)88, 68) + invokedType.toString(), e);
      }
   }

   private static void initStringTable() {
      try {
         long keyPart = seedKey = -8978788089663074431L;
         long fullKey = keyPart ^ 0x83816bbd7a0d0a8bL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(fullKey >>> 56));

         for (int k = 1; k < keyBytes.length; k++) {
            keyBytes[k] = (byte)((int)(fullKey << k * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With a bound of 1, only case 0 runs, and it stores the single encrypted slot.
         int loopTotal = 1;
         int i = 0;

         while (i < loopTotal) {
            switch (i) {
               case 0:
                  encryptedStrings3[0] = StringDecoder06.decode("", (byte)97, 65);
                  i++;
                  continue;
               case 1:
                  encryptedStrings3[0] = ErrorMessageDecoder.decodeValue("", (byte)97, 70);
                  i++;
                  continue;
               case 2:
                  encryptedStrings3[0] = StringDecoder1.decodeString("", (byte)97, 66);
                  i++;
                  continue;
               case 4:
                  encryptedStrings3[0] = ArrayDecoder.decode("", (byte)97, 65);
                  i++;
                  continue;
            }

            i++;
         }
      } catch (Throwable thrown) {
         // Lets checked crypto exceptions escape the static initializer without being declared.
         throw rethrow(thrown);
      }
   }

   @Override
   public String getTypeName() {
      // Combines the two static key halves into the key that a expects for slot 0.
      return invokeSite(typeCode, keyPartA ^ keyPartB);
   }

   @Override
   public int getType() {
      return version;
   }

   /**
    * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is thrown
    * unchanged; the return type lets callers write throw rethrow(x) so the compiler sees the path
    * end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable toRethrow) throws T {
      throw (T)toRethrow;
   }

   private static String invokeSite(int index, long key) {
      // Cell 0 holds the linked call site, or the error from the first attempt to link it.
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is stored, so every later call rethrows the same error without
            // retrying.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the static types (int, long) to String to match the site type
         // exactly, which is why the arguments and result cast are written this way.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrowUnchecked(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap method handle, or the error from looking it up.
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaResponsePacket.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are converted so both failure kinds are stored as
            // LinkageError.
            linked = Linkage.keep(1, null, Linkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static final class Linkage {
      final Object value;
      final LinkageError error;
      /**
       * Index 0 is the call site and index 1 is the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps only the first result for a slot, and the following get returns
         // that winner, so racing threads all see the same link.
         cells.compareAndSet(index, null, new Linkage(value, error));
         return (Linkage)cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            // A failed link rethrows the stored error on every access.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               CallSite site = (CallSite)made;
               // arguments[2] is the requested MethodType, and a site whose target type differs is
               // rejected.
               if (!site.getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap that takes at least two parameters with a Lookup first, and
            // passes its result through an identity handle for the class in arguments[2], which
            // converts it to that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         // A LinkageError that is already the cause is returned as is, without wrapping.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         // IncompatibleClassChangeError is the fallback; the checks below swap in the error that
         // matches the reflective exception's kind.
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

         // The cause points to the underlying failure, or to the reflective exception itself when
         // it has no cause.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
