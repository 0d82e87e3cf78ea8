/*
 * Checks for, downloads and stages an update file. runUpdate downloads a file from the remote
 * config's base URL into a path under context.getFile(). installUpdate checks that file's hash
 * against the remote config, then registers a shutdown hook that renames it into the parent of the
 * data folder and deletes the file currently in use. The two share the running flag: runUpdate
 * holds it for its whole task, and installUpdate will not proceed while it is set. Every log text,
 * path piece and command element comes from a decodeString method, which links a call site once
 * through CallSiteLinkage and then calls its (int, long) -> String target; a, found by bootstrap,
 * decrypts an entry of strings and caches it.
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
import lombok.Setter;

/**
 * Each instance holds one plugin context and its own running flag, and all instances share the
 * static string tables. Java finishes static initialization before any constructor runs, so the
 * force default can read intKeyBs.
 */
public class UpdateInstaller {

    /**
     * Supplies every path, name, the task manager and the executor used here. Both public
     * workflows query it again on each call instead of keeping results.
     */
    private final PluginDelegate<?> context;
    /**
     * Lets installUpdate go on when remoteConfig.isActive() is false. It starts as intKeyBs != 0,
     * and Lombok generates isForce and setForce for it.
     */
    @Getter @Setter private boolean force = intKeyBs != 0;

    /**
     * runUpdate sets this for the whole download task and clears it in its finally block.
     * installUpdate only reads it, so an install is refused during a download, and a second
     * runUpdate is turned away by the atomic getAndSet.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Only stores the context; no file access, network call or thread happens until a method is
     * called.
     */
    public UpdateInstaller(PluginDelegate<?> context) {
        this.context = context;
    }

    /**
     * Starts a download with no callback, so its outcome shows only in the log.
     */
    public void runUpdateNow() {
        runUpdate(null);
    }

    /**
     * Verifies the downloaded file and schedules its move for JVM shutdown. The method returns
     * with no change if a download is running, the file is missing, no expected hash is known, the
     * update is inactive and not forced, hashing throws, or the hashes differ. The files are
     * replaced later in the shutdown hook, not in this method.
     */
    public void installUpdate() {
        // Reads the flag without claiming it, so a runUpdate that starts after this check can
        // overlap the remaining steps.
        if (running.get()) {
            Logger2.info(decodeString0(keyLongD, keyLongE));
            return;
        }

        // The downloaded file sits at context.getFile() plus a decoded directory segment, and is
        // named baseName plus a decoded suffix.
        String baseName = context.getName2();
        File file = new File(context.getFile() + File.separator + decodeString1(keyLongG, keyLongH ^ zeroInt),
                              baseName + decodeString2(nameIndexJ, keyLongK ^ keyLongL));
        // With no downloaded file there is nothing to install, and the method exits without
        // logging.
        if (!file.exists()) {
            return;
        }

        // expectedHash is the value the remote config publishes. null means none is known, so the
        // method stops silently before any hashing.
        AntiBotUpdater updater = context.getTaskManager();
        RemoteConfig remoteConfig = updater.getScheduler();
        String expectedHash = remoteConfig.getMessage();
        if (expectedHash == null) {
            return;
        }
        // force overrides the remote active flag. With force false and the update inactive, one
        // info line is logged and nothing is installed.
        if (!force && !remoteConfig.isActive()) {
            Logger2.info(decodeString3(levelM, intKeyN));
            return;
        }

        String actualHash;
        // Any exception while hashing ends the install with an error log, and the downloaded file
        // is left where it is.
        try {
            actualHash = FileHash.DEFAULT.hash(file);
        } catch (Exception e) {
            Logger2.error(decodeString4(intKeyP & keyLongQ, intKeyR), e);
            return;
        }

        // A plain String comparison, so FileHash.DEFAULT and the remote config must produce the
        // same text form, letter case included. On a mismatch both values are logged and the
        // current file is kept.
        if (!actualHash.equals(expectedHash)) {
            Logger2.info(decodeString5(keyLongT, nameIndexA ^ keyLongV) + actualHash + decodeString6(keyLongW, intKeyX) + expectedHash + decodeString7(keyLongY, keyLongZ ^ maskOne));
            return;
        }

        // The new file goes next to the data folder, in its parent directory.
        File parentDir = context.getDataFolder().getParentFile();
        // outdatedFile starts as the file behind getConfig2(). If that file's parent directory has
        // the decoded name and parentDir holds a file with the same name, the copy in parentDir
        // becomes the one to replace.
        File ymlFile = context.getConfig2().getFile();
        if (decodeString8(keyLongAc, maskTwo ^ keyLongAe).equals(ymlFile.getParentFile().getName())) {
            File tmp = new File(parentDir, ymlFile.getName());
            if (tmp.exists()) {
                ymlFile = tmp;
            }
        }

        // Runs before the new name is chosen and before the hook is registered. What it changes in
        // parentDir is decided by PluginFiles.
        PluginFiles.prepare(context, parentDir);

        // newName is baseName, a decoded piece, the remote versionTag and another decoded piece,
        // joined in that order.
        final String versionTag = remoteConfig.getSource();
        String newName = baseName + decodeString9(keyLongAf, intKeyAg ^ keyLongAh) + versionTag + decodeString10(emptyArgCount, encryptedCount ^ encryptedCapacity);
        // If newName equaled the current file's name, the hook would rename the download onto that
        // path and then outdatedFile.delete() would remove the file just installed. A second
        // pattern with different decoded pieces avoids that.
        if (ymlFile.getName().equals(newName)) {
            newName = baseName + decodeString11(intKeyAl & intKeyAm, keyLongAn) + versionTag + decodeString12(intKeyAo & intKeyAp, keyLongAq);
        }

        // Final locals, because the hook lambda reads them long after this method has returned.
        final File newFile = new File(parentDir, newName);
        final File outdatedFile = ymlFile;

        // Computed now on the calling thread, so the hook does no property lookup at shutdown.
        // Both the property key and the text searched for in its lowercased value are decoded
        // strings.
        final boolean isWindows = System.getProperty(decodeString14(intKeyAr & intKeyAs, keyLongAt)).toLowerCase(Locale.ENGLISH).contains(decodeString13(intKeyAu & intKeyAv, keyLongAw));
        // The hook body runs at JVM shutdown and replaces the files in a fixed order: check the
        // source, clear the target, rename, delete the old file, and start the command when
        // isWindows is true.
        Thread thread = new Thread(() -> {
            // Checked again because the file can be removed between registration and shutdown. If
            // it is gone, the hook does nothing and the current file survives.
            if (!file.exists()) {
                return;
            }

            // Clears the destination first, because File.renameTo can fail on some platforms when
            // the target exists, and a failed rename aborts the hook below.
            if (newFile.exists()) {
                newFile.delete();
            }

            // On a failed rename the hook throws before the delete, so the current file stays in
            // place and the downloaded file keeps its old name.
            if (!file.renameTo(newFile)) {
                throw new RuntimeException(decodeString15(intKeyBt & intKeyBu, keyLongBv) + file +
                                           decodeString16(intKeyBw, keyLongBx) + newFile);
            }

            // Deleted only after the new file is in place. The return value is ignored, so a
            // failed delete goes unreported.
            outdatedFile.delete();
            // When isWindows is true, an external two-element command is started whose second
            // element ends with the outdated file's absolute path. Runtime.exec does not wait for
            // the process to finish.
            if (isWindows) {
                String path = outdatedFile.getAbsolutePath();
                try {
                    Runtime.getRuntime().exec(new String[] {decodeString17(intKeyCa, keyLongCb), decodeString18(intKeyCd, keyLongCe) + path});
                } catch (IOException e) {
                    throw new RuntimeException(decodeString19(intKeyCf, keyLongCg) + path, e);
                }
            }

        }, baseName + decodeString20(intKeyAx, keyLongAy ^ keyLongAz));
        // The daemon flag comes from intKeyBa. The runtime starts every registered shutdown hook
        // at exit and waits for them, whatever this flag is.
        thread.setDaemon(intKeyBa != 0);
        try {
            // The thread is registered as a hook, not started. Runtime.addShutdownHook throws
            // IllegalStateException once the JVM is already shutting down.
            Runtime.getRuntime().addShutdownHook(thread);
        } catch (IllegalStateException e) {
            // An IllegalStateException is swallowed only when its message equals the decoded text,
            // and then the summary log is skipped. Any other such exception reaches the caller.
            if (decodeString21(intKeyBb, keyLongBc ^ keyLongBd).equals(e.getMessage())) {
                return;
            }
            throw e;
        }

        // Reached only after the hook is registered. The line records the running version, the
        // updater's data segment, the target versionTag and the remote name, so the planned switch
        // is in the log before it happens at shutdown.
        String dataSegment = updater.getDataSegment();
        Logger2.info(decodeString22(intKeyBe, keyLongBf) + context.getVersion() + decodeString23(intKeyBg, keyLongBh ^ keyLongBi) + dataSegment + decodeString24(intKeyBj & intKeyBk, keyLongBl) + versionTag + decodeString25(intKeyBm, keyLongBn) + remoteConfig.getName() + decodeString26(intKeyBo & intKeyBp, keyLongBq));
    }

    /**
     * Downloads the update into a file under context.getFile() and, when a callback is given,
     * reports the result as a Boolean. If a run is already in progress, the callback runs at once
     * on the caller's thread and no task is scheduled.
     */
    public void runUpdate(@Nullable Consumer<Boolean> callback) {
        // running check
        if (running.getAndSet(trueFlag != 0)) {
            // getAndSet claims the flag only if it was clear, so reaching here means another run
            // holds it. The caller is told through the emptyKeyIndex flag, and the flag stays as
            // the other run set it.
            if (callback != null) {
                callback.accept(emptyKeyIndex != 0);
            }
            return;
        }

        // start
        context.setActive(intKeyC2 != 0).execute(() -> {
            // Everything in this lambda runs as the scheduled task. The finally block below clears
            // running on every path, early returns included.
            try {
                // download
                Stopwatch stopwatch = new Stopwatch();
                // A fresh Registry is made for each run and given connect and read timeouts from
                // intKeyCh and intKeyCi before any request is sent.
                Registry tag = Registry.create();
                tag.setConnectTimeout(intKeyCh);
                tag.setReadTimeout(intKeyCi);
                // Target path: context.getFile(), a decoded directory segment, then getName2()
                // plus a decoded suffix.
                File file = new File(context.getFile() + File.separator + decodeString27(intKeyCj, keyLongCk ^ keyLongCl), context.getName2() + decodeString28(intKeyCm, keyLongCn));
                // A leftover file is removed so the download starts with an empty target. If it
                // exists and cannot be deleted, the run ends with an error log and the callback,
                // and nothing is downloaded.
                if (file.exists() && !file.delete()) {
                    Logger2.error(decodeString29(intKeyCo & intKeyCp, keyLongCq));
                    if (callback != null) {
                        callback.accept(intKeyCs != 0);
                    }                    return;
                }
                // The base URL is read from the remote config at this point, so each run uses the
                // current value. intKeyCu is passed as download's third argument.
                ScanResult scanResult = tag.download(context.getTaskManager().getScheduler().getBaseUrl(), file, intKeyCu);
                // A failed download logs the status code and message from scanResult and reports
                // to the callback without throwing.
                if (!scanResult.isSuccess()) {
                    Logger2.warn(decodeString30(intKeyCv, keyLongCw ^ keyLongCx) + scanResult.getStatusCode() + decodeString31(intKeyCy & intKeyCz, keyLongDa) + scanResult.getMessage() + decodeString32(intKeyDb, keyLongDc ^ keyLongDd));
                    if (callback != null) {
                        callback.accept(intKeyDf != 0);
                    }                    return;
                }
                // Read just after the download returns. The logged time therefore also covers
                // Registry setup and the old-file deletion, since the stopwatch started before
                // both.
                long ms = stopwatch.elapsed();

                // hash
                try {
                    // The hash is computed only for this log line. If hashing throws, the fallback
                    // line below shows just the time, and the run still counts as finished.
                    Logger2.info(decodeString33(intKeyDh, keyLongDi ^ keyLongDj) + ms + decodeString34(intKeyDk, keyLongDl ^ keyLongDm) + FileHash.DEFAULT.hash(file) + decodeString35(intKeyDn, keyLongDo ^ keyLongDp));
                } catch (Exception e) {
                    Logger2.info(decodeString36(intKeyDr, keyLongDs) + ms + decodeString37(intKeyDt, keyLongDu ^ keyLongDv));
                }

                // Success is reported only after logging and only when no exception left the steps
                // above.
                if (callback != null) {
                    callback.accept(intKeyDx != 0);
                }
            } catch (Exception e) {
                // Any Exception from setup, download or logging lands here: two warnings, the
                // second naming the plugin through getName2(), then the callback. An Error is not
                // caught, but finally still clears running.
                Logger2.warn(decodeString38(intKeyDz, keyLongEa ^ keyLongEb));
                Logger2.warn(decodeString39(intKeyEd & intKeyEe, keyLongEf) + context.getName2());
                if (callback != null) {
                    callback.accept(intKeyEh != 0);
                }
            } finally {
                // Runs after every return and catch above. Without it the first download would
                // leave running set, and every later runUpdate and installUpdate would be refused.
                running.set(intKeyEj != 0);
            }
        });
    }

    /**
     * These static constants are evaluated in textual order during class initialization, before
     * the static block. Each decodeString call takes one int and one long from them, sometimes
     * combined by XOR or AND at the call site.
     */
    private static int keyLongD = Integer.reverse(0);
    /**
     * Long.reverse mirrors the bit order of the 64-bit value; fields built like this supply the
     * long key arguments.
     */
    private static long keyLongE = Long.reverse(-5120898928879200981L);
    /**
     * a >>> n | a << -n rotates a right by n, and ~n + 1 is just -n. For int only the low five
     * bits of a shift distance count, so 63 acts as 31 and -63 as 1, which together make 32.
     */
    private static int keyLongG = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << ~63 + 1;
    private static long keyLongH = Long.reverse(-1085673662755236565L);
    private static long zeroInt = Long.reverse(5188146770730811392L);
    private static int nameIndexJ = Integer.reverse(1073741824);
    private static long keyLongK = Long.reverse(-1085673662755236565L);
    private static long keyLongL = Long.reverse(5188146770730811392L);
    private static int levelM = Integer.reverse(-1073741824);
    private static long intKeyN = Long.reverse(-5120898928879200981L);
    /**
     * & ~0 masks with all ones and changes nothing. The distances 209 and -209 reduce to 17 and
     * 15, which sum to 32, so this is a right rotation by 17.
     */
    private static int intKeyP = (524288 >>> 209 | 524288 << -209) & ~0;
    private static int keyLongQ = Integer.reverse(-1);
    private static long intKeyR = Long.reverse(-5120898928879200981L);
    private static int keyLongT = 40 >>> 195 | 40 << ~195 + 1;
    private static long nameIndexA = Long.reverse(-1085673662755236565L);
    private static long keyLongV = Long.reverse(5188146770730811392L);
    private static int keyLongW = Integer.reverse(1610612736);
    private static long intKeyX = Long.reverse(-5120898928879200981L);
    private static int keyLongY = Integer.reverse(-536870912);
    private static long keyLongZ = Long.reverse(-1085673662755236565L);
    private static long maskOne = Long.reverse(5188146770730811392L);
    private static int keyLongAc = Integer.reverse(268435456);
    private static long maskTwo = Long.reverse(-1085673662755236565L);
    private static long keyLongAe = Long.reverse(5188146770730811392L);
    private static int keyLongAf = 1179648 >>> 177 | 1179648 << ~177 + 1;
    private static long intKeyAg = Long.reverse(-1085673662755236565L);
    private static long keyLongAh = Long.reverse(5188146770730811392L);
    private static int emptyArgCount = Integer.reverse(1342177280);
    private static long encryptedCount = Long.reverse(-1085673662755236565L);
    private static long encryptedCapacity = Long.reverse(5188146770730811392L);
    private static int intKeyAl = -2147483643 >>> 95 | -2147483643 << ~95 + 1;
    private static int intKeyAm = (-1 >>> 102 | -1 << ~102 + 1) & ~0;
    private static long keyLongAn = Long.reverse(-5120898928879200981L);
    private static int intKeyAo = 805306368 >>> 58 | 805306368 << ~58 + 1;
    private static int intKeyAp = Integer.reverse(-1);
    private static long keyLongAq = Long.reverse(-5120898928879200981L);
    /**
     * This one writes the negative distance directly. 132 reduces to 4 and -132 to 28, which again
     * sum to 32.
     */
    private static int intKeyAr = 208 >>> 132 | 208 << -132;
    private static int intKeyAs = Integer.reverse(-1);
    private static long keyLongAt = Long.reverse(-5120898928879200981L);
    private static int intKeyAu = Integer.reverse(1879048192);
    private static int intKeyAv = -1 >>> 234 | -1 << ~234 + 1;
    private static long keyLongAw = Long.reverse(-5120898928879200981L);
    private static int intKeyAx = Integer.reverse(-268435456);
    private static long keyLongAy = Long.reverse(-1085673662755236565L);
    private static long keyLongAz = Long.reverse(5188146770730811392L);
    private static int intKeyBa = 33554432 >>> 121 | 33554432 << -121;
    private static int intKeyBb = 131072 >>> 173 | 131072 << ~173 + 1;
    private static long keyLongBc = Long.reverse(-1085673662755236565L);
    private static long keyLongBd = Long.reverse(5188146770730811392L);
    private static int intKeyBe = Integer.reverse(-2013265920);
    private static long keyLongBf = Long.reverse(-5120898928879200981L);
    private static int intKeyBg = Integer.reverse(1207959552);
    private static long keyLongBh = Long.reverse(-1085673662755236565L);
    private static long keyLongBi = Long.reverse(5188146770730811392L);
    private static int intKeyBj = 2490368 >>> 17 | 2490368 << -17;
    private static int intKeyBk = (-1 >>> 91 | -1 << -91) & ~0;
    private static long keyLongBl = Long.reverse(-5120898928879200981L);
    private static int intKeyBm = Integer.reverse(671088640);
    private static long keyLongBn = Long.reverse(-5120898928879200981L);
    private static int intKeyBo = Integer.reverse(-1476395008);
    private static int intKeyBp = Integer.reverse(-1);
    private static long keyLongBq = Long.reverse(-5120898928879200981L);
    private static int intKeyBs = (33554432 >>> 25 | 33554432 << -25) & ~0;
    private static int intKeyBt = 90112 >>> 76 | 90112 << -76;
    private static int intKeyBu = -1 >>> 86 | -1 << ~86 + 1;
    private static long keyLongBv = Long.reverse(-5120898928879200981L);
    private static int intKeyBw = Integer.reverse(-402653184);
    private static long keyLongBx = Long.reverse(-5120898928879200981L);
    private static int intKeyCa = Integer.reverse(402653184);
    private static long keyLongCb = Long.reverse(-5120898928879200981L);
    private static int intKeyCd = 419430400 >>> 248 | 419430400 << ~248 + 1;
    private static long keyLongCe = Long.reverse(-5120898928879200981L);
    private static int intKeyCf = Integer.reverse(1476395008);
    private static long keyLongCg = Long.reverse(-5120898928879200981L);
    /**
     * Used as the connect timeout of the Registry in runUpdate, with intKeyCi next to it as the
     * read timeout.
     */
    private static int intKeyCh = Integer.reverse(850919424);
    private static int intKeyCi = -1073741356 >>> 26 | -1073741356 << -26;
    private static int intKeyCj = (221184 >>> 13 | 221184 << -13) & ~0;
    private static long keyLongCk = Long.reverse(-1085673662755236565L);
    private static long keyLongCl = Long.reverse(5188146770730811392L);
    private static int intKeyCm = 29360128 >>> 20 | 29360128 << -20;
    private static long keyLongCn = Long.reverse(-5120898928879200981L);
    private static int intKeyCo = (-402653184 >>> 187 | -402653184 << -187) & ~0;
    private static int intKeyCp = (-1 >>> 6 | -1 << ~6 + 1) & ~0;
    private static long keyLongCq = Long.reverse(-5120898928879200981L);
    private static int intKeyCs = (0 >>> 252 | 0 << -252) & ~0;
    /**
     * Passed as the third argument of Registry.download in runUpdate.
     */
    private static int intKeyCu = 32768 >>> 100 | 32768 << ~100 + 1;
    private static int intKeyCv = Integer.reverse(2013265920);
    private static long keyLongCw = Long.reverse(-1085673662755236565L);
    private static long keyLongCx = Long.reverse(5188146770730811392L);
    private static int intKeyCy = 992 >>> 197 | 992 << -197;
    private static int intKeyCz = -1 >>> 180 | -1 << -180;
    private static long keyLongDa = Long.reverse(-5120898928879200981L);
    private static int intKeyDb = (Integer.MIN_VALUE >>> 154 | Integer.MIN_VALUE << -154) & ~0;
    private static long keyLongDc = Long.reverse(-1085673662755236565L);
    private static long keyLongDd = Long.reverse(5188146770730811392L);
    private static int intKeyDf = Integer.reverse(0);
    private static int intKeyDh = Integer.reverse(-2080374784);
    private static long keyLongDi = Long.reverse(-1085673662755236565L);
    private static long keyLongDj = Long.reverse(5188146770730811392L);
    private static int intKeyDk = Integer.reverse(1140850688);
    private static long keyLongDl = Long.reverse(-1085673662755236565L);
    private static long keyLongDm = Long.reverse(5188146770730811392L);
    private static int intKeyDn = (146800640 >>> 86 | 146800640 << -86) & ~0;
    private static long keyLongDo = Long.reverse(-1085673662755236565L);
    private static long keyLongDp = Long.reverse(5188146770730811392L);
    private static int intKeyDr = (73728 >>> 107 | 73728 << -107) & ~0;
    private static long keyLongDs = Long.reverse(-5120898928879200981L);
    private static int intKeyDt = (148 >>> 66 | 148 << -66) & ~0;
    private static long keyLongDu = Long.reverse(-1085673662755236565L);
    private static long keyLongDv = Long.reverse(5188146770730811392L);
    private static int intKeyDx = 2048 >>> 139 | 2048 << ~139 + 1;
    private static int intKeyDz = (38 >>> 128 | 38 << ~128 + 1) & ~0;
    private static long keyLongEa = Long.reverse(-1085673662755236565L);
    private static long keyLongEb = Long.reverse(5188146770730811392L);
    private static int intKeyEd = 654311424 >>> 120 | 654311424 << ~120 + 1;
    private static int intKeyEe = Integer.reverse(-1);
    private static long keyLongEf = Long.reverse(-5120898928879200981L);
    private static int intKeyEh = (0 >>> 35 | 0 << ~35 + 1) & ~0;
    private static int intKeyEj = Integer.reverse(0);
    /**
     * trueFlag, emptyKeyIndex and intKeyC2 are read only as x != 0. The same holds for intKeyBa,
     * intKeyBs, intKeyCs, intKeyDf, intKeyDx, intKeyEh and intKeyEj, so for these only zero versus
     * nonzero matters.
     */
    private static int trueFlag = 65536 >>> 144 | 65536 << -144;
    private static int emptyKeyIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int intKeyC2 = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Holds its default 0 until initStrings assigns it during the static block.
     */
    private static long keySeed;

    /**
     * Base64 ciphertext entries. initStrings fills them and a decodes them on demand.
     */
    private static final String[] strings;
    /**
     * intKeyEk sizes stringCache and intKeyEl sizes strings; the static block sets both before
     * initStrings runs.
     */
    private static final int intKeyEk;
    private static final int intKeyEl;
    /**
     * Decrypted strings, one slot per index of strings. A null slot means that index has not been
     * decrypted yet.
     */
    private static final String[] stringCache;

    /**
     * Bootstrap for the string call sites. It finds a static method of this class using the
     * one-byte name array and the descriptor from StringDecoderE3, adapts it to the requested type
     * with asType, and wraps it in a MutableCallSite. Any lookup or adaptation failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(UpdateInstaller.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE3.F("",(byte)117,70), UpdateInstaller.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.F("",(byte)117,70) + name + StringDecryptorF.B("",(byte)117,66) + type.toString(), e);
        }
    }

    // Resolved by name from bootstrap; decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XORs with fixed masks turn the caller's key into the 64-bit key material. Because
        // XOR is associative and commutative, the order of the two steps does not matter.
        key ^= 0x12L;
        key ^= 0xf77434078ab1a3a5L;
        // Two threads racing on the same index can each decrypt it; both store an equal string, so
        // callers see the same text either way.
        String s = stringCache[index];
        if (s == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            // A failed lookup becomes a RuntimeException whose message comes from
            // StringDecryptorE2, and the original cause is not attached.
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorE2.F("",(byte)57,70));
            }
            // Splits the key big-endian. Byte 0 is bits 63..56; byte i shifts left by 8*i and then
            // right by 56, so i = 1 gives bits 55..48 and i = 7 gives bits 7..0.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Initialized for decryption with a DESKeySpec over the 8 key bytes and an all-zero
            // 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8, then stored before it is
            // returned. Padding, block-size and key errors leave as the checked exceptions
            // declared on this method.
            stringCache[index] = s = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return s;
    }

    static {
        // Both sizes come out to 40. For intKeyEk both shift distances reduce to 0, so each side
        // stays 40. For intKeyEl, 335544320 has bits 28 and 26 set; reversed they become bits 3
        // and 5, and 8 + 32 = 40.
        intKeyEk = (40 >>> 32 | 40 << ~32 + 1) & ~0;
        intKeyEl = Integer.reverse(335544320);
        // The arrays must exist before initStrings, which writes indices 0 through 39 of strings.
        stringCache = new String[intKeyEk];
        strings = new String[intKeyEl];
        initStrings();
    }

    /**
     * Fills strings with entries from the decoder classes, each called with an empty string, the
     * byte 7 and a small number. Any Throwable, checked or not, is rethrown unchanged through
     * rethrow.
     */
    private static void initStrings() {
        try {
            // keySeed is set here and XORed with the same fixed mask a uses. The result is split
            // into key bytes in the same big-endian way as in a.
            keySeed = -3123142221078497521L;
            long key = keySeed ^ 0xf77434078ab1a3a5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    // Assigns all forty entries, indices 0 through 39, in order. strings[0] is the
                    // entry a decodes for index 0.
                    case 0:
                        strings[0] = StringDecryptorE2.E("",(byte)7,69);
                        strings[1] = DescriptorDecoder3.F("",(byte)7,70);
                        strings[2] = StringDecryptorE2.F("",(byte)7,70);
                        strings[3] = StringDecoderC5.F("",(byte)7,70);
                        strings[4] = StringDecoderA.D("",(byte)7,68);
                        strings[5] = StringDecoderE3.B("",(byte)7,66);
                        strings[6] = StringDecoderF3.C("",(byte)7,67);
                        strings[7] = DescriptorDecoder2.A("",(byte)7,65);
                        strings[8] = StringDecoderB.C("",(byte)7,67);
                        strings[9] = ByteStringDecoder.B("",(byte)7,66);
                        strings[10] = StringDecoderK.F("",(byte)7,70);
                        strings[11] = StringDecoderK.D("",(byte)7,68);
                        strings[12] = StringDecoderF.C("",(byte)7,67);
                        strings[13] = StringDecoderC3.C("",(byte)7,67);
                        strings[14] = StringDecoderH2.F("",(byte)7,70);
                        strings[15] = StringDecoderC3.B("",(byte)7,66);
                        strings[16] = StringDecoderA.D("",(byte)7,68);
                        strings[17] = ByteStringDecoder.B("",(byte)7,66);
                        strings[18] = DescriptorDecoder2.B("",(byte)7,66);
                        strings[19] = StringDecoderF3.B("",(byte)7,66);
                        strings[20] = StringDecoderB.A("",(byte)7,65);
                        strings[21] = StringDecoderC.E("",(byte)7,69);
                        strings[22] = StringDecoderB2.F("",(byte)7,70);
                        strings[23] = StringDecoderF2.D("",(byte)7,68);
                        strings[24] = StringDecoder13.C("",(byte)7,67);
                        strings[25] = StringDecoderC3.E("",(byte)7,69);
                        strings[26] = StringDecoderD.B("",(byte)7,66);
                        strings[27] = StringDecoderH.F("",(byte)7,70);
                        strings[28] = StringDecoderE2.C("",(byte)7,67);
                        strings[29] = StringDecoderH.C("",(byte)7,67);
                        strings[30] = StringDecoderK.E("",(byte)7,69);
                        strings[31] = StringDecoderB2.E("",(byte)7,69);
                        strings[32] = DescriptorDecoder3.E("",(byte)7,69);
                        strings[33] = DescriptorDecoder2.B("",(byte)7,66);
                        strings[34] = StringDecoderC2.A("",(byte)7,65);
                        strings[35] = StringDecoderK.C("",(byte)7,67);
                        strings[36] = CaptchaStringDecoder.C("",(byte)7,67);
                        strings[37] = DescriptorDecoder2.E("",(byte)7,69);
                        strings[38] = StringDecoderC2.C("",(byte)7,67);
                        strings[39] = StringDecryptorF.E("",(byte)7,69);
                        break;

                    case 1:
                        strings[0] = StringDecoderC5.B("",(byte)7,66);
                        strings[1] = DescriptorDecoder2.F("",(byte)7,70);
                        strings[2] = DescriptorDecoder2.D("",(byte)7,68);
                        strings[3] = StringDecoderF3.C("",(byte)7,67);
                        strings[4] = StringDecoderH.E("",(byte)7,69);
                        strings[5] = StringDecoderB.A("",(byte)7,65);
                        strings[6] = DescriptorDecoder3.E("",(byte)7,69);
                        strings[7] = StringDecoderB.A("",(byte)7,65);
                        strings[8] = StringDecoder2.B("",(byte)7,66);
                        strings[9] = StringDecoderF2.D("",(byte)7,68);
                        strings[10] = StringDecoderE3.C("",(byte)7,67);
                        strings[11] = StringDecoderB2.B("",(byte)7,66);
                        strings[12] = StringDecoderD.A("",(byte)7,65);
                        strings[13] = StringDecoder2.B("",(byte)7,66);
                        strings[14] = StringDecoderF2.A("",(byte)7,65);
                        strings[15] = StringDecoderC4.C("",(byte)7,67);
                        strings[16] = StringDecoderB2.A("",(byte)7,65);
                        strings[17] = StringDecoderE.D("",(byte)7,68);
                        strings[18] = DescriptorDecoder3.A("",(byte)7,65);
                        strings[19] = ByteStringDecoder.C("",(byte)7,67);
                        strings[20] = StringDecoder2.D("",(byte)7,68);
                        strings[21] = ByteStringDecoder.A("",(byte)7,65);
                        strings[22] = StringDecoderE3.F("",(byte)7,70);
                        strings[23] = StringDecoderH2.A("",(byte)7,65);
                        strings[24] = StringDecoderD.D("",(byte)7,68);
                        strings[25] = StringDecoderB2.C("",(byte)7,67);
                        strings[26] = StringDecoderE2.A("",(byte)7,65);
                        strings[27] = DescriptorDecoder2.C("",(byte)7,67);
                        strings[28] = StringDecoderC.A("",(byte)7,65);
                        strings[29] = StringDecryptorF.F("",(byte)7,70);
                        strings[30] = StringDecryptorF.C("",(byte)7,67);
                        strings[31] = StringDecoderF.E("",(byte)7,69);
                        strings[32] = StringDecoderE3.F("",(byte)7,70);
                        strings[33] = CaptchaStringDecoder.F("",(byte)7,70);
                        strings[34] = DescriptorDecoder2.B("",(byte)7,66);
                        strings[35] = StringDecoderA.B("",(byte)7,66);
                        strings[36] = StringDecoderE3.F("",(byte)7,70);
                        strings[37] = DescriptorDecoder2.E("",(byte)7,69);
                        strings[38] = CaptchaStringDecoder.C("",(byte)7,67);
                        strings[39] = StringDecoderD.E("",(byte)7,69);
                        break;

                    case 2:
                        strings[0] = ByteStringDecoder.E("",(byte)7,69);
                        break;

                    case 4:
                        strings[0] = StringDecoderF2.E("",(byte)7,69);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {throw rethrow(thrown);}
    }

    /**
     * Throws t as it is. The cast to T is erased, so checked throwables pass through without a
     * wrapper, and the RuntimeException return type lets callers write throw rethrow(t) so the
     * compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Returns the string for the given index and key through the call site cached in cell 0,
     * linking it on first use. installUpdate uses it for the line logged when a download is
     * already running.
     */
    private static String decodeString0(int localIndex, long localKey) {
        // A null cell means this site is not linked yet. The bootstrap handle is invoked with this
        // class's lookup, a name and the (int, long) -> String type, and keep stores the result
        // once.
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(0, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored, not retried. Every later call gets the same error
                // rethrown from get().
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) -> String type. site() has already checked
            // the target type against stringSiteType(), and the String cast gives this call that
            // return type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            // Throwables from the target, including the checked cipher exceptions of a, leave
            // through pass without a wrapper.
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the bootstrap handle that every decodeString method shares. It is a static
     * method of this class with the (Lookup, String, MethodType) -> Object type that bootstrap
     * has.
     */
    private static MethodHandle bootstrapHandle() {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(com.prisarel.antibot.UpdateInstaller.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(1, null, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(1, null, error);
            }
        }
        // get() rethrows a stored failure on every call, so a failed lookup here breaks every
        // decodeString method.
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches bootstrap's signature exactly, because findStatic needs identical return and
     * parameter types, not just compatible ones.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * This type is passed to the bootstrap and also checked by site(), so it must match the
     * parameters of the decodeString methods and the invokeExact calls.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking and call as decodeString0, through cell 2. installUpdate uses it for the
     * directory segment of the downloaded file's path.
     */
    private static String decodeString1(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(2, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3. Supplies the suffix appended to baseName in the downloaded file's name in
     * installUpdate.
     */
    private static String decodeString2(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(3, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4. Supplies the info line installUpdate logs when the update is inactive and force is
     * off.
     */
    private static String decodeString3(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(4, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5. Supplies the text of the error log written when hashing the downloaded file throws.
     */
    private static String decodeString4(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(5, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6. Supplies the text before the actual hash in the mismatch log line.
     */
    private static String decodeString5(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(6, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7. Supplies the text between the actual and expected hash in the mismatch log line.
     */
    private static String decodeString6(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(7, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8. Supplies the text after the expected hash in the mismatch log line.
     */
    private static String decodeString7(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(8, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9. Supplies the name compared with the config file's parent directory when
     * installUpdate picks the file to replace.
     */
    private static String decodeString8(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(9, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10. Supplies the piece between baseName and versionTag in the normal newName.
     */
    private static String decodeString9(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(10, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11. Supplies the piece after versionTag in the normal newName.
     */
    private static String decodeString10(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(11, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12. Supplies the piece between baseName and versionTag in the alternate newName used
     * when the names collide.
     */
    private static String decodeString11(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(12, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13. Supplies the piece after versionTag in the alternate newName.
     */
    private static String decodeString12(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(13, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14. Supplies the text searched for in the lowercased property value that sets
     * isWindows.
     */
    private static String decodeString13(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(14, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15. Supplies the key of the system property read for isWindows.
     */
    private static String decodeString14(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(15, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16. Supplies the opening text of the exception the hook throws when the rename fails.
     */
    private static String decodeString15(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(16, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17. Supplies the text between the source and target files in that rename-failure
     * message.
     */
    private static String decodeString16(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(17, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18. Supplies the first element of the command the hook runs when isWindows is true.
     */
    private static String decodeString17(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(18, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19. Supplies the prefix put before the outdated file's path in the command's second
     * element.
     */
    private static String decodeString18(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(19, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20. Supplies the message for the RuntimeException that wraps an IOException from
     * Runtime.exec.
     */
    private static String decodeString19(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(20, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21. Supplies the suffix added to baseName to form the shutdown hook thread's name.
     */
    private static String decodeString20(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(21, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22. Supplies the message that decides whether an IllegalStateException from
     * addShutdownHook is swallowed.
     */
    private static String decodeString21(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(22, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23. Supplies the opening text of the summary log, before the running version.
     */
    private static String decodeString22(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(23, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24. Supplies the text between the version and the updater's data segment in the summary
     * log.
     */
    private static String decodeString23(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(24, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25. Supplies the text between the data segment and versionTag in the summary log.
     */
    private static String decodeString24(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(25, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26. Supplies the text between versionTag and the remote name in the summary log.
     */
    private static String decodeString25(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(26, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27. Supplies the closing text of the summary log.
     */
    private static String decodeString26(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(27, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28. Supplies the directory segment of runUpdate's download target path.
     */
    private static String decodeString27(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(28, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 29. Supplies the suffix appended to getName2() for runUpdate's download target.
     */
    private static String decodeString28(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(29, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 30. Supplies the error text logged when a leftover download file cannot be deleted.
     */
    private static String decodeString29(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(30, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 31. Supplies the text before the status code in the failed-download warning.
     */
    private static String decodeString30(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(31, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 32. Supplies the text between the status code and the message in the failed-download
     * warning.
     */
    private static String decodeString31(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(32, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 33. Supplies the closing text of the failed-download warning.
     */
    private static String decodeString32(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(33, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 34. Supplies the text before the elapsed milliseconds in the successful-download log.
     */
    private static String decodeString33(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(34, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 35. Supplies the text between the elapsed time and the hash in that log.
     */
    private static String decodeString34(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(35, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 36. Supplies the closing text of the successful-download log that includes the hash.
     */
    private static String decodeString35(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(36, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 37. Supplies the text before the elapsed time in the log written when hashing the
     * download throws.
     */
    private static String decodeString36(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(37, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 38. Supplies the closing text of that hash-less log line.
     */
    private static String decodeString37(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(38, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 39. Supplies the first warning in runUpdate's catch block.
     */
    private static String decodeString38(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(39, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 40, the last of the 41 cells. Supplies the second warning in runUpdate's catch block,
     * which is followed by getName2().
     */
    private static String decodeString39(int localIndex, long localKey) {
        com.prisarel.antibot.UpdateInstaller.CallSiteLinkage linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(40, com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(localIndex, localKey);
        } catch (Throwable thrown) {
            throw com.prisarel.antibot.UpdateInstaller.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Records one linkage result per cell: either a value (a call site or a method handle) or the
     * LinkageError that linking threw. Exactly one of the two is used by get().
     */
    private static final class CallSiteLinkage {
        /**
         * 41 cells: cell 0 and cells 2 to 40 belong to decodeString0 through decodeString39, and
         * cell 1 holds the shared bootstrap handle.
         */
        static final AtomicReferenceArray<com.prisarel.antibot.UpdateInstaller.CallSiteLinkage> cells = new AtomicReferenceArray<>(41);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell. When threads race, the first stored result wins,
         * and every caller gets that same object back from cells.get.
         */
        static com.prisarel.antibot.UpdateInstaller.CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new com.prisarel.antibot.UpdateInstaller.CallSiteLinkage(value, error));

            return cells.get(index);
        }

        /**
         * Throws the stored error on every call instead of returning null, so a failed link never
         * passes for a usable value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Mirrors invokedynamic linkage: invokes the bootstrap with lookup, name and type, and
         * insists that the result is a CallSite whose target has exactly the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // Checked because invokeWithArguments returns Object, so nothing else guarantees a
                // CallSite.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // args[2] is the requested MethodType. A target of any other type would make the
                // later invokeExact fail, so the mismatch is reported here at link time.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Links a constant instead of a call site: it invokes the bootstrap and converts the
         * result to the class given in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least one more parameter;
                // otherwise it is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on identity for the class in args[2] casts the bootstrap's result to that
                // class. A value that does not fit throws ClassCastException, which becomes a
                // BootstrapMethodError below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned as it is; otherwise the type follows the exception: IllegalAccessException
         * gives IllegalAccessError, NoSuchMethodException gives NoSuchMethodError,
         * NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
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
            // The cause is the underlying throwable when there is one, else the reflective
            // exception, so the original stack trace stays reachable.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());

            return error;
        }

        /**
         * Rethrows error unchanged. T is erased, so checked throwables escape without a wrapper,
         * and the RuntimeException return type lets callers write throw pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
