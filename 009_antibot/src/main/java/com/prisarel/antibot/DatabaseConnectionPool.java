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

@Getter
public class DatabaseConnectionPool {

  private static int stringTableSize;
  private static long connectionMessageKey;
  private static int stateIndex = Integer.reverse('\u0000');
  private static String[] decryptedStrings;
  private static int shiftMask;
  private static int offset;
  private static long closedMessageKey;
  private static long keySeed;
  private final HikariDataSource dataSource;
  private static int cacheCapacity;
  private static String[] encryptedStrings;
  private static int indexMask = Integer.reverse(~0);

  static {
    closedMessageKey = Long.reverse(601297945023383979L);
    offset = 8 >>> 99 | 8 << ~99 + 1;
    shiftMask = (-1 >>> 12 | -1 << -12) & ~0;
    connectionMessageKey = Long.reverse(601297945023383979L);
    cacheCapacity = Integer.reverse(1<<30);
    stringTableSize = Integer.reverse(1<<30);
    decryptedStrings = new String[cacheCapacity];
    encryptedStrings = new String[stringTableSize];
    loadEncryptedStrings();
  }

  public Connection getConnection() {
    try {
      try {
        return this.dataSource.getConnection();
      } catch (Exception ex) {
        throw new SQLException(getString(offset & shiftMask, connectionMessageKey), ex);
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  // Decrypts the string at the given index once and caches the result
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long t = key ^ 33L ^ 0xAACE5CB32D0C5B4CL;
    if (decryptedStrings[index] == null) {
      Cipher ciphera;
      SecretKeyFactory skfa;
      try {
        ciphera = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
        skfa = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(CipherFailureText.message("", (byte) 54, 67));
      }
      byte[] bytes = new byte[8];
      bytes[0] = (byte) (t >>> 56);

      for (int i = 1; i < 8; ++i) {
        bytes[i] = (byte) (t << i * 8 >>> 56);
      }

      ciphera.init(2, skfa.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      decryptedStrings[index] = new String(ciphera.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }

    return decryptedStrings[index];
  }

  private static void loadEncryptedStrings() {
    try {
      keySeed = -3057571920108316111L;
      long t = keySeed ^ 0xAACE5CB32D0C5B4CL;
      Cipher ciphera = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
      SecretKeyFactory skfa = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
      byte[] bytes = new byte[8];
      bytes[0] = (byte) (t >>> 56);

      for (int ix = 1; ix < 8; ++ix) {
        bytes[ix] = (byte) (t << ix * 8 >>> 56);
      }

      ciphera.init(2, skfa.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

      int i, limit = 1;
      for (i = 0; i < limit; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = ClosedPoolText.encoded("", (byte) 97, 66);
            encryptedStrings[1] = ConnectionFailureText.encoded("", (byte) 97, 68);
            break;
          case 1:
            encryptedStrings[0] = ReserveClosedText.encoded("", (byte) 97, 70);
            encryptedStrings[1] = ConnectionFailureText.reserveEncoded("", (byte) 97, 69);
            break;
          case 2:
            encryptedStrings[0] = ReserveTextTable.encoded("", (byte) 97, 66);
            break;
          case 4:
            encryptedStrings[0] = SpareTextTable.encoded("", (byte) 97, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public void close() {
    if (this.dataSource.isClosed()) {
      throw new IllegalStateException(getClosedPoolString(stateIndex & indexMask, closedMessageKey));
    } else {
      this.dataSource.close();
    }
  }

  // Bootstrap that links call sites to the string decryptor
  private static Object linkDecryptor(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      return new MutableCallSite(caller.findStatic(DatabaseConnectionPool.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.descriptor("", (byte) 109, 67), DatabaseConnectionPool.class.getClassLoader()))
        .asType(type));
    } catch (Exception ex) {
      throw new RuntimeException(LinkErrorText.prefix("", (byte) 109, 69) + name
        + LinkErrorText.separator("", (byte) 109, 70) + type.toString(), ex);
    }
  }

  public DatabaseConnectionPool(HikariConfig hikariConfig) {
    this.dataSource = new HikariDataSource(hikariConfig);
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static String getString(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DatabaseConnectionPool.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String getClosedPoolString(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      Object result;
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
        result = identity.invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }

      return result;
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      LinkageError error;
      if (thrown.getCause() instanceof LinkageError) {
        error = (LinkageError) thrown.getCause();
        return error;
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
        return error;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
