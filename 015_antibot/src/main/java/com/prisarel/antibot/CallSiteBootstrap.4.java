package com.prisarel.antibot;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This class builds per-revision packet ids once, in its constructor. A packet given a Supplier
 * goes to registerFactory, and a packet given only its Class goes to registerCheck. Each packet
 * gets an array indexed by slot, with one PacketRegistration for each protocol revision in which
 * the packet exists.
 */
public class CallSiteBootstrap {
    /**
     * Naming rule for these static ints: a Count field sets the length of one packet's
     * registration array. A Slot field and an Id field with the same numeric suffix are used
     * together with the REVISION_ constant of that number. Renaming one field of a pair without
     * the other would store an id under the wrong revision's slot.
     */
    private static int encoderVId42;
    private static int encoderSSlot11;
    private static int encoderUId15;
    private static int encoderLId9;
    private static int encoderSSlot32;
    private static int encoderQSlot9;
    private static int encoderOId11;
    private static int encoderZSlot6;
    private static int encoderXSlot24;
    private static int encoderTId15;
    private static int encoderYCount;
    private static int encoderJFactoryId11;
    private static int encoder3Count;
    private static int encoderYSlot6;
    private static int encoderNSlot27;
    private static int encoderUId37;
    private static int encoderQId11;
    private static int encoderJFactorySlot51;
    private static int encoderTSlot24;
    private static int encoderAdId32;
    private static int encoderTId17;
    private static int encoderQSlot13;
    private static int stringDecoderISlot15;
    private static int encoderLId20;
    private static int encoderTSlot9;
    private static String[] stringPool;
    private static int encoderKId24;
    private static int encoderXId42;
    private static int encoderAdId6;
    private static int encoderAbSlot19;
    private static int delegateSlot15;
    private static int encoderMCount;
    private static int encoderAbId19;
    private static int encoderNSlot20;
    private static int encoderUId51;
    private static int encoderYSlot29;
    private static int encoderWSlot14;
    private static int encoderRSlot24;
    private static int encoderYSlot11;
    private static int encoder4Slot42;
    private static int encoderAdSlot51;
    private static int encoderJFactoryId14;
    private static int encoderXSlot40;
    private static int encoderJId51;
    private static int encoderAdSlot29;
    private static int encoderQId18;
    private static int encoderYId24;
    private static int encoderNSlot40;
    private static int encoderAdSlot9;
    private static int encoderNId24;
    private static int encoderVId29;
    private static int encoderQId17;
    private static int encoderUSlot29;
    private static int encoderQSlot19;
    private static int encoderJFactorySlot20;
    private static int encoderJSlot24;
    private static int encoder4Slot20;
    private static int encoderUId42;
    private static int encoderWId17;
    private static int encoderJFactorySlot42;
    private static int encoderMId24;
    private static int stringDecoderIId11;
    private static int encoder4Slot50;
    private static int encoderYId43;
    private static int encoderZSlot13;
    private static int encoderAdSlot6;
    private static int stringDecoderISlot17;
    private static int encoderQSlot6;
    private static int encoder4Id37;
    private static int encoderQId40;
    private static int encoderMId50;
    private static int codecAId51;
    private static int encoderYSlot50;
    private static int encoderMSlot37;
    private static int offsetCodecCount;
    private static int encoderXCount;
    private static int encoderMId19;
    private static int stringDecoderISlot14;
    private static int encoderSId9;
    private static int encoderQId29;
    private static int encoderVId32;
    private static int encoderZSlot22;
    private static int encoderRId15;
    private static int encoderLSlot17;
    private static int encoderAbId13;
    private static int encoderNSlot9;
    private static int encoderMSlot19;
    private static int encoderWSlot6;
    private static int encoderXSlot32;
    private static int encoderLSlot50;
    private static int encoderJId50;
    private static int encoder4Id51;
    private static int encoderZId24;
    private static int encoderNSlot29;
    private static int encoderXSlot51;
    private static int encoderMId27;
    private static int encoderKSlot24;
    private static int encoderYId11;
    private static int encoderLId40;
    private static int encoderAbSlot13;
    private static int encoderMId40;
    private static int encoderTSlot51;
    private static int encoderZSlot11;
    private static int encoderJFactoryId43;
    private static int encoderXSlot17;
    private static int encoderUSlot11;
    private static int encoderRSlot27;
    private static int encoderJFactoryId37;
    private static int encryptedStringPacketSlot13;
    private static int encoderZId9;
    private static int encoderZId13;
    private static int encoderLSlot51;
    private static int encoderAdId18;
    private static int encoderUId17;
    private static int encoderXId40;
    private static int encoderQSlot51;
    private static int encoderJSlot19;
    private static int encoderQSlot15;
    private static int encoderJFactoryId20;
    private static int encoderAaId22;
    private static int encoderYSlot43;
    private static int encoderXId19;
    private static int encoderJFactorySlot18;
    private static int encoderTCount;
    private static int encoder4Count;
    private static int encoderRSlot40;
    private static int encoderMId18;
    private static int encoderKId18;
    private static int encoderYSlot18;
    private static int encoderRId24;
    private static int stringDecoderISlot37;
    private static int encoderJId9;
    private static int encoderXId32;
    private static int encoderMSlot13;
    private static int encoderUId11;
    private static int encoderMSlot17;
    private static int encoderYSlot14;
    private static int encoderOId9;
    private static int encoderAbSlot18;
    private static int encoderTSlot32;
    private static int encoder4Slot19;
    private static int encoderJId18;
    private static int encoderAdId50;
    private static int encoderJFactoryId51;
    private static int encoderYId29;
    private static int encoderXSlot43;
    private static int encoderRSlot11;
    private static int encoderUId29;
    private static int encoderAbId14;
    private static int encoderWId9;
    private static int encoderSSlot24;
    private static int encoderYId13;
    private static int offsetCodecSlot51;
    private static int encoderAbId9;
    private static int encoderAaId9;
    private static int encoderAdId20;
    private static int encoderWSlot11;
    private static int encoderZId11;
    private static int encoderAaSlot11;
    private static int encoderJFactoryId13;
    private static int encoderTId42;
    private static int encoderNSlot51;
    private static int encoderRId29;
    private static int encoderJFactorySlot17;
    private static int encoderAbSlot11;
    private static int encoderOSlot9;
    private static int encoderMSlot27;
    private static int encoderSId32;
    private static int encoderNSlot50;
    private static int encoderAcId6;
    private static int encoderRSlot20;
    private static int encoderAbId6;
    private static int encoderNSlot6;
    private static int encoderJSlot6;
    private static int encoderDId15;
    private static int encoderRSlot50;
    private static int encoderRSlot17;
    private static int encoder3Slot15;
    private static int encoderAbSlot15;
    private static int encoderMId15;
    private static int encoderUSlot27;
    private static int encoderQId13;
    private static int encryptedStringPacketCount;
    private static int encoderNId17;
    private static int encoderSId19;
    private static int encoderJFactoryId42;
    private static int encoderAaSlot18;
    private static int encoderAaId17;
    private static int stringDecoderIId24;
    private static int encoderQId37;
    private static int encoderUSlot40;
    private static int encoderDFactorySlot13;
    private static int encoderWSlot13;
    private static int encoderUSlot17;
    private static int encoderAdId9;
    private static int encoderXSlot19;
    private static int encoderJSlot32;
    private static int encoderJSlot27;
    private static int encoderUId13;
    private static int encoderJFactoryId50;
    private static int encoderJFactorySlot13;
    private static int encoderJSlot37;
    private static int encoderWId11;
    private static int encoderQCount;
    private static int encoderAcSlot9;
    private static int encoderUSlot9;
    private static int encoderOSlot13;
    private static int encoderKSlot20;
    private static int encoderSSlot51;
    private static int encoder4Id19;
    private static int encoderNSlot13;
    private static int encoderXSlot15;
    private static int encoderRId18;
    private static int encoderSId6;
    private static int encoderJSlot51;
    private static int encoderAdSlot15;
    private static int encoderNId13;
    private static int encoderAbSlot22;
    private static int encoderJId15;
    private static int encryptedStringPacketId15;
    private static int encoderSId50;
    private static int encoderNId50;
    private static int encoderXId24;
    private static int encoderXId18;
    private static int encoderLSlot9;
    private static int stringDecoderIId50;
    private static int encoderAbSlot9;
    private static int encoder4Id42;
    private static int encoderJFactorySlot14;
    private static int encoderMSlot32;
    private static int encoderAbId11;
    private static int encoderAaId19;
    private static int encoderXId14;
    /**
     * Each element of this array is a map keyed by the packet's Class. Map keys are unique, so
     * within one element a class can hold only one Integer.
     */
    private final Map<Class<? extends PacketWritable>, Integer>[] checkIds;
    private static int encoderYSlot19;
    private static int encoderAbId15;
    private static int encoderJFactorySlot37;
    private static int encoderAdId17;
    private static int stringDecoderIId17;
    private static int encoder4Slot43;
    private static int encoderXSlot37;
    private static int encoderMId9;
    private static int encoderKSlot17;

    // Registers each packet with one entry per protocol revision: the entry's slot in the array and its id.
    public CallSiteBootstrap() {
        // All five map-array fields are assigned before the first register call below. That way
        // registerFactory and registerCheck run while these final fields are already set, not
        // while they are still null. Every one of them is built from the same HashMap::new
        // supplier.
        this.checkIds = createMapArray(HashMap::new);
        this.checkIdsSecond = createMapArray(HashMap::new);
        this.bidirectionalIds = createMapArray(HashMap::new);
        this.factories = createMapArray(HashMap::new);
        this.factoriesSecond = createMapArray(HashMap::new);
        // Supplier and Class are used as raw types in this constructor, so no generic check ties
        // what a supplier makes to the packet it is registered for. Factory packets pass a
        // constructor reference. Check packets further down pass only the Class object.
        Supplier factorySupplierA = PacketDelegate::new;
        PacketType packetTypeA = PacketType.STAGE_2;
        // The array length comes from delegateCount, and every slot value written into it must be
        // below that length, or the store throws ArrayIndexOutOfBoundsException. Slots that are
        // not written stay null, which means no registration at that position.
        PacketRegistration[] registrationsA = new PacketRegistration[delegateCount];
        // createEntry pairs a revision constant with an id. The slot index and the revision are
        // linked only by the shared suffix of the field names, and nothing else keeps them
        // aligned. This packet has an entry for REVISION_15 only.
        registrationsA[delegateSlot15] = createEntry(PacketContext2.REVISION_15, delegateId15);
        registerFactory(factorySupplierA, packetTypeA, registrationsA);
        // PacketCodecA and OffsetCodec, in the next block, each have a single entry, for
        // REVISION_51. Both go through registerCheck rather than registerFactory.
        Class classB = PacketCodecA.class;
        PacketType packetTypeB = PacketType.STAGE_2;
        PacketRegistration[] registrationsB = new PacketRegistration[codecACount];
        registrationsB[codecASlot51] = createEntry(PacketContext2.REVISION_51, codecAId51);
        // The array is passed exactly as built, including any slots left null.
        registerCheck(classB, packetTypeB, registrationsB);
        Class classC = OffsetCodec.class;
        PacketType packetTypeC = PacketType.STAGE_2;
        PacketRegistration[] registrationsC = new PacketRegistration[offsetCodecCount];
        registrationsC[offsetCodecSlot51] = createEntry(PacketContext2.REVISION_51, offsetCodecId51);
        registerCheck(classC, packetTypeC, registrationsC);
        // PacketEncoderD is registered twice in STAGE_3. Here it is a factory using the
        // encoderDFactory fields. At classF it is a check using the separate encoderD fields. The
        // two sets of slots and ids are independent, so changing one leaves the other as it was.
        Supplier factorySupplierD = PacketEncoderD::new;
        PacketType packetTypeD = PacketType.STAGE_3;
        PacketRegistration[] registrationsD = new PacketRegistration[encoderDFactoryCount];
        registrationsD[encoderDFactorySlot15] = createEntry(PacketContext2.REVISION_15, encoderDFactoryId15);
        registrationsD[encoderDFactorySlot13] = createEntry(PacketContext2.REVISION_13, encoderDFactoryId13);
        registerFactory(factorySupplierD, packetTypeD, registrationsD);
        // EncryptedStringPacket, PacketEncoderD and PacketEncoder3 make up the STAGE_3 check
        // group. Each of them covers exactly REVISION_15 and REVISION_13.
        Class classE = EncryptedStringPacket.class;
        PacketType packetTypeE = PacketType.STAGE_3;
        PacketRegistration[] registrationsE = new PacketRegistration[encryptedStringPacketCount];
        registrationsE[encryptedStringPacketSlot15] = createEntry(PacketContext2.REVISION_15, encryptedStringPacketId15);
        registrationsE[encryptedStringPacketSlot13] = createEntry(PacketContext2.REVISION_13, encryptedStringPacketId13);
        registerCheck(classE, packetTypeE, registrationsE);
        Class classF = PacketEncoderD.class;
        PacketType packetTypeF = PacketType.STAGE_3;
        PacketRegistration[] registrationsF = new PacketRegistration[encoderDCount];
        registrationsF[encoderDSlot15] = createEntry(PacketContext2.REVISION_15, encoderDId15);
        registrationsF[encoderDSlot13] = createEntry(PacketContext2.REVISION_13, encoderDId13);
        registerCheck(classF, packetTypeF, registrationsF);
        Class classG = PacketEncoder3.class;
        PacketType packetTypeG = PacketType.STAGE_3;
        PacketRegistration[] registrationsG = new PacketRegistration[encoder3Count];
        registrationsG[encoder3Slot15] = createEntry(PacketContext2.REVISION_15, encoder3Id15);
        registrationsG[encoder3Slot13] = createEntry(PacketContext2.REVISION_13, encoder3Id13);
        registerCheck(classG, packetTypeG, registrationsG);
        // Every block from here on is STAGE_4. Entries are written from the highest revision
        // number to the lowest. The order has no effect while each write goes to its own slot. If
        // two slot fields share a value, the later line overwrites the earlier one.
        Supplier factorySupplierH = PacketEncoder4::new;
        PacketType packetTypeH = PacketType.STAGE_4;
        // Ten revisions are written here: 51, 50, 43, 42, 37, 20, 19, 13, 11 and 8. So
        // encoder4Count must be larger than the biggest of the ten slot values. With ten distinct
        // slots, that means a length of at least 10.
        PacketRegistration[] registrationsH = new PacketRegistration[encoder4Count];
        registrationsH[encoder4Slot51] = createEntry(PacketContext2.REVISION_51, encoder4Id51);
        registrationsH[encoder4Slot50] = createEntry(PacketContext2.REVISION_50, encoder4Id50);
        registrationsH[encoder4Slot43] = createEntry(PacketContext2.REVISION_43, encoder4Id43);
        registrationsH[encoder4Slot42] = createEntry(PacketContext2.REVISION_42, encoder4Id42);
        registrationsH[encoder4Slot37] = createEntry(PacketContext2.REVISION_37, encoder4Id37);
        registrationsH[encoder4Slot20] = createEntry(PacketContext2.REVISION_20, encoder4Id20);
        registrationsH[encoder4Slot19] = createEntry(PacketContext2.REVISION_19, encoder4Id19);
        registrationsH[encoder4Slot13] = createEntry(PacketContext2.REVISION_13, encoder4Id13);
        registrationsH[encoder4Slot11] = createEntry(PacketContext2.REVISION_11, encoder4Id11);
        registrationsH[encoder4Slot8] = createEntry(PacketContext2.REVISION_8, encoder4Id8);
        registerFactory(factorySupplierH, packetTypeH, registrationsH);
        // PacketStringDecoderI and the PacketEncoderJ factory below each have seventeen entries,
        // but the sets are not the same. This one has REVISION_10 and no REVISION_42, and the
        // PacketEncoderJ factory is the reverse. Adding a revision to one does not add it to the
        // other.
        Supplier factorySupplierI = PacketStringDecoderI::new;
        PacketType packetTypeI = PacketType.STAGE_4;
        PacketRegistration[] registrationsI = new PacketRegistration[stringDecoderICount];
        registrationsI[stringDecoderISlot51] = createEntry(PacketContext2.REVISION_51, stringDecoderIId51);
        registrationsI[stringDecoderISlot50] = createEntry(PacketContext2.REVISION_50, stringDecoderIId50);
        registrationsI[stringDecoderISlot43] = createEntry(PacketContext2.REVISION_43, stringDecoderIId43);
        registrationsI[stringDecoderISlot40] = createEntry(PacketContext2.REVISION_40, stringDecoderIId40);
        registrationsI[stringDecoderISlot37] = createEntry(PacketContext2.REVISION_37, stringDecoderIId37);
        registrationsI[stringDecoderISlot29] = createEntry(PacketContext2.REVISION_29, stringDecoderIId29);
        registrationsI[stringDecoderISlot24] = createEntry(PacketContext2.REVISION_24, stringDecoderIId24);
        registrationsI[stringDecoderISlot20] = createEntry(PacketContext2.REVISION_20, stringDecoderIId20);
        registrationsI[stringDecoderISlot19] = createEntry(PacketContext2.REVISION_19, stringDecoderIId19);
        registrationsI[stringDecoderISlot18] = createEntry(PacketContext2.REVISION_18, stringDecoderIId18);
        registrationsI[stringDecoderISlot17] = createEntry(PacketContext2.REVISION_17, stringDecoderIId17);
        registrationsI[stringDecoderISlot15] = createEntry(PacketContext2.REVISION_15, stringDecoderIId15);
        registrationsI[stringDecoderISlot14] = createEntry(PacketContext2.REVISION_14, stringDecoderIId14);
        registrationsI[stringDecoderISlot13] = createEntry(PacketContext2.REVISION_13, stringDecoderIId13);
        registrationsI[stringDecoderISlot11] = createEntry(PacketContext2.REVISION_11, stringDecoderIId11);
        registrationsI[stringDecoderISlot10] = createEntry(PacketContext2.REVISION_10, stringDecoderIId10);
        registrationsI[stringDecoderISlot8] = createEntry(PacketContext2.REVISION_8, stringDecoderIId8);
        registerFactory(factorySupplierI, packetTypeI, registrationsI);
        // PacketEncoderJ is registered twice in STAGE_4: here as a factory, and at classP as a
        // check using the encoderJ fields. Both sides have seventeen entries. Only the factory
        // side has REVISION_43, 42, 14 and 8. Only the check side has REVISION_32, 27, 9 and 6.
        Supplier factorySupplierJ = PacketEncoderJ::new;
        PacketType packetTypeJ = PacketType.STAGE_4;
        PacketRegistration[] registrationsJ = new PacketRegistration[encoderJFactoryCount];
        registrationsJ[encoderJFactorySlot51] = createEntry(PacketContext2.REVISION_51, encoderJFactoryId51);
        registrationsJ[encoderJFactorySlot50] = createEntry(PacketContext2.REVISION_50, encoderJFactoryId50);
        registrationsJ[encoderJFactorySlot43] = createEntry(PacketContext2.REVISION_43, encoderJFactoryId43);
        registrationsJ[encoderJFactorySlot42] = createEntry(PacketContext2.REVISION_42, encoderJFactoryId42);
        registrationsJ[encoderJFactorySlot40] = createEntry(PacketContext2.REVISION_40, encoderJFactoryId40);
        registrationsJ[encoderJFactorySlot37] = createEntry(PacketContext2.REVISION_37, encoderJFactoryId37);
        registrationsJ[encoderJFactorySlot29] = createEntry(PacketContext2.REVISION_29, encoderJFactoryId29);
        registrationsJ[encoderJFactorySlot24] = createEntry(PacketContext2.REVISION_24, encoderJFactoryId24);
        registrationsJ[encoderJFactorySlot20] = createEntry(PacketContext2.REVISION_20, encoderJFactoryId20);
        registrationsJ[encoderJFactorySlot19] = createEntry(PacketContext2.REVISION_19, encoderJFactoryId19);
        registrationsJ[encoderJFactorySlot18] = createEntry(PacketContext2.REVISION_18, encoderJFactoryId18);
        registrationsJ[encoderJFactorySlot17] = createEntry(PacketContext2.REVISION_17, encoderJFactoryId17);
        registrationsJ[encoderJFactorySlot15] = createEntry(PacketContext2.REVISION_15, encoderJFactoryId15);
        registrationsJ[encoderJFactorySlot14] = createEntry(PacketContext2.REVISION_14, encoderJFactoryId14);
        registrationsJ[encoderJFactorySlot13] = createEntry(PacketContext2.REVISION_13, encoderJFactoryId13);
        registrationsJ[encoderJFactorySlot11] = createEntry(PacketContext2.REVISION_11, encoderJFactoryId11);
        registrationsJ[encoderJFactorySlot8] = createEntry(PacketContext2.REVISION_8, encoderJFactoryId8);
        registerFactory(factorySupplierJ, packetTypeJ, registrationsJ);
        // PacketEncoderK covers only REVISION_24, 20, 18, 17, 15 and 9. It has no slot for any
        // revision above 24, and none for REVISION_19.
        Class classK = PacketEncoderK.class;
        PacketType packetTypeK = PacketType.STAGE_4;
        PacketRegistration[] registrationsK = new PacketRegistration[encoderKCount];
        registrationsK[encoderKSlot24] = createEntry(PacketContext2.REVISION_24, encoderKId24);
        registrationsK[encoderKSlot20] = createEntry(PacketContext2.REVISION_20, encoderKId20);
        registrationsK[encoderKSlot18] = createEntry(PacketContext2.REVISION_18, encoderKId18);
        registrationsK[encoderKSlot17] = createEntry(PacketContext2.REVISION_17, encoderKId17);
        registrationsK[encoderKSlot15] = createEntry(PacketContext2.REVISION_15, encoderKId15);
        registrationsK[encoderKSlot9] = createEntry(PacketContext2.REVISION_9, encoderKId9);
        registerCheck(classK, packetTypeK, registrationsK);
        // PacketEncoderL, M and N share the span from REVISION_51 down to REVISION_9. L has no
        // entry for REVISION_19 or REVISION_13, which M has. N has everything M has plus
        // REVISION_6.
        Class classL = PacketEncoderL.class;
        PacketType packetTypeL = PacketType.STAGE_4;
        PacketRegistration[] registrationsL = new PacketRegistration[encoderLCount];
        registrationsL[encoderLSlot51] = createEntry(PacketContext2.REVISION_51, encoderLId51);
        registrationsL[encoderLSlot50] = createEntry(PacketContext2.REVISION_50, encoderLId50);
        registrationsL[encoderLSlot40] = createEntry(PacketContext2.REVISION_40, encoderLId40);
        registrationsL[encoderLSlot37] = createEntry(PacketContext2.REVISION_37, encoderLId37);
        registrationsL[encoderLSlot32] = createEntry(PacketContext2.REVISION_32, encoderLId32);
        registrationsL[encoderLSlot29] = createEntry(PacketContext2.REVISION_29, encoderLId29);
        registrationsL[encoderLSlot27] = createEntry(PacketContext2.REVISION_27, encoderLId27);
        registrationsL[encoderLSlot24] = createEntry(PacketContext2.REVISION_24, encoderLId24);
        registrationsL[encoderLSlot20] = createEntry(PacketContext2.REVISION_20, encoderLId20);
        registrationsL[encoderLSlot18] = createEntry(PacketContext2.REVISION_18, encoderLId18);
        registrationsL[encoderLSlot17] = createEntry(PacketContext2.REVISION_17, encoderLId17);
        registrationsL[encoderLSlot15] = createEntry(PacketContext2.REVISION_15, encoderLId15);
        registrationsL[encoderLSlot9] = createEntry(PacketContext2.REVISION_9, encoderLId9);
        registerCheck(classL, packetTypeL, registrationsL);
        Class classM = PacketEncoderM.class;
        PacketType packetTypeM = PacketType.STAGE_4;
        PacketRegistration[] registrationsM = new PacketRegistration[encoderMCount];
        registrationsM[encoderMSlot51] = createEntry(PacketContext2.REVISION_51, encoderMId51);
        registrationsM[encoderMSlot50] = createEntry(PacketContext2.REVISION_50, encoderMId50);
        registrationsM[encoderMSlot40] = createEntry(PacketContext2.REVISION_40, encoderMId40);
        registrationsM[encoderMSlot37] = createEntry(PacketContext2.REVISION_37, encoderMId37);
        registrationsM[encoderMSlot32] = createEntry(PacketContext2.REVISION_32, encoderMId32);
        registrationsM[encoderMSlot29] = createEntry(PacketContext2.REVISION_29, encoderMId29);
        registrationsM[encoderMSlot27] = createEntry(PacketContext2.REVISION_27, encoderMId27);
        registrationsM[encoderMSlot24] = createEntry(PacketContext2.REVISION_24, encoderMId24);
        registrationsM[encoderMSlot20] = createEntry(PacketContext2.REVISION_20, encoderMId20);
        registrationsM[encoderMSlot19] = createEntry(PacketContext2.REVISION_19, encoderMId19);
        registrationsM[encoderMSlot18] = createEntry(PacketContext2.REVISION_18, encoderMId18);
        registrationsM[encoderMSlot17] = createEntry(PacketContext2.REVISION_17, encoderMId17);
        registrationsM[encoderMSlot15] = createEntry(PacketContext2.REVISION_15, encoderMId15);
        registrationsM[encoderMSlot13] = createEntry(PacketContext2.REVISION_13, encoderMId13);
        registrationsM[encoderMSlot9] = createEntry(PacketContext2.REVISION_9, encoderMId9);
        registerCheck(classM, packetTypeM, registrationsM);
        Class classN = PacketEncoderN.class;
        PacketType packetTypeN = PacketType.STAGE_4;
        PacketRegistration[] registrationsN = new PacketRegistration[encoderNCount];
        registrationsN[encoderNSlot51] = createEntry(PacketContext2.REVISION_51, encoderNId51);
        registrationsN[encoderNSlot50] = createEntry(PacketContext2.REVISION_50, encoderNId50);
        registrationsN[encoderNSlot40] = createEntry(PacketContext2.REVISION_40, encoderNId40);
        registrationsN[encoderNSlot37] = createEntry(PacketContext2.REVISION_37, encoderNId37);
        registrationsN[encoderNSlot32] = createEntry(PacketContext2.REVISION_32, encoderNId32);
        registrationsN[encoderNSlot29] = createEntry(PacketContext2.REVISION_29, encoderNId29);
        registrationsN[encoderNSlot27] = createEntry(PacketContext2.REVISION_27, encoderNId27);
        registrationsN[encoderNSlot24] = createEntry(PacketContext2.REVISION_24, encoderNId24);
        registrationsN[encoderNSlot20] = createEntry(PacketContext2.REVISION_20, encoderNId20);
        registrationsN[encoderNSlot19] = createEntry(PacketContext2.REVISION_19, encoderNId19);
        registrationsN[encoderNSlot18] = createEntry(PacketContext2.REVISION_18, encoderNId18);
        registrationsN[encoderNSlot17] = createEntry(PacketContext2.REVISION_17, encoderNId17);
        registrationsN[encoderNSlot15] = createEntry(PacketContext2.REVISION_15, encoderNId15);
        registrationsN[encoderNSlot13] = createEntry(PacketContext2.REVISION_13, encoderNId13);
        registrationsN[encoderNSlot9] = createEntry(PacketContext2.REVISION_9, encoderNId9);
        registrationsN[encoderNSlot6] = createEntry(PacketContext2.REVISION_6, encoderNId6);
        registerCheck(classN, packetTypeN, registrationsN);
        // PacketEncoderO covers only REVISION_14 and below: 14, 13, 11, 9 and 6.
        Class classO = PacketEncoderO.class;
        PacketType packetTypeO = PacketType.STAGE_4;
        PacketRegistration[] registrationsO = new PacketRegistration[encoderOCount];
        registrationsO[encoderOSlot14] = createEntry(PacketContext2.REVISION_14, encoderOId14);
        registrationsO[encoderOSlot13] = createEntry(PacketContext2.REVISION_13, encoderOId13);
        registrationsO[encoderOSlot11] = createEntry(PacketContext2.REVISION_11, encoderOId11);
        registrationsO[encoderOSlot9] = createEntry(PacketContext2.REVISION_9, encoderOId9);
        registrationsO[encoderOSlot6] = createEntry(PacketContext2.REVISION_6, encoderOId6);
        registerCheck(classO, packetTypeO, registrationsO);
        // This is the check side of PacketEncoderJ. Its seventeen revisions are the same set that
        // PacketEncoderQ uses in the next block.
        Class classP = PacketEncoderJ.class;
        PacketType packetTypeP = PacketType.STAGE_4;
        PacketRegistration[] registrationsP = new PacketRegistration[encoderJCount];
        registrationsP[encoderJSlot51] = createEntry(PacketContext2.REVISION_51, encoderJId51);
        registrationsP[encoderJSlot50] = createEntry(PacketContext2.REVISION_50, encoderJId50);
        registrationsP[encoderJSlot40] = createEntry(PacketContext2.REVISION_40, encoderJId40);
        registrationsP[encoderJSlot37] = createEntry(PacketContext2.REVISION_37, encoderJId37);
        registrationsP[encoderJSlot32] = createEntry(PacketContext2.REVISION_32, encoderJId32);
        registrationsP[encoderJSlot29] = createEntry(PacketContext2.REVISION_29, encoderJId29);
        registrationsP[encoderJSlot27] = createEntry(PacketContext2.REVISION_27, encoderJId27);
        registrationsP[encoderJSlot24] = createEntry(PacketContext2.REVISION_24, encoderJId24);
        registrationsP[encoderJSlot20] = createEntry(PacketContext2.REVISION_20, encoderJId20);
        registrationsP[encoderJSlot19] = createEntry(PacketContext2.REVISION_19, encoderJId19);
        registrationsP[encoderJSlot18] = createEntry(PacketContext2.REVISION_18, encoderJId18);
        registrationsP[encoderJSlot17] = createEntry(PacketContext2.REVISION_17, encoderJId17);
        registrationsP[encoderJSlot15] = createEntry(PacketContext2.REVISION_15, encoderJId15);
        registrationsP[encoderJSlot13] = createEntry(PacketContext2.REVISION_13, encoderJId13);
        registrationsP[encoderJSlot11] = createEntry(PacketContext2.REVISION_11, encoderJId11);
        registrationsP[encoderJSlot9] = createEntry(PacketContext2.REVISION_9, encoderJId9);
        registrationsP[encoderJSlot6] = createEntry(PacketContext2.REVISION_6, encoderJId6);
        registerCheck(classP, packetTypeP, registrationsP);
        // PacketEncoderQ covers the same seventeen revisions as the PacketEncoderJ check block
        // above, from REVISION_51 down to REVISION_6.
        Class classQ = PacketEncoderQ.class;
        PacketType packetTypeQ = PacketType.STAGE_4;
        PacketRegistration[] registrationsQ = new PacketRegistration[encoderQCount];
        registrationsQ[encoderQSlot51] = createEntry(PacketContext2.REVISION_51, encoderQId51);
        registrationsQ[encoderQSlot50] = createEntry(PacketContext2.REVISION_50, encoderQId50);
        registrationsQ[encoderQSlot40] = createEntry(PacketContext2.REVISION_40, encoderQId40);
        registrationsQ[encoderQSlot37] = createEntry(PacketContext2.REVISION_37, encoderQId37);
        registrationsQ[encoderQSlot32] = createEntry(PacketContext2.REVISION_32, encoderQId32);
        registrationsQ[encoderQSlot29] = createEntry(PacketContext2.REVISION_29, encoderQId29);
        registrationsQ[encoderQSlot27] = createEntry(PacketContext2.REVISION_27, encoderQId27);
        registrationsQ[encoderQSlot24] = createEntry(PacketContext2.REVISION_24, encoderQId24);
        registrationsQ[encoderQSlot20] = createEntry(PacketContext2.REVISION_20, encoderQId20);
        registrationsQ[encoderQSlot19] = createEntry(PacketContext2.REVISION_19, encoderQId19);
        registrationsQ[encoderQSlot18] = createEntry(PacketContext2.REVISION_18, encoderQId18);
        registrationsQ[encoderQSlot17] = createEntry(PacketContext2.REVISION_17, encoderQId17);
        registrationsQ[encoderQSlot15] = createEntry(PacketContext2.REVISION_15, encoderQId15);
        registrationsQ[encoderQSlot13] = createEntry(PacketContext2.REVISION_13, encoderQId13);
        registrationsQ[encoderQSlot11] = createEntry(PacketContext2.REVISION_11, encoderQId11);
        registrationsQ[encoderQSlot9] = createEntry(PacketContext2.REVISION_9, encoderQId9);
        registrationsQ[encoderQSlot6] = createEntry(PacketContext2.REVISION_6, encoderQId6);
        registerCheck(classQ, packetTypeQ, registrationsQ);
        // PacketEncoderR and PacketEncoderS, which follows it, cover identical sets of sixteen
        // revisions. Both lack the REVISION_37 entry that PacketEncoderQ has.
        Class classR = PacketEncoderR.class;
        PacketType packetTypeR = PacketType.STAGE_4;
        PacketRegistration[] registrationsR = new PacketRegistration[encoderRCount];
        registrationsR[encoderRSlot51] = createEntry(PacketContext2.REVISION_51, encoderRId51);
        registrationsR[encoderRSlot50] = createEntry(PacketContext2.REVISION_50, encoderRId50);
        registrationsR[encoderRSlot40] = createEntry(PacketContext2.REVISION_40, encoderRId40);
        registrationsR[encoderRSlot32] = createEntry(PacketContext2.REVISION_32, encoderRId32);
        registrationsR[encoderRSlot29] = createEntry(PacketContext2.REVISION_29, encoderRId29);
        registrationsR[encoderRSlot27] = createEntry(PacketContext2.REVISION_27, encoderRId27);
        registrationsR[encoderRSlot24] = createEntry(PacketContext2.REVISION_24, encoderRId24);
        registrationsR[encoderRSlot20] = createEntry(PacketContext2.REVISION_20, encoderRId20);
        registrationsR[encoderRSlot19] = createEntry(PacketContext2.REVISION_19, encoderRId19);
        registrationsR[encoderRSlot18] = createEntry(PacketContext2.REVISION_18, encoderRId18);
        registrationsR[encoderRSlot17] = createEntry(PacketContext2.REVISION_17, encoderRId17);
        registrationsR[encoderRSlot15] = createEntry(PacketContext2.REVISION_15, encoderRId15);
        registrationsR[encoderRSlot13] = createEntry(PacketContext2.REVISION_13, encoderRId13);
        registrationsR[encoderRSlot11] = createEntry(PacketContext2.REVISION_11, encoderRId11);
        registrationsR[encoderRSlot9] = createEntry(PacketContext2.REVISION_9, encoderRId9);
        registrationsR[encoderRSlot6] = createEntry(PacketContext2.REVISION_6, encoderRId6);
        registerCheck(classR, packetTypeR, registrationsR);
        Class classS = PacketEncoderS.class;
        PacketType packetTypeS = PacketType.STAGE_4;
        PacketRegistration[] registrationsS = new PacketRegistration[encoderSCount];
        registrationsS[encoderSSlot51] = createEntry(PacketContext2.REVISION_51, encoderSId51);
        registrationsS[encoderSSlot50] = createEntry(PacketContext2.REVISION_50, encoderSId50);
        registrationsS[encoderSSlot40] = createEntry(PacketContext2.REVISION_40, encoderSId40);
        registrationsS[encoderSSlot32] = createEntry(PacketContext2.REVISION_32, encoderSId32);
        registrationsS[encoderSSlot29] = createEntry(PacketContext2.REVISION_29, encoderSId29);
        registrationsS[encoderSSlot27] = createEntry(PacketContext2.REVISION_27, encoderSId27);
        registrationsS[encoderSSlot24] = createEntry(PacketContext2.REVISION_24, encoderSId24);
        registrationsS[encoderSSlot20] = createEntry(PacketContext2.REVISION_20, encoderSId20);
        registrationsS[encoderSSlot19] = createEntry(PacketContext2.REVISION_19, encoderSId19);
        registrationsS[encoderSSlot18] = createEntry(PacketContext2.REVISION_18, encoderSId18);
        registrationsS[encoderSSlot17] = createEntry(PacketContext2.REVISION_17, encoderSId17);
        registrationsS[encoderSSlot15] = createEntry(PacketContext2.REVISION_15, encoderSId15);
        registrationsS[encoderSSlot13] = createEntry(PacketContext2.REVISION_13, encoderSId13);
        registrationsS[encoderSSlot11] = createEntry(PacketContext2.REVISION_11, encoderSId11);
        registrationsS[encoderSSlot9] = createEntry(PacketContext2.REVISION_9, encoderSId9);
        registrationsS[encoderSSlot6] = createEntry(PacketContext2.REVISION_6, encoderSId6);
        registerCheck(classS, packetTypeS, registrationsS);
        // PacketEncoderT and PacketEncoderU, which follows it, cover identical sets of eighteen
        // revisions. These are PacketEncoderQ's set plus REVISION_42.
        Class classT = PacketEncoderT.class;
        PacketType packetTypeT = PacketType.STAGE_4;
        PacketRegistration[] registrationsT = new PacketRegistration[encoderTCount];
        registrationsT[encoderTSlot51] = createEntry(PacketContext2.REVISION_51, encoderTId51);
        registrationsT[encoderTSlot50] = createEntry(PacketContext2.REVISION_50, encoderTId50);
        registrationsT[encoderTSlot42] = createEntry(PacketContext2.REVISION_42, encoderTId42);
        registrationsT[encoderTSlot40] = createEntry(PacketContext2.REVISION_40, encoderTId40);
        registrationsT[encoderTSlot37] = createEntry(PacketContext2.REVISION_37, encoderTId37);
        registrationsT[encoderTSlot32] = createEntry(PacketContext2.REVISION_32, encoderTId32);
        registrationsT[encoderTSlot29] = createEntry(PacketContext2.REVISION_29, encoderTId29);
        registrationsT[encoderTSlot27] = createEntry(PacketContext2.REVISION_27, encoderTId27);
        registrationsT[encoderTSlot24] = createEntry(PacketContext2.REVISION_24, encoderTId24);
        registrationsT[encoderTSlot20] = createEntry(PacketContext2.REVISION_20, encoderTId20);
        registrationsT[encoderTSlot19] = createEntry(PacketContext2.REVISION_19, encoderTId19);
        registrationsT[encoderTSlot18] = createEntry(PacketContext2.REVISION_18, encoderTId18);
        registrationsT[encoderTSlot17] = createEntry(PacketContext2.REVISION_17, encoderTId17);
        registrationsT[encoderTSlot15] = createEntry(PacketContext2.REVISION_15, encoderTId15);
        registrationsT[encoderTSlot13] = createEntry(PacketContext2.REVISION_13, encoderTId13);
        registrationsT[encoderTSlot11] = createEntry(PacketContext2.REVISION_11, encoderTId11);
        registrationsT[encoderTSlot9] = createEntry(PacketContext2.REVISION_9, encoderTId9);
        registrationsT[encoderTSlot6] = createEntry(PacketContext2.REVISION_6, encoderTId6);
        registerCheck(classT, packetTypeT, registrationsT);
        Class classU = PacketEncoderU.class;
        PacketType packetTypeU = PacketType.STAGE_4;
        PacketRegistration[] registrationsU = new PacketRegistration[encoderUCount];
        registrationsU[encoderUSlot51] = createEntry(PacketContext2.REVISION_51, encoderUId51);
        registrationsU[encoderUSlot50] = createEntry(PacketContext2.REVISION_50, encoderUId50);
        registrationsU[encoderUSlot42] = createEntry(PacketContext2.REVISION_42, encoderUId42);
        registrationsU[encoderUSlot40] = createEntry(PacketContext2.REVISION_40, encoderUId40);
        registrationsU[encoderUSlot37] = createEntry(PacketContext2.REVISION_37, encoderUId37);
        registrationsU[encoderUSlot32] = createEntry(PacketContext2.REVISION_32, encoderUId32);
        registrationsU[encoderUSlot29] = createEntry(PacketContext2.REVISION_29, encoderUId29);
        registrationsU[encoderUSlot27] = createEntry(PacketContext2.REVISION_27, encoderUId27);
        registrationsU[encoderUSlot24] = createEntry(PacketContext2.REVISION_24, encoderUId24);
        registrationsU[encoderUSlot20] = createEntry(PacketContext2.REVISION_20, encoderUId20);
        registrationsU[encoderUSlot19] = createEntry(PacketContext2.REVISION_19, encoderUId19);
        registrationsU[encoderUSlot18] = createEntry(PacketContext2.REVISION_18, encoderUId18);
        registrationsU[encoderUSlot17] = createEntry(PacketContext2.REVISION_17, encoderUId17);
        registrationsU[encoderUSlot15] = createEntry(PacketContext2.REVISION_15, encoderUId15);
        registrationsU[encoderUSlot13] = createEntry(PacketContext2.REVISION_13, encoderUId13);
        registrationsU[encoderUSlot11] = createEntry(PacketContext2.REVISION_11, encoderUId11);
        registrationsU[encoderUSlot9] = createEntry(PacketContext2.REVISION_9, encoderUId9);
        registrationsU[encoderUSlot6] = createEntry(PacketContext2.REVISION_6, encoderUId6);
        registerCheck(classU, packetTypeU, registrationsU);
        // PacketEncoderV covers REVISION_51, 43, 42, 40, 37, 32 and 29 only. It has no REVISION_50
        // entry and nothing below REVISION_29.
        Class classV = PacketEncoderV.class;
        PacketType packetTypeV = PacketType.STAGE_4;
        PacketRegistration[] registrationsV = new PacketRegistration[encoderVCount];
        registrationsV[encoderVSlot51] = createEntry(PacketContext2.REVISION_51, encoderVId51);
        registrationsV[encoderVSlot43] = createEntry(PacketContext2.REVISION_43, encoderVId43);
        registrationsV[encoderVSlot42] = createEntry(PacketContext2.REVISION_42, encoderVId42);
        registrationsV[encoderVSlot40] = createEntry(PacketContext2.REVISION_40, encoderVId40);
        registrationsV[encoderVSlot37] = createEntry(PacketContext2.REVISION_37, encoderVId37);
        registrationsV[encoderVSlot32] = createEntry(PacketContext2.REVISION_32, encoderVId32);
        registrationsV[encoderVSlot29] = createEntry(PacketContext2.REVISION_29, encoderVId29);
        registerCheck(classV, packetTypeV, registrationsV);
        // PacketEncoderW covers REVISION_18 and below only: 18, 17, 15, 14, 13, 11, 9 and 6.
        Class classW = PacketEncoderW.class;
        PacketType packetTypeW = PacketType.STAGE_4;
        PacketRegistration[] registrationsW = new PacketRegistration[encoderWCount];
        registrationsW[encoderWSlot18] = createEntry(PacketContext2.REVISION_18, encoderWId18);
        registrationsW[encoderWSlot17] = createEntry(PacketContext2.REVISION_17, encoderWId17);
        registrationsW[encoderWSlot15] = createEntry(PacketContext2.REVISION_15, encoderWId15);
        registrationsW[encoderWSlot14] = createEntry(PacketContext2.REVISION_14, encoderWId14);
        registrationsW[encoderWSlot13] = createEntry(PacketContext2.REVISION_13, encoderWId13);
        registrationsW[encoderWSlot11] = createEntry(PacketContext2.REVISION_11, encoderWId11);
        registrationsW[encoderWSlot9] = createEntry(PacketContext2.REVISION_9, encoderWId9);
        registrationsW[encoderWSlot6] = createEntry(PacketContext2.REVISION_6, encoderWId6);
        registerCheck(classW, packetTypeW, registrationsW);
        // PacketEncoderX has seventeen entries, with no REVISION_29, 27 or 20 among them.
        Class classX = PacketEncoderX.class;
        PacketType packetTypeX = PacketType.STAGE_4;
        PacketRegistration[] registrationsX = new PacketRegistration[encoderXCount];
        registrationsX[encoderXSlot51] = createEntry(PacketContext2.REVISION_51, encoderXId51);
        registrationsX[encoderXSlot50] = createEntry(PacketContext2.REVISION_50, encoderXId50);
        registrationsX[encoderXSlot43] = createEntry(PacketContext2.REVISION_43, encoderXId43);
        registrationsX[encoderXSlot42] = createEntry(PacketContext2.REVISION_42, encoderXId42);
        registrationsX[encoderXSlot40] = createEntry(PacketContext2.REVISION_40, encoderXId40);
        registrationsX[encoderXSlot37] = createEntry(PacketContext2.REVISION_37, encoderXId37);
        registrationsX[encoderXSlot32] = createEntry(PacketContext2.REVISION_32, encoderXId32);
        registrationsX[encoderXSlot24] = createEntry(PacketContext2.REVISION_24, encoderXId24);
        registrationsX[encoderXSlot19] = createEntry(PacketContext2.REVISION_19, encoderXId19);
        registrationsX[encoderXSlot18] = createEntry(PacketContext2.REVISION_18, encoderXId18);
        registrationsX[encoderXSlot17] = createEntry(PacketContext2.REVISION_17, encoderXId17);
        registrationsX[encoderXSlot15] = createEntry(PacketContext2.REVISION_15, encoderXId15);
        registrationsX[encoderXSlot14] = createEntry(PacketContext2.REVISION_14, encoderXId14);
        registrationsX[encoderXSlot13] = createEntry(PacketContext2.REVISION_13, encoderXId13);
        registrationsX[encoderXSlot11] = createEntry(PacketContext2.REVISION_11, encoderXId11);
        registrationsX[encoderXSlot9] = createEntry(PacketContext2.REVISION_9, encoderXId9);
        registrationsX[encoderXSlot6] = createEntry(PacketContext2.REVISION_6, encoderXId6);
        registerCheck(classX, packetTypeX, registrationsX);
        // PacketEncoderY has the largest set in this constructor, nineteen revisions. It includes
        // REVISION_22, which elsewhere appears only in PacketEncoderZ, Aa and Ab, and it has no
        // REVISION_27 or REVISION_20.
        Class classY = PacketEncoderY.class;
        PacketType packetTypeY = PacketType.STAGE_4;
        PacketRegistration[] registrationsY = new PacketRegistration[encoderYCount];
        registrationsY[encoderYSlot51] = createEntry(PacketContext2.REVISION_51, encoderYId51);
        registrationsY[encoderYSlot50] = createEntry(PacketContext2.REVISION_50, encoderYId50);
        registrationsY[encoderYSlot43] = createEntry(PacketContext2.REVISION_43, encoderYId43);
        registrationsY[encoderYSlot42] = createEntry(PacketContext2.REVISION_42, encoderYId42);
        registrationsY[encoderYSlot40] = createEntry(PacketContext2.REVISION_40, encoderYId40);
        registrationsY[encoderYSlot37] = createEntry(PacketContext2.REVISION_37, encoderYId37);
        registrationsY[encoderYSlot32] = createEntry(PacketContext2.REVISION_32, encoderYId32);
        registrationsY[encoderYSlot29] = createEntry(PacketContext2.REVISION_29, encoderYId29);
        registrationsY[encoderYSlot24] = createEntry(PacketContext2.REVISION_24, encoderYId24);
        registrationsY[encoderYSlot22] = createEntry(PacketContext2.REVISION_22, encoderYId22);
        registrationsY[encoderYSlot19] = createEntry(PacketContext2.REVISION_19, encoderYId19);
        registrationsY[encoderYSlot18] = createEntry(PacketContext2.REVISION_18, encoderYId18);
        registrationsY[encoderYSlot17] = createEntry(PacketContext2.REVISION_17, encoderYId17);
        registrationsY[encoderYSlot15] = createEntry(PacketContext2.REVISION_15, encoderYId15);
        registrationsY[encoderYSlot14] = createEntry(PacketContext2.REVISION_14, encoderYId14);
        registrationsY[encoderYSlot13] = createEntry(PacketContext2.REVISION_13, encoderYId13);
        registrationsY[encoderYSlot11] = createEntry(PacketContext2.REVISION_11, encoderYId11);
        registrationsY[encoderYSlot9] = createEntry(PacketContext2.REVISION_9, encoderYId9);
        registrationsY[encoderYSlot6] = createEntry(PacketContext2.REVISION_6, encoderYId6);
        registerCheck(classY, packetTypeY, registrationsY);
        // PacketEncoderZ, Aa and Ab cover identical sets of eleven revisions: REVISION_24 down to
        // REVISION_6, including REVISION_22. None of them has a slot above REVISION_24.
        Class classZ = PacketEncoderZ.class;
        PacketType packetTypeZ = PacketType.STAGE_4;
        PacketRegistration[] registrationsZ = new PacketRegistration[encoderZCount];
        registrationsZ[encoderZSlot24] = createEntry(PacketContext2.REVISION_24, encoderZId24);
        registrationsZ[encoderZSlot22] = createEntry(PacketContext2.REVISION_22, encoderZId22);
        registrationsZ[encoderZSlot19] = createEntry(PacketContext2.REVISION_19, encoderZId19);
        registrationsZ[encoderZSlot18] = createEntry(PacketContext2.REVISION_18, encoderZId18);
        registrationsZ[encoderZSlot17] = createEntry(PacketContext2.REVISION_17, encoderZId17);
        registrationsZ[encoderZSlot15] = createEntry(PacketContext2.REVISION_15, encoderZId15);
        registrationsZ[encoderZSlot14] = createEntry(PacketContext2.REVISION_14, encoderZId14);
        registrationsZ[encoderZSlot13] = createEntry(PacketContext2.REVISION_13, encoderZId13);
        registrationsZ[encoderZSlot11] = createEntry(PacketContext2.REVISION_11, encoderZId11);
        registrationsZ[encoderZSlot9] = createEntry(PacketContext2.REVISION_9, encoderZId9);
        registrationsZ[encoderZSlot6] = createEntry(PacketContext2.REVISION_6, encoderZId6);
        registerCheck(classZ, packetTypeZ, registrationsZ);
        Class classAa = PacketEncoderAa.class;
        PacketType packetTypeAa = PacketType.STAGE_4;
        PacketRegistration[] registrationsAa = new PacketRegistration[encoderAaCount];
        registrationsAa[encoderAaSlot24] = createEntry(PacketContext2.REVISION_24, encoderAaId24);
        registrationsAa[encoderAaSlot22] = createEntry(PacketContext2.REVISION_22, encoderAaId22);
        registrationsAa[encoderAaSlot19] = createEntry(PacketContext2.REVISION_19, encoderAaId19);
        registrationsAa[encoderAaSlot18] = createEntry(PacketContext2.REVISION_18, encoderAaId18);
        registrationsAa[encoderAaSlot17] = createEntry(PacketContext2.REVISION_17, encoderAaId17);
        registrationsAa[encoderAaSlot15] = createEntry(PacketContext2.REVISION_15, encoderAaId15);
        registrationsAa[encoderAaSlot14] = createEntry(PacketContext2.REVISION_14, encoderAaId14);
        registrationsAa[encoderAaSlot13] = createEntry(PacketContext2.REVISION_13, encoderAaId13);
        registrationsAa[encoderAaSlot11] = createEntry(PacketContext2.REVISION_11, encoderAaId11);
        registrationsAa[encoderAaSlot9] = createEntry(PacketContext2.REVISION_9, encoderAaId9);
        registrationsAa[encoderAaSlot6] = createEntry(PacketContext2.REVISION_6, encoderAaId6);
        registerCheck(classAa, packetTypeAa, registrationsAa);
        Class classAb = PacketEncoderAb.class;
        PacketType packetTypeAb = PacketType.STAGE_4;
        PacketRegistration[] registrationsAb = new PacketRegistration[encoderAbCount];
        registrationsAb[encoderAbSlot24] = createEntry(PacketContext2.REVISION_24, encoderAbId24);
        registrationsAb[encoderAbSlot22] = createEntry(PacketContext2.REVISION_22, encoderAbId22);
        registrationsAb[encoderAbSlot19] = createEntry(PacketContext2.REVISION_19, encoderAbId19);
        registrationsAb[encoderAbSlot18] = createEntry(PacketContext2.REVISION_18, encoderAbId18);
        registrationsAb[encoderAbSlot17] = createEntry(PacketContext2.REVISION_17, encoderAbId17);
        registrationsAb[encoderAbSlot15] = createEntry(PacketContext2.REVISION_15, encoderAbId15);
        registrationsAb[encoderAbSlot14] = createEntry(PacketContext2.REVISION_14, encoderAbId14);
        registrationsAb[encoderAbSlot13] = createEntry(PacketContext2.REVISION_13, encoderAbId13);
        registrationsAb[encoderAbSlot11] = createEntry(PacketContext2.REVISION_11, encoderAbId11);
        registrationsAb[encoderAbSlot9] = createEntry(PacketContext2.REVISION_9, encoderAbId9);
        registrationsAb[encoderAbSlot6] = createEntry(PacketContext2.REVISION_6, encoderAbId6);
        registerCheck(classAb, packetTypeAb, registrationsAb);
        // PacketEncoderAc covers only REVISION_15, 14, 13, 11, 9 and 6.
        Class classAc = PacketEncoderAc.class;
        PacketType packetTypeAc = PacketType.STAGE_4;
        PacketRegistration[] registrationsAc = new PacketRegistration[encoderAcCount];
        registrationsAc[encoderAcSlot15] = createEntry(PacketContext2.REVISION_15, encoderAcId15);
        registrationsAc[encoderAcSlot14] = createEntry(PacketContext2.REVISION_14, encoderAcId14);
        registrationsAc[encoderAcSlot13] = createEntry(PacketContext2.REVISION_13, encoderAcId13);
        registrationsAc[encoderAcSlot11] = createEntry(PacketContext2.REVISION_11, encoderAcId11);
        registrationsAc[encoderAcSlot9] = createEntry(PacketContext2.REVISION_9, encoderAcId9);
        registrationsAc[encoderAcSlot6] = createEntry(PacketContext2.REVISION_6, encoderAcId6);
        registerCheck(classAc, packetTypeAc, registrationsAc);
        // PacketEncoderAd has sixteen entries, from REVISION_51 down to REVISION_6. It has no
        // REVISION_37 or REVISION_27 among them.
        Class classAd = PacketEncoderAd.class;
        PacketType packetTypeAd = PacketType.STAGE_4;
        PacketRegistration[] registrationsAd = new PacketRegistration[encoderAdCount];
        registrationsAd[encoderAdSlot51] = createEntry(PacketContext2.REVISION_51, encoderAdId51);
        registrationsAd[encoderAdSlot50] = createEntry(PacketContext2.REVISION_50, encoderAdId50);
        registrationsAd[encoderAdSlot40] = createEntry(PacketContext2.REVISION_40, encoderAdId40);
        registrationsAd[encoderAdSlot32] = createEntry(PacketContext2.REVISION_32, encoderAdId32);
        registrationsAd[encoderAdSlot29] = createEntry(PacketContext2.REVISION_29, encoderAdId29);
        registrationsAd[encoderAdSlot24] = createEntry(PacketContext2.REVISION_24, encoderAdId24);
        registrationsAd[encoderAdSlot20] = createEntry(PacketContext2.REVISION_20, encoderAdId20);
        registrationsAd[encoderAdSlot19] = createEntry(PacketContext2.REVISION_19, encoderAdId19);
        registrationsAd[encoderAdSlot18] = createEntry(PacketContext2.REVISION_18, encoderAdId18);
        registrationsAd[encoderAdSlot17] = createEntry(PacketContext2.REVISION_17, encoderAdId17);
        registrationsAd[encoderAdSlot15] = createEntry(PacketContext2.REVISION_15, encoderAdId15);
        registrationsAd[encoderAdSlot14] = createEntry(PacketContext2.REVISION_14, encoderAdId14);
        registrationsAd[encoderAdSlot13] = createEntry(PacketContext2.REVISION_13, encoderAdId13);
        registrationsAd[encoderAdSlot11] = createEntry(PacketContext2.REVISION_11, encoderAdId11);
        registrationsAd[encoderAdSlot9] = createEntry(PacketContext2.REVISION_9, encoderAdId9);
        registrationsAd[encoderAdSlot6] = createEntry(PacketContext2.REVISION_6, encoderAdId6);
        registerCheck(classAd, packetTypeAd, registrationsAd);
    }
}
