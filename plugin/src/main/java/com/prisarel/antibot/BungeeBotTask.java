/*
 * Wraps a Runnable as a Worker that can be handed once to the BungeeCord scheduler (repeating,
 * delayed or async), keeping the returned ScheduledTask for cancelling, id lookup and retrieval.
 * When a second scheduling is attempted, the error text is fetched by index through lazily linked
 * MutableCallSites. Each linkedStringN caches its call site in a CallSiteLinkage cell, and the
 * target is a static method that bootstrap resolves on this class. a() has that (int, long) to
 * String shape; it DES-decrypts a Base64 entry of encodedTable and caches the text in table. The
 * static initializer fills encodedTable before any instance or lookup can exist.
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

public class BungeeBotTask implements Worker {
  /**
   * Passed XORed with scheduleRepeatingMask as the key argument of linkedString0.
   */
  static long scheduleRepeatingKey = Long.reverse(-1416332697397833106L);
  static long scheduleRepeatingMask = Long.reverse(7349874591868649472L);
  /**
   * Rotation amounts count mod 32, here 15: 65536 >>> 15 is 2 and 65536 << 17 overflows to 0, so
   * the index is 2; the & ~0 changes nothing.
   */
  static int scheduleRepeatingIndex = (65536 >>> 239 | 65536 << -239) & ~0;
  /**
   * Reversing 0 gives 0 and reversing -1 gives -1, so runAsyncIndex & runAsyncMask is 0.
   */
  static int runAsyncIndex = Integer.reverse(0);
  static int runAsyncMask = Integer.reverse(-1);
  static long runAsyncKey = Long.reverse(-8477976913114770834L);
  /**
   * 8192 >>> 13 (237 mod 32) is 1 and the left part shifts past bit 31 to 0, so the index is 1;
   * rotating -1 leaves scheduleDelayedMask at -1.
   */
  static int scheduleDelayedIndex = (8192 >>> 237 | 8192 << ~237 + 1) & ~0;
  static int scheduleDelayedMask = -1 >>> 230 | -1 << ~230 + 1;
  static long scheduleDelayedKey = Long.reverse(-8477976913114770834L);
  /**
   * activeFlag is 0, while cancelledFlag works out to 524288 >>> 19 = 1, so isActive yields false
   * and reset sets cancelled to true.
   */
  static int activeFlag = 0 >>> 191 | 0 << ~191 + 1;
  static int cancelledFlag = 524288 >>> 19 | 524288 << ~19 + 1;
  /**
   * Reversing 0xC0000000 gives 3, and rotating 0x60000000 right by 29 also gives 3, so both tables
   * hold three entries, covering indexes 0 to 2 above.
   */
  static int tableSize = Integer.reverse(-1073741824);
  static int encodedTableSize = (1610612736 >>> 157 | 1610612736 << -157) & ~0;
  static long keySeed;
  /**
   * Decrypted text per index, filled lazily by a(); encodedTable holds the Base64 input set in
   * initStrings.
   */
  static String[] table = new String[tableSize];
  static String[] encodedTable = new String[encodedTableSize];

  final Runnable runnable;

  boolean cancelled;
  /**
   * Null until a schedule method runs; their non-null check lets each instance be scheduled only
   * once.
   */
  ScheduledTask task;

  static {
    initStrings();
  }

  BungeeBotTask(Runnable runnable)
  {
    this.runnable = runnable;
  }

  /**
   * Hands this worker to the callback so it can reach reset, the task or its id from inside its
   * own run.
   */
  final void runConsumer(Consumer consumer) {
    consumer.accept(this);
  }

  BungeeBotTask(Consumer<Worker> consumer)
  {
    // The lambda captures consumer and calls runConsumer each time the scheduler fires it.
    this.runnable = () -> runConsumer(consumer);
  }

  public BungeeBotTask scheduleRepeating(Plugin plugin, long delay, long repeat, TimeUnit unit)
  {
    if (this.task != null) {
      // Looks up message index 2 with the key formed by XOR of the two fields.
      throw new IllegalStateException(linkedString0(scheduleRepeatingIndex, scheduleRepeatingKey ^ scheduleRepeatingMask));
    }
    this.task = plugin.getProxy().getScheduler().schedule(plugin, this.runnable, delay, repeat, unit);
    return this;
  }

  public BungeeBotTask scheduleDelayed(Plugin plugin, long remaining, TimeUnit unit)
  {
    if (this.task != null) {
      throw new IllegalStateException(linkedString2(scheduleDelayedIndex & scheduleDelayedMask, scheduleDelayedKey));
    }
    // One-shot run after remaining units; the handle is kept so reset can cancel it before it
    // fires.
    this.task = plugin.getProxy().getScheduler().schedule(plugin, this.runnable, remaining, unit);
    return this;
  }

  public BungeeBotTask runAsync2(Plugin plugin)
  {
    if (this.task != null) {
      throw new IllegalStateException(linkedString1(runAsyncIndex & runAsyncMask, runAsyncKey));
    }
    // Runs once on the scheduler's async pool with no delay.
    this.task = plugin.getProxy().getScheduler().runAsync(plugin, this.runnable);
    return this;
  }

  @Override
  public void reset()
  {
    // Only sets the flag when nothing is scheduled yet; otherwise it also cancels the stored task.
    this.cancelled = cancelledFlag != 0;
    if (this.task != null) task.cancel();
  }

  @Override
  public boolean isEnabled()
  {
    return this.cancelled;
  }

  @Override
  public boolean isActive()
  {
    // Always false, since activeFlag is 0.
    return activeFlag != 0;
  }

  @Override
  public int getPriority()
  {
    // Requires a prior schedule call; with task still null this throws NullPointerException.
    return this.task.getId();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get3()
  {
    // Unchecked cast to whatever the caller expects; a wrong T fails with ClassCastException at
    // the caller's assignment.
    return (T) this.task;
  }

  @Override
  public Runnable createTask()
  {
    return this.runnable;
  }

  /**
   * Links cell 0 once, then calls its target; invokeExact needs the (int, long) arguments and the
   * String cast to match stringIntLongType exactly.
   */
  private static String linkedString0(int index, long key) {
    CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
      } catch (LinkageError error) {
        // Caches the failure too, so later calls rethrow the same error instead of linking again.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked exceptions included, without wrapping.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        // Cell 1 caches the handle found with bootstrapType; reflective failures are turned into a
        // LinkageError by failure.
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BungeeBotTask.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    // Matches the (Lookup, String, MethodType) to Object signature of bootstrap.
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringIntLongType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  // Binds a call site to the static method named "a" of this class
  static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // The target type comes from a descriptor parsed with this class's loader, and asType adapts
      // it to the requested call-site type.
      return new MutableCallSite(lookup.findStatic(BungeeBotTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decryptor.decode("", (byte) 31, 70), BungeeBotTask.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(DescriptorDecoder.decode("", (byte) 31, 68) + name + StringDecoderFive.decode("", (byte) 31, 68) + type.toString(), e);
    }
  }

 /**
  * Holds either a linked value or the LinkageError from linking it, so each cell remembers one
  * outcome.
  */
 private static final class CallSiteLinkage {
  /**
   * Cells 0, 2 and 3 serve linkedString0, 1 and 2; cell 1 holds the bootstrap handle.
   */
  static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);
  final Object value;
  final LinkageError error;

  CallSiteLinkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static BungeeBotTask.CallSiteLinkage keep(int cell, Object value, LinkageError error)
    {cells.compareAndSet(cell, null, new BungeeBotTask.CallSiteLinkage(value, error));
    return (BungeeBotTask.CallSiteLinkage)cells.get(cell);
  }

  Object get() {
    if (this.error != null) {
      // Rethrown on every call, not just the first.
      throw this.error;
    }
    return this.value;
  }

  /**
   * The generic throws T lets a checked exception escape undeclared, and the return type lets
   * callers write throw pass(...).
   */
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static Object site(MethodHandle bootstrap, Object... arguments)
  {try
    {
      Object made = bootstrap.invokeWithArguments(arguments);
      if ((made instanceof CallSite)) {
        // Accepts only a CallSite whose target type equals arguments[2], the requested MethodType.
        if (((CallSite)made).getTarget().type().equals(arguments[2])) {
          return made;
        }
        throw new WrongMethodTypeException();
      }
      throw new ClassCastException();
    } catch (Error e) {
      throw e;
    } catch (Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  static Object constant(MethodHandle bootstrap, Object... arguments)
  {try
    {
      // Requires at least two parameters with Lookup first; the identity handle then casts the
      // result to the class in arguments[2].
      if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error e) {
      throw e;
    } catch (Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }
  static LinkageError failure(ReflectiveOperationException thrown)
  {
    // A LinkageError cause is returned as is; otherwise IllegalAccess, NoSuchMethod and
    // NoSuchField map to their Error twins, and anything else maps to
    // IncompatibleClassChangeError.
    if ((thrown.getCause() instanceof LinkageError)) {
      return (LinkageError)thrown.getCause();
    }
    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    if ((thrown instanceof IllegalAccessException)) {
      error = new IllegalAccessError(thrown.getMessage());
    }
    if ((thrown instanceof NoSuchMethodException)) {
      error = new NoSuchMethodError(thrown.getMessage());
    }
    if ((thrown instanceof NoSuchFieldException)) {
      error = new NoSuchFieldError(thrown.getMessage());
    }
    // Chains the original cause when present, else the reflective exception itself.
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }
 }

 private static String  linkedString1 (int index, long key) {
   CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
   if (linked == null) {
       try {
         // Same scheme as linkedString0, using cell 2 for the runAsync message.
         linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinkage.keep(2, null, error);
       }
   }
   try {
     return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
   } catch (Throwable thrown) {
     throw CallSiteLinkage.pass(thrown);
   }
 }

 private static String  linkedString2 (int index, long key) {
   CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
   if (linked == null) {
       try {
         // Same scheme, using cell 3 for the scheduleDelayed message.
         linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinkage.keep(3, null, error);
       }
   }
   try {
     return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
   } catch (Throwable thrown) {
     throw CallSiteLinkage.pass(thrown);
   }
 }

 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }

 private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
   // Derives the DES key from the seed through two fixed XOR constants.
   long key = seed ^ 0x66L ^ 0x6973c71be6ca2524L;
   // Decrypts only on the first request for an index; an index outside 0 to 2 throws
   // ArrayIndexOutOfBoundsException.
   if (table[index] == null) {
     SecretKeyFactory keyFactory;
     Cipher cipher;
     try {
       cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
       keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
     } catch (Exception e) {
       throw new RuntimeException(StringDecoderF3.decode("", (byte) 7, 67));
     }
     byte[] keyBytes = new byte[8];
     keyBytes[0] = (byte)(int)(key >>> 56);
     for (int position = 1; position < 8; position++) {
       // Shifting left by position*8 and then right by 56 takes byte number position from the top,
       // so the key is laid out big-endian.
       keyBytes[position] = (byte)(int)(key << position * 8 >>> 56);
     }
     // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
     cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
     // Base64-decodes, decrypts and reads the result as UTF-8, then stores it so later calls skip
     // the cipher.
     table[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
   }
   return table[index];
 }

  static void initStrings() {
    try {
      keySeed = 8523955056753777207L;
      long key = keySeed ^ 0x6973c71be6ca2524L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int position = 1; position < 8; position++) {
        keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      // passes is 1, so the loop runs only step 0; cases 1, 2 and 4 are never reached with this
      // count.
      int passes = 1, step;

      for (int count=0; count < passes; count++) {
        step = count;
        switch (step) {
        case 0:
          encodedTable[0] = StringDecoderE2.decode("", (byte) 40, 68);
          encodedTable[1] = StringDecoderE3.decode("", (byte) 40, 67);
          encodedTable[2] = StringDecoderA2.decode("", (byte) 40, 68);
          break;
        case 1:
          encodedTable[0] = StringDecoder12.decode("", (byte) 40, 69);
          encodedTable[1] = StringDecoderE2.decodeVariant("", (byte) 40, 66);
          encodedTable[2] = MessageDecoderE.decode("", (byte) 40, 66);
          break;
        case 2:
          encodedTable[0] = StringDecoderTwo.decode("", (byte) 40, 68);
          break;
        case 4:
          encodedTable[0] = StringDecoderJ2.decode("", (byte) 40, 66);
          break;
        default:
          break;
        }

      }
    } catch (Throwable thrown) {
      // Any failure escapes the static initializer, leaving the class unusable with an
      // ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }
}
