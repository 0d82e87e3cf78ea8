/*
 * Writes and reads a list of DecodingLabel entries in a ByteBuf: an unsigned-short count, then
 * each entry's address and, from protocol version 3 on, a string label. The text of the oversize
 * error in writeTo comes from callSiteString0 and callSiteString1, which link method-handle call
 * sites once through bootstrap to a(int, long). That method decrypts an entry of encryptedStrings
 * with a DES key built from its seed and caches the result in decryptedStrings. The static block
 * sizes both string tables before populateStrings fills them, so it must run before any lookup.
 * CallSiteCache keeps each link result, success or failure, in one slot of an atomic array.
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

public class EntryListCodec implements Packet2 {
   private static int stringTableSize;
   private static int startIndex = Integer.reverse(0);
   private static long keyA;
   private static int siteTag;
   private static int zeroOffset;
   /**
    * Rotating 49152 right by 14 bits gives 3, the first version whose entries carry a label when
    * read.
    */
   private static int versionThreshold = (49152 >>> 14 | 49152 << -14) & ~0;
   private DecodingLabel[] entries;
   private static int lengthSalt;
   private static String[] encryptedStrings;
   private static int errorSalt;
   private static long key;
   private static long keyC;
   private static int lengthSuffix;
   private static long keyD;
   /**
    * Integer.reverse(-65536) is 65535, the largest count an unsigned short can hold.
    */
   private static int maxEntries = Integer.reverse(-65536);
   private static int cacheCapacity;
   private static int versionLimit;
   private static String[] decryptedStrings;
   private static long keyB;

   static {
      errorSalt = Integer.reverse(0);
      keyA = Long.reverse(-5367233460304483005L);
      keyB = Long.reverse(-5620492334958379008L);
      siteTag = Integer.reverse(Integer.MIN_VALUE);
      keyC = Long.reverse(-5367233460304483005L);
      keyD = Long.reverse(-5620492334958379008L);
      lengthSalt = Integer.reverse(2147418112);
      // Shifts are taken mod 32, so this is 8 >>> 3 | 8 << 29, which gives 1 | 0 = 1.
      lengthSuffix = (8 >>> 195 | 8 << ~195 + 1) & ~0;
      zeroOffset = (0 >>> 151 | 0 << ~151 + 1) & ~0;
      versionLimit = Integer.reverse(-1073741824);
      // 1024 >>> 9 is 2 and 1024 << 23 overflows to 0, so the decrypted cache has 2 slots,
      // matching stringTableSize (256 >>> 7 = 2).
      cacheCapacity = 1024 >>> 201 | 1024 << ~201 + 1;
      stringTableSize = (256 >>> 7 | 256 << -7) & ~0;
      decryptedStrings = new String[cacheCapacity];
      encryptedStrings = new String[stringTableSize];
      // Runs last because it writes into encryptedStrings, which must already be allocated.
      populateStrings();
   }

   // Fills the table of encrypted strings that a(int, long) decrypts on demand.
   private static void populateStrings() {
      try {
         key = -4415867587338714707L;
         // The same mask is applied in a(int, long), so both derive their key bytes the same way.
         long keyValue = key ^ 0xf9f446478ab48ec5L;
         byte[] cipherName = new byte[0];
         String cipherNameStr = new String(cipherName, StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance(cipherNameStr);
         String cipherStrType = new String(cipherName, StandardCharsets.UTF_8);
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(cipherStrType);
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(keyValue >>> 56);

         int index;
         for(index = 1; index < 8; ++index) {
            // Shifting left then unsigned right by 56 isolates one byte, so keyBytes holds
            // keyValue in big-endian order.
            keyBytes[index] = (byte)(keyValue << index * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count fixed at 1 the loop only runs case 0, which fills both table slots; the
         // other cases are never reached.
         int count = 1;

         for(index = 0; index < count; ++index) {
            switch(index) {
            case 0:
               encryptedStrings[0] = EncodedStrings10.unmask("", (byte)37, 65);
               encryptedStrings[1] = MessageStringsH.unmask("", (byte)37, 65);
               break;
            case 1:
               encryptedStrings[0] = MessageStringsR.decrypt("", (byte)37, 67);
               encryptedStrings[1] = CipherStringsOne.recover("", (byte)37, 70);
               break;
            case 2:
               encryptedStrings[0] = DecoderThree.decrypt("", (byte)37, 67);
               break;
            case 4:
               encryptedStrings[0] = DecoderTwo.decode("", (byte)37, 66);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         // Sneaky-throws the original throwable unchanged, so a checked failure escapes the static
         // initializer without wrapping.
         throw rethrow(thrown);
      }
   }

   public EntryListCodec(DecodingLabel[] entries) {
      this.entries = entries;
   }

   // Looked up by name from bootstrap; decrypts and caches the string at the given index.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The cache is keyed by index only, so a later call with a different seed returns whatever
      // the first call decrypted.
      long keyValue = seed ^ 77L ^ 0xf9f446478ab48ec5L;
      // There is no locking; two threads may both decrypt the same slot, and the last one to
      // finish writes it.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageStringsH.recover("", (byte)44, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(keyValue >>> 56);

         for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
            keyBytes[byteIndex] = (byte)(keyValue << byteIndex * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64, so it is decoded to bytes before decryption and the plain
         // bytes are read as UTF-8.
         byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
         decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   public EntryListCodec() {
   }

   @Override
   public void writeTo(ByteBuf buf, int version) {
      // Without this check writeShort would keep only the low 16 bits, and the count would not
      // match the entries that follow.
      if (this.entries.length > maxEntries) {
         // The numeric parts are joined as text, so lengthSalt (65534) followed by lengthSuffix
         // (1) appears as 655341.
         throw new IllegalArgumentException(callSiteString0(errorSalt, keyA ^ keyB) + this.entries.length + callSiteString1(siteTag, keyC ^ keyD) + lengthSalt + lengthSuffix);
      } else {
         buf.writeShort(this.entries.length);
         DecodingLabel[] list = this.entries;
         int length = list.length;

         for(int i = zeroOffset; i < length; ++i) {
            DecodingLabel entry = list[i];
            entry.owner.writeTo(buf, version);
            // versionLimit is Integer.reverse(0xC0000000), which is 3, the same threshold readFrom
            // uses, so writer and reader agree on when a label is present.
            if (version >= versionLimit) {
               PacketCodec.writeDefaultString(buf, entry.label);
            }
         }

      }
   }

   public DecodingLabel[] getEntries() {
      return this.entries;
   }

   // Links each call site to a(int, long).
   private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
      try {
         // The descriptor is resolved through this class's loader so it can name this class's
         // types.
         MethodHandle target = caller.findStatic(EntryListCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings09.decode("", (byte)74, 66), EntryListCodec.class.getClassLoader()));
         // asType adapts the handle to the exact type the caller expects, so invokeExact on the
         // site's target matches.
         return new MutableCallSite(target.asType(invokedType));
      } catch (Exception e) {
         throw (new RuntimeException(CipherStringsSix.decrypt("", (byte)74, 67) + invokedName + DecoderFour.unscramble("", (byte)74, 68) + invokedType.toString(), e));
      }
   }

   @Override
   public void readFrom(ByteBuf buf, int version) {
      // The count is read as an unsigned short, so len lies in 0 to 65535; 0 leaves an empty
      // array.
      int len = buf.readUnsignedShort();
      this.entries = new DecodingLabel[len];

      for(int i = startIndex; i < len; ++i) {
         IpAddress ip = IpAddress.read(buf, version);
         // Below version 3 no label is on the wire and the entry gets a null label.
         String label = version >= versionThreshold ? PacketCodec.readDefaultString(buf) : null;
         this.entries[i] = new DecodingLabel(ip, label);
      }

   }

   /**
    * The unchecked cast to T lets any throwable pass without a throws clause; the RuntimeException
    * return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String callSiteString0(int salt, long seed) {
      int index = 0;
      // Slot 0 of the cache holds this method's call site; once set, it is reused on every call.
      EntryListCodec.CallSiteCache cached = EntryListCodec.CallSiteCache.cells.get(index);
      if (cached == null) {
         try {
            MethodHandle bsm = bootstrapHandle();
            MethodType expected = siteType0();
            String name = new String(new byte[0], StandardCharsets.UTF_8);
            // Arguments go in the order the bootstrap method expects: lookup, name, then the
            // call's type.
            Object maybe = EntryListCodec.CallSiteCache.site(bsm, MethodHandles.lookup(), name, expected);
            cached = EntryListCodec.CallSiteCache.keep(index, maybe, (LinkageError)null);
         } catch (LinkageError e) {
            // A linkage failure is stored too, so every later call rethrows the same error instead
            // of linking again.
            cached = EntryListCodec.CallSiteCache.keep(index, (Object)null, e);
         }
      }

      try {
         MethodHandle target = ((CallSite)cached.get()).getTarget();
         // invokeExact needs the static types to match siteType0 exactly, which is why the result
         // is cast to String and the arguments stay int and long.
         return (String)target.invokeExact(salt, seed);
      } catch (Throwable thrown) {
         throw EntryListCodec.CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      int index = 1;
      // Slot 1 holds the bootstrap handle shared by both call-site methods, so it is looked up
      // once.
      EntryListCodec.CallSiteCache cached = EntryListCodec.CallSiteCache.cells.get(index);
      if (cached == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType bootstrap = bootstrapType();
            Class caller = EntryListCodec.class;
            String name = new String(new byte[0], StandardCharsets.UTF_8);
            cached = EntryListCodec.CallSiteCache.keep(index, lookup.findStatic(caller, name, bootstrap), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            // Reflective failures are turned into the matching LinkageError so they can be stored
            // and thrown without a checked exception.
            cached = EntryListCodec.CallSiteCache.keep(index, (Object)null, EntryListCodec.CallSiteCache.failure(e));
         } catch (LinkageError e) {
            cached = EntryListCodec.CallSiteCache.keep(index, (Object)null, e);
         }
      }

      return (MethodHandle)cached.get();
   }

   /**
    * Builds the (Lookup, String, MethodType) -> Object signature that bootstrap has.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      MethodType bootstrap = MethodType.methodType(Object.class, parameters);
      return bootstrap;
   }

   /**
    * Builds the (int, long) -> String type of each call site, which is also the signature of a.
    */
   private static MethodType siteType0() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String callSiteString1(int salt, long seed) {
      int index = 2;
      // Slot 2 is this method's own call site, kept apart from slot 0 so each site links once.
      EntryListCodec.CallSiteCache cached = EntryListCodec.CallSiteCache.cells.get(index);
      if (cached == null) {
         try {
            MethodHandle bsm = bootstrapHandle();
            MethodType expected = siteType0();
            String name = new String(new byte[0], StandardCharsets.UTF_8);
            Object maybe = EntryListCodec.CallSiteCache.site(bsm, MethodHandles.lookup(), name, expected);
            cached = EntryListCodec.CallSiteCache.keep(index, maybe, (LinkageError)null);
         } catch (LinkageError e) {
            cached = EntryListCodec.CallSiteCache.keep(index, (Object)null, e);
         }
      }

      try {
         MethodHandle target = ((CallSite)cached.get()).getTarget();
         return (String)target.invokeExact(salt, seed);
      } catch (Throwable thrown) {
         throw EntryListCodec.CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {
      /**
       * Three slots: 0 and 2 for the two call sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<EntryListCodec.CallSiteCache> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static EntryListCodec.CallSiteCache keep(int index, Object value, LinkageError error) {
         // compareAndSet only succeeds on an empty slot, so when threads race the first stored
         // result wins and all of them return it.
         cells.compareAndSet(index, null, new EntryListCodec.CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            // A stored failure is thrown again on every get, so a broken link keeps failing the
            // same way.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object score = bootstrap.invokeWithArguments(arguments);
            if (!(score instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)score).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return score;
            }
         } catch (Error e) {
            // Errors pass through as they are; any other throwable is wrapped in
            // BootstrapMethodError.
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // The identity handle for the expected class casts the bootstrap's result to that
               // type, throwing if it does not fit.
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A LinkageError that is already the cause is returned as it is rather than wrapped.
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError translated = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               translated = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               translated = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               translated = new NoSuchFieldError(error.getMessage());
            }

            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            translated.initCause(error.getCause() == null ? error : error.getCause());
            return translated;
         }
      }

      /**
       * Same unchecked-cast trick as rethrow, used to let call-site failures escape from the
       * String-returning methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
