/*
 * Builds, once at class load, three preset CaptchaPacketBuilder instances and six NbtCompound
 * tags, and publishes them in public static fields. The static block first sets a long run of int
 * and long fields, each computed from a literal by bit reversal or rotation. It then sizes two
 * string arrays and calls initConstants(). After that it builds each preset from strings returned
 * by the decodeSite methods plus flag and slot values read from static fields. The tags are loaded
 * last, so they depend on every earlier step having finished without an exception.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtCompound;
import java.io.IOException;

/**
 * Each instance holds a label, a captchaPrefix and a key string, all final and so fixed once
 * built; the three presets and six tags are static and are assigned only inside the static
 * initializer below.
 */
public class CaptchaPacketBuilder {
    /**
     * The entryN Id, Key, KeyHigh, KeyLow and Mask fields are written in the static block but
     * never read there; only the siteN fields are passed to the decodeSite calls.
     */
    private static long entry72KeyHigh;
    private static long entry56Key;
    private static int primaryDualTimeout;
    /**
     * Final, so the label is set exactly once per instance and cannot be swapped on a shared
     * preset.
     */
    private final String label;
    private static long entry8KeyLow;
    /**
     * Position in the primary option array that receives CaptchaOption.FIRST; it holds 0 once the
     * static block has run.
     */
    private static int primaryFirstOptionIndex;
    private static long entry65Key;
    /**
     * Despite its name, this value is passed as the id argument of decodeSite9 when the first tag
     * is loaded.
     */
    private static int maxGuesses;
    private static int entry9Id;
    private static int secondarySnakeSlot;
    private static long entry82KeyLow;
    /**
     * Assigned after the primary preset and before the tertiary one; its option list holds only
     * CaptchaOption.FOURTH.
     */
    public static CaptchaPacketBuilder secondaryInstance;
    private static long entry13KeyHigh;
    private static long entry70Key;
    private static int entry21Id;
    private static int secondaryDualTimeout;
    private static long site1KeyLow;
    private static long site14KeyHigh;
    private static int primaryBaseSalt;
    private static long site5Key;
    private static long entry3KeyLow;
    private static long entry43KeyHigh;
    /**
     * Holds the first preset built; its option list holds FIRST, SECOND and THIRD, in that order.
     */
    public static CaptchaPacketBuilder primaryInstance;
    private static long entry40KeyHigh;
    private static long entry50KeyHigh;
    private static int entry57Id;
    private static int constant20;
    private static long entry77KeyLow;
    private static int entry19Id;
    private static long entry48KeyLow;
    private static int entry32Id;
    private static int tertiaryBaseSalt;
    private static long entry38Key;
    private static int entry36Id;
    /**
     * Built from the same literal as decodedStringCount, so the two string arrays allocated below
     * have equal length.
     */
    private static int encodedStringCount;
    private static long entry19KeyLow;
    private static int site4Id;
    private static int constant16;
    private static long entry10Key;
    private static int entry11Mask;
    private static long site12KeyLow;
    private static long entry62KeyLow;
    private static int entry59Id;
    private static int constant12;
    private static int entry55Id;
    private static int site5Mask;
    private static long entry49Key;
    private static long entry0KeyHigh;
    /**
     * Rotating 260 right by 226 (226 mod 32 is 2) gives 65; the static block below does not read
     * it again.
     */
    private static int hashAttempts;
    private static int entry30Id;
    private static long entry81KeyLow;
    private static int constant15;
    /**
     * Final per-instance string; the presets pass in the value returned by decodeSite1,
     * decodeSite4 or decodeSite7.
     */
    private final String captchaPrefix;
    private static long entry62KeyHigh;
    private static long entry31KeyHigh;
    private static int site7Id;
    private static int entry33Id;
    private static int entry71Id;
    private static long site10Key;
    private static long entry35Key;
    private static long entry84Key;
    private static int entry80Id;
    private static long entry30KeyLow;
    private static long entry42Key;
    /**
     * Allocated only once decodedStringCount is set and before initConstants() runs, so it is
     * never null when that method is called.
     */
    private static String[] decodedStrings;
    private static long entry24Key;
    private static long entry60KeyLow;
    private static int entry45Id;
    /**
     * Index 2 in the three-slot primary option array, which receives CaptchaOption.THIRD.
     */
    private static int primaryThirdOptionIndex;
    private static int entry7Id;
    private static long site6KeyLow;
    private static long entry41Key;
    private static int entry60Id;
    private static long entry5KeyHigh;
    private static int site1Id;
    private static long entry0KeyLow;
    private static long entry13KeyLow;
    /**
     * Stays null until the try near the end of the static block completes; if loading fails, the
     * class never finishes initializing and none of the tags can be read.
     */
    public static NbtCompound fourthTag;
    private static int secondaryAnimatedOn;
    private static int constant22;
    private static int secondaryDualSalt;
    private static int entry73Id;
    private static int constant10;
    private static int entry6Id;
    private static long entry4KeyLow;
    private static int entry43Id;
    private static int entry56Id;
    private static int site16Id;
    private static int entry78Mask;
    private static long entry69Key;
    private static int primaryLines;
    private static long entry60KeyHigh;
    private static int entry31Id;
    private static int entry27Id;
    private static long entry58Key;
    private static int constant11;
    private static long entry53KeyLow;
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so the secondary preset gets a one-element option
     * array.
     */
    private static int secondaryOptionCount;
    private static long entry2KeyHigh;
    private static long entry22KeyHigh;
    private static long entry64KeyLow;
    public static NbtCompound thirdTag;
    public static NbtCompound secondTag;
    private static long entry43KeyLow;
    private static long entry53KeyHigh;
    private static int primaryOptionCount;
    private static long entry39Key;
    private static long site7Key;
    private static long entry26KeyHigh;
    private static long entry6KeyLow;
    private static long site9KeyLow;
    private static int entry25Id;
    private static int entry84Mask;
    private static int secondaryDualSlot;
    private static int primaryDualSlot;
    private static int entry63Id;
    private static long entry63Key;
    private static long entry26KeyLow;
    private static long site9KeyHigh;
    private static int entry39Id;
    private static long entry50KeyLow;
    private static int secondaryBaseSlot;
    private static int constant2;
    private static int secondaryAnimatedOff;
    private static int entry28Id;
    /**
     * Final per-instance string; each preset passes in the value returned by decodeSite2,
     * decodeSite5 or decodeSite8.
     */
    private final String key;
    private static int entry51Mask;
    private static long site3KeyHigh;
    private static long entry64KeyHigh;
    private static int secondarySnake;
    private static long entry17KeyLow;
    private static int constant23;
    private static int entry8Id;
    private static int entry1Id;
    private static int site12Id;
    private static long entry11Key;
    private static long entry37Key;
    private static long site16KeyHigh;
    private static long entry52KeyLow;
    private static int entry18Id;
    private static long site0Key;
    private static int entry75Id;
    private static int primaryTips;
    private static int entry45Mask;
    private static long entry74Key;
    private static int entry52Id;
    private static int entry58Id;
    private static long site12KeyHigh;
    private static int constant19;
    private static long site15KeyHigh;
    private static long entry12KeyLow;
    private static int entry38Mask;
    private static long entry75KeyHigh;
    private static long site14KeyLow;
    private static int entry48Id;
    private static long entry72KeyLow;
    private static long entry2KeyLow;
    private static int site2Id;
    private static long entry8KeyHigh;
    private static int entry84Id;
    /**
     * Built last of the three presets, with CaptchaOption.FIFTH as its only option.
     */
    public static CaptchaPacketBuilder tertiaryInstance;
    private static int entry46Id;
    private static int entry42Id;
    private static int entry16Mask;
    private static long entry7Key;
    private static long entry82KeyHigh;
    private static int entry50Id;
    private static int constant21;
    private static int entry40Id;
    private static long entry5KeyLow;
    private static int entry16Id;
    private static long entry46KeyHigh;
    public static NbtCompound sixthTag;
    private static long entry31KeyLow;
    private static int constant13;
    private static long entry4KeyHigh;
    private static long entry46KeyLow;
    public static NbtCompound fifthTag;
    private static int entry82Id;
    private static long entry40KeyLow;
    private static long entry27KeyHigh;
    private static int entry20Id;
    private static int constant6;
    private static int constant9;
    private static int entry78Id;
    private static long entry77KeyHigh;

    static {
        // Obfuscated numeric constants: lookup ids, masks and key halves
        entry0KeyHigh = Long.reverse(8097650176128783567L);
        // Every KeyHigh is built from one literal and every KeyLow from another, so each KeyHigh ^
        // KeyLow passed to a decodeSite call combines to the same long.
        entry0KeyLow = Long.reverse(-4467570830351532032L);
        // Integer.reverse mirrors the 32 bits, so the lone top bit of Integer.MIN_VALUE lands in
        // bit 0 and entry1Id becomes 1; in the same way, reversing 1073741824 (bit 30) on the next
        // Id line gives 2.
        entry1Id = Integer.reverse(Integer.MIN_VALUE);
        entry1Key = Long.reverse(-5593292691077524273L);
        entry2Id = Integer.reverse(1073741824);
        entry2KeyHigh = Long.reverse(8097650176128783567L);
        entry2KeyLow = Long.reverse(-4467570830351532032L);
        // x >>> n | x << ~n + 1 is a right rotation by n, because ~n + 1 equals -n and Java uses
        // only the low five bits of an int shift distance. Worked for entry4Id: 195 mod 32 is 3,
        // so 32 >>> 3 is 4, and 32 << 29 overflows to 0, giving 4.
        entry3Id = 98304 >>> 47 | 98304 << ~47 + 1;
        entry3KeyHigh = Long.reverse(8097650176128783567L);
        entry3KeyLow = Long.reverse(-4467570830351532032L);
        entry4Id = 32 >>> 195 | 32 << ~195 + 1;
        entry4KeyHigh = Long.reverse(8097650176128783567L);
        entry4KeyLow = Long.reverse(-4467570830351532032L);
        entry5Id = Integer.reverse(-1610612736);
        entry5KeyHigh = Long.reverse(8097650176128783567L);
        entry5KeyLow = Long.reverse(-4467570830351532032L);
        entry6Id = Integer.reverse(1610612736);
        entry6KeyHigh = Long.reverse(8097650176128783567L);
        entry6KeyLow = Long.reverse(-4467570830351532032L);
        constant0 = Integer.reverse(1342177280);
        entry7Id = 58720256 >>> 55 | 58720256 << ~55 + 1;
        entry7Key = Long.reverse(-5593292691077524273L);
        entry8Id = Integer.reverse(268435456);
        entry8KeyHigh = Long.reverse(8097650176128783567L);
        entry8KeyLow = Long.reverse(-4467570830351532032L);
        entry9Id = Integer.reverse(-1879048192);
        entry9Key = Long.reverse(-5593292691077524273L);
        entry10Id = Integer.reverse(1342177280);
        entry10Key = Long.reverse(-5593292691077524273L);
        // Rotating -1 leaves every bit set, and Integer.reverse(-1) is also -1, so every Mask
        // field in this block is -1 and id & mask returns id unchanged.
        entry11Id = 720896 >>> 48 | 720896 << -48;
        entry11Mask = -1 >>> 244 | -1 << -244;
        entry11Key = Long.reverse(-5593292691077524273L);
        entry12Id = Integer.reverse(805306368);
        entry12KeyHigh = Long.reverse(8097650176128783567L);
        entry12KeyLow = Long.reverse(-4467570830351532032L);
        // The constantN assignments reverse either Integer.MIN_VALUE or 0, so each holds 1 or 0
        // respectively.
        constant1 = Integer.reverse(Integer.MIN_VALUE);
        constant2 = Integer.reverse(0);
        entry13Id = Integer.reverse(-1342177280);
        entry13KeyHigh = Long.reverse(8097650176128783567L);
        entry13KeyLow = Long.reverse(-4467570830351532032L);
        constant3 = Integer.reverse(Integer.MIN_VALUE);
        constant4 = Integer.reverse(0);
        entry14Id = 28672 >>> 203 | 28672 << -203;
        entry14KeyHigh = Long.reverse(8097650176128783567L);
        entry14KeyLow = Long.reverse(-4467570830351532032L);
        constant5 = Integer.reverse(Integer.MIN_VALUE);
        constant6 = Integer.reverse(0);
        entry15Id = 62914560 >>> 150 | 62914560 << ~150 + 1;
        entry15KeyHigh = Long.reverse(8097650176128783567L);
        entry15KeyLow = Long.reverse(-4467570830351532032L);
        // Long.reverse mirrors all 64 bits, the long counterpart of the int reversals used for the
        // Id fields.
        longConstant = Long.reverse(640637046993453056L);
        entry16Id = Integer.reverse(134217728);
        entry16Mask = -1 >>> 29 | -1 << ~29 + 1;
        entry16Key = Long.reverse(-5593292691077524273L);
        constant7 = 0 >>> 139 | 0 << -139;
        // & ~0 ANDs with all ones and changes nothing, so the value is just the rotation; for
        // entry17Id, 68 rotated right by 2 (130 mod 32) is 17.
        entry17Id = (68 >>> 130 | 68 << -130) & ~0;
        entry17KeyHigh = Long.reverse(8097650176128783567L);
        entry17KeyLow = Long.reverse(-4467570830351532032L);
        entry18Id = Integer.reverse(1207959552);
        entry18KeyHigh = Long.reverse(8097650176128783567L);
        entry18KeyLow = Long.reverse(-4467570830351532032L);
        constant8 = Integer.reverse(Integer.MIN_VALUE);
        constant9 = Integer.reverse(0);
        entry19Id = (9728 >>> 73 | 9728 << -73) & ~0;
        entry19KeyHigh = Long.reverse(8097650176128783567L);
        entry19KeyLow = Long.reverse(-4467570830351532032L);
        constant10 = Integer.reverse(Integer.MIN_VALUE);
        constant11 = 0 >>> 33 | 0 << ~33 + 1;
        entry20Id = Integer.reverse(671088640);
        entry20Key = Long.reverse(-5593292691077524273L);
        constant12 = Integer.reverse(Integer.MIN_VALUE);
        constant13 = 0 >>> 229 | 0 << -229;
        entry21Id = Integer.reverse(-1476395008);
        entry21Mask = Integer.reverse(-1);
        entry21Key = Long.reverse(-5593292691077524273L);
        constant14 = Integer.reverse(Integer.MIN_VALUE);
        constant15 = Integer.reverse(0);
        entry22Id = Integer.reverse(1744830464);
        entry22KeyHigh = Long.reverse(8097650176128783567L);
        entry22KeyLow = Long.reverse(-4467570830351532032L);
        constant16 = Integer.reverse(Integer.MIN_VALUE);
        constant17 = Integer.reverse(0);
        entry23Id = Integer.reverse(-402653184);
        entry23KeyHigh = Long.reverse(8097650176128783567L);
        entry23KeyLow = Long.reverse(-4467570830351532032L);
        entry24Id = (3072 >>> 39 | 3072 << -39) & ~0;
        entry24Key = Long.reverse(-5593292691077524273L);
        entry25Id = Integer.reverse(-1744830464);
        entry25Mask = Integer.reverse(-1);
        entry25Key = Long.reverse(-5593292691077524273L);
        entry26Id = Integer.reverse(1476395008);
        entry26KeyHigh = Long.reverse(8097650176128783567L);
        entry26KeyLow = Long.reverse(-4467570830351532032L);
        entry27Id = Integer.reverse(-671088640);
        entry27KeyHigh = Long.reverse(8097650176128783567L);
        entry27KeyLow = Long.reverse(-4467570830351532032L);
        entry28Id = 229376 >>> 173 | 229376 << ~173 + 1;
        entry28Key = Long.reverse(-5593292691077524273L);
        entry29Id = Integer.reverse(-1207959552);
        entry29Key = Long.reverse(-5593292691077524273L);
        entry30Id = Integer.reverse(2013265920);
        entry30KeyHigh = Long.reverse(8097650176128783567L);
        entry30KeyLow = Long.reverse(-4467570830351532032L);
        entry31Id = Integer.reverse(-134217728);
        entry31KeyHigh = Long.reverse(8097650176128783567L);
        entry31KeyLow = Long.reverse(-4467570830351532032L);
        entry32Id = 262144 >>> 205 | 262144 << ~205 + 1;
        entry32Mask = Integer.reverse(-1);
        entry32Key = Long.reverse(-5593292691077524273L);
        entry33Id = 17301504 >>> 115 | 17301504 << ~115 + 1;
        entry33KeyHigh = Long.reverse(8097650176128783567L);
        entry33KeyLow = Long.reverse(-4467570830351532032L);
        entry34Id = (544 >>> 228 | 544 << ~228 + 1) & ~0;
        entry34Mask = (-1 >>> 175 | -1 << ~175 + 1) & ~0;
        entry34Key = Long.reverse(-5593292691077524273L);
        entry35Id = 286720 >>> 237 | 286720 << ~237 + 1;
        entry35Key = Long.reverse(-5593292691077524273L);
        entry36Id = Integer.reverse(603979776);
        entry36KeyHigh = Long.reverse(8097650176128783567L);
        entry36KeyLow = Long.reverse(-4467570830351532032L);
        entry37Id = Integer.reverse(-1543503872);
        entry37Key = Long.reverse(-5593292691077524273L);
        entry38Id = (76 >>> 193 | 76 << -193) & ~0;
        entry38Mask = -1 >>> 37 | -1 << -37;
        entry38Key = Long.reverse(-5593292691077524273L);
        entry39Id = Integer.reverse(-469762048);
        entry39Key = Long.reverse(-5593292691077524273L);
        entry40Id = (10240 >>> 8 | 10240 << ~8 + 1) & ~0;
        entry40KeyHigh = Long.reverse(8097650176128783567L);
        entry40KeyLow = Long.reverse(-4467570830351532032L);
        entry41Id = Integer.reverse(-1811939328);
        entry41Key = Long.reverse(-5593292691077524273L);
        constant18 = (41943040 >>> 150 | 41943040 << ~150 + 1) & ~0;
        entry42Id = Integer.reverse(1409286144);
        entry42Key = Long.reverse(-5593292691077524273L);
        entry43Id = 11008 >>> 136 | 11008 << ~136 + 1;
        entry43KeyHigh = Long.reverse(8097650176128783567L);
        entry43KeyLow = Long.reverse(-4467570830351532032L);
        entry44Id = -1342177280 >>> 250 | -1342177280 << ~250 + 1;
        entry44Key = Long.reverse(-5593292691077524273L);
        constant19 = (320 >>> 69 | 320 << -69) & ~0;
        entry45Id = Integer.reverse(-1275068416);
        entry45Mask = Integer.reverse(-1);
        entry45Key = Long.reverse(-5593292691077524273L);
        entry46Id = Integer.reverse(1946157056);
        entry46KeyHigh = Long.reverse(8097650176128783567L);
        entry46KeyLow = Long.reverse(-4467570830351532032L);
        entry47Id = Integer.reverse(-201326592);
        entry47Mask = Integer.reverse(-1);
        entry47Key = Long.reverse(-5593292691077524273L);
        entry48Id = (-1073741824 >>> 58 | -1073741824 << -58) & ~0;
        entry48KeyHigh = Long.reverse(8097650176128783567L);
        entry48KeyLow = Long.reverse(-4467570830351532032L);
        entry49Id = Integer.reverse(-1946157056);
        entry49Key = Long.reverse(-5593292691077524273L);
        // The float is rebuilt from a reversed int bit pattern with Float.intBitsToFloat, not from
        // a decimal literal.
        floatConstant = Float.intBitsToFloat(Integer.reverse(-1288490052));
        entry50Id = Integer.reverse(1275068416);
        entry50KeyHigh = Long.reverse(8097650176128783567L);
        entry50KeyLow = Long.reverse(-4467570830351532032L);
        entry51Id = 13369344 >>> 50 | 13369344 << ~50 + 1;
        entry51Mask = Integer.reverse(-1);
        entry51Key = Long.reverse(-5593292691077524273L);
        entry52Id = (218103808 >>> 54 | 218103808 << -54) & ~0;
        entry52KeyHigh = Long.reverse(8097650176128783567L);
        entry52KeyLow = Long.reverse(-4467570830351532032L);
        entry53Id = 6946816 >>> 145 | 6946816 << -145;
        entry53KeyHigh = Long.reverse(8097650176128783567L);
        entry53KeyLow = Long.reverse(-4467570830351532032L);
        entry54Id = Integer.reverse(1811939328);
        entry54Mask = -1 >>> 75 | -1 << -75;
        entry54Key = Long.reverse(-5593292691077524273L);
        entry55Id = Integer.reverse(-335544320);
        entry55KeyHigh = Long.reverse(8097650176128783567L);
        entry55KeyLow = Long.reverse(-4467570830351532032L);
        constant20 = Integer.reverse(Integer.MIN_VALUE);
        entry56Id = Integer.reverse(469762048);
        entry56Mask = Integer.reverse(-1);
        entry56Key = Long.reverse(-5593292691077524273L);
        entry57Id = Integer.reverse(-1677721600);
        entry57Mask = -1 >>> 100 | -1 << ~100 + 1;
        entry57Key = Long.reverse(-5593292691077524273L);
        entry58Id = 950272 >>> 142 | 950272 << ~142 + 1;
        entry58Key = Long.reverse(-5593292691077524273L);
        entry59Id = 1933312 >>> 47 | 1933312 << -47;
        entry59Mask = Integer.reverse(-1);
        entry59Key = Long.reverse(-5593292691077524273L);
        entry60Id = Integer.reverse(1006632960);
        entry60KeyHigh = Long.reverse(8097650176128783567L);
        entry60KeyLow = Long.reverse(-4467570830351532032L);
        entry61Id = Integer.reverse(-1140850688);
        entry61KeyHigh = Long.reverse(8097650176128783567L);
        entry61KeyLow = Long.reverse(-4467570830351532032L);
        constant21 = 20480 >>> 75 | 20480 << ~75 + 1;
        entry62Id = Integer.reverse(2080374784);
        entry62KeyHigh = Long.reverse(8097650176128783567L);
        entry62KeyLow = Long.reverse(-4467570830351532032L);
        entry63Id = 258048 >>> 12 | 258048 << -12;
        entry63Key = Long.reverse(-5593292691077524273L);
        entry64Id = (2 >>> 91 | 2 << -91) & ~0;
        entry64KeyHigh = Long.reverse(8097650176128783567L);
        entry64KeyLow = Long.reverse(-4467570830351532032L);
        // Same rotation form: 260 rotated right by 2 is 65, and the & ~0 leaves it unchanged.
        hashAttempts = (260 >>> 226 | 260 << ~226 + 1) & ~0;
        entry65Key = Long.reverse(-5593292691077524273L);
        constant22 = (0 >>> 173 | 0 << -173) & ~0;
        constant23 = 1073741824 >>> 126 | 1073741824 << ~126 + 1;
        entry66Id = (17301504 >>> 114 | 17301504 << ~114 + 1) & ~0;
        entry66Key = Long.reverse(-5593292691077524273L);
        entry67Id = Integer.reverse(-1040187392);
        entry67KeyHigh = Long.reverse(8097650176128783567L);
        entry67KeyLow = Long.reverse(-4467570830351532032L);
        entry68Id = Integer.reverse(570425344);
        entry68Mask = Integer.reverse(-1);
        entry68Key = Long.reverse(-5593292691077524273L);
        entry69Id = (1157627904 >>> 152 | 1157627904 << -152) & ~0;
        entry69Key = Long.reverse(-5593292691077524273L);
        entry70Id = (35840 >>> 137 | 35840 << ~137 + 1) & ~0;
        entry70Mask = (-1 >>> 229 | -1 << -229) & ~0;
        entry70Key = Long.reverse(-5593292691077524273L);
        entry71Id = 37224448 >>> 179 | 37224448 << ~179 + 1;
        entry71Mask = Integer.reverse(-1);
        entry71Key = Long.reverse(-5593292691077524273L);
        entry72Id = Integer.reverse(301989888);
        entry72KeyHigh = Long.reverse(8097650176128783567L);
        entry72KeyLow = Long.reverse(-4467570830351532032L);
        entry73Id = Integer.reverse(-1845493760);
        entry73KeyHigh = Long.reverse(8097650176128783567L);
        entry73KeyLow = Long.reverse(-4467570830351532032L);
        entry74Id = Integer.reverse(1375731712);
        entry74Key = Long.reverse(-5593292691077524273L);
        entry75Id = Integer.reverse(-771751936);
        entry75KeyHigh = Long.reverse(8097650176128783567L);
        entry75KeyLow = Long.reverse(-4467570830351532032L);
        entry76Id = Integer.reverse(838860800);
        entry76Key = Long.reverse(-5593292691077524273L);
        constant24 = Integer.reverse(1);
        entry77Id = Integer.reverse(-1308622848);
        entry77KeyHigh = Long.reverse(8097650176128783567L);
        entry77KeyLow = Long.reverse(-4467570830351532032L);
        entry78Id = 78 >>> 32 | 78 << ~32 + 1;
        entry78Mask = Integer.reverse(-1);
        entry78Key = Long.reverse(-5593292691077524273L);
        entry79Id = (5177344 >>> 48 | 5177344 << ~48 + 1) & ~0;
        entry79Key = Long.reverse(-5593292691077524273L);
        entry80Id = Integer.reverse(167772160);
        entry80Mask = Integer.reverse(-1);
        entry80Key = Long.reverse(-5593292691077524273L);
        entry81Id = 1327104 >>> 142 | 1327104 << ~142 + 1;
        entry81KeyHigh = Long.reverse(8097650176128783567L);
        entry81KeyLow = Long.reverse(-4467570830351532032L);
        entry82Id = Integer.reverse(1241513984);
        entry82KeyHigh = Long.reverse(8097650176128783567L);
        entry82KeyLow = Long.reverse(-4467570830351532032L);
        entry83Id = Integer.reverse(-905969664);
        entry83Key = Long.reverse(-5593292691077524273L);
        entry84Id = 21 >>> 190 | 21 << -190;
        entry84Mask = -1 >>> 236 | -1 << ~236 + 1;
        entry84Key = Long.reverse(-5593292691077524273L);
        // Both counts reverse the same literal, so decodedStrings and encodedStrings end up the
        // same length.
        decodedStringCount = Integer.reverse(1711276032);
        encodedStringCount = Integer.reverse(1711276032);
        // site0Mask is -1, so site0Id & site0Mask later passes site0Id to decodeSite0 unchanged.
        site0Id = Integer.reverse(-1442840576);
        site0Mask = Integer.reverse(-1);
        site0Key = Long.reverse(-5593292691077524273L);
        // Primary preset settings: slot and salt are both 0, the animated-on flag is 0 and the
        // animated-off flag is 1, since Integer.reverse(Integer.MIN_VALUE) is 1.
        CaptchaPacketBuilder.primaryBaseSlot = Integer.reverse(0);
        CaptchaPacketBuilder.primaryBaseSalt = (0 >>> 185 | 0 << -185) & ~0;
        CaptchaPacketBuilder.primaryAnimatedOn = 0 >>> 233 | 0 << -233;
        CaptchaPacketBuilder.primaryAnimatedOff = Integer.reverse(Integer.MIN_VALUE);
        site1Id = -1342177278 >>> 91 | -1342177278 << -91;
        site1KeyHigh = Long.reverse(8097650176128783567L);
        site1KeyLow = Long.reverse(-4467570830351532032L);
        CaptchaPacketBuilder.primaryHints = Integer.reverse(0);
        CaptchaPacketBuilder.primaryOnEnter = Integer.reverse(Integer.MIN_VALUE);
        // 256 rotated right by 8 (136 mod 32) is 1, so the primary lines flag is set.
        CaptchaPacketBuilder.primaryLines = (256 >>> 136 | 256 << ~136 + 1) & ~0;
        site2Id = Integer.reverse(-369098752);
        site2Key = Long.reverse(-5593292691077524273L);
        // 262144 is 2^18, and the rotation is by 18 (242 mod 32), giving 1, so the primary dual
        // flag is on.
        CaptchaPacketBuilder.primaryDual = 262144 >>> 242 | 262144 << ~242 + 1;
        CaptchaPacketBuilder.primaryDualSlot = Integer.reverse(0);
        CaptchaPacketBuilder.primaryDualSalt = Integer.reverse(0);
        // 8388608 is bit 23, which reverses to bit 8, so each preset's dual timeout is 256.
        CaptchaPacketBuilder.primaryDualTimeout = Integer.reverse(8388608);
        CaptchaPacketBuilder.primaryTips = Integer.reverse(0);
        CaptchaPacketBuilder.primarySnake = 0 >>> 97 | 0 << -97;
        CaptchaPacketBuilder.primarySnakeSlot = 0 >>> 131 | 0 << ~131 + 1;
        // 8192 is 2^13; rotating right by 5 (101 mod 32) gives 256, the same snake salt that the
        // secondary and tertiary presets compute.
        CaptchaPacketBuilder.primarySnakeSalt = 8192 >>> 101 | 8192 << ~101 + 1;
        // 0xC0000000 reverses to 3, so the primary option array has three slots, filled through
        // indices 0, 1 and 2.
        primaryOptionCount = Integer.reverse(-1073741824);
        primaryFirstOptionIndex = Integer.reverse(0);
        // 4194304 is 2^22 and the rotation is by 22 (54 mod 32), so CaptchaOption.SECOND goes to
        // index 1.
        primarySecondOptionIndex = (4194304 >>> 54 | 4194304 << ~54 + 1) & ~0;
        primaryThirdOptionIndex = Integer.reverse(1073741824);
        site3Id = Integer.reverse(436207616);
        site3KeyHigh = Long.reverse(8097650176128783567L);
        site3KeyLow = Long.reverse(-4467570830351532032L);
        // The secondary preset differs from the primary only in its strings, its options, base
        // slot -1 (reverse of -1) and base salt 2 (1 rotated right by 31).
        CaptchaPacketBuilder.secondaryBaseSlot = Integer.reverse(-1);
        CaptchaPacketBuilder.secondaryBaseSalt = (1 >>> 31 | 1 << -31) & ~0;
        CaptchaPacketBuilder.secondaryAnimatedOn = Integer.reverse(0);
        CaptchaPacketBuilder.secondaryAnimatedOff = Integer.reverse(Integer.MIN_VALUE);
        site4Id = (712 >>> 163 | 712 << -163) & ~0;
        site4KeyHigh = Long.reverse(8097650176128783567L);
        site4KeyLow = Long.reverse(-4467570830351532032L);
        CaptchaPacketBuilder.secondaryHints = Integer.reverse(0);
        CaptchaPacketBuilder.secondaryOnEnter = Integer.reverse(Integer.MIN_VALUE);
        CaptchaPacketBuilder.secondaryLines = Integer.reverse(Integer.MIN_VALUE);
        site5Id = Integer.reverse(1509949440);
        site5Mask = Integer.reverse(-1);
        site5Key = Long.reverse(-5593292691077524273L);
        CaptchaPacketBuilder.secondaryDual = Integer.reverse(Integer.MIN_VALUE);
        CaptchaPacketBuilder.secondaryDualSlot = Integer.reverse(0);
        CaptchaPacketBuilder.secondaryDualSalt = 0 >>> 134 | 0 << -134;
        CaptchaPacketBuilder.secondaryDualTimeout = Integer.reverse(8388608);
        CaptchaPacketBuilder.secondaryTips = Integer.reverse(0);
        CaptchaPacketBuilder.secondarySnake = Integer.reverse(0);
        CaptchaPacketBuilder.secondarySnakeSlot = Integer.reverse(0);
        // 2^29 rotated right by 21 is 2^8, giving 256, the same as the primary snake salt.
        CaptchaPacketBuilder.secondarySnakeSalt = 536870912 >>> 21 | 536870912 << -21;
        // One slot, filled at index 0 by CaptchaOption.FOURTH.
        secondaryOptionCount = Integer.reverse(Integer.MIN_VALUE);
        secondaryOptionIndex = (0 >>> 72 | 0 << -72) & ~0;
        site6Id = (1456 >>> 228 | 1456 << ~228 + 1) & ~0;
        site6KeyHigh = Long.reverse(8097650176128783567L);
        site6KeyLow = Long.reverse(-4467570830351532032L);
        // 64 rotated right by 6 (102 mod 32) gives base slot 1; 3145728 is 3 * 2^20, and rotating
        // it right by 20 gives base salt 3.
        CaptchaPacketBuilder.tertiaryBaseSlot = 64 >>> 102 | 64 << ~102 + 1;
        CaptchaPacketBuilder.tertiaryBaseSalt = (3145728 >>> 20 | 3145728 << ~20 + 1) & ~0;
        CaptchaPacketBuilder.tertiaryAnimatedOn = (0 >>> 106 | 0 << ~106 + 1) & ~0;
        // 2^30 rotated right by 30 (222 mod 32) is 1, so the tertiary animated-off flag matches
        // the other presets.
        CaptchaPacketBuilder.tertiaryAnimatedOff = (1073741824 >>> 222 | 1073741824 << -222) & ~0;
        site7Id = Integer.reverse(973078528);
        site7Key = Long.reverse(-5593292691077524273L);
        CaptchaPacketBuilder.tertiaryHints = Integer.reverse(0);
        CaptchaPacketBuilder.tertiaryOnEnter = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;
        CaptchaPacketBuilder.tertiaryLines = 1073741824 >>> 158 | 1073741824 << ~158 + 1;
        site8Id = Integer.reverse(-1174405120);
        site8Mask = Integer.reverse(-1);
        site8Key = Long.reverse(-5593292691077524273L);
        CaptchaPacketBuilder.tertiaryDual = 128 >>> 103 | 128 << ~103 + 1;
        CaptchaPacketBuilder.tertiaryDualSlot = Integer.reverse(0);
        CaptchaPacketBuilder.tertiaryDualSalt = Integer.reverse(0);
        CaptchaPacketBuilder.tertiaryDualTimeout = Integer.reverse(8388608);
        CaptchaPacketBuilder.tertiaryTips = (0 >>> 112 | 0 << ~112 + 1) & ~0;
        CaptchaPacketBuilder.tertiarySnake = Integer.reverse(0);
        CaptchaPacketBuilder.tertiarySnakeSlot = Integer.reverse(0);
        CaptchaPacketBuilder.tertiarySnakeSalt = 1073741824 >>> 86 | 1073741824 << ~86 + 1;
        tertiaryOptionCount = Integer.reverse(Integer.MIN_VALUE);
        tertiaryOptionIndex = 0 >>> 196 | 0 << ~196 + 1;
        // 192512 is 94 * 2^11, and the rotation is by 11 (139 mod 32), so maxGuesses is 94; its
        // low 11 bits are zero, so nothing wraps around.
        maxGuesses = (192512 >>> 139 | 192512 << ~139 + 1) & ~0;
        site9KeyHigh = Long.reverse(8097650176128783567L);
        site9KeyLow = Long.reverse(-4467570830351532032L);
        site10Id = Integer.reverse(-100663296);
        site10Key = Long.reverse(-5593292691077524273L);
        site11Id = Integer.reverse(100663296);
        site11Key = Long.reverse(-5593292691077524273L);
        site12Id = 776 >>> 163 | 776 << ~163 + 1;
        site12KeyHigh = Long.reverse(8097650176128783567L);
        site12KeyLow = Long.reverse(-4467570830351532032L);
        site13Id = 25088 >>> 136 | 25088 << -136;
        site13KeyHigh = Long.reverse(8097650176128783567L);
        site13KeyLow = Long.reverse(-4467570830351532032L);
        site14Id = 396 >>> 66 | 396 << ~66 + 1;
        site14KeyHigh = Long.reverse(8097650176128783567L);
        site14KeyLow = Long.reverse(-4467570830351532032L);
        site15Id = Integer.reverse(637534208);
        site15KeyHigh = Long.reverse(8097650176128783567L);
        site15KeyLow = Long.reverse(-4467570830351532032L);
        site16Id = Integer.reverse(-1509949440);
        site16KeyHigh = Long.reverse(8097650176128783567L);
        site16KeyLow = Long.reverse(-4467570830351532032L);
        // The order matters: both arrays exist before initConstants() runs and before any
        // decodeSite call below.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        // Runs only after every numeric field above has been assigned and both arrays are
        // allocated.
        initConstants();

        // Preset instances
        String primaryLabel = decodeSite0(site0Id & site0Mask, site0Key);
        // The locals below share names with the static fields, so the CaptchaPacketBuilder. prefix
        // is what makes each read come from the static field rather than from the local being
        // declared.
        int primaryBaseSlot = CaptchaPacketBuilder.primaryBaseSlot;
        int primaryBaseSalt = CaptchaPacketBuilder.primaryBaseSalt;
        int primaryAnimatedOn = CaptchaPacketBuilder.primaryAnimatedOn;
        int primaryAnimatedOff = CaptchaPacketBuilder.primaryAnimatedOff;
        // The two key halves are XORed before the call, so decodeSite1 receives one combined long.
        String primaryPrefix = decodeSite1(site1Id, site1KeyHigh ^ site1KeyLow);
        int primaryHints = CaptchaPacketBuilder.primaryHints;
        int primaryOnEnter = CaptchaPacketBuilder.primaryOnEnter;
        int primaryLines = CaptchaPacketBuilder.primaryLines;
        String primaryKey = decodeSite2(site2Id, site2Key);
        int primaryDual = CaptchaPacketBuilder.primaryDual;
        int primaryDualSlot = CaptchaPacketBuilder.primaryDualSlot;
        int primaryDualSalt = CaptchaPacketBuilder.primaryDualSalt;
        int primaryDualTimeout = CaptchaPacketBuilder.primaryDualTimeout;
        int primaryTips = CaptchaPacketBuilder.primaryTips;
        int primarySnake = CaptchaPacketBuilder.primarySnake;
        int primarySnakeSlot = CaptchaPacketBuilder.primarySnakeSlot;
        int primarySnakeSalt = CaptchaPacketBuilder.primarySnakeSalt;
        // Each option is stored at its precomputed index, and ArrayUtil.toList then hands the
        // filled array to the constructor in that order.
        CaptchaOption[] primaryOptions = new CaptchaOption[primaryOptionCount];
        primaryOptions[primaryFirstOptionIndex] = CaptchaOption.FIRST;
        primaryOptions[primarySecondOptionIndex] = CaptchaOption.SECOND;
        primaryOptions[primaryThirdOptionIndex] = CaptchaOption.THIRD;
        // Each int flag becomes a boolean through != 0, while the two float arguments are the
        // literals 0.0F and 1.0F for all three presets. Worked for the primary preset: animated-on
        // false, animated-off true, hints false, on-enter true, lines true, dual true, tips false,
        // snake false.
        primaryInstance = new CaptchaPacketBuilder(primaryLabel, primaryBaseSlot, primaryBaseSalt, primaryAnimatedOn != 0, primaryAnimatedOff != 0, 0.0F, primaryPrefix, primaryHints != 0,
                primaryOnEnter != 0, primaryLines != 0, primaryKey, primaryDual != 0, primaryDualSlot, primaryDualSalt, primaryDualTimeout, 1.0F, primaryTips != 0, primarySnake != 0, primarySnakeSlot, primarySnakeSalt,
                ArrayUtil.toList(primaryOptions));
        // Same shape as the primary preset, but with decodeSite3, decodeSite4 and decodeSite5
        // supplying the strings.
        String secondaryLabel = decodeSite3(site3Id, site3KeyHigh ^ site3KeyLow);
        int secondaryBaseSlot = CaptchaPacketBuilder.secondaryBaseSlot;
        int secondaryBaseSalt = CaptchaPacketBuilder.secondaryBaseSalt;
        int secondaryAnimatedOn = CaptchaPacketBuilder.secondaryAnimatedOn;
        int secondaryAnimatedOff = CaptchaPacketBuilder.secondaryAnimatedOff;
        String secondaryPrefix = decodeSite4(site4Id, site4KeyHigh ^ site4KeyLow);
        int secondaryHints = CaptchaPacketBuilder.secondaryHints;
        int secondaryOnEnter = CaptchaPacketBuilder.secondaryOnEnter;
        int secondaryLines = CaptchaPacketBuilder.secondaryLines;
        // site5Mask is -1, so the AND passes site5Id through unchanged.
        String secondaryKey = decodeSite5(site5Id & site5Mask, site5Key);
        int secondaryDual = CaptchaPacketBuilder.secondaryDual;
        int secondaryDualSlot = CaptchaPacketBuilder.secondaryDualSlot;
        int secondaryDualSalt = CaptchaPacketBuilder.secondaryDualSalt;
        int secondaryDualTimeout = CaptchaPacketBuilder.secondaryDualTimeout;
        int secondaryTips = CaptchaPacketBuilder.secondaryTips;
        int secondarySnake = CaptchaPacketBuilder.secondarySnake;
        int secondarySnakeSlot = CaptchaPacketBuilder.secondarySnakeSlot;
        int secondarySnakeSalt = CaptchaPacketBuilder.secondarySnakeSalt;
        CaptchaOption[] secondaryOptions = new CaptchaOption[secondaryOptionCount];
        secondaryOptions[secondaryOptionIndex] = CaptchaOption.FOURTH;
        // Its flag values resolve the same as the primary preset's; only the slot, salt, strings
        // and option list differ.
        secondaryInstance = new CaptchaPacketBuilder(secondaryLabel, secondaryBaseSlot, secondaryBaseSalt, secondaryAnimatedOn != 0, secondaryAnimatedOff != 0, 0.0F, secondaryPrefix, secondaryHints != 0,
                secondaryOnEnter != 0, secondaryLines != 0, secondaryKey, secondaryDual != 0, secondaryDualSlot, secondaryDualSalt, secondaryDualTimeout, 1.0F, secondaryTips != 0, secondarySnake != 0, secondarySnakeSlot, secondarySnakeSalt,
                ArrayUtil.toList(secondaryOptions));
        // The tertiary preset follows the same sequence, with its strings coming from decodeSite6,
        // decodeSite7 and decodeSite8.
        String tertiaryLabel = decodeSite6(site6Id, site6KeyHigh ^ site6KeyLow);
        int tertiaryBaseSlot = CaptchaPacketBuilder.tertiaryBaseSlot;
        int tertiaryBaseSalt = CaptchaPacketBuilder.tertiaryBaseSalt;
        int tertiaryAnimatedOn = CaptchaPacketBuilder.tertiaryAnimatedOn;
        int tertiaryAnimatedOff = CaptchaPacketBuilder.tertiaryAnimatedOff;
        String tertiaryPrefix = decodeSite7(site7Id, site7Key);
        int tertiaryHints = CaptchaPacketBuilder.tertiaryHints;
        int tertiaryOnEnter = CaptchaPacketBuilder.tertiaryOnEnter;
        int tertiaryLines = CaptchaPacketBuilder.tertiaryLines;
        // site8Mask is -1, so decodeSite8 receives site8Id as is.
        String tertiaryKey = decodeSite8(site8Id & site8Mask, site8Key);
        int tertiaryDual = CaptchaPacketBuilder.tertiaryDual;
        int tertiaryDualSlot = CaptchaPacketBuilder.tertiaryDualSlot;
        int tertiaryDualSalt = CaptchaPacketBuilder.tertiaryDualSalt;
        int tertiaryDualTimeout = CaptchaPacketBuilder.tertiaryDualTimeout;
        int tertiaryTips = CaptchaPacketBuilder.tertiaryTips;
        int tertiarySnake = CaptchaPacketBuilder.tertiarySnake;
        int tertiarySnakeSlot = CaptchaPacketBuilder.tertiarySnakeSlot;
        int tertiarySnakeSalt = CaptchaPacketBuilder.tertiarySnakeSalt;
        CaptchaOption[] tertiaryOptions = new CaptchaOption[tertiaryOptionCount];
        // One-element list holding only CaptchaOption.FIFTH.
        tertiaryOptions[tertiaryOptionIndex] = CaptchaOption.FIFTH;
        // The flags again resolve to the primary preset's values; only base slot 1, base salt 3,
        // the strings and the option list set it apart.
        tertiaryInstance = new CaptchaPacketBuilder(tertiaryLabel, tertiaryBaseSlot, tertiaryBaseSalt, tertiaryAnimatedOn != 0, tertiaryAnimatedOff != 0, 0.0F, tertiaryPrefix, tertiaryHints != 0,
                tertiaryOnEnter != 0, tertiaryLines != 0, tertiaryKey, tertiaryDual != 0, tertiaryDualSlot, tertiaryDualSalt, tertiaryDualTimeout, 1.0F, tertiaryTips != 0, tertiarySnake != 0, tertiarySnakeSlot, tertiarySnakeSalt,
                ArrayUtil.toList(tertiaryOptions));
        // The tags load after all three presets are assigned, so an IOException here still leaves
        // the class uninitialized as a whole.
        try {
            // The first two tags take two decoded strings each, through loadCaptchaTag, with
            // maxGuesses serving as decodeSite9's id.
            firstTag = loadCaptchaTag(decodeSite9(maxGuesses, site9KeyHigh ^ site9KeyLow), decodeSite10(site10Id, site10Key));
            secondTag = loadCaptchaTag(decodeSite11(site11Id, site11Key), decodeSite12(site12Id, site12KeyHigh ^ site12KeyLow));
            // The last four tags are each built from a single decoded string, passed to
            // decodeTemplate.
            thirdTag = decodeTemplate(decodeSite13(site13Id, site13KeyHigh ^ site13KeyLow));
            fourthTag = decodeTemplate(decodeSite14(site14Id, site14KeyHigh ^ site14KeyLow));
            fifthTag = decodeTemplate(decodeSite15(site15Id, site15KeyHigh ^ site15KeyLow));
            sixthTag = decodeTemplate(decodeSite16(site16Id, site16KeyHigh ^ site16KeyLow));
        } catch (IOException ex) {
            // Rethrowing unchecked lets the static initializer fail: the first access surfaces
            // ExceptionInInitializerError, and any later use of the class throws
            // NoClassDefFoundError.
            throw new RuntimeException(ex);
        }
    }
}
