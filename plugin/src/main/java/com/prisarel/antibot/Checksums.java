package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of files and byte arrays as hex text, for the update and signature checks. Written from its callers: the
 * enum is missing from every part of the first commit. The checks that compare these digests stay as they are.
 */
public enum Checksums {
    DEFAULT("SHA-256");

    private final String algorithm;

    Checksums(String algorithm) {
        this.algorithm = algorithm;
    }

    private MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(this.algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String digest(byte[] data) {
        return toHex(newDigest().digest(data));
    }

    public String checksum(File file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    public boolean matches(File file, String expected) throws IOException {
        return checksum(file).equals(expected);
    }

    public boolean matches(InputStream in, String expected) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return toHex(digest.digest()).equals(expected);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
