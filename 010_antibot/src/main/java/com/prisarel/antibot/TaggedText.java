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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class TaggedText {

  final NetworkAddress owner;

  @Nullable
  final String label;

  final int index;

  private static String[] encodedStrings;

  private static String[] decodedStrings;

  private static int headIndex = (0 >>> 138 | 0 << -138) & ~0;

  private static long headKey;

  private static int afterOwnerIndex;

  private static int afterOwnerIndexMask;

  private static long afterOwnerKey;

  private static int afterLabelIndex;

  private static int afterLabelIndexMask;

  private static long afterLabelKey;

  private static int tailIndex;

  private static long tailKey;

  private static long tailKeyMask;

  private static int cacheSize;

  private static int encodedCount;

  private static long keySeed;

  static {
    headKey = Long.reverse(-6783008157204890432L);
    afterOwnerIndex = Integer.reverse(Integer.MIN_VALUE);
    afterOwnerIndexMask = -1 >>> 97 | -1 << ~97 + 1;
    afterOwnerKey = Long.reverse(-6783008157204890432L);
    afterLabelIndex = Integer.reverse(1073741824);
    afterLabelIndexMask = Integer.reverse(-1);
    afterLabelKey = Long.reverse(-6783008157204890432L);
    tailIndex = (12582912 >>> 150 | 12582912 << ~150 + 1) & ~0;
    tailKey = Long.reverse(5034437265015291072L);
    tailKeyMask = Long.reverse(-2017612633061982208L);
    cacheSize = 32768 >>> 109 | 32768 << ~109 + 1;
    encodedCount = Integer.reverse(536870912);
    decodedStrings = new String[cacheSize];
    encodedStrings = new String[encodedCount];
    initEncodedStrings();
  }

  @Override
  public String toString() {
    return headText(headIndex, headKey) + getOwner()
        + afterOwnerText(afterOwnerIndex & afterOwnerIndexMask, afterOwnerKey) + getLabel()
        + afterLabelText(afterLabelIndex & afterLabelIndexMask, afterLabelKey) + getIndex()
        + tailText(tailIndex, tailKey ^ tailKeyMask);
  }

  private static void initEncodedStrings() {
    try {
      keySeed = 233514945769618338L;
      long key = keySeed ^ 0x62335de00bc9d9b6L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      // spread the 64-bit key over eight bytes, most significant first
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int rounds = 1;
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            encodedStrings[0] = CipherTextSource.decode("", (byte) 6, 69);
            encodedStrings[1] = CipherTextPart.decode("", (byte) 6, 68);
            encodedStrings[2] = CipherTextBlock.decode("", (byte) 6, 69);
            encodedStrings[3] = CipherTextChunk.decode("", (byte) 6, 70);
            break;
          case 1:
            encodedStrings[0] = CipherTextSource.decodeAlternate("", (byte) 6, 67);
            encodedStrings[1] = CipherTextSegment.decode("", (byte) 6, 66);
            encodedStrings[2] = CipherTextPiece.decode("", (byte) 6, 65);
            encodedStrings[3] = CipherTextChunk.decodeAlternate("", (byte) 6, 67);
            break;
          case 2:
            encodedStrings[0] = CipherTextFragment.decode("", (byte) 6, 66);
            break;
          case 4:
            encodedStrings[0] = CipherTextEntry.decode("", (byte) 6, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Call sites are linked to the static string decryption method named "a".
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(TaggedText.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderE.decode("", (byte) 56, 65),
              TaggedText.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(LinkMessageStrings.decode("", (byte) 56, 67) + name
          + LinkDetailStrings.decode("", (byte) 56, 70) + type.toString(), e);
    }
  }

  // Decrypts the string at the given index once and caches it.
  private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long derivedKey = key ^ 0x27L ^ 0x62335de00bc9d9b6L;
    if (decodedStrings[slot] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(DefaultHash.decode("", (byte) 86, 68));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (derivedKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[slot])),
          StandardCharsets.UTF_8);
    }
    return decodedStrings[slot];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String headText(int slot, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(TaggedText.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String afterOwnerText(int slot, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String afterLabelText(int slot, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String tailText(int slot, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Lazily linked call sites and method handles, one cell each.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
