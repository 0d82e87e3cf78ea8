/*
 * Holds a fixed triple of a codec, an optional message and a DesKeyTable, and renders it through
 * toString, whose four label strings are produced at run time rather than stored as literals. Each
 * label comes from a linkStringN helper. That helper links a call site once, caches it in a shared
 * CallSiteLinkage slot, and invokes its target with a table index and a long key. Separately,
 * a(int, long) DES-decrypts the Base64 entry of the encrypted table at an index and caches the
 * plaintext in decrypted. The static initializer must size both tables and fill encrypted through
 * bootstrap before anything reads them.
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

public class EncryptedMessage {
   static long key2Mask;
   static long key2Part;
   static int index2;
   static long key1;
   static long key3;
   /**
    * Index passed by toString for the first label; Integer.reverse(0) is 0.
    */
   static int index0 = Integer.reverse(0);
   final PacketCodec2 codec;
   /**
    * Plaintext cache that runs parallel to encrypted; a null entry means that index has not been
    * decrypted yet.
    */
   static String[] decrypted;
   final DesKeyTable result;
   static int encryptedCount;
   @Nullable
   final String message;
   /**
    * Base64 ciphertexts filled by bootstrap; a reads the entry at the same index it caches under.
    */
   static String[] encrypted;
   static int index1Mask;
   static int index1Part;
   static int cacheSize;
   static long seed;
   static int index3;
   /**
    * Key passed with index0. key1 and key3 are reversed from the same literal, so all three keys
    * are equal.
    */
   static long key0 = Long.reverse(1686247590629773365L);

   /**
    * Builds a MutableCallSite over a static method of this class, adapted with asType to the type
    * the caller asks for. The method's name comes from a byte array and its descriptor comes from
    * DecryptorA. Any lookup or adaptation failure becomes a RuntimeException whose message carries
    * the requested name and type.
    */
   static Object linkString(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(EncryptedMessage.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecryptorA.decrypt("", (byte)93, 67), EncryptedMessage.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(TextDecryptor.unmask("", (byte)93, 68) + name + LabelDecryptor.decode("", (byte)93, 65) + type.toString(), e);
      }
   }

   public PacketCodec2 getCodec() {
      return this.codec;
   }

   public DesKeyTable getResult() {
      return this.result;
   }

   public @Nullable String getMessage() {
      return this.message;
   }

   /**
    * Stores the three parts as given; a null message prints as null in toString through string
    * concatenation.
    */
   public EncryptedMessage(PacketCodec2 codec, @Nullable String message, DesKeyTable result) {
      this.codec = codec;
      this.message = message;
      this.result = result;
   }

   // decrypts the string table entry on first use and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's key with two fixed constants; the result is the 64-bit source of the
      // eight DES key bytes below.
      long derived = key ^ 8L ^ 0x28a9c8c982f1ee73L;
      // Decrypts only on a cache miss, so a later call with the same index returns the stored
      // string even if its key differs.
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // A failure to obtain either engine becomes a RuntimeException that drops the original
            // exception.
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DecryptorA.reveal("", (byte)114, 70));
         }

         // Splits derived big-endian into eight bytes, byte i taking bits 63-8i down to 56-8i; for
         // example 0x0102030405060708L yields 01, 02, ..., 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derived >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derived << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; every entry is decrypted with a fresh eight-byte IV
         // array.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Decryption errors propagate as the checked exceptions this method declares, leaving the
         // cache entry null so a later call tries again.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   @Override
   public String toString() {
      // Resolves the labels with indices 0, 1 (index1Part 1 masked with -1), 2 and 3; the third
      // label's key is key2Part XOR key2Mask. Codec, message and result sit between the labels in
      // that order.
      return linkString0(index0, key0) + this.getCodec() + linkString1(index1Part & index1Mask, key1) + this.getMessage() + linkString2(index2, key2Part ^ key2Mask) + this.getResult() + linkString3(index3, key3);
   }

   static {
      // Integer.reverse mirrors the 32 bits: MIN_VALUE reverses to 1 and -1 stays -1, so
      // index1Part & index1Mask is 1.
      index1Part = Integer.reverse(Integer.MIN_VALUE);
      index1Mask = Integer.reverse(-1);
      key1 = Long.reverse(1686247590629773365L);
      // Shift counts are taken mod 32, so 32 >>> 132 is 32 >>> 4 = 2. ~132 + 1 = -132 shifts left
      // by 28, pushing the single bit past bit 31 to 0, so index2 is 2.
      index2 = 32 >>> 132 | 32 << ~132 + 1;
      key2Part = Long.reverse(533326086022926389L);
      key2Mask = Long.reverse(1152921504606846976L);
      // 0xC0000000 has only its top two bits set, so reversing it gives 3.
      index3 = Integer.reverse(-1073741824);
      key3 = Long.reverse(1686247590629773365L);
      // Same pattern: 2048 >>> 9 = 4 and 2048 << 23 overflows to 0, so cacheSize is 4; & ~0 leaves
      // it unchanged.
      cacheSize = (2048 >>> 137 | 2048 << ~137 + 1) & ~0;
      // 1 >>> 30 is 0 and ~30 + 1 = -30 shifts left by 2, so encryptedCount is 4, matching the
      // four slots bootstrap writes.
      encryptedCount = (1 >>> 30 | 1 << ~30 + 1) & ~0;
      // Both arrays must exist before bootstrap writes into encrypted and before a indexes either
      // one.
      decrypted = new String[cacheSize];
      encrypted = new String[encryptedCount];
      // Runs last so the arrays above are ready; a failure here surfaces from class
      // initialization.
      bootstrap();
   }

   static void bootstrap() {
      try {
         // Derives the key as a does, but without the extra XOR with 8, then builds the eight DES
         // key bytes big-endian the same way.
         seed = -6050274628402452768L;
         long key = seed ^ 0x28a9c8c982f1ee73L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With rounds at 1 the loop runs once, for round 0, so only the case 0 assignments take
         // effect and fill all four encrypted slots.
         int rounds = 1;

         // fills the encrypted string table
         for(int round = 0; round < rounds; ++round) {
            switch (round) {
               case 0:
                  encrypted[0] = StringDecoderE2.unmask("", (byte)38, 68);
                  encrypted[1] = StringDecoderF.unscramble("", (byte)38, 69);
                  encrypted[2] = StringDecoderJ2.unmask("", (byte)38, 68);
                  encrypted[3] = StringDecoderJ2.decode("", (byte)38, 65);
                  break;
               case 1:
                  encrypted[0] = StringDecoder12.decrypt("", (byte)38, 67);
                  encrypted[1] = StringDecoderF.decipher("", (byte)38, 66);
                  encrypted[2] = StringDecoder12.unmask("", (byte)38, 68);
                  encrypted[3] = StringCipherF.decrypt("", (byte)38, 67);
                  break;
               case 2:
                  encrypted[0] = StringDecoderF.unscramble("", (byte)38, 69);
                  break;
               case 4:
                  encrypted[0] = StringDecoder2.reveal("", (byte)38, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Goes through rethrow so checked crypto exceptions leave the method without a throws
         // clause.
         throw rethrow(thrown);
      }
   }

   /**
    * Links slot 0 once by calling bootstrapHandle with a lookup, a name string and the (int,
    * long)String type. It stores either the call site or the LinkageError; later calls reuse
    * whichever was stored first.
    */
   private static String linkString0(int ordinal, long counter) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long)String, which site has
         // already checked; any throwable from the target leaves unchanged through pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(ordinal, counter);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Type (Lookup, String, MethodType)Object, matching the three arguments site passes to the
    * bootstrap.
    */
   private static MethodType bootstrapType() {
      Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, types);
   }

   /**
    * Resolves a static method of this class with bootstrapType and caches it in slot 1, which all
    * four linkString helpers share. failure turns a reflective error into the matching
    * LinkageError, and get rethrows a stored error on every call.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedMessage.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (int, long)String, the exact shape the linkString helpers invoke and that site checks the
    * target against.
    */
   private static MethodType stringSiteType() {
      Class[] types = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, types);
   }

   /**
    * Same as linkString0, but its call site lives in slot 2.
    */
   private static String linkString1(int ordinal, long counter) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(ordinal, counter);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as linkString0, but its call site lives in slot 3.
    */
   private static String linkString2(int ordinal, long counter) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(ordinal, counter);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as linkString0, but its call site lives in slot 4.
    */
   private static String linkString3(int ordinal, long counter) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(ordinal, counter);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable propagates as is; the
      // RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }

   /**
    * One linkage result per slot, holding either a value or the LinkageError from producing it.
    * cells has five slots: 0 and 2 to 4 for the four call sites, and 1 for the bootstrap handle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         // compareAndSet from null means the first stored result wins; a thread that loses the
         // race returns what the other thread stored, so every caller sees the same site or error.
         cells.compareAndSet(index, null, new EncryptedMessage.CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(index);
      }

      /**
       * A stored error is thrown on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target type
       * equals args[2]. Errors pass through unchanged; anything else is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters. It passes the result through identity of the class in args[2], which casts it
       * to that class.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * Returns an existing LinkageError cause as is. Otherwise it maps IllegalAccess,
       * NoSuchMethod and NoSuchField exceptions to their Error counterparts and anything else to
       * IncompatibleClassChangeError, attaching the cause or else the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         LinkageError error;
         if (e.getCause() instanceof LinkageError) {
            error = (LinkageError)e.getCause();
         } else {
            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            error.initCause(e.getCause() == null ? e : e.getCause());
         }

         return (LinkageError)error;
      }

      /**
       * Same unchecked throw as rethrow, passing a call-site target's throwable out unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T) e;
      }
   }
}
