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

import lombok.Generated;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor
public class PluginInfo implements ValueProvider {

  private final String head;

  private final String tail;

  private final Object payload;

  private static String[] decryptedStrings;
  private static String[] encryptedStrings;
  private static int firstIndex = Integer.reverse(0);
  private static long firstKey = Long.reverse(8165953161066121256L);
  private static int secondIndex = (4194304 >>> 214 | 4194304 << ~ 214 + 1) & ~0;
  private static long secondKey;
  private static int thirdIndex;
  private static long thirdKey;
  private static long thirdKeyMask;
  private static int fourthIndex;
  private static long fourthKey;
  private static long fourthKeyMask;
  private static int decryptedCount;
  private static int encryptedCount;
  private static long seed;

  static {
    secondKey = Long.reverse(8165953161066121256L);
    thirdIndex = Integer.reverse(1073741824);
    thirdKey = Long.reverse(4707188647245580328L);
    thirdKeyMask = Long.reverse(3458764513820540928L);
    fourthIndex = (201326592 >>> 90 | 201326592 << -90) & ~0;
    fourthKey = Long.reverse(4707188647245580328L);
    fourthKeyMask = Long.reverse(3458764513820540928L);
    decryptedCount = Integer.reverse(536870912);
    encryptedCount = 16384 >>> 236 | 16384 << -236;

    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    initStrings();
  }

  @SneakyThrows
  private static void initStrings() {
    seed = 1445879305171290754L;
    long f = seed ^ 0x7530acfa77200ae6L;
    Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    byte[] keyB = new byte[8];
    keyB[0] = (byte) (f >>> 56);
    for (int j = 1; j < 8; j++) {
      keyB[j] = (byte) ((f << j * 8) >>> 56);
    }
    cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyB)),
            new IvParameterSpec(new byte[8]));
    int value = 1;
    for(int i = 0; i < value; ++i) {
      switch (i) {
        case 0:
          encryptedStrings[0] = ExceptionMessageDecoder1.decode("",(byte)99,66);
          encryptedStrings[1] = StringDecoderC2.decode("",(byte)99,67);
          encryptedStrings[2] = StringDecoderC2.decodeAlternate("",(byte)99,69);
          encryptedStrings[3] = StringDecoderG.decode("",(byte)99,70);
          break;
        case 1:
          encryptedStrings[0] = StringDecoderK.decode("",(byte)99,70);
          encryptedStrings[1] = StringDecoderB2.decode("",(byte)99,69);
          encryptedStrings[2] = StringDecoder16.decode("",(byte)99,70);
          encryptedStrings[3] = CipherErrorFactory.decode("",(byte)99,70);
          break;
        case 2:
          encryptedStrings[0] = StringDecoderE.decode("",(byte)99,67);
          break;
        case 4:
          encryptedStrings[0] = KeyStringDecoder.decode("",(byte)99,69);
          break;
      }
    }
  }

  @Override
  @Generated
  public String toString() {
    // The label parts are decrypted through the dynamically bound call sites below.
    return callSite0(firstIndex, firstKey) + this.getHead() + callSite1(secondIndex, secondKey)
        + this.getTail() + callSite2(thirdIndex, thirdKey ^ thirdKeyMask) + this.getPayload()
        + callSite3(fourthIndex, fourthKey ^ fourthKeyMask);
  }

  @Generated
  public String getHead() {
    return this.head;
  }

  @Generated
  public String getTail() {
    return this.tail;
  }

  @Generated
  public Object getPayload() {
    return this.payload;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T resolve() {
    return (T) payload;
  }

  // Looked up by name ("a") from the bootstrap method.
  private static String a(int index, long f)
      throws InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException, InvalidAlgorithmParameterException {
    String val;
    
    f = ((f) ^ 12L);
    f = f ^ 0x7530acfa77200ae6L;
    if ((val = decryptedStrings[index]) == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(StringDecoder4.decode("",(byte)114,70));
      }
      byte[] keyB = new byte[8];
      keyB[0] = (byte) (f >>> 56);
      for (int j = 1; j < 8; j++) {
        keyB[j] = (byte) ((f << j * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyB)),
              new IvParameterSpec(new byte[8]));
      val = new String(cipher.doFinal(Base64.getDecoder()
              .decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      decryptedStrings[index] = val;
    }
    return val;
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      MethodHandle handle = caller.findStatic(PluginInfo.class, new String(new byte[] {(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder16.decode("", (byte) 55, 70), PluginInfo.class.getClassLoader()));
      return new MutableCallSite(handle.asType(type));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderB.decode("", (byte) 55, 68) + name + ErrorMessages.decode("", (byte) 55, 65) + type.toString(), e);
    }
  }

  private static final class CallSiteCache {
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteCache(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object cs = bootstrap.invokeWithArguments(args);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) cs).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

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

    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      throw (T) exception;
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache state = CallSiteCache.cells.get(1);
    if (state == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        state = CallSiteCache.keep(1, lookup.findStatic(PluginInfo.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        state = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        state = CallSiteCache.keep(1, null, error);
      }
    }
    return (MethodHandle) state.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class,long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String callSite0(int c, long v) {
    CallSiteCache state = CallSiteCache.cells.get(0);
    if (state == null) {
      try {
          state = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError error) {
          state = CallSiteCache.keep(0, null, error);
        }
      }
      try {
        return (String) ((CallSite) state.get()).getTarget().invokeExact(c, v);
      } catch (Throwable t) {
        throw CallSiteCache.pass(t);
      }
  }

  private static String callSite1(int c, long v) {
    CallSiteCache state = CallSiteCache.cells.get(2);
    if (state == null) {
      try {
          state = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError error) {
          state = CallSiteCache.keep(2, null, error);
        }
      }
      try {
        return (String) ((CallSite) state.get()).getTarget().invokeExact(c, v);
      } catch (Throwable t) {
        throw CallSiteCache.pass(t);
      }
  }

  private static String callSite2(int c, long v) {
    CallSiteCache state = CallSiteCache.cells.get(3);
    if (state == null) {
      try {
          state = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError error) {
          state = CallSiteCache.keep(3, null, error);
        }
      }
      try {
        return (String) ((CallSite) state.get()).getTarget().invokeExact(c, v);
      } catch (Throwable t) {
        throw CallSiteCache.pass(t);
      }
  }

  private static String callSite3(int c, long v) {
    CallSiteCache state = CallSiteCache.cells.get(4);
    if (state == null) {
      try {
          state = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError error) {
          state = CallSiteCache.keep(4, null, error);
        }
      }
      try {
        return (String) ((CallSite) state.get()).getTarget().invokeExact(c, v);
      } catch (Throwable t) {
        throw CallSiteCache.pass(t);
      }
  }
}
