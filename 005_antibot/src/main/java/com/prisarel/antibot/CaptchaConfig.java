/*
 * Holds captcha settings: each CaptchaConfig object carries fixed values (an order, a height, a
 * count, a ratio and scale, an entry limit, three bucket numbers, three strings, eight boolean
 * flags and a list of CaptchaEntry values), while the class itself keeps static references to
 * CaptchaConfig objects and to NBT CompoundTag values that any class can read or replace. There
 * are no methods here, so values reach these fields only through assignment by other code. Static
 * fields start at Java defaults (null for references, zero for numbers), and flowState's
 * initializer also works out to zero. Since the instance fields are final, an object's settings
 * cannot change after construction, apart from the contents of its entries list.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CompoundTag;
import java.util.List;

public class CaptchaConfig {
    /**
     * The static int and long slot fields spread through the class have no initializer, so each
     * starts at 0 or 0L until other code stores a value; their names carry no meaning, so learn
     * what each holds from the code that reads it before renaming or reordering any.
     */
    private static long longSlot1;
    private static long longSlot2;
    private static long longSlot3;
    private static int intSlot1;
    private static int intSlot2;
    private static int intSlot3;
    private static long longSlot4;
    private static int intSlot4;
    private static int intSlot5;
    private static long longSlot5;
    private static int intSlot6;
    private static int intSlot7;
    private static long longSlot6;
    private static int intSlot8;
    private static int intSlot9;
    private static int intSlot10;
    private static int intSlot11;
    private static int intSlot12;
    private static int intSlot13;
    private static int intSlot14;
    private static int intSlot15;
    private static int intSlot16;
    /**
     * Final, so every constructor must assign it exactly once; the same rule binds every other
     * final instance field in this class.
     */
    private final int order;
    /**
     * One of eight final boolean flags, alongside active, checked, hidden, visible, locked,
     * required and persistent; this class never combines them, so how, for example, enabled
     * relates to active or hidden is decided by the code that reads them.
     */
    private final boolean enabled;
    private static long longSlot7;
    private final int height;
    private static int intSlot17;
    private static int intSlot18;
    private static long longSlot8;
    private static int intSlot19;
    /**
     * Public, static and not final, so any class can replace it at any time; it is also not
     * volatile, so a value written on one thread is not guaranteed to be seen at once by another.
     * The same holds for every public static CompoundTag field below.
     */
    public static CompoundTag defaultResponse;
    private static int intSlot20;
    private static long longSlot9;
    private static long longSlot10;
    private static long longSlot11;
    private static int intSlot21;
    private static int intSlot22;
    private static int intSlot23;
    private static long longSlot12;
    /**
     * Only the reference is final: elements can still be added or removed if the List passed in is
     * mutable. Two CaptchaConfig objects built from the same list would see each other's changes.
     */
    private final List<CaptchaEntry> entries;
    private static long longSlot13;
    private static long longSlot14;
    private static int intSlot24;
    private static int intSlot25;
    private static int intSlot26;
    private static long longSlot15;
    private static int intSlot27;
    private static long longSlot16;
    private static int intSlot28;
    /**
     * Stored beside entries, but this class only keeps the number; any comparison with
     * entries.size() happens in the code that uses the object.
     */
    private final int entryLimit;
    private static int intSlot29;
    private static int intSlot30;
    /**
     * One of three int bucket values, with primaryBucket and secondaryBucket; nothing here sets a
     * range for them, so a negative or out-of-range value is only caught where they are used as an
     * index.
     */
    private final int bucketIndex;
    private static int intSlot31;
    private static int intSlot32;
    private static long longSlot17;
    private static int intSlot33;
    private static long longSlot18;
    private static long longSlot19;
    private static long longSlot20;
    private static int intSlot34;
    private static int intSlot35;
    private static long longSlot21;
    private static long longSlot22;
    private static long longSlot23;
    private static int intSlot36;
    private static long longSlot24;
    /**
     * Starts as null like every static CompoundTag here, so code that reads it before anything
     * assigns it gets null rather than an empty tag.
     */
    public static CompoundTag fallbackResponse;
    private static int intSlot37;
    private static int intSlot38;
    private static long longSlot25;
    private static long longSlot26;
    private static int intSlot39;
    private static long longSlot27;
    private static int intSlot40;
    private static int intSlot41;
    private static int intSlot42;
    private static long longSlot28;
    private static int intSlot43;
    /**
     * One of three public static CaptchaConfig references, with current and shared; all start as
     * null, and they may point to the same object or to different ones, depending on what other
     * code assigns.
     */
    public static CaptchaConfig instance;
    private static long longSlot29;
    private static long longSlot30;
    private static long longSlot31;
    private static long longSlot32;
    private static int intSlot44;
    private static int intSlot45;
    private static long longSlot33;
    private static int intSlot46;
    private static long longSlot34;
    private static long longSlot35;
    private static long longSlot36;
    private static int intSlot47;
    private static long longSlot37;
    private static int intSlot48;
    private static long longSlot38;
    private static long longSlot39;
    private static int intSlot49;
    private static int intSlot50;
    private static int intSlot51;
    private static int intSlot52;
    private static int intSlot53;
    private static long longSlot40;
    private static int intSlot54;
    /**
     * One of three final String values, with name and title; a constructor may store null in any
     * of them, so readers should not assume a non-null value.
     */
    private final String label;
    private static long longSlot41;
    private static int intSlot55;
    private static long longSlot42;
    private static long longSlot43;
    private static int intSlot56;
    private static int intSlot57;
    private static int intSlot58;
    private static int intSlot59;
    private static long longSlot44;
    private static int intSlot60;
    private static long longSlot45;
    private static int intSlot61;
    private static int intSlot62;
    private static int intSlot63;
    private static int intSlot64;
    private static int intSlot65;
    private static int intSlot66;
    private static int intSlot67;
    private static int intSlot68;
    private static long longSlot46;
    private static int intSlot69;
    private static long longSlot47;
    /**
     * A per-object float, separate from the static scaleFactor further down, which all objects
     * share.
     */
    private final float ratio;
    private static long longSlot48;
    private static int intSlot70;
    private static int intSlot71;
    private static int intSlot72;
    private static int intSlot73;
    private static int intSlot74;
    private static int intSlot75;
    private final String name;
    /**
     * A static NBT tag slot; together with challengeTag, promptTag, displayTag, stateTag and the
     * two response tags it makes seven shared CompoundTag references.
     */
    public static CompoundTag handlerTag;
    private static long longSlot49;
    private static int intSlot76;
    /**
     * The initializer works out to zero: 0 >>> 185 is 0, ~185 + 1 is -185 and 0 << -185 is still 0
     * (shifting zero by any distance gives zero), 0 | 0 is 0, and & ~0 (all bits set) leaves it at
     * 0.
     */
    private static int flowState = (0 >>> 185 | 0 << ~185 + 1) & ~0;
    private static int intSlot77;
    private static long longSlot50;
    private static int intSlot78;
    private static long longSlot51;
    private static long longSlot52;
    private static long longSlot53;
    private static long longSlot54;
    private static int intSlot79;
    private static long longSlot55;
    private static long longSlot56;
    private static int intSlot80;
    private static int intSlot81;
    private static int intSlot82;
    private static long longSlot57;
    private static long longSlot58;
    private static long longSlot59;
    private final boolean active;
    private static long longSlot60;
    private static long longSlot61;
    private static int intSlot83;
    private final boolean checked;
    private static long longSlot62;
    private static int intSlot84;
    private static long longSlot63;
    private static int intSlot85;
    private static int intSlot86;
    /**
     * Replacing this reference does not change any tag a reader has already fetched; code holding
     * the old CompoundTag keeps using it.
     */
    public static CompoundTag challengeTag;
    private static int intSlot87;
    private static long longSlot64;
    private static long longSlot65;
    private static int intSlot88;
    private static int intSlot89;
    private static int intSlot90;
    private static int intSlot91;
    private static long longSlot66;
    private static long longSlot67;
    private static long longSlot68;
    private static long longSlot69;
    private static int intSlot92;
    private static long longSlot70;
    private static int intSlot93;
    private static long longSlot71;
    private static int intSlot94;
    private static int intSlot95;
    private static long longSlot72;
    private static long longSlot73;
    private static int intSlot96;
    private static int intSlot97;
    private static long longSlot74;
    private static long longSlot75;
    private static long longSlot76;
    private static int intSlot98;
    private static long longSlot77;
    private static long longSlot78;
    private static int intSlot99;
    private static long longSlot79;
    private static int intSlot100;
    private static int intSlot101;
    private static int intSlot102;
    private static long longSlot80;
    private static long longSlot81;
    /**
     * A final per-object int; this class sets no link between count and entries.size() or
     * entryLimit.
     */
    private final int count;
    private static int intSlot103;
    /**
     * Static and uninitialized, so it is 0.0f until assigned; multiplying any value by it before
     * then gives 0.
     */
    private static float scaleFactor;
    private static int intSlot104;
    private static int intSlot105;
    private static long longSlot82;
    private static long longSlot83;
    private static int intSlot106;
    private static long longSlot84;
    private static long longSlot85;
    /**
     * A per-object float scale, distinct from both ratio and the shared scaleFactor.
     */
    private final float scale;
    private static int intSlot107;
    private static int intSlot108;
    private static int intSlot109;
    private static long longSlot86;
    private static long longSlot87;
    private static int intSlot110;
    private static int intSlot111;
    private static long longSlot88;
    private static long longSlot89;
    /**
     * Final like bucketIndex, so the bucket an object uses is fixed for its lifetime.
     */
    private final int primaryBucket;
    private static int intSlot112;
    private static int intSlot113;
    private static int intSlot114;
    private static int intSlot115;
    private static long longSlot90;
    private static int intSlot116;
    private static long longSlot91;
    private static int intSlot117;
    private static long longSlot92;
    private static int intSlot118;
    private static int intSlot119;
    private static int intSlot120;
    private static int intSlot121;
    private static int intSlot122;
    private static long longSlot93;
    private static int intSlot123;
    private static long longSlot94;
    private static long longSlot95;
    private static int intSlot124;
    private static long longSlot96;
    private final boolean hidden;
    private static long longSlot97;
    private static int intSlot125;
    private static int intSlot126;
    private static long longSlot98;
    private static int intSlot127;
    private static long longSlot99;
    private static int intSlot128;
    private static int intSlot129;
    private static int intSlot130;
    private static int intSlot131;
    private static int intSlot132;
    private static long longSlot100;
    private static int intSlot133;
    private static long longSlot101;
    private static int intSlot134;
    private static int intSlot135;
    private static long longSlot102;
    private static long longSlot103;
    private static long longSlot104;
    private static long longSlot105;
    private static int intSlot136;
    private static int intSlot137;
    private static long longSlot106;
    private static int intSlot138;
    private static int intSlot139;
    /**
     * The third stored string, next to label and name; this class treats all three the same and
     * assigns them no separate role.
     */
    private final String title;
    private static long longSlot107;
    private static long longSlot108;
    /**
     * Because current can be reassigned while other code still holds the old object, readers that
     * need a consistent view should copy the reference once and use that copy.
     */
    public static CaptchaConfig current;
    private static long longSlot109;
    private static int intSlot140;
    private static int intSlot141;
    private static long longSlot110;
    private static long longSlot111;
    private static long longSlot112;
    private static long longSlot113;
    private static int intSlot142;
    private static int intSlot143;
    private static long longSlot114;
    private static int intSlot144;
    private static int intSlot145;
    private static int intSlot146;
    private static int intSlot147;
    private static long longSlot115;
    /**
     * Like instance and current, this is a mutable public static reference with no synchronization
     * around it.
     */
    public static CaptchaConfig shared;
    private static int intSlot148;
    private static int intSlot149;
    /**
     * A static array reference that starts as null; its contents and length are set by other code,
     * so index into it only after it has been assigned.
     */
    private static String[] encodedStrings;
    private static long longSlot116;
    private static int intSlot150;
    private static long longSlot117;
    private static long longSlot118;
    private static int intSlot151;
    private static long longSlot119;
    private static int intSlot152;
    private static long longSlot120;
    private static int intSlot153;
    private static int intSlot154;
    private static long longSlot121;
    public static CompoundTag promptTag;
    private static long longSlot122;
    private final boolean visible;
    private static long longSlot123;
    private static int intSlot155;
    private static int intSlot156;
    private static int intSlot157;
    private static int intSlot158;
    private static int intSlot159;
    private static int intSlot160;
    private static long longSlot124;
    private static int intSlot161;
    private static int intSlot162;
    private static int intSlot163;
    private static int intSlot164;
    private static long longSlot125;
    private static int intSlot165;
    private final boolean locked;
    private static int intSlot166;
    private static long longSlot126;
    private static long longSlot127;
    private static int intSlot167;
    private static int intSlot168;
    private static int intSlot169;
    private static int intSlot170;
    private static long longSlot128;
    private static long longSlot129;
    private static int intSlot171;
    private static long longSlot130;
    private static int intSlot172;
    private static long longSlot131;
    private static int intSlot173;
    private static long longSlot132;
    private static long longSlot133;
    private static int intSlot174;
    private static int intSlot175;
    private static long longSlot134;
    private static long longSlot135;
    private static long longSlot136;
    private static int intSlot176;
    private static int intSlot177;
    private static long longSlot137;
    private static long longSlot138;
    private static int intSlot178;
    private static int intSlot179;
    private static long longSlot139;
    private static int intSlot180;
    private static int intSlot181;
    private static long longSlot140;
    private static long longSlot141;
    private static long longSlot142;
    private static int intSlot182;
    private static int intSlot183;
    /**
     * Also null at class load and separate from encodedStrings; this class does not require the
     * two arrays to have the same length.
     */
    private static String[] decodedStrings;
    private static int intSlot184;
    private static long longSlot143;
    private static int intSlot185;
    private static long longSlot144;
    /**
     * A shared tag read from other classes; assigning a new CompoundTag here affects every later
     * reader across all CaptchaConfig objects.
     */
    public static CompoundTag displayTag;
    private static long longSlot145;
    private static long longSlot146;
    private static int intSlot186;
    private static int intSlot187;
    private static int intSlot188;
    private static int intSlot189;
    private static long longSlot147;
    private static int intSlot190;
    private static int intSlot191;
    private static int intSlot192;
    private static int intSlot193;
    private static int intSlot194;
    private static int intSlot195;
    private static int intSlot196;
    private static long longSlot148;
    private static int intSlot197;
    private static int intSlot198;
    private static int intSlot199;
    /**
     * The third bucket number, fixed per object like primaryBucket and bucketIndex.
     */
    private final int secondaryBucket;
    private static int intSlot200;
    private static long longSlot149;
    private final boolean required;
    private static int intSlot201;
    private static long longSlot150;
    private static int intSlot202;
    private static int intSlot203;
    private final boolean persistent;
    private static int intSlot204;
    private static long longSlot151;
    private static int intSlot205;
    private static long longSlot152;
    private static long longSlot153;
    private static long longSlot154;
    private static int intSlot206;
    private static long longSlot155;
    private static int intSlot207;
    private static int intSlot208;
    /**
     * The last of the public static CompoundTag fields; like the others it is null until assigned
     * and can be replaced by any class.
     */
    public static CompoundTag stateTag;
}
