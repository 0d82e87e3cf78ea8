/*
 * Collects pending entry strings in a concurrent set and runs external commands built from
 * ConnectionState values to act on them. scheduleSave first runs the reset and load command lists,
 * then registers a single 250 ms repeating task. Each tick of that task drains the set, writes the
 * entries to a file under dataDir, runs one shell command that references that file, and deletes
 * the file. A ReentrantLock spans each tick's work, and disable can leave it held so that later
 * ticks return early. Every literal used in commands and log messages comes from a 36-slot table
 * of Base64 ciphertexts, which is filled in the static initializer and decrypted lazily by
 * decryptSiteAuto.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instance fields hold the pending entries, the lock and the flush task for one data directory.
 * The static fields hold the string table, which every instance shares.
 */
public class BlockListManager {

    // Key shared by every encrypted string of this class
    private static final long STRING_KEY = Long.reverse(-5509994612666957948L);

    /**
     * Set inside initEncryptedStrings and XORed with the same mask that decryptSiteAuto applies,
     * to derive the eight key bytes there.
     */
    private static long initSeed;
    /**
     * These are parallel arrays indexed by site number 0 to 35. encryptedStrings holds the Base64
     * text set once at class load. decryptedStrings caches the plaintext, and a null slot means
     * that slot has not been decrypted yet.
     */
    private static final String[] decryptedStrings = new String[36], encryptedStrings = new String[36];
    /**
     * Decrypted from slot 35 during class initialisation, so a key or cipher failure makes loading
     * this class fail rather than surfacing on the first command.
     */
    private static final String preloadedString;

    /**
     * Directory that holds the block list file. The file is created and deleted again on each
     * flush tick.
     */
    private final File dataDir;

    /**
     * A concurrent key set lets addEntry run on any thread while the flush task iterates and
     * removes. A value added twice before a drain is stored once.
     */
    private final Set<String> entries = ConcurrentHashMap.newKeySet();
    /**
     * Held for the whole body of one flush tick. A tick that finds it held does nothing.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private boolean enabled;
    /**
     * Stays null until the first scheduleSave. Once it is set, later scheduleSave calls run their
     * commands but do not schedule a second task.
     */
    private TaskHandle flushTask;

    public boolean isEnabled() {
        return enabled;
    }

    public BlockListManager(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * No validation is done here. A null ip throws NullPointerException because the concurrent key
     * set rejects nulls, and each stored string later becomes one line of the block list file.
     */
    public void addEntry(String ip) {
        entries.add(ip);
    }

    /**
     * Runs the ENABLE_COMMAND value with a 30 second wait, logging anything the command writes to
     * stderr. runCommand only logs and destroys the process on timeout without throwing, so a
     * timed-out command still returns true here. Any exception leaves enabled unchanged and
     * returns false.
     */
    public boolean enable() {
        try {
            String os = ConnectionState.ENABLE_COMMAND.asString(new Object[] {});
            runCommand(os, true, 30);
            // Assigns the field and returns the assigned value in one step.
            return enabled = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Synchronized with scheduleSave so that stopping and scheduling cannot interleave, and it is
     * a no-op when not enabled. If a tick currently holds the lock and disable is called from
     * another thread, lock() blocks until that tick finishes. If disable is called from inside the
     * tick itself, the reentrant lock raises its hold count to two instead.
     */
    public synchronized void disable() {
        if (enabled) {
            enabled = false;
            flushTask.reset();
            if (lock.isLocked()) {
                ErrorLogger.info(decryptSiteAuto(3, STRING_KEY));
                // Stays held so that no further flush runs
                lock.lock();
            }
            // Runs the reset command list only after the task handle is reset and the lock is
            // settled.
            runStartupCommands();
        }
    }

    /**
     * Builds the argument vector by splitting decrypted slot 0 on slot 1 and merges stderr into
     * stdout. Returns true only if the stream ends with every line empty, and returns false on the
     * first non-empty line or on any IOException. The process exit code is never read.
     */
    public boolean checkProcessOutput() {
        try {
            String[] cmd = decryptSiteAuto(0, STRING_KEY).split(decryptSiteAuto(1, STRING_KEY));
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                // Any non-empty output line means the check failed
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        return false;
                    }
                }
                return true;
            } finally {
                if (Collections.singletonList(reader).get(0) != null) {
                    reader.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runtime.exec(String) splits the command on whitespace, so a replaced value that contains
     * spaces becomes several arguments. After a timeout the process is destroyed but execution
     * continues, and stderr is still read when outputError is set.
     */
    private void runCommand(String commandString, boolean outputError, int waitTime) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(commandString);
        if (!process.waitFor(waitTime, TimeUnit.SECONDS)) {
            ErrorLogger.warn(decryptSiteAuto(4, STRING_KEY) + commandString + decryptSiteAuto(5, STRING_KEY) + waitTime + decryptSiteAuto(6, STRING_KEY));
            process.destroy();
        }
        if (outputError) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            try {
                StringBuilder sb = new StringBuilder();
                String str;
                // Lines are concatenated without separators, so a multi-line error is logged as
                // one run of text.
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                if (sb.length() > 0) {
                    ErrorLogger.warn(decryptSiteAuto(7, STRING_KEY) + commandString + decryptSiteAuto(8, STRING_KEY) + sb + decryptSiteAuto(9, STRING_KEY));
                }
            } finally {
                if (Collections.singletonList(reader).get(0) != null) {
                    reader.close();
                }
            }
        }
    }

    /**
     * Runs the reset list, then each LOAD_COMMANDS entry with slot 31 replaced by COMMAND_TARGET
     * and slot 32 by COMMAND_NUMBER in decimal. For example, a COMMAND_NUMBER of 5000 is inserted
     * as the text "5000". Each command gets 10 seconds, and a failure is logged before moving on
     * to the next.
     */
    public synchronized void scheduleSave(AntiBotLauncher launcher) {
        runStartupCommands();
        int entryCount = ConnectionState.COMMAND_NUMBER.asInt();
        ConnectionState.LOAD_COMMANDS.asList(new Object[] {}).forEach(cmd -> {
            cmd = cmd.replace(decryptSiteAuto(31, STRING_KEY), ConnectionState.COMMAND_TARGET.asString(new Object[] {})).replace(decryptSiteAuto(32, STRING_KEY), Integer.toString(entryCount));
            try {
                runCommand(cmd, true, 10);
            } catch (Exception e) {
                ErrorLogger.warn(decryptSiteAuto(33, STRING_KEY) + cmd + decryptSiteAuto(34, STRING_KEY));
            }

        });

        // Only the first call schedules the task. Repeated calls re-run the command lists above
        // and return here.
        if (flushTask != null) {
            return;
        }

        File blocklistFile = new File(dataDir, decryptSiteAuto(2, STRING_KEY));
        // Reused on every tick and touched only while the lock is held. It is cleared first, so
        // each tick writes only what it drained.
        final List<String> list = new ArrayList<>();
        // The task first runs after 250 ms and then repeats every 250 ms, and every tick captures
        // the same file and list.
        flushTask = launcher.getScheduler().schedule(true, () -> {
            // An empty set ends the tick without taking the lock.
            if (entries.isEmpty()) {
                return;
            }
            if (lock.isLocked()) {
                return;
            }
            lock.lock();
            try {
                list.clear();
                // Copies and removes each element through the iterator. An entry added during the
                // drain either lands in this tick or stays for the next one, because the iterator
                // is weakly consistent.
                for (Iterator<String> i = entries.iterator(); i.hasNext(); ) {
                    list.add(i.next());
                    i.remove();
                }
                try {
                    // Opening a PrintWriter on an existing file truncates it to zero length, which
                    // clears any content left by an earlier tick before the new lines are written.
                    if (blocklistFile.exists()) {
                        new PrintWriter(blocklistFile).close();
                    }
                    FileWriteUtils.writeLines(blocklistFile, list.toArray(new String[0]));
                } catch (IOException e) {
                    ErrorLogger.logError(decryptSiteAuto(13, STRING_KEY), e);
                    disable();
                    return;
                }

                // Each BATCH_COMMANDS entry has slot 27 replaced by COMMAND_TARGET and slot 28 by
                // slot 29. It is then wrapped in the slot 26 prefix and the slot 30 suffix and
                // appended in list order.
                StringBuilder exitCommands = new StringBuilder();
                ConnectionState.BATCH_COMMANDS.asList(new Object[] {}).forEach(cmd -> {
                    cmd = cmd.replace(decryptSiteAuto(27, STRING_KEY), ConnectionState.COMMAND_TARGET.asString(new Object[] {})).replace(decryptSiteAuto(28, STRING_KEY), decryptSiteAuto(29, STRING_KEY));
                    exitCommands.append(decryptSiteAuto(26, STRING_KEY)).append(cmd).append(decryptSiteAuto(30, STRING_KEY));
                });

                // The absolute path has every occurrence of slot 14's text replaced with slot 15's
                // before it is embedded in the command.
                String shell = blocklistFile.getAbsolutePath().replace(decryptSiteAuto(14, STRING_KEY), decryptSiteAuto(15, STRING_KEY));
                try {
                    String command = decryptSiteAuto(16, STRING_KEY) + shell + decryptSiteAuto(17, STRING_KEY) + exitCommands + decryptSiteAuto(18, STRING_KEY);
                    // The built command is passed as the fourth element of an explicit argument
                    // array, so it reaches the program as a single argument and is not split on
                    // whitespace.
                    Process process = Runtime.getRuntime().exec(new String[] {decryptSiteAuto(19, STRING_KEY), decryptSiteAuto(20, STRING_KEY), decryptSiteAuto(21, STRING_KEY), command });
                    // On timeout the process is destroyed and the tick still continues to the
                    // delete step below.
                    if (!process.waitFor(15L, TimeUnit.SECONDS)) {
                        ErrorLogger.warn(decryptSiteAuto(22, STRING_KEY));
                        process.destroy();
                    }
                } catch (IOException | InterruptedException e) {
                    ErrorLogger.logError(decryptSiteAuto(23, STRING_KEY), e);
                    // Unlike the write failure, execution falls through to the delete step after
                    // disabling.
                    disable();
                }

                // The file is removed at the end of every tick. If it cannot be deleted, the
                // manager is disabled.
                if (blocklistFile.exists() && !blocklistFile.delete()) {
                    ErrorLogger.warn(decryptSiteAuto(24, STRING_KEY) + blocklistFile + decryptSiteAuto(25, STRING_KEY));
                    disable();
                }
            } finally {
                // Releases one hold only. If disable ran inside this tick it took a second hold,
                // so the lock stays held and later ticks return at the isLocked check.
                lock.unlock();
            }
        }, 250L, 250L, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs each RESET_COMMANDS entry with slot 10 replaced by COMMAND_TARGET, waiting up to 10
     * seconds each. stderr is not collected, and an exception is logged before continuing with the
     * next entry.
     */
    private void runStartupCommands() {
        ConnectionState.RESET_COMMANDS.asList(new Object[] {}).forEach(cmd -> {
            cmd = cmd.replace(decryptSiteAuto(10, STRING_KEY), ConnectionState.COMMAND_TARGET.asString(new Object[] {}));
            try {
                runCommand(cmd, false, 10);
            } catch (Exception e) {
                ErrorLogger.warn(decryptSiteAuto(11, STRING_KEY) + cmd + decryptSiteAuto(12, STRING_KEY));
            }
        });
    }

    // Decrypts the string table entry on first use and caches it
    private static String decryptSiteAuto(int siteKey, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key bytes are taken big-endian. The loop shifts left by i*8 and keeps the top eight
        // bits, so k = 0x0102030405060708 gives the bytes 01 through 08 in order.
        long k = key ^ 0x37L ^ 0x2b65ea563277139cL;
        // Decryption runs only while the slot is null. Each slot is therefore decrypted once, and
        // every later call returns the cached string.
        if (decryptedStrings[siteKey] == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain either cipher object surfaces as an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderA5.decodeStringD("", (byte) 17, 68));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (k << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key is built through DESKeySpec from the eight
            // derived bytes, with an eight-byte zero IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded before decryption, and the plaintext is read as
            // UTF-8. A null encryptedStrings slot would throw here.
            decryptedStrings[siteKey] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[siteKey])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[siteKey];
    }

    /**
     * Fills encryptedStrings before any decryptSiteAuto call. With j = 1 the loop body runs once
     * with i = 0, filling slots 0 through 35.
     */
    private static void initEncryptedStrings() {

        final Cipher cipher;
        final SecretKeyFactory secretKeyFactory;
        try {
            initSeed = 2449630216013287930L;
            long l = initSeed ^ 0x2b65ea563277139cL;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0, j = 1; i < j; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderA5.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[1] = StringDecoderA3.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[2] = StringDecoderH.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[3] = StringDecoderC.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[4] = StringDecoderH.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[5] = StringDecoderB.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[6] = StringDecoderB.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[7] = StringDecoderG.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[8] = StringDecoderC2.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[9] = StringDecoderD3.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[10] = StringDecoderI.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[11] = StringDecoderC4.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[12] = StringDecoderC2.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[13] = StringDecoderG.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[14] = StringDecoderD2.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[15] = StringDecoderB3.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[16] = StringDecoderE.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[17] = StringDecoderC.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[18] = StringDecoderD3.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[19] = StringDecoderB3.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[20] = StringDecoderG.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[21] = StringDecoderH.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[22] = StringDecoderG.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[23] = StringDecoderF.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[24] = StringDecoderH2.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[25] = StringDecoderI.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[26] = StringDecoderC2.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[27] = StringDecoderA4.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[28] = StringDecoderE2.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[29] = StringDecoderJ.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[30] = StringDecoderD3.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[31] = StringDecoderA4.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[32] = StringDecoderC2.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[33] = StringDecoderA.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[34] = StringDecoderE2.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[35] = StringDecoderD2.decodeStringE("", (byte) 97, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderC2.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[1] = StringDecoderH2.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[2] = StringDecoderC4.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[3] = StringDecoderE2.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[4] = StringDecoderC2.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[5] = StringDecoderI.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[6] = StringDecoderE2.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[7] = StringDecoderC4.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[8] = StringDecoderD3.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[9] = StringDecoder2.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[10] = StringDecoderA5.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[11] = StringDecoderC.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[12] = StringDecoderD2.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[13] = StringDecoderD2.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[14] = StringDecoderK.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[15] = StringDecoderB.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[16] = StringDecoderI.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[17] = StringDecoderC5.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[18] = StringDecoderF2.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[19] = StringDecoderF.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[20] = StringDecoderH.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[21] = DescriptorDecoder.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[22] = StringDecoderB.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[23] = StringDecoderC4.decodeStringE("", (byte) 97, 69);
                        encryptedStrings[24] = StringDecoderF2.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[25] = StringDecoderB3.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[26] = StringDecoderD2.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[27] = StringDecoderG.decodeStringC("", (byte) 97, 67);
                        encryptedStrings[28] = StringDecoderA5.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[29] = StringDecoderA5.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[30] = StringDecoderE.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[31] = StringDecoderG.decodeStringF("", (byte) 97, 70);
                        encryptedStrings[32] = DescriptorDecoder2.decodeStringD("", (byte) 97, 68);
                        encryptedStrings[33] = StringDecoderC4.decodeStringB("", (byte) 97, 66);
                        encryptedStrings[34] = StringDecoderA.decodeStringA("", (byte) 97, 65);
                        encryptedStrings[35] = StringDecoderC3.decodeStringF("", (byte) 97, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderC2.decodeStringE("", (byte) 97, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderL.decodeStringE("", (byte) 97, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any Throwable, checked ones included, is rethrown as is without wrapping.
            throw rethrow(t);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so t is thrown unchanged while the compiler
     * accepts it as undeclared. The RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        // This must run before slot 35 is decrypted below, because decryptSiteAuto Base64-decodes
        // encryptedStrings, which are null until this fills them.
        initEncryptedStrings();
        try {
            preloadedString = decryptSiteAuto(35, STRING_KEY);
        } catch (Exception e) {
            // A checked decryption exception escapes the static initializer unwrapped by rethrow.
            // The JVM then reports it as a failure to initialise this class.
            throw rethrow(e);
        }
    }
}
