/*
 * Builds a fixed-size pool of captcha frames and hands them out on request. Each frame holds a
 * random number drawn in a randomly chosen font, converted into a pixel-map packet, and
 * pre-encoded for every protocol version that supports the current one. Buffer sizes are added to
 * a shared byte counter as frames are built. The constructor first test-renders every font on the
 * calling thread, then submits one task per slot to a thread pool sized to the processor count;
 * the last task to finish logs a summary, sets the ready flag and shuts the pool down. Text such
 * as font names and log fragments comes from lazily linked call sites that decrypt Base64 table
 * entries with a DES key and cache the results.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.generator.exception.CaptchaGenerationException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The frame array, the two counters and the ready flag are shared between the pool tasks started
 * by the constructor and the callers of nextCaptcha and isReady.
 */
public class CaptchaGenerator {

    // Pre-built captcha frames.
    private final PacketFrame[] captchas;
    // Atomic counters to coordinate asynchronous creation and consumption.
    private final AtomicInteger pendingCount, nextIndex = new AtomicInteger();
    // Signals when the captcha pool is ready to be used.
    private final AtomicBoolean ready = new AtomicBoolean();

    /**
     * Each constant below is computed once at class load from bit reversal or shift expressions
     * and supplies one literal to the code that follows: array sizes and indices, font styles and
     * sizes, image geometry, loop starts and decode arguments.
     */
    private static int fontCount = Integer.reverse(-1073741824);
    /**
     * Java masks int shift distances to their low five bits and long distances to their low six,
     * so for an int, x >>> 33 shifts by 1 and x << -1 shifts by 31.
     */
    private static int fontIndexZero = (0 >>> 48 | 0 << -48) & ~0;
    private static int fontNameIndex = (0 >>> 220 | 0 << -220) & ~0;
    private static long fontNameKeyA = Long.reverse(-5567682135585227282L);
    private static long fontNameMaskA = Long.reverse(-720575940379279360L);
    private static int fontStyle = (0 >>> 45 | 0 << -45) & ~0;
    private static int fontSize = 6553600 >>> 241 | 6553600 << ~241 + 1;
    private static int fontIndexOne = Integer.reverse(Integer.MIN_VALUE);
    private static int fontNameIndexB = (134217728 >>> 91 | 134217728 << ~91 + 1) & ~0;
    private static int fontNameMask = Integer.reverse(-1);
    private static long fontNameKey = Long.reverse(4952726593952251374L);
    private static int fontStyleB = (0 >>> 135 | 0 << -135) & ~0;
    private static int fontSizeB = Integer.reverse(1275068416);
    private static int fontIndexTwo = Integer.reverse(1073741824);
    private static int fontNameIndexC = Integer.reverse(1073741824);
    private static long fontNameKeyB = Long.reverse(-5567682135585227282L);
    private static long fontNameKeyC = Long.reverse(-720575940379279360L);
    private static int fontStyleC = Integer.reverse(Integer.MIN_VALUE);
    private static int fontSizeC = (1600 >>> 229 | 1600 << ~229 + 1) & ~0;
    private static int digitCount = Integer.reverse(-1610612736);
    private static int fontLoopStart = (0 >>> 106 | 0 << -106) & ~0;
    private static int noAsyncFlag = 0 >>> 0 | 0 << ~0 + 1;
    private static int fontIndexThree = Integer.reverse(16777216);
    private static int fontIndexFour = 33554432 >>> 114 | 33554432 << ~114 + 1;
    private static int imageWidth = (512 >>> 130 | 512 << ~130 + 1) & ~0;
    private static int imageHeight = Integer.reverse(16777216);
    private static int imageType = 20971520 >>> 22 | 20971520 << ~22 + 1;
    private static int clearX = Integer.reverse(0);
    private static int clearY = Integer.reverse(0);
    private static int clearWidth = Integer.reverse(16777216);
    private static int clearHeight = Integer.reverse(16777216);
    private static int drawX = Integer.reverse(-1610612736);
    private static int drawY = Integer.reverse(-1610612736);
    private static int readyFlagB = 4194304 >>> 86 | 4194304 << ~86 + 1;
    private static int readyFlagA = Integer.reverse(0);
    private static int startIndex = Integer.reverse(0);
    private static int fallbackIndex = Integer.reverse(0);
    /**
     * The three base constants come from the same expression, so digitBase, digitBaseB and
     * digitBaseC always hold equal values.
     */
    private static double digitBase = Double.longBitsToDouble(Long.reverse(9218L));
    private static double digitBaseB = Double.longBitsToDouble(Long.reverse(9218L));
    private static int digitOffsetB = 1 >>> 160 | 1 << -160;
    private static double digitBaseC = Double.longBitsToDouble(Long.reverse(9218L));
    private static int digitOffsetC = (262144 >>> 114 | 262144 << ~114 + 1) & ~0;
    private static int captchaLoopStart = Integer.reverse(0);
    private static int seedA = Integer.reverse(0);
    private static int seedB = (0 >>> 15 | 0 << -15) & ~0;
    private static int sizeA = 0 >>> 19 | 0 << -19;
    private static int sizeB = 0 >>> 13 | 0 << ~13 + 1;
    private static long lengthSeed = Long.reverse(1152921504606846976L);
    private static int lengthOffset = (32 >>> 226 | 32 << -226) & ~0;
    private static int lengthMask = (16777216 >>> 86 | 16777216 << ~86 + 1) & ~0;
    private static int versionLoopStart = Integer.reverse(0);
    private static int cipherIndexA = Integer.reverse(-1073741824);
    private static long lockA = Long.reverse(-5567682135585227282L);
    private static long lockB = Long.reverse(-720575940379279360L);
    private static int cipherSeedA = Integer.reverse(536870912);
    private static int cipherSeedB = Integer.reverse(-1);
    private static long cipherKeyC = Long.reverse(4952726593952251374L);
    private static int cipherMask = (671088640 >>> 59 | 671088640 << -59) & ~0;
    private static long cipherKeyD = Long.reverse(-5567682135585227282L);
    private static long cipherKeyE = Long.reverse(-720575940379279360L);
    private static int cipherOffset = 98304 >>> 174 | 98304 << -174;
    private static long cipherKeyF = Long.reverse(-5567682135585227282L);
    private static long cipherKeyG = Long.reverse(-720575940379279360L);
    private static int cipherMaskB = (458752 >>> 144 | 458752 << ~144 + 1) & ~0;
    private static int cipherMaskC = Integer.reverse(-1);
    private static long cipherKeyH = Long.reverse(4952726593952251374L);
    private static int cipherOffsetB = 8388608 >>> 116 | 8388608 << -116;
    private static int cipherMaskD = -1 >>> 221 | -1 << ~221 + 1;
    private static long cipherKeyI = Long.reverse(4952726593952251374L);
    private static int logArgCount = (0 >>> 241 | 0 << -241) & ~0;
    private static int readyValue = Integer.reverse(Integer.MIN_VALUE);
    private static int stringCount = (18432 >>> 43 | 18432 << -43) & ~0;
    private static int encodedCount = Integer.reverse(-1879048192);
    /**
     * Holds a cache parallel to encodedStrings: a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings = new String[stringCount];
    private static String[] encodedStrings = new String[encodedCount];
    /**
     * Set inside initEncodedStrings and mixed with a fixed mask there to form the key.
     */
    private static long cipherKeyBase;

    static {
        // Static fields are initialized in textual order, so both string arrays already exist when
        // this call fills encodedStrings.
        initEncodedStrings();
    }

    /**
     * Chooses between two static flag bits. The first is used only while the ready flag is unset
     * and the pending count is still at least the pool size, meaning no task has finished yet;
     * every other state uses the second.
     */
    public boolean isReady() {
        return !ready.get() && captchas.length <= pendingCount.get() ? (readyFlagA & 1) != 0 : (readyFlagB & 1) != 0;
    }

    private int randomNumber(Random random, int digits) {
        // Returns nextInt(bound) plus base^(digits - digitOffsetC), with bound = base^digits - 1 -
        // base^(digits - digitOffsetB) - 1 truncated to int. For example, with a base of 2, four
        // digits and both offsets 1, bound is 16-1-8-1 = 6 and the result falls in 8..13. A bound
        // of zero or less makes nextInt throw IllegalArgumentException.
        return (int) (random.nextInt((int) (Math.pow(digitBase, digits) - 1 - Math.pow(digitBaseB, digits - digitOffsetB) - 1)) + Math.pow(digitBaseC, digits - digitOffsetC));
    }

    /**
     * Prepare a pool of captchas.
     *
     * @param plugin plugin instance used to schedule tasks
     * @param random source of randomness for the digits and fonts
     * @param constants encodes the captcha packet for each protocol version
     * @param total counter increased by the size of the created captcha data
     * @param count number of captchas to build
     */
    public CaptchaGenerator(AntiBotPlugin plugin, Random random, AntiBotConstants constants, AtomicLong total, int count) throws CaptchaGenerationException {
        // Slots stay null until their task stores a frame, and nextCaptcha relies on that null
        // check.
        captchas = new PacketFrame[count];

        // Prepare fonts that will be used to render the captcha digits.
        Font[] fonts = new Font[fontCount];
        // Each font name is produced by its own decode site, so building the fonts also triggers
        // linking of the first three call sites.
        fonts[fontIndexZero] = new Font(decodeSite0(fontNameIndex, fontNameKeyA ^ fontNameMaskA), fontStyle, fontSize);
        fonts[fontIndexOne] = new Font(decodeSite1(fontNameIndexB & fontNameMask, fontNameKey), fontStyleB, fontSizeB);
        fonts[fontIndexTwo] = new Font(decodeSite2(fontNameIndexC, fontNameKeyB ^ fontNameKeyC), fontStyleC, fontSizeC);

        // Number of digits in each captcha.
        int sizeIndex = digitCount;

        // Thread pool used to create captcha frames in parallel.
        Font[] fontsCopy = fonts;
        // The pool size equals the processor count read here, and the same value appears in the
        // final log line.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        ExecutorService service = Executors.newFixedThreadPool(availableProcessors);

        // Text renderer responsible for producing the digit images.
        TextRenderer renderer = new TextRenderer(random);
        // The timer starts before the test render, so the logged seconds also cover the
        // synchronous font check.
        ElapsedTimer timer = new ElapsedTimer();
        // Set to the full count before any task is submitted, so no task can bring it to zero
        // early.
        pendingCount = new AtomicInteger(count);
        try {
            // Render a test image with every font before generating the captchas.
            String text = String.valueOf(randomNumber(random, sizeIndex));
            Font[] fontsLocal = fontsCopy;
            int length = fontsLocal.length;
            // Drawing one sample with every font on the calling thread makes a font or rendering
            // failure surface here as a checked exception, rather than inside a pool task where it
            // would go unseen.
            for (int fontIndex = fontLoopStart; fontIndex < length; fontIndex += 1) {
                Font font = fontsLocal[fontIndex];
                drawText(renderer, random, text, font);
            }
        } catch (Throwable failure) {
            // The pool has not received any work yet, but it is shut down so its threads do not
            // outlive the failed constructor. Any Throwable, including Errors, is wrapped.
            service.shutdown();
            throw new CaptchaGenerationException(failure);
        }
        // The runnable only submits tasks. Rendering always happens on pool threads, so the
        // constructor can return before any frame exists, whichever branch below runs it.
        Runnable runnable = () -> {
            // Loop over the desired amount of captchas and generate them asynchronously.
            for (int index = captchaLoopStart; index < count; index += 1) {
                int captchaIndex = index;
                // When count is zero the loop submits nothing, so the completion block inside this
                // task never runs.
                service.execute(() -> {
                    // Choose a random number for the current captcha.

                    String text = String.valueOf(randomNumber(random, sizeIndex));
                    // Each task picks its font on its own, so the fonts can appear in any mix
                    // across the pool.
                    Font font = fontsCopy[random.nextInt(fontsCopy.length)];
                    BufferedImage image = drawText(renderer, random, text, font);
                    // Convert the rendered image into the internal pixel frame format.
                    PixelCanvas canvas = new PixelCanvas();
                    // Copies the rendered image into the canvas at the offsets given by the two
                    // seed constants, before it is turned into the packet's pixel map.
                    canvas.drawImage(seedA, seedB, image);

                    // Allocate a buffer for the captcha packets.
                    ByteBufAllocator allocator = VersionInfo.getAllocator();
                    PlayerPacket packet = new PlayerPacket(sizeA, (byte) sizeB, canvas.toPixelMap());
                    // Adds two fixed amounts per captcha to the shared total, the second depending
                    // on the digit count, before the variable buffer sizes are added below.
                    total.accumulateAndGet(lengthSeed, Long::sum);
                    total.accumulateAndGet(lengthOffset + sizeIndex + lengthMask, Long::sum);

                    // Encode the packet for each supported protocol version.
                    ProtocolVersion2[] versions = ProtocolVersion2.values();
                    // Sized to the full enum, with each buffer stored at its version's ordinal.
                    // Versions that fail the supports check leave their slot null, so readers must
                    // expect nulls.
                    ByteBuf[] bufs = new ByteBuf[versions.length];
                    ProtocolVersion2[] versionsCopy = versions;
                    int versionCount = versionsCopy.length;
                    for (int versionIndex = versionLoopStart; versionIndex < versionCount; versionIndex += 1) {
                        ProtocolVersion2 version = versionsCopy[versionIndex];
                        if (version.supports(ProtocolVersion2.CURRENT)) {
                            ByteBuf buf = constants.encode(allocator, version, packet);
                            bufs[version.ordinal()] = buf;
                            // writerIndex is the number of bytes written, so the total grows by
                            // the encoded size of each version's packet.
                            total.accumulateAndGet(buf.writerIndex(), Long::sum);
                        }
                    }

                    // Write the packet body and store the finished frame.
                    ByteBuf buf = allocator.ioBuffer();
                    // The body is written once into its own IO buffer, separate from the
                    // per-version encodings, and its size is counted as well.
                    packet.writeBody(buf);
                    total.accumulateAndGet(buf.writerIndex(), Long::sum);
                    // Each task writes only its own index, so no two tasks write the same slot.
                    captchas[captchaIndex] = new PacketFrame(text, bufs, buf);
                    // When all captchas are ready, log the generation statistics and finish the process.
                    if (pendingCount.decrementAndGet() == 0) {
                        // Only the task whose decrement reaches zero gets here, so the summary is
                        // logged once. The message joins decoded fragments with the byte total,
                        // the captcha count, the protocol version count, the processor count and
                        // the elapsed time.
                        ConsoleLogger.error(decodeSite3(cipherIndexA, lockA ^ lockB) + SizeFormatter.formatCount(total.get()) + decodeSite4(cipherSeedA & cipherSeedB, cipherKeyC) + NumberFormatter.formatLong(count) + decodeSite5(cipherMask, cipherKeyD ^ cipherKeyE) + ProtocolVersion2.values().length + decodeSite6(cipherOffset, cipherKeyF ^ cipherKeyG) + availableProcessors + decodeSite7(cipherMaskB & cipherMaskC, cipherKeyH) + timer.formatSeconds() + decodeSite8(cipherOffsetB & cipherMaskD, cipherKeyI), new Object[logArgCount]);
                        // Set only after every slot has been filled.
                        ready.set(readyValue != 0);
                        // Shutting down from inside a pool task is allowed: already running tasks
                        // complete, and this one was the last.
                        service.shutdown();
                    }
                });
            }
        };
        // In async mode the submission loop is handed to the plugin scheduler. Otherwise it runs
        // on the constructor's thread, which still only queues work.
        if (plugin.getMessenger().getMode() == ExecutionMode.ASYNC) {
            plugin.async(noAsyncFlag != 0).schedule(runnable);
        } else {
            runnable.run();
        }

    }

    /**
     * Retrieve the next captcha in a circular manner.
     *
     * @return next captcha frame
     */
    public PacketFrame nextCaptcha() {
        // Atomically obtain the next captcha index.
        int index, frameIndex = nextIndex.getAndIncrement();
        // getAndIncrement lets each concurrent caller take a distinct index. Once the counter
        // passes the end, it is reset and this call uses the start index.
        if (frameIndex >= captchas.length) {
            // Start over from the beginning once reached the end.
            nextIndex.set(frameIndex = startIndex);
        }
        PacketFrame frame = captchas[frameIndex];
        // A null slot means its task has not finished yet, so the fallback slot is served instead,
        // and the counter restarts from there.
        if (frame == null) {
            // Fall back to the first slot when this one is not generated yet.
            nextIndex.set(index = fallbackIndex);
            frame = captchas[index];
        }

        return frame;
    }

    // Renders the text with the given font onto a blank white image.
    private BufferedImage drawText(TextRenderer renderer, Random random, String text, Font font) {
        int indexThree = fontIndexThree, indexFour = fontIndexFour;
        int width = imageWidth, height = imageHeight;
        // The output image has fixed dimensions no matter how large the rendered glyph image is.
        BufferedImage image = new BufferedImage(width, height, imageType);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        // clearRect fills with the background color just set, so the area outside the drawn glyphs
        // stays white.
        graphics.clearRect(clearX, clearY, clearWidth, clearHeight);
        // The renderer draws the text over a random background, and that image is then copied onto
        // the white canvas at a fixed offset, keeping its own size.
        BufferedImage glyphImage = renderer.render(font, ImageUtil.randomBackground(random), text);
        graphics.drawImage(glyphImage, drawX, drawY, glyphImage.getWidth(), glyphImage.getHeight(), null);
        // Disposing releases the graphics context. The returned image keeps everything drawn on
        // it.
        graphics.dispose();
        return image;
    }

/**
 * Runs once from the static initializer, filling the encoded table that the lookup method decrypts
 * by index.
 */
private final static void initEncodedStrings() {
try {

cipherKeyBase = 8628585093318434125L;
// The stored base is XORed with a fixed mask, and the result is split into key bytes below.
long key = cipherKeyBase ^ 0xae7d7b77f073ec9dL;
Cipher cipher = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
byte[] keyBytes = new byte[8];
keyBytes[0] = (byte)(key >>> 56);
for(int k =  1; k < 8; k++) {
// Takes byte k counting from the most significant end: shifting left by k*8 drops the higher
// bytes, and >>> 56 keeps the top one. A key of 0x0102030405060708 gives the bytes 01 through 08.
keyBytes[k] = (byte)(key << (k * 8) >>> 56);
}
DESKeySpec keySpec = new DESKeySpec(keyBytes);
Key secretKey = keyFactory.generateSecret(keySpec);
// Each decryption uses a fresh eight-byte IV array.
IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
int count = 1;
// With count fixed at 1 the loop body runs once, for index 0, so only the first case assigns
// entries, which are 0 through 8.
for(int index = 0; index < count; index++) {
switch(index) {
case 0:
{
encodedStrings[0] = StringDecoderH.restore("", (byte) 65, 70);
encodedStrings[1] = MessageStrings.decode("", (byte) 65, 65);
encodedStrings[2] = StringDecoder08.unscramble("", (byte) 65, 67);
encodedStrings[3] = StringDecoder08.decode("", (byte) 65, 65);
encodedStrings[4] = StringDecoderD.reveal("", (byte) 65, 69);
encodedStrings[5] = StringDecoderG.decrypt("", (byte) 65, 66);
encodedStrings[6] = StringDecoderH.decode("", (byte) 65, 65);
encodedStrings[7] = DescriptorDecoder.decode("", (byte) 65, 65);
encodedStrings[8] = StringTableG.unscramble("", (byte) 65, 67);
}
break;
case 1:
{
encodedStrings[0] = StringDecoder112.restore("", (byte) 65, 70);
encodedStrings[1] = StringDecoderTwo.reveal("", (byte) 65, 69);
encodedStrings[2] = StringDecoder10.decode("", (byte) 65, 65);
encodedStrings[3] = StringDecoderTwo.unmask("", (byte) 65, 68);
encodedStrings[4] = StringDecoder11.decode("", (byte) 65, 65);
encodedStrings[5] = StringDecoder10.unmask("", (byte) 65, 68);
encodedStrings[6] = StringDecoder08.unscramble("", (byte) 65, 67);
encodedStrings[7] = StringDecoder10.decrypt("", (byte) 65, 66);
encodedStrings[8] = MessageStrings.unmask("", (byte) 65, 68);
}
break;
case 2:
{
encodedStrings[0] = StringTableG.decode("", (byte) 65, 65);
}
break;
case 4:
{
encodedStrings[0] = StringDecoderG.restore("", (byte) 65, 70);
}
break;
default:
break;
}

}
} catch(Throwable error) {
// rethrow passes the Throwable through unchanged without declaring it. Escaping the static
// initializer, a non-Error then surfaces as ExceptionInInitializerError and the class fails to
// load.
throw rethrow(error);
}

}

// Looked up by name from the bootstrap method.
private final static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

// The incoming key is XORed with two constants, one of them the same mask used in
// initEncodedStrings.
key = key ^ 0x6fL ^ 0xae7d7b77f073ec9dL;
// Decrypts at most once per index as long as the cache is visible. Concurrent first calls may each
// decrypt the same entry and store equal strings.
if(decodedStrings[index] == null) {
Cipher cipher;
SecretKeyFactory keyFactory;
try {
cipher = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
} catch(Exception e) {
throw new RuntimeException(StringDecoder112.reveal("", (byte) 3, 69));
}
byte[] keyBytes = new byte[8];
keyBytes[0] = (byte)(key >>> 56);
for(int k =  1; k < 8; k++) {
keyBytes[k] = (byte)(key << (k * 8) >>> 56);
}
DESKeySpec keySpec = new DESKeySpec(keyBytes);
Key secretKey = keyFactory.generateSecret(keySpec);
IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
// Base64-decodes the table entry, decrypts it, and reads the plaintext bytes as UTF-8.
decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
}
// Later calls with the same index return the cached string without touching the cipher.
return decodedStrings[index];
}

/**
 * Resolves a static method of this class by name and descriptor and wraps it in a MutableCallSite,
 * adapted with asType to the type the caller asked for.
 */
private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType descriptor) {
try {
return new MutableCallSite(caller.findStatic(CaptchaGenerator.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder06.restore("", (byte) 74, 70), CaptchaGenerator.class.getClassLoader())).asType(descriptor));
} catch(Exception e) {
// Any lookup failure becomes an unchecked exception whose message includes the requested name and
// type.
throw new RuntimeException(StringDecoder15.unscramble("", (byte) 74, 67) + name + MessageStrings.unscramble("", (byte) 74, 67) + descriptor.toString(), e);
}
}

/**
 * Records the outcome of one linking attempt, either a value or a LinkageError, so every later
 * call sees the same outcome.
 */
private static final class Linkage {

/**
 * Ten cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 9 hold the call sites of
 * the nine decode methods.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);

final Object value;

final LinkageError error;

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage keep(int cell, Object value, LinkageError error) {
// compareAndSet lets the first stored result win. A racing thread gets the existing entry back
// instead of its own.
cells.compareAndSet(cell, null, new Linkage(value, error));
return cells.get(cell);
}

Object get() {
if(error != null) {
// A recorded failure is thrown again on every access, so a site that failed to link keeps failing
// the same way.
throw error;
}
return value;
}

static Object site(MethodHandle bootstrap, Object... arguments) {
try {
// Invokes the bootstrap with the lookup, name and type, and accepts only a CallSite whose target
// type equals the requested type, which is arguments[2].
Object made = bootstrap.invokeWithArguments(arguments);
if(!(made instanceof CallSite)) {
throw new ClassCastException();
}
if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return made;
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}

static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (Error error) {
throw error;
} catch (Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
}

static LinkageError failure(ReflectiveOperationException thrown) {
// A LinkageError cause is returned as it is. Otherwise the reflective exception type picks the
// matching error, with IncompatibleClassChangeError as the default.
if(thrown.getCause() instanceof LinkageError) {
return (LinkageError) thrown.getCause();
}
LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
if(thrown instanceof IllegalAccessException) {
error = new IllegalAccessError(thrown.getMessage());
}
if(thrown instanceof NoSuchMethodException) {
error = new NoSuchMethodError(thrown.getMessage());
}
if(thrown instanceof NoSuchFieldException) {
error = new NoSuchFieldError(thrown.getMessage());
}
// The error's cause is the original exception's cause when it has one, and otherwise the exception
// itself.
error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
return error;
}

/**
 * Type erasure turns the cast into a no-op, so checked exceptions escape undeclared. The
 * RuntimeException return type lets callers write throw pass(x).
 */
static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
throw (T) thrown;
}

}

private static String decodeSite0(int site, long data) {
// On first use, links call site 0 through the bootstrap handle and records either the site or the
// LinkageError.
Linkage linked = Linkage.cells.get(0);
if(linked == null) {
try {
linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(0, null, linkage);
}
}
try {
// invokeExact needs the exact (int, long) to String signature, which is why the arguments are
// passed as declared and the result is cast to String.
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Caches in cell 1 the method handle found by name with the bootstrap signature, turning
 * reflective failures into LinkageErrors through Linkage.failure.
 */
private static MethodHandle bootstrapHandle() {
Linkage linked = Linkage.cells.get(1);
if(linked == null) {
try {
linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaGenerator.class, "", bootstrapType()), null);
} catch (ReflectiveOperationException reflection) {
linked = Linkage.keep(1, null, Linkage.failure(reflection));
} catch (LinkageError linkage) {
linked = Linkage.keep(1, null, linkage);
}
}
return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
// Matches the parameters of a standard bootstrap method, which are a Lookup, a name and a
// MethodType, with an Object return.
return MethodType.methodType(Object.class, parameters);
}

private static MethodType decodeType() {
Class<?>[] parameters = { int.class, long.class };
// Both the call-site checks in Linkage.site and the invokeExact calls depend on this (int, long)
// to String type.
return MethodType.methodType(String.class, parameters);
}

/**
 * Same pattern as decodeSite0, backed by cell 2.
 */
private static String decodeSite1(int site, long data) {
Linkage linked = Linkage.cells.get(2);
if(linked == null) {
try {
linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(2, null, linkage);
}
}
try {
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Same pattern, backed by cell 3.
 */
private static String decodeSite2(int site, long data) {
Linkage linked = Linkage.cells.get(3);
if(linked == null) {
try {
linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(3, null, linkage);
}
}
try {
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Same pattern, backed by cell 4. Sites 3 through 8 supply the log fragments.
 */
private static String decodeSite3(int site, long data) {
Linkage linked = Linkage.cells.get(4);
if(linked == null) {
try {
linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(4, null, linkage);
}
}
try {
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Same pattern, backed by cell 5.
 */
private static String decodeSite4(int site, long data) {
Linkage linked = Linkage.cells.get(5);
if(linked == null) {
try {
linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(5, null, linkage);
}
}
try {
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Same pattern, backed by cell 6.
 */
private static String decodeSite5(int site, long data) {
Linkage linked = Linkage.cells.get(6);
if(linked == null) {
try {
linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(6, null, linkage);
}
}
try {
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Same pattern, backed by cell 7.
 */
private static String decodeSite6(int site, long data) {
Linkage linked = Linkage.cells.get(7);
if(linked == null) {
try {
linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(7, null, linkage);
}
}
try {
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Same pattern, backed by cell 8.
 */
private static String decodeSite7(int site, long data) {
Linkage linked = Linkage.cells.get(8);
if(linked == null) {
try {
linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(8, null, linkage);
}
}
try {
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Same pattern, backed by cell 9, the last cell in the array.
 */
private static String decodeSite8(int site, long data) {
Linkage linked = Linkage.cells.get(9);
if(linked == null) {
try {
linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
} catch (LinkageError linkage) {
linked = Linkage.keep(9, null, linkage);
}
}
try {
return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, data);
} catch (Throwable thrown) {
throw Linkage.pass(thrown);
}
}

/**
 * Relies on the same erased-cast trick as Linkage.pass, for use by the static initializer.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
throw (T) t;
}

}
