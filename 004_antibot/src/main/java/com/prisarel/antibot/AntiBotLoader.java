package com.prisarel.antibot;
import com.prisarel.antibot.lib.json.JSONArray;
import com.prisarel.antibot.loader.MemClassLoader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import lombok.Getter;
import net.md_5.bungee.api.ProxyServer;
import org.bukkit.Bukkit;

/**
 * These suppressions only silence compiler and IDE inspections; they change nothing at runtime.
 */
@SuppressWarnings({"DataFlowIssue", "deprecation", "AccessStaticViaInstance", "UnusedAssignment", "SameParameterValue"})
public class AntiBotLoader {

    private static int amberAnchor;
    private static int amberArrow;
    private static int amberBadge;
    private static int amberBeacon;
    private static long amberBridge;
    private static long amberCanyon;
    private static int amberCedar;
    private static int amberComet;
    private static long amberDelta;
    private static int amberEmber;
    private static int amberFalcon;
    private static long amberForest;
    private static long amberGarnet;
    private static int amberHarbor;
    private static long amberIsland;
    private static long amberLantern;
    private static long amberMeadow;
    private static int amberOrbit;
    private static long amberPebble;
    private static long amberQuartz;
    private static long amberRiver;
    private static long amberSummit;
    private static int amberThistle;
    private static int amberTundra;
    private static long amberValley;
    private static long amberWillow;
    private static long azureAnchor;
    private static long azureArrow;
    private static long azureBadge;
    private static int azureBeacon;
    private static int azureBridge;
    private static long azureCanyon;
    private static long azureCedar;
    private static long azureComet;
    private static int azureDelta;
    private static long azureEmber;
    private static int azureFalcon;
    private static long azureForest;
    private static long azureGarnet;
    private static long azureHarbor;
    private static int azureIsland;
    private static long azureLantern;
    private static long azureMeadow;
    private static int azureOrbit;
    private static int azurePebble;
    private static long azureQuartz;
    private static long azureRiver;
    private static int azureSummit;
    private static long azureThistle;
    private static int azureTundra;
    private static long azureValley;
    private static long azureWillow;
    private static long coralAnchor;
    private static int coralArrow;
    private static int coralBadge;
    // Static, so one array is shared by every instance and thread. It holds null until assigned.
    private static String[] decodedCache;
    private static int coralBeacon;
    private static int coralBridge;
    private static long coralCanyon;
    private static int coralCedar;
    private static long coralComet;
    private static int coralDelta;
    private static int coralEmber;
    private static long coralFalcon;
    private static int coralForest;
    private static int coralGarnet;
    private static int coralHarbor;
    private static long coralIsland;
    private static int coralLantern;
    private static int coralMeadow;
    private static long coralOrbit;
    private static int coralPebble;
    private static long coralQuartz;
    private static int coralRiver;
    private static int coralSummit;
    private static int coralThistle;
    private static int coralTundra;
    private static int coralValley;
    private static int coralWillow;
    private static long crimsonAnchor;
    private static long crimsonArrow;
    private static int crimsonBadge;
    private static int crimsonBeacon;
    private static long crimsonBridge;
    private static long crimsonCanyon;
    private static int crimsonCedar;
    private static long crimsonComet;
    private static long crimsonDelta;
    private static int crimsonEmber;
    private static int crimsonFalcon;
    private static long crimsonForest;
    private static int crimsonGarnet;
    private static long crimsonHarbor;
    private static int crimsonIsland;
    private static long crimsonLantern;
    private static long crimsonMeadow;
    private static int crimsonOrbit;
    private static int crimsonPebble;
    private static long crimsonQuartz;
    private static long crimsonRiver;
    private static int crimsonSummit;
    private static long crimsonThistle;
    private static int crimsonTundra;
    private static int crimsonValley;
    private static long crimsonWillow;
    private static int goldenAnchor;
    private static long goldenArrow;
    private static int goldenBadge;
    private static int goldenBeacon;
    private static long goldenBridge;
    private static long goldenCanyon;
    private static int goldenCedar;
    private static int goldenComet;
    private static long goldenDelta;
    private static int goldenEmber;
    private static long goldenFalcon;
    private static int goldenForest;
    private static int loadLatchCount;
    private static long goldenGarnet;
    private static long goldenHarbor;
    private static int goldenIsland;
    private static long goldenLantern;
    private static long goldenMeadow;
    private static int goldenOrbit;
    private static int goldenPebble;
    private static int goldenQuartz;
    private static long goldenRiver;
    private static long goldenSummit;
    private static int goldenThistle;
    private static long goldenTundra;
    private static long goldenValley;
    private static int goldenWillow;
    private static long ivoryAnchor;
    private static int ivoryArrow;
    private static int ivoryBadge;
    private static long ivoryBeacon;
    private static long ivoryBridge;
    private static long ivoryCanyon;
    private static long ivoryCedar;
    private static long ivoryComet;
    private static int ivoryDelta;
    private static long ivoryEmber;
    private static long ivoryFalcon;
    private static int ivoryForest;
    private static int ivoryGarnet;
    private static long ivoryHarbor;
    private static int ivoryIsland;
    private static long ivoryLantern;
    private static long ivoryMeadow;
    private static int ivoryOrbit;
    private static long ivoryPebble;
    private static long ivoryQuartz;
    private static int ivoryRiver;
    private static int ivorySummit;
    private static int ivoryThistle;
    private static long ivoryTundra;
    private static long ivoryValley;
    private static int ivoryWillow;
    private static long jadeAnchor;
    private static long jadeArrow;
    private static long jadeBadge;
    private static int jadeBeacon;
    private static long jadeBridge;
    private static int jadeCanyon;
    private static int jadeCedar;
    private static long jadeComet;
    private static long jadeDelta;
    private static int jadeEmber;
    private static int jadeFalcon;
    private static int jadeForest;
    private static long jadeGarnet;
    private static int jadeHarbor;
    // Static and shared across all instances, like decodedCache. It holds null until assigned.
    private static String[] encodedStrings;
    private static int jadeIsland;
    private static long jadeLantern;
    private static int jadeMeadow;
    private static long jadeOrbit;
    private static int jadePebble;
    private static long jadeQuartz;
    private static int jadeRiver;
    private static long jadeSummit;
    private static long jadeThistle;
    private static long jadeTundra;
    private static int jadeValley;
    private static long jadeWillow;
    private static long oliveAnchor;
    private static long oliveArrow;
    private static long oliveBadge;
    private static long oliveBeacon;
    private static int oliveBridge;
    private static int oliveCanyon;
    private static int oliveCedar;
    private static int oliveComet;
    private static int oliveDelta;
    private static int oliveEmber;
    private static int oliveFalcon;
    // Evaluates to 1: shift distances are taken modulo 32.
    private static int defaultBootState = 1 >>> 128 | 1 << -128;
    private static int oliveForest;
    private static long oliveGarnet;
    private static int oliveHarbor;
    private static int oliveIsland;
    private static long oliveLantern;
    private static long oliveMeadow;
    private static long oliveOrbit;
    private static long olivePebble;
    private static int oliveQuartz;
    private static int oliveRiver;
    private static int oliveSummit;
    private static int oliveThistle;
    private static long oliveTundra;
    private static long oliveValley;
    private static long oliveWillow;
    private static long pearlAnchor;
    private static long pearlArrow;
    private static int pearlBadge;
    private static int pearlBeacon;
    private static long pearlBridge;
    private static long pearlCanyon;
    private static long pearlCedar;
    private static int pearlComet;
    private static int pearlDelta;
    private static long pearlEmber;
    private static int pearlFalcon;
    private static long pearlForest;
    private static int pearlGarnet;
    private static int pearlHarbor;
    private static int pearlIsland;
    private static int pearlLantern;
    private static long pearlMeadow;
    private static int pearlOrbit;
    private static long pearlPebble;
    private static long pearlQuartz;
    private static long pearlRiver;
    private static long pearlSummit;
    private static int pearlThistle;
    private static int pearlTundra;
    private static long pearlValley;
    private static long pearlWillow;
    private static long rubyAnchor;
    private static int rubyArrow;
    private static long rubyBadge;
    private static int rubyBeacon;
    private static int rubyBridge;
    private static int rubyCanyon;
    private static long rubyCedar;
    private static long rubyComet;
    private static long rubyDelta;
    private static long rubyEmber;
    private static int rubyFalcon;
    private static int rubyForest;
    private static int rubyGarnet;
    private static long rubyHarbor;
    private static int rubyIsland;
    private static int rubyLantern;
    private static long rubyMeadow;
    private static int rubyOrbit;
    private static int rubyPebble;
    private static long rubyQuartz;
    private static long rubyRiver;
    // Final: the hooks object is fixed for the life of this instance.
    private final PluginHooks hooks;
    private StatusMonitor monitor;
    private static long rubySummit;
    private static long rubyThistle;
    private static long rubyTundra;
    private static long rubyValley;
    private static long rubyWillow;
    private static int silverAnchor;
    private static int silverArrow;
    private static int silverBadge;
    private static long silverBeacon;
    private static long silverBridge;
    private static int silverCanyon;
    private static long silverCedar;
    private static int silverComet;
    private static long silverDelta;
    private static long silverEmber;
    private static int silverFalcon;
    private static int silverForest;
    private static int silverGarnet;
    private static long silverHarbor;
    private static long silverIsland;
    private static int silverLantern;
    private static int silverMeadow;
    private static long silverOrbit;
    private static long silverPebble;
    private static long silverQuartz;
    private static long silverRiver;
    private static long silverSummit;
    private static int silverThistle;
    private static long silverTundra;
    private static long silverValley;
    private static long silverWillow;
    private static long slateAnchor;
    private static int slateArrow;
    private static int slateBadge;
    private static long slateBeacon;
    private static int slateBridge;
    private static int slateCanyon;
    private static int slateCedar;
    private static long slateComet;
    private static long slateDelta;
    private static long slateEmber;
    private static int slateFalcon;
    private static long slateForest;
    private static int slateGarnet;
    private static int slateHarbor;
    private static int slateIsland;
    private static int slateLantern;
    private static long slateMeadow;
    private static long slateOrbit;
    private static int slatePebble;
    private static long slateQuartz;
    private static int slateRiver;
    private static int slateSummit;
    private static int slateThistle;
    private static long slateTundra;
    private static long slateValley;
    private static int slateWillow;
    private static int violetAnchor;
    private static int violetArrow;
    private static int violetBadge;
    private static int violetBeacon;
    private static long violetBridge;
    private static long violetCanyon;
    private static int violetCedar;
    private static int violetComet;
    private static int violetDelta;
    private static long violetEmber;
    private static int violetFalcon;
    private static int violetForest;
    /**
     * Until the static initializer finishes, these fields hold the Java defaults (0 and null).
     * Code reached during a cyclic class initialization could read those defaults instead of the
     * computed values.
     */
    private static int opaqueInt61;
    private static int opaqueInt60;
    private static int opaqueInt54;
    private static int opaqueInt83;
    private static long opaqueLong10;
    private static long opaqueLong149;
    private static int opaqueInt33;
    private static int opaqueInt169;
    private static long opaqueLong294;
    private static int opaqueInt228;
    private static int opaqueInt271;
    private static long opaqueLong257;
    private static long opaqueLong175;
    private static int opaqueInt227;
    private static long opaqueLong185;
    private static long opaqueLong11;
    private static long opaqueLong101;
    private static int opaqueInt199;
    private static long opaqueLong203;
    private static long opaqueLong268;
    private static long opaqueLong277;
    private static long opaqueLong181;
    private static int opaqueInt303;
    private static int opaqueInt244;
    private static long opaqueLong79;
    private static long opaqueLong50;
    private static long opaqueLong124;
    private static long opaqueLong291;
    private static long opaqueLong254;
    private static int opaqueInt247;
    private static int opaqueInt255;
    private static long opaqueLong87;
    private static long opaqueLong217;
    private static long opaqueLong16;
    private static int opaqueInt35;
    private static long opaqueLong240;
    private static int opaqueInt161;
    private static long opaqueLong245;
    private static long opaqueLong41;
    private static long opaqueLong56;
    private static int opaqueInt9;
    private static long opaqueLong84;
    private static long opaqueLong73;
    private static int opaqueInt233;
    private static int opaqueInt91;
    private static long opaqueLong104;
    private static long opaqueLong173;
    private static int opaqueInt171;
    private static long opaqueLong252;
    private static int opaqueInt78;
    private static long opaqueLong182;
    private static long opaqueLong67;
    private static long opaqueLong165;
    private static int opaqueInt196;
    private static int opaqueInt170;
    private static int opaqueInt251;
    private static int opaqueInt92;
    private static long opaqueLong46;
    private static int opaqueInt1;
    private static long opaqueLong236;
    private static int opaqueInt125;
    private static int opaqueInt315;
    private static long opaqueLong205;
    private static int opaqueInt128;
    private static int opaqueInt285;
    private static int opaqueInt150;
    private static long opaqueLong20;
    private static int opaqueInt200;
    private static int opaqueInt270;
    private static long opaqueLong138;
    private static int opaqueInt132;
    private static long opaqueLong256;
    private static int opaqueInt116;
    private static int opaqueInt317;
    private static int opaqueInt131;
    private static int opaqueInt122;
    private static int opaqueInt64;
    private static int opaqueInt174;
    private static long opaqueLong286;
    private static long opaqueLong237;
    private static int opaqueInt298;
    private static int opaqueInt12;
    private static long opaqueLong111;
    private static long opaqueLong44;
    private static int opaqueInt6;
    private static long opaqueLong164;
    private static long opaqueLong242;
    private static int opaqueInt123;
    private static int opaqueInt30;
    private static long opaqueLong69;
    private static int opaqueInt38;
    private static long opaqueLong167;
    private static int opaqueInt40;
    private static long opaqueLong212;
    private static long opaqueLong208;
    private static int opaqueInt93;
    private static int opaqueInt34;
    private static long opaqueLong148;
    private static long opaqueLong195;
    private static int opaqueInt85;
    private static long opaqueLong243;
    private static int opaqueInt187;
    private static int opaqueInt137;
    private static long opaqueLong151;
    private static int opaqueInt178;
    private static long opaqueLong216;
    private static int opaqueInt129;
    private static int opaqueInt159;
    private static long opaqueLong310;
    private static long opaqueLong121;
    private static int opaqueInt290;
    private static int opaqueInt202;
    private static long opaqueLong184;
    private static int opaqueInt43;
    private static long opaqueLong133;
    private static int opaqueInt299;
    private static int opaqueInt0;
    private static long opaqueLong293;
    private static long opaqueLong282;
    private static int opaqueInt153;
    private static long opaqueLong152;
    private static long opaqueLong231;
    private static int opaqueInt288;
    private static int opaqueInt192;
    private static int opaqueInt323;
    private static long opaqueLong139;
    private static long opaqueLong287;
    private static int opaqueInt15;
    private static long opaqueLong265;
    private static long opaqueLong120;
    private static int opaqueInt278;
    private static long opaqueLong3;
    private static int opaqueInt180;
    private static int opaqueInt263;
    private static long opaqueLong302;
    private static long opaqueLong248;
    private static long opaqueLong14;
    private static long opaqueLong279;
    private static long opaqueLong219;
    private static int opaqueInt155;
    private static long opaqueLong191;
    private static long opaqueLong96;
    private static int opaqueInt51;
    private static int opaqueInt94;
    private static long opaqueLong70;
    private static int opaqueInt238;
    private static long opaqueLong8;
    private static long opaqueLong63;
    private static int opaqueInt223;
    private static long opaqueLong312;
    private static long opaqueLong58;
    private static int opaqueInt18;
    private static int opaqueInt204;
    private static int opaqueInt37;
    private static long opaqueLong224;
    private static long opaqueLong209;
    private static int opaqueInt308;
    private static long opaqueLong62;
    private static long opaqueLong160;
    private static long opaqueLong65;
    private static int opaqueInt266;
    private static long opaqueLong156;
    private static int opaqueInt221;
    private static int opaqueInt289;
    private static long opaqueLong144;
    private static long opaqueLong193;
    private static int opaqueInt74;
    private static int opaqueInt281;
    private static int opaqueInt71;
    private static long opaqueLong296;
    private static int opaqueInt305;
    private static int opaqueInt295;
    private static long opaqueLong309;
    private static int opaqueInt189;
    private static long opaqueLong264;
    private static int opaqueInt5;
    private static long opaqueLong172;
    private static int opaqueInt99;
    private static long opaqueLong249;
    private static long opaqueLong134;
    private static long opaqueLong239;
    private static int opaqueInt210;
    private static long opaqueLong117;
    private static long opaqueLong276;
    private static long opaqueLong19;
    private static long opaqueLong31;
    private static long opaqueLong76;
    private static int opaqueInt75;
    private static int opaqueInt136;
    private static int opaqueInt140;
    private static int opaqueInt253;
    private static int opaqueInt301;
    private static int opaqueInt322;
    private static int opaqueInt269;
    private static int opaqueInt86;
    private static long opaqueLong267;
    private static int opaqueInt230;
    private static int opaqueInt250;
    private static long opaqueLong142;
    private static long opaqueLong297;
    private static long opaqueLong127;
    private static long opaqueLong77;
    private static int opaqueInt260;
    private static int opaqueInt103;
    private static int opaqueInt135;
    private static int opaqueInt272;
    private static long opaqueLong90;
    private static long opaqueLong307;
    private static long opaqueLong300;
    private static long opaqueLong39;
    private static long opaqueLong198;
    private static int opaqueInt226;
    private static int opaqueInt68;
    private static long opaqueLong59;
    private static long opaqueLong157;
    private static long opaqueLong55;
    private static int opaqueInt141;
    private static int opaqueInt258;
    private static long opaqueLong72;
    private static int opaqueInt241;
    private static long opaqueLong190;
    private static int opaqueInt275;
    private static int opaqueInt179;
    private static int opaqueInt57;
    private static int opaqueInt114;
    private static long opaqueLong146;
    private static int opaqueInt186;
    private static long opaqueLong188;
    private static long opaqueLong98;
    private static long opaqueLong17;
    private static long opaqueLong259;
    private static int opaqueInt108;
    private static int opaqueInt95;
    private static long opaqueLong321;
    private static long opaqueLong232;
    private static long opaqueLong118;
    private static int opaqueInt119;
    private static long opaqueLong214;
    private static int opaqueInt211;
    private static int opaqueInt25;
    private static int opaqueInt32;
    private static long opaqueLong82;
    private static long opaqueLong225;
    private static long opaqueLong24;
    private static long opaqueLong107;
    private static int opaqueInt234;
    private static int opaqueInt166;
    private static int opaqueInt106;
    private static long opaqueLong246;
    private static int opaqueInt105;
    private static int opaqueInt215;

    private static long opaqueLong2;
    private static int opaqueInt4;
    private static int opaqueInt7;
    private static int opaqueInt13;
    private static int opaqueInt21;
    private static long opaqueLong22;
    private static long opaqueLong23;
    private static int opaqueInt26;
    private static long opaqueLong27;
    private static int opaqueInt28;
    private static int opaqueInt29;
    private static long opaqueLong36;
    private static int opaqueInt42;
    private static int opaqueInt45;
    private static long opaqueLong47;
    private static int opaqueInt48;
    private static long opaqueLong49;
    private static long opaqueLong52;
    private static long opaqueLong53;
    private static int opaqueInt66;
    private static long opaqueLong80;
    private static int opaqueInt81;
    private static int opaqueInt88;
    private static long opaqueLong89;
    private static int opaqueInt97;
    private static long opaqueLong100;
    private static int opaqueInt102;
    private static long opaqueLong109;
    private static int opaqueInt110;
    private static int opaqueInt112;
    private static long opaqueLong113;
    private static int opaqueInt115;
    private static long opaqueLong126;
    private static long opaqueLong130;
    private static int opaqueInt143;
    private static long opaqueLong145;
    private static int opaqueInt147;
    private static long opaqueLong154;
    private static int opaqueInt158;
    private static long opaqueLong162;
    private static int opaqueInt163;
    private static long opaqueLong168;
    private static long opaqueLong176;
    private static long opaqueLong177;
    private static int opaqueInt183;
    private static int opaqueInt194;
    private static long opaqueLong197;
    private static long opaqueLong201;
    private static long opaqueLong206;
    private static int opaqueInt207;
    private static int opaqueInt213;
    private static int opaqueInt218;
    private static long opaqueLong220;
    private static int opaqueInt222;
    private static long opaqueLong229;
    private static int opaqueInt235;
    private static long opaqueLong261;
    private static long opaqueLong262;
    private static int opaqueInt273;
    private static long opaqueLong274;
    private static long opaqueLong280;
    private static int opaqueInt283;
    private static long opaqueLong284;
    private static int opaqueInt292;
    private static long opaqueLong304;
    private static int opaqueInt306;
    private static int opaqueInt311;
    private static long opaqueLong313;
    private static int opaqueInt314;
    private static long opaqueLong316;
    private static long opaqueLong318;
    private static int opaqueInt319;
    private static int opaqueInt320;
    // The constants are computed at class load through bit rotations and reversals;
    // the string tables are then allocated and filled.
    static {
        // For an int, Java uses only the low five bits of a shift distance, so 52 acts as 20 and
        // -52 acts as 12. Here 1048576 (2^20) >>> 20 = 1, and 2^20 << 12 = 2^32 wraps to 0, so the
        // value is 1. "x >>> n | x << -n" is a right rotation by n mod 32.
        opaqueInt0 = 1048576 >>> 52 | 1048576 << -52;
        // Reversing the bits of 0 is still 0, so this is a plain zero written as a call.
        opaqueInt1 = Integer.reverse(0);
        // The same literal is reversed in many later lines, so every field assigned from it holds
        // an identical value. Changing one literal does not affect the others.
        opaqueLong2 = Long.reverse(1420462812523938872L);
        // 576460752303423488 is 2^59. Long.reverse moves bit 59 to bit 63 - 59 = 4, so the result
        // is 16. Every field assigned from this literal is 16.
        opaqueLong3 = Long.reverse(576460752303423488L);
        opaqueInt4 = 8388608 >>> 151 | 8388608 << -151;
        opaqueInt5 = 4 >>> 98 | 4 << -98;
        // Integer.MIN_VALUE has only bit 31 set; reversed, only bit 0 is set, giving 1.
        opaqueInt6 = Integer.reverse(Integer.MIN_VALUE);
        // Rotating -1 by any distance gives -1, because all 32 bits are set. "& ~0" masks with all
        // ones and never changes the value.
        opaqueInt7 = (-1 >>> 180 | -1 << -180) & ~0;
        opaqueLong8 = Long.reverse(1996923564827362360L);
        opaqueInt9 = Integer.reverse(1073741824);
        opaqueLong10 = Long.reverse(1420462812523938872L);
        opaqueLong11 = Long.reverse(576460752303423488L);
        // "~n + 1" is two's-complement negation, so this is the same rotation as "<< -105". The
        // distance 105 acts as 9: 1536 >>> 9 = 3, and 1536 << 23 = 3 * 2^32 wraps to 0, so the
        // result is 3.
        opaqueInt12 = (1536 >>> 105 | 1536 << ~105 + 1) & ~0;
        opaqueInt13 = Integer.reverse(-1);
        opaqueLong14 = Long.reverse(1996923564827362360L);
        opaqueInt15 = Integer.reverse(536870912);
        opaqueLong16 = Long.reverse(1420462812523938872L);
        opaqueLong17 = Long.reverse(576460752303423488L);
        opaqueInt18 = (83886080 >>> 248 | 83886080 << -248) & ~0;
        opaqueLong19 = Long.reverse(1420462812523938872L);
        opaqueLong20 = Long.reverse(576460752303423488L);
        // The distance 67 acts as 3: 48 >>> 3 = 6, and 48 << 29 loses every set bit, so the result
        // is 6.
        opaqueInt21 = (48 >>> 67 | 48 << -67) & ~0;
        opaqueLong22 = Long.reverse(1420462812523938872L);
        opaqueLong23 = Long.reverse(576460752303423488L);
        opaqueLong24 = Long.reverse(1827335548805578752L);
        opaqueInt25 = Integer.reverse(-536870912);
        // Rotating -1 by any distance gives -1.
        opaqueInt26 = -1 >>> 20 | -1 << -20;
        opaqueLong27 = Long.reverse(1996923564827362360L);
        opaqueInt28 = 134217728 >>> 219 | 134217728 << -219;
        opaqueInt29 = Integer.reverse(0);
        opaqueInt30 = Integer.reverse(268435456);
        opaqueLong31 = Long.reverse(1996923564827362360L);
        opaqueInt32 = Integer.reverse(0);
        opaqueInt33 = (4194304 >>> 86 | 4194304 << -86) & ~0;
        opaqueInt34 = Integer.reverse(-1879048192);
        opaqueInt35 = Integer.reverse(-1);
        opaqueLong36 = Long.reverse(1996923564827362360L);
        opaqueInt37 = Integer.reverse(1342177280);
        opaqueInt38 = Integer.reverse(-1);
        opaqueLong39 = Long.reverse(1996923564827362360L);
        opaqueInt40 = Integer.reverse(-805306368);
        opaqueLong41 = Long.reverse(1996923564827362360L);
        // 96 >>> 3 = 12, and 96 << 29 overflows to 0, so the value is 12.
        opaqueInt42 = 96 >>> 3 | 96 << ~3 + 1;
        // A distance of 32 masks to 0, so both shifts leave -1 unchanged and the OR is -1.
        opaqueInt43 = -1 >>> 32 | -1 << -32;
        opaqueLong44 = Long.reverse(1996923564827362360L);
        opaqueInt45 = Integer.reverse(-1342177280);
        opaqueLong46 = Long.reverse(1420462812523938872L);
        opaqueLong47 = Long.reverse(576460752303423488L);
        opaqueInt48 = (448 >>> 5 | 448 << ~5 + 1) & ~0;
        opaqueLong49 = Long.reverse(1420462812523938872L);
        opaqueLong50 = Long.reverse(576460752303423488L);
        // The distance 208 acts as 16: 983040 (0xF0000) >>> 16 = 15, and the left shift by 16
        // pushes every set bit out, so the result is 15.
        opaqueInt51 = (983040 >>> 208 | 983040 << ~208 + 1) & ~0;
        opaqueLong52 = Long.reverse(1420462812523938872L);
        opaqueLong53 = Long.reverse(576460752303423488L);
        opaqueInt54 = (8388608 >>> 147 | 8388608 << -147) & ~0;
        opaqueLong55 = Long.reverse(1420462812523938872L);
        opaqueLong56 = Long.reverse(576460752303423488L);
        opaqueInt57 = (8912896 >>> 19 | 8912896 << ~19 + 1) & ~0;
        opaqueLong58 = Long.reverse(1420462812523938872L);
        opaqueLong59 = Long.reverse(576460752303423488L);
        // The distance 107 acts as 11, and 2048 is 2^11, so the right shift yields 1 and the left
        // shift overflows to 0.
        opaqueInt60 = 2048 >>> 107 | 2048 << ~107 + 1;
        opaqueInt61 = (1073741826 >>> 29 | 1073741826 << ~29 + 1) & ~0;
        opaqueLong62 = Long.reverse(1420462812523938872L);
        opaqueLong63 = Long.reverse(576460752303423488L);
        opaqueInt64 = 77824 >>> 172 | 77824 << -172;
        opaqueLong65 = Long.reverse(1996923564827362360L);
        opaqueInt66 = (10485760 >>> 115 | 10485760 << -115) & ~0;
        opaqueLong67 = Long.reverse(1996923564827362360L);
        opaqueInt68 = 21504 >>> 106 | 21504 << -106;
        opaqueLong69 = Long.reverse(1420462812523938872L);
        opaqueLong70 = Long.reverse(576460752303423488L);
        opaqueInt71 = (88 >>> 162 | 88 << ~162 + 1) & ~0;
        opaqueLong72 = Long.reverse(1420462812523938872L);
        opaqueLong73 = Long.reverse(576460752303423488L);
        opaqueInt74 = Integer.reverse(-402653184);
        opaqueInt75 = Integer.reverse(-1);
        opaqueLong76 = Long.reverse(1996923564827362360L);
        opaqueLong77 = Long.reverse(1827335548805578752L);
        opaqueInt78 = 196608 >>> 109 | 196608 << -109;
        opaqueLong79 = Long.reverse(1420462812523938872L);
        opaqueLong80 = Long.reverse(576460752303423488L);
        opaqueInt81 = Integer.reverse(Integer.MIN_VALUE);
        opaqueLong82 = Long.reverse(-4611686018427387904L);
        // The distance 165 acts as 5: 800 >>> 5 = 25, and 800 << 27 = 25 * 2^32 wraps to 0, so the
        // result is 25.
        opaqueInt83 = (800 >>> 165 | 800 << -165) & ~0;
        opaqueLong84 = Long.reverse(1996923564827362360L);
        opaqueInt85 = 26624 >>> 170 | 26624 << ~170 + 1;
        opaqueInt86 = Integer.reverse(-1);
        opaqueLong87 = Long.reverse(1996923564827362360L);
        opaqueInt88 = Integer.reverse(-671088640);
        opaqueLong89 = Long.reverse(1420462812523938872L);
        opaqueLong90 = Long.reverse(576460752303423488L);
        opaqueInt91 = Integer.reverse(0);
        // Rotating 0 by any distance, and masking it, still gives 0.
        opaqueInt92 = (0 >>> 18 | 0 << ~18 + 1) & ~0;
        // Rotating 0 by any distance, and masking it, still gives 0.
        opaqueInt93 = (0 >>> 234 | 0 << ~234 + 1) & ~0;
        opaqueInt94 = Integer.reverse(939524096);
        opaqueInt95 = (-1 >>> 3 | -1 << ~3 + 1) & ~0;
        opaqueLong96 = Long.reverse(1996923564827362360L);
        opaqueInt97 = (30408704 >>> 52 | 30408704 << -52) & ~0;
        opaqueLong98 = Long.reverse(1996923564827362360L);
        opaqueInt99 = 125829120 >>> 22 | 125829120 << ~22 + 1;
        opaqueLong100 = Long.reverse(1420462812523938872L);
        opaqueLong101 = Long.reverse(576460752303423488L);
        opaqueInt102 = (16252928 >>> 51 | 16252928 << -51) & ~0;
        opaqueInt103 = (-1 >>> 118 | -1 << ~118 + 1) & ~0;
        opaqueLong104 = Long.reverse(1996923564827362360L);
        opaqueInt105 = Integer.reverse(67108864);
        opaqueInt106 = -1 >>> 176 | -1 << -176;
        opaqueLong107 = Long.reverse(1996923564827362360L);
        opaqueInt108 = 4325376 >>> 113 | 4325376 << -113;
        opaqueLong109 = Long.reverse(1996923564827362360L);
        opaqueInt110 = (544 >>> 164 | 544 << -164) & ~0;
        opaqueLong111 = Long.reverse(1996923564827362360L);
        opaqueInt112 = Integer.reverse(-1006632960);
        opaqueLong113 = Long.reverse(1996923564827362360L);
        opaqueInt114 = Integer.reverse(Integer.MIN_VALUE);
        opaqueInt115 = Integer.reverse(0);
        opaqueInt116 = Integer.reverse(603979776);
        opaqueLong117 = Long.reverse(1420462812523938872L);
        opaqueLong118 = Long.reverse(576460752303423488L);
        opaqueInt119 = Integer.reverse(-1543503872);
        opaqueLong120 = Long.reverse(1420462812523938872L);
        opaqueLong121 = Long.reverse(576460752303423488L);
        opaqueInt122 = Integer.reverse(1677721600);
        opaqueInt123 = Integer.reverse(-1);
        opaqueLong124 = Long.reverse(1996923564827362360L);
        opaqueInt125 = 939524097 >>> 123 | 939524097 << ~123 + 1;
        opaqueLong126 = Long.reverse(1420462812523938872L);
        opaqueLong127 = Long.reverse(576460752303423488L);
        opaqueInt128 = 167772160 >>> 54 | 167772160 << -54;
        opaqueInt129 = (-1 >>> 57 | -1 << ~57 + 1) & ~0;
        opaqueLong130 = Long.reverse(1996923564827362360L);
        opaqueInt131 = Integer.reverse(-1811939328);
        opaqueInt132 = (-1 >>> 40 | -1 << -40) & ~0;
        opaqueLong133 = Long.reverse(1996923564827362360L);
        opaqueLong134 = Long.reverse(1827335548805578752L);
        opaqueInt135 = Integer.reverse(0);
        opaqueInt136 = 2097152 >>> 180 | 2097152 << -180;
        opaqueInt137 = Integer.reverse(1409286144);
        opaqueLong138 = Long.reverse(1420462812523938872L);
        opaqueLong139 = Long.reverse(576460752303423488L);
        opaqueInt140 = Integer.reverse(-1073741824);
        opaqueInt141 = Integer.reverse(-738197504);
        opaqueLong142 = Long.reverse(1996923564827362360L);
        opaqueInt143 = 2816 >>> 70 | 2816 << ~70 + 1;
        opaqueLong144 = Long.reverse(1420462812523938872L);
        opaqueLong145 = Long.reverse(576460752303423488L);
        opaqueLong146 = Long.reverse(-6917529027641081856L);
        opaqueInt147 = 1744830465 >>> 27 | 1744830465 << ~27 + 1;
        opaqueLong148 = Long.reverse(1420462812523938872L);
        opaqueLong149 = Long.reverse(576460752303423488L);
        opaqueInt150 = Integer.reverse(1946157056);
        opaqueLong151 = Long.reverse(1420462812523938872L);
        opaqueLong152 = Long.reverse(576460752303423488L);
        opaqueInt153 = (96256 >>> 171 | 96256 << -171) & ~0;
        opaqueLong154 = Long.reverse(1996923564827362360L);
        opaqueInt155 = 201326592 >>> 118 | 201326592 << ~118 + 1;
        opaqueLong156 = Long.reverse(1420462812523938872L);
        opaqueLong157 = Long.reverse(576460752303423488L);
        opaqueInt158 = 1568 >>> 133 | 1568 << ~133 + 1;
        opaqueInt159 = Integer.reverse(-1);
        opaqueLong160 = Long.reverse(1996923564827362360L);
        opaqueInt161 = 25600 >>> 169 | 25600 << ~169 + 1;
        opaqueLong162 = Long.reverse(1996923564827362360L);
        opaqueInt163 = Integer.reverse(-872415232);
        opaqueLong164 = Long.reverse(1420462812523938872L);
        opaqueLong165 = Long.reverse(576460752303423488L);
        opaqueInt166 = 54525952 >>> 180 | 54525952 << ~180 + 1;
        opaqueLong167 = Long.reverse(1996923564827362360L);
        opaqueLong168 = Long.reverse(1827335548805578752L);
        opaqueInt169 = Integer.reverse(Integer.MIN_VALUE);
        opaqueInt170 = 0 >>> 120 | 0 << ~120 + 1;
        opaqueInt171 = Integer.reverse(-1409286144);
        opaqueLong172 = Long.reverse(1420462812523938872L);
        opaqueLong173 = Long.reverse(576460752303423488L);
        opaqueInt174 = Integer.reverse(1811939328);
        opaqueLong175 = Long.reverse(1420462812523938872L);
        opaqueLong176 = Long.reverse(576460752303423488L);
        opaqueLong177 = Long.reverse(13880234789044224L);
        opaqueInt178 = Integer.reverse(Integer.MIN_VALUE);
        opaqueInt179 = 0 >>> 171 | 0 << -171;
        opaqueInt180 = 14080 >>> 232 | 14080 << ~232 + 1;
        opaqueLong181 = Long.reverse(1420462812523938872L);
        opaqueLong182 = Long.reverse(576460752303423488L);
        // -1073741823 is 0xC0000001. The distance 187 acts as 27, so the right shift yields 24,
        // and the left shift by 5 keeps only the low bit, shifted to 32. 24 | 32 = 56.
        opaqueInt183 = (-1073741823 >>> 187 | -1073741823 << -187) & ~0;
        opaqueLong184 = Long.reverse(1420462812523938872L);
        opaqueLong185 = Long.reverse(576460752303423488L);
        opaqueInt186 = (0 >>> 158 | 0 << -158) & ~0;
        opaqueInt187 = 228 >>> 98 | 228 << -98;
        opaqueLong188 = Long.reverse(1996923564827362360L);
        opaqueInt189 = Integer.reverse(1543503872);
        opaqueLong190 = Long.reverse(1420462812523938872L);
        opaqueLong191 = Long.reverse(576460752303423488L);
        opaqueInt192 = Integer.reverse(-603979776);
        opaqueLong193 = Long.reverse(1996923564827362360L);
        opaqueInt194 = (1920 >>> 101 | 1920 << ~101 + 1) & ~0;
        opaqueLong195 = Long.reverse(1996923564827362360L);
        opaqueInt196 = 31232 >>> 137 | 31232 << ~137 + 1;
        opaqueLong197 = Long.reverse(1420462812523938872L);
        opaqueLong198 = Long.reverse(576460752303423488L);
        opaqueInt199 = Integer.reverse(2080374784);
        opaqueInt200 = Integer.reverse(-1);
        opaqueLong201 = Long.reverse(1996923564827362360L);
        opaqueInt202 = Integer.reverse(-67108864);
        opaqueLong203 = Long.reverse(1996923564827362360L);
        opaqueInt204 = (256 >>> 194 | 256 << ~194 + 1) & ~0;
        opaqueLong205 = Long.reverse(1420462812523938872L);
        opaqueLong206 = Long.reverse(576460752303423488L);
        opaqueInt207 = (260 >>> 162 | 260 << ~162 + 1) & ~0;
        opaqueLong208 = Long.reverse(1420462812523938872L);
        opaqueLong209 = Long.reverse(576460752303423488L);
        opaqueInt210 = Integer.reverse(1107296256);
        opaqueInt211 = (-1 >>> 254 | -1 << -254) & ~0;
        opaqueLong212 = Long.reverse(1996923564827362360L);
        opaqueInt213 = 70254592 >>> 212 | 70254592 << -212;
        opaqueLong214 = Long.reverse(1996923564827362360L);
        opaqueInt215 = (136 >>> 97 | 136 << ~97 + 1) & ~0;
        opaqueLong216 = Long.reverse(1420462812523938872L);
        opaqueLong217 = Long.reverse(576460752303423488L);
        opaqueInt218 = (289406976 >>> 86 | 289406976 << -86) & ~0;
        opaqueLong219 = Long.reverse(1420462812523938872L);
        opaqueLong220 = Long.reverse(576460752303423488L);
        opaqueInt221 = Integer.reverse(0);
        opaqueInt222 = 0 >>> 30 | 0 << ~30 + 1;
        opaqueInt223 = (17920 >>> 136 | 17920 << ~136 + 1) & ~0;
        opaqueLong224 = Long.reverse(1420462812523938872L);
        opaqueLong225 = Long.reverse(576460752303423488L);
        opaqueInt226 = Integer.reverse(Integer.MIN_VALUE);
        opaqueInt227 = Integer.reverse(0);
        opaqueInt228 = Integer.reverse(-503316480);
        opaqueLong229 = Long.reverse(1996923564827362360L);
        opaqueInt230 = Integer.reverse(301989888);
        opaqueLong231 = Long.reverse(1420462812523938872L);
        opaqueLong232 = Long.reverse(576460752303423488L);
        opaqueInt233 = Integer.reverse(Integer.MIN_VALUE);
        opaqueInt234 = Integer.reverse(0);
        opaqueInt235 = Integer.reverse(-1845493760);
        opaqueLong236 = Long.reverse(1420462812523938872L);
        opaqueLong237 = Long.reverse(576460752303423488L);
        opaqueInt238 = Integer.reverse(1375731712);
        opaqueLong239 = Long.reverse(1420462812523938872L);
        opaqueLong240 = Long.reverse(576460752303423488L);
        opaqueInt241 = Integer.reverse(-771751936);
        opaqueLong242 = Long.reverse(1420462812523938872L);
        opaqueLong243 = Long.reverse(576460752303423488L);
        opaqueInt244 = (19922944 >>> 82 | 19922944 << -82) & ~0;
        opaqueLong245 = Long.reverse(1420462812523938872L);
        opaqueLong246 = Long.reverse(576460752303423488L);
        opaqueInt247 = (1073741843 >>> 94 | 1073741843 << ~94 + 1) & ~0;
        opaqueLong248 = Long.reverse(1420462812523938872L);
        opaqueLong249 = Long.reverse(576460752303423488L);
        opaqueInt250 = Integer.reverse(Integer.MIN_VALUE);
        opaqueInt251 = 10223616 >>> 241 | 10223616 << -241;
        opaqueLong252 = Long.reverse(1996923564827362360L);
        opaqueInt253 = 1294336 >>> 46 | 1294336 << ~46 + 1;
        opaqueLong254 = Long.reverse(1996923564827362360L);
        opaqueInt255 = Integer.reverse(167772160);
        opaqueLong256 = Long.reverse(1420462812523938872L);
        opaqueLong257 = Long.reverse(576460752303423488L);
        opaqueInt258 = Integer.reverse(-1979711488);
        opaqueLong259 = Long.reverse(1996923564827362360L);
        opaqueInt260 = (20992 >>> 72 | 20992 << -72) & ~0;
        opaqueLong261 = Long.reverse(1420462812523938872L);
        opaqueLong262 = Long.reverse(576460752303423488L);
        opaqueInt263 = Integer.reverse(-905969664);
        opaqueLong264 = Long.reverse(1420462812523938872L);
        opaqueLong265 = Long.reverse(576460752303423488L);
        opaqueInt266 = Integer.reverse(704643072);
        opaqueLong267 = Long.reverse(1420462812523938872L);
        opaqueLong268 = Long.reverse(576460752303423488L);
        opaqueInt269 = Integer.reverse(0);
        opaqueInt270 = 1048576 >>> 84 | 1048576 << ~84 + 1;
        opaqueInt271 = Integer.reverse(Integer.MIN_VALUE);
        opaqueInt272 = 178257920 >>> 245 | 178257920 << ~245 + 1;
        opaqueInt273 = (-1 >>> 17 | -1 << ~17 + 1) & ~0;
        opaqueLong274 = Long.reverse(1996923564827362360L);
        opaqueInt275 = (22016 >>> 232 | 22016 << ~232 + 1) & ~0;
        opaqueLong276 = Long.reverse(1420462812523938872L);
        opaqueLong277 = Long.reverse(576460752303423488L);
        opaqueInt278 = Integer.reverse(-369098752);
        opaqueLong279 = Long.reverse(1420462812523938872L);
        opaqueLong280 = Long.reverse(576460752303423488L);
        opaqueInt281 = Integer.reverse(436207616);
        opaqueLong282 = Long.reverse(1996923564827362360L);
        opaqueInt283 = Integer.reverse(-1711276032);
        opaqueLong284 = Long.reverse(1996923564827362360L);
        opaqueInt285 = Integer.reverse(1509949440);
        opaqueLong286 = Long.reverse(1420462812523938872L);
        opaqueLong287 = Long.reverse(576460752303423488L);
        opaqueInt288 = Integer.reverse(Integer.MIN_VALUE);
        opaqueInt289 = Integer.reverse(-637534208);
        opaqueInt290 = Integer.reverse(-1);
        opaqueLong291 = Long.reverse(1996923564827362360L);
        opaqueInt292 = 48234496 >>> 243 | 48234496 << -243;
        opaqueLong293 = Long.reverse(1420462812523938872L);
        opaqueLong294 = Long.reverse(576460752303423488L);
        opaqueInt295 = (5952 >>> 70 | 5952 << ~70 + 1) & ~0;
        opaqueLong296 = Long.reverse(1420462812523938872L);
        opaqueLong297 = Long.reverse(576460752303423488L);
        opaqueInt298 = (-536870907 >>> 92 | -536870907 << -92) & ~0;
        opaqueInt299 = -1 >>> 84 | -1 << ~84 + 1;
        opaqueLong300 = Long.reverse(1996923564827362360L);
        opaqueInt301 = Integer.reverse(-100663296);
        opaqueLong302 = Long.reverse(1996923564827362360L);
        opaqueInt303 = 3072 >>> 229 | 3072 << ~229 + 1;
        opaqueLong304 = Long.reverse(1996923564827362360L);
        opaqueInt305 = (512 >>> 233 | 512 << ~233 + 1) & ~0;
        opaqueInt306 = Integer.reverse(-2046820352);
        opaqueLong307 = Long.reverse(1996923564827362360L);
        opaqueInt308 = Integer.reverse(1174405120);
        opaqueLong309 = Long.reverse(1420462812523938872L);
        opaqueLong310 = Long.reverse(576460752303423488L);
        opaqueInt311 = 1610612748 >>> 221 | 1610612748 << -221;
        opaqueLong312 = Long.reverse(1420462812523938872L);
        opaqueLong313 = Long.reverse(576460752303423488L);
        opaqueInt314 = Integer.reverse(637534208);
        opaqueInt315 = -1 >>> 181 | -1 << ~181 + 1;
        opaqueLong316 = Long.reverse(1996923564827362360L);
        opaqueInt317 = -1811939327 >>> 154 | -1811939327 << ~154 + 1;
        opaqueLong318 = Long.reverse(1996923564827362360L);
        opaqueInt319 = 53477376 >>> 179 | 53477376 << -179;
        opaqueInt320 = -1 >>> 6 | -1 << ~6 + 1;
        opaqueLong321 = Long.reverse(1996923564827362360L);
        // The array length for decodedCache comes from this rotation. The distance 186 acts as 26
        // and -186 acts as 6, so only those bit positions matter.
        opaqueInt322 = -1677721599 >>> 186 | -1677721599 << -186;
        // The array length for encodedStrings comes from this reversal. The sign of the result
        // depends on bit 0 of the literal, because reverse moves bit 0 to the sign bit.
        opaqueInt323 = Integer.reverse(-436207616);
        // Must run after the two fields it sizes from are assigned; otherwise they still read 0
        // and the array would be empty. A negative length would throw NegativeArraySizeException,
        // which surfaces as ExceptionInInitializerError and leaves the class unusable for the rest
        // of the JVM's life.
        decodedCache = new String[opaqueInt322];
        // Same ordering and sign rule as the line above, using opaqueInt323.
        encodedStrings = new String[opaqueInt323];
        // Called last, so that every constant above is assigned and both tables are non-null when
        // it runs. Moving it earlier would make it observe default zeros and null arrays.
        initStrings();
    }

    // Index and key values passed to the encrypted string lookups.
    private static int entry0Index;
    private static long entry0Key;
    private static long entry0KeyMask;
    private static int entry1Index;
    private static long entry1Key;
    private static long entry1KeyMask;
    private static int entry2Index;
    private static long entry2Key;
    private static long entry2KeyMask;
    private static int entry3Index;
    private static long entry3Key;
    private static long entry3KeyMask;
    private static int entry4Index;
    private static long entry4Key;
    private static long entry4KeyMask;
    private static int entry5Index;
    private static long entry5Key;
    private static long entry5KeyMask;
    private static int entry6Index;
    private static long entry6Key;
    private static int entry7Index;
    private static long entry7Key;
    private static long entry7KeyMask;
    private static int entry8Index;
    private static long entry8Key;
    private static int entry9Index;
    private static int entry9IndexMask;
    private static long entry9Key;
    private static int entry10Index;
    private static long entry10Key;
    private static long entry10KeyMask;
    private static int entry11Index;
    private static int entry11IndexMask;
    private static long entry11Key;
    private static int entry12Index;
    private static long entry12Key;
    private static int entry13Index;
    private static long entry13Key;
    private static long entry13KeyMask;
    private static int entry14Index;
    private static int entry14IndexMask;
    private static long entry14Key;
    private static int entry15Index;
    private static int entry15IndexMask;
    private static long entry15Key;
    private static int entry16Index;
    private static long entry16Key;
    private static int entry17Index;
    private static long entry17Key;
    private static int entry18Index;
    private static long entry18Key;
    private static int entry19Index;
    private static long entry19Key;
    private static long entry19KeyMask;
    private static int entry20Index;
    private static long entry20Key;
    private static long entry20KeyMask;
    private static int entry21Index;
    private static int entry21IndexMask;
    private static long entry21Key;
    private static int entry22Index;
    private static long entry22Key;
    private static long entry22KeyMask;
    private static int entry23Index;
    private static int entry23IndexMask;
    private static long entry23Key;
    private static int entry24Index;
    private static int entry24IndexMask;
    private static long entry24Key;
    private static int entry25Index;
    private static long entry25Key;
    private static int entry26Index;
    private static long entry26Key;
    private static long entry26KeyMask;
    private static int entry27Index;
    private static long entry27Key;
    private static long entry27KeyMask;
    private static int entry28Index;
    private static int entry28IndexMask;
    private static long entry28Key;
    private static int entry29Index;
    private static long entry29Key;
    private static long entry29KeyMask;
    private static int entry30Index;
    private static int entry30IndexMask;
    private static long entry30Key;
    private static int entry31Index;
    private static long entry31Key;
    private static long entry31KeyMask;
    private static int entry32Index;
    private static long entry32Key;
    private static long entry32KeyMask;
    private static int entry33Index;
    private static long entry33Key;
    private static long entry33KeyMask;
    private static int entry34Index;
    private static long entry34Key;
    private static int entry35Index;
    private static long entry35Key;
    private static long entry35KeyMask;
    private static int entry36Index;
    private static long entry36Key;
    private static int entry37Index;
    private static long entry37Key;
    private static int entry38Index;
    private static long entry38Key;
    private static long entry38KeyMask;
    private static int entry39Index;
    private static int entry39IndexMask;
    private static long entry39Key;
    private static int entry40Index;
    private static long entry40Key;
    private static int entry41Index;
    private static long entry41Key;
    private static long entry41KeyMask;
    private static int entry42Index;
    private static long entry42Key;
    private static long entry42KeyMask;
    private static int entry43Index;
    private static int entry43IndexMask;
    private static long entry43Key;
    private static int entry44Index;
    private static long entry44Key;
    private static long entry44KeyMask;

    /**
     * Boolean settings are kept as ints and read as "non-zero means true"; the module bit sets are
     * read by their lowest bit only.
     */
    private static int enabledFlagValue;
    private static int enabledOnLoadValue;
    private static int closedOnLoadFailureValue;
    private static int enabledOnLoadFailureValue;
    private static int closedOnShutdownFailureValue;
    private static int moduleSetBits;
    private static int moduleUnsetBits;
    private static long loadTimeoutSeconds;
    private static long loadFailureSleepMillis;
    private static long shutdownFailureSleepMillis;
    private static int checkArrayLength;
    private static int pendingPayloadArrayLength;
    private static int queuedPayloadArrayLength;

    private static int reservedIntKey;
    private static int reservedIntSalt;
    private static int reservedIntSeed;
    private static long reservedLongKey;
    private static long reservedLongSalt;
    private static long reservedLongSeed;
    private static long reservedLongMask;

    public final String name;

    public final String version;

    @Getter
    private final ResourceVerifier descriptor;

    private final BotPlugin<?> session;

    final MemClassLoader classLoader;

    @Getter
    private AntiBotStrings session2;

    @Getter
    private ObjectFileCache dataDirectory;

    @Getter
    private int bootState = taskRunner;

    private File dataFile;

    @Getter
    private TaskScheduler2 executor;

    private PlayerLookup catalog;

    /**
     * onEnable() blocks on this latch until it is counted down to zero.
     */
    private final CountDownLatch loadLatch = new CountDownLatch(bootCount);

    private volatile boolean nullPointerSeen;

    private MessageHandler context;

    private DelegatingPlugin alternateSession;

    @Getter
    private ClassLoaderFactory loader;

    private CipherStrings scheduler;

    private CacheLoader config;

    private volatile boolean enabled;

    private boolean enabledFlag;

    private volatile boolean started;

    private volatile boolean closed;

    /**
     * 008's bootstraps pass no descriptor. The six values 004's bootstraps hand the verifier are hidden strings that
     * 008's callers do not carry, so they stay blank here and the resource check runs on them unchanged.
     */
    public AntiBotLoader(String name, String version, BotPlugin<?> session) {
        this(name, version, new ResourceVerifier("", "", "", "", "", ""), session);
    }

    public AntiBotLoader(String name,
            String version,
            ResourceVerifier descriptor,
            BotPlugin<?> session) {
        this.name = name;
        this.version = version;
        this.session = session;
        this.descriptor = descriptor;
        // Construction fails unless this class was loaded by a MemClassLoader, so the bootstrap
        // only works when loaded through that loader.
        ClassLoader classLoader = getClass().getClassLoader();
        if (!(classLoader instanceof MemClassLoader)) {
            throw new UnsupportedOperationException(decodeText0(entry0Index, entry0Key ^ entry0KeyMask));
        }
        this.classLoader = (MemClassLoader) classLoader;
        enabledFlag = enabledFlagValue != 0;
        // Registration happens only after the class loader check passes, so a rejected instance is
        // never registered.
        SessionHolder.register(name, version);
    }

    /**
     * The cast is unchecked, so a T that differs from the type given to setModule fails with
     * ClassCastException at the caller.
     */
    public <T extends DelegatingPlugin> T getHandler() {
        if (!isLoaded()) {
            throw new IllegalStateException(decodeText1(entry1Index, entry1Key ^ entry1KeyMask));
        }
        return (T) alternateSession;
    }

    @Override
    public String toString() {
        return name
                + decodeText2(
                entry2Index,
                entry2Key ^ entry2KeyMask)
                + session.getName()
                + (session2 == null ? decodeText3(entry3Index, entry3Key ^ entry3KeyMask)
                : decodeText4(entry4Index, entry4Key ^ entry4KeyMask)
                + session2.readSlice()
                + decodeText5(entry5Index, entry5Key ^ entry5KeyMask));
    }

    public void setModule(DelegatingPlugin alternateSession) {
        if (isLoaded()) {
            throw new IllegalStateException(decodeText6(entry6Index, entry6Key));
        }
        // The module is stored before the delegate is set, so a null argument is stored and then
        // fails with NullPointerException.
        this.alternateSession = alternateSession;
        alternateSession.setDelegate(session);
    }

    public void onEnable() {
        if (closed) {
            return;
        }
        if (enabled) {
            throw new IllegalStateException(decodeText7(entry7Index, entry7Key ^ entry7KeyMask));
        }
        // The enabled state is set before the blocked check, so a blocked load still counts as
        // having run and a second call throws.
        enabled = enabledOnLoadValue != 0;
        GuardService bridge = session.getGuardService();
        // A blocked name ends loading early; only the PRIMARY side reloads the session.
        if (bridge.isBlocked(name)) {
            if (scheduler.getMode() == SideType.PRIMARY) {
                session.reload();
            }
            return;
        }
        try {
            ElapsedTimer timer = new ElapsedTimer();
            if (!started) {
                onLoad();
            }
            // After loadTimeoutSeconds a warning is logged and the wait continues with no limit,
            // so loading never goes past this point before the latch reaches zero.
            if (loadLatch.getCount() != 0L && !loadLatch.await(loadTimeoutSeconds, TimeUnit.SECONDS)) {
                Logger2.warn(decodeText8(entry8Index, entry8Key));
                loadLatch.await();
            }
            // This flag is read only after the latch opens, so it reflects whatever the boot work
            // recorded before counting down.
            if (nullPointerSeen) {
                Logger2.warn(decodeText9(entry9Index & entry9IndexMask, entry9Key));
                session2.generateChallenge();
            }
            session2.bindExecutor(executor);
            bridge.reset();
            // Loading stops only when both the session info is missing and the scheduler is
            // closed; either one alone is allowed.
            if (session2.getSessionInfo() == null && session2.getScheduler().isClosed()) {
                throw new IllegalStateException(decodeText10(entry10Index, entry10Key ^ entry10KeyMask));
            }
            SharedServiceHolder.setInstance(catalog);
            JarCleaner.cleanPluginFolder(session, session.getFile().getParentFile());
            register(new AntiBotCommand3(session), new AbstractCheck[checkArrayLength]);
            sendMessage(bridge.getPendingQueue(), new ChannelPayload[pendingPayloadArrayLength]);
            sendMessage(bridge.getQueue(), new ChannelPayload[queuedPayloadArrayLength]);
            Logger2.info(
                    decodeText11(entry11Index & entry11IndexMask, entry11Key)
                            + timer.formatSeconds()
                            + decodeText12(entry12Index, entry12Key));
            awaitRemoteConfig();
            // A failure to start the bridge is logged but does not stop loading, so the class
            // loader hook below still gets initialized.
            try {
                bridge.start();
            } catch (Throwable e) {
                e.printStackTrace();
                Logger2.error(decodeText13(entry13Index, entry13Key ^ entry13KeyMask));
                Logger2.error(decodeText14(entry14Index & entry14IndexMask, entry14Key));
                Logger2.error(decodeText15(entry15Index & entry15IndexMask, entry15Key));
                Logger2.error(decodeText16(entry16Index, entry16Key));
                Logger2.error(decodeText17(entry17Index, entry17Key));
                Logger2.error(decodeText18(entry18Index, entry18Key));
            }
            session2.getClassLoaderHook().initialize();
        } catch (Exception e) {
            // Both flags are reset before the sleep, so a second load called during the pause sees
            // the new state.
            closed = closedOnLoadFailureValue != 0;
            enabled = enabledOnLoadFailureValue != 0;
            e.printStackTrace();
            Logger2.error(decodeText19(entry19Index, entry19Key ^ entry19KeyMask));
            Logger2.error(decodeText20(entry20Index, entry20Key ^ entry20KeyMask));
            Logger2.error(decodeText21(entry21Index & entry21IndexMask, entry21Key));
            Logger2.error(decodeText22(entry22Index, entry22Key ^ entry22KeyMask));
            Logger2.error(decodeText23(entry23Index & entry23IndexMask, entry23Key));
            Logger2.error(decodeText24(entry24Index & entry24IndexMask, entry24Key));
            try {
                // The pause comes before the PRIMARY reload, so the error lines are logged first.
                Thread.sleep(loadFailureSleepMillis);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (scheduler.getMode() == SideType.PRIMARY) {
                session.reload();
            }
        }
    }

    /**
     * Returns this so calls can be chained after construction.
     */
    public AntiBotLoader setBootState(int bootState) {
        this.bootState = bootState;
        return this;
    }

    /**
     * dataFile should already be set by createDirectories; with a null parent the marker file is
     * resolved against the working directory.
     */
    private void initDataStore(GuardService bridge) {
        ObjectFileCache.get4(bridge.getSessions());
        try {
            // A failure here is only printed, so dataDirectory keeps its earlier value for the
            // lookup below.
            dataDirectory = new ObjectFileCache(
                    decodeText25(entry25Index, entry25Key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        SettingsCache.setState(
                dataDirectory.getStringList(decodeText26(entry26Index, entry26Key ^ entry26KeyMask)),
                new File(this.dataFile, decodeText27(entry27Index, entry27Key ^ entry27KeyMask))
                        .exists());
    }

    /**
     * A flush failure is logged and followed by a pause, but is never rethrown, so shutdown always
     * returns normally.
     */
    public void shutdown() {
        try {
            session.getGuardService().flush();
        } catch (Exception e) {
            closed = closedOnShutdownFailureValue != 0;
            e.printStackTrace();
            Logger2.error(
                    decodeText28(entry28Index & entry28IndexMask, entry28Key));
            Logger2.error(decodeText29(entry29Index, entry29Key ^ entry29KeyMask));
            Logger2.error(decodeText30(entry30Index & entry30IndexMask, entry30Key));
            Logger2.error(decodeText31(entry31Index, entry31Key ^ entry31KeyMask));
            Logger2.error(decodeText32(entry32Index, entry32Key ^ entry32KeyMask));
            Logger2.error(decodeText33(entry33Index, entry33Key ^ entry33KeyMask));
            try {
                Thread.sleep(shutdownFailureSleepMillis);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The answer comes from the low bit of moduleSetBits or moduleUnsetBits, chosen by whether a
     * module is stored, so a stored module does not by itself make this true.
     */
    public boolean isLoaded() {
        return alternateSession != null
                ? (moduleSetBits & 1) != 0
                : (moduleUnsetBits & 1) != 0;
    }

    /**
     * The folder name depends on the scheduler side and is created next to the plugin file.
     */
    private void createDirectories() {
        String s = scheduler.getMode() == SideType.SECONDARY
                ? decodeText34(entry34Index, entry34Key)
                : decodeText35(entry35Index, entry35Key ^ entry35KeyMask);
        dataFile = new File(session.getFile().getParentFile(), s);
        // An existing folder is accepted as is; mkdirs runs only when it is missing, and a false
        // result throws.
        if (!dataFile.exists() && !dataFile.mkdirs()) {
            throw new RuntimeException(
                    decodeText36(entry36Index, entry36Key) + dataFile + decodeText37(entry37Index, entry37Key));
        }
        // The sub-folders are made after dataFile, because they are resolved inside it.
        File file = new File(dataFile, decodeText38(entry38Index, entry38Key ^ entry38KeyMask));
        if (!file.exists() && !file.mkdirs()) {
            throw new RuntimeException(
                    decodeText39(entry39Index & entry39IndexMask, entry39Key)
                            + file
                            + decodeText40(entry40Index, entry40Key));
        }
        File file1 = new File(dataFile, decodeText41(entry41Index, entry41Key ^ entry41KeyMask));
        if (!file1.exists() && !file1.mkdirs()) {
            throw new RuntimeException(
                    decodeText42(entry42Index, entry42Key ^ entry42KeyMask)
                            + file1
                            + decodeText43(
                            entry43Index & entry43IndexMask, entry43Key));
        }
    }

    /**
     * The context is handed out only while isActive() is true; otherwise this throws instead of
     * returning null.
     */
    public MessageHandler getContext() {
        if (!isActive()) {
            throw new IllegalStateException(decodeText44(entry44Index, entry44Key ^ entry44KeyMask));
        }
        return context;
    }

    private static long keyMaterial;
    private static long blockSeed;
    private static long cachedKey;
    private static int stage;

    // Derives the DES key from the seed, sets up the cipher and fills the string table.
    private static void initStrings() {
      try {
        cachedKey = 2027223152395709896L;
        long key = cachedKey ^ 0xf6e97ce02c965725L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
          StandardCharsets.UTF_8));
        byte[] desKey = new byte[8];
        desKey[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
          desKey[i] = (byte) (key << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(desKey)),
          new IvParameterSpec(new byte[8]));
        int count = 1;
        for (int i = 0; i < count; i++) {
          switch (i) {
            case 0:
              encodedStrings[0] = StringVault.reveal("",
                (byte) 18, 69);
              encodedStrings[1] = TextVault.restore("",
                (byte) 18, 70);
              encodedStrings[2] = PhraseStore.restore("",
                (byte) 18, 70);
              encodedStrings[3] = TextVault.decode("",
                (byte) 18, 65);
              encodedStrings[4] = LabelStore.decode("",
                (byte) 18, 65);
              encodedStrings[5] = MessageStore.restore("",
                (byte) 18, 70);
              encodedStrings[6] = TextPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[7] = StringPool.decrypt("",
                (byte) 18, 66);
              encodedStrings[8] = PhraseStore.reveal("",
                (byte) 18, 69);
              encodedStrings[9] = PhrasePool.decrypt("",
                (byte) 18, 66);
              encodedStrings[10] = TextVault.reveal("",
                (byte) 18, 69);
              encodedStrings[11] = LabelPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[12] = MessagePool.decode("",
                (byte) 18, 65);
              encodedStrings[13] = TextCache.reveal("",
                (byte) 18, 69);
              encodedStrings[14] = StringCache.reveal("",
                (byte) 18, 69);
              encodedStrings[15] = PhraseStore.reveal("",
                (byte) 18, 69);
              encodedStrings[16] = PhraseCache.reveal("",
                (byte) 18, 69);
              encodedStrings[17] = LabelCache.reveal("",
                (byte) 18, 69);
              encodedStrings[18] = MessageCache.unmask("",
                (byte) 18, 67);
              encodedStrings[19] = TextBank.restore("",
                (byte) 18, 70);
              encodedStrings[20] = StringVault.unscramble("",
                (byte) 18, 68);
              encodedStrings[21] = StringBank.restore("",
                (byte) 18, 70);
              encodedStrings[22] = LabelPool.restore("",
                (byte) 18, 70);
              encodedStrings[23] = PhraseBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[24] = LabelBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[25] = TextBank.unmask("",
                (byte) 18, 67);
              encodedStrings[26] = MessageBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[27] = TextPool.decrypt("",
                (byte) 18, 66);
              encodedStrings[28] = TextBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[29] = TextBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[30] = TextArchive.unscramble("",
                (byte) 18, 68);
              encodedStrings[31] = TextCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[32] = StringArchive.restore("",
                (byte) 18, 70);
              encodedStrings[33] = StringCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[34] = PhraseArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[35] = MessageBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[36] = StringCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[37] = LabelArchive.decode("",
                (byte) 18, 65);
              encodedStrings[38] = TextPool.decode("",
                (byte) 18, 65);
              encodedStrings[39] = MessageArchive.decode("",
                (byte) 18, 65);
              encodedStrings[40] = MessageArchive.decode("",
                (byte) 18, 65);
              encodedStrings[41] = TextVault.decode("",
                (byte) 18, 65);
              encodedStrings[42] = LabelPool.restore("",
                (byte) 18, 70);
              encodedStrings[43] = MessageCache.decode("",
                (byte) 18, 65);
              encodedStrings[44] = MessageArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[45] = PhrasePool.restore("",
                (byte) 18, 70);
              encodedStrings[46] = MessageCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[47] = TextVault.unmask("",
                (byte) 18, 67);
              encodedStrings[48] = LabelArchive.restore("",
                (byte) 18, 70);
              encodedStrings[49] = TextBank.reveal("",
                (byte) 18, 69);
              encodedStrings[50] = TextLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[51] = PhraseArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[52] = TextCache.restore("",
                (byte) 18, 70);
              encodedStrings[53] = MessageCache.restore("",
                (byte) 18, 70);
              encodedStrings[54] = PhraseBank.reveal("",
                (byte) 18, 69);
              encodedStrings[55] = StringVault.decrypt("",
                (byte) 18, 66);
              encodedStrings[56] = LabelPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[57] = TextArchive.decode("",
                (byte) 18, 65);
              encodedStrings[58] = StringVault.decrypt("",
                (byte) 18, 66);
              encodedStrings[59] = TextVault.unscramble("",
                (byte) 18, 68);
              encodedStrings[60] = TextArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[61] = StringVault.decrypt("",
                (byte) 18, 66);
              encodedStrings[62] = StringLedger.decode("",
                (byte) 18, 65);
              encodedStrings[63] = MessageArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[64] = TextBank.unmask("",
                (byte) 18, 67);
              encodedStrings[65] = TextPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[66] = MessagePool.decode("",
                (byte) 18, 65);
              encodedStrings[67] = TextBank.restore("",
                (byte) 18, 70);
              encodedStrings[68] = LabelBank.decode("",
                (byte) 18, 65);
              encodedStrings[69] = PhraseCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[70] = MessageArchive.restore("",
                (byte) 18, 70);
              encodedStrings[71] = MessagePool.decode("",
                (byte) 18, 65);
              encodedStrings[72] = PhraseArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[73] = TextArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[74] = MessagePool.restore("",
                (byte) 18, 70);
              encodedStrings[75] = StringCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[76] = PhraseLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[77] = LabelLedger.unmask("",
                (byte) 18, 67);
              encodedStrings[78] = StringLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[79] = StringPool.decode("",
                (byte) 18, 65);
              encodedStrings[80] = StringLedger.decode("",
                (byte) 18, 65);
              encodedStrings[81] = StringLedger.decode("",
                (byte) 18, 65);
              encodedStrings[82] = StringCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[83] = LabelBank.unmask("",
                (byte) 18, 67);
              encodedStrings[84] = PhraseBank.reveal("",
                (byte) 18, 69);
              encodedStrings[85] = LabelCache.reveal("",
                (byte) 18, 69);
              encodedStrings[86] = TextVault.reveal("",
                (byte) 18, 69);
              encodedStrings[87] = PhraseStore.decrypt("",
                (byte) 18, 66);
              encodedStrings[88] = MessageArchive.decode("",
                (byte) 18, 65);
              encodedStrings[89] = PhraseLedger.restore("",
                (byte) 18, 70);
              encodedStrings[90] = StringVault.restore("",
                (byte) 18, 70);
              encodedStrings[91] = LabelCache.restore("",
                (byte) 18, 70);
              encodedStrings[92] = StringArchive.restore("",
                (byte) 18, 70);
              encodedStrings[93] = StringPool.decode("",
                (byte) 18, 65);
              encodedStrings[94] = LabelPool.restore("",
                (byte) 18, 70);
              encodedStrings[95] = PhraseArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[96] = TextPool.restore("",
                (byte) 18, 70);
              encodedStrings[97] = MessageCache.decode("",
                (byte) 18, 65);
              encodedStrings[98] = TextCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[99] = LabelStore.unmask("",
                (byte) 18, 67);
              encodedStrings[100] = TextVault.decode("",
                (byte) 18, 65);
              encodedStrings[101] = LabelLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[102] = TextLedger.decrypt("",
                (byte) 18, 66);
              break;
            case 1:
              encodedStrings[0] = StringVault.unscramble("",
                (byte) 18, 68);
              encodedStrings[1] = PhraseCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[2] = PhraseStore.decode("",
                (byte) 18, 65);
              encodedStrings[3] = PhraseBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[4] = PhraseStore.unmask("",
                (byte) 18, 67);
              encodedStrings[5] = MessageBank.unmask("",
                (byte) 18, 67);
              encodedStrings[6] = MessageStore.reveal("",
                (byte) 18, 69);
              encodedStrings[7] = MessageStore.decrypt("",
                (byte) 18, 66);
              encodedStrings[8] = MessagePool.restore("",
                (byte) 18, 70);
              encodedStrings[9] = PhraseBank.decode("",
                (byte) 18, 65);
              encodedStrings[10] = TextBank.decode("",
                (byte) 18, 65);
              encodedStrings[11] = MessageArchive.decode("",
                (byte) 18, 65);
              encodedStrings[12] = LabelArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[13] = TextArchive.unscramble("",
                (byte) 18, 68);
              encodedStrings[14] = MessageLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[15] = PhraseCache.decode("",
                (byte) 18, 65);
              encodedStrings[16] = MessagePool.unmask("",
                (byte) 18, 67);
              encodedStrings[17] = StringLedger.reveal("",
                (byte) 18, 69);
              encodedStrings[18] = LabelArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[19] = LabelArchive.unscramble("",
                (byte) 18, 68);
              encodedStrings[20] = LabelPool.unmask("",
                (byte) 18, 67);
              encodedStrings[21] = MessagePool.decrypt("",
                (byte) 18, 66);
              encodedStrings[22] = MessageBank.reveal("",
                (byte) 18, 69);
              encodedStrings[23] = LabelCache.unmask("",
                (byte) 18, 67);
              encodedStrings[24] = PhraseStore.unmask("",
                (byte) 18, 67);
              encodedStrings[25] = MessageCache.decode("",
                (byte) 18, 65);
              encodedStrings[26] = PhraseStore.reveal("",
                (byte) 18, 69);
              encodedStrings[27] = StringVault.decode("",
                (byte) 18, 65);
              encodedStrings[28] = StringLedger.decrypt("",
                (byte) 18, 66);
              encodedStrings[29] = LabelStore.unmask("",
                (byte) 18, 67);
              encodedStrings[30] = MessagePool.reveal("",
                (byte) 18, 69);
              encodedStrings[31] = StringLedger.restore("",
                (byte) 18, 70);
              encodedStrings[32] = TextBank.decode("",
                (byte) 18, 65);
              encodedStrings[33] = MessageArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[34] = StringArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[35] = PhraseStore.restore("",
                (byte) 18, 70);
              encodedStrings[36] = TextBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[37] = PhraseArchive.restore("",
                (byte) 18, 70);
              encodedStrings[38] = LabelBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[39] = PhraseCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[40] = TextPool.decrypt("",
                (byte) 18, 66);
              encodedStrings[41] = LabelPool.unscramble("",
                (byte) 18, 68);
              encodedStrings[42] = PhraseLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[43] = TextArchive.restore("",
                (byte) 18, 70);
              encodedStrings[44] = PhraseLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[45] = StringCache.reveal("",
                (byte) 18, 69);
              encodedStrings[46] = PhrasePool.decrypt("",
                (byte) 18, 66);
              encodedStrings[47] = TextVault.decrypt("",
                (byte) 18, 66);
              encodedStrings[48] = PhraseStore.unscramble("",
                (byte) 18, 68);
              encodedStrings[49] = PhraseArchive.decode("",
                (byte) 18, 65);
              encodedStrings[50] = PhraseCache.decode("",
                (byte) 18, 65);
              encodedStrings[51] = MessageCache.decrypt("",
                (byte) 18, 66);
              encodedStrings[52] = MessageStore.unscramble("",
                (byte) 18, 68);
              encodedStrings[53] = TextLedger.unmask("",
                (byte) 18, 67);
              encodedStrings[54] = StringBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[55] = TextVault.unmask("",
                (byte) 18, 67);
              encodedStrings[56] = MessageBank.reveal("",
                (byte) 18, 69);
              encodedStrings[57] = MessageCache.unmask("",
                (byte) 18, 67);
              encodedStrings[58] = MessagePool.restore("",
                (byte) 18, 70);
              encodedStrings[59] = StringPool.decode("",
                (byte) 18, 65);
              encodedStrings[60] = PhraseBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[61] = LabelStore.decode("",
                (byte) 18, 65);
              encodedStrings[62] = TextVault.reveal("",
                (byte) 18, 69);
              encodedStrings[63] = PhraseCache.unmask("",
                (byte) 18, 67);
              encodedStrings[64] = LabelArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[65] = TextBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[66] = PhrasePool.restore("",
                (byte) 18, 70);
              encodedStrings[67] = StringBank.decrypt("",
                (byte) 18, 66);
              encodedStrings[68] = TextCache.restore("",
                (byte) 18, 70);
              encodedStrings[69] = MessageStore.reveal("",
                (byte) 18, 69);
              encodedStrings[70] = PhraseLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[71] = PhraseBank.unmask("",
                (byte) 18, 67);
              encodedStrings[72] = PhraseStore.restore("",
                (byte) 18, 70);
              encodedStrings[73] = MessagePool.decrypt("",
                (byte) 18, 66);
              encodedStrings[74] = TextArchive.decode("",
                (byte) 18, 65);
              encodedStrings[75] = PhraseStore.reveal("",
                (byte) 18, 69);
              encodedStrings[76] = LabelLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[77] = StringArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[78] = LabelCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[79] = TextLedger.unmask("",
                (byte) 18, 67);
              encodedStrings[80] = LabelBank.unmask("",
                (byte) 18, 67);
              encodedStrings[81] = TextPool.unmask("",
                (byte) 18, 67);
              encodedStrings[82] = LabelPool.restore("",
                (byte) 18, 70);
              encodedStrings[83] = LabelArchive.restore("",
                (byte) 18, 70);
              encodedStrings[84] = TextPool.unmask("",
                (byte) 18, 67);
              encodedStrings[85] = PhraseCache.decode("",
                (byte) 18, 65);
              encodedStrings[86] = MessagePool.decode("",
                (byte) 18, 65);
              encodedStrings[87] = PhraseStore.decrypt("",
                (byte) 18, 66);
              encodedStrings[88] = LabelStore.reveal("",
                (byte) 18, 69);
              encodedStrings[89] = LabelArchive.unmask("",
                (byte) 18, 67);
              encodedStrings[90] = LabelStore.reveal("",
                (byte) 18, 69);
              encodedStrings[91] = TextCache.restore("",
                (byte) 18, 70);
              encodedStrings[92] = PhraseArchive.restore("",
                (byte) 18, 70);
              encodedStrings[93] = MessagePool.unscramble("",
                (byte) 18, 68);
              encodedStrings[94] = LabelStore.reveal("",
                (byte) 18, 69);
              encodedStrings[95] = StringCache.unscramble("",
                (byte) 18, 68);
              encodedStrings[96] = PhraseArchive.reveal("",
                (byte) 18, 69);
              encodedStrings[97] = StringArchive.decrypt("",
                (byte) 18, 66);
              encodedStrings[98] = MessageBank.unscramble("",
                (byte) 18, 68);
              encodedStrings[99] = MessageBank.decode("",
                (byte) 18, 65);
              encodedStrings[100] = MessageLedger.unscramble("",
                (byte) 18, 68);
              encodedStrings[101] = MessageCache.reveal("",
                (byte) 18, 69);
              encodedStrings[102] = PhraseStore.decrypt("",
                (byte) 18, 66);
              break;
            case 2:
              encodedStrings[0] = TextCache.unscramble("",
                (byte) 18, 68);
              break;
            case 4:
              encodedStrings[0] = MessagePool.unmask("",
                (byte) 18, 67);
              break;
            default:
              break;
          }
        }
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }


    private static int str85Index;
    private static int closedOnStartFailureFlag;
    private static int str83Index;
    private static int closedOnRejectFlag;
    private static int expectedPageCount;
    private static long str67Mask;
    private static int closedAfterNpeFlag;
    private static long str62Mask;
    private static long str46Key;
    private static int activeBitsWithoutContext;
    private static long str48Mask;
    private static long str53Mask;
    private static long str73Mask;
    private static long str47Key;
    private static int str71Index;
    private static long str81Mask;
    private static long str66Key;
    private static long str61Key;
    private static int str62Index;
    private static int str51IndexMask;
    private static long str78Key;
    private static long str83Mask;
    private static long str89Mask;
    private static long str45Mask;
    private static int str45Index;
    private static long str60Key;
    private static long str47Mask;
    private static long str87Key;
    private static int pendingCheckFlag;
    private static int str60Index;
    private static long str80Key;
    private static int reserveFlag;
    private static int str57IndexMask;
    private static int str77Index;
    private static int nullPointerFlag;
    private static long str62Key;
    private static int str58Index;
    private static int str86Index;
    private static int str46Index;
    private static long str77Key;
    private static int str69Index;
    private static long str79Key;
    private static int str50Index;
    private static long str88Key;
    private static int str52IndexMask;
    private static int str78Index;
    private static int str51Index;
    private static int expiredCheckFlag;
    private static long str55Mask;
    private static int str66IndexMask;
    private static long str48Key;
    private static int str79IndexMask;
    private static int str69IndexMask;
    private static long str67Key;
    private static long str75Key;
    private static int closedAfterErrorFlag;
    private static long str77Mask;
    private static long str65Mask;
    private static int str74Index;
    private static int str47Index;
    private static int str65Index;
    private static long str70Key;
    private static long str74Key;
    private static int str82Index;
    private static long str88Mask;
    private static long str85Mask;
    private static long str56Key;
    private static long str84Key;
    private static int str52Index;
    private static int str55Index;
    private static long str85Key;
    private static long str86Key;
    private static int str53Index;
    private static int firstIndex;
    private static int str66Index;
    private static int str90Index;
    private static int str75Index;
    private static int str89Index;
    private static long str68Key;
    private static int closedAfterThrowFlag;
    private static int str68Index;
    private static long str55Key;
    private static long str65Key;
    private static long str45Key;
    private static long str73Key;
    private static long str50Key;
    private static long str90Key;
    private static int str90IndexMask;
    private static int str61Index;
    private static int str70Index;
    private static int stackFrameIndex;
    private static long str53Key;
    private static int closedAfterRunFlag;
    private static long str68Mask;
    private static long failureDelay;
    private static int str64Index;
    private static int str72Index;
    private static long str54Key;
    private static long str69Key;
    private static long str52Key;
    private static int activeBitsWithContext;
    private static int str88Index;
    private static long str84Mask;
    private static long str83Key;
    private static int str63Index;
    private static long str89Key;
    private static int str73Index;
    private static int defaultCheckFlag;
    private static int str84Index;
    private static int defaultDelay;
    private static long str63Key;
    private static long str59Key;
    private static int str49Index;
    private static int disabledFlag;
    private static long cacheExpiryMs;
    private static int str80Index;
    private static long str80Mask;
    private static long str82Mask;
    private static int reserveIndex;
    private static long str51Key;
    private static int str67Index;
    private static long str74Mask;
    private static long str76Key;
    private static int startedFlag;
    private static long str71Key;
    private static int str56Index;
    private static long str58Key;
    private static long str72Key;
    private static long str64Key;
    private static long str81Key;
    private static int str72IndexMask;
    private static int str57Index;
    private static int str54Index;
    private static long str57Key;
    private static long str49Key;
    private static int debugFlag;
    private static long str56Mask;
    private static int str59IndexMask;
    private static int str81Index;
    private static int str76Index;
    private static long str64Mask;
    private static long str82Key;
    private static long str46Mask;
    private static int str49IndexMask;
    private static int str87Index;
    private static int str48Index;
    private static int str79Index;
    private static int str59Index;

    private void awaitRemoteConfig() {
        try {
            if (this.session2.getScheduler().isLoaded() || this.session2.getPageCount() != AntiBotLoader.expectedPageCount) {
                this.enabledFlag = AntiBotLoader.pendingCheckFlag != 0;
                PersistentByteCache configHandle = this.config.getCacheFile();
                byte[] bs = configHandle.getBytes(decodeText45(AntiBotLoader.str45Index, AntiBotLoader.str45Key ^ AntiBotLoader.str45Mask));
                if (bs == null) {
                    configHandle.putBytes(decodeText46(AntiBotLoader.str46Index, AntiBotLoader.str46Key ^ AntiBotLoader.str46Mask), ResourceUtil.serialize(out -> out.writeLong(System.currentTimeMillis())));
                    configHandle.save();
                } else {
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(bs));
                    long readLong = inputStream.readLong();
                    if (System.currentTimeMillis() - readLong >= AntiBotLoader.cacheExpiryMs) {
                        this.enabledFlag = AntiBotLoader.expiredCheckFlag != 0;
                    }
                }
            } else {
                this.enabledFlag = AntiBotLoader.defaultCheckFlag != 0;
            }
            JSONArray array = (JSONArray) this.session2.getScheduler().get(decodeText47(AntiBotLoader.str47Index, AntiBotLoader.str47Key ^ AntiBotLoader.str47Mask));
            if (array != null) {
                array.forEach(entry -> ConsoleLogger.info(String.valueOf(entry)));
            }
            int intValue = this.session2.getScheduler().getInt(decodeText48(AntiBotLoader.str48Index, AntiBotLoader.str48Key ^ AntiBotLoader.str48Mask), Integer.valueOf(AntiBotLoader.defaultDelay)).intValue();
            if (intValue > 0) {
                Thread.sleep(intValue);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public boolean isActive() {
        if (this.context != null) {
            return (AntiBotLoader.activeBitsWithContext & 1) != 0;
        }
        return (AntiBotLoader.activeBitsWithoutContext & 1) != 0;
    }

    public void sendMessage(MessageSink4 message, MessageSink4... messages) {
        message.accept(this.session);
        int length = messages.length;
        for (int i = AntiBotLoader.firstIndex; i < length; i++) {
            messages[i].accept(this.session);
        }
    }

    // binds the call site to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            MethodType methodType2 = MethodType.fromMethodDescriptorString(EncodedStrings01.decode("", (byte) 8, 69), AntiBotLoader.class.getClassLoader());
            MethodHandle methodHandle = lookup.findStatic(AntiBotLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType2);
            return new MutableCallSite(methodHandle.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(PathStringC.decode("", (byte) 8, 68) + name + EncodedStrings09.decode("", (byte) 8, 66) + methodType.toString(), e);
        }
    }

    public void onLoad() {
        if (this.closed) return;
        if (this.started) throw new IllegalStateException(decodeText49(AntiBotLoader.str49Index & AntiBotLoader.str49IndexMask, AntiBotLoader.str49Key));
        this.started = AntiBotLoader.startedFlag != 0;
        this.shutdown();
        try {
            final GuardService bridge = this.session.getGuardService();
            this.scheduler = bridge.getListener();
            this.catalog = bridge.getPlayers();
            ConsoleLogger.init(this.session);
            this.descriptor.load(this.name, this.classLoader);
            this.createDirectories();
            DebugSettings.configure(AntiBotLoader.debugFlag != 0, new File(this.dataFile, decodeText50(AntiBotLoader.str50Index, AntiBotLoader.str50Key)).exists());
            this.loader = new ClassLoaderFactory(this.session, this.classLoader);
            if (!this.loader.prepare(this.session, bridge.getEntries())) {
                this.enabled = AntiBotLoader.disabledFlag != 0;
                this.closed = AntiBotLoader.closedOnRejectFlag != 0;
                bridge.getPlayers().reload();
                return;
            }
            this.initDataStore(bridge);
            this.executor = bridge.getExecutor();
            this.context = bridge.getStatistics();
            try {
                Class.forName(decodeText51(AntiBotLoader.str51Index & AntiBotLoader.str51IndexMask, AntiBotLoader.str51Key));
                LogFilter3.install();
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                switch (this.session.getEnvironment().getSide()) {
                    case BUKKIT:
                        Logger logger = Bukkit.getServer().getLogger();
                        DecryptingLogFilter filter = new DecryptingLogFilter(logger.getFilter());
                        logger.setFilter(filter);
                        Logger.getLogger(decodeText52(AntiBotLoader.str52Index & AntiBotLoader.str52IndexMask, AntiBotLoader.str52Key)).setFilter(filter);
                        break;
                    case BUNGEE:
                        Logger logger2 = ProxyServer.getInstance().getLogger();
                        logger2.setFilter(new DecryptingLogFilter(logger2.getFilter()));
                        break;
                    default:
                        break;
                }
            }
            this.config = new CacheLoader(this.session);
            if (this.session2 == null) {
                this.session2 = new AntiBotStrings(this.session, this.classLoader);
                new Thread(() -> {
                    synchronized (this) {
                        Throwable throwable = null;
                        // every exit path reports a failed start and releases the latch
                        finished: {
                            afterNullPointer: {
                                afterError: {
                                    try {
                                        try {
                                            this.session2.enable();
                                        } catch (NullPointerException e3) {
                                            StackTraceElement[] stackTrace = e3.getStackTrace();
                                            if (stackTrace.length > 0 && decodeText53(AntiBotLoader.str53Index, AntiBotLoader.str53Key ^ AntiBotLoader.str53Mask).equals(stackTrace[AntiBotLoader.stackFrameIndex].getClassName())) {
                                                this.nullPointerSeen = AntiBotLoader.nullPointerFlag != 0;
                                                break afterNullPointer;
                                            }
                                            throwable = e3;
                                            break afterNullPointer;
                                        } catch (Throwable t) {
                                            throwable = t;
                                            break afterError;
                                        }
                                    } catch (Throwable t) {
                                        if (throwable != null) {
                                            this.closed = AntiBotLoader.closedAfterThrowFlag != 0;
                                            throwable.printStackTrace();
                                            ConsoleLogger.error(decodeText54(AntiBotLoader.str54Index, AntiBotLoader.str54Key));
                                            ConsoleLogger.error(decodeText55(AntiBotLoader.str55Index, AntiBotLoader.str55Key ^ AntiBotLoader.str55Mask));
                                            ConsoleLogger.error(decodeText56(AntiBotLoader.str56Index, AntiBotLoader.str56Key ^ AntiBotLoader.str56Mask));
                                            ConsoleLogger.error(decodeText57(AntiBotLoader.str57Index & AntiBotLoader.str57IndexMask, AntiBotLoader.str57Key));
                                            ConsoleLogger.error(decodeText58(AntiBotLoader.str58Index, AntiBotLoader.str58Key));
                                            ConsoleLogger.error(decodeText59(AntiBotLoader.str59Index & AntiBotLoader.str59IndexMask, AntiBotLoader.str59Key));
                                        }
                                        this.loadLatch.countDown();
                                        throw t;
                                    }
                                    if (throwable != null) {
                                        this.closed = AntiBotLoader.closedAfterRunFlag != 0;
                                        throwable.printStackTrace();
                                        ConsoleLogger.error(decodeText60(AntiBotLoader.str60Index, AntiBotLoader.str60Key));
                                        ConsoleLogger.error(decodeText61(AntiBotLoader.str61Index, AntiBotLoader.str61Key));
                                        ConsoleLogger.error(decodeText62(AntiBotLoader.str62Index, AntiBotLoader.str62Key ^ AntiBotLoader.str62Mask));
                                        ConsoleLogger.error(decodeText63(AntiBotLoader.str63Index, AntiBotLoader.str63Key));
                                        ConsoleLogger.error(decodeText64(AntiBotLoader.str64Index, AntiBotLoader.str64Key ^ AntiBotLoader.str64Mask));
                                        ConsoleLogger.error(decodeText65(AntiBotLoader.str65Index, AntiBotLoader.str65Key ^ AntiBotLoader.str65Mask));
                                    }
                                    this.loadLatch.countDown();
                                    break finished;
                                }
                                if (throwable != null) {
                                    this.closed = AntiBotLoader.closedAfterErrorFlag != 0;
                                    throwable.printStackTrace();
                                    ConsoleLogger.error(decodeText66(AntiBotLoader.str66Index & AntiBotLoader.str66IndexMask, AntiBotLoader.str66Key));
                                    ConsoleLogger.error(decodeText67(AntiBotLoader.str67Index, AntiBotLoader.str67Key ^ AntiBotLoader.str67Mask));
                                    ConsoleLogger.error(decodeText68(AntiBotLoader.str68Index, AntiBotLoader.str68Key ^ AntiBotLoader.str68Mask));
                                    ConsoleLogger.error(decodeText69(AntiBotLoader.str69Index & AntiBotLoader.str69IndexMask, AntiBotLoader.str69Key));
                                    ConsoleLogger.error(decodeText70(AntiBotLoader.str70Index, AntiBotLoader.str70Key));
                                    ConsoleLogger.error(decodeText71(AntiBotLoader.str71Index, AntiBotLoader.str71Key));
                                }
                                this.loadLatch.countDown();
                                break finished;
                            }
                            if (throwable != null) {
                                this.closed = AntiBotLoader.closedAfterNpeFlag != 0;
                                throwable.printStackTrace();
                                ConsoleLogger.error(decodeText72(AntiBotLoader.str72Index & AntiBotLoader.str72IndexMask, AntiBotLoader.str72Key));
                                ConsoleLogger.error(decodeText73(AntiBotLoader.str73Index, AntiBotLoader.str73Key ^ AntiBotLoader.str73Mask));
                                ConsoleLogger.error(decodeText74(AntiBotLoader.str74Index, AntiBotLoader.str74Key ^ AntiBotLoader.str74Mask));
                                ConsoleLogger.error(decodeText75(AntiBotLoader.str75Index, AntiBotLoader.str75Key));
                                ConsoleLogger.error(decodeText76(AntiBotLoader.str76Index, AntiBotLoader.str76Key));
                                ConsoleLogger.error(decodeText77(AntiBotLoader.str77Index, AntiBotLoader.str77Key ^ AntiBotLoader.str77Mask));
                            }
                            this.loadLatch.countDown();
                        }
                    }
                }, this.name + decodeText78(AntiBotLoader.str78Index, AntiBotLoader.str78Key)).start();
            }
            try {
                bridge.clearCache();
            } catch (Throwable t) {
                t.printStackTrace();
                ConsoleLogger.error(decodeText79(AntiBotLoader.str79Index & AntiBotLoader.str79IndexMask, AntiBotLoader.str79Key));
                ConsoleLogger.error(decodeText80(AntiBotLoader.str80Index, AntiBotLoader.str80Key ^ AntiBotLoader.str80Mask));
                ConsoleLogger.error(decodeText81(AntiBotLoader.str81Index, AntiBotLoader.str81Key ^ AntiBotLoader.str81Mask));
                ConsoleLogger.error(decodeText82(AntiBotLoader.str82Index, AntiBotLoader.str82Key ^ AntiBotLoader.str82Mask));
                ConsoleLogger.error(decodeText83(AntiBotLoader.str83Index, AntiBotLoader.str83Key ^ AntiBotLoader.str83Mask));
                ConsoleLogger.error(decodeText84(AntiBotLoader.str84Index, AntiBotLoader.str84Key ^ AntiBotLoader.str84Mask));
            }
        } catch (Exception e) {
            this.closed = AntiBotLoader.closedOnStartFailureFlag != 0;
            e.printStackTrace();
            ConsoleLogger.error(decodeText85(AntiBotLoader.str85Index, AntiBotLoader.str85Key ^ AntiBotLoader.str85Mask));
            ConsoleLogger.error(decodeText86(AntiBotLoader.str86Index, AntiBotLoader.str86Key));
            ConsoleLogger.error(decodeText87(AntiBotLoader.str87Index, AntiBotLoader.str87Key));
            ConsoleLogger.error(decodeText88(AntiBotLoader.str88Index, AntiBotLoader.str88Key ^ AntiBotLoader.str88Mask));
            ConsoleLogger.error(decodeText89(AntiBotLoader.str89Index, AntiBotLoader.str89Key ^ AntiBotLoader.str89Mask));
            ConsoleLogger.error(decodeText90(AntiBotLoader.str90Index & AntiBotLoader.str90IndexMask, AntiBotLoader.str90Key));
            try {
                Thread.sleep(AntiBotLoader.failureDelay);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            if (this.scheduler.getMode() == SideType.BUKKIT) this.session.reload();
        }
    }


    private static long stoppedMessageMask;
    private static int taskLineIndex;
    private static int errorLine4Index;
    private static long errorLine5Mask;
    private ModuleLoader moduleLoader;
    private static int stoppedSuffixIndex;
    private static long waitMessageKey;
    private static long errorLine5Key;
    private static long stringKeyA;
    private static int stringIndexA;
    private static long errorLine6Key;
    private static long stoppedMessageKey;
    private static int waitMessageIndex;
    private static long stoppedSuffixKey;
    private static int errorLine3IndexB;
    private static int stringIndexB;
    private static int errorLine1Index;
    private static long stoppedSuffixMask;
    private static long waitMessageMask;
    private static long taskLineKey;
    private static int errorLine2Index;
    private static long errorLine3Key;
    private static long errorLine2Key;
    private static long pendingSuffixKey;
    private static long taskLineMask;
    private static int firstAwaitSeconds;
    private static int secondAwaitSeconds;
    private static long pendingMessageKey;
    private static int enabledAfterStop;
    private static long stringKeyB;
    private static long errorLine2Mask;
    private static int pendingMessageIndex;
    private static long listedTaskLimit;
    private static int errorLine6Index;
    private static long errorPauseMillis;
    private static int errorLine5Index;
    private static int pendingSuffixIndex;
    private static int startIndex;
    private static long pendingSuffixMask;
    private static int stringIndexC;
    private static int stoppedMessageIndex;
    private static long errorLine1Key;
    private static long errorLine4Key;
    private static int errorLine3IndexA;

    /**
     * The first check is always attached. The varargs loop starts at startIndex rather than 0, so
     * entries below that index are not attached.
     */
    public void register(AbstractCheck<?> check, AbstractCheck<?>... checks) {
        // When isLoaded() reports true, every check is attached to alternateSession instead of
        // session.
        BotPlugin host = isLoaded() ? alternateSession : session;
        check.attach(host);
        for (int index = startIndex; index < checks.length; index++) {
            checks[index].attach(host);
        }
    }

    /**
     * Decrypts the stored string at the given index once, with a key derived from the given value, and caches it.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is xored with two fixed values. The same (index, key) pair always gives
        // the same cipher key, and a wrong key yields a padding error or garbage, not the stored
        // text.
        long derivedKey = key ^ 0x10L ^ 0xf6e97ce02c965725L;
        // Decryption runs only while the slot is empty. decodedCache is indexed in parallel
        // with encodedStrings, so both arrays need the same length and order.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (10 + 58), (byte) (36 + 33), (byte) (9 + 74),
                        (byte) (41 + 6), (byte) (54 + 13), (byte) (45 + 21), (byte) (39 + 28), (byte) (15 + 32),
                        (byte) (44 + 36), (byte) (40 + 35), 67, (byte) (31 + 52), (byte) (3 + 50), (byte) (20 + 60),
                        (byte) (20 + 77), 100, (byte) (20 + 80), (byte) (47 + 58), (byte) (40 + 70), (byte) (28 + 75)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (44 + 25), (byte) (76 + 7)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDecoder.decode("\u0176\u0183\u0182\u0145\u0185\u0181\u017c\u0185\u0190\u017f\u014c\u017f\u018d\u0194\u018a\u0184\u0192\u0198\u0154\u04c6\u04dd\u04cb\u04d1\u04db\u04d4\u04f4\u04ec\u04e5\u04e8\u04e7\u04c4\u04c5",
                        (byte) 74, 66));
            }
            // This spreads derivedKey into 8 bytes, most significant first. For example,
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counted from
                // the top. Byte 0 is handled above because a shift of 0 would need no left shift.
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The stored text is Base64 of ciphertext and is
            // decoded before doFinal.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public ObjectFileCache getFileCache() {
        return dataDirectory;
    }

    public PlayerLookup getCatalog() {
        return catalog;
    }

    public ModuleLoader getModuleLoader() {
        return moduleLoader;
    }

    public File getDataFolder() {
        return dataFile;
    }

    /**
     * Stops the plugin subsystems: unloads the module, waits for the executor's tasks and shuts down the dispatcher.
     */
    public void onDisable() {
        // A repeated call returns here only once closed is true. Nothing in this method sets it.
        if (closed) {
            return;
        }
        // enabled is not simply cleared. It takes whatever enabledAfterStop encodes, with nonzero
        // meaning true.
        enabled = enabledAfterStop != 0;
        // The timer starts before the module unload and the executor waits, so the logged stop
        // time includes both.
        ElapsedTimer timer = new ElapsedTimer();

        // The module is unloaded before the executor is waited on. Each subsystem is skipped when
        // its field is null.
        if (moduleLoader != null) {
            moduleLoader.getHandle().unload();
        }

        if (executor != null) {
            try {
                // Waiting happens in two rounds. A notice is logged between them, and pending
                // tasks are listed only if the second round also times out.
                if (!executor.awaitTermination(firstAwaitSeconds, TimeUnit.SECONDS)) {
                    Logger2.info(decodeText91(waitMessageIndex, waitMessageKey ^ waitMessageMask));
                    if (!executor.awaitTermination(secondAwaitSeconds, TimeUnit.SECONDS)) {
                        Collection<PendingTask> tasks = executor.getTasks();
                        if (!tasks.isEmpty()) {
                            Logger2.warn(decodeText92(pendingMessageIndex, pendingMessageKey)
                                    + TextFormatter.formatCount(tasks.size())
                                    + decodeText93(pendingSuffixIndex, pendingSuffixKey ^ pendingSuffixMask));
                            // At most listedTaskLimit tasks are logged, each on its own line after
                            // the prefix. The count line above still reports the full size.
                            tasks.stream()
                                    .limit(listedTaskLimit)
                                    .forEach(task -> Logger2.warn(decodeText94(taskLineIndex, taskLineKey ^ taskLineMask)
                                            + task.describe()));
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends onDisable() here. executor.shutdown(), the history clear and the
                // dispatcher shutdown below are then not reached.
                throw new RuntimeException(e);
            }
            executor.shutdown();
        }

        // History is cleared before the stopped message, so that message is logged after the
        // clear.
        Logger2.history().clear();
        Logger2.info(decodeText95(stoppedMessageIndex, stoppedMessageKey ^ stoppedMessageMask)
                + timer.formatSeconds() + decodeText96(stoppedSuffixIndex, stoppedSuffixKey ^ stoppedSuffixMask));

        // Any Throwable from the dispatcher shutdown is caught, including Errors. It is printed,
        // then reported as six severe lines, so onDisable() itself does not fail on this step.
        try {
            session.getDispatcher().shutdown();
        } catch (Throwable t) {
            t.printStackTrace();
            Logger2.severe(decodeText97(errorLine1Index, errorLine1Key));
            Logger2.severe(decodeText98(errorLine2Index, errorLine2Key ^ errorLine2Mask));
            // The string index for this line is the bitwise AND of two fields, not a single stored
            // index.
            Logger2.severe(decodeText99(errorLine3IndexA & errorLine3IndexB, errorLine3Key));
            Logger2.severe(decodeText100(errorLine4Index, errorLine4Key));
            Logger2.severe(decodeText101(errorLine5Index, errorLine5Key ^ errorLine5Mask));
            Logger2.severe(decodeText102(errorLine6Index, errorLine6Key));
            try {
                // The pause runs only on the failure path. If it is interrupted, the trace is
                // printed and onDisable() still returns normally.
                Thread.sleep(errorPauseMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * T is erased, so the cast is never checked at run time. Any Throwable, checked or not, leaves
     * unchanged without being declared. The method never returns normally, and callers write
     * "throw rethrow(x)" only to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string site is linked once through the bootstrap handle and cached in its cell.
    private static String decodeText0(int p0, long p1) {
        // Each site is linked at most once. The first call stores either the site or the
        // LinkageError in cell 0, and later calls reuse what is stored instead of linking again.
        // Cell numbers must stay unique: cell 1 belongs to bootstrapHandle(), so decodeTextN uses
        // cell N + 1.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Several sites pass the same name to the bootstrap. What tells them apart is
                // their cell number and the (int, long) values passed at each call.
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's exact static type: the (String) cast and the (int,
            // long) arguments must match siteType(), or the call throws WrongMethodTypeException.
            // Every decodeText method relies on this.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle shared by every decodeText site, so the lookup of c runs only
        // once.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotLoader.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are checked exceptions, so they are wrapped through
                // CallLinkage.failure before being cached. LinkageError is cached as it is.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This is the bootstrap shape (Lookup, String, MethodType) returning Object. findStatic
        // fails with a ReflectiveOperationException if c does not have exactly this type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeText1(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                // This uses cell 2, because cell 1 is taken by the bootstrap handle. The same
                // pattern as decodeText0 applies.
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText2(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText3(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText4(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText5(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText6(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText7(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText8(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText9(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText10(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText11(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText12(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText13(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText14(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText15(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText16(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText17(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText18(int p0, long p1) {
        CallLinkage linked = CallLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    // Each lookup links its call site once, caches it (or the linkage error) by index, and then invokes its target.
    private static String decodeText19(int id, long key) {
        // A null cell means linking has not been tried yet. Once keep has run, this method never
        // tries linking again, whether it succeeded or failed.
        CallLinkage linkage = CallLinkage.cells.get(20);
        // Nothing here synchronises, so two threads can both find the cell empty and both link.
        // Whatever keep does with the second store decides which result later calls see.
        if (linkage == null) {
            try {
                // The third argument is null on success, so the cell holds the site and no error.
                linkage = CallLinkage.keep(
                        20,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ea4",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                // Only a LinkageError is recorded. Any other exception thrown while linking leaves
                // the cell empty, and the next call tries again.
                linkage = CallLinkage.keep(20, null, l);
            }
        }

        // linkage.get() is cast to CallSite. A successful keep must therefore store the object
        // returned by CallLinkage.site.
        try {
            // invokeExact needs the call shape to match exactly: an int and a long in, a String
            // out. That shape must equal what siteType() returns. A different cast or widened
            // argument types make it throw WrongMethodTypeException, which is not converted to a
            // LinkageError.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            // invokeExact declares Throwable, so everything is caught here. The throw keyword ends
            // the path for the compiler whatever pass returns, so no return is needed after it.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 21, same steps as lookupString19.
     */
    private static String decodeText20(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        21,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ea7",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(21, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 22, same steps as lookupString19.
     */
    private static String decodeText21(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        22,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eaa",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(22, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 23, same steps as lookupString19.
     */
    private static String decodeText22(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        23,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ead",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(23, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 24, same steps as lookupString19.
     */
    private static String decodeText23(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        24,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb0",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(24, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 25, same steps as lookupString19.
     */
    private static String decodeText24(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        25,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb3",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(25, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 26. Its site name is also used by lookupString28, 34, 44, 45 and 49. Each of those
     * still links and caches in its own cell, so a shared name does not share a cached site.
     */
    private static String decodeText25(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        26,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(26, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 27. Its site name is also used by lookupString29, 35, 46 and 50, each with a separate
     * cell.
     */
    private static String decodeText26(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        27,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(27, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 28. Its site name is also used by lookupString30, 36, 47 and 51, each with a separate
     * cell.
     */
    private static String decodeText27(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        28,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(28, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 29, with the same site name as lookupString25. Linking happens again here and does not
     * reuse cell 26.
     */
    private static String decodeText28(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        29,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(29, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 30, with the same site name as lookupString26. It is linked separately from cell 27.
     */
    private static String decodeText29(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        30,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(30, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 31, with the same site name as lookupString27. It is linked separately from cell 28.
     */
    private static String decodeText30(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        31,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(31, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 32. Its site name is also used by lookupString37, 48 and 52, each with a separate cell.
     */
    private static String decodeText31(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        32,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(32, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 33. Its site name is also used by lookupString38, which keeps its own cell.
     */
    private static String decodeText32(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        33,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e8c",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(33, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 34. Its site name is also used by lookupString39, which keeps its own cell.
     */
    private static String decodeText33(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        34,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e8f",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(34, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 35, with the same site name as lookupString25. Its failure state is recorded only in
     * cell 35.
     */
    private static String decodeText34(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        35,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(35, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 36, with the same site name as lookupString26. Its failure state is recorded only in
     * cell 36.
     */
    private static String decodeText35(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        36,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(36, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 37, with the same site name as lookupString27. Its failure state is recorded only in
     * cell 37.
     */
    private static String decodeText36(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        37,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(37, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 38, with the same site name as lookupString31, linked separately.
     */
    private static String decodeText37(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        38,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(38, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 39, with the same site name as lookupString32, linked separately.
     */
    private static String decodeText38(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        39,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e8c",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(39, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 40, with the same site name as lookupString33, linked separately.
     */
    private static String decodeText39(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        40,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e8f",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(40, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 41. Its site name is also used by lookupString53, which keeps its own cell.
     */
    private static String decodeText40(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        41,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e92",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(41, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 42, same steps as lookupString19.
     */
    private static String decodeText41(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        42,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e95",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(42, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 43, same steps as lookupString19.
     */
    private static String decodeText42(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        43,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e98",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(43, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 44, same steps as lookupString19.
     */
    private static String decodeText43(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        44,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e9b",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(44, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 45, with the same site name as lookupString25.
     */
    private static String decodeText44(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        45,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(45, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 46. It shares its site name with lookupString44, right above, yet the two still link
     * and cache independently.
     */
    private static String decodeText45(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(46);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        46,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(46, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 47, with the same site name as lookupString26.
     */
    private static String decodeText46(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(47);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        47,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(47, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 48, with the same site name as lookupString27.
     */
    private static String decodeText47(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(48);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        48,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(48, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 49, with the same site name as lookupString31.
     */
    private static String decodeText48(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(49);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        49,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(49, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 50, with the same site name as lookupString25.
     */
    private static String decodeText49(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(50);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        50,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(50, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 51, with the same site name as lookupString26.
     */
    private static String decodeText50(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(51);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        51,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(51, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 52, with the same site name as lookupString27.
     */
    private static String decodeText51(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(52);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        52,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(52, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 53, with the same site name as lookupString31.
     */
    private static String decodeText52(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(53);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        53,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(53, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 54, with the same site name as lookupString40, linked separately.
     */
    private static String decodeText53(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(54);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        54,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e92",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(54, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 55, same steps as lookupString19.
     */
    private static String decodeText54(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(55);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        55,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb9",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(55, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 56, same steps as lookupString19.
     */
    private static String decodeText55(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(56);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        56,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ebc",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(56, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 57, same steps as lookupString19.
     */
    private static String decodeText56(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(57);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        57,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ebf",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(57, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 58 is the highest index used here. CallLinkage.cells must accept every index from 20
     * through 58.
     */
    private static String decodeText57(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(58);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        58,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ec2",
                                siteType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(58, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }


    // Each resolver links its call site once, caching either the site or the linkage failure.
    private static String decodeText58(int salt, long nonce) {
        // The cell index is always one above the number in the method name, so resolve58 uses cell
        // 59 and resolve96 uses cell 97. Each method owns its index alone. If two resolvers used
        // the same index, both would get whichever site was kept first.
        CallLinkage linked = CallLinkage.cells.get(59);
        // The null check and the keep call are separate steps. Two threads that reach this point
        // together can therefore both link. Whatever keep returns is what gets used afterwards,
        // not necessarily the site built in this thread.
        if (linked == null) {
            try {
                // MethodHandles.lookup() is caller-sensitive and carries this class's access
                // rights. The site is therefore linked as seen from AntiBotLoader. Moving this
                // call into a helper in another class would change what the bootstrap is allowed
                // to reach.
                linked = CallLinkage.keep(59, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", siteType()), null);
            } catch (LinkageError error) {
                // Only a LinkageError is stored, and it is stored with a null site. Any other
                // exception from site, bootstrapHandle or bootstrapType escapes before keep runs.
                // That leaves the cell empty, so the next call tries linking again.
                linked = CallLinkage.keep(59, null, error);
            }
        }
        // This try is separate from the linking one. A LinkageError raised while the target runs
        // goes to pass and is never kept in the cell, so it does not block later calls from
        // reaching the same site.
        try {
            // invokeExact requires the call's symbolic type to match the target exactly, here
            // (int, long) returning String. The String cast and the primitive int and long
            // arguments make up that type. Dropping the cast or passing a boxed argument makes the
            // call fail at run time with WrongMethodTypeException. The target is read through
            // getTarget on every call, so a site whose target is later changed is followed.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            // invokeExact is declared to throw Throwable, so everything the target raises lands
            // here, including errors. Putting throw in front of pass lets the compiler treat this
            // branch as ending the method, so no return statement is needed after it.
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText59(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(60);
        if (linked == null) {
            try {
                // The name argument is unique to this resolver; no other method in this class
                // passes it.
                linked = CallLinkage.keep(60, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText60(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(61);
        if (linked == null) {
            try {
                // This name argument is also passed by resolve91 and resolve94. Each of those uses
                // its own cell, so the three sites are linked and cached independently.
                linked = CallLinkage.keep(61, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText61(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(62);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(62, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText62(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(63);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(63, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText63(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(64);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(64, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText64(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(65);
        if (linked == null) {
            try {
                // The same name argument appears again in resolve78 and resolve96. Linking it here
                // does not fill their cells, and a failure kept here does not mark them.
                linked = CallLinkage.keep(65, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText65(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(66);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(66, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(66, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText66(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(67);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(67, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(67, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText67(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(68);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(68, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText68(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(69);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(69, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(69, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText69(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(70);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(70, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText70(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(71);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(71, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText71(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(72);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(72, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(72, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText72(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(73);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(73, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText73(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(74);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(74, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText74(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(75);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(75, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText75(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(76);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(76, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(76, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText76(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(77);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(77, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(77, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText77(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(78);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(78, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(78, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * From this resolver onward, most name arguments repeat ones already used above with a lower
     * cell. resolve80 is the exception, with a name not seen earlier. Each repeat still goes
     * through its own bootstrap call and its own cached result.
     */
    private static String decodeText78(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(79);
        if (linked == null) {
            try {
                // The name argument and the lookup are identical to resolve64's, but the cell is
                // 79 rather than 65. A linkage failure stored in either cell leaves the other free
                // to link on its own first call.
                linked = CallLinkage.keep(79, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(79, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText79(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(80);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(80, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(80, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText80(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(81);
        if (linked == null) {
            try {
                // This is the only name argument in the later run that no earlier resolver passes.
                linked = CallLinkage.keep(81, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(81, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText81(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(82);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(82, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText82(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(83);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(83, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(83, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText83(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(84);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(84, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(84, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText84(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(85);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(85, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(85, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText85(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(86);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(86, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(86, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText86(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(87);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(87, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(87, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText87(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(88);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(88, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(88, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText88(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(89);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(89, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(89, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText89(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(90);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(90, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(90, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText90(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(91);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(91, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(91, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText91(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(92);
        if (linked == null) {
            try {
                // This reuses resolve60's name argument under cell 92. The same name is used again
                // in resolve94 under cell 95.
                linked = CallLinkage.keep(92, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(92, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText92(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(93);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(93, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(93, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText93(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(94);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(94, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(94, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText94(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(95);
        if (linked == null) {
            try {
                // This is the third cell linked with this name argument, after cells 61 and 92.
                // Because every site is cached separately, the bootstrap runs once per cell, not
                // once per name.
                linked = CallLinkage.keep(95, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(95, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText95(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(96);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(96, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(96, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText96(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(97);
        if (linked == null) {
            try {
                // This is the last cell in this class, and it repeats resolve64's name argument
                // once more. Adding a resolver after this one means taking cell 98, keeping the
                // offset of one between the method name and the cell index.
                linked = CallLinkage.keep(97, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(97, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }


    private static String decodeText97(int ordinal, long value) {
        CallLinkage linked = CallLinkage.cells.get(98);
        if (linked == null) {
            try {
                // BootstrapMethodError is a LinkageError, so a failed bootstrap is also caught
                // below and cached.
                linked = CallLinkage.keep(98, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(98, null, error);
            }
        }
        try {
            // The cast to String is needed for the call shape to be exactly (int, long)String,
            // which invokeExact requires.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText98(int ordinal, long value) {
        CallLinkage linked = CallLinkage.cells.get(99);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(99, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(99, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText99(int ordinal, long value) {
        CallLinkage linked = CallLinkage.cells.get(100);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(100, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(100, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText100(int ordinal, long value) {
        CallLinkage linked = CallLinkage.cells.get(101);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(101, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(101, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText101(int ordinal, long value) {
        CallLinkage linked = CallLinkage.cells.get(102);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(102, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(102, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText102(int ordinal, long value) {
        CallLinkage linked = CallLinkage.cells.get(103);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(103, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(103, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ordinal, value);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    // One lazily linked call site (or its linkage failure) per cell.
    private static final class CallLinkage {
        /**
         * Indices must stay below 104. Each lookup method owns one cell, 98 to 103 here.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(104);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result for a cell be stored. A thread that loses
            // the race returns the winner's entry, so every caller sees the same call site or the
            // same error.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is thrown again on every call. The link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected method type. The target must match it exactly,
                // because callers use invokeExact, which fails on any difference.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in arguments[2] casts the bootstrap result to that type. A
                // mismatch fails here and is wrapped like any other non-Error throwable.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the later checks take priority,
            // and IncompatibleClassChangeError is used only when no more specific type matches.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets a checked throwable escape without wrapping. The
         * RuntimeException return type lets callers write "throw pass(...)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
