/*
 * Wraps a Runnable or a Consumer in a Bukkit scheduler task that registers itself with a
 * SessionRegistry while its body runs and unregisters in a finally block, so the registry holds it
 * only during execution. One of start, startDelayed or startTimer schedules it, on the main thread
 * or asynchronously depending on the constructor flag, and calling a start method again on a
 * scheduled instance throws IllegalStateException. The static initializer fills the encoded string
 * table. The failure-message methods reach the cached decryption routine a through call sites
 * built by bootstrap, and each site's linkage result is kept in a CallSiteLinkage cell.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class PluginTaskScheduler implements ProxySession {

   private static int startMessageIndex = (0 >>> 3 | 0 << ~3 + 1) & ~0;
   private static long startMessageKey = Long.reverse(-3749044221506434791L);
   private static int delayedMessageIndex = (536870912 >>> 61 | 536870912 << -61) & ~0;
   private static int timerMessageIndex = (32768 >>> 110 | 32768 << -110) & ~0;
   private static int timerMessageMask = -1 >>> 113 | -1 << ~113 + 1;
   private static long timerMessageKey = Long.reverse(-3749044221506434791L);
   private static int consumerStackFrameIndex = (1024 >>> 201 | 1024 << -201) & ~0;
   private static int delayedMessageMask = (-1 >>> 161 | -1 << -161) & ~0;
   private static long delayedMessageKey = Long.reverse(-3749044221506434791L);
   /**
    * The six divisors turn millisecond durations into scheduler units by integer division, so any
    * duration whose millisecond count is below the divisor truncates to zero.
    */
   private static long asyncDelayDivisor = Long.reverse(5476377146882523136L);
   private static long syncDelayDivisor = Long.reverse(5476377146882523136L);
   private static long asyncFirstDelayDivisor = Long.reverse(5476377146882523136L);
   private static long asyncPeriodDivisor = Long.reverse(5476377146882523136L);
   private static long syncFirstDelayDivisor = Long.reverse(5476377146882523136L);
   private static long syncPeriodDivisor = Long.reverse(5476377146882523136L);
   private static int cancelledFlag = (134217728 >>> 91 | 134217728 << ~91 + 1) & ~0;
   /**
    * Element index into the constructor's own captured stack trace; that frame's text becomes the
    * description returned by getDescription.
    */
   private static int stackFrameIndex = Integer.reverse(1073741824);
   private static int stringCount = (192 >>> 70 | 192 << -70) & ~0;
   private static int encodedStringCount = 192 >>> 134 | 192 << -134;
   private static String[] decodedStrings = new String[stringCount];
   private static String[] encodedStrings = new String[encodedStringCount];
   /**
    * Set only by initStrings, which XORs it with a fixed constant to build the DES key bytes.
    */
   private static long cipherKeySeed;


   /**
    * Stays null until a start method schedules the task, and also stays null when the plugin was
    * disabled at that call; getTask returns it as is.
    */
   private BukkitTask task;
   private final boolean async;
   private final Runnable runnableBody;
   /**
    * Written only by cancel; a task that finishes on its own is not marked cancelled.
    */
   private boolean cancelled;
   private final String description;

   /**
    * Cancels every task the plugin owns in the Bukkit scheduler, including tasks not created
    * through this class.
    */
   static void cancelAll(JavaPlugin plugin) {
      plugin.getServer().getScheduler().cancelTasks(plugin);
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T> T getTask() {
      // The unchecked cast lets the caller pick T; a mismatched T only fails with
      // ClassCastException where the caller uses the result.
      return (T) this.task;
   }

   PluginTaskScheduler(boolean async, SessionRegistry registry, Runnable runnable) {
      // A fresh Exception captures the current call stack and the chosen frame is stored as text;
      // if the stack is shorter than the index, construction throws
      // ArrayIndexOutOfBoundsException.
      this.description = (new Exception()).getStackTrace()[stackFrameIndex].toString();
      this.async = async;
      // Registration happens when the scheduler runs the body, not at construction; the finally
      // block unregisters even if the runnable throws, and a timer task registers and unregisters
      // again on every run.
      this.runnableBody = () -> {
         try {
            registry.register(this);
            runnable.run();
         } finally {
            registry.unregister(this);
         }
      };
   }

   PluginTaskScheduler(boolean async, SessionRegistry registry, Consumer<ProxySession> consumer) {
      this.description = (new Exception()).getStackTrace()[consumerStackFrameIndex].toString();
      this.async = async;
      // Same wrapping as the Runnable constructor, except the consumer receives this instance, so
      // the body can call cancel or getTask on itself.
      this.runnableBody = () -> {
         try {
            registry.register(this);
            consumer.accept(this);
         } finally {
            registry.unregister(this);
         }
      };
   }

   /**
    * When the plugin is disabled nothing is scheduled and this is returned with task still null,
    * so a later start call on the same instance can still schedule it.
    */
   public PluginTaskScheduler start(JavaPlugin plugin) {
      if (plugin.isEnabled()) {
         if (this.task != null) {
            // The index and key select and decrypt the message through the linked call site in
            // startFailureMessage.
            throw new IllegalStateException(startFailureMessage(startMessageIndex, startMessageKey));
         }

         this.task = this.async
               ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this.runnableBody)
               : plugin.getServer().getScheduler().runTask(plugin, this.runnableBody);
      }

      return this;
   }

   public PluginTaskScheduler startDelayed(JavaPlugin plugin, long delay, TimeUnit unit) {
      if (plugin.isEnabled()) {
         if (this.task != null) {
            throw new IllegalStateException(delayedStartFailureMessage(delayedMessageIndex & delayedMessageMask, delayedMessageKey));
         }

         // The delay is converted to milliseconds with the given unit and then divided; for
         // example, TimeUnit.SECONDS and 3 become 3000 milliseconds before the division.
         this.task = this.async
               ? plugin.getServer().getScheduler()
               .runTaskLaterAsynchronously(plugin, this.runnableBody, unit.toMillis(delay) / asyncDelayDivisor)
               : plugin.getServer().getScheduler().runTaskLater(plugin, this.runnableBody, unit.toMillis(delay) / syncDelayDivisor);
      }

      return this;
   }

   /**
    * Both the first delay and the repeat period are read in the same unit and divided by their own
    * divisors, so a short period can truncate to zero.
    */
   public PluginTaskScheduler startTimer(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
      if (plugin.isEnabled()) {
         if (this.task != null) {
            throw new IllegalStateException(timerStartFailureMessage(timerMessageIndex & timerMessageMask, timerMessageKey));
         }

         this.task = this.async
               ? plugin.getServer()
               .getScheduler()
               .runTaskTimerAsynchronously(plugin, this.runnableBody, unit.toMillis(delay) / asyncFirstDelayDivisor,
                     unit.toMillis(period) / asyncPeriodDivisor)
               : plugin.getServer()
               .getScheduler()
               .runTaskTimer(plugin, this.runnableBody, unit.toMillis(delay) / syncFirstDelayDivisor,
                     unit.toMillis(period) / syncPeriodDivisor);
      }

      return this;
   }

   @Override
   public String getDescription() {
      return this.description;
   }

   @Override
   public boolean isCancelled() {
      return this.cancelled;
   }

   @Override
   public void cancel() {
      if (this.task != null) {
         this.task.cancel();
      }

      // The flag is set whether or not a task was ever scheduled, so cancelling an unstarted
      // instance still makes isCancelled return true.
      this.cancelled = cancelledFlag != 0;
   }

   /**
    * Builds the 8-byte DES key in big-endian order: byte 0 takes the top 8 bits of the key, and
    * byte j takes bits shifted left by j*8 and then down by 56. Any Throwable, checked or not,
    * escapes unchanged through rethrow.
    */
   private static void initStrings() {
      try {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         cipherKeySeed = -7452604664180301905L;
         long cipherKey = cipherKeySeed ^ 0x14abe940d09504a9L;

         final byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (cipherKey >>> 56 & 255);

         for (int j = 1; j < 8; ++j) {
            keyBytes[j] = (byte) (cipherKey << j * 8 >>> 56 & 255);
         }

         cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         final int numProcs = 1;

         // numProcs is fixed at 1, so the loop runs once and only case 0 executes.
         for (int proc = 0; proc < numProcs; ++proc) {
            switch (proc) {
            case 0:
               cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                     new IvParameterSpec(new byte[8]));
               encodedStrings[0] = StringDecoderG.decode("", (byte) 54, 70);
               encodedStrings[1] = ConfigTextLookup.decode("", (byte) 54, 66);
               encodedStrings[2] = StringDecoder8.decode("", (byte) 54, 68);
               break;
            case 1:
               cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                     new IvParameterSpec(new byte[8]));
               encodedStrings[0] = StringDecoderB2.decode("", (byte) 54, 69);
               encodedStrings[1] = StringDecoderB4.decode("", (byte) 54, 69);
               encodedStrings[2] = StringDecoderI2.decode("", (byte) 54, 70);
               break;
            case 2:
               cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                     new IvParameterSpec(new byte[8]));
               encodedStrings[0] = StringDecoderG2.decode("", (byte) 54, 65);
               break;
            case 4:
               cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                     new IvParameterSpec(new byte[8]));
               encodedStrings[0] = StringDecoderI.decode("", (byte) 54, 66);
            default:
            }
         }

      } catch (Throwable thrown) {
         // rethrow returns nothing; writing throw in front of it tells the compiler the block ends
         // here. A throwable escaping the static initializer reaches callers as
         // ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Decrypts the encoded string at the given index once and caches it; the bootstrap method finds it by its name
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two constants to form the DES key, and its bytes are then
      // split out the same way as in initStrings.
      long cipherKey = key ^ 0x7cL ^ 0x14abe940d09504a9L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 17, 67));
         }

         final byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (cipherKey >>> 56);

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
               new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, decrypted with a zero IV and read as UTF-8; the
         // cached result skips the cipher setup on later calls with the same index.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
               StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String startFailureMessage(int index, long key) {
      // Cell 0 caches this site's linkage; a LinkageError is stored as well, so every later call
      // rethrows the same error through get instead of linking again.
      CallSiteLinkage cs = CallSiteLinkage.cells.get(0);
      if (cs == null) {
         try {
            cs = CallSiteLinkage.store(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(),
                  "", messageSiteType()), null);
         } catch (LinkageError error) {
            cs = CallSiteLinkage.store(0, null, error);
         }
      }

      try {
         // invokeExact needs the (int, long) to String signature from messageSiteType to match
         // exactly, which link checks before the site is stored.
         return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.rethrowUnchecked(thrown);
      }
   }

   /**
    * Finds the static decryption method by name and by a decoded descriptor, adapts it with asType
    * to the requested call-site type and wraps it in a MutableCallSite. Any failure becomes a
    * RuntimeException whose message includes the descriptor and the type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      try {
         MethodHandle handle = lookup.findStatic(PluginTaskScheduler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(CommandStrings.decode("", (byte) 4, 66),
                     PluginTaskScheduler.class.getClassLoader()));
         return new MutableCallSite(handle.asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(ExceptionMessageDecoder.decode("", (byte) 4, 68) + descriptor
               + StringDecoder7.decode("", (byte) 4, 70) + type.toString(), exception);
      }
   }

   /**
    * Cell 1 caches the handle to bootstrap; reflective lookup failures are converted to
    * LinkageError so they can be stored and replayed like linkage errors.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage cs = CallSiteLinkage.cells.get(1);
      if (cs == null) {
         try {
            cs = CallSiteLinkage.store(1, MethodHandles.lookup()
                  .findStatic(PluginTaskScheduler.class, "", bootstrapMethodType()), null);
         } catch (ReflectiveOperationException exception) {
            cs = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(exception));
         } catch (LinkageError error) {
            cs = CallSiteLinkage.store(1, null, error);
         }
      }

      return (MethodHandle) cs.get();
   }

   private static MethodType bootstrapMethodType() {
      // The parameter types match the bootstrap signature: Lookup, String and MethodType.
      Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, ptypes);
   }

   private static MethodType messageSiteType() {
      Class<?>[] ptypes = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, ptypes);
   }

   private static String delayedStartFailureMessage(int index, long key) {
      CallSiteLinkage cs = CallSiteLinkage.cells.get(2);
      if (cs == null) {
         try {
            cs = CallSiteLinkage.store(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                  messageSiteType()), null);
         } catch (LinkageError error) {
            cs = CallSiteLinkage.store(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.rethrowUnchecked(thrown);
      }
   }

   private static String timerStartFailureMessage(int index, long key) {
      CallSiteLinkage cs = CallSiteLinkage.cells.get(3);
      if (cs == null) {
         try {
            cs = CallSiteLinkage.store(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "",
                  messageSiteType()), null);
         } catch (LinkageError error) {
            cs = CallSiteLinkage.store(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.rethrowUnchecked(thrown);
      }
   }

   static {
      initStrings();
   }

   private static final class CallSiteLinkage {
      /**
       * Four slots: 0, 2 and 3 hold the linked message call sites, and 1 holds the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<PluginTaskScheduler.CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      static PluginTaskScheduler.CallSiteLinkage store(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result; a thread that loses the race gets back the
         // other thread's entry, so every caller of a cell sees one shared outcome.
         cells.compareAndSet(cell, null, new PluginTaskScheduler.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Keeps an existing LinkageError cause. Otherwise the later instanceof checks override the
       * default IncompatibleClassChangeError, and the new error's cause is the original cause, or
       * the exception itself when that cause is null.
       */
      static LinkageError toLinkageError(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      /**
       * Replays the stored error on every call, so a failed link keeps failing the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts only a bootstrap whose first parameter is Lookup and that has at least two
       * parameters; arguments[2] must be a Class, and the result passes through an identity handle
       * of that class. Errors propagate unchanged and other throwables become
       * BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Runs the bootstrap with the given arguments and accepts only a CallSite whose target type
       * equals arguments[2], the requested MethodType. Errors pass through and other failures are
       * wrapped in BootstrapMethodError.
       */
      static Object link(MethodHandle bootstrap, Object... arguments) {
         try {
            Object linked = bootstrap.invokeWithArguments(arguments);
            if (!(linked instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return linked;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
         throw (T) error;
      }
   }
}
