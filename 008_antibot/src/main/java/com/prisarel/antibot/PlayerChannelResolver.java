/*
 * Resolves the Netty Channel behind a Velocity Player through reflection. The static initializer
 * runs first: it fills CallSiteBootstrap's shared static fields with indexes and keys, prepares
 * its string tables, finds two classes by name, then stores a method on the first class and a
 * Channel-typed field on the second, throwing IllegalArgumentException when any lookup returns
 * null. getChannel then calls that stored method on a player and reads the stored field from the
 * object it returns. Each class name, method name and error message comes from a helper that links
 * one call site on first use and caches it, or its linkage failure, in a CallSiteCache slot.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.CallSiteBootstrap;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

public class PlayerChannelResolver {
  private static long desKeySeed;
  private static long playerClassKey;
  private static long playerClassErrorKey;
  private static int connectionClassIndex;
  private static int connectionClassMask;
  private static long preloadKeyMask;
  private static int connectionClassErrorIndex;
  private static int methodErrorIndex;
  private static long preloadKey;
  private static long connectionClassKey;
  private static long connectionClassErrorKey;
  private static long connectionMethodKey;
  private static int warmUpIndex;
  private static long methodErrorKeyMask;
  private static long fieldErrorKey;
  private static int connectionMethodParamCount;
  private static String[] stringCache;
  private static int playerClassAliasCount;
  private static int encryptedStringCount;
  private static Field channelField;
  private static int fieldErrorIndex;
  private static Method playerHandleMethod;
  private static int playerClassErrorIndex;
  private static int preloadIndex;
  private static long playerClassKeyMask;
  private static int channelFieldIndex;
  private static int connectionMethodIndex;
  private static int channelErrorIndex;
  private static int stringCacheSize;
  private static int playerClassIndex;
  private static long fieldErrorKeyMask;
  private static int connectionClassErrorMask;
  private static long warmUpKey;
  private static long channelErrorKey;

  static {
    // Each expression of the form x >>> n | x << -n (where ~n + 1 equals -n) rotates x right by n
    // bits. Rotating zero gives zero, so argumentCount is 0 and getChannel passes an empty
    // argument array.
    CallSiteBootstrap.argumentCount = 0 >>> 73 | 0 << ~73 + 1;
    CallSiteBootstrap.channelErrorIndex = 0 >>> 220 | 0 << -220;
    CallSiteBootstrap.channelErrorKey = Long.reverse(-5372671011378686969L);
    CallSiteBootstrap.stringCacheSize = Integer.reverse(1342177280);
    CallSiteBootstrap.encryptedStringCount = Integer.reverse(1342177280);
    CallSiteBootstrap.warmUpIndex = 64 >>> 70 | 64 << -70;
    // Rotating -1 leaves all 32 bits set, and & ~0 changes nothing, so warmUpMask keeps every bit
    // of warmUpIndex when the two are ANDed below.
    CallSiteBootstrap.warmUpMask = (-1 >>> 130 | -1 << ~130 + 1) & ~0;
    CallSiteBootstrap.warmUpKey = Long.reverse(-5372671011378686969L);
    CallSiteBootstrap.playerClassIndex = (134217728 >>> 218 | 134217728 << ~218 + 1) & ~0;
    CallSiteBootstrap.playerClassKey = Long.reverse(8750617420055188487L);
    CallSiteBootstrap.playerClassKeyMask = Long.reverse(-3746994889972252672L);
    // Zero, so findClass below gets an empty alias array for the player class.
    CallSiteBootstrap.playerClassAliasCount = 0 >>> 175 | 0 << -175;
    CallSiteBootstrap.connectionClassIndex = Integer.reverse(-1073741824);
    // Integer.reverse(-1) is -1, so this mask keeps every bit of connectionClassIndex.
    CallSiteBootstrap.connectionClassMask = Integer.reverse(-1);
    CallSiteBootstrap.connectionClassKey = Long.reverse(-5372671011378686969L);
    // Integer.reverse(0) is 0, giving an empty alias array for the connection class.
    CallSiteBootstrap.connectionClassAliasCount = Integer.reverse(0);
    CallSiteBootstrap.preloadIndex = Integer.reverse(536870912);
    CallSiteBootstrap.preloadKey = Long.reverse(8750617420055188487L);
    CallSiteBootstrap.preloadKeyMask = Long.reverse(-3746994889972252672L);
    CallSiteBootstrap.playerClassErrorIndex = (20480 >>> 140 | 20480 << ~140 + 1) & ~0;
    CallSiteBootstrap.playerClassErrorKey = Long.reverse(-5372671011378686969L);
    CallSiteBootstrap.connectionClassErrorIndex = Integer.reverse(1610612736);
    // Rotating -1 again yields -1, so connectionClassErrorIndex passes through the AND unchanged.
    CallSiteBootstrap.connectionClassErrorMask = (-1 >>> 248 | -1 << -248) & ~0;
    CallSiteBootstrap.connectionClassErrorKey = Long.reverse(-5372671011378686969L);
    CallSiteBootstrap.connectionMethodIndex = Integer.reverse(-536870912);
    CallSiteBootstrap.connectionMethodKey = Long.reverse(-5372671011378686969L);
    // Zero, so the method lookup below searches for a method with no parameters.
    CallSiteBootstrap.connectionMethodParamCount = Integer.reverse(0);
    CallSiteBootstrap.methodErrorIndex = Integer.reverse(268435456);
    CallSiteBootstrap.methodErrorKey = Long.reverse(8750617420055188487L);
    CallSiteBootstrap.methodErrorKeyMask = Long.reverse(-3746994889972252672L);
    // Rotating zero gives 0; this is the index handed to findFieldByIndex.
    CallSiteBootstrap.channelFieldIndex = (0 >>> 24 | 0 << -24) & ~0;
    CallSiteBootstrap.fieldErrorIndex = 589824 >>> 208 | 589824 << ~208 + 1;
    CallSiteBootstrap.fieldErrorKey = Long.reverse(8750617420055188487L);
    CallSiteBootstrap.fieldErrorKeyMask = Long.reverse(-3746994889972252672L);
    // These arrays are sized from counts assigned earlier in this block. Run before those
    // assignments, they would get the default size of 0.
    CallSiteBootstrap.stringCache = new String[CallSiteBootstrap.stringCacheSize];
    CallSiteBootstrap.encryptedStrings = new String[CallSiteBootstrap.encryptedStringCount];
    // String preparation has to finish before any of the string helpers below is called.
    CallSiteBootstrap.prepareStrings();
    // The result is discarded. The call only links and caches call-site slot 0 before any real
    // name is fetched.
    warmUpString(CallSiteBootstrap.warmUpIndex & CallSiteBootstrap.warmUpMask, CallSiteBootstrap.warmUpKey);
    // findClass may return null. That case is not handled here but at the first check below, once
    // both lookups have run.
    Class<?> connectedPlayer = ReflectionUtils2.findClass(
        playerClassName(CallSiteBootstrap.playerClassIndex, CallSiteBootstrap.playerClassKey ^ CallSiteBootstrap.playerClassKeyMask),
        new String[CallSiteBootstrap.playerClassAliasCount]);
    Class<?> minecraftConnection = ReflectionUtils2.findClass(
        connectionClassName(CallSiteBootstrap.connectionClassIndex & CallSiteBootstrap.connectionClassMask, CallSiteBootstrap.connectionClassKey),
        new String[CallSiteBootstrap.connectionClassAliasCount]);
    // The result is discarded. This links slot 4 ahead of the lookups and error paths that follow.
    preloadString(CallSiteBootstrap.preloadIndex, CallSiteBootstrap.preloadKey ^ CallSiteBootstrap.preloadKeyMask);

    // The player class is checked before the connection class, so when both are missing only the
    // player-class message is reported.
    if (connectedPlayer == null) {
      throw new IllegalArgumentException(playerClassMissingMessage(CallSiteBootstrap.playerClassErrorIndex, CallSiteBootstrap.playerClassErrorKey));
    }
    if (minecraftConnection == null) {
      throw new IllegalArgumentException(connectionClassMissingMessage(
          CallSiteBootstrap.connectionClassErrorIndex & CallSiteBootstrap.connectionClassErrorMask, CallSiteBootstrap.connectionClassErrorKey));
    }

    // The new Class array has connectionMethodParamCount entries, which is 0, so this asks for a
    // zero-parameter method.
    CallSiteBootstrap.playerHandleMethod = ReflectionHelper.findMethodSafely(connectedPlayer,
        connectionMethodName(CallSiteBootstrap.connectionMethodIndex, CallSiteBootstrap.connectionMethodKey),
        new Class[CallSiteBootstrap.connectionMethodParamCount]);
    if (CallSiteBootstrap.playerHandleMethod == null) {
      throw new IllegalArgumentException(methodMissingMessage(CallSiteBootstrap.methodErrorIndex,
          CallSiteBootstrap.methodErrorKey ^ CallSiteBootstrap.methodErrorKeyMask));
    }

    // The field is looked up on the connection class, not on the player class, because getChannel
    // reads it from the object the player method returns. The lookup passes Channel.class and
    // index 0.
    CallSiteBootstrap.channelField = ReflectionHelper.findFieldByIndex(minecraftConnection, Channel.class, CallSiteBootstrap.channelFieldIndex);
    if (CallSiteBootstrap.channelField == null) {
      throw new IllegalArgumentException(fieldMissingMessage(CallSiteBootstrap.fieldErrorIndex,
          CallSiteBootstrap.fieldErrorKey ^ CallSiteBootstrap.fieldErrorKeyMask));
    }
  }

  /**
   * Sets up a DES decrypting Cipher and then fills CallSiteBootstrap.encryptedStrings through the
   * pass loop. Every checked exception from cipher or key setup propagates to the caller.
   */
  private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      InvalidKeySpecException, NoSuchPaddingException {
    CallSiteBootstrap.desKeySeed = -2294515967326286178L;
    // The 64-bit key material is the stored seed XORed with a fixed constant; only its eight bytes
    // are used below.
    long actualKey = CallSiteBootstrap.desKeySeed ^ 0x9427d16c7ccdf933L;
    Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    byte[] keyBytes = new byte[8];
    // Splits the long into bytes, highest byte first. For 0x0102030405060708, byte 0 is 0x01, and
    // for i = 1 the value shifted left 8 then unsigned right 56 gives 0x02, and so on up to 0x08.
    keyBytes[0] = (byte) (actualKey >>> 56);
    for(int i = 1; i < 8; ++i) keyBytes[i] = (byte) (actualKey << (i * 8) >>> 56);
    // DESKeySpec reads the first eight bytes of keyBytes, which is why the array is exactly 8
    // long. The IvParameterSpec is likewise eight bytes.
    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
    // The loop runs pass values from 0 up to passes - 1. With passes at 1, only the case 0
    // assignments take effect.
    int passes = 1;
    for (int pass = 0; pass < passes; pass++) {
      switch (pass) {
        case 0:
          // Case 0 writes slots 0 through 9, so encryptedStrings must hold at least ten entries or
          // ArrayIndexOutOfBoundsException is thrown.
          CallSiteBootstrap.encryptedStrings[0] = ErrorMessages.unmask("", (byte) 60, 68);
          CallSiteBootstrap.encryptedStrings[1] = StringDecoderD.restore("", (byte) 60, 70);
          CallSiteBootstrap.encryptedStrings[2] = StringDecoderC.reveal("", (byte) 60, 69);
          CallSiteBootstrap.encryptedStrings[3] = StringDecoderE2.unscramble("", (byte) 60, 67);
          CallSiteBootstrap.encryptedStrings[4] = StringDecoderA.restore("", (byte) 60, 70);
          CallSiteBootstrap.encryptedStrings[5] = StringDecoderFive.reveal("", (byte) 60, 69);
          CallSiteBootstrap.encryptedStrings[6] = StringDecoderTwo.reveal("", (byte) 60, 69);
          CallSiteBootstrap.encryptedStrings[7] = StringDecoderF.decode("", (byte) 60, 65);
          CallSiteBootstrap.encryptedStrings[8] = StringDecoderE3.decode("", (byte) 60, 65);
          CallSiteBootstrap.encryptedStrings[9] = StringDecoderDelta.restore("", (byte) 60, 70);
          break;
        case 1:
          CallSiteBootstrap.encryptedStrings[0] = StringDecoderF.decode("", (byte) 60, 65);
          CallSiteBootstrap.encryptedStrings[1] = StringDecoderD2.decode("", (byte) 60, 65);
          CallSiteBootstrap.encryptedStrings[2] = ErrorMessages.decrypt("", (byte) 60, 66);
          CallSiteBootstrap.encryptedStrings[3] = StringDecoderB3.unmask("", (byte) 60, 68);
          CallSiteBootstrap.encryptedStrings[4] = StringDecoderDelta.decrypt("", (byte) 60, 66);
          CallSiteBootstrap.encryptedStrings[5] = StringDecryptor8.decode("", (byte) 60, 65);
          CallSiteBootstrap.encryptedStrings[6] = StringDecryptor8.decrypt("", (byte) 60, 66);
          CallSiteBootstrap.encryptedStrings[7] = StringDecoderB2.decrypt("", (byte) 60, 66);
          CallSiteBootstrap.encryptedStrings[8] = StringDecoderB2.unscramble("", (byte) 60, 67);
          CallSiteBootstrap.encryptedStrings[9] = StringDecoderE2.unmask("", (byte) 60, 68);
          break;
        case 2:
          CallSiteBootstrap.encryptedStrings[0] = StringDecryptor8.decrypt("", (byte) 60, 66);
          break;
        case 4:
          CallSiteBootstrap.encryptedStrings[0] = DecoderZeta.reveal("", (byte) 60, 69);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Has the (Lookup, String, MethodType) shape described by bootstrapType. It finds a static
   * method on CallSiteBootstrap, builds its MethodType from a descriptor string, adapts the handle
   * to the requested type with asType, and wraps it in a MutableCallSite.
   */
  private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(CallSiteBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderTwo.unmask("", (byte) 54, 68), CallSiteBootstrap.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure becomes a RuntimeException. Its message includes the
      // requested name and type, and it keeps the original exception as its cause.
      throw new RuntimeException(StringCipherF.unscramble("", (byte) 54, 67) + name + StringDecoderA2.unscramble("", (byte) 54, 67) + type.toString(), e);
    }
  }

  /**
   * Works only after the static initializer has completed. If that initializer threw, the first
   * use of this class fails with ExceptionInInitializerError and later uses fail with
   * NoClassDefFoundError.
   */
  public static Channel getChannel(Player player) {
    try {
      // Method.invoke throws NullPointerException for a null player, because the method is an
      // instance method. An exception thrown inside the target arrives as
      // InvocationTargetException and is wrapped by the catch below.
      Object minecraftConnection = CallSiteBootstrap.playerHandleMethod.invoke(player, new Object[CallSiteBootstrap.argumentCount]);
      // The cast to Channel is not covered by the catch. Only ReflectiveOperationException is
      // wrapped in RuntimeException with a resolved message.
      return (Channel) CallSiteBootstrap.channelField.get(minecraftConnection);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(channelErrorMessage(CallSiteBootstrap.channelErrorIndex, CallSiteBootstrap.channelErrorKey), e);
    }
  }

  // Each of the following resolves an encoded string through its own lazily linked call site.
  private static String warmUpString(int index, long key) {
    // Slot 0 stays null until the first call. After that it holds either the linked CallSite or
    // the LinkageError from linking, so a failure is replayed on every later call rather than
    // retried.
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        // CallSiteCache.site runs the bootstrap with the lookup, an empty name and the (int,
        // long)String type, and it rejects any result that is not a CallSite of exactly that type.
        linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call to match (int, long)String exactly. That is why the result is
      // cast to String and the arguments are passed as int and long unchanged.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // pass rethrows any throwable, checked ones included, without wrapping. The throw keyword
      // only tells the compiler that the method ends here.
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 1 holds the one bootstrap handle shared by every string helper, so the lookup runs at
   * most once per successful store.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(1,
            MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is converted into the matching LinkageError before it is cached, so
        // the cached entry only ever holds a LinkageError.
        linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(1, null, error);
      }
    }
    // Throws the cached error if linking failed; otherwise returns the MethodHandle.
    return (MethodHandle) linked.get();
  }

  /**
   * Describes a method taking (Lookup, String, MethodType) and returning Object, the shape of
   * createCallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Both the helpers' parameters and the site check in CallSiteCache.site compare against this
   * type, so the three must stay in step.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Uses slot 2 and supplies the player class name for the static initializer; it works the same
   * way as warmUpString.
   */
  private static String playerClassName(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses slot 3 and supplies the connection class name looked up in the static initializer.
   */
  private static String connectionClassName(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses slot 4. The static initializer calls it once and ignores the returned string.
   */
  private static String preloadString(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses slot 5 and builds the message thrown when the player class is not found.
   */
  private static String playerClassMissingMessage(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses slot 6 and builds the message thrown when the connection class is not found.
   */
  private static String connectionClassMissingMessage(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses slot 7 and supplies the name of the zero-parameter method looked up on the player class.
   */
  private static String connectionMethodName(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses slot 8 and builds the message thrown when that method is not found.
   */
  private static String methodMissingMessage(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses slot 9 and builds the message thrown when the Channel field is not found.
   */
  private static String fieldMissingMessage(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses slot 10 and is reached only from getChannel's catch block, so this site is linked on the
   * first reflective failure rather than at startup.
   */
  private static String channelErrorMessage(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Holds one resolved value or one LinkageError per slot. Exactly one of the two is meaningful:
   * get throws the error when it is set.
   */
  private static final class CallSiteCache {
    /**
     * Eleven slots: 0 for the warm-up site, 1 for the bootstrap handle, and 2 through 10 for the
     * string helpers in declaration order.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int index, Object value, LinkageError error) {
      // compareAndSet lets only the first writer fill a slot. Returning cells.get means threads
      // racing to link the same slot all use that first result, even if their own attempt
      // differed.
      cells.compareAndSet(index, null, new CallSiteCache(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are the lookup, the name and the expected MethodType, in that order, which
        // is why index 2 is checked against the target type below.
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Rejects a bootstrap handle with fewer than two parameters or whose first parameter is
        // not a Lookup, before invoking it.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the bootstrap result through an identity handle for the class in arguments[2]
        // converts it to that type. A result that cannot be converted throws, and that throwable
        // is wrapped below.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException error) {
      // A cause that is already a LinkageError is returned as is. Otherwise the exception is
      // mapped to the JVM's matching error type, with IncompatibleClassChangeError as the
      // fallback.
      if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
      LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) failure = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException) failure = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException) failure = new NoSuchFieldError(error.getMessage());
      // The cause is the underlying cause when there is one, otherwise the reflective exception
      // itself, so the original stack trace stays reachable.
      failure.initCause(error.getCause() == null ? error : error.getCause());
      return failure;
    }

    /**
     * The unchecked cast to T is erased at runtime, so any throwable, checked or not, leaves this
     * method unwrapped. The declared return value is never produced.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
