/*
 * Runs operating-system commands to set up, feed and tear down an external blocking mechanism,
 * driven by command lists from CommandTable. probe and checkOutput run fixed test commands. enable
 * runs the cleanup commands, then the setup commands, and on its first call schedules a repeating
 * flush. Callers queue entries with addPending into a concurrent set; each flush drains that set
 * into a file under dataDir, builds one script from CommandTable's batch lines and the file path,
 * runs it, and deletes the file. disable cancels the flush, waits on flushLock for a flush in
 * progress and runs the cleanup commands again. Log texts, command pieces and the file name come
 * from a table of encrypted strings, read through call sites that CallSiteLinkage links once per
 * accessor and that a decrypts and caches.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FirewallManager {

    private static int checkEmptyReaderIndex;
    private static long setupFailureSuffixKey;
    private static long scriptFailureMessageKey;
    private static int writeFailureArgs;
    private static int probeResult;
    private static int batchLineSearchTextIdMask;
    private static int checkFoundReaderIndex;
    private static int scriptTimeoutArgs;
    private static int checkReaderFailIndex;
    private static int scriptFailureMessageId;
    private static int batchLineReplacementId;
    private static int batchLinePlaceholderArgs;
    private static int timeoutMiddleId;
    private static int checkEmptyResult;
    private static long setupPlaceholderKey;
    private static long batchLineReplacementKey;
    private static int scriptFlagId;
    /**
     * Directory that receives the temporary entries file on each flush; the file name inside it
     * comes from entriesFileName.
     */
    private final File dataDir;
    private static int scriptProgramId;
    private static int scriptIndex;
    private static long scriptMiddleMask;
    private static long flushPeriod;
    private static long writeFailureMessageKey;
    private static long cleanupPlaceholderMask;
    private static long batchLinePlaceholderKey;
    private static int pathReplacementIdMask;
    private static int cleanupFailureArgs;
    private static long lockHeldMessageKey;
    private static long scriptOptionKey;
    private static int errorReaderIndex;
    private static final String brand;
    private static int deleteFailurePrefixId;
    private static long deleteFailureSuffixKey;
    private static int probeCommandArgs;
    private static long flushDelay;
    private static long scriptTimeoutMessageMask;
    private static long errorOutputMiddleKey;
    private static int scriptFlagIdMask;
    private static int probeReadErrors;
    private static long errorOutputPrefixKey;
    private static int batchCommandArgs;
    private static long pathSearchTextKey;
    private static int scriptMiddleId;
    private static long pathSearchTextMask;
    private static long setupFailurePrefixKey;
    private static long scriptTimeoutMessageKey;
    private static int scriptTimeoutMessageId;
    private static int timeoutPrefixId;
    private static int setupFailureSuffixId;
    private static long scriptSuffixKey;
    private static int checkRedirectErrors;
    private static int timeoutSuffixId;
    private static int batchLinePrefixIdMask;
    private static int cleanupPlaceholderArgs;
    private static long scriptFailureMessageMask;
    private static long cleanupFailureSuffixMask;
    private static int batchLineSearchTextId;
    private static long scriptFlagKey;
    private static int encryptedCount;
    private static int scriptFlagIndex;
    private static int setupReadErrors;
    private static int lockHeldMessageIdMask;
    /**
     * Cache of plaintexts, one slot per table index; a slot stays null until a decrypts that index
     * and is never cleared after that.
     */
    private static String[] decryptedStrings;
    private static int entriesFileNameId;
    /**
     * Base64 ciphertexts, one per table index, filled once by initEncryptedStrings during class
     * initialization; a reads them with the same index it caches under.
     */
    private static String[] encryptedStrings;
    /**
     * Entries waiting for the next flush. The set is concurrent, so addPending can run on any
     * thread while the timer task drains it, and adding an entry that is already queued has no
     * effect.
     */
    private final Set<String> pendingEntries = ConcurrentHashMap.newKeySet();
    private static int scriptOptionId;
    private static long batchLinePrefixKey;
    private static long scriptMiddleKey;
    private static int scriptOptionIndex;
    private static int errorOutputMiddleIdMask;
    private static int errorOutputSuffixIdMask;
    private static int lockHeldMessageId;
    private static int batchLinePrefixId;
    private static int scriptArgCount;
    private static int batchLineReplacementIdMask;
    private static int errorOutputSuffixId;
    private static int deleteFailureSuffixIdMask;
    /**
     * Set to true only by a probe that completes and to false by disable; enable never writes it,
     * so isEnabled reports the probe result until disable runs.
     */
    private boolean enabled;
    private static long entriesFileNameKey;
    private static long setupFailureSuffixMask;
    private static int errorOutputMiddleId;
    private static long deleteFailurePrefixKey;
    private static int deleteFailureSuffixId;
    private static int timeoutLogArgs;
    private static int probeFailureResult;
    private static long checkSeparatorKey;
    private static long errorOutputSuffixKey;
    private static long cleanupFailureSuffixKey;
    private static int batchLineSuffixId;
    private static int setupPlaceholderArgs;
    private static int probeTimeoutSeconds;
    private static long batchLineSearchTextKey;
    private static int checkFailureResult;
    private static long timeoutPrefixKey;
    private static long timeoutSuffixMask;
    private static long setupCountPlaceholderKey;
    private static long timeoutPrefixMask;
    private static int cleanupTimeoutSeconds;
    private static long brandKey;
    private static long timeoutMiddleMask;
    private static int decryptedCount;
    private static long pathReplacementKey;
    private static long setupPlaceholderMask;
    private static int cleanupCommandArgs;
    private static int pathSearchTextId;
    private static int checkSeparatorId;
    private static long batchLineSuffixMask;
    private static int pathReplacementId;
    private static int errorOutputPrefixId;
    private static int scriptFailureArgs;
    private static int writeFailureMessageId;
    private static int setupFailureArgs;
    private static int errorReaderFailIndex;
    private static int setupTimeoutSeconds;
    private static int scriptPrefixId;
    private static int scriptProgramIndex;
    private static long timeoutSuffixKey;
    private static long batchLinePlaceholderMask;
    private static long batchLineSuffixKey;
    private static int setupCommandArgs;
    private static int cleanupReadErrors;
    private static long timeoutMiddleKey;
    private static long checkCommandKey;
    private static long scriptProgramMask;
    private static long setupCountPlaceholderMask;
    private static int cleanupPlaceholderId;
    /**
     * This initializer runs before the static block, because static initializers run in textual
     * order; Integer.reverse(0) is 0, so checkOutput passes id 0 to checkCommand.
     */
    private static int checkCommandId = Integer.reverse(0);
    private static long scriptTimeoutSeconds;
    private static long errorOutputPrefixMask;
    private static long scriptPrefixMask;
    private static long setupFailurePrefixMask;
    private static int checkFoundResult;
    private static int entriesFileNameIdMask;
    private static int brandId;
    private static int batchLinePlaceholderId;
    private static int setupCountPlaceholderId;
    private static int cleanupFailureSuffixId;
    private static long cleanupPlaceholderKey;
    /**
     * Written once by initEncryptedStrings, which XORs it with a fixed mask to form that method's
     * DES key.
     */
    private static long keySeed;
    private static int cleanupFailurePrefixId;
    private static long scriptProgramKey;
    private static int deleteFailureArgs;
    private static long scriptPrefixKey;
    private static int setupPlaceholderId;
    private static long cleanupFailurePrefixKey;
    /**
     * Held by the timer task for the whole of a flush; disable checks it to learn whether a flush
     * is running and then blocks on it.
     */
    private final ReentrantLock flushLock = new ReentrantLock();
    private static int setupFailurePrefixId;
    private static int entriesArraySize;
    private static int scriptSuffixId;
    private static int emptyArgCount;
    private static long scriptOptionMask;
    private static int errorOutputLogArgs;
    private static int disabledFlag;
    private static int asyncTimer;
    /**
     * Handle of the repeating flush that the first enable schedules; disable cancels it, and
     * because it stays non-null, later enable calls skip scheduling.
     */
    private ScheduledJob flushTask;

    // Opaque constants: call-site ids and keys, array sizes, indexes and flags.
    static {
        checkCommandKey = Long.reverse(8839390862060047420L);
        checkSeparatorId = 4 >>> 2 | 4 << -2;
        checkSeparatorKey = Long.reverse(8839390862060047420L);
        // Integer.reverse moves bit 31 to bit 0, so reverse(Integer.MIN_VALUE) is 1 and
        // checkOutput merges the process error stream into its output; reverse(0) stays 0.
        checkRedirectErrors = Integer.reverse(Integer.MIN_VALUE);
        checkFoundResult = Integer.reverse(0);
        checkFoundReaderIndex = Integer.reverse(0);
        // checkEmptyResult is 1 and checkFoundResult is 0, so checkOutput returns true only when
        // the command prints no non-empty line.
        checkEmptyResult = Integer.reverse(Integer.MIN_VALUE);
        checkEmptyReaderIndex = Integer.reverse(0);
        checkReaderFailIndex = 0 >>> 160 | 0 << -160;
        checkFailureResult = (0 >>> 127 | 0 << ~127 + 1) & ~0;
        probeCommandArgs = Integer.reverse(0);
        probeReadErrors = (16384 >>> 78 | 16384 << -78) & ~0;
        // Java takes both shift counts modulo 32, so x >>> n | x << -n is a right rotation. 491520
        // is 30 times 2^14; rotated right by 78 mod 32 = 14 it gives 30, while the left part
        // pushes the set bits past bit 31 and leaves 0. The probe timeout is therefore 30 seconds.
        probeTimeoutSeconds = 491520 >>> 78 | 491520 << -78;
        // Rotating 256 right by 40 mod 32 = 8 gives 1, so a probe that runs without throwing marks
        // the manager enabled.
        probeResult = 256 >>> 40 | 256 << -40;
        probeFailureResult = Integer.reverse(0);
        setupCommandArgs = 0 >>> 97 | 0 << ~97 + 1;
        entriesFileNameId = Integer.reverse(1073741824);
        entriesFileNameIdMask = Integer.reverse(-1);
        entriesFileNameKey = Long.reverse(8839390862060047420L);
        // 4194304 is 2^22; rotated right by 22 it becomes 1, so enable asks the context for a
        // timer with the argument true.
        asyncTimer = (4194304 >>> 22 | 4194304 << ~22 + 1) & ~0;
        // Long.reverse maps bit i to bit 63 - i. The set bits 56, 57, 58, 59, 60 and 62 land on 7,
        // 6, 5, 4, 3 and 1, giving 250. Together with flushPeriod this is the millisecond delay
        // and period of the flush task.
        flushDelay = Long.reverse(6845471433603153920L);
        flushPeriod = Long.reverse(6845471433603153920L);
        // disabledFlag is 0, so disable stores false in enabled.
        disabledFlag = (0 >>> 47 | 0 << ~47 + 1) & ~0;
        lockHeldMessageId = (98304 >>> 207 | 98304 << ~207 + 1) & ~0;
        lockHeldMessageIdMask = Integer.reverse(-1);
        lockHeldMessageKey = Long.reverse(8839390862060047420L);
        emptyArgCount = Integer.reverse(0);
        cleanupCommandArgs = Integer.reverse(0);
        timeoutPrefixId = Integer.reverse(536870912);
        timeoutPrefixKey = Long.reverse(1057170705963830332L);
        timeoutPrefixMask = Long.reverse(8358680908399640576L);
        timeoutMiddleId = Integer.reverse(-1610612736);
        timeoutMiddleKey = Long.reverse(1057170705963830332L);
        timeoutMiddleMask = Long.reverse(8358680908399640576L);
        timeoutSuffixId = 12 >>> 161 | 12 << -161;
        timeoutSuffixKey = Long.reverse(1057170705963830332L);
        timeoutSuffixMask = Long.reverse(8358680908399640576L);
        timeoutLogArgs = Integer.reverse(0);
        errorOutputPrefixId = (-2147483645 >>> 159 | -2147483645 << -159) & ~0;
        errorOutputPrefixKey = Long.reverse(1057170705963830332L);
        errorOutputPrefixMask = Long.reverse(8358680908399640576L);
        errorOutputMiddleId = 1073741824 >>> 187 | 1073741824 << -187;
        errorOutputMiddleIdMask = Integer.reverse(-1);
        errorOutputMiddleKey = Long.reverse(8839390862060047420L);
        errorOutputSuffixId = (144 >>> 228 | 144 << ~228 + 1) & ~0;
        errorOutputSuffixIdMask = Integer.reverse(-1);
        errorOutputSuffixKey = Long.reverse(8839390862060047420L);
        errorOutputLogArgs = Integer.reverse(0);
        errorReaderIndex = Integer.reverse(0);
        errorReaderFailIndex = Integer.reverse(0);
        cleanupPlaceholderId = (40 >>> 194 | 40 << ~194 + 1) & ~0;
        cleanupPlaceholderKey = Long.reverse(1057170705963830332L);
        cleanupPlaceholderMask = Long.reverse(8358680908399640576L);
        cleanupPlaceholderArgs = Integer.reverse(0);
        cleanupReadErrors = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        // 20480 is 10 times 2^11 and the rotation is by 139 mod 32 = 11, so each cleanup command
        // may run for up to 10 seconds; cleanupReadErrors above is 0, so the error output of
        // cleanup commands is not read.
        cleanupTimeoutSeconds = (20480 >>> 139 | 20480 << ~139 + 1) & ~0;
        cleanupFailurePrefixId = Integer.reverse(-805306368);
        cleanupFailurePrefixKey = Long.reverse(8839390862060047420L);
        cleanupFailureSuffixId = 786432 >>> 176 | 786432 << -176;
        cleanupFailureSuffixKey = Long.reverse(1057170705963830332L);
        cleanupFailureSuffixMask = Long.reverse(8358680908399640576L);
        cleanupFailureArgs = (0 >>> 136 | 0 << -136) & ~0;
        entriesArraySize = (0 >>> 105 | 0 << ~105 + 1) & ~0;
        writeFailureMessageId = Integer.reverse(-1342177280);
        writeFailureMessageKey = Long.reverse(8839390862060047420L);
        writeFailureArgs = Integer.reverse(0);
        batchCommandArgs = Integer.reverse(0);
        pathSearchTextId = 224 >>> 4 | 224 << -4;
        pathSearchTextKey = Long.reverse(1057170705963830332L);
        pathSearchTextMask = Long.reverse(8358680908399640576L);
        pathReplacementId = (491520 >>> 143 | 491520 << -143) & ~0;
        pathReplacementIdMask = Integer.reverse(-1);
        pathReplacementKey = Long.reverse(8839390862060047420L);
        scriptPrefixId = 65536 >>> 140 | 65536 << -140;
        scriptPrefixKey = Long.reverse(1057170705963830332L);
        scriptPrefixMask = Long.reverse(8358680908399640576L);
        scriptMiddleId = 68 >>> 66 | 68 << ~66 + 1;
        scriptMiddleKey = Long.reverse(1057170705963830332L);
        scriptMiddleMask = Long.reverse(8358680908399640576L);
        scriptSuffixId = (18 >>> 192 | 18 << -192) & ~0;
        scriptSuffixKey = Long.reverse(8839390862060047420L);
        // scriptArgCount is reverse(2^29) = 4, and the program, option, flag and script indexes
        // below come to 0, 1, 2 and 3, so all four slots of the exec argument array get filled.
        scriptArgCount = Integer.reverse(536870912);
        scriptProgramIndex = Integer.reverse(0);
        scriptProgramId = Integer.reverse(-939524096);
        scriptProgramKey = Long.reverse(1057170705963830332L);
        scriptProgramMask = Long.reverse(8358680908399640576L);
        scriptOptionIndex = Integer.reverse(Integer.MIN_VALUE);
        scriptOptionId = (10240 >>> 41 | 10240 << ~41 + 1) & ~0;
        scriptOptionKey = Long.reverse(1057170705963830332L);
        scriptOptionMask = Long.reverse(8358680908399640576L);
        scriptFlagIndex = Integer.reverse(1073741824);
        scriptFlagId = (10752 >>> 137 | 10752 << -137) & ~0;
        scriptFlagIdMask = (-1 >>> 19 | -1 << ~19 + 1) & ~0;
        scriptFlagKey = Long.reverse(8839390862060047420L);
        scriptIndex = (96 >>> 101 | 96 << -101) & ~0;
        // -2^60 has only bits 60 to 63 set; reversed they become bits 3 to 0, so the flush script
        // may run for 15 seconds before it is destroyed.
        scriptTimeoutSeconds = Long.reverse(-1152921504606846976L);
        scriptTimeoutMessageId = 46137344 >>> 245 | 46137344 << -245;
        scriptTimeoutMessageKey = Long.reverse(1057170705963830332L);
        scriptTimeoutMessageMask = Long.reverse(8358680908399640576L);
        scriptTimeoutArgs = Integer.reverse(0);
        scriptFailureMessageId = 376832 >>> 174 | 376832 << ~174 + 1;
        scriptFailureMessageKey = Long.reverse(1057170705963830332L);
        scriptFailureMessageMask = Long.reverse(8358680908399640576L);
        scriptFailureArgs = Integer.reverse(0);
        deleteFailurePrefixId = (805306368 >>> 185 | 805306368 << ~185 + 1) & ~0;
        deleteFailurePrefixKey = Long.reverse(8839390862060047420L);
        deleteFailureSuffixId = 536870915 >>> 221 | 536870915 << -221;
        deleteFailureSuffixIdMask = Integer.reverse(-1);
        deleteFailureSuffixKey = Long.reverse(8839390862060047420L);
        deleteFailureArgs = (0 >>> 134 | 0 << ~134 + 1) & ~0;
        batchLinePrefixId = Integer.reverse(1476395008);
        batchLinePrefixIdMask = Integer.reverse(-1);
        batchLinePrefixKey = Long.reverse(8839390862060047420L);
        batchLinePlaceholderId = (108 >>> 226 | 108 << -226) & ~0;
        batchLinePlaceholderKey = Long.reverse(1057170705963830332L);
        batchLinePlaceholderMask = Long.reverse(8358680908399640576L);
        batchLinePlaceholderArgs = Integer.reverse(0);
        batchLineSearchTextId = 56 >>> 225 | 56 << -225;
        batchLineSearchTextIdMask = Integer.reverse(-1);
        batchLineSearchTextKey = Long.reverse(8839390862060047420L);
        batchLineReplacementId = Integer.reverse(-1207959552);
        batchLineReplacementIdMask = (-1 >>> 166 | -1 << -166) & ~0;
        batchLineReplacementKey = Long.reverse(8839390862060047420L);
        batchLineSuffixId = 245760 >>> 109 | 245760 << -109;
        batchLineSuffixKey = Long.reverse(1057170705963830332L);
        batchLineSuffixMask = Long.reverse(8358680908399640576L);
        setupPlaceholderId = Integer.reverse(-134217728);
        setupPlaceholderKey = Long.reverse(1057170705963830332L);
        setupPlaceholderMask = Long.reverse(8358680908399640576L);
        setupPlaceholderArgs = (0 >>> 249 | 0 << ~249 + 1) & ~0;
        setupCountPlaceholderId = Integer.reverse(67108864);
        setupCountPlaceholderKey = Long.reverse(1057170705963830332L);
        setupCountPlaceholderMask = Long.reverse(8358680908399640576L);
        // setupReadErrors is 1, so the error output of setup commands is read and logged;
        // setupTimeoutSeconds below rotates 2560 = 10 times 2^8 right by 8 to give 10 seconds.
        setupReadErrors = Integer.reverse(Integer.MIN_VALUE);
        setupTimeoutSeconds = (2560 >>> 168 | 2560 << ~168 + 1) & ~0;
        setupFailurePrefixId = -2080374784 >>> 122 | -2080374784 << -122;
        setupFailurePrefixKey = Long.reverse(1057170705963830332L);
        setupFailurePrefixMask = Long.reverse(8358680908399640576L);
        setupFailureSuffixId = Integer.reverse(1140850688);
        setupFailureSuffixKey = Long.reverse(1057170705963830332L);
        setupFailureSuffixMask = Long.reverse(8358680908399640576L);
        setupFailureArgs = Integer.reverse(0);
        // 603979776 is 0x24000000, with bits 29 and 26 set, which reverse to bits 2 and 5, so
        // decryptedCount is 36; encryptedCount rotates 0x12000000 right by 23 to the same 36. This
        // matches slots 0 to 35, which initEncryptedStrings fills.
        decryptedCount = Integer.reverse(603979776);
        encryptedCount = (301989888 >>> 215 | 301989888 << ~215 + 1) & ~0;
        brandId = 8960 >>> 232 | 8960 << ~232 + 1;
        brandKey = Long.reverse(8839390862060047420L);
        // The arrays must exist before initEncryptedStrings writes into them, and the table must
        // be filled before brandText, the first string lookup, runs; reordering these four lines
        // breaks class initialization.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        brand = brandText(brandId, brandKey);
    }

    // Decrypts and caches one string table entry; bootstrapCallSite looks this method up by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller passes its own key, so the DES key differs from entry to entry; the two XOR
        // masks are fixed, so the same index and key always give the same plaintext.
        long keyBits = key ^ 0x2eL ^ 0x123eb8acb99da069L;
        // Only the first request for an index decrypts; later calls return the cached string
        // without using the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or the key factory is wrapped in a
                // RuntimeException, so callers get an unchecked error instead of the checked
                // lookup exceptions.
                throw new RuntimeException(DescriptorDecoder.reveal("", (byte) 43, 69));
            }
            // The key is the eight bytes of keyBits in big-endian order. Byte 0 is bits 63 to 56;
            // for i = 1, a shift left by 8 and then right by 56 leaves bits 55 to 48 as byte 1,
            // and so on down to byte 7.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. A wrong key or a damaged
            // entry surfaces as the checked BadPaddingException or IllegalBlockSizeException
            // declared above, and an index of 36 or more throws ArrayIndexOutOfBoundsException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Runs every cleanup command from CommandTable in turn on the calling thread. enable calls it
     * before setup, and disable calls it after stopping the flush task. A failing command is
     * logged together with its resolved text and skipped, so the remaining commands still run.
     */
    private void flushPending() {
        CommandTable.cleanupCommands.items(new Object[cleanupCommandArgs]).forEach(command -> {
            // String.replace swaps every literal occurrence rather than matching a regular
            // expression, so the placeholder text needs no escaping.
            String resolved = command.replace(cleanupPlaceholder(cleanupPlaceholderId, cleanupPlaceholderKey ^ cleanupPlaceholderMask),
                    CommandTable.separator.value(new Object[cleanupPlaceholderArgs]));
            try {
                // Cleanup commands do not log their error output and get 10 seconds each.
                this.runCommand(resolved, cleanupReadErrors != 0, cleanupTimeoutSeconds);
            } catch (Exception e) {
                AppLogger.log(cleanupFailurePrefix(cleanupFailurePrefixId, cleanupFailurePrefixKey) + resolved
                        + cleanupFailureSuffix(cleanupFailureSuffixId, cleanupFailureSuffixKey ^ cleanupFailureSuffixMask),
                        new Object[cleanupFailureArgs]);
            }
        });
    }

    /**
     * Stops flushing and runs the cleanup commands. It is synchronized with enable, so their
     * command runs never interleave. When the manager is not enabled the call does nothing, so the
     * repeated calls from the flush task's error paths have no effect after the first.
     */
    public synchronized void disable() {
        if (this.enabled) {
            // Clearing the flag first means that any later disable, including one from the flush
            // task's error paths, returns at the check above.
            this.enabled = disabledFlag != 0;
            // Cancelling stops future runs; a run already in progress continues, which is why the
            // lock check follows.
            this.flushTask.cancel();
            // A held lock means a flush is running; lock() then blocks until that flush releases
            // it, so the cleanup commands don't run while the script is still being built or
            // executed. If the flush task itself calls disable, its thread already holds the lock
            // and ReentrantLock lets it acquire the lock again at once.
            if (this.flushLock.isLocked()) {
                AppLogger.logError(lockHeldMessage(lockHeldMessageId & lockHeldMessageIdMask, lockHeldMessageKey),
                        new Object[emptyArgCount]);
                this.flushLock.lock();
            }
            this.flushPending();
        }
    }

    /**
     * Queues one entry for the next flush; the call does not take flushLock, so it never waits for
     * a flush in progress.
     */
    public void addPending(String entry) {
        this.pendingEntries.add(entry);
    }

    // Bootstrap for the string call sites: binds them to the decryption method.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static method found here is adapted with asType to the call site's type, such as
            // (int, long)String for the string accessors, and wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(FirewallManager.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageTextDecoder.decrypt("", (byte) 85, 66),
                            FirewallManager.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException whose message carries the
            // requested name and type, with the original exception as its cause.
            throw new RuntimeException(CipherStringDecoder.unwrap("", (byte) 85, 70) + name
                    + PartDecoder.unscramble("", (byte) 85, 67) + type.toString(), e);
        }
    }

    /**
     * Only stores the directory; nothing runs until probe, checkOutput or enable is called.
     */
    public FirewallManager(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Runs the CommandTable prefix command once, logs its error output and allows it 30 seconds.
     * runCommand does not look at the exit status, so success here only means the process started
     * and the wait was not interrupted; a timeout is logged but still counts as success.
     */
    public boolean probe() {
        try {
            this.runCommand(CommandTable.commandPrefix.value(new Object[probeCommandArgs]), probeReadErrors != 0,
                    probeTimeoutSeconds);
            // probeResult is 1, so both enabled and the return value become true.
            int result = probeResult;
            this.enabled = result != 0;
            return result != 0;
        } catch (Exception e) {
            // On failure enabled keeps its value, and the method returns probeFailureResult, which
            // is 0, so the result is false.
            e.printStackTrace();
            return probeFailureResult != 0;
        }
    }

    /**
     * Runs one command line and waits for it. Runtime.exec(String) splits the line on whitespace,
     * so an argument cannot contain a space. Exit codes are not checked; only a failed launch, an
     * interrupted wait or a failed read throws.
     */
    private void runCommand(String command, boolean readErrors, int timeoutSeconds) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        // On timeout the log line holds the command and the limit in seconds, and the process is
        // destroyed; the method then goes on to the error-stream read instead of returning.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            AppLogger.log(timeoutPrefix(timeoutPrefixId, timeoutPrefixKey ^ timeoutPrefixMask) + command
                    + timeoutMiddle(timeoutMiddleId, timeoutMiddleKey ^ timeoutMiddleMask) + timeoutSeconds
                    + timeoutSuffix(timeoutSuffixId, timeoutSuffixKey ^ timeoutSuffixMask), new Object[timeoutLogArgs]);
            process.destroy();
        }
        if (readErrors) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            try {
                // Lines are appended without separators, so error output made of the two lines "a"
                // and "b" is logged as "ab".
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }
                // Empty error output produces no log entry.
                if (output.length() > 0) {
                    AppLogger.log(errorOutputPrefix(errorOutputPrefixId, errorOutputPrefixKey ^ errorOutputPrefixMask) + command
                            + errorOutputMiddle(errorOutputMiddleId & errorOutputMiddleIdMask, errorOutputMiddleKey) + output
                            + errorOutputSuffix(errorOutputSuffixId & errorOutputSuffixIdMask, errorOutputSuffixKey),
                            new Object[errorOutputLogArgs]);
                }
            } catch (Throwable e) {
                // singletonList(reader).get(0) is the reader itself and is never null, so the
                // reader is always closed before the throwable propagates; errorReaderFailIndex
                // and errorReaderIndex are both 0.
                if (Collections.singletonList(reader).get(errorReaderFailIndex) != null) {
                    reader.close();
                }
                throw e;
            }
            // Closes the reader on the normal path as well, through the same index-0 lookup.
            if (Collections.singletonList(reader).get(errorReaderIndex) != null) {
                reader.close();
            }
        }
    }

    /**
     * Reports the flag that probe and disable write.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Fills encryptedStrings during class initialization. It first builds a DES key from keySeed
     * with the same byte layout a uses and initializes a cipher for decryption, then runs the
     * switch, whose case 0 assigns every table slot from a decoder call. Any throwable, checked or
     * not, passes unchanged through rethrow, so a failure here aborts class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = 4337590791507268976L;
            long key = keySeed ^ 0x123eb8acb99da069L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so only round 0 runs, and it fills slots 0 through 35.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = FragmentDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[1] = DescriptorDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[2] = ErrorTextDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[3] = HexStringDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[4] = TokenDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[5] = TokenDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[6] = FragmentDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[7] = ByteStringDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[8] = MessageTextDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[9] = HexStringDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[10] = CommandTextDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[11] = HostTextDecoder.reveal("", (byte) 78, 69);
                        encryptedStrings[12] = FragmentDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[13] = ConfigTextDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[14] = SegmentDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[15] = ChunkDecoder.reveal("", (byte) 78, 69);
                        encryptedStrings[16] = FragmentDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[17] = ArrayStringDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[18] = HexStringDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[19] = PieceDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[20] = SegmentDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[21] = CipherStringDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[22] = PieceDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[23] = SegmentDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[24] = PieceDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[25] = SegmentDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[26] = BlockDecoder.reveal("", (byte) 78, 69);
                        encryptedStrings[27] = Base64TextDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[28] = SliceDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[29] = ValueDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[30] = MessageTextDecoder.reveal("", (byte) 78, 69);
                        encryptedStrings[31] = CommandTextDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[32] = MessageTextDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[33] = EntryDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[34] = HexStringDecoder.reveal("", (byte) 78, 69);
                        encryptedStrings[35] = LogTextDecoder.decode("", (byte) 78, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = PieceDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[1] = FragmentDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[2] = ChunkDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[3] = ErrorTextDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[4] = CipherStringDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[5] = WordDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[6] = ArrayStringDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[7] = ValueDecoder.reveal("", (byte) 78, 69);
                        encryptedStrings[8] = FragmentDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[9] = ChunkDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[10] = CipherStringDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[11] = DescriptorDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[12] = ArrayStringDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[13] = ValueDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[14] = EntryDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[15] = FieldDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[16] = BlockDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[17] = KeyStringDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[18] = LineDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[19] = TokenDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[20] = SliceDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[21] = HexStringDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[22] = LogTextDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[23] = ArrayStringDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[24] = CipherStringDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[25] = PieceDecoder.unscramble("", (byte) 78, 67);
                        encryptedStrings[26] = LogTextDecoder.reveal("", (byte) 78, 69);
                        encryptedStrings[27] = PartDecoder.unmask("", (byte) 78, 68);
                        encryptedStrings[28] = HostTextDecoder.decode("", (byte) 78, 65);
                        encryptedStrings[29] = EntryDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[30] = SliceDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[31] = ChunkDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[32] = PartDecoder.decrypt("", (byte) 78, 66);
                        encryptedStrings[33] = FieldDecoder.reveal("", (byte) 78, 69);
                        encryptedStrings[34] = LogTextDecoder.unwrap("", (byte) 78, 70);
                        encryptedStrings[35] = DescriptorDecoder.decode("", (byte) 78, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorStringDecoder.unwrap("", (byte) 78, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = LineDecoder.unscramble("", (byte) 78, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original throwable and never returns; the throw keyword only lets
            // Java treat this line as the end of the catch block.
            throw rethrow(thrown);
        }
    }

    /**
     * Runs the check command and reports whether it printed nothing. The command text is split
     * into arguments by checkSeparator's text, which String.split treats as a regular expression.
     * Standard output, with the error stream merged in, is read only up to the first non-empty
     * line, and the method does not wait for the process to end.
     */
    public boolean checkOutput() {
        try {
            ProcessBuilder builder = new ProcessBuilder(checkCommand(checkCommandId, checkCommandKey)
                    .split(checkSeparator(checkSeparatorId, checkSeparatorKey)));
            builder.redirectErrorStream(checkRedirectErrors != 0);
            Process process = builder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            try {
                // Skip empty lines until a non-empty one or the end of the output.
                do {
                    line = reader.readLine();
                } while (line != null && line.isEmpty());
            } catch (Throwable e) {
                // Same close pattern as in runCommand: index 0 of a one-element list is the
                // reader, so it is always closed before the throwable propagates.
                if (Collections.singletonList(reader).get(checkReaderFailIndex) != null) {
                    reader.close();
                }
                throw e;
            }
            // End of stream with no non-empty line: checkEmptyResult is 1 and 1 & 1 is 1, so the
            // method returns true.
            if (line == null) {
                int result = checkEmptyResult;
                if (Collections.singletonList(reader).get(checkEmptyReaderIndex) != null) {
                    reader.close();
                }
                return (result & 1) != 0;
            }
            // A non-empty line was found: checkFoundResult is 0, so the method returns false, and
            // the rest of the output is left unread.
            int result = checkFoundResult;
            if (Collections.singletonList(reader).get(checkFoundReaderIndex) != null) {
                reader.close();
            }
            return (result & 1) != 0;
        } catch (IOException e) {
            // An IOException from starting the process or from reading gives checkFailureResult,
            // which is 0, so the method returns false, the same as when output is found.
            return checkFailureResult != 0;
        }
    }

    /**
     * Runs the cleanup commands and then each setup command with two placeholders filled, all on
     * the caller's thread and before any scheduling. Only the first call creates the flush task,
     * on a timer from the context, with a 250 ms initial delay and a 250 ms period.
     */
    public synchronized void enable(ServerContext context) {
        this.flushPending();

        // The count is read once, before the loop, so every setup command gets the same number.
        int count = CommandTable.commandCount.count();
        CommandTable.setupCommands.items(new Object[setupCommandArgs]).forEach(command -> {
            // The separator placeholder is replaced first and the count placeholder second, so if
            // the separator value contained the count placeholder text, that text would also
            // become the count. A count of 4 is inserted as "4".
            String resolved = command.replace(setupPlaceholder(setupPlaceholderId, setupPlaceholderKey ^ setupPlaceholderMask),
                    CommandTable.separator.value(new Object[setupPlaceholderArgs]))
                    .replace(setupCountPlaceholder(setupCountPlaceholderId, setupCountPlaceholderKey ^ setupCountPlaceholderMask),
                            Integer.toString(count));
            try {
                // Setup commands have their error output logged and get 10 seconds each; a failure
                // is logged and the next command still runs.
                this.runCommand(resolved, setupReadErrors != 0, setupTimeoutSeconds);
            } catch (Exception e) {
                AppLogger.log(setupFailurePrefix(setupFailurePrefixId, setupFailurePrefixKey ^ setupFailurePrefixMask) + resolved
                        + setupFailureSuffix(setupFailureSuffixId, setupFailureSuffixKey ^ setupFailureSuffixMask),
                        new Object[setupFailureArgs]);
            }
        });
        // flushTask is assigned only below and never set back to null, so a second enable,
        // including one after disable, runs the commands above and returns here without scheduling
        // again.
        if (this.flushTask != null) {
            return;
        }

        // The file name is the table string reached with id 2, since entriesFileNameId is 2 and
        // its mask is -1; every run of the task reuses this File object.
        File file = new File(this.dataDir, entriesFileName(entriesFileNameId & entriesFileNameIdMask, entriesFileNameKey));
        // Scratch list owned by the timer task and cleared at the start of each flush, so it never
        // carries entries from one run to the next.
        ArrayList<String> entries = new ArrayList<>();
        this.flushTask = context.timer(asyncTimer != 0).schedule(() -> {
            // Nothing is queued, so the run ends without touching the lock, the file or any
            // process.
            if (this.pendingEntries.isEmpty()) {
                return;
            }

            // If the lock is held, by an earlier flush or by disable, this run skips instead of
            // waiting, and the entries stay queued for a later run.
            if (!this.flushLock.isLocked()) {
                this.flushLock.lock();
                try {
                    // Each entry is copied and then removed through the iterator, so an entry
                    // added during the drain is either taken in this run or left in the set for
                    // the next one.
                    entries.clear();
                    Iterator<String> iterator = this.pendingEntries.iterator();
                    while (iterator.hasNext()) {
                        entries.add(iterator.next());
                        iterator.remove();
                    }

                    try {
                        // new PrintWriter(file) truncates an existing file to zero length, so the
                        // file is empty before writeLines writes this run's entries.
                        if (file.exists()) {
                            new PrintWriter(file).close();
                        }
                        // Passing a zero-length array (entriesArraySize is 0) makes toArray return
                        // a new String array sized to the list.
                        LineFileWriter.writeLines(file, entries.toArray(new String[entriesArraySize]));
                    } catch (IOException e) {
                        // After a write failure the drained entries are not put back into the
                        // queue; disable runs, and the return still goes through the finally block
                        // that unlocks.
                        AppLogger.logError(writeFailureMessage(writeFailureMessageId, writeFailureMessageKey), e,
                                new Object[writeFailureArgs]);
                        this.disable();
                        return;
                    }

                    // Each batch line becomes prefix + line + suffix. Inside the line, the
                    // placeholder is replaced by the separator value, and then one search text is
                    // replaced by its replacement. The pieces are joined directly, so any
                    // separation between lines must come from the prefix and suffix.
                    StringBuilder batch = new StringBuilder();
                    CommandTable.batchCommands.items(new Object[batchCommandArgs]).forEach(line -> batch
                            .append(batchLinePrefix(batchLinePrefixId & batchLinePrefixIdMask, batchLinePrefixKey))
                            .append(line.replace(batchLinePlaceholder(batchLinePlaceholderId, batchLinePlaceholderKey ^ batchLinePlaceholderMask),
                                    CommandTable.separator.value(new Object[batchLinePlaceholderArgs]))
                                    .replace(batchLineSearchText(batchLineSearchTextId & batchLineSearchTextIdMask, batchLineSearchTextKey),
                                            batchLineReplacement(batchLineReplacementId & batchLineReplacementIdMask, batchLineReplacementKey)))
                            .append(batchLineSuffix(batchLineSuffixId, batchLineSuffixKey ^ batchLineSuffixMask)));
                    // The absolute path of the entries file, with one text replaced by another,
                    // goes into the script between the prefix and the middle.
                    String path = file.getAbsolutePath().replace(pathSearchText(pathSearchTextId, pathSearchTextKey ^ pathSearchTextMask),
                            pathReplacement(pathReplacementId & pathReplacementIdMask, pathReplacementKey));
                    try {
                        // The script is one string made of the prefix, the path, the middle, every
                        // batch line and the suffix.
                        String script = scriptPrefix(scriptPrefixId, scriptPrefixKey ^ scriptPrefixMask) + path
                                + scriptMiddle(scriptMiddleId, scriptMiddleKey ^ scriptMiddleMask) + batch
                                + scriptSuffix(scriptSuffixId, scriptSuffixKey);
                        Runtime runtime = Runtime.getRuntime();
                        String[] arguments = new String[scriptArgCount];
                        arguments[scriptProgramIndex] = scriptProgram(scriptProgramId, scriptProgramKey ^ scriptProgramMask);
                        arguments[scriptOptionIndex] = scriptOption(scriptOptionId, scriptOptionKey ^ scriptOptionMask);
                        arguments[scriptFlagIndex] = scriptFlag(scriptFlagId & scriptFlagIdMask, scriptFlagKey);
                        arguments[scriptIndex] = script;
                        // exec with an array passes each slot as one argument without splitting on
                        // spaces, so the whole script reaches the program as the single argument
                        // at index 3.
                        Process process = runtime.exec(arguments);
                        // Waits up to 15 seconds; on timeout the message is logged and the process
                        // destroyed, and the flush goes on to delete the file.
                        if (!process.waitFor(scriptTimeoutSeconds, TimeUnit.SECONDS)) {
                            AppLogger.log(scriptTimeoutMessage(scriptTimeoutMessageId, scriptTimeoutMessageKey ^ scriptTimeoutMessageMask),
                                    new Object[scriptTimeoutArgs]);
                            process.destroy();
                        }
                    } catch (IOException | InterruptedException e) {
                        // A failed launch or an interrupted wait is logged and disables the
                        // manager, but the file is still deleted below.
                        AppLogger.logError(scriptFailureMessage(scriptFailureMessageId, scriptFailureMessageKey ^ scriptFailureMessageMask),
                                e, new Object[scriptFailureArgs]);
                        this.disable();
                    }

                    // The file is removed after each script run; if it exists and delete returns
                    // false, the path is logged and the manager is disabled.
                    if (file.exists() && !file.delete()) {
                        AppLogger.log(deleteFailurePrefix(deleteFailurePrefixId, deleteFailurePrefixKey) + file
                                + deleteFailureSuffix(deleteFailureSuffixId & deleteFailureSuffixIdMask, deleteFailureSuffixKey),
                                new Object[deleteFailureArgs]);
                        this.disable();
                    }
                } finally {
                    // Runs on every way out of the try, including the early return after a write
                    // failure, so a later run can take the lock again.
                    this.flushLock.unlock();
                }
            }
        }, flushDelay, flushPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Throws any throwable, checked or not, without wrapping it: the cast to T is erased, so the
     * original object is thrown as it is. The declared RuntimeException is never actually
     * returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Gets the brand text through call site cell 0. Each string accessor below repeats this
     * pattern with its own cell from 2 to 36: read the cached linkage, link it if absent, then
     * invoke the call site's target with the id and the key.
     */
    private static String brandText(int id, long key) {
        // cells.get returns null until some thread has stored a linkage for this slot.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // site calls the shared bootstrap handle with this class's lookup, a name and the
                // (int, long)String type. A LinkageError is stored instead of the call site, so
                // later calls throw the same error again rather than retrying.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the type (int, long)String, which is why the result is
            // cast to String and the arguments stay int and long; changing either makes the call
            // fail with WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, so checked exceptions from
            // decryption, such as BadPaddingException, reach callers even though this method
            // declares none.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up, and caches in cell 1, a static method of this class whose type is bootstrapType;
     * all the string accessors share this one handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(FirewallManager.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns a reflective exception into the matching LinkageError, which is
                // cached like a linking error, so later calls throw it without another lookup.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the type (MethodHandles.Lookup, String, MethodType)Object, which has the same shape
     * as bootstrapCallSite; bootstrapHandle uses it for its lookup.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds the type (int, long)String that every string call site uses; site checks that the
     * linked target has exactly this type.
     */
    private static MethodType stringArgType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; its text is the placeholder that flushPending replaces in each cleanup command.
     */
    private static String cleanupPlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; starts the log line for a failed cleanup command. Its caller passes the key without
     * a mask, unlike the suffix below.
     */
    private static String cleanupFailurePrefix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; ends the cleanup failure log line after the resolved command text.
     */
    private static String cleanupFailureSuffix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; the error message disable logs when it finds a flush holding the lock.
     */
    private static String lockHeldMessage(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; the text before the command in runCommand's timeout log line.
     */
    private static String timeoutPrefix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; the text between the command and the number of seconds in the timeout log line.
     */
    private static String timeoutMiddle(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; the text after the number of seconds in the timeout log line.
     */
    private static String timeoutSuffix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; the text before the command when runCommand logs captured error output.
     */
    private static String errorOutputPrefix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; the text between the command and the joined error output. Its caller passes
     * errorOutputMiddleId masked with -1, which leaves it unchanged.
     */
    private static String errorOutputMiddle(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; the text that ends the error-output log line.
     */
    private static String errorOutputSuffix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; checkOutput hands this text to String.split as a regular expression, so any regex
     * metacharacters in it take effect.
     */
    private static String checkSeparator(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; the full check command line, which checkOutput splits into ProcessBuilder
     * arguments.
     */
    private static String checkCommand(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; the placeholder in setup commands that enable replaces with the decimal command
     * count.
     */
    private static String setupCountPlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15; the placeholder in setup commands that enable replaces with CommandTable's
     * separator value, before the count placeholder.
     */
    private static String setupPlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; the text before the resolved command when a setup command fails.
     */
    private static String setupFailurePrefix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17; the text after the resolved command in the setup failure log line.
     */
    private static String setupFailureSuffix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18; the name of the entries file created under dataDir, read once per enable that
     * schedules the flush task.
     */
    private static String entriesFileName(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19; the error message logged, together with the exception, when writing the entries
     * file fails.
     */
    private static String writeFailureMessage(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; appended after every batch line, so it is the only separator between lines in the
     * built script.
     */
    private static String batchLineSuffix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21; the text replaced inside each batch line after its placeholder has been filled.
     */
    private static String batchLineSearchText(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; the text put in place of batchLineSearchText in each batch line.
     */
    private static String batchLineReplacement(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23; the placeholder in batch lines that is replaced with the separator value.
     */
    private static String batchLinePlaceholder(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24; put in front of every batch line in the script.
     */
    private static String batchLinePrefix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25; the text searched for in the absolute path of the entries file before the path goes
     * into the script.
     */
    private static String pathSearchText(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26; the text that replaces pathSearchText in that path.
     */
    private static String pathReplacement(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27; the start of the script, placed just before the path.
     */
    private static String scriptPrefix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28; the script text between the path and the batch lines.
     */
    private static String scriptMiddle(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 29; the end of the script, after the last batch line.
     */
    private static String scriptSuffix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 30; argument 0 of the script exec, the program that is run.
     */
    private static String scriptProgram(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 31; argument 1 of the script exec.
     */
    private static String scriptOption(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 32; argument 2 of the script exec, just before the script itself.
     */
    private static String scriptFlag(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 33; logged when the script exceeds its 15 seconds and is destroyed.
     */
    private static String scriptTimeoutMessage(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 34; logged with the exception when launching or waiting for the script fails.
     */
    private static String scriptFailureMessage(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 35; the text before the file path when the entries file cannot be deleted.
     */
    private static String deleteFailurePrefix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 36; the text after the file path in the delete failure log line.
     */
    private static String deleteFailureSuffix(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArgType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Links each call site once and caches either the result or the linkage error.
    private static final class CallSiteLinkage {
        /**
         * One slot per linked item: 0 for brandText, 1 for the bootstrap handle and 2 to 36 for
         * the string accessors, 37 in all; an index outside 0 to 36 throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(37);
        /**
         * Holds the call site or handle when linking succeeded; get returns it only while error is
         * null.
         */
        final Object value;
        /**
         * The cached linking failure; when set, get throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored linkage wins; a thread that lost the race
         * returns the winner's entry, so every caller of a cell sees the same call site or the
         * same error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // The cached LinkageError is thrown again on every access, so a failed link is
                // never retried.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type and checks the result as an
         * invokedynamic link would: it must be a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable becomes a BootstrapMethodError
         * with that throwable as its cause.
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
         * Variant for constant values: the bootstrap must take at least two parameters, with a
         * Lookup first. Its result is then passed through an identity handle for the class in
         * arguments[2], which checks the value against that class.
         */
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

        /**
         * Maps a reflective lookup failure to the LinkageError raised for the same kind of
         * problem. A LinkageError cause is returned as it is; otherwise IllegalAccessException
         * gives IllegalAccessError, NoSuchMethodException gives NoSuchMethodError,
         * NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // Keeps the exception's own cause, or the exception itself when it has none, as the
            // cause of the new error for diagnosis.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow above; callers write throw pass(...) so that each
         * catch block ends in a throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
