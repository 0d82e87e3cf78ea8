/*
 * Converts ARGB images into palette index bytes and draws random palette colours, all from one
 * fixed palette built once during class initialization. The static block computes every numeric
 * setting and each entry's red, green, blue and slot from integer and bit-pattern expressions,
 * fills the public palette array, then builds colorIndexCache keyed by exact ARGB value.
 * toMapColors copies an image into a per-thread int buffer and rewrites each element through
 * matchRgb. matchRgb answers from the cache when it can and otherwise falls back to matchColor, a
 * nearest-neighbour scan built on colorDistance. randomColor draws from the same palette and draws
 * again whenever it lands on one of six excluded RGB triples.
 */
package com.prisarel.antibot;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * All state is static. The class can still be instantiated through its implicit constructor, but
 * an instance carries nothing. Every field is set during class initialization. The JVM runs that
 * once and finishes it before any static method here runs on any thread, so later reads see
 * complete values as long as nothing writes to the fields afterward.
 */
public final class MapColorPalette {
    /**
     * Fields named colorNRed, colorNGreen, colorNBlue and colorNIndex, for N from 0 to 143,
     * describe one palette entry each. The three channels go to createColor, and the Index field
     * picks the slot in palette that receives the result. Each channel must lie in 0 to 255, or
     * the Color constructor throws IllegalArgumentException and class initialization fails. Each
     * Index must lie in 0 to paletteSize - 1, or the array store throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int color6Red;
    private static int color128Blue;
    private static int color107Blue;
    private static int color10Green;
    private static int color76Red;
    private static int color100Red;
    /**
     * The excludedK triples, K from 0 to 5, are compared with the channels of a drawn palette
     * colour in randomColor, and a colour equal to all three values of one triple is drawn again.
     * Only exact equality counts, so a triple that equals no palette entry excludes nothing.
     */
    private static int excluded1Red;
    private static int color140Red;
    private static int color122Blue;
    private static int color114Green;
    private static int color79Red;
    private static int color47Blue;
    private static int color22Green;
    private static int color116Index;
    private static int color88Green;
    private static int color56Red;
    private static int color4Green;
    private static int color96Red;
    private static int color72Index;
    private static int color19Blue;
    private static int color17Green;
    private static int color30Index;
    private static int color112Blue;
    private static int color91Green;
    private static int color107Index;
    private static int color60Index;
    private static int color32Green;
    private static int color86Index;
    private static int color118Index;
    private static int color117Index;
    private static int color45Green;
    private static int color99Index;
    private static int color114Blue;
    private static int color12Index;
    private static int excluded2Red;
    private static int color60Red;
    private static int excluded4Blue;
    private static int color62Red;
    private static int color17Index;
    private static int color77Green;
    private static int color78Red;
    private static int excluded4Green;
    private static int color46Index;
    /**
     * First palette slot copied into colorIndexCache. Slots below it never get an exact-match
     * entry, so pixels of those colours always go through the full matchColor scan.
     */
    private static int cacheStartIndex;
    private static int color113Blue;
    private static int color46Blue;
    private static int color49Green;
    private static int color123Index;
    private static int color67Red;
    private static int color104Index;
    private static int color92Green;
    private static int color50Index;
    private static int color101Red;
    private static int color45Blue;
    private static int color55Red;
    private static int color74Index;
    private static int color18Index;
    /**
     * Byte that matchColor returns, without searching, for any colour whose alpha is below
     * minOpaqueAlpha.
     */
    private static int transparentColorIndex;
    private static int color100Index;
    private static int color73Green;
    /**
     * Together with imageStartX, sets the top-left corner of the region toMapColors reads through
     * BufferedImage.getRGB. The region always has the image's full width and height, so any
     * nonzero origin would push the region past the image edge.
     */
    private static int imageStartY;
    private static int color14Green;
    private static int color78Green;
    private static int color29Red;
    private static int color61Index;
    private static int color51Green;
    private static int color94Green;
    private static int color126Index;
    private static int color36Red;
    private static int color59Blue;
    /**
     * With lowIndexLimit and highIndexShift, this remaps the slot matchColor picks. A slot below
     * lowIndexLimit is returned as is, and any other slot becomes highIndexBase + (slot -
     * highIndexShift). For example, the slot highIndexShift + 2 comes out as highIndexBase + 2,
     * and only then is it narrowed to a byte.
     */
    private static int highIndexBase;
    private static int excluded5Green;
    private static int color16Red;
    private static int color142Blue;
    private static int color131Blue;
    private static int color37Blue;
    private static int color90Green;
    private static int color132Index;
    private static int color23Index;
    private static int color81Index;
    private static int color23Red;
    private static int excluded2Blue;
    private static int color141Index;
    private static int color62Blue;
    private static int color139Green;
    private static int color124Red;
    private static int color133Blue;
    private static int color79Green;
    private static int color4Red;
    private static int color57Blue;
    private static int color22Index;
    private static int color70Red;
    private static int color3Red;
    private static int color7Red;
    private static int color118Blue;
    private static int color108Green;
    /**
     * First palette slot matchColor compares. Slots below it are never chosen. If this value is
     * not below palette.length the loop never runs and matchColor returns the remapped
     * initialBestIndex.
     */
    private static int searchStartIndex;
    private static int color56Index;
    private static int color73Index;
    private static int color96Blue;
    private static int color73Red;
    private static int color132Blue;
    private static int color50Red;
    private static int color3Blue;
    private static int color109Green;
    private static int color61Blue;
    private static int color36Blue;
    private static int color77Index;
    private static int color120Green;
    private static int color136Green;
    /**
     * Length of the palette array, and so the bound for random draws in randomColor and for both
     * scans over palette. Slots that no colorNIndex names stay null.
     */
    private static int paletteSize;
    private static int color98Green;
    private static int color67Green;
    private static int color24Index;
    private static int color139Red;
    private static int color5Red;
    private static int color86Red;
    private static int color18Blue;
    private static int color102Green;
    private static int color68Green;
    /**
     * Horizontal start of the getRGB region in toMapColors; see imageStartY.
     */
    private static int imageStartX;
    private static int color122Index;
    private static int color61Green;
    private static int color40Blue;
    private static int color86Green;
    private static int color75Red;
    private static int color70Blue;
    private static int color31Green;
    private static int color117Red;
    private static int color98Blue;
    private static int color141Green;
    private static int excluded3Blue;
    private static int color84Green;
    private static int color67Blue;
    private static int color113Red;
    private static int color79Blue;
    private static int color109Red;
    private static int color135Blue;
    private static int color104Red;
    private static int color24Red;
    private static int color124Green;
    private static int color66Red;
    private static int color108Red;
    private static int color103Blue;
    private static int color105Blue;
    /**
     * Passed to new Color(int, boolean) as hasAlphaFlag != 0. When it is nonzero, the top byte of
     * each ARGB pixel becomes the colour's alpha and the minOpaqueAlpha test in matchColor can
     * reject it. When it is zero, alpha is forced to 255.
     */
    private static int hasAlphaFlag;
    private static int color52Green;
    private static int color17Blue;
    private static int color49Red;
    private static int excluded3Red;
    private static int color14Index;
    private static int color27Blue;
    private static int color107Red;
    private static int color74Red;
    private static int color111Red;
    /**
     * Offset subtracted from slots at or above cacheLowIndexLimit before cacheHighIndexBase is
     * added, when building cache values. It is the counterpart of highIndexShift in matchColor.
     */
    private static int cacheHighIndexShift;
    private static int color89Green;
    private static int color126Green;
    private static int color124Index;
    /**
     * Divides redMean in the red weight of colorDistance, so a larger value makes the red weight
     * depend less on how bright the two reds are.
     */
    private static double redMeanScale;
    private static int color59Red;
    private static int color31Blue;
    private static int color127Green;
    private static int color2Red;
    private static int color39Red;
    private static int color90Index;
    private static int color3Index;
    private static int color13Blue;
    private static int color21Blue;
    private static int color39Index;
    private static int color66Index;
    private static int color20Index;
    private static int color15Blue;
    private static int color103Index;
    /**
     * Set by its own declaration initializer. The JVM runs static initializers and static blocks
     * in textual order, and this field, excluded0Green and excluded0Blue all sit above the static
     * block, so they hold their values before the block runs. An expression of the form x >>> n |
     * x << -n (or << ~n + 1, the same as -n in two's complement) rotates x right by n mod 32 bits,
     * because int shifts use only the low five bits of the distance. The suffix &~0 ANDs with all
     * ones and changes nothing.
     */
    private static int excluded0Red = 2040 >>> 35|2040 << ~35 +1;
    private static int excluded1Green;
    private static int color105Green;
    private static int color130Index;
    private static int color17Red;
    private static int color9Blue;
    /**
     * Only the reference is final, so callers can still replace elements. randomColor and
     * matchColor read the live array. colorIndexCache was filled from the elements present at
     * class initialization, so a replaced element keeps its old exact-match entry until the class
     * is loaded again.
     */
    public static final Color[] palette;
    private static int color9Index;
    private static int color135Green;
    private static int color68Blue;
    private static int color75Blue;
    private static int color130Green;
    private static int color125Index;
    private static int color52Index;
    private static int color132Green;
    private static int color122Red;
    private static int color35Green;
    /**
     * Divides (blueMeanOffset - redMean) in the blue weight of colorDistance.
     */
    private static double blueMeanScale;
    private static int color79Index;
    private static int color106Red;
    private static int color2Index;
    private static int color52Red;
    private static int color135Index;
    private static int color25Blue;
    private static int color106Index;
    private static int color94Red;
    private static int color50Blue;
    private static int color58Index;
    private static int color45Index;
    private static int color93Red;
    private static int color38Blue;
    private static int color137Green;
    private static int color99Red;
    private static int color88Red;
    private static int color37Green;
    private static int color78Blue;
    private static int color93Index;
    private static int color96Green;
    private static int color53Green;
    private static int color128Red;
    private static int color77Red;
    private static int color83Red;
    private static int color53Blue;
    private static int color57Index;
    private static int color111Index;
    private static int color35Blue;
    private static int color142Green;
    private static int color129Green;
    private static int color91Red;
    private static int color143Red;
    private static int color58Red;
    /**
     * Gives each thread one int array of length pixelBufferSize. The array is created on that
     * thread's first toMapColors call and reused from then on. toMapColors returns this same
     * array, so a second call on the same thread overwrites the previous result. Callers that keep
     * results across calls must copy them.
     */
    private static final ThreadLocal<int[]> pixelBuffer;
    private static int color109Blue;
    private static int color125Blue;
    private static int color15Red;
    /**
     * Index in the buffer where getRGB writes the image's first pixel. Pixel (x, y) lands at
     * bufferOffset + y * width + x.
     */
    private static int bufferOffset;
    private static int color69Red;
    private static int color83Index;
    private static int color142Red;
    private static int color103Green;
    private static int color76Index;
    private static int color67Index;
    private static int color120Index;
    private static int color110Green;
    private static int color38Index;
    private static int color84Index;
    private static int color131Green;
    private static int color45Red;
    /**
     * Constant multiplier on the squared green difference in colorDistance. Unlike the red and
     * blue weights, it does not depend on redMean.
     */
    private static double greenWeight;
    private static int color2Blue;
    private static int color130Blue;
    private static int color6Green;
    private static int color60Green;
    private static int color116Blue;
    private static int color28Green;
    private static int color39Green;
    private static int color43Index;
    private static int color46Green;
    private static int color48Index;
    private static int color83Green;
    private static int color44Blue;
    private static int color115Index;
    private static int color80Blue;
    /**
     * First buffer element the conversion loop in toMapColors rewrites. Elements before it keep
     * the raw ARGB value that getRGB wrote there.
     */
    private static int pixelStartIndex;
    private static int color47Red;
    private static int color110Index;
    private static int color55Blue;
    private static int color63Blue;
    private static int color102Blue;
    private static int color33Red;
    private static int color44Red;
    private static int color121Blue;
    private static int color117Blue;
    private static int color101Green;
    private static int color117Green;
    private static int color114Index;
    private static int color90Red;
    private static int color140Green;
    private static int color15Green;
    private static int color26Red;
    private static int color55Index;
    private static int color143Index;
    private static int color88Blue;
    private static int color11Index;
    private static int color85Green;
    private static int color127Index;
    private static int excluded1Blue;
    private static int color112Green;
    private static int color48Green;
    private static int color71Red;
    private static int excluded3Green;
    private static int color71Index;
    private static int color70Index;
    private static int color65Blue;
    private static int color112Red;
    private static int color125Red;
    private static int color65Index;
    private static int color89Red;
    private static int color69Index;
    private static int color135Red;
    private static int color43Blue;
    private static int color59Index;
    private static int color72Green;
    private static int color14Red;
    private static int color85Red;
    private static int color75Green;
    private static int color60Blue;
    private static int color58Green;
    private static int color94Blue;
    private static int color103Red;
    private static int color51Index;
    private static int color24Blue;
    private static int color82Blue;
    private static int color35Red;
    private static int color24Green;
    private static int color28Index;
    private static int color138Red;
    private static int color98Index;
    private static int color113Green;
    private static int color29Blue;
    private static int color97Index;
    private static int color32Red;
    private static int color71Green;
    private static int color49Index;
    private static int color56Blue;
    private static int color72Blue;
    private static int color74Blue;
    private static int color44Index;
    private static int color66Blue;
    private static int excluded4Red;
    private static int color80Green;
    private static int color1Red;
    private static int color140Blue;
    private static int color10Index;
    private static int color76Blue;
    private static int color50Green;
    private static int color136Blue;
    private static int color40Index;
    private static int color14Blue;
    /**
     * Constant part of the blue weight in colorDistance, to which (blueMeanOffset - redMean) /
     * blueMeanScale is added.
     */
    private static double blueBaseWeight;
    private static int color141Blue;
    private static int color69Green;
    private static int color20Green;
    private static int color127Red;
    private static int color100Blue;
    private static int color127Blue;
    /**
     * Like excluded0Red, set at declaration before the static block runs. The rotation leaves the
     * bit count unchanged, and the trailing &~0 has no effect.
     */
    private static int excluded0Green = (261120 >>> 10|261120 << -10)&~0;
    private static int color95Blue;
    private static int color21Red;
    private static int color7Green;
    private static int color116Green;
    private static int color8Blue;
    private static int color9Red;
    private static int color83Blue;
    private static int color18Red;
    private static int color29Index;
    private static int color110Red;
    private static int color92Index;
    private static int color139Blue;
    private static int color38Red;
    private static int color12Green;
    private static int color33Index;
    private static int color134Blue;
    private static int color133Green;
    private static int color141Red;
    private static int color11Blue;
    private static int color140Index;
    private static int color21Green;
    private static int color5Green;
    private static int color101Blue;
    private static int color38Green;
    private static int color22Red;
    private static int color64Red;
    private static int color90Blue;
    private static int color120Blue;
    private static int color121Green;
    private static int color27Green;
    private static int color84Red;
    private static int color16Green;
    private static int color1Index;
    private static int color1Green;
    private static int color25Red;
    private static int color19Index;
    /**
     * Constant part of the red weight in colorDistance, to which redMean / redMeanScale is added.
     */
    private static double redBaseWeight;
    /**
     * Base added to the shifted slot when a slot at or above cacheLowIndexLimit is turned into a
     * cache value.
     */
    private static int cacheHighIndexBase;
    private static int color11Green;
    private static int color137Index;
    private static int color2Green;
    private static int color0Green;
    private static int color131Index;
    private static int color109Index;
    private static int color113Index;
    private static int color13Green;
    private static int color125Green;
    private static int color126Red;
    private static int color42Green;
    private static int color115Blue;
    private static int color30Blue;
    private static int color30Green;
    private static int color106Blue;
    private static int color43Green;
    private static int color97Green;
    private static int color114Red;
    private static int color91Index;
    private static int color61Red;
    private static int color97Blue;
    private static int color52Blue;
    private static int color65Red;
    private static int color64Green;
    private static int color76Green;
    /**
     * The blue weight in colorDistance uses (blueMeanOffset - redMean). Because redMean is
     * subtracted, brighter reds lower the weight given to a blue difference while raising the red
     * weight.
     */
    private static double blueMeanOffset;
    private static int color121Red;
    private static int color49Blue;
    private static int color99Green;
    private static int color41Red;
    private static int color123Blue;
    private static int color5Index;
    private static int color8Index;
    private static int color95Index;
    private static int excluded2Green;
    private static int color119Index;
    private static int color129Red;
    private static int color97Red;
    private static int color87Blue;
    private static int color43Red;
    private static int color13Index;
    private static int color92Red;
    private static int color16Index;
    private static int color80Red;
    private static int color104Blue;
    private static int color77Blue;
    private static int color42Blue;
    private static int color55Green;
    private static int color107Green;
    private static int color102Red;
    private static int color81Green;
    private static int color31Red;
    private static int color128Green;
    private static int color0Index;
    private static int color25Green;
    private static int color104Green;
    private static int color54Green;
    private static int color86Blue;
    private static int color10Blue;
    private static int color9Green;
    private static int color41Index;
    private static int color71Blue;
    private static int color34Red;
    private static int color22Blue;
    private static int color19Green;
    private static int color33Green;
    private static int color73Blue;
    /**
     * Starting value of bestDistance in matchColor. It is built from the same expression as
     * unsetDistance, so the second test in the comparison lets the first scanned slot win whatever
     * its distance.
     */
    private static double initialBestDistance;
    private static int color128Index;
    private static int color134Red;
    private static int color35Index;
    private static int color134Index;
    private static int color119Green;
    private static int color54Index;
    private static int color37Red;
    private static int color53Red;
    private static int color7Index;
    private static int color138Blue;
    private static int color25Index;
    private static int color42Index;
    private static int color124Blue;
    private static int color1Blue;
    private static int color80Index;
    private static int color98Red;
    private static int color72Red;
    private static int color57Green;
    private static int color42Red;
    private static int color13Red;
    private static int color119Blue;
    private static int color23Blue;
    private static int color29Green;
    private static int color68Index;
    private static int color46Red;
    private static int color143Blue;
    private static int color44Green;
    private static int color20Blue;
    private static int color11Red;
    private static int color115Red;
    private static int color6Blue;
    private static int color133Index;
    private static int color129Blue;
    private static int color129Index;
    private static int color111Green;
    /**
     * Offset subtracted from a matchColor slot at or above lowIndexLimit before highIndexBase is
     * added.
     */
    private static int highIndexShift;
    private static int color115Green;
    private static int color81Blue;
    private static int color89Index;
    private static int color75Index;
    private static int color81Red;
    private static int color47Index;
    private static int color27Red;
    private static int color85Blue;
    private static int color28Blue;
    private static int color87Index;
    private static int color123Red;
    private static int color53Index;
    private static int color69Blue;
    private static int color27Index;
    private static int color137Red;
    private static int color34Blue;
    private static int color143Green;
    private static int color133Red;
    private static int color4Blue;
    private static int color110Blue;
    private static int color68Red;
    private static int color40Green;
    private static int color20Red;
    private static int color87Green;
    private static int color126Blue;
    private static int color21Index;
    private static int color95Green;
    private static int color41Blue;
    private static int color34Index;
    private static int color63Green;
    private static int color122Green;
    private static int color36Green;
    private static int color28Red;
    private static int color131Red;
    private static int color47Green;
    private static int color26Index;
    private static int color82Green;
    private static int color116Red;
    /**
     * Divides the sum of the two red channels to give redMean in colorDistance.
     */
    private static double redMeanDivisor;
    private static int color41Green;
    private static int color99Blue;
    private static int excluded5Red;
    private static int color120Red;
    private static int color95Red;
    private static int color65Green;
    private static int color23Green;
    private static int color62Index;
    private static int color112Index;
    private static int color58Blue;
    private static int color94Index;
    private static int color139Index;
    private static int color118Green;
    private static int color91Blue;
    private static int color32Index;
    private static int color93Green;
    /**
     * Slots below this are returned by matchColor without remapping; see highIndexBase.
     */
    private static int lowIndexLimit;
    private static int color70Green;
    private static int color26Green;
    private static int color66Green;
    private static int color137Blue;
    private static int color64Blue;
    private static int color118Red;
    private static int color54Red;
    private static int color102Index;
    private static int color33Blue;
    private static int color78Index;
    /**
     * Maps a palette entry's Color.getRGB value to its remapped byte. createColor uses the
     * three-int Color constructor, which makes opaque colours, so every key carries alpha 255.
     * Keys from RGB values shared by several slots are overwritten, so the highest such slot wins.
     * The map is only written in the static block, so the unsynchronized HashMap is only read
     * after class initialization.
     */
    private static final Map<Integer,Byte> colorIndexCache;
    /**
     * Length of each thread's pixel buffer, and so the cap on the pixels toMapColors can take.
     * getRGB throws ArrayIndexOutOfBoundsException when bufferOffset + width * height exceeds it.
     */
    private static int pixelBufferSize;
    private static int color30Red;
    private static int color63Red;
    private static int color64Index;
    private static int color89Blue;
    private static int color121Index;
    private static int color7Blue;
    private static int color51Red;
    private static int color8Green;
    private static int color0Red;
    private static int color0Blue;
    private static int color74Green;
    private static int color106Green;
    private static int color136Red;
    /**
     * Value that marks bestDistance as not yet set. While bestDistance still equals it, the next
     * scanned slot replaces the best regardless of its distance.
     */
    private static double unsetDistance;
    private static int color88Index;
    private static int color39Blue;
    private static int color5Blue;
    private static int color85Index;
    private static int color96Index;
    private static int color62Green;
    private static int excluded5Blue;
    private static int color48Blue;
    private static int color51Blue;
    private static int excluded0Blue = 267386880 >>> 20|267386880 << ~20 +1;
    /**
     * Alpha threshold in matchColor. A colour whose alpha is strictly below it becomes
     * transparentColorIndex, and a colour whose alpha equals it is matched normally.
     */
    private static int minOpaqueAlpha;
    private static int color132Red;
    private static int color40Red;
    private static int color36Index;
    /**
     * Slot matchColor returns, after remapping, when its loop runs zero times.
     */
    private static int initialBestIndex;
    private static int color56Green;
    private static int color15Index;
    private static int color142Index;
    private static int color57Red;
    private static int color92Blue;
    private static int color3Green;
    private static int color37Index;
    private static int color4Index;
    private static int color82Index;
    private static int color138Green;
    /**
     * Slots below this go into the cache unremapped; slots at or above it become
     * cacheHighIndexBase + (slot - cacheHighIndexShift).
     */
    private static int cacheLowIndexLimit;
    private static int color108Index;
    private static int color138Index;
    private static int color32Blue;
    private static int color119Red;
    private static int color84Blue;
    private static int color48Red;
    private static int color12Red;
    private static int color82Red;
    private static int color10Red;
    private static int color26Blue;
    private static int color16Blue;
    private static int color54Blue;
    private static int color111Blue;
    private static int color12Blue;
    private static int color63Index;
    private static int color100Green;
    private static int color59Green;
    private static int color134Green;
    private static int color93Blue;
    private static int color108Blue;
    private static int color136Index;
    private static int color105Red;
    private static int color18Green;
    private static int color8Red;
    private static int color101Index;
    private static int color31Index;
    private static int color87Red;
    private static int color34Green;
    private static int color19Red;
    private static int color123Green;
    private static int color6Index;
    private static int color105Index;
    private static int color130Red;

    /**
     * The three-argument Color constructor gives alpha 255. It throws IllegalArgumentException for
     * any channel outside 0 to 255, which would abort class initialization and leave the class
     * unusable, so every later use fails with NoClassDefFoundError.
     */
    private static Color createColor(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    static {
        // The static block runs top to bottom: the excluded triples and numeric settings first,
        // then four assignments per palette entry, then the cache limits, then the array, buffer
        // and cache are built. Each new colorN field must be assigned before the array is filled.
        // Integer.reverse mirrors the 32 bits, swapping bit 0 with bit 31 and so on.
        excluded1Red = Integer.reverse(989855744);
        excluded1Green = Integer.reverse(989855744);
        excluded1Blue = Integer.reverse(989855744);
        excluded2Red = (3184 >>> 36|3184 << ~36 +1)&~0;
        excluded2Green = Integer.reverse(-486539264);
        excluded2Blue = Integer.reverse(-486539264);
        excluded3Red = Integer.reverse(-16777216);
        excluded3Green = Integer.reverse(1056964608);
        excluded3Blue = 62720 >>> 72|62720 << ~72 +1;
        excluded4Red = Integer.reverse(989855744);
        excluded4Green = 27776 >>> 135|27776 << ~135 +1;
        excluded4Blue = Integer.reverse(-889192448);
        excluded5Red = Integer.reverse(-285212672);
        excluded5Green = Integer.reverse(-1761607680);
        excluded5Blue = Integer.reverse(-989855744);
        // The double settings are built as raw IEEE 754 bit patterns. Long.reverse mirrors the 64
        // bits and Double.longBitsToDouble reads them as a double, so a small literal here sets
        // the high-order sign, exponent and leading mantissa bits rather than the low ones.
        redMeanDivisor = Double.longBitsToDouble(Long.reverse(2L));
        redBaseWeight = Double.longBitsToDouble(Long.reverse(2L));
        redMeanScale = Double.longBitsToDouble(Long.reverse(3586L));
        greenWeight = Double.longBitsToDouble(Long.reverse(2050L));
        blueBaseWeight = Double.longBitsToDouble(Long.reverse(2L));
        blueMeanOffset = Double.longBitsToDouble(Long.reverse(521730L));
        blueMeanScale = Double.longBitsToDouble(Long.reverse(3586L));
        // The getRGB origin, destination offset and first converted element are set here;
        // toMapColors uses all four.
        imageStartX = Integer.reverse(0);
        imageStartY = 0 >>> 32|0 << ~32 +1;
        bufferOffset = Integer.reverse(0);
        pixelStartIndex = Integer.reverse(0);
        // Only whether this is zero matters, through the != 0 test in matchRgb.
        hasAlphaFlag = 64 >>> 102|64 << -102;
        minOpaqueAlpha = (32768 >>> 104|32768 << -104)&~0;
        transparentColorIndex = Integer.reverse(0);
        initialBestIndex = (0 >>> 97|0 << ~97 +1)&~0;
        // Same expression as unsetDistance below, so the two start out bit-for-bit identical. The
        // == test in matchColor relies on that equality to accept the first candidate.
        initialBestDistance = Double.longBitsToDouble(Long.reverse(4093L));
        searchStartIndex = 1073741824 >>> 188|1073741824 << ~188 +1;
        unsetDistance = Double.longBitsToDouble(Long.reverse(4093L));
        // The three remap constants for matchColor are set together; the cache uses its own set,
        // assigned after the palette entries.
        lowIndexLimit = Integer.reverse(16777216);
        highIndexBase = Integer.reverse(-16777217);
        highIndexShift = 1016 >>> 227|1016 << ~227 +1;
        // Read again when a thread first calls pixelBuffer.get(), which happens after this
        // assignment, so every thread's buffer has this length.
        pixelBufferSize = Integer.reverse(131072);
        // Must exceed every colorNIndex, because the array created from it holds all palette
        // entries.
        paletteSize = Integer.reverse(150994944);
        // From here on, each palette entry gets its slot and its three channels as a group.
        // Nothing requires the slots to follow N in order, and if two Index fields hold the same
        // value, the later store in the fill sequence overwrites the earlier colour.
        color0Index = Integer.reverse(0);
        color0Red = Integer.reverse(0);
        color0Green = Integer.reverse(0);
        color0Blue = 0 >>> 225|0 << ~225 +1;
        color1Index = Integer.reverse(Integer.MIN_VALUE);
        color1Red = (0 >>> 90|0 << -90)&~0;
        color1Green = Integer.reverse(0);
        color1Blue = Integer.reverse(0);
        color2Index = 268435456 >>> 219|268435456 << -219;
        color2Red = Integer.reverse(0);
        color2Green = Integer.reverse(0);
        color2Blue = Integer.reverse(0);
        color3Index = Integer.reverse(-1073741824);
        color3Red = Integer.reverse(0);
        color3Green = Integer.reverse(0);
        color3Blue = (0 >>> 240|0 << ~240 +1)&~0;
        color4Index = 2 >>> 159|2 << ~159 +1;
        color4Red = 1458176 >>> 14|1458176 << -14;
        color4Green = Integer.reverse(-1107296256);
        color4Blue = (2555904 >>> 208|2555904 << ~208 +1)&~0;
        color5Index = (640 >>> 199|640 << -199)&~0;
        color5Red = Integer.reverse(-1241513984);
        color5Green = Integer.reverse(-1728053248);
        color5Blue = 1536 >>> 133|1536 << ~133 +1;
        color6Index = Integer.reverse(1610612736);
        color6Red = (254 >>> 1|254 << ~1 +1)&~0;
        color6Green = 11392 >>> 38|11392 << ~38 +1;
        color6Blue = Integer.reverse(469762048);
        color7Index = (1792 >>> 40|1792 << ~40 +1)&~0;
        color7Red = (17563648 >>> 146|17563648 << -146)&~0;
        color7Green = Integer.reverse(2046820352);
        color7Blue = (973078528 >>> 249|973078528 << ~249 +1)&~0;
        color8Index = (4194304 >>> 179|4194304 << -179)&~0;
        color8Red = Integer.reverse(1962934272);
        color8Green = 10747904 >>> 144|10747904 << -144;
        color8Blue = (60293120 >>> 115|60293120 << ~115 +1)&~0;
        color9Index = (301989888 >>> 89|301989888 << ~89 +1)&~0;
        color9Red = (-721420288 >>> 24|-721420288 << -24)&~0;
        color9Green = Integer.reverse(-1828716544);
        color9Blue = Integer.reverse(822083584);
        color10Index = Integer.reverse(1342177280);
        color10Red = (1011712 >>> 172|1011712 << -172)&~0;
        color10Green = Integer.reverse(-1761607680);
        color10Blue = (170917888 >>> 84|170917888 << -84)&~0;
        color11Index = Integer.reverse(-805306368);
        color11Red = 8519680 >>> 112|8519680 << ~112 +1;
        color11Green = 2015232 >>> 142|2015232 << -142;
        color11Blue = Integer.reverse(1778384896);
        color12Index = Integer.reverse(805306368);
        color12Red = (9175040 >>> 112|9175040 << ~112 +1)&~0;
        color12Green = Integer.reverse(822083584);
        color12Blue = Integer.reverse(822083584);
        color13Index = -1610612735 >>> 253|-1610612735 << ~253 +1;
        color13Red = Integer.reverse(-721420288);
        color13Green = (1610612757 >>> 189|1610612757 << -189)&~0;
        color13Blue = Integer.reverse(-721420288);
        color14Index = Integer.reverse(1879048192);
        color14Red = -956301312 >>> 120|-956301312 << ~120 +1;
        color14Green = Integer.reverse(-486539264);
        color14Blue = Integer.reverse(-486539264);
        color15Index = Integer.reverse(-268435456);
        color15Red = Integer.reverse(-1778384896);
        color15Green = Integer.reverse(-1778384896);
        color15Blue = 3360 >>> 165|3360 << ~165 +1;
        color16Index = 512 >>> 133|512 << ~133 +1;
        color16Red = Integer.reverse(754974720);
        color16Green = 0 >>> 172|0 << ~172 +1;
        color16Blue = 0 >>> 107|0 << ~107 +1;
        color17Index = (544 >>> 5|544 << -5)&~0;
        color17Red = 1879048195 >>> 250|1879048195 << ~250 +1;
        color17Green = Integer.reverse(0);
        color17Blue = Integer.reverse(0);
        color18Index = Integer.reverse(1207959552);
        color18Red = Integer.reverse(-16777216);
        color18Green = Integer.reverse(0);
        color18Blue = Integer.reverse(0);
        color19Index = Integer.reverse(-939524096);
        color19Red = 540 >>> 2|540 << -2;
        color19Green = Integer.reverse(0);
        color19Blue = (0 >>> 204|0 << ~204 +1)&~0;
        color20Index = Integer.reverse(671088640);
        color20Red = (7 >>> 156|7 << -156)&~0;
        color20Green = Integer.reverse(234881024);
        color20Blue = Integer.reverse(754974720);
        color21Index = Integer.reverse(-1476395008);
        color21Red = 35328 >>> 8|35328 << -8;
        color21Green = Integer.reverse(1358954496);
        color21Blue = -603979776 >>> 88|-603979776 << -88;
        color22Index = Integer.reverse(1744830464);
        color22Red = Integer.reverse(83886080);
        color22Green = Integer.reverse(83886080);
        color22Blue = (-134217721 >>> 123|-134217721 << ~123 +1)&~0;
        color23Index = (24117248 >>> 116|24117248 << ~116 +1)&~0;
        color23Red = Integer.reverse(704643072);
        color23Green = 672 >>> 195|672 << ~195 +1;
        color23Blue = (69120 >>> 169|69120 << -169)&~0;
        color24Index = 402653184 >>> 248|402653184 << ~248 +1;
        color24Red = 245366784 >>> 53|245366784 << ~53 +1;
        color24Green = 958464 >>> 13|958464 << ~13 +1;
        color24Blue = (-1476395005 >>> 187|-1476395005 << ~187 +1)&~0;
        color25Index = (400 >>> 36|400 << -36)&~0;
        color25Red = 150994944 >>> 84|150994944 << ~84 +1;
        color25Green = Integer.reverse(150994944);
        color25Blue = Integer.reverse(150994944);
        color26Index = (26624 >>> 234|26624 << -234)&~0;
        color26Red = Integer.reverse(-452984832);
        color26Green = Integer.reverse(-452984832);
        color26Blue = Integer.reverse(-452984832);
        color27Index = 55296 >>> 235|55296 << -235;
        color27Red = Integer.reverse(436207616);
        color27Green = Integer.reverse(436207616);
        color27Blue = Integer.reverse(436207616);
        color28Index = Integer.reverse(939524096);
        color28Red = Integer.reverse(0);
        color28Green = Integer.reverse(-369098752);
        color28Blue = 0 >>> 140|0 << ~140 +1;
        color29Index = (116 >>> 34|116 << ~34 +1)&~0;
        color29Red = (0 >>> 36|0 << ~36 +1)&~0;
        color29Green = Integer.reverse(1442840576);
        color29Blue = (0 >>> 59|0 << -59)&~0;
        color30Index = Integer.reverse(2013265920);
        color30Red = Integer.reverse(0);
        color30Green = Integer.reverse(1040187392);
        color30Blue = (0 >>> 79|0 << ~79 +1)&~0;
        color31Index = (126976 >>> 172|126976 << ~172 +1)&~0;
        color31Red = Integer.reverse(0);
        color31Green = 260 >>> 34|260 << -34;
        color31Blue = (0 >>> 183|0 << ~183 +1)&~0;
        color32Index = 524288 >>> 14|524288 << ~14 +1;
        color32Red = 720 >>> 66|720 << -66;
        color32Green = 360 >>> 97|360 << ~97 +1;
        color32Blue = Integer.reverse(754974720);
        color33Index = Integer.reverse(-2080374784);
        color33Red = Integer.reverse(989855744);
        color33Green = (56320 >>> 104|56320 << -104)&~0;
        color33Blue = 28160 >>> 231|28160 << ~231 +1;
        color34Index = Integer.reverse(1140850688);
        color34Red = Integer.reverse(-16777216);
        color34Green = (2088960 >>> 77|2088960 << ~77 +1)&~0;
        color34Blue = Integer.reverse(-16777216);
        color35Index = (573440 >>> 14|573440 << ~14 +1)&~0;
        color35Red = Integer.reverse(-520093696);
        color35Green = Integer.reverse(-520093696);
        color35Blue = Integer.reverse(-520093696);
        color36Index = (589824 >>> 78|589824 << ~78 +1)&~0;
        color36Red = (3768320 >>> 239|3768320 << -239)&~0;
        color36Green = Integer.reverse(1845493760);
        color36Blue = 33554433 >>> 89|33554433 << ~89 +1;
        color37Index = (9472 >>> 136|9472 << -136)&~0;
        color37Red = Integer.reverse(-1325400064);
        color37Green = (1179648 >>> 13|1179648 << -13)&~0;
        color37Blue = Integer.reverse(2030043136);
        color38Index = (2490368 >>> 112|2490368 << -112)&~0;
        color38Red = Integer.reverse(620756992);
        color38Green = (21 >>> 157|21 << -157)&~0;
        color38Blue = Integer.reverse(486539264);
        color39Index = Integer.reverse(-469762048);
        color39Red = Integer.reverse(1778384896);
        color39Green = Integer.reverse(436207616);
        color39Blue = Integer.reverse(-2046820352);
        color40Index = (640 >>> 164|640 << -164)&~0;
        color40Red = (108544 >>> 10|108544 << ~10 +1)&~0;
        color40Green = (152 >>> 225|152 << ~225 +1)&~0;
        color40Blue = Integer.reverse(1811939328);
        color41Index = -2147483628 >>> 159|-2147483628 << -159;
        color41Red = (67108865 >>> 217|67108865 << ~217 +1)&~0;
        color41Green = 49283072 >>> 211|49283072 << ~211 +1;
        color41Blue = (536870916 >>> 124|536870916 << -124)&~0;
        color42Index = 1344 >>> 101|1344 << ~101 +1;
        color42Red = Integer.reverse(-385875968);
        color42Green = (872 >>> 131|872 << ~131 +1)&~0;
        color42Blue = Integer.reverse(-1308622848);
        color43Index = Integer.reverse(-738197504);
        color43Red = Integer.reverse(-234881024);
        color43Green = Integer.reverse(-1677721600);
        color43Blue = Integer.reverse(335544320);
        color44Index = (23068672 >>> 83|23068672 << ~83 +1)&~0;
        color44Red = -2147483609 >>> 191|-2147483609 << -191;
        color44Green = Integer.reverse(-234881024);
        color44Blue = Integer.reverse(-234881024);
        color45Index = Integer.reverse(-1275068416);
        color45Red = Integer.reverse(100663296);
        color45Green = Integer.reverse(100663296);
        color45Blue = Integer.reverse(100663296);
        color46Index = 188416 >>> 44|188416 << -44;
        color46Red = Integer.reverse(234881024);
        color46Green = (114688 >>> 138|114688 << -138)&~0;
        color46Blue = (3670016 >>> 111|3670016 << -111)&~0;
        color47Index = -1140850688 >>> 90|-1140850688 << -90;
        color47Red = (1979711488 >>> 217|1979711488 << ~217 +1)&~0;
        color47Green = 1979711488 >>> 217|1979711488 << ~217 +1;
        color47Blue = -1073741810 >>> 158|-1073741810 << -158;
        color48Index = (6 >>> 125|6 << ~125 +1)&~0;
        color48Red = 754974720 >>> 24|754974720 << ~24 +1;
        color48Green = (184320 >>> 12|184320 << ~12 +1)&~0;
        color48Blue = (94371840 >>> 243|94371840 << -243)&~0;
        color49Index = Integer.reverse(-1946157056);
        color49Red = 230686720 >>> 214|230686720 << -214;
        color49Green = (-1073741811 >>> 94|-1073741811 << -94)&~0;
        color49Blue = Integer.reverse(989855744);
        color50Index = Integer.reverse(1275068416);
        color50Red = (128 >>> 225|128 << ~225 +1)&~0;
        color50Green = 1048576 >>> 142|1048576 << ~142 +1;
        color50Blue = -536870881 >>> 125|-536870881 << -125;
        color51Index = (1711276032 >>> 25|1711276032 << ~25 +1)&~0;
        color51Red = Integer.reverse(-2080374784);
        color51Green = Integer.reverse(-2080374784);
        color51Blue = Integer.reverse(-520093696);
        color52Index = Integer.reverse(738197504);
        color52Red = Integer.reverse(637534208);
        color52Green = Integer.reverse(704643072);
        color52Blue = Integer.reverse(1275068416);
        color53Index = (13893632 >>> 82|13893632 << ~82 +1)&~0;
        color53Red = (16121856 >>> 81|16121856 << ~81 +1)&~0;
        color53Green = 6684672 >>> 144|6684672 << ~144 +1;
        color53Blue = (496 >>> 195|496 << -195)&~0;
        color54Index = (14155776 >>> 210|14155776 << ~210 +1)&~0;
        color54Red = (9371648 >>> 176|9371648 << ~176 +1)&~0;
        color54Green = Integer.reverse(-301989888);
        color54Blue = (4608 >>> 6|4608 << ~6 +1)&~0;
        color55Index = (-1207959551 >>> 219|-1207959551 << -219)&~0;
        color55Red = 1610612745 >>> 221|1610612745 << -221;
        color55Green = Integer.reverse(-67108864);
        color55Blue = 19922944 >>> 211|19922944 << ~211 +1;
        color56Index = (3670016 >>> 144|3670016 << ~144 +1)&~0;
        color56Red = Integer.reverse(754974720);
        color56Green = Integer.reverse(-1929379840);
        color56Blue = 704512 >>> 236|704512 << ~236 +1;
        color57Index = -1879048189 >>> 188|-1879048189 << ~188 +1;
        color57Red = Integer.reverse(989855744);
        color57Green = (28442624 >>> 17|28442624 << -17)&~0;
        color57Blue = (108032 >>> 137|108032 << -137)&~0;
        color58Index = (-402653184 >>> 250|-402653184 << ~250 +1)&~0;
        color58Red = (261120 >>> 234|261120 << ~234 +1)&~0;
        color58Green = Integer.reverse(1056964608);
        color58Blue = Integer.reverse(-1358954496);
        color59Index = Integer.reverse(-603979776);
        color59Red = Integer.reverse(-520093696);
        color59Green = (1073741857 >>> 126|1073741857 << -126)&~0;
        color59Blue = Integer.reverse(-2130706432);
        color60Index = 60 >>> 192|60 << ~192 +1;
        color60Red = Integer.reverse(419430400);
        color60Green = 729088 >>> 77|729088 << ~77 +1;
        color60Blue = Integer.reverse(603979776);
        color61Index = 61 >>> 64|61 << ~64 +1;
        color61Red = Integer.reverse(1560281088);
        color61Green = (3571712 >>> 239|3571712 << ~239 +1)&~0;
        color61Blue = (184549376 >>> 54|184549376 << ~54 +1)&~0;
        color62Index = Integer.reverse(2080374784);
        color62Red = Integer.reverse(452984832);
        color62Green = Integer.reverse(-33554432);
        color62Blue = 3264 >>> 166|3264 << ~166 +1;
        color63Index = (1056964608 >>> 152|1056964608 << ~152 +1)&~0;
        color63Red = Integer.reverse(1308622848);
        color63Green = 201326593 >>> 154|201326593 << ~154 +1;
        color63Blue = Integer.reverse(-671088640);
        color64Index = (262144 >>> 76|262144 << -76)&~0;
        color64Red = Integer.reverse(-1107296256);
        color64Green = 434176 >>> 77|434176 << ~77 +1;
        color64Blue = (318767104 >>> 245|318767104 << -245)&~0;
        color65Index = (2080 >>> 165|2080 << ~165 +1)&~0;
        color65Red = Integer.reverse(-1728053248);
        color65Green = 16640 >>> 200|16640 << -200;
        color65Blue = 12189696 >>> 240|12189696 << -240;
        color66Index = Integer.reverse(1107296256);
        color66Red = (536870923 >>> 60|536870923 << -60)&~0;
        color66Green = Integer.reverse(838860800);
        color66Blue = Integer.reverse(452984832);
        color67Index = (2144 >>> 165|2144 << ~165 +1)&~0;
        color67Red = (1540096 >>> 78|1540096 << -78)&~0;
        color67Green = (83886080 >>> 85|83886080 << -85)&~0;
        color67Blue = -939524095 >>> 250|-939524095 << -250;
        color68Index = Integer.reverse(570425344);
        color68Red = Integer.reverse(301989888);
        color68Green = Integer.reverse(905969664);
        color68Blue = Integer.reverse(419430400);
        color69Index = Integer.reverse(-1577058304);
        color69Red = -1342177280 >>> 25|-1342177280 << -25;
        color69Green = Integer.reverse(553648128);
        color69Blue = Integer.reverse(1560281088);
        color70Index = Integer.reverse(1644167168);
        color70Red = Integer.reverse(1711276032);
        color70Green = 19584 >>> 71|19584 << -71;
        color70Blue = (216 >>> 32|216 << -32)&~0;
        color71Index = (18176 >>> 104|18176 << -104)&~0;
        color71Red = 108 >>> 225|108 << -225;
        color71Green = Integer.reverse(-1979711488);
        color71Blue = 3648 >>> 165|3648 << ~165 +1;
        color72Index = (4718592 >>> 240|4718592 << -240)&~0;
        color72Red = (1288 >>> 131|1288 << -131)&~0;
        color72Green = Integer.reverse(-2063597568);
        color72Blue = Integer.reverse(603979776);
        color73Index = 9568256 >>> 145|9568256 << -145;
        color73Red = (12910592 >>> 240|12910592 << -240)&~0;
        color73Green = Integer.reverse(-1560281088);
        color73Blue = (720896 >>> 110|720896 << -110)&~0;
        color74Index = Integer.reverse(1375731712);
        color74Red = Integer.reverse(-1493172224);
        color74Green = 7328 >>> 197|7328 << ~197 +1;
        color74Blue = 104448 >>> 139|104448 << ~139 +1;
        color75Index = Integer.reverse(-771751936);
        color75Red = Integer.reverse(-1644167168);
        color75Green = Integer.reverse(-1644167168);
        color75Blue = Integer.reverse(-671088640);
        color76Index = Integer.reverse(838860800);
        color76Red = Integer.reverse(-1711276032);
        color76Green = (301989888 >>> 85|301989888 << -85)&~0;
        color76Blue = Integer.reverse(-2013265920);
        color77Index = 39424 >>> 9|39424 << ~9 +1;
        color77Red = 111616 >>> 106|111616 << -106;
        color77Green = -1073741822 >>> 58|-1073741822 << ~58 +1;
        color77Blue = Integer.reverse(-1476395008);
        color78Index = 81788928 >>> 180|81788928 << ~180 +1;
        color78Red = Integer.reverse(-33554432);
        color78Green = (213909504 >>> 84|213909504 << -84)&~0;
        color78Blue = (25 >>> 96|25 << ~96 +1)&~0;
        color79Index = 165675008 >>> 245|165675008 << -245;
        color79Red = (201326593 >>> 90|201326593 << ~90 +1)&~0;
        color79Green = (7077888 >>> 80|7077888 << ~80 +1)&~0;
        color79Blue = Integer.reverse(-1342177280);
        color80Index = Integer.reverse(167772160);
        color80Red = Integer.reverse(1426063360);
        color80Green = Integer.reverse(-1711276032);
        color80Blue = (475136 >>> 204|475136 << ~204 +1)&~0;
        color81Index = Integer.reverse(-1979711488);
        color81Red = Integer.reverse(184549376);
        color81Green = Integer.reverse(-1241513984);
        color81Blue = Integer.reverse(1895825408);
        color82Index = 1073741834 >>> 189|1073741834 << -189;
        color82Red = (991232 >>> 140|991232 << ~140 +1)&~0;
        color82Green = (2032 >>> 228|2032 << -228)&~0;
        color82Blue = Integer.reverse(-1526726656);
        color83Index = 84992 >>> 42|84992 << -42;
        color83Red = 32768 >>> 232|32768 << -232;
        color83Green = 1072 >>> 4|1072 << ~4 +1;
        color83Blue = Integer.reverse(-369098752);
        color84Index = Integer.reverse(704643072);
        color84Red = Integer.reverse(-1409286144);
        color84Green = Integer.reverse(-1409286144);
        color84Blue = Integer.reverse(-1409286144);
        color85Index = 680 >>> 3|680 << -3;
        color85Red = 260 >>> 194|260 << ~194 +1;
        color85Green = Integer.reverse(-2113929216);
        color85Blue = (17039360 >>> 82|17039360 << -82)&~0;
        color86Index = Integer.reverse(1778384896);
        color86Red = (19456 >>> 40|19456 << -40)&~0;
        color86Green = (2432 >>> 69|2432 << -69)&~0;
        color86Blue = Integer.reverse(838860800);
        color87Index = (11403264 >>> 113|11403264 << -113)&~0;
        color87Red = Integer.reverse(335544320);
        color87Green = 2560 >>> 38|2560 << -38;
        color87Blue = Integer.reverse(335544320);
        color88Index = 720896 >>> 141|720896 << ~141 +1;
        color88Red = 110592 >>> 10|110592 << -10;
        color88Green = -1073741818 >>> 156|-1073741818 << -156;
        color88Blue = 3456 >>> 37|3456 << -37;
        color89Index = 746586112 >>> 119|746586112 << -119;
        color89Red = Integer.reverse(553648128);
        color89Green = -2147483632 >>> 157|-2147483632 << -157;
        color89Blue = (8650752 >>> 80|8650752 << -80)&~0;
        color90Index = 5898240 >>> 112|5898240 << ~112 +1;
        color90Red = 612 >>> 34|612 << ~34 +1;
        color90Green = (641728512 >>> 182|641728512 << -182)&~0;
        color90Blue = (153 >>> 64|153 << ~64 +1)&~0;
        color91Index = 190840832 >>> 117|190840832 << -117;
        color91Red = (268435461 >>> 92|268435461 << ~92 +1)&~0;
        color91Green = Integer.reverse(-1979711488);
        color91Blue = Integer.reverse(-1979711488);
        color92Index = Integer.reverse(973078528);
        color92Red = 424 >>> 227|424 << -227;
        color92Green = (-939524094 >>> 219|-939524094 << -219)&~0;
        color92Blue = Integer.reverse(905969664);
        color93Index = (190464 >>> 11|190464 << ~11 +1)&~0;
        color93Red = Integer.reverse(-2113929216);
        color93Green = Integer.reverse(-1241513984);
        color93Blue = (33792 >>> 8|33792 << -8)&~0;
        color94Index = (2013265921 >>> 186|2013265921 << ~186 +1)&~0;
        color94Red = 1275068416 >>> 248|1275068416 << -248;
        color94Green = 532676608 >>> 214|532676608 << ~214 +1;
        color94Blue = Integer.reverse(-1728053248);
        color95Index = Integer.reverse(-100663296);
        color95Red = Integer.reverse(335544320);
        color95Green = Integer.reverse(-1040187392);
        color95Blue = 2654208 >>> 175|2654208 << ~175 +1;
        color96Index = Integer.reverse(100663296);
        color96Red = (-1308622848 >>> 217|-1308622848 << -217)&~0;
        color96Green = 11534336 >>> 178|11534336 << -178;
        color96Blue = Integer.reverse(-1107296256);
        color97Index = Integer.reverse(-2046820352);
        color97Red = 228589568 >>> 21|228589568 << ~21 +1;
        color97Green = Integer.reverse(1811939328);
        color97Blue = (306 >>> 161|306 << -161)&~0;
        color98Index = 401408 >>> 204|401408 << ~204 +1;
        color98Red = (4064 >>> 69|4064 << ~69 +1)&~0;
        color98Green = -536870905 >>> 61|-536870905 << -61;
        color98Blue = (11665408 >>> 112|11665408 << ~112 +1)&~0;
        color99Index = Integer.reverse(-973078528);
        color99Red = Integer.reverse(-1040187392);
        color99Green = 134217729 >>> 155|134217729 << -155;
        color99Blue = Integer.reverse(2046820352);
        color100Index = (102400 >>> 170|102400 << ~170 +1)&~0;
        color100Red = (72 >>> 97|72 << -97)&~0;
        color100Green = Integer.reverse(-1409286144);
        color100Blue = (4096000 >>> 79|4096000 << ~79 +1)&~0;
        color101Index = Integer.reverse(-1509949440);
        color101Red = Integer.reverse(872415232);
        color101Green = 33280 >>> 105|33280 << -105;
        color101Blue = Integer.reverse(-1728053248);
        color102Index = Integer.reverse(1711276032);
        color102Red = (6528 >>> 7|6528 << ~7 +1)&~0;
        color102Green = (152 >>> 65|152 << -65)&~0;
        color102Blue = 11665408 >>> 144|11665408 << -144;
        color103Index = Integer.reverse(-436207616);
        color103Red = Integer.reverse(-671088640);
        color103Green = 671088640 >>> 56|671088640 << ~56 +1;
        color103Blue = Integer.reverse(2046820352);
        color104Index = Integer.reverse(369098752);
        color104Red = Integer.reverse(301989888);
        color104Green = Integer.reverse(-1409286144);
        color104Blue = 1073741826 >>> 124|1073741826 << ~124 +1;
        color105Index = 1720320 >>> 78|1720320 << ~78 +1;
        color105Red = 184549376 >>> 181|184549376 << -181;
        color105Green = Integer.reverse(-2113929216);
        color105Blue = Integer.reverse(872415232);
        color106Index = Integer.reverse(1442840576);
        color106Red = Integer.reverse(1711276032);
        color106Green = Integer.reverse(838860800);
        color106Blue = (417792 >>> 205|417792 << -205)&~0;
        color107Index = Integer.reverse(-704643072);
        color107Red = Integer.reverse(1811939328);
        color107Green = Integer.reverse(335544320);
        color107Blue = Integer.reverse(-671088640);
        color108Index = Integer.reverse(905969664);
        color108Red = Integer.reverse(301989888);
        color108Green = Integer.reverse(-1711276032);
        color108Blue = Integer.reverse(603979776);
        color109Index = Integer.reverse(-1241513984);
        color109Red = 704 >>> 227|704 << -227;
        color109Green = Integer.reverse(-1241513984);
        color109Blue = 1476395008 >>> 185|1476395008 << -185;
        color110Index = Integer.reverse(1979711488);
        color110Red = Integer.reverse(1711276032);
        color110Green = Integer.reverse(-33554432);
        color110Blue = 835584 >>> 110|835584 << -110;
        color111Index = Integer.reverse(-167772160);
        color111Red = 1610612739 >>> 28|1610612739 << ~28 +1;
        color111Green = Integer.reverse(-1040187392);
        color111Blue = Integer.reverse(-671088640);
        color112Index = Integer.reverse(234881024);
        color112Red = 1769472 >>> 46|1769472 << -46;
        color112Green = (18 >>> 95|18 << -95)&~0;
        color112Blue = -2147483644 >>> 157|-2147483644 << -157;
        color113Index = Integer.reverse(-1912602624);
        color113Red = Integer.reverse(553648128);
        color113Green = Integer.reverse(872415232);
        color113Blue = Integer.reverse(872415232);
        color114Index = Integer.reverse(1308622848);
        color114Red = Integer.reverse(-1728053248);
        color114Green = (1632 >>> 133|1632 << ~133 +1)&~0;
        color114Blue = Integer.reverse(-872415232);
        color115Index = Integer.reverse(-838860800);
        color115Red = 1327104 >>> 142|1327104 << -142;
        color115Green = Integer.reverse(-671088640);
        color115Blue = 56623104 >>> 21|56623104 << ~21 +1;
        color116Index = Integer.reverse(771751936);
        color116Red = Integer.reverse(-2013265920);
        color116Green = (285212672 >>> 216|285212672 << -216)&~0;
        color116Blue = 1114112 >>> 240|1114112 << ~240 +1;
        color117Index = 245366784 >>> 21|245366784 << ~21 +1;
        color117Red = (11010048 >>> 19|11010048 << ~19 +1)&~0;
        color117Green = Integer.reverse(-1476395008);
        color117Blue = Integer.reverse(-1476395008);
        color118Index = -1342177277 >>> 123|-1342177277 << ~123 +1;
        color118Red = 204800 >>> 109|204800 << ~109 +1;
        color118Green = 1073741830 >>> 94|1073741830 << ~94 +1;
        color118Blue = (51200 >>> 139|51200 << -139)&~0;
        color119Index = Integer.reverse(-301989888);
        color119Red = Integer.reverse(-1342177280);
        color119Green = Integer.reverse(-1342177280);
        color119Blue = (3407872 >>> 210|3407872 << -210)&~0;
        color120Index = Integer.reverse(503316480);
        color120Red = (-1342177280 >>> 152|-1342177280 << ~152 +1)&~0;
        color120Green = Integer.reverse(352321536);
        color120Blue = (221184 >>> 236|221184 << -236)&~0;
        color121Index = 31719424 >>> 210|31719424 << -210;
        color121Red = Integer.reverse(-352321536);
        color121Green = Integer.reverse(-1291845632);
        color121Blue = Integer.reverse(1107296256);
        color122Index = 511705088 >>> 86|511705088 << -86;
        color122Red = (524288000 >>> 149|524288000 << -149)&~0;
        color122Green = Integer.reverse(1996488704);
        color122Blue = Integer.reverse(-1308622848);
        color123Index = Integer.reverse(-570425344);
        color123Red = (536870916 >>> 91|536870916 << -91)&~0;
        color123Green = Integer.reverse(2113929216);
        color123Blue = (1280 >>> 69|1280 << -69)&~0;
        color124Index = Integer.reverse(1040187392);
        color124Red = Integer.reverse(33554432);
        color124Green = Integer.reverse(1493172224);
        color124Blue = -1073741806 >>> 253|-1073741806 << -253;
        color125Index = Integer.reverse(-1107296256);
        color125Red = 662700032 >>> 87|662700032 << -87;
        color125Green = -1140850688 >>> 152|-1140850688 << ~152 +1;
        color125Blue = Integer.reverse(-318767104);
        color126Index = (66060288 >>> 243|66060288 << ~243 +1)&~0;
        color126Red = 23 >>> 30|23 << ~30 +1;
        color126Green = (1610612763 >>> 221|1610612763 << ~221 +1)&~0;
        color126Blue = (223346688 >>> 244|223346688 << -244)&~0;
        color127Index = Integer.reverse(-33554432);
        color127Red = Integer.reverse(201326592);
        color127Green = 230 >>> 1|230 << ~1 +1;
        color127Blue = Integer.reverse(234881024);
        color128Index = (8388608 >>> 112|8388608 << ~112 +1)&~0;
        color128Red = 52 >>> 64|52 << ~64 +1;
        color128Green = 377487360 >>> 150|377487360 << ~150 +1;
        color128Blue = (-2147483626 >>> 253|-2147483626 << -253)&~0;
        color129Index = (-2130706432 >>> 56|-2130706432 << -56)&~0;
        color129Red = Integer.reverse(-67108864);
        color129Green = Integer.reverse(1979711488);
        color129Blue = (-603979776 >>> 248|-603979776 << -248)&~0;
        color130Index = (260 >>> 65|260 << ~65 +1)&~0;
        color130Red = Integer.reverse(1375731712);
        color130Green = Integer.reverse(16777216);
        color130Blue = 522240 >>> 43|522240 << -43;
        color131Index = (16768 >>> 167|16768 << -167)&~0;
        color131Red = (81788928 >>> 245|81788928 << ~245 +1)&~0;
        color131Green = Integer.reverse(-1040187392);
        color131Blue = Integer.reverse(-520093696);
        color132Index = (132 >>> 0|132 << -0)&~0;
        color132Red = 0 >>> 77|0 << -77;
        color132Green = Integer.reverse(-1728053248);
        color132Blue = Integer.reverse(335544320);
        color133Index = Integer.reverse(-1593835520);
        color133Red = 0 >>> 164|0 << -164;
        color133Green = Integer.reverse(-587202560);
        color133Blue = Integer.reverse(1275068416);
        color134Index = Integer.reverse(1627389952);
        color134Red = Integer.reverse(0);
        color134Green = Integer.reverse(-1694498816);
        color134Blue = Integer.reverse(1543503872);
        color135Index = Integer.reverse(-520093696);
        color135Red = 0 >>> 133|0 << ~133 +1;
        color135Green = Integer.reverse(1308622848);
        color135Blue = Integer.reverse(2013265920);
        color136Index = 34816 >>> 168|34816 << ~168 +1;
        color136Red = Integer.reverse(-637534208);
        color136Green = Integer.reverse(1006632960);
        color136Blue = 17 >>> 63|17 << ~63 +1;
        color137Index = 1207959556 >>> 219|1207959556 << -219;
        color137Red = Integer.reverse(-167772160);
        color137Green = 9472 >>> 135|9472 << ~135 +1;
        color137Blue = Integer.reverse(1409286144);
        color138Index = Integer.reverse(1358954496);
        color138Red = Integer.reverse(-2130706432);
        color138Green = Integer.reverse(1778384896);
        color138Blue = (200704 >>> 12|200704 << -12)&~0;
        color139Index = Integer.reverse(-788529152);
        color139Red = (544 >>> 35|544 << -35)&~0;
        color139Green = Integer.reverse(-1275068416);
        color139Blue = Integer.reverse(-1744830464);
        color140Index = (1610612740 >>> 27|1610612740 << -27)&~0;
        color140Red = Integer.reverse(-234881024);
        color140Green = 8192 >>> 173|8192 << -173;
        color140Blue = Integer.reverse(0);
        color141Index = Integer.reverse(-1325400064);
        color141Red = (393216 >>> 236|393216 << ~236 +1)&~0;
        color141Green = (65536 >>> 112|65536 << ~112 +1)&~0;
        color141Blue = Integer.reverse(0);
        color142Index = 37224448 >>> 82|37224448 << -82;
        color142Red = Integer.reverse(234881024);
        color142Green = Integer.reverse(1073741824);
        color142Blue = 0 >>> 13|0 << -13;
        color143Index = Integer.reverse(-251658240);
        color143Red = Integer.reverse(-603979776);
        color143Green = (536870912 >>> 93|536870912 << -93)&~0;
        color143Blue = Integer.reverse(0);
        // Cache limits are set after the palette fields, but still before the array and cache are
        // built, which is the only place they are read.
        cacheStartIndex = 33554432 >>> 183|33554432 << -183;
        cacheLowIndexLimit = 262144 >>> 107|262144 << -107;
        cacheHighIndexBase = Integer.reverse(-16777217);
        cacheHighIndexShift = Integer.reverse(-33554432);
        // A local array is filled completely and only then assigned to palette. Slots that no
        // colorNIndex points at stay null, and such a null would make the cache loop or any later
        // scan or draw throw NullPointerException.
        Color[] colors = new Color[paletteSize];
        // Each store puts the colour made from entry N's channels at entry N's slot. Entries are
        // independent, so their order matters only when two slots coincide.
        colors[color0Index] = createColor(color0Red,color0Green,color0Blue);
        colors[color1Index] = createColor(color1Red,color1Green,color1Blue);
        colors[color2Index] = createColor(color2Red,color2Green,color2Blue);
        colors[color3Index] = createColor(color3Red,color3Green,color3Blue);
        colors[color4Index] = createColor(color4Red,color4Green,color4Blue);
        colors[color5Index] = createColor(color5Red,color5Green,color5Blue);
        colors[color6Index] = createColor(color6Red,color6Green,color6Blue);
        colors[color7Index] = createColor(color7Red,color7Green,color7Blue);
        colors[color8Index] = createColor(color8Red,color8Green,color8Blue);
        colors[color9Index] = createColor(color9Red,color9Green,color9Blue);
        colors[color10Index] = createColor(color10Red,color10Green,color10Blue);
        colors[color11Index] = createColor(color11Red,color11Green,color11Blue);
        colors[color12Index] = createColor(color12Red,color12Green,color12Blue);
        colors[color13Index] = createColor(color13Red,color13Green,color13Blue);
        colors[color14Index] = createColor(color14Red,color14Green,color14Blue);
        colors[color15Index] = createColor(color15Red,color15Green,color15Blue);
        colors[color16Index] = createColor(color16Red,color16Green,color16Blue);
        colors[color17Index] = createColor(color17Red,color17Green,color17Blue);
        colors[color18Index] = createColor(color18Red,color18Green,color18Blue);
        colors[color19Index] = createColor(color19Red,color19Green,color19Blue);
        colors[color20Index] = createColor(color20Red,color20Green,color20Blue);
        colors[color21Index] = createColor(color21Red,color21Green,color21Blue);
        colors[color22Index] = createColor(color22Red,color22Green,color22Blue);
        colors[color23Index] = createColor(color23Red,color23Green,color23Blue);
        colors[color24Index] = createColor(color24Red,color24Green,color24Blue);
        colors[color25Index] = createColor(color25Red,color25Green,color25Blue);
        colors[color26Index] = createColor(color26Red,color26Green,color26Blue);
        colors[color27Index] = createColor(color27Red,color27Green,color27Blue);
        colors[color28Index] = createColor(color28Red,color28Green,color28Blue);
        colors[color29Index] = createColor(color29Red,color29Green,color29Blue);
        colors[color30Index] = createColor(color30Red,color30Green,color30Blue);
        colors[color31Index] = createColor(color31Red,color31Green,color31Blue);
        colors[color32Index] = createColor(color32Red,color32Green,color32Blue);
        colors[color33Index] = createColor(color33Red,color33Green,color33Blue);
        colors[color34Index] = createColor(color34Red,color34Green,color34Blue);
        colors[color35Index] = createColor(color35Red,color35Green,color35Blue);
        colors[color36Index] = createColor(color36Red,color36Green,color36Blue);
        colors[color37Index] = createColor(color37Red,color37Green,color37Blue);
        colors[color38Index] = createColor(color38Red,color38Green,color38Blue);
        colors[color39Index] = createColor(color39Red,color39Green,color39Blue);
        colors[color40Index] = createColor(color40Red,color40Green,color40Blue);
        colors[color41Index] = createColor(color41Red,color41Green,color41Blue);
        colors[color42Index] = createColor(color42Red,color42Green,color42Blue);
        colors[color43Index] = createColor(color43Red,color43Green,color43Blue);
        colors[color44Index] = createColor(color44Red,color44Green,color44Blue);
        colors[color45Index] = createColor(color45Red,color45Green,color45Blue);
        colors[color46Index] = createColor(color46Red,color46Green,color46Blue);
        colors[color47Index] = createColor(color47Red,color47Green,color47Blue);
        colors[color48Index] = createColor(color48Red,color48Green,color48Blue);
        colors[color49Index] = createColor(color49Red,color49Green,color49Blue);
        colors[color50Index] = createColor(color50Red,color50Green,color50Blue);
        colors[color51Index] = createColor(color51Red,color51Green,color51Blue);
        colors[color52Index] = createColor(color52Red,color52Green,color52Blue);
        colors[color53Index] = createColor(color53Red,color53Green,color53Blue);
        colors[color54Index] = createColor(color54Red,color54Green,color54Blue);
        colors[color55Index] = createColor(color55Red,color55Green,color55Blue);
        colors[color56Index] = createColor(color56Red,color56Green,color56Blue);
        colors[color57Index] = createColor(color57Red,color57Green,color57Blue);
        colors[color58Index] = createColor(color58Red,color58Green,color58Blue);
        colors[color59Index] = createColor(color59Red,color59Green,color59Blue);
        colors[color60Index] = createColor(color60Red,color60Green,color60Blue);
        colors[color61Index] = createColor(color61Red,color61Green,color61Blue);
        colors[color62Index] = createColor(color62Red,color62Green,color62Blue);
        colors[color63Index] = createColor(color63Red,color63Green,color63Blue);
        colors[color64Index] = createColor(color64Red,color64Green,color64Blue);
        colors[color65Index] = createColor(color65Red,color65Green,color65Blue);
        colors[color66Index] = createColor(color66Red,color66Green,color66Blue);
        colors[color67Index] = createColor(color67Red,color67Green,color67Blue);
        colors[color68Index] = createColor(color68Red,color68Green,color68Blue);
        colors[color69Index] = createColor(color69Red,color69Green,color69Blue);
        colors[color70Index] = createColor(color70Red,color70Green,color70Blue);
        colors[color71Index] = createColor(color71Red,color71Green,color71Blue);
        colors[color72Index] = createColor(color72Red,color72Green,color72Blue);
        colors[color73Index] = createColor(color73Red,color73Green,color73Blue);
        colors[color74Index] = createColor(color74Red,color74Green,color74Blue);
        colors[color75Index] = createColor(color75Red,color75Green,color75Blue);
        colors[color76Index] = createColor(color76Red,color76Green,color76Blue);
        colors[color77Index] = createColor(color77Red,color77Green,color77Blue);
        colors[color78Index] = createColor(color78Red,color78Green,color78Blue);
        colors[color79Index] = createColor(color79Red,color79Green,color79Blue);
        colors[color80Index] = createColor(color80Red,color80Green,color80Blue);
        colors[color81Index] = createColor(color81Red,color81Green,color81Blue);
        colors[color82Index] = createColor(color82Red,color82Green,color82Blue);
        colors[color83Index] = createColor(color83Red,color83Green,color83Blue);
        colors[color84Index] = createColor(color84Red,color84Green,color84Blue);
        colors[color85Index] = createColor(color85Red,color85Green,color85Blue);
        colors[color86Index] = createColor(color86Red,color86Green,color86Blue);
        colors[color87Index] = createColor(color87Red,color87Green,color87Blue);
        colors[color88Index] = createColor(color88Red,color88Green,color88Blue);
        colors[color89Index] = createColor(color89Red,color89Green,color89Blue);
        colors[color90Index] = createColor(color90Red,color90Green,color90Blue);
        colors[color91Index] = createColor(color91Red,color91Green,color91Blue);
        colors[color92Index] = createColor(color92Red,color92Green,color92Blue);
        colors[color93Index] = createColor(color93Red,color93Green,color93Blue);
        colors[color94Index] = createColor(color94Red,color94Green,color94Blue);
        colors[color95Index] = createColor(color95Red,color95Green,color95Blue);
        colors[color96Index] = createColor(color96Red,color96Green,color96Blue);
        colors[color97Index] = createColor(color97Red,color97Green,color97Blue);
        colors[color98Index] = createColor(color98Red,color98Green,color98Blue);
        colors[color99Index] = createColor(color99Red,color99Green,color99Blue);
        colors[color100Index] = createColor(color100Red,color100Green,color100Blue);
        colors[color101Index] = createColor(color101Red,color101Green,color101Blue);
        colors[color102Index] = createColor(color102Red,color102Green,color102Blue);
        colors[color103Index] = createColor(color103Red,color103Green,color103Blue);
        colors[color104Index] = createColor(color104Red,color104Green,color104Blue);
        colors[color105Index] = createColor(color105Red,color105Green,color105Blue);
        colors[color106Index] = createColor(color106Red,color106Green,color106Blue);
        colors[color107Index] = createColor(color107Red,color107Green,color107Blue);
        colors[color108Index] = createColor(color108Red,color108Green,color108Blue);
        colors[color109Index] = createColor(color109Red,color109Green,color109Blue);
        colors[color110Index] = createColor(color110Red,color110Green,color110Blue);
        colors[color111Index] = createColor(color111Red,color111Green,color111Blue);
        colors[color112Index] = createColor(color112Red,color112Green,color112Blue);
        colors[color113Index] = createColor(color113Red,color113Green,color113Blue);
        colors[color114Index] = createColor(color114Red,color114Green,color114Blue);
        colors[color115Index] = createColor(color115Red,color115Green,color115Blue);
        colors[color116Index] = createColor(color116Red,color116Green,color116Blue);
        colors[color117Index] = createColor(color117Red,color117Green,color117Blue);
        colors[color118Index] = createColor(color118Red,color118Green,color118Blue);
        colors[color119Index] = createColor(color119Red,color119Green,color119Blue);
        colors[color120Index] = createColor(color120Red,color120Green,color120Blue);
        colors[color121Index] = createColor(color121Red,color121Green,color121Blue);
        colors[color122Index] = createColor(color122Red,color122Green,color122Blue);
        colors[color123Index] = createColor(color123Red,color123Green,color123Blue);
        colors[color124Index] = createColor(color124Red,color124Green,color124Blue);
        colors[color125Index] = createColor(color125Red,color125Green,color125Blue);
        colors[color126Index] = createColor(color126Red,color126Green,color126Blue);
        colors[color127Index] = createColor(color127Red,color127Green,color127Blue);
        colors[color128Index] = createColor(color128Red,color128Green,color128Blue);
        colors[color129Index] = createColor(color129Red,color129Green,color129Blue);
        colors[color130Index] = createColor(color130Red,color130Green,color130Blue);
        colors[color131Index] = createColor(color131Red,color131Green,color131Blue);
        colors[color132Index] = createColor(color132Red,color132Green,color132Blue);
        colors[color133Index] = createColor(color133Red,color133Green,color133Blue);
        colors[color134Index] = createColor(color134Red,color134Green,color134Blue);
        colors[color135Index] = createColor(color135Red,color135Green,color135Blue);
        colors[color136Index] = createColor(color136Red,color136Green,color136Blue);
        colors[color137Index] = createColor(color137Red,color137Green,color137Blue);
        colors[color138Index] = createColor(color138Red,color138Green,color138Blue);
        colors[color139Index] = createColor(color139Red,color139Green,color139Blue);
        colors[color140Index] = createColor(color140Red,color140Green,color140Blue);
        colors[color141Index] = createColor(color141Red,color141Green,color141Blue);
        colors[color142Index] = createColor(color142Red,color142Green,color142Blue);
        colors[color143Index] = createColor(color143Red,color143Green,color143Blue);
        // Assigns the final field once, after every store, so palette is only ever reachable fully
        // filled.
        palette = colors;
        // The supplier reads pixelBufferSize when a thread first calls get(). The field was set
        // earlier in this block and never changes, so every thread gets the same length.
        pixelBuffer = ThreadLocal.withInitial(() -> new int[pixelBufferSize]);
        // Built after palette is published, because the loop below reads the palette field.
        colorIndexCache = new HashMap<>();
        // exact RGB values map straight to their (remapped) palette byte
        for (int paletteIndex = MapColorPalette.cacheStartIndex; paletteIndex < palette.length; paletteIndex++) {
            // Every slot from cacheStartIndex to the end must be non-null, or getRGB below throws
            // NullPointerException and class initialization fails.
            Color color = palette[paletteIndex];
            // Same shape as the remap at the end of matchColor, but with the cache constants. If
            // the two sets ever gave different results for one slot, an exact cache hit and a scan
            // landing on that slot would return different bytes, so change both sets together.
            int index = paletteIndex < cacheLowIndexLimit ? paletteIndex : cacheHighIndexBase + (paletteIndex - cacheHighIndexShift);
            // The cast keeps the low eight bits, so an int value of 200 is stored as the byte -56.
            // getRGB returns the full ARGB int, alpha included.
            colorIndexCache.put(color.getRGB(), (byte) index);
        }
    }

    /**
     * Finds the nearest palette colour by exhaustive search, calling colorDistance once for each
     * slot from searchStartIndex. That cost per pixel is why matchRgb tries the cache first.
     */
    private static byte matchColor(Color color) {
        // The alpha test comes before the search, so transparent pixels skip the loop entirely.
        // When matchRgb builds the colour with alpha forced to 255, this test fails only if
        // minOpaqueAlpha is above 255.
        if (color.getAlpha() < minOpaqueAlpha) {
            return (byte) transparentColorIndex;
        }

        // If the loop below does not run, this default slot is remapped and returned.
        int bestIndex = MapColorPalette.initialBestIndex;
        double bestDistance = MapColorPalette.initialBestDistance;

        // Scans in ascending slot order. Null slots in this range would throw NullPointerException
        // inside colorDistance.
        for (int paletteIndex = MapColorPalette.searchStartIndex; paletteIndex < palette.length; paletteIndex++) {
            double distance = colorDistance(color, palette[paletteIndex]);
            // The strict < keeps the earlier slot on a tie. For example, if slots 5 and 9 both
            // give distance 40, slot 5 stays the best. The == branch accepts the first candidate
            // while bestDistance still holds its starting value.
            if (distance < bestDistance || bestDistance == unsetDistance) {
                bestDistance = distance;
                bestIndex = paletteIndex;
            }
        }

        // indices at or above the limit are remapped before the byte cast
        return (byte) (bestIndex < lowIndexLimit ? bestIndex : highIndexBase + (bestIndex - highIndexShift));
    }

    /**
     * Each draw is uniform over palette slots, and hitting an excluded colour triggers a fresh
     * draw. The result is therefore uniform over non-excluded slots, counting repeated colours
     * once per slot. The returned Color is the shared palette instance; Color is immutable, so
     * sharing it is harmless.
     */
    public static Color randomColor(Random random) {
        // nextInt(bound) returns 0 to bound - 1 and throws IllegalArgumentException when the bound
        // is 0. A null slot here makes getRed below throw NullPointerException.
        Color color = palette[random.nextInt(palette.length)];

        // Alpha is not read, so only red, green and blue decide exclusion.
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();

        // excluded colors are rolled again
        if ((red == excluded0Red && green == excluded0Green && blue == excluded0Blue)
                || (red == excluded1Red && green == excluded1Green && blue == excluded1Blue)
                || (red == excluded2Red && green == excluded2Green && blue == excluded2Blue)
                || (red == excluded3Red && green == excluded3Green && blue == excluded3Blue) ||
                (red == excluded4Red && green == excluded4Green && blue == excluded4Blue)
                || (red == excluded5Red && green == excluded5Green && blue == excluded5Blue)) {
            // Each redraw adds a stack frame. If every slot held an excluded colour, the calls
            // would go on until StackOverflowError. Otherwise the expected number of draws is
            // palette.length divided by the number of non-excluded slots.
            return randomColor(random);
        } else {
            // Returns the palette instance itself, not a copy.
            return color;
        }
    }

    /**
     * Returns palette bytes widened to int, one per buffer element, in the thread's reused buffer.
     * Pixel (x, y) of the image sits at bufferOffset + y * width + x.
     */
    public static int[] toMapColors(BufferedImage image) {
        // Creates the buffer on this thread's first call; later calls get the same array back.
        int[] pixels = pixelBuffer.get();
        // getRGB writes default sRGB ARGB ints. It throws ArrayIndexOutOfBoundsException if the
        // image does not fit in the buffer from bufferOffset, and it does nothing to elements
        // outside the written region.
        image.getRGB(imageStartX, imageStartY, image.getWidth(), image.getHeight(), pixels, bufferOffset, image.getWidth());

        // Runs over the whole buffer rather than width * height elements. Elements past the image
        // keep what they held before, which is zeros on a thread's first call and earlier results
        // after that, and they are converted as well. Callers should read only the first width *
        // height entries past bufferOffset.
        for (int pixelIndex = MapColorPalette.pixelStartIndex; pixelIndex < pixels.length; pixelIndex++) {
            // The byte widens to int with sign extension, so the byte -56 is stored as the int
            // -56, not 200. Callers that need 0 to 255 must mask with 0xFF.
            pixels[pixelIndex] = matchRgb(pixels[pixelIndex]);
        }

        // The caller gets the shared per-thread array, not a copy.
        return pixels;
    }

    // weighted ("redmean") color distance
    private static double colorDistance(final Color a, final Color b) {
        // Uses the sum of both reds, so the red weight grows and the blue weight shrinks as the
        // pair gets redder.
        double redMean = (a.getRed() + b.getRed()) / redMeanDivisor;
        double redDiff = a.getRed() - b.getRed();
        double greenDiff = a.getGreen() - b.getGreen();
        // Declared int, but in the return expression it is multiplied by a double that is
        // evaluated first from left to right, so the arithmetic is done in double. At most 255
        // squared, 65025, is involved in any case.
        int blueDiff = a.getBlue() - b.getBlue();

        // Each channel's squared difference gets its own weight. The red and blue weights vary
        // with redMean in opposite directions, and the green weight is constant.
        return (redBaseWeight + redMean / redMeanScale) * redDiff * redDiff +
                greenWeight * greenDiff * greenDiff +
                (blueBaseWeight + (blueMeanOffset - redMean) / blueMeanScale) * blueDiff * blueDiff;
    }

    /**
     * Tries an exact lookup first and falls back to the full scan. Results of the scan are not
     * cached, so a colour missing from the palette is searched again every time it appears.
     */
    private static byte matchRgb(int rgb) {
        // Keys carry alpha 255, so only fully opaque pixels can hit. A pixel with the same RGB but
        // alpha 0x80 misses and goes to matchColor.
        Byte cachedColor = colorIndexCache.get(rgb);
        if (cachedColor != null) {
            // The Byte unboxes to the stored byte.
            return cachedColor;
        }
        // hasAlphaFlag decides whether the pixel's top byte becomes alpha. That choice governs
        // whether the minOpaqueAlpha test in matchColor can turn the pixel transparent.
        return matchColor(new Color(rgb, hasAlphaFlag != 0));
    }
}
