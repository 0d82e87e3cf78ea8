/*
 * Sends chat text to a player's action bar through the Spigot API, and its constructor also serves
 * as a capability check: it uses reflection to look up a no-argument Player method and a
 * Player.Spigot method that takes a ChatMessageType and a BaseComponent array, and throws
 * NoSuchMethodException if either is absent. Both method names come from resolvePlayerMethod and
 * resolveSpigotMethod. These link a MutableCallSite through bootstrap, cache it in CallSiteCache
 * and call a(index, seed). a decrypts the Base64 entry at that index of decodedStrings with a
 * DESKeySpec key and caches the resulting text in encodedStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Array;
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

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class StringDecryptor implements PlayerMessenger2 {

  /**
   * Holds the decrypted text produced by a, one slot per index, filled lazily on first request.
   */
  private static String[] encodedStrings;
  private static long key;
  /**
   * Holds the Base64 ciphertext inputs for a, filled by initStrings, with the same indexing as
   * encodedStrings.
   */
  private static String[] decodedStrings;
  private static long nameSeedMask;
  private static long nameSeed;
  /**
   * Reversing 0 gives 0, the index a decrypts for the Player method name.
   */
  private static int nameIndex = Integer.reverse(0);
  private static int encryptedCount;
  private static int spigotMethodIndex;
  private static int componentsSlot;
  private static int messageTypeSlot;
  private static int componentArrayLength;
  private static int spigotParamCount;
  private static int cacheSize;
  private static long spigotSeed;
  private static int playerParamCount;
  private static long spigotSeedMask;

  static {
    nameSeed = Long.reverse(5602909217828215339L);
    nameSeedMask = Long.reverse(-288230376151711744L);
    // Shifting 0 always gives 0, so the Player lookup asks for a method with no parameters.
    playerParamCount = (0 >>> 90 | 0 << -90) & ~0;
    // Reversing the sign bit gives 1, the index a decrypts for the Spigot method name.
    spigotMethodIndex = Integer.reverse(Integer.MIN_VALUE);
    spigotSeed = Long.reverse(5602909217828215339L);
    spigotSeedMask = Long.reverse(-288230376151711744L);
    // 524288 is 2^19, so >>> 18 gives 2, and << -18 (a shift of 14) pushes the bit past bit 31 to
    // 0; the Spigot lookup therefore has 2 parameters.
    spigotParamCount = 524288 >>> 18 | 524288 << ~18 + 1;
    messageTypeSlot = 0 >>> 101 | 0 << ~101 + 1;
    // Reversing the sign bit gives 1, the parameter slot for the component array; messageTypeSlot
    // above is 0.
    componentsSlot = Integer.reverse(Integer.MIN_VALUE);
    componentArrayLength = Integer.reverse(0);
    // 32 >>> 4 is 2 and 32 << -4 (a shift of 28) overflows to 0, so the cache holds 2 entries;
    // encryptedCount below reverses 2^30 to 2 as well.
    cacheSize = (32 >>> 4 | 32 << -4) & ~0;
    encryptedCount = Integer.reverse(1073741824);
    // Must run after the sizes above are assigned, because it allocates both arrays from them.
    initStrings();
  }

  // Looked up by name from the bootstrap method below
  private static String a(int index, long seed)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // The caller's seed is mixed with two fixed constants, so the same index decrypts correctly
    // only with the matching seed.
    long derivedKey = seed ^ 0x3FL ^ 0x3D1300D99AC44CC2L;

    byte[] decryptedData;
    // Decryption runs only on the first request for an index, and later calls return the cached
    // string.
    if (encodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;

      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        secretKeyFactory =
            SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(FailureMessages.decodeMessage("", (byte) 86, 'F'));
      }

      byte[] keyBytes = new byte[8];
      // The long is split big-endian into 8 key bytes: byte i is taken by shifting left 8*i bits
      // and keeping the top 8, so byteIndex 1 yields bits 55..48.
      keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte) ((int) (derivedKey << byteIndex * 8 >>> 56));
      }

      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is an 8-byte block.
      cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
      decryptedData = cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index]));
      encodedStrings[index] = new String(decryptedData, StandardCharsets.UTF_8);
    }

    return encodedStrings[index];
  }

  private static void initStrings() {
    encodedStrings = new String[cacheSize];
    decodedStrings = new String[encryptedCount];

    try {
      key = -3145317242278673486L;
      long derivedKey = key ^ 0x3D1300D99AC44CC2L;

      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte) ((int) (derivedKey << byteIndex * 8 >>> 56));
      }

      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

      int stage = 1;
      // With stage set to 1, only case 0 runs, which fills entries 0 and 1, the indices the
      // constructor later passes to a.
      for (int i = 0; i < stage; i++) {
        switch (i) {
          case 0:
            decodedStrings[0] = StringDecoderEight.decode("", (byte) 81, 'D');
            decodedStrings[1] = StringDecoder16.decode("", (byte) 81, 'D');
            break;
          case 1:
            decodedStrings[0] = StringCipherH.decodeE("", (byte) 81, 'E');
            decodedStrings[1] = StringDecoderL.decodeC("", (byte) 81, 'C');
            break;
          case 2:
            decodedStrings[0] = DescriptorStrings.decodeFallback("", (byte) 81, 'F');
            break;
          case 4:
            decodedStrings[0] = ErrorStrings.decode("", (byte) 81, 'D');
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      // Rethrows the original throwable unwrapped, including checked ones, so class initialization
      // fails with that cause.
      throw rethrow(t);
    }
  }

  /**
   * Resolves a static method of this class by name and descriptor, then adapts it with asType to
   * the type the call site requests, so invokeExact with that type matches.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
    try {
      Class clazz = StringDecryptor.class;
      byte[] array = new byte[] {(byte) 97};
      MethodHandle mh =
          lookup.findStatic(
              clazz,
              new String(array, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  CipherErrorStrings.decodeDescriptor("", (byte) 73, 'B'),
                  StringDecryptor.class.getClassLoader()));
      MethodHandle mhWithType = mh.asType(mt);
      return new MutableCallSite(mhWithType);
    } catch (Exception e) {
      throw new RuntimeException(
          CipherErrorFactory.decodeMessage("", (byte) 73, 'E')
              + name
              + StringDecoderEight.decodeMessagePart("", (byte) 73, 'F')
              + mt.toString(),
          e);
    }
  }

  /**
   * The constructor throws NoSuchMethodException if this server's API lacks either method, so a
   * caller can fall back to another messenger.
   */
  public StringDecryptor() throws NoSuchMethodException {
    Player.class.getMethod(
        resolvePlayerMethod(nameIndex, nameSeed ^ nameSeedMask), new Class[playerParamCount]);
    Class spigotClass = Player.Spigot.class;

    String spigotMethodName = resolveSpigotMethod(spigotMethodIndex, spigotSeed ^ spigotSeedMask);
    Class[] spigotParams = new Class[spigotParamCount];
    // With 2 slots, this builds the parameter list (ChatMessageType, BaseComponent[]); the
    // zero-length array created below is used only for its array class.
    spigotParams[messageTypeSlot] = ChatMessageType.class;
    Class<?> baseCompType = BaseComponent.class;
    int mask = componentsSlot;
    int mask2 = componentArrayLength;
    Object arrayType = Array.newInstance(baseCompType, mask2);

    spigotParams[mask] = arrayType.getClass();

    spigotClass.getMethod(spigotMethodName, spigotParams);
  }

  @Override
  public void send(Player player, String message) {
    // fromLegacyText turns legacy color codes into components before they are shown above the
    // hotbar.
    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
  }

  /**
   * Erasure lets any throwable escape without a throws clause, and the RuntimeException return
   * type allows the form throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String resolvePlayerMethod(int index, long seed) {
    // Cell 0 holds the linked call site for the Player name, built once. A LinkageError raised
    // during linking is stored in place of the site, so every later call rethrows that same error.
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        linked =
            CallSiteCache.keep(
                0,
                CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", resolverType()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(0, null, error);
      }
    }

    try {
      // invokeExact requires exactly (int, long)String, which matches resolverType and the target
      // type that CallSiteCache.site checks.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the handle to a static method whose signature is bootstrapType; a reflective
    // failure is stored as the matching LinkageError.
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked =
            CallSiteCache.keep(
                1,
                MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType resolverType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String resolveSpigotMethod(int index, long seed) {
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        linked =
            CallSiteCache.keep(
                2,
                CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", resolverType()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(2, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static final class CallSiteCache {

    /**
     * Three cells: 0 for the Player call site, 1 for the bootstrap handle, 2 for the Spigot call
     * site.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int index, Object value, LinkageError error) {
      // compareAndSet lets only the first result win, and the stored value is returned so that
      // racing threads all use the same entry.
      cells.compareAndSet(index, null, new CallSiteCache(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    static Object site(MethodHandle bootstrap, Object lookup, Object name, Object type) {
      try {
        Object site = bootstrap.invokeWithArguments(lookup, name, type);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }

        MethodType calledType = ((CallSite) site).getTarget().type();
        // Rejects a call site whose target type differs from the requested one, and any non-Error
        // failure is wrapped in BootstrapMethodError.
        if (!calledType.equals(type)) {
          throw new WrongMethodTypeException();
        }

        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object lookup, Object name, Object type) {
      try {
        MethodHandle binder = bootstrap;
        // The handle must take at least two parameters with a Lookup first, and the result is
        // passed through an identity handle for the class given as type.
        if (binder.type().parameterCount() < 2
            || binder.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        Object value = binder.invokeWithArguments(lookup, name, type);
        return MethodHandles.identity((Class<?>) type).invoke(value);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // IncompatibleClassChangeError is the default; an existing LinkageError cause is returned as
      // is, and each specific reflective exception maps to the matching error.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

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

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
