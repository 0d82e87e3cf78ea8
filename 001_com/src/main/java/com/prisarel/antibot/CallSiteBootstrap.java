package com.prisarel.antibot;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class CallSiteBootstrap {
    /**
     * The static ints here play three roles in the constructor. A *_MAPPINGS value is the length
     * of one packet's mapping array. A *_SLOT_n value is the index one entry is written to. A
     * *_ID_n value is the packet id handed to mapping together with a protocol version. Every SLOT
     * has to be below its packet's MAPPINGS, or the write throws ArrayIndexOutOfBoundsException.
     * The SLOTs of one packet have to differ, or a later entry overwrites an earlier one and an
     * unwritten slot stays null. A MAPPINGS value of 0 gives an empty array, and the first slot
     * write for that packet then throws.
     */
    private static int PLAY_OUT_3_ID_1;
    /**
     * One map per table index, keyed by an Integer packet id and yielding the Supplier given at
     * registration. It is final and assigned once in the constructor through newTables.
     */
    private final Map<Integer, Supplier<? extends Packet>>[] outboundFactories;
    private static int KEEP_ALIVE_IN_SLOT_3;
    private static int PLAY_OUT_16_ID_5;
    private static int PLAY_IN_2_SLOT_6;
    private static int PLAY_OUT_3_ID_7;
    private static int PLAY_OUT_11_SLOT_6;
    private static int PLAY_OUT_6_SLOT_1;
    private static int PING_OUT_SLOT_0;
    private static int PLAY_OUT_12_SLOT_2;
    private static int PLAY_OUT_7_ID_1;
    private static int PLAY_OUT_10_ID_14;
    private static int PLAY_IN_1_SLOT_6;
    private static int PLAY_OUT_16_ID_3;
    private static int PLAY_OUT_3_ID_0;
    private static int PLAY_IN_1_ID_0;
    private static int PLAY_OUT_3_SLOT_11;
    private static int KEEP_ALIVE_OUT_ID_5;
    private static int PLAY_IN_1_SLOT_4;
    private static int PLAY_OUT_2_ID_11;
    private static int PLAY_OUT_6_ID_9;
    private static int PLAY_OUT_3_SLOT_12;
    private static int PLAY_OUT_7_ID_6;
    private static int STATUS_OUT_1_ID_1;
    private static int PLAY_OUT_7_SLOT_12;
    private static int PLAY_OUT_19_ID_4;
    private static int PLAY_OUT_8_SLOT_2;
    private static int PLAY_IN_1_ID_4;
    private static int PLAY_OUT_10_SLOT_5;
    private static int PLAY_OUT_7_ID_9;
    private static int PLAY_OUT_3_SLOT_6;
    private static int PLAY_OUT_8_ID_1;
    private static int PLAY_OUT_13_SLOT_8;
    private static int PLAY_OUT_15_ID_1;
    private static int PLAY_OUT_9_ID_10;
    private static int PLAY_OUT_9_SLOT_0;
    private static int PLAY_OUT_10_SLOT_0;
    private static int KEEP_ALIVE_IN_ID_5;
    private static int PLAY_OUT_17_ID_5;
    private static int PLAY_OUT_6_MAPPINGS;
    private static int PLAY_OUT_17_ID_3;
    private static int PLAY_OUT_19_SLOT_1;
    private static int PLAY_OUT_8_SLOT_5;
    private static int PLAY_IN_2_MAPPINGS;
    private static int PLAY_OUT_9_SLOT_4;
    private static int LOGIN_OUT_1_ID_0;
    private static int KEEP_ALIVE_OUT_ID_9;
    private static int KEEP_ALIVE_IN_ID_12;
    private static int PLAY_OUT_19_SLOT_6;
    private static int PLAY_OUT_9_ID_1;
    private static int PLAY_OUT_11_ID_1;
    private static int PLAY_OUT_2_ID_10;
    private static int PLAY_OUT_14_SLOT_9;
    private static int PLAY_OUT_17_SLOT_4;
    /**
     * Same shape as outboundFactories, but filled by the inbound registrations. Every one of those
     * in the constructor hands over a constructor reference such as PingPacket::new.
     */
    private final Map<Integer, Supplier<? extends Packet>>[] inboundFactories;
    private static int PLAY_OUT_19_ID_0;
    private static int KEEP_ALIVE_IN_SLOT_12;
    private static int KEEP_ALIVE_OUT_SLOT_3;
    private static int PLAY_OUT_9_SLOT_1;
    private static int PLAY_OUT_10_SLOT_10;
    private static int PLAY_OUT_7_ID_11;
    private static int PLAY_OUT_3_SLOT_0;
    private static int PLAY_OUT_13_SLOT_3;
    private static int PLAY_OUT_17_SLOT_0;
    private static int PLAY_OUT_9_SLOT_8;
    private static int PLAY_OUT_3_ID_13;
    private static int PLAY_OUT_13_SLOT_13;
    private static int PLAY_OUT_19_SLOT_8;
    private static int PLAY_OUT_12_ID_2;
    private static int PLAY_IN_2_ID_3;
    private static long seed;
    private static int KEEP_ALIVE_IN_SLOT_7;
    private static int PLAY_OUT_17_ID_6;
    private static int PLAY_OUT_7_SLOT_8;
    private static int PLAY_OUT_19_ID_11;
    private static int PLAY_OUT_13_ID_7;
    private static int PING_IN_SLOT_0;
    private static int PLAY_OUT_13_SLOT_7;
    private static int KEEP_ALIVE_OUT_ID_8;
    private static int PLAY_OUT_19_ID_7;
    private static int PLAY_OUT_1_ID_3;
    private static int PLAY_OUT_1_ID_2;
    private static int PLAY_OUT_18_SLOT_0;
    private static int PLAY_OUT_16_ID_1;
    private static int PLAY_OUT_13_ID_3;
    private static int PLAY_OUT_3_SLOT_5;
    private static int PLAY_OUT_19_SLOT_11;
    private static int KEEP_ALIVE_IN_SLOT_0;
    private static int PLAY_OUT_9_ID_5;
    private static int PLAY_OUT_10_ID_9;
    private static int PLAY_OUT_13_ID_8;
    private static int PLAY_OUT_10_SLOT_9;
    private static int PLAY_IN_2_ID_8;
    private static int PLAY_OUT_7_ID_4;
    private static int PLAY_OUT_13_SLOT_0;
    private static int PLAY_IN_2_SLOT_1;
    private static int PLAY_OUT_10_SLOT_2;
    private static int PLAY_OUT_4_MAPPINGS;
    private static int PLAY_OUT_14_ID_1;
    private static int KEEP_ALIVE_OUT_ID_6;
    private static int PLAY_OUT_14_SLOT_5;
    private static int PLAY_OUT_4_SLOT_2;
    private static int PLAY_OUT_5_ID_1;
    private static int PLAY_OUT_15_SLOT_7;
    private static int PLAY_OUT_7_ID_8;
    private static int KEEP_ALIVE_IN_SLOT_6;
    private static int PLAY_OUT_15_ID_6;
    private static int PLAY_OUT_10_SLOT_7;
    private static int PLAY_OUT_2_SLOT_0;
    private static int PLAY_OUT_6_SLOT_7;
    private static int PLAY_OUT_14_ID_15;
    private static int PLAY_OUT_14_ID_12;
    private static int PLAY_OUT_4_ID_7;
    private static int PLAY_OUT_19_SLOT_10;
    private static int KEEP_ALIVE_OUT_MAPPINGS;
    private static int PLAY_OUT_2_SLOT_3;
    private static int PLAY_OUT_6_ID_2;
    private static int PLAY_IN_2_SLOT_13;
    private static int PLAY_IN_2_SLOT_4;
    private static int PLAY_OUT_13_ID_11;
    private static int PLAY_OUT_14_ID_9;
    private static int PLAY_OUT_3_SLOT_4;
    private static int KEEP_ALIVE_IN_SLOT_1;
    private static int PLAY_OUT_13_SLOT_12;
    private static int PLAY_OUT_10_SLOT_3;
    private static int PLAY_OUT_6_SLOT_9;
    private static int PLAY_IN_2_SLOT_7;
    private static int PLAY_OUT_15_ID_0;
    private static int PLAY_OUT_1_ID_4;
    private static int PLAY_OUT_8_ID_10;
    private static int PLAY_OUT_4_SLOT_8;
    private static int PLAY_OUT_7_MAPPINGS;
    private static int PLAY_IN_2_ID_12;
    private static int PLAY_IN_1_ID_7;
    private static int PLAY_OUT_6_ID_6;
    /**
     * Java keeps only the low five bits of an int shift distance, so 38 acts as 6 and -38 acts as
     * 26. That makes 64 >>> 6 equal 1, and 64 << 26 equal 2^32, which wraps to 0 in an int. The &
     * ~0 keeps every bit, so the field starts at 1. It is the length of the login-inbound mapping
     * array, which gets exactly one entry, so LOGIN_IN_SLOT_0 has to be 0 or that write throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int LOGIN_IN_MAPPINGS = (64 >>> 38 | 64 << -38) & ~0;
    private static int PLAY_OUT_10_ID_1;
    private static int PLAY_OUT_16_ID_4;
    private static int PLAY_OUT_8_ID_11;
    private static int PLAY_OUT_7_SLOT_6;
    private static int KEEP_ALIVE_OUT_SLOT_6;
    private static int PLAY_OUT_4_ID_11;
    private static int PLAY_OUT_11_ID_0;
    private static int PLAY_OUT_14_SLOT_15;
    private static int KEEP_ALIVE_IN_SLOT_10;
    private static int PLAY_OUT_13_ID_2;
    private static int PLAY_OUT_10_ID_11;
    /**
     * This is the lookup from an outbound packet class to its Integer id, the reverse of the
     * factory maps. The class itself is the key, so a subclass is a different key from its parent.
     */
    private final Map<Class<? extends OutboundPacket>, Integer>[] outboundIds;
    private static int PLAY_OUT_19_SLOT_3;
    private static int PING_OUT_SLOT_1;
    private static int PLAY_IN_1_SLOT_5;
    private static int PLAY_OUT_2_SLOT_5;
    private static int PLAY_OUT_4_ID_3;
    private static int PLAY_IN_2_SLOT_0;
    private static int PLAY_OUT_6_ID_10;
    private static int PLAY_OUT_17_SLOT_6;
    private static int KEEP_ALIVE_OUT_SLOT_2;
    private static int PLAY_OUT_19_MAPPINGS;
    private static int PLAY_OUT_4_SLOT_4;
    private static int PLAY_IN_2_SLOT_8;
    private static int PLAY_OUT_9_ID_4;
    private static int PLAY_OUT_8_ID_0;
    private static int PLAY_OUT_14_ID_4;
    private static int PLAY_OUT_9_SLOT_11;
    private static int PLAY_IN_2_ID_7;
    private static int PLAY_OUT_19_SLOT_0;
    private static int PLAY_OUT_4_ID_13;
    private static int PLAY_OUT_16_ID_2;
    private static int PLAY_OUT_16_ID_7;
    private static int PLAY_OUT_14_ID_8;
    private static int PLAY_OUT_10_ID_13;
    private static int PLAY_IN_1_ID_1;
    private static int PLAY_OUT_17_ID_4;
    private static int PLAY_OUT_12_SLOT_0;
    private static int PLAY_OUT_8_SLOT_12;
    private static int PLAY_OUT_14_SLOT_2;
    private static int PLAY_OUT_2_SLOT_4;
    private static int PLAY_OUT_7_SLOT_7;
    private static int PLAY_OUT_6_ID_3;
    private static int PLAY_OUT_7_SLOT_0;
    private static int PLAY_IN_2_ID_2;
    private static int PLAY_OUT_9_ID_12;
    private static int PLAY_OUT_7_SLOT_1;
    private static int PLAY_OUT_7_ID_12;
    private static int KEEP_ALIVE_IN_SLOT_2;
    private static int KEEP_ALIVE_IN_ID_11;
    private static int PLAY_OUT_2_ID_2;
    private static int KEEP_ALIVE_OUT_SLOT_11;
    private static int PING_OUT_ID_1;
    private static int PLAY_OUT_2_ID_7;
    private static int PLAY_OUT_4_ID_5;
    private static int PLAY_OUT_15_SLOT_0;
    private static int PLAY_OUT_11_ID_2;
    private static int PLAY_OUT_13_ID_6;
    private static int PLAY_IN_2_SLOT_10;
    private static int PLAY_OUT_4_SLOT_11;
    private static int PLAY_OUT_3_ID_3;
    private static int PLAY_OUT_14_ID_11;
    private static int KEEP_ALIVE_OUT_ID_1;
    private static int PLAY_OUT_12_ID_1;
    private static int PLAY_OUT_2_SLOT_10;
    private static int PLAY_OUT_10_SLOT_12;
    private static int PLAY_OUT_4_ID_0;
    private static int KEEP_ALIVE_IN_ID_7;
    private static int PLAY_OUT_6_SLOT_13;
    private static int KEEP_ALIVE_OUT_SLOT_4;
    private static int KEEP_ALIVE_IN_SLOT_5;
    private static int PLAY_OUT_4_SLOT_5;
    private static int PLAY_OUT_2_ID_4;
    private static int PLAY_OUT_10_SLOT_14;
    private static int PLAY_OUT_14_MAPPINGS;
    private static int KEEP_ALIVE_OUT_SLOT_12;
    private static int PLAY_OUT_2_ID_8;
    private static int PLAY_OUT_8_ID_9;
    private static int PLAY_OUT_2_SLOT_6;
    private static int PLAY_OUT_18_SLOT_2;
    private static int PLAY_OUT_19_SLOT_5;
    private static int PLAY_OUT_9_ID_13;
    private static int PING_IN_MAPPINGS;
    private static int PLAY_IN_2_SLOT_9;
    private static int KEEP_ALIVE_OUT_SLOT_0;
    private static int PLAY_OUT_11_SLOT_3;
    private static int PLAY_OUT_4_SLOT_1;

    // Registers the packets of each protocol state with their ids per protocol version.
    public CallSiteBootstrap() {
        // The four tables are built before any register call, since every registration writes into
        // them. Each instance builds its own tables and repeats the whole registration, so two
        // instances share no map.
        outboundIds = newTables(HashMap::new);
        this.inboundFactories = newTables(HashMap::new);
        outboundFactories = newTables(HashMap::new);
        inboundIds = newTables(HashMap::new);
        // Inbound registrations pass a constructor reference, which matches the
        // Integer-to-Supplier factory tables. Outbound registrations pass a Class instead, which
        // matches outboundIds being keyed by class.
        Supplier loginInFactory = LoginInboundPacket::new;
        ProtocolState loginInState = ProtocolState.LOGIN;
        // The length comes from LOGIN_IN_MAPPINGS, which is 1 as worked out at its declaration, so
        // this array holds exactly the one entry written next.
        PacketMapping[] loginInMappings = new PacketMapping[LOGIN_IN_MAPPINGS];
        loginInMappings[LOGIN_IN_SLOT_0] = mapping(ProtocolVersion.VERSION_5, LOGIN_IN_ID_0);
        registerInbound(loginInFactory, loginInState, loginInMappings);
        // Both login outbound packets carry one mapping, tied to VERSION_41. The login inbound
        // packet's one mapping uses VERSION_5 instead.
        Class loginOut1Type = LoginOutboundPacket1.class;
        ProtocolState loginOut1State = ProtocolState.LOGIN;
        PacketMapping[] loginOut1Mappings = new PacketMapping[LOGIN_OUT_1_MAPPINGS];
        loginOut1Mappings[LOGIN_OUT_1_SLOT_0] = mapping(ProtocolVersion.VERSION_41, LOGIN_OUT_1_ID_0);
        registerOutbound(loginOut1Type, loginOut1State, loginOut1Mappings);
        Class loginOut2Type = LoginOutboundPacket2.class;
        ProtocolState loginOut2State = ProtocolState.LOGIN;
        PacketMapping[] loginOut2Mappings = new PacketMapping[LOGIN_OUT_2_MAPPINGS];
        loginOut2Mappings[LOGIN_OUT_2_SLOT_0] = mapping(ProtocolVersion.VERSION_41, LOGIN_OUT_2_ID_0);
        registerOutbound(loginOut2Type, loginOut2State, loginOut2Mappings);
        // PingPacket is registered in STATUS both as an inbound factory and, a few lines below, as
        // an outbound class. Each direction has its own mapping array and its own PING_IN or
        // PING_OUT constants, so a changed id has to be made on both sides if both should move.
        Supplier pingInFactory = PingPacket::new;
        ProtocolState pingInState = ProtocolState.STATUS;
        PacketMapping[] pingInMappings = new PacketMapping[PING_IN_MAPPINGS];
        pingInMappings[PING_IN_SLOT_0] = mapping(ProtocolVersion.VERSION_5, PING_IN_ID_0);
        // Each mapping list is written in descending order of the VERSION_ constant number, here
        // VERSION_5 before VERSION_3. Every packet below keeps that order, so a new entry goes
        // between its neighbours rather than at the end.
        pingInMappings[PING_IN_SLOT_1] = mapping(ProtocolVersion.VERSION_3, PING_IN_ID_1);
        registerInbound(pingInFactory, pingInState, pingInMappings);
        Class statusOut1Type = StatusOutboundPacket1.class;
        ProtocolState statusOut1State = ProtocolState.STATUS;
        PacketMapping[] statusOut1Mappings = new PacketMapping[STATUS_OUT_1_MAPPINGS];
        statusOut1Mappings[STATUS_OUT_1_SLOT_0] = mapping(ProtocolVersion.VERSION_5, STATUS_OUT_1_ID_0);
        statusOut1Mappings[STATUS_OUT_1_SLOT_1] = mapping(ProtocolVersion.VERSION_3, STATUS_OUT_1_ID_1);
        registerOutbound(statusOut1Type, statusOut1State, statusOut1Mappings);
        Class pingOutType = PingPacket.class;
        ProtocolState pingOutState = ProtocolState.STATUS;
        PacketMapping[] pingOutMappings = new PacketMapping[PING_OUT_MAPPINGS];
        pingOutMappings[PING_OUT_SLOT_0] = mapping(ProtocolVersion.VERSION_5, PING_OUT_ID_0);
        pingOutMappings[PING_OUT_SLOT_1] = mapping(ProtocolVersion.VERSION_3, PING_OUT_ID_1);
        registerOutbound(pingOutType, pingOutState, pingOutMappings);
        Class statusOut2Type = StatusOutboundPacket2.class;
        ProtocolState statusOut2State = ProtocolState.STATUS;
        PacketMapping[] statusOut2Mappings = new PacketMapping[STATUS_OUT_2_MAPPINGS];
        statusOut2Mappings[STATUS_OUT_2_SLOT_0] = mapping(ProtocolVersion.VERSION_5, STATUS_OUT_2_ID_0);
        statusOut2Mappings[STATUS_OUT_2_SLOT_1] = mapping(ProtocolVersion.VERSION_3, STATUS_OUT_2_ID_1);
        registerOutbound(statusOut2Type, statusOut2State, statusOut2Mappings);
        // The two play inbound packets do not share a version list. PLAY_IN_1 has eight entries.
        // PLAY_IN_2 has fourteen, adding VERSION_30, VERSION_19, VERSION_14, VERSION_8, VERSION_7
        // and VERSION_4. The slot count of each has to match its own list.
        Supplier playIn1Factory = PlayInboundPacket1::new;
        ProtocolState playIn1State = ProtocolState.PLAY;
        PacketMapping[] playIn1Mappings = new PacketMapping[PLAY_IN_1_MAPPINGS];
        playIn1Mappings[PLAY_IN_1_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_IN_1_ID_0);
        playIn1Mappings[PLAY_IN_1_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_IN_1_ID_1);
        playIn1Mappings[PLAY_IN_1_SLOT_2] = mapping(ProtocolVersion.VERSION_33, PLAY_IN_1_ID_2);
        playIn1Mappings[PLAY_IN_1_SLOT_3] = mapping(ProtocolVersion.VERSION_32, PLAY_IN_1_ID_3);
        playIn1Mappings[PLAY_IN_1_SLOT_4] = mapping(ProtocolVersion.VERSION_27, PLAY_IN_1_ID_4);
        playIn1Mappings[PLAY_IN_1_SLOT_5] = mapping(ProtocolVersion.VERSION_10, PLAY_IN_1_ID_5);
        playIn1Mappings[PLAY_IN_1_SLOT_6] = mapping(ProtocolVersion.VERSION_9, PLAY_IN_1_ID_6);
        playIn1Mappings[PLAY_IN_1_SLOT_7] = mapping(ProtocolVersion.VERSION_3, PLAY_IN_1_ID_7);
        registerInbound(playIn1Factory, playIn1State, playIn1Mappings);
        Supplier playIn2Factory = PlayInboundPacket2::new;
        ProtocolState playIn2State = ProtocolState.PLAY;
        // Fourteen entries are written here, so PLAY_IN_2_MAPPINGS must be at least fourteen, with
        // PLAY_IN_2_SLOT_0 to PLAY_IN_2_SLOT_13 all distinct and inside that length.
        PacketMapping[] playIn2Mappings = new PacketMapping[PLAY_IN_2_MAPPINGS];
        playIn2Mappings[PLAY_IN_2_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_IN_2_ID_0);
        playIn2Mappings[PLAY_IN_2_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_IN_2_ID_1);
        playIn2Mappings[PLAY_IN_2_SLOT_2] = mapping(ProtocolVersion.VERSION_33, PLAY_IN_2_ID_2);
        playIn2Mappings[PLAY_IN_2_SLOT_3] = mapping(ProtocolVersion.VERSION_30, PLAY_IN_2_ID_3);
        playIn2Mappings[PLAY_IN_2_SLOT_4] = mapping(ProtocolVersion.VERSION_27, PLAY_IN_2_ID_4);
        playIn2Mappings[PLAY_IN_2_SLOT_5] = mapping(ProtocolVersion.VERSION_19, PLAY_IN_2_ID_5);
        playIn2Mappings[PLAY_IN_2_SLOT_6] = mapping(ProtocolVersion.VERSION_14, PLAY_IN_2_ID_6);
        playIn2Mappings[PLAY_IN_2_SLOT_7] = mapping(ProtocolVersion.VERSION_10, PLAY_IN_2_ID_7);
        playIn2Mappings[PLAY_IN_2_SLOT_8] = mapping(ProtocolVersion.VERSION_9, PLAY_IN_2_ID_8);
        playIn2Mappings[PLAY_IN_2_SLOT_9] = mapping(ProtocolVersion.VERSION_8, PLAY_IN_2_ID_9);
        playIn2Mappings[PLAY_IN_2_SLOT_10] = mapping(ProtocolVersion.VERSION_7, PLAY_IN_2_ID_10);
        playIn2Mappings[PLAY_IN_2_SLOT_11] = mapping(ProtocolVersion.VERSION_5, PLAY_IN_2_ID_11);
        playIn2Mappings[PLAY_IN_2_SLOT_12] = mapping(ProtocolVersion.VERSION_4, PLAY_IN_2_ID_12);
        playIn2Mappings[PLAY_IN_2_SLOT_13] = mapping(ProtocolVersion.VERSION_3, PLAY_IN_2_ID_13);
        registerInbound(playIn2Factory, playIn2State, playIn2Mappings);
        // KeepAlivePacket is registered twice in PLAY: here as an inbound factory, and again below
        // as an outbound class. The two lists are not the same. This inbound one has fifteen
        // entries, including VERSION_33, VERSION_32 and VERSION_4. The outbound one lacks those
        // three but has VERSION_22 and VERSION_17, which this one lacks. Each direction uses its
        // own ID constants, so editing one list leaves the other unchanged.
        Supplier keepAliveInFactory = KeepAlivePacket::new;
        ProtocolState keepAliveInState = ProtocolState.PLAY;
        PacketMapping[] keepAliveInMappings = new PacketMapping[KEEP_ALIVE_IN_MAPPINGS];
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_0] = mapping(ProtocolVersion.VERSION_41, KEEP_ALIVE_IN_ID_0);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_1] = mapping(ProtocolVersion.VERSION_40, KEEP_ALIVE_IN_ID_1);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_2] = mapping(ProtocolVersion.VERSION_33, KEEP_ALIVE_IN_ID_2);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_3] = mapping(ProtocolVersion.VERSION_32, KEEP_ALIVE_IN_ID_3);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_4] = mapping(ProtocolVersion.VERSION_30, KEEP_ALIVE_IN_ID_4);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_5] = mapping(ProtocolVersion.VERSION_27, KEEP_ALIVE_IN_ID_5);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_6] = mapping(ProtocolVersion.VERSION_19, KEEP_ALIVE_IN_ID_6);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_7] = mapping(ProtocolVersion.VERSION_14, KEEP_ALIVE_IN_ID_7);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_8] = mapping(ProtocolVersion.VERSION_10, KEEP_ALIVE_IN_ID_8);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_9] = mapping(ProtocolVersion.VERSION_9, KEEP_ALIVE_IN_ID_9);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_10] = mapping(ProtocolVersion.VERSION_8, KEEP_ALIVE_IN_ID_10);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_11] = mapping(ProtocolVersion.VERSION_7, KEEP_ALIVE_IN_ID_11);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_12] = mapping(ProtocolVersion.VERSION_5, KEEP_ALIVE_IN_ID_12);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_13] = mapping(ProtocolVersion.VERSION_4, KEEP_ALIVE_IN_ID_13);
        keepAliveInMappings[KEEP_ALIVE_IN_SLOT_14] = mapping(ProtocolVersion.VERSION_3, KEEP_ALIVE_IN_ID_14);
        registerInbound(keepAliveInFactory, keepAliveInState, keepAliveInMappings);
        // Unlike most play packets, this list starts at VERSION_14 with no entries above it.
        // PLAY_OUT_15, PLAY_OUT_16 and PLAY_OUT_17 start there too, and PLAY_OUT_12, PLAY_OUT_5
        // and PLAY_OUT_18 start lower still.
        Class playOut1Type = PlayOutboundPacket1.class;
        ProtocolState playOut1State = ProtocolState.PLAY;
        PacketMapping[] playOut1Mappings = new PacketMapping[PLAY_OUT_1_MAPPINGS];
        playOut1Mappings[PLAY_OUT_1_SLOT_0] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_1_ID_0);
        playOut1Mappings[PLAY_OUT_1_SLOT_1] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_1_ID_1);
        playOut1Mappings[PLAY_OUT_1_SLOT_2] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_1_ID_2);
        playOut1Mappings[PLAY_OUT_1_SLOT_3] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_1_ID_3);
        playOut1Mappings[PLAY_OUT_1_SLOT_4] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_1_ID_4);
        registerOutbound(playOut1Type, playOut1State, playOut1Mappings);
        // This list has twelve entries and ends at VERSION_5. It has no VERSION_9 and no VERSION_3
        // entry, where PLAY_OUT_3 and PLAY_OUT_4 have both.
        Class playOut2Type = PlayOutboundPacket2.class;
        ProtocolState playOut2State = ProtocolState.PLAY;
        PacketMapping[] playOut2Mappings = new PacketMapping[PLAY_OUT_2_MAPPINGS];
        playOut2Mappings[PLAY_OUT_2_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_2_ID_0);
        playOut2Mappings[PLAY_OUT_2_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_2_ID_1);
        playOut2Mappings[PLAY_OUT_2_SLOT_2] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_2_ID_2);
        playOut2Mappings[PLAY_OUT_2_SLOT_3] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_2_ID_3);
        playOut2Mappings[PLAY_OUT_2_SLOT_4] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_2_ID_4);
        playOut2Mappings[PLAY_OUT_2_SLOT_5] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_2_ID_5);
        playOut2Mappings[PLAY_OUT_2_SLOT_6] = mapping(ProtocolVersion.VERSION_17, PLAY_OUT_2_ID_6);
        playOut2Mappings[PLAY_OUT_2_SLOT_7] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_2_ID_7);
        playOut2Mappings[PLAY_OUT_2_SLOT_8] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_2_ID_8);
        playOut2Mappings[PLAY_OUT_2_SLOT_9] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_2_ID_9);
        playOut2Mappings[PLAY_OUT_2_SLOT_10] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_2_ID_10);
        playOut2Mappings[PLAY_OUT_2_SLOT_11] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_2_ID_11);
        registerOutbound(playOut2Type, playOut2State, playOut2Mappings);
        // PLAY_OUT_3, PLAY_OUT_4, PLAY_OUT_6 and the outbound KeepAlivePacket list use the same
        // fourteen versions, from VERSION_41 down to VERSION_3. A version added to one of them is
        // not added to the others.
        Class playOut3Type = PlayOutboundPacket3.class;
        ProtocolState playOut3State = ProtocolState.PLAY;
        PacketMapping[] playOut3Mappings = new PacketMapping[PLAY_OUT_3_MAPPINGS];
        playOut3Mappings[PLAY_OUT_3_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_3_ID_0);
        playOut3Mappings[PLAY_OUT_3_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_3_ID_1);
        playOut3Mappings[PLAY_OUT_3_SLOT_2] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_3_ID_2);
        playOut3Mappings[PLAY_OUT_3_SLOT_3] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_3_ID_3);
        playOut3Mappings[PLAY_OUT_3_SLOT_4] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_3_ID_4);
        playOut3Mappings[PLAY_OUT_3_SLOT_5] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_3_ID_5);
        playOut3Mappings[PLAY_OUT_3_SLOT_6] = mapping(ProtocolVersion.VERSION_17, PLAY_OUT_3_ID_6);
        playOut3Mappings[PLAY_OUT_3_SLOT_7] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_3_ID_7);
        playOut3Mappings[PLAY_OUT_3_SLOT_8] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_3_ID_8);
        playOut3Mappings[PLAY_OUT_3_SLOT_9] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_3_ID_9);
        playOut3Mappings[PLAY_OUT_3_SLOT_10] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_3_ID_10);
        playOut3Mappings[PLAY_OUT_3_SLOT_11] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_3_ID_11);
        playOut3Mappings[PLAY_OUT_3_SLOT_12] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_3_ID_12);
        playOut3Mappings[PLAY_OUT_3_SLOT_13] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_3_ID_13);
        registerOutbound(playOut3Type, playOut3State, playOut3Mappings);
        Class playOut4Type = PlayOutboundPacket4.class;
        ProtocolState playOut4State = ProtocolState.PLAY;
        PacketMapping[] playOut4Mappings = new PacketMapping[PLAY_OUT_4_MAPPINGS];
        playOut4Mappings[PLAY_OUT_4_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_4_ID_0);
        playOut4Mappings[PLAY_OUT_4_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_4_ID_1);
        playOut4Mappings[PLAY_OUT_4_SLOT_2] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_4_ID_2);
        playOut4Mappings[PLAY_OUT_4_SLOT_3] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_4_ID_3);
        playOut4Mappings[PLAY_OUT_4_SLOT_4] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_4_ID_4);
        playOut4Mappings[PLAY_OUT_4_SLOT_5] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_4_ID_5);
        playOut4Mappings[PLAY_OUT_4_SLOT_6] = mapping(ProtocolVersion.VERSION_17, PLAY_OUT_4_ID_6);
        playOut4Mappings[PLAY_OUT_4_SLOT_7] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_4_ID_7);
        playOut4Mappings[PLAY_OUT_4_SLOT_8] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_4_ID_8);
        playOut4Mappings[PLAY_OUT_4_SLOT_9] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_4_ID_9);
        playOut4Mappings[PLAY_OUT_4_SLOT_10] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_4_ID_10);
        playOut4Mappings[PLAY_OUT_4_SLOT_11] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_4_ID_11);
        playOut4Mappings[PLAY_OUT_4_SLOT_12] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_4_ID_12);
        playOut4Mappings[PLAY_OUT_4_SLOT_13] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_4_ID_13);
        registerOutbound(playOut4Type, playOut4State, playOut4Mappings);
        // Only two entries, VERSION_4 and VERSION_3. This packet has no mapping for any higher
        // constant.
        Class playOut5Type = PlayOutboundPacket5.class;
        ProtocolState playOut5State = ProtocolState.PLAY;
        PacketMapping[] playOut5Mappings = new PacketMapping[PLAY_OUT_5_MAPPINGS];
        playOut5Mappings[PLAY_OUT_5_SLOT_0] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_5_ID_0);
        playOut5Mappings[PLAY_OUT_5_SLOT_1] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_5_ID_1);
        registerOutbound(playOut5Type, playOut5State, playOut5Mappings);
        Class keepAliveOutType = KeepAlivePacket.class;
        ProtocolState keepAliveOutState = ProtocolState.PLAY;
        // Fourteen entries go into an array sized by KEEP_ALIVE_OUT_MAPPINGS, one fewer than the
        // inbound KeepAlivePacket array above, which is sized by a separate constant.
        PacketMapping[] keepAliveOutMappings = new PacketMapping[KEEP_ALIVE_OUT_MAPPINGS];
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_0] = mapping(ProtocolVersion.VERSION_41, KEEP_ALIVE_OUT_ID_0);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_1] = mapping(ProtocolVersion.VERSION_40, KEEP_ALIVE_OUT_ID_1);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_2] = mapping(ProtocolVersion.VERSION_30, KEEP_ALIVE_OUT_ID_2);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_3] = mapping(ProtocolVersion.VERSION_27, KEEP_ALIVE_OUT_ID_3);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_4] = mapping(ProtocolVersion.VERSION_22, KEEP_ALIVE_OUT_ID_4);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_5] = mapping(ProtocolVersion.VERSION_19, KEEP_ALIVE_OUT_ID_5);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_6] = mapping(ProtocolVersion.VERSION_17, KEEP_ALIVE_OUT_ID_6);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_7] = mapping(ProtocolVersion.VERSION_14, KEEP_ALIVE_OUT_ID_7);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_8] = mapping(ProtocolVersion.VERSION_10, KEEP_ALIVE_OUT_ID_8);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_9] = mapping(ProtocolVersion.VERSION_9, KEEP_ALIVE_OUT_ID_9);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_10] = mapping(ProtocolVersion.VERSION_8, KEEP_ALIVE_OUT_ID_10);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_11] = mapping(ProtocolVersion.VERSION_7, KEEP_ALIVE_OUT_ID_11);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_12] = mapping(ProtocolVersion.VERSION_5, KEEP_ALIVE_OUT_ID_12);
        keepAliveOutMappings[KEEP_ALIVE_OUT_SLOT_13] = mapping(ProtocolVersion.VERSION_3, KEEP_ALIVE_OUT_ID_13);
        registerOutbound(keepAliveOutType, keepAliveOutState, keepAliveOutMappings);
        Class playOut6Type = PlayOutboundPacket6.class;
        ProtocolState playOut6State = ProtocolState.PLAY;
        PacketMapping[] playOut6Mappings = new PacketMapping[PLAY_OUT_6_MAPPINGS];
        playOut6Mappings[PLAY_OUT_6_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_6_ID_0);
        playOut6Mappings[PLAY_OUT_6_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_6_ID_1);
        playOut6Mappings[PLAY_OUT_6_SLOT_2] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_6_ID_2);
        playOut6Mappings[PLAY_OUT_6_SLOT_3] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_6_ID_3);
        playOut6Mappings[PLAY_OUT_6_SLOT_4] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_6_ID_4);
        playOut6Mappings[PLAY_OUT_6_SLOT_5] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_6_ID_5);
        playOut6Mappings[PLAY_OUT_6_SLOT_6] = mapping(ProtocolVersion.VERSION_17, PLAY_OUT_6_ID_6);
        playOut6Mappings[PLAY_OUT_6_SLOT_7] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_6_ID_7);
        playOut6Mappings[PLAY_OUT_6_SLOT_8] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_6_ID_8);
        playOut6Mappings[PLAY_OUT_6_SLOT_9] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_6_ID_9);
        playOut6Mappings[PLAY_OUT_6_SLOT_10] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_6_ID_10);
        playOut6Mappings[PLAY_OUT_6_SLOT_11] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_6_ID_11);
        playOut6Mappings[PLAY_OUT_6_SLOT_12] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_6_ID_12);
        playOut6Mappings[PLAY_OUT_6_SLOT_13] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_6_ID_13);
        registerOutbound(playOut6Type, playOut6State, playOut6Mappings);
        // PLAY_OUT_7 and PLAY_OUT_8 share a thirteen-entry list that skips VERSION_27, which
        // PLAY_OUT_3 and its group include.
        Class playOut7Type = PlayOutboundPacket7.class;
        ProtocolState playOut7State = ProtocolState.PLAY;
        PacketMapping[] playOut7Mappings = new PacketMapping[PLAY_OUT_7_MAPPINGS];
        playOut7Mappings[PLAY_OUT_7_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_7_ID_0);
        playOut7Mappings[PLAY_OUT_7_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_7_ID_1);
        playOut7Mappings[PLAY_OUT_7_SLOT_2] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_7_ID_2);
        playOut7Mappings[PLAY_OUT_7_SLOT_3] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_7_ID_3);
        playOut7Mappings[PLAY_OUT_7_SLOT_4] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_7_ID_4);
        playOut7Mappings[PLAY_OUT_7_SLOT_5] = mapping(ProtocolVersion.VERSION_17, PLAY_OUT_7_ID_5);
        playOut7Mappings[PLAY_OUT_7_SLOT_6] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_7_ID_6);
        playOut7Mappings[PLAY_OUT_7_SLOT_7] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_7_ID_7);
        playOut7Mappings[PLAY_OUT_7_SLOT_8] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_7_ID_8);
        playOut7Mappings[PLAY_OUT_7_SLOT_9] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_7_ID_9);
        playOut7Mappings[PLAY_OUT_7_SLOT_10] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_7_ID_10);
        playOut7Mappings[PLAY_OUT_7_SLOT_11] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_7_ID_11);
        playOut7Mappings[PLAY_OUT_7_SLOT_12] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_7_ID_12);
        registerOutbound(playOut7Type, playOut7State, playOut7Mappings);
        Class playOut8Type = PlayOutboundPacket8.class;
        ProtocolState playOut8State = ProtocolState.PLAY;
        PacketMapping[] playOut8Mappings = new PacketMapping[PLAY_OUT_8_MAPPINGS];
        playOut8Mappings[PLAY_OUT_8_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_8_ID_0);
        playOut8Mappings[PLAY_OUT_8_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_8_ID_1);
        playOut8Mappings[PLAY_OUT_8_SLOT_2] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_8_ID_2);
        playOut8Mappings[PLAY_OUT_8_SLOT_3] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_8_ID_3);
        playOut8Mappings[PLAY_OUT_8_SLOT_4] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_8_ID_4);
        playOut8Mappings[PLAY_OUT_8_SLOT_5] = mapping(ProtocolVersion.VERSION_17, PLAY_OUT_8_ID_5);
        playOut8Mappings[PLAY_OUT_8_SLOT_6] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_8_ID_6);
        playOut8Mappings[PLAY_OUT_8_SLOT_7] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_8_ID_7);
        playOut8Mappings[PLAY_OUT_8_SLOT_8] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_8_ID_8);
        playOut8Mappings[PLAY_OUT_8_SLOT_9] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_8_ID_9);
        playOut8Mappings[PLAY_OUT_8_SLOT_10] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_8_ID_10);
        playOut8Mappings[PLAY_OUT_8_SLOT_11] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_8_ID_11);
        playOut8Mappings[PLAY_OUT_8_SLOT_12] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_8_ID_12);
        registerOutbound(playOut8Type, playOut8State, playOut8Mappings);
        // PLAY_OUT_9 and PLAY_OUT_10 share a fifteen-entry list. It adds VERSION_32, which no
        // other outbound list above has, so both MAPPINGS values must allow fifteen slots.
        Class playOut9Type = PlayOutboundPacket9.class;
        ProtocolState playOut9State = ProtocolState.PLAY;
        PacketMapping[] playOut9Mappings = new PacketMapping[PLAY_OUT_9_MAPPINGS];
        playOut9Mappings[PLAY_OUT_9_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_9_ID_0);
        playOut9Mappings[PLAY_OUT_9_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_9_ID_1);
        playOut9Mappings[PLAY_OUT_9_SLOT_2] = mapping(ProtocolVersion.VERSION_32, PLAY_OUT_9_ID_2);
        playOut9Mappings[PLAY_OUT_9_SLOT_3] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_9_ID_3);
        playOut9Mappings[PLAY_OUT_9_SLOT_4] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_9_ID_4);
        playOut9Mappings[PLAY_OUT_9_SLOT_5] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_9_ID_5);
        playOut9Mappings[PLAY_OUT_9_SLOT_6] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_9_ID_6);
        playOut9Mappings[PLAY_OUT_9_SLOT_7] = mapping(ProtocolVersion.VERSION_17, PLAY_OUT_9_ID_7);
        playOut9Mappings[PLAY_OUT_9_SLOT_8] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_9_ID_8);
        playOut9Mappings[PLAY_OUT_9_SLOT_9] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_9_ID_9);
        playOut9Mappings[PLAY_OUT_9_SLOT_10] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_9_ID_10);
        playOut9Mappings[PLAY_OUT_9_SLOT_11] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_9_ID_11);
        playOut9Mappings[PLAY_OUT_9_SLOT_12] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_9_ID_12);
        playOut9Mappings[PLAY_OUT_9_SLOT_13] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_9_ID_13);
        playOut9Mappings[PLAY_OUT_9_SLOT_14] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_9_ID_14);
        registerOutbound(playOut9Type, playOut9State, playOut9Mappings);
        Class playOut10Type = PlayOutboundPacket10.class;
        ProtocolState playOut10State = ProtocolState.PLAY;
        PacketMapping[] playOut10Mappings = new PacketMapping[PLAY_OUT_10_MAPPINGS];
        playOut10Mappings[PLAY_OUT_10_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_10_ID_0);
        playOut10Mappings[PLAY_OUT_10_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_10_ID_1);
        playOut10Mappings[PLAY_OUT_10_SLOT_2] = mapping(ProtocolVersion.VERSION_32, PLAY_OUT_10_ID_2);
        playOut10Mappings[PLAY_OUT_10_SLOT_3] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_10_ID_3);
        playOut10Mappings[PLAY_OUT_10_SLOT_4] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_10_ID_4);
        playOut10Mappings[PLAY_OUT_10_SLOT_5] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_10_ID_5);
        playOut10Mappings[PLAY_OUT_10_SLOT_6] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_10_ID_6);
        playOut10Mappings[PLAY_OUT_10_SLOT_7] = mapping(ProtocolVersion.VERSION_17, PLAY_OUT_10_ID_7);
        playOut10Mappings[PLAY_OUT_10_SLOT_8] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_10_ID_8);
        playOut10Mappings[PLAY_OUT_10_SLOT_9] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_10_ID_9);
        playOut10Mappings[PLAY_OUT_10_SLOT_10] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_10_ID_10);
        playOut10Mappings[PLAY_OUT_10_SLOT_11] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_10_ID_11);
        playOut10Mappings[PLAY_OUT_10_SLOT_12] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_10_ID_12);
        playOut10Mappings[PLAY_OUT_10_SLOT_13] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_10_ID_13);
        playOut10Mappings[PLAY_OUT_10_SLOT_14] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_10_ID_14);
        registerOutbound(playOut10Type, playOut10State, playOut10Mappings);
        // Seven entries, ending at VERSION_19. The list has no entry below that and no VERSION_40
        // entry, but it does carry VERSION_33 and VERSION_32.
        Class playOut11Type = PlayOutboundPacket11.class;
        ProtocolState playOut11State = ProtocolState.PLAY;
        PacketMapping[] playOut11Mappings = new PacketMapping[PLAY_OUT_11_MAPPINGS];
        playOut11Mappings[PLAY_OUT_11_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_11_ID_0);
        playOut11Mappings[PLAY_OUT_11_SLOT_1] = mapping(ProtocolVersion.VERSION_33, PLAY_OUT_11_ID_1);
        playOut11Mappings[PLAY_OUT_11_SLOT_2] = mapping(ProtocolVersion.VERSION_32, PLAY_OUT_11_ID_2);
        playOut11Mappings[PLAY_OUT_11_SLOT_3] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_11_ID_3);
        playOut11Mappings[PLAY_OUT_11_SLOT_4] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_11_ID_4);
        playOut11Mappings[PLAY_OUT_11_SLOT_5] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_11_ID_5);
        playOut11Mappings[PLAY_OUT_11_SLOT_6] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_11_ID_6);
        registerOutbound(playOut11Type, playOut11State, playOut11Mappings);
        // Five entries, from VERSION_8 down to VERSION_3.
        Class playOut12Type = PlayOutboundPacket12.class;
        ProtocolState playOut12State = ProtocolState.PLAY;
        PacketMapping[] playOut12Mappings = new PacketMapping[PLAY_OUT_12_MAPPINGS];
        playOut12Mappings[PLAY_OUT_12_SLOT_0] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_12_ID_0);
        playOut12Mappings[PLAY_OUT_12_SLOT_1] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_12_ID_1);
        playOut12Mappings[PLAY_OUT_12_SLOT_2] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_12_ID_2);
        playOut12Mappings[PLAY_OUT_12_SLOT_3] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_12_ID_3);
        playOut12Mappings[PLAY_OUT_12_SLOT_4] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_12_ID_4);
        registerOutbound(playOut12Type, playOut12State, playOut12Mappings);
        // Fourteen entries that include VERSION_33, VERSION_32 and VERSION_4 but skip VERSION_19,
        // VERSION_17 and VERSION_10. Its slot numbering does not line up with the PLAY_OUT_3 group
        // even though the count is the same.
        Class playOut13Type = PlayOutboundPacket13.class;
        ProtocolState playOut13State = ProtocolState.PLAY;
        PacketMapping[] playOut13Mappings = new PacketMapping[PLAY_OUT_13_MAPPINGS];
        playOut13Mappings[PLAY_OUT_13_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_13_ID_0);
        playOut13Mappings[PLAY_OUT_13_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_13_ID_1);
        playOut13Mappings[PLAY_OUT_13_SLOT_2] = mapping(ProtocolVersion.VERSION_33, PLAY_OUT_13_ID_2);
        playOut13Mappings[PLAY_OUT_13_SLOT_3] = mapping(ProtocolVersion.VERSION_32, PLAY_OUT_13_ID_3);
        playOut13Mappings[PLAY_OUT_13_SLOT_4] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_13_ID_4);
        playOut13Mappings[PLAY_OUT_13_SLOT_5] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_13_ID_5);
        playOut13Mappings[PLAY_OUT_13_SLOT_6] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_13_ID_6);
        playOut13Mappings[PLAY_OUT_13_SLOT_7] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_13_ID_7);
        playOut13Mappings[PLAY_OUT_13_SLOT_8] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_13_ID_8);
        playOut13Mappings[PLAY_OUT_13_SLOT_9] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_13_ID_9);
        playOut13Mappings[PLAY_OUT_13_SLOT_10] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_13_ID_10);
        playOut13Mappings[PLAY_OUT_13_SLOT_11] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_13_ID_11);
        playOut13Mappings[PLAY_OUT_13_SLOT_12] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_13_ID_12);
        playOut13Mappings[PLAY_OUT_13_SLOT_13] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_13_ID_13);
        registerOutbound(playOut13Type, playOut13State, playOut13Mappings);
        // This packet has sixteen entries, the longest list here, so PLAY_OUT_14_MAPPINGS must
        // leave room for sixteen distinct slot indices. Its list is the only one above VERSION_14
        // that also carries VERSION_12, which most play packets skip.
        Class playOut14Type = PlayOutboundPacket14.class;
        ProtocolState playOut14State = ProtocolState.PLAY;
        PacketMapping[] playOut14Mappings = new PacketMapping[PLAY_OUT_14_MAPPINGS];
        playOut14Mappings[PLAY_OUT_14_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_14_ID_0);
        playOut14Mappings[PLAY_OUT_14_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_14_ID_1);
        playOut14Mappings[PLAY_OUT_14_SLOT_2] = mapping(ProtocolVersion.VERSION_33, PLAY_OUT_14_ID_2);
        playOut14Mappings[PLAY_OUT_14_SLOT_3] = mapping(ProtocolVersion.VERSION_32, PLAY_OUT_14_ID_3);
        playOut14Mappings[PLAY_OUT_14_SLOT_4] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_14_ID_4);
        playOut14Mappings[PLAY_OUT_14_SLOT_5] = mapping(ProtocolVersion.VERSION_27, PLAY_OUT_14_ID_5);
        playOut14Mappings[PLAY_OUT_14_SLOT_6] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_14_ID_6);
        playOut14Mappings[PLAY_OUT_14_SLOT_7] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_14_ID_7);
        playOut14Mappings[PLAY_OUT_14_SLOT_8] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_14_ID_8);
        playOut14Mappings[PLAY_OUT_14_SLOT_9] = mapping(ProtocolVersion.VERSION_12, PLAY_OUT_14_ID_9);
        playOut14Mappings[PLAY_OUT_14_SLOT_10] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_14_ID_10);
        playOut14Mappings[PLAY_OUT_14_SLOT_11] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_14_ID_11);
        playOut14Mappings[PLAY_OUT_14_SLOT_12] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_14_ID_12);
        playOut14Mappings[PLAY_OUT_14_SLOT_13] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_14_ID_13);
        playOut14Mappings[PLAY_OUT_14_SLOT_14] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_14_ID_14);
        playOut14Mappings[PLAY_OUT_14_SLOT_15] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_14_ID_15);
        registerOutbound(playOut14Type, playOut14State, playOut14Mappings);
        // PLAY_OUT_15, PLAY_OUT_16 and PLAY_OUT_17 share the same eight versions, from VERSION_14
        // down to VERSION_3 and including VERSION_12.
        Class playOut15Type = PlayOutboundPacket15.class;
        ProtocolState playOut15State = ProtocolState.PLAY;
        PacketMapping[] playOut15Mappings = new PacketMapping[PLAY_OUT_15_MAPPINGS];
        playOut15Mappings[PLAY_OUT_15_SLOT_0] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_15_ID_0);
        playOut15Mappings[PLAY_OUT_15_SLOT_1] = mapping(ProtocolVersion.VERSION_12, PLAY_OUT_15_ID_1);
        playOut15Mappings[PLAY_OUT_15_SLOT_2] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_15_ID_2);
        playOut15Mappings[PLAY_OUT_15_SLOT_3] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_15_ID_3);
        playOut15Mappings[PLAY_OUT_15_SLOT_4] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_15_ID_4);
        playOut15Mappings[PLAY_OUT_15_SLOT_5] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_15_ID_5);
        playOut15Mappings[PLAY_OUT_15_SLOT_6] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_15_ID_6);
        playOut15Mappings[PLAY_OUT_15_SLOT_7] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_15_ID_7);
        registerOutbound(playOut15Type, playOut15State, playOut15Mappings);
        Class playOut16Type = PlayOutboundPacket16.class;
        ProtocolState playOut16State = ProtocolState.PLAY;
        PacketMapping[] playOut16Mappings = new PacketMapping[PLAY_OUT_16_MAPPINGS];
        playOut16Mappings[PLAY_OUT_16_SLOT_0] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_16_ID_0);
        playOut16Mappings[PLAY_OUT_16_SLOT_1] = mapping(ProtocolVersion.VERSION_12, PLAY_OUT_16_ID_1);
        playOut16Mappings[PLAY_OUT_16_SLOT_2] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_16_ID_2);
        playOut16Mappings[PLAY_OUT_16_SLOT_3] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_16_ID_3);
        playOut16Mappings[PLAY_OUT_16_SLOT_4] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_16_ID_4);
        playOut16Mappings[PLAY_OUT_16_SLOT_5] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_16_ID_5);
        playOut16Mappings[PLAY_OUT_16_SLOT_6] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_16_ID_6);
        playOut16Mappings[PLAY_OUT_16_SLOT_7] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_16_ID_7);
        registerOutbound(playOut16Type, playOut16State, playOut16Mappings);
        Class playOut17Type = PlayOutboundPacket17.class;
        ProtocolState playOut17State = ProtocolState.PLAY;
        PacketMapping[] playOut17Mappings = new PacketMapping[PLAY_OUT_17_MAPPINGS];
        playOut17Mappings[PLAY_OUT_17_SLOT_0] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_17_ID_0);
        playOut17Mappings[PLAY_OUT_17_SLOT_1] = mapping(ProtocolVersion.VERSION_12, PLAY_OUT_17_ID_1);
        playOut17Mappings[PLAY_OUT_17_SLOT_2] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_17_ID_2);
        playOut17Mappings[PLAY_OUT_17_SLOT_3] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_17_ID_3);
        playOut17Mappings[PLAY_OUT_17_SLOT_4] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_17_ID_4);
        playOut17Mappings[PLAY_OUT_17_SLOT_5] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_17_ID_5);
        playOut17Mappings[PLAY_OUT_17_SLOT_6] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_17_ID_6);
        playOut17Mappings[PLAY_OUT_17_SLOT_7] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_17_ID_7);
        registerOutbound(playOut17Type, playOut17State, playOut17Mappings);
        // Three entries only: VERSION_5, VERSION_4 and VERSION_3.
        Class playOut18Type = PlayOutboundPacket18.class;
        ProtocolState playOut18State = ProtocolState.PLAY;
        PacketMapping[] playOut18Mappings = new PacketMapping[PLAY_OUT_18_MAPPINGS];
        playOut18Mappings[PLAY_OUT_18_SLOT_0] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_18_ID_0);
        playOut18Mappings[PLAY_OUT_18_SLOT_1] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_18_ID_1);
        playOut18Mappings[PLAY_OUT_18_SLOT_2] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_18_ID_2);
        registerOutbound(playOut18Type, playOut18State, playOut18Mappings);
        // Thirteen entries that skip VERSION_27 and VERSION_17 but keep VERSION_4, a mix not found
        // in any other list.
        Class playOut19Type = PlayOutboundPacket19.class;
        ProtocolState playOut19State = ProtocolState.PLAY;
        PacketMapping[] playOut19Mappings = new PacketMapping[PLAY_OUT_19_MAPPINGS];
        playOut19Mappings[PLAY_OUT_19_SLOT_0] = mapping(ProtocolVersion.VERSION_41, PLAY_OUT_19_ID_0);
        playOut19Mappings[PLAY_OUT_19_SLOT_1] = mapping(ProtocolVersion.VERSION_40, PLAY_OUT_19_ID_1);
        playOut19Mappings[PLAY_OUT_19_SLOT_2] = mapping(ProtocolVersion.VERSION_30, PLAY_OUT_19_ID_2);
        playOut19Mappings[PLAY_OUT_19_SLOT_3] = mapping(ProtocolVersion.VERSION_22, PLAY_OUT_19_ID_3);
        playOut19Mappings[PLAY_OUT_19_SLOT_4] = mapping(ProtocolVersion.VERSION_19, PLAY_OUT_19_ID_4);
        playOut19Mappings[PLAY_OUT_19_SLOT_5] = mapping(ProtocolVersion.VERSION_14, PLAY_OUT_19_ID_5);
        playOut19Mappings[PLAY_OUT_19_SLOT_6] = mapping(ProtocolVersion.VERSION_10, PLAY_OUT_19_ID_6);
        playOut19Mappings[PLAY_OUT_19_SLOT_7] = mapping(ProtocolVersion.VERSION_9, PLAY_OUT_19_ID_7);
        playOut19Mappings[PLAY_OUT_19_SLOT_8] = mapping(ProtocolVersion.VERSION_8, PLAY_OUT_19_ID_8);
        playOut19Mappings[PLAY_OUT_19_SLOT_9] = mapping(ProtocolVersion.VERSION_7, PLAY_OUT_19_ID_9);
        playOut19Mappings[PLAY_OUT_19_SLOT_10] = mapping(ProtocolVersion.VERSION_5, PLAY_OUT_19_ID_10);
        playOut19Mappings[PLAY_OUT_19_SLOT_11] = mapping(ProtocolVersion.VERSION_4, PLAY_OUT_19_ID_11);
        playOut19Mappings[PLAY_OUT_19_SLOT_12] = mapping(ProtocolVersion.VERSION_3, PLAY_OUT_19_ID_12);
        registerOutbound(playOut19Type, playOut19State, playOut19Mappings);
    }
}
