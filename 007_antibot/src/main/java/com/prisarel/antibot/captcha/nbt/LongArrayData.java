/*
 * Implements a tag that holds an array of longs, read from and written to a data stream as an int
 * count followed by that many longs. Reading turns any I/O failure into an ErrorTag rather than
 * throwing. The error prefix, label, value prefix and name texts come from call sites that are
 * linked lazily and then call a(). a() DES-decrypts a Base64 entry of encryptedStrings and caches
 * the plaintext in decryptedStrings. The static initializer must set every constant and fill
 * encryptedStrings before any of these texts can be produced.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.ChatMessageTable;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderA2;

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

public class LongArrayData extends NbtTag {
   private static long cipherKey3;
   private static int zeroIndex;
   private static int startIndex;
   private static int intSize3;
   private static long siteSeedA;
   private static int siteIdA;
   private static long siteMaskB;
   private static int sizeLimit;
   private static int inlineFlag;
   private static int falseFlag;
   private static int trueFlag;
   /**
    * Plaintext cache, filled lazily by a() at the same index as the matching ciphertext in
    * encryptedStrings.
    */
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   private static int stringCount;
   private static int encryptedCount;
   private static int siteShiftA;
   private static int siteMaskA;
   private static long siteSeedD;
   private static int siteMaskD;
   private static int siteMaskC;
   private static long siteSeedC;
   private static long siteSeedE;
   private static int siteIdB;
   private static long siteSeedB;
   private static int flagD;
   /**
    * The constructor stores the caller's array without copying, and the getters hand back that
    * same array, so changes made through any reference are seen by all holders.
    */
   public final long[] values;

   public LongArrayData(long[] values) {
      this.values = values;
   }

   @Override
   public int getTagId() {
      return sizeLimit;
   }

   static void skipArray(DataInputStream stream) {
      try {
         int length = stream.readInt();
         // Skips a count-prefixed array without decoding it, advancing by length times intSize3
         // bytes; a read failure is swallowed, so the stream may be left partway through.
         stream.skipBytes(length * intSize3);
      } catch (IOException ex) {
      }

   }

   public static NbtTag read(DataInputStream stream) {
      try {
         int length = stream.readInt();
         // A negative count is rejected by throwing, and the catch below turns it into an ErrorTag
         // whose message ends with that count.
         if (length < 0) {
            throw new IOException(String.valueOf(length));
         }

         // Allocation starts at no more than 1024 slots, so a huge claimed count costs memory only
         // as longs are actually read.
         long[] longs = new long[Math.min(length, 1024)];

         for(int index = zeroIndex; index < length; ++index) {
            if (index == longs.length) {
               // Capacity doubles but never passes the claimed count; for a count of 3000 it goes
               // 1024, then 2048, then 3000, so the final array is exactly full.
               longs = Arrays.copyOf(longs, (int)Math.min((long)length, longs.length * 2L));
            }

            longs[index] = stream.readLong();
         }

         return new LongArrayData(longs);
      } catch (IOException ex) {
         // Any read failure, including running out of input partway through the array, becomes an
         // ErrorTag holding the decrypted prefix followed by the exception message.
         return new ErrorTag(errorPrefixSite(siteIdA, siteSeedA ^ siteSeedB) + ex.getMessage());
      }
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // Output mirrors read(): the int count first, then each element as a long.
      stream.writeInt(this.values.length);

      for(int index = startIndex; index < this.values.length; ++index) {
         stream.writeLong(this.values[index]);
      }

   }

   public String getLabel() {
      return labelSite(siteIdB, siteSeedE ^ siteMaskB);
   }

   @Override
   public long[] createLongArray() {
      return this.values;
   }

   public long[] getValues() {
      return this.values;
   }

   @Override
   public String getValue() {
      // The value text is a decrypted prefix followed by the element count, never the contents.
      return valuePrefixSite(siteMaskA & siteShiftA, siteSeedC) + this.values.length;
   }

   @Override
   public boolean equals(Object o) {
      // Counts as equal when o is this same object or another LongArrayData with element-wise
      // equal arrays; the boolean returned comes from the low bit of trueFlag when equal and of
      // flagD otherwise.
      return this != o && (!(o instanceof LongArrayData) || !Arrays.equals(((LongArrayData)o).values, this.values)) ? (flagD & 1) != 0 : (trueFlag & 1) != 0;
   }

   @Override
   public int hashCode() {
      // Hashes the array contents, matching the content comparison in equals().
      return Arrays.hashCode(this.values);
   }

   @Override
   public String getName() {
      return nameSite(siteMaskC & siteMaskD, siteSeedD);
   }

   @Override
   public long[] asLongs(long[] longs) {
      return this.values;
   }

   @Override
   public boolean hasFlagC(int length) {
      // Compares the array size with the requested length; the result is the low bit of inlineFlag
      // when the size is at least that length and of falseFlag otherwise.
      return this.values.length >= length ? (inlineFlag & 1) != 0 : (falseFlag & 1) != 0;
   }

   private static void initTables() {
      try {
         cipherKey3 = 8908626884093813730L;
         long seed = cipherKey3;
         long key = seed ^ 0xcab252d36c1f04feL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch (round) {
               case 0:
                  // The Base64 ciphertexts stored here are what a() later decodes and decrypts by
                  // index.
                  encryptedStrings[0] = StringDecoderA2.decipher("", (byte)28, 67);
                  encryptedStrings[1] = StringDecoder15.unscramble("", (byte)28, 68);
                  encryptedStrings[2] = StringDecoder2.decrypt("", (byte)28, 66);
                  encryptedStrings[3] = StringDecoder2.reveal("", (byte)28, 70);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoder17.decode("", (byte)28, 65);
                  encryptedStrings[1] = StringDecoder1.decode("", (byte)28, 65);
                  encryptedStrings[2] = ChatMessageTable.decode("", (byte)28, 65);
                  encryptedStrings[3] = StringDecoder.decode("", (byte)28, 65);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder17.decode("", (byte)28, 65);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecryptorD.unscramble("", (byte)28, 68);
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unwrapped, so a failure here fails class
         // initialization.
         throw rethrow(thrown);
      }

   }

   // Constants are kept in scrambled form and unpacked here.
   static {
      zeroIndex = Integer.reverse(0);
      startIndex = Integer.reverse(0);
      intSize3 = 2048 >>> 136 | 2048 << ~136 + 1;
      siteIdA = Integer.reverse(0);
      siteSeedA = Long.reverse(5171284105537750494L);
      siteSeedB = Long.reverse(8502796096475496448L);
      siteMaskA = Integer.reverse(Integer.MIN_VALUE);
      siteShiftA = -1 >>> 252 | -1 << -252;
      siteSeedC = Long.reverse(3586017036703335902L);
      siteMaskC = Integer.reverse(1073741824);
      siteMaskD = -1 >>> 164 | -1 << -164 & ~0;
      siteSeedD = Long.reverse(3586017036703335902L);
      siteIdB = Integer.reverse(-1073741824);
      siteSeedE = Long.reverse(5171284105537750494L);
      siteMaskB = Long.reverse(8502796096475496448L);
      sizeLimit = 6291456 >>> 51 | 6291456 << ~51 + 1 & ~0;
      inlineFlag = 32768 >>> 239 | 32768 << ~239 + 1;
      falseFlag = 0 >>> 109 | 0 << -109;
      trueFlag = 67108864 >>> 58 | 67108864 << ~58 + 1;
      flagD = Integer.reverse(0);
      stringCount = 64 >>> 164 | 64 << -164 & ~0;
      encryptedCount = 1073741824 >>> 92 | 1073741824 << ~92 + 1 & ~0;
      // Both tables must exist before initTables() writes encryptedStrings, so they are allocated
      // after the counts are set and before the call.
      decryptedStrings = new String[stringCount];
      encryptedStrings = new String[encryptedCount];
      initTables();
   }

   private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Creates a MutableCallSite whose target is a static method of this class, found from the
         // decoded descriptor and adapted with asType to the type the caller asked for.
         return new MutableCallSite(lookup.findStatic(LongArrayData.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.reveal("", (byte)55, 70), LongArrayData.class.getClassLoader())).asType(type));
      } catch (Exception ex) {
         // Any lookup or adaptation failure is wrapped with the requested name and type in the
         // message.
         throw new RuntimeException(StringDecoderD.decipher("", (byte)55, 67) + name + StringDecoder17.decrypt("", (byte)55, 66) + type.toString(), ex);
      }
   }

   private static String errorPrefixSite(int id, long seed) {
      // Cell 0 holds this site's linkage. The first caller bootstraps it, and a LinkageError from
      // bootstrapping is stored too, so later calls rethrow it instead of relinking.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type, which the int and long
         // arguments and the String cast supply. CallLinkage.pass rethrows any failure from the
         // target unchanged.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle shared by the four text sites. A reflective failure is
      // turned into the matching LinkageError by CallLinkage.failure before it is stored.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            // The handle is looked up by bootstrapType(), which has the same Lookup, String,
            // MethodType to Object shape as bootstrapStatic.
            linked = CallLinkage.keep(1, (Object)MethodHandles.lookup().findStatic(LongArrayData.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException ex) {
            linked = CallLinkage.keep(1, (Object)null, CallLinkage.failure(ex));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String labelSite(int id, long seed) {
      // Works like errorPrefixSite but keeps its linkage in cell 2.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String valuePrefixSite(int id, long seed) {
      // Works like errorPrefixSite but keeps its linkage in cell 3.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String nameSite(int id, long seed) {
      // Works like errorPrefixSite but keeps its linkage in cell 4.
      CallLinkage linked = (CallLinkage)CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site((MethodHandle)bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   // Resolved by its name "a" from the call-site bootstrap.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key is the seed XORed with two fixed constants, so each caller's seed argument
      // picks which key decrypts the entry.
      long key = seed ^ 110L ^ 0xcab252d36c1f04feL;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(LookupStringDecoder.unmask("", (byte)91, 69));
         }

         byte[] keyBytes = new byte[8];
         // The key's bytes are laid out most significant first; a key of 0x0102030405060708 gives
         // the bytes 01 through 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Decoded on first use only; later calls return the cached plaintext without touching the
         // cipher.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Generic erasure lets a checked throwable escape without being declared or wrapped.
      throw (T) thrown;
   }

   /**
    * Caches, once per slot, either a linked value or the LinkageError raised while linking it.
    */
   private static final class CallLinkage {
      /**
       * Five slots: 0, 2, 3 and 4 hold the text call sites, and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first entry stored in a slot; a thread that loses the race
         // drops its own result and returns the winner's, so every caller sees a single outcome.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored failure is thrown again on every access, so a slot that failed to link
            // never succeeds later.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap whose first parameter is a Lookup; the result is passed
            // through an identity handle for the class given as the third argument.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            // Errors pass through unchanged, while any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               // The site's target type must equal the requested MethodType passed as the third
               // argument, otherwise linking fails with WrongMethodTypeException.
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is. Otherwise the later checks override the default
         // IncompatibleClassChangeError, so a NoSuchMethodException becomes NoSuchMethodError.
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

            // The new error keeps the underlying cause, or the reflective exception itself when it
            // has no cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
