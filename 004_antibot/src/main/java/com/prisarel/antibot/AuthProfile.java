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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class AuthProfile implements FileStorage {
    private static int hashMultiplierName;
    private static int equalsLabelMismatch;
    private static String[] decryptedStrings;
    private static int labelReplacementKey;
    private static int equalsEntriesMismatch;
    private static int equalsOtherType;
    private static long labelTargetMask;
    private static int hashMultiplierHost;
    private static String[] encryptedStrings;
    private static int hashSeed;
    private static long labelTargetSeed;
    private static int equalsSelf;
    private static int hashMultiplierVerified;
    private static long nameReplacementSeed;
    private static int hashNullEntries;
    private static int labelTargetKey;
    private static int hashNullLabel;
    private static int encryptedCount;
    private static int equalsVerifiedMismatch;
    private static long keySeed;
    private static int hashNullName;
    private static int equalsNameMismatch;
    private static int nameTargetKey;
    @Nullable
    private final String proxy;
    private static int equalsNotComparable;
    private final String label;
    private static int hashStart;
    private final boolean verified;
    private static int equalsProxyMismatch;
    private static int nameReplacementKey;
    private static int hashNullProxy;
    private static int equalsMatch;
    private static int hashNullHost;
    private static int equalsHostMismatch;
    private static int hashVerifiedFalse;
    private static int hashMultiplierProxy;
    private static int defaultVerified = Integer.reverse(Integer.MIN_VALUE);
    private static int hashMultiplierLabel;
    private static int hashMultiplierEntries;
    private final String host;
    private static int hashVerifiedTrue;
    private static long labelReplacementSeed;
    private final List<EncodedText> entries;
    private static int decryptedCount;
    private final String name;
    private static long nameTargetSeed;

    static {
        nameTargetKey = 0 >>> 241 | 0 << ~241 + 1;
        nameTargetSeed = Long.reverse(-4185216439701457188L);
        nameReplacementKey = 4096 >>> 204 | 4096 << -204;
        nameReplacementSeed = Long.reverse(-4185216439701457188L);
        labelTargetKey = 256 >>> 199 | 256 << -199;
        labelTargetSeed = Long.reverse(-1879373430487763236L);
        labelTargetMask = Long.reverse(2305843009213693952L);
        labelReplacementKey = Integer.reverse(-1073741824);
        labelReplacementSeed = Long.reverse(-4185216439701457188L);
        equalsSelf = Integer.reverse(Integer.MIN_VALUE);
        equalsOtherType = Integer.reverse(0);
        equalsNotComparable = (0 >>> 126 | 0 << -126) & ~0;
        equalsVerifiedMismatch = Integer.reverse(0);
        equalsNameMismatch = 0 >>> 158 | 0 << ~158 + 1;
        equalsLabelMismatch = 0 >>> 140 | 0 << -140;
        equalsHostMismatch = 0 >>> 89 | 0 << -89;
        equalsProxyMismatch = Integer.reverse(0);
        equalsEntriesMismatch = 0 >>> 90 | 0 << ~90 + 1;
        equalsMatch = (4 >>> 130 | 4 << -130) & ~0;
        hashSeed = (7733248 >>> 49 | 7733248 << -49) & ~0;
        hashStart = (2048 >>> 107 | 2048 << ~107 + 1) & ~0;
        hashMultiplierVerified = Integer.reverse(-603979776);
        hashVerifiedTrue = 2588672 >>> 111 | 2588672 << ~111 + 1;
        hashVerifiedFalse = 776 >>> 195 | 776 << -195;
        hashMultiplierName = (15466496 >>> 178 | 15466496 << ~178 + 1) & ~0;
        hashNullName = Integer.reverse(-738197504);
        hashMultiplierLabel = Integer.reverse(-603979776);
        hashNullLabel = (11272192 >>> 242 | 11272192 << -242) & ~0;
        hashMultiplierHost = (494927872 >>> 215 | 494927872 << -215) & ~0;
        hashNullHost = Integer.reverse(-738197504);
        hashMultiplierProxy = (-2147483619 >>> 255 | -2147483619 << -255) & ~0;
        hashNullProxy = Integer.reverse(-738197504);
        hashMultiplierEntries = (120832 >>> 43 | 120832 << ~43 + 1) & ~0;
        hashNullEntries = (11272192 >>> 242 | 11272192 << ~242 + 1) & ~0;
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = Integer.reverse(536870912);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Override
    @Generated
    public int hashCode() {
        int seed = AuthProfile.hashSeed;
        int afterVerified = hashStart * hashMultiplierVerified + (isVerified() ? hashVerifiedTrue : hashVerifiedFalse);
        String thisName = getName();
        int afterName = afterVerified * hashMultiplierName + (thisName == null ? hashNullName : thisName.hashCode());
        String thisLabel = getLabel();
        int afterLabel = afterName * hashMultiplierLabel + (thisLabel == null ? hashNullLabel : thisLabel.hashCode());
        String thisHost = getHost();
        int afterHost = afterLabel * hashMultiplierHost + (thisHost == null ? hashNullHost : thisHost.hashCode());
        String thisSecret = getSecret();
        int afterSecret = afterHost * hashMultiplierProxy + (thisSecret == null ? hashNullProxy : thisSecret.hashCode());
        List list = getEntries();
        return afterSecret * hashMultiplierEntries + (list == null ? hashNullEntries : list.hashCode());
    }

    // Fills the encrypted string table; only the first step runs.
    private static void initStrings() {
        try {
            keySeed = 4281831161274619815L;
            long key = keySeed ^ 0xd817cab94ee71d11L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int steps = 1;
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringTable.decode("",
                                (byte) 125, 70);
                        encryptedStrings[1] = TextCodec.decode("",
                                (byte) 125, 69);
                        encryptedStrings[2] = ByteDecoder.decode("",
                                (byte) 125, 65);
                        encryptedStrings[3] = CharDecoder.decode("",
                                (byte) 125, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = LiteralDecoder.decode("",
                                (byte) 125, 67);
                        encryptedStrings[1] = ConstantDecoder.decode("",
                                (byte) 125, 68);
                        encryptedStrings[2] = KeyedDecoder.decode("",
                                (byte) 125, 67);
                        encryptedStrings[3] = MessageDecoder.decode("",
                                (byte) 125, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ValueDecoder.decodeText("",
                                (byte) 125, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = ValueDecoder.decode("",
                                (byte) 125, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public AuthProfile(String key, String base, String prefix, @Nullable String secret,
            EncodedText... entries) {
        this(key, base, prefix, secret, defaultVerified != 0, entries);
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return equalsSelf != 0;
        }
        if (!(o instanceof AuthProfile)) {
            return equalsOtherType != 0;
        }
        AuthProfile other = (AuthProfile) o;
        if (!other.canEqual(this)) {
            return equalsNotComparable != 0;
        }
        if (isVerified() != other.isVerified()) {
            return equalsVerifiedMismatch != 0;
        }
        String thisName = getName();
        String otherName = other.getName();
        if (thisName == null ? otherName != null : !thisName.equals(otherName)) {
            return equalsNameMismatch != 0;
        }
        String thisLabel = getLabel();
        String otherLabel = other.getLabel();
        if (thisLabel == null ? otherLabel != null : !thisLabel.equals(otherLabel)) {
            return equalsLabelMismatch != 0;
        }
        String thisHost = getHost();
        String otherHost = other.getHost();
        if (thisHost == null ? otherHost != null : !thisHost.equals(otherHost)) {
            return equalsHostMismatch != 0;
        }
        String thisSecret = getSecret();
        String otherSecret = other.getSecret();
        if (thisSecret == null ? otherSecret != null : !thisSecret.equals(otherSecret)) {
            return equalsProxyMismatch != 0;
        }
        List list = getEntries();
        List otherList = other.getEntries();
        if (list == null ? otherList != null : !list.equals(otherList)) {
            return equalsEntriesMismatch != 0;
        }
        return equalsMatch != 0;
    }

    @Override
    @Nullable
    @Generated
    public String getSecret() {
        return proxy;
    }

    @Override
    @Generated
    public List<EncodedText> getEntries() {
        return entries;
    }

    @Override
    @Generated
    public boolean isVerified() {
        return verified;
    }

    @Generated
    protected boolean canEqual(Object o) {
        return o instanceof AuthProfile;
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 4L ^ 0xd817cab94ee71d11L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("",
                        (byte) 111, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    @Generated
    public String getLabel() {
        return label;
    }

    @Override
    @Generated
    public String getName() {
        return name;
    }

    @Override
    @Generated
    public String getHost() {
        return host;
    }

    public AuthProfile(String key, String base, String prefix, @Nullable String secret,
            boolean isReadOnly, EncodedText... entries) {
        this.name = key.replace(decodeNameTarget(nameTargetKey, nameTargetSeed), decodeNameReplacement(nameReplacementKey, nameReplacementSeed));
        this.label = base.replace(decodeLabelTarget(labelTargetKey, labelTargetSeed ^ labelTargetMask), decodeLabelReplacement(labelReplacementKey, labelReplacementSeed));
        this.host = prefix;
        this.proxy = secret;
        this.verified = isReadOnly;
        this.entries = Arrays.asList(entries);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AuthProfile.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 66, 66), AuthProfile.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.decode("",
                    (byte) 66, 67) + name + MessageDecoder.decodeText("", (byte) 66, 66)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeNameTarget(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AuthProfile.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeNameReplacement(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeLabelTarget(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeLabelReplacement(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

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
