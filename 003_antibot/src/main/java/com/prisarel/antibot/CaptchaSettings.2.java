/*
 * Holds captcha settings and, in one static initializer, creates the shared profiles and NBT
 * templates that other code reads through public static fields. The initializer first fills
 * private static int, long and float fields from bit-rotated or bit-reversed literals. It then
 * sizes and allocates the encoded string table and the decoded-string cache, calls loadStrings,
 * and only after that calls the per-argument decode methods, each given an index and a key from
 * those fields. The decoded strings, the int fields (passed as ints or turned into booleans), two
 * fixed float values and a FlagSets built from a ProfileFlag array go into the 21-argument
 * constructor for defaultCaptcha, secondaryProfile and secondInstance. Last, seven NbtTemplate
 * fields are decoded, and an IOException there aborts class initialization.
 */
package com.prisarel.antibot;
import java.io.IOException;

/**
 * Instances carry one profile's values. The final offset field below is the only per-instance
 * field declared here; every other field shown is static and is filled once when the class
 * initializes.
 */
public class CaptchaSettings {
    /**
     * Set once in the static initializer from Long.reverse of a literal, next to string53Index and
     * string53Mask. Within that block, only entries 85 to 102 are handed to a decode method.
     */
    private static long string53Key;
    private static long string17Key;
    /**
     * Position in the defaultFlags array that receives ProfileFlag.DEFAULT_PRIMARY. Together with
     * the second and third slot fields, it must stay within 0 and defaultFlagsLength minus one and
     * must differ from them. Otherwise the initializer throws or overwrites a flag.
     */
    private static int defaultFlagsFirstSlot;
    private static long string86Key;
    private static int defaultCaptchaArg10;
    /**
     * Computed by rotating a literal. Indices for entries 0 to 84 are only stored in the static
     * block, while those from 85 onward select the strings decoded for the profiles and templates.
     */
    private static int string1Index;
    private static int string13Index;
    private static int string84Index;
    /**
     * Xor partner of string50Key. Where an entry has such a partner, the decode call passes key ^
     * keyXor instead of the bare key, as the calls for entries 88 to 91, 93, 95 to 98 and 101
     * show.
     */
    private static long string50KeyXor;
    private static int string14Index;
    private static int tenNearString42;
    /**
     * Key for entry 88, the first string of secondaryProfile. It is XORed with string88KeyXor at
     * the decode call rather than passed alone.
     */
    private static long string88Key;
    private static int string27Index;
    /**
     * Index in secondaryFlags that receives ProfileFlag.SECONDARY_PROFILE. It must be at least 0
     * and below secondaryFlagsLength, or array access throws during class initialization.
     */
    private static int secondaryFlagsFirstSlot;
    private static long string91Key;
    /**
     * Key for entry 95, the second part of alternateCaptcha. It reaches the decoder as string95Key
     * ^ string95KeyXor.
     */
    private static long string95Key;
    private static int string59Index;
    private static int string23Index;
    /**
     * Mask fields are ANDed with the matching index before a decode call, as done for entries 87,
     * 92, 99 and 100. Every mask assigned in the static block works out to -1, so the AND keeps
     * the index unchanged.
     */
    private static int string71Mask;
    private static int string60Index;
    private static long string14Key;
    private static int oneNearString14;
    private static long string2Key;
    private static long string69Key;
    private static long string57KeyXor;
    private static int secondInstanceArg5;
    private static long string34KeyXor;
    private static int oneNearString56;
    private static int secondInstanceArg13;
    private static long string73Key;
    private static long string22KeyXor;
    private static int string6Index;
    private static long string82Key;
    private static int string38Mask;
    private static long string3KeyXor;
    private static long string94Key;
    private static int zeroNearString21;
    private static long string25Key;
    /**
     * Key for entry 102, the source of fifthCaptchaHandler. Among the keys for single templates,
     * it is the only one passed without an XOR partner or an index mask.
     */
    private static long string102Key;
    /**
     * First built-in profile, built from entries 85 to 87 and the defaultCaptchaArg fields. It is
     * public and not final, so any code can reassign it after class initialization.
     */
    public static CaptchaSettings defaultCaptcha;
    private static long string45Key;
    private static int string32Index;
    private static long string9Key;
    private static long string31Key;
    private static long string73KeyXor;
    private static long string19KeyXor;
    private static int secondaryProfileArg4;
    private static int string12Index;
    /**
     * Becomes the ninth constructor argument of defaultCaptcha through != 0, so only whether it is
     * zero matters.
     */
    private static int defaultCaptchaArg9;
    private static int string42Mask;
    private static int string44Mask;
    private static long string0Key;
    private static int string49Index;
    private static int string87Index;
    /**
     * Fourteenth constructor argument of secondaryProfile, passed straight through as an int with
     * no boolean conversion.
     */
    private static int secondaryProfileArg14;
    private static long string18Key;
    private static int string53Mask;
    private static int oneNearString13;
    private static int secondInstanceArg10;
    private static int string75Mask;
    private static int string8Index;
    private static int string101Index;
    private static int string54Index;
    /**
     * Decoded by decodeTemplate from entry 99, whose index is masked, during class initialization.
     * Like the other template fields, it is public and not final.
     */
    public static com.prisarel.antibot.captcha.nbt.NbtTemplate secondCaptchaHandler;
    private static long string13Key;
    private static int secondInstanceArg19;
    private static int string9Index;
    private static long string93KeyXor;
    /**
     * Index in defaultFlags that receives ProfileFlag.DEFAULT_TERTIARY. It is filled last of the
     * three slots.
     */
    private static int defaultFlagsThirdSlot;
    /**
     * Long constant made with Long.reverse like the keys. Nothing in the static initializer reads
     * it.
     */
    private static long longNearString16;
    private static int zeroNearString19;
    private static long string97Key;
    private static int secondaryProfileArg10;
    private static long string52KeyXor;
    private static int string72Mask;
    private static int string95Index;
    private static long string43KeyXor;
    /**
     * Length of decodedCache. It must be set before the allocation, which reads it.
     */
    private static int decodedCacheSize;
    private static long string77Key;
    private static int tenNearString7;
    /**
     * Length of encodedStrings, computed with Integer.reverse before the table is allocated.
     */
    private static int encodedStringCount;
    private static int string38Index;
    private static int string56Index;
    private static int defaultCaptchaArg17;
    private static int secondInstanceArg20;
    private static int string93Index;
    private static int string36Index;
    private static long string83KeyXor;
    private static int string69Index;
    private static long string31KeyXor;
    private static long string91KeyXor;
    private static long string56KeyXor;
    private static int secondaryProfileArg3;
    private static long string38Key;
    private static long string46Key;
    /**
     * Decoded from entry 102 with the bare key, as the last step of class initialization.
     */
    public static com.prisarel.antibot.captcha.nbt.NbtTemplate fifthCaptchaHandler;
    private static int secondaryProfileArg20;
    private static long string87Key;
    private static long string93Key;
    private static int secondInstanceArg17;
    private static long string49KeyXor;
    private static long string7Key;
    private static long string54KeyXor;
    private static long string57Key;
    private static long string51KeyXor;
    private static int zeroNearString14;
    /**
     * Decoded from entry 100, whose index is ANDed with string100Mask before the call.
     */
    public static com.prisarel.antibot.captcha.nbt.NbtTemplate thirdCaptchaHandler;
    private static long string24Key;
    private static long string67Key;
    private static long string12Key;
    private static long string83Key;
    private static long string51Key;
    private static int string28Index;
    private static long string11KeyXor;
    private static int string33Index;
    private static int string25Mask;
    private static long string1Key;
    private static int secondaryProfileArg19;
    private static long string85Key;
    private static int string35Index;
    private static long string81Key;
    private static long string95KeyXor;
    private static long string82KeyXor;
    private static int defaultCaptchaArg19;
    private static long string58Key;
    private static int string68Index;
    private static long string5Key;
    private static long string65KeyXor;
    private static long string59Key;
    private static int string77Index;
    private static long string34Key;
    private static long string28Key;
    private static long string16KeyXor;
    private static int string22Index;
    private static int tenNearString62;
    private static int secondaryProfileArg13;
    private static int string71Index;
    private static int secondInstanceArg15;
    private static int string40Index;
    private static long string98Key;
    private static int defaultFlagsSecondSlot;
    private static long string13KeyXor;
    private static long string40KeyXor;
    private static int string74Index;
    private static long string62Key;
    private static int tenNearString45;
    private static long string55Key;
    private static int string2Index;
    private static int string92Index;
    private static int secondaryProfileArg5;
    private static long string30Key;
    private static long string76Key;
    private static long string81KeyXor;
    private static long string52Key;
    private static int string83Index;
    private static long string66Key;
    /**
     * Being final, this field must be assigned exactly once by every constructor. The three
     * constructor calls in the static block pass 0.0F and 1.0F as their two float arguments.
     */
    private final float offset;
    private static long string69KeyXor;
    private static long string39Key;
    private static long string101KeyXor;
    private static int zeroNearString15;
    private static long string23KeyXor;
    private static long string63Key;
    private static int string94Index;
    private static int string34Index;
    /**
     * Second built-in profile. It is built from entries 88 to 90, all decoded with key ^ keyXor,
     * and carries a single flag.
     */
    public static CaptchaSettings secondaryProfile;
    private static int defaultCaptchaArg13;
    private static int string100Index;
    private static int string39Mask;
    private static int secondInstanceArg2;
    private static int string7Mask;
    private static long string15Key;
    private static long string72Key;
    private static int string51Index;
    /**
     * Decoded from entry 101, using string101Key ^ string101KeyXor.
     */
    public static com.prisarel.antibot.captcha.nbt.NbtTemplate fourthCaptchaHandler;
    private static int string58Mask;
    private static int string88Index;
    private static int string73Index;
    private static int defaultCaptchaArg5;
    private static int string92Mask;
    private static int secondInstanceArg18;
    private static int string47Index;
    private static int oneNearString22;
    private static int string55Mask;
    private static long string14KeyXor;
    private static long string45KeyXor;
    /**
     * Cache of decoded strings, allocated with decodedCacheSize elements right after
     * encodedStrings. As a new String array, it starts with every element null.
     */
    private static String[] decodedCache;
    private static long string16Key;
    private static int string97Index;
    private static int zeroNearString20;
    /**
     * Float whose value comes from Float.intBitsToFloat, so the int bits are read as an IEEE 754
     * single and not converted numerically.
     */
    private static float oneTenthNearString50;
    private static int string45Index;
    private static long string43Key;
    private static int string61Index;
    private static int string62Index;
    private static int string86Index;
    private static int string15Index;
    private static int defaultCaptchaArg14;
    private static int secondInstanceArg8;

    // Obfuscated constants: string-table indices, index masks and decoding keys, then the built-in profiles.
    static {
        // Long.reverse mirrors the 64-bit pattern, so bit 0 trades places with bit 63. Applying it
        // twice gives back the input, so the literal is the stored key with its bits reversed.
        string0Key = Long.reverse(8848316504944348044L);
        // The form x >>> n | x << ~n + 1 is a right rotation. ~n + 1 is -n in two's complement,
        // shifts bind looser than +, and an int shift uses only the low five bits of its distance.
        // Example: 12 rotated right by 34 is the same as rotating by 2, giving 3 | 0 = 3.
        CaptchaSettings.string1Index = 256 >>> 232 | 256 << ~232 + 1;
        string1Key = Long.reverse(-1383861848441418868L);
        // Each KeyXor is assigned right after its key, also from Long.reverse. It is the second
        // operand of the key ^ keyXor passed at decode time.
        string1KeyXor = Long.reverse(-7638104968020361216L);
        // Same rotation with the negative distance written directly. 58 & 31 is 26 for the right
        // shift and -58 & 31 is 6 for the left shift, and the two add up to 32.
        string2Index = 134217728 >>> 58 | 134217728 << -58;
        string2Key = Long.reverse(-1383861848441418868L);
        string2KeyXor = Long.reverse(-7638104968020361216L);
        // AND with ~0 is an AND with all ones, so the result equals the plain rotation.
        string3Index = (24 >>> 99 | 24 << ~99 + 1) & ~0;
        CaptchaSettings.string3Key = Long.reverse(-1383861848441418868L);
        string3KeyXor = Long.reverse(-7638104968020361216L);
        // Integer.reverse mirrors the 32-bit pattern and is its own inverse, so the literal holds
        // the stored index with its bits flipped end to end.
        string4Index = Integer.reverse(536870912);
        string4Key = Long.reverse(-1383861848441418868L);
        string4KeyXor = Long.reverse(-7638104968020361216L);
        string5Index = (-1610612736 >>> 189 | -1610612736 << ~189 + 1) & ~0;
        // Integer.reverse(-1) is -1 because all bits are set, so this mask is all ones.
        string5Mask = Integer.reverse(-1);
        string5Key = Long.reverse(8848316504944348044L);
        string6Index = Integer.reverse(1610612736);
        string6Key = Long.reverse(-1383861848441418868L);
        string6KeyXor = Long.reverse(-7638104968020361216L);
        // The tenNear and oneNear fields are plain rotated or reversed literals like the indices.
        // None of them is read in the static initializer.
        tenNearString7 = 10240 >>> 74 | 10240 << ~74 + 1;
        string7Index = (939524096 >>> 251 | 939524096 << -251) & ~0;
        string7Mask = Integer.reverse(-1);
        string7Key = Long.reverse(8848316504944348044L);
        string8Index = 134217728 >>> 152 | 134217728 << -152;
        string8Key = Long.reverse(-1383861848441418868L);
        string8KeyXor = Long.reverse(-7638104968020361216L);
        string9Index = (36864 >>> 44 | 36864 << -44) & ~0;
        // Rotating -1 by any distance gives -1 again, so masks built this way are all ones too,
        // the same as the Integer.reverse(-1) form.
        string9Mask = -1 >>> 187 | -1 << ~187 + 1;
        string9Key = Long.reverse(8848316504944348044L);
        string10Index = 10 >>> 32 | 10 << ~32 + 1;
        string10Key = Long.reverse(8848316504944348044L);
        string11Index = (90112 >>> 45 | 90112 << ~45 + 1) & ~0;
        string11Key = Long.reverse(-1383861848441418868L);
        string11KeyXor = Long.reverse(-7638104968020361216L);
        string12Index = 6 >>> 255 | 6 << -255;
        string12Key = Long.reverse(8848316504944348044L);
        oneNearString13 = Integer.reverse(Integer.MIN_VALUE);
        // Reversing or rotating 0 always yields 0, so each zeroNear field assigned here ends up 0.
        zeroNearString13 = (0 >>> 133 | 0 << ~133 + 1) & ~0;
        string13Index = Integer.reverse(-1342177280);
        string13Key = Long.reverse(-1383861848441418868L);
        string13KeyXor = Long.reverse(-7638104968020361216L);
        oneNearString14 = Integer.reverse(Integer.MIN_VALUE);
        zeroNearString14 = Integer.reverse(0);
        string14Index = Integer.reverse(1879048192);
        string14Key = Long.reverse(-1383861848441418868L);
        string14KeyXor = Long.reverse(-7638104968020361216L);
        oneNearString15 = (131072 >>> 177 | 131072 << ~177 + 1) & ~0;
        zeroNearString15 = 0 >>> 70 | 0 << -70;
        string15Index = (503316480 >>> 25 | 503316480 << -25) & ~0;
        string15Key = Long.reverse(-1383861848441418868L);
        string15KeyXor = Long.reverse(-7638104968020361216L);
        // Derived through Long.reverse like the keys, but not passed to any decode call in this
        // block.
        longNearString16 = Long.reverse(640637046993453056L);
        string16Index = (33554432 >>> 53 | 33554432 << -53) & ~0;
        string16Key = Long.reverse(-1383861848441418868L);
        string16KeyXor = Long.reverse(-7638104968020361216L);
        zeroNearString17 = (0 >>> 26 | 0 << -26) & ~0;
        string17Index = Integer.reverse(-2013265920);
        string17Key = Long.reverse(-1383861848441418868L);
        string17KeyXor = Long.reverse(-7638104968020361216L);
        string18Index = (1073741826 >>> 189 | 1073741826 << ~189 + 1) & ~0;
        string18Key = Long.reverse(8848316504944348044L);
        oneNearString19 = (16384 >>> 238 | 16384 << ~238 + 1) & ~0;
        zeroNearString19 = Integer.reverse(0);
        string19Index = (19 >>> 128 | 19 << -128) & ~0;
        string19Key = Long.reverse(-1383861848441418868L);
        string19KeyXor = Long.reverse(-7638104968020361216L);
        oneNearString20 = (Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << ~255 + 1) & ~0;
        zeroNearString20 = 0 >>> 141 | 0 << -141;
        string20Index = -2147483646 >>> 29 | -2147483646 << -29;
        string20Key = Long.reverse(-1383861848441418868L);
        string20KeyXor = Long.reverse(-7638104968020361216L);
        oneNearString21 = 2097152 >>> 85 | 2097152 << -85;
        zeroNearString21 = 0 >>> 210 | 0 << ~210 + 1;
        string21Index = Integer.reverse(-1476395008);
        string21Mask = Integer.reverse(-1);
        string21Key = Long.reverse(8848316504944348044L);
        oneNearString22 = Integer.reverse(Integer.MIN_VALUE);
        zeroNearString22 = Integer.reverse(0);
        string22Index = (704 >>> 197 | 704 << -197) & ~0;
        string22Key = Long.reverse(-1383861848441418868L);
        string22KeyXor = Long.reverse(-7638104968020361216L);
        oneNearString23 = Integer.reverse(Integer.MIN_VALUE);
        zeroNearString23 = Integer.reverse(0);
        string23Index = Integer.reverse(-402653184);
        string23Key = Long.reverse(-1383861848441418868L);
        string23KeyXor = Long.reverse(-7638104968020361216L);
        string24Index = Integer.reverse(402653184);
        string24Key = Long.reverse(8848316504944348044L);
        string25Index = 819200 >>> 111 | 819200 << -111;
        string25Mask = (-1 >>> 36 | -1 << ~36 + 1) & ~0;
        string25Key = Long.reverse(8848316504944348044L);
        string26Index = Integer.reverse(1476395008);
        string26Mask = Integer.reverse(-1);
        string26Key = Long.reverse(8848316504944348044L);
        string27Index = Integer.reverse(-671088640);
        string27Mask = (-1 >>> 148 | -1 << ~148 + 1) & ~0;
        string27Key = Long.reverse(8848316504944348044L);
        string28Index = Integer.reverse(939524096);
        string28Mask = Integer.reverse(-1);
        string28Key = Long.reverse(8848316504944348044L);
        string29Index = 464 >>> 36 | 464 << ~36 + 1;
        string29Key = Long.reverse(8848316504944348044L);
        string30Index = Integer.reverse(2013265920);
        string30Key = Long.reverse(-1383861848441418868L);
        string30KeyXor = Long.reverse(-7638104968020361216L);
        string31Index = Integer.reverse(-134217728);
        string31Key = Long.reverse(-1383861848441418868L);
        string31KeyXor = Long.reverse(-7638104968020361216L);
        string32Index = 1073741824 >>> 25 | 1073741824 << -25;
        string32Mask = Integer.reverse(-1);
        string32Key = Long.reverse(8848316504944348044L);
        string33Index = (69206016 >>> 117 | 69206016 << ~117 + 1) & ~0;
        string33Key = Long.reverse(8848316504944348044L);
        string34Index = Integer.reverse(1140850688);
        string34Key = Long.reverse(-1383861848441418868L);
        string34KeyXor = Long.reverse(-7638104968020361216L);
        string35Index = (70 >>> 1 | 70 << ~1 + 1) & ~0;
        string35Mask = Integer.reverse(-1);
        string35Key = Long.reverse(8848316504944348044L);
        string36Index = 294912 >>> 45 | 294912 << -45;
        string36Key = Long.reverse(-1383861848441418868L);
        string36KeyXor = Long.reverse(-7638104968020361216L);
        string37Index = Integer.reverse(-1543503872);
        string37Key = Long.reverse(8848316504944348044L);
        string38Index = 637534208 >>> 24 | 637534208 << ~24 + 1;
        string38Mask = -1 >>> 181 | -1 << -181;
        string38Key = Long.reverse(8848316504944348044L);
        string39Index = (-536870908 >>> 93 | -536870908 << ~93 + 1) & ~0;
        string39Mask = (-1 >>> 230 | -1 << ~230 + 1) & ~0;
        string39Key = Long.reverse(8848316504944348044L);
        string40Index = Integer.reverse(335544320);
        string40Key = Long.reverse(-1383861848441418868L);
        string40KeyXor = Long.reverse(-7638104968020361216L);
        string41Index = Integer.reverse(-1811939328);
        string41Key = Long.reverse(8848316504944348044L);
        tenNearString42 = Integer.reverse(1342177280);
        string42Index = 2752512 >>> 80 | 2752512 << -80;
        string42Mask = (-1 >>> 241 | -1 << ~241 + 1) & ~0;
        string42Key = Long.reverse(8848316504944348044L);
        string43Index = (43 >>> 192 | 43 << ~192 + 1) & ~0;
        string43Key = Long.reverse(-1383861848441418868L);
        string43KeyXor = Long.reverse(-7638104968020361216L);
        string44Index = (44 >>> 96 | 44 << ~96 + 1) & ~0;
        string44Mask = Integer.reverse(-1);
        string44Key = Long.reverse(8848316504944348044L);
        tenNearString45 = 2621440 >>> 50 | 2621440 << -50;
        string45Index = (94371840 >>> 149 | 94371840 << -149) & ~0;
        string45Key = Long.reverse(-1383861848441418868L);
        string45KeyXor = Long.reverse(-7638104968020361216L);
        string46Index = Integer.reverse(1946157056);
        string46Key = Long.reverse(-1383861848441418868L);
        string46KeyXor = Long.reverse(-7638104968020361216L);
        string47Index = Integer.reverse(-201326592);
        string47Key = Long.reverse(-1383861848441418868L);
        string47KeyXor = Long.reverse(-7638104968020361216L);
        string48Index = Integer.reverse(201326592);
        string48Key = Long.reverse(-1383861848441418868L);
        string48KeyXor = Long.reverse(-7638104968020361216L);
        string49Index = Integer.reverse(-1946157056);
        string49Key = Long.reverse(-1383861848441418868L);
        string49KeyXor = Long.reverse(-7638104968020361216L);
        // The rotated int is reinterpreted bit for bit by Float.intBitsToFloat; a numeric cast of
        // the same int would give a different float.
        oneTenthNearString50 = Float.intBitsToFloat((1932735311 >>> 166 | 1932735311 << ~166 + 1) & ~0);
        string50Index = Integer.reverse(1275068416);
        string50Key = Long.reverse(-1383861848441418868L);
        string50KeyXor = Long.reverse(-7638104968020361216L);
        string51Index = (855638016 >>> 120 | 855638016 << ~120 + 1) & ~0;
        string51Key = Long.reverse(-1383861848441418868L);
        string51KeyXor = Long.reverse(-7638104968020361216L);
        string52Index = Integer.reverse(738197504);
        string52Key = Long.reverse(-1383861848441418868L);
        string52KeyXor = Long.reverse(-7638104968020361216L);
        string53Index = (-2147483622 >>> 255 | -2147483622 << ~255 + 1) & ~0;
        string53Mask = Integer.reverse(-1);
        string53Key = Long.reverse(8848316504944348044L);
        string54Index = 28311552 >>> 51 | 28311552 << -51;
        string54Key = Long.reverse(-1383861848441418868L);
        string54KeyXor = Long.reverse(-7638104968020361216L);
        string55Index = 1845493760 >>> 89 | 1845493760 << ~89 + 1;
        string55Mask = -1 >>> 49 | -1 << ~49 + 1;
        string55Key = Long.reverse(8848316504944348044L);
        oneNearString56 = Integer.reverse(Integer.MIN_VALUE);
        string56Index = Integer.reverse(469762048);
        string56Key = Long.reverse(-1383861848441418868L);
        string56KeyXor = Long.reverse(-7638104968020361216L);
        string57Index = (233472 >>> 76 | 233472 << -76) & ~0;
        string57Key = Long.reverse(-1383861848441418868L);
        string57KeyXor = Long.reverse(-7638104968020361216L);
        string58Index = 29696 >>> 41 | 29696 << ~41 + 1;
        string58Mask = Integer.reverse(-1);
        string58Key = Long.reverse(8848316504944348044L);
        string59Index = 30932992 >>> 115 | 30932992 << -115;
        string59Mask = (-1 >>> 236 | -1 << -236) & ~0;
        string59Key = Long.reverse(8848316504944348044L);
        string60Index = Integer.reverse(1006632960);
        string60Mask = Integer.reverse(-1);
        string60Key = Long.reverse(8848316504944348044L);
        string61Index = (-805306365 >>> 220 | -805306365 << -220) & ~0;
        string61Key = Long.reverse(-1383861848441418868L);
        string61KeyXor = Long.reverse(-7638104968020361216L);
        tenNearString62 = 83886080 >>> 151 | 83886080 << ~151 + 1;
        string62Index = Integer.reverse(2080374784);
        string62Key = Long.reverse(-1383861848441418868L);
        string62KeyXor = Long.reverse(-7638104968020361216L);
        string63Index = Integer.reverse(-67108864);
        string63Key = Long.reverse(-1383861848441418868L);
        string63KeyXor = Long.reverse(-7638104968020361216L);
        string64Index = (128 >>> 161 | 128 << ~161 + 1) & ~0;
        string64Mask = -1 >>> 212 | -1 << ~212 + 1;
        string64Key = Long.reverse(8848316504944348044L);
        string65Index = Integer.reverse(-2113929216);
        string65Key = Long.reverse(-1383861848441418868L);
        string65KeyXor = Long.reverse(-7638104968020361216L);
        zeroNearString66 = 0 >>> 34 | 0 << -34;
        oneNearString66 = (32768 >>> 175 | 32768 << -175) & ~0;
        string66Index = (2162688 >>> 239 | 2162688 << -239) & ~0;
        string66Key = Long.reverse(8848316504944348044L);
        string67Index = 548864 >>> 173 | 548864 << ~173 + 1;
        string67Key = Long.reverse(-1383861848441418868L);
        string67KeyXor = Long.reverse(-7638104968020361216L);
        string68Index = (35651584 >>> 19 | 35651584 << -19) & ~0;
        string68Key = Long.reverse(-1383861848441418868L);
        string68KeyXor = Long.reverse(-7638104968020361216L);
        string69Index = Integer.reverse(-1577058304);
        string69Key = Long.reverse(-1383861848441418868L);
        string69KeyXor = Long.reverse(-7638104968020361216L);
        string70Index = 280 >>> 162 | 280 << -162;
        string70Mask = (-1 >>> 28 | -1 << ~28 + 1) & ~0;
        string70Key = Long.reverse(8848316504944348044L);
        string71Index = (469762049 >>> 218 | 469762049 << -218) & ~0;
        string71Mask = -1 >>> 13 | -1 << -13;
        string71Key = Long.reverse(8848316504944348044L);
        string72Index = Integer.reverse(301989888);
        string72Mask = (-1 >>> 243 | -1 << -243) & ~0;
        string72Key = Long.reverse(8848316504944348044L);
        string73Index = Integer.reverse(-1845493760);
        string73Key = Long.reverse(-1383861848441418868L);
        string73KeyXor = Long.reverse(-7638104968020361216L);
        string74Index = 1184 >>> 100 | 1184 << ~100 + 1;
        string74Key = Long.reverse(8848316504944348044L);
        string75Index = Integer.reverse(-771751936);
        string75Mask = Integer.reverse(-1);
        string75Key = Long.reverse(8848316504944348044L);
        string76Index = (1275068416 >>> 152 | 1275068416 << ~152 + 1) & ~0;
        string76Key = Long.reverse(8848316504944348044L);
        minValueNearString77 = (64 >>> 135 | 64 << ~135 + 1) & ~0;
        string77Index = Integer.reverse(-1308622848);
        string77Key = Long.reverse(-1383861848441418868L);
        string77KeyXor = Long.reverse(-7638104968020361216L);
        string78Index = Integer.reverse(1912602624);
        string78Mask = Integer.reverse(-1);
        string78Key = Long.reverse(8848316504944348044L);
        string79Index = 331350016 >>> 22 | 331350016 << ~22 + 1;
        string79Key = Long.reverse(8848316504944348044L);
        string80Index = Integer.reverse(167772160);
        string80Key = Long.reverse(8848316504944348044L);
        string81Index = (268435461 >>> 124 | 268435461 << -124) & ~0;
        string81Key = Long.reverse(-1383861848441418868L);
        string81KeyXor = Long.reverse(-7638104968020361216L);
        string82Index = 1375731712 >>> 248 | 1375731712 << ~248 + 1;
        string82Key = Long.reverse(-1383861848441418868L);
        string82KeyXor = Long.reverse(-7638104968020361216L);
        string83Index = 1328 >>> 100 | 1328 << -100;
        string83Key = Long.reverse(-1383861848441418868L);
        string83KeyXor = Long.reverse(-7638104968020361216L);
        string84Index = 176160768 >>> 245 | 176160768 << ~245 + 1;
        string84Mask = (-1 >>> 46 | -1 << -46) & ~0;
        string84Key = Long.reverse(8848316504944348044L);
        // Both array lengths are computed after every index field and are read only by the
        // allocations below. A negative length would throw NegativeArraySizeException during class
        // initialization.
        encodedStringCount = Integer.reverse(-436207616);
        decodedCacheSize = (864026624 >>> 183 | 864026624 << -183) & ~0;
        string85Index = Integer.reverse(-1442840576);
        string85Key = Long.reverse(8848316504944348044L);
        // From here on, the profile constructor inputs are interleaved with the index and key of
        // each string a profile needs. Field numbers follow constructor positions, and 1, 6, 7, 11
        // and 16 are absent because those positions get decoded strings or fixed floats.
        CaptchaSettings.defaultCaptchaArg2 = Integer.reverse(0);
        CaptchaSettings.defaultCaptchaArg3 = Integer.reverse(0);
        CaptchaSettings.defaultCaptchaArg4 = 0 >>> 90 | 0 << ~90 + 1;
        CaptchaSettings.defaultCaptchaArg5 = Integer.reverse(Integer.MIN_VALUE);
        string86Index = Integer.reverse(1778384896);
        string86Key = Long.reverse(8848316504944348044L);
        CaptchaSettings.defaultCaptchaArg8 = 0 >>> 115 | 0 << ~115 + 1;
        // Reaches the constructor through != 0, so any nonzero value, positive or negative,
        // becomes true.
        CaptchaSettings.defaultCaptchaArg9 = 32768 >>> 15 | 32768 << -15;
        CaptchaSettings.defaultCaptchaArg10 = (8 >>> 3 | 8 << ~3 + 1) & ~0;
        string87Index = 44544 >>> 41 | 44544 << -41;
        string87Mask = -1 >>> 38 | -1 << ~38 + 1;
        string87Key = Long.reverse(8848316504944348044L);
        CaptchaSettings.defaultCaptchaArg12 = 2097152 >>> 21 | 2097152 << -21;
        CaptchaSettings.defaultCaptchaArg13 = Integer.reverse(0);
        CaptchaSettings.defaultCaptchaArg14 = 0 >>> 44 | 0 << -44;
        // Positions 2, 3, 13, 14, 15, 19 and 20 are the constructor's int parameters. They are
        // passed without conversion, unlike the boolean positions.
        CaptchaSettings.defaultCaptchaArg15 = 4096 >>> 228 | 4096 << -228;
        CaptchaSettings.defaultCaptchaArg17 = (0 >>> 84 | 0 << -84) & ~0;
        CaptchaSettings.defaultCaptchaArg18 = Integer.reverse(0);
        CaptchaSettings.defaultCaptchaArg19 = 0 >>> 177 | 0 << -177;
        CaptchaSettings.defaultCaptchaArg20 = Integer.reverse(8388608);
        // Length of defaultFlags. The three slot fields that follow are indices into that array
        // and must all fall below this length.
        defaultFlagsLength = 3 >>> 160 | 3 << ~160 + 1;
        defaultFlagsFirstSlot = Integer.reverse(0);
        defaultFlagsSecondSlot = 262144 >>> 50 | 262144 << -50;
        defaultFlagsThirdSlot = Integer.reverse(1073741824);
        string88Index = Integer.reverse(436207616);
        string88Key = Long.reverse(-1383861848441418868L);
        string88KeyXor = Long.reverse(-7638104968020361216L);
        // Integer.reverse(-1) is -1. This value reaches the constructor as an int argument, not a
        // boolean.
        CaptchaSettings.secondaryProfileArg2 = Integer.reverse(-1);
        CaptchaSettings.secondaryProfileArg3 = 4 >>> 129 | 4 << ~129 + 1;
        CaptchaSettings.secondaryProfileArg4 = Integer.reverse(0);
        CaptchaSettings.secondaryProfileArg5 = 268435456 >>> 156 | 268435456 << -156;
        string89Index = (178 >>> 129 | 178 << -129) & ~0;
        string89Key = Long.reverse(-1383861848441418868L);
        string89KeyXor = Long.reverse(-7638104968020361216L);
        CaptchaSettings.secondaryProfileArg8 = Integer.reverse(0);
        CaptchaSettings.secondaryProfileArg9 = (536870912 >>> 61 | 536870912 << ~61 + 1) & ~0;
        CaptchaSettings.secondaryProfileArg10 = Integer.reverse(Integer.MIN_VALUE);
        string90Index = Integer.reverse(1509949440);
        string90Key = Long.reverse(-1383861848441418868L);
        string90KeyXor = Long.reverse(-7638104968020361216L);
        CaptchaSettings.secondaryProfileArg12 = Integer.reverse(Integer.MIN_VALUE);
        CaptchaSettings.secondaryProfileArg13 = Integer.reverse(0);
        CaptchaSettings.secondaryProfileArg14 = (0 >>> 234 | 0 << -234) & ~0;
        CaptchaSettings.secondaryProfileArg15 = (8192 >>> 165 | 8192 << ~165 + 1) & ~0;
        CaptchaSettings.secondaryProfileArg17 = Integer.reverse(0);
        CaptchaSettings.secondaryProfileArg18 = (0 >>> 76 | 0 << -76) & ~0;
        CaptchaSettings.secondaryProfileArg19 = 0 >>> 95 | 0 << ~95 + 1;
        CaptchaSettings.secondaryProfileArg20 = (4096 >>> 100 | 4096 << -100) & ~0;
        // Length of secondaryFlags. Only the single slot at secondaryFlagsFirstSlot is assigned
        // below, and any other element would stay null.
        secondaryFlagsLength = Integer.reverse(Integer.MIN_VALUE);
        secondaryFlagsFirstSlot = Integer.reverse(0);
        string91Index = Integer.reverse(-637534208);
        string91Key = Long.reverse(-1383861848441418868L);
        string91KeyXor = Long.reverse(-7638104968020361216L);
        CaptchaSettings.secondInstanceArg2 = 64 >>> 230 | 64 << -230;
        CaptchaSettings.secondInstanceArg3 = Integer.reverse(-1073741824);
        CaptchaSettings.secondInstanceArg4 = (0 >>> 213 | 0 << -213) & ~0;
        CaptchaSettings.secondInstanceArg5 = Integer.reverse(Integer.MIN_VALUE);
        string92Index = 2944 >>> 37 | 2944 << ~37 + 1;
        // Entry 92 is the one masked entry for secondInstance. Its mask, a rotated -1, is all ones
        // like the others.
        string92Mask = -1 >>> 66 | -1 << -66;
        string92Key = Long.reverse(8848316504944348044L);
        CaptchaSettings.secondInstanceArg8 = (0 >>> 203 | 0 << -203) & ~0;
        CaptchaSettings.secondInstanceArg9 = (16 >>> 36 | 16 << ~36 + 1) & ~0;
        CaptchaSettings.secondInstanceArg10 = Integer.reverse(Integer.MIN_VALUE);
        string93Index = Integer.reverse(-1174405120);
        string93Key = Long.reverse(-1383861848441418868L);
        string93KeyXor = Long.reverse(-7638104968020361216L);
        CaptchaSettings.secondInstanceArg12 = Integer.reverse(Integer.MIN_VALUE);
        CaptchaSettings.secondInstanceArg13 = Integer.reverse(0);
        CaptchaSettings.secondInstanceArg14 = Integer.reverse(0);
        CaptchaSettings.secondInstanceArg15 = Integer.reverse(8388608);
        CaptchaSettings.secondInstanceArg17 = Integer.reverse(0);
        CaptchaSettings.secondInstanceArg18 = Integer.reverse(0);
        CaptchaSettings.secondInstanceArg19 = Integer.reverse(0);
        CaptchaSettings.secondInstanceArg20 = Integer.reverse(8388608);
        secondInstanceFlagsLength = Integer.reverse(Integer.MIN_VALUE);
        secondInstanceFlagsFirstSlot = 0 >>> 43 | 0 << -43;
        string94Index = Integer.reverse(2046820352);
        string94Key = Long.reverse(8848316504944348044L);
        string95Index = Integer.reverse(-100663296);
        string95Key = Long.reverse(-1383861848441418868L);
        string95KeyXor = Long.reverse(-7638104968020361216L);
        string96Index = (192 >>> 1 | 192 << ~1 + 1) & ~0;
        string96Key = Long.reverse(-1383861848441418868L);
        string96KeyXor = Long.reverse(-7638104968020361216L);
        string97Index = Integer.reverse(-2046820352);
        string97Key = Long.reverse(-1383861848441418868L);
        string97KeyXor = Long.reverse(-7638104968020361216L);
        string98Index = Integer.reverse(1174405120);
        string98Key = Long.reverse(-1383861848441418868L);
        string98KeyXor = Long.reverse(-7638104968020361216L);
        string99Index = (51904512 >>> 179 | 51904512 << ~179 + 1) & ~0;
        string99Mask = Integer.reverse(-1);
        string99Key = Long.reverse(8848316504944348044L);
        string100Index = 1073741830 >>> 188 | 1073741830 << ~188 + 1;
        string100Mask = (-1 >>> 58 | -1 << ~58 + 1) & ~0;
        string100Key = Long.reverse(8848316504944348044L);
        string101Index = Integer.reverse(-1509949440);
        string101Key = Long.reverse(-1383861848441418868L);
        string101KeyXor = Long.reverse(-7638104968020361216L);
        string102Index = 3264 >>> 197 | 3264 << ~197 + 1;
        string102Key = Long.reverse(8848316504944348044L);
        // Allocated after their lengths are set and before loadStrings, so loadStrings and every
        // later decode call run with both arrays non-null.
        encodedStrings = new String[encodedStringCount];
        decodedCache = new String[decodedCacheSize];
        // Called once, before the first decode call. Moving any decode call above it would run
        // that decoder before loadStrings has run.
        loadStrings();
        // Each decode method is named for the constructor argument it supplies and takes an index
        // and a key. For the default profile, the keys are passed bare, and only entry 87 gets its
        // index masked.
        String s = decodeDefaultCaptchaArg1(string85Index, string85Key);
        // Each local shadows the static of the same name, so the right-hand side must qualify the
        // static with the class name. Without the qualifier, the local would refer to itself and
        // fail to compile as uninitialized.
        int defaultCaptchaArg2 = CaptchaSettings.defaultCaptchaArg2;
        int defaultCaptchaArg3 = CaptchaSettings.defaultCaptchaArg3;
        int defaultCaptchaArg4 = CaptchaSettings.defaultCaptchaArg4;
        int defaultCaptchaArg5 = CaptchaSettings.defaultCaptchaArg5;
        String s1 = decodeDefaultCaptchaArg7(string86Index, string86Key);
        int defaultCaptchaArg8 = CaptchaSettings.defaultCaptchaArg8;
        int defaultCaptchaArg9 = CaptchaSettings.defaultCaptchaArg9;
        int defaultCaptchaArg10 = CaptchaSettings.defaultCaptchaArg10;
        String s2 = decodeDefaultCaptchaArg11(string87Index & string87Mask, string87Key);
        int defaultCaptchaArg12 = CaptchaSettings.defaultCaptchaArg12;
        int defaultCaptchaArg13 = CaptchaSettings.defaultCaptchaArg13;
        int defaultCaptchaArg14 = CaptchaSettings.defaultCaptchaArg14;
        int defaultCaptchaArg15 = CaptchaSettings.defaultCaptchaArg15;
        int defaultCaptchaArg17 = CaptchaSettings.defaultCaptchaArg17;
        int defaultCaptchaArg18 = CaptchaSettings.defaultCaptchaArg18;
        int defaultCaptchaArg19 = CaptchaSettings.defaultCaptchaArg19;
        int defaultCaptchaArg20 = CaptchaSettings.defaultCaptchaArg20;
        // Length comes from defaultFlagsLength. A slot index that is negative or at or past that
        // length throws ArrayIndexOutOfBoundsException during class initialization.
        ProfileFlag[] defaultFlags = new ProfileFlag[defaultFlagsLength];
        // Slots are filled in the order primary, secondary, tertiary. If two slot fields were
        // equal, the later assignment would replace the earlier flag.
        defaultFlags[defaultFlagsFirstSlot] = ProfileFlag.DEFAULT_PRIMARY;
        defaultFlags[defaultFlagsSecondSlot] = ProfileFlag.DEFAULT_SECONDARY;
        defaultFlags[defaultFlagsThirdSlot] = ProfileFlag.DEFAULT_TERTIARY;
        // Arguments by position: 1, 7 and 11 are the decoded strings, 6 and 16 are fixed at 0.0F
        // and 1.0F, 21 is the flag set, and the rest come from the locals above. Boolean positions
        // use != 0, so 0 gives false and any other int gives true.
        defaultCaptcha = new CaptchaSettings(s, defaultCaptchaArg2, defaultCaptchaArg3, defaultCaptchaArg4 != 0, defaultCaptchaArg5 != 0, 0.0F, s1, defaultCaptchaArg8 != 0,
                defaultCaptchaArg9 != 0, defaultCaptchaArg10 != 0, s2, defaultCaptchaArg12 != 0, defaultCaptchaArg13, defaultCaptchaArg14, defaultCaptchaArg15, 1.0F, defaultCaptchaArg17 != 0, defaultCaptchaArg18 != 0, defaultCaptchaArg19, defaultCaptchaArg20,
                FlagSets.of(defaultFlags));
        // Unlike the default profile, every string here is decoded with key ^ keyXor. XOR is
        // bitwise: with a key of 0b1100 and a partner of 0b1010, the decoder receives 0b0110.
        String s3 = decodeSecondaryProfileArg1(string88Index, string88Key ^ string88KeyXor);
        int secondaryProfileArg2 = CaptchaSettings.secondaryProfileArg2;
        int secondaryProfileArg3 = CaptchaSettings.secondaryProfileArg3;
        int secondaryProfileArg4 = CaptchaSettings.secondaryProfileArg4;
        int secondaryProfileArg5 = CaptchaSettings.secondaryProfileArg5;
        String s4 = decodeSecondaryProfileArg7(string89Index, string89Key ^ string89KeyXor);
        int secondaryProfileArg8 = CaptchaSettings.secondaryProfileArg8;
        int secondaryProfileArg9 = CaptchaSettings.secondaryProfileArg9;
        int secondaryProfileArg10 = CaptchaSettings.secondaryProfileArg10;
        String s5 = decodeSecondaryProfileArg11(string90Index, string90Key ^ string90KeyXor);
        int secondaryProfileArg12 = CaptchaSettings.secondaryProfileArg12;
        int secondaryProfileArg13 = CaptchaSettings.secondaryProfileArg13;
        int secondaryProfileArg14 = CaptchaSettings.secondaryProfileArg14;
        int secondaryProfileArg15 = CaptchaSettings.secondaryProfileArg15;
        int secondaryProfileArg17 = CaptchaSettings.secondaryProfileArg17;
        int secondaryProfileArg18 = CaptchaSettings.secondaryProfileArg18;
        int secondaryProfileArg19 = CaptchaSettings.secondaryProfileArg19;
        int secondaryProfileArg20 = CaptchaSettings.secondaryProfileArg20;
        // Sized by secondaryFlagsLength with one slot filled, for ProfileFlag.SECONDARY_PROFILE.
        ProfileFlag[] secondaryFlags = new ProfileFlag[secondaryFlagsLength];
        secondaryFlags[secondaryFlagsFirstSlot] = ProfileFlag.SECONDARY_PROFILE;
        // Uses the same argument layout as defaultCaptcha, including the fixed 0.0F at position 6
        // and 1.0F at position 16.
        secondaryProfile = new CaptchaSettings(s3, secondaryProfileArg2, secondaryProfileArg3, secondaryProfileArg4 != 0, secondaryProfileArg5 != 0, 0.0F, s4,
                secondaryProfileArg8 != 0, secondaryProfileArg9 != 0, secondaryProfileArg10 != 0, s5, secondaryProfileArg12 != 0, secondaryProfileArg13, secondaryProfileArg14, secondaryProfileArg15, 1.0F, secondaryProfileArg17 != 0, secondaryProfileArg18 != 0, secondaryProfileArg19, secondaryProfileArg20,
                FlagSets.of(secondaryFlags));
        // The third profile mixes both forms: entries 91 and 93 use key ^ keyXor, while entry 92
        // uses a masked index with the bare key.
        String s6 = decodeSecondInstanceArg1(string91Index, string91Key ^ string91KeyXor);
        int secondInstanceArg2 = CaptchaSettings.secondInstanceArg2;
        int secondInstanceArg3 = CaptchaSettings.secondInstanceArg3;
        int secondInstanceArg4 = CaptchaSettings.secondInstanceArg4;
        int secondInstanceArg5 = CaptchaSettings.secondInstanceArg5;
        String s7 = decodeSecondInstanceArg7(string92Index & string92Mask, string92Key);
        int secondInstanceArg8 = CaptchaSettings.secondInstanceArg8;
        int secondInstanceArg9 = CaptchaSettings.secondInstanceArg9;
        int secondInstanceArg10 = CaptchaSettings.secondInstanceArg10;
        String s8 = decodeSecondInstanceArg11(string93Index, string93Key ^ string93KeyXor);
        int secondInstanceArg12 = CaptchaSettings.secondInstanceArg12;
        int secondInstanceArg13 = CaptchaSettings.secondInstanceArg13;
        int secondInstanceArg14 = CaptchaSettings.secondInstanceArg14;
        int secondInstanceArg15 = CaptchaSettings.secondInstanceArg15;
        int secondInstanceArg17 = CaptchaSettings.secondInstanceArg17;
        int secondInstanceArg18 = CaptchaSettings.secondInstanceArg18;
        int secondInstanceArg19 = CaptchaSettings.secondInstanceArg19;
        int secondInstanceArg20 = CaptchaSettings.secondInstanceArg20;
        // Sized by secondInstanceFlagsLength, with the one slot at secondInstanceFlagsFirstSlot
        // holding ProfileFlag.SECOND_INSTANCE.
        ProfileFlag[] secondInstanceFlags = new ProfileFlag[secondInstanceFlagsLength];
        secondInstanceFlags[secondInstanceFlagsFirstSlot] = ProfileFlag.SECOND_INSTANCE;
        // Assigned after secondaryProfile. The three profiles are created in a fixed order, but
        // none of the constructor calls reads another profile.
        secondInstance = new CaptchaSettings(s6, secondInstanceArg2, secondInstanceArg3, secondInstanceArg4 != 0, secondInstanceArg5 != 0, 0.0F, s7,
                secondInstanceArg8 != 0, secondInstanceArg9 != 0, secondInstanceArg10 != 0, s8, secondInstanceArg12 != 0, secondInstanceArg13, secondInstanceArg14, secondInstanceArg15, 1.0F, secondInstanceArg17 != 0, secondInstanceArg18 != 0, secondInstanceArg19, secondInstanceArg20,
                FlagSets.of(secondInstanceFlags));
        // Template decoding runs only after all three profiles exist. An IOException from any step
        // leaves the remaining template fields unassigned and aborts initialization.
        try {
            // Two decoded strings are combined by decodeTemplatePair for alternateCaptcha and
            // thirdLoadedProfile, with entries 94 and 95 and then 96 and 97 as their parts.
            alternateCaptcha = decodeTemplatePair(decodeAlternateCaptchaFirstPart(string94Index, string94Key), decodeAlternateCaptchaSecondPart(string95Index, string95Key ^ string95KeyXor));
            thirdLoadedProfile = decodeTemplatePair(decodeThirdLoadedProfileFirstPart(string96Index, string96Key ^ string96KeyXor), decodeThirdLoadedProfileSecondPart(string97Index, string97Key ^ string97KeyXor));
            // Templates one to five come from entries 98 to 102. Entries 98 and 101 use XOR keys,
            // 99 and 100 use masked indices, and 102 uses its bare key.
            firstCaptchaHandler = decodeTemplate(decodeFirstCaptchaHandlerSource(string98Index, string98Key ^ string98KeyXor));
            secondCaptchaHandler = decodeTemplate(decodeSecondCaptchaHandlerSource(string99Index & string99Mask, string99Key));
            thirdCaptchaHandler = decodeTemplate(decodeThirdCaptchaHandlerSource(string100Index & string100Mask, string100Key));
            fourthCaptchaHandler = decodeTemplate(decodeFourthCaptchaHandlerSource(string101Index, string101Key ^ string101KeyXor));
            fifthCaptchaHandler = decodeTemplate(decodeFifthCaptchaHandlerSource(string102Index, string102Key));
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped. The JVM reports the wrapper as ExceptionInInitializerError, and later uses
            // of the class fail with NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }
}
