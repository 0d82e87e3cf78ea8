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
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class CipherSettings implements Cloneable {
   private static long secondKeyLow;
   private static long secondKeyHigh;
   private static String[] strings;
   private static int decryptedCount = 131072 >>> 16 | 131072 << -16;
   int limit;
   String label;
   private static long firstKeyHigh;
   TimeUnit unit;
   private static long keySeed;
   String tag;
   private static int secondIndex;
   private static String[] decryptedStrings;
   private static int firstIndex;
   static CipherSettings defaultInstance;
   private static long firstKeyLow;
   private static int encryptedCount = 2097152 >>> 52 | 2097152 << ~52 + 1;
   private static int defaultLimit;

   static {
      firstIndex = 0 >>> 158 | 0 << ~158 + 1;
      firstKeyHigh = Long.reverse(-8258692502683714150L);
      firstKeyLow = Long.reverse(3891110078048108544L);
      secondIndex = 2097152 >>> 21 | 2097152 << -21;
      secondKeyHigh = Long.reverse(-8258692502683714150L);
      secondKeyLow = Long.reverse(3891110078048108544L);
      defaultLimit = -2147483647 >>> 127 | -2147483647 << -127;
      decryptedStrings = new String[decryptedCount];
      strings = new String[encryptedCount];
      loadStrings();
      defaultInstance = new CipherSettings(siteFirst(firstIndex, firstKeyHigh ^ firstKeyLow), siteSecond(secondIndex, secondKeyHigh ^ secondKeyLow), TimeUnit.MILLISECONDS, defaultLimit);
   }

   @Generated
   public CipherSettings tag(String tag) {
      this.tag = tag;
      return this;
   }

   private static void loadStrings() {
      try {
         keySeed = 6466986800305718961L;
         long key = keySeed ^ 0x8ceb3dc368308013L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyData = new byte[8];
         keyData[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyData[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         // only round 0 is ever reached
         for(int round = 0; round < rounds; ++round) {
            switch(round) {
               case 0:
                  strings[0] = CaptchaTexts.decode("", (byte)32, 70);
                  strings[1] = EncodedStringSource.decode("", (byte)32, 70);
                  break;
               case 1:
                  strings[0] = BootstrapTextsH.decode("", (byte)32, 68);
                  strings[1] = CipherStringDecryptor.decode("", (byte)32, 70);
                  break;
               case 2:
                  strings[0] = ByteStringReader.decode("", (byte)32, 67);
                  break;
               case 4:
                  strings[0] = ErrorTextsA.decode("", (byte)32, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static CipherSettings copy() {
      try {
         return (CipherSettings)defaultInstance.clone();
      } catch (CloneNotSupportedException e) {
         throw new RuntimeException(e);
      }
   }

   @Generated
   public CipherSettings label(String label) {
      this.label = label;
      return this;
   }

   @Generated
   public CipherSettings unit(TimeUnit unit) {
      this.unit = unit;
      return this;
   }

   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x6cL ^ 0x8ceb3dc368308013L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ByteStringReader.decode("", (byte)15, 67));
         }

         byte[] keyData = new byte[8];
         keyData[0] = (byte)((int)(derivedKey >>> 56));

         for(int keyIndex = 1; keyIndex < 8; ++keyIndex) {
            keyData[keyIndex] = (byte)((int)(derivedKey << keyIndex * 8 >>> 56));
         }

         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Generated
   public CipherSettings(String label, String tag, TimeUnit unit, int limit) {
      this.label = label;
      this.tag = tag;
      this.unit = unit;
      this.limit = limit;
   }

   @Generated
   public CipherSettings limit(int limit) {
      this.limit = limit;
      return this;
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(CipherSettings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings03.decode("", (byte)75, 68), CipherSettings.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderC.decode("", (byte)75, 68) + name + BootstrapTextsC.decode("", (byte)75, 65) + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String siteFirst(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.bootstrapInvoke(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CipherSettings.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, types);
   }

   private static MethodType siteType() {
      Class<?>[] types = {int.class, long.class};
      return MethodType.methodType(String.class, types);
   }

   private static String siteSecond(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.bootstrapInvoke(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object bootstrapInvoke(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
