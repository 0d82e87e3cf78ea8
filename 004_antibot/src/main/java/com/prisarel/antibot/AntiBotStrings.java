package com.prisarel.antibot;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Holds key constants, two string caches and a fixed server list, all set up once in the static
 * initializer. The instance fields are separate per-object state. Field order matters: static
 * field initializers and the static block run top to bottom, in source order.
 */
public class AntiBotStrings {

	private static String[] decryptedCache;
	private static String[] decodedStrings;

	private static long packedLong01;
	private static long packedLong02;
	private static long packedLong03;
	private static int packedInt01;
	private static long packedLong04;
	private static long packedLong05;
	private static int packedInt02;
	private static int packedInt03;
	private static int packedInt04;
	private static int packedInt05;
	private static int packedInt06;
	private static long packedLong06;
	private static int packedInt07;
	private static long packedLong07;
	private static long packedLong08;
	private static long packedLong09;
	private static int packedInt08;
	private static long packedLong10;
	private static long packedLong11;
	private static int packedInt09;
	private static long packedLong12;
	private static long packedLong13;
	private static long packedLong14;
	private static int packedInt10;
	private static int packedInt11;
	private static int packedInt12;
	private static int packedInt13;
	private static int packedInt14;
	private static long packedLong15;
	private static long packedLong16;
	private static long packedLong17;
	private static int packedInt15;
	private static long packedLong18;
	private static int packedInt16;
	private static long packedLong19;
	private static long packedLong20;
	private static int packedInt17;
	private static long packedLong21;
	private static int packedInt18;
	private static int packedInt19;
	private static long packedLong22;
	private static int packedInt20;
	private static int packedInt21;
	private static long packedLong23;
	private static long packedLong24;
	private static int packedInt22;
	private static int packedInt23;
	private static int packedInt24;
	private static int packedInt25;
	private static long packedLong25;
	private static int packedInt26;
	private static long packedLong26;
	private static long packedLong27;
	private static int packedInt27;
	/**
	 * This initializer runs before the static block because it is declared above it. Moving the
	 * declaration below the block would leave the field at 0 while the block runs.
	 */
	private static int bitMask = Integer.reverse(1946157056);
	private static long packedLong28;
	private static int packedInt28;
	private static long packedLong29;
	private static int packedInt29;
	private static int packedInt30;
	private static int packedInt31;
	private static int packedInt32;
	private static int packedInt33;
	private static int packedInt34;
	private static int packedInt35;
	private static int bufferSize;
	private static int packedInt37;
	private static int packedInt38;
	private static int packedInt39;
	private static int packedInt40;
	private static long packedLong30;
	private static int packedInt41;
	private static int packedInt42;
	private static int packedInt43;
	private static int packedInt44;
	private static int packedInt45;
	private static long packedLong31;
	private static long packedLong32;
	private static long packedLong33;
	private static long packedLong34;
	private static int packedInt46;
	private static int packedInt47;
	private static int packedInt48;
	private static int packedInt49;
	private static long packedLong35;
	private static long packedLong36;
	private static int packedInt50;
	private static long packedLong37;
	private static long packedLong38;
	private static long packedLong39;
	private static long packedLong40;
	private static int packedInt51;
	private static int packedInt52;
	private static int packedInt53;
	private static int packedInt54;
	private static int packedInt55;
	private static int packedInt56;
	private static int packedInt57;
	private static long packedLong41;
	private static int packedInt58;
	private static long packedLong42;
	private static int packedInt59;
	private static long packedLong43;
	private static int packedInt60;
	private static int packedInt61;
	private static int packedInt62;
	private static int packedInt63;
	private static int packedInt64;
	private static long packedLong44;
	private static int packedInt65;
	private static int packedInt66;
	private static int packedInt67;
	private static int packedInt68;
	private static int packedInt69;
	private static long packedLong45;
	private static long packedLong46;
	private static long packedLong47;
	private static int packedInt70;
	private static long packedLong48;
	private static long packedLong49;
	private static int packedInt71;
	private static int packedInt72;
	private static long packedLong50;
	private static int packedInt73;
	private static int packedInt74;
	private static int packedInt75;
	private static int packedInt76;
	private static long packedLong51;
	private static int packedInt77;
	private static long packedLong52;
	private static long packedLong53;
	private static int packedInt78;
	private static int packedInt79;
	private static int packedInt80;
	private static int packedInt81;
	private static int packedInt82;
	private static long packedLong54;
	private static int packedInt83;
	private static int packedInt84;
	private static int packedInt85;
	private static int packedInt86;
	private static long packedLong55;
	private static int packedInt87;
	private static int packedInt88;
	private static int packedInt89;
	private static int packedInt90;
	private static long packedLong56;
	private static int packedInt91;
	/**
	 * Set before the static block for the same reason as bitMask: declaration order decides when
	 * it is assigned.
	 */
	private static int nullMask = Integer.reverse(-201326592);
	private static int packedInt92;
	private static int packedInt93;
	private static long packedLong57;
	private static long packedLong58;
	private static int packedInt94;
	private static int packedInt95;
	private static int packedInt96;
	private static int packedInt97;
	private static int packedInt98;
	private static int packedInt99;
	private static long packedLong59;
	private static long packedLong60;
	private static long packedLong61;
	private static int packedInt100;
	private static int packedInt101;
	private static int packedInt102;
	private static int packedInt103;
	private static long packedLong62;
	private static int packedInt104;
	private static int packedInt105;
	private static int packedInt106;
	private static int packedInt107;
	private static int packedInt108;
	private static long packedLong63;
	private static long packedLong64;
	private static int packedInt109;
	private static long packedLong65;
	private static long packedLong66;
	private static long packedLong67;
	private static long packedLong68;
	private static int packedInt110;
	private static long packedLong69;
	private static int packedInt111;
	private static long packedLong70;
	private static int packedInt112;
	private static int packedInt113;
	private static long packedLong71;
	private static int packedInt114;
	private static int packedInt115;
	private static long packedLong72;
	private static int packedInt116;
	private static int packedInt117;
	private static long packedLong73;
	private static int packedInt118;
	private static int packedInt119;
	private static int packedInt120;
	private static long packedLong74;
	private static long packedLong75;
	private static long packedLong76;
	private static int packedInt121;
	private static int packedInt122;
	private static long packedLong77;
	private static long packedLong78;
	private static int packedInt123;
	private static long packedLong79;
	private static int packedInt124;
	private static long packedLong80;
	private static long packedLong81;
	private static int packedInt125;
	private static int packedInt126;
	private static int packedInt127;
	private static long packedLong82;
	private static int packedInt128;
	private static long packedLong83;
	private static long packedLong84;
	private static long packedLong85;
	private static int packedInt129;
	private static long packedLong86;
	private static int packedInt130;
	private static int packedInt131;
	private static int packedInt132;
	private static long packedLong87;
	private static long packedLong88;
	private static int packedInt133;
	private static int packedInt134;
	private static long packedLong89;
	private static int packedInt135;
	private static long packedLong90;
	private static long packedLong91;
	private static int packedInt136;
	private static int packedInt137;
	private static int packedInt138;
	private static long packedLong92;
	private static int packedInt139;
	private static long packedLong93;
	private static int packedInt140;
	private static long packedLong94;
	private static int packedInt141;
	private static int packedInt142;
	private static int packedInt143;
	private static int packedInt144;
	private static long packedLong95;
	private static int packedInt145;
	private static long packedLong96;
	private static int packedInt146;
	private static long packedLong97;

	/**
	 * These are assigned in the static block, not with constant expressions, so they are not
	 * compile-time constants. Any other class reading them reads the stored value, which first
	 * triggers this class's initialization.
	 */
	static final int packedIntC;
	static final int packedIntD;
	/**
	 * Filled at the end of the static block as a fixed-size list of exactly two entries.
	 */
	private static final List<String> servers;

	private CacheMode mode;
	private final CloudConfigSync pageStore;
	@Nullable private SignatureVerifier challenge;
	private final SessionContext session;
	@Nullable private TimedValue pendingResult;
	@Nullable private byte[] challengeBytes;
	private long instanceLong01;
	@Nullable private String firstLine;
	private final BotPlugin<?> connection;
	@Nullable private TextValue pendingResult2;
	private final String label;
	private final String cacheKey;

	static {
		// key constants consumed by the string decoding routines
		bufferSize = 0 >>> 212 | 0 << ~212 + 1;
		// Long.reverse and Integer.reverse only reverse bit order, and none of these assignments
		// reads another. Their order among themselves does not matter, but all of them must come
		// before the array allocation and the initStrings() call below. Many longs receive the
		// same argument and so hold equal values, but each is its own field, so changing one
		// changes no other.
		packedLong64 = Long.reverse(-5689351820683877407L);
		packedInt31 = Integer.reverse(Integer.MIN_VALUE);
		packedLong73 = Long.reverse(-5689351820683877407L);
		packedInt25 = Integer.reverse(1073741824);
		packedLong43 = Long.reverse(507601266577925089L);
		packedLong97 = Long.reverse(-5332261958806667264L);
		packedInt35 = Integer.reverse(-1073741824);
		packedLong90 = Long.reverse(-5689351820683877407L);
		packedInt139 = Integer.reverse(536870912);
		packedLong80 = Long.reverse(507601266577925089L);
		packedLong29 = Long.reverse(-5332261958806667264L);
		// The form x >>> n | x << -n is a rotate right by n. Java uses only the low 5 bits of an
		// int shift distance, so n and -n act as n mod 32 and 32 minus that. Rotating 0 gives 0.
		packedInt65 = 0 >>> 75 | 0 << -75;
		packedInt83 = Integer.reverse(0);
		// ~n + 1 equals -n in two's complement, so this is the same rotate written another way.
		packedInt102 = 1310720 >>> 242 | 1310720 << ~242 + 1;
		packedLong58 = Long.reverse(507601266577925089L);
		packedLong70 = Long.reverse(-5332261958806667264L);
		packedInt54 = Integer.reverse(1610612736);
		packedLong33 = Long.reverse(507601266577925089L);
		packedLong67 = Long.reverse(-5332261958806667264L);
		packedInt67 = 1879048192 >>> 124 | 1879048192 << ~124 + 1;
		packedLong44 = Long.reverse(-5689351820683877407L);
		packedInt94 = Integer.reverse(0);
		packedInt22 = 0 >>> 27 | 0 << ~27 + 1;
		packedInt135 = Integer.reverse(0);
		packedInt88 = Integer.reverse(0);
		packedInt26 = Integer.reverse(268435456);
		packedLong40 = Long.reverse(507601266577925089L);
		packedLong50 = Long.reverse(-5332261958806667264L);
		packedInt08 = Integer.reverse(0);
		packedInt110 = Integer.reverse(1610612736);
		packedInt99 = Integer.reverse(-1879048192);
		packedInt18 = Integer.reverse(-1);
		packedLong76 = Long.reverse(-5689351820683877407L);
		// & ~0 is AND with all ones and leaves the value unchanged.
		packedInt120 = (160 >>> 100 | 160 << -100) & ~0;
		packedInt91 = Integer.reverse(-1);
		packedLong42 = Long.reverse(-5689351820683877407L);
		packedInt73 = Integer.reverse(-805306368);
		packedLong83 = Long.reverse(-5689351820683877407L);
		packedInt01 = Integer.reverse(805306368);
		packedInt32 = Integer.reverse(-1);
		packedLong53 = Long.reverse(-5689351820683877407L);
		packedInt134 = Integer.reverse(Integer.MIN_VALUE);
		packedInt34 = 0 >>> 91 | 0 << -91;
		packedInt92 = 26 >>> 33 | 26 << ~33 + 1;
		packedInt30 = -1 >>> 167 | -1 << -167;
		packedLong55 = Long.reverse(-5689351820683877407L);
		packedInt21 = Integer.reverse(1476395008);
		packedInt14 = (0 >>> 43 | 0 << ~43 + 1) & ~0;
		packedInt11 = Integer.reverse(1879048192);
		packedLong20 = Long.reverse(507601266577925089L);
		packedLong36 = Long.reverse(-5332261958806667264L);
		packedInt53 = (1073741824 >>> 254 | 1073741824 << ~254 + 1) & ~0;
		packedInt106 = 2048 >>> 74 | 2048 << ~74 + 1;
		packedInt52 = Integer.reverse(-268435456);
		packedLong71 = Long.reverse(507601266577925089L);
		packedLong88 = Long.reverse(-5332261958806667264L);
		packedInt02 = (12 >>> 2 | 12 << -2) & ~0;
		packedInt109 = 131072 >>> 15 | 131072 << ~15 + 1;
		packedInt24 = (262144 >>> 142 | 262144 << -142) & ~0;
		packedLong26 = Long.reverse(-5689351820683877407L);
		packedInt126 = 1073741825 >>> 126 | 1073741825 << -126;
		packedInt140 = (48 >>> 195 | 48 << ~195 + 1) & ~0;
		packedInt64 = Integer.reverse(1610612736);
		packedInt117 = (1114112 >>> 112 | 1114112 << ~112 + 1) & ~0;
		packedLong03 = Long.reverse(-5689351820683877407L);
		packedInt137 = (917504 >>> 241 | 917504 << ~241 + 1) & ~0;
		packedInt06 = Integer.reverse(Integer.MIN_VALUE);
		packedInt131 = 33554432 >>> 182 | 33554432 << ~182 + 1;
		packedInt43 = (4718592 >>> 114 | 4718592 << ~114 + 1) & ~0;
		packedLong01 = Long.reverse(507601266577925089L);
		packedLong25 = Long.reverse(-5332261958806667264L);
		packedInt122 = Integer.reverse(-1879048192);
		packedInt129 = Integer.reverse(1342177280);
		packedInt146 = Integer.reverse(-939524096);
		packedLong23 = Long.reverse(507601266577925089L);
		packedLong39 = Long.reverse(-5332261958806667264L);
		packedInt49 = (11 >>> 224 | 11 << -224) & ~0;
		packedInt50 = Integer.reverse(805306368);
		packedInt93 = Integer.reverse(671088640);
		packedInt77 = Integer.reverse(-1);
		packedLong85 = Long.reverse(-5689351820683877407L);
		packedInt108 = 3407872 >>> 18 | 3407872 << -18;
		packedInt12 = 112 >>> 99 | 112 << ~99 + 1;
		packedInt121 = (10752 >>> 201 | 10752 << ~201 + 1) & ~0;
		packedLong95 = Long.reverse(-5689351820683877407L);
		packedInt101 = 62914560 >>> 54 | 62914560 << -54;
		packedInt16 = (1408 >>> 134 | 1408 << -134) & ~0;
		packedLong05 = Long.reverse(507601266577925089L);
		packedLong35 = Long.reverse(-5332261958806667264L);
		packedInt17 = 8192 >>> 137 | 8192 << -137;
		packedInt89 = -1073741819 >>> 158 | -1073741819 << -158;
		packedLong16 = Long.reverse(507601266577925089L);
		packedLong13 = Long.reverse(-5332261958806667264L);
		packedInt29 = (68 >>> 98 | 68 << ~98 + 1) & ~0;
		packedInt10 = (12 >>> 255 | 12 << ~255 + 1) & ~0;
		packedLong32 = Long.reverse(-5689351820683877407L);
		packedInt63 = Integer.reverse(1207959552);
		packedInt112 = (100 >>> 2 | 100 << -2) & ~0;
		packedLong24 = Long.reverse(507601266577925089L);
		packedLong45 = Long.reverse(-5332261958806667264L);
		packedInt13 = (152 >>> 35 | 152 << ~35 + 1) & ~0;
		packedInt90 = Integer.reverse(671088640);
		packedInt105 = Integer.reverse(1476395008);
		packedLong92 = Long.reverse(507601266577925089L);
		packedLong30 = Long.reverse(-5332261958806667264L);
		packedInt75 = (43008 >>> 171 | 43008 << -171) & ~0;
		packedInt97 = Integer.reverse(1744830464);
		packedInt66 = (905969664 >>> 89 | 905969664 << ~89 + 1) & ~0;
		packedLong96 = Long.reverse(-5689351820683877407L);
		packedInt98 = 192937984 >>> 119 | 192937984 << -119;
		packedInt86 = Integer.reverse(402653184);
		packedInt60 = Integer.reverse(939524096);
		packedLong27 = Long.reverse(507601266577925089L);
		packedLong48 = Long.reverse(-5332261958806667264L);
		packedInt46 = (838860800 >>> 185 | 838860800 << -185) & ~0;
		packedInt115 = Integer.reverse(-1207959552);
		packedLong59 = Long.reverse(507601266577925089L);
		packedLong56 = Long.reverse(-5332261958806667264L);
		packedInt95 = (0 >>> 115 | 0 << ~115 + 1) & ~0;
		packedInt85 = (15728640 >>> 115 | 15728640 << ~115 + 1) & ~0;
		packedLong93 = Long.reverse(507601266577925089L);
		packedLong15 = Long.reverse(-5332261958806667264L);
		packedInt20 = 65011712 >>> 85 | 65011712 << -85;
		packedInt39 = -1 >>> 1 | -1 << ~1 + 1;
		packedLong47 = Long.reverse(-5689351820683877407L);
		packedInt15 = Integer.reverse(67108864);
		packedLong17 = Long.reverse(-5689351820683877407L);
		packedInt130 = Integer.reverse(Integer.MIN_VALUE);
		packedInt71 = Integer.reverse(-2080374784);
		packedLong22 = Long.reverse(507601266577925089L);
		packedLong10 = Long.reverse(-5332261958806667264L);
		packedInt81 = 536870914 >>> 124 | 536870914 << -124;
		packedLong41 = Long.reverse(-5689351820683877407L);
		packedInt103 = 1610612740 >>> 29 | 1610612740 << ~29 + 1;
		packedLong07 = Long.reverse(-5689351820683877407L);
		packedInt138 = Integer.reverse(603979776);
		packedInt113 = Integer.reverse(-1);
		packedLong31 = Long.reverse(-5689351820683877407L);
		packedInt19 = Integer.reverse(-1543503872);
		packedLong54 = Long.reverse(-5689351820683877407L);
		packedInt07 = Integer.reverse(1677721600);
		packedLong69 = Long.reverse(507601266577925089L);
		packedLong06 = Long.reverse(-5332261958806667264L);
		packedInt33 = 20447232 >>> 179 | 20447232 << -179;
		packedLong57 = Long.reverse(507601266577925089L);
		packedLong62 = Long.reverse(-5332261958806667264L);
		packedInt59 = Integer.reverse(335544320);
		packedLong04 = Long.reverse(507601266577925089L);
		packedLong28 = Long.reverse(-5332261958806667264L);
		packedInt23 = Integer.reverse(Integer.MIN_VALUE);
		packedInt44 = 0 >>> 240 | 0 << -240;
		packedInt116 = Integer.reverse(-1811939328);
		packedLong61 = Long.reverse(-5689351820683877407L);
		packedInt127 = (1409286144 >>> 249 | 1409286144 << ~249 + 1) & ~0;
		packedLong65 = Long.reverse(507601266577925089L);
		packedLong63 = Long.reverse(-5332261958806667264L);
		packedInt55 = Integer.reverse(0);
		packedInt76 = Integer.reverse(-738197504);
		packedLong09 = Long.reverse(507601266577925089L);
		packedLong12 = Long.reverse(-5332261958806667264L);
		packedInt37 = Integer.reverse(872415232);
		packedLong18 = Long.reverse(507601266577925089L);
		packedLong38 = Long.reverse(-5332261958806667264L);
		packedInt51 = 2949120 >>> 144 | 2949120 << ~144 + 1;
		packedLong02 = Long.reverse(-5689351820683877407L);
		packedInt119 = Integer.reverse(1946157056);
		packedLong51 = Long.reverse(507601266577925089L);
		packedLong37 = Long.reverse(-5332261958806667264L);
		packedInt82 = (0 >>> 226 | 0 << -226) & ~0;
		packedInt104 = Integer.reverse(0);
		packedInt48 = Integer.reverse(Integer.MIN_VALUE);
		packedInt107 = (8192 >>> 171 | 8192 << -171) & ~0;
		packedInt87 = (770048 >>> 78 | 770048 << ~78 + 1) & ~0;
		packedLong89 = Long.reverse(507601266577925089L);
		packedLong21 = Long.reverse(-5332261958806667264L);
		packedInt133 = 100663296 >>> 53 | 100663296 << -53;
		packedLong81 = Long.reverse(507601266577925089L);
		packedLong74 = Long.reverse(-5332261958806667264L);
		packedInt41 = Integer.reverse(-1946157056);
		packedLong94 = Long.reverse(507601266577925089L);
		packedLong87 = Long.reverse(-5332261958806667264L);
		packedInt62 = 51200 >>> 42 | 51200 << -42;
		packedInt96 = Integer.reverse(-1);
		packedLong72 = Long.reverse(-5689351820683877407L);
		packedInt144 = 1632 >>> 37 | 1632 << ~37 + 1;
		packedLong82 = Long.reverse(507601266577925089L);
		packedLong60 = Long.reverse(-5332261958806667264L);
		packedInt123 = Integer.reverse(738197504);
		packedInt05 = -1 >>> 38 | -1 << -38;
		packedLong52 = Long.reverse(-5689351820683877407L);
		packedInt78 = Integer.reverse(Integer.MIN_VALUE);
		packedInt68 = 4096 >>> 76 | 4096 << ~76 + 1;
		packedInt125 = Integer.reverse(-1409286144);
		packedLong79 = Long.reverse(-5689351820683877407L);
		packedInt70 = Integer.reverse(1811939328);
		packedInt72 = Integer.reverse(-1);
		packedLong77 = Long.reverse(-5689351820683877407L);
		packedInt42 = Integer.reverse(-335544320);
		packedLong91 = Long.reverse(507601266577925089L);
		packedLong08 = Long.reverse(-5332261958806667264L);
		packedInt58 = Integer.reverse(469762048);
		packedLong11 = Long.reverse(507601266577925089L);
		packedLong34 = Long.reverse(-5332261958806667264L);
		packedInt114 = 933888 >>> 14 | 933888 << ~14 + 1;
		packedLong84 = Long.reverse(507601266577925089L);
		packedLong75 = Long.reverse(-5332261958806667264L);
		packedInt84 = -2147483634 >>> 62 | -2147483634 << -62;
		packedLong78 = Long.reverse(-5689351820683877407L);
		packedInt38 = Integer.reverse(-603979776);
		packedInt100 = (-1 >>> 39 | -1 << ~39 + 1) & ~0;
		packedLong86 = Long.reverse(-5689351820683877407L);
		packedInt136 = Integer.reverse(Integer.MIN_VALUE);
		packedInt40 = Integer.reverse(0);
		packedInt132 = Integer.reverse(Integer.MIN_VALUE);
		packedInt141 = Integer.reverse(0);
		packedInt28 = 12288 >>> 11 | 12288 << -11;
		packedInt57 = (1 >>> 224 | 1 << ~224 + 1) & ~0;
		packedInt118 = Integer.reverse(1006632960);
		packedInt45 = Integer.reverse(-1);
		packedLong19 = Long.reverse(-5689351820683877407L);
		packedInt03 = Integer.reverse(503316480);
		packedInt04 = Integer.reverse(-1610612736);
		packedInt47 = Integer.reverse(141557760);
		packedInt69 = (-2147483641 >>> 92 | -2147483641 << -92) & ~0;
		packedLong46 = Long.reverse(1711367858400788480L);
		packedInt142 = Integer.reverse(Integer.MIN_VALUE);
		packedInt124 = 124928 >>> 75 | 124928 << ~75 + 1;
		packedInt128 = Integer.reverse(-1);
		packedLong14 = Long.reverse(-5689351820683877407L);
		packedInt56 = Integer.reverse(33554432);
		// Worked value, since it sizes decodedStrings. 222 mod 32 is 30 and -222 mod 32 is 2. 16
		// >>> 30 is 0 and 16 << 2 is 64, so packedInt61 is 64.
		packedInt61 = 16 >>> 222 | 16 << -222;
		packedInt79 = 76800 >>> 104 | 76800 << ~104 + 1;
		packedInt09 = Integer.reverse(503316480);
		// Worked value, since it sizes the server array. ~14 + 1 is -14, which acts as 18. 32768
		// is 2^15, so >>> 14 gives 2, while << 18 reaches 2^33 and overflows to 0. The result is
		// 2.
		packedInt74 = (32768 >>> 14 | 32768 << ~14 + 1) & ~0;
		packedInt143 = Integer.reverse(0);
		packedInt145 = Integer.reverse(2080374784);
		packedLong66 = Long.reverse(-5689351820683877407L);
		// Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, so packedInt27 is 1. It
		// is the second index into the server array.
		packedInt27 = Integer.reverse(Integer.MIN_VALUE);
		packedInt80 = Integer.reverse(-67108864);
		// Rotating -1 by any amount is still -1, so this is all ones. The & ~0 changes nothing.
		packedInt111 = (-1 >>> 184 | -1 << -184) & ~0;
		packedLong68 = Long.reverse(-5689351820683877407L);
		// Integer.reverse(33554432) moves bit 25 to bit 6, so this array has 64 slots, as does
		// decodedStrings below. Any index used on either cache must stay below 64, or the lookup
		// throws ArrayIndexOutOfBoundsException during class initialization.
		decryptedCache = new String[packedInt56];
		decodedStrings = new String[packedInt61];
		// Keep this call after the constants and both arrays are set. Any static field assigned
		// only after this line would still read as 0 or null inside it.
		initStrings();
		// Both finals read constants set above and must each be assigned exactly once in this
		// block, or the class does not compile.
		packedIntD = packedInt79;
		packedIntC = packedInt09;
		// packedInt74 is 2, so the list holds exactly two entries, at indexes 0 and 1.
		String[] ss = new String[packedInt74];
		// packedInt143 is Integer.reverse(0), which is 0.
		ss[packedInt143] = StringCipher3.decodeString(decryptString(packedInt145, packedLong66));
		// The second entry goes through decryptStringAlt, not decryptString. Keep each call with
		// its own arguments. packedInt111 is all ones, so the AND passes packedInt80 through
		// unchanged.
		ss[packedInt27] = StringCipher3.decodeString(decryptStringAlt(packedInt80 & packedInt111, packedLong68));
		// Arrays.asList wraps ss without copying. The list cannot grow or shrink: add or remove
		// throws UnsupportedOperationException, while set writes through to ss. Since ss is a
		// local, only the list still refers to it.
		servers = Arrays.asList(ss);
	}

}
