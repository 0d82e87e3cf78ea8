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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class StatusReportTask extends TimerTask {
   private static int firstPartIndex = 0 >>> 199 | 0 << ~199 + 1;
   private static long barTextKeyMask;
   private static int decodedCacheSize;
   private static int barLength;
   private static long firstPartKeyMask;
   final long intervalStart;
   private static int middlePartIndex;
   private static long middlePartKey;
   private static long firstPartKey = Long.reverse(-7116559520068542161L);
   private static int encodedCount;
   private static String[] encodedStrings;
   final AtomicInteger counter;
   private static String[] decodedStrings;
   final AtomicBoolean cancelled;
   private static int barTextIndex;
   private static int lastPartIndex;
   private static long lastPartKeyMask;
   private static long seedValue;
   private static long barTextKey;
   private static long lastPartKey;
   private static int decimalPlaces;
   private static int logArgumentCount;

   static {
      firstPartKeyMask = Long.reverse(1297036692682702848L);
      barLength = Integer.reverse(1275068416);
      barTextIndex = (16 >>> 132 | 16 << -132) & ~0;
      barTextKey = Long.reverse(-7116559520068542161L);
      barTextKeyMask = Long.reverse(1297036692682702848L);
      middlePartIndex = Integer.reverse(1073741824);
      middlePartKey = Long.reverse(-8125365836599533265L);
      decimalPlaces = (Integer.MIN_VALUE >>> 254 | Integer.MIN_VALUE << -254) & ~0;
      lastPartIndex = Integer.reverse(-1073741824);
      lastPartKey = Long.reverse(-7116559520068542161L);
      lastPartKeyMask = Long.reverse(1297036692682702848L);
      logArgumentCount = Integer.reverse(0);
      decodedCacheSize = Integer.reverse(536870912);
      encodedCount = 1 >>> 158 | 1 << -158;
      decodedStrings = new String[decodedCacheSize];
      encodedStrings = new String[encodedCount];
      initEncodedStrings();
   }

   public void run() {
      if (this.cancelled.get()) {
         this.cancel();
      } else {
         int current = this.counter.get();
         Logger2.log(linkedString0(firstPartIndex, firstPartKey ^ firstPartKeyMask) + TextFormatter.renderBar(current, this.intervalStart, barLength, linkedString1(barTextIndex, barTextKey ^ barTextKeyMask)) + linkedString2(middlePartIndex, middlePartKey) + TextFormatter.formatFixed(MemoryFormatter.formatter(current, this.intervalStart), decimalPlaces) + linkedString3(lastPartIndex, lastPartKey ^ lastPartKeyMask), new Object[logArgumentCount]);
      }
   }

   // Looked up by name from bootstrap; decrypts an encoded string once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long desKey = key ^ 0x48L ^ 0x9edea35393ef9e59L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder3.unmask("", (byte)92, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(desKey << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   private static void initEncodedStrings() {
      try {
         seedValue = -826473297009492807L;
         long desKey = seedValue ^ 0x9edea35393ef9e59L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(desKey << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int stepCount = 1;

         for(int step = 0; step < stepCount; ++step) {
            switch(step) {
            case 0:
               encodedStrings[0] = StringDecoder7.decrypt("", (byte)36, 65);
               encodedStrings[1] = ErrorMessageDecoder.decode("", (byte)36, 67);
               encodedStrings[2] = LookupStringDecoder.decipher("", (byte)36, 66);
               encodedStrings[3] = StringDecoder15.decode("", (byte)36, 67);
               break;
            case 1:
               encodedStrings[0] = StringDecoder15.unmask("", (byte)36, 69);
               encodedStrings[1] = StringDecoderF.unscramble("", (byte)36, 68);
               encodedStrings[2] = StringDecoder15.unmask("", (byte)36, 69);
               encodedStrings[3] = TextDecoderC.deobfuscate("", (byte)36, 70);
               break;
            case 2:
               encodedStrings[0] = StringDecoderA2.deobfuscate("", (byte)36, 70);
               break;
            case 4:
               encodedStrings[0] = ChatMessageTable.unscramble("", (byte)36, 68);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   StatusReportTask(AtomicBoolean cancelled, AtomicInteger counter, long intervalStart) {
      super();
      this.cancelled = cancelled;
      this.counter = counter;
      this.intervalStart = intervalStart;
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(StatusReportTask.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.unmask("", (byte)53, 69), StatusReportTask.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderF.decrypt("", (byte)53, 65) + name + StringDecoder16.decipher("", (byte)53, 66) + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedString0(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, (Object)MethodHandles.lookup().findStatic(StatusReportTask.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      final Class<?>[] parameters;
      return MethodType.methodType(Object.class, parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType stringSiteType() {
      final Class<?>[] parameters;
      return MethodType.methodType(String.class, parameters = new Class<?>[]{Integer.TYPE, Long.TYPE});
   }

   private static String linkedString1(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString2(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString3(final int index, final long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Caches a linked value or the linkage error per call site slot.
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final LinkageError error;
      final Object value;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
