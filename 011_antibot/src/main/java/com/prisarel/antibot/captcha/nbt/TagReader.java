/*
 * Represents a tag that carries one answer string: readCaptcha reads it with
 * DataInputStream.readUTF, writeTo writes it back with writeUTF, and equality, hashing and answer
 * checks all compare that string. Fixed texts for the header, label, details and read errors are
 * not held as plain literals. The static initializer fills a table of Base64 ciphertexts, and each
 * decode method links an (int, long) to String call site once, through a cached bootstrap handle,
 * then invokes it with a table index and a key. CallSiteCache keeps each linked site, or its
 * linkage error, in an atomic slot, so every later call reuses the first outcome.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderG;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TagReader extends Tag {
   private static int seedG = Integer.reverse(0);
   /**
    * The answer string, stored exactly as read. getAnswer substitutes a decoded default when it is
    * null.
    */
   public final String zeroFlag;
   private static int equalFlag;
   private static int notEqualFlag;
   /**
    * Cache of decrypted texts, indexed like intSeedF; a null entry means that index has not been
    * decrypted yet.
    */
   private static String[] emptyArrayLength;
   /**
    * Base64 ciphertexts filled by initEncryptedStrings and decrypted on demand by a.
    */
   private static String[] intSeedF;
   private static int decodedSize;
   private static long intSeedI;
   private static int encodedSize;
   private static int sixthIndex;
   private static int typeIndex;
   private static long typeKey;
   private static int labelIndex;
   private static long labelKey;
   private static long answerKeyA;
   private static long answerKeyB;
   private static int answerIndex;
   private static long suffixKeyA;
   private static long suffixKeyB;
   private static int suffixIndex;
   private static long active;
   private static int weight;
   private static int suffixChar;

   static {
      // Rotating -1 leaves every bit set, so seedG & sixthIndex is just seedG, which
      // Integer.reverse(0) makes 0. readCaptcha therefore asks for index 0.
      sixthIndex = -1 >>> 13 | -1 << 32 - 13;
      active = Long.reverse(-5653909917987330487L);
      // Integer.reverse moves MIN_VALUE's single top bit to bit 0, so answerIndex is 1. The same
      // tracing gives suffixIndex 2, labelIndex 3 and typeIndex 4, so each text has its own table
      // slot.
      answerIndex = Integer.reverse(Integer.MIN_VALUE);
      answerKeyA = Long.reverse(-6950946610670033335L);
      answerKeyB = Long.reverse(3314649325744685056L);
      suffixIndex = 16 >>> 3 | 16 << 64 - 3;
      suffixKeyA = Long.reverse(-6950946610670033335L);
      suffixKeyB = Long.reverse(3314649325744685056L);
      suffixChar = (34816 >>> 10 | 34816 << 32 - 10) & ~0;
      labelIndex = Integer.reverse(-1073741824);
      labelKey = Long.reverse(-5653909917987330487L);
      typeIndex = Integer.reverse(536870912);
      typeKey = Long.reverse(-5653909917987330487L);
      weight = Integer.reverse(268435456);
      // Int shift distances are taken mod 32, so 131072 (bit 17) >>> 49 acts as >>> 17 and gives
      // 1, while << 15 pushes bit 17 past bit 31 and gives 0. equalFlag is therefore 1, and
      // notEqualFlag, a rotation of 0, stays 0.
      equalFlag = 131072 >>> 49 | 131072 << 64 - 49;
      notEqualFlag = 0 >>> 15 | 0 << 64 - 15;
      decodedSize = Integer.reverse(-1610612736);
      encodedSize = Integer.reverse(-1610612736);
      // Integer.reverse(0xA0000000) is 5, so both tables have five slots, matching indices 0 to 4.
      emptyArrayLength = new String[decodedSize];
      intSeedF = new String[encodedSize];
      initEncryptedStrings();
   }

   private static void initEncryptedStrings() {
      try {
         intSeedI = -7897780729648344583L;
         long seed = intSeedI ^ 0x78cb139115c175e8L;
         char[] data = new char[0];
         Cipher cipher = Cipher.getInstance(new String(data));
         data = new char[0];
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(data));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));

         // Fills the key big-endian: for keyIndex 1 the value is shifted left 8 and then right 56,
         // which keeps bits 55 to 48 as byte 1.
         for(int keyIndex = 1; keyIndex < 8; ++keyIndex) {
            keyBytes[keyIndex] = (byte)((int)(seed << keyIndex * 8 >>> 56));
         }

         SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero eight-byte IV.
         cipher.init(2, secretKey, iv);

         int length = 1;
         // With length 1 the loop body runs once, for mod 0, which fills all five table entries.
         for(int mod = 0; mod < length; ++mod) {
            switch (mod) {
               case 0:
                  intSeedF[0] = StringDecoderD2.decrypt("", (byte)17, 66);
                  intSeedF[1] = StringDecoderG.restore("", (byte)17, 70);
                  intSeedF[2] = StringDecoderF3.unscramble("", (byte)17, 68);
                  intSeedF[3] = StringDecoderB.reveal("", (byte)17, 69);
                  intSeedF[4] = StringDecoderB.restore("", (byte)17, 70);
                  break;
               case 1:
                  intSeedF[0] = DescriptorDecoder2.unmask("", (byte)17, 67);
                  intSeedF[1] = StringCipherB.reveal("", (byte)17, 69);
                  intSeedF[2] = StringDecoderA.decode("", (byte)17, 65);
                  intSeedF[3] = StringDecoder13.unmask("", (byte)17, 67);
                  intSeedF[4] = StringDecoderD2.unscramble("", (byte)17, 68);
                  break;
               case 2:
                  intSeedF[0] = StringDecoderF3.reveal("", (byte)17, 69);
                  break;
               case 4:
                  intSeedF[0] = DescriptorDecoder.decode("", (byte)17, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable exception) {
         // rethrow lets any failure, checked or not, leave the initializer, so class
         // initialization fails with it.
         throw rethrow(exception);
      }
   }

   @Override
   public void writeTo(DataOutputStream stream) throws IOException {
      // Only the answer is written, so readCaptcha can restore an equal tag from the same bytes.
      writeString(stream, this.zeroFlag);
   }

   /**
    * readShort consumes the two-byte length prefix that writeUTF emits, and skipBytes then passes
    * over the encoded text. An IOException is swallowed, so the stream position is then
    * unspecified.
    */
   static void skipString(DataInputStream stream) {
      try {
         stream.skipBytes(stream.readShort());
      } catch (IOException ignored) {
      }

   }

   @Override
   public boolean isAnswer(String solution) {
      // An exact, case-sensitive comparison against the effective answer, including the decoded
      // default when zeroFlag is null.
      return this.getAnswer().equals(solution);
   }

   @Override
   public String describePayload() {
      return this.getAnswer();
   }

   public static Tag readCaptcha(DataInputStream stream) {
      try {
         // An IOException, such as the stream ending early, is turned into an InvalidTag whose
         // message is the decoded index 0 text followed by the exception's message.
         return new TagReader(stream.readUTF());
      } catch (IOException exception) {
         return new InvalidTag(decodeReadError(seedG & sixthIndex, active) + exception.getMessage());
      }
   }

   public String getAnswer() {
      // The default comes from table index 1 with the key formed by XOR of the two answer keys.
      return this.zeroFlag != null ? this.zeroFlag : decodeAnswerText(answerIndex, answerKeyA ^ answerKeyB);
   }

   public TagReader(String answer2) {
      this.zeroFlag = answer2;
   }

   @Override
   public String describeHeader() {
      return decodeHeaderText(typeIndex, typeKey);
   }

   // Decrypts and caches the string at the given index; bootstrap() finds this method by the name "a".
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's value is mixed with two constants before it becomes key material, so callers
      // pass their stored key, not the raw DES key.
      long seedLocal = seed ^ 116L ^ 0x78cb139115c175e8L;
      // Decryption happens at most once per slot in sequence. Concurrent first callers may both
      // decrypt, but they store the same deterministic result.
      if (emptyArrayLength[index] == null) {
         char[] data = new char[0];
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(data));
            data = new char[0];
            factory = SecretKeyFactory.getInstance(new String(data));
         } catch (Exception exception) {
            throw new RuntimeException(StringDecoder14.unscramble("", (byte)78, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seedLocal >>> 56));

         for(int keyIndex = 1; keyIndex < 8; ++keyIndex) {
            keyBytes[keyIndex] = (byte)((int)(seedLocal << keyIndex * 8 >>> 56));
         }

         SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         // The entry is Base64-decoded, DES-decrypted with the key built above, and the plaintext
         // bytes are read as UTF-8.
         emptyArrayLength[index] = new String(cipher.doFinal(Base64.getDecoder().decode(intSeedF[index])), StandardCharsets.UTF_8);
      }

      return emptyArrayLength[index];
   }

   @Override
   public int hashCode() {
      // Hashes the same field that equals compares, which keeps equal tags in the same hash
      // bucket.
      return this.zeroFlag.hashCode();
   }

   @Override
   public boolean equals(Object object) {
      if (this == object) {
         // equalFlag's low bit is set, so this yields true; notEqualFlag's yields false.
         return (equalFlag & 1) != 0;
      } else if (!(object instanceof TagReader)) {
         return (notEqualFlag & 1) != 0;
      } else {
         // Two tags are equal exactly when their stored answers are equal.
         return ((TagReader)object).zeroFlag.equals(this.zeroFlag) ? (equalFlag & 1) != 0 : (notEqualFlag & 1) != 0;
      }
   }

   @Override
   public int getId() {
      // Every instance returns the same static value, Integer.reverse(2^28), which is 8.
      return weight;
   }

   @Override
   public String normalize(String input) {
      // The input is ignored: normalization always yields this tag's answer.
      return this.getAnswer();
   }

   public String getLabel() {
      return decodeLabelText(labelIndex, labelKey);
   }

   static void writeString(DataOutputStream stream, String string) throws IOException {
      stream.writeUTF(string);
   }

   @Override
   public String describeDetails() {
      // Builds the decoded index 2 prefix, then the answer, then one char from suffixChar,
      // computed in the initializer.
      return decodeSuffixText(suffixIndex, suffixKeyA ^ suffixKeyB) + this.getAnswer() + (char)suffixChar;
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The found method's descriptor comes from a decoded string. asType adapts it to the call
         // site's type, and the handle is wrapped in a MutableCallSite.
         return new MutableCallSite(lookup.findStatic(TagReader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.decode("", (byte)124, 65), TagReader.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         // Any lookup or adaptation failure is reported with the requested name and type appended.
         throw new RuntimeException(StringDecoderE.restore("", (byte)124, 70) + name + StringDecoderD.decode("", (byte)124, 65) + type.toString(), exception);
      }
   }

   /**
    * The generic cast is erased, so a checked exception propagates without being declared. The
    * RuntimeException return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   private static String decodeReadError(int seed, long data) {
      // Slot 0 holds the call site for this text. The first call links it, and a LinkageError is
      // stored so later calls rethrow it instead of linking again.
      TagReader.CallSiteCache cache = (TagReader.CallSiteCache)TagReader.CallSiteCache.cells.get(0);
      if (cache == null) {
         try {
            cache = TagReader.CallSiteCache.keep(0, TagReader.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cache = TagReader.CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type, which stringSiteType supplies
         // and site verifies.
         return (String)((CallSite)cache.get()).getTarget().invokeExact(seed, data);
      } catch (Throwable thrown) {
         throw TagReader.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the handle that all decode methods use to create their call sites.
      TagReader.CallSiteCache cache = (TagReader.CallSiteCache)TagReader.CallSiteCache.cells.get(1);
      if (cache == null) {
         try {
            cache = TagReader.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TagReader.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            // Reflective failures are converted to the matching LinkageError so that they are
            // cached and rethrown like linkage errors.
            cache = TagReader.CallSiteCache.keep(1, (Object)null, TagReader.CallSiteCache.failure(exception));
         } catch (LinkageError error) {
            cache = TagReader.CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cache.get();
   }

   private static MethodType bootstrapType() {
      // The usual invokedynamic bootstrap shape (Lookup, name, MethodType) returning Object, which
      // matches bootstrap's signature.
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType stringSiteType() {
      // The type of every text call site: an int index and a long key in, a String out.
      Class[] params = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, params);
   }

   private static String decodeAnswerText(int seed, long data) {
      // Same scheme as decodeReadError, using slot 2, for the default answer.
      TagReader.CallSiteCache cache = (TagReader.CallSiteCache)TagReader.CallSiteCache.cells.get(2);
      if (cache == null) {
         try {
            cache = TagReader.CallSiteCache.keep(2, TagReader.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cache = TagReader.CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(seed, data);
      } catch (Throwable thrown) {
         throw TagReader.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeHeaderText(int seed, long data) {
      // Same scheme, using slot 3, for the header text.
      TagReader.CallSiteCache cache = (TagReader.CallSiteCache)TagReader.CallSiteCache.cells.get(3);
      if (cache == null) {
         try {
            cache = TagReader.CallSiteCache.keep(3, TagReader.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cache = TagReader.CallSiteCache.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(seed, data);
      } catch (Throwable thrown) {
         throw TagReader.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeLabelText(int seed, long data) {
      // Same scheme, using slot 4, for the label text.
      TagReader.CallSiteCache cache = (TagReader.CallSiteCache)TagReader.CallSiteCache.cells.get(4);
      if (cache == null) {
         try {
            cache = TagReader.CallSiteCache.keep(4, TagReader.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cache = TagReader.CallSiteCache.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(seed, data);
      } catch (Throwable thrown) {
         throw TagReader.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String decodeSuffixText(int seed, long data) {
      // Same scheme, using slot 5, for the details prefix.
      TagReader.CallSiteCache cache = (TagReader.CallSiteCache)TagReader.CallSiteCache.cells.get(5);
      if (cache == null) {
         try {
            cache = TagReader.CallSiteCache.keep(5, TagReader.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            cache = TagReader.CallSiteCache.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(seed, data);
      } catch (Throwable thrown) {
         throw TagReader.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   // Links each call site once and remembers either the result or the linkage error.
   private static final class CallSiteCache {
      /**
       * Six slots: 0 and 2 to 5 hold call sites, and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<TagReader.CallSiteCache> cells = new AtomicReferenceArray(6);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static TagReader.CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored outcome. Re-reading the slot makes racing
         // threads all return that same winner.
         cells.compareAndSet(cell, null, new TagReader.CallSiteCache(value, error));
         return (TagReader.CallSiteCache)cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every access, so a slot that failed to link keeps
         // failing.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Sneaky rethrow used by the decode methods to pass Throwables from invokeExact through
       * unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            // args are (lookup, name, type), so args[2] is the MethodType the resulting site must
            // match.
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Rejects a bootstrap that does not take a Lookup first and at least two parameters.
            // Otherwise its result is cast to the Class in args[2] through an identity handle.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A LinkageError cause is returned as is. Otherwise the exception maps to
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, or falls back to
         // IncompatibleClassChangeError, keeping the original cause.
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            Object result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(error.getMessage());
            }

            ((Throwable)result).initCause(error.getCause() == null ? error : error.getCause());
            return (LinkageError)result;
         }
      }
   }
}
