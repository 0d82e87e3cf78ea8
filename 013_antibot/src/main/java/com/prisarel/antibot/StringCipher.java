/*
 * Keeps a four-entry table of encrypted strings and decrypts an entry on demand, caching the
 * plaintext per index. The public Base64 helpers use it only to build their error messages. Each
 * linkSite method links a MutableCallSite once through bootstrap, whose target is the decrypting
 * method, and Linkage stores each link outcome or error in its own atomic cell. The static
 * initializer must fill encryptedStrings before any lookup runs.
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

public final class StringCipher {
  /**
   * Integer.reverse(0xC0000000) is 3. This value and stringFlags (2), nameIndex (1) and zeroSalt
   * (0) are the table indexes that the Base64 helpers pass.
   */
  private static final int mask = Integer.reverse(0xC0000000);
  private static final long seedKey = 7807774490381027280L;
  /**
   * Integer.reverse(0x20000000) is 4, the length of encryptedStrings.
   */
  private static final int counterN = Integer.reverse(0x20000000);
  private static final int zeroSalt = Integer.reverse(0x0);
  private static final int nameIndex = Integer.reverse(0x80000000);
  private static final long keyLow = Long.reverse(856002341190720054L);
  private static final long keyHigh = Long.reverse(856002341190720054L);
  private static final long saltKey = Long.reverse(-4035225266123964416L);
  private static final long lastKey = Long.reverse(-4035225266123964416L);
  private static final long reverseKey = Long.reverse(-4035225266123964416L);
  private static final long xorKey = Long.reverse(856002341190720054L);
  private static final long fixedKey = Long.reverse(-4332144429540091338L);
  /**
   * Java takes int shift counts mod 32, so this is 0x40000000 >>> 29 | 0x40000000 << 3, which is 2
   * | 0, giving 2.
   */
  private static final int stringFlags = 0x40000000 >>> 93 | 0x40000000 << ~93 + 1;
  /**
   * In the same way, 0x100000 >>> 18 | 0x100000 << 14 is 4 | 0, so the plaintext cache has one
   * slot per table entry.
   */
  private static final int cacheSize = 0x100000 >>> 50 | 0x100000 << ~50 + 1;
  /**
   * The plaintext cache is indexed like encryptedStrings; a null slot means that entry has not
   * been decrypted yet.
   */
  private static final String[] emptyChain = new String[cacheSize];
  private static final String[] encryptedStrings = new String[counterN];

  static {
    initStringTable();
  }

  /**
   * Runs from the static initializer so the table is filled before the decrypting method reads it.
   * Any failure is rethrown unchanged, which fails class initialization.
   */
  private static void initStringTable() {
    long decryptKey = seedKey ^ 0xB56097A35DA53954L;
    try {
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Splits the long into eight key bytes, most significant first. Step s shifts left by 8s and
      // keeps the top byte, so step 1 takes bits 55 to 48.
      keyBytes[0] = (byte) (decryptKey >>> 56);
      for (int step = 1; step < 8; step++) {
        keyBytes[step] = (byte) (decryptKey << (step * 8) >>> 56);
      }
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), iv);
      // With decodedCount at 1 the loop runs only for i = 0, so case 0 alone assigns the four
      // entries.
      int decodedCount = 1;
      for (int i = 0; i < decodedCount; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = LinkTexts.reveal("", (byte) 18, 66);
            encryptedStrings[1] = TableTexts.retrieve("", (byte) 18, 70);
            encryptedStrings[2] = EntryTexts.restore("", (byte) 18, 67);
            encryptedStrings[3] = SlotTexts.reveal("", (byte) 18, 66);
            break;
          case 1:
            encryptedStrings[0] = LinkTexts.resolve("", (byte) 18, 69);
            encryptedStrings[1] = CipherTexts.retrieve("", (byte) 18, 70);
            encryptedStrings[2] = RowTexts.resolve("", (byte) 18, 69);
            encryptedStrings[3] = CellTexts.resolve("", (byte) 18, 69);
            break;
          case 2:
            encryptedStrings[0] = FallbackTexts.resolve("", (byte) 18, 69);
            break;
          case 4:
            encryptedStrings[0] = ReserveTexts.recover("", (byte) 18, 68);
            break;
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  // Keeps its short name: the bootstrap method resolves it reflectively by name.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's key with two fixed constants. Only the first call for an index decrypts;
    // later calls return the cached text whatever key they pass.
    long decryptKey = key ^ 0x13L ^ 0xB56097A35DA53954L;
    if (StringCipher.emptyChain[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        // A missing cipher or key factory surfaces as an unchecked exception.
        throw new RuntimeException(CipherTexts.restore("", (byte) 85, 67));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (decryptKey >>> 56);
      for (int step = 1; step < 8; step++) {
        keyBytes[step] = (byte) (decryptKey << (step * 8) >>> 56);
      }
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), iv);
      // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8 before caching
      // it.
      StringCipher.emptyChain[index] = new String(cipher.doFinal(Base64.getDecoder().decode(StringCipher.encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return StringCipher.emptyChain[index];
  }

  /**
   * Looks up a static handle with the bootstrapType signature and keeps it, or the LinkageError
   * from the lookup, in cell 1. Every later call therefore reuses the first outcome.
   */
  private static MethodHandle linkHandle() {
    Linkage cachedValue = Linkage.cells.get(1);
    if (cachedValue == null) {
      try {
        cachedValue = Linkage.keep(1, MethodHandles.lookup().findStatic(StringCipher.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        cachedValue = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        cachedValue = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) cachedValue.get();
  }

  /**
   * A null text is rejected with an IllegalArgumentException whose message is table entry 2.
   * Otherwise the UTF-8 bytes are encoded through encodeBase64.
   */
  public static String encodeUtf8Base64(String text) {
    if (text == null) {
      throw new IllegalArgumentException(StringCipher.linkSite0(StringCipher.stringFlags, StringCipher.keyHigh ^ StringCipher.saltKey));
    }
    return StringCipher.encodeBase64(text.getBytes(StandardCharsets.UTF_8));
  }

  public static byte[] decodeBase64(byte[] data) {
    try {
      return Base64.getDecoder().decode(data);
    } catch (Exception exception) {
      // Base64.Decoder throws IllegalArgumentException on malformed input. This wraps it with
      // table entry 1 as the message and the original as the cause.
      throw new RuntimeException(linkSite1(nameIndex, fixedKey), exception);
    }
  }

  public static String decodeBase64String(String encoded) {
    if (encoded == null) {
      // The message comes from table entry 0. The decoding itself, and its failure handling, is
      // done by decodeBase64.
      throw new IllegalArgumentException(linkSite2(StringCipher.zeroSalt, StringCipher.xorKey ^ StringCipher.reverseKey));
    }
    return new String(StringCipher.decodeBase64(encoded.getBytes(StandardCharsets.UTF_8)));
  }

  public static String encodeBase64(byte[] data) {
    if (data == null) {
      // The message comes from table entry 3.
      throw new IllegalArgumentException(linkSite3(StringCipher.mask, StringCipher.keyLow ^ StringCipher.lastKey));
    }
    return new String(Base64.getEncoder().encode(data));
  }

  /**
   * T is inferred as RuntimeException at the call site, so checked throwables leave undeclared and
   * unwrapped. The return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * (Lookup, String, MethodType) returning Object is the bootstrap shape that Linkage.site invokes
   * with its three arguments.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  /**
   * (int, long) returning String; invokeExact in the linkSite methods only succeeds against
   * exactly this type.
   */
  private static MethodType decryptType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  /**
   * Finds the decrypting method by name and descriptor, adapts it to the requested type with
   * asType and wraps it in a MutableCallSite. Any failure becomes a RuntimeException naming the
   * requested name and type.
   */
  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      MethodHandle handle = caller.findStatic(StringCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.resolve("", (byte) 123, 69), StringCipher.class.getClassLoader()));
      return new MutableCallSite(handle.asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(LinkTexts.retrieve("", (byte) 123, 70) + name + MessageTexts.resolve("", (byte) 123, 69) + type.toString(), exception);
    }
  }

  /**
   * Links its call site once through cell 0, then invokes the target with the index and key. The
   * cast to String and the int and long arguments must match decryptType for invokeExact, and
   * thrown errors pass through unwrapped.
   */
  private static String linkSite0(int index, long key) {
    Linkage cachedValue = Linkage.cells.get(0);
    if (cachedValue == null) {
      try {
        cachedValue = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cachedValue = Linkage.keep(0, null, error);
      }
    }
    CallSite linkedSite = (CallSite) cachedValue.get();
    try {
      return (String) linkedSite.getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Works like linkSite0 but uses cell 2. Each site has its own cell, so one site's link failure
   * leaves the others untouched.
   */
  private static String linkSite1(int index, long key) {
    Linkage cachedValue = Linkage.cells.get(2);
    if (cachedValue == null) {
      try {
        cachedValue = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cachedValue = Linkage.keep(2, null, error);
      }
    }
    CallSite linkedSite = (CallSite) cachedValue.get();
    try {
      return (String) linkedSite.getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Works like linkSite0 but uses cell 3.
   */
  private static String linkSite2(int index, long key) {
    Linkage cachedValue = Linkage.cells.get(3);
    if (cachedValue == null) {
      try {
        cachedValue = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cachedValue = Linkage.keep(3, null, error);
      }
    }
    CallSite linkedSite = (CallSite) cachedValue.get();
    try {
      return (String) linkedSite.getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Works like linkSite0 but uses cell 4.
   */
  private static String linkSite3(int index, long key) {
    Linkage cachedValue = Linkage.cells.get(4);
    if (cachedValue == null) {
      try {
        cachedValue = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cachedValue = Linkage.keep(4, null, error);
      }
    }
    CallSite linkedSite = (CallSite) cachedValue.get();
    try {
      return (String) linkedSite.getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Holds one link outcome: either a value or the LinkageError that replaced it.
   */
  private static final class Linkage {
    /**
     * Cells 0, 2, 3 and 4 hold the four call sites, and cell 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first of several racing threads store a result. Every caller
     * then returns whatever the cell holds, so all threads see the same outcome.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on each call, so a failed link keeps failing the same way
     * instead of being retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Invokes the bootstrap handle with lookup, name and type. It requires a CallSite whose target
     * type equals the requested MethodType (args[2]). Errors pass through, and any other throwable
     * becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      Object result;
      try {
        result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site = (CallSite) result;
        if (!site.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
      return result;
    }

    /**
     * Requires at least two parameters with a Lookup first, then invokes the handle.
     * MethodHandles.identity over the class in args[2] converts the result to that type, unboxing
     * or casting as invoke allows.
     */
    static Object constant(MethodHandle handle, Object... args) {
      Object constant;
      try {
        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        constant = handle.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Turns a reflective exception into the matching LinkageError: IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError, otherwise IncompatibleClassChangeError. A cause that
     * is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * Rethrows any throwable without wrapping, in the same way as rethrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

}
