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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("unused")
public class CryptoUtils {
  static final SecureRandom random;
  private static final char[] alphabet;
  private static String[] decryptedCache;
  private static String[] encryptedStrings;

  static {
    // initStrings() fills encryptedStrings; decryptedCache is filled lazily by a(int, long)
    decryptedCache = new String[3];
    encryptedStrings = new String[3];
    initStrings();

    // initializing static utils
    random = new SecureRandom();
    alphabet = decrypt(2, Long.reverse(3039627672751674271L)).toCharArray();
  }

  // generate a random string from the alphabet
  public static String randomString(int length) {
    StringBuilder stringBuilder = new StringBuilder(length);
    for (int i = 0; i < length; i++)
      stringBuilder.append(alphabet[random.nextInt(alphabet.length)]);
    return stringBuilder.toString();
  }

  // get the shared secure random
  public static SecureRandom getRandom() {
    return random;
  }

  // concatenates the arrays, rejecting empty ones
  public static byte[] concat(byte[]... arrays) {
    int totalLength = 0;

    for (byte[] array : arrays) {
      if (array.length != 0) {
        totalLength += array.length;
      } else {
        throw new IllegalArgumentException(linkedDecrypt(0, Long.reverse(-5895513987951389793L) ^ Long.reverse(-8935141660703064064L)));
      }
    }

    byte[] result = new byte[totalLength];
    int currentIndex = 0 << 5;

    for (byte[] array : arrays) {
      System.arraycopy(array, 0, result, currentIndex, array.length);
      currentIndex += array.length;
    }
    return result;
  }

  private static void initStrings() {
    long cipherKey = -447558674425613195L ^ 0xD1F851277200F365L;

    try {
      // init the cipher
      Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];

      keyBytes[0] = (byte) (cipherKey >>> 56L);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (cipherKey << i * 8L >>> 56L);
      }

      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      int arrWriter = 0b001;

      // only case 0 is reached, since arrWriter is 1
      for (int decrypted = 0; decrypted < arrWriter; decrypted++) {
        switch(decrypted) {
          case 0: encryptedStrings[0] = StringDecoder1.decipher("", (byte) 0x77, 67); encryptedStrings[1] = StringDecoder1.decrypt("", (byte) 0x77, 66); encryptedStrings[2] = Decoder5.decrypt("", (byte) 0x77, 70); break;
          case 1: encryptedStrings[0] = Decoder5.decipher("", (byte) 0x77, 65); encryptedStrings[1] = MessageDecoderH.unmask("", (byte) 0x77, 69); encryptedStrings[2] = StringDecoder10.decode("", (byte) 0x77, 69); break;
          case 2: encryptedStrings[0] = MessageDecoderF.decodeText("", (byte) 0x77, 69); break;
          case 4: encryptedStrings[0] = MessageDecoderE.decrypt("", (byte) 0x77, 65); break;
        }
      }
    } catch (Throwable throwable) {
      throw CryptoUtils.<RuntimeException> rethrow(throwable);
    }
  }

  public static byte[] randomBytes(int length) {
    if (length > 0) {
      byte[] bytes = new byte[length];
      random.nextBytes(bytes);
      return bytes;
    } else {
      throw new IllegalArgumentException(linkedDecryptB(1, Long.reverse(3039627672751674271L)) + length);
    }
  }

  private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType methodType) {
    try {
      // return a call site bound to the string decryption method
      return new MutableCallSite(
        lookup.findStatic(
          CryptoUtils.class,
          new String(new byte[] { 0x61 }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(
            StringDecoderN2.decode("", (byte) 0x21, 67),
            CryptoUtils.class.getClassLoader()
          )
        ).asType(methodType)
      );

    } catch (Exception exception) {
      // wrap any lookup failure
      throw new RuntimeException(
        StringDecoder12.decrypt("", (byte) 0x21, 67) + name + StringDecoder2.unscramble("", (byte) 0x21, 65) + methodType.toString(),
        exception
      );
    }
  }

  // decrypts encryptedStrings[index] and caches the result; looked up by name in bootstrapStatic
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = seed ^ 0x21L ^ 0xD1F851277200F365L;
    if (decryptedCache[index] != null) return decryptedCache[index];

    // init the cipher
    Cipher cipher;
    SecretKeyFactory secretKeyFactory;
    try {
      cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
      secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
    } catch (Exception exception) {
      throw new RuntimeException(CipherMessageDecoder.decode("", (byte) 0x5D, 69));
    }

    byte[] keyBytes = new byte[8];

    keyBytes[0] = (byte) (key >>> 56L);
    for (int i = 1; i < 8; i++) {
      keyBytes[i] = (byte) (key << i * 8L >>> 56L);
    }

    cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
    return (decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8));
  }


  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

  private static String decrypt(int i, long f) {
    AtomicReferenceArray<CallSiteLinker> callSite = CallSiteLinker.cells;
    CallSiteLinker callSiteLinker = callSite.get(0);

    if (callSiteLinker == null) {
      try {
        callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.createSite(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "",
          decryptType()
        ), null);
      } catch (LinkageError error) {
        callSiteLinker = CallSiteLinker.keep(0, null, error);
      }
    }

    // generate the target invoker and invoke
    try {
      MethodHandle target = ((CallSite) callSiteLinker.get()).getTarget();
      return (String) target.invokeExact(i, f);
    } catch (Throwable throwable) {
      throw CallSiteLinker.passThrough(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // resolves the bootstrap method handle once and keeps it in cell 1
    AtomicReferenceArray<CallSiteLinker> callSite = CallSiteLinker.cells;
    CallSiteLinker callSiteLinker = callSite.get(1);

    if (callSiteLinker == null) {
      try {
        callSiteLinker = CallSiteLinker.keep(
          1,
          MethodHandles.lookup()
            .findStatic(
              CryptoUtils.class,
              "",
              bootstrapType()
            ),
          null
        );
      } catch (ReflectiveOperationException exception) {
        callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
      } catch (LinkageError error) {
        callSiteLinker = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) callSiteLinker.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
      Object.class,
      new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
      }
    );
  }

  private static MethodType decryptType() {
    return MethodType.methodType(
      String.class,
      new Class<?>[] {
        int.class,
        long.class
      }
    );
  }

  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);

    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int index, Object object, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinker(object, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object createSite(MethodHandle handle, Object... objects) {
      try {
        Object object = handle.invokeWithArguments(objects);
        if (!(object instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) object).getTarget().type().equals(objects[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      } catch (Throwable throwing) {
        if (throwing instanceof Error) {
          throw (Error) throwing;
        } else {
          throw new BootstrapMethodError(throwing);
        }
      }
    }

    static Object createConstant(MethodHandle handle, Object... objects) {
      try {
        if (handle.type().parameterCount() < 2 ||
          handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) objects[0b0010]).invoke(handle.invokeWithArguments(objects));
      } catch (Throwable throwing) {
        if (throwing instanceof Error) {
          throw (Error) throwing;
        } else {
          throw new BootstrapMethodError(throwing);
        }
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();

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

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException passThrough(Throwable toThrow) throws T {
      throw (T) toThrow;
    }
  }

  private static String linkedDecrypt(int i, long f) {
    AtomicReferenceArray<CallSiteLinker> callSite = CallSiteLinker.cells;
    CallSiteLinker callSiteLinker = callSite.get(2);

    if (callSiteLinker == null) {
      try {
        callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.createSite(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "",
          decryptType()
        ), null);
      } catch (LinkageError error) {
        callSiteLinker = CallSiteLinker.keep(2, null, error);
      }
    }

    // generate the target invoker and invoke
    try {
      MethodHandle target = ((CallSite) callSiteLinker.get()).getTarget();
      return (String) target.invokeExact(i, f);
    } catch (Throwable throwable) {
      throw CallSiteLinker.passThrough(throwable);
    }
  }

  private static String linkedDecryptB(int i, long f) {
    AtomicReferenceArray<CallSiteLinker> callSite = CallSiteLinker.cells;
    CallSiteLinker callSiteLinker = callSite.get(3);

    if (callSiteLinker == null) {
      try {
        callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.createSite(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "",
          decryptType()
        ), null);
      } catch (LinkageError error) {
        callSiteLinker = CallSiteLinker.keep(3, null, error);
      }
    }

    // generate the target invoker and invoke
    try {
      MethodHandle target = ((CallSite) callSiteLinker.get()).getTarget();
      return (String) target.invokeExact(i, f);
    } catch (Throwable throwable) {
      throw CallSiteLinker.passThrough(throwable);
    }
  }
}
