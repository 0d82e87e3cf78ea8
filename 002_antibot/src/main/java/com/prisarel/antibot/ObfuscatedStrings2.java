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

public final class ObfuscatedStrings2 {

    private static final Pattern placeholderPattern;
    private static final String serverPackageName;
    private static final String packageTokenA;
    private static final String packageTokenC;
    private static final String packageTokenB;
    private static final int matchGroupIndex = Integer.reverse(Integer.MIN_VALUE);
    private static final int zeroShift = 0 >>> 182 | 0 << -182;

    private static long cipherSeedC;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    private static final int cacheSizeAb = Integer.reverse(134217728);
    private static final int cacheSizeAc = Integer.reverse(134217728);

    private static final long seedD = Long.reverse(-9031356681496127556L);
    private static final long seedE = Long.reverse(-1585267068834414592L);
    private static final int defaultSelector = Integer.reverse(-1);
    private static final int shiftG = 256 >>> 40 | 256 << ~40 + 1;
    private static final int maskH = -1 >>> 44 | -1 << ~44 + 1;
    private static final long seedI = Long.reverse(7541889947227297724L);
    private static final int flagJ = Integer.reverse(0);
    private static final int flagK = Integer.reverse(1073741824);
    private static final long seedL = Long.reverse(-9031356681496127556L);
    private static final long seedM = Long.reverse(-1585267068834414592L);
    private static final int stateN = (1024 >>> 74 | 1024 << -74) & ~0;
    private static final int maskO = Integer.reverse(-1073741824);
    private static final long seedP = Long.reverse(7541889947227297724L);
    private static final int flagQ = 4 >>> 129 | 4 << ~129 + 1;
    private static final int maskR = Integer.reverse(536870912);
    private static final long seedS = Long.reverse(-9031356681496127556L);
    private static final long seedT = Long.reverse(-1585267068834414592L);
    private static final int shortMaskU = 49152 >>> 78 | 49152 << ~78 + 1;
    private static final int maskV = Integer.reverse(-1610612736);
    private static final long seedW = Long.reverse(7541889947227297724L);
    private static final int charCheckX = Integer.reverse(1946157056);
    private static final int flagY = Integer.reverse(1610612736);
    private static final long seedZ = Long.reverse(-9031356681496127556L);
    private static final long seedAa = Long.reverse(-1585267068834414592L);

    private static final int shiftAd = (3670016 >>> 115 | 3670016 << ~115 + 1) & ~0;
    private static final long seedAe = Long.reverse(-9031356681496127556L);
    private static final long seedAf = Long.reverse(-1585267068834414592L);
    private static final int shiftAg = (8 >>> 224 | 8 << ~224 + 1) & ~0;
    private static final int maskAh = Integer.reverse(-1);
    private static final long seedAi = Long.reverse(7541889947227297724L);
    private static final int maskAj = 36864 >>> 12 | 36864 << ~12 + 1;
    private static final long seedAk = Long.reverse(7541889947227297724L);

    private static final int intOffsetAl = (2621440 >>> 114 | 2621440 << ~114 + 1) & ~0;
    private static final long seedAm = Long.reverse(-9031356681496127556L);
    private static final long seedAn = Long.reverse(-1585267068834414592L);
    private static final int shiftAo = 5632 >>> 201 | 5632 << -201;
    private static final long seedAp = Long.reverse(-9031356681496127556L);
    private static final long seedAq = Long.reverse(-1585267068834414592L);
    private static final int maskAr = Integer.reverse(805306368);
    private static final long seedAs = Long.reverse(-9031356681496127556L);
    private static final long seedAt = Long.reverse(-1585267068834414592L);

    private static final int maskAu = (832 >>> 166 | 832 << ~166 + 1) & ~0;
    private static final int maskAv = (-1 >>> 147 | -1 << ~147 + 1) & ~0;
    private static final long encodedSeedAw = Long.reverse(7541889947227297724L);
    private static final int shiftAx = 7 >>> 63 | 7 << -63;
    private static final long seedAy = Long.reverse(-9031356681496127556L);
    private static final long seedAz = Long.reverse(-1585267068834414592L);
    private static final int maskBa = Integer.reverse(-268435456);
    private static final long seedBb = Long.reverse(7541889947227297724L);

    static {
        decodedStrings = new String[cacheSizeAb];
        encodedStrings = new String[cacheSizeAc];
        initEncodedStrings();

        placeholderPattern = Pattern.compile(stringSite0(shiftAd, seedAe ^ seedAf));
        serverPackageName = Bukkit.getServer().getClass().getPackage().getName();
        packageTokenA = serverPackageName.replace(stringSite1(shiftAg & maskAh, seedAi), stringSite2(maskAj, seedAk));
        packageTokenB = serverPackageName.replace(stringSite3(intOffsetAl, seedAm ^ seedAn), stringSite4(shiftAo, seedAp ^ seedAq));
        packageTokenC = serverPackageName.replace(stringSite7(maskAr, seedAs ^ seedAt), stringSite8(maskAu & maskAv, encodedSeedAw))
                .replace(stringSite5(shiftAx, seedAy ^ seedAz), stringSite6(maskBa, seedBb));
    }

    // Looked up by name from createCallSite; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long v = key;
        v ^= 0x57L;
        v ^= 0x5156e0091589eed3L;
        if (decodedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                final byte[] cipherName = new byte[]{};
                final byte[] keyFactoryName = new byte[]{};

                c = Cipher.getInstance(new String(cipherName, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(keyFactoryName, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.chunk("", (byte) 119, 67));
            }
            final byte[] keyBS = new byte[8];
            keyBS[0] = (byte) (v >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBS[i] = (byte) (v << (i * 8) >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBS)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Replaces each placeholder matched by the pattern with a package name derived from the server's package.
     */
    public static String replacePlaceholders(String text) {
        StringBuffer sb = new StringBuffer();
        Matcher matcher = placeholderPattern.matcher(text);
        while (matcher.find()) {
            String prefix = matcher.group(matchGroupIndex);

            stringSite9(zeroShift, seedD ^ seedE);

            int selector = defaultSelector;
            switch (prefix.hashCode()) {
                case 3519:
                    if (prefix.equals(stringSite10(flagK, seedL ^ seedM))) selector = stateN;
                    break;
                case 109204:
                    if (prefix.equals(stringSite11(shiftG & maskH, seedI))) selector = flagJ;
                    break;
                case 109808:
                    if (prefix.equals(stringSite12(maskO, seedP))) selector = flagQ;
                    break;
                case 351608024:
                    if (prefix.equals(stringSite13(maskR, seedS ^ seedT))) selector = shortMaskU;
                    break;
            }

            String replacement;
            switch (selector) {
                case 0:
                    replacement = packageTokenA;
                    break;
                case 1:
                    replacement = packageTokenB;
                    break;
                case 2:
                    replacement = serverPackageName;
                    break;
                case 3:
                    replacement = packageTokenC;
                    break;
                default:
                    throw new IllegalArgumentException(stringSite14(maskV, seedW) + prefix);
            }

            if (!replacement.isEmpty() && matcher.end() < text.length()) {
                char nextChar = text.charAt(matcher.end());
                if (nextChar != charCheckX) {
                    replacement += stringSite15(flagY, seedZ ^ seedAa);
                }
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            final byte[] methodName = new byte[]{'a'};
            return new MutableCallSite(lookup.findStatic(ObfuscatedStrings2.class, new String(methodName, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.chunk("", (byte) 94, 67), ObfuscatedStrings2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC2.segment("", (byte) 94, 69) + name + BlockDecoder.slice("", (byte) 94, 70) + type.toString(), e);
        }
    }

    private static void initEncodedStrings() {
        try {
            cipherSeedC = 4461178146522420545L;
            long v = cipherSeedC;
            v ^= 0x5156e0091589eed3L;
            final byte[] cipherName = new byte[]{};
            final byte[] keyFactoryName = new byte[]{};

            Cipher c = Cipher.getInstance(new String(cipherName, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(keyFactoryName, StandardCharsets.UTF_8));
            final byte[] keyBS = new byte[8];
            keyBS[0] = (byte) (v >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBS[i] = (byte) (v << (i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBS)), new IvParameterSpec(new byte[8]));
            int VC = 1;
            for (int I = 0; I < VC; I++)
                switch (I) {
                    case 0:
                        encodedStrings[0] = AlgorithmStrings.chunk("", (byte) 3, 67);
                        encodedStrings[1] = StringDecoderF2.fragment("", (byte) 3, 68);
                        encodedStrings[2] = StringDecoderF.part("", (byte) 3, 65);
                        encodedStrings[3] = StringDecoder1.piece("", (byte) 3, 66);
                        encodedStrings[4] = DescriptorDecoder.fragment("", (byte) 3, 68);
                        encodedStrings[5] = StringDecoderF.segment("", (byte) 3, 69);
                        encodedStrings[6] = StringDecoderE3.segment("", (byte) 3, 69);
                        encodedStrings[7] = BlockDecoder.segment("", (byte) 3, 69);
                        encodedStrings[8] = StringDecoderK.slice("", (byte) 3, 70);
                        encodedStrings[9] = StringDecoder1.piece("", (byte) 3, 66);
                        encodedStrings[10] = StringDecoder4.piece("", (byte) 3, 66);
                        encodedStrings[11] = BlockDecoder.segment("", (byte) 3, 69);
                        encodedStrings[12] = StringDecoder04.chunk("", (byte) 3, 67);
                        encodedStrings[13] = DescriptorDecoder.chunk("", (byte) 3, 67);
                        encodedStrings[14] = StringDecoder1.fragment("", (byte) 3, 68);
                        encodedStrings[15] = StringDecoder04.slice("", (byte) 3, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderH2.fragment("", (byte) 3, 68);
                        encodedStrings[1] = StringDecoderTwo.fragment("", (byte) 3, 68);
                        encodedStrings[2] = StringDecoderA2.segment("", (byte) 3, 69);
                        encodedStrings[3] = ChatStrings.slice("", (byte) 3, 70);
                        encodedStrings[4] = StringDecoderK.fragment("", (byte) 3, 68);
                        encodedStrings[5] = StringDecoderD3.fragment("", (byte) 3, 68);
                        encodedStrings[6] = StringDecoderH2.chunk("", (byte) 3, 67);
                        encodedStrings[7] = StringDecoderF.chunk("", (byte) 3, 67);
                        encodedStrings[8] = MessageDecoder.fragment("", (byte) 3, 68);
                        encodedStrings[9] = StringDecoderC2.part("", (byte) 3, 65);
                        encodedStrings[10] = AlgorithmStrings.piece("", (byte) 3, 66);
                        encodedStrings[11] = BlockDecryptor.chunk("", (byte) 3, 67);
                        encodedStrings[12] = StringDecoderD3.slice("", (byte) 3, 70);
                        encodedStrings[13] = ChatStrings.segment("", (byte) 3, 69);
                        encodedStrings[14] = ChatStrings.fragment("", (byte) 3, 68);
                        encodedStrings[15] = StringDecoderC2.piece("", (byte) 3, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ChatStrings.chunk("", (byte) 3, 67);
                        break;
                    case 4:
                        encodedStrings[0] = BlockDecoder.slice("", (byte) 3, 70);
                        break;
                }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    private ObfuscatedStrings2() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(0, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(ObfuscatedStrings2.class, "", ObfuscatedStrings2.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] bs = {MethodHandles.Lookup.class, String.class, MethodType.class};
        Class<?> cs = Object.class;
        return MethodType.methodType(cs, bs);
    }

    private static MethodType stringSiteType() {
        Class<?>[] ds = {int.class, Long.TYPE};
        Class<?> es = String.class;
        return MethodType.methodType(es, ds);
    }

    private static String stringSite1(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(2, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite2(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(3, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite3(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(4, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite4(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(5, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite5(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(6, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite6(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(7, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite7(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(8, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite8(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(9, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite9(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(10, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite10(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(11, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite11(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(12, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite12(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(13, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite13(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(14, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite14(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(15, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static String stringSite15(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(16, CallSiteLinkage.linkSite(ObfuscatedStrings2.bootstrapHandle(), MethodHandles.lookup(), "", ObfuscatedStrings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
