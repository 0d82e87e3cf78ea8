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

public final class PlaceholderReplacer {
    private static long playerReplacementKey;
    private static long resolvedTargetKey;
    private static final Pattern placeholderPattern;
    private static long playerTargetKeyMask;
    private static long resolvedSecondReplacementKey;
    private static final String resolvedServerPackage;
    private static int resolvedKind;
    private static int bukkitTargetIndex;
    private static int patternIndex;
    private static long playerTargetKey;
    private static int encryptedCount;
    private static long bukkitNameKey;
    private static long resolvedSecondTargetKey;
    private static int playerReplacementIndex;
    private static final String bukkitPackage;
    private static int resolvedSecondTargetIndex;
    private static String[] encryptedStrings;
    private static int defaultKind;
    private static long bukkitReplacementKey;
    private static int probeIndex;
    private static long resolvedNameKey;
    private static int playerNameIndex;
    private static int decryptedCount;
    private static int errorPrefixIndex;
    private static int resolvedReplacementIndex;
    private static long probeKey;
    private static int resolvedNameIndex;
    private static String[] decryptedStrings;
    private static long serverNameKey;
    private static int bukkitTargetIndexMask;
    private static long errorPrefixKey;
    private static long suffixKeyMask;
    private static int playerKind;
    private static long bukkitTargetKey;
    // Regex group that holds the placeholder name
    private static int placeholderGroup = 64 >>> 102 | 64 << ~102 + 1;
    private static int serverNameIndex;
    private static long resolvedNameKeyMask;
    private static int bukkitReplacementIndex;
    private static int resolvedReplacementIndexMask;
    private static long suffixKey;
    private static long playerNameKey;
    private static long keySeed;
    private static long resolvedReplacementKey;
    private static int serverNameIndexMask;
    private static int resolvedTargetIndex;
    private static int separatorChar;
    private static int suffixIndex;
    private static final String playerPackage;
    private static long patternKey;
    private static int resolvedSecondReplacementIndex;
    private static int probeIndexMask;
    private static int serverKind;
    private static int bukkitNameIndex;
    private static final String serverPackage;
    private static int playerTargetIndex;
    private static int bukkitKind;
    private static long resolvedSecondTargetKeyMask;
    private static long patternKeyMask;

    // Loads the encrypted string table read by a(int, long)
    private static void initEncryptedStrings() {
        try {
            keySeed = 1128620552790126287L;
            long keyBits = keySeed ^ 0x4ab29ed7a63eca44L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderK.B("", (byte) 86, 66);
                        encryptedStrings[1] = StringDecoderF.A("", (byte) 86, 65);
                        encryptedStrings[2] = Cipher16.F("", (byte) 86, 70);
                        encryptedStrings[3] = Cipher22.B("", (byte) 86, 66);
                        encryptedStrings[4] = ErrorTextDecoder.A("", (byte) 86, 65);
                        encryptedStrings[5] = Cipher7.A("", (byte) 86, 65);
                        encryptedStrings[6] = StringDecoderF.F("", (byte) 86, 70);
                        encryptedStrings[7] = Cipher12.B("", (byte) 86, 66);
                        encryptedStrings[8] = Cipher8.B("", (byte) 86, 66);
                        encryptedStrings[9] = Cipher1.C("", (byte) 86, 67);
                        encryptedStrings[10] = Cipher10.B("", (byte) 86, 66);
                        encryptedStrings[11] = StringDecoderK.D("", (byte) 86, 68);
                        encryptedStrings[12] = Cipher7.F("", (byte) 86, 70);
                        encryptedStrings[13] = StringDecoderK.B("", (byte) 86, 66);
                        encryptedStrings[14] = Cipher20.D("", (byte) 86, 68);
                        encryptedStrings[15] = Cipher13.decodeStringB("", (byte) 86, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Cipher2.B("", (byte) 86, 66);
                        encryptedStrings[1] = ByteStringDecoder.D("", (byte) 86, 68);
                        encryptedStrings[2] = Cipher20.C("", (byte) 86, 67);
                        encryptedStrings[3] = Cipher2.A("", (byte) 86, 65);
                        encryptedStrings[4] = ProtocolTextDecoder.E("", (byte) 86, 69);
                        encryptedStrings[5] = Cipher3.B("", (byte) 86, 66);
                        encryptedStrings[6] = Cipher24.A("", (byte) 86, 65);
                        encryptedStrings[7] = Cipher6.A("", (byte) 86, 65);
                        encryptedStrings[8] = ChannelTextDecoder.B("", (byte) 86, 66);
                        encryptedStrings[9] = Cipher15.B("", (byte) 86, 66);
                        encryptedStrings[10] = Cipher12.C("", (byte) 86, 67);
                        encryptedStrings[11] = ErrorTextDecoder.B("", (byte) 86, 66);
                        encryptedStrings[12] = Cipher22.C("", (byte) 86, 67);
                        encryptedStrings[13] = StringDecoderB2.B("", (byte) 86, 66);
                        encryptedStrings[14] = Cipher6.B("", (byte) 86, 66);
                        encryptedStrings[15] = ByteStringDecoder.E("", (byte) 86, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = Cipher24.F("", (byte) 86, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ProtocolTextDecoder.C("", (byte) 86, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    static {
        probeIndex = Integer.reverse(0);
        probeIndexMask = -1 >>> 72 | -1 << ~72 + 1;
        probeKey = Long.reverse(7887283979325642224L);
        defaultKind = (-1 >>> 141 | -1 << -141) & ~0;
        bukkitNameIndex = Integer.reverse(Integer.MIN_VALUE);
        bukkitNameKey = Long.reverse(7887283979325642224L);
        bukkitKind = Integer.reverse(0);
        playerNameIndex = Integer.reverse(1073741824);
        playerNameKey = Long.reverse(7887283979325642224L);
        playerKind = 134217728 >>> 123 | 134217728 << -123;
        serverNameIndex = (24576 >>> 173 | 24576 << -173) & ~0;
        serverNameIndexMask = Integer.reverse(-1);
        serverNameKey = Long.reverse(7887283979325642224L);
        serverKind = (1073741824 >>> 93 | 1073741824 << ~93 + 1) & ~0;
        resolvedNameIndex = Integer.reverse(536870912);
        resolvedNameKey = Long.reverse(-903742493301565968L);
        resolvedNameKeyMask = Long.reverse(-7061644215716937728L);
        resolvedKind = Integer.reverse(-1073741824);
        errorPrefixIndex = 163840 >>> 111 | 163840 << -111;
        errorPrefixKey = Long.reverse(7887283979325642224L);
        separatorChar = (1507328 >>> 79 | 1507328 << ~79 + 1) & ~0;
        suffixIndex = 6144 >>> 170 | 6144 << -170;
        suffixKey = Long.reverse(-903742493301565968L);
        suffixKeyMask = Long.reverse(-7061644215716937728L);
        decryptedCount = (134217728 >>> 23 | 134217728 << ~23 + 1) & ~0;
        encryptedCount = (1073741824 >>> 26 | 1073741824 << -26) & ~0;
        patternIndex = Integer.reverse(-536870912);
        patternKey = Long.reverse(-903742493301565968L);
        patternKeyMask = Long.reverse(-7061644215716937728L);
        bukkitTargetIndex = (256 >>> 37 | 256 << ~37 + 1) & ~0;
        bukkitTargetIndexMask = Integer.reverse(-1);
        bukkitTargetKey = Long.reverse(7887283979325642224L);
        bukkitReplacementIndex = (603979776 >>> 90 | 603979776 << ~90 + 1) & ~0;
        bukkitReplacementKey = Long.reverse(7887283979325642224L);
        playerTargetIndex = Integer.reverse(1342177280);
        playerTargetKey = Long.reverse(-903742493301565968L);
        playerTargetKeyMask = Long.reverse(-7061644215716937728L);
        playerReplacementIndex = Integer.reverse(-805306368);
        playerReplacementKey = Long.reverse(7887283979325642224L);
        resolvedTargetIndex = 50331648 >>> 118 | 50331648 << -118;
        resolvedTargetKey = Long.reverse(7887283979325642224L);
        resolvedReplacementIndex = Integer.reverse(-1342177280);
        resolvedReplacementIndexMask = (-1 >>> 150 | -1 << -150) & ~0;
        resolvedReplacementKey = Long.reverse(7887283979325642224L);
        resolvedSecondTargetIndex = 448 >>> 5 | 448 << ~5 + 1;
        resolvedSecondTargetKey = Long.reverse(-903742493301565968L);
        resolvedSecondTargetKeyMask = Long.reverse(-7061644215716937728L);
        resolvedSecondReplacementIndex = Integer.reverse(-268435456);
        resolvedSecondReplacementKey = Long.reverse(7887283979325642224L);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        placeholderPattern = Pattern.compile(decryptPattern(patternIndex, patternKey ^ patternKeyMask));
        serverPackage = ((
                Object) Bukkit.getServer())
                .getClass()
                .getPackage()
                .getName();
        bukkitPackage = serverPackage
                .replace(
                        decryptBukkitTarget(bukkitTargetIndex & bukkitTargetIndexMask, bukkitTargetKey),
                        decryptBukkitReplacement(bukkitReplacementIndex, bukkitReplacementKey)
                );
        playerPackage = serverPackage
                .replace(
                        decryptPlayerTarget(playerTargetIndex, playerTargetKey ^ playerTargetKeyMask),
                        decryptPlayerReplacement(playerReplacementIndex, playerReplacementKey)
                );
        resolvedServerPackage = serverPackage
                .replace(
                        decryptResolvedTarget(resolvedTargetIndex, resolvedTargetKey),
                        decryptResolvedReplacement(resolvedReplacementIndex & resolvedReplacementIndexMask,
                                resolvedReplacementKey)
                )
                .replace(
                        decryptResolvedSecondTarget(resolvedSecondTargetIndex,
                                resolvedSecondTargetKey ^ resolvedSecondTargetKeyMask),
                        decryptResolvedSecondReplacement(resolvedSecondReplacementIndex, resolvedSecondReplacementKey)
                );
    }

    public static String replacePlaceholders(String value) {
        StringBuffer stringBuffer = new StringBuffer();
        Matcher matcher = placeholderPattern.matcher(value);

        while (matcher.find()) {
            String placeholder = matcher.group(placeholderGroup);
            decryptProbe(probeIndex & probeIndexMask, probeKey);
            String placeholderName = placeholder;
            int kind = defaultKind;

            switch (placeholderName.hashCode()) {
                case 3519: {
                    if (placeholderName.equals(decryptPlayerName(playerNameIndex, playerNameKey))) {
                        kind = playerKind;
                    }
                    break;
                }
                case 109204: {
                    if (placeholderName.equals(decryptBukkitName(bukkitNameIndex, bukkitNameKey))) {
                        kind = bukkitKind;
                    }
                    break;
                }
                case 109808: {
                    if (placeholderName.equals(decryptServerName(serverNameIndex & serverNameIndexMask, serverNameKey))) {
                        kind = serverKind;
                    }
                    break;
                }
                case 351608024: {
                    if (placeholderName.equals(decryptResolvedName(resolvedNameIndex,
                            resolvedNameKey ^ resolvedNameKeyMask))) {
                        kind = resolvedKind;
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            String replacement;

            switch (kind) {
                case 0: {
                    replacement = bukkitPackage;
                    break;
                }
                case 1: {
                    replacement = playerPackage;
                    break;
                }
                case 2: {
                    replacement = serverPackage;
                    break;
                }
                case 3: {
                    replacement = resolvedServerPackage;
                    break;
                }
                default: {
                    throw new IllegalArgumentException(decryptErrorPrefix(errorPrefixIndex, errorPrefixKey) + placeholder);
                }
            }

            if (!replacement.isEmpty() && matcher.end() < value.length() && value.charAt(matcher.end()) != separatorChar) {
                replacement = replacement + decryptSuffix(suffixIndex, suffixKey ^ suffixKeyMask);
            }
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    // Decrypts and caches the string at the given index; the call-site bootstrap finds this method by its name
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = key
                ^ 0x79L
                ^ 0x4ab29ed7a63eca44L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher16.E("", (byte) 100, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap that links a call site to a(int, long)
    private static Object $$bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlaceholderReplacer.class, (new String(new byte[]{97}, StandardCharsets.UTF_8)), MethodType.fromMethodDescriptorString(StringDecoderB.E("", (byte) 8, 69), PlaceholderReplacer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ByteStringDecoder.E("", (byte) 8, 69) + name + Cipher11.D("", (byte) 8, 68) + type.toString(), e);
        }
    }

    @Generated
    private PlaceholderReplacer() {
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // Each of the following links its own call site on first use and decrypts through it
    private static String decryptPattern(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(0, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(1,
                        MethodHandles.lookup().findStatic(PlaceholderReplacer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptBukkitTarget(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(2, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptBukkitReplacement(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(3, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptPlayerTarget(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(4, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptPlayerReplacement(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(5, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptResolvedSecondTarget(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(6, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptResolvedSecondReplacement(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(7, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptResolvedTarget(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(8, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptResolvedReplacement(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(9, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptProbe(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(10, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptPlayerName(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(11, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptBukkitName(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(12, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptServerName(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(13, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptResolvedName(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(14, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptErrorPrefix(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(15, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static String decryptSuffix(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(16, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object made = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            LinkageError error = thrown.getCause() instanceof LinkageError ?
                    (LinkageError) thrown.getCause() :
                    ((LinkageError) (thrown instanceof IllegalAccessException ?
                            new IllegalAccessError(thrown.getMessage()) :
                            (thrown instanceof NoSuchMethodException ?
                                    new NoSuchMethodError(thrown.getMessage()) :
                                    (thrown instanceof NoSuchFieldException ?
                                            new NoSuchFieldError(thrown.getMessage()) :
                                            new IncompatibleClassChangeError(thrown.getMessage())))));
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <X extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws X {
            throw (X) thrown;
        }
    }

}
