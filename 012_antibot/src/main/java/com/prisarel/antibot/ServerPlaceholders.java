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

public final class ServerPlaceholders {

    private static int flagB = Integer.reverse(0);
    private static int flagC = Integer.reverse(-1);
    private static long seedD = Long.reverse(-4042121402331114091L);
    private static int defaultCode = Integer.reverse(-1);
    private static int flagF = (2097152 >>> 245 | 2097152 << ~245 + 1) & ~0;
    private static long seedG = Long.reverse(-3033315085800122987L);
    private static long seedH = Long.reverse(1297036692682702848L);
    private static int flagI = Integer.reverse(0);
    private static int flagJ = Integer.reverse(1073741824);
    private static long seedK = Long.reverse(-4042121402331114091L);
    private static int flagL = 268435456 >>> 124 | 268435456 << -124;
    private static int flagM = (1536 >>> 233 | 1536 << -233) & ~0;
    private static long seedN = Long.reverse(-4042121402331114091L);
    private static int flagO = 134217728 >>> 186 | 134217728 << ~186 + 1;
    private static int flagP = Integer.reverse(536870912);
    private static long seedQ = Long.reverse(-4042121402331114091L);
    private static int flagR = Integer.reverse(-1073741824);
    private static int flagS = (2560 >>> 105 | 2560 << ~105 + 1) & ~0;
    private static int flagT = Integer.reverse(-1);
    private static long seedU = Long.reverse(-4042121402331114091L);
    private static int flagV = 92 >>> 161 | 92 << -161;
    private static int flagW = Integer.reverse(1610612736);
    private static int flagX = Integer.reverse(-1);
    private static long seedY = Long.reverse(-4042121402331114091L);
    private static int flagZ = Integer.reverse(134217728);
    private static int flagAA = Integer.reverse(134217728);
    private static int flagAB = Integer.reverse(-536870912);
    private static long seedAC = Long.reverse(-4042121402331114091L);
    private static int flagAD = Integer.reverse(268435456);
    private static long seedAE = Long.reverse(-4042121402331114091L);
    private static int flagAF = 288 >>> 229 | 288 << -229;
    private static int flagAG = Integer.reverse(-1);
    private static long seedAH = Long.reverse(-4042121402331114091L);
    private static int flagAI = Integer.reverse(1342177280);
    private static long seedAJ = Long.reverse(-3033315085800122987L);
    private static long seedAK = Long.reverse(1297036692682702848L);
    private static int flagAL = Integer.reverse(-805306368);
    private static long seedAM = Long.reverse(-4042121402331114091L);
    private static int flagAN = Integer.reverse(805306368);
    private static int flagAO = Integer.reverse(-1);
    private static long seedAP = Long.reverse(-4042121402331114091L);
    private static int flagAQ = Integer.reverse(-1342177280);
    private static long seedAR = Long.reverse(-3033315085800122987L);
    private static long seedAS = Long.reverse(1297036692682702848L);
    private static int flagAT = (939524096 >>> 218 | 939524096 << -218) & ~0;
    private static long seedAU = Long.reverse(-3033315085800122987L);
    private static long seedAV = Long.reverse(1297036692682702848L);
    private static int flagAW = Integer.reverse(-268435456);
    private static int flagAX = Integer.reverse(-1);
    private static long seedAY = Long.reverse(-4042121402331114091L);

    private static String[] decryptedStrings = new String[flagZ];
    private static String[] encryptedStrings = new String[flagAA];
    static {
        initEncryptedStrings();
    }

    private static final Pattern placeholderPattern = Pattern.compile(linkSite0(flagAB, seedAC));
    private static int groupIndex = 8 >>> 131 | 8 << -131;
    private static final String shortVersion;
    private static final String apiVersion;
    private static final String fullVersion;
    private static final String serverPackage = Bukkit.getServer().getClass().getPackage().getName();

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ServerPlaceholders.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherD.decryptStringF("", (byte) 106, 70), ServerPlaceholders.class.getClassLoader())).asType(type));
        } catch (
                Exception e) {
            throw new RuntimeException(MessageDecoder.decryptStringD("", (byte) 106, 68) + name + MenuTextDecoder.decryptStringB("", (byte) 106, 66) + type.toString(), e);
        }
    }

    @Generated
    private ServerPlaceholders() {}

    private static void initEncryptedStrings() {
        try {
            encryptionKey = -6220824773190883413L;
            long keyA = encryptionKey ^ 0x1e412c950b281db6L;
            Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)).init(2, SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)).generateSecret(new DESKeySpec(new byte[]{(byte)(keyA >>> 56), (byte)(keyA << 8 >>> 56), (byte)(keyA << 16 >>> 56), (byte)(keyA << 24 >>> 56), (byte)(keyA << 32 >>> 56), (byte)(keyA << 40 >>> 56), (byte)(keyA << 48 >>> 56), (byte)(keyA << 56 >>> 56)})), new IvParameterSpec(new byte[8]));

            for (int round = 0; round < 1; round++) {
                switch (round) {
                    case 0 -> {
                        encryptedStrings[0] = StringCipherG.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[1] = StringCipherC.decryptStringC("", (byte) 99, 67);
                        encryptedStrings[2] = ErrorMessageDecoder1.decryptStringB("", (byte) 99, 66);
                        encryptedStrings[3] = StringCipherB.decryptStringC("", (byte) 99, 67);
                        encryptedStrings[4] = StringDecoderI.decryptStringF("", (byte) 99, 70);
                        encryptedStrings[5] = StringCipherG.decryptStringB("", (byte) 99, 66);
                        encryptedStrings[6] = StringCipherA2.decryptStringF("", (byte) 99, 70);
                        encryptedStrings[7] = StringCipherB3.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[8] = StringCipherA2.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[9] = StringCipherB2.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[10] = StringCipherC.decryptStringF("", (byte) 99, 70);
                        encryptedStrings[11] = StringCipherA.decryptStringC("", (byte) 99, 67);
                        encryptedStrings[12] = ErrorMessageDecoder1.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[13] = StringDecryptorD.decryptStringC("", (byte) 99, 67);
                        encryptedStrings[14] = DescriptorDecoder.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[15] = StringDecoderG.decryptStringB("", (byte) 99, 66);
                    }
                    case 1 -> {
                        encryptedStrings[0] = ErrorTextDecoder.decryptStringC("", (byte) 99, 67);
                        encryptedStrings[1] = StringCipherH.decryptStringD("", (byte) 99, 68);
                        encryptedStrings[2] = ErrorTextDecoder.decryptStringD("", (byte) 99, 68);
                        encryptedStrings[3] = StringCipherI.decryptStringA("", (byte) 99, 65);
                        encryptedStrings[4] = StringCipherD.decryptStringC("", (byte) 99, 67);
                        encryptedStrings[5] = StringCipherD.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[6] = StringCipherB2.decryptStringB("", (byte) 99, 66);
                        encryptedStrings[7] = StringCipherA2.decryptStringB("", (byte) 99, 66);
                        encryptedStrings[8] = ErrorMessageDecoder2.decryptStringB("", (byte) 99, 66);
                        encryptedStrings[9] = StringCipherA.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[10] = ChatTextDecoder.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[11] = StringDecoderG.decryptStringD("", (byte) 99, 68);
                        encryptedStrings[12] = ErrorMessageDecoder1.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[13] = StringCipherG.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[14] = DescriptorDecoder.decryptStringA("", (byte) 99, 69);
                        encryptedStrings[15] = StringCipherB3.decryptStringC("", (byte) 99, 67);
                    }
                    case 2 -> encryptedStrings[0] = StringCipherC2.decryptStringA("", (byte) 99, 65);
                    case 4 -> encryptedStrings[0] = StringCipherI.decryptStringD("", (byte) 99, 68);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = (seed ^ 0x48L ^ 0x1e412c950b281db6L);
        Cipher cipher;
        SecretKeyFactory factory;
        if (decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherA.decryptStringD("", (byte) 35, 68));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(new byte[] {(byte) (key >>> 56), (byte) (key << 8 >>> 56), (byte) (key << 16 >>> 56), (byte) (key << 24 >>> 56), (byte) (key << 32 >>> 56), (byte) (key << 40 >>> 56), (byte) (key << 48 >>> 56), (byte) (key << 56 >>> 56)})), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static String replacePlaceholders(String s) {
        StringBuffer result = new StringBuffer();
        Matcher matcher = placeholderPattern.matcher(s);

        while (matcher.find()) {
            String placeholder = matcher.group(groupIndex);
            linkSite9(flagB & flagC, seedD);
            String token = placeholder;

            int querys;
            querys = defaultCode;
            switch (token.hashCode()) {
                case 109204:
                    if (token.equals(linkSite11(flagF, seedG ^ seedH)))
                        querys = flagI;
                    break;
                case 3519:
                    if (token.equals(linkSite10(flagJ, seedK)))
                        querys = flagL;
                    break;
                case 109808:
                    if (token.equals(linkSite12(flagM, seedN)))
                        querys = flagO;
                    break;
                case 351608024:
                    if (token.equals(linkSite13(flagP, seedQ)))
                        querys = flagR;
                    break;
            }

            String replacement = switch (querys) {
                case 0 -> shortVersion;
                case 1 -> apiVersion;
                case 2 -> serverPackage;
                case 3 -> fullVersion;
                default ->
                        throw new IllegalArgumentException(linkSite14(flagS & flagT, seedU) + placeholder);
            };

            if (!replacement.isEmpty() && matcher.end() < s.length() && s.charAt(matcher.end()) != flagV) {
                replacement += linkSite15(flagW & flagX, seedY);
            }

            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(result);
        return result.toString();
    }

    private static long encryptionKey;
    static {
        shortVersion = serverPackage.replace(linkSite1(flagAD, seedAE), linkSite2(flagAF & flagAG, seedAH));
        apiVersion = serverPackage.replace(linkSite3(flagAI, seedAJ ^ seedAK), linkSite4(flagAL, seedAM));
        fullVersion = serverPackage
            .replace(linkSite7(flagAN & flagAO, seedAP), linkSite8(flagAQ, seedAR ^ seedAS))
            .replace(linkSite5(flagAT, seedAU ^ seedAV), linkSite6(flagAW & flagAX, seedAY));
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable cause)
            throws T {
        throw (T) cause;
    }
    private static String linkSite0(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 0);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static MethodHandle linkHandle() {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 1);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, MethodHandles.lookup().findStatic(ServerPlaceholders.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                cachedEx = CallSiteLinkage.cache(sub, null, CallSiteLinkage.failure(e));
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        return (MethodHandle)cachedEx.get();
    }
    private static MethodType bootstrapType() {
        final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }
    private static MethodType decryptSiteType() {
        final Class<?>[] array = { int.class, long.class };
        return MethodType.methodType(String.class, array);
    }
    private static String linkSite1(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 2);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite2(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 3);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite3(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 4);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite4(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 5);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite5(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 6);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite6(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 7);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite7(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 8);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite8(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 9);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite9(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 10);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite10(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 11);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite11(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 12);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite12(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 13);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite13(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 14);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite14(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 15);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    private static String linkSite15(final int pad, final long seed) {
        final AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        int sub;
        CallSiteLinkage cachedEx = cache.get(sub = 16);
        if (cachedEx == null) {
            try {
                cachedEx = CallSiteLinkage.cache(sub, CallSiteLinkage.createCallSite(linkHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (final LinkageError e) {
                cachedEx = CallSiteLinkage.cache(sub, null, e);
            }
        }
        try {
            return (String)((CallSite)cachedEx.get()).getTarget().invokeExact(pad, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }
    // Caches each linked call site (or its linkage failure) by slot.
    private static final class CallSiteLinkage
    {
        final static AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        private CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage cache(final int idx, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(idx);
        }
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static Object createCallSite(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)result).getTarget().type().equals(args[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                    }
                }
                throw new BootstrapMethodError();
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                out = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(ex.getMessage());
            }
            out.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return out;
        }
        static <T extends Throwable> RuntimeException passThrough(final Throwable cause)
                throws T {
            throw (T)cause;
        }
        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(17);
        }
    }
}
