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

public final class decryptedStrings {
    private static final String dashedPackageName;
    private static final String serverPackageName;
    private static final String slashedPackageName;
    private static final String versionPackageName;
    private static final Pattern placeholderPattern;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static int zeroMask;
    private static long warmupKey;
    private static int defaultTarget;
    private static int groupIndex = 1 >>> 96 | 1 << ~96 + 1;
    private static int charCheckValue;
    private static int missingTargetCode;
    private static long missingTargetKey;
    private static long missingTargetKeyXor;
    private static long desKeySeed;
    private static int hash109204Index;
    private static long hash109204Key;
    private static long hash109204KeyXor;
    private static int hash109204Target;
    private static int hash3519Index;
    private static long hash3519Key;
    private static long hash3519KeyXor;
    private static int hash3519Target;
    private static int hash109808Index;
    private static long hash109808Key;
    private static int hash109808Target;
    private static int hash351608024Index;
    private static int hash351608024IndexMask;
    private static long hash351608024Key;
    private static int hash351608024Target;
    private static int separatorIndex;
    private static int separatorIndexMask;
    private static long separatorKey;
    private static int cacheSize;
    private static int encryptedCount;
    private static int patternIndex;
    private static int patternIndexMask;
    private static long patternKey;
    private static int dashedSearchIndex;
    private static long dashedSearchKey;
    private static int dashedReplaceIndex;
    private static long dashedReplaceKey;
    private static long dashedReplaceKeyXor;
    private static int slashedSearchIndex;
    private static long slashedSearchKey;
    private static long slashedSearchKeyXor;
    private static int slashedReplaceIndex;
    private static int slashedReplaceIndexMask;
    private static long slashedReplaceKey;
    private static int versionSearchIndex;
    private static long versionSearchKey;
    private static long versionSearchKeyXor;
    private static int versionReplaceIndex;
    private static int versionReplaceIndexMask;
    private static long versionReplaceKey;
    private static int versionSecondSearchIndex;
    private static long versionSecondSearchKey;
    private static long versionSecondSearchKeyXor;
    private static int versionSecondReplaceIndex;
    private static long versionSecondReplaceKey;
    private static long versionSecondReplaceKeyXor;

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(decryptedStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(decryptedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConnectionLimiter.unpack("", (byte) 69, 67), decryptedStrings.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderB.unwrap("", (byte) 69, 69) + name + KeyedTextDecoder.unwrap("", (byte) 69, 69) + type.toString(), ex);
        }
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    @Generated
    private decryptedStrings() {
    }

    public static String resolvePlaceholders(String input) {
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = placeholderPattern.matcher(input);
        while (matcher.find()) {
            String placeholder = matcher.group(groupIndex);
            linkedString9(zeroMask, warmupKey);
            String str = placeholder;
            int target = defaultTarget;
            // match the placeholder name by hash first, then by the decoded string
            switch (str.hashCode()) {
                case 3519:
                    if (str.equals(linkedString10(hash3519Index, hash3519Key ^ hash3519KeyXor))) {
                        target = hash3519Target;
                    }
                    break;
                case 109204:
                    if (str.equals(linkedString11(hash109204Index, hash109204Key ^ hash109204KeyXor))) {
                        target = hash109204Target;
                    }
                    break;
                case 109808:
                    if (str.equals(linkedString12(hash109808Index, hash109808Key))) {
                        target = hash109808Target;
                    }
                    break;
                case 351608024:
                    if (str.equals(linkedString13(hash351608024Index & hash351608024IndexMask, hash351608024Key))) {
                        target = hash351608024Target;
                    }
                    break;
                default:
                    break;
            }
            String replacement;
            switch (target) {
                case 0:
                    replacement = dashedPackageName;
                    break;
                case 1:
                    replacement = slashedPackageName;
                    break;
                case 2:
                    replacement = serverPackageName;
                    break;
                case 3:
                    replacement = versionPackageName;
                    break;
                default: {
                    throw new IllegalArgumentException(linkedString14(missingTargetCode, missingTargetKey ^ missingTargetKeyXor) + placeholder);
                }
            }
            if (!replacement.isEmpty() && matcher.end() < input.length() && input.charAt(matcher.end()) != charCheckValue) {
                replacement = replacement + linkedString15(separatorIndex & separatorIndexMask, separatorKey);
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    // looked up by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x53L ^ 0x737bbdd319b3448dL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ChallengeStore.unpack("", (byte) 94, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (int) (key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initEncryptedStrings() {
        try {
            desKeySeed = -7124092709868236481L;
            long key = desKeySeed ^ 0x737bbdd319b3448dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (int) (key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int pass = 0; pass < count; pass++) {
                switch (pass) {
                    case 0: {
                        encryptedStrings[0] = ConnectionLimiter.decrypt("", (byte) 5, 66);
                        encryptedStrings[1] = CipherTextDecoder.restore("", (byte) 5, 70);
                        encryptedStrings[2] = StringDecoderB.decode("", (byte) 5, 65);
                        encryptedStrings[3] = ChannelStringsF.restore("", (byte) 5, 70);
                        encryptedStrings[4] = ChannelStringsB.decode("", (byte) 5, 65);
                        encryptedStrings[5] = MethodTypeDecoder.unwrap("", (byte) 5, 69);
                        encryptedStrings[6] = ChannelStringsD.decrypt("", (byte) 5, 66);
                        encryptedStrings[7] = StringDecoderA.unpack("", (byte) 5, 67);
                        encryptedStrings[8] = MethodTypeDecoder.decode("", (byte) 5, 65);
                        encryptedStrings[9] = EncodedStringDecoder.decode("", (byte) 5, 65);
                        encryptedStrings[10] = ErrorMessageDecoder.restore("", (byte) 5, 70);
                        encryptedStrings[11] = ChannelStringsA.unpack("", (byte) 5, 67);
                        encryptedStrings[12] = ErrorMessageDecoder.restore("", (byte) 5, 70);
                        encryptedStrings[13] = StringDecoderB.unwrap("", (byte) 5, 69);
                        encryptedStrings[14] = ChannelStringsF.unwrap("", (byte) 5, 69);
                        encryptedStrings[15] = CipherTextDecoder.unwrap("", (byte) 5, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ChannelStringsE.unmask("", (byte) 5, 68);
                        encryptedStrings[1] = ChannelStringsH.unpack("", (byte) 5, 67);
                        encryptedStrings[2] = EncodedStringDecoder.unmask("", (byte) 5, 68);
                        encryptedStrings[3] = ChannelStringsE.restore("", (byte) 5, 70);
                        encryptedStrings[4] = ChannelStringsC.decode("", (byte) 5, 65);
                        encryptedStrings[5] = ChallengeStore.decrypt("", (byte) 5, 66);
                        encryptedStrings[6] = MessageSender.unpack("", (byte) 5, 67);
                        encryptedStrings[7] = CipherUtil.decrypt("", (byte) 5, 66);
                        encryptedStrings[8] = MethodTypeDecoder.decrypt("", (byte) 5, 66);
                        encryptedStrings[9] = MethodTypeDecoder.unpack("", (byte) 5, 67);
                        encryptedStrings[10] = StringDecoder.unwrap("", (byte) 5, 69);
                        encryptedStrings[11] = StringDecoder.restore("", (byte) 5, 70);
                        encryptedStrings[12] = StringDecoder6.unpack("", (byte) 5, 67);
                        encryptedStrings[13] = MethodDescriptorDecoder.decode("", (byte) 5, 65);
                        encryptedStrings[14] = StringDecoderA.unwrap("", (byte) 5, 69);
                        encryptedStrings[15] = ChannelStringsH.unpack("", (byte) 5, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderA.decrypt("", (byte) 5, 66);
                        break;
                    }
                    case 3:
                    default: {
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA.unmask("", (byte) 5, 68);
                    }
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // each linkedString method links its own call site once and then invokes it
    private static String linkedString0(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString1(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString2(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString3(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString4(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString5(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString6(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString7(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString8(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString9(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString10(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString11(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString12(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString13(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString14(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString15(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(17);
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
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

    static {
        zeroMask = Integer.reverse(0);
        warmupKey = Long.reverse(3929771755362862265L);
        defaultTarget = Integer.reverse(-1);
        hash109204Index = (65536 >>> 112 | 65536 << -112) & ~0;
        hash109204Key = Long.reverse(-249568698836958023L);
        hash109204KeyXor = Long.reverse(-3891110078048108544L);
        hash109204Target = 0 >>> 177 | 0 << ~177 + 1;
        hash3519Index = 131072 >>> 208 | 131072 << ~208 + 1;
        hash3519Key = Long.reverse(-249568698836958023L);
        hash3519KeyXor = Long.reverse(-3891110078048108544L);
        hash3519Target = Integer.reverse(Integer.MIN_VALUE);
        hash109808Index = Integer.reverse(-1073741824);
        hash109808Key = Long.reverse(3929771755362862265L);
        hash109808Target = Integer.reverse(1073741824);
        hash351608024Index = Integer.reverse(536870912);
        hash351608024IndexMask = -1 >>> 136 | -1 << ~136 + 1;
        hash351608024Key = Long.reverse(3929771755362862265L);
        hash351608024Target = Integer.reverse(-1073741824);
        missingTargetCode = Integer.reverse(-1610612736);
        missingTargetKey = Long.reverse(-249568698836958023L);
        missingTargetKeyXor = Long.reverse(-3891110078048108544L);
        charCheckValue = -1073741819 >>> 29 | -1073741819 << ~29 + 1;
        separatorIndex = (201326592 >>> 185 | 201326592 << -185) & ~0;
        separatorIndexMask = Integer.reverse(-1);
        separatorKey = Long.reverse(3929771755362862265L);
        cacheSize = (131072 >>> 237 | 131072 << ~237 + 1) & ~0;
        encryptedCount = Integer.reverse(134217728);
        patternIndex = Integer.reverse(-536870912);
        patternIndexMask = Integer.reverse(-1);
        patternKey = Long.reverse(3929771755362862265L);
        dashedSearchIndex = Integer.reverse(268435456);
        dashedSearchKey = Long.reverse(3929771755362862265L);
        dashedReplaceIndex = Integer.reverse(-1879048192);
        dashedReplaceKey = Long.reverse(-249568698836958023L);
        dashedReplaceKeyXor = Long.reverse(-3891110078048108544L);
        slashedSearchIndex = Integer.reverse(1342177280);
        slashedSearchKey = Long.reverse(-249568698836958023L);
        slashedSearchKeyXor = Long.reverse(-3891110078048108544L);
        slashedReplaceIndex = Integer.reverse(-805306368);
        slashedReplaceIndexMask = Integer.reverse(-1);
        slashedReplaceKey = Long.reverse(3929771755362862265L);
        versionSearchIndex = Integer.reverse(805306368);
        versionSearchKey = Long.reverse(-249568698836958023L);
        versionSearchKeyXor = Long.reverse(-3891110078048108544L);
        versionReplaceIndex = 1703936 >>> 177 | 1703936 << ~177 + 1;
        versionReplaceIndexMask = (-1 >>> 9 | -1 << -9) & ~0;
        versionReplaceKey = Long.reverse(3929771755362862265L);
        versionSecondSearchIndex = Integer.reverse(1879048192);
        versionSecondSearchKey = Long.reverse(-249568698836958023L);
        versionSecondSearchKeyXor = Long.reverse(-3891110078048108544L);
        versionSecondReplaceIndex = Integer.reverse(-268435456);
        versionSecondReplaceKey = Long.reverse(-249568698836958023L);
        versionSecondReplaceKeyXor = Long.reverse(-3891110078048108544L);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        placeholderPattern = Pattern.compile(linkedString0(patternIndex & patternIndexMask, patternKey));
        serverPackageName = Bukkit.getServer().getClass().getPackage().getName();
        dashedPackageName = serverPackageName.replace(linkedString1(dashedSearchIndex, dashedSearchKey), linkedString2(dashedReplaceIndex, dashedReplaceKey ^ dashedReplaceKeyXor));
        slashedPackageName = serverPackageName.replace(linkedString3(slashedSearchIndex, slashedSearchKey ^ slashedSearchKeyXor), linkedString4(slashedReplaceIndex & slashedReplaceIndexMask, slashedReplaceKey));
        versionPackageName = serverPackageName.replace(linkedString7(versionSearchIndex, versionSearchKey ^ versionSearchKeyXor), linkedString8(versionReplaceIndex & versionReplaceIndexMask, versionReplaceKey)).replace(linkedString5(versionSecondSearchIndex, versionSecondSearchKey ^ versionSecondSearchKeyXor), linkedString6(versionSecondReplaceIndex, versionSecondReplaceKey ^ versionSecondReplaceKeyXor));
    }
}
