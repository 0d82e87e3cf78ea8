/*
 * Looks up packets by protocol feature and, when a lookup fails, builds the error message by
 * decrypting a stored Base64 string at run time. The static initializer sizes the two string
 * arrays and then fills the encoded slot through initCiphers. resolve reaches decryption through
 * invokeDecrypt, which links a MutableCallSite once via createCallSite, caches it in CallSiteCell
 * and invokes it with an index and a key. a turns that key into eight DES key bytes, decrypts the
 * slot and caches the text in decodedStrings, so each slot is decrypted at most once while it
 * stays cached.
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

public class DesStringDecoder implements Identifiable {
   /**
    * XORed with keyMask in resolve to form the key argument passed down to a.
    */
   private static long seed;
   private final StringResolver resolver;
   /**
    * Integer.reverse(0) is 0, so resolve always asks for slot 0.
    */
   private static int siteIndex = Integer.reverse(0);
   private static String[] encodedStrings;
   private static long keyMask = Long.reverse(919519768675097053L);
   /**
    * Parallel to encodedStrings; a null entry means that slot has not been decrypted yet.
    */
   private static String[] decodedStrings;
   private static int cacheSize;
   private final int endIndex;
   private static long key;
   private final int startIndex;
   private final BufferSelector source;
   private static int encodedCount;

   /**
    * The unchecked generic cast lets any Throwable, checked ones included, escape without a throws
    * clause; returning RuntimeException lets callers write throw rethrow(x) so the compiler sees
    * the branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public int getStartIndex() {
      return this.startIndex;
   }

   public StringResolver getResolver() {
      return this.resolver;
   }

   /**
    * Serves as the bootstrap: the found static method is adapted with asType to the requested
    * type, so invokeExact in invokeDecrypt matches; any lookup failure is wrapped with the name
    * and type in the message.
    */
   private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MutableCallSite callSite = new MutableCallSite(
            lookup.findStatic(DesStringDecoder.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderFive.decode("", (byte) 37, 68), DesStringDecoder.class.getClassLoader()))
               .asType(type)
         );
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException(DecoderFour.decode("", (byte) 37, 70) + name + DecoderOne.decode("", (byte) 37, 67) + type.toString(), e);
      }
   }

   private static void initCiphers() {
      try {
         key = -4929141508766743760L;
         // Uses the same XOR constant as a, so both derive key bytes the same way.
         long keyBits = key ^ 0x6a984375bc5661b1L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         // split the 64-bit key into 8 big-endian bytes
         byte[] keyBytes = new byte[8];
         // Big-endian split: byte 0 is the top eight bits of keyBits.
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for (int i = 1; i < 8; i++) {
            // For i = 1, shifting left 8 drops the top byte and >>> 56 leaves the next eight bits,
            // so keyBytes[i] is byte i from the top.
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, iv);
         // With count at 1 only case 0 runs, so encodedStrings[0] is filled from DesDecoder.decode
         // and the other cases are never reached.
         int count = 1;

         for (int index = 0; index < count; index++) {
            switch (index) {
               case 2:
                  encodedStrings[0] = LiteralDecoder.decode("", (byte) 13, 69);
                  break;
               case 4:
                  encodedStrings[0] = DecoderFive.reveal("", (byte) 13, 67);
                  break;
               case 1:
                  encodedStrings[0] = DecoderFive.unscramble("", (byte) 13, 65);
                  break;
               case 0:
                  encodedStrings[0] = DesDecoder.decode("", (byte) 13, 68);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public DesStringDecoder(BufferSelector source, StringResolver resolver, int startIndex, int endIndex) {
      this.source = source;
      this.resolver = resolver;
      this.startIndex = startIndex;
      this.endIndex = endIndex;
   }

   // looked up by name from createCallSite
   private static String a(int index, long seedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key bits are the argument XOR 27 XOR the constant shared with initCiphers; a different
      // seedKey gives different key bytes and the decryption below fails or yields other text.
      long mixed = seedKey ^ 27L;
      long keyBits = mixed ^ 0x6a984375bc5661b1L;
      // Only the first call for an index does cipher work; later calls return the cached string.
      if (decodedStrings[index] == null) {
         Cipher cipher = null;
         SecretKeyFactory factory = null;

         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Any failure to obtain the cipher or factory is replaced by a RuntimeException
            // without the original cause.
            throw new RuntimeException(AESEncoder.decode("", (byte) 17, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         // The stored string is Base64-decoded, decrypted, and the bytes read as UTF-8.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   public int getEndIndex() {
      return this.endIndex;
   }

   public VarIntPacket resolve(ProtocolFeature feature) {
      VarIntPacket packet = this.source.find(feature);
      if (packet == null) {
         // The message is decrypted only on this failure path, using slot siteIndex and the key
         // keyMask ^ seed.
         throw new IllegalArgumentException(invokeDecrypt(siteIndex, keyMask ^ seed));
      } else {
         return packet;
      }
   }

   private static String invokeDecrypt(int index, long seedKey) {
      // Cell 0 holds the linked call site, or the LinkageError from linking, so linking is tried
      // once.
      CallSiteCell cell = CallSiteCell.cells.get(0);
      if (cell == null) {
         try {
            // Arguments go in lookup, name, type order; site checks the target against
            // arguments[2], the callSiteType.
            cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(0, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)cell.get()).getTarget();
         // invokeExact needs the exact (int, long) to String shape that callSiteType declares.
         String result = (String)target.invokeExact(index, seedKey);
         return result;
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle the same way cell 0 caches the call site.
      CallSiteCell cell = CallSiteCell.cells.get(1);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(DesStringDecoder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup exceptions are turned into the matching LinkageError before being
            // cached.
            cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   static {
      seed = Long.reverse(-2882303761517117440L);
      cacheSize = Integer.reverse(Integer.MIN_VALUE);
      // Shift counts use their low five bits: 223 gives 31 and -223 gives 1, so this is 1 | 0 = 1.
      encodedCount = Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << -223;
      decodedStrings = new String[cacheSize];
      encodedStrings = new String[encodedCount];
      // Must follow the array allocations, since initCiphers writes into encodedStrings.
      initCiphers();
   }

   private static MethodType callSiteType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(
         Object.class,
         MethodHandles.Lookup.class,
         String.class,
         MethodType.class
      );
   }

   private static final class CallSiteCell {
      /**
       * Index 0 is the call site and index 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<DesStringDecoder.CallSiteCell>(2);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets the first writer win; reading the slot back means a thread that lost
         // the race uses the winner's cell.
         cells.compareAndSet(cell, null, new CallSiteCell(value, error));
         return (CallSiteCell)cells.get(cell);
      }

      /**
       * A cached linking error is rethrown on every call, not only the first.
       */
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
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged; every other throwable becomes a BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Needs at least two parameters with Lookup first, then casts the bootstrap result
            // through identity of the class in arguments[2].
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is instead of being wrapped.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The later checks override earlier ones, so IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException each map to their own error, and
            // anything else stays IncompatibleClassChangeError.
            error = thrown instanceof IllegalAccessException ? new IllegalAccessError(thrown.getMessage()) : error;
            error = (IncompatibleClassChangeError)(
               thrown instanceof NoSuchMethodException ? new NoSuchMethodError(thrown.getMessage()) : error
            );
            error = (IncompatibleClassChangeError)(
               thrown instanceof NoSuchFieldException ? new NoSuchFieldError(thrown.getMessage()) : error
            );
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
