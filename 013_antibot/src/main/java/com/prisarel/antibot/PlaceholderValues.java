/*
 * Keeps two running byte counters that any thread can add to, and on finish() turns each into
 * display text. finish() reads and clears each counter atomically, formats the total with
 * NumberUnits.formatBytes and appends a suffix string. The suffix comes from a call site that is
 * linked lazily and cached in IndyLinkage. Its target turns Base64 text held in clock into a
 * string using a DES key built from a long argument, and caches the result per slot. The static
 * initializer must size the arrays and fill clock before any suffix is requested.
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PlaceholderValues {
  private static long denyFlag;
  private static long secondFlag;
  /**
   * Returns the text built by the most recent finish(); it is null until finish() has run once.
   */
  public String first() {
    return firstPart;
  }
  public String second() {
    return secondPart;
  }

  private static int cooldownChain;
  /**
   * Zero is skipped to avoid a needless atomic write; negative amounts are added as given, and the
   * sum wraps on overflow because SUM is Long::sum.
   */
  public void addToSecond(final long amount) {
    if (amount != 0L) {
      this.cipherSeed2.getAndAccumulate(amount, SUM);
    }
  }
  private static int emptyChain;
  private static int keyH;
  public void addToFirst(final long amount) {
    if (amount != 0L) {
      encodedStrings.accumulateAndGet(amount , SUM);
    }
  }

  private static int encryptedStrings;
  private String firstPart;
  private String secondPart;
  private static int indexI;
  private final AtomicLong cipherSeed2;
  /**
   * Per-slot cache of decoded text, sized by keyH (2); a null entry means that slot has not been
   * decoded yet.
   */
  private static String[] decryptedStrings;
  /**
   * Base64 input text for each slot, sized by indexI (2) and filled by initClock.
   */
  private static String[] clock;
  public PlaceholderValues() {
    this.cipherSeed2 = new AtomicLong();
  }

  private static long decodedCache;
  /**
   * Exposes the live counter, so callers can add to it or read it directly; the next finish()
   * still clears it.
   */
  public AtomicLong firstCounter() {
    return encodedStrings;
  }
  public AtomicLong secondCounter() {
    return cipherSeed2;
  }



  private static long rejectChain;

  private static final LongBinaryOperator SUM;
  private final AtomicLong encodedStrings = new AtomicLong();
  /**
   * getAndSet(0L) reads and clears in one step, so an amount added during finish lands in this
   * period or the next and is never lost. The first suffix uses slot emptyChain &
   * encryptedStrings, which is 0 & -1 = 0; the second uses slot cooldownChain = 1.
   */
  public void finish() {
    firstPart = NumberUnits.formatBytes(encodedStrings.getAndSet(0L))
        + PlaceholderValues.siteFirst(emptyChain & encryptedStrings, rejectChain);
    secondPart = NumberUnits.formatBytes(cipherSeed2.getAndSet(0L))
        + PlaceholderValues.siteSecond(cooldownChain, denyFlag ^ secondFlag);
  }

  static {
    // Order matters: SUM, the array sizes and both arrays must be set before initClock writes into
    // clock at the end.
    encryptedStrings = -1;
    indexI = 2;
    keyH = 2;
    cooldownChain = 1;
    secondFlag = Long.reverse(2882303761517117440L);
    emptyChain = 0x00000000;
    SUM = Long::sum;
    decryptedStrings = new String[keyH];
    denyFlag = Long.reverse(9031343480299192510L);
    rejectChain = Long.reverse(6149039718782075070L);
    clock = new String[indexI];
    PlaceholderValues.initClock();
  }
  /**
   * Resolves a static method of this class from a name built from bytes and a descriptor from
   * LinkTexts. It adapts that method to the requested type and wraps it in a MutableCallSite. Any
   * failure is rethrown with the requested name and type in the message.
   */
  private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(PlaceholderValues.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(LinkTexts.descriptor("", (byte) 86, 70),
              PlaceholderValues.class.getClassLoader()))
          .asType(type));
    } catch (final Exception e) {
      throw new RuntimeException(LinkErrorTexts.prefix("", (byte) 86, 66) + name
          + LinkErrorParts.separator("", (byte) 86, 67) + type.toString(), e);
    }
  }
  // Found by name from the call-site bootstrap.
  private static String a(final int mapIndex, final long key) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's long is mixed with two fixed constants to form the key. Once a slot is cached,
    // later calls return it whatever key they pass.
    long keyL = key;
    keyL ^= 0x14;
    keyL ^= 0xb97f9f50eb7c5e5eL;
    if (PlaceholderValues.decryptedStrings[mapIndex] == null) {
      final Cipher cipher;
      final SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (final Exception e) {
        // The lookup failure is not attached as the cause; only the message from CipherErrorTexts
        // is kept.
        throw new RuntimeException(CipherErrorTexts.message("", (byte) 99, 69));
      }
      // Shifting left by 8*i and then unsigned right by 56 takes byte i counting from the most
      // significant end, so 0x0102030405060708L gives bytes 01 through 08.
      final byte[] bytes = new byte[8];
      bytes[0] = (byte)(keyL << 8 * 0 >>> 56);
      for (int i = 1; i < bytes.length; ++i) {
        bytes[i] = (byte)(keyL << 8 * i >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      // The slot's Base64 text is decoded, run through the cipher with a zero IV and read as
      // UTF-8. Two threads reaching this together may both decode it, and the later write stands.
      PlaceholderValues.decryptedStrings[mapIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(clock[mapIndex])), StandardCharsets.UTF_8);
    }
    return PlaceholderValues.decryptedStrings[mapIndex];
  }
  private static void initClock() {
    try {
      decodedCache = 9007308973185149630L;
      long key = PlaceholderValues.decodedCache;
      key ^= 0xb97f9f50eb7c5e5eL;
      final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      final byte[] bytes = new byte[8];
      bytes[0] = (byte)(key << 8 * 0 >>> 56);
      for (int i = 1; i < bytes.length; ++i) {
        bytes[i] = (byte)(key << 8 * i >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      int count = 1;
      // With count set to 1, the loop runs once, for slot 0, which fills both entries of clock.
      for (int slot = 0; slot < count; slot++) {
        switch (slot) {
          case 0:
            clock[0] = CounterTexts.firstEncoded("", (byte) 97, 68);
            clock[1] = LinkTexts.secondEncoded("", (byte) 97, 66);
            break;
          case 1:
            clock[0] = SpareTexts.firstEncoded("", (byte) 97, 70);
            clock[1] = SparePairTexts.secondEncoded("", (byte) 97, 67);
            break;
          case 2:
            clock[0] = ReserveTexts.firstEncoded("", (byte) 97, 69);
            break;
          case 4:
            clock[0] = BackupTexts.firstEncoded("", (byte) 97, 65);
            break;
          default:
            break;
        }
      }
    } catch (final Throwable thrown) {
      // Checked exceptions escape unwrapped. Because this runs from the static initializer, a
      // failure here stops the class from initializing.
      throw sneakyThrow(thrown);
    }
  }
  /**
   * The cast is erased, so any throwable, checked or not, is thrown without being declared; the
   * return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  /**
   * Links the site in cell 0 on first use. A linking failure is stored as well and rethrown on
   * every later call. invokeExact needs the exact (int, long)String shape that callType gives.
   */
  private static String siteFirst(final int p0, final long p1)  {
    IndyLinkage l = IndyLinkage.cells.get(0);
    if (l == null) {
      try {
        l = IndyLinkage.keep(0, IndyLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
      } catch (LinkageError error) {
        l = IndyLinkage.keep(0, null, error);
      }
    }
    try {
      MethodHandle mh = ((CallSite)l.get()).getTarget();
      return (String)mh.invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw IndyLinkage.<RuntimeException>rethrow(throwable);
    }
  }
  /**
   * Caches the bootstrap handle, or the failure to find it, in cell 1, which both sites share.
   * Reflective exceptions are converted to the matching LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    IndyLinkage l = IndyLinkage.cells.get(1);
    if (l == null) {
      try {
        l = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(PlaceholderValues.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        l = IndyLinkage.keep(1, null, IndyLinkage.toLinkageError(e));
      } catch (LinkageError error) {
        l = IndyLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)l.get();
  }
  /**
   * Must match bootstrap's signature (Lookup, String, MethodType) returning Object, or findStatic
   * fails.
   */
  private static MethodType bootstrapType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
    MethodType mt = MethodType.methodType(java.lang.Object.class, parameters);
    return mt;
  }
  /**
   * Must match method a's (int, long) String shape; linkSite rejects a site whose target has any
   * other type.
   */
  private static MethodType callType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {int.class, long.class};
    MethodType mt = MethodType.methodType(java.lang.String.class, parameters);
    return mt;
  }
  /**
   * Same as siteFirst but stores its site in cell 2.
   */
  private static String siteSecond(final int p0, final long p1)  {
    IndyLinkage l = IndyLinkage.cells.get(2);
    if (l == null) {
      try {
        l = IndyLinkage.keep(2, IndyLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
      } catch (LinkageError error) {
        l = IndyLinkage.keep(2, null, error);
      }
    }
    try {
      MethodHandle mh = ((CallSite)l.get()).getTarget();
      return (String)mh.invokeExact(p0, p1);
    } catch (Throwable throwable) {
      throw IndyLinkage.<RuntimeException>rethrow(throwable);
    }
  }
  /**
   * Holds either a linked value or the error from linking it. Cell 0 is the first site, cell 1 the
   * bootstrap handle and cell 2 the second site.
   */
  private static final class IndyLinkage {
    final Object value;
    final LinkageError error;
    static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(3);
    IndyLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet keeps whichever outcome is stored first when threads race, and the method
     * returns the stored cell, which may be another thread's result.
     */
    static IndyLinkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new IndyLinkage(value, error));
      return cells.get(index);
    }
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * args are the lookup, the name and the call type, so args[2] is the expected MethodType. The
     * ClassCastException and WrongMethodTypeException thrown here are caught below and wrapped in
     * BootstrapMethodError; only Errors pass through as they are.
     */
    static Object linkSite(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup; its result is
     * passed through identity on args[2] as a Class, which casts it to that type.
     */
    static Object linkConstant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Reuses a LinkageError cause when there is one. Otherwise it maps access, method and field
     * lookups to their matching errors and falls back to IncompatibleClassChangeError. The cause
     * is set to the original cause, or to the exception itself when it has none.
     */
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      } else {
        LinkageError err = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          err = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          err = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          err = new NoSuchFieldError(e.getMessage());
        }
        err.initCause(e.getCause() == null ? e : e.getCause());
        return err;
      }
    }
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
    }
  }
}
