/*
 * Wraps a raw IP address byte array as an AddressHolder, turning it into an InetAddress on demand
 * and writing it to a Netty buffer through ByteBufCodec, while readFrom leaves the array as it is.
 * toString surrounds the bytes with two strings fetched through lazily linked call sites, each
 * built by the handle from bootstrapHandle and invoked with an (int, long) pair. The decrypted
 * strings come from the encrypted table, are decoded with DES and Base64, and are cached in
 * decrypted. The static initializer must size both tables and run loadStrings before any lookup,
 * and link results, failures included, are kept once per slot in IndyLinkage for all threads.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IpAddressBytes implements AddressHolder {
   private static int cacheSize;
   /**
    * Table index used by toString's second string: 1 >>> 0 | 1 << 0 is 1, while firstIndex is
    * Integer.reverse(0), which is 0.
    */
   private static int secondIndex;
   private static long secondKey;
   private static long seed;
   private static String[] encrypted;
   private static long firstMask;
   private static long secondMask;
   /**
    * firstKey and secondKey come from the same constant, as do firstMask and secondMask, so both
    * sites in toString get the same key and differ only in index.
    */
   private static long firstKey = Long.reverse(7865980787378759405L);
   private static int firstIndex = Integer.reverse(0);
   private static String[] decrypted;
   /**
    * Length of encrypted: 16 >>> 3 is 2 and 16 << 29 overflows to 0, so the table holds 2 entries.
    */
   private static int encryptedCount;
   /**
    * Held as given, with no copy; getData, getPayload and writeTo all expose this same array.
    */
   private final byte[] data;

   @Override
   public byte[] getData() {
      return this.data;
   }

   @Override
   public String toString() {
      return linkedFirst(firstIndex, firstKey ^ firstMask) + Arrays.toString(this.getPayload()) + linkedSecond(secondIndex, secondKey ^ secondMask);
   }

   IpAddressBytes(byte[] data) {
      this.data = data;
   }

   @Override
   public InetAddress getAddress() throws UnknownHostException {
      // InetAddress.getByAddress accepts 4 or 16 bytes and throws UnknownHostException for any
      // other length.
      return InetAddress.getByAddress(this.data);
   }

   // Fills the table of encrypted strings that the linked call sites decrypt.
   private static void loadStrings() {
      try {
         seed = -5231982591614544714L;
         // Key bytes are taken big-endian: byte 0 is the top 8 bits, and for index i the value is
         // shifted left i*8 then right 56, isolating the i-th byte from the top.
         long key = seed ^ 0xe16453df02a45de6L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         int steps = 1;

         // With steps set to 1 the loop runs once, taking case 0, which fills both encrypted
         // slots.
         for(int step = 0; step < steps; ++step) {
            switch(step) {
            case 0:
               encrypted[0] = StringDecoderA.decode("", (byte)110, 70);
               encrypted[1] = StringDecoderB2.decode("", (byte)110, 66);
               break;
            case 1:
               encrypted[0] = StringDecoderI.decode("", (byte)110, 66);
               encrypted[1] = StringDecoderB3.decode("", (byte)110, 67);
               break;
            case 2:
               encrypted[0] = StringDecoderD.decode("", (byte)110, 70);
               break;
            case 4:
               encrypted[0] = StringDecoderF3.decode("", (byte)110, 69);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows checked and unchecked throwables unchanged, so a failure here aborts class
         // initialization.
         throw rethrow(thrown);
      }
   }

   // Bootstrap method: links a call site to the string decryptor a(int, long).
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         Class<?> owner = IpAddressBytes.class;
         String targetName = new String(new byte[]{97}, StandardCharsets.UTF_8);
         String descriptor = StringDecoderA.decodeDescriptor("", (byte)54, 65);
         MethodType targetType = MethodType.fromMethodDescriptorString(descriptor, IpAddressBytes.class.getClassLoader());
         MethodHandle target = lookup.findStatic(owner, targetName, targetType);
         // asType adapts the target to the site type; an incompatible type throws
         // WrongMethodTypeException, which the catch wraps with the name and type.
         MutableCallSite site = new MutableCallSite(target.asType(type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderTwo.decode("", (byte)54, 69) + name + DescriptorCatalog.decode("", (byte)54, 66) + type.toString(), e);
      }
   }

   @Override
   public void readFrom(ByteBuf buf, int version) {
   }

   public byte[] getPayload() {
      return this.data;
   }

   // Decrypts the string at the given index once and caches it; looked up by name from c.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two constants before becoming the DES key, so a given index
      // decrypts only with its matching key.
      long mixedKey = key ^ 0x4aL ^ 0xe16453df02a45de6L;
      // The cache means decryption runs only on the first request for an index; later calls return
      // the stored String.
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageCatalogB.decode("", (byte)58, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(mixedKey << position * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         // The table entry is Base64-decoded, decrypted and read as UTF-8; an index at or above 2
         // throws ArrayIndexOutOfBoundsException.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   @Override
   public void writeTo(ByteBuf buf, int version) {
      ByteBufCodec.writeByteArray(buf, this.data);
   }

   static {
      firstMask = Long.reverse(5908722711110090752L);
      secondIndex = 1 >>> 0 | 1 << -0;
      secondKey = Long.reverse(7865980787378759405L);
      secondMask = Long.reverse(5908722711110090752L);
      cacheSize = (32 >>> 196 | 32 << (~196 + 1)) & ~0;
      encryptedCount = (16 >>> 3 | 16 << (~3 + 1)) & ~0;
      // Both tables must exist before loadStrings, which writes into encrypted.
      decrypted = new String[cacheSize];
      encrypted = new String[encryptedCount];
      loadStrings();
   }

   /**
    * The unchecked generic cast lets a checked Throwable escape a method that declares none.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
   private static String linkedFirst(int index, long key) {
      // Slot 0 of IndyLinkage.cells holds this site; once stored, every call reuses it without
      // relinking.
      IndyLinkage linked = IndyLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is stored too, so each later call rethrows the same error instead
            // of retrying.
            linked = IndyLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type, which site checked against
         // stringSiteType when linking.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Passes the target's throwable through unchanged, without wrapping.
         throw IndyLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle that both linkedFirst and linkedSecond share.
      IndyLinkage linked = IndyLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(IpAddressBytes.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures become the matching LinkageError so they can be cached and
            // rethrown like linking errors.
            linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }
   private static String linkedSecond(int index, long key) {
      // Same scheme as linkedFirst, but on slot 2, so the two sites link and fail independently.
      IndyLinkage linked = IndyLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   // Lazily linked call-site state, shared across threads.
   private static final class IndyLinkage {
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first result stored in a slot; racing threads then all
         // read that same value back.
         cells.compareAndSet(cell, null, new IndyLinkage(value, error));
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
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the requested MethodType; a site whose target type differs is
            // rejected with WrongMethodTypeException.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            // Errors pass through unchanged, while any other throwable from the bootstrap is
            // wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first, or
            // BootstrapMethodError is thrown.
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the result through identity for the class in arguments[2] converts it to
            // that type, or fails with ClassCastException, which is wrapped.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks the error
         // subclass, defaulting to IncompatibleClassChangeError.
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
         // The new error's cause is the exception's own cause when present, otherwise the
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
