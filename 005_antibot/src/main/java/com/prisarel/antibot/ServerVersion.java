package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.SneakyThrows;

import org.bukkit.Bukkit;

public class ServerVersion {

    public static final ServerVersion VERSION_1 = of(26, 0, 0);
    public static final ServerVersion VERSION_2 = of(1, 21, 7);
    public static final ServerVersion VERSION_3 = of(1, 20, 6);
    public static final ServerVersion VERSION_4 = of(1, 20, 2);
    public static final ServerVersion VERSION_5 = of(1, 20, 0);
    public static final ServerVersion VERSION_6 = of(1, 19, 4);
    public static final ServerVersion VERSION_7 = of(1, 19, 3);
    public static final ServerVersion VERSION_8 = of(1, 19, 0);
    public static final ServerVersion VERSION_9 = of(1, 18, 0);
    public static final ServerVersion VERSION_10 = of(1, 17, 0);
    public static final ServerVersion VERSION_11 = of(1, 16, 0);
    public static final ServerVersion VERSION_12 = of(1, 15, 0);
    public static final ServerVersion VERSION_13 = of(1, 14, 0);
    public static final ServerVersion VERSION_14 = of(1, 13, 0);
    public static final ServerVersion VERSION_15 = of(1, 12, 0);
    public static final ServerVersion VERSION_16 = of(1, 11, 0);
    public static final ServerVersion VERSION_17 = of(1, 10, 0);
    public static final ServerVersion VERSION_18 = of(1, 9, 0);
    public static final ServerVersion VERSION_19 = of(1, 8, 0);

    private final int major;
    private final int minor;
    private final int patch;

    private static final String[] decryptedStrings = new String[10];
    private static final String[] encryptedStrings = new String[10];

    private static long keyA = Long.reverse(9054341285830131827L);

    private static long keyB = Long.reverse(4586770455478599795L);

    private static long keyC = Long.reverse(4755801206503243776L);

    private static long initKey;
    private static int hashSalt = 59;
    private static int hashMul1 = 1;
    private static int hashMul2 = 59;
    private static int hashMul3 = 59;

    private static int hashMul4 = 59;
    private static int lessOrEqualFlag = 1;
    private static int greaterFlag = 0;
    private static int lessFlag = 0;

    private static int greaterMinorFlag = 1;

    private static int lessMinorFlag = 0;
    private static int greaterMajorFlag = 1;
    private static int lessMajorFlag = 0;

    private static int patchGreater = 1;
    private static int patchNotGreater = 0;

    private static int lessPatchFlag = 1;
    private static int notLessPatchFlag = 0;

    private static int minorGreater = 0;
    private static int minorLess = 1;

    private static int majorGreater = 0;
    private static int majorLess = 1;

    private static int notLessFlag = 1;
    private static int patchNotEqual = 0;
    private static int equalsFinal = 1;
    private static int canEqualFailed = 0;
    private static int majorNotEqual = 0;
    private static int minorNotEqual = 0;
    private static int selfEqual = 1;
    private static int notInstanceEqual = 0;

    private static final ServerVersion current;

    @Generated
    private ServerVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public boolean isAtMost(ServerVersion version) {
        return !isGreaterThan(version) ? (lessOrEqualFlag & 1) != 0 : (greaterFlag & 1) != 0;
    }

    public boolean isAtLeast(ServerVersion version) {
        return !isLessThan(version) ? (notLessFlag & 1) != 0 : (lessFlag & 1) != 0;
    }

    public boolean isGreaterThan(ServerVersion version) {
        if (this.major > version.major) {
            return greaterMajorFlag != 0;
        } else if (this.major < version.major) {
            return lessMajorFlag != 0;
        }
        if (this.minor > version.minor) {
            return greaterMinorFlag != 0;
        } else if (this.minor < version.minor) {
            return lessMinorFlag != 0;
        }
        return this.patch > version.patch ? (patchGreater & 1) != 0 : (patchNotGreater & 1) != 0;
    }

    public boolean isLessThan(ServerVersion version) {
        if (this.major < version.major) {
            return majorLess != 0;
        } else if (this.major > version.major) {
            return majorGreater != 0;
        }
        if (this.minor < version.minor) {
            return minorLess != 0;
        } else if (this.minor > version.minor) {
            return minorGreater != 0;
        }
        return this.patch < version.patch ? (lessPatchFlag & 1) != 0 : (notLessPatchFlag & 1) != 0;
    }

    @Override
    @Generated
    public boolean equals(Object obj) {
        return (obj == this)
                ? (selfEqual != 0)
                : !(obj instanceof ServerVersion)
                ? (notInstanceEqual != 0)
                : !((ServerVersion)obj).canEqual(this)
                ? (canEqualFailed != 0)
                : (getMajor() != ((ServerVersion)obj).getMajor())
                ? (majorNotEqual != 0)
                : (getMinor() != ((ServerVersion)obj).getMinor())
                ? (minorNotEqual != 0)
                : (getPatch() != ((ServerVersion)obj).getPatch())
                ? (patchNotEqual != 0)
                : (equalsFinal != 0);
    }

    @Generated
    protected boolean canEqual(Object other) {
        return other instanceof ServerVersion;
    }

    @Override
    @Generated
    public int hashCode() {
        int prime = hashSalt;
        int result = hashMul1 * hashMul2 + getMajor();
        result = result * hashMul3 + getMinor();
        result = result * hashMul4 + getPatch();
        return result;
    }

    @Override
    public String toString() {
        return major + decryptString(0, keyA) + minor + decryptString(1, keyB ^ keyC) + patch;
    }

    private static ServerVersion of(int major, int minor, int patch) {
        return new ServerVersion(major, minor, patch);
    }

    // Determines the running server's version from Bukkit.getVersion().
    static {
        initStrings();
        String serverVersion = Bukkit.getVersion();
        String prefix = decryptString(2, keyB ^ keyC);
        int index = serverVersion.indexOf(prefix);
        if (index == -1)
            throw new IllegalArgumentException(decryptString(3, keyB ^ keyC) + serverVersion);
        String version = serverVersion.substring(index);
        int from = version.indexOf(decryptString(4, keyB ^ keyC));
        if (from != -1) {
            version = version.substring(prefix.length(), from);
            String[] split = version.split(decryptString(5, keyB ^ keyC));
            if (split.length > 1)
                version = split[0];
        }
        String[] versions = version.split(decryptString(6, keyB ^ keyC));
        if (versions.length < 2)
            throw new IllegalArgumentException(decryptString(7, keyB ^ keyC) + serverVersion + decryptString(8, keyA) + versions.length);
        int major;
        int minor;
        int patch;
        try {
            major = Integer.parseInt(versions[0]);
            minor = Integer.parseInt(versions[1]);
            patch = (versions.length >= 3) ? Integer.parseInt(versions[2]) : 0;
        } catch (NumberFormatException ex) {
            throw new RuntimeException(decryptString(9, keyB ^ keyC) + serverVersion);
        }
        current = new ServerVersion(major, minor, patch);
    }

    // Decrypts the string at the given index once and caches it.
    @SneakyThrows
    private static String decryptString(int stringId, long salt) {
        salt ^= 0x42L;
        salt ^= 0x451ac68df166ab8fL;
        if (decryptedStrings[stringId] == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCipherBeta.F("", (byte) 64, 70));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(salt >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(salt << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            initKey = -3602615206152313348L;
            long key = initKey ^ 0x451ac68df166ab8fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int stringsSize = 1;
            for (int index = 0; index < stringsSize; index++) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = DecoderTwelve.D("", (byte) 109, 68);
                        encryptedStrings[1] = DecoderTen.F("", (byte) 109, 70);
                        encryptedStrings[2] = MessageDecoder7.F("", (byte) 109, 70);
                        encryptedStrings[3] = DecoderTwelve.E("", (byte) 109, 69);
                        encryptedStrings[4] = MessageDecoder8.C("", (byte) 109, 67);
                        encryptedStrings[5] = MessageDecoder6.B("", (byte) 109, 66);
                        encryptedStrings[6] = StringDecryptor2.B("", (byte) 109, 66);
                        encryptedStrings[7] = DecoderSix.D("", (byte) 109, 68);
                        encryptedStrings[8] = StringCipherZeta.F("", (byte) 109, 70);
                        encryptedStrings[9] = StringDecryptor3.F("", (byte) 109, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = DecoderFour.B("", (byte) 109, 66);
                        encryptedStrings[1] = StringCipherBeta.C("", (byte) 109, 67);
                        encryptedStrings[2] = StringDecryptor3.A("", (byte) 109, 65);
                        encryptedStrings[3] = DecoderTen.C("", (byte) 109, 67);
                        encryptedStrings[4] = DecoderEleven.C("", (byte) 109, 67);
                        encryptedStrings[5] = DecoderEleven.D("", (byte) 109, 68);
                        encryptedStrings[6] = StringDecryptor3.C("", (byte) 109, 67);
                        encryptedStrings[7] = MessageDecoder10.A("", (byte) 109, 65);
                        encryptedStrings[8] = DecoderEight.E("", (byte) 109, 69);
                        encryptedStrings[9] = ErrorMessageDecoder.B("", (byte) 109, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DecoderOne.C("", (byte) 109, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringCipherGamma.D("", (byte) 109, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Generated
    public int getMajor() {
        return this.major;
    }

    @Generated
    public int getMinor() {
        return this.minor;
    }

    @Generated
    public int getPatch() {
        return this.patch;
    }

    public static ServerVersion getCurrent() {
        return current;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
