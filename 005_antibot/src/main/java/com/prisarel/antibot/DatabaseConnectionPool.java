/*
 * Wraps a HikariDataSource built from a HikariConfig and exposes close and getConnection, each
 * failing with a message read from a small encrypted table. At class load the static block
 * allocates the tables and then loadEntries fills the Base64 entries. A failure path asks for
 * entry 0 (close) or entry 1 (connect) through a method-handle call site that is linked on first
 * use and cached in CallSiteLinkage.cells. That call site reaches a(int, long), which decrypts the
 * entry once and caches the plain text in decrypted.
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

public class DatabaseConnectionPool {

  /**
   * Index of the table entry used for the close error. Static initializers run in textual order,
   * so this value and closeErrorSeed are set before the static block runs.
   */
  private static int closeErrorIndex = 0;

  @Getter private final HikariDataSource dataSource;

  /**
   * Same indices as encrypted; a null slot means that entry has not been decrypted yet.
   */
  private static String[] decrypted;
  private static int connectErrorIndex;
  private static long keySeed;
  /**
   * Passed with the index to the message lookup and mixed into the key in a(). The static block
   * gives connectErrorSeed this same value, so both entries are decrypted with one key.
   */
  private static long closeErrorSeed = Long.reverse(-4348815002220883950L);
  private static long connectErrorSeed;
  private static int entryCount;
  private static int cacheSize;
  private static String[] encrypted;

  static {
    connectErrorIndex = 1;
    connectErrorSeed = Long.reverse(-4348815002220883950L);
    // Both tables hold two slots, so the valid indices are 0 and 1, matching closeErrorIndex 0 and
    // connectErrorIndex 1.
    cacheSize = 2;
    entryCount = 2;
    decrypted = new String[cacheSize];
    encrypted = new String[entryCount];
    // This must run after the arrays are allocated because loadEntries writes into encrypted. An
    // exception here makes class initialization fail.
    loadEntries();
  }

  public DatabaseConnectionPool(HikariConfig hikariConfig) {
    this.dataSource = new HikariDataSource(hikariConfig);
  }

  public void close() {
    // Closing twice throws instead of being ignored. The message is decrypted only on this path.
    if (dataSource.isClosed()) {
      throw new IllegalStateException(closeErrorMessage(closeErrorIndex, closeErrorSeed));
    }
    dataSource.close();
  }

  public Connection getConnection() {
    try {
      try {
        return dataSource.getConnection();
      } catch (Exception ex) {
        // Any exception from the pool is wrapped in an SQLException that keeps the original as its
        // cause.
        throw new SQLException(connectErrorMessage(connectErrorIndex, connectErrorSeed), ex);
      }
    } catch (Throwable z) {
      // The method declares no checked exceptions, so throwException rethrows the SQLException
      // unchanged to callers. Failures of the message lookup itself also leave through here.
      throw throwException(z);
    }
  }

  private static void loadEntries() {
    try {
      keySeed = 5190466086690596271L;
      long key = keySeed ^ 0x662e4defdbb86fa5L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (60 + 8), (byte) (25 + 44),
          (byte) (60 + 23), (byte) (12 + 35), (byte) (16 + 51), (byte) (15 + 51), (byte) (19 + 48),
          (byte) (31 + 16), (byte) (66 + 14), (byte) (14 + 61), (byte) (48 + 19), (byte) (78 + 5),
          (byte) (3 + 50), 80, (byte) (11 + 86), 100, (byte) (62 + 38), (byte) (5 + 100), (byte) (105 + 5),
          (byte) (50 + 53)}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (61 + 7),
          (byte) (26 + 43), 83}, StandardCharsets.UTF_8));
      // The long is split into bytes big-endian. For example, 0x0102030405060708 gives the bytes
      // 01 through 08: byte i is shifted to the top and then down to the low eight bits.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int rounds = 1;
      // Each step fills encrypted slots from decoder calls. a() later reads those slots as Base64
      // text.
      for (int step = 0; step < rounds; step++) {
        switch (step) {
          case 0:
            encrypted[0] = SealedStringDecoder.decode("\u0580\u0579\u0576\u0599\u0564\u056a\u0577\u05a0\u0597\u059b\u05aa\u056e\u059f\u0580\u059c\u0571\u0591\u05b0\u0596\u0582\u05aa\u05ac\u058a\u058d\u059a\u059f\u05bb\u05b7\u05a0\u05c2\u057d\u05c4\u05ae\u05b8\u0586\u0592\u05c4\u059a\u0595\u0597\u05a9\u05c1\u05c6\u0595",
                (byte) 113, 69);
            encrypted[1] = MaskedStringDecoder.decode("\u0192\u01d8\u0194\u01ac\u01d4\u019c\u019d\u01d5\u01af\u01cf\u01ae\u01d0\u01b0\u01c2\u01bd\u01bd\u01eb\u01b5\u01a5\u01df\u01da\u01c5\u01a2\u01dc\u01e1\u01e7\u01cd\u01c0\u01a8\u01c2\u01c2\u01eb\u01d0\u01c9\u01d2\u01ec\u01d0\u01fe\u01ce\u0200\u0200\u01c0\u01bb\u01fe\u01b8\u01df\u01f0\u01e9\u01c7\u01ca\u01d4\u01fd\u0202\u01fc\u01d9\u0212\u01fc\u01e6\u01d0\u01cd\u0209\u0215\u0203\u0216",
                (byte) 113, 66);
            break;
          case 1:
            encrypted[0] = ShiftedStringDecoder.decode("\u0580\u0579\u0576\u0599\u0564\u056a\u0577\u05a0\u0597\u059b\u05aa\u056e\u059f\u0580\u059c\u0571\u0591\u05b0\u0596\u0582\u05aa\u05ac\u058a\u058d\u059a\u059f\u05bb\u05b7\u05a0\u05c2\u057d\u05c4\u05bd\u05c4\u05c9\u05bf\u0582\u05bb\u05c9\u05ac\u05af\u058e\u05b0\u0595",
                (byte) 113, 69);
            encrypted[1] = OffsetStringDecoder.decode("\u0192\u01d8\u0194\u01ac\u01d4\u019c\u019d\u01d5\u01af\u01cf\u01ae\u01d0\u01b0\u01c2\u01bd\u01bd\u01eb\u01b5\u01a5\u01df\u01da\u01c5\u01a2\u01dc\u01e1\u01e7\u01cd\u01c0\u01a8\u01c2\u01c2\u01eb\u01d0\u01c9\u01d2\u01ec\u01d0\u01fe\u01ce\u0200\u0200\u01c0\u01bb\u01fe\u01b8\u01df\u01f0\u01e9\u01c7\u01ca\u01d4\u01fd\u0202\u01e9\u01e8\u01c9\u01f1\u01fc\u01ca\u01f6\u0201\u0216\u0214\u01e2\u0214\u0206\u020b\u01fa\u01e7\u0219\u0215\u020c\u021d\u0201\u01f0\u01e9",
                (byte) 113, 66);
            break;
          case 2:
            encrypted[0] = PackedStringDecoder.decode("\u0199\u01af\u01d5\u01b9\u0195\u01bd\u01a8\u019f\u01dd\u01c3\u01e2\u01a9",
                (byte) 113, 66);
            break;
          case 4:
            encrypted[0] = KeyedStringDecoder.decode("\u055e\u057d\u0556\u0550\u0540\u0540\u0581\u057c\u0582\u0564\u058a\u056c\u0566\u055c\u056e\u058e\u0567\u0544\u056f\u057c\u056a\u054c\u0578\u0551\u0564\u057b\u0589\u054e\u055d\u056b\u058c\u056c",
                (byte) 113, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable z) {
      // Any failure is rethrown as is, so it surfaces as a class initialization error.
      throw throwException(z);
    }
  }

  // Decrypts the entry at the given index on first use and caches the result.
  private static String a(int k, long s) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key for an entry depends on the caller's seed, so a wrong seed yields a key that fails
    // with BadPaddingException or produces garbled text.
    long key = s ^ 0x6cL ^ 0x662e4defdbb86fa5L;
    // Only the first call for an index decrypts. Two threads racing here may both decrypt, but
    // each writes the result of the same input.
    if (decrypted[k] == null) {
      Cipher d;
      SecretKeyFactory keyFactory;
      try {
        d = Cipher.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (24 + 45),
            (byte) (29 + 54), (byte) (43 + 4), (byte) (63 + 4), 66, (byte) (65 + 2), (byte) (23 + 24),
            (byte) (54 + 26), (byte) (13 + 62), 67, (byte) (60 + 23), (byte) (3 + 50), (byte) (55 + 25),
            (byte) (5 + 92), (byte) (91 + 9), (byte) (16 + 84), (byte) (62 + 43), (byte) (42 + 68),
            (byte) (94 + 9)}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (18 + 50), 69, 83},
            StandardCharsets.UTF_8));
      } catch (Exception x) {
        // A missing cipher or key factory becomes an unchecked RuntimeException.
        throw new RuntimeException(ScrambledStringDecoder.decode("\u043c\u0449\u0448\u040b\u044b\u0447\u0442\u044b\u0456\u0445\u0412\u0445\u0453\u045a\u0450\u044a\u0458\u045e\u041a\u07a4\u079f\u07b3\u07b2\u07b9\u07b7\u07ab\u07ae\u07b8\u07b5\u07bd\u078a\u07b4",
            (byte) 12, 67));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      d.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded, decrypted and read as UTF-8. Padding or key errors leave as
      // the declared checked exceptions.
      decrypted[k] = new String(d.doFinal(Base64.getDecoder().decode(encrypted[k])), StandardCharsets.UTF_8);
    }

    return decrypted[k];
  }

  // Bootstrap method: links a call site to a(int, long).
  private static Object c(MethodHandles.Lookup l, String name,
                          MethodType m) {
    try {
      // The lookup finds the target by name and descriptor, and asType adapts it to the requested
      // site type m. Nothing here ever changes the target of the returned MutableCallSite.
      return new MutableCallSite(l.findStatic(
          DatabaseConnectionPool.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(
              DescriptorStringDecoder.decode("\u04dc\u04fe\u0500\u04e0\u0504\u0523\u051b\u0531\u051d\u04ec\u052a\u0520\u052e\u0528\u04f1\u0516\u0538\u0537\u052f\u0535\u052f\u0504",
                  (byte) 85, 67), DatabaseConnectionPool.class.getClassLoader()))
          .asType(m));
    } catch (Exception ex) {
      // The bootstrap's name argument is used only here, in this diagnostic message, together with
      // the requested type.
      throw new RuntimeException(MaskedStringDecoder.reveal("\u018c\u0199\u0198\u015b\u019b\u0197\u0192\u019b\u01a6\u0195\u0162\u0195\u01a3\u01aa\u01a0\u019a\u01a8\u01ae\u016a\u04f4\u04ef\u0503\u0502\u0509\u0507\u04fb\u04fe\u0508\u0505\u050d\u04da\u0504\u0183",
          (byte) 85, 65)
          + name + HiddenStringDecoder.decode("\u054b", (byte) 85, 69) + m.toString(), ex);
    }
  }

  /**
   * The cast to E is erased, so any Throwable, checked or not, propagates unchanged. The
   * RuntimeException return type only lets callers write throw throwException(z); the method never
   * returns.
   */
  private static <E extends Throwable> RuntimeException throwException(Throwable ex) throws E {
    throw (E) ex;
  }

  private static String closeErrorMessage(int k, long s) {
    // Slot 0 caches the close message call site, slot 1 the bootstrap handle and slot 2 the
    // connect message call site.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteLinkage
            .keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError le) {
        // Caching the error means every later call rethrows the same LinkageError instead of
        // linking again.
        cell = CallSiteLinkage.keep(0, null, le);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String type, which siteType supplies and site()
      // has already checked.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(k, s);
    } catch (Throwable err) {
      // Rethrows whatever a() threw, including its checked crypto exceptions, without declaring
      // them.
      throw CallSiteLinkage.pass(err);
    }
  }

  /**
   * Resolves c with the bootstrap shape. A ReflectiveOperationException is converted to a
   * LinkageError so it fits the cache.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteLinkage
            .keep(1, MethodHandles.lookup().findStatic(
                DatabaseConnectionPool.class, "c",
                bootstrapType()), null);
      } catch (ReflectiveOperationException re) {
        cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(re));
      } catch (LinkageError le) {
        cell = CallSiteLinkage.keep(1, null, le);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Matches the parameters of c: Lookup, String and MethodType, returning Object.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[]{
        MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  /**
   * Shape of a(int, long); both message sites are linked to this type.
   */
  private static MethodType siteType() {
    return MethodType.methodType(String.class, new Class<?>[]{
        int.class, long.class});
  }

  /**
   * Works like closeErrorMessage but uses slot 2, so each message site is linked on its own while
   * both share the bootstrap handle in slot 1.
   */
  private static String connectErrorMessage(int k, long s) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteLinkage
            .keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError le) {
        cell = CallSiteLinkage.keep(2, null, le);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(k, s);
    } catch (Throwable err) {
      throw CallSiteLinkage.pass(err);
    }
  }

  // Holds a linked call site or method handle, or the error raised while linking it.
  private static final class CallSiteLinkage {

    /**
     * A null slot means it has not been linked yet.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

    /**
     * Callers set either value or error, passing null for the other.
     */
    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int ix, Object value, LinkageError error) {
      // compareAndSet lets the first writer win; a thread that loses the race gets the stored
      // winner, so all threads share one linked object.
      cells.compareAndSet(ix, null, new CallSiteLinkage(value, error));
      return cells.get(ix);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The args are the lookup, the name and the expected type, so args[2] is the type the target
     * must have.
     */
    static Object site(MethodHandle boot, Object... args) {
      try {
        Object out = boot.invokeWithArguments(args);

        if (!(out instanceof CallSite))
          throw new ClassCastException();

        // The target type must equal the requested type exactly.
        if (!((CallSite) out).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();

        return out;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle boot, Object... args) {
      try {
        // The bootstrap must take at least two parameters, the first being a Lookup.
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();

        // The identity handle typed to the class in args[2] casts the bootstrap result, which
        // fails if the result is not an instance of that class.
        return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException re) {
      // A cause that is already a LinkageError is returned as is.
      if (re.getCause() instanceof LinkageError)
        return (LinkageError) re.getCause();
      // Starts from a general error, then picks the subtype that matches the reflective exception.
      LinkageError le = new IncompatibleClassChangeError(re.getMessage());
      if (re instanceof IllegalAccessException)
        le = new IllegalAccessError(re.getMessage());
      if (re instanceof NoSuchMethodException)
        le = new NoSuchMethodError(re.getMessage());
      if (re instanceof NoSuchFieldException)
        le = new NoSuchFieldError(re.getMessage());
      // The cause is the reflective exception's own cause if it has one, or else the exception
      // itself.
      le.initCause(re.getCause() == null ? re : re.getCause());
      return le;
    }

    /**
     * Same unchecked rethrow as throwException, used by the message lookups.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

}
