/*
 * Wraps a raw address byte array as a NetworkAddress: write copies the bytes into a Netty buffer,
 * toBytes returns the same array, and getInetAddress builds an InetAddress from it. toString puts
 * the array's Arrays.toString form between a prefix and a suffix string, and each of those is
 * decrypted on first use. The static block sizes both string tables and then calls initStrings to
 * fill the encrypted slots. decryptString later turns a slot into plain text and caches it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.SneakyThrows;

public class EncodedAddress implements NetworkAddress {

  @Getter
  private final byte[] address;

  /**
   * Keeps the given array as it is, with no length check here, so a bad length only shows up in
   * getInetAddress.
   */
  EncodedAddress(byte[] address) {
    this.address = address;
  }

  /**
   * SneakyThrows lets the checked cipher exceptions from decryptString escape a toString that
   * declares none.
   */
  @SneakyThrows
  @Override
  public String toString() {
    return decryptString(prefixIndex, prefixKey) + Arrays.toString(this.getAddress()) + decryptString(suffixIndex, suffixKeyA ^ suffixKeyB);
  }

  @Override
  public void write(ByteBuf buf, int i) {
    BufferUtils.writeBytes(buf, address);
  }

  @Override
  public void read(ByteBuf buf, int i) {

  }

  @Override
  public byte[] toBytes() {
    // Returns the stored array itself, so a caller that changes it also changes this address.
    return address;
  }

  @Override
  public InetAddress getInetAddress() throws UnknownHostException {
    // getByAddress accepts 4-byte IPv4 or 16-byte IPv6 arrays and throws UnknownHostException for
    // any other length.
    return InetAddress.getByAddress(address);
  }

  private static String[] decryptedStrings, encryptedStrings;
  /**
   * Evaluates to 0: both shifted terms are zero, and & ~0 keeps every bit, so the prefix comes
   * from slot 0.
   */
  private static int prefixIndex = (0 >>> 5 | 0 << ~5 + 1) & ~0;
  private static long prefixKey = Long.reverse(-284301077148859779L);
  /**
   * Integer.MIN_VALUE has only its top bit set, so reversing it gives 1 and the suffix comes from
   * slot 1.
   */
  private static int suffixIndex = Integer.reverse(Integer.MIN_VALUE);
  private static long suffixKeyA, suffixKeyB;
  private static long initKey;
  private static int decryptedCount, encryptedCount;

  @SneakyThrows
  private static void initStrings() {
    initKey = -4737766000123989909L;
    long keyMaterial = initKey ^ 0xB1B35DFB4F951136L;
    Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    byte[] keyBytes = new byte[8];
    keyBytes[0] = (byte) (keyMaterial >>> 56);
    for (int i = 1; i < 8; i++) {
        // Byte i is the i-th most significant byte: shifting left by 8*i drops the higher bytes
        // and >>> 56 keeps the next one.
        keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
    }
    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
    // Because count is 1, only case 0 runs, and it fills slots 0 and 1, the two slots toString
    // reads.
    int count = 1;
    for (int index = 0; index < count; index++) {
        switch (index) {
            case 0:
                encryptedStrings[0] = AddressStrings.decode("", (byte) 12, 65);
                encryptedStrings[1] = EncodedText.decode("", (byte) 12, 67);
                break;
            case 1:
                encryptedStrings[0] = PackedText.decode("", (byte) 12, 68);
                encryptedStrings[1] = ObscuredText.decode("", (byte) 12, 70);
                break;
            case 2:
                encryptedStrings[0] = ScrambledText.decode("", (byte) 12, 66);
                break;
            case 4:
                encryptedStrings[0] = EncodedText.unpack("", (byte) 12, 69);
                break;
            default:
                break;
        }
    }
  }

  // Lazily decrypts and caches the string stored at the given index.
  private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long processedKey = key ^ 0x54L ^ 0xB1B35DFB4F951136L;
    // Null marks a slot that has not been decrypted yet, so later calls return the cached text
    // with no cipher work.
    if (decryptedStrings[index] == null) {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(CipherMessages.decode("", (byte) 118, 68));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (processedKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (processedKey << (i * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Each slot holds Base64 text, which is decoded to bytes, decrypted, and read as UTF-8.
        byte[] decodedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
        decryptedStrings[index] = new String(decodedBytes, StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  static {
    suffixKeyA = Long.reverse(-3022489650590121347L);
    suffixKeyB = Long.reverse(3026418949592973312L);
    // 1073741824 is 1 << 30, and reversing its bits gives 1 << 1, so both tables get 2 slots.
    decryptedCount = Integer.reverse(1073741824);
    encryptedCount = Integer.reverse(1073741824);
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    // Must run after both arrays are allocated, because it writes into encryptedStrings.
    initStrings();
  }
}
