/*
 * Registers and unregisters Bukkit plugin messaging channels for the owning plugin, and builds the
 * text of its argument errors from encrypted strings. send registers a channel in both directions
 * for a listener, onDisconnect removes both directions, and onConnect always refuses. Each error
 * text comes from a linkN helper, which links a call site once through bootstrap, stores it in a
 * shared Linkage cell, and calls its target with an int index and a long key. That target decrypts
 * one Base64 entry of encryptedStrings with DES and caches the result. The static initializer must
 * fill the key fields, size both arrays and run setSecret before any message is built.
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

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class ChannelRegistrar3
  extends AbstractChannelHandler<TaskDispatcher> {
  private static long xorKeyF;
  private static String[] decryptedCache2;
  private static int encryptedCount;
  private static long xorKeyB;
  private static int intKeyC;
  private static String[] encryptedStrings;
  private static long cipherKey;
  private static long xorKeyE;
  private static int intKeyD;
  private static long xorKeyD;
  private static int cacheSize;
  private static int intKeyA = 0 >>> 202 | 0 << ~202 + 1;
  private static long xorKeyG;
  private static long xorKeyC;
  private static int intKeyB;
  private static long xorKeyA = Long.reverse(-7891668418279619365L);

  static {
    xorKeyB = Long.reverse(-720575940379279360L);
    intKeyB = Integer.reverse(Integer.MIN_VALUE);
    xorKeyC = Long.reverse(7240426329685247195L);
    intKeyC = 4194304 >>> 181 | 4194304 << ~181 + 1;
    xorKeyD = Long.reverse(-7891668418279619365L);
    xorKeyE = Long.reverse(-720575940379279360L);
    intKeyD = Integer.reverse(-1073741824);
    xorKeyF = Long.reverse(-7891668418279619365L);
    xorKeyG = Long.reverse(-720575940379279360L);

    // Both lengths come from one value, so every index valid in encryptedStrings is also valid in
    // decryptedCache2.
    encryptedCount = cacheSize = Integer.reverse(536870912);

    decryptedCache2 = new String[cacheSize];
    encryptedStrings = new String[encryptedCount];
    // Runs last, because it writes into encryptedStrings and so needs the array allocated just
    // above.
    setSecret();
  }

  // Looked up by name from the bootstrap method: decrypts and caches the string at the given index.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's key is mixed with two fixed masks, so each linkN passes a long that is only
    // part of the real DES key.
    long key2 = key ^ 0x6FL ^ 0x3B6053F2E1A87F4EL;
    // A non-null entry means the string was already decrypted, so each index costs one decryption
    // and later calls return the cached text.
    if (decryptedCache2[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception exception) {
        // Any failure to get the cipher or the key factory is rethrown unchecked, so callers see a
        // RuntimeException, not a checked security exception.
        throw new RuntimeException(ErrorMessageDecoder.E("", (byte)33, 69));
      }
      // The eight key bytes are the long in big-endian order: b[0] is bits 63..56, and for i = 1
      // the value is shifted left 8, then right 56, leaving bits 55..48.
      byte[] b = new byte[8];
      b[0] = (byte)(int)(key2 >>> 56L);
      for (int i = 1; i < 8; i++) {
        b[i] = (byte)(int)(key2 << i * 8 >>> 56L);
      }
      DESKeySpec keySpec = new DESKeySpec(b);
      // Mode 2 is Cipher.DECRYPT_MODE. The secret is built from the DES key spec and given an
      // eight-byte IV.
      cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text. It is decoded to bytes, decrypted, and read back as
      // UTF-8.
      decryptedCache2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedCache2[index];
  }

  /**
   * Fills encryptedStrings from the decoder helpers. It first prepares a DES cipher in the same
   * way as the decrypt method, but from a fixed key.
   */
  private static void setSecret() {
    try {
      cipherKey = -2656452162043453879L;
      long key2 = cipherKey ^ 0x3B6053F2E1A87F4EL;
      Cipher cipher;
      SecretKeyFactory keyFactory;
      { cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8)); }

      byte[] b;

      DESKeySpec keySpec;

      int i;

      for (b = new byte[8], b[0] = (byte)(int)(key2 >>> 56L), i = 1; i < 8; i++) {
        b[i] = (byte)(int)(key2 << i * 8 >>> 56L);
      }
      keySpec = new DESKeySpec(b);
      cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
      // The loop runs j up to count, and each value of j selects a switch branch that writes
      // entries of encryptedStrings.
      int count = 1;
      for (int j = 0; j < count; j++) {
        switch (j) {
          case 0:
            encryptedStrings[0] = StringDecoderA.A("", (byte)82, 65);
            encryptedStrings[1] = LiteralDecoderTwo.D("", (byte)82, 68);
            encryptedStrings[2] = MessageTextQ.F("", (byte)82, 70);
            encryptedStrings[3] = StringDecoderA.E("", (byte)82, 69);
            break;
          case 1:
            encryptedStrings[0] = StringDecoderA.B("", (byte)82, 66);
            encryptedStrings[1] = MessageTextL.C("", (byte)82, 67);
            encryptedStrings[2] = ChannelDecoder.E("", (byte)82, 69);
            encryptedStrings[3] = CipherDecoder.D("", (byte)82, 68);
            break;
          case 2:
            encryptedStrings[0] = LiteralDecoderFive.A("", (byte)82, 65);
            break;
          case 4:
            encryptedStrings[0] = LiteralDecoderSix.E("", (byte)82, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable exception) {
      // Rethrows the original throwable unchanged, checked exceptions included, so a failure here
      // surfaces from the static initializer.
      throw rethrow(exception);
    }
  }

  @Override
  public void send(Object object, Object object2) {
    // A null listener is rejected before any type checks, so the message appended later can safely
    // call getClass on object2.
    if (object2 == null)
      throw new IllegalArgumentException(link0(intKeyA, xorKeyA ^ xorKeyB));
    if (object2 instanceof PluginMessageListener) {
      if (object instanceof String) {
        String string = (String)object;
        Plugin plugin = this.owner.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Registration is checked first for each direction, so calling send again for a channel
        // already registered does nothing for that direction.
        if (!messenger.isOutgoingChannelRegistered(plugin, string)) {
          messenger.registerOutgoingPluginChannel(plugin, string);
        }
        if (!messenger.isIncomingChannelRegistered(plugin, string)) {
          // If the incoming side is already registered, the listener passed here is not attached,
          // and the earlier listener stays in place.
          messenger.registerIncomingPluginChannel(plugin, string, (PluginMessageListener)object2);
        }
      } else {
        throw new IllegalArgumentException(link2(intKeyC, xorKeyD ^ xorKeyE));
      }
    } else {
      // The message ends with the listener's canonical class name, which shows which unsupported
      // type was passed.
      throw new IllegalArgumentException(link1(intKeyB, xorKeyC) + object2.getClass().getCanonicalName());
    }
  }

  @Override
  public void onConnect(Object object) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void onDisconnect(Object object) {
    if (object instanceof String) {
      String string = (String)object;
      Plugin plugin = this.owner.getPlugin();
      Messenger messenger = plugin.getServer().getMessenger();
      // Both directions are removed for the plugin. Incoming is removed before outgoing.
      messenger.unregisterIncomingPluginChannel(plugin, string);
      messenger.unregisterOutgoingPluginChannel(plugin, string);
    } else {
      throw new IllegalArgumentException(link3(intKeyD, xorKeyF ^ xorKeyG));
    }
  }

  public ChannelRegistrar3(TaskDispatcher owner) { super(owner); }

  /**
   * The unchecked cast lets any throwable, checked or not, leave a method that declares none. The
   * RuntimeException return type only lets callers write throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  // Lazily linked call sites, cached per index.
  private static final class Linkage { final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty cell, so when threads race the first Linkage stored
     * wins. Re-reading the cell hands every racer that same Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cell that holds an error rethrows that same error on every later call, so a failed link
     * keeps failing in the same way.
     */
    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * The bootstrap result must be a CallSite whose target type equals arguments[2], the requested
     * MethodType. Errors pass through, and other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
      }
    }

    /**
     * The bootstrap must take at least two parameters, the first a Lookup. Its result is passed
     * through an identity handle for the class in arguments[2], so a value of the wrong type fails
     * there.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
      }
    }

    /**
     * Five cells: index 1 holds the bootstrap handle, and indices 0, 2, 3 and 4 hold the call
     * sites of link0 to link3.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    /**
     * A LinkageError cause is returned as it is. Otherwise the type of the reflective exception
     * picks the matching error, with IncompatibleClassChangeError as the default.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError)
        return (LinkageError)failure.getCause();
      LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException)
        error = new IllegalAccessError(failure.getMessage());
      if (failure instanceof NoSuchMethodException)
        error = new NoSuchMethodError(failure.getMessage());
      if (failure instanceof NoSuchFieldException)
        error = new NoSuchFieldError(failure.getMessage());
      // The cause chain keeps the deepest known cause, or the reflective exception itself when it
      // has no cause.
      error.initCause((failure.getCause() == null) ? failure : failure.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T)failure;
    }
  }

  private static Object bootstrap(MethodHandles.Lookup callerClass, String dynMethodName, MethodType dynMethodType) {
    try {
      // Finds the static decrypt method by name, with a type read from a decoded descriptor.
      // asType adapts it to the requested type, so invokeExact in the linkN methods matches
      // decryptType.
      return new MutableCallSite(callerClass
          .findStatic(ChannelRegistrar3.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(DescriptorDecoder.A("", (byte)10, 65), ChannelRegistrar3.class.getClassLoader()))
          .asType(dynMethodType));
    } catch (Exception e) {
      // The wrapped failure message includes the requested name and type, so a failed link can be
      // traced to its call.
      throw new RuntimeException(LiteralDecoderTwo.C("", (byte)10, 67) + dynMethodName + ErrorDecoder.D("", (byte)10, 68) + dynMethodType
          .toString(), e);
    }
  }

  /**
   * Resolves the bootstrap handle once and keeps it in cell 1. A failed lookup is stored as a
   * LinkageError, so the same error is thrown each time.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage cell = Linkage.cells.get(1);
    if (cell == null)
      try {
        cell = Linkage.keep(1, MethodHandles.lookup()
            .findStatic(ChannelRegistrar3.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException failure) {
        cell = Linkage.keep(1, null,
            Linkage.failure(failure));
      }
      catch (LinkageError failure) {
        cell = Linkage.keep(1, null, failure);
      }
    return (MethodHandle)cell.get();
  }

  /**
   * Matches the parameters of bootstrap: lookup, name and method type, returning Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The (int, long) to String shape of every linkN helper. It must equal the call site's target
   * type for invokeExact to succeed.
   */
  private static MethodType decryptType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Links cell 0 on first use and then invokes its target. Any throwable from the target reaches
   * the caller unchanged through Linkage.pass.
   */
  private static String link0(int p0, long p1) {
    Linkage cell = Linkage.cells.get(0);
    if (cell == null)
      try {
        // A LinkageError from bootstrapping is stored in the cell instead of being thrown at once,
        // so this and later calls rethrow it from cell.get.
        cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              decryptType()), null);
      }
      catch (LinkageError error) {
        cell = Linkage.keep(0, null, error);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  /**
   * Works like link0, but uses cell 2.
   */
  private static String link1(int p0, long p1) {
    Linkage cell = Linkage.cells.get(2);
    if (cell == null)
      try {
        cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              decryptType()), null);
      }
      catch (LinkageError error) {
        cell = Linkage.keep(2, null, error);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  /**
   * Works like link0, but uses cell 3.
   */
  private static String link2(int p0, long p1) {
    Linkage cell = Linkage.cells.get(3);
    if (cell == null)
      try {
        cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              decryptType()), null);
      }
      catch (LinkageError error) {
        cell = Linkage.keep(3, null, error);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  /**
   * Works like link0, but uses cell 4.
   */
  private static String link3(int p0, long p1) {
    Linkage cell = Linkage.cells.get(4);
    if (cell == null)
      try {
        cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
              decryptType()), null);
      }
      catch (LinkageError error) {
        cell = Linkage.keep(4, null, error);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }
}
