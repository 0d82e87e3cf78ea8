/*
 * Holds a name, a label, a time unit and a limit, and builds one shared DEFAULT instance when the
 * class loads, which copy hands out as clones. The static block works out small constants, sizes
 * two string arrays, fills the encrypted array and then builds DEFAULT, taking its name and label
 * from callSite0 and callSite1. Each call site is linked on first use: handle0 finds the bootstrap
 * method, which binds a target to the decrypting method a. CallLinkage caches each linked object
 * or linkage error in a shared three-slot array, so linking happens only once.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok generates a constructor over all four fields and setters that return this, so a copy can
 * be changed in one chain of calls.
 */
@AllArgsConstructor
@Setter
@Accessors(chain = true)
public class ReportContext implements Cloneable {

  String name;

  String label;

  TimeUnit unit;

  int limit;

  /**
   * Object.clone makes a shallow copy, and every field is a String, an enum or an int, so setters
   * on the copy leave DEFAULT unchanged. The class implements Cloneable, so the catch is not
   * expected to run.
   */
  public static ReportContext copy() {
    try {
      return (ReportContext) DEFAULT.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Links a call site to a static method of this class whose name comes from a byte array and
   * whose descriptor is decoded at run time. asType adapts it to the type the caller asked for,
   * and the result is wrapped in a MutableCallSite. Any failure becomes a RuntimeException whose
   * message includes the requested name and type.
   */
  private static Object bootstrap(
    MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ReportContext.class,
        new String(new byte[]{97}, StandardCharsets.UTF_8),
        MethodType.fromMethodDescriptorString(
          StringPool.decode("", (byte) 66, 65),
          ReportContext.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(MessagePool.unscramble("", (byte) 66, 68) + name
        + MessageParts.unmask("", (byte) 66, 67)
        + type.toString(), e);
    }
  }

  /**
   * Must run after encrypted is allocated, because it writes into slots 0 and 1. Any throwable
   * escapes unchanged through rethrow.
   */
  private static void initStrings() {
    try {
      cipherKey = 2373173672030200616L;
      long key = cipherKey ^ 0x43da9db2c19106c7L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (i * 8) >>> 56);
      }
      SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      int count = 1;
      // count is 1, so the loop runs once and takes case 0, which fills both slots of encrypted
      // that a later decrypts.
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0: {
            encrypted[0] = StringPool.unpack("", (byte) 87, 70);
            encrypted[1] = StringPool.unmask("", (byte) 87, 67);
            break;
          }
          case 1: {
            encrypted[0] = TablePool.unmask("", (byte) 87, 67);
            encrypted[1] = TableParts.unpack("", (byte) 87, 70);
            break;
          }
          case 2: {
            encrypted[0] = EntryPool.unscramble("", (byte) 87, 68);
            break;
          }
          case 4: {
            encrypted[0] = EntryParts.unwrap("", (byte) 87, 69);
            break;
          }
          default:
            break;
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Resolved by name through the bootstrap method
  private static String a(int key, long seed)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    // The seed is mixed with two constants to produce the 64-bit key material, so callers pass a
    // seed that is not the key itself.
    seed = (seed ^ 0x2d) ^ 0x43da9db2c19106c7L;
    // Each index is decrypted at most once, and later calls return the cached string.
    if (decryptCache[key] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ErrorText.unwrap("", (byte) 31, 69));
      }
      byte[] keyBytes = new byte[8];
      // Splits the seed into eight big-endian bytes: shifting left by i*8 and then right by 56
      // isolates byte i from the top, so 0x0102030405060708 becomes {1,2,3,4,5,6,7,8}.
      keyBytes[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
      }
      SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text; it is decoded to bytes, decrypted in full, and read as
      // UTF-8.
      decryptCache[key] = new String(cipher.doFinal(
        Base64.getDecoder().decode(encrypted[key])), StandardCharsets.UTF_8);
    }
    return decryptCache[key];
  }

  /**
   * Assigned only in the static block, after initStrings has filled the data its name and label
   * are decrypted from.
   */
  static ReportContext DEFAULT;

  private static long cipherKey;

  private static String[] encrypted;

  private static String[] decryptCache;

  private static int zeroMask;

  private static int fullMask;

  private static int labelIndex;
  private static long nameKey;

  private static long keyA;

  private static long keyB;

  private static int defaultLimit;

  /**
   * Field initializers above the static block run first. Integer.reverse moves bit 30 of
   * 1073741824 to bit 1, so both arrays get length 2, one slot for each index that DEFAULT uses.
   */
  private static int cacheSize = Integer.reverse(1073741824);

  private static int encryptedSize = Integer.reverse(1073741824);

  static {
    // Shifting 0 either way gives 0, so zeroMask is 0.
    zeroMask = 0 >>> 171 | 0 << -171;
    // Int shifts use only the low five bits: 90 becomes 26 and -90 becomes 6, so 0x3F | 0xFFFFFFC0
    // gives -1, and & ~0 keeps it. zeroMask & fullMask is therefore 0.
    fullMask = (-1 >>> 90 | -1 << ~90 + 1) & ~0;
    nameKey = Long.reverse(-6861561748920666364L);
    // 8388608 is 2^23; >>> 55 shifts by 23 to give 1, and << -55 shifts by 9 to give 2^32, which
    // wraps to 0, so labelIndex is 1.
    labelIndex = 8388608 >>> 55 | 8388608 << -55;
    keyA = Long.reverse(1497119159478974212L);
    keyB = Long.reverse(-5476377146882523136L);
    // -1073741824 has only bits 31 and 30 set; reversed, they become bits 0 and 1, so defaultLimit
    // is 3.
    defaultLimit = Integer.reverse(-1073741824);
    decryptCache = new String[cacheSize];
    encrypted = new String[encryptedSize];
    // The strings must be in place before DEFAULT is built, because building it decrypts them.
    initStrings();
    // The name comes from entry 0 and the label from entry 1, with TimeUnit.MILLISECONDS and a
    // limit of 3.
    DEFAULT = new ReportContext(callSite0(zeroMask & fullMask, nameKey),
      callSite1(labelIndex, keyA ^ keyB), TimeUnit.MILLISECONDS, defaultLimit);
  }

  /**
   * The cast to T is erased, so a checked throwable leaves without a throws clause. The return
   * type lets callers write throw rethrow(t) so the compiler sees the branch end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
      throws T {
    throw (T) t;
  }

  /**
   * One cached linkage result: either a value or the LinkageError that linking it raised.
   */
  private static final class CallLinkage {

    /**
     * Slot 0 holds callSite0's call site, slot 1 the bootstrap handle and slot 2 callSite1's call
     * site.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot, so under a race the first result wins and
      // every caller reads that stored result back.
      cells.compareAndSet(index, null, new CallLinkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is thrown again on each use, so a link that failed once fails the same
      // way every time.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are lookup, name and type. The bootstrap result must be a CallSite whose
        // target type equals arguments[2]. Errors pass through unchanged, and any other throwable
        // is wrapped in BootstrapMethodError.
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable primordial) {
        throw new BootstrapMethodError(primordial);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
          .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable primordial) {
        throw new BootstrapMethodError(primordial);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise later checks override
     * earlier ones: for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
     * whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError replacement = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        replacement = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        replacement = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        replacement = new NoSuchFieldError(exception.getMessage());
      }
      replacement.initCause(exception.getCause() == null ? exception : exception.getCause());
      return replacement;
    }

    static <T extends Throwable> RuntimeException pass(Throwable primordial) throws T {
      throw (T) primordial;
    }
  }

  private static String callSite0(final int arg0, final long arg1) {
    // Links slot 0 on first use. A LinkageError from linking is cached too, so later calls rethrow
    // it rather than retry.
    CallLinkage resolved = CallLinkage.cells.get(0);
    if (resolved == null) {
      try {
        resolved = CallLinkage.keep(0, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
      } catch (LinkageError e) {
        resolved = CallLinkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact type (int, long) returning String, which type1 supplies and
      // bootstrap's asType enforces on the target.
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable primordial) {
      throw CallLinkage.<RuntimeException>pass(primordial);
    }
  }

  private static String callSite1(final int arg0, final long arg1) {
    // Same steps as callSite0, but cached in slot 2, so the two sites are linked separately.
    CallLinkage resolved = CallLinkage.cells.get(2);
    if (resolved == null) {
      try {
        resolved = CallLinkage.keep(2, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
      } catch (LinkageError e) {
        resolved = CallLinkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) resolved.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable primordial) {
      throw CallLinkage.<RuntimeException>pass(primordial);
    }
  }

  private static java.lang.invoke.MethodType type1() {
    final Class<?>[] descriptor = {int.class, long.class};
    // The call-site type: it takes an int index and a long seed and returns a String, matching a.
    return MethodType.methodType(String.class, descriptor);
  }

  private static MethodHandle handle0() {
    // Looks up the bootstrap method once and caches it in slot 1. A reflective failure is stored
    // as the matching LinkageError from failure.
    CallLinkage resolved = CallLinkage.cells.get(1);
    if (resolved == null) {
      try {
        resolved = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ReportContext.class, "", type0()), null);
      } catch (ReflectiveOperationException e) {
        resolved = CallLinkage.keep(1, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        resolved = CallLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) resolved.get();
  }

  private static java.lang.invoke.MethodType type0() {
    // The standard bootstrap shape: a Lookup, a name and a MethodType, returning Object.
    final Class<?>[] descriptor = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, descriptor);
  }
}
