/*
 * Wraps a Runnable, or a callback that receives the job, so that TaskLifecycle onStart and
 * onFinish bracket each run. Each task records the stack frame that created it. The wrapped body
 * goes to the Velocity scheduler at most once per instance, to run immediately, after a delay or
 * repeatedly. cancel stops the scheduled task if there is one and updates the done flag. The
 * messages for a second scheduling attempt come through call sites linked on first use: the
 * invokeString methods build a CallSite from the bootstrap handle, and its target decrypts a
 * Base64 entry of encryptedStrings and caches it in decryptedStrings. Linkage stores each linked
 * handle, or its failure, in a four-slot atomic array.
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a package-private constructor over the two final fields, runnableBody then
 * creationSite, in declaration order; task and done are left out because they are not final.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class LoaderTask
  implements ScheduledJob {
  /**
   * Stays null until a schedule method runs; the non-null check there stops the same instance
   * being scheduled twice.
   */
  private ScheduledTask task;
  private final Runnable runnableBody;
  private final String creationSite;
  
  static {
    // Each x >>> n | x << -n pair is a right rotation, because Java uses only the low five bits of
    // an int shift distance; the fields set here are declared further down without initializers,
    // so they keep these values.
    frameIndex = (4 >>> 129 | 4 << -129) & ~0;
    frameSeed = Long.reverse(5950543163257157428L);
    frameSeedB = Long.reverse(5044031582654955520L);
    callerFrame = 1048576 >>> 243 | 1048576 << -243;
    errorIndexA = 0 >>> 66 | 0 << ~66 + 1;
    errorSeedA = Long.reverse(1482972332905625396L);
    runFrame = Integer.reverse(1073741824);
    errorIndexB = 8388608 >>> 215 | 8388608 << ~215 + 1;
    errorSeedB = Long.reverse(5950543163257157428L);
    errorSeedC = Long.reverse(5044031582654955520L);
    doneValue = (16 >>> 68 | 16 << -68) & ~0;
    stringCount = Integer.reverse(-1073741824);
    cacheCount = Integer.reverse(-1073741824);
    // Both arrays must exist before initStrings runs, since it writes entries 0 to 2 of
    // encryptedStrings and a reads and fills them by index.
    decryptedStrings = new String[LoaderTask.stringCount];
    encryptedStrings = new String[LoaderTask.cacheCount];
    initStrings();
  }
  
  // The stack frame at the given index records where the task was created.
  LoaderTask(TaskLifecycle lifecycle, Runnable runnable) {
    // Element 0 of a fresh stack trace is this constructor, so runFrame chooses which outer caller
    // is recorded; a stack shorter than that index throws ArrayIndexOutOfBoundsException.
    this.creationSite = (new Exception().getStackTrace())[runFrame].toString();
    // The lambda captures this LoaderTask, so the lifecycle sees the same object that was
    // scheduled; onFinish sits in finally and runs even when the body throws.
    this.runnableBody = () -> { try {
          lifecycle.onStart(this);
          runnable.run();
        } finally {
          lifecycle.onFinish(this); }
       };
  }
  
  LoaderTask(TaskLifecycle lifecycle, Consumer<ScheduledJob> runnable) {
    // Same capture as the Runnable constructor, but the recorded frame comes from callerFrame.
    this.creationSite = (new Exception().getStackTrace())[callerFrame].toString();
    this.runnableBody = () -> { try {
          lifecycle.onStart(this);
          // The callback receives this job itself, so it can call cancel or isDone from within its
          // own run.
          runnable.accept(this);
        } finally {
          lifecycle.onFinish(this); }
       };
  }
  
  private static int doneValue;
  /**
   * Only cancel writes this, so a job that is never cancelled keeps false.
   */
  private boolean done;
  
  @Override
  public boolean isDone() {
    return this.done;
  }
  
  public LoaderTask schedule2(VelocityLoader loader) {
    // A second schedule call on the same instance, through any of the three schedule methods,
    // throws instead of replacing the stored handle.
    if (this.task != null) {
      throw new IllegalStateException(invokeStringA(errorIndexA, errorSeedA));
    }
    
    // The returned ScheduledTask is kept so that cancel and getTask can reach it; returning this
    // lets calls be chained.
    this.task = loader.getServer().getScheduler().buildTask(loader, this.runnableBody).schedule();
    return this;
  }
  
  public LoaderTask scheduleDelayed(VelocityLoader loader, long time, TimeUnit unit) {
    if (this.task != null) {
      // The key argument is two seeds XORed together, whereas invokeStringA passes a single seed.
      throw new IllegalStateException(invokeStringB(errorIndexB, errorSeedB ^ errorSeedC));
    }
    
    this.task = loader.getServer().getScheduler().buildTask(loader, this.runnableBody).delay(time,
      unit).schedule();
    return this;
  }
  
  public LoaderTask scheduleRepeating(VelocityLoader loader, long delay, long repeat, TimeUnit unit) {
    if (this.task != null) {
      throw new IllegalStateException(invokeStringC(frameIndex, frameSeed ^ frameSeedB));
    }
    
    // Delay and repeat share one TimeUnit: delay 5 and repeat 1 with SECONDS runs first after five
    // seconds and then every second.
    this.task = loader.getServer().getScheduler().buildTask(loader, this.runnableBody).delay(delay,
      unit).repeat(repeat, unit).schedule();
    return this;
  }
  
  @Override
  public <T> T getTask() {
    // Unchecked cast to whatever type the caller expects; a wrong type shows up as
    // ClassCastException at the caller, and the result is null before scheduling.
    return (T)this.task;
  }
  
  @Override
  public String getCreationSite() {
    return this.creationSite;
  }
  
  private static int frameIndex;
  private static long frameSeed;
  private static long frameSeedB;
  private static int callerFrame;
  private static int errorIndexA;
  private static long errorSeedA;
  private static int runFrame;
  private static int errorIndexB;
  private static long errorSeedB;
  private static long errorSeedC;
  
  @Override
  public void cancel() {
    // Before any schedule call there is nothing to cancel, so only the done flag changes.
    if (this.task != null) {
      this.task.cancel();
    }
    this.done = (doneValue != 0);
  }
  
  // Links call sites to the static string decryption method.
  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      // The target is looked up by a name built from a one-byte array and a descriptor string,
      // then adapted with asType to the call site's type, which invokeExact later requires to be
      // (int, long) to String.
      return new MutableCallSite(caller.findStatic(LoaderTask.class, new String(new byte[] { 97 },
            StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("",
              (byte)126, 67), LoaderTask.class.getClassLoader()))
        .asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure is rethrown unchecked, with the requested name and type
      // in the message.
      throw new RuntimeException(DescriptorStrings.decode("", (byte)126, 66) + name + MessageStrings.unscramble("",
            (byte)126, 69) + type.toString(), e);
    } 
  }
  
  // Resolved by name from the bootstrap method, so the name must stay as it is.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
    BadPaddingException, IllegalBlockSizeException {
    // The caller's value is mixed with two constants; a cached entry is returned without checking
    // the key again, so the first successful call for an index fixes that string.
    long derivedKey = key ^ 0x62L ^ 0xA910F29F362B275AL;
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[0],
              StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[0],
              StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(MessageStrings.reveal("", (byte)62, 68));
      } 
      byte[] keyBytes = new byte[8];
      // The eight key bytes are the long in big-endian order: shifting left by 8·i and then right
      // by 56 isolates byte i from the top, so 0x0102030405060708L gives bytes 01 to 08.
      keyBytes[0] = (byte)(int)(derivedKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(int)(derivedKey << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text; it is decoded to bytes, decrypted, read as UTF-8 and
      // cached under the same index.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    } 
    return decryptedStrings[index];
  }
  
  private static String[] decryptedStrings;
  private static int stringCount;
  private static String[] encryptedStrings;
  private static int cacheCount;
  private static long keySeed;
  
  private static void initStrings() {
    try {
      keySeed = 3237605804547320138L;
      // Derives the key the same way a does, XORing a fixed seed with the shared constant.
      long derivedKey = keySeed ^ 0xA910F29F362B275AL;
      Cipher cipher = Cipher.getInstance(new String(new byte[0],
            StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0],
            StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(derivedKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(int)(derivedKey << i * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With tableCount at 1 the loop runs once, with j = 0, so the case 0 branch supplies entries
      // 0 to 2.
      int tableCount = 1;
      for (int j = 0; j < tableCount; j++) {
        switch (j) {
          case 1:
            encryptedStrings[0] = StringBank.decode("", (byte)93, 66);
            encryptedStrings[1] = MessageStrings.reveal("", (byte)93, 68);
            encryptedStrings[2] = StringVault.unscramble("", (byte)93, 69);
            continue;
          case 4:
            encryptedStrings[0] = StringArchive.unscramble("", (byte)93, 69);
            continue;
          case 0:
            encryptedStrings[0] = StringPool.restore("", (byte)93, 70);
            encryptedStrings[1] = StringTable.reveal("", (byte)93, 68);
            encryptedStrings[2] = StringStore.decode("", (byte)93, 66);
            continue;
          case 2:
            encryptedStrings[0] = StringSource.unmask("", (byte)93, 65);
            continue;
          default:
            break;
        } 
      } 
    } catch (Throwable t) {
      // Any failure, checked or not, leaves the static initializer, so the class fails to
      // initialize.
      throw rethrow(t);
    } 
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Erasure makes this cast a no-op, so checked exceptions escape undeclared; the
    // RuntimeException return type only lets callers write throw rethrow(t).
    throw (T)thrown;
  }
  
  private static String invokeStringA(int index, long key) {
    // Slot 0 holds this method's call site; once linking succeeds or fails, every later call
    // reuses that result.
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link = Linkage.keep(0, Linkage.site(bootstrapHandle(),
              MethodHandles.lookup(), "",
              stringIntLongType()), null);
      } catch (LinkageError e) {
        // A linkage failure is stored as well, so later calls rethrow the same error instead of
        // linking again.
        link = Linkage.keep(0, null, e);
      } 
    }
    try {
      // invokeExact needs static types of exactly int, long and String, which the parameters and
      // the cast supply.
      return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    } 
  }
  
  private static String invokeStringB(int index, long key) {
    // Same pattern as invokeStringA, cached in slot 2.
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link = Linkage.keep(2, Linkage.site(bootstrapHandle(),
              MethodHandles.lookup(), "",
              stringIntLongType()), null);
      } catch (LinkageError e) {
        link = Linkage.keep(2, null, e);
      } 
    }
    try {
      return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    } 
  }
  
  private static String invokeStringC(int index, long key) {
    // Same pattern again, cached in slot 3.
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.keep(3, Linkage.site(bootstrapHandle(),
              MethodHandles.lookup(), "",
              stringIntLongType()), null);
      } catch (LinkageError e) {
        link = Linkage.keep(3, null, e);
      } 
    }
    try {
      return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    } 
  }
  
  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the bootstrap handle that all three invokeString methods share.
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1,
            MethodHandles.lookup().findStatic(LoaderTask.class, "",
              bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are converted to the matching LinkageError before being cached.
        link = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(1, null, e);
      } 
    }
    return (MethodHandle)link.get();
  }
  
  private static MethodType bootstrapType() {
    // Matches bootstrap's parameters: the lookup, the requested name and the call site type.
    Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, params);
  }
  
  /**
   * The (int, long) to String type that a and each cached call site must have.
   */
  private static MethodType stringIntLongType() {
    Class<?>[] params = { int.class, long.class };
    return MethodType.methodType(String.class, params);
  }
  
  private static final class Linkage {
    /**
     * Slots 0, 2 and 3 hold the three call sites and slot 1 the bootstrap handle; each stays null
     * until first use.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    
    final Object value;
    
    /**
     * When set, get throws this instead of returning value.
     */
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps whichever entry was stored first, so threads racing to link one slot
      // all use the same result.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        // The bootstrap result must be a CallSite whose target type equals arguments[2], the
        // requested type; otherwise the exception raised here is wrapped below.
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        Object type = ((CallSite)site).getTarget().type();
        if (!type.equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires at least two parameters with a Lookup first; the result then passes through
        // identity of the class in arguments[2], which checks it against that type.
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }
    
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already underneath the reflective exception is returned as it is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      // Starts from IncompatibleClassChangeError and swaps in the more specific error for access,
      // missing-method or missing-field cases.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the reflective exception's own cause when there is one, otherwise the
      // exception itself.
      error.initCause((e.getCause() == null) ? e : e.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The same unchecked rethrow as the outer rethrow, used by the invokeString methods.
      throw (T)t;
    }
  }
}
