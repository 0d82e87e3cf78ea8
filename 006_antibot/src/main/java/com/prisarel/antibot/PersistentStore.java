/*
 * Keeps a concurrent set of pending IP strings and, once scheduleSync has run, drains it on a
 * repeating task: each run writes the drained IPs to a file under the data directory, builds one
 * shell command from configured batch arguments and that file's path, runs it with a 15-second
 * limit, then deletes the file. enable runs a configured check command, scheduleSync runs the
 * cleanup commands and then the setup commands before it creates the task on its first call, and
 * disable calls reset on the scheduler handle and reruns the cleanup commands. All fixed text,
 * including log messages, placeholders, the file name and the shell program, is decrypted on first
 * use from a 36-entry table through lazily linked call sites that end in a(int, long). The
 * ReentrantLock guards the drain, write, run and delete cycle, and the object monitor serialises
 * disable and scheduleSync.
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

/**
 * Instances differ only in their data directory, queue, flag, lock and scheduler handle; all
 * string tables, decryption caches and call-site cells are static and shared by every instance.
 */
public class PersistentStore {
    /**
     * The int fields ending in Index are positions in the string table, Key and KeyMask longs are
     * XORed into the seed given to a, ArgsSize values are lengths of the Object arrays passed to
     * ProtocolState getters, and the rest are flags, timeouts and array slots; every one is set
     * during class initialisation.
     */
    private static int cleanupFailureSuffixIndexMask;
    private static int cleanupFailurePrefixIndex;
    private static long batchPrefixKey;
    private static int deleteFailureSuffixIndex;
    private static int argumentSuffixIndex;
    private static long deleteFailurePrefixKey;
    private static int checkTimeout;
    private static int probeEmptyCloseIndex;
    private static int setupPlaceholderIndex;
    private static long batchMiddleKeyMask;
    private static long preloadKeyMask;
    private static long pathSearchKeyMask;
    private static long errorOutputMiddleKey;
    private static int cleanupTimeout;
    private static int shellProgramSlot;
    private static long argumentPrefixKeyMask;
    private static int cleanupPlaceholderIndex;
    private static long deleteFailureSuffixKey;
    private static long writeFailureKeyMask;
    private static long shellFirstOptionKey;
    private static int errorOutputSuffixIndex;
    private static long probeCommandKey;
    private static int shellSecondOptionSlot;
    private static int timeoutSuffixIndex;
    private static int shellFirstOptionIndex;
    private static long batchSuffixKey;
    private static long setupPlaceholderKey;
    private static long cleanupFailurePrefixKey;
    private static int shellFirstOptionSlot;
    private static long shellSecondOptionKey;
    private static long pathSearchKey;
    private static int closeReaderIndex;
    private static int shellSecondOptionIndexMask;
    private static long pathReplacementKeyMask;
    private static int setupArgsSize;
    private static int errorOutputPrefixIndex;
    private static int errorOutputPrefixIndexMask;
    private static long timeoutSuffixKey;
    /**
     * Parent directory for the schedule file that scheduleSync builds; it is only used as the File
     * parent, so this class neither creates nor checks it.
     */
    private final File dataFile;
    /**
     * Evaluates to 0, because shifting 0 by any distance gives 0 and & ~0 keeps every bit; with
     * probeCommandIndexMask of -1 the probe command is read from table entry 0.
     */
    private static int probeCommandIndex = (0 >>> 135 | 0 << -135) & ~0;
    private static int pathReplacementIndex;
    /**
     * Concurrent key set, so addPendingIp can run on any thread while the task drains it; an IP
     * added twice before a drain is stored once, and ConcurrentHashMap rejects null with a
     * NullPointerException.
     */
    private final Set<String> pendingIps = ConcurrentHashMap.newKeySet();
    private static long cleanupPlaceholderKey;
    private static int cleanupValueArgsSize;
    private static int closeReaderOnErrorIndex;
    private static int encryptedTableSize;
    private static int batchArgsSize;
    private static long fileNameKey;
    private static long setupFailurePrefixKey;
    private static int probeRedirectFlag;
    private static int argumentPlaceholderIndex;
    private static long setupFailureSuffixKeyMask;
    private static int cleanupArgsSize;
    private static int errorOutputMiddleIndex;
    private static int pathSearchIndex;
    private static long batchFailureKey;
    private static long cleanupFailureSuffixKey;
    private static int scheduleFlag;
    private static long batchTimeoutWarningKeyMask;
    private static int batchMiddleIndex;
    private static long errorOutputSuffixKey;
    /**
     * Set to true by enable and to false by disable; disable does its work only while this is
     * true, so calling it a second time does nothing.
     */
    private boolean enabled;
    private static int setupValueArgsSize;
    private static long deleteFailureSuffixKeyMask;
    private static int ipArraySize;
    private static int probeFoundResult;
    private static long argumentSuffixKey;
    private static long cleanupFailurePrefixKeyMask;
    private static int argumentValueArgsSize;
    private static long tableKey;
    private static long scheduleDelay;
    private static long batchMiddleKey;
    private static long writeFailureKey;
    private static int argumentTokenIndex;
    private static long sizePlaceholderKey;
    private static long setupPlaceholderKeyMask;
    private static int cleanupFailureSuffixIndex;
    private static int checkFailureResult;
    private static int fileNameIndex;
    private static long deleteFailurePrefixKeyMask;
    /**
     * Holds the ciphertext strings that b stores; a Base64-decodes and decrypts slot i and caches
     * the plaintext in decryptedTable[i].
     */
    private static String[] encryptedTable;
    private static int batchTimeoutWarningIndex;
    private static int batchSuffixIndex;
    private static int setupFailureSuffixIndex;
    private static int timeoutMiddleIndex;
    private static long argumentPrefixKey;
    private static long timeoutPrefixKey;
    private static int decryptedTableSize;
    private static long fileNameKeyMask;
    private static int cleanupCaptureFlag;
    private static int shellFirstOptionIndexMask;
    private static int argumentTokenValueIndexMask;
    /**
     * Handle returned by the configured scheduler; it stays null until the first scheduleSync,
     * whose null test makes sure the repeating task is created only once per instance.
     */
    private ActionSource scheduler;
    private static long pathReplacementKey;
    private static int lockWarningIndexMask;
    private static long setupFailurePrefixKeyMask;
    private static int disabledState;
    private static long argumentTokenKeyMask;
    private static long setupFailureSuffixKey;
    private static int preloadIndex;
    private static long shellProgramKey;
    /**
     * Integer.reverse(-1) is still -1, all 32 bits set, so masking with it leaves the probe
     * command index unchanged at 0.
     */
    private static int probeCommandIndexMask = Integer.reverse(-1);
    private static long errorOutputPrefixKey;
    private static int probeEmptyResult;
    private static int batchFailureIndex;
    private static long schedulePeriod;
    private static int timeoutPrefixIndex;
    private static long batchTimeout;
    private static int cleanupPlaceholderIndexMask;
    private static int probeFailureResult;
    private static long argumentTokenKey;
    private static long timeoutSuffixKeyMask;
    private static long batchFailureKeyMask;
    private static int checkSuccessResult;
    private static long probeSeparatorKeyMask;
    private static int shellCommandSlot;
    private static int probeErrorCloseIndex;
    private static long argumentPlaceholderKey;
    private static int probeFoundCloseIndex;
    private static int argumentPrefixIndex;
    private static long probeSeparatorKey;
    private static long preloadKey;
    private static int shellProgramIndex;
    private static int writeFailureIndex;
    private static int checkCaptureFlag;
    private static int shellProgramIndexMask;
    private static long lockWarningKey;
    private static int sizePlaceholderIndex;
    private static int batchPrefixIndex;
    private static int probeSeparatorIndex;
    private static int checkArgsSize;
    private static int setupFailurePrefixIndex;
    private static int argumentTokenValueIndex;
    private static long timeoutMiddleKey;
    /**
     * Held by the scheduled task for its whole cycle; a tick that finds it held skips its run, and
     * disable takes it before the cleanup commands run.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private static long sizePlaceholderKeyMask;
    private static int setupTimeout;
    private static long argumentTokenValueKey;
    /**
     * Decrypted from table entry 35 while the class initialises, which forces the links in cells 0
     * and 1 and the first decryption to happen at load time, so a failure there surfaces as a
     * class initialisation failure.
     */
    private static final String preloadedText;
    private static int shellSecondOptionIndex;
    private static long timeoutPrefixKeyMask;
    private static int argumentPlaceholderIndexMask;
    private static int lockWarningIndex;
    private static int deleteFailurePrefixIndex;
    private static long batchPrefixKeyMask;
    private static long batchTimeoutWarningKey;
    private static int shellArgsLength;
    private static int setupCaptureFlag;
    /**
     * Plaintext cache parallel to encryptedTable; a null slot means not decrypted yet, and a fills
     * it on the first request for that index.
     */
    private static String[] decryptedTable;

    static {
        // Keys like this one become the seed passed to a, either alone or XORed with the matching
        // KeyMask field, and a then mixes in its own two constants before building the cipher key.
        probeCommandKey = Long.reverse(-141065198632560698L);
        // Integer.reverse mirrors the bit order, so Integer.MIN_VALUE, which has only bit 31 set,
        // becomes 1: the probe separator is table entry 1.
        probeSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        probeSeparatorKey = Long.reverse(-8932091671259768890L);
        probeSeparatorKeyMask = Long.reverse(8791026472627208192L);
        // Reverses to 1, so isCommandAvailable merges the probe process's standard error into the
        // stream it reads.
        probeRedirectFlag = Integer.reverse(Integer.MIN_VALUE);
        // probeFoundResult is 0 and probeEmptyResult below is 1; isCommandAvailable returns the
        // low bit of whichever applies, so a non-empty output line yields false and output with no
        // non-empty line yields true.
        probeFoundResult = Integer.reverse(0);
        // All three probe close indices are 0, the only valid index of a singleton list, so each
        // close check in isCommandAvailable sees the reader itself.
        probeFoundCloseIndex = Integer.reverse(0);
        probeEmptyResult = Integer.reverse(Integer.MIN_VALUE);
        probeEmptyCloseIndex = Integer.reverse(0);
        probeErrorCloseIndex = Integer.reverse(0);
        // 0, so an IOException while starting or reading the probe makes isCommandAvailable return
        // false.
        probeFailureResult = Integer.reverse(0);
        checkArgsSize = (0 >>> 218 | 0 << -218) & ~0;
        // Shift counts use only their low five bits: 145 acts as 17 and ~145 + 1, which is -145,
        // acts as 15, so 131072 (2^17) >>> 17 is 1 and 131072 << 15 overflows to 0; the check
        // command's error output is captured.
        checkCaptureFlag = (131072 >>> 145 | 131072 << ~145 + 1) & ~0;
        // A shift of -31 acts as 1, so 15 >>> 31 is 0 and 15 << 1 is 30: the check command gets 30
        // seconds.
        checkTimeout = 15 >>> 31 | 15 << -31;
        // 78 acts as 14 and -78 as 18, so 16384 (2^14) turns into 1 and enable reports success
        // whenever the check command returns without throwing.
        checkSuccessResult = 16384 >>> 78 | 16384 << ~78 + 1;
        checkFailureResult = Integer.reverse(0);
        setupArgsSize = Integer.reverse(0);
        // Bit 30 reverses to bit 1, giving 2: the schedule file name is table entry 2.
        fileNameIndex = Integer.reverse(1073741824);
        fileNameKey = Long.reverse(-8932091671259768890L);
        fileNameKeyMask = Long.reverse(8791026472627208192L);
        // 1, so the first argument handed to the configured scheduler is true.
        scheduleFlag = Integer.reverse(Integer.MIN_VALUE);
        // The constant is 0x5F in the top byte; a 64-bit reverse moves its bits 56, 57, 58, 59, 60
        // and 62 to 7, 6, 5, 4, 3 and 1, which sum to 250, so delay and period are both 250
        // milliseconds.
        scheduleDelay = Long.reverse(6845471433603153920L);
        schedulePeriod = Long.reverse(6845471433603153920L);
        // 0, so disable stores false in enabled.
        disabledState = (0 >>> 35 | 0 << -35) & ~0;
        // 215 acts as 23 and -215 as 9; 25165824 is 3 × 2^23, so the result is 3, the entry
        // disable logs while waiting for the lock.
        lockWarningIndex = (25165824 >>> 215 | 25165824 << -215) & ~0;
        lockWarningIndexMask = Integer.reverse(-1);
        lockWarningKey = Long.reverse(-141065198632560698L);
        cleanupArgsSize = Integer.reverse(0);
        // 103 acts as 7, so 512 >>> 7 is 4 and 512 << 25 overflows to 0: the timeout warning
        // starts with entry 4, and the next two reversals give its middle 5 and suffix 6.
        timeoutPrefixIndex = (512 >>> 103 | 512 << ~103 + 1) & ~0;
        timeoutPrefixKey = Long.reverse(-8932091671259768890L);
        timeoutPrefixKeyMask = Long.reverse(8791026472627208192L);
        // 0xA0000000 has bits 31 and 29 set, which reverse to bits 0 and 2, giving 5.
        timeoutMiddleIndex = Integer.reverse(-1610612736);
        timeoutMiddleKey = Long.reverse(-141065198632560698L);
        timeoutSuffixIndex = Integer.reverse(1610612736);
        timeoutSuffixKey = Long.reverse(-8932091671259768890L);
        timeoutSuffixKeyMask = Long.reverse(8791026472627208192L);
        // 229376 is 7 × 2^15 and 111 acts as 15, giving entry 7; the mask below is -1 because -1
        // >>> 18 and -1 << 14 together cover all 32 bits.
        errorOutputPrefixIndex = 229376 >>> 111 | 229376 << ~111 + 1;
        errorOutputPrefixIndexMask = -1 >>> 146 | -1 << -146;
        errorOutputPrefixKey = Long.reverse(-141065198632560698L);
        // 1024 >>> 7 is 8 because 135 acts as 7, and the next line gives 1152 >>> 7, which is 9:
        // the error-output warning uses entries 7, 8 and 9.
        errorOutputMiddleIndex = 1024 >>> 135 | 1024 << -135;
        errorOutputMiddleKey = Long.reverse(-141065198632560698L);
        errorOutputSuffixIndex = 1152 >>> 167 | 1152 << -167;
        errorOutputSuffixKey = Long.reverse(-141065198632560698L);
        closeReaderIndex = Integer.reverse(0);
        closeReaderOnErrorIndex = (0 >>> 242 | 0 << -242) & ~0;
        // 5120 is 10 × 2^9 and 169 acts as 9, so cleanup commands replace the text of entry 10;
        // the mask below folds to -1 like the others.
        cleanupPlaceholderIndex = (5120 >>> 169 | 5120 << ~169 + 1) & ~0;
        cleanupPlaceholderIndexMask = (-1 >>> 10 | -1 << ~10 + 1) & ~0;
        cleanupPlaceholderKey = Long.reverse(-141065198632560698L);
        // This and every other ArgsSize value, as well as ipArraySize, are 0, so each Object array
        // passed to a ProtocolState getter is empty.
        cleanupValueArgsSize = Integer.reverse(0);
        // 0, so cleanup commands run without their error stream being read.
        cleanupCaptureFlag = Integer.reverse(0);
        // A shift of 224 acts as 0, so both halves are 10 and each cleanup command gets 10
        // seconds.
        cleanupTimeout = 10 >>> 224 | 10 << -224;
        // 1408 is 11 × 2^7 and 167 acts as 7, giving entry 11 for the start of a cleanup failure
        // message; the reversal below gives 12 for its end.
        cleanupFailurePrefixIndex = 1408 >>> 167 | 1408 << -167;
        cleanupFailurePrefixKey = Long.reverse(-8932091671259768890L);
        cleanupFailurePrefixKeyMask = Long.reverse(8791026472627208192L);
        cleanupFailureSuffixIndex = Integer.reverse(805306368);
        cleanupFailureSuffixIndexMask = Integer.reverse(-1);
        cleanupFailureSuffixKey = Long.reverse(-141065198632560698L);
        ipArraySize = Integer.reverse(0);
        // 6815744 is 13 × 2^19 and 211 acts as 19, giving entry 13 for the schedule file write
        // failure.
        writeFailureIndex = 6815744 >>> 211 | 6815744 << -211;
        writeFailureKey = Long.reverse(-8932091671259768890L);
        writeFailureKeyMask = Long.reverse(8791026472627208192L);
        batchArgsSize = Integer.reverse(0);
        // 28672 is 14 × 2^11 and 171 acts as 11, so the path search text is entry 14; the reversal
        // below turns 0xF0000000 into 0xF, making the replacement entry 15.
        pathSearchIndex = (28672 >>> 171 | 28672 << ~171 + 1) & ~0;
        pathSearchKey = Long.reverse(-8932091671259768890L);
        pathSearchKeyMask = Long.reverse(8791026472627208192L);
        pathReplacementIndex = Integer.reverse(-268435456);
        pathReplacementKey = Long.reverse(-8932091671259768890L);
        pathReplacementKeyMask = Long.reverse(8791026472627208192L);
        // Bit 27 reverses to bit 4, giving 16 for the start of the batch command; its middle and
        // end follow as 17 and 18.
        batchPrefixIndex = Integer.reverse(134217728);
        batchPrefixKey = Long.reverse(-8932091671259768890L);
        batchPrefixKeyMask = Long.reverse(8791026472627208192L);
        // 0x44000000 rotated right by 26, since 186 acts as 26, is 0x11, that is 17.
        batchMiddleIndex = 1140850688 >>> 186 | 1140850688 << -186;
        batchMiddleKey = Long.reverse(-8932091671259768890L);
        batchMiddleKeyMask = Long.reverse(8791026472627208192L);
        // 37748736 is 18 × 2^21 and the left shift by 11 overflows to 0, giving 18.
        batchSuffixIndex = 37748736 >>> 21 | 37748736 << ~21 + 1;
        batchSuffixKey = Long.reverse(-141065198632560698L);
        // Bit 29 reverses to bit 2, so the shell argument array has 4 slots.
        shellArgsLength = Integer.reverse(536870912);
        // Slot 0 for the program; the following lines put the first option in slot 1, the second
        // in slot 2 and the assembled command in slot 3.
        shellProgramSlot = 0 >>> 206 | 0 << ~206 + 1;
        // 0xC8000000 reverses to 0x13, so the shell program is entry 19; the two options follow as
        // entries 20 and 21.
        shellProgramIndex = Integer.reverse(-939524096);
        shellProgramIndexMask = Integer.reverse(-1);
        shellProgramKey = Long.reverse(-141065198632560698L);
        shellFirstOptionSlot = Integer.reverse(Integer.MIN_VALUE);
        shellFirstOptionIndex = 5242880 >>> 50 | 5242880 << ~50 + 1;
        shellFirstOptionIndexMask = Integer.reverse(-1);
        shellFirstOptionKey = Long.reverse(-141065198632560698L);
        shellSecondOptionSlot = Integer.reverse(1073741824);
        shellSecondOptionIndex = Integer.reverse(-1476395008);
        shellSecondOptionIndexMask = -1 >>> 193 | -1 << ~193 + 1;
        shellSecondOptionKey = Long.reverse(-141065198632560698L);
        // 192 is 3 × 2^6 and 198 acts as 6, so the command goes into slot 3, the last of the 4.
        shellCommandSlot = (192 >>> 198 | 192 << ~198 + 1) & ~0;
        // The top four bits of the constant reverse into the low four, giving 15: the batch
        // process gets 15 seconds.
        batchTimeout = Long.reverse(-1152921504606846976L);
        // 0x68000000 reverses to 0x16, which is 22; the failure entry below reverses 0xE8000000 to
        // 0x17, which is 23.
        batchTimeoutWarningIndex = Integer.reverse(1744830464);
        batchTimeoutWarningKey = Long.reverse(-8932091671259768890L);
        batchTimeoutWarningKeyMask = Long.reverse(8791026472627208192L);
        batchFailureIndex = Integer.reverse(-402653184);
        batchFailureKey = Long.reverse(-8932091671259768890L);
        batchFailureKeyMask = Long.reverse(8791026472627208192L);
        // 3145728 is 24 × 2^17, giving 24; the suffix below reverses 0x98000000 to 0x19, which is
        // 25.
        deleteFailurePrefixIndex = (3145728 >>> 17 | 3145728 << -17) & ~0;
        deleteFailurePrefixKey = Long.reverse(-8932091671259768890L);
        deleteFailurePrefixKeyMask = Long.reverse(8791026472627208192L);
        deleteFailureSuffixIndex = Integer.reverse(-1744830464);
        deleteFailureSuffixKey = Long.reverse(-8932091671259768890L);
        deleteFailureSuffixKeyMask = Long.reverse(8791026472627208192L);
        // 13631488 is 26 × 2^19 and 147 acts as 19, giving 26; the placeholder, token and suffix
        // follow as 27, 28 and 30, with the token's substitute at 29.
        argumentPrefixIndex = (13631488 >>> 147 | 13631488 << ~147 + 1) & ~0;
        argumentPrefixKey = Long.reverse(-8932091671259768890L);
        argumentPrefixKeyMask = Long.reverse(8791026472627208192L);
        argumentPlaceholderIndex = Integer.reverse(-671088640);
        argumentPlaceholderIndexMask = (-1 >>> 137 | -1 << -137) & ~0;
        argumentPlaceholderKey = Long.reverse(-141065198632560698L);
        argumentValueArgsSize = Integer.reverse(0);
        argumentTokenIndex = 1879048192 >>> 122 | 1879048192 << -122;
        argumentTokenKey = Long.reverse(-8932091671259768890L);
        argumentTokenKeyMask = Long.reverse(8791026472627208192L);
        // A shift of 64 acts as 0 for an int, so this is simply 29, and the mask below folds to
        // -1.
        argumentTokenValueIndex = 29 >>> 64 | 29 << ~64 + 1;
        argumentTokenValueIndexMask = -1 >>> 36 | -1 << -36;
        argumentTokenValueKey = Long.reverse(-141065198632560698L);
        argumentSuffixIndex = Integer.reverse(2013265920);
        argumentSuffixKey = Long.reverse(-141065198632560698L);
        // 0xF8000000 reverses to 0x1F, so setup commands replace the text of entry 31; the size
        // placeholder below is 2 << 4, which is 32.
        setupPlaceholderIndex = Integer.reverse(-134217728);
        setupPlaceholderKey = Long.reverse(-8932091671259768890L);
        setupPlaceholderKeyMask = Long.reverse(8791026472627208192L);
        setupValueArgsSize = Integer.reverse(0);
        sizePlaceholderIndex = (2 >>> 60 | 2 << ~60 + 1) & ~0;
        sizePlaceholderKey = Long.reverse(-8932091671259768890L);
        sizePlaceholderKeyMask = Long.reverse(8791026472627208192L);
        // 2^23 rotated right by 23 is 1, so setup commands have their error output captured.
        setupCaptureFlag = (8388608 >>> 23 | 8388608 << ~23 + 1) & ~0;
        // 20480 is 10 × 2^11, so each setup command gets 10 seconds.
        setupTimeout = (20480 >>> 11 | 20480 << -11) & ~0;
        // 33792 is 33 × 2^10 and 170 acts as 10, giving 33; the suffix below reverses 0x44000000
        // to 0x22, which is 34.
        setupFailurePrefixIndex = (33792 >>> 170 | 33792 << -170) & ~0;
        setupFailurePrefixKey = Long.reverse(-8932091671259768890L);
        setupFailurePrefixKeyMask = Long.reverse(8791026472627208192L);
        setupFailureSuffixIndex = Integer.reverse(1140850688);
        setupFailureSuffixKey = Long.reverse(-8932091671259768890L);
        setupFailureSuffixKeyMask = Long.reverse(8791026472627208192L);
        // 0x24000000 has bits 29 and 26 set, which reverse to bits 2 and 5: both tables hold 36
        // entries, indices 0 to 35.
        decryptedTableSize = Integer.reverse(603979776);
        encryptedTableSize = Integer.reverse(603979776);
        // 0x8C000000 rotated right by 26 is 0x23, which is 35, the last table entry.
        preloadIndex = (-1946157056 >>> 218 | -1946157056 << ~218 + 1) & ~0;
        preloadKey = Long.reverse(-8932091671259768890L);
        preloadKeyMask = Long.reverse(8791026472627208192L);
        // Both arrays must exist before b fills one and preloadText reads through a into the
        // other; running b first would throw a NullPointerException.
        decryptedTable = new String[decryptedTableSize];
        encryptedTable = new String[encryptedTableSize];
        // Must run before the next line, whose decryption reads encryptedTable[35].
        b();
        // Runs the whole link-and-decrypt path once while the class loads; any failure ends class
        // initialisation, so later uses of the class fail as well.
        preloadedText = preloadText(preloadIndex, preloadKey ^ preloadKeyMask);
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two fixed constants to form the 64-bit key, so the same seed
        // always yields the same key.
        long key = seed ^ 0x5eL ^ 0x136f5fbe44f36bc1L;
        // Only a null slot triggers decryption; after one success every later call for that index
        // returns the cached string without touching the cipher.
        if (decryptedTable[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The transformation and key-factory names are assembled from byte values at run
                // time; if either lookup fails, the checked exception is replaced by a
                // RuntimeException with a fixed message.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (23 + 45), (byte) (49 + 20), (byte) (75 + 8),
                        (byte) (39 + 8), (byte) (20 + 47), (byte) (42 + 24), (byte) (35 + 32), (byte) (31 + 16),
                        (byte) (35 + 45), (byte) (36 + 39), (byte) (27 + 40), 83, (byte) (20 + 33), (byte) (60 + 20),
                        97, (byte) (64 + 36), (byte) (24 + 76), (byte) (68 + 37), (byte) (51 + 59), (byte) (93 + 10)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (39 + 29), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(AmberStrings.unscramble("\u0170\u017d\u017c\u013f\u017f\u017b\u0176\u017f\u018a\u0179\u0146\u0179\u0187\u018e\u0184\u017e\u018c\u0192\u014e\u04da\u04dd\u04ca\u04ea\u04cd\u04e6\u04db\u04ed\u04e8\u04db",
                        (byte) 71, 66));
            }
            // Splits the key into 8 bytes, most significant first: byte i is (key << 8i) >>> 56,
            // so a key of 0x0102030405060708 gives the bytes 01, 02 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the DESKeySpec takes the 8 key bytes, and the cipher
            // gets an 8-byte IV array built fresh on each call.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; an index
            // outside 0 to 35 throws ArrayIndexOutOfBoundsException, and crypto failures reach the
            // caller as the declared checked exceptions.
            decryptedTable[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedTable[index];
    }

    /**
     * Runs one command line, waits up to timeoutSec seconds and optionally logs what the process
     * wrote to standard error; it throws only when the process cannot start, reading fails or the
     * wait is interrupted, so a timeout or error output still returns normally.
     */
    private void execWithTimeout(String command, boolean captureErrors, int timeoutSec) throws IOException, InterruptedException {
        // Runtime.exec(String) splits the command on whitespace and starts it without a shell, so
        // quotes and shell operators in configured commands reach the program as literal argument
        // text.
        Process process = Runtime.getRuntime().exec(command);
        // A timeout logs entry 4, the command, entry 5, the limit in seconds and entry 6, for
        // example the limit 30 for the check command, and then destroys the process.
        if (!process.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            ErrorLogger.warn(timeoutPrefixText(timeoutPrefixIndex, timeoutPrefixKey ^ timeoutPrefixKeyMask) + command
                    + timeoutMiddleText(timeoutMiddleIndex, timeoutMiddleKey) + timeoutSec
                    + timeoutSuffixText(timeoutSuffixIndex, timeoutSuffixKey ^ timeoutSuffixKeyMask));
            process.destroy();
        }
        // The error stream is read after the wait, including when the wait timed out and the
        // process was destroyed.
        if (captureErrors) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            try {
                StringBuilder builder = new StringBuilder();
                String line;
                // Lines are appended with no separator, so error output of a line a followed by a
                // line b is logged as ab.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                // Nothing is logged when the process wrote nothing to standard error.
                if (builder.length() > 0) {
                    ErrorLogger.warn(errorOutputPrefixText(errorOutputPrefixIndex & errorOutputPrefixIndexMask, errorOutputPrefixKey)
                            + command + errorOutputMiddleText(errorOutputMiddleIndex, errorOutputMiddleKey)
                            + builder + errorOutputSuffixText(errorOutputSuffixIndex, errorOutputSuffixKey));
                }
            } catch (Throwable e) {
                // singletonList(reader).get(0) returns the reader, so this null test always passes
                // and the reader is closed before the throwable is rethrown.
                if (Collections.singletonList(reader).get(closeReaderOnErrorIndex) != null) {
                    reader.close();
                }
                throw e;
            }
            // Same check on the normal path; closing the BufferedReader also closes the
            // InputStreamReader and the process error stream it wraps.
            if (Collections.singletonList(reader).get(closeReaderIndex) != null) {
                reader.close();
            }
        }
    }

    /**
     * Runs the probe command from entry 0, split on the entry 1 text, and returns true only when
     * its merged output contains no non-empty line; a first non-empty line yields false, and an
     * IOException yields false.
     */
    public boolean isCommandAvailable() {
        try {
            // String.split treats the separator as a regular expression, and each resulting piece
            // becomes one process argument, with no shell involved.
            ProcessBuilder builder = new ProcessBuilder(probeCommandText(probeCommandIndex & probeCommandIndexMask, probeCommandKey)
                    .split(probeSeparatorText(probeSeparatorIndex, probeSeparatorKey ^ probeSeparatorKeyMask)));
            // probeRedirectFlag is 1, so standard error is merged into the stream read below and
            // error text counts as output.
            builder.redirectErrorStream(probeRedirectFlag != 0);
            Process process = builder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int foundResult;
            // The labelled blocks select the result: reaching end of stream breaks out of empty,
            // finding a non-empty line breaks out of found, and each exit closes the reader before
            // returning.
            found: {
                int emptyResult;
                empty: {
                    try {
                        String line;
                        // Skips blank lines; for output of two blank lines followed by X, the loop
                        // reads both blank lines and stops at X.
                        do {
                            if ((line = reader.readLine()) == null) {
                                // probeEmptyResult is 1, so this path ends in a return of true.
                                emptyResult = probeEmptyResult;
                                break empty;
                            }
                        } while (line.isEmpty());
                        // probeFoundResult is 0, so (0 & 1) != 0 makes this path return false.
                        foundResult = probeFoundResult;
                        break found;
                    } catch (Throwable e) {
                        if (Collections.singletonList(reader).get(probeErrorCloseIndex) != null) {
                            reader.close();
                        }
                        throw e;
                    }
                }
                if (Collections.singletonList(reader).get(probeEmptyCloseIndex) != null) {
                    reader.close();
                }
                // Only the low bit of the stored result decides the boolean.
                return (emptyResult & 1) != 0;
            }
            if (Collections.singletonList(reader).get(probeFoundCloseIndex) != null) {
                reader.close();
            }
            return (foundResult & 1) != 0;
        } catch (IOException e) {
            // probeFailureResult is 0, so a probe that cannot start or be read counts as false.
            return probeFailureResult != 0;
        }
    }

    /**
     * Queues an IP for a later task run; IPs added while a run is draining are either taken by
     * that run or left for the next one.
     */
    public void addPendingIp(String ip) {
        pendingIps.add(ip);
    }

    // Bootstrap that links each string call site to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps the resolved static method in a MutableCallSite whose target is adapted to the
        // requested type; the name argument is used only in the error message.
        try {
            // The descriptor is unscrambled at run time and parsed with this class's loader;
            // asType fails if the method cannot be adapted to type, and every failure becomes a
            // RuntimeException naming the call site and its type.
            return new MutableCallSite(lookup.findStatic(PersistentStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BirchStrings.unwrap("\u053b\u055d\u055f\u053f\u0563\u0582\u057a\u0590\u057c\u054b\u0589\u057f\u058d\u0587\u0550\u0575\u0597\u0596\u058e\u0594\u058e\u0563",
                    (byte) 87, 69), PersistentStore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CedarStrings.unmask("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u04fa\u04fd\u04ea\u050a\u04ed\u0506\u04fb\u050d\u0508\u04fb\u0184",
                    (byte) 87, 65) + name + DuneStrings.unscramble("\u0167", (byte) 87, 66)
                    + type.toString(), e);
        }
    }

    // Fills the encrypted string table read by a(int, long).
    private static void b() {
        try {
            // Stores the table seed and derives a key by XOR with the same constant a uses, then
            // splits it into bytes the same way a does.
            tableKey = 7199121105824206881L;
            long key = tableKey ^ 0x136f5fbe44f36bc1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (62 + 7),
                    (byte) (58 + 25), (byte) (10 + 37), (byte) (54 + 13), (byte) (48 + 18), (byte) (29 + 38),
                    (byte) (25 + 22), (byte) (4 + 76), (byte) (40 + 35), (byte) (58 + 9), (byte) (43 + 40),
                    (byte) (10 + 43), (byte) (39 + 41), (byte) (33 + 64), 100, (byte) (73 + 27), (byte) (2 + 103),
                    (byte) (5 + 105), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (10 + 59), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Case 0 stores all 36 slots, 0 to 35; each entry is the string a helper returns for a
            // scrambled literal and two numbers, and a later Base64-decodes it.
            int variantCount = 1;
            for (int variant = 0; variant < variantCount; variant++) {
                switch (variant) {
                    case 0:
                        encryptedTable[0] = AmberStrings.unshift("\u0573\u0539\u054d\u056c\u056a\u053a\u053b\u0555\u0567\u0578\u0559\u055f\u0572\u057f\u055f\u0588\u0582\u0557\u0591\u0564\u054b\u054b\u055f\u0562\u0561\u0588\u0554\u0596\u0585\u0591\u0571\u0559",
                                (byte) 112, 67);
                        encryptedTable[1] = EmberStrings.unmask("\u01b6\u01b2\u01d4\u01a7\u01cc\u01db\u01d0\u01ba\u01cb\u01c9\u01cc\u01a7",
                                (byte) 112, 65);
                        encryptedTable[2] = FjordStrings.unfold("\u0564\u0561\u058f\u05a7\u0567\u0592\u059d\u0574\u057a\u058d\u059a\u056f\u0584\u05ab\u059e\u05aa\u0582\u0580\u05b0\u0587\u05a3\u0582\u057f\u0580",
                                (byte) 112, 70);
                        encryptedTable[3] = GroveStrings.unshift("\u053a\u0560\u0557\u056e\u057a\u0578\u054c\u055a\u055b\u057b\u053a\u0585\u055c\u055a\u0562\u054d\u0548\u0577\u058b\u0583\u058c\u0585\u0589\u0593\u0554\u058a\u0597\u0576\u058d\u0569\u0568\u059a\u0594\u0588\u057c\u059c\u0558\u0592\u05a1\u0573\u05a3\u0587\u0585\u0584\u05a8\u0562\u0569\u057d\u05a2\u059b\u0570\u0583\u0581\u05ac\u0589\u0572\u0570\u05a2\u058b\u0571\u05a6\u0595\u058f\u05b2\u05b6\u05b2\u059d\u0592\u057e\u0581\u0590\u05a6\u057e\u05af\u0598\u058d",
                                (byte) 112, 67);
                        encryptedTable[4] = HarborStrings.unmask("\u0190\u01cc\u01cc\u01d7\u0194\u01b1\u01b0\u01ae\u01c0\u01d3\u01af\u01cb\u019e\u01e3\u01ba\u019f\u01a4\u01bc\u01d4\u01c6\u01db\u01d9\u01ca\u01d0\u01c2\u01cf\u01a8\u01d0\u01e3\u01eb\u01b4\u01b7\u01e8\u01e8\u01db\u01cb\u01c8\u01d6\u01ba\u01cf\u01ea\u01d2\u01ba\u0201\u01f6\u0203\u01db\u01e4\u01fb\u01f8\u01da\u01fb\u01cc\u01e5\u01d2\u01d3",
                                (byte) 112, 65);
                        encryptedTable[5] = CedarStrings.unrotate("\u0571\u053f\u0559\u053d\u0553\u0535\u057e\u0558\u053c\u0577\u0545\u053b\u0563\u053d\u0581\u054b\u0578\u0587\u055c\u056b\u058b\u056f\u056a\u058c\u0580\u057f\u054a\u058f\u0598\u057a\u055c\u0598",
                                (byte) 112, 68);
                        encryptedTable[6] = DuneStrings.unmask("\u01c8\u01b8\u01aa\u01ba\u01bb\u01dd\u01de\u01c8\u01cb\u01a9\u01be\u01a7",
                                (byte) 112, 65);
                        encryptedTable[7] = IrisStrings.unwrap("\u055d\u0599\u0599\u05a4\u0561\u057e\u057d\u057b\u058d\u05a0\u057c\u0598\u056b\u05b0\u0587\u056c\u0571\u0589\u05a1\u0593\u05a8\u05a6\u0597\u059d\u058f\u059c\u0575\u059d\u05b0\u05b8\u0581\u0584\u05b5\u05b5\u05a8\u0598\u0595\u05a3\u0587\u059c\u05b7\u059f\u0587\u05ce\u05c3\u05d0\u05a8\u05b1\u05c8\u05c5\u05a7\u05c8\u0599\u05b2\u059f\u05a0",
                                (byte) 112, 69);
                        encryptedTable[8] = JuniperStrings.unshift("\u0552\u0539\u056c\u0555\u057d\u0553\u0553\u0574\u0542\u0566\u057a\u055b\u0567\u0558\u0557\u057f\u0578\u055a\u0564\u0562\u055b\u057b\u0587\u0564\u0565\u0574\u0550\u0568\u055a\u0584\u0584\u0555",
                                (byte) 112, 67);
                        encryptedTable[9] = KestrelStrings.unscramble("\u01b3\u01cc\u01b8\u01d2\u01d6\u01cd\u01dd\u01bb\u0198\u019f\u01d0\u01a7",
                                (byte) 112, 66);
                        encryptedTable[10] = LagoonStrings.unrotate("\u054f\u0568\u0551\u054c\u0578\u0576\u054f\u0537\u0571\u057d\u057e\u054d",
                                (byte) 112, 68);
                        encryptedTable[11] = KestrelStrings.unwrap("\u0561\u0587\u057e\u0595\u05a1\u059f\u0573\u0581\u0582\u05a2\u056e\u0580\u058b\u05ae\u05af\u056f\u0580\u056f\u0572\u05b2\u05a4\u05b3\u05a8\u05ae\u0594\u0586\u05b0\u057c\u0590\u05a2\u057e\u05ba\u05af\u05c0\u05bb\u05b8\u0589\u05a7\u0582\u0596\u05c1\u05bc\u05cd\u0594",
                                (byte) 112, 69);
                        encryptedTable[12] = MapleStrings.unfold("\u0573\u05a5\u057b\u0597\u0565\u057a\u0563\u0596\u0585\u05a9\u0583\u0574",
                                (byte) 112, 70);
                        encryptedTable[13] = CedarStrings.unrotate("\u0536\u0572\u0572\u057d\u053a\u0557\u0556\u0554\u0566\u0579\u0557\u0579\u0582\u057c\u0580\u0567\u0563\u0564\u0582\u0590\u0571\u0566\u0550\u0576\u0564\u0578\u0581\u0574\u0585\u0554\u057c\u0585\u0572\u055d\u0596\u057a\u0575\u0580\u0564\u056e\u05a5\u059d\u057a\u0595\u0580\u05a7\u059e\u0577\u059f\u0577\u0581\u0570\u05a0\u059f\u0570\u056e\u05a6\u057f\u0580\u05aa\u05ba\u0598\u056e\u05aa\u0593\u05bf\u058e\u0597\u05c3\u05b7\u05b7\u057c\u0584\u05a3\u0583\u05c9\u0592\u05a2\u05a3\u05a8\u0597\u05cc\u059f\u05c7\u059e\u05b1\u05a2\u05a8\u05ce\u05c3\u05d7\u05d3\u05c8\u05a6\u05a7\u05b0",
                                (byte) 112, 68);
                        encryptedTable[14] = NectarStrings.unwrap("\u0583\u057f\u05a1\u0574\u0599\u05a8\u059d\u0587\u0598\u0596\u0599\u0574",
                                (byte) 112, 69);
                        encryptedTable[15] = EmberStrings.unwrap("\u0581\u0574\u0578\u0594\u059f\u0581\u057e\u05ac\u058e\u0585\u0599\u0574",
                                (byte) 112, 69);
                        encryptedTable[16] = OrchidStrings.unscramble("\u01a9\u01c2\u01c8\u01c9\u01d4\u0197\u0197\u01a7\u01c9\u01d0\u01ab\u01d1\u01b0\u01d0\u01b9\u01e4\u01ba\u01d6\u01e7\u01ba\u01b4\u01de\u01ed\u01c8\u01e5\u01b0\u01bd\u01c2\u01c1\u01f2\u01df\u01eb",
                                (byte) 112, 66);
                        encryptedTable[17] = PebbleStrings.unscramble("\u018f\u01c8\u0199\u018d\u019a\u01ac\u019e\u01dd\u01b2\u01ab\u01aa\u01a7",
                                (byte) 112, 66);
                        encryptedTable[18] = QuartzStrings.unscramble("\u01ca\u01ad\u01b4\u01cf\u01d0\u01b0\u01b1\u01d7\u01b9\u01b3\u01d0\u01a7",
                                (byte) 112, 66);
                        encryptedTable[19] = JuniperStrings.unrotate("\u0573\u0539\u054d\u056c\u056a\u053a\u053b\u0555\u0567\u0578\u0558\u0565\u0540\u057a\u056a\u0584\u057d\u0557\u057b\u054f\u054a\u0581\u0558\u0559",
                                (byte) 112, 68);
                        encryptedTable[20] = QuartzStrings.unshift("\u0558\u0550\u054a\u0539\u054e\u0560\u056f\u0575\u056f\u0563\u0579\u0542\u055e\u054b\u0569\u0566\u055d\u0583\u057e\u0548\u055a\u0581\u0558\u0559",
                                (byte) 112, 67);
                        encryptedTable[21] = RavenStrings.unscramble("\u01c6\u01ac\u01ce\u01aa\u01cf\u01cb\u0198\u0199\u01a9\u01bc\u01ba\u01a7",
                                (byte) 112, 66);
                        encryptedTable[22] = SableStrings.unrotate("\u0536\u0572\u0572\u057d\u053a\u0557\u0556\u0554\u0566\u0579\u0557\u0579\u0582\u057c\u0580\u0567\u0563\u0564\u0582\u0590\u0571\u0566\u0550\u0576\u0564\u0578\u0581\u0574\u0585\u0554\u057c\u0585\u0572\u055d\u0596\u057a\u0575\u0580\u0564\u056e\u05a5\u059d\u057b\u059e\u0582\u0561\u059e\u0579\u0569\u0577\u057b\u0584\u056d\u05ab\u0566\u05ac\u05af\u056f\u05a2\u05af\u05b0\u0576\u05ba\u0598\u05b7\u05c0\u059b\u05bf\u05bb\u059b\u05a2\u05bc\u059a\u05b9\u05ba\u058d",
                                (byte) 112, 68);
                        encryptedTable[23] = ThistleStrings.unrotate("\u0536\u0572\u0572\u057d\u053a\u0557\u0556\u0554\u0566\u0579\u0557\u0579\u0582\u057c\u0580\u0567\u0563\u0564\u0582\u0590\u0571\u0566\u0550\u0576\u0564\u0578\u0581\u0574\u0585\u0554\u057c\u0585\u0572\u055d\u0596\u057a\u0575\u0580\u0564\u056e\u05a5\u059d\u057a\u0595\u0580\u05a7\u059e\u0577\u059f\u0577\u0581\u0570\u05a0\u058e\u058b\u0596\u0587\u05a5\u05b0\u0590\u05ac\u0586\u059a\u0577\u058d\u0589\u0599\u05a0\u05b7\u059a\u05ae\u0591\u05ae\u0591\u059a\u05c0\u05b5\u05c0\u0583\u05bd\u05cd\u058c\u05c0\u05a2\u0588\u05ab\u0598\u0599",
                                (byte) 112, 68);
                        encryptedTable[24] = UmberStrings.unscramble("\u0190\u01cc\u01cc\u01d7\u0194\u01b1\u01b0\u01ae\u01c0\u01d3\u01af\u01ab\u01e1\u01b8\u019d\u01e6\u019a\u01e8\u01c1\u01bc\u01a7\u01a9\u01c9\u01b8\u01ab\u01ba\u01c9\u01ad\u01af\u01e8\u01d1\u01d6",
                                (byte) 112, 66);
                        encryptedTable[25] = OrchidStrings.unscramble("\u01cd\u01b6\u01d2\u01a6\u019c\u01dc\u01c8\u019d\u01af\u01ba\u01d0\u01a7",
                                (byte) 112, 66);
                        encryptedTable[26] = JuniperStrings.unrotate("\u0539\u056b\u0576\u0571\u054d\u057b\u054c\u0545\u057c\u053e\u0568\u054d",
                                (byte) 112, 68);
                        encryptedTable[27] = BirchStrings.unwrap("\u0576\u058f\u0578\u0573\u059f\u059d\u0576\u055e\u0598\u05a4\u05a5\u0574",
                                (byte) 112, 69);
                        encryptedTable[28] = OrchidStrings.unscramble("\u01a9\u0193\u01c7\u01ae\u01c4\u01dc\u01cc\u019b\u01cf\u01ae\u01e2\u01b8\u019c\u01b1\u01c1\u01bc\u01d1\u01a4\u01dd\u01a6\u01d6\u01db\u01b2\u01b3",
                                (byte) 112, 66);
                        encryptedTable[29] = VioletStrings.unrotate("\u056b\u0535\u057a\u0554\u0555\u056f\u0540\u0554\u057c\u0547\u0550\u054d",
                                (byte) 112, 68);
                        encryptedTable[30] = WillowStrings.unrotate("\u0557\u057d\u0553\u057a\u0559\u0580\u054c\u0582\u0541\u0561\u0560\u054d",
                                (byte) 112, 68);
                        encryptedTable[31] = PebbleStrings.unmask("\u01a9\u01c2\u01ab\u01a6\u01d2\u01d0\u01a9\u0191\u01cb\u01d7\u01d8\u01a7",
                                (byte) 112, 65);
                        encryptedTable[32] = JuniperStrings.unscramble("\u01ac\u01a6\u01a7\u0194\u01cc\u01b0\u01c9\u01a9\u01d3\u01d0\u01b2\u01a7",
                                (byte) 112, 66);
                        encryptedTable[33] = YarrowStrings.unmask("\u0194\u01ba\u01b1\u01c8\u01d4\u01d2\u01a6\u01b4\u01b5\u01d5\u01a1\u01b3\u01be\u01e1\u01e2\u01a2\u01b3\u01a2\u01a5\u01e5\u01d7\u01e6\u01db\u01e1\u01c7\u01b9\u01e3\u01af\u01c3\u01d5\u01b1\u01ed\u01e2\u01f3\u01ee\u01eb\u01bc\u01da\u01b5\u01c9\u01f4\u01ef\u0200\u01c7",
                                (byte) 112, 65);
                        encryptedTable[34] = ZephyrStrings.unwrap("\u0573\u05a5\u057b\u0597\u0565\u057a\u0563\u0596\u0585\u05a9\u0583\u0574",
                                (byte) 112, 69);
                        encryptedTable[35] = FjordStrings.unmask("\u01cd\u0193\u01a7\u01c6\u01c4\u0194\u0195\u01af\u01c1\u01d2\u01b3\u01b9\u01cc\u01d9\u01b9\u01e2\u01dc\u01b1\u01eb\u01be\u01a5\u01a5\u01b9\u01bc\u01bb\u01e2\u01ae\u01f0\u01df\u01eb\u01cb\u01b3",
                                (byte) 112, 65);
                        // Leaves the switch after case 0 has filled the whole table.
                        break;
                    case 1:
                        encryptedTable[0] = DuneStrings.unfold("\u059a\u0560\u0574\u0593\u0591\u0561\u0562\u057c\u058e\u059f\u0580\u0586\u0599\u05a6\u0586\u05af\u05a9\u057e\u05b8\u058b\u0572\u0577\u0597\u05a4\u0573\u058c\u0589\u0572\u05a2\u057c\u0581\u0595",
                                (byte) 112, 70);
                        encryptedTable[1] = UmberStrings.unrotate("\u0578\u0547\u0568\u0574\u054d\u0580\u057b\u055d\u054e\u0572\u057e\u054d",
                                (byte) 112, 68);
                        encryptedTable[2] = OrchidStrings.unfold("\u0564\u0561\u058f\u05a7\u0567\u0592\u059d\u0574\u057a\u058d\u059c\u0584\u057a\u0593\u059c\u058e\u0581\u0582\u05b7\u0589\u05a6\u05a8\u057f\u0580",
                                (byte) 112, 70);
                        encryptedTable[3] = ThistleStrings.unfold("\u0561\u0587\u057e\u0595\u05a1\u059f\u0573\u0581\u0582\u05a2\u0561\u05ac\u0583\u0581\u0589\u0574\u056f\u059e\u05b2\u05aa\u05b3\u05ac\u05b0\u05ba\u057b\u05b1\u05be\u059d\u05b4\u0590\u058f\u05c1\u05bb\u05af\u05a3\u05c3\u057f\u05b9\u05c8\u059a\u05ca\u05ae\u05ac\u05ab\u05cf\u0589\u0590\u05a4\u05c9\u05c2\u0597\u05aa\u05a8\u05d3\u05b0\u0599\u0597\u05c9\u05b2\u0598\u05cd\u05bc\u05b6\u05d9\u05d8\u05c4\u05bc\u05d6\u05ba\u05e9\u05ea\u05e7\u05c2\u05d8\u05cb\u05b4",
                                (byte) 112, 70);
                        encryptedTable[4] = YarrowStrings.unrotate("\u0536\u0572\u0572\u057d\u053a\u0557\u0556\u0554\u0566\u0579\u0555\u0571\u0544\u0589\u0560\u0545\u054a\u0562\u057a\u056c\u0581\u057f\u0570\u0576\u0568\u0575\u054e\u0576\u0589\u0591\u055a\u055d\u058e\u058e\u0581\u0571\u056e\u057c\u0560\u0575\u0590\u0578\u0562\u05a1\u05a2\u0574\u0563\u05a1\u059a\u058a\u0562\u05a4\u059d\u05b1\u0578\u0579",
                                (byte) 112, 68);
                        encryptedTable[5] = HarborStrings.unwrap("\u0598\u0566\u0580\u0564\u057a\u055c\u05a5\u057f\u0563\u059e\u056c\u0562\u058a\u0564\u05a8\u0572\u059f\u05ae\u0583\u0592\u05b2\u05a7\u057a\u058b\u059c\u0591\u0597\u059b\u05aa\u0593\u05a0\u05b4\u057e\u05a0\u05a6\u059d\u05b1\u05c0\u0593\u05bf\u0586\u05ca\u05c5\u0594",
                                (byte) 112, 69);
                        encryptedTable[6] = FjordStrings.unscramble("\u01c7\u0195\u01da\u01db\u0193\u01ab\u019e\u01d3\u01d4\u01bb\u019d\u01a7",
                                (byte) 112, 66);
                        encryptedTable[7] = AspenStrings.unfold("\u055d\u0599\u0599\u05a4\u0561\u057e\u057d\u057b\u058d\u05a0\u057c\u0598\u056b\u05b0\u0587\u056c\u0571\u0589\u05a1\u0593\u05a8\u05a6\u0597\u059d\u058f\u059c\u0575\u059d\u05b0\u05b8\u0581\u0584\u05b5\u05b5\u05a8\u0598\u0595\u05a3\u0587\u059c\u05b7\u059f\u0587\u05cf\u05c5\u05b1\u058a\u05c6\u05d5\u05d4\u05ac\u05a6\u05cb\u05d8\u059f\u05a0",
                                (byte) 112, 70);
                        encryptedTable[8] = JuniperStrings.unwrap("\u0579\u0560\u0593\u057c\u05a4\u057a\u057a\u059b\u0569\u058d\u05a1\u0582\u058e\u057f\u057e\u05a6\u059f\u0581\u058b\u0589\u0582\u059a\u05a4\u059c\u059b\u05b8\u05b2\u057c\u0578\u0595\u059b\u05b9",
                                (byte) 112, 69);
                        encryptedTable[9] = LagoonStrings.unwrap("\u057a\u058f\u059a\u0568\u057a\u05aa\u0587\u0586\u0578\u05a8\u05a1\u0574",
                                (byte) 112, 69);
                        encryptedTable[10] = GroveStrings.unshift("\u0530\u056a\u0537\u054f\u0574\u0552\u0584\u054e\u0581\u0542\u0564\u0577\u057e\u0553\u0588\u054a\u0580\u0579\u0566\u0549\u0562\u056b\u0558\u0559",
                                (byte) 112, 67);
                        encryptedTable[11] = QuartzStrings.unmask("\u0194\u01ba\u01b1\u01c8\u01d4\u01d2\u01a6\u01b4\u01b5\u01d5\u01a1\u01b3\u01be\u01e1\u01e2\u01a2\u01b3\u01a2\u01a5\u01e5\u01d7\u01e6\u01db\u01e1\u01c7\u01b9\u01e3\u01af\u01c3\u01d5\u01b1\u01ed\u01c5\u01c1\u01b6\u01b6\u01e5\u01b5\u01bc\u01e7\u01b7\u01dd\u01d8\u01de\u01f1\u01da\u01f1\u01c1\u0203\u01ff\u0204\u01f7\u01f6\u01e5\u01d2\u01d3",
                                (byte) 112, 65);
                        encryptedTable[12] = CedarStrings.unfold("\u05a1\u055d\u059a\u059a\u05a4\u058b\u0597\u0566\u057b\u0586\u0583\u0574",
                                (byte) 112, 70);
                        encryptedTable[13] = GroveStrings.unwrap("\u055d\u0599\u0599\u05a4\u0561\u057e\u057d\u057b\u058d\u05a0\u057e\u05a0\u05a9\u05a3\u05a7\u058e\u058a\u058b\u05a9\u05b7\u0598\u058d\u0577\u059d\u058b\u059f\u05a8\u059b\u05ac\u057b\u05a3\u05ac\u0599\u0584\u05bd\u05a1\u059c\u05a7\u058b\u0595\u05cc\u05c4\u05a1\u05bc\u05a7\u05ce\u05c5\u059e\u05c6\u059e\u05a8\u0597\u05c7\u05c6\u0597\u0595\u05cd\u05a6\u05a7\u05d1\u05e1\u05bf\u0595\u05d1\u05ba\u05e6\u05b5\u05be\u05ea\u05de\u05de\u05a3\u05ab\u05ca\u05aa\u05f0\u05b9\u05c9\u05ca\u05cf\u05be\u05f3\u05c6\u05ee\u05c5\u05d6\u05f0\u05b5\u05dc\u05f2\u05ef\u05d3\u05c9\u05fb\u05cc\u05e0",
                                (byte) 112, 69);
                        encryptedTable[14] = UmberStrings.unrotate("\u0555\u056c\u056c\u0570\u0576\u0553\u0571\u0542\u0551\u0584\u0560\u054d",
                                (byte) 112, 68);
                        encryptedTable[15] = ZephyrStrings.unshift("\u056f\u0557\u054d\u054f\u053e\u055e\u0560\u0553\u0560\u057a\u0576\u054d",
                                (byte) 112, 67);
                        encryptedTable[16] = BasaltStrings.unscramble("\u01a9\u01c2\u01c8\u01c9\u01d4\u0197\u0197\u01a7\u01c9\u01d0\u01ab\u01d1\u01b0\u01d0\u01b9\u01e4\u01ba\u01d6\u01e7\u01ba\u01b4\u01e3\u01aa\u01ee\u01ca\u01c4\u01a4\u01c3\u01f3\u01c8\u01f2\u01f8",
                                (byte) 112, 66);
                        encryptedTable[17] = KestrelStrings.unscramble("\u01cb\u01a4\u01c3\u01d7\u0196\u0194\u01bb\u01d3\u0198\u01bd\u01be\u01a7",
                                (byte) 112, 66);
                        encryptedTable[18] = VioletStrings.unmask("\u01c2\u01ba\u01b5\u01ba\u01ca\u01c7\u01af\u01cd\u01d7\u01ac\u01cc\u019f\u01b1\u01d3\u01a4\u01bd\u01db\u01d2\u01e7\u01c9\u01ec\u01eb\u01b2\u01b3",
                                (byte) 112, 65);
                        encryptedTable[19] = WillowStrings.unrotate("\u0573\u0539\u054d\u056c\u056a\u053a\u053b\u0555\u0567\u0578\u055a\u0551\u0565\u0542\u0558\u058c\u0579\u056e\u055c\u058d\u0593\u0552\u0550\u054f\u0577\u0571\u0578\u0575\u0588\u0577\u058e\u0559",
                                (byte) 112, 68);
                        encryptedTable[20] = NectarStrings.unfold("\u057f\u0577\u0571\u0560\u0575\u0587\u0596\u059c\u0596\u058a\u059e\u05a7\u056b\u058d\u0591\u057c\u0586\u0597\u05b8\u0590\u05a3\u05a8\u057f\u0580",
                                (byte) 112, 70);
                        encryptedTable[21] = JuniperStrings.unrotate("\u0546\u053a\u053d\u0537\u0575\u0563\u0585\u0553\u055a\u0571\u0554\u054d",
                                (byte) 112, 68);
                        encryptedTable[22] = CedarStrings.unmask("\u0190\u01cc\u01cc\u01d7\u0194\u01b1\u01b0\u01ae\u01c0\u01d3\u01b1\u01d3\u01dc\u01d6\u01da\u01c1\u01bd\u01be\u01dc\u01ea\u01cb\u01c0\u01aa\u01d0\u01be\u01d2\u01db\u01ce\u01df\u01ae\u01d6\u01df\u01cc\u01b7\u01f0\u01d4\u01cf\u01da\u01be\u01c8\u01ff\u01f7\u01d5\u01f8\u01dc\u01bb\u01f8\u01d3\u01c3\u01d1\u01d5\u01de\u01c7\u0205\u01c0\u0206\u0209\u01c9\u01fc\u0209\u020a\u01d0\u0214\u01f2\u020a\u01e9\u01f2\u020f\u01e4\u01fe\u0213\u0213\u01d7\u020b\u01fe\u01e7",
                                (byte) 112, 65);
                        encryptedTable[23] = ZephyrStrings.unfold("\u055d\u0599\u0599\u05a4\u0561\u057e\u057d\u057b\u058d\u05a0\u057e\u05a0\u05a9\u05a3\u05a7\u058e\u058a\u058b\u05a9\u05b7\u0598\u058d\u0577\u059d\u058b\u059f\u05a8\u059b\u05ac\u057b\u05a3\u05ac\u0599\u0584\u05bd\u05a1\u059c\u05a7\u058b\u0595\u05cc\u05c4\u05a1\u05bc\u05a7\u05ce\u05c5\u059e\u05c6\u059e\u05a8\u0597\u05c7\u05b5\u05b2\u05bd\u05ae\u05cc\u05d7\u05b7\u05d3\u05ad\u05c1\u059e\u05b4\u05b0\u05c0\u05c7\u05de\u05c1\u05d5\u05b8\u05d5\u05b8\u05c0\u05ab\u05df\u05cb\u05cc\u05e6\u05ab\u05d5\u05c3\u05ca\u05fa\u05e8\u05bf\u05c0",
                                (byte) 112, 70);
                        encryptedTable[24] = ThistleStrings.unfold("\u055d\u0599\u0599\u05a4\u0561\u057e\u057d\u057b\u058d\u05a0\u057c\u0578\u05ae\u0585\u056a\u05b3\u0567\u05b5\u058e\u0589\u0574\u0570\u05a4\u0594\u05a7\u05ac\u05bb\u057d\u058b\u05a1\u05bf\u05ae",
                                (byte) 112, 70);
                        encryptedTable[25] = ThistleStrings.unscramble("\u01ac\u01a2\u0192\u01c3\u01da\u019b\u01bc\u019d\u01da\u0198\u01db\u01dd\u01e2\u01af\u01a4\u01e3\u01e1\u01c7\u01ea\u01c9\u01ed\u01eb\u01b2\u01b3",
                                (byte) 112, 66);
                        encryptedTable[26] = HarborStrings.unscramble("\u01a4\u01c9\u01b5\u01a9\u01d3\u0194\u0199\u01b5\u01c8\u01d4\u01b6\u01a7",
                                (byte) 112, 66);
                        encryptedTable[27] = CedarStrings.unwrap("\u0557\u0570\u059a\u0567\u055b\u059f\u0588\u0578\u057b\u0567\u05a5\u0583\u05b1\u05a0\u0571\u0585\u0588\u05aa\u05b6\u0578\u0588\u0582\u057f\u0580",
                                (byte) 112, 69);
                        encryptedTable[28] = SableStrings.unshift("\u054f\u0539\u056d\u0554\u056a\u0582\u0572\u0541\u0575\u0554\u0588\u0584\u0548\u058a\u0575\u056a\u0561\u054c\u058a\u058a\u054f\u056b\u0558\u0559",
                                (byte) 112, 67);
                        encryptedTable[29] = RavenStrings.unshift("\u0535\u0567\u056c\u0561\u053a\u0555\u0564\u055c\u0567\u0579\u053f\u054d",
                                (byte) 112, 67);
                        encryptedTable[30] = AspenStrings.unshift("\u057b\u057e\u053d\u056b\u0573\u0581\u055f\u0576\u053f\u0559\u0586\u054d",
                                (byte) 112, 67);
                        encryptedTable[31] = MapleStrings.unscramble("\u01ab\u0199\u01b7\u01b2\u01cc\u01af\u01db\u01da\u0192\u0199\u01de\u01ad\u01cd\u01e6\u01de\u01a4\u01b0\u01bd\u01df\u01a4\u01b7\u01eb\u01b2\u01b3",
                                (byte) 112, 66);
                        encryptedTable[32] = WillowStrings.unrotate("\u054b\u055c\u0549\u0538\u0538\u055a\u0579\u0578\u053c\u055a\u0572\u0588\u0579\u0578\u056d\u0568\u055a\u057d\u0547\u057b\u058b\u056b\u0558\u0559",
                                (byte) 112, 68);
                        encryptedTable[33] = IrisStrings.unrotate("\u053a\u0560\u0557\u056e\u057a\u0578\u054c\u055a\u055b\u057b\u0547\u0559\u0564\u0587\u0588\u0548\u0559\u0548\u054b\u058b\u057d\u058c\u0581\u0587\u056d\u055f\u0589\u0555\u0569\u057b\u0557\u0593\u0570\u0572\u0581\u0571\u055f\u0597\u0598\u0583\u0564\u0596\u0585\u0578\u0568\u057e\u0562\u0569\u05ac\u0585\u05ab\u057b\u05b0\u058b\u0578\u0579",
                                (byte) 112, 68);
                        encryptedTable[34] = HarborStrings.unshift("\u0552\u056a\u0538\u053a\u0576\u0535\u0577\u0557\u0571\u057a\u0558\u054d",
                                (byte) 112, 67);
                        encryptedTable[35] = CoralStrings.unwrap("\u059a\u0560\u0574\u0593\u0591\u0561\u0562\u057c\u058e\u059f\u0580\u0586\u0599\u05a6\u0586\u05af\u05a9\u057e\u05b8\u058b\u0572\u0575\u058f\u05a8\u0573\u0586\u05b7\u059f\u057c\u057f\u059a\u0582",
                                (byte) 112, 69);
                        break;
                    case 2:
                        encryptedTable[0] = NectarStrings.unscramble("\u0193\u01cc\u01b2\u019a\u01d9\u01d0\u01b9\u019e\u01bc\u019d\u01c1\u01d5\u01ba\u01d5\u01b4\u01c0\u01c1\u01ca\u01b7\u01b5\u01c1\u01ea\u01ce\u01a5\u01f0\u01ce\u01c3\u01cd\u01b4\u01f2\u01c2\u01e8",
                                (byte) 112, 66);
                        break;
                    case 4:
                        encryptedTable[0] = UmberStrings.unfold("\u0577\u059b\u05a0\u05a4\u0567\u0599\u059f\u059f\u0568\u0588\u0588\u0568\u058a\u059f\u057e\u05ae\u05b4\u05ab\u05b6\u0588\u0577\u05a8\u057f\u0580",
                                (byte) 112, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged through the unchecked cast; since b runs in the
            // static block, any failure here ends class initialisation.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs each configured cleanup command in list order after replacing entry 10's text with the
     * configured replacement value, each with a 10-second limit and no error capture; a command
     * that throws is logged and the rest still run.
     */
    private void runCommands() {
        // getList receives a zero-length Object array because cleanupArgsSize is 0.
        ProtocolState.cleanupCommands.getList(new Object[cleanupArgsSize]).forEach(cmd -> {
            // String.replace is literal and replaces every occurrence; the replacement value is
            // fetched again for each command.
            String execCmd = cmd.replace(cleanupPlaceholderText(cleanupPlaceholderIndex & cleanupPlaceholderIndexMask, cleanupPlaceholderKey),
                    ProtocolState.replacementValue.getString(new Object[cleanupValueArgsSize]));
            try {
                execWithTimeout(execCmd, cleanupCaptureFlag != 0, cleanupTimeout);
            } catch (Exception e) {
                // The failure message is entry 11, the substituted command, then entry 12.
                ErrorLogger.warn(cleanupFailurePrefixText(cleanupFailurePrefixIndex, cleanupFailurePrefixKey ^ cleanupFailurePrefixKeyMask)
                        + execCmd + cleanupFailureSuffixText(cleanupFailureSuffixIndex & cleanupFailureSuffixIndexMask, cleanupFailureSuffixKey));
            }
        });
    }

    /**
     * Returns the flag set by enable and cleared by disable.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Runs the configured check command with error capture and a 30-second limit; any normal
     * return, including one after a timeout, sets enabled and returns true, while an exception
     * prints its stack trace and returns false without touching enabled.
     */
    public boolean enable() {
        try {
            execWithTimeout(ProtocolState.checkCommand.getString(new Object[checkArgsSize]), checkCaptureFlag != 0, checkTimeout);
            // checkSuccessResult is 1, so result != 0 is true on this path.
            int result = PersistentStore.checkSuccessResult;
            enabled = result != 0;
            return result != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return checkFailureResult != 0;
        }
    }

    /**
     * Shares the monitor with scheduleSync; it acts only while enabled, clearing the flag,
     * resetting the scheduler handle, taking the lock if a task run holds it, and then running the
     * cleanup commands.
     */
    public synchronized void disable() {
        if (enabled) {
            enabled = disabledState != 0;
            // scheduler is assigned by scheduleSync, so scheduleSync must run before an enabled
            // instance is disabled.
            scheduler.reset();
            // If a task run on another thread holds the lock, lock() blocks until that run's
            // finally releases it; if the task itself called disable, the lock is reentrant and
            // lock() returns at once.
            if (lock.isLocked()) {
                // Logs entry 3 before waiting.
                ErrorLogger.info(lockWarningText(lockWarningIndex & lockWarningIndexMask, lockWarningKey));
                lock.lock();
            }
            // Cleanup runs only after the flag is cleared and any cycle in progress has finished.
            runCommands();
        }
    }

    /**
     * Reruns cleanup and then setup on every call, and creates the repeating task only on the
     * first call.
     */
    public synchronized void scheduleSync(AntiBotConfig config) {
        runCommands();
        // Read once per call and used for every setup command in it.
        int size = ProtocolState.sizeValue.getInt();
        ProtocolState.setupCommands.getList(new Object[setupArgsSize]).forEach(cmd -> {
            // Replaces entry 31's text with the replacement value and entry 32's text with the
            // size; with a size of 65536 each occurrence becomes 65536.
            String execCmd = cmd.replace(setupPlaceholderText(setupPlaceholderIndex, setupPlaceholderKey ^ setupPlaceholderKeyMask),
                    ProtocolState.replacementValue.getString(new Object[setupValueArgsSize]))
                    .replace(sizePlaceholderText(sizePlaceholderIndex, sizePlaceholderKey ^ sizePlaceholderKeyMask), Integer.toString(size));
            try {
                // Setup commands get error capture and 10 seconds each; a command that throws is
                // logged as entry 33, the command and entry 34, and the loop moves on.
                execWithTimeout(execCmd, setupCaptureFlag != 0, setupTimeout);
            } catch (Exception e) {
                ErrorLogger.warn(setupFailurePrefixText(setupFailurePrefixIndex, setupFailurePrefixKey ^ setupFailurePrefixKeyMask)
                        + execCmd + setupFailureSuffixText(setupFailureSuffixIndex, setupFailureSuffixKey ^ setupFailureSuffixKeyMask));
            }
        });
        // Later calls find the handle set and keep the task already running.
        if (scheduler == null) {
            // The file name is table entry 2, resolved under dataFile.
            File scheduleFile = new File(dataFile, fileNameText(fileNameIndex, fileNameKey ^ fileNameKeyMask));
            // Reused by every run and touched only while the lock is held; each run clears it
            // first.
            ArrayList ips = new ArrayList<>();
            // Passes true, the task, a 250 ms delay and a 250 ms period to the configured
            // scheduler; the returned handle is the one disable resets.
            scheduler = config.getScheduler().schedule(scheduleFlag != 0, () -> {
                // An empty queue ends the tick without touching the lock or the file.
                if (pendingIps.isEmpty()) {
                    return;
                }
                // A tick that finds the lock held skips its run, leaving queued IPs for a later
                // tick.
                if (!lock.isLocked()) {
                    lock.lock();
                    try {
                        ips.clear();
                        // Removing through the iterator takes only the IPs it visits, so an IP
                        // added during the loop either joins this run or waits for the next.
                        Iterator iterator = pendingIps.iterator();
                        while (iterator.hasNext()) {
                            ips.add((String) iterator.next());
                            iterator.remove();
                        }
                        try {
                            // Opening a PrintWriter on an existing file truncates it to zero
                            // length, so text left by an earlier run is dropped before writing.
                            if (scheduleFile.exists()) {
                                new PrintWriter(scheduleFile).close();
                            }
                            // toArray with a zero-length array returns a new array sized to the
                            // list, for example 3 for three drained IPs.
                            FileUtils.writeLines(scheduleFile,
                                    (String[]) ips.toArray(new String[ipArraySize]));
                        } catch (IOException e) {
                            // A write failure logs entry 13 with the exception, disables and
                            // returns; the finally block still releases the lock, and the drained
                            // IPs are not put back in the queue.
                            ErrorLogger.error(writeFailureText(writeFailureIndex, writeFailureKey ^ writeFailureKeyMask), e);
                            disable();
                            return;
                        }
                        // Each batch argument becomes entry 26, then the argument with entry 27's
                        // text replaced by the replacement value and entry 28's text replaced by
                        // entry 29, then entry 30, appended in list order.
                        StringBuilder cmdbuilder = new StringBuilder();
                        ProtocolState.batchArguments.getList(new Object[batchArgsSize])
                                .forEach(arg -> cmdbuilder.append(argumentPrefixText(argumentPrefixIndex, argumentPrefixKey ^ argumentPrefixKeyMask))
                                .append(arg.replace(argumentPlaceholderText(argumentPlaceholderIndex & argumentPlaceholderIndexMask, argumentPlaceholderKey),
                                ProtocolState.replacementValue.getString(new Object[argumentValueArgsSize]))
                                .replace(argumentTokenText(argumentTokenIndex, argumentTokenKey ^ argumentTokenKeyMask),
                                        argumentTokenValueText(argumentTokenValueIndex & argumentTokenValueIndexMask, argumentTokenValueKey)))
                                .append(argumentSuffixText(argumentSuffixIndex, argumentSuffixKey)));
                        // Replaces every literal occurrence of entry 14 in the file's absolute
                        // path with entry 15.
                        String scheduleParent = scheduleFile.getAbsolutePath().replace(pathSearchText(pathSearchIndex, pathSearchKey ^ pathSearchKeyMask),
                                pathReplacementText(pathReplacementIndex, pathReplacementKey ^ pathReplacementKeyMask));
                        try {
                            // The command is entry 16, the adjusted path, entry 17, the joined
                            // arguments, then entry 18.
                            String scheduleCommand = batchPrefixText(batchPrefixIndex, batchPrefixKey ^ batchPrefixKeyMask) + scheduleParent
                                    + batchMiddleText(batchMiddleIndex, batchMiddleKey ^ batchMiddleKeyMask) + cmdbuilder
                                    + batchSuffixText(batchSuffixIndex, batchSuffixKey);
                            Runtime runtime = Runtime.getRuntime();
                            // Four slots: program (entry 19) at 0, the options (entries 20 and 21)
                            // at 1 and 2, and the command at 3; the array form of exec keeps the
                            // command as one unsplit argument.
                            String[] shellArgs = new String[shellArgsLength];
                            shellArgs[shellProgramSlot] = shellProgramText(shellProgramIndex & shellProgramIndexMask, shellProgramKey);
                            shellArgs[shellFirstOptionSlot] = shellFirstOptionText(shellFirstOptionIndex & shellFirstOptionIndexMask, shellFirstOptionKey);
                            shellArgs[shellSecondOptionSlot] = shellSecondOptionText(shellSecondOptionIndex & shellSecondOptionIndexMask, shellSecondOptionKey);
                            shellArgs[shellCommandSlot] = scheduleCommand;
                            Process scheduleProcess = runtime.exec(shellArgs);
                            // A 15-second limit; on timeout entry 22 is logged and the process
                            // destroyed, and the cycle goes on to the delete step.
                            if (!scheduleProcess.waitFor(batchTimeout, TimeUnit.SECONDS)) {
                                ErrorLogger.warn(batchTimeoutWarningText(batchTimeoutWarningIndex, batchTimeoutWarningKey ^ batchTimeoutWarningKeyMask));
                                scheduleProcess.destroy();
                            }
                        } catch (IOException | InterruptedException e) {
                            // A start failure or interrupted wait logs entry 23 with the exception
                            // and disables; the delete step below still runs.
                            ErrorLogger.error(batchFailureText(batchFailureIndex, batchFailureKey ^ batchFailureKeyMask), e);
                            disable();
                        }
                        // Deletes the file after the command has ended or been destroyed; a failed
                        // delete logs entries 24 and 25 around the path and disables.
                        if (scheduleFile.exists() && !scheduleFile.delete()) {
                            ErrorLogger.warn(deleteFailurePrefixText(deleteFailurePrefixIndex, deleteFailurePrefixKey ^ deleteFailurePrefixKeyMask)
                                    + scheduleFile + deleteFailureSuffixText(deleteFailureSuffixIndex, deleteFailureSuffixKey ^ deleteFailureSuffixKeyMask));
                            disable();
                        }
                    } finally {
                        // Runs on every exit from the cycle, including the early return after a
                        // write failure.
                        lock.unlock();
                    }
                    return;
                }
            }, scheduleDelay, schedulePeriod, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Only stores the directory; nothing runs until enable or scheduleSync is called.
     */
    public PersistentStore(File dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, leave a method that declares
     * none; callers write throw sneakyThrow(x) only so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns a(p0, p1) through the call site kept in cell 0, linking it on the first call; every
     * Text helper below follows the same pattern with its own cell.
     */
    private static String preloadText(int p0, long p1) {
        // A null cell means not linked yet; two threads may both link, but keep stores only the
        // first result and both then use it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links by invoking c with a fresh lookup, the name and the (int, long)String
                // type; the name appears only in the message if linking fails.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached, so every later call rethrows that same error instead
                // of trying again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly, which the String cast
            // and the int and long arguments provide; site has already checked the target has that
            // type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including the checked crypto exceptions of a,
            // without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a handle to c shared by every call-site link; a failed lookup is turned
     * into a LinkageError and cached like a failed link.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PersistentStore.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception so callers of get only ever see a
                // LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, matching the signature of c so findStatic succeeds.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String, the type every call site here must have and the type site checks the
     * target against.
     */
    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; execWithTimeout passes index 4 with a key XORed with its mask, giving the text
     * placed before the command in a timeout warning.
     */
    private static String timeoutPrefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; index 5, placed between the command and the seconds value in the timeout warning.
     */
    private static String timeoutMiddleText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; index 6, ending the timeout warning after the seconds value.
     */
    private static String timeoutSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; index 7, opening the error-output warning before the command.
     */
    private static String errorOutputPrefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; index 8, placed between the command and its captured error output.
     */
    private static String errorOutputMiddleText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; index 9, closing the error-output warning.
     */
    private static String errorOutputSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; index 1, the regular expression that splits the probe command into arguments.
     */
    private static String probeSeparatorText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; index 0, the probe command line.
     */
    private static String probeCommandText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; index 10, the text runCommands replaces in each cleanup command.
     */
    private static String cleanupPlaceholderText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; index 11, logged before a cleanup command that threw.
     */
    private static String cleanupFailurePrefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; index 12, logged after that command.
     */
    private static String cleanupFailureSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; index 3, logged by disable when a task run holds the lock.
     */
    private static String lockWarningText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; index 32, the text replaced by the size in setup commands.
     */
    private static String sizePlaceholderText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; index 31, the text replaced by the replacement value in setup commands.
     */
    private static String setupPlaceholderText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; index 33, logged before a setup command that threw.
     */
    private static String setupFailurePrefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17; index 34, logged after that command.
     */
    private static String setupFailureSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18; index 2, the schedule file's name under dataFile.
     */
    private static String fileNameText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19; index 13, logged with the exception when writing the schedule file fails.
     */
    private static String writeFailureText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20; index 30, appended after each batch argument.
     */
    private static String argumentSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21; index 28, the token replaced inside each batch argument.
     */
    private static String argumentTokenText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 22; index 29, the text substituted for that token.
     */
    private static String argumentTokenValueText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23; index 27, the placeholder replaced by the replacement value inside each batch
     * argument.
     */
    private static String argumentPlaceholderText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 24; index 26, placed before each batch argument.
     */
    private static String argumentPrefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 25; index 14, searched for in the schedule file's absolute path.
     */
    private static String pathSearchText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26; index 15, substituted for each match of index 14 in that path.
     */
    private static String pathReplacementText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27; index 16, the start of the batch command.
     */
    private static String batchPrefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28; index 17, between the adjusted path and the joined arguments.
     */
    private static String batchMiddleText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 29; index 18, the end of the batch command.
     */
    private static String batchSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 30; index 19, the program placed in shell slot 0.
     */
    private static String shellProgramText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 31; index 20, the first option in slot 1.
     */
    private static String shellFirstOptionText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 32; index 21, the second option in slot 2.
     */
    private static String shellSecondOptionText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 33; index 22, logged when the batch process exceeds its 15 seconds.
     */
    private static String batchTimeoutWarningText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34; index 23, logged with the exception when the batch process cannot start or the wait
     * is interrupted.
     */
    private static String batchFailureText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35; index 24, logged before the schedule file path when deleting it fails.
     */
    private static String deleteFailurePrefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 36; index 25, logged after that path; this is the last of the 37 cells.
     */
    private static String deleteFailureSuffixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell per site.
    private static final class Linkage {
        /**
         * 37 cells: 0 for preloadText, 1 for the bootstrap handle, and 2 to 36 for the other Text
         * helpers; keep writes each cell at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell and the cell is then read back, so a
         * thread that lost the race returns the winner's entry and drops its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached link failure on every call; otherwise returns the stored call site or
         * handle.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
         * type equals arguments[2], the requested type; Errors pass through unchanged and any
         * other throwable becomes a BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in arguments[2], which casts
         * or converts it to that class; failures become BootstrapMethodError.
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
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and anything else to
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
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, so the Text helpers can pass checked exceptions
         * from a to their callers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
