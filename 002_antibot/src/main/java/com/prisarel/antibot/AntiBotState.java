/*
 * Holds one fixed set of options per instance: two labels, a message, seven int options, two float
 * options, eight boolean options and a list of StateElement entries, all in final fields. Beside
 * these, the class keeps shared public static slots for six NbtReader objects and three
 * AntiBotState objects, so code anywhere can reach them without holding an instance. It also
 * declares a large number of private static int and long fields, plus one float and two string
 * arrays. Only two of these get a value when the class loads, computed by bit-reversal calls; the
 * rest stay at the language default until something assigns them.
 */
package com.prisarel.antibot;
import java.util.List;
import com.prisarel.antibot.NbtReader;

/**
 * Every instance field is final, so each must be assigned exactly once on every construction path.
 * After that the option values never change for the life of the object.
 */
public class AntiBotState {
    /**
     * Like the other private static int and long fields without an initializer, this starts at the
     * Java default for its type. Only code inside this class can change it.
     */
    private static int intKey1;
    private static long longKey1;
    private static int intKey2;
    private static int intKey3;
    private static int intKey4;
    private static int intKey5;
    private static long longKey2;
    private static int intKey6;
    private static int intKey7;
    /**
     * Public and not final, so any class may replace this reader at any time. Every holder of this
     * class sees the one shared slot rather than a per-instance copy. It stays null until
     * something assigns it.
     */
    public static NbtReader firstReader;
    private static long longKey3;
    private static int intKey8;
    /**
     * Not set during class initialization, so this array reference is null until assigned.
     * Indexing it before then throws NullPointerException.
     */
    private static String[] stringPool;
    private static int intKey9;
    private static long longKey4;
    private static long longKey5;
    /**
     * One of the two text labels fixed at construction. It is final, so the object keeps this
     * string reference for its whole life.
     */
    private final String labelText;
    private static int intKey10;
    private static long longKey6;
    private static int intKey11;
    private static int intKey12;
    private static long longKey7;
    private static int intKey13;
    private static long longKey8;
    /**
     * First of the seven int options, all final. Their allowed ranges are not enforced in the
     * declarations themselves.
     */
    private final int intSetting1;
    private static int intKey14;
    private static int intKey15;
    private static long longKey9;
    private static int intKey16;
    private static int intKey17;
    private static int intKey18;
    private static long longKey10;
    private static int intKey19;
    private static int intKey20;
    private static long longKey11;
    private static long longKey12;
    /**
     * This is a second static String array, separate from stringPool. It has the same rule: it is
     * null until assigned, and it is shared by the whole class rather than held per instance.
     */
    private static String[] stringTable;
    private static int intKey21;
    private static long longKey13;
    private static int intKey22;
    /**
     * This float option holds roughly seven significant decimal digits. Comparing it to a value
     * computed elsewhere with == can fail because of rounding.
     */
    private final float floatSetting1;
    private static long longKey14;
    private static long longKey15;
    /**
     * First of the eight final boolean options. Once construction ends, each one keeps the value
     * it was given.
     */
    private final boolean booleanSetting1;
    private static int intKey23;
    private static int intKey24;
    private static long longKey16;
    private static int intKey25;
    private final boolean booleanSetting2;
    private static int intKey26;
    private final boolean booleanSetting3;
    private static int intKey27;
    private static int intKey28;
    private final boolean booleanSetting4;
    private static int intKey29;
    private static long longKey17;
    private static int intKey30;
    private static int intKey31;
    private static long longKey18;
    private static int intKey32;
    private static int intKey33;
    private static long longKey19;
    private final float floatSetting2;
    private static long longKey20;
    private static int intKey34;
    private static int intKey35;
    private static int intKey36;
    private static long longKey21;
    private static int intKey37;
    private static int intKey38;
    private static long longKey22;
    private static int intKey39;
    private static int intKey40;
    private static long longKey23;
    private static long longKey24;
    private static int intKey41;
    private static int intKey42;
    private static int intKey43;
    private static int intKey44;
    private static long longKey25;
    private static int intKey45;
    private static long longKey26;
    private static int intKey46;
    private static int intKey47;
    private static long longKey27;
    private static int intKey48;
    private static int intKey49;
    private static int intKey50;
    private static int intKey51;
    private static long longKey28;
    private static int intKey52;
    private static long longKey29;
    private static long longKey30;
    private static int intKey53;
    private static long longKey31;
    private static int intKey54;
    private static long longKey32;
    private static int intKey55;
    private static long longKey33;
    private static long longKey34;
    private static long longKey35;
    private static int intKey56;
    private static long longKey36;
    private static long longKey37;
    private static int intKey57;
    /**
     * This second shared reader slot works like firstReader. It is public, mutable, belongs to the
     * class and is null until set.
     */
    public static NbtReader secondReader;
    private static int intKey58;
    private static int intKey59;
    private static long longKey38;
    /**
     * This third shared reader slot is independent of the others. Assigning one slot leaves the
     * rest unchanged.
     */
    public static NbtReader thirdReader;
    private static int intKey60;
    private static int intKey61;
    private static int intKey62;
    private static int intKey63;
    /**
     * This fourth shared reader slot is read and written directly by outside code, with no
     * accessor in between.
     */
    public static NbtReader fourthReader;
    private static long longKey39;
    private static long longKey40;
    private static int intKey64;
    private static int intKey65;
    private static long longKey41;
    private static long longKey42;
    private static int intKey66;
    private static long longKey43;
    private static int intKey67;
    private static long longKey44;
    private static int intKey68;
    private static int intKey69;
    private static int intKey70;
    private static long longKey45;
    private static long longKey46;
    private static long longKey47;
    private static int intKey71;
    private static long longKey48;
    private static int intKey72;
    private static long longKey49;
    private static long longKey50;
    private static int intKey73;
    private static int intKey74;
    private final int intSetting2;
    private static int intKey75;
    private static int intKey76;
    private final int intSetting3;
    private static int intKey77;
    private static long longKey51;
    private static int intKey78;
    private static int intKey79;
    private static long longKey52;
    private static int intKey80;
    private static long longKey53;
    private static long longKey54;
    private static long longKey55;
    private static long longKey56;
    private static long longKey57;
    private static int intKey81;
    private static long longKey58;
    private static long longKey59;
    private static long longKey60;
    private static long longKey61;
    private static long longKey62;
    private static int intKey82;
    private static int intKey83;
    private static int intKey84;
    private static int intKey85;
    private static int intKey86;
    private static long longKey63;
    private static int intKey87;
    private static int intKey88;
    private static long longKey64;
    private static int intKey89;
    private static int intKey90;
    private static int intKey91;
    private static int intKey92;
    private static int intKey93;
    private static int intKey94;
    private static int intKey95;
    private static long longKey65;
    private static long longKey66;
    private static int intKey96;
    /**
     * This is the only static float. It follows the float precision rule noted for floatSetting1
     * and starts at the default value until assigned.
     */
    private static float floatKey;
    private static int intKey97;
    private static int intKey98;
    private static int intKey99;
    private static long longKey67;
    private static int intKey100;
    private static int intKey101;
    private static long longKey68;
    private static int intKey102;
    private static int intKey103;
    private static int intKey104;
    /**
     * This second text label is stored apart from labelText. The two are separate references,
     * fixed at construction.
     */
    private final String labelValue;
    private static int intKey105;
    private static int intKey106;
    private static int intKey107;
    private static int intKey108;
    private static long longKey69;
    private static long longKey70;
    private static int intKey109;
    private static int intKey110;
    /**
     * This text is fixed per instance. Because String is immutable and the field is final, its
     * content cannot change after construction.
     */
    private final String message;
    /**
     * This public static slot holds one whole AntiBotState, so its settings and element list can
     * be reached through the class name alone. Reassigning it swaps the shared object for every
     * user at once.
     */
    public static AntiBotState firstState;
    private static long longKey71;
    private static int intKey111;
    private static int intKey112;
    private static int intKey113;
    private static int intKey114;
    private static long longKey72;
    private static int intKey115;
    private static long longKey73;
    private static int intKey116;
    private static int intKey117;
    private static long longKey74;
    private final int intSetting4;
    private static long longKey75;
    private static long longKey76;
    private static int intKey118;
    private static long longKey77;
    private static int intKey119;
    private static int intKey120;
    private static long longKey78;
    private static int intKey121;
    private static int intKey122;
    private static int intKey123;
    private static long longKey79;
    private static int intKey124;
    private static long longKey80;
    private static int intKey125;
    private static int intKey126;
    private final boolean booleanSetting5;
    private static int intKey127;
    private static long longKey81;
    private static int intKey128;
    private static long longKey82;
    private static long longKey83;
    private static long longKey84;
    private static long longKey85;
    private static int intKey129;
    private static int intKey130;
    private static long longKey86;
    private static long longKey87;
    private static int intKey131;
    private static int intKey132;
    private static long longKey88;
    private static long longKey89;
    private static long longKey90;
    private static long longKey91;
    private static int intKey133;
    private static int intKey134;
    private static int intKey135;
    private static int intKey136;
    /**
     * This fifth shared reader slot follows the same rules as the others: it is class-wide,
     * public, replaceable and null until assigned.
     */
    public static NbtReader fifthReader;
    private static long longKey92;
    private final boolean booleanSetting6;
    private static int intKey137;
    private static int intKey138;
    private static long longKey93;
    private static int intKey139;
    private static int intKey140;
    private static long longKey94;
    private final boolean booleanSetting7;
    private static int intKey141;
    private static int intKey142;
    private static int intKey143;
    private static int intKey144;
    private static int intKey145;
    private static long longKey95;
    private static int intKey146;
    private static int intKey147;
    private static int intKey148;
    private static int intKey149;
    private static int intKey150;
    private static long longKey96;
    private static int intKey151;
    private static int intKey152;
    private static long longKey97;
    private static int intKey153;
    private static long longKey98;
    private static int intKey154;
    private static long longKey99;
    private static long longKey100;
    private static long longKey101;
    private static long longKey102;
    private static int intKey155;
    private final int intSetting5;
    /**
     * The final modifier fixes which List this field points to, not what the list holds. Elements
     * can still be added or removed through the list itself if it allows that.
     */
    private final List<StateElement> elements;
    private static int intKey156;
    private static long longKey103;
    private static long longKey104;
    private static int intKey157;
    private static int intKey158;
    private static int intKey159;
    private static long longKey105;
    /**
     * This second shared instance slot is independent of firstState. It may hold the same object
     * or a different one, as the code that assigns it decides.
     */
    public static AntiBotState secondState;
    private static int intKey160;
    private final int intSetting6;
    private static long longKey106;
    private static long longKey107;
    /**
     * This is the sixth and last shared reader slot, and it behaves the same way as the other
     * five.
     */
    public static NbtReader sixthReader;
    private static long longKey108;
    private static long longKey109;
    private static long longKey110;
    private static int intKey161;
    private static long longKey111;
    private static int intKey162;
    private static int intKey163;
    private static int intKey164;
    private static int intKey165;
    private static int intKey166;
    private static int intKey167;
    private static int intKey168;
    private static long longKey112;
    private static int intKey169;
    private static long longKey113;
    private static int intKey170;
    private static long longKey114;
    private static int intKey171;
    private static long longKey115;
    private static int intKey172;
    private static int intKey173;
    private static int intKey174;
    private static long longKey116;
    private static long longKey117;
    private static int intKey175;
    private static int intKey176;
    private static int intKey177;
    private static long longKey118;
    private static int intKey178;
    private static int intKey179;
    private static long longKey119;
    private static long longKey120;
    private static long longKey121;
    private static int intKey180;
    private static int intKey181;
    private static int intKey182;
    private static int intKey183;
    private static int intKey184;
    private static long longKey122;
    private static long longKey123;
    private static long longKey124;
    private static int intKey185;
    private static long longKey125;
    private static int intKey186;
    private static long longKey126;
    private static int intKey187;
    private static int intKey188;
    private static long longKey127;
    private static int intKey189;
    private static int intKey190;
    private static int intKey191;
    private static long longKey128;
    /**
     * This is the seventh and last int option. Like the others, it is final and must be assigned
     * during construction.
     */
    private final int intSetting7;
    private static int intKey192;
    private static int intKey193;
    /**
     * Static initializers run in the order they appear in the source, so this call runs when the
     * class loads and before baseLongKey is computed.
     */
    private static int baseIntKey = Integer.reverse(0);
    private static int intKey194;
    private static int intKey195;
    /**
     * Long.reverse flips the order of all 64 bits. The stored value is therefore the bit-mirrored
     * form of the literal, not the literal itself. It is computed once, when the class loads.
     */
    private static long baseLongKey = Long.reverse(-5175926310076550577L);
    private static int intKey196;
    private static long longKey129;
    private static int intKey197;
    private static int intKey198;
    private static long longKey130;
    private static long longKey131;
    private static int intKey199;
    private static long longKey132;
    private static int intKey200;
    private static long longKey133;
    private static long longKey134;
    private static int intKey201;
    private static int intKey202;
    private static int intKey203;
    private static long longKey135;
    private static long longKey136;
    private static int intKey204;
    private static long longKey137;
    private static int intKey205;
    private static long longKey138;
    private static long longKey139;
    private static int intKey206;
    private static long longKey140;
    /**
     * This is the eighth and last final boolean option, completing the set begun with
     * booleanSetting1.
     */
    private final boolean booleanSetting8;
    private static int intKey207;
    /**
     * This third shared instance slot follows the same class-wide, replaceable rules as firstState
     * and secondState.
     */
    public static AntiBotState thirdState;
    private static int intKey208;
    private static long longKey141;
    private static long longKey142;
    private static long longKey143;
    private static long longKey144;
    private static int intKey209;
    private static long longKey145;
    private static long longKey146;
    private static int intKey210;
    /**
     * This is the last private static int, and it starts at the default value like the others. No
     * initializer follows it, so class loading ends with baseLongKey as the final computed value.
     */
    private static int intKey211;
}
