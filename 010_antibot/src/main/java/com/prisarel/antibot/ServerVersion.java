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

    public static final ServerVersion V26_0;

    public static final ServerVersion V1_21_7;

    public static final ServerVersion V1_20_6;

    public static final ServerVersion V1_20_2;

    public static final ServerVersion V1_20;

    public static final ServerVersion V1_19_4;

    public static final ServerVersion V1_19_3;

    public static final ServerVersion V1_19;

    public static final ServerVersion V1_18;

    public static final ServerVersion V1_17;

    public static final ServerVersion V1_16;

    public static final ServerVersion V1_15;

    public static final ServerVersion V1_14;

    public static final ServerVersion V1_13;

    public static final ServerVersion V1_12;

    public static final ServerVersion V1_11;

    public static final ServerVersion V1_10;

    public static final ServerVersion V1_9;

    public static final ServerVersion V1_8;

    private static final ServerVersion CURRENT;

    private static String[] encryptedStrings;

    private static String[] decryptedStrings;

    private static long decryptKey;

    private final int major;

    private final int minor;

    private final int patch;

    static {
        decryptedStrings = new String[10];
        encryptedStrings = new String[10];
        initStringTable();
        V26_0 = of(26, 0, 0);
        V1_21_7 = of(1, 21, 7);
        V1_20_6 = of(1, 20, 6);
        V1_20_2 = of(1, 20, 2);
        V1_20 = of(1, 20, 0);
        V1_19_4 = of(1, 19, 4);
        V1_19_3 = of(1, 19, 3);
        V1_19 = of(1, 19, 0);
        V1_18 = of(1, 18, 0);
        V1_17 = of(1, 17, 0);
        V1_16 = of(1, 16, 0);
        V1_15 = of(1, 15, 0);
        V1_14 = of(1, 14, 0);
        V1_13 = of(1, 13, 0);
        V1_12 = of(1, 12, 0);
        V1_11 = of(1, 11, 0);
        V1_10 = of(1, 10, 0);
        V1_9 = of(1, 9, 0);
        V1_8 = of(1, 8, 0);
        // Parse major.minor[.patch] out of the running server's version string
        String version = Bukkit.getVersion();
        String mcVersion = decodeString0(2, Long.reverse(2474875187986509922L));
        int index = version.indexOf(mcVersion);
        if (index == -1) {
            throw new IllegalArgumentException(decodeString1(3, Long.reverse(-695658949682319262L) ^ Long.reverse(-3170534137668829184L)) + version);
        }
        String versionPart = version.substring(index);
        int paramIdx = versionPart.indexOf(decodeString2(4, Long.reverse(2474875187986509922L)));
        if (paramIdx != -1) {
            versionPart = versionPart.substring(mcVersion.length(), paramIdx);
            String[] split = versionPart.split(decodeString3(5, Long.reverse(2474875187986509922L)));
            if (split.length > 1) {
                versionPart = split[0];
            }
        }
        String[] split = versionPart.split(decodeString4(6, Long.reverse(2474875187986509922L)));
        if (split.length < 2) {
            throw new IllegalArgumentException(decodeString5(7, Long.reverse(-695658949682319262L) ^ Long.reverse(-3170534137668829184L)) + version + decodeString6(8, Long.reverse(-695658949682319262L) ^ Long.reverse(-3170534137668829184L)) + split.length);
        }
        int major;
        int minor;
        int patch;
        try {
            major = Integer.parseInt(split[0]);
            minor = Integer.parseInt(split[1]);
            patch = split.length >= 3 ? Integer.parseInt(split[2]) : 0;
        } catch (NumberFormatException e) {
            throw new RuntimeException(decodeString7(9, Long.reverse(-695658949682319262L) ^ Long.reverse(-3170534137668829184L)) + version);
        }
        CURRENT = new ServerVersion(major, minor, patch);
    }

    @Generated
    private ServerVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    private static ServerVersion of(int major, int minor, int patch) {
        return new ServerVersion(major, minor, patch);
    }

    public static ServerVersion current() {
        return CURRENT;
    }

    public boolean isNotNewerThan(ServerVersion version) {
        return !isNewerThan(version);
    }

    public boolean isNotOlderThan(ServerVersion version) {
        return !isOlderThan(version);
    }

    public boolean isNewerThan(ServerVersion version) {
        if (this.major > version.major) {
            return true;
        } else if (this.major < version.major) {
            return false;
        } else if (this.minor > version.minor) {
            return true;
        } else if (this.minor < version.minor) {
            return false;
        } else {
            return this.patch > version.patch;
        }
    }

    public boolean isOlderThan(ServerVersion version) {
        if (this.major < version.major) {
            return true;
        } else if (this.major > version.major) {
            return false;
        } else if (this.minor < version.minor) {
            return true;
        } else if (this.minor > version.minor) {
            return false;
        } else {
            return this.patch < version.patch;
        }
    }

    // Bootstrap for the string call sites; links them to the decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ServerVersion.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ByteStringDecoder.restore("", (byte) 94, 70),
                    ServerVersion.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStringDecoder.decrypt("", (byte) 94, 66) + name + DetailMessageDecoder.unmask("", (byte) 94, 68) + type.toString(), e);
        }
    }

    @Override
    public String toString() {
        return major + decodeString8(0, Long.reverse(2474875187986509922L)) + minor + decodeString9(1, Long.reverse(2474875187986509922L)) + patch;
    }

    @Generated
    public int major() {
        return this.major;
    }

    @Generated
    public int minor() {
        return this.minor;
    }

    @Generated
    public int patch() {
        return this.patch;
    }

    @Override
    @Generated
    public int hashCode() {
        int prime = 59;
        int result = 1;
        result = ((result * prime + major()) * prime + minor()) * prime + patch();
        return result;
    }

    @Generated
    protected boolean canEqual(Object other) {
        return other instanceof ServerVersion;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ServerVersion)) {
            return false;
        } else {
            ServerVersion other = (ServerVersion) o;
            if (!other.canEqual((Object) this)) {
                return false;
            } else if (major() != other.major()) {
                return false;
            } else if (minor() != other.minor()) {
                return false;
            } else if (patch() != other.patch()) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Decrypts and caches one entry of the string table
    private static String a(int tag, long makeKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = makeKey ^ 0x2bL ^ 0xea4ee06b3c611f7aL;
        if (decryptedStrings[tag] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderQ.unmask("", (byte) 69, 68));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            decryptedStrings[tag] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[tag])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[tag];
    }

    private static void initStringTable() {
        try {
            decryptKey = 5047614751390112367L;
            long key = decryptKey ^ 0xea4ee06b3c611f7aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = ErrorStringDecoder.restore("", (byte) 25, 70);
                        encryptedStrings[1] = DebugTextDecoder.unmask("", (byte) 25, 68);
                        encryptedStrings[2] = DetailMessageDecoder.unscramble("", (byte) 25, 67);
                        encryptedStrings[3] = MethodNameStrings.decrypt("", (byte) 25, 66);
                        encryptedStrings[4] = ErrorStringDecoder.unscramble("", (byte) 25, 67);
                        encryptedStrings[5] = ErrorMessageDecoder.unscramble("", (byte) 25, 67);
                        encryptedStrings[6] = StringDecoderK.unmask("", (byte) 25, 68);
                        encryptedStrings[7] = ErrorMessages.decrypt("", (byte) 25, 66);
                        encryptedStrings[8] = MethodNameStrings.restore("", (byte) 25, 70);
                        encryptedStrings[9] = LookupMessages.unmask("", (byte) 25, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder14.unscramble("", (byte) 25, 67);
                        encryptedStrings[1] = ErrorMessages.decode("", (byte) 25, 65);
                        encryptedStrings[2] = FieldNameStrings.unmask("", (byte) 25, 68);
                        encryptedStrings[3] = MethodNameStrings.decode("", (byte) 25, 65);
                        encryptedStrings[4] = HintStringDecoder.decrypt("", (byte) 25, 66);
                        encryptedStrings[5] = FailureTextDecoder.unmask("", (byte) 25, 68);
                        encryptedStrings[6] = ByteStringDecoder.unmask("", (byte) 25, 68);
                        encryptedStrings[7] = BootstrapErrorPrefix.unmask("", (byte) 25, 68);
                        encryptedStrings[8] = ErrorStringDecoder.decrypt("", (byte) 25, 66);
                        encryptedStrings[9] = ErrorMessages.reveal("", (byte) 25, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ConfigTextDecoder.unscramble("", (byte) 25, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = BootstrapErrorPrefix.restore("", (byte) 25, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeString0(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(0, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        IndyLinker linked = IndyLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(1,
                        MethodHandles.lookup().findStatic(ServerVersion.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = IndyLinker.keep(1, null, IndyLinker.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(2, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static String decodeString2(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(3, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static String decodeString3(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(4, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static String decodeString4(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(5, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static String decodeString5(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(6, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static String decodeString6(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(7, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static String decodeString7(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(8, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static String decodeString8(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(9, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    private static String decodeString9(int p0, long p1) {
        IndyLinker linked = IndyLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = IndyLinker.keep(10, IndyLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinker.pass(thrown);
        }
    }

    // Lazily links and caches the call sites (or their linkage errors)
    private static final class IndyLinker {
        static final AtomicReferenceArray<IndyLinker> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        IndyLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinker(value, error));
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
