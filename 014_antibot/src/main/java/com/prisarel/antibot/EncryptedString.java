/*
 * Holds a key string and builds its text form from two strings that are decrypted at run time and
 * cached. The static initializer fills encodedStrings with Base64 ciphertexts. siteDecryptA and
 * siteDecryptB each link a MutableCallSite once, through the bootstrap method and CallSiteCache,
 * then call its target. That target is a static decrypt method: it derives a DES key from a seed,
 * decrypts one entry and stores the plaintext in decodedCache. CallSiteCache keeps each linked
 * handle or site, or the LinkageError that linking threw, in a shared atomic array so later calls
 * reuse it.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedString implements KeySource {

  /**
   * Index and seed pairs handed to the decrypt sites: siteIndexA with siteIndexB for the text
   * before the key, and siteIndexC with siteIndexD for the text after it.
   */
  private static final int siteIndexA = Integer.reverse(0);
  private static final long siteIndexB = Long.reverse(-4167533383855081101L);
  /**
   * The shift-or pair rotates the constant right by 181 mod 32 bits, and the trailing & ~0 leaves
   * the result unchanged.
   */
  private static final int siteIndexC = (2097152 >>> 181 | 2097152 << ~181 + 1) & ~0;
  private static final long siteIndexD = Long.reverse(-4167533383855081101L);
  private static final int siteIndexE = Integer.reverse(0x40000000);
  private static final int siteIndexF = Integer.reverse(0x40000000);

  /**
   * Both arrays are sized by the same expression, so an index valid for encodedStrings is valid
   * for decodedCache. A null slot in decodedCache means that entry has not been decrypted yet.
   */
  private static String[] decodedCache = new String[siteIndexE];
  private static String[] encodedStrings = new String[siteIndexF];
  private static long keySeed;

  static {
    // Must run before any string is decrypted, since a reads encodedStrings and only this call
    // fills it.
    initTables();
  }

  private final String key;

  EncryptedString(String key) {
    this.key = key;
  }

  @Override
  public String toString() {
    // Each site call decrypts on first use and returns the cached text afterwards, so repeated
    // toString calls reuse decodedCache.
    return siteDecryptA(siteIndexA, siteIndexB) + this.key + siteDecryptB(siteIndexC, siteIndexD);
  }

  @Override
  public String getKey() {
    return key;
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      // The found target is adapted with asType to the type the caller requested, so the
      // exact-type invoke in the site methods matches it.
      return new MutableCallSite(caller.findStatic(EncryptedString.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB.decode("", (byte) 104, 67), EncryptedString.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // The message carries the requested name and type so a failed link can be traced to its call
      // site.
      throw new RuntimeException(DescriptorDecoder.decodeMessage("", (byte) 104, 68) + name + DescriptorDecoder.decodeSeparator("", (byte) 104, 66) + type.toString(), e);
    }
  }

  private static void initTables() {
    try {
      keySeed = -3558338950008433576L;
      long seed = keySeed ^ 0x4556598a0a72fe85L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] key = new byte[8];
      // The key is the seed's eight bytes, most significant first. Shifting left by i*8 and then
      // right by 56 isolates byte i, so a seed of 0x0102030405060708 yields key bytes 1 through 8.
      key[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; ++i) {
        key[i] = (byte) (seed << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      for (int i = 0, c = 1; i < c; i++) {
        switch (i) {
          case 0:
            encodedStrings[0] = StringDecryptorG.decode("", (byte) 27, 65);
            encodedStrings[1] = StringDecoderA.decode("", (byte) 27, 68);
          break;
          case 1:
            encodedStrings[0] = DescriptorTextDecoder.decode("", (byte) 27, 68);
            encodedStrings[1] = CaptchaStringDecoder.decode("", (byte) 27, 66);
          break;
          case 2:
            encodedStrings[0] = StringDecoderC.decode("", (byte) 27, 70);
          break;
          case 4:
            encodedStrings[0] = StringDecoder08.decode("", (byte) 27, 69);
          break;
        }
      }
    } catch (Throwable t) {
      // Rethrown unchecked, so any failure, checked or not, escapes the static initializer and
      // class initialization fails.
      throw rethrow(t);
    }
  }

  // Looked up by name from the bootstrap method; decrypts and caches one entry of encodedStrings.
  private static String a(int encodedIndex, long seed)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The incoming seed is mixed with fixed constants before it becomes key material, so callers
    // pass a transformed seed rather than the key bytes.
    seed ^= 59L ^ 0x4556598a0a72fe85L;
    // Decrypts at most once per index while the slot stays filled; later calls return the cached
    // string.
    if (decodedCache[encodedIndex] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Cipher setup failures become an unchecked exception, and the original exception is not
        // attached as its cause.
        throw new RuntimeException(CaptchaStringDecoder.decode("", (byte) 88, 66));
      }
      byte[] key = new byte[8];
      key[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        key[i] = (byte) (seed << i * 8 >>> 56);
      }
      cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded, decrypted and then read as UTF-8.
      decodedCache[encodedIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[encodedIndex])), StandardCharsets.UTF_8);
    }
    return decodedCache[encodedIndex];
  }

  // Throws any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String siteDecryptA(int encodedIndex, long seed) {
    // Cell 0 holds this method's linked call site, cell 1 the bootstrap handle, and cell 2 the
    // site for siteDecryptB.
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(0, CallSiteCache.site(findStaticHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        // A linkage failure is cached as well, so each later call rethrows the same error from
        // get() instead of retrying.
        linked = CallSiteCache.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long)String, which site checks
      // before the result is stored.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(encodedIndex, seed);
    } catch (Throwable t) {
      // Passes the throwable through unchanged, including checked exceptions raised by decryption.
      throw CallSiteCache.pass(t);
    }
  }

  private static MethodHandle findStaticHandle() {
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String methodName = "";
        // The handle is looked up with the bootstrap signature that bootstrapType builds.
        linked = CallSiteCache.keep(1, lookup.findStatic(EncryptedString.class, methodName, bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // A reflective exception is turned into the matching LinkageError so it can be cached
        // alongside direct linkage errors.
        linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError e) {
        linked = CallSiteCache.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String siteDecryptB(int encodedIndex, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        // Links separately from siteDecryptA but shares the bootstrap handle in cell 1.
        linked = CallSiteCache.keep(2, CallSiteCache.site(findStaticHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        linked = CallSiteCache.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(encodedIndex, seed);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  // One slot per linked call site or handle, holding either the linked value or the error linking raised.
  private static final class CallSiteCache {

    /**
     * Three slots shared by all threads, each filled at most once.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      // compareAndSet only installs into an empty slot. If two threads link at once, the first
      // stored result wins and both return it.
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored failure is thrown again on every call.
      if (error != null) throw this.error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        // The result is rejected if it is not a CallSite or if its target type differs from the
        // requested type in arguments[2]. Errors pass through, and other throwables are wrapped in
        // BootstrapMethodError.
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is reused directly. Otherwise the exception type
      // picks the error class, defaulting to IncompatibleClassChangeError, and the cause is kept.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
