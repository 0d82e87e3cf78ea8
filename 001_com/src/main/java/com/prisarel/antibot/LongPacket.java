/*
 * Carries one long value as a packet that reads and writes itself on a Netty ByteBuf, choosing an
 * 8-byte long or a VarInt by protocol version. Its toString text comes from a two-slot table of
 * Base64, DES-encrypted strings. The static initializer fills that table, method a decrypts an
 * entry on first use and caches it, and bootstrap can link a call site to a. Checked exceptions
 * from these steps pass out through rethrow.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongPacket implements Packet, PacketWriter {
    /**
     * These fields are stored bit-reversed. Integer.reverse(1073741824) is 2, so both string
     * arrays have two slots, firstIndexBase is 0 and secondIndex is 1.
     */
    private static long firstStringKey = Long.reverse(8746036304193320741L);
    private static int firstIndexBase = Integer.reverse(0);
    private static int secondIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long secondKeyPart = Long.reverse(-2639063553799293147L);
    private static long secondKeyMask = Long.reverse(-6773413839565225984L);
    private static int cacheSize = Integer.reverse(1073741824);
    private static int tableSize = Integer.reverse(1073741824);
    private static long keySeed;

    /**
     * -1 >>> 31 is 1, and a shift by -31 uses only its low five bits, so -1 << -31 is -2. ORed
     * together they give -1, every bit set, so masking an index leaves it unchanged.
     */
    private static int allBitsMask = -1 >>> 31 | -1 << -31;
    private static String[] decryptedStrings = new String[cacheSize];
    private static String[] encryptedStrings = new String[tableSize];

    static {
        try {
            keySeed = -6561964540251863333L;
            long key = keySeed ^ 0x2c22ed473b6a6046L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight big-endian bytes: shifting left by i*8 and then
            // right by 56 keeps byte i, so 0x0102030405060708 gives 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << i*8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a zero block.
            cipher.init(2, secKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count 1 the loop body runs only for index 0, so case 0 fills both table slots.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = SecretText.decode("", (byte) 79, 68);
                        encryptedStrings[1] = EncodedStrings.decode("", (byte) 79, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = HiddenText.decode("", (byte) 79, 70);
                        encryptedStrings[1] = StringCipher.decode("", (byte) 79, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStrings.decodeVariant("", (byte) 79, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherText.decode("", (byte) 79, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with 69 and with the same constant the static
        // initializer uses.
        long key = (seed ^ 69) ^ 0x2c22ed473b6a6046L;
        // A null slot means the entry has not yet been decrypted; later calls return the cached
        // text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageDecoder.decode("", (byte) 2, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and its bytes are read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Links a call site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // The static handle is adapted with asType to the call site's methodType and wrapped
            // in a MutableCallSite. A lookup or type failure becomes a RuntimeException naming the
            // call site's name and type, with the cause attached.
            return new MutableCallSite(lookup.findStatic(LongPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 81, 69),
                            LongPacket.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(CipherText.decodeVariant("", (byte) 81, 66) + name + LinkageText.decode("", (byte) 81, 67) + methodType.toString(), ex);
        }
    }

    /**
     * Stays 0 after the no-argument constructor until read fills it.
     */
    private long value;

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    public long getValue() {
        return this.value;
    }

    public LongPacket() {}

    public LongPacket(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        try {
            // Slot 0 and slot 1 are decrypted with their own keys and placed on either side of the
            // value.
            return a(firstIndexBase & allBitsMask, firstStringKey) + getValue() + a(secondIndex, secondKeyPart ^ secondKeyMask);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public void read(ByteBuf buf, ProtocolVersion protocolVersion) {
        // Must mirror write: at or above LONG_ID_VERSION the value is an 8-byte long, otherwise a
        // VarInt widened to long.
        this.value = protocolVersion.isAtLeast(ProtocolVersion.LONG_ID_VERSION) ? buf.readLong() : IntCodec.readVarInt(buf);
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion protocolVersion) {
        if (protocolVersion.isAtLeast(ProtocolVersion.LONG_ID_VERSION)) {
            buf.writeLong(this.value);
        } else {
            // The cast keeps only the low 32 bits, so 4294967297L is written as 1.
            IntCodec.writeVarInt(buf, (int) this.value);
        }
    }

    /**
     * T is inferred as an unchecked type at each call, so the cast lets any Throwable escape
     * without being declared. Callers write throw rethrow(th) so the compiler treats the statement
     * as ending the block.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
