/*
 * Builds a registry of packet types in its constructor. For each type it pairs a PacketState
 * (STATUS, LOGIN or PLAY) with an array of ProtocolMapping entries, each made by createMapping
 * from a ProtocolDirection version constant and a packet id held in a static field. Five types are
 * registered as constructor-reference factories through registerSupplier and twenty-five as Class
 * objects through registerClass; StringDecryptor2 and EncodedStringPacket appear in both forms,
 * each form with its own slot, id and count fields. The static int fields supply every array
 * length, array index and packet id the constructor reads, so all instances share them. The four
 * final map arrays and stateRegistry are all created before the first registration call.
 */
package com.prisarel.antibot;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class CallSiteStrings {
    /**
     * Fields ending in SlotN are read only as array subscripts in the constructor. Each gives the
     * position in one registration's ProtocolMapping array that receives the mapping for
     * ProtocolDirection.VERSION_N. The position comes from the field's value, not from the order
     * of the assignment statements. If two Slot fields of one registration hold the same value,
     * the later assignment overwrites the earlier one. A value at or above that registration's
     * MappingCount throws ArrayIndexOutOfBoundsException while the object is being constructed.
     */
    private static int packetDecoder3Slot27;
    /**
     * ThreeIntPacket has a VERSION_13 slot but no VERSION_17, VERSION_11, VERSION_9 or VERSION_4
     * slot. Its Slot and Id fields cover exactly the thirteen versions its block fills.
     */
    private static int threeIntPacketSlot13;
    private static int positionPacketSlot17;
    private static int coordinatePacketSlot9;
    private static int threeIntPacketSlot16;
    private static int bufferEncoderSlot13;
    private static int coordinateCoordinatePacketSlot11;
    /**
     * Fields ending in IdN are passed as the second argument of createMapping, next to
     * ProtocolDirection.VERSION_N, so each carries the packet id one type uses under one version.
     * In each createMapping call the constructor makes, the Id suffix matches the version
     * constant. For example, botVerifyPacketId18 is paired with VERSION_18 in the BotVerifyPacket
     * block and is stored at botVerifyPacketSlot18.
     */
    private static int botVerifyPacketId18;
    private static int botVerifyPacketSlot49;
    private static int encodedStringPacketId18;
    private static int packetDecoder3Id18;
    private static int entryPacketId4;
    private static int protocolPacketSlot17;
    private static int playDataPacketSlot48;
    private static int positionPacketSlot7;
    private static int playDataPacketId38;
    private static int playDataPacketSlot15;
    /**
     * The suppliedStringDecryptor prefix belongs to the registerSupplier block for
     * StringDecryptor2::new. It is kept apart from the stringDecryptor fields used by that type's
     * registerClass block, so the factory and the Class registration read different ids for
     * VERSION_11 and VERSION_13. Editing one set leaves the other unchanged.
     */
    private static int suppliedStringDecryptorId11;
    private static int mappedPlayPacketSlot9;
    private static int captchaDataPacketSlot7;
    private static int threeIntPacketSlot27;
    private static int statePacketSlot17;
    private static int packetDecoder2Slot11;
    private static int statePacketId18;
    private static int statePacketId30;
    private static int encodedStringPacketId48;
    private static int mappedPlayPacketId12;
    private static int protocolPacketId17;
    private static int packetDecoder3Id16;
    private static int coordinateCoordinatePacketId16;
    private static int protocolPacketSlot16;
    private static int bufferEncoderSlot15;
    private static int positionPacketSlot38;
    private static int actionPacketSlot27;
    private static int encryptedMessageEncoderId13;
    private static int protocolPacketId38;
    private static int actionPacketId35;
    private static int coordinateCoordinatePacketSlot4;
    private static int coordinateCoordinatePacketId48;
    private static int bufferEncoderSlot22;
    private static int encodedStringPacketSlot27;
    private static int packetDecoder3Id38;
    private static int captchaDataPacketSlot22;
    private static int statePacketSlot18;
    private static int encodedStringPacketSlot7;
    private static int sessionPacketId27;
    private static int encodedStringPacketSlot30;
    private static int packetDecoder2Slot49;
    private static int secondaryEncoderId9;
    private static int botVerifyPacketSlot38;
    private static int botVerifyPacketId11;
    private static int protocolPacketId13;
    private static int actionPacketId40;
    private static int sessionPacketId13;
    private static int mappedPlayPacketSlot11;
    /**
     * The suppliedEncodedString prefix marks the fields of the EncodedStringPacket factory
     * registration. The encodedStringPacket prefix marks the fields of that type's Class
     * registration. The two sets share names only in part, and each is read by exactly one block.
     */
    private static int suppliedEncodedStringId11;
    private static int noOpHandlerId13;
    private static int threeIntPacketId49;
    private static int coordinateCoordinatePacketSlot48;
    private static int positionPacketSlot49;
    /**
     * Length of the ProtocolMapping array for the EncodedStringPacket Class registration, which
     * fills 17 slots from VERSION_49 down to VERSION_4. It must be larger than every
     * encodedStringPacketSlot value. Any position no assignment reaches stays null in the array
     * passed to registerClass.
     */
    private static int encodedStringPacketMappingCount;
    private static int bufferEncoderId22;
    /**
     * DesStringTable's slot and id fields cover only six versions, from VERSION_13 down to
     * VERSION_4, matching the six assignments in its block.
     */
    private static int desStringTableSlot12;
    private static int protocolPacketId15;
    private static int playDataPacketId49;
    private static int protocolPacketSlot4;
    private static int packetDecoder3Slot38;
    /**
     * Array of maps from an Integer key to a factory producing some PacketHolder subtype. Because
     * it is final and not initialised here, the language requires every constructor to assign it
     * exactly once, which the constructor does in its first lines.
     */
    private final Map<Integer, Supplier<? extends PacketHolder>>[] suppliersById;
    /**
     * Sizes the two-entry LOGIN array for EncryptedMessageEncoder, whose block fills only
     * VERSION_13 and VERSION_11.
     */
    private static int encryptedMessageEncoderMappingCount;
    /**
     * Sizes the array for SingleIntPacket, whose block fills only the VERSION_49 slot. It must be
     * greater than singleIntPacketSlot49; any larger length leaves the extra positions null.
     */
    private static int singleIntPacketMappingCount;
    private static int captchaDataPacketId49;
    private static int playDataPacketSlot13;
    private static int protocolPacketId11;
    private static int botVerifyPacketId16;
    private static int protocolPacketSlot22;
    private static int packetDecoder2Slot35;
    private static int coordinateCoordinatePacketId22;
    private static int threeIntPacketId38;
    private static int suppliedEncodedStringSlot6;
    private static int protocolPacketId48;
    private static int packetDecoder3Slot16;
    /**
     * Second Integer-to-factory map array, with the same element type as suppliersById. The
     * constructor creates it with its own createMapArray call, right after stateRegistry.
     */
    private final Map<Integer, Supplier<? extends PacketHolder>>[] secondarySuppliersById;
    private static int suppliedEncodedStringId18;
    private static int statePacketSlot30;
    private static int mappedPlayPacketId11;
    private static int encodedStringPacketSlot38;
    private static int statePacketSlot13;
    private static int packetDecoder2Id49;
    private static int sessionPacketId38;
    private static int captchaDataPacketSlot9;
    private static int booleanFieldSlot15;
    private static int booleanFieldId13;
    private static int encodedStringPacketId16;
    private static int botVerifyPacketSlot15;
    /**
     * Sizes the SessionDataPacket array, the longest in the constructor at nineteen assignments.
     * These run from VERSION_49 to VERSION_4, including VERSION_20 but skipping VERSION_25 and
     * VERSION_18.
     */
    private static int sessionDataPacketMappingCount;
    private static int sessionDataPacketId12;
    private static int desStringTableId13;
    private static int threeIntPacketSlot30;
    private static int actionPacketId41;
    /**
     * Sizes the PacketWriter array, which receives sixteen mappings, VERSION_49 through VERSION_4,
     * with no VERSION_41, VERSION_40, VERSION_35, VERSION_25 or VERSION_20 entry.
     */
    private static int packetWriterMappingCount;
    private static int entryPacketSlot9;
    private static int secondaryEncoderSlot22;
    private static int noOpHandlerSlot13;
    private static int botVerifyPacketId49;
    private static int statePacketId38;
    private static int packetDecoder2Id48;
    private static int sessionPacketId11;
    private static int secondaryEncoderId4;
    private static int statePacketId25;
    private static int positionPacketSlot40;
    private static int mappedPlayPacketId17;
    private static int desStringTableId7;
    /**
     * Sizes the EntryPacket array, filled with eight mappings from VERSION_16 down to VERSION_4
     * and nothing newer than VERSION_16.
     */
    private static int entryPacketMappingCount;
    private static int sessionPacketSlot49;
    private static int packetDecoder3Slot13;
    private static int packetDecoder3Id8;
    private static int coordinateCoordinatePacketSlot7;
    private static int suppliedEncodedStringId38;
    private static int captchaDataPacketId25;
    private static int packetDecoder2Id40;
    private static int encodedStringPacketSlot15;
    private static int encodedStringPacketSlot4;
    private static int packetDecoder3Id13;
    private static int desStringTableSlot4;
    private static int suppliedEncodedStringId35;
    private static int coordinateCoordinatePacketId38;
    private static int encodedStringPacketId7;
    private static int playDataPacketId22;
    private static int positionPacketSlot48;
    private static int secondaryEncoderSlot20;
    private static int bufferEncoderId11;
    private static int playDataPacketSlot22;
    private static int suppliedEncodedStringId27;
    private static int sessionDataPacketSlot12;
    private static int positionPacketId48;
    private static int playDataPacketSlot35;
    private static int suppliedEncodedStringSlot41;
    private static int booleanFieldSlot22;
    private static int packetWriterSlot13;
    private static int stringDecryptorSlot13;
    private static int playDataPacketSlot27;
    private static int bufferEncoderSlot12;
    private static int suppliedStringDecryptorSlot11;
    private static int protocolPacketId30;
    private static int sessionPacketSlot35;
    private static int threeIntPacketSlot48;
    private static int entryPacketId13;
    private static int desStringTableSlot7;
    private static int playDataPacketId18;
    private static int packetDecoder3Id22;
    private static int sessionDataPacketId7;
    private static int mappedPlayPacketId13;
    private static int captchaDataPacketId18;
    private static int packetDecoder3Slot11;
    private static int packetWriterId27;
    private static int packetDecoder2Id11;
    private static int bufferEncoderSlot7;
    private static int positionPacketId17;
    private static int secondaryEncoderId15;
    private static int encodedStringPacketSlot35;
    private static int captchaDataPacketId9;
    private static int bufferEncoderSlot9;
    private static int encodedStringPacketSlot11;
    private static int bufferEncoderSlot17;
    private static int sessionDataPacketSlot49;
    private static int suppliedEncodedStringId12;
    /**
     * Sizes the PositionPacket array of eighteen mappings. Its version set is identical to
     * StatePacket's: VERSION_49, VERSION_48, VERSION_40 and every lower version down to VERSION_4
     * except VERSION_41, VERSION_20 and VERSION_12.
     */
    private static int positionPacketMappingCount;
    private static int suppliedEncodedStringId6;
    private static int encodedStringPacketSlot16;
    private static int suppliedEncodedStringId17;
    private static int sessionDataPacketSlot20;
    private static int protocolPacketSlot38;
    private static int statePacketId49;
    private static int captchaDataPacketId30;
    private static int positionPacketSlot35;
    private static int playDataPacketSlot17;
    private static int sessionDataPacketSlot40;
    private static int suppliedEncodedStringSlot38;
    private static int threeIntPacketSlot49;
    private static int playDataPacketId15;
    private static int sessionDataPacketSlot11;
    private static int botVerifyPacketId35;
    private static int sessionPacketId49;
    /**
     * Array of maps in the opposite direction to the supplier arrays: from a RegisteredPacket
     * subclass to an Integer. It is final, so the constructor assigns it exactly once, before any
     * registration.
     */
    private final Map<Class<? extends RegisteredPacket>, Integer>[] packetIdsByClass;
    /**
     * Sizes the six-slot DesStringTable array.
     */
    private static int desStringTableMappingCount;
    private static int positionPacketId38;
    private static int sessionPacketSlot16;
    private static int bufferEncoderId17;
    private static int statePacketId27;
    /**
     * Sizes the BufferEncoder array of eleven mappings. BufferEncoder, SecondaryPacketEncoder and
     * MappedPlayPacket all use the same version set: VERSION_22, VERSION_20, VERSION_17,
     * VERSION_16, VERSION_15, VERSION_13, VERSION_12, VERSION_11, VERSION_9, VERSION_7 and
     * VERSION_4.
     */
    private static int bufferEncoderMappingCount;
    private static int sessionPacketSlot17;
    /**
     * Sizes the EncodedStringPacket factory array, which also fills 17 slots but over a different
     * version set than the Class registration. The factory has VERSION_41, VERSION_40, VERSION_12
     * and VERSION_6, which the Class block lacks, and lacks VERSION_30, VERSION_25, VERSION_7 and
     * VERSION_4, which the Class block has. The two counts are therefore separate fields.
     */
    private static int suppliedEncodedStringMappingCount;
    private static int mappedPlayPacketSlot16;
    /**
     * Second class-to-Integer map array, with the same element type as packetIdsByClass. It is
     * final, so it is assigned once in the constructor, right after packetIdsByClass.
     */
    private final Map<Class<? extends RegisteredPacket>, Integer>[] secondaryPacketIdsByClass;
    private static int positionPacketId13;
    private static int secondaryEncoderSlot15;
    private static int coordinateCoordinatePacketSlot16;
    private static int sessionDataPacketId41;
    private static int threeIntPacketSlot22;
    private static int coordinatePacketSlot12;
    private static int protocolPacketSlot18;
    private static int packetWriterSlot27;
    private static int statePacketSlot11;
    private static int coordinateCoordinatePacketId13;
    private static int packetWriterSlot18;
    private static int coordinateCoordinatePacketId11;
    private static int sessionPacketSlot13;
    private static int mappedPlayPacketId9;
    private static int playDataPacketId35;
    private static int entryPacketSlot13;
    private static int statePacketSlot40;
    private static int botVerifyPacketSlot18;
    private static int entryPacketId15;
    private static int playDataPacketSlot18;
    private static int statePacketId17;

    // Registers every packet type for its state, with one packet id per protocol version.
    public CallSiteStrings() {
        // All four final map arrays and stateRegistry are created before any registration call, so
        // every registerSupplier and registerClass call below runs only after all five exist. Each
        // createMapArray call receives HashMap::new, a constructor reference, as its map factory.
        // The final fields must be definitely assigned before the constructor finishes, or the
        // class does not compile.
        packetIdsByClass = createMapArray(HashMap::new);
        secondaryPacketIdsByClass = createMapArray(HashMap::new);
        this.stateRegistry = createMapArray(HashMap::new);
        suppliersById = createMapArray(HashMap::new);
        secondarySuppliersById = createMapArray(HashMap::new);
        // Every block below follows the same steps. It takes a factory or a Class, takes a
        // PacketState, allocates a ProtocolMapping array of that type's MappingCount length, fills
        // selected slots through createMapping, and then registers the three values. Supplier and
        // Class are raw types here, so the compiler does not check that a factory yields a
        // PacketHolder or that a class extends RegisteredPacket. The calls compile with an
        // unchecked warning at most, and matching types is left to whoever edits a block.
        Supplier noOpHandlerFactory = NoOpPacketHandler::new;
        PacketState noOpHandlerState = PacketState.STATUS;
        // NoOpPacketHandler is the only STATUS-state factory, and its array receives a single
        // mapping, for VERSION_13.
        ProtocolMapping[] noOpHandlerMappings = new ProtocolMapping[noOpHandlerMappingCount];
        noOpHandlerMappings[CallSiteStrings.noOpHandlerSlot13] = createMapping(ProtocolDirection.VERSION_13,
                CallSiteStrings.noOpHandlerId13);
        // registerSupplier takes the factory, the state and the mapping array in that order. Each
        // get() on the constructor reference NoOpPacketHandler::new runs the NoOpPacketHandler
        // constructor again, producing a new object per call.
        registerSupplier(noOpHandlerFactory, noOpHandlerState, noOpHandlerMappings);
        // PacketEncoder and SingleIntPacket are the two STATUS Class registrations. Each carries
        // only a VERSION_49 mapping, while the STATUS factory above maps only VERSION_13.
        Class packetEncoderType = PacketEncoder.class;
        PacketState packetEncoderState = PacketState.STATUS;
        ProtocolMapping[] packetEncoderMappings = new ProtocolMapping[packetEncoderMappingCount];
        // createMapping pairs the version constant with the id. The result is stored at whatever
        // index packetEncoderSlot49 holds, not at a position implied by statement order.
        packetEncoderMappings[packetEncoderSlot49] = createMapping(ProtocolDirection.VERSION_49, packetEncoderId49);
        registerClass(packetEncoderType, packetEncoderState, packetEncoderMappings);
        Class singleIntPacketType = SingleIntPacket.class;
        PacketState singleIntPacketState = PacketState.STATUS;
        ProtocolMapping[] singleIntPacketMappings = new ProtocolMapping[singleIntPacketMappingCount];
        singleIntPacketMappings[singleIntPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, singleIntPacketId49);
        registerClass(singleIntPacketType, singleIntPacketState, singleIntPacketMappings);
        // StringDecryptor2 is registered twice in LOGIN: here as a factory using the
        // suppliedStringDecryptor fields, and below as a Class using the stringDecryptor fields.
        // Both map VERSION_13 and VERSION_11 but read different Id, Slot and count fields.
        Supplier stringDecryptorFactory = StringDecryptor2::new;
        PacketState suppliedStringDecryptorState = PacketState.LOGIN;
        ProtocolMapping[] suppliedStringDecryptorMappings = new ProtocolMapping[suppliedStringDecryptorMappingCount];
        // In every block the newest version is assigned first and the rest follow in descending
        // order. Because the slot fields pick the array index, reordering these statements changes
        // nothing unless two slots collide.
        suppliedStringDecryptorMappings[suppliedStringDecryptorSlot13] = createMapping(ProtocolDirection.VERSION_13, suppliedStringDecryptorId13);
        suppliedStringDecryptorMappings[suppliedStringDecryptorSlot11] = createMapping(ProtocolDirection.VERSION_11, suppliedStringDecryptorId11);
        registerSupplier(stringDecryptorFactory, suppliedStringDecryptorState, suppliedStringDecryptorMappings);
        // The three LOGIN Class registrations, EncryptedMessageEncoder, StringDecryptor2 and
        // CaptchaNode, each map exactly VERSION_13 and VERSION_11, with VERSION_13 assigned first.
        Class encryptedMessageEncoderType = EncryptedMessageEncoder.class;
        PacketState encryptedMessageEncoderState = PacketState.LOGIN;
        ProtocolMapping[] encryptedMessageEncoderMappings = new ProtocolMapping[encryptedMessageEncoderMappingCount];
        encryptedMessageEncoderMappings[encryptedMessageEncoderSlot13] = createMapping(ProtocolDirection.VERSION_13, encryptedMessageEncoderId13);
        encryptedMessageEncoderMappings[encryptedMessageEncoderSlot11] = createMapping(ProtocolDirection.VERSION_11, encryptedMessageEncoderId11);
        registerClass(encryptedMessageEncoderType, encryptedMessageEncoderState, encryptedMessageEncoderMappings);
        Class stringDecryptorType = StringDecryptor2.class;
        PacketState stringDecryptorState = PacketState.LOGIN;
        ProtocolMapping[] stringDecryptorMappings = new ProtocolMapping[stringDecryptorMappingCount];
        stringDecryptorMappings[stringDecryptorSlot13] = createMapping(ProtocolDirection.VERSION_13, stringDecryptorId13);
        stringDecryptorMappings[stringDecryptorSlot11] = createMapping(ProtocolDirection.VERSION_11, stringDecryptorId11);
        registerClass(stringDecryptorType, stringDecryptorState, stringDecryptorMappings);
        // CaptchaNode is the last LOGIN registration. Every block after it registers in
        // PacketState.PLAY.
        Class captchaNodeType = CaptchaNode.class;
        PacketState captchaNodeState = PacketState.LOGIN;
        ProtocolMapping[] captchaNodeMappings = new ProtocolMapping[captchaNodeMappingCount];
        captchaNodeMappings[captchaNodeSlot13] = createMapping(ProtocolDirection.VERSION_13, captchaNodeId13);
        captchaNodeMappings[captchaNodeSlot11] = createMapping(ProtocolDirection.VERSION_11, captchaNodeId11);
        registerClass(captchaNodeType, captchaNodeState, captchaNodeMappings);
        // PacketDecoder2 is the first PLAY factory, with ten mappings. It has no mapping for
        // VERSION_38, VERSION_27, VERSION_22, VERSION_16, VERSION_15, VERSION_13 or VERSION_12,
        // although PacketDecoder3 below maps all of these. It does have VERSION_40, which
        // PacketDecoder3 lacks.
        Supplier packetDecoder2Factory = PacketDecoder2::new;
        PacketState packetDecoder2State = PacketState.PLAY;
        ProtocolMapping[] packetDecoder2Mappings = new ProtocolMapping[packetDecoder2MappingCount];
        packetDecoder2Mappings[packetDecoder2Slot49] = createMapping(ProtocolDirection.VERSION_49, packetDecoder2Id49);
        packetDecoder2Mappings[packetDecoder2Slot48] = createMapping(ProtocolDirection.VERSION_48, packetDecoder2Id48);
        packetDecoder2Mappings[packetDecoder2Slot41] = createMapping(ProtocolDirection.VERSION_41, packetDecoder2Id41);
        packetDecoder2Mappings[packetDecoder2Slot40] = createMapping(ProtocolDirection.VERSION_40, packetDecoder2Id40);
        packetDecoder2Mappings[packetDecoder2Slot35] = createMapping(ProtocolDirection.VERSION_35, packetDecoder2Id35);
        packetDecoder2Mappings[packetDecoder2Slot18] = createMapping(ProtocolDirection.VERSION_18, packetDecoder2Id18);
        packetDecoder2Mappings[packetDecoder2Slot17] = createMapping(ProtocolDirection.VERSION_17, packetDecoder2Id17);
        packetDecoder2Mappings[packetDecoder2Slot11] = createMapping(ProtocolDirection.VERSION_11, packetDecoder2Id11);
        packetDecoder2Mappings[packetDecoder2Slot9] = createMapping(ProtocolDirection.VERSION_9, packetDecoder2Id9);
        packetDecoder2Mappings[packetDecoder2Slot6] = createMapping(ProtocolDirection.VERSION_6, packetDecoder2Id6);
        // As with the other factory blocks, only the constructor reference is handed over here. No
        // PacketDecoder2 instance is created at this point; one is made only when the supplier's
        // get() is invoked.
        registerSupplier(packetDecoder2Factory, packetDecoder2State, packetDecoder2Mappings);
        // PacketDecoder3 has seventeen mappings, from VERSION_49 down to VERSION_6. Its block is
        // the only one in the constructor that uses VERSION_8.
        Supplier packetDecoder3Factory = PacketDecoder3::new;
        PacketState packetDecoder3State = PacketState.PLAY;
        ProtocolMapping[] packetDecoder3Mappings = new ProtocolMapping[packetDecoder3MappingCount];
        packetDecoder3Mappings[packetDecoder3Slot49] = createMapping(ProtocolDirection.VERSION_49, packetDecoder3Id49);
        packetDecoder3Mappings[packetDecoder3Slot48] = createMapping(ProtocolDirection.VERSION_48, packetDecoder3Id48);
        packetDecoder3Mappings[packetDecoder3Slot41] = createMapping(ProtocolDirection.VERSION_41, packetDecoder3Id41);
        packetDecoder3Mappings[packetDecoder3Slot38] = createMapping(ProtocolDirection.VERSION_38, packetDecoder3Id38);
        packetDecoder3Mappings[packetDecoder3Slot35] = createMapping(ProtocolDirection.VERSION_35, packetDecoder3Id35);
        packetDecoder3Mappings[packetDecoder3Slot27] = createMapping(ProtocolDirection.VERSION_27, packetDecoder3Id27);
        packetDecoder3Mappings[packetDecoder3Slot22] = createMapping(ProtocolDirection.VERSION_22, packetDecoder3Id22);
        packetDecoder3Mappings[packetDecoder3Slot18] = createMapping(ProtocolDirection.VERSION_18, packetDecoder3Id18);
        packetDecoder3Mappings[packetDecoder3Slot17] = createMapping(ProtocolDirection.VERSION_17, packetDecoder3Id17);
        packetDecoder3Mappings[packetDecoder3Slot16] = createMapping(ProtocolDirection.VERSION_16, packetDecoder3Id16);
        packetDecoder3Mappings[packetDecoder3Slot15] = createMapping(ProtocolDirection.VERSION_15, packetDecoder3Id15);
        packetDecoder3Mappings[packetDecoder3Slot13] = createMapping(ProtocolDirection.VERSION_13, packetDecoder3Id13);
        packetDecoder3Mappings[packetDecoder3Slot12] = createMapping(ProtocolDirection.VERSION_12, packetDecoder3Id12);
        packetDecoder3Mappings[packetDecoder3Slot11] = createMapping(ProtocolDirection.VERSION_11, packetDecoder3Id11);
        packetDecoder3Mappings[packetDecoder3Slot9] = createMapping(ProtocolDirection.VERSION_9, packetDecoder3Id9);
        packetDecoder3Mappings[packetDecoder3Slot8] = createMapping(ProtocolDirection.VERSION_8, packetDecoder3Id8);
        // VERSION_6 appears only in the three PLAY factory blocks: PacketDecoder2, PacketDecoder3
        // and the EncodedStringPacket factory. No Class registration uses it.
        packetDecoder3Mappings[packetDecoder3Slot6] = createMapping(ProtocolDirection.VERSION_6, packetDecoder3Id6);
        registerSupplier(packetDecoder3Factory, packetDecoder3State, packetDecoder3Mappings);
        // The EncodedStringPacket factory maps seventeen versions, down to VERSION_6. Its Class
        // registration further below maps a different seventeen, down to VERSION_4, so ids set for
        // VERSION_6 here have no counterpart in the Class block.
        Supplier encodedStringFactory = EncodedStringPacket::new;
        PacketState suppliedEncodedStringState = PacketState.PLAY;
        ProtocolMapping[] suppliedEncodedStringMappings = new ProtocolMapping[suppliedEncodedStringMappingCount];
        suppliedEncodedStringMappings[suppliedEncodedStringSlot49] = createMapping(ProtocolDirection.VERSION_49, suppliedEncodedStringId49);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot48] = createMapping(ProtocolDirection.VERSION_48, suppliedEncodedStringId48);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot41] = createMapping(ProtocolDirection.VERSION_41, suppliedEncodedStringId41);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot40] = createMapping(ProtocolDirection.VERSION_40, suppliedEncodedStringId40);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot38] = createMapping(ProtocolDirection.VERSION_38, suppliedEncodedStringId38);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot35] = createMapping(ProtocolDirection.VERSION_35, suppliedEncodedStringId35);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot27] = createMapping(ProtocolDirection.VERSION_27, suppliedEncodedStringId27);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot22] = createMapping(ProtocolDirection.VERSION_22, suppliedEncodedStringId22);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot18] = createMapping(ProtocolDirection.VERSION_18, suppliedEncodedStringId18);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot17] = createMapping(ProtocolDirection.VERSION_17, suppliedEncodedStringId17);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot16] = createMapping(ProtocolDirection.VERSION_16, suppliedEncodedStringId16);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot15] = createMapping(ProtocolDirection.VERSION_15, suppliedEncodedStringId15);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot13] = createMapping(ProtocolDirection.VERSION_13, suppliedEncodedStringId13);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot12] = createMapping(ProtocolDirection.VERSION_12, suppliedEncodedStringId12);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot11] = createMapping(ProtocolDirection.VERSION_11, suppliedEncodedStringId11);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot9] = createMapping(ProtocolDirection.VERSION_9, suppliedEncodedStringId9);
        suppliedEncodedStringMappings[suppliedEncodedStringSlot6] = createMapping(ProtocolDirection.VERSION_6, suppliedEncodedStringId6);
        registerSupplier(encodedStringFactory, suppliedEncodedStringState, suppliedEncodedStringMappings);
        // BooleanField has six mappings: VERSION_22, VERSION_18, VERSION_16, VERSION_15,
        // VERSION_13 and VERSION_7. It has nothing newer than VERSION_22, and this is the last
        // Class registration whose version set tops out at VERSION_22 before the BufferEncoder
        // group.
        Class booleanFieldType = BooleanField.class;
        PacketState booleanFieldState = PacketState.PLAY;
        ProtocolMapping[] booleanFieldMappings = new ProtocolMapping[booleanFieldMappingCount];
        booleanFieldMappings[booleanFieldSlot22] = createMapping(ProtocolDirection.VERSION_22, booleanFieldId22);
        booleanFieldMappings[booleanFieldSlot18] = createMapping(ProtocolDirection.VERSION_18, booleanFieldId18);
        booleanFieldMappings[booleanFieldSlot16] = createMapping(ProtocolDirection.VERSION_16, booleanFieldId16);
        booleanFieldMappings[booleanFieldSlot15] = createMapping(ProtocolDirection.VERSION_15, booleanFieldId15);
        booleanFieldMappings[booleanFieldSlot13] = createMapping(ProtocolDirection.VERSION_13, booleanFieldId13);
        booleanFieldMappings[booleanFieldSlot7] = createMapping(ProtocolDirection.VERSION_7, booleanFieldId7);
        registerClass(booleanFieldType, booleanFieldState, booleanFieldMappings);
        // ThreeIntPacket maps thirteen versions from VERSION_49 to VERSION_7. It skips VERSION_41,
        // VERSION_40, VERSION_17, VERSION_12, VERSION_11, VERSION_9 and VERSION_4, so its array
        // needs at least thirteen positions to hold every assigned slot.
        Class threeIntPacketType = ThreeIntPacket.class;
        PacketState threeIntPacketState = PacketState.PLAY;
        ProtocolMapping[] threeIntPacketMappings = new ProtocolMapping[threeIntPacketMappingCount];
        threeIntPacketMappings[threeIntPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, threeIntPacketId49);
        threeIntPacketMappings[threeIntPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, threeIntPacketId48);
        threeIntPacketMappings[threeIntPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, threeIntPacketId38);
        threeIntPacketMappings[threeIntPacketSlot35] = createMapping(ProtocolDirection.VERSION_35, threeIntPacketId35);
        threeIntPacketMappings[threeIntPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, threeIntPacketId30);
        threeIntPacketMappings[threeIntPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, threeIntPacketId27);
        threeIntPacketMappings[threeIntPacketSlot25] = createMapping(ProtocolDirection.VERSION_25, threeIntPacketId25);
        threeIntPacketMappings[threeIntPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, threeIntPacketId22);
        threeIntPacketMappings[threeIntPacketSlot18] = createMapping(ProtocolDirection.VERSION_18, threeIntPacketId18);
        threeIntPacketMappings[threeIntPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, threeIntPacketId16);
        threeIntPacketMappings[threeIntPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, threeIntPacketId15);
        threeIntPacketMappings[threeIntPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, threeIntPacketId13);
        threeIntPacketMappings[threeIntPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, threeIntPacketId7);
        registerClass(threeIntPacketType, threeIntPacketState, threeIntPacketMappings);
        // PlayDataPacket maps fifteen versions. Its set equals SessionPacket's below except that
        // SessionPacket also maps VERSION_4.
        Class playDataPacketType = PlayDataPacket.class;
        PacketState playDataPacketState = PacketState.PLAY;
        ProtocolMapping[] playDataPacketMappings = new ProtocolMapping[playDataPacketMappingCount];
        playDataPacketMappings[playDataPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, playDataPacketId49);
        playDataPacketMappings[playDataPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, playDataPacketId48);
        playDataPacketMappings[playDataPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, playDataPacketId38);
        playDataPacketMappings[playDataPacketSlot35] = createMapping(ProtocolDirection.VERSION_35, playDataPacketId35);
        playDataPacketMappings[playDataPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, playDataPacketId30);
        playDataPacketMappings[playDataPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, playDataPacketId27);
        playDataPacketMappings[playDataPacketSlot25] = createMapping(ProtocolDirection.VERSION_25, playDataPacketId25);
        playDataPacketMappings[playDataPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, playDataPacketId22);
        playDataPacketMappings[playDataPacketSlot18] = createMapping(ProtocolDirection.VERSION_18, playDataPacketId18);
        playDataPacketMappings[playDataPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, playDataPacketId17);
        playDataPacketMappings[playDataPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, playDataPacketId16);
        playDataPacketMappings[playDataPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, playDataPacketId15);
        playDataPacketMappings[playDataPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, playDataPacketId13);
        playDataPacketMappings[playDataPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, playDataPacketId11);
        playDataPacketMappings[playDataPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, playDataPacketId7);
        registerClass(playDataPacketType, playDataPacketState, playDataPacketMappings);
        // SessionPacket has sixteen mappings from VERSION_49 down to VERSION_4. It has no
        // VERSION_41, VERSION_40, VERSION_12 or VERSION_9 entry.
        Class sessionPacketType = SessionPacket.class;
        PacketState sessionPacketState = PacketState.PLAY;
        ProtocolMapping[] sessionPacketMappings = new ProtocolMapping[sessionPacketMappingCount];
        sessionPacketMappings[sessionPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, sessionPacketId49);
        sessionPacketMappings[sessionPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, sessionPacketId48);
        sessionPacketMappings[sessionPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, sessionPacketId38);
        sessionPacketMappings[sessionPacketSlot35] = createMapping(ProtocolDirection.VERSION_35, sessionPacketId35);
        sessionPacketMappings[sessionPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, sessionPacketId30);
        sessionPacketMappings[sessionPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, sessionPacketId27);
        sessionPacketMappings[sessionPacketSlot25] = createMapping(ProtocolDirection.VERSION_25, sessionPacketId25);
        sessionPacketMappings[sessionPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, sessionPacketId22);
        sessionPacketMappings[sessionPacketSlot18] = createMapping(ProtocolDirection.VERSION_18, sessionPacketId18);
        sessionPacketMappings[sessionPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, sessionPacketId17);
        sessionPacketMappings[sessionPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, sessionPacketId16);
        sessionPacketMappings[sessionPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, sessionPacketId15);
        sessionPacketMappings[sessionPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, sessionPacketId13);
        sessionPacketMappings[sessionPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, sessionPacketId11);
        sessionPacketMappings[sessionPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, sessionPacketId7);
        sessionPacketMappings[sessionPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, sessionPacketId4);
        registerClass(sessionPacketType, sessionPacketState, sessionPacketMappings);
        // CoordinatePacket maps only five older versions: VERSION_12, VERSION_11, VERSION_9,
        // VERSION_7 and VERSION_4. Nothing newer than VERSION_12 appears in its array.
        Class coordinatePacketType = CoordinatePacket.class;
        PacketState coordinatePacketState = PacketState.PLAY;
        ProtocolMapping[] coordinatePacketMappings = new ProtocolMapping[coordinatePacketMappingCount];
        coordinatePacketMappings[coordinatePacketSlot12] = createMapping(ProtocolDirection.VERSION_12, coordinatePacketId12);
        coordinatePacketMappings[coordinatePacketSlot11] = createMapping(ProtocolDirection.VERSION_11, coordinatePacketId11);
        coordinatePacketMappings[coordinatePacketSlot9] = createMapping(ProtocolDirection.VERSION_9, coordinatePacketId9);
        coordinatePacketMappings[coordinatePacketSlot7] = createMapping(ProtocolDirection.VERSION_7, coordinatePacketId7);
        coordinatePacketMappings[coordinatePacketSlot4] = createMapping(ProtocolDirection.VERSION_4, coordinatePacketId4);
        registerClass(coordinatePacketType, coordinatePacketState, coordinatePacketMappings);
        // The EncodedStringPacket Class registration fills seventeen slots with the same version
        // set as BotVerifyPacket below. The type reuses its name, but its ids come from the
        // encodedStringPacket fields, not the suppliedEncodedString fields the factory block
        // reads.
        Class encodedStringPacketType = EncodedStringPacket.class;
        PacketState encodedStringPacketState = PacketState.PLAY;
        ProtocolMapping[] encodedStringPacketMappings = new ProtocolMapping[encodedStringPacketMappingCount];
        encodedStringPacketMappings[encodedStringPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, encodedStringPacketId49);
        encodedStringPacketMappings[encodedStringPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, encodedStringPacketId48);
        encodedStringPacketMappings[encodedStringPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, encodedStringPacketId38);
        encodedStringPacketMappings[encodedStringPacketSlot35] = createMapping(ProtocolDirection.VERSION_35, encodedStringPacketId35);
        encodedStringPacketMappings[encodedStringPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, encodedStringPacketId30);
        encodedStringPacketMappings[encodedStringPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, encodedStringPacketId27);
        encodedStringPacketMappings[encodedStringPacketSlot25] = createMapping(ProtocolDirection.VERSION_25, encodedStringPacketId25);
        encodedStringPacketMappings[encodedStringPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, encodedStringPacketId22);
        encodedStringPacketMappings[encodedStringPacketSlot18] = createMapping(ProtocolDirection.VERSION_18, encodedStringPacketId18);
        encodedStringPacketMappings[encodedStringPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, encodedStringPacketId17);
        encodedStringPacketMappings[encodedStringPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, encodedStringPacketId16);
        encodedStringPacketMappings[encodedStringPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, encodedStringPacketId15);
        encodedStringPacketMappings[encodedStringPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, encodedStringPacketId13);
        encodedStringPacketMappings[encodedStringPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, encodedStringPacketId11);
        encodedStringPacketMappings[encodedStringPacketSlot9] = createMapping(ProtocolDirection.VERSION_9, encodedStringPacketId9);
        encodedStringPacketMappings[encodedStringPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, encodedStringPacketId7);
        encodedStringPacketMappings[encodedStringPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, encodedStringPacketId4);
        registerClass(encodedStringPacketType, encodedStringPacketState, encodedStringPacketMappings);
        // BotVerifyPacket maps seventeen versions, the same set as the EncodedStringPacket Class
        // registration: VERSION_49, VERSION_48, VERSION_38, VERSION_35, VERSION_30, VERSION_27,
        // VERSION_25, VERSION_22, VERSION_18, VERSION_17, VERSION_16, VERSION_15, VERSION_13,
        // VERSION_11, VERSION_9, VERSION_7 and VERSION_4.
        Class botVerifyPacketType = BotVerifyPacket.class;
        PacketState botVerifyPacketState = PacketState.PLAY;
        ProtocolMapping[] botVerifyPacketMappings = new ProtocolMapping[botVerifyPacketMappingCount];
        botVerifyPacketMappings[botVerifyPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, botVerifyPacketId49);
        botVerifyPacketMappings[botVerifyPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, botVerifyPacketId48);
        botVerifyPacketMappings[botVerifyPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, botVerifyPacketId38);
        botVerifyPacketMappings[botVerifyPacketSlot35] = createMapping(ProtocolDirection.VERSION_35, botVerifyPacketId35);
        botVerifyPacketMappings[botVerifyPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, botVerifyPacketId30);
        botVerifyPacketMappings[botVerifyPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, botVerifyPacketId27);
        botVerifyPacketMappings[botVerifyPacketSlot25] = createMapping(ProtocolDirection.VERSION_25, botVerifyPacketId25);
        botVerifyPacketMappings[botVerifyPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, botVerifyPacketId22);
        botVerifyPacketMappings[botVerifyPacketSlot18] = createMapping(ProtocolDirection.VERSION_18, botVerifyPacketId18);
        botVerifyPacketMappings[botVerifyPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, botVerifyPacketId17);
        botVerifyPacketMappings[botVerifyPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, botVerifyPacketId16);
        botVerifyPacketMappings[botVerifyPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, botVerifyPacketId15);
        botVerifyPacketMappings[botVerifyPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, botVerifyPacketId13);
        botVerifyPacketMappings[botVerifyPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, botVerifyPacketId11);
        botVerifyPacketMappings[botVerifyPacketSlot9] = createMapping(ProtocolDirection.VERSION_9, botVerifyPacketId9);
        botVerifyPacketMappings[botVerifyPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, botVerifyPacketId7);
        botVerifyPacketMappings[botVerifyPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, botVerifyPacketId4);
        registerClass(botVerifyPacketType, botVerifyPacketState, botVerifyPacketMappings);
        // CaptchaDataPacket maps sixteen versions, which is BotVerifyPacket's set without
        // VERSION_35. ProtocolPacket below uses exactly the same sixteen.
        Class captchaDataPacketType = CaptchaDataPacket.class;
        PacketState captchaDataPacketState = PacketState.PLAY;
        ProtocolMapping[] captchaDataPacketMappings = new ProtocolMapping[captchaDataPacketMappingCount];
        captchaDataPacketMappings[captchaDataPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, captchaDataPacketId49);
        captchaDataPacketMappings[captchaDataPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, captchaDataPacketId48);
        captchaDataPacketMappings[captchaDataPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, captchaDataPacketId38);
        captchaDataPacketMappings[captchaDataPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, captchaDataPacketId30);
        captchaDataPacketMappings[captchaDataPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, captchaDataPacketId27);
        captchaDataPacketMappings[captchaDataPacketSlot25] = createMapping(ProtocolDirection.VERSION_25, captchaDataPacketId25);
        captchaDataPacketMappings[captchaDataPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, captchaDataPacketId22);
        captchaDataPacketMappings[captchaDataPacketSlot18] = createMapping(ProtocolDirection.VERSION_18, captchaDataPacketId18);
        captchaDataPacketMappings[captchaDataPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, captchaDataPacketId17);
        captchaDataPacketMappings[captchaDataPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, captchaDataPacketId16);
        captchaDataPacketMappings[captchaDataPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, captchaDataPacketId15);
        captchaDataPacketMappings[captchaDataPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, captchaDataPacketId13);
        captchaDataPacketMappings[captchaDataPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, captchaDataPacketId11);
        captchaDataPacketMappings[captchaDataPacketSlot9] = createMapping(ProtocolDirection.VERSION_9, captchaDataPacketId9);
        captchaDataPacketMappings[captchaDataPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, captchaDataPacketId7);
        captchaDataPacketMappings[captchaDataPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, captchaDataPacketId4);
        registerClass(captchaDataPacketType, captchaDataPacketState, captchaDataPacketMappings);
        // ProtocolPacket's sixteen mappings match CaptchaDataPacket's version set one for one, but
        // they read their own protocolPacket Slot and Id fields.
        Class protocolPacketType = ProtocolPacket.class;
        PacketState protocolPacketState = PacketState.PLAY;
        ProtocolMapping[] protocolPacketMappings = new ProtocolMapping[protocolPacketMappingCount];
        protocolPacketMappings[protocolPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, protocolPacketId49);
        protocolPacketMappings[protocolPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, protocolPacketId48);
        protocolPacketMappings[protocolPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, protocolPacketId38);
        protocolPacketMappings[protocolPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, protocolPacketId30);
        protocolPacketMappings[protocolPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, protocolPacketId27);
        protocolPacketMappings[protocolPacketSlot25] = createMapping(ProtocolDirection.VERSION_25, protocolPacketId25);
        protocolPacketMappings[protocolPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, protocolPacketId22);
        protocolPacketMappings[protocolPacketSlot18] = createMapping(ProtocolDirection.VERSION_18, protocolPacketId18);
        protocolPacketMappings[protocolPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, protocolPacketId17);
        protocolPacketMappings[protocolPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, protocolPacketId16);
        protocolPacketMappings[protocolPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, protocolPacketId15);
        protocolPacketMappings[protocolPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, protocolPacketId13);
        protocolPacketMappings[protocolPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, protocolPacketId11);
        protocolPacketMappings[protocolPacketSlot9] = createMapping(ProtocolDirection.VERSION_9, protocolPacketId9);
        protocolPacketMappings[protocolPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, protocolPacketId7);
        protocolPacketMappings[protocolPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, protocolPacketId4);
        registerClass(protocolPacketType, protocolPacketState, protocolPacketMappings);
        // StatePacket has eighteen mappings, adding VERSION_40 and VERSION_35 to the
        // CaptchaDataPacket set. PositionPacket below repeats this version set exactly.
        Class statePacketType = StatePacket.class;
        PacketState statePacketState = PacketState.PLAY;
        ProtocolMapping[] statePacketMappings = new ProtocolMapping[statePacketMappingCount];
        statePacketMappings[statePacketSlot49] = createMapping(ProtocolDirection.VERSION_49, statePacketId49);
        statePacketMappings[statePacketSlot48] = createMapping(ProtocolDirection.VERSION_48, statePacketId48);
        statePacketMappings[statePacketSlot40] = createMapping(ProtocolDirection.VERSION_40, statePacketId40);
        statePacketMappings[statePacketSlot38] = createMapping(ProtocolDirection.VERSION_38, statePacketId38);
        statePacketMappings[statePacketSlot35] = createMapping(ProtocolDirection.VERSION_35, statePacketId35);
        statePacketMappings[statePacketSlot30] = createMapping(ProtocolDirection.VERSION_30, statePacketId30);
        statePacketMappings[statePacketSlot27] = createMapping(ProtocolDirection.VERSION_27, statePacketId27);
        statePacketMappings[statePacketSlot25] = createMapping(ProtocolDirection.VERSION_25, statePacketId25);
        statePacketMappings[statePacketSlot22] = createMapping(ProtocolDirection.VERSION_22, statePacketId22);
        statePacketMappings[statePacketSlot18] = createMapping(ProtocolDirection.VERSION_18, statePacketId18);
        statePacketMappings[statePacketSlot17] = createMapping(ProtocolDirection.VERSION_17, statePacketId17);
        statePacketMappings[statePacketSlot16] = createMapping(ProtocolDirection.VERSION_16, statePacketId16);
        statePacketMappings[statePacketSlot15] = createMapping(ProtocolDirection.VERSION_15, statePacketId15);
        statePacketMappings[statePacketSlot13] = createMapping(ProtocolDirection.VERSION_13, statePacketId13);
        statePacketMappings[statePacketSlot11] = createMapping(ProtocolDirection.VERSION_11, statePacketId11);
        statePacketMappings[statePacketSlot9] = createMapping(ProtocolDirection.VERSION_9, statePacketId9);
        statePacketMappings[statePacketSlot7] = createMapping(ProtocolDirection.VERSION_7, statePacketId7);
        statePacketMappings[statePacketSlot4] = createMapping(ProtocolDirection.VERSION_4, statePacketId4);
        registerClass(statePacketType, statePacketState, statePacketMappings);
        // PositionPacket's eighteen assignments mirror StatePacket's versions. Each statement
        // reads the positionPacket Slot and Id fields with the matching suffix, for example
        // positionPacketSlot40 with positionPacketId40.
        Class positionPacketType = PositionPacket.class;
        PacketState positionPacketState = PacketState.PLAY;
        ProtocolMapping[] positionPacketMappings = new ProtocolMapping[positionPacketMappingCount];
        positionPacketMappings[positionPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, positionPacketId49);
        positionPacketMappings[positionPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, positionPacketId48);
        positionPacketMappings[positionPacketSlot40] = createMapping(ProtocolDirection.VERSION_40, positionPacketId40);
        positionPacketMappings[positionPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, positionPacketId38);
        positionPacketMappings[positionPacketSlot35] = createMapping(ProtocolDirection.VERSION_35, positionPacketId35);
        positionPacketMappings[positionPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, positionPacketId30);
        positionPacketMappings[positionPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, positionPacketId27);
        positionPacketMappings[positionPacketSlot25] = createMapping(ProtocolDirection.VERSION_25, positionPacketId25);
        positionPacketMappings[positionPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, positionPacketId22);
        positionPacketMappings[positionPacketSlot18] = createMapping(ProtocolDirection.VERSION_18, positionPacketId18);
        positionPacketMappings[positionPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, positionPacketId17);
        positionPacketMappings[positionPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, positionPacketId16);
        positionPacketMappings[positionPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, positionPacketId15);
        positionPacketMappings[positionPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, positionPacketId13);
        positionPacketMappings[positionPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, positionPacketId11);
        positionPacketMappings[positionPacketSlot9] = createMapping(ProtocolDirection.VERSION_9, positionPacketId9);
        positionPacketMappings[positionPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, positionPacketId7);
        positionPacketMappings[positionPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, positionPacketId4);
        registerClass(positionPacketType, positionPacketState, positionPacketMappings);
        // ActionPacket maps seven versions: VERSION_49, then VERSION_41 down to VERSION_27. It
        // skips VERSION_48 and has nothing below VERSION_27.
        Class actionPacketType = ActionPacket.class;
        PacketState actionPacketState = PacketState.PLAY;
        ProtocolMapping[] actionPacketMappings = new ProtocolMapping[actionPacketMappingCount];
        actionPacketMappings[actionPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, actionPacketId49);
        actionPacketMappings[actionPacketSlot41] = createMapping(ProtocolDirection.VERSION_41, actionPacketId41);
        actionPacketMappings[actionPacketSlot40] = createMapping(ProtocolDirection.VERSION_40, actionPacketId40);
        actionPacketMappings[actionPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, actionPacketId38);
        actionPacketMappings[actionPacketSlot35] = createMapping(ProtocolDirection.VERSION_35, actionPacketId35);
        actionPacketMappings[actionPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, actionPacketId30);
        actionPacketMappings[actionPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, actionPacketId27);
        registerClass(actionPacketType, actionPacketState, actionPacketMappings);
        // EntryPacket covers only VERSION_16 down to VERSION_4, eight mappings in all, including
        // VERSION_12, which several neighbouring blocks omit.
        Class entryPacketType = EntryPacket.class;
        PacketState entryPacketState = PacketState.PLAY;
        ProtocolMapping[] entryPacketMappings = new ProtocolMapping[entryPacketMappingCount];
        entryPacketMappings[entryPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, entryPacketId16);
        entryPacketMappings[entryPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, entryPacketId15);
        entryPacketMappings[entryPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, entryPacketId13);
        entryPacketMappings[entryPacketSlot12] = createMapping(ProtocolDirection.VERSION_12, entryPacketId12);
        entryPacketMappings[entryPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, entryPacketId11);
        entryPacketMappings[entryPacketSlot9] = createMapping(ProtocolDirection.VERSION_9, entryPacketId9);
        entryPacketMappings[entryPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, entryPacketId7);
        entryPacketMappings[entryPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, entryPacketId4);
        registerClass(entryPacketType, entryPacketState, entryPacketMappings);
        // CoordinateCoordinatePacket maps seventeen versions, from VERSION_49 to VERSION_4. It
        // skips VERSION_27, VERSION_25, VERSION_20 and VERSION_18 but includes VERSION_41,
        // VERSION_40 and VERSION_12.
        Class coordinateCoordinatePacketType = CoordinateCoordinatePacket.class;
        PacketState coordinateCoordinatePacketState = PacketState.PLAY;
        ProtocolMapping[] coordinateCoordinatePacketMappings = new ProtocolMapping[coordinateCoordinatePacketMappingCount];
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot49] = createMapping(ProtocolDirection.VERSION_49, coordinateCoordinatePacketId49);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot48] = createMapping(ProtocolDirection.VERSION_48, coordinateCoordinatePacketId48);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot41] = createMapping(ProtocolDirection.VERSION_41, coordinateCoordinatePacketId41);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot40] = createMapping(ProtocolDirection.VERSION_40, coordinateCoordinatePacketId40);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot38] = createMapping(ProtocolDirection.VERSION_38, coordinateCoordinatePacketId38);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot35] = createMapping(ProtocolDirection.VERSION_35, coordinateCoordinatePacketId35);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot30] = createMapping(ProtocolDirection.VERSION_30, coordinateCoordinatePacketId30);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot22] = createMapping(ProtocolDirection.VERSION_22, coordinateCoordinatePacketId22);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot17] = createMapping(ProtocolDirection.VERSION_17, coordinateCoordinatePacketId17);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot16] = createMapping(ProtocolDirection.VERSION_16, coordinateCoordinatePacketId16);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot15] = createMapping(ProtocolDirection.VERSION_15, coordinateCoordinatePacketId15);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot13] = createMapping(ProtocolDirection.VERSION_13, coordinateCoordinatePacketId13);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot12] = createMapping(ProtocolDirection.VERSION_12, coordinateCoordinatePacketId12);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot11] = createMapping(ProtocolDirection.VERSION_11, coordinateCoordinatePacketId11);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot9] = createMapping(ProtocolDirection.VERSION_9, coordinateCoordinatePacketId9);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot7] = createMapping(ProtocolDirection.VERSION_7, coordinateCoordinatePacketId7);
        coordinateCoordinatePacketMappings[coordinateCoordinatePacketSlot4] = createMapping(ProtocolDirection.VERSION_4, coordinateCoordinatePacketId4);
        registerClass(coordinateCoordinatePacketType, coordinateCoordinatePacketState, coordinateCoordinatePacketMappings);
        // SessionDataPacket has the most mappings of any registration, nineteen. It is the only
        // block above the BufferEncoder group that fills a VERSION_20 slot.
        Class sessionDataPacketType = SessionDataPacket.class;
        PacketState sessionDataPacketState = PacketState.PLAY;
        ProtocolMapping[] sessionDataPacketMappings = new ProtocolMapping[sessionDataPacketMappingCount];
        sessionDataPacketMappings[sessionDataPacketSlot49] = createMapping(ProtocolDirection.VERSION_49, sessionDataPacketId49);
        sessionDataPacketMappings[sessionDataPacketSlot48] = createMapping(ProtocolDirection.VERSION_48, sessionDataPacketId48);
        sessionDataPacketMappings[sessionDataPacketSlot41] = createMapping(ProtocolDirection.VERSION_41, sessionDataPacketId41);
        sessionDataPacketMappings[sessionDataPacketSlot40] = createMapping(ProtocolDirection.VERSION_40, sessionDataPacketId40);
        sessionDataPacketMappings[sessionDataPacketSlot38] = createMapping(ProtocolDirection.VERSION_38, sessionDataPacketId38);
        sessionDataPacketMappings[sessionDataPacketSlot35] = createMapping(ProtocolDirection.VERSION_35, sessionDataPacketId35);
        sessionDataPacketMappings[sessionDataPacketSlot30] = createMapping(ProtocolDirection.VERSION_30, sessionDataPacketId30);
        sessionDataPacketMappings[sessionDataPacketSlot27] = createMapping(ProtocolDirection.VERSION_27, sessionDataPacketId27);
        sessionDataPacketMappings[sessionDataPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, sessionDataPacketId22);
        sessionDataPacketMappings[sessionDataPacketSlot20] = createMapping(ProtocolDirection.VERSION_20, sessionDataPacketId20);
        sessionDataPacketMappings[sessionDataPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, sessionDataPacketId17);
        sessionDataPacketMappings[sessionDataPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, sessionDataPacketId16);
        sessionDataPacketMappings[sessionDataPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, sessionDataPacketId15);
        sessionDataPacketMappings[sessionDataPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, sessionDataPacketId13);
        sessionDataPacketMappings[sessionDataPacketSlot12] = createMapping(ProtocolDirection.VERSION_12, sessionDataPacketId12);
        sessionDataPacketMappings[sessionDataPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, sessionDataPacketId11);
        sessionDataPacketMappings[sessionDataPacketSlot9] = createMapping(ProtocolDirection.VERSION_9, sessionDataPacketId9);
        sessionDataPacketMappings[sessionDataPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, sessionDataPacketId7);
        sessionDataPacketMappings[sessionDataPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, sessionDataPacketId4);
        registerClass(sessionDataPacketType, sessionDataPacketState, sessionDataPacketMappings);
        // BufferEncoder opens a group of three Class registrations, with SecondaryPacketEncoder
        // and MappedPlayPacket, that map the same eleven versions from VERSION_22 down to
        // VERSION_4. Together with SessionDataPacket, they are the only blocks that use
        // VERSION_20.
        Class bufferEncoderType = BufferEncoder.class;
        PacketState bufferEncoderState = PacketState.PLAY;
        ProtocolMapping[] bufferEncoderMappings = new ProtocolMapping[bufferEncoderMappingCount];
        bufferEncoderMappings[bufferEncoderSlot22] = createMapping(ProtocolDirection.VERSION_22, bufferEncoderId22);
        bufferEncoderMappings[bufferEncoderSlot20] = createMapping(ProtocolDirection.VERSION_20, bufferEncoderId20);
        bufferEncoderMappings[bufferEncoderSlot17] = createMapping(ProtocolDirection.VERSION_17, bufferEncoderId17);
        bufferEncoderMappings[bufferEncoderSlot16] = createMapping(ProtocolDirection.VERSION_16, bufferEncoderId16);
        bufferEncoderMappings[bufferEncoderSlot15] = createMapping(ProtocolDirection.VERSION_15, bufferEncoderId15);
        bufferEncoderMappings[bufferEncoderSlot13] = createMapping(ProtocolDirection.VERSION_13, bufferEncoderId13);
        bufferEncoderMappings[bufferEncoderSlot12] = createMapping(ProtocolDirection.VERSION_12, bufferEncoderId12);
        bufferEncoderMappings[bufferEncoderSlot11] = createMapping(ProtocolDirection.VERSION_11, bufferEncoderId11);
        bufferEncoderMappings[bufferEncoderSlot9] = createMapping(ProtocolDirection.VERSION_9, bufferEncoderId9);
        bufferEncoderMappings[bufferEncoderSlot7] = createMapping(ProtocolDirection.VERSION_7, bufferEncoderId7);
        bufferEncoderMappings[bufferEncoderSlot4] = createMapping(ProtocolDirection.VERSION_4, bufferEncoderId4);
        registerClass(bufferEncoderType, bufferEncoderState, bufferEncoderMappings);
        // SecondaryPacketEncoder repeats BufferEncoder's eleven-version set with its own
        // secondaryEncoder Slot and Id fields.
        Class secondaryEncoderType = SecondaryPacketEncoder.class;
        PacketState secondaryEncoderState = PacketState.PLAY;
        ProtocolMapping[] secondaryEncoderMappings = new ProtocolMapping[secondaryEncoderMappingCount];
        secondaryEncoderMappings[secondaryEncoderSlot22] = createMapping(ProtocolDirection.VERSION_22, secondaryEncoderId22);
        secondaryEncoderMappings[secondaryEncoderSlot20] = createMapping(ProtocolDirection.VERSION_20, secondaryEncoderId20);
        secondaryEncoderMappings[secondaryEncoderSlot17] = createMapping(ProtocolDirection.VERSION_17, secondaryEncoderId17);
        secondaryEncoderMappings[secondaryEncoderSlot16] = createMapping(ProtocolDirection.VERSION_16, secondaryEncoderId16);
        secondaryEncoderMappings[secondaryEncoderSlot15] = createMapping(ProtocolDirection.VERSION_15, secondaryEncoderId15);
        secondaryEncoderMappings[secondaryEncoderSlot13] = createMapping(ProtocolDirection.VERSION_13, secondaryEncoderId13);
        secondaryEncoderMappings[secondaryEncoderSlot12] = createMapping(ProtocolDirection.VERSION_12, secondaryEncoderId12);
        secondaryEncoderMappings[secondaryEncoderSlot11] = createMapping(ProtocolDirection.VERSION_11, secondaryEncoderId11);
        secondaryEncoderMappings[secondaryEncoderSlot9] = createMapping(ProtocolDirection.VERSION_9, secondaryEncoderId9);
        secondaryEncoderMappings[secondaryEncoderSlot7] = createMapping(ProtocolDirection.VERSION_7, secondaryEncoderId7);
        secondaryEncoderMappings[secondaryEncoderSlot4] = createMapping(ProtocolDirection.VERSION_4, secondaryEncoderId4);
        registerClass(secondaryEncoderType, secondaryEncoderState, secondaryEncoderMappings);
        // MappedPlayPacket is the third registration with the eleven-version set shared with
        // BufferEncoder.
        Class mappedPlayPacketType = MappedPlayPacket.class;
        PacketState mappedPlayPacketState = PacketState.PLAY;
        ProtocolMapping[] mappedPlayPacketMappings = new ProtocolMapping[mappedPlayPacketMappingCount];
        mappedPlayPacketMappings[mappedPlayPacketSlot22] = createMapping(ProtocolDirection.VERSION_22, mappedPlayPacketId22);
        mappedPlayPacketMappings[mappedPlayPacketSlot20] = createMapping(ProtocolDirection.VERSION_20, mappedPlayPacketId20);
        mappedPlayPacketMappings[mappedPlayPacketSlot17] = createMapping(ProtocolDirection.VERSION_17, mappedPlayPacketId17);
        mappedPlayPacketMappings[mappedPlayPacketSlot16] = createMapping(ProtocolDirection.VERSION_16, mappedPlayPacketId16);
        mappedPlayPacketMappings[mappedPlayPacketSlot15] = createMapping(ProtocolDirection.VERSION_15, mappedPlayPacketId15);
        mappedPlayPacketMappings[mappedPlayPacketSlot13] = createMapping(ProtocolDirection.VERSION_13, mappedPlayPacketId13);
        mappedPlayPacketMappings[mappedPlayPacketSlot12] = createMapping(ProtocolDirection.VERSION_12, mappedPlayPacketId12);
        mappedPlayPacketMappings[mappedPlayPacketSlot11] = createMapping(ProtocolDirection.VERSION_11, mappedPlayPacketId11);
        mappedPlayPacketMappings[mappedPlayPacketSlot9] = createMapping(ProtocolDirection.VERSION_9, mappedPlayPacketId9);
        mappedPlayPacketMappings[mappedPlayPacketSlot7] = createMapping(ProtocolDirection.VERSION_7, mappedPlayPacketId7);
        mappedPlayPacketMappings[mappedPlayPacketSlot4] = createMapping(ProtocolDirection.VERSION_4, mappedPlayPacketId4);
        registerClass(mappedPlayPacketType, mappedPlayPacketState, mappedPlayPacketMappings);
        // DesStringTable maps six versions: VERSION_13, VERSION_12, VERSION_11, VERSION_9,
        // VERSION_7 and VERSION_4. It has nothing newer than VERSION_13.
        Class desStringTableType = DesStringTable.class;
        PacketState desStringTableState = PacketState.PLAY;
        ProtocolMapping[] desStringTableMappings = new ProtocolMapping[desStringTableMappingCount];
        desStringTableMappings[desStringTableSlot13] = createMapping(ProtocolDirection.VERSION_13, desStringTableId13);
        desStringTableMappings[desStringTableSlot12] = createMapping(ProtocolDirection.VERSION_12, desStringTableId12);
        desStringTableMappings[desStringTableSlot11] = createMapping(ProtocolDirection.VERSION_11, desStringTableId11);
        desStringTableMappings[desStringTableSlot9] = createMapping(ProtocolDirection.VERSION_9, desStringTableId9);
        desStringTableMappings[desStringTableSlot7] = createMapping(ProtocolDirection.VERSION_7, desStringTableId7);
        desStringTableMappings[desStringTableSlot4] = createMapping(ProtocolDirection.VERSION_4, desStringTableId4);
        registerClass(desStringTableType, desStringTableState, desStringTableMappings);
        // PacketWriter is the final registration, with sixteen mappings from VERSION_49 to
        // VERSION_4. It lacks VERSION_41, VERSION_40, VERSION_35, VERSION_25 and VERSION_20 but
        // includes VERSION_12, unlike CaptchaDataPacket.
        Class packetWriterType = PacketWriter.class;
        PacketState packetWriterState = PacketState.PLAY;
        ProtocolMapping[] packetWriterMappings = new ProtocolMapping[packetWriterMappingCount];
        packetWriterMappings[packetWriterSlot49] = createMapping(ProtocolDirection.VERSION_49, packetWriterId49);
        packetWriterMappings[packetWriterSlot48] = createMapping(ProtocolDirection.VERSION_48, packetWriterId48);
        packetWriterMappings[packetWriterSlot38] = createMapping(ProtocolDirection.VERSION_38, packetWriterId38);
        packetWriterMappings[packetWriterSlot30] = createMapping(ProtocolDirection.VERSION_30, packetWriterId30);
        packetWriterMappings[packetWriterSlot27] = createMapping(ProtocolDirection.VERSION_27, packetWriterId27);
        packetWriterMappings[packetWriterSlot22] = createMapping(ProtocolDirection.VERSION_22, packetWriterId22);
        packetWriterMappings[packetWriterSlot18] = createMapping(ProtocolDirection.VERSION_18, packetWriterId18);
        packetWriterMappings[packetWriterSlot17] = createMapping(ProtocolDirection.VERSION_17, packetWriterId17);
        packetWriterMappings[packetWriterSlot16] = createMapping(ProtocolDirection.VERSION_16, packetWriterId16);
        packetWriterMappings[packetWriterSlot15] = createMapping(ProtocolDirection.VERSION_15, packetWriterId15);
        packetWriterMappings[packetWriterSlot13] = createMapping(ProtocolDirection.VERSION_13, packetWriterId13);
        packetWriterMappings[packetWriterSlot12] = createMapping(ProtocolDirection.VERSION_12, packetWriterId12);
        packetWriterMappings[packetWriterSlot11] = createMapping(ProtocolDirection.VERSION_11, packetWriterId11);
        packetWriterMappings[packetWriterSlot9] = createMapping(ProtocolDirection.VERSION_9, packetWriterId9);
        packetWriterMappings[packetWriterSlot7] = createMapping(ProtocolDirection.VERSION_7, packetWriterId7);
        packetWriterMappings[packetWriterSlot4] = createMapping(ProtocolDirection.VERSION_4, packetWriterId4);
        // This is the last call in the constructor, so every registration has been made before a
        // new CallSiteStrings expression returns its object to the caller.
        registerClass(packetWriterType, packetWriterState, packetWriterMappings);
    }
}
