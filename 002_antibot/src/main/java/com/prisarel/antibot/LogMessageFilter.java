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
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public final class LogMessageFilter implements Filter {

  private static final String[] encryptedStrings;
  private static final int messageIndex = Integer.reverse(0),
    keepReplaced = (0 >>> 98 | 0 << ~98 + 1) & 0xFFFFFFFF,
    rejectOnError = Integer.reverse(0);
  private static long messageKeyLow = Long.reverse(-8214565720323784704L),
    messageKeyHigh = Long.reverse(-7674025510149759664L);
  private static final Object[] emptyArgs;
  private static final int passDefault = Integer.reverse(0),
    lookupIndex = Integer.reverse(Integer.MIN_VALUE),
    ignoreErrors = (65536 >>> 16 | 65536 << -16) & 0xFFFFFFFF,
    decryptedCount = Integer.reverse(1073741824),
    encryptedCount = Integer.reverse(1073741824),
    emptyArgCount = 0 >>> 213 | 0 << ~213 + 1,
    allowDefault = Integer.reverse(Integer.MIN_VALUE),
    rejectDefault = 0 >>> 99 | 0 << ~99 + 1;
  private static int exceptionArgCount = Integer.reverse(0);
  private final Filter delegate;
  private static String[] decodedStrings;
  private static long cipherSeed;
  private static long sessionKeyLow = Long.reverse(-8214565720323784704L);
  private static int passNullRecord = (268435456 >>> 252 | 268435456 << ~252 + 1) & ~0;
  private static long sessionKeyHigh = Long.reverse(-7674025510149759664L);
  private boolean failed;

  // Resolved by name ("a") from the bootstrap method, so the name must stay.
  private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    key ^= 0x71 ^ 0xccb7352f01f1d95dL;
    if (decodedStrings[slot] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoder.decode("", (byte) 89, 70));
      }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < keyBytes.length; ++i) {
        keyBytes[i] = (byte) (key << (i * 8) >>> 56);
      }

      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
    }
    return decodedStrings[slot];
  }

  @Override
  public boolean isLoggable(LogRecord record) {
    if (record == null || record.getMessage() == null || failed) {
      return delegate == null || delegate.isLoggable(record) ? (passNullRecord & 1) != 0 : (passDefault & 1) != 0;
    }
    Object[] parameters = record.getParameters();
    boolean allowed = AppLogger.filters().stream().noneMatch(filter -> {
      try {
        return filter.filter(record.getLoggerName(), record.getMessage(), parameters == null ? emptyArgs : parameters);
      } catch (Throwable t) {
        AppLogger.error(linkedDecrypt(lookupIndex, sessionKeyLow ^ sessionKeyHigh), t, new Object[exceptionArgCount]);
      }
      // A failing filter disables this filter for all later records.
      failed = ignoreErrors != 0;
      return rejectOnError != 0;
    });
    if (allowed) {
      if (delegate != null && !delegate.isLoggable(record)) {
        return (rejectDefault & 1) != 0;
      }
      return (allowDefault & 1) != 0;
    }
    record.setMessage(linkedDecryptAlt(messageIndex, messageKeyLow ^ messageKeyHigh));
    return keepReplaced != 0;
  }

  private static void initStrings() {
    try {
      cipherSeed = 773278215681999273L;
      long key = cipherSeed ^ 0xccb7352f01f1d95dL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < keyBytes.length; ++i) {
        keyBytes[i] = (byte) (key << (i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      int state = 1;
      for (int iteration = 0; iteration < state; ++iteration) {
        switch (iteration) {

          case 0: {

            encryptedStrings[0] = TextDecoder.decode("", (byte) 45, 69);
            encryptedStrings[1] = StringUnscrambler.unscramble("", (byte) 45, 66);
          }
          break;

          case 1: {
            encryptedStrings[0] = StringCodec.decode("", (byte) 45, 65);
            encryptedStrings[1] = StringCodec.unscramble("", (byte) 45, 68);
          }
          break;

          case 2: {
            encryptedStrings[0] = TextUnscrambler.unscramble("", (byte) 45, 67);
          }
          break;
          case 4: {
            encryptedStrings[0] = CharDecoder.decode("", (byte) 45, 70);
          }
          break;

        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String methodName, MethodType expectedType) {
    try {
      MethodHandle target = caller.findStatic(LogMessageFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 17, 69), LogMessageFilter.class.getClassLoader()));
      return new MutableCallSite(target.asType(expectedType));
    } catch (Exception e) {
      throw new RuntimeException(StringCodec.decode("", (byte) 17, 65) + methodName + LiteralDecoder.decode("", (byte) 17, 69) + expectedType.toString(), e);
    }
  }

  static {
    decodedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    initStrings();
    emptyArgs = new Object[emptyArgCount];
  }

  @Generated
  public LogMessageFilter(Filter delegate) {
    this.delegate = delegate;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static String linkedDecrypt(int arg0, long arg1) {
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(LogMessageFilter.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(1, null, error);
      }
    }
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static String linkedDecryptAlt(int arg0, long arg1) {
    CallSiteCache cache = CallSiteCache.cells.get(2);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, parameters);
  }

  private static final class CallSiteCache {

    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
    final LinkageError error;
    final Object value;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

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

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        failure = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(error.getMessage());
      }
      failure.initCause(error.getCause() == null ? error : error.getCause());
      return failure;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
