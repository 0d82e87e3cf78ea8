/*
 * Holds a namespace, label, entry list and optional path, and builds its toString text by joining
 * those values with labels kept as encrypted Base64 strings. The static initializer sizes the
 * string arrays and fills arr. Each label is then fetched through stringPart. On first use,
 * stringPart links a MutableCallSite whose target takes an index and a key and returns the string.
 * The index-and-key decryption in a decrypts arr[index] under a DES key spec and caches the result
 * in decrypted. Linkage results, failures included, are stored once per cell in a shared atomic
 * array, so later calls reuse them instead of linking again.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class EncryptedResource {

   // decrypted strings, filled lazily by a(int, long)
   private static String[] decrypted;
   // Base64 encoded, encrypted strings
   private static String[] arr;

   private static int decryptedCount;
   private static int encryptedCount;
   /**
    * Assigned in loadStrings and XORed with a fixed constant to form its key.
    */
   private static long keySeed;

   /**
    * Each *Index is the arr/decrypted slot for one toString label, and each *Key, XORed with its
    * *Mask where one exists, is the key passed with it. This index is 0 because shifting zero
    * always yields zero.
    */
   private static int namespacePrefixIndex = (0 >>> 86 | 0 << ~86 + 1) & ~0;
   private static long namespacePrefixKey;
   private static long namespacePrefixMask;
   private static int labelPrefixIndex;
   private static long labelPrefixKey;
   private static int entriesPrefixIndex;
   private static long entriesPrefixKey;
   private static long entriesPrefixMask;
   private static int locationPrefixIndex;
   private static long locationPrefixKey;
   private static long locationPrefixMask;
   private static int suffixIndex;
   private static int suffixIndexMask;
   private static long suffixKey;

   static {
      // These values are computed by bit reversal during class initialization rather than written
      // as literals.
      namespacePrefixKey = Long.reverse(3298174043405479391L);
      namespacePrefixMask = Long.reverse(-7782220156096217088L);
      labelPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
      labelPrefixKey = Long.reverse(-5060506864994161185L);
      // Java takes int shift counts mod 32, so this rotates 256 right by 7: 256>>>7 is 2 and
      // 256<<25 overflows to 0, giving index 2.
      entriesPrefixIndex = (256 >>> 39 | 256 << -39) & ~0;
      entriesPrefixKey = Long.reverse(3298174043405479391L);
      entriesPrefixMask = Long.reverse(-7782220156096217088L);
      locationPrefixIndex = Integer.reverse(-1073741824);
      locationPrefixKey = Long.reverse(3298174043405479391L);
      locationPrefixMask = Long.reverse(-7782220156096217088L);
      suffixIndex = Integer.reverse(536870912);
      // -1>>>29 | -1<<3 sets all 32 bits (-1), so the mask applied in toString leaves suffixIndex
      // unchanged.
      suffixIndexMask = -1 >>> 61 | -1 << -61;
      suffixKey = Long.reverse(-5060506864994161185L);
      // Integer.reverse of 0xA0000000 is 5, and encryptedCount rotates 40960 right by 13
      // (40960>>>13 is 5, while 40960<<19 loses both set bits). Both arrays therefore hold five
      // strings, covering the indices 0 to 4 used by toString.
      decryptedCount = Integer.reverse(-1610612736);
      encryptedCount = (40960 >>> 109 | 40960 << ~109 + 1) & ~0;
      decrypted = new String[decryptedCount];
      arr = new String[encryptedCount];
      // Must run after the arrays above exist, because it writes into arr.
      loadStrings();
   }

   @Getter private final String namespace;
   @Getter private final String label;
   @Getter private final List<String> entries;
   @Nullable @Getter private final Path location;

   /**
    * Arguments are stored directly, so later changes to the passed entries list show up in
    * toString.
    */
   public EncryptedResource(String namespace, String label, List<String> entries, @Nullable Path location) {
      this.namespace = namespace;
      this.label = label;
      this.entries = entries;
      this.location = location;
   }

   private static void loadStrings() {
      try {
         keySeed = -308750464823942220L;
         long key = keySeed ^ 0x4e97186dd1d6f527L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyRaw = new byte[8];
         keyRaw[0] = (byte) (key >>> 56);
         // Splits key big-endian: with z=1 the shift left by 8 drops the top byte, and >>>56 keeps
         // the next one.
         for (int z = 1; z < 8; z++) {
            keyRaw[z] = (byte) (key << z * 8 >>> 56);
         }
         // An all-zero IV is used, the same as in a, which performs the actual decryption.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyRaw)),
                 new IvParameterSpec(new byte[8]));
         // With rounds fixed at 1 the loop runs once, for case 0, which fills all five arr slots.
         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  arr[0] = LiteralDecoder.decode("", (byte) 32, 70);
                  arr[1] = TextDecoder.decode("", (byte) 32, 70);
                  arr[2] = StringUnpacker.decode("", (byte) 32, 67);
                  arr[3] = TextDecoder.unpack("", (byte) 32, 68);
                  arr[4] = CharDecoder.decode("", (byte) 32, 67);
                  break;
               case 1:
                  arr[0] = SymbolDecoder.decode("", (byte) 32, 67);
                  arr[1] = TextDecoder.decode("", (byte) 32, 70);
                  arr[2] = StringTable.decode("", (byte) 32, 70);
                  arr[3] = TextVault.decode("", (byte) 32, 65);
                  arr[4] = CipherStrings.decode("", (byte) 32, 70);
                  break;
               case 2:
                  arr[0] = CharDecoder.unpack("", (byte) 32, 68);
                  break;
               case 4:
                  arr[0] = EncodedTexts.decode("", (byte) 32, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged. A checked exception escaping a static
         // initializer still fails class initialization with ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public String toString() {
      // Uses cells 0, 2, 3, 4 and 5, while cell 1 holds the shared bootstrap handle. A null
      // location is printed as "null", and entries uses the list's own toString.
      return stringPart(0, namespacePrefixIndex, namespacePrefixKey ^ namespacePrefixMask) + getNamespace()
              + stringPart(2, labelPrefixIndex, labelPrefixKey) + getLabel()
              + stringPart(3, entriesPrefixIndex, entriesPrefixKey ^ entriesPrefixMask) + getEntries()
              + stringPart(4, locationPrefixIndex, locationPrefixKey ^ locationPrefixMask) + getLocation()
              + stringPart(5, suffixIndex & suffixIndexMask, suffixKey);
   }

   // looked up by name from the bootstrap method
   private static String a(int i, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two fixed constants, and the result, not the argument,
      // becomes the DES key bytes.
      k ^= 0x29L ^ 0x4e97186dd1d6f527L;
      // Caches per index, so a slot is decrypted at most once after it succeeds.
      if (decrypted[i] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception unexpected) {
            // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException.
            throw new RuntimeException(StringDecoderThree.decode("", (byte) 21, 69));
         }
         byte[] keyRaw = new byte[8];
         // Produces the same big-endian byte order as loadStrings. The & 0xFF does not change the
         // byte value.
         keyRaw[0] = (byte) ((k >>> 56) & 0xFF);
         for (int z = 1; z < keyRaw.length; z++) {
            keyRaw[z] = (byte) (((k << (z * Byte.SIZE))>>>56) & 0xFF);
         }
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyRaw)),
                 new IvParameterSpec(new byte[8]));

         // Base64-decodes, decrypts, then reads the bytes as UTF-8. Corrupt data or a wrong key
         // surfaces as BadPaddingException or IllegalBlockSizeException.
         decrypted[i] = new String(cipher.doFinal(Base64.getDecoder().decode(arr[i])), StandardCharsets.UTF_8);
      }
      return decrypted[i];
   }

   /**
    * Because of erasure the cast does nothing at run time, so a checked exception escapes
    * undeclared. The RuntimeException return type lets callers write throw sneakyThrow(...) and
    * satisfy the compiler.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Memo for one cell, holding either a linked value or the LinkageError that linking produced.
    */
   private static final class Linkage {
      /**
       * Six cells: 0 and 2 to 5 hold call sites for toString, and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null means the first stored result wins. The returned entry may be
       * another thread's, so every caller uses the same linkage.
       */
      static Linkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      /**
       * Throws the cached error on every call, so a failed link fails the same way each time
       * instead of retrying.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * args are passed to the bootstrap as-is, and args[2] must be the expected MethodType. A
       * non-CallSite result or a target of another type is rejected. Errors pass through, and
       * anything else is wrapped in BootstrapMethodError.
       */
      static Object createSite(final MethodHandle bootstrap, Object... args) {
         try {
            Object localSite = bootstrap.invokeWithArguments(args);
            if (!(localSite instanceof CallSite)) throw new ClassCastException();

            MethodHandle localTarget = ((CallSite) localSite).getTarget();
            if (!localTarget.type().equals(args[2]))
               throw new WrongMethodTypeException();
            return localSite;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object createConstant(final MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as-is. Otherwise the exception is
       * mapped by type, defaulting to IncompatibleClassChangeError. For example, a
       * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
       * exception.
       */
      static LinkageError toLinkageError(ReflectiveOperationException t) {
         if (t.getCause() instanceof LinkageError) {
            return (LinkageError) t.getCause();
         } else {
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
               e = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
               e = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
               e = new NoSuchFieldError(t.getMessage());
            }
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
         }
      }

      /**
       * Same erasure trick as sneakyThrow, used by stringPart to pass invocation failures through
       * unchanged.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
         throw (T) t;
      }
   }

   // Resolves the call site kept in the given cell and returns the decrypted string
   private static String stringPart(int cell, int index, long key) {
      Linkage site = Linkage.cells.get(cell);
      if (site == null) {
         try {
            MethodHandle BSMH = bootstrapHandle();
            // Linking can fail inside bootstrapHandle or createSite, and either LinkageError is
            // cached below.
            site = Linkage.keep(cell, Linkage.createSite(BSMH, MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError ex) {
            site = Linkage.keep(cell, null, ex);

         }
      }
      try {
         // invokeExact needs the exact type (int, long)String given by siteType. The argument
         // types and the String cast must match it, or WrongMethodTypeException is thrown.
         return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
      } catch (Throwable e) {
         throw Linkage.rethrow(e);
      }
   }
   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches one bootstrap handle shared by every string cell, and a lookup failure is
      // cached as a LinkageError.
      Linkage site = Linkage.cells.get(1);
      if (site == null) {
         try {
            MethodType type = bootstrapType();
            Class<?> owner = EncryptedResource.class;
            MethodHandle BSMH = MethodHandles.lookup().findStatic(owner, "", type);
            site = Linkage.keep(1, BSMH, null);
         } catch (ReflectiveOperationException ex) {
            site = Linkage.keep(1, null, Linkage.toLinkageError(ex));

         } catch (LinkageError e) {
            site = Linkage.keep(1, null, e);
         }
      }
      return (MethodHandle) site.get();
   }

   /**
    * Matches the signature of bootstrap below, which is why findStatic can resolve it.
    */
   private static MethodType bootstrapType() {
      Class<?>[] arguments = {MethodHandles.Lookup.class, String.class,
              MethodType.class};
      return MethodType.methodType(Object.class, arguments);
   }

   /**
    * Also the signature of a, and createSite checks the linked target against it.
    */
   private static MethodType siteType() {
      Class<?>[] arguments = {int.class, long.class};
      return MethodType.methodType(String.class, arguments);
   }
   /**
    * The name parameter only appears in the error message. The found static method is adapted with
    * asType to the requested type, and wrapped in a MutableCallSite.
    */
   private static Object bootstrap(MethodHandles.Lookup caller, String __, MethodType type) {
      try {
         MethodHandle handle = caller.findStatic(EncryptedResource.class,
                 new String(new byte[] {97}, StandardCharsets.UTF_8),
                 MethodType.fromMethodDescriptorString(
                         StringDecoderSix.decode("", (byte) 88, 65),
                         EncryptedResource.class.getClassLoader()));
         MutableCallSite site = new MutableCallSite(handle.asType(type));
         return site;
      } catch (Exception exception) {
         throw new RuntimeException(MessageDecoder.decode("", (byte) 88, 66) + __ + ErrorFactory.decode("", (byte) 88, 69) + type.toString(), exception);
      }
   }
}
