/*
 * Removes tab-completion suggestions whose first word, lowercased, is in the blockedNames set. The
 * separator used to split suggestions comes from decryptCallSite, which lazily links a
 * MutableCallSite through a bootstrap handle and invokes the DES decryptor a with an index and a
 * key. The static block must run first: it sizes both string tables and calls initStrings to fill
 * the encrypted slot that a decodes. Linkage results and failures are cached in a two-slot atomic
 * array, so each is resolved once.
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class TabCompleteFilter implements PluginListener {

  private static int cacheSize;
  private static long keyMask;
  private static int falseFlag;
  private static long keySeed;
  private static String[] encryptedStrings;
  private static int firstIndex;
  private static String[] decryptedStrings;
  private static long cipherKey;
  private static int encryptedSize;
  /**
   * Integer.reverse(0) is 0; this is the table slot passed to decryptCallSite for the separator.
   */
  private static int separatorIndex = Integer.reverse(0);
  /**
   * Matched against a lowercased token, so entries must be lowercase to ever match.
   */
  private final Set<String> blockedNames;

  static {
    cipherKey = Long.reverse(-4695030202856954012L);
    keyMask = Long.reverse(-2161727821137838080L);
    firstIndex = Integer.reverse(0);
    // Zero shifted either way stays 0, so onTabComplete's falseFlag != 0 test is false.
    falseFlag = 0 >>> 14 | 0 << -14;
    // Shift distances are taken mod 32, giving 16 >>> 4 | 16 << 28, which is 1 | 0 = 1.
    cacheSize = 16 >>> 68 | 16 << ~68 + 1;
    // Likewise 2048 >>> 11 | 2048 << 21 is 1 | 0 = 1, and & ~0 leaves it unchanged.
    encryptedSize = (2048 >>> 171 | 2048 << -171) & ~0;
    decryptedStrings = new String[cacheSize];
    encryptedStrings = new String[encryptedSize];

    // Must follow the allocations above, because initStrings writes into encryptedStrings.
    initStrings();
  }

  // Decrypts the string at the given index once and caches it; the call site bootstrap finds this method by name
  private static String a(int index, long decryptedMethodName) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The two XORs turn the caller's key argument into the 64-bit value whose bytes form the DES
    // key.
    decryptedMethodName ^= (long) 0x47;
    decryptedMethodName ^= (long) 0x44071d2cf6403ee6L;

    // Decrypts only on first request for a slot; with both tables of length 1, any index but 0
    // throws ArrayIndexOutOfBoundsException.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(CipherErrorText.decode("", (byte) 114, 66));
      }
      byte[] keyData = new byte[8];

      // Big-endian split: shifting left by 8i then unsigned right by 56 isolates byte i, so
      // 0x0102030405060708L yields bytes 1 through 8.
      keyData[0] = (byte) ((long) decryptedMethodName >>> 56);
      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) ((long) decryptedMethodName << ((i * 8)) >>> 56);
      }

      DESKeySpec spec = new DESKeySpec(keyData);
      Key key2 = factory.generateSecret(spec);
      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, key2, ivSpec);
      // Entries are stored as Base64 text and decoded to raw ciphertext first.
      byte[] input = Base64.getDecoder().decode(TabCompleteFilter.encryptedStrings[index]);
      byte[] output = cipher.doFinal(input);
      TabCompleteFilter.decryptedStrings[index] = new String(output, StandardCharsets.UTF_8);
    }

    return decryptedStrings[index];
  }

  /**
   * LOW priority runs before NORMAL-priority listeners; cancelled events are skipped.
   */
  @EventHandler(
    priority = EventPriority.LOW,
    ignoreCancelled = true
  )
  public void onTabComplete(TabCompleteEvent event) {
    // Edits a copy and writes it back with setCompletions.
    List<String> complete = new ArrayList<>(event.getCompletions());
    complete.removeIf((Predicate<String>) suggestion -> {
      String cmd;
      // Called per suggestion; only the first call decrypts, later ones return the cached string
      // from a.
      String[] args = suggestion.split(decryptCallSite(separatorIndex, cipherKey ^ keyMask));
      if (args.length > 0) {
        cmd = args[firstIndex].toLowerCase(Locale.ENGLISH);
      } else {
        // No tokens means nothing to match, so the suggestion is kept.
        return falseFlag != 0;
      }
      // The fixed locale keeps lowercasing independent of the server's default locale.
      return blockedNames.contains(cmd);
    });
    event.setCompletions(complete);
  }

  // Fills the encrypted string table
  private static void initStrings() {
    try {
      keySeed = 2802610230610357117L;
      // Derived with the same constant and split into eight bytes the same way as in a.
      long decryptedMethodName = keySeed ^ 0x44071d2cf6403ee6L;

      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyData = new byte[8];

      keyData[0] = (byte) ((long) decryptedMethodName >>> 56);
      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) ((long) decryptedMethodName << ((i * 8)) >>> 56);
      }

      DESKeySpec spec = new DESKeySpec(keyData);
      Key key = factory.generateSecret(spec);

      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

      // With count 1 the loop runs once, for i = 0, filling encryptedStrings[0].
      int count = 1;

      int i = 0;

      while (i < count) {
        switch (i) {
          case 0:
            encryptedStrings[0] = CipherTextZero.decode("", (byte) 111, 68);
            break;
          case 1:
            encryptedStrings[0] = CipherTextOne.decode("", (byte) 111, 67);
            break;
          case 2:
            encryptedStrings[0] = CipherTextTwo.decode("", (byte) 111, 68);
            break;
          case 4:
            encryptedStrings[0] = CipherTextFour.decode("", (byte) 111, 65);
            break;
          default:
            break;
        }

        i += 1;
      }
    } catch (Throwable thrown) {
      // A non-Error failure escaping the static initializer surfaces as
      // ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }

  // Throws any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so checked exceptions escape undeclared;
    // the return type lets callers write throw rethrow(...).
    throw (T) thrown;
  }

  /**
   * Finds a static method of this class by a name and descriptor built from bytes, adapts it with
   * asType to the requested type and wraps it in a MutableCallSite; failures become a
   * RuntimeException naming the requested name and type.
   */
  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(
        TabCompleteFilter.class,
        new String(new byte[] {97}, StandardCharsets.UTF_8),
        MethodType.fromMethodDescriptorString(PipelineHelper.decode("", (byte) 108, 66), TabCompleteFilter.class.getClassLoader())
      ).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(LinkErrorText.decode("", (byte) 108, 70) + name + LinkTypeText.decode("", (byte) 108, 65) + type.toString(), e);
    }
  }

  private static String decryptCallSite(int index, long decryptedMethodName) {
    // Slot 0 caches the linked call site; keep's compareAndSet lets the first stored result win a
    // race, and a cached failure is rethrown by get on every later call.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which the String cast and primitive
      // arguments supply.
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, decryptedMethodName);
    } catch (Throwable cause) {
      throw CallSiteLinkage.pass(cause);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        // Reflective failures are mapped by failure to the matching LinkageError before caching.
        linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException cause) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(cause));
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Must match bootstrapCallSite's parameters and Object return, or the lookup fails.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, args);
  }

  /**
   * The (int, long)String type of a, which site requires the target to have.
   */
  private static MethodType decryptType() {
    Class<?>[] args = new Class<?>[] {int.class, long.class};
    return MethodType.methodType(String.class, args);
  }

  private static final class CallSiteLinkage {
    /**
     * Slot 0 holds the decrypt call site, slot 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Accepts the result only if it is a CallSite whose target type equals args[2]; Errors pass
     * through, anything else becomes BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      Object value;
      try {
        value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site = (CallSite) value;
        if (!site.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
      return value;
    }

    /**
     * Requires at least two bootstrap parameters with Lookup first, then casts the result to the
     * class in args[2] via identity; a failed cast ends as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> type = (Class<?>) args[2];
        Object value = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity(type).invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * An underlying LinkageError is returned as is; otherwise, e.g., a causeless
     * NoSuchMethodException becomes a NoSuchMethodError caused by it, with
     * IncompatibleClassChangeError as the default.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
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
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause;
    }
  }
}
