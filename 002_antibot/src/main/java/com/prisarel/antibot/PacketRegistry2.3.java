/*
 * Keeps per-connection-state tables, one map per PacketBufferType value, that link packet classes
 * to numeric ids and ids to suppliers of NetworkSerializable objects. registerClasses writes the
 * class-to-id tables and getHandler reads the id-to-supplier tables. Both choose a table set by
 * switching on HANDSHAKE, PLAY or STATUS and then index it by the buffer type's ordinal. The
 * static method a decrypts Base64 text into a cache indexed by slot, and bootstrap links call
 * sites to it.
 */
package com.prisarel.antibot;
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

public class PacketRegistry2 {

    /**
     * Three class-to-id table sets, one per handled connection state; each array slot belongs to
     * the PacketBufferType with that ordinal.
     */
    private final Map<Class<? extends NetworkField>, Integer>[] classIdsFirst = createMaps(HashMap::new);
    private final Map<Class<? extends NetworkField>, Integer>[] classIdsSecond = createMaps(HashMap::new);
    private final Map<Class<? extends NetworkField>, Integer>[] classIdsThird;
    private final Map<Integer, Supplier<? extends NetworkSerializable>>[] clientSuppliers;
    private final Map<Integer, Supplier<? extends NetworkSerializable>>[] factories;
    private final Map<Integer, Supplier<? extends NetworkSerializable>>[] serverSuppliers;

    /**
     * Cache for a, indexed alongside encryptedStrings; a null slot means that string has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int mapLoopStart, entryLoopStart, typeLoopStart, extraCount, offsetStep;
    private static int auxIndex, auxCount;
    private static int emptyEntriesIndex;
    /**
     * Each error message takes an index and a key; the key is the XOR of the two longs, or for the
     * paired-index messages the indices are combined with AND.
     */
    private static long emptyEntriesKeyA, emptyEntriesKeyB;
    private static int unknownStateIndexA, unknownStateIndexB;
    private static long unknownStateKey;
    private static int duplicateIdIndexA, duplicateIdIndexB;
    private static long duplicateIdKey;
    private static int duplicateTypeIndexA, duplicateTypeIndexB;
    private static long duplicateTypeKey;
    private static int duplicateClassIndexA, duplicateClassIndexB;
    private static long duplicateClassKey;
    private static int nullTypeIndex;
    private static long nullTypeKeyA, nullTypeKeyB;
    private static int handlerStateIndex;
    private static long handlerStateKeyA, handlerStateKeyB;
    private static int missingMapIndex;
    private static long missingMapKeyA, missingMapKeyB;
    private static int missingMapSuffixIndex;
    private static long missingMapSuffixKeyA, missingMapSuffixKeyB;

    /**
     * The array length equals the number of PacketBufferType values, so ordinal lookups stay in
     * range. Slots below mapLoopStart are left null.
     */
    private <T, V> Map<T, V>[] createMaps(Supplier<? extends Map<T, V>> supplier) {
        int length = PacketBufferType.values().length;
        @SuppressWarnings("unchecked")
        Map<T, V>[] maps = new Map[length];
        for (int i = mapLoopStart; i < length; i++) {
            maps[i] = supplier.get();
        }
        return maps;
    }

    /**
     * Records clazz's id for every buffer type covered by each entry, in the table for
     * connectionState. If it throws partway through, the mappings it made before the throw stay in
     * place.
     */
    public void registerClasses(
        Class<? extends NetworkField> clazz, ConnectionState connectionState, PacketEntry... entries) {
        if (entries.length == 0) {
            // A call with no entries would register nothing, so it is rejected outright.
            throw new IllegalArgumentException(emptyEntriesText(emptyEntriesIndex, emptyEntriesKeyA ^ emptyEntriesKeyB));
        }
        for (int i = entryLoopStart; i < entries.length; i++) {
            PacketEntry entry = entries[i];
            PacketBufferType[] bufferTypes = PacketBufferType.values();
            int length = bufferTypes.length;
            for (int j = typeLoopStart; j < length; j++) {
                PacketBufferType bufferType = bufferTypes[j];
                // An entry covers the buffer types from its own up to the next entry's.
                if (bufferType.isBefore(entry.encodedStrings)
                    || i < entries.length - extraCount && bufferType.isAtLeast(entries[i + offsetStep].encodedStrings)) {
                    continue;
                }
                Map<Class<? extends NetworkField>, Integer>[] mappings;
                switch (connectionState) {
                    case HANDSHAKE:
                        mappings = classIdsFirst;
                        break;
                    case PLAY:
                        mappings = classIdsSecond;
                        break;
                    case STATUS:
                        mappings = classIdsThird;
                        break;
                    default:
                        throw new IllegalArgumentException(
                            unknownStateText(unknownStateIndexA & unknownStateIndexB, unknownStateKey) + connectionState);
                }
                // put returns the previous id, so a non-null result means clazz already had an id
                // for this buffer type. The new id has already replaced it when the exception is
                // thrown.
                if (mappings[bufferType.ordinal()].put(clazz, entry.sizeI) != null) {
                    throw new IllegalArgumentException(
                        duplicateIdText(duplicateIdIndexA & duplicateIdIndexB, duplicateIdKey) + entry.sizeI
                            + duplicateTypeText(duplicateTypeIndexA & duplicateTypeIndexB, duplicateTypeKey) + bufferType
                            + duplicateClassText(duplicateClassIndexA & duplicateClassIndexB, duplicateClassKey)
                            + clazz.getCanonicalName());
                }
            }
        }
    }

    /**
     * Returns whatever the supplier registered for id yields, or null when no supplier is
     * registered for id in the selected table.
     */
    @CheckReturnValue
    @Nullable public NetworkSerializable getHandler(
        ConnectionState connectionState, PacketBufferType bufferType, int id) {
        // bufferType is checked first because its ordinal is used as the array index below. A null
        // connectionState instead fails in the switch with a NullPointerException.
        if (bufferType == null) {
            throw new IllegalArgumentException(nullTypeText(nullTypeIndex, nullTypeKeyA ^ nullTypeKeyB));
        }
        Map<Integer, Supplier<? extends NetworkSerializable>>[] maps;
        switch (connectionState) {
            case HANDSHAKE:
                maps = clientSuppliers;
                break;
            case PLAY:
                maps = factories;
                break;
            case STATUS:
                maps = serverSuppliers;
                break;
            default:
                throw new IllegalArgumentException(
                    handlerStateText(handlerStateIndex, handlerStateKeyA ^ handlerStateKeyB) + connectionState);
        }
        Map<Integer, Supplier<? extends NetworkSerializable>> map = maps[bufferType.ordinal()];
        // A null slot means no table was created for this buffer type, which is reported
        // differently from an unknown id.
        if (map == null) {
            throw new IllegalArgumentException(
                missingMapText(missingMapIndex, missingMapKeyA ^ missingMapKeyB) + bufferType
                    + missingMapSuffixText(missingMapSuffixIndex, missingMapSuffixKeyA ^ missingMapSuffixKeyB));
        }
        Supplier<? extends NetworkSerializable> factory = map.get(id);
        return factory == null ? null : factory.get();
    }

    // Links a call site to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The method type is read from a descriptor string and resolved with this class's
            // loader. asType adapts the handle to the type the call site expects. A
            // MutableCallSite lets the target be replaced later.
            return new MutableCallSite(lookup.findStatic(
                PacketRegistry2.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringDecoderA3.decode(
                    "\u00ff\u0121\u0123\u0103\u0127\u0146\u013e\u0154\u0140\u010f\u014d\u0143\u0151\u014b\u0114\u0139\u015b\u015a\u0152\u0158\u0152\u0127",
                    (byte) 44, 66), PacketRegistry2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or conversion failure is wrapped, and the requested name and type are
            // added to the message.
            throw new RuntimeException(StringDecoderA3.decodeText(
                "\u013a\u0147\u0146\u0109\u0149\u0145\u0140\u0149\u0154\u0143\u0110\u0143\u0151\u0158\u014e\u0148\u0156\u015c\u0118\u04b1\u048e\u04b1\u04b0\u04b4\u04aa\u04a5\u04ac\u0495\u04af\u04a9\u04bd\u04b4\u0131",
                (byte) 44, 65) + name +
                ArrayStringDecoder.decode("\u0111", (byte) 44, 66) + type.toString(), e);
        }
    }

    /**
     * Decrypts encryptedStrings[index] once and returns the cached text after that. The cache is
     * keyed only by index, so a later call with a different key still gets the first result.
     */
    private static String a(int index, long key) throws
        InvalidAlgorithmParameterException,
        InvalidKeyException,
        InvalidKeySpecException,
        BadPaddingException,
        IllegalBlockSizeException {
        // The caller's key is first XORed with a fixed constant, and the result is the key
        // material used below.
        key ^= 0x58L ^ 0x2385ff621ad2e353L;
        if (decryptedStrings[index] == null) {
            final Cipher dCipher;
            final SecretKeyFactory factory;
            try {
                dCipher = Cipher.getInstance(new String(new byte[]{
                    (byte)(65 + 3), (byte)(36 + 33), (byte)(10 + 73), (byte)47,
                    (byte)(36 + 31), (byte)(24 + 42), (byte)(29 + 38), (byte)(18 + 29),
                    (byte)(28 + 52), (byte)(36 + 39), (byte)(44 + 23), (byte)(37 + 46),
                    (byte)(20 + 33), (byte)(37 + 43), (byte)(2 + 95), (byte)(36 + 64),
                    (byte)100, (byte)(66 + 39), (byte)(63 + 47), (byte)(70 + 33)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                    (byte) 68, (byte) 69, (byte) (43 + 40)}, StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // exception.
                throw new RuntimeException(HostTextDecoder.decode(
                    "\u0138\u0145\u0144\u0107\u0147\u0143\u013e\u0147\u0152\u0141\u010e\u0141\u014f\u0156\u014c\u0146\u0154\u015a\u0116\u04af\u048c\u04af\u04ae\u04b2\u04a8\u04a3\u04aa\u0493\u04ad\u04a7\u04bb\u04b2",
                    (byte) 43, 66));
            }
            // Splits the 64-bit key into 8 bytes, most significant first. Shifting left by i*8 and
            // then right by 56 isolates byte i. For example, 0x0102030405060708 gives 01, 02 … 08.
            final byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56L);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (((key << (i * 8)) >>> 56L));
            }
            dCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; the result fills the
            // cache slot so later calls skip the cipher work.
            decryptedStrings[index] = new String(dCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
}
