/*
 * Builds a fixed table of RGB colors once, when the class loads, and turns image pixels into
 * one-byte palette indices. Each pixel gets an exact match from a prebuilt RGB lookup when there
 * is one, and otherwise the closest entry under a weighted color distance. The static block
 * derives every constant from bit rotations, bit reversals and reinterpreted long bits, fills the
 * palette array slot by slot, and only then builds the lookup from the finished array. mapImage
 * reads an image's ARGB pixels into a per-thread buffer and converts each one in place through
 * mapIntColorToPaletteIndex, which falls back to nearestIndex and colorDistance when no exact key
 * exists. randomColor draws palette entries at random and draws again whenever a draw equals one
 * of six fixed RGB triples.
 */
package com.prisarel.antibot;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Maps image pixels to indices of a fixed color palette.
 */
public final class PaletteMapper {
    /**
     * Red component of the first of six RGB triples that randomColor rejects. Unlike the fields
     * below it, this one is set at its declaration, which runs before the static block. The
     * expression is a right rotation. Java uses only the low five bits of an int shift distance,
     * and ~n + 1 is -n, so x >>> n | x << ~n + 1 equals Integer.rotateRight(x, n), with a distance
     * such as 172 acting as 172 mod 32.
     */
    private static int captchas = 1044480 >>> 172 | 1044480 << ~172 + 1;
    /**
     * Green component of the first rejected triple. Like every field declared after it, it keeps
     * Java's default until the static block assigns it. Class initialization finishes before any
     * caller can reach a static method of this class, so callers never see the default.
     */
    private static int excludedGreen;
    /**
     * Blue component of the first rejected triple. The three values are tested together, so
     * randomColor redraws only a palette color that equals them in all three channels, not one
     * that shares a single channel.
     */
    private static int cipherSeed;
    /**
     * This field and the next two are the red, green and blue of the second rejected triple, in
     * the order in which the second line of the randomColor condition compares them.
     */
    private static int firstFontNameKey;
    private static int errorMessageIndex;
    private static int firstFontSize;
    /**
     * commandMapKey, commandMapKeyLow and inputOffset form the third rejected triple, compared as
     * red, green and blue.
     */
    private static int commandMapKey;
    private static int commandMapKeyLow;
    private static int inputOffset;
    /**
     * decryptedCacheSize, encryptedTableSize2 and aliasSeparatorIndex form the fourth rejected
     * triple, compared as red, green and blue.
     */
    private static int decryptedCacheSize;
    private static int encryptedTableSize2;
    private static int aliasSeparatorIndex;
    /**
     * aliasSeparatorKeyA, aliasSeparatorKeyB and aliasPrefixIndex form the fifth rejected triple,
     * compared as red, green and blue.
     */
    private static int aliasSeparatorKeyA;
    private static int aliasSeparatorKeyB;
    private static int aliasPrefixIndex;
    /**
     * aliasPrefixKeyA, aliasPrefixKeyB and codeSeedBits form the sixth and last rejected triple. A
     * triple with any channel outside 0 to 255 can never match, because Color's channel getters
     * only return values in that range.
     */
    private static int aliasPrefixKeyA;
    private static int aliasPrefixKeyB;
    private static int codeSeedBits;
    /**
     * Divisor applied to the sum of the two red channels in colorDistance. The quotient is the
     * mean red value, and both the red weight and the blue weight depend on it.
     */
    private static double loopStart;
    /**
     * Constant part of the red weight in colorDistance. The full red weight is this value plus the
     * mean red divided by ctorParamCount.
     */
    private static double asyncFlag;
    /**
     * Divisor of the mean red inside the red weight. A larger value makes the red weight change
     * less as the reds being compared get brighter.
     */
    private static double ctorParamCount;
    /**
     * Fixed weight on the squared green difference in colorDistance. Unlike the red and blue
     * weights, it does not depend on the mean red.
     */
    private static double commandNameIndex;
    /**
     * Constant part of the blue weight in colorDistance. The rest of that weight is (ctorArgCount
     * - mean red) / imageType.
     */
    private static double imageWidth;
    /**
     * Value from which the mean red is subtracted in the blue weight. As the mean red rises, the
     * blue weight therefore falls while the red weight rises.
     */
    private static double ctorArgCount;
    /**
     * Divisor of that difference in the blue weight.
     */
    private static double imageType;
    /**
     * Start x coordinate passed to BufferedImage.getRGB in mapImage. The request always covers the
     * full image width and height, so together with clearY this start must leave room for that
     * whole region, or getRGB may throw ArrayIndexOutOfBoundsException.
     */
    private static int clearX;
    /**
     * Start y coordinate for the same getRGB call in mapImage.
     */
    private static int clearY;
    /**
     * Position in the pixel buffer where getRGB writes the first pixel. The writes end at this
     * offset plus width times height, and that end must not exceed the buffer length.
     */
    private static int clearWidth;
    /**
     * First buffer position that mapImage converts. The loop then runs to the end of the buffer,
     * not only over the positions that getRGB wrote.
     */
    private static int clearHeight;
    /**
     * Passed as the hasalpha flag to new Color(int, boolean) in mapIntColorToPaletteIndex. When it
     * is nonzero, the top byte of the pixel is kept as alpha. When it is zero, alpha is forced to
     * 255, so the transparency test in nearestIndex can only fire when this flag is nonzero.
     */
    private static int alphaFlag;
    /**
     * Alpha values below this threshold make nearestIndex return transparentIndex without
     * searching. For an ARGB pixel of 0x80FF0000, the alpha tested against it is 0x80, which is
     * 128.
     */
    private static int alphaThreshold;
    /**
     * Byte that nearestIndex returns for pixels under the alpha threshold. It is cast directly and
     * does not go through the slot-to-byte remap at the end of nearestIndex.
     */
    private static int transparentIndex;
    /**
     * Starting value of best in nearestIndex. If the search loop never replaces it, this slot is
     * what gets remapped and returned.
     */
    private static int encryptedTableSize;
    /**
     * Starting value of bestDistance in nearestIndex. It is built from the same expression as
     * unsetDistance.
     */
    private static double wrapIndex;
    /**
     * First palette slot that nearestIndex examines. Slots below it can never be chosen as a
     * nearest match, though they can still be found by an exact match if they are at or above
     * indexLoopStart.
     */
    private static int resetIndex;
    /**
     * Sentinel for bestDistance. While bestDistance still equals it, the candidate being examined
     * is accepted whatever its distance.
     */
    private static double unsetDistance;
    /**
     * Limit used by the final remap in nearestIndex. A best slot below it is returned as its own
     * number.
     */
    private static int codeBaseB;
    /**
     * Base added in that remap for slots at or above codeBaseB.
     */
    private static int codeExpOffsetA;
    /**
     * Subtracted from the slot number before codeExpOffsetA is added. For an exact match and a
     * nearest match of the same entry to give the same byte, this remap must equal the one in the
     * static block built from directIndexLimit, indexOffsetBase and indexOffsetShift.
     */
    private static int codeBaseC;
    /**
     * Length of each thread's pixel buffer. For every image passed to mapImage, clearWidth plus
     * width times height must be no larger than this.
     */
    private static int codeExpOffsetB;
    /**
     * Length of the palette array. Every entry slot assigned below must lie from 0 up to, but not
     * including, this value. Otherwise the static block throws ArrayIndexOutOfBoundsException and
     * the class fails to initialize with ExceptionInInitializerError.
     */
    private static int runnableLoopStart;
    /**
     * Slot of the first palette entry. imageKeyB, bufferSizeA and bufferSizeB are its red, green
     * and blue.
     */
    private static int imageKeyA;
    private static int imageKeyB;
    private static int bufferSizeA;
    private static int bufferSizeB;
    /**
     * sumSeedA is the slot of the second palette entry, and sumSeedB, sumSeedC and bufferLoopStart
     * are its red, green and blue.
     */
    private static int sumSeedA;
    private static int sumSeedB;
    private static int sumSeedC;
    private static int bufferLoopStart;
    /**
     * messageKeyA is the slot of the third palette entry, and keyMixA, messageKeyC and messageKeyD
     * are its red, green and blue.
     */
    private static int messageKeyA;
    private static int keyMixA;
    private static int messageKeyC;
    private static int messageKeyD;
    /**
     * messageMaskA is the slot of the fourth palette entry, and messageMaskB, keyMixB and
     * messageOffsetA are its red, green and blue.
     */
    private static int messageMaskA;
    private static int messageMaskB;
    private static int keyMixB;
    private static int messageOffsetA;
    /**
     * messageKeyF is the slot of the fifth palette entry, and messageKeyG, messageOffsetB and
     * messageKeyH are its red, green and blue.
     */
    private static int messageKeyF;
    private static int messageKeyG;
    private static int messageOffsetB;
    private static int messageKeyH;
    /**
     * messageOffsetC is the slot of the sixth palette entry, and messageKeyI, readyFlagValue and
     * encryptedCount are its red, green and blue.
     */
    private static int messageOffsetC;
    private static int messageKeyI;
    private static int readyFlagValue;
    private static int encryptedCount;
    /**
     * Slot of the seventh palette entry, whose channels are the three entry6 fields that follow.
     * From entry7 on, each group is named entryN and holds the slot first, then red, green and
     * blue.
     */
    private static int encryptedStringCount;
    /**
     * Each channel value must be from 0 to 255, the range that java.awt.Color accepts in its
     * three-int constructor. A value outside that range makes createColor throw
     * IllegalArgumentException during class initialization.
     */
    private static int entry6Red;
    private static int entry6Green;
    private static int entry6Blue;
    /**
     * Each four-field group from here on sets one palette slot. If two groups had the same Index
     * value, the later assignment in the static block would overwrite the earlier color and leave
     * it unreachable.
     */
    private static int entry7Index;
    private static int entry7Red;
    private static int entry7Green;
    private static int entry7Blue;
    private static int entry8Index;
    private static int entry8Red;
    private static int entry8Green;
    private static int entry8Blue;
    private static int entry9Index;
    private static int entry9Red;
    private static int entry9Green;
    private static int entry9Blue;
    private static int entry10Index;
    private static int entry10Red;
    private static int entry10Green;
    private static int entry10Blue;
    private static int entry11Index;
    private static int entry11Red;
    private static int entry11Green;
    private static int entry11Blue;
    private static int entry12Index;
    private static int entry12Red;
    private static int entry12Green;
    private static int entry12Blue;
    private static int entry13Index;
    private static int entry13Red;
    private static int entry13Green;
    private static int entry13Blue;
    private static int entry14Index;
    private static int entry14Red;
    private static int entry14Green;
    private static int entry14Blue;
    private static int entry15Index;
    private static int entry15Red;
    private static int entry15Green;
    private static int entry15Blue;
    private static int entry16Index;
    private static int entry16Red;
    private static int entry16Green;
    private static int entry16Blue;
    private static int entry17Index;
    private static int entry17Red;
    private static int entry17Green;
    private static int entry17Blue;
    private static int entry18Index;
    private static int entry18Red;
    private static int entry18Green;
    private static int entry18Blue;
    private static int entry19Index;
    private static int entry19Red;
    private static int entry19Green;
    private static int entry19Blue;
    private static int entry20Index;
    private static int entry20Red;
    private static int entry20Green;
    private static int entry20Blue;
    private static int entry21Index;
    private static int entry21Red;
    private static int entry21Green;
    private static int entry21Blue;
    /**
     * The layout stays the same through entry143. The number of groups, together with the first
     * six entries, decides how many slots of the palette array receive a color.
     */
    private static int entry22Index;
    private static int entry22Red;
    private static int entry22Green;
    private static int entry22Blue;
    private static int entry23Index;
    private static int entry23Red;
    private static int entry23Green;
    private static int entry23Blue;
    private static int entry24Index;
    private static int entry24Red;
    private static int entry24Green;
    private static int entry24Blue;
    private static int entry25Index;
    private static int entry25Red;
    private static int entry25Green;
    private static int entry25Blue;
    private static int entry26Index;
    private static int entry26Red;
    private static int entry26Green;
    private static int entry26Blue;
    private static int entry27Index;
    private static int entry27Red;
    private static int entry27Green;
    private static int entry27Blue;
    private static int entry28Index;
    private static int entry28Red;
    private static int entry28Green;
    private static int entry28Blue;
    private static int entry29Index;
    private static int entry29Red;
    private static int entry29Green;
    private static int entry29Blue;
    private static int entry30Index;
    private static int entry30Red;
    private static int entry30Green;
    private static int entry30Blue;
    private static int entry31Index;
    private static int entry31Red;
    private static int entry31Green;
    private static int entry31Blue;
    private static int entry32Index;
    private static int entry32Red;
    private static int entry32Green;
    private static int entry32Blue;
    private static int entry33Index;
    private static int entry33Red;
    private static int entry33Green;
    private static int entry33Blue;
    private static int entry34Index;
    private static int entry34Red;
    private static int entry34Green;
    private static int entry34Blue;
    private static int entry35Index;
    private static int entry35Red;
    private static int entry35Green;
    private static int entry35Blue;
    private static int entry36Index;
    private static int entry36Red;
    private static int entry36Green;
    private static int entry36Blue;
    private static int entry37Index;
    private static int entry37Red;
    private static int entry37Green;
    private static int entry37Blue;
    private static int entry38Index;
    private static int entry38Red;
    private static int entry38Green;
    private static int entry38Blue;
    private static int entry39Index;
    private static int entry39Red;
    private static int entry39Green;
    private static int entry39Blue;
    private static int entry40Index;
    private static int entry40Red;
    private static int entry40Green;
    private static int entry40Blue;
    private static int entry41Index;
    private static int entry41Red;
    private static int entry41Green;
    private static int entry41Blue;
    private static int entry42Index;
    private static int entry42Red;
    private static int entry42Green;
    private static int entry42Blue;
    private static int entry43Index;
    private static int entry43Red;
    private static int entry43Green;
    private static int entry43Blue;
    private static int entry44Index;
    private static int entry44Red;
    private static int entry44Green;
    private static int entry44Blue;
    private static int entry45Index;
    private static int entry45Red;
    private static int entry45Green;
    private static int entry45Blue;
    private static int entry46Index;
    private static int entry46Red;
    private static int entry46Green;
    private static int entry46Blue;
    private static int entry47Index;
    private static int entry47Red;
    private static int entry47Green;
    private static int entry47Blue;
    private static int entry48Index;
    private static int entry48Red;
    private static int entry48Green;
    private static int entry48Blue;
    private static int entry49Index;
    private static int entry49Red;
    private static int entry49Green;
    private static int entry49Blue;
    private static int entry50Index;
    private static int entry50Red;
    private static int entry50Green;
    private static int entry50Blue;
    private static int entry51Index;
    private static int entry51Red;
    private static int entry51Green;
    private static int entry51Blue;
    private static int entry52Index;
    private static int entry52Red;
    private static int entry52Green;
    private static int entry52Blue;
    private static int entry53Index;
    private static int entry53Red;
    private static int entry53Green;
    private static int entry53Blue;
    private static int entry54Index;
    private static int entry54Red;
    private static int entry54Green;
    private static int entry54Blue;
    private static int entry55Index;
    private static int entry55Red;
    private static int entry55Green;
    private static int entry55Blue;
    private static int entry56Index;
    private static int entry56Red;
    private static int entry56Green;
    private static int entry56Blue;
    private static int entry57Index;
    private static int entry57Red;
    private static int entry57Green;
    private static int entry57Blue;
    private static int entry58Index;
    private static int entry58Red;
    private static int entry58Green;
    private static int entry58Blue;
    private static int entry59Index;
    private static int entry59Red;
    private static int entry59Green;
    private static int entry59Blue;
    private static int entry60Index;
    private static int entry60Red;
    private static int entry60Green;
    private static int entry60Blue;
    private static int entry61Index;
    private static int entry61Red;
    private static int entry61Green;
    private static int entry61Blue;
    private static int entry62Index;
    private static int entry62Red;
    private static int entry62Green;
    private static int entry62Blue;
    private static int entry63Index;
    private static int entry63Red;
    private static int entry63Green;
    private static int entry63Blue;
    private static int entry64Index;
    private static int entry64Red;
    private static int entry64Green;
    private static int entry64Blue;
    private static int entry65Index;
    private static int entry65Red;
    private static int entry65Green;
    private static int entry65Blue;
    private static int entry66Index;
    private static int entry66Red;
    private static int entry66Green;
    private static int entry66Blue;
    private static int entry67Index;
    private static int entry67Red;
    private static int entry67Green;
    private static int entry67Blue;
    private static int entry68Index;
    private static int entry68Red;
    private static int entry68Green;
    private static int entry68Blue;
    private static int entry69Index;
    private static int entry69Red;
    private static int entry69Green;
    private static int entry69Blue;
    private static int entry70Index;
    private static int entry70Red;
    private static int entry70Green;
    private static int entry70Blue;
    private static int entry71Index;
    private static int entry71Red;
    private static int entry71Green;
    private static int entry71Blue;
    private static int entry72Index;
    private static int entry72Red;
    private static int entry72Green;
    private static int entry72Blue;
    private static int entry73Index;
    private static int entry73Red;
    private static int entry73Green;
    private static int entry73Blue;
    private static int entry74Index;
    private static int entry74Red;
    private static int entry74Green;
    private static int entry74Blue;
    private static int entry75Index;
    private static int entry75Red;
    private static int entry75Green;
    private static int entry75Blue;
    private static int entry76Index;
    private static int entry76Red;
    private static int entry76Green;
    private static int entry76Blue;
    private static int entry77Index;
    private static int entry77Red;
    private static int entry77Green;
    private static int entry77Blue;
    private static int entry78Index;
    private static int entry78Red;
    private static int entry78Green;
    private static int entry78Blue;
    private static int entry79Index;
    private static int entry79Red;
    private static int entry79Green;
    private static int entry79Blue;
    private static int entry80Index;
    private static int entry80Red;
    private static int entry80Green;
    private static int entry80Blue;
    private static int entry81Index;
    private static int entry81Red;
    private static int entry81Green;
    private static int entry81Blue;
    private static int entry82Index;
    private static int entry82Red;
    private static int entry82Green;
    private static int entry82Blue;
    private static int entry83Index;
    private static int entry83Red;
    private static int entry83Green;
    private static int entry83Blue;
    private static int entry84Index;
    private static int entry84Red;
    private static int entry84Green;
    private static int entry84Blue;
    private static int entry85Index;
    private static int entry85Red;
    private static int entry85Green;
    private static int entry85Blue;
    private static int entry86Index;
    private static int entry86Red;
    private static int entry86Green;
    private static int entry86Blue;
    private static int entry87Index;
    private static int entry87Red;
    private static int entry87Green;
    private static int entry87Blue;
    private static int entry88Index;
    private static int entry88Red;
    private static int entry88Green;
    private static int entry88Blue;
    private static int entry89Index;
    private static int entry89Red;
    private static int entry89Green;
    private static int entry89Blue;
    private static int entry90Index;
    private static int entry90Red;
    private static int entry90Green;
    private static int entry90Blue;
    private static int entry91Index;
    private static int entry91Red;
    private static int entry91Green;
    private static int entry91Blue;
    private static int entry92Index;
    private static int entry92Red;
    private static int entry92Green;
    private static int entry92Blue;
    private static int entry93Index;
    private static int entry93Red;
    private static int entry93Green;
    private static int entry93Blue;
    private static int entry94Index;
    private static int entry94Red;
    private static int entry94Green;
    private static int entry94Blue;
    private static int entry95Index;
    private static int entry95Red;
    private static int entry95Green;
    private static int entry95Blue;
    private static int entry96Index;
    private static int entry96Red;
    private static int entry96Green;
    private static int entry96Blue;
    private static int entry97Index;
    private static int entry97Red;
    private static int entry97Green;
    private static int entry97Blue;
    private static int entry98Index;
    private static int entry98Red;
    private static int entry98Green;
    private static int entry98Blue;
    private static int entry99Index;
    private static int entry99Red;
    private static int entry99Green;
    private static int entry99Blue;
    private static int entry100Index;
    private static int entry100Red;
    private static int entry100Green;
    private static int entry100Blue;
    private static int entry101Index;
    private static int entry101Red;
    private static int entry101Green;
    private static int entry101Blue;
    private static int entry102Index;
    private static int entry102Red;
    private static int entry102Green;
    private static int entry102Blue;
    private static int entry103Index;
    private static int entry103Red;
    private static int entry103Green;
    private static int entry103Blue;
    private static int entry104Index;
    private static int entry104Red;
    private static int entry104Green;
    private static int entry104Blue;
    private static int entry105Index;
    private static int entry105Red;
    private static int entry105Green;
    private static int entry105Blue;
    private static int entry106Index;
    private static int entry106Red;
    private static int entry106Green;
    private static int entry106Blue;
    private static int entry107Index;
    private static int entry107Red;
    private static int entry107Green;
    private static int entry107Blue;
    private static int entry108Index;
    private static int entry108Red;
    private static int entry108Green;
    private static int entry108Blue;
    private static int entry109Index;
    private static int entry109Red;
    private static int entry109Green;
    private static int entry109Blue;
    private static int entry110Index;
    private static int entry110Red;
    private static int entry110Green;
    private static int entry110Blue;
    private static int entry111Index;
    private static int entry111Red;
    private static int entry111Green;
    private static int entry111Blue;
    private static int entry112Index;
    private static int entry112Red;
    private static int entry112Green;
    private static int entry112Blue;
    private static int entry113Index;
    private static int entry113Red;
    private static int entry113Green;
    private static int entry113Blue;
    private static int entry114Index;
    private static int entry114Red;
    private static int entry114Green;
    private static int entry114Blue;
    private static int entry115Index;
    private static int entry115Red;
    private static int entry115Green;
    private static int entry115Blue;
    private static int entry116Index;
    private static int entry116Red;
    private static int entry116Green;
    private static int entry116Blue;
    private static int entry117Index;
    private static int entry117Red;
    private static int entry117Green;
    private static int entry117Blue;
    private static int entry118Index;
    private static int entry118Red;
    private static int entry118Green;
    private static int entry118Blue;
    private static int entry119Index;
    private static int entry119Red;
    private static int entry119Green;
    private static int entry119Blue;
    private static int entry120Index;
    private static int entry120Red;
    private static int entry120Green;
    private static int entry120Blue;
    private static int entry121Index;
    private static int entry121Red;
    private static int entry121Green;
    private static int entry121Blue;
    private static int entry122Index;
    private static int entry122Red;
    private static int entry122Green;
    private static int entry122Blue;
    private static int entry123Index;
    private static int entry123Red;
    private static int entry123Green;
    private static int entry123Blue;
    private static int entry124Index;
    private static int entry124Red;
    private static int entry124Green;
    private static int entry124Blue;
    private static int entry125Index;
    private static int entry125Red;
    private static int entry125Green;
    private static int entry125Blue;
    private static int entry126Index;
    private static int entry126Red;
    private static int entry126Green;
    private static int entry126Blue;
    private static int entry127Index;
    private static int entry127Red;
    private static int entry127Green;
    private static int entry127Blue;
    private static int entry128Index;
    private static int entry128Red;
    private static int entry128Green;
    private static int entry128Blue;
    private static int entry129Index;
    private static int entry129Red;
    private static int entry129Green;
    private static int entry129Blue;
    private static int entry130Index;
    private static int entry130Red;
    private static int entry130Green;
    private static int entry130Blue;
    private static int entry131Index;
    private static int entry131Red;
    private static int entry131Green;
    private static int entry131Blue;
    private static int entry132Index;
    private static int entry132Red;
    private static int entry132Green;
    private static int entry132Blue;
    private static int entry133Index;
    private static int entry133Red;
    private static int entry133Green;
    private static int entry133Blue;
    private static int entry134Index;
    private static int entry134Red;
    private static int entry134Green;
    private static int entry134Blue;
    private static int entry135Index;
    private static int entry135Red;
    private static int entry135Green;
    private static int entry135Blue;
    private static int entry136Index;
    private static int entry136Red;
    private static int entry136Green;
    private static int entry136Blue;
    private static int entry137Index;
    private static int entry137Red;
    private static int entry137Green;
    private static int entry137Blue;
    private static int entry138Index;
    private static int entry138Red;
    private static int entry138Green;
    private static int entry138Blue;
    private static int entry139Index;
    private static int entry139Red;
    private static int entry139Green;
    private static int entry139Blue;
    private static int entry140Index;
    private static int entry140Red;
    private static int entry140Green;
    private static int entry140Blue;
    private static int entry141Index;
    private static int entry141Red;
    private static int entry141Green;
    private static int entry141Blue;
    private static int entry142Index;
    private static int entry142Red;
    private static int entry142Green;
    private static int entry142Blue;
    private static int entry143Index;
    private static int entry143Red;
    private static int entry143Green;
    private static int entry143Blue;
    /**
     * First palette slot entered into indexByRgb. Slots below it get no exact-match key, so their
     * colors are found only by the nearest search.
     */
    private static int indexLoopStart;
    /**
     * In the static block, slots below this limit keep their own number as their palette byte, and
     * slots at or above it are shifted.
     */
    private static int directIndexLimit;
    /**
     * Base that shifted slots start from in the static block's remap.
     */
    private static int indexOffsetBase;
    /**
     * Subtracted from a shifted slot before indexOffsetBase is added. Slot directIndexLimit + k
     * therefore maps to indexOffsetBase + directIndexLimit + k - indexOffsetShift.
     */
    private static int indexOffsetShift;
    /**
     * Palette colors in slot order, and the slot numbers are what the remaps turn into bytes. The
     * array is public, so any caller can replace an element. indexByRgb is built from it only
     * once, so after a replacement the exact-match path still answers for the old color while
     * nearestIndex and randomColor see the new one.
     */
    public static final Color[] PALETTE;
    /**
     * Per-thread pixel array of codeExpOffsetB ints, created on a thread's first get and reused
     * after that. mapImage returns this same array, so the next mapImage call on the same thread
     * overwrites its contents, and a caller that needs the result later must copy it.
     */
    private static final ThreadLocal<int[]> pixelBuffer;
    /**
     * Map from a palette color's packed ARGB value to its palette byte. Colors built from three
     * ints have alpha 255, so every key has a top byte of 0xFF and only fully opaque pixels can
     * hit it. The map is written only in the static block and only read after that.
     */
    private static final Map<Integer, Byte> indexByRgb;

    static {
        // The constants below use three kinds of expression. One is the rotation described on
        // captchas. Another is Integer.reverse, which mirrors the order of all 32 bits. The third
        // is a trailing & ~0, which keeps every bit because ~0 has all bits set. Shifts bind
        // tighter than |, so each rotation is two shifted copies joined by OR, and only the
        // resulting int matters to the code that reads these fields.
        excludedGreen = 16711680 >>> 16 | 16711680 << -16;
        cipherSeed = (33423360 >>> 145 | 33423360 << -145) & ~0;
        firstFontNameKey = Integer.reverse(989855744);
        errorMessageIndex = Integer.reverse(989855744);
        // In x << ~n + 1, ~ binds tighter than + and + binds tighter than <<, so the shift
        // distance is (~n) + 1, which is -n. That makes this form the same rotation as x << -n.
        firstFontSize = (1760 >>> 67 | 1760 << ~67 + 1) & ~0;
        commandMapKey = Integer.reverse(-486539264);
        commandMapKeyLow = (469762051 >>> 26 | 469762051 << ~26 + 1) & ~0;
        inputOffset = (6368 >>> 5 | 6368 << -5) & ~0;
        decryptedCacheSize = 1044480 >>> 44 | 1044480 << -44;
        encryptedTableSize2 = (-67108864 >>> 152 | -67108864 << -152) & ~0;
        aliasSeparatorIndex = Integer.reverse(-1358954496);
        aliasSeparatorKeyA = -603979776 >>> 152 | -603979776 << -152;
        aliasSeparatorKeyB = (1073741878 >>> 222 | 1073741878 << -222) & ~0;
        aliasPrefixIndex = Integer.reverse(-889192448);
        aliasPrefixKeyA = Integer.reverse(-285212672);
        aliasPrefixKeyB = 536870941 >>> 157 | 536870941 << ~157 + 1;
        codeSeedBits = Integer.reverse(-989855744);
        // Double.longBitsToDouble(Long.reverse(n)) mirrors the 64 bits of n and reads the result
        // as an IEEE 754 double. The distance weights and the two distance starting values below
        // are all made this way.
        loopStart = Double.longBitsToDouble(Long.reverse(2L));
        asyncFlag = Double.longBitsToDouble(Long.reverse(2L));
        ctorParamCount = Double.longBitsToDouble(Long.reverse(3586L));
        commandNameIndex = Double.longBitsToDouble(Long.reverse(2050L));
        imageWidth = Double.longBitsToDouble(Long.reverse(2L));
        ctorArgCount = Double.longBitsToDouble(Long.reverse(521730L));
        imageType = Double.longBitsToDouble(Long.reverse(3586L));
        // clearX, clearY, clearWidth and clearHeight set the region start, the buffer offset and
        // the first converted position for mapImage. They are fixed here and shared by every call
        // on every thread.
        clearX = Integer.reverse(0);
        clearY = Integer.reverse(0);
        clearWidth = Integer.reverse(0);
        clearHeight = Integer.reverse(0);
        // alphaFlag and alphaThreshold decide together whether translucent pixels skip the nearest
        // search. Both matter, because the threshold is tested only on alpha that the flag lets
        // through to the Color object.
        alphaFlag = (131072 >>> 177 | 131072 << -177) & ~0;
        alphaThreshold = 2048 >>> 132 | 2048 << ~132 + 1;
        transparentIndex = Integer.reverse(0);
        encryptedTableSize = Integer.reverse(0);
        // wrapIndex and unsetDistance use the identical expression. That is what lets the sentinel
        // test in nearestIndex match the starting value of bestDistance.
        wrapIndex = Double.longBitsToDouble(Long.reverse(4093L));
        resetIndex = Integer.reverse(536870912);
        unsetDistance = Double.longBitsToDouble(Long.reverse(4093L));
        // The remap constants for nearestIndex are set here, apart from the lookup-side constants
        // at the end of this block. Changing one set without the other makes the exact-match path
        // and the nearest path give different bytes for the same palette entry.
        codeBaseB = Integer.reverse(16777216);
        codeExpOffsetA = -16385 >>> 7 | -16385 << ~7 + 1;
        codeBaseC = Integer.reverse(-33554432);
        codeExpOffsetB = 1 >>> 210 | 1 << ~210 + 1;
        // The array length is taken from here when the array is created below. Every slot field is
        // assigned before that line, because all the field assignments in this block come before
        // the array is filled.
        runnableLoopStart = 301989888 >>> 181 | 301989888 << -181;
        // Slot and channel values of the first six entries. Each of these fields is read only
        // once, in the fill below, under the name it has here.
        imageKeyA = 0 >>> 225 | 0 << ~225 + 1;
        imageKeyB = (0 >>> 26 | 0 << -26) & ~0;
        bufferSizeA = Integer.reverse(0);
        bufferSizeB = (0 >>> 75 | 0 << -75) & ~0;
        sumSeedA = Integer.reverse(Integer.MIN_VALUE);
        sumSeedB = (0 >>> 66 | 0 << ~66 + 1) & ~0;
        sumSeedC = 0 >>> 247 | 0 << -247;
        bufferLoopStart = Integer.reverse(0);
        messageKeyA = 8192 >>> 76 | 8192 << -76;
        keyMixA = (0 >>> 11 | 0 << ~11 + 1) & ~0;
        messageKeyC = Integer.reverse(0);
        messageKeyD = Integer.reverse(0);
        messageMaskA = Integer.reverse(-1073741824);
        messageMaskB = Integer.reverse(0);
        keyMixB = 0 >>> 147 | 0 << -147;
        messageOffsetA = Integer.reverse(0);
        messageKeyF = (32 >>> 131 | 32 << ~131 + 1) & ~0;
        messageKeyG = Integer.reverse(-1711276032);
        messageOffsetB = Integer.reverse(-1107296256);
        messageKeyH = (2555904 >>> 176 | 2555904 << ~176 + 1) & ~0;
        messageOffsetC = Integer.reverse(-1610612736);
        messageKeyI = 6976 >>> 102 | 6976 << ~102 + 1;
        readyFlagValue = Integer.reverse(-1728053248);
        encryptedCount = Integer.reverse(201326592);
        encryptedStringCount = Integer.reverse(1610612736);
        // The entry6 fields give the seventh entry its color. Its slot is encryptedStringCount,
        // because the entry6 group has no Index field of its own.
        entry6Red = Integer.reverse(-33554432);
        entry6Green = Integer.reverse(1291845632);
        entry6Blue = (1835008 >>> 111 | 1835008 << ~111 + 1) & ~0;
        // From entry7 on, each group sets its Index first and then its three channels, and the
        // fill below reads them in the same grouping.
        entry7Index = 3584 >>> 201 | 3584 << ~201 + 1;
        entry7Red = 1072 >>> 164 | 1072 << -164;
        entry7Green = Integer.reverse(2046820352);
        entry7Blue = Integer.reverse(-1207959552);
        entry8Index = Integer.reverse(268435456);
        entry8Red = (22806528 >>> 17 | 22806528 << -17) & ~0;
        entry8Green = 1343488 >>> 173 | 1343488 << -173;
        entry8Blue = Integer.reverse(-838860800);
        entry9Index = Integer.reverse(-1879048192);
        entry9Red = Integer.reverse(-1426063360);
        entry9Green = Integer.reverse(-1828716544);
        entry9Blue = (805306370 >>> 186 | 805306370 << -186) & ~0;
        entry10Index = (40 >>> 130 | 40 << -130) & ~0;
        entry10Red = Integer.reverse(-285212672);
        entry10Green = Integer.reverse(-1761607680);
        entry10Blue = Integer.reverse(-989855744);
        entry11Index = Integer.reverse(-805306368);
        entry11Red = (8519680 >>> 80 | 8519680 << ~80 + 1) & ~0;
        entry11Green = 4030464 >>> 79 | 4030464 << -79;
        entry11Blue = (2818048 >>> 239 | 2818048 << -239) & ~0;
        entry12Index = Integer.reverse(805306368);
        entry12Red = Integer.reverse(822083584);
        entry12Green = 143360 >>> 202 | 143360 << -202;
        entry12Blue = -2147483631 >>> 61 | -2147483631 << -61;
        entry13Index = Integer.reverse(-1342177280);
        entry13Red = Integer.reverse(-721420288);
        entry13Green = (5603328 >>> 207 | 5603328 << ~207 + 1) & ~0;
        entry13Blue = Integer.reverse(-721420288);
        entry14Index = (1792 >>> 7 | 1792 << ~7 + 1) & ~0;
        entry14Red = Integer.reverse(-486539264);
        entry14Green = (417333248 >>> 53 | 417333248 << -53) & ~0;
        entry14Blue = -1912602623 >>> 153 | -1912602623 << -153;
        entry15Index = (7680 >>> 105 | 7680 << -105) & ~0;
        entry15Red = Integer.reverse(-1778384896);
        entry15Green = Integer.reverse(-1778384896);
        entry15Blue = (420 >>> 162 | 420 << ~162 + 1) & ~0;
        entry16Index = (512 >>> 197 | 512 << -197) & ~0;
        entry16Red = Integer.reverse(754974720);
        entry16Green = Integer.reverse(0);
        entry16Blue = (0 >>> 167 | 0 << -167) & ~0;
        entry17Index = 139264 >>> 109 | 139264 << -109;
        entry17Red = Integer.reverse(989855744);
        entry17Green = (0 >>> 176 | 0 << ~176 + 1) & ~0;
        entry17Blue = Integer.reverse(0);
        entry18Index = (4608 >>> 40 | 4608 << -40) & ~0;
        entry18Red = Integer.reverse(-16777216);
        entry18Green = 0 >>> 204 | 0 << ~204 + 1;
        entry18Blue = Integer.reverse(0);
        entry19Index = 1275068416 >>> 154 | 1275068416 << -154;
        entry19Red = 17280 >>> 135 | 17280 << ~135 + 1;
        entry19Green = Integer.reverse(0);
        entry19Blue = 0 >>> 207 | 0 << -207;
        entry20Index = Integer.reverse(671088640);
        entry20Red = Integer.reverse(234881024);
        entry20Green = (117440512 >>> 148 | 117440512 << -148) & ~0;
        entry20Blue = 180 >>> 192 | 180 << ~192 + 1;
        entry21Index = 336 >>> 228 | 336 << -228;
        entry21Red = (18087936 >>> 113 | 18087936 << -113) & ~0;
        entry21Green = Integer.reverse(1358954496);
        entry21Blue = (56320 >>> 72 | 56320 << ~72 + 1) & ~0;
        entry22Index = (88 >>> 226 | 88 << ~226 + 1) & ~0;
        entry22Red = 83886080 >>> 211 | 83886080 << -211;
        entry22Green = Integer.reverse(83886080);
        entry22Blue = 2040 >>> 195 | 2040 << ~195 + 1;
        entry23Index = Integer.reverse(-402653184);
        entry23Red = Integer.reverse(704643072);
        entry23Green = Integer.reverse(704643072);
        entry23Blue = Integer.reverse(-520093696);
        entry24Index = Integer.reverse(402653184);
        entry24Red = 239616 >>> 203 | 239616 << ~203 + 1;
        entry24Green = Integer.reverse(-1375731712);
        entry24Blue = -1610612722 >>> 125 | -1610612722 << -125;
        entry25Index = 3276800 >>> 241 | 3276800 << -241;
        entry25Red = Integer.reverse(150994944);
        entry25Green = 1207959552 >>> 183 | 1207959552 << -183;
        entry25Blue = Integer.reverse(150994944);
        entry26Index = (208 >>> 99 | 208 << ~99 + 1) & ~0;
        entry26Red = Integer.reverse(-452984832);
        entry26Green = (-2147483565 >>> 31 | -2147483565 << ~31 + 1) & ~0;
        entry26Blue = (43778048 >>> 114 | 43778048 << ~114 + 1) & ~0;
        entry27Index = 905969664 >>> 153 | 905969664 << -153;
        entry27Red = (11 >>> 253 | 11 << -253) & ~0;
        entry27Green = Integer.reverse(436207616);
        entry27Blue = Integer.reverse(436207616);
        entry28Index = Integer.reverse(939524096);
        entry28Red = (0 >>> 13 | 0 << -13) & ~0;
        entry28Green = (356352 >>> 204 | 356352 << ~204 + 1) & ~0;
        entry28Blue = 0 >>> 97 | 0 << ~97 + 1;
        entry29Index = 7424 >>> 8 | 7424 << ~8 + 1;
        entry29Red = 0 >>> 48 | 0 << ~48 + 1;
        entry29Green = Integer.reverse(1442840576);
        entry29Blue = 0 >>> 85 | 0 << ~85 + 1;
        entry30Index = -1073741821 >>> 29 | -1073741821 << -29;
        entry30Red = 0 >>> 150 | 0 << -150;
        entry30Green = 520093696 >>> 86 | 520093696 << ~86 + 1;
        entry30Blue = 0 >>> 239 | 0 << -239;
        entry31Index = Integer.reverse(-134217728);
        entry31Red = Integer.reverse(0);
        entry31Green = Integer.reverse(-2113929216);
        entry31Blue = Integer.reverse(0);
        entry32Index = (4096 >>> 39 | 4096 << ~39 + 1) & ~0;
        entry32Red = (-1610612731 >>> 187 | -1610612731 << -187) & ~0;
        entry32Green = 94371840 >>> 83 | 94371840 << ~83 + 1;
        entry32Blue = Integer.reverse(754974720);
        entry33Index = Integer.reverse(-2080374784);
        entry33Red = (56320 >>> 200 | 56320 << ~200 + 1) & ~0;
        entry33Green = 110 >>> 95 | 110 << -95;
        entry33Blue = 112640 >>> 9 | 112640 << -9;
        entry34Index = Integer.reverse(1140850688);
        entry34Red = -134217721 >>> 219 | -134217721 << -219;
        entry34Green = 1044480 >>> 140 | 1044480 << ~140 + 1;
        entry34Blue = 133693440 >>> 179 | 133693440 << ~179 + 1;
        entry35Index = 1146880 >>> 79 | 1146880 << -79;
        entry35Red = Integer.reverse(-520093696);
        entry35Green = (4423680 >>> 239 | 4423680 << ~239 + 1) & ~0;
        entry35Blue = Integer.reverse(-520093696);
        entry36Index = (18874368 >>> 211 | 18874368 << ~211 + 1) & ~0;
        entry36Red = 120586240 >>> 116 | 120586240 << ~116 + 1;
        entry36Green = Integer.reverse(1845493760);
        entry36Blue = 1032 >>> 35 | 1032 << ~35 + 1;
        entry37Index = Integer.reverse(-1543503872);
        entry37Red = (36096 >>> 232 | 36096 << -232) & ~0;
        entry37Green = Integer.reverse(150994944);
        entry37Blue = 647168 >>> 108 | 647168 << -108;
        entry38Index = (19456 >>> 105 | 19456 << ~105 + 1) & ~0;
        entry38Red = (2686976 >>> 46 | 2686976 << -46) & ~0;
        entry38Green = 22020096 >>> 49 | 22020096 << -49;
        entry38Blue = (11776 >>> 6 | 11776 << ~6 + 1) & ~0;
        entry39Index = (1308622848 >>> 57 | 1308622848 << -57) & ~0;
        entry39Red = (1610612741 >>> 188 | 1610612741 << ~188 + 1) & ~0;
        entry39Green = 46137344 >>> 211 | 46137344 << -211;
        entry39Blue = Integer.reverse(-2046820352);
        entry40Index = 5120 >>> 231 | 5120 << -231;
        entry40Red = 444596224 >>> 22 | 444596224 << ~22 + 1;
        entry40Green = (805306369 >>> 186 | 805306369 << -186) & ~0;
        entry40Blue = Integer.reverse(1811939328);
        entry41Index = (5373952 >>> 49 | 5373952 << -49) & ~0;
        entry41Red = 1090519040 >>> 55 | 1090519040 << ~55 + 1;
        entry41Green = Integer.reverse(2046820352);
        entry41Blue = (1081344 >>> 78 | 1081344 << ~78 + 1) & ~0;
        entry42Index = (176160768 >>> 86 | 176160768 << -86) & ~0;
        entry42Red = 1208 >>> 99 | 1208 << ~99 + 1;
        entry42Green = 7143424 >>> 112 | 7143424 << ~112 + 1;
        entry42Blue = Integer.reverse(-1308622848);
        entry43Index = Integer.reverse(-738197504);
        entry43Red = Integer.reverse(-234881024);
        entry43Green = Integer.reverse(-1677721600);
        entry43Blue = Integer.reverse(335544320);
        entry44Index = 92274688 >>> 181 | 92274688 << -181;
        entry44Red = (1006632961 >>> 26 | 1006632961 << -26) & ~0;
        entry44Green = Integer.reverse(-234881024);
        entry44Blue = Integer.reverse(-234881024);
        entry45Index = (11796480 >>> 210 | 11796480 << ~210 + 1) & ~0;
        entry45Red = (6144 >>> 38 | 6144 << ~38 + 1) & ~0;
        entry45Green = Integer.reverse(100663296);
        entry45Blue = Integer.reverse(100663296);
        entry46Index = (5888 >>> 199 | 5888 << -199) & ~0;
        entry46Red = -536870912 >>> 121 | -536870912 << ~121 + 1;
        entry46Green = -2147483645 >>> 123 | -2147483645 << ~123 + 1;
        entry46Blue = Integer.reverse(234881024);
        entry47Index = (6160384 >>> 113 | 6160384 << -113) & ~0;
        entry47Red = (989855744 >>> 184 | 989855744 << ~184 + 1) & ~0;
        entry47Green = 1979711488 >>> 121 | 1979711488 << ~121 + 1;
        entry47Blue = (236 >>> 2 | 236 << ~2 + 1) & ~0;
        entry48Index = (3145728 >>> 16 | 3145728 << ~16 + 1) & ~0;
        entry48Red = (1744830465 >>> 59 | 1744830465 << -59) & ~0;
        entry48Green = Integer.reverse(-1275068416);
        entry48Blue = Integer.reverse(754974720);
        entry49Index = Integer.reverse(-1946157056);
        entry49Red = 14417920 >>> 146 | 14417920 << -146;
        entry49Green = 461373440 >>> 87 | 461373440 << ~87 + 1;
        entry49Blue = Integer.reverse(989855744);
        entry50Index = Integer.reverse(1275068416);
        entry50Red = 268435456 >>> 118 | 268435456 << -118;
        entry50Green = Integer.reverse(33554432);
        entry50Blue = Integer.reverse(-16777216);
        entry51Index = (3264 >>> 198 | 3264 << ~198 + 1) & ~0;
        entry51Red = Integer.reverse(-2080374784);
        entry51Green = 33792 >>> 42 | 33792 << ~42 + 1;
        entry51Blue = Integer.reverse(-520093696);
        entry52Index = Integer.reverse(738197504);
        entry52Red = 1600 >>> 100 | 1600 << ~100 + 1;
        entry52Green = 336 >>> 66 | 336 << ~66 + 1;
        entry52Blue = 800 >>> 228 | 800 << ~228 + 1;
        entry53Index = (1778384896 >>> 121 | 1778384896 << ~121 + 1) & ~0;
        entry53Red = (64487424 >>> 51 | 64487424 << -51) & ~0;
        entry53Green = Integer.reverse(1711276032);
        entry53Blue = (-536870909 >>> 156 | -536870909 << -156) & ~0;
        entry54Index = 226492416 >>> 22 | 226492416 << -22;
        entry54Red = Integer.reverse(-251658240);
        entry54Green = Integer.reverse(-301989888);
        entry54Blue = Integer.reverse(301989888);
        entry55Index = (901120 >>> 142 | 901120 << ~142 + 1) & ~0;
        entry55Red = (157286400 >>> 21 | 157286400 << ~21 + 1) & ~0;
        entry55Green = -268435453 >>> 60 | -268435453 << ~60 + 1;
        entry55Blue = Integer.reverse(1677721600);
        entry56Index = 458752 >>> 109 | 458752 << -109;
        entry56Red = Integer.reverse(754974720);
        entry56Green = Integer.reverse(-1929379840);
        entry56Blue = Integer.reverse(889192448);
        entry57Index = Integer.reverse(-1677721600);
        entry57Red = (450560 >>> 107 | 450560 << ~107 + 1) & ~0;
        entry57Green = Integer.reverse(-1694498816);
        entry57Blue = Integer.reverse(-889192448);
        entry58Index = 29696 >>> 233 | 29696 << ~233 + 1;
        entry58Red = Integer.reverse(-16777216);
        entry58Green = 258048 >>> 234 | 258048 << -234;
        entry58Blue = Integer.reverse(-1358954496);
        entry59Index = -671088639 >>> 187 | -671088639 << -187;
        entry59Red = Integer.reverse(-520093696);
        entry59Green = (266 >>> 65 | 266 << -65) & ~0;
        entry59Blue = 258 >>> 193 | 258 << ~193 + 1;
        entry60Index = 2013265920 >>> 89 | 2013265920 << ~89 + 1;
        entry60Red = Integer.reverse(419430400);
        entry60Green = Integer.reverse(-1711276032);
        entry60Blue = 603979776 >>> 152 | 603979776 << ~152 + 1;
        entry61Index = (7995392 >>> 113 | 7995392 << ~113 + 1) & ~0;
        entry61Red = Integer.reverse(1560281088);
        entry61Green = -637534208 >>> 121 | -637534208 << ~121 + 1;
        entry61Blue = Integer.reverse(872415232);
        entry62Index = (65011712 >>> 20 | 65011712 << ~20 + 1) & ~0;
        entry62Red = (27648 >>> 199 | 27648 << ~199 + 1) & ~0;
        entry62Green = Integer.reverse(-33554432);
        entry62Blue = 6528 >>> 199 | 6528 << ~199 + 1;
        entry63Index = 8257536 >>> 17 | 8257536 << -17;
        entry63Red = Integer.reverse(1308622848);
        entry63Green = Integer.reverse(-1040187392);
        entry63Blue = Integer.reverse(-671088640);
        entry64Index = Integer.reverse(33554432);
        entry64Red = Integer.reverse(-1107296256);
        entry64Green = Integer.reverse(-1409286144);
        entry64Blue = Integer.reverse(419430400);
        entry65Index = 34078720 >>> 179 | 34078720 << -179;
        entry65Red = Integer.reverse(-1728053248);
        entry65Green = 1064960 >>> 110 | 1064960 << ~110 + 1;
        entry65Blue = 2976 >>> 4 | 2976 << ~4 + 1;
        entry66Index = Integer.reverse(1107296256);
        entry66Red = Integer.reverse(1291845632);
        entry66Green = Integer.reverse(838860800);
        entry66Blue = Integer.reverse(452984832);
        entry67Index = Integer.reverse(-1040187392);
        entry67Red = Integer.reverse(2046820352);
        entry67Green = 20480 >>> 137 | 20480 << -137;
        entry67Blue = Integer.reverse(1308622848);
        entry68Index = (17408 >>> 72 | 17408 << -72) & ~0;
        entry68Red = Integer.reverse(301989888);
        entry68Green = Integer.reverse(905969664);
        entry68Blue = (155648 >>> 138 | 155648 << ~138 + 1) & ~0;
        entry69Index = 70656 >>> 202 | 70656 << ~202 + 1;
        entry69Red = (90112 >>> 106 | 90112 << -106) & ~0;
        entry69Green = 4224 >>> 197 | 4224 << ~197 + 1;
        entry69Blue = 195035136 >>> 244 | 195035136 << -244;
        entry70Index = 35 >>> 63 | 35 << -63;
        entry70Red = Integer.reverse(1711276032);
        entry70Green = Integer.reverse(-1728053248);
        entry70Blue = Integer.reverse(452984832);
        entry71Index = Integer.reverse(-503316480);
        entry71Red = (3456 >>> 198 | 3456 << ~198 + 1) & ~0;
        entry71Green = 169869312 >>> 245 | 169869312 << ~245 + 1;
        entry71Blue = (58368 >>> 233 | 58368 << -233) & ~0;
        entry72Index = Integer.reverse(301989888);
        entry72Red = 168820736 >>> 84 | 168820736 << -84;
        entry72Green = (329728 >>> 11 | 329728 << -11) & ~0;
        entry72Blue = 150994944 >>> 22 | 150994944 << -22;
        entry73Index = 1168 >>> 68 | 1168 << -68;
        entry73Red = Integer.reverse(-1560281088);
        entry73Green = Integer.reverse(-1560281088);
        entry73Blue = -1342177280 >>> 122 | -1342177280 << ~122 + 1;
        entry74Index = Integer.reverse(1375731712);
        entry74Red = 29312 >>> 71 | 29312 << ~71 + 1;
        entry74Green = (-1610612708 >>> 29 | -1610612708 << -29) & ~0;
        entry74Blue = -1073741812 >>> 94 | -1073741812 << -94;
        entry75Index = 2400 >>> 5 | 2400 << ~5 + 1;
        entry75Red = (1936 >>> 4 | 1936 << ~4 + 1) & ~0;
        entry75Green = Integer.reverse(-1644167168);
        entry75Blue = (216 >>> 35 | 216 << -35) & ~0;
        entry76Index = (159383552 >>> 53 | 159383552 << -53) & ~0;
        entry76Red = 178 >>> 65 | 178 << -65;
        entry76Green = Integer.reverse(150994944);
        entry76Blue = Integer.reverse(-2013265920);
        entry77Index = Integer.reverse(-1308622848);
        entry77Red = Integer.reverse(-1241513984);
        entry77Green = 11 >>> 28 | 11 << ~28 + 1;
        entry77Blue = Integer.reverse(-1476395008);
        entry78Index = Integer.reverse(1912602624);
        entry78Red = (4064 >>> 69 | 4064 << ~69 + 1) & ~0;
        entry78Green = Integer.reverse(855638016);
        entry78Blue = Integer.reverse(-1744830464);
        entry79Index = Integer.reverse(-234881024);
        entry79Red = 35127296 >>> 243 | 35127296 << ~243 + 1;
        entry79Green = Integer.reverse(905969664);
        entry79Blue = Integer.reverse(-1342177280);
        entry80Index = (1342177280 >>> 120 | 1342177280 << ~120 + 1) & ~0;
        entry80Red = Integer.reverse(1426063360);
        entry80Green = Integer.reverse(-1711276032);
        entry80Blue = (29696 >>> 40 | 29696 << -40) & ~0;
        entry81Index = (82944 >>> 42 | 82944 << ~42 + 1) & ~0;
        entry81Red = 52 >>> 222 | 52 << -222;
        entry81Green = Integer.reverse(-1241513984);
        entry81Blue = (4544 >>> 229 | 4544 << -229) & ~0;
        entry82Index = Integer.reverse(1241513984);
        entry82Red = Integer.reverse(1325400064);
        entry82Green = -134217725 >>> 251 | -134217725 << ~251 + 1;
        entry82Blue = (1241513985 >>> 121 | 1241513985 << ~121 + 1) & ~0;
        entry83Index = Integer.reverse(-905969664);
        entry83Red = (134217728 >>> 244 | 134217728 << -244) & ~0;
        entry83Green = Integer.reverse(-1040187392);
        entry83Blue = 91226112 >>> 20 | 91226112 << -20;
        entry84Index = Integer.reverse(704643072);
        entry84Red = Integer.reverse(-1409286144);
        entry84Green = Integer.reverse(-1409286144);
        entry84Blue = 27136 >>> 169 | 27136 << -169;
        entry85Index = (22282240 >>> 242 | 22282240 << ~242 + 1) & ~0;
        entry85Red = (133120 >>> 11 | 133120 << -11) & ~0;
        entry85Green = Integer.reverse(-2113929216);
        entry85Blue = 8519680 >>> 241 | 8519680 << -241;
        entry86Index = (1476395009 >>> 154 | 1476395009 << -154) & ~0;
        entry86Red = (9728 >>> 39 | 9728 << -39) & ~0;
        entry86Green = Integer.reverse(838860800);
        entry86Blue = Integer.reverse(838860800);
        entry87Index = Integer.reverse(-369098752);
        entry87Red = Integer.reverse(335544320);
        entry87Green = Integer.reverse(335544320);
        entry87Blue = (5120 >>> 167 | 5120 << ~167 + 1) & ~0;
        entry88Index = (44 >>> 255 | 44 << ~255 + 1) & ~0;
        entry88Red = Integer.reverse(905969664);
        entry88Green = Integer.reverse(905969664);
        entry88Blue = 221184 >>> 11 | 221184 << -11;
        entry89Index = Integer.reverse(-1711276032);
        entry89Red = Integer.reverse(553648128);
        entry89Green = (2162688 >>> 174 | 2162688 << ~174 + 1) & ~0;
        entry89Blue = Integer.reverse(553648128);
        entry90Index = Integer.reverse(1509949440);
        entry90Red = Integer.reverse(-1728053248);
        entry90Green = Integer.reverse(-1728053248);
        entry90Blue = (-1879048183 >>> 124 | -1879048183 << ~124 + 1) & ~0;
        entry91Index = 2981888 >>> 175 | 2981888 << -175;
        entry91Red = (268435461 >>> 92 | 268435461 << ~92 + 1) & ~0;
        entry91Green = Integer.reverse(-1979711488);
        entry91Blue = -1577058304 >>> 185 | -1577058304 << ~185 + 1;
        entry92Index = 385875968 >>> 246 | 385875968 << ~246 + 1;
        entry92Red = Integer.reverse(-1409286144);
        entry92Green = (-1308622848 >>> 217 | -1308622848 << -217) & ~0;
        entry92Blue = (-2147483635 >>> 29 | -2147483635 << -29) & ~0;
        entry93Index = Integer.reverse(-1174405120);
        entry93Red = Integer.reverse(-2113929216);
        entry93Green = Integer.reverse(-1241513984);
        entry93Blue = (67584 >>> 201 | 67584 << -201) & ~0;
        entry94Index = (98566144 >>> 148 | 98566144 << ~148 + 1) & ~0;
        entry94Red = (159383552 >>> 117 | 159383552 << ~117 + 1) & ~0;
        entry94Green = -134217725 >>> 123 | -134217725 << ~123 + 1;
        entry94Blue = Integer.reverse(-1728053248);
        entry95Index = Integer.reverse(-100663296);
        entry95Red = 40960 >>> 10 | 40960 << -10;
        entry95Green = Integer.reverse(-1040187392);
        entry95Blue = Integer.reverse(-1979711488);
        entry96Index = (98304 >>> 202 | 98304 << -202) & ~0;
        entry96Red = 182272 >>> 235 | 182272 << ~235 + 1;
        entry96Green = (176 >>> 226 | 176 << -226) & ~0;
        entry96Blue = 1000 >>> 227 | 1000 << ~227 + 1;
        entry97Index = (776 >>> 131 | 776 << -131) & ~0;
        entry97Red = Integer.reverse(-1241513984);
        entry97Green = (3538944 >>> 80 | 3538944 << ~80 + 1) & ~0;
        entry97Blue = Integer.reverse(-1728053248);
        entry98Index = (268435459 >>> 123 | 268435459 << ~123 + 1) & ~0;
        entry98Red = 2032 >>> 100 | 2032 << -100;
        entry98Green = (528482304 >>> 151 | 528482304 << ~151 + 1) & ~0;
        entry98Blue = Integer.reverse(1291845632);
        entry99Index = (99 >>> 96 | 99 << -96) & ~0;
        entry99Red = Integer.reverse(-1040187392);
        entry99Green = 1081344 >>> 15 | 1081344 << -15;
        entry99Blue = (3080192 >>> 207 | 3080192 << -207) & ~0;
        entry100Index = (104857600 >>> 52 | 104857600 << -52) & ~0;
        entry100Red = Integer.reverse(603979776);
        entry100Green = (1778384896 >>> 185 | 1778384896 << -185) & ~0;
        entry100Blue = Integer.reverse(-1107296256);
        entry101Index = 25856 >>> 72 | 25856 << -72;
        entry101Red = Integer.reverse(872415232);
        entry101Green = 1064960 >>> 174 | 1064960 << -174;
        entry101Blue = Integer.reverse(-1728053248);
        entry102Index = (6684672 >>> 208 | 6684672 << ~208 + 1) & ~0;
        entry102Red = (-872415232 >>> 58 | -872415232 << ~58 + 1) & ~0;
        entry102Green = Integer.reverse(838860800);
        entry102Blue = Integer.reverse(1291845632);
        entry103Index = Integer.reverse(-436207616);
        entry103Red = (864 >>> 197 | 864 << -197) & ~0;
        entry103Green = 10240 >>> 40 | 10240 << -40;
        entry103Blue = Integer.reverse(2046820352);
        entry104Index = -1610612735 >>> 90 | -1610612735 << ~90 + 1;
        entry104Red = 73728 >>> 74 | 73728 << ~74 + 1;
        entry104Green = 6946816 >>> 145 | 6946816 << -145;
        entry104Blue = 73728 >>> 203 | 73728 << ~203 + 1;
        entry105Index = Integer.reverse(-1778384896);
        entry105Red = Integer.reverse(436207616);
        entry105Green = Integer.reverse(-2113929216);
        entry105Blue = (360448 >>> 173 | 360448 << -173) & ~0;
        entry106Index = (3473408 >>> 47 | 3473408 << -47) & ~0;
        entry106Red = Integer.reverse(1711276032);
        entry106Green = Integer.reverse(838860800);
        entry106Blue = Integer.reverse(-872415232);
        entry107Index = Integer.reverse(-704643072);
        entry107Red = (864 >>> 228 | 864 << -228) & ~0;
        entry107Green = Integer.reverse(335544320);
        entry107Blue = (1728 >>> 198 | 1728 << ~198 + 1) & ~0;
        entry108Index = Integer.reverse(905969664);
        entry108Red = Integer.reverse(301989888);
        entry108Green = (22784 >>> 104 | 22784 << ~104 + 1) & ~0;
        entry108Blue = 37748736 >>> 212 | 37748736 << ~212 + 1;
        entry109Index = (892928 >>> 237 | 892928 << ~237 + 1) & ~0;
        entry109Red = Integer.reverse(436207616);
        entry109Green = 28573696 >>> 146 | 28573696 << -146;
        entry109Blue = (352 >>> 131 | 352 << -131) & ~0;
        entry110Index = 225280 >>> 203 | 225280 << ~203 + 1;
        entry110Red = Integer.reverse(1711276032);
        entry110Green = Integer.reverse(-33554432);
        entry110Blue = Integer.reverse(-872415232);
        entry111Index = Integer.reverse(-167772160);
        entry111Red = Integer.reverse(1811939328);
        entry111Green = 1610612744 >>> 61 | 1610612744 << -61;
        entry111Blue = (27 >>> 128 | 27 << ~128 + 1) & ~0;
        entry112Index = Integer.reverse(234881024);
        entry112Red = (221184 >>> 171 | 221184 << -171) & ~0;
        entry112Green = (536870913 >>> 187 | 536870913 << -187) & ~0;
        entry112Blue = Integer.reverse(603979776);
        entry113Index = -503316480 >>> 57 | -503316480 << -57;
        entry113Red = 4325376 >>> 207 | 4325376 << ~207 + 1;
        entry113Green = (11 >>> 126 | 11 << -126) & ~0;
        entry113Blue = Integer.reverse(872415232);
        entry114Index = Integer.reverse(1308622848);
        entry114Red = Integer.reverse(-1728053248);
        entry114Green = Integer.reverse(-872415232);
        entry114Blue = -872415232 >>> 154 | -872415232 << ~154 + 1;
        entry115Index = Integer.reverse(-838860800);
        entry115Red = Integer.reverse(-1979711488);
        entry115Green = Integer.reverse(-671088640);
        entry115Blue = (13824 >>> 137 | 13824 << -137) & ~0;
        entry116Index = Integer.reverse(771751936);
        entry116Red = 69632 >>> 12 | 69632 << -12;
        entry116Green = Integer.reverse(-2013265920);
        entry116Blue = Integer.reverse(-2013265920);
        entry117Index = 7488 >>> 134 | 7488 << -134;
        entry117Red = (88080384 >>> 214 | 88080384 << ~214 + 1) & ~0;
        entry117Green = (704643072 >>> 185 | 704643072 << -185) & ~0;
        entry117Blue = 704643072 >>> 153 | 704643072 << ~153 + 1;
        entry118Index = (3776 >>> 133 | 3776 << ~133 + 1) & ~0;
        entry118Red = Integer.reverse(-1744830464);
        entry118Green = (3200 >>> 71 | 3200 << -71) & ~0;
        entry118Blue = (25600 >>> 10 | 25600 << ~10 + 1) & ~0;
        entry119Index = -1207959549 >>> 123 | -1207959549 << -123;
        entry119Red = 52 >>> 98 | 52 << -98;
        entry119Green = 109051904 >>> 119 | 109051904 << -119;
        entry119Blue = -805306368 >>> 124 | -805306368 << -124;
        entry120Index = (960 >>> 35 | 960 << -35) & ~0;
        entry120Red = Integer.reverse(218103808);
        entry120Green = Integer.reverse(352321536);
        entry120Blue = Integer.reverse(1811939328);
        entry121Index = 536870927 >>> 189 | 536870927 << ~189 + 1;
        entry121Red = (1720 >>> 67 | 1720 << ~67 + 1) & ~0;
        entry121Green = Integer.reverse(-1291845632);
        entry121Blue = 8448 >>> 135 | 8448 << -135;
        entry122Index = Integer.reverse(1577058304);
        entry122Red = 65536000 >>> 50 | 65536000 << ~50 + 1;
        entry122Green = Integer.reverse(1996488704);
        entry122Blue = Integer.reverse(-1308622848);
        entry123Index = Integer.reverse(-570425344);
        entry123Red = Integer.reverse(553648128);
        entry123Green = 516096 >>> 204 | 516096 << -204;
        entry123Blue = Integer.reverse(335544320);
        entry124Index = Integer.reverse(1040187392);
        entry124Red = 131072 >>> 11 | 131072 << -11;
        entry124Green = Integer.reverse(1493172224);
        entry124Blue = 19200 >>> 167 | 19200 << ~167 + 1;
        entry125Index = Integer.reverse(-1107296256);
        entry125Red = (1325400064 >>> 56 | 1325400064 << ~56 + 1) & ~0;
        entry125Green = (12032 >>> 38 | 12032 << -38) & ~0;
        entry125Blue = (191889408 >>> 116 | 191889408 << ~116 + 1) & ~0;
        entry126Index = 516096 >>> 140 | 516096 << ~140 + 1;
        entry126Red = Integer.reverse(973078528);
        entry126Green = (-1073741770 >>> 62 | -1073741770 << ~62 + 1) & ~0;
        entry126Blue = (27264 >>> 199 | 27264 << -199) & ~0;
        entry127Index = (266338304 >>> 245 | 266338304 << -245) & ~0;
        entry127Red = Integer.reverse(201326592);
        entry127Green = Integer.reverse(-838860800);
        entry127Blue = Integer.reverse(234881024);
        entry128Index = Integer.reverse(16777216);
        entry128Red = Integer.reverse(738197504);
        entry128Green = 94371840 >>> 148 | 94371840 << ~148 + 1;
        entry128Blue = 11520 >>> 166 | 11520 << ~166 + 1;
        entry129Index = 2064 >>> 4 | 2064 << -4;
        entry129Red = 66060288 >>> 116 | 66060288 << ~116 + 1;
        entry129Green = Integer.reverse(1979711488);
        entry129Blue = 461373440 >>> 149 | 461373440 << ~149 + 1;
        entry130Index = (2080 >>> 68 | 2080 << ~68 + 1) & ~0;
        entry130Red = 4736 >>> 38 | 4736 << -38;
        entry130Green = Integer.reverse(16777216);
        entry130Blue = Integer.reverse(-16777216);
        entry131Index = Integer.reverse(-1056964608);
        entry131Red = Integer.reverse(-469762048);
        entry131Green = Integer.reverse(-1040187392);
        entry131Blue = 35389440 >>> 210 | 35389440 << ~210 + 1;
        entry132Index = Integer.reverse(553648128);
        entry132Red = (0 >>> 68 | 0 << ~68 + 1) & ~0;
        entry132Green = 20054016 >>> 177 | 20054016 << ~177 + 1;
        // With a shift distance of 0 on both sides, the two halves are the same value, so the OR
        // leaves that value unchanged.
        entry132Blue = (40 >>> 0 | 40 << -0) & ~0;
        entry133Index = Integer.reverse(-1593835520);
        entry133Red = 0 >>> 155 | 0 << ~155 + 1;
        entry133Green = -1073741778 >>> 254 | -1073741778 << ~254 + 1;
        entry133Blue = Integer.reverse(1275068416);
        entry134Index = Integer.reverse(1627389952);
        entry134Red = Integer.reverse(0);
        entry134Green = Integer.reverse(-1694498816);
        entry134Blue = (29 >>> 31 | 29 << ~31 + 1) & ~0;
        entry135Index = (276480 >>> 75 | 276480 << -75) & ~0;
        entry135Red = 0 >>> 241 | 0 << -241;
        entry135Green = Integer.reverse(1308622848);
        entry135Blue = Integer.reverse(2013265920);
        entry136Index = 34816 >>> 104 | 34816 << -104;
        entry136Red = (182 >>> 33 | 182 << -33) & ~0;
        entry136Green = Integer.reverse(1006632960);
        entry136Blue = (1073741828 >>> 189 | 1073741828 << -189) & ~0;
        entry137Index = (4489216 >>> 175 | 4489216 << ~175 + 1) & ~0;
        entry137Red = 232783872 >>> 21 | 232783872 << ~21 + 1;
        entry137Green = 18944 >>> 40 | 18944 << -40;
        entry137Blue = Integer.reverse(1409286144);
        entry138Index = 276 >>> 193 | 276 << -193;
        entry138Red = -2130706432 >>> 120 | -2130706432 << ~120 + 1;
        entry138Green = (2818048 >>> 111 | 2818048 << -111) & ~0;
        entry138Blue = Integer.reverse(-1946157056);
        entry139Index = (-1962934272 >>> 152 | -1962934272 << ~152 + 1) & ~0;
        entry139Red = Integer.reverse(570425344);
        entry139Green = Integer.reverse(-1275068416);
        entry139Blue = (400 >>> 100 | 400 << -100) & ~0;
        entry140Index = 560 >>> 130 | 560 << ~130 + 1;
        entry140Red = 82837504 >>> 148 | 82837504 << ~148 + 1;
        entry140Green = 2 >>> 1 | 2 << -1;
        entry140Blue = Integer.reverse(0);
        entry141Index = Integer.reverse(-1325400064);
        entry141Red = 49152 >>> 73 | 49152 << ~73 + 1;
        entry141Green = Integer.reverse(Integer.MIN_VALUE);
        entry141Blue = Integer.reverse(0);
        entry142Index = 72704 >>> 9 | 72704 << -9;
        entry142Red = (-536870912 >>> 185 | -536870912 << ~185 + 1) & ~0;
        entry142Green = Integer.reverse(1073741824);
        entry142Blue = Integer.reverse(0);
        entry143Index = 146432 >>> 202 | 146432 << ~202 + 1;
        entry143Red = 7552 >>> 199 | 7552 << -199;
        entry143Green = 1024 >>> 234 | 1024 << -234;
        entry143Blue = Integer.reverse(0);
        // Lookup-side remap constants: the first slot of the indexByRgb fill, the limit below
        // which slots keep their number, and the base and shift used for slots above that limit.
        indexLoopStart = Integer.reverse(536870912);
        directIndexLimit = (65536 >>> 73 | 65536 << -73) & ~0;
        indexOffsetBase = (-9 >>> 252 | -9 << ~252 + 1) & ~0;
        indexOffsetShift = Integer.reverse(-33554432);
        // New array sized by runnableLoopStart. Any slot that no assignment below reaches stays
        // null. The indexByRgb loop calls getRGB on every slot from indexLoopStart on, so such a
        // gap there throws NullPointerException during class initialization, and randomColor or
        // nearestIndex would also stop on a null slot.
        Color[] packed = new Color[runnableLoopStart];
        // Each line builds one Color through createColor from red, green and blue, and stores it
        // at the group's slot. Color objects are immutable, so the palette can hand the same
        // instances to every caller.
        packed[imageKeyA] = createColor(imageKeyB, bufferSizeA, bufferSizeB);
        packed[sumSeedA] = createColor(sumSeedB, sumSeedC, bufferLoopStart);
        packed[messageKeyA] = createColor(keyMixA, messageKeyC, messageKeyD);
        packed[messageMaskA] = createColor(messageMaskB, keyMixB, messageOffsetA);
        packed[messageKeyF] = createColor(messageKeyG, messageOffsetB, messageKeyH);
        packed[messageOffsetC] = createColor(messageKeyI, readyFlagValue, encryptedCount);
        // Seventh entry: slot encryptedStringCount, with the entry6 channels.
        packed[encryptedStringCount] = createColor(entry6Red, entry6Green, entry6Blue);
        // From here the pattern is uniform: the entryN slot receives the color made from entryN
        // red, green and blue.
        packed[entry7Index] = createColor(entry7Red, entry7Green, entry7Blue);
        packed[entry8Index] = createColor(entry8Red, entry8Green, entry8Blue);
        packed[entry9Index] = createColor(entry9Red, entry9Green, entry9Blue);
        packed[entry10Index] = createColor(entry10Red, entry10Green, entry10Blue);
        packed[entry11Index] = createColor(entry11Red, entry11Green, entry11Blue);
        packed[entry12Index] = createColor(entry12Red, entry12Green, entry12Blue);
        packed[entry13Index] = createColor(entry13Red, entry13Green, entry13Blue);
        packed[entry14Index] = createColor(entry14Red, entry14Green, entry14Blue);
        packed[entry15Index] = createColor(entry15Red, entry15Green, entry15Blue);
        packed[entry16Index] = createColor(entry16Red, entry16Green, entry16Blue);
        packed[entry17Index] = createColor(entry17Red, entry17Green, entry17Blue);
        packed[entry18Index] = createColor(entry18Red, entry18Green, entry18Blue);
        packed[entry19Index] = createColor(entry19Red, entry19Green, entry19Blue);
        packed[entry20Index] = createColor(entry20Red, entry20Green, entry20Blue);
        packed[entry21Index] = createColor(entry21Red, entry21Green, entry21Blue);
        packed[entry22Index] = createColor(entry22Red, entry22Green, entry22Blue);
        packed[entry23Index] = createColor(entry23Red, entry23Green, entry23Blue);
        packed[entry24Index] = createColor(entry24Red, entry24Green, entry24Blue);
        packed[entry25Index] = createColor(entry25Red, entry25Green, entry25Blue);
        packed[entry26Index] = createColor(entry26Red, entry26Green, entry26Blue);
        packed[entry27Index] = createColor(entry27Red, entry27Green, entry27Blue);
        packed[entry28Index] = createColor(entry28Red, entry28Green, entry28Blue);
        packed[entry29Index] = createColor(entry29Red, entry29Green, entry29Blue);
        packed[entry30Index] = createColor(entry30Red, entry30Green, entry30Blue);
        packed[entry31Index] = createColor(entry31Red, entry31Green, entry31Blue);
        packed[entry32Index] = createColor(entry32Red, entry32Green, entry32Blue);
        packed[entry33Index] = createColor(entry33Red, entry33Green, entry33Blue);
        packed[entry34Index] = createColor(entry34Red, entry34Green, entry34Blue);
        packed[entry35Index] = createColor(entry35Red, entry35Green, entry35Blue);
        packed[entry36Index] = createColor(entry36Red, entry36Green, entry36Blue);
        packed[entry37Index] = createColor(entry37Red, entry37Green, entry37Blue);
        packed[entry38Index] = createColor(entry38Red, entry38Green, entry38Blue);
        packed[entry39Index] = createColor(entry39Red, entry39Green, entry39Blue);
        packed[entry40Index] = createColor(entry40Red, entry40Green, entry40Blue);
        packed[entry41Index] = createColor(entry41Red, entry41Green, entry41Blue);
        packed[entry42Index] = createColor(entry42Red, entry42Green, entry42Blue);
        packed[entry43Index] = createColor(entry43Red, entry43Green, entry43Blue);
        packed[entry44Index] = createColor(entry44Red, entry44Green, entry44Blue);
        packed[entry45Index] = createColor(entry45Red, entry45Green, entry45Blue);
        packed[entry46Index] = createColor(entry46Red, entry46Green, entry46Blue);
        packed[entry47Index] = createColor(entry47Red, entry47Green, entry47Blue);
        packed[entry48Index] = createColor(entry48Red, entry48Green, entry48Blue);
        packed[entry49Index] = createColor(entry49Red, entry49Green, entry49Blue);
        packed[entry50Index] = createColor(entry50Red, entry50Green, entry50Blue);
        packed[entry51Index] = createColor(entry51Red, entry51Green, entry51Blue);
        packed[entry52Index] = createColor(entry52Red, entry52Green, entry52Blue);
        packed[entry53Index] = createColor(entry53Red, entry53Green, entry53Blue);
        packed[entry54Index] = createColor(entry54Red, entry54Green, entry54Blue);
        packed[entry55Index] = createColor(entry55Red, entry55Green, entry55Blue);
        packed[entry56Index] = createColor(entry56Red, entry56Green, entry56Blue);
        packed[entry57Index] = createColor(entry57Red, entry57Green, entry57Blue);
        packed[entry58Index] = createColor(entry58Red, entry58Green, entry58Blue);
        packed[entry59Index] = createColor(entry59Red, entry59Green, entry59Blue);
        packed[entry60Index] = createColor(entry60Red, entry60Green, entry60Blue);
        packed[entry61Index] = createColor(entry61Red, entry61Green, entry61Blue);
        packed[entry62Index] = createColor(entry62Red, entry62Green, entry62Blue);
        packed[entry63Index] = createColor(entry63Red, entry63Green, entry63Blue);
        packed[entry64Index] = createColor(entry64Red, entry64Green, entry64Blue);
        packed[entry65Index] = createColor(entry65Red, entry65Green, entry65Blue);
        packed[entry66Index] = createColor(entry66Red, entry66Green, entry66Blue);
        packed[entry67Index] = createColor(entry67Red, entry67Green, entry67Blue);
        packed[entry68Index] = createColor(entry68Red, entry68Green, entry68Blue);
        packed[entry69Index] = createColor(entry69Red, entry69Green, entry69Blue);
        packed[entry70Index] = createColor(entry70Red, entry70Green, entry70Blue);
        packed[entry71Index] = createColor(entry71Red, entry71Green, entry71Blue);
        packed[entry72Index] = createColor(entry72Red, entry72Green, entry72Blue);
        packed[entry73Index] = createColor(entry73Red, entry73Green, entry73Blue);
        packed[entry74Index] = createColor(entry74Red, entry74Green, entry74Blue);
        packed[entry75Index] = createColor(entry75Red, entry75Green, entry75Blue);
        packed[entry76Index] = createColor(entry76Red, entry76Green, entry76Blue);
        packed[entry77Index] = createColor(entry77Red, entry77Green, entry77Blue);
        packed[entry78Index] = createColor(entry78Red, entry78Green, entry78Blue);
        packed[entry79Index] = createColor(entry79Red, entry79Green, entry79Blue);
        packed[entry80Index] = createColor(entry80Red, entry80Green, entry80Blue);
        packed[entry81Index] = createColor(entry81Red, entry81Green, entry81Blue);
        packed[entry82Index] = createColor(entry82Red, entry82Green, entry82Blue);
        packed[entry83Index] = createColor(entry83Red, entry83Green, entry83Blue);
        packed[entry84Index] = createColor(entry84Red, entry84Green, entry84Blue);
        packed[entry85Index] = createColor(entry85Red, entry85Green, entry85Blue);
        packed[entry86Index] = createColor(entry86Red, entry86Green, entry86Blue);
        packed[entry87Index] = createColor(entry87Red, entry87Green, entry87Blue);
        packed[entry88Index] = createColor(entry88Red, entry88Green, entry88Blue);
        packed[entry89Index] = createColor(entry89Red, entry89Green, entry89Blue);
        packed[entry90Index] = createColor(entry90Red, entry90Green, entry90Blue);
        packed[entry91Index] = createColor(entry91Red, entry91Green, entry91Blue);
        packed[entry92Index] = createColor(entry92Red, entry92Green, entry92Blue);
        packed[entry93Index] = createColor(entry93Red, entry93Green, entry93Blue);
        packed[entry94Index] = createColor(entry94Red, entry94Green, entry94Blue);
        packed[entry95Index] = createColor(entry95Red, entry95Green, entry95Blue);
        packed[entry96Index] = createColor(entry96Red, entry96Green, entry96Blue);
        packed[entry97Index] = createColor(entry97Red, entry97Green, entry97Blue);
        packed[entry98Index] = createColor(entry98Red, entry98Green, entry98Blue);
        packed[entry99Index] = createColor(entry99Red, entry99Green, entry99Blue);
        packed[entry100Index] = createColor(entry100Red, entry100Green, entry100Blue);
        packed[entry101Index] = createColor(entry101Red, entry101Green, entry101Blue);
        packed[entry102Index] = createColor(entry102Red, entry102Green, entry102Blue);
        packed[entry103Index] = createColor(entry103Red, entry103Green, entry103Blue);
        packed[entry104Index] = createColor(entry104Red, entry104Green, entry104Blue);
        packed[entry105Index] = createColor(entry105Red, entry105Green, entry105Blue);
        packed[entry106Index] = createColor(entry106Red, entry106Green, entry106Blue);
        packed[entry107Index] = createColor(entry107Red, entry107Green, entry107Blue);
        packed[entry108Index] = createColor(entry108Red, entry108Green, entry108Blue);
        packed[entry109Index] = createColor(entry109Red, entry109Green, entry109Blue);
        packed[entry110Index] = createColor(entry110Red, entry110Green, entry110Blue);
        packed[entry111Index] = createColor(entry111Red, entry111Green, entry111Blue);
        packed[entry112Index] = createColor(entry112Red, entry112Green, entry112Blue);
        packed[entry113Index] = createColor(entry113Red, entry113Green, entry113Blue);
        packed[entry114Index] = createColor(entry114Red, entry114Green, entry114Blue);
        packed[entry115Index] = createColor(entry115Red, entry115Green, entry115Blue);
        packed[entry116Index] = createColor(entry116Red, entry116Green, entry116Blue);
        packed[entry117Index] = createColor(entry117Red, entry117Green, entry117Blue);
        packed[entry118Index] = createColor(entry118Red, entry118Green, entry118Blue);
        packed[entry119Index] = createColor(entry119Red, entry119Green, entry119Blue);
        packed[entry120Index] = createColor(entry120Red, entry120Green, entry120Blue);
        packed[entry121Index] = createColor(entry121Red, entry121Green, entry121Blue);
        packed[entry122Index] = createColor(entry122Red, entry122Green, entry122Blue);
        packed[entry123Index] = createColor(entry123Red, entry123Green, entry123Blue);
        packed[entry124Index] = createColor(entry124Red, entry124Green, entry124Blue);
        packed[entry125Index] = createColor(entry125Red, entry125Green, entry125Blue);
        packed[entry126Index] = createColor(entry126Red, entry126Green, entry126Blue);
        packed[entry127Index] = createColor(entry127Red, entry127Green, entry127Blue);
        packed[entry128Index] = createColor(entry128Red, entry128Green, entry128Blue);
        packed[entry129Index] = createColor(entry129Red, entry129Green, entry129Blue);
        packed[entry130Index] = createColor(entry130Red, entry130Green, entry130Blue);
        packed[entry131Index] = createColor(entry131Red, entry131Green, entry131Blue);
        packed[entry132Index] = createColor(entry132Red, entry132Green, entry132Blue);
        packed[entry133Index] = createColor(entry133Red, entry133Green, entry133Blue);
        packed[entry134Index] = createColor(entry134Red, entry134Green, entry134Blue);
        packed[entry135Index] = createColor(entry135Red, entry135Green, entry135Blue);
        packed[entry136Index] = createColor(entry136Red, entry136Green, entry136Blue);
        packed[entry137Index] = createColor(entry137Red, entry137Green, entry137Blue);
        packed[entry138Index] = createColor(entry138Red, entry138Green, entry138Blue);
        packed[entry139Index] = createColor(entry139Red, entry139Green, entry139Blue);
        packed[entry140Index] = createColor(entry140Red, entry140Green, entry140Blue);
        packed[entry141Index] = createColor(entry141Red, entry141Green, entry141Blue);
        packed[entry142Index] = createColor(entry142Red, entry142Green, entry142Blue);
        // Last slot filled. Every slot that the lookup fill, the search or the random draw can
        // reach must be non-null by this point.
        packed[entry143Index] = createColor(entry143Red, entry143Green, entry143Blue);
        // PALETTE is assigned only after the array is full, and it is read only after class
        // initialization completes, so readers see every filled slot.
        PALETTE = packed;
        // The lambda runs on each thread's first get, after class initialization, so every
        // thread's buffer has the same fixed length of codeExpOffsetB.
        pixelBuffer = ThreadLocal.withInitial(() -> new int[codeExpOffsetB]);
        // Filled straight away from PALETTE. HashMap is not synchronized, but its only writes
        // happen here during class initialization, which the JVM completes before other threads
        // can use the class.
        indexByRgb = new HashMap<>();
        // Exact-match lookup from RGB value to the palette byte of each entry
        for (int i = indexLoopStart; i < PALETTE.length; i++) {
            // A null slot here would throw at getRGB on the next line but one.
            Color color = PALETTE[i];
            // Same remap shape as the end of nearestIndex, but with its own constants. The result
            // is cast to byte, so a mapped value above 127 wraps: 200 becomes -56. mapImage later
            // stores that value sign-extended as -56 in its int array, so a reader that wants 200
            // back needs value & 0xFF.
            int mappedIndex = i < directIndexLimit ? i : indexOffsetBase + (i - indexOffsetShift);
            // The key is the entry's packed ARGB. If two entries share one RGB value, the later
            // slot's byte replaces the earlier one, so the exact-match path can only return the
            // higher slot for that color.
            indexByRgb.put(color.getRGB(), (byte) mappedIndex);
        }
    }

    /**
     * Picks a random palette color, retrying while it is one of the excluded colors.
     */
    public static Color randomColor(Random random) {
        // The draw covers every slot of PALETTE with equal chance, including slots below
        // indexLoopStart and resetIndex. Random.nextInt(n) throws unless n is greater than zero,
        // so the palette must not be empty.
        Color candidate = PALETTE[random.nextInt(PALETTE.length)];
        // The channels are read once here and then compared against all six rejected triples.
        int red = candidate.getRed();
        int green = candidate.getGreen();
        int blue = candidate.getBlue();
        // && binds tighter than ||, so each line of the condition is one complete triple. The
        // color is rejected as soon as any single triple matches in all three channels.
        if (red == captchas && green == excludedGreen && blue == cipherSeed ||
                red == firstFontNameKey && green == errorMessageIndex && blue == firstFontSize ||
                red == commandMapKey && green == commandMapKeyLow && blue == inputOffset ||
                red == decryptedCacheSize && green == encryptedTableSize2 && blue == aliasSeparatorIndex ||
                red == aliasSeparatorKeyA && green == aliasSeparatorKeyB && blue == aliasPrefixIndex ||
                red == aliasPrefixKeyA && green == aliasPrefixKeyB && blue == codeSeedBits) {
            // Each rejection recurses with a fresh draw and adds a stack frame. The recursion ends
            // only when a draw matches none of the triples, so at least one palette color must lie
            // outside all six, or the calls continue until StackOverflowError. If half the slots
            // were rejected, the expected number of draws would be two.
            return randomColor(random);
        }
        // Returns the shared Color object from PALETTE, not a copy.
        return candidate;
    }

    /**
     * Maps one packed ARGB pixel to a palette byte. An exact key in indexByRgb wins, and otherwise
     * the nearest search decides.
     */
    private static byte mapIntColorToPaletteIndex(int rgb) {
        // The map holds only the palette colors themselves and never stores search results, so
        // every pixel that is not an exact palette color runs the full search again. A pixel with
        // a palette RGB but alpha 254 misses the map, since the keys carry alpha 255. If its alpha
        // passes the threshold, the search still finds that entry at distance zero, because
        // colorDistance ignores alpha.
        Byte cached = indexByRgb.get(rgb);
        if (cached != null) {
            // Returns the byte made by the static block's remap, not the one made by the remap in
            // nearestIndex.
            return cached;
        }
        // new Color(rgb, hasalpha) unpacks the int into channels. With alphaFlag zero the alpha
        // becomes 255, so a transparent pixel is matched by its color like any other pixel.
        return nearestIndex(new Color(rgb, alphaFlag != 0));
    }

    // Weighted RGB distance where the red and blue weights depend on the mean red value
    private static double colorDistance(Color left, Color right) {
        // Sum of both red channels divided by loopStart. The sum is an int from 0 to 510 and
        // becomes a double through the division, because the divisor is a double.
        double redMean = (left.getRed() + right.getRed()) / loopStart;
        double dR = left.getRed() - right.getRed();
        double dG = left.getGreen() - right.getGreen();
        // Unlike the other two differences, blue stays an int. The return expression is evaluated
        // left to right starting from a double weight, so dB * dB is never computed in int
        // arithmetic and cannot overflow.
        int dB = left.getBlue() - right.getBlue();
        // No square root is taken, because nearestIndex only compares these values with each
        // other. Identical colors give zero in every term. Alpha is not part of the distance, so
        // two colors that differ only in alpha are at distance zero.
        return (asyncFlag + redMean / ctorParamCount) * dR * dR + commandNameIndex * dG * dG + (imageWidth + (ctorArgCount - redMean) / imageType) * dB * dB;
    }

    /**
     * Finds the palette slot with the smallest colorDistance to input and turns that slot into a
     * byte. Input below the alpha threshold is answered before any search.
     */
    private static byte nearestIndex(Color input) {
        // Real alpha reaches this test only when alphaFlag is nonzero. Otherwise the Color was
        // built with alpha 255.
        if (input.getAlpha() < alphaThreshold) {
            return (byte) transparentIndex;
        }
        // If the loop below never runs, because resetIndex is not below the palette length, this
        // starting slot is remapped and returned.
        int best = encryptedTableSize;
        double bestDistance = wrapIndex;
        // Linear search over every slot from resetIndex on, so each call costs one colorDistance
        // per slot. mapImage makes such a call for every pixel that has no exact match.
        for (int i = resetIndex; i < PALETTE.length; i++) {
            double distance = colorDistance(input, PALETTE[i]);
            // The sentinel equality lets the first slot examined replace the starting value. After
            // that, strict less-than keeps the earlier slot on a tie, unless a computed distance
            // happens to equal the sentinel.
            if (distance < bestDistance || bestDistance == unsetDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        // Slots below codeBaseB are returned as their own number, and other slots become
        // codeExpOffsetA + (best - codeBaseC). The cast keeps only the low eight bits, so 300
        // would come back as 44 and 200 as -56.
        return (byte) (best < codeBaseB ? best : codeExpOffsetA + (best - codeBaseC));
    }

    /**
     * Converts the image's pixels into palette indices, reusing a per-thread buffer.
     */
    public static int[] mapImage(BufferedImage image) {
        // Same array on every call from this thread. Its length is fixed at codeExpOffsetB,
        // whatever the image size.
        int[] pixels = pixelBuffer.get();
        // getRGB converts each pixel to default sRGB ARGB and writes pixel (x, y) at clearWidth +
        // (y - clearY) * width + (x - clearX). Because the scan size equals the width, rows are
        // packed with no gap, and a 4 by 3 image fills 12 entries.
        image.getRGB(clearX, clearY, image.getWidth(), image.getHeight(), pixels, clearWidth, image.getWidth());
        // Runs over the whole buffer, not just the entries that getRGB wrote. If the image is
        // smaller than the buffer, the tail still holds the previous call's results, and those
        // values are mapped again as if they were pixels.
        for (int i = clearHeight; i < pixels.length; i++) {
            // Overwrites each ARGB value in place with its palette byte, sign-extended to int, so
            // the returned array holds indices rather than colors.
            pixels[i] = mapIntColorToPaletteIndex(pixels[i]);
        }
        // The caller receives the shared per-thread buffer itself.
        return pixels;
    }

    /**
     * The arguments go to Color(int, int, int) in order as red, green and blue, each of which must
     * be from 0 to 255, and alpha is set to 255. This is why every indexByRgb key carries a full
     * alpha byte.
     */
    private static Color createColor(int low, int high, int key) {
        return new Color(low, high, key);
    }
}
