/*
 * Keeps two kinds of registry for each of three packet groups (handshake, login and play) and for
 * each protocol version: packet ids mapped to suppliers that build incoming packets, and tracker
 * classes mapped to ids for outgoing ones. The registration methods walk the ProtocolVersion
 * values and the given member keys, store an entry only where the key test in the loop condition
 * holds, and reject an id or class already present for a version. decodePacket turns an id that
 * has already been read into a packet through createPacket, reads the body and requires the buffer
 * to be fully consumed. encodePacket works the other way, writing the class's id and then the
 * tracker's body. The per-version map arrays are indexed by ProtocolVersion.ordinal(), so a
 * version's lookups find nothing until registration has filled its map.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.MalformedPacketException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.DecoderException;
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

// Maps packet ids to packet suppliers and packet classes to ids, per packet type and protocol version.
public class AntiBotConstants2 {
    private static long encodeNoMapKeyMask;
    private static long idBadTypeKey;
    private static long encodeNoIdKey;
    private static int idNextKeyOffset;
    private static String[] encryptedStrings;
    private static int supplierDuplicateVersionIndex;
    private static int idBadTypeIndex;
    private static long leftoverKeyMask;
    private static long encodeBadTypeKey;
    private static long createBadTypeKey;
    private static int encodeNullVersionIndexMask;
    private static int supplierEmptyIndex;
    private final Map<Class<? extends TrafficTracker>, Integer>[] loginIdMaps;
    private static int encodeBadTypeIndex;
    private static long leftoverBytesKey;
    private static int blockSize;
    private static int bitMask = (524288 >>> 243 | 524288 << -243) & ~0;
    private static long readFailedVersionKey;
    private static long supplierDuplicateKey;
    private static String[] decryptedStrings;
    private static long createNoMapKey;
    private static int readFailedTypeIndex;
    private static int idEmptyIndex;
    private static int supplierNextKeyOffset;
    private static long readFailedKey;
    private static int idDuplicateVersionIndex;
    private static int supplierVersionStart;
    private static int encodeNoIdSuffixIndex;
    private static long idEmptyKey;
    private static long encodeNoIdVersionKey;
    private static int createBadTypeIndex;
    private static long encodeNoIdSuffixKey;
    private static int readFailedBytesIndex;
    private final Map<Integer, Supplier<? extends Packet>>[] loginSuppliers;
    private static long idDuplicateKey;
    private static long idDuplicateVersionKey;
    private static long createNullVersionKey;
    private static int createNoMapSuffixIndex;
    private static long idDuplicateVersionKeyMask;
    private static int idDuplicateClassIndex;
    private static long createNullVersionKeyMask;
    private static long leftoverVersionKey;
    private static long readFailedTypeKeyMask;
    private static int leftoverVersionIndex;
    private static int idKeyStart;
    private static int idVersionStart;
    private static int supplierLastKeyOffset;
    private static long key;
    private static int leftoverBytesIndexMask;
    private static int supplierBadTypeIndexMask;
    private static long readFailedTypeKey;
    private static int readFailedVersionIndex;
    private final Map<Class<? extends TrafficTracker>, Integer>[] playIdMaps;
    private static int supplierBadTypeIndex;
    private static long supplierEmptyKey;
    private static long encodeNoIdVersionKeyMask;
    private final Map<Integer, Supplier<? extends Packet>>[] playSuppliers;
    private static int readFailedIndexMask;
    private static int leftoverBytesIndex;
    private static long leftoverTypeKey;
    private static long encodeNoMapSuffixKeyMask;
    private static int encodeNoMapSuffixIndex;
    private static long leftoverKey;
    private static int encodeNullVersionIndex;
    private static long encodeNoMapSuffixKey;
    private static int idEmptyIndexMask;
    private static long idDuplicateClassKey;
    private static int leftoverVersionIndexMask;
    private static int createNoMapIndex;
    private static int supplierKeyStart;
    private static long idBadTypeKeyMask;
    private static int leftoverIndex;
    private static int encodeNoMapIndex;
    private static long supplierDuplicateVersionKey;
    private static int idDuplicateIndex;
    private static long encodeBadTypeKeyMask;
    private static long readFailedBytesKey;
    private static long supplierDuplicateKeyMask;
    private static long supplierBadTypeKey;
    private static long idDuplicateKeyMask;
    private static int leftoverTypeIndex;
    private static int mapArrayStart;
    private static int idLastKeyOffset;
    private static long createNoMapSuffixKey;
    private static int index;
    private static int encodeNoIdVersionIndex;
    private static long encodeNullVersionKey;
    private static long encodeNoMapKey;
    private static int supplierDuplicateIndex;
    private static long createBadTypeKeyMask;
    private static int readFailedIndex;
    /**
     * One map per ProtocolVersion, indexed by ordinal; newMapArray leaves any slots below
     * mapArrayStart null.
     */
    private final Map<Class<? extends TrafficTracker>, Integer>[] handshakeIdMaps = newMapArray(HashMap::new);
    private static int createNullVersionIndex;
    private static int readFailedBytesIndexMask;
    private static int encodeNoIdIndex;
    private final Map<Integer, Supplier<? extends Packet>>[] handshakeSuppliers;
    private static long supplierEmptyKeyMask;

    // Lazily decrypts an entry of the string table and caches the result.
    private static String decryptString(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is folded with two constants, and the 64-bit result becomes the 8-byte
        // DES key built below.
        long mixedSeed = seed ^ 0x1aL ^ 0xb9e104a1b6c50039L;
        // Once a slot has been filled, later calls return the cached String without decrypting
        // again.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (5 + 63), (byte) (38 + 31), (byte) (32 + 51),
                        (byte) (40 + 7), (byte) (41 + 26), (byte) (38 + 28), (byte) (20 + 47), (byte) (35 + 12),
                        (byte) (56 + 24), (byte) (35 + 40), 67, (byte) (43 + 40), (byte) (35 + 18), (byte) (4 + 76),
                        (byte) (3 + 94), (byte) (94 + 6), (byte) (52 + 48), (byte) (83 + 22), 110, (byte) (37 + 66)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (10 + 59), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to look up either algorithm is wrapped in an unchecked exception, so
                // callers see only the checked exceptions from key setup and decryption.
                throw new RuntimeException(StringDecoderA3.decode("\u014a\u0157\u0156\u0119\u0159\u0155\u0150\u0159\u0164\u0153\u0120\u0153\u0161\u0168\u015e\u0158\u0166\u016c\u0128\u04c1\u049e\u04c1\u04c0\u04c4\u04ba\u04b5\u04bc\u04a5\u04bf\u04b9\u04cd\u04c4",
                        (byte) 52, 65));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian, so byte k holds bits 63-8k down to 56-8k; for
            // example, mixedSeed 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (int) (mixedSeed >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (int) (mixedSeed << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text, decoded to bytes before decryption; the plain bytes
            // are read back as UTF-8 and stored in the cache.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public void registerPacketSupplier(Supplier<? extends Packet> supplier,
            PacketType packetType,
            MemberKey... memberKeys) {
        // With no keys the loops below would register nothing, so the call is refused up front.
        if (memberKeys.length == 0) {
            throw new IllegalArgumentException(supplierEmptyMessage(supplierEmptyIndex, supplierEmptyKey ^ supplierEmptyKeyMask));
        }
        Map[] suppliers;
        // EnumSwitchMap2 translates the PacketType ordinal into case numbers 1 to 3; any other
        // value falls to the default branch and is rejected.
        switch (EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$PacketType[packetType.ordinal()]) {
            case 1:
                suppliers = this.handshakeSuppliers;
                break;
            case 2:
                suppliers = loginSuppliers;
                break;
            case 3:
                suppliers = playSuppliers;
                break;
            default:
                throw new IllegalArgumentException(supplierBadTypeMessage(supplierBadTypeIndex & supplierBadTypeIndexMask, supplierBadTypeKey) + packetType);
        }
        ProtocolVersion[] versions = ProtocolVersion.values();
        int length = versions.length;
        // Versions form the outer loop here, so each version's map is fetched once and every
        // member key is tried against it; the loop starts at supplierVersionStart.
        for (int versionIndex = supplierVersionStart; versionIndex < length; versionIndex++) {
            ProtocolVersion version = versions[versionIndex];
            Map map = suppliers[version.ordinal()];
            for (int memberIndex = supplierKeyStart; memberIndex < memberKeys.length; memberIndex++) {
                MemberKey memberKey = memberKeys[memberIndex];
                // A key applies to a version when the version does not contain the key's value and
                // either the key is among the last supplierLastKeyOffset keys or the version lacks
                // the flag of the key supplierNextKeyOffset places ahead. The left alternative
                // short-circuits the look-ahead read. Because put sits last in the && chain, it
                // runs only when both tests hold.
                if (!version.containsKey(memberKey.value) && (memberIndex
                        >= memberKeys.length - supplierLastKeyOffset
                        || !version.hasFlag(memberKeys[memberIndex + supplierNextKeyOffset].value))
                        && map.put(memberKey.id, supplier) != null) {
                    // By the time this is thrown, put has already stored the new supplier, so the
                    // id then maps to it rather than to the earlier one.
                    throw new IllegalArgumentException(supplierDuplicatePrefix(supplierDuplicateIndex, supplierDuplicateKey ^ supplierDuplicateKeyMask) + memberKey.id
                            + supplierDuplicateVersionText(supplierDuplicateVersionIndex, supplierDuplicateVersionKey) + version);
                }
            }
        }
    }

    /**
     * Builds one map per ProtocolVersion, indexed by ordinal; slots below mapArrayStart stay null,
     * which createPacket and encodePacket detect and report.
     */
    private <T, V> Map<T, V>[] newMapArray(Supplier<? extends Map<T, V>> supplier) {
        int length = ProtocolVersion.values().length;
        Map[] maps = new Map[length];
        for (int k = mapArrayStart; k < length; k++) {
            maps[k] = supplier.get();
        }
        return maps;
    }

    @CheckReturnValue
    @Nullable
    public Packet decodePacket(ByteBuf buf,
            PacketType packetType,
            ProtocolVersion version, int packetId) {
        try {
            // A null result means no supplier is registered for this id, type and version, and the
            // method then returns null rather than failing.
            Packet packet = createPacket(packetType, version, packetId);
            if (packet == null) {
                return null;
            }
            try {
                packet.read(buf, version);
            } catch (IndexOutOfBoundsException | DecoderException e) {
                // Netty moves the reader back to its marked position before the count is taken, so
                // the message reports the readable bytes from that mark rather than from wherever
                // the failed read stopped.
                buf.resetReaderIndex();
                int readableBytes = buf.readableBytes();
                // Message example: id 26 appears as "1a" through toHexString, followed by the byte
                // count, the packet type and the version.
                throw new MalformedPacketException(readFailedPrefix(readFailedIndex & readFailedIndexMask, readFailedKey) + Integer.toHexString(packetId)
                        + readFailedBytesText(readFailedBytesIndex & readFailedBytesIndexMask, readFailedBytesKey)
                        + readableBytes + readFailedTypeText(readFailedTypeIndex, readFailedTypeKey ^ readFailedTypeKeyMask)
                        + packetType + readFailedVersionText(readFailedVersionIndex, readFailedVersionKey)
                        + version);
            }
            // The packet must consume the whole buffer.
            if (buf.readableBytes() > 0) {
                // Extra bytes after a successful read are reported with the same id, count, type
                // and version details as a read failure.
                throw new MalformedPacketException(leftoverPrefix(leftoverIndex, leftoverKey ^ leftoverKeyMask) + Integer.toHexString(packetId)
                        + leftoverBytesText(leftoverBytesIndex & leftoverBytesIndexMask, leftoverBytesKey) + buf.readableBytes()
                        + leftoverTypeText(leftoverTypeIndex, leftoverTypeKey)
                        + packetType + leftoverVersionText(leftoverVersionIndex & leftoverVersionIndexMask, leftoverVersionKey)
                        + version);
            }
            return packet;
        } catch (Throwable thrown) {
            // Every Throwable from the block, including the MalformedPacketExceptions raised
            // above, goes through rethrow, and whatever that returns is thrown.
            throw rethrow(thrown);
        }
    }

    @CheckReturnValue
    @Nullable
    public Packet createPacket(PacketType packetType, ProtocolVersion version, int packetId) {
        // Checked before version.ordinal() is used below, which would otherwise fail without this
        // message.
        if (version == null) {
            throw new IllegalArgumentException(createNullVersionMessage(createNullVersionIndex, createNullVersionKey ^ createNullVersionKeyMask));
        }
        Map[] suppliers;
        switch (EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$PacketType[packetType.ordinal()]) {
            case 1:
                suppliers = this.handshakeSuppliers;
                break;
            case 2:
                suppliers = loginSuppliers;
                break;
            case 3:
                suppliers = playSuppliers;
                break;
            default:
                throw new IllegalArgumentException(createBadTypeMessage(createBadTypeIndex, createBadTypeKey ^ createBadTypeKeyMask) + packetType);
        }
        // The map is selected by version ordinal; a null slot means this version has no map in the
        // chosen group.
        Map map = suppliers[version.ordinal()];
        if (map == null) {
            throw new IllegalArgumentException(createNoMapPrefix(createNoMapIndex, createNoMapKey) + version
                    + createNoMapSuffix(createNoMapSuffixIndex, createNoMapSuffixKey));
        }
        // packetId is autoboxed to Integer to match the map's keys; a missing entry yields null,
        // which decodePacket passes on to its caller.
        Supplier supplier = (Supplier) map.get(packetId);
        if (supplier == null) {
            return null;
        }
        // The packet comes from the registered supplier's get, so whether each call gives a fresh
        // instance depends on that supplier.
        return (Packet) supplier.get();
    }

    public void registerPacketId(Class<? extends TrafficTracker> packetClass,
            PacketType packetType,
            MemberKey... memberKeys) {
        if (memberKeys.length == 0) {
            throw new IllegalArgumentException(idEmptyMessage(idEmptyIndex & idEmptyIndexMask, idEmptyKey));
        }
        // Unlike registerPacketSupplier, keys form the outer loop and versions the inner one, and
        // the packet type switch runs again for every matching pair. The key test is the same but
        // uses the id offsets.
        for (int memberIndex = idKeyStart; memberIndex
                < memberKeys.length; memberIndex++) {
            MemberKey memberKey = memberKeys[memberIndex];
            ProtocolVersion[] versions = ProtocolVersion.values();
            int length = versions.length;
            for (int versionIndex = idVersionStart; versionIndex < length; versionIndex++) {
                ProtocolVersion version = versions[versionIndex];
                if (!version.containsKey(memberKey.value) && (memberIndex
                        >= memberKeys.length - idLastKeyOffset
                        || !version.hasFlag(memberKeys[memberIndex + idNextKeyOffset].value))) {
                    Map[] idMaps;
                    switch (EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$PacketType[packetType.ordinal()]) {
                        case 1:
                            idMaps = this.handshakeIdMaps;
                            break;
                        case 2:
                            idMaps = loginIdMaps;
                            break;
                        case 3:
                            idMaps = playIdMaps;
                            break;
                        default:
                            throw new IllegalArgumentException(idBadTypeMessage(idBadTypeIndex, idBadTypeKey ^ idBadTypeKeyMask) + packetType);
                    }
                    // These maps are keyed by class, so a second put for the same class and
                    // version throws, naming the new id, the version and the class; by then the
                    // new id has already replaced the old one.
                    if (idMaps[version.ordinal()].put(packetClass, memberKey.id) != null) {
                        throw new IllegalArgumentException(idDuplicatePrefix(idDuplicateIndex, idDuplicateKey ^ idDuplicateKeyMask) + memberKey.id
                                + idDuplicateVersionText(idDuplicateVersionIndex, idDuplicateVersionKey ^ idDuplicateVersionKeyMask) + version
                                + idDuplicateClassText(idDuplicateClassIndex, idDuplicateClassKey)
                                + packetClass.getCanonicalName());
                    }
                }
            }
        }
    }

    @CheckReturnValue
    public ByteBuf encodePacket(ByteBufAllocator allocator,
            ProtocolVersion version,
            TrafficTracker tracker) {
        // Rejected before version.ordinal() is read for the map lookup.
        if (version == null) {
            throw new IllegalArgumentException(encodeNullVersionMessage(encodeNullVersionIndex & encodeNullVersionIndexMask, encodeNullVersionKey));
        }
        // The tracker reports its own PacketType through snapshot, and that type picks the group
        // of id maps.
        PacketType packetType = tracker.snapshot();
        Map[] idMaps;
        switch (EnumSwitchMap2.$SwitchMap$com$prisarel$antibot$PacketType[packetType.ordinal()]) {
            case 1:
                idMaps = this.handshakeIdMaps;
                break;
            case 2:
                idMaps = loginIdMaps;
                break;
            case 3:
                idMaps = playIdMaps;
                break;
            default:
                throw new IllegalArgumentException(encodeBadTypeMessage(encodeBadTypeIndex, encodeBadTypeKey ^ encodeBadTypeKeyMask) + packetType);
        }
        // On success the caller receives this Netty buffer and is responsible for releasing it.
        ByteBuf buf = allocator.ioBuffer();
        Map map = idMaps[version.ordinal()];
        if (map == null) {
            throw new IllegalArgumentException(encodeNoMapPrefix(encodeNoMapIndex, encodeNoMapKey ^ encodeNoMapKeyMask) + version
                    + encodeNoMapSuffix(encodeNoMapSuffixIndex, encodeNoMapSuffixKey ^ encodeNoMapSuffixKeyMask));
        }
        // The lookup uses the exact runtime class, so a subclass is found only if it has its own
        // registerPacketId call.
        Integer packetId = (Integer) map.get(tracker.getClass());
        if (packetId == null) {
            throw new IllegalArgumentException(encodeNoIdPrefix(encodeNoIdIndex, encodeNoIdKey)
                    + tracker.getClass().getCanonicalName()
                    + encodeNoIdVersionText(encodeNoIdVersionIndex, encodeNoIdVersionKey ^ encodeNoIdVersionKeyMask) + version
                    + encodeNoIdSuffix(encodeNoIdSuffixIndex, encodeNoIdSuffixKey));
        }
        // The id goes first and the tracker then writes its body for the given version; this
        // matches decodePacket, which receives the id already separated from the body.
        ByteBufCodec2.writeVarint(buf, packetId);
        tracker.process(buf, version);
        return buf;
    }
}
