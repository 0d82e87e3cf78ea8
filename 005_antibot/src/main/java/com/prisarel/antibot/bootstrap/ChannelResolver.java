/*
 * Resolves the Netty Channel behind a Velocity Player through reflection. The static initializer
 * allocates the string tables, fills the Base64 ciphertext table in initStrings, then decrypts
 * names to find a player class, a connection class, a method on the player class and a Channel
 * field on the connection class. It fails with IllegalArgumentException if any lookup returns
 * null. Each decrypted string comes from a decryptSiteN helper, which links a call site once
 * through bootstrap, keeps it in a CallSiteLinker cell and invokes the target a(int, long); a
 * decrypts a table slot with DES and caches it.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoder04;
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
import java.security.Key;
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
 * Holds only static state; getChannel can be used only after the static initializer has found both
 * reflective members.
 */
public class ChannelResolver {

  /**
   * getChannel calls this method on the player to get the connection object whose Channel field is
   * then read.
   */
  private static final Method getHandleMethod;
  /**
   * Found by type Channel on the connection class; read reflectively from the object returned by
   * getHandleMethod.
   */
  private static final Field channelField;

  /**
   * Plaintext per string id, written by a on first use; a null slot means the id has not been
   * decrypted yet.
   */
  private static String[] cachedStrings;
  /**
   * Base64 ciphertexts indexed by string id; they must be filled by initStrings before any
   * decryptSite call reaches a.
   */
  private static String[] encryptedStrings;
  private static long desKeySeed;

  /**
   * Lengths of cachedStrings and encryptedStrings respectively; every string id passed to a must
   * be below both.
   */
  private static int stringCount, decryptedCount;
  // index and key arguments passed to the string decryption call sites
  private static long initKey, initKeyMask, playerClassKey, playerClassKeyMask, connectionClassKey, discardedKey, discardedKeyMask, playerClassErrorKey, playerClassErrorKeyMask, connectionClassErrorKey, handleMethodNameKey, handleMethodErrorKey, handleMethodErrorKeyMask, channelFieldErrorKey;

  /**
   * Integer.reverse(0) is 0, so getChannel invokes the handle method with an empty argument array.
   */
  private static int emptyArgs = Integer.reverse(0);
  /**
   * Both shifts of 0 give 0, so getChannel's error message uses string id 0.
   */
  private static int channelErrorIndex = 0 >>> 41 | 0 << -41;
  private static int initIndex;
  private static int playerClassIndex;
  /**
   * Integer.reverse(0) is 0, so forNameAny receives an empty alias array for the player class.
   */
  private static int playerClassAliasCount;
  private static int connectionClassIndex;
  /**
   * Integer.reverse(-1) is -1 with every bit set, so ANDing it with connectionClassIndex leaves
   * the index unchanged.
   */
  private static int connectionClassIndexMask;
  /**
   * Both shifts of 0 give 0, so the connection class lookup also gets an empty alias array.
   */
  private static int connectionClassAliasCount;
  private static int discardedIndex;
  private static int playerClassErrorIndex;
  private static int connectionClassErrorIndex;
  /**
   * -1 >>> 0 | -1 << -0 is -1, so the AND with connectionClassErrorIndex is a no-op.
   */
  private static int connectionClassErrorIndexMask;
  private static int handleMethodNameIndex;
  /**
   * Integer.reverse(0) is 0, so findMethod receives a zero-length parameter-type array.
   */
  private static int handleMethodParamCount;
  private static int handleMethodErrorIndex;
  private static int channelFieldIndex;
  private static int channelFieldErrorIndex;
  /**
   * Passed to decryptSite9 without a mask, unlike the keys set in pairs below.
   */
  private static long channelErrorKey = Long.reverse(-4528069875399905095L);

  static {
    stringCount = Integer.reverse(1342177280);
    decryptedCount = (160 >>> 164 | 160 << ~164 + 1) & ~0;
    connectionClassIndexMask = Integer.reverse(-1);

    discardedIndex = Integer.reverse(536870912);
    playerClassErrorIndex = 20 >>> 66 | 20 << -66;
    connectionClassErrorIndex = (-2147483647 >>> 222 | -2147483647 << -222) & ~0;
    connectionClassErrorIndexMask = -1 >>> 0 | -1 << -0;
    handleMethodNameIndex = Integer.reverse(-536870912);
    handleMethodParamCount = Integer.reverse(0);
    handleMethodErrorIndex = Integer.reverse(268435456);
    channelFieldErrorIndex = (576 >>> 198 | 576 << ~198 + 1) & ~0;
    initIndex = (8192 >>> 45 | 8192 << -45) & ~0;
    playerClassIndex = (33554432 >>> 88 | 33554432 << -88) & ~0;
    playerClassAliasCount = Integer.reverse(0);
    connectionClassIndex = (192 >>> 70 | 192 << -70) & ~0;
    connectionClassAliasCount = 0 >>> 201 | 0 << -201;
    channelFieldIndex = 0 >>> 90 | 0 << -90;

    initKey = Long.reverse(-8995640705751437127L);
    initKeyMask = Long.reverse(4755801206503243776L);
    playerClassKey = Long.reverse(-8995640705751437127L);
    playerClassKeyMask = Long.reverse(4755801206503243776L);
    connectionClassKey = Long.reverse(-4528069875399905095L);
    discardedKey = Long.reverse(-8995640705751437127L);
    discardedKeyMask = Long.reverse(4755801206503243776L);
    playerClassErrorKey = Long.reverse(-8995640705751437127L);
    playerClassErrorKeyMask = Long.reverse(4755801206503243776L);
    connectionClassErrorKey = Long.reverse(-4528069875399905095L);
    handleMethodNameKey = Long.reverse(-4528069875399905095L);
    handleMethodErrorKey = Long.reverse(-8995640705751437127L);
    handleMethodErrorKeyMask = Long.reverse(4755801206503243776L);
    channelFieldErrorKey = Long.reverse(-4528069875399905095L);

    // The arrays are allocated before initStrings runs, because initStrings writes into
    // encryptedStrings and a reads both arrays.
    cachedStrings = new String[stringCount];
    encryptedStrings = new String[decryptedCount];
    initStrings();
    // Linking site 0 also caches the bootstrap handle in cell 1, so later sites reuse it.
    decryptSite0(initIndex, initKey ^ initKeyMask);

    // A null result from forNameAny is only checked after both lookups, so both names are
    // decrypted before either failure is reported.
    Class<?> playerClass = ReflectionUtils.forNameAny(decryptSite1(playerClassIndex, playerClassKey ^ playerClassKeyMask), new String[playerClassAliasCount]);
    Class<?> connectionClass = ReflectionUtils.forNameAny(decryptSite2(connectionClassIndex & connectionClassIndexMask, connectionClassKey), new String[connectionClassAliasCount]);
    decryptSite3(discardedIndex, discardedKey ^ discardedKeyMask);

    // Each failure message is decrypted only on this path, so a successful start never decrypts
    // these strings.
    if (playerClass == null) {
      throw new IllegalArgumentException(decryptSite4(playerClassErrorIndex, playerClassErrorKey ^ playerClassErrorKeyMask));
    } else if (connectionClass == null) {
      throw new IllegalArgumentException(decryptSite5(connectionClassErrorIndex & connectionClassErrorIndexMask, connectionClassErrorKey));
    }

    // An empty parameter-type array means the method looked up takes no arguments, matching the
    // empty array getChannel passes to invoke.
    getHandleMethod = ReflectionHelper.findMethod(playerClass, decryptSite6(handleMethodNameIndex, handleMethodNameKey), new Class<?>[handleMethodParamCount]);
    if (getHandleMethod == null) {
      throw new IllegalArgumentException(decryptSite7(handleMethodErrorIndex, handleMethodErrorKey ^ handleMethodErrorKeyMask));
    }

    // channelFieldIndex is 0, so the field lookup asks for index 0 among the connection class's
    // Channel-typed fields.
    channelField = ReflectionHelper.findFieldByIndex(connectionClass, Channel.class, channelFieldIndex);
    if (channelField == null) {
      throw new IllegalArgumentException(decryptSite8(channelFieldErrorIndex, channelFieldErrorKey));
    }
  }

  /**
   * Must run before any decryptSite call, since a decodes from the encryptedStrings slots filled
   * here.
   */
  private static void initStrings() {
    try {
      desKeySeed = -7130282989782002495L;
      // The seed is XORed with the same constant that a uses, so both places derive keys the same
      // way.
      long desKey = desKeySeed ^ 0x50a880cf8b62d97fL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      // The key is split big-endian: for a key of 0x0102030405060708 the bytes come out as 01, 02,
      // 03 and so on up to 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (desKey >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by i*8 and then unsigned right by 56 isolates byte i counting from the
        // most significant end.
        keyBytes[i] = (byte) (desKey << (i * 8) >>> 56);
      }
      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      Key key = keyFactory.generateSecret(desKeySpec);
      // An all-zero IV is used here and in a, so both decrypt with the same parameters.
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, key, iv);
      // group only takes the value 0, so case 0 alone fills the table; case 0 writes slots 0 to 9,
      // so encryptedStrings needs at least ten entries.
      for (int group = 0; group < 1; group++) {
        switch (group) {
          case 0: {
            encryptedStrings[0] = StringDecoder04.decode("", (byte) 25, 65);
            encryptedStrings[1] = StringDecoder06.decode("", (byte) 25, 68);
            encryptedStrings[2] = StringDecoderA.decode("", (byte) 25, 66);
            encryptedStrings[3] = StringDecoderH.decode("", (byte) 25, 70);
            encryptedStrings[4] = StringDecoder15.decode("", (byte) 25, 69);
            encryptedStrings[5] = CipherErrorMessages.decode("", (byte) 25, 69);
            encryptedStrings[6] = MessageDecoder.decode("", (byte) 25, 68);
            encryptedStrings[7] = StringDecoderA.decodeAlt("", (byte) 25, 70);
            encryptedStrings[8] = StringDecoderE2.decode("", (byte) 25, 65);
            encryptedStrings[9] = StringDecoder1.decode("", (byte) 25, 65);
            break;
          }
          case 1: {
            encryptedStrings[0] = ErrorStrings.decode("", (byte) 25, 70);
            encryptedStrings[1] = CipherErrorMessages.decodeAlt("", (byte) 25, 67);
            encryptedStrings[2] = MessageDecoder.decodeAlt("", (byte) 25, 65);
            encryptedStrings[3] = CipherMessages.decode("", (byte) 25, 66);
            encryptedStrings[4] = StringDecoderE.decode("", (byte) 25, 68);
            encryptedStrings[5] = StringDecoderE.decodeAlt("", (byte) 25, 67);
            encryptedStrings[6] = StringDecoderG.decode("", (byte) 25, 67);
            encryptedStrings[7] = CipherMessages.decodeAlt("", (byte) 25, 70);
            encryptedStrings[8] = StringDecoderE2.decodeAlt("", (byte) 25, 70);
            encryptedStrings[9] = StringDecoder06.decodeAlt("", (byte) 25, 69);
            break;
          }
          case 2: {
            encryptedStrings[0] = CipherErrorMessages.decodeExtra("", (byte) 25, 70);
            break;
          }
          case 4: {
            encryptedStrings[0] = StringDecoderG.decodeAlt("", (byte) 25, 70);
            break;
          }
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // rethrow lets any checked exception leave the static initializer without being wrapped at
      // this point.
      throw rethrow(thrown);
    }
  }

  // links each call site to the string decryption method a(int, long)
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // The target type comes from a decoded descriptor and must match a(int, long) for findStatic
      // to succeed.
      MethodType targetType = MethodType.fromMethodDescriptorString(StringDecoder26.decode("", (byte) 47, 66), ChannelResolver.class.getClassLoader());
      // asType adapts the handle to the type the call site asks for; CallSiteLinker.site later
      // checks that this type equals decryptMethodType.
      return new MutableCallSite(lookup.findStatic(ChannelResolver.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), targetType).asType(type));
    } catch (Exception e) {
      // The message includes the requested name and type so a linking failure can be traced to the
      // call site that asked.
      throw new RuntimeException(ConfigStrings.decode("", (byte) 47, 70) + name + StringDecoder12.decode("", (byte) 47, 65) + type.toString(), e);
    }
  }

  /**
   * Returns the Channel by calling the stored method on the player, then reading channelField from
   * the object it returns.
   */
  public static Channel getChannel(Player player) {
    try {
      Object connection = getHandleMethod.invoke(player, new Object[emptyArgs]);
      // The cast is not inside the catch below, so a field value of another type escapes as
      // ClassCastException.
      return (Channel) channelField.get(connection);
    } catch (ReflectiveOperationException e) {
      // Covers IllegalAccessException and InvocationTargetException; the original exception is
      // kept as the cause.
      throw new RuntimeException(decryptSite9(channelErrorIndex, channelErrorKey), e);
    }
  }

  // decrypts the string at the given index once and caches it
  private static String a(int stringId, long encKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key is derived before the cache check, so a cached hit still performs this XOR but skips
    // all cipher work.
    long key = encKey ^ 0x42L ^ 0x50a880cf8b62d97fL;
    if (cachedStrings[stringId] != null) {
      return cachedStrings[stringId];
    }
    Cipher cipher = null;
    SecretKeyFactory keyFactory = null;
    try {
      cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderE.decodeError("", (byte) 11, 66));
    }
    // Same big-endian byte split as in initStrings, so both yield the same key for the same input.
    byte[] keyBytes = new byte[8];
    keyBytes[0] = (byte) (key >>> 56);
    for (int i = 1; i < 8; i++) {
      keyBytes[i] = (byte) (key << (i * 8) >>> 56);
    }
    DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
    Key deskey = keyFactory.generateSecret(desKeySpec);
    IvParameterSpec iv = new IvParameterSpec(new byte[8]);
    cipher.init(Cipher.DECRYPT_MODE, deskey, iv);
    // Base64 text is decoded first, then DES-decrypted, then read as UTF-8; the result is stored
    // before return so later calls hit the cache.
    cachedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
    return cachedStrings[stringId];
  }

  /**
   * Generic throw trick: T is inferred as an unchecked type at the call site, so a checked
   * Throwable is thrown as is with no wrapper or throws clause.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Signature (int, long)String shared by all sites; site compares each linked target against it.
   */
  private static MethodType decryptMethodType() {
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }

  /**
   * Cell 1 is reserved for the bootstrap handle; sites use cells 0 and 2 to 10, so the two never
   * collide.
   */
  private static MethodHandle getBootstrapHandle() {
    // A failed lookup is cached as an error too, so later calls rethrow it instead of retrying.
    CallSiteLinker cell = CallSiteLinker.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ChannelResolver.class, "", bootstrapMethodType()), null);
      } catch (ReflectiveOperationException e) {
        // CallSiteLinker.failure turns the reflective exception into the matching LinkageError
        // before it is stored.
        cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      } catch (LinkageError e) {
        cell = CallSiteLinker.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Matches the parameters of bootstrap: Lookup, requested name and requested MethodType,
   * returning Object.
   */
  private static MethodType bootstrapMethodType() {
    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  /**
   * Links once per cell: the first caller builds the call site and stores it in cell 0; a
   * LinkageError is stored instead, and get rethrows it on every call.
   */
  private static String decryptSite0(int index, long key) {
    int id = 0;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      // invokeExact needs the exact static types (int, long)String, so the String cast and
      // primitive arguments must stay as written or a WrongMethodTypeException results.
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      // pass rethrows whatever the target threw, checked exceptions included, without wrapping.
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Same linking pattern as decryptSite0, stored in cell 2; decrypts the player class name.
   */
  private static String decryptSite1(int index, long key) {
    int id = 2;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses cell 3; decrypts the connection class name.
   */
  private static String decryptSite2(int index, long key) {
    int id = 3;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses cell 4; linked in the static initializer before the null checks.
   */
  private static String decryptSite3(int index, long key) {
    int id = 4;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses cell 5; builds the message for a missing player class.
   */
  private static String decryptSite4(int index, long key) {
    int id = 5;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses cell 6; builds the message for a missing connection class.
   */
  private static String decryptSite5(int index, long key) {
    int id = 6;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses cell 7; decrypts the name of the method looked up on the player class.
   */
  private static String decryptSite6(int index, long key) {
    int id = 7;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses cell 8; builds the message when that method is not found.
   */
  private static String decryptSite7(int index, long key) {
    int id = 8;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses cell 9; builds the message when no Channel field is found.
   */
  private static String decryptSite8(int index, long key) {
    int id = 9;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Uses cell 10, the last of the 11 cells; reached only from getChannel's error path.
   */
  private static String decryptSite9(int index, long key) {
    int id = 10;
    CallSiteLinker linker = CallSiteLinker.cells.get(id);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(id, CallSiteLinker.site(getBootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
      } catch (LinkageError e) {
        linker = CallSiteLinker.keep(id, null, e);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  /**
   * Immutable holder for either a linked value or the LinkageError from linking, one per cell id.
   */
  private static final class CallSiteLinker {
    /**
     * Eleven slots cover id 0, the bootstrap handle in 1 and ids 2 to 10.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);

    final Object value;
    /**
     * When set, get throws it, so a failed link keeps failing the same way.
     */
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int id, Object value, LinkageError error) {
      // compareAndSet keeps the first stored holder; a thread that loses a race gets the winner's
      // holder back, so every caller sees the same value.
      cells.compareAndSet(id, null, new CallSiteLinker(value, error));
      return cells.get(id);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes a bootstrap method for a constant value rather than a call site.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // A bootstrap method needs at least a Lookup and a name; other shapes fail early.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // identity on the requested type (args[2]) makes invoke check the result against that
        // type.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Calls the bootstrap method and accepts the result only as a CallSite whose target type
     * equals the requested type in args[2].
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Without this check, a target of another type would only fail later at invokeExact.
        if (!((CallSite) value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the LinkageError of the same kind; an existing LinkageError
     * cause is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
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
      // The cause is set to the wrapped cause when there is one, otherwise to the exception
      // itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * Same throw trick as rethrow, used by the decryptSite helpers to rethrow call site failures.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
