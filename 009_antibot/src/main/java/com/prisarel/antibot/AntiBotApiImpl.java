/*
 * Implements the event API so that every subscribe call fails with an
 * UnsupportedOperationException whose message is produced at run time. Each public method passes a
 * slot index and a 64-bit seed to a decryptFor helper. On first use the helper links a
 * MutableCallSite through bootstrapHandle and bootstrap, caches it in CallSiteLinker.cells, and
 * then invokes the target a(int, long). That target builds a DES key spec from the seed, decrypts
 * the Base64 text that the static initializer stored in encryptedStrings, and memoizes the result
 * in decryptedStrings, so initStrings must have run before any message is requested.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotApiImpl implements nAntiBotAPI {

  /**
   * Sizes decryptedStrings: Integer.reverse moves the two top bits to the bottom, giving 3, one
   * cached message for each of the slots 0, 1 and 2.
   */
  private static int decryptedCount = Integer.reverse(-1073741824);
  private static long siteKeyD = Long.reverse(-4736870899075204932L);
  /**
   * Rotates 48 right by 4 bits, because Java masks int shift counts to five bits (36 & 31 = 4 and
   * -36 & 31 = 28), giving 3 entries for encryptedStrings.
   */
  private static int encryptedCount = 48 >>> 36 | 48 << -36;
  private static long siteKeyB = Long.reverse(-2431027889861510980L);
  private static long siteKeyA = Long.reverse(-4736870899075204932L);
  private final AntiBotLauncher source;
  /**
   * Rotating the sign bit left by one gives slot 1 for the unsubscribe message; by the same
   * rotation slotA evaluates to 0 and slotC to 2.
   */
  private static int slotB = -2147483648 >>> 31 | -2147483648 << -31;
  private static long siteKeyC = Long.reverse(6917529027641081856L);
  private static String[] decryptedStrings = new String[decryptedCount];
  private static long cipherSeed;
  private static int slotC = 262144 >>> 209 | 262144 << ~209 + 1;
  private static int slotA = 0 >>> 32 | 0 << -32;
  private static String[] encryptedStrings = new String[encryptedCount];

  /**
   * Always throws, using the slot 0 message decrypted with siteKeyA, so the first call here also
   * triggers the lazy call-site link in cell 0.
   */
  public <T extends Event> void subscribe(Class<T> event, EventHandler<T> handler) {
    throw new UnsupportedOperationException(decryptForSubscribe(slotA, siteKeyA));
  }

  public <T extends Event> void unsubscribe(Class<T> event, EventHandler<T> handler) {
    // The seed for slot 1 is two key fields combined by XOR rather than a single field.
    throw new UnsupportedOperationException(decryptForUnsubscribe(slotB, siteKeyB ^ siteKeyC));
  }

  public AntiBotApiImpl(AntiBotLauncher source) {
    this.source = source;
  }

  public <T extends Event> void subscribeAll(EventHandler<T> handler) {
    // Always throws, with the slot 2 message decrypted with siteKeyD.
    throw new UnsupportedOperationException(decryptForSubscribeAll(slotC, siteKeyD));
  }

  /**
   * Returns the message for index, decrypting it at most once per index: the seed is folded with
   * two constants, its eight bytes become the key, and the text is decrypted with a zero IV. An
   * index of 3 or more throws ArrayIndexOutOfBoundsException, since both arrays hold 3 entries.
   */
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    seed ^= 6;
    seed ^= 0x85a1deec88698536L;
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory skf;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(CipherErrorText.decode("", (byte) 41, 69));
      }

      byte[] keyB = new byte[8];
      keyB[0] = (byte) (seed >>> 56);
      // Shifting left by i*8 and then unsigned right by 56 isolates byte i, so keyB holds the seed
      // most significant byte first.
      for (int i = 1; i < 8; ++i) {
        keyB[i] = (byte) (seed << i * 8 >>> 56);
      }
      // Mode 2 equals Cipher.DECRYPT_MODE.
      cipher.init(2, skf.generateSecret(new DESKeySpec(keyB)),
          new IvParameterSpec(new byte[8]));
      // The Base64 text is decoded, decrypted and read as UTF-8; a wrong key or bad padding
      // surfaces as the checked exceptions declared on the method.
      decryptedStrings[index] = new String(
          cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
          StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * Fills encryptedStrings; because limit is 1, only the case 0 branch runs, and it supplies all
   * three entries.
   */
  private static void initStrings() {
    try {
      cipherSeed = 4403743724027429499L;
      long key = cipherSeed ^ 0x85a1deec88698536L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyB = new byte[8];
      keyB[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyB[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(2, skf.generateSecret(new DESKeySpec(keyB)),
          new IvParameterSpec(new byte[8]));
      int limit = 1;
      for (int index = 0; index < limit; ++index) {
        switch (index) {
          case 0:
            encryptedStrings[0] = SubscribeCipherText.decode("", (byte) 7, 67);
            encryptedStrings[1] = UnsubscribeCipherText.decode("", (byte) 7, 65);
            encryptedStrings[2] = SubscribeAllCipherText.decode("", (byte) 7, 65);
            break;
          case 1:
            encryptedStrings[0] = SubscribeFallbackText.decode("", (byte) 7, 70);
            encryptedStrings[1] = UnsubscribeFallbackText.decode("", (byte) 7, 66);
            encryptedStrings[2] = SubscribeAllFallbackText.decode("", (byte) 7, 65);
            break;
          case 2:
            encryptedStrings[0] = SubscribeReserveText.decode("", (byte) 7, 66);
            break;
          case 4:
            encryptedStrings[0] = SubscribeSpareText.decode("", (byte) 7, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Links a call site to the string decryptor a(int, long).
  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    // Finds the one-letter static method by name and descriptor and adapts it with asType to the
    // requested type; a lookup failure becomes a RuntimeException that names the call site and the
    // type.
    try {
      return new MutableCallSite(caller.findStatic(AntiBotApiImpl.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DecryptDescriptorText.decode("", (byte) 18, 70),
              AntiBotApiImpl.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(BootstrapErrorPrefix.decode("", (byte) 18, 66) + name
          + BootstrapErrorSeparator.decode("", (byte) 18, 70) + type.toString(), e);
    }
  }

  /**
   * The cast to the inferred type T lets a checked Throwable escape without a throws clause; the
   * method never returns, and its RuntimeException return type only lets callers write throw
   * sneakyThrow(t).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * On first use, site() calls the bootstrap handle with this class's lookup, an empty name and
   * the (int, long)String type, and keep stores either the call site or the LinkageError in cell
   * 0. The later invokeExact needs exactly that type, which site() has already checked.
   */
  private static String decryptForSubscribe(int index, long seed) {
    CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(0,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, including the checked cipher exceptions from a,
      // without wrapping them.
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Same steps as decryptForSubscribe, but caches in cell 2, because cell 1 holds the bootstrap
   * handle.
   */
  private static String decryptForUnsubscribe(int index, long seed) {
    CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(2,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Same steps again, using cell 3, the last of the four cells.
   */
  private static String decryptForSubscribeAll(int index, long seed) {
    CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(3,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class,
        new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class[] {int.class, long.class});
  }

  /**
   * Resolves the bootstrap method once and caches it in cell 1; failure converts reflective errors
   * into the matching LinkageError, which is then stored and rethrown on every later call.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(1,
            MethodHandles.lookup().findStatic(AntiBotApiImpl.class,
                new String(new byte[] {}, StandardCharsets.UTF_8),
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Holds one link result, either a value or the LinkageError that replaced it; cells 0, 2 and 3
   * hold call sites and cell 1 holds the bootstrap handle.
   */
  private static final class CallSiteLinker {

    static final AtomicReferenceArray cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Requires bsm to take at least two parameters with a Lookup first, invokes it, and converts
     * the result to the class in args[2] through an identity handle; a non-Error failure is
     * wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }
        if (bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object value = bsm.invokeWithArguments(args);
        Class expect = (Class) args[2];
        MethodHandle value_mh = MethodHandles.identity(expect);
        Object value_cast = value_mh.invoke(value);
        return value_cast;
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }

    /**
     * Rejects a result that is not a CallSite, or one whose target type differs from args[2]; an
     * Error passes through unchanged, while other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object value = bsm.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site = (CallSite) value;
        if (!site.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }

    /**
     * Returns the cause directly if it is already a LinkageError. Otherwise it maps
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
     * counterparts, defaults to IncompatibleClassChangeError, and attaches the original cause.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          error = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(cause.getMessage());
        }
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
        return error;
      }
    }

    /**
     * Publishes only into an empty cell and returns whatever the cell holds, so a thread that
     * loses the race adopts the winner's value or error.
     */
    static CallSiteLinker keep(int index, Object value, LinkageError error) {
      CallSiteLinker linker = new CallSiteLinker(value, error);
      cells.compareAndSet(index, null, linker);
      return (CallSiteLinker) cells.get(index);
    }

    /**
     * A stored error is thrown again on each call, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Unchecked rethrow, the same as sneakyThrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  static {
    // Runs during class initialization, so encryptedStrings is filled before any API method can
    // ask for a message.
    initStrings();
  }
}
