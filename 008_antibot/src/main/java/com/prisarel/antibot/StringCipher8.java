/*
 * Decrypts Base64 strings held in Mode's tables with a DES key taken from a 64-bit seed and a zero
 * IV, and caches each plaintext. forName matches its input against one decrypted value to pick
 * PREFIXED or DEFAULT. The decryption is reached through a MutableCallSite built on first use:
 * linkHandle finds a bootstrap method on Mode, decryptLinked runs it once to create the site, then
 * calls the site's target with an index and key. CallSiteLinker keeps each outcome, or the
 * LinkageError raised while making it, in a two-slot atomic array, so the first stored result is
 * reused.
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

public enum StringCipher8 {
   ;

   private static String[] encryptedStrings;
   private static long keyPartA;
   private static long keyPartB;
   private static int keyIntA;
   private static int keyIntB;
   private static int keyIntC;
   private static long keyPartC;
   private static long keyPartD;
   private static int keyIntD;
   private static int keyIntE;
   private static long keyPartE;
   private static int keyIntF;
   private static int keyIntG;
   private static int keyIntH;
   private static int keyIntI;

   // Decrypts the table entry at the given index once and caches the result.
   private static String decryptString(int index, long seed2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key mixes the caller's seed with two fixed constants, so a wrong seed yields a
      // different DES key and the padding check in doFinal fails.
      long key = seed2 ^ 0x55L ^ 0x88c15396ab5dfe0aL;
      // Only the first call for an index runs the cipher, and later calls return the cached
      // plaintext from Mode.decryptedStrings.
      if (Mode.decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;

         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         }
         catch (Exception e) {
            // Any failure to get the cipher or key factory is turned into an unchecked
            // RuntimeException, so callers never see the checked lookup exceptions.
            throw new RuntimeException(FailureMessages.decode("", (byte)58, 70));
         }

         byte[] keyBytes = new byte[8];
         // The 64-bit key is split big-endian into eight bytes: for 0x0102030405060708, key >>> 56
         // gives 01, and shifting left by 8*i before >>> 56 gives bytes 02 through 08.
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << 8 * i >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         Mode.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(Mode.encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return Mode.decryptedStrings[index];
   }

   public static Mode forName(String input) {
      // A null input fails with a NullPointerException from startsWith. The prefix is decrypted
      // with the key keyPartA ^ keyPartB through the linked call site.
      if (input.startsWith(decryptLinked(Mode.prefix, Mode.keyPartA ^ Mode.keyPartB))) {
         return Mode.PREFIXED;
      } else {
         return Mode.DEFAULT;
      }
   }

   // Bootstrap that links a call site to the static decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Looks up a static method on Mode by a one-character name and a decoded descriptor. It
         // adapts the method to the requested type with asType and wraps it in a MutableCallSite.
         // A failed lookup rethrows with the name and type in the message.
         return new MutableCallSite(lookup.findStatic(Mode.class, new String(new byte[] { (byte)97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString( CipherMessageDecoder.decode("", (byte)42, 65), Mode.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorMessages.decode("", (byte)42, 65) + name + Decoder8.decodeMessage("", (byte)42, 66) + type.toString(), e);
      }
   }

   private static void initEncryptedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
      // Setting Mode.seed first means the key below is derived from this value.
      Mode.seed = 8656058886148120012L;
      long key = Mode.seed ^ 0x88c15396ab5dfe0aL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String( new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(key >>> 56);

      for (int i = 1; i < 8; i++) {
         keyBytes[i] = (byte)(key << 8 * i >>> 56);
      }

      cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int loopCount = 1;

      // A loopCount of 1 gives a single pass with count 0, which stores three entries in slots 0
      // to 2 and then breaks through the default label.
      for (int count = 0; count < loopCount; count++) {
         switch (count)   {
            case 0:
               Mode.encryptedStrings[0] = Decoder6.decode("", (byte)58, 65);
               Mode.encryptedStrings[1] = MessageDecoderH.decode("", (byte)58, 65);
               Mode.encryptedStrings[2] = Decoder10.decode("", (byte)58, 69);
            default:
               break;
            case 1:
               Mode.encryptedStrings[0] = Decoder8.decode("", (byte)58, 68);
               Mode.encryptedStrings[1] = Decoder11.decode("", (byte)58, 68);
               Mode.encryptedStrings[2] = StringDecoder10.decode("", (byte)58, 66);
               break;
            case 2:
               Mode.encryptedStrings[0] = CountDecoder.decode("", (byte)58, 70);
               break;
            case 4:
               Mode.encryptedStrings[0] = Decoder12.decode("", (byte)58, 68);
         }
      }
   }

   private static String decryptLinked(int index, long key) {
      // Slot 0 holds the call site. A LinkageError from building it is stored as well, so every
      // later call rethrows the same error instead of retrying.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(0, CallSiteLinker.createSite(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(0, null, error);
         }
      }

      try {
         // invokeExact needs the int and long arguments and the String cast to match decryptType
         // exactly. Any Throwable is passed on unchecked through rethrow.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrow(thrown);
      }
   }

   private static MethodHandle linkHandle() {
      // Slot 1 caches the bootstrap handle. Reflective lookup failures are converted to
      // LinkageErrors so they can be stored in a cell.
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(Mode.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.store(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the parameters of bootstrap: lookup, name and requested type, returning Object.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      // The call site's target type: (int index, long key) returning String.
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Lazily resolved, cached linkage results (value or the error that occurred).
   private static final class CallSiteLinker {
      /**
       * Two slots: 0 for the decryption call site and 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker store(int cell, Object value, LinkageError error) {
         // compareAndSet installs only into an empty slot, so when threads race, each returns
         // whichever result was stored first.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments[2] is the requested MethodType. The result must be a CallSite whose target
            // has exactly that type. Errors pass through unchanged, and other throwables become
            // BootstrapMethodError.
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

      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a bootstrap with at least two parameters and Lookup first. Its result goes
            // through an identity handle of the class in arguments[2], which applies that type's
            // conversion.
            if (bootstrap.type().parameterCount() <= 1 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object result = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(result);
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toLinkageError(ReflectiveOperationException exception) {
         // A LinkageError cause is returned as is. Otherwise the exception type picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         // IncompatibleClassChangeError.
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            ((LinkageError)error).initCause(exception.getCause() == null ? exception : exception.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         // The unchecked cast to T lets checked exceptions leave without being declared. The
         // RuntimeException return type lets callers write throw rethrow(...).
         throw (T)thrown;
      }
   }
}
