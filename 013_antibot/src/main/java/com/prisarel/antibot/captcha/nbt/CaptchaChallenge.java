/*
 * Provides a tag whose prefix string is stored encrypted in a static table and decrypted on
 * demand. The static initializer sizes the cache and encrypted arrays and then fills the encrypted
 * table. getPrefix calls through a lazily built MutableCallSite. The bootstrap method binds that
 * call site to the static method a, which turns a long salt into an 8-byte DES key, decodes the
 * Base64 entry, decrypts it and caches the text per index. Each linking result or linking error is
 * stored once in an IndyLinkage cell, so later calls reuse the same call site or rethrow the same
 * error.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.TextCodec;
import com.prisarel.antibot.StringVault;
import com.prisarel.antibot.LiteralDecoder;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringTable;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.CharDecoder;

import java.io.DataOutputStream;
import java.io.IOException;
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

final class CaptchaChallenge extends Tag {
   private static String[] cache;
   /**
    * Both halves of this expression are 0, so prefixIndex starts at 0; getPrefix uses it as the
    * table index.
    */
   private static int prefixIndex = (0 >>> 13 | 0 << ~13 + 1) & ~0;
   private static int encryptedSize;
   private static String[] encrypted;
   /**
    * Integer.reverse(-1) is still -1, so masking prefixIndex with it keeps every bit.
    */
   private static int prefixMask = Integer.reverse(-1);
   private static int enabledFlag;
   private static long seed;
   private static int cacheSize;
   private static int typeId;
   /**
    * Salt that getPrefix passes to the decrypt path; a XORs it with two constants to form the DES
    * key.
    */
   private static long prefixKey = Long.reverse(-7666734858667046600L);

   static {
      typeId = Integer.reverse(0);
      // An int shift uses only the low five bits of its distance, so shifting by 64 and by -64 are
      // both shifts by 0, and the flag is 1.
      enabledFlag = (1 >>> 64 | 1 << -64) & ~0;
      // 155 acts as a shift of 27 and -155 as a shift of 5: 2^27 >>> 27 is 1, and 2^27 << 5
      // overflows to 0, so the cache has one slot.
      cacheSize = 134217728 >>> 155 | 134217728 << -155;
      encryptedSize = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;
      // Both arrays must exist before loadStrings runs, because it writes into encrypted and a
      // reads both arrays by the same index.
      cache = new String[cacheSize];
      encrypted = new String[encryptedSize];
      loadStrings();
   }

   @Override
   public boolean isEnabled() {
      return enabledFlag != 0;
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // Adds no output of its own; everything written comes from writeContent.
      writeContent(stream);
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = salt ^ 0x2fL ^ 0x545530e07de8b642L;
      // A null slot means the entry has not been decrypted yet. Only the first call for an index
      // decrypts; later calls return the cached string.
      if (cache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringVault.decode("", (byte) 121, 69));
         }

         byte[] keyBytes = new byte[8];

         // Unpacks the long big-endian: for i = 0 the shifts keep the top byte, and for i = 7 they
         // keep the lowest byte.
         for(int i = 0; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // If decryption throws BadPaddingException or IllegalBlockSizeException, the slot stays
         // null, so the next call tries again.
         cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return cache[index];
   }

   // Fills the table of encrypted strings.
   private static void loadStrings() {
      try {
         byte slot = 0;
         seed = 2059218445694818694L;
         long key = seed ^ 0x545530e07de8b642L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];

         for(int i = 0; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // slot stays 0, so the loop runs once with i = 0, and only the case 0 branch fills
         // encrypted[0].
         for(int i = 0; i < slot + 1; ++i) {
            switch(i) {
            case 0:
               encrypted[slot] = LiteralDecoder.decode("", (byte) 27, 70);
               break;
            case 1:
               encrypted[slot] = CharDecoder.decode("", (byte) 27, 66);
               break;
            case 2:
               encrypted[slot] = StringTable.decode("", (byte) 27, 66);
               break;
            case 3:
            default:
               break;
            case 4:
               encrypted[slot] = ConstantDecoder.decode("", (byte) 27, 70);
            }
         }

      } catch (Throwable host) {
         // Any failure, checked or not, is rethrown unchanged through sneakyThrow and aborts class
         // initialization.
         throw sneakyThrow(host);
      }
   }

   @Override
   public String getPrefix() {
      // The masked index and prefixKey pass through the call site to a as (int, long).
      return invokeDecrypt(prefixIndex & prefixMask, prefixKey);
   }

   @Override
   public int getTypeId() {
      return typeId;
   }

   // Links a call site to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds the static method a using a descriptor from DescriptorDecoder, then adapts it
         // with asType to the type the caller requested.
         return new MutableCallSite(lookup.findStatic(CaptchaChallenge.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 116, 65), CaptchaChallenge.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message carries the requested name and type, and the cause is kept.
         throw new RuntimeException(MessageDecoder.decode("", (byte) 116, 69) + name + TextCodec.decode("", (byte) 116, 68) + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable host) throws T {
      // Generic erasure makes this cast unchecked, so a checked Throwable escapes without being
      // declared.
      throw (T) host;
   }

   private static String invokeDecrypt(int index, long salt) {
      // Cell 0 holds the linked call site, so linking happens at most once.
      IndyLinkage linked = IndyLinkage.cells.get(0);
      if (linked == null) {
         try {
            // If linking throws a LinkageError, that error is stored, so every later call rethrows
            // it instead of linking again.
            linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly (int, long)String, which is the type IndyLinkage.site checked
         // against the call site's target.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap method handle in the same way as cell 0.
      IndyLinkage linked = IndyLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaChallenge.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are converted to LinkageError so that they fit the cell.
            linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // A lazily linked call site or handle, or the error raised while linking it.
   private static final class IndyLinkage {
      /**
       * Index 0 holds the call site and index 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only into an empty cell, so the first stored result wins a race,
         // and every caller returns the stored entry rather than its own.
         cells.compareAndSet(cell, null, new IndyLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // The same cached error instance is thrown on every call.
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
         if (thrown.getCause() instanceof LinkageError) {
            // A LinkageError cause is returned as is.
            return (LinkageError)thrown.getCause();
         } else {
            // The default is IncompatibleClassChangeError. Each later check replaces it, and since
            // the exception types are unrelated, at most one check applies.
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

            // The cause is the underlying cause if there is one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable host) throws T {
         // Same unchecked rethrow as sneakyThrow; invokeDecrypt uses it to let call-site failures
         // escape unchanged.
         throw (T) host;
      }
   }
}
