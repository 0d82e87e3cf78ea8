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

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class StringTable implements Tag {
  private static String[] strings;
  private static String[] decodedStrings;
  private static int encodedCount;
  private static int decodedCount;
  // Index and key handed to the string call site when the delegate has no match.
  private static int siteIndex = Integer.reverse(0);
  private static long siteKey = Long.reverse(-2351095927351780328L);
  private final HandlerTriple delegate;
  @Getter private final DoneCallback resolver;
  @Getter private final int startOffset;
  @Getter private final int endOffset;
  private static long key;

  // Looked up by the name "a" from the bootstrap method, so the name must stay.
  private static String a(int i, long k)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    long k1 = k ^ 110L;
    long k2 = k1 ^ 0x77c2e4ffddd3753cL;
    if (decodedStrings[i] == null) {
      Cipher desCipher;
      SecretKeyFactory skf;
      try {
        desCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(DecoderFour.decode("", (byte) 104, 67));
      }
      byte[] antibot = new byte[8];
      antibot[0] = (byte) (k2 >>> 56);
      for (int j = 1; j < antibot.length; j++) antibot[j] = (byte) (k2 << (j * 8) >>> 56);
      DESKeySpec desKS = new DESKeySpec(antibot);
      SecretKey key = skf.generateSecret(desKS);
      desCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
      decodedStrings[i] =
          new String(
              desCipher.doFinal(Base64.getDecoder().decode(strings[i])), StandardCharsets.UTF_8);
    }
    return decodedStrings[i];
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      return new MutableCallSite(
          caller
              .findStatic(
                  StringTable.class,
                  new String(new byte[] {97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      StringDecryptor3.decode("", (byte) 82, 65),
                      StringTable.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
          MessageDecoder1.decode("", (byte) 82, 67)
              + name
              + Base64Decoder.decode("", (byte) 82, 68)
              + type.toString(),
          e);
    }
  }

  @Override
  public VarIntPacket resolve(AntiBotSettings setting) {
    VarIntPacket resolved = this.delegate.select(setting);
    if (resolved == null) {
      throw new IllegalArgumentException(decodeSite(siteIndex, siteKey));
    }
    return resolved;
  }

  private static void initStrings() {
    try {
      key = 1745754602136730261L;
      long k1 = key;
      long k2 = k1 ^ 0x77c2e4ffddd3753cL;
      Cipher desCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory skf =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] antibot = new byte[8];
      antibot[0] = (byte) (k2 >>> 56);
      for (int i = 1; i < 8; i++) antibot[i] = (byte) (k2 << (i * 8) >>> 56);
      DESKeySpec desKS = new DESKeySpec(antibot);
      SecretKey key = skf.generateSecret(desKS);
      desCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
      int strCount = 1;
      for (int j = 0; j < strCount; j++)
        switch (j) {
          case 0:
            strings[0] = StringDecryptor3.decode("", (byte) 64, 65);
            break;
          case 1:
            strings[0] = StringCipherGamma.decode("", (byte) 64, 65);
            break;
          case 2:
            strings[0] = DescriptorDecoder.decode("", (byte) 64, 67);
            break;
          case 4:
            strings[0] = DecoderThree.decode("", (byte) 64, 69);
            break;
        }
    } catch (Throwable invokeExactTarget) {
      throw rethrow(invokeExactTarget);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    throw (T) th;
  }

  private static String decodeSite(int i, long k) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeSiteType()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, k);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodHandle decodeHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                1, MethodHandles.lookup().findStatic(StringTable.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType decodeSiteType() {
    return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
  }

  static {
    decodedCount = Integer.reverse(Integer.MIN_VALUE);
    encodedCount = Integer.reverse(Integer.MIN_VALUE);
    StringTable.decodedStrings = new String[decodedCount];
    StringTable.strings = new String[encodedCount];
    initStrings();
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value0, LinkageError error0) {
      this.value = value0;
      this.error = error0;
    }

    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      Object produced;
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        @SuppressWarnings("unchecked")
        Class<Object> type = (Class<Object>) args[2];
        MethodHandle identity = MethodHandles.identity(type);
        produced = bootstrap.invokeWithArguments(args);
        return identity.invoke(produced);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      Object linked;
      try {
        linked = bootstrap.invokeWithArguments(args);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodType target = ((CallSite) linked).getTarget().type();
        if (!target.equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        e = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(failure.getMessage());
      }
      e.initCause(failure.getCause() == null ? failure : failure.getCause());
      return e;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      @SuppressWarnings("unchecked")
      T cast = (T) throwable;
      throw cast;
    }
  }
}
