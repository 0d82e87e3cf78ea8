/*
 * On join, a connection that the plugin's manager reports as a bot gets a PacketReadInterceptor
 * inserted into the player's Netty pipeline, placed ahead of an existing handler. The handler
 * names and a fallback command are stored encrypted. The static initializer fills a three-entry
 * ciphertext table. Three lookup methods each link, on first use, a call site through the
 * bootstrap method to the static decrypt method a, and cache it in a shared Linkage slot. The
 * decrypt method keeps each plaintext so that each index is decrypted once.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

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
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

class PlayerJoinListener implements AutoRegisterListener {
  /**
   * Source of the pipeline channel, the active flag and the connection manager.
   */
  final ChannelInjector plugin;
  /**
   * Handed to each PacketReadInterceptor created for a bot.
   */
  final PlayerActionListener config;

  PlayerJoinListener(ChannelInjector plugin, PlayerActionListener config) {
    this.plugin = plugin;
    this.config = config;
  }

  /**
   * LOWEST priority makes this run before listeners registered at higher priorities for the same
   * join event.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  public void onPlayerJoin(PlayerJoinEvent e) {
    // When the plugin's active flag is set, joins are left untouched.
    if (plugin.active) {
      return;
    }

    Player player = e.getPlayer();
    Channel channel = plugin.getChannel(player);
    BotConnection connection = plugin.manager.getConnections().getConnection(player);
    // Only connections flagged as bots get the interceptor; other players keep an unchanged
    // pipeline.
    if (connection.isBot()) {
      try {
        // The first name is the existing handler to insert before and the second is the new
        // handler's name. Netty's addBefore throws NoSuchElementException when the base name is
        // absent, which leads to the catch below.
        channel.pipeline().addBefore(decryptBaseName(handlerNameIndex, handlerNameSeed), decryptHandlerName(handlerIndex, handlerSeed), new PacketReadInterceptor(config, connection));
      } catch (NoSuchElementException e1) {
        // When the base handler is missing, a command built from two XORed key constants is sent
        // to the connection instead.
        connection.sendCommand(decryptCommand(lookupIndexA, cipherKeyA ^ cipherKeyB));
      }
    }
  }

  private static final int handlerIndex;
  private static final long handlerSeed;
  private static final int handlerNameIndex;
  private static final long handlerNameSeed;
  private static final int lookupIndexA;
  private static final long cipherKeyA;
  private static final long cipherKeyB;
  private static String[] decryptedStrings;
  private static String[] encryptedStrings;
  private static final int cacheSize;
  private static final int tableSize;
  private static long desKeyBits;
  static {
    // Java takes int shift distances mod 32. Both 96 and -96 reduce to 0, so each side is 1 and
    // the index is 1.
    handlerIndex = 1 >>> 96 | 1 << ~96 + 1;
    handlerSeed = Long.reverse(1089334291388765681L);
    handlerNameIndex = Integer.reverse(0);
    handlerNameSeed = Long.reverse(1089334291388765681L);
    // Reversing moves bit 30 to bit 1, giving index 2.
    lookupIndexA = Integer.reverse(1073741824);
    cipherKeyA = Long.reverse(-5251733983948892687L);
    cipherKeyB = Long.reverse(-5188146770730811392L);
    // Bits 31 and 30 become bits 0 and 1, giving 3 cache slots, one for each table index from 0 to
    // 2.
    cacheSize = Integer.reverse(-1073741824);
    // 224 and -224 both reduce to a shift of 0, so 3 | 3 is 3, and the AND with ~0 leaves it
    // unchanged.
    tableSize = (3 >>> 224 | 3 << ~224 + 1) & ~0;
    decryptedStrings = new String[cacheSize];
    encryptedStrings = new String[tableSize];
    // This must run after both arrays are allocated, because it writes into encryptedStrings.
    initEncryptedStrings();
  }

  // Bootstrap that links the call sites to the static method "a".
  private static Object bootstrap(MethodHandles.Lookup L, String str, MethodType mt) {
    try {
      // asType adapts the found method to the requested call-site type. MutableCallSite lets the
      // target be swapped later.
      return new MutableCallSite(L.findStatic(PlayerJoinListener.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralTable.decodeLiteral("", (byte) 26, 70), PlayerJoinListener.class.getClassLoader())).asType(mt));
    } catch (Exception e) {
      // Any lookup failure is wrapped, with the requested name and type added to the message.
      throw new RuntimeException(MessageTable.decode("", (byte) 26, 70) + str + TextTable.decode("", (byte) 26, 65) + mt.toString(), e);
    }
  }

  private static void initEncryptedStrings() {
    desKeyBits = -8095070881913997075L;

    // The 64-bit key comes from XORing a fixed value with desKeyBits.
    long key = desKeyBits ^ 0xba44f6c2be59c4b4L;
    try {
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        // The bytes are taken big-endian: shifting left by i*8 and then right by 56 isolates byte
        // i. For example, key 0x0102030405060708 yields bytes 01 through 08.
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      // The IV is all zeros, so it must match the IV used when the table was produced.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With phases fixed at 1, the loop runs once, with phase 0, filling slots 0 to 2.
      for (int phase = 0, phases = 1; phase < phases; phase++) {
        switch (phase) {
          case 0:
            encryptedStrings[0] = StringTable.decode("", (byte) 56, 68);
            encryptedStrings[1] = NameTable.decodeText("", (byte) 56, 66);
            encryptedStrings[2] = CipherDecoder.decode("", (byte) 56, 65);
            break;
          case 1:
            encryptedStrings[0] = LiteralTable.decodeText("", (byte) 56, 66);
            encryptedStrings[1] = ValueTable.decode("", (byte) 56, 68);
            encryptedStrings[2] = NameTable.decode("", (byte) 56, 65);
            break;
          case 2:
            encryptedStrings[0] = LabelTable.decode("", (byte) 56, 70);
            break;
          case 4:
            encryptedStrings[0] = PhraseTable.decode("", (byte) 56, 69);
            break;
        }
      }
    } catch (Throwable t) {
      // rethrow lets checked exceptions escape the static initializer without being wrapped.
      throw rethrow(t);
    }
  }

  // Looked up by name from the bootstrap method.
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Each caller passes its own seed, so each index gets its own DES key.
    long key = seed ^ 0x1dL ^ 0xba44f6c2be59c4b4L;
    // A filled slot skips the cipher setup entirely, and later calls return the stored plaintext.
    if (decryptedStrings[index] == null)
    {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(LiteralTable.decodeMessage("", (byte) 69, 67));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The table entry is Base64-decoded, decrypted, and read as UTF-8. An index of 3 or more
      // overflows both arrays.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * The cast is erased at runtime, so the throwable leaves unchanged and the compiler needs no
   * throws clause. The return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  // Caches each linked call site, or the error that linking it raised, per slot.
  private static final class Linkage {
    /**
     * Slot 1 holds the bootstrap handle, and slots 0, 2 and 3 hold the call sites for the three
     * lookup methods.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet keeps the first stored entry when threads race. The value read back is
      // returned so that every caller shares the same result.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }
    Object get() {
      // A cached failure is rethrown on every later use, so a failed link is never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }
    static Object site(MethodHandle hb, Object... args) {
      try {
        Object result = hb.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

        // args[2] is the MethodType the caller requested. A call site whose target has another
        // type is rejected.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return result;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle hb, Object... args) {
      try {
        // A constant bootstrap needs at least a Lookup and a name parameter before the type
        // argument.
        if (hb.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }
        if (hb.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        // Passing the result through identity on the class in args[2] casts it to that type.
        return MethodHandles.identity((Class<?>) args[2]).invoke(hb.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static LinkageError failure(ReflectiveOperationException cause) {
      // A LinkageError that is already the cause is returned as it is rather than wrapped.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      // IncompatibleClassChangeError is the default. Each later check replaces it with the error
      // that matches the reflective exception.
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // The original cause is preferred so that the stack trace points at the real failure.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  private static String decryptBaseName(int index, long seed) {
    // The lookup is lazy and cached: the first call links slot 0, and later calls reuse the stored
    // call site or rethrow its stored error.
    Linkage state = Linkage.cells.get(0);
    if (state == null) {
      try {
        state = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
      } catch (LinkageError e) {
        state = Linkage.keep(0, null, e);
      }
    }
    try {
        // invokeExact needs the (int, long) to String signature that decryptStringType declares,
        // and the String cast keeps the call's return type exact.
        return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage state = Linkage.cells.get(1);
    if (state == null) {
        try {
            // Reflective failures are turned into the matching LinkageError by failure, so they
            // are cached like any other linkage error.
            state = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerJoinListener.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            state = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            state = Linkage.keep(1, null, e);
        }
    }
    return (MethodHandle) state.get();
}

  /**
   * The standard bootstrap signature: lookup, name and requested type in, call site out.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    });
  }

  /**
   * The type every decrypt call site must have, and which site checks against.
   */
  private static MethodType decryptStringType() {
    return MethodType.methodType(String.class, new Class<?>[] {
        int.class,
        long.class
    });
  }

  private static String decryptHandlerName(int index, long seed) {
    // The same lazy linking as decryptBaseName, but cached in slot 2.
    Linkage state = Linkage.cells.get(2);
    if (state == null) {
      try {
        state = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
      } catch (LinkageError e) {
        state = Linkage.keep(2, null, e);
      }
    }
    try {
        return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
  }

  private static String decryptCommand(int index, long seed) {
    // Slot 3 serves the fallback command lookup.
    Linkage state = Linkage.cells.get(3);
    if (state == null) {
      try {
        state = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
      } catch (LinkageError e) {
        state = Linkage.keep(3, null, e);
      }
    }
    try {
        return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
  }
}
