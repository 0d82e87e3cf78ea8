/*
 * Downloads a replacement plugin jar in the background and later arranges for it to replace the
 * running jar when the JVM shuts down. installAsync fetches the configured download URL into a
 * pending file, guarded by an atomic getAndSet on the updating flag, and reports the outcome to an
 * optional listener. installPending refuses to act while that flag is set, checks the pending
 * file's hash against the configured expected hash, and registers a shutdown hook that renames the
 * file into place and deletes the old jar. The log messages, file names and command strings come
 * from decodeSite methods, which lazily link a call site through CallSiteLinkage and invoke it
 * with an index and a key. Those calls read the strings table and numeric constants, which the
 * static initializer must finish building first.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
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
 * Instances hold only the enabled switch, the plugin context and the download guard; all decoded
 * text lives in static arrays shared by every instance.
 */
public class PendingFileInstaller {

    /**
     * Lombok generates isEnabled and setEnabled for this switch. installPending reads it together
     * with the configuration's checksum-required setting: the pending file is verified and
     * scheduled only when at least one of the two is on.
     */
    @Getter
    @Setter
    private boolean enabled;
    /**
     * Supplies the data folder, plugin name, scheduler, configuration and jar location used by
     * both install paths; it is assigned once in the constructor and never replaced.
     */
    private final PluginWrapper<?> context;
    /**
     * Shared by installAsync, which sets it atomically before starting a download and writes it
     * back in the task's finally block, and installPending, which returns while it reads as set so
     * it does not hash a file the download may still be writing.
     */
    private final AtomicBoolean updating = new AtomicBoolean();

    public PendingFileInstaller(PluginWrapper<?> context) {
        // The initial switch value is a constant computed in the static initializer; the JVM
        // completes class initialization before any constructor runs, so the constant is ready
        // here.
        this.enabled = intConst4 != 0;
        this.context = context;
    }

    /**
     * Downloads the update file in the background, unless a download is already running.
     */
    public void installAsync(@Nullable Consumer<Boolean> listener) {
        // getAndSet reads the previous flag and stores the new value in one atomic step. When the
        // previous value was already set, a download is taken to be in progress, so this call only
        // notifies its listener, on the caller's own thread, and returns without scheduling
        // anything.
        if (updating.getAndSet(intConst66 != 0)) {
            if (listener != null) {
                // The listener gets a constant boolean for this early exit, not the result of any
                // download.
                listener.accept(intConst68 != 0);
            }
            return;
        }
        // The whole download runs inside the task handed to runAsync, so this method returns at
        // once; every later listener call and the flag reset happen from within that task.
        context.getLogger2().runAsync(intConst14 != 0, () -> {
            try {
                // Started before any file work, so the logged elapsed time covers deleting the old
                // file as well as the download itself.
                ElapsedTimer stopwatch = new ElapsedTimer();
                RequestBuilder rest = RequestBuilder.create();
                // Connect and read timeouts come from static constants; they bound how long a
                // stalled server can hold the background task.
                rest.setConnectTimeout(intConst37);
                rest.setReadTimeout(intConst7);
                // The download target is a file named after the plugin plus a decoded suffix,
                // inside a decoded subdirectory of the data folder. installPending builds its
                // pending path with the same shape from decodeSite1 and decodeSite2, and the two
                // must resolve to the same file for a finished download to be picked up.
                File jar = new File(context.getDataFolder() + File.separator + decodeSite27(intConst5, longConst12), context.getName2() + decodeSite28(intConst71, longConst51 ^ longConst6));
                // A file left from an earlier run is removed first; if delete returns false the
                // method warns, reports to the listener and stops instead of downloading over it.
                if (jar.exists() && !jar.delete()) {
                    ErrorLogger.warn(decodeSite29(intConst18, longConst40 ^ longConst49));
                    if (listener != null) {
                        listener.accept(intConst25 != 0);
                    }
                    return;
                }
                // The URL is read from the configuration at call time, so a reloaded configuration
                // changes where the next download comes from; the third argument is a static
                // constant passed straight to the downloader.
                FileOperation operation = rest.download(context.getPermissions().getConfiguration().getDownloadUrl(), jar, intConst38);

                // A failed operation is logged with its level and seed values between decoded text
                // pieces and the listener gets a constant boolean; the finally block still runs
                // and writes the flag back.
                if (!operation.isSuccess()) {
                    ErrorLogger.error(decodeSite30(intConst6, longConst37 ^ longConst39) + operation.getLevel() + decodeSite31(intConst34, longConst23) + operation.getSeed() + decodeSite32(intConst53 & intConst49, longConst55));
                    if (listener != null) {
                        listener.accept(intConst12 != 0);
                    }
                    return;
                }
                // Measured only after a successful download, so failures never log a duration.
                long elapsedTime = stopwatch.elapsedMillis();

                // Hashing the new file is best effort: if Digester throws, the same elapsed time
                // is logged without a checksum and the listener below is still notified.
                try {
                    ErrorLogger.info(decodeSite33(intConst50, longConst62 ^ longConst46) + elapsedTime + decodeSite34(intConst30, longConst54) + Digester.checksum.hash(jar) + decodeSite35(intConst17 & intConst65, longConst31));
                } catch (Exception ex) {
                    ErrorLogger.info(decodeSite36(intConst40, longConst3 ^ longConst9) + elapsedTime + decodeSite37(intConst22, longConst52 ^ longConst42));
                }
                // Reached after either success log line, with or without the checksum.
                if (listener != null) {
                    listener.accept(intConst60 != 0);
                }
            } catch (Exception ex) {
                // Any exception thrown anywhere in the task, including from the request builder,
                // the download or a listener call above, lands here and is logged as two error
                // lines, the second naming the plugin.
                ErrorLogger.error(decodeSite38(intConst59 & intConst46, longConst58));
                ErrorLogger.error(decodeSite39(intConst11, longConst25 ^ longConst15) + context.getName2());
                if (listener != null) {
                    listener.accept(intConst23 != 0);
                }
            } finally {
                // Runs after every return in the try block and after the catch, so the flag is
                // written back however the task ends and the next installAsync or installPending
                // call can proceed.
                updating.set(intConst13 != 0);
            }
        });
    }

    /**
     * Verifies the downloaded file and registers a shutdown hook that replaces the current jar with it.
     */
    public void installPending() {
        // A set flag means installAsync's task may still be writing the pending file, so this only
        // logs and returns; a later call is needed once the download has finished.
        if (updating.get()) {
            ErrorLogger.info(decodeSite0(intConst54, longConst17 ^ longConst35));
            return;
        }
        String pluginName = context.getName2();
        // This path must match the one installAsync downloads to; a missing file is the ordinary
        // no-update case and returns without logging.
        File pending = new File(context.getDataFolder() + File.separator + decodeSite1(intConst26, longConst10), pluginName + decodeSite2(intConst67 & intConst29, longConst56));
        if (!pending.exists()) {
            return;
        }
        CacheFileSync cacheFileSync = context.getPermissions();
        ClientInfo clientInfo = cacheFileSync.getConfiguration();
        String expectedHash = clientInfo.getExpectedHash();
        // Without an expected hash nothing can be verified, so the method stops silently.
        if (expectedHash == null) {
            return;
        }
        // Proceeds when either this installer is enabled or the configuration demands a checksum;
        // only when both are off is the skip logged.
        if (!enabled && !clientInfo.isChecksumRequired()) {
            ErrorLogger.info(decodeSite3(intConst31 & intConst39, longConst44));
            return;
        }
        String hash;
        try {
            // Digester.checksum.hash reads the pending file; any failure is logged with its
            // exception and the file is left where it is for a later attempt.
            hash = Digester.checksum.hash(pending);
        } catch (Exception ex) {
            ErrorLogger.logError(decodeSite4(intConst32, longConst26 ^ longConst48), ex);
            return;
        }
        // String.equals makes the comparison exact and case sensitive, so the configured hash must
        // use the same text form Digester returns; on a mismatch both values are logged and
        // nothing is scheduled.
        if (!hash.equals(expectedHash)) {
            ErrorLogger.info(decodeSite5(intConst33 & intConst36, longConst2) + hash + decodeSite6(intConst8, longConst38 ^ longConst4) + expectedHash + decodeSite7(intConst9, longConst61 ^ longConst8));
            return;
        }
        // Despite its name, this is the directory containing the plugin file; the renamed jar is
        // written there and old jars are cleaned there.
        File dataFolder = context.getFile().getParentFile();
        File currentJar = context.getConfig3().getJarFile();
        // When the reported jar sits in a directory whose name equals a decoded string, a file of
        // the same name in the plugin directory is tried instead; it replaces currentJar only if
        // that file exists, otherwise the reported jar is kept.
        File internalJar = currentJar.getParentFile().getName().equals(decodeSite8(intConst16 & intConst62, longConst34)) ? new File(dataFolder, currentJar.getName()) : currentJar;
        if (internalJar.exists()) {
            currentJar = internalJar;
        }
        // Runs before the target name is chosen; which files it removes is decided by
        // PluginJarCleaner.
        PluginJarCleaner.cleanPluginJars(context, dataFolder);

        String version = clientInfo.getVersionTag();
        // The target name is the plugin name, a decoded separator, the configured version tag and
        // a decoded suffix, so it changes whenever the version tag changes.
        String target = pluginName + decodeSite9(intConst1, longConst24 ^ longConst60) + version + decodeSite10(intConst19, longConst5 ^ longConst28);
        // If the running jar already carries that name, a second name pattern is used, so the
        // hook's delete of an existing target file and the rename onto it do not land on the jar
        // that is deleted afterwards as the old one.
        if (currentJar.getName().equals(target)) {
            target = pluginName + decodeSite11(intConst44, longConst32) + version + decodeSite12(intConst10, longConst11 ^ longConst33);
        }
        // A separate copy is needed because currentJar is reassigned above and a lambda may
        // capture only effectively final locals.
        File pluginFile = currentJar;

        // Resolved now, while the plugin is running, so the hook needs no configuration access at
        // shutdown.
        File targetFile = new File(dataFolder, target);
        // The system property named by decodeSite14 is read once here, lowercased with
        // Locale.ENGLISH so the match does not depend on the default locale, and tested for the
        // substring from decodeSite13; the resulting flag decides whether the hook starts an
        // external command.
        boolean flag = System.getProperty(decodeSite14(intConst41, longConst43)).toLowerCase(Locale.ENGLISH).contains(decodeSite13(intConst47, longConst30 ^ longConst14));
        // The hook body runs only during JVM shutdown, on this dedicated thread, and uses only
        // values captured above.
        Thread updateThread = new Thread(() -> {
            // The pending file may be gone by shutdown, for instance after another registered hook
            // already moved it, and then nothing is replaced.
            if (!pending.exists()) {
                return;
            }
            // An existing file at the target name is removed first and the result ignored; if it
            // could not be removed, the rename below is what reports the problem.
            if (targetFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                targetFile.delete();
            }
            // renameTo signals failure by returning false; the RuntimeException names both paths
            // and ends only the hook thread. The old jar is deleted after this check, so a failed
            // rename never leaves the plugin without a jar.
            if (!pending.renameTo(targetFile)) {
                throw new RuntimeException(decodeSite15(intConst57, longConst53) + pending + decodeSite16(intConst42, longConst29 ^ longConst50) + targetFile);
            }
            //noinspection ResultOfMethodCallIgnored
            pluginFile.delete();
            // When the flag is set, the old jar's absolute path is handed to an external command;
            // the process is started and not waited for, since the JVM is exiting.
            if (flag) {
                String prevPath = pluginFile.getAbsolutePath();
                try {
                    Runtime runtime = Runtime.getRuntime();
                    // The array length and both indexes come from static constants; two slots are
                    // filled, one with a decoded program string and the other with a decoded
                    // prefix followed by the old jar path.
                    String[] command = new String[intConst52];
                    command[intConst58] = decodeSite17(intConst43, longConst41);
                    command[intConst3] = decodeSite18(intConst20, longConst47) + prevPath;
                    // Runtime.exec with an array passes each element as a separate argument, so
                    // spaces in the jar path do not split it.
                    runtime.exec(command);
                } catch (IOException ioe) {
                    // An IOException from starting the process is rethrown with the path attached,
                    // which ends the hook thread.
                    throw new RuntimeException(decodeSite19(intConst45 & intConst48, longConst36) + prevPath, ioe);
                }
            }
        }, pluginName + decodeSite20(intConst63 & intConst55, longConst45));
        // The daemon setting comes from a constant; the JVM starts registered shutdown hooks
        // itself during shutdown, not this code.
        updateThread.setDaemon(intConst27 != 0);
        try {
            // Each call creates a new Thread, so repeated installPending calls register separate
            // hooks, each of which acts only if the pending file still exists when it runs.
            Runtime.getRuntime().addShutdownHook(updateThread);
        } catch (IllegalStateException ex) {
            // addShutdownHook throws IllegalStateException once shutdown has begun; when the
            // message equals the decoded text the registration is skipped quietly and the final
            // log line is not written, while any other message is rethrown to the caller.
            if (decodeSite21(intConst24, longConst27 ^ longConst16).equals(ex.getMessage())) {
                return;
            }
            throw ex;
        }
        // Reached only after the hook is registered; logs the current version, the resource slice,
        // the new version tag and the configuration label between decoded text pieces.
        String resourceSlice = cacheFileSync.getResourceSlice();
        ErrorLogger.info(decodeSite22(intConst70, longConst18 ^ longConst20) + context.getVersion() + decodeSite23(intConst56, longConst22 ^ longConst57) + resourceSlice + decodeSite24(intConst69, longConst59 ^ longConst1) + version + decodeSite25(intConst28, longConst19 ^ longConst13) + clientInfo.getLabel() + decodeSite26(intConst61, longConst21 ^ longConst7));
    }

    /**
     * Despite the name, this starts the background download through installAsync rather than
     * installing the pending file; with a null listener the outcome reaches only the logs.
     */
    public void installPendingQuietly() {
        installAsync(null);
    }

    /**
     * Each long constant is set once in the static initializer by bit-reversing one of three
     * literals; decodeSite calls take them, alone or XORed in pairs, as their long argument.
     */
    private static final long longConst1;

    private static final long longConst2;

    private static final long longConst3;

    /**
     * Each int constant is set once in the static initializer by Integer.reverse or a rotation
     * expression; the code uses them as call indexes, array sizes and indexes, timeouts and
     * switches compared with zero, sometimes ANDed in pairs first.
     */
    private static final int intConst1;

    /**
     * Length of the strings array.
     */
    private static final int intConst2;

    /**
     * Index of the command slot that receives the decoded prefix and the old jar path.
     */
    private static final int intConst3;

    /**
     * Read by the constructor as the initial enabled value.
     */
    private static final int intConst4;

    private static final long longConst4;

    private static final int intConst5;

    private static final int intConst6;

    /**
     * Read timeout given to the request builder.
     */
    private static final int intConst7;

    private static final int intConst8;

    private static final int intConst9;

    private static final long longConst5;

    private static final int intConst10;

    private static final long longConst6;

    private static final int intConst11;

    private static final int intConst12;

    private static final long longConst7;

    /**
     * Value the finally block in installAsync writes back into the updating flag.
     */
    private static final int intConst13;

    private static final long longConst8;

    /**
     * First argument to runAsync for the download task.
     */
    private static final int intConst14;

    private static final long longConst9;

    private static final long longConst10;

    private static final int intConst16;

    private static final long longConst11;

    private static final long longConst12;

    private static final long longConst13;

    private static final int intConst17;

    private static final int intConst18;

    private static final int intConst19;

    private static final int intConst20;

    /**
     * Length of the decryptedStrings cache.
     */
    private static final int intConst21;

    private static final long longConst14;

    private static final long longConst15;

    private static final long longConst16;

    private static final int intConst22;

    private static final int intConst23;

    private static final long longConst17;

    private static final long longConst18;

    private static final long longConst19;

    private static final int intConst24;

    private static final long longConst20;

    private static final int intConst25;

    private static final int intConst26;

    /**
     * Daemon setting applied to the shutdown hook thread.
     */
    private static final int intConst27;

    /**
     * Unlike the other longs this is a plain literal; the static initializer XORs it with the same
     * 64-bit mask that a applies and turns the result into an eight-byte DES key.
     */
    private static final long keySeed;

    private static final long longConst21;

    private static final int intConst28;

    private static final int intConst29;

    private static final int intConst30;

    private static final long longConst22;

    private static final long longConst23;

    private static final int intConst31;

    /**
     * Holds one Base64 text per index, filled in the static initializer; a decrypts the entry at
     * its index on first use.
     */
    private static final String[] strings;

    private static final long longConst24;

    private static final int intConst32;

    private static final long longConst25;

    private static final long longConst26;

    private static final int intConst33;

    private static final int intConst34;

    private static final long longConst27;

    private static final long longConst28;

    private static final int intConst36;

    private static final long longConst29;

    /**
     * Connect timeout given to the request builder.
     */
    private static final int intConst37;

    /**
     * Third argument passed to the downloader along with the URL and target file.
     */
    private static final int intConst38;

    private static final long longConst30;

    private static final long longConst31;

    private static final long longConst32;

    private static final int intConst39;

    private static final int intConst40;

    private static final long longConst33;

    private static final int intConst41;

    private static final long longConst34;

    private static final long longConst35;

    private static final long longConst36;

    private static final int intConst42;

    private static final int intConst43;

    private static final int intConst44;

    private static final int intConst45;

    private static final int intConst46;

    private static final long longConst37;

    private static final int intConst47;

    private static final int intConst48;

    private static final long longConst38;

    private static final long longConst39;

    private static final long longConst40;

    private static final long longConst41;

    private static final long longConst42;

    private static final int intConst49;

    private static final int intConst50;

    private static final long longConst43;

    private static final long longConst44;

    private static final long longConst45;

    private static final long longConst46;

    /**
     * Length of the command array built in the shutdown hook.
     */
    private static final int intConst52;

    private static final long longConst47;

    private static final int intConst53;

    private static final long longConst48;

    private static final int intConst54;

    private static final long longConst49;

    private static final int intConst55;

    private static final long longConst50;

    private static final int intConst56;

    private static final int intConst57;

    /**
     * Index of the command slot that receives the decoded program string.
     */
    private static final int intConst58;

    private static final int intConst59;

    private static final long longConst51;

    private static final int intConst60;

    private static final int intConst61;

    private static final long longConst52;

    private static final long longConst53;

    private static final long longConst54;

    private static final int intConst62;

    private static final long longConst55;

    /**
     * Cache parallel to strings: a null entry means not yet decrypted, and once a stores a result
     * later calls return it without touching the cipher.
     */
    private static final String[] decryptedStrings;

    private static final int intConst63;

    private static final long longConst56;

    private static final int intConst65;

    private static final long longConst57;

    /**
     * Value installAsync stores into the updating flag with getAndSet.
     */
    private static final int intConst66;

    private static final int intConst67;

    private static final long longConst58;

    private static final int intConst68;

    private static final long longConst59;

    private static final int intConst69;

    private static final long longConst60;

    private static final int intConst70;

    private static final int intConst71;

    private static final long longConst61;

    private static final long longConst62;

    /**
     * Decrypts the string at the given index once and caches it; call sites are linked to this method by name.
     */
    private static String a(int index, long fixedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument is XORed with two fixed constants to form the key material; this runs
        // on every call, even when the cached string is returned.
        long key = fixedKey ^ 0x52L ^ 0x46592d8eb71cd19aL;
        // Two threads arriving together may both decrypt the same index; with the same index and
        // key the result is the same, so either write leaves an equal string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            // The cipher and key factory are created per decryption; if either lookup fails, the
            // error is replaced by a RuntimeException with a decoded message and the original
            // cause is dropped.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderC3.decipher("", (byte) 75, 66));
            }
            // Splits the 64-bit key into eight bytes, most significant first: byte i is (key <<
            // 8i) >>> 56. For example 0x0102030405060708 gives 01, 02, 03, 04, 05, 06, 07, 08; the
            // left shift drops the higher bytes and the unsigned right shift leaves byte i alone.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            // generateSecret may throw InvalidKeySpecException, which this method declares rather
            // than catches, so callers see it unchanged.
            javax.crypto.SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            // Decrypt mode with a fixed eight-byte IV created here, so every index decrypted under
            // a given key uses the same IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; a malformed entry
            // makes doFinal throw BadPaddingException or IllegalBlockSizeException, leaving the
            // cache entry null so the next call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        // Returns the cached value whether it was just computed or stored by an earlier call.
        return decryptedStrings[index];
    }

    /**
     * Has the (Lookup, String, MethodType) to Object shape that bootstrapType describes. It looks
     * up a static method of this class by a one-byte name and a descriptor decoded at runtime with
     * this class's loader, adapts it with asType to the requested type and wraps it in a
     * MutableCallSite; any failure becomes a RuntimeException carrying the site name, the type and
     * the cause.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PendingFileInstaller.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC4.decipher("", (byte) 61, 66), PendingFileInstaller.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderE.reveal("", (byte) 61, 69) + name + StringDecoderB2.reveal("", (byte) 61, 69) + type.toString(), ex);
        }
    }

    static {
        // Long.reverse mirrors the 64 bits, moving bit 0 to bit 63 and so on; for example
        // Long.reverse(1L) is Long.MIN_VALUE.
        longConst1 = Long.reverse(5332261958806667264L);
        longConst2 = Long.reverse(-1232403690262521841L);
        longConst3 = Long.reverse(-6564665649069189105L);
        // x >>> n | x << -n rotates x right by n: Java takes int shift counts modulo 32, so -n
        // acts as 32 - n, and & ~0 keeps every bit. For example 0x10 >>> 4 | 0x10 << -4 is 1.
        intConst1 = (9 >>> 0 | 9 << -0) & ~0;
        // Integer.reverse mirrors the 32 bits; for example Integer.reverse(2) is 0x40000000.
        intConst2 = Integer.reverse(335544320);
        intConst3 = Integer.reverse(Integer.MIN_VALUE);
        intConst4 = (16384 >>> 14 | 16384 << -14) & ~0;
        longConst4 = Long.reverse(5332261958806667264L);
        // ~n + 1 is the two's complement negation of n, so this is the same right rotation; counts
        // above 31, as here, are reduced modulo 32 first.
        intConst5 = (1610612739 >>> 221 | 1610612739 << ~221 + 1) & ~0;
        intConst6 = Integer.reverse(2013265920);
        intConst7 = Integer.reverse(212729856);
        intConst8 = Integer.reverse(1610612736);
        intConst9 = (1879048192 >>> 188 | 1879048192 << ~188 + 1) & ~0;
        longConst5 = Long.reverse(-6564665649069189105L);
        intConst10 = Integer.reverse(805306368);
        longConst6 = Long.reverse(5332261958806667264L);
        // The same rotation without the trailing mask; & ~0 never clears a bit, so leaving it out
        // gives the same value.
        intConst11 = 81788928 >>> 117 | 81788928 << ~117 + 1;
        intConst12 = Integer.reverse(0);
        longConst7 = Long.reverse(5332261958806667264L);
        intConst13 = Integer.reverse(0);
        longConst8 = Long.reverse(5332261958806667264L);
        intConst14 = Integer.reverse(Integer.MIN_VALUE);
        longConst9 = Long.reverse(5332261958806667264L);
        longConst10 = Long.reverse(-1232403690262521841L);
        intConst16 = 2097152 >>> 82 | 2097152 << -82;
        longConst11 = Long.reverse(-6564665649069189105L);
        longConst12 = Long.reverse(-1232403690262521841L);
        longConst13 = Long.reverse(5332261958806667264L);
        intConst17 = Integer.reverse(-1006632960);
        intConst18 = Integer.reverse(-1207959552);
        intConst19 = Integer.reverse(1342177280);
        intConst20 = 52428800 >>> 213 | 52428800 << ~213 + 1;
        intConst21 = Integer.reverse(335544320);
        longConst14 = Long.reverse(5332261958806667264L);
        longConst15 = Long.reverse(5332261958806667264L);
        longConst16 = Long.reverse(5332261958806667264L);
        intConst22 = Integer.reverse(-1543503872);
        intConst23 = Integer.reverse(0);
        longConst17 = Long.reverse(-6564665649069189105L);
        longConst18 = Long.reverse(-6564665649069189105L);
        longConst19 = Long.reverse(-6564665649069189105L);
        intConst24 = Integer.reverse(134217728);
        longConst20 = Long.reverse(5332261958806667264L);
        intConst25 = Integer.reverse(0);
        intConst26 = Integer.reverse(Integer.MIN_VALUE);
        intConst27 = Integer.reverse(Integer.MIN_VALUE);
        keySeed = -1145708218786666715L;
        longConst21 = Long.reverse(-6564665649069189105L);
        intConst28 = 655360 >>> 15 | 655360 << ~15 + 1;
        intConst29 = Integer.reverse(-1);
        intConst30 = (557056 >>> 78 | 557056 << ~78 + 1) & ~0;
        longConst22 = Long.reverse(-6564665649069189105L);
        longConst23 = Long.reverse(-1232403690262521841L);
        intConst31 = (768 >>> 8 | 768 << ~8 + 1) & ~0;
        // Allocated before the loop that fills it; its length uses the same Integer.reverse
        // expression as decryptedStrings, so every index a reads exists in both arrays.
        strings = new String[intConst2];
        longConst24 = Long.reverse(-6564665649069189105L);
        intConst32 = Integer.reverse(536870912);
        longConst25 = Long.reverse(-6564665649069189105L);
        longConst26 = Long.reverse(-6564665649069189105L);
        intConst33 = 40 >>> 195 | 40 << ~195 + 1;
        intConst34 = Integer.reverse(-134217728);
        longConst27 = Long.reverse(-6564665649069189105L);
        longConst28 = Long.reverse(5332261958806667264L);
        intConst36 = Integer.reverse(-1);
        longConst29 = Long.reverse(-6564665649069189105L);
        intConst37 = Integer.reverse(850919424);
        intConst38 = 32 >>> 58 | 32 << -58;
        longConst30 = Long.reverse(-6564665649069189105L);
        longConst31 = Long.reverse(-1232403690262521841L);
        longConst32 = Long.reverse(-1232403690262521841L);
        intConst39 = (-1 >>> 248 | -1 << -248) & ~0;
        intConst40 = 9 >>> 62 | 9 << -62;
        longConst33 = Long.reverse(5332261958806667264L);
        intConst41 = Integer.reverse(-1342177280);
        longConst34 = Long.reverse(-1232403690262521841L);
        longConst35 = Long.reverse(5332261958806667264L);
        longConst36 = Long.reverse(-1232403690262521841L);
        intConst42 = Integer.reverse(-402653184);
        intConst43 = 1572864 >>> 144 | 1572864 << -144;
        intConst44 = Integer.reverse(-805306368);
        intConst45 = Integer.reverse(1476395008);
        intConst46 = -1 >>> 66 | -1 << -66;
        longConst37 = Long.reverse(-6564665649069189105L);
        intConst47 = Integer.reverse(1879048192);
        intConst48 = Integer.reverse(-1);
        longConst38 = Long.reverse(-6564665649069189105L);
        longConst39 = Long.reverse(5332261958806667264L);
        longConst40 = Long.reverse(-6564665649069189105L);
        longConst41 = Long.reverse(-1232403690262521841L);
        longConst42 = Long.reverse(5332261958806667264L);
        // Created empty, so every entry starts null and a decrypts each on first request.
        decryptedStrings = new String[intConst21];
        intConst49 = -1 >>> 217 | -1 << ~217 + 1;
        intConst50 = (1056 >>> 229 | 1056 << -229) & ~0;
        longConst43 = Long.reverse(-1232403690262521841L);
        longConst44 = Long.reverse(-1232403690262521841L);
        longConst45 = Long.reverse(-1232403690262521841L);
        longConst46 = Long.reverse(5332261958806667264L);
        intConst52 = (1048576 >>> 211 | 1048576 << ~211 + 1) & ~0;
        longConst47 = Long.reverse(-1232403690262521841L);
        intConst53 = 1048576 >>> 175 | 1048576 << -175;
        longConst48 = Long.reverse(5332261958806667264L);
        intConst54 = Integer.reverse(0);
        longConst49 = Long.reverse(5332261958806667264L);
        intConst55 = (-1 >>> 194 | -1 << ~194 + 1) & ~0;
        longConst50 = Long.reverse(5332261958806667264L);
        intConst56 = 73728 >>> 108 | 73728 << ~108 + 1;
        intConst57 = Integer.reverse(1744830464);
        intConst58 = Integer.reverse(0);
        intConst59 = (-2147483639 >>> 126 | -2147483639 << -126) & ~0;
        longConst51 = Long.reverse(-6564665649069189105L);
        intConst60 = 16 >>> 100 | 16 << ~100 + 1;
        intConst61 = Integer.reverse(-1476395008);
        longConst52 = Long.reverse(-6564665649069189105L);
        longConst53 = Long.reverse(-1232403690262521841L);
        longConst54 = Long.reverse(-1232403690262521841L);
        intConst62 = Integer.reverse(-1);
        longConst55 = Long.reverse(-1232403690262521841L);
        intConst63 = Integer.reverse(-268435456);
        longConst56 = Long.reverse(-1232403690262521841L);
        intConst65 = (-1 >>> 128 | -1 << ~128 + 1) & ~0;
        longConst57 = Long.reverse(5332261958806667264L);
        intConst66 = Integer.reverse(Integer.MIN_VALUE);
        intConst67 = Integer.reverse(1073741824);
        longConst58 = Long.reverse(-1232403690262521841L);
        intConst68 = 8388608 >>> 119 | 8388608 << -119;
        longConst59 = Long.reverse(-6564665649069189105L);
        intConst69 = 1216 >>> 198 | 1216 << ~198 + 1;
        longConst60 = Long.reverse(5332261958806667264L);
        intConst70 = (272 >>> 36 | 272 << -36) & ~0;
        intConst71 = Integer.reverse(939524096);
        longConst61 = Long.reverse(-6564665649069189105L);
        longConst62 = Long.reverse(-6564665649069189105L);
        // Everything from here to the end of the block runs under one catch for Throwable.
        try {
            javax.crypto.SecretKey secretKey;
            // keySeed is XORed with the mask a also uses, and the result is split into key bytes
            // below in the same most-significant-first order.
            long val = keySeed ^ 0x46592d8eb71cd19aL;
            Cipher cipher;
            SecretKeyFactory factory;
            // The cipher is set up in decrypt mode here in the same steps a takes per call.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (val >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (val << (8 * i) >>> 56);
            }
            secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The loop runs once with i equal to 0, so the case 0 branch is the one that fills
            // strings[0] through strings[39] from the loader classes.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        strings[0] = StringDecoderB4.descramble("", (byte) 62, 67);
                        strings[1] = StringDecoderB.reveal("", (byte) 62, 69);
                        strings[2] = DescriptorDecoder2.reveal("", (byte) 62, 69);
                        strings[3] = StringDecoderG.descramble("", (byte) 62, 67);
                        strings[4] = StringDecoderA5.descramble("", (byte) 62, 67);
                        strings[5] = StringDecoderI.descramble("", (byte) 62, 67);
                        strings[6] = StringDecoderB3.unmask("", (byte) 62, 68);
                        strings[7] = StringDecoderI.decipher("", (byte) 62, 66);
                        strings[8] = StringDecoderI.reveal("", (byte) 62, 69);
                        strings[9] = StringDecoderD3.unmask("", (byte) 62, 68);
                        strings[10] = StringDecoderF.decipher("", (byte) 62, 66);
                        strings[11] = DescriptorDecoder2.reveal("", (byte) 62, 69);
                        strings[12] = StringDecoderG.recover("", (byte) 62, 70);
                        strings[13] = StringDecoderF.decode("", (byte) 62, 65);
                        strings[14] = StringDecoderC3.unmask("", (byte) 62, 68);
                        strings[15] = ErrorMessageDecoder.reveal("", (byte) 62, 69);
                        strings[16] = StringDecoderE2.reveal("", (byte) 62, 69);
                        strings[17] = StringDecoderB2.unmask("", (byte) 62, 68);
                        strings[18] = DescriptorDecoder.descramble("", (byte) 62, 67);
                        strings[19] = StringDecoderH.recover("", (byte) 62, 70);
                        strings[20] = StringDecoderH.decipher("", (byte) 62, 66);
                        strings[21] = DescriptorDecoder2.reveal("", (byte) 62, 69);
                        strings[22] = StringDecoderG.recover("", (byte) 62, 70);
                        strings[23] = StringDecoderB.decode("", (byte) 62, 65);
                        strings[24] = StringDecoderB4.recover("", (byte) 62, 70);
                        strings[25] = StringDecoderB3.recover("", (byte) 62, 70);
                        strings[26] = StringDecoderD2.descramble("", (byte) 62, 67);
                        strings[27] = StringDecoderG.reveal("", (byte) 62, 69);
                        strings[28] = Cipher17.descramble("", (byte) 62, 67);
                        strings[29] = StringDecoderB.reveal("", (byte) 62, 69);
                        strings[30] = DescriptorDecoder2.recover("", (byte) 62, 70);
                        strings[31] = StringDecoderC4.reveal("", (byte) 62, 69);
                        strings[32] = StringDecoderI.unmask("", (byte) 62, 68);
                        strings[33] = StringDecoderC.decode("", (byte) 62, 65);
                        strings[34] = StringDecoderA2.descramble("", (byte) 62, 67);
                        strings[35] = DescriptorDecoder2.decipher("", (byte) 62, 66);
                        strings[36] = StringDecoderD2.descramble("", (byte) 62, 67);
                        strings[37] = StringDecoderN.reveal("", (byte) 62, 69);
                        strings[38] = StringDecoderA4.reveal("", (byte) 62, 69);
                        strings[39] = StringDecoderF2.descramble("", (byte) 62, 67);
                        break;
                    case 1:
                        strings[0] = StringDecoderC4.reveal("", (byte) 62, 69);
                        strings[1] = StringDecoderE.decode("", (byte) 62, 65);
                        strings[2] = StringDecoderA3.unmask("", (byte) 62, 68);
                        strings[3] = StringDecoderC3.decode("", (byte) 62, 65);
                        strings[4] = StringDecoderI.decode("", (byte) 62, 65);
                        strings[5] = Cipher17.decode("", (byte) 62, 65);
                        strings[6] = StringDecoderD3.unmask("", (byte) 62, 68);
                        strings[7] = StringDecoderA2.decode("", (byte) 62, 65);
                        strings[8] = StringDecoder2.unmask("", (byte) 62, 68);
                        strings[9] = StringDecoderB5.descramble("", (byte) 62, 67);
                        strings[10] = StringDecoderA5.unmask("", (byte) 62, 68);
                        strings[11] = StringDecoderH2.recover("", (byte) 62, 70);
                        strings[12] = StringDecoderB4.recover("", (byte) 62, 70);
                        strings[13] = DescriptorDecoder.unmask("", (byte) 62, 68);
                        strings[14] = Cipher17.recover("", (byte) 62, 70);
                        strings[15] = StringDecoderN.decode("", (byte) 62, 65);
                        strings[16] = StringDecoderH.decipher("", (byte) 62, 66);
                        strings[17] = StringDecoderB4.decode("", (byte) 62, 65);
                        strings[18] = StringDecoderB2.descramble("", (byte) 62, 67);
                        strings[19] = StringDecoderB5.recover("", (byte) 62, 70);
                        strings[20] = StringDecoderB2.decode("", (byte) 62, 65);
                        strings[21] = StringDecoderG.recover("", (byte) 62, 70);
                        strings[22] = Cipher17.decode("", (byte) 62, 65);
                        strings[23] = StringDecoderE.decode("", (byte) 62, 65);
                        strings[24] = StringDecoderH2.recover("", (byte) 62, 70);
                        strings[25] = StringDecoderA3.recover("", (byte) 62, 70);
                        strings[26] = Cipher17.recover("", (byte) 62, 70);
                        strings[27] = StringDecoderD2.recover("", (byte) 62, 70);
                        strings[28] = StringDecoderC4.reveal("", (byte) 62, 69);
                        strings[29] = StringDecoderI.descramble("", (byte) 62, 67);
                        strings[30] = StringDecoderH.descramble("", (byte) 62, 67);
                        strings[31] = StringDecoder2.unmask("", (byte) 62, 68);
                        strings[32] = ErrorMessageDecoder.decode("", (byte) 62, 65);
                        strings[33] = StringDecoderB4.decode("", (byte) 62, 65);
                        strings[34] = StringDecoderC3.descramble("", (byte) 62, 67);
                        strings[35] = StringDecoderG.decipher("", (byte) 62, 66);
                        strings[36] = StringDecoderF.unmask("", (byte) 62, 68);
                        strings[37] = StringDecoderB3.recover("", (byte) 62, 70);
                        strings[38] = StringDecoderN.unmask("", (byte) 62, 68);
                        strings[39] = StringDecoderD3.recover("", (byte) 62, 70);
                        break;
                    case 2:
                        strings[0] = StringDecoder2.recover("", (byte) 62, 70);
                        break;
                    case 4:
                        strings[0] = StringDecoderE2.descramble("", (byte) 62, 67);
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any failure while building the constants or filling strings escapes the initializer
            // through rethrow; the JVM then reports a class initialization error and the class
            // cannot be used.
            throw rethrow(ex);
        }
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
     * pass through unchanged. The RuntimeException return type only lets callers write throw
     * rethrow(ex) so the compiler treats the path as ending; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Slot 0. Looks up its cached linkage and, if absent, links it by running the shared bootstrap
     * handle with a fresh lookup and the (int, long) to String type, caching the call site or the
     * LinkageError. It then invokes the site's current target with its two arguments. Supplies the
     * message installPending logs while a download is in progress.
     */
    private static String decodeSite0(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(0);
        // A null slot means no thread has linked this site yet; several may link at once, but keep
        // stores only the first result and hands that one back to each.
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // The String cast and the argument types must equal the target type or invokeExact
            // throws WrongMethodTypeException; CallSiteLinkage.site already checked that type, and
            // anything the target throws is passed on unchanged by pass.
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Caches in slot 1 the handle for this class's static bootstrap method of the bootstrapType
     * shape, shared by every decodeSite; a lookup failure is turned into the matching LinkageError
     * by failure and stored, so every later call throws that same error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinkage l = CallSiteLinkage.cells.get(1);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PendingFileInstaller.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                l = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get returns the stored handle or throws the stored error.
        return (java.lang.invoke.MethodHandle) l.get();
    }

    /**
     * Builds the (Lookup, String, MethodType) to Object type that bootstrapHandle searches for and
     * that bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * The (int, long) to String type each decodeSite requests and that CallSiteLinkage.site checks
     * the returned target against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] p = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Slot 2, linked and invoked like decodeSite0; gives the subdirectory of installPending's
     * pending file path.
     */
    private static String decodeSite1(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(2);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 3, linked and invoked like decodeSite0; gives the suffix appended to the plugin name
     * for the pending file.
     */
    private static String decodeSite2(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(3);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 4, linked and invoked like decodeSite0; gives the message logged when neither the
     * switch nor the checksum setting is on.
     */
    private static String decodeSite3(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(4);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 5, linked and invoked like decodeSite0; gives the message logged with the exception
     * when hashing the pending file fails.
     */
    private static String decodeSite4(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(5);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 6, linked and invoked like decodeSite0; gives the text before the computed hash in the
     * mismatch message.
     */
    private static String decodeSite5(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(6);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 7, linked and invoked like decodeSite0; gives the text between the computed and
     * expected hash in the mismatch message.
     */
    private static String decodeSite6(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(7);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 8, linked and invoked like decodeSite0; gives the text after the expected hash in the
     * mismatch message.
     */
    private static String decodeSite7(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(8);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 9, linked and invoked like decodeSite0; gives the directory name compared with the
     * running jar's parent directory.
     */
    private static String decodeSite8(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(9);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 10, linked and invoked like decodeSite0; gives the separator between plugin name and
     * version in the first target name.
     */
    private static String decodeSite9(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(10);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 11, linked and invoked like decodeSite0; gives the suffix after the version in the
     * first target name.
     */
    private static String decodeSite10(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(11);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 12, linked and invoked like decodeSite0; gives the separator used in the second target
     * name.
     */
    private static String decodeSite11(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(12);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 13, linked and invoked like decodeSite0; gives the suffix used in the second target
     * name.
     */
    private static String decodeSite12(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(13);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 14, linked and invoked like decodeSite0; gives the substring searched for in the
     * lowercased property value.
     */
    private static String decodeSite13(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(14);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 15, linked and invoked like decodeSite0; gives the name of the system property read for
     * the command flag.
     */
    private static String decodeSite14(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(15);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 16, linked and invoked like decodeSite0; gives the text before the pending path in the
     * rename failure message.
     */
    private static String decodeSite15(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(16);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 17, linked and invoked like decodeSite0; gives the text before the target path in the
     * rename failure message.
     */
    private static String decodeSite16(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(17);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 18, linked and invoked like decodeSite0; gives the program string placed in the command
     * array.
     */
    private static String decodeSite17(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(18);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 19, linked and invoked like decodeSite0; gives the prefix joined to the old jar path in
     * the command array.
     */
    private static String decodeSite18(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(19);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 20, linked and invoked like decodeSite0; gives the message for a failure to start the
     * external command.
     */
    private static String decodeSite19(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(20);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 21, linked and invoked like decodeSite0; gives the suffix of the hook thread name.
     */
    private static String decodeSite20(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(21);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 22, linked and invoked like decodeSite0; gives the IllegalStateException message that
     * makes registration fail quietly.
     */
    private static String decodeSite21(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(22);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 23, linked and invoked like decodeSite0; gives the text before the current version in
     * the scheduled-update log line.
     */
    private static String decodeSite22(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(23);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 24, linked and invoked like decodeSite0; gives the text before the resource slice in
     * that log line.
     */
    private static String decodeSite23(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(24);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 25, linked and invoked like decodeSite0; gives the text before the new version tag in
     * that log line.
     */
    private static String decodeSite24(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(25);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 26, linked and invoked like decodeSite0; gives the text before the configuration label
     * in that log line.
     */
    private static String decodeSite25(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(26);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 27, linked and invoked like decodeSite0; gives the closing text of that log line.
     */
    private static String decodeSite26(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(27);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 28, linked and invoked like decodeSite0; gives the subdirectory of installAsync's
     * download path.
     */
    private static String decodeSite27(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(28);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 29, linked and invoked like decodeSite0; gives the suffix appended to the plugin name
     * for the downloaded file.
     */
    private static String decodeSite28(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(29);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 30, linked and invoked like decodeSite0; gives the warning logged when the old download
     * cannot be deleted.
     */
    private static String decodeSite29(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(30);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 31, linked and invoked like decodeSite0; gives the text before the level in the
     * download failure message.
     */
    private static String decodeSite30(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(31);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 32, linked and invoked like decodeSite0; gives the text between level and seed in that
     * message.
     */
    private static String decodeSite31(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(32);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 33, linked and invoked like decodeSite0; gives the text after the seed in that message.
     */
    private static String decodeSite32(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(33);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 34, linked and invoked like decodeSite0; gives the text before the elapsed time in the
     * success message with a checksum.
     */
    private static String decodeSite33(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(34);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 35, linked and invoked like decodeSite0; gives the text between elapsed time and
     * checksum in that message.
     */
    private static String decodeSite34(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(35);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 36, linked and invoked like decodeSite0; gives the text after the checksum in that
     * message.
     */
    private static String decodeSite35(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(36);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 37, linked and invoked like decodeSite0; gives the text before the elapsed time in the
     * success message without a checksum.
     */
    private static String decodeSite36(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(37);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 38, linked and invoked like decodeSite0; gives the text after the elapsed time in that
     * message.
     */
    private static String decodeSite37(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(38);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 39, linked and invoked like decodeSite0; gives the first error line logged when the
     * download task throws.
     */
    private static String decodeSite38(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(39);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Slot 40, linked and invoked like decodeSite0; gives the second error line, which is followed
     * by the plugin name.
     */
    private static String decodeSite39(int k0, long k1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(40);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                l = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(k0, k1);
        } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    /**
     * Caches one linking result per slot, either a value or the LinkageError that linking raised,
     * so each slot settles on one result and a failure is replayed rather than retried.
     */
    private static final class CallSiteLinkage {
        /**
         * 41 slots: slot 1 for the bootstrap handle and slots 0 and 2 to 40 for decodeSite0 to
         * decodeSite39; a new call site needs an unused slot and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(41);
        /**
         * Callers pass null for whichever of value and error they do not have.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only if the slot is still empty; the returned cell
         * is whatever the slot holds afterwards, so a thread that lost the race uses the winner's
         * result and its own is discarded.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * Throws the stored error on every call when linking failed, otherwise returns the value,
         * a CallSite or a MethodHandle depending on the slot.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The same unchecked rethrow as rethrow: it never returns, and its return type lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Invokes a bootstrap handle with the lookup, name and type, then checks what an
         * invokedynamic bootstrap must satisfy: the result must be a CallSite whose target type
         * equals the requested type in a[2]. Errors propagate unchanged, and any other throwable,
         * including the ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle b, Object... a) {
            try {
                Object r = b.invokeWithArguments(a);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle b, Object... a) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError a linker would throw. A
         * LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and any other type becomes
         * IncompatibleClassChangeError. The new error's cause is the original cause when there is
         * one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) e = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage());
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }
    }

}
