/*
 * Holds a cloneable record of start, end and extent positions, a count, an enabled flag and an
 * owning NetworkSession. Alongside it sits static code that decrypts table strings on demand. The
 * static initializer sizes the encoded and decoded string tables, then fills the encoded table and
 * prepares a DES decryptor. a(slot, seed) derives a DES key from the seed, decrypts the slot's
 * Base64 entry and caches the text. callSite reaches a() through a method handle that is linked
 * once and kept in CallSiteLinkage, so later calls reuse that link or rethrow the same linkage
 * error.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCipher implements Cloneable {
    /**
     * Integer.reverse(0) is 0, so copy's failure message asks callSite for slot 0.
     */
    private static int baseIndex = Integer.reverse(0);
    private static long mixKey;
    private static long mixSeed;
   final long endPos;
   /**
    * Per-slot cache of decrypted text, filled lazily by a(); a null entry means the slot has not
    * been decrypted yet.
    */
   private static String[] decodedStrings;
   private final long startPos;
   private final long extent;
   private final int count;
   /**
    * The only mutable instance field; a copy starts with its source's value and then changes
    * independently.
    */
   private boolean enabled;
   /**
    * copy() duplicates only this reference, so a copy and its source share one NetworkSession.
    */
   private final NetworkSession owner;
   private static int tableSize;
   private static int cacheSize;
   /**
    * Base64 text of each encrypted entry, indexed by the same slot as decodedStrings.
    */
   private static String[] encodedStrings;
   private static long desKey;

   @Override
   public Object clone() {
      return this.copy();
   }

   public NetworkSession getOwner() {
      return this.owner;
   }

   private static void initDecryption() {
      try {
         // desKey is set here rather than in the static block; XORed with the mask, it gives the
         // key whose bytes feed the DES key spec.
         desKey = -4944831147415153047L;
         long key = desKey ^ 0xb905c50117d18568L;
         SecretKey secretKey = null;
         IvParameterSpec iv = null;

         String cipherType = new String(new byte[0], StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance(cipherType);
         cipherType = new String(new byte[0], StandardCharsets.UTF_8);
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(cipherType);

         // DES key bytes are the big-endian bytes of the mixed key
         byte[] manualKeyBytes = new byte[8];
         manualKeyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            manualKeyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         secretKey = keyFactory.generateSecret(new DESKeySpec(manualKeyBytes));
         iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, iv);
         // stringCount is 1, so the loop visits index 0 alone and fills encodedStrings[0];
         // tableSize is also 1, so that covers the whole table.
         int stringCount = 1;

         for (int index = 0; index < stringCount; index++) {
            switch (index) {
               case 0:
                  encodedStrings[0] = StringDecoder2.decode("", (byte)75, 66);
                  break;
               case 1:
                  encodedStrings[0] = StringDecoderC4.decode("", (byte)75, 69);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderF3.decode("", (byte)75, 70);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderC.decode("", (byte)75, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable without wrapping. Raised inside the static initializer,
         // a non-Error reaches callers wrapped in ExceptionInInitializerError, and the class then
         // fails to initialize.
         throw sneakyThrow(thrown);
      }
   }

   public int getCount() {
      return this.count;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public StringCipher copy() {
      try {
         // Object.clone copies fields shallowly. The class implements Cloneable, so the catch
         // cannot fire, and its message is computed only if it does.
         return (StringCipher)super.clone();
      } catch (CloneNotSupportedException e) {
         throw new RuntimeException(callSite(baseIndex, mixKey ^ mixSeed), e);
      }
   }

   static {
      // mixKey and mixSeed are used only XORed together, as the seed that copy() passes to
      // callSite.
      mixKey = Long.reverse(-7608250974037735715L);
      mixSeed = Long.reverse(8935141660703064064L);
      // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1.
      cacheSize = Integer.reverse(Integer.MIN_VALUE);
      // Shift distances are taken mod 32, so 180 acts as 20 and -180 as 12. Then 2^20 >>> 20 is 1
      // and 2^20 << 12 overflows to 0, so tableSize is 1 | 0 = 1, and & ~0 leaves it unchanged.
      tableSize = (1048576 >>> 180 | 1048576 << -180) & ~0;
      decodedStrings = new String[cacheSize];
      encodedStrings = new String[tableSize];
      // Must run after both arrays exist, because it writes encodedStrings[0]; before that, the
      // null array would throw.
      initDecryption();
   }

   public long getEndPos() {
      return this.endPos;
   }

   public long getExtent() {
      return this.extent;
   }

   /**
    * Wraps the resolved handle in a MutableCallSite adapted with asType to the caller's type, and
    * callers then check that type. Any lookup or adaptation failure becomes a RuntimeException
    * whose message carries the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // resolves the string decryption method "a"
         String methName = new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8);
         MethodHandle method = lookup.findStatic(StringCipher.class, methName, MethodType.fromMethodDescriptorString(ByteStringDecoder.decode("", (byte) 'z', 68), StringCipher.class.getClassLoader()));
         return new MutableCallSite(method.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderF2.decode("", (byte) 'z', 70) + name + StringDecoderK.decode("", (byte) 'z', 70) + type.toString(), e);
      }
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   // looked up by name from bootstrap, so it keeps the name "a"
   private static String a(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long len = seed;
      // The seed is XORed with 62 and then with the same mask initDecryption uses, so a seed s
      // gives the key s ^ 62 ^ mask.
      len ^= 62L;
      int index = slot;
      long key = len ^ 0xb905c50117d18568L;
      // Only the first request for a slot decrypts; later ones return the cached string. Both
      // tables hold one entry, so any slot other than 0 throws ArrayIndexOutOfBoundsException.
      if (decodedStrings[index] == null) {
         Cipher newCipher = null;
         SecretKeyFactory newKeyFactory = null;

         try {
            String cipherType = new String(new byte[0], StandardCharsets.UTF_8);
            newCipher = Cipher.getInstance(cipherType);
            cipherType = new String(new byte[0], StandardCharsets.UTF_8);
            newKeyFactory = SecretKeyFactory.getInstance(cipherType);
         } catch (Exception e) {
            // A provider lookup failure is replaced by a RuntimeException with a fixed message,
            // and the original exception is not attached as its cause.
            throw new RuntimeException(DescriptorDecoder.decode("", (byte)113, 66));
         }

         byte[] manualKeyBytes = new byte[8];
         manualKeyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            // Byte i is bits 63-8i down to 56-8i: shifting left by 8i moves them to the top, and
            // >>> 56 drops the rest, so i = 1 takes bits 55..48.
            manualKeyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         newCipher.init(2, newKeyFactory.generateSecret(new DESKeySpec(manualKeyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the slot's entry, decrypts it and reads the result as UTF-8 before
         // caching it.
         decodedStrings[index] = new String(newCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Stores each value as given; enabled starts false by Java default.
    */
   public StringCipher(long startPos, long endPos, long extent, int count, NetworkSession owner) {
      this.startPos = startPos;
      this.endPos = endPos;
      this.extent = extent;
      this.count = count;
      this.owner = owner;
   }

   public long getStartPos() {
      return this.startPos;
   }

   private static String callSite(int index, long key) {
      // Cell 0 holds the linked call site for the decrypt method. Only the first caller links, and
      // a LinkageError is stored so that every later call rethrows it.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // site() runs the bootstrap with this class's lookup and decodeType(), and rejects a
            // result of the wrong kind or type.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types to match (int, long)String exactly, hence the String
         // cast on the result.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows any Throwable, checked or not, unchanged.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to the method with the bootstrap signature. failure() turns a
      // reflective failure into the matching LinkageError, which is then cached like a direct
      // LinkageError.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCipher.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * The unchecked cast to T lets a checked throwable escape without a throws clause; the
    * RuntimeException return type lets callers write throw sneakyThrow(t).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Keeps the first result of each link attempt, value or error, in one of two atomic cells: 0
    * for the call site and 1 for the bootstrap handle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      // stores the first linkage result for the cell and returns the stored one
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet fails when another thread stored first, so every racing caller ends up
         // with the same winner.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown as the same error object on each call.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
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
            // Accepts only a bootstrap with at least two parameters whose first is a Lookup; the
            // identity handle on arguments[2] casts the bootstrap result to that class.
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
         // A cause that is already a LinkageError is returned as it is. Otherwise the exception's
         // kind picks the error, so NoSuchMethodException gives NoSuchMethodError, and
         // IncompatibleClassChangeError is used when none match.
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

            // The cause is the exception's own cause when there is one, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
