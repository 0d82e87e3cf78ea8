/*
 * Wraps a HikariDataSource so callers get pooled JDBC connections and can shut the pool down, with
 * the error messages for both operations held as Base64 DES ciphertext and decrypted on first use.
 * The static initializer sizes two string tables and fills the ciphertext table. A message request
 * goes through decryptCallSite or errorCallSite, which link a MutableCallSite once via bootstrap
 * and cache it in CallSiteLinker. The call site's target is then invoked with an index and key.
 * The decrypted text is cached per index in decryptedStrings.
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
public class HikariConnectionProvider {

    /**
     * Created once in the constructor and released only by close(); the Lombok getter exposes it
     * to callers.
     */
    private final HikariDataSource dataSource;

    /**
     * SneakyThrows lets the checked SQLException below escape without a throws clause.
     */
    @SneakyThrows
    public Connection getConnection() {
        try {
            return dataSource.getConnection();
        } catch (Exception e) {
            // maskA & maskB is 1, because maskA is 4096 rotated right by 76 mod 32 = 12 and maskB
            // is all ones. The message therefore comes from slot 1, and the original failure stays
            // attached as the cause.
            throw new SQLException(decryptCallSite(maskA & maskB, messageKey), e);
        }
    }

    public void close() {
        // A second close() throws instead of returning quietly; its message comes from slot 0,
        // since errorMask is 0.
        if (dataSource.isClosed()) {
            throw new IllegalStateException(errorCallSite(errorMask, errorKey));
        }

        dataSource.close();
    }

    public HikariConnectionProvider(HikariConfig config) {
        this.dataSource = new HikariDataSource(config);
    }

  /**
   * Per-index cache of plain text; a slot stays null until its first decryption.
   */
  private static String[] decryptedStrings;
  /**
   * Base64 ciphertext for each index, filled by initEncryptedStrings.
   */
  private static String[] encryptedStrings;
  private static long messageKey;
  private static long cipherKey;
  private static int decryptedCount;
  private static int encryptedCount;
  private static int maskA;
  private static int maskB;

  static {
    maskA = Integer.rotateRight((1 << 7 << 5), 76);
    maskB = Integer.reverse(-1);
    messageKey = Long.reverse(7297274619222313237L);
    // 0x80000000 >>> 30 gives 2, so the plain-text cache has two slots.
    decryptedCount = 0x80000000 >>> 30;
    // 2^30 >>> 29 also gives 2, matching the cache size.
    encryptedCount = (1 << 30) >>> 29;

    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];

    // Must run after both arrays exist, because it writes into encryptedStrings.
    HikariConnectionProvider.initEncryptedStrings();
  }

  /**
   * Reversing the bits of 0 gives 0, so close() reads slot 0.
   */
  private static int errorMask =  Integer.reverse(0 >>> 79);
  private static long errorKey = Long.reverse(7297274619222313237L);

  // Looked up by name from the call site bootstrap; decrypts and caches the string at the given index.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The passed key is XORed with both constants before use, so a caller's key only works after
    // this transformation.
    key ^= 0x18;
    key ^= 0x4f2377b6790554caL;

    // There is no locking, so two threads may both decrypt the same slot. Each writes the same
    // deterministic result.
    if (decryptedStrings[index] == null) {
      Cipher cipher = null;
      SecretKeyFactory secretKeyFactory = null;

      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ConfigStringD.decode("", (byte) (0xF ^ 0x5D), 0x43));
      }

      // Split the 64-bit key into the eight DES key bytes, most significant first.
      byte[] keyBytes = new byte[8];

      // The top byte comes from a right shift by 56. For each later byte i, shifting left by 8*i
      // drops the higher bytes, and shifting right by 56 isolates byte i.
      keyBytes[0] = (byte) (key >>> (8 * (8 - 1)));
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << (8 * i) >>> (8 * (8 - 1)));
      }

      // The IV is eight zero bytes, matching the 8-byte DES block size.
      cipher.init(Cipher.DECRYPT_MODE,
              secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
              new IvParameterSpec(new byte[8]));

      // The ciphertext is Base64-decoded, then decrypted and read as UTF-8 before being cached.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }

    return decryptedStrings[index];
  }

  @SneakyThrows
  private static void initEncryptedStrings() {
    cipherKey = -6299941311990160706L;
    long key = cipherKey;
    key ^= 0x4f2377b6790554caL;

    Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

    byte[] keyBytes = new byte[8];

    keyBytes[0] = (byte) (key >>> (8 * (8 - 1)));
    for (int i = 1; i < 8; ++i) {
      keyBytes[i] = (byte) (key << (8 * i) >>> (8 * (8 - 1)));
    }

    cipher.init(Cipher.DECRYPT_MODE,
            secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8]));

    // With a count of 1 only case 0 runs, and it fills both ciphertext slots.
    int encryptedStringsCount = 1;
    for (int i = 0; i < encryptedStringsCount; ++i) {
      switch (i) {
        case 0:
          encryptedStrings[0] = DescriptorTexts.decipher("", (byte) 0x6D, 0x44);
          encryptedStrings[1] = ByteStringReader.decode("", (byte) 0x6D, 67);
          break;
        case 1:
          encryptedStrings[0] = EncodedStrings01.unscramble("", (byte) 0x6D, 66);
          encryptedStrings[1] = EncodedStrings03.decode("", (byte) 0x6D, 67);
          break;
        case 2:
          encryptedStrings[0] = PathStringC.decode("", (byte) 0x6D, 67);
          break;
        case 4:
          encryptedStrings[0] = DescriptorText.decipher("", (byte) 0x6D, 68);
          break;
      }
    }
  }

  // Bootstrap that binds a call site to the static string decryption method.
  private static Object bootstrap(MethodHandles.Lookup lookup, String callSiteKey, MethodType mt) {
    try {
      // asType adapts the found handle to the requested type mt, so the call site's type matches
      // what CallSiteLinker.site checks.
      return new MutableCallSite(lookup.findStatic(
              HikariConnectionProvider.class,
              /* "a" */ new String(new byte[]{'a'}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(DescriptorDecoder.unscramble("", (byte) 0x1E, 0x42), HikariConnectionProvider.class.getClassLoader())
      ).asType(mt));
    } catch (Exception e) {
      // The failure message includes the call-site key and requested type to identify which link
      // failed.
      throw new RuntimeException(ConfigStringD.decode("", (byte) 0x1E, 0x43) + callSiteKey + DescriptorDecoder.decode("", (byte) 0x1E, 0x43) + mt.toString(), e);
    }
  }

  private static String decryptCallSite(int index, long key) {
    // Cell 0 holds the call site for connection errors. A failed link is cached too, so later
    // calls rethrow the same LinkageError instead of retrying.
    CallSiteLinker linked = CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the target to be exactly (int, long)String; site has already verified
      // that type.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch (Throwable x) {
      // pass rethrows any Throwable, checked ones included, without wrapping.
      throw CallSiteLinker.<RuntimeException>pass(x);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle, shared by both call-site methods.
    CallSiteLinker linked = CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(1,
                MethodHandles.lookup().findStatic(HikariConnectionProvider.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException ex) {
        // Reflective exceptions are turned into LinkageErrors so they fit the cached error field.
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class[]{int.class, long.class});
  }

  private static String errorCallSite(int index, long key) {
    // Cell 2 is separate from cell 0, so the close() message links independently of the connection
    // message.
    CallSiteLinker linked = CallSiteLinker.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    }
    catch (Throwable x) {
      throw CallSiteLinker.<RuntimeException>pass(x);
    }
  }

  // Caches each linked call site (or the linkage error) in its own cell.
  private static final class CallSiteLinker {
    /**
     * Three cells: 0 and 2 hold call sites, 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);

    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      // compareAndSet installs only into an empty cell. Re-reading the cell gives racing losers
      // the winner's entry, so every caller sees one value per cell.
      cells.compareAndSet(cell, (CallSiteLinker)null, new CallSiteLinker(value, error));
      return (CallSiteLinker)cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // The cached error is rethrown on every access.
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        // arguments[2] is the requested MethodType, and the linked target must have exactly that
        // type.
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return value;
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Accepts only bootstraps whose first parameter is a Lookup. The result passes through an
        // identity handle for the class in arguments[2], which checks its type.
        if (bootstrap.type().parameterCount() >= 2 &&
                bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is. Otherwise the error type follows the exception:
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
      // IncompatibleClassChangeError as the default.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }

        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }

        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }

        // The new error's cause is the underlying cause when present, else the exception itself.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased at runtime, so t is thrown unchanged. The declared return type
      // lets callers write throw pass(x).
      throw (T) t;
    }
  }
}
