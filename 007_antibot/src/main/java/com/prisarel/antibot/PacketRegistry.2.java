/*
 * Builds, in the constructor, the tables that tie each handshake, login and play packet type to a
 * numeric id under each ProtocolVersion. For every packet it creates a PacketMapping array whose
 * length comes from a static Count field. It then stores newMemberKey(version, id) at indices
 * taken from static Slot fields, and passes the array on. Received packets go to
 * registerPacketSupplier with a constructor reference; sent packets go to registerPacketId with
 * their Class. The five per-state map arrays are created before any of these calls, and every
 * instance reads the same static ints.
 */
package com.prisarel.antibot;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Each new instance repeats the whole registration from the static fields. Nothing in this code
 * caches or shares the built tables between instances, so building two registries does the work
 * twice.
 */
public class PacketRegistry {
    /**
     * The constructor reads fields ending in Count as a table length, fields ending in Slot as the
     * index one entry goes to, and fields ending in Id as the packet id given to newMemberKey. The
     * VNN part of a name matches the ProtocolVersion constant used with it. For example,
     * playOutbound19V11Slot and playOutbound19V11Id are used together with ProtocolVersion.V11 in
     * the PlayOutboundPacket19 table.
     */
    private static int playOutbound19V11Id;
    private static int playOutbound6V33Slot;
    private static int playDuplexInboundV38Id;
    private static int playOutbound17V20Slot;
    private static int playOutbound10V47Id;
    private static int playOutbound3V36Slot;
    private static int playOutbound4V5Slot;
    private static int playOutbound19V10Id;
    private static int playDuplexOutboundV25Id;
    private static int playOutbound10V5Id;
    private static int playInbound2V13Id;
    private static int playOutbound17V18Id;
    private static int playOutbound12V13Slot;
    private static int playOutbound19V46Slot;
    /**
     * Length of the PlayOutboundPacket11 table, which gets seven entries: V47, then V39, V38, V36,
     * V33, V28 and V25. It has no V46 entry, unlike most play tables that start at V47. If this
     * value is below the largest of those seven slots plus one, the store throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int playOutbound11Count;
    private static int playOutbound10V20Slot;
    private static int playOutbound5V10Id;
    private static int playOutbound2V16Id;
    private static int playOutbound12V14Id;
    private static int playDuplexInboundV15Slot;
    private static int playOutbound8V5Id;
    private static int playOutbound14V18Slot;
    private static int playOutbound12V13Id;
    private static int playOutbound9V28Id;
    /**
     * Length of the PlayOutboundPacket15 table, which gets ten entries from V20 down to V5 (V20,
     * V18, V15, V14, V13, V11, V10, V9, V7, V5). PlayOutboundPacket16 and PlayOutboundPacket17 use
     * exactly the same ten versions but have their own Count, Slot and Id fields.
     */
    private static int playOutbound15Count;
    private static int playOutbound12V7Slot;
    private static int playOutbound9V46Slot;
    private static int playInbound1V38Slot;
    private static int playOutbound12V5Id;
    private static int playOutbound10V47Slot;
    private static int playOutbound6V11Id;
    private static int playOutbound11V33Slot;
    private static String[] stringTable;
    private static int playOutbound15V11Id;
    /**
     * Length of the PlayOutboundPacket4 table, which gets fifteen entries from V47 down to V5. It
     * has the same version set as the PlayOutboundPacket3 table, but the slots and ids are
     * separate fields, so the two tables can differ in layout and ids.
     */
    private static int playOutbound4Count;
    private static int playOutbound13V13Id;
    private static int playOutbound18V7Slot;
    private static int playOutbound1V20Slot;
    private static int playOutbound8V36Slot;
    private static int playDuplexOutboundV7Slot;
    private static int playOutbound14V5Id;
    private static int playOutbound19V14Id;
    private static int playOutbound8V36Id;
    private static int playInbound2V36Slot;
    private static int playOutbound13V15Id;
    private static int playOutbound13V7Id;
    private static int playOutbound11V25Id;
    private static int playOutbound3V33Id;
    private static int playOutbound10V15Slot;
    private static int playInbound2V33Slot;
    /**
     * Length of the PlayOutboundPacket6 table, which gets sixteen entries, V47 down to V5. This is
     * the same version set as the PlayDuplexPacket outbound table.
     */
    private static int playOutbound6Count;
    /**
     * Length of the PlayOutboundPacket3 table, which gets fifteen entries: V47, V46, V36, V33,
     * V28, V25, V23, V20, V16, V15, V14, V13, V11, V9 and V5.
     */
    private static int playOutbound3Count;
    private static int playOutbound6V14Slot;
    private static int playOutbound6V28Slot;
    private static int playOutbound6V47Id;
    private static int playDuplexOutboundV16Slot;
    private static int playOutbound9V15Slot;
    private static int playOutbound14V25Slot;
    /**
     * An array of maps from an outbound packet class to an Integer id, shaped to take the kind of
     * Class argument that registerPacketId receives. It is final, so it is set exactly once, in
     * the constructor, from newMapArray with the HashMap::new factory.
     */
    private final Map<Class<? extends OutboundPacket>, Integer>[] loginIdMaps;
    private static int playDuplexInboundV25Id;
    private static int playOutbound13V47Id;
    private static int playOutbound10V13Slot;
    private static int playOutbound1V14Id;
    private static int playOutbound19V15Slot;
    private static int playOutbound6V5Id;
    private static int playOutbound3V9Id;
    private static int playOutbound11V25Slot;
    private static int loginDuplexOutboundV11Slot;
    private static int playDuplexOutboundV23Slot;
    private static int playOutbound14V47Id;
    private static int playInbound2V14Id;
    private static int playOutbound15V20Slot;
    private static int playOutbound13V20Id;
    /**
     * Java uses only the low five bits of an int shift distance. So the distances 243 and -243
     * reduce to two small distances that add up to 32, and or-ing the two shifts rotates the
     * constant. The mask & ~0 keeps every bit, so it leaves the rotated value unchanged. The
     * result is the length of the HandshakeInboundPacket table, and it is set when the class is
     * initialised, before any constructor runs.
     */
    private static int handshakeInboundCount = (524288 >>> 243 | 524288 << -243) & ~0;
    private static int playOutbound6V20Slot;
    private static int playOutbound18V10Slot;
    private static int playOutbound6V23Id;
    private static int playDuplexOutboundV36Id;
    private static int playOutbound13V33Id;
    private static int playOutbound13V11Id;
    private static int playOutbound19V7Id;
    private static int playOutbound8V16Id;
    private static int playDuplexOutboundV13Slot;
    private static int playOutbound10V7Slot;
    private static int playInbound1V15Id;
    private static int playOutbound4V11Id;
    private static int playOutbound16V5Slot;
    private static int playOutbound2V5Slot;
    private static int playDuplexInboundV14Id;
    private static int playInbound2V46Slot;
    private static int playOutbound9V13Slot;
    /**
     * Length of the HandshakeOutboundPacket1 table, which gets only a V47 entry. Any length of one
     * or more holds that entry, provided handshakeOutbound1V47Slot is below it.
     */
    private static int handshakeOutbound1Count;
    private static int playOutbound9V23Id;
    private static int playOutbound9V36Id;
    private static int playOutbound4V23Id;
    /**
     * Length of the LoginOutboundPacket1 table, which gets a V11 entry and then a V9 entry. If the
     * two slot fields were equal, the V9 store would run second and replace the V11 entry, leaving
     * one null position if the length is two.
     */
    private static int loginOutbound1Count;
    private static int playOutbound10V46Slot;
    private static int playOutbound17V13Id;
    /**
     * Length of the LoginOutboundPacket2 table, which again gets V11 and V9 entries in that order,
     * under the same overwrite rule when the slots are equal.
     */
    private static int loginOutbound2Count;
    private static int playOutbound16V7Slot;
    private static int playOutbound16V20Id;
    private static int playOutbound3V23Slot;
    private static int playOutbound2V25Id;
    private static int playOutbound2V33Id;
    private static int playOutbound8V14Slot;
    private static int playInbound1V4Slot;
    private static int playOutbound13V38Slot;
    private static int playOutbound15V15Id;
    private static int playInbound2V9Id;
    private static int playDuplexOutboundV5Id;
    private static int playOutbound6V14Id;
    private static int playInbound2V15Id;
    private static int playOutbound19V47Id;
    private static int playInbound2V15Slot;
    private static int loginDuplexOutboundV11Id;
    private static int playDuplexOutboundV25Slot;
    private static int playOutbound1V5Id;
    private static int playOutbound2V23Slot;
    private static int playDuplexInboundV33Slot;
    private static int playOutbound4V25Id;
    private static int playDuplexOutboundV47Slot;
    private static int playOutbound8V11Slot;
    private static int playOutbound9V14Id;
    private static int playInbound1V9Slot;
    private static int playOutbound18V9Slot;
    private static int playOutbound13V14Slot;
    private static int loginOutbound2V11Slot;
    private static int playOutbound14V46Id;
    private static int playDuplexOutboundV33Slot;
    private static int playOutbound3V9Slot;
    private static int playOutbound14V25Id;
    private static int playOutbound8V7Id;
    private static int playOutbound19V16Id;
    private static int playOutbound4V33Id;
    private static int playOutbound14V39Id;
    private static int playOutbound12V5Slot;
    private static int playOutbound19V20Id;
    private static int playOutbound10V7Id;
    private static int playDuplexInboundV46Id;
    private static int playOutbound15V7Id;
    private static int playOutbound3V11Id;
    private static int playOutbound4V15Id;
    private static int playOutbound1V13Slot;
    private static int playOutbound19V14Slot;
    private static int playOutbound2V11Id;
    private static int playOutbound9V23Slot;
    private static int playOutbound9V7Slot;
    private static int playOutbound17V15Id;
    private static int playOutbound12V11Id;
    private static int playOutbound9V9Slot;
    private static int playDuplexInboundV16Id;
    private static int playInbound1V47Id;
    private static int playOutbound10V23Id;
    private static int playOutbound11V47Slot;
    private static int playDuplexInboundV4Slot;
    private static int playOutbound19V7Slot;
    private static int playOutbound15V18Slot;
    private static int playDuplexOutboundV28Slot;
    private static int playInbound1V16Slot;
    private static int playInbound2V10Id;
    private static int playDuplexInboundV13Slot;
    private static int playOutbound6V9Id;
    private static int playOutbound12V10Slot;
    private static int playOutbound3V14Id;
    private static int playOutbound5V10Slot;
    private static int playOutbound14V46Slot;
    private static int playOutbound14V47Slot;
    private static int playDuplexInboundV47Slot;
    private static int playInbound2V6Slot;
    private static int playOutbound14V9Id;
    private static int playInbound1V39Slot;
    /**
     * The constructor uses this value as a packet id, not as a size. It is the id paired with
     * ProtocolVersion.V11 in the table for received LoginDuplexPacket instances.
     */
    private static int length;
    /**
     * Length of the PlayOutboundPacket2 table, which gets thirteen entries, V47 down to V5. It has
     * no V15 or V9 entry, both of which the PlayOutboundPacket3 table has.
     */
    private static int playOutbound2Count;
    private static int playOutbound6V9Slot;
    private static int playOutbound7V28Slot;
    private static int playOutbound5V7Slot;
    private static int playOutbound7V13Id;
    private static int loginOutbound1V11Slot;
    private static int playDuplexOutboundV14Id;
    private static int playOutbound9V47Slot;
    private static int playOutbound19V10Slot;
    private static int playOutbound17V5Slot;
    private static int playOutbound9V11Slot;
    private static int playOutbound7V11Id;
    /**
     * Length of the table used when PlayDuplexPacket is sent. It is a separate field from
     * playDuplexInboundCount because the outgoing and incoming tables for that class cover
     * different versions: sixteen entries here against seventeen for the incoming one.
     */
    private static int playDuplexOutboundCount;
    private static int playOutbound19V28Slot;
    private static int playOutbound9V5Slot;
    private static int playOutbound15V14Id;
    private static int playOutbound2V47Slot;
    private static int playOutbound13V36Id;
    /**
     * Length of the PlayOutboundPacket5 table, which gets only four entries: V10, V9, V7 and V5.
     */
    private static int playOutbound5Count;
    private static int playOutbound13V47Slot;
    private static int playOutbound16V11Slot;
    private static int playOutbound14V11Slot;
    private static int playOutbound9V5Id;
    private static int playInbound2V36Id;
    private static int playOutbound11V36Id;
    private static int playInbound1V46Slot;
    private static int playOutbound17V11Slot;
    private static int playOutbound7V16Slot;
    private static int playOutbound17V10Id;
    private static int playInbound1V33Id;
    private static int playOutbound4V25Slot;
    private static int playDuplexInboundV10Id;
    private static int playOutbound19V46Id;
    private static int playOutbound2V23Id;
    private static int playOutbound19V28Id;
    private static int playOutbound19V36Slot;
    private static int playOutbound2V14Slot;
    private static int playOutbound16V5Id;
    private static int playOutbound17V15Slot;
    private static int playOutbound8V47Slot;
    private static int playOutbound6V36Id;
    private static int playOutbound4V23Slot;
    private static int playDuplexOutboundV46Slot;
    private static int playOutbound4V46Slot;
    private static int playInbound1V33Slot;
    private static int playOutbound8V28Id;
    private static int playDuplexInboundV11Slot;
    private static int loginOutbound2V9Id;
    private static int playOutbound7V36Slot;
    private static int playOutbound17V7Slot;
    private static int playOutbound2V36Id;
    private static int playOutbound8V11Id;
    private static int handshakeOutbound1V47Slot;
    private static int playInbound1V47Slot;
    private static int playOutbound6V46Slot;
    private static int playOutbound7V25Id;
    /**
     * An array of maps from an Integer id to a supplier of inbound packets, matching the
     * constructor references given to registerPacketSupplier. When such a supplier wraps a
     * reference like PlayInboundPacket1::new, each call to get() builds a new packet object. Like
     * loginIdMaps, it is final and set once in the constructor.
     */
    private final Map<Integer, Supplier<? extends InboundPacket>>[] loginSuppliers;
    private static int playDuplexInboundV39Id;
    private static int playOutbound8V20Id;

    /**
     * Runs every registration eagerly, so the registry is complete when the constructor returns.
     * Each packet costs one array allocation plus one newMemberKey call per entry. A Slot field
     * outside its table's range throws ArrayIndexOutOfBoundsException, and a negative Count throws
     * NegativeArraySizeException. Either one ends construction, so no partly registered instance
     * escapes to the caller.
     */
    public PacketRegistry() {
        // The five map arrays are assigned before any register call. A registration that writes
        // into them therefore finds them in place, and moving a register call above these lines
        // would let it see fields not yet assigned. Because they are final, the compiler also
        // refuses any path that leaves one unassigned or assigns it twice.
        loginIdMaps = newMapArray(HashMap::new);
        playIdMaps = newMapArray(HashMap::new);
        handshakeSuppliers = newMapArray(HashMap::new);
        loginSuppliers = newMapArray(HashMap::new);
        playSuppliers = newMapArray(HashMap::new);

        // Each packet gets a table of (protocol version, packet id) entries; table sizes and slots are static constants.
        PacketMapping[] handshakeInboundMappings = new PacketMapping[handshakeInboundCount];
        // The only table for a received handshake packet has a single V11 entry. In this state,
        // HandshakeInboundPacket is known only under that version.
        handshakeInboundMappings[handshakeInboundV11Slot] = newMemberKey(ProtocolVersion.V11, handshakeInboundV11Id);
        // HandshakeInboundPacket::new is a Supplier, not a packet. No HandshakeInboundPacket is
        // created during registration; one is built only when the supplier's get() is called
        // later.
        registerPacketSupplier(HandshakeInboundPacket::new, ProtocolState.HANDSHAKE, handshakeInboundMappings);

        PacketMapping[] handshakeOutbound1Mappings = new PacketMapping[handshakeOutbound1Count];
        // The handshake table for HandshakeOutboundPacket1 has only a V47 entry. The Class
        // literal, not a constructor reference, is passed on, because registerPacketId works from
        // types rather than from factories.
        handshakeOutbound1Mappings[handshakeOutbound1V47Slot] = newMemberKey(ProtocolVersion.V47, handshakeOutbound1V47Id);
        registerPacketId(HandshakeOutboundPacket1.class, ProtocolState.HANDSHAKE, handshakeOutbound1Mappings);

        PacketMapping[] handshakeOutbound2Mappings = new PacketMapping[handshakeOutbound2Count];
        // The V47 id for HandshakeOutboundPacket2 comes from the static field index rather than
        // from a field ending in Id. The table length comes from handshakeOutbound2Count and the
        // position from handshakeOutbound2V47Slot, as for the other tables.
        handshakeOutbound2Mappings[handshakeOutbound2V47Slot] = newMemberKey(ProtocolVersion.V47, index);
        registerPacketId(HandshakeOutboundPacket2.class, ProtocolState.HANDSHAKE, handshakeOutbound2Mappings);

        // LoginDuplexPacket is registered twice in the LOGIN state: here through its constructor
        // as a received packet, and again below through its Class as a sent packet. The two
        // directions use separate tables, so their slots and ids for the same version are
        // independent fields.
        PacketMapping[] loginDuplexInboundMappings = new PacketMapping[loginDuplexInboundCount];
        // The V11 id here is the static field length. The V9 entry on the next line uses
        // loginDuplexInboundV9Id as usual.
        loginDuplexInboundMappings[loginDuplexInboundV11Slot] = newMemberKey(ProtocolVersion.V11, length);
        // The stores run in source order. If loginDuplexInboundV9Slot equalled
        // loginDuplexInboundV11Slot, this V9 entry would replace the V11 one, and
        // registerPacketSupplier would receive an array with that version absent and one null
        // position.
        loginDuplexInboundMappings[loginDuplexInboundV9Slot] = newMemberKey(ProtocolVersion.V9, loginDuplexInboundV9Id);
        registerPacketSupplier(LoginDuplexPacket::new, ProtocolState.LOGIN, loginDuplexInboundMappings);

        PacketMapping[] loginOutbound1Mappings = new PacketMapping[loginOutbound1Count];
        // LoginOutboundPacket1 has entries only for V11 and V9, the same two versions as every
        // other LOGIN table here.
        loginOutbound1Mappings[loginOutbound1V11Slot] = newMemberKey(ProtocolVersion.V11, loginOutbound1V11Id);
        loginOutbound1Mappings[loginOutbound1V9Slot] = newMemberKey(ProtocolVersion.V9, loginOutbound1V9Id);
        registerPacketId(LoginOutboundPacket1.class, ProtocolState.LOGIN, loginOutbound1Mappings);

        PacketMapping[] loginDuplexOutboundMappings = new PacketMapping[loginDuplexOutboundCount];
        // This is the sending-side table for LoginDuplexPacket. It covers the same two versions as
        // the receiving table above, but the ids come from loginDuplexOutboundV11Id and
        // loginDuplexOutboundV9Id.
        loginDuplexOutboundMappings[loginDuplexOutboundV11Slot] = newMemberKey(ProtocolVersion.V11, loginDuplexOutboundV11Id);
        loginDuplexOutboundMappings[loginDuplexOutboundV9Slot] = newMemberKey(ProtocolVersion.V9, loginDuplexOutboundV9Id);
        registerPacketId(LoginDuplexPacket.class, ProtocolState.LOGIN, loginDuplexOutboundMappings);

        PacketMapping[] loginOutbound2Mappings = new PacketMapping[loginOutbound2Count];
        // LoginOutboundPacket2 closes the LOGIN state. Every LOGIN table has exactly two stores,
        // V11 then V9.
        loginOutbound2Mappings[loginOutbound2V11Slot] = newMemberKey(ProtocolVersion.V11, loginOutbound2V11Id);
        loginOutbound2Mappings[loginOutbound2V9Slot] = newMemberKey(ProtocolVersion.V9, loginOutbound2V9Id);
        registerPacketId(LoginOutboundPacket2.class, ProtocolState.LOGIN, loginOutbound2Mappings);

        PacketMapping[] playInbound1Mappings = new PacketMapping[playInbound1Count];
        // PlayInbound1 gets ten entries: V47, V46, V39, V38, V33, V16, V15, V9, V7 and V4. The
        // lines list versions from newest to oldest, but each entry's array position is set by its
        // Slot field, so reordering these lines does not change the table unless two slots
        // collide.
        playInbound1Mappings[playInbound1V47Slot] = newMemberKey(ProtocolVersion.V47, playInbound1V47Id);
        playInbound1Mappings[playInbound1V46Slot] = newMemberKey(ProtocolVersion.V46, playInbound1V46Id);
        playInbound1Mappings[playInbound1V39Slot] = newMemberKey(ProtocolVersion.V39, playInbound1V39Id);
        playInbound1Mappings[playInbound1V38Slot] = newMemberKey(ProtocolVersion.V38, playInbound1V38Id);
        playInbound1Mappings[playInbound1V33Slot] = newMemberKey(ProtocolVersion.V33, playInbound1V33Id);
        playInbound1Mappings[playInbound1V16Slot] = newMemberKey(ProtocolVersion.V16, playInbound1V16Id);
        playInbound1Mappings[playInbound1V15Slot] = newMemberKey(ProtocolVersion.V15, playInbound1V15Id);
        playInbound1Mappings[playInbound1V9Slot] = newMemberKey(ProtocolVersion.V9, playInbound1V9Id);
        playInbound1Mappings[playInbound1V7Slot] = newMemberKey(ProtocolVersion.V7, playInbound1V7Id);
        playInbound1Mappings[playInbound1V4Slot] = newMemberKey(ProtocolVersion.V4, playInbound1V4Id);
        // This is the first PLAY-state supplier registration. It and the two that follow are the
        // only play tables given to registerPacketSupplier, and all three go down to V4.
        registerPacketSupplier(PlayInboundPacket1::new, ProtocolState.PLAY, playInbound1Mappings);

        PacketMapping[] playInbound2Mappings = new PacketMapping[playInbound2Count];
        // PlayInbound2 gets seventeen entries, V47 down to V4. Its V6 entry is the only use of
        // ProtocolVersion.V6 anywhere in this constructor.
        playInbound2Mappings[playInbound2V47Slot] = newMemberKey(ProtocolVersion.V47, playInbound2V47Id);
        playInbound2Mappings[playInbound2V46Slot] = newMemberKey(ProtocolVersion.V46, playInbound2V46Id);
        playInbound2Mappings[playInbound2V39Slot] = newMemberKey(ProtocolVersion.V39, playInbound2V39Id);
        playInbound2Mappings[playInbound2V36Slot] = newMemberKey(ProtocolVersion.V36, playInbound2V36Id);
        playInbound2Mappings[playInbound2V33Slot] = newMemberKey(ProtocolVersion.V33, playInbound2V33Id);
        playInbound2Mappings[playInbound2V25Slot] = newMemberKey(ProtocolVersion.V25, playInbound2V25Id);
        playInbound2Mappings[playInbound2V20Slot] = newMemberKey(ProtocolVersion.V20, playInbound2V20Id);
        playInbound2Mappings[playInbound2V16Slot] = newMemberKey(ProtocolVersion.V16, playInbound2V16Id);
        playInbound2Mappings[playInbound2V15Slot] = newMemberKey(ProtocolVersion.V15, playInbound2V15Id);
        playInbound2Mappings[playInbound2V14Slot] = newMemberKey(ProtocolVersion.V14, playInbound2V14Id);
        playInbound2Mappings[playInbound2V13Slot] = newMemberKey(ProtocolVersion.V13, playInbound2V13Id);
        playInbound2Mappings[playInbound2V11Slot] = newMemberKey(ProtocolVersion.V11, playInbound2V11Id);
        playInbound2Mappings[playInbound2V10Slot] = newMemberKey(ProtocolVersion.V10, playInbound2V10Id);
        playInbound2Mappings[playInbound2V9Slot] = newMemberKey(ProtocolVersion.V9, playInbound2V9Id);
        playInbound2Mappings[playInbound2V7Slot] = newMemberKey(ProtocolVersion.V7, playInbound2V7Id);
        playInbound2Mappings[playInbound2V6Slot] = newMemberKey(ProtocolVersion.V6, playInbound2V6Id);
        playInbound2Mappings[playInbound2V4Slot] = newMemberKey(ProtocolVersion.V4, playInbound2V4Id);
        // PlayInboundPacket2::new is handed over unevaluated, like the other constructor
        // references, so registration never runs a packet constructor.
        registerPacketSupplier(PlayInboundPacket2::new, ProtocolState.PLAY, playInbound2Mappings);

        PacketMapping[] playDuplexInboundMappings = new PacketMapping[playDuplexInboundCount];
        // The receiving-side PlayDuplexPacket table gets seventeen entries. Compared with the
        // PlayInboundPacket2 table, it adds V38 and has no V6 entry. It also includes V39, V38,
        // V10 and V4, none of which appear in the sending-side table for the same class below.
        playDuplexInboundMappings[playDuplexInboundV47Slot] = newMemberKey(ProtocolVersion.V47, playDuplexInboundV47Id);
        playDuplexInboundMappings[playDuplexInboundV46Slot] = newMemberKey(ProtocolVersion.V46, playDuplexInboundV46Id);
        playDuplexInboundMappings[playDuplexInboundV39Slot] = newMemberKey(ProtocolVersion.V39, playDuplexInboundV39Id);
        playDuplexInboundMappings[playDuplexInboundV38Slot] = newMemberKey(ProtocolVersion.V38, playDuplexInboundV38Id);
        playDuplexInboundMappings[playDuplexInboundV36Slot] = newMemberKey(ProtocolVersion.V36, playDuplexInboundV36Id);
        playDuplexInboundMappings[playDuplexInboundV33Slot] = newMemberKey(ProtocolVersion.V33, playDuplexInboundV33Id);
        playDuplexInboundMappings[playDuplexInboundV25Slot] = newMemberKey(ProtocolVersion.V25, playDuplexInboundV25Id);
        playDuplexInboundMappings[playDuplexInboundV20Slot] = newMemberKey(ProtocolVersion.V20, playDuplexInboundV20Id);
        playDuplexInboundMappings[playDuplexInboundV16Slot] = newMemberKey(ProtocolVersion.V16, playDuplexInboundV16Id);
        playDuplexInboundMappings[playDuplexInboundV15Slot] = newMemberKey(ProtocolVersion.V15, playDuplexInboundV15Id);
        playDuplexInboundMappings[playDuplexInboundV14Slot] = newMemberKey(ProtocolVersion.V14, playDuplexInboundV14Id);
        playDuplexInboundMappings[playDuplexInboundV13Slot] = newMemberKey(ProtocolVersion.V13, playDuplexInboundV13Id);
        playDuplexInboundMappings[playDuplexInboundV11Slot] = newMemberKey(ProtocolVersion.V11, playDuplexInboundV11Id);
        playDuplexInboundMappings[playDuplexInboundV10Slot] = newMemberKey(ProtocolVersion.V10, playDuplexInboundV10Id);
        playDuplexInboundMappings[playDuplexInboundV9Slot] = newMemberKey(ProtocolVersion.V9, playDuplexInboundV9Id);
        playDuplexInboundMappings[playDuplexInboundV7Slot] = newMemberKey(ProtocolVersion.V7, playDuplexInboundV7Id);
        playDuplexInboundMappings[playDuplexInboundV4Slot] = newMemberKey(ProtocolVersion.V4, playDuplexInboundV4Id);
        // PlayDuplexPacket, like LoginDuplexPacket, is registered as a supplier here and again by
        // Class further down. A change to its ids for one direction does not affect the other.
        registerPacketSupplier(PlayDuplexPacket::new, ProtocolState.PLAY, playDuplexInboundMappings);

        // PlayOutboundPacket1 gets six entries, V20, V16, V14, V13, V11 and V5. Its newest entry
        // is V20, so this table has no entry for any version above that.
        PacketMapping[] playOutbound1Mappings = new PacketMapping[playOutbound1Count];
        playOutbound1Mappings[playOutbound1V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound1V20Id);
        playOutbound1Mappings[playOutbound1V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound1V16Id);
        playOutbound1Mappings[playOutbound1V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound1V14Id);
        playOutbound1Mappings[playOutbound1V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound1V13Id);
        playOutbound1Mappings[playOutbound1V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound1V11Id);
        playOutbound1Mappings[playOutbound1V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound1V5Id);
        // From here to the end, every play table goes to registerPacketId with a Class literal.
        // Each of these sending-side tables ends at V5 and never uses V4.
        registerPacketId(PlayOutboundPacket1.class, ProtocolState.PLAY, playOutbound1Mappings);

        PacketMapping[] playOutbound2Mappings = new PacketMapping[playOutbound2Count];
        // PlayOutboundPacket2 gets thirteen entries, V47 down to V5, without V15 or V9.
        playOutbound2Mappings[playOutbound2V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound2V47Id);
        playOutbound2Mappings[playOutbound2V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound2V46Id);
        playOutbound2Mappings[playOutbound2V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound2V36Id);
        playOutbound2Mappings[playOutbound2V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound2V33Id);
        playOutbound2Mappings[playOutbound2V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound2V28Id);
        playOutbound2Mappings[playOutbound2V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound2V25Id);
        playOutbound2Mappings[playOutbound2V23Slot] = newMemberKey(ProtocolVersion.V23, playOutbound2V23Id);
        playOutbound2Mappings[playOutbound2V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound2V20Id);
        playOutbound2Mappings[playOutbound2V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound2V16Id);
        playOutbound2Mappings[playOutbound2V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound2V14Id);
        playOutbound2Mappings[playOutbound2V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound2V13Id);
        playOutbound2Mappings[playOutbound2V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound2V11Id);
        playOutbound2Mappings[playOutbound2V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound2V5Id);
        registerPacketId(PlayOutboundPacket2.class, ProtocolState.PLAY, playOutbound2Mappings);

        PacketMapping[] playOutbound3Mappings = new PacketMapping[playOutbound3Count];
        // PlayOutboundPacket3 gets fifteen entries. It adds V15 and V9 to the PlayOutboundPacket2
        // version set.
        playOutbound3Mappings[playOutbound3V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound3V47Id);
        playOutbound3Mappings[playOutbound3V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound3V46Id);
        playOutbound3Mappings[playOutbound3V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound3V36Id);
        playOutbound3Mappings[playOutbound3V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound3V33Id);
        playOutbound3Mappings[playOutbound3V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound3V28Id);
        playOutbound3Mappings[playOutbound3V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound3V25Id);
        playOutbound3Mappings[playOutbound3V23Slot] = newMemberKey(ProtocolVersion.V23, playOutbound3V23Id);
        playOutbound3Mappings[playOutbound3V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound3V20Id);
        playOutbound3Mappings[playOutbound3V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound3V16Id);
        playOutbound3Mappings[playOutbound3V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound3V15Id);
        playOutbound3Mappings[playOutbound3V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound3V14Id);
        playOutbound3Mappings[playOutbound3V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound3V13Id);
        playOutbound3Mappings[playOutbound3V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound3V11Id);
        playOutbound3Mappings[playOutbound3V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound3V9Id);
        playOutbound3Mappings[playOutbound3V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound3V5Id);
        registerPacketId(PlayOutboundPacket3.class, ProtocolState.PLAY, playOutbound3Mappings);

        PacketMapping[] playOutbound4Mappings = new PacketMapping[playOutbound4Count];
        // PlayOutboundPacket4 repeats the fifteen-version set of PlayOutboundPacket3 with its own
        // slot and id fields.
        playOutbound4Mappings[playOutbound4V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound4V47Id);
        playOutbound4Mappings[playOutbound4V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound4V46Id);
        playOutbound4Mappings[playOutbound4V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound4V36Id);
        playOutbound4Mappings[playOutbound4V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound4V33Id);
        playOutbound4Mappings[playOutbound4V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound4V28Id);
        playOutbound4Mappings[playOutbound4V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound4V25Id);
        playOutbound4Mappings[playOutbound4V23Slot] = newMemberKey(ProtocolVersion.V23, playOutbound4V23Id);
        playOutbound4Mappings[playOutbound4V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound4V20Id);
        playOutbound4Mappings[playOutbound4V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound4V16Id);
        playOutbound4Mappings[playOutbound4V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound4V15Id);
        playOutbound4Mappings[playOutbound4V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound4V14Id);
        playOutbound4Mappings[playOutbound4V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound4V13Id);
        playOutbound4Mappings[playOutbound4V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound4V11Id);
        playOutbound4Mappings[playOutbound4V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound4V9Id);
        playOutbound4Mappings[playOutbound4V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound4V5Id);
        registerPacketId(PlayOutboundPacket4.class, ProtocolState.PLAY, playOutbound4Mappings);

        PacketMapping[] playOutbound5Mappings = new PacketMapping[playOutbound5Count];
        // PlayOutboundPacket5 gets only four entries, V10, V9, V7 and V5, so this packet has no id
        // for any version newer than V10.
        playOutbound5Mappings[playOutbound5V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound5V10Id);
        playOutbound5Mappings[playOutbound5V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound5V9Id);
        playOutbound5Mappings[playOutbound5V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound5V7Id);
        playOutbound5Mappings[playOutbound5V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound5V5Id);
        registerPacketId(PlayOutboundPacket5.class, ProtocolState.PLAY, playOutbound5Mappings);

        PacketMapping[] playDuplexOutboundMappings = new PacketMapping[playDuplexOutboundCount];
        // The sending-side PlayDuplexPacket table gets sixteen entries, V47 down to V5. It
        // includes V28, V23 and V5, which the receiving-side table for the class does not have.
        playDuplexOutboundMappings[playDuplexOutboundV47Slot] = newMemberKey(ProtocolVersion.V47, playDuplexOutboundV47Id);
        playDuplexOutboundMappings[playDuplexOutboundV46Slot] = newMemberKey(ProtocolVersion.V46, playDuplexOutboundV46Id);
        playDuplexOutboundMappings[playDuplexOutboundV36Slot] = newMemberKey(ProtocolVersion.V36, playDuplexOutboundV36Id);
        playDuplexOutboundMappings[playDuplexOutboundV33Slot] = newMemberKey(ProtocolVersion.V33, playDuplexOutboundV33Id);
        playDuplexOutboundMappings[playDuplexOutboundV28Slot] = newMemberKey(ProtocolVersion.V28, playDuplexOutboundV28Id);
        playDuplexOutboundMappings[playDuplexOutboundV25Slot] = newMemberKey(ProtocolVersion.V25, playDuplexOutboundV25Id);
        playDuplexOutboundMappings[playDuplexOutboundV23Slot] = newMemberKey(ProtocolVersion.V23, playDuplexOutboundV23Id);
        playDuplexOutboundMappings[playDuplexOutboundV20Slot] = newMemberKey(ProtocolVersion.V20, playDuplexOutboundV20Id);
        playDuplexOutboundMappings[playDuplexOutboundV16Slot] = newMemberKey(ProtocolVersion.V16, playDuplexOutboundV16Id);
        playDuplexOutboundMappings[playDuplexOutboundV15Slot] = newMemberKey(ProtocolVersion.V15, playDuplexOutboundV15Id);
        playDuplexOutboundMappings[playDuplexOutboundV14Slot] = newMemberKey(ProtocolVersion.V14, playDuplexOutboundV14Id);
        playDuplexOutboundMappings[playDuplexOutboundV13Slot] = newMemberKey(ProtocolVersion.V13, playDuplexOutboundV13Id);
        playDuplexOutboundMappings[playDuplexOutboundV11Slot] = newMemberKey(ProtocolVersion.V11, playDuplexOutboundV11Id);
        playDuplexOutboundMappings[playDuplexOutboundV9Slot] = newMemberKey(ProtocolVersion.V9, playDuplexOutboundV9Id);
        playDuplexOutboundMappings[playDuplexOutboundV7Slot] = newMemberKey(ProtocolVersion.V7, playDuplexOutboundV7Id);
        playDuplexOutboundMappings[playDuplexOutboundV5Slot] = newMemberKey(ProtocolVersion.V5, playDuplexOutboundV5Id);
        // This registration is keyed by PlayDuplexPacket.class. Sending that class looks up this
        // table, not the one given to registerPacketSupplier above.
        registerPacketId(PlayDuplexPacket.class, ProtocolState.PLAY, playDuplexOutboundMappings);

        PacketMapping[] playOutbound6Mappings = new PacketMapping[playOutbound6Count];
        // PlayOutboundPacket6 gets the same sixteen versions as the sending-side PlayDuplexPacket
        // table.
        playOutbound6Mappings[playOutbound6V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound6V47Id);
        playOutbound6Mappings[playOutbound6V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound6V46Id);
        playOutbound6Mappings[playOutbound6V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound6V36Id);
        playOutbound6Mappings[playOutbound6V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound6V33Id);
        playOutbound6Mappings[playOutbound6V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound6V28Id);
        playOutbound6Mappings[playOutbound6V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound6V25Id);
        playOutbound6Mappings[playOutbound6V23Slot] = newMemberKey(ProtocolVersion.V23, playOutbound6V23Id);
        playOutbound6Mappings[playOutbound6V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound6V20Id);
        playOutbound6Mappings[playOutbound6V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound6V16Id);
        playOutbound6Mappings[playOutbound6V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound6V15Id);
        playOutbound6Mappings[playOutbound6V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound6V14Id);
        playOutbound6Mappings[playOutbound6V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound6V13Id);
        playOutbound6Mappings[playOutbound6V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound6V11Id);
        playOutbound6Mappings[playOutbound6V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound6V9Id);
        playOutbound6Mappings[playOutbound6V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound6V7Id);
        playOutbound6Mappings[playOutbound6V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound6V5Id);
        registerPacketId(PlayOutboundPacket6.class, ProtocolState.PLAY, playOutbound6Mappings);

        PacketMapping[] playOutbound7Mappings = new PacketMapping[playOutbound7Count];
        // PlayOutboundPacket7 gets fifteen entries. This is the PlayOutboundPacket6 version set
        // without V33.
        playOutbound7Mappings[playOutbound7V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound7V47Id);
        playOutbound7Mappings[playOutbound7V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound7V46Id);
        playOutbound7Mappings[playOutbound7V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound7V36Id);
        playOutbound7Mappings[playOutbound7V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound7V28Id);
        playOutbound7Mappings[playOutbound7V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound7V25Id);
        playOutbound7Mappings[playOutbound7V23Slot] = newMemberKey(ProtocolVersion.V23, playOutbound7V23Id);
        playOutbound7Mappings[playOutbound7V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound7V20Id);
        playOutbound7Mappings[playOutbound7V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound7V16Id);
        playOutbound7Mappings[playOutbound7V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound7V15Id);
        playOutbound7Mappings[playOutbound7V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound7V14Id);
        playOutbound7Mappings[playOutbound7V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound7V13Id);
        playOutbound7Mappings[playOutbound7V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound7V11Id);
        playOutbound7Mappings[playOutbound7V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound7V9Id);
        playOutbound7Mappings[playOutbound7V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound7V7Id);
        playOutbound7Mappings[playOutbound7V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound7V5Id);
        registerPacketId(PlayOutboundPacket7.class, ProtocolState.PLAY, playOutbound7Mappings);

        PacketMapping[] playOutbound8Mappings = new PacketMapping[playOutbound8Count];
        // PlayOutboundPacket8 uses the same fifteen versions as PlayOutboundPacket7, V33 likewise
        // absent.
        playOutbound8Mappings[playOutbound8V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound8V47Id);
        playOutbound8Mappings[playOutbound8V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound8V46Id);
        playOutbound8Mappings[playOutbound8V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound8V36Id);
        playOutbound8Mappings[playOutbound8V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound8V28Id);
        playOutbound8Mappings[playOutbound8V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound8V25Id);
        playOutbound8Mappings[playOutbound8V23Slot] = newMemberKey(ProtocolVersion.V23, playOutbound8V23Id);
        playOutbound8Mappings[playOutbound8V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound8V20Id);
        playOutbound8Mappings[playOutbound8V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound8V16Id);
        playOutbound8Mappings[playOutbound8V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound8V15Id);
        playOutbound8Mappings[playOutbound8V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound8V14Id);
        playOutbound8Mappings[playOutbound8V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound8V13Id);
        playOutbound8Mappings[playOutbound8V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound8V11Id);
        playOutbound8Mappings[playOutbound8V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound8V9Id);
        playOutbound8Mappings[playOutbound8V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound8V7Id);
        playOutbound8Mappings[playOutbound8V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound8V5Id);
        registerPacketId(PlayOutboundPacket8.class, ProtocolState.PLAY, playOutbound8Mappings);

        PacketMapping[] playOutbound9Mappings = new PacketMapping[playOutbound9Count];
        // PlayOutboundPacket9 gets seventeen entries, V47 down to V5. It includes V38, which the
        // PlayOutboundPacket6 to PlayOutboundPacket8 tables do not.
        playOutbound9Mappings[playOutbound9V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound9V47Id);
        playOutbound9Mappings[playOutbound9V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound9V46Id);
        playOutbound9Mappings[playOutbound9V38Slot] = newMemberKey(ProtocolVersion.V38, playOutbound9V38Id);
        playOutbound9Mappings[playOutbound9V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound9V36Id);
        playOutbound9Mappings[playOutbound9V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound9V33Id);
        playOutbound9Mappings[playOutbound9V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound9V28Id);
        playOutbound9Mappings[playOutbound9V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound9V25Id);
        playOutbound9Mappings[playOutbound9V23Slot] = newMemberKey(ProtocolVersion.V23, playOutbound9V23Id);
        playOutbound9Mappings[playOutbound9V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound9V20Id);
        playOutbound9Mappings[playOutbound9V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound9V16Id);
        playOutbound9Mappings[playOutbound9V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound9V15Id);
        playOutbound9Mappings[playOutbound9V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound9V14Id);
        playOutbound9Mappings[playOutbound9V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound9V13Id);
        playOutbound9Mappings[playOutbound9V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound9V11Id);
        playOutbound9Mappings[playOutbound9V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound9V9Id);
        playOutbound9Mappings[playOutbound9V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound9V7Id);
        playOutbound9Mappings[playOutbound9V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound9V5Id);
        registerPacketId(PlayOutboundPacket9.class, ProtocolState.PLAY, playOutbound9Mappings);

        PacketMapping[] playOutbound10Mappings = new PacketMapping[playOutbound10Count];
        // PlayOutboundPacket10 has the same seventeen versions as PlayOutboundPacket9, each with
        // its own slot and id field.
        playOutbound10Mappings[playOutbound10V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound10V47Id);
        playOutbound10Mappings[playOutbound10V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound10V46Id);
        playOutbound10Mappings[playOutbound10V38Slot] = newMemberKey(ProtocolVersion.V38, playOutbound10V38Id);
        playOutbound10Mappings[playOutbound10V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound10V36Id);
        playOutbound10Mappings[playOutbound10V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound10V33Id);
        playOutbound10Mappings[playOutbound10V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound10V28Id);
        playOutbound10Mappings[playOutbound10V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound10V25Id);
        playOutbound10Mappings[playOutbound10V23Slot] = newMemberKey(ProtocolVersion.V23, playOutbound10V23Id);
        playOutbound10Mappings[playOutbound10V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound10V20Id);
        playOutbound10Mappings[playOutbound10V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound10V16Id);
        playOutbound10Mappings[playOutbound10V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound10V15Id);
        playOutbound10Mappings[playOutbound10V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound10V14Id);
        playOutbound10Mappings[playOutbound10V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound10V13Id);
        playOutbound10Mappings[playOutbound10V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound10V11Id);
        playOutbound10Mappings[playOutbound10V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound10V9Id);
        playOutbound10Mappings[playOutbound10V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound10V7Id);
        playOutbound10Mappings[playOutbound10V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound10V5Id);
        registerPacketId(PlayOutboundPacket10.class, ProtocolState.PLAY, playOutbound10Mappings);

        PacketMapping[] playOutbound11Mappings = new PacketMapping[playOutbound11Count];
        // PlayOutboundPacket11 gets seven entries, V47 and V39 down to V25. It has nothing below
        // V25, so it is the only sending-side play table that does not reach V5.
        playOutbound11Mappings[playOutbound11V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound11V47Id);
        playOutbound11Mappings[playOutbound11V39Slot] = newMemberKey(ProtocolVersion.V39, playOutbound11V39Id);
        playOutbound11Mappings[playOutbound11V38Slot] = newMemberKey(ProtocolVersion.V38, playOutbound11V38Id);
        playOutbound11Mappings[playOutbound11V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound11V36Id);
        playOutbound11Mappings[playOutbound11V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound11V33Id);
        playOutbound11Mappings[playOutbound11V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound11V28Id);
        playOutbound11Mappings[playOutbound11V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound11V25Id);
        registerPacketId(PlayOutboundPacket11.class, ProtocolState.PLAY, playOutbound11Mappings);

        PacketMapping[] playOutbound12Mappings = new PacketMapping[playOutbound12Count];
        // PlayOutboundPacket12 gets seven entries, V14, V13, V11, V10, V9, V7 and V5. Its newest
        // version is V14.
        playOutbound12Mappings[playOutbound12V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound12V14Id);
        playOutbound12Mappings[playOutbound12V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound12V13Id);
        playOutbound12Mappings[playOutbound12V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound12V11Id);
        playOutbound12Mappings[playOutbound12V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound12V10Id);
        playOutbound12Mappings[playOutbound12V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound12V9Id);
        playOutbound12Mappings[playOutbound12V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound12V7Id);
        playOutbound12Mappings[playOutbound12V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound12V5Id);
        registerPacketId(PlayOutboundPacket12.class, ProtocolState.PLAY, playOutbound12Mappings);

        PacketMapping[] playOutbound13Mappings = new PacketMapping[playOutbound13Count];
        // PlayOutboundPacket13 gets sixteen entries. It includes V39, V38 and V10 but has no V25,
        // V23 or V16 entry.
        playOutbound13Mappings[playOutbound13V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound13V47Id);
        playOutbound13Mappings[playOutbound13V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound13V46Id);
        playOutbound13Mappings[playOutbound13V39Slot] = newMemberKey(ProtocolVersion.V39, playOutbound13V39Id);
        playOutbound13Mappings[playOutbound13V38Slot] = newMemberKey(ProtocolVersion.V38, playOutbound13V38Id);
        playOutbound13Mappings[playOutbound13V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound13V36Id);
        playOutbound13Mappings[playOutbound13V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound13V33Id);
        playOutbound13Mappings[playOutbound13V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound13V28Id);
        playOutbound13Mappings[playOutbound13V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound13V20Id);
        playOutbound13Mappings[playOutbound13V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound13V15Id);
        playOutbound13Mappings[playOutbound13V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound13V14Id);
        playOutbound13Mappings[playOutbound13V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound13V13Id);
        playOutbound13Mappings[playOutbound13V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound13V11Id);
        playOutbound13Mappings[playOutbound13V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound13V10Id);
        playOutbound13Mappings[playOutbound13V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound13V9Id);
        playOutbound13Mappings[playOutbound13V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound13V7Id);
        playOutbound13Mappings[playOutbound13V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound13V5Id);
        registerPacketId(PlayOutboundPacket13.class, ProtocolState.PLAY, playOutbound13Mappings);

        PacketMapping[] playOutbound14Mappings = new PacketMapping[playOutbound14Count];
        // PlayOutboundPacket14 gets eighteen entries, the most of any table here. It covers V47
        // down to V5, including both V25 and V18.
        playOutbound14Mappings[playOutbound14V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound14V47Id);
        playOutbound14Mappings[playOutbound14V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound14V46Id);
        playOutbound14Mappings[playOutbound14V39Slot] = newMemberKey(ProtocolVersion.V39, playOutbound14V39Id);
        playOutbound14Mappings[playOutbound14V38Slot] = newMemberKey(ProtocolVersion.V38, playOutbound14V38Id);
        playOutbound14Mappings[playOutbound14V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound14V36Id);
        playOutbound14Mappings[playOutbound14V33Slot] = newMemberKey(ProtocolVersion.V33, playOutbound14V33Id);
        playOutbound14Mappings[playOutbound14V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound14V28Id);
        playOutbound14Mappings[playOutbound14V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound14V25Id);
        playOutbound14Mappings[playOutbound14V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound14V20Id);
        playOutbound14Mappings[playOutbound14V18Slot] = newMemberKey(ProtocolVersion.V18, playOutbound14V18Id);
        playOutbound14Mappings[playOutbound14V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound14V15Id);
        playOutbound14Mappings[playOutbound14V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound14V14Id);
        playOutbound14Mappings[playOutbound14V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound14V13Id);
        playOutbound14Mappings[playOutbound14V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound14V11Id);
        playOutbound14Mappings[playOutbound14V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound14V10Id);
        playOutbound14Mappings[playOutbound14V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound14V9Id);
        playOutbound14Mappings[playOutbound14V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound14V7Id);
        playOutbound14Mappings[playOutbound14V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound14V5Id);
        registerPacketId(PlayOutboundPacket14.class, ProtocolState.PLAY, playOutbound14Mappings);

        PacketMapping[] playOutbound15Mappings = new PacketMapping[playOutbound15Count];
        // PlayOutboundPacket15 gets ten entries, V20 down to V5. It is one of four tables, with
        // 14, 16 and 17, that use ProtocolVersion.V18.
        playOutbound15Mappings[playOutbound15V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound15V20Id);
        playOutbound15Mappings[playOutbound15V18Slot] = newMemberKey(ProtocolVersion.V18, playOutbound15V18Id);
        playOutbound15Mappings[playOutbound15V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound15V15Id);
        playOutbound15Mappings[playOutbound15V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound15V14Id);
        playOutbound15Mappings[playOutbound15V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound15V13Id);
        playOutbound15Mappings[playOutbound15V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound15V11Id);
        playOutbound15Mappings[playOutbound15V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound15V10Id);
        playOutbound15Mappings[playOutbound15V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound15V9Id);
        playOutbound15Mappings[playOutbound15V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound15V7Id);
        playOutbound15Mappings[playOutbound15V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound15V5Id);
        registerPacketId(PlayOutboundPacket15.class, ProtocolState.PLAY, playOutbound15Mappings);

        PacketMapping[] playOutbound16Mappings = new PacketMapping[playOutbound16Count];
        // PlayOutboundPacket16 uses exactly the ten versions of PlayOutboundPacket15.
        playOutbound16Mappings[playOutbound16V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound16V20Id);
        playOutbound16Mappings[playOutbound16V18Slot] = newMemberKey(ProtocolVersion.V18, playOutbound16V18Id);
        playOutbound16Mappings[playOutbound16V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound16V15Id);
        playOutbound16Mappings[playOutbound16V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound16V14Id);
        playOutbound16Mappings[playOutbound16V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound16V13Id);
        playOutbound16Mappings[playOutbound16V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound16V11Id);
        playOutbound16Mappings[playOutbound16V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound16V10Id);
        playOutbound16Mappings[playOutbound16V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound16V9Id);
        playOutbound16Mappings[playOutbound16V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound16V7Id);
        playOutbound16Mappings[playOutbound16V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound16V5Id);
        registerPacketId(PlayOutboundPacket16.class, ProtocolState.PLAY, playOutbound16Mappings);

        PacketMapping[] playOutbound17Mappings = new PacketMapping[playOutbound17Count];
        // PlayOutboundPacket17 uses the same ten versions again, V20 down to V5.
        playOutbound17Mappings[playOutbound17V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound17V20Id);
        playOutbound17Mappings[playOutbound17V18Slot] = newMemberKey(ProtocolVersion.V18, playOutbound17V18Id);
        playOutbound17Mappings[playOutbound17V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound17V15Id);
        playOutbound17Mappings[playOutbound17V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound17V14Id);
        playOutbound17Mappings[playOutbound17V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound17V13Id);
        playOutbound17Mappings[playOutbound17V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound17V11Id);
        playOutbound17Mappings[playOutbound17V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound17V10Id);
        playOutbound17Mappings[playOutbound17V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound17V9Id);
        playOutbound17Mappings[playOutbound17V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound17V7Id);
        playOutbound17Mappings[playOutbound17V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound17V5Id);
        registerPacketId(PlayOutboundPacket17.class, ProtocolState.PLAY, playOutbound17Mappings);

        PacketMapping[] playOutbound18Mappings = new PacketMapping[playOutbound18Count];
        // PlayOutboundPacket18 gets five entries, V11, V10, V9, V7 and V5. Its newest version is
        // V11.
        playOutbound18Mappings[playOutbound18V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound18V11Id);
        playOutbound18Mappings[playOutbound18V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound18V10Id);
        playOutbound18Mappings[playOutbound18V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound18V9Id);
        playOutbound18Mappings[playOutbound18V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound18V7Id);
        playOutbound18Mappings[playOutbound18V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound18V5Id);
        registerPacketId(PlayOutboundPacket18.class, ProtocolState.PLAY, playOutbound18Mappings);

        PacketMapping[] playOutbound19Mappings = new PacketMapping[playOutbound19Count];
        // PlayOutboundPacket19 gets fifteen entries, V47 down to V5. It has no V33 or V23 entry
        // but does include V10.
        playOutbound19Mappings[playOutbound19V47Slot] = newMemberKey(ProtocolVersion.V47, playOutbound19V47Id);
        playOutbound19Mappings[playOutbound19V46Slot] = newMemberKey(ProtocolVersion.V46, playOutbound19V46Id);
        playOutbound19Mappings[playOutbound19V36Slot] = newMemberKey(ProtocolVersion.V36, playOutbound19V36Id);
        playOutbound19Mappings[playOutbound19V28Slot] = newMemberKey(ProtocolVersion.V28, playOutbound19V28Id);
        playOutbound19Mappings[playOutbound19V25Slot] = newMemberKey(ProtocolVersion.V25, playOutbound19V25Id);
        playOutbound19Mappings[playOutbound19V20Slot] = newMemberKey(ProtocolVersion.V20, playOutbound19V20Id);
        playOutbound19Mappings[playOutbound19V16Slot] = newMemberKey(ProtocolVersion.V16, playOutbound19V16Id);
        playOutbound19Mappings[playOutbound19V15Slot] = newMemberKey(ProtocolVersion.V15, playOutbound19V15Id);
        playOutbound19Mappings[playOutbound19V14Slot] = newMemberKey(ProtocolVersion.V14, playOutbound19V14Id);
        playOutbound19Mappings[playOutbound19V13Slot] = newMemberKey(ProtocolVersion.V13, playOutbound19V13Id);
        playOutbound19Mappings[playOutbound19V11Slot] = newMemberKey(ProtocolVersion.V11, playOutbound19V11Id);
        playOutbound19Mappings[playOutbound19V10Slot] = newMemberKey(ProtocolVersion.V10, playOutbound19V10Id);
        playOutbound19Mappings[playOutbound19V9Slot] = newMemberKey(ProtocolVersion.V9, playOutbound19V9Id);
        playOutbound19Mappings[playOutbound19V7Slot] = newMemberKey(ProtocolVersion.V7, playOutbound19V7Id);
        playOutbound19Mappings[playOutbound19V5Slot] = newMemberKey(ProtocolVersion.V5, playOutbound19V5Id);
        // This is the last registration. Once it returns, the constructor ends and every table
        // built above has been handed to a register method.
        registerPacketId(PlayOutboundPacket19.class, ProtocolState.PLAY, playOutbound19Mappings);
    }
}
