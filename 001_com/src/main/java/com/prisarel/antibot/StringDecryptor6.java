package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StringDecryptor6 implements Packet {
  private static int keyTableSize;
  private static long keyMask;
  private static long keySeed;
  private static long keyMix;
  private static int siteIndex;
  private static int cacheCapacity;
  private static String[] decryptedCache;
  private static String[] encryptedStrings;

  static {
    cacheCapacity = 512 >>> 233 | 512 << ~233 + 1 & ~0;
    keyTableSize = Integer.reverse(-2147483648);
    siteIndex = 0 >>> 216 | 0 << ~216 + 1;
    keyMask = Long.reverse(2305843009213693952L);
    keyMix = Long.reverse(-502154735959618294L);
    decryptedCache = new String[cacheCapacity];
    encryptedStrings = new String[keyTableSize];
    initTables();
  }

  @Override
  public void encode(ByteBuf buf, EncodingContext ctx) {}

  /** Decrypts and caches a string; looked up by the name "a" in {@link #bootstrapSite}. */
  private static java.lang.String a(int idx, long keyBase)
      throws java.security.InvalidAlgorithmParameterException,
          java.security.InvalidKeyException,
          java.security.spec.InvalidKeySpecException,
          javax.crypto.IllegalBlockSizeException,
          javax.crypto.BadPaddingException {
    long key = keyBase ^ 4L ^ 0x64671a1c0a28d756L;
    if (decryptedCache[idx] == null) {
      javax.crypto.Cipher cipher;
      javax.crypto.SecretKeyFactory factory;
      try {
        cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory =
            javax.crypto.SecretKeyFactory.getInstance(
                new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecrypterC.decode("", (byte) 101, 69));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(
          2,
          factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
          new javax.crypto.spec.IvParameterSpec(new byte[8]));
      decryptedCache[idx] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])),
              StandardCharsets.UTF_8);
    }
    return decryptedCache[idx];
  }

  /** Bootstrap that links a call site to the string decryption method. */
  private static java.lang.Object bootstrapSite(
      java.lang.invoke.MethodHandles.Lookup caller,
      java.lang.String invokedName,
      java.lang.invoke.MethodType invokedType) {
    try {
      return new java.lang.invoke.MutableCallSite(
          caller
              .findStatic(
                  StringDecryptor6.class,
                  new String(new byte[] {'a'}, StandardCharsets.UTF_8),
                  java.lang.invoke.MethodType.fromMethodDescriptorString(
                      MessageBundleEight.decode("", (byte) 8, 65),
                      StringDecryptor6.class.getClassLoader()))
              .asType(invokedType));
    } catch (Exception e) {
      throw new RuntimeException(
          StringDecoderAlpha.decode("", (byte) 8, 65)
              + invokedName
              + EncodedTextO.decode("", (byte) 8, 66)
              + invokedType.toString(),
          e);
    }
  }

  @Override
  public PacketType getType() {
    return PacketType.EMPTY;
  }

  @Override
  public String toString() {
    return /* invoke-dynamic */ invokeSite(siteIndex, keyMix ^ keyMask);
  }

  private static void initTables() {
    try {
      long key;
      keySeed = 5815021478566944927L;
      key = keySeed ^ 0x64671a1c0a28d756L;
      javax.crypto.Cipher cipher =
          javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      javax.crypto.SecretKeyFactory factory =
          javax.crypto.SecretKeyFactory.getInstance(
              new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(
          2,
          factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
          new javax.crypto.spec.IvParameterSpec(new byte[8]));
      for (int i = 0, bound = 1; i < bound; ++i) {
        switch (i) {
          case 0:
            encryptedStrings[0] = ButtonText.decode("", (byte) 65, 66);
            break;
          case 1:
            encryptedStrings[0] = StringDecoderAlpha.decrypt("", (byte) 65, 69);
            break;
          case 2:
            encryptedStrings[0] = MessageBundleFour.decode("", (byte) 65, 65);
            break;
          case 4:
            encryptedStrings[0] = MessageBundleSeven.decode("", (byte) 65, 70);
            break;
          default:
            // intentionally blank
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static java.lang.String invokeSite(int p0, long p1) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(0);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(
                    resolveHandle(), MethodHandles.lookup(), "", decryptType()),
                null);
      } catch (LinkageError e) {
        link = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle resolveHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(1);
    if (link == null) {
      try {
        link =
            CallSiteLinkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(StringDecryptor6.class, "", bootstrapType()),
                null);
      } catch (java.lang.ReflectiveOperationException e) {
        link = CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        link = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, params);
  }

  private static java.lang.invoke.MethodType decryptType() {
    Class<?>[] params = {int.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells =
        new AtomicReferenceArray<CallSiteLinkage>(2);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError e) {
      this.value = value;
      this.error = e;
    }

    static CallSiteLinkage keep(int idx, Object value, LinkageError e) {
      cells.compareAndSet(idx, null, new CallSiteLinkage(value, e));
      return cells.get(idx);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
      try {
        Object result = bsm.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!(((CallSite) result).getTarget().type().equals(args[2])))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2
            || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(java.lang.ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError)
        return (LinkageError) failure.getCause();
      LinkageError e = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException)
        e = new IllegalAccessError(failure.getMessage());
      if (failure instanceof java.lang.NoSuchMethodException)
        e = new NoSuchMethodError(failure.getMessage());
      if (failure instanceof java.lang.NoSuchFieldException)
        e = new NoSuchFieldError(failure.getMessage());
      e.initCause(failure.getCause() == null ? failure : failure.getCause());
      return e;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
