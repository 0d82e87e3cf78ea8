/*
 * Offers static zip4j archive helpers plus zlib inflate and deflate, and draws their error
 * messages from an encrypted string table. The static block sets the numeric fields, allocates
 * both string arrays and fills the table through initStrings before any helper can run. When a
 * helper needs a message, a decryptSite method links a MutableCallSite once through
 * bootstrapCallSite, keeps it in a CallSiteCache cell and invokes it with an int index and a long
 * key. Method a then DES-decrypts the Base64 entry and caches the plain text per index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;

public class ArchiveUtils {

  /**
   * Combined with saltBits by XOR to form the key passed for the zipFiles message.
   */
  private static long keyBits;
  /**
   * Set inside initStrings rather than in the static block, so it is assigned only once that
   * method runs.
   */
  private static long cipherKey;
  private static long flagA;
  /**
   * Sizes decryptedStrings, which method a indexes by the same int it uses for encryptedStrings.
   */
  private static int stringCount;
  private static int indexOne;
  /**
   * Sizes encryptedStrings; initStrings writes indices 0 to 2, so this must be at least 3.
   */
  private static int tableSize;
  private static int flagD;
  private static long flagC;
  private static String[] decryptedStrings;
  private static long flagB;
  private static String[] encryptedStrings;

  /**
   * Evaluates to 0: rotating zero by any distance gives zero, and the right-hand mask ORs
   * 0x7FFFFFFF with 0x80000000, which keeps all 32 bits.
   */
  private static int shiftMask =
      (0 >>> 1 | 0 << ((Integer.SIZE - 1) - 0)) & (((1 << (Integer.SIZE - 1)) - 1) | (1 << (Integer.SIZE - 1)));

  private static long saltBits = Long.reverse(8493775816225251253L);

  private static int flagMask;

  static {
    keyBits = Long.reverse(-4323455642275676160L);
    indexOne = Integer.reverse(-2147483648);
    flagA = Long.reverse(8493775816225251253L);
    flagC = Long.reverse(-4323455642275676160L);
    flagD = Integer.reverse(1073741824);
    // Evaluates to -1: the shift distances are taken mod 32, so -1 >>> 22 sets bits 0 to 9 and -1
    // << 9 sets bits 9 to 31, and together they cover every bit; flagD & flagMask therefore equals
    // flagD.
    flagMask =
        (-1 >>> 86 | -1 << ((Integer.SIZE - 1) - 86)) & (((1 << (Integer.SIZE - 1)) - 1) | (1 << (Integer.SIZE - 1)));
    flagB = Long.reverse(-5629512615208624203L);
    stringCount = Integer.reverse(-1073741824);
    tableSize = Integer.reverse(-1073741824);
    // Both arrays must exist before initStrings, which writes into encryptedStrings.
    decryptedStrings = new String[stringCount];
    encryptedStrings = new String[tableSize];
    initStrings();
  }

  public static byte[] inflate(byte[] bytes) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InflaterOutputStream s = new InflaterOutputStream(out)) {
        s.write(bytes);
        // The stream is closed before toByteArray is read, so all inflated output has reached the
        // buffer; malformed zlib input raises a ZipException, which is caught below as an
        // IOException.
        s.flush();
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(decryptSite0(flagD & flagMask, flagB), e);
    }
  }

  public static byte[] deflate(byte[] bytes) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (DeflaterOutputStream s = new DeflaterOutputStream(out)) {
        // Closing the stream finishes the deflater and writes the zlib trailer, so the buffer is
        // read only after the try block; empty input still yields a valid stream.
        s.write(bytes);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(decryptSite1(indexOne, flagA ^ flagC), e);
    }
  }

  // Bootstrap for the string call sites: binds them to the static method "a" below.
  private static Object bootstrapCallSite(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
    try {
      MethodHandle methodHandle =
          caller.findStatic(
              ArchiveUtils.class,
              new String(new byte[] {97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  DescriptorStrings.decode("", (byte) 104, 69),
                  ArchiveUtils.class.getClassLoader()));
      // asType adapts the found handle to the type the call site asks for, and a mismatch surfaces
      // as an exception that is wrapped with the site name and type.
      return new MutableCallSite(methodHandle.asType(invokedType));
    } catch (Exception e) {
      throw new RuntimeException(
          DebugTextDecoder.decode("", (byte) 104, 70)
              + invokedName
              + StringDecoder06.decode("", (byte) 104, 68)
              + invokedType.toString(),
          e);
    }
  }

  // Decrypts and caches one entry of the string table; the name is looked up by the bootstrap method.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // The same constant is XORed into the key inside initStrings as well.
    long key0 = key ^ 0x23L ^ 0x3d210a9755bef298L;
    // A null slot means the entry is not yet decrypted; two threads racing here both decrypt and
    // store the same text.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        secretKeyFactory =
            SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoder06.decodeString("", (byte) 4, 65));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key0 >>> 56);
      for (int i = 1; i < 8; i++) {
        // Takes the long's bytes most significant first: for 0x0102030405060708 the array becomes
        // {1, 2, 3, 4, 5, 6, 7, 8}.
        keyBytes[i] = (byte) (key0 << i * 8 >>> 56);
      }
      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
      // The IV is eight zero bytes, so the same key and entry always give the same text.
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      decryptedStrings[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
              StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * Lombok's SneakyThrows lets zip4j's checked exceptions escape without a throws clause.
   */
  @SneakyThrows
  public static void extractArchive(File archive, File directory) {
    // Try-with-resources closes the ZipFile even when extraction fails.
    try (ZipFile zipFile = new ZipFile(archive)) {
      zipFile.extractAll(directory.toString());
    }
  }

  @SneakyThrows
  public static void addToArchive(File src, File zipFile) {
    try (ZipFile zip = new ZipFile(zipFile)) {
      // Directories go through addFolder and plain files through addFile, since zip4j handles the
      // two differently.
      if (src.isDirectory()) {
        zip.addFolder(src);
      } else {
        zip.addFile(src);
      }
    }
  }

  @SneakyThrows
  public static void zipFiles(List<File> files, File toFile) {
    // An empty list is rejected before any ZipFile is opened, so no archive is touched.
    if (files.isEmpty()) {
      throw new IllegalArgumentException(decryptSite2(shiftMask, saltBits ^ keyBits));
    }

    try (ZipFile zip = new ZipFile(toFile)) {
      for (File file : files) {
        if (file.isDirectory()) {
          zip.addFolder(file);
        } else {
          zip.addFile(file);
        }
      }
    }
  }

  // Fills the table of encrypted strings.
  private static void initStrings() {
    try {
      cipherKey = -5910103790724318290L;
      long key = cipherKey ^ 0x3d210a9755bef298L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

      // The loop body runs only with i equal to 0, so only case 0 assigns entries.
      for (int i = 0; i < 1; i++) {
        switch (i) {
          case 0:
            {
              encryptedStrings[0] = ErrorStringDecoder.decode("", (byte) 69, 68);
              encryptedStrings[1] = DebugTextDecoder.decode("", (byte) 69, 70);
              encryptedStrings[2] = ActionStrings.decode("", (byte) 69, 70);
              break;
            }
          case 1:
            {
              encryptedStrings[0] = DetailMessageDecoder.decode("", (byte) 69, 68);
              encryptedStrings[1] = FieldNameStrings.decode("", (byte) 69, 68);
              encryptedStrings[2] = BootstrapErrorSuffix.decode("", (byte) 69, 65);
              break;
            }
          case 2:
            {
              encryptedStrings[0] = StringDecoder14.decode("", (byte) 69, 69);
              break;
            }
          case 4:
            {
              encryptedStrings[0] = ConfigStringDecoder.decode("", (byte) 69, 66);
              break;
            }
        }
      }
    } catch (Throwable $ex) {
      // Passes the throwable on unchanged, so checked failures leave the static initializer
      // without being wrapped.
      throw rethrow($ex);
    }
  }

  /**
   * T is inferred as RuntimeException at the call, so a checked throwable is thrown without a
   * declaration; the return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
    throw (T) x;
  }

  private static String decryptSite0(int arg0, long arg1) {
    // Cell 0 holds this site; cell 1 holds the shared bootstrap handle, and cells 2 and 3 hold the
    // other two sites.
    CallSiteCache cached = CallSiteCache.cells.get(0);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                0,
                CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    decryptType()),
                null);
      } catch (LinkageError error) {
        // A linkage failure is stored in the cell, so every later call rethrows the same error
        // instead of linking again.
        cached = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, so the cast to String is part of the
      // call's signature.
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // One handle is shared by all three decryptSite methods and looked up only once.
    CallSiteCache cached = CallSiteCache.cells.get(1);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(ArchiveUtils.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are turned into the matching LinkageError so the cell can store them
        // like other linkage errors.
        cached = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(1, null, error);
      }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, args);
  }

  private static MethodType decryptType() {
    Class<?>[] args = new Class<?>[] {int.class, long.class};
    return MethodType.methodType(String.class, args);
  }

  private static String decryptSite1(int arg0, long arg1) {
    CallSiteCache cached = CallSiteCache.cells.get(2);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                2,
                CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    decryptType()),
                null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decryptSite2(int arg0, long arg1) {
    CallSiteCache cached = CallSiteCache.cells.get(3);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                3,
                CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    decryptType()),
                null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  // Lazily linked call sites and method handles, one cell per site.
  private static final class CallSiteCache {

    /**
     * Four slots: index 1 holds the bootstrap handle and indices 0, 2 and 3 each hold one
     * decryptSite call site.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

    final Object value;

    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps whichever entry was stored first, and returning the cell's contents
     * makes racing callers all use that same entry.
     */
    static CallSiteCache keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteCache(value, error));
      return cells.get(index);
    }

    /**
     * An entry holds either a value or an error; a stored error is thrown again on every access.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (value instanceof CallSite) {
          CallSite site = (CallSite) value;
          // args[2] is the MethodType requested by the decryptSite caller, and a site whose target
          // differs is rejected.
          if (!site.getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }

          return value;
        } else {
          throw new ClassCastException();
        }
      } catch (Error error) {
        // Errors such as the WrongMethodTypeException pass through as they are, while any other
        // throwable is wrapped in a BootstrapMethodError.
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {

          Object value = bootstrap.invokeWithArguments(args);
          return MethodHandles.identity((Class<?>) args[2]).invoke(value);
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // An existing LinkageError cause is returned directly, without a new wrapper.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      // Defaults to IncompatibleClassChangeError, then picks the more specific error for access,
      // method and field failures.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());

      // The cause becomes the original's cause when there is one, and otherwise the exception
      // itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
