/*
 * Reads one line from a classpath resource and hands it to ResourceDataHolder.parse; the
 * resource's name is stored as encrypted text and decrypted when first needed. The static
 * initializer sizes the string tables and then fills the encrypted slot. loadResourceData gets the
 * name from lookupString, which links a call site once through the nested Linkage cache and then
 * calls it with an index and a key. Method a rebuilds a DES key from its seed, decrypts a Base64
 * entry and caches the text in decodedStrings.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceReader {

  /**
   * Evaluates to 0, because shifting 0 either way gives 0 and & ~0 keeps every bit; it is the
   * table slot passed to lookupString.
   */
  private static int resourceIndex = (0 >>> 250 | 0 << -250) & ~0;
  private static int streamErrorCloseIndex;
  /**
   * loadResourceData XORs this with seedHigh to form the key for lookupString; Long.reverse flips
   * the bit order, so the literal is not the value that gets stored.
   */
  private static long seedLow = Long.reverse(8217956778897551150L);
  private static int nullStreamCloseIndex;
  private static int streamCloseIndex;
  private static int decodedCount;
  private static long keySeed;
  private static long seedHigh = Long.reverse(-2738188573441261568L);
  private static int readerErrorCloseIndex;
  /**
   * Holds Base64 ciphertext at the same indexes as decodedStrings.
   */
  private static String[] encodedStrings;
  private static int encodedCount;
  /**
   * Cache of decrypted text; an entry stays null until a decrypts it.
   */
  private static String[] decodedStrings;
  private static int readerCloseIndex = 0 >>> 213 | 0 << ~213 + 1;

  static {
    // Every close index evaluates to 0, so each singletonList(x).get(index) check in
    // loadResourceData reduces to x != null.
    streamCloseIndex = (0 >>> 188 | 0 << -188) & ~0;
    readerErrorCloseIndex = Integer.reverse(0);
    nullStreamCloseIndex = 0 >>> 0 | 0 << ~0 + 1;
    streamErrorCloseIndex = 0 >>> 62 | 0 << -62;
    // Integer.reverse moves the sign bit of MIN_VALUE down to bit 0, which gives 1.
    decodedCount = Integer.reverse(Integer.MIN_VALUE);
    // 2048 >>> 11 is 1; ~11 + 1 is -11, which Java masks to a shift of 21, and 2048 << 21 is 2^32,
    // which overflows to 0; so 1 | 0 gives 1.
    encodedCount = (2048 >>> 11 | 2048 << ~11 + 1) & ~0;
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    // Runs last because it writes into encodedStrings, which must already exist.
    initStrings();
  }

  private static void initStrings() {
    try {
      keySeed = 8427868340683288654L;
      long seed = keySeed ^ 0xb42bbc2d9f8ae771L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

      // The DES key is the seed's eight bytes, most significant first
      byte[] writeBuffer = new byte[8];
      writeBuffer[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        writeBuffer[i] = (byte) ((seed << i * 8 >>> 56));
      }
      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(writeBuffer)), new IvParameterSpec(new byte[8]));

      // Since count is 1, only case 0 runs, and it fills slot 0.
      int count = 1;
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0:
            encodedStrings[0] = StringDecoderF.F("", (byte) 64, 70);
            break;
          case 1:
            encodedStrings[0] = StringDecoderC.A("", (byte) 64, 65);
            break;
          case 2:
            encodedStrings[0] = StringDecoderK.A("", (byte) 64, 65);
            break;
          case 4:
            encodedStrings[0] = Cipher24.D("", (byte) 64, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // If this escapes the static initializer, a non-Error is wrapped by the JVM in
      // ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }

  /**
   * Builds a MutableCallSite whose target is a static method of this class, with its name and
   * descriptor built at runtime, adapted by asType to the requested type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ResourceReader.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderB.C("", (byte) 67, 67),
              ResourceReader.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Every lookup failure is reported as a RuntimeException that carries the requested name and
      // type and keeps the cause.
      throw new RuntimeException(LinkErrorDecoder.F("", (byte) 67, 70) + name
          + StringDecoderB.E("", (byte) 67, 69) + type.toString(), e);
    }
  }

  // Decrypts the encoded string at the given index once and caches it
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Both constants are fixed, so the key depends only on the caller's seed; a different seed
    // gives a different key.
    long keyValue = seed ^ 0x5bL ^ 0xb42bbc2d9f8ae771L;
    // Once an entry is filled it is returned as is, whatever seed later calls pass.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoderH2.F("", (byte) 86, 70));
      }

      byte[] writeBuffer = new byte[8];
      writeBuffer[0] = (byte) (keyValue >>> 56);
      for (int i = 1; i < 8; i++) {
        writeBuffer[i] = (byte) ((keyValue << i * 8 >>> 56));
      }
      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(writeBuffer)), new IvParameterSpec(new byte[8]));
      // Steps run in order: Base64 decode, then decrypt, then read the bytes as UTF-8.
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  @Nullable
  public static ResourceDataHolder loadResourceData() {
    try {
      // Looks the resource up through the parent of this class's loader, not this loader itself.
      InputStream inputStream = ResourceReader.class.getClassLoader().getParent()
          .getResourceAsStream(lookupString(resourceIndex, seedLow ^ seedHigh));
      // Labeled block: breaking out of it skips the parse path and reaches the null return.
      read: {
        ResourceDataHolder data;
        try {
          if (inputStream == null) {
            break read;
          }
          BufferedReader bufferedReader =
              new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
          try {
            // Only the first line is parsed; on an empty resource readLine gives null, and that
            // null is passed to parse.
            data = ResourceDataHolder.parse(bufferedReader.readLine());
          } catch (Throwable e) {
            // Closes the reader, then rethrows the original failure so it is not lost.
            if (Collections.singletonList(bufferedReader).get(readerErrorCloseIndex) != null) {
              bufferedReader.close();
            }
            throw e;
          }
          // The reader is closed before the stream it wraps.
          if (Collections.singletonList(bufferedReader).get(readerCloseIndex) != null) {
            bufferedReader.close();
          }
        } catch (Throwable e) {
          if (Collections.singletonList(inputStream).get(streamErrorCloseIndex) != null) {
            inputStream.close();
          }
          throw e;
        }
        if (Collections.singletonList(inputStream).get(streamCloseIndex) != null) {
          inputStream.close();
        }
        return data;
      }
      // Here inputStream is null, so the check skips the close.
      if (Collections.singletonList(inputStream).get(nullStreamCloseIndex) != null) {
        inputStream.close();
      }
      return null;
    } catch (IOException e) {
      // An IOException from a close or from reading is wrapped unchecked, as the method declares
      // no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * T is inferred as an unchecked type at the call site, so a checked Throwable passes through
   * undeclared; the return type lets callers write throw rethrow(x).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String lookupString(int index, long key) {
    // Slot 0 holds the linked call site, or the error from linking it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        MethodHandle bootstrap = handle();
        // Calls the handle with a lookup, an empty name and the (int, long) String type, following
        // the argument order of an invokedynamic bootstrap.
        linked = Linkage.keep(0, Linkage.site(bootstrap, MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        // The error is cached as well, so later calls rethrow it instead of linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) String shape, which both the String cast and the
      // argument types supply.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle handle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Slot 1 caches the handle; its type matches the Lookup, String, MethodType signature of
        // bootstrap.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ResourceReader.class, "", lookupType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective exceptions are converted to the LinkageError that linking would raise.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType lookupType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, params);
  }

  private static MethodType decodeType() {
    Class<?>[] params = {int.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  /**
   * Single-assignment holder for either a linked value or the error from linking it, kept per slot
   * in cells.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet lets the first thread's result win, and every thread returns the stored
      // holder, so racing callers all see the same value.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }

    static Object site(MethodHandle impl, Object... args) {
      try {
        Object callSite = impl.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType; a target of any other type is rejected.
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle impl, Object... args) {
      try {
        // Requires a Lookup as the first parameter and at least two parameters before invoking.
        if (impl.type().parameterCount() < 2 || impl.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> type = (Class<?>) args[2];
        MethodHandle constant =
            MethodHandles.identity(type);
        // identity(type) with the generic invoke casts the result to the Class in args[2], so a
        // wrong-typed value fails here.
        return constant.invoke(impl.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned unchanged.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        failure = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original exception's own cause when present, and the exception itself
      // otherwise.
      failure.initCause(e.getCause() == null ? e : e.getCause());
      return failure;
    }
  }
}
