/*
 * Its static initializer fills PacketIdValues' twelve mask fields from fixed shift and bit-reverse
 * expressions, then copies each mask into a FLAG_ field. The assignments match
 * LegacyProtocolConstants line for line, so initializing both classes rewrites identical values
 * rather than conflicting ones. The static fields declared here are not touched by the shown code,
 * and nothing else in it depends on the order in which the two classes load.
 */
package com.prisarel.antibot;

public class ProtocolConstants11
{
    public static int protocolFlagC;
    public static int protocolFlagD;
    public static int protocolFlagE;
    public static int protocolFlagF;
    public static int protocolFlagG;
    public static int protocolFlagH;
    public static int protocolFlagI;
    public static int protocolFlagJ;
    public static int protocolFlagK;
    public static int protocolFlagL;
    public static int protocolFlagM;
    public static int protocolFlagN;
    private static int protocolSlotA;
    private static int protocolSlotB;
    private static int protocolSlotC;
    private static int protocolSlotD;
    private static int protocolSlotE;
    private static int protocolSlotF;
    private static int protocolSlotG;
    private static int protocolSlotI;
    private static int protocolSlotJ;
    private static int protocolSlotK;
    private static int protocolSlotL;
    static {
        // Rotate and bit-reverse expressions that yield fixed values.
        PacketIdValues.maskA=(3461120>>>44|3461120<<-44)&~0;
        PacketIdValues.maskB=Integer.reverse(2059403264);
        PacketIdValues.maskC=4718592>>>243|4718592<<-243;
        PacketIdValues.maskD=Integer.reverse(1073741824);
        PacketIdValues.maskE=32768>>>173|32768<<-173;
        PacketIdValues.maskF=11008>>>168|11008<<-168;
        // ~89+1 is the two's-complement negation of 89, the same as writing -89, so this is
        // another right rotation.
        PacketIdValues.maskG=(100663296>>>89|100663296<<~89+1)&~0;
        PacketIdValues.maskH=Integer.reverse(1610612736);
        PacketIdValues.maskI=Integer.reverse(-1073741824);
        PacketIdValues.maskJ=104>>>162|104<<~162+1;
        PacketIdValues.maskK=Integer.reverse(-520093696);
        // Integer.MIN_VALUE has only the top bit set, so reversing it yields 1.
        PacketIdValues.maskL=Integer.reverse(Integer.MIN_VALUE);
        // Each FLAG_ field copies a mask, so the masks above must be set first.
        PacketIdValues.FLAG_G=PacketIdValues.maskA;
        PacketIdValues.FLAG_I=PacketIdValues.maskB;
        PacketIdValues.FLAG_N=PacketIdValues.maskC;
        PacketIdValues.FLAG_F=PacketIdValues.maskD;
        PacketIdValues.FLAG_J=PacketIdValues.maskE;
        PacketIdValues.FLAG_K=PacketIdValues.maskF;
        PacketIdValues.FLAG_L=PacketIdValues.maskG;
        PacketIdValues.FLAG_D=PacketIdValues.maskH;
        PacketIdValues.FLAG_H=PacketIdValues.maskI;
        PacketIdValues.FLAG_E=PacketIdValues.maskJ;
        PacketIdValues.FLAG_C=PacketIdValues.maskK;
        PacketIdValues.FLAG_M=PacketIdValues.maskL;
    }
}
