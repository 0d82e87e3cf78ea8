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
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class EntryRingBuffer {

  private final ConnectionAttempt[] entries = new ConnectionAttempt[capacity];
  private volatile int nextIndex; // slot for the next entry, from 0 up to entries.length

  @Generated
  public EntryRingBuffer() {}

  public synchronized ConnectionAttempt getEntry(final int index) {
    final int entryLen = entries.length;
    if (index < 0) {
      throw new ArrayIndexOutOfBoundsException(decodeSite0(linkSeedA & linkMask, linkKey) + index);
    } else if (index > entryLen) {
      throw new ArrayIndexOutOfBoundsException(
          decodeSite1(linkSeedB, linkKeyA ^ linkKeyD) + index + decodeSite2(linkSeedC, linkKeyB ^ linkKeyE)
              + entryLen + decodeSite3(linkSeedD, linkKeyC ^ linkKeyF));
    }
    final int talIndex = nextIndex - lookback - index;
    if (talIndex >= 0) {
      return this.entries[talIndex];
    }
    return this.entries[entryLen + talIndex];
  }

  public synchronized ConnectionAttempt[] getEntries() {
    final ConnectionAttempt[] entries = new ConnectionAttempt[size()];
    for (int i = copyStart; i < entries.length; i++) {
      entries[i] = getEntry(i);
    }
    return entries;
  }

  public synchronized boolean recordName(final String name) {
    final ConnectionAttempt lastEntry = entries[(nextIndex == 0
        ? entries.length
        : nextIndex) - lastOffset];
    if (lastEntry != null && lastEntry.getPlayerName().equals(name)) {
      lastEntry.incrementAttempts();
      return hitResult != 0;
    }
    final int index = nextIndex;
    nextIndex += stepSize;
    int idx = index;
    if (idx >= entries.length) {
      idx = wrapIndex;
      nextIndex = idx + stepSize;
    }
    entries[idx] = new ConnectionAttempt(Instant.now().toEpochMilli(), name, entryFlag);
    return missResult != 0;
  }

  public synchronized int size() {
    if (this.entries[firstSlot] == null) {
      return emptySize;
    } else if (entries[entries.length - tailOffset] != null) {
      return entries.length;
    } else {
      int num = baseCount;
      final ConnectionAttempt[] entries = this.entries;
      final int length =
          entries.length;
      int index = scanStart;
      while (index < length) {
        if (entries[index] == null) {
          break;
        } else {
          num++;
        }
        index++;
      }
      return num;
    }
  }

  private static final int lastOffset = (32768 >>> 47 | 32768 << -47) & ~0;

  private static final int hitResult = Integer.reverse(0);

  private static final int stepSize = Integer.reverse(Integer.MIN_VALUE);

  private static final int wrapIndex = Integer.reverse(0);

  private static final int entryFlag = (1024 >>> 10 | 1024 << ~10 + 1) & ~0;

  private static final int missResult = Integer.reverse(Integer.MIN_VALUE);

  private static final int linkSeedA = (0 >>> 223 | 0 << -223) & ~0;

  private static final int linkMask = -1 >>> 116 | -1 << ~116 + 1;

  private static final long linkKey = Long.reverse(502015487500571283L);

  private static final int linkSeedB = Integer.reverse(Integer.MIN_VALUE);

  private static final long linkKeyA = Long.reverse(-74445264802852205L);

  private static final long linkKeyD = Long.reverse(-576460752303423488L);

  private static final int linkSeedC = Integer.reverse(1073741824);

  private static final long linkKeyB = Long.reverse(-74445264802852205L);

  private static final long linkKeyE = Long.reverse(-576460752303423488L);

  private static final int linkSeedD = Integer.reverse(-1073741824);

  private static final long linkKeyC = Long.reverse(-74445264802852205L);

  private static final long linkKeyF = Long.reverse(-576460752303423488L);

  private static final int lookback = (1024 >>> 106 | 1024 << -106) & ~0;

  private static final int firstSlot = 0 >>> 106 | 0 << ~106 + 1;

  private static final int emptySize = Integer.reverse(0);

  private static final int tailOffset = (2 >>> 225 | 2 << ~225 + 1) & ~0;

  private static final int baseCount = Integer.reverse(0);

  private static final int scanStart = Integer.reverse(0);

  private static final int copyStart = Integer.reverse(0);

  private static final int capacity = 335544320 >>> 89 | 335544320 << -89;

  private static final int decodedCount = Integer.reverse(536870912);

  private static final int encodedCount = 32768 >>> 237 | 32768 << -237;

  private static long keyBits;

  private static String[] decodedStrings = new String[decodedCount];
  private static String[] encodedStrings = new String[encodedCount];

  static {
    initStringTable();
  }

  private static void initStringTable() {
    try {
      keyBits = -3942078864210923649L;
      long n = keyBits ^ 0x1fc35c6377a6ad01L;
      final Cipher cipher = Cipher.getInstance("");
      final byte[] key = new byte[8];
      key[0] = (byte) (n >>> 56);
      for (int i = 1; i < key.length; i++) {
        key[i] = (byte) (n << i * 8 >>> 56);
      }

      final SecretKeyFactory skf;
      skf = SecretKeyFactory.getInstance("");
      cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)),
          new IvParameterSpec(new byte[8]));
      int steps = 1;
      for (int step = 0; step < steps; step++) {
        switch (step) {
          case 0:
            encodedStrings[0] = NegativeIndexText.decode("", (byte) 103, 70);
            encodedStrings[1] = RangeStartText.decode("", (byte) 103, 68);
            encodedStrings[2] = RangeMiddleText.decode("", (byte) 103, 68);
            encodedStrings[3] = RangeEndText.decode("", (byte) 103, 68);
            break;
          case 1:
            encodedStrings[0] = AlternateEntryText.decode("", (byte) 103, 69);
            encodedStrings[1] = AlternateEntryText.unpack("", (byte) 103, 67);
            encodedStrings[2] = AlternateEntryText.decode("", (byte) 103, 69);
            encodedStrings[3] = AlternateTailText.decode("", (byte) 103, 68);
            break;
          case 2:
            encodedStrings[0] = AlternateFirstText.decode("", (byte) 103, 65);
            break;
          case 4:
            encodedStrings[0] = SpareFirstText.decode("", (byte) 103, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Looked up by name from linkCallSite; decrypts and caches one entry of the string table.
  private static String a(final int index, long n)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
      BadPaddingException, IllegalBlockSizeException {
    n ^= 0x1fL ^ 0x1fc35c6377a6ad01L;
    if (decodedStrings[index] == null) {
      final Cipher cipher;
      final SecretKeyFactory skf;

      try {
        cipher = Cipher.getInstance("");
        skf = SecretKeyFactory.getInstance("");
      } catch (Exception e) {
        throw new RuntimeException(CipherErrorText.decode("", (byte) 69, 68));
      }
      final byte[] key = new byte[8];
      key[0] = (byte) (n >>> 56);
      for (int i = 1; i < key.length; i++) {
        key[i] = (byte) (n << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key)),
          new IvParameterSpec(new byte[8]));
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(
          encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
    throw (T) t;
  }

  private static MethodType bootstrapType() {
    final Class<?>[] paramArray = new Class[3];
    paramArray[0] = MethodHandles.Lookup.class;
    paramArray[1] = String.class;
    paramArray[2] = MethodType.class;
    return MethodType.methodType(Object.class, paramArray);
  }

  private static MethodType decodeType() {
    final Class<?>[] paramArray = new Class[2];
    paramArray[0] = int.class;
    paramArray[1] = long.class;
    return MethodType.methodType(String.class, paramArray);
  }

  private static String decodeSite0(final int lhs, final long rhs) {
    CallSiteLinker localObject0 = CallSiteLinker.cells.get(0);
    if (localObject0 == null) {
      try {
        localObject0 = CallSiteLinker.keep(0, CallSiteLinker
                .site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
            null);
      } catch (LinkageError linkageError0) {
        localObject0 = CallSiteLinker.keep(0, null, linkageError0);
      }
    }
    try {
      return (String) ((CallSite) localObject0.get()).getTarget().invokeExact(lhs, rhs);
    } catch (Throwable throwable0) {
      throw CallSiteLinker.pass(throwable0);
    }
  }

  // Bootstrap for the decodeSite methods: binds the call site to the static method named "a".
  private static Object linkCallSite(final MethodHandles.Lookup lookup, final String name,
      final MethodType type) {
    try {
      return new MutableCallSite(
          lookup.findStatic(EntryRingBuffer.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte) 68, 68),
                  EntryRingBuffer.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(MessageDecoder.decode("", (byte) 68, 70) + name
          + ErrorTextDecoder.decode("", (byte) 68, 67) + type.toString(), e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinker localObject2 = CallSiteLinker.cells.get(1);
    if (localObject2 == null) {
      try {
        localObject2 = CallSiteLinker.keep(1, MethodHandles.lookup()
            .findStatic(EntryRingBuffer.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException1) {
        localObject2 = CallSiteLinker.keep(1, null,
            CallSiteLinker.failure(reflectiveOperationException1));
      } catch (LinkageError linkageError1) {
        localObject2 = CallSiteLinker.keep(1, null, linkageError1);
      }
    }
    return (MethodHandle) localObject2.get();
  }

  private static final class CallSiteLinker {

    final Object value;
    final LinkageError error;

    CallSiteLinker(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinker(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(
            arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(final ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      }
      LinkageError labelException = new IncompatibleClassChangeError(
          reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        labelException = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        labelException = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        labelException = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      labelException.initCause(reflectiveOperationException.getCause() == null
          ? reflectiveOperationException : reflectiveOperationException.getCause());
      return labelException;
    }

    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }

    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
        5);
  }

  private static String decodeSite1(final int lhs, final long rhs) {
    CallSiteLinker localObject1 = CallSiteLinker.cells.get(2);
    if (localObject1 == null) {
      try {
        localObject1 = CallSiteLinker.keep(2, CallSiteLinker
                .site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
            null);
      } catch (LinkageError linkageError0) {
        localObject1 = CallSiteLinker.keep(2, null,
            linkageError0);
      }
    }
    try {
      return (String) ((CallSite) localObject1.get()).getTarget().invokeExact(lhs, rhs);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String decodeSite2(final int lhs, final long rhs) {
    CallSiteLinker localObject2 = CallSiteLinker.cells.get(3);
    if (localObject2 == null) {
      try {
        localObject2 = CallSiteLinker.keep(
            3, CallSiteLinker
                .site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
            null);
      } catch (LinkageError linkageError0) {
        localObject2 = CallSiteLinker.keep(
            3, null,
            linkageError0);
      }
    }
    try {
      return (String) ((CallSite) localObject2.get()).getTarget().invokeExact(lhs, rhs);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static String decodeSite3(final int lhs, final long rhs) {
    CallSiteLinker localObject3 = CallSiteLinker.cells.get(4);
    if (localObject3 == null) {
      try {
        localObject3 = CallSiteLinker.keep(
            4, CallSiteLinker
                .site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
            null);
      } catch (LinkageError linkageError0) {
        localObject3 = CallSiteLinker.keep(
            4, null,
            linkageError0);
      }
    }
    try {
      return (String) ((CallSite) localObject3.get()).getTarget().invokeExact(lhs, rhs);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }
}
