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

final class ProgressTimerTask extends TimerTask {
   final AtomicBoolean cancelled;
   final AtomicInteger counter;
   final long seed;
   private static int maskF;
   private static String[] decodedCache;
   private static int seedB;
   private static int shiftA = 0 >>> 89 | 0 << -89;
   private static long xorC;
   private static long xorB;
   private static long xorA = Long.reverse(-4559372295411396557L);
   private static long xorD;
   private static int shiftB;
   private static long xorG;
   private static long xorE;
   private static int maskG;
   private static int cacheSize;
   private static String[] encodedStrings;
   private static int offsetE;
   private static long keyLong;
   private static int encodedCount;
   private static long xorF;
   private static int shiftC;

   static {
      xorB = Long.reverse(4611686018427387904L);
      offsetE = Integer.reverse(1275068416);
      maskF = (131072 >>> 177 | 131072 << ~177 + 1) & ~0;
      maskG = Integer.reverse(-1);
      xorE = Long.reverse(-9171058313838784461L);
      shiftB = 524288 >>> 210 | 524288 << -210;
      xorF = Long.reverse(-4559372295411396557L);
      xorG = Long.reverse(4611686018427387904L);
      seedB = Integer.reverse(1073741824);
      shiftC = Integer.reverse(-1073741824);
      xorC = Long.reverse(-4559372295411396557L);
      xorD = Long.reverse(4611686018427387904L);
      cacheSize = 2 >>> 127 | 2 << -127;
      encodedCount = 1048576 >>> 18 | 1048576 << ~18 + 1;
      decodedCache = new String[cacheSize];
      encodedStrings = new String[encodedCount];
      initTables();
   }

   @Override
   public void run() {
      if (this.cancelled.get()) {
         this.cancel();
      } else {
         int i = this.counter.get();
         ConsoleOutput.print(
            stringSite0(shiftA, xorA ^ xorB)
               + StringCodec.format(i, this.seed, offsetE, stringSite1(maskF & maskG, xorE))
               + stringSite2(shiftB, xorF ^ xorG)
               + StringCodec.decryptString(com.prisarel.antibot.NumberParser.decryptString(i, this.seed), seedB)
               + stringSite3(shiftC, xorC ^ xorD)
         );
      }
   }

   ProgressTimerTask(AtomicBoolean cancelled, AtomicInteger counter, long seed) {
      this.cancelled = cancelled;
      this.counter = counter;
      this.seed = seed;
   }

   private static void initTables() {
      try {
         keyLong = -3744465241462039293L;
         long key0 = keyLong ^ 0x1650809fb2058516L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] key = new byte[8];
         key[0] = (byte)(key0 >>> 56);

         for (int i = 1; i < key.length; i++) {
            key[i] = (byte)(key0 << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         int chunkCount = 1;

         // only the first chunk is ever filled
         for (int chunk = 0; chunk < chunkCount; chunk++) {
            switch (chunk) {
               case 0 -> {
                  encodedStrings[0] = StringTable.unpack("", (byte) 20, 69);
                  encodedStrings[1] = StringStore.decipher("", (byte) 20, 67);
                  encodedStrings[2] = LiteralPool.unpack("", (byte) 20, 69);
                  encodedStrings[3] = LiteralTable.decode("", (byte) 20, 68);
               }
               case 1 -> {
                  encodedStrings[0] = LiteralPool.decipher("", (byte) 20, 67);
                  encodedStrings[1] = LiteralStore.reveal("", (byte) 20, 70);
                  encodedStrings[2] = LiteralPool.decode("", (byte) 20, 68);
                  encodedStrings[3] = CharPool.unmask("", (byte) 20, 66);
               }
               case 2 -> encodedStrings[0] = TextTable.decipher("", (byte) 20, 67);
               case 4 -> encodedStrings[0] = CharTable.unpack("", (byte) 20, 69);
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Decrypts and caches the string at the given index; resolved by name in findStaticCallSite
   private static String a(int index, long key0x) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      key0x ^= 2L;
      long hash = key0x ^ 0x1650809fb2058516L;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory f;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(TextPool.unscramble("", (byte) 26, 65));
         }

         byte[] key = new byte[8];
         key[0] = (byte)(hash >>> 56);

         for (int i = 1; i < key.length; i++) {
            key[i] = (byte)(hash << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         byte[] string = Base64.getDecoder().decode(encodedStrings[index]);
         decodedCache[index] = new String(cipher.doFinal(string), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   private static Object findStaticCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle target = lookup.findStatic(ProgressTimerTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextTable.unpack("", (byte) 39, 69), ProgressTimerTask.class.getClassLoader()));
         return new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(TextStore.reveal("", (byte) 39, 70) + name + StringPool.reveal("", (byte) 39, 70) + type.toString(), e);
      }
   }

   private static String stringSite0(int index, long key) {
      Object linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Object linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(
                     ProgressTimerTask.class,
                     "",
                     bootstrapType()
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)((Linkage)linked).get();
   }

   private static MethodType bootstrapType() {
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType stringSiteType() {
      Class[] params = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   private static String stringSite1(int index, long key) {
      Object linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite2(int index, long key) {
      Object linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite3(int index, long key) {
      Object linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int i, Object value, LinkageError throwable) {
         cells.compareAndSet(i, null, new Linkage(value, throwable));
         return cells.get(i);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError rebuilt = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               rebuilt = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               rebuilt = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               rebuilt = new NoSuchFieldError(failure.getMessage());
            }

            rebuilt.initCause((Throwable)(failure.getCause() != null ? failure.getCause() : failure));
            return rebuilt;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
