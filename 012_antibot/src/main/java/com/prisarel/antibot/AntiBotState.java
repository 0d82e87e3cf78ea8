/*
 * Declares the data of an AntiBotState without any behaviour of its own: each instance carries
 * fixed values for text, a List of CaptchaChallenge entries, integer sizes and counts, float
 * values and boolean options. Class-wide slots sit beside them: three public AntiBotState
 * references, six public CompoundTag references, two String arrays, and a large set of private
 * static int and long fields. The static fields are shared by every instance and live as long as
 * the class stays loaded. Only three statics get a value in their declaration, and Java evaluates
 * those when the class is first initialized, in the order they appear. Every other static starts
 * as zero or null until some other code assigns it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CompoundTag;
import java.util.List;

/**
 * The class is public and not final, so other packages can both use and subclass it. Its static
 * public fields are not final either, so any code holding the class can replace them at any time.
 */
public class AntiBotState {
    /**
     * Static int and long fields without an initializer start at 0 when the class is initialized.
     * Because they are static, a write through one path is seen by every reader of the class, with
     * no per-instance copy.
     */
    private static int valueInt1;
    private static long valueLong1;
    private static long valueLong2;
    private static long valueLong3;
    private static int valueInt2;
    /**
     * Starts as null and stays null until assigned. As a public mutable static, it can be swapped
     * while other code still holds the previous object, so readers should fetch it when they need
     * it rather than cache it.
     */
    public static AntiBotState defaultState;
    private static int valueInt3;
    private static int valueInt4;
    private static long valueLong4;
    private static int valueInt5;
    private static int valueInt6;
    /**
     * Final instance fields must each be assigned exactly once during construction and cannot
     * change afterwards. Two objects can therefore differ in these values while sharing every
     * static slot below.
     */
    private final int rotation;
    private static int valueInt7;
    private static long valueLong5;
    /**
     * Unlike spacing and hashValue, this float is static, so a single value applies to all
     * instances at once.
     */
    private static float thickness;
    private static long valueLong6;
    private static int valueInt8;
    private static int valueInt9;
    private static long valueLong7;
    private static long valueLong8;
    private static int valueInt10;
    private static int valueInt11;
    private static int valueInt12;
    private static int valueInt13;
    private static int valueInt14;
    private static long valueLong9;
    private static long valueLong10;
    private static long valueLong11;
    /**
     * A second public AntiBotState slot with the same null-until-set and replaceable behaviour as
     * defaultState. Nothing in the declaration ties it to defaultState, so both may refer to the
     * same object or to different ones.
     */
    public static AntiBotState alternateState;
    /**
     * A float kept per instance, fixed at construction. Float equality on such a value is exact
     * bit-level comparison after arithmetic, so small rounding differences make two otherwise
     * equal values compare unequal.
     */
    private final float hashValue;
    private static long valueLong12;
    private static long valueLong13;
    private static int valueInt15;
    private static int valueInt16;
    private static long valueLong14;
    private static long valueLong15;
    private static long valueLong16;
    private static long valueLong17;
    private static long valueLong18;
    private static int valueInt17;
    private static int valueInt18;
    private static int valueInt19;
    private static int valueInt20;
    private static long valueLong19;
    private static long valueLong20;
    private static int valueInt21;
    private static long valueLong21;
    private static int valueInt22;
    private static long valueLong22;
    private static int valueInt23;
    private static long valueLong23;
    /**
     * A per-instance String that is fixed once set. The final modifier does not stop the
     * constructor from storing null here.
     */
    private final String label;
    private static int valueInt24;
    private static long valueLong24;
    private static int valueInt25;
    private static long valueLong25;
    private static int valueInt26;
    private static int valueInt27;
    private static int valueInt28;
    private static long valueLong26;
    private final int rows;
    private static int valueInt29;
    private static int valueInt30;
    private static long valueLong27;
    private static int valueInt31;
    private static int valueInt32;
    private static int valueInt33;
    private static int valueInt34;
    private static long valueLong28;
    private static long valueLong29;
    private static int valueInt35;
    private static long valueLong30;
    private static int valueInt36;
    private static int valueInt37;
    /**
     * One of two static String arrays. Both start as null, and an array reference that is non-null
     * still allows its elements to be overwritten by any code in the class.
     */
    private static String[] stringCache;
    private static int valueInt38;
    private static long valueLong31;
    private static int valueInt39;
    private static int valueInt40;
    /**
     * Separate from stringCache. The two arrays are independent references, so filling one leaves
     * the other null unless it is assigned too.
     */
    private static String[] stringTable;
    private static int valueInt41;
    /**
     * Integer.reverse reverses the bit order, and reversing 0 gives 0. This field therefore starts
     * at the same value as the ints that have no initializer, but it is set during class
     * initialization in declaration order.
     */
    private static int valueInt42 = Integer.reverse(0);
    private static long valueLong32;
    private static int valueInt43;
    private static long valueLong33;
    private static int valueInt44;
    private static int valueInt45;
    private static int valueInt46;
    private static int valueInt47;
    private static long valueLong34;
    private static int valueInt48;
    private static long valueLong35;
    /**
     * Computed once, when the class is first initialized, by reversing the 64 bits of the literal.
     * The result is stored and never recomputed unless code writes this field again.
     */
    private static long valueLong36 = Long.reverse(-6440361850687610786L);
    private static long valueLong37;
    private final boolean animated;
    private static long valueLong38;
    private static int valueInt49;
    private static int valueInt50;
    private static long valueLong39;
    private static long valueLong40;
    private static long valueLong41;
    private static long valueLong42;
    private static int valueInt51;
    private static int valueInt52;
    private static long valueLong43;
    private static long valueLong44;
    private static int valueInt53;
    private static long valueLong45;
    private static int valueInt54;
    private static long valueLong46;
    private static long valueLong47;
    private static int valueInt55;
    private static long valueLong48;
    private static long valueLong49;
    private static int valueInt56;
    private static long valueLong50;
    private static int valueInt57;
    private static int valueInt58;
    private static int valueInt59;
    private static long valueLong51;
    private static long valueLong52;
    private static int valueInt60;
    private static int valueInt61;
    private static long valueLong53;
    private final String description;
    private static int valueInt62;
    private static int valueInt63;
    /**
     * The first of the public static CompoundTag slots. Each one starts as null, and since none is
     * final, every one can be reassigned independently.
     */
    public static CompoundTag captchaRef;
    private static long valueLong54;
    private static int valueInt64;
    private static long valueLong55;
    private final boolean bordered;
    private static long valueLong56;
    private static long valueLong57;
    private static long valueLong58;
    private static int valueInt65;
    private static int valueInt66;
    private static int valueInt67;
    private static long valueLong59;
    private static int valueInt68;
    private static int valueInt69;
    private static int valueInt70;
    private static long valueLong60;
    private static long valueLong61;
    private static long valueLong62;
    private static int valueInt71;
    private static long valueLong63;
    private static long valueLong64;
    private static int valueInt72;
    private static int valueInt73;
    private static int valueInt74;
    private static int valueInt75;
    private static int valueInt76;
    private static long valueLong65;
    private static int valueInt77;
    private static long valueLong66;
    private static long valueLong67;
    private static int valueInt78;
    private static int valueInt79;
    /**
     * Another public static CompoundTag. Nothing in the declarations makes it differ from
     * captchaRef, so any difference comes only from what is assigned to each.
     */
    public static CompoundTag altCaptcha;
    private static long valueLong68;
    private static int valueInt80;
    private static int valueInt81;
    private static int valueInt82;
    private static int valueInt83;
    private static long valueLong69;
    private static long valueLong70;
    private static long valueLong71;
    private static long valueLong72;
    private static int valueInt84;
    private final boolean flipped;
    private static long valueLong73;
    private static int valueInt85;
    private static int valueInt86;
    private static int valueInt87;
    private static int valueInt88;
    private static int valueInt89;
    private static int valueInt90;
    private static long valueLong74;
    private static long valueLong75;
    private static int valueInt91;
    private static long valueLong76;
    private static int valueInt92;
    private static int valueInt93;
    private static long valueLong77;
    private static int valueInt94;
    private static long valueLong78;
    private static int valueInt95;
    private static long valueLong79;
    private static long valueLong80;
    private static long valueLong81;
    private static int valueInt96;
    private static long valueLong82;
    private static int valueInt97;
    private static int valueInt98;
    private static long valueLong83;
    private static int valueInt99;
    private static long valueLong84;
    private static long valueLong85;
    private static long valueLong86;
    private static long valueLong87;
    private static int valueInt100;
    private static int valueInt101;
    private static long valueLong88;
    private static int valueInt102;
    private static long valueLong89;
    private static long valueLong90;
    private static long valueLong91;
    private static long valueLong92;
    private static long valueLong93;
    private static int valueInt103;
    private static int valueInt104;
    private static long valueLong94;
    private static int valueInt105;
    private static int valueInt106;
    private static long valueLong95;
    private static int valueInt107;
    private static int valueInt108;
    private static int valueInt109;
    private static int valueInt110;
    private static int valueInt111;
    private final int columns;
    private static int valueInt112;
    private static int valueInt113;
    private static long valueLong96;
    /**
     * Initial value null like the other tag slots. The name describes nothing that the declaration
     * enforces.
     */
    public static CompoundTag emptyCaptcha;
    private static long valueLong97;
    private static int valueInt114;
    private static long valueLong98;
    private static int valueInt115;
    private static int valueInt116;
    private static int valueInt117;
    private static int valueInt118;
    private static int valueInt119;
    private static long valueLong99;
    private static int valueInt120;
    private static long valueLong100;
    private final int width;
    private static long valueLong101;
    private static long valueLong102;
    private static int valueInt121;
    private static int valueInt122;
    private static int valueInt123;
    private static long valueLong103;
    private static long valueLong104;
    private static int valueInt124;
    private static int valueInt125;
    private static int valueInt126;
    private static long valueLong105;
    private static long valueLong106;
    private static int valueInt127;
    private static int valueInt128;
    private static int valueInt129;
    private static int valueInt130;
    private static int valueInt131;
    private static long valueLong107;
    private static int valueInt132;
    private static int valueInt133;
    private static int valueInt134;
    private static long valueLong108;
    private final boolean flipX;
    private static int valueInt135;
    private static int valueInt136;
    private static int valueInt137;
    private static long valueLong109;
    private static int valueInt138;
    private final int frames;
    private static int valueInt139;
    private static int valueInt140;
    private static long valueLong110;
    private static int valueInt141;
    private static int valueInt142;
    /**
     * The third public static AntiBotState reference. It has the same null-until-assigned
     * behaviour as defaultState and alternateState.
     */
    public static AntiBotState fallbackState;
    private static int valueInt143;
    private static int valueInt144;
    private final boolean lineCoded;
    private static int valueInt145;
    private final String text;
    private static int valueInt146;
    private static int valueInt147;
    private static int valueInt148;
    /**
     * Final here fixes only which List the instance holds, not the list's contents. The
     * declaration allows null, and also allows the same list object to be shared with other code
     * that changes it.
     */
    private final List<CaptchaChallenge> parts;
    private static long valueLong111;
    private static long valueLong112;
    private static long valueLong113;
    private static long valueLong114;
    private static long valueLong115;
    private static int valueInt149;
    private static int valueInt150;
    private static long valueLong116;
    private static long valueLong117;
    private static int valueInt151;
    private static int valueInt152;
    private static long valueLong118;
    private static int valueInt153;
    private static int valueInt154;
    private static int valueInt155;
    private static int valueInt156;
    private static int valueInt157;
    private static long valueLong119;
    private final boolean primaryFlag;
    private static long valueLong120;
    private static long valueLong121;
    private static long valueLong122;
    private static int valueInt158;
    private static long valueLong123;
    private static int valueInt159;
    private static int valueInt160;
    private static long valueLong124;
    private static int valueInt161;
    private static int valueInt162;
    private static int valueInt163;
    private static long valueLong125;
    private static int valueInt164;
    private static long valueLong126;
    private static int valueInt165;
    private static int valueInt166;
    private static long valueLong127;
    private static int valueInt167;
    private static int valueInt168;
    private static long valueLong128;
    private static int valueInt169;
    /**
     * The second Long.reverse initializer. It runs during class initialization after valueLong36
     * and valueInt42, because static initializers run in source order.
     */
    private static long valueLong129 = Long.reverse(-3314649325744685056L);
    private static int valueInt170;
    private static int valueInt171;
    private static int valueInt172;
    private static long valueLong130;
    private static long valueLong131;
    private static int valueInt173;
    private static int valueInt174;
    private static long valueLong132;
    private static long valueLong133;
    private static int valueInt175;
    private static long valueLong134;
    private static long valueLong135;
    private final int lineCount;
    private static int valueInt176;
    private static int valueInt177;
    private static long valueLong136;
    private static int valueInt178;
    private static int valueInt179;
    private static int valueInt180;
    private static int valueInt181;
    private static long valueLong137;
    private static int valueInt182;
    private static long valueLong138;
    private static long valueLong139;
    private static long valueLong140;
    private static int valueInt183;
    private static long valueLong141;
    private static long valueLong142;
    private final boolean secondaryFlag;
    private static int valueInt184;
    private static int valueInt185;
    private static int valueInt186;
    /**
     * A public static CompoundTag like the others. Code reading it before any assignment sees
     * null.
     */
    public static CompoundTag fallbackCaptcha;
    private static int valueInt187;
    private static long valueLong143;
    private static int valueInt188;
    private static int valueInt189;
    private static long valueLong144;
    private static int valueInt190;
    private static long valueLong145;
    private static int valueInt191;
    private static int valueInt192;
    /**
     * A class-wide CompoundTag slot, shared by all AntiBotState instances rather than held per
     * instance.
     */
    public static CompoundTag fontTag;
    private static int valueInt193;
    private static int valueInt194;
    private static int valueInt195;
    private static int valueInt196;
    private static long valueLong146;
    private static int valueInt197;
    private static long valueLong147;
    private static long valueLong148;
    private static int valueInt198;
    private static int valueInt199;
    /**
     * The last public static CompoundTag declared. Like the others it holds null until assigned.
     */
    public static CompoundTag extraCaptcha;
    private static long valueLong149;
    private static long valueLong150;
    private static long valueLong151;
    private static int valueInt200;
    private static long valueLong152;
    private final int height;
    private static int valueInt201;
    private static int valueInt202;
    private static long valueLong153;
    /**
     * A per-instance float set at construction, in contrast to the static thickness field that all
     * instances share.
     */
    private final float spacing;
    private static long valueLong154;
    private static int valueInt203;
    private static int valueInt204;
    private static int valueInt205;
    private static int valueInt206;
    private static long valueLong155;
    private static long valueLong156;
    private static long valueLong157;
    private static long valueLong158;
    /**
     * A per-instance boolean that is separate from bordered. The declarations put no constraint
     * linking the two, so they can hold different values.
     */
    private final boolean hasBorder;
    private static int valueInt207;
    private static int valueInt208;
    /**
     * Like the other uninitialized statics, this field holds 0 until some code assigns it.
     */
    private static long valueLong159;
}
