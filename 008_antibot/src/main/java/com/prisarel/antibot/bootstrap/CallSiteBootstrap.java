/*
 * Resolves, once at class load, a player-side method and a Netty Channel field through reflection,
 * then uses them in getChannel to read the Channel behind a Velocity Player. The static block
 * sizes the string tables, fills encryptedStrings, and only then calls the decryptSite methods,
 * because every decryptSite call reads those arrays. Each decryptSite method lazily links a call
 * site with the (int, long) to String shape, caches it in a Linkage cell, and invokes it with an
 * index and key. Class names, the method name and every error message come from these calls. A
 * missing class, method or field makes the static block throw IllegalArgumentException.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ReflectionUtils2;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecoderJ2;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.DecoderZeta;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecryptor8;
import com.prisarel.antibot.StringDecoderFive;
import com.prisarel.antibot.StringDecoderDelta;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderF3;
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

public class CallSiteBootstrap {
  /**
   * Both array sizes come from the same Integer.reverse expression, so they are always equal; this
   * matters because a reads stringCache and encryptedStrings with one shared index.
   */
  public static int stringCacheSize;
  public static int encryptedStringCount;
  /**
   * Assigned inside initEncryptedStrings and XORed there with a constant to form the eight key
   * bytes.
   */
  public static long desSeed;
  /**
   * Each siteIndex, optional siteMask and siteKey group feeds one decryptSite call in the static
   * block; where two siteKeys appear, they are combined with XOR before the call.
   */
  public static int siteIndexA;
  public static int siteMaskA;
  public static long siteKeyA;
  public static int siteIndexB;
  public static long siteKeyB;
  public static long siteKeyC;
  public static int playerLookupArgCount;
  public static int siteIndexC;
  public static int siteMaskB;
  public static long siteKeyD;
  public static int classByNameLookupArgCount;
  public static int siteIndexD;
  public static long siteKeyE;
  public static long siteKeyF;
  public static int siteIndexE;
  public static long siteKeyG;
  public static int siteIndexF;
  public static int siteMaskC;
  public static long siteKeyH;
  public static int siteIndexG;
  public static long siteKeyI;
  public static int handleParameterCount;
  public static int siteIndexH;
  public static long siteKeyJ;
  public static long siteKeyK;
  public static int channelFieldIndex;
  public static int siteIndexI;
  public static long siteKeyL;
  public static long siteKeyM;
  /**
   * Entries stay null until a decrypts that index; a non-null entry is returned as is on later
   * calls.
   */
  public static String[] stringCache;
  /**
   * Both final fields are assigned exactly once in the static block and read by getChannel on
   * every call.
   */
  public static final Field channelField;
  public static final Method playerHandleMethod;
  /**
   * Holds Base64 text that a decodes and decrypts at the matching index.
   */
  public static String[] encryptedStrings;

  /**
   * Zero shifted either way stays zero, so this is 0 and getChannel passes an empty argument
   * array.
   */
  public static int noArgCount = 0 >>> 73 | 0 << ~73 + 1;

  /**
   * Used only on getChannel's error path to build its exception message.
   */
  public static long channelErrorKey = Long.reverse(-5372671011378686969L);
  public static int channelErrorIndex = 0 >>> 220 | 0 << -220;

  static {
    stringCacheSize = Integer.reverse(1342177280);
    encryptedStringCount = Integer.reverse(1342177280);
    // The pattern x >>> n | x << -n (or ~n + 1, which equals -n) rotates x right by n; for an int
    // the distance is taken mod 32, so 70 acts as 6.
    siteIndexA = 64 >>> 70 | 64 << -70;
    // Rotating -1 gives -1 again and & ~0 keeps every bit, so this mask is all ones and the & with
    // it leaves the index unchanged.
    siteMaskA = (-1 >>> 130 | -1 << ~130 + 1) & ~0;
    siteKeyA = Long.reverse(-5372671011378686969L);
    siteIndexB = (134217728 >>> 218 | 134217728 << ~218 + 1) & ~0;
    siteKeyB = Long.reverse(8750617420055188487L);
    siteKeyC = Long.reverse(-3746994889972252672L);
    // Zero rotated is zero, so findClass receives an empty String array here; the same holds for
    // the other counts built from 0 or Integer.reverse(0).
    playerLookupArgCount = 0 >>> 175 | 0 << -175;
    siteIndexC = Integer.reverse(-1073741824);
    siteMaskB = Integer.reverse(-1);
    siteKeyD = Long.reverse(-5372671011378686969L);
    classByNameLookupArgCount = Integer.reverse(0);
    siteIndexD = Integer.reverse(536870912);
    siteKeyE = Long.reverse(8750617420055188487L);
    siteKeyF = Long.reverse(-3746994889972252672L);
    siteIndexE = (20480 >>> 140 | 20480 << ~140 + 1) & ~0;
    siteKeyG = Long.reverse(-5372671011378686969L);
    siteIndexF = Integer.reverse(1610612736);
    siteMaskC = (-1 >>> 248 | -1 << -248) & ~0;
    siteKeyH = Long.reverse(-5372671011378686969L);
    siteIndexG = Integer.reverse(-536870912);
    siteKeyI = Long.reverse(-5372671011378686969L);
    handleParameterCount = Integer.reverse(0);
    siteIndexH = Integer.reverse(268435456);
    siteKeyJ = Long.reverse(8750617420055188487L);
    siteKeyK = Long.reverse(-3746994889972252672L);
    channelFieldIndex = (0 >>> 24 | 0 << -24) & ~0;
    siteIndexI = 589824 >>> 208 | 589824 << ~208 + 1;
    siteKeyL = Long.reverse(8750617420055188487L);
    siteKeyM = Long.reverse(-3746994889972252672L);

    // The arrays must exist and be filled before the first decryptSite call below, since a reads
    // both of them by index.
    stringCache = new String[stringCacheSize];
    encryptedStrings = new String[encryptedStringCount];
    initEncryptedStrings();

    // The returned text is not kept here, but the call stores the decrypted entry in stringCache
    // as a side effect of a.
    decryptSite0(siteIndexA & siteMaskA, siteKeyA);
    // A null result is treated as "class not found" by the checks that follow.
    Class<?> playerClass = ReflectionUtils2.findClass(decryptSite1(siteIndexB, siteKeyB ^ siteKeyC),
        new String[playerLookupArgCount]);
    Class<?> classByName = ReflectionUtils2.findClass(decryptSite2(siteIndexC & siteMaskB, siteKeyD),
        new String[classByNameLookupArgCount]);
    decryptSite3(siteIndexD, siteKeyE ^ siteKeyF);
    // Every branch that leaves playerHandleMethod or channelField unassigned ends in a throw,
    // which Java requires for static final fields assigned in a static block.
    if (playerClass == null) {
      throw new IllegalArgumentException(decryptSite4(siteIndexE, siteKeyG));
    } else if (classByName == null) {
      throw new IllegalArgumentException(decryptSite5(siteIndexF & siteMaskC, siteKeyH));
    } else {
      // Looks up a method on playerClass whose name is decrypted here and whose parameter list is
      // empty; getChannel later calls it on each Player.
      playerHandleMethod = ReflectionHelper.findMethodSafely(playerClass,
          decryptSite6(siteIndexG, siteKeyI), new Class[handleParameterCount]);
      if (playerHandleMethod == null) {
        throw new IllegalArgumentException(decryptSite7(siteIndexH, siteKeyJ ^ siteKeyK));
      } else {
        // Asks for a field of classByName matched against Channel.class at position
        // channelFieldIndex; getChannel reads it from the object that playerHandleMethod returns.
        channelField = ReflectionHelper.findFieldByIndex(classByName, Channel.class, channelFieldIndex);
        if (channelField == null) {
          throw new IllegalArgumentException(decryptSite8(siteIndexI, siteKeyL ^ siteKeyM));
        }
      }
    }
  }

  /**
   * Builds a cipher from a key derived from desSeed, then assigns the encryptedStrings entries
   * from decoder calls. Any failure escapes unchanged through sneakyThrow, so class initialisation
   * fails.
   */
  public static void initEncryptedStrings() {
    try {
      desSeed = -2294515967326286178L;
      // XOR with a fixed constant turns the seed into the 64-bit key whose bytes go into the
      // DESKeySpec.
      long key = desSeed ^ 0x9427d16c7ccdf933L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      // Bytes are taken most significant first: for key 0x1122334455667788, j = 1 shifts left by 8
      // and then right by 56 to give 0x22, so the array ends 0x11, 0x22 up to 0x88.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int j = 1; j < 8; j++) {
        keyBytes[j] = (byte) (int) ((key << j * 8) >>> 56);
      }

      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = factory.generateSecret(keySpec);
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

      // With iterations at 1, the loop body runs once with state 0, so the case 0 assignments fill
      // the array.
      int iterations = 1;
      for (int state = 0; state < iterations; state++) {
        switch (state) {
          case 0:
            // These writes use indices 0 to 9, so encryptedStrings must have at least ten slots or
            // an ArrayIndexOutOfBoundsException is rethrown by the catch below.
            encryptedStrings[0] = StringCipherF.deobfuscate("", (byte) 120, 70);
            encryptedStrings[1] = StringDecoderH.deobfuscate("", (byte) 120, 70);
            encryptedStrings[2] = StringDecoder12.decrypt("", (byte) 120, 65);
            encryptedStrings[3] = StringDecoder2.unmask("", (byte) 120, 69);
            encryptedStrings[4] = StringDecoderE2.decode("", (byte) 120, 66);
            encryptedStrings[5] = StringDecoderD2.decode("", (byte) 120, 66);
            encryptedStrings[6] = DecoderZeta.unscramble("", (byte) 120, 68);
            encryptedStrings[7] = StringDecoderF2.decode("", (byte) 120, 66);
            encryptedStrings[8] = StringDecoderN.unscramble("", (byte) 120, 68);
            encryptedStrings[9] = StringDecoderN2.unscramble("", (byte) 120, 68);
            break;
          case 1:
            encryptedStrings[0] = StringCipherF.deobfuscate("", (byte) 120, 70);
            encryptedStrings[1] = StringDecoderDelta.decrypt("", (byte) 120, 65);
            encryptedStrings[2] = StringDecoderFive.decrypt("", (byte) 120, 65);
            encryptedStrings[3] = StringDecoder12.unmask("", (byte) 120, 69);
            encryptedStrings[4] = StringDecoderD.unmask("", (byte) 120, 69);
            encryptedStrings[5] = StringDecoderDelta.unmask("", (byte) 120, 69);
            encryptedStrings[6] = StringDecoderJ.deobfuscate("", (byte) 120, 70);
            encryptedStrings[7] = StringDecoderN2.unscramble("", (byte) 120, 68);
            encryptedStrings[8] = StringDecryptor8.decipher("", (byte) 120, 67);
            encryptedStrings[9] = StringDecoderE3.unscramble("", (byte) 120, 68);
            break;
          case 2:
            encryptedStrings[0] = DescriptorDecoder.decrypt("", (byte) 120, 65);
            break;
          case 4:
            encryptedStrings[0] = StringDecoderF.unscramble("", (byte) 120, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable e) {
      // Checked exceptions pass through undeclared; from a static initializer, a non-Error
      // throwable reaches the caller wrapped in ExceptionInInitializerError.
      throw sneakyThrow(e);
    }
  }

  /**
   * Has the shape that bootstrapType describes: Lookup, name and MethodType in, Object out. It
   * finds a static method of this class from a decoded descriptor and adapts it to the requested
   * type.
   */
  public static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      MethodType decryptorType = MethodType.fromMethodDescriptorString(
          StringDecoderJ2.unmask("", (byte) 94, 69), CallSiteBootstrap.class.getClassLoader());

      MethodHandle decryptorHandle = lookup.findStatic(
          CallSiteBootstrap.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), decryptorType);

      // asType converts the found handle to the call-site type; if the types cannot be adapted, it
      // throws WrongMethodTypeException, which the catch wraps.
      MethodHandle typedHandle = decryptorHandle.asType(type);
      // The MutableCallSite's target type is the requested type, which Linkage.site later compares
      // against its expected MethodType.
      return new MutableCallSite(typedHandle);
    } catch (Exception e) {
      // The message includes the call-site name and type, so a failed link can be traced to its
      // caller.
      throw new RuntimeException(StringDecoderF3.decipher("", (byte) 94, 67) + name
          + StringDecryptor7.decrypt("", (byte) 94, 65) + type.toString(), e);
    }
  }

  // Looked up by name from bootstrap; decrypts and caches the string at the given index
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    // The constant's lowest byte is also 0x33, so the two XORs cancel in the lowest byte and
    // change only the upper seven bytes of key.
    long decryptionKey = key ^ 0x33L ^ 0x9427d16c7ccdf933L;
    // Only the first request for an index decrypts; later requests return the cached string
    // without touching the cipher.
    if (stringCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
      } catch (Exception e) {
        // A missing cipher or key-factory algorithm becomes a RuntimeException with a decoded
        // message; the original exception is not attached.
        throw new RuntimeException(StringDecoderN2.decode("", (byte) 86, 66));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (decryptionKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((decryptionKey << i * 8) >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = factory.generateSecret(keySpec);
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      // The entry must be valid Base64, and the decoded length must suit the cipher, or doFinal
      // throws one of the declared exceptions.
      byte[] decodedData = java.util.Base64.getDecoder().decode(encryptedStrings[index]);
      byte[] decryptedData = cipher.doFinal(decodedData);
      stringCache[index] = new String(decryptedData, java.nio.charset.StandardCharsets.UTF_8);
    }
    return stringCache[index];
  }

  /**
   * Two reflective steps: call the resolved method on player, then read the resolved field from
   * what it returns.
   */
  public static Channel getChannel(Player player) {
    try {
      // Method.invoke throws NullPointerException for a null player and IllegalArgumentException
      // if player is not an instance of the resolved class; neither is caught here.
      Object ccChannel = playerHandleMethod.invoke(player, new Object[noArgCount]);
      // The cast throws ClassCastException if the field holds something other than a Channel.
      return (Channel) channelField.get(ccChannel);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(decryptSite9(channelErrorIndex, channelErrorKey), e);
    }
  }

  /**
   * The unchecked cast to T is erased, so t is rethrown as is; the RuntimeException return type
   * lets callers write throw sneakyThrow(e).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Each decryptSite method follows this pattern with its own cell: link once, store the CallSite
   * or the LinkageError, then invoke the cached target.
   */
  private static String decryptSite0(int index, long seed) {
    // Cell 0 belongs to this method; cell 1 holds the shared bootstrap handle, and cells 2 to 10
    // belong to decryptSite1 to decryptSite9.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // A LinkageError from linking, including one stored for the bootstrap handle, is cached
        // too, so later calls rethrow it without retrying.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(0, null, failure);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String type; Linkage.site has already checked
      // that the target matches decryptType.
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      // Rethrows whatever the target threw, unchanged and unwrapped.
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves once a static method of this class with the bootstrapType shape and caches the handle
   * or its failure in cell 1.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,
            java.lang.invoke.MethodHandles.lookup()
                .findStatic(CallSiteBootstrap.class, "", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException failure) {
        // Reflective lookup failures are turned into the matching LinkageError so they can be
        // stored like linking errors.
        linkage = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(1, null, failure);
      }
    }
    // Throws the stored LinkageError if resolution failed; each later call throws the same error
    // instance.
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * The shape is (Lookup, String, MethodType) to Object, matching bootstrap's parameters.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] arguments = { java.lang.invoke.MethodHandles.Lookup.class, String.class,
        java.lang.invoke.MethodType.class };
    return java.lang.invoke.MethodType.methodType(Object.class, arguments);
  }

  /**
   * The (int, long) to String type every decryptSite call site must have.
   */
  private static java.lang.invoke.MethodType decryptType() {
    Class<?>[] arguments = { int.class, long.class };
    return java.lang.invoke.MethodType.methodType(String.class, arguments);
  }

  /**
   * Uses cell 2; decryptSite2 to decryptSite9 repeat this pattern with cells 3 to 10.
   */
  private static String decryptSite1(int index, long seed) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(2, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String decryptSite2(int index, long seed) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(3, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String decryptSite3(int index, long seed) {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(4, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String decryptSite4(int index, long seed) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(5, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String decryptSite5(int index, long seed) {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(6, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String decryptSite6(int index, long seed) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(7, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String decryptSite7(int index, long seed) {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(8, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String decryptSite8(int index, long seed) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(9, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Used only by getChannel's error path, so cell 10 is linked only after a reflective failure
   * there.
   */
  private static String decryptSite9(int index, long seed) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (java.lang.LinkageError failure) {
        linkage = Linkage.keep(10, null, failure);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Caches one linked value or linking error per cell, shared across threads.
   */
  private static final class Linkage {
    /**
     * Eleven cells cover index 0 through 10: cell 0, the bootstrap handle in cell 1, and cells 2
     * to 10.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first value stored, so racing threads that both link the same cell
     * all get the winner's Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cell holds either a value or an error; the error wins, so a failed link fails the same way
     * every time.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
     * CallSite whose target type equals that type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the MethodType passed by the decryptSite methods; a mismatch would make
        // their invokeExact fail later.
        if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error failure) {
        throw failure;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first a Lookup, and returns its
     * result passed through an identity handle typed by arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle's invoke casts the bootstrap result to the class in arguments[2], so
        // a wrong type surfaces as an error here.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error failure) {
        throw failure;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * A LinkageError cause is returned directly; otherwise the exception type picks the error,
     * defaulting to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        result = new IllegalAccessError(failure.getMessage());
      }
      // The checks run in order and each match replaces result, so a NoSuchMethodException always
      // ends as NoSuchMethodError.
      if (failure instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(failure.getMessage());
      }
      // The cause is the exception's own cause if present, otherwise the exception itself, so the
      // stack trace keeps the reflective failure.
      result.initCause(failure.getCause() == null ? failure : failure.getCause());
      return result;
    }

    /**
     * Same erased-cast rethrow as sneakyThrow, used by the decryptSite methods so that Throwable
     * from invokeExact needs no declaration.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }
}
