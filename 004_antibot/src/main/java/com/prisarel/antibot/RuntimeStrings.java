/*
 * Resolves a fixed set of encrypted strings at run time and uses them to read the Java version,
 * parse its major number, and call a one-int static method on System that it finds by name. The
 * static initializer fills encodedStrings with Base64 text from helper decoder classes. Each
 * linkString method links a call site once, through the handle from bootstrapHandle, and then
 * calls its target with an int code and a long seed. The decryptor a takes that code as the cache
 * index, derives a key from the seed, decrypts the entry and caches the plain text in
 * decodedCache. CallSiteLinker keeps one shared slot per link, so each call site and the bootstrap
 * handle are resolved once and reused, or the first linkage failure is rethrown on every later
 * use.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RuntimeStrings {

  /**
   * a indexes both arrays with the same value, so the two lengths must stay equal; an index
   * outside 0..6 throws ArrayIndexOutOfBoundsException.
   */
  private static final int ENCODED_STRINGS_COUNT = 7;
  private static final int DECODED_STRINGS_COUNT = 7;
  /**
   * Holds Base64 ciphertext, which initEncodedStrings stores before any method here can run.
   */
  private static final String[] encodedStrings = new String[ENCODED_STRINGS_COUNT];
  /**
   * A null slot means the entry is not yet decrypted; a fills it on first use and returns the
   * cached String afterwards.
   */
  private static final String[] decodedCache = new String[DECODED_STRINGS_COUNT];

  /**
   * initEncodedStrings sets this and XORs it with the same 64-bit constant that a applies to its
   * key argument.
   */
  private static long initKey;

  /**
   * Begin and end offsets for the substring that parseMajorVersion takes when the version has the
   * checked prefix; the shift expressions are evaluated once, at class initialization.
   */
  private static int startIndex = (8192 >>> 12 | 8192 << ~12 + 1) & ~0;

  private static int endIndex = Integer.reverse(-1073741824);

  /**
   * Code and seed pair passed to linkString5, with the seed XORed with separatorMask, to get the
   * separator searched for in the version text.
   */
  private static int separatorCode = Integer.reverse(Integer.MIN_VALUE);

  private static long separatorSeed = Long.reverse(202200010017579381L);

  private static long separatorMask = Long.reverse(864691128455135232L);

  /**
   * parseMajorVersion XORs this with javaPrefixSeed before it calls linkString4.
   */
  private static long keyMask = Long.reverse(864691128455135232L);

  /**
   * Compared with the result of indexOf to detect a missing separator.
   */
  private static int notFoundValue = Integer.reverse(-1);

  private static int rangeStart = Integer.reverse(0);

  private static int digitStart = Integer.reverse(0);

  /**
   * Passed with errorSeedA to linkString6 to build the start of the message thrown when no version
   * number can be read.
   */
  private static int errorCodeA = (134217728 >>> 122 | 134217728 << -122) & ~0;

  private static long errorSeedA = Long.reverse(1066891138472714613L);

  /**
   * getJavaVersion passes this, through linkString3, to obtain the system property key.
   */
  private static int propertyCode = 6291456 >>> 213 | 6291456 << -213;

  private static long propertySeed = Long.reverse(1066891138472714613L);

  private static int javaPrefixCode = Integer.reverse(0);

  private static long javaPrefixSeed = Long.reverse(202200010017579381L);

  /**
   * The type, method and suffix fields below feed linkString2, linkString1 and linkString0 in
   * exitProcess, and the three results are joined in that order to form the method name.
   */
  private static int typeCode = 67108864 >>> 216 | 67108864 << -216;

  private static long typeSeed = Long.reverse(202200010017579381L);

  private static long typeSeedB = Long.reverse(864691128455135232L);

  private static int methodCode = Integer.reverse(-1610612736);

  /**
   * ANDed with methodCode before it is passed to linkString1.
   */
  private static int methodMask = (-1 >>> 170 | -1 << ~170 + 1) & ~0;

  private static long methodSeed = Long.reverse(1066891138472714613L);

  private static int suffixCode = (196608 >>> 79 | 196608 << -79) & ~0;

  private static long suffixSeed = Long.reverse(202200010017579381L);

  private static long suffixSeedB = Long.reverse(864691128455135232L);

  /**
   * These give the sizes of the parameter-type and argument arrays in exitProcess and the slots
   * that receive int.class and the code; each size must be larger than its index, or the store
   * throws.
   */
  private static int argCount = (4194304 >>> 246 | 4194304 << ~246 + 1) & ~0;

  private static int zeroIndex = Integer.reverse(0);

  private static int oneArgCount = 32 >>> 165 | 32 << ~165 + 1;

  private static int zeroArgIndex = Integer.reverse(0);

  static {
    // Runs before any static method here can be reached, so encodedStrings is filled before a
    // decrypts from it; a failure here aborts class initialization.
    initEncodedStrings();
  }

  public static OperatingSystemMXBean getOsBean() {
    return ManagementFactory.getOperatingSystemMXBean();
  }

  /**
   * Trims the version string, then converts the leading run of accepted characters with
   * Integer.parseInt.
   */
  public static int parseMajorVersion() {
    String javaVersion = getJavaVersion();
    // With the prefix, a fixed slice is taken; a version string shorter than endIndex makes
    // substring throw StringIndexOutOfBoundsException.
    if (javaVersion.startsWith(linkString4(javaPrefixCode, javaPrefixSeed ^ keyMask))) {
      javaVersion = javaVersion.substring(startIndex, endIndex);
    } else {
      // Without the prefix, everything from the first separator on is dropped; if there is no
      // separator, the whole string is kept.
      int dotIndex = javaVersion.indexOf(linkString5(separatorCode, separatorSeed ^ separatorMask));
      if (dotIndex != notFoundValue) {
        javaVersion = javaVersion.substring(rangeStart, dotIndex);
      }
    }

    StringBuilder number = new StringBuilder();
    // Stops at the first character that CounterMath.containsChar rejects, so anything after the
    // leading run is ignored.
    for (int i = digitStart; i < javaVersion.length(); i++) {
      char c = javaVersion.charAt(i);
      if (!CounterMath.containsChar(c)) {
        break;
      }
      number.append(c);
    }

    // An empty run means the trimmed text began with a rejected character; the raw property value
    // is added to the message to show the input that failed.
    if (number.length() == 0) {
        throw new RuntimeException(linkString6(errorCodeA, errorSeedA) + getJavaVersion());
    }

    // A run too long for an int makes parseInt throw NumberFormatException.
    return Integer.parseInt(number.toString());
  }

  public static void exitProcess(int code) {
    try {
      Class<?> clazz = System.class;
      String methodName = linkString2(typeCode, typeSeed ^ typeSeedB)
          .concat(linkString1(methodCode & methodMask, methodSeed))
          .concat(linkString0(suffixCode, suffixSeed ^ suffixSeedB));
      Class<?>[] parameterTypes = new Class<?>[argCount];
      parameterTypes[zeroIndex] = int.class;
      // Searches System for a method with the computed name that takes exactly one int.
      Method method = MethodLookup.findMethod(clazz, methodName, parameterTypes);
      Object[] arguments = new Object[oneArgCount];
      arguments[zeroArgIndex] = code;
      // The receiver is null because the target is called as static; anything the target throws
      // arrives wrapped in InvocationTargetException and is wrapped again in a RuntimeException
      // below.
      method.invoke(null, arguments);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getJavaVersion() {
    // The property key comes from a decrypted string; if no property has that key, this returns
    // null, and parseMajorVersion then fails with NullPointerException.
    return System.getProperty(linkString3(propertyCode, propertySeed));
  }

  // Decrypts the encoded string at the given index once and caches the result.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The seed is XORed with two constants before use, so the same seed always gives the same key.
    key ^= 0x30L ^ 0xb7313398d0847212L;
    if (decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        // If the cipher or key factory cannot be obtained, the failure becomes a RuntimeException
        // with a decoded message; the other checked exceptions below propagate as declared.
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 2, 69));
      }
      // Splits the long into eight key bytes, highest byte first: shifting left by i*8 and then
      // unsigned right by 56 isolates the i-th byte from the top, so 0x0102030405060708 gives
      // bytes 01 to 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < keyBytes.length; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      Key desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
      cipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
      // The stored entry is Base64-decoded, decrypted and read as UTF-8 before it is cached.
      decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedCache[index];
  }

  private static void initEncodedStrings() {
    try {
      initKey = -5871087122066541760L;
      long key = initKey ^ 0xb7313398d0847212L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < keyBytes.length; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      Key desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
      cipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
      // Only the first block runs; the later blocks are never reached.
      int blockCount = 1;
      for (int block = 0; block < blockCount; block++) {
      switch (block) {
        case 0:
          // Each slot gets its text from a different decoder class; the slot number is the index
          // later passed to a.
          encodedStrings[0] = ArrayDecoder.decode("", (byte) 2, (-(-66) | 66));
          encodedStrings[1] = ArrayDecoder.decodeAlternate("", (byte) 2, (-(-70) | 70));
          encodedStrings[2] = StringDecoderC.decode("", (byte) 2, (-(-70) | 70));
          encodedStrings[3] = EncodedStrings13.decode("", (byte) 2, (-(-65) | 65));
          encodedStrings[4] = ErrorTextsA.decode("", (byte) 2, (-(-70) | 70));
          encodedStrings[5] = BootstrapTextsE.decodeAlternate("", (byte) 2, (-(-67) | 67));
          encodedStrings[6] = GuiTexts.decode("", (byte) 2, (-(-70) | 70));
          break;
        case 1:
          encodedStrings[0] = EncodedStrings01.decode("", (byte) 2, (-(-68) | 68));
          encodedStrings[1] = BootstrapTextsF.decode("", (byte) 2, (-(-68) | 68));
          encodedStrings[2] = BootstrapTextsD.decode("", (byte) 2, (-(-65) | 65));
          encodedStrings[3] = PathStringC.decode("", (byte) 2, (-(-69) | 69));
          encodedStrings[4] = ConfigStringD.decode("", (byte) 2, (-(-65) | 65));
          encodedStrings[5] = DescriptorText.decode("", (byte) 2, (-(-70) | 70));
          encodedStrings[6] = DescriptorTexts.decode("", (byte) 2, (-(-66) | 66));
          break;
        case 2:
          encodedStrings[0] = DescriptorText.decodeAlternate("", (byte) 2, (-(-67) | 67));
          break;
        case 4:
          encodedStrings[0] = BootstrapTextsE.decode("", (byte) 2, (-(-66) | 66));
          break;
        default:
          break;
        }
      }
    } catch (Throwable t) {
      // This runs from the static initializer, so a throwable that is not an Error reaches callers
      // as ExceptionInInitializerError.
      throw rethrow(t);
    }
  }

  // Links every string call site to the decryptor method named "a".
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // asType adapts the found handle to the type requested at the call site; a mismatch that
      // cannot be bridged throws WrongMethodTypeException, which the catch below reports.
      return new MutableCallSite(lookup.findStatic(RuntimeStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(PathStringC.decodeAlternate("", (byte) 96, (-(-65) | 65)), RuntimeStrings.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // The message joins two decoded fragments with the requested name and type to show which
      // link failed.
      throw new RuntimeException(BootstrapTextsH.decode("", (byte) 96, (-(-66) | 66)) + name + GuiTexts.decodeAlternate("", (byte) 96, (-(-67) | 67)) + type.toString(), e);
    }
  }

  /**
   * Because of generic erasure the cast does nothing at run time, so any throwable, checked or
   * not, escapes unwrapped and undeclared; the RuntimeException return type only lets callers
   * write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Must exactly match the calls in the linkString methods, because invokeExact there passes an
   * int and a long and casts the result to String.
   */
  private static MethodType linkStringType() {
    Class<?>[] slots = {int.class, long.class};
    return MethodType.methodType(String.class, slots);
  }

  private static MethodType bootstrapType() {
    Class<?>[] slots = new Class<?>[3];
    slots[0] = MethodHandles.Lookup.class;
    slots[1] = String.class;
    slots[2] = MethodType.class;
    return MethodType.methodType(Object.class, slots);
  }

  /**
   * Cell 1 is reserved for this handle; a failed lookup is stored as a LinkageError, so every
   * later call rethrows that same error instead of retrying.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinker cell = CallSiteLinker.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(RuntimeStrings.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Each linkString method owns one cell: cell 0 here, and cells 2 to 7 for linkString1 to
   * linkString6. It builds its call site on first use and then calls the current target.
   */
  private static String linkString0(int code, long seed) {
    CallSiteLinker cell = CallSiteLinker.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs these static types to equal the target type exactly; widening an
      // argument or dropping the String cast would throw WrongMethodTypeException.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, seed);
    } catch (Throwable t) {
      // Rethrows anything the target throws, including checked cryptography exceptions, without
      // wrapping.
      throw CallSiteLinker.pass(t);
    }
  }

  private static String linkString1(int code, long seed) {
    CallSiteLinker cell = CallSiteLinker.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, seed);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String linkString2(int code, long seed) {
    CallSiteLinker cell = CallSiteLinker.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, seed);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String linkString3(int code, long seed) {
    CallSiteLinker cell = CallSiteLinker.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, seed);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String linkString4(int code, long seed) {
    CallSiteLinker cell = CallSiteLinker.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, seed);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String linkString5(int code, long seed) {
    CallSiteLinker cell = CallSiteLinker.cells.get(6);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, seed);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Cell 7 is the last of the eight slots, so a further link method would need a larger cells
   * array.
   */
  private static String linkString6(int code, long seed) {
    CallSiteLinker cell = CallSiteLinker.cells.get(7);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, seed);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  // Lazily created call sites and handles, one cell each; a failed link is kept and rethrown.
  private static final class CallSiteLinker {

    /**
     * Eight slots shared by all link methods; a slot stays null until its first link attempt.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

    final Object value;
    /**
     * When this is non-null, get throws it and value is ignored.
     */
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      // Only the first store into an empty slot wins; the result of a racing thread is dropped,
      // and both callers get the stored cell, so every caller sees one outcome.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap, then checks that it returned a CallSite whose target type equals
     * args[2], the requested MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[-(-2) | 2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first. It runs the bootstrap
     * and passes the result through an identity handle for the class in args[2], which casts or
     * unboxes it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType((-(-0) | 0) >>> 28) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[-(-2) | 2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise the kind of e picks the error, with
     * IncompatibleClassChangeError as the default, and the cause is set to e's own cause if there
     * is one, or to e itself.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * The same unchecked rethrow as the outer rethrow, used by the link methods to pass on
     * anything a call-site target throws.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

}
