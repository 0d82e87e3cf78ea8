/*
 * Sends packets to one player by reflection and builds its error text from strings held as Base64
 * ciphertext, which are decrypted with an eight-byte DES key spec on first use. sendPacket passes
 * each packet to PacketReflection.send and, on a reflective failure, asks linkedString for message
 * text. linkedString runs a call site made by invoking the bootstrap handle: c wraps a static
 * method handle in a MutableCallSite, and a decrypts and caches the entry. The static block must
 * size both string arrays before loadEncryptedStrings fills them. Linkage keeps each resolved
 * handle or link error in a shared two-slot array, so each is resolved only once.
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

class PacketSender implements PacketSink {

   private static int cacheSize;

   private static long errorMessageKey;

   private static long keySeed;

   /**
    * Supplies the player handler that is checked and used on every send, and the name appended to
    * error messages.
    */
   final BukkitPlayerSender plugin;

   private static int mask;

   /**
    * Integer.reverse(0) is 0, so the loop in sendPacket starts at the first extra packet.
    */
   private static int startIndex = Integer.reverse(0);

   private static int encryptedCount;

   /**
    * Also 0; masked with mask, it selects slot 0 of the string arrays.
    */
   private static int offset = Integer.reverse(0);

   /**
    * Indexed like encryptedStrings; a null slot means that entry has not been decrypted yet.
    */
   private static String[] decryptedCache;

   private static String[] encryptedStrings;

   static {
      // The shifts by 170 and -170 reduce mod 32 to 10 and 22, so this rotates -1 and leaves all
      // bits set; offset & mask therefore equals offset.
      mask = -1 >>> 170 | -1 << ~170 + 1;
      errorMessageKey = Long.reverse(5005696085622556378L);
      // 16384 is 2^14: shifting right by 174 mod 32 = 14 gives 1, and shifting left by 18
      // overflows to 0, so cacheSize is 1. The next line likewise gives encryptedCount 1.
      cacheSize = (16384 >>> 174 | 16384 << -174) & ~0;
      encryptedCount = (32768 >>> 47 | 32768 << ~47 + 1) & ~0;
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      // Must run after both arrays exist, since it writes into encryptedStrings.
      loadEncryptedStrings();
   }

   // Bootstrap for call sites that resolve strings through a(int, long)
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Looks up the static target, adapts it with asType to the requested type, and returns it in
      // a MutableCallSite, which is the kind of object Linkage.site accepts.
      try {
         return new MutableCallSite(lookup.findStatic(PacketSender.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
               (byte) 107, 70), PacketSender.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or type failure becomes a RuntimeException naming the requested name and
         // type, with the original exception as its cause.
         throw new RuntimeException(LinkErrorStrings.decode("",
               (byte) 107, 67) + name + TypeSeparatorStrings.decode("", (byte) 107, 65)
               + type.toString(), e);
      }
   }

   // Decrypts the string at the given index on first use and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0xaL ^ 0xda3c220b68c4ff58L;
      // Each slot is decrypted once, and later calls return the cached string. The index must be
      // below cacheSize and encryptedCount, both 1 here, or the array access throws.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A missing cipher or key factory is reported as a RuntimeException without the
            // original exception attached as cause.
            throw new RuntimeException(CipherStrings.decode("",
                  (byte) 98, 67));
         }
         // Splits the 64-bit key into eight bytes, most significant first: shifting left by i*8
         // and then unsigned right by 56 isolates byte i, so 0x0102030405060708 yields the bytes
         // 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derivedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded to bytes, decrypted, and read back as UTF-8 before it is
         // cached.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
               StandardCharsets.UTF_8);
      }
      return decryptedCache[index];
   }

   @Override
   public void sendPacket(Object packet, Object... packets) {
      // When the player is offline this is a silent no-op: nothing is sent and nothing is thrown.
      if (!plugin.getSpigotHandler.isOnline()) {
         return;
      }
      try {
         // The first packet goes out before the varargs, so the send order matches the argument
         // order; a null varargs array throws NullPointerException only after this first send.
         PacketReflection.send(plugin.getSpigotHandler, packet);
         Object[] others = packets;
         int length = others.length;
         for (int i = startIndex; i < length; i++) {
            Object other = others[i];
            PacketReflection.send(plugin.getSpigotHandler, other);
         }
         return;
      } catch (ReflectiveOperationException e) {
         // A reflective failure stops the remaining sends, while earlier packets stay delivered;
         // the message is string slot 0 followed by the plugin name.
         throw new RuntimeException(linkedString(offset & mask, errorMessageKey) + plugin.getName(), e);
      }
   }

   PacketSender(BukkitPlayerSender plugin) {
      this.plugin = plugin;
   }

   private static void loadEncryptedStrings() {
      try {
         // This key derivation mirrors a: the seed is XORed with the same constant and split into
         // bytes the same way.
         keySeed = 6584571280969952936L;
         long key = keySeed ^ 0xda3c220b68c4ff58L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop runs only for i = 0, which stores the CipherStrings result in
         // slot 0.
         int count = 1;
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = CipherStrings.decode("",
                        (byte) 31, 67);
                  break;
               case 1:
                  encryptedStrings[0] = FallbackStrings.decode("",
                        (byte) 31, 67);
                  break;
               case 2:
                  encryptedStrings[0] = ReserveStrings.decode("",
                        (byte) 31, 65);
                  break;
               case 4:
                  encryptedStrings[0] = SpareStrings.decode("",
                        (byte) 31, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unwrapped; because this runs during static
         // initialization, any non-Error surfaces as ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The cast to the erased T compiles without a throws clause for checked exceptions. The
    * RuntimeException return type only lets callers write throw sneakyThrow(x), since the method
    * never returns.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedString(int index, long key) {
      // Slot 0 caches the string call site, so the bootstrap runs once; a LinkageError is stored
      // as well and is rethrown by get on every later call.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long)String shape, which the String cast and the int
         // and long arguments supply; exceptions from the target pass through unwrapped.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle; reflective lookup errors are converted to matching
      // LinkageErrors before they are stored.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(PacketSender.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the (Lookup, String, MethodType)Object signature of c.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType linkedStringType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Links call sites and handles once, keeping a link failure to rethrow on each use
   private static final class Linkage {
      /**
       * Slot 0 holds the string call site and slot 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first result stored. A thread that loses the race returns the
       * winner's Linkage, so all callers share one outcome.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A cached failure is thrown again on each use instead of retrying the link.
            throw error;
         }
         return value;
      }

      /**
       * The result must be a CallSite whose target type equals arguments[2], the requested
       * MethodType; failures other than Errors become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first; its result is passed
       * through an identity handle for the class arguments[2], which casts it to that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause as it is; otherwise, for example, a NoSuchMethodException with
       * no cause becomes a NoSuchMethodError whose cause is that exception, and unmatched kinds
       * become IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * The same unchecked rethrow as sneakyThrow, used for failures from the linked call site.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

}
