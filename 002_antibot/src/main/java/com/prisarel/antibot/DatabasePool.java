/*
 * Wraps a HikariDataSource built from the given settings and exposes close and getConnection over
 * it. Both methods build their error messages lazily through linkDecodeFirst or linkDecodeSecond.
 * Each of these links a call site once, caches it in CallSiteCache, and invokes its target with a
 * slot and a mask. That target, reached through bootstrap, is method a, which Base64-decodes and
 * DES-decrypts encodedStrings[slot] and memoizes the text in decodedStrings. The static block must
 * run first: it sizes both arrays, fills encodedStrings and sets the int and long arguments used
 * by close and getConnection.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.SneakyThrows;

@Getter
public class DatabasePool {

  private final HikariDataSource dataSource;

  public DatabasePool(HikariConfig settings) {
    this.dataSource = new HikariDataSource(settings);
  }

  public void close() {
    // A second close is rejected with IllegalStateException rather than ignored, and the message
    // is only built on this path.
    if (dataSource.isClosed()) {
      throw new IllegalStateException(linkDecodeFirst(linkDecoder & siteMask, siteSeed));
    }

    dataSource.close();
  }

  @SneakyThrows
  public Connection getConnection() {
    try {
      // Any exception from the pool, checked or not, is rewrapped as an SQLException that keeps
      // the original as its cause; @SneakyThrows lets that checked exception escape without a
      // throws clause.
      return dataSource.getConnection();
    } catch (Exception e) {
      throw new SQLException(linkDecodeSecond(linkIndex & linkOffset, stringSeed), e);
    }
  }

  /**
   * These fields are zero until the static block assigns them after initEncodedStrings, so they
   * are arguments, not state.
   */
  private static int linkDecoder, linkIndex, linkOffset, siteMask, decodedCapacity, encodedSlots;
  private static String[] encodedStrings, decodedStrings;
  private static long stringSeed, siteSeed, keySeed;

  // Looked up by name through the bootstrap method
  private static String a(int slot, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    String value;
    long key;
    Cipher cipher;
    SecretKeyFactory cipherFactory;
    // The mask is folded with fixed constants into a 64-bit DES key seed.
    key = mask ^ 5L ^ 0x5cf26ede9aaa9707L;
    // The first call for a slot decrypts and stores the result, and later calls return the stored
    // string; there is no locking, so two threads may both decrypt the same slot.
    if (decodedStrings[slot] == null) {
    try {
      cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      cipherFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    } catch (Exception e) { throw new RuntimeException(CipherMessages.setupFailureText("", (byte) 123, 68)); }
    byte[] data = new byte[8];
    // Splits the key big-endian into eight bytes, with byte i taken from bits 63-8i down to 56-8i;
    // for example, 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
    data[0] = (byte) (int) (key >>> 56);
    for (int i = 1; i < 8; i++) {
      data[i] = (byte) (int) (key << i * 8 >>> 56);
    }
    DESKeySpec keySpec = new DESKeySpec(data);
    // The IV is eight zero bytes, one DES block.
    cipher.init(Cipher.DECRYPT_MODE, cipherFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
    // Order matters: Base64 text is decoded to bytes, the bytes are decrypted, and the plaintext
    // is read as UTF-8.
    value = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[slot])), StandardCharsets.UTF_8);
    decodedStrings[slot] = value;
  }
    return decodedStrings[slot];
  }

  @SneakyThrows
  private static void initEncodedStrings() {
    keySeed = -6280762502824801787L;
    // Derives the key from keySeed with the same constant and the same byte split as a.
    long key = keySeed ^ 0x5cf26ede9aaa9707L;
    Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    SecretKeyFactory cipherFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    byte[] data = new byte[8];
    data[0] = (byte) (int) (key >>> 56);
    for (int i = 1; i < data.length; i++) {
      data[i] = (byte) (int) (key << i * 8 >>> 56);
    }
    DESKeySpec keySpec = new DESKeySpec(data);
    cipher.init(Cipher.DECRYPT_MODE, cipherFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
    // With stages at 1 the loop runs once with dispatch 0, which fills slots 0 and 1, exactly the
    // two slots the static block allocates.
    int stages = 1;
    for (int dispatch = 0; dispatch < stages; dispatch++) {
      switch(dispatch) {
        case 0: encodedStrings[0] = PoolStrings.encodedPoolText("", (byte) 0x71, 66); encodedStrings[1] = LinkStrings.encodedLinkText("", (byte) 0x71, 65); break;
        case 1: encodedStrings[0] = BootstrapMessages.encodedBootstrapText("", (byte) 0x71, 67); encodedStrings[1] = ConfigStrings.encodedConfigText("", (byte) 0x71, 70); break;
        case 2: encodedStrings[0] = ResourceStrings.encodedResourceText("", (byte) 0x71, 69); break;
        case 4: encodedStrings[0] = FallbackStrings.encodedFallbackText("", (byte) 0x71, 66); break;
        default: break;
      }
    }
  }

  @SuppressWarnings("unused")
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
    try {
      MethodHandle methodHandle = lookup.findStatic(DatabasePool.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LinkStrings.targetDescriptor("", (byte) 49, 69), DatabasePool.class.getClassLoader()));
      // asType adapts the found handle to the requested type, so the callers' invokeExact and the
      // type check in CallSiteCache.site both match.
      MutableCallSite callSite = new MutableCallSite(methodHandle.asType(methodType));
      return callSite;
    } catch (Exception e) {
      throw new RuntimeException(BootstrapMessages.failureText("", (byte) 49, 70) + name + ConfigStrings.separatorText("", (byte) 49, 67) + methodType.toString(), e);
    }
  }

  private static String linkDecodeFirst(int slot, long mask) {
    // Cell 0 holds this method's call site. The first caller links it, and a LinkageError is
    // cached as well, so later calls rethrow the same error instead of retrying.
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the static call shape to be exactly (int, long)String, which is why the
      // arguments are int and long and the result is cast to String.
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, mask);
    } catch (Throwable t) {
      // pass rethrows whatever the target threw, checked exceptions included, without wrapping.
      throw CallSiteCache.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle shared by both linkers; a ReflectiveOperationException is
    // converted by failure into a LinkageError so that it can be cached too.
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DatabasePool.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(1, null, e);
      }
    }
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType decodeType() {
    return MethodType.methodType(String.class, new Class[] {int.class, long.class});
  }

  private static String linkDecodeSecond(int slot, long mask) {
    // Same linking as linkDecodeFirst, but in cell 2, so this method gets its own call site.
    CallSiteCache cache = CallSiteCache.cells.get(2);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, mask);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static final class CallSiteCache {
    /**
     * Cell 0 holds the first call site, cell 1 the bootstrap handle, and cell 2 the second call
     * site.
     */
    private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

    private final Object value;
    private final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int slot, Object value, LinkageError error) {
      // Only the first writer for a slot wins; a losing thread gets the winner's entry back, so
      // every thread sees one outcome per slot.
      cells.compareAndSet(slot, null, new CallSiteCache(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals args[2]. An Error passes through unchanged, and any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least two parameters with Lookup first; the result is passed
        // through identity of the class in args[2], which casts it to that class.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is. Otherwise the exception type picks the error,
      // defaulting to IncompatibleClassChangeError, with the original's cause, or the exception
      // itself, as the new cause.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  static {
    // x >>> n | x << -n is a 32-bit rotate right: 8 >>> 2 is 2 and 8 << 30 overflows to 0, giving
    // 2 encoded slots.
    encodedSlots = (8 >>> 2 | 8 << ~2 + 1) & ~0;
    // The same rotate: 16384 >>> 13 is 2 and 16384 << 19 is 2^33, which wraps to 0, giving 2
    // decoded slots.
    decodedCapacity = (16384 >>> 13 | 16384 << ~13 + 1) & ~0;
    decodedStrings = new String[decodedCapacity];
    encodedStrings = new String[encodedSlots];
    // Runs only after both arrays exist, because it writes into encodedStrings.
    initEncodedStrings();
    // Shifts use only the low five bits of the distance, so 111 acts as 15. Rotating 0 stays 0 and
    // rotating -1 stays -1, which sets linkDecoder and siteMask to 0 and -1, so close passes slot
    // 0.
    linkDecoder = (0 >>> 111 | 0 << ~111 + 1) & ~0;
    // 2^29 >>> 29 is 1 and 2^29 << 3 wraps to 0, so linkIndex is 1; ANDed with linkOffset, which
    // is -1, getConnection passes slot 1.
    linkIndex = 536870912 >>> 29 | 536870912 << -29;
    linkOffset = (-1 >>> 110 | -1 << ~110 + 1) & ~0;
    // stringSeed and siteSeed are the same bit-reversed constant, so both messages use the same
    // mask.
    stringSeed = Long.reverse(23381303273220885L);
    siteMask = (-1 >>> 255 | -1 << ~255 + 1) & ~0;
    siteSeed = Long.reverse(23381303273220885L);
  }
}
