/*
 * Holds one immutable 16-bit value as a tag for the captcha package: it reports a type id, writes
 * and reads the value as two bytes through data streams, and derives its boolean, final, equality
 * and hash results from that value. Its text comes from four encrypted strings, used as a type
 * name, a description, a summary and a read-error prefix. The static initializer sizes the arrays
 * and fills encryptedStrings3, and it must finish before any text is requested. Each linkedString
 * method links a MutableCallSite once, through bootstrap, to method a, which decrypts one slot on
 * first use and caches it. Linkage keeps each linked object, or the linkage error, in one cell of
 * an atomic array.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.ResourceKeyTable;
import com.prisarel.antibot.StringDecoder09;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.LogCodec;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.StringDecoder21;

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

public class ShortTag extends NbtTag {
   /**
    * Zero shifted either way stays 0, and maskH is -1, so read() passes index 0 to linkedString1.
    */
   private static int keyLongK = 0 >>> 171 | 0 << ~171 + 1;
   private static int lengthM;
   private static int maskQ;
   private static int offsetJ;
   private static long seedR;
   private static int maskH;
   private static int zeroIntY;
   private static int fSize;
   private static long seedN;
   private static int eSize;
   private static long keyLongH;
   private static int typeIdValue;
   private static long seedO;
   private static String[] decryptedCache;
   private static long seedK;
   private static String[] encryptedStrings3;
   private static long seedI;
   private static int shiftP;
   private static long seedL;
   private static int flagNotEqual;
   private static int flagEqual;
   private static int flagFalse;
   private static int flagFinalTrue;
   private static int flagTrueValue;
   private static int flagFinalFalse;
   /**
    * The only instance state; every accessor, write, equals and hashCode read it.
    */
   public final short value;

   public ShortTag(short v) {
      this.value = v;
   }

   @Override
   public short toShort() {
      return this.getValue3();
   }

   @Override
   public short normalizeShort(short s) {
      // The argument is ignored; the stored value is returned whatever s is.
      return this.getValue3();
   }

   @Override
   public boolean normalizeBoolean(boolean b) {
      // flagTrueValue is 1 and flagFalse is 0 after static init, so this is true exactly when the
      // value is nonzero: 0 gives false, -5 gives true.
      return this.getValue3() != 0 ? (flagTrueValue & 1) != 0 : (flagFalse & 1) != 0;
   }

   @Override
   public void write(DataOutputStream dataOutput) throws IOException {
      // DataOutputStream writes the short high byte first, and read() reverses this with
      // readShort.
      dataOutput.writeShort(this.getValue3());
   }

   public static NbtTag read(DataInputStream dataInput) {
      try {
         return new ShortTag(dataInput.readShort());
      } catch (IOException e) {
         // An IOException, including a stream that ends before two bytes, does not propagate. The
         // caller gets a CaptchaMessage instead of a ShortTag, whose text is decrypted slot 0
         // followed by the exception message, so callers must check the returned type.
         return new CaptchaMessage(linkedString1(keyLongK & maskH, seedI) + e.getMessage());
      }
   }

   @Override
   public int typeId() {
      return typeIdValue;
   }

   public short getValue3() {
      return this.value;
   }

   @Override
   public String getTypeName() {
      // shiftP is 3 and maskQ is -1, so this decrypts slot 3 with key seedR.
      return linkedString3(shiftP & maskQ, seedR);
   }

   @Override
   public boolean isFinal() {
      // flagFinalTrue is 1 and flagFinalFalse is 0, so this is true exactly for a nonzero value.
      return this.getValue3() != 0 ? (flagFinalTrue & 1) != 0 : (flagFinalFalse & 1) != 0;
   }

   @Override
   public boolean equals(Object o) {
      // flagNotEqual is 0 and flagEqual is 1. The same reference, or another ShortTag holding the
      // same value, gives true; null, other classes and different values give false, which keeps
      // it consistent with hashCode.
      return this != o && (!(o instanceof ShortTag) || ((ShortTag)o).value != this.value) ? (flagNotEqual & 1) != 0 : (flagEqual & 1) != 0;
   }

   @Override
   public int hashCode() {
      // The short widens with its sign, so -1 hashes to -1 and 300 to 300.
      return this.value;
   }

   @Override
   public String describe() {
      // offsetJ is 1, giving slot 1, and the value is appended in decimal; a value of 7 adds "7".
      return linkedString0(offsetJ, seedK ^ seedL) + this.getValue3();
   }

   public String getSummary() {
      // lengthM is 2, giving slot 2. seedN and seedO reverse the same literals as seedK and seedL,
      // so the key equals the one describe() passes.
      return linkedString2(lengthM, seedN ^ seedO);
   }

   // Decrypts and caches the string at the given index; resolved by name from the call-site bootstrap.
   private static String a(int index, long key2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The incoming key is XORed with two constants before use, and the cache check comes after,
      // so a filled slot is returned whatever key later calls pass.
      long longkeyw = key2;
      longkeyw ^= 0x4aL;
      longkeyw ^= 0x6c38252ed76b4abdL;
      if (decryptedCache[index] == null) {
         Cipher cipherw;
         SecretKeyFactory skFactory;
         try {
            cipherw = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            skFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException.
            throw new RuntimeException(StringDecoderL.E("", (byte)3, 69));
         }

         byte[] desKeyDataw = new byte[8];
         // Key bytes follow the long in big-endian order. Byte 0 is bits 63–56; the loop shifts
         // byte i to the top and then down by 56, so i = 1 yields bits 55–48.
         desKeyDataw[0] = (byte)(longkeyw >>> 56);

         for(int iw = 1; iw < 8; ++iw) {
            desKeyDataw[iw] = (byte)(longkeyw << iw * 8 >>> 56);
         }

         DESKeySpec desKeySpecw = new DESKeySpec(desKeyDataw);
         SecretKey keyw = skFactory.generateSecret(desKeySpecw);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE; the stored text is Base64-decoded, then decrypted, then
         // read as UTF-8.
         cipherw.init(2, keyw, iv);
         decryptedCache[index] = new String(cipherw.doFinal(Base64.getDecoder().decode(encryptedStrings3[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Writes into encryptedStrings3, so it needs the array allocated first, or the stores throw
    * NullPointerException.
    */
   private static void initStrings4() {
      try {
         keyLongH = 7788782190479476316L;
         long longkey = keyLongH;
         longkey ^= 0x6c38252ed76b4abdL;

         Cipher cipherw = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory skFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] desKeyDataw = new byte[8];
         desKeyDataw[0] = (byte)(longkey >>> 56);

         for(int iw = 1; iw < 8; ++iw) {
            desKeyDataw[iw] = (byte)(longkey << iw * 8 >>> 56);
         }

         DESKeySpec desKeySpecw = new DESKeySpec(desKeyDataw);
         SecretKey keyw = skFactory.generateSecret(desKeySpecw);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipherw.init(2, keyw, iv);
         int i = 1;

         // i is 1, so the loop body runs once with index 0 and fills all four slots that method a
         // reads.
         for(int index = 0; index < i; ++index) {
            switch(index) {
               case 0:
                  encryptedStrings3[0] = StringDecoder09.A("", (byte)45, 65);
                  encryptedStrings3[1] = StringDecoder08.F("", (byte)45, 70);
                  encryptedStrings3[2] = StringDecoder14.E("", (byte)45, 69);
                  encryptedStrings3[3] = LogCodec.C("", (byte)45, 67);
                  break;
               case 1:
                  encryptedStrings3[0] = StringDecoder14.C("", (byte)45, 67);
                  encryptedStrings3[1] = StringDecoder14.D("", (byte)45, 68);
                  encryptedStrings3[2] = StringDecoderL.F("", (byte)45, 70);
                  encryptedStrings3[3] = StringDecoder21.F("", (byte)45, 70);
                  break;
               case 2:
                  encryptedStrings3[0] = StringDecoderJ.F("", (byte)45, 70);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  encryptedStrings3[0] = StringDecoder08.D("", (byte)45, 68);
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets any failure leave the static initializer unchanged; an exception other
         // than an Error then reaches callers as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   static {
      // Reversing all set bits leaves them set, so maskH is -1 and masking with it keeps the other
      // operand.
      maskH = Integer.reverse(-1);
      seedI = Long.reverse(7521246730173212726L);
      // 2^17 rotated right by 17 (241 mod 32) gives offsetJ = 1.
      offsetJ = (131072 >>> 241 | 131072 << ~241 + 1) & ~0;
      seedK = Long.reverse(4206597404428527670L);
      seedL = Long.reverse(5908722711110090752L);
      // 2^25 shifted right by 24 (56 mod 32) gives lengthM = 2.
      lengthM = 33554432 >>> 56 | 33554432 << -56;
      seedN = Long.reverse(4206597404428527670L);
      seedO = Long.reverse(5908722711110090752L);
      // 3·2^18 rotated right by 18 (210 mod 32) gives shiftP = 3.
      shiftP = 786432 >>> 210 | 786432 << ~210 + 1;
      maskQ = (-1 >>> 249 | -1 << ~249 + 1) & ~0;
      seedR = Long.reverse(7521246730173212726L);
      // 2^28 rotated right by 27 (155 mod 32) gives 2, so typeId() returns 2.
      typeIdValue = (268435456 >>> 155 | 268435456 << ~155 + 1) & ~0;
      // Reversing the sign bit moves it to bit 0, so flagFinalTrue and flagTrueValue are 1;
      // reversing 0 gives 0.
      flagFinalTrue = Integer.reverse(Integer.MIN_VALUE);
      flagFinalFalse = Integer.reverse(0);
      flagTrueValue = Integer.reverse(Integer.MIN_VALUE);
      flagFalse = (0 >>> 66 | 0 << -66) & ~0;
      // 128 rotated right by 7 (103 mod 32) gives flagEqual = 1, while flagNotEqual and flagFalse
      // are 0.
      flagEqual = (128 >>> 103 | 128 << -103) & ~0;
      flagNotEqual = 0 >>> 55 | 0 << -55;
      // Reversing 2^29 gives 4, and 2^31 rotated right by 29 gives 4, so both arrays have four
      // slots, matching indices 0 to 3.
      eSize = Integer.reverse(536870912);
      fSize = (Integer.MIN_VALUE >>> 93 | Integer.MIN_VALUE << ~93 + 1) & ~0;
      decryptedCache = new String[eSize];
      encryptedStrings3 = new String[fSize];
      initStrings4();
   }

   // Bootstrap for the string call sites: binds them to the decrypt method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method of ShortTag by name and descriptor, using this class's loader.
         // asType then adapts it to the requested site type, and the MutableCallSite keeps that
         // target.
         return new MutableCallSite(lookup.findStatic(ShortTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder06.A("", (byte)83, 65), ShortTag.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Lookup failures are rethrown unchecked, with the requested name and type in the message
         // and the original exception as cause.
         throw new RuntimeException(ResourceKeyTable.E("", (byte)83, 69) + name + StringDecoderL.A("", (byte)83, 65) + type.toString(), e);
      }
   }

   /**
    * The cast to T is unchecked, so any Throwable, checked ones included, is thrown without being
    * declared. The RuntimeException return type only lets callers write throw rethrow(...); the
    * method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedString0(int index, long key) {
      Linkage l = (Linkage)Linkage.cells.get(0);
      if (l == null) {
         try {
            // Linking runs on the first call only. A LinkageError is stored too, so later calls
            // rethrow it instead of retrying.
            l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly (int, long)String, which stringSiteType supplies and site()
         // checks; hence the String cast.
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Resolves once, and keeps in cell 1, the static method matching bootstrapType; failure()
    * converts reflective failures into a kept LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage l = (Linkage)Linkage.cells.get(1);
      if (l == null) {
         try {
            l = Linkage.keep(1, MethodHandles.lookup().findStatic(ShortTag.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            l = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            l = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)l.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      // Matches bootstrap's signature: Lookup, String and MethodType in, Object out.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{int.class, long.class};
      // Matches method a's parameters and the int and long each linkedString method passes.
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedString1(int index, long key) {
      // Same pattern as linkedString0 in cell 2; read() uses it for slot 0.
      Linkage l = (Linkage)Linkage.cells.get(2);
      if (l == null) {
         try {
            l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String linkedString2(int index, long key) {
      // Cell 3; getSummary uses it for slot 2.
      Linkage l = (Linkage)Linkage.cells.get(3);
      if (l == null) {
         try {
            l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String linkedString3(int index, long key) {
      // Cell 4; getTypeName uses it for slot 3.
      Linkage l = (Linkage)Linkage.cells.get(4);
      if (l == null) {
         try {
            l = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown.
   private static final class Linkage {
      final Object value;
      final LinkageError error;
      /**
       * Cells 0 and 2–4 hold the string call sites, and cell 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first entry stored in a cell. A thread that loses the race
         // reads back the winner's entry, so all callers share one link.
         cells.compareAndSet(cell, (Linkage)null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A kept error is thrown on every call, so a cell that failed once never relinks.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle handle, Object... args) {
         try {
            Object made = handle.invokeWithArguments(args);
            // The result must be a CallSite whose target type equals args[2], the requested
            // MethodType. Otherwise ClassCastException or WrongMethodTypeException is raised and
            // wrapped below.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged, and any other throwable becomes a
            // BootstrapMethodError with it as cause.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle handle, Object... args) {
         try {
            // Accepts only bootstrap-shaped handles, with at least two parameters and Lookup
            // first. The result passes through an identity handle for class args[2], which casts
            // it to that class.
            if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException ex) {
         // A LinkageError cause is reused as is. Otherwise the exception picks the error:
         // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         // IncompatibleClassChangeError.
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
         } else {
            // The new error's cause is set to ex's own cause, or to ex when it has none.
            Object error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
               error = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(ex.getMessage());
            }

            ((LinkageError)error).initCause(ex.getCause() == null ? ex : ex.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
         // Uses the same unchecked throw as rethrow, passing on whatever the call-site target
         // throws.
         throw (T) ex;
      }
   }
}
