/*
 * Holds an array of ints as a captcha packet, reading it from and writing it to a data stream as a
 * length followed by that many ints. Its text results (type name, value text, label and the read
 * error prefix) come from four linked methods: each builds a call site once through a bootstrap
 * method handle, caches it in a shared slot, then invokes its target with an index and key. The
 * decryptor `a` turns one Base64 entry of `encodedStrings` into text and caches it in
 * `decodedStrings`. The static initializer must set the index, key and flag fields and size both
 * arrays before `initStrings` runs. Equality and hashing follow the array contents.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.ExceptionMessages;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.DescriptorDecoder;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IntArrayPayload extends CaptchaPacket2 {

   private static int baseIndex;
   private static int typeId;
   private static long desKey;
   private static int prefixIndex;
   private static long describeKey;
   /**
    * Plaintext cache indexed like `encodedStrings`. An entry stays null until `a` first decrypts
    * that index.
    */
   private static String[] decodedStrings;
   private static int errorPrefixIndex;
   private static int equalFlag;
   private static long prefixKey;
   private static int describeIndex;
   private static int unequalFlag;
   private static int hasValueFlag;
   private static int noValueFlag;
   /**
    * Base64 ciphertexts filled by `initStrings`. An index handed to `a` must be valid in both this
    * array and `decodedStrings`.
    */
   private static String[] encodedStrings;
   private static int skipScale;
   private static long errorKeyMask;
   private static int decodedCount;
   private static int writeStart;
   private static int labelIndex;
   private static long errorKeyPart;
   private static long labelKey;
   private static int encodedCount;
   /**
    * The constructor stores the caller's array by reference, and the getters return that same
    * array. Changes made through any of them show up in `equals`, `hashCode` and `write`.
    */
   public final int[] values;


   static {
      // Every field used by `initStrings` and the lookups is assigned here first. The two string
      // arrays are sized from `decodedCount` and `encodedCount` before `initStrings` is called
      // last.
      baseIndex = 0 >>> 72 | 0 << -72;
      errorPrefixIndex = Integer.reverse(0);
      errorKeyPart = Long.reverse(2303157963302842363L);
      errorKeyMask = Long.reverse(-5332261958806667264L);
      writeStart = (0 >>> 105 | 0 << ~105 + 1) & ~0;
      skipScale = Integer.reverse(536870912);
      prefixIndex = (524288 >>> 147 | 524288 << -147) & ~0;
      prefixKey = Long.reverse(-6199638133172654085L);
      describeIndex = 268435456 >>> 219 | 268435456 << ~219 + 1;
      describeKey = Long.reverse(-6199638133172654085L);
      labelIndex = 96 >>> 5 | 96 << ~5 + 1;
      labelKey = Long.reverse(-6199638133172654085L);
      typeId = 1610612737 >>> 189 | 1610612737 << -189;
      hasValueFlag = Integer.reverse(-2147483648);
      noValueFlag = Integer.reverse(0);
      equalFlag = 16777216 >>> 248 | 16777216 << ~248 + 1;
      unequalFlag = Integer.reverse(0);
      decodedCount = 8192 >>> 139 | 8192 << ~139 + 1;
      encodedCount = Integer.reverse(536870912);
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initStrings();
   }
   public int[] getValues() {
      return this.values;
   }

   @Override
   public boolean equals(Object o) {
      // Yields the low bit of `equalFlag` when `o` is this object, or another IntArrayPayload with
      // element-wise equal contents. Anything else, including null or another type, yields the low
      // bit of `unequalFlag`.
      return this != o && (!(o instanceof IntArrayPayload) || !Arrays.equals(((IntArrayPayload)o).values, this.values)) ? (unequalFlag & 1) != 0 : (equalFlag & 1) != 0;
   }

   // Fills the table of encrypted strings that are decrypted on demand
   private static void initStrings() {
      try {
         desKey = -2308972146565681160L;
         // The 64-bit key is split into eight DES key bytes, most significant first. For i = 1,
         // shifting left by 8 drops the top byte, and `>>> 56` then leaves the second byte.
         long keyBits = desKey ^ 0x1fa1248199acf428L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));
         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;

         for(int pass = 0; pass < passes; ++pass) {
            switch(pass) {
            case 0:
               // Case 0 fills slots 0 to 3 of `encodedStrings` from the decoder classes.
               encodedStrings[0] = StringDecoder07.D("", (byte)99, 68);
               encodedStrings[1] = StringDecoder17.B("", (byte)99, 66);
               encodedStrings[2] = StringDecoder06.C("", (byte)99, 67);
               encodedStrings[3] = MessageStrings.C("", (byte)99, 67);
               break;
            case 1:
               encodedStrings[0] = StringDecoderG.F("", (byte)99, 70);
               encodedStrings[1] = StringDecoderB.A("", (byte)99, 65);
               encodedStrings[2] = StringDecoder11.C("", (byte)99, 67);
               encodedStrings[3] = MethodDescriptorDecoder.F("", (byte)99, 70);
               break;
            case 2:
               encodedStrings[0] = MessageDecoder.C("", (byte)99, 67);
               break;
            case 4:
               encodedStrings[0] = MessageDecoder.E("", (byte)99, 69);
            }
         }

      } catch (Throwable thrown) {
         // Rethrows any failure unchanged, checked or not. A failure here escapes the static
         // initializer, so the class fails to initialize.
         throw rethrow(thrown);
      }
   }

   public static CaptchaPacket2 readFrom(DataInputStream in) {
      try {
         // The length is a signed int, so a negative value is rejected before any allocation.
         int len = in.readInt();
         if (len < 0) {
            throw new IOException("Negative array length: " + len);
         }

         // Allocation starts at no more than 1024 slots and grows only as elements actually
         // arrive. A large claimed length therefore cannot reserve memory the stream never
         // supplies.
         int[] values = new int[Math.min(len, 1024)];

         for(int i = baseIndex; i < len; ++i) {
            if (i >= values.length) {
               // Doubles in long arithmetic so `values.length * 2` cannot overflow, and caps at
               // `len`. For len 5000 the array grows 1024, 2048, 4096, 5000, ending with exactly
               // `len` elements.
               values = Arrays.copyOf(values, (int)Math.min((long)len, values.length * 2L));
            }

            values[i] = in.readInt();
         }

         return new IntArrayPayload(values);
      } catch (IOException e) {
         // Any IOException, including the negative-length one above or a stream that ends early,
         // is returned as an EncryptedText holding the error prefix plus the message rather than
         // thrown.
         return new EncryptedText(linkedErrorPrefix(errorPrefixIndex, errorKeyPart ^ errorKeyMask) + e.getMessage());
      }
   }

   // Bootstrap for the linked call sites; binds them to the string decryptor "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method of this class, adapts it with `asType` to the requested call-site
         // type and wraps it in a MutableCallSite. A lookup failure becomes a RuntimeException
         // naming the requested name and type.
         return new MutableCallSite(lookup.findStatic(IntArrayPayload.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder1.B("", (byte)21, 66), IntArrayPayload.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ByteStringDecoder.C("", (byte)21, 67) + name + ExceptionMessages.E("", (byte)21, 69) + type.toString(), e);
      }
   }

   @Override
   public int hashCode() {
      // Hashes the contents with `Arrays.hashCode`, matching the content comparison in `equals`.
      return Arrays.hashCode(this.values);
   }

   @Override
   public String getTypeName() {
      return linkedTypeName(describeIndex, describeKey);
   }

   @Override
   public boolean fitsLength(int len) {
      // Yields the low bit of `hasValueFlag` when the array holds at least `len` elements, else
      // the low bit of `noValueFlag`.
      return this.values.length >= len ? (hasValueFlag & 1) != 0 : (noValueFlag & 1) != 0;
   }

   @Override
   public int[] withValues(int[] values) {
      return this.values;
   }

   @Override
   public int[] getIntArrayValue() {
      return this.values;
   }

   @Override
   public void write(DataOutputStream out) throws IOException {
      // Writes the count first and then each int, the same layout `readFrom` expects, so a written
      // payload reads back with equal contents.
      out.writeInt(this.values.length);

      for(int i = writeStart; i < this.values.length; ++i) {
         out.writeInt(this.values[i]);
      }

   }

   @Override
   public int getType() {
      return typeId;
   }

   @Override
   public String getValueText() {
      // The appended part is the element count, not the elements themselves.
      return linkedValueText(prefixIndex, prefixKey) + this.values.length;
   }

   public IntArrayPayload(int[] captchaGuess) {
      this.values = captchaGuess;
   }

   static void skipArray(DataInputStream in) {
      try {
         // Reads a count and skips that count times `skipScale` bytes without keeping them. An
         // IOException is ignored, leaving the stream wherever reading stopped.
         in.skipBytes(in.readInt() * skipScale);
      } catch (IOException e) {
      }

   }

   // Decrypts and caches the string at the given index; found by its name "a" in bootstrap
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is first XORed with 109, then derived into DES key bytes the same way as in
      // `initStrings`.
      key ^= 109L;
      long keyBits = key ^ 0x1fa1248199acf428L;
      // Decryption runs only while the cached entry is null, so each index is decrypted at most
      // once per successful call.
      if (decodedStrings[index] == null) {
         label41: {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
               keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
               throw new RuntimeException(DescriptorDecoder.A("", (byte)101, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keyBits >>> 56));
            int i = 1;

            while(true) {
               if (i >= 8) {
                  cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                  // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8
                  // before caching.
                  decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
                  break label41;
               }

               keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
               ++i;
            }
         }
      }

      return decodedStrings[index];
   }
   public String getLabel() {
      return linkedLabel(labelIndex, labelKey);
   }

   /**
    * The cast to the type parameter is erased at run time, so any Throwable, checked or not, is
    * thrown as it is. The RuntimeException return type lets callers write `throw rethrow(...)` so
    * the statement ends the method.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedErrorPrefix(int index, long key) {
      // Uses slot 0 of the shared cache. The first call builds the call site. If linking fails,
      // the LinkageError is cached too, so later calls throw that same error instead of linking
      // again.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // `invokeExact` needs the exact `(int, long)String` shape from `decodeType`, hence the
         // String cast and the int and long arguments.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Whatever the target throws is passed on unchanged through `pass`.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 holds the bootstrap handle shared by all four linked methods. A reflective failure
      // is converted by `failure` into a LinkageError and cached like any other.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(IntArrayPayload.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class};
      // Matches the `(Lookup, String, MethodType)Object` signature of `bootstrap`.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      Class[] parameters = new Class[]{Integer.TYPE,Long.TYPE};
      // Matches the `(int, long)String` signature of `a`. `site` also checks each built call site
      // against this type.
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedTypeName(int index, long key) {
      // Same lazy link-then-invoke pattern as `linkedErrorPrefix`, using slot 2.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedValueText(int index, long key) {
      // Same pattern using slot 3.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedLabel(int index, long key) {
      // Same pattern using slot 4.
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {
      /**
       * Five slots: 0 error prefix, 1 bootstrap handle, 2 type name, 3 value text, 4 label. A slot
       * stays null until its first use.
       */
      static final AtomicReferenceArray cells;
      final Object value;
      final LinkageError error;

      static {
         cells = new AtomicReferenceArray(5);
      }
      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // Only the first entry stored in a slot is kept. Threads that race to link the same slot
         // all get back that winning entry, value or error.
         cells.compareAndSet(cell, (Object)null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached linking failure is thrown again on every call.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are the lookup, name and method type, in the order `bootstrap`
            // declares them.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through as they are, while any other Throwable is wrapped in a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap taking at least two parameters with a Lookup first. The
            // result is passed through `identity` of the class in `arguments[2]`, which converts
            // it to that type.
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
         // A LinkageError already present as the cause is returned as it is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
            // matching Error. Anything else becomes an IncompatibleClassChangeError.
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

            ((LinkageError)error).initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
            // The cause is set to the original cause when there is one, otherwise to the exception
            // itself.
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as `rethrow`, so `invokeExact` failures keep their original
         // type.
         throw (T) thrown;
      }
   }
}
