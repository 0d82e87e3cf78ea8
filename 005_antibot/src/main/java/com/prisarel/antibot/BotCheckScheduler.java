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
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class BotCheckScheduler {

  private static int timerFlags;
  private static String[] decryptedStrings;
  private static long keyA;
  private static long cipherKey;
  private static long timerNameSeed;
  private static long periodMillis;
  private static int baseIndex;
  private static String[] encryptedStrings;
  private static final int fixedBase;
  private static int stateFlag = 0 >>> 98 | 0 << ~98 + 1;
  private static int encryptedCount;
  private static int decryptedCount;
  private static long keyB;
  private Timer timer;
  private static int timerFlagsMask;

  static {
    keyA = Long.reverse(9121318115023692482L);
    keyB = Long.reverse(5044031582654955520L);
    timerFlags = Integer.reverse(-2147483648);
    timerFlagsMask = -1 >>> 248 | -1 << ~248 + 1;
    timerNameSeed = Long.reverse(4077286532368736962L);
    periodMillis = Long.reverse(5476377146882523136L);
    tickStep = (512 >>> 73 | 512 << ~73 + 1) & ~0;
    decryptedCount = Integer.reverse(1073741824);
    encryptedCount = (134217728 >>> 218 | 134217728 << -218) & ~0;
    baseIndex = (800 >>> 1 | 800 << -1) & ~0;
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    initEncryptedStrings();
    fixedBase = baseIndex;
  }

  int tickCount;
  static int tickStep;

  // Looked up by the name "a" in bootstrap(); the name must stay.
  // Decrypts and caches the encrypted string at the given index.
  private static String a(int index, long key)
      throws
      InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
    long mixed = key ^ 98L ^ 0x9f961fc9a3da9a83L;
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory skf;

      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(
            MessageDecoder8.decode("", (byte) 105, 65));
      }

      // Derive the 8-byte key from the mixed long, most significant byte first
      byte[] rawKey = new byte[8];
      rawKey[0] = (byte) (mixed >>> 56);
      for (int i = 1; i < 8; i++) {
        rawKey[i] = (byte) (mixed << (i * 8) >>> 56);
      }

      DESKeySpec desKeySpec = new DESKeySpec(rawKey);
      SecretKey secretKey = skf.generateSecret(desKeySpec);
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);

      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      byte[] encryptedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
      byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

      decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    return decryptedStrings[index];
  }

  public void cancelTimer() {
    if (timer != null) {
      timer.cancel();
    }
  }

  public void startTimer(AntiBotPlugin plugin) {
    if (timer != null) {
      throw new IllegalStateException(decryptLinkedA(stateFlag, keyA ^ keyB));
    }
    timer = new Timer(decryptLinkedB(timerFlags & timerFlagsMask, timerNameSeed));
    timer.scheduleAtFixedRate(new VerificationTask(this, plugin), 0L, periodMillis);
  }

  private static Object bootstrap(
      MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return (new MutableCallSite(
          lookup.findStatic(
                  BotCheckScheduler.class,
                  (new String(new byte[]{97}, StandardCharsets.UTF_8)),
                  MethodType.fromMethodDescriptorString(
                      MessageDecoder10.decode("", (byte) 0, 69),
                      BotCheckScheduler.class.getClassLoader()))
              .asType(type)));
    } catch (Exception e) {
      throw new RuntimeException(
          DecoderTwelve.decode("", (byte) 0, 69)
              + name
              + ErrorMessageDecoder.decode("", (byte) 0,66)
              + type.toString(),
          e);
    }
  }

  private void reportPhase(AntiBotPlugin plugin, CheckPhase phase) {
    BotMessageHandler hr = plugin.getChallengeManager().getHandlerRegistry();
    if (hr != null) {
      hr.getDataStore().send(new StringPacket(phase.name()));
    }
  }

  private void reportConnection(AntiBotPlugin plugin, Snapshot snap) {
    BotMessageHandler hr = plugin.getChallengeManager().getHandlerRegistry();
    if (hr != null) {
      hr.getDataStore()
          .send(
              new AuthPacket(
                  snap.getParent().name(),
                  snap.getLastSeen(),
                  snap.getFlags(),
                  TimeFormatter.formatDuration(snap.getExpiresAt(), snap.getCreatedAt())));
    }
  }

  @Generated
  public int getTickCount() {
    return this.tickCount;
  }

  private static void initEncryptedStrings() {
    try {
      cipherKey = 4847362547654240638L;
      long cipherKeyMasked = cipherKey ^ 0x9f961fc9a3da9a83L;
      Cipher cipher =
          Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory =
          SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (cipherKeyMasked >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (cipherKeyMasked << (i * 8) >>> 56);
      }
      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      cipher.init(
          Cipher.DECRYPT_MODE,
          keyFactory.generateSecret(desKeySpec),
          new IvParameterSpec(new byte[8]));
      for (int i = 0, len = 1;
           i < len; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = DecoderTwo.decode("", (byte) 24, 69);
            encryptedStrings[1] = DecoderFour.decode("", (byte) 24, 66);
            break;
          case 1:
            encryptedStrings[0] = DecoderTwelve.decodeAlternate("", (byte) 24, 70);
            encryptedStrings[1] = StringDecryptor3.decode("", (byte) 24, 69);
            break;
          case 2:
            encryptedStrings[0] = DecoderEight.decode("", (byte) 24, 70);
            break;
          case 4:
            encryptedStrings[0] = DecoderFive.decode("", (byte) 24, 69);
            break;
        }
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static String decryptLinkedA(int idx, long argK) {
    CallSiteLinkage l = CallSiteLinkage.cells.get(0);
    if (l == null) {
      try {
        l = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        l = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(idx, argK);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage l = CallSiteLinkage.cells.get(1);
    if (l == null) {
      try {
        l = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(BotCheckScheduler.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        l = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        l = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, p);
  }

  private static MethodType decryptType() {
    Class<?>[] p = new Class<?>[]{int.class, long.class};
    return MethodType.methodType(String.class, p);
  }

  private static String decryptLinkedB(int idx, long argK) {
    CallSiteLinkage l = CallSiteLinkage.cells.get(2);
    if (l == null) {
      try {
        l = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        l = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(idx, argK);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object v = bootstrap.invokeWithArguments(args);
        if (!(v instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite cs = (CallSite) v;
        if (!cs.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> dst = (Class<?>) args[2];
        Object h = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity(dst).invoke(h);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError to = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        to = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        to = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        to = new NoSuchFieldError(e.getMessage());
      }
      to.initCause(e.getCause() == null ? e : e.getCause());
      return to;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
