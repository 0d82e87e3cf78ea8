/*
 * Checks, downloads and stages a replacement file for the running component, and swaps it in when
 * the JVM shuts down. applyPendingFileAsync removes any stale pending file, downloads a new one
 * from the update info's URL, logs the time taken and the file's hash, and reports the outcome
 * through an optional callback. applyPendingFile only proceeds when a pending file exists and its
 * hash matches the expected hash, and then registers a shutdown hook that moves the file into the
 * config folder and deletes the current file. The shared running flag stops two downloads from
 * overlapping, and applyPendingFile refuses to act while one is in progress. Every message and
 * name literal is read from an encrypted table that the static initializer fills once; each
 * decryptSite method links to the decrypting method on first use and caches that link in an atomic
 * array.
 */
package com.prisarel.antibot;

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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;

/**
 * Lombok builds a constructor that takes only the context, because running already has an
 * initializer and debug is not final.
 */
@RequiredArgsConstructor
public class DeferredFileUpdater {

  // The two key values handed to the string call sites.
  private static final long STRING_KEY = Long.reverse(-1785392860625249589L);
  /**
   * XOR of two bit-reversed constants. It is the second key that call sites pass in.
   */
  private static final long MIXED_STRING_KEY =
      Long.reverse(-5676502938673358133L) ^ Long.reverse(6196953087261802496L);

  /**
   * Plaintext cache by table index. A null entry means that index has not been decrypted yet, and
   * a() fills it on first request.
   */
  private static String[] decodedStrings = new String[40];
  /**
   * Base64 ciphertext for each index 0 to 39. initEncryptedStrings fills it, and a() reads it
   * through the same index.
   */
  private static String[] encodedStrings = new String[40];
  /**
   * Assigned in initEncryptedStrings and XORed with the same constant that a() uses to derive its
   * key.
   */
  private static long cipherKeySeed;

  static {
    // This must run before any decryptSite call, because a() reads encodedStrings. Class
    // initialization guarantees it runs before any static method is entered from outside the
    // class.
    initEncryptedStrings();
  }

  /**
   * Gives access to folders, prefix, bootstrap, event bus and the executor. It is held for the
   * object's lifetime.
   */
  private final AntiBotPlatform<?> context;
  /**
   * True while a download started by applyPendingFileAsync is in flight. That method claims it
   * with getAndSet and releases it in its finally block.
   */
  private final AtomicBoolean running = new AtomicBoolean();
  /**
   * Defaults to true, which skips the isApplyAllowed gate in applyPendingFile. Lombok generates
   * the accessor pair.
   */
  @Setter @Getter private boolean debug = true;

  /**
   * Stages the pending file for replacement at shutdown. It returns without doing anything when
   * there is no file, no expected hash, a hash mismatch, a blocked apply, or an in-progress
   * download. Only the hook thread registered at the end does any file moves.
   */
  public void applyPendingFile() {
    // A download may be writing the pending file right now, so applying it would hash or move a
    // partial file.
    if (running.get()) {
      ErrorLogger.info(decryptSite0(0, STRING_KEY));
      return;
    }
    // The pending file sits in a decrypted subfolder of the data folder and is named with the
    // context prefix plus a decrypted suffix. The download target in applyPendingFileAsync is
    // built in the same shape.
    String prefix = context.getPrefix();
    File file =
        new File(
            context.getDataFolder() + File.separator + decryptSite1(1, MIXED_STRING_KEY),
            prefix + decryptSite2(2, STRING_KEY));
    // When nothing has been downloaded there is nothing to apply, and this returns without
    // logging.
    if (!file.exists()) {
      return;
    }

    BotBootstrap botBootstrap = context.getBootstrap();
    UpdateInfo updateInfo = botBootstrap.getUpdateInfo();
    String expectedHash = updateInfo.getFileHash();
    // Without an expected hash the file cannot be verified, so it is never applied.
    if (expectedHash == null) {
      return;
    }
    // When debug is false, the update info must also allow applying. When debug is true, this
    // check is skipped entirely.
    if (!debug && !updateInfo.isApplyAllowed()) {
      ErrorLogger.info(decryptSite3(3, MIXED_STRING_KEY));
      return;
    }

    String hash;
    try {
      // Any hashing failure is logged as severe, and the pending file is left untouched for a
      // later attempt.
      hash = FileHasher.DEFAULT.hash(file);
    } catch (Exception e) {
      ErrorLogger.severe(decryptSite4(4, STRING_KEY), e);
      return;
    }
    // Both hashes go into the log line, and on mismatch the file is not moved or deleted.
    if (!hash.equals(expectedHash)) {
      ErrorLogger.info(
          decryptSite5(5, MIXED_STRING_KEY)
              + hash
              + decryptSite6(6, STRING_KEY)
              + expectedHash
              + decryptSite7(7, STRING_KEY));
      return;
    }

    // The replacement is placed next to the config file, not next to the currently loaded file.
    File parentFile = context.getConfigFile().getParentFile();
    File targetFile = context.getEventBus().getFile();
    // When the current file's parent folder has a particular decrypted name, a file with the same
    // name directly in parentFile is preferred. For example, if the current file is P/sub/x.jar
    // and P/x.jar exists, then P/x.jar becomes the file that gets deleted.
    if (decryptSite8(8, MIXED_STRING_KEY).equals(targetFile.getParentFile().getName())) {
      File expectedFile = new File(parentFile, targetFile.getName());
      if (expectedFile.exists()) targetFile = expectedFile;
    }
    // Runs before the rename is scheduled and receives the same parent folder the replacement will
    // land in.
    JarCacheCleaner.clean(context, parentFile);

    // The new name is the prefix, a decrypted piece, the version tag, and another decrypted piece.
    // If that equals the current file's name, a second pair of pieces is used instead. Otherwise
    // destination and finalTarget would be the same file, and the hook would delete the file it
    // had just moved in.
    String updateTag = updateInfo.getVersionTag();
    String newName = prefix + decryptSite9(9, STRING_KEY) + updateTag + decryptSite10(10, STRING_KEY);
    if (targetFile.getName().equals(newName)) {
      newName =
          prefix + decryptSite11(11, STRING_KEY) + updateTag + decryptSite12(12, STRING_KEY);
    }

    // The lambda needs effectively final captures, and targetFile was reassigned above.
    File finalTarget = targetFile;
    File destination = new File(parentFile, newName);

    // The table entry comes from the first argument, not from the site number, so decryptSite14
    // reads entry 13 here. Lowercasing with Locale.ENGLISH keeps the contains test from depending
    // on the default locale's casing rules.
    boolean isIDE =
        System.getProperty(decryptSite14(13, MIXED_STRING_KEY))
            .toLowerCase(Locale.ENGLISH)
            .contains(decryptSite13(14, STRING_KEY));

    // The thread is only constructed here. It runs when the JVM invokes it as a shutdown hook, not
    // when this method returns.
    Thread thread =
        new Thread(
            () -> {
              // The file is checked again at shutdown because it may have been deleted or replaced
              // by a new download after the hook was registered.
              if (!file.exists()) {
                return;
              }

              // File.renameTo can fail on some platforms when the target already exists, so any
              // earlier file at the destination is removed first.
              if (destination.exists()) {
                destination.delete();
              }
              // renameTo reports failure only through its return value. The exception thrown here
              // stops the hook before the current file is deleted, so a failed move never leaves
              // both files gone.
              if (!file.renameTo(destination)) {
                throw new RuntimeException(
                    decryptSite15(22, STRING_KEY) + file + decryptSite16(23, STRING_KEY) + destination);
              }

              // The old file is removed only after the new one is in place. The boolean result is
              // ignored.
              finalTarget.delete();

              // Only when the system property check above matched does the hook start an external
              // command. The deleted file's absolute path is appended to that command's second
              // argument, and an IOException is rethrown with the path in the message.
              if (isIDE) {
                String absolutePath = finalTarget.getAbsolutePath();
                try {
                  Runtime runtime = Runtime.getRuntime();
                  runtime.exec(
                      new String[] {
                        decryptSite17(24, STRING_KEY),
                        decryptSite18(25, STRING_KEY) + absolutePath
                      });
                } catch (IOException e) {
                  throw new RuntimeException(decryptSite19(26, MIXED_STRING_KEY) + absolutePath, e);
                }
              }
            },
            prefix + decryptSite20(15, MIXED_STRING_KEY));
    // A daemon thread does not keep the JVM alive on its own. Here it will only run as a shutdown
    // hook anyway.
    thread.setDaemon(true);

    try {
      // addShutdownHook throws IllegalStateException once shutdown has begun. When the message
      // equals a decrypted text, that case is treated as a quiet no-op. Any other
      // IllegalStateException propagates to the caller.
      Runtime.getRuntime().addShutdownHook(thread);
    } catch (IllegalStateException e) {
      if (decryptSite21(16, STRING_KEY).equals(e.getMessage())) {
        return;
      }
      throw e;
    }

    // Reached only after the hook is registered. It logs the plugin name, the running version, the
    // new tag and the update details.
    String version = botBootstrap.getVersion();
    ErrorLogger.info(
        decryptSite22(17, MIXED_STRING_KEY)
            + context.getPluginName()
            + decryptSite23(18, STRING_KEY)
            + version
            + decryptSite24(19, STRING_KEY)
            + updateTag
            + decryptSite25(20, STRING_KEY)
            + updateInfo.getDetails()
            + decryptSite26(21, STRING_KEY));
  }

  /**
   * Starts at most one download at a time. A caller arriving while one is running gets true
   * immediately, and no second download is started. A null callback is allowed, and every report
   * is guarded for it.
   */
  public void applyPendingFileAsync(@Nullable Consumer<Boolean> callback) {
    // getAndSet both tests and claims the flag atomically, so two callers racing here cannot both
    // start a download.
    if (running.getAndSet(true)) {
      if (callback != null) callback.accept(true);
      return;
    }
    // The task is handed to the object returned by context.setDebug(true), and everything below
    // runs inside it. The finally block at the end of the task is the only place that clears
    // running.
    context.setDebug(true).execute(() -> {
      try {
        // Started before the parser setup and the stale-file delete, so the logged time includes
        // both.
        Stopwatch stopwatch = new Stopwatch();

        AddressParserFactory addressParser = AddressParserFactory.create();
        // Both timeout values are set before download is called, so they apply to that request.
        addressParser.setConnectTimeout(7500);
        addressParser.setReadTimeout(30_000);

        File file =
            new File(
                context.getDataFolder() + File.separator + decryptSite27(27, MIXED_STRING_KEY),
                context.getPrefix() + decryptSite28(28, MIXED_STRING_KEY));
        // A previous file would be mixed with or shadowed by the new download. If it cannot be
        // deleted, the callback gets false, and finally still clears running.
        if (file.exists()) {
          if (!file.delete()) {
            ErrorLogger.severe(decryptSite29(29, MIXED_STRING_KEY));
            if (callback != null) callback.accept(false);
            return;
          }
        }

        // The download target is the same path just cleared. The URL comes from the update info at
        // the moment the task runs.
        FaultRecord faultRecord =
            addressParser.download(context.getBootstrap().getUpdateInfo().getDownloadUrl(), file, 2048);
        // A failed result logs its code and message, reports false, and leaves whatever was
        // written at the path.
        if (!faultRecord.isSuccess()) {
          ErrorLogger.warning(
              decryptSite30(30, MIXED_STRING_KEY)
                  + faultRecord.getCode()
                  + decryptSite31(31, STRING_KEY)
                  + faultRecord.getMessage()
                  + decryptSite32(32, MIXED_STRING_KEY));
          if (callback != null) callback.accept(false);
          return;
        }

        // Measured before hashing, so the logged time covers only setup and download.
        long elapsed = stopwatch.elapsed();

        // A hash failure only changes the log line. The download still counts as successful, and
        // the callback below still receives true.
        try {
          ErrorLogger.info(
              decryptSite33(33, MIXED_STRING_KEY)
                  + elapsed
                  + decryptSite34(34, STRING_KEY)
                  + FileHasher.DEFAULT.hash(file)
                  + decryptSite35(35, STRING_KEY));
        } catch (Exception e) {
          ErrorLogger.info(
              decryptSite36(36, STRING_KEY) + elapsed + decryptSite37(37, STRING_KEY));
        }

        if (callback != null) callback.accept(true);
      } catch (Exception e) {
        ErrorLogger.warning(decryptSite38(38, MIXED_STRING_KEY));
        ErrorLogger.warning(decryptSite39(39, MIXED_STRING_KEY) + context.getPrefix());
        if (callback != null) callback.accept(false);
      } finally {
        // Runs on every path, including the early returns above, so running never stays true after
        // the task ends.
        running.set(false);
      }
    });
  }

  /**
   * Same download with no result reporting, because applyPendingFileAsync checks the callback for
   * null before each call.
   */
  public void applyPendingFileSilently() {
    applyPendingFileAsync(null);
  }

  /**
   * The bootstrap that the decryptSite methods call through bootstrapHandle. It builds a method
   * type from a decoded descriptor, finds a static method of this class by a name built from
   * bytes, and wraps it in a MutableCallSite. asType adapts the handle to the exact type the site
   * requested. Any failure becomes a RuntimeException whose message carries the requested name and
   * type.
   */
  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      MethodType methodType =
          MethodType.fromMethodDescriptorString(
              StringDecoderB3.decode("", (byte) 0x0f, 0x41), DeferredFileUpdater.class.getClassLoader());
      MethodHandle handle =
          lookup.findStatic(DeferredFileUpdater.class, new String(new byte[] {0x61}, StandardCharsets.UTF_8), methodType);
      return new MutableCallSite(handle.asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
          CipherErrorDecoder.unscramble("", (byte) 0x0f, 0x45) + name + StringDecoderB.restore("", (byte) 0x0f, 0x46) + type.toString(), e);
    }
  }

  // Resolved by name through the call-site bootstrap.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // Combines the caller's key with the constant that initEncryptedStrings also XORs into its
    // seed.
    long derivedKey = key ^ 0x6aL ^ 0x4dace8ff9cf69c1bL;
    // Decryption happens only on the first request for an index. Later calls return the cached
    // plaintext without touching the cipher.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        // If either lookup fails, the original exception is dropped and only a decoded message is
        // kept.
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ChatStringsB.decode("", (byte) 0x37, 0x41));
      }

      // Key bytes are taken most significant first. Byte i is (key << 8*i) >>> 56, the i-th byte
      // from the top. For example, 0x0102030405060708 gives 01, 02, 03, 04, 05, 06, 07, 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
      }

      // Mode 2 is Cipher.DECRYPT_MODE. The key comes from a DESKeySpec over the eight bytes above,
      // and the IV is a fixed eight-byte array of zeros.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The stored text is Base64-decoded, decrypted, and read as UTF-8, then cached at the same
      // index.
      decodedStrings[index] = new String(
          cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }

    return decodedStrings[index];
  }

  /**
   * Checked exceptions from the cipher setup escape undeclared. Thrown during static
   * initialization, they surface to callers as ExceptionInInitializerError, and the class is then
   * unusable.
   */
  @SneakyThrows
  private static void initEncryptedStrings() {
    cipherKeySeed = -3216810757169570675L;
    // The same XOR constant as in a(), applied to the seed assigned just above.
    long key = cipherKeySeed ^ 0x4dace8ff9cf69c1bL;
    Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    // Same most-significant-first byte extraction as in a().
    byte[] keyBytes = new byte[8];
    keyBytes[0] = (byte) ((int) (key >>> 56));

    for (int i = 1; i < 8; i++) {
      keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
    }

    cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
    int passes = 1;

    for (int pass = 0; pass < passes; pass++) {
      switch (pass) {
        // Each slot receives the Base64 ciphertext that a() later decrypts for the same index.
        case 0:
          encodedStrings[0] = StringDecoder06.restore("", (byte) 0x49, 0x46);
          encodedStrings[1] = StringDecoder42.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[2] = StringDecoder06.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[3] = ChatStringsB.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[4] = StringDecoderG.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[5] = StringDecoderB2.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[6] = StringDecoder06.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[7] = StringDecoder42.restore("", (byte) 0x49, 0x46);
          encodedStrings[8] = StringDecoderD.unmask("", (byte) 0x49, 0x44);
          encodedStrings[9] = ChatStringsB.decode("", (byte) 0x49, 0x41);
          encodedStrings[10] = StringDecryptorF.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[11] = StringDecoderF.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[12] = StringDecoderA4.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[13] = ChatStringsB.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[14] = StringDecoderA3.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[15] = ButtonTextDecoder.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[16] = StringDecoder.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[17] = ByteStringDecoder.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[18] = StringDecoder11.restore("", (byte) 0x49, 0x46);
          encodedStrings[19] = StringDecoderA4.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[20] = DescriptorDecoder.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[21] = ChatStringsB.restore("", (byte) 0x49, 0x46);
          encodedStrings[22] = DescriptorDecoder2.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[23] = StringDecoderG.unmask("", (byte) 0x49, 0x44);
          encodedStrings[24] = StringDecoderA2.decode("", (byte) 0x49, 0x41);
          encodedStrings[25] = ChatStringsB.unmask("", (byte) 0x49, 0x44);
          encodedStrings[26] = StringDecoderC.restore("", (byte) 0x49, 0x46);
          encodedStrings[27] = CipherErrorDecoder.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[28] = MenuTextDecoder.unmask("", (byte) 0x49, 0x44);
          encodedStrings[29] = StringDecoderJ.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[30] = ChatStringsB.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[31] = StringDecoderG.unmask("", (byte) 0x49, 0x44);
          encodedStrings[32] = ErrorMessageDecoder.decode("", (byte) 0x49, 0x41);
          encodedStrings[33] = ErrorMessageDecoder.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[34] = StringDecoderH.unmask("", (byte) 0x49, 0x44);
          encodedStrings[35] = DescriptorDecoder2.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[36] = StringDecoderC.restore("", (byte) 0x49, 0x46);
          encodedStrings[37] = ErrorMessageDecoder.decode("", (byte) 0x49, 0x41);
          encodedStrings[38] = StringDecoderB.decode("", (byte) 0x49, 0x41);
          encodedStrings[39] = ButtonTextDecoder.decrypt("", (byte) 0x49, 0x42);
          break;
        case 1:
          encodedStrings[0] = StringDecoder42.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[1] = MenuTextDecoder.restore("", (byte) 0x49, 0x46);
          encodedStrings[2] = StringDecryptorF.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[3] = StringDecoderA3.restore("", (byte) 0x49, 0x46);
          encodedStrings[4] = ErrorMessageDecoder2.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[5] = DescriptorDecoder.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[6] = ChatStringsB.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[7] = MenuTextDecoder.decode("", (byte) 0x49, 0x41);
          encodedStrings[8] = StringDecoder42.restore("", (byte) 0x49, 0x46);
          encodedStrings[9] = StringDecoderB2.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[10] = ErrorMessageDecoder.restore("", (byte) 0x49, 0x46);
          encodedStrings[11] = ChatStringsB.restore("", (byte) 0x49, 0x46);
          encodedStrings[12] = ButtonTextDecoder.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[13] = ErrorMessageDecoder2.restore("", (byte) 0x49, 0x46);
          encodedStrings[14] = StringDecryptorF.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[15] = StringDecoder.unmask("", (byte) 0x49, 0x44);
          encodedStrings[16] = StringDecoderJ.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[17] = StringDecoderC.decode("", (byte) 0x49, 0x41);
          encodedStrings[18] = StringDecryptorF.restore("", (byte) 0x49, 0x46);
          encodedStrings[19] = MessageCipher.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[20] = StringDecoderB3.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[21] = StringDecoderD.decode("", (byte) 0x49, 0x41);
          encodedStrings[22] = StringDecoderF.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[23] = StringDecoder42.decode("", (byte) 0x49, 0x41);
          encodedStrings[24] = StringDecoderB3.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[25] = StringDecoder11.unmask("", (byte) 0x49, 0x44);
          encodedStrings[26] = DescriptorDecoder.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[27] = StringDecryptorL.restore("", (byte) 0x49, 0x46);
          encodedStrings[28] = StringDecoderD.unmask("", (byte) 0x49, 0x44);
          encodedStrings[29] = StringDecoder11.restore("", (byte) 0x49, 0x46);
          encodedStrings[30] = StringDecoder06.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[31] = ChatStringsB.restore("", (byte) 0x49, 0x46);
          encodedStrings[32] = StringDecoderG.decrypt("", (byte) 0x49, 0x42);
          encodedStrings[33] = MenuTextDecoder.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[34] = StringDecoderF.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[35] = StringDecoderI.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[36] = StringDecoderC.decode("", (byte) 0x49, 0x41);
          encodedStrings[37] = StringDecoder42.unscramble("", (byte) 0x49, 0x45);
          encodedStrings[38] = ErrorMessageDecoder2.unwrap("", (byte) 0x49, 0x43);
          encodedStrings[39] = StringDecoderA2.unwrap("", (byte) 0x49, 0x43);
          break;
        case 2:
          encodedStrings[0] = StringDecoderA4.decode("", (byte) 0x49, 0x41);
          break;
        case 4:
          encodedStrings[0] = StringDecryptorF.unscramble("", (byte) 0x49, 0x45);
          break;
        default:
          break;
      }
    }
  }

  // Each site links lazily to the string method through the bootstrap and caches the result.
  private static String decryptSite0(int index, long key) {
    // Cell 0 belongs to this site alone. Later sites use cell n+1 for site n, because cell 1 holds
    // the bootstrap handle.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        // Linking runs the bootstrap once. A LinkageError is stored too, so later calls rethrow it
        // instead of linking again.
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's static type to match the target exactly. The String cast and
      // the (int, long) arguments produce the same type stringSiteType describes.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, including checked exceptions from a(), without
      // wrapping it.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Looks up the bootstrap method once and caches the handle in cell 1. Every decryptSite method
   * passes it to CallSiteLinkage.site on first link.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(
          1,
          MethodHandles.lookup().findStatic(
            DeferredFileUpdater.class,
            "",
            bootstrapType()),
          null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are turned into the matching LinkageError so they can be
        // cached and rethrown like linkage errors.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * Lookup, String and MethodType returning Object, the same shape as bootstrapCallSite.
   * findStatic fails if the two ever diverge.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{
      MethodHandles.Lookup.class, String.class, MethodType.class
    };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * (int, long) returning String, matching both a() and the invokeExact calls in every site
   * method.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = new Class<?>[]{int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String decryptSite1(int index, long key) {
    // Cell 2, one past the bootstrap handle's cell.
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

  private static String decryptSite2(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite3(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite4(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite5(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite6(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite7(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite8(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite9(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite10(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite11(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite12(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite13(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite14(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite15(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite16(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite17(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite18(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite19(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite20(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite21(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite22(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite23(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite24(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(25, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite25(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite26(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(27, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite27(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(28, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite28(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(29, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite29(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(30, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite30(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(31, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite31(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(32, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite32(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(33, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite33(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite34(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(35, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite35(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(36, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite36(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(37, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite37(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(38, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite38(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(39, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static String decryptSite39(int index, long key) {
    // Cell 40 is the last of the 41 cells in CallSiteLinkage.cells.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(40, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * A write-once cell that holds either a linked object or the LinkageError raised while linking.
   * Cell 0 serves site 0, cell 1 the bootstrap handle, and cells 2 to 40 sites 1 to 39.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(41);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs an entry only into an empty cell, and the cell is then read back.
     * Racing threads therefore all end up with whichever entry landed first, even when one linked
     * successfully and another failed.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown on every call, so a failed link is never retried.
     */
    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * Invokes the bootstrap with lookup, name and type, then checks that the result is a CallSite
     * whose target type equals the requested type in arguments[2]. Errors pass through unchanged,
     * and anything else is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters. Its result is passed through an identity handle for the class in arguments[2],
     * which converts the value to that type or fails.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
     * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
     * NoSuchFieldException become their Error counterparts, and anything else becomes
     * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause yields a
     * NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      LinkageError error;
      if (thrown.getCause() instanceof LinkageError) {
        error = (LinkageError) thrown.getCause();
      } else {
        error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      }

      return error;
    }

    /**
     * T is inferred as RuntimeException at each call site, so the compiler accepts rethrowing a
     * checked Throwable undeclared. It never returns; the return type only lets callers write
     * throw pass(x).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
