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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConnectionHandle {

  public static final int marker;
  private final PlatformPlayer checker;
  private final String channelName;
  private final String playerName;
  private final EntryRingBuffer wordMatcher = new EntryRingBuffer();
  private final EntryRingBuffer spamMatcher = new EntryRingBuffer();
  private final RecentEntryBuffer store = new RecentEntryBuffer();
  private final RecentEntryBuffer secondaryStore = new RecentEntryBuffer();
  private final AtomicLong totalSeen = new AtomicLong();
  private final AtomicLong lastSeen = new AtomicLong();
  private final long createdNanos = System.nanoTime();
  private boolean flagN;
  private boolean flagO;

  @Nullable
  private volatile Integer replyCode;
  private JoinTracker listener;
  private int blockedCount;
  private int spamCount;

  @Generated
  public ConnectionHandle(PlatformPlayer checker, String channelName, String playerName) {
    this.checker = checker;
    this.channelName = channelName;
    this.playerName = playerName;
  }

  public void updateN() {
    flagN = nSource != 0;
  }

  public void updateO() {
    flagO = oSource != 0;
  }

  public void setReplyCode(int replyCode) {
    this.replyCode = replyCode;
  }

  public void forwardMessage(String command) {
    if (checker.isConnected()) {
      checker.sendCommand(command);
    }
  }

  // Fills the encrypted string table; entries are decrypted lazily by a(int, long).
  private static void initStrings() {
    try {
      final short length = 1;
      final long key = cipherKey ^ 0xe5ad84c6729fd44fL;
      final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      final byte[] keyData = new byte[8];
      keyData[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) (key << (i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
      for (short i = 0; i < length; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = DescriptorStrings.decodeE("", (byte) 89, 69);
            encryptedStrings[1] = StringDecoder16.decodeC("", (byte) 89, 67);
            encryptedStrings[2] = StringDecoder2.decodeB("", (byte) 89, 66);
            encryptedStrings[3] = StringDecryptorB.decodeB("", (byte) 89, 66);
            encryptedStrings[4] = CipherErrorStrings.decodeD("", (byte) 89, 68);
            encryptedStrings[5] = DigestStringHelper.decodeE("", (byte) 89, 69);
            encryptedStrings[6] = StringDecoderB3.decodeC("", (byte) 89, 67);
            encryptedStrings[7] = StringDecoder2.decodeE("", (byte) 89, 69);
            encryptedStrings[8] = StringCrypt.decodeE("", (byte) 89, 69);
            encryptedStrings[9] = StringDecoder16.decodeB("", (byte) 89, 66);
            encryptedStrings[10] = StringDecoderB3.decodeB("", (byte) 89, 66);
            encryptedStrings[11] = StringDecoder14.decodeC("", (byte) 89, 67);
            encryptedStrings[12] = ExceptionMessages.decodeD("", (byte) 89, 68);
            encryptedStrings[13] = ErrorStrings.decodeD("", (byte) 89, 68);
            encryptedStrings[14] = ExceptionMessages.decodeD("", (byte) 89, 68);
            encryptedStrings[15] = ChunkStringHelper.decodeF("", (byte) 89, 70);
            break;
          case 1:
            encryptedStrings[0] = StringDecoder13.decodeC("", (byte) 89, 67);
            encryptedStrings[1] = ByteStringHelper.decodeF("", (byte) 89, 70);
            encryptedStrings[2] = StringCrypt.decodeA("", (byte) 89, 65);
            encryptedStrings[3] = ExceptionMessageDecoder1.decodeF("", (byte) 89, 70);
            encryptedStrings[4] = StringDecoder19.decodeD("", (byte) 89, 68);
            encryptedStrings[5] = StringDecoder19.decodeC("", (byte) 89, 67);
            encryptedStrings[6] = CipherErrorStrings.decodeB("", (byte) 89, 66);
            encryptedStrings[7] = CipherStringHelper.decodeA("", (byte) 89, 65);
            encryptedStrings[8] = ArrayStringHelper.decodeD("", (byte) 89, 68);
            encryptedStrings[9] = ExceptionMessageDecoder2.decodeF("", (byte) 89, 70);
            encryptedStrings[10] = ParameterStrings.decodeF("", (byte) 89, 70);
            encryptedStrings[11] = ParameterStrings.decodeA("", (byte) 89, 65);
            encryptedStrings[12] = CipherStringHelper.decodeA("", (byte) 89, 65);
            encryptedStrings[13] = StringDecoderEight.decodeF("", (byte) 89, 70);
            encryptedStrings[14] = ErrorStrings.decodeC("", (byte) 89, 67);
            encryptedStrings[15] = MethodDescriptorParser.decodeB("", (byte) 89, 66);
            break;
          case 2:
            encryptedStrings[0] = DescriptorDecoder.decodeD("", (byte) 89, 68);
            break;
          case 4:
            encryptedStrings[0] = CipherErrorStrings.decodeE("", (byte) 89, 69);
            break;
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static final long cipherKey = -5204507637602313206L;
  private static String[] decryptedCache;
  private static String[] encryptedStrings;
  private static final int sizeA = (32 >>> 161 | 32 << ~161 + 1) & ~0b0;
  private static final int sizeB = Integer.reverse(134217728);

  // Decrypts and caches the string at the given index; looked up by name from bootstrap.
  private static String a(int index, long keyframe) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    final long keyRef = keyframe ^ 0x46L ^ 0xe5ad84c6729fd44fL;
    if (decryptedCache[index] == null) {
      final Cipher cipher;
      final SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoder2.decodeB("", (byte) 24, 66));
      }
      byte[] keyData = new byte[8];
      keyData[0] = (byte) ((int) (keyRef >>> 56));
      for (int i = 1; i < 8; ++i) {
        keyData[i] = (byte) ((int) ((keyRef << i * 8) >>> 56));
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedCache[index];
  }

  static {
    decryptedCache = new String[sizeA];
    encryptedStrings = new String[sizeB];
    initStrings();
  }

  public synchronized void attachListener(JoinTracker listener) {
    if (this.listener != null) {
      throw new IllegalStateException(linkedText11(cause & seedLow, keyD));
    }
    this.listener = listener;
    listener.register(this);
  }

  public synchronized void detachListener() {
    if (listener != null) {
      listener.unregister(this);
    }
  }

  public JoinTracker getListener() {
    if (listener == null) {
      throw new IllegalStateException(linkedText12(keyE, maskF));
    }
    return listener;
  }

  public void checkMessage(String message, boolean spam) {
    final int limit = maskG;
    if (message.length() > limit) {
      final String overflowMessage = linkedText13(seedH & maskI, keyJ) + channelName + linkedText14(keyK, maskL ^ maskM) + message.length() + linkedText15(seedN, stringCount ^ encodedCount);
      throw new IllegalArgumentException(overflowMessage);
    }

    if (spam) {
      store.add(message);
      if (spamMatcher.push(message)) {
        spamCount += spamStep;
      }
    } else {
      wordMatcher.push(message);
      if (wordMatcher.push(message)) {
        blockedCount += blockedStep;
      }
    }
  }

  public boolean isO() {
    return flagO;
  }

  @Generated
  public String getPlayerName() {
    return playerName;
  }

  @Generated
  public int getSpamCount() {
    return spamCount;
  }

  @Generated
  public int getBlockedCount() {
    return blockedCount;
  }

  @Generated
  public AtomicLong getTotalSeen() {
    return totalSeen;
  }

  @Generated
  public AtomicLong getLastSeen() {
    return lastSeen;
  }

  @Nullable
  @Generated
  public Integer getReplyCode() {
    return replyCode;
  }

  @Generated
  public boolean isN() {
    return flagN;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  @Override
  @Generated
  public String toString() {
    return linkedText0(maskU, maskV ^ maskW) + getChannelName() + linkedText1(maskX, maskZ ^ maskAa) + getPlayerName() + linkedText2(maskAb & active, maskAd) + isN() + linkedText3(maskAe & maskAf, maskAg) + flagO + linkedText4(maskAh, maskAi ^ maskAj) + getReplyCode() + linkedText5(maskAk & maskAl, maskAm) + getSpamCount() + linkedText6(maskAn, maskAo) + getBlockedCount() + linkedText7(maskAp, maskAq) + getTotalSeen() + linkedText8(maskAr, maskAs) + getLastSeen() + linkedText9(maskAt, maskAu) + this.createdNanos + linkedText10(maskAv & maskAw, maskAx);
  }

  @Generated
  public EntryRingBuffer getWordMatcher() {
    return this.wordMatcher;
  }

  @Generated
  public EntryRingBuffer getSpamMatcher() {
    return this.spamMatcher;
  }

  @Generated
  public RecentEntryBuffer getStore() {
    return this.store;
  }

  @Generated
  public RecentEntryBuffer getSecondaryStore() {
    return this.secondaryStore;
  }

  @Generated
  public String getChannelName() {
    return this.channelName;
  }

  static private long maskL = Long.reverse(5780396145070810093L);

  static private long maskM = Long.reverse(7061644215716937728L);

  static private int keyE = (8 >>> 227 | 8 << -227) & ~0b0;

  static private long keyD = Long.reverse(3618668323932972013L);

  static private int maskG = 16384 >>> 70 | 16384 << -70;

  static private int seedH = Integer.reverse(1073741824);

  static private long keyJ = Long.reverse(3618668323932972013L);

  static private int maskI = (-1 >>> 134 | -1 << ~134 + 1) & ~0b0;

  static private int seedN = (1024 >>> 40 | 1024 << -40) & ~0b0;

  static private long encodedCount = Long.reverse(7061644215716937728L);

  static private long stringCount = Long.reverse(5780396145070810093L);

  static private int keyK = Integer.reverse(-1073741824);

  static private int seedLow = (-1 >>> 144 | -1 << ~144 + 1) & ~0b0;

  static private long maskF = Long.reverse(3618668323932972013L);

  static private int maskU = (83886080 >>> 88 | 83886080 << -88) & ~0b0;

  static private int maskAe = Integer.reverse(268435456);

  static private int maskX = 196608 >>> 239 | 196608 << ~239 + 1;

  static private long maskAa = Long.reverse(7061644215716937728L);

  static private long maskW = Long.reverse(7061644215716937728L);

  static private long maskV = Long.reverse(5780396145070810093L);

  static private long maskZ = Long.reverse(5780396145070810093L);

  static private int maskAb = Integer.reverse(-536870912);

  static private int active = Integer.reverse(-1);

  static private long maskAd = Long.reverse(3618668323932972013L);

  static private long maskAj = Long.reverse(7061644215716937728L);

  static private long maskAi = Long.reverse(5780396145070810093L);

  static private int maskAk = Integer.reverse(1342177280);

  static private int cause = Integer.reverse(0);

  static private long maskAm = Long.reverse(3618668323932972013L);

  static private int maskAl = (-1 >>> 160 | -1 << -160) & ~0b0;

  static private int maskAn = (184549376 >>> 184 | 184549376 << ~184 + 1) & ~0b0;

  static private long maskAo = Long.reverse(3618668323932972013L);

  static private int maskAp = Integer.reverse(805306368);

  static private long maskAq = Long.reverse(3618668323932972013L);

  static private int maskAr = Integer.reverse(-1342177280);

  static private long maskAs = Long.reverse(3618668323932972013L);

  static private int maskAt = 458752 >>> 15 | 458752 << -15;

  static private long maskAu = Long.reverse(3618668323932972013L);

  static private int maskAv = Integer.reverse(-268435456);

  static private int maskAw = Integer.reverse(-1);

  static private long maskAx = Long.reverse(3618668323932972013L);

  static private int nSource = Integer.reverse(Integer.MIN_VALUE);

  static private int spamStep = (8 >>> 195 | 8 << -195) & ~0b0;

  static private int blockedStep = (2097152 >>> 53 | 2097152 << -53) & ~0b0;

  static private int oSource = Integer.reverse(Integer.MIN_VALUE);

  static private int markerBase = Integer.reverse(1342177280);

  static private int maskAf = Integer.reverse(-1);

  static private long maskAg = Long.reverse(3618668323932972013L);

  static private int maskAh = Integer.reverse(-1879048192);

  private static String linkedText0(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(0);
    if (entry == null) {
      try {
        entry = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText1(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(2);
    if (entry == null) {
      try {
        entry = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText2(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(3);
    if (entry == null) {
      try {
        entry = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText3(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(4);
    if (entry == null) {
      try {
        entry = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText4(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(5);
    if (entry == null) {
      try {
        entry = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText5(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(6);
    if (entry == null) {
      try {
        entry = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText6(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(7);
    if (entry == null) {
      try {
        entry = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText7(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(8);
    if (entry == null) {
      try {
        entry = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText8(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(9);
    if (entry == null) {
      try {
        entry = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText9(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(10);
    if (entry == null) {
      try {
        entry = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText10(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(11);
    if (entry == null) {
      try {
        entry = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText11(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(12);
    if (entry == null) {
      try {
        entry = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText12(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(13);
    if (entry == null) {
      try {
        entry = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText13(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(14);
    if (entry == null) {
      try {
        entry = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText14(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(15);
    if (entry == null) {
      try {
        entry = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String linkedText15(int index, long keyframe) {

    Linkage entry;

    entry = Linkage.cells.get(16);
    if (entry == null) {
      try {
        entry = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        entry = Linkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, keyframe);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16 ^ 1);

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

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        failure = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(cause.getMessage());
      }
      failure.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return failure;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  private static MethodHandle bootstrapHandle() {

    Linkage entry;

    entry = Linkage.cells.get(1);
    if (entry == null) {
      try {
        entry = Linkage.keep(1, MethodHandles.lookup()
            .findStatic(ConnectionHandle.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        entry = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        entry = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) entry.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class};
    return MethodType.methodType(Object.class, args);
  }

  private static MethodType textType() {
    Class<?>[] args = new Class<?>[] {
        int.class, long.class};
    return MethodType.methodType(String.class, args);
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {

    try {
      return new MutableCallSite(caller
          .findStatic(ConnectionHandle.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(StringDecoderB3.decodeA("", (byte) 97, 65), ConnectionHandle.class.getClassLoader()))
          .asType(type));
    } catch (Exception error) {
      throw new RuntimeException(ArrayStringHelper.decodeE("", (byte) 97, 69) + name + DescriptorDecoder.decodeD("", (byte) 97, 68) + type.toString(), error);
    }
  }

  static {
    marker = markerBase;
  }
}
