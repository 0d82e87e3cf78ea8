/*
 * Wraps a Consumer or Runnable as a Bukkit scheduled task that reports its start and end to a
 * ListenerRegistry, and exposes it through GuardedSession. Each constructor records a caller stack
 * frame as the origin and builds a runnable that calls markRunning, then the work, then
 * markFinished in a finally block. Once a task is attached, any further runNow, scheduleLater or
 * scheduleRepeating call throws IllegalStateException; while the plugin is disabled these calls
 * schedule nothing. start cancels the attached task and sets the flag that isActive returns.
 * Exception messages come from linkedTextA/B/C, which invoke call sites cached in CallSiteLinker.
 */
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
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class PluginTask implements GuardedSession {
   /**
    * Built once by a constructor; the same instance is handed to whichever scheduler call attaches
    * the task.
    */
   private final Runnable runnable;
   /**
    * Null until a scheduling call runs while the plugin is enabled; once non-null, later
    * scheduling calls throw.
    */
   private BukkitTask task;
   private final boolean async;
   private final String origin;
   /**
    * Written only by start and read back by isActive.
    */
   private boolean cancelled;
   /**
    * Index 2 in a fresh Exception's stack trace skips the constructor frame and its direct caller,
    * so origin names the frame two levels above the constructor.
    */
   private static int consumerFrameIndex;
   private static int runnableFrameIndex = 2;
   private static int runNowKeyIndex;
   private static long runNowKeyA;
   private static long runNowKeyB;
   private static int laterKeyIndex;
   private static long laterKeyA;
   private static long laterKeyB;
   /**
    * Divisor that turns milliseconds into ticks: 1000 ms / 50 gives 20 ticks.
    */
   private static long laterAsyncTickMillis;
   private static long laterSyncTickMillis;
   private static int repeatingKeyIndex;
   private static int repeatingKeyMask;
   private static long repeatingKey;
   private static long repeatingAsyncDelayTickMillis;
   private static long repeatingAsyncPeriodTickMillis;
   private static long repeatingSyncDelayTickMillis;
   private static long repeatingSyncPeriodTickMillis;
   /**
    * isEnabled tests only the lowest bit of syncFlag or asyncFlag; cancelFlag decides what start
    * stores in cancelled.
    */
   private static int syncFlag;
   private static int asyncFlag;
   private static int cancelFlag;
   private static int decodedCount;
   private static int encodedCount;
   private static long seed;
   /**
    * decodedStrings caches plaintext by index; encodedStrings holds the Base64 input that a
    * decrypts into it.
    */
   private static String[] decodedStrings;
   private static String[] encodedStrings;

   static {
      consumerFrameIndex = 2;
      runNowKeyIndex = 0;
      // runNow passes index 0 with runNowKeyA ^ runNowKeyB, and scheduleLater passes index 1 with
      // laterKeyA ^ laterKeyB, which is the same key value.
      runNowKeyA = Long.reverse(-7150033913978442503L);
      runNowKeyB = Long.reverse(-3314649325744685056L);
      laterKeyIndex = 1;
      laterKeyA = Long.reverse(-7150033913978442503L);
      laterKeyB = Long.reverse(-3314649325744685056L);
      laterAsyncTickMillis = 50L;
      laterSyncTickMillis = 50L;
      repeatingKeyIndex = 2;
      // A mask of -1 keeps every bit, so scheduleRepeating passes index 2 unchanged.
      repeatingKeyMask = -1;
      repeatingKey = Long.reverse(5676217824772730105L);
      repeatingAsyncDelayTickMillis = 50L;
      repeatingAsyncPeriodTickMillis = 50L;
      repeatingSyncDelayTickMillis = 50L;
      repeatingSyncPeriodTickMillis = 50L;
      syncFlag = 1;
      asyncFlag = 0;
      cancelFlag = 1;
      decodedCount = 3;
      encodedCount = 3;
      // Both arrays must exist before initStrings writes encodedStrings, so they are allocated
      // before that call.
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initStrings();
   }

   @Override
   public boolean isEnabled() {
      // With syncFlag 1 and asyncFlag 0, sync tasks report true and async tasks report false.
      return !this.async ? (syncFlag & 1) != 0 : (asyncFlag & 1) != 0;
   }

   /**
    * The callback receives this task itself, so it can inspect or cancel its own session;
    * markFinished still runs when the callback throws.
    */
   PluginTask(ListenerRegistry registry, boolean async, Consumer<GuardedSession> callback) {
      // Remember where this task was created.
      this.origin = (new Exception()).getStackTrace()[consumerFrameIndex].toString();
      this.async = async;
      this.runnable = new Runnable() {
         @Override
         public void run() {
            try {
               registry.markRunning(PluginTask.this);
               callback.accept(PluginTask.this);
            } finally {
               registry.markFinished(PluginTask.this);
            }
         }
      };
   }

   /**
    * Division truncates, so 120 ms gives 2 ticks and any delay under 50 ms gives 0. On a disabled
    * plugin the call returns this with task still null.
    */
   public PluginTask scheduleLater(JavaPlugin plugin, long delay, TimeUnit unit) {
      if (plugin.isEnabled()) {
         if (this.task != null) {
            throw new IllegalStateException(linkedTextA(laterKeyIndex, laterKeyA ^ laterKeyB));
         }

         // Milliseconds are converted to server ticks.
         this.task = this.async
            ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, this.runnable, unit.toMillis(delay) / laterAsyncTickMillis)
            : plugin.getServer().getScheduler().runTaskLater(plugin, this.runnable, unit.toMillis(delay) / laterSyncTickMillis);
      }

      return this;
   }

   /**
    * Splits the key derived from seed into 8 bytes, most significant first, builds a DES key and
    * initialises a decrypting cipher with a zero IV, then fills encodedStrings from the decoder
    * classes. Any failure leaves through rethrow without being wrapped.
    */
   private static void initStrings() {
      try {
         seed = -6974516072936398023L;
         long key = seed ^ 0x513139d155675dcaL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int counter = 1; counter < 8; counter++) {
            // Shifting left by counter*8 and then unsigned right by 56 isolates byte number
            // counter of key; for counter 1 that is bits 55 to 48.
            keyBytes[counter] = (byte)(key << counter * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int steps = 1;

         // Only the first step is ever reached.
         for (int counter = 0; counter < steps; counter++) {
            switch (counter) {
               case 0:
                  encodedStrings[0] = ChecksumDecoder.decode("", (byte) 97, 67);
                  encodedStrings[1] = ArrayDecoder.restore("", (byte) 97, 70);
                  encodedStrings[2] = CaptchaTexts.decode("", (byte) 97, 67);
                  break;
               case 1:
                  encodedStrings[0] = MessageDecryptor.restore("", (byte) 97, 70);
                  encodedStrings[1] = CaptchaTexts.unmask("", (byte) 97, 65);
                  encodedStrings[2] = BootstrapTextsE.decipher("", (byte) 97, 68);
                  break;
               case 2:
                  encodedStrings[0] = AccountTexts.unscramble("", (byte) 97, 69);
                  break;
               case 4:
                  encodedStrings[0] = AccountTexts.unshift("", (byte) 97, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public String getOrigin() {
      return this.origin;
   }

   /**
    * Same wrapper as the Consumer constructor, except that the action gets no reference to this
    * task.
    */
   PluginTask(ListenerRegistry registry, boolean async, Runnable action) {
      this.origin = (new Exception()).getStackTrace()[runnableFrameIndex].toString();
      this.async = async;
      this.runnable = new Runnable() {
         @Override
         public void run() {
            try {
               registry.markRunning(PluginTask.this);
               action.run();
            } finally {
               registry.markFinished(PluginTask.this);
            }
         }
      };
   }

   /**
    * Cancels every task the scheduler holds for this plugin, not only those created through
    * PluginTask.
    */
   static void cancelTasks2(JavaPlugin plugin) {
      plugin.getServer().getScheduler().cancelTasks(plugin);
   }

   /**
    * Delay and period are both converted by truncating division: a 1 s delay and a 500 ms period
    * become 20 and 10 ticks.
    */
   public PluginTask scheduleRepeating(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
      if (plugin.isEnabled()) {
         if (this.task != null) {
            throw new IllegalStateException(linkedTextB(repeatingKeyIndex & repeatingKeyMask, repeatingKey));
         }

         this.task = this.async
            ? plugin.getServer()
               .getScheduler()
               .runTaskTimerAsynchronously(plugin, this.runnable, unit.toMillis(delay) / repeatingAsyncDelayTickMillis, unit.toMillis(period) / repeatingAsyncPeriodTickMillis)
            : plugin.getServer()
               .getScheduler()
               .runTaskTimer(plugin, this.runnable, unit.toMillis(delay) / repeatingSyncDelayTickMillis, unit.toMillis(period) / repeatingSyncPeriodTickMillis);
      }

      return this;
   }

   /**
    * The cast is unchecked, so the caller chooses W and a mismatch shows up only where the result
    * is used; returns null before any scheduling.
    */
   @Override
   public <W> W getTask() {
      return (W)this.task;
   }

   /**
    * Sync tasks run on the next server tick and async tasks on a scheduler thread; the same
    * one-task rule applies as for the other scheduling calls.
    */
   public PluginTask runNow(JavaPlugin plugin) {
      if (plugin.isEnabled()) {
         if (this.task != null) {
            throw new IllegalStateException(linkedTextC(runNowKeyIndex, runNowKeyA ^ runNowKeyB));
         }

         this.task = this.async
            ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this.runnable)
            : plugin.getServer().getScheduler().runTask(plugin, this.runnable);
      }

      return this;
   }

   /**
    * Finds a static method of this class by name and descriptor, adapts it to the requested type
    * and wraps it in a MutableCallSite. A failed lookup becomes a RuntimeException whose message
    * includes the requested name and type.
    */
   private static Object bootstrapStatic(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(
            caller.findStatic(
               PluginTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings09.decipher("", (byte) 42, 68), PluginTask.class.getClassLoader())
            ).asType(type)
         );
      } catch (Exception exception) {
         throw new RuntimeException(StringDecoderC.unmask("", (byte) 42, 65) + name + BootstrapTextsF.restore("", (byte) 42, 70) + type.toString(), exception);
      }
   }

   /**
    * Decrypts encodedStrings[index] only on the first request and stores the plaintext in
    * decodedStrings, so later calls with that index skip the cipher. The key is the argument XORed
    * with two constants and then split into bytes in the same way as in initStrings.
    */
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      key ^= 75L;
      key ^= 0x513139d155675dcaL;
      if (decodedStrings[index] == null) {
         Cipher cipher = null;
         SecretKeyFactory secretKeyFactory = null;

         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(CipherTexts.decipher("", (byte) 105, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded to bytes before decryption, and the plaintext is read as
         // UTF-8.
         byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index]));
         decodedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   @Override
   public void start() {
      if (this.task != null) {
         this.task.cancel();
      }

      this.cancelled = cancelFlag != 0;
   }

   @Override
   public boolean isActive() {
      return this.cancelled;
   }

   /**
    * Throws any Throwable, checked or not, without wrapping it, because the cast to W is erased;
    * the declared return type lets callers write throw rethrow(...).
    */
   private static <W extends Throwable> RuntimeException rethrow(Throwable thrown) throws W {
      throw (W) thrown;
   }

   /**
    * Uses cell 0. On the first call it links a call site through the bootstrap handle and caches
    * either the site or the LinkageError; it then invokes the site's target with index and key. A
    * cached error is thrown again on every later call.
    */
   private static String linkedTextA(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   /**
    * Cell 1 caches the bootstrap method handle, looked up by name with the (Lookup, String,
    * MethodType) returning Object type. A reflective failure is cached as the matching
    * LinkageError from failure.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PluginTask.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Every linked site must have this (int, long) returning String type, and site checks it before
    * the site is cached.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as linkedTextA but uses cell 2.
    */
   private static String linkedTextB(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   /**
    * Same as linkedTextA but uses cell 3.
    */
   private static String linkedTextC(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

   /**
    * Holds a lazily computed value or the LinkageError raised while computing it; the four cells
    * are 0, 2 and 3 for the text sites and 1 for the bootstrap handle.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<PluginTask.CallSiteLinker> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static PluginTask.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // When threads race, compareAndSet keeps the first holder stored, and reading the cell
         // again returns that holder, so every caller shares one result.
         cells.compareAndSet(cell, null, new PluginTask.CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts only a CallSite whose target type equals arguments[2], the requested MethodType.
       * Errors pass through unchanged, and every other Throwable is wrapped in
       * BootstrapMethodError.
       */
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

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup; its result is
       * then passed through identity on the class in arguments[2].
       */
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

      /**
       * A cause that is already a LinkageError is returned as is. Otherwise the exception maps to
       * the matching error, with IncompatibleClassChangeError as the default: for example,
       * NoSuchMethodException becomes NoSuchMethodError, with the original cause, or the exception
       * itself, attached.
       */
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

      /**
       * Same unwrapped rethrow as PluginTask.rethrow, so a Throwable from invokeExact leaves the
       * caller unchanged.
       */
      static <W extends Throwable> RuntimeException pass(Throwable thrown) throws W {
         throw (W) thrown;
      }
   }
}
