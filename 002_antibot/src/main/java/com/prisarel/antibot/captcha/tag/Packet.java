/*
 * Reads and skips tagged values from a DataInputStream, choosing by a one-byte type id from 1 to
 * 12, and writes a tag's id byte back out. readPacket hands each known id to a subclass reader,
 * and skipPayload advances past the same payloads without building objects. An unknown id yields a
 * CaptchaMessages whose text comes from decodeSite. decodeSite runs a lazily linked call site,
 * cached in Linkage.cells, whose target is a static method found by bootstrap. Method a
 * DES-decrypts entries of encryptedStrings and caches them in decryptedStrings under the same
 * index.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderTwo;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses supply getPacketId, and cloning goes through copyPacket, so only one copy method
 * needs overriding.
 */
public abstract class Packet extends NbtTag {
  /**
   * siteIndex and siteMask ^ mixKey are the two arguments decodeSite forwards to the linked call
   * site.
   */
  private static int siteIndex = (0 << 109 | 0 >>> (0 - 109));
  private static long siteMask = Long.reverse(-2692552960860681277L);

  private static long mixKey = Long.reverse(1152921504606846976L);

  /**
   * This field and the next five are byte counts for skipBytes, one for each fixed-width id from 1
   * to 6 in skipPayload.
   */
  private static int skipOne = Integer.reverse(Integer.MIN_VALUE);

  private static int skipTwo = (32 >>> 36 | 32 << -36) & ~0;

  private static int skipThree = (4 << 192 | 4 >>> (0 - 192));

  private static int skipFour = (16384 >>> 43 | 16384 << -43) & ~0;

  private static int skipFive = Integer.reverse(536870912);

  private static int skipSix = 1048576 >>> 209 | 1048576 << -209;
  /**
   * cacheSize and encryptedCount size the two string arrays, which share one index space.
   */
  private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
  private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
  private static long cipherKey;
  private static String[] decryptedStrings;
  private static String[] encryptedStrings;

  static {
    // Both arrays must exist before initEncryptedStrings writes into encryptedStrings.
    decryptedStrings = new String[cacheSize];
    encryptedStrings = new String[encryptedCount];
    initEncryptedStrings();
  }

  /**
   * The id is passed in rather than read here, so the caller consumes the id byte first; this
   * mirrors write, which emits that byte.
   */
  public static Packet readPacket(byte packetId, DataInputStream data) {
    switch (packetId) {
      case 1:
        return NbtByte.read(data);
      case 2:
        return ShortTag.read(data);
      case 3:
        return CaptchaToken.read(data);
      case 4:
        return LongTag.readFrom(data);
      case 5:
        return CaptchaFloat.readFrom(data);
      case 6:
        return DoubleValue.readValue(data);
      case 7:
        return BinaryCaptchaData.readFrom(data);
      case 8:
        return EncodedText.read(data);
      case 9:
        return ListTag.read(data);
      case 10:
        return CaptchaNodeGroup.readGroup(data);
      case 11:
        return IntArrayPayload.readFrom(data);
      case 12:
        return LongArrayPayload.read(data);
    }

    // Any id outside 1 to 12, including 0 or a negative byte, falls through and returns a value
    // instead of throwing. For example, id 13 puts "13" after the decoded text.
    return new CaptchaMessages(decodeSite(siteIndex, siteMask ^ mixKey) + packetId);
  }

  // Decrypts the string at the given index once and caches it.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // The key is XORed with 8 and with the same constant initEncryptedStrings uses before it
    // becomes DES key material.
    final long finalKey = key ^ 8L ^ 0xE7EC7FAD70A698B1L;
    // Only the first call for an index decrypts. Later calls return the cached string.
    if (decryptedStrings[index] == null) {
      Cipher cipher = null;
      SecretKeyFactory keyFactory = null;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failing to obtain either the cipher or the key factory becomes an unchecked exception.
        throw new RuntimeException(StringDecoderA2.decodeF("", (byte) 62, 70));
      }
      // The key bytes are laid out big-endian. Byte 0 is the top eight bits. For i = 1, shifting
      // left by 8 drops the top byte and >>> 56 keeps the next one, and so on down to the lowest
      // byte.
      byte[] keyData = new byte[8];
      keyData[0] = (byte) (finalKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) (finalKey << i * 8 >>> 56);
      }

      // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight bytes long, one DES block.
      cipher.init(
          2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
      // Entries are stored as Base64. The decrypted bytes are read as UTF-8 and kept at the same
      // index.
      decryptedStrings[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
              StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * This must return the same numbering that readPacket and skipPayload switch on.
   */
  public abstract int getPacketId();

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copyPacket();
  }

  public Packet copyPacket() throws CloneNotSupportedException {
    // Object.clone makes a shallow field copy. It throws CloneNotSupportedException unless the
    // runtime class implements Cloneable.
    return (Packet) super.clone();
  }

  public void write(DataOutputStream data) throws IOException {
    // writeByte keeps only the low eight bits of the int id.
    data.writeByte(getPacketId());
  }

  /**
   * Reached only through bootstrapHandle and Linkage.site. It finds a static method of Packet by
   * name and descriptor, adapts it with asType to the requested site type, and wraps it in a
   * MutableCallSite. Any lookup failure becomes a RuntimeException that names the site and its
   * type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(
          lookup.findStatic(
                  Packet.class,
                  new String(new byte[] {(byte) 0x61}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      StringDecoderD.decodeC("", (byte) 18, 67),
                      Packet.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
          StringDecoderA2.decodeD("", (byte) 18, 68)
              + name
              + StringDecoderTwo.decodeC("", (byte) 18, 67)
              + type.toString(),
          e);
    }
  }

  // Skips the payload of the given tag type without building a tag.
  static void skipPayload(byte packetId, DataInputStream data) {
    // Ids 1 to 6 skip a fixed byte count. Ids 7 to 12 delegate to the matching type, and any other
    // id skips nothing. IOException is caught here, so the method declares no checked exception.
    try {
      switch (packetId) {
        case 1:
          data.skipBytes(skipOne);
          break;
        case 2:
          data.skipBytes(skipTwo);
          break;
        case 3:
          data.skipBytes(skipThree);
          break;
        case 4:
          data.skipBytes(skipFour);
          break;
        case 5:
          data.skipBytes(skipFive);
          break;
        case 6:
          data.skipBytes(skipSix);
          break;
        case 7:
          BinaryCaptchaData.skipBlock(data);
          break;
        case 8:
          EncodedText.skipUTF(data);
          break;
        case 9:
          ListTag.skipPayload(data);
          break;
        case 10:
          // For id 10, reading the nodes is how the payload is consumed.
          CaptchaNodeGroup.readNodes(data);
          break;
        case 11:
          IntArrayPayload.skipArray(data);
          break;
        case 12:
          LongArrayPayload.skipPayload(data);
          break;
      }
    } catch (IOException e) {
    }
  }

  /**
   * Builds a DES decrypt cipher the same way as method a, then fills encryptedStrings. Any failure
   * aborts class initialization.
   */
  private static void initEncryptedStrings() {
    try {
      cipherKey = -4336791410058181285L;
      // This applies only the constant, whereas method a also XORs in 8.
      final long finalKey = cipherKey ^ 0xE7EC7FAD70A698B1L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyData = new byte[8];
      keyData[0] = (byte) (finalKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) (finalKey << i * 8 >>> 56);
      }

      cipher.init(
          2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
      // count bounds the switch loop. With count 1, only case 0 runs.
      int count = 1;

      for (int index = 0; index < count; index++) {
        switch (index) {
          case 0:
            encryptedStrings[0] = StringDecoderA2.decodeD("", (byte) 99, 68);
            break;

          case 1:
            encryptedStrings[0] = StringDecoderC.decodeA("", (byte) 99, 65);
            break;

          case 2:
            encryptedStrings[0] = StringDecoder1.decodeC("", (byte) 99, 67);
            break;
          case 3:
          default:
            break;
          case 4:
            encryptedStrings[0] = CipherStrings.decodeA("", (byte) 99, 65);
        }
      }
    } catch (Throwable e) {
      // The original throwable is rethrown unchanged. Coming out of the static initializer, the
      // JVM wraps it in ExceptionInInitializerError unless it is an Error.
      throw sneakyThrow(e);
    }
  }

  /**
   * The cast to T is erased, so a checked exception escapes without being declared. The return
   * type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Slot 0 of Linkage.cells holds the call site. The first call links it through bootstrapHandle
   * with siteType, (int, long) to String, and a linkage failure is stored and rethrown on every
   * later call.
   */
  private static String decodeSite(int index, long mask) {
    Packet.Linkage cell = Packet.Linkage.cells.get(0);
    if (cell == null) {
      try {
        cell =
            Packet.Linkage.keep(
                0,
                Packet.Linkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                null);
      } catch (LinkageError e) {
        cell = Packet.Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String signature, which is why the arguments are
      // int and long and the result is cast to String.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, mask);
    } catch (Throwable e) {
      // Failures from the target propagate unchanged, checked ones included.
      throw Packet.Linkage.pass(e);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle. Reflective failures become LinkageErrors through failure,
   * so get rethrows them consistently.
   */
  private static MethodHandle bootstrapHandle() {
    Packet.Linkage cell = Packet.Linkage.cells.get(1);
    if (cell == null) {
      try {
        cell =
            Packet.Linkage.keep(
                1, MethodHandles.lookup().findStatic(Packet.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cell = Packet.Linkage.keep(1, null, Packet.Linkage.failure(e));
      } catch (LinkageError e) {
        cell = Packet.Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType siteType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  // Lazily linked call sites and method handles, each kept with its linkage error if any.
  private static final class Linkage {
    final Object value;
    final LinkageError error;
    /**
     * Two slots: 0 holds the call site and 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Packet.Linkage> cells = new AtomicReferenceArray<>(2);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets the first writer win. Threads racing to link all get back the same stored
     * cell, even if they computed different values.
     */
    static Packet.Linkage keep(int key, Object value, LinkageError error) {
      cells.compareAndSet(key, null, new Packet.Linkage(value, error));
      return (Packet.Linkage) cells.get(key);
    }

    /**
     * A stored error is thrown again on each access rather than retrying the link.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * args are (lookup, name, type). The result must be a CallSite whose target type equals
     * args[2]. Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object linked = bootstrap.invokeWithArguments(args);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (((CallSite) linked).getTarget().type().equals(args[2])) {
          return linked;
        }

        throw new WrongMethodTypeException();
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * The bootstrap must take a Lookup first and at least two parameters. Its result is passed
     * through an identity handle of type args[2], which converts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) args[2])
              .invoke(bootstrap.invokeWithArguments(args));
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError, with IncompatibleClassChangeError
     * as the default. For example, a NoSuchMethodException with no cause becomes a
     * NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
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

        ((LinkageError) error)
            .initCause(((ReflectiveOperationException) e).getCause() == null ? (Throwable) e : ((ReflectiveOperationException) e).getCause());
        return (LinkageError) error;
      }
    }

    /**
     * Same erased-cast rethrow as sneakyThrow, used for invocation failures.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
