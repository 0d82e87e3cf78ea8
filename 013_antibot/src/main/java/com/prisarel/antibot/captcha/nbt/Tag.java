/*
 * Reads, skips and writes the type-tagged values of a tag tree. Each concrete tag reports a
 * one-byte type id. readTag and skipPayload switch on that id (1 to 12) and hand the stream to the
 * matching tag class, and writeTypeId emits the id. For an unknown id, readTag returns an
 * EncryptedStringHolder whose text comes from a string table that the static initializer prepares.
 * linkDecrypt then links a MutableCallSite through bootstrap to method a on first use, and
 * CallSiteLinker keeps the linked objects, or a linkage failure, in a shared two-slot array so
 * that later calls reuse them.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderEpsilon;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderH2;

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

/**
 * Base of every tag type, plus the static machinery behind the message used for unknown type ids.
 */
public abstract class Tag extends CaptchaCode2 {
   private static int zero = Integer.reverse(0);
   /**
    * Seed passed to linkDecrypt together with zero, and from there into a as its second argument.
    */
   private static long seed = Long.reverse(-7802868262462301493L);
   private static int byteSize;
   private static int shortSize;
   private static int intSize;
   private static int longSize;
   private static int floatSize;
   private static int doubleSize;
   private static int fullMask;
   /**
    * Set only by initStrings and used there to derive the key that initializes the cipher.
    */
   private static long key;
   /**
    * Base64 ciphertexts indexed by the same index that a receives; entry 0 is filled by
    * initStrings.
    */
   private static String[] encryptedStrings;
   private static int decryptedCount;
   private static int encryptedCount;
   /**
    * Lazily filled cache, so each entry is decrypted at most once and then returned directly.
    */
   private static String[] decryptedStrings;

   static {
      // The sizes and both array lengths must be assigned before initStrings runs, because
      // initStrings writes into encryptedStrings.
      byteSize = Integer.reverse(Integer.MIN_VALUE);
      shortSize = 1 >>> 159 | 1 << -159;
      intSize = 268435456 >>> -38 | 268435456 << -38;
      longSize = Integer.reverse(268435456);
      floatSize = (33554432 >>> 87 | 33554432 << -87) & -1;
      doubleSize = (4194304 >>> 51 | 4194304 << -51) & -1;
      fullMask = (-1 >>> 6 | -1 << -6) & -1;
      decryptedCount = (2 >>> 161 | 2 << -161) & -1;
      encryptedCount = 256 >>> 168 | 256 << -168;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   /**
    * Advances the stream past one payload without building a tag. Ids 1 to 6 skip a fixed byte
    * count taken from the static size fields, ids 7 to 12 delegate to the variable-length readers,
    * and any other id skips nothing.
    */
   static void skipPayload(byte typeId, DataInputStream input) {
      try {
         switch (typeId) {
            case 1:
               input.skipBytes(byteSize);
               break;
            case 2:
               input.skipBytes(shortSize);
               break;
            case 3:
               input.skipBytes(intSize);
               break;
            case 4:
               input.skipBytes(longSize);
               break;
            case 5:
               input.skipBytes(floatSize);
               break;
            case 6:
               input.skipBytes(doubleSize);
               break;
            case 7:
               // The variable-length kinds carry their own length or nesting, so only their class
               // knows how far to move.
               CaptchaBytes.skipPayload(input);
               break;
            case 8:
               StringTag.skipField(input);
               break;
            case 9:
               ListTag.skipEntries(input);
               break;
            case 10:
               CompoundTag.readEntries(input);
               break;
            case 11:
               IntArrayTag.skipPayload(input);
               break;
            case 12:
               LongArrayBlock.skipLongs(input);
         }
      } catch (IOException e) {
      }
   }

   /**
    * Builds a tag for the given id by delegating to that id's read method, which consumes the
    * payload from the stream.
    */
   public static Tag readTag(byte typeId, DataInputStream input) {
      switch (typeId) {
         case 1:
            return CaptchaType.readFrom(input);
         case 2:
            return CaptchaMode.readFrom(input);
         case 3:
            return CaptchaCode.read(input);
         case 4:
            return LongToken.read(input);
         case 5:
            return CaptchaScore.read(input);
         case 6:
            return DoubleTag.read(input);
         case 7:
            return CaptchaBytes.read(input);
         case 8:
            return StringTag.read(input);
         case 9:
            return ListTag.readList(input);
         case 10:
            return CompoundTag.readCompound(input);
         case 11:
            return IntArrayTag.read(input);
         case 12:
            return LongArrayBlock.readFrom(input);
         default:
            // Instead of throwing, an unknown id produces a holder whose text is the decrypted
            // table string with the numeric id appended.
            return new EncryptedStringHolder(linkDecrypt(zero & fullMask, seed) + typeId);
      }
   }

   /**
    * copy and clone call each other, so a subclass must override at least one of them to avoid
    * endless recursion. As written, copy ends in the inherited clone.
    */
   public Tag copy() throws CloneNotSupportedException {
      return (Tag)super.clone();
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return this.copy();
   }

   /**
    * writeByte keeps only the low eight bits of getTypeId, so ids must fit in one byte to
    * round-trip through readTag.
    */
   public void writeTypeId(DataOutputStream output) throws IOException {
      output.writeByte(this.getTypeId());
   }

   public abstract int getTypeId();

   /**
    * Throws any Throwable without declaring it by exploiting the unchecked cast to T. The
    * RuntimeException return type lets callers write throw sneakyThrow(t) so that the compiler
    * sees the path end.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T)t;
   }

   // Resolved by name ("a") from bootstrap, so this name must not change.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The incoming seed is mixed with two constants before its bytes become the cipher key.
      seed ^= 37L;
      seed ^= 0x848aaecd11235d7bL;
      // The cipher is built and the text decrypted only on a cache miss for this index.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory skf;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderC2.C("", (byte)26, 67));
         }

         byte[] encKey = new byte[8];
         // Key bytes are taken most significant first: byte i is seed shifted left by 8*i and then
         // right by 56. For example, i = 1 yields bits 55 to 48.
         encKey[0] = (byte)(int)(seed >>> 56);

         for (int i = 1; i < 8; i++) {
            encKey[i] = (byte)(int)(seed << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The secret comes from a DESKeySpec over the eight
         // derived bytes, with an IV of eight zero bytes.
         cipher.init(2, skf.generateSecret(new DESKeySpec(encKey)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Returns a MutableCallSite whose target is the static method a, with its handle adapted
    * through asType to the requested type. Any lookup failure is rethrown as a RuntimeException
    * that includes the call name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup l, String name, MethodType type) {
      try {
         return new MutableCallSite(l.findStatic(Tag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.F("", (byte)125, 70), Tag.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(CipherErrors.C("", (byte)125, 67) + name + StringDecoderH2.C("", (byte)125, 67) + type.toString(), e);
      }
   }

   /**
    * Derives a key from the key field in the same way as a, initializes a cipher, and loads the
    * ciphertext for index 0. Any failure is rethrown unchecked, which makes the static initializer
    * fail.
    */
   private static void initStrings() {
      try {
         key = -3216762725746774548L;
         long seed = key;
         seed ^= 0x848aaecd11235d7bL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] encKey = new byte[8];
         encKey[0] = (byte)(int)(seed >>> 56);

         for (int i = 1; i < 8; i++) {
            encKey[i] = (byte)(int)(seed << i * 8 >>> 56);
         }

         cipher.init(2, skf.generateSecret(new DESKeySpec(encKey)), new IvParameterSpec(new byte[8]));

         // The bound of 1 means only case 0 executes.
         for (int index = 0; index < 1; index++) {
            switch (index) {
               case 0:
                  encryptedStrings[0] = StringDecoderA4.A("", (byte)86, 65);
                  break;
               case 1:
                  encryptedStrings[0] = DescriptorDecoder.A("", (byte)86, 65);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderE.A("", (byte)86, 65);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderEpsilon.D("", (byte)86, 68);
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * On first use, links slot 0 by running bootstrapHandle's bootstrap with a lookup, a name and
    * the (int,long)String type, and caches a LinkageError in place of a site. invokeExact needs
    * exactly an int and a long and the String cast, or it throws WrongMethodTypeException.
    */
   private static String linkDecrypt(int key, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         // Failures from the target, including the cached linkage error, propagate unchanged and
         // undeclared.
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Resolves and caches, in slot 1, a handle to the bootstrap method with the signature from
    * bootstrapType. Reflective failures are first turned into the matching LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Tag.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType decryptType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   /**
    * Call site linker that caches resolved targets and propagates linkage failures.
    */
   private static final class CallSiteLinker {
      /**
       * Slot 0 holds the linked call site and slot 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill a slot. Each caller then returns the stored
       * entry, so threads that race get the same value or error.
       */
      static CallSiteLinker keep(int index, Object value, LinkageError error) {
         CallSiteLinker resolver = new CallSiteLinker(value, error);
         cells.compareAndSet(index, null, resolver);
         return cells.get(index);
      }

      /**
       * A cached failure is rethrown on every access rather than retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with (lookup, name, type). The result must be a CallSite whose target
       * type equals args[2], or a ClassCastException or WrongMethodTypeException is raised and
       * then wrapped.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a generator whose first parameter is a Lookup and which takes at least two
       * parameters. The generator's value is passed through identity for the class in args[2],
       * which makes the invoke check or convert it to that type.
       */
      static Object constant(MethodHandle generator, Object... args) {
         try {
            if (generator.type().parameterCount() >= 2 && generator.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object value = generator.invokeWithArguments(args);
               return MethodHandles.identity((Class<?>)args[2]).invoke(value);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the LinkageError of matching kind. A cause that is already
       * a LinkageError is returned directly. Otherwise the default is
       * IncompatibleClassChangeError, and the later instanceof checks override it.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         }

         LinkageError result = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            result = new IllegalAccessError(error.getMessage());
         }

         if (error instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(error.getMessage());
         }

         if (error instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(error.getMessage());
         }

         // Keeps the original cause when there is one, or else the reflective exception itself.
         result.initCause(error.getCause() == null ? error : error.getCause());
         return result;
      }

      /**
       * Same unchecked rethrow trick as sneakyThrow, used by linkDecrypt.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
