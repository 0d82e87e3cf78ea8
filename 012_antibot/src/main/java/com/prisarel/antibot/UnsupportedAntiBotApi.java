/*
 * Implements the anti-bot API so that subscribe, unsubscribe and removeHandler each end by
 * throwing UnsupportedOperationException, with a message fetched through one of three decrypt
 * sites. Each site lazily links a MutableCallSite by invoking a handle of bootstrapType, which is
 * itself looked up lazily. It then invokes the call site's target, typed (int, long) to String
 * like the method a, with an array index and a long. The method a turns the long into an
 * eight-byte DES key, decrypts the Base64 text at that index of encryptedStrings and caches the
 * plain text in decryptedStrings. The static initializer sizes both arrays and fills
 * encryptedStrings, so it must finish before any decrypt site runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UnsupportedAntiBotApi implements nAntiBotAPI {

  private final AntiBotPlugin delegate;

  @Override
  public <T extends Event> void subscribe(Class<T> eventClass, EventHandler<T> listener) {
    // mask is -1, so 0 & mask is 0 and this call asks for slot 0 of the string arrays.
    throw new UnsupportedOperationException(decryptSite0(0 & mask, seed));
  }

  @Override
  public <T extends Event> void unsubscribe(
      Class<T> eventClass,
      EventHandler<T> listener
  ) {
    // offset works out to 1 in the static initializer, so this call asks for slot 1.
    throw new UnsupportedOperationException(decryptSite1(offset, seedB ^ keyMask));
  }

  @Override
  public <T extends Event> void removeHandler(EventHandler<T> listener) {
    // shiftHint works out to 2, so this call asks for slot 2, with seedC as the key input.
    throw new UnsupportedOperationException(decryptSite2(shiftHint, seedC));

  }

  /**
   * Assigned in the static initializer below; seed and seedC are reversed from the same literal,
   * so they hold equal values.
   */
  private static final long seed;

  private static final long keyMask;

  private static final long seedB;

  private static final long seedC;

  private static final long keyBits;

  private static final int mask;

  private static final int offset;

  private static final int shiftHint;

  private static final int cacheSize;

  private static final int encryptedCount;

  private static final String[] decryptedStrings;

  private static final String[] encryptedStrings;

  static {
    // Every constant is assigned before the arrays are sized and before initEncryptedStrings reads
    // keyBits.
    seed = Long.reverse(1765077355607080197L);
    keyMask = Long.reverse(1441151880758558720L);
    seedB = Long.reverse(900386227151944965L);
    seedC = Long.reverse(1765077355607080197L);
    keyBits = -6864101064685421008L;
    mask = Integer.reverse(-1);
    // Shifts on an int use only the low five bits of the count, so 157 acts as 29 and -157 as 3.
    // That gives 2^29 >>> 29 = 1, while 2^29 << 3 overflows to 0, so offset is 1.
    offset = (536870912 >>> 157) | (536870912 << -157);
    // 232 acts as 8 and -232 as 24. That gives 512 >>> 8 = 2, while 512 << 24 overflows to 0, so
    // shiftHint is 2.
    shiftHint = (512 >>> 232) | (512 << -232);
    // 393216 is 3 * 2^17. 177 acts as 17 and -177 as 15, so the value is 3 | 0 = 3.
    cacheSize = (393216 >>> 177) | (393216 << -177);
    // Reversing the bits of 0xC0000000 gives 3, so both arrays hold three entries, one for each
    // decrypt site.
    encryptedCount = Integer.reverse(-1073741824);
    decryptedStrings = new String[cacheSize];
    encryptedStrings = new String[encryptedCount];
    initEncryptedStrings();
  }

  private static void initEncryptedStrings() {
    try {
      // Uses the same XOR constant as a, applied to keyBits.
      long baseKey = keyBits ^ 0x4a4d0a3bf13e58edL;
      Cipher cipher = Cipher.getInstance(
          new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory
          .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] key = new byte[8];
      // DES key: the eight bytes of baseKey, most significant first
      key[0] = (byte) (baseKey >>> 56);
      // Each pass moves byte number shift to the top and then down to the low eight bits. For
      // example, shift 1 yields bits 55 to 48 of baseKey.
      for (int shift = 1; shift < 8; shift++) {
        key[shift] = (byte) ((baseKey << (shift * 8)) >>> 56);
      }

      SecretKey desKey = factory.generateSecret(new DESKeySpec(key));
      // An all-zero eight-byte IV is used here and in a, so decryption depends only on the key.
      cipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
      // c is 1, so the body runs once with i = 0 and case 0 fills slots 0 to 2.
      for (int i = 0, c = 1; i < c; i++) {
        switch (i) {
          case 0: {
            encryptedStrings[0] = StringDecoderA.decode("", (byte) 34, 66) ;
            encryptedStrings[1] = StringDecryptorF.decode("", (byte) 34, 68) ;
            encryptedStrings[2] = StringDecoderB3.decode("", (byte) 34, 65) ;
            break;
          }
          case 1: {
            encryptedStrings[0] = StringDecoder2.decode("", (byte) 34, 65) ;
            encryptedStrings[1] = StringDecoderG.decode("", (byte) 34, 69) ;
            encryptedStrings[2] = StringDecoderC2.decode("", (byte) 34, 68) ;
            break;
          }
          case 2: {
            encryptedStrings[0] = ByteStringDecoder.decode("", (byte) 34, 65) ;
            break;
          }
          case 4: {
            encryptedStrings[0] = ByteStringDecoder.decodeAlternate("", (byte) 34, 70) ;
            break;
          }
        }
      }
    }
    catch(Throwable thrown) {
      // Rethrows the original throwable unchanged, checked or not, without wrapping it.
      throw sneakyThrow(thrown);
    }
  }

  // looked up by name from the bootstrap method
  private static String a(int index, long bits) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's long with 40 and a fixed constant before it becomes key material.
    bits = (bits ^ 40L) ^ 0x4a4d0a3bf13e58edL;
    // The cache check means each slot is decrypted at most once. Two threads racing here may both
    // decrypt, but they store the same text.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {},
            StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {},
            StandardCharsets.UTF_8));
      }
      catch(Exception ignored) {
        // Any failure to obtain the cipher or the key factory becomes an unchecked
        // RuntimeException.
        throw new RuntimeException(DescriptorDecoder2.decode("", (byte) 27, 68) );
      }
      byte[] key = new byte[8];
      // DES key: the eight bytes of bits, most significant first
      key[0] = (byte) (bits >>> 56);
      for (int shift = 1; shift < 8; shift++) {
        key[shift] = (byte) ((bits << (shift * 8)) >>> 56);
      }

      SecretKey desKey = factory.generateSecret(new DESKeySpec(key));
      cipher.init(Cipher.DECRYPT_MODE,
          desKey, new IvParameterSpec(new byte[8]));
      // The slot is Base64-decoded, decrypted with doFinal and read back as UTF-8. A bad key or
      // bad padding throws one of the declared checked exceptions.
      decryptedStrings[index] = new String(
          cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
          StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * The unchecked cast to T means callers need no throws clause. The RuntimeException return type
   * lets callers write throw sneakyThrow(x).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Builds a MutableCallSite whose target is a static method of this class found by name and
   * descriptor, adapted with asType to the requested dynType.
   */
  private static Object bootstrap(MethodHandles.Lookup caller, String dynName, MethodType dynType) {
    try {
      return new MutableCallSite(caller.findStatic(UnsupportedAntiBotApi.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType
          .fromMethodDescriptorString(DescriptorDecryptor.decode("",
              (byte) 91, 66) ,
              UnsupportedAntiBotApi.class.getClassLoader())).asType(dynType));
    }
    catch(Exception ex) {
      // Reports the failing name and type in the message and keeps the lookup exception as the
      // cause.
      throw new RuntimeException(StringDecoderG.decode("", (byte) 91, 69) + dynName +
          StringDecoderA2.decode("", (byte) 91, 69) + dynType.toString(), ex);
    }
  }

  private static String decryptSite0(int index, long bits) {
    // Cell 0 caches this site. A LinkageError met while linking is cached too, so every later call
    // rethrows the same error instead of relinking.
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(0,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                "", decryptType()), null);
      }
      catch(LinkageError ex) {
        cell = CallSiteCell.keep(0, null, ex);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String shape; CallSiteCell.site has already
      // checked that the target has decryptType.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index,
          bits);
    }
    catch(Throwable ex1) {
      throw CallSiteCell.pass(ex1);
    }
  }

  private static String decryptSite1(int index, long bits) {
    // Same scheme as decryptSite0, but cached in cell 2 because cell 1 holds the bootstrap handle.
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(2,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                "", decryptType()), null);
      }
      catch(LinkageError ex) {
        cell = CallSiteCell.keep(2, null, ex);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index,
          bits);
    }
    catch(Throwable ex1) {
      throw CallSiteCell.pass(ex1);
    }
  }

  private static String decryptSite2(int index, long bits) {
    // Same scheme again, cached in cell 3.
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(3,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                "", decryptType()), null);
      }
      catch(LinkageError ex) {
        cell = CallSiteCell.keep(3, null, ex);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index,
          bits);
    }
    catch(Throwable ex1) {
      throw CallSiteCell.pass(ex1);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle that the three decrypt sites pass to CallSiteCell.site.
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(1,
            MethodHandles.lookup().findStatic(UnsupportedAntiBotApi.class,
                "", bootstrapType()), null);
      }
      catch(ReflectiveOperationException ex) {
        // A reflective failure is first turned into the matching LinkageError, so get() can
        // rethrow it later without a checked exception.
        cell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
      }
      catch(LinkageError ex1) {
        cell = CallSiteCell.keep(1, null, ex1);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType decryptType() {
    Class<?>[] params = {int.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, params);
  }

  // lazily linked call sites and handles, one cell each
  private static final class CallSiteCell {
    /**
     * Four slots: 0, 2 and 3 hold the decrypt call sites, and 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);

    final Object value;

    final LinkageError error;

    CallSiteCell(Object objSite, LinkageError ex) {
      this.value = objSite;
      this.error = ex;
    }

    static CallSiteCell keep(int cell, Object objSite, LinkageError ex) {
      // compareAndSet lets only the first cell stored for a slot stick. A thread that loses the
      // race gets the winner's cell back, so all callers share one site or one error.
      cells.compareAndSet(cell, null, new CallSiteCell(objSite, ex));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // A stored linkage failure is thrown again on every access.
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object objArg = bootstrap.invokeWithArguments(args);
        if (!(objArg instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the MethodType passed by the decrypt sites. A CallSite whose target has any
        // other type is refused with WrongMethodTypeException.
        if (!((CallSite) objArg).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return objArg;
      }
      catch(Error err) {
        // Errors such as a LinkageError pass through unchanged, and every other throwable is
        // wrapped in BootstrapMethodError.
        throw err;
      }
      catch(Throwable ex1) {
        throw new BootstrapMethodError(ex1);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Refuses a bootstrap handle that has fewer than two parameters or that does not take a
        // Lookup first.
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the result through identity on the class in args[2] casts it to that class, so a
        // value of the wrong type fails there.
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      }
      catch(Error err) {
        throw err;
      }
      catch(Throwable ex1) {
        throw new BootstrapMethodError(ex1);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // An existing LinkageError cause is returned as is.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      // Defaults to IncompatibleClassChangeError; the checks below swap in the closer error for
      // access, method and field failures.
      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        err = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(ex.getMessage());
      }
      err.initCause((ex.getCause() == null ? ex : ex.getCause()));
      return err;
    }

    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      // Same unchecked-cast rethrow as sneakyThrow, used so that invokeExact's Throwable needs no
      // throws clause.
      throw (T) ex;
    }
  }
}
