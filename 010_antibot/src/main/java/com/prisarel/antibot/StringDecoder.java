package com.prisarel.antibot;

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

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class StringDecoder {
   private static int decodedCacheSize;
   private static int encodedCacheSize;
   private static String[] decodedCache;
   private static String[] encodedStrings;
   private static int flags = (16 >>> 36 | 16 << -36) & ~0;
   private static int defaultFlags = 0 >>> 112 | 0 << -112;
   private static int baseOffset;
   private static long keyBits;
   private final byte[] payload;
   private final int mode;
   private final Throwable failure;
   private static long payloadLabelKeyA;
   private static long payloadLabelKeyB;
   private static int modeLabelIndex;
   private static long modeLabelKey;
   private static int failureLabelIndex;
   private static long failureLabelKey;
   private static int closingIndex;
   private static long closingKeyA;
   private static long closingKeyB;

   static {
      baseOffset = 0 >>> 137 | 0 << -137;
      payloadLabelKeyA = Long.reverse(-5528491093777753715L);
      payloadLabelKeyB = Long.reverse(8358680908399640576L);
      modeLabelIndex = Integer.reverse(Integer.MIN_VALUE);
      modeLabelKey = Long.reverse(-4087339213019194995L);
      failureLabelIndex = Integer.reverse(1073741824);
      failureLabelKey = Long.reverse(-4087339213019194995L);
      closingIndex = Integer.reverse(-1073741824);
      closingKeyA = Long.reverse(-5528491093777753715L);
      closingKeyB = Long.reverse(8358680908399640576L);
      decodedCacheSize = Integer.reverse(536870912);
      encodedCacheSize = Integer.reverse(536870912);
      decodedCache = new String[decodedCacheSize];
      encodedStrings = new String[encodedCacheSize];
      loadEncodedStrings();
   }

   @Override
   @Generated
   public String toString() {
      return decodeSite0(baseOffset, payloadLabelKeyA ^ payloadLabelKeyB) + Arrays.toString(getPayload())
            + decodeSite1(modeLabelIndex, modeLabelKey) + getMode()
            + decodeSite2(failureLabelIndex, failureLabelKey) + getFailure()
            + decodeSite3(closingIndex, closingKeyA ^ closingKeyB);
   }

   public String asString() {
      return this.payload == null ? null : new String(this.payload, StandardCharsets.UTF_8);
   }

   public boolean isFlagged() {
      return this.mode != 0 ? (flags & 1) != 0 : (defaultFlags & 1) != 0;
   }

   public StringDecoder(byte[] payload, int mode) {
      this(payload, mode, (Throwable)null);
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
               lookup.findStatic(
                  StringDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DetailMessageDecoder.decode("", (byte)74, 65), StringDecoder.class.getClassLoader())
               )
               .asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(ErrorFactory.unscramble("", (byte)74, 68) + name + DescriptorDecoder.unmask("", (byte)74, 69) + type.toString(), exception);
      }
   }

   private static void loadEncodedStrings() {
      try {
         keyBits = -5648940222015380787L;
         long desKey = keyBits ^ 0xabbe304d1926d14fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // Spread the 64-bit key over eight bytes, most significant first
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(desKey << 8 * index >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int groups = 1;

         for(int group = 0; group < groups; ++group) {
            switch(group) {
            case 0:
               encodedStrings[0] = MethodNameStrings.restore("", (byte)102, 70);
               encodedStrings[1] = CaptchaLogStringDecoder.decrypt("", (byte)102, 66);
               encodedStrings[2] = FieldNameStrings.restore("", (byte)102, 70);
               encodedStrings[3] = ErrorMessageDecoder.unmask("", (byte)102, 69);
               break;
            case 1:
               encodedStrings[0] = DescriptorDecoder2.decrypt("", (byte)102, 66);
               encodedStrings[1] = DetailMessageDecoder.restore("", (byte)102, 70);
               encodedStrings[2] = ErrorFactory.unmask("", (byte)102, 69);
               encodedStrings[3] = FailureTextDecoder.decode("", (byte)102, 65);
               break;
            case 2:
               encodedStrings[0] = LookupMessages.restore("", (byte)102, 70);
               break;
            case 4:
               encodedStrings[0] = HintStringDecoder.decrypt("", (byte)102, 66);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   // Found by bootstrap through its name "a", so the name must not change
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mixedKey = key ^ 46L;
      long desKey = mixedKey ^ 0xabbe304d1926d14fL;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(MethodNameStrings.unmask("", (byte)24, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
            keyBytes[byteIndex] = (byte)((int)(desKey << 8 * byteIndex >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Lazily linked call sites standing in for invokedynamic
   private static String decodeSite0(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecoder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeSite1(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

   private static String decodeSite2(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

   private static String decodeSite3(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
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

   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               failure = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               failure = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               failure = new NoSuchFieldError(exception.getMessage());
            }

            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
