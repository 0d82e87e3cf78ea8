/*
 * Queues IP addresses handed to addIp in a concurrent set and, on a repeating task started by the
 * first blockIps call, writes them to a list file, runs a configured shell script over that file
 * and deletes it. blockIps first runs the configured cleanup commands through unblockAll, then the
 * setup commands with their text and count placeholders filled in. disable turns the enabled flag
 * off, disconnects the task, waits for a running flush and runs the cleanup again. checkAvailable
 * sets that flag from a check command, and isProcessRunning reports on a probe command's output.
 * Numeric settings come from rotated or bit-reversed constants set in the static initializer, and
 * message texts, names and command fragments come from a DES-encrypted string table reached
 * through lazily linked call sites.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Instance state covers one flush pipeline; all numeric settings and the string table are static
 * and are shared by every instance.
 */
public class IpBlocker {

    /**
     * Guards a single flush. The scheduled tick tests isLocked and skips instead of blocking, and
     * disable may take this lock without releasing it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Concurrent set, so addIp may be called from any thread and a repeated address is queued
     * once. The flush tick drains it.
     */
    private final Set<String> pendingIps = ConcurrentHashMap.newKeySet();
    /**
     * Directory that receives the temporary list file on each flush; the file is created inside
     * it, not at this path.
     */
    private final File file;
    /**
     * Null until the first blockIps call, and that call is the only place it is assigned. Because
     * disable does not reset it to null, a later blockIps will not schedule a new task.
     */
    private ClientSession flushTask;
    /**
     * Set to true only by checkAvailable and to false only by disable; the Lombok getter exposes
     * it as isEnabled().
     */
    @Getter
    private boolean enabled;

    /**
     * Reports success when execute returns without throwing, which only needs the check process to
     * start and the wait to finish; its exit code is never examined.
     */
    public boolean checkAvailable() {
        try {
            // Worked values: checkArgCount is 0, so an empty argument array is passed;
            // checkReadErrors is 4096 rotated right by 236 & 31 = 12, giving 1, so stderr is read;
            // checkTimeout is Integer.reverse(0x78000000), which moves bits 30..27 to bits 1..4,
            // giving 30 seconds.
            execute(Settings.checkCommand.decode(new Object[checkArgCount]), checkReadErrors != 0, checkTimeout);
            // checkSuccess is 1024 rotated right by 10, giving 1, so enabled becomes true. On the
            // exception path the flag is left unchanged.
            enabled = checkSuccess != 0;
            return checkSuccess != 0;
        } catch (Exception e) {
            e.printStackTrace();
            // checkFailure is reverse(0) = 0, so any exception from starting or waiting on the
            // check command yields false after the stack trace is printed.
            return checkFailure != 0;
        }
    }

    /**
     * Synchronized with disable, so setup and teardown never interleave. Cleanup commands always
     * run before setup commands, and a repeat call runs both again without scheduling a second
     * flush task.
     */
    public synchronized void blockIps(AntiBotContext context) {
        unblockAll();

        // The count is read once before the loop, so every setup entry receives the same number
        // even if the counter changes meanwhile.
        int currentCount = Settings.counter.count();
        Settings.entries.get(new Object[setupArgCount]).forEach(s -> {
            // Two substitutions per entry: one placeholder becomes Settings.text, the other
            // becomes the decimal count. For a count of 5000, each occurrence of the count
            // placeholder turns into "5000", and an entry with neither placeholder runs unchanged.
            s = s.replace(decodeSetupTextPlaceholder(setupTextPlaceholderIndex, setupTextPlaceholderKey), Settings.text.decode(new Object[setupTextArgCount])).replace(decodeCountPlaceholder(countPlaceholderIndex, countPlaceholderKey ^ countPlaceholderKeyMask), Integer.toString(currentCount));
            try {
                // setupReadErrors is 2^30 rotated right by 30, giving 1, so stderr is read and
                // logged. setupTimeout is reverse(0x50000000), which maps bits 30 and 28 to bits 1
                // and 3, giving 10 seconds.
                execute(s, setupReadErrors != 0, setupTimeout);
            } catch (Exception ex) {
                // The failure is logged with the command text and the loop moves on, so one bad
                // entry does not stop the remaining setup commands or the scheduling below.
                ConsoleLogger.warn(decodeSetupFailurePrefix(setupFailurePrefixIndex, setupFailurePrefixKey) + s + decodeSetupFailureSuffix(setupFailureSuffixIndex, setupFailureSuffixKey ^ setupFailureSuffixKeyMask), new Object[setupFailureArgCount]);
            }
        });

        // Only the first call schedules the flush. Later calls reuse the existing task, even after
        // disable has disconnected it.
        if (flushTask == null) {
            // listFileNameIndex is reverse(2^30) = 2 and its mask is reverse(-1) = -1, so table
            // entry 2 names the file inside the configured directory.
            File file = new File(this.file, decodeListFileName(listFileNameIndex & listFileNameIndexMask, listFileNameKey));
            // Allocated once and captured by the task, then reused on every tick. It is only
            // touched while the lock is held.
            List<String> ips = new ArrayList<>();
            // flushTaskFlag is reverse(Integer.MIN_VALUE) = 1, so true is passed to newTask.
            // flushDelay and flushPeriod are both Long.reverse(0x5F << 56); bits 62 and 60..56
            // move to bits 1 and 3..7, giving 250, so the first tick comes after 250 ms and then
            // every 250 ms.
            flushTask = context.newTask(flushTaskFlag != 0).schedule(() -> {
                // An empty queue ends the tick before any lock, file or process work.
                if (pendingIps.isEmpty()) {
                    return;
                }

                // This check is non-blocking: if a flush or disable holds the lock, the tick is
                // skipped and the queued addresses wait for a later tick.
                if (!lock.isLocked()) {
                    lock.lock();
                    try {
                        // Clears addresses left over from the previous tick, so each file holds
                        // only the addresses drained on this tick.
                        ips.clear();
                        // Removing through the iterator moves each drained address out of the set
                        // exactly once. An address added after the iterator has passed its
                        // position stays queued for the next tick, because ConcurrentHashMap
                        // iterators are weakly consistent.
                        Iterator<String> iterator = pendingIps.iterator();
                        while (iterator.hasNext()) {
                            ips.add(iterator.next());
                            iterator.remove();
                        }

                        try {
                            // Opening a PrintWriter on an existing file truncates it to zero
                            // length, so leftovers from a tick whose delete failed are not mixed
                            // into this list.
                            if (file.exists()) {
                                new PrintWriter(file).close();
                            }
                            // emptyArrayLength is 0, so toArray allocates a String array of
                            // exactly ips.size().
                            FileUtil.writeLines(file, ips.toArray(new String[emptyArrayLength]));
                        } catch (IOException e) {
                            // A write failure logs, calls disable and returns without running the
                            // script. The finally block below still releases this tick's hold on
                            // the lock.
                            ConsoleLogger.error(decodeWriteFailureMessage(writeFailureMessageIndex, writeFailureMessageKey), e, new Object[writeFailureArgCount]);
                            disable();
                            return;
                        }

                        // Built fresh on each tick from the current script entries, so
                        // configuration changes between ticks take effect on the next flush.
                        StringBuilder cmd = new StringBuilder();
                        Settings.scriptEntries.get(new Object[scriptEntriesArgCount]).forEach(s -> {
                            // Each script entry is wrapped as prefix + entry + suffix, after its
                            // text placeholder is replaced with Settings.text and a second
                            // placeholder with a fixed table string. The wrapped entries are
                            // concatenated in list order with nothing between them beyond what the
                            // prefix and suffix add.
                            cmd.append(decodeEntryPrefix(entryPrefixIndex & entryPrefixIndexMask, entryPrefixKey)).append(s.replace(decodeEntryTextPlaceholder(entryTextPlaceholderIndex & entryTextPlaceholderIndexMask, entryTextPlaceholderKey), Settings.text.decode(new Object[entryTextArgCount])).replace(decodeEntryPlaceholder(entryPlaceholderIndex, entryPlaceholderKey), decodeEntryReplacement(entryReplacementIndex, entryReplacementKey))).append(decodeEntrySuffix(entrySuffixIndex, entrySuffixKey));
                        });

                        // The absolute path has one table substring replaced by another before it
                        // is embedded in the script text. An occurrence-free path passes through
                        // unchanged.
                        String absolutePath = file.getAbsolutePath().replace(decodePathSearch(pathSearchIndex, pathSearchKey ^ pathSearchKeyMask), decodePathReplacement(pathReplacementIndex & pathReplacementIndexMask, pathReplacementKey));
                        try {
                            // callFile is the complete script text passed as one argument: prefix,
                            // list-file path, middle, the joined entries, then suffix.
                            String callFile = decodeScriptPrefix(scriptPrefixIndex, scriptPrefixKey ^ scriptPrefixKeyMask) + absolutePath + decodeScriptMiddle(scriptMiddleIndex, scriptMiddleKey ^ scriptMiddleKeyMask) + cmd + decodeScriptSuffix(scriptSuffixIndex, scriptSuffixKey ^ scriptSuffixKeyMask);
                            // scriptCommandLength is reverse(2^29) = 4. The slots resolve to 0, 1
                            // (2^18 rotated right by 18), 2 (reverse(2^30)) and 3
                            // (reverse(0xC0000000)), so all four elements are filled and none is
                            // left null.
                            String[] command = new String[scriptCommandLength];
                            command[shellCommandSlot] = decodeShellCommand(shellCommandIndex, shellCommandKey);
                            command[shellFirstArgumentSlot] = decodeShellFirstArgument(shellFirstArgumentIndex, shellFirstArgumentKey ^ shellFirstArgumentKeyMask);
                            command[shellSecondArgumentSlot] = decodeShellSecondArgument(shellSecondArgumentIndex & shellSecondArgumentIndexMask, shellSecondArgumentKey);
                            command[scriptSlot] = callFile;
                            // exec with a String array passes each element as a separate argument
                            // without whitespace splitting, so the spaces inside callFile reach
                            // the shell intact.
                            Process process = Runtime.getRuntime().exec(command);
                            // scriptTimeout is Long.reverse(0xF000000000000000L), which moves bits
                            // 63..60 to bits 0..3, giving 15 seconds.
                            boolean notTimeout = process.waitFor(scriptTimeout, TimeUnit.SECONDS);
                            // On timeout the process is destroyed after a warning, but the tick
                            // goes on to delete the list file.
                            if (!notTimeout) {
                                ConsoleLogger.warn(decodeScriptTimeoutMessage(scriptTimeoutMessageIndex, scriptTimeoutMessageKey), new Object[scriptTimeoutArgCount]);
                                process.destroy();
                            }
                        } catch (IOException | InterruptedException e) {
                            ConsoleLogger.error(decodeScriptFailureMessage(scriptFailureMessageIndex & scriptFailureMessageIndexMask, scriptFailureMessageKey), e, new Object[scriptFailureArgCount]);
                            disable();
                        }

                        // The list file exists only for the duration of one flush. If it cannot be
                        // deleted, the flush is disabled, because the next write would otherwise
                        // depend on truncating it.
                        if (file.exists() && !file.delete()) {
                            ConsoleLogger.warn(decodeDeleteFailurePrefix(deleteFailurePrefixIndex & deleteFailurePrefixIndexMask, deleteFailurePrefixKey) + file + decodeDeleteFailureSuffix(deleteFailureSuffixIndex & deleteFailureSuffixIndexMask, deleteFailureSuffixKey), new Object[deleteFailureArgCount]);
                            disable();
                        }
                    } finally {
                        // Releases one hold. If disable ran on this same thread during the tick
                        // and took the lock again, a hold remains after this call, and later ticks
                        // see the lock as held and skip.
                        lock.unlock();
                    }
                }
            }, flushDelay, flushPeriod, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Starts the probe command and reads its merged output only until the first non-empty line;
     * the process is never waited for. It returns true when no non-empty line appears and false
     * when one does or when an IOException occurs.
     */
    public boolean isProcessRunning() {
        try {
            // The probe string is split with String.split, which treats the separator as a regular
            // expression, to form the argument list. probeRedirectErrors is 64 rotated right by 6,
            // giving 1, so stderr is merged and either stream counts as output.
            Process process = new ProcessBuilder(decodeProbeCommand(probeCommandIndex, probeCommandKey ^ probeCommandKeyMask).split(decodeProbeSeparator(probeSeparatorIndex, probeSeparatorKey))).redirectErrorStream(probeRedirectErrors != 0).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean hasOutput = false;
            try {
                String line;
                // Blank lines are ignored. The loop stops at the first non-empty line or at end of
                // stream, so the rest of the output is left unread.
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        hasOutput = true;
                        break;
                    }
                }
            } catch (Throwable e) {
                // probeFailureSlot is 0, so the single-element list returns the reader itself,
                // which is never null. The reader is therefore always closed before the original
                // throwable is rethrown.
                if (Collections.singletonList(reader).get(probeFailureSlot) != null) {
                    reader.close();
                }
                throw e;
            }
            if (hasOutput) {
                // probeOutputSlot is 0, so as above the reader is always closed here.
                if (Collections.singletonList(reader).get(probeOutputSlot) != null) {
                    reader.close();
                }
                // probeOutputResult is 0 and 0 & 1 is 0, so any non-empty output line makes this
                // method return false.
                return (probeOutputResult & 1) != 0;
            }
            // probeNoOutputSlot is 0, so the reader is always closed on this path too.
            if (Collections.singletonList(reader).get(probeNoOutputSlot) != null) {
                reader.close();
            }
            // probeNoOutputResult is reverse(Integer.MIN_VALUE) = 1, so output that is empty or
            // only blank lines yields true.
            return (probeNoOutputResult & 1) != 0;
        } catch (IOException e) {
            // probeErrorResult is 0, so a probe that cannot start or be read returns false.
            return probeErrorResult != 0;
        }
    }

    /**
     * Only queues the address; nothing reaches the script until a flush tick drains the set. A
     * null address makes the ConcurrentHashMap-backed set throw NullPointerException.
     */
    public void addIp(String address) {
        pendingIps.add(address);
    }

    /**
     * Runtime.exec with a single String splits it on whitespace without shell quoting, so an
     * argument containing spaces becomes several arguments. Returns normally even on a non-zero
     * exit; only start failures and interrupts reach the caller.
     */
    private void execute(String str, boolean readOutput, int timeout) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(str);
        boolean notTimeout = process.waitFor(timeout, TimeUnit.SECONDS);
        // A timed-out process is destroyed after a warning that names the command and the timeout
        // in seconds. Stderr is still read afterwards if requested.
        if (!notTimeout) {
            ConsoleLogger.warn(decodeTimeoutPrefix(timeoutPrefixIndex & timeoutPrefixIndexMask, timeoutPrefixKey) + str + decodeTimeoutMiddle(timeoutMiddleIndex & timeoutMiddleIndexMask, timeoutMiddleKey) + timeout + decodeTimeoutSuffix(timeoutSuffixIndex, timeoutSuffixKey ^ timeoutSuffixKeyMask), new Object[timeoutArgCount]);
            process.destroy();
        }

        // Only stderr is read, and only when requested; stdout is never consumed here.
        if (readOutput) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            try {
                StringBuilder builder = new StringBuilder();
                String line;
                // Lines are appended without separators, so multi-line error output is logged as
                // one run-together string.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                String err = builder.toString();
                if (!err.isEmpty()) {
                    ConsoleLogger.warn(decodeErrorOutputPrefix(errorOutputPrefixIndex, errorOutputPrefixKey ^ errorOutputPrefixKeyMask) + str + decodeErrorOutputMiddle(errorOutputMiddleIndex & errorOutputMiddleIndexMask, errorOutputMiddleKey) + err + decodeErrorOutputSuffix(errorOutputSuffixIndex & errorOutputSuffixIndexMask, errorOutputSuffixKey), new Object[errorOutputArgCount]);
                }
            } catch (Throwable e) {
                // errorReaderFailureSlot is 0, so the reader itself is returned and closed before
                // the failure is rethrown.
                if (Collections.singletonList(reader).get(errorReaderFailureSlot) != null) {
                    reader.close();
                }
                throw e;
            }
            // errorReaderSlot is 0, so the reader is closed after a normal read as well.
            if (Collections.singletonList(reader).get(errorReaderSlot) != null) {
                reader.close();
            }
        }
    }

    /**
     * Does nothing once enabled is false, so repeated calls are harmless. It expects blockIps to
     * have run, because flushTask is dereferenced without a null check. disabledValue is
     * reverse(0) = 0, so enabled becomes false.
     */
    public synchronized void disable() {
        if (enabled) {
            enabled = disabledValue != 0;
            flushTask.disconnect();

            // If a flush holds the lock on another thread, lock() waits for that flush to finish,
            // so the cleanup commands never run while the script is mid-run. The lock is not
            // released afterwards, so any later tick sees it as held and skips. When called from
            // the flushing thread itself, the reentrant lock is granted at once.
            if (this.lock.isLocked()) {
                ConsoleLogger.error(decodeLockedDisableMessage(lockedDisableMessageIndex, lockedDisableMessageKey ^ lockedDisableMessageKeyMask), new Object[lockedDisableArgCount]);
                lock.lock();
            }

            // Cleanup runs last, after the task has been disconnected and any running flush has
            // finished.
            unblockAll();
        }
    }

    /**
     * Runs each cleanup entry with its text placeholder replaced. cleanupReadErrors is 0, so
     * stderr is not read. cleanupTimeout is 10485760 (10·2^20) rotated right by 20, giving 10
     * seconds. Each failure is logged and the loop continues, and an empty list runs nothing.
     */
    private void unblockAll() {
        Settings.ipsList.get(new Object[cleanupArgCount]).forEach(s -> {
            s = s.replace(decodeCleanupTextPlaceholder(cleanupTextPlaceholderIndex, cleanupTextPlaceholderKey ^ cleanupTextPlaceholderKeyMask), Settings.text.decode(new Object[cleanupTextArgCount]));
            try {
                execute(s, cleanupReadErrors != 0, cleanupTimeout);
            } catch (Exception ex) {
                ConsoleLogger.warn(decodeCleanupFailurePrefix(cleanupFailurePrefixIndex & cleanupFailurePrefixIndexMask, cleanupFailurePrefixKey) + s + decodeCleanupFailureSuffix(cleanupFailureSuffixIndex, cleanupFailureSuffixKey ^ cleanupFailureSuffixKeyMask), new Object[cleanupFailureArgCount]);
            }
        });
    }

    // Encoded string indexes, keys and numeric values used by the methods above
    private static int cleanupFailureArgCount;
    private static int deleteFailurePrefixIndexMask;
    /**
     * Every ...IndexMask field resolves to -1, as reverse(-1) or a rotation of -1, so index & mask
     * leaves the index unchanged.
     */
    private static int listFileNameIndexMask;
    private static int writeFailureArgCount;
    private static int checkFailure;
    private static long entryPlaceholderKey;
    private static int scriptCommandLength;
    private static long countPlaceholderKey;
    private static long pathReplacementKey;
    private static long scriptMiddleKeyMask;
    private static long entryPrefixKey;
    private static int setupReadErrors;
    private static long entryTextPlaceholderKey;
    private static int entryTextPlaceholderIndex;
    private static int shellFirstArgumentIndex;
    private static int errorOutputPrefixIndex;
    private static int deleteFailurePrefixIndex;
    private static long errorOutputPrefixKeyMask;
    private static int setupTimeout;
    private static long timeoutPrefixKey;
    private static int shellCommandSlot;
    private static int scriptSuffixIndex;
    private static long setupTextPlaceholderKey;
    private static long entrySuffixKey;
    private static int cleanupTimeout;
    private static long timeoutSuffixKeyMask;
    private static int cleanupTextPlaceholderIndex;
    private static int errorReaderFailureSlot;
    /**
     * Every ...ArgCount field is set to 0 in the static initializer, so every new Object[...]
     * built from one is an empty argument array.
     */
    private static int setupArgCount;
    private static int timeoutArgCount;
    private static int scriptFailureMessageIndex;
    private static long timeoutSuffixKey;
    private static int pathReplacementIndex;
    private static int timeoutSuffixIndex;
    private static int scriptMiddleIndex;
    private static long entryReplacementKey;
    private static int lockedDisableMessageIndex;
    private static long timeoutMiddleKey;
    private static int probeOutputSlot;
    private static long errorOutputMiddleKey;
    private static int emptyArrayLength;
    private static int pathSearchIndex;
    private static long flushDelay;
    private static int countPlaceholderIndex;
    private static int timeoutPrefixIndexMask;
    private static long scriptFailureMessageKey;
    private static int errorOutputArgCount;
    private static long cleanupFailurePrefixKey;
    private static long shellFirstArgumentKey;
    private static int timeoutMiddleIndex;
    /**
     * Base64 ciphertext table of encodedTableSize (36) entries, filled by initStrings and read by
     * a.
     */
    private static String[] strings;
    private static long setupFailureSuffixKey;
    private static int setupFailurePrefixIndex;
    private static long scriptTimeout;
    private static long deleteFailureSuffixKey;
    private static long probeCommandKey;
    private static int probeRedirectErrors;
    private static long pathSearchKeyMask;
    private static long lockedDisableMessageKeyMask;
    private static int checkTimeout;
    private static long cleanupFailureSuffixKey;
    /**
     * Plain-text cache parallel to strings. A null entry means that index has not been decrypted
     * yet; a fills it on first use.
     */
    private static String[] decoded;
    private static long scriptPrefixKeyMask;
    private static int entryPrefixIndex;
    private static int checkReadErrors;
    private static int cleanupReadErrors;
    private static int errorOutputMiddleIndexMask;
    private static int shellSecondArgumentSlot;
    private static int listFileNameIndex;
    private static int disabledValue;
    private static int errorOutputSuffixIndexMask;
    private static long scriptTimeoutMessageKey;
    private static int timeoutPrefixIndex;
    private static long setupFailurePrefixKey;
    private static long deleteFailurePrefixKey;
    private static int probeNoOutputSlot;
    private static int deleteFailureSuffixIndex;
    private static int flushTaskFlag;
    private static long writeFailureMessageKey;
    private static long errorOutputSuffixKey;
    private static long pathSearchKey;
    private static int shellFirstArgumentSlot;
    private static long bootstrapTextKey;
    private static long probeCommandKeyMask;
    private static long shellCommandKey;
    private static int entrySuffixIndex;
    private static int probeErrorResult;
    private static int scriptSlot;
    private static int probeOutputResult;
    private static int encodedTableSize;
    private static int cleanupArgCount;
    private static int cleanupFailureSuffixIndex;
    private static int bootstrapTextIndex;
    private static long scriptSuffixKeyMask;
    private static long shellSecondArgumentKey;
    private static int checkSuccess;
    private static long scriptMiddleKey;
    private static int shellCommandIndex;
    private static int deleteFailureArgCount;
    private static int entryTextPlaceholderIndexMask;
    private static long cleanupTextPlaceholderKey;
    private static int entryPrefixIndexMask;
    private static long listFileNameKey;
    private static long lockedDisableMessageKey;
    private static long probeSeparatorKey;
    private static int setupTextPlaceholderIndex;
    private static long errorOutputPrefixKey;
    private static long cleanupTextPlaceholderKeyMask;
    private static int bootstrapTextIndexMask;
    private static long countPlaceholderKeyMask;
    private static int probeNoOutputResult;
    private static int decodedCacheSize;
    private static long setupFailureSuffixKeyMask;
    private static int scriptEntriesArgCount;
    private static int scriptPrefixIndex;
    /**
     * Both shifts of 0 are 0, so this starts as index 0.
     */
    private static int probeCommandIndex = 0 >>> 40 | 0 << ~40 + 1;
    private static int cleanupTextArgCount;
    private static long shellFirstArgumentKeyMask;
    private static int scriptFailureArgCount;
    private static int setupFailureSuffixIndex;
    private static int probeFailureSlot;
    private static int cleanupFailurePrefixIndexMask;
    private static int entryReplacementIndex;
    private static int probeSeparatorIndex;
    private static int errorReaderSlot;
    private static int setupTextArgCount;
    private static int entryTextArgCount;
    private static int lockedDisableArgCount;
    private static int cleanupFailurePrefixIndex;
    private static int entryPlaceholderIndex;
    private static int scriptTimeoutArgCount;
    private static int pathReplacementIndexMask;
    private static long scriptSuffixKey;
    private static int writeFailureMessageIndex;
    private static int deleteFailureSuffixIndexMask;
    private static int checkArgCount;
    private static long flushPeriod;
    private static int setupFailureArgCount;
    private static int errorOutputSuffixIndex;
    private static int errorOutputMiddleIndex;
    /**
     * Assigned last in the static initializer, after the string table exists, because decoding
     * reads strings and decoded.
     */
    private static final String bootstrapText;
    private static int timeoutMiddleIndexMask;
    private static int scriptTimeoutMessageIndex;
    private static int shellSecondArgumentIndex;
    private static int shellSecondArgumentIndexMask;
    private static long cleanupFailureSuffixKeyMask;
    /**
     * Written in initStrings and combined there by XOR with a constant to form that method's key.
     */
    private static long stringKeySeed;
    private static int scriptFailureMessageIndexMask;
    private static long scriptPrefixKey;

    static {
        // The values below are rotations written as (x >>> n | x << -n), where ~n + 1 equals -n
        // and & ~0 changes nothing, or bit reversals via Integer.reverse and Long.reverse. For
        // example, 4 >>> (98 & 31 = 2) is 1 and 4 << 30 is 0, so probeSeparatorIndex is 1.
        probeCommandKey = Long.reverse(-4286748819067579675L);
        probeCommandKeyMask = Long.reverse(5620492334958379008L);
        probeSeparatorIndex = (4 >>> 98 | 4 << ~98 + 1) & ~0;
        probeSeparatorKey = Long.reverse(-8466089273267399963L);
        probeRedirectErrors = (64 >>> 230 | 64 << -230) & ~0;
        probeOutputResult = (0 >>> 30 | 0 << -30) & ~0;
        probeOutputSlot = Integer.reverse(0);
        probeNoOutputResult = Integer.reverse(Integer.MIN_VALUE);
        probeNoOutputSlot = (0 >>> 135 | 0 << ~135 + 1) & ~0;
        probeFailureSlot = 0 >>> 60 | 0 << ~60 + 1;
        probeErrorResult = 0 >>> 48 | 0 << ~48 + 1;
        checkArgCount = 0 >>> 142 | 0 << -142;
        checkReadErrors = (4096 >>> 236 | 4096 << -236) & ~0;
        checkTimeout = Integer.reverse(2013265920);
        checkSuccess = (1024 >>> 138 | 1024 << -138) & ~0;
        checkFailure = Integer.reverse(0);
        setupArgCount = (0 >>> 242 | 0 << ~242 + 1) & ~0;
        listFileNameIndex = Integer.reverse(1073741824);
        listFileNameIndexMask = Integer.reverse(-1);
        listFileNameKey = Long.reverse(-8466089273267399963L);
        flushTaskFlag = Integer.reverse(Integer.MIN_VALUE);
        flushDelay = Long.reverse(6845471433603153920L);
        flushPeriod = Long.reverse(6845471433603153920L);
        disabledValue = Integer.reverse(0);
        lockedDisableMessageIndex = Integer.reverse(-1073741824);
        lockedDisableMessageKey = Long.reverse(-4286748819067579675L);
        lockedDisableMessageKeyMask = Long.reverse(5620492334958379008L);
        lockedDisableArgCount = 0 >>> 194 | 0 << -194;
        cleanupArgCount = 0 >>> 218 | 0 << ~218 + 1;
        timeoutPrefixIndex = Integer.reverse(536870912);
        timeoutPrefixIndexMask = Integer.reverse(-1);
        timeoutPrefixKey = Long.reverse(-8466089273267399963L);
        timeoutMiddleIndex = Integer.reverse(-1610612736);
        timeoutMiddleIndexMask = Integer.reverse(-1);
        timeoutMiddleKey = Long.reverse(-8466089273267399963L);
        timeoutSuffixIndex = Integer.reverse(1610612736);
        timeoutSuffixKey = Long.reverse(-4286748819067579675L);
        timeoutSuffixKeyMask = Long.reverse(5620492334958379008L);
        timeoutArgCount = 0 >>> 236 | 0 << ~236 + 1;
        errorOutputPrefixIndex = 14336 >>> 203 | 14336 << -203;
        errorOutputPrefixKey = Long.reverse(-4286748819067579675L);
        errorOutputPrefixKeyMask = Long.reverse(5620492334958379008L);
        errorOutputMiddleIndex = Integer.reverse(268435456);
        errorOutputMiddleIndexMask = Integer.reverse(-1);
        errorOutputMiddleKey = Long.reverse(-8466089273267399963L);
        errorOutputSuffixIndex = (589824 >>> 240 | 589824 << ~240 + 1) & ~0;
        errorOutputSuffixIndexMask = (-1 >>> 116 | -1 << -116) & ~0;
        errorOutputSuffixKey = Long.reverse(-8466089273267399963L);
        errorOutputArgCount = (0 >>> 24 | 0 << -24) & ~0;
        errorReaderSlot = Integer.reverse(0);
        errorReaderFailureSlot = (0 >>> 176 | 0 << ~176 + 1) & ~0;
        cleanupTextPlaceholderIndex = Integer.reverse(1342177280);
        cleanupTextPlaceholderKey = Long.reverse(-4286748819067579675L);
        cleanupTextPlaceholderKeyMask = Long.reverse(5620492334958379008L);
        cleanupTextArgCount = Integer.reverse(0);
        cleanupReadErrors = (0 >>> 161 | 0 << -161) & ~0;
        cleanupTimeout = 10485760 >>> 84 | 10485760 << -84;
        cleanupFailurePrefixIndex = Integer.reverse(-805306368);
        cleanupFailurePrefixIndexMask = Integer.reverse(-1);
        cleanupFailurePrefixKey = Long.reverse(-8466089273267399963L);
        cleanupFailureSuffixIndex = (48 >>> 98 | 48 << ~98 + 1) & ~0;
        cleanupFailureSuffixKey = Long.reverse(-4286748819067579675L);
        cleanupFailureSuffixKeyMask = Long.reverse(5620492334958379008L);
        cleanupFailureArgCount = (0 >>> 116 | 0 << ~116 + 1) & ~0;
        emptyArrayLength = Integer.reverse(0);
        writeFailureMessageIndex = Integer.reverse(-1342177280);
        writeFailureMessageKey = Long.reverse(-8466089273267399963L);
        writeFailureArgCount = Integer.reverse(0);
        scriptEntriesArgCount = (0 >>> 148 | 0 << -148) & ~0;
        pathSearchIndex = (112 >>> 227 | 112 << ~227 + 1) & ~0;
        pathSearchKey = Long.reverse(-4286748819067579675L);
        pathSearchKeyMask = Long.reverse(5620492334958379008L);
        pathReplacementIndex = -1073741821 >>> 30 | -1073741821 << ~30 + 1;
        pathReplacementIndexMask = -1 >>> 52 | -1 << ~52 + 1;
        pathReplacementKey = Long.reverse(-8466089273267399963L);
        scriptPrefixIndex = Integer.reverse(134217728);
        scriptPrefixKey = Long.reverse(-4286748819067579675L);
        scriptPrefixKeyMask = Long.reverse(5620492334958379008L);
        scriptMiddleIndex = (1073741828 >>> 158 | 1073741828 << -158) & ~0;
        scriptMiddleKey = Long.reverse(-4286748819067579675L);
        scriptMiddleKeyMask = Long.reverse(5620492334958379008L);
        scriptSuffixIndex = (9437184 >>> 19 | 9437184 << ~19 + 1) & ~0;
        scriptSuffixKey = Long.reverse(-4286748819067579675L);
        scriptSuffixKeyMask = Long.reverse(5620492334958379008L);
        scriptCommandLength = Integer.reverse(536870912);
        shellCommandSlot = 0 >>> 31 | 0 << ~31 + 1;
        shellCommandIndex = 155648 >>> 77 | 155648 << ~77 + 1;
        shellCommandKey = Long.reverse(-8466089273267399963L);
        shellFirstArgumentSlot = (262144 >>> 82 | 262144 << -82) & ~0;
        shellFirstArgumentIndex = Integer.reverse(671088640);
        shellFirstArgumentKey = Long.reverse(-4286748819067579675L);
        shellFirstArgumentKeyMask = Long.reverse(5620492334958379008L);
        shellSecondArgumentSlot = Integer.reverse(1073741824);
        shellSecondArgumentIndex = 704643072 >>> 185 | 704643072 << ~185 + 1;
        shellSecondArgumentIndexMask = (-1 >>> 140 | -1 << ~140 + 1) & ~0;
        shellSecondArgumentKey = Long.reverse(-8466089273267399963L);
        scriptSlot = Integer.reverse(-1073741824);
        scriptTimeout = Long.reverse(-1152921504606846976L);
        scriptTimeoutMessageIndex = 22528 >>> 170 | 22528 << ~170 + 1;
        scriptTimeoutMessageKey = Long.reverse(-8466089273267399963L);
        scriptTimeoutArgCount = 0 >>> 30 | 0 << -30;
        scriptFailureMessageIndex = Integer.reverse(-402653184);
        scriptFailureMessageIndexMask = -1 >>> 93 | -1 << -93;
        scriptFailureMessageKey = Long.reverse(-8466089273267399963L);
        scriptFailureArgCount = 0 >>> 203 | 0 << ~203 + 1;
        deleteFailurePrefixIndex = 50331648 >>> 21 | 50331648 << ~21 + 1;
        deleteFailurePrefixIndexMask = -1 >>> 152 | -1 << ~152 + 1;
        deleteFailurePrefixKey = Long.reverse(-8466089273267399963L);
        deleteFailureSuffixIndex = Integer.reverse(-1744830464);
        deleteFailureSuffixIndexMask = Integer.reverse(-1);
        deleteFailureSuffixKey = Long.reverse(-8466089273267399963L);
        deleteFailureArgCount = (0 >>> 208 | 0 << -208) & ~0;
        entryPrefixIndex = Integer.reverse(1476395008);
        entryPrefixIndexMask = Integer.reverse(-1);
        entryPrefixKey = Long.reverse(-8466089273267399963L);
        entryTextPlaceholderIndex = (27648 >>> 106 | 27648 << -106) & ~0;
        entryTextPlaceholderIndexMask = Integer.reverse(-1);
        entryTextPlaceholderKey = Long.reverse(-8466089273267399963L);
        entryTextArgCount = (0 >>> 153 | 0 << ~153 + 1) & ~0;
        entryPlaceholderIndex = Integer.reverse(939524096);
        entryPlaceholderKey = Long.reverse(-8466089273267399963L);
        entryReplacementIndex = Integer.reverse(-1207959552);
        entryReplacementKey = Long.reverse(-8466089273267399963L);
        entrySuffixIndex = 31457280 >>> 116 | 31457280 << -116;
        entrySuffixKey = Long.reverse(-8466089273267399963L);
        setupTextPlaceholderIndex = (15872 >>> 137 | 15872 << ~137 + 1) & ~0;
        setupTextPlaceholderKey = Long.reverse(-8466089273267399963L);
        setupTextArgCount = 0 >>> 186 | 0 << -186;
        countPlaceholderIndex = Integer.reverse(67108864);
        countPlaceholderKey = Long.reverse(-4286748819067579675L);
        countPlaceholderKeyMask = Long.reverse(5620492334958379008L);
        setupReadErrors = (1073741824 >>> 126 | 1073741824 << ~126 + 1) & ~0;
        setupTimeout = Integer.reverse(1342177280);
        setupFailurePrefixIndex = 134217729 >>> 219 | 134217729 << -219;
        setupFailurePrefixKey = Long.reverse(-8466089273267399963L);
        setupFailureSuffixIndex = Integer.reverse(1140850688);
        setupFailureSuffixKey = Long.reverse(-4286748819067579675L);
        setupFailureSuffixKeyMask = Long.reverse(5620492334958379008L);
        setupFailureArgCount = 0 >>> 253 | 0 << -253;
        // 0x40000002 rotated right by 28 is 0x4 | 0x20 = 36, so the plain-text cache has 36 slots.
        decodedCacheSize = (1073741826 >>> 60 | 1073741826 << -60) & ~0;
        // 0x240000 rotated right by 16 is 0x24 = 36, matching the indices 0..35 filled by
        // initStrings.
        encodedTableSize = 2359296 >>> 240 | 2359296 << -240;
        bootstrapTextIndex = Integer.reverse(-1006632960);
        bootstrapTextIndexMask = Integer.reverse(-1);
        bootstrapTextKey = Long.reverse(-8466089273267399963L);
        // Both arrays must exist before initStrings fills strings and before the bootstrap text is
        // decoded below. With the order reversed, decoding would dereference a null array.
        decoded = new String[decodedCacheSize];
        strings = new String[encodedTableSize];
        initStrings();
        // bootstrapTextIndex is reverse(0xC4000000), which maps bits 31, 30 and 26 to bits 0, 1
        // and 5, giving 35. That is the last table entry, read through call-site slot 0.
        bootstrapText = decodeBootstrapText(bootstrapTextIndex & bootstrapTextIndexMask, bootstrapTextKey);
    }

    /**
     * Only stores the directory; no command runs and nothing is scheduled until checkAvailable or
     * blockIps is called.
     */
    public IpBlocker(File file) {
        this.file = file;
    }

    /**
     * Bootstrap for every decode call site. It resolves the static method named by the byte array
     * (the method a below) with a descriptor taken from a table string, adapts it with asType to
     * the requested type and wraps it in a MutableCallSite. A lookup failure becomes a
     * RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(IpBlocker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(QuartzStrings.decodeBeta("", (byte) 74, 66),
                    IpBlocker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(JadeStrings.decodeGamma("", (byte) 74, 67) + name
                    + SlateStrings.decodeDelta("", (byte) 74, 68) + type.toString(), e);
        }
    }

    /**
     * Fills the ciphertext table once during class initialization. Any throwable escapes unchanged
     * through rethrowUnchecked, so class initialization fails instead of continuing with a partly
     * filled table.
     */
    private static void initStrings() {
        try {
            stringKeySeed=-6391904871551450845L;
            long key=stringKeySeed^0xc93cbb6626f3b367L;
            Cipher cipher=Cipher.getInstance(new String(
            new byte[]{}
            , StandardCharsets.UTF_8));
            SecretKeyFactory skf=SecretKeyFactory.getInstance(new String(
            new byte[]{}
            , StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 big-endian bytes; for example, 0x0102030405060708 gives
            // the bytes 01, 02, ..., 08.
            byte[] keyBytes=new byte[8];
            keyBytes[0]=(byte)(key>>>56);
            for(int i=1;i < keyBytes.length;i++){
                // Shifting left by 8·i drops the i higher bytes, and >>> 56 keeps the next byte;
                // for i = 1 this yields bits 55..48.
                keyBytes[i]=(byte)(key << i*8 >>> 56);
            }
            // DESKeySpec uses these 8 bytes as the key, and the cipher is initialized with an
            // all-zero 8-byte IV.
            DESKeySpec keySpec=new DESKeySpec(keyBytes);
            SecretKey secretKey=skf.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE,secretKey,new IvParameterSpec(new byte[8]));
            // With passes set to 1, the loop makes one pass with pass = 0.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Pass 0 assigns all 36 entries, indices 0 through 35, to the values
                        // returned by the helper decoders.
                        strings[0] = AmberStrings.decodeAlpha("", (byte) 20, 65);
                        strings[1] = BirchStrings.decodeZeta("", (byte) 20, 70);
                        strings[2] = CedarStrings.decodeDelta("", (byte) 20, 68);
                        strings[3] = DuneStrings.decodeDelta("", (byte) 20, 68);
                        strings[4] = EmberStrings.decodeAlpha("", (byte) 20, 65);
                        strings[5] = AmberStrings.decodeBeta("", (byte) 20, 66);
                        strings[6] = FjordStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[7] = GroveStrings.decodeBeta("", (byte) 20, 66);
                        strings[8] = DuneStrings.decodeGamma("", (byte) 20, 67);
                        strings[9] = JadeStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[10] = HarborStrings.decodeDelta("", (byte) 20, 68);
                        strings[11] = DuneStrings.decodeGamma("", (byte) 20, 67);
                        strings[12] = EmberStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[13] = IvoryStrings.decodeGamma("", (byte) 20, 67);
                        strings[14] = KelpStrings.decodeAlpha("", (byte) 20, 65);
                        strings[15] = FjordStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[16] = LagoonStrings.decodeZeta("", (byte) 20, 70);
                        strings[17] = BirchStrings.decodeDelta("", (byte) 20, 68);
                        strings[18] = MeadowStrings.decodeAlpha("", (byte) 20, 65);
                        strings[19] = NectarStrings.decodeZeta("", (byte) 20, 70);
                        strings[20] = MeadowStrings.decodeDelta("", (byte) 20, 68);
                        strings[21] = NectarStrings.decodeZeta("", (byte) 20, 70);
                        strings[22] = PineStrings.decodeBeta("", (byte) 20, 66);
                        strings[23] = AmberStrings.decodeAlpha("", (byte) 20, 65);
                        strings[24] = FjordStrings.decodeZeta("", (byte) 20, 70);
                        strings[25] = GroveStrings.decodeGamma("", (byte) 20, 67);
                        strings[26] = RidgeStrings.decodeBeta("", (byte) 20, 66);
                        strings[27] = TundraStrings.decodeBeta("", (byte) 20, 66);
                        strings[28] = PineStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[29] = RidgeStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[30] = UmberStrings.decodeAlpha("", (byte) 20, 65);
                        strings[31] = UmberStrings.decodeBeta("", (byte) 20, 66);
                        strings[32] = SlateStrings.decodeDelta("", (byte) 20, 68);
                        strings[33] = NectarStrings.decodeDelta("", (byte) 20, 68);
                        strings[34] = ValleyStrings.decodeAlpha("", (byte) 20, 65);
                        strings[35] = GroveStrings.decodeEpsilon("", (byte) 20, 69);
                        break;
                    case 1:
                        strings[0] = WillowStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[1] = WillowStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[2] = AmberStrings.decodeDelta("", (byte) 20, 68);
                        strings[3] = GroveStrings.decodeGamma("", (byte) 20, 67);
                        strings[4] = UmberStrings.decodeGamma("", (byte) 20, 67);
                        strings[5] = LagoonStrings.decodeBeta("", (byte) 20, 66);
                        strings[6] = NectarStrings.decodeDelta("", (byte) 20, 68);
                        strings[7] = YarrowStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[8] = BirchStrings.decodeDelta("", (byte) 20, 68);
                        strings[9] = HarborStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[10] = ZephyrStrings.decodeAlpha("", (byte) 20, 65);
                        strings[11] = AspenStrings.decodeZeta("", (byte) 20, 70);
                        strings[12] = QuartzStrings.decodeAlpha("", (byte) 20, 65);
                        strings[13] = NectarStrings.decodeAlpha("", (byte) 20, 65);
                        strings[14] = UmberStrings.decodeAlpha("", (byte) 20, 65);
                        strings[15] = SlateStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[16] = IvoryStrings.decodeBeta("", (byte) 20, 66);
                        strings[17] = TundraStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[18] = RidgeStrings.decodeGamma("", (byte) 20, 67);
                        strings[19] = EmberStrings.decodeDelta("", (byte) 20, 68);
                        strings[20] = CedarStrings.decodeZeta("", (byte) 20, 70);
                        strings[21] = CoralStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[22] = CedarStrings.decodeBeta("", (byte) 20, 66);
                        strings[23] = NectarStrings.decodeGamma("", (byte) 20, 67);
                        strings[24] = BasaltStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[25] = CoralStrings.decodeAlpha("", (byte) 20, 65);
                        strings[26] = CedarStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[27] = JadeStrings.decodeGamma("", (byte) 20, 67);
                        strings[28] = MeadowStrings.decodeDelta("", (byte) 20, 68);
                        strings[29] = GroveStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[30] = QuartzStrings.decodeDelta("", (byte) 20, 68);
                        strings[31] = KelpStrings.decodeAlpha("", (byte) 20, 65);
                        strings[32] = DriftStrings.decodeBeta("", (byte) 20, 66);
                        strings[33] = EmberStrings.decodeEpsilon("", (byte) 20, 69);
                        strings[34] = EmberStrings.decodeGamma("", (byte) 20, 67);
                        strings[35] = YarrowStrings.decodeAlpha("", (byte) 20, 65);
                        break;
                    case 2:
                        strings[0] = ZephyrStrings.decodeZeta("", (byte) 20, 70);
                        break;
                    case 4:
                        strings[0] = NectarStrings.decodeDelta("", (byte) 20, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable t){
            // rethrowUnchecked throws t itself. The JVM passes an Error through class
            // initialization as is and wraps any other throwable in ExceptionInInitializerError.
            throw rethrowUnchecked(t);
        }
    }

    // Resolved by name from bootstrap, so this method has to keep the name "a"
    private static String a(int id,long decoderKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call site passes its own key, which is XORed with 0x72 and a fixed constant before
        // the 8 key bytes are derived the same way as in initStrings.
        long key=decoderKey^0x72L^0xc93cbb6626f3b367L;
        // Decryption happens only on the first request for an index. Two threads racing on the
        // same index both decrypt the same ciphertext and store equal strings.
        if(decoded[id] == null){
            Cipher cipher;
            SecretKeyFactory skf;
            try{
                cipher=Cipher.getInstance(new String(
                new byte[]{}
                , StandardCharsets.UTF_8));
                skf=SecretKeyFactory.getInstance(new String(
                new byte[]{}
                , StandardCharsets.UTF_8));
            }
            catch (Exception e){
                // A failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException, so callers need not declare it.
                throw new RuntimeException(
                OnyxStrings.decodeAlpha("", (byte) 105, 65)
                );
            }
            byte[] keyBytes=new byte[8];
            keyBytes[0]=(byte)(key>>>56);
            for(int i=1;i < keyBytes.length;i++){
                keyBytes[i]=(byte)(key << i*8 >>> 56);
            }
            DESKeySpec keySpec=new DESKeySpec(keyBytes);
            SecretKey secretKey=skf.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE,secretKey,new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8 before being cached;
            // bad padding or length surfaces as the declared checked exceptions.
            decoded[id]=new String(cipher.doFinal(Base64.getDecoder().decode(strings[id])),StandardCharsets.UTF_8);
        }
        return decoded[id];
    }

    /**
     * The cast to the type variable is erased, so t is thrown unchanged, including checked
     * exceptions that are not declared. The RuntimeException return type lets callers write throw
     * rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Uses cache slot 0. On first use it links a call site through bootstrapHandle and caches
     * either the site or the LinkageError, so later calls reuse the link or rethrow the same error
     * without retrying.
     */
    private static String decodeBootstrapText(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(0,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. link has already checked that
            // the target matches siteType, and the bootstrap adapted the target with asType.
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            // Checked exceptions from the decrypting target, such as BadPaddingException,
            // propagate unwrapped through the unchecked rethrow.
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 1 caches the MethodHandle of the static bootstrap method with bootstrapType. A
     * ReflectiveOperationException is converted by failure into the matching LinkageError, which
     * is cached and thrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache=CallSiteCache.cells.get(1);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(1, MethodHandles.lookup()
                        .findStatic(IpBlocker.class, "", 
                                        bootstrapType()), null);
            }catch (ReflectiveOperationException e) {
                cache=CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(1, null, le);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape the bootstrap method declares and the shape
     * link invokes with.
     */
    private static MethodType bootstrapType(){ Class<?> [] cs = {MethodHandles.Lookup.class,String.class,MethodType.class}; return MethodType.methodType(Object.class,cs); }

    /**
     * (int, long)String, the shape of every decode helper and of the target method a; link
     * compares the call site's target type against it.
     */
    private static MethodType siteType(){ Class<?> [] cs = { int.class, long.class }; return MethodType.methodType(String.class, cs); }

    /**
     * Slot 2. Its result is the count placeholder that blockIps replaces with the current counter
     * value.
     */
    private static String decodeCountPlaceholder(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(2,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(2, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 3. Its result is the placeholder in setup entries that blockIps replaces with
     * Settings.text.
     */
    private static String decodeSetupTextPlaceholder(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(3,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(3, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 4. Its result is the text placed before a failed setup command in the warning.
     */
    private static String decodeSetupFailurePrefix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(4,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(4, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 5. Its result is the text placed after a failed setup command in the warning.
     */
    private static String decodeSetupFailureSuffix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(5,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(5, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 6. Its result is the name of the list file created inside the configured directory.
     */
    private static String decodeListFileName(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(6,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(6, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 7. Its result is the error message logged when writing the list file fails.
     */
    private static String decodeWriteFailureMessage(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(7,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(7, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 8. Its result is appended after each wrapped script entry.
     */
    private static String decodeEntrySuffix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(8,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(8, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 9. Its result is the second placeholder searched for in each script entry.
     */
    private static String decodeEntryPlaceholder(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(9,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(9, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 10. Its result is the text that replaces that second placeholder in script entries.
     */
    private static String decodeEntryReplacement(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(10,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(10, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 11. Its result is the placeholder in script entries that is replaced with
     * Settings.text.
     */
    private static String decodeEntryTextPlaceholder(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(11,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(11, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 12. Its result is prepended to each script entry.
     */
    private static String decodeEntryPrefix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(12,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(12, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 13. Its result is the substring searched for in the list file's absolute path.
     */
    private static String decodePathSearch(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(13,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(13, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 14. Its result replaces that substring in the path before the path is embedded in the
     * script.
     */
    private static String decodePathReplacement(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(14,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(14, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 15. Its result opens the script text, before the path.
     */
    private static String decodeScriptPrefix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(15,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(15, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 16. Its result sits between the path and the joined entries.
     */
    private static String decodeScriptMiddle(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(16,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(16, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 17. Its result closes the script text.
     */
    private static String decodeScriptSuffix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(17,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(17, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 18. Its result fills element 0 of the four-element command array.
     */
    private static String decodeShellCommand(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(18,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(18, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 19. Its result fills element 1 of the command array.
     */
    private static String decodeShellFirstArgument(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(19,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(19, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 20. Its result fills element 2; element 3 carries the script text.
     */
    private static String decodeShellSecondArgument(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(20,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(20, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 21. Its result is the warning logged when the script exceeds its timeout.
     */
    private static String decodeScriptTimeoutMessage(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(21);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(21,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(21, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 22. Its result is the error logged when the script cannot be started or the wait is
     * interrupted.
     */
    private static String decodeScriptFailureMessage(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(22);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(22,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(22, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 23. Its result is placed before the file path when deletion fails.
     */
    private static String decodeDeleteFailurePrefix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(23);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(23,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(23, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 24. Its result is placed after the file path when deletion fails.
     */
    private static String decodeDeleteFailureSuffix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(24);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(24,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(24, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 25. Its result is the regular expression used to split the probe command into
     * arguments.
     */
    private static String decodeProbeSeparator(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(25);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(25,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(25, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 26. Its result is the whole probe command line before splitting.
     */
    private static String decodeProbeCommand(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(26);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(26,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(26, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 27. Its result starts the timeout warning in execute, before the command.
     */
    private static String decodeTimeoutPrefix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(27);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(27,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(27, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 28. Its result sits between the command and the timeout value in that warning.
     */
    private static String decodeTimeoutMiddle(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(28);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(28,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(28, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 29. Its result ends the timeout warning, after the number of seconds.
     */
    private static String decodeTimeoutSuffix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(29);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(29,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(29, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 30. Its result starts the stderr warning, before the command.
     */
    private static String decodeErrorOutputPrefix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(30);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(30,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(30, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 31. Its result sits between the command and the captured stderr text.
     */
    private static String decodeErrorOutputMiddle(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(31);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(31,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(31, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 32. Its result ends the stderr warning.
     */
    private static String decodeErrorOutputSuffix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(32);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(32,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(32, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 33. Its result is the error logged when disable finds the lock held.
     */
    private static String decodeLockedDisableMessage(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(33);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(33,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(33, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 34. Its result is the placeholder in cleanup entries replaced with Settings.text.
     */
    private static String decodeCleanupTextPlaceholder(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(34);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(34,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(34, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 35. Its result is placed before a failed cleanup command in the warning.
     */
    private static String decodeCleanupFailurePrefix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(35);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(35,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(35, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * Slot 36, the last of the 37 cells. Its result is placed after a failed cleanup command in
     * the warning.
     */
    private static String decodeCleanupFailureSuffix(int num,long num2) {
        CallSiteCache cache = CallSiteCache.cells.get(36);
        if(cache == null) {
            try {
                cache=CallSiteCache.keep(36,  CallSiteCache.link( bootstrapHandle(),  MethodHandles.lookup(),  
                                        "", siteType()), null);
            }catch (LinkageError le) {
                cache=CallSiteCache.keep(36, null, le);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact( num,  num2);
        }catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    /**
     * One cell per index, either a linked value or a cached LinkageError. Index 0 is the bootstrap
     * text, 1 the bootstrap handle, and 2 to 36 the decode helpers, which is why the array has 37
     * entries.
     */
    private static final class CallSiteCache {
        static final  AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>( 37);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object o, LinkageError le) {
            value=o;
            error=le;
        }
        /**
         * First writer wins: compareAndSet stores only into an empty cell, and the stored cell is
         * returned. A thread that lost the race therefore gets the other thread's value or error.
         */
        static CallSiteCache keep(int id, Object o, LinkageError le) {
            cells.compareAndSet(id, null, new  CallSiteCache(o, le));
            return cells.get(id);
        }
        /**
         * A cell holding an error throws that same error on every call, so a failed link is never
         * retried.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args are (lookup, name, type). The bootstrap result must be a CallSite whose target type
         * equals args[2]; Errors pass through and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
            Object site=bootstrap.invokeWithArguments(args);
            if(!(site instanceof CallSite)) {
                throw new ClassCastException();
            }
            // args[2] is the MethodType requested by the caller, siteType, so a target with a
            // different signature is rejected before invokeExact could fail later.
            if(!((CallSite)site).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return site;
            }catch (Error e) {
                throw e;
            }catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        }catch (Error e) {
            throw e;
        }catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
        }
        /**
         * If the cause is already a LinkageError it is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the
         * matching Error subclass, and any other exception maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if(e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError le=new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) {
                le=new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException) {
                le=new NoSuchMethodError(e.getMessage());
            }
            if(e instanceof NoSuchFieldException) {
                le=new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the original cause when there is one, otherwise to the exception
            // itself, so the stack trace keeps the reflective failure.
            le.initCause(e.getCause() == null ? e:e.getCause());
            return le;
        }
        /**
         * Same erasure technique as rethrowUnchecked: t is thrown unchanged without a checked
         * declaration, and the return type lets call sites use throw.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T)t;
        }
    }
}
