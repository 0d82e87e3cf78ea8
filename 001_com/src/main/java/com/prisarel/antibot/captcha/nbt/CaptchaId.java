/*
 * Represents a captcha identifier as an NBT tag that wraps one short. It is written as two bytes,
 * and read() rebuilds it from a stream. Each text method (name, tag name, suffix and read's error
 * prefix) passes an int code and an XOR-combined long key to a call site. That call site is linked
 * on first use and cached in a slot of CallSiteLinkage.cells. Its target decrypts strings from the
 * encodedStrings2 table and caches them in decodedStrings3. Boolean answers come from the low bit
 * of static int fields. The static initializer must set these fields and size both arrays before
 * any of these methods runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.LookupStrings;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.ArrayTextDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ErrorMessages;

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

/**
 * Each instance carries only the immutable id; every other field is static and shared by all
 * instances.
 */
public class CaptchaId extends NbtTag {
   private static long keyHigh;
   final public short id;
   private static int defaultFlagTrue;
   private static long keyOneA;
   private static int flagsA;
   private static int flagsB;
   private static int flagsC;
   private static long keyTwoA;
   private static long keyTwoB;
   private static int labelCode;
   private static long labelKeyA;
   private static long labelKeyB;
   private static String[] encodedStrings2;
   private static int nameCode = (0 >>> 66 | 0 << ~66 + 1) & ~0;
   private static int descCode;
   private static String[] decodedStrings3;
   private static long nameKeyA;
   private static int decodedCount;
   private static int encodedCount;
   private static int labelFlag;
   private static int equalsFlagA;
   private static long keyOneB;
   private static int enabledFlagA;
   private static int flagsD;
   private static long seed2;

   /**
    * Stores the id as given; any short is accepted, including zero and negatives.
    */
   public CaptchaId(short id) {
      this.id = id;
   }

   /**
    * Call sites ask for this bootstrap by its (Lookup, String, MethodType) shape. It wraps a
    * static method of this class in a MutableCallSite and adapts it with asType to the requested
    * type. Any lookup failure is rethrown as a RuntimeException that includes the requested name
    * and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MutableCallSite site = new MutableCallSite(lookup.findStatic(CaptchaId.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB.E("", (byte)121, 69), CaptchaId.class.getClassLoader())).asType(type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderB.E("", (byte)121, 69) + name + ChatStringDecoder.D("", (byte)121, 68) + type.toString(), e);
      }
   }

   public short getId2() {
      return this.id;
   }

   /**
    * Returns the shared static flagsD for every instance, not the per-instance id; callers wanting
    * the id use getId2 or getShortValue.
    */
   @Override
   public int getId() {
      return flagsD;
   }

   @Override
   public short getShortValue() {
      return this.getId2();
   }

   /**
    * Writes the id as a two-byte big-endian short, the layout read() expects back.
    */
   @Override
   public void write(DataOutputStream output) throws IOException {
      output.writeShort(this.getId2());
   }

   /**
    * The key argument is the XOR of two static longs, evaluated fresh on each call, so both must
    * already be set by the static initializer.
    */
   public String getName() {
      return siteName(descCode, keyTwoA ^ labelKeyB);
   }

   @Override
   public String getTagName() {
      return siteTagName(labelCode, labelKeyA ^ keyHigh);
   }

   /**
    * A nonzero id picks flagsB and a zero id picks flagsA; only bit 0 of the chosen field decides
    * the answer.
    */
   @Override
   public boolean hasFlagO() {
      return this.getId2() != 0 ? (flagsB & 1) != 0 : (flagsA & 1) != 0;
   }

   /**
    * Same reference, or another CaptchaId with an equal id, takes the low bit of defaultFlagTrue;
    * anything else, null included, takes the low bit of equalsFlagA.
    */
   @Override
   public boolean equals(Object o) {
      return this != o && (!(o instanceof CaptchaId) || ((CaptchaId)o).id != this.id) ? (equalsFlagA & 1) != 0 : (defaultFlagTrue & 1) != 0;
   }

   /**
    * Uses the id widened to int, so instances that compare equal by id also share a hash code.
    */
   @Override
   public int hashCode() {
      return this.id;
   }

   /**
    * The resolved prefix is followed by the id in decimal, for example "-5" for id -5.
    */
   @Override
   public String getSuffix() {
      return siteSuffix(labelFlag, nameKeyA ^ keyTwoB) + this.getId2();
   }

   /**
    * Ignores the argument and always returns this tag's own id.
    */
   @Override
   public short acceptShort(short input) {
      return this.getId2();
   }

   /**
    * Ignores the argument; the id's zero or nonzero state selects enabledFlagA or flagsC, and bit
    * 0 of it gives the result.
    */
   @Override
   public boolean acceptBool(boolean input) {
      return this.getId2() != 0 ? (enabledFlagA & 1) != 0 : (flagsC & 1) != 0;
   }

   /**
    * Never throws for I/O trouble. A failed or short read yields a CaptchaMessage holding a prefix
    * plus the exception message, so callers must check the returned type.
    */
   public static NbtTag read(DataInputStream input) {
      try {
         return new CaptchaId(input.readShort());
      } catch (IOException e) {
         return new CaptchaMessage(siteErrorPrefix(nameCode, keyOneA ^ keyOneB) + e.getMessage());
      }
   }

   static {
      // All keys and codes are set here, before the string table is built. Any site method runs
      // later and depends on these values.
      keyOneA = Long.reverse(1172725081925093669L);
      keyOneB = Long.reverse(-8358680908399640576L);
      labelFlag = Integer.reverse(-2147483648);
      nameKeyA = Long.reverse(1172725081925093669L);
      keyTwoB = Long.reverse(-8358680908399640576L);
      descCode = 262144 >>> 81 | 262144 << -81;
      keyTwoA = Long.reverse(1172725081925093669L);
      labelKeyB = Long.reverse(-8358680908399640576L);
      labelCode = (-1073741824 >>> 190 | -1073741824 << -190) & -1;
      labelKeyA = Long.reverse(1172725081925093669L);
      keyHigh = Long.reverse(-8358680908399640576L);
      flagsD = Integer.reverse(1073741824);
      flagsB = Integer.reverse(-2147483648);
      flagsA = (0 >>> 216 | 0 << ~216 + 1) & ~0;
      enabledFlagA = 16 >>> 196 | 16 << -196;
      flagsC = 0 >>> 55 | 0 << ~55 + 1;
      defaultFlagTrue = (2048 >>> 139 | 2048 << ~139 + 1) & -1;
      equalsFlagA = (0 >>> 181 | 0 << -181) & -1;
      decodedCount = (8388608 >>> 85 | 8388608 << ~85 + 1) & -1;
      encodedCount = Integer.reverse(536870912);
      // Both arrays must be sized before initStrings3 stores into them. The encoded array needs at
      // least four entries for indices 0 to 3.
      decodedStrings3 = new String[decodedCount];
      encodedStrings2 = new String[encodedCount];
      initStrings3();
   }

   /**
    * Fills encodedStrings2 at class initialization. Any failure escapes through rethrow, which
    * makes class initialization fail.
    */
   private static void initStrings3() {
      try {
         seed2 = -6588648718820810232L;
         long key = seed2 ^ 0x5771b2ff7f7c81a6L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Unpacks the 64-bit key big-endian into eight bytes. For i = 3, shifting left by 24 and
         // then unsigned right by 56 leaves bits 39..32, which form byte 3.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = factory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, secretKey, iv);

         // The loop makes a single pass, so the case 0 branch is the one that fills the table.
         for (int part = 0; part < 1; part++) {
            switch (part) {
               case 0:
                  encodedStrings2[0] = StringDecoder14.E("", (byte)56, 69);
                  encodedStrings2[1] = Base64Decoder.C("", (byte)56, 67);
                  encodedStrings2[2] = ErrorMessageDecoder.D("", (byte)56, 68);
                  encodedStrings2[3] = StringDecoder15.A("", (byte)56, 65);
                  break;
               case 1:
                  encodedStrings2[0] = ButtonStrings.E("", (byte)56, 69);
                  encodedStrings2[1] = LookupStrings.C("", (byte)56, 67);
                  encodedStrings2[2] = ArrayTextDecoder.E("", (byte)56, 69);
                  encodedStrings2[3] = StringDecoderA.E("", (byte)56, 69);
                  break;
               case 2:
                  encodedStrings2[0] = StringDecoderA.A("", (byte)56, 65);
                  break;
               default:
                  break;
               case 4:
                  encodedStrings2[0] = ErrorMessages.C("", (byte)56, 67);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Throws the given Throwable unchanged, even a checked one. The cast to T is unchecked and
    * erased, so the compiler asks for no throws clause. The RuntimeException return type lets
    * callers write "throw rethrow(x)".
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Decrypts and caches the string at the given index; found by name from the bootstrap method.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key comes from the caller's seed XORed with 49 and then with a fixed constant. A
      // wrong seed gives a wrong key, and doFinal would then typically fail on padding.
      long mixed = seed ^ 49L;
      long key = mixed ^ 0x5771b2ff7f7c81a6L;
      // Decryption happens at most once per index in the normal case. Later calls return the
      // cached string, and an index past either array's length throws
      // ArrayIndexOutOfBoundsException.
      if (decodedStrings3[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherStringsD.B("", (byte)59, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = factory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, iv);
         // The stored entry is Base64 text. It is decoded to bytes, decrypted, and read as UTF-8
         // before caching.
         byte[] encoded = Base64.getDecoder().decode(encodedStrings2[index]);
         byte[] decoded = cipher.doFinal(encoded);
         decodedStrings3[index] = new String(decoded, StandardCharsets.UTF_8);
      }

      return decodedStrings3[index];
   }

   /**
    * Uses cell slot 0. The site is built once through the slot-1 bootstrap handle, and a
    * LinkageError raised while linking is stored instead. Later calls rethrow that error through
    * get().
    */
   private static String siteTagName(int code, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(0, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         // invokeExact needs the static types to be exactly (int, long) returning String. These
         // match stringSiteType, which site() has already checked against the target.
         return (String)target.invokeExact(code, key);
      } catch (Throwable thrown) {
         // Any Throwable, checked ones included, leaves unchanged through pass.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the bootstrap handle shared by all four string sites. A reflective failure is
    * turned into a LinkageError by failure() and stored in its place.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(CaptchaId.class, "", bootstrapType());
            linked = CallSiteLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as siteTagName, but it uses its own cell slot 2.
    */
   private static String siteSuffix(int code, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(2, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(code, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell slot 3.
    */
   private static String siteName(int code, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(3, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(code, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme, cached in cell slot 4.
    */
   private static String siteErrorPrefix(int code, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
            linked = CallSiteLinkage.keep(4, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(code, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking it. Slots are fixed: 0, 2, 3 and
    * 4 hold call sites and 1 holds the bootstrap handle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first result stored in a slot. If two threads link at once,
       * both then read back and use that same winner.
       */
      static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
         return cells.get(slot);
      }

      /**
       * A stored error is rethrown on every access, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args are (lookup, name, type). The result must be a CallSite whose target type equals
       * args[2], otherwise a ClassCastException or WrongMethodTypeException is raised. Errors pass
       * through as they are, and any other Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup. It invokes
       * that bootstrap, then passes the result through an identity handle of class args[2], which
       * checks it is an instance of that class.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class<?>)args[2]).invoke(made);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception kind picks the error
       * type, with IncompatibleClassChangeError as the default.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               linkageError = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               linkageError = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               linkageError = new NoSuchFieldError(error.getMessage());
            }

            // The cause becomes the original exception's cause when it has one, else the exception
            // itself.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used by the site methods to let their invokeExact
       * throwables leave unchanged.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
