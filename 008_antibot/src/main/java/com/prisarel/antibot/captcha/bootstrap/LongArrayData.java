/*
 * Stores a long array as a tag that can be read from and written to a data stream, with a length
 * prefix followed by the values. Its user-facing text (prefixes, body, tail, description) is not
 * held as literals; each piece is fetched through one of four lazily linked call sites. Each site
 * is bound by the bootstrap c(...) to a(int, long), which decrypts an entry of encodedStrings9 on
 * first use and caches it in decodedStrings9. The static initializer derives the flag and index
 * fields, sizes both string tables, and fills the encoded table before any text can be requested.
 * CallSiteLinker keeps every linked handle, site or linkage error in a shared atomic array, so
 * concurrent first calls agree on a single result.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderF2;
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

   // Handle to the bootstrap method c(...), linked once and cached.
   private static MethodHandle bootstrapHandle() {
      // Cell 1 of the shared linker array holds the bootstrap handle; cells 0, 2, 3 and 4 hold the
      // call sites built from it.
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            // The lookup needs the exact (Lookup, String, MethodType)Object signature from
            // bootstrapType(), or findStatic fails and the error is stored instead.
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LongArrayData.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      // get() rethrows a stored linkage error, so a failed lookup fails the same way on every
      // later call.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Every string call site has type (int, long)String; the resolve methods depend on this when
    * they call invokeExact.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Keeps the caller's array itself, so later changes to that array show through this tag.
    */
   public LongArrayData(long[] values) {
      this.values = values;
   }

   @Override
   public long[] newLongBuffer() {
      return this.values;
   }

   public static NbtTag read(DataInputStream stream) {
      try {
         // The stream carries an int count followed by that many longs.
         int size = stream.readInt();
         if (size < 0) {
            // A negative count reaches the catch below and produces a text tag instead of an array
            // tag.
            throw new IOException("Negative long array length: " + size);
         }
         // The first allocation is capped at 1024 entries, so a large declared count does not
         // reserve its full size before any data arrives.
         long[] data = new long[Math.min(size, 1024)];

         // startIndex is 0, so filling begins at the first slot.
         for(int i = startIndex; i < size; ++i) {
            if (i == data.length) {
               // Capacity doubles but never passes the declared count; for a count of 3000 it goes
               // 1024, then 2048, then 3000.
               data = Arrays.copyOf(data, (int)Math.min((long)size, (long)data.length * 2L));
            }
            // A stream that ends early throws EOFException, which is an IOException and takes the
            // same catch path.
            data[i] = stream.readLong();
         }

         return new LongArrayData(data);
      } catch (IOException e) {
         // seedMaskInt is 0, so the prefix comes from table entry 0, and the exception message is
         // appended to it.
         return new NbtCaptchaText(resolvePrefix(seedMaskInt, seedLow ^ seedMaskLong) + e.getMessage());
      }
   }

   @Override
   public boolean equals(Object o) {
      // equalFlags is 0 and trueFlags is 1, so this yields true for the same object or for another
      // LongArrayData with equal contents, and false otherwise.
      return this != o && (!(o instanceof LongArrayData) || !Arrays.equals(((LongArrayData)o).values, this.values)) ? (equalFlags & 1) != 0 : (trueFlags & 1) != 0;
   }

   @Override
   public int hashCode() {
      // Uses the array contents, consistent with equals comparing through Arrays.equals.
      return Arrays.hashCode(this.values);
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // DataOutputStream writes the int and each long big-endian, matching what read consumes.
      stream.writeInt(this.values.length);

      for(int i = offsetZero; i < this.values.length; ++i) {
         stream.writeLong(this.values[i]);
      }

   }

   @Override
   public int getTypeId() {
      // countValue works out to 12: 805306368 has bits 28 and 29 set, and reversing them gives
      // bits 3 and 2.
      return countValue;
   }

   @Override
   public long[] copyValues(long[] buffer) {
      // Returns the stored array itself, not a copy.
      return this.values;
   }

   @Override
   public boolean hasLayer(int index) {
      // layerFlags is 1 and layerZero is 0, so this is true exactly when the array length is at
      // least index; a length of 5 gives true for index 5 and false for index 6.
      return this.values.length >= index ? (layerFlags & 1) != 0 : (layerZero & 1) != 0;
   }

   public static void skipRecords(DataInputStream stream) {
      try {
         // recordSize is 8, one long per record, so a count of n skips 8n bytes; an IOException is
         // swallowed and leaves the stream where it stopped.
         stream.skipBytes(stream.readInt() * recordSize);
      } catch (IOException e) {
         ;
      }
   }

   public long[] getArray() {
      return this.values;
   }

   // Looked up by name from c(...); decrypts and caches an entry of encodedStrings9.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two fixed constants before use, so callers pass a
      // pre-masked key.
      key ^= 0x3fL ^ 0xc68767ad00bd54a5L;
      // Each entry is decrypted only once; later calls return the cached string.
      if (decodedStrings9[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (58 + 10), (byte) (7 + 62), (byte) (64 + 19),
                  (byte) (17 + 30), (byte) (16 + 51), 66, (byte) (61 + 6), 47, (byte) (60 + 20), (byte) (38 + 37),
                  (byte) (28 + 39), (byte) (50 + 33), (byte) (51 + 2), (byte) (24 + 56), (byte) (82 + 15),
                  (byte) (48 + 52), (byte) (61 + 39), (byte) (94 + 11), (byte) (86 + 24), (byte) (100 + 3)},
                  StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (27 + 42), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.decodeString("\u0160\u016d\u016c\u012f\u016f\u016b\u0166\u016f\u017a\u0169\u0136\u0169\u0177\u017e\u0174\u016e\u017c\u0182\u013e\u0173\u0172\u0182\u0187\u0177\u017d\u0177\u0146\u0186\u017b\u018e\u014a\u04e2\u04ce\u04dd\u04d3\u04e3\u04da\u04d5\u04de\u04e2\u04e7\u04dc\u04cf\u04ec\u04ee", (byte)63, 66));
         }

         byte[] keyBytes = new byte[8];
         // The 64-bit key is split big-endian into eight bytes; a key of 0x0102030405060708 would
         // give bytes 01 through 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the eight bytes are turned into a secret through
         // DESKeySpec and the key factory.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64 text. It is decoded, decrypted, read as UTF-8 and cached at
         // the same index.
         decodedStrings9[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings9[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings9[index];
   }

   @Override
   public String textBody() {
      // nameMask is 2, so the body text is table entry 2.
      return resolveBody(nameMask, nameSeedHigh);
   }

   @Override
   public String textTail() {
      // maskOne is 1, so the tail is table entry 1 followed by the array length.
      return resolveTail(maskOne, keySeedHigh ^ keySeedLow) + this.values.length;
   }

   public String describeSeed() {
      // countMask is 3, so the description is table entry 3.
      return resolveDescription(countMask, seedHigh);
   }

   /**
    * Relies on generic erasure to throw any Throwable, checked or not, without declaring it; the
    * return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
      throw (T) exception;
   }

   public static void initStrings() {
      try {
         cipherKey2 = -3694184749681780765L;
         // The derived key feeds the byte split below the same way a(...) splits its key.
         long key = cipherKey2 ^ 0xc68767ad00bd54a5L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (32 + 37),
               (byte) (28 + 55), (byte) (6 + 41), (byte) (54 + 13), 66, (byte) (47 + 20), (byte) (35 + 12),
               (byte) (28 + 52), (byte) (24 + 51), (byte) (39 + 28), (byte) (56 + 27), (byte) (45 + 8),
               (byte) (75 + 5), (byte) (28 + 69), (byte) (20 + 80), 100, (byte) (81 + 24), (byte) (105 + 5),
               (byte) (22 + 81)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (50 + 33)},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // rounds is 1, so only case 0 runs and fills entries 0 to 3 of the encoded table.
         int rounds = 1;

         for(int index = 0; index < rounds; ++index) {
            switch (index) {
               case 0:
                  // The four entries filled here are the ones a(...) decrypts on demand for
                  // indices 0 to 3.
                  encodedStrings9[0] = StringDecoderE2.decodeText("\u0495\u0498\u0496\u04b8\u0495\u0487\u04ca\u04a3\u04bf\u04b9\u049b\u048a\u049f\u048c\u049a\u04bf\u04cc\u04af\u04b0\u04d1\u04cd\u04a6\u04d3\u04d3\u049b\u04a8\u04d4\u04df\u04b7\u0497\u04be\u04c0\u04df\u04df\u049f\u04bc\u04b5\u04b6\u04da\u04b8\u04c3\u04b7\u04d9\u04bf\u04ee\u04b1\u04c6\u04c4\u04c4\u04ed\u04f7\u04b5\u04d8\u04af\u04e3\u04e7\u04b3\u04b8\u04f5\u04ec\u04d4\u04e0\u0502\u04c0", (byte)50, 67);
                  encodedStrings9[1] = StringDecoderF2.decodeString("\u0147\u0154\u0148\u0152\u015f\u0153\u015c\u0163\u0139\u011b\u0150\u012b", (byte)50, 66);
                  encodedStrings9[2] = StringDecoderD2.decodeChars("\u0548\u0568\u0531\u0567\u0523\u0556\u0562\u053d\u056b\u0526\u055f\u055f\u0542\u054a\u0543\u054c\u0560\u056f\u0556\u0548\u054d\u057a\u0541\u0542", (byte)50, 69);
                  encodedStrings9[3] = StringDecoderE.decodeChars("\u0548\u0568\u0531\u0567\u0523\u0556\u0562\u053d\u056b\u0526\u055f\u055f\u0542\u054a\u0543\u054c\u0560\u056f\u0556\u0548\u054d\u057a\u0541\u0542", (byte)50, 69);
                  break;
               case 1:
                  encodedStrings9[0] = StringDecoderB2.decodeText("\u0495\u0498\u0496\u04b8\u0495\u0487\u04ca\u04a3\u04bf\u04b9\u049b\u048a\u049f\u048c\u049a\u04bf\u04cc\u04af\u04b0\u04d1\u04cd\u04a6\u04d3\u04d3\u049b\u04a8\u04d4\u04df\u04b7\u0497\u04be\u04c0\u04df\u04df\u049f\u04bc\u04b5\u04b6\u04da\u04b8\u04c3\u04b7\u04d9\u04bf\u04ee\u04b1\u04c6\u04c4\u04c4\u04ed\u04f7\u04b5\u04d8\u04af\u04e9\u04e5\u04b9\u04c9\u04b4\u04bf\u04bb\u04f6\u04f1\u04cf", (byte)50, 67);
                  encodedStrings9[1] = StringDecoderE2.decodeChars("\u0519\u0563\u0562\u0533\u0522\u055a\u0546\u0565\u0570\u055b\u054d\u0536", (byte)50, 69);
                  encodedStrings9[2] = StringDecoderB2.decodeValue("\u0548\u0568\u0531\u0567\u0523\u0556\u0562\u053d\u056b\u0526\u0562\u0569\u052c\u0565\u0542\u052c\u052d\u0559\u0562\u053a\u053b\u054d\u0572\u056b\u0579\u053d\u053a\u054a\u0580\u057e\u0543\u0552", (byte)50, 70);
                  encodedStrings9[3] = StringDecoderD.decode("\u013d\u015d\u0126\u015c\u0118\u014b\u0157\u0132\u0160\u011b\u0157\u0155\u0164\u0132\u0168\u0133\u0168\u0149\u014a\u0144\u016f\u015c\u014e\u0174\u0174\u0133\u015e\u016b\u0177\u0178\u0156\u014f", (byte)50, 65);
                  break;
               case 2:
                  encodedStrings9[0] = StringDecoderB.decodeChars("\u0567\u0554\u0549\u0538\u0537\u0539\u0525\u0567\u056f\u055e\u0539\u0536", (byte)50, 69);
                  break;
               case 4:
                  encodedStrings9[0] = StringDecoderC.decodeText("\u04bd\u04b0\u0499\u04c1\u049b\u04b5\u04a2\u04c8\u0489\u0497\u04bd\u04a8\u04cf\u049f\u048f\u04bb\u0494\u0490\u04b2\u04c9\u04d4\u04b1\u049e\u049f", (byte)50, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Failures from the cipher setup leave static initialization as unchecked throws.
         throw rethrow(thrown);
      }
   }

   // Bootstrap for the string call sites; binds them to a(int, long).
   public static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The target is looked up with a fixed name and descriptor, then adapted with asType to
         // the type the call site asked for.
         return new MutableCallSite(lookup.findStatic(LongArrayData.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderA2.decode("\u0127\u0149\u014b\u012b\u014f\u016e\u0166\u017c\u0168\u0137\u0175\u016b\u0179\u0173\u013c\u0161\u0183\u0182\u017a\u0180\u017a\u014f",
               (byte)64, 65), LongArrayData.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // The failure message names the requested call site name and type, and keeps the original
         // exception as the cause.
         throw new RuntimeException(StringDecoder2.decodeText("\u04d8\u04e5\u04e4\u04a7\u04e7\u04e3\u04de\u04e7\u04f2\u04e1\u04ae\u04e1\u04ef\u04f6\u04ec\u04e6\u04f4\u04fa\u04b6\u04eb\u04ea\u04fa\u04ff\u04ef\u04f5\u04ef\u04be\u04fe\u04f3\u0506\u04c2\u085a\u0846\u0855\u084b\u085b\u0852\u084d\u0856\u085a\u085f\u0854\u0847\u0864\u0866\u04dc",
               (byte)64, 67) + name
               + StringDecoderB2.decodeString("\u0139", (byte)64, 66)
               + type.toString(), e);
      }
   }

   private static String resolvePrefix(int index, long key) {
      // Cell 0 is filled once; later calls reuse the linked site or rethrow its stored error.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            // The bootstrap gets this class's lookup, a fixed site name and the (int, long)String
            // type, just as a JVM-linked call site would.
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the cast to String and the int and long arguments to match siteType()
         // exactly, or it throws WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, such as a cipher exception from a(...),
         // without wrapping it.
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String resolveBody(int index, long key) {
      // Same scheme as resolvePrefix, using cell 2.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String resolveTail(int index, long key) {
      // Same scheme as resolvePrefix, using cell 3.
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String resolveDescription(int index, long key) {
      // Same scheme as resolvePrefix, using cell 4.
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   // Lazily links call sites and method handles, remembering the first result or linkage failure per cell.
   private static final class CallSiteLinker {
      /**
       * Five cells, indexed 0 to 4, shared by the bootstrap handle and the four string call sites.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored result, so when threads race, all of them
         // return the same stored entry.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored failure is thrown again on every access instead of retrying the link.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the requested MethodType, and the site's target must match it
            // exactly, as the JVM requires for bootstrapped sites.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap whose first parameter is a Lookup and that has at least two
            // parameters.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The bootstrap's result is passed through an identity handle for the requested class,
            // which converts it to that type or throws.
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the reflective exception is mapped to
         // the matching error, defaulting to IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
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
         // The cause is the original cause when there is one, and otherwise the reflective
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same erasure rethrow as the outer rethrow helper.
         throw (T)thrown;
      }
   }

   public final long[] values;
   /**
    * Rotating 0 in either direction gives 0, so reading starts at index 0.
    */
   public static int startIndex = 0 >>> 19 | 0 << -19;
   public static int offsetZero;
   public static int maskOne;
   public static long keySeedHigh;
   public static long keySeedLow;
   public static int nameMask;
   public static long nameSeedHigh;
   public static int seedMaskInt;
   public static long seedLow;
   public static long seedMaskLong;
   public static int countMask;
   public static int countValue;
   public static long seedHigh;
   public static int layerFlags;
   public static int layerZero;
   public static int trueFlags;
   public static int equalFlags;
   /**
    * Cache of decrypted strings, filled lazily by a(...).
    */
   public static String[] decodedStrings9;
   /**
    * Base64 ciphertext entries filled by initStrings().
    */
   public static String[] encodedStrings9;
   public static int stringTableSize;
   public static int keyTableSize;
   public static int recordSize;
   public static long cipherKey2;

   static {
      seedMaskInt = Integer.reverse(0);
      seedLow = Long.reverse(-4041222898823078605L);
      seedMaskLong = Long.reverse(-288230376151711744L);
      offsetZero = Integer.reverse(0);
      // A shift count uses only its low five bits, so this rotates 4096 right by 9 (201 & 31 = 9),
      // giving 8; the left shift by 23 overflows to 0.
      recordSize = 4096 >>> 201 | 4096 << -201;
      // Reversing Integer.MIN_VALUE moves bit 31 to bit 0, giving 1.
      maskOne = Integer.reverse(Integer.MIN_VALUE);
      keySeedHigh = Long.reverse(-4041222898823078605L);
      keySeedLow = Long.reverse(-288230376151711744L);
      // This rotates 2^24 right by 23, giving 2; the left part shifts by 9 and overflows to 0.
      nameMask = (16777216 >>> 247 | 16777216 << ~247 + 1) & ~0;
      nameSeedHigh = Long.reverse(4317458009576561971L);
      // 0xC0000000 reversed gives bits 0 and 1, so countMask is 3.
      countMask = Integer.reverse(-1073741824);
      seedHigh = Long.reverse(4317458009576561971L);
      countValue = Integer.reverse(805306368);
      // This rotates 65536 by 16 each way; 65536 >>> 16 is 1 and 65536 << 16 overflows to 0, so
      // the result is 1.
      layerFlags = 65536 >>> 48 | 65536 << -48;
      layerZero = Integer.reverse(0);
      trueFlags = Integer.reverse(Integer.MIN_VALUE);
      equalFlags = Integer.reverse(0);
      // 16 rotated right by 2 is 4, and 128 below rotated right by 5 is also 4, so both tables
      // have four slots, covering the indices 0 to 3 in use.
      stringTableSize = (16 >>> 194 | 16 << ~194 + 1) & ~0;
      keyTableSize = (128 >>> 37 | 128 << ~37 + 1) & ~0;
      // Both arrays must exist before initStrings() runs, because it writes into encodedStrings9
      // and a(...) reads both.
      decodedStrings9 = new String[stringTableSize];
      encodedStrings9 = new String[keyTableSize];
      initStrings();
   }
}
