package com.prisarel.antibot;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Each instance owns six arrays of maps. Three map Integer keys to PacketWriter suppliers, and
 * three map PacketInterceptor classes to Integer values. Every other field is static, so one copy
 * is shared by all instances. The static fields with no initializer start at 0, 0L or null when
 * the class is initialized.
 */
public class CallSiteBootstrap {

    /**
     * With no initializer, this reads 0 until assigned. A write made through any instance is seen
     * by all of them, because the field is static.
     */
    private static int slotEq;
    /**
     * Being final with no initializer, this must be assigned exactly once in every constructor, or
     * the class does not compile. Java cannot create arrays of a parameterized type with new, so
     * any array stored here is created unchecked. The compiler therefore cannot stop an element
     * from holding a map of other types. The wildcard lets one map hold suppliers of different
     * PacketWriter subtypes, but a caller only knows that get() yields some PacketWriter. Integer
     * keys are boxed, so a lookup with an int autoboxes and compares by value.
     */
    private final Map<Integer, Supplier<? extends PacketWriter>>[] factories;
    private static int slotCe;
    private static int slotSc;
    private static int slotBh;
    private static int slotFc;
    private static int slotOc;
    private static int slotId;
    private static int slotU;
    private static int prefixMaskE;
    private static int slotOj;
    private static int siteArg01;
    /**
     * As a long, this holds 64 bits, so mixing it with the surrounding int fields needs an
     * explicit narrowing cast that drops the high 32 bits.
     */
    private static long suffixSeedE;
    private static int slotJh;
    private static int slotNo;
    private static int siteArg02;
    private static int slotAq;
    private static int slotRy;
    private static int slotEo;
    private static int slotAf;
    private static int slotFj;
    private static int slotHj;
    private static int suffixMaskC;
    private static int codeBaseC;
    private static int siteArg03;
    private static int prefixMaskB;
    private static int value001;
    private static int value002;
    private static int value003;
    private static int value004;
    private static int loopStart;
    private static int value005;
    private static int value006;
    private static int value007;
    private static long siteArg04;
    private static int codeExpOffsetB;
    private static int value008;
    private static int value009;
    private static int value010;
    private static int value011;
    private static int value012;
    private static int value013;
    private static int value014;
    private static int value015;
    private static int value016;
    private static int value017;
    private static int value018;
    private static int value019;
    private static int value020;
    private static int sumSeedB;
    private static int value021;
    private static int value022;
    private static int firstFontSize;
    private static int value023;
    private static int value024;
    private static int value025;
    private static int value026;
    private static int value027;
    private static int value028;
    private static int value029;
    private static int siteArg05;
    private static int value030;
    private static int value031;
    /**
     * The same rules apply as for factories. It is final without an initializer, so every
     * constructor must assign it once, and its element types are not checked when the array is
     * created.
     */
    private final Map<Integer, Supplier<? extends PacketWriter>>[] factoryTableA;
    private static int value032;
    private static int value033;
    private static int value034;
    private static int value035;
    private static int value036;
    private static int value037;
    private static int value038;
    private static int siteArg06;
    private static int value039;
    private static int value040;
    private static int value041;
    private static int value042;
    private static int value043;
    private static int value044;
    private static int value045;
    private static int messageMaskB;
    private static long value046;
    private static long keySeed;
    private static int value047;
    private static int value048;
    private static int value049;
    private static int value050;
    private static int value051;
    private static int encryptedTableSize2;
    private static int value052;
    private static int value053;
    private static int value054;
    private static int value055;
    private static int value056;
    private static long value057;
    private static int value058;
    private static int value059;
    private static int value060;
    private static int value061;
    private static int value062;
    private static int value063;
    private static int value064;
    private static int value065;
    private static int value066;
    private static int value067;
    private static int value068;
    private static int value069;
    private static int value070;
    private static int value071;
    private static int value072;
    private static int value073;
    private static int value074;
    private static int value075;
    private static int value076;
    private static int value077;
    private static int value078;
    private static int value079;
    private static int value080;
    private static int value081;
    private static long value082;
    private static int value083;
    private static int value084;
    private static int value085;
    private static int value086;
    private static int value087;
    private static int value088;
    private static int value089;
    private static int value090;
    private static int value091;
    private static int value092;
    private static int value093;
    private static int value094;
    private static int value095;
    private static int value096;
    private static int value097;
    private static int value098;
    private static int value099;
    private static int value100;
    private static int value101;
    private static int value102;
    private static int value103;
    private static int value104;
    private static int value105;
    private static int value106;
    private static int value107;
    private static int value108;
    private static int value109;
    private static int value110;
    private static int value111;
    private static long value112;
    private static int sumSeedA;
    private static int value113;
    /**
     * Java keeps only the low five bits of an int shift distance, so 38 acts as 6 and -38 acts as
     * 26. 64 >>> 6 is 1, and 64 << 26 is 2^32, which falls out of 32 bits and becomes 0. The OR
     * gives 1, and & ~0 keeps every bit, so this field starts at 1. That is 64 rotated right by
     * 38, the same as rotating right by 6.
     */
    private static int defaultFlag = (64 >>> 38 | 64 << -38) & ~0;
    private static int value114;
    private static int value115;
    private static int value116;
    private static int value117;
    private static int value118;
    private static int value119;
    private static int value120;
    private static int value121;
    private static int value122;
    private static int value123;
    private static int value124;
    private static int imageWidth;
    private static int runnableLoopStart;
    /**
     * Keys are Class objects, which compare by identity. The same class loaded by two class
     * loaders therefore gets two separate entries. A lookup for a missing class returns null, and
     * unboxing that null into an int throws NullPointerException, so reads need getOrDefault or a
     * containsKey check. Being final with no initializer, this must be assigned exactly once in
     * every constructor.
     */
    private final Map<Class<? extends PacketInterceptor>, Integer>[] classCountTableA;
    private static int value125;
    private static int value126;
    private static int value127;
    private static int value128;
    private static long value129;
    private static int value130;
    private static long value131;
    private static int value132;
    private static int value133;
    private static int value134;
    private static int value135;
    private static int value136;
    private static int value137;
    private static int value138;
    private static long value139;
    private static int value140;
    private static int value141;
    private static int value142;
    private static int value143;
    private static int value144;
    private static int value145;
    private static long value146;
    private static int value147;
    private static int value148;
    private static int value149;
    private static int value150;
    private static int value151;
    private static long value152;
    private static int value153;
    private static int value154;
    private static int value155;
    private static int value156;
    private static int value157;
    private static long value158;
    private static int value159;
    private static int value160;
    private static int value161;
    private static int value162;
    private static long value163;
    private static int value164;
    private static int value165;
    private static int value166;
    private static int value167;
    private static int value168;
    private static int value169;
    private static int value170;
    private static int value171;
    private static int value172;
    private static int value173;
    private static int value174;
    private static int value175;
    private static int value176;
    private static int value177;
    private static int value178;
    private static int value179;
    private static int value180;
    private static int value181;
    private static int value182;
    private static int value183;
    private static int value184;
    private static int value185;
    private static long value186;
    private static int value187;
    private static int value188;
    private static int value189;
    private static int value190;
    private static int value191;
    private static int value192;
    private static int value193;
    private static int value194;
    private static int value195;
    private static int value196;
    private static int value197;
    private static int value198;
    private static int value199;
    private static int value200;
    private static int value201;
    private static int value202;
    private static int value203;
    private static int value204;
    private static long value205;
    /**
     * Instance field initializers run in declaration order after the superclass constructor and
     * before the rest of the constructor body. So this table is built before any constructor
     * assigns the final fields that have no initializer. Any such field that createTables reads is
     * still null at this point.
     */
    private final Map<Class<? extends PacketInterceptor>, Integer>[] classCountTableB = createTables(HashMap::new);
    private static long value206;
    private static int value207;
    private static int value208;
    private static int value209;
    private static int value210;
    private static int value211;
    private static int decryptedCacheSize;
    private static int encryptedStringCount;
    private static int value212;
    private static int value213;
    private static int value214;
    private static int value215;
    private static long value216;
    private static int value217;
    private static int value218;
    private static int value219;
    private static int value220;
    private static int value221;
    private static int value222;
    private static int value223;
    private static int value224;
    private static int value225;
    private static int value226;
    private static int value227;
    private static int value228;
    private static int value229;
    private static int value230;
    private static int value231;
    private static int value232;
    private static int value233;
    private static int value234;
    private static int value235;
    private static int value236;
    private static int value237;
    private static int value238;
    private static int value239;
    private static int value240;
    private static int value241;
    private static int value242;
    private static int value243;
    private static int value244;
    private static int value245;
    private static int value246;
    private static int value247;
    private static int value248;
    private static int value249;
    private static int value250;
    private static int value251;
    private static int value252;
    private static int value253;
    private static int value254;
    private static int value255;
    private static long value256;
    private static int value257;
    private static int value258;
    private static long value259;
    private static int value260;
    private static int value261;
    private static int value262;
    private static int value263;
    private static int value264;
    private static int value265;
    private static int codeSeedBits;
    private static int value266;
    private static int value267;
    private static int value268;
    private static int value269;
    private static int messageKeyF;
    private static int value270;
    private static int value271;
    private static int value272;
    private static int value273;
    private static int value274;
    private static int value275;
    private static long value276;
    private static int value277;
    private static int value278;
    private static int value279;
    private static int value280;
    private static int value281;
    private static int value282;
    private static int value283;
    private static int value284;
    private static int value285;
    private static int value286;
    private static int value287;
    private static int value288;
    private static long value289;
    private static int value290;
    private static int value291;
    private static int value292;
    private static int value293;
    private static int value294;
    private static int value295;
    private static int value296;
    /**
     * This initializer runs after the one for classCountTableB, because it is declared later.
     * Moving either declaration changes which table exists first during construction.
     */
    private final Map<Class<? extends PacketInterceptor>, Integer>[] classCountTableC = createTables(HashMap::new);
    private static int value297;
    private static int value298;
    private static int value299;
    private static int value300;
    private static int value301;
    private static int value302;
    private static int value303;
    private static int value304;
    private static int value305;
    private static int value306;
    private static int value307;
    private static int value308;
    private static int value309;
    private static int value310;
    private static int value311;
    private static long value312;
    private static int value313;
    private static int value314;
    private static int value315;
    private static int value316;
    private static int value317;
    private static int value318;
    private static int value319;
    private static int value320;
    private static int value321;
    private static int value322;
    private static int aliasPrefixKeyB;
    private static int value323;
    private static int value324;
    private static int prefixMaskA;
    private static int value325;
    private static long value326;
    private static int value327;
    private static int value328;
    private static int value329;
    private static int value330;
    private static int value331;
    private static int value332;
    private static int value333;
    private static int value334;
    private static int value335;
    private static int value336;
    private static int value337;
    private static int value338;
    private static long value339;
    private static int value340;
    private static int value341;
    private static int value342;
    private static int value343;
    private static int value344;
    private static int value345;
    private static int value346;
    private static int value347;
    private static int value348;
    private static int value349;
    /**
     * It stays null until some code assigns an array. Indexing it before then throws
     * NullPointerException instead of giving an empty entry. It is static, so one array is shared
     * by every instance.
     */
    private static String[] decryptedCache;
    private static int value350;
    private static int messageMaskA;
    private static int value351;
    private static int value352;
    private static long value353;
    private static int value354;
    private static int value355;
    private static long value356;
    private static int value357;
    private static int value358;
    private static int value359;
    private static int aliasPrefixIndex;
    private static int value360;
    private static long value361;
    private static int value362;
    private static int value363;
    private static int value364;
    private static int value365;
    private static int value366;
    private static int value367;
    private static int value368;
    private static int value369;
    private static int value370;
    private static int value371;
    private static int value372;
    private static int value373;
    private static int value374;
    private static int value375;
    private static int value376;
    private static int value377;
    private static int value378;
    private static int value379;
    private static int value380;
    private static int value381;
    private static int value382;
    private static int value383;
    private static int value384;
    private static int value385;
    private static int value386;
    private static long value387;
    private static int value388;
    private static long value389;
    private static int value390;
    private static int value391;
    /**
     * Like decryptedCache, it is null until assigned and is shared by all instances. Code that
     * reads it must run after the assignment.
     */
    private static String[] decodedStrings;
    private static int value392;
    private static int value393;
    private static int value394;
    private static int value395;
    private static int value396;
    private static int value397;
    private static int value398;
    private static int value399;
    private static int value400;
    private static int value401;
    private static long value402;
    private static int value403;
    private static int value404;
    private static int value405;
    private static int value406;
    private static int value407;
    private static int value408;
    private static int value409;
    private static int value410;
    private static int value411;
    private static int value412;
    private static int value413;
    private static int value414;
    private static int value415;
    private static int value416;
    private static int value417;
    private static int value418;
    private static int value419;
    private static int value420;
    private static int value421;
    private static int value422;
    private static int value423;
    private static int value424;
    private static long value425;
    private static int value426;
    private static int value427;
    private static int value428;
    private static int value429;
    private static int value430;
    private static int value431;
    private static int value432;
    private static int value433;
    private static int value434;
    private static int value435;
    private static int value436;
    private static int value437;
    private static int value438;
    private static int value439;
    private static long value440;
    private static int value441;
    private static int value442;
    private static int value443;
    private static int value444;
    private static int value445;
    private static int value446;
    private static int value447;
    private static int value448;
    private static long value449;
    private static int value450;
    private static int value451;
    private static int value452;
    private static int value453;
    private static int value454;
    private static int value455;
    private static int value456;
    private static int value457;
    private static int value458;
    private static int value459;
    private static int value460;
    private static int value461;
    private static int value462;
    private static int value463;
    private static int value464;
    private static int value465;
    private static int value466;
    private static int value467;
    private static int value468;
    private static int value469;
    private static int value470;
    private static int value471;
    private static int value472;
    private static int value473;
    private static int value474;
    private static int value475;
    private static int value476;
    private static int value477;
    private static int value478;
    private static int value479;
    private static int value480;
    private static int value481;
    private static int value482;
    private static int value483;
    private static int value484;
    private static int value485;
    private static int value486;
    private static int value487;
    private static int value488;
    private static int value489;
    private static int value490;
    /**
     * Reversing the bit order of 0 still gives 0, so this starts at 0, just as the fields without
     * initializers do. Changing its starting value means changing this expression, not only the
     * call.
     */
    private static int reversedZero = Integer.reverse(0);
    private static int value491;
    private static int value492;
    private static int value493;
    private static int value494;
    private static int drawY;
    private static int value495;
    private static long value496;
    private static int value497;
    private static int value498;
    private static int aliasSeparatorIndex;
    private static int generationDone;
    private static int value499;
    private static int value500;
    private static int value501;
    private static int value502;
    private static int value503;
    private static int bufferSizeB;
    private static int value504;
    private static int value505;
    private static int value506;
    private static int value507;
    private static int value508;
    private static int value509;
    private static int value510;
    private static long value511;
    private static long value512;
    private static int value513;
    private static int value514;
    private static int value515;
    private static int value516;
    private static int value517;
    private static int value518;
    private static int value519;
    private static int value520;
    private static int value521;
    private static int value522;
    private static int value523;
    private static int value524;
    private static int value525;
    private static int value526;
    private static int value527;
    private static int value528;
    private static int value529;
    private static int value530;
    private static int value531;
    private static int value532;
    private static int value533;
    private static int value534;
    private static int value535;
    private static int value536;
    private static int value537;
    private static int value538;
    private static int value539;
    private static long value540;
    private static int value541;
    private static int value542;
    private static int value543;
    private static int value544;
    private static int value545;
    private static int value546;
    private static int value547;
    private static int value548;
    private static int value549;
    private static int value550;
    private static int value551;
    private static int value552;
    private static int value553;
    private static int value554;
    private static int value555;
    private static int value556;
    private static int value557;
    private static int value558;
    private static int value559;
    private static int value560;
    private static int value561;
    private static int value562;
    private static int value563;
    private static int value564;
    private static int value565;
    private static int value566;
    private static int value567;
    private static int value568;
    private static int value569;
    private static int value570;
    private static int value571;
    private static long value572;
    private static int value573;
    private static int value574;
    private static int value575;
    private static int value576;
    private static int value577;
    private static int value578;
    private static int value579;
    private static int value580;
    private static int value581;
    private static int value582;
    private static int value583;
    private static int value584;
    /**
     * The same rules apply as for factories and factoryTableA. It needs exactly one assignment in
     * each constructor, and its elements are checked only when a map is read and used.
     */
    private final Map<Integer, Supplier<? extends PacketWriter>>[] factoryTableC;
    private static int value585;
    private static int value586;
    private static int value587;

}
