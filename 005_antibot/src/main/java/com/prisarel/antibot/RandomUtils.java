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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomUtils {
  private static int cacheSize;
  private static final SecureRandom secureRandom = new SecureRandom();
  private static long keyH;
  private static long keyE;
  private static String[] decodedStrings;
  private static int zeroValue = Integer.reverse(0);
  private static long cipherKey;
  private static int ifEqualCode = Integer.reverse(0);
  private static long limitKey;
  private static long keyD = Long.reverse(8348389288891728620L);
  private static long keyG;
  private static String[] encodedStrings;
  private static int limitCode;
  private static int zeroStart;
  private static int negativeCode;
  private static final Random random = new Random();
  private static int encodedLength;

  static {
    initStatics();
  }

  public static Random random() {
    return random;
  }

  public static int randomInt(int maxRandom) {
    return maxRandom == 0 ? zeroValue : random.nextInt(maxRandom);
  }

  // Looked up by name ("a") from the call site bootstrap.
  private static String a(int decryptClassIndex, long stringKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = stringKey ^ 0x69L ^ 0x548f0165880445e1L;
    if (decodedStrings[decryptClassIndex] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoder4.decode("", (byte) 121, 66));
      }
      byte[] keyData = new byte[8];
      keyData[0] = (byte) (key >>> 7 * 8);
      for (int i = 1; i < 8; ++i) {
        keyData[i] = (byte) (key << i * 8 >>> 7 * 8);
      }
      DESKeySpec dESKeySpec = new DESKeySpec(keyData);
      SecretKey secretKey = keyFactory.generateSecret(dESKeySpec);
      IvParameterSpec iV = new IvParameterSpec(new byte[8]);
      cipher.init(2, secretKey, iV);
      decodedStrings[decryptClassIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[decryptClassIndex])), StandardCharsets.UTF_8);
    }
    return decodedStrings[decryptClassIndex];
  }

  public static int randomBetween(int min, int max) {
    if (min == max) {
      throw new IllegalArgumentException(messageSite0(ifEqualCode, keyD ^ keyE));
    }
    if (min < 0) {
      throw new IllegalArgumentException(messageSite1(negativeCode, keyG ^ keyH));
    }
    if (max <= 0) {
      throw new IllegalArgumentException(messageSite2(limitCode, limitKey));
    }
    if (min > max) {
      int temp = min;
      min = max;
      max = temp;
    }
    return min + RandomUtils.randomInt(max - min);
  }

  public static String randomString(char[] chars, int length) {
    StringBuilder builder = new StringBuilder();
    int index = zeroStart;
    while (index < length) {
      builder.append(chars[secureRandom.nextInt(chars.length)]);
      ++index;
    }
    return builder.toString();
  }

  private static void initStrings() {
    try {
      cipherKey = 3981895489560173518L;
      long key = cipherKey ^ 0x548f0165880445e1L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyData = new byte[8];
      keyData[0] = (byte) (key >>> 7 * 8);
      int i = 1;
      while (i < 8) {
        keyData[i] = (byte) (key << i * 8 >>> 7 * 8);
        ++i;
      }
      DESKeySpec dESKeySpec = new DESKeySpec(keyData);
      SecretKey secretKey = keyFactory.generateSecret(dESKeySpec);
      IvParameterSpec iV = new IvParameterSpec(new byte[8]);
      cipher.init(2, secretKey, iV);
      int count = 1;
      for (int index = 0; index < count; index++) {
        switch (index) {
          case 0: {
            encodedStrings[0] = MessageDecoder8.decode("", (byte) 103, 68);
            encodedStrings[1] = StringDecoder15.decodeE("", (byte) 103, 69);
            encodedStrings[2] = Base64Decoder.decode("", (byte) 103, 70);
            break;
          }
          case 1: {
            encodedStrings[0] = StringDecoder15.decodeF("", (byte) 103, 70);
            encodedStrings[1] = StringDecoderC.decode("", (byte) 103, 68);
            encodedStrings[2] = ErrorMessages.decode("", (byte) 103, 65);
            break;
          }
          case 2: {
            encodedStrings[0] = StringDecryptor2.decode("", (byte) 103, 70);
            break;
          }
          case 4: {
            encodedStrings[0] = StringDecoder26.decode("", (byte) 103, 66);
            break;
          }
          default: {
            break;
          }
        }
      }
    } catch (Throwable throwable) {
      throw RandomUtils.rethrow(throwable);
    }
  }

  public static String randomString(String charString, int length) {
    return RandomUtils.randomString(charString.toCharArray(), length);
  }

  public static String randomString(CharSource charSource, int length) {
    return RandomUtils.randomString(charSource.chars, length);
  }

  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String callSite, MethodType type) {
    try {
      MutableCallSite site = new MutableCallSite(lookup.findStatic(RandomUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decode("", (byte) 12, 65), RandomUtils.class.getClassLoader())).asType(type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException(MessageDecoder.decode("", (byte) 12, 70) + callSite + StringDecoder15.decodeA("", (byte) 12, 65) + type.toString(), e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static String messageSite0(int n0, long n1) {
    CallSiteLinkage l = CallSiteLinkage.cells.get(0);
    if (l == null) {
      try {
        l = CallSiteLinkage.keep(0, CallSiteLinkage.site(RandomUtils.bootstrapHandle(), MethodHandles.lookup(), "", RandomUtils.messageType()), null);
      } catch (LinkageError e) {
        l = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(n0, n1);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage l = CallSiteLinkage.cells.get(1);
    if (l == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle h = lookup.findStatic(RandomUtils.class, "", RandomUtils.bootstrapType());
        l = CallSiteLinkage.keep(1, h, null);
      } catch (ReflectiveOperationException ex) {
        l = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
      } catch (LinkageError e) {
        l = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] pTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, pTypes);
  }

  private static MethodType messageType() {
    Class<?>[] pTypes = new Class[]{Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, pTypes);
  }

  private static String messageSite1(int n0, long n1) {
    CallSiteLinkage l = CallSiteLinkage.cells.get(2);
    if (l == null) {
      try {
        l = CallSiteLinkage.keep(2, CallSiteLinkage.site(RandomUtils.bootstrapHandle(), MethodHandles.lookup(), "", RandomUtils.messageType()), null);
      } catch (LinkageError e) {
        l = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(n0, n1);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static String messageSite2(int n0, long n1) {
    CallSiteLinkage l = CallSiteLinkage.cells.get(3);
    if (l == null) {
      try {
        l = CallSiteLinkage.keep(3, CallSiteLinkage.site(RandomUtils.bootstrapHandle(), MethodHandles.lookup(), "", RandomUtils.messageType()), null);
      } catch (LinkageError e) {
        l = CallSiteLinkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(n0, n1);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static void initStatics() {
    keyE = Long.reverse(-7638104968020361216L);
    negativeCode = Integer.reverse(Integer.MIN_VALUE);
    keyG = Long.reverse(8348389288891728620L);
    keyH = Long.reverse(-7638104968020361216L);
    limitCode = (262144 >>> 81 | 262144 << -81) & ~0;
    limitKey = Long.reverse(-1883789064494038292L);
    zeroStart = (0 >>> 148 | 0 << -148) & ~0;
    cacheSize = 1536 >>> 201 | 1536 << -201;
    encodedLength = Integer.reverse(-1073741824);
    decodedStrings = new String[cacheSize];
    encodedStrings = new String[encodedLength];
    RandomUtils.initStrings();
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      CallSiteLinkage next = new CallSiteLinkage(value, error);
      cells.compareAndSet(cell, null, next);
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object ... args) {
      try {
        Object out = bootstrap.invokeWithArguments(args);
        if (!(out instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) out).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return out;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object ... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> expected = (Class<?>) args[2];
        return MethodHandles.identity(expected).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError linkage = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(ex.getMessage());
      }
      linkage.initCause(ex.getCause() == null ? ex : ex.getCause());
      return linkage;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
