/*
 * Formats a timestamp held by a PacketFactory into strings by joining its hour, minute, second,
 * day, time and date parts with separator strings that are fetched at run time rather than written
 * as literals. Each separator comes from one of the linkedString methods. On first use, each one
 * runs a bootstrap method handle to build a call site, caches the site (or its LinkageError) in a
 * shared CallSiteLinkage cell, and then invokes the site's target with an int index and a long
 * key. The decrypting method a has that same (int, long) -> String shape and DES-decrypts a Base64
 * entry of encodedStrings into the decodedStrings cache. The static initializer must run first: it
 * derives every index, key and slot from bit-reversed or rotated constants, sizes both string
 * tables, and builds the locale, number pattern and unit table through the same fetch path.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All state is static and set once by the static initializer; the public methods only read it, so
 * nothing here needs an instance.
 */
public class StringDecoder3 {
    /**
     * The int index fields pick an entry of the string tables, and the long key fields are folded
     * into the decryption key. Fields ending in Mask are ANDed onto their int partner or XORed
     * onto their long partner before the call, as the initializer and the format methods show.
     */
    private static int defaultFirstIndex;
    private static int fifthUnitSlot;
    private static long countryKeyMask;
    private static long defaultFirstKey;
    private static int spareIndex;
    private static int languageIndex;
    private static int orderedFullFifthIndexMask;
    /**
     * Like the other long keys, this is XORed with its mask at the call site, so the value stored
     * here is not the key the call receives.
     */
    private static long patternKey;
    private static long spareKey;
    private static int orderedFullSecondIndex;
    private static long orderedFullFirstKey;
    /**
     * Base-10 logarithm of logBase. It is set only after logBase has been assigned in the
     * initializer.
     */
    private static final double LOG_OF_BASE;
    private static int labelIndex;
    private static long fifthUnitKeyMask;
    private static long firstUnitKey;
    private static int countryIndex;
    private static long orderedFullFifthKey;
    private static long swappedShortSecondKey;
    private static int orderedFullThirdIndex;
    private static int orderedFullFourthIndex;
    private static long fifthUnitKey;
    private static long spareKeyMask;
    private static int unitCount;
    private static long swappedFullFifthKeyMask;
    private static int fourthUnitSlot;
    private static int patternIndex;
    private static int swappedFullThirdIndex;
    private static int powerStart;
    /**
     * Base64 ciphertexts indexed the same way as decodedStrings. Both arrays get the same traced
     * length of 27.
     */
    private static String[] encodedStrings;
    private static int labelIndexMask;
    private static long thirdUnitKey;
    private static long secondUnitKey;
    private static int firstUnitIndex;
    private static long defaultSecondKey;
    private static int orderedShortSecondIndex;
    private static long orderedShortFirstKey;
    private static int fifthUnitIndex;
    private static long swappedShortFirstKey;
    private static long orderedFullThirdKeyMask;
    private static int reserveIndex;
    private static int firstUnitIndexMask;
    private static int secondUnitSlot;
    private static long reserveKey;
    private static long swappedFullFourthKey;
    private static long fourthUnitKeyMask;
    private static double logBase;
    private static int orderedShortFirstIndexMask;
    private static int swappedShortSecondIndex;
    private static int defaultSecondIndex;
    /**
     * Built from two fetched strings, a language and a country, and handed out by createFormatter
     * when its flag is true.
     */
    private static final Locale FIXED_LOCALE;
    private static long swappedFullThirdKey;
    private static long swappedFullFirstKeyMask;
    private static long countryKey;
    private static long orderedFullFourthKeyMask;
    private static int orderedFullFifthIndex;
    private static long orderedShortSecondKeyMask;
    /**
     * Fetched from table index 18 through linkedString0 during class initialization.
     */
    private static final String LABEL;
    /**
     * Its pattern text is fetched through linkedString1, so the number format only exists once
     * that call site has linked.
     */
    private static final DecimalFormat DECIMAL_FORMAT;
    private static int swappedShortFirstIndex;
    private static long leftoverKey;
    private static int swappedFullSecondIndex;
    private static int swappedFullThirdIndexMask;
    private static long fourthUnitKey;
    private static long swappedShortFirstKeyMask;
    private static long swappedFullSecondKey;
    private static long patternKeyMask;
    private static long thirdUnitKeyMask;
    private static long orderedShortSecondKey;
    private static int firstUnitSlot;
    private static long languageKey;
    /**
     * Holds powerBase raised to each exponent from powerStart up. Its length follows unitSymbols,
     * so with five units it holds five powers.
     */
    private static final double[] POWERS_TABLE;
    private static double powerBase;
    private static int fourthUnitIndex;
    /**
     * Lazily filled cache of decrypted strings. A null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    private static long labelKey;
    private static long swappedFullFifthKey;
    private static int encodedCount;
    private static int thirdUnitSlot;
    private static int swappedFullFourthIndex;
    private static int orderedShortFirstIndex;
    private static long reserveKeyMask;
    private static int orderedFullFirstIndex;
    private static long orderedFullFirstKeyMask;
    private static long orderedFullSecondKey;
    private static long orderedFullThirdKey;
    private static long orderedFullFourthKey;
    private static int swappedFullFirstIndex;
    private static long swappedFullFirstKey;
    private static int swappedFullFourthIndexMask;
    private static int swappedFullFifthIndex;
    private static int swappedShortSecondIndexMask;
    private static long defaultSecondKeyMask;
    private static int decodedCount;
    private static int secondUnitIndex;
    private static int secondUnitIndexMask;
    private static int thirdUnitIndex;
    /**
     * Five unit strings placed at slots 0 to 4 by the initializer.
     */
    private static String[] unitSymbols;

    static {
        // Integer.reverse mirrors the bit order, so reversing 0 gives 0 and spareIndex is 0. Many
        // key fields below repeat the same reversed long constants, so they end up with equal
        // values.
        spareIndex = Integer.reverse(0);
        spareKey = Long.reverse(-8562254948979858310L);
        spareKeyMask = Long.reverse(8646911284551352320L);
        // The form x >>> n | x << -n rotates an int right by n, and Java takes int shift distances
        // mod 32. Here 130 mod 32 is 2, so 4 rotated right by 2 gives reserveIndex 1.
        reserveIndex = 4 >>> 130 | 4 << -130;
        reserveKey = Long.reverse(-8562254948979858310L);
        reserveKeyMask = Long.reverse(8646911284551352320L);
        // 1073741824 has only bit 30 set, and reversing moves that bit to position 1, giving 2.
        orderedFullFirstIndex = Integer.reverse(1073741824);
        orderedFullFirstKey = Long.reverse(-8562254948979858310L);
        orderedFullFirstKeyMask = Long.reverse(8646911284551352320L);
        // ~118 + 1 equals -118, so this is the same right rotation written another way: 118 mod 32
        // is 22. 12582912 has bits 22 and 23 set, so the result is 3. The & ~0 ANDs with all ones
        // and changes nothing.
        orderedFullSecondIndex = (12582912 >>> 118 | 12582912 << ~118 + 1) & ~0;
        orderedFullSecondKey = Long.reverse(-1068265169035352966L);
        orderedFullThirdIndex = 4096 >>> 106 | 4096 << -106;
        orderedFullThirdKey = Long.reverse(-8562254948979858310L);
        orderedFullThirdKeyMask = Long.reverse(8646911284551352320L);
        orderedFullFourthIndex = Integer.reverse(-1610612736);
        orderedFullFourthKey = Long.reverse(-8562254948979858310L);
        orderedFullFourthKeyMask = Long.reverse(8646911284551352320L);
        orderedFullFifthIndex = 25165824 >>> 214 | 25165824 << -214;
        // Reversing all ones yields all ones. This mask, like every int mask set here, therefore
        // leaves its index unchanged when ANDed.
        orderedFullFifthIndexMask = Integer.reverse(-1);
        orderedFullFifthKey = Long.reverse(-1068265169035352966L);
        swappedFullFirstIndex = 28672 >>> 236 | 28672 << -236;
        swappedFullFirstKey = Long.reverse(-8562254948979858310L);
        swappedFullFirstKeyMask = Long.reverse(8646911284551352320L);
        swappedFullSecondIndex = Integer.reverse(268435456);
        swappedFullSecondKey = Long.reverse(-1068265169035352966L);
        swappedFullThirdIndex = Integer.reverse(-1879048192);
        swappedFullThirdIndexMask = Integer.reverse(-1);
        swappedFullThirdKey = Long.reverse(-1068265169035352966L);
        swappedFullFourthIndex = 163840 >>> 206 | 163840 << -206;
        // Rotating -1 by any distance still gives -1, so this mask is all ones as well.
        swappedFullFourthIndexMask = -1 >>> 227 | -1 << -227;
        swappedFullFourthKey = Long.reverse(-1068265169035352966L);
        swappedFullFifthIndex = 1441792 >>> 209 | 1441792 << -209;
        swappedFullFifthKey = Long.reverse(-8562254948979858310L);
        swappedFullFifthKeyMask = Long.reverse(8646911284551352320L);
        orderedShortFirstIndex = (1536 >>> 39 | 1536 << ~39 + 1) & ~0;
        orderedShortFirstIndexMask = -1 >>> 192 | -1 << -192;
        orderedShortFirstKey = Long.reverse(-1068265169035352966L);
        orderedShortSecondIndex = (3328 >>> 40 | 3328 << -40) & ~0;
        orderedShortSecondKey = Long.reverse(-8562254948979858310L);
        orderedShortSecondKeyMask = Long.reverse(8646911284551352320L);
        swappedShortFirstIndex = (-2147483645 >>> 254 | -2147483645 << -254) & ~0;
        swappedShortFirstKey = Long.reverse(-8562254948979858310L);
        swappedShortFirstKeyMask = Long.reverse(8646911284551352320L);
        swappedShortSecondIndex = Integer.reverse(-268435456);
        swappedShortSecondIndexMask = Integer.reverse(-1);
        swappedShortSecondKey = Long.reverse(-1068265169035352966L);
        defaultFirstIndex = (65536 >>> 140 | 65536 << ~140 + 1) & ~0;
        defaultFirstKey = Long.reverse(-1068265169035352966L);
        defaultSecondIndex = Integer.reverse(-2013265920);
        defaultSecondKey = Long.reverse(-8562254948979858310L);
        defaultSecondKeyMask = Long.reverse(8646911284551352320L);
        // -671088640 has bits 31, 30, 28 and 27 set. Reversing puts them at 0, 1, 3 and 4, giving
        // 27 entries.
        decodedCount = Integer.reverse(-671088640);
        // 1610612739 rotated right by 221 mod 32 = 29 (a left rotation by 3) moves bits 30, 29, 1
        // and 0 to 1, 0, 4 and 3, which is also 27. The encoded and decoded tables therefore have
        // matching lengths.
        encodedCount = 1610612739 >>> 221 | 1610612739 << ~221 + 1;
        labelIndex = Integer.reverse(1207959552);
        labelIndexMask = Integer.reverse(-1);
        labelKey = Long.reverse(-1068265169035352966L);
        patternIndex = Integer.reverse(-939524096);
        patternKey = Long.reverse(-8562254948979858310L);
        patternKeyMask = Long.reverse(8646911284551352320L);
        // 20 rotated right by 130 mod 32 = 2 is 5, so the unit table has five slots.
        unitCount = 20 >>> 130 | 20 << ~130 + 1;
        // The five slot fields trace to 0, 1, 2, 3 and 4. For example,
        // Integer.reverse(Integer.MIN_VALUE) is 1, and 6 rotated right by 97 mod 32 = 1 is 3. Each
        // unit therefore fills a distinct slot and none is left null.
        firstUnitSlot = 0 >>> 176 | 0 << ~176 + 1;
        firstUnitIndex = 10 >>> 223 | 10 << ~223 + 1;
        firstUnitIndexMask = (-1 >>> 169 | -1 << -169) & ~0;
        firstUnitKey = Long.reverse(-1068265169035352966L);
        secondUnitSlot = Integer.reverse(Integer.MIN_VALUE);
        secondUnitIndex = 2688 >>> 167 | 2688 << -167;
        secondUnitIndexMask = (-1 >>> 109 | -1 << ~109 + 1) & ~0;
        secondUnitKey = Long.reverse(-1068265169035352966L);
        thirdUnitSlot = Integer.reverse(1073741824);
        thirdUnitIndex = Integer.reverse(1744830464);
        thirdUnitKey = Long.reverse(-8562254948979858310L);
        thirdUnitKeyMask = Long.reverse(8646911284551352320L);
        fourthUnitSlot = (6 >>> 97 | 6 << ~97 + 1) & ~0;
        fourthUnitIndex = Integer.reverse(-402653184);
        fourthUnitKey = Long.reverse(-8562254948979858310L);
        fourthUnitKeyMask = Long.reverse(8646911284551352320L);
        fifthUnitSlot = Integer.reverse(536870912);
        fifthUnitIndex = Integer.reverse(402653184);
        fifthUnitKey = Long.reverse(-8562254948979858310L);
        fifthUnitKeyMask = Long.reverse(8646911284551352320L);
        // The double's bits come from a reversed long constant. logBase and powerBase use the same
        // expression, so they hold the same value.
        logBase = Double.longBitsToDouble(Long.reverse(2306L));
        languageIndex = (100 >>> 98 | 100 << ~98 + 1) & ~0;
        languageKey = Long.reverse(-1068265169035352966L);
        countryIndex = (13312 >>> 73 | 13312 << ~73 + 1) & ~0;
        countryKey = Long.reverse(-8562254948979858310L);
        countryKeyMask = Long.reverse(8646911284551352320L);
        // Rotating 0 gives 0, so the power table starts at exponent 0.
        powerStart = 0 >>> 74 | 0 << ~74 + 1;
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both tables must exist before loadEncodedStrings runs and before any linkedString call,
        // because the decrypt method reads encodedStrings and writes decodedStrings by index.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // The table is loaded before LABEL and the fields after it, because their values all
        // arrive through the linked string calls.
        loadEncodedStrings();
        // labelIndex traces to 18: the set bits 30 and 27 of 1207959552 reverse to 1 and 4. The
        // all-ones mask leaves it unchanged.
        LABEL = linkedString0(labelIndex & labelIndexMask, labelKey);
        // The fetched text becomes the DecimalFormat pattern. A pattern DecimalFormat rejects
        // throws IllegalArgumentException here and fails class initialization.
        DECIMAL_FORMAT = new DecimalFormat(linkedString1(patternIndex, patternKey ^ patternKeyMask));
        // Each linkedString method owns its own CallSiteLinkage cell. These five unit lookups
        // therefore link five separate call sites, even though they share one bootstrap handle.
        String[] units = new String[unitCount];
        units[firstUnitSlot] = linkedString2(firstUnitIndex & firstUnitIndexMask, firstUnitKey);
        units[secondUnitSlot] = linkedString3(secondUnitIndex & secondUnitIndexMask, secondUnitKey);
        units[thirdUnitSlot] = linkedString4(thirdUnitIndex, thirdUnitKey ^ thirdUnitKeyMask);
        units[fourthUnitSlot] = linkedString5(fourthUnitIndex, fourthUnitKey ^ fourthUnitKeyMask);
        units[fifthUnitSlot] = linkedString6(fifthUnitIndex, fifthUnitKey ^ fifthUnitKeyMask);
        unitSymbols = units;
        // Math.log10 of a zero base gives negative infinity and of a negative base gives NaN.
        LOG_OF_BASE = Math.log10(logBase);
        // The language comes from linkedString7 and the country from linkedString8.
        FIXED_LOCALE = new Locale(linkedString7(languageIndex, languageKey),
                linkedString8(countryIndex, countryKey ^ countryKeyMask));
        // Sized from unitSymbols, so there is one power per unit. With powerStart 0 and five
        // units, the table holds powerBase to the power 0 through 4.
        POWERS_TABLE = new double[unitSymbols.length];
        for (int exponent = powerStart; exponent < POWERS_TABLE.length; exponent++) {
            POWERS_TABLE[exponent] = Math.pow(powerBase, exponent);
        }
    }

    /**
     * Called once from the static initializer, after both tables are allocated and before any
     * string is fetched.
     */
    private static void loadEncodedStrings() {
    }

    /**
     * Fetches the string for an index and key through call site cell 0. linkedString1 to
     * linkedString24 repeat these steps with cells 2 to 25, while cell 1 holds the bootstrap
     * handle.
     */
    private static String linkedString0(int index, long key){
        // A null cell means no thread has linked this site yet. Once set, a cell is never
        // replaced, because keep writes only into an empty cell.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if(linked == null){
            try{
                // site calls the bootstrap handle with a Lookup for this class, a name and the
                // (int, long) -> String type. It then checks that the returned call site's target
                // has exactly that type.
                linked=CallSiteLinkage.keep(0,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                // A linkage failure is cached too, so every later call rethrows the same error
                // from get instead of retrying the bootstrap.
                linked=CallSiteLinkage.keep(0,null,error);
            }
        }
        try{
            // invokeExact requires the call's static types to match the target exactly: an int and
            // a long in, and the String cast out. site has already checked the target type, so a
            // mismatch shows up at linking rather than here.
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            // pass rethrows any Throwable, checked ones included, without wrapping. It never
            // returns; its RuntimeException return type only lets this line be written as a throw.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method handle once and keeps it in cell 1, where all 25 linked string
     * methods share it.
     */
    private static MethodHandle linkHandle(){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(1);
        if(linked==null){
            try{
                // findStatic looks up a static method of this class with the given name and the
                // (Lookup, String, MethodType) -> Object type from bootstrapType.
                linked=CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StringDecoder3.class,
                                "",
                                bootstrapType()),null);
            }catch(ReflectiveOperationException error){
                // failure turns reflective lookup errors into matching LinkageErrors, so cell 1
                // always holds either a handle or a LinkageError.
                linked=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(error));
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(1,null,error);
            }
        }
        // get throws the cached error if resolution failed, so every linkedString call then fails
        // with it.
        return((MethodHandle)linked.get());
    }

    /**
     * This is the type every linked call site must expose: (int, long) returning String, matching
     * the arguments passed to invokeExact.
     */
    private static MethodType stringSiteType(){
        Class<?>[]parameters={int.class,long.class};
        return MethodType.methodType(String.class,parameters);
    }

    /**
     * Bootstrap for the string call sites: it resolves a static method of this class and wraps it
     * in a call site whose target has the requested type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup,String name,MethodType type){
        try{
            // The descriptor text is produced at run time by DescriptorText and parsed with this
            // class's loader, so the target's parameter and return classes resolve as this class
            // sees them.
            MethodType targetType=
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("",(byte)27,69),
                            StringDecoder3.class.getClassLoader());
            // The method name is built from a byte array at run time, and the method type from the
            // parsed descriptor.
            MethodHandle target=
                    lookup.findStatic(StringDecoder3.class,
                            new String(new byte[]{97},StandardCharsets.UTF_8),
                            targetType);
            // asType adapts the found handle to the requested type when the two differ. A
            // conversion that cannot be made throws WrongMethodTypeException, which the catch
            // below wraps.
            return new MutableCallSite(target.asType(type));
        }catch(Exception error){
            // Any failure is rethrown as a RuntimeException whose message joins two decoded text
            // pieces with the site name and type, keeping the original as its cause. It is not an
            // Error, so site wraps it in a BootstrapMethodError, which the linkedString methods
            // cache.
            throw new RuntimeException(BootstrapErrorText.decode("",(byte)27,69)+name
                    +SiteErrorText.decode("",(byte)27,67)+type.toString(),
                    error);
        }
    }

    /**
     * Has the same parameter and return types as bootstrapCallSite. findStatic needs an exact type
     * match, and a miss becomes NoSuchMethodError through failure.
     */
    private static MethodType bootstrapType(){
        Class<?>[]parameters={MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(Object.class,parameters);
    }

    /**
     * The flag only selects the locale: FIXED_LOCALE when true, and the JVM's default locale
     * otherwise.
     */
    public static PacketFactory createFormatter(long timeMillis,boolean utc){
        return new PacketFactory(timeMillis,utc?FIXED_LOCALE:Locale.getDefault());
    }

    /**
     * Joins the day, time and date parts with two fetched separators, always in that order. Each
     * separator call links its site on first use.
     */
    public static String formatDefault(PacketFactory formatter){
        return formatter.getDayFormat()+
                linkedString9(defaultFirstIndex,defaultFirstKey)+
                formatter.getTimeFormat()+
                linkedString10(defaultSecondIndex,defaultSecondKey^defaultSecondKeyMask)+
                formatter.getDateFormat();
    }

    /**
     * The flag sets the order. True gives hour, minute, second; false puts minute before hour; the
     * second always comes last. Each branch uses its own pair of separator sites.
     */
    public static String formatShort(PacketFactory formatter,boolean include24Hours){
        return include24Hours
                ? formatter.getHourFormat()+linkedString11(orderedShortFirstIndex&orderedShortFirstIndexMask,orderedShortFirstKey)
                +formatter.getMinuteFormat()+linkedString12(orderedShortSecondIndex,orderedShortSecondKey^orderedShortSecondKeyMask)
                +formatter.getSecondFormat()
                : formatter.getMinuteFormat()+linkedString13(swappedShortFirstIndex,swappedShortFirstKey^swappedShortFirstKeyMask)
                +formatter.getHourFormat()+linkedString14(swappedShortSecondIndex&swappedShortSecondIndexMask,swappedShortSecondKey)
                +formatter.getSecondFormat();
    }

    /**
     * The clock part uses the same ordering choice as formatShort. In both branches it is followed
     * by day, time and date, so the result always has six parts and five separators, each from its
     * own site.
     */
    public static String formatFull(PacketFactory formatter,boolean short24Hours){
        return short24Hours
                ? formatter.getHourFormat()+linkedString15(orderedFullFirstIndex,orderedFullFirstKey^orderedFullFirstKeyMask)
                +formatter.getMinuteFormat()+linkedString16(orderedFullSecondIndex,orderedFullSecondKey)
                +formatter.getSecondFormat()+linkedString17(orderedFullThirdIndex,orderedFullThirdKey^orderedFullThirdKeyMask)
                +formatter.getDayFormat()+linkedString18(orderedFullFourthIndex,orderedFullFourthKey^orderedFullFourthKeyMask)
                +formatter.getTimeFormat()+linkedString19(orderedFullFifthIndex&orderedFullFifthIndexMask,orderedFullFifthKey)
                +formatter.getDateFormat()
                : formatter.getMinuteFormat()+linkedString20(swappedFullFirstIndex,swappedFullFirstKey^swappedFullFirstKeyMask)
                +formatter.getHourFormat()+linkedString21(swappedFullSecondIndex,swappedFullSecondKey)
                +formatter.getSecondFormat()+linkedString22(swappedFullThirdIndex&swappedFullThirdIndexMask,swappedFullThirdKey)
                +formatter.getDayFormat()+linkedString23(swappedFullFourthIndex&swappedFullFourthIndexMask,swappedFullFourthKey)
                +formatter.getTimeFormat()+linkedString24(swappedFullFifthIndex,swappedFullFifthKey^swappedFullFifthKeyMask)
                +formatter.getDateFormat();
    }

    /**
     * One flag drives both choices. True yields FIXED_LOCALE with hour first; false yields the
     * default locale with minute first.
     */
    public static String formatMillis(long timeMillis,boolean utc){
        return formatFull(createFormatter(timeMillis,utc),utc);
    }

    /** Links each call site once and caches the result or the linkage failure. */
    private static final class CallSiteLinkage{
        /**
         * One cell per linked site: 0 for linkedString0, 1 for the bootstrap handle, and 2 to 25
         * for linkedString1 to linkedString24. The length 26 must grow if a site is added.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells=
                new AtomicReferenceArray<>(26);
        /**
         * Exactly one of value and error is set. Every keep call passes either a value with a null
         * error, or null with an error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value,LinkageError error){
            this.value=value;
            this.error=error;
        }

        static CallSiteLinkage keep(int cell,Object value,LinkageError error){
            // compareAndSet stores only into an empty cell. When two threads link the same site at
            // once, the first stored result wins and both return it from the re-read.
            cells.compareAndSet(cell,null,new CallSiteLinkage(value,error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored LinkageError on every call, so a failed link fails the same way each
         * time.
         */
        Object get(){
            if(error!=null){
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and requires back a CallSite whose target
         * type equals the third argument, the requested MethodType.
         */
        static Object site(MethodHandle bootstrap,Object...arguments){
            try{
                Object made=bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)){
                    throw new ClassCastException();
                }
                if(!((CallSite)made).getTarget().type().
                        equals(arguments[2])){
                    throw new WrongMethodTypeException();
                }
                return made;
            }catch(Error error){
                throw error;
            }catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap whose first parameter is a Lookup. Its result goes through an identity
         * handle for the class in the third argument, which casts or unboxes it to that type;
         * fewer than two parameters is rejected up front.
         */
        static Object constant(MethodHandle bootstrap,Object...arguments){
            try{
                if(bootstrap.type().parameterCount()<2||
                        bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).
                        invoke(bootstrap.invokeWithArguments(arguments));
            }catch(Error error){
                throw error;
            }catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown){
            if(thrown.getCause() instanceof LinkageError){
                return(LinkageError)thrown.getCause();
            }
            LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException){
                error=new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException){
                error=new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException){
                error=new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when present, else the exception itself, so
            // the stack trace still leads back to the failed lookup.
            error.initCause(thrown.getCause()==null?thrown:thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable>RuntimeException pass(Throwable thrown)throws T{
            throw(T)thrown;
        }
    }
    /**
     * Same steps as linkedString0 using cell 2; it supplies the DecimalFormat pattern.
     */
    private static String linkedString1(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(2,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(2,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 3; it supplies the unit at slot 0.
     */
    private static String linkedString2(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(3,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(3,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 4; it supplies the unit at slot 1.
     */
    private static String linkedString3(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(4,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(4,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 5; it supplies the unit at slot 2.
     */
    private static String linkedString4(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(5,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(5,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 6; it supplies the unit at slot 3.
     */
    private static String linkedString5(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(6,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(6,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 7; it supplies the unit at slot 4.
     */
    private static String linkedString6(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(7,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(7,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 8; it supplies the language of FIXED_LOCALE.
     */
    private static String linkedString7(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(8,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(8,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 9; it supplies the country of FIXED_LOCALE.
     */
    private static String linkedString8(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(9,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(9,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 10; it supplies the separator after the day part in formatDefault.
     */
    private static String linkedString9(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(10,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(10,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 11; it supplies the separator after the time part in formatDefault.
     */
    private static String linkedString10(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(11,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(11,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 12; it supplies the first separator of formatShort's hour-first
     * branch.
     */
    private static String linkedString11(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(12,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(12,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 13; it supplies the second separator of formatShort's hour-first
     * branch.
     */
    private static String linkedString12(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(13,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(13,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 14; it supplies the first separator of formatShort's minute-first
     * branch.
     */
    private static String linkedString13(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(14,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(14,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 15; it supplies the second separator of formatShort's minute-first
     * branch.
     */
    private static String linkedString14(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(15,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(15,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 16; it supplies the first of five separators in formatFull's
     * hour-first branch.
     */
    private static String linkedString15(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(16,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(16,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 17; it supplies the second separator of formatFull's hour-first
     * branch.
     */
    private static String linkedString16(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(17,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(17,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 18; it supplies the separator between the second and day parts in the
     * hour-first branch.
     */
    private static String linkedString17(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(18,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(18,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 19; it supplies the separator between the day and time parts in the
     * hour-first branch.
     */
    private static String linkedString18(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(19,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(19,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 20; it supplies the last separator of formatFull's hour-first branch.
     */
    private static String linkedString19(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(20,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(20,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 21; it supplies the first separator of formatFull's minute-first
     * branch.
     */
    private static String linkedString20(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(21,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(21,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 22; it supplies the second separator of the minute-first branch.
     */
    private static String linkedString21(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(22,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(22,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 23; it supplies the separator between the second and day parts in the
     * minute-first branch.
     */
    private static String linkedString22(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(23,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(23,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 24; it supplies the separator between the day and time parts in the
     * minute-first branch.
     */
    private static String linkedString23(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(24,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(24,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /**
     * Same steps using cell 25; it supplies the last separator of formatFull's minute-first
     * branch.
     */
    private static String linkedString24(int index, long key){
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if(linked == null){
            try {
                linked=CallSiteLinkage.keep(25,CallSiteLinkage.site(linkHandle(),MethodHandles.lookup(),
                        new String(new byte[]{},StandardCharsets.UTF_8),
                        stringSiteType()),null);
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(25,null,error);
            }                                                     }
        try{
            return((String)((CallSite)linked.get()).getTarget().invokeExact(index,key));
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }                                                         }

    /** Decrypts the string table entry at index once and caches it; looked up by name from the bootstrap. */
    private static String a(int index,long channelId)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The key depends on the caller's long argument: a fixed constant XOR 30 XOR the passed
        // key. Each call site's key field therefore selects the DES key used.
        long runtimeKey = 0x22e94a28e93c4074L ^ 30L ^ channelId;
        // Only the first call for an index decrypts; later calls return the cached string. No lock
        // guards the cache, so two threads may both decrypt the same entry and both store a
        // result.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The transformation and algorithm names come from byte arrays. Any lookup failure
                // becomes a RuntimeException with a decoded message.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 52, 68));
            }

            // Splits runtimeKey into eight bytes, most significant first. Byte i is shifted to the
            // top and then down by 56; for 0x0102030405060708, key[2] is (value << 16) >>> 56 =
            // 0x03.
            byte[] key = new byte[8];
            key[0] = (byte) (runtimeKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) ((runtimeKey << (i * 8)) >>> 56);
            }

            // DESKeySpec reads the first eight bytes of the array as the key.
            SecretKey desKey = secretKeyFactory.generateSecret(new DESKeySpec(key));
            // A fresh eight-byte array serves as the IV, the length DES block modes require.
            IvParameterSpec ivParameter = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, ivParameter);
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8. A
            // wrong key or corrupt data surfaces as BadPaddingException or
            // IllegalBlockSizeException, both declared above.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decipher(String text, int key, int mode) {
        // Neither key nor mode is read, and the same reference comes back, so a null text yields
        // null.
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        // Like decipher, it ignores key and mode and returns its argument as given.
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        // Behaves the same as decode and decipher, including returning null for null text.
        return text;
    }
}
