/*
 * Models a server version as an immutable major, minor and patch triple, with fixed constants for
 * known releases and a CURRENT value parsed once, at class load, from Bukkit.getVersion(). The
 * first static block fills the stored encrypted-text table through initStrings. The second block
 * then calls decryptString for the marker and separator texts it searches for, so the two blocks
 * must stay in this order. Comparisons go field by field, major before minor before patch, and
 * isAtLeast and isAtMost are the negations of isBefore and isAfter.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.bukkit.Bukkit;

/**
 * Lombok builds equals and hashCode from the three ints, so two instances with the same numbers
 * are equal. The private all-args constructor takes major, minor and patch in field declaration
 * order, and only create and the static block call it.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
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

    /**
     * Assigned only in the second static block. If parsing there throws, class initialization
     * fails with ExceptionInInitializerError, and every later use of this class fails too.
     */
    private static final ServerVersion CURRENT;

    /**
     * Both arrays have nine slots, matching indexes 0 to 8 passed to decryptString. A cache slot
     * stays null until its index is first decrypted.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    static {
        decryptedCache = new String[9];
        encryptedStrings = new String[9];
        // Must finish before the next static block, which reads encryptedStrings through
        // decryptString.
        initStrings();
    }

    static {
        String version = Bukkit.getVersion();

        // locate the version marker and drop everything before it
        String key = decryptString(2, Long.reverse(700989686590720724L));
        int keyIndex = version.indexOf(key);
        if (keyIndex == -1) {
            // The message carries the full version text, so the unparsable input shows in the
            // error.
            throw new IllegalArgumentException(decryptString(3, Long.reverse(700989686590720724L)) + version);
        }
        // Keeps the text from the first occurrence of the marker onward, marker included.
        String trimmedVersion = version.substring(keyIndex);

        // if the closing marker is present, keep only the text between the markers
        int closeIndex = trimmedVersion.indexOf(
                decryptString(4, Long.reverse(1421565626970000084L) ^ Long.reverse(1873497444986126336L)));
        if (closeIndex != -1) {
            // Starting at key.length() skips the marker itself, so only the text between the two
            // markers is kept.
            trimmedVersion = trimmedVersion.substring(key.length(), closeIndex);
        }

        // String.split treats its argument as a regular expression, not as literal text.
        String[] splitVersion = trimmedVersion.split(
                decryptString(5, Long.reverse(1421565626970000084L) ^ Long.reverse(1873497444986126336L)));
        // At least major and minor are required. The message reports both the raw version and how
        // many parts were found.
        if (splitVersion.length < 2) {
            throw new IllegalArgumentException(decryptString(6, Long.reverse(700989686590720724L)) + version
                    + decryptString(7, Long.reverse(700989686590720724L)) + splitVersion.length);
        }

        int major;
        int minor;
        int patch;
        try {
            major = Integer.parseInt(splitVersion[0]);
            minor = Integer.parseInt(splitVersion[1]);
            // A two-part version such as parts "1" and "20" gets patch 0 and becomes 1.20.0, the
            // same as the V1_20 constant.
            patch = splitVersion.length >= 3 ? Integer.parseInt(splitVersion[2]) : 0;
        } catch (NumberFormatException e) {
            throw new RuntimeException(decryptString(8, Long.reverse(700989686590720724L)) + version);
        }

        CURRENT = new ServerVersion(major, minor, patch);
    }

    private static ServerVersion create(int major, int minor, int patch) {
        return new ServerVersion(major, minor, patch);
    }

    /**
     * Returns the same instance on every call, fixed at class load.
     */
    public static ServerVersion getCurrent() {
        return CURRENT;
    }

    @Getter
    private final int major;
    @Getter
    private final int minor;
    @Getter
    private final int patch;

    /**
     * Compares lexicographically and returns false for equal versions. For example, V1_20_6
     * against V1_20_2 has equal major and minor, then 6 > 2 gives true.
     */
    public boolean isAfter(ServerVersion o) {
        return major > o.major
                ? true
                : major < o.major
                ? false
                : minor > o.minor
                ? true
                : minor < o.minor
                ? false
                : patch > o.patch;
    }

    /**
     * The mirror of isAfter, also false for equal versions. For example, V1_19_4 against V1_20 is
     * decided at minor, 19 < 20.
     */
    public boolean isBefore(ServerVersion o) {
        return major < o.major
                ? true
                : major > o.major
                ? false
                : minor < o.minor
                ? true
                : minor > o.minor
                ? false
                : patch < o.patch;
    }

    /**
     * Because isBefore is false for equal versions, a version is at least itself.
     */
    public boolean isAtLeast(ServerVersion o) {
        return !isBefore(o);
    }

    /**
     * True for equal versions, since isAfter is false for them.
     */
    public boolean isAtMost(ServerVersion o) {
        return !isAfter(o);
    }

    @Override
    public String toString() {
        // Joins the three numbers with two separator texts drawn from cache indexes 0 and 1.
        return major +
                decryptString(0, Long.reverse(700989686590720724L)) +
                minor +
                decryptString(1, Long.reverse(1421565626970000084L) ^ Long.reverse(1873497444986126336L)) +
                patch;
    }

    // decrypts the string at the given index once and caches the result
    private static String decryptString(int index, long key) {
        try {
            // The caller's key is XORed with two fixed constants to get the 64-bit value that
            // becomes the key bytes.
            long decryptionKey = key ^ 0x58L ^ 0xC6BF82B16D7FE1EL;
            // Cipher setup and decryption run only on the first request for an index. Later calls
            // return the cached string.
            if (decryptedCache[index] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try {
                    cipher = Cipher.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                    );
                    skf = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8)
                    );
                } catch (Exception e) {
                    // Any failure to obtain the cipher or key factory is rethrown as an unchecked
                    // RuntimeException.
                    throw new RuntimeException(CryptoStringDecoder.decodeBravo("", (byte) 12, 66));
                }
                // expand the key into 8 big-endian bytes
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (decryptionKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    // Shifting left by i*8 then right by 56 isolates byte i in big-endian order.
                    // For i = 1, the second most significant byte ends up in the low eight bits.
                    keyBytes[i] = (byte) (decryptionKey << (i * 8) >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                // The stored text is Base64-decoded, decrypted, and read back as UTF-8 before
                // caching.
                decryptedCache[index] = new String(
                        cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                        StandardCharsets.UTF_8);
            }
            return decryptedCache[index];
        } catch (GeneralSecurityException e) {
            // Security exceptions escape unchecked, with no wrapping.
            throw sneakyThrow(e);
        }
    }

    private static void initStrings() {
        try {
            long keyBase = 3122065706180828616L;
            // Unlike decryptString, this derivation XORs with only one constant.
            long decryptionKey = keyBase ^ 0xC6BF82B16D7FE1EL;
            Cipher cipher = Cipher.getInstance(
                new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            SecretKeyFactory skf = SecretKeyFactory.getInstance(
                new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptionKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // With total set to 1, the loop body runs once, with id 0.
            int total = 1;
            int id = 0;
            for (; id < total; ++id) {
                switch (id) {
                    case 0: {
                        // Slots 0 to 8 are filled from the listed lookup calls, so every index
                        // decryptString later reads has a value.
                        encryptedStrings[0] = ConfigTextLookup.decodeDelta("", (byte) 0, 68);
                        encryptedStrings[1] = ChannelStringsC.decodeDelta("", (byte) 0, 68);
                        encryptedStrings[2] = ChannelStringsF.decodeEcho("", (byte) 0, 69);
                        encryptedStrings[3] = ChannelStringsA.decodeAlpha("", (byte) 0, 65);
                        encryptedStrings[4] = ReflectionUtil.decodeBravo("", (byte) 0, 66);
                        encryptedStrings[5] = MethodDescriptorDecoder.decodeDelta("", (byte) 0, 68);
                        encryptedStrings[6] = StringDecoder7.decodeEcho("", (byte) 0, 69);
                        encryptedStrings[7] = EncodedStringDecoder.decodeBravo("", (byte) 0, 66);
                        encryptedStrings[8] = ConfigTextLookup.decodeEcho("", (byte) 0, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = AddressFilter.decodeBravo("", (byte) 0, 66);
                        encryptedStrings[1] = ReflectionUtil.decodeFoxtrot("", (byte) 0, 70);
                        encryptedStrings[2] = StringDecoder8.decodeBravo("", (byte) 0, 66);
                        encryptedStrings[3] = StringDecoderC.decodeFoxtrot("", (byte) 0, 70);
                        encryptedStrings[4] = MessageSender.decodeFoxtrot("", (byte) 0, 70);
                        encryptedStrings[5] = ChannelStringsB.decodeEcho("", (byte) 0, 69);
                        encryptedStrings[6] = EncodedStringDecoder.decodeDelta("", (byte) 0, 68);
                        encryptedStrings[7] = ChannelStringsH.decodeDelta("", (byte) 0, 68);
                        encryptedStrings[8] = ChannelStringsE.decodeEcho("", (byte) 0, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ChannelStringsE.decodeCharlie("", (byte) 0, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ChannelStringsF.decodeDelta("", (byte) 0, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, propagates out of the static block unchanged.
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so checked exceptions pass the compiler.
        // The RuntimeException return type lets callers write throw sneakyThrow(e), which marks
        // that path as ending.
        throw (T) thrown;
    }

}
