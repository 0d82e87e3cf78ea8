/*
 * Runs a static initializer that computes twelve fixed integers into PacketIdValues' mask fields
 * and then copies each mask into one FLAG_ field of the same class. The static fields declared
 * here are not read or written by the shown code. ProtocolConstants11 runs the same assignments,
 * so the PacketIdValues values come out the same whichever class is initialized first.
 */
package com.prisarel.antibot;

public class LegacyProtocolConstants
{
    public static int legacyFlagC;
    public static int legacyFlagF;
    public static int legacyFlagG;
    public static int legacyFlagH;
    public static int legacyFlagK;
    public static int legacyFlagL;
    public static int legacyFlagN;
    private static int legacySlotA;
    private static int legacySlotC;
    private static int legacySlotD;
    private static int legacySlotE;
    private static int legacySlotF;
    private static int legacySlotG;
    private static int legacySlotH;
    private static int legacySlotI;
    private static int legacySlotJ;
    private static int legacySlotK;
    private static int legacySlotL;
    static {
        // Rotate and bit-reverse expressions that yield fixed values.
        PacketIdValues.maskA=(3461120>>>44|3461120<<-44)&~0;
        PacketIdValues.maskB=Integer.reverse(2059403264);
        PacketIdValues.maskC=4718592>>>243|4718592<<-243;
        // Integer.reverse mirrors the bit order, so 1073741824 (only bit 30 set) becomes 2 (only
        // bit 1 set).
        PacketIdValues.maskD=Integer.reverse(1073741824);
        PacketIdValues.maskE=32768>>>173|32768<<-173;
        PacketIdValues.maskF=11008>>>168|11008<<-168;
        PacketIdValues.maskG=(100663296>>>89|100663296<<~89+1)&~0;
        PacketIdValues.maskH=Integer.reverse(1610612736);
        PacketIdValues.maskI=Integer.reverse(-1073741824);
        PacketIdValues.maskJ=104>>>162|104<<~162+1;
        PacketIdValues.maskK=Integer.reverse(-520093696);
        PacketIdValues.maskL=Integer.reverse(Integer.MIN_VALUE);
        // The masks must be assigned above first, because each FLAG_ field takes the mask value
        // current at that moment.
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
