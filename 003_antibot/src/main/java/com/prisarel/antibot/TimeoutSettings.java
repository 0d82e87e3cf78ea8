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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class TimeoutSettings implements Cloneable {

  static TimeoutSettings prototype;
  private static int decryptedCacheSize = Integer.reverse(1073741824);
  private static int encryptedCount = (134217728 >>> 154 | 134217728 << -154) & ~0;
  private static String[] encryptedStrings, decryptedCache;
  private static long encodedKey;
  private static int intKey1, intKey2;
  private static long longKey1;
  private static long longKey2;
  private static long longKey3;
  private static int defaultMaxRetries;
  String primaryName,
      secondaryName;
  TimeUnit unit;
  int maxRetries;

  static {
    decryptedCache = new String[decryptedCacheSize];
    encryptedStrings = new String[encryptedCount];
    initStrings();
    intKey1 = Integer.reverse(0);
    intKey2 = Integer.reverse(Integer.MIN_VALUE);
    longKey1 = Long.reverse(5758917552220584310L);
    longKey2 = Long.reverse(-5914412681923741322L);
    longKey3 = Long.reverse(-2161727821137838080L);
    defaultMaxRetries = 12288 >>> 108 | 12288 << -108;
    prototype = new TimeoutSettings(linkedString0(intKey1, longKey1), linkedString1(intKey2, longKey2 ^ longKey3), TimeUnit.MILLISECONDS, defaultMaxRetries);
  }

  // Found by its name "a" through bootstrap().
  private static String a(int stringId, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long resolvedKey = keyPart ^ 0x47L ^ 0xFEA208F885E97FB3L;
    if (decryptedCache[stringId] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(StringDecoderC.decrypt("", (byte) 90, 67));
      }

      byte[] keyBuf = new byte[8];
      keyBuf[0] = (byte) (resolvedKey >>> 56);
      for (int idx = 1; idx < 8; idx++) {
        keyBuf[idx] = (byte) (resolvedKey << (idx * 8) >>> 56);
      }
      SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBuf));
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);

      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      byte[] decodedInput = Base64.getDecoder().decode(encryptedStrings[stringId]);
      byte[] plainBytes = cipher.doFinal(decodedInput);

      decryptedCache[stringId] = new String(plainBytes, StandardCharsets.UTF_8);
    }
    return decryptedCache[stringId];
  }

  public static TimeoutSettings copyPrototype() {
    try {
      return (TimeoutSettings) prototype.clone();
    } catch (CloneNotSupportedException exception) {
      throw new RuntimeException(exception);
    }
  }

  private static String linkedString0(int paramInt, long paramLong) {
    int callSiteIndex = 0;
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(callSiteIndex);
    if (linkage == null) {
      try {
        Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(), stringSiteType());
        linkage = CallSiteLinkage.keep(callSiteIndex, callSite, null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(callSiteIndex, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) linkage.get();
      MethodHandle methodHandle = callSite.getTarget();
      String o = (String) methodHandle.invokeExact(paramInt, paramLong);
      return o;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static void initStrings() {
    try {
      encodedKey = 7970662662261692341L;
      long resolvedKey = encodedKey ^ 0xFEA208F885E97FB3L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBuffer = new byte[8];
      keyBuffer[0] = (byte) (resolvedKey >>> 56);
      for (int idx = 1; idx < 8; idx++) {
        keyBuffer[idx] = (byte) (resolvedKey << (idx * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBuffer)), new IvParameterSpec(new byte[8]));
      int loopIndex = 0, loopLimit = 1;
      while (loopIndex < loopLimit) {
        int stringId = loopIndex;
        switch (stringId) {
          case 0: {
            encryptedStrings[0] = ReflectionUtil.decode("", (byte) 61, 68);
            encryptedStrings[1] = StringDecoder3.decode("", (byte) 61, 68);
            break;
          }
          case 1: {
            encryptedStrings[0] = StringDecoderI2.decrypt("", (byte) 61, 67);
            encryptedStrings[1] = StringDecoder6.decrypt("", (byte) 61, 67);
            break;
          }
          case 2: {
            encryptedStrings[0] = StringDecoder1.unscramble("", (byte) 61, 65);
            break;
          }
          case 4: {
            encryptedStrings[0] = AddressFilter.decode("", (byte) 61, 68);
            break;
          }
        }
        loopIndex++;
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T)throwable;
  }

  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      MutableCallSite result = new MutableCallSite(lookup.findStatic(TimeoutSettings.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("", (byte) 98, 68), TimeoutSettings.class.getClassLoader())).asType(type));
      return result;
    } catch (Exception exception) {
      throw new RuntimeException(StringDecoder3.decode("", (byte) 98, 68) + name + StringDecoderA.decipher("", (byte) 98, 69) + type.toString(), exception);
    }
  }

  private static MethodType bootstrapType() {
    Class<?>[] paramTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, paramTypes);
  }

  private static MethodType stringSiteType() {
    Class<?>[] paramTypes = new Class<?>[] {Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, paramTypes);
  }

  private static MethodHandle bootstrapHandle() {
    int callSiteIndex = 1;
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(callSiteIndex);
    if (linkage == null) {
      try {
        MethodType type = bootstrapType();
        MethodHandles.Lookup currentLookup = MethodHandles.lookup();
        MethodHandle target = currentLookup.findStatic(TimeoutSettings.class, new String(), type);
        linkage = CallSiteLinkage.keep(callSiteIndex, target, null);
      } catch (ReflectiveOperationException reflectError) {
        linkage = CallSiteLinkage.keep(callSiteIndex, null, CallSiteLinkage.failure(reflectError));
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(callSiteIndex, null, error);
      }
    }
    MethodHandle target = (MethodHandle) linkage.get();
    return target;
  }

  private static String linkedString1(int paramInt, long paramLong) {
    int callSiteIndex = 2;
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(callSiteIndex);
    if (linkage == null) {
      try {
        Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(), stringSiteType());
        linkage = CallSiteLinkage.keep(callSiteIndex, callSite, null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(callSiteIndex, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) linkage.get();
      MethodHandle methodHandle = callSite.getTarget();
      String o = (String) methodHandle.invokeExact(paramInt, paramLong);
      return o;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object target, LinkageError failure) {
      value = target;
      error = failure;
    }

    static CallSiteLinkage keep(int index, Object target, LinkageError failure) {
      cells.compareAndSet(index, null, new CallSiteLinkage(target, failure));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site = (CallSite) result;
        if (!site.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
        return identity.invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        error = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(failure.getMessage());
      }
      error.initCause(failure.getCause() == null ? failure : failure.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }
}
