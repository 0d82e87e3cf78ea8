/*
 * Holds a network owner and an optional text, and builds its toString from three constant string
 * pieces that are stored encrypted and decrypted on first use. The static initializer sets index
 * and seed fields, sizes both string tables, then calls initStrings to fill the encoded table,
 * which must happen before the decrypt method a can run. Each piece is fetched by a lookupSite
 * method that links a call site once through bootstrapHandle and bootstrapStatic, keeps it in a
 * CallSiteCache cell, and invokes its target with an index and a seed. Decrypted text is cached in
 * decodedStrings, so later calls reuse it.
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

public class AntibotStrings {
   /**
    * Base64 ciphertexts, indexed the same way as decodedStrings; filled by initStrings and read by
    * a.
    */
   private static String[] encodedStrings;
   @Nullable
   final String text;
   private static long keyPartA;
   final NetworkAddress owner;
   private static long keyPartC;
   private static long seedG;
   private static long seedD;
   private static long keySeedA;
   private static int siteArgIntB;
   private static long cipherKey;
   private static int encodedCount;
   private static int stringCount;
   /**
    * Plaintext cache; a null slot means that index has not been decrypted yet.
    */
   private static String[] decodedStrings;
   private static int siteArgInt;
   private static long keyPartD;
   private static int siteArgIntC;

   public NetworkAddress getOwner() {
      return this.owner;
   }

   @Override
   public String toString() {
      // Each piece gets an index and a seed built by XOR of two static fields. Because keySeedA,
      // keyPartA and keyPartC hold the same value, as do seedD, seedG and keyPartD, all three
      // pieces receive the same seed. A null text is concatenated as "null".
      return lookupSite0(siteArgInt, keySeedA ^ seedD) + this.getOwner() + lookupSite1(siteArgIntB, keyPartA ^ seedG) + this.getText() + lookupSite2(siteArgIntC, keyPartC ^ keyPartD);
   }

   public AntibotStrings(NetworkAddress owner, @Nullable String text) {
      super();
      this.owner = owner;
      this.text = text;
   }

   @Nullable
   public String getText() {
      return this.text;
   }

   // Decrypts the encoded string at the given index once and caches it; looked up by name from bootstrapStatic
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's seed is mixed with two fixed constants; initStrings XORs cipherKey with the
      // same second constant.
      long key = seed ^ 65L ^ 0x95064371EBEFB05EL;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(MessageTextV.decode("", (byte)89, 70));
         }

         byte[] keyBytes = new byte[8];
         // Unpacks the 64-bit key big-endian into eight bytes, where byte i holds bits 63-8i down
         // to 56-8i, so 0x0102030405060708 gives bytes 1 through 8.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
            keyBytes[keyIndex] = (byte)((int)(key << keyIndex * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, and DESKeySpec reads the
         // first eight bytes of keyBytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Ciphertext is Base64-decoded, decrypted and read as UTF-8. A wrong key or bad padding
         // surfaces as the declared BadPaddingException or IllegalBlockSizeException.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   // Bootstrap for the string call sites, linking them to the static decrypt method
   private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // A handle to the decrypt method is wrapped in a MutableCallSite and adapted with asType
         // to the requested type. CallSiteCache.site later checks that this type equals
         // lookupType.
         return new MutableCallSite(
            lookup.findStatic(
                  AntibotStrings.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(ErrorMessages.decode("", (byte)42, 66), AntibotStrings.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception ex) {
         // The failure message includes the requested name and type, and the original exception is
         // kept as the cause.
         throw new RuntimeException(StringDecoderF2.decode("", (byte)42, 66) + name + LiteralDecoderOne.decode("", (byte)42, 68) + type.toString(), ex);
      }
   }

   // Fills the table of encoded strings; the cipher set up here is left unused
   private static void initStrings() {
      try {
         cipherKey = -2_385_101_541_298_488_246L;
         // This is the same XOR with the same constant that a applies to its seed.
         long key = cipherKey ^ 0x95064371EBEFB05EL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
            keyBytes[keyIndex] = (byte)((int)(key << keyIndex * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count fixed at 1, the loop runs step 0, which fills all three encoded slots.
         int count = 1;

         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  encodedStrings[0] = ErrorDecoder.decode("", (byte)9, 67);
                  encodedStrings[1] = ErrorMessages.decode("", (byte)9, 66);
                  encodedStrings[2] = ErrorDecoder.decodeText("", (byte)9, 70);
                  break;
               case 1:
                  encodedStrings[0] = MessageTextT.decode("", (byte)9, 65);
                  encodedStrings[1] = ErrorMessageDecoder.decode("", (byte)9, 69);
                  encodedStrings[2] = LiteralDecoderSeven.decode("", (byte)9, 68);
                  break;
               case 2:
                  encodedStrings[0] = LiteralDecoderSeven.decodeText("", (byte)9, 67);
                  break;
               case 4:
                  encodedStrings[0] = ChannelDecoder.decode("", (byte)9, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Crypto exceptions cannot be declared on the static initializer path, so they are
         // rethrown unchanged. Class initialization then fails.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      keySeedA = Long.reverse(5_925_986_895_121_508_219L);
      seedD = Long.reverse(-9_079_256_848_778_919_936L);
      // Integer.reverse(0) is 0, Integer.reverse(MIN_VALUE) is 1 and rotateRight(32, 4) is 2,
      // giving the three piece indices used in toString.
      siteArgInt = Integer.reverse(0);
      siteArgIntB = Integer.reverse(Integer.MIN_VALUE);
      keyPartA = Long.reverse(5_925_986_895_121_508_219L);
      seedG = Long.reverse(-9_079_256_848_778_919_936L);
      siteArgIntC = Integer.rotateRight(32, 4);
      keyPartC = Long.reverse(5_925_986_895_121_508_219L);
      keyPartD = Long.reverse(-9_079_256_848_778_919_936L);
      // Reversing 0xC0000000 gives 3. rotateRight uses distance 118 mod 32 = 22, which turns 3<<22
      // back into 3, and & ~0 changes nothing, so both tables get three slots.
      stringCount = Integer.reverse(-1_073_741_824);
      encodedCount = Integer.rotateRight(12_582_912, 118) & ~0;
      decodedStrings = new String[stringCount];
      encodedStrings = new String[encodedCount];
      // This call must follow the allocations above, since it writes into encodedStrings.
      initStrings();
   }

   private static String lookupSite0(int index, long seed) {
      // Cell 0 holds this site's link; a null cell means it has not been linked yet.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            // Linking calls bootstrapStatic through bootstrapHandle, passing this class's lookup,
            // a name and the (int, long)String type.
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
         } catch (LinkageError error) {
            // The linkage failure is cached, so every later call rethrows the same error instead
            // of relinking.
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String shape, which site already verified
         // against the target type.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle that all three sites share.
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntibotStrings.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are converted to a matching LinkageError before caching.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType lookupType() {
      return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
   }

   private static String lookupSite1(int index, long seed) {
      // Same pattern as lookupSite0, using cell 2.
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String lookupSite2(int index, long seed) {
      // Same pattern as lookupSite0, using cell 3.
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Each instance is an immutable cell holding either a linked value or the LinkageError that
    * linking raised.
    */
   private static final class CallSiteCache {
      /**
       * Slots 0, 2 and 3 hold the string sites, and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;
      CallSiteCache(Object value, LinkageError error) {
         super();
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs only into an empty slot, so under a race the first stored result
         // wins and every caller gets that same cell back.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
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
            // The bootstrap result must be a CallSite whose target type equals arguments[2], the
            // requested type, or linking fails.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first. Its result is
            // passed through identity of the class in arguments[2], which casts it to that type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // Later checks override earlier ones. Any other kind of reflective exception stays an
            // IncompatibleClassChangeError.
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is erased at runtime, so the throwable leaves unchanged without a checked
         // declaration. The RuntimeException return type lets callers write throw.
         throw (T) thrown;
      }
   }
}
