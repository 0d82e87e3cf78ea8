/*
 * Drives external processes around a queue of text lines. enable runs the configured post commands
 * and then the setup commands, and schedules a 250 ms task that drains lines added with
 * enqueueLine into a file under dataFile, runs a status command built from templates, and deletes
 * the file. disable clears the active flag that runStartupCheck sets, waits for any flush in
 * progress and runs the post commands again. Log texts, file names and fixed command parts are
 * kept as Base64 DES ciphertext and read through linkedString, which lazily links one call site
 * per index to the decrypting method a and caches both the site and the text.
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

public class ProcessTaskRunner {

    /**
     * Every linkedString call passes either SITE_KEY or SITE_KEY_LEFT ^ SITE_KEY_RIGHT as its key.
     * These are computed at class initialisation in declaration order, so they are set before the
     * static block below needs them.
     */
    private static final long SITE_KEY = Long.reverse(-8922812638322627868L);
    private static final long SITE_KEY_LEFT = Long.reverse(4335784664656112356L);
    private static final long SITE_KEY_RIGHT = Long.reverse(-5188146770730811392L);
    /**
     * A compile-time constant that loadEncryptedStrings mixes with the same constant that a uses.
     */
    private static final long strDecKey = 2834900432767407164L;

    /**
     * Holds 36 slots, indices 0 to 35. Both arrays must be declared above the static block,
     * because static initialisers run in textual order and loadEncryptedStrings writes into
     * encryptedStrings.
     */
    private static final String[] decryptedStrings = new String[36];
    private static final String[] encryptedStrings = new String[36];
    private static final String preloaded;

    static {
        loadEncryptedStrings();
        // Decrypting index 35 during class initialisation makes any linking or decryption failure
        // surface when the class is first loaded, not at a later log call.
        preloaded = linkedString(35, SITE_KEY);
    }

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * A concurrent set lets enqueueLine run on any thread while the task drains it. Duplicate
     * lines queued before a drain collapse into one.
     */
    private final Set<String> pendingLines = ConcurrentHashMap.newKeySet();
    private final File dataFile;

    /**
     * Null until the first enable schedules the flush task, which happens only once.
     */
    private GuardedSession scheduledTask;
    /**
     * Set only by runStartupCheck and cleared only by disable. enable does not read it.
     */
    private boolean active;

    public ProcessTaskRunner(File dataFile) {
        this.dataFile = dataFile;
    }

    // Bootstrap for the string call sites; links them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the requested type, here (int,long)String, so the type
        // check in Linkage.site passes. Any failure becomes a RuntimeException naming the site,
        // which Linkage.site then wraps as BootstrapMethodError.
        try {
            return new MutableCallSite(lookup.findStatic(ProcessTaskRunner.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(GoldStrings.secondPart("",
                            (byte) 92, 66), ProcessTaskRunner.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BronzeStrings.secondPart("",
                    (byte) 92, 66) + name + BronzeStrings.firstPart("", (byte) 92, 65)
                    + type.toString(), e);
        }
    }

    public boolean hasCommandOutput() {
        try {
            // The stored command is split on a stored separator into an argument array, so
            // ProcessBuilder runs it directly without shell parsing.
            ProcessBuilder pb = new ProcessBuilder(linkedString(0, SITE_KEY_LEFT ^ SITE_KEY_RIGHT)
                    .split(linkedString(1, SITE_KEY)));
            // Merging stderr means error text also counts as output.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                // Returns false at the first non-empty line, so output of two blank lines and then
                // "x" gives false. Only empty output or blank lines give true, and a start failure
                // gives false.
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        return false;
                    }
                }
            } finally {
                reader.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runtime.exec(String) splits the command on whitespace, so an argument cannot contain spaces.
     * The exit status is never checked; only a start or read failure or an interrupt throws.
     */
    private void executeCommand(String command, boolean error, int timeout) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        // On timeout the process is destroyed but the method carries on, and with error set it
        // still reads stderr until that stream closes.
        if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
            Logger2.warn(
                    linkedString(4, SITE_KEY) + command + linkedString(5, SITE_KEY_LEFT ^ SITE_KEY_RIGHT) + timeout
                            + linkedString(6, SITE_KEY));
            process.destroy();
        }
        if (error) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            try {
                StringBuilder errorOutput = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, so stderr lines "a" and "b" are logged
                    // as "ab".
                    errorOutput.append(line);
                }
                if (errorOutput.length() > 0) {
                    Logger2.warn(
                            linkedString(7, SITE_KEY_LEFT ^ SITE_KEY_RIGHT) + command
                                    + linkedString(8, SITE_KEY_LEFT ^ SITE_KEY_RIGHT)
                                    + errorOutput + linkedString(9, SITE_KEY));
                }
            } finally {
                reader.close();
            }
        }
    }

    /**
     * Does nothing unless active, so a second call is a no-op until runStartupCheck sets the flag
     * again.
     */
    public synchronized void disable() {
        if (active) {
            active = false;
            scheduledTask.start();
            // If a flush holds the lock, lock() blocks until it is released. The lock is not
            // released afterwards, so later ticks see it held and return early. When called from
            // inside a tick on the same thread, the reentrant lock just raises its hold count.
            if (lock.isLocked()) {
                Logger2.info(linkedString(3, SITE_KEY));
                lock.lock();
            }
            // The post commands run after the lock is taken, so they cannot overlap a flush.
            runPostCommands();
        }
    }

    // Resolved by name from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is keyed only by index, so the first key used for an index decides its text.
        // Each shown call site always pairs a given index with the same key.
        long desKey = key ^ 0x1dL ^ 0xf317db31112666a8L;
        // This check is not synchronised. Two first calls may both decrypt and store the same
        // text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(AmberStrings.fifthPart("",
                        (byte) 59, 69));
            }
            // Packs desKey big-endian, so 0x0102030405060708 gives bytes 01 to 08. For i = 1,
            // shifting left by 8 drops the top byte and >>> 56 keeps the next one. Multiplication
            // binds before the shifts.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and then read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public boolean runStartupCheck() {
        try {
            // The template is formatted with no arguments. Stderr is logged, and the process gets
            // 30 seconds.
            executeCommand(CommandTemplate.startupCheck.format(new Object[0]), true,
                    30);
            // The assignment sets active and yields true. A non-zero exit status still counts as
            // success, because executeCommand ignores it.
            return (active = true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void loadEncryptedStrings() {
        try {
            // Same key scheme as a, but without the extra 0x1d mix.
            long key = strDecKey ^ 0xf317db31112666a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs step 0 alone, which fills all 36 slots with Base64
            // text from the holder classes.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = AmberStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[1] = AzureStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[2] = BronzeStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[3] = CobaltStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[4] = CopperStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[5] = AzureStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[6] = CoralStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[7] = CrimsonStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[8] = CyanStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[9] = BronzeStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[10] = EbonyStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[11] = EmeraldStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[12] = GoldStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[13] = GrayStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[14] = GreenStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[15] = IndigoStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[16] = IvoryStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[17] = JadeStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[18] = LemonStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[19] = LilacStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[20] = MagentaStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[21] = JadeStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[22] = GreenStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[23] = MaroonStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[24] = IvoryStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[25] = MagentaStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[26] = NavyStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[27] = OliveStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[28] = OrangeStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[29] = IvoryStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[30] = AmberStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[31] = AmberStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[32] = IndigoStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[33] = IndigoStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[34] = CopperStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[35] = PearlStrings.sixthPart("", (byte) 18, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = OliveStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[1] = MaroonStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[2] = CyanStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[3] = GreenStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[4] = RubyStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[5] = CobaltStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[6] = ScarletStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[7] = EbonyStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[8] = EmeraldStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[9] = AmberStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[10] = LilacStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[11] = OrangeStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[12] = AzureStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[13] = MaroonStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[14] = PearlStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[15] = IvoryStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[16] = GrayStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[17] = EbonyStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[18] = AmberStrings.thirdPart("", (byte) 18, 67);
                        encryptedStrings[19] = MaroonStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[20] = MagentaStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[21] = GoldStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[22] = EmeraldStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[23] = AmberStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[24] = CyanStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[25] = CopperStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[26] = CrimsonStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[27] = AzureStrings.secondPart("", (byte) 18, 66);
                        encryptedStrings[28] = SilverStrings.firstPart("", (byte) 18, 65);
                        encryptedStrings[29] = BronzeStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[30] = CyanStrings.fifthPart("", (byte) 18, 69);
                        encryptedStrings[31] = EbonyStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[32] = JadeStrings.fourthPart("", (byte) 18, 68);
                        encryptedStrings[33] = AmberStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[34] = CyanStrings.sixthPart("", (byte) 18, 70);
                        encryptedStrings[35] = TealStrings.sixthPart("", (byte) 18, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = EmeraldStrings.fifthPart("", (byte) 18, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = CyanStrings.secondPart("", (byte) 18, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the throwable unchanged, even when it is checked. Inside the static
            // initialiser, a non-Error becomes ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Queued lines are only flushed once enable has scheduled the task.
     */
    public void enqueueLine(String line) {
        pendingLines.add(line);
    }

    public synchronized void enable(AntiBotPlugin firewall) {
        // The same post commands that disable runs are run here before the setup commands.
        runPostCommands();

        // The count is read once, so every setup command gets the same value.
        int count = CommandTemplate.counter.count();
        CommandTemplate.commands
                .lines(new Object[0])
                .forEach(command -> {
                    // Replaces two tokens: the one stored at index 31 becomes the placeholder
                    // template, and the one at index 32 becomes the count. With a count of 5,
                    // every occurrence becomes "5".
                    String prepared = command
                            .replace(linkedString(31, SITE_KEY_LEFT ^ SITE_KEY_RIGHT),
                                    CommandTemplate.placeholder.format(new Object[0]))
                            .replace(linkedString(32, SITE_KEY), Integer.toString(count));
                    // Each command is logged on failure, and the loop moves on to the next one.
                    try {
                        executeCommand(prepared, true, 10);
                    } catch (Exception e) {
                        Logger2.warn(linkedString(33, SITE_KEY_LEFT ^ SITE_KEY_RIGHT) + prepared
                                + linkedString(34, SITE_KEY_LEFT ^ SITE_KEY_RIGHT));
                    }
                });

        // Calling enable again does not schedule a second task. The file and list captured below
        // are created once and reused by every tick.
        if (scheduledTask == null) {
            File file = new File(dataFile, linkedString(2, SITE_KEY_LEFT ^ SITE_KEY_RIGHT));
            List<String> linesToClean = new ArrayList<>();
            // Runs every 250 ms after a 250 ms delay.
            scheduledTask = firewall.scheduler().schedule(true, () -> {
                if (pendingLines.isEmpty()) {
                    return;
                }
                // Skips the tick while the lock is held, whether by an earlier tick or by disable,
                // which keeps it.
                if (lock.isLocked()) {
                    return;
                }
                lock.lock();
                try {
                    // The list is reused across ticks and must be cleared so the previous batch is
                    // not written again.
                    linesToClean.clear();
                    // iterator.remove takes each line out of the concurrent set. Lines added after
                    // the iterator passes stay queued for the next tick.
                    Iterator<String> iterator = pendingLines.iterator();
                    while (iterator.hasNext()) {
                        String line = iterator.next();
                        linesToClean.add(line);
                        iterator.remove();
                    }

                    try {
                        // Opening a PrintWriter truncates an existing file, so closing it at once
                        // leaves the file empty before the lines are written.
                        if (file.exists()) {
                            (new PrintWriter(file)).close();
                        }
                        FileContentWriter.writeLines(file, linesToClean.toArray(new String[0]));
                    } catch (IOException e) {
                        // The drained lines were already removed from the queue, so they are not
                        // retried. Returning skips the status command and the delete, but the
                        // finally block still unlocks.
                        Logger2.error(linkedString(13, SITE_KEY_LEFT ^ SITE_KEY_RIGHT), e);
                        disable();
                        return;
                    }

                    // Wraps each status template line in the prefix stored at 26 and the suffix at
                    // 30, after replacing two tokens.
                    StringBuilder sb = new StringBuilder();
                    CommandTemplate.statusLines.lines(new Object[0]).forEach(line -> {
                        sb.append(linkedString(26, SITE_KEY_LEFT ^ SITE_KEY_RIGHT)).append(line
                                .replace(linkedString(27, SITE_KEY_LEFT ^ SITE_KEY_RIGHT),
                                        CommandTemplate.placeholder.format(new Object[0]))
                                .replace(linkedString(28, SITE_KEY), linkedString(29, SITE_KEY_LEFT ^ SITE_KEY_RIGHT)))
                                .append(linkedString(30, SITE_KEY_LEFT ^ SITE_KEY_RIGHT));
                    });
                    // The status path comes from the data file's absolute path with one stored
                    // substring replaced.
                    String statusFile = file.getAbsolutePath().replace(linkedString(14, SITE_KEY_LEFT ^ SITE_KEY_RIGHT),
                            linkedString(15, SITE_KEY_LEFT ^ SITE_KEY_RIGHT));
                    try {
                        String command = linkedString(16, SITE_KEY) + statusFile + linkedString(17, SITE_KEY) + sb
                                + linkedString(18, SITE_KEY);
                        // Passes a four-element argument array: three fixed stored strings, then
                        // the assembled command as a single argument, which is not split on
                        // whitespace.
                        Process statusProcess = Runtime.getRuntime().exec(new String[]{
                                linkedString(19, SITE_KEY_LEFT ^ SITE_KEY_RIGHT), linkedString(20, SITE_KEY),
                                linkedString(21, SITE_KEY),
                                command
                        });
                        // A timeout is logged and the process destroyed, but unlike an exec
                        // failure it does not disable. The exit code is ignored.
                        if (!statusProcess.waitFor(15L, TimeUnit.SECONDS)) {
                            Logger2.warn(linkedString(22, SITE_KEY_LEFT ^ SITE_KEY_RIGHT));
                            statusProcess.destroy();
                        }
                    } catch (IOException | InterruptedException e) {
                        Logger2.error(linkedString(23, SITE_KEY), e);
                        // After this failure the file is still deleted below.
                        disable();
                    }
                    // The file exists only during a flush. A failed delete disables the runner.
                    if (file.exists() && !file.delete()) {
                        Logger2.warn(linkedString(24, SITE_KEY) + file + linkedString(25, SITE_KEY));
                        disable();
                    }
                } finally {
                    // If disable ran on this thread during the tick, its own lock call raised the
                    // hold count. This unlock then leaves the lock held, and later ticks stop at
                    // the isLocked check.
                    lock.unlock();
                }
            }, 250L, 250L, TimeUnit.MILLISECONDS);
        }
    }

    private void runPostCommands() {
        CommandTemplate.postCommands
                .lines(new Object[0])
                .forEach(command -> {
                    // Only the token stored at index 10 is replaced, with the placeholder
                    // template.
                    command = command.replace(linkedString(10, SITE_KEY), CommandTemplate.placeholder.format(new Object[0]));
                    try {
                        // Stderr is neither read nor logged here. Each command still gets 10
                        // seconds.
                        executeCommand(command, false,
                                10);
                    } catch (Exception e) {
                        Logger2.warn(linkedString(11, SITE_KEY_LEFT ^ SITE_KEY_RIGHT) + command
                                + linkedString(12, SITE_KEY));
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string index has its own lazily linked call site; cell 0 holds the bootstrap handle.
    private static String linkedString(int index, long key) {
        // Cell 0 belongs to the bootstrap handle, so string index 0 uses cell 1 and index 35 uses
        // cell 36, the last of 37.
        int cell = index + 1;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // Links through the shared bootstrap handle with the lookup, an empty name and the
                // (int,long)String type.
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                // A stored LinkageError is rethrown on every later call for this index instead of
                // relinking.
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            // invokeExact needs exact types: int and long arguments, plus a String result given by
            // the cast.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Checked exceptions declared by a, such as BadPaddingException, pass through
            // unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 0 is shared by all string sites, so the bootstrap handle is looked up once.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        MethodHandles.lookup()
                                .findStatic(ProcessTaskRunner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors so they can be cached like any
                // other linking error.
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        /**
         * 37 cells: one for the bootstrap handle and one for each of the 36 strings.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set makes the first writer win. A thread that loses the race discards its
         * own result and returns the stored one, so every caller sees a single value per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested site type. The call site's target must have
                // exactly that type, or invokeExact in linkedString would fail.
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
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on the identity handle converts the bootstrap's result to the class in
                // arguments[2]; an Integer result for int.class, for example, is unboxed.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. The three checks below replace it for
            // an access error, a missing method or a missing field.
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
            // The cause is the reflective exception's own cause if it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
