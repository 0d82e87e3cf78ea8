/*
 * Provides static helpers for creating, copying, deleting, listing, hashing and Base64-reading
 * files and for extracting classpath resources, built on java.io and java.nio.file. Some helpers
 * get their literal strings (split pattern, separator, error text, charset name) from private
 * accessors. Each accessor resolves a CallSite through the bootstrap c and invokes it with a table
 * index and a long mask. The decryptor a turns the Base64 and DES entry in encryptedStrings at
 * that index into text and caches it in decryptedStrings. The static initializer must size both
 * tables and fill encryptedStrings before any of those helpers run.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Cleanup;

public class FileOps {

  /**
   * Splits the name with the pattern from splitName (index 1). If that gives more than one part,
   * the parts are rejoined without the last one, using the separator from joinName (index 2). For
   * example, parts {"a","b","c"} become "a" + separator + "b". A name with no match gives one part
   * (splitPartCount is 1) and is returned unchanged.
   */
  public static String fileBaseName(File file) {
    String fileFull = file.getName();
    String[] parts = fileFull.split(FileOps.splitName(FileOps.splitLimit, FileOps.keyMaskHigh^FileOps.keyMaskD));
    return parts.length == FileOps.splitPartCount ? fileFull : String.join(FileOps.joinName(FileOps.maxSplitIndex, FileOps.keyMaskE^FileOps.keyMaskMid), Arrays.copyOfRange(parts, FileOps.splitStartIndex, parts.length - FileOps.trimEndCount));
  }

  /**
   * The caller owns and must close the stream. BufferedInputStream rejects a bufferSize of zero or
   * less with IllegalArgumentException.
   */
  @CheckReturnValue
  public static BufferedInputStream openBufferedInputStreamSized(File file, final int bufferSize, OpenOption... options) throws IOException {
    return new BufferedInputStream(Files.newInputStream(file.toPath(), options), bufferSize);
  }

  /**
   * With no options, Files.newOutputStream creates the file or truncates an existing one. The
   * caller must close the stream.
   */
  @CheckReturnValue
  public static BufferedOutputStream openBufferedOutputStreamSized(File file, final int bufferSize, OpenOption... options) throws IOException {
    return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
  }

  /**
   * Streams the whole file through messageDigest and returns whatever StreamUtils.digestHex
   * produces. The digest's state is changed by the call.
   */
  public static String digestFile(File file, MessageDigest messageDigest) throws IOException {
    // Lombok's @Cleanup closes the stream when the method exits, including when it exits by
    // exception.
    @Cleanup BufferedInputStream inputStream = openBufferedInputStream(file);
    return StreamUtils.digestHex(inputStream, messageDigest);
  }

  /**
   * Uses BufferedOutputStream's default buffer size. With no options an existing file is
   * truncated.
   */
  @CheckReturnValue
  public static BufferedOutputStream openBufferedOutputStream(File file, OpenOption... options) throws IOException {
    return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
  }

  /**
   * Returns only regular entries, never directories, collected depth first. A path that is missing
   * or is not a directory yields an empty list rather than an error.
   */
  public static List<Path> listFilesRecursive(File directory) {
    List<Path> files = new ArrayList<>();
    if (!directory.exists() || !directory.isDirectory()) {
      return files;
    }

    // listFiles returns null on an I/O error, and that directory is then treated as empty.
    final File[] children = directory.listFiles();
    if (children != null) {
      for (final File child : children) {
        if (child.isDirectory()) {
          files.addAll(listFilesRecursive(child));
        } else {
          files.add(child.toPath());
        }
      }
    }
    return files;
  }

  /**
   * Returns true once at least period milliseconds have passed since the file's creation time. A
   * period of zero or less is therefore true for any file whose creation time is not in the
   * future.
   */
  public static boolean isCreatedBefore(File file, long period) throws IOException {
    Path path = file.toPath();
    // The LinkOption array has zero elements, so symbolic links are followed and the target's
    // attributes are read.
    BasicFileAttributes fileAttributes = Files.readAttributes(path, BasicFileAttributes.class, new LinkOption[FileOps.linkOptionCount]);
    FileTime creationTime = fileAttributes.creationTime();
    long creationMillis = creationTime.toMillis();
    // Both branches reduce to constants: trueFlagValue 1 gives true and falseFlagBit 0 gives
    // false.
    return System.currentTimeMillis() - creationMillis >= period ? (FileOps.trueFlagValue & 1) != 0 : (FileOps.falseFlagBit & 1) != 0;
  }

  /**
   * Returns false only when the destination cannot be created. A missing resource throws instead,
   * and copy errors propagate as IOException.
   */
  public static boolean extractResource(String name, File destination) throws IOException {
    @Cleanup InputStream inputStream = StreamUtils.openResource(name);
    if (inputStream == null) {
      // The message is the text from missingResource (index 3) followed by the resource name.
      throw new IOException(FileOps.missingResource(FileOps.maskInt, FileOps.keyMaskB^FileOps.keyMaskC) + name);
    }

    // ensureFile accepts an existing destination, which copyStreamToFile then truncates and
    // overwrites.
    if (!ensureFile(destination)) {
      return (FileOps.falseBit & 1) != 0;
    }

    copyStreamToFile(inputStream, destination);
    return (FileOps.trueBit & 1) != 0;
  }

  /**
   * The file is opened with default options, so prior content is replaced. The input stream is
   * left open for the caller to close.
   */
  public static void copyStreamToFile(InputStream inputStream, File file) throws IOException {
    @Cleanup BufferedOutputStream bos = openBufferedOutputStream(file);
    StreamUtils.copyStream(inputStream, bos);
  }

  /**
   * falseResultValue is 0, so overwrite is false. An existing file counts as success and is left
   * untouched; otherwise its missing parents and the file itself are created.
   */
  public static boolean ensureFile(File file) throws IOException {
    return createFileWithParents(file, FileOps.falseResultValue != 0);
  }

  /**
   * Children are deleted first so that each directory is empty before its own delete. Child
   * results are ignored, so the return value reflects only the top-level delete.
   */
  public static boolean deleteRecursively(File file) {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        for (File f : files) {
          deleteRecursively(f);
        }
      }
    }
    return file.delete();
  }

  /**
   * Returns true without touching the file when overwrite is false and the file exists. Otherwise
   * any absent parents are created first, and the result is that of createNewFile, which returns
   * false when the file already exists.
   */
  public static boolean createFileWithParents(File file, boolean overwrite) throws IOException {
    if (!overwrite && file.exists()) {
      return FileOps.trueResultValue != 0;
    }
    File parentDir = file.getParentFile();
    if (parentDir != null && !parentDir.exists()) {
      if (!parentDir.mkdirs()) {
        // zeroFlagValue is 0, so a failed mkdirs yields false.
        return FileOps.zeroFlagValue != 0;
      }
    }
    return file.createNewFile();
  }

  // Bootstrap for the string call sites; looked up by the name "c" in bootstrapHandle.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Finds a static method of FileOps whose name comes from a byte array and whose type
      // descriptor comes from ChunkStringDecoder.D, parsed with this class's loader.
      var m = lookup.findStatic(FileOps.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChunkStringDecoder.D("\u0461\u0483\u0485\u0465\u0489\u04a8\u04a0\u04b6\u04a2\u0471\u04af\u04a5\u04b3\u04ad\u0476\u049b\u04bd\u04bc\u04b4\u04ba\u04b4\u0489", (byte)44, 68), FileOps.class.getClassLoader()));
      // asType adapts the found method to the type the call site asks for. A MutableCallSite
      // allows its target to be replaced later.
      return new MutableCallSite(m.asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure becomes an unchecked exception whose message includes the
      // requested name and type.
      throw new RuntimeException(CaptionText.D("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u0812\u07e1\u07f6\u0810\u0817\u0810\u0807\u0807\u07ef\u07e8\u080c\u081a\u0814\u0813\u0494", (byte)44, 68) + name + FooterText.C("\u0473", (byte)44, 67) + type.toString(), e);
    }
  }

  /**
   * Numbers start at nextFileNumber (0) and count up, and files are placed in dir's parent, not in
   * dir. For example, "log-%d.txt" with log-0.txt and log-1.txt present returns log-2.txt. The
   * returned file is not created. If dir has no parent, the name is resolved against the current
   * directory.
   */
  public static File nextAvailableFile(File dir, String formattedName) {
    int count = FileOps.nextFileNumber;
    File parent = dir.getParentFile();
    File file;
    do {
      file = new File(parent, String.format(formattedName, new Object[] { (count++) }));
    } while (file.exists());
    return file;
  }

  /**
   * Takes the path of the class's code-source location and percent-decodes it with the charset
   * named by decodeUrl (index 0), so an escape such as %20 becomes a space.
   */
  public static File getCodeSourceFile(Class<?> clazz) {
    try {
      String url = URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(), FileOps.decodeUrl(FileOps.siteKeyInt, FileOps.keyMaskLow));
      return new File(url);
    } catch (UnsupportedEncodingException e) {
      // UnsupportedEncodingException is the only checked exception here and is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns false only when dest cannot be created. Read and write errors propagate as
   * IOException.
   */
  public static boolean copyFile(File src, File dest) throws IOException {
    if (!ensureFile(dest)) {
      return FileOps.copyFailedValue != 0;
    }
    @Cleanup InputStream inputStream = openBufferedInputStream(src);
    // Default open options truncate dest, so no tail of a longer old file remains.
    @Cleanup OutputStream outputStream = openBufferedOutputStream(dest);
    StreamUtils.copyStream(inputStream, outputStream);
    return (FileOps.copyResultBit & 1) != 0;
  }

  /**
   * Reads the whole file into memory. Base64 output is ASCII, so converting it with the default
   * charset gives the same text.
   */
  public static String readFileBase64(File file) throws IOException {
    @Cleanup InputStream inputStream = openBufferedInputStream(file);
    byte[] bytes = StreamUtils.readAllBytes(inputStream);
    return new String(Base64.getEncoder().encode(bytes));
  }

  /**
   * Casting to the inferred unchecked type lets a checked throwable escape without being declared.
   * The method never returns normally.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Slot 0 of CallSiteCache.cells holds this accessor's resolved site, or the LinkageError from
   * resolving it. A stored error is rethrown on every later call.
   */
  private static String splitName(int a, long b) {
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs exactly (int, long) String, which decryptType declares; the caller
      // passes an int index and a long mask.
      return (String)((CallSite)cache.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      // pass rethrows the throwable unchanged, checked or not.
      throw CallSiteCache.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 1 caches the handle to the bootstrap c so that it is looked up only once. A lookup
   * failure is stored as a LinkageError and rethrown by get().
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(FileOps.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflection failures are mapped to their LinkageError counterparts so that only one error
        // type needs to be cached.
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(1, null, e);
      }
    }
    return (MethodHandle)cache.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  /**
   * Type of every string accessor's call site, matching the (int id, long mask) arguments passed
   * to invokeExact.
   */
  private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }

  /**
   * Same scheme as splitName but uses slot 2, and its caller passes index 2.
   */
  private static String joinName(int a, long b) {
    CallSiteCache cache = CallSiteCache.cells.get(2);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(2, null, e);
      }
    }
    try {
      return (String)((CallSite)cache.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw CallSiteCache.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses slot 3; the caller passes index 3.
   */
  private static String missingResource(int a, long b) {
    CallSiteCache cache = CallSiteCache.cells.get(3);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(3, null, e);
      }
    }
    try {
      return (String)((CallSite)cache.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw CallSiteCache.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses slot 4; the caller passes index 0.
   */
  private static String decodeUrl(int a, long b) {
    CallSiteCache cache = CallSiteCache.cells.get(4);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(4, null, e);
      }
    }
    try {
      return (String)((CallSite)cache.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw CallSiteCache.<RuntimeException>pass(t);
    }
  }

  /**
   * Used as decodeUrl's mask; a combines the mask with 0x2f and desKey to form the key.
   */
  private static long keyMaskLow = Long.reverse(-420007899577059365L);

  /**
   * Holds a lazily resolved value, or the LinkageError that resolving it produced.
   */
  private static final class CallSiteCache {

    /**
     * One cell per accessor: 0 splitName, 1 bootstrap handle, 2 joinName, 3 missingResource, 4
     * decodeUrl.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

    final Object value;

    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first entry for an index stick. Racing threads all return the
     * stored entry, even when theirs was discarded.
     */
    static CallSiteCache keep(int index, Object value, LinkageError error) {
      FileOps.CallSiteCache entry = new FileOps.CallSiteCache(value, error);
      FileOps.CallSiteCache.cells.compareAndSet(index, (FileOps.CallSiteCache) null, entry);
      return (FileOps.CallSiteCache.cells.get(index));
    }

    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
     * equals that requested type. Errors pass through unchanged, and other throwables are wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        var maybeSite = bootstrap.invokeWithArguments(arguments);
        if (!(maybeSite instanceof CallSite))
          throw new ClassCastException();
        var site = (CallSite)maybeSite;
        if (!site.getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return maybeSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception type picks the error
     * subclass, with IncompatibleClassChangeError as the fallback, and the cause chain is kept.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError)
        return (LinkageError)error.getCause();
      var linkageError = (LinkageError)new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException)
        linkageError = (LinkageError)new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException)
        linkageError = (LinkageError)new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException)
        linkageError = (LinkageError)new NoSuchFieldError(error.getMessage());
      linkageError.initCause(error.getCause() == null ? error : error.getCause());
      return linkageError;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }

  /**
   * Table index used by fileBaseName's split pattern. Like every index passed to a, it must be
   * below decryptedCacheSize (4).
   */
  private static int splitLimit = 1;

  private static long keyMaskHigh = Long.reverse(-864691128455135232L);

  private static long keyMaskD = Long.reverse(1021143981181499355L);

  private static long keyMaskMid = Long.reverse(1021143981181499355L);

  private static int splitStartIndex = 0;

  private static int trimEndCount = 1;

  private static int zeroFlagValue = 0;

  private static int falseBit = 0;

  private static int trueFlagValue = 1;

  private static int splitPartCount = 1;

  private static int nextFileNumber = 0;

  private static int falseResultValue = 0;

  private static int falseFlagBit = 0;

  /**
   * Table index of the join separator.
   */
  private static int maxSplitIndex = 2;

  private static int trueResultValue = 1;

  /**
   * Mixed into every DES key: with keySeed in initStringTable and with the caller's mask and 0x2f
   * in a.
   */
  private static long desKey = 0x3c19ea042d860924L;

  private static long keySeed;

  private static long keyMaskB = Long.reverse(-864691128455135232L);

  private static int copyResultBit = 1;

  private static int copyFailedValue = 0;

  /**
   * Table index of the missing-resource message.
   */
  private static int maskInt = 3;

  private static int linkOptionCount = 0;

  private static long keyMaskC = Long.reverse(1021143981181499355L);

  /**
   * Cache of decrypted text, filled on first use of each index.
   */
  private static String[] decryptedStrings;

  /**
   * Base64 ciphertexts that a decrypts by index, filled by initStringTable.
   */
  private static String[] encryptedStrings;

  private static int trueBit = 1;

  private static int decryptedCacheSize = 4;

  private static int encryptedCacheSize = 4;

  private static long keyMaskE = Long.reverse(-864691128455135232L);

  /**
   * Table index of the charset name used by getCodeSourceFile.
   */
  private static int siteKeyInt = 0;

  static {
    // Field initializers above this block run first, so both sizes are already 4 here. The tables
    // must exist before initStringTable writes into them.
    decryptedStrings = new String[FileOps.decryptedCacheSize];
    encryptedStrings = new String[FileOps.encryptedCacheSize];
    initStringTable();
  }

  private static void initStringTable() {
    try {
      FileOps.keySeed = -2598687596227079056L;
      // Key bytes are taken most significant first. For example, a key of 0x0102030405060708 gives
      // bytes 01, 02 through 08.
      long key = FileOps.keySeed ^ FileOps.desKey;
      Cipher ciph = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
      SecretKeyFactory fac = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
      byte[] decodedKey = new byte[8];
      decodedKey[0] = (byte)(int)(key >>> 56);
      for (int i = 1; i < 8; i++)
        decodedKey[i] = (byte)(int)(key << i * 8 >>> 56);
      // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV of zeros.
      ciph.init(2, fac.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
      // With rounds at 1 the loop runs once, so case 0 supplies all four table entries.
      int rounds = 1;
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            FileOps.encryptedStrings[0] = EncodedTextP.B("\u01b1\u01bc\u01ad\u01da\u01b1\u01e5\u01bf\u01bc\u01b1\u01a3\u01e4\u01af", (byte)116, 66);
            FileOps.encryptedStrings[1] = ErrorText.F("\u0588\u0561\u05a8\u0569\u057b\u0598\u05a1\u058f\u0581\u0587\u057f\u0578", (byte)116, 70);
            FileOps.encryptedStrings[2] = ErrorTextTable.A("\u01b6\u01bb\u01dc\u01c3\u01e0\u01e3\u01b2\u01df\u01a3\u01b7\u01a1\u01af", (byte)116, 65);
            FileOps.encryptedStrings[3] = EncodedTextN.B("\u01ad\u01b0\u01dc\u019b\u01d4\u01c6\u01dc\u01e2\u01dc\u01de\u01bb\u01b4\u01ba\u01a4\u01bd\u01ae\u01a2\u01e1\u01e6\u01c7\u01e4\u01e8\u01c7\u01df\u01e7\u01e9\u01c5\u01f2\u01d8\u01ee\u01bc\u01d2\u01ba\u01bf\u01d3\u01c0\u01f3\u01c2\u0202\u01c6\u01e8\u01bf\u0208\u01bd\u01cb\u020a\u01da\u0200\u0204\u01e3\u01ce\u01cb\u01e7\u020b\u01ff\u01f8\u01f6\u01e4\u021b\u01d4\u01f0\u0207\u020e\u01ed", (byte)116, 66);
            break;
          case 1:
            FileOps.encryptedStrings[0] = ProtocolStrings.A("\u01d5\u01a9\u019b\u019e\u01a0\u01c4\u01c5\u01c0\u01e9\u01e2\u01be\u01af", (byte)116, 65);
            FileOps.encryptedStrings[1] = StringDecoderAlpha.E("\u05a6\u057b\u05a0\u0579\u0587\u0589\u05a5\u0586\u05a8\u0581\u05b1\u0578", (byte)116, 69);
            FileOps.encryptedStrings[2] = TextDecoder.F("\u0584\u0575\u059b\u059e\u05ad\u058c\u05b0\u0586\u05aa\u059b\u056a\u0578", (byte)116, 70);
            FileOps.encryptedStrings[3] = StringDecoderC2.C("\u0557\u055a\u0586\u0545\u057e\u0570\u0586\u058c\u0586\u0588\u0565\u055e\u0564\u054e\u0567\u0558\u054c\u058b\u0590\u0571\u058e\u0592\u0571\u0589\u0591\u0593\u056f\u059c\u0582\u0598\u0566\u057c\u0564\u0569\u057d\u056a\u059d\u056c\u05ac\u0570\u0592\u0569\u05b2\u0567\u0575\u05b4\u0584\u05aa\u05ae\u058d\u0578\u0575\u0591\u05b3\u05ae\u059d\u05aa\u05ae\u0583\u05bb\u05a2\u05a5\u059a\u05a8\u058a\u05c4\u05ac\u05c3\u05b8\u05b8\u0588\u058b\u05c5\u05c2\u058b\u0599", (byte)116, 67);
            break;
          case 2:
            FileOps.encryptedStrings[0] = BlockStringDecoder.B("\u01b5\u0198\u0198\u01bd\u01b1\u01c3\u01d9\u01c7\u01df\u01c3\u01a4\u01ba\u01b9\u01c8\u01ec\u01e9\u01a8\u01de\u01ca\u01eb\u01df\u01b5\u01ec\u01c6\u01d2\u01e5\u01b4\u01e6\u01d2\u01d9\u01d0\u01b5", (byte)116, 66);
            break;
          case 4:
            FileOps.encryptedStrings[0] = LookupStrings.E("\u058a\u05a7\u0588\u05a5\u0587\u057c\u05a4\u0583\u05a0\u0568\u05a3\u05b5\u05a7\u05a0\u0590\u05a8\u05ab\u0570\u05ba\u058c\u059b\u0586\u0583\u0584", (byte)116, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      // Crypto setup failures escape the static initializer unchecked, so the class fails to
      // initialize.
      throw sneakyThrow(t);
    }
  }

  // Decrypts and caches a string table entry; looked up by the name "a" from the bootstrap method c.
  private static String a(int id, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key depends on the mask, but it is used only when the entry is not cached. After the
    // first call, the cached text is returned whatever mask is passed. An id outside 0–3 throws
    // ArrayIndexOutOfBoundsException.
    long key = mask ^ 0x2fL ^ FileOps.desKey;
    // There is no lock, so two threads may both decrypt the same id. Decryption gives the same
    // text either time, so the race only repeats work.
    if (FileOps.decryptedStrings[id] == null) {
      Cipher ciph;
      SecretKeyFactory fac;
      try {
        ciph = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
        fac = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(FooterText.A("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u0466\u0435\u044a\u0464\u046b\u0464\u045b\u045b\u0443\u043c\u0460\u046e\u0468\u0467", (byte)7, 65));
      }
      byte[] decodedKey = new byte[8];
      decodedKey[0] = (byte)(int)(key >>> 56L);
      for (int i = 1; i < 8; i++)
        decodedKey[i] = (byte)(int)(key << i * 8 >>> 56L);
      ciph.init(2, fac.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored entry, decrypts it, reads the bytes as UTF-8, and caches the
      // result for later calls.
      FileOps.decryptedStrings[id] = new String(ciph.doFinal(Base64.getDecoder().decode(FileOps.encryptedStrings[id])), StandardCharsets.UTF_8);
    }
    return FileOps.decryptedStrings[id];
  }

  /**
   * Uses BufferedInputStream's default buffer size and is the opener behind digestFile, copyFile
   * and readFileBase64. The caller must close the stream.
   */
  @CheckReturnValue
  public static BufferedInputStream openBufferedInputStream(File file, OpenOption... options) throws IOException {
    return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
  }
}
