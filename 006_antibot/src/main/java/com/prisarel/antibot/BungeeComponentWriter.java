/*
 * Turns legacy-formatted chat text into Minecraft component JSON using the Gson instance read
 * reflectively from ComponentSerializer, and writes it to a Netty buffer as a string or, for parts
 * at or above NBT_TEXT, as an NBT tag. The static initializer runs loadEncrypted first and then
 * fetches that Gson. A missing field or failed access aborts class loading with a message built
 * from decrypted text. The pieces of that message come from decryptSite0 to decryptSite3. Each of
 * these lazily links a call site through bootstrap to a(int, long), keeping the bootstrap handle
 * and every linked site in CallSiteCell.cells, and a decrypts entries of encrypted into the
 * decrypted cache.
 */
package com.prisarel.antibot;

import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeeComponentWriter implements ComponentWriter {
   /**
    * Integer.reverse moves bit 29 to bit 2, so this is 4, matching the four slots loadEncrypted
    * fills.
    */
   private static int encryptedCount = Integer.reverse(536870912);
   /**
    * Shift counts are taken mod 32, so this rotates 512 right by 7 (167 mod 32 = 7, -167 mod 32 =
    * 25): 512 >>> 7 = 4 and 512 << 25 overflows to 0, giving 4 cache slots, one per entry of
    * encrypted.
    */
   private static int cacheSize = 512 >>> 167 | 512 << -167;
   /**
    * Evaluates to 0 and is passed as the index argument of ReflectionHelper.findFieldAt.
    */
   private static int gsonFieldIndex = 0 >>> 143 | 0 << -143;
   /**
    * Reverse of 0 is 0, the slot for the prefix of the missing-field message.
    */
   private static int missingPrefixIndex = Integer.reverse(0);
   /**
    * Both missing-message key pairs hold the same constants, so the prefix and suffix are
    * decrypted with the same key, which the static initializer forms by XOR of key and mask.
    */
   private static long missingPrefixKey = Long.reverse(-149639345719134163L);
   private static long missingPrefixMask = Long.reverse(5908722711110090752L);
   /**
    * Reversing Integer.MIN_VALUE moves bit 31 to bit 0, giving slot 1.
    */
   private static int missingSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
   private static long missingSuffixKey = Long.reverse(-149639345719134163L);
   private static long missingSuffixMask = Long.reverse(5908722711110090752L);
   /**
    * Rotates 2^28 right by 27 (187 mod 32), giving 2; the mask below rotates -1, which stays -1,
    * so the AND keeps 2.
    */
   private static int accessPrefixIndex = (268435456 >>> 187 | 268435456 << ~187 + 1) & ~0;
   private static int accessPrefixMask = (-1 >>> 121 | -1 << ~121 + 1) & ~0;
   private static long accessPrefixKey = Long.reverse(-5770131680677513171L);
   /**
    * Reversing 0xC0000000 sets bits 0 and 1, giving 3; the mask is reverse(-1) = -1, so the AND
    * keeps 3.
    */
   private static int accessSuffixIndex = Integer.reverse(-1073741824);
   private static int accessSuffixMask = Integer.reverse(-1);
   private static long accessSuffixKey = Long.reverse(-5770131680677513171L);
   /**
    * A null slot means that entry has not been decrypted yet.
    */
   private static String[] decrypted = new String[cacheSize];
   /**
    * Holds Base64 text that a decodes before decrypting.
    */
   private static String[] encrypted = new String[encryptedCount];
   /**
    * Assigned once in the static initializer; both write methods depend on it.
    */
   private static final Gson gson;
   private static long keySeed = -5468285241867487297L;

   // Fills the table of encrypted strings; only the first branch of the switch runs.
   private static void loadEncrypted() {
      try {
         long key = keySeed ^ 0xf822cc68376c7dc2L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         byte passes = 1;
         int pass = 0;

         while(true) {
            if (pass >= passes) {
               return;
            }

            switch (pass) {
               case 0:
                  encrypted[0] = DecoderSix.decode("", (byte)109, 67);
                  encrypted[1] = CipherStringsOne.decode("", (byte)109, 65);
                  encrypted[2] = DecoderTen.decode("", (byte)109, 68);
                  encrypted[3] = DecoderTen.decode("", (byte)109, 68);
                  break;
               case 1:
                  encrypted[0] = StringUnscrambler.decode("", (byte)109, 68);
                  encrypted[1] = CipherStringsOne.decode("", (byte)109, 65);
                  encrypted[2] = StringDeobfuscator.decode("", (byte)109, 65);
                  encrypted[3] = DecoderEight.decode("", (byte)109, 70);
                  break;
               case 2:
                  encrypted[0] = DecoderSix.decipher("", (byte)109, 68);
                  break;
               case 4:
                  encrypted[0] = DecoderSeven.decode("", (byte)109, 68);
            }

            ++pass;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Folds 74 and the fixed constant into the caller's key; the same constant is XORed into
      // keySeed in loadEncrypted.
      long derivedKey = key ^ 74L ^ 0xf822cc68376c7dc2L;
      // Later calls for a filled slot return the cached string without building a cipher.
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Turns a failed cipher or key factory lookup into an unchecked exception, since the
            // throws clause covers only key and padding errors.
            throw new RuntimeException(TextDecryptor.decode("", (byte)106, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         // Splits the 64-bit key into eight bytes, most significant first: a key of
         // 0x0102030405060708 yields bytes 1 through 8 in order.
         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(derivedKey << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   @Override
   public void writeString(ByteBuf buf, CaptchaPart part, String text) {
      // fromLegacyText parses section-sign formatting codes into components, which the new
      // TextComponent holds as its extras.
      TextComponent component = new TextComponent(TextComponent.fromLegacyText(text));
      // The part argument is ignored here, so output is always a JSON string.
      VarIntWriter.writeString(buf, gson.toJson(component));
   }

   // Links the string decryption call sites to a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Resolves the target by name from this class, adapts it with asType to the type the site
         // requests, and wraps it in a MutableCallSite whose target the decryptSite methods read
         // on each call.
         return new MutableCallSite(lookup.findStatic(BungeeComponentWriter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderTen.decipher("", (byte)50, 65), BungeeComponentWriter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message carries the requested name and type so a failed link can be traced to its
         // site.
         throw new RuntimeException(TextDecoder.decode("", (byte)50, 67) + name + CipherStringsOne.decipher("", (byte)50, 68) + type.toString(), e);
      }
   }

   @Override
   public void encode(ByteBuf buf, CaptchaPart part, String text) {
      TextComponent component = new TextComponent(TextComponent.fromLegacyText(text));
      // At or above NBT_TEXT the component goes out as an NBT tag built from its JSON tree, with
      // null passed as the tag name; below that it goes out as a JSON string, as in writeString.
      if (part.isAtLeast(CaptchaPart.NBT_TEXT)) {
         VarIntWriter.writeNamedTag(buf, JsonNbtCodec.fromJson(gson.toJsonTree(component)), null);
      } else {
         VarIntWriter.writeString(buf, gson.toJson(component));
      }
   }

   static {
      // Must run before any decryption, since a reads the encrypted table this fills.
      loadEncrypted();
      Field field = ReflectionHelper.findFieldAt(ComponentSerializer.class, Gson.class, gsonFieldIndex);
      if (field == null) {
         // An exception thrown here fails class initialization, so every later use of this class
         // fails as well.
         throw new RuntimeException(decryptSite0(BungeeComponentWriter.missingPrefixIndex, BungeeComponentWriter.missingPrefixKey ^ BungeeComponentWriter.missingPrefixMask) + ComponentSerializer.class.getCanonicalName() + decryptSite1(BungeeComponentWriter.missingSuffixIndex, BungeeComponentWriter.missingSuffixKey ^ BungeeComponentWriter.missingSuffixMask));
      } else {
         try {
            // A null receiver reads a static field.
            gson = (Gson)field.get((Object)null);
         } catch (IllegalAccessException e) {
            throw new RuntimeException(decryptSite2(BungeeComponentWriter.accessPrefixIndex & BungeeComponentWriter.accessPrefixMask, BungeeComponentWriter.accessPrefixKey) + ComponentSerializer.class.getCanonicalName() + decryptSite3(BungeeComponentWriter.accessSuffixIndex & BungeeComponentWriter.accessSuffixMask, BungeeComponentWriter.accessSuffixKey), e);
         }
      }
   }

   /**
    * Erasure makes the cast to T a no-op, so any Throwable, checked or not, escapes without a
    * throws clause; the RuntimeException return type lets callers write throw rethrow(x) so the
    * compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decryptSite0(int index, long key) {
      // Links on first use in slot 0 of CallSiteCell.cells, then calls the site's current target
      // with the index and key.
      CallSiteCell cell = (CallSiteCell)CallSiteCell.cells.get(0);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            // A linkage failure is stored in the slot, so every later call rethrows it instead of
            // retrying.
            cell = CallSiteCell.keep(0, (Object)null, error);
         }
      }

      MethodHandle target = ((CallSite)cell.get()).getTarget();

      try {
         // invokeExact needs exactly (int, long)String, which site checked against the target type
         // when linking.
         return (String)target.invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, unchanged.
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Keeps the handle of the static method with bootstrap's signature in slot 1, shared by all
    * four decryptSite methods.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCell cell = (CallSiteCell)CallSiteCell.cells.get(1);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(BungeeComponentWriter.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // Converts reflective failures to the matching LinkageError so they are stored and
            // rethrown like other link errors.
            cell = CallSiteCell.keep(1, (Object)null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Builds (Lookup, String, MethodType)Object, the signature bootstrap has.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      MethodType type = MethodType.methodType(Object.class, parameters);
      return type;
   }

   /**
    * Builds (int, long)String, the signature of a and of every decryptSite target.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[2];
      parameters[0] = int.class;
      parameters[1] = long.class;
      MethodType type = MethodType.methodType(String.class, parameters);
      return type;
   }

   /**
    * Works like decryptSite0 but caches in slot 2; decryptSite2 and decryptSite3 use slots 3 and
    * 4.
    */
   private static String decryptSite1(int index, long key) {
      CallSiteCell cell = (CallSiteCell)CallSiteCell.cells.get(2);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(2, (Object)null, error);
         }
      }

      MethodHandle target = ((CallSite)cell.get()).getTarget();

      try {
         return (String)target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long key) {
      CallSiteCell cell = (CallSiteCell)CallSiteCell.cells.get(3);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(3, (Object)null, error);
         }
      }

      MethodHandle target = ((CallSite)cell.get()).getTarget();

      try {
         return (String)target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static String decryptSite3(int index, long key) {
      CallSiteCell cell = (CallSiteCell)CallSiteCell.cells.get(4);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(4, (Object)null, error);
         }
      }

      MethodHandle target = ((CallSite)cell.get()).getTarget();

      try {
         return (String)target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it; slots 0, 2, 3 and 4
    * of cells serve the decrypt sites and slot 1 the bootstrap handle.
    */
   private static final class CallSiteCell {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first cell stored, and a thread that loses the race returns the
         // winner's cell, so all callers share one result.
         cells.compareAndSet(cell, (Object)null, new CallSiteCell(value, error));
         return (CallSiteCell)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // Rethrows the stored failure on every call.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are lookup, name and type, so arguments[2] is the MethodType the produced
       * site must match.
       */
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
            // Errors pass through as they are; any other Throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         byte minParameters = 2;
         Class lookupClass = MethodHandles.Lookup.class;

         try {
            if (bootstrap.type().parameterCount() < minParameters || bootstrap.type().parameterType(0) != lookupClass) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
       * that exception; a cause that is already a LinkageError is returned as it is.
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

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * Same sneaky rethrow as the outer class's rethrow, used for failures from call site
       * targets.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
