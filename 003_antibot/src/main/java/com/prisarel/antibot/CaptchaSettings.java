/*
 * Holds one captcha configuration per object. Each object has final boolean flags, int settings,
 * float ratios, strings and a list of CaptchaOption entries. Public static fields hold three
 * CaptchaSettings references and seven NBT CompoundTag values, so any code can read or replace
 * them through the class without an instance. The many private static int and long fields belong
 * to the class, not to an object, so every instance and every caller sees the same value. The
 * instance fields are final, so an object's configuration cannot change after construction; a
 * different configuration needs a new object, which then replaces one of the static references.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CompoundTag;
import java.util.List;

/**
 * The class is public and not final, so other packages can use it and subclasses can extend it;
 * subclasses still inherit the final instance fields unchanged.
 */
public class CaptchaSettings {

  /**
   * Static long and int fields with no initializer start at 0 when the class is loaded, and they
   * keep one shared value for the whole class. A write from any code path is seen by every
   * instance, so changing one of them affects all settings objects at once.
   */
  private static long longValue1;
  private static long longValue2;
  private static int intValue1;
  /**
   * Like every final instance field here, this must be assigned exactly once in each constructor
   * path; Java rejects code that reads it before assignment or assigns it twice.
   */
  private final boolean flag1;
  private static long longValue3;
  private static int intValue2;
  /**
   * A final int setting fixed per object; nothing shown limits its range, so any int value,
   * including zero or negative, can be stored.
   */
  private final int setting1;
  private static int intValue3;
  private static int intValue4;
  private static int intValue5;
  private final int setting2;
  private static long longValue4;
  private static int intValue6;
  private static int intValue7;
  private static long longValue5;
  private final boolean flag2;
  private static int intValue8;
  private static int intValue9;
  private static long longValue6;
  private static long longValue7;
  private static int intValue10;
  private static int intValue11;
  private static int intValue12;
  private static int intValue13;
  private static long longValue8;
  private static int intValue14;
  private static long longValue9;
  private static long longValue10;
  private static long longValue11;
  private static int intValue15;
  private static long longValue12;
  private static int intValue16;
  private static int intValue17;
  private static long longValue13;
  private static long longValue14;
  private static int intValue18;
  private static long longValue15;
  private static int intValue19;
  private static long longValue16;
  private static long longValue17;
  private static int intValue20;
  private static long longValue18;
  private static long longValue19;
  private final boolean flag3;
  /**
   * Public, static and not final, so any code can replace this reference at any time; it is null
   * until something assigns it, and callers reading it should expect that.
   */
  public static CaptchaSettings firstInstance;
  private static long longValue20;
  private static int intValue21;
  private static long longValue21;
  private static long longValue22;
  private static long longValue23;
  private static long longValue24;
  private static int intValue22;
  private static int intValue23;
  private static int intValue24;
  private static int intValue25;
  private static int intValue26;
  private static long longValue25;
  private static int intValue27;
  private static int intValue28;
  private static int intValue29;
  private static long longValue26;
  private static int intValue30;
  private static int intValue31;
  private static int intValue32;
  private static int intValue33;
  /**
   * A final String reference; nothing shown guards against null, so a constructor may store null
   * here and readers would then get null back.
   */
  private final String text1;
  private static int intValue34;
  private static int intValue35;
  private static int intValue36;
  /**
   * A static NBT tag shared by the whole class; it stays null until assigned, and because it is
   * public and mutable, a reassignment made anywhere is visible to every reader.
   */
  public static CompoundTag tag1;
  private static long longValue27;
  private static int intValue37;
  private static int intValue38;
  private static long longValue28;
  private static int intValue39;
  private static long longValue29;
  private static int intValue40;
  private static long longValue30;
  private static int intValue41;
  private static long longValue31;
  private static int intValue42;
  private static int intValue43;
  private static long longValue32;
  private final int setting3;
  private static int intValue44;
  private static long longValue33;
  private static int intValue45;
  private static int intValue46;
  private static int intValue47;
  private static int intValue48;
  private final String text2;
  private static int intValue49;
  private static int intValue50;
  private static int intValue51;
  private static int intValue52;
  private static long longValue34;
  private static int intValue53;
  private static long longValue35;
  private static long longValue36;
  private static long longValue37;
  private static int intValue54;
  private static long longValue38;
  private static long longValue39;
  /**
   * Same sharing rule as the other public static tags: one slot for the whole class, null until
   * set, replaceable by any caller.
   */
  public static CompoundTag tag2;
  private static int intValue55;
  private static long longValue40;
  private static long longValue41;
  private static int intValue56;
  private static long longValue42;
  private static long longValue43;
  private static long longValue44;
  private static long longValue45;
  private static long longValue46;
  private static int intValue57;
  /**
   * Holds a third class-wide CompoundTag under the same rules; it is null before any assignment.
   */
  public static CompoundTag tag3;
  private static long longValue47;
  private static long longValue48;
  private static long longValue49;
  private static long longValue50;
  private static long longValue51;
  private static int intValue58;
  private static long longValue52;
  private static int intValue59;
  /**
   * Final only fixes which List object this field points to; elements can still be added or
   * removed through that list if its implementation allows it.
   */
  private final List<CaptchaOption> options;
  private static int intValue60;
  private static long longValue53;
  private static int intValue61;
  private static long longValue54;
  private static int intValue62;
  private static long longValue55;
  private static long longValue56;
  private static long longValue57;
  private static int intValue63;
  private static long longValue58;
  private static int intValue64;
  private static long longValue59;
  private static long longValue60;
  private static long longValue61;
  private static int intValue65;
  private static long longValue62;
  /**
   * Another final per-object int setting, assigned once at construction and read unchanged
   * afterwards.
   */
  private final int setting4;
  private static long longValue63;
  private static long longValue64;
  private static int intValue66;
  private static int intValue67;
  private static int intValue68;
  private static int intValue69;
  private static int intValue70;
  private static int intValue71;
  private static long longValue65;
  private static int intValue72;
  private static long longValue66;
  private static long longValue67;
  private static int intValue73;
  private static long longValue68;
  private static int intValue74;
  private static long longValue69;
  private static int intValue75;
  private static int intValue76;
  private static int intValue77;
  private static long longValue70;
  private static long longValue71;
  private static long longValue72;
  private static long longValue73;
  private static int intValue78;
  private static long longValue74;
  /**
   * A final float fixed per object; float arithmetic on it follows IEEE 754, so NaN or infinity
   * could be stored if a constructor passes them.
   */
  private final float ratio1;
  private static long longValue75;
  /**
   * A second final float, kept separate from the first; both are set once and cannot change
   * afterwards.
   */
  private final float ratio2;
  private static long longValue76;
  private static long longValue77;
  private static int intValue79;
  private static long longValue78;
  private static long longValue79;
  private static int intValue80;
  private static int intValue81;
  /**
   * A second public static slot for a settings object; like the first, it is null until assigned
   * and can be replaced by any caller.
   */
  public static CaptchaSettings secondInstance;
  private static int intValue82;
  private static int intValue83;
  private static int intValue84;
  private static int intValue85;
  private static int intValue86;
  private static long longValue80;
  private static long longValue81;
  private static int intValue87;
  // evaluates to 0
  private static int intValue88 = (0 >>> 199 | 0 << ~199 + 1) & ~0;
  /**
   * A class-wide CompoundTag slot, null until assigned, declared just after the one static field
   * here that has an initializer.
   */
  public static CompoundTag tag4;
  private static int intValue89;
  private static int intValue90;
  private static int intValue91;
  private static int intValue92;
  private static int intValue93;
  private static int intValue94;
  private static int intValue95;
  private static int intValue96;
  private static int intValue97;
  private static long longValue82;
  private static long longValue83;
  /**
   * A static array reference that starts as null; code must assign an array before indexing it, or
   * the access throws NullPointerException.
   */
  private static String[] stringTable;
  private static long longValue84;
  private static int intValue98;
  private static int intValue99;
  /**
   * A static float with no initializer, so it starts at 0.0f and is shared by all instances.
   */
  private static float floatValue;
  private static int intValue100;
  private static long longValue85;
  private static int intValue101;
  private static int intValue102;
  private static int intValue103;
  private static int intValue104;
  private static int intValue105;
  private static int intValue106;
  private static long longValue86;
  /**
   * Another static String array reference, also null until assigned and shared across the class,
   * so every instance sees the same array.
   */
  private static String[] stringCache;
  private static long longValue87;
  private static long longValue88;
  private static long longValue89;
  private static int intValue107;
  private static int intValue108;
  private static long longValue90;
  private static int intValue109;
  private static long longValue91;
  private static int intValue110;
  private static int intValue111;
  private static int intValue112;
  private static int intValue113;
  private static int intValue114;
  private static int intValue115;
  private static long longValue92;
  private static long longValue93;
  private static int intValue116;
  private static long longValue94;
  private static int intValue117;
  private static int intValue118;
  private static int intValue119;
  private static int intValue120;
  private static int intValue121;
  private static long longValue95;
  private static int intValue122;
  private static long longValue96;
  private static int intValue123;
  private static long longValue97;
  private static int intValue124;
  private static int intValue125;
  private static int intValue126;
  private static long longValue98;
  private static long longValue99;
  private static int intValue127;
  private static int intValue128;
  private static int intValue129;
  private static long longValue100;
  private static int intValue130;
  private static int intValue131;
  private static long longValue101;
  private static long longValue102;
  private static long longValue103;
  private static int intValue132;
  private static int intValue133;
  private static int intValue134;
  private static int intValue135;
  private static long longValue104;
  private static long longValue105;
  private static int intValue136;
  private static int intValue137;
  private static long longValue106;
  private static long longValue107;
  private static int intValue138;
  private static int intValue139;
  private static long longValue108;
  private static long longValue109;
  private static int intValue140;
  private static int intValue141;
  private static int intValue142;
  /**
   * A third public static settings reference with the same rules: it starts null and can be
   * reassigned from anywhere.
   */
  public static CaptchaSettings thirdInstance;
  private static int intValue143;
  private static int intValue144;
  private static int intValue145;
  private static int intValue146;
  private static int intValue147;
  private static int intValue148;
  private static long longValue110;
  private static int intValue149;
  private static int intValue150;
  private static long longValue111;
  /**
   * A final per-object int setting, assigned once in construction.
   */
  private final int setting5;
  private static int intValue151;
  private static long longValue112;
  private static long longValue113;
  private static int intValue152;
  private static long longValue114;
  private static long longValue115;
  private static int intValue153;
  private static int intValue154;
  private static int intValue155;
  private final boolean flag4;
  /**
   * A fifth static CompoundTag, shared and null until set.
   */
  public static CompoundTag tag5;
  private static int intValue156;
  private static int intValue157;
  /**
   * A third final String per object; as with the other strings, nothing shown prevents a null
   * value.
   */
  private final String text3;
  private static int intValue158;
  private static long longValue116;
  private static int intValue159;
  private static int intValue160;
  private static int intValue161;
  private static int intValue162;
  private static int intValue163;
  private static int intValue164;
  private static long longValue117;
  private static int intValue165;
  private static long longValue118;
  private static long longValue119;
  private static long longValue120;
  private static long longValue121;
  private static int intValue166;
  private static int intValue167;
  private static int intValue168;
  private static long longValue122;
  private static long longValue123;
  private static long longValue124;
  private static int intValue169;
  private static int intValue170;
  private static long longValue125;
  private static int intValue171;
  /**
   * A sixth class-wide CompoundTag slot with the same null-until-assigned rule.
   */
  public static CompoundTag tag6;
  private static int intValue172;
  private final boolean flag5;
  private static int intValue173;
  private static long longValue126;
  private static long longValue127;
  /**
   * A final int setting per object, fixed after construction.
   */
  private final int setting6;
  private static long longValue128;
  private static long longValue129;
  private static long longValue130;
  private static long longValue131;
  private static int intValue174;
  private static int intValue175;
  private static long longValue132;
  // evaluates to -1
  private static int intValue176 = Integer.reverse(-1);
  private static int intValue177;
  private static long longValue133;
  private static int intValue178;
  private static int intValue179;
  private static long longValue134;
  private static int intValue180;
  private static long longValue135;
  private static int intValue181;
  /**
   * A final boolean per object; Java gives it no default value, so every constructor path must set
   * it.
   */
  private final boolean flag6;
  private static int intValue182;
  private static int intValue183;
  private static long longValue136;
  private static int intValue184;
  private static int intValue185;
  private static long longValue137;
  private static long longValue138;
  private static long longValue139;
  private static long longValue140;
  private static int intValue186;
  private static int intValue187;
  private static long longValue141;
  private static int intValue188;
  private static long longValue142;
  private static int intValue189;
  private static int intValue190;
  private static int intValue191;
  private static int intValue192;
  private static int intValue193;
  private static long longValue143;
  private static long longValue144;
  private static long longValue145;
  private static int intValue194;
  private static int intValue195;
  private static long longValue146;
  private static long longValue147;
  private static int intValue196;
  private static long longValue148;
  private static int intValue197;
  /**
   * Another final boolean, held per object and fixed once construction completes.
   */
  private final boolean flag7;
  private static long longValue149;
  private static long longValue150;
  private static int intValue198;
  private static int intValue199;
  private static int intValue200;
  private static long longValue151;
  private static int intValue201;
  private static int intValue202;
  /**
   * The seventh public static CompoundTag; any caller may replace it, and readers see whichever
   * tag was assigned last.
   */
  public static CompoundTag tag7;
  private static int intValue203;
  private static long longValue152;
  private static int intValue204;
  private static long longValue153;
  private static int intValue205;
  private static long longValue154;
  private static int intValue206;
  private static long longValue155;
  /**
   * The last final int setting, assigned once per object like the others.
   */
  private final int setting7;
  /**
   * The last final boolean flag per object, subject to the same assign-once rule.
   */
  private final boolean flag8;
  private static long longValue156;
  private static int intValue207;
  private static int intValue208;
  private static long longValue157;
  private static int intValue209;
  private static int intValue210;
  private static int intValue211;
  private static long longValue158;
  private static int intValue212;
  private static long longValue159;
  private static long longValue160;
  private static int intValue213;
  /**
   * Like the other uninitialized static ints, this starts at 0 and keeps one value shared by the
   * whole class.
   */
  private static int intValue214;
}
