/*
 * Models a captcha rating as a single float level, written and read as four big-endian bytes and
 * exposed through the CaptchaPacket2 accessors. Its display texts (describe, title, getTypeName
 * and the read-error prefix) are not kept in plain form. Each accessor passes a slot index and a
 * key to a lazily linked call site whose target is the static decrypt method a, which DES-decrypts
 * a Base64 entry of encodedTable (filled by initTables during class initialization) and caches the
 * result per slot in decodedCache. CallSiteLinker stores each linked handle or linkage failure in
 * a five-cell array, and each cell keeps the first result stored.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.DetailMessageDecoder;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.FieldNameStrings;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.DebugTextDecoder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ActionStrings;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.BootstrapErrorPrefix;

import java.io.DataInputStream;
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

public class CaptchaRating extends CaptchaPacket2 {
   /**
    * Immutable payload; equals, hashCode, write and every float accessor read only this value.
    */
   public final float level;
   /**
    * Each low/high long pair is XORed at the call site to form the key passed to a, so neither
    * field alone is the key.
    */
   private static long seedHigh;
   private static int cacheSize4;
   /**
    * Initialized in the field declaration, so it is set before the static block runs.
    */
   private static int sliceSlot = Integer.reverse(0);
   private static int slotBase;
   /**
    * keyOne and keyTwo also get their values from field initializers, ahead of the static block,
    * because readErrorPrefix may need them.
    */
   private static long keyOne = Long.reverse(-1990206499893702322L);
   private static int labelSlot;
   private static long nameKeyLow;
   private static int equalBits;
   private static long labelKeyLow;
   private static int notEqualBits;
   private static long nameKeyHigh;
   /**
    * Per-slot cache of decrypted strings; a null entry means the slot has not been decrypted yet.
    */
   private static String[] decodedCache;
   private static long seedLow;
   private static long labelKeyHigh;
   private static int priorityValue;
   private static int encodedSize;
   private static long cipherSeed3;
   private static long keyTwo = Long.reverse(3026418949592973312L);
   /**
    * Base64 ciphertexts indexed by slot; initTables writes them and a reads them.
    */
   private static String[] encodedTable;
   private static int nameSlot;

   /**
    * Generic erasure turns the cast into a no-op, so a checked Throwable is rethrown unchanged
    * without being declared. The RuntimeException return type lets callers write "throw
    * rethrowUnchecked(t)" so the compiler treats the path as ending.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Uses call-site cell 3. The first call links the site and caches either the site or the
    * LinkageError; later calls reuse that cell. invokeExact needs the exact (int, long)String
    * shape, which decryptType supplies.
    */
   private static String typeNameText(int slot, long key) {
      try {
         CallSiteLinker linked = CaptchaRating.CallSiteLinker.cells.get(3);
         if (linked == null) {
            try {
               linked = CaptchaRating.CallSiteLinker.keep(3, CaptchaRating.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CaptchaRating.CallSiteLinker.keep(3, null, error);
            }
         }

         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         // Any Throwable, including a cached LinkageError rethrown by get, propagates unchanged.
         throw CaptchaRating.CallSiteLinker.pass(thrown);
      }
   }

   @Override
   public String describe() {
      // Decrypted prefix text followed by the float level, which string concatenation converts
      // with Float.toString.
      return valuePrefix(slotBase, seedLow ^ seedHigh) + this.getLevel();
   }

   public float getLevel() {
      return this.level;
   }

   @Override
   public float getFloatValue() {
      return this.getLevel();
   }

   @Override
   public int getType() {
      return priorityValue;
   }

   /**
    * Ignores its argument and always returns the unscaled level.
    */
   @Override
   public float scaled(float args) {
      return this.getLevel();
   }

   public CaptchaRating(float level) {
      this.level = level;
   }

   public String title() {
      return titleText(nameSlot, nameKeyLow ^ nameKeyHigh);
   }

   @Override
   public void write(DataOutputStream out) throws IOException {
      // Writes the four bytes of Float.floatToIntBits in big-endian order, the same layout
      // readFrom reads back.
      out.writeFloat(this.getLevel());
   }

   /**
    * Does not throw on a short or failed read: an IOException becomes an EncryptedText holding a
    * decrypted prefix plus the exception message.
    */
   public static CaptchaPacket2 readFrom(DataInputStream in) {
      try {
         return new CaptchaRating(in.readFloat());
      } catch (IOException e) {
         return new EncryptedText(readErrorPrefix(sliceSlot, keyOne ^ keyTwo) + e.getMessage());
      }
   }

   @Override
   public boolean equals(Object other) {
      // For the same instance, or another CaptchaRating with an equal level (compared with ==),
      // returns the low bit of equalBits. Otherwise it returns the low bit of notEqualBits.
      // Because a NaN level is never == itself, two separate NaN ratings take the second branch.
      return this != other && (!(other instanceof CaptchaRating) || ((CaptchaRating)other).level != this.level) ? (notEqualBits & 1) != 0 : (equalBits & 1) != 0;
   }

   @Override
   public int hashCode() {
      // Uses the raw bit pattern, so ratings whose level bits are identical hash alike.
      return Float.floatToRawIntBits(this.level);
   }

   /**
    * Runs from the static block after encodedTable is allocated. That array must already hold at
    * least four entries or the writes below throw.
    */
   private static void initTables() {
      try {
         cipherSeed3 = 8253290545048880679L;
         // Both this method and a build the DES key from a long in the same way; only the XOR that
         // forms the long differs.
         long seed = cipherSeed3 ^ 0xb46d39041de98faL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         // Splits the long into eight big-endian bytes. For example, 0x0102030405060708 gives the
         // bytes 01, 02 and so on up to 08. Each shift moves byte i to the top, and >>> 56 brings
         // it down.
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, with a fixed eight-byte IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int count = 1;

         // With count at 1 the loop runs once, at index 0, so the first case fills entries 0 to 3.
         for(int index = 0; index < count; ++index) {
            switch(index) {
            case 0:
               encodedTable[0] = DebugTextDecoder.F("", (byte)18, 70);
               encodedTable[1] = StringDecoder14.B("", (byte)18, 66);
               encodedTable[2] = DebugTextDecoder.D("", (byte)18, 68);
               encodedTable[3] = CipherErrorMessages.E("", (byte)18, 69);
               break;
            case 1:
               encodedTable[0] = FieldNameStrings.D("", (byte)18, 68);
               encodedTable[1] = ErrorMessageDecoder.D("", (byte)18, 68);
               encodedTable[2] = BootstrapErrorPrefix.E("", (byte)18, 69);
               encodedTable[3] = ActionStrings.B("", (byte)18, 66);
               break;
            case 2:
               encodedTable[0] = FieldNameStrings.B("", (byte)18, 66);
               break;
            case 4:
               encodedTable[0] = DetailMessageDecoder.D("", (byte)18, 68);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   // Decrypts and caches the string in the given slot; found by name from bootstrap.
   private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two constants before it becomes the eight DES key bytes, so
      // the same slot decrypts correctly only with its matching key.
      long seed = key ^ 0x54L ^ 0xb46d39041de98faL;
      // On a cache hit, the cipher work is skipped entirely.
      if (decodedCache[slot] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(FieldNameStrings.A("", (byte)40, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the table entry, decrypts it, and stores the UTF-8 text so later calls
         // for this slot return the cached string.
         decodedCache[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[slot])), StandardCharsets.UTF_8);
      }

      return decodedCache[slot];
   }

   @Override
   public String getTypeName() {
      return typeNameText(labelSlot, labelKeyLow ^ labelKeyHigh);
   }

   private static String readErrorPrefix(int slot, long key) {
      try {
         // Cell 2 is reserved for this accessor; the same lazy link-and-cache pattern as in
         // typeNameText applies.
         CallSiteLinker linked = CaptchaRating.CallSiteLinker.cells.get(2);
         if (linked == null) {
            try {
               linked = CaptchaRating.CallSiteLinker.keep(2, CaptchaRating.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CaptchaRating.CallSiteLinker.keep(2, null, error);
            }
         }

         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CaptchaRating.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Resolves the static decrypt method by name and descriptor, then adapts it with asType to the
    * requested type. The result is wrapped in a MutableCallSite. Any lookup failure becomes a
    * RuntimeException whose message includes the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup caller, String method, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(CaptchaRating.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder04.B("", (byte)67, 66), CaptchaRating.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorMessages.F("", (byte)67, 70) + method + StringDecoder10.E("", (byte)67, 69) + type.toString(), e);
      }
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 1 caches the handle for bootstrap, shared by all four accessors. A
    * ReflectiveOperationException is converted to the matching LinkageError through failure and
    * cached, so every later call throws that same error from get.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CaptchaRating.CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CaptchaRating.CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CaptchaRating.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CaptchaRating.CallSiteLinker.keep(1, null, CaptchaRating.CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CaptchaRating.CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   static {
      // Shift distances on an int are taken mod 32, so the pair of shifts acts as a rotation. The
      // & ~0 leaves the value unchanged.
      slotBase = (16384 >>> 78 | 16384 << -78) & ~0;
      seedLow = Long.reverse(-1990206499893702322L);
      seedHigh = Long.reverse(3026418949592973312L);
      nameSlot = Integer.reverse(1073741824);
      nameKeyLow = Long.reverse(-1990206499893702322L);
      nameKeyHigh = Long.reverse(3026418949592973312L);
      labelSlot = Integer.reverse(-1073741824);
      labelKeyLow = Long.reverse(-1990206499893702322L);
      labelKeyHigh = Long.reverse(3026418949592973312L);
      priorityValue = (81920 >>> 142 | 81920 << -142) & ~0;
      equalBits = Integer.reverse(Integer.MIN_VALUE);
      notEqualBits = Integer.reverse(0);
      cacheSize4 = Integer.MIN_VALUE >>> 61 | Integer.MIN_VALUE << ~61 + 1;
      encodedSize = Integer.reverse(536870912);
      // Arrays are allocated before initTables runs, because it writes into encodedTable.
      decodedCache = new String[cacheSize4];
      encodedTable = new String[encodedSize];
      initTables();
   }

   /**
    * Call-site type (int, long)String. site checks the linked target against it, and invokeExact
    * in the accessors depends on it.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String titleText(int slot, long key) {
      try {
         // Cell 4 belongs to titleText and cell 0 to valuePrefix; each accessor owns a separate
         // cell.
         CallSiteLinker linked = CaptchaRating.CallSiteLinker.cells.get(4);
         if (linked == null) {
            try {
               linked = CaptchaRating.CallSiteLinker.keep(4, CaptchaRating.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CaptchaRating.CallSiteLinker.keep(4, null, error);
            }
         }

         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CaptchaRating.CallSiteLinker.pass(thrown);
      }
   }

   private static String valuePrefix(int slot, long key) {
      try {
         CallSiteLinker linked = CaptchaRating.CallSiteLinker.cells.get(0);
         if (linked == null) {
            try {
               linked = CaptchaRating.CallSiteLinker.keep(0, CaptchaRating.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
               linked = CaptchaRating.CallSiteLinker.keep(0, null, error);
            }
         }

         return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw CaptchaRating.CallSiteLinker.pass(thrown);
      }
   }

   private static final class CallSiteLinker {
      /**
       * Five cells: 0 valuePrefix, 1 the bootstrap handle, 2 readErrorPrefix, 3 typeNameText, 4
       * titleText.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell. The method then returns whatever the cell
       * holds, so racing threads all use the first stored result.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every use instead of retrying the link.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap handle with (lookup, name, type). The result must be a CallSite
       * whose target type equals args[2]. Errors pass through as they are, and any other Throwable
       * is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Requires a bootstrap handle with at least two parameters whose first is a Lookup.
            // The result is then passed through an identity handle of the class in args[2], which
            // converts it to that type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError. A cause that is already a
       * LinkageError is returned as is. Otherwise the default is IncompatibleClassChangeError,
       * replaced by the error that matches the exception's kind.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
         if (cause instanceof IllegalAccessException) {
            error = new IllegalAccessError(cause.getMessage());
         }

         if (cause instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(cause.getMessage());
         }

         if (cause instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(cause.getMessage());
         }

         // The new error's cause is the underlying cause when there is one, otherwise the
         // reflective exception itself.
         error.initCause(cause.getCause() == null ? cause : cause.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, used by the accessors' catch blocks.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
