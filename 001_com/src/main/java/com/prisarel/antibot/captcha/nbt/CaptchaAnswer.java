/*
 * Wraps a single int as a tag that reads and writes itself as four big-endian bytes, compares and
 * hashes by that int, and reports itself as true or flagged when the int is nonzero. Its fixed
 * texts (tag name, label, suffix prefix and read-error prefix) are fetched through four resolve
 * methods. Each resolve method lazily links a MutableCallSite through a bootstrap method and
 * caches it in the shared Linkage cells. A separate helper decrypts strings from Base64 text that
 * the static initializer loads into a static array, so that initializer must finish before any
 * text is requested.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringTableB;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.BlockStringDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.LookupStrings;
import com.prisarel.antibot.StringDecryptor4;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderC2;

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

public class CaptchaAnswer extends NbtTag {
   private static int flagZeroBits;
   private static int fallbackCode;
   private static long statusKeyB;
   private static long labelKeyB;
   private static int tagNameIndex;
   /**
    * The tag's payload; being final, equals and hashCode stay stable once the object is built.
    */
   public final int value;
   private static long stringKey;
   private static long errorKeyB;
   private static long errorKeyA;
   private static int flagNonZeroBits;
   private static long labelKeyA;
   // Encrypted string table, decrypted lazily by a(int, long)
   private static String[] decodedStrings4;
   private static int statusPrefixIndex;
   private static int encodedCount;
   private static int labelIndex;
   private static int decodedCount;
   private static String[] encodedStrings3;
   private static int falseCtorCode;
   private static long statusKeyA;
   private static int boolZeroBits;
   private static int errorPrefixIndex = (0 >>> 127 | 0 << -127) & ~0;
   private static long tagNameKey;
   private static int trueCtorCode;
   private static int equalsTrueBits;
   private static int equalsFalseBits;
   private static int boolNonZeroBits;

   static {
      // Each key and index is kept as a bit-reversed or rotated literal and restored here; the (x
      // >>> n | x << -n) forms rotate right by n modulo 32.
      errorKeyA = Long.reverse(5500821542184320553L);
      errorKeyB = Long.reverse(-1729382256910270464L);
      trueCtorCode = Integer.reverse(Integer.MIN_VALUE);
      falseCtorCode = Integer.reverse(0);
      statusPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
      statusKeyA = Long.reverse(5500821542184320553L);
      statusKeyB = Long.reverse(-1729382256910270464L);
      labelIndex = Integer.reverse(1073741824);
      labelKeyA = Long.reverse(5500821542184320553L);
      labelKeyB = Long.reverse(-1729382256910270464L);
      tagNameIndex = 96 >>> 133 | 96 << ~133 + 1;
      tagNameKey = Long.reverse(-6604854256187572695L);
      fallbackCode = Integer.reverse(-1073741824);
      flagNonZeroBits = Integer.reverse(Integer.MIN_VALUE);
      flagZeroBits = (0 >>> 254 | 0 << -254) & ~0;
      boolNonZeroBits = 4 >>> 162 | 4 << -162;
      boolZeroBits = Integer.reverse(0);
      equalsTrueBits = (8192 >>> 205 | 8192 << -205) & ~0;
      equalsFalseBits = 0 >>> 146 | 0 << -146;
      // The two counts must be set before the arrays are sized from them, and the arrays must
      // exist before initStrings5 writes into the encoded one.
      decodedCount = Integer.reverse(536870912);
      encodedCount = (16777216 >>> 118 | 16777216 << -118) & ~0;
      decodedStrings4 = new String[decodedCount];
      encodedStrings3 = new String[encodedCount];
      initStrings5();
   }

   @Override
   public int hashCode() {
      // Returns the int itself so that equal values hash alike, matching equals below.
      return this.value;
   }

   @Override
   public boolean equals(Object other) {
      // Identity short-circuits first; otherwise only another CaptchaAnswer with the same int is
      // equal, so null or another tag type gives false.
      return this == other || other instanceof CaptchaAnswer && ((CaptchaAnswer)other).value == this.value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Finds a static method of this class whose name comes from a byte array and whose descriptor
    * is decoded at runtime. It adapts that method with asType to the type the caller asked for and
    * wraps it in a MutableCallSite. Any lookup failure becomes a RuntimeException carrying the
    * requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(CaptchaAnswer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
            ErrorMessages.decodeString("", (byte)58, 68), CaptchaAnswer.class.getClassLoader()
         )).asType(type));
      } catch (Exception var4) {
         throw new RuntimeException(StringDecryptor4.resolveString("", (byte)58, 67) + name + StringTableB.resolveString("", (byte)58, 67) + type.toString(), var4);
      }
   }

   @Override
   public String getTagName() {
      return resolveH(tagNameIndex, tagNameKey);
   }

   @Override
   public boolean acceptBool(boolean value) {
      // The boolean argument is ignored; only whether the stored int is nonzero matters, so 0
      // gives false and 5 or -1 give true.
      return this.getValue() != 0;
   }

   @Override
   public int adjustIntB(int value) {
      // Ignores its argument and returns the stored int unchanged.
      return this.getValue();
   }

   public String getLabel() {
      // The two label key halves are XORed into the single long that the (int, long) call site
      // expects.
      return resolveG(labelIndex, labelKeyA ^ labelKeyB);
   }

   private static String a(int index, long keySeed)
      throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
      // The key is the seed XORed with 0x17 and a fixed mask. Each index is decrypted once and
      // then cached, so later calls return the stored String without using the cipher. The index
      // must be below both string arrays' lengths.
      long key = keySeed ^ 0x17L ^ 0x3e87a0df20a9d14eL;
      if (decodedStrings4[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception var8) {
            // Cipher lookup failures surface as an unchecked exception, so callers need not handle
            // the checked lookup exceptions.
            throw new RuntimeException(ErrorMessages.readString("", (byte)102, 70));
         }

         byte[] keyBytes = new byte[8];
         // Splits the key big-endian: byte i holds bits 63-8i down to 56-8i, so a key of
         // 0x0102030405060708 yields the bytes 01 through 08.
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, matching the DES block
         // size.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded to bytes, decrypted, and read as UTF-8 before caching.
         decodedStrings4[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings3[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings4[index];
   }

   public static NbtTag readFrom(DataInputStream in) {
      try {
         // Reads exactly four bytes as a big-endian int, mirroring write.
         return new CaptchaAnswer(in.readInt());
      } catch (IOException var2) {
         // A short or failing stream does not throw here; it yields an UnknownTag whose text is a
         // resolved prefix followed by the IOException's message.
         return new UnknownTag(resolveReadError(errorPrefixIndex, errorKeyA ^ errorKeyB) + var2.getMessage());
      }
   }

   @Override
   public int getId() {
      // Returns the type id held in fallbackCode, which is set once in the static initializer.
      return fallbackCode;
   }

   @Override
   public int getSizeR2() {
      return this.getValue();
   }

   public CaptchaAnswer(boolean flag) {
      // Maps true and false onto the two int codes from the static block, so both constructors end
      // in the same int form.
      this(flag ? trueCtorCode : falseCtorCode);
   }

   @Override
   public String getSuffix() {
      // Appends the int in decimal to a resolved prefix; a value of 42 gives that prefix followed
      // by 42.
      return resolveF(statusPrefixIndex, statusKeyA ^ statusKeyB) + this.getValue();
   }

   private static void initStrings5() {
      try {
         stringKey = -7746634109268825550L;
         // Key bytes are derived as in a(), but without the 0x17 term.
         long key = stringKey ^ 0x3e87a0df20a9d14eL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int k = 1; k < 8; k++) {
            keyBytes[k] = (byte)(key << k * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // With count at 1, the loop runs only case 0, which fills all four encoded slots with the
         // Base64 text that a() later decrypts on demand.
         int count = 1;
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encodedStrings3[0] = StringDecoderC2.loadString("", (byte)73, 69);
                  encodedStrings3[1] = BlockStringDecoder.decodeString("", (byte)73, 68);
                  encodedStrings3[2] = StringDecoderD.resolveString("", (byte)73, 67);
                  encodedStrings3[3] = StringDecoderC2.readString("", (byte)73, 70);
                  break;
               case 1:
                  encodedStrings3[0] = LookupStrings.resolveString("", (byte)73, 67);
                  encodedStrings3[1] = StringDecoder14.lookupString("", (byte)73, 66);
                  encodedStrings3[2] = StringDecoderA.decodeString("", (byte)73, 68);
                  encodedStrings3[3] = StringDecoder12.fetchString("", (byte)73, 65);
                  break;
               case 2:
                  encodedStrings3[0] = StringTableB.lookupString("", (byte)73, 66);
                  break;
               case 4:
                  encodedStrings3[0] = ErrorMessages.fetchString("", (byte)73, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any failure unwrapped; Errors propagate as they are, and other throwables end
         // in ExceptionInInitializerError when the class is initialized.
         throw sneakyThrow(thrown);
      }
   }

   public CaptchaAnswer(int value) {
      this.value = value;
   }

   @Override
   public void write(DataOutputStream out) throws IOException {
      // Writes four big-endian bytes, the exact format readFrom expects.
      out.writeInt(this.value);
   }

   @Override
   public boolean hasFlagO() {
      // True for any nonzero int and false for 0.
      return this.getValue() != 0;
   }

   /**
    * The generic cast lets a checked Throwable leave a method that declares none; the return type
    * only lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
      throw (T)cause;
   }

   /**
    * Each resolve method owns one Linkage cell: 0 here, then 2, 3 and 4 for resolveG,
    * resolveReadError and resolveF, while cell 1 holds the bootstrap handle. The first call links
    * an (int, long) String call site and caches either the site or the LinkageError. Later calls
    * reuse that cell, so a failed link keeps failing the same way.
    */
   private static String resolveH(int cellIndex, long argument) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) String shape, which callSiteType1 supplies and
         // Linkage.site checks.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cellIndex, argument);
      } catch (Throwable thrown) {
         // Throwables from the target are rethrown unchanged through pass.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cached in cell 1 and shared by all four resolve methods; a reflective failure is turned into
    * the matching LinkageError before it is cached.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaAnswer.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      // Matches the bootstrap signature: (Lookup, String, MethodType) returning Object.
      return MethodType.methodType(Object.class, parameterTypes);
   }

   private static MethodType callSiteType1() {
      Class<?>[] parameterTypes = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameterTypes);
   }

   private static String resolveG(int cellIndex, long argument) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // Links as resolveH does, but caches the result in cell 2.
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cellIndex, argument);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String resolveReadError(int cellIndex, long argument) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            // Links as resolveH does, but caches the result in cell 3.
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cellIndex, argument);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String resolveF(int cellIndex, long argument) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            // Links as resolveH does, but caches the result in cell 4.
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cellIndex, argument);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Caches each dynamically linked call site, or the error from linking it
   private static final class Linkage {
      /**
       * One slot per cached link; five slots cover cells 0 to 4 used above.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result if two threads link at once, and the loser
         // returns the winner's entry, so all callers see one outcome.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every access instead of retrying the link.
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
            // arguments[2] is the requested MethodType, so a site whose target has any other type
            // is refused.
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
            // Requires at least two parameters with a Lookup first, then passes the bootstrap
            // result through identity of the class in arguments[2], which casts or unboxes it to
            // that type.
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the exception type picks the
         // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         // IncompatibleClassChangeError.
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
         // The error's cause is the original cause when one exists, or else the reflective
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Rethrows unchecked in the same way as sneakyThrow, so resolve methods can write throw
         // Linkage.pass(...).
         throw (T)thrown;
      }
   }
}
