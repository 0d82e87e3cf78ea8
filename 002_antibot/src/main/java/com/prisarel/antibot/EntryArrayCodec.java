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

/**
 * Serializes an array of EncodedText entries, each pairing an IpAddress2 context with an optional
 * tag string, to and from a Netty ByteBuf. write emits an unsigned-short count, then each entry's
 * context encoding followed, from writeVersion onward, by a VarInt-prefixed tag; read mirrors this
 * gated by readVersion, so both sides must be given the same protocol version to stay aligned.
 * Limits and message texts are set up once in the static initializer, and error texts come from a,
 * which Base64-decodes and DES-decrypts a table entry on first use and caches it.
 */
public class EntryArrayCodec implements Packet2 {
    private static long cipherKey;
    private static int shiftBits;
    private static int startIndex;
    private static int sixValue;
    private static long keyMid;
    private static int readVersion;
    private static int zeroOffset;
    private static int maxValue;
    private static long keyHigh;
    private static int maxEntries;
    private static String[] encryptedStrings;
    private static long keyLow;
    private static String[] decryptedStrings;
    private static int flagMask;
    private static int writeVersion;
    private static int encodedSize;
    private static int minLength;
    private static int allBitsMask;
    /**
     * Holds the constructor's array by reference, or the fresh array built by read.
     */
    private EncodedText[] entries;

    static {
        startIndex = Integer.reverse(0);
        sixValue = Integer.reverse(1073741824);
        encodedSize = Integer.reverse(1073741824);
        readVersion = Integer.reverse(-1073741824);
        maxEntries = (268431360 >>> 12 | 268431360 << ~12 + 1) & ~0;
        minLength = 0 >>> 114 | 0 << -114;
        keyHigh = Long.reverse(3819851135938170866L);
        keyLow = Long.reverse(432345564227567616L);
        flagMask = 524288 >>> 243 | 524288 << -243;
        allBitsMask = -1 >>> 75 | -1 << -75;
        keyMid = Long.reverse(3675735947862314994L);
        maxValue = -1048569 >>> 51 | -1048569 << -51;
        shiftBits = 2097152 >>> 21 | 2097152 << ~21 + 1;
        zeroOffset = (0 >>> 152 | 0 << ~152 + 1) & ~0;
        writeVersion = Integer.reverse(-1073741824);
        // decryptedStrings is a lazy cache parallel to encryptedStrings, so any index passed to a
        // must be below both lengths.
        decryptedStrings = new String[sixValue];
        encryptedStrings = new String[encodedSize];
        // Must run after both arrays exist, since it stores into encryptedStrings.
        initStrings();
    }

    public EntryArrayCodec(EncodedText[] entries) {
        this.entries = entries;
    }

    // Links a call site to the string decryption method "a".
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            // Resolves the static method a with a descriptor built at run time, then adapts it to
            // the call site's type with asType.
            return new MutableCallSite(caller
                    .findStatic(EntryArrayCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderD2.decodeDescriptor("", (byte) 77, 70),
                                    EntryArrayCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the requested name and type in the message.
            throw new RuntimeException(StringDecoderC2.decode("", (byte) 77, 67) + name
                    + StringDecoderK.decode("", (byte) 77, 69) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            cipherKey = 5760647243118624940L;
            // The key bytes come from this XOR-mixed value rather than from cipherKey itself.
            final long key = cipherKey ^ 0x7aa6c94089fe234fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Builds the key big-endian: byte i is the value shifted left by 8·i with its top
                // 8 bits kept, so 0x0102030405060708 gives bytes 01 through 08.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with a zero-filled eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = EntryStringDecoder.decode("", (byte) 107, 69);
                        encryptedStrings[1] = StringDecoderD2.decodeEntry("", (byte) 107, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ExtraStringDecoder.decode("", (byte) 107, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = NetworkEntry.decode("", (byte) 107, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderF.decode("", (byte) 107, 65);
                        encryptedStrings[1] = NameStrings.decode("", (byte) 107, 65);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure on unchanged, so class initialization fails with the original
            // throwable.
            throw rethrow(thrown);
        }
    }

    // Decrypts the table string at the given index once and caches it.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass a pre-mixed key; it is XORed with two constants before its bytes are taken
        // in the same big-endian order as initStrings.
        final long mixedKey = key ^ 0x60L ^ 0x7AA6C94089FE234FL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (EntryArrayCodec.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Checked lookup failures become an unchecked exception.
                throw new RuntimeException(BlockDecoder.decode("", (byte) 96, 68));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            EntryArrayCodec.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                            .decode(EntryArrayCodec.encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return EntryArrayCodec.decryptedStrings[index];
    }

    @Override
    public void write(final ByteBuf buf, final int version) {
        // The length check comes before any write, so the buffer is left untouched when the array
        // is too long.
        if (this.entries.length > maxEntries) {
            try {
                // The message joins two table texts, the actual length and the limit values;
                // checked exceptions from a are passed on through rethrow.
                throw new IllegalArgumentException(a(minLength, keyHigh ^ keyLow) + this.entries.length +
                                                   a(flagMask & allBitsMask, keyMid) + maxValue + shiftBits);
            } catch (InvalidAlgorithmParameterException | InvalidKeyException | InvalidKeySpecException
                     | BadPaddingException | IllegalBlockSizeException e) {
                throw rethrow(e);
            }
        }
        // writeShort keeps the low 16 bits, and read uses readUnsignedShort, so counts from 0 to
        // 65535 round-trip.
        buf.writeShort(this.entries.length);
        final EncodedText[] entryArray;

        final int i = (entryArray = this.entries).length;
        int entryData = zeroOffset;
        while (entryData < i) {
            final EncodedText entry = entryArray[entryData];
            // Each context writes its own bytes and decides its version-specific layout.
            entry.context.encode(buf, version);
            // Below writeVersion no tag bytes are written at all, matching read's gate on
            // readVersion.
            if (version >= writeVersion) {
                VarIntStringCodec.writeString(buf, entry.tag);
            }
            ++entryData;
        }
    }

    /**
     * Returns the internal array itself, so a caller's changes show up in a later write.
     */
    public EncodedText[] getEntries() {
        return this.entries;
    }

    @Override
    public void read(final ByteBuf buf, final int version) {
        final int entryCount = buf.readUnsignedShort();
        // Replaces any previous entries; a count of zero yields an empty array.
        this.entries = new EncodedText[entryCount];
        int i = startIndex;
        while (i < entryCount) {
            final IpAddress2 context = IpAddress2.read(buf, version);
            // Below readVersion no bytes are consumed for the tag and it is left null.
            final String tag = (version >= readVersion) ? VarIntStringCodec.readString(buf) : null;
            this.entries[i] = new EncodedText(context, tag);
            ++i;
        }
    }

    /**
     * Leaves entries null, so read must run before write or getEntries, or write fails on
     * entries.length.
     */
    public EntryArrayCodec() {}

    // Passes a checked exception on unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked under erasure, so the original throwable is thrown as it is;
        // the RuntimeException return type only lets callers write throw rethrow(e), as it never
        // returns normally.
        throw (T) thrown;
    }
}
