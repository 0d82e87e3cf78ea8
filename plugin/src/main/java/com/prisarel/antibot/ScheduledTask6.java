/*
 * Wraps a Runnable as a Worker that can be put on the plugin's Velocity scheduler once, to run
 * now, after a delay, or after a delay and then repeatedly, and keeps the returned ScheduledTask
 * so reset can cancel it. The Consumer<Worker> constructor lets the action receive this wrapper.
 * Error texts come from message methods that each link a MutableCallSite on first use, cache it in
 * a CallSiteCache cell, and invoke its target with an int and a long. The static initializer sizes
 * the string arrays and fills encodedStrings before any of these run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.scheduler.ScheduledTask;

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
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ScheduledTask6 implements Worker {

   static int zeroFlag = Integer.reverse(0);
   static int activeFlag;
   static long keyA = Long.reverse(-1345181671223407465L);
   static long keySeed;
   static long unsupportedMask;
   static String[] encodedStrings;
   static String[] decodedStrings;
   static long delayKey;
   static int delayFlag;
   private static int decodedCount;
   static long keyMask = Long.reverse(-5764607523034234880L);
   static long errorIndexB;
   static long repeatKey;
   static int cancelFlag;
   static int unsupportedIndex;
   static long unsupportedKey;
   private static int encodedCount;
   static int errorIndexA = Integer.reverse(Integer.MIN_VALUE);

   /**
    * Null until a schedule method runs; once set, every schedule method throws
    * IllegalStateException, and reset never clears it, so an instance is scheduled at most once.
    */
   ScheduledTask task;
   /**
    * For the Consumer constructor this is a lambda calling runWith, so the consumer is handed this
    * wrapper each time the scheduler runs it.
    */
   final Runnable action;
   boolean cancelled;

   static {
      errorIndexB = Long.reverse(6725268861024521367L);
      delayFlag = Integer.reverse(1073741824);
      delayKey = Long.reverse(-1345181671223407465L);
      repeatKey = Long.reverse(-5764607523034234880L);
      unsupportedIndex = Integer.reverse(-1073741824);
      unsupportedKey = Long.reverse(-1345181671223407465L);
      unsupportedMask = Long.reverse(-5764607523034234880L);
      activeFlag = Integer.reverse(Integer.MIN_VALUE);
      cancelFlag = Integer.reverse(Integer.MIN_VALUE);
      // Shift distances on an int are taken mod 32, so 208 and -208 both shift by 16 and the
      // expression is a 16-bit rotation: 262144 is 2^18, which rotates to 2^2 = 4.
      decodedCount = (262144 >>> 208 | 262144 << -208) & ~0;
      // Reversing the 32 bits of 2^29 gives 2^2 = 4, matching the four slots initStrings writes.
      encodedCount = Integer.reverse(536870912);
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      // Must run after both arrays are created, since initStrings writes into encodedStrings.
      initStrings();
   }

   ScheduledTask6(Runnable action) {
      this.action = action;
   }

   ScheduledTask6(Consumer<Worker> action) {
      this.action = () -> this.runWith(action);
   }

   public ScheduledTask6 scheduleDelayed(VelocityLoader plugin, long delay, TimeUnit unit) {
      if (this.task != null) {
         throw new IllegalStateException(scheduleDelayedMessage(errorIndexA, errorIndexB));
      }
      // Builds a one-shot task on the plugin's scheduler that first runs after delay in unit.
      this.task = plugin.getServer().getScheduler().buildTask(plugin, this.action).delay(delay, unit).schedule();
      return this;
   }

   public ScheduledTask6 scheduleNow(VelocityLoader plugin) {
      if (this.task != null) {
         throw new IllegalStateException(scheduleNowMessage(zeroFlag, keyA ^ keyMask));
      }
      this.task = plugin.getServer().getScheduler().buildTask(plugin, this.action).schedule();
      return this;
   }

   public ScheduledTask6 scheduleRepeating(VelocityLoader plugin, long delay, long delayBetween, TimeUnit unit) {
      if (this.task != null) {
         throw new IllegalStateException(scheduleRepeatingMessage(delayFlag, delayKey ^ repeatKey));
      }
      // Both delay and delayBetween use the same unit; with delay 5, delayBetween 1 and SECONDS,
      // runs fall at 5 s, 6 s, 7 s and so on until the task is cancelled.
      this.task = plugin.getServer().getScheduler().buildTask(plugin, this.action).delay(delay, unit).repeat(delayBetween, unit).schedule();
      return this;
   }

   @Override
   public void reset() {
      // Cancels the scheduler task only if one was scheduled; the task field stays set afterwards.
      this.cancelled = cancelFlag != 0;
      if (this.task != null) {
         this.task.cancel();
      }
   }

   @Override
   public boolean isEnabled() {
      return this.cancelled;
   }

   @Override
   public boolean isActive() {
      return activeFlag != 0;
   }

   @Override
   public int getPriority() {
      throw new UnsupportedOperationException(unsupportedMessage(unsupportedIndex, unsupportedKey ^ unsupportedMask));
   }

   /**
    * Unchecked cast of the stored task, null before scheduling; a caller that picks a T other than
    * ScheduledTask gets a ClassCastException at its own call site.
    */
   @Override
   public <T> T get3() {
      return (T) this.task;
   }

   @Override
   public Runnable createTask() {
      return this.action;
   }

   final void runWith(Consumer consumer) {
      consumer.accept(this);
   }

   // Prepares the encrypted string table used by the decryptor.
   private static void initStrings() {
      try {
         keySeed = -1642905574403265865L;
         long key = keySeed ^ 0x221eace271adc924L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the 64-bit key into 8 bytes, most significant first: byte i is the top byte
         // after shifting left by 8·i, so 0x0102030405060708 gives 01 through 08.
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // chunks is 1, so only case 0 runs and fills slots 0 to 3.
         int chunks = 1;
         for (int chunk = 0; chunk < chunks; chunk++) {
            switch (chunk) {
               case 0:
                  encodedStrings[0] = StringDecoderN2.D("", (byte) 53, 68);
                  encodedStrings[1] = StringDecoderA2.B("", (byte) 53, 66);
                  encodedStrings[2] = Decoder11.E("", (byte) 53, 69);
                  encodedStrings[3] = StringDecoder12.C("", (byte) 53, 67);
                  break;
               case 1:
                  encodedStrings[0] = StringDecoderA.E("", (byte) 53, 69);
                  encodedStrings[1] = Decoder11.F("", (byte) 53, 70);
                  encodedStrings[2] = StringDecoderF2.F("", (byte) 53, 70);
                  encodedStrings[3] = StringDecoderTwo.B("", (byte) 53, 66);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderF3.D("", (byte) 53, 68);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderN2.E("", (byte) 53, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable throwable) {
         // A non-Error thrown here surfaces as ExceptionInInitializerError, because this runs from
         // the static initializer.
         throw rethrow(throwable);
      }
   }

   // Links dynamic call sites to the string decryptor.
   static Object bootstrap(MethodHandles.Lookup caller, String dynamicMethodName, MethodType type) {
      try {
         // Looks up a static method of this class by name and descriptor, adapts it with asType to
         // the type the caller asked for, and wraps it in a MutableCallSite; any lookup failure
         // becomes a RuntimeException naming the method name and type.
         return new MutableCallSite(caller.findStatic(ScheduledTask6.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderF2.F("", (byte) 18, 70),
                     ScheduledTask6.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(Decoder11.F("", (byte) 18, 70) + dynamicMethodName
               + StringDecoderB3.F("", (byte) 18, 70) + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long keyValue = key ^ 0xdL ^ 0x221eace271adc924L;
      // Decryption happens only while the slot is empty; later calls with the same index return
      // the cached text.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderB.B("", (byte) 15, 66));
         }
         byte[] keyBytes = new byte[8];
         // Same most-significant-first byte split as in initStrings, applied to the key mixed from
         // the caller's long.
         keyBytes[0] = (byte) (int) (keyValue >>> 56);
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte) (int) (keyValue << position * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64, so it is decoded to bytes, decrypted, and read as UTF-8.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }
      return decodedStrings[index];
   }

   private static MethodType siteType() {
      // (int, long) returning String matches every message method's arguments, and site checks the
      // linked target against exactly this type.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds either the handle or the LinkageError from looking it up, so a failed lookup
      // is not retried and every later call rethrows the same error.
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1,
                  MethodHandles.lookup().findStatic(ScheduledTask6.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are turned into the matching LinkageError so they can be
            // stored like one.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String unsupportedMessage(int unsupportedIndex, long unsupportedKey) {
      // Cells 0, 2, 3 and 4 each belong to one message method, while cell 1 holds the handle they
      // all share.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target to be exactly (int, long)String, which site verified
         // before the call site was cached.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(unsupportedIndex, unsupportedKey);
      } catch (Throwable thrown) {
         // Passes the throwable on unchanged, checked or not, without wrapping it.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String scheduleDelayedMessage(int errorIndexA, long errorIndexB) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(errorIndexA, errorIndexB);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String scheduleNowMessage(int zeroFlag, long keyA) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(zeroFlag, keyA);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String scheduleRepeatingMessage(int delayFlag, long delayKey) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(delayFlag, delayKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * The unchecked cast to T lets a checked throwable escape without a throws clause; it never
    * returns, and callers write throw rethrow(...) so the compiler treats the path as ending.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   private static final class CallSiteCache {
      /**
       * Five slots: 0 and 2 to 4 hold call sites, 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs only into an empty slot, so when threads race the first entry
         // wins and each caller gets back whatever is stored.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A stored linkage error is rethrown on every access instead of returning a value.
            throw error;
         }
         return value;
      }

      /**
       * arguments are expected as lookup, name and type, so arguments[2] is the requested
       * MethodType.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // The bootstrap result must be a CallSite whose target type equals the requested type
            // exactly; otherwise ClassCastException or WrongMethodTypeException is thrown and
            // wrapped below.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
            // The bootstrap must take at least two parameters with a Lookup first, or it is
            // rejected with a BootstrapMethodError.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passing the bootstrap result through identity for the class in arguments[2] casts it
            // to that class, and a failed cast ends up wrapped in a BootstrapMethodError.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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
         // The new error's cause is the original cause when there is one, else the reflective
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Rethrows the throwable as it is, using the same unchecked cast as rethrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
