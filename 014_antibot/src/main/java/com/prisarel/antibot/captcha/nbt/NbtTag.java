/*
 * Reads and writes tags in a binary stream that begins each tag with a one-byte type id. readTag
 * picks a subclass reader for ids 1 to 12, and readPayload skips a payload of each id without
 * building it. For id 0 or an unknown id, readTag builds a CaptchaMessage from a string table.
 * That table is filled in the static initializer, and each entry is decrypted and cached on first
 * use. The call reaches the decrypting method through a call site that is linked once and stored
 * in Linkage's two atomic cells.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.Descriptor;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.ByteStringTool;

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

public abstract class NbtTag extends NbtTag2 {
   private static int siteIndex;
   private static int intSize;
   private static int indexMask;
   private static int byteSize;
   private static int shortSize;
   /**
    * Cache of decrypted text, with the same indexes as encryptedStrings; a null slot means that
    * entry is not decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int floatSize;
   private static long payloadKey;
   private static int stringCount;
   private static int encryptedCount;
   private static long stringKey;
   private static String[] encryptedStrings;
   private static int longSize;
   private static int doubleSize;

   // Bootstrap for the string call site: links to the static method named "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the MethodType the caller asked for, so
         // Linkage.site's later check on the target type can pass.
         MutableCallSite site = new MutableCallSite(lookup.findStatic(NbtTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder08.decode("", (byte)10, 69), NbtTag.class.getClassLoader())).asType(type));
         return site;
      } catch (Exception e) {
         // The failure message carries the requested name and type, and the original exception is
         // kept as the cause.
         throw new RuntimeException(StringDecoder10.decode("", (byte)10, 65) + name + StringDecoder15.decode("", (byte)10, 65) + type.toString(), e);
      }
   }

   /**
    * write2 writes this value as one byte, so only the low 8 bits reach the stream.
    */
   public abstract int getId();

   /**
    * Writes only the type id; the stream gets nothing after it here.
    */
   public void write2(DataOutputStream stream) throws IOException {
      stream.writeByte(this.getId());
   }

   private static void initStrings2() {
      try {
         stringKey = -2305702054483977985L;
         long key = stringKey ^ 0x8d9f3139d39c783fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // Splits the long into 8 bytes, most significant first. Byte i is taken by shifting left
         // i*8 bits and then right 56.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int index = 0; index < count; ++index) {
            switch(index) {
            case 0:
               encryptedStrings[0] = StringDecoder14.decode("", (byte)0, 65);
               break;
            case 1:
               encryptedStrings[0] = ByteStringTool.decode("", (byte)0, 68);
               break;
            case 2:
               encryptedStrings[0] = ErrorMessages.decode("", (byte)0, 65);
               break;
            case 4:
               encryptedStrings[0] = StringDecoder12.decode("", (byte)0, 65);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets a checked exception escape unwrapped, so the failure surfaces during class
         // initialization.
         throw rethrow(thrown);
      }
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return this.copy();
   }

   public NbtTag copy() throws CloneNotSupportedException {
      return (NbtTag)super.clone();
   }

   /**
    * Dispatches on the type byte to each tag class's static read. The caller must already have
    * read the type byte, and the stream must be positioned at the payload.
    */
   public static NbtTag readTag(byte type, DataInputStream stream) {
      switch(type) {
      case 0:
      default:
         // With siteIndex 0 and indexMask -1, the index is 0 & -1 = 0. The cached string at index
         // 0 is joined with the numeric type, for example type 13 appends "13".
         return new CaptchaMessage(invokeSite(siteIndex & indexMask, payloadKey) + type);
      case 1:
         return ListenerRegistrar.read(stream);
      case 2:
         return ShortTag.read(stream);
      case 3:
         return SelectableCaptcha.read(stream);
      case 4:
         return LongTag.read(stream);
      case 5:
         return FloatCaptcha.read(stream);
      case 6:
         return DoubleTag.read(stream);
      case 7:
         return ByteArrayTag.read(stream);
      case 8:
         return TextCaptcha.read(stream);
      case 9:
         return ListTag.read(stream);
      case 10:
         return ListTag2.read(stream);
      case 11:
         return CaptchaIntArray.read(stream);
      case 12:
         return LongArrayBlob.read(stream);
      }
   }

   /**
    * Advances the stream past one payload of the given type without building a tag. Types 1 to 6
    * skip a fixed byte count, and types 7 to 12 hand off to each class's own skip. Type 0 or an
    * unknown type skips nothing.
    */
   static void readPayload(byte type, DataInputStream stream) {
      // An IOException ends the skip quietly, so the caller cannot tell how far the stream moved.
      try {
         switch(type) {
         case 1:
            stream.skipBytes(byteSize);
            break;
         case 2:
            stream.skipBytes(shortSize);
            break;
         case 3:
            stream.skipBytes(intSize);
            break;
         case 4:
            stream.skipBytes(longSize);
            break;
         case 5:
            stream.skipBytes(floatSize);
            break;
         case 6:
            stream.skipBytes(doubleSize);
            break;
         case 7:
            ByteArrayTag.skip(stream);
            break;
         case 8:
            TextCaptcha.skip(stream);
            break;
         case 9:
            ListTag.skip(stream);
            break;
         case 10:
            ListTag2.skip(stream);
            break;
         case 11:
            CaptchaIntArray.skip(stream);
            break;
         case 12:
            LongArrayBlob.skip(stream);
         }
      } catch (IOException e) {
      }

   }

   static {
      // Integer.reverse mirrors the bit order. Integer.MIN_VALUE (bit 31) becomes 1, bit 30
      // becomes 2, bit 29 becomes 4 and bit 28 becomes 8.
      siteIndex = Integer.reverse(0);
      // Java masks int shift distances to 5 bits. So 164 acts as 4 and -164 as 28, which gives
      // 0x0FFFFFFF | 0xF0000000 = -1.
      indexMask = -1 >>> 164 | -1 << -164;
      byteSize = Integer.reverse(Integer.MIN_VALUE);
      shortSize = Integer.reverse(1073741824);
      intSize = Integer.reverse(536870912);
      // 135 acts as 7 and -135 as 25: 1024 >>> 7 = 8, and 1024 << 25 overflows to 0, so longSize
      // is 8. floatSize works the same way: 512 >>> 7 = 4.
      longSize = 1024 >>> 135 | 1024 << -135;
      floatSize = (512 >>> 71 | 512 << -71) & ~0;
      doubleSize = Integer.reverse(268435456);
      payloadKey = Long.reverse(-2082887162499366905L);
      stringCount = Integer.reverse(Integer.MIN_VALUE);
      encryptedCount = Integer.reverse(Integer.MIN_VALUE);
      // Both arrays must exist before initStrings2 runs, because it writes into encryptedStrings.
      // Each array is sized to 1 here.
      decryptedStrings = new String[stringCount];
      encryptedStrings = new String[encryptedCount];
      initStrings2();
   }

   // Decrypts and caches the string at the given index; looked up by name from bootstrap
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two constants before it is split into key bytes. A
      // different key passed in gives a different decryption key.
      long derivedKey = key ^ 0x38L ^ 0x8d9f3139d39c783fL;
      // Only the first call for an index decrypts; later calls return the cached String.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(Descriptor.decode("", (byte)123, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 decoding comes first, then decryption, then the UTF-8 bytes become the cached
         // text.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Generic erasure lets a checked Throwable be thrown without being declared. The
    * RuntimeException return type lets callers write "throw rethrow(t)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Resolves the string call site lazily and invokes it
   private static String invokeSite(int index, long key) {
      // Cell 0 holds the linked call site. It is built on first use, and a LinkageError from that
      // attempt is kept in the cell too.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be (int, long) String exactly, which matches
         // siteType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle for the bootstrap method. A reflective failure is turned into a
    * LinkageError, so get() throws the same error on every later call.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NbtTag.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError met while linking. Each cell is set at most
    * once.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first result stored. A thread that loses the race gets the
       * winner's value back from cells.get.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A failed link throws its stored error on every call rather than trying to link again.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
       * arguments[2]. Errors pass through unchanged, and any other Throwable is wrapped in
       * BootstrapMethodError.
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
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Needs a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters. The result is passed through an identity handle of the class in arguments[2],
       * which checks its type.
       */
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

      /**
       * Maps a reflective exception to the matching LinkageError subtype, for example
       * NoSuchMethodException to NoSuchMethodError. A cause that is already a LinkageError is
       * returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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

            // The inner cause is used when there is one; otherwise the reflective exception itself
            // becomes the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as NbtTag.rethrow. invokeSite uses it so any Throwable from the
       * target reaches callers unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
