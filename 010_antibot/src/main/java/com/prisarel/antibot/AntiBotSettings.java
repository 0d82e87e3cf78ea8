/*
 * Holds one set of options as per-instance final values, next to static state that the whole class
 * shares. That shared state is three public AntiBotSettings references, seven public NbtCompound
 * references, two String arrays, and many private int and long fields plus one float. None of an
 * instance's field references can be reassigned after construction, because every instance field
 * is final. The static fields belong to the class, not to any one object. The public static ones
 * can be read or replaced by any class, so the presets and compounds are globally reachable slots
 * rather than values owned by an instance.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtCompound;
import java.util.List;

public class AntiBotSettings {

    /**
     * Private static ints like this one are shared by every instance and reachable only from
     * inside this class. Unless assigned, each starts at Java's default for int, and int
     * arithmetic on them wraps silently on overflow (Integer.MAX_VALUE + 1 becomes
     * Integer.MIN_VALUE).
     */
    private static int intKey1;

    private static int intKey2;

    private static int intKey3;

    private static int intKey4;

    /**
     * Final fixes only which list this object points to, not the list's contents. Whether entries
     * can be added or removed later depends on the List implementation handed in.
     */
    private final List<CaptchaEntry> entries;

    /**
     * Shared by the whole class rather than copied per instance, so a write through any reference
     * is seen by all users. Indexing past its length throws ArrayIndexOutOfBoundsException.
     */
    private static String[] stringTable;

    /**
     * The static long fields are 64-bit slots that wrap modulo 2^64 instead of throwing on
     * overflow. For example, Long.MAX_VALUE + 1 yields Long.MIN_VALUE.
     */
    private static long longKey1;

    private static int intKey5;

    private static long longKey2;

    private static int intKey6;

    /**
     * Java requires every constructor to assign a final instance field like this exactly once on
     * every path before it returns. After that the value cannot change for the life of the object.
     */
    private final boolean enabled;

    private static int intKey7;

    private static long longKey3;

    private static int intKey8;

    private static long longKey4;

    private static long longKey5;

    private static int intKey9;

    private static long longKey6;

    /**
     * A plain int with no range enforced by its declaration, so negative values are possible
     * unless whoever constructs the object checks them.
     */
    private final int index;

    private static long longKey7;

    private static long longKey8;

    /**
     * Public and non-final, so any class may replace this reference at any time, and it stays null
     * until assigned. As a plain static field, a write from one thread has no guaranteed
     * visibility in another without outside synchronization.
     */
    public static NbtCompound nbtCompound1;

    private static long longKey9;

    private static int intKey10;

    private static long longKey10;

    private static int intKey11;

    private static int intKey12;

    private static long longKey11;

    private static int intKey13;

    private static long longKey12;

    private static long longKey13;

    private static long longKey14;

    private static int intKey14;

    private static long longKey15;

    private static long longKey16;

    private static int intKey15;

    private static long longKey17;

    private static int intKey16;

    private static long longKey18;

    /**
     * Like the other final booleans, it is fixed per instance, so two AntiBotSettings objects can
     * differ here while sharing all static state.
     */
    private final boolean logging;

    private static long longKey19;

    private static long longKey20;

    private static int intKey17;

    private static long longKey21;

    private static int intKey18;

    private static int intKey19;

    private static long longKey22;

    private static long longKey23;

    private static long longKey24;

    private static long longKey25;

    private static long longKey26;

    private static long longKey27;

    private static int intKey20;

    private static int intKey21;

    private static int intKey22;

    private static int intKey23;

    /**
     * A static field of the class's own type belongs to the class, not to an instance. Every
     * AntiBotSettings object therefore sees the same preset, and replacing it affects all readers
     * at once.
     */
    public static AntiBotSettings firstPreset;

    private static int intKey24;

    private static long longKey28;

    private static int intKey25;

    private static long longKey29;

    private static int intKey26;

    private static long longKey30;

    public static NbtCompound nbtCompound2;

    private static int intKey27;

    public static NbtCompound nbtCompound3;

    private static long longKey31;

    private static long longKey32;

    private static int intKey28;

    private static long longKey33;

    private static int intKey29;

    private static long longKey34;

    private static int intKey30;

    private static long longKey35;

    private static int intKey31;

    private static int intKey32;

    private static int intKey33;

    private static int intKey34;

    private static long longKey36;

    private static long longKey37;

    /**
     * Final fixes the reference, and Java Strings are immutable, so the name cannot change once
     * set. Nothing in this declaration rules out null.
     */
    private final String name;

    public static NbtCompound nbtCompound4;

    private static int intKey35;

    private static int intKey36;

    private static int intKey37;

    private static long longKey38;

    private static int intKey38;

    private static int intKey39;

    private static int intKey40;

    private static int intKey41;

    private static int intKey42;

    private static int intKey43;

    private static long longKey39;

    private static int intKey44;

    private static int intKey45;

    private static long longKey40;

    private static long longKey41;

    private static long longKey42;

    private static int intKey46;

    private static int intKey47;

    private static long longKey43;

    private static long longKey44;

    private static int intKey48;

    private static int intKey49;

    private static int intKey50;

    private static long longKey45;

    private static long longKey46;

    private static int intKey51;

    private static long longKey47;

    private static int intKey52;

    private static int intKey53;

    private static long longKey48;

    private static long longKey49;

    private static long longKey50;

    private static int intKey54;

    private static int intKey55;

    private static long longKey51;

    private static int intKey56;

    private static int intKey57;

    private static long longKey52;

    private static int intKey58;

    private static int intKey59;

    /**
     * The only static float field. A float holds 24 significant bits, so whole numbers above
     * 16,777,216 lose precision; storing 16,777,217 reads back as 16,777,216.
     */
    private static float floatKey;

    private static int intKey60;

    private static int intKey61;

    private static long longKey53;

    private static int intKey62;

    private static int intKey63;

    private static int intKey64;

    private static long longKey54;

    private static long longKey55;

    private static int intKey65;

    private static long longKey56;

    private static int intKey66;

    private static int intKey67;

    private static int intKey68;

    private static long longKey57;

    private static int intKey69;

    /**
     * Shares the rules of firstPreset: a class-wide, publicly replaceable reference that may be
     * null until assigned.
     */
    public static AntiBotSettings secondPreset;

    private static long longKey58;

    private static long longKey59;

    private static int intKey70;

    private static int intKey71;

    /**
     * Fixed once per instance like the other final ints. Code that derives sizes from it must
     * guard against zero or negative values, since the type allows them.
     */
    private final int height;

    private static int intKey72;

    private static int intKey73;

    private static int intKey74;

    private static int intKey75;

    private static int intKey76;

    private static long longKey60;

    private static int intKey77;

    private static long longKey61;

    private static int intKey78;

    private static int intKey79;

    private static int intKey80;

    private static int intKey81;

    private static int intKey82;

    private static int intKey83;

    private static int intKey84;

    private static int intKey85;

    private static int intKey86;

    private static int intKey87;

    private static int intKey88;

    private static int intKey89;

    private static int intKey90;

    private static int intKey91;

    private static long longKey62;

    private static long longKey63;

    private static long longKey64;

    private static int intKey92;

    private static long longKey65;

    private static long longKey66;

    private static int intKey93;

    private static int intKey94;

    private static int intKey95;

    private static int intKey96;

    private static long longKey67;

    private static long longKey68;

    private static int intKey97;

    private static long longKey69;

    private static long longKey70;

    private static long longKey71;

    /**
     * Int arithmetic that sums into a field like this wraps past 2,147,483,647 into negative
     * numbers instead of failing.
     */
    private final int total;

    private static int intKey98;

    private static int intKey99;

    /**
     * Fixed at construction, so a different value needs a new AntiBotSettings object rather than a
     * change to an existing one.
     */
    private final boolean strict;

    private static int intKey100;

    private static int intKey101;

    private static int intKey102;

    private static int intKey103;

    private static long longKey72;

    private static int intKey104;

    private static int intKey105;

    private static long longKey73;

    private static long longKey74;

    private static int intKey106;

    /**
     * Holds a reference separate from name and label; the three String fields are assigned
     * independently and may hold the same or different text.
     */
    private final String title;

    private static int intKey107;

    private static int intKey108;

    private static int intKey109;

    private static int intKey110;

    private static long longKey75;

    private static int intKey111;

    private static int intKey112;

    private static int intKey113;

    private static long longKey76;

    private static int intKey114;

    private static long longKey77;

    private static long longKey78;

    private static long longKey79;

    private static long longKey80;

    private static long longKey81;

    private static int intKey115;

    private static long longKey82;

    private static int intKey116;

    /**
     * Final int with no bound in its declaration. A negative value would make, for example, an
     * array allocation with it throw NegativeArraySizeException.
     */
    private final int size;

    private static long longKey83;

    private static long longKey84;

    private static long longKey85;

    private static long longKey86;

    private static int intKey117;

    private static int intKey118;

    private static long longKey87;

    private static int intKey119;

    private static long longKey88;

    private static long longKey89;

    private static long longKey90;

    private static int intKey120;

    private static int intKey121;

    private static int intKey122;

    private static int intKey123;

    private static long longKey91;

    private static int intKey124;

    /**
     * Final, so the flag cannot flip after construction; any state change over time has to live in
     * the mutable static fields instead.
     */
    private final boolean ready;

    private static int intKey125;

    private static long longKey92;

    private static long longKey93;

    private static int intKey126;

    public static NbtCompound nbtCompound5;

    private static int intKey127;

    private static long longKey94;

    private static long longKey95;

    private static int intKey128;

    private static int intKey129;

    private static long longKey96;

    private final boolean verbose;

    private static int intKey130;

    private static long longKey97;

    private static long longKey98;

    private static int intKey131;

    private static int intKey132;

    private static int intKey133;

    private static long longKey99;

    private static long longKey100;

    private static int intKey134;

    private static long longKey101;

    private static int intKey135;

    private static long longKey102;

    private static long longKey103;

    private static long longKey104;

    private static long longKey105;

    private static int intKey136;

    private static long longKey106;

    private static long longKey107;

    private static int intKey137;

    private static long longKey108;

    private static int intKey138;

    private static long longKey109;

    private static int intKey139;

    private static int intKey140;

    private static long longKey110;

    /**
     * The third of three class-wide preset slots, each of the same type and each publicly writable
     * and null until set.
     */
    public static AntiBotSettings thirdPreset;

    /**
     * Set once per instance. Comparisons against it use signed int ordering, so a negative limit
     * compares below every non-negative value.
     */
    private final int limit;

    private static long longKey111;

    private static int intKey141;

    private static long longKey112;

    private static int intKey142;

    private static int intKey143;

    private static int intKey144;

    private static int intKey145;

    private static long longKey113;

    /**
     * A second static String array, separate from stringTable. Assigning or filling one leaves the
     * other untouched.
     */
    private static String[] stringCache;

    private static int intKey146;

    private static int intKey147;

    private static int intKey148;

    private static long longKey114;

    private static int intKey149;

    private static long longKey115;

    private static int intKey150;

    private static int intKey151;

    private static int intKey152;

    private static int intKey153;

    private static long longKey116;

    private static long longKey117;

    private static long longKey118;

    /**
     * Being final, it cannot be incremented on the instance, so it is a value fixed at
     * construction, not a running counter.
     */
    private final int count;

    private static long longKey119;

    private static int intKey154;

    private static long longKey120;

    private static long longKey121;

    private final boolean debug;

    private static long longKey122;

    private static int intKey155;

    private static long longKey123;

    private static long longKey124;

    private static int intKey156;

    private static long longKey125;

    private static int intKey157;

    private static long longKey126;

    private static long longKey127;

    private static int intKey158;

    private static long longKey128;

    private static long longKey129;

    /**
     * Instance float. Decimal fractions are approximate here: 0.1f is stored as
     * 0.100000001490116..., so equality checks on scaled results can fail.
     */
    private final float scale;

    private static long longKey130;

    private static int intKey159;

    private static int intKey160;

    private static int intKey161;

    /**
     * The only static field here with an explicit initializer. It runs once during class
     * initialization, in textual order with any other static initializers.
     */
    private static int intKey162 = Integer.reverse(0);

    private static int intKey163;

    private static long longKey131;

    private static int intKey164;

    private static int intKey165;

    private static int intKey166;

    private static int intKey167;

    /**
     * Fixed per instance, and the int type allows zero and negative values, so loops driven by it
     * must handle those cases.
     */
    private final int retries;

    /**
     * A final boolean decided at construction and independent of the other flags; two instances
     * may set it differently.
     */
    private final boolean allowBypass;

    private static int intKey168;

    private static int intKey169;

    private static int intKey170;

    private static int intKey171;

    private static long longKey132;

    /**
     * A third independent final String. Immutability of String means the value read later always
     * matches what the constructor stored.
     */
    private final String label;

    private static long longKey133;

    private static int intKey172;

    private static long longKey134;

    private static long longKey135;

    private static int intKey173;

    private static int intKey174;

    private static int intKey175;

    private static long longKey136;

    private static int intKey176;

    private static int intKey177;

    private static int intKey178;

    private static int intKey179;

    private static long longKey137;

    private static int intKey180;

    private static int intKey181;

    private static long longKey138;

    private static int intKey182;

    private static int intKey183;

    private static long longKey139;

    private static long longKey140;

    private static long longKey141;

    private static int intKey184;

    /**
     * Second instance float, subject to the same 24-bit precision limit as scale and floatKey.
     */
    private final float amount;

    private static int intKey185;

    private static int intKey186;

    private static int intKey187;

    /**
     * Like every instance flag, it is fixed for this object, while the static preset slots let
     * code switch which whole object is in use.
     */
    private final boolean darkTheme;

    private static int intKey188;

    private static int intKey189;

    private static int intKey190;

    private static int intKey191;

    private static long longKey142;

    private static long longKey143;

    private static int intKey192;

    private static long longKey144;

    private static long longKey145;

    private static int intKey193;

    private static long longKey146;

    private static int intKey194;

    private static long longKey147;

    private static int intKey195;

    private static int intKey196;

    private static long longKey148;

    private static long longKey149;

    private static long longKey150;

    private static int intKey197;

    private static int intKey198;

    private static long longKey151;

    private static long longKey152;

    private static long longKey153;

    private static long longKey154;

    /**
     * Public mutable NbtCompound slot. Replacing it changes what every later reader of the field
     * sees.
     */
    public static NbtCompound nbtCompound6;

    private static long longKey155;

    private static int intKey199;

    private static int intKey200;

    private static int intKey201;

    private static int intKey202;

    private static long longKey156;

    private static int intKey203;

    private static long longKey157;

    private static int intKey204;

    private static long longKey158;

    private static long longKey159;

    private static int intKey205;

    private static int intKey206;

    /**
     * The last of seven public static NbtCompound fields, all publicly writable and null until
     * assigned.
     */
    public static NbtCompound nbtCompound7;

    /**
     * The final static long; like the others it defaults to 0L and is shared by every instance.
     */
    private static long longKey160;

}
