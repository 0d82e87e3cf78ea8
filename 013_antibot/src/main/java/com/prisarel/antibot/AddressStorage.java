/*
 * Keeps a concurrent set of address strings and, on a schedule, drains it into a file in the given
 * directory, runs an external command that is given that file's path, and deletes the file
 * afterwards. start runs the configured cleanup commands, then the setup commands, then creates
 * the repeating job once. disable clears the enabled flag, resets the job and runs the cleanup
 * commands again, while check runs a probe command and sets the flag that isEnabled reports. Every
 * message and command fragment built here comes from a linkedString method, which links a call
 * site on first use and hands an (int, long) pair to the static decoder a; a decrypts one entry of
 * clock and caches the text in emptyChain. The static initializer must set the numeric fields,
 * size both string arrays and fill clock before any of that can run.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressStorage {
    /**
     * Directory in which the scheduled job creates its address file; set once by the constructor
     * and only read afterwards.
     */
    private final File blockedChain;
    /**
     * Handle of the repeating job. start creates it only while it is null, so repeated start calls
     * never schedule a second job, and disable calls reset on it, which relies on start having run
     * first.
     */
    private Task decryptedStrings;
    /**
     * Enabled flag: written by check and disable and read by isEnabled. disable does nothing while
     * it is false.
     */
    private boolean divisorAr;
    /**
     * Held by the scheduled job for one whole run (drain, write, exec, delete). The job skips a
     * run while it is locked, and disable checks it so it can wait for a run in progress.
     */
    private final ReentrantLock sessionTracker = new ReentrantLock();
    /**
     * Addresses waiting for the next run. It is backed by ConcurrentHashMap, so addAddress can run
     * on any thread while the job drains it, and an address added twice is stored once.
     */
    private final Set<String> maskR = ConcurrentHashMap.newKeySet();

    /**
     * Numeric constants set only in the static block. The int/long pairs are passed to the
     * linkedString methods, where the int picks a slot of clock and emptyChain and the long
     * becomes the decryption key, often after an XOR or AND of two fields at the call. The others
     * are compared with zero to give booleans, or used as timeouts, array lengths and list
     * indexes.
     */
    private static long decodedCache;
    private static long encodedStrings;
    private static int encryptedStrings;
    private static long denyFlag;
    private static int secondFlag;
    private static int keyH;
    private static int indexI;
    private static int keyJ;
    private static int keyKappa;
    private static int joinChain;
    private static int queueChain;
    private static int counterN;
    private static int partCount;
    private static int indexP;
    private static int flagQ;
    private static int failResult;
    private static int flagS;
    private static int keyTau;
    private static long maskU;
    private static long blockValueV;
    private static int keyOmega;
    private static long arrayLenX;
    private static long flagY;
    private static int limitZ;
    private static int countAa;
    private static long indexAb;
    private static int attemptCount;
    private static int partsExpected;
    private static long indexOne;
    private static long indexAf;
    private static int maskG;
    private static long cutoffTimeHigh;
    private static int cutoffTimeLow;
    private static long joinAllowedFlag;
    private static int joinBlockedFlag;
    private static int flagAl;
    private static long addressLimit;
    private static int flagAn;
    private static long cacheSize;
    private static int argCount;
    private static long divisorThreshold;
    private static int indexAr2;
    private static int digitsDecimal;
    private static int divisorAt;
    private static long arrayLengthAu;
    private static int writeOffset;
    private static int indexAw;
    private static int hashIndex;
    private static int indexAy;
    private static long pingCountLimit;
    private static int joinRetryCount;
    private static long blockOffsetA;
    private static long sizeBc;
    private static int slotsBd;
    private static int ratioBe;
    private static long slotsBf;
    private static int slotsBg;
    private static int hostLimit;
    private static long indexBi;
    private static long seedBj2;
    private static int arrayLengthBk;
    private static int slotsBl;
    private static long slotsBm;
    private static int blockBitsN;
    private static long sizeBo;
    private static long seedBp;
    private static int slotsBq;
    private static long nameFlag;
    private static int timeoutWindowBs;
    private static long blockFlagT;
    private static long indexLimit;
    private static int blockBitsV;
    private static int blockBitsB;
    private static int stringCacheSize;
    private static int encryptedCount;
    private static long stringTableSize;
    private static int encryptedSize;
    private static int slotsCb;
    private static long seedCc;
    private static int slotsCd;
    private static int slotsCe;
    private static long seedCf;
    private static int slotsCg;
    private static long waitSeconds;
    private static int sizeCi;
    private static long seedCj;
    private static long seedCk;
    private static int maskCl;
    private static long seedCm;
    private static long seedCn;
    private static int sizeCo;
    private static int maskCp;
    private static long seedCq;
    private static int maskCr;
    private static int maskCs;
    private static long seedCt;
    private static int maskCu;
    private static int maskCv;
    private static long seedCw;
    private static int slotsCx;
    private static long seedCy;
    private static int indexCz;
    private static int sizeDa;
    private static long seedDb;
    private static long seedDc;
    private static int maskDd;
    private static int maskDe;
    private static long seedDf;
    private static int slotsDg;
    private static long seedDh;
    private static int slotsDi;
    private static long seedDj;
    private static int indexDk;
    private static int maskDl;
    private static int maskDm;
    private static long seedDn;
    private static int flagDo;
    private static int slotsDp;
    private static int indexDq;
    private static long seedDr;
    private static long seedDs;
    private static int sizeDt;
    private static long seedDu;
    private static int arrayLengthDv;
    private static int arrayLengthDw;
    private static int indexDx;
    private static long seedDy;
    private static long seedDz;
    private static long keySeed;
    /**
     * This initializer sits above the static block, so it runs before it, in textual order;
     * hasProcessOutput passes it to linkedString6 as the slot index.
     */
    private static int probeKey = Integer.reverse(0);
    /**
     * Cache of decoded texts, one slot per index, filled lazily by a; the static block sizes it
     * from arrayLengthDv.
     */
    private static String[] emptyChain;
    /**
     * Base64 ciphertexts read by a; sized from arrayLengthDw and filled by initStrings during
     * class initialization.
     */
    private static String[] clock;
    /**
     * Final, so it must be assigned exactly once; the static block does so as its last step.
     */
    private static final String blockLimitB;

    /**
     * Only stores the directory; nothing runs and no job is scheduled until start or check is
     * called.
     */
    public AddressStorage(File blockedChain) {
        this.blockedChain = blockedChain;
    }

    /**
     * Runs the check command from MessageTemplates, logging its error stream according to
     * partCount with a timeout of indexP seconds, then sets and returns the enabled flag from
     * flagQ. The result does not depend on the command's exit status or output: runCommand returns
     * nothing, so only a thrown exception changes the outcome. In that case the stack trace is
     * printed, the flag keeps its old value, and failResult decides what is returned.
     */
    public boolean check() {
        try {
            runCommand(MessageTemplates.checkCommand.getString(new Object[counterN]), partCount != 0, indexP);
            divisorAr = flagQ != 0;
            return flagQ != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return failResult != 0;
        }
    }

    /**
     * Starts command through Runtime.exec(String), which splits it on whitespace into a program
     * and its arguments, so a single argument containing spaces cannot be expressed here. It waits
     * at most timeout seconds. With logError set it then reads the whole error stream and logs it
     * once if anything was written. IOException from exec and InterruptedException from waitFor go
     * to the caller.
     */
    private void runCommand(String command, boolean logError, int timeout) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        // waitFor returns false only when the time ran out; a process that has already exited
        // gives true at once, whatever its exit code.
        if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
            Logger2.warn(linkedString30(partsExpected, indexOne ^ indexAf) + command + linkedString31(maskG, cutoffTimeHigh) + timeout + linkedString32(cutoffTimeLow, joinAllowedFlag));
            // After a timeout the process is destroyed, and the method still goes on to the
            // error-reading step below.
            process.destroy();
        }

        if (logError) {
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            try {
                StringBuilder errorText = new StringBuilder();

                String line;
                // readLine strips line terminators and nothing is inserted between lines, so two
                // error lines a and b are logged as ab.
                while ((line = errorReader.readLine()) != null) {
                    errorText.append(line);
                }

                // An empty error stream produces no log entry.
                if (errorText.length() > 0) {
                    Logger2.warn(linkedString33(joinBlockedFlag & flagAl, addressLimit) + command + linkedString34(flagAn, cacheSize) + errorText + linkedString35(argCount, divisorThreshold));
                }
            } finally {
                // Collections.singletonList holds one element at index 0, so the reader is closed
                // only when digitsDecimal is 0; any other value makes get throw
                // IndexOutOfBoundsException from this finally block instead.
                if (Collections.singletonList(errorReader).get(digitsDecimal) != null) {
                    errorReader.close();
                }
            }
        }
    }

    /**
     * Queues an address for the next run of the scheduled job, with no validation or trimming.
     * Addresses queued before start stay in the set until the job exists and finds them.
     */
    public void addAddress(String address) {
        maskR.add(address);
    }

    /**
     * Runs each cleanup command from MessageTemplates in list order, after replacing every
     * occurrence of the token from linkedString1 with the configured placeholder value;
     * String.replace matches literally, not as a regex. A failing command is logged with its text
     * and the loop moves on, so one bad command does not stop the rest.
     */
    private void runStoredCommands() {
        MessageTemplates.cleanupCommands.getList(new Object[attemptCount]).forEach(cmd -> {
            cmd = cmd.replace(linkedString1(divisorAt, arrayLengthAu), MessageTemplates.placeholderValue.getString(new Object[writeOffset]));
            try {
                // The timeout in seconds is hashIndex, and whether the error stream is logged
                // follows indexAw.
                runCommand(cmd, indexAw != 0, hashIndex);
            } catch (Exception e) {
                Logger2.warn(linkedString2(indexAy, pingCountLimit) + cmd + linkedString3(joinRetryCount, blockOffsetA ^ sizeBc));
            }
        });
    }

    /**
     * Synchronized with start, so disabling cannot interleave with start's setup. It acts only
     * while enabled: it clears the flag from limitZ, calls reset on the job, and, if a run holds
     * sessionTracker, logs and calls lock(), which waits until that run's finally block unlocks,
     * before running the cleanup commands. A second call in a row runs no commands.
     */
    public synchronized void disable() {
        if (this.divisorAr) {
            this.divisorAr = limitZ != 0;
            // Needs the job created by start; what reset does is defined by the job's own class.
            this.decryptedStrings.reset();
            // isLocked reports a lock held by any thread, including this one. The job itself calls
            // disable on write, exec or delete failure while holding sessionTracker, and
            // ReentrantLock lets that same thread lock again without waiting.
            if (this.sessionTracker.isLocked()) {
                Logger2.info(linkedString4(countAa, indexAb));
                this.sessionTracker.lock();
            }

            this.runStoredCommands();
        }
    }

    /**
     * Reports the flag last set by check or cleared by disable; start does not change it.
     */
    public boolean isEnabled() {
        return this.divisorAr;
    }

    /**
     * Launches a program whose command and arguments come from splitting one decoded string on a
     * decoded separator, then reads its standard output until the first non-empty line. The answer
     * depends only on whether such a line appears: a non-empty line yields keyH's low bit, and end
     * of stream with only empty lines or none yields keyJ's low bit. An IOException from start or
     * reading yields queueChain != 0. waitFor is never called, so the process may still be running
     * when the method returns.
     */
    public boolean hasProcessOutput() {
        try {
            // String.split takes a regular expression, so the separator text is read as a regex.
            ProcessBuilder processBuilder = new ProcessBuilder(linkedString6(probeKey, decodedCache ^ encodedStrings).split(linkedString5(encryptedStrings, denyFlag)));
            // When secondFlag is non-zero the error stream is merged into the output stream, so
            // error text also counts as output.
            processBuilder.redirectErrorStream(secondFlag != 0);
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int result;
            try {
                String line;
                do {
                    // readLine returns null at end of stream, once the process closes its output;
                    // an empty line only loops again.
                    if ((line = reader.readLine()) == null) {
                        return (keyJ & 1) != 0;
                    }
                } while (line.isEmpty());
                result = keyH;
            } finally {
                // Same single-element check as in runCommand: the reader is closed only when
                // keyKappa is 0.
                if (Collections.singletonList(reader).get(keyKappa) != null) {
                    reader.close();
                }
            }
            // Only bit 0 of the chosen value matters; for example, 3 gives true and 2 gives false.
            return (result & 1) != 0;
        } catch (IOException e) {
            return queueChain != 0;
        }
    }

    /**
     * Synchronized with disable. It first runs the cleanup commands, so whatever an earlier start
     * set up is undone before setup runs again. Then it runs each setup command with two tokens
     * replaced, and on the first call only it creates the file object, a reusable buffer and the
     * repeating job. It does not set the enabled flag; that comes from check.
     */
    public synchronized void start(GuardContextBase guard) {
        this.runStoredCommands();
        // Read once before the loop, so every setup command in this call gets the same number;
        // Integer.toString turns a setting of 50 into the text 50.
        int onlineCount = MessageTemplates.numberSetting.asInt();
        MessageTemplates.setupCommands.getList(new Object[flagS]).forEach(cmd -> {
            // The placeholder-value replacement runs before the number replacement, so if the
            // inserted value itself contains the number token, that token is replaced too.
            cmd = cmd.replace(linkedString8(slotsDi, seedDj), MessageTemplates.placeholderValue.getString(new Object[indexDk])).replace(linkedString7(maskDl & maskDm, seedDn), Integer.toString(onlineCount));
            try {
                // The timeout in seconds comes from slotsDp, and error logging from flagDo.
                runCommand(cmd, flagDo != 0, slotsDp);
            } catch (Exception e) {
                // A failing setup command is logged with its text, and the loop continues with the
                // next one.
                Logger2.warn(linkedString9(indexDq, seedDr ^ seedDs) + cmd + linkedString10(sizeDt, seedDu));
            }
        });
        // Prevents a second job when start is called again; later calls only rerun the cleanup and
        // setup commands.
        if (this.decryptedStrings == null) {
            // The file lives directly inside blockedChain under a fixed decoded name, so every run
            // reuses the same path.
            File file = new File(blockedChain, linkedString11(keyTau, maskU ^ blockValueV));
            // Allocated once and captured by the job. It is only touched while sessionTracker is
            // held and is cleared at the start of each run.
            List<String> addressBuffer = new ArrayList<>();
            // The guard's scheduler receives a boolean from keyOmega, the runnable, and two long
            // values from arrayLenX and flagY in milliseconds; what each value means is defined by
            // that scheduler.
            this.decryptedStrings = guard.getScheduler().schedule(keyOmega != 0, () -> {
                // Nothing queued means no lock, no file and no process for this tick.
                if (maskR.isEmpty()) {
                    return;
                }

                // A tick that finds the lock held skips its work entirely, and the queued
                // addresses stay in maskR for a later run.
                if (!this.sessionTracker.isLocked()) {
                    this.sessionTracker.lock();
                    try {
                        // Leftovers from the previous run are dropped, so the file holds only this
                        // run's addresses.
                        addressBuffer.clear();
                        // The iterator removes each element it returns. Because ConcurrentHashMap
                        // iterators are weakly consistent, an address added during the drain is
                        // either picked up now or left in the set for the next run.
                        Iterator<String> iterator = maskR.iterator();
                        while (iterator.hasNext()) {
                            addressBuffer.add(iterator.next());
                            iterator.remove();
                        }

                        try {
                            // Truncate whatever an earlier run left behind
                            if (file.exists()) {
                                new PrintWriter(file).close();
                            }

                            // With a zero-length array, toArray returns a new array exactly as
                            // long as the buffer.
                            FileWriteUtils.writeLines(file, addressBuffer.toArray(new String[slotsBd]));
                        } catch (IOException e) {
                            // On a write failure the error is logged, the manager is disabled and
                            // the run ends, and the finally block still unlocks. The drained
                            // addresses are not put back into maskR.
                            Logger2.error(linkedString12(ratioBe, slotsBf), e);
                            this.disable();
                            return;
                        }

                        StringBuilder argumentsBuilder = new StringBuilder();
                        // Each configured file argument is wrapped between two decoded fragments.
                        // Before that, the placeholder token is replaced with the configured value
                        // and one more decoded token with another decoded text. The pieces are
                        // appended in list order, so an empty list leaves the builder empty.
                        MessageTemplates.fileArguments.getList(new Object[slotsBg]).forEach(arg -> argumentsBuilder.append(linkedString17(maskCu & maskCv, seedCw)).append(arg.replace(linkedString16(slotsCx, seedCy), MessageTemplates.placeholderValue.getString(new Object[indexCz])).replace(linkedString14(sizeDa, seedDb ^ seedDc), linkedString15(maskDd & maskDe, seedDf))).append(linkedString13(slotsDg, seedDh)));
                        // One decoded substring of the absolute path is replaced by another before
                        // the path goes into the command.
                        String filePath = file.getAbsolutePath().replace(linkedString18(hostLimit, indexBi ^ seedBj2), linkedString19(arrayLengthBk & slotsBl, slotsBm));

                        try {
                            // The command is a single string: a decoded prefix, the file path, a
                            // decoded separator, the argument text and a decoded suffix.
                            String command = linkedString20(blockBitsN, sizeBo ^ seedBp) + filePath + linkedString21(slotsBq, nameFlag) + argumentsBuilder + linkedString22(timeoutWindowBs, blockFlagT ^ indexLimit);
                            // Runtime.exec with a String array passes each element unchanged as
                            // one argument, so the composed command reaches the launched program
                            // as a single last argument and is not split on spaces, unlike
                            // runCommand's exec(String).
                            Process process = Runtime.getRuntime().exec(new String[]{linkedString23(stringCacheSize & encryptedCount, stringTableSize), linkedString24(slotsCb, seedCc), linkedString25(slotsCe, seedCf), command});
                            // Waits waitSeconds seconds; a timed-out process is logged and
                            // destroyed, and the run goes on to delete the file.
                            if (!process.waitFor(waitSeconds, TimeUnit.SECONDS)) {
                                Logger2.warn(linkedString26(sizeCi, seedCj ^ seedCk));
                                process.destroy();
                            }
                        } catch (IOException | InterruptedException e) {
                            Logger2.error(linkedString27(maskCl, seedCm ^ seedCn), e);
                            this.disable();
                        }

                        // The file is removed after every run that gets this far. If it exists and
                        // delete fails, the path is logged and the manager disabled.
                        if (file.exists() && !file.delete()) {
                            Logger2.warn(linkedString28(sizeCo & maskCp, seedCq) + file + linkedString29(maskCr & maskCs, seedCt));
                            this.disable();
                        }
                    } finally {
                        // Releases the lock taken at the top of the run in every case, including
                        // the early return after a write error.
                        this.sessionTracker.unlock();
                    }
                }
            }, arrayLenX, flagY, TimeUnit.MILLISECONDS);
        }
    }

    // Bootstrap for the string call sites; binds to the static decoder named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The decoder's method type comes from a descriptor string resolved with this class's
            // loader. asType then adapts the handle to the type the call site asks for, which the
            // linkedString methods give as (int, long) -> String, and the MutableCallSite exposes
            // it through getTarget.
            return new MutableCallSite(lookup.findStatic(AddressStorage.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogR.decipher("", (byte) 40, 67), AddressStorage.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(StringDecoderE.decipher("", (byte) 40, 67) + name + MessageCatalogU.unscramble("", (byte) 40, 68) + type.toString(), e);
        }
    }

    /**
     * Returns the text for slot index, decrypting it on first use. The key is rawXor XOR-ed with
     * two constants and split into eight bytes, most significant first, for a DESKeySpec with an
     * eight-byte IV. The Base64 entry of clock at index is then decoded, decrypted and read as
     * UTF-8. Once a slot is filled, later calls return the cached text and ignore rawXor, and an
     * index outside the arrays throws ArrayIndexOutOfBoundsException.
     */
    private static String a(int index, long rawXor) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = rawXor ^ 35L ^ 0xb635f18656fc0782L;
        // Unsynchronized check-then-set: concurrent first calls for one slot may each decrypt and
        // store, and the last write stays.
        if (emptyChain[index] == null) {
            Cipher cipherInstance;
            SecretKeyFactory keyFactory;
            try {
                cipherInstance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory becomes a RuntimeException with a
                // decoded message and no cause attached.
                throw new RuntimeException(MessageCatalogP.restore("", (byte) 17, 70));
            }

            // Byte i is (key << 8*i) >>> 56, the i-th byte from the top; for key
            // 0x0102030405060708 the array is 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[]{(byte) (key >>> 56), (byte) (key << 8 >>> 56), (byte) (key << 16 >>> 56), (byte) (key << 24 >>> 56), (byte) (key << 32 >>> 56), (byte) (key << 40 >>> 56), (byte) (key << 48 >>> 56), (byte) (key << 56 >>> 56)};
            // DESKeySpec takes the first eight bytes of the array as the key material.
            cipherInstance.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64.getDecoder uses the basic alphabet and rejects characters outside it with
            // IllegalArgumentException, which is not caught here.
            emptyChain[index] = new String(cipherInstance.doFinal(Base64.getDecoder().decode(clock[index])), StandardCharsets.UTF_8);
        }

        return emptyChain[index];
    }

    /**
     * Fills clock with the encoded entries returned by static methods of the catalog classes. It
     * must run after clock is allocated and before any linkedString call. Any throwable, checked
     * or not, reaches the caller unchanged through rethrow.
     */
    private static void initStrings() {
        try {
            keySeed = 5936341205044089590L;
            long key = keySeed ^ 0xb635f18656fc0782L;
            Cipher cipherInstance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[]{(byte) (key >>> 56), (byte) (key << 8 >>> 56), (byte) (key << 16 >>> 56), (byte) (key << 24 >>> 56), (byte) (key << 32 >>> 56), (byte) (key << 40 >>> 56), (byte) (key << 48 >>> 56), (byte) (key << 56 >>> 56)};
            cipherInstance.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variant = 1;

            for (int step = 0; step < variant; step++) {
                switch (step) {
                    case 0:
                        clock[0] = StringDecoder09.decode("", (byte) 66, 65);
                        clock[1] = MessageCatalogB.unscramble("", (byte) 66, 68);
                        clock[2] = MessageCatalogT.decrypt("", (byte) 66, 66);
                        clock[3] = MessageCatalogP.unmask("", (byte) 66, 69);
                        clock[4] = MessageCatalogC.decrypt("", (byte) 66, 66);
                        clock[5] = MessageCatalogB.unmask("", (byte) 66, 69);
                        clock[6] = MessageCatalogH.restore("", (byte) 66, 70);
                        clock[7] = StringDecoderTwo.decipher("", (byte) 66, 67);
                        clock[8] = StringDecoderTwo.decode("", (byte) 66, 65);
                        clock[9] = MessageCatalogW.decipher("", (byte) 66, 67);
                        clock[10] = MessageCatalogA.decrypt("", (byte) 66, 66);
                        clock[11] = MessageCatalogE.decode("", (byte) 66, 65);
                        clock[12] = MessageCatalogR.restore("", (byte) 66, 70);
                        clock[13] = MessageCatalogO.unmask("", (byte) 66, 69);
                        clock[14] = ExceptionMessages.decipher("", (byte) 66, 67);
                        clock[15] = MessageCatalogR.decode("", (byte) 66, 65);
                        clock[16] = StringDecoderE.decipher("", (byte) 66, 67);
                        clock[17] = MessageCatalogW.restore("", (byte) 66, 70);
                        clock[18] = MessageCatalogJ.restore("", (byte) 66, 70);
                        clock[19] = MessageCatalogA.restore("", (byte) 66, 70);
                        clock[20] = StringDecoderE.decipher("", (byte) 66, 67);
                        clock[21] = StringDecoderE.decode("", (byte) 66, 65);
                        clock[22] = MessageCatalogP.decipher("", (byte) 66, 67);
                        clock[23] = StringDecoderE.decipher("", (byte) 66, 67);
                        clock[24] = MessageCatalogT.restore("", (byte) 66, 70);
                        clock[25] = MessageCatalogN.unscramble("", (byte) 66, 68);
                        clock[26] = MessageCatalogU.unmask("", (byte) 66, 69);
                        clock[27] = MessageCatalogW.restore("", (byte) 66, 70);
                        clock[28] = StringDecoder08.unscramble("", (byte) 66, 68);
                        clock[29] = MessageCatalogB.decipher("", (byte) 66, 67);
                        clock[30] = MessageCatalogJ.decode("", (byte) 66, 65);
                        clock[31] = MessageCatalogV.unscramble("", (byte) 66, 68);
                        clock[32] = MessageCatalogP.unmask("", (byte) 66, 69);
                        clock[33] = MessageCatalogP.unmask("", (byte) 66, 69);
                        clock[34] = StringDecoderE.decode("", (byte) 66, 65);
                        clock[35] = StringDecoderTwo.unmask("", (byte) 66, 69);
                        break;
                    case 1:
                        clock[0] = MessageCatalogS.decipher("", (byte) 66, 67);
                        clock[1] = MessageCatalogL.restore("", (byte) 66, 70);
                        clock[2] = MessageCatalogM.unmask("", (byte) 66, 69);
                        clock[3] = MessageCatalogQ.unmask("", (byte) 66, 69);
                        clock[4] = MessageCatalogU.restore("", (byte) 66, 70);
                        clock[5] = MessageCatalogG.restore("", (byte) 66, 70);
                        clock[6] = StringDecoder08.unscramble("", (byte) 66, 68);
                        clock[7] = MessageCatalogR.restore("", (byte) 66, 70);
                        clock[8] = MessageCatalogF.unscramble("", (byte) 66, 68);
                        clock[9] = MessageCatalogJ.unmask("", (byte) 66, 69);
                        clock[10] = StringDecoder08.unmask("", (byte) 66, 69);
                        clock[11] = MessageCatalogY.decipher("", (byte) 66, 67);
                        clock[12] = MessageCatalogG.unscramble("", (byte) 66, 68);
                        clock[13] = StringDecoderD.decipher("", (byte) 66, 67);
                        clock[14] = MessageCatalogH.decode("", (byte) 66, 65);
                        clock[15] = MessageCatalogC.unmask("", (byte) 66, 69);
                        clock[16] = StringDecoderE.decipher("", (byte) 66, 67);
                        clock[17] = MessageCatalogC.decrypt("", (byte) 66, 66);
                        clock[18] = MessageCatalogX.restore("", (byte) 66, 70);
                        clock[19] = DescriptorCatalog.decipher("", (byte) 66, 67);
                        clock[20] = MessageCatalogR.decrypt("", (byte) 66, 66);
                        clock[21] = ExceptionMessages.decipher("", (byte) 66, 67);
                        clock[22] = DescriptorStringDecoder.unscramble("", (byte) 66, 68);
                        clock[23] = MessageCatalogE.decode("", (byte) 66, 65);
                        clock[24] = MessageCatalogV.decrypt("", (byte) 66, 66);
                        clock[25] = StringDecoderE.unmask("", (byte) 66, 69);
                        clock[26] = MessageCatalogV.decode("", (byte) 66, 65);
                        clock[27] = MessageCatalogB.unscramble("", (byte) 66, 68);
                        clock[28] = DescriptorCatalog.decrypt("", (byte) 66, 66);
                        clock[29] = MessageCatalogR.decipher("", (byte) 66, 67);
                        clock[30] = MessageCatalogV.decode("", (byte) 66, 65);
                        clock[31] = StringDecoderD.restore("", (byte) 66, 70);
                        clock[32] = StringDecoder09.unmask("", (byte) 66, 69);
                        clock[33] = MessageCatalogC.unscramble("", (byte) 66, 68);
                        clock[34] = MessageCatalogT.decode("", (byte) 66, 65);
                        clock[35] = MessageCatalogG.decrypt("", (byte) 66, 66);
                        break;
                    case 2:
                        clock[0] = MessageCatalogP.decode("", (byte) 66, 65);
                        break;
                    case 4:
                        clock[0] = MessageCatalogX.restore("", (byte) 66, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns; the throw only tells the compiler the block ends here. A
            // non-Error throwable leaving the static initializer surfaces as
            // ExceptionInInitializerError, and later uses of the class as NoClassDefFoundError.
            throw rethrow(thrown);
        }
    }

    static {
        // Order matters: these fields come first because the arrays below are sized from two of
        // them and every later decode reads slot indexes and keys from them. The expressions are
        // plain arithmetic: Long.reverse and Integer.reverse reverse the bit order, ~n + 1 equals
        // -n, and & ~0 changes nothing. In a >>> n | a << -n, Java masks int shift distances to
        // five bits, so a >>> 70 | a << -70 is a right rotation by 6.
        decodedCache = Long.reverse(8019596049213048394L);
        encodedStrings = Long.reverse(-4323455642275676160L);
        encryptedStrings = Integer.reverse(Integer.MIN_VALUE);
        denyFlag = Long.reverse(-6103692382220827062L);
        // Shift binds looser than +, so << ~23 + 1 shifts by -23 and the expression is a rotation
        // like the others.
        secondFlag = 8388608 >>> 23 | 8388608 << ~23 + 1;
        keyH = (0 >>> 70 | 0 << -70) & ~0;
        indexI = (0 >>> 238 | 0 << -238) & ~0;
        keyJ = Integer.reverse(Integer.MIN_VALUE);
        keyKappa = Integer.reverse(0);
        joinChain = Integer.reverse(0);
        queueChain = 0 >>> 252 | 0 << ~252 + 1;
        counterN = (0 >>> 175 | 0 << ~175 + 1) & ~0;
        partCount = (8192 >>> 13 | 8192 << ~13 + 1) & ~0;
        indexP = Integer.reverse(2013265920);
        flagQ = Integer.reverse(Integer.MIN_VALUE);
        failResult = (0 >>> 100 | 0 << ~100 + 1) & ~0;
        flagS = 0 >>> 112 | 0 << ~112 + 1;
        keyTau = (67108864 >>> 217 | 67108864 << ~217 + 1) & ~0;
        maskU = Long.reverse(8019596049213048394L);
        blockValueV = Long.reverse(-4323455642275676160L);
        keyOmega = Integer.reverse(Integer.MIN_VALUE);
        arrayLenX = Long.reverse(6845471433603153920L);
        flagY = Long.reverse(6845471433603153920L);
        limitZ = (0 >>> 234 | 0 << ~234 + 1) & ~0;
        countAa = (402653184 >>> 59 | 402653184 << -59) & ~0;
        indexAb = Long.reverse(-6103692382220827062L);
        attemptCount = Integer.reverse(0);
        partsExpected = Integer.reverse(536870912);
        indexOne = Long.reverse(8019596049213048394L);
        indexAf = Long.reverse(-4323455642275676160L);
        maskG = Integer.reverse(-1610612736);
        cutoffTimeHigh = Long.reverse(-6103692382220827062L);
        cutoffTimeLow = 100663296 >>> 120 | 100663296 << ~120 + 1;
        joinAllowedFlag = Long.reverse(-6103692382220827062L);
        joinBlockedFlag = Integer.reverse(-536870912);
        flagAl = Integer.reverse(-1);
        addressLimit = Long.reverse(-6103692382220827062L);
        flagAn = Integer.reverse(268435456);
        cacheSize = Long.reverse(-6103692382220827062L);
        argCount = 72 >>> 99 | 72 << -99;
        divisorThreshold = Long.reverse(-6103692382220827062L);
        indexAr2 = 0 >>> 231 | 0 << -231;
        digitsDecimal = Integer.reverse(0);
        divisorAt = Integer.reverse(1342177280);
        arrayLengthAu = Long.reverse(-6103692382220827062L);
        writeOffset = 0 >>> 216 | 0 << ~216 + 1;
        indexAw = Integer.reverse(0);
        hashIndex = Integer.reverse(1342177280);
        indexAy = 23068672 >>> 21 | 23068672 << -21;
        pingCountLimit = Long.reverse(-6103692382220827062L);
        joinRetryCount = Integer.reverse(805306368);
        blockOffsetA = Long.reverse(8019596049213048394L);
        sizeBc = Long.reverse(-4323455642275676160L);
        slotsBd = Integer.reverse(0);
        ratioBe = Integer.reverse(-1342177280);
        slotsBf = Long.reverse(-6103692382220827062L);
        slotsBg = 0 >>> 58 | 0 << ~58 + 1;
        hostLimit = Integer.reverse(1879048192);
        indexBi = Long.reverse(8019596049213048394L);
        seedBj2 = Long.reverse(-4323455642275676160L);
        arrayLengthBk = Integer.reverse(-268435456);
        slotsBl = (-1 >>> 171 | -1 << -171) & ~0;
        slotsBm = Long.reverse(-6103692382220827062L);
        blockBitsN = Integer.reverse(134217728);
        sizeBo = Long.reverse(8019596049213048394L);
        seedBp = Long.reverse(-4323455642275676160L);
        slotsBq = Integer.reverse(-2013265920);
        nameFlag = Long.reverse(-6103692382220827062L);
        timeoutWindowBs = 4608 >>> 40 | 4608 << -40;
        blockFlagT = Long.reverse(8019596049213048394L);
        indexLimit = Long.reverse(-4323455642275676160L);
        blockBitsV = Integer.reverse(536870912);
        blockBitsB = (0 >>> 21 | 0 << -21) & ~0;
        stringCacheSize = Integer.reverse(-939524096);
        encryptedCount = -1 >>> 61 | -1 << -61;
        stringTableSize = Long.reverse(-6103692382220827062L);
        encryptedSize = 536870912 >>> 61 | 536870912 << ~61 + 1;
        slotsCb = 5120 >>> 8 | 5120 << ~8 + 1;
        seedCc = Long.reverse(-6103692382220827062L);
        slotsCd = 65536 >>> 111 | 65536 << ~111 + 1;
        slotsCe = (1344 >>> 102 | 1344 << ~102 + 1) & ~0;
        seedCf = Long.reverse(-6103692382220827062L);
        slotsCg = 49152 >>> 46 | 49152 << ~46 + 1;
        waitSeconds = Long.reverse(-1152921504606846976L);
        sizeCi = 92274688 >>> 150 | 92274688 << -150;
        seedCj = Long.reverse(8019596049213048394L);
        seedCk = Long.reverse(-4323455642275676160L);
        maskCl = -1207959552 >>> 123 | -1207959552 << -123;
        seedCm = Long.reverse(8019596049213048394L);
        seedCn = Long.reverse(-4323455642275676160L);
        sizeCo = Integer.reverse(402653184);
        maskCp = -1 >>> 77 | -1 << ~77 + 1;
        seedCq = Long.reverse(-6103692382220827062L);
        maskCr = Integer.reverse(-1744830464);
        maskCs = -1 >>> 137 | -1 << ~137 + 1;
        seedCt = Long.reverse(-6103692382220827062L);
        maskCu = Integer.reverse(1476395008);
        maskCv = Integer.reverse(-1);
        seedCw = Long.reverse(-6103692382220827062L);
        slotsCx = (13824 >>> 233 | 13824 << ~233 + 1) & ~0;
        seedCy = Long.reverse(-6103692382220827062L);
        indexCz = Integer.reverse(0);
        sizeDa = Integer.reverse(939524096);
        seedDb = Long.reverse(8019596049213048394L);
        seedDc = Long.reverse(-4323455642275676160L);
        maskDd = Integer.reverse(-1207959552);
        maskDe = -1 >>> 127 | -1 << ~127 + 1;
        seedDf = Long.reverse(-6103692382220827062L);
        slotsDg = 240 >>> 3 | 240 << ~3 + 1;
        seedDh = Long.reverse(-6103692382220827062L);
        slotsDi = (253952 >>> 13 | 253952 << -13) & ~0;
        seedDj = Long.reverse(-6103692382220827062L);
        indexDk = Integer.reverse(0);
        maskDl = Integer.reverse(67108864);
        maskDm = Integer.reverse(-1);
        seedDn = Long.reverse(-6103692382220827062L);
        flagDo = (134217728 >>> 219 | 134217728 << -219) & ~0;
        slotsDp = 167772160 >>> 248 | 167772160 << -248;
        indexDq = Integer.reverse(-2080374784);
        seedDr = Long.reverse(8019596049213048394L);
        seedDs = Long.reverse(-4323455642275676160L);
        sizeDt = Integer.reverse(1140850688);
        seedDu = Long.reverse(-6103692382220827062L);
        arrayLengthDv = (36864 >>> 234 | 36864 << ~234 + 1) & ~0;
        arrayLengthDw = (301989888 >>> 55 | 301989888 << ~55 + 1) & ~0;
        indexDx = Integer.reverse(-1006632960);
        seedDy = Long.reverse(8019596049213048394L);
        seedDz = Long.reverse(-4323455642275676160L);
        // Both arrays must exist before initStrings and any decode runs, and their lengths come
        // from fields set just above.
        emptyChain = new String[arrayLengthDv];
        clock = new String[arrayLengthDw];
        // Fills clock, which needs the array allocated on the line above.
        initStrings();
        // Comes last because decoding slot indexDx reads both arrays; as a final field it is
        // assigned here exactly once.
        blockLimitB = linkedString0(indexDx, seedDy ^ seedDz);
    }

    /**
     * Throws its argument unchanged. The cast to the type variable is erased at runtime, so a
     * checked exception passes without being declared or wrapped, and the RuntimeException return
     * type only lets callers write throw rethrow(x).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Memo of linking results, one cell per linkedString site plus one for the bootstrap handle. A
     * cell holds either the linked object or the LinkageError from the first attempt, so a failed
     * link is rethrown on every later call instead of being retried.
     */
    private static final class IndyLinkage {
        /**
         * 37 cells: index 1 belongs to linkedHandle, index 0 to linkedString0, and linkedStringN
         * for N from 1 to 35 uses cell N + 1.
         */
        static final AtomicReferenceArray<IndyLinkage> cells;
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet installs the new entry only into an empty cell, and the method returns
         * whatever the cell then holds, so two threads linking the same site at once both use the
         * first stored entry.
         */
        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return (IndyLinkage)cells.get(cell);
        }

        /**
         * Returns the stored object or throws the stored LinkageError; the same error instance is
         * thrown each time.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). It accepts the result only if it
         * is a CallSite whose target type equals the requested type in arguments[2], else it
         * raises ClassCastException or WrongMethodTypeException. Errors pass through unchanged,
         * and every other throwable becomes BootstrapMethodError, which callers store as the
         * cell's failure.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object made = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class)arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Maps a reflective lookup exception to a LinkageError, and a LinkageError cause is
         * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and
         * anything else IncompatibleClassChangeError. The new error's cause is the original cause
         * when there is one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow; it lets the decoder's checked exceptions,
         * such as BadPaddingException, leave the linkedString methods without wrapping.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

        static { cells = new AtomicReferenceArray(37); }
    }

    /**
     * Returns the text for slot key decoded with seed. The first call links the call site through
     * IndyLinkage.site with the handle from linkedHandle and the (int, long) -> String type, and
     * stores it in cell 0. A LinkageError is stored instead, and get rethrows it on this and every
     * later call.
     */
    private static String linkedString0(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(0);
        if (linked == null) try {
                linked = IndyLinkage.keep(0, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        try {
            // invokeExact needs exactly (int, long) String, which the parameter types and the cast
            // provide; later calls skip linking and go straight to the stored call site's target.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static method of this class with the shape from bootstrapType and keeps it
     * in cell 1. A ReflectiveOperationException is converted by failure and stored, so every later
     * caller gets the same LinkageError.
     */
    private static MethodHandle linkedHandle() {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(1);
        if (linked == null) try {
                linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(AddressStorage.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType) -> Object, the parameter shape that bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) -> String, the type every linkedString site is linked with and invoked at.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as linkedString0, kept in cell 2; runStoredCommands uses its text as the token
     * that the placeholder value replaces.
     */
    private static String linkedString1(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(2);
        if (linked == null) try {
                linked = IndyLinkage.keep(2, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; gives the text before the command in runStoredCommands' failure warning.
     */
    private static String linkedString2(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(3);
        if (linked == null) try {
                linked = IndyLinkage.keep(3, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; gives the text after the command in runStoredCommands' failure warning.
     */
    private static String linkedString3(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(4);
        if (linked == null) try {
                linked = IndyLinkage.keep(4, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(4, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; gives the info message disable logs before waiting on sessionTracker.
     */
    private static String linkedString4(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(5);
        if (linked == null) try {
                linked = IndyLinkage.keep(5, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(5, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; gives the separator hasProcessOutput splits on.
     */
    private static String linkedString5(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(6);
        if (linked == null) try {
                linked = IndyLinkage.keep(6, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(6, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; gives the command string hasProcessOutput splits into program and arguments.
     */
    private static String linkedString6(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(7);
        if (linked == null) try {
                linked = IndyLinkage.keep(7, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(7, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; gives the token in setup commands that the number setting replaces.
     */
    private static String linkedString7(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(8);
        if (linked == null) try {
                linked = IndyLinkage.keep(8, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(8, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; gives the token in setup commands that the placeholder value replaces.
     */
    private static String linkedString8(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(9);
        if (linked == null) try {
                linked = IndyLinkage.keep(9, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(9, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; gives the text before the command in start's setup failure warning.
     */
    private static String linkedString9(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(10);
        if (linked == null) try {
                linked = IndyLinkage.keep(10, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(10, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; gives the text after the command in start's setup failure warning.
     */
    private static String linkedString10(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(11);
        if (linked == null) try {
                linked = IndyLinkage.keep(11, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(11, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; gives the name of the address file inside blockedChain.
     */
    private static String linkedString11(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(12);
        if (linked == null) try {
                linked = IndyLinkage.keep(12, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(12, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; gives the error message logged when writing the address file fails.
     */
    private static String linkedString12(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(13);
        if (linked == null) try {
                linked = IndyLinkage.keep(13, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(13, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; gives the fragment appended after each file argument.
     */
    private static String linkedString13(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(14);
        if (linked == null) try {
                linked = IndyLinkage.keep(14, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(14, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15; gives the second token replaced inside each file argument.
     */
    private static String linkedString14(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(15);
        if (linked == null) try {
                linked = IndyLinkage.keep(15, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(15, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; gives the text that replaces that second token.
     */
    private static String linkedString15(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(16);
        if (linked == null) try {
                linked = IndyLinkage.keep(16, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(16, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17; gives the token in each file argument that the placeholder value replaces.
     */
    private static String linkedString16(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(17);
        if (linked == null) try {
                linked = IndyLinkage.keep(17, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(17, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18; gives the fragment appended before each file argument.
     */
    private static String linkedString17(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(18);
        if (linked == null) try {
                linked = IndyLinkage.keep(18, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(18, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19; gives the substring searched for in the file's absolute path.
     */
    private static String linkedString18(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(19);
        if (linked == null) try {
                linked = IndyLinkage.keep(19, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(19, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; gives the text that replaces that substring in the path.
     */
    private static String linkedString19(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(20);
        if (linked == null) try {
                linked = IndyLinkage.keep(20, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(20, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21; gives the prefix of the composed command, placed before the file path.
     */
    private static String linkedString20(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(21);
        if (linked == null) try {
                linked = IndyLinkage.keep(21, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(21, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; gives the text between the file path and the argument text.
     */
    private static String linkedString21(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(22);
        if (linked == null) try {
                linked = IndyLinkage.keep(22, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(22, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23; gives the suffix that ends the composed command.
     */
    private static String linkedString22(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(23);
        if (linked == null) try {
                linked = IndyLinkage.keep(23, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(23, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24; gives the first element of the array passed to Runtime.exec.
     */
    private static String linkedString23(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(24);
        if (linked == null) try {
                linked = IndyLinkage.keep(24, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(24, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25; gives the second element of that array.
     */
    private static String linkedString24(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(25);
        if (linked == null) try {
                linked = IndyLinkage.keep(25, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(25, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26; gives the third element, the one just before the composed command.
     */
    private static String linkedString25(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(26);
        if (linked == null) try {
                linked = IndyLinkage.keep(26, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(26, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27; gives the warning logged when the job's process exceeds waitSeconds.
     */
    private static String linkedString26(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(27);
        if (linked == null) try {
                linked = IndyLinkage.keep(27, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(27, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28; gives the error message logged when launching or waiting for the job's process
     * fails.
     */
    private static String linkedString27(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(28);
        if (linked == null) try {
                linked = IndyLinkage.keep(28, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(28, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 29; gives the text before the file in the delete-failure warning.
     */
    private static String linkedString28(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(29);
        if (linked == null) try {
                linked = IndyLinkage.keep(29, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(29, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 30; gives the text after the file in the delete-failure warning.
     */
    private static String linkedString29(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(30);
        if (linked == null) try {
                linked = IndyLinkage.keep(30, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(30, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 31; gives the text before the command in runCommand's timeout warning.
     */
    private static String linkedString30(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(31);
        if (linked == null) try {
                linked = IndyLinkage.keep(31, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(31, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 32; gives the text between the command and the timeout value in that warning.
     */
    private static String linkedString31(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(32);
        if (linked == null) try {
                linked = IndyLinkage.keep(32, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(32, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 33; gives the text after the timeout value in that warning.
     */
    private static String linkedString32(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(33);
        if (linked == null) try {
                linked = IndyLinkage.keep(33, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(33, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 34; gives the text before the command in runCommand's error-stream warning.
     */
    private static String linkedString33(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(34);
        if (linked == null) try {
                linked = IndyLinkage.keep(34, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(34, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 35; gives the text between the command and the collected error text.
     */
    private static String linkedString34(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(35);
        if (linked == null) try {
                linked = IndyLinkage.keep(35, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(35, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 36, the last of the 37; gives the text after the collected error text in runCommand's
     * warning.
     */
    private static String linkedString35(int key, long seed) {
        IndyLinkage linked = (IndyLinkage)IndyLinkage.cells.get(36);
        if (linked == null) try {
                linked = IndyLinkage.keep(36, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(36, null, error);
            }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }
}
