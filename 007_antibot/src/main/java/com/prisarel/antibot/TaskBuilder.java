/*
 * Wraps a Runnable or a TaskContext consumer so the registry hears when each run starts and
 * finishes, records where the builder was created, and hands the wrapped action once to the proxy
 * scheduler as a delayed, repeating or async task. The ScheduledTask it gets back is kept for
 * getTask and disconnect. The error text for a second scheduling call is decrypted on demand: each
 * message method links a cached call site through Linkage, whose target is the static method a,
 * which decrypts and caches one entry of encryptedStrings.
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

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class TaskBuilder implements TaskContext {

   /**
    * Base64 ciphertexts filled by initStrings; the static block sizes this array to 3, and slots 0
    * to 2 are the message indices the scheduling methods use.
    */
   private static String[] encryptedStrings;
   private static int encryptedCount;
   /**
    * Per-index cache for a; an entry stays null until that index is first decrypted.
    */
   private static String[] decryptedStrings;
   private static int decryptedCount;
   private final Runnable action;
   private final String origin;
   private boolean cancelled;
   /**
    * Null until a scheduling method succeeds; a non-null value is what makes any later scheduling
    * call throw.
    */
   private ScheduledTask task;
   /**
    * encryptedKeyMask, timeMask and intervalMask are each Long.reverse of the same constant, so
    * all three messages are decrypted with one key.
    */
   private static long encryptedKeyMask;
   private static int cancelFlag;
   private static long keySeed;
   private static long timeMask;
   private static long intervalMask;
   private static int repeatMask;
   private static int startMask;
   private static int startMaskFlag;
   private static int stopMask;
   private static int repeatOffset;
   private static int nameMask;
   private static int nameMaskFlag;
   /**
    * Works out to 2: 78 mod 32 is 14, so 32768 >>> 14 is 2, while the left shift by -78 (18 mod
    * 32) pushes the single bit past bit 31 and leaves 0.
    */
   private static int callerFrameIndex = 32768 >>> 78 | 32768 << -78;


   static {
      // Order matters here: the counts must be set before the arrays are sized, and the arrays
      // must exist before initStrings writes into them. stopMask is the reverse of bit 30, which
      // is 2, the same frame index as callerFrameIndex.
      stopMask = Integer.reverse(1073741824);
      startMask = Integer.reverse(0);
      startMaskFlag = Integer.reverse(-1);
      timeMask = Long.reverse(-6776165337622085552L);
      // nameMask is 1 (2^21 shifted right by 21, with the left part overflowing to 0); ANDed with
      // the all-ones flag, the scheduledMessage index is 1. repeatOffset gives 2 the same way, and
      // startMask gives 0.
      nameMask = (2097152 >>> 53 | 2097152 << -53) & ~0;
      nameMaskFlag = Integer.reverse(-1);
      encryptedKeyMask = Long.reverse(-6776165337622085552L);
      repeatOffset = (4096 >>> 139 | 4096 << ~139 + 1) & ~0;
      repeatMask = Integer.reverse(-1);
      intervalMask = Long.reverse(-6776165337622085552L);
      // cancelFlag is 1: 2 >>> 1 leaves 1, and 2 << 31 overflows to 0.
      cancelFlag = 2 >>> 161 | 2 << -161;
      decryptedCount = 6291456 >>> 117 | 6291456 << -117;
      // Both counts are 3: 0x80000001 >>> 31 is 1 and << 1 is 2, ORed to 3; 6291456 >>> 21 is 3,
      // and its left-shift part is 0.
      encryptedCount = (-2147483647 >>> 191 | -2147483647 << ~191 + 1) & ~0;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   TaskBuilder(TaskRegistry registry, Runnable action) {
      // Index 2 skips this constructor's own frame and its direct caller, so origin names the
      // frame two levels up: the code that called whatever built this task.
      this.origin = (new Exception()).getStackTrace()[callerFrameIndex].toString();
      // The finally block pairs each taskStarted with taskFinished even when the action throws.
      this.action = () -> {
         try {
            registry.taskStarted(this);
            action.run();
         } finally {
            registry.taskFinished(this);
         }

      };
   }

   /**
    * Same as the Runnable form, but passes this builder to the consumer so running code can reach
    * getTask or disconnect on its own task; stopMask is also 2.
    */
   TaskBuilder(TaskRegistry registry, Consumer<TaskContext> consumer) {
      this.origin = (new Exception()).getStackTrace()[stopMask].toString();
      this.action = () -> {
         try {
            registry.taskStarted(this);
            consumer.accept(this);
         } finally {
            registry.taskFinished(this);
         }

      };
   }

   @Override
   public <T> T getTask() {
      // Unchecked cast: a wrong T only fails with ClassCastException where the caller assigns the
      // result, and the result is null before scheduling.
      return (T)this.task;
   }

   @Override
   public String getOrigin() {
      return this.origin;
   }

   @Override
   public void disconnect() {
      // A builder that was never scheduled has no task to cancel, but it is still marked
      // cancelled.
      if (this.task != null) {
         this.task.cancel();
      }

      // Evaluates to true, since cancelFlag is 1.
      this.cancelled = (cancelFlag >>> 0 | cancelFlag << 0) != 0;
   }

   @Override
   public boolean isOnline() {
      // True only after disconnect has run.
      return this.cancelled;
   }

   /**
    * A builder can be scheduled once in total across all three methods; a second call throws with
    * the message at index 1. Returns this for chaining.
    */
   public TaskBuilder schedule3(Plugin plugin, long delay, TimeUnit unit) {
      if (this.task != null) {
         throw new IllegalStateException(scheduledMessage(nameMask & nameMaskFlag, encryptedKeyMask));
      } else {
         this.task = plugin.getProxy().getScheduler().schedule(plugin, this.action, delay, unit);
         return this;
      }
   }

   /**
    * Runs first after delay and then every period; a builder already scheduled gets the message at
    * index 2.
    */
   public TaskBuilder scheduleRepeating(Plugin plugin, long delay, long period, TimeUnit unit) {
      if (this.task != null) {
         throw new IllegalStateException(repeatingMessage(repeatOffset & repeatMask, intervalMask));
      } else {
         this.task = plugin.getProxy().getScheduler().schedule(plugin, this.action, delay, period, unit);
         return this;
      }
   }

   /**
    * Starts the action at once on the scheduler's async threads; a builder already scheduled gets
    * the message at index 0.
    */
   public TaskBuilder runAsync2(Plugin plugin) {
      if (this.task != null) {
         throw new IllegalStateException(asyncMessage(startMask & startMaskFlag, timeMask));
      } else {
         this.task = plugin.getProxy().getScheduler().runAsync(plugin, this.action);
         return this;
      }
   }

   /**
    * Derives an 8-byte key from keySeed, prepares a decrypting cipher, then fills
    * encryptedStrings. Any failure, checked or not, leaves unchanged through rethrow and so
    * surfaces from the static initialiser.
    */
   private static void initStrings() {
      try {
         keySeed = 720890363687759799L;
         long key = keySeed ^ 0x8cd980ddda498692L;
         Cipher cipher = Cipher.getInstance("");
         SecretKeyFactory factory = SecretKeyFactory.getInstance("");
         byte[] keyBytes = new byte[8];
         // Key bytes are big-endian: byte 0 is the top 8 bits of the long, and byte i is the long
         // shifted left by 8*i and then down by 56.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int i = 1;

         // With i fixed at 1 the loop runs once, for j = 0, so case 0 supplies slots 0 to 2.
         for(int j = 0; j < i; ++j) {
            switch(j) {
            case 0:
               encryptedStrings[0] = EncodedStringTable10.decodeThird("", (byte)103, 67);
               encryptedStrings[1] = EncodedStringTable7.decodeFirst("", (byte)103, 65);
               encryptedStrings[2] = ConnectionTexts.decodeSixth("", (byte)103, 70);
               break;
            case 1:
               encryptedStrings[0] = StringDecoderA.decodeFirst("", (byte)103, 65);
               encryptedStrings[1] = EncodedStringsE.decodeFifth("", (byte)103, 69);
               encryptedStrings[2] = StringDecoderA.decodeFourth("", (byte)103, 68);
               break;
            case 2:
               encryptedStrings[0] = EncodedStringTable13.decodeSixth("", (byte)103, 70);
               break;
            case 4:
               encryptedStrings[0] = ConnectionTexts.decodeFourth("", (byte)103, 68);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Resolved by name from the bootstrap method.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with 50 and with the same constant initStrings uses, before the
      // key bytes are built from it.
      key = key ^ 50L ^ 0x8cd980ddda498692L;
      // Each index is decrypted on first use and served from decryptedStrings after that.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance("");
            factory = SecretKeyFactory.getInstance("");
         } catch (Exception e) {
            // A cipher or key factory that cannot be created becomes an unchecked RuntimeException
            // with a decoded message.
            throw new RuntimeException(EncodedStringsC.decodeFourth("", (byte)107, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored text, decrypts it, and reads the resulting bytes as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Looks up a static method of this class, with a descriptor decoded from a string, and returns
    * a MutableCallSite whose target is adapted by asType to the requested type. Lookup failures
    * become a RuntimeException naming the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         MethodHandle target = caller.findStatic(TaskBuilder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringsE.decodeFourth("", (byte)120, 68), TaskBuilder.class.getClassLoader()));
         return new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(CredentialTexts.decodeFifth("", (byte)120, 69) + name + DescriptorDecoder2.decodeFourth("", (byte)120, 68) + type.toString(), e);
      }
   }

   /**
    * Throws any Throwable unchecked: the cast to T is erased, so checked exceptions pass without
    * being declared. The RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 on the first call and reuses it after that; a LinkageError raised while linking
    * is stored too, so later calls rethrow the same error instead of retrying.
    */
   private static String scheduledMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the target type to be exactly (int, long) to String, which
         // messageType supplies and Linkage.site checks.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle that all three message methods share; reflective failures
    * are turned into the matching LinkageError so they are cached like any other link failure.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(TaskBuilder.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType messageType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking pattern as scheduledMessage, using cell 2.
    */
   private static String repeatingMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern as scheduledMessage, using cell 3.
    */
   private static String asyncMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily links and caches the dynamic call sites used for the message lookups.
   private static final class Linkage {
      /**
       * Cell 0 is scheduledMessage, 1 the bootstrap handle, 2 repeatingMessage and 3 asyncMessage.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first result stick; every racing thread then reads the same
         // stored Linkage, even if its own was discarded.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on every get, so a failed link stays failed.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // Rejects a bootstrap result that is not a CallSite, or whose target type differs from
            // arguments[2], the requested MethodType.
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
            // Requires the bootstrap to take at least two parameters with a Lookup first, then
            // casts its result to the class in arguments[2] through an identity handle.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the default
         // IncompatibleClassChangeError is replaced by the more specific error for access, method
         // or field failures.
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
         // The cause is the exception's own cause, or the exception itself when it has none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, for use inside this nested class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

}
