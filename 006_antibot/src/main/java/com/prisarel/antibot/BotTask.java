/*
 * Wraps a consumer in a Runnable and hands it to the BungeeCord scheduler once, as an immediate
 * async run, a delayed run or a repeating run, keeping the returned ScheduledTask so reset can
 * cancel it. Each start method refuses to run once a task is held and builds its exception message
 * through a lazily linked CallSite that routes to the string decryptor a. The static initializer
 * sizes both string tables and fills the encoded one before any message can be built, and decoded
 * strings are cached per index on first use.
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class BotTask implements ServerTask {
   /**
    * Passed to the decryptor as startSeed ^ startMask together with startIndex when start is
    * refused.
    */
   private static long startSeed = Long.reverse(-4023696315738238849L);
   private static long startMask = Long.reverse(-432345564227567616L);

   // Decrypts and caches the string at the given index; looked up by name from the call-site bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException,
           InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two constants, and that mixed value, not the raw argument,
      // is split into the key bytes below.
      long mixedKey = key ^ 0x5fL ^ 0xa45cad2cd3489839L;
      // Decryption runs only on the first request for an index; later calls return the cached
      // string.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherStringsTwo.reveal("", (byte)32, 70));
         }

         byte[] keyBytes = new byte[8];
         // Key bytes are big-endian: byte 0 is the top 8 bits, and byte i comes from shifting left
         // by i*8 and then right by 56, so i = 1 yields bits 48 to 55.
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(mixedKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec reads the 8 bytes built above.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted and read as UTF-8; index must be below the
         // length of both tables.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Null until a start method succeeds and never cleared afterwards, so each instance can be
    * started at most once.
    */
   private ScheduledTask task;
   private static int startIndex = Integer.reverse(0);
   private final Runnable action;
   /**
    * Set only by reset and reported by isReady.
    */
   private boolean cancelled;
   private static long delayKey = Long.reverse(3614408652282122367L);
   private static int repeatIndex = Integer.reverse(1073741824);
   private static long repeatSeed = Long.reverse(-4023696315738238849L);
   private static long repeatMask = Long.reverse(-432345564227567616L);
   private static String[] encodedStrings;
   /**
    * Integer.reverse(0) is 0, so isActive returns false.
    */
   private static int activeFlag = Integer.reverse(0);
   private static int delayIndex = Integer.reverse(Integer.MIN_VALUE);
   private static int delayIndexMask = Integer.reverse(-1);
   private static String[] decodedStrings;
   private static long keySeed;
   /**
    * Integer.reverse moves the single top bit of MIN_VALUE to bit 0, giving 1, so reset sets
    * cancelled to true.
    */
   private static int cancelledFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int decodedCount;

   static {
      // 768 >>> 8 is 3, and 768 << -8 shifts by 24 because an int shift uses only the low 5 bits;
      // 768 << 24 overflows to 0, so the OR gives 3.
      decodedCount = (768 >>> 8 | 768 << ~8 + 1) & ~0;
      // 195 & 31 is 3, so 24 >>> 3 is 3, while -195 & 31 is 29 and 24 << 29 overflows to 0, so
      // both tables get 3 entries.
      int encodedCount = (24 >>> 195 | 24 << -195) & ~0;
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      // Must follow the array allocations because it writes into encodedStrings.
      loadStrings();
   }

   BotTask(Consumer<ServerTask> consumer) {
      // The lambda captures this, so each scheduled run hands this task to the consumer.
      this.action = () -> consumer.accept(this);
   }

   private static void loadStrings() {
      Cipher cipher = null;
      SecretKeyFactory keyFactory = null;

      try {
         keySeed = -140744020435463149L;
         // XORed with the same constant that a applies, giving the key for this table.
         long key = keySeed ^ 0xa45cad2cd3489839L;
         cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count fixed at 1 the loop runs once, at index 0, which fills all three table
         // entries.
         int count = 1;

         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  encodedStrings[0] = CipherStringsFour.restore("", (byte)120, 69);
                  encodedStrings[1] = MessageStringsJ.reveal("", (byte)120, 70);
                  encodedStrings[2] = DescriptorDecoder.decipher("", (byte)120, 67);
                  break;
               case 1:
                  encodedStrings[0] = EncodedStrings.unmask("",
                          (byte)120, 65);
                  encodedStrings[1] = StringDecoder.unmask("", (byte)120, 65);
                  encodedStrings[2] = CipherStringsTwo.decode("",
                          (byte)120, 68);
                  break;
               case 2:
                  encodedStrings[0] = CipherStringsFive.unscramble("",
                          (byte)120, 66);
                  break;
               case 4:
                  encodedStrings[0] = TextDecoder.reveal("", (byte)120, 70);
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws the original throwable unchanged, so a failure here escapes the static
         // initializer.
         throw rethrow(thrown);
      }
   }

   public BotTask start(Plugin plugin) {
      if (this.task != null) {
         // The message is built only when throwing, passing the index and the XORed key through
         // the linked call site.
         throw new IllegalStateException(startErrorMessage(startIndex, startSeed ^ startMask));
      } else {
         // runAsync runs the action once; returning this allows chaining after construction.
         this.task = plugin.getProxy().getScheduler().runAsync(plugin, this.action);
         return this;
      }
   }

   public BotTask startDelayed(Plugin plugin, long delay, TimeUnit unit) {
      if (this.task != null) {
         throw new IllegalStateException(delayErrorMessage(delayIndex & delayIndexMask, delayKey));
      } else {
         // Runs the action once after the given delay.
         this.task = plugin.getProxy().getScheduler().schedule(plugin, this.action, delay, unit);
         return this;
      }
   }

   @Override
   public boolean isReady() {
      return this.cancelled;
   }

   public BotTask startRepeating(Plugin plugin, long delay, long period, TimeUnit unit) {
      if (this.task != null) {
         throw new IllegalStateException(repeatErrorMessage(repeatIndex, repeatSeed ^ repeatMask));
      } else {
         // Runs the action after delay and then every period until the task is cancelled.
         this.task = plugin.getProxy().getScheduler().schedule(plugin, this.action, delay, period, unit);
         return this;
      }
   }

   @Override
   public Runnable getAction() {
      return this.action;
   }

   @Override
   public <T> T getValue() {
      // The unchecked cast only fails at the caller's assignment; the value is null before any
      // start.
      return (T)this.task;
   }

   @Override
   public boolean isActive() {
      return activeFlag != 0;
   }

   @Override
   public void reset() {
      // The task field is kept after cancelling, so the start methods keep refusing.
      this.cancelled = cancelledFlag != 0;
      if (this.task != null) {
         this.task.cancel();
      }
   }

   /**
    * T is inferred as RuntimeException and the cast is erased, so any checked throwable leaves as
    * itself.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String startErrorMessage(int index, long key) {
      // Cell 0 memoizes this call site; the first caller links it, and a LinkageError is stored so
      // later calls rethrow it.
      BotTask.CallSiteLinkage linked = (BotTask.CallSiteLinkage)BotTask.CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = BotTask.CallSiteLinkage.keep(
                    0,
                    BotTask.CallSiteLinkage.site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            new String(new byte[]{}, StandardCharsets.UTF_8),
                            siteType()
                    ),
                    null
            );
         } catch (LinkageError error) {
            linked = BotTask.CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape that siteType gives.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw BotTask.CallSiteLinkage.pass(thrown);
      }
   }

   // Bootstrap that links the string call sites to the decryptor.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds the static decryptor by name and descriptor and adapts it to the type the call
         // site asks for.
         CallSite callSite = new MutableCallSite(
                 lookup.findStatic(
                         BotTask.class,
                         new String(new byte[]{97}, StandardCharsets.UTF_8),
                         MethodType.fromMethodDescriptorString(
                                 DescriptorDecoder.unscramble("", (byte)17, 66), BotTask.class.getClassLoader()
                         )
                 ).asType(type)
         );
         return callSite;
      } catch (Exception e) {
         // The failure message includes the requested name and type, and the cause is kept.
         throw new RuntimeException(BootstrapMessageText.reveal("", (byte)17, 70) + name + DecoderTen.decode("", (byte)17, 68) + type.toString(), e);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 memoizes the handle of the bootstrap method shared by every call site.
      BotTask.CallSiteLinkage linked = (BotTask.CallSiteLinkage)BotTask.CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = BotTask.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BotTask.class, new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are turned into the matching LinkageError so the cell can
            // store them.
            linked = BotTask.CallSiteLinkage.keep(1, null, BotTask.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = BotTask.CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the (Lookup, String, MethodType) parameters that c takes.
      return MethodType.methodType(
              Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}
      );
   }

   private static MethodType siteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   private static String repeatErrorMessage(int index, long key) {
      // Same lazy linking as startErrorMessage, in cell 2.
      BotTask.CallSiteLinkage linked = (BotTask.CallSiteLinkage)BotTask.CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = BotTask.CallSiteLinkage.keep(2, BotTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), siteType()), null);
         } catch (LinkageError error) {
            linked = BotTask.CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw BotTask.CallSiteLinkage.pass(thrown);
      }
   }

   private static String delayErrorMessage(int index, long key) {
      // Same lazy linking, in cell 3.
      BotTask.CallSiteLinkage linked = (BotTask.CallSiteLinkage)BotTask.CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = BotTask.CallSiteLinkage.keep(3, BotTask.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), siteType()), null);
         } catch (LinkageError error) {
            linked = BotTask.CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw BotTask.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * A memo slot that holds either a linked value or the LinkageError raised while linking it.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<BotTask.CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static BotTask.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result when threads race, and re-reading the cell returns
         // that winner.
         cells.compareAndSet(cell, null, new BotTask.CallSiteLinkage(value, error));
         return (BotTask.CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored error is rethrown on every access rather than retrying the link.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are lookup, name and type, so arguments[2] is the expected MethodType
            // checked below.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged, and anything else is wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // The bootstrap result goes through an identity handle for the class in
               // arguments[2], which casts it to that class.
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
         // A LinkageError cause is returned directly; otherwise, for example, a
         // NoSuchMethodException becomes a NoSuchMethodError with the same message.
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

            // The original cause is attached when there is one, and the reflective exception
            // itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
