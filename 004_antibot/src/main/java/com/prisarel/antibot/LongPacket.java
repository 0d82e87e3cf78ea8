/*
 * Carries one long value that is written to and read from a Netty buffer, as a full 8-byte long
 * for protocol versions at or above LONG_VALUE_VERSION and as a compact var-int below them. Its
 * toString places the value between two table strings that are Base64-decoded, DES-decrypted on
 * first use and cached in decryptedStrings. The static initializer sizes both string tables and
 * fills encryptedStrings before any lookup. toString reaches the decrypting method a through call
 * sites that are linked once and kept in CallSiteCache, whose cells also hold the bootstrap
 * handle.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class LongPacket implements Packet, PacketDecoder2 {

   /**
    * Both read and write go through this one field; the no-argument constructor leaves it 0 until
    * read fills it.
    */
   private long value;
   private static int valueMask;
   private static String[] encryptedStrings;
   private static long salt;
   private static long secondaryKey;
   private static int encryptedCount;
   private static long primaryKey;
   private static String[] decryptedStrings;
   private static long desKeySeed;
   private static int bitFlag;
   private static int decryptedCount;
   /**
    * Both shifts of 0 give 0, so toString takes its prefix from table index 0.
    */
   private static int baseIndex = 0 >>> 254 | 0 << -254;

   /**
    * Bootstrap that builds a MutableCallSite aimed at static method a and adapts it with asType to
    * the requested call type; any lookup or type failure becomes a RuntimeException carrying the
    * requested name and type.
    */
   private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  LongPacket.class,
                  new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(CipherStringDecoderC.decode("", (byte) 59, 65), LongPacket.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(StringTableA.decodeAlt("", (byte) 59, 70) + name + DescriptorDecryptor.decode("", (byte) 59, 68) + type.toString(), e);
      }
   }

   public long getValue() {
      return this.value;
   }

   @Override
   public void write(ByteBuf buf, ProtocolVersion version) {
      // This version test must match the one in read, or writer and reader disagree on whether 8
      // bytes or a var-int follows.
      if (version.isAtLeast(ProtocolVersion.LONG_VALUE_VERSION)) {
         buf.writeLong(this.value);
      } else {
         // The int cast keeps only the low 32 bits, so 4294967297 (2^32 + 1) goes out as 1 in the
         // older format.
         PacketCodec.writeVarIntCompact(buf, (int)this.value);
      }
   }

   static {
      primaryKey = Long.reverse(2248609690995338161L);
      secondaryKey = Long.reverse(4467570830351532032L);
      // Reversing an int with only the sign bit set gives 1, the index of the suffix string
      // toString uses.
      bitFlag = Integer.reverse(-2147483648);
      // Rotating -1 by any amount still gives -1, and & ~0 keeps it, so the mask keeps every bit.
      valueMask = (-1 >>> 166 | -1 << -166) & ~0;
      salt = Long.reverse(2392724879071194033L);
      // Reversing 2^30 gives 2, so two decrypted slots are allocated.
      decryptedCount = Integer.reverse(1073741824);
      // An int rotate right by 147 mod 32 = 19 moves 2^20 to 2^1, so this is also 2, matching the
      // two entries initTables writes.
      encryptedCount = 1048576 >>> 147 | 1048576 << -147;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // Must run after both arrays exist, because it stores into encryptedStrings.
      initTables();
   }

   @Override
   public String toString() {
      // Index 0 gives the text before the value, and index 1 (bitFlag & valueMask = 1 & -1) gives
      // the text after it.
      return decryptLinked0(baseIndex, primaryKey ^ secondaryKey) + this.getValue() + decryptLinked1(bitFlag & valueMask, salt);
   }

   @Override
   public PacketType getType() {
      return PacketType.LONG_PACKET;
   }

   // Decrypts and caches a string table entry; resolved by the name "a" in createCallSite.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 124L ^ 0xd01c29c1f5550dbL;
      // A null slot means the entry is not decrypted yet; a filled slot is returned without
      // touching the cipher.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(BootstrapTextsE.decode("", (byte) 58, 68));
         }

         // The 64-bit key is split big-endian into 8 bytes: byte i comes from shifting left by 8*i
         // and keeping the top 8 bits.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Stored text is Base64, so it is decoded to raw ciphertext first, and the plaintext is
         // read as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public void read(ByteBuf buf, ProtocolVersion version) {
      // Below LONG_VALUE_VERSION only a var-int is read, so the value is limited to what write's
      // int cast can send.
      this.value = version.isAtLeast(ProtocolVersion.LONG_VALUE_VERSION) ? buf.readLong() : PacketCodec.readVarInt(buf);
   }

   public LongPacket() {
   }

   public LongPacket(long value) {
      this.value = value;
   }

   /**
    * Links cell 0 on the first call and then invokes its target with (index, key); invokeExact
    * needs exactly the (int, long) to String type that decryptType supplies.
    */
   private static String decryptLinked0(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      // If two threads race here, keep stores only the first result, so both invoke the same call
      // site.
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            // A link failure is cached as well, so every later call rethrows that error instead of
            // retrying.
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows any Throwable unchanged, including checked ones this method does not
         // declare.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static void initTables() {
      try {
         desKeySeed = -8226701624587506440L;
         // Uses the same byte split and cipher setup as a, but starts from the stored seed.
         long key = desKeySeed ^ 0xd01c29c1f5550dbL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With stages fixed at 1, only case 0 runs and fills both table entries.
         int stages = 1;

         for (int stage = 0; stage < stages; stage++) {
            switch (stage) {
               case 0:
                  encryptedStrings[0] = StringDecoderK.decode("", (byte) 40, 65);
                  encryptedStrings[1] = DescriptorDecoder.decode("", (byte) 40, 67);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderI2.decode("", (byte) 40, 67);
                  encryptedStrings[1] = StringDecoderA.decode("", (byte) 40, 66);
                  break;
               case 2:
                  encryptedStrings[0] = DescriptorText.decode("", (byte) 40, 67);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderK.decodeAlt("", (byte) 40, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Type of each decrypting call site, (int index, long key) returning String; site also checks
    * the linked target against it.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Bootstrap shape (Lookup, String, MethodType) returning Object, the same parameters
    * createCallSite takes.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same linking as decryptLinked0, but through cell 2, so the two call sites are linked and
    * cached separately.
    */
   private static String decryptLinked1(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap MethodHandle shared by both call sites; failure turns a reflective
    * exception into a LinkageError so get can rethrow it later.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(
               1,
               MethodHandles.lookup().findStatic(LongPacket.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Write-once holder for either a linked value or the LinkageError raised while linking it.
    */
   private static final class CallSiteCache {

      /**
       * Three slots: 0 and 2 for the call sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<LongPacket.CallSiteCache> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LongPacket.CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null keeps the first entry stored, and every caller gets that entry
         // back rather than its own.
         cells.compareAndSet(cell, null, new LongPacket.CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals arguments[2]; Errors pass through and any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Reuses the cause when it already is a LinkageError; otherwise it maps
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to matching errors,
       * falls back to IncompatibleClassChangeError, and chains the original as cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            LinkageError linkageError = (LinkageError)error;
            linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageError;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
