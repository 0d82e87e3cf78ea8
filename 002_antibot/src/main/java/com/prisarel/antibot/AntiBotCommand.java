/*
 * Forwards one Velocity command to a shared command service. Both execute and suggest work out a
 * sender name and pass it to commandService together with the source, the alias and the arguments.
 * For a player the name is the username; for any other source it is a fixed string that is stored
 * encrypted. The class also listens for status: it registers the command with its aliases on
 * success and unregisters it on failure. The fixed names come through lazily linked call sites
 * cached in CallSiteLinkage.cells, whose target decrypts an entry of encodedStrings with DES and
 * keeps the result in decodedCache.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AntiBotCommand implements StatusListener, SimpleCommand {

  /**
   * Every shift of 0 is 0, so this index is 0; handleExecute uses it for non-player senders.
   */
  private static final int siteIndex =
      (0 >>> 55 | 0 << -55) & ~0;
  /**
   * Java masks shift distances to five bits, so >>> 30 gives 1 and << -30 shifts by 2 and
   * overflows to 0. The index is therefore 1, used by handleSuggest.
   */
  private static final int suggestSiteIndex =
      (1073741824 >>> 30 | 1073741824 << -30) & ~0;
  /**
   * Both keys reverse the same long, so keyHigh and keyLow are equal; method a XORs them with
   * further constants before building a key.
   */
  private static final long keyHigh =
      Long.reverse(5678134820309912676L);
  private static final long keyLow =
      Long.reverse(5678134820309912676L);
  /**
   * Evaluates to 0, so toArray in onSuccess gets an empty array and allocates one of the right
   * length.
   */
  private static final int aliasCount =
      Integer.reverse(0);

  /**
   * 162 & 31 is 2, so 8 >>> 2 is 2; -162 & 31 is 30, so 8 << 30 overflows to 0. The cache
   * therefore has 2 slots, one per string index.
   */
  private static final int cacheSize = 8 >>> 162 | 8 << -162;
  /**
   * The same pattern gives 2: 2^18 >>> 17 is 2 and 2^18 << 15 overflows to 0.
   */
  private static final int stringCount = (262144 >>> 81 | 262144 << -81) & ~0;
  /**
   * Plaintext per index, where null means not yet decrypted.
   */
  private static final String[] decodedCache =
      new String[cacheSize];
  /**
   * Base64 ciphertexts, indexed like decodedCache.
   */
  private static final String[] encodedStrings = new String[stringCount];

  static {
    // Must run before any decode, because method a reads encodedStrings[index].
    AntiBotCommand.loadEncodedStrings();
  }

  // Bootstrap for the call sites that resolve the encrypted strings
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Finds a static method on this class and adapts it with asType to the requested type, so
      // CallSiteLinkage.site's type check passes.
      return new MutableCallSite(lookup.findStatic(AntiBotCommand.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderC.decode(
              "",
              (byte) 78, 67),
              AntiBotCommand.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup failure becomes unchecked, with the call name and type added to the message.
      throw new RuntimeException(ConfigStrings.StringDecryptorC(
          "",
          (byte) 78, 68) +
          name
          + StringDecoderF.decode(
          "",
          (byte) 78, 65) + type.toString(),
          e);
    }
  }

  /**
   * Lombok's constructor assigns the final fields in declaration order; proxy supplies the command
   * manager.
   */
  private final ProxyServer proxy;
  /**
   * Receives every dispatch and supplies the command name and the blacklist used as aliases.
   */
  private final AbstractBotCheck<?> commandService;

  public void execute(final SimpleCommand.Invocation invocation) {
    handleExecute(invocation);
  }

  public void handleExecute(SimpleCommand.Invocation invocation) {
    final CommandSource source = invocation.source();

    // Non-player sources such as the console get the decrypted name from call site cell 0.
    boolean isPlayer = source instanceof Player;
    // Determine the sender name from the command source
    String sender = isPlayer ? ((Player) source).getUsername()
        : AntiBotCommand.decodeSite(AntiBotCommand.siteIndex,
        AntiBotCommand.keyHigh);
    // isPlayer is forwarded so the service does not have to test the source type again.
    commandService.dispatchAs(source, sender, isPlayer, invocation.alias(),
        invocation.arguments());
  }

  @Override
  public void onSuccess() {
    // Get the command manager
    CommandManager commandManager = this.proxy.getCommandManager();
    // Register the command
    CommandMeta meta = commandManager.metaBuilder(commandService.getName())
        .aliases(this.commandService.getBlacklist().toArray(new String[AntiBotCommand.aliasCount]))
        .build();
    // This instance is the handler that Velocity calls for execute and suggest.
    commandManager.register(meta, this);
  }

  @Override
  public void onFailure() {
    // Unregisters by the same name that onSuccess registered.
    this.proxy.getCommandManager().unregister(this.commandService.getName());
  }

  @Override
  public List<String> suggest(final SimpleCommand.Invocation invocation) {
    return handleSuggest(invocation);
  }

  public List<String> handleSuggest(SimpleCommand.Invocation invocation) {
    CommandSource source = invocation.source();

    // Uses cell 2 and index 1, so its fallback name is separate from the one in handleExecute.
    boolean isPlayer = source instanceof Player;
    // Determine the sender name from the command source
    String sender =
        isPlayer ? ((Player) source).getUsername()
            : AntiBotCommand.decodeSiteAlt(AntiBotCommand.suggestSiteIndex,
            AntiBotCommand.keyLow);
    List<String> result = commandService.verify(source, sender, isPlayer,
        invocation.alias(), invocation.arguments());
    // Velocity never receives null; a null from verify becomes an empty immutable list.
    return result != null ? result : Collections.emptyList();
  }

  private static long keySeed;

  private static void loadEncodedStrings() {
    try {
      AntiBotCommand.keySeed = 2752432673859515243L;
      // v is the 64-bit value whose bytes form the DES key.
      long v = AntiBotCommand.keySeed ^ 0x1b43571fbf69bbfL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

      byte[] k = new byte[8];
      // k[0] is the top byte of v.
      k[0] = (byte) (
          v >>> (7 * 8)
      );
      for (int i = 1; i < 8; i++) {
        // Shifting left by i*8 drops the higher bytes, and >>> 56 isolates byte i, so k holds v in
        // big-endian order. For example, v = 0x0102030405060708 gives k = {1,...,8}.
        k[i] = (byte) (
            v << (i * 8) >>> (7 * 8));
      }

      SecretKey key = factory.generateSecret(new DESKeySpec(k));
      // An 8-byte zero IV matches the DES block size.
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

      int count = 1;
      for (int index = 0; index < count; index++) {
        switch (index) {
          case 0: {
            // Fills both slots, matching stringCount of 2.
            AntiBotCommand.encodedStrings[0] = StringDecoderA2.decode(
                "",
                (byte) 90, 65);
            AntiBotCommand.encodedStrings[1] = StringDecoderF.decrypt(
                "",
                (byte) 90, 66);

            break;
          }

          case 1: {
            AntiBotCommand.encodedStrings[0] = StringDecoder04.decode(
                "",
                (byte) 90, 68);
            AntiBotCommand.encodedStrings[1] = StringDecoderE2.decode(
                "",
                (byte) 90, 65);

            break;
          }

          case 2: {
            AntiBotCommand.encodedStrings[0] = DescriptorDecoder.decode(
                "",
                (byte) 90, 65);

            break;
          }

          case 4: {
            AntiBotCommand.encodedStrings[0] = StringDecoder04.decrypt(
                "",
                (byte) 90, 66);

            break;
          }

          default:
            break;
        }
      }
    } catch (Throwable t) {
      // rethrow lets checked exceptions escape the static initializer undeclared, so class
      // initialization fails.
      throw AntiBotCommand.rethrow(t);
    }
  }

  // Looked up by name from the bootstrap method
  private static String a(int index,
                          long key)
      throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
    // Derives the key value from the caller's key and two constants; its bytes are laid out as in
    // loadEncodedStrings.
    long v = key ^ 0x19L ^ 0x1b43571fbf69bbfL;
    // Decrypts only on the first request for an index; later calls return the cached string.
    if (AntiBotCommand.decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher =
            Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory =
            SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        {
          // A failure to obtain the cipher or key factory becomes unchecked.
          throw new RuntimeException(StringDecoderA.decode(
              "",
              (byte) 115, 66));
        }
      }

      byte[] k = new byte[8];
      k[0] = (byte) (
          v >>> (7 * 8)
      );
      for (int i = 1; i < 8; i++) {
        k[i] = (byte) (v << (i
            * 8) >>> (7 * 8));
      }
      SecretKey secretKey = factory.generateSecret(new DESKeySpec(k));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // Base64-decodes, decrypts and reads the bytes as UTF-8.
      AntiBotCommand.decodedCache[index] =
          new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotCommand.encodedStrings[index])),
              StandardCharsets.UTF_8);
    }
    return AntiBotCommand.decodedCache[index];
  }

  /**
   * Unchecked cast lets any Throwable be thrown without a throws clause; the RuntimeException
   * return type lets callers write "throw rethrow(t)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Holds one linkage outcome per cell, either a value or an error.
   */
  private static final class CallSiteLinkage {

    /**
     * Cell 0 serves decodeSite, cell 1 the bootstrap handle and cell 2 decodeSiteAlt.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);

    private final Object value;
    private final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      AntiBotCommand.CallSiteLinkage s = new AntiBotCommand.CallSiteLinkage(value, error);
      // compareAndSet from null keeps only the first stored result, and re-reading returns that
      // winner, so racing threads share one outcome.
      AntiBotCommand.CallSiteLinkage.cells.compareAndSet(index, null, s);
      return AntiBotCommand.CallSiteLinkage.cells.get(index);
    }

    Object get() {
      // A stored error is thrown on every get, so a failed link is never retried.
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (site instanceof CallSite) {
          // args[2] is the MethodType that the caller expects the target to have.
          if (!((CallSite) site).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return site;
        }
        throw new ClassCastException();
      } catch (Error e) {
        // Errors pass through unchanged; anything else is wrapped in BootstrapMethodError.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() != 0) {
          if (bootstrap.type().parameterCount() >= 2) {
            if (bootstrap
                .type().parameterType(0) == MethodHandles.Lookup.class) {
              return MethodHandles.identity((Class<?>) args[2])
                  .invoke(bootstrap.invokeWithArguments(args));
            }
          }
        }
        throw new BootstrapMethodError();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // An existing LinkageError cause is reused as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Falls back to IncompatibleClassChangeError when no more specific subtype matches.
      LinkageError f = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        f = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        f = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        f = new NoSuchFieldError(e.getMessage());
      // The underlying cause is preferred as the cause when present.
      f.initCause(e.getCause() == null ? e : e.getCause());
      return f;
    }

    /**
     * Same unchecked-throw technique as rethrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }

  private static MethodType decodeType() {
    // Matches the signature of a; invokeExact needs exactly (int, long)String.
    return MethodType.methodType(
        String.class,
        int.class,
        long.class);
  }

  private static MethodHandle bootstrapHandle() {
    AntiBotCommand.CallSiteLinkage hook = AntiBotCommand.CallSiteLinkage.cells.get(1);
    if (hook == null)
      try {
        // The handle type (Lookup, String, MethodType)Object matches the bootstrap method.
        hook = AntiBotCommand.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotCommand.class, "",
            MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
      } catch (ReflectiveOperationException e) {
        hook = AntiBotCommand.CallSiteLinkage.keep(1, null, AntiBotCommand.CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        hook = AntiBotCommand.CallSiteLinkage.keep(1, null, e);
      }
    // Throws the stored LinkageError if the lookup failed.
    return (MethodHandle) hook.get();
  }

  private static String decodeSite(int index, long key) {
    AntiBotCommand.CallSiteLinkage hook = AntiBotCommand.CallSiteLinkage.cells.get(0);
    if (hook == null)
      try {
        // Links the call site once, then reuses it from cell 0.
        hook = AntiBotCommand.CallSiteLinkage.keep(0, AntiBotCommand.CallSiteLinkage.site(AntiBotCommand.bootstrapHandle(),
            MethodHandles.lookup(), "", AntiBotCommand.decodeType()), null);
      } catch (LinkageError e) {
        hook = AntiBotCommand.CallSiteLinkage.keep(0, null, e);
      }
    try {
      // The String cast supplies the return type that invokeExact checks exactly.
      return (String) ((CallSite) hook.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw AntiBotCommand.CallSiteLinkage.pass(t);
    }
  }

  private static String decodeSiteAlt(int index, long key) {
    AntiBotCommand.CallSiteLinkage hook = AntiBotCommand.CallSiteLinkage.cells.get(2);
    if (hook == null)
      try {
        // Same linking as decodeSite but in cell 2, so it gets its own call site.
        hook = AntiBotCommand.CallSiteLinkage.keep(2, AntiBotCommand.CallSiteLinkage.site(AntiBotCommand.bootstrapHandle(),
            MethodHandles.lookup(), "", AntiBotCommand.decodeType()), null);
      } catch (LinkageError e) {
        hook = AntiBotCommand.CallSiteLinkage.keep(2, null, e);
      }
    try {
      return (String) ((CallSite) hook.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw AntiBotCommand.CallSiteLinkage.pass(t);
    }
  }
}
