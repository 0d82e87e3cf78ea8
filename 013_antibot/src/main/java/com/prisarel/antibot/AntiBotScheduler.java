/*
 * Sends connection status to a plugin on a fixed schedule: start creates a Timer whose task, on
 * each tick, sends the name of the ConnectionHandler value at the current index and then a
 * ConnectionInfoPacket built from the plugin task's connection info. The timer thread name and the
 * already-started message come from (int, long) → String call sites. Each call site is linked
 * lazily through the nested IndyLinkage cache and resolved by bootstrap. The static initializer
 * fills the string tables before any of this runs.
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotScheduler {

  private static long period;
  private static int bufferLimit;
  private static int decodedCount;
  /**
   * Assigned last in the static block, after initStrings, from bufferLimit; rotating 536870915
   * right by 25 (89 masked to 5 bits) gives 400.
   */
  private static final int maxBufferSize;
  private static String[] encoded;
  private static String[] decoded;
  private static long salt;
  private static long keyPartA;
  private static int encodedCount;
  /**
   * Per-instance index into ConnectionHandler.values(), advanced by the shared static step on each
   * tick.
   */
  int counter;
  static int step;
  private static int messageSeed;
  private static long cipherKey;
  private Timer timer;
  private static int threadNameSeed;
  private static long keyPartB;

  public void stop() {
    // stop cancels the timer but leaves the field set, so a later start on the same instance
    // throws.
    if (timer != null) {
      timer.cancel();
    }
  }

  public void start(AntiBotPlugin plugin) {
    if (timer != null) {
      throw new IllegalStateException(alreadyStartedMessage(messageSeed, salt));
    }
    (timer = new Timer(timerThreadName(threadNameSeed, keyPartA ^ keyPartB))).scheduleAtFixedRate(new TimerTask() {
      public void run() {
        // The index is reset below once it reaches the length, so the guard only matters if
        // counter was set otherwise. With three values and step 1 (32768 rotated right by 15),
        // ticks send values 0, 1, 2, then wrap to 0.
        if (counter != ConnectionHandler.values().length) {
          onError(plugin, ConnectionHandler.values()[counter]);
        }
        if ((counter += step) >= ConnectionHandler.values().length) {
          counter = 0;
        }
        onEvent(plugin, plugin.getTask().getConnectionInfo());
      }
    }, 0L, period);
  }

  public int getCounter() {
    return counter;
  }

  private void onEvent(AntiBotPlugin plugin, ConnectionInfo info) {
    PacketHandler packetHandler = plugin.getTask().getRegistry();
    // A null registry skips the send for this tick without touching counter, so the rotation
    // continues either way.
    if (packetHandler != null) {
      packetHandler.getConnection().send(new ConnectionInfoPacket(
          info.getHandler().name(),
          info.getExpiry(),
          info.getVersion(),
          TimeFormatter.format(info.getStartTime(), info.getSessionId())
      ));
    }
  }

  // Looked up by name from the bootstrap method of the linked call sites.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Removes the mask applied by callers so the same key material is used as in initStrings.
    key ^= 0x5bL ^ 0x4e71d27f1d9db301L;
    // Results are cached per index, so the cipher work happens once for each slot. Concurrent
    // first calls may both compute and store the same string.
    if (decoded[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(StringDecoderB4.decodeE("", (byte) 53, 69));
      }
      byte[] keyBytes = new byte[8];
      // Splits the long into 8 big-endian bytes: byte 0 is bits 63–56, and byte i is the i-th byte
      // from the top after shifting left by 8·i.
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      // Uses an all-zero 8-byte IV, and the Base64 text in encoded[index] is the ciphertext.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
    }
    return decoded[index];
  }

  private void onError(AntiBotPlugin plugin, ConnectionHandler state) {
    PacketHandler packetHandler = plugin.getTask().getRegistry();
    if (packetHandler != null) {
      packetHandler.getConnection().send(new TextPacket(state.name()));
    }
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      // Finds a static method of this class with the requested descriptor, adapts it to the call
      // site's type with asType, and wraps it in a MutableCallSite. Any failure becomes a
      // RuntimeException carrying the site name and type.
      return new MutableCallSite(caller.findStatic(AntiBotScheduler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderEpsilon.decodeF("", (byte) 113, 70), AntiBotScheduler.class.getClassLoader())).asType(type));
    } catch (Exception ex) {
      throw new RuntimeException(StringDecoder11.decodeD("", (byte) 113, 68) + name + StringDecoderB4.decodeD("", (byte) 113, 68) + type.toString(), ex);
    }
  }

  /**
   * Throws any Throwable unchecked. The declared return type lets callers write throw rethrow(t)
   * so the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String alreadyStartedMessage(int seed, long key) {
    // Cell 0 caches either the linked call site or the LinkageError from linking, so a failed link
    // fails the same way on every later call.
    IndyLinkage linked = IndyLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedSiteType()), null);
      } catch (LinkageError ex) {
        linked = IndyLinkage.keep(0, null, ex);
      }
    }
    try {
      // invokeExact requires the target to be exactly (int, long) String. IndyLinkage.site checks
      // this, and the casts on seed and key must not change it.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable t) {
      throw IndyLinkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    IndyLinkage linked = IndyLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotScheduler.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        // Reflective failures are converted to the matching LinkageError and cached, so later
        // calls rethrow it instead of retrying.
        linked = IndyLinkage.keep(1, null, IndyLinkage.failure(ex));
      } catch (LinkageError ex) {
        linked = IndyLinkage.keep(1, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType linkedSiteType() {
    Class<?>[] parameters = new Class[2];
    parameters[0] = int.class;
    parameters[1] = long.class;
    return MethodType.methodType(String.class, parameters);
  }

  private static String timerThreadName(int seed, long key) {
    IndyLinkage linked = IndyLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedSiteType()), null);
      } catch (LinkageError ex) {
        linked = IndyLinkage.keep(2, null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable t) {
      throw IndyLinkage.pass(t);
    }
  }

  private static final class IndyLinkage {
    /**
     * Three slots: 0 for the message site, 1 for the bootstrap handle, 2 for the thread-name site.
     */
    static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;

    IndyLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static IndyLinkage keep(int cell, Object value, LinkageError error) {
      // First writer wins. Re-reading the slot makes racing threads all use the one stored entry,
      // even if theirs lost the compareAndSet.
      cells.compareAndSet(cell, null, new IndyLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached link failure is rethrown on every access.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object made;
      try {
        made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodHandle target = ((CallSite) made).getTarget();
        // arguments[2] is the MethodType requested by the caller. A target of any other type is
        // rejected here, before invokeExact could fail later.
        if (!target.type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error error) {
        // Errors, including BootstrapMethodError, pass through unwrapped. Any other Throwable is
        // wrapped once.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
      return made;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires at least two parameters with Lookup first. The result is passed through
        // identity of the class in arguments[2], which acts as a checked cast to that type.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      LinkageError error;
      // A LinkageError cause is reused directly. Otherwise the most specific subtype is picked,
      // since later instanceof checks overwrite the generic IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError) {
        error = (LinkageError) thrown.getCause();
      } else {
        error = new IncompatibleClassChangeError(thrown.getMessage());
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
      }
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  static {
    // Order matters here: the counts must be set before the arrays are allocated, and the arrays
    // before initStrings fills them. Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2
    // slots each.
    salt = Long.reverse(2306066095698455236L);
    // Rotating 256 right by 8 (200 masked to 5 bits) gives 1.
    threadNameSeed = (256 >>> 200 | 256 << -200) & ~0;
    keyPartA = Long.reverse(-432122477742806332L);
    keyPartB = Long.reverse(-2738188573441261568L);
    // Reversing 0 gives 0.
    messageSeed = Integer.reverse(0);
    period = Long.reverse(5476377146882523136L);
    step = (32768 >>> 207 | 32768 << -207) & ~0;
    decodedCount = Integer.reverse(1073741824);
    encodedCount = Integer.reverse(1073741824);
    bufferLimit = (536870915 >>> 89 | 536870915 << -89) & ~0;
    decoded = new String[decodedCount];
    encoded = new String[encodedCount];
    initStrings();
    maxBufferSize = bufferLimit;
  }

  private static void initStrings() {
    try {
      cipherKey = 2546140702745755743L;
      long key = cipherKey ^ 0x4e71d27f1d9db301L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The loop runs once with i = 0, so only case 0 executes, filling both encoded slots.
      for (int i = 0, length = 1; i < length; ++i) {
        switch (i) {
          case 0:
            encoded[0] = StringDecoderA.decodeE("", (byte) 0, 69);
            encoded[1] = StringDecryptorH.decodeB("", (byte) 0, 66);
            break;
          case 1:
            encoded[0] = StringDecoderD.decodeB("", (byte) 0, 66);
            encoded[1] = StringDecoderEpsilon.decodeC("", (byte) 0, 67);
            break;
          case 2:
            encoded[0] = StringDecryptorH.decodeA("", (byte) 0, 65);
            break;
          case 4:
            encoded[0] = StringDecoderJ.decodeA("", (byte) 0, 65);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      // Any failure propagates unchecked out of the static initializer, so class initialization
      // fails with ExceptionInInitializerError.
      throw rethrow(t);
    }
  }
}
