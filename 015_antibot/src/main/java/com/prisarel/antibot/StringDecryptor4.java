/*
 * Extends CompositeHandler with a select that returns the inherited first policy only for the
 * PacketFlag given at construction, and otherwise throws an IllegalStateException whose text comes
 * from linkDecrypt and linkDecryptSecond. Those two helpers build call sites lazily: linkHandle
 * resolves a static bootstrap handle, Linkage.site invokes it and checks that the result is a
 * CallSite of the decryptType shape, and each result or LinkageError is stored once in a shared
 * three-slot array. The static initializer must finish first, because it sizes cached and
 * encrypted and fills encrypted, which a reads when a cached slot is still empty.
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

public class StringDecryptor4 extends CompositeHandler {
   /**
    * Holds Base64 ciphertext filled by loadEncrypted; a stores the decrypted text in cached at the
    * same index, so both arrays are indexed alike.
    */
   private static String[] encrypted;
   private static int secondHash;
   private static long secondCachedHash;
   private static int cachedSize;
   /**
    * The only PacketFlag that select accepts, fixed at construction.
    */
   private final PacketFlag linked;
   private static String[] cached;
   private static long cachedHash;
   private static int encryptedSize;
   private static int hash = 0 >>> 203 | 0 << ~203 + 1;
   private static long keySeed;

   static {
      cachedHash = Long.reverse(2246526321752943175L);
      secondHash = Integer.reverse(Integer.MIN_VALUE);
      secondCachedHash = Long.reverse(2246526321752943175L);
      cachedSize = (2 >>> 192 | 2 << -192) & ~0;
      encryptedSize = Integer.reverse(1073741824);
      // The arrays are allocated only after their sizes are set, and loadEncrypted runs last
      // because it writes into encrypted.
      cached = new String[cachedSize];
      encrypted = new String[encryptedSize];
      loadEncrypted();
   }

   /**
    * Wraps a static method of this class in a MutableCallSite, adapted with asType to the
    * requested type so that the target-type check in Linkage.site passes; any lookup failure
    * becomes a RuntimeException whose message includes the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
               StringDecryptor4.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorB.decode("", (byte)117, 66), StringDecryptor4.class.getClassLoader())
            ).asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(ExceptionMessageDecoder1.decodeB("", (byte)117, 66) + name + StringDecoder14.decode("", (byte)117, 68) + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches it; the bootstrap looks this method up by its name
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two constants, so different keys give different DES keys.
      long derivedKey = key ^ 83L ^ 0xc41243c8d3f547f0L;
      // This null check is the only guard, so once a slot is filled the key argument is ignored
      // for that index.
      if (cached[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // The original exception is not attached as the cause.
            throw new RuntimeException(StringDecoder22.decodeB("", (byte)61, 66));
         }

         // Splits the 64-bit key into bytes, most significant byte first: byte 0 is bits 63 to 56,
         // and for i = 1 the left shift by 8 followed by the unsigned shift by 56 yields bits 55
         // to 48.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the secret is built from the eight key bytes through
         // DESKeySpec.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored text, decrypts it and reads the plaintext as UTF-8.
         cached[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return cached[index];
   }

   private static void loadEncrypted() {
      try {
         keySeed = -2137972466213800789L;
         // Derives the key bytes the same way a does, but from keySeed.
         long key = keySeed ^ 0xc41243c8d3f547f0L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count set to 1, the loop body runs once, for step 0, which fills slots 0 and 1.
         int count = 1;

         for(int step = 0; step < count; ++step) {
            switch(step) {
               case 0:
                  encrypted[0] = ErrorMessages.decode("", (byte) 101, 69);
                  encrypted[1] = StringDecoder2.decode("", (byte) 101, 70);
                  break;
               case 1:
                  encrypted[0] = StringDecoder4.decode("", (byte) 101, 68);
                  encrypted[1] = MethodDescriptorParser.decode("", (byte) 101, 69);
                  break;
               case 2:
                  encrypted[0] = StringDecoder10.decode("", (byte) 101, 70);
                  break;
               case 4:
                  encrypted[0] = ExceptionMessages.decode("", (byte) 101, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Passes any throwable through unchanged, so a failure here makes class initialization
         // fail.
         throw rethrow(thrown);
      }
   }

   @Override
   public @Nullable BufferCapacityPolicy select(PacketFlag key) {
      // Compares by reference, so an equal but distinct PacketFlag is still rejected.
      if (key != this.linked) {
         // The message is built from the two link helpers' strings together with the rejected flag
         // and the expected flag.
         throw new IllegalStateException(linkDecrypt(hash, cachedHash) + key + linkDecryptSecond(secondHash, secondCachedHash) + this.linked);
      } else {
         return super.first;
      }
   }

   public StringDecryptor4(BufferCapacityPolicy policy, PacketFlag linked) {
      // Passes the policy first and null for the other two CompositeHandler arguments.
      super(policy, null, null);
      this.linked = linked;
   }

   /**
    * The cast to T is erased at runtime, so checked exceptions are thrown unchanged; the
    * RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String linkDecrypt(int index, long key) {
      // Cell 0 belongs to this helper: the first call builds its call site and later calls reuse
      // it.
      StringDecryptor4.Linkage linkage = StringDecryptor4.Linkage.cells.get(0);
      if (linkage == null) {
         try {
            // The arguments must be ordered lookup, name, type, because site compares arguments[2]
            // with the target's type.
            linkage = StringDecryptor4.Linkage.keep(0, StringDecryptor4.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            // Storing the error makes every later call rethrow it instead of retrying the link.
            linkage = StringDecryptor4.Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which decryptType and the
         // String cast both supply.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target throws, including checked exceptions from a, without
         // wrapping it.
         throw StringDecryptor4.Linkage.pass(thrown);
      }
   }

   private static MethodHandle linkHandle() {
      StringDecryptor4.Linkage linkage = StringDecryptor4.Linkage.cells.get(1);
      if (linkage == null) {
         try {
            // Cell 1 holds the bootstrap handle that both link helpers share.
            linkage = StringDecryptor4.Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor4.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective exception is turned into the matching LinkageError before it is stored.
            linkage = StringDecryptor4.Linkage.keep(1, null, StringDecryptor4.Linkage.failure(error));
         } catch (LinkageError error) {
            linkage = StringDecryptor4.Linkage.keep(1, null, error);
         }
      }

      // If the lookup failed, get throws the stored error on this call and on every later call.
      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapType() {
      // Matches bootstrap's parameters (Lookup, String, MethodType), with an Object return type.
      Class<?>[] parameters = new Class<?>[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      // Has the same shape as a: an int and a long in, a String out.
      Class<?>[] parameters = new Class<?>[2];
      parameters[0] = Integer.TYPE;
      parameters[1] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkDecryptSecond(int index, long key) {
      // A separate cell from cell 0, so each half of the message has its own call site.
      StringDecryptor4.Linkage linkage = StringDecryptor4.Linkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = StringDecryptor4.Linkage.keep(2, StringDecryptor4.Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = StringDecryptor4.Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw StringDecryptor4.Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      /**
       * Slots: 0 and 2 hold the two call sites, and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<StringDecryptor4.Linkage> cells;
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static StringDecryptor4.Linkage keep(int cell, Object value, LinkageError error) {
         // If two threads race, compareAndSet keeps the first value stored, and both threads
         // return that value through get.
         cells.compareAndSet(cell, null, new StringDecryptor4.Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // Rejects bootstrap results that are not CallSites, and targets whose type differs
            // from the requested type.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors propagate as they are, and any other throwable is wrapped in a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only handles with at least two parameters whose first is a Lookup, then
            // passes the result through identity on the class in arguments[2] to convert it to
            // that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned as it is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // Defaults to IncompatibleClassChangeError; the checks below replace it with the more
            // specific error for the access, method and field cases.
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

            // The new error's cause is the original cause when one exists, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Uses the same erased-cast trick as rethrow, so any throwable escapes unchecked.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }

      static {
         // One slot per cell index used above, from 0 to 2.
         cells = new AtomicReferenceArray<>(3);
      }
   }
}
