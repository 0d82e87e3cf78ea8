/*
 * PluginTask wraps a Runnable or a Consumer so that each run registers the task with a
 * PendingTracker first and unregisters it afterwards, even when the action throws. The task is
 * then scheduled once on the BungeeCord proxy scheduler, as delayed, repeating or async, and the
 * resulting ScheduledTask is kept. A second scheduling call on the same instance throws
 * IllegalStateException, and its message comes from a lazily linked call site. That call site
 * targets the static method a, which decrypts one Base64 entry of encrypted with a DES key derived
 * from a long and caches the text in decrypted. The static initializer must size both arrays and
 * fill encrypted before any message is requested.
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

public class PluginTask implements Verifiable {
   /**
    * Base64 ciphertext entries, indexed by the int passed to a; filled once by initStrings during
    * class initialization.
    */
   private static String[] encrypted;
   /**
    * Plaintext cache parallel to encrypted; a slot stays null until a decrypts that index for the
    * first time.
    */
   private static String[] decrypted;
   private static long seed;
   /**
    * Index and key handed to delayedMessage; the index is ANDed with delayedIndexMask before use.
    */
   private static int delayedIndex;
   private static int delayedIndexMask;
   private static long delayedKey;
   /**
    * The repeating and async messages use their key XORed with its mask as the long argument.
    */
   private static int repeatingIndex;
   private static long repeatingKey;
   private static long repeatingKeyMask;
   private static int asyncIndex;
   private static long asyncKey;
   private static long asyncKeyMask;
   /**
    * Any nonzero value makes isEnabled return true.
    */
   private static int enabledState;
   /**
    * Copied into the instance cancelled flag by reset, as a boolean (nonzero means true).
    */
   private static int cancelledState;
   /**
    * Lengths of the decrypted and encrypted arrays, set before the arrays are allocated.
    */
   private static int decryptedCount;
   private static int encryptedCount;
   /**
    * Stack-frame index read by the Consumer constructor to record origin; runnableFrame plays the
    * same role for the Runnable constructor.
    */
   private static int consumerFrame;
   /**
    * The user action wrapped with tracker registration; this is what is handed to the scheduler.
    */
   private final Runnable runnable;
   private final String origin;
   private static int runnableFrame = 65536 >>> 175 | 65536 << ~175 + 1;
   /**
    * Null until one scheduling method succeeds; once set, every scheduling method refuses to run
    * again.
    */
   private ScheduledTask task;
   private boolean cancelled;

   // Links a call site to the string decoder method "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The target found by name is adapted with asType to the requested type, so that
         // Linkage.site's type check and the later invokeExact with (int, long) returning String
         // both match.
         return new MutableCallSite(
            lookup.findStatic(PluginTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.fetch("", (byte)20, 70), PluginTask.class.getClassLoader())).asType(type)
         );
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes a RuntimeException whose message carries the
         // requested name and type.
         throw new RuntimeException(LinkFailureText.fetch("", (byte)20, 70) + name + LinkDetailText.pick("", (byte)20, 65) + type.toString(), e);
      }
   }

   @Override
   public <T> T getTask() {
      // Unchecked cast: the caller picks T, and a wrong choice only fails as a ClassCastException
      // where the result is assigned.
      return (T)this.task;
   }

   @Override
   public boolean isEnabled() {
      return enabledState != 0;
   }

   @Override
   public boolean isActive() {
      return this.cancelled;
   }

   @Override
   public String getOrigin() {
      return this.origin;
   }

   public PluginTask schedule(Plugin plugin, long delay, TimeUnit unit) {
      if (this.task != null) {
         throw new IllegalStateException(delayedMessage(delayedIndex & delayedIndexMask, delayedKey));
      } else {
         // Runs the wrapped action once after the delay.
         this.task = plugin.getProxy().getScheduler().schedule(plugin, this.runnable, delay, unit);
         return this;
      }
   }

   public PluginTask scheduleRepeating(Plugin plugin, long delay, long period, TimeUnit unit) {
      if (this.task != null) {
         throw new IllegalStateException(repeatingMessage(repeatingIndex, repeatingKey ^ repeatingKeyMask));
      } else {
         // Runs the wrapped action first after delay and then every period, both in the given
         // unit.
         this.task = plugin.getProxy().getScheduler().schedule(plugin, this.runnable, delay, period, unit);
         return this;
      }
   }

   public PluginTask runAsync(Plugin plugin) {
      if (this.task != null) {
         throw new IllegalStateException(asyncMessage(asyncIndex, asyncKey ^ asyncKeyMask));
      } else {
         // Runs the wrapped action asynchronously without delay.
         this.task = plugin.getProxy().getScheduler().runAsync(plugin, this.runnable);
         return this;
      }
   }

   @Override
   public void reset() {
      // The cancelled flag is set before the scheduler task is cancelled; the task field keeps its
      // value, so the scheduling methods still refuse afterwards.
      this.cancelled = cancelledState != 0;
      if (this.task != null) {
         this.task.cancel();
      }
   }

   PluginTask(PendingTracker tracker, Consumer<Verifiable> consumer) {
      // Frame 0 of a fresh exception is this constructor, so the index selects a caller further up
      // the chain; an index beyond the stack depth throws ArrayIndexOutOfBoundsException.
      this.origin = new Exception().getStackTrace()[consumerFrame].toString();
      this.runnable = () -> {
         try {
            // The task counts as pending only while it runs; the finally block removes it even if
            // the consumer throws, and the consumer receives this task so it can call reset.
            tracker.register(this);
            consumer.accept(this);
         } finally {
            tracker.unregister(this);
         }
      };
   }

   PluginTask(PendingTracker tracker, Runnable action) {
      this.origin = new Exception().getStackTrace()[runnableFrame].toString();
      this.runnable = () -> {
         try {
            // Same register-then-finally-unregister bracket as the Consumer constructor, around a
            // plain action.
            tracker.register(this);
            action.run();
         } finally {
            tracker.unregister(this);
         }
      };
   }

   // Decrypts the string at the given index once and caches it; looked up by name in bootstrap
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two constants; the same inputs always yield the same DES
      // key bytes.
      long derivedKey = key ^ 0x76L ^ 0x9d63dce20b57e420L;
      // Decryption happens only on the first request for an index; later calls return the cached
      // string.
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherText.fetch("", (byte)40, 70));
         }

         // The long is split big-endian into eight bytes. For example, key 0x0102030405060708 at i
         // = 1 is shifted left by 8 to 0x0203040506070800, then >>> 56 gives 0x02, so the bytes
         // come out as 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         // The IV is eight zero bytes, so decryption of an entry depends only on the key and the
         // ciphertext.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted, and read as UTF-8 before being cached.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   /**
    * Builds a cipher the same way a does, from seed, then stores the Base64 entries into
    * encrypted; it writes into the array, so the array must already be allocated.
    */
   private static void initStrings() {
      try {
         seed = -5102348652741489087L;
         long key = seed ^ 0x9d63dce20b57e420L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
            new String(new byte[]{}, StandardCharsets.UTF_8)
         );
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encrypted[0] = FirstEntryText.fetch("", (byte)39, 70);
                  encrypted[1] = SecondEntryText.fetch("", (byte)39, 70);
                  encrypted[2] = ThirdEntryText.resolve("", (byte)39, 69);
                  break;
               case 1:
                  encrypted[0] = SecondEntryText.load("", (byte)39, 66);
                  encrypted[1] = CipherText.take("", (byte)39, 68);
                  encrypted[2] = FourthEntryText.resolve("", (byte)39, 69);
                  break;
               case 2:
                  encrypted[0] = FifthEntryText.read("", (byte)39, 67);
                  break;
               case 4:
                  encrypted[0] = SixthEntryText.load("", (byte)39, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, propagates unchanged out of the static initializer, where
         // the JVM reports it as an ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   static {
      // Order matters: the counts must be set before the arrays are allocated, and the arrays must
      // exist before initStrings writes to encrypted, otherwise a NullPointerException aborts
      // class loading.
      consumerFrame = Integer.reverse(1073741824);
      asyncIndex = (0 >>> 104 | 0 << -104) & ~0;
      asyncKey = Long.reverse(-9047339602627851107L);
      asyncKeyMask = Long.reverse(7926335344172072960L);
      delayedIndex = Integer.reverse(Integer.MIN_VALUE);
      delayedIndexMask = -1 >>> 169 | -1 << -169;
      delayedKey = Long.reverse(-1409234634607489891L);
      repeatingIndex = 2048 >>> 42 | 2048 << ~42 + 1;
      repeatingKey = Long.reverse(-9047339602627851107L);
      repeatingKeyMask = Long.reverse(7926335344172072960L);
      enabledState = Integer.reverse(0);
      cancelledState = 8192 >>> 205 | 8192 << -205;
      decryptedCount = (1572864 >>> 211 | 1572864 << -211) & ~0;
      encryptedCount = (49152 >>> 206 | 49152 << -206) & ~0;
      decrypted = new String[decryptedCount];
      encrypted = new String[encryptedCount];
      initStrings();
   }

   /**
    * Generic sneaky throw: T is inferred as RuntimeException and the cast is erased, so checked
    * exceptions pass through undeclared; the return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String delayedMessage(int index, long key) {
      // Cell 0 caches this call site; the first call links it, and a LinkageError is cached too,
      // so later calls rethrow the same error through get.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact requires the exact (int, long) returning String signature, hence the String
         // cast and the primitive arguments.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle shared by all three message methods; reflective
      // failures are converted to LinkageError by failure before being cached.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(PluginTask.class, "", bootstrapType()),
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

   private static String repeatingMessage(int index, long key) {
      // Identical to delayedMessage but cached in cell 2.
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

   private static String asyncMessage(int index, long key) {
      // Identical to delayedMessage but cached in cell 3.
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

   // Lazily linked call sites and handles, one cell each
   private static final class Linkage {
      /**
       * Slot 0 holds the delayed call site, 1 the bootstrap handle, 2 the repeating call site and
       * 3 the async call site.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first writer win; losing threads return the winner's entry,
         // so every caller sees one linkage per cell.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on every access instead of attempting to link again.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target type
       * equals arguments[2]; Errors pass through and everything else is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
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

      /**
       * Requires a bootstrap whose first parameter is Lookup, then passes its result through
       * identity of the class in arguments[2], which casts it and fails on a mismatch.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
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

      /**
       * A LinkageError cause is returned as is; otherwise the exception type picks the error
       * subclass, with IncompatibleClassChangeError as the fallback.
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
         // The original cause is preserved when present; otherwise the reflective exception itself
         // becomes the cause.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same sneaky-throw technique as rethrow, used to surface invocation failures unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
