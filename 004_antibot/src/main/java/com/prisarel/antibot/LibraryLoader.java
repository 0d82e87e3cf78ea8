package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;

import java.io.File;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class LibraryLoader {

    private static long bootstrapState;
    private static int libraryInstanceMarker = Integer.reverse(0);
    private static int codeLocationErrorMask = Integer.reverse(-1);

    private static long codeLocationErrorKey;
    private static int dataFolderErrorIndex;
    private static int dataFolderErrorMask;
    private static long dataFolderErrorKey;
    private static int subfolderNameIndex;
    private static long subfolderNameKey;
    private static long subfolderNameKeyMask;
    private static int subfolderErrorIndex;
    private static long subfolderErrorKey;
    private static long subfolderErrorKeyMask;
    private static int fileSuffixIndex;
    private static long fileSuffixKey;
    private static long fileSuffixKeyMask;
    private static int unchangedFlag;
    private static int firstLegacyCheckIndex;
    private static int firstLegacyCheckMask;
    private static long firstLegacyCheckKey;
    private static int firstRenamedIndex;
    private static long firstRenamedKey;
    private static long firstRenamedKeyMask;
    private static int firstLegacyReadIndex;
    private static int firstLegacyReadMask;
    private static long firstLegacyReadKey;
    private static int firstLegacyRemoveIndex;
    private static int firstLegacyRemoveMask;
    private static long firstLegacyRemoveKey;
    private static int firstMigrationFlag;
    private static int secondLegacyCheckIndex;
    private static long secondLegacyCheckKey;
    private static long secondLegacyCheckKeyMask;
    private static int secondRenamedIndex;
    private static long secondRenamedKey;
    private static int secondLegacyReadIndex;
    private static long secondLegacyReadKey;
    private static long secondLegacyReadKeyMask;
    private static int secondLegacyRemoveIndex;
    private static long secondLegacyRemoveKey;
    private static int secondMigrationFlag;
    private static int modeSettingIndex;
    private static long modeSettingKey;
    private static int noModeMatch;
    private static int firstModeNameIndex;
    private static long firstModeNameKey;
    private static int firstModeChoice;
    private static int secondModeNameIndex;
    private static int secondModeNameMask;
    private static long secondModeNameKey;
    private static int secondModeChoice;
    private static int firstModeTargetIndex;
    private static long firstModeTargetKey;
    private static long firstModeTargetKeyMask;
    private static int firstModeFlag;
    private static int secondModeTargetIndex;
    private static long secondModeTargetKey;
    private static int secondModeFlag;
    private static int decodedStringCount;
    private static int encodedStringCount;

    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private ConfigStore library;

    private final File libraryDir;

    private final UpdateInstaller host;

    static {
        codeLocationErrorKey = Long.reverse(-8118148990219786822L);
        dataFolderErrorIndex = (536870912 >>> 61 | 536870912 << -61) & ~0;
        dataFolderErrorMask = (-1 >>> 164 | -1 << -164) & ~0;
        dataFolderErrorKey = Long.reverse(-8118148990219786822L);
        subfolderNameIndex = Integer.reverse(1073741824);
        subfolderNameKey = Long.reverse(2402259739317691834L);
        subfolderNameKeyMask = Long.reverse(-5908722711110090752L);
        subfolderErrorIndex = (50331648 >>> 184 | 50331648 << -184) & ~0;
        subfolderErrorKey = Long.reverse(2402259739317691834L);
        subfolderErrorKeyMask = Long.reverse(-5908722711110090752L);
        fileSuffixIndex = 268435456 >>> 218 | 268435456 << -218;
        fileSuffixKey = Long.reverse(2402259739317691834L);
        fileSuffixKeyMask = Long.reverse(-5908722711110090752L);
        unchangedFlag = Integer.reverse(0);
        firstLegacyCheckIndex = Integer.reverse(-1610612736);
        firstLegacyCheckMask = (-1 >>> 234 | -1 << ~234 + 1) & ~0;
        firstLegacyCheckKey = Long.reverse(-8118148990219786822L);
        firstRenamedIndex = 3072 >>> 201 | 3072 << -201;
        firstRenamedKey = Long.reverse(2402259739317691834L);
        firstRenamedKeyMask = Long.reverse(-5908722711110090752L);
        firstLegacyReadIndex = (3584 >>> 105 | 3584 << -105) & ~0;
        firstLegacyReadMask = Integer.reverse(-1);
        firstLegacyReadKey = Long.reverse(-8118148990219786822L);
        firstLegacyRemoveIndex = 256 >>> 37 | 256 << -37;
        firstLegacyRemoveMask = Integer.reverse(-1);
        firstLegacyRemoveKey = Long.reverse(-8118148990219786822L);
        firstMigrationFlag = 256 >>> 40 | 256 << ~40 + 1;
        secondLegacyCheckIndex = 18 >>> 193 | 18 << -193;
        secondLegacyCheckKey = Long.reverse(2402259739317691834L);
        secondLegacyCheckKeyMask = Long.reverse(-5908722711110090752L);
        secondRenamedIndex = Integer.reverse(1342177280);
        secondRenamedKey = Long.reverse(-8118148990219786822L);
        secondLegacyReadIndex = (88 >>> 3 | 88 << ~3 + 1) & ~0;
        secondLegacyReadKey = Long.reverse(2402259739317691834L);
        secondLegacyReadKeyMask = Long.reverse(-5908722711110090752L);
        secondLegacyRemoveIndex = Integer.reverse(805306368);
        secondLegacyRemoveKey = Long.reverse(-8118148990219786822L);
        secondMigrationFlag = Integer.reverse(Integer.MIN_VALUE);
        modeSettingIndex = 832 >>> 230 | 832 << ~230 + 1;
        modeSettingKey = Long.reverse(-8118148990219786822L);
        noModeMatch = (-1 >>> 246 | -1 << ~246 + 1) & ~0;
        firstModeNameIndex = (58720256 >>> 86 | 58720256 << -86) & ~0;
        firstModeNameKey = Long.reverse(-8118148990219786822L);
        firstModeChoice = (0 >>> 110 | 0 << ~110 + 1) & ~0;
        secondModeNameIndex = 7680 >>> 169 | 7680 << -169;
        secondModeNameMask = Integer.reverse(-1);
        secondModeNameKey = Long.reverse(-8118148990219786822L);
        secondModeChoice = 33554432 >>> 153 | 33554432 << -153;
        firstModeTargetIndex = (131072 >>> 205 | 131072 << ~205 + 1) & ~0;
        firstModeTargetKey = Long.reverse(2402259739317691834L);
        firstModeTargetKeyMask = Long.reverse(-5908722711110090752L);
        firstModeFlag = Integer.reverse(Integer.MIN_VALUE);
        secondModeTargetIndex = Integer.reverse(-2013265920);
        secondModeTargetKey = Long.reverse(-8118148990219786822L);
        secondModeFlag = 256 >>> 200 | 256 << ~200 + 1;
        decodedStringCount = 1207959552 >>> 90 | 1207959552 << ~90 + 1;
        encodedStringCount = (-2147483644 >>> 222 | -2147483644 << ~222 + 1) & ~0;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        LibraryLoader.initStrings();
    }

    private static void initStrings() {
        try {
            bootstrapState = 6748364948219456132L;
            long key = bootstrapState ^ 0xC5019DE6934104E6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        encodedStrings[0] = MessageDecryptor.decodeCharlie("", (byte)118, 67);
                        encodedStrings[1] = DescriptorDecryptor.decodeDelta("", (byte)118, 68);
                        encodedStrings[2] = EncodedStrings01.decodeFoxtrot("", (byte)118, 70);
                        encodedStrings[3] = EncodedStrings06.decodeEcho("", (byte)118, 69);
                        encodedStrings[4] = BootstrapTextsF.decodeEcho("", (byte)118, 69);
                        encodedStrings[5] = BootstrapTextsF.decodeAlpha("", (byte)118, 65);
                        encodedStrings[6] = EncodedStrings01.decodeFoxtrot("", (byte)118, 70);
                        encodedStrings[7] = StringDecryptorB.decodeCharlie("", (byte)118, 67);
                        encodedStrings[8] = GuiTexts.decodeDelta("", (byte)118, 68);
                        encodedStrings[9] = BootstrapTextsF.decodeCharlie("", (byte)118, 67);
                        encodedStrings[10] = StringDecryptorB.decodeBravo("", (byte)118, 66);
                        encodedStrings[11] = StringDecryptorB.decodeDelta("", (byte)118, 68);
                        encodedStrings[12] = BootstrapTextsC.decodeCharlie("", (byte)118, 67);
                        encodedStrings[13] = ErrorMessages.decodeDelta("", (byte)118, 68);
                        encodedStrings[14] = StringTableA.decodeAlpha("", (byte)118, 65);
                        encodedStrings[15] = StringDecoderE.decodeBravo("", (byte)118, 66);
                        encodedStrings[16] = GuiTexts.decodeBravo("", (byte)118, 66);
                        encodedStrings[17] = DescriptorDecryptor.decodeFoxtrot("", (byte)118, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = BootstrapTextsC.decodeAlpha("", (byte)118, 65);
                        encodedStrings[1] = BootstrapTextsC.decodeFoxtrot("", (byte)118, 70);
                        encodedStrings[2] = GuiTexts.decodeBravo("", (byte)118, 66);
                        encodedStrings[3] = EncodedStrings06.decodeBravo("", (byte)118, 66);
                        encodedStrings[4] = StringDecoderB.decodeAlpha("", (byte)118, 65);
                        encodedStrings[5] = StringDecoderC2.decodeCharlie("", (byte)118, 67);
                        encodedStrings[6] = GuiTexts.decodeDelta("", (byte)118, 68);
                        encodedStrings[7] = DescriptorDecoder.decodeEcho("", (byte)118, 69);
                        encodedStrings[8] = EncodedStrings01.decodeFoxtrot("", (byte)118, 70);
                        encodedStrings[9] = StringDecoderD2.decodeEcho("", (byte)118, 69);
                        encodedStrings[10] = StringDecoder9.decodeFoxtrot("", (byte)118, 70);
                        encodedStrings[11] = StringDecoderA.decodeDelta("", (byte)118, 68);
                        encodedStrings[12] = MessageDecryptor.decodeAlpha("", (byte)118, 65);
                        encodedStrings[13] = EncodedStrings01.decodeEcho("", (byte)118, 69);
                        encodedStrings[14] = GuiTexts.decodeDelta("", (byte)118, 68);
                        encodedStrings[15] = StringTableA.decodeDelta("", (byte)118, 68);
                        encodedStrings[16] = CipherStringDecoderC.decodeEcho("", (byte)118, 69);
                        encodedStrings[17] = StringTableA.decodeCharlie("", (byte)118, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedStrings06.decodeCharlie("", (byte)118, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderB.decodeEcho("", (byte)118, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            throw LibraryLoader.sneakyThrow(e);
        }
    }

    // Bootstrap that binds each call site to the string table decryptor
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String callerClass, MethodType type) {
        try {
            return new MutableCallSite((MethodHandle)lookup.findStatic(LibraryLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decodeBravo("", (byte)5, 66), LibraryLoader.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(StringDecryptorB.decodeCharlie("", (byte)5, 67) + callerClass + ErrorMessages.decodeAlpha("", (byte)5, 65) + type.toString(), ex);
        }
    }

    @Generated
    public UpdateInstaller getHost() {
        return this.host;
    }

    // Looked up by name from the bootstrap; decrypts and caches one entry of the string table
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x75L ^ 0xC5019DE6934104E6L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ErrorMessages.decodeDelta("", (byte)88, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            LibraryLoader.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(LibraryLoader.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Generated
    public ConfigStore getLibrary() {
        return this.library;
    }

    public LibraryLoader(BotPlugin<?> botPlugin) {
        try {
            this.libraryDir = FileUtils.getCodeLocation(LoaderBootstrap.class);
        }
        catch (Exception exception) {
            throw new RuntimeException(LibraryLoader.decodeSite0(LibraryLoader.libraryInstanceMarker & LibraryLoader.codeLocationErrorMask, codeLocationErrorKey), exception);
        }
        this.host = new UpdateInstaller(botPlugin);
        File dataFolder = botPlugin.getDataFolder();
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            Logger2.warn(LibraryLoader.decodeSite1(dataFolderErrorIndex & LibraryLoader.dataFolderErrorMask, dataFolderErrorKey));
            return;
        }
        File storageFolder = new File(dataFolder, LibraryLoader.decodeSite2(subfolderNameIndex, subfolderNameKey ^ subfolderNameKeyMask));
        if (!storageFolder.exists() && !storageFolder.mkdirs()) {
            Logger2.warn(LibraryLoader.decodeSite3(subfolderErrorIndex, subfolderErrorKey ^ subfolderErrorKeyMask));
            return;
        }
        String version = botPlugin.getVersion();
        File configFile = new File(storageFolder, version.toLowerCase(Locale.ENGLISH) + LibraryLoader.decodeSite4(fileSuffixIndex, fileSuffixKey ^ fileSuffixKeyMask));
        this.library = new ConfigStore(version, configFile);
        int changed = unchangedFlag;
        // Move legacy settings to their current paths
        if (this.library.contains(LibraryLoader.decodeSite5(firstLegacyCheckIndex & firstLegacyCheckMask, firstLegacyCheckKey))) {
            this.library.set(LibraryLoader.decodeSite6(firstRenamedIndex, firstRenamedKey ^ firstRenamedKeyMask), this.library.get(LibraryLoader.decodeSite7(firstLegacyReadIndex & firstLegacyReadMask, firstLegacyReadKey)));
            this.library.remove(LibraryLoader.decodeSite8(firstLegacyRemoveIndex & firstLegacyRemoveMask, firstLegacyRemoveKey));
            changed = firstMigrationFlag;
        }
        if (this.library.contains(LibraryLoader.decodeSite9(secondLegacyCheckIndex, secondLegacyCheckKey ^ secondLegacyCheckKeyMask))) {
            this.library.set(LibraryLoader.decodeSite10(secondRenamedIndex, secondRenamedKey), this.library.get(LibraryLoader.decodeSite11(secondLegacyReadIndex, secondLegacyReadKey ^ secondLegacyReadKeyMask)));
            this.library.remove(LibraryLoader.decodeSite12(secondLegacyRemoveIndex, secondLegacyRemoveKey));
            changed = secondMigrationFlag;
        }
        String modeValue = this.library.getString(LibraryLoader.decodeSite13(modeSettingIndex, modeSettingKey));
        if (modeValue != null) {
            String mode = modeValue;
            int modeChoice = noModeMatch;
            switch (mode.hashCode()) {
                case -892499141: {
                    if (mode.equals(LibraryLoader.decodeSite14(firstModeNameIndex, firstModeNameKey))) {
                        modeChoice = firstModeChoice;
                    }
                    break;
                }
                case -224813765: {
                    if (mode.equals(LibraryLoader.decodeSite15(secondModeNameIndex & LibraryLoader.secondModeNameMask, secondModeNameKey))) {
                        modeChoice = secondModeChoice;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            switch (modeChoice) {
                case 0: {
                    this.library.setByte(LibraryLoader.decodeSite16(firstModeTargetIndex, firstModeTargetKey ^ firstModeTargetKeyMask), (byte)CacheMode.PARTIAL.ordinal());
                    changed = firstModeFlag;
                    break;
                }
                case 1: {
                    this.library.setByte(LibraryLoader.decodeSite17(secondModeTargetIndex, secondModeTargetKey), (byte)CacheMode.FULL.ordinal());
                    changed = secondModeFlag;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (changed != 0) {
            this.library.save();
        }
    }

    @Generated
    public File getLibraryDir() {
        return this.libraryDir;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links the call site in the given cell on first use and caches the result or the failure
    private static CallSite resolveSite(int cell) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(cell, null, error);
            }
        }
        return (CallSite)linkage.get();
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LibraryLoader.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static String decodeSite0(int index, long key) {
        try {
            return (String)resolveSite(0).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite1(int index, long key) {
        try {
            return (String)resolveSite(2).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite2(int index, long key) {
        try {
            return (String)resolveSite(3).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite3(int index, long key) {
        try {
            return (String)resolveSite(4).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite4(int index, long key) {
        try {
            return (String)resolveSite(5).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite5(int index, long key) {
        try {
            return (String)resolveSite(6).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite6(int index, long key) {
        try {
            return (String)resolveSite(7).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite7(int index, long key) {
        try {
            return (String)resolveSite(8).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite8(int index, long key) {
        try {
            return (String)resolveSite(9).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite9(int index, long key) {
        try {
            return (String)resolveSite(10).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite10(int index, long key) {
        try {
            return (String)resolveSite(11).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite11(int index, long key) {
        try {
            return (String)resolveSite(12).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite12(int index, long key) {
        try {
            return (String)resolveSite(13).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite13(int index, long key) {
        try {
            return (String)resolveSite(14).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite14(int index, long key) {
        try {
            return (String)resolveSite(15).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite15(int index, long key) {
        try {
            return (String)resolveSite(16).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite16(int index, long key) {
        try {
            return (String)resolveSite(17).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite17(int index, long key) {
        try {
            return (String)resolveSite(18).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(19);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        private static Object site(MethodHandle bootstrap, MethodHandles.Lookup lookup, String callerClass, MethodType type) {
            try {
                Object callSite = bootstrap.invokeWithArguments(lookup, callerClass, type);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, MethodHandles.Lookup lookup, String name, Class<?> type) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(lookup, name, type));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }
}
