/*
 * Builds, in the constructor, a table that links packet types to per-version packet ids for the
 * STATUS, LOGIN and PLAY connection states. For each type, the constructor takes either a factory
 * (passed to register) or a Class (passed to registerClasses), then a ConnectionState and a
 * PacketEntry array. The array's length comes from a static count field, and its cells are filled
 * at static slot indices with newEntry(PacketBufferType.VERSION_n, id). The many static int fields
 * hold those counts, slots and ids, and each name ties a field to one type and, for slots and ids,
 * one version. Four map arrays, supplierMaps among them, are created from HashMap::new before any
 * registration call runs.
 */
package com.prisarel.antibot;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Every entry is added by the no-argument constructor, in a fixed order of thirty calls: three for
 * STATUS, four for LOGIN, then twenty-three for PLAY. Five of the thirty go through register with
 * a constructor reference, and twenty-five go through registerClasses with a Class literal.
 */
public class PacketRegistry2 {

    /**
     * The static ints follow one naming rule, checked against their use in the constructor. A name
     * ending SlotVn is the index in a type's PacketEntry array that receives the VERSION_n entry,
     * IdVn is the id passed to newEntry with that version, and Count is that array's length. This
     * field is the cell of loginEntries that holds ChallengePacket's VERSION_13 entry, paired with
     * challengeIdV13.
     */
    private static int challengeSlotV13;
    /**
     * Id handed to newEntry with VERSION_15 for IdPacket in PLAY; the entry lands at
     * idPacketSlotV15 of idEntries, the ten-cell table that covers versions 20 down to 5.
     */
    private static int idPacketIdV15;
    private static int shortPacketSlotV28;
    /**
     * Id for RotationEntityPacket under VERSION_47, the first of the sixteen entries written into
     * rotationEntries.
     */
    private static int rotationIdV47;
    private static int challengeIdV11;
    /**
     * Array of maps keyed by Integer, each value a factory for some NetworkSerializable subtype.
     * It is final and is assigned once, by createMaps with HashMap::new as the map factory, so
     * what the element maps are depends on that helper.
     */
    private final Map<Integer, Supplier<? extends NetworkSerializable>>[] supplierMaps;
    /**
     * Length of posXyzEntries. Seven versions (14, 13, 11, 10, 9, 7, 5) are stored into that
     * array, so with seven distinct slots it has to be at least 7. A slot at or past this value
     * makes the constructor throw ArrayIndexOutOfBoundsException.
     */
    private static int positionXyzCount;
    private static int positionIdV9;
    private static int captchaSlotV14;
    private static int captchaIdV7;
    /**
     * Id for EntitySpawnPacket under VERSION_28. That type's table and IntTriplePacket's cover the
     * same seventeen versions, though each pair uses its own slot and id fields.
     */
    private static int entitySpawnIdV28;
    private static int fieldPacketIdV7;
    private static int statusSlotV47;
    private static String[] stringTable;
    private static int encryptedStringsTypeSlotV33;
    private static int idPacketSlotV11;
    private static int loginSlotV13;
    private static int actionIdV46;
    private static int encryptedStringsIdV11;
    private static int readerSlotV46;
    private static int statePacketSlotV20;
    private static int decryptorTypeIdV9;
    private static int positionXyzSlotV9;
    private static int rotationIdV5;
    private static int packedPositionIdV15;
    private static int intTripleIdV14;
    private static int entitySpawnIdV9;
    private static int decryptorTypeIdV11;
    private static int intTripleIdV47;
    private static int encryptedStringsIdV4;
    private static int readerSlotV47;
    private static int rotationIdV20;
    private static int fieldPacketSlotV11;
    private static int loginSlotV9;
    /**
     * ContextPacket's id for VERSION_33. The ContextPacket table is one of the shortest in PLAY:
     * seven versions from 47 down to 25, with no VERSION_46 entry.
     */
    private static int contextIdV33;
    private static int booleanPayloadIdV14;
    private static int rawSlotV20;
    private static int booleanPayloadIdV5;
    private static int captchaIdV28;
    private static int rotationSlotV46;
    /**
     * Length of portEntries, the PackedPosition table. Fifteen versions are written into it (47,
     * 46, 36, 33, 28, 25, 23, 20, 16, 15, 14, 13, 11, 9, 5), so fifteen distinct slots need a
     * value of at least 15.
     */
    private static int packedPositionCount;
    /**
     * Length of textEntries for BufferReadable. Its seventeen versions run from 47 down to 4 and
     * include VERSION_6, which no other table in the constructor uses.
     */
    private static int readableCount;
    private static int idPacketIdV7;
    private static int entitySpawnIdV11;
    private static int rawSlotV14;
    private static int decryptorSlotV11;
    private static int encryptedStringsTypeIdV33;
    private static int rotationSlotV15;
    private static int rotationSlotV36;
    private static int fieldPacketSlotV7;
    private static int captchaNodeSlotV9;
    private static int encoderSlotV11;
    private static int entitySpawnIdV25;
    private static int contextSlotV33;
    private static int readableSlotV33;
    /**
     * Length of captchaClassEntries. CaptchaPacket gets fifteen versions, the same set as
     * BooleanPayload; unlike ChallengePacket's table, neither includes VERSION_33.
     */
    private static int captchaCount;
    private static int shortPacketSlotV20;
    private static int rotationSlotV10;
    private static int encryptedStringsIdV9;
    private static int encryptedStringsSlotV16;
    private static int statePacketIdV9;
    private static int booleanPayloadIdV20;
    private static int readableIdV36;
    private static int captchaSlotV5;
    private static int entitySpawnIdV23;
    private static int idPacketIdV11;
    private static int encryptedStringsTypeSlotV25;
    private static int loginSlotV39;
    private static int intTripleSlotV46;
    private static int idPacketIdV20;
    private static int actionSlotV46;
    private static int packedPositionSlotV15;
    private static int entitySpawnSlotV15;
    private static int loginIdV39;
    private static int intTripleIdV13;
    private static int encryptedStringsTypeIdV20;
    private static int statePacketSlotV7;
    private static int encodedIdV7;
    private static int challengeSlotV25;
    /**
     * Id for EntityPacket, which is registered by class in STATUS with this one VERSION_47 entry.
     * Its table is sized by entityCount, which therefore has to exceed entitySlotV47.
     */
    private static int entityIdV47;
    private static int actionSlotV33;
    private static int readerSlotV38;
    private static int shortPacketSlotV46;
    private static int statePacketIdV14;
    private static int contextIdV28;
    private static int shortFloatSlotV47;
    private static int actionSlotV25;
    private static int readableIdV20;
    /**
     * Length of spawnEntries for ShortFloatPacket. Its fifteen versions are exactly the
     * PackedPosition set, from 47 down to 5.
     */
    private static int shortFloatCount;
    private static int entitySpawnSlotV13;
    private static int readableIdV7;
    private static int contextIdV39;
    private static int encryptedStringsIdV16;
    private static int readerSlotV33;
    private static int entitySpawnIdV47;
    private static int readableSlotV47;
    private static int idPacketSlotV14;
    private static int rawIdV5;
    private static int packedPositionIdV36;
    private static int encryptedStringsTypeIdV14;
    private static int encryptedStringsTypeSlotV5;
    private static int idPacketIdV5;
    private static int captchaIdV13;
    private static int packedPositionSlotV13;
    private static int booleanPayloadIdV16;
    private static int readerIdV9;
    private static int intTripleSlotV25;
    private static int entitySpawnSlotV23;
    private static int shortFloatIdV9;
    private static int encryptedStringsTypeIdV13;
    private static int rotationIdV7;
    private static int contextIdV25;
    private static int shortPacketIdV14;
    private static int encryptedStringsIdV47;
    private static int rotationIdV28;
    private static int shortFloatIdV25;
    private static int entitySpawnSlotV36;
    private static int positionXyzIdV14;
    private static int intTripleIdV16;
    private static int entitySpawnIdV33;
    private static int booleanPayloadSlotV11;
    private static int encryptedStringsTypeIdV9;
    private static int readableSlotV39;
    private static int readableSlotV15;
    private static int shortPacketIdV25;
    private static int intTripleSlotV7;
    private static int challengeSlotV36;
    private static int rotationSlotV28;
    private static int actionIdV16;
    private static int encryptedStringsTypeSlotV23;
    private static int intTripleIdV36;
    private static int captchaSlotV47;
    private static int shortPacketIdV36;
    private static int intTripleSlotV33;
    private static int shortPacketSlotV36;
    private static int packedPositionSlotV20;
    private static int encryptedStringsIdV14;
    private static int challengeIdV13;
    private static int rawSlotV11;
    private static int shortFloatIdV14;
    private static int encryptedStringsIdV33;
    private static int intTripleIdV7;
    private static int packedPositionIdV13;
    private static int readableSlotV16;
    private static int rotationSlotV33;
    private static int rotationSlotV11;
    private static int loginIdV25;
    private static int statePacketSlotV18;
    private static int booleanPayloadIdV25;
    private static int rotationSlotV9;
    private static int booleanPayloadIdV28;
    private static int loginIdV33;
    private static int challengeSlotV9;
    private static int positionXyzIdV13;
    private static int positionSlotV10;
    /**
     * Length of captchaEntries, the PacketReader factory table. Ten versions are stored (47, 46,
     * 39, 38, 33, 16, 15, 9, 7, 4), so with distinct slots it must be at least 10.
     */
    private static int readerCount;
    private static int shortFloatIdV23;
    private static int booleanPayloadSlotV5;
    private static int statePacketIdV20;
    private static int shortFloatSlotV9;
    private static int packedPositionSlotV47;
    private static int contextIdV47;
    private static int encodedIdV13;
    private static int encryptedStringsSlotV38;
    /**
     * LoginPacket's id for VERSION_10, one of the eighteen entries in loginInfoEntries.
     */
    private static int loginIdV10;
    private static int encryptedStringsTypeSlotV14;
    private static int shortFloatIdV28;
    private static int fieldPacketSlotV9;
    private static int loginIdV28;
    private static int captchaIdV20;
    private static int entitySpawnIdV15;
    private static int encryptedStringsTypeIdV16;
    private static int packedPositionSlotV9;
    private static int captchaSlotV46;
    private static int readerIdV7;
    private static int challengeIdV15;
    private static int shortFloatSlotV33;
    private static int encryptedStringsTypeSlotV15;
    private static int shortPacketIdV46;
    /**
     * Length of rawEntries. RawPacket is stored for six versions, the newest being VERSION_20, so
     * the expected value with distinct slots is at least 6.
     */
    private static int rawCount;
    private static int idPacketIdV9;
    private static int shortFloatSlotV13;
    private static int loginIdV46;
    private static int intTripleSlotV23;
    private static int encryptedStringsTypeSlotV46;
    private static int entitySpawnSlotV38;
    private static int challengeSlotV33;
    private static int readableSlotV14;
    private static int loginIdV18;
    private static int intTripleIdV5;
    private static int packedPositionIdV16;
    private static int positionXyzSlotV13;
    private static int contextSlotV28;
    private static int encodedIdV5;
    private static int packedPositionIdV33;
    private static int intTripleIdV38;
    private static int booleanPayloadIdV9;
    private static int packedPositionSlotV16;
    private static int actionIdV5;
    /**
     * Length of lookEntries, used when DesStringDecryptor is registered by class. Only VERSION_11
     * and VERSION_9 are written there. It is a separate field from decryptorCount, which sizes the
     * factory registration of the same type.
     */
    private static int decryptorTypeCount;
    private static int shortPacketSlotV47;
    private static int encodedSlotV18;
    private static int shortFloatSlotV20;
    private static int readableIdV15;
    private static int actionIdV20;
    private static int readableSlotV4;
    // Bit rotation that evaluates to 1
    private static int infoCount = 536870912 >>> 125 | 536870912 << ~125 + 1;
    /**
     * Length of loginInfoEntries. At eighteen versions (47 down to 5, including 18 and 10),
     * LoginPacket's is the largest table built in the constructor.
     */
    private static int loginCount;
    private static int loginSlotV33;
    private static int shortPacketIdV7;
    private static int encryptedStringsIdV36;
    private static int idPacketSlotV10;
    private static int actionIdV14;
    private static int booleanPayloadIdV15;
    private static int positionIdV5;
    private static int statePacketSlotV5;
    private static int challengeSlotV11;
    private static int idPacketSlotV20;
    private static int fieldPacketSlotV5;
    private static int encryptedStringsTypeSlotV28;
    private static int packedPositionIdV46;
    private static int entitySpawnSlotV25;
    private static int loginSlotV46;
    private static int loginIdV5;
    private static int statePacketSlotV9;
    private static int loginSlotV47;
    private static int challengeSlotV14;
    private static int loginSlotV18;
    private static int statePacketIdV5;
    private static int challengeIdV33;
    private static int loginIdV11;
    private static int shortPacketSlotV13;
    private static int positionIdV7;
    private static int readerIdV15;
    private static int loginSlotV7;
    /**
     * Length of stringEntries, the EncryptedStrings3 factory table. That table holds seventeen
     * versions, from 47 down to 4.
     */
    private static int encryptedStringsCount;
    private static int encryptedStringsTypeIdV36;
    private static int encryptedStringsTypeSlotV16;
    private static int booleanPayloadSlotV23;
    /**
     * Slot for IdPacket's VERSION_18 entry. VERSION_18 appears in only four tables: those for
     * LoginPacket, EncodedPacket, IdPacket and StatePacket.
     */
    private static int idPacketSlotV18;

    /**
     * Each block follows the same steps: choose a factory or Class, choose a state, size an array
     * from a Count field, and fill cells by Slot field. A negative count throws
     * NegativeArraySizeException, and a slot outside the array throws
     * ArrayIndexOutOfBoundsException. Either error escapes the constructor and leaves the object
     * unbuilt. Cells that no statement writes stay null. Two equal slots in one table make the
     * later store replace the earlier one.
     */
    public PacketRegistry2() {
        // All four map arrays are set before the first register call. Anything the registration
        // helpers read from these fields is then already assigned when the blocks below run.
        this.packetMaps = createMaps(HashMap::new);
        clientSuppliers = createMaps(HashMap::new);
        supplierMaps = createMaps(HashMap::new);
        serverSuppliers = createMaps(HashMap::new);
        // InfoPacket is the only STATUS type registered through a factory. Its table holds one
        // entry, VERSION_11 with infoIdV11. Because infoCount's initializer gives 1, the array has
        // one cell, so infoSlotV11 must be 0 for the store on the next lines to succeed.
        Supplier infoSupplier = InfoPacket::new;
        ConnectionState status = ConnectionState.STATUS;
        PacketEntry[] statusEntries = new PacketEntry[infoCount];
        // newEntry pairs the buffer version with the id. Storing the result by slot, not by
        // position in this list of statements, is what decides which cell of the table it
        // occupies.
        statusEntries[infoSlotV11] = newEntry(PacketBufferType.VERSION_11, infoIdV11);
        register(infoSupplier, status, statusEntries);
        // Despite the local's name, the class registered here is EntityPacket, in STATUS, with a
        // single VERSION_47 entry.
        Class infoClass = EntityPacket.class;
        ConnectionState status1 = ConnectionState.STATUS;
        PacketEntry[] statusEntries1 = new PacketEntry[PacketRegistry2.entityCount];
        statusEntries1[entitySlotV47] = newEntry(PacketBufferType.VERSION_47, entityIdV47);
        registerClasses(infoClass, status1, statusEntries1);
        // StatusPacket completes the STATUS group. Like EntityPacket it is registered by class
        // with VERSION_47 only, while the factory-registered InfoPacket carries VERSION_11.
        Class statusClass = StatusPacket.class;
        ConnectionState status2 = ConnectionState.STATUS;
        PacketEntry[] statusEntries2 = new PacketEntry[statusCount];
        statusEntries2[statusSlotV47] = newEntry(PacketBufferType.VERSION_47, statusIdV47);
        registerClasses(statusClass, status2, statusEntries2);
        // The LOGIN group starts here. Each of its four tables holds exactly two entries,
        // VERSION_11 and VERSION_9. DesStringDecryptor is registered twice in this state: by
        // factory here, using the decryptor fields, and by class further down, using the
        // decryptorType fields. Each registration therefore carries its own slots and ids.
        Supplier decryptSupplier = DesStringDecryptor::new;
        ConnectionState loginPhase = ConnectionState.LOGIN;
        PacketEntry[] loginPhaseEntries = new PacketEntry[decryptorCount];
        loginPhaseEntries[decryptorSlotV11] = newEntry(PacketBufferType.VERSION_11, decryptorIdV11);
        loginPhaseEntries[decryptorSlotV9] = newEntry(PacketBufferType.VERSION_9, decryptorIdV9);
        register(decryptSupplier, loginPhase, loginPhaseEntries);
        // The class registered here is EncryptedMessageEncoder, whatever the local names suggest,
        // with encoder slots and ids for VERSION_11 and VERSION_9.
        Class moveClass = EncryptedMessageEncoder.class;
        ConnectionState loginPhaseState = ConnectionState.LOGIN;
        PacketEntry[] moveEntries = new PacketEntry[encoderCount];
        moveEntries[encoderSlotV11] = newEntry(PacketBufferType.VERSION_11, encoderIdV11);
        moveEntries[encoderSlotV9] = newEntry(PacketBufferType.VERSION_9, encoderIdV9);
        registerClasses(moveClass, loginPhaseState, moveEntries);
        // Second LOGIN registration of DesStringDecryptor, this time by Class. Its ids come from
        // decryptorTypeIdV11 and decryptorTypeIdV9, not from the decryptor ids used for the
        // factory call above.
        Class lookClass = DesStringDecryptor.class;
        ConnectionState lookState = ConnectionState.LOGIN;
        PacketEntry[] lookEntries = new PacketEntry[decryptorTypeCount];
        lookEntries[decryptorTypeSlotV11] = newEntry(PacketBufferType.VERSION_11, decryptorTypeIdV11);
        lookEntries[decryptorTypeSlotV9] = newEntry(PacketBufferType.VERSION_9, decryptorTypeIdV9);
        registerClasses(lookClass, lookState, lookEntries);
        // CaptchaNode is the last LOGIN type. It is registered by class with the same two versions
        // as the others in this state.
        Class chatClass = CaptchaNode.class;
        ConnectionState chatState = ConnectionState.LOGIN;
        PacketEntry[] chatEntries = new PacketEntry[captchaNodeCount];
        chatEntries[captchaNodeSlotV11] = newEntry(PacketBufferType.VERSION_11, captchaNodeIdV11);
        chatEntries[captchaNodeSlotV9] = newEntry(PacketBufferType.VERSION_9, captchaNodeIdV9);
        registerClasses(chatClass, chatState, chatEntries);
        // The PLAY group starts here with PacketReader, registered by factory. In PLAY, only the
        // three factory-registered tables reach VERSION_4. Every class-registered table stops at
        // VERSION_5 or higher.
        Supplier captchaSupplier = PacketReader::new;
        ConnectionState captchaState = ConnectionState.PLAY;
        PacketEntry[] captchaEntries = new PacketEntry[readerCount];
        captchaEntries[readerSlotV47] = newEntry(PacketBufferType.VERSION_47, readerIdV47);
        captchaEntries[readerSlotV46] = newEntry(PacketBufferType.VERSION_46, readerIdV46);
        captchaEntries[readerSlotV39] = newEntry(PacketBufferType.VERSION_39, readerIdV39);
        captchaEntries[readerSlotV38] = newEntry(PacketBufferType.VERSION_38, readerIdV38);
        captchaEntries[readerSlotV33] = newEntry(PacketBufferType.VERSION_33, readerIdV33);
        captchaEntries[readerSlotV16] = newEntry(PacketBufferType.VERSION_16, readerIdV16);
        captchaEntries[readerSlotV15] = newEntry(PacketBufferType.VERSION_15, readerIdV15);
        captchaEntries[readerSlotV9] = newEntry(PacketBufferType.VERSION_9, readerIdV9);
        captchaEntries[readerSlotV7] = newEntry(PacketBufferType.VERSION_7, readerIdV7);
        captchaEntries[readerSlotV4] = newEntry(PacketBufferType.VERSION_4, readerIdV4);
        register(captchaSupplier, captchaState, captchaEntries);
        // BufferReadable, registered by factory, has the broadest version spread among the factory
        // tables: seventeen entries, the only one with VERSION_6.
        Supplier textSupplier = BufferReadable::new;
        ConnectionState textState = ConnectionState.PLAY;
        PacketEntry[] textEntries = new PacketEntry[readableCount];
        textEntries[readableSlotV47] = newEntry(PacketBufferType.VERSION_47, readableIdV47);
        textEntries[readableSlotV46] = newEntry(PacketBufferType.VERSION_46, readableIdV46);
        textEntries[readableSlotV39] = newEntry(PacketBufferType.VERSION_39, readableIdV39);
        textEntries[readableSlotV36] = newEntry(PacketBufferType.VERSION_36, readableIdV36);
        textEntries[readableSlotV33] = newEntry(PacketBufferType.VERSION_33, readableIdV33);
        textEntries[readableSlotV25] = newEntry(PacketBufferType.VERSION_25, readableIdV25);
        textEntries[readableSlotV20] = newEntry(PacketBufferType.VERSION_20, readableIdV20);
        textEntries[readableSlotV16] = newEntry(PacketBufferType.VERSION_16, readableIdV16);
        textEntries[readableSlotV15] = newEntry(PacketBufferType.VERSION_15, readableIdV15);
        textEntries[readableSlotV14] = newEntry(PacketBufferType.VERSION_14, readableIdV14);
        textEntries[readableSlotV13] = newEntry(PacketBufferType.VERSION_13, readableIdV13);
        textEntries[readableSlotV11] = newEntry(PacketBufferType.VERSION_11, readableIdV11);
        textEntries[readableSlotV10] = newEntry(PacketBufferType.VERSION_10, readableIdV10);
        textEntries[readableSlotV9] = newEntry(PacketBufferType.VERSION_9, readableIdV9);
        textEntries[readableSlotV7] = newEntry(PacketBufferType.VERSION_7, readableIdV7);
        // The sole VERSION_6 entry in the constructor. Any other table looked up with that version
        // has no cell written for it.
        textEntries[readableSlotV6] = newEntry(PacketBufferType.VERSION_6, readableIdV6);
        textEntries[readableSlotV4] = newEntry(PacketBufferType.VERSION_4, readableIdV4);
        register(textSupplier, textState, textEntries);
        // EncryptedStrings3 is registered by factory here and by class later in PLAY, from
        // different field sets. This factory table has 39, 38, 10 and 4, which the class table
        // lacks; the class table has 28, 23 and 5, which this one lacks.
        Supplier stringSupplier = EncryptedStrings3::new;
        ConnectionState stringState = ConnectionState.PLAY;
        PacketEntry[] stringEntries = new PacketEntry[encryptedStringsCount];
        stringEntries[encryptedStringsSlotV47] = newEntry(PacketBufferType.VERSION_47, encryptedStringsIdV47);
        stringEntries[encryptedStringsSlotV46] = newEntry(PacketBufferType.VERSION_46, encryptedStringsIdV46);
        stringEntries[encryptedStringsSlotV39] = newEntry(PacketBufferType.VERSION_39, encryptedStringsIdV39);
        stringEntries[encryptedStringsSlotV38] = newEntry(PacketBufferType.VERSION_38, encryptedStringsIdV38);
        stringEntries[encryptedStringsSlotV36] = newEntry(PacketBufferType.VERSION_36, encryptedStringsIdV36);
        stringEntries[encryptedStringsSlotV33] = newEntry(PacketBufferType.VERSION_33, encryptedStringsIdV33);
        stringEntries[encryptedStringsSlotV25] = newEntry(PacketBufferType.VERSION_25, encryptedStringsIdV25);
        stringEntries[encryptedStringsSlotV20] = newEntry(PacketBufferType.VERSION_20, encryptedStringsIdV20);
        stringEntries[encryptedStringsSlotV16] = newEntry(PacketBufferType.VERSION_16, encryptedStringsIdV16);
        stringEntries[encryptedStringsSlotV15] = newEntry(PacketBufferType.VERSION_15, encryptedStringsIdV15);
        stringEntries[encryptedStringsSlotV14] = newEntry(PacketBufferType.VERSION_14, encryptedStringsIdV14);
        stringEntries[encryptedStringsSlotV13] = newEntry(PacketBufferType.VERSION_13, encryptedStringsIdV13);
        stringEntries[encryptedStringsSlotV11] = newEntry(PacketBufferType.VERSION_11, encryptedStringsIdV11);
        stringEntries[encryptedStringsSlotV10] = newEntry(PacketBufferType.VERSION_10, encryptedStringsIdV10);
        stringEntries[encryptedStringsSlotV9] = newEntry(PacketBufferType.VERSION_9, encryptedStringsIdV9);
        stringEntries[encryptedStringsSlotV7] = newEntry(PacketBufferType.VERSION_7, encryptedStringsIdV7);
        stringEntries[encryptedStringsSlotV4] = newEntry(PacketBufferType.VERSION_4, encryptedStringsIdV4);
        register(stringSupplier, stringState, stringEntries);
        // RawPacket has the narrowest modern span among PLAY class tables. Its six entries top out
        // at VERSION_20, so newer versions have no RawPacket entry here.
        Class rawClass = RawPacket.class;
        ConnectionState rawState = ConnectionState.PLAY;
        PacketEntry[] rawEntries = new PacketEntry[rawCount];
        rawEntries[rawSlotV20] = newEntry(PacketBufferType.VERSION_20, rawIdV20);
        rawEntries[rawSlotV16] = newEntry(PacketBufferType.VERSION_16, rawIdV16);
        rawEntries[rawSlotV14] = newEntry(PacketBufferType.VERSION_14, rawIdV14);
        rawEntries[rawSlotV13] = newEntry(PacketBufferType.VERSION_13, rawIdV13);
        rawEntries[rawSlotV11] = newEntry(PacketBufferType.VERSION_11, rawIdV11);
        rawEntries[rawSlotV5] = newEntry(PacketBufferType.VERSION_5, rawIdV5);
        registerClasses(rawClass, rawState, rawEntries);
        // ActionPacket is registered by class with thirteen versions. Unlike most neighbouring
        // tables, it skips 15, 9 and 7.
        Class nameClass = ActionPacket.class;
        ConnectionState nameState = ConnectionState.PLAY;
        PacketEntry[] nameEntries = new PacketEntry[actionCount];
        nameEntries[actionSlotV47] = newEntry(PacketBufferType.VERSION_47, actionIdV47);
        nameEntries[actionSlotV46] = newEntry(PacketBufferType.VERSION_46, actionIdV46);
        nameEntries[actionSlotV36] = newEntry(PacketBufferType.VERSION_36, actionIdV36);
        nameEntries[actionSlotV33] = newEntry(PacketBufferType.VERSION_33, actionIdV33);
        nameEntries[actionSlotV28] = newEntry(PacketBufferType.VERSION_28, actionIdV28);
        nameEntries[actionSlotV25] = newEntry(PacketBufferType.VERSION_25, actionIdV25);
        nameEntries[actionSlotV23] = newEntry(PacketBufferType.VERSION_23, actionIdV23);
        nameEntries[actionSlotV20] = newEntry(PacketBufferType.VERSION_20, actionIdV20);
        nameEntries[actionSlotV16] = newEntry(PacketBufferType.VERSION_16, actionIdV16);
        nameEntries[actionSlotV14] = newEntry(PacketBufferType.VERSION_14, actionIdV14);
        nameEntries[actionSlotV13] = newEntry(PacketBufferType.VERSION_13, actionIdV13);
        nameEntries[actionSlotV11] = newEntry(PacketBufferType.VERSION_11, actionIdV11);
        nameEntries[actionSlotV5] = newEntry(PacketBufferType.VERSION_5, actionIdV5);
        registerClasses(nameClass, nameState, nameEntries);
        // PackedPosition is registered by class over fifteen versions. ShortFloatPacket, two
        // blocks down, uses the identical version set with its own slot and id fields.
        Class portClass = PackedPosition.class;
        ConnectionState portState = ConnectionState.PLAY;
        PacketEntry[] portEntries = new PacketEntry[packedPositionCount];
        portEntries[packedPositionSlotV47] = newEntry(PacketBufferType.VERSION_47, packedPositionIdV47);
        portEntries[packedPositionSlotV46] = newEntry(PacketBufferType.VERSION_46, packedPositionIdV46);
        portEntries[packedPositionSlotV36] = newEntry(PacketBufferType.VERSION_36, packedPositionIdV36);
        portEntries[packedPositionSlotV33] = newEntry(PacketBufferType.VERSION_33, packedPositionIdV33);
        portEntries[packedPositionSlotV28] = newEntry(PacketBufferType.VERSION_28, packedPositionIdV28);
        portEntries[packedPositionSlotV25] = newEntry(PacketBufferType.VERSION_25, packedPositionIdV25);
        portEntries[packedPositionSlotV23] = newEntry(PacketBufferType.VERSION_23, packedPositionIdV23);
        portEntries[packedPositionSlotV20] = newEntry(PacketBufferType.VERSION_20, packedPositionIdV20);
        portEntries[packedPositionSlotV16] = newEntry(PacketBufferType.VERSION_16, packedPositionIdV16);
        portEntries[packedPositionSlotV15] = newEntry(PacketBufferType.VERSION_15, packedPositionIdV15);
        portEntries[packedPositionSlotV14] = newEntry(PacketBufferType.VERSION_14, packedPositionIdV14);
        portEntries[packedPositionSlotV13] = newEntry(PacketBufferType.VERSION_13, packedPositionIdV13);
        portEntries[packedPositionSlotV11] = newEntry(PacketBufferType.VERSION_11, packedPositionIdV11);
        portEntries[packedPositionSlotV9] = newEntry(PacketBufferType.VERSION_9, packedPositionIdV9);
        portEntries[packedPositionSlotV5] = newEntry(PacketBufferType.VERSION_5, packedPositionIdV5);
        registerClasses(portClass, portState, portEntries);
        // The local names here refer to ShortFloatPacket, registered by class with the
        // PackedPosition version set.
        Class spawnClass = ShortFloatPacket.class;
        ConnectionState spawnState = ConnectionState.PLAY;
        PacketEntry[] spawnEntries = new PacketEntry[shortFloatCount];
        spawnEntries[shortFloatSlotV47] = newEntry(PacketBufferType.VERSION_47, shortFloatIdV47);
        spawnEntries[shortFloatSlotV46] = newEntry(PacketBufferType.VERSION_46, shortFloatIdV46);
        spawnEntries[shortFloatSlotV36] = newEntry(PacketBufferType.VERSION_36, shortFloatIdV36);
        spawnEntries[shortFloatSlotV33] = newEntry(PacketBufferType.VERSION_33, shortFloatIdV33);
        spawnEntries[shortFloatSlotV28] = newEntry(PacketBufferType.VERSION_28, shortFloatIdV28);
        spawnEntries[shortFloatSlotV25] = newEntry(PacketBufferType.VERSION_25, shortFloatIdV25);
        spawnEntries[shortFloatSlotV23] = newEntry(PacketBufferType.VERSION_23, shortFloatIdV23);
        spawnEntries[shortFloatSlotV20] = newEntry(PacketBufferType.VERSION_20, shortFloatIdV20);
        spawnEntries[shortFloatSlotV16] = newEntry(PacketBufferType.VERSION_16, shortFloatIdV16);
        spawnEntries[shortFloatSlotV15] = newEntry(PacketBufferType.VERSION_15, shortFloatIdV15);
        spawnEntries[shortFloatSlotV14] = newEntry(PacketBufferType.VERSION_14, shortFloatIdV14);
        spawnEntries[shortFloatSlotV13] = newEntry(PacketBufferType.VERSION_13, shortFloatIdV13);
        spawnEntries[shortFloatSlotV11] = newEntry(PacketBufferType.VERSION_11, shortFloatIdV11);
        spawnEntries[shortFloatSlotV9] = newEntry(PacketBufferType.VERSION_9, shortFloatIdV9);
        spawnEntries[shortFloatSlotV5] = newEntry(PacketBufferType.VERSION_5, shortFloatIdV5);
        registerClasses(spawnClass, spawnState, spawnEntries);
        // PositionPacket covers only VERSION_10 down to VERSION_5, four entries. positionCount
        // must exceed the largest of the four slots.
        Class posClass = PositionPacket.class;
        ConnectionState posState = ConnectionState.PLAY;
        PacketEntry[] posEntries = new PacketEntry[positionCount];
        posEntries[positionSlotV10] = newEntry(PacketBufferType.VERSION_10, positionIdV10);
        posEntries[positionSlotV9] = newEntry(PacketBufferType.VERSION_9, positionIdV9);
        posEntries[positionSlotV7] = newEntry(PacketBufferType.VERSION_7, positionIdV7);
        posEntries[positionSlotV5] = newEntry(PacketBufferType.VERSION_5, positionIdV5);
        registerClasses(posClass, posState, posEntries);
        // Class registration of EncryptedStrings3 with sixteen versions, sized by
        // encryptedStringsTypeCount rather than encryptedStringsCount. Its id for a given version
        // can therefore differ from the factory registration's id.
        Class entityClass = EncryptedStrings3.class;
        ConnectionState entityState = ConnectionState.PLAY;
        PacketEntry[] entityEntries = new PacketEntry[encryptedStringsTypeCount];
        entityEntries[encryptedStringsTypeSlotV47] = newEntry(PacketBufferType.VERSION_47, encryptedStringsTypeIdV47);
        entityEntries[encryptedStringsTypeSlotV46] = newEntry(PacketBufferType.VERSION_46, encryptedStringsTypeIdV46);
        entityEntries[encryptedStringsTypeSlotV36] = newEntry(PacketBufferType.VERSION_36, encryptedStringsTypeIdV36);
        entityEntries[encryptedStringsTypeSlotV33] = newEntry(PacketBufferType.VERSION_33, encryptedStringsTypeIdV33);
        entityEntries[encryptedStringsTypeSlotV28] = newEntry(PacketBufferType.VERSION_28, encryptedStringsTypeIdV28);
        entityEntries[encryptedStringsTypeSlotV25] = newEntry(PacketBufferType.VERSION_25, encryptedStringsTypeIdV25);
        entityEntries[encryptedStringsTypeSlotV23] = newEntry(PacketBufferType.VERSION_23, encryptedStringsTypeIdV23);
        entityEntries[encryptedStringsTypeSlotV20] = newEntry(PacketBufferType.VERSION_20, encryptedStringsTypeIdV20);
        entityEntries[encryptedStringsTypeSlotV16] = newEntry(PacketBufferType.VERSION_16, encryptedStringsTypeIdV16);
        entityEntries[encryptedStringsTypeSlotV15] = newEntry(PacketBufferType.VERSION_15, encryptedStringsTypeIdV15);
        entityEntries[encryptedStringsTypeSlotV14] = newEntry(PacketBufferType.VERSION_14, encryptedStringsTypeIdV14);
        entityEntries[encryptedStringsTypeSlotV13] = newEntry(PacketBufferType.VERSION_13, encryptedStringsTypeIdV13);
        entityEntries[encryptedStringsTypeSlotV11] = newEntry(PacketBufferType.VERSION_11, encryptedStringsTypeIdV11);
        entityEntries[encryptedStringsTypeSlotV9] = newEntry(PacketBufferType.VERSION_9, encryptedStringsTypeIdV9);
        entityEntries[encryptedStringsTypeSlotV7] = newEntry(PacketBufferType.VERSION_7, encryptedStringsTypeIdV7);
        entityEntries[encryptedStringsTypeSlotV5] = newEntry(PacketBufferType.VERSION_5, encryptedStringsTypeIdV5);
        registerClasses(entityClass, entityState, entityEntries);
        // Although the locals say login, the type here is ChallengePacket and the state is PLAY.
        // It has sixteen versions, including VERSION_33, which CaptchaPacket and BooleanPayload
        // omit.
        Class loginClass = ChallengePacket.class;
        ConnectionState loginState = ConnectionState.PLAY;
        PacketEntry[] loginEntries = new PacketEntry[challengeCount];
        loginEntries[challengeSlotV47] = newEntry(PacketBufferType.VERSION_47, challengeIdV47);
        loginEntries[challengeSlotV46] = newEntry(PacketBufferType.VERSION_46, challengeIdV46);
        loginEntries[challengeSlotV36] = newEntry(PacketBufferType.VERSION_36, challengeIdV36);
        loginEntries[challengeSlotV33] = newEntry(PacketBufferType.VERSION_33, challengeIdV33);
        loginEntries[challengeSlotV28] = newEntry(PacketBufferType.VERSION_28, challengeIdV28);
        loginEntries[challengeSlotV25] = newEntry(PacketBufferType.VERSION_25, challengeIdV25);
        loginEntries[challengeSlotV23] = newEntry(PacketBufferType.VERSION_23, challengeIdV23);
        loginEntries[challengeSlotV20] = newEntry(PacketBufferType.VERSION_20, challengeIdV20);
        loginEntries[challengeSlotV16] = newEntry(PacketBufferType.VERSION_16, challengeIdV16);
        loginEntries[challengeSlotV15] = newEntry(PacketBufferType.VERSION_15, challengeIdV15);
        loginEntries[challengeSlotV14] = newEntry(PacketBufferType.VERSION_14, challengeIdV14);
        loginEntries[challengeSlotV13] = newEntry(PacketBufferType.VERSION_13, challengeIdV13);
        loginEntries[challengeSlotV11] = newEntry(PacketBufferType.VERSION_11, challengeIdV11);
        loginEntries[challengeSlotV9] = newEntry(PacketBufferType.VERSION_9, challengeIdV9);
        loginEntries[challengeSlotV7] = newEntry(PacketBufferType.VERSION_7, challengeIdV7);
        loginEntries[challengeSlotV5] = newEntry(PacketBufferType.VERSION_5, challengeIdV5);
        registerClasses(loginClass, loginState, loginEntries);
        // CaptchaPacket is registered by class in PLAY with fifteen versions. The gap at
        // VERSION_33 is the one difference from the ChallengePacket set above.
        Class captchaClass = CaptchaPacket.class;
        ConnectionState captchaClassState = ConnectionState.PLAY;
        PacketEntry[] captchaClassEntries = new PacketEntry[captchaCount];
        captchaClassEntries[captchaSlotV47] = newEntry(PacketBufferType.VERSION_47, captchaIdV47);
        captchaClassEntries[captchaSlotV46] = newEntry(PacketBufferType.VERSION_46, captchaIdV46);
        captchaClassEntries[captchaSlotV36] = newEntry(PacketBufferType.VERSION_36, captchaIdV36);
        captchaClassEntries[captchaSlotV28] = newEntry(PacketBufferType.VERSION_28, captchaIdV28);
        captchaClassEntries[captchaSlotV25] = newEntry(PacketBufferType.VERSION_25, captchaIdV25);
        captchaClassEntries[captchaSlotV23] = newEntry(PacketBufferType.VERSION_23, captchaIdV23);
        captchaClassEntries[captchaSlotV20] = newEntry(PacketBufferType.VERSION_20, captchaIdV20);
        captchaClassEntries[captchaSlotV16] = newEntry(PacketBufferType.VERSION_16, captchaIdV16);
        captchaClassEntries[captchaSlotV15] = newEntry(PacketBufferType.VERSION_15, captchaIdV15);
        captchaClassEntries[captchaSlotV14] = newEntry(PacketBufferType.VERSION_14, captchaIdV14);
        captchaClassEntries[captchaSlotV13] = newEntry(PacketBufferType.VERSION_13, captchaIdV13);
        captchaClassEntries[captchaSlotV11] = newEntry(PacketBufferType.VERSION_11, captchaIdV11);
        captchaClassEntries[captchaSlotV9] = newEntry(PacketBufferType.VERSION_9, captchaIdV9);
        captchaClassEntries[captchaSlotV7] = newEntry(PacketBufferType.VERSION_7, captchaIdV7);
        captchaClassEntries[captchaSlotV5] = newEntry(PacketBufferType.VERSION_5, captchaIdV5);
        registerClasses(captchaClass, captchaClassState, captchaClassEntries);
        // BooleanPayload uses exactly the CaptchaPacket version set, fifteen entries from 47 to 5.
        Class dataClass = BooleanPayload.class;
        ConnectionState dataState = ConnectionState.PLAY;
        PacketEntry[] dataEntries = new PacketEntry[booleanPayloadCount];
        dataEntries[booleanPayloadSlotV47] = newEntry(PacketBufferType.VERSION_47, booleanPayloadIdV47);
        dataEntries[booleanPayloadSlotV46] = newEntry(PacketBufferType.VERSION_46, booleanPayloadIdV46);
        dataEntries[booleanPayloadSlotV36] = newEntry(PacketBufferType.VERSION_36, booleanPayloadIdV36);
        dataEntries[booleanPayloadSlotV28] = newEntry(PacketBufferType.VERSION_28, booleanPayloadIdV28);
        dataEntries[booleanPayloadSlotV25] = newEntry(PacketBufferType.VERSION_25, booleanPayloadIdV25);
        dataEntries[booleanPayloadSlotV23] = newEntry(PacketBufferType.VERSION_23, booleanPayloadIdV23);
        dataEntries[booleanPayloadSlotV20] = newEntry(PacketBufferType.VERSION_20, booleanPayloadIdV20);
        dataEntries[booleanPayloadSlotV16] = newEntry(PacketBufferType.VERSION_16, booleanPayloadIdV16);
        dataEntries[booleanPayloadSlotV15] = newEntry(PacketBufferType.VERSION_15, booleanPayloadIdV15);
        dataEntries[booleanPayloadSlotV14] = newEntry(PacketBufferType.VERSION_14, booleanPayloadIdV14);
        dataEntries[booleanPayloadSlotV13] = newEntry(PacketBufferType.VERSION_13, booleanPayloadIdV13);
        dataEntries[booleanPayloadSlotV11] = newEntry(PacketBufferType.VERSION_11, booleanPayloadIdV11);
        dataEntries[booleanPayloadSlotV9] = newEntry(PacketBufferType.VERSION_9, booleanPayloadIdV9);
        dataEntries[booleanPayloadSlotV7] = newEntry(PacketBufferType.VERSION_7, booleanPayloadIdV7);
        dataEntries[booleanPayloadSlotV5] = newEntry(PacketBufferType.VERSION_5, booleanPayloadIdV5);
        registerClasses(dataClass, dataState, dataEntries);
        // IntTriplePacket gets seventeen versions, adding VERSION_38 to the set most PLAY class
        // tables share.
        Class pingClass = IntTriplePacket.class;
        ConnectionState pingState = ConnectionState.PLAY;
        PacketEntry[] pingEntries = new PacketEntry[intTripleCount];
        pingEntries[intTripleSlotV47] = newEntry(PacketBufferType.VERSION_47, intTripleIdV47);
        pingEntries[intTripleSlotV46] = newEntry(PacketBufferType.VERSION_46, intTripleIdV46);
        pingEntries[intTripleSlotV38] = newEntry(PacketBufferType.VERSION_38, intTripleIdV38);
        pingEntries[intTripleSlotV36] = newEntry(PacketBufferType.VERSION_36, intTripleIdV36);
        pingEntries[intTripleSlotV33] = newEntry(PacketBufferType.VERSION_33, intTripleIdV33);
        pingEntries[intTripleSlotV28] = newEntry(PacketBufferType.VERSION_28, intTripleIdV28);
        pingEntries[intTripleSlotV25] = newEntry(PacketBufferType.VERSION_25, intTripleIdV25);
        pingEntries[intTripleSlotV23] = newEntry(PacketBufferType.VERSION_23, intTripleIdV23);
        pingEntries[intTripleSlotV20] = newEntry(PacketBufferType.VERSION_20, intTripleIdV20);
        pingEntries[intTripleSlotV16] = newEntry(PacketBufferType.VERSION_16, intTripleIdV16);
        pingEntries[intTripleSlotV15] = newEntry(PacketBufferType.VERSION_15, intTripleIdV15);
        pingEntries[intTripleSlotV14] = newEntry(PacketBufferType.VERSION_14, intTripleIdV14);
        pingEntries[intTripleSlotV13] = newEntry(PacketBufferType.VERSION_13, intTripleIdV13);
        pingEntries[intTripleSlotV11] = newEntry(PacketBufferType.VERSION_11, intTripleIdV11);
        pingEntries[intTripleSlotV9] = newEntry(PacketBufferType.VERSION_9, intTripleIdV9);
        pingEntries[intTripleSlotV7] = newEntry(PacketBufferType.VERSION_7, intTripleIdV7);
        pingEntries[intTripleSlotV5] = newEntry(PacketBufferType.VERSION_5, intTripleIdV5);
        registerClasses(pingClass, pingState, pingEntries);
        // EntitySpawnPacket matches IntTriplePacket's seventeen versions. Its slot and id fields
        // are separate, so the two types' ids need not match.
        Class moveFlagClass = EntitySpawnPacket.class;
        ConnectionState moveFlagState = ConnectionState.PLAY;
        PacketEntry[] moveFlagEntries = new PacketEntry[entitySpawnCount];
        moveFlagEntries[entitySpawnSlotV47] = newEntry(PacketBufferType.VERSION_47, entitySpawnIdV47);
        moveFlagEntries[entitySpawnSlotV46] = newEntry(PacketBufferType.VERSION_46, entitySpawnIdV46);
        moveFlagEntries[entitySpawnSlotV38] = newEntry(PacketBufferType.VERSION_38, entitySpawnIdV38);
        moveFlagEntries[entitySpawnSlotV36] = newEntry(PacketBufferType.VERSION_36, entitySpawnIdV36);
        moveFlagEntries[entitySpawnSlotV33] = newEntry(PacketBufferType.VERSION_33, entitySpawnIdV33);
        moveFlagEntries[entitySpawnSlotV28] = newEntry(PacketBufferType.VERSION_28, entitySpawnIdV28);
        moveFlagEntries[entitySpawnSlotV25] = newEntry(PacketBufferType.VERSION_25, entitySpawnIdV25);
        moveFlagEntries[entitySpawnSlotV23] = newEntry(PacketBufferType.VERSION_23, entitySpawnIdV23);
        moveFlagEntries[entitySpawnSlotV20] = newEntry(PacketBufferType.VERSION_20, entitySpawnIdV20);
        moveFlagEntries[entitySpawnSlotV16] = newEntry(PacketBufferType.VERSION_16, entitySpawnIdV16);
        moveFlagEntries[entitySpawnSlotV15] = newEntry(PacketBufferType.VERSION_15, entitySpawnIdV15);
        moveFlagEntries[entitySpawnSlotV14] = newEntry(PacketBufferType.VERSION_14, entitySpawnIdV14);
        moveFlagEntries[entitySpawnSlotV13] = newEntry(PacketBufferType.VERSION_13, entitySpawnIdV13);
        moveFlagEntries[entitySpawnSlotV11] = newEntry(PacketBufferType.VERSION_11, entitySpawnIdV11);
        moveFlagEntries[entitySpawnSlotV9] = newEntry(PacketBufferType.VERSION_9, entitySpawnIdV9);
        moveFlagEntries[entitySpawnSlotV7] = newEntry(PacketBufferType.VERSION_7, entitySpawnIdV7);
        moveFlagEntries[entitySpawnSlotV5] = newEntry(PacketBufferType.VERSION_5, entitySpawnIdV5);
        registerClasses(moveFlagClass, moveFlagState, moveFlagEntries);
        // ContextPacket is registered for VERSION_25 and newer only, and skips VERSION_46. That
        // leaves seven cells, so contextCount must be at least 7 if those slots are distinct.
        Class ctxClass = ContextPacket.class;
        ConnectionState ctxState = ConnectionState.PLAY;
        PacketEntry[] ctxEntries = new PacketEntry[contextCount];
        ctxEntries[contextSlotV47] = newEntry(PacketBufferType.VERSION_47, contextIdV47);
        ctxEntries[contextSlotV39] = newEntry(PacketBufferType.VERSION_39, contextIdV39);
        ctxEntries[contextSlotV38] = newEntry(PacketBufferType.VERSION_38, contextIdV38);
        ctxEntries[contextSlotV36] = newEntry(PacketBufferType.VERSION_36, contextIdV36);
        ctxEntries[contextSlotV33] = newEntry(PacketBufferType.VERSION_33, contextIdV33);
        ctxEntries[contextSlotV28] = newEntry(PacketBufferType.VERSION_28, contextIdV28);
        ctxEntries[contextSlotV25] = newEntry(PacketBufferType.VERSION_25, contextIdV25);
        registerClasses(ctxClass, ctxState, ctxEntries);
        // PositionXyzPacket covers the older range only, VERSION_14 down to VERSION_5, seven
        // entries in all.
        Class posXyzClass = PositionXyzPacket.class;
        ConnectionState posXyzState = ConnectionState.PLAY;
        PacketEntry[] posXyzEntries = new PacketEntry[positionXyzCount];
        posXyzEntries[positionXyzSlotV14] = newEntry(PacketBufferType.VERSION_14, positionXyzIdV14);
        posXyzEntries[positionXyzSlotV13] = newEntry(PacketBufferType.VERSION_13, positionXyzIdV13);
        posXyzEntries[positionXyzSlotV11] = newEntry(PacketBufferType.VERSION_11, positionXyzIdV11);
        posXyzEntries[positionXyzSlotV10] = newEntry(PacketBufferType.VERSION_10, positionXyzIdV10);
        posXyzEntries[positionXyzSlotV9] = newEntry(PacketBufferType.VERSION_9, positionXyzIdV9);
        posXyzEntries[positionXyzSlotV7] = newEntry(PacketBufferType.VERSION_7, positionXyzIdV7);
        posXyzEntries[positionXyzSlotV5] = newEntry(PacketBufferType.VERSION_5, positionXyzIdV5);
        registerClasses(posXyzClass, posXyzState, posXyzEntries);
        // RotationEntityPacket holds sixteen versions, with VERSION_39 and VERSION_38 present and
        // VERSION_25 and VERSION_23 absent.
        Class rotationClass = RotationEntityPacket.class;
        ConnectionState rotationState = ConnectionState.PLAY;
        PacketEntry[] rotationEntries = new PacketEntry[rotationCount];
        rotationEntries[rotationSlotV47] = newEntry(PacketBufferType.VERSION_47, rotationIdV47);
        rotationEntries[rotationSlotV46] = newEntry(PacketBufferType.VERSION_46, rotationIdV46);
        rotationEntries[rotationSlotV39] = newEntry(PacketBufferType.VERSION_39, rotationIdV39);
        rotationEntries[rotationSlotV38] = newEntry(PacketBufferType.VERSION_38, rotationIdV38);
        rotationEntries[rotationSlotV36] = newEntry(PacketBufferType.VERSION_36, rotationIdV36);
        rotationEntries[rotationSlotV33] = newEntry(PacketBufferType.VERSION_33, rotationIdV33);
        rotationEntries[rotationSlotV28] = newEntry(PacketBufferType.VERSION_28, rotationIdV28);
        rotationEntries[rotationSlotV20] = newEntry(PacketBufferType.VERSION_20, rotationIdV20);
        rotationEntries[rotationSlotV15] = newEntry(PacketBufferType.VERSION_15, rotationIdV15);
        rotationEntries[rotationSlotV14] = newEntry(PacketBufferType.VERSION_14, rotationIdV14);
        rotationEntries[rotationSlotV13] = newEntry(PacketBufferType.VERSION_13, rotationIdV13);
        rotationEntries[rotationSlotV11] = newEntry(PacketBufferType.VERSION_11, rotationIdV11);
        rotationEntries[rotationSlotV10] = newEntry(PacketBufferType.VERSION_10, rotationIdV10);
        rotationEntries[rotationSlotV9] = newEntry(PacketBufferType.VERSION_9, rotationIdV9);
        rotationEntries[rotationSlotV7] = newEntry(PacketBufferType.VERSION_7, rotationIdV7);
        rotationEntries[rotationSlotV5] = newEntry(PacketBufferType.VERSION_5, rotationIdV5);
        registerClasses(rotationClass, rotationState, rotationEntries);
        // LoginPacket is registered in PLAY here, with eighteen versions: the largest table in the
        // constructor, and one of four that include VERSION_18.
        Class loginInfoClass = LoginPacket.class;
        ConnectionState loginInfoState = ConnectionState.PLAY;
        PacketEntry[] loginInfoEntries = new PacketEntry[loginCount];
        loginInfoEntries[loginSlotV47] = newEntry(PacketBufferType.VERSION_47, loginIdV47);
        loginInfoEntries[loginSlotV46] = newEntry(PacketBufferType.VERSION_46, loginIdV46);
        loginInfoEntries[loginSlotV39] = newEntry(PacketBufferType.VERSION_39, loginIdV39);
        loginInfoEntries[loginSlotV38] = newEntry(PacketBufferType.VERSION_38, loginIdV38);
        loginInfoEntries[loginSlotV36] = newEntry(PacketBufferType.VERSION_36, loginIdV36);
        loginInfoEntries[loginSlotV33] = newEntry(PacketBufferType.VERSION_33, loginIdV33);
        loginInfoEntries[loginSlotV28] = newEntry(PacketBufferType.VERSION_28, loginIdV28);
        loginInfoEntries[loginSlotV25] = newEntry(PacketBufferType.VERSION_25, loginIdV25);
        loginInfoEntries[loginSlotV20] = newEntry(PacketBufferType.VERSION_20, loginIdV20);
        loginInfoEntries[loginSlotV18] = newEntry(PacketBufferType.VERSION_18, loginIdV18);
        loginInfoEntries[loginSlotV15] = newEntry(PacketBufferType.VERSION_15, loginIdV15);
        loginInfoEntries[loginSlotV14] = newEntry(PacketBufferType.VERSION_14, loginIdV14);
        loginInfoEntries[loginSlotV13] = newEntry(PacketBufferType.VERSION_13, loginIdV13);
        loginInfoEntries[loginSlotV11] = newEntry(PacketBufferType.VERSION_11, loginIdV11);
        loginInfoEntries[loginSlotV10] = newEntry(PacketBufferType.VERSION_10, loginIdV10);
        loginInfoEntries[loginSlotV9] = newEntry(PacketBufferType.VERSION_9, loginIdV9);
        loginInfoEntries[loginSlotV7] = newEntry(PacketBufferType.VERSION_7, loginIdV7);
        loginInfoEntries[loginSlotV5] = newEntry(PacketBufferType.VERSION_5, loginIdV5);
        registerClasses(loginInfoClass, loginInfoState, loginInfoEntries);
        // EncodedPacket, IdPacket and StatePacket share one ten-version set: 20, 18, 15, 14, 13,
        // 11, 10, 9, 7 and 5.
        Class encClass = EncodedPacket.class;
        ConnectionState encState = ConnectionState.PLAY;
        PacketEntry[] encEntries = new PacketEntry[encodedCount];
        encEntries[encodedSlotV20] = newEntry(PacketBufferType.VERSION_20, encodedIdV20);
        encEntries[encodedSlotV18] = newEntry(PacketBufferType.VERSION_18, encodedIdV18);
        encEntries[encodedSlotV15] = newEntry(PacketBufferType.VERSION_15, encodedIdV15);
        encEntries[encodedSlotV14] = newEntry(PacketBufferType.VERSION_14, encodedIdV14);
        encEntries[encodedSlotV13] = newEntry(PacketBufferType.VERSION_13, encodedIdV13);
        encEntries[encodedSlotV11] = newEntry(PacketBufferType.VERSION_11, encodedIdV11);
        encEntries[encodedSlotV10] = newEntry(PacketBufferType.VERSION_10, encodedIdV10);
        encEntries[encodedSlotV9] = newEntry(PacketBufferType.VERSION_9, encodedIdV9);
        encEntries[encodedSlotV7] = newEntry(PacketBufferType.VERSION_7, encodedIdV7);
        encEntries[encodedSlotV5] = newEntry(PacketBufferType.VERSION_5, encodedIdV5);
        registerClasses(encClass, encState, encEntries);
        // IdPacket uses the same ten versions as EncodedPacket, drawn from the idPacket fields.
        Class idClass = IdPacket.class;
        ConnectionState idState = ConnectionState.PLAY;
        PacketEntry[] idEntries = new PacketEntry[idPacketCount];
        idEntries[idPacketSlotV20] = newEntry(PacketBufferType.VERSION_20, idPacketIdV20);
        idEntries[idPacketSlotV18] = newEntry(PacketBufferType.VERSION_18, idPacketIdV18);
        idEntries[idPacketSlotV15] = newEntry(PacketBufferType.VERSION_15, idPacketIdV15);
        idEntries[idPacketSlotV14] = newEntry(PacketBufferType.VERSION_14, idPacketIdV14);
        idEntries[idPacketSlotV13] = newEntry(PacketBufferType.VERSION_13, idPacketIdV13);
        idEntries[idPacketSlotV11] = newEntry(PacketBufferType.VERSION_11, idPacketIdV11);
        idEntries[idPacketSlotV10] = newEntry(PacketBufferType.VERSION_10, idPacketIdV10);
        idEntries[idPacketSlotV9] = newEntry(PacketBufferType.VERSION_9, idPacketIdV9);
        idEntries[idPacketSlotV7] = newEntry(PacketBufferType.VERSION_7, idPacketIdV7);
        idEntries[idPacketSlotV5] = newEntry(PacketBufferType.VERSION_5, idPacketIdV5);
        registerClasses(idClass, idState, idEntries);
        // StatePacket is the third table with the 20-to-5 ten-version set.
        Class stateClass = StatePacket.class;
        ConnectionState stateState = ConnectionState.PLAY;
        PacketEntry[] stateEntries = new PacketEntry[statePacketCount];
        stateEntries[statePacketSlotV20] = newEntry(PacketBufferType.VERSION_20, statePacketIdV20);
        stateEntries[statePacketSlotV18] = newEntry(PacketBufferType.VERSION_18, statePacketIdV18);
        stateEntries[statePacketSlotV15] = newEntry(PacketBufferType.VERSION_15, statePacketIdV15);
        stateEntries[statePacketSlotV14] = newEntry(PacketBufferType.VERSION_14, statePacketIdV14);
        stateEntries[statePacketSlotV13] = newEntry(PacketBufferType.VERSION_13, statePacketIdV13);
        stateEntries[statePacketSlotV11] = newEntry(PacketBufferType.VERSION_11, statePacketIdV11);
        stateEntries[statePacketSlotV10] = newEntry(PacketBufferType.VERSION_10, statePacketIdV10);
        stateEntries[statePacketSlotV9] = newEntry(PacketBufferType.VERSION_9, statePacketIdV9);
        stateEntries[statePacketSlotV7] = newEntry(PacketBufferType.VERSION_7, statePacketIdV7);
        stateEntries[statePacketSlotV5] = newEntry(PacketBufferType.VERSION_5, statePacketIdV5);
        registerClasses(stateClass, stateState, stateEntries);
        // FieldPacket is the shortest PLAY class table that reaches VERSION_5: five entries, from
        // VERSION_11 down.
        Class fieldClass = FieldPacket.class;
        ConnectionState fieldState = ConnectionState.PLAY;
        PacketEntry[] fieldEntries = new PacketEntry[fieldPacketCount];
        fieldEntries[fieldPacketSlotV11] = newEntry(PacketBufferType.VERSION_11, fieldPacketIdV11);
        fieldEntries[fieldPacketSlotV10] = newEntry(PacketBufferType.VERSION_10, fieldPacketIdV10);
        fieldEntries[fieldPacketSlotV9] = newEntry(PacketBufferType.VERSION_9, fieldPacketIdV9);
        fieldEntries[fieldPacketSlotV7] = newEntry(PacketBufferType.VERSION_7, fieldPacketIdV7);
        fieldEntries[fieldPacketSlotV5] = newEntry(PacketBufferType.VERSION_5, fieldPacketIdV5);
        registerClasses(fieldClass, fieldState, fieldEntries);
        // ShortPacket is the last registration. It has fifteen versions, skipping 39, 38, 33 and
        // 23.
        Class flagClass = ShortPacket.class;
        ConnectionState flagState = ConnectionState.PLAY;
        PacketEntry[] flagEntries = new PacketEntry[shortPacketCount];
        flagEntries[shortPacketSlotV47] = newEntry(PacketBufferType.VERSION_47, shortPacketIdV47);
        flagEntries[shortPacketSlotV46] = newEntry(PacketBufferType.VERSION_46, shortPacketIdV46);
        flagEntries[shortPacketSlotV36] = newEntry(PacketBufferType.VERSION_36, shortPacketIdV36);
        flagEntries[shortPacketSlotV28] = newEntry(PacketBufferType.VERSION_28, shortPacketIdV28);
        flagEntries[shortPacketSlotV25] = newEntry(PacketBufferType.VERSION_25, shortPacketIdV25);
        flagEntries[shortPacketSlotV20] = newEntry(PacketBufferType.VERSION_20, shortPacketIdV20);
        flagEntries[shortPacketSlotV16] = newEntry(PacketBufferType.VERSION_16, shortPacketIdV16);
        flagEntries[shortPacketSlotV15] = newEntry(PacketBufferType.VERSION_15, shortPacketIdV15);
        flagEntries[shortPacketSlotV14] = newEntry(PacketBufferType.VERSION_14, shortPacketIdV14);
        flagEntries[shortPacketSlotV13] = newEntry(PacketBufferType.VERSION_13, shortPacketIdV13);
        flagEntries[shortPacketSlotV11] = newEntry(PacketBufferType.VERSION_11, shortPacketIdV11);
        flagEntries[shortPacketSlotV10] = newEntry(PacketBufferType.VERSION_10, shortPacketIdV10);
        flagEntries[shortPacketSlotV9] = newEntry(PacketBufferType.VERSION_9, shortPacketIdV9);
        flagEntries[shortPacketSlotV7] = newEntry(PacketBufferType.VERSION_7, shortPacketIdV7);
        flagEntries[shortPacketSlotV5] = newEntry(PacketBufferType.VERSION_5, shortPacketIdV5);
        // This is the final call. Once it returns, the constructor is done, and every table built
        // above has been handed to register or registerClasses.
        registerClasses(flagClass, flagState, flagEntries);
    }
}
