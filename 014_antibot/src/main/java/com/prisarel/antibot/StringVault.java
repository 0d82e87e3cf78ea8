package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class StringVault implements Packet {
   private static long keySeed;
   private static long stringKey;
   private static String[] decryptedStrings;
   private static int encryptedCount;
   private static String[] encryptedStrings;
   private static int stringIndex = Integer.reverse(0);
   private static int cacheSize;

   // Links the call site to the static method named "a" (byte 97)
   private static Object bootstrap(
      MethodHandles.Lookup lookup, String name, MethodType type
   ) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  StringVault.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     StringDecoder09.decodeDescriptor("", (byte)118, 66),
                     StringVault.class.getClassLoader()
                  )
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder.decodeMessage("", (byte)118, 65) + name + MessageCodec.decodeMessage("", (byte)118, 70) + type.toString(), e);
      }
   }

   // Resolved by name from bootstrap, so the name has to stay "a"
   private static String a(
      int index, long key
   ) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 34L ^ 0x4c64171dd2fb34e2L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder104.decodeMessage("", (byte)89, 67));
         }

         byte[] keyBytes = new byte[8];

         // Big-endian bytes of the derived key
         keyBytes[0] = (byte)(derivedKey >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
         }

         cipher.init(
            2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8])
         );
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public PacketType getMode() {
      return PacketType.desSeed;
   }

   @Override
   public String toString() {
      return siteCall(stringIndex, stringKey);
   }

   @Override
   public void encode(ByteBuf buf, PacketContext context) {
   }

   private static void initStrings() {
      try {
         keySeed = -5065725229440013427L;
         long derivedKey = keySeed ^ 0x4c64171dd2fb34e2L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];

         keyBytes[0] = (byte)(derivedKey >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
         }

         cipher.init(
            2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8])
         );
         int count = 1;

         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = StringDecoder104.decodeEntry("", (byte)125, 68);
                  break;
               case 1:
                  encryptedStrings[0] = ByteStringDecoder.decodeEntry("", (byte)125, 66);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder09.decodeEntry("", (byte)125, 70);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoder3.decodeEntry("", (byte)125, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String siteCall(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(
               0,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
               null
            );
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
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringVault.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   static {
      stringKey = Long.reverse(-732258790481113699L);
      cacheSize = Integer.reverse(-2147483648);
      encryptedCount = (8 >>> 227 | 8 << ~227 + 1) & ~0;
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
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

      static Object site(MethodHandle bootstrap, Object... arguments) {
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
               Object result = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(result);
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
         throw (T)thrown;
      }
   }
}
