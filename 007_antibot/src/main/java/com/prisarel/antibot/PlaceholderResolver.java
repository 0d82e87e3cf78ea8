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

    private static int groupIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int choiceTwo;
    private static int choiceOne;
    private static long cipherSeed;
    private static int threeSecondTargetIndex;
    private static int threeReplacementIndex;
    private static int errorPrefixIndex;
    private static long oneReplacementMask;
    private static int choiceThree;
    private static int choiceZero;
    private static int oneTargetIndex;
    private static int choiceZeroNameIndexMask;
    private static long choiceTwoNameKey;
    private static long twoTargetMask;
    private static int encryptedCount;
    private static long threeReplacementMask;
    private static int twoTargetIndex;
    private static final String shadedPackageThree;
    private static int noChoice;
    private static String[] encryptedStrings;
    private static int choiceOneNameIndex;
    private static long twoTargetKey;
    private static long oneTargetKey;
    private static long patternKey;
    private static long choiceThreeNameKey;
    private static int threeTargetIndex;
    private static int twoReplacementIndex;
    private static int oneReplacementIndex;
    private static long discardedKey;
    private static long threeTargetMask;
    private static int discardedIndex = Integer.reverse(0);
    private static long discardedMask;
    private static final String shadedPackageOne;
    private static long threeSecondTargetKey;
    private static long choiceOneNameMask;
    private static long choiceZeroNameKey;
    private static long choiceOneNameKey;
    private static int threeSecondTargetIndexMask;
    private static int decryptedCount;
    private static final String serverPackage;
    private static long suffixMask;
    private static long patternMask;
    private static long oneReplacementKey;
    private static int threeSecondReplacementIndex;
    private static long twoReplacementKey;
    private static int threeSecondReplacementIndexMask;
    private static String[] decryptedStrings;
    private static long errorPrefixKey;
    private static long errorPrefixMask;
    private static int separator;
    private static int choiceZeroNameIndex;
    private static final String shadedPackageTwo;
    private static int choiceTwoNameIndex;
    private static long threeSecondReplacementKey;
    private static long suffixKey;
    private static int patternIndex;
    private static long threeReplacementKey;
    private static final Pattern placeholderPattern;
    private static int choiceThreeNameIndex;
    private static long threeTargetKey;
    private static int suffixIndex;
    private static long oneTargetMask;

    static {
        discardedKey = Long.reverse(-4281314179825302926L);
        discardedMask = Long.reverse(6196953087261802496L);
        noChoice = Integer.reverse(-1);
        choiceZeroNameIndex = Integer.reverse(Integer.MIN_VALUE);
        choiceZeroNameIndexMask = (-1 >>> 112 | -1 << -112) & ~0;
        choiceZeroNameKey = Long.reverse(-7884193881721699726L);
        choiceZero = Integer.reverse(0);
        choiceOneNameIndex = 4096 >>> 235 | 4096 << -235;
        choiceOneNameKey = Long.reverse(-4281314179825302926L);
        choiceOneNameMask = Long.reverse(6196953087261802496L);
        choiceOne = (256 >>> 200 | 256 << -200) & ~0;
        choiceTwoNameIndex = 1536 >>> 137 | 1536 << -137;
        choiceTwoNameKey = Long.reverse(-7884193881721699726L);
        choiceTwo = 2 >>> 192 | 2 << ~192 + 1;
        choiceThreeNameIndex = 4194304 >>> 148 | 4194304 << ~148 + 1;
        choiceThreeNameKey = Long.reverse(-7884193881721699726L);
        choiceThree = Integer.reverse(-1073741824);
        errorPrefixIndex = (80 >>> 164 | 80 << ~164 + 1) & ~0;
        errorPrefixKey = Long.reverse(-4281314179825302926L);
        errorPrefixMask = Long.reverse(6196953087261802496L);
        separator = Integer.reverse(1946157056);
        suffixIndex = (402653184 >>> 186 | 402653184 << -186) & ~0;
        suffixKey = Long.reverse(-4281314179825302926L);
        suffixMask = Long.reverse(6196953087261802496L);
        decryptedCount = (33554432 >>> 85 | 33554432 << ~85 + 1) & ~0;
        encryptedCount = (Integer.MIN_VALUE >>> 155 | Integer.MIN_VALUE << -155) & ~0;
        patternIndex = Integer.reverse(-536870912);
        patternKey = Long.reverse(-4281314179825302926L);
        patternMask = Long.reverse(6196953087261802496L);
        oneTargetIndex = (16 >>> 161 | 16 << ~161 + 1) & ~0;
        oneTargetKey = Long.reverse(-4281314179825302926L);
        oneTargetMask = Long.reverse(6196953087261802496L);
        oneReplacementIndex = Integer.reverse(-1879048192);
        oneReplacementKey = Long.reverse(-4281314179825302926L);
        oneReplacementMask = Long.reverse(6196953087261802496L);
        twoTargetIndex = Integer.reverse(1342177280);
        twoTargetKey = Long.reverse(-4281314179825302926L);
        twoTargetMask = Long.reverse(6196953087261802496L);
        twoReplacementIndex = (11 >>> 160 | 11 << ~160 + 1) & ~0;
        twoReplacementKey = Long.reverse(-7884193881721699726L);
        threeTargetIndex = Integer.reverse(805306368);
        threeTargetKey = Long.reverse(-4281314179825302926L);
        threeTargetMask = Long.reverse(6196953087261802496L);
        threeReplacementIndex = 27262976 >>> 21 | 27262976 << ~21 + 1;
        threeReplacementKey = Long.reverse(-4281314179825302926L);
        threeReplacementMask = Long.reverse(6196953087261802496L);
        threeSecondTargetIndex = Integer.reverse(1879048192);
        threeSecondTargetIndexMask = -1 >>> 179 | -1 << -179;
        threeSecondTargetKey = Long.reverse(-7884193881721699726L);
        threeSecondReplacementIndex = Integer.reverse(-268435456);
        threeSecondReplacementIndexMask = -1 >>> 134 | -1 << -134;
        threeSecondReplacementKey = Long.reverse(-7884193881721699726L);
        PlaceholderResolver.decryptedStrings = new String[decryptedCount];
        PlaceholderResolver.encryptedStrings = new String[encryptedCount];
        PlaceholderResolver.initStrings();
        placeholderPattern = Pattern.compile(PlaceholderResolver.linkedString0(patternIndex, patternKey ^ patternMask));
        serverPackage = Bukkit.getServer().getClass().getPackage().getName();
        shadedPackageOne = serverPackage.replace(PlaceholderResolver.linkedString1(oneTargetIndex, oneTargetKey ^ oneTargetMask), PlaceholderResolver.linkedString2(oneReplacementIndex, oneReplacementKey ^ oneReplacementMask));
        shadedPackageTwo = serverPackage.replace(PlaceholderResolver.linkedString3(twoTargetIndex, twoTargetKey ^ twoTargetMask), PlaceholderResolver.linkedString4(twoReplacementIndex, twoReplacementKey));
        shadedPackageThree = serverPackage.replace(PlaceholderResolver.linkedString7(threeTargetIndex, threeTargetKey ^ threeTargetMask), PlaceholderResolver.linkedString8(threeReplacementIndex, threeReplacementKey ^ threeReplacementMask)).replace(PlaceholderResolver.linkedString5(threeSecondTargetIndex & threeSecondTargetIndexMask, threeSecondTargetKey), PlaceholderResolver.linkedString6(threeSecondReplacementIndex & threeSecondReplacementIndexMask, threeSecondReplacementKey));
    }

    private static void initStrings() {
        try {
            cipherSeed = 5639023280442419491L;
            long seed = cipherSeed ^ 0x3aaab6099d0dfc0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // DES key bytes are the seed's bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringCipherG.decodeDelta("", (byte) 93, 68);
                        encryptedStrings[1] = EncodedStringTable1.decodeGamma("", (byte) 93, 67);
                        encryptedStrings[2] = EncodedStringTable2.decodeBeta("", (byte) 93, 66);
                        encryptedStrings[3] = EncodedStringTable4.decodeGamma("", (byte) 93, 67);
                        encryptedStrings[4] = EncodedStringTable6.decodeGamma("", (byte) 93, 67);
                        encryptedStrings[5] = EncodedStringTable7.decodeAlpha("", (byte) 93, 65);
                        encryptedStrings[6] = StringCipherG.decodeGamma("", (byte) 93, 67);
                        encryptedStrings[7] = EncodedStringTable7.decodeAlpha("", (byte) 93, 65);
                        encryptedStrings[8] = EncodedStringTable1.decodeDelta("", (byte) 93, 68);
                        encryptedStrings[9] = EncodedStringTable8.decodeAlpha("", (byte) 93, 65);
                        encryptedStrings[10] = EncodedStringTable9.decodeEpsilon("", (byte) 93, 69);
                        encryptedStrings[11] = EncodedStringTable4.decodeEpsilon("", (byte) 93, 69);
                        encryptedStrings[12] = EncodedStringTable1.decodeAlpha("", (byte) 93, 65);
                        encryptedStrings[13] = EncodedStringTable10.decodeDelta("", (byte) 93, 68);
                        encryptedStrings[14] = EncodedStringTable10.decodeEpsilon("", (byte) 93, 69);
                        encryptedStrings[15] = EncodedStringTable11.decodeGamma("", (byte) 93, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStringTable12.decodeAlpha("", (byte) 93, 65);
                        encryptedStrings[1] = EncodedStringTable13.decodeGamma("", (byte) 93, 67);
                        encryptedStrings[2] = EncodedStringTable4.decodeZeta("", (byte) 93, 70);
                        encryptedStrings[3] = EncodedStringTable14.decodeEpsilon("", (byte) 93, 69);
                        encryptedStrings[4] = EncodedStringTable15.decodeBeta("", (byte) 93, 66);
                        encryptedStrings[5] = EncodedStringTable7.decodeDelta("", (byte) 93, 68);
                        encryptedStrings[6] = EncodedStringTable7.decodeZeta("", (byte) 93, 70);
                        encryptedStrings[7] = EncodedStringTable16.decodeBeta("", (byte) 93, 66);
                        encryptedStrings[8] = EncodedStringTable11.decodeZeta("", (byte) 93, 70);
                        encryptedStrings[9] = EncodedStringTable14.decodeDelta("", (byte) 93, 68);
                        encryptedStrings[10] = EncodedStringTable17.decodeZeta("", (byte) 93, 70);
                        encryptedStrings[11] = EncodedStringTable13.decodeBeta("", (byte) 93, 66);
                        encryptedStrings[12] = EncodedStringTable18.decodeGamma("", (byte) 93, 67);
                        encryptedStrings[13] = EncodedStringTable15.decodeBeta("", (byte) 93, 66);
                        encryptedStrings[14] = EncodedStringTable19.decodeEpsilon("", (byte) 93, 69);
                        encryptedStrings[15] = EncodedStringTable20.decodeEpsilon("", (byte) 93, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStringTable15.decodeDelta("", (byte) 93, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStringTable6.decodeBeta("", (byte) 93, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static String replacePlaceholders(String message) {
        StringBuffer result = new StringBuffer();
        Matcher matcher = placeholderPattern.matcher(message);
        while (matcher.find()) {
            String replacePlaceholders;
            String key = matcher.group(groupIndex);
            PlaceholderResolver.linkedString9(discardedIndex, discardedKey ^ discardedMask);
            String string = key;
            int n = noChoice;
            switch (string.hashCode()) {
                case 109204: {
                    if (!string.equals(PlaceholderResolver.linkedString11(choiceZeroNameIndex & choiceZeroNameIndexMask, choiceZeroNameKey))) break;
                    n = choiceZero;
                    break;
                }
                case 3519: {
                    if (!string.equals(PlaceholderResolver.linkedString10(choiceOneNameIndex, choiceOneNameKey ^ choiceOneNameMask))) break;
                    n = choiceOne;
                    break;
                }
                case 109808: {
                    if (!string.equals(PlaceholderResolver.linkedString12(choiceTwoNameIndex, choiceTwoNameKey))) break;
                    n = choiceTwo;
                    break;
                }
                case 351608024: {
                    if (!string.equals(PlaceholderResolver.linkedString13(choiceThreeNameIndex, choiceThreeNameKey))) break;
                    n = choiceThree;
                    break;
                }
                default: {
                    break;
                }
            }
            switch (n) {
                case 0: {
                    replacePlaceholders = shadedPackageOne;
                    break;
                }
                case 1: {
                    replacePlaceholders = shadedPackageTwo;
                    break;
                }
                case 2: {
                    replacePlaceholders = serverPackage;
                    break;
                }
                case 3: {
                    replacePlaceholders = shadedPackageThree;
                    break;
                }
                default: {
                    throw new IllegalArgumentException(PlaceholderResolver.linkedString14(errorPrefixIndex, errorPrefixKey ^ errorPrefixMask) + key);
                }
            }
            if (!replacePlaceholders.isEmpty() && matcher.end() < message.length() && message.charAt(matcher.end()) != separator) {
                replacePlaceholders = replacePlaceholders + PlaceholderResolver.linkedString15(suffixIndex, suffixKey ^ suffixMask);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacePlaceholders));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long derivedKey = key ^ 0x6aL ^ 0x3aaab6099d0dfc0L;
        if (PlaceholderResolver.decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringCipherG.decodeAlpha("", (byte)84, 65));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            PlaceholderResolver.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(PlaceholderResolver.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return PlaceholderResolver.decryptedStrings[index];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlaceholderResolver.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringTable3.decodeBeta("", (byte)117, 66), PlaceholderResolver.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(EncodedStringTable5.decodeDelta("", (byte)117, 68) + name + EncodedStringTable7.decodeGamma("", (byte)117, 67) + type.toString(), ex);
        }
    }

    @Generated
    private PlaceholderResolver() {
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PlaceholderResolver.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString2(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString3(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString4(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString5(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString6(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString7(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString8(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString9(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString10(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString11(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString12(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString13(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString14(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString15(int n, long l) {
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16, CallSiteCache.site(PlaceholderResolver.bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Holds each lazily linked call site or the error raised while linking it
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
