package com.prisarel.antibot;

import java.util.Arrays;
import java.util.List;
import javax.annotation.Nullable;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import com.prisarel.antibot.lib.json.JSONException;
import com.prisarel.antibot.lib.json.JSONObject;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import lombok.Generated;
import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.MemClassLoader;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.Collections;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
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


    private static long encryptedKey;
    private static int blockSize;
    private static int chunkLength;
    private static long cursor;

    private static void initStrings() {
        try {
            encryptedKey = -8663140378616344352L;
            long encryptionKey = encryptedKey ^ 0x49f0a0d9f1b850f8L;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{},
                            StandardCharsets.UTF_8)
            );
            // Key bytes are the long's bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(encryptionKey >>> 56);
            for(int i = 1; i<8; i++) {
                keyBytes[i] = (byte)(encryptionKey << i * 8 >>> 56);
            }
            decipher.init(
                    2,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );
            final int limit = 1;
            int index = 0;
            while (index < limit) {
                switch (index) {
                    case 0:
                        decodedStrings[0] = BootstrapTextsB.E("",(byte)62,69);
                        decodedStrings[1] = BootstrapTextsH.F("",(byte)62,70);
                        decodedStrings[2] = PathStringC.F("",(byte)62,70);
                        decodedStrings[3] = GuiTexts.D("",(byte)62,68);
                        decodedStrings[4] = EncodedStrings06.F("",(byte)62,70);
                        decodedStrings[5] = GuiTexts.A("",(byte)62,65);
                        decodedStrings[6] = BootstrapTextsH.D("",(byte)62,68);
                        decodedStrings[7] = ErrorMessageDecoder.B("",(byte)62,66);
                        decodedStrings[8] = ByteStringReader.C("",(byte)62,67);
                        decodedStrings[9] = CipherStringDecryptor.E("",(byte)62,69);
                        decodedStrings[10] = EncodedStrings06.C("",(byte)62,67);
                        decodedStrings[11] = LoaderTexts.E("",(byte)62,69);
                        decodedStrings[12] = BootstrapTextsA.E("",(byte)62,69);
                        decodedStrings[13] = BootstrapTextsH.F("",(byte)62,70);
                        decodedStrings[14] = MessageStringDC.D("",(byte)62,68);
                        decodedStrings[15] = CaptchaTexts.A("",(byte)62,65);
                        decodedStrings[16] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[17] = BootstrapTextsH.E("",(byte)62,69);
                        decodedStrings[18] = DescriptorTexts.A("",(byte)62,65);
                        decodedStrings[19] = BootstrapTextsA.D("",(byte)62,68);
                        decodedStrings[20] = EncodedStrings13.D("",(byte)62,68);
                        decodedStrings[21] = DescriptorText.D("",(byte)62,68);
                        decodedStrings[22] = CaptchaTexts.E("",(byte)62,69);
                        decodedStrings[23] = EncodedStrings01.C("",(byte)62,67);
                        decodedStrings[24] = StringDecoderC3.C("",(byte)62,67);
                        decodedStrings[25] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[26] = ByteStringReader.B("",(byte)62,66);
                        decodedStrings[27] = ByteStringReader.C("",(byte)62,67);
                        decodedStrings[28] = MessageDecryptor.B("",(byte)62,66);
                        decodedStrings[29] = BootstrapTextsC.D("",(byte)62,68);
                        decodedStrings[30] = MessageDecryptor.F("",(byte)62,70);
                        decodedStrings[31] = DescriptorDecoder.D("",(byte)62,68);
                        decodedStrings[32] = BitDecoder.D("",(byte)62,68);
                        decodedStrings[33] = PathStringC.D("",(byte)62,68);
                        decodedStrings[34] = ConfigStringD.C("",(byte)62,67);
                        decodedStrings[35] = ChecksumDecoder.D("",(byte)62,68);
                        decodedStrings[36] = EncodedStrings03.D("",(byte)62,68);
                        decodedStrings[37] = DescriptorTexts.B("",(byte)62,66);
                        decodedStrings[38] = BootstrapTextsH.F("",(byte)62,70);
                        decodedStrings[39] = ConfigStringD.C("",(byte)62,67);
                        decodedStrings[40] = CipherStringDecryptor.B("",(byte)62,66);
                        decodedStrings[41] = BootstrapTextsH.B("",(byte)62,66);
                        decodedStrings[42] = EncodedStrings09.E("",(byte)62,69);
                        decodedStrings[43] = ConfigStringD.E("",(byte)62,69);
                        decodedStrings[44] = ArrayDecoder.B("",(byte)62,66);
                        decodedStrings[45] = GuiTexts.E("",(byte)62,69);
                        decodedStrings[46] = DescriptorText.D("",(byte)62,68);
                        decodedStrings[47] = AccountTexts.B("",(byte)62,66);
                        decodedStrings[48] = CaptchaTexts.F("",(byte)62,70);
                        decodedStrings[49] = BootstrapTextsB.F("",(byte)62,70);
                        decodedStrings[50] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[51] = LoaderTexts.E("",(byte)62,69);
                        decodedStrings[52] = DescriptorTexts.B("",(byte)62,66);
                        decodedStrings[53] = BitDecoder.D("",(byte)62,68);
                        decodedStrings[54] = EncodedStrings03.C("",(byte)62,67);
                        decodedStrings[55] = BootstrapTextsE.B("",(byte)62,66);
                        decodedStrings[56] = BootstrapTextsE.F("",(byte)62,70);
                        decodedStrings[57] = ArrayDecoder.D("",(byte)62,68);
                        decodedStrings[58] = EncodedStrings09.A("",(byte)62,65);
                        decodedStrings[59] = MessageDecryptor.B("",(byte)62,66);
                        decodedStrings[60] = BootstrapTextsC.E("",(byte)62,69);
                        decodedStrings[61] = EncodedStrings03.B("",(byte)62,66);
                        decodedStrings[62] = AccountTexts.C("",(byte)62,67);
                        decodedStrings[63] = BootstrapTextsF.F("",(byte)62,70);
                        break;
                    case 1:
                        decodedStrings[0] = BootstrapTextsH.C("",(byte)62,67);
                        decodedStrings[1] = CaptchaTexts.C("",(byte)62,67);
                        decodedStrings[2] = ErrorMessageDecoder.D("",(byte)62,68);
                        decodedStrings[3] = BootstrapTextsF.B("",(byte)62,66);
                        decodedStrings[4] = EncodedStrings01.B("",(byte)62,66);
                        decodedStrings[5] = BitDecoder.F("",(byte)62,70);
                        decodedStrings[6] = EncodedStrings03.B("",(byte)62,66);
                        decodedStrings[7] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[8] = BootstrapTextsF.D("",(byte)62,68);
                        decodedStrings[9] = StringDecoderC3.A("",(byte)62,65);
                        decodedStrings[10] = StringDecoderC3.B("",(byte)62,66);
                        decodedStrings[11] = EncodedStrings13.E("",(byte)62,69);
                        decodedStrings[12] = CaptchaTexts.C("",(byte)62,67);
                        decodedStrings[13] = EncodedStrings13.B("",(byte)62,66);
                        decodedStrings[14] = EncodedStrings09.A("",(byte)62,65);
                        decodedStrings[15] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[16] = BitDecoder.E("",(byte)62,69);
                        decodedStrings[17] = CipherStringDecryptor.E("",(byte)62,69);
                        decodedStrings[18] = EncodedStrings09.C("",(byte)62,67);
                        decodedStrings[19] = EncodedStrings13.B("",(byte)62,66);
                        decodedStrings[20] = EncodedStrings01.B("",(byte)62,66);
                        decodedStrings[21] = BitDecoder.D("",(byte)62,68);
                        decodedStrings[22] = EncodedStrings09.C("",(byte)62,67);
                        decodedStrings[23] = EncodedStrings06.D("",(byte)62,68);
                        decodedStrings[24] = EncodedStrings09.B("",(byte)62,66);
                        decodedStrings[25] = GuiTexts.D("",(byte)62,68);
                        decodedStrings[26] = MessageDecryptor.F("",(byte)62,70);
                        decodedStrings[27] = BootstrapTextsC.A("",(byte)62,65);
                        decodedStrings[28] = ErrorMessageDecoder.D("",(byte)62,68);
                        decodedStrings[29] = DescriptorDecoder.A("",(byte)62,65);
                        decodedStrings[30] = StatusTexts.C("",(byte)62,67);
                        decodedStrings[31] = BootstrapTextsH.F("",(byte)62,70);
                        decodedStrings[32] = GuiTexts.C("",(byte)62,67);
                        decodedStrings[33] = EncodedStrings03.B("",(byte)62,66);
                        decodedStrings[34] = AccountTexts.E("",(byte)62,69);
                        decodedStrings[35] = DescriptorText.D("",(byte)62,68);
                        decodedStrings[36] = PathStringC.A("",(byte)62,65);
                        decodedStrings[37] = StringDecoderC3.B("",(byte)62,66);
                        decodedStrings[38] = GuiTexts.F("",(byte)62,70);
                        decodedStrings[39] = StringDecoderC3.C("",(byte)62,67);
                        decodedStrings[40] = ByteStringReader.E("",(byte)62,69);
                        decodedStrings[41] = BootstrapTextsA.B("",(byte)62,66);
                        decodedStrings[42] = PathStringC.F("",(byte)62,70);
                        decodedStrings[43] = CipherStringDecryptor.F("",(byte)62,70);
                        decodedStrings[44] = BootstrapTextsC.D("",(byte)62,68);
                        decodedStrings[45] = CipherStringDecryptor.E("",(byte)62,69);
                        decodedStrings[46] = EncodedStrings06.B("",(byte)62,66);
                        decodedStrings[47] = DescriptorTexts.E("",(byte)62,69);
                        decodedStrings[48] = EncodedStrings13.A("",(byte)62,65);
                        decodedStrings[49] = PathStringC.B("",(byte)62,66);
                        decodedStrings[50] = EncodedStrings13.E("",(byte)62,69);
                        decodedStrings[51] = BootstrapTextsH.C("",(byte)62,67);
                        decodedStrings[52] = EncodedStrings01.A("",(byte)62,65);
                        decodedStrings[53] = BitDecoder.B("",(byte)62,66);
                        decodedStrings[54] = ErrorMessageDecoder.F("",(byte)62,70);
                        decodedStrings[55] = StringDecoderC3.C("",(byte)62,67);
                        decodedStrings[56] = StatusTexts.E("",(byte)62,69);
                        decodedStrings[57] = BootstrapTextsH.E("",(byte)62,69);
                        decodedStrings[58] = StringDecoderC3.B("",(byte)62,66);
                        decodedStrings[59] = ConfigStringD.B("",(byte)62,66);
                        decodedStrings[60] = BitDecoder.D("",(byte)62,68);
                        decodedStrings[61] = EncodedStrings13.F("",(byte)62,70);
                        decodedStrings[62] = CaptchaTexts.B("",(byte)62,66);
                        decodedStrings[63] = StatusTexts.A("",(byte)62,65);
                        break;
                    case 2:
                        decodedStrings[0] = ChecksumDecoder.E("",(byte)62,69);
                        break;
                    case 4:
                        decodedStrings[0] = AccountTexts.A("",(byte)62,65);
                        break;
                    default:
                        break;
                }
                ++index;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    private static long intervalParamKey;
    private static long invalidResponseSuffixKey;
    private static long fixedCodeParamKey;
    private static int clientIpFallbackIndex;
    private static long createdPublicKeyFieldKey;
    private static long prefixFallbackKey;
    private static int nameValueSlot;
    private static int defaultSyncInterval;
    private static int minSyncInterval;
    private static int challengeEndpointIndexMask;
    private static int fixedCode;
    private static long createdPublicKeyObjectKeyMask;
    private static int createdPublicKeyObjectIndex;
    private static long signedFieldKey;
    private static long invalidResponsePrefixKey;
    private static long signatureObjectKeyMask;
    private static long invalidResponsePrefixKeyMask;
    private static long suffixParamKeyMask;
    private static long syncFailedMessageKey;
    private static int suffixFallbackIndex;
    private static int versionParamIndex;
    private static int prefixParamSlot;
    private static int typeValueSlot;
    private static int versionParamSlot;
    private static long publicKeyObjectKeyMask;
    private static long suffixParamKey;
    private static long publicKeyFieldKey;
    private static int publicKeyFieldIndex;
    private static long invalidResponseSeparatorKey;
    private static int prefixFallbackIndex;
    private static long syncIntervalSettingKey;
    private static long versionParamKey;
    private static int suffixParamSlot;
    private static long firstHeaderNameKeyMask;
    private static int firstLineConfigPathIndexMask;
    private static int signedConfigPathIndex;
    private static long signatureObjectKey;
    private static int timestampFieldIndex;
    private static int queryParamCount;
    private static long cacheKeyParamKey;
    private static long typeParamKey;
    private static int createdResult;
    private static int fixedValueParamIndex;
    private static long intervalParamKeyMask;
    private static int modeConfigPathIndex;
    private static long fixedValueParamKey;
    private static long clientIdParamKey;
    private static int opaqueSeed = Integer.reverse(1946157056);
    private VerificationMode mode;
    private static long createdPublicKeyFieldKeyMask;
    private static int suffixValueSlot;
    private static int clientIdFallbackIndexMask;
    private static int opaqueSlot;
    private static int clientIpFallbackIndexMask;
    private static int createdTimestampFieldIndex;
    private static int clientIdValueIndex;
    private static int opaqueIndex;
    private static int invalidResponseSeparatorIndex;
    private static int timestampFieldIndexMask;
    private static long clientIpParamKeyMask;
    private static int secondHeaderNameIndex;
    private final CloudConfigSync pageStore;
    private static int intervalParamIndex;
    private static int unavailableResult;
    private static int syncIntervalSettingIndexMask;
    private static long aliasConfigPathKey;
    private static long suffixFallbackKey;
    private static int clientIdValueSlot;
    private static int maxSyncInterval;
    private static int asyncFlag;
    private static int cacheKeyValueSlot;
    private static long prefixFallbackKeyMask;
    private static long versionParamKeyMask;
    private static int labelParamSlot;
    private static long requestFailedMessageKeyMask;
    private static long invalidResponseSeparatorKeyMask;
    private static long cacheKeyParamKeyMask;
    private static long modeConfigPathKey;
    private static int invalidResponseSuffixIndex;
    private static int nameParamIndex;
    private static int versionValueSlot;
    private static int unexpectedStatusResult;
    private static long aliasFieldKey;
    private static long challengeAliasConfigPathKey;
    private static int createdPublicKeyFieldIndex;
    private static int clientIdParamIndex;
    private static int secondHeaderValueIndex;
    @Nullable
    private TextValue pendingResult2;
    private static int typeParamSlot;
    private static int fixedCodeParamSlot;
    private static int protocolParamIndex;
    private static int fallbackSyncInterval;
    private static long typeParamKeyMask;
    private static long syncIntervalUnitMillis;
    private static long timestampFieldKey;
    private static long clientIdParamKeyMask;
    private static int signatureObjectIndex;
    private static long modeConfigPathKeyMask;
    private static int challengeSignedConfigPathIndex;
    private static int clientIpValueSlot;
    private static int invalidResponsePrefixIndex;
    private static long requestFailedMessageKey;
    private static int labelParamIndexMask;
    private static long challengeEndpointKey;
    private static long clientIpFallbackKey;
    private static int challengeRequestFlag;
    private static int aliasFieldIndex;
    private static int failureResult;
    private static long signedConfigPathKey;
    private static int publicKeyObjectIndex;
    private static int clientIdParamSlot;
    private static long clientIdFallbackKey;
    private static int firstHeaderNameIndex;
    private static int opaqueFlag;
    private static int suffixParamIndex;
    private static int clientIpParamSlot;
    private static long verificationEndpointKeyMask;
    private static int challengeAliasConfigPathIndexMask;
    private static int clientIdFallbackIndex;
    private static int labelParamIndex;
    private static long createdTimestampFieldKey;
    private static int verificationRequestFlag;
    private static int secondHeaderValueIndexMask;
    private static int protocolParamSlot;
    private static int protocolValueSlot;
    private static int firstLineConfigPathIndex;
    private static long verificationEndpointKey;
    private static long challengeHeaderNameKeyMask;
    private static long unexpectedStatusPrefixKey;
    private static int prefixValueSlot;
    private static int signedFieldIndex;
    private static long createdTimestampFieldKeyMask;
    private static int initialSyncFlag;
    private static int clientIpParamIndex;
    private static int nameParamSlot;
    private static int challengeByteCount;
    private static int labelValueSlot;
    private static long unexpectedStatusSuffixKeyMask;
    private static int fixedValueParamSlot;
    private static long unexpectedStatusSuffixKey;
    @Nullable
    private SignatureVerifier challenge;
    @Nullable
    private static long createdPublicKeyObjectKey;
    private static int typeParamIndex;
    private static int aliasConfigPathIndexMask;
    private long lastCheckTime;
    private static long nameParamKey;
    private static int verificationEndpointIndex;
    private static long secondHeaderValueKey;
    private static int unexpectedStatusPrefixIndex;
    private static int fixedCodeParamIndex;
    private static int syncIntervalSettingIndex;
    private static int requestFailedMessageIndex;
    private static int challengeAliasConfigPathIndex;
    private static long firstHeaderValueKeyMask;
    private static long firstLineConfigPathKey;
    private static int prefixParamIndex;
    private static int intervalValueSlot;
    private static int challengeEndpointIndex;
    private static int syncFailedMessageIndex;
    private static long firstHeaderValueKey;
    private static int fixedValueSlot;
    private static int unexpectedStatusSuffixIndex;
    private static long challengeHeaderNameKey;
    private static int syncFailedMessageIndexMask;
    private static long challengeSignedConfigPathKey;
    private static long labelParamKey;
    private static int cacheKeyParamSlot;
    @Nullable
    private static int okResult;
    private static int intervalParamSlot;
    private static long secondHeaderNameKeyMask;
    private static long nameParamKeyMask;
    private static int firstHeaderValueIndex;
    private static int clientIdProtocol;
    private static long firstHeaderNameKey;
    private static int fixedCodeSlot;
    private static int aliasConfigPathIndex;
    private static long clientIpParamKey;
    private static int opaqueMask;
    @Nullable
    private TimedValue pendingResult;
    private static long publicKeyObjectKey;
    private static int fixedValue;
    private static long secondHeaderNameKey;
    private static int periodicSyncFlag;
    private static int challengeHeaderNameIndex;
    private static long prefixParamKey;
    private static long protocolParamKey;
    private static int cacheKeyParamIndex;
    private static long opaqueKey;

    @Nullable
    @Generated
    public SignatureVerifier getChallenge() {
        return challenge;
    }

    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 109L;
        key ^= 0x49f0a0d9f1b850f8L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorMessageDecoder.decode("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u0837\u081a\u0835\u0835\u0841\u082e\u0824\u083c\u0812\u0825", (byte) 58, 67));
            }

            byte[] key0 = new byte[8];
            key0[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                key0[i] = (byte)(key << (i * 8) >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key0)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    synchronized boolean requestVerification() {
        pendingResult = null;

        int protocol = connection.getPlatform().getProtocol();
        String clientIp = this.firstLine != null && protocol != 0 ? this.firstLine : clientIpFallback(clientIpFallbackIndex & clientIpFallbackIndexMask, clientIpFallbackKey);
        String clientId = this.firstLine != null && connection.getServerInfo().getType().isProxy() && protocol == clientIdProtocol ? (String) connection.getValue(clientIdValueIndex)
                : clientIdFallback(clientIdFallbackIndex & clientIdFallbackIndexMask, clientIdFallbackKey);

        Object[] queryParams = new Object[queryParamCount];
        queryParams[versionParamSlot] = versionParamName(versionParamIndex, versionParamKey ^ versionParamKeyMask);
        queryParams[versionValueSlot] = connection.getVersion();
        queryParams[nameParamSlot] = nameParamName(nameParamIndex, nameParamKey ^ nameParamKeyMask);
        queryParams[nameValueSlot] = connection.getName2();
        queryParams[fixedValueParamSlot] = fixedValueParamName(fixedValueParamIndex, fixedValueParamKey);
        queryParams[fixedValueSlot] = fixedValue;
        queryParams[fixedCodeParamSlot] = fixedCodeParamName(fixedCodeParamIndex, fixedCodeParamKey);
        queryParams[fixedCodeSlot] = fixedCode;
        queryParams[intervalParamSlot] = intervalParamName(intervalParamIndex, intervalParamKey ^ intervalParamKeyMask);
        queryParams[intervalValueSlot] = pageStore.getInterval();
        queryParams[cacheKeyParamSlot] = cacheKeyParamName(cacheKeyParamIndex, cacheKeyParamKey ^ cacheKeyParamKeyMask);
        queryParams[cacheKeyValueSlot] = cacheKey;
        queryParams[labelParamSlot] = labelParamName(labelParamIndex & labelParamIndexMask, labelParamKey);
        queryParams[labelValueSlot] = label;
        queryParams[prefixParamSlot] = prefixParamName(prefixParamIndex, prefixParamKey);
        queryParams[prefixValueSlot] = challenge != null ? challenge.getPrefix() : prefixFallback(prefixFallbackIndex, prefixFallbackKey ^ prefixFallbackKeyMask);
        queryParams[suffixParamSlot] = suffixParamName(suffixParamIndex, suffixParamKey ^ suffixParamKeyMask);
        queryParams[suffixValueSlot] = challenge != null ? challenge.getSuffix() : suffixFallback(suffixFallbackIndex, suffixFallbackKey);
        queryParams[typeParamSlot] = typeParamName(typeParamIndex, typeParamKey ^ typeParamKeyMask);
        queryParams[typeValueSlot] = connection.getServerInfo().getType().ordinal();
        queryParams[clientIpParamSlot] = clientIpParamName(clientIpParamIndex, clientIpParamKey ^ clientIpParamKeyMask);
        queryParams[clientIpValueSlot] = clientIp;
        queryParams[protocolParamSlot] = protocolParamName(protocolParamIndex, protocolParamKey);
        queryParams[protocolValueSlot] = protocol;
        queryParams[clientIdParamSlot] = clientIdParamName(clientIdParamIndex, clientIdParamKey ^ clientIdParamKeyMask);
        queryParams[clientIdValueSlot] = clientId;

        TextValue response = fetchPage(RequestContext.create(), verificationEndpoint(verificationEndpointIndex, verificationEndpointKey ^ verificationEndpointKeyMask),
                verificationRequestFlag != 0, ArrayCollector.collect(queryParams));
        int statusCode = response.getStatusCode();

        try {
            switch (statusCode) {
                case 200:
                    JSONObject json = new JSONObject(response.getBody());
                    JSONObject publicKey = json.getJSONObject(publicKeyObjectName(publicKeyObjectIndex, publicKeyObjectKey ^ publicKeyObjectKeyMask));
                    long publicKeyTimestamp = publicKey.getLong(timestampFieldName(timestampFieldIndex & timestampFieldIndexMask, timestampFieldKey));
                    String publicKeyString = publicKey.getString(publicKeyFieldName(publicKeyFieldIndex, publicKeyFieldKey));
                    pendingResult = new TimedValue(publicKeyTimestamp, publicKeyString);
                    return okResult != 0;
                case 201:
                    JSONObject json2 = new JSONObject(response.getBody());
                    JSONObject signature6 = json2.getJSONObject(signatureObjectName(signatureObjectIndex, signatureObjectKey ^ signatureObjectKeyMask));
                    String alias = signature6.getString(aliasFieldName(aliasFieldIndex, aliasFieldKey));
                    String signed = signature6.getString(signedFieldName(signedFieldIndex, signedFieldKey));
                    ConfigStore configStore = connection.getConfigManager().getStore();
                    configStore.setString(aliasConfigPath(aliasConfigPathIndex & aliasConfigPathIndexMask, aliasConfigPathKey), alias);
                    configStore.setString(signedConfigPath(signedConfigPathIndex, signedConfigPathKey), signed);
                    configStore.save();
                    this.challenge = new SignatureVerifier(alias, signed);
                    JSONObject publicKey2 = json2.getJSONObject(createdPublicKeyObjectName(createdPublicKeyObjectIndex, createdPublicKeyObjectKey ^ createdPublicKeyObjectKeyMask));
                    long publicKeyTimestamp2 = publicKey2.getLong(createdTimestampFieldName(createdTimestampFieldIndex, createdTimestampFieldKey ^ createdTimestampFieldKeyMask));
                    String publicKeyString2 = publicKey2.getString(createdPublicKeyFieldName(createdPublicKeyFieldIndex, createdPublicKeyFieldKey ^ createdPublicKeyFieldKeyMask));
                    pendingResult = new TimedValue(publicKeyTimestamp2, publicKeyString2);
                    return createdResult != 0;
                case 503:
                case 0:
                    return unavailableResult != 0;
                default:
                    ConsoleLogger.warn(unexpectedStatusPrefix(unexpectedStatusPrefixIndex, unexpectedStatusPrefixKey) + statusCode + unexpectedStatusSuffix(unexpectedStatusSuffixIndex, unexpectedStatusSuffixKey ^ unexpectedStatusSuffixKeyMask));
                    return unexpectedStatusResult != 0;
            }
        } catch (JSONException exception) {
            ConsoleLogger.warn(invalidResponsePrefix(invalidResponsePrefixIndex, invalidResponsePrefixKey ^ invalidResponsePrefixKeyMask) + statusCode + invalidResponseSeparator(invalidResponseSeparatorIndex, invalidResponseSeparatorKey ^ invalidResponseSeparatorKeyMask) + exception.getLocalizedMessage() + invalidResponseSuffix(invalidResponseSuffixIndex, invalidResponseSuffixKey));
        } catch (Exception exception) {
            ConsoleLogger.error(requestFailedMessage(requestFailedMessageIndex, requestFailedMessageKey ^ requestFailedMessageKeyMask), exception);
        }

        return failureResult != 0;
    }

    public synchronized void resetVerification() {
        this.firstLine = null;
        clearSessionInfo();
        ConfigStore configStore = connection.getConfigManager().getStore();
        configStore.remove(firstLineConfigPath(firstLineConfigPathIndex & firstLineConfigPathIndexMask, firstLineConfigPathKey));
        configStore.save();
    }

    public void setMode(VerificationMode mode) {
        this.mode = mode;
        ConfigStore configStore = connection.getConfigManager().getStore();
        configStore.setByte(modeConfigPath(modeConfigPathIndex, modeConfigPathKey ^ modeConfigPathKeyMask), (byte) mode.ordinal());
        configStore.save();
    }

    @Generated
    String getLabel() {
        return label;
    }

    // Syncs once now, then checks every second whether the configured interval has passed.
    public void start(TaskScheduler scheduler) {
        lastCheckTime = System.currentTimeMillis();
        sync(initialSyncFlag != 0);
        scheduler.runRepeating(asyncFlag != 0, () -> {
            try {
                int interval = pageStore.get(syncIntervalSetting(syncIntervalSettingIndex & syncIntervalSettingIndexMask, syncIntervalSettingKey), Integer.valueOf(defaultSyncInterval)).intValue();
                if (interval < minSyncInterval || interval > maxSyncInterval) {
                    interval = fallbackSyncInterval;
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastCheckTime >= interval * syncIntervalUnitMillis) {
                    lastCheckTime = currentTime;
                    sync(periodicSyncFlag != 0);
                }
            } catch (Throwable exception) {
                ConsoleLogger.error(syncFailedMessage(syncFailedMessageIndex & syncFailedMessageIndexMask, syncFailedMessageKey), exception);
            }
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    @Nullable
    @Generated
    public TextValue getPendingResult2() {
        return pendingResult2;
    }

    public TextValue fetchPage(RequestContext context, String endpoint, boolean auth2) {
        return fetchPage(context, endpoint, auth2, RequestContext::prepare);
    }

    synchronized void clearChallenge() {
        this.challenge = null;
        ConfigStore configStore = connection.getConfigManager().getStore();
        configStore.remove(challengeAliasConfigPath(challengeAliasConfigPathIndex & challengeAliasConfigPathIndexMask, challengeAliasConfigPathKey));
        configStore.remove(challengeSignedConfigPath(challengeSignedConfigPathIndex, challengeSignedConfigPathKey));
        configStore.save();
    }

    public synchronized void requestChallenge() {
        if (pendingResult == null && !requestVerification()) {
            pendingResult2 = TextValue.FAILED;
            return;
        }
        byte[] bytes = new byte[challengeByteCount];
        RandomSource.get().nextBytes(bytes);
        challengeBytes = bytes;
        RequestContext context = RequestContext.create();
        context.setHeader(firstHeaderName(firstHeaderNameIndex, firstHeaderNameKey ^ firstHeaderNameKeyMask), firstHeaderValue(firstHeaderValueIndex, firstHeaderValueKey ^ firstHeaderValueKeyMask));
        context.setHeader(secondHeaderName(secondHeaderNameIndex, secondHeaderNameKey ^ secondHeaderNameKeyMask), secondHeaderValue(secondHeaderValueIndex & secondHeaderValueIndexMask, secondHeaderValueKey));
        context.setHeader(challengeHeaderName(challengeHeaderNameIndex, challengeHeaderNameKey ^ challengeHeaderNameKeyMask),
                ByteEncoder.encode(bytes));
        pendingResult2 = fetchPage(context, challengeEndpoint(challengeEndpointIndex & challengeEndpointIndexMask, challengeEndpointKey) + mode.ordinal(), challengeRequestFlag != 0);
    }

    @Nullable
    @Generated
    byte[] getChallengeBytes() {
        return challengeBytes;
    }

    @Generated
    public CloudConfigSync getPageStore() {
        return pageStore;
    }

    @Generated
    String getCacheKey() {
        return cacheKey;
    }

    private static int reservedIndex;
    private static long fileSuffixMask;
    private static int labelStart;
    private static long checkErrorSeed;
    private static int reservedOffset;
    private static int lineStreamErrorCloseIndex;
    private static int modeKeyId;
    // '.' in a package name
    private static int packageSeparator = Integer.reverse(1946157056);
    private CacheMode mode;
    private static int formatArg;
    private static long firstLineKeyMask;
    private static int missingResourceId;
    private static int firstLineResourceId;
    private static int resourcePathId;
    private static int valueKeyId;
    private static int fallbackIndex;
    private final CloudConfigSync pageStore;
    private static int fileSuffixId;
    private static long challengeKeySeed;
    private static long checkErrorMask;
    private static int challengeKeyId;
    private static int wideLimit;
    private static int checkErrorId;
    private static long modeKeySeed;
    @Nullable
    private TextValue pendingResult2;
    private static long solutionKeySeed;
    private static int readerCloseIndex;
    private static int solutionKeyId;
    private static int dirtyFlag;
    private static int folderNameId;
    private static int folderNameMask;
    private static int reservedCount;
    private static int readerErrorCloseIndex;
    private static int timestampKeyId;
    private static int resourceErrorCloseIndex;
    private static int reservedLimit;
    // '/' in a resource path
    private static int resourceSeparator = Integer.reverse(-201326592);
    private static long storedLineKeySeed;
    private static int lineStreamCloseIndex;
    private final StatsReporter classLoaderHook;
    private static int valueKeyMask;
    private static int storedLineKeyId;
    private static long resourcePathSeed;
    private static long challengeKeyMask;
    @Nullable
    private SignatureVerifier challenge;
    private static int labelEnd;
    private static long storedLineKeyMask;
    private static int sessionErrorId;
    private static long missingResourceSeed;
    private static long sessionErrorMask;
    private static long folderNameSeed;
    private static long timestampKeySeed;
    private static long missingResultSeed;
    private static long firstLineKeySeed;
    private static int missingResultId;
    private static long sessionErrorSeed;
    private static long valueKeySeed;
    @Nullable
    private static int reservedValue;
    private static int formatCount;
    private static int resourceCloseIndex;
    private static long firstLineResourceSeed;
    private static long fileSuffixSeed;
    private static int candidateLimit;
    private static int firstLineKeyId;
    @Nullable
    private TimedValue sessionInfo;
    private static int formatIndex;
    private static long modeKeyMask;

    private TextValue requestPage(BootstrapFactory context, String format, boolean withSession, HttpClient client) {
        TextValue value;
        if (withSession) {
            if (this.sessionInfo == null) {
                throw new IllegalStateException(lookupString49(sessionErrorId, sessionErrorSeed ^ sessionErrorMask));
            }
            context.setLong(lookupString50(timestampKeyId, timestampKeySeed), Long.valueOf(this.sessionInfo.getTimestamp()));
            context.setString(lookupString51(valueKeyId & valueKeyMask, valueKeySeed), this.sessionInfo.getValue());
        }
        List<String> candidates = this.pageStore.getList(servers);
        int sz = candidates.size();
        String addr = candidates.equals(servers) || sz <= candidateLimit ? candidates.get(fallbackIndex) : candidates.get((int) (Math.random() * sz));
        Object[] formatArgs = new Object[formatCount];
        formatArgs[formatIndex] = formatArg;
        String formattedData = String.format(format, formatArgs);
        HttpResponse response = client.doRequest(context, addr + formattedData);
        if (response.isEnabled()) {
            value = new TextValue(response.getData(), response.getMode(), addr);
        } else {
            boolean triedDefaults = servers.contains(addr);
            if (sz > wideLimit) {
                for (String server : candidates) {
                    if (server.equals(addr)) continue;
                    if (!triedDefaults) {
                        triedDefaults = servers.contains(server);
                    }
                    HttpResponse response1 = client.doRequest(context, server + formattedData);
                    if (!response1.isEnabled()) continue;
                    return new TextValue(response1.getData(), response1.getMode(), server);
                }
            }
            if (!triedDefaults) {
                for (String server : servers) {
                    HttpResponse response1 = client.doRequest(context, server + formattedData);
                    if (!response1.isEnabled()) continue;
                    return new TextValue(response1.getData(), response1.getMode(), server);
                }
            }
            value = TextValue.DEFAULT;
        }
        return value;
    }
    public String getLabelPart() {
        return this.label.substring(labelStart, labelEnd);
    }
    @Generated
    public StatsReporter getClassLoaderHook() {
        return this.classLoaderHook;
    }
    @Nullable
    @Generated
    String getFirstLine() {
        return this.firstLine;
    }
    @Generated
    public CacheMode getCacheMode() {
        return this.mode;
    }
    public TextValue fetchPage(BootstrapFactory context, String format, boolean withSession, byte[] config) {
        return this.requestPage(context, format, withSession, (encoder, data) -> encoder.encode(data, config));
    }
    private synchronized void flushCache(boolean generateNewChallenge) {
        if (generateNewChallenge) {
            this.generateChallenge();
        }
        if (this.pendingResult2 == null) {
            throw new IllegalStateException(lookupString52(missingResultId, missingResultSeed));
        }
        this.pageStore.load(this.pendingResult2);
        if (this.pageStore.shouldRetry()) {
            try {
                File file = new File(this.connection.getDataFolder() + File.separator + lookupString53(folderNameId & folderNameMask, folderNameSeed), this.connection.getVersion() + lookupString54(fileSuffixId, fileSuffixSeed ^ fileSuffixMask));
                String expectedDigest = this.pageStore.getToken();
                if (!file.exists() || expectedDigest != null && !IoUtil.helper.verifyHash(file, expectedDigest)) {
                    this.connection.getStore().getHandle().scheduleSave();
                }
            }
            catch (Exception e) {
                ConsoleLogger.error(lookupString55(checkErrorId, checkErrorSeed ^ checkErrorMask));
            }
        }
    }
    public synchronized void clearSessionInfo() {
        this.sessionInfo = null;
    }
    public int getPageCount() {
        return this.pageStore.getPageCount();
    }
    @Nullable
    @Generated
    public TimedValue getSessionInfo() {
        return this.sessionInfo;
    }
    public synchronized void flushCacheIfDirty() {
        this.flushCache(dirtyFlag != 0);
    }
    public AntiBotStrings(BotPlugin<?> connection, MemClassLoader memClassLoader) {
        try {
            ClassLoader classLoader = memClassLoader.getParent();
            InputStream resourceStream = classLoader.getResourceAsStream(LoaderBootstrap.class.getPackage().getName()
                    .replace((char) packageSeparator, (char) resourceSeparator) + lookupString56(resourcePathId, resourcePathSeed));
            try {
                if (resourceStream == null) {
                    throw new RuntimeException(lookupString57(missingResourceId, missingResourceSeed));
                }
                this.connection = connection;
                this.label = IoUtil.helper.read(resourceStream);
                this.cacheKey = IoUtil.helper.read(connection.getStore().getSource());
                this.classLoaderHook = new StatsReporter(connection, this);
                this.pageStore = new CloudConfigSync(connection, this);
                ConfigStore conf = connection.getStore().getConfig();
                CacheMode cacheMode = CacheMode.fromCode(conf.getByteOrDefault(lookupString58(modeKeyId, modeKeySeed ^ modeKeyMask), Byte.valueOf((byte) CacheMode.DEFAULT.ordinal())).byteValue());
                this.mode = cacheMode != null ? cacheMode : CacheMode.DEFAULT;
                InputStream lineStream = classLoader.getResourceAsStream(lookupString59(firstLineResourceId, firstLineResourceSeed));
                try {
                    if (lineStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(lineStream, StandardCharsets.UTF_8));
                        try {
                            this.firstLine = reader.readLine();
                            conf.setString(lookupString60(firstLineKeyId, firstLineKeySeed ^ firstLineKeyMask), this.firstLine);
                            conf.save();
                        }
                        catch (Throwable e) {
                            // closes the reader unless it is null
                            if (Collections.singletonList(reader).get(readerErrorCloseIndex) != null) {
                                reader.close();
                            }
                            throw e;
                        }
                        if (Collections.singletonList(reader).get(readerCloseIndex) != null) {
                            reader.close();
                        }
                    } else {
                        this.firstLine = conf.getString(lookupString61(storedLineKeyId, storedLineKeySeed ^ storedLineKeyMask));
                    }
                    String sessionSolution = conf.getString(lookupString62(challengeKeyId, challengeKeySeed ^ challengeKeyMask));
                    String sessionChallenge = conf.getString(lookupString63(solutionKeyId, solutionKeySeed));
                    if (sessionSolution != null && sessionChallenge != null) {
                        this.challenge = new SignatureVerifier(sessionSolution, sessionChallenge);
                    }
                    if (this.mode == null) {
                        this.mode = CacheMode.DEFAULT;
                    }
                }
                catch (Throwable e) {
                    if (Collections.singletonList(lineStream).get(lineStreamErrorCloseIndex) != null) {
                        lineStream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(lineStream).get(lineStreamCloseIndex) != null) {
                    lineStream.close();
                }
            }
            catch (Throwable e) {
                if (Collections.singletonList(resourceStream).get(resourceErrorCloseIndex) != null) {
                    resourceStream.close();
                }
                throw e;
            }
            if (Collections.singletonList(resourceStream).get(resourceCloseIndex) != null) {
                resourceStream.close();
            }
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Bootstrap for the string call sites: links each of them to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u0518\u053a\u053c\u051c\u0540\u055f\u0557\u056d\u0559\u0528\u0566\u055c\u056a\u0564\u052d\u0552\u0574\u0573\u056b\u0571\u056b\u0540",
                    (byte) 52, 69), AntiBotStrings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("\u04b4\u04c1\u04c0\u0483\u04c3\u04bf\u04ba\u04c3\u04ce\u04bd\u048a\u04bd\u04cb\u04d2\u04c8\u04c2\u04d0\u04d6\u0492\u0825\u0808\u0823\u0823\u082f\u081c\u0812\u082a\u0800\u0813\u04a8",
                    (byte) 52, 68) + s + MessageStrings.decode("\u0121", (byte) 52, 66)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupString0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotStrings.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String lookupString1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    // One resolver per cache slot, 5 through 38. Each takes an index and a seed, links its call site
    // on first use and returns whatever String the site's target produces for those two values.
    // Each resolver links its call site once, caching either the site or the linkage failure.
    private static String resolveString5(final int idx, final long seed) {
        // The slot number read here must equal the one given to keep in both branches. Otherwise
        // the cell read back is not the one stored, and linking repeats on every call.
        LinkageCell site = LinkageCell.cells.get(5);
        // A null cell means slot 5 has not been linked yet. Two threads can both see null and both
        // link; each then carries on with whatever keep returns.
        if (site == null) {
            try {
                // MethodHandles.lookup() carries the access rights of the class it is called in,
                // so this call has to stay inside AntiBotStrings. Moving it to a helper in another
                // class changes what the bootstrap can reach. The value returned by keep, not the
                // freshly built site, is what gets used below.
                site = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (final LinkageError error) {
                // Only LinkageError is recorded. Any other exception from site or the bootstrap
                // helpers escapes before keep runs, so this method stores nothing for slot 5 and
                // the next call tries to link again.
                site = LinkageCell.keep(5, null, error);
            }
        }
        try {
            // invokeExact checks the call against the target's type with no conversion. The int
            // and long arguments plus the String cast make the type (int,long)String, so changing
            // a parameter type or dropping the cast fails at run time with
            // WrongMethodTypeException, not at compile time. If get() yields something that is not
            // a CallSite, the cast fails inside the try and goes to pass like any other failure.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            // The catch has to cover Throwable because invokeExact declares it. This method
            // declares no checked exceptions, so pass must return an unchecked type. The throw
            // keyword lets the compiler treat this branch as ending the method.
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 6, with the same steps as resolveString5. The number 6 appears in the get and in both
     * keep calls, and all three must agree.
     */
    private static String resolveString6(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(6);
        if (site == null) {
            try {
                site = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 7. Its get and both keep calls use 7, and the name literal is the one for this slot
     * only.
     */
    private static String resolveString7(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(7);
        if (site == null) {
            try {
                site = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 8, linked lazily like slot 5. Keep the three slot numbers equal when editing.
     */
    private static String resolveString8(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(8);
        if (site == null) {
            try {
                site = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 9. A failed link is stored as an error for this slot instead of a site.
     */
    private static String resolveString9(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(9);
        if (site == null) {
            try {
                site = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 10, following the same link-then-invoke order as the methods above.
     */
    private static String resolveString10(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(10);
        if (site == null) {
            try {
                site = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 11. The get and both keep calls must all say 11.
     */
    private static String resolveString11(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(11);
        if (site == null) {
            try {
                site = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 12. Its lookup is taken here, inside this class, for the same access reason as slot 5.
     */
    private static String resolveString12(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(12);
        if (site == null) {
            try {
                site = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 13, with the same caching and failure handling as slot 5.
     */
    private static String resolveString13(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(13);
        if (site == null) {
            try {
                site = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 14. The three uses of 14 must stay in step.
     */
    private static String resolveString14(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(14);
        if (site == null) {
            try {
                site = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 15. Only a LinkageError is stored; other failures leave the slot empty.
     */
    private static String resolveString15(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(15);
        if (site == null) {
            try {
                site = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 16, resolved with the same (int,long)String call shape.
     */
    private static String resolveString16(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(16);
        if (site == null) {
            try {
                site = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 17. Get and keep share the number 17.
     */
    private static String resolveString17(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(17);
        if (site == null) {
            try {
                site = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 18, linked on first call and reused afterwards.
     */
    private static String resolveString18(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(18);
        if (site == null) {
            try {
                site = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 19. The slot number appears three times and must match.
     */
    private static String resolveString19(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(19);
        if (site == null) {
            try {
                site = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 20, with the same steps as slot 5.
     */
    private static String resolveString20(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(20);
        if (site == null) {
            try {
                site = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 21. Its name literal differs from every other slot's.
     */
    private static String resolveString21(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(21);
        if (site == null) {
            try {
                site = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 22. Get and both keep calls use 22.
     */
    private static String resolveString22(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(22);
        if (site == null) {
            try {
                site = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 23, linked lazily and invoked with idx and seed.
     */
    private static String resolveString23(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(23);
        if (site == null) {
            try {
                site = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 24. The three slot numbers must agree.
     */
    private static String resolveString24(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(24);
        if (site == null) {
            try {
                site = LinkageCell.keep(24, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 25, with the same caching of site or error as slot 5.
     */
    private static String resolveString25(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(25);
        if (site == null) {
            try {
                site = LinkageCell.keep(25, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 26. Get and keep share 26.
     */
    private static String resolveString26(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(26);
        if (site == null) {
            try {
                site = LinkageCell.keep(26, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 27, following the same link-then-invoke order.
     */
    private static String resolveString27(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(27);
        if (site == null) {
            try {
                site = LinkageCell.keep(27, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 28. The three uses of 28 must stay equal.
     */
    private static String resolveString28(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(28);
        if (site == null) {
            try {
                site = LinkageCell.keep(28, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ecb", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 29, with failures other than LinkageError leaving the slot unlinked.
     */
    private static String resolveString29(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(29);
        if (site == null) {
            try {
                site = LinkageCell.keep(29, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ece", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 30. Get and both keep calls use 30.
     */
    private static String resolveString30(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(30);
        if (site == null) {
            try {
                site = LinkageCell.keep(30, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed1", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 31, using the same (int,long)String invocation.
     */
    private static String resolveString31(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(31);
        if (site == null) {
            try {
                site = LinkageCell.keep(31, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed4", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 32. The slot number appears three times and must match.
     */
    private static String resolveString32(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(32);
        if (site == null) {
            try {
                site = LinkageCell.keep(32, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed7", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 33, with the same steps as slot 5.
     */
    private static String resolveString33(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(33);
        if (site == null) {
            try {
                site = LinkageCell.keep(33, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eda", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 34. Get and keep share 34.
     */
    private static String resolveString34(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(34);
        if (site == null) {
            try {
                site = LinkageCell.keep(34, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3edd", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 35, linked on first call.
     */
    private static String resolveString35(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(35);
        if (site == null) {
            try {
                site = LinkageCell.keep(35, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee0", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 36. The three uses of 36 must agree.
     */
    private static String resolveString36(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(36);
        if (site == null) {
            try {
                site = LinkageCell.keep(36, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee3", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 37, with the same caching as the other slots.
     */
    private static String resolveString37(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(37);
        if (site == null) {
            try {
                site = LinkageCell.keep(37, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee6", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 38, the highest slot used here. Its get and both keep calls use 38.
     */
    private static String resolveString38(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(38);
        if (site == null) {
            try {
                site = LinkageCell.keep(38, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }


    // region Call sites

    private static String decryptSite38(int siteId, long secretKey) {
        // A null slot means no thread has stored a site or an error yet. A non-null cell is reused
        // as it is and never rebuilt.
        LinkageCell cell = LinkageCell.cells.get(39);
        Object callSite;
        if (cell == null) {
            try {
                // Two threads that both see an empty slot may both run the bootstrap. Only the
                // first cell stored is kept, and the other thread's site is dropped.
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                // A failed link is stored as well, so later calls rethrow the same error instead
                // of running the bootstrap again.
                cell = LinkageCell.keep(39, null, linkageError);
            }
            if (callSite != null) {
                // keep returns whatever cell now sits in the slot, and that may be another
                // thread's cell rather than this one.
                cell = LinkageCell.keep(39, callSite, null);
            }
        }
        // If the slot holds an error, get throws it here.
        CallSite indySite = (CallSite) cell.get();
        // The target is read on every call rather than cached, so if a mutable call site changes
        // its target, the new target is used.
        MethodHandle target = indySite.getTarget();
        try {
            // invokeExact needs the call's static type, (int, long) returning String, to match the
            // target's type exactly. A mismatch throws WrongMethodTypeException.
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, is rethrown unchanged. pass never
            // returns; the throw keyword is only there to satisfy the compiler.
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 40.
     */
    private static String decryptSite39(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(40);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(40, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(40, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 41.
     */
    private static String decryptSite40(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(41);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(41, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(41, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 42.
     */
    private static String decryptSite41(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(42);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(42, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(42, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 43.
     */
    private static String decryptSite42(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(43);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(43, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(43, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 44.
     */
    private static String decryptSite43(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(44);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(44, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(44, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 45.
     */
    private static String decryptSite44(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(45);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(45, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(45, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 46.
     */
    private static String decryptSite45(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(46);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(46, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(46, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 47.
     */
    private static String decryptSite46(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(47);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e89",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(47, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(47, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 48.
     */
    private static String decryptSite47(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(48);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e8c",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(48, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(48, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 49.
     */
    private static String decryptSite48(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(49);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e8f",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(49, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(49, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 50.
     */
    private static String decryptSite49(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(50);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(50, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(50, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 51.
     */
    private static String decryptSite50(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(51);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(51, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(51, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 52.
     */
    private static String decryptSite51(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(52);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(52, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(52, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 53.
     */
    private static String decryptSite52(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(53);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(53, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(53, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 54.
     */
    private static String decryptSite53(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(54);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(54, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(54, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 55.
     */
    private static String decryptSite54(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(55);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(55, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(55, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 56.
     */
    private static String decryptSite55(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(56);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e89",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(56, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(56, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 57.
     */
    private static String decryptSite56(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(57);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(57, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(57, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 58.
     */
    private static String decryptSite57(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(58);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(58, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(58, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 59.
     */
    private static String decryptSite58(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(59);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(59, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(59, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 60.
     */
    private static String decryptSite59(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(60);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e89",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(60, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(60, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 61.
     */
    private static String decryptSite60(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(61);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e8c",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(61, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(61, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 62.
     */
    private static String decryptSite61(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(62);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e8f",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(62, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(62, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 63.
     */
    private static String decryptSite62(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(63);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e92",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(63, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(63, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 64, the last index the array holds.
     */
    private static String decryptSite63(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(64);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e95",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(64, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(64, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    // endregion

    // Holds, per call site index, the linked call site or the error its linking raised;
    // the first value stored for an index wins.
    private static final class LinkageCell {
        /**
         * Valid indexes are 0 to 64, and the methods above use 39 to 64. An index of 65 or more
         * throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<LinkageCell> cells =
            new AtomicReferenceArray<>(65);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a cell only if the slot is still empty, then rereads the slot. Every caller
         * therefore gets the same winning cell, even when its own cell was discarded.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the stored error on every call, throwing the same error instance each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, the name and the type, then checks the result.
         * arguments[2] is the expected type, and the target's type must equal it exactly.
         */
        static Object site(MethodHandle bootstrapHandle, Object... arguments) {
            Object created = null;
            try {
                created = bootstrapHandle.invokeWithArguments(arguments);
                // A null result also fails this check, so a successful return is never null.
                if (!(created instanceof CallSite)) {
                    // These two exceptions are thrown inside the try, so they reach the caller
                    // wrapped in BootstrapMethodError.
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // BootstrapMethodError is a LinkageError, so the callers' catch blocks store it
                // like any other link failure.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Variant for a bootstrap that yields a value rather than a call site. arguments[2] must
         * be a Class, and the bootstrap's result is converted to that class through an identity
         * handle.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Otherwise
                // it is rejected before it runs.
                if (bootstrapHandle.type().parameterCount() < 2 ||
                    bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke, not invokeExact, lets the result be cast or unboxed to that class and
                // then boxed again for the Object return. A value that does not convert throws,
                // and that exception is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error. A LinkageError cause is
         * returned as it is; otherwise the default is IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            // These three exception types do not extend one another, so at most one of the checks
            // replaces the default.
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error has no cause yet, so initCause cannot fail here. The exception itself
            // becomes the cause when it has no cause of its own.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is erased, so the cast is unchecked and any throwable, checked or not, escapes without
         * wrapping. The RuntimeException return type lets callers write "throw pass(...)", but the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
