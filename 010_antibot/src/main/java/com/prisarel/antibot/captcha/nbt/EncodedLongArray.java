/*
 * Holds an array of longs as a captcha packet value, writes it as an int count followed by each
 * long, and reads it back through readFrom, which grows its buffer as elements arrive and turns
 * read errors into an EncryptedText carrying a message. Its text results come from a table of
 * Base64 strings that the static initializer fills and that method a decrypts with a key derived
 * from a long seed, caching each slot. Calls to a go through linkedCall0 to linkedCall3, each of
 * which builds a MutableCallSite once via bootstrap, keeps it in a Linkage cell, and invokes it
 * with an index and a key. Several static fields are bit-reversed in the static initializer, so
 * their declared values are not the ones the methods see.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.StringDecoder17;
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

public class EncodedLongArray extends CaptchaPacket2 {

   /**
    * The array is shared rather than copied: getValues, getArray and apply all return this same
    * reference, so writes through any of them change what hashCode, equals and write see.
    */
   public final long[] values;
   /**
    * Base64 ciphertexts filled by the static initializer; slot numbers match the index argument
    * passed to a.
    */
   private static String[] encodedStrings;
   /**
    * Per-slot cache for a; a slot stays null until its first decryption, after which the stored
    * text is returned without decrypting again.
    */
   private static String[] decodedStrings;
   private static long prefixSeed = -6363030062351903798L;
   private static int indexBase = 1;
   private static int indexMask = -1;
   private static long nameSeed = -6363030062351903798L;
   private static int nameIndexBase = 3;
   private static int nameIndexMask = -1;
   private static long seedHigh = 5742645736019989450L;
   private static long seedLow = -1729382256910270464L;
   private static int hashIndex = 2;
   private static long hashSeedHi = 5742645736019989450L;
   private static long hashSeedLo = -1729382256910270464L;
   private static long cipherSeed4 = 6037152813838994930L;
   private static int cacheSize5 = 4;
   private static int encodedSize = 4;
   /**
    * Reversed in the static initializer: 0x30000000 has bits 28 and 29 set, which become bits 3
    * and 2, so getType returns 12.
    */
   private static int sizeBits = 805306368;
   private static int atLeastBits = 1;
   private static int lessThanBits = 0;
   /**
    * Only bit 0 of these four flags is tested; after the static initializer they hold 1, 0, 1, 0,
    * so the ternaries in equals and isAtLeast yield plain true or false.
    */
   private static int equalBits = 1;
   private static int notEqualBits = 0;
   private static int errorIndex = 0;
   /**
    * Set to 8 in the static initializer, the byte width of one long, so skipBlock steps over
    * exactly the elements that write emits.
    */
   private static int skipUnit;
   private static int readStartIndex = 0;
   private static int firstIndex = 0;


    public EncodedLongArray(long[] values) {
      this.values = values;
   }

    @Override
   public String getTypeName() {
      // Slot 2 of the string table, keyed by the XOR of the two seed halves after both were
      // reversed in the static initializer.
      return linkedCall0(hashIndex, hashSeedHi ^ hashSeedLo);
   }

    @Override
   public void write(DataOutputStream stream) throws IOException {
      // The layout is a big-endian int count followed by one big-endian long per element, the same
      // layout readFrom and skipBlock expect.
      stream.writeInt(this.values.length);

      for(int i = firstIndex; i < this.values.length; ++i) {
         stream.writeLong(this.values[i]);
      }

   }

   public long[] getValues() {
      return this.values;
   }

    @Override
   public int hashCode() {
      return Arrays.hashCode(this.values);
   }

    @Override
   public boolean equals(Object other) {
      // True for the same reference or for another EncodedLongArray whose array has equal contents
      // element by element; any other type gives false.
      return this == other || other instanceof EncodedLongArray && Arrays.equals(((EncodedLongArray)other).values, this.values) ? (equalBits & 1) != 0 : (notEqualBits & 1) != 0;
   }

    @Override
   public long[] getArray() {
      return this.values;
   }

    @Override
   public long[] apply(long[] input) {
      // The input array is ignored; the result is always this instance's own array.
      return this.values;
   }

    @Override
   public int getType() {
      return sizeBits;
   }

    @Override
   public String getValueText() {
      // indexMask is -1 after reversal, so the slot is 1 & -1 = 1; the decoded text is followed by
      // the element count, e.g. a three-element array appends "3".
      return linkedCall2(indexBase & indexMask, prefixSeed) + this.values.length;
   }

   public String decodeName() {
      // Slot 3 & -1 = 3 of the string table.
      return linkedCall1(nameIndexBase & nameIndexMask, nameSeed);
   }

    @Override
   public boolean isAtLeast(int length) {
      // Compares against the element count, so an empty array only satisfies a length of zero or
      // less.
      return this.values.length >= length ? (atLeastBits & 1) != 0 : (lessThanBits & 1) != 0;
   }

    static void skipBlock(DataInputStream stream) {
      try {
         // Skips count * 8 bytes without reading them; a count above 268435455 overflows the int
         // product, and a read failure is swallowed, leaving the stream wherever it stopped.
         stream.skipBytes(stream.readInt() * skipUnit);
      } catch (IOException ignored) {
      }

   }

    public static CaptchaPacket2 readFrom(DataInputStream stream) {
      try {
         int length = stream.readInt();
         if (length < 0) {
            throw new IOException("Negative array length: " + length);
         }

         // The first allocation is capped at 4096 elements, so a large declared count does not
         // reserve memory before the data is actually present.
         long[] read = new long[Math.min(length, 4096)];

         for(int i = readStartIndex; i < length; ++i) {
            if (i >= read.length) {
               // Capacity doubles but never exceeds the declared count; for a count of 10000 the
               // buffer goes 4096, then 8192 at i = 4096, then 10000 at i = 8192.
               read = Arrays.copyOf(read, (int)Math.min((long)length, Math.max((long)read.length * 2L, (long)i + 1L)));
            }
            read[i] = stream.readLong();
         }

         return new EncodedLongArray(read);
      } catch (IOException e) {
         // A stream that ends early raises EOFException from readLong, which lands here, so
         // callers get a text value with the message rather than an exception.
         return new EncryptedText(linkedCall3(errorIndex, seedHigh ^ seedLow) + e.getMessage());
      }
   }

   // Looked up by the name "a" from the call-site bootstrap, so the name has to stay.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The index only selects the slot; the key decides the decryption, so the same slot read
      // with a different key gives different text.
      long derivedKey = key ^ 23L ^ 0x75c4df6e02692cb8L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String((byte[])(new byte[0]), StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder01.A("", (byte)125, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            // Byte i is the i-th most significant byte: shifting left by 8*i drops the higher
            // bytes and >>> 56 keeps the next one, so 0x0102030405060708 gives bytes 01 to 08.
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the result is Base64-decoded from the table slot, then
         // decrypted and read as UTF-8.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodType targetType = MethodType.fromMethodDescriptorString(DescriptorDecoder.C("", (byte)85, 67), EncodedLongArray.class.getClassLoader());
         // asType adapts the found method handle to the type the caller asked for, so the
         // MutableCallSite's target type matches what Linkage.site checks.
         return new MutableCallSite(lookup.findStatic(EncodedLongArray.class, new String(new byte[]{97}, StandardCharsets.UTF_8), targetType).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(DescriptorStrings.D("", (byte)85, 68) + name + StringDecoderA.F("", (byte)85, 70) + type.toString(), e);
      }
   }

    static {
      // Every seed, mask and flag is reversed here before any method reads it; the methods depend
      // on the reversed values, not the declared ones.
      seedHigh = Long.reverse(seedHigh);
      seedLow = Long.reverse(seedLow);
      firstIndex = Integer.reverse(0);
      indexMask = Integer.reverse(-1);
      prefixSeed = Long.reverse(prefixSeed);
      hashSeedHi = Long.reverse(hashSeedHi);
      hashSeedLo = Long.reverse(hashSeedLo);
      nameIndexMask = Integer.reverse(-1);
      nameSeed = Long.reverse(nameSeed);
      sizeBits = Integer.reverse(sizeBits);
      lessThanBits = Integer.reverse(lessThanBits);
      notEqualBits = Integer.reverse(notEqualBits);
      skipUnit = 8;
      // Both tables have four slots, matching the indices 0 to 3 used by the linked calls.
      decodedStrings = new String[cacheSize5];
      encodedStrings = new String[encodedSize];

      try {
         long seed = cipherSeed4;
         long derivedKey = seed ^ 0x75c4df6e02692cb8L;
         Cipher cipher = Cipher.getInstance(new String((byte[])(new byte[0]), StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         byte passes = 1;

         for(int pass = 0; pass < passes; ++pass) {
            switch(pass) {
            case 0:
               encodedStrings[0] = StringDecoderF.E("", (byte)23, 69);
               encodedStrings[1] = StringDecoderD.C("", (byte)23, 67);
               encodedStrings[2] = StringDecoder01.A("", (byte)23, 65);
               encodedStrings[3] = StringTableG.E("", (byte)23, 69);
               break;
            case 1:
               encodedStrings[0] = StringDecoder10.C("", (byte)23, 67);
               encodedStrings[1] = StringDecoder1.E("", (byte)23, 69);
               encodedStrings[2] = StringDecoderD.F("", (byte)23, 70);
               encodedStrings[3] = StringDecoderA.D("", (byte)23, 68);
               break;
            case 2:
               encodedStrings[0] = StringDecoder06.E("", (byte)23, 69);
               break;
            default:
               break;
            case 4:
               encodedStrings[0] = StringDecoder17.A("", (byte)23, 65);
            }
         }

      } catch (Throwable thrown) {
         // Any failure while building the table is rethrown unchecked, so class initialization
         // fails with the original throwable.
         throw rethrow(thrown);
      }
   }

   /**
    * Relies on generic erasure: the cast to T is unchecked, so a checked throwable leaves a method
    * that declares none; the return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }


   /**
    * Links once into Linkage cell 0 and reuses the stored call site afterwards; a failed linkage
    * is stored as well, so each later call rethrows the same LinkageError.
    */
   private static String linkedCall0(int first, long second) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(handle(), MethodHandles.lookup(), "", callType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact requires the call to match (int, long)String exactly, which is why the
         // target is cast to String and the arguments keep their primitive types.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Resolves the bootstrap method handle once into cell 1; reflective failures become a
    * LinkageError through Linkage.failure and are stored so that every later call reports the same
    * error.
    */
   private static MethodHandle handle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncodedLongArray.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // The standard invokedynamic bootstrap shape (Lookup, String, MethodType) returning Object,
      // which Linkage.site passes through invokeWithArguments.
      return MethodType.methodType(Object.class, (Class[])(new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}));
   }

   private static MethodType callType() {
      // (int, long)String, the type each linkedCall invokes and that Linkage.site compares with
      // the built call site's target.
      return MethodType.methodType(String.class, (Class[])(new Class[]{Integer.TYPE, Long.TYPE}));
   }


   /**
    * Same scheme as linkedCall0, using cell 2.
    */
   private static String linkedCall1(int first, long second) {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(handle(), MethodHandles.lookup(), "", callType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }


   /**
    * Same scheme as linkedCall0, using cell 3.
    */
   private static String linkedCall2(int first, long second) {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(handle(), MethodHandles.lookup(), "", callType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }


   /**
    * Same scheme as linkedCall0, using cell 4.
    */
   private static String linkedCall3(int first, long second) {
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(handle(), MethodHandles.lookup(), "", callType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }


   /**
    * Holds either a linked value or the LinkageError that prevented it, one entry per cell, so
    * linking is attempted once per cell.
    */
   private static final class Linkage {

      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first entry stored for a cell, so when threads race, all of them
       * return the same winning entry rather than their own.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         Linkage created = new Linkage(value, error);
         cells.compareAndSet(cell, null, created);
         return (Linkage)cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a failed link fails the same way each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and checks the result is a CallSite whose
       * target type equals arguments[2]; Errors pass through unchanged and other throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters starting with Lookup, then runs the
       * bootstrap's result through identity on the class in arguments[2], which casts it to that
       * class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * An existing LinkageError cause is returned as is; otherwise the exception type picks
       * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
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

      /**
       * Same unchecked rethrow as rethrow, letting call failures leave the linkedCall methods
       * without being declared.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
