/*
 * Declares a check class for AntiBotPlugin, built on AbstractCheck, whose body holds a large set
 * of private static int and long fields, two static String arrays and one static final list of
 * strings. Every field is static, so each value is shared by all instances of the class rather
 * than kept per check. Under Java's default initialization each int and long starts at 0 and each
 * array reference starts as null. offsetIndex is the only field given an explicit initial
 * expression, and it also evaluates to 0. None of the fields is volatile, so values written on one
 * thread are not guaranteed to be visible on another without synchronization.
 */
package com.prisarel.antibot;
import java.util.List;

/**
 * The class body shown declares only static state, so the fields below belong to the class rather
 * than to any one check instance created from it.
 */
public class StringTable extends AbstractCheck<AntiBotPlugin> {

    /**
     * Like the other int and long slots that follow, this field has no initializer and holds 0
     * until code stores into it. Because it is static, a value stored through any instance is seen
     * through every other instance.
     */
    private static long longSlot1;

    private static long longSlot2;

    private static int intSlot1;

    private static int intSlot2;

    private static int intKey01;

    private static long longSlot3;

    private static int intSlot3;

    private static long longSlot4;

    private static int intKey02;

    private static int intSlot4;

    private static int intSlot5;

    private static long longSlot5;

    private static int intSlot6;

    private static int intKey03;

    private static int intSlot7;

    private static long longKey01;

    private static int intSlot8;

    private static int intKey04;

    private static long longSlot6;

    private static int intSlot9;

    private static long longSlot7;

    private static int intKey05;

    private static long longSlot8;

    private static int intSlot10;

    private static int intSlot11;

    private static long longSlot9;

    private static long longKey02;

    private static int intSlot12;

    private static long longSlot10;

    private static long longSlot11;

    /**
     * This field and timeSeedLow are two independent longs. Since they are neither volatile nor
     * guarded, a reader on another thread may see a new value in one and an old value in the
     * other.
     */
    private static long timeSeedHigh;

    private static int intSlot13;

    private static int intSlot14;

    private static int intSlot15;

    private static int intSlot16;

    private static long longKey03;

    private static long longSlot12;

    private static int intSlot17;

    private static int intSlot18;

    private static long longKey04;

    private static int intSlot19;

    private static long longSlot13;

    private static int intSlot20;

    private static int intSlot21;

    private static int intSlot22;

    private static int intSlot23;

    private static long longSlot14;

    private static int intSlot24;

    private static long longSlot15;

    private static long longSlot16;

    private static long longSlot17;

    private static int intKey06;

    private static int intSlot25;

    private static long longSlot18;

    private static long longSlot19;

    private static long longKey05;

    /**
     * This field is declared separately from timeSeedHigh, so the language does nothing to keep
     * the two consistent. Code that treats them as a pair has to write both before anything reads
     * them.
     */
    private static long timeSeedLow;

    private static int intKey07;

    private static int intSlot26;

    private static int intSlot27;

    private static int intSlot28;

    private static long longKey06;

    private static int intSlot29;

    private static int intSlot30;

    private static int intSlot31;

    private static int intSlot32;

    private static long longSlot20;

    private static int intSlot33;

    private static long longSlot21;

    private static long longSlot22;

    private static long longSlot23;

    private static int intKey08;

    private static long longKey08;

    private static int intSlot34;

    private static int intSlot35;

    private static long longSlot24;

    private static long longKey09;

    private static long longSlot25;

    private static int intKey09;

    private static int intSlot36;

    private static long longSlot26;

    private static int intSlot37;

    private static long longKey10;

    private static int intSlot38;

    private static long longKey11;

    private static int intSlot39;

    private static int intKey10;

    private static long longKey12;

    /**
     * This field defaults to 0, so an array sized from it before it is assigned would have length
     * zero and any index into that array would throw ArrayIndexOutOfBoundsException.
     */
    private static int bufferSize;

    private static long longSlot27;

    private static long longSlot28;

    private static long longSlot29;

    private static long longSlot30;

    /**
     * This long defaults to 0, like its counterpart keySeedLow. Any value derived from the pair
     * before either is set starts from two zeros.
     */
    private static long keySeedHigh;

    private static int intSlot40;

    private static long longSlot31;

    private static long longSlot32;

    private static long longSlot33;

    private static int intSlot41;

    private static long longSlot34;

    private static long longSlot35;

    private static long longKey13;

    private static int intSlot42;

    private static int intSlot43;

    private static long longSlot36;

    private static int intSlot44;

    private static long longKey14;

    private static int intSlot45;

    private static long longKey15;

    private static long longKey16;

    private static long longSlot37;

    private static int intSlot46;

    private static long longSlot38;

    private static long longSlot39;

    private static long longSlot40;

    private static long longSlot41;

    private static long longSlot42;

    private static long longSlot43;

    private static int intSlot47;

    private static long longSlot44;

    private static int intSlot48;

    private static int intSlot49;

    private static int intSlot50;

    private static long longKey17;

    private static int intSlot51;

    private static int intSlot52;

    private static int intSlot53;

    /**
     * Any loop bounded by this count runs zero times while the field still holds its default of 0.
     */
    private static int groupCount;

    private static int intSlot54;

    private static long longSlot45;

    private static int intKey12;

    private static long longKey18;

    private static int intSlot55;

    private static long longKey19;

    private static int intKey13;

    /**
     * As a long, this field can hold a millisecond timestamp without overflow. At its default of 0
     * it compares below any positive time value, so a check of the form now greater than this
     * field is true before the field is set.
     */
    private static long expiryTime;

    private static long longSlot46;

    private static long longSlot47;

    private static long longSlot48;

    private static long longSlot49;

    private static long db;

    private static int intSlot56;

    private static long longKey21;

    private static int intSlot57;

    private static long longSlot50;

    private static int intSlot58;

    private static int intSlot59;

    private static long longSlot51;

    private static int intSlot60;

    private static long longSlot52;

    private static long longSlot53;

    private static long longKey22;

    private static int intSlot61;

    /**
     * The reference is null by default, so indexing it before assignment throws
     * NullPointerException. It is not final, so the whole array can be replaced at any time and
     * readers may then hold the old array.
     */
    private static String[] encryptedStrings;

    private static int intKey14;

    private static long longKey23;

    private static long longSlot54;

    private static int intSlot62;

    private static int intSlot63;

    private static int intSlot64;

    private static int intSlot65;

    private static long longSlot55;

    private static int intSlot66;

    /**
     * This field is declared apart from keySeedHigh and also starts at 0. Changing one of the two
     * leaves the other as it was.
     */
    private static long keySeedLow;

    private static int intSlot67;

    private static int intSlot68;

    private static long id;

    /**
     * This index defaults to 0, which is a valid first position in a non-empty list or array.
     * Reading through it before it is set therefore returns the first element instead of failing.
     */
    private static int argIndexA;

    private static int intSlot69;

    private static long longSlot57;

    private static long longSlot58;

    private static long longKey24;

    private static long longKey25;

    private static int intSlot70;

    private static int intSlot71;

    private static int intSlot72;

    private static int intSlot73;

    private static long longSlot59;

    private static long longSlot60;

    private static int intKey16;

    private static long longSlot61;

    private static long longSlot62;

    private static int intSlot74;

    private static long longSlot63;

    private static int intSlot75;

    private static int intKey17;

    private static long longKey26;

    private static int intSlot76;

    private static int intSlot77;

    /**
     * Because the field is final, the reference is assigned exactly once during class
     * initialization and cannot be reassigned afterwards. The List type alone does not stop
     * elements from being added or removed through that reference.
     */
    private static final List<String> allowedArguments;

    private static int intSlot78;

    private static long longSlot64;

    private static long longSlot65;

    private static int intSlot79;

    private static long longSlot66;

    private static long longKey29;

    private static int intSlot80;

    private static long longSlot67;

    private static int intSlot81;

    private static long longSlot68;

    private static int intSlot82;

    private static int intSlot83;

    private static int intSlot84;

    private static int intSlot85;

    private static long longSlot69;

    private static int intSlot86;

    private static int intSlot87;

    private static long longSlot70;

    private static int intSlot88;

    private static long longSlot71;

    private static int intSlot89;

    private static long longSlot72;

    private static int intSlot90;

    private static long longKey31;

    private static int intSlot91;

    private static int intKey19;

    private static int intSlot92;

    private static int intSlot93;

    private static int intSlot94;

    private static int intSlot95;

    private static int intSlot96;

    private static int intSlot97;

    /**
     * This index starts at 0, independent of argIndexA, so the two can point at different
     * positions and neither moves when the other changes.
     */
    private static int argIndexB;

    private static int intKey20;

    private static long longSlot73;

    private static int intSlot98;

    private static long longSlot74;

    private static long longSlot75;

    private static long longSlot76;

    private static long longSlot77;

    private static int intSlot99;

    private static long longSlot78;

    private static int intKey21;

    private static int intKey22;

    private static int intSlot100;

    private static int intSlot101;

    private static int intKey23;

    private static long longKey32;

    private static long longSlot79;

    private static long longSlot80;

    private static long longSlot81;

    private static int intSlot102;

    private static long longSlot82;

    private static int intSlot103;

    private static int intSlot104;

    /**
     * This long defaults to 0 and is independent of dataSeedHigh, so code that combines them must
     * set both first.
     */
    private static long dataSeedLow;

    private static int intKey24;

    private static long longKey33;

    private static long longSlot83;

    private static long longSlot84;

    private static long longKey34;

    private static long longSlot85;

    /**
     * This index defaults to 0. Any array access through it must stay within 0 to length minus one
     * of the array it indexes, or the access throws ArrayIndexOutOfBoundsException.
     */
    private static int keyIndex;

    private static int intKey25;

    private static int intSlot105;

    private static long longKey35;

    private static int intKey26;

    private static long longSlot86;

    private static int intSlot106;

    private static long longSlot87;

    private static long longKey36;

    private static int intSlot107;

    private static long longSlot88;

    private static int intSlot108;

    private static int intSlot109;

    private static long longKey37;

    private static long longKey38;

    private static long longSlot89;

    private static long longSlot90;

    private static int intKey27;

    private static long longSlot91;

    private static int intSlot110;

    private static int intSlot111;

    private static int intSlot112;

    private static long longKey39;

    private static long longSlot92;

    private static long longSlot93;

    private static long longSlot94;

    private static int intSlot113;

    private static long longKey40;

    private static int intKey28;

    private static long longSlot95;

    private static int intSlot114;

    private static int intSlot115;

    private static int intSlot116;

    private static long longSlot96;

    private static int intSlot117;

    private static int intSlot118;

    private static int intSlot119;

    private static long longSlot97;

    private static int intKey29;

    private static int intSlot120;

    private static long longSlot98;

    private static int intSlot121;

    private static int intSlot122;

    private static long longSlot99;

    private static int intSlot123;

    private static int intSlot124;

    private static long longSlot100;

    private static int intSlot125;

    private static long longSlot101;

    private static int intSlot126;

    private static int intKey31;

    private static int intSlot127;

    private static int intKey32;

    private static int intSlot128;

    private static long longSlot102;

    private static int intKey33;

    private static int intKey34;

    private static int intSlot129;

    private static long longSlot103;

    private static int intSlot130;

    private static long longKey42;

    private static long longSlot104;

    private static int intKey35;

    private static long longKey43;

    private static long longSlot105;

    private static long longSlot106;

    private static int intSlot131;

    private static long longKey45;

    private static long longSlot107;

    private static long longKey46;

    private static long longKey47;

    private static long longSlot108;

    private static int intSlot132;

    private static long longSlot109;

    private static long longKey48;

    private static int intSlot133;

    private static int intKey36;

    private static int intSlot134;

    private static long longKey49;

    private static int intKey37;

    private static long longKey50;

    /**
     * This long is the counterpart to dataSeedLow, and it also starts at 0 with no volatile
     * marking. Writes to one of the pair are not ordered against writes to the other for readers
     * on other threads.
     */
    private static long dataSeedHigh;

    private static int intSlot135;

    private static long longSlot110;

    /**
     * This int is held separately from allowedArguments, so nothing keeps it equal to that list's
     * size. Code that adds to or removes from the list has to update this count too, or a loop
     * bounded by it will skip entries or run past the end.
     */
    private static int allowedArgCount;

    private static long longSlot111;

    private static long longSlot112;

    private static int intSlot136;

    private static long longSlot113;

    private static long longKey51;

    private static long io;

    private static long longSlot115;

    private static int intSlot137;

    private static int intSlot138;

    private static int intSlot139;

    private static long longSlot116;

    private static int intSlot140;

    private static int intSlot141;

    private static long longSlot117;

    private static int intSlot142;

    private static int intSlot143;

    private static int intSlot144;

    private static int intSlot145;

    private static int intSlot146;

    private static int intSlot147;

    private static long longSlot118;

    private static int intSlot148;

    private static int intSlot149;

    private static int intSlot150;

    private static int intKey38;

    private static int intSlot151;

    private static long longKey52;

    private static long longKey53;

    private static long longSlot119;

    private static long longSlot120;

    private static int intSlot152;

    private static long longKey54;

    private static long longSlot121;

    private static int intKey39;

    private static long longKey55;

    private static int intSlot153;

    private static int intSlot154;

    private static int intSlot155;

    private static long longSlot122;

    private static int intSlot156;

    private static int intKey41;

    private static int intSlot157;

    /**
     * Traced step by step, 0 >>> 127 is 0, then ~127 + 1 is -128, and 0 << -128 is still 0, so 0 |
     * 0 stores 0. Any zero shifted by any distance stays zero, and Java masks int shift distances
     * to their low five bits anyway.
     */
    private static int offsetIndex = 0 >>> 127 | 0 << ~127 + 1;

    private static long longSlot123;

    private static int intKey42;

    private static long longSlot124;

    private static int intKey43;

    private static int intSlot158;

    private static int intSlot159;

    private static long longSlot125;

    private static long longKey57;

    private static int intSlot160;

    private static long longSlot126;

    private static int intSlot161;

    private static long longSlot127;

    private static long longKey58;

    private static int intKey44;

    private static int intKey45;

    private static long longSlot128;

    private static long longSlot129;

    private static long longSlot130;

    private static int intKey46;

    private static long longSlot131;

    private static int intKey47;

    private static int intSlot162;

    private static long longSlot132;

    private static int intSlot163;

    private static long longSlot133;

    private static long longSlot134;

    private static int intSlot164;

    private static long longKey60;

    private static int intSlot165;

    private static long longSlot135;

    private static long longSlot136;

    private static int intSlot166;

    private static long longSlot137;

    private static int intSlot167;

    private static int intKey48;

    private static int intSlot168;

    private static int intSlot169;

    private static long longSlot138;

    private static long longSlot139;

    private static int intSlot170;

    private static int intSlot171;

    private static long longSlot140;

    private static long longSlot141;

    private static int intSlot172;

    private static int intSlot173;

    private static int intKey49;

    private static long longSlot142;

    private static int intSlot174;

    private static long longSlot143;

    private static int intSlot175;

    private static long longSlot144;

    private static int intKey50;

    private static int intSlot176;

    private static long longSlot145;

    private static int intKey51;

    private static long longSlot146;

    private static int intSlot177;

    private static int intSlot178;

    private static long longSlot147;

    private static long longSlot148;

    /**
     * The reference is null by default and is a separate array from encryptedStrings. Filling one
     * array leaves the other untouched, and a lookup here before assignment throws
     * NullPointerException.
     */
    private static String[] cachedStrings;

    private static long longSlot149;

    private static long longSlot150;

    private static int intSlot179;

    private static long longSlot151;

    private static int intKey52;

    private static long longKey61;

    private static int intSlot180;

    private static int intSlot181;

    private static long longSlot152;

    private static long longSlot153;

    private static int intKey53;

    private static long longSlot154;

    private static long longSlot155;

    private static long longSlot156;

    private static long longSlot157;

    private static long longKey62;

    private static long longSlot158;

    private static int intSlot182;

    private static int intSlot183;

    private static long longSlot159;

    private static long longSlot160;

    private static long longKey63;

    private static long longKey64;

    private static int intSlot184;

    private static int intSlot185;

    private static int intSlot186;

    private static int intSlot187;

    private static int intSlot188;

    private static int intSlot189;

    private static long longSlot161;

    private static int intSlot190;

    private static long longKey65;

    private static long longSlot162;

    private static int intSlot191;

    private static int intSlot192;

    private static long longKey66;

    /**
     * This count defaults to 0. If it sizes or bounds work on cachedStrings or encryptedStrings,
     * it has to match that array's length, or iteration will stop early or run past the end.
     */
    private static int stringCount2;

    private static int intSlot193;

    private static long longKey67;

    private static long longSlot163;

    private static long longKey68;

    private static int intKey55;

    private static int intSlot194;

    private static long longKey69;

    private static int intKey56;

    private static long longSlot164;

    private static long longKey70;

    private static long longKey71;

    private static int intSlot195;

    private static long longSlot165;

    /**
     * This index starts at 0 and is independent of indexS. Both are plain static ints, so
     * concurrent increments from two threads can lose updates, because ++ on a field is a read
     * followed by a separate write.
     */
    private static int indexH;

    private static int intSlot196;

    private static long longKey72;

    private static int intSlot197;

    private static long longSlot166;

    private static int intSlot198;

    private static long longKey73;

    private static int intSlot199;

    private static int intSlot200;

    private static long longSlot167;

    private static int intSlot201;

    /**
     * This index defaults to 0, like indexH, and is updated on its own. Any bound it must respect
     * has to be enforced by the code that writes it.
     */
    private static int indexS;

    private static int intSlot202;

    private static int intSlot203;

    private static int intKey58;

    private static long longSlot168;

    private static long longSlot169;

    private static int intSlot204;

    private static int intSlot205;

    private static long longSlot170;

    private static int intSlot206;

    private static long longSlot171;

    private static long longSlot172;

    private static long longSlot173;

    private static int intSlot207;

    private static int intSlot208;

    private static long longSlot174;

    private static long longSlot175;

    private static long longSlot176;

    /**
     * Under the Java memory model, writes to a non-volatile long may be split into two 32-bit
     * halves. Without synchronization, a thread could read a value combining halves from two
     * different writes.
     */
    private static long longSlot177;

    private static int intSlot209;

    private static long longSlot178;

    /**
     * This is the last of the static slots, and like all the others it starts at 0. Any new static
     * field added to the class likewise starts at 0 or null unless given an initializer.
     */
    private static long longSlot179;

}
