/*
 * Holds a mutable set of retry settings (label, tag, time unit and amount) with chaining setters,
 * plus one shared default built when the class loads. The default's label and tag are read from
 * encrypted string slots: initTables fills encodedStrings, then linkLabel and linkTag call method
 * a through a cached call site, and a decrypts the slot on first use and caches it in
 * decodedStrings. copyDefaults hands each caller a clone, so changes never reach the shared
 * default. The static block must size both arrays and run initTables before building
 * defaultOptions, because building the default reads those arrays.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RetryOptions implements Cloneable {
  private static int keyA;
  private static long keyB;
  private static long keyC;
  private static int seedA;
  private static long seedB;
  private static int defaultAmount;
  private static String[] decodedStrings;
  private static String[] encodedStrings;
  private static long cipherKey;
  /**
   * Each count is a 32-bit rotation of a power of two. Here 512 >>> 8 is 2 and 512 << 24 overflows
   * to 0, giving 2. The next line gives 2 the same way, so each table has two slots and index 1 is
   * valid.
   */
  private static final int decodedCount = (512 >>> 8 | 512 << ~8 + 1);
  private static final int encodedCount = (16777216 >>> 55 | 16777216 << -55);
  /**
   * Kept private to the caller's view by copyDefaults, which clones it rather than returning it.
   */
  static RetryOptions defaultOptions;
  String label;
  String tag;
  TimeUnit timeUnit;
  int amount;
  static {
    // keyA works out to 0 and seedA to 1, so the label reads slot 0 and the tag reads slot 1 of
    // the string tables.
    keyA = (0 >>> 54 | 0 << -54) & ~0;
    keyB = Long.reverse(686920944682845448L);
    keyC = Long.reverse(5764607523034234880L);
    seedA = Integer.reverse(Integer.MIN_VALUE);
    seedB = Long.reverse(6451528467717080328L);
    defaultAmount = Integer.reverse(-1073741824);
    decodedStrings = new String[RetryOptions.decodedCount];
    encodedStrings = new String[RetryOptions.encodedCount];
    initTables();
    // Must come after initTables, since linkLabel and linkTag decrypt from encodedStrings.
    RetryOptions.defaultOptions = new RetryOptions(linkLabel(keyA, keyB ^ keyC), linkTag(seedA, seedB), TimeUnit.MILLISECONDS, RetryOptions.defaultAmount);
  }
  
  public RetryOptions(String label, String tag, TimeUnit timeUnit, int amount) {
    this.label = label;
    this.tag = tag;
    this.timeUnit = timeUnit;
    this.amount = amount;
  }
  
  /**
   * Each setter changes this instance in place and returns it, so calls can be chained on a copy
   * from copyDefaults.
   */
  public RetryOptions setLabel(String label) {
    this.label = label;
    return this;
  }
  
  public RetryOptions setTag(String tag) {
    this.tag = tag;
    return this;
  }
  
  public RetryOptions setTimeUnit(TimeUnit timeUnit) {
    this.timeUnit = timeUnit;
    return this;
  }
  
  public RetryOptions setAmount(int amount) {
    this.amount = amount;
    return this;
  }
  
  /**
   * Object.clone is a shallow copy, but the fields are a String, an enum constant and an int, so
   * the copy shares no mutable state with defaultOptions.
   */
  public static RetryOptions copyDefaults() {
    try {
      return (RetryOptions)RetryOptions.defaultOptions.clone();
    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so clone does not throw here; the wrap only satisfies the
      // checked exception.
      throw new RuntimeException(e);
    }
  }
  
  // Found by name from bootstrap(), so the name "a" must stay.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with a fixed mask to get the cipher key. A slot is decrypted
      // only once, and later calls return the cached string.
      long cipherKey = key ^ 10L ^ 0x214f9357e5c65c5fL;
      if (RetryOptions.decodedStrings[index] == null) {
          Cipher cipher;
          SecretKeyFactory secretKeyFactory;
          try {
              cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
              secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          }
          catch (Exception e) {
              throw new RuntimeException(MessageCatalogU.decode("", (byte)3, 68));
          }
          // Splits the 64-bit key into eight bytes, most significant first. For
          // 0x0102030405060708, shifting left by i*8 and then right by 56 gives bytes 01 through
          // 08.
          final byte[] keyBytes = new byte[8];
          keyBytes[0] = (byte)(cipherKey >>> 56);
          for (int i = 1; i < 8; ++i) {
              keyBytes[i] = (byte)(cipherKey << i * 8 >>> 56);
          }
          // Mode 2 is Cipher.DECRYPT_MODE. The slot text is Base64-decoded, decrypted, and then
          // read as UTF-8.
          cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
          RetryOptions.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(RetryOptions.encodedStrings[index])), StandardCharsets.UTF_8);
      }
      return RetryOptions.decodedStrings[index];
  }
  
  private static void initTables() {
      try {
          RetryOptions.cipherKey = 1198829472379703696L;
          // Builds and initialises a decrypting cipher the same way as a. Any failure is rethrown
          // unchanged through rethrow.
          long cipherKey = RetryOptions.cipherKey ^ 0x214f9357e5c65c5fL;
          Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          final byte[] keyBytes = new byte[8];
          keyBytes[0] = (byte)(cipherKey >>> 56);
          for (int i = 1; i < 8; ++i) {
              keyBytes[i] = (byte)(cipherKey << i * 8 >>> 56);
          }
          cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
          final int encodedStringCount = 1;
          for (int j = 0; j < encodedStringCount; ++j) {
              switch (j) {
                  case 0: {
                      RetryOptions.encodedStrings[0] = StringDecoderG.decode("", (byte)34, 70);
                      RetryOptions.encodedStrings[1] = StringDecoderB4.decode("", (byte)34, 67);
                      break;
                  }
                  case 1: {
                      RetryOptions.encodedStrings[0] = StringDecoderA.decode("", (byte)34, 70);
                      RetryOptions.encodedStrings[1] = StringDecoderI.decode("", (byte)34, 67);
                      break;
                  }
                  case 2: {
                      RetryOptions.encodedStrings[0] = StringDecoderB2.decode("", (byte)34, 66);
                      break;
                  }
                  case 4: {
                      RetryOptions.encodedStrings[0] = StringDecoderB.decode("", (byte)34, 69);
                      break;
                  }
              }
          }
      }
      catch (Throwable t) {
          // rethrow lets checked exceptions leave without wrapping. Because this runs in the
          // static initialiser, the JVM reports them as an ExceptionInInitializerError.
          throw rethrow(t);
      }
  }
  
  // Binds a call site to the static method named "a" of this class.
  private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
      try {
          // asType adapts the handle to the call site's type, so the site can be invoked with that
          // exact type.
          return new MutableCallSite(caller.findStatic(RetryOptions.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipher2.decode("", (byte)99, 67), RetryOptions.class.getClassLoader())).asType(type));
      }
      catch (Exception e) {
          // The message includes the requested name and type, and the original exception is kept
          // as the cause.
          throw new RuntimeException(StringDecoderI.decodeMessage("", (byte)99, 65) + name + StringDecoderTwo.decode("", (byte)99, 70) + type.toString(), e);
      }
  }
  
  /**
   * The unchecked cast lets a checked Throwable be thrown from a method that does not declare it.
   * The RuntimeException return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
      throw (T)t;
  }
  
  private static String linkLabel(final int index, final long key) {
      // Slot 0 caches either the linked call site or the LinkageError from linking. A failed link
      // therefore throws the same error on every later call.
      CallSiteCell linked = CallSiteCell.cells.get(0);
      if (linked == null) {
          try {
              linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch (LinkageError linkageError) {
              linked = CallSiteCell.keep(0, null, linkageError);
          }
      }
      try {
          // invokeExact needs the call's static type to match (int, long)String exactly, which is
          // why the result is cast to String.
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      }
      catch (Throwable target) {
          throw CallSiteCell.pass(target);
      }
  }
  
  private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle that linkLabel and linkTag share.
      CallSiteCell linked = CallSiteCell.cells.get(1);
      if (linked == null) {
          try {
              linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(RetryOptions.class, "", bootstrapType()), null);
          }
          catch (ReflectiveOperationException reflectiveOperationException) {
              // Reflective failures are turned into the matching LinkageError, so get rethrows
              // them like a failed link.
              linked = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
          }
          catch (LinkageError linkageError2) {
              linked = CallSiteCell.keep(1, null, linkageError2);
          }
      }
      return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType() {
      final Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(Object.class, parameterTypes);
  }
  
  private static MethodType siteType() {
      // This matches the (int, long)String signature of a. CallSiteCell.site checks the
      // bootstrapped target against it.
      final Class<?>[] parameterTypes2 = { Integer.TYPE, Long.TYPE };
      return MethodType.methodType(String.class, parameterTypes2);
  }
  
  private static String linkTag(final int index, final long key) {
      // Same as linkLabel, but its call site is cached in slot 2.
      CallSiteCell linked = CallSiteCell.cells.get(2);
      if (linked == null) {
          try {
              linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
          }
          catch (LinkageError linkageError2) {
              linked = CallSiteCell.keep(2, null, linkageError2);
          }
      }
      try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      }
      catch (Throwable target2) {
          throw CallSiteCell.pass(target2);
      }
  }
  
  private static final class CallSiteCell
  {
      /**
       * Holds three slots: 0 for the label call site, 1 for the bootstrap handle, and 2 for the
       * tag call site.
       */
      static final AtomicReferenceArray<CallSiteCell> cells;
      final Object value;
      final LinkageError error;
      CallSiteCell(final Object value, final LinkageError error) {
          this.value = value;
          this.error = error;
      }
      static CallSiteCell keep(final int cell, final Object value, final LinkageError error) {
          // compareAndSet lets only the first writer fill a slot. Reading the slot back makes
          // racing callers share that one cell.
          cells.compareAndSet(cell, null, new CallSiteCell(value, error));
          return cells.get(cell);
      }
      Object get() {
          if (this.error != null) {
              throw this.error;
          }
          return this.value;
      }
      static Object site(final MethodHandle bootstrap, final Object... arguments) {
          try {
              final Object made = bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof CallSite)) {
                  throw new ClassCastException();
              }
              // arguments[2] is the requested MethodType. A site whose target type differs is
              // rejected.
              if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
              }
              return made;
          }
          catch (Error error) {
              // Errors pass through unchanged, and any other Throwable is wrapped in
              // BootstrapMethodError.
              throw error;
          }
          catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }
      static Object constant(final MethodHandle bootstrap, final Object... arguments) {
          try {
              // This requires at least two parameters with a Lookup first. The identity handle of
              // the requested class then checks the result's type.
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
      static LinkageError failure(final ReflectiveOperationException roe) {
          if (roe.getCause() instanceof LinkageError) {
              return (LinkageError)roe.getCause();
          }
          // The checks run in order and later matches replace the default
          // IncompatibleClassChangeError. The cause is the original cause if there is one, and
          // otherwise the exception itself.
          LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
          if (roe instanceof IllegalAccessException) {
              error = new IllegalAccessError(roe.getMessage());
          }
          if (roe instanceof NoSuchMethodException) {
              error = new NoSuchMethodError(roe.getMessage());
          }
          if (roe instanceof NoSuchFieldException) {
              error = new NoSuchFieldError(roe.getMessage());
          }
          error.initCause((roe.getCause() == null) ? roe : roe.getCause());
          return error;
      }
      static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
          throw (T)thrown;
      }
      static {
          cells = new AtomicReferenceArray<CallSiteCell>(3);
      }
  }
}
