/*
 * Holds state for the anti-bot part of the program as a bare set of fields with no methods, so all
 * data moves through direct field access. Each instance carries final settings: sizes, flags,
 * text, a count and limit, a delay, ratio and scale, and a list of SceneElement objects. Alongside
 * these sit class-wide static fields: six public ListTag2 references, three public AntiBotState
 * references, two String arrays and many private int, long and float values. The public static
 * fields are shared by every instance and can be read or replaced from anywhere in the program,
 * while each instance's final fields are fixed once the instance is built.
 */
package com.prisarel.antibot;
import com.prisarel.antibot.captcha.nbt.ListTag2;
import java.util.List;

/**
 * Every instance field is final, so an instance's own values cannot be reassigned after
 * construction; the static fields, by contrast, belong to the class and are set at most once per
 * class load by their initializers and thereafter by whatever code writes them.
 */
public class AntiBotState {
  /**
   * Like every static long here without an initializer, this starts at 0L when the class is
   * initialized, before any code can read it.
   */
  private static long longKeyHotelLima;
  /**
   * Static int fields without an initializer start at 0, and a read before any write returns 0
   * rather than failing.
   */
  private static int intKeyKiloEcho;
  private static int intKeySierra;
  private static long longKeyGolfTango;
  private static long longKeyAlphaOscar;
  private static long longKeyFoxtrotOscar;
  private static long longKeyBravoHotel;
  private static int intKeyFoxtrotZulu;
  /**
   * Public and static, so a single ListTag2 reference is shared program-wide; it is null until
   * some code assigns it, so readers must allow for null.
   */
  public static ListTag2 firstListTag;
  private static long longKeyBravoEcho;
  private static long longKeyFoxtrotCharlie;
  private static long longKeyGolfHotel;
  private static long longKeyHotelWhiskey;
  private static int intKeyRomeo;
  private static long longKeyIndiaGolf;
  private static int intKeyAlphaFoxtrot;
  private static int intKeyFoxtrotGolf;
  private static long longKeyDeltaKilo;
  private static int intKeyMikeJuliett;
  private static int intKeyNovemberCharlie;
  private static int intKeyBravoPapa;
  private static int intKeyKiloAlpha;
  private static int intKeyIndiaWhiskey;
  private static long longKeyGolfMike;
  private static long longKeyCharlieUniform;
  private static long longKeyEchoSierra;
  private static int intKeyKiloQuebec;
  private static long longKeyHotelDelta;
  private static long longKeyEchoZulu;
  private static int intKeyMikeLima;
  /**
   * Array reference that is null until assigned; nothing here fixes its length, so index bounds
   * depend entirely on whatever array is later stored.
   */
  private static String[] stringTable;
  private static long longKeyDeltaIndia;
  private static int intKeyDeltaMike;
  private static int intKeyAlphaZulu;
  private static int intKeyEchoGolf;
  /**
   * Final, so each constructor must assign it exactly once and the value then stays the same for
   * the life of the instance.
   */
  private final int width;
  private static long longKeyJuliettCharlie;
  private static int intKeyDeltaDelta;
  private static long longKeyNovemberDelta;
  private static int intKeyCharlieNovember;
  private static int intKeyKiloTango;
  private static long longKeyIndiaSierra;
  private static long longKeyCharlieHotel;
  private static long longKeyDeltaOscar;
  /**
   * Separate from firstListTag; assigning one of these six ListTag2 fields has no effect on the
   * others.
   */
  public static ListTag2 secondListTag;
  private static long longKeyEchoVictor;
  private static int intKeyJuliettSierra;
  private static int intKeyMikeHotel;
  private static long longKeyXray;
  private static long longKeyAlphaTango;
  private static int intKeyBravoGolf;
  private static int intKeyCharlieOscar;
  private static int intKeyGolfIndia;
  private static int intKeyGolfQuebec;
  private static int intKeyKiloSierra;
  private static long longKeyCharlieMike;
  private static int intKeyAlphaGolf;
  private static long longKeyGolfYankee;
  private static int intKeyMikeBravo;
  /**
   * Final boolean chosen at construction; it cannot be toggled later, so a different value means
   * building a new instance.
   */
  private final boolean shown;
  private static int intKeyLimaNovember;
  private static long longKeyGolfRomeo;
  private static int intKeyFoxtrotHotel;
  private static int intKeyEchoTango;
  private static long longKeyAlphaDelta;
  private static long longKeyJuliettIndia;
  /**
   * Kept apart from height2; the two are independent final fields, and nothing in this class ties
   * one to the other.
   */
  private final int height;
  private static int intKeyLimaQuebec;
  private static long longKeyGolfKilo;
  public static ListTag2 thirdListTag;
  private static int intKeyDeltaGolf;
  private static int intKeyKiloIndia;
  private static int intKeyIndiaIndia;
  private static int intKeyWhiskey;
  private static long longKeyIndiaHotel;
  private static int intKeyHotelMike;
  private static int intKeyCharlieEcho;
  private static long longKeyCharlieVictor;
  private static int intKeyEchoJuliett;
  private static long longKeyLimaYankee;
  private static long longKeyCharlieCharlie;
  private static int intKeyEchoBravo;
  private static int intKeyJuliettRomeo;
  private static int intKeyGolfOscar;
  private static long longKeyCharlieLima;
  private static long longKeyHotelZulu;
  private static int intKeyIndiaMike;
  private static long longKeyGolfAlpha;
  public static ListTag2 fourthListTag;
  private static int intKeyMikeIndia;
  private static int intKeyBravoXray;
  private static int intKeyGolfFoxtrot;
  private static int intKeyZulu;
  private static int intKeyGolfWhiskey;
  private static long longKeyEchoKilo;
  private static long longKeyBravoYankee;
  private static int intKeyBravoFoxtrot;
  private static long longKeyEchoIndia;
  private static int intKeyCharlieDelta;
  private static int intKeyFoxtrotQuebec;
  private static int intKeyCharlieFoxtrot;
  private static int intKeyJuliettZulu;
  private static int intKeyHotelJuliett;
  private static int intKeyKiloKilo;
  private static long longKeyCharlieGolf;
  private static long longKeyMikeVictor;
  private static long longKeyFoxtrotIndia;
  private static int intKeyJuliettWhiskey;
  private static int intKeyIndiaZulu;
  private static long longKeyDeltaYankee;
  private static int intKeyLimaGolf;
  private static long longKeyDelta;
  private static int intKeyEchoWhiskey;
  private static long longKeyCharlieSierra;
  private static int intKeyBravoVictor;
  private static int intKeyMikeDelta;
  private static int intKeyCharlieAlpha;
  private static int intKeyMikeEcho;
  /**
   * A final reference to an immutable String, so neither the reference nor the text can change
   * after construction.
   */
  private final String name;
  private static int intKeyJuliettPapa;
  private static int intKeyCharlieZulu;
  private static int intKeyKiloXray;
  private static long longKeyJuliettMike;
  private static int intKeyLimaWhiskey;
  private static long longKeyKiloMike;
  private static int intKeyLimaFoxtrot;
  private static long longKeyIndiaUniform;
  private static int intKeyEchoQuebec;
  private static long longKeyDeltaWhiskey;
  private static long longKeyGolfDelta;
  private static int intKeyFoxtrotBravo;
  private static int intKeyDeltaSierra;
  private static int intKeyCharlieBravo;
  private static long longKeyEcho;
  private static long longKeyLimaSierra;
  /**
   * Final int fixed per instance; since it is an int, it can hold negative values unless the code
   * that builds the instance rules them out.
   */
  private final int columns;
  private static int intKeyBravoMike;
  private static long longKeyBravoDelta;
  private static int intKeyDeltaPapa;
  private static long longKeyJuliettYankee;
  private static int intKeyHotelXray;
  private static int intKeyIndiaFoxtrot;
  private static int intKeyKiloHotel;
  /**
   * A second static String array, independent of stringTable; storing into one does not touch the
   * other.
   */
  private static String[] stringCache;
  private static int intKeyAlphaIndia;
  private static int intKeyNovemberAlpha;
  private final boolean enabled;
  private static int intKeyAlphaNovember;
  private static int intKeyCharlie;
  private static long longKeyJuliettTango;
  private static long longKeyDeltaNovember;
  private static long longKeyIndiaPapa;
  private static int intKeyHotelIndia;
  private static int intKeyIndiaQuebec;
  private static long longKeyMikeTango;
  private static int intKeyCharlieIndia;
  private static long longKeyGolfPapa;
  private static int intKeyEchoXray;
  private static int intKeyKiloDelta;
  private static long longKeyIndiaXray;
  private static long longKeyKiloZulu;
  private static long longKeyEchoOscar;
  private static int intKeyKiloVictor;
  private static long longKeyGolfNovember;
  private static int intKeyEchoDelta;
  private static int intKeyLimaDelta;
  private static long longKeyHotelOscar;
  /**
   * Only the reference is final: the list it points to can still gain or lose SceneElement entries
   * if that list allows changes, and every holder of the same list sees such changes.
   */
  private final List<SceneElement> elements;
  private static int intKeyAlphaWhiskey;
  private static int intKeyLimaAlpha;
  private static long longKeyHotelNovember;
  private static int intKeyLimaCharlie;
  private static int intKeyLimaIndia;
  private static int intKeyBravoNovember;
  private static long longKeyGolf;
  private static int intKeyDeltaVictor;
  private static long longKeyIndiaCharlie;
  /**
   * Final String set per instance; like name, both the reference and its text stay fixed.
   */
  private final String prefix;
  private static int intKeyCharlieTango;
  private static int intKeyLimaXray;
  private static long longKeyMikeNovember;
  private static int intKeyBravoIndia;
  private static int intKeyEchoRomeo;
  private static int intKeyDeltaUniform;
  private static int intKeyJuliettJuliett;
  private static int intKeyJuliettLima;
  private static int intKeyMikeWhiskey;
  private static long longKeyBravoTango;
  private static long longKeyDeltaAlpha;
  private static int intKeyHotelAlpha;
  private static long longKeyFoxtrotLima;
  private static long longKeyJuliettFoxtrot;
  /**
   * Final boolean fixed per instance, independent of shown at the field level.
   */
  private final boolean hidden;
  private static long longKeyMikeKilo;
  private static long longKeyCharliePapa;
  private static int intKeyFoxtrotNovember;
  private static long longKeyJuliettHotel;
  private static int intKeyDeltaEcho;
  private static int intKeyJuliettKilo;
  private static int intKeyAlphaUniform;
  private static long longKeyHotelRomeo;
  private static long longKeyEchoLima;
  private static long longKeyIndiaJuliett;
  private static long longKeyDeltaTango;
  private static long longKeyEchoPapa;
  private static int intKeyBravoWhiskey;
  private static long longKeyFoxtrotVictor;
  private static long longKeyDeltaCharlie;
  private static long longKeyJuliettAlpha;
  /**
   * Final boolean set once per instance.
   */
  private final boolean fixed;
  private static int intKeyEchoMike;
  private static int intKeyFoxtrotDelta;
  private static int intKeyAlphaRomeo;
  private static int intKeyLimaHotel;
  private static int intKeyLimaZulu;
  private static int intKeyFoxtrotAlpha;
  /**
   * Final boolean set once per instance; it holds a stored flag and does not itself produce random
   * values.
   */
  private final boolean random;
  private static int intKeyLimaMike;
  private static int intKeyPapa;
  private static long longKeyMikePapa;
  private static long longKeyKiloUniform;
  private static long longKeyIndiaLima;
  private static long longKeyHotelBravo;
  private static int intKeyLimaTango;
  private static int intKeyGolfSierra;
  private static long longKeyFoxtrotYankee;
  private static int intKeyGolfZulu;
  private static long longKeyLimaRomeo;
  public static ListTag2 fifthListTag;
  private static int intKeyLimaVictor;
  private static long longKeyDeltaFoxtrot;
  private static int intKeyLimaBravo;
  private static int intKeyDeltaBravo;
  private static int intKeyJuliettOscar;
  private static long longKeyBravoLima;
  private static int intKeyHotelEcho;
  private static int intKeyIndiaNovember;
  private static int intKeyFoxtrotJuliett;
  private static int intKeyMikeOscar;
  /**
   * Second final int height value, set independently of height.
   */
  private final int height2;
  private static int intKeyHotelCharlie;
  /**
   * Final boolean fixed at construction.
   */
  private final boolean strict;
  private static long longKeyAlphaEcho;
  private static int intKeyGolfVictor;
  private static int intKeyCharlieKilo;
  private static int intKeyCharlieJuliett;
  private static int intKeyBravoCharlie;
  private static int intKeyKiloRomeo;
  private static int intKeyMikeCharlie;
  private static long longKeyIndiaOscar;
  private static int intKeyKiloGolf;
  private static int intKeyBravoUniform;
  private static long longKeyIndiaEcho;
  private static long longKeyFoxtrotEcho;
  private static int intKeyLimaUniform;
  private static int intKeyHotelHotel;
  private static int intKeyKiloLima;
  private static int intKeyYankee;
  private static long longKeyHotelTango;
  private static long longKeyBravoOscar;
  private static long longKeyAlphaBravo;
  private static long longKeyJuliettDelta;
  private static long longKeyGolfUniform;
  private static int intKeyHotelVictor;
  private static int intKeyKiloYankee;
  private static long longKeyKiloNovember;
  private static int intKeyEchoNovember;
  private static int intKeyHotelFoxtrot;
  private static int intKeyAlphaCharlie;
  private static int intKeyKiloJuliett;
  private static long longKeyFoxtrotSierra;
  private static int intKeyIndiaDelta;
  private static int intKeyCharlieWhiskey;
  private static int intKeyJuliettGolf;
  private static int intKeyHotelKilo;
  /**
   * Final boolean set once per instance.
   */
  private final boolean hasShadow;
  private static int intKeyGolfBravo;
  private static int intKeyAlphaXray;
  private static int intKeyIndiaAlpha;
  private static int intKeyJuliettUniform;
  private static long longKeyFoxtrotPapa;
  private static int intKeyCharlieQuebec;
  private static int intKeyJuliettVictor;
  private static int intKeyMikeGolf;
  public static ListTag2 sixthListTag;
  private static int intKeyIndiaKilo;
  private static long longKeyDeltaZulu;
  private static int intKeyDeltaJuliett;
  private static long longKeyEchoYankee;
  private static int intKeyHotelYankee;
  private static int intKeyLimaEcho;
  // evaluates to 0
  private static int intKeyAlpha = 0 >>> 83 | 0 << -83;
  private static long longKeyFoxtrotXray;
  private static int intKeyUniform;
  private static int intKeyKiloWhiskey;
  private static int intKeyAlphaPapa;
  /**
   * Static reference to an instance of this same class, so it keeps that instance reachable while
   * the class stays loaded; null until assigned.
   */
  public static AntiBotState firstState;
  private static long longKeyAlphaJuliett;
  /**
   * Independent of firstState; it may point at the same instance or at a different one, depending
   * on what is stored.
   */
  public static AntiBotState secondState;
  private static int intKeyGolfEcho;
  private static long longKeyHotelQuebec;
  private static long longKeyDeltaHotel;
  private static int intKeyIndiaYankee;
  private static long longKeyEchoCharlie;
  private static long longKeyHotelGolf;
  private static int intKeyFoxtrotTango;
  private static long longKeyLimaLima;
  /**
   * Final int fixed per instance; arithmetic on it elsewhere follows normal int rules and wraps
   * past 2147483647.
   */
  private final int count;
  private static long longKeyDeltaQuebec;
  private static long longKeyFoxtrotFoxtrot;
  /**
   * Final String reference held alongside name and prefix; each of the three is assigned on its
   * own.
   */
  private final String label;
  /**
   * Third shared AntiBotState slot, null until assigned, like the other two.
   */
  public static AntiBotState thirdState;
  /**
   * Static float without an initializer, so it starts at 0.0f.
   */
  private static float floatKeyFoxtrotMike;
  private static long longKeyAlphaSierra;
  private static long longKeyJuliettNovember;
  private static int intKeyJuliettXray;
  private static long longKeyQuebec;
  private static int intKeyHotelSierra;
  private static int intKeyBravoBravo;
  private static long longKeyFoxtrotUniform;
  private static long longKeyMikeMike;
  private static long longKeyAlphaYankee;
  private static int intKeyLimaOscar;
  private static int intKeyJuliettBravo;
  private static long longKeyGolfGolf;
  private static int intKeyMikeZulu;
  private static int intKeyKiloCharlie;
  private static int intKeyIndiaRomeo;
  private static long longKeyCharlie;
  private static int intKeyBravoRomeo;
  private static long longKeyHotelUniform;
  private static long longKeyDeltaLima;
  private static int intKeyLimaKilo;
  /**
   * Final int set per instance; nothing in this class checks it against count.
   */
  private final int limit;
  private static long longKeyNovemberBravo;
  private static int intKeyKiloPapa;
  /**
   * Final float, so it follows IEEE 754 rules: besides ordinary values it can hold NaN or an
   * infinity if those are assigned, and comparisons with NaN are always false.
   */
  private final float ratio;
  /**
   * Final boolean fixed at construction.
   */
  private final boolean timed;
  private static int intKeyMikeFoxtrot;
  private static long longKeyAlphaHotel;
  private static long longKeyEchoEcho;
  private static int intKeyJuliettEcho;
  private static long longKeyTango;
  private static int intKeyGolfXray;
  private static int intKeyMikeUniform;
  private static int intKeyBravoQuebec;
  private static long longKeyGolfCharlie;
  private static long longKeyCharlieXray;
  private static long longKeyBravoSierra;
  private static int intKeyBravoJuliett;
  private static int intKeyAlphaAlpha;
  private static int intKeyAlphaLima;
  /**
   * Computed once during class initialization: Long.reverse flips the order of all 64 bits of the
   * literal, so bit 0 moves to bit 63, bit 1 to bit 62, and so on.
   */
  private static long longKeyBravo = Long.reverse(-3277909012084597201L);
  private static int intKeyMikeAlpha;
  private static int intKeyAlphaQuebec;
  private static int intKeyGolfLima;
  private static int intKeyEchoHotel;
  private static int intKeyJuliettQuebec;
  private static int intKeyOscar;
  private static long longKeyVictor;
  private static long longKeyIndiaBravo;
  private static long longKeyEchoFoxtrot;
  private static int intKeyBravoAlpha;
  private static int intKeyEchoUniform;
  private static int intKeyAlphaVictor;
  private static int intKeyDeltaRomeo;
  private static int intKeyBravoZulu;
  private static long longKeyMikeYankee;
  private static int intKeyLimaJuliett;
  private static int intKeyDeltaXray;
  private static long longKeyMikeSierra;
  private static int intKeyKiloFoxtrot;
  private static int intKeyHotelPapa;
  private static int intKeyIndiaVictor;
  private static int intKeyCharlieYankee;
  private static long longKeyBravoKilo;
  private static int intKeyFoxtrotRomeo;
  private static int intKeyKiloBravo;
  private static int intKeyFoxtrot;
  private static long longKeyAlphaKilo;
  private static int intKeyIndiaTango;
  private static long longKeyFoxtrotKilo;
  private static int intKeyKiloOscar;
  private static int intKeyLimaPapa;
  private static int intKeyMikeRomeo;
  /**
   * Final int per instance; nothing here gives its unit or restricts its range.
   */
  private final int delay;
  private static int intKeyFoxtrotWhiskey;
  private static int intKeyEchoAlpha;
  private static long longKeyMikeQuebec;
  private static long longKeyCharlieRomeo;
  private static long longKeyGolfJuliett;
  private static long longKeyMikeXray;
  private static long longKeyAlphaMike;
  /**
   * Final float fixed per instance, stored apart from ratio; the same IEEE 754 rules apply to it.
   */
  private final float scale;
}
