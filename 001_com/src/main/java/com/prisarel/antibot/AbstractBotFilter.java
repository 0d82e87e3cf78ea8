/*
 * Sends a message through a player connection for the plugin held in `context`, and supplies the
 * error texts thrown when its arguments are invalid. `sendPacket` checks its inputs, then uses the
 * connection it was given, or else the first ready one from the plugin's command set. Each error
 * text comes from a call site that its per-message helper links once through a bootstrap handle
 * and keeps in a `Linkage` cell. `a()` decrypts a Base64 DES string from `encodedStrings` and
 * caches the result in `decodedStrings`. The static initializer must size both arrays before
 * `init()` fills `encodedStrings`.
 */
package com.prisarel.antibot;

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
 * Base do filtro: entrega a mensagem à conexão informada ou à primeira conexão disponível.
 */
public abstract class AbstractBotFilter<V extends PluginDelegate<?>> implements MessageCodec {

  /**
   * Cache of decrypted texts, filled lazily by `a()`; a null slot means that index has not been
   * decrypted yet.
   */
  private static String[] decodedStrings;
  /**
   * Base64 ciphertexts that `a()` reads, written by `init()` while the class initializes.
   */
  private static String[] encodedStrings;
  private static int decodedCount;
  private static int encodedCount;
  /**
   * Set by `init()` and XORed there with a fixed mask to give the key that `init()` splits into
   * DES key bytes.
   */
  private static long keySeed;

  // Índices e chaves das mensagens de erro cifradas
  private static int nullMessageIndex = 0 >>> 107 | 0 << ~107 + 1;
  private static long nullMessageKey = Long.reverse(611954076520408183L);
  /**
   * XORed with `nullMessageKey` at the call in `sendPacket`, so the key passed on is the
   * combination of the two fields, not either one alone.
   */
  private static long nullMessageKeyMask;
  private static int emptyIndex;
  /**
   * ANDed with `emptyIndex` at the call in `sendPacket` to form the index that is passed on.
   */
  private static int emptyIndexMask;
  private static long emptyKey;
  /**
   * Index and key for the null-bytes message, passed to `nullBytesMessage` unchanged.
   */
  private static int nullBytesIndex;
  private static long nullBytesKey;

  /**
   * The plugin.
   */
  protected final V context;

  static {
    // All of these fields must be assigned before `init()` runs, because the arrays sized from the
    // counts are created here and then written by `init()`.
    nullMessageKeyMask = Long.reverse(-1152921504606846976L);
    emptyIndex = Integer.reverse(Integer.MIN_VALUE);
    emptyIndexMask = Integer.reverse(-1);
    emptyKey = Long.reverse(-540967428086438793L);
    nullBytesIndex = 512 >>> 72 | 512 << -72;
    nullBytesKey = Long.reverse(-540967428086438793L);
    decodedCount = Integer.reverse(-1073741824);
    encodedCount = -1073741824 >>> 222 | -1073741824 << ~222 + 1;
    // Both arrays must exist before `init()` writes `encodedStrings` slots. A count smaller than
    // the highest index used makes `init()` or `a()` throw `ArrayIndexOutOfBoundsException`.
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    init();
  }

  /**
   * Constrói uma nova instância do filtro.
   *
   * @param context plugin
   */
  public AbstractBotFilter(V context) {
    // `sendPacket` uses the plugin both to find connections and as the first argument to `send`.
    this.context = context;
  }

  /**
   * Returns true once the bytes are handed to one connection, and false when none is ready;
   * invalid input throws before any connection is touched. For example, with `playerConnection`
   * null and connections [A not ready, B ready], only `B.send` is called and the result is true.
   */
  @Override
  public boolean sendPacket(PlayerConnection playerConnection, FilterSource from, Object to,
      byte[] bytes) {
    // The checks run in this order, so when both `to` and `bytes` are null, the error for `to` is
    // the one thrown.
    if (to == null) {
      throw new IllegalArgumentException(nullMessage(nullMessageIndex, nullMessageKey ^ nullMessageKeyMask));
    }
    // Only a String target is checked for emptiness; any other non-null object goes on to the send
    // step.
    if (to instanceof String && ((String) to).isEmpty()) {
      throw new IllegalArgumentException(emptyMessage(emptyIndex & emptyIndexMask, emptyKey));
    }
    if (bytes == null) {
      throw new IllegalArgumentException(nullBytesMessage(nullBytesIndex, nullBytesKey));
    }
    // Conexão informada diretamente
    if (playerConnection != null) {
      // A connection passed in explicitly is used even if it is not ready; readiness is checked
      // only in the fallback loop.
      playerConnection.send(context, from, to, bytes);
      return true;
    }
    // Usa a primeira conexão disponível
    for (PlayerConnection player : (context).getCommandSet().getConnections()) {
      // The loop stops at the first ready connection, so at most one connection receives the
      // bytes, chosen in the iteration order of `getConnections()`.
      if (player.isReady()) {
        player.send(context, from, to, bytes);
        return true;
      }
    }
    // Não pode ser enviado
    return false;
  }

  /**
   * Builds a DES decryptor from `keySeed` and fills `encodedStrings`. Any exception, checked or
   * not, is rethrown unchanged through `cast`. Because this runs from the static initializer, a
   * failure that is not an Error reaches callers as `ExceptionInInitializerError`, and the class
   * cannot be used afterwards.
   */
  private static void init() {
    try {
      keySeed = -1285888049592893936L;
      long key = keySeed ^ 0x549e1b79834b199cL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Splits the long into its eight bytes, most significant first. Shifting left by i*8 and
      // then unsigned right by 56 isolates byte i, so 0x0102030405060708L gives 01 02 03 04 05 06
      // 07 08.
      keyBytes[0] = (byte)(key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int rounds = 1;
      for (int i = 0; i < rounds; i++) {
        switch (i) {
        case 0:
          encodedStrings[0] = StringDecryptor4.decrypt("", (byte)57, 69);
          encodedStrings[1] = EncodedTextF.decode("", (byte)57, 67);
          encodedStrings[2] = ErrorMessages.decrypt("", (byte)57, 69);
          break;
        case 1:
          encodedStrings[0] = StringDecoderA.unmask("", (byte)57, 68);
          encodedStrings[1] = StringDecoderA.unscramble("", (byte)57, 70);
          encodedStrings[2] = BlockStringDecoder.unscramble("", (byte)57, 70);
          break;
        case 2:
          encodedStrings[0] = StringDecryptor4.reveal("", (byte)57, 66);
          break;
        case 4:
          encodedStrings[0] = ChatStringDecoder.decrypt("", (byte)57, 69);
          break;
        default:
          break;
        }
      }
    } catch (Throwable e) {
      throw cast(e);
    }
  }

  // Método de bootstrap que liga as chamadas ao decifrador de mensagens
  private static Object run(MethodHandles.Lookup lookup, String string, MethodType methodType) {
    // Bootstrap for the dynamic call sites. It finds a static method of this class by name and
    // descriptor, adapts it with `asType` to the requested call-site type, and returns it in a
    // `MutableCallSite`. Any failure in lookup or adaptation becomes a `RuntimeException` whose
    // message includes the requested name and type.
    try {
      return new MutableCallSite(lookup
          .findStatic(
              AbstractBotFilter.class,
              new String(new byte[]{ (byte)97 }, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  LookupStrings.decrypt("", (byte)27, 69),
                  AbstractBotFilter.class.getClassLoader()
              )
          )
          .asType(methodType));
    } catch (Exception exception) {
      throw new RuntimeException(
          StringDecoderA.decrypt("", (byte)27, 69) +
          string +
          CallSiteStrings.decrypt("", (byte)27, 69) +
          methodType.toString(),
          exception
      );
    }
  }

  // Decifra a mensagem do índice informado e a guarda em cache
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The incoming key is XORed with two fixed masks before use, so callers pass a pre-mixed value
    // rather than the DES key itself.
    long mixedKey = key ^ 0xfL ^ 0x549e1b79834b199cL;
    // Decryption runs only on the first request for an index; later calls return the cached text.
    // An index outside the array throws `ArrayIndexOutOfBoundsException` before anything is
    // cached.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoderB.decipher("", (byte)57, 65));
      }
      byte[] keyBytes = new byte[8];
      // Same big-endian byte split as in `init()`, applied to the mixed key.
      keyBytes[0] = (byte)(mixedKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(mixedKey << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The stored text is the UTF-8 decoding of the DES output for the Base64-decoded ciphertext.
      // If `doFinal` throws, the slot stays null, so the next call tries again.
      decodedStrings[index] = new String(
          cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
          StandardCharsets.UTF_8
      );
    }
    return decodedStrings[index];
  }

  /**
   * Rethrows any throwable unchanged, without wrapping it. The cast to T is erased, so checked
   * exceptions escape without being declared; the `RuntimeException` return type only lets callers
   * write `throw cast(e)`.
   */
  private static <T extends Throwable> RuntimeException cast(Throwable throwable) throws T {
    throw (T)throwable;
  }

  private static String nullMessage(int index, long key) {
    // On first use, links cell 0 through the bootstrap handle with type (int, long) -> String,
    // then invokes its target. A `LinkageError` during linking is stored in the cell, so every
    // later call rethrows that same error instead of retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // `invokeExact` needs the exact type String(int, long): the int and long arguments and the
      // String cast must match `decoderType()`. Anything the target throws leaves through
      // `Linkage.pass` unchanged.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the handle of a static method of this class with `bootstrapType()`. A reflective
   * failure is turned into the matching `LinkageError` by `failure` and cached, so `get()`
   * rethrows it on every call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup()
                .findStatic(AbstractBotFilter.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The usual bootstrap shape: caller lookup, call-site name and call-site type, returning
    // Object.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decoderType() {
    // The type every message call site must have; `site()` rejects a call site whose target type
    // differs.
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String emptyMessage(int index, long key) {
    // Same linking scheme as `nullMessage`, using cell 2.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String nullBytesMessage(int index, long key) {
    // Same scheme again with cell 3; each message has its own cell, so the call sites link and
    // fail independently.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Guarda, por posição, o resultado (ou o erro) de cada ligação dinâmica
  private static final class Linkage {
    /**
     * Four slots: 0, 2 and 3 hold the call sites of `nullMessage`, `emptyMessage` and
     * `nullBytesMessage`, and slot 1 holds the bootstrap handle. An empty slot means not yet
     * linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // `compareAndSet` lets the first stored result win. A thread that loses the race gets the
      // winner's `Linkage` back, so all callers share one outcome per slot.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown again, so a link that failed once keeps failing the same way.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
     * `CallSite` whose target type equals the requested type in `arguments[2]`. Errors pass
     * through unchanged; any other throwable is wrapped in `BootstrapMethodError`.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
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
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective exception to a `LinkageError`. A `LinkageError` cause is returned as is.
     * Otherwise `IllegalAccessException`, `NoSuchMethodException` and `NoSuchFieldException`
     * become the matching Error, and anything else becomes `IncompatibleClassChangeError`. The
     * original cause, or the exception itself, is attached; for example, a `NoSuchMethodException`
     * with no cause becomes a `NoSuchMethodError` caused by that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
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

    /**
     * Same unchecked rethrow as `cast`; it lets a call-site target's exceptions leave the message
     * helpers unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
