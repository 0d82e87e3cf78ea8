/*
 * Installs a guard handler on new Netty channels and decides, once at setup and again on the
 * channel's event loop, whether each connection may stay open. initChannel asks
 * settings.emptyChain.onChannel about the channel and its address. If it refuses, AntiBotHandler
 * goes to the head of the pipeline and a queued task checks again, then either removes the handler
 * or logs and closes the channel. Log texts are stored encrypted: the static block fills
 * encryptedStrings, and each decrypt call links a call site once, kept in IndyLinkage.cells, whose
 * target decrypts and caches the text by index.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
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

class AntiBotChannelInitializer extends ChannelInitializer<Channel> {

  private static String[] decryptedStrings;
  private static int keyKappa;
  private static long secondFlag;
  private static int decodedCache;
  private static long keyH;
  private static int counterN;
  final ChannelInjector2 settings;
  private static int indexI;
  /**
   * Rotates 128 right by 7, since shift counts are taken mod 32 and 103 & 31 is 7. 128 >>> 7 gives
   * 1, while the left shift by 25 pushes the bit past bit 31 and gives 0, so the handler array has
   * one slot.
   */
  private static int handlerSlots = (128 >>> 103 | 128 << -103) & ~0;
  private static long cipherKey;
  private static int denyFlag;
  private static long keyJ;
  private static long queueChain;
  private static long encodedStrings;
  private static int partCount;
  private static int handlerIndex = 0 >>> 168 | 0 << -168;
  private static long joinChain;
  private static String[] encryptedStrings;
  private static long cipherSeed2;

  static {
    // The index arguments come from rotations and reversals. decodedCache is 0, 2^24 rotated right
    // by 24 makes denyFlag 1, 2^22 rotated right by 21 makes indexI 2, and reversing 0xC0000000
    // makes keyKappa 3. The four log call sites therefore read slots 0 to 3.
    decodedCache = 0 >>> 78 | 0 << -78;
    encodedStrings = Long.reverse(-4670485491611416236L);
    cipherSeed2 = Long.reverse(-2594073385365405696L);
    denyFlag = (16777216 >>> 24 | 16777216 << ~24 + 1) & ~0;
    // secondFlag, joinChain and encodedStrings reverse the same constant, as do keyH, queueChain
    // and cipherSeed2. So exceptionCaught, the close message's suffix and the setup error message
    // all pass the same XORed seed, while keyJ is passed alone.
    secondFlag = Long.reverse(-4670485491611416236L);
    keyH = Long.reverse(-2594073385365405696L);
    indexI = (4194304 >>> 245 | 4194304 << ~245 + 1) & ~0;
    keyJ = Long.reverse(7146959930608765268L);
    keyKappa = Integer.reverse(-1073741824);
    joinChain = Long.reverse(-4670485491611416236L);
    queueChain = Long.reverse(-2594073385365405696L);
    // 2^29 rotated right by 27 gives 4, and reversing 2^29 moves its bit to position 2, which also
    // gives 4. Both string arrays therefore hold four entries, matching indices 0 to 3.
    counterN = 536870912 >>> 27 | 536870912 << -27;
    partCount = Integer.reverse(536870912);
    decryptedStrings = new String[counterN];
    encryptedStrings = new String[partCount];

    // Must run after both arrays exist, because it writes into encryptedStrings, which a() later
    // reads.
    initStrings();
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
    // Closes before logging, so a failure while building the log message cannot leave the channel
    // open.
    context.close();
    Logger2.error(decryptFirst(AntiBotChannelInitializer.denyFlag, AntiBotChannelInitializer.secondFlag ^ AntiBotChannelInitializer.keyH), cause);
  }

  AntiBotChannelInitializer(ChannelInjector2 settings) {
    // Supplies the disabled switch and the emptyChain verdict used for every channel.
    this.settings = settings;
  }

  // Bootstrap for the string-decryption call sites.
  private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
    try {
      // Finds a static method of this class from a name and descriptor built at run time. It
      // adapts the method with asType to the requested type and wraps it in a MutableCallSite;
      // IndyLinkage.site then checks that the target type equals the requested one.
      return new MutableCallSite(lookup.findStatic(AntiBotChannelInitializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogQ.decode("", (byte) 71, 67), AntiBotChannelInitializer.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // The failure message carries the requested name and type, with the lookup error as cause.
      throw new RuntimeException(StringDecoder09.decode("", (byte) 71, 65) + s + ExceptionMessages.decode("", (byte) 71, 70) + type.toString(), e);
    }
  }

  /**
   * Sets cipherKey and builds a DES cipher from it in the same way a() does, then fills
   * encryptedStrings with the Base64 text that a() decrypts on demand.
   */
  private static void initStrings() {
    try {
      cipherKey = 3067874880379221245L;
      long key = AntiBotChannelInitializer.cipherKey ^ 0x132fa4d66e04465aL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory =
          SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] bs = new byte[8];

      // Splits the key into big-endian bytes: bs[i] is (key << 8*i) >>> 56. For key
      // 0x0102030405060708 this gives bytes 1 through 8.
      bs[0] = (byte) (int) (key >>> 56);
      for (int idx = 1; idx < 8; idx++) {
        bs[idx] = (byte) (int) (key << idx * 8 >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));

      // With count at 1 the loop runs only slot 0, and that case writes all four entries.
      int count = 1;

      for (int slot = 0; slot < count; slot++) {
        switch (slot) {
          case 0:
            AntiBotChannelInitializer.encryptedStrings[0] =
                StringDecoderG.decode("", (byte) 38, 65);
            AntiBotChannelInitializer.encryptedStrings[1] =
                StringDecoderA.decode("", (byte) 38, 69);
            AntiBotChannelInitializer.encryptedStrings[2] =
                MessageCatalogG.decode("", (byte) 38, 68);
            AntiBotChannelInitializer.encryptedStrings[3] =
                ErrorMessageDecoder.decode("", (byte) 38, 69);
            break;
          case 1:
            AntiBotChannelInitializer.encryptedStrings[0] =
                MessageCatalogA.decode("", (byte) 38, 70);
            AntiBotChannelInitializer.encryptedStrings[1] =
                StringDecoderE.decode("", (byte) 38, 68);
            AntiBotChannelInitializer.encryptedStrings[2] =
                StringDecoder09.decodeValue("", (byte) 38, 67);
            AntiBotChannelInitializer.encryptedStrings[3] =
                MessageCatalogT.decode("", (byte) 38, 70);
            break;
          case 2:
            AntiBotChannelInitializer.encryptedStrings[0] =
                MessageCatalogP.decode("", (byte) 38, 66);
            break;
          case 4:
            AntiBotChannelInitializer.encryptedStrings[0] =
                MessageCatalogR.decode("", (byte) 38, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Lets any throwable escape without a declaration. Inside the static initializer, a
      // non-Error throwable reaches callers as ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }

  protected void initChannel(Channel channel) {
    try {

      // When disabled, no handler is added and no later check is queued.
      if (settings.disabled) {
        return;
      }

      SocketAddress address = channel.remoteAddress();
      // With no remote address, the parent channel's local address is checked instead.
      SocketAddress resolved = (address == null) ? channel.parent().localAddress() : address;
      // A true verdict leaves the pipeline untouched. False installs the guard and defers the
      // final decision.
      if (!settings.emptyChain.onChannel(channel, resolved)) {
        ChannelPipeline pipeline = channel.pipeline();
        // One slot, filled at handlerIndex 0. addFirst places the handler ahead of every handler
        // already in the pipeline.
        ChannelHandler[] handlers = new ChannelHandler[AntiBotChannelInitializer.handlerSlots];
        handlers[AntiBotChannelInitializer.handlerIndex] = AntiBotHandler.handler;
        pipeline.addFirst(handlers);
        // The recheck runs later on the channel's own event loop, so the verdict may have changed.
        // Removing or closing there happens on the thread Netty uses for that channel.
        channel.eventLoop()
            .execute(
                () -> {
                  if (settings.emptyChain.onChannel(channel, resolved)) {
                    // Removes by class, so the instance added above is found without keeping a
                    // reference to it.
                    channel.pipeline().remove(AntiBotHandler.class);
                  } else {
                    Logger2.info(
                        decryptSecond(AntiBotChannelInitializer.indexI, AntiBotChannelInitializer.keyJ)
                            + channel
                            + decryptThird(AntiBotChannelInitializer.keyKappa, AntiBotChannelInitializer.joinChain ^ AntiBotChannelInitializer.queueChain));
                    channel.close();
                  }
                });
      }
    } catch (Exception ex) {
      // Setup errors are only logged with the channel; this path neither closes the channel nor
      // removes the handler.
      Logger2.error(decryptFourth(AntiBotChannelInitializer.decodedCache, AntiBotChannelInitializer.encodedStrings ^ AntiBotChannelInitializer.cipherSeed2) + channel, ex);
    }
  }

  // Decrypts and caches the string at the given index; reached through the linked call sites.
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Derives the DES key by XORing the seed with 59 and the same constant initStrings uses.
    long keyBits = seed ^ 59L ^ 0x132fa4d66e04465aL;
    // Once an index is filled, later calls return the cached text without building a cipher.
    if (AntiBotChannelInitializer.decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(MessageCatalogV.decode("", (byte) 55, 66));
      }
      byte[] bs = new byte[8];

      bs[0] = (byte) (int) (keyBits >>> 56);
      for (int byteIdx = 1; byteIdx < 8; byteIdx++) {
        bs[byteIdx] = (byte) (int) (keyBits << byteIdx * 8 >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored entry, decrypts it and reads the plain bytes as UTF-8.
      AntiBotChannelInitializer.decryptedStrings[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(AntiBotChannelInitializer.encryptedStrings[index])),
              StandardCharsets.UTF_8);
    }
    return AntiBotChannelInitializer.decryptedStrings[index];
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the compiler accepts any throwable.
    // The RuntimeException return type lets callers write throw rethrow(x), though the method
    // never returns.
    throw (T) thrown;
  }

  private static String decryptFirst(int index, long seed) {
    // Cell 0 holds this site. The first call links it through bootstrapHandle and
    // IndyLinkage.site. A LinkageError is stored as well, so later calls rethrow the same error
    // instead of relinking. invokeExact needs the exact (int, long)String type that site()
    // verified.
    int indyId = 0;
    IndyLinkage site = IndyLinkage.cells.get(indyId);
    if (site == null) {
      try {
        site =
            IndyLinkage.keep(
                indyId,
                IndyLinkage.site(
                    AntiBotChannelInitializer.bootstrapHandle(), MethodHandles.lookup(), "",
                    decryptType()),
                null);
      } catch (LinkageError error) {
        site = IndyLinkage.keep(indyId, null, error);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw IndyLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to the bootstrap method, typed (Lookup, String, MethodType)Object.
    // Reflective lookup errors are turned into linkage errors by failure and stored in the cell.
    int indyId = 1;
    IndyLinkage site = IndyLinkage.cells.get(indyId);
    if (site == null) {
      try {
        site =
            IndyLinkage.keep(
                indyId,
                MethodHandles.lookup()
                    .findStatic(
                        AntiBotChannelInitializer.class,
                        "",
                        AntiBotChannelInitializer.bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        site = IndyLinkage.keep(indyId, null, IndyLinkage.failure(error));
      } catch (LinkageError error) {
        site = IndyLinkage.keep(indyId, null, error);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Must match the decrypt signature exactly, since site() compares the target type with it and
   * invokeExact fails on any mismatch.
   */
  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String decryptSecond(int index, long seed) {
    // Works like decryptFirst but uses cell 2. Each site needs its own cell id below the five
    // cells allocated.
    int indyId = 2;
    IndyLinkage site = IndyLinkage.cells.get(indyId);
    if (site == null) {
      try {
        site =
            IndyLinkage.keep(
                indyId,
                IndyLinkage.site(
                    AntiBotChannelInitializer.bootstrapHandle(), MethodHandles.lookup(), "",
                    decryptType()),
                null);
      } catch (LinkageError error) {
        site = IndyLinkage.keep(indyId, null, error);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw IndyLinkage.pass(thrown);
    }
  }

  private static String decryptThird(int index, long seed) {
    // Works like decryptFirst but uses cell 3.
    int indyId = 3;
    IndyLinkage site = IndyLinkage.cells.get(indyId);
    if (site == null) {
      try {
        site =
            IndyLinkage.keep(
                indyId,
                IndyLinkage.site(
                    AntiBotChannelInitializer.bootstrapHandle(), MethodHandles.lookup(), "",
                    decryptType()),
                null);
      } catch (LinkageError error) {
        site = IndyLinkage.keep(indyId, null, error);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw IndyLinkage.pass(thrown);
    }
  }

  private static String decryptFourth(int index, long seed) {
    // Works like decryptFirst but uses cell 4, the last of the five cells.
    int indyId = 4;
    IndyLinkage site = IndyLinkage.cells.get(indyId);
    if (site == null) {
      try {
        site =
            IndyLinkage.keep(
                indyId,
                IndyLinkage.site(
                    AntiBotChannelInitializer.bootstrapHandle(), MethodHandles.lookup(), "",
                    decryptType()),
                null);
      } catch (LinkageError error) {
        site = IndyLinkage.keep(indyId, null, error);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw IndyLinkage.pass(thrown);
    }
  }

  /**
   * Holds, for one cell, either the linked value or the LinkageError raised while linking it.
   */
  private static final class IndyLinkage {

    static final AtomicReferenceArray<IndyLinkage> cells;
    final Object value;
    final LinkageError error;

    static {
      cells = new AtomicReferenceArray<>(5);
    }

    IndyLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static IndyLinkage keep(int cell, Object value, LinkageError error) {
      // Installs only into an empty cell and returns whatever the cell holds. When two threads
      // link at once, both end up using the first entry stored.
      cells.compareAndSet(cell, null, new IndyLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A stored linkage failure is rethrown on every access.
        throw this.error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // Rejects bootstrap results that are not call sites, or whose target type differs from the
        // requested type passed as arguments[2].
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
        // Requires the bootstrap to take at least two parameters with a Lookup first. Its result
        // is then passed through an identity handle of the class in arguments[2], which checks and
        // converts it to that type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      LinkageError error;
      // A LinkageError cause is returned as it is rather than wrapped.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      error = new IncompatibleClassChangeError(thrown.getMessage());
      // Later checks override the IncompatibleClassChangeError default, so each reflective
      // exception maps to its matching linkage error.
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause becomes the original exception's cause if it has one, or the exception itself
      // otherwise.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Uses the same unchecked rethrow as rethrow, so checked throwables from invokeExact escape
      // the decrypt methods.
      throw (T) thrown;
    }
  }
}
