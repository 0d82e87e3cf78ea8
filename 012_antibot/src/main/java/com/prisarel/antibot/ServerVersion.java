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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;

public class ServerVersion {

    public static final ServerVersion V1_21_7 = create(1, 21, 7);
    public static final ServerVersion V1_20_6 = create(1, 20, 6);
    public static final ServerVersion V1_20_2 = create(1, 20, 2);
    public static final ServerVersion V1_20 = create(1, 20, 0);
    public static final ServerVersion V1_19_4 = create(1, 19, 4);
    public static final ServerVersion V1_19_3 = create(1, 19, 3);
    public static final ServerVersion V1_19 = create(1, 19, 0);
    public static final ServerVersion V1_18 = create(1, 18, 0);
    public static final ServerVersion V1_17 = create(1, 17, 0);
    public static final ServerVersion V1_16 = create(1, 16, 0);
    public static final ServerVersion V1_15 = create(1, 15, 0);
    public static final ServerVersion V1_14 = create(1, 14, 0);
    public static final ServerVersion V1_13 = create(1, 13, 0);
    public static final ServerVersion V1_12 = create(1, 12, 0);
    public static final ServerVersion V1_11 = create(1, 11, 0);
    public static final ServerVersion V1_10 = create(1, 10, 0);
    public static final ServerVersion V1_9 = create(1, 9, 0);
    public static final ServerVersion V1_8 = create(1, 8, 0);
    private static final ServerVersion current;

    private final int major;
    private final int minor;
    private final int patch;

    public static ServerVersion current() {
        return current;
    }

    private static String[] decodedStrings = new String[11];
    private static String[] encodedStrings = new String[11];
    private static long cipherKeySeed;

    static {
        initEncodedStrings();

        // Extracts the version numbers of the running server from Bukkit.getVersion()
        var version = Bukkit.getVersion();

        var prefix = decodeString0(4, Long.reverse(3700357676288076740L) ^ Long.reverse(-5476377146882523136L));
        var start = version.indexOf(prefix);
        if (start == -1) {
            throw new IllegalArgumentException(decodeString1(5, Long.reverse(3700357676288076740L) ^ Long.reverse(-5476377146882523136L)) + version);
        }

        var trimmed = version.substring(start);
        var end = trimmed.indexOf(decodeString2(6, Long.reverse(-8693548498235528252L)));
        if (end != -1) {
            trimmed = trimmed.substring(prefix.length(), end);
        }

        var versionParts = trimmed.split(decodeString3(7, Long.reverse(3700357676288076740L) ^ Long.reverse(-5476377146882523136L)));
        if (versionParts.length < 2) {
            throw new IllegalArgumentException(decodeString4(8, Long.reverse(-8693548498235528252L)) + version + decodeString5(9, Long.reverse(3700357676288076740L) ^ Long.reverse(-5476377146882523136L)) + versionParts.length);
        }

        int major;
        int minor;
        int patch;
        try {
            major = Integer.parseInt(versionParts[0]);
            minor = Integer.parseInt(versionParts[1]);
            patch = versionParts.length >= 3
                    ? Integer.parseInt(versionParts[2])
                    : 0;
        } catch (NumberFormatException e) {
            throw new RuntimeException(decodeString6(10, Long.reverse(3700357676288076740L) ^ Long.reverse(-5476377146882523136L)) + version);
        }
        current = new ServerVersion(major, minor, patch);
    }

    @Generated
    private ServerVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    private static ServerVersion create(int major, int minor, int patch) {
        return new ServerVersion(major, minor, patch);
    }

    @Generated
    public int getMajor() {
        return major;
    }

    @Generated
    public int getMinor() {
        return minor;
    }

    @Generated
    public int getPatch() {
        return patch;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ServerVersion)) {
            return false;
        }
        ServerVersion other = (ServerVersion) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (getMajor() != other.getMajor()) {
            return false;
        }
        if (getMinor() != other.getMinor()) {
            return false;
        }
        if (getPatch() != other.getPatch()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(Object o) {
        return o instanceof ServerVersion;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + getMajor();
        result = result * PRIME + getMinor();
        result = result * PRIME + getPatch();
        return result;
    }

    @Override
    @Generated
    public String toString() {
        return decodeString7(0, Long.reverse(-8693548498235528252L)) + getMajor()
                + decodeString8(1, Long.reverse(-8693548498235528252L)) + getMinor()
                + decodeString9(2, Long.reverse(3700357676288076740L) ^ Long.reverse(-5476377146882523136L)) + getPatch()
                + decodeString10(3, Long.reverse(-8693548498235528252L));
    }

    private static void initEncodedStrings() {
        try {
            cipherKeySeed = 2582340092218727116L;
            final long keyLong = cipherKeySeed ^ 0x500b38f1eb0a445L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) ((keyLong << k * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stringsCount = 1;
            for (int i = 0; i < stringsCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ConstantDecoder.decrypt("", (byte) 110, 66);
                        encodedStrings[1] = MessageCipher.unscramble("", (byte) 110, 67);
                        encodedStrings[2] = StringCipherB.unmask("", (byte) 110, 68);
                        encodedStrings[3] = StringCipherH.reveal("", (byte) 110, 69);
                        encodedStrings[4] = StringCipherA.restore("", (byte) 110, 70);
                        encodedStrings[5] = StringCipherA2.unscramble("", (byte) 110, 67);
                        encodedStrings[6] = StringDecoderG.reveal("", (byte) 110, 69);
                        encodedStrings[7] = ChatTextDecoder.decrypt("", (byte) 110, 66);
                        encodedStrings[8] = StringCipherA2.reveal("", (byte) 110, 69);
                        encodedStrings[9] = StringCipherH.unmask("", (byte) 110, 68);
                        encodedStrings[10] = StringDecoderI.decrypt("", (byte) 110, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringCipherB.unscramble("", (byte) 110, 67);
                        encodedStrings[1] = StringCipherH.unscramble("", (byte) 110, 67);
                        encodedStrings[2] = StringCipherB.restore("", (byte) 110, 70);
                        encodedStrings[3] = StringCipherA.restore("", (byte) 110, 70);
                        encodedStrings[4] = MessageCipher.decrypt("", (byte) 110, 66);
                        encodedStrings[5] = StringDecoderG.unscramble("", (byte) 110, 67);
                        encodedStrings[6] = MessageCipher.unmask("", (byte) 110, 68);
                        encodedStrings[7] = StringCipherH.decrypt("", (byte) 110, 66);
                        encodedStrings[8] = StringCipherA2.restore("", (byte) 110, 70);
                        encodedStrings[9] = ErrorTextDecoder.decode("", (byte) 110, 65);
                        encodedStrings[10] = StringDecryptorD.decrypt("", (byte) 110, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ButtonTextDecoder.unscramble("", (byte) 110, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ConstantDecoder.decrypt("", (byte) 110, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ServerVersion.class, new String(new byte[] {97},
                    StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorL.unmask("", (byte) 18, 68), ServerVersion.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.unmask("", (byte) 18, 68) + name + StringDecoderI.unscramble("", (byte) 18, 67) + type.toString(), e);
        }
    }

    public boolean isGreaterThan(ServerVersion version) {
        if (major > version.major) {
            return true;
        }
        if (major < version.major) {
            return false;
        }
        if (minor > version.minor) {
            return true;
        }
        if (minor < version.minor) {
            return false;
        }
        return patch > version.patch;
    }

    public boolean isGreaterOrEqual(ServerVersion version) {
        return !isLessThan(version);
    }

    public boolean isLessThan(ServerVersion version) {
        if (major < version.major) {
            return true;
        }
        if (major > version.major) {
            return false;
        }
        if (minor < version.minor) {
            return true;
        }
        if (minor > version.minor) {
            return false;
        }
        return patch < version.patch;
    }

    public boolean isLessOrEqual(ServerVersion version) {
        return !isGreaterThan(version);
    }

    // Looked up by its name from the bootstrap method; decrypts and caches one string
    private static String a(int index, long savedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        var key = savedKey ^ 0x2dL ^ 0x500b38f1eb0a445L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextDecoder.reveal("", (byte) 26, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) ((key << k * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(
                    encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decodeString method resolves its own call site once and then invokes its target
    private static String decodeString0(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ServerVersion.class, "", bootstrapType()), null);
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

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString2(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString3(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString4(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString5(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString6(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString7(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString8(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString9(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static String decodeString10(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);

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

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                var value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
