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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class TaskTimer {

  private static long emptyKey;
  private static long emptyMask;
  private static long notStartedMask;
  private static long footerKey;
  private static long alreadyStartedMask;
  private static long alreadyStartedKey;
  private static int notStartedIndex;
  private static int zeroMask;
  private static int startTokenId;
  private static int cursorStep;
  private static long emptyArgCount;
  private static int encodedCount;
  private static int decodedCount;
  private static int formatArgCount;
  private static String[] encodedStrings;
  private static long durationTokenKey;
  private static int sixValue;
  private static int separatorMask;
  private static long endTokenKey;
  private static int durationTokenId;
  private static long durationTokenMask;
  private static long indexTokenKey;
  private static long maxNameLength;
  private static long separatorKey;
  private static int formatArgIndex;
  private static String[] decodedStrings;
  private static int emptyIndex;
  private static long nameTokenKey;
  private static int noClassArgCount;
  private static long notStartedKey;
  private static long startTokenKey;
  private static int firstIndex;
  private static int footerId;
  private static int messageIndex = Integer.reverse(0);
  public TaskTimer(int capacity, long lapStart, TimeoutSettings config) {
      this.lapStart = lapStart;
      entries = new ExpiringName[capacity];
      this.config = config;
   }
   public void record(String name) {
      if (startTime == null) throw new IllegalArgumentException(decode0(notStartedIndex, notStartedKey ^ notStartedMask));
      else {
         entries[(cursor += cursorStep) - cursorStep] = new ExpiringName(name, startTime, System.nanoTime());
         startTime = null;
      }
   }
   public void measureRun(String name, Runnable task) {
      try {
         start();
         task.run();
      } finally {
         record(name);
      }
   }
   public <T> T measureCall(String name, Callable<T> task) {
      T result;
      try {
         start();
         try {
            result = task.call();
         } catch (Exception exception) {
            throw new RuntimeException(exception);
         }
      } finally {
         record(name);
      }
      return result;
   }
   public void split(String name) {
      record(name);
      startTime = System.nanoTime();
   }
   public void start() {
      if (startTime != null) throw new IllegalArgumentException(decode9(messageIndex, alreadyStartedKey ^ alreadyStartedMask));
      else startTime = System.nanoTime();
   }
   public void reset() {
      lapStart = System.nanoTime();
      cursor = zero;
      startTime = null;
   }
   @Override
   public String toString() {
      {
         if (entries.length == 0) return decode1(emptyIndex, emptyKey ^ emptyMask);
         else {
            StringBuilder builder = new StringBuilder();
            ElapsedTimer elapsedTimer = ElapsedTimer.startingAt(lapStart);
            for (int index = firstIndex; index < entries.length; ++index) {
               ExpiringName entry = entries[index];
               if (entry == null) break;
               else {
                  if (builder.length() > 0) {
                     builder.append(decode2(sixValue & separatorMask, separatorKey));
                  }
                  builder.append(config.name.replace(decode7(indexTokenId, indexTokenKey ^ maxNameLength), Integer.toString(index)).replace(decode6(noClassArgCount, nameTokenKey), entry.name).replace(decode5(startTokenId & startTokenMask, startTokenKey), elapsedTimer.formatElapsedSince(config.unit, entry.createdAt, config.retries)).replace(decode4(zeroMask, endTokenKey ^ emptyArgCount), elapsedTimer.formatElapsedSince(config.unit, entry.expiresAt, config.retries)).replace(decode3(durationTokenId, durationTokenKey ^ durationTokenMask), ElapsedTimer.startingAt(entry.createdAt).formatElapsedSince(config.unit, entry.expiresAt, config.retries))
                  );
               }
            }
            if (config.description != null) {
               builder.append(decode8(footerId, footerKey));
               String format = config.description;
               Object[] args = new Object[formatArgCount];
               args[formatArgIndex] = elapsedTimer.formatElapsed(config.unit, config.retries);
               builder.append(String.format(format, args));
            }
            return builder.toString();
         }
      }
   }
   @Generated public ExpiringName[] getEntries() {
         return entries;
         }
   private final ExpiringName[] entries;
   private final TimeoutSettings config;
   private int cursor;
   private Long startTime;
   private long lapStart;
   public TaskTimer(int capacity) {
      this(capacity, System.nanoTime());
   }
   public TaskTimer(int capacity, long lapStart) {
      this(capacity, lapStart, TimeoutSettings.defaultInstance);
   }
   private static int zero = Integer.reverse(0);
   private static int startTokenMask;
   private static int indexTokenId;
   private static long cipherSeed;

   private static void initStrings() {
      try {
         cipherSeed = -620774118255646144L;
         long key = cipherSeed ^ 0x1ff218e8e32f8aa4L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encodedStrings[0] = SlotZeroStrings.unseal("", (byte) 34, 70);
                  encodedStrings[1] = SlotOneStrings.unmask("", (byte) 34, 68);
                  encodedStrings[2] = SlotTwoStrings.restore("", (byte) 34, 66);
                  encodedStrings[3] = SlotThreeStrings.unmask("", (byte) 34, 68);
                  encodedStrings[4] = SlotZeroStrings.unseal("", (byte) 34, 70);
                  encodedStrings[5] = SlotFiveStrings.unmask("", (byte) 34, 68);
                  encodedStrings[6] = SlotSixStrings.restore("", (byte) 34, 66);
                  encodedStrings[7] = SlotSevenStrings.recover("", (byte) 34, 67);
                  encodedStrings[8] = SlotSevenStrings.recover("", (byte) 34, 67);
                  encodedStrings[9] = SlotNineStrings.unseal("", (byte) 34, 70);
                  break;
               case 1:
                  encodedStrings[0] = SlotFiveStrings.reveal("", (byte) 34, 65);
                  encodedStrings[1] = PassOneSlotOneStrings.unseal("", (byte) 34, 70);
                  encodedStrings[2] = SlotZeroStrings.reveal("", (byte) 34, 65);
                  encodedStrings[3] = SlotTwoStrings.reveal("", (byte) 34, 65);
                  encodedStrings[4] = PassOneSlotFourStrings.unwrap("", (byte) 34, 69);
                  encodedStrings[5] = PassOneSlotFiveStrings.reveal("", (byte) 34, 65);
                  encodedStrings[6] = PassOneSlotFourStrings.recover("", (byte) 34, 67);
                  encodedStrings[7] = SlotFiveStrings.recover("", (byte) 34, 67);
                  encodedStrings[8] = PassOneSlotEightStrings.unwrap("", (byte) 34, 69);
                  encodedStrings[9] = PassOneSlotNineStrings.unseal("", (byte) 34, 70);
                  break;
               case 2:
                  encodedStrings[0] = PassTwoStrings.unmask("", (byte) 34, 68);
                  break;
               case 4:
                  encodedStrings[0] = PassFourStrings.reveal("", (byte) 34, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches one entry of the string table; linked by name from bootstrap
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mixedKey = key ^ 0x6fL ^ 0x1ff218e8e32f8aa4L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorStrings.unseal("", (byte) 56, 70));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (mixedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }
      return decodedStrings[index];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String decode0(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(0);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode1(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(2);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode2(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(3);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(3, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode3(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(4);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(4, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode4(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(5);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(5, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode5(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(6);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(6, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode6(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(7);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(7, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode7(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(8);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(8, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode8(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(9);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(9, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   private static String decode9(int index, long key) {
      CallSiteCache cache = CallSiteCache.cells.get(10);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(10, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.store(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.rethrow(thrown);
      }
   }

   // Lazily linked call sites, one cell per site plus the bootstrap handle
   private static final class CallSiteCache {
      private final Object value;
      private final LinkageError error;

      private CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      private Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(11);

      static Object createSite(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            CallSite callSite = (CallSite) result;
            if (!callSite.getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object createConstant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Class<?> expectedType = (Class<?>) args[2];
            Object result = bootstrap.invokeWithArguments(args);
            return MethodHandles.identity(expectedType).invoke(result);
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError toError(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
         } else if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
         } else if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
         }
         error.initCause(e.getCause() != null ? e.getCause() : e);
         return error;
      }

      static CallSiteCache store(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, (CallSiteCache) null, new CallSiteCache(value, error));
         return cells.get(index);
      }

      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
         throw (T) t;
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCache cache = CallSiteCache.cells.get(1);
      if (cache == null) {
         try {
            cache = CallSiteCache.store(1,
               MethodHandles.lookup().findStatic(TaskTimer.class, "", bootstrapType()),
               null);
         } catch (ReflectiveOperationException e) {
            cache = CallSiteCache.store(1, null, CallSiteCache.toError(e));
         } catch (LinkageError e) {
            cache = CallSiteCache.store(1, null, e);
         }
      }
      return (MethodHandle) cache.get();
   }

   private static MethodType decodeType() {
      return java.lang.invoke.MethodType.methodType(String.class, int.class, long.class);
   }

   private static MethodType bootstrapType() {
      return java.lang.invoke.MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType descriptor) {
      try {
         return new MutableCallSite(lookup.findStatic(TaskTimer.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(DescriptorStrings.unseal("", (byte) 80, 70), TaskTimer.class.getClassLoader()))
            .asType(descriptor));
      } catch (Exception e) {
         throw new RuntimeException(BootstrapErrorStrings.recover("", (byte) 80, 67) + name + PassOneSlotFourStrings.recover("", (byte) 80, 67) + descriptor.toString(), e);
      }
   }
   static {
      alreadyStartedKey = Long.reverse(168244925782640367L);
      alreadyStartedMask = Long.reverse(-720575940379279360L);
      notStartedIndex = 4194304 >>> 86 | 4194304 << ~86 + 1;
      notStartedKey = Long.reverse(168244925782640367L);
      notStartedMask = Long.reverse(-720575940379279360L);
      cursorStep = Integer.reverse(Integer.MIN_VALUE);
      emptyIndex = Integer.reverse(1073741824);
      emptyKey = Long.reverse(168244925782640367L);
      emptyMask = Long.reverse(-720575940379279360L);
      firstIndex = Integer.reverse(0);
      sixValue = Integer.reverse(-1073741824);
      separatorMask = (-1 >>> 165 | -1 << ~165 + 1) & ~0;
      separatorKey = Long.reverse(-840561390748350737L);
      indexTokenId = (128 >>> 101 | 128 << -101) & ~0;
      indexTokenKey = Long.reverse(168244925782640367L);
      maxNameLength = Long.reverse(-720575940379279360L);
      noClassArgCount = (2621440 >>> 51 | 2621440 << ~51 + 1) & ~0;
      nameTokenKey = Long.reverse(-840561390748350737L);
      startTokenId = (1536 >>> 232 | 1536 << -232) & ~0;
      startTokenMask = (-1 >>> 23 | -1 << ~23 + 1) & ~0;
      startTokenKey = Long.reverse(-840561390748350737L);
      zeroMask = (28 >>> 34 | 28 << -34) & ~0;
      endTokenKey = Long.reverse(168244925782640367L);
      emptyArgCount = Long.reverse(-720575940379279360L);
      durationTokenId = Integer.reverse(268435456);
      durationTokenKey = Long.reverse(168244925782640367L);
      durationTokenMask = Long.reverse(-720575940379279360L);
      footerId = Integer.reverse(-1879048192);
      footerKey = Long.reverse(-840561390748350737L);
      formatArgCount = Integer.reverse(Integer.MIN_VALUE);
      formatArgIndex = (0 >>> 208 | 0 << ~208 + 1) & ~0;
      decodedCount = Integer.reverse(1342177280);
      encodedCount = Integer.reverse(1342177280);
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initStrings();
   }
}
