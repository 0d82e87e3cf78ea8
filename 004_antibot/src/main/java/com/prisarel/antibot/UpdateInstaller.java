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

public class UpdateInstaller {

    private static int scheduledSuffixIndexMask;
    private static long targetSeparatorKey;
    private static long targetSuffixKey;
    private static long downloadedNoDigestSuffixKeyMask;
    private static int downloadedIndex;
    private static long shutdownMessageKey;
    private static long scheduledNameKeyMask;
    private static int nestedFolderIndex;
    private static long downloadSuffixKey;
    private static int downloadedDigestIndex;
    private static int busyIndex;
    private static int mismatchSeparatorIndex;
    private static long disabledKey;
    private static long pendingFolderKeyMask;
    private static int mismatchIndex;
    private static long updateFolderKey;
    @Getter
    @Setter
    private boolean enabled;
    private static int deleteFailedRunningFlag;
    private static int daemonFlag;
    private static long stringKeySeed;
    private static int altTargetSuffixIndex;
    private static long mismatchKey;
    private static int shutdownMessageIndexMask;
    private static int downloadFailedSuffixIndexMask;
    private static long osPropertyKeyMask;
    private static int downloadFailedResultFlag;
    private static int enabledDefaultFlag;
    private static int deleteFailedResultFlag;
    private static int encryptedCount;
    private static long downloadedNoDigestSuffixKey;
    private static long scheduledSuffixKey;
    private static int downloadErrorNameIndex;
    private static long osFragmentKey;
    private static int successRunningFlag;
    private static int scheduledNameIndex;
    private static int commandNameIndex;
    private static int startRunningFlag = 262144 >>> 50 | 262144 << -50;
    private static int renameFailedIndex;
    private static long deleteFailedKey;
    private static long downloadedDigestKey;
    private static long downloadedNoDigestKey;
    private static int commandNameSlot;
    private static int throwableRunningFlag;
    private static int digestErrorIndex;
    private static int targetSuffixIndexMask;
    private static int commandFailedIndexMask;
    private static String[] encryptedStrings;
    private static long commandNameKeyMask;
    private static int errorResultFlag;
    private static int busyIndexMask;
    private static int targetSeparatorIndex;
    private static int updateFolderIndex;
    private static long scheduledEngineKey;
    private static int deleteFailedIndex;
    private static int downloadedSuffixIndex;
    private static long pendingSuffixKey;
    private static int scheduledEngineIndex;
    private static int decryptedCount;
    private static long scheduledKey;
    private static int shutdownMessageIndex;
    private static long renameFailedKey;
    private static int downloadFailedSeparatorIndex;
    private static int downloadFailedIndex;
    private static int busyResultFlag = Integer.reverse(Integer.MIN_VALUE);
    private static long downloadErrorKey;
    private static long nestedFolderKey;
    private static int asyncFlag = 512 >>> 41 | 512 << ~41 + 1;
    private static int connectTimeout;
    private static long busyKey;
    private static long nestedFolderKeyMask;
    private static long mismatchKeyMask;
    private static int downloadedNoDigestSuffixIndex;
    private static int renameFailedSeparatorIndex;
    private final BotPlugin<?> host;
    private static int osPropertyIndex;
    private static long downloadFailedSuffixKey;
    private static long downloadFailedKey;
    private static int commandArgumentSlot;
    private static int errorRunningFlag;
    private static int pendingSuffixIndex;
    private static long scheduledNameKey;
    private static long targetSeparatorKeyMask;
    private static int hookThreadIndex;
    private static long commandArgumentKey;
    private static long commandFailedKey;
    private static long osPropertyKey;
    private static int scheduledIndex;
    private static long deleteFailedKeyMask;
    private static int disabledIndex;
    private static long downloadedSuffixKey;
    private static long renameFailedKeyMask;
    private static int pendingFolderIndex;
    private static long downloadedKeyMask;
    private static int scheduledSaltIndex;
    private static long updateFolderKeyMask;
    private static int readTimeout;
    private static long pendingSuffixKeyMask;
    private static long scheduledSaltKey;
    private static long mismatchSeparatorKey;
    private static int scheduledSuffixIndex;
    private static int commandFailedIndex;
    private static int mismatchSuffixIndex;
    private static long mismatchSuffixKey;
    private static long hookThreadKey;
    private static int mismatchSeparatorIndexMask;
    private static int altTargetSeparatorIndexMask;
    private static int commandArgumentIndex;
    private static String[] decryptedStrings;
    private static int targetSuffixIndex;
    private static int disabledIndexMask;
    private static long digestErrorKey;
    private static int downloadedDigestIndexMask;
    private static long renameFailedSeparatorKeyMask;
    private static int commandLength;
    private static long commandArgumentKeyMask;
    private static int scheduledSaltIndexMask;
    private static int digestErrorIndexMask;
    private static int altTargetSeparatorIndex;
    private static long pendingFolderKey;
    private static int downloadOption;
    private static int downloadErrorIndex;
    private static long altTargetSeparatorKey;
    private static int downloadFailedSuffixIndex;
    private final AtomicBoolean running = new AtomicBoolean();
    private static int downloadErrorIndexMask;
    private static int downloadFailedRunningFlag;
    private static int successResultFlag;
    private static long downloadedKey;
    private static long altTargetSuffixKey;
    private static long downloadedNoDigestKeyMask;
    private static long downloadErrorNameKey;
    private static long commandNameKey;
    private static long hookThreadKeyMask;
    private static long renameFailedSeparatorKey;
    private static int downloadedNoDigestIndex;
    private static int downloadSuffixIndex;
    private static int osFragmentIndex;
    private static long downloadFailedSeparatorKey;

    static {
        busyIndex = Integer.reverse(0);
        busyIndexMask = Integer.reverse(-1);
        busyKey = Long.reverse(3024503036564313217L);
        pendingFolderIndex = Integer.reverse(Integer.MIN_VALUE);
        pendingFolderKey = Long.reverse(3168618224640169089L);
        pendingFolderKeyMask = Long.reverse(144115188075855872L);
        pendingSuffixIndex = (2048 >>> 234 | 2048 << ~234 + 1) & ~0;
        pendingSuffixKey = Long.reverse(3168618224640169089L);
        pendingSuffixKeyMask = Long.reverse(144115188075855872L);
        disabledIndex = Integer.reverse(-1073741824);
        disabledIndexMask = -1 >>> 99 | -1 << -99;
        disabledKey = Long.reverse(3024503036564313217L);
        digestErrorIndex = (8388608 >>> 85 | 8388608 << -85) & ~0;
        digestErrorIndexMask = Integer.reverse(-1);
        digestErrorKey = Long.reverse(3024503036564313217L);
        mismatchIndex = 640 >>> 39 | 640 << ~39 + 1;
        mismatchKey = Long.reverse(3168618224640169089L);
        mismatchKeyMask = Long.reverse(144115188075855872L);
        mismatchSeparatorIndex = Integer.reverse(1610612736);
        mismatchSeparatorIndexMask = (-1 >>> 204 | -1 << ~204 + 1) & ~0;
        mismatchSeparatorKey = Long.reverse(3024503036564313217L);
        mismatchSuffixIndex = Integer.reverse(-536870912);
        mismatchSuffixKey = Long.reverse(3024503036564313217L);
        nestedFolderIndex = 67108864 >>> 215 | 67108864 << -215;
        nestedFolderKey = Long.reverse(3168618224640169089L);
        nestedFolderKeyMask = Long.reverse(144115188075855872L);
        targetSeparatorIndex = (4608 >>> 105 | 4608 << -105) & ~0;
        targetSeparatorKey = Long.reverse(3168618224640169089L);
        targetSeparatorKeyMask = Long.reverse(144115188075855872L);
        targetSuffixIndex = Integer.reverse(1342177280);
        targetSuffixIndexMask = -1 >>> 245 | -1 << -245;
        targetSuffixKey = Long.reverse(3024503036564313217L);
        altTargetSeparatorIndex = (92274688 >>> 23 | 92274688 << -23) & ~0;
        altTargetSeparatorIndexMask = (-1 >>> 82 | -1 << ~82 + 1) & ~0;
        altTargetSeparatorKey = Long.reverse(3024503036564313217L);
        altTargetSuffixIndex = (768 >>> 102 | 768 << ~102 + 1) & ~0;
        altTargetSuffixKey = Long.reverse(3024503036564313217L);
        osPropertyIndex = 54525952 >>> 246 | 54525952 << ~246 + 1;
        osPropertyKey = Long.reverse(3168618224640169089L);
        osPropertyKeyMask = Long.reverse(144115188075855872L);
        osFragmentIndex = Integer.reverse(1879048192);
        osFragmentKey = Long.reverse(3024503036564313217L);
        hookThreadIndex = Integer.reverse(-268435456);
        hookThreadKey = Long.reverse(3168618224640169089L);
        hookThreadKeyMask = Long.reverse(144115188075855872L);
        daemonFlag = Integer.reverse(Integer.MIN_VALUE);
        shutdownMessageIndex = Integer.reverse(134217728);
        shutdownMessageIndexMask = -1 >>> 172 | -1 << -172;
        shutdownMessageKey = Long.reverse(3024503036564313217L);
        scheduledIndex = (17408 >>> 42 | 17408 << ~42 + 1) & ~0;
        scheduledKey = Long.reverse(3024503036564313217L);
        scheduledNameIndex = Integer.reverse(1207959552);
        scheduledNameKey = Long.reverse(3168618224640169089L);
        scheduledNameKeyMask = Long.reverse(144115188075855872L);
        scheduledEngineIndex = (155648 >>> 109 | 155648 << ~109 + 1) & ~0;
        scheduledEngineKey = Long.reverse(3024503036564313217L);
        scheduledSaltIndex = (160 >>> 195 | 160 << -195) & ~0;
        scheduledSaltIndexMask = Integer.reverse(-1);
        scheduledSaltKey = Long.reverse(3024503036564313217L);
        scheduledSuffixIndex = (44040192 >>> 117 | 44040192 << ~117 + 1) & ~0;
        scheduledSuffixIndexMask = (-1 >>> 216 | -1 << -216) & ~0;
        scheduledSuffixKey = Long.reverse(3024503036564313217L);
        enabledDefaultFlag = Integer.reverse(Integer.MIN_VALUE);
        renameFailedIndex = Integer.reverse(1744830464);
        renameFailedKey = Long.reverse(3168618224640169089L);
        renameFailedKeyMask = Long.reverse(144115188075855872L);
        renameFailedSeparatorIndex = (47104 >>> 171 | 47104 << ~171 + 1) & ~0;
        renameFailedSeparatorKey = Long.reverse(3168618224640169089L);
        renameFailedSeparatorKeyMask = Long.reverse(144115188075855872L);
        commandLength = Integer.reverse(1073741824);
        commandNameSlot = (0 >>> 222 | 0 << -222) & ~0;
        commandNameIndex = 12 >>> 159 | 12 << -159;
        commandNameKey = Long.reverse(3168618224640169089L);
        commandNameKeyMask = Long.reverse(144115188075855872L);
        commandArgumentSlot = (536870912 >>> 157 | 536870912 << -157) & ~0;
        commandArgumentIndex = Integer.reverse(-1744830464);
        commandArgumentKey = Long.reverse(3168618224640169089L);
        commandArgumentKeyMask = Long.reverse(144115188075855872L);
        commandFailedIndex = Integer.reverse(1476395008);
        commandFailedIndexMask = -1 >>> 6 | -1 << ~6 + 1;
        commandFailedKey = Long.reverse(3024503036564313217L);
        connectTimeout = Integer.reverse(850919424);
        readTimeout = -725614591 >>> 242 | -725614591 << -242;
        updateFolderIndex = (55296 >>> 235 | 55296 << -235) & ~0;
        updateFolderKey = Long.reverse(3168618224640169089L);
        updateFolderKeyMask = Long.reverse(144115188075855872L);
        downloadSuffixIndex = (458752 >>> 110 | 458752 << -110) & ~0;
        downloadSuffixKey = Long.reverse(3024503036564313217L);
        deleteFailedIndex = (475136 >>> 206 | 475136 << -206) & ~0;
        deleteFailedKey = Long.reverse(3168618224640169089L);
        deleteFailedKeyMask = Long.reverse(144115188075855872L);
        deleteFailedResultFlag = Integer.reverse(0);
        deleteFailedRunningFlag = Integer.reverse(0);
        downloadOption = 4194304 >>> 235 | 4194304 << ~235 + 1;
        downloadFailedIndex = (61440 >>> 139 | 61440 << -139) & ~0;
        downloadFailedKey = Long.reverse(3024503036564313217L);
        downloadFailedSeparatorIndex = (31744 >>> 170 | 31744 << ~170 + 1) & ~0;
        downloadFailedSeparatorKey = Long.reverse(3024503036564313217L);
        downloadFailedSuffixIndex = 2048 >>> 230 | 2048 << ~230 + 1;
        downloadFailedSuffixIndexMask = (-1 >>> 239 | -1 << ~239 + 1) & ~0;
        downloadFailedSuffixKey = Long.reverse(3024503036564313217L);
        downloadFailedResultFlag = (0 >>> 233 | 0 << -233) & ~0;
        downloadFailedRunningFlag = Integer.reverse(0);
        downloadedIndex = Integer.reverse(-2080374784);
        downloadedKey = Long.reverse(3168618224640169089L);
        downloadedKeyMask = Long.reverse(144115188075855872L);
        downloadedDigestIndex = (278528 >>> 141 | 278528 << -141) & ~0;
        downloadedDigestIndexMask = (-1 >>> 136 | -1 << -136) & ~0;
        downloadedDigestKey = Long.reverse(3024503036564313217L);
        downloadedSuffixIndex = (1610612740 >>> 29 | 1610612740 << -29) & ~0;
        downloadedSuffixKey = Long.reverse(3024503036564313217L);
        downloadedNoDigestIndex = Integer.reverse(603979776);
        downloadedNoDigestKey = Long.reverse(3168618224640169089L);
        downloadedNoDigestKeyMask = Long.reverse(144115188075855872L);
        downloadedNoDigestSuffixIndex = Integer.reverse(-1543503872);
        downloadedNoDigestSuffixKey = Long.reverse(3168618224640169089L);
        downloadedNoDigestSuffixKeyMask = Long.reverse(144115188075855872L);
        successResultFlag = 64 >>> 198 | 64 << ~198 + 1;
        successRunningFlag = Integer.reverse(0);
        downloadErrorIndex = Integer.reverse(1677721600);
        downloadErrorIndexMask = (-1 >>> 45 | -1 << ~45 + 1) & ~0;
        downloadErrorKey = Long.reverse(3024503036564313217L);
        downloadErrorNameIndex = 79872 >>> 171 | 79872 << ~171 + 1;
        downloadErrorNameKey = Long.reverse(3024503036564313217L);
        errorResultFlag = Integer.reverse(0);
        errorRunningFlag = 0 >>> 12 | 0 << -12;
        throwableRunningFlag = (0 >>> 187 | 0 << ~187 + 1) & ~0;
        decryptedCount = Integer.reverse(335544320);
        encryptedCount = Integer.reverse(335544320);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    public UpdateInstaller(BotPlugin<?> host) {
        enabled = enabledDefaultFlag != 0;
        this.host = host;
    }

    public void cleanup(@Nullable Consumer<Boolean> handler) {
        if (running.getAndSet(startRunningFlag != 0)) {
            if (handler != null) {
                handler.accept(busyResultFlag != 0);
            }
            return;
        }

        host.getScheduler().run(asyncFlag != 0, () -> {
            try {
                try {
                    ElapsedTimer elapsedTimer = new ElapsedTimer();
                    BootstrapFactory factory = BootstrapFactory.create();
                    factory.setConnectTimeout(connectTimeout);
                    factory.setReadTimeout(readTimeout);

                    File downloadedJar = new File(host.getDataPath() + File.separator + decodeString0(updateFolderIndex, updateFolderKey ^ updateFolderKeyMask),
                            host.getName() + decodeString1(downloadSuffixIndex, downloadSuffixKey));

                    if (downloadedJar.exists() && !downloadedJar.delete()) {
                        ConsoleLogger.warn(decodeString2(deleteFailedIndex, deleteFailedKey ^ deleteFailedKeyMask));
                        if (handler != null) {
                            handler.accept(deleteFailedResultFlag != 0);
                        }
                        running.set(deleteFailedRunningFlag != 0);
                        return;
                    }

                    DownloadResult request = factory.download(host.getStrings().getConfigSync().getDownloadUrl(), downloadedJar, downloadOption);

                    if (!request.isSuccessful()) {
                        ConsoleLogger.error(decodeString3(downloadFailedIndex, downloadFailedKey) + request.getStatusCode() + decodeString4(downloadFailedSeparatorIndex, downloadFailedSeparatorKey) + request.getStatusMessage() + decodeString5(downloadFailedSuffixIndex & downloadFailedSuffixIndexMask, downloadFailedSuffixKey));
                        if (handler != null) {
                            handler.accept(downloadFailedResultFlag != 0);
                        }
                        running.set(downloadFailedRunningFlag != 0);
                        return;
                    }

                    long millis = elapsedTimer.elapsedMillis();
                    try {
                        ConsoleLogger.info(decodeString6(downloadedIndex, downloadedKey ^ downloadedKeyMask) + millis + decodeString7(downloadedDigestIndex & downloadedDigestIndexMask, downloadedDigestKey) + DigestHelper.DEFAULT.digest(downloadedJar) + decodeString8(downloadedSuffixIndex, downloadedSuffixKey));
                    } catch (Exception ex) {
                        ConsoleLogger.info(decodeString9(downloadedNoDigestIndex, downloadedNoDigestKey ^ downloadedNoDigestKeyMask) + millis + decodeString10(downloadedNoDigestSuffixIndex, downloadedNoDigestSuffixKey ^ downloadedNoDigestSuffixKeyMask));
                    }
                    if (handler != null) {
                        handler.accept(successResultFlag != 0);
                    }
                } catch (Exception ex) {
                    ConsoleLogger.error(decodeString11(downloadErrorIndex & downloadErrorIndexMask, downloadErrorKey));
                    ConsoleLogger.error(decodeString12(downloadErrorNameIndex, downloadErrorNameKey) + host.getName());
                    if (handler != null) {
                        handler.accept(errorResultFlag != 0);
                    }
                    running.set(errorRunningFlag != 0);
                    return;
                }
            } catch (Throwable th) {
                running.set(throwableRunningFlag != 0);
                throw th;
            }
            running.set(successRunningFlag != 0);
        });
    }

    public void finishUpdate() {
        if (running.get()) {
            ConsoleLogger.info(decodeString13(busyIndex & busyIndexMask, busyKey));
            return;
        }
        String name = host.getName();
        File downloadedJar = new File(host.getDataPath() + File.separator + decodeString14(pendingFolderIndex, pendingFolderKey ^ pendingFolderKeyMask), name + decodeString15(pendingSuffixIndex, pendingSuffixKey ^ pendingSuffixKeyMask));
        if (!downloadedJar.exists()) {
            return;
        }

        AntiBotStrings strings = host.getStrings();
        CloudConfigSync sync = strings.getConfigSync();
        String expectedDigest = sync.getExpectedDigest();
        if (expectedDigest == null) {
            return;
        }

        if (!enabled && !sync.isAutoUpdateEnabled()) {
            ConsoleLogger.info(decodeString16(disabledIndex & disabledIndexMask, disabledKey));
            return;
        }

        String digest;
        try {
            digest = DigestHelper.DEFAULT.digest(downloadedJar);
        } catch (Exception th) {
            ConsoleLogger.error(decodeString17(digestErrorIndex & digestErrorIndexMask, digestErrorKey), th);
            return;
        }

        if (!digest.equals(expectedDigest)) {
            ConsoleLogger.info(decodeString18(mismatchIndex, mismatchKey ^ mismatchKeyMask) + digest + decodeString19(mismatchSeparatorIndex & mismatchSeparatorIndexMask, mismatchSeparatorKey) + expectedDigest + decodeString20(mismatchSuffixIndex, mismatchSuffixKey));
            return;
        }

        File pluginsDirectory = host.getDataFolder().getParentFile();
        File currentJar = host.getLoader().getFile();
        if (decodeString21(nestedFolderIndex, nestedFolderKey ^ nestedFolderKeyMask).equals(currentJar.getParentFile().getName())) {
            File otherPluginsDirectoryFile = new File(pluginsDirectory, currentJar.getName());
            if (otherPluginsDirectoryFile.exists()) {
                currentJar = otherPluginsDirectoryFile;
            }
        }

        BotFileCleaner.cleanOwnedJars(host, pluginsDirectory);

        String salt = sync.getSalt();
        String fullName = name + decodeString22(targetSeparatorIndex, targetSeparatorKey ^ targetSeparatorKeyMask) + salt + decodeString23(targetSuffixIndex & targetSuffixIndexMask, targetSuffixKey);
        if (currentJar.getName().equals(fullName)) {
            fullName = name + decodeString24(altTargetSeparatorIndex & altTargetSeparatorIndexMask, altTargetSeparatorKey) + salt + decodeString25(altTargetSuffixIndex, altTargetSuffixKey);
        }
        File updateJar = currentJar;
        File destinationFile = new File(pluginsDirectory, fullName);

        boolean grantWrite = System.getProperty(decodeString27(osPropertyIndex, osPropertyKey ^ osPropertyKeyMask)).toLowerCase(Locale.ENGLISH).contains(decodeString26(osFragmentIndex, osFragmentKey));
        // Runs on JVM shutdown: moves the downloaded jar into place and removes the old one
        Thread shutdownHook = new Thread(() -> {
            if (!downloadedJar.exists()) {
                return;
            }

            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            if (!downloadedJar.renameTo(destinationFile)) {
                throw new RuntimeException(decodeString28(renameFailedIndex, renameFailedKey ^ renameFailedKeyMask) + downloadedJar + decodeString29(renameFailedSeparatorIndex, renameFailedSeparatorKey ^ renameFailedSeparatorKeyMask) + destinationFile);
            }

            updateJar.delete();
            if (grantWrite) {
                String fileName = updateJar.getAbsolutePath();
                try {
                    Runtime runtime = Runtime.getRuntime();
                    String[] command = new String[commandLength];
                    command[commandNameSlot] = decodeString30(commandNameIndex, commandNameKey ^ commandNameKeyMask);
                    command[commandArgumentSlot] = decodeString31(commandArgumentIndex, commandArgumentKey ^ commandArgumentKeyMask) + fileName;
                    runtime.exec(command);
                } catch (IOException th) {
                    throw new RuntimeException(decodeString32(commandFailedIndex & commandFailedIndexMask, commandFailedKey) + fileName, th);
                }
            }
        }, name + decodeString33(hookThreadIndex, hookThreadKey ^ hookThreadKeyMask));

        shutdownHook.setDaemon(daemonFlag != 0);
        try {
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (IllegalStateException ex) {
            if (decodeString34(shutdownMessageIndex & shutdownMessageIndexMask, shutdownMessageKey).equals(ex.getMessage())) {
                return;
            }
            throw ex;
        }

        String engineName = strings.getEngineName();
        ConsoleLogger.info(decodeString35(scheduledIndex, scheduledKey) + host.getDisplayName() + decodeString36(scheduledNameIndex, scheduledNameKey ^ scheduledNameKeyMask) + engineName + decodeString37(scheduledEngineIndex, scheduledEngineKey) + salt + decodeString38(scheduledSaltIndex & scheduledSaltIndexMask, scheduledSaltKey) + sync.getReleaseInfo() + decodeString39(scheduledSuffixIndex & scheduledSuffixIndexMask, scheduledSuffixKey));
    }

    // Resolved by name from bootstrap(); decrypts and caches the string at the given index
    private static String a(int counter, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 64L;
        key ^= 0x5F061C2ADF81A08FL;
        if (decryptedStrings[counter] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringDecoderC.decrypt("", (byte) 115, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((key << i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[counter] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[counter])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[counter];
    }

    private static void initStrings() {
        try {
            stringKeySeed = -9139631868729319468L;
            long key = stringKeySeed;
            key ^= 0x5F061C2ADF81A08FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((key << i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int len = 1;
            for (int i = 0; i < len; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = CipherStringDecoderC.unmask("", (byte) 0, 67);
                        encryptedStrings[1] = MessageDecryptor.decrypt("", (byte) 0, 66);
                        encryptedStrings[2] = ByteStringReader.unmask("", (byte) 0, 67);
                        encryptedStrings[3] = EncodedStrings09.decrypt("", (byte) 0, 66);
                        encryptedStrings[4] = ArrayDecoder.decode("", (byte) 0, 65);
                        encryptedStrings[5] = EncodedStrings03.reveal("", (byte) 0, 70);
                        encryptedStrings[6] = StringDecoderC.unpack("", (byte) 0, 68);
                        encryptedStrings[7] = EncodedStrings13.unmask("", (byte) 0, 67);
                        encryptedStrings[8] = MessageDecryptor.unpack("", (byte) 0, 68);
                        encryptedStrings[9] = EncodedStrings01.reveal("", (byte) 0, 70);
                        encryptedStrings[10] = EncodedStrings06.decrypt("", (byte) 0, 66);
                        encryptedStrings[11] = CipherStringDecryptor.unpack("", (byte) 0, 68);
                        encryptedStrings[12] = EncodedStrings03.unmask("", (byte) 0, 67);
                        encryptedStrings[13] = DescriptorDecoder.decrypt("", (byte) 0, 66);
                        encryptedStrings[14] = EncodedStrings01.restore("", (byte) 0, 69);
                        encryptedStrings[15] = CipherStringDecoderC.unmask("", (byte) 0, 67);
                        encryptedStrings[16] = BootstrapTextsA.unmask("", (byte) 0, 67);
                        encryptedStrings[17] = BootstrapTextsB.restore("", (byte) 0, 69);
                        encryptedStrings[18] = ByteStringReader.unmask("", (byte) 0, 67);
                        encryptedStrings[19] = MessageDecryptor.reveal("", (byte) 0, 70);
                        encryptedStrings[20] = CaptchaTexts.decrypt("", (byte) 0, 66);
                        encryptedStrings[21] = BitDecoder.unpack("", (byte) 0, 68);
                        encryptedStrings[22] = BootstrapTextsH.decode("", (byte) 0, 65);
                        encryptedStrings[23] = ConfigStringD.unmask("", (byte) 0, 67);
                        encryptedStrings[24] = BootstrapTextsD.decode("", (byte) 0, 65);
                        encryptedStrings[25] = ConfigStringD.unmask("", (byte) 0, 67);
                        encryptedStrings[26] = BootstrapTextsB.decrypt("", (byte) 0, 66);
                        encryptedStrings[27] = BootstrapTextsA.reveal("", (byte) 0, 70);
                        encryptedStrings[28] = DescriptorDecoder.unmask("", (byte) 0, 67);
                        encryptedStrings[29] = BootstrapTextsE.unmask("", (byte) 0, 67);
                        encryptedStrings[30] = EncodedStrings01.unpack("", (byte) 0, 68);
                        encryptedStrings[31] = BootstrapTextsH.unpack("", (byte) 0, 68);
                        encryptedStrings[32] = AccountTexts.unmask("", (byte) 0, 67);
                        encryptedStrings[33] = PathStringC.restore("", (byte) 0, 69);
                        encryptedStrings[34] = BootstrapTextsA.unpack("", (byte) 0, 68);
                        encryptedStrings[35] = BitDecoder.restore("", (byte) 0, 69);
                        encryptedStrings[36] = ByteStringReader.unpack("", (byte) 0, 68);
                        encryptedStrings[37] = BootstrapTextsD.unmask("", (byte) 0, 67);
                        encryptedStrings[38] = AccountTexts.unpack("", (byte) 0, 68);
                        encryptedStrings[39] = DescriptorDecoder.decrypt("", (byte) 0, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ErrorTextsA.decrypt("", (byte) 0, 66);
                        encryptedStrings[1] = EncodedStrings06.decode("", (byte) 0, 65);
                        encryptedStrings[2] = AccountTexts.decode("", (byte) 0, 65);
                        encryptedStrings[3] = MessageStringDC.decode("", (byte) 0, 65);
                        encryptedStrings[4] = BootstrapTextsE.decode("", (byte) 0, 65);
                        encryptedStrings[5] = MessageDecryptor.unpack("", (byte) 0, 68);
                        encryptedStrings[6] = EncodedStrings13.unpack("", (byte) 0, 68);
                        encryptedStrings[7] = BootstrapTextsA.decrypt("", (byte) 0, 66);
                        encryptedStrings[8] = BootstrapTextsB.decode("", (byte) 0, 65);
                        encryptedStrings[9] = ErrorTextsA.unpack("", (byte) 0, 68);
                        encryptedStrings[10] = ArrayDecoder.restore("", (byte) 0, 69);
                        encryptedStrings[11] = PathStringC.decrypt("", (byte) 0, 66);
                        encryptedStrings[12] = BootstrapTextsB.reveal("", (byte) 0, 70);
                        encryptedStrings[13] = MessageDecryptor.decrypt("", (byte) 0, 66);
                        encryptedStrings[14] = CaptchaTexts.decrypt("", (byte) 0, 66);
                        encryptedStrings[15] = EncodedStrings06.unmask("", (byte) 0, 67);
                        encryptedStrings[16] = BootstrapTextsH.restore("", (byte) 0, 69);
                        encryptedStrings[17] = BitDecoder.unmask("", (byte) 0, 67);
                        encryptedStrings[18] = StringDecoder9.decrypt("", (byte) 0, 66);
                        encryptedStrings[19] = StringDecoderC.unpack("", (byte) 0, 68);
                        encryptedStrings[20] = DescriptorTexts.unpack("", (byte) 0, 68);
                        encryptedStrings[21] = StringDecoder9.decrypt("", (byte) 0, 66);
                        encryptedStrings[22] = EncodedStrings13.unmask("", (byte) 0, 67);
                        encryptedStrings[23] = EncodedStrings01.decode("", (byte) 0, 65);
                        encryptedStrings[24] = ByteStringReader.restore("", (byte) 0, 69);
                        encryptedStrings[25] = MessageStringDC.decrypt("", (byte) 0, 66);
                        encryptedStrings[26] = PathStringC.unpack("", (byte) 0, 68);
                        encryptedStrings[27] = BitDecoder.decode("", (byte) 0, 65);
                        encryptedStrings[28] = ConfigStringD.reveal("", (byte) 0, 70);
                        encryptedStrings[29] = BitDecoder.decode("", (byte) 0, 65);
                        encryptedStrings[30] = EncodedStrings03.restore("", (byte) 0, 69);
                        encryptedStrings[31] = BootstrapTextsB.decrypt("", (byte) 0, 66);
                        encryptedStrings[32] = CaptchaTexts.reveal("", (byte) 0, 70);
                        encryptedStrings[33] = EncodedStrings01.reveal("", (byte) 0, 70);
                        encryptedStrings[34] = DescriptorDecoder.restore("", (byte) 0, 69);
                        encryptedStrings[35] = CipherStringDecoderC.decode("", (byte) 0, 65);
                        encryptedStrings[36] = BitDecoder.reveal("", (byte) 0, 70);
                        encryptedStrings[37] = PathStringC.unmask("", (byte) 0, 67);
                        encryptedStrings[38] = BootstrapTextsE.unpack("", (byte) 0, 68);
                        encryptedStrings[39] = CipherStringDecoderC.unpack("", (byte) 0, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = AccountTexts.unpack("", (byte) 0, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = CaptchaTexts.decrypt("", (byte) 0, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(UpdateInstaller.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder2.unmask("", (byte) 80, 67), UpdateInstaller.class.getClassLoader())).asType(type));
        }
        catch (Exception ex2) {
            throw new RuntimeException(BootstrapTextsE.unmask("", (byte) 80, 67) + name + BootstrapTextsD.unmask("", (byte) 80, 67) + type.toString(), ex2);
        }
    }

    public void cleanupQuietly() {
        cleanup(null);
    }

    private static <E extends Throwable>RuntimeException rethrow(final Throwable throwable) throws E {
        throw (E)throwable;
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(41);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    private static String decodeString0(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(0, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(UpdateInstaller.class,
                                "",
                                UpdateInstaller.methodTypeBootstrap()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType methodTypeBootstrap() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType methodTypeString() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    private static String decodeString1(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(2, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString2(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(3, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString3(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(4, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString4(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(5, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString5(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(6, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString6(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(7, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString7(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(8, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString8(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(9, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString9(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(10, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString10(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(11, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString11(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(12, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString12(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(13, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString13(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(14, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString14(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(15, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString15(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(16, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString16(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(17,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(17, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString17(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(18,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(18, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString18(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(19,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(19, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString19(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(20,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(20, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString20(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(21,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(21, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString21(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(22,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(22, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString22(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(23,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(23, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString23(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(24,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(24, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString24(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(25,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(25, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString25(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(26,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(26, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString26(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(27,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(27, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString27(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(28,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(28, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString28(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(29,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(29, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString29(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(30,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(30, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString30(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(31,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(31, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString31(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(32,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(32, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString32(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(33,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(33, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString33(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(34,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(34, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString34(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(35,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(35, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString35(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(36,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(36, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString36(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(37,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(37, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString37(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(38,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(38, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString38(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(39,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(39, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeString39(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(40,
                        CallSiteCache.site(UpdateInstaller.bootstrapHandle(), MethodHandles.lookup(), "", UpdateInstaller.methodTypeString()),
                        null);
            } catch (LinkageError thrown) {
                linked = CallSiteCache.keep(40, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
}
