/*
 * Downloads a version file and a matching hash file into subfolders of the platform's data folder,
 * then later checks the stored file against a token from remote settings and against that hash
 * file. update() does the download and verification inside a task handed to
 * platform.loadConfig(true).submit and reports the outcome through an optional callback.
 * checkAndRestore() repeats the checks and registers a shutdown hook that renames the stored file
 * beside the platform jar and deletes the old jar. The two share the running flag: update() holds
 * it for its whole run, and checkAndRestore() does nothing while it is set. Every log, path and
 * name fragment comes from a stringSiteN method. Each such method links one call site whose
 * target, a(index, key), decrypts and caches the text for its index.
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

/**
 * Lombok's generated constructor takes only platform, the one final field without an initializer.
 * running starts false and enabled starts true on every new instance.
 */
@RequiredArgsConstructor
public class FileUpdater {

  // Key selectors passed to the string call sites.
  private static final long STRING_KEY = Long.reverse(-9013150042508406057L) ^ Long.reverse(2017612633061982208L);
  /**
   * The second of the two selectors; every string site receives exactly one of these two constants
   * as its key argument.
   */
  private static final long ALT_STRING_KEY = Long.reverse(-6995537409446423849L);

  /**
   * Assigned inside initStrings() and folded with a fixed constant there to build that method's
   * cipher key.
   */
  private static long keySeed;
  /**
   * One slot per string index 0 to 55; a(index, key) fills a slot the first time that index is
   * asked for and returns the cached text afterwards.
   */
  private static String[] decryptedCache;
  /**
   * Base64 ciphertext per index, filled by initStrings() and read by a(index, key) only when the
   * matching decryptedCache slot is still null.
   */
  private static String[] encryptedStrings;

  /**
   * Supplies the data folder, version, repository settings, jar locations and the task runner used
   * by both public methods.
   */
  private final ConfigSource<?> platform;
  /**
   * Set for the duration of one update() run and cleared in its finally block; checkAndRestore()
   * only reads it.
   */
  private final AtomicBoolean running = new AtomicBoolean();
  /**
   * Together with the remote settings' isEnabled(), decides whether checkAndRestore() may go on;
   * see the check there.
   */
  @Getter @Setter
  private boolean enabled = true;

  static {
    // Both arrays must exist before initStrings() runs, because it writes straight into
    // encryptedStrings by index.
    decryptedCache = new String[56];
    encryptedStrings = new String[56];
    initStrings();
  }

  public void update() {
    // Same as update(callback) with no callback, so success or failure is visible only through the
    // log.
    update(null);
  }

  public void update(@Nullable Consumer<Boolean> callback) {
    // getAndSet returns the previous value, so only the caller that flips it from false to true
    // starts a download. A caller that arrives during a run gets accept(true) at once, which here
    // means "already running", not a finished download.
    if (running.getAndSet(true)) {
      if (callback != null) callback.accept(true);
      return;
    }

    // Every step below, including every callback call, runs inside the submitted task; update()
    // itself returns after handing it over.
    platform.loadConfig(true).submit(() -> {
      try {
        // Started before the stale files are removed, so the logged time covers both deletes, both
        // fetches and the verification.
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        HttpParams requestData = HttpParams.create();
        // Connect and read limits applied to both fetches below, since the same HttpParams object
        // is reused.
        requestData.setConnectTimeout(7_500);
        requestData.setReadTimeout(30_000);

        // Path is data folder, separator, a subfolder name, then a file named by the version plus
        // a suffix. For a version "2.1" the name is "2.1" followed by that suffix.
        File remoteVersion = new File(platform.getDataFolder() + File.separator + stringSite0(33, STRING_KEY), platform.getVersion() + stringSite1(34, STRING_KEY));
        // A missing file is fine; only a file that exists and cannot be deleted stops the run. The
        // early return still reaches the finally block, so running is cleared.
        if (remoteVersion.exists() && !remoteVersion.delete()) {
          ConsoleLogger.warn(stringSite2(35, ALT_STRING_KEY));
          if (callback != null) callback.accept(false);
          return;
        }

        // Built the same way as the version file but from its own subfolder and suffix strings.
        File remoteHashes = new File(platform.getDataFolder() + File.separator + stringSite3(36, STRING_KEY), platform.getVersion() + stringSite4(37, STRING_KEY));
        if (remoteHashes.exists() && !remoteHashes.delete()) {
          ConsoleLogger.warn(stringSite5(38, ALT_STRING_KEY));
          if (callback != null) callback.accept(false);
          return;
        }

        // The stats collector's display name is the fetch source and 2048 the third argument; the
        // hash fetch below passes 10 instead.
        DownloadResult versionResult = requestData.fetch(platform.getRepository().getStatsCollector().getDisplayName(), remoteVersion, 2048);
        // A result that is not enabled counts as a failed download. Its mode and timestamp are
        // logged before the callback gets false.
        if (!versionResult.isEnabled()) {
          ConsoleLogger.error(stringSite6(39, ALT_STRING_KEY) + versionResult.getMode() + stringSite7(40, STRING_KEY) + versionResult.getTimestamp() + stringSite8(41, ALT_STRING_KEY));
          if (callback != null) callback.accept(false);
          return;
        }

        // Reached only after the version file was fetched, so a failure here leaves a fresh
        // version file with no hash file beside it.
        DownloadResult hashesResult = requestData.fetch(platform.getRepository().getStatsCollector().getBaseUrl(), remoteHashes, 10);
        if (!hashesResult.isEnabled()) {
          ConsoleLogger.error(stringSite9(42, ALT_STRING_KEY) + hashesResult.getMode() + stringSite10(43, STRING_KEY) + hashesResult.getTimestamp() + stringSite11(44, ALT_STRING_KEY));
          if (callback != null) callback.accept(false);
          return;
        }

        // The result only chooses the status text for the log. A failed check still ends with
        // accept(true), and checkAndRestore() runs this check again before it uses the file.
        boolean validate = EncodedStringTable.verifyFile(remoteVersion, remoteHashes);
        String status;
        if (validate) {
          status = stringSite12(45, ALT_STRING_KEY);
        } else {
          status = stringSite13(46, STRING_KEY);
        }
        // Read before the digest so hashing time is not counted in the reported milliseconds.
        long elapsedMillis = elapsedTimer.elapsedMillis();
        try {
          // If digesting fails, only the hash is left out of the log line; the run still counts as
          // a success.
          String hash = StreamDigestVerifier.INSTANCE.digest(remoteVersion);
          ConsoleLogger.info(stringSite14(47, ALT_STRING_KEY) + status + stringSite15(48, STRING_KEY) + hash + stringSite16(49, ALT_STRING_KEY) + elapsedMillis + stringSite17(50, ALT_STRING_KEY));
        } catch (Exception e) {
          ConsoleLogger.info(stringSite18(51, STRING_KEY) + status + stringSite19(52, ALT_STRING_KEY) + (elapsedMillis) + stringSite20(53, ALT_STRING_KEY));
        }
        if (callback != null) callback.accept(true);
      } catch (Exception e) {
        ConsoleLogger.error(stringSite21(54, STRING_KEY));
        ConsoleLogger.error(stringSite22(55, STRING_KEY) + platform.getVersion());
        if (callback != null) callback.accept(false);
      } finally {
        // Runs on every exit path, including the early returns, so a later update() or
        // checkAndRestore() is not blocked.
        running.set(false);
      }
    });
  }

  public void checkAndRestore() {
    // A run of update() in progress may be replacing the files, so the check is skipped with an
    // info line instead.
    if (running.get()) {
      ConsoleLogger.info(stringSite23(0, STRING_KEY));
      return;
    }
    String version = platform.getVersion();
    // Same layout as the files in update(): data folder, a subfolder, then the version plus a
    // suffix.
    File targetFile = new File(platform.getDataFolder() + File.separator + stringSite24(1, STRING_KEY), version + stringSite25(2, STRING_KEY));
    if (!targetFile.exists()) {
      // No stored file means nothing to apply; this return is silent.
      return;
    }

    File hashFile = new File(platform.getDataFolder() + File.separator + stringSite26(3, STRING_KEY), version + stringSite27(4, STRING_KEY));
    if (!hashFile.exists()) {
      // A stored file without its hash file is not used; this is logged at info level.
      ConsoleLogger.info(stringSite28(5, STRING_KEY));
      return;
    }

    BotCheckScheduler2 repository = platform.getRepository();
    RemoteSettings remoteSettings = repository.getStatsCollector();
    // The token is the digest the stored file must match; with no token the method stops quietly.
    String validHash = remoteSettings.getToken();
    if (validHash == null) {
      return;
    }

    // Work continues when either flag is true and stops only when both are false. For example,
    // enabled false with remote isEnabled true continues.
    if (!enabled && !remoteSettings.isEnabled()) {
      ConsoleLogger.info(stringSite29(6, STRING_KEY));
      return;
    }

    String currentHash;
    try {
      // A digest failure is logged with its exception and leaves the files untouched.
      currentHash = StreamDigestVerifier.INSTANCE.digest(targetFile);
    } catch (Exception e) {
      ConsoleLogger.warn(stringSite30(7, STRING_KEY), e);
      return;
    }

    // Compared with String.equals, so the digest text must match the token exactly, including case
    // and format.
    if (!currentHash.equals(validHash)) {
      ConsoleLogger.info(stringSite31(8, STRING_KEY) + currentHash + stringSite32(9, STRING_KEY) + validHash + stringSite33(10, ALT_STRING_KEY));
      return;
    }

    // Second, independent check of the same file against the hash file fetched by update().
    if (!EncodedStringTable.verifyFile(targetFile, hashFile)) {
      ConsoleLogger.error(stringSite34(11, ALT_STRING_KEY));
      return;
    }

    // The stored file will be moved into the folder that holds the platform's own jar.
    File baseDirectory = platform.getJarFile().getParentFile();
    File serverJar = platform.getCore().getFile();

    // When the core file sits in a folder with this particular name, a file of the same name
    // directly in baseDirectory is used instead, if one exists.
    if (stringSite35(12, ALT_STRING_KEY).equals(serverJar.getParentFile().getName())) {
      File file = new File(baseDirectory, serverJar.getName());
      if (file.exists()) {
        serverJar = file;
      }
    }

    // Runs now, before the hook is registered, and is not undone if registration fails below.
    JarFileCleaner.cleanOldJars(platform, baseDirectory);
    String mode = remoteSettings.getMode();
    // New name is version, a fixed piece, the remote mode, then another piece. For version "2.1"
    // and mode "m" this is "2.1" + piece + "m" + piece.
    String newName = version + stringSite36(13, STRING_KEY) + mode + stringSite37(14, STRING_KEY);
    // Switching to the alternate pieces keeps newName different from the current jar's name.
    // Otherwise, when both sit in baseDirectory, the delete after the rename would remove the
    // freshly moved file.
    if (serverJar.getName().equals(newName)) {
      newName = version + stringSite38(15, ALT_STRING_KEY) + mode + stringSite39(16, ALT_STRING_KEY);
    }

    // Captured in final locals because the hook lambda below needs them.
    final File oldFile = serverJar;
    final File newFile = new File(baseDirectory, newName);
    String osName = System.getProperty(stringSite41(17, STRING_KEY));
    // Lower-casing with Locale.ENGLISH keeps the contains check independent of the JVM's default
    // locale, where letters such as "I" can map differently.
    boolean windows = osName.toLowerCase(Locale.ENGLISH).contains(stringSite40(18, STRING_KEY));
    // The body runs only when the JVM shuts down, as a registered shutdown hook. It captures
    // targetFile, hashFile, newFile, oldFile and windows from this call.
    Thread thread = new Thread(() -> {
      // The stored file may have vanished by shutdown; then the hook does nothing at all.
      if (!targetFile.exists()) return;
      // Both deletes come before the rename, and neither result is checked. Whether the rename can
      // still succeed is settled by the renameTo call below.
      if (hashFile.exists()) hashFile.delete();
      if (newFile.exists()) newFile.delete();

      // On failure the exception ends the hook thread before the old jar is touched, so the old
      // jar stays in place.
      if (!targetFile.renameTo(newFile)) {
        throw new RuntimeException(stringSite42(26, ALT_STRING_KEY) + targetFile + stringSite43(27, STRING_KEY) + newFile);
      }

      // Only reached after a successful rename; the delete result is ignored.
      oldFile.delete();
      // Two external commands are started, each with the old jar's absolute path appended to its
      // second element. Neither is waited on.
      if (windows) {
        String path = oldFile.getAbsolutePath();
        try {
          Runtime.getRuntime().exec(new String[]{stringSite44(28, STRING_KEY), stringSite45(29, STRING_KEY) + path});
          Runtime.getRuntime().exec(new String[]{stringSite46(30, STRING_KEY), stringSite47(31, ALT_STRING_KEY) + path});
        } catch (IOException e) {
          // Wrapped as unchecked because the hook is a Runnable lambda and cannot throw
          // IOException.
          throw new RuntimeException(stringSite48(32, STRING_KEY) + path, e);
        }
      }
    }, version + stringSite49(19, STRING_KEY));
    // Daemon status is set before registration, because addShutdownHook takes the thread unstarted
    // and the JVM starts it at shutdown.
    thread.setDaemon(true);

    try {
      // A new Thread is built on every call, so calling checkAndRestore() twice registers two
      // hooks for the same files.
      Runtime.getRuntime().addShutdownHook(thread);
    } catch (IllegalStateException e) {
      // The JVM throws IllegalStateException here once shutdown has begun. A message equal to this
      // string ends the method without the final log line; any other message is rethrown.
      if (stringSite50(20, STRING_KEY).equals(e.getMessage())) {
        return;
      }
      throw e;
    }

    String suffix = repository.getSuffix();
    // Confirms the scheduled swap, naming the platform, repository suffix, remote mode and remote
    // host.
    ConsoleLogger.info(stringSite51(21, ALT_STRING_KEY) + platform.getName2() + stringSite52(22, STRING_KEY) + suffix + stringSite53(23, ALT_STRING_KEY) + mode + stringSite54(24, STRING_KEY) + remoteSettings.getHost() + stringSite55(25, ALT_STRING_KEY));
  }

  /**
   * Called once from the static initializer to fill encryptedStrings. Any failure escapes through
   * rethrow, and a static initializer turns it into ExceptionInInitializerError for the first user
   * of the class.
   */
  private static void initStrings() {
    try {
      keySeed = -1492170309802174655L;
      // The cipher key comes from the seed folded with the same constant that a(index, key) also
      // folds into its key.
      long key = keySeed ^ 0xbb1779791ff7844fL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Splits the long into eight bytes, most significant first. For key 0x0102030405060708 the
      // loop gives bytes 01, 02 through 08, byte i being (key << 8*i) >>> 56.
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      // DESKeySpec reads the first eight key bytes, and the IV is eight bytes to match the
      // cipher's block.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int count = 1;
      for (int pass = 0; pass < count; pass++) {
        switch (pass) {
          case 0:
            // Each of the 56 slots, indexes 0 to 55, receives its text here, matching the index
            // arguments the string sites pass. A slot left null would make a(index, key) fail when
            // it Base64-decodes that slot.
            encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 81, 65);
            encryptedStrings[1] = BootstrapErrorPrefix.unmask("", (byte) 81, 68);
            encryptedStrings[2] = DetailMessageDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[3] = DetailMessageDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[4] = StringDecoderK.decipher("", (byte) 81, 66);
            encryptedStrings[5] = StringDecoder10.unmask("", (byte) 81, 68);
            encryptedStrings[6] = ConfigStringDecoder.unwrap("", (byte) 81, 70);
            encryptedStrings[7] = CipherErrorMessages.decipher("", (byte) 81, 66);
            encryptedStrings[8] = CipherErrorMessages.decipher("", (byte) 81, 66);
            encryptedStrings[9] = CaptchaLogStringDecoder.decipher("", (byte) 81, 66);
            encryptedStrings[10] = DetailMessageDecoder.decode("", (byte) 81, 65);
            encryptedStrings[11] = ErrorStringDecoder.unwrap("", (byte) 81, 70);
            encryptedStrings[12] = ByteStringDecoder.decipher("", (byte) 81, 66);
            encryptedStrings[13] = ErrorFactory.reveal("", (byte) 81, 69);
            encryptedStrings[14] = DescriptorDecoder2.unmask("", (byte) 81, 68);
            encryptedStrings[15] = StringDecoderK.decode("", (byte) 81, 65);
            encryptedStrings[16] = ConfigTextDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[17] = BootstrapErrorSuffix.unscramble("", (byte) 81, 67);
            encryptedStrings[18] = DescriptorDecoder2.reveal("", (byte) 81, 69);
            encryptedStrings[19] = ErrorMessages.unwrap("", (byte) 81, 70);
            encryptedStrings[20] = HintStringDecoder.decipher("", (byte) 81, 66);
            encryptedStrings[21] = ErrorMessageDecoder.decode("", (byte) 81, 65);
            encryptedStrings[22] = CaptchaLogStringDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[23] = DescriptorDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[24] = DescriptorDecoder.decode("", (byte) 81, 65);
            encryptedStrings[25] = CipherErrorMessages.reveal("", (byte) 81, 69);
            encryptedStrings[26] = ErrorMessages.unmask("", (byte) 81, 68);
            encryptedStrings[27] = BootstrapErrorPrefix.decipher("", (byte) 81, 66);
            encryptedStrings[28] = FailureTextDecoder.decode("", (byte) 81, 65);
            encryptedStrings[29] = ConfigTextDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[30] = ErrorMessages.unwrap("", (byte) 81, 70);
            encryptedStrings[31] = CipherErrorMessages.decipher("", (byte) 81, 66);
            encryptedStrings[32] = DebugTextDecoder.unwrap("", (byte) 81, 70);
            encryptedStrings[33] = ConfigTextDecoder.decode("", (byte) 81, 65);
            encryptedStrings[34] = ConfigStringDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[35] = ErrorStringDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[36] = ConfigTextDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[37] = ErrorStringDecoder.decode("", (byte) 81, 65);
            encryptedStrings[38] = DescriptorDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[39] = ByteStringDecoder.decipher("", (byte) 81, 66);
            encryptedStrings[40] = ErrorStringDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[41] = ConfigStringDecoder.decipher("", (byte) 81, 66);
            encryptedStrings[42] = BootstrapErrorPrefix.reveal("", (byte) 81, 69);
            encryptedStrings[43] = ActionStrings.unscramble("", (byte) 81, 67);
            encryptedStrings[44] = BootstrapErrorPrefix.decode("", (byte) 81, 65);
            encryptedStrings[45] = DetailMessageDecoder.decode("", (byte) 81, 65);
            encryptedStrings[46] = ErrorMessageDecoder.decode("", (byte) 81, 65);
            encryptedStrings[47] = BootstrapErrorPrefix.decode("", (byte) 81, 65);
            encryptedStrings[48] = DetailMessageDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[49] = StringDecoder14.unwrap("", (byte) 81, 70);
            encryptedStrings[50] = ReflectionNames.decipher("", (byte) 81, 66);
            encryptedStrings[51] = HintStringDecoder.decipher("", (byte) 81, 66);
            encryptedStrings[52] = CaptchaLogStringDecoder.unwrap("", (byte) 81, 70);
            encryptedStrings[53] = ActionStrings.decipher("", (byte) 81, 66);
            encryptedStrings[54] = ErrorMessages.decipher("", (byte) 81, 66);
            encryptedStrings[55] = StringDecoderQ.decode("", (byte) 81, 65);
            break;
          case 1:
            encryptedStrings[0] = DetailMessageDecoder.unwrap("", (byte) 81, 70);
            encryptedStrings[1] = StringDecoder14.reveal("", (byte) 81, 69);
            encryptedStrings[2] = DescriptorDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[3] = ByteStringDecoder.unwrap("", (byte) 81, 70);
            encryptedStrings[4] = ByteStringDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[5] = ErrorMessageDecoder.unmask("", (byte) 81, 68);
            encryptedStrings[6] = ErrorStringDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[7] = ConfigStringDecoder.decode("", (byte) 81, 65);
            encryptedStrings[8] = StringDecoder06.unwrap("", (byte) 81, 70);
            encryptedStrings[9] = FieldNameStrings.unscramble("", (byte) 81, 67);
            encryptedStrings[10] = StringDecoder10.unmask("", (byte) 81, 68);
            encryptedStrings[11] = ErrorMessages.unmask("", (byte) 81, 68);
            encryptedStrings[12] = StringDecoderK.decode("", (byte) 81, 65);
            encryptedStrings[13] = FieldNameStrings.unmask("", (byte) 81, 68);
            encryptedStrings[14] = FieldNameStrings.decipher("", (byte) 81, 66);
            encryptedStrings[15] = StringDecoderE.unmask("", (byte) 81, 68);
            encryptedStrings[16] = ErrorFactory.reveal("", (byte) 81, 69);
            encryptedStrings[17] = DescriptorDecoder.decode("", (byte) 81, 65);
            encryptedStrings[18] = ByteStringDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[19] = ReflectionNames.unmask("", (byte) 81, 68);
            encryptedStrings[20] = DescriptorDecoder2.reveal("", (byte) 81, 69);
            encryptedStrings[21] = StringDecoderK.decode("", (byte) 81, 65);
            encryptedStrings[22] = DescriptorDecoder2.unmask("", (byte) 81, 68);
            encryptedStrings[23] = DebugTextDecoder.decipher("", (byte) 81, 66);
            encryptedStrings[24] = HintStringDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[25] = LookupMessages.unscramble("", (byte) 81, 67);
            encryptedStrings[26] = ActionStrings.unscramble("", (byte) 81, 67);
            encryptedStrings[27] = DescriptorDecoder2.unscramble("", (byte) 81, 67);
            encryptedStrings[28] = BootstrapErrorSuffix.unmask("", (byte) 81, 68);
            encryptedStrings[29] = ErrorStringDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[30] = MessageDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[31] = ReflectionNames.unmask("", (byte) 81, 68);
            encryptedStrings[32] = StringDecoderK.reveal("", (byte) 81, 69);
            encryptedStrings[33] = DescriptorDecoder.unwrap("", (byte) 81, 70);
            encryptedStrings[34] = ConfigTextDecoder.decode("", (byte) 81, 65);
            encryptedStrings[35] = StringDecoder04.unmask("", (byte) 81, 68);
            encryptedStrings[36] = StringDecoderE.unwrap("", (byte) 81, 70);
            encryptedStrings[37] = StringDecoder14.unwrap("", (byte) 81, 70);
            encryptedStrings[38] = MessageDecoder.decipher("", (byte) 81, 66);
            encryptedStrings[39] = ErrorStringDecoder.unmask("", (byte) 81, 68);
            encryptedStrings[40] = MethodNameStrings.unwrap("", (byte) 81, 70);
            encryptedStrings[41] = ActionStrings.unmask("", (byte) 81, 68);
            encryptedStrings[42] = ErrorFactory.decipher("", (byte) 81, 66);
            encryptedStrings[43] = StringDecoder06.decode("", (byte) 81, 65);
            encryptedStrings[44] = StringDecoder14.reveal("", (byte) 81, 69);
            encryptedStrings[45] = ErrorMessageDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[46] = StringDecoderQ.unscramble("", (byte) 81, 67);
            encryptedStrings[47] = ByteStringDecoder.reveal("", (byte) 81, 69);
            encryptedStrings[48] = HintStringDecoder.unmask("", (byte) 81, 68);
            encryptedStrings[49] = CipherErrorMessages.decipher("", (byte) 81, 66);
            encryptedStrings[50] = ErrorMessages.decipher("", (byte) 81, 66);
            encryptedStrings[51] = ErrorMessageDecoder.decode("", (byte) 81, 65);
            encryptedStrings[52] = StringDecoderQ.unmask("", (byte) 81, 68);
            encryptedStrings[53] = ConfigTextDecoder.unscramble("", (byte) 81, 67);
            encryptedStrings[54] = CipherErrorMessages.unmask("", (byte) 81, 68);
            encryptedStrings[55] = ErrorFactory.unscramble("", (byte) 81, 67);
            break;
          case 2:
            encryptedStrings[0] = StringDecoder04.decipher("", (byte) 81, 66);
            break;
          case 4:
            encryptedStrings[0] = DebugTextDecoder.decipher("", (byte) 81, 66);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // rethrow rethrows the original throwable unchanged instead of wrapping it, so its type and
      // stack trace survive into the initializer failure.
      throw rethrow(thrown);
    }
  }

  // Target of the string call sites; bootstrap() resolves it by name.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Folds the caller's key with 0x38 and the shared constant. Each index therefore decrypts
    // correctly only under the selector its call site passes.
    long keyValue = key ^ 0x38L ^ 0xbb1779791ff7844fL;
    // The cache makes decryption happen once per index. Later calls return the stored String
    // without touching the cipher.
    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain the cipher or key factory becomes an unchecked error with a fixed
        // message, rather than one of the declared exceptions.
        throw new RuntimeException(StringDecoder10.unwrap("", (byte) 93, 70));
      }

      // Same most-significant-first byte split as in initStrings(), applied to keyValue.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keyValue >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
      }
      // A fresh Cipher is built and initialized for each first-time index, so no cipher state is
      // shared between calls.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Base64-decodes the slot, decrypts it and reads the bytes as UTF-8. A bad key surfaces as
      // BadPaddingException, a wrong length as IllegalBlockSizeException.
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedCache[index];
  }

  /**
   * Bootstrap for every string site; the name argument appears only in the error message, and type
   * must be (int, long)String.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Finds the static target by its one-byte name and a descriptor decoded at run time, then
      // adapts it to the requested type with asType. The result is wrapped in a MutableCallSite,
      // whose target Linkage.site() then checks against type.
      return new MutableCallSite(lookup.findStatic(FileUpdater.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder14.unmask("", (byte) 101, 68), FileUpdater.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure becomes a RuntimeException that carries the site name and
      // requested type. Linkage.site() in turn wraps it as BootstrapMethodError.
      throw new RuntimeException(StringDecoder10.decipher("", (byte) 101, 66) + name + HintStringDecoder.unscramble("", (byte) 101, 67) + type.toString(), e);
    }
  }

  /**
   * Generic rethrow: T is inferred as RuntimeException at the call site, so checked throwables
   * pass without being declared. The RuntimeException return type lets callers write "throw
   * rethrow(t)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Cell 0 of Linkage.cells holds this site's CallSite or its link error. update() calls it with
   * index 33 for the version file's subfolder.
   */
  private static String stringSite0(int index, long key) {
    // A filled cell means linking already happened, successfully or not, so the slow path below
    // runs at most until one result is stored.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The MethodType passed as third argument is what Linkage.site() compares against the
        // target's type.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        // A failed link is stored as well, so every later call rethrows the same error instead of
        // trying to link again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact demands that the call's static type equal the target type (int,long)String.
      // That is why the result is cast to String and index and key keep their int and long types;
      // any change throws WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Exceptions from a(index, key), including its checked cipher exceptions, reach the caller
      // unwrapped although this method declares none.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Shared by all 56 string sites; cell 1 caches the bootstrap MethodHandle, or the error from
   * finding it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Looks up a static method of FileUpdater whose shape is given by bootstrapType().
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FileUpdater.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into the matching LinkageError by Linkage.failure(), then
        // cached like any other link error.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // Throws the cached error on every call once the lookup has failed.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Lookup, name and type, returning Object: the shape bootstrap(...) has and the shape
    // Linkage.site() invokes with.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType siteType() {
    // Every string site calls its target with (int index, long key) and expects a String back.
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Cell 2, one past the bootstrap handle's cell. update() passes index 34, the suffix appended to
   * the version for the downloaded version file.
   */
  private static String stringSite1(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

  /**
   * Cell 3; update() uses index 35 as the warning when the old version file cannot be deleted.
   */
  private static String stringSite2(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 4; update() uses index 36 for the hash file's subfolder.
   */
  private static String stringSite3(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 5; update() uses index 37 for the suffix after the version in the hash file's name.
   */
  private static String stringSite4(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 6; update() uses index 38 as the warning when the old hash file cannot be deleted.
   */
  private static String stringSite5(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 7; index 39 starts the error line for a failed version fetch, before the result's mode.
   */
  private static String stringSite6(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 8; index 40 sits between mode and timestamp in that version-fetch error.
   */
  private static String stringSite7(int index, long key) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 9; index 41 ends the version-fetch error line.
   */
  private static String stringSite8(int index, long key) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 10; index 42 starts the error line for a failed hash fetch.
   */
  private static String stringSite9(int index, long key) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 11; index 43 sits between mode and timestamp in the hash-fetch error.
   */
  private static String stringSite10(int index, long key) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 12; index 44 ends the hash-fetch error line.
   */
  private static String stringSite11(int index, long key) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 13; index 45 is the status text logged when verifyFile returns true.
   */
  private static String stringSite12(int index, long key) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 14; index 46 is the status text logged when verifyFile returns false.
   */
  private static String stringSite13(int index, long key) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 15; index 47 starts the success line that includes the digest.
   */
  private static String stringSite14(int index, long key) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 16; index 48 follows the status in that success line.
   */
  private static String stringSite15(int index, long key) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 17; index 49 follows the digest in that success line.
   */
  private static String stringSite16(int index, long key) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 18; index 50 follows the elapsed milliseconds and ends the line.
   */
  private static String stringSite17(int index, long key) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 19; index 51 starts the success line used when digesting failed.
   */
  private static String stringSite18(int index, long key) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 20; index 52 sits between status and elapsed time in that line.
   */
  private static String stringSite19(int index, long key) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 21; index 53 ends the line without a digest.
   */
  private static String stringSite20(int index, long key) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 22; index 54 is the first error line when the update task throws.
   */
  private static String stringSite21(int index, long key) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 23; index 55 precedes the platform version in the second error line.
   */
  private static String stringSite22(int index, long key) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 24; checkAndRestore() uses index 0 for the info line logged while an update is running.
   */
  private static String stringSite23(int index, long key) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 25; index 1 names the stored file's subfolder in checkAndRestore().
   */
  private static String stringSite24(int index, long key) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 26; index 2 is the suffix after the version in the stored file's name.
   */
  private static String stringSite25(int index, long key) {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 27; index 3 names the hash file's subfolder in checkAndRestore().
   */
  private static String stringSite26(int index, long key) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 28; index 4 is the suffix in the hash file's name there.
   */
  private static String stringSite27(int index, long key) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 29; index 5 is logged when the hash file is missing.
   */
  private static String stringSite28(int index, long key) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 30; index 6 is logged when both the local and the remote enabled flags are false.
   */
  private static String stringSite29(int index, long key) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 31; index 7 is the warning logged with the exception when digesting the stored file
   * fails.
   */
  private static String stringSite30(int index, long key) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 32; index 8 starts the mismatch line, before the computed digest.
   */
  private static String stringSite31(int index, long key) {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 33; index 9 sits between the computed digest and the expected token.
   */
  private static String stringSite32(int index, long key) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 34; index 10 ends the mismatch line.
   */
  private static String stringSite33(int index, long key) {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 35; index 11 is the error logged when the hash-file check fails.
   */
  private static String stringSite34(int index, long key) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 36; index 12 is compared with the name of the folder holding the core file.
   */
  private static String stringSite35(int index, long key) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 37; index 13 goes between version and mode in the new jar name.
   */
  private static String stringSite36(int index, long key) {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(37, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 38; index 14 follows the mode in the new jar name.
   */
  private static String stringSite37(int index, long key) {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(38, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 39; index 15 replaces index 13 when the first name equals the current jar's name.
   */
  private static String stringSite38(int index, long key) {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 40; index 16 replaces index 14 in that same case.
   */
  private static String stringSite39(int index, long key) {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 41; index 18 is the text searched for in the lower-cased property value to set the
   * windows flag.
   */
  private static String stringSite40(int index, long key) {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(41, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 42; index 17 is the system property key read before the windows check.
   */
  private static String stringSite41(int index, long key) {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(42, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 43; index 26 starts the hook's rename-failure message, before the source file.
   */
  private static String stringSite42(int index, long key) {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(43, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 44; index 27 sits between the source and destination files in that message.
   */
  private static String stringSite43(int index, long key) {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(44, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 45; index 28 is the first element of the first external command.
   */
  private static String stringSite44(int index, long key) {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      try {
        linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(45, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 46; index 29 is prefixed to the old jar's path as that command's second element.
   */
  private static String stringSite45(int index, long key) {
    Linkage linked = Linkage.cells.get(46);
    if (linked == null) {
      try {
        linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(46, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 47; index 30 is the first element of the second external command.
   */
  private static String stringSite46(int index, long key) {
    Linkage linked = Linkage.cells.get(47);
    if (linked == null) {
      try {
        linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(47, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 48; index 31 is prefixed to the path in the second command.
   */
  private static String stringSite47(int index, long key) {
    Linkage linked = Linkage.cells.get(48);
    if (linked == null) {
      try {
        linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(48, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 49; index 32 precedes the path in the exception thrown when starting a command fails.
   */
  private static String stringSite48(int index, long key) {
    Linkage linked = Linkage.cells.get(49);
    if (linked == null) {
      try {
        linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(49, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 50; index 19 follows the version in the hook thread's name.
   */
  private static String stringSite49(int index, long key) {
    Linkage linked = Linkage.cells.get(50);
    if (linked == null) {
      try {
        linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(50, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 51; index 20 is the IllegalStateException message that makes checkAndRestore() return
   * quietly.
   */
  private static String stringSite50(int index, long key) {
    Linkage linked = Linkage.cells.get(51);
    if (linked == null) {
      try {
        linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(51, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 52; index 21 starts the final info line, before the platform name.
   */
  private static String stringSite51(int index, long key) {
    Linkage linked = Linkage.cells.get(52);
    if (linked == null) {
      try {
        linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(52, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 53; index 22 sits between the platform name and the repository suffix.
   */
  private static String stringSite52(int index, long key) {
    Linkage linked = Linkage.cells.get(53);
    if (linked == null) {
      try {
        linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(53, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 54; index 23 follows the suffix in that line.
   */
  private static String stringSite53(int index, long key) {
    Linkage linked = Linkage.cells.get(54);
    if (linked == null) {
      try {
        linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(54, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 55; index 24 sits between the mode and the remote host.
   */
  private static String stringSite54(int index, long key) {
    Linkage linked = Linkage.cells.get(55);
    if (linked == null) {
      try {
        linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(55, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 56, the last of the 57 cells; index 25 ends the final info line.
   */
  private static String stringSite55(int index, long key) {
    Linkage linked = Linkage.cells.get(56);
    if (linked == null) {
      try {
        linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(56, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Holds one link outcome: either a value (a CallSite or the bootstrap MethodHandle) or the
   * LinkageError raised while producing it.
   */
  private static final class Linkage {
    /**
     * 57 cells: cell 0 for stringSite0, cell 1 for the bootstrap handle, and cells 2 to 56 for
     * stringSite1 to stringSite55.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(57);
    /**
     * Null when error is set; the two are never both used.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet only installs into an empty cell. When two threads link at once the first
      // stored outcome wins, and both get it back from cells.get, so the loser's work is dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored error, the same instance every time, or returns the stored value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The bootstrap must return a CallSite whose target type equals arguments[2], the MethodType.
     * Errors pass through unchanged and any other throwable becomes BootstrapMethodError, a
     * LinkageError the site methods cache.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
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

    /**
     * Checks that the bootstrap takes a Lookup first and at least two parameters. It then converts
     * the bootstrap's result to the class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // identity(type).invoke(result) applies invoke's asType conversion, so a result of the
        // wrong class raises ClassCastException, which the catch below turns into
        // BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective lookup failure to the LinkageError a failed JVM link would raise, so the
     * site methods handle both cases alike.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that already is a LinkageError is returned as it is, keeping the original error
      // type.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the default; the checks below replace it for access,
      // missing-method and missing-field failures.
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
      // The cause is the reflective exception's own cause when it has one, otherwise the
      // reflective exception itself. The errors are built with only a message, so initCause can
      // still be called.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Same generic rethrow as rethrow(...); the RuntimeException return type lets each site write
     * "throw Linkage.pass(thrown)" so the compiler sees the method always exits.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
