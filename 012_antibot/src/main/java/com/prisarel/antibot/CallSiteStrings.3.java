/*
 * Converts between packet objects and byte buffers for each direction and context of the protocol.
 * decode looks up a packet for an id, hands it the buffer, and rejects the packet if reading fails
 * or leaves bytes unread; encode finds the id registered for the packet's exact class and writes
 * that id as a VarInt followed by the body. Both methods build their error messages from pieces
 * returned by the site$ helpers, each called with an index and a key. The static method a decrypts
 * Base64 text by index and caches the result, and bootstrap links call sites to a.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.MalformedPacketException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.DecoderException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CallSiteStrings {

    private static int site10Index;

    private static int site12Index;

    /**
     * At most call sites a siteN key is XORed with its matching siteNKeyMask before use; site10
     * instead ANDs its index with site10IndexMask.
     */
    private static long site4KeyMask;

    private static long site3Key;

    private static int auxIndex;

    private static int site9Index;

    private static int site5Index;

    private static long site5Key;

    private static long site2Key;

    private static int auxSeed;

    private static int site4Index;

    private static long site11Key;

    private static int site14Index;

    private static long site13Key;

    /**
     * Holds one map per array slot from an int id to a supplier of a new PacketWriter.
     */
    private final Map<Integer, Supplier<? extends PacketWriter>>[] clientPacketFactories;

    private static long site6KeyMask;

    private static long site5KeyMask;

    private static long site4Key;

    private static long site1Key;

    private static long site13KeyMask;

    private static int site10IndexMask;

    private final Map<Class<? extends PacketListener>, Integer>[] classIdsA;

    private static int site8Index;

    private final Map<Class<? extends PacketListener>, Integer>[] classIdsB;

    private static int site3Index;

    private static int site1Index;

    private static long site0Key;

    /**
     * Integer.reverse moves the single set bit of MIN_VALUE from bit 31 to bit 0, so this starts
     * at 1.
     */
    private static int context = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Parallel to decryptedStrings: a reads the Base64 text at an index and stores the decrypted
     * result at the same index in decryptedStrings.
     */
    private static String[] encryptedStrings;

    private static long site6Key;

    private static int site6Index;

    private static int loopStart;

    private static long site12KeyMask;

    private static String[] decryptedStrings;

    private static int site7Index;

    private static long site14Key;

    private static long site2KeyMask;

    private static int site0Index;

    private static long site7Key;

    private static long site12Key;

    /**
     * Built at construction time with one HashMap per PacketContext constant and indexed by
     * ordinal. encode picks this array when the direction's switch case is 1, classIdsA for case 2
     * and classIdsB for case 3.
     */
    private final Map<Class<? extends PacketListener>, Integer>[] primaryClassIds = createClassIdMaps(HashMap::new);

    private static int site11Index;

    private static long site8KeyMask;

    private static int site2Index;

    private static long site10Key;

    private static long site8Key;

    private static int site13Index;

    private static long site9Key;

    // Decrypts the string at the given index with a DES key derived from the supplied value and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with a fixed constant before its bytes are taken, so callers pass the
        // value before that step.
        key ^= 73L ^ 0x26daa3bbc8aeefcL;
        // A result is cached per index, so once an index is decrypted, later calls return the
        // cached string whatever key they pass.
        if (decryptedStrings[index] == null) {
            Cipher d;
            SecretKeyFactory s;
            try {
                d = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                s = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MenuTextDecoder.decode("", (byte) 73, 67));
            }
            byte[] k = new byte[8];
            // Splits the key big-endian into eight bytes, from the most significant down; a key of
            // 0x0102030405060708 at this point gives the bytes 1 through 8.
            k[0] = (byte)(key >>> 56);
            for (int o = 1; o < k.length; o++)
                k[o] = (byte)(key << o * 8 >>> 56);
            d.init(Cipher.DECRYPT_MODE, s.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(d.doFinal(Base64.getDecoder()
                    .decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @CheckReturnValue
    @Nullable
    public PacketWriter decode(ByteBuf buf, PacketState direction, PacketContext packetType, int packetId) {
        try {
            // A null result means no packet is known for this id, and the caller gets null without
            // the buffer being touched.
            PacketWriter packet = resolve(direction, packetType, packetId);
            if (packet == null) {
                return null;
            } else {
                try {
                    packet.write(buf, packetType);
                } catch (IndexOutOfBoundsException | DecoderException ex) {
                    // Netty moves the reader index back to its marked position, so the byte count
                    // in the message is measured from there, not from where reading failed.
                    buf.resetReaderIndex();
                    int readableBytes = buf.readableBytes();
                    throw new MalformedPacketException(site$0(site0Index, site0Key) + Integer.toHexString(packetId)
                            + site$1(site1Index, site1Key) + readableBytes + site$2(site2Index, site2Key ^ site2KeyMask) + direction
                            + site$3(site3Index, site3Key) + packetType);
                }
                // Every byte has to be consumed; even one leftover byte rejects the packet.
                if (buf.readableBytes() > 0) {
                    throw new MalformedPacketException(site$4(site4Index, site4Key ^ site4KeyMask) + Integer.toHexString(packetId)
                            + site$5(site5Index, site5Key ^ site5KeyMask) + buf.readableBytes() + site$6(site6Index, site6Key ^ site6KeyMask)
                            + direction + site$7(site7Index, site7Key) + packetType);
                } else {
                    return packet;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable from the steps above, MalformedPacketException included, goes
            // through rethrow$.
            throw rethrow$(thrown);
        }
    }

    private static PacketHolder wrapPacketType(PacketContext contextType, int index) {
        return new PacketHolder(contextType, index);
    }

    // Links a call site to the static method "a" of this class, adapted to the requested type.
    private static Object bootstrap(MethodHandles.Lookup l, String m, MethodType t) {
        try {
            // asType fits the found handle to the type the call site requests. If lookup or
            // adaptation fails, the error carries the call site name m, the type t and the
            // original cause.
            return new MutableCallSite(l.findStatic(CallSiteStrings.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LookupDescriptorDecoder.decode("", (byte) 97, 70),
                            CallSiteStrings.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("", (byte) 97, 70) + m
                    + BootstrapTypeErrorDecoder.decode("", (byte) 97, 70) + t.toString(), e);
        }
    }

    private <T, V> Map<T, V>[] createClassIdMaps(Supplier<? extends Map<T, V>> mapConstructor) {
        // The array has one slot per PacketContext constant, so a context's ordinal indexes it
        // directly.
        int length = PacketContext.values().length;
        // The array is raw because Java cannot create an array of a generic type.
        Map[] maps = new Map[length];

        // Slots below loopStart stay null, and encode rejects a context whose slot is null.
        for (int i = loopStart; i < length; i++) {
            maps[i] = mapConstructor.get();
        }

        return maps;
    }

    @CheckReturnValue
    public ByteBuf encode(ByteBufAllocator alloc, PacketContext packetType, PacketListener packet) {
        // packetType is checked before anything else, so a null context fails before the packet is
        // touched.
        if (packetType == null) {
            throw new IllegalArgumentException(site$8(site8Index, site8Key ^ site8KeyMask));
        } else {
            PacketState direction = packet.getCounter();
            Map<Class<? extends PacketListener>, Integer>[] classIdMaps;
            // The generated switch map turns the direction's ordinal into case 1, 2 or 3; any
            // other direction is rejected.
            switch (EnumSwitchMap3.$SwitchMap$com$prisarel$antibot$PacketState[direction.ordinal()]) {
                case 1:
                    classIdMaps = this.primaryClassIds;
                    break;
                case 2:
                    classIdMaps = this.classIdsA;
                    break;
                case 3:
                    classIdMaps = this.classIdsB;
                    break;
                default:
                    throw new IllegalArgumentException(site$9(site9Index, site9Key)
                            + direction);
            }

            ByteBuf buf = alloc.ioBuffer();
            Map classIdMap = classIdMaps[packetType.ordinal()];
            if (classIdMap == null) {
                throw new IllegalArgumentException(site$10(site10Index & site10IndexMask, site10Key)
                        + packetType + site$11(site11Index, site11Key));
            } else {
                // The lookup uses the exact runtime class, so a subclass of a registered packet
                // class is not found unless it is registered itself.
                Integer classId = (Integer) classIdMap.get(packet.getClass());
                if (classId == null) {
                    throw new IllegalArgumentException(site$12(site12Index, site12Key ^ site12KeyMask)
                            + packet.getClass().getCanonicalName() + site$13(site13Index, site13Key ^ site13KeyMask) + packetType
                            + site$14(site14Index, site14Key));
                } else {
                    // The id goes first as a VarInt and the body follows; the caller receives the
                    // buffer with both written.
                    PacketBufCodec.writeVarInt(buf, classId);
                    packet.write(buf, packetType);
                    return buf;
                }
            }
        }
    }
}
