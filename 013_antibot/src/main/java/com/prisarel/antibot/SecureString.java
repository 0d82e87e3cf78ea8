/*
 * Wraps a text value that toString surrounds with two strings obtained by invoking lazily linked
 * method handles. The static initializer sizes two tables and fills the encrypted one with Base64
 * entries. a(id, key) decrypts entry id with a DES key derived from key and caches the plaintext.
 * bootstrap builds a MutableCallSite around a static method of this class. linkedCallA and
 * linkedCallB each create their call site once through IndyLinkage, which keeps either the site or
 * its linkage error in a shared atomic array so later calls reuse it.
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

public class SecureString implements EncryptedValue {
   /**
    * Stored unchanged: getText returns it bare, while toString adds a prefix and a suffix.
    */
   private final String text;
   private static int cacheSize;
   private static String[] cache;
   private static String[] encrypted;
   private static int encryptedSize;
   private static long keyC;
   private static long keyD;
   private static int keyE;
   private static long keyF;
   private static long keyB = Long.reverse(-4016771149199534160L);
   /**
    * Evaluates to 0, because both shifted operands are zero whatever the shift distance.
    */
   private static int keyA = 0 >>> 67 | 0 << ~67 + 1;

   static {
      keyD = Long.reverse(-7638104968020361216L);
      // An int shift uses only the low five bits of its distance, so 64 and -64 both act as 0 and
      // keyE is 1 | 1 = 1.
      keyE = 1 >>> 64 | 1 << -64;
      keyF = Long.reverse(6791867956489656240L);
      // Here 63 masks to 31 and -63 to 1, giving 0 | 2, and & ~0 keeps every bit, so cacheSize is
      // 2.
      cacheSize = (1 >>> 63 | 1 << -63) & ~0;
      // Reversing the bits of 1 << 30 gives 1 << 1, so encryptedSize is 2, matching the two slots
      // initTables writes.
      encryptedSize = Integer.reverse(1073741824);
      cache = new String[cacheSize];
      encrypted = new String[encryptedSize];
      // Must run after both arrays exist, since it writes into encrypted.
      initTables();
   }

   // Looked up by name from the bootstrap method.
   private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key only matters on the first call for an id; once cache[id] is set, it is returned
      // whatever key is passed.
      long mix = key ^ 105L ^ 0x3ea6308cf049b899L;
      if (cache[id] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderA.decodeMessage("", (byte) 71, 68));
         }
         // Splits mix big-endian: for i = 1 it shifts left 8 and keeps the top 8 bits, so byte i
         // holds bits 63-8i down to 56-8i.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (mix >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (mix << i * 8 >>> 56);
         }
         // The IV is 8 zero bytes, the DES block size.
         cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Decodes the Base64 entry, decrypts it and reads the result as UTF-8; an id outside 0..1
         // throws ArrayIndexOutOfBoundsException, since both tables hold 2 slots.
         cache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[id])), StandardCharsets.UTF_8);
      }

      return cache[id];
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String callsiteName, MethodType type) {
      try {
         MethodHandles.Lookup lookupLocal = lookup;
         Class<?> thisClass = SecureString.class;
         // Resolves a static method of this class from a name and a descriptor built at run time;
         // asType throws WrongMethodTypeException if the handle cannot be converted to the call
         // site's type.
         String name = new String(new byte[]{97}, StandardCharsets.UTF_8);
         MethodType decryptType = MethodType.fromMethodDescriptorString(StringDecoderC.decodeDescriptor("", (byte) 35, 67), thisClass.getClassLoader());
         MethodHandle decryptHandle = lookupLocal.findStatic(thisClass, name, decryptType);
         // A MutableCallSite allows its target to be replaced later without linking again.
         return new MutableCallSite(decryptHandle.asType(type));
      } catch (Exception e) {
         // Any failure is rethrown with the call-site name and type appended to the message, and
         // the cause is kept.
         throw new RuntimeException(MessageCatalogT.decodeMessage("", (byte) 35, 69) + callsiteName + MessageCatalogJ.decodeMessage("", (byte) 35, 69) + type.toString(), e);
      }
   }

   @Override
   public String getText() {
      return this.text;
   }

   @Override
   public String toString() {
      // The first linked call takes keyA and keyB ^ keyD, the second takes keyE and keyF, and
      // their results become the prefix and suffix around text.
      return linkedCallA(keyA, keyB ^ keyD) + this.text + linkedCallB(keyE, keyF);
   }

   private static void initTables() {
      try {
         // Derives the table key the same way a derives its key: XOR with the same constant, then
         // big-endian bytes.
         keyC = 1002393792247071251L;
         long keyMix = keyC ^ 0x3ea6308cf049b899L;
         Cipher base64Cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory base64Factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (keyMix >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (keyMix << i * 8 >>> 56);
         }
         base64Cipher.init(Cipher.DECRYPT_MODE, base64Factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop body runs only for i = 0, which fills both slots of encrypted.
         int count = 1;

         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encrypted[0] = StringDecoderI.decodeEntry("", (byte) 72, 70);
                  encrypted[1] = StringDecoderB3.decodeEntry("", (byte) 72, 67);
                  break;
               case 1:
                  encrypted[0] = MessageCatalogJ.decodeEntry("", (byte) 72, 67);
                  encrypted[1] = StringDecoderF3.decodeEntry("", (byte) 72, 68);
                  break;
               case 2:
                  encrypted[0] = StringDecoderA.decodeEntry("", (byte) 72, 66);
                  break;
               default:
                  break;
               case 4:
                  encrypted[0] = StringDecoderF2.decodeEntry("", (byte) 72, 70);
            }
         }
      } catch (Throwable thrown) {
         // Lets any checked exception leave the static initializer unwrapped; the JVM then reports
         // it as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   /**
    * Package-private, so only code in this package creates instances; text is stored as given,
    * null included.
    */
   SecureString(String text) {
      this.text = text;
   }

   /**
    * The generic cast is erased, so the original Throwable is thrown unchanged; the
    * RuntimeException return type only allows callers to write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String linkedCallA(int param0, long param1) {
      // Cell 0 caches this call site: the first caller links it, and later callers reuse the site
      // or rethrow its stored LinkageError.
      SecureString.IndyLinkage site = (SecureString.IndyLinkage)SecureString.IndyLinkage.cells.get(0);
      if (site == null) {
         try {
            // Links with the shared bootstrap handle, a lookup of this class and the (int,
            // long)String type; site rejects a target of any other type.
            Object callSite = SecureString.IndyLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", callSiteType());
            site = SecureString.IndyLinkage.keep(0, callSite, null);
         } catch (LinkageError error) {
            site = SecureString.IndyLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call typed exactly as (int, long)String, which the String cast
         // and the primitive arguments supply.
         return (String)((CallSite)site.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
         // Exceptions from the target pass through unwrapped.
         throw SecureString.IndyLinkage.pass(thrown);
      }
   }

   private static MethodHandle linkedBootstrap() {
      // Cell 1 holds the bootstrap handle shared by both linked calls.
      SecureString.IndyLinkage source = (SecureString.IndyLinkage)SecureString.IndyLinkage.cells.get(1);
      if (source == null) {
         try {
            source = SecureString.IndyLinkage.keep(1, MethodHandles.lookup().findStatic(SecureString.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is turned into the matching LinkageError and stored, so every
            // later use fails the same way.
            source = SecureString.IndyLinkage.keep(1, null, SecureString.IndyLinkage.failure(error));
         } catch (LinkageError error) {
            source = SecureString.IndyLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)source.get();
   }

   private static MethodType bootstrapType() {
      Class<?> lookupType = MethodHandles.Lookup.class;
      Class<?> nameType = String.class;
      Class<?> typeType = MethodType.class;
      return MethodType.methodType(Object.class, lookupType, nameType, typeType);
   }

   private static MethodType callSiteType() {
      Class<?> intType = Integer.TYPE;
      Class<?> longType = Long.TYPE;
      return MethodType.methodType(String.class, intType, longType);
   }

   private static String linkedCallB(int param0, long param1) {
      // Works as linkedCallA does but caches in cell 2, so the two calls keep separate call sites.
      SecureString.IndyLinkage site = (SecureString.IndyLinkage)SecureString.IndyLinkage.cells.get(2);
      if (site == null) {
         try {
            Object callSite = SecureString.IndyLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", callSiteType());
            site = SecureString.IndyLinkage.keep(2, callSite, null);
         } catch (LinkageError error) {
            site = SecureString.IndyLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(param0, param1);
      } catch (Throwable thrown) {
         throw SecureString.IndyLinkage.pass(thrown);
      }
   }

   private static final class IndyLinkage {
      /**
       * Three slots: 0 and 2 hold the two call sites and 1 holds the bootstrap handle; a slot
       * stays null until first use.
       */
      static final AtomicReferenceArray<SecureString.IndyLinkage> cells = new AtomicReferenceArray<>(3);
      /**
       * Each entry is built with a value on success or an error on failure.
       */
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static SecureString.IndyLinkage keep(int cell, Object value, LinkageError error) {
         // The first writer wins: compareAndSet fills only an empty slot, and the method returns
         // whatever the slot then holds, so racing threads all use one result.
         cells.compareAndSet(cell, null, new SecureString.IndyLinkage(value, error));
         return (SecureString.IndyLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // Throws the same stored error object on every call.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are lookup, name and type, so arguments[2] is the expected MethodType.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors propagate as they are; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap taking at least two parameters with a Lookup first; the
            // identity handle for class arguments[2] casts the result to that type.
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
         // A LinkageError cause is returned directly; otherwise later checks overwrite earlier
         // ones, so the most specific error wins, defaulting to IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            ((Throwable)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            return (LinkageError)error;
         }
      }

      /**
       * Uses the same erased-cast rethrow as rethrow in the outer class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
