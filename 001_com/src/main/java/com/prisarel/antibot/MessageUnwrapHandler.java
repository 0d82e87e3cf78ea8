/*
 * Netty inbound handler that swaps a ReferenceCountedByteBuf message for the buffer it holds
 * before passing it on, used through the single INSTANCE. Its static setup builds a table of
 * encrypted strings and decrypts NAME from it through a call site linked on first use:
 * decryptLinked asks linkHandle for the bootstrap handle, bootstrap wraps the decrypting method a
 * in a MutableCallSite, and a decrypts and caches the entry. Linking results and errors are stored
 * once per slot in Linkage, so later calls reuse them and a failed link fails the same way each
 * time.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

/**
 * Sharable lets Netty add this one instance to many pipelines; the handler keeps no per-channel
 * state.
 */
@ChannelHandler.Sharable
public class MessageUnwrapHandler extends ChannelInboundHandlerAdapter {

  private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
  /**
   * Plaintext cache indexed like encrypted; a null entry means that index has not been decrypted
   * yet.
   */
  private static String[] decrypted;
  private static String[] encrypted;
  private static int tableSize = 0, nameIndex = 0;
  private static long keyPart = 0, keyMask = 0, seed = 0;

  public static final String NAME;

  static {
    tableSize = Integer.reverse(Integer.MIN_VALUE);
    // Both operands shift zero, so nameIndex is 0.
    nameIndex = (0 << ~47 + 1) | (0 >>> 47);

    keyPart = Long.reverse(-4342790153865598298L);
    keyMask = Long.reverse(-720575940379279360L);

    // The tables are allocated and filled before NAME is decrypted, since decryption reads
    // encrypted and writes decrypted.
    decrypted = new String[cacheSize];
    encrypted = new String[tableSize];
    loadEncrypted();
    // The key passed in is keyPart ^ keyMask; a mixes it with two more constants before building
    // the cipher key.
    NAME = decryptLinked(nameIndex, keyPart ^ keyMask);
  }

  static {
    // Runs after the block above, as static blocks run in text order, so NAME is already set when
    // the instance is made; INSTANCE may be assigned here before its declaration for the same
    // reason.
    MessageUnwrapHandler handler = new MessageUnwrapHandler();
    INSTANCE = handler;
  }

  public static final MessageUnwrapHandler INSTANCE;

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    // Other message types pass through unchanged; only the wrapped buffer, not the wrapper,
    // reaches the next handler.
    if (msg instanceof ReferenceCountedByteBuf) {
      msg = ((ReferenceCountedByteBuf) msg).buf;
    }
    super.channelRead(ctx, msg);
  }

  // Bootstrap of the decryption call site; the target method is looked up by the name "a"
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // asType adapts the found handle to the requested type so a later invokeExact with that type
      // matches; any lookup failure is rethrown with the name and type in its message.
      return new MutableCallSite(lookup.findStatic(MessageUnwrapHandler.class,
              new String(new byte[]{97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(StringDecoder14.decodeExtended("", (byte) 83, 69),
                      MessageUnwrapHandler.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(LinkMessageDecoder.decode("", (byte) 83, 69) + name
              + TypeMessageDecoder.decode("", (byte) 83, 65) + type.toString(), e);
    }
  }

  // Decrypts the table entry at the given index once and caches the result
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
          InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Once decrypted[index] is set, later calls return it without building a cipher or key.
    long mixedKey = key ^ 0x6fL ^ 0x5361f866bc07fe21L;
    if (decrypted[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String());
        secretKeyFactory = SecretKeyFactory.getInstance(new String());
      } catch (Exception e) {
        throw new RuntimeException(CipherMessageDecoder.decode("", (byte) 77, 68));
      }
      byte[] keyBytes = new byte[8];
      // Splits mixedKey big-endian into eight bytes: byte 0 is bits 63 to 56, and for each j the
      // left shift by 8*j then unsigned shift by 56 picks the next byte, e.g. j = 1 gives bits 55
      // to 48.
      keyBytes[0] = (byte) (mixedKey >>> 56);
      for (int j = 1; j < 8; ++j) {
        keyBytes[j] = (byte) (mixedKey << j * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE with an all-zero 8-byte IV; the entry is Base64-decoded
      // first and the result read as UTF-8.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
    }
    return decrypted[index];
  }

  // Fills the table of encrypted strings
  private static void loadEncrypted() {
    try {
      seed = 7302414295851261379L;
      long key = seed ^ 0x5361f866bc07fe21L;
      Cipher cipher = Cipher.getInstance(new String());
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String());
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int j = 1; j < 8; ++j) {
        keyBytes[j] = (byte) (key << j * 8 >>> 56);
      }
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      // With k = 1 only j = 0 runs, so slot 0 is filled by case 0.
      for (int j = 0, k = 1; j < k; ++j) {
        switch (j) {
          case 0: {
            encrypted[0] = StringDecryptorD.decode(new String(), (byte) 121, 70);
            break;
          }
          case 1: {
            encrypted[0] = StringDecoder14.decode(new String(), (byte) 121, 65);
            break;
          }
          case 2: {
            encrypted[0] = StringDecoder12.decode(new String(), (byte) 121, 69);
            break;
          }
          case 4: {
            encrypted[0] = StringTableB.decode(new String(), (byte) 121, 66);
            break;
          }
          default:
            break;
        }
      }
    } catch (Throwable e) {
      // Rethrows any failure unchanged, checked or not, so class initialization fails with the
      // original error.
      throw sneakyThrow(e);
    }
  }

  /**
   * The cast to T is erased at runtime, letting a checked Throwable leave undeclared; the return
   * type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Links cell 0 on first call, then calls its target with invokeExact, which needs the exact
   * (int, long) String type that site checked.
   */
  private static String decryptLinked(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "",
                MethodType.methodType(String.class, int.class, long.class)), null);
      } catch (LinkageError linkageError) {
        // The linking error is stored instead of thrown; linked.get() below rethrows it now and on
        // every later call.
        linked = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) linked.get())
              .getTarget()
              .invokeExact(index, key);
    } catch (Throwable throwable) {
      // Rethrows the target's or the linking failure as is.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle, typed (Lookup, String, MethodType) Object, that
   * decryptLinked hands to Linkage.site.
   */
  private static MethodHandle linkHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        MethodType methodType = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
        MethodHandle methodHandle = MethodHandles.lookup().findStatic(MessageUnwrapHandler.class, "", methodType);
        linked = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        // Reflective failures become the matching LinkageError so they can be cached and rethrown
        // like other linking errors.
        LinkageError linkageError = Linkage.failure(reflectiveOperationException);
        linked = Linkage.keep(1, null, linkageError);
      } catch (LinkageError linkageError) {
        linked = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) linked.get();
  }

  // Holds the linked call sites and handles, or the error that linking them raised
  private static final class Linkage {

    /**
     * Slot 0 holds the call site used by decryptLinked, slot 1 the bootstrap handle from
     * linkHandle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first Linkage stored in a cell; a thread that loses the race
      // gets the winner's entry, so every caller sees one result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the value, or rethrows the stored error on each call.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * arguments go to the bootstrap as (lookup, name, type); the result must be a CallSite whose
     * target type equals arguments[2], otherwise ClassCastException or WrongMethodTypeException is
     * thrown and wrapped below in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made)
                .getTarget()
                .type()
                .equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with Lookup first; its result is passed
     * through an identity handle of the class in arguments[2], which casts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        MethodType methodType = bootstrap.type();
        if (methodType.parameterCount() < 2 || methodType.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned directly; otherwise the error type follows the exception
     * kind, IncompatibleClassChangeError by default, e.g. NoSuchMethodException becomes
     * NoSuchMethodError.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      // The new error's cause is the original cause when present, else the exception itself.
      linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return linkageError;
    }

    /**
     * Same unchecked rethrow as sneakyThrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
