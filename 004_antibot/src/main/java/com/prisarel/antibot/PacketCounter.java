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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketCounter {
   private static int encodedStringCount;
   private static int ackSiteIndex;
   private static String[] decodedStrings;
   private static int decodedCacheSize;
   private String ackSummary;

   private static int dataSiteIndex;
   private static long dataKeyA;
   private static String[] encodedStrings;
   private final AtomicLong dataCounter = new AtomicLong();
   private static long dataKeyB;
   private static long ackKeyA;
   private static final LongBinaryOperator sumOperator;

   private final AtomicLong ackCounter = new AtomicLong();
   private static long ackKeyB;
   private String dataSummary;
   private static long decryptKey;

   // Links a call site to the static string decryption method "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(PacketCounter.class, new String(new byte[] {'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB.decode("", (byte)115, 70), PacketCounter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderG.decode("", (byte)115, 70) + name + StringDecoderF.decode("", (byte)115, 69) + type.toString(), e);
      }
   }

   public String getDataSummary() {
      return this.dataSummary;
   }

   // Decrypts the encoded string at the given index once and caches the result
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 26L;
      derivedKey ^= 0x54de9b259696c4c9L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory from;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            from = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderI2.decode("", (byte)59, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
            keyBytes[byteIndex] = (byte)((int)(derivedKey << byteIndex * 8 >>> 56));
         }

         cipher.init(2, from.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   public void addDataCount(long value) {
      if (value != 0L) {
         this.dataCounter.accumulateAndGet(value, sumOperator);
      }

   }

   public void refreshSummaries() {
      this.dataSummary = ByteSizeFormatter.formatBytes(this.dataCounter.getAndSet(0L)) + callDecrypt(dataSiteIndex, dataKeyA ^ dataKeyB);
      this.ackSummary = ByteSizeFormatter.formatBytes(this.ackCounter.getAndSet(0L)) + callAckDecrypt(ackSiteIndex, ackKeyA ^ ackKeyB);
   }

   public void addAckCount(long value) {
      if (value != 0L) {
         this.ackCounter.getAndAccumulate(value, sumOperator);
      }

   }

   public AtomicLong getDataCounter() {
      return this.dataCounter;
   }

   public String getAckSummary() {
      return this.ackSummary;
   }

   public AtomicLong getAckCounter() {
      return this.ackCounter;
   }

   private static void initEncodedStrings() {
      try {
         decryptKey = -7842064660886318050L;
         long key = decryptKey;
         key ^= 0x54de9b259696c4c9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int stageCount = 1;

         for (int stage = 0; stage < stageCount; ++stage) {
            switch (stage) {
               case 0:
                  encodedStrings[0] = DescriptorText.decode("", (byte)50, 67);
                  encodedStrings[1] = ByteStringReader.decode("", (byte)50, 67);
                  break;
               case 1:
                  encodedStrings[0] = DescriptorDecoder2.decode("", (byte)50, 65);
                  encodedStrings[1] = StringDecoder10.decode("", (byte)50, 68);
                  break;
               case 2:
                  encodedStrings[0] = BitDecoder.decode("", (byte)50, 67);
                  break;
               case 4:
                  encodedStrings[0] = DescriptorDecoder.decode("", (byte)50, 70);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String callDecrypt(int index, long key) {
      PacketCounter.CallSiteCache cached = PacketCounter.CallSiteCache.cells.get(0);
      if (cached == null) {
         try {
            cached = PacketCounter.CallSiteCache.keep(0, PacketCounter.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = PacketCounter.CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw PacketCounter.CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      PacketCounter.CallSiteCache cached = PacketCounter.CallSiteCache.cells.get(1);
      if (cached == null) {
         try {
            cached = PacketCounter.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketCounter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cached = PacketCounter.CallSiteCache.keep(1, null, PacketCounter.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cached = PacketCounter.CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String callAckDecrypt(int index, long key) {
      PacketCounter.CallSiteCache cached = PacketCounter.CallSiteCache.cells.get(2);
      if (cached == null) {
         try {
            cached = PacketCounter.CallSiteCache.keep(2, PacketCounter.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = PacketCounter.CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw PacketCounter.CallSiteCache.pass(thrown);
      }
   }

   static {
      dataSiteIndex = Integer.reverse(0);
      dataKeyA = Long.reverse(8658271948679599305L);
      dataKeyB = Long.reverse(6341068275337658368L);
      ackSiteIndex = Integer.reverse(-2147483648);
      ackKeyA = Long.reverse(8658271948679599305L);
      ackKeyB = Long.reverse(6341068275337658368L);
      decodedCacheSize = 1024 >>> 201 | 1024 << -201;
      decodedCacheSize &= ~0;
      encodedStringCount = 32768 >>> 78 | 32768 << -78;
      decodedStrings = new String[decodedCacheSize];
      encodedStrings = new String[encodedStringCount];
      initEncodedStrings();
      sumOperator = Long::sum;
   }

   private static final class CallSiteCache {
      static final AtomicReferenceArray<PacketCounter.CallSiteCache> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static PacketCounter.CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new PacketCounter.CallSiteCache(value, error));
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

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
