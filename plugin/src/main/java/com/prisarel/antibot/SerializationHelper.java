/*
 * Turns a Bukkit Location into Base64 text and holds one shared item serializer and one shared
 * location serializer, both built when the class loads. The static block sizes the string tables
 * and fills encryptedStrings before it creates the serializers. If location encoding fails,
 * linkDecrypt supplies the exception message. It links a call site through a bootstrap handle,
 * stores both in CallSiteCache and invokes the site with an index and a key. decryptString builds
 * a DES key from a long, decrypts one Base64 table entry and caches the text per index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.serializer.item.ItemSerializer;
import com.prisarel.antibot.lib.ncore.bukkit.serializer.location.LocationSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class SerializationHelper {

  /**
   * Int shift distances use only their low five bits, so each index set to a shifted 0 in the
   * static block is 0; decodeSiteIndex is the exception, where 134217728 >>> 219 shifts by 27 to
   * give 1.
   */
  private static final int deserializeInnerCloseIndex;
  private static final int serializeStreamCloseIndex;
  private static final int deserializeInnerCatchIndex;
  private static final int serializeOuterCatchIndex;
  private static final int encodeSiteIndex;
  /**
   * The encode and decode pairs are built from the same two literals, so encodeLongA ^ encodeLongB
   * equals decodeLongA ^ decodeLongB.
   */
  private static final long encodeLongA;
  private static final long encodeLongB;
  private static final int deserializeOuterCloseIndex;
  private static final int deserializeStreamCloseIndex;
  private static final int deserializeStreamCatchIndex;
  private static final int deserializeOuterCatchIndex;
  private static final int decodeSiteIndex;
  private static final long decodeLongA;
  private static final long decodeLongB;
  /**
   * Both sizes come out as 2: 16384 >>> 141 shifts by 13 and gives 2, while 16384 << -141 shifts
   * by 19 and overflows to 0, so only slots 0 and 1 exist.
   */
  private static final int decryptedArraySize;
  private static final int encryptedArraySize;
  /**
   * Not final, because initEncryptedStrings assigns it during class initialization.
   */
  private static long keySeed;
  private static final String[] decryptedCache;
  private static final String[] encryptedStrings;
  private static final LocationSerializer locationSerializer;
  private static final ItemSerializer itemSerializer;

  static {
    deserializeInnerCloseIndex = 0 >>> 30 | 0 << -30;
    serializeStreamCloseIndex = Integer.reverse(0);
    deserializeInnerCatchIndex = (0 >>> 62 | 0 << -62) & ~0;
    serializeOuterCatchIndex = 0 >>> 243 | 0 << -243;
    encodeSiteIndex = 0 >>> 92 | 0 << ~92 + 1;
    encodeLongA = Long.reverse(-2191400083153253100L);
    encodeLongB = Long.reverse(-432345564227567616L);
    deserializeOuterCloseIndex = (0 >>> 94 | 0 << ~94 + 1) & ~0;
    deserializeStreamCloseIndex = (0 >>> 176 | 0 << -176) & ~0;
    deserializeStreamCatchIndex = 0 >>> 250 | 0 << -250;
    deserializeOuterCatchIndex = 0 >>> 65 | 0 << ~65 + 1;
    decodeSiteIndex = (134217728 >>> 219 | 134217728 << -219) & ~0;
    decodeLongA = Long.reverse(-2191400083153253100L);
    decodeLongB = Long.reverse(-432345564227567616L);
    decryptedArraySize = (8 >>> 194 | 8 << ~194 + 1) & ~0;
    encryptedArraySize = (16384 >>> 141 | 16384 << -141) & ~0;
    // Both arrays must exist before initEncryptedStrings runs, because it writes into
    // encryptedStrings.
    decryptedCache = new String[decryptedArraySize];
    encryptedStrings = new String[encryptedArraySize];
    try {
      initEncryptedStrings();
    } catch (GeneralSecurityException failure) {
      // A failure here makes class initialization fail, and later uses of the class then get
      // NoClassDefFoundError.
      throw new ExceptionInInitializerError(failure);
    }
    itemSerializer = ItemSerializer.createSerializer();
    locationSerializer = new LocationSerializer();
  }

  private static void initEncryptedStrings()
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
          InvalidKeySpecException, NoSuchPaddingException {
    keySeed = 2932343928284342663L;
    // The XOR with keySeed produces the 64 bits that become the eight DES key bytes.
    long keyBits = keySeed ^ 0x67f469269e58b1aeL;
    final Cipher decoding =
        Cipher.getInstance(
            new String(new byte[] {}, StandardCharsets.UTF_8));

    final SecretKeyFactory SecretKeyFactory =
        javax.crypto.SecretKeyFactory.getInstance(
            new String(new byte[] {}, StandardCharsets.UTF_8));
    final byte[] decByteArr = new byte[8];
    // The key bytes are taken big-endian: shifting left by i*8 and then unsigned right by 56
    // isolates byte i from the top, so i = 1 gives bits 55 to 48.
    decByteArr[0] = (byte) (keyBits >>> 56);
    for (int i = 1; i < 8; i++) {
      decByteArr[i] = (byte) (keyBits << (i * 8) >>> 56);
    }
    // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
    decoding.init(
        2,
        SecretKeyFactory.generateSecret(new DESKeySpec(decByteArr)),
        new IvParameterSpec(new byte[8]));
    int stepCount = 1;
    for (int step = 0; step < stepCount; step++) {
      switch (step) {
        // Step 0 fills both slots of the two-entry table.
        case 0:
          encryptedStrings[0] = ExceptionStrings.decode("", (byte) 81, 67);
          encryptedStrings[1] = Decoder10.decode("", (byte) 81, 69);
          break;
        case 1:
          encryptedStrings[0] = Decoder2.decode("", (byte) 81, 69);
          encryptedStrings[1] = ChainDecoder.decode("", (byte) 81, 68);
          break;
        case 2:
          encryptedStrings[0] = Decoder5.decode("", (byte) 81, 69);
          break;
        case 4:
          encryptedStrings[0] = Decoder15.decode("", (byte) 81, 66);
          break;
      }
    }
  }

  private static final MethodHandle linkBootstrap() {
    // Cell 1 holds the bootstrap handle that the call site in cell 0 is linked with.
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache == null) {
      try {
        cache =
            CallSiteCache.keep(
                1, MethodHandles.lookup().findStatic(SerializationHelper.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException failureA) {
        // A reflective failure is turned into the matching LinkageError and cached, so later calls
        // rethrow that error instead of repeating the lookup.
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(failureA));
      } catch (LinkageError failureB) {
        cache = CallSiteCache.keep(1, null, failureB);
      }
    }
    // get returns the handle or throws the cached error.
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapType() {
    final Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class,
    };
    // This is the invokedynamic bootstrap shape: lookup, name and type in, with the call site
    // returned as Object.
    return MethodType.methodType(Object.class, parameters);
  }

  private static String linkDecrypt(int index, long key) {
    // Cell 0 caches the linked call site, so the bootstrap runs at most once per successful link.
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(
          0, CallSiteCache.site(linkBootstrap(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError failureB) {
        cache = CallSiteCache.keep(0, null, failureB);
      }
    }
    try {
      // invokeExact requires the exact shape (int, long)String, so the String cast and the
      // argument types must match decryptType.
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // pass rethrows the original throwable, checked or not, without wrapping it.
      throw CallSiteCache.pass(thrown);
    }
  }

  private static MethodType decryptType() {
    final Class<?>[] parameters = {
      int.class, long.class,
    };
    // This type matches decryptString's parameters and return.
    return MethodType.methodType(String.class, parameters);
  }

  private static String decryptString(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // The key is XORed with two constants before it is split into key bytes, so the long a caller
    // passes is not the raw key.
    long keyBits = key ^ 0x5fL;
    keyBits = keyBits ^ 0x67f469269e58b1aeL;
    // Each index is decrypted only on its first request and then served from decryptedCache; an
    // index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
    if (decryptedCache[index] == null) {
      final Cipher decoding;
      final SecretKeyFactory SecretKeyFactory;
      try {
        decoding =
            Cipher.getInstance(
                new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory =
            javax.crypto.SecretKeyFactory.getInstance(
                new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception failure) {
        throw new RuntimeException(CipherMessageDecoder.decode("", (byte) 24, 70));
      }
      final byte[] decByteArr = new byte[8];
      decByteArr[0] = (byte) (keyBits >>> 56);
      for (int i = 1; i < 8; i++) {
        decByteArr[i] = (byte) (keyBits << (i * 8) >>> 56);
      }
      decoding.init(
          2,
          SecretKeyFactory.generateSecret(new DESKeySpec(decByteArr)),
          new IvParameterSpec(new byte[8]));

      // The table entry is Base64-decoded first, then decrypted, then read as UTF-8.
      String out =
          new String(decoding.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      decryptedCache[index] = out;
    }
    return decryptedCache[index];
  }

  public static String encodeLocation(Location location) {
    // Try-with-resources closes both streams. DataOutputStream has no buffer of its own, so
    // toByteArray already holds every byte the serializer wrote.
    try (final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream oos = new DataOutputStream(baos)) {
      locationSerializer.serializeLocation(location, oos);
      return new String(java.util.Base64.getEncoder().encode(baos.toByteArray()), StandardCharsets.UTF_8);
    } catch (IOException failure) {
      // The IOException is kept as the cause, and the message is fetched through the linked call
      // site at index 0.
      throw new RuntimeException(linkDecrypt(encodeSiteIndex, encodeLongA ^ encodeLongB), failure);
    }
  }

  public static ItemSerializer getItemSerializer() {
    // Every caller gets the same instance, created once when the class loaded.
    return itemSerializer;
  }

  public static LocationSerializer getLocationSerializer() {
    return locationSerializer;
  }

  /** Lazily links and caches the bootstrap handle and call site used by {@link #linkDecrypt}. */
  private static final class CallSiteCache {
    /**
     * There are two cells: 0 holds the call site and 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
    /**
     * One of value and error is set, depending on whether linking succeeded.
     */
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      // The compareAndSet only replaces null, so the first stored result wins a race. The method
      // returns what is actually stored, which may be another thread's result.
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // The same error instance is rethrown on every call.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // The bootstrap result must be a CallSite whose target type equals the requested
        // MethodType, which is arguments[2].
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error failure) {
        throw failure;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters, and the first must be a Lookup.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the result through identity for the class in arguments[2] makes invoke adapt the
        // value to that type, so a mismatch fails here.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error failure) {
        throw failure;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is. Otherwise the exception type picks
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
      // IncompatibleClassChangeError as the fallback.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        failure = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the original cause if there is one, or else the reflective exception itself.
      failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return failure;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The type parameter is erased, so this cast is unchecked and any throwable leaves the
      // method undeclared. The RuntimeException return type lets callers write throw pass(x).
      throw (T) thrown;
    }
  }
}
