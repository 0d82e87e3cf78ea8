/*
 * Holds a label, a description and a payload, and builds its toString from these three values
 * placed between four text fragments that are decrypted at runtime. The static initializer fills
 * encryptedStrings with Base64 text. Each fragment is fetched through a callSiteN method, which
 * links a MutableCallSite through bootstrap to the DES-decrypting method a on first use and keeps
 * it in CallSiteCache. Method a builds an 8-byte key from its long argument, decrypts its slot
 * once and stores the plaintext in decryptedCache, so later calls return the stored string. Link
 * failures are stored too and thrown again on every later call.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class ObfuscatedStrings implements LogBase {

  @Getter
  private final String label;

  /**
   * Java takes int shift distances modulo 32, so this evaluates to 4, which matches the slots 0 to
   * 3 that initEncryptedStrings fills.
   */
  private static int encryptedSlots = 16777216 >>> 246 | 16777216 << -246 & ~0;
  /**
   * This also evaluates to 4 under the same modulo-32 shift rule, giving one cache entry per
   * encrypted slot.
   */
  private static int cacheSlots = 1024 >>> 168 | 1024 << ~168 + 1 & ~0;

  private static long seedG = Long.reverse(-2305843009213693952L);
  private static int seedE = Integer.reverse(-2147483648);
  private static long seedD = Long.reverse(-2305843009213693952L);
  private static long seedF = Long.reverse(-4854706899363524640L);
  private static long seedB = Long.reverse(-4854706899363524640L);
  private static int seedH = Integer.reverse(1073741824);
  private static long seedJ = Long.reverse(6674508146704945120L);
  private static int seedK = (6 >>> 33 | 6 << ~33 + 1) & ~0;
  private static long seedL = Long.reverse(6674508146704945120L);

  private static int maskI = Integer.reverse(-1);
  private static int offsetInt = 0 >>> 227 | 0 << -227;
  private static long keyC;

  /**
   * Parallel to encryptedStrings by slot; a null entry means that slot has not been decrypted yet.
   */
  private static String[] decryptedCache = new String[cacheSlots];
  private static String[] encryptedStrings = new String[encryptedSlots];

  static {
    initEncryptedStrings();
  }

  // decrypt with DES cipher; looked up by name from bootstrap
  private static String a(int slot, long cipherId) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The second argument is folded with two constants into the 64-bit value that becomes the DES
    // key bytes.
    long xorKey = cipherId ^ 7L ^ 0xc40603c905ffddecL;
    // Decryption happens only on the first call for a slot; later calls skip straight to the
    // cached string.
    if (decryptedCache[slot] == null) {
      Cipher cipher;
      SecretKeyFactory skf;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Any failure to obtain the cipher or the key factory becomes an unchecked
        // RuntimeException, so callers never see checked lookup errors.
        throw new RuntimeException(StringDecoderC2.reveal("", (byte) 30, 68));
      }
      // The key is split big-endian: shifting left by 8*i and then unsigned-right by 56 isolates
      // byte i from the top, so 0x0102030405060708 gives bytes 01 through 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (xorKey >>> 56);
      for (int i1 = 1; i1 < 8; i1++) {
        keyBytes[i1] = (byte) (xorKey << i1 * 8 >>> 56);
      }
      SecretKey desKey = skf.generateSecret(new DESKeySpec(keyBytes));
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, desKey, new IvParameterSpec(new byte[8]));
      // A slot outside 0..3 throws ArrayIndexOutOfBoundsException, and a key that does not match
      // the stored text surfaces as BadPaddingException.
      decryptedCache[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
    }
    return decryptedCache[slot];
  }

  @Getter
  private final String description;
  @Getter
  private final Object payload;

  public ObfuscatedStrings(String label, String description, Object payload) {
    this.label = label;
    this.description = description;
    this.payload = payload;
  }

  private static void initEncryptedStrings() {
    try {
      keyC = 572295234578875709L;
      long k = keyC ^ 0xc40603c905ffddecL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] kb = new byte[8];
      kb[0] = (byte) (k >>> 56);
      for (int n = 1; n < 8; n++) {
        kb[n] = (byte) (k << n * 8 >>> 56);
      }
      SecretKey ky = skf.generateSecret(new DESKeySpec(kb));
      cipher.init(2, ky, new IvParameterSpec(new byte[8]));

      int ver;

      // Because ver is 1, the loop runs once, and only case 0 executes to fill slots 0 to 3.
      ver = 1;
      for (int i = 0; i < ver; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = StringDecoderB.unmask("", (byte) 123, 67);
            encryptedStrings[1] = StringDecoderC.unmask("", (byte) 123, 67);
            encryptedStrings[2] = StringDecoderA.decode("", (byte) 123, 65);
            encryptedStrings[3] = StringDecoderC3.decode("", (byte) 123, 65);
            break;
          case 1:
            encryptedStrings[0] = ConfigTextLookup.unscramble("", (byte) 123, 69);
            encryptedStrings[1] = StringDecoderI.decode("", (byte) 123, 65);
            encryptedStrings[2] = StringDecoderB.restore("", (byte) 123, 70);
            encryptedStrings[3] = StringDecoderC.unwrap("", (byte) 123, 66);
            break;
          case 2:
            encryptedStrings[0] = StringDecoder1.restore("", (byte) 123, 70);
            break;
          case 4:
            encryptedStrings[0] = MethodDescriptorDecoder.unmask("", (byte) 123, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      // The throwable is thrown again unchanged without being wrapped, so a failure here makes
      // class initialization fail.
      throw rethrow(throwable);
    }
  }

  @Override
  public String toString() {
    // In each callSiteN call, the int argument selects the decryption slot and the long argument
    // is the key input to method a.
    return callSite0(offsetInt, seedB ^ seedD) + this.getLabel() + callSite1(seedE, seedF ^ seedG) + this.getDescription() + callSite2(seedH & maskI, seedJ) + this.getPayload() + callSite3(seedK, seedL);
  }

  @Override
  public <T> T resolvePayload() {
    // The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses the
    // result, not here.
    return (T) payload;
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      // Finds a static method of this class by a name built from bytes and a type parsed from a
      // descriptor, adapts it to the requested type with asType and wraps it in a MutableCallSite.
      return new MutableCallSite(caller.findStatic(ObfuscatedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherUtil.restore("", (byte) 56, 70), ObfuscatedStrings.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(ConnectionLimiter.restore("", (byte) 56, 70) + name + StringDecoder6.decode("", (byte) 56, 65) + type.toString(), e);
    }
  }


  /**
   * Memoizes the result of each link attempt, a value or a LinkageError, in five cells: cell 1
   * holds the bootstrap handle and cells 0, 2, 3 and 4 hold the call sites used by callSite0 to
   * callSite3.
   */
  private static final class CallSiteCache {

    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Throws any Throwable, including checked ones, without declaring it; the RuntimeException
     * return type only lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

    /**
     * compareAndSet means the first entry stored wins; a thread that loses a race reads back and
     * uses the winner's entry.
     */
    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
     * CallSite whose target type equals staticArgs[2]; Errors pass through unchanged, and every
     * other throwable becomes BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... staticArgs) {
      try {
        Object result = bsm.invokeWithArguments(staticArgs);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(staticArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap of at least two parameters with Lookup first; its result is passed
     * through an identity handle of class staticArgs[2], which converts it to that type or fails.
     */
    static Object constant(MethodHandle bsm, Object... staticArgs) {
      try {
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bsm.invokeWithArguments(staticArgs));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Keeps an existing LinkageError cause; otherwise it picks the matching Error subtype by
     * exception class, defaults to IncompatibleClassChangeError and chains the original cause, or
     * the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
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
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

  }

  /**
   * Looks up the bootstrap with signature (Lookup, String, MethodType) returning Object and stores
   * the handle, or the lookup failure, in cell 1.
   */
  private static MethodHandle indyBootstrap() {
    Object entry = CallSiteCache.cells.get(1);
    if (entry == null) {
      try {
        entry = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "", indyBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        entry = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError e) {
        entry = CallSiteCache.keep(1, null, e);
      }
    }
    return (MethodHandle) ((CallSiteCache) entry).get();
  }

  private static MethodType indyBootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  /**
   * Only LinkageError is caught, which covers BootstrapMethodError from site, so a failed link is
   * stored and thrown again on every call.
   */
  private static String callSite0(int arg0, long arg1) {
    Object entry = CallSiteCache.cells.get(0);
    if (entry == null) {
      try {
        entry = CallSiteCache.keep(0, CallSiteCache.site(indyBootstrap(), MethodHandles.lookup(), "", indyDecryptType()), null);
      } catch (LinkageError e) {
        entry = CallSiteCache.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which site has already checked against
      // indyDecryptType.
      return (String) ((CallSite) ((CallSiteCache) entry).get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static MethodType indyDecryptType() {
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }

  /**
   * This is the same as callSite0, but it uses cell 2.
   */
  private static String callSite1(int arg0, long arg1) {
    Object entry = CallSiteCache.cells.get(2);
    if (entry == null) {
      try {
        entry = CallSiteCache.keep(2, CallSiteCache.site(indyBootstrap(), MethodHandles.lookup(), "", indyDecryptType()), null);
      } catch (LinkageError e) {
        entry = CallSiteCache.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) ((CallSiteCache) entry).get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * This is the same as callSite0, but it uses cell 3.
   */
  private static String callSite2(int arg0, long arg1) {
    Object entry = CallSiteCache.cells.get(3);
    if (entry == null) {
      try {
        entry = CallSiteCache.keep(3, CallSiteCache.site(indyBootstrap(), MethodHandles.lookup(), "", indyDecryptType()), null);
      } catch (LinkageError e) {
        entry = CallSiteCache.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) ((CallSiteCache) entry).get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * This is the same as callSite0, but it uses cell 4.
   */
  private static String callSite3(int arg0, long arg1) {
    Object entry = CallSiteCache.cells.get(4);
    if (entry == null) {
      try {
        entry = CallSiteCache.keep(4, CallSiteCache.site(indyBootstrap(), MethodHandles.lookup(), "", indyDecryptType()), null);
      } catch (LinkageError e) {
        entry = CallSiteCache.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) ((CallSiteCache) entry).get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Like CallSiteCache.pass, this throws checked throwables without declaring them, for use in the
   * static initializer.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

}
