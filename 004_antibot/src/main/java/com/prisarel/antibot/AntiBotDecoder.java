/*
 * Decodes each inbound Netty frame into one protocol packet and rejects frames whose packet leaves
 * bytes unread. decode picks the packet registry from the session's current state and the strict
 * flag, reads a VarInt id, builds the packet, fills it using the current mode and passes it on.
 * The error text for leftover bytes is joined from five strings returned by call sites that are
 * linked on first use and kept in the Linkage cells. The static block fills the encrypted string
 * table during class initialization, before any decoder instance exists.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotDecoder extends ByteToMessageDecoder {

  /**
   * Set in initStrings and combined with a fixed constant there to form the DES key.
   */
  private static long keySeed;
  private static int tableSize = Integer.reverse(-1610612736);
  private static int cacheSize = 320 >>> 134 | 320 << -134;
  /**
   * Decrypted strings by index; a null slot means that index has not been decrypted yet.
   */
  private static String[] cache = new String[cacheSize];
  /**
   * Base64 ciphertexts by index, filled by initStrings and read by a.
   */
  private static String[] strings = new String[tableSize];
  /**
   * Supplies the session whose state selects the packet registry on every decode call.
   */
  private final ChannelHandlerBase cachedConfigSource;

  /**
   * Passed to every packet.read call; starts at sizeO until setMode changes it.
   */
  private int mode = AntiBotDecoder.sizeO;
  /**
   * Chooses which registry variant the protocol state returns.
   */
  private final boolean strict;

  public void setMode(int mode) {
    this.mode = mode;
  }

  static {
    // Must stay below the cache and strings declarations: static initializers run in textual
    // order, so moving it up would leave strings null when initStrings writes to it.
    AntiBotDecoder.initStrings();
  }

  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // asType adapts the found method to the type the caller requested; a failure there, or in
      // the lookup, is caught below and rethrown with the name and type in its message.
      return new MutableCallSite(
          lookup.findStatic(
              AntiBotDecoder.class,
              new String(new byte[] {97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  AccountTexts.decode("", (byte) 39, 66),
                  AntiBotDecoder.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(EncodedStrings09.unmask("", (byte) 39, 69) + name
          + MessageStringDC.reveal("", (byte) 39, 65) + type.toString(), exception);
    }
  }

  // Decrypts the string at the given index once and caches it; found by name from bootstrap.
  private static String a(int id, long key)
      throws InvalidAlgorithmParameterException,
             InvalidKeyException,
             InvalidKeySpecException,
             BadPaddingException,
             IllegalBlockSizeException {
    // Mixes the caller's key with two fixed constants, so the DES key depends on both.
    key = key ^ 0x6dL ^ 0x9ab72bc9162bf079L;
    // Each index is decrypted at most once; later calls return the cached text.
    if (cache[id] == null) {
      Cipher des;
      SecretKeyFactory keyFactory;
      try {
        des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(BitDecoder.decode("", (byte) 56, 66));
      }
      // Splits the long into eight big-endian bytes: for 0x0102030405060708, i = 1 shifts left 8
      // bits to 0x0203040506070800 and then right 56 to give 0x02, and so on up to 0x08.
      byte[] deskey = new byte[8];
      deskey[0] = (byte)(key >>> 56);
      for (int i = 1; i < 8; ++i) {
        deskey[i] = (byte)(key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      des.init(
          2,
          keyFactory.generateSecret(new DESKeySpec(deskey)),
          new IvParameterSpec(new byte[8]));
      // The stored text is Base64-decoded, decrypted and read back as UTF-8.
      cache[id] =
          new String(des.doFinal(Base64.getDecoder().decode(strings[id])), StandardCharsets.UTF_8);
    }
    return cache[id];
  }

  private static int zeroFlag = Integer.reverse(0x000000);
  private static long keyB = Long.reverse(-1894425896485992754L);
  private static long keyD = Long.reverse(-5332261958806667264L);
  private static int codeE = Integer.reverse(0x80000000);
  private static long keyF = Long.reverse(6031909447686080206L);
  private static int codeG = 0x1000 >>> 235 | 0x1000 << -235;
  private static long keyH = Long.reverse(-1894425896485992754L);
  private static long keyI = Long.reverse(-5332261958806667264L);
  private static int offsetJ = 0xC000 >>> 78 | 0xC000 << ~78 + 1;
  private static long keyK = Long.reverse(6031909447686080206L);
  private static int maskL = Integer.reverse(0x20000000);
  private static int maskM = 0xFFFFFFFF >>> 154 | 0xFFFFFFFF << -154;
  private static long keyN = Long.reverse(6031909447686080206L);
  private static int sizeO = Integer.reverse(0xa0000000);

  protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
    // Nothing is read from an inactive channel.
    if (!ctx.channel().isActive()) return;

    // The state is fetched on every call, so a session state change applies from the next frame
    // onward.
    ConnectionState2 protocol = this.cachedConfigSource.getSession().getState();
    PacketRegistry registry = protocol.getRegistry(strict);

    // An empty buffer yields no packet.
    if (buf.readableBytes() == 0) return;

    int packetId = ByteBufCodec.readVarInt(buf);
    Packet3 packet = registry.createPacket(packetId);

    // The packet consumes its own fields from buf after the id.
    packet.read(buf, mode);

    // Bytes left after read mean the packet's layout did not match the frame; the exception
    // message names the packet class, its id, the protocol state, the registry and the number of
    // bytes left over.
    if (buf.isReadable()) {
      throw new QuietException(
              decryptPart12(zeroFlag, keyB ^ keyD)
                      + packet.getClass().getSimpleName()
                      + decryptPart1(codeE, keyF)
                      + packetId
                      + decryptPart2(codeG, keyH ^ keyI)
                      + protocol
                      + decryptPart3(offsetJ, keyK)
                      + registry
                      + decryptPart4(maskL & maskM, keyN)
                      + buf.readableBytes());
    }

    // Only a fully consumed frame reaches the next handler.
    out.add(packet);
  }

  public AntiBotDecoder(ChannelHandlerBase cachedConfigSource, boolean strict) {
    this.cachedConfigSource = cachedConfigSource;
    this.strict = strict;
  }

  private static void initStrings() {
    try {
      keySeed = 8314600752629001639L;
      // The same big-endian key split as in a follows.
      long key = keySeed ^ 0x9ab72bc9162bf079L;
      Cipher des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
          new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] deskey = new byte[8];
      deskey[0] = (byte)(key >>> 56);
      for (int i = 1; i < 8; i++) {
        deskey[i] = (byte)(key << i * 8 >>> 56);
      }
      des.init(2, keyFactory.generateSecret(new DESKeySpec(deskey)), new IvParameterSpec(new byte[8]));

      for (int i = 0, size = 1; i < size; i++) {
        switch (i) {
          case 0:
            strings[0] = ConfigStringD.decipher("", (byte) 63, 67);
            strings[1] = BitDecoder.unmask("", (byte) 63, 69);
            strings[2] = DescriptorText.decode("", (byte) 63, 66);
            strings[3] = ChecksumDecoder.decode("", (byte) 63, 66);
            strings[4] = BootstrapTextsC.unscramble("", (byte) 63, 68);
            break;
          case 1:
            strings[0] = AccountTexts.unmask("", (byte) 63, 69);
            strings[1] = EncodedStrings13.decipher("", (byte) 63, 67);
            strings[2] = EncodedStrings01.unscramble("", (byte) 63, 68);
            strings[3] = BootstrapTextsD.decipher("", (byte) 63, 67);
            strings[4] = BootstrapTextsA.decipher("", (byte) 63, 67);
            break;
          case 2:
            strings[0] = PathStringC.unmask("", (byte) 63, 69);
            break;
          case 4:
            strings[0] = StringDecoderC.unmask("", (byte) 63, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      // Rethrows the original throwable unchanged, so class initialization fails with the real
      // cause.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception pass without a throws clause.
    throw (T) thrown;
  }

  private static String decryptPart12(int id, long seed) {
    // Cell 0 belongs to this method alone; cell 1 holds the bootstrap handle shared by all five of
    // these methods.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // On first use a call site of type (int, long) String is built; a linkage error is stored
        // instead, so every later call rethrows that same error.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact type; the int and long arguments and the String cast match
      // decryptType, and Linkage.site has already checked the target type.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable thrown) {
      // Whatever the target throws is rethrown unchanged.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Looks up a static method of this class with the (Lookup, String, MethodType) Object signature
   * and keeps it in cell 1.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(AntiBotDecoder.class, "", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into a LinkageError so they fit the cell.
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

  /**
   * Same scheme as decryptPart12, using cell 2.
   */
  private static String decryptPart1(int id, long seed) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Same scheme as decryptPart12, using cell 3.
   */
  private static String decryptPart2(int id, long seed) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Same scheme as decryptPart12, using cell 4.
   */
  private static String decryptPart3(int id, long seed) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Same scheme as decryptPart12, using cell 5.
   */
  private static String decryptPart4(int id, long seed) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Lazily linked call sites and handles, each kept once per cell together with any linkage error.
  private static final class Linkage {
    /**
     * Six cells: 0 and 2 to 5 hold call sites, 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first stored entry; a thread that loses the race gets the winner's
     * entry, so a cell never changes once set, error entries included.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the linked object, or rethrows the stored linkage error on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments are the Lookup, the name and the MethodType, in that order.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target type must equal the requested MethodType in arguments[2], which is what lets
        // callers use invokeExact.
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
        // Requires at least two parameters with a Lookup first.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in arguments[2] casts the bootstrap result to that
        // class.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned directly.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // Starts as IncompatibleClassChangeError and is replaced by the matching error for access,
      // method and field failures, so NoSuchMethodException becomes NoSuchMethodError.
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
      // The cause is the exception's own cause if it has one, otherwise the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as sneakyThrow; callers write throw in front so the compiler sees the
     * method end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
