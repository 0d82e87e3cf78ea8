/*
 * Applies one packet and then any number of further packets to the sender's player through
 * AntiBotReflection, but only while that player is online. A reflective failure is wrapped in a
 * RuntimeException whose text comes from decryptViaSite followed by the sender's name. That text
 * is built in stages. The static block sizes the two string tables and fills encodedTable.
 * decryptViaSite links a call site once and caches it in CallSiteCache. a(), which has the same
 * (int,long)String shape, Base64-decodes and DES-decrypts an entry and caches the plaintext in
 * resourceLoader.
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

/**
 * Everything except sender is static and shared by all instances: the tables, the counters set in
 * the static block and the inputs for the error message.
 */
class PacketSenderImpl implements PacketSender {
   /**
    * errorMessageId selects the table entry for the failure message, and the key passed along with
    * it is errorKeyPart XOR errorKeyMask.
    */
   private static int errorMessageId;
   private static long errorKeyPart;
   private static long errorKeyMask;
   private static long keySeed;
   private static int loopStart;
   /**
    * decodedCount and encodedCount are the lengths of resourceLoader and encodedTable. Both work
    * out to 1 in the static block, so only index 0 is valid.
    */
   private static int decodedCount;
   private static int encodedCount;
   /**
    * Holds Base64 ciphertext for each entry and is filled once by initEncryptedStrings.
    */
   private static String[] encodedTable;
   /**
    * Caches decrypted text; a null slot means that entry has not been decrypted yet.
    */
   private static String[] resourceLoader;
   final AntiBotSender sender;

   @Override
   public void sendPacket(Object fabricPacket, Object... packets) {
      // For an offline player nothing is applied and no exception is raised.
      if (this.sender.player.isOnline()) {
         try {
            // fabricPacket is always applied first, then the varargs in array order.
            AntiBotReflection.applyPlayerAction(this.sender.player, fabricPacket);
            Object[] others = packets;
            int count = packets.length;

            // loopStart is 0 after the static block, so every element is applied; an empty array
            // applies only fabricPacket.
            for(int index = loopStart; index < count; ++index) {
               Object packet = others[index];
               AntiBotReflection.applyPlayerAction(this.sender.player, packet);
            }
         } catch (ReflectiveOperationException e) {
            // The cause is kept. The message is table entry errorMessageId, which is 0, followed
            // by the sender's name.
            throw new RuntimeException(decryptViaSite(errorMessageId, errorKeyPart ^ errorKeyMask) + this.sender.getName(), e);
         }
      }
   }

   PacketSenderImpl(AntiBotSender sender) {
      this.sender = sender;
   }

   private static void initEncryptedStrings() {
      try {
         keySeed = -8115354298985881594L;
         // Removes a fixed mask from the seed; a() XORs its key argument with the same mask.
         long key = keySeed ^ 0xc1bc4fed76f3885cL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] rawKey = new byte[8];
         // Packs the long big-endian. Byte 0 takes bits 63 to 56, and for i = 1 the shift left by
         // 8 and then >>> 56 takes bits 55 to 48, and so on up to byte 7.
         rawKey[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            rawKey[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(rawKey);
         SecretKey secretKey = skf.generateSecret(keySpec);
         // The IV is 8 zero bytes, matching the DES block size; a() builds the same IV.
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, iv);
         // With entryCount set to 1, only case 0 runs, which fills encodedTable[0], the single
         // slot the static block allocates.
         int entryCount = 1;

         for(int i = 0; i < entryCount; ++i) {
            switch(i) {
            case 0:
               encodedTable[0] = BitDecoder.decodeData("", (byte)99, 70);
               break;
            case 1:
               encodedTable[0] = AccountTexts.decodeData("", (byte)99, 66);
               break;
            case 2:
               encodedTable[0] = StringDecoderC.decodeData("", (byte)99, 68);
               break;
            default:
               break;
            case 4:
               encodedTable[0] = MessageDecryptor.decodeData("", (byte)99, 67);
            }
         }

      } catch (Throwable thrown) {
         // rethrow throws the original Throwable unchanged. Because this runs during static
         // initialization, a non-Error throwable surfaces as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Decrypts the table entry at the given index once and caches the result.
   private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The incoming key is XORed with the same mask as in initEncryptedStrings and then with 20
      // before it becomes the DES key.
      byte keyTweak = 20;
      key ^= 0xc1bc4fed76f3885cL;
      key ^= (long)keyTweak;
      // Decryption happens only on the first request for an id, and later calls return the cached
      // string. Any id outside 0 to decodedCount - 1 throws ArrayIndexOutOfBoundsException.
      if (resourceLoader[id] == null) {
         Cipher cipher;
         SecretKeyFactory skf;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A provider lookup failure becomes an unchecked exception, so the declared exceptions
            // can only come from the later key and cipher steps.
            throw new RuntimeException(BitDecoder.decodeText("", (byte)83, 65));
         }

         byte[] rawKey = new byte[8];
         rawKey[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            rawKey[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(rawKey);
         SecretKey secretKey = skf.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         // Base64 decoding runs before decryption. If doFinal throws, the slot stays null and the
         // next call tries again.
         resourceLoader[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[id])), StandardCharsets.UTF_8);
      }

      return resourceLoader[id];
   }

   // Bootstrap that binds the call site to the static method named "a".
   private static Object bootstrapCall(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // asType adapts the found handle to the type the caller requested, and it fails if the
         // two types cannot be converted.
         return new MutableCallSite(caller.findStatic(PacketSenderImpl.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapTextsF.decodeText("", (byte)87, 65), PacketSenderImpl.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message carries the requested name and type of the link that failed.
         throw new RuntimeException(BootstrapTextsH.decodeText("", (byte)87, 70) + name + ConfigStringD.decodeText("", (byte)87, 65) + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is unchecked after erasure, so the Throwable is thrown as it is, even when it is
      // a checked exception.
      throw (T) thrown;
   }

   static {
      // Integer.reverse(0) is 0, so errorMessageId and loopStart both start at 0.
      errorMessageId = Integer.reverse(0);
      errorKeyPart = Long.reverse(6919641639411386097L);
      errorKeyMask = Long.reverse(2882303761517117440L);
      loopStart = Integer.reverse(0);
      // 2^25 >>> 25 is 1. The shift distance -25 is taken mod 32 as 7, and 2^25 << 7 overflows to
      // 0, so decodedCount is 1. Integer.reverse(MIN_VALUE) likewise gives 1 for encodedCount.
      decodedCount = (33554432 >>> 25 | 33554432 << ~25 + 1) & ~0;
      encodedCount = Integer.reverse(Integer.MIN_VALUE);
      resourceLoader = new String[decodedCount];
      encodedTable = new String[encodedCount];
      // This call must follow the allocations above because it writes encodedTable[0].
      initEncryptedStrings();
   }

   // Invokes the decryptor through a lazily linked, cached call site.
   private static String decryptViaSite(int id, long key) {
      // Cell 0 holds either the linked call site or the LinkageError from the first attempt, and
      // every later call rethrows that error.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            // The bootstrap receives this class's Lookup, a name and the (int,long)String type.
            // site checks that the returned CallSite's target has exactly that type.
            linked = CallSiteCache.keep(0, CallSiteCache.site((MethodHandle)lookupHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires the exact (int,long)String shape, which the int and long arguments
         // and the String cast supply.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, checked or not, without wrapping it.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle lookupHandle() {
      // Cell 1 caches a handle to a static method of this class typed
      // (Lookup,String,MethodType)Object.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketSenderImpl.class, "", lookupType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into LinkageErrors so they can be stored in the cell
            // and thrown again by get.
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType lookupType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * A write-once store with two cells, used by decryptViaSite for cell 0 and by lookupHandle for
    * cell 1.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first entry stored in a cell. A thread that loses the race
         // gets back the winner's entry, so every caller sees the same outcome.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is thrown again on each access; the link is not retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // arguments[2] is the requested MethodType, so a CallSite whose target has any other
            // type is rejected.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged, and any other throwable becomes a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Only a bootstrap whose first parameter is a Lookup is accepted. Passing the result
            // through identity of arguments[2] casts it to that class.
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // The default is IncompatibleClassChangeError. The checks below swap in the matching
            // subclass, and the last match wins. Its cause is the original cause when there is
            // one, otherwise the exception itself.
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
