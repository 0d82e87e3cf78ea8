/*
 * Velocity command that passes each tab-complete and execute call to a Check handler, along with
 * the source, a name, whether the source is a player, the alias and the arguments. Players supply
 * their username. Other sources get a name from a static decryptor that is reached through lazily
 * linked call sites. Static initialization sizes the string tables and fills the encrypted entries
 * before any lookup, and the decryptor decodes and caches each entry on first use. As a Lifecycle,
 * the class unregisters the command in start and registers it with its aliases in stop.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProxyCommandSender implements Lifecycle, SimpleCommand {

  private final ProxyServer proxy;
  /**
   * Supplies the command name, the aliases, the suggestions and the execution logic; every
   * invocation is delegated to it.
   */
  private final Check<?> handler;

  @Override
  public List<String> suggest(Invocation invocation) {
    CommandSource source = invocation.source();
    boolean player = source instanceof Player;
    // For non-players, suggestIndex & indexMask is 1 & -1 = 1, so the name is taken from the
    // second table slot.
    String name = player ? ((Player) source).getUsername() : decodeAnonName(suggestIndex & indexMask, suggestKey);
    List<String> tabcomplete = handler.suggest(source, name, player, invocation.alias(), invocation.arguments());
    // A null result from the handler becomes an empty list, so callers never receive null.
    return tabcomplete != null ? tabcomplete : Collections.emptyList();
  }

  @Override
  public void execute(Invocation invocation) {
    CommandSource source = invocation.source();
    boolean player = source instanceof Player;
    // executeIndex is 0, so non-player executions use the first table slot; executeKey holds the
    // same value as suggestKey.
    String name = player ? ((Player) source).getUsername() : decodeConsoleName(executeIndex, executeKey);
    handler.process(source, name, player, invocation.alias(), invocation.arguments());
  }

  @Override
  public void start() {
    // Removes the command by its primary name; registration happens in stop.
    proxy.getCommandManager().unregister(handler.getName());
  }

  @Override
  public void stop() {
    CommandManager commandManager = proxy.getCommandManager();
    // Registers the primary name plus every handler alias. Because aliasArrayLength is 0, toArray
    // allocates an array of the right size.
    commandManager.register(
        commandManager.metaBuilder(handler.getName())
            .aliases(handler.getNames().toArray(new String[aliasArrayLength])).build(),
        this);
  }

  private static long keySeed;
  private static long executeKey;
  private static int suggestIndex;
  private static int encryptedCount;
  /**
   * Evaluates to 0: both shifted operands are 0, and & ~0 leaves the value unchanged.
   */
  private static int executeIndex = (0 >>> 154 | 0 << ~154 + 1) & ~0;
  private static int aliasArrayLength;
  private static int indexMask;
  private static long suggestKey;
  private static String[] encryptedStrings;
  private static String[] decryptedStrings;
  private static int decryptedCount;

  static {
    // Both keys reverse the same constant, so executeKey equals suggestKey.
    executeKey = Long.reverse(2188104594169440269L);
    // Integer.reverse moves the sign bit to bit 0, so suggestIndex is 1; reversing -1 leaves
    // indexMask at -1.
    suggestIndex = Integer.reverse(-2147483648);
    indexMask = Integer.reverse(-1);
    suggestKey = Long.reverse(2188104594169440269L);
    aliasArrayLength = (0 >>> 165 | 0 << ~165 + 1) & ~0;
    // Java masks int shift distances to five bits. So 16 >>> 163 is 16 >>> 3 = 2, and 16 << -163
    // is 16 << 29, which overflows to 0; decryptedCount is therefore 2.
    decryptedCount = (16 >>> 163 | 16 << -163) & ~0;
    // In the same way, 256 >>> 7 = 2 and 256 << 25 = 0, which gives two encrypted slots.
    encryptedCount = (256 >>> 103 | 256 << -103) & ~0;
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    // Must run after both arrays exist, because it writes into encryptedStrings.
    initCipherStrings();
  }

  private static void initCipherStrings() {
    try {
      keySeed = -5758560962551629187L;
      long key = keySeed ^ 0x1b514d8ac2f36d82L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
      // Splits the 64-bit key into eight bytes, most significant first: each shift moves the
      // wanted byte to the top and then down to the low eight bits.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) ((int) (key >>> 56));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // length is 1, so only case 0 runs, and it fills both table slots.
      int length = 1;
      for (int index = 0; index < length; index++) {
        switch (index) {
          case 0:
            encryptedStrings[0] = StringDecoder3.decodeEntry("", (byte) 4, 68);
            encryptedStrings[1] = StringDecoder10.decode("", (byte) 4, 65);
            break;
          case 1:
            encryptedStrings[0] = ErrorMessages.decode("", (byte) 4, 68);
            encryptedStrings[1] = StringDecoder14.decode("", (byte) 4, 65);
            break;
          case 2:
            encryptedStrings[0] = StringCrypt.decode("", (byte) 4, 65);
            break;
          case 4:
            encryptedStrings[0] = ByteStringHelper.decode("", (byte) 4, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows any failure unchanged, including checked ones, so class initialization fails.
      throw rethrow(thrown);
    }
  }

  // Looked up by name ("a") from the call-site bootstrap.
  private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key depends only on the caller's mask and two fixed constants, so the same mask always
    // produces the same key.
    long key = mask ^ 5L ^ 0x1b514d8ac2f36d82L;
    // Decrypts each slot once and serves the cached plaintext afterwards. Concurrent first calls
    // may both decrypt, but they store equal text.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(MethodDescriptorParser.decode("", (byte) 84, 70));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) ((int) (key >>> 56));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored ciphertext, decrypts it and keeps it as UTF-8. Both tables hold
      // two slots, so any index other than 0 or 1 throws ArrayIndexOutOfBoundsException.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
          StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * Finds a static method of this class by a name built from bytes and a decoded descriptor, then
   * adapts it to the requested type with asType. The result is wrapped in a MutableCallSite.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ProxyCommandSender.class,
          new String(new byte[] { 97 }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoder1.decode("", (byte) 98, 67),
              ProxyCommandSender.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // The failure message includes the requested name and type.
      throw new RuntimeException(DescriptorDecoder.decode("", (byte) 98, 69) + name
          + StringDecoder3.decodeText("", (byte) 98, 66) + type.toString(), e);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets checked exceptions escape without being declared, and the return
    // type lets callers write "throw rethrow(...)".
    throw (T) thrown;
  }

  private static String decodeAnonName(int seedIndex, long mask) {
    // Slot 0 caches the call site used by suggestions, so linking happens only on the first call.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError E) {
        // A linkage failure is cached as well, so every later call rethrows the same error instead
        // of linking again.
        linked = Linkage.keep(0, null, E);
      }
    }
    try {
      // invokeExact needs exactly the (int, long)String shape, which asType provides and
      // Linkage.site checks.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedIndex, mask);
    } catch (Throwable E) {
      throw Linkage.pass(E);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle shared by both decode paths.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            1,
            MethodHandles.lookup().findStatic(ProxyCommandSender.class, "",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException E) {
        // A reflective lookup failure is converted to the matching LinkageError before it is
        // cached.
        linked = Linkage.keep(1, null, Linkage.failure(E));
      } catch (LinkageError E) {
        linked = Linkage.keep(1, null, E);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, params);
  }

  private static MethodType decodeType() {
    Class<?>[] params = { int.class, long.class };
    return MethodType.methodType(String.class, params);
  }

  private static String decodeConsoleName(int seedIndex, long mask) {
    // Slot 2 gives executions their own call site, separate from slot 0, although both are linked
    // through the same bootstrap handle.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError E) {
        linked = Linkage.keep(2, null, E);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedIndex, mask);
    } catch (Throwable E) {
      throw Linkage.pass(E);
    }
  }

  // Lazily links call sites and method handles, caching either the result or the linkage error.
  private static final class Linkage {
    /**
     * Slots 0 and 2 hold call sites, and slot 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // Only the first entry stored in a slot is kept. A thread that loses the race gets the
      // winner's entry, so all callers share one result.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached error is thrown again on every access.
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite))
          throw new ClassCastException();
        // Rejects a call site whose target type differs from the requested type in args[2].
        if (!((CallSite) value).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return value;
      } catch (Error E) {
        throw E;
      } catch (Throwable E) {
        throw new BootstrapMethodError(E);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a bootstrap with at least two parameters whose first is a Lookup.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        // identity on the requested class casts the bootstrap result, and fails if the result is
        // not of that type.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error E) {
        throw E;
      } catch (Throwable E) {
        throw new BootstrapMethodError(E);
      }
    }

    static LinkageError failure(ReflectiveOperationException E) {
      // A LinkageError cause is returned as is.
      if (E.getCause() instanceof LinkageError)
        return (LinkageError) E.getCause();
      // Defaults to IncompatibleClassChangeError and is narrowed for access, missing-method and
      // missing-field cases. The cause is the exception's own cause, or the exception itself when
      // it has none.
      LinkageError failure = new IncompatibleClassChangeError(E.getMessage());
      if (E instanceof IllegalAccessException)
        failure = new IllegalAccessError(E.getMessage());
      if (E instanceof NoSuchMethodException)
        failure = new NoSuchMethodError(E.getMessage());
      if (E instanceof NoSuchFieldException)
        failure = new NoSuchFieldError(E.getMessage());
      failure.initCause(E.getCause() == null ? E : E.getCause());
      return failure;
    }

    static <T extends Throwable> RuntimeException pass(Throwable E) throws T {
      // Rethrows without declaring the exception, in the same way as the outer rethrow.
      throw (T) E;
    }
  }
}
