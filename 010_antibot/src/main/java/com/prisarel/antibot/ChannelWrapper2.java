package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ChannelWrapper2 {

  private static int cacheLimit;
  private static long sizeKey;
  private static long cipherKey;
  private static String[] decryptedStrings;
  private static int zeroMaskA;
  private static int zeroMaskB;
  private static int overrideAddressFlag = 0 >>> 60 | 0 << ~60 + 1;
  private final Channel channel;
  private static int mask;
  private InetSocketAddress overrideAddress;
  private static int stateMask;
  private static String[] encryptedStrings;
  private static long stateKey;
  private static int encryptedCacheSize;


  static {
    zeroMaskA = 0 >>> 245 | 0 << -245;
    mask = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
    sizeKey = Long.reverse(-5594222009584888893L);
    stateMask = Integer.reverse(-2147483648);
    zeroMaskB = Integer.reverse(-1);
    stateKey = Long.reverse(-5594222009584888893L);
    cacheLimit = Integer.reverse(1073741824);
    encryptedCacheSize = Integer.reverse(1073741824);
    decryptedStrings = new String[cacheLimit];
    encryptedStrings = new String[encryptedCacheSize];
    initEncryptedStrings();
  }

  // Bootstrap looked up by name; links a call site to the static decryptor "a".
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ChannelWrapper2.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(
              DescriptorDecoder.decode(
                  "\u00d9\u00fb\u00fd\u00dd\u0101\u0120\u0118\u012e\u011a\u00e9\u0127\u011d\u012b\u0125\u00ee\u0113\u0135\u0134\u012c\u0132\u012c\u0101",
                  (byte) 25, 66), ChannelWrapper2.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderF2.decode(
          "\u0463\u0470\u046f\u0432\u0472\u046e\u0469\u0472\u047d\u046c\u0439\u046c\u047a\u0481\u0477\u0471\u047f\u0485\u0441\u07d5\u07cf\u07ca\u07d3\u07dd\u07cd\u07c1\u07b5\u07d8\u07cf\u07d2\u07c4\u07c5\u07df\u045b",
          (byte) 25, 68) + name + StringDecoderTwo.decode("\u00eb", (byte) 25, 66) + type.toString(), e);
    }
  }

  // Decrypts and caches the string at the given index; looked up by name from the bootstrap.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long longBitsToDouble = key ^ 0x76L ^ 0xD266CEC81489584EL;
    if (decryptedStrings[index] == null) {
      Cipher cipher1;
      SecretKeyFactory secretKeyFactory1;
      try {
        cipher1 = Cipher.getInstance(new String(new byte[] {(byte) (58 + 10), (byte) (30 + 39), (byte) (76 + 7),
            (byte) (10 + 37), (byte) (60 + 7), (byte) (46 + 20), (byte) (46 + 21), (byte) (31 + 16), (byte) (52 + 28),
            (byte) (3 + 72), (byte) (57 + 10), 83, (byte) (43 + 10), 80, (byte) (18 + 79), (byte) (12 + 88),
            (byte) (73 + 27), (byte) (47 + 58), (byte) (25 + 85), (byte) (88 + 15)}, StandardCharsets.UTF_8));
        secretKeyFactory1 = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (35 + 33), 69, 83}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(
            StringDecoderH.decode("\u0475\u0482\u0481\u0444\u0484\u0480\u047b\u0484\u048f\u047e\u044b\u047e\u048c\u0493\u0489\u0483\u0491\u0497\u0453\u07e7\u07e1\u07dc\u07e5\u07ef\u07df\u07d3\u07c7\u07ea\u07e1\u07e4\u07d6\u07d7\u07f1",
                (byte) 31, 68));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (longBitsToDouble >>> 56);
      for (int i1 = 1; i1 < 8; i1++) {
        keyBytes[i1] = (byte) (int) (longBitsToDouble << i1 * 8 >>> 56);
      }
      cipher1.init(2, secretKeyFactory1.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedStrings[index] = new String(cipher1.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
          StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String linkDecrypt(int index, long key) {
    CallSiteLinker linked = ChannelWrapper2.CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = ChannelWrapper2.CallSiteLinker.keep(0,
            ChannelWrapper2.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                decryptType()),
            null);
      } catch (LinkageError error) {
        linked = ChannelWrapper2.CallSiteLinker.keep(0, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linked = ChannelWrapper2.CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = ChannelWrapper2.CallSiteLinker.keep(1,
            MethodHandles.lookup()
                .findStatic(ChannelWrapper2.class, "c", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = ChannelWrapper2.CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = ChannelWrapper2.CallSiteLinker.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class[] parameters = new Class[] { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  private static String linkDecryptAlt(int index, long key) {
    CallSiteLinker linked = ChannelWrapper2.CallSiteLinker.cells.get(2);
    if (linked == null) {
      try {
        linked = ChannelWrapper2.CallSiteLinker.keep(2,
            ChannelWrapper2.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83",
                decryptType())
                ,
            null);
      } catch (LinkageError error) {
        linked = ChannelWrapper2.CallSiteLinker.keep(2, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  public void writePacket(Packet2 packet, @Nullable Consumer<Boolean> result) {
    if (this.channel != null && this.channel.isActive()) {
      EventLoop eventLoop = this.channel.eventLoop();
      if (eventLoop.inEventLoop()) {
        ChannelFuture future = this.channel.writeAndFlush(packet);
        future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        if (result != null) {
          future.addListener(_future -> result.accept(_future.isSuccess()));
        }
      } else {
        eventLoop.execute(() -> {
          if (this.channel.isActive()) {
            ChannelFuture future = this.channel.writeAndFlush(packet);
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (result != null) {
              future.addListener(_future -> result.accept(_future.isSuccess()));
            }
          }
        });
      }
    } else if (result != null) {
      result.accept(overrideAddressFlag != 0);
    }
  }

  private static void initEncryptedStrings() {
    try {
      cipherKey = -4338479218344412613L;
      long longBitsToDouble = cipherKey ^ 0xD266CEC81489584EL;
      Cipher cipher1 = Cipher.getInstance(new String(new byte[] {(byte) (39 + 29), (byte) (25 + 44), (byte) (55 + 28),
          (byte) (16 + 31), 67, (byte) (42 + 24), (byte) (34 + 33), (byte) (10 + 37), (byte) (66 + 14), (byte) (73 + 2),
          (byte) (7 + 60), (byte) (19 + 64), 53, (byte) (58 + 22), (byte) (49 + 48), (byte) (70 + 30), (byte) (96 + 4),
          (byte) (94 + 11), (byte) (100 + 10), (byte) (30 + 73)}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory1 = SecretKeyFactory
          .getInstance(new String(new byte[] {68, (byte) (16 + 53), 83}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (longBitsToDouble >>> 56);
      for (int i1 = 1; i1 < 8; i1++) {
        keyBytes[i1] = (byte) (int) (longBitsToDouble << i1 * 8 >>> 56);
      }
      cipher1.init(2, secretKeyFactory1.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int i1 = 1;
      for (int i2 = 0; i2 < i1; i2++) {
        switch (i2) {
          case 0:
            encryptedStrings[0] = StringDecoderB.decode(
                "\u0562\u0561\u0582\u0584\u0589\u0547\u0591\u0560\u054c\u056a\u0566\u055e\u0593\u056e\u0563\u0592\u0572\u0571\u058b\u0589\u059b\u0574\u057c\u0593\u0572\u0596\u0573\u057b\u0577\u05a3\u055a\u059d",
                (byte) 116, 67);
            encryptedStrings[1] = StringDecoder112.decodeAlternate(
                "\u0581\u0580\u05a1\u05a3\u05a8\u0566\u05b0\u057f\u056b\u0589\u0586\u05a2\u05af\u0583\u0593\u05aa\u058e\u05aa\u0576\u05a6\u05af\u05ad\u05ac\u05b4\u05b5\u05b6\u05b0\u0583\u059d\u0598\u05b8\u05c4", (byte) 116,
                69);
            break;

          case 1:
            encryptedStrings[0] = StringDecoder06.decode(
                "\u0562\u0561\u0582\u0584\u0589\u0547\u0591\u0560\u054c\u056a\u0566\u055e\u0593\u056e\u0563\u0592\u0572\u0571\u058b\u0589\u059b\u056b\u056b\u0573\u0558\u057d\u058c\u055b\u0586\u057e\u0582\u05a8\u0583\u05a6\u0596\u05ad\u05ad\u058f\u0578\u05b0\u05ab\u0590\u05a2\u0579",
                (byte) 116, 67);
            encryptedStrings[1] = StringDecoder112.decode(
                "\u0562\u0561\u0582\u0584\u0589\u0547\u0591\u0560\u054c\u056a\u0567\u0583\u0590\u0564\u0574\u058b\u056f\u058b\u0557\u0587\u0590\u0591\u0580\u0579\u0599\u055c\u05a3\u0574\u0572\u0567\u055e\u0575",
                (byte) 116, 67);
            break;

          case 2:
            encryptedStrings[0] =
                StringDecoderF.decode("\u055d\u0543\u0587\u0582\u0584\u0580\u058d\u0563\u056c\u0563\u0574\u0559", (byte) 116, 67);
            break;

          case 4:
            encryptedStrings[0] = MessageDecoder.decode(
                "\u0579\u0555\u058d\u056d\u0547\u056e\u0584\u0566\u0561\u0592\u0565\u0567\u0553\u0597\u058f\u058f\u0583\u0595\u0568\u0568\u059e\u0567\u0564\u0565",
                (byte) 116, 67);
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void setRemoteAddress(InetSocketAddress address) {
    if (address == null) {
      throw new IllegalArgumentException(linkDecrypt(zeroMaskA & mask, sizeKey));
    }
    if (this.overrideAddress != null) {
      throw new IllegalStateException(linkDecryptAlt(stateMask & zeroMaskB, stateKey));
    }
    this.overrideAddress = address;
  }

  public void sendPacket(Packet2 packet) {
    this.writePacket(packet, (Consumer<Boolean>) null);
  }

  @Override
  public String toString() {
    return this.remoteAddress().toString();
  }

  public InetSocketAddress remoteAddress() {
    return this.overrideAddress != null ? this.overrideAddress
        : (InetSocketAddress) this.channel.remoteAddress();
  }

  public ChannelPipeline pipeline() {
    return this.channel.pipeline();
  }

  @Generated
  public ChannelWrapper2(Channel channel) {
    this.channel = channel;
  }

  @Generated
  public Channel getChannel() {
    return this.channel;
  }

  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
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
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
