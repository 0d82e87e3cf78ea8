/*
 * Packs files into zip archives through the bundled zip4j ZipFile, deflates byte arrays, and
 * decrypts indexed Base64 entries into a cache. Error messages come from call sites that are bound
 * at run time to a static method of ArchiveHelper2. Linkage builds each call site or handle once
 * per slot and shares it, and it caches any link failure too. The static initializer has to run
 * first, because it sizes the string arrays that decryptString indexes.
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
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;

public class ArchiveHelper3 {

  private static final long KEY_MASK = 0x5bd3cfb88a3f2e1L;
  private static final long KEY_SALT = 0x3bL;
  private static int spareIndex;
  private static long spareKeyA;
  private static String[] decryptedCache;
  private static int deflateErrorMask;
  private static int listErrorIndex;
  private static long deflateErrorKey;
  private static String[] encryptedStrings;
  private static long spareKey;
  private static int stringCount;
  private static long listErrorKeyB;
  private static int encryptedCount;
  private static long spareKeyB;
  private static int deflateErrorIndex;
  private static long listErrorKeyA;

  @SneakyThrows
  public static void addToArchive(File source, File archive) {
    // Try-with-resources closes the ZipFile even when adding fails, and @SneakyThrows lets its
    // checked exceptions escape without a throws clause.
    try (ZipFile zipFile = new ZipFile(archive)) {
      // A directory is added with its contents through addFolder, and anything else goes to
      // addFile, including a path that does not exist.
      if (source.isDirectory()) {
        zipFile.addFolder(source);
      } else {
        zipFile.addFile(source);
      }
    }
  }

  private static String decryptString(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's key is mixed by XOR with both class constants before any bytes are taken from
    // it.
    key = key ^ KEY_SALT ^ KEY_MASK;
    // Once an entry is cached, later calls with that id skip decryption and return it, whatever
    // key they pass.
    if (ArchiveHelper2.decryptedCache[id] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(Decoder12.decodeText("", (byte) 116, 66));
      }

      // Splits the 64-bit key into eight bytes, most significant first. For key
      // 0x0102030405060708, byte i is shifted up by i*8 bits and the top eight bits are taken,
      // giving 01, 02 ... 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);

      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }

      Key secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
      // Eight zero bytes serve as the IV, so every entry is decrypted with the same IV.
      AlgorithmParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, secretKey, ivSpec);
      // Entries are Base64 text whose decoded bytes are decrypted and read as UTF-8. A null entry
      // or bad padding throws here, and nothing is cached for that id.
      ArchiveHelper2.decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(ArchiveHelper2.encryptedStrings[id])), StandardCharsets.UTF_8);
    }

    return ArchiveHelper2.decryptedCache[id];
  }

  public static byte[] deflate(byte[] data) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Closing the deflater before reading the output finishes the compressed stream, so calling
      // toByteArray inside this block would return truncated data. Empty input still yields a
      // complete stream.
      try (DeflaterOutputStream deflater = new DeflaterOutputStream(output)) {
        deflater.write(data);
      }

      return output.toByteArray();
    } catch (IOException exception) {
      // The index is masked before the lookup, and the IOException is kept as the cause.
      throw new RuntimeException(linkedStringA(ArchiveHelper2.deflateErrorIndex & ArchiveHelper2.deflateErrorMask, ArchiveHelper2.deflateErrorKey), exception);
    }
  }

  @SneakyThrows
  public static void zipFiles(List<File> files, File archive) {
    // An empty list is rejected before the archive is opened, so no archive is created or touched.
    // A null list fails here with a NullPointerException.
    if (files.isEmpty()) {
      throw new IllegalArgumentException(linkedStringB(ArchiveHelper2.listErrorIndex, ArchiveHelper2.listErrorKeyA ^ ArchiveHelper2.listErrorKeyB));
    }
    try (ZipFile zipFile = new ZipFile(archive)) {
      zipFile.addFiles(files);
    }
  }

  /**
   * The signature matches bootstrapType. The static method it finds is adapted with asType to the
   * requested type, so a caller asking for (int, long)String gets a MutableCallSite whose target
   * has exactly that type.
   */
  private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ArchiveHelper2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeText("", (byte) 2, 65), ArchiveHelper2.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      // The message includes the requested name and type, so it shows which link failed.
      throw new RuntimeException(StringDecoder7.decodeText("", (byte) 2, 70) + name + CodeDecoder.decodeText("", (byte) 2, 66) + type.toString(), exception);
    }
  }

  private static String linkedStringA(int index, long key) {
    // Slot 0 holds this method's call site. The first caller builds it, and keep discards the
    // result of any builder that loses the race.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static types to match the site exactly: an int and a long argument,
      // and a String result through the cast.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // pass rethrows the original throwable without wrapping it, whether it is checked or not.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle that both string lookups share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ArchiveHelper2.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into the matching LinkageError so they can be cached like
        // other link errors.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringLookupType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String linkedStringB(int index, long key) {
    // This uses the same scheme as linkedStringA but its own slot 2, so the two sites link and
    // fail independently.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Lazily links and caches the dynamic call sites used for string lookups.
  private static final class Linkage {
    /**
     * Each slot holds one cached link: 0 and 2 for the two string sites, and 1 for the bootstrap
     * handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first Linkage stored in a slot. A thread that loses the race
      // reads back the winner's Linkage, so all callers share one result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are the lookup, the name and the type, in that order, and arguments[2] is the
     * type the resulting site must have.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A site whose target type differs from the requested one is rejected here, since
        // invokeExact would otherwise fail later.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as it is. Otherwise the error kind follows the exception
      // type: NoSuchMethodException becomes NoSuchMethodError, and any unlisted type becomes
      // IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the exception's own cause when there is one, and otherwise the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The unchecked cast lets a checked throwable escape undeclared. The RuntimeException return
     * type lets callers write throw pass(...), so the compiler sees that path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  static {
    // These lines fill the ArchiveHelper2 fields from bit-reversed constants. Each shift pair
    // rotates right by its count mod 32, so 173 rotates by 13 bits and 147 by 19.
    ArchiveHelper2.listErrorIndex = Integer.reverse(0);
    ArchiveHelper2.listErrorKeyA = Long.reverse(-2151433269520959998L);
    ArchiveHelper2.listErrorKeyB = Long.reverse(-2594073385365405696L);
    ArchiveHelper2.deflateErrorIndex = Integer.reverse(Integer.MIN_VALUE);
    ArchiveHelper2.deflateErrorMask = (-1 >>> 173 | -1 << ~173 + 1) & ~0;
    ArchiveHelper2.deflateErrorKey = Long.reverse(4477865381968410114L);
    ArchiveHelper2.spareIndex = Integer.reverse(1073741824);
    ArchiveHelper2.spareKeyA = Long.reverse(-2151433269520959998L);
    ArchiveHelper2.spareKeyB = Long.reverse(-2594073385365405696L);
    ArchiveHelper2.stringCount = (1572864 >>> 147 | 1572864 << ~147 + 1) & ~0;
    ArchiveHelper2.encryptedCount = Integer.reverse(-1073741824);
    // Both arrays are allocated here, before initStrings runs and before any decryptString call
    // indexes them by id.
    ArchiveHelper2.decryptedCache = new String[ArchiveHelper2.stringCount];
    ArchiveHelper2.encryptedStrings = new String[ArchiveHelper2.encryptedCount];
    ArchiveHelper2.initStrings();
  }

}
