package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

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

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Unwraps outgoing {@link Frame} messages before they are written.
 */
@ChannelHandler.Sharable
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OutboundPacketUnwrapper extends ChannelOutboundHandlerAdapter {

  /**
   * Index into the encrypted table.
   */
  private static final int SITE_SEED = 0;

  /**
   * The key passed to the decrypt is TABLE_KEY_HIGH ^ TABLE_KEY_LOW. Changing either constant
   * changes the key.
   */
  private static final long TABLE_KEY_HIGH = Long.reverse(-8849003678509147277L);

  private static final long TABLE_KEY_LOW = Long.reverse(-1008806316530991104L);

  // Links the decrypt call site on first use and invokes it.
  private static String linkedDecrypt(int siteSeed, long tableKey) {
    // Slot 0 holds the linked call site, or the LinkageError from linking it. A failed link is
    // cached and rethrown on every later call, never retried.
    CallSiteCell linked = CallSiteCell.cells.get(0);
    if (linked == null) {
      try {
        linked =
            CallSiteCell.keep(
                0,
                CallSiteCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()),
                null);
      } catch (LinkageError ex) {
        linked = CallSiteCell.keep(0, null, ex);
      }
    }
    try {
      // invokeExact needs the call type to be exactly (int, long) returning String, matching
      // decryptType(). Changing an argument type or dropping the String cast throws
      // WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteSeed, tableKey);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  // Bootstrap method: binds the call site to the static method "a".
  private static Object c(MethodHandles.Lookup lookup, String pad, MethodType methodType) {
    try {
      // asType adapts the found method to the type the call site asks for.
      return new MutableCallSite(
          lookup.findStatic(
              OutboundPacketUnwrapper.class,
              new String(new byte[] {0x61}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  EncodedStringDecoder2.decode(
                      "\u0482\u04a4\u04a6\u0486\u04aa\u04c9\u04c1\u04d7\u04c3\u0492\u04d0\u04c6\u04d4\u04ce\u0497\u04bc\u04de\u04dd\u04d5\u04db\u04d5\u04aa",
                      (byte) 55,
                      68),
                  OutboundPacketUnwrapper.class.getClassLoader())).asType(methodType));
    } catch (Exception e) {
      // The message includes the requested name and type, to show which link failed.
      throw new RuntimeException(
          MethodDescriptorDecoder.decode(
                  "\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u0810\u082a\u0831\u0810\u0805\u0837\u0836\u082c\u04af",
                  (byte) 55,
                  68)
              + pad
              + StringDecoderG.decode("\u052d", (byte) 55, 70)
              + methodType.toString(),
          e);
    }
  }

  static {
    // Static initializers run in source order, so INSTANCE is set before the table is built.
    INSTANCE = new OutboundPacketUnwrapper();
  }

  /**
   * Holds a value or a LinkageError, so a lookup result and a lookup failure are cached the same
   * way.
   */
  private static final class CallSiteCell {

    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(2);

    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps only the first cell stored, so threads racing to link all get back the
      // same cell.
      cells.compareAndSet(index, null, new CallSiteCell(value, error));
      return cells.get(index);
    }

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
        // args[2] is the requested MethodType (lookup, name, type). The bootstrap's target must
        // match it exactly, as for a JVM call site.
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
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // A LinkageError cause is returned as is. Otherwise the reflective exception becomes the
      // matching LinkageError subclass, with IncompatibleClassChangeError as the fallback.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    /**
     * Rethrows any throwable, checked ones included, without wrapping. It never returns. The
     * return type only lets callers write "throw pass(t)".
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  public static final OutboundPacketUnwrapper INSTANCE;

  // Decrypts an entry of the encrypted table once and caches the result.
  private static String a(int i, long tableKey)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    // Each table entry is decrypted at most once, and i must be below encryptedTableSize. Two
    // threads may both decrypt the same entry before either stores it.
    long tableKeyl = tableKey ^ 0x4f ^ 0x5afd44490cb2ea6L;
    if (decryptedCache[i] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher =
            Cipher.getInstance(
                new String(
                    new byte[] {
                      (byte) (61 + 7),
                      (byte) (31 + 38),
                      (byte) (28 + 55),
                      (byte) (30 + 17),
                      (byte) (40 + 27),
                      (byte) (54 + 12),
                      0x43,
                      (byte) (41 + 6),
                      (byte) (42 + 38),
                      (byte) (15 + 60),
                      (byte) (50 + 17),
                      0x53,
                      (byte) (6 + 47),
                      (byte) (47 + 33),
                      (byte) (22 + 75),
                      (byte) (57 + 43),
                      (byte) (64 + 36),
                      (byte) (2 + 103),
                      (byte) (39 + 71),
                      (byte) (67 + 36)
                    },
                    StandardCharsets.UTF_8));
        keyFactory =
            SecretKeyFactory.getInstance(
                new String(new byte[] {(byte) (66 + 2), (byte) (62 + 7), 0x53}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        // The cause is not attached, so the original provider exception is lost.
        throw new RuntimeException(
            CipherMessageDecoder.decode(
                "\u0484\u0491\u0490\u0453\u0493\u048f\u048a\u0493\u049e\u048d\u045a\u048d\u049b\u04a2\u0498\u0492\u04a0\u04a6\u0462\u07d7\u07f1\u07f8\u07d7\u07cc\u07fe\u07fd\u07f3",
                (byte) 36,
                67));
      }
      byte[] masterKeyRaw = new byte[8];
      masterKeyRaw[0] = (byte) (tableKeyl >>> 56);
      for (int j = 1; j < 8; ++j) {
        // This copies the long into 8 bytes, most significant first. For example,
        // 0x0102030405060708L gives {1, 2, 3, 4, 5, 6, 7, 8}.
        masterKeyRaw[j] = (byte) (tableKeyl << j * 8 >>> 56);
      }
      DESKeySpec masterKeySpec = new DESKeySpec(masterKeyRaw);
      SecretKey masterKey = keyFactory.generateSecret(masterKeySpec);
      // Mode 2 is Cipher.DECRYPT_MODE. The IV is all zero bytes.
      cipher.init(2, masterKey, new IvParameterSpec(new byte[8]));
      decryptedCache[i] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedTable[i])), StandardCharsets.UTF_8);
    }
    return decryptedCache[i];
  }

  public static final String handlerTag;

  private static final int encryptedTableSize;

  private static final int decryptedCacheSize;

  private static final String[] decryptedCache;

  private static final String[] encryptedTable;

  private static long cipherSeed;

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class<?>[] {Integer.TYPE, Long.TYPE});
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to the bootstrap method c, or the error from looking it up.
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell != null) {
      return (MethodHandle) cell.get();
    }
    try {
      MethodHandle raw =
          MethodHandles.lookup()
              .findStatic(OutboundPacketUnwrapper.class, "c", bootstrapType());
      return (MethodHandle) CallSiteCell.keep(1, raw, null).get();
    } catch (ReflectiveOperationException ex) {
      return (MethodHandle) CallSiteCell.keep(1, null, CallSiteCell.failure(ex)).get();
    } catch (LinkageError ex) {
      return (MethodHandle) CallSiteCell.keep(1, null, ex).get();
    }
  }

  static {
    // Both sizes are 1, so SITE_SEED may only be 0.
    decryptedCacheSize = 1;
    encryptedTableSize = 1;
    cipherSeed = -3541401146757198687L;
    decryptedCache = new String[decryptedCacheSize];
    encryptedTable = new String[encryptedTableSize];

    try {
      long state = cipherSeed;
      int length = 1;
      int index = 0;
      long key = state ^ 0x5afd44490cb2ea6L;
      Cipher cipher =
          Cipher.getInstance(
              new String(
                  new byte[] {
                    (byte) (12 + 56),
                    (byte) (23 + 46),
                    (byte) (72 + 11),
                    (byte) (11 + 36),
                    (byte) (50 + 17),
                    (byte) (5 + 61),
                    (byte) (14 + 53),
                    (byte) (42 + 5),
                    (byte) (45 + 35),
                    (byte) (45 + 30),
                    (byte) (12 + 55),
                    (byte) (69 + 14),
                    (byte) (26 + 27),
                    (byte) (34 + 46),
                    (byte) (64 + 33),
                    100,
                    100,
                    (byte) (6 + 99),
                    (byte) (66 + 44),
                    (byte) (66 + 37)
                  },
                  StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {0x44, 0x45, 0x53}, StandardCharsets.UTF_8));
      byte[] keyRaw = new byte[8];
      keyRaw[0] = (byte) (key >>> 56);
      for (int i = 1; i < keyRaw.length; ++i) {
        keyRaw[i] = (byte) (key << i * 8 >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyRaw);
      SecretKey secretKey = keyFactory.generateSecret(keySpec);
      cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
      // With length 1 the loop runs once, index 0, and fills slot 0 of the table.
      while (index < length) {
        switch (index) {
          case 0:
            encryptedTable[0] =
                StringDecoderA.decode(
                    "\u0452\u044e\u0472\u0464\u045c\u0460\u043a\u0468\u0441\u0462\u047f\u0465\u0466\u0460\u0459\u048f\u0486\u0474\u048e\u0491\u0468\u045f\u045c\u045d",
                    (byte) 28,
                    67);
            index++;
            break;
          case 1:
            encryptedTable[0] =
                ChannelStringsB.decode(
                    "\u0452\u044e\u0472\u0464\u045c\u0460\u043a\u0468\u0441\u0462\u047f\u048b\u045e\u0482\u044f\u0459\u0460\u0460\u0492\u0469\u0494\u048c\u0490\u046f\u048a\u0492\u048f\u046a\u0455\u0457\u0457\u046e",
                    (byte) 28,
                    67);
            index++;
            break;
          case 2:
            encryptedTable[0] =
                StringDecoder8.decode(
                    "\u043b\u045a\u0436\u0483\u0477\u0485\u0478\u0451\u0467\u043d\u046d\u047a\u0486\u0470\u045e\u046b\u0460\u0466\u0487\u0460\u0474\u0484\u0451\u0499\u0479\u0487\u0489\u048c\u0479\u046f\u0457\u047b",
                    (byte) 28,
                    68);
            index++;
            break;
          case 4:
            encryptedTable[0] =
                StringDecoder.decode(
                    "\u0126\u0109\u012d\u010a\u010b\u011f\u0130\u0120\u0137\u0126\u0136\u00fa\u010d\u0117\u011d\u00f1\u0110\u0130\u0100\u0137\u013f\u011d\u010a\u010b",
                    (byte) 28,
                    65);
            index++;
            break;
          default:
            index++;
            break;
        }
      }
    } catch (Throwable t) {
      // Rethrown unwrapped. Any failure here fails class initialization.
      throw rethrow(t);
    }

    // This must come after the table is filled and both arrays are allocated, because the decrypt
    // reads them.
    handlerTag = linkedDecrypt(SITE_SEED, TABLE_KEY_HIGH ^ TABLE_KEY_LOW);
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise pr) {
    // A Frame is replaced by its buffer before it goes further down the pipeline. Other messages
    // pass unchanged.
    if (msg instanceof Frame) {
      msg = ((Frame) msg).getBuffer();
    }
    super.write(ctx, msg, pr);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
