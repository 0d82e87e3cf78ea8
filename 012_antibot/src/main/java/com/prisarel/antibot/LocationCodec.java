/*
 * Converts Bukkit Locations to and from Base64 text by running a shared LocationSerializer over
 * in-memory Data streams. When an IOException occurs, the error message comes from DES-encrypted
 * strings. The static block fills encodedStrings, and decryptStringA or decryptStringB then reach
 * the private method a through a lazily linked MutableCallSite, which decrypts and caches text in
 * decodedStrings. LinkageCell keeps each linkage result, failures included, in an atomic slot, so
 * linking happens at most once per slot.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class LocationCodec {

  /**
   * Shared by both directions; it is assigned at the end of the static block, so it is set before
   * any public method can run.
   */
  private static final LocationSerializer serializer;
  /**
   * Holds Base64 ciphertext by index; both arrays have length 2, so only indices 0 and 1 are
   * valid.
   */
  private static String[] encodedStrings;
  /**
   * Caches plaintext at the same index as encodedStrings; each entry stays null until its first
   * decryption in a.
   */
  private static String[] decodedStrings;


    public static LocationSerializer getSerializer() {
        return serializer;
    }

    static {
    // Initialize the encodedStrings and decodedStrings arrays
        encodedStrings = new String[2];
        // The arrays must be allocated before initStrings, because initStrings writes into
        // encodedStrings.
        decodedStrings = new String[2];
    // Call the initStrings method to populate the encodedStrings array
        initStrings();
        // If initStrings throws, class initialization fails and this assignment is never reached.
        serializer = new LocationSerializer();
    }

    /**
     * Writes the location into a byte buffer through the serializer and returns the buffer as
     * Base64; an IOException becomes a RuntimeException whose message comes from decryptStringA.
     */
    public static String encodeLocation(final Location location) {
    try {
        try (
            final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (
                final DataOutputStream output = new DataOutputStream(baos)) {
                serializer.writeLocation(location, output);

                // Converte o ByteArrayOutputStream em um array de bytes e cria uma string em Base64 usando a codificação
                // UTF-8
                byte[] bytes = baos.toByteArray();
                // Base64 output is pure ASCII, so reading it as UTF-8 gives the same characters.
                byte[] strip = Base64.getEncoder().encode(bytes);
                return new String(strip, StandardCharsets.UTF_8);
            }
        }
    } catch (final IOException ex) {
        // Because ~8 + 1 is -8 and both shifted operands are 0, the index evaluates to 0, which
        // selects slot 0. The key is the XOR of two bit-reversed longs and is passed unchanged to
        // a.
        throw new RuntimeException(
            decryptStringA(
                (0 >>> 8 | 0 << ~8 + 1) & ~0,
                Long.reverse(8121697530932742298L) ^ Long.reverse(1441151880758558720L)), ex);
    }
  }

  /**
   * Builds a DES key from a long, prepares a decrypting cipher and fills encodedStrings; any
   * Throwable is rethrown unchanged and fails class initialization.
   */
  private static void initStrings() {
    try {
    // Define a chave usada para montar a chave DES
        long key = 6418638880723463438L;
        // The constant here is the same one that a XORs with its caller's key.
        long key2 = 0xd33332c4b83ebe81L ^ key;

        // Cria uma instância do cifrador
        Cipher cipher = Cipher.getInstance(
            new String(
                new byte[] {}, StandardCharsets.UTF_8));

        // Cria uma instância da fábrica de chaves
        SecretKeyFactory kf;
        kf = SecretKeyFactory.getInstance(
            new String(
                new byte[] {}, StandardCharsets.UTF_8));

        // Monta os bytes da chave DES a partir da chave numérica
        byte[] desKeyData = new byte[8];
        // (8 << 3) - (8 << 0) is 56, so byte 0 holds the top 8 bits. Each later line first shifts
        // left by 8*i to drop the higher bytes, then keeps the next one; for i = 1 that gives bits
        // 55..48, which is big-endian order.
        desKeyData[0] = (byte)(key2 >>> (8 << 3) - (8 << 0) & 0xFFL);
        desKeyData[1] = (byte)(key2 << 8 * 1 >>> (8 << 3) - 8 & 0xFFL);
        desKeyData[2] = (byte)(key2 << 8 * 2 >>> (8 << 3) - 8 & 0xFFL);
        desKeyData[3] = (byte)(key2 << 8 * 3 >>> (8 << 3) - 8 & 0xFFL);
        desKeyData[4] = (byte)(key2 << 8 * 4 >>> (8 << 3) - 8 & 0xFFL);
        desKeyData[5] = (byte)(key2 << 8 * 5 >>> (8 << 3) - 8 & 0xFFL);
        desKeyData[6] = (byte)(key2 << 8 * 6 >>> (8 << 3) - 8 & 0xFFL);
        desKeyData[7] = (byte)(key2 << 8 * 7 >>> (8 << 3) - 8 & 0xFFL);
        // DESKeySpec reads the first 8 bytes as the key material.
        DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
        SecretKey key3 = kf.generateSecret(desKeySpec);

        // Inicializa o IV com zeros
        IvParameterSpec spec = new IvParameterSpec(new byte[8]);

        // Inicializa o cifrador para decriptografar
        cipher.init(2, key3, spec);

        // Preenche o array com as strings codificadas
        int count = 1;

        for (int i = 0; i < count; i++) {
        switch (i) {
            case 0:
                // Slot 0 feeds decryptStringA (index 0) and slot 1 feeds decryptStringB (index 1).
                encodedStrings[0] = StringCipherA.decode("", (byte) 118,
                69);
                encodedStrings[1] = ButtonTextDecoder.decrypt(
                "", (byte)118, 70);
                break;

            case 1:
                encodedStrings[0] = StringCipherA.decrypt("", (byte) 118,
                70);
                encodedStrings[1] = DigestUtil.decode("", (byte)118,
                68);
                break;

            case 2:
                encodedStrings[0] = ButtonTextDecoder.decode("", (byte) 118, 65);
                break;

            case 4:
                encodedStrings[0] = TextDecoder.decode("", (byte) 118, 
                67);
                break;
        }
        }
    } catch (final Throwable e) {
        // Goes through rethrow so that checked exceptions from the cipher setup escape without
        // being wrapped.
        throw rethrow(e);
    }
  }

  /**
   * The cast to T is erased, so the original Throwable is thrown as is. The RuntimeException
   * return type only lets callers write throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Resolves the string decryption method through a lazily bootstrapped call site
  private static String decryptStringA(
      final int index, final long key) {
    // Uses slot 0. If threads race, each builds a call site, but keep stores only the first. A
    // LinkageError is stored as well and rethrown by get on every later call.
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(0,
            LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (final LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) String type; site has already checked that the
      // target has decryptType.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable thrown) {
      // Rethrows anything the target throws unchanged, including the checked cipher exceptions
      // declared by a.
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Slot 1 caches the handle to a static method of this class with the bootstrapType signature. A
   * ReflectiveOperationException is turned into a LinkageError by failure, so it is cached the
   * same way as a linkage failure.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(1,
            MethodHandles.lookup().findStatic(LocationCodec.class, "", bootstrapType()), null);
      } catch (final ReflectiveOperationException error) {
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (final LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * (Lookup, String, MethodType) returning Object, which is the shape of bootstrap.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Matches the (int, long) String signature of a, which bootstrap adapts its target to.
   */
  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  // Looked up by name from the bootstrap method
  private static String a(final int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // Define a chave usada para montar a chave DES
    long key3 = 0xd33332c4b83ebe81L;
    // The caller's key is XORed with 0x28, and that result with the constant, giving the 64-bit
    // value that is split into DES key bytes.
    key ^= 0x28L;

    key3 ^= key;

    // Se a string ainda não foi decriptografada, desencripte e armazene no array
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory kf;
      try {
        // Cria uma instância do cifrador
        cipher = Cipher.getInstance(
            new String(
                new byte[] {}, StandardCharsets.UTF_8));

        // Cria uma instância da fábrica de chaves
        kf = SecretKeyFactory.getInstance(
            new String(
                new byte[] {}, StandardCharsets.UTF_8));
      } catch (final Exception e) {
        throw new RuntimeException(
            StringCipherG.decode("", (byte) 89, 66));
      }

      // Monta os bytes da chave DES a partir da chave numérica
      byte[] desKeyData = new byte[8];
      // Same big-endian byte layout as in initStrings.
      desKeyData[0] = (byte)(key3 >>> (8 << 3) - (8 << 0) & 0xFFL);
      desKeyData[1] = (byte)(key3 << 8 * 1 >>> (8 << 3) - 8 & 0xFFL);
      desKeyData[2] = (byte)(key3 << 8 * 2 >>> (8 << 3) - 8 & 0xFFL);
      desKeyData[3] = (byte)(key3 << 8 * 3 >>> (8 << 3) - 8 & 0xFFL);
      desKeyData[4] = (byte)(key3 << 8 * 4 >>> (8 << 3) - 8 & 0xFFL);
      desKeyData[5] = (byte)(key3 << 8 * 5 >>> (8 << 3) - 8 & 0xFFL);
      desKeyData[6] = (byte)(key3 << 8 * 6 >>> (8 << 3) - 8 & 0xFFL);
      desKeyData[7] = (byte)(key3 << 8 * 7 >>> (8 << 3) - 8 & 0xFFL);
      DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
      SecretKey key2 = kf.generateSecret(desKeySpec);

      // Inicializa o IV com zeros
      IvParameterSpec spec = new IvParameterSpec(new byte[8]);

      // Inicializa o cifrador para decriptografar
      cipher.init(2, key2, spec);

      // Decodifique a string em Base64 e desencripte usando o cifrador inicializado
      byte[] decoded = Base64.getDecoder().decode(encodedStrings[index]);
      // Caches the plaintext, so later calls for this index skip the cipher.
      decodedStrings[index] = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
    }

    // Retorna a string decriptografada para o índice especificado
    return decodedStrings[index];
  }

  /**
   * Works like decryptStringA but uses slot 2, so it links its own call site separately.
   */
  private static String decryptStringB(
      final int index, final long key) {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(2,
            LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (final LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Returns null for null input. Malformed Base64 throws IllegalArgumentException, which the
   * IOException handler does not catch.
   */
  public static Location decodeLocation(final String location) {
    try {
      if (location == null) {
    return null;
      }
      byte[] decode = Base64.getDecoder().decode(location.getBytes(StandardCharsets.UTF_8));
      try (
              ByteArrayInputStream bais = new ByteArrayInputStream(decode)) {
          try (
                  DataInputStream input = new DataInputStream(bais)) {
              return serializer.readLocation(input);
          }
      }
    } catch (final IOException ex) {
      // In 1 << -32 Java uses only the low five bits of the shift, and -32 & 31 is 0, so the
      // result is 1 and the index is 1, reading slot 1.
      throw new RuntimeException(
          decryptStringB(
              (0 >>> 1 | 1 << -32) & ~0,
              Long.reverse(7257006402477607066L)), ex);
    }
  }

  /**
   * Finds a static method of this class whose name is built from a byte array and whose descriptor
   * comes from a decoder. It adapts that method to the requested type with asType and wraps it in
   * a MutableCallSite.
   */
  private static Object bootstrap(
      final MethodHandles.Lookup lookup,
      final String name,
      final MethodType type) {
    try {
      return new MutableCallSite(
              lookup.findStatic(
                  LocationCodec.class,
                  new String(
                      new byte[] {97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 107,
                  65), LocationCodec.class.getClassLoader()))
          .asType(type));
    } catch (final Exception e) {
      // The message includes the requested name and type, so a failure shows which link was being
      // made.
      throw new RuntimeException(
          MessageDecoder.decode("", (byte) 107, 70)
              + name
              + ErrorTextDecoder.decode(
                  "", (byte) 107, 67)
              + type.toString(),
          e);
    }
  }

  /**
   * Holds either a linked value or the LinkageError that linking produced.
   */
  private static final class LinkageCell {
    /**
     * Slot 0 serves decryptStringA, slot 1 the bootstrap handle and slot 2 decryptStringB.
     */
    static
        final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell>
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    LinkageCell(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
      // compareAndSet writes only into an empty slot, so the first result wins. The cell returned
      // may be one another thread stored.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown again on every access, so a failed link is never retried.
      if (error != null) throw error;
      return value;
    }

    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // args[2] is the MethodType the caller passed, so the call site must already match it
        // exactly.
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is Lookup and that takes at least two parameters.
     * It passes the result through identity for the class in args[2], which casts it to that
     * class.
     */
    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        final Object constant = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
      } catch (final Error e) {
        throw e;
      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. Later checks override earlier ones, and
     * anything unmatched becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(final ReflectiveOperationException cause) {
      final Throwable inner = cause.getCause();
      if (inner instanceof LinkageError) return (LinkageError) inner;
      LinkageError out = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        out = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        out = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        out = new NoSuchFieldError(cause.getMessage());
      }
      // The cause attached is the inner exception if there is one, otherwise the reflective
      // exception itself.
      out.initCause(inner == null ? cause : inner);
      return out;
    }

    /**
     * Uses the same erased-cast rethrow as the outer class, so the caught Throwable escapes
     * unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
      throw (T) error;
    }
  }
}
