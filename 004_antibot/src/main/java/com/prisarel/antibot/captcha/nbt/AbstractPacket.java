package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.EntryDecoder;
import com.prisarel.antibot.FailureTextDecoder;
import com.prisarel.antibot.captcha.nbt.MessageDecoder;
import com.prisarel.antibot.RecordDecoder;
import com.prisarel.antibot.SeparatorDecoder;
import com.prisarel.antibot.TableDecoder;
import com.prisarel.antibot.ValueDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public abstract class AbstractPacket extends Tag {

  public abstract int getType();

  /**
   * Only the type id is written here. writeByte keeps the low 8 bits, so getType must fit in
   * 0..255.
   */
  public void writeTo(DataOutputStream out) throws IOException {
    out.writeByte(this.getType());
  }

  public AbstractPacket copyPacket() throws CloneNotSupportedException {
    return (AbstractPacket) super.clone();
  }

  /**
   * clone routes through copyPacket, so copyPacket must not call clone() or the two recurse.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return copyPacket();
  }

  /**
   * Ids 1 to 6 have fixed widths, while 7 to 12 read their own length data. An unknown id skips
   * nothing, and stream errors are dropped here.
   */
  static void skipPayload(byte tagId, DataInputStream in) {
    try {
      switch (tagId) {
        case 1:
          in.skipBytes(AbstractPacket.skipBytes1);
          break;
        case 2:
          in.skipBytes(AbstractPacket.skipBytes2);
          break;
        case 3:
          in.skipBytes(AbstractPacket.skipBytes3);
          break;
        case 4:
          in.skipBytes(AbstractPacket.skipBytes4);
          break;
        case 5:
          in.skipBytes(AbstractPacket.skipBytes5);
          break;
        case 6:
          in.skipBytes(AbstractPacket.skipBytes6);
          break;
        case 7:
          BytePayload.skipSized(in);
          break;
        case 8:
          StringTag.skipPayload(in);
          break;
        case 9:
          ListTag.skipPayload(in);
          break;
        case 10:
          CompoundTag.skipPayload(in);
          break;
        case 11:
          NbtIntArrayTag.skipPayload(in);
          break;
        case 12:
          CaptchaLongArray.skipRecords(in);
          break;
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * An unknown id produces an NbtCaptchaMessage carrying the id instead of throwing.
   */
  public static AbstractPacket readPacket(byte tagId, DataInputStream in) {
    switch (tagId) {
      case 1:
        return NbtCaptchaType.readFrom(in);
      case 2:
        return CaptchaStatus.read(in);
      case 3:
        return IntTag.readTag(in);
      case 4:
        return LongValue.read(in);
      case 5:
        return FloatValue.read(in);
      case 6:
        return CaptchaDouble.read(in);
      case 7:
        return BytePayload.read(in);
      case 8:
        return StringTag.read(in);
      case 9:
        return ListTag.read(in);
      case 10:
        return CompoundTag.readCompound(in);
      case 11:
        return NbtIntArrayTag.read(in);
      case 12:
        return CaptchaLongArray.read(in);
      default:
        return new NbtCaptchaMessage(callSite(AbstractPacket.siteIndex, AbstractPacket.siteKey) + tagId);
    }
  }

  private static int skipBytes1;
  private static int skipBytes2;
  private static int skipBytes3;
  private static int skipBytes4;
  private static int skipBytes5;
  private static int skipBytes6;
  private static int encryptedCount;
  private static int decryptedCount;
  private static String[] encryptedStrings3;
  private static String[] decryptedStrings2;
  private static long cipherSeed;
  /**
   * Integer.reverse(0) is 0, which is the single valid table index.
   */
  private static int siteIndex = Integer.reverse(0);
  private static long siteKey;

  static {
    AbstractPacket.siteKey = Long.reverse(8460615142295620732L);
    // These widths are derived by bit arithmetic. Here 32768 is 2^15; shifting it right by 15
    // gives 1, and the shift of -15 acts as a left shift by 17, which pushes the bit past bit 31
    // and leaves 0. The result is 1.
    AbstractPacket.skipBytes1 = 32768 >>> 15 | 32768 << -15;
    // Integer.reverse moves bit 30 to bit 1, giving 2. The next lines follow the same pattern: bit
    // 29 gives 4 and bit 28 gives 8.
    AbstractPacket.skipBytes2 = Integer.reverse(1073741824);
    AbstractPacket.skipBytes3 = Integer.reverse(536870912);
    AbstractPacket.skipBytes4 = Integer.reverse(268435456);
    // The shift counts are taken mod 32, so >>> 59 acts as >>> 27 and turns 2^29 into 4, while <<
    // -59 acts as << 5 and overflows to 0. The result is 4.
    AbstractPacket.skipBytes5 = (536870912 >>> 59 | 536870912 << -59) & ~0;
    AbstractPacket.skipBytes6 = Integer.reverse(268435456);
    // Integer.reverse(MIN_VALUE) is 1, so both tables hold one entry and only index 0 is valid.
    AbstractPacket.decryptedCount = Integer.reverse(Integer.MIN_VALUE);
    AbstractPacket.encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    // Both arrays must exist before initTables runs, because it writes into encryptedStrings3
    // directly.
    AbstractPacket.decryptedStrings2 = new String[AbstractPacket.decryptedCount];
    AbstractPacket.encryptedStrings3 = new String[AbstractPacket.encryptedCount];
    initTables();
  }

  // Bootstrap for the call site in callSite; looked up by name from bootstrapHandle.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // asType adapts the found handle to the requested call-site type. A mismatch lands in the
      // catch block, and the name is used only in its message.
      return new MutableCallSite(lookup.findStatic(AbstractPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u04d9\u04fb\u04fd\u04dd\u0501\u0520\u0518\u052e\u051a\u04e9\u0527\u051d\u052b\u0525\u04ee\u0513\u0535\u0534\u052c\u0532\u052c\u0501", (byte) 84, 68), AbstractPacket.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(MessageDecoder.decode("\u018a\u0197\u0196\u0159\u0199\u0195\u0190\u0199\u01a4\u0193\u0160\u0193\u01a1\u01a8\u019e\u0198\u01a6\u01ac\u0168\u019d\u019c\u01ac\u01b1\u01a1\u01a7\u01a1\u0170\u01b0\u01a5\u01b8\u0174\u04fa\u04da\u04fa\u050b\u0500\u04ee\u0514\u04ed\u0188", (byte) 84, 66) + name + SeparatorDecoder.decode("\u054a", (byte) 84, 69) + type.toString(), e);
    }
  }

  // Looked up by name from c; decrypts a table entry on first use and caches it.
  private static String a(int idx, long siteKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long runtimeSeed = siteKey ^ 0x5cL ^ 0xea6cec2f55489cb1L;
    // A null slot means the entry has not been decrypted yet. Later calls return the cached string
    // without touching the cipher.
    if (AbstractPacket.decryptedStrings2[idx] == null) {
      final Cipher cipher;
      final SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (7 + 61), (byte) (15 + 54), (byte) (77 + 6), (byte) (28 + 19), (byte) (63 + 4), (byte) (26 + 40), (byte) (2 + 65), (byte) (5 + 42), 80, 75, (byte) (48 + 19), (byte) (32 + 51), (byte) (34 + 19), (byte) (79 + 1), (byte) (12 + 85), (byte) (25 + 75), (byte) (24 + 76), (byte) (70 + 35), (byte) (85 + 25), (byte) (71 + 32)}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (74 + 9)}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(FailureTextDecoder.decode("\u0164\u0171\u0170\u0133\u0173\u016f\u016a\u0173\u017e\u016d\u013a\u016d\u017b\u0182\u0178\u0172\u0180\u0186\u0142\u0177\u0176\u0186\u018b\u017b\u0181\u017b\u014a\u018a\u017f\u0192\u014e\u04d4\u04b4\u04d4\u04e5\u04da\u04c8\u04ee\u04c7", (byte) 65, 65));
      }
      byte[] key = new byte[8];
      key[0] = (byte) (runtimeSeed >>> 56);
      for (int i = 1; i < 8; ++i) {
        // The key is the seed's 8 bytes, most significant first. For i = 1, shifting left 8 and
        // then taking the top 8 bits yields the second-highest byte.
        key[i] = (byte) (runtimeSeed << i * 8 >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(key);
      SecretKey sk = keyFactory.generateSecret(keySpec);
      // The IV is all zero, so the output depends only on the key and the ciphertext.
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, sk, iv);
      // Table entries are Base64 text. Malformed input or bad padding propagates out of this
      // method.
      byte[] ba = Base64.getDecoder().decode(AbstractPacket.encryptedStrings3[idx]);
      byte[] decryptedBytes = cipher.doFinal(ba);
      AbstractPacket.decryptedStrings2[idx] = new String(decryptedBytes, StandardCharsets.UTF_8);
    }
    return AbstractPacket.decryptedStrings2[idx];
  }

  private static void initTables() {

    AbstractPacket.cipherSeed = 4481727672394995442L;
    long cipherRuntimeSeed = AbstractPacket.cipherSeed ^ 0xea6cec2f55489cb1L;
    try {
      final Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (21 + 47), 69, (byte) (46 + 37), (byte) (16 + 31), (byte) (55 + 12), 66, (byte) (64 + 3), (byte) (35 + 12), (byte) (76 + 4), (byte) (27 + 48), (byte) (28 + 39), (byte) (82 + 1), (byte) (31 + 22), (byte) (41 + 39), (byte) (95 + 2), (byte) (34 + 66), (byte) (59 + 41), (byte) (87 + 18), (byte) (42 + 68), (byte) (68 + 35)}, StandardCharsets.UTF_8));
      final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (12 + 57), 83}, StandardCharsets.UTF_8));
      byte[] key = new byte[8];
      key[0] = (byte) (cipherRuntimeSeed >>> 56);
      for (int j = 1; j < 8; ++j) {
        key[j] = (byte) (cipherRuntimeSeed << j * 8 >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(key);
      SecretKey sk = keyFactory.generateSecret(keySpec);
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(2, sk, iv);
      for (int i = 0; i < 1; ++i) {
        switch (i) {
          case 0:
            AbstractPacket.encryptedStrings3[0] = TableDecoder.decode("\u04d1\u04c6\u04ed\u04c3\u04dd\u04af\u04b2\u04ef\u04cf\u04d3\u04e7\u04ed\u04fe\u04cb\u04d5\u04dd\u04da\u04ef\u04d9\u04d1\u04e3\u04d5\u04c2\u04d6\u04ff\u04e0\u04e6\u04f9\u0505\u04d6\u04ea\u050f", (byte) 65, 67);
            break;
          case 1:
            AbstractPacket.encryptedStrings3[0] = EntryDecoder.decode("\u015a\u014f\u0176\u014c\u0166\u0138\u013b\u0178\u0158\u015c\u0170\u0176\u0187\u0154\u015e\u0166\u0163\u0178\u0162\u015a\u016c\u015d\u014e\u015a\u018c\u017f\u0184\u0167\u0175\u0149\u0181\u0158", (byte) 65, 65);
            break;
          case 2:
            AbstractPacket.encryptedStrings3[0] = ValueDecoder.decode("\u0543\u0572\u052f\u054c\u0565\u052d\u0571\u0554\u053b\u053a\u0557\u0538\u0574\u055d\u055e\u0582\u0571\u0573\u053f\u0569\u057e\u0579\u0550\u0551", (byte) 65, 69);
            break;
          case 4:
            AbstractPacket.encryptedStrings3[0] = RecordDecoder.decode("\u054e\u056d\u0570\u0569\u0574\u056c\u0556\u0539\u056b\u0547\u056e\u054b\u055e\u0558\u055d\u0572\u057e\u0556\u057d\u055d\u0557\u0558\u054c\u056e\u056e\u0577\u0569\u0559\u0570\u0567\u056c\u055e", (byte) 65, 70);
            break;
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * The cast to T is erased, so checked throwables escape unwrapped. The declared return type lets
   * callers write "throw rethrow(...)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static String callSite(int id, long key) {
    // Cell 0 caches the linked call site, so linking happens once per class.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to c, or the error from looking it up.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AbstractPacket.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType callSiteType() {
    Class<?>[] parameters = new Class<?>[]{int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  // Lazily resolved cells holding the call site and its bootstrap handle, or the linkage error.
  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int id, Object value, LinkageError error) {
      // compareAndSet makes the first stored result win. A thread that loses the race returns the
      // winner's value, not its own.
      cells.compareAndSet(id, null, new Linkage(value, error));
      return cells.get(id);
    }

    /**
     * A cached linkage error is rethrown on every call, so a failed link is never retried.
     */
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
        // The target must match callSiteType exactly, because callSite invokes it with invokeExact
        // on (int, long) returning String.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is. Otherwise the exception type picks the error, and
      // later checks replace the IncompatibleClassChangeError default.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * This uses the same erased cast as rethrow, so a checked exception from invokeExact leaves
     * callSite as thrown.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
