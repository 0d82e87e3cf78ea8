package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;

public final class PlaceholderResolver {

    private static int separatorChar;
    private static long suffixKeyMask;
    private static int dashedNameMask;
    private static int encodedCount;
    private static int underscoreNameIndex;
    private static int underscoreSecondSearchIndex;
    private static long underscoreSearchKey;
    private static int errorPrefixIndex;
    private static int ignoredMask;
    private static long shortSearchKey;
    private static long dashedSearchKeyMask;
    private static int dashedReplacementIndex;
    private static final Pattern placeholderPattern;
    private static int dashedNameIndex;
    private static long underscoreSecondReplacementKey;
    private static final String shortPackageName;
    private static long fullNameKeyMask;
    private static int shortNameIndex;
    private static long underscoreSecondReplacementKeyMask;
    private static int shortSearchIndex;
    private static long errorPrefixKey;
    private static long underscoreSecondSearchKeyMask;
    private static long shortReplacementKeyMask;
    private static int underscoreReplacementIndex;
    private static long dashedNameKey;
    private static long underscoreSecondSearchKey;
    private static int dashedNameCase;
    private static int underscoreSecondReplacementIndex;
    private static int fullNameIndex;
    private static long shortReplacementKey;
    private static String[] encodedStrings;
    private static int ignoredIndex;
    private static final String packageNameDashed;
    private static long dashedReplacementKeyMask;
    private static long shortNameKey;
    private static int patternIndex;
    private static long keySeed;
    private static String[] decryptedStrings;
    private static long underscoreNameKey;
    private static int dashedSearchIndex;
    private static int underscoreSearchIndex;
    private static int placeholderGroup = Integer.reverse(Integer.MIN_VALUE);
    private static long underscoreReplacementKey;
    private static int underscoreNameCase;
    private static long suffixKey;
    private static final String packageNameUnderscore;
    private static long dashedReplacementKey;
    private static int noMatchCase;
    private static long errorPrefixKeyMask;
    private static int shortNameCase;
    private static long patternKey;
    private static long ignoredKey;
    private static int suffixIndex;
    private static int shortReplacementIndex;
    private static long fullNameKey;
    private static int fullNameCase;
    private static final String serverPackageName;
    private static int underscoreNameMask;
    private static long dashedSearchKey;
    private static int cacheSize;

    static {
        // Obfuscated indices and keys passed to the decryptString call sites.
        ignoredIndex = 0 >>> 69 | 0 << -69;
        ignoredMask = Integer.reverse(-1);
        ignoredKey = Long.reverse(-1896176417751870102L);
        noMatchCase = (-1 >>> 63 | -1 << -63) & ~0;
        shortNameIndex = (262144 >>> 50 | 262144 << -50) & ~0;
        shortNameKey = Long.reverse(-1896176417751870102L);
        shortNameCase = 0 >>> 191 | 0 << -191;
        dashedNameIndex = Integer.reverse(1073741824);
        dashedNameMask = -1 >>> 156 | -1 << ~156 + 1;
        dashedNameKey = Long.reverse(-1896176417751870102L);
        dashedNameCase = Integer.reverse(Integer.MIN_VALUE);
        fullNameIndex = Integer.reverse(-1073741824);
        fullNameKey = Long.reverse(-5066710555420699286L);
        fullNameKeyMask = Long.reverse(6629298651489370112L);
        fullNameCase = 2 >>> 96 | 2 << -96;
        underscoreNameIndex = Integer.reverse(536870912);
        underscoreNameMask = -1 >>> 201 | -1 << ~201 + 1;
        underscoreNameKey = Long.reverse(-1896176417751870102L);
        underscoreNameCase = 201326592 >>> 186 | 201326592 << -186;
        errorPrefixIndex = (5 >>> 32 | 5 << ~32 + 1) & ~0;
        errorPrefixKey = Long.reverse(-5066710555420699286L);
        errorPrefixKeyMask = Long.reverse(6629298651489370112L);
        separatorChar = Integer.reverse(1946157056);
        suffixIndex = 50331648 >>> 151 | 50331648 << ~151 + 1;
        suffixKey = Long.reverse(-5066710555420699286L);
        suffixKeyMask = Long.reverse(6629298651489370112L);
        cacheSize = Integer.reverse(134217728);
        encodedCount = Integer.reverse(134217728);
        patternIndex = Integer.reverse(-536870912);
        patternKey = Long.reverse(-1896176417751870102L);
        shortSearchIndex = Integer.reverse(268435456);
        shortSearchKey = Long.reverse(-1896176417751870102L);
        shortReplacementIndex = Integer.reverse(-1879048192);
        shortReplacementKey = Long.reverse(-5066710555420699286L);
        shortReplacementKeyMask = Long.reverse(6629298651489370112L);
        dashedSearchIndex = Integer.reverse(1342177280);
        dashedSearchKey = Long.reverse(-5066710555420699286L);
        dashedSearchKeyMask = Long.reverse(6629298651489370112L);
        dashedReplacementIndex = Integer.reverse(-805306368);
        dashedReplacementKey = Long.reverse(-5066710555420699286L);
        dashedReplacementKeyMask = Long.reverse(6629298651489370112L);
        underscoreSearchIndex = -2147483647 >>> 29 | -2147483647 << ~29 + 1;
        underscoreSearchKey = Long.reverse(-1896176417751870102L);
        underscoreReplacementIndex = Integer.reverse(-1342177280);
        underscoreReplacementKey = Long.reverse(-1896176417751870102L);
        underscoreSecondSearchIndex = 896 >>> 38 | 896 << ~38 + 1;
        underscoreSecondSearchKey = Long.reverse(-5066710555420699286L);
        underscoreSecondSearchKeyMask = Long.reverse(6629298651489370112L);
        underscoreSecondReplacementIndex = Integer.reverse(-268435456);
        underscoreSecondReplacementKey = Long.reverse(-5066710555420699286L);
        underscoreSecondReplacementKeyMask = Long.reverse(6629298651489370112L);
        decryptedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        placeholderPattern = Pattern.compile(decryptString0(patternIndex, patternKey));
        serverPackageName = Bukkit.getServer().getClass().getPackage().getName();
        shortPackageName = serverPackageName.replace(decryptString1(shortSearchIndex, shortSearchKey), decryptString2(shortReplacementIndex, shortReplacementKey ^ shortReplacementKeyMask));
        packageNameDashed = serverPackageName.replace(decryptString3(dashedSearchIndex, dashedSearchKey ^ dashedSearchKeyMask), decryptString4(dashedReplacementIndex, dashedReplacementKey ^ dashedReplacementKeyMask));
        packageNameUnderscore = serverPackageName.replace(decryptString7(underscoreSearchIndex, underscoreSearchKey), decryptString8(underscoreReplacementIndex, underscoreReplacementKey)).replace(decryptString5(underscoreSecondSearchIndex, underscoreSecondSearchKey ^ underscoreSecondSearchKeyMask), decryptString6(underscoreSecondReplacementIndex, underscoreSecondReplacementKey ^ underscoreSecondReplacementKeyMask));
    }

    public static String resolvePlaceholders(String input) {
        StringBuffer stringBuffer = new StringBuffer();
        Matcher matcher = placeholderPattern.matcher(input);
        while (matcher.find()) {
            String placeholder = matcher.group(placeholderGroup);
            decryptString9(ignoredIndex & ignoredMask, ignoredKey);
            String switchKey = placeholder;
            int caseIndex = noMatchCase;
            switch (switchKey.hashCode()) {
                case 3519:
                    if (switchKey.equals(decryptString10(dashedNameIndex & dashedNameMask, dashedNameKey))) {
                        caseIndex = dashedNameCase;
                    }
                    break;
                case 109204:
                    if (switchKey.equals(decryptString11(shortNameIndex, shortNameKey))) {
                        caseIndex = shortNameCase;
                    }
                    break;
                case 109808:
                    if (switchKey.equals(decryptString12(fullNameIndex, fullNameKey ^ fullNameKeyMask))) {
                        caseIndex = fullNameCase;
                    }
                    break;
                case 351608024:
                    if (switchKey.equals(decryptString13(underscoreNameIndex & underscoreNameMask, underscoreNameKey))) {
                        caseIndex = underscoreNameCase;
                    }
                    break;
                default:
                    break;
            }
            String replacement;
            switch (caseIndex) {
                case 0:
                    replacement = shortPackageName;
                    break;
                case 1:
                    replacement = packageNameDashed;
                    break;
                case 2:
                    replacement = serverPackageName;
                    break;
                case 3:
                    replacement = packageNameUnderscore;
                    break;
                default:
                    throw new IllegalArgumentException(decryptString14(errorPrefixIndex, errorPrefixKey ^ errorPrefixKeyMask) + placeholder);
            }
            if (!replacement.isEmpty() && matcher.end() < input.length() && input.charAt(matcher.end()) != separatorChar) {
                replacement = replacement + decryptString15(suffixIndex, suffixKey ^ suffixKeyMask);
            }
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    // Looked up by name from createCallSite; decrypts an entry of encodedStrings once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x3aL ^ 0xd2ad5376afa779d9L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherFailureText.decode("",
                        (byte) 86, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Generated
    private PlaceholderResolver() {
    }

    private static void initEncodedStrings() {
        try {
            keySeed = 6245004168188589469L;
            long key = keySeed ^ 0xd2ad5376afa779d9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = TypeSeparatorText.load("",
                                (byte) 38, 65);
                        encodedStrings[1] = StringArchive.resolve("",
                                (byte) 38, 68);
                        encodedStrings[2] = StringBundle.extract("",
                                (byte) 38, 70);
                        encodedStrings[3] = StringCatalog.load("",
                                (byte) 38, 65);
                        encodedStrings[4] = StringDepot.decode("",
                                (byte) 38, 69);
                        encodedStrings[5] = StringLedger.decode("",
                                (byte) 38, 69);
                        encodedStrings[6] = StringManifest.decode("",
                                (byte) 38, 69);
                        encodedStrings[7] = StringRegistry.decode("",
                                (byte) 38, 69);
                        encodedStrings[8] = StringRepository.read("",
                                (byte) 38, 66);
                        encodedStrings[9] = StringReserve.fetch("",
                                (byte) 38, 67);
                        encodedStrings[10] = StringStash.resolve("",
                                (byte) 38, 68);
                        encodedStrings[11] = StringStock.resolve("",
                                (byte) 38, 68);
                        encodedStrings[12] = StringReserve.decode("",
                                (byte) 38, 69);
                        encodedStrings[13] = StringBundle.extract("",
                                (byte) 38, 70);
                        encodedStrings[14] = StringSupply.load("",
                                (byte) 38, 65);
                        encodedStrings[15] = StringTable.extract("",
                                (byte) 38, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringRepository.resolve("",
                                (byte) 38, 68);
                        encodedStrings[1] = StringVault.fetch("",
                                (byte) 38, 67);
                        encodedStrings[2] = StringCatalog.read("",
                                (byte) 38, 66);
                        encodedStrings[3] = StringRegistry.read("",
                                (byte) 38, 66);
                        encodedStrings[4] = StringVault.decode("",
                                (byte) 38, 69);
                        encodedStrings[5] = StringCollection.fetch("",
                                (byte) 38, 67);
                        encodedStrings[6] = StringInventory.load("",
                                (byte) 38, 65);
                        encodedStrings[7] = StringInventory.decode("",
                                (byte) 38, 69);
                        encodedStrings[8] = StringLibrary.decode("",
                                (byte) 38, 69);
                        encodedStrings[9] = StringIndex.read("",
                                (byte) 38, 66);
                        encodedStrings[10] = StringBundle.load("",
                                (byte) 38, 65);
                        encodedStrings[11] = StringLedger.extract("",
                                (byte) 38, 70);
                        encodedStrings[12] = StringLedger.extract("",
                                (byte) 38, 70);
                        encodedStrings[13] = StringRegistry.fetch("",
                                (byte) 38, 67);
                        encodedStrings[14] = StringInventory.fetch("",
                                (byte) 38, 67);
                        encodedStrings[15] = StringStock.fetch("",
                                (byte) 38, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringRecord.read("",
                                (byte) 38, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringReservoir.read("",
                                (byte) 38, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Bootstrap for the decryptString call sites, bound to method "a".
    private static Object createCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite;
        try {
            mutableCallSite = new MutableCallSite(lookup.findStatic(PlaceholderResolver.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decode("", (byte) 31, 69), PlaceholderResolver.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(BootstrapFailureText.decode("", (byte) 31, 69) + string + TypeSeparatorText.extract("", (byte) 31, 70) + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    private static String decryptString0(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(1, MethodHandles.lookup().findStatic(PlaceholderResolver.class, "", PlaceholderResolver.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    private static String decryptString1(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString2(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(3, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString3(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(4, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString4(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(5, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString5(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(6, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString6(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(7, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString7(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(8, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString8(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(9, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString9(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(10, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString10(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(11);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(11, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString11(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(12);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(12, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString12(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(13);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(13, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString13(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(14);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(14, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString14(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(15);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(15, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static String decryptString15(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(16);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.store(16, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.store(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.passThrough(throwable);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCache store(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
