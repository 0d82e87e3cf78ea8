/*
 * Builds preset captcha settings and NBT compound tags once, at class load, and keeps them in
 * static fields. The static initializer first rebuilds its numeric constants from literals with
 * Long.reverse, Integer.reverse and bit rotations. It then allocates two string arrays and calls
 * initStringTables. With those in place it creates three CaptchaConfig presets from helper-made
 * strings, int and boolean settings and CaptchaEntry lists. Finally it fills seven CompoundTag
 * fields through load and deserialize. Each step reads constants set by an earlier step, so the
 * order of the block must be kept.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CompoundTag;
import java.io.IOException;
import java.util.List;

/**
 * Aside from the one instance list, all state sits in static fields that the static initializer
 * sets, so the first use of the class runs the whole setup below.
 */
public class CaptchaConfig {

  /**
   * Like the other int and long fields in this run of declarations, this is private and static and
   * gets its value from the static initializer, not from a constructor.
   */
  private static long ekTicks;
  private static long foTicks;
  private static long gtTicks;
  private static int dkCount;
  private static int lfCount;
  private static int ceCount;
  private static long doTicks;
  private static int btCount;
  private static int dhCount;
  private static long geTicks;
  private static int keCount;
  private static int kuCount;
  private static long bdTicks;
  private static int dnCount;
  private static int kzCount;
  private static int euCount;
  private static int countA;
  private static int mxCount;
  private static int kwCount;
  private static int dcCount;
  private static int inCount;
  private static int krCount;
  private static long adTicks;
  private static int deCount;
  private static int mhCount;
  private static long fnTicks;
  private static int ikCount;
  /**
   * Public and not final, so other code can replace it; it stays null until the static block
   * reaches its deserialize call, and stays null for good if an earlier step throws.
   */
  public static CompoundTag defaultResponse;
  private static int khCount;
  private static long gsTicks;
  private static long qTicks;
  private static long cuTicks;
  private static int kiCount;
  private static int dzCount;
  private static int ebCount;
  private static long hxTicks;
  /**
   * The only instance field in the declarations; being final, it is fixed once the object is
   * built, so each preset's entry list is set at construction and never swapped.
   */
  private final List<CaptchaEntry> entries;
  private static long abTicks;
  private static long iuTicks;
  private static int idCount;
  private static int bhCount;
  private static int juCount;
  private static long coTicks;
  private static int ijCount;
  private static long ccTicks;
  private static int dwCount;
  private static int mlCount;
  private static int luCount;
  private static int liCount;
  private static int cyCount;
  private static long kxTicks;
  private static int fcCount;
  private static long hoTicks;
  private static long axTicks;
  private static long ftTicks;
  private static int aeCount;
  private static int cnCount;
  private static long lxTicks;
  private static long hiTicks;
  private static long dfTicks;
  private static int flagsA;
  private static long gpTicks;
  /**
   * Filled by load with two sources; as the first assignment in the try block, it is the first tag
   * set, and any IOException there stops the rest of the block.
   */
  public static CompoundTag fallbackResponse;
  private static int cjCount;
  private static int dqCount;
  private static long fqTicks;
  private static long alTicks;
  private static int arCount;
  private static long checksumLongA;
  private static int lpCount;
  private static int lwCount;
  private static int jlCount;
  private static long jvTicks;
  private static int eqCount;
  /**
   * Public, static and mutable; the static block stores the second preset here, and any caller may
   * later overwrite it with another CaptchaConfig.
   */
  public static CaptchaConfig instance;
  private static long checksumLongB;
  private static long ezTicks;
  private static long fvTicks;
  private static long lsTicks;
  private static int flagsB;
  private static int ktCount;
  private static long ejTicks;
  private static int lhCount;
  private static long huTicks;
  private static long cqTicks;
  private static long ehTicks;
  private static int miCount;
  private static long dpTicks;
  private static int myCount;
  private static long jkTicks;
  private static long b2Ticks;
  private static int egCount;
  private static int muCount;
  private static int leCount;
  private static int emCount;
  private static int boCount;
  private static long dxTicks;
  private static int mkCount;
  /**
   * Gets its value from Long.reverse of the same literal used for several Ticks fields, so it
   * holds the same value as those fields.
   */
  private static long cacheKey;
  private static int ciCount;
  private static long faTicks;
  /**
   * Set from Long.reverse of the same literal as cacheKey, so both fields end up equal after class
   * load.
   */
  private static long dataKey;
  private static int kbCount;
  private static int jyCount;
  private static int gzCount;
  private static int ljCount;
  private static long nbTicks;
  private static int dlCount;
  private static long cTicks;
  private static int eiCount;
  private static int pCount;
  private static int grCount;
  private static int amCount;
  private static int ipCount;
  private static int cpCount;
  private static int kfCount;
  private static int bvCount;
  private static long heightLong;
  private static int uCount;
  private static long aiTicks;
  private static long vTicks;
  private static int mqCount;
  private static int hdCount;
  private static int fgCount;
  private static int fmCount;
  private static int buCount;
  private static int hvCount;
  /**
   * Last tag assigned in the try block, so it is set only if every earlier load and deserialize
   * call finished without an IOException.
   */
  public static CompoundTag fifthSingleTag;
  private static long jfTicks;
  private static int avCount;
  private static int jpCount;
  private static long daTicks;
  private static int fwCount;
  private static long nfTicks;
  private static long ihTicks;
  private static long jbTicks;
  private static long kkTicks;
  private static int maCount;
  private static long fyTicks;
  private static long efTicks;
  private static int jiCount;
  private static int dvCount;
  private static int bpCount;
  private static long fdTicks;
  private static long djTicks;
  private static long deltaLongA;
  private static long drTicks;
  private static long lkTicks;
  private static int kgCount;
  private static long llTicks;
  private static int hmCount;
  private static long deltaLongB;
  private static int ayCount;
  private static int biCount;
  /**
   * Built by load from two sources, like fallbackResponse, rather than by deserialize from one.
   */
  public static CompoundTag captchaHandlerB;
  private static int acCount;
  private static long mpTicks;
  private static long aoTicks;
  private static int kaCount;
  private static int gdCount;
  private static int ndCount;
  private static int lmCount;
  private static long hrTicks;
  private static long asTicks;
  private static long ifTicks;
  private static long hkTicks;
  private static int kvCount;
  private static long bwTicks;
  private static int cfCount;
  private static long etTicks;
  private static int jsCount;
  private static int enCount;
  private static long clTicks;
  private static long jjTicks;
  private static int brCount;
  private static int cursorA;
  private static long ewTicks;
  private static long icTicks;
  private static long mwTicks;
  private static int aaCount;
  private static long ghTicks;
  private static long itTicks;
  private static int cmCount;
  private static long exTicks;
  private static int fzCount;
  private static int oCount;
  private static int dtCount;
  private static long eeTicks;
  private static long g2Ticks;
  private static int bmCount;
  /**
   * The only float field here; its value is made by reinterpreting an int bit pattern, not by a
   * numeric conversion.
   */
  private static float fjRatio;
  private static int mgCount;
  private static int byCount;
  private static long crTicks;
  private static long eoTicks;
  private static int kqCount;
  private static long cbTicks;
  private static long bgTicks;
  private static int cursorB;

  static {
    // Constants are kept obscured and rebuilt through bit reversal and rotation
    b2Ticks = Long.reverse(8575211953605965842L);
    // Integer.reverse mirrors the 32 bits of an int, moving bit 0 to bit 31; applying it twice
    // gives back the original value.
    c3Count = Integer.reverse(Integer.MIN_VALUE);
    cacheKey = Long.reverse(-4539270161296918510L);
    e3Ticks = Long.reverse(-5332261958806667264L);
    f2Count = Integer.reverse(1073741824);
    g2Ticks = Long.reverse(-4539270161296918510L);
    h2Ticks = Long.reverse(-5332261958806667264L);
    // The pattern x >>> n | x << -n is a right rotation by n. An int shift uses only the low five
    // bits of its distance, so 219 acts as 219 & 31 = 27 and -219 as 5, and the two parts together
    // rotate by 27. The & ~0 keeps every bit, because ~0 has all 32 bits set.
    oCount = (402653184 >>> 219 | 402653184 << -219) & ~0;
    // Rotating -1, which has all bits set, gives -1 again whatever the distance, so this yields
    // -1.
    pCount = -1 >>> 82 | -1 << -82;
    qTicks = Long.reverse(8575211953605965842L);
    // Because shift has lower precedence than addition, << ~48 + 1 means << (~48 + 1), and ~48 + 1
    // is -49 + 1 = -48 in two's complement. Both 48 and -48 reduce to 16 under the low-five-bit
    // rule, so this rotates the literal by 16.
    rCount = (262144 >>> 48 | 262144 << ~48 + 1) & ~0;
    CaptchaConfig.sCount = -1 >>> 246 | -1 << -246;
    tTicks = Long.reverse(8575211953605965842L);
    uCount = (335544320 >>> 122 | 335544320 << -122) & ~0;
    vTicks = Long.reverse(8575211953605965842L);
    wCount = (98304 >>> 78 | 98304 << -78) & ~0;
    xTicks = Long.reverse(-4539270161296918510L);
    yTicks = Long.reverse(-5332261958806667264L);
    zCount = (80 >>> 35 | 80 << ~35 + 1) & ~0;
    aaCount = (14336 >>> 11 | 14336 << ~11 + 1) & ~0;
    abTicks = Long.reverse(8575211953605965842L);
    acCount = (134217728 >>> 152 | 134217728 << ~152 + 1) & ~0;
    adTicks = Long.reverse(8575211953605965842L);
    aeCount = Integer.reverse(-1879048192);
    afCount = (-1 >>> 93 | -1 << ~93 + 1) & ~0;
    agTicks = Long.reverse(8575211953605965842L);
    ahCount = Integer.reverse(1342177280);
    aiTicks = Long.reverse(8575211953605965842L);
    ajCount = (5767168 >>> 211 | 5767168 << -211) & ~0;
    akTicks = Long.reverse(-4539270161296918510L);
    alTicks = Long.reverse(-5332261958806667264L);
    amCount = Integer.reverse(805306368);
    anTicks = Long.reverse(-4539270161296918510L);
    aoTicks = Long.reverse(-5332261958806667264L);
    apCount = Integer.reverse(Integer.MIN_VALUE);
    // Reversing zero gives zero, so this field is 0, and any != 0 test on it is false.
    aqCount = Integer.reverse(0);
    arCount = Integer.reverse(-1342177280);
    asTicks = Long.reverse(8575211953605965842L);
    atCount = 16 >>> 132 | 16 << -132;
    auCount = Integer.reverse(0);
    avCount = Integer.reverse(1879048192);
    awCount = (-1 >>> 22 | -1 << -22) & ~0;
    axTicks = Long.reverse(8575211953605965842L);
    ayCount = (1073741824 >>> 126 | 1073741824 << ~126 + 1) & ~0;
    azCount = Integer.reverse(0);
    baCount = Integer.reverse(-268435456);
    bbTicks = Long.reverse(-4539270161296918510L);
    bcTicks = Long.reverse(-5332261958806667264L);
    bdTicks = Long.reverse(640637046993453056L);
    beCount = Integer.reverse(134217728);
    bfTicks = Long.reverse(-4539270161296918510L);
    bgTicks = Long.reverse(-5332261958806667264L);
    bhCount = Integer.reverse(0);
    biCount = 142606336 >>> 23 | 142606336 << ~23 + 1;
    bjCount = (-1 >>> 82 | -1 << ~82 + 1) & ~0;
    bkTicks = Long.reverse(8575211953605965842L);
    blCount = 36 >>> 161 | 36 << ~161 + 1;
    // Reversing -1 keeps every bit set, so this field is -1.
    bmCount = Integer.reverse(-1);
    bnTicks = Long.reverse(8575211953605965842L);
    boCount = 16777216 >>> 152 | 16777216 << -152;
    // Rotating zero gives zero for any distance, so the shift count here has no effect.
    bpCount = (0 >>> 202 | 0 << -202) & ~0;
    bqCount = Integer.reverse(-939524096);
    brCount = -1 >>> 75 | -1 << ~75 + 1;
    bsTicks = Long.reverse(8575211953605965842L);
    btCount = 4 >>> 194 | 4 << -194;
    buCount = 0 >>> 197 | 0 << ~197 + 1;
    bvCount = 1280 >>> 70 | 1280 << ~70 + 1;
    bwTicks = Long.reverse(-4539270161296918510L);
    bxTicks = Long.reverse(-5332261958806667264L);
    byCount = (2 >>> 33 | 2 << -33) & ~0;
    bzCount = Integer.reverse(0);
    caCount = (-1476395008 >>> 27 | -1476395008 << ~27 + 1) & ~0;
    cbTicks = Long.reverse(-4539270161296918510L);
    ccTicks = Long.reverse(-5332261958806667264L);
    cdCount = Integer.reverse(Integer.MIN_VALUE);
    ceCount = 0 >>> 202 | 0 << ~202 + 1;
    cfCount = 1476395008 >>> 186 | 1476395008 << ~186 + 1;
    cgCount = -1 >>> 31 | -1 << ~31 + 1;
    chTicks = Long.reverse(8575211953605965842L);
    ciCount = 8388608 >>> 151 | 8388608 << ~151 + 1;
    cjCount = Integer.reverse(0);
    ckCount = Integer.reverse(-402653184);
    clTicks = Long.reverse(8575211953605965842L);
    cmCount = Integer.reverse(402653184);
    cnCount = (-1 >>> 45 | -1 << ~45 + 1) & ~0;
    coTicks = Long.reverse(8575211953605965842L);
    cpCount = 1677721600 >>> 154 | 1677721600 << -154;
    cqTicks = Long.reverse(-4539270161296918510L);
    crTicks = Long.reverse(-5332261958806667264L);
    csCount = Integer.reverse(1476395008);
    ctTicks = Long.reverse(-4539270161296918510L);
    cuTicks = Long.reverse(-5332261958806667264L);
    cvCount = (864 >>> 229 | 864 << -229) & ~0;
    cwCount = -1 >>> 45 | -1 << ~45 + 1;
    cxTicks = Long.reverse(8575211953605965842L);
    cyCount = 917504 >>> 47 | 917504 << -47;
    czTicks = Long.reverse(-4539270161296918510L);
    daTicks = Long.reverse(-5332261958806667264L);
    dbCount = (-805306367 >>> 28 | -805306367 << -28) & ~0;
    dcCount = Integer.reverse(-1);
    ddTicks = Long.reverse(8575211953605965842L);
    deCount = Integer.reverse(2013265920);
    dfTicks = Long.reverse(-4539270161296918510L);
    dgTicks = Long.reverse(-5332261958806667264L);
    dhCount = Integer.reverse(-134217728);
    diTicks = Long.reverse(-4539270161296918510L);
    djTicks = Long.reverse(-5332261958806667264L);
    dkCount = 4 >>> 61 | 4 << ~61 + 1;
    dlCount = -1 >>> 10 | -1 << -10;
    dmTicks = Long.reverse(8575211953605965842L);
    dnCount = 2162688 >>> 48 | 2162688 << -48;
    doTicks = Long.reverse(-4539270161296918510L);
    dpTicks = Long.reverse(-5332261958806667264L);
    dqCount = 2176 >>> 6 | 2176 << ~6 + 1;
    drTicks = Long.reverse(8575211953605965842L);
    dsCount = 8960 >>> 168 | 8960 << -168;
    dtCount = Integer.reverse(-1);
    duTicks = Long.reverse(8575211953605965842L);
    dvCount = Integer.reverse(603979776);
    dwCount = Integer.reverse(-1);
    dxTicks = Long.reverse(8575211953605965842L);
    dyCount = 155189248 >>> 246 | 155189248 << -246;
    dzCount = Integer.reverse(-1);
    eaTicks = Long.reverse(8575211953605965842L);
    ebCount = Integer.reverse(1677721600);
    ecTicks = Long.reverse(8575211953605965842L);
    edCount = Integer.reverse(-469762048);
    eeTicks = Long.reverse(-4539270161296918510L);
    efTicks = Long.reverse(-5332261958806667264L);
    egCount = Integer.reverse(335544320);
    ehTicks = Long.reverse(8575211953605965842L);
    eiCount = Integer.reverse(-1811939328);
    ejTicks = Long.reverse(-4539270161296918510L);
    ekTicks = Long.reverse(-5332261958806667264L);
    elCount = (1280 >>> 167 | 1280 << ~167 + 1) & ~0;
    // A rotation distance of zero leaves the literal as it is, because both >>> 0 and << 0 return
    // their operand unchanged.
    emCount = (42 >>> 0 | 42 << -0) & ~0;
    enCount = (-1 >>> 61 | -1 << ~61 + 1) & ~0;
    eoTicks = Long.reverse(8575211953605965842L);
    epCount = (44032 >>> 42 | 44032 << ~42 + 1) & ~0;
    eqCount = -1 >>> 107 | -1 << ~107 + 1;
    erTicks = Long.reverse(8575211953605965842L);
    esCount = (2883584 >>> 144 | 2883584 << -144) & ~0;
    etTicks = Long.reverse(8575211953605965842L);
    euCount = Integer.reverse(1342177280);
    evCount = Integer.reverse(-1275068416);
    ewTicks = Long.reverse(-4539270161296918510L);
    exTicks = Long.reverse(-5332261958806667264L);
    eyCount = Integer.reverse(1946157056);
    ezTicks = Long.reverse(-4539270161296918510L);
    faTicks = Long.reverse(-5332261958806667264L);
    fbCount = (-2147483625 >>> 159 | -2147483625 << ~159 + 1) & ~0;
    fcCount = (-1 >>> 80 | -1 << -80) & ~0;
    fdTicks = Long.reverse(8575211953605965842L);
    feCount = (25165824 >>> 115 | 25165824 << -115) & ~0;
    ffTicks = Long.reverse(8575211953605965842L);
    fgCount = (49 >>> 192 | 49 << -192) & ~0;
    dataKey = Long.reverse(-4539270161296918510L);
    fiTicks = Long.reverse(-5332261958806667264L);
    // Float.intBitsToFloat reads the reversed int as a raw IEEE 754 single-precision bit pattern,
    // so a single flipped bit in the literal can change sign, exponent or mantissa rather than the
    // value by one unit.
    fjRatio = Float.intBitsToFloat(Integer.reverse(-1288490052));
    fkCount = 3200 >>> 134 | 3200 << ~134 + 1;
    flTicks = Long.reverse(8575211953605965842L);
    fmCount = Integer.reverse(-872415232);
    fnTicks = Long.reverse(-4539270161296918510L);
    foTicks = Long.reverse(-5332261958806667264L);
    fpCount = Integer.reverse(738197504);
    fqTicks = Long.reverse(8575211953605965842L);
    frCount = Integer.reverse(-1409286144);
    fsCount = Integer.reverse(-1);
    ftTicks = Long.reverse(8575211953605965842L);
    fuCount = Integer.reverse(1811939328);
    fvTicks = Long.reverse(8575211953605965842L);
    fwCount = Integer.reverse(-335544320);
    fxTicks = Long.reverse(-4539270161296918510L);
    fyTicks = Long.reverse(-5332261958806667264L);
    fzCount = Integer.reverse(Integer.MIN_VALUE);
    gaCount = Integer.reverse(469762048);
    gbTicks = Long.reverse(-4539270161296918510L);
    gcTicks = Long.reverse(-5332261958806667264L);
    gdCount = (116736 >>> 139 | 116736 << -139) & ~0;
    geTicks = Long.reverse(8575211953605965842L);
    gfCount = Integer.reverse(1543503872);
    ggTicks = Long.reverse(-4539270161296918510L);
    ghTicks = Long.reverse(-5332261958806667264L);
    giCount = Integer.reverse(-603979776);
    gjTicks = Long.reverse(-4539270161296918510L);
    gkTicks = Long.reverse(-5332261958806667264L);
    flagsA = Integer.reverse(1006632960);
    gmCount = Integer.reverse(-1);
    deltaLongB = Long.reverse(8575211953605965842L);
    goCount = Integer.reverse(-1140850688);
    gpTicks = Long.reverse(8575211953605965842L);
    gqCount = Integer.reverse(1342177280);
    grCount = Integer.reverse(2080374784);
    gsTicks = Long.reverse(-4539270161296918510L);
    gtTicks = Long.reverse(-5332261958806667264L);
    guCount = -134217727 >>> 27 | -134217727 << ~27 + 1;
    flagsB = -1 >>> 163 | -1 << ~163 + 1;
    gwTicks = Long.reverse(8575211953605965842L);
    cursorA = 4096 >>> 166 | 4096 << ~166 + 1;
    checksumLongA = Long.reverse(8575211953605965842L);
    gzCount = 1064960 >>> 206 | 1064960 << -206;
    haTicks = Long.reverse(-4539270161296918510L);
    hbTicks = Long.reverse(-5332261958806667264L);
    hcCount = 0 >>> 216 | 0 << ~216 + 1;
    hdCount = Integer.reverse(Integer.MIN_VALUE);
    heCount = Integer.reverse(1107296256);
    hfTicks = Long.reverse(8575211953605965842L);
    hgCount = Integer.reverse(-1040187392);
    hhTicks = Long.reverse(-4539270161296918510L);
    hiTicks = Long.reverse(-5332261958806667264L);
    hjCount = Integer.reverse(570425344);
    hkTicks = Long.reverse(-4539270161296918510L);
    hlTicks = Long.reverse(-5332261958806667264L);
    hmCount = 1073741841 >>> 222 | 1073741841 << ~222 + 1;
    hnCount = -1 >>> 13 | -1 << ~13 + 1;
    hoTicks = Long.reverse(8575211953605965842L);
    countA = Integer.reverse(1644167168);
    hqTicks = Long.reverse(-4539270161296918510L);
    hrTicks = Long.reverse(-5332261958806667264L);
    hsCount = 74448896 >>> 180 | 74448896 << ~180 + 1;
    htTicks = Long.reverse(-4539270161296918510L);
    huTicks = Long.reverse(-5332261958806667264L);
    hvCount = 4608 >>> 134 | 4608 << ~134 + 1;
    cursorB = Integer.reverse(-1);
    hxTicks = Long.reverse(8575211953605965842L);
    hyCount = (1196032 >>> 238 | 1196032 << ~238 + 1) & ~0;
    hzTicks = Long.reverse(8575211953605965842L);
    iaCount = Integer.reverse(1375731712);
    checksumLongB = Long.reverse(-4539270161296918510L);
    icTicks = Long.reverse(-5332261958806667264L);
    idCount = 19200 >>> 136 | 19200 << -136;
    ieTicks = Long.reverse(-4539270161296918510L);
    ifTicks = Long.reverse(-5332261958806667264L);
    igCount = Integer.reverse(838860800);
    ihTicks = Long.reverse(-4539270161296918510L);
    iiTicks = Long.reverse(-5332261958806667264L);
    ijCount = 16384 >>> 111 | 16384 << ~111 + 1;
    ikCount = Integer.reverse(-1308622848);
    ilTicks = Long.reverse(-4539270161296918510L);
    imTicks = Long.reverse(-5332261958806667264L);
    inCount = Integer.reverse(1912602624);
    ioTicks = Long.reverse(8575211953605965842L);
    ipCount = (41418752 >>> 115 | 41418752 << ~115 + 1) & ~0;
    iqTicks = Long.reverse(-4539270161296918510L);
    irTicks = Long.reverse(-5332261958806667264L);
    isCount = (-2147483646 >>> 187 | -2147483646 << -187) & ~0;
    itTicks = Long.reverse(-4539270161296918510L);
    iuTicks = Long.reverse(-5332261958806667264L);
    ivCount = Integer.reverse(-1979711488);
    heightLong = Long.reverse(8575211953605965842L);
    ixCount = Integer.reverse(1241513984);
    iyTicks = Long.reverse(-4539270161296918510L);
    izTicks = Long.reverse(-5332261958806667264L);
    jaCount = 169984 >>> 43 | 169984 << ~43 + 1;
    jbTicks = Long.reverse(-4539270161296918510L);
    deltaLongA = Long.reverse(-5332261958806667264L);
    jdCount = Integer.reverse(704643072);
    jeTicks = Long.reverse(-4539270161296918510L);
    jfTicks = Long.reverse(-5332261958806667264L);
    jgCount = Integer.reverse(-436207616);
    jhCount = (52736 >>> 137 | 52736 << ~137 + 1) & ~0;
    jiCount = -1442840576 >>> 153 | -1442840576 << -153;
    jjTicks = Long.reverse(-4539270161296918510L);
    jkTicks = Long.reverse(-5332261958806667264L);
    CaptchaConfig.jlCount = Integer.reverse(0);
    CaptchaConfig.jmCount = 0 >>> 79 | 0 << ~79 + 1;
    CaptchaConfig.jnCount = Integer.reverse(0);
    CaptchaConfig.joCount = Integer.reverse(Integer.MIN_VALUE);
    jpCount = (1376 >>> 4 | 1376 << ~4 + 1) & ~0;
    jqTicks = Long.reverse(8575211953605965842L);
    CaptchaConfig.jrCount = Integer.reverse(0);
    CaptchaConfig.jsCount = (131072 >>> 145 | 131072 << -145) & ~0;
    CaptchaConfig.jtCount = 64 >>> 70 | 64 << ~70 + 1;
    juCount = Integer.reverse(-369098752);
    jvTicks = Long.reverse(-4539270161296918510L);
    jwTicks = Long.reverse(-5332261958806667264L);
    CaptchaConfig.jxCount = Integer.reverse(Integer.MIN_VALUE);
    CaptchaConfig.jyCount = 0 >>> 161 | 0 << -161;
    CaptchaConfig.jzCount = Integer.reverse(0);
    CaptchaConfig.kaCount = Integer.reverse(8388608);
    CaptchaConfig.kbCount = Integer.reverse(0);
    CaptchaConfig.kcCount = (0 >>> 65 | 0 << -65) & ~0;
    CaptchaConfig.kdCount = 0 >>> 178 | 0 << ~178 + 1;
    CaptchaConfig.keCount = (2097152 >>> 141 | 2097152 << ~141 + 1) & ~0;
    kfCount = Integer.reverse(-1073741824);
    kgCount = Integer.reverse(0);
    khCount = Integer.reverse(Integer.MIN_VALUE);
    kiCount = Integer.reverse(1073741824);
    kjCount = Integer.reverse(436207616);
    kkTicks = Long.reverse(-4539270161296918510L);
    klTicks = Long.reverse(-5332261958806667264L);
    CaptchaConfig.kmCount = Integer.reverse(-1);
    CaptchaConfig.knCount = Integer.reverse(1073741824);
    CaptchaConfig.koCount = 0 >>> 199 | 0 << -199;
    CaptchaConfig.kpCount = (256 >>> 136 | 256 << -136) & ~0;
    kqCount = Integer.reverse(-1711276032);
    krCount = -1 >>> 27 | -1 << ~27 + 1;
    ksTicks = Long.reverse(8575211953605965842L);
    CaptchaConfig.ktCount = Integer.reverse(0);
    CaptchaConfig.kuCount = 1024 >>> 234 | 1024 << -234;
    CaptchaConfig.kvCount = 32 >>> 133 | 32 << ~133 + 1;
    kwCount = 5760 >>> 198 | 5760 << ~198 + 1;
    kxTicks = Long.reverse(-4539270161296918510L);
    kyTicks = Long.reverse(-5332261958806667264L);
    CaptchaConfig.kzCount = (8 >>> 195 | 8 << ~195 + 1) & ~0;
    CaptchaConfig.laCount = 0 >>> 44 | 0 << ~44 + 1;
    CaptchaConfig.lbCount = Integer.reverse(0);
    CaptchaConfig.lcCount = 8 >>> 59 | 8 << -59;
    CaptchaConfig.ldCount = 0 >>> 225 | 0 << -225;
    CaptchaConfig.leCount = 0 >>> 250 | 0 << -250;
    CaptchaConfig.lfCount = Integer.reverse(0);
    CaptchaConfig.lgCount = (32768 >>> 103 | 32768 << -103) & ~0;
    lhCount = Integer.reverse(Integer.MIN_VALUE);
    liCount = Integer.reverse(0);
    ljCount = Integer.reverse(-637534208);
    lkTicks = Long.reverse(-4539270161296918510L);
    llTicks = Long.reverse(-5332261958806667264L);
    CaptchaConfig.lmCount = (1048576 >>> 20 | 1048576 << -20) & ~0;
    CaptchaConfig.lnCount = 48 >>> 68 | 48 << -68;
    CaptchaConfig.loCount = Integer.reverse(0);
    CaptchaConfig.lpCount = 512 >>> 9 | 512 << -9;
    lqCount = 23 >>> 94 | 23 << ~94 + 1;
    lrTicks = Long.reverse(-4539270161296918510L);
    lsTicks = Long.reverse(-5332261958806667264L);
    CaptchaConfig.ltCount = (0 >>> 237 | 0 << ~237 + 1) & ~0;
    CaptchaConfig.luCount = Integer.reverse(Integer.MIN_VALUE);
    CaptchaConfig.lvCount = 1048576 >>> 212 | 1048576 << -212;
    lwCount = (761856 >>> 141 | 761856 << ~141 + 1) & ~0;
    lxTicks = Long.reverse(8575211953605965842L);
    CaptchaConfig.lyCount = Integer.reverse(Integer.MIN_VALUE);
    CaptchaConfig.lzCount = 0 >>> 12 | 0 << -12;
    CaptchaConfig.maCount = 0 >>> 199 | 0 << ~199 + 1;
    // Rotating Integer.MIN_VALUE moves its one set bit; the distance 87 reduces to 87 & 31 = 23.
    CaptchaConfig.mbCount = (Integer.MIN_VALUE >>> 87
        | Integer.MIN_VALUE << -87) & ~0;
    CaptchaConfig.mcCount = (0 >>> 246 | 0 << ~246 + 1) & ~0;
    CaptchaConfig.mdCount = 0 >>> 192 | 0 << -192;
    CaptchaConfig.meCount = Integer.reverse(0);
    CaptchaConfig.mfCount = Integer.reverse(8388608);
    mgCount = Integer.reverse(Integer.MIN_VALUE);
    mhCount = Integer.reverse(0);
    miCount = (12320768 >>> 81 | 12320768 << -81) & ~0;
    mjTicks = Long.reverse(8575211953605965842L);
    mkCount = 398458880 >>> 54 | 398458880 << -54;
    mlCount = Integer.reverse(-1);
    mmTicks = Long.reverse(8575211953605965842L);
    mnCount = (201326592 >>> 181 | 201326592 << -181) & ~0;
    moTicks = Long.reverse(-4539270161296918510L);
    mpTicks = Long.reverse(-5332261958806667264L);
    mqCount = 776 >>> 131 | 776 << ~131 + 1;
    mrTicks = Long.reverse(8575211953605965842L);
    msCount = Integer.reverse(1174405120);
    mtTicks = Long.reverse(8575211953605965842L);
    muCount = Integer.reverse(-973078528);
    mvTicks = Long.reverse(-4539270161296918510L);
    mwTicks = Long.reverse(-5332261958806667264L);
    mxCount = 209715200 >>> 149 | 209715200 << ~149 + 1;
    myCount = (-1 >>> 85 | -1 << -85) & ~0;
    mzTicks = Long.reverse(8575211953605965842L);
    naCount = 26476544 >>> 178 | 26476544 << -178;
    nbTicks = Long.reverse(-4539270161296918510L);
    ncTicks = Long.reverse(-5332261958806667264L);
    ndCount = Integer.reverse(1711276032);
    neTicks = Long.reverse(-4539270161296918510L);
    nfTicks = Long.reverse(-5332261958806667264L);
    // The array sizes come from jgCount and jhCount, set above; a negative size would throw
    // NegativeArraySizeException and leave the class uninitialized.
    decodedStrings = new String[jgCount];
    encodedStrings = new String[jhCount];
    // Runs only after both arrays exist and before any preset string helper is called, so the
    // helpers below are not called until both tables have been created.
    initStringTables();

    // Built-in presets
    String firstLeading = firstPresetLeadingString(jiCount, jjTicks ^ jkTicks);
    // Each local copies the static field of the same name and hides it for the rest of the block;
    // the later CaptchaConfig.x reads still reach the static fields.
    int jlCount = CaptchaConfig.jlCount;
    int jmCount = CaptchaConfig.jmCount;
    int jnCount = CaptchaConfig.jnCount;
    int joCount = CaptchaConfig.joCount;
    // Unlike the leading and trailing strings, this call passes a single long field rather than an
    // XOR of two.
    String firstMiddle = firstPresetMiddleString(jpCount, jqTicks);
    int jrCount = CaptchaConfig.jrCount;
    int jsCount = CaptchaConfig.jsCount;
    int jtCount = CaptchaConfig.jtCount;
    String firstTrailing = firstPresetTrailingString(juCount, jvTicks ^ jwTicks);
    int jxCount = CaptchaConfig.jxCount;
    int jyCount = CaptchaConfig.jyCount;
    int jzCount = CaptchaConfig.jzCount;
    int kaCount = CaptchaConfig.kaCount;
    int kbCount = CaptchaConfig.kbCount;
    int kcCount = CaptchaConfig.kcCount;
    int kdCount = CaptchaConfig.kdCount;
    int keCount = CaptchaConfig.keCount;
    // The array length comes from kfCount, and the three stores below use the slots named by
    // kgCount, khCount and kiCount. An index outside the length throws
    // ArrayIndexOutOfBoundsException during class load, and a slot left unfilled stays null inside
    // the list.
    CaptchaEntry[] firstPresetEntries = new CaptchaEntry[kfCount];
    firstPresetEntries[kgCount] = CaptchaEntry.FIRST_KIND;
    firstPresetEntries[khCount] = CaptchaEntry.SECOND_KIND;
    firstPresetEntries[kiCount] = CaptchaEntry.THIRD_KIND;
    // The constructor is positional: a string, two ints, two booleans, the float 0.0F, a string,
    // three booleans, a string, a boolean, three ints, the float 1.0F, two booleans, two ints and
    // the entry list. Each int passed as a boolean turns into true only when it is non-zero, and
    // swapping two same-typed arguments would compile yet change the preset.
    sharedInstanceA = new CaptchaConfig(firstLeading, jlCount, jmCount, jnCount != 0, joCount != 0, 0.0F, firstMiddle,
        jrCount != 0, jsCount != 0, jtCount != 0, firstTrailing, jxCount != 0, jyCount, jzCount, kaCount, 1.0F, kbCount != 0, kcCount != 0, kdCount, keCount,
        ListUtils.asList(firstPresetEntries));
    String secondLeading = secondPresetLeadingString(kjCount, kkTicks ^ klTicks);
    int kmCount = CaptchaConfig.kmCount;
    int knCount = CaptchaConfig.knCount;
    int koCount = CaptchaConfig.koCount;
    int kpCount = CaptchaConfig.kpCount;
    // The int argument is made by a bitwise AND of two constants, so only bits set in both kqCount
    // and krCount reach the helper.
    String secondMiddle = secondPresetMiddleString(kqCount & krCount, ksTicks);
    int ktCount = CaptchaConfig.ktCount;
    int kuCount = CaptchaConfig.kuCount;
    int kvCount = CaptchaConfig.kvCount;
    String secondTrailing = secondPresetTrailingString(kwCount, kxTicks ^ kyTicks);
    int kzCount = CaptchaConfig.kzCount;
    int laCount = CaptchaConfig.laCount;
    int lbCount = CaptchaConfig.lbCount;
    int lcCount = CaptchaConfig.lcCount;
    int ldCount = CaptchaConfig.ldCount;
    int leCount = CaptchaConfig.leCount;
    int lfCount = CaptchaConfig.lfCount;
    int lgCount = CaptchaConfig.lgCount;
    // Sized by lhCount with only the slot at liCount filled, so this preset's list holds a single
    // FOURTH_KIND entry when lhCount is one, and extra null slots otherwise.
    CaptchaEntry[] secondPresetEntries = new CaptchaEntry[lhCount];
    secondPresetEntries[liCount] = CaptchaEntry.FOURTH_KIND;
    // This second preset is the one stored in the public instance field; it follows the same
    // argument layout as the first, with its own constants.
    instance = new CaptchaConfig(secondLeading, kmCount, knCount, koCount != 0, kpCount != 0, 0.0F, secondMiddle,
        ktCount != 0, kuCount != 0, kvCount != 0, secondTrailing, kzCount != 0, laCount, lbCount, lcCount, 1.0F, ldCount != 0, leCount != 0, lfCount, lgCount,
        ListUtils.asList(secondPresetEntries));
    String thirdLeading = thirdPresetLeadingString(ljCount, lkTicks ^ llTicks);
    int lmCount = CaptchaConfig.lmCount;
    int lnCount = CaptchaConfig.lnCount;
    int loCount = CaptchaConfig.loCount;
    int lpCount = CaptchaConfig.lpCount;
    // Here the leading and middle helpers both receive XORed pairs, while the trailing helper
    // below gets lxTicks alone.
    String thirdMiddle = thirdPresetMiddleString(lqCount, lrTicks ^ lsTicks);
    int ltCount = CaptchaConfig.ltCount;
    int luCount = CaptchaConfig.luCount;
    int lvCount = CaptchaConfig.lvCount;
    String thirdTrailing = thirdPresetTrailingString(lwCount, lxTicks);
    int lyCount = CaptchaConfig.lyCount;
    int lzCount = CaptchaConfig.lzCount;
    int maCount = CaptchaConfig.maCount;
    int mbCount = CaptchaConfig.mbCount;
    int mcCount = CaptchaConfig.mcCount;
    int mdCount = CaptchaConfig.mdCount;
    int meCount = CaptchaConfig.meCount;
    int mfCount = CaptchaConfig.mfCount;
    // As with the second preset, one slot, at mhCount, is filled, here with FIFTH_KIND.
    CaptchaEntry[] thirdPresetEntries = new CaptchaEntry[mgCount];
    thirdPresetEntries[mhCount] = CaptchaEntry.FIFTH_KIND;
    // The floats 0.0F and 1.0F sit in the same positions in all three presets, so only the
    // strings, ints, booleans and entry lists tell the presets apart.
    sharedInstanceC = new CaptchaConfig(thirdLeading, lmCount, lnCount, loCount != 0, lpCount != 0, 0.0F, thirdMiddle,
        ltCount != 0, luCount != 0, lvCount != 0, thirdTrailing, lyCount != 0, lzCount, maCount, mbCount, 1.0F, mcCount != 0, mdCount != 0, meCount, mfCount,
        ListUtils.asList(thirdPresetEntries));
    // A checked IOException cannot escape a static initializer, so it is wrapped below. The
    // resulting RuntimeException makes the JVM throw ExceptionInInitializerError, and later uses
    // of the class then fail with NoClassDefFoundError.
    try {
      // load takes two arguments, each from its own helper; the first helper's int is the plain
      // constant miCount, while the second gets mkCount & mlCount.
      fallbackResponse = load(fallbackResponseFirstSource(miCount, mjTicks), fallbackResponseSecondSource(mkCount & mlCount, mmTicks));
      captchaHandlerB = load(captchaHandlerBFirstSource(mnCount, moTicks ^ mpTicks), captchaHandlerBSecondSource(mqCount, mrTicks));
      // deserialize takes one source, unlike load; the five single-source tags here are built one
      // after another, so a failure leaves every later tag null.
      firstSingleTag = deserialize(firstSingleTagSource(msCount, mtTicks));
      secondSingleTag = deserialize(secondSingleTagSource(muCount, mvTicks ^ mwTicks));
      // The int argument again comes from a bitwise AND, of mxCount and myCount, before the helper
      // call.
      CaptchaConfig.defaultResponse = deserialize(defaultResponseSource(mxCount & myCount, mzTicks));
      fourthSingleTag = deserialize(fourthSingleTagSource(naCount, nbTicks ^ ncTicks));
      fifthSingleTag = deserialize(fifthSingleTagSource(ndCount, neTicks ^ nfTicks));
    } catch (IOException ex) {
      // Wrapping keeps the original IOException as the cause, so its stack trace survives inside
      // the initializer error.
      throw new RuntimeException(ex);
    }
  }
}
