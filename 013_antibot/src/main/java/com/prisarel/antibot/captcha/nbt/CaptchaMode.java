/*
 * Holds one short value as a tag that is read and written as exactly two bytes and returned by
 * getMode, getSize, identityShort and hashCode. The boolean answers from isAnimated, identityBool
 * and equals each pick one of two static bit fields, depending on whether the mode is nonzero or
 * the comparison matched, and return that field's lowest bit. Display text for the prefix, suffix,
 * title and read-error message comes from four private call-site helpers. Each links lazily
 * through the nested IndyLinkage cells to a MutableCallSite built by bootstrap, whose target
 * decrypts and caches one entry of a string table. The static initializer fills the encrypted
 * table before any instance exists.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.MessageCatalogE;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.MessageCatalogU;
import com.prisarel.antibot.DescriptorStringDecoder;
import com.prisarel.antibot.MessageCatalogQ;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoderEleven;
import com.prisarel.antibot.MessageCatalogP;
import com.prisarel.antibot.StringDecoder09;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.MessageCatalogT;
import com.prisarel.antibot.MessageCatalogG;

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

public class CaptchaMode extends Tag {
   /**
    * The seed and key fields below are computed once at class initialization and passed in pairs
    * to the call-site helpers; some keys are the XOR of two fields, taken at each call.
    */
   private static long decodeKeyA = Long.reverse(-671220244332428276L);
   private static int nameSeedA = Integer.rotateRight(1073741824, 30);
   private static long nameKeyA = Long.reverse(-671220244332428276L);
   private static int labelSeed = Integer.reverse(1073741824);
   private static long labelKeyA = Long.reverse(4949272090625950732L);
   private static long labelKeyB = Long.reverse(-5620492334958379008L);
   private static int descSeed = Integer.rotateRight(-1073741824, 254);
   private static long descKeyA = Long.reverse(4949272090625950732L);
   private static long descKeyB = Long.reverse(-5620492334958379008L);
   private static int saltValue = Integer.rotateRight(65536, 143);
   /**
    * The low bit of the A field answers isAnimated for a nonzero mode, and the low bit of the B
    * field answers it for a zero mode.
    */
   private static int enabledBitsA = Integer.rotateRight(131072, 241) & -1;
   private static int enabledBitsB = Integer.rotateLeft(0, 54) & -1;
   private static int checkBitsA = Integer.reverse(Integer.MIN_VALUE);
   private static int checkBitsB = Integer.reverse(0);
   private static int equalBitsA = Integer.reverse(Integer.MIN_VALUE);
   private static int equalBitsB = Integer.rotateLeft(0, 129);
   /**
    * ANDed together, these two masks give the seed for the read-error text in readFrom.
    */
   private static int decodeMaskA = Integer.reverse(0);
   private static int decodeMaskB = Integer.reverse(-1);
   /**
    * These counts size the two string arrays, so any index passed to the decrypting method must
    * stay below both of them.
    */
   private static int decodedCount = Integer.reverse(536870912);
   private static int encodedCount = Integer.rotateRight(67108864, 216) & -1;
   private static String[] decodedStrings4 = new String[decodedCount];
   private static String[] encodedStrings5 = new String[encodedCount];
   private static long stringKey;
   /**
    * The mode is final and set only by the constructor, so hashCode and equals give the same
    * answer for the whole life of an instance.
    */
   public final short mode;

   public short getMode() {
      return this.mode;
   }

   @Override
   public boolean isAnimated() {
      // Only zero versus nonzero matters, so modes 3 and -7 both give the A field's low bit.
      return this.getMode() != 0 ? (enabledBitsA & 1) != 0 : (enabledBitsB & 1) != 0;
   }

   /**
    * Runs once from the static initializer and fills encodedStrings5 in index order; the first
    * pass writes slots 0 through 3, so the array needs at least four slots.
    */
   private static void initStrings() {
      try {
         stringKey = 3468828749575419170L;
         long key = stringKey ^ 0x16915bf8240dbecdL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the 64-bit key into eight bytes, most significant first; for a key of
         // 0x0102030405060708L, byte 1 is (key << 8) >>> 56, which is 0x02.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the eight-byte IV matches the DES block size.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int index = 0; index < count; ++index) {
            switch (index) {
               case 0:
                  encodedStrings5[0] = MessageCatalogE.unwrap("", (byte)24, 70);
                  encodedStrings5[1] = ErrorMessageDecoder.reveal("", (byte)24, 68);
                  encodedStrings5[2] = MessageCatalogP.unmask("", (byte)24, 66);
                  encodedStrings5[3] = StringDecoderD.decode("", (byte)24, 65);
                  break;
               case 1:
                  encodedStrings5[0] = MessageCatalogT.unscramble("", (byte)24, 67);
                  encodedStrings5[1] = StringDecoderD.reveal("", (byte)24, 68);
                  encodedStrings5[2] = DescriptorStringDecoder.unmask("", (byte)24, 66);
                  encodedStrings5[3] = StringDecoderEleven.restore("", (byte)24, 69);
                  break;
               case 2:
                  encodedStrings5[0] = MessageCatalogQ.unwrap("", (byte)24, 70);
                  break;
               case 4:
                  encodedStrings5[0] = MessageCatalogG.reveal("", (byte)24, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Passes the original throwable on unchanged; during class initialization a non-Error
         // surfaces as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches the string at the given index; resolved by name from the bootstrap method.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // XOR is reversible, so two different caller keys always give two different DES keys.
      long mixedKey = key ^ 0x4dL ^ 0x16915bf8240dbecdL;
      // There is no locking, so two threads may decrypt the same index at once; decryption is
      // deterministic, so both store equal strings.
      if (decodedStrings4[index] == null) {
         byte[] emptyName = new byte[0];

         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(emptyName, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(emptyName, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A lookup failure becomes an unchecked exception, and the cache slot stays null.
            throw new RuntimeException(StringDecoder08.reveal("", (byte)104, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(mixedKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 is decoded first, then DES-decrypted, then read as UTF-8; if any step throws,
         // nothing is cached and the next call tries again.
         decodedStrings4[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings5[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings4[index];
   }

   @Override
   public int hashCode() {
      // Widens the mode to int, matching equals, which compares modes; mode -3 hashes to -3.
      return this.mode;
   }

   @Override
   public short identityShort(short value) {
      // The argument is ignored.
      return this.getMode();
   }

   public static Tag readFrom(DataInputStream stream) {
      try {
         // readShort takes two big-endian bytes and throws EOFException when fewer remain.
         return new CaptchaMode(stream.readShort());
      } catch (IOException e) {
         // A read failure returns a CaptchaCode2 tag instead of throwing; its text is the
         // decrypted message followed by the exception's message.
         return new CaptchaCode2(decryptSite(decodeMaskA & decodeMaskB, decodeKeyA) + e.getMessage());
      }
   }

   @Override
   public String getSuffix() {
      // The mode is appended in decimal, so mode 12 ends the suffix with "12".
      return suffixSite(nameSeedA, nameKeyA) + this.getMode();
   }

   public CaptchaMode(short mode) {
      this.mode = mode;
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The found method handle is adapted with asType to the type requested at the call site;
         // an incompatible type throws WrongMethodTypeException, which the catch below turns into
         // a RuntimeException naming the site and its type.
         return new MutableCallSite(lookup.findStatic(CaptchaMode.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderEleven.unwrap("", (byte)13, 70), CaptchaMode.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder09.unwrap("", (byte)13, 70) + name + MessageCatalogU.unscramble("", (byte)13, 67) + type.toString(), e);
      }
   }

   @Override
   public String getPrefix() {
      return prefixSite(descSeed, descKeyA ^ descKeyB);
   }

   public String getTitle() {
      return titleSite(labelSeed, labelKeyA ^ labelKeyB);
   }

   @Override
   public int getTypeId() {
      // Every instance reports the same static value.
      return saltValue;
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // Writes the high byte first, matching readShort in readFrom, so a write followed by a read
      // restores the same mode.
      stream.writeShort(this.getMode());
   }

   @Override
   public short getSize() {
      return this.getMode();
   }

   @Override
   public boolean identityBool(boolean value) {
      // Uses the same zero/nonzero choice as isAnimated, but with the checkBits pair.
      return this.getMode() != 0 ? (checkBitsA & 1) != 0 : (checkBitsB & 1) != 0;
   }

   @Override
   public boolean equals(Object other) {
      // Parsed as (this == other || (instanceof ? modes equal : equalBitsB low bit)) ? equalBitsA
      // low bit : equalBitsB low bit; for two tags that both hold mode 5, the condition holds and
      // equalBitsA's low bit is returned.
      return this == other || (other instanceof CaptchaMode ? ((CaptchaMode)other).mode == this.mode : (equalBitsB & 1) != 0) ? (equalBitsA & 1) != 0 : (equalBitsB & 1) != 0;
   }

   static {
      // Must run before the decrypting method is used, because that method reads encodedStrings5.
      initStrings();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Because of erasure, the cast to T does nothing at run time, so checked exceptions escape
      // without being declared or wrapped.
      throw (T) thrown;
   }

   private static String decryptSite(int seed, long key) {
      // Cell 0 holds this site; the first caller builds it, and a LinkageError is cached too, so
      // every later call rethrows it.
      IndyLinkage linked = IndyLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type, which IndyLinkage.site checked
         // against decryptType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the one bootstrap handle shared by all four call-site helpers.
      IndyLinkage linked = IndyLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaMode.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is converted to the matching LinkageError before it is cached.
            linked = IndyLinkage.keep(1, (Object)null, IndyLinkage.failure(error));
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String suffixSite(int seed, long key) {
      // Same as decryptSite, using cell 2.
      IndyLinkage linked = IndyLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String prefixSite(int seed, long key) {
      // Same as decryptSite, using cell 3.
      IndyLinkage linked = IndyLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static String titleSite(int seed, long key) {
      // Same as decryptSite, using cell 4.
      IndyLinkage linked = IndyLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   // Lazily resolved call sites and method handles, one cell per site.
   private static final class IndyLinkage {
      /**
       * Cells by index: 0 decrypt-site, 1 bootstrap handle, 2 suffix, 3 prefix, 4 title.
       */
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first store into a cell wins; a thread that loses the race returns the
         // winner's entry, so all threads share one result.
         cells.compareAndSet(cell, (IndyLinkage)null, new IndyLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is thrown again on every access, so a cell that failed to link never
         // retries.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            // The arguments are lookup, name and type, in that order, so arguments[2] is the
            // expected call-site type.
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            // Errors pass through as they are; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // Needs a bootstrap with at least two parameters whose first is a Lookup; the
               // identity handle for the class in arguments[2] casts the bootstrap's result to
               // that class.
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }

            throw new BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // A LinkageError cause is reused as it is; otherwise the later checks override the
         // default, so a NoSuchMethodException becomes a NoSuchMethodError with the same message.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Works like the outer rethrow and lets invocation failures out of the helpers unchanged.
         throw (T) thrown;
      }
   }
}
