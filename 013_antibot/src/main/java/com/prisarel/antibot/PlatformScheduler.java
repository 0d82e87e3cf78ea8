/*
 * Routes each scheduling call to one of two task types, chosen per instance by whether a method
 * lookup on the Bukkit class succeeds. The bukkitAvailable field makes that choice while the
 * instance is constructed. Each run, runLater, runTimer and cancelAll call then forwards to
 * PrimaryTask or FallbackTask, passing the stored loader. The looked-up method name comes from a
 * one-slot string table filled by the static block. It is read through linkedDecrypt, which builds
 * a call site to method a once and caches it in CallSiteLinker cells.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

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

import org.bukkit.Bukkit;

public class PlatformScheduler implements SchedulerApi {
  /**
   * Passed with stringIndex to linkedDecrypt; method a XORs it with two constants to derive the
   * eight cipher key bytes.
   */
  private static long mask;
  /**
   * Only bit 0 is read; the static block sets this to 1, so a successful lookup makes
   * bukkitAvailable true.
   */
  private static int bukkitFlags;
  /**
   * Cache of decoded strings indexed like encrypted; a null slot means method a has not decoded it
   * yet.
   */
  private static String[] decrypted;
  private static int fallbackFlags;
  /**
   * Base64 text that method a decodes and decrypts; slot 0 is written by initEncrypted.
   */
  private static String[] encrypted;
  private static int encryptedCount;
  private final BukkitLoader loader;
  /**
   * Runs in every constructor before the loader is stored. It looks up the decoded name on Bukkit
   * with a zero-length parameter array, because callSiteFlags is 0. A found method gives bit 0 of
   * bukkitFlags (1, so true); otherwise it gives bit 0 of fallbackFlags (0, so false).
   */
  private final boolean bukkitAvailable = ReflectionHelper.findMethod(Bukkit.class,
          linkedDecrypt(stringIndex,
          mask), new Class[callSiteFlags]) != null ?
          (bukkitFlags & 1) != 0 :
          (fallbackFlags & 1) != 0;
  private static int decryptedCount;
  /**
   * Integer.reverse(0) is 0, the only valid index since both tables have one slot.
   */
  private static int stringIndex = Integer.reverse(0);
  private static int callSiteFlags;
  private static long key;

  // Prepares the cipher and fills the encrypted string table.
  private static void initEncrypted() {
    try {
      key = -5696293509196095390L;
      // Key bytes are taken big-endian from this long: byte 0 is bits 63 to 56, and byte 1 comes
      // from shifting left 8 then right 56.
      long state = key ^ 0x1587D48E9EE2787AL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(state >>> 56);
      int position = 1;
      while (position < 8) {
        keyBytes[position] = (byte)(state << position * 8 >>> 56);
        ++position;
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int index = 0;
      // With a bound of 1 the switch runs once, for index 0, so slot 0 gets the
      // PrimaryMessageCatalog result.
      while (index < 1) {
        switch (index) {
          case 0: {
            encrypted[0] = PrimaryMessageCatalog.decode("", (byte)111, 70);
            break;
          }
          case 1: {
            encrypted[0] = SecondaryMessageCatalog.decode("", (byte)111, 66);
            break;
          }
          case 2: {
            encrypted[0] = CipherStringDecoder.decode("", (byte)111, 69);
            break;
          }
          case 4: {
            encrypted[0] = SpareStringDecoder.decode("", (byte)111, 66);
            break;
          }
          default: {
            break;
          }
        }
        ++index;
      }
    }
    catch (Throwable thrown) {
      // Passes checked exceptions through undeclared, so a failure here stops the class from
      // initializing.
      throw rethrow(thrown);
    }
  }

  static {
    // Static initializers run in textual order, so stringIndex is already 0 here; the counts must
    // be set before the arrays, and the arrays before initEncrypted writes slot 0.
    mask = Long.reverse(-8644940908765294835L);
    callSiteFlags = 0 >>> 45 | 0 << -45;
    // Shift distances are masked to five bits: 8192 >>> 13 is 1, and 8192 << 19 overflows to 0,
    // giving 1.
    bukkitFlags = 8192 >>> 45 | 8192 << ~45 + 1 & ~0;
    fallbackFlags = Integer.reverse(0);
    // Reversing Integer.MIN_VALUE moves bit 31 to bit 0, giving 1, so each table has exactly one
    // slot.
    decryptedCount = Integer.reverse(Integer.MIN_VALUE);
    encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    decrypted = new String[decryptedCount];
    encrypted = new String[encryptedCount];
    PlatformScheduler.initEncrypted();
  }

  @Override
  public ScheduledTask run(boolean async, Consumer<ScheduledTask> consumer) {
    // The same branch appears in every scheduling method, so both task types must offer the same
    // schedule, scheduleLater and scheduleTimer calls.
    return bukkitAvailable ? new PrimaryTask(async, consumer).schedule(loader)
            : new FallbackTask(async, consumer).schedule(loader);
  }

  @Override
  public ScheduledTask run(boolean async, Runnable runnable) {
    return bukkitAvailable ? new PrimaryTask(async, runnable).schedule(loader)
            : new FallbackTask(async, runnable).schedule(loader);
  }

  @Override
  public ScheduledTask runTimer(boolean async, Consumer<ScheduledTask> consumer, long delay, long period, TimeUnit unit) {
    return bukkitAvailable ? new PrimaryTask(async, consumer).scheduleTimer(loader, delay, period, unit)
            : new FallbackTask(async, consumer).scheduleTimer(loader, delay, period, unit);
  }

  /**
   * The loader is handed to every task schedule and to cancelAll; bukkitAvailable has already been
   * computed by the time this body runs.
   */
  public PlatformScheduler(BukkitLoader loader) {
    this.loader = loader;
  }

  @Override
  public ScheduledTask runLater(boolean async, Runnable runnable, long delay, TimeUnit unit) {
    return bukkitAvailable ? new PrimaryTask(async, runnable).scheduleLater(loader, delay, unit)
            : new FallbackTask(async, runnable).scheduleLater(loader, delay, unit);
  }

  @Override
  public ScheduledTask runLater(boolean async, Consumer<ScheduledTask> consumer, long delay, TimeUnit unit) {
    return bukkitAvailable ? new PrimaryTask(async, consumer).scheduleLater(loader, delay, unit)
            : new FallbackTask(async, consumer).scheduleLater(loader, delay, unit);
  }

  @Override
  public void cancelAll() {
    // Cancels only through the task type this instance selected.
    if (bukkitAvailable) {
      PrimaryTask.cancelAll(loader);
    } else {
      FallbackTask.cancelAll(loader);
    }
  }

  @Override
  public ScheduledTask runTimer(boolean async, Runnable runnable, long delay, long period, TimeUnit unit) {
    return bukkitAvailable ? new PrimaryTask(async, runnable).scheduleTimer(loader, delay, period, unit)
            : new FallbackTask(async, runnable).scheduleTimer(loader, delay, period, unit);
  }

  /**
   * Finds a static method of this class by name, with a type parsed from a descriptor string. It
   * adapts that method to the requested type with asType and wraps it in a MutableCallSite. Any
   * lookup failure becomes a RuntimeException naming the requested name and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
    try {
      return new MutableCallSite(lookup.findStatic(PlatformScheduler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorMessageCatalog.decode("", (byte)54, 65), PlatformScheduler.class.getClassLoader())).asType(methodType));
    }
    catch (Exception e) {
      throw new RuntimeException(LinkageStringDecoder.decodePrefix("", (byte)54, 69) + string + LinkageStringDecoder.decodeSuffix("", (byte)54, 70) + methodType.toString(), e);
    }
  }

  // Looked up by name from bootstrap; decrypts and caches one string of the table.
  private static String a(int key, long bits) throws InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
    // The extra XOR with 0x73 happens before key derivation, so the same bits value always yields
    // the same key.
    long state = bits ^ 0x73L ^ 0x1587D48E9EE2787AL;
    String result = decrypted[key];
    // Decrypts at most once per slot in the usual case; later calls return the cached string.
    if (result == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      }
      catch (Exception e) {
        throw new RuntimeException(CipherStringDecoder.decodeError("", (byte)74, 68));
      }
      byte[] passphrase = new byte[8];
      passphrase[0] = (byte)(state >>> 56);
      int index = 1;
      while (index < 8) {
        passphrase[index] = (byte)(state << index * 8 >>> 56);
        ++index;
      }
      SecretKey secretKey = factory.generateSecret(new DESKeySpec(passphrase));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // Base64 is decoded first, then DES-decrypted, then read as UTF-8, and the result is stored
      // in the cache.
      decrypted[key] = result = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[key])), StandardCharsets.UTF_8);
    }
    return result;
  }

  /**
   * T is inferred as an unchecked type at the call site, so any Throwable is thrown unchanged. The
   * return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  // Links the decrypting call site once and invokes it.
  private static String linkedDecrypt(int index, long bits) {
    // Cell 0 holds the linked call site and cell 1 holds the bootstrap handle, each built on first
    // use.
    CallSiteLinker linked = CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      }
      catch (LinkageError error) {
        // A LinkageError is cached, so later calls rethrow the same error instead of relinking.
        linked = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String type; site has already checked that the
      // target matches decryptType.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, bits);
    }
    catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linked = CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(1,
                MethodHandles.lookup().findStatic(PlatformScheduler.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error) {
        // Reflective failures are turned into LinkageErrors, so they are cached and rethrown like
        // linkage failures.
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      }
      catch (LinkageError error) {
        linked = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Two-slot memo of linking results, holding either a value or the error to rethrow from get.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object object, LinkageError linkageError) {
      this.value = object;
      this.error = linkageError;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError how) {
      // compareAndSet lets the first stored result win; a losing thread returns the winner's
      // holder, so every caller sees one outcome.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, how));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * arguments[2] is the expected type. A non-CallSite result or a mismatched target type throws,
     * and the throw is then wrapped in BootstrapMethodError, while Errors propagate unchanged.
     */
    static Object site(MethodHandle bootstrap, Object ... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (result instanceof CallSite) {
          if (((CallSite)result).getTarget().type().equals(arguments[2])) {
            return result;
          }
          throw new WrongMethodTypeException();
        }
        throw new ClassCastException();
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object ... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception type picks the error: for
     * example, a cause-less NoSuchMethodException becomes a NoSuchMethodError whose cause is that
     * exception, and unmatched types default to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException field) {
      if (field.getCause() instanceof LinkageError) {
        return (LinkageError)field.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(field.getMessage());
      if (field instanceof IllegalAccessException) {
        error = new IllegalAccessError(field.getMessage());
      }
      if (field instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(field.getMessage());
      }
      if (field instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(field.getMessage());
      }
      error.initCause(field.getCause() == null ? field : field.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as the outer rethrow, used to pass call-site failures through
     * linkedDecrypt.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T)error;
    }
  }
}
