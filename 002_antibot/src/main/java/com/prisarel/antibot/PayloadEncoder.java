/*
 * Builds an application/x-www-form-urlencoded style body from alternating name and value arguments
 * and returns it as UTF-8 bytes, and separately GZIP-compresses a byte array after handing two
 * table strings to an ArchiveWriterFactory. All literal text, such as the separator, the
 * assignment text, the charset names and the error messages, comes from an encrypted string table
 * rather than from literals. Each stringSiteN method lazily links a MutableCallSite through
 * bootstrap, whose target is the decrypting method a. Method a decrypts one Base64 entry of
 * encryptedStrings with a DES key derived from the passed key and caches the result in
 * decryptedStrings. The static initializer fills encryptedStrings before any of this can run.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PayloadEncoder {
   // Index and key pairs into the encrypted string table
   private static int stride = Integer.reverse(1073741824);
   private static int oddLengthIndex = Integer.reverse(0);
   /**
    * Most keys are passed to their string site XORed with the matching mask field, but
    * oddLengthKey and nullNameKey are passed unmasked, so each key and mask pair must be changed
    * together.
    */
   private static long oddLengthKey = Long.reverse(5135227808846488543L);
   private static int startIndex = Integer.reverse(0);
   private static int separatorIndex = Integer.reverse(Integer.MIN_VALUE);
   private static long separatorKey = Long.reverse(2541154423481082847L);
   private static long separatorMask = Long.reverse(7205759403792793600L);
   /**
    * Java uses only the low five bits of an int shift distance, so 134 acts as 6 and ~134 + 1 =
    * -134 acts as 26. That makes 128 >>> 6 = 2, while 128 << 26 overflows to 0, so the index is 2.
    */
   private static int nullNameIndex = 128 >>> 134 | 128 << ~134 + 1;
   private static long nullNameKey = Long.reverse(5135227808846488543L);
   private static int nameCharsetIndex = -1073741824 >>> 158 | -1073741824 << ~158 + 1;
   private static long nameCharsetKey = Long.reverse(2541154423481082847L);
   private static long nameCharsetMask = Long.reverse(7205759403792793600L);
   private static int assignIndex = Integer.reverse(536870912);
   private static long assignKey = Long.reverse(2541154423481082847L);
   private static long assignMask = Long.reverse(7205759403792793600L);
   private static int nullValueIndex = Integer.reverse(-1610612736);
   private static long nullValueKey = Long.reverse(2541154423481082847L);
   private static long nullValueMask = Long.reverse(7205759403792793600L);
   private static int valueCharsetIndex = Integer.reverse(1610612736);
   private static long valueCharsetKey = Long.reverse(2541154423481082847L);
   private static long valueCharsetMask = Long.reverse(7205759403792793600L);
   private static int entryNameIndex = 112 >>> 164 | 112 << ~164 + 1;
   private static long entryNameKey = Long.reverse(2541154423481082847L);
   private static long entryNameMask = Long.reverse(7205759403792793600L);
   private static int entryValueIndex = (131072 >>> 78 | 131072 << ~78 + 1) & ~0;
   private static long entryValueKey = Long.reverse(2541154423481082847L);
   private static long entryValueMask = Long.reverse(7205759403792793600L);
   private static int gzipErrorIndex = 72 >>> 163 | 72 << -163;
   private static long gzipErrorKey = Long.reverse(2541154423481082847L);
   private static long gzipErrorMask = Long.reverse(7205759403792793600L);
   /**
    * Reversing 1342177280 (bits 30 and 28) gives bits 1 and 3, so the count is 10. For
    * encryptedCount, 81920 >>> 13 = 10 and the << 19 term overflows to 0, so both arrays hold 10
    * entries and every index field must stay below 10.
    */
   private static int decryptedCount = Integer.reverse(1342177280);
   private static int encryptedCount = 81920 >>> 13 | 81920 << ~13 + 1;
   /**
    * A null slot means the entry has not been decrypted yet, and method a fills it on first use.
    */
   private static String[] decryptedStrings = new String[decryptedCount];
   private static String[] encryptedStrings = new String[encryptedCount];
   private static long seed;

   static {
      // Running this in the static initializer guarantees that encryptedStrings is populated
      // before any public method can reach a string site.
      initStrings();
   }

   /**
    * Arguments alternate name, value, name, value. Each name and value is URL-encoded with a
    * charset name taken from the table and joined with the table's assignment text.
    */
   public static byte[] encodeForm(Object... values) {
      // With stride 2, an odd argument count is rejected before any work is done. An empty array
      // passes this check and produces an empty byte array.
      if (values.length % stride != 0) {
         throw new IllegalArgumentException(stringSite0(oddLengthIndex, oddLengthKey));
      } else {
         StringBuilder builder = new StringBuilder();

         // Position advances twice per pair, once in values[position++] and once in the loop
         // update. For four arguments, the first pass reads 0 and 1 and the second reads 2 and 3.
         for (int position = startIndex; position < values.length; position++) {
            // The separator goes in only once something has been appended, so it appears between
            // pairs but never before the first one.
            if (builder.length() > 0) {
               builder.append(stringSite1(separatorIndex, separatorKey ^ separatorMask));
            }

            Object name = values[position++];
            // A null name is rejected, but a null value is allowed and replaced by a table string
            // before encoding.
            if (name == null) {
               throw new IllegalArgumentException(stringSite2(nullNameIndex, nullNameKey));
            }

            Object value = values[position];

            try {
               builder.append(
                     URLEncoder.encode(name.toString(), stringSite6(nameCharsetIndex, nameCharsetKey ^ nameCharsetMask)))
                  .append(stringSite5(assignIndex, assignKey ^ assignMask))
                  .append(URLEncoder.encode(value == null ? stringSite3(nullValueIndex, nullValueKey ^ nullValueMask) : value.toString(), stringSite4(valueCharsetIndex, valueCharsetKey ^ valueCharsetMask)));
            } catch (UnsupportedEncodingException exception) {
               // The charset names are only known at run time, so the checked exception is wrapped
               // in an unchecked one.
               throw new RuntimeException(exception);
            }
         }

         return builder.toString().getBytes(StandardCharsets.UTF_8);
      }
   }

   /**
    * Has the invokedynamic bootstrap shape (Lookup, name, type). It builds a MutableCallSite
    * around a static method of this class whose descriptor comes from KeyStringDecoder, and asType
    * adapts that method to the requested type. The name argument is used only in the failure
    * message.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  PayloadEncoder.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     KeyStringDecoder.B("", (byte)77, 66),
                     PayloadEncoder.class.getClassLoader()
                  )
               )
               .asType(type)
         );
      } catch (Exception exception) {
         // Any lookup or adaptation failure is wrapped with the requested name and type in the
         // message, and the original exception is kept as the cause.
         throw new RuntimeException(
            StringDecoderB2.B("", (byte)77, 66) + name + StringDecoderA3.E("", (byte)77, 69) + type.toString(), exception
         );
      }
   }

   /**
    * writerFactory.b receives two table strings before compression starts, so that call happens
    * even when compression later fails.
    */
   public static byte[] gzipCompress(ArchiveWriterFactory writerFactory, byte[] data) {
      writerFactory.b(
            stringSite7(entryNameIndex, entryNameKey ^ entryNameMask),
         stringSite8(entryValueIndex, entryValueKey ^ entryValueMask)
      );

      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         // Closing the GZIPOutputStream finishes the stream and writes the GZIP trailer.
         // toByteArray is therefore called only after the try-with-resources block has closed it;
         // reading earlier would give truncated output.
         try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(data);
         }

         return output.toByteArray();
      } catch (IOException exception) {
         // The IOException is wrapped with a table message, and the original is kept as the cause.
         throw new RuntimeException(stringSite9(gzipErrorIndex, gzipErrorKey ^ gzipErrorMask), exception);
      }
   }

   /**
    * Derives a DES key from seed, initialises a cipher in decrypt mode and fills encryptedStrings
    * with Base64 text from helper decoders. The slot numbers written here are the indexes that the
    * index fields refer to.
    */
   private static void initStrings() {
      try {
         seed = -304836505375882556L;
         long key = seed ^ 0x4a1e5038a0dcd328L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         // Spreads the 64-bit key big-endian over eight bytes: byte i is shifted to the top and
         // then moved down by 56. For example, 0x0102030405060708 gives the bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(
            2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0})
         );
         // Because stages is 1, the loop runs only stage 0, so the assignments under case 0 are
         // the ones that populate the table.
         int stages = 1;

         for (int stage = 0; stage < stages; stage++) {
            switch (stage) {
               case 0:
                  encryptedStrings[0] = StringDecoderD.B("", (byte)63, 66);
                  encryptedStrings[1] = CommandTextDecoder.B("", (byte)63, 66);
                  encryptedStrings[2] = StringDecoderG2.F("", (byte)63, 70);
                  encryptedStrings[3] = KeyStringDecoder.E("", (byte)63, 69);
                  encryptedStrings[4] = ByteStringDecoder.C("", (byte)63, 67);
                  encryptedStrings[5] = StringDecoderN.E("", (byte)63, 69);
                  encryptedStrings[6] = StringDecoderB2.C("", (byte)63, 67);
                  encryptedStrings[7] = ArrayStringDecoder.C("", (byte)63, 67);
                  encryptedStrings[8] = StringDecoderG2.B("", (byte)63, 66);
                  encryptedStrings[9] = StringDecoderH.A("", (byte)63, 65);
                  break;
               case 1:
                  encryptedStrings[0] = Base64TextDecoder.A("", (byte)63, 65);
                  encryptedStrings[1] = StringDecoderD.B("", (byte)63, 66);
                  encryptedStrings[2] = ErrorStringDecoder.A("", (byte)63, 65);
                  encryptedStrings[3] = MessageTextDecoder.C("", (byte)63, 67);
                  encryptedStrings[4] = CommandTextDecoder.B("", (byte)63, 66);
                  encryptedStrings[5] = StringDecoderG.D("", (byte)63, 68);
                  encryptedStrings[6] = HostTextDecoder.C("", (byte)63, 67);
                  encryptedStrings[7] = StringDecoderA2.F("", (byte)63, 70);
                  encryptedStrings[8] = CipherStringDecoder.D("", (byte)63, 68);
                  encryptedStrings[9] = ConfigTextDecoder.A("", (byte)63, 65);
                  break;
               case 2:
                  encryptedStrings[0] = Base64StringDecoder.E("", (byte)63, 69);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  encryptedStrings[0] = CipherStringDecoder.A("", (byte)63, 65);
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, including checked ones. Since this runs
         // during static initialisation, any failure here makes the class unusable.
         throw rethrow(thrown);
      }
   }

   // Looked up by name from the call-site bootstrap, so the name must stay "a"
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Undoes the call site's masking. XOR is order-independent, so the effective key is the
      // passed key ^ 38 ^ 0x4a1e5038a0dcd328.
      key ^= 38L;
      key ^= 0x4a1e5038a0dcd328L;
      // Decryption happens once per index, and later calls return the cached string. Two threads
      // racing on the first call may both decrypt, but they store the same result.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;

         try {
            cipher = Cipher.getInstance(
               new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            keyFactory = SecretKeyFactory.getInstance(
               new String(new byte[]{}, StandardCharsets.UTF_8)
            );
         } catch (Exception exception) {
            // A failure to obtain the cipher or key factory becomes a RuntimeException with a
            // table message, and the original exception is not attached.
            throw new RuntimeException(HostTextDecoder.F("", (byte)2, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(
            2,
            keyFactory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0})
         );
         // The entry is Base64-decoded, decrypted and then read as UTF-8. A wrong key or a corrupt
         // entry surfaces as BadPaddingException or IllegalBlockSizeException.
         decryptedStrings[index] = new String(
            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8
         );
      }

      return decryptedStrings[index];
   }

   /**
    * T is inferred as an unchecked type at each call site, so a checked throwable escapes without
    * being declared. The RuntimeException return type lets callers write throw rethrow(...) so the
    * compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Resolves an encrypted string through a lazily linked call site
   private static String stringSite0(int index, long key) {
      // Cell 0 holds this site's linkage. The first call links it, and later calls reuse it; a
      // LinkageError is stored too, so every later call rethrows that same error instead of
      // retrying.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type that siteType describes, including
         // the String cast and primitive arguments; any other shape throws
         // WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Shared by every stringSite method through cell 1. A ReflectiveOperationException from the
    * lookup is converted to a LinkageError by failure, so it can be stored and rethrown like a
    * direct linkage error.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1,
                  MethodHandles.lookup().findStatic(PayloadEncoder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Must match the bootstrap signature (Lookup, String, MethodType)Object, or findStatic cannot
    * find it.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every string site exposes; it matches a(int, long) returning String.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like stringSite0, but the cells are numbered from 2 here because cell 1 belongs to
    * bootstrapHandle.
    */
   private static String stringSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite7(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String stringSite8(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * The last string site uses cell 10, the highest index the 11-slot cells array allows.
    */
   private static String stringSite9(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static final class CallSiteLinkage {
      /**
       * One slot for each of the ten string sites plus one for the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null means the first stored linkage wins. Returning the cell's current
       * content makes racing threads share that winner rather than their own copies.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on each access, so a failed link fails the same way every
       * time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals the requested type in arguments[2]. Errors pass through unchanged, while any
       * other throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               }

               throw new WrongMethodTypeException();
            }

            throw new ClassCastException();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is a Lookup and that has at least two
       * parameters. Its result is passed through an identity handle of the class in arguments[2],
       * which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            Class<?> lookupClass = MethodHandles.Lookup.class;
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == lookupClass) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }

            throw new BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * If the cause is already a LinkageError, it is returned as is. Otherwise the matching error
       * is built: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
       * IncompatibleClassChangeError.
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
            // The new error's cause is the reflective exception's own cause when it has one,
            // otherwise the exception itself.
            return (LinkageError)error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow. Callers write throw pass(...) so that
       * invokeExact failures propagate unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
