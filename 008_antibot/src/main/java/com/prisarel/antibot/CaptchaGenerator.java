/*
 * Builds a fixed pool of pre-rendered numeric captchas on a thread pool and hands them out in
 * turn. The constructor creates the fonts and does one trial render per font on the calling
 * thread. It then queues one task per slot. Each task renders random digits onto a map canvas,
 * encodes the packet once for each qualifying PacketContext plus one raw body, adds the byte sizes
 * to a shared counter, and stores a PacketFrame in its slot. The task that completes the count
 * logs a summary, sets the finished flag and shuts the pool down. Font names and log text come
 * from string sites that Linkage links lazily and that a decodes and caches.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaGenerator {

    /**
     * Set only by the task that brings remainingCount to zero; isExhausted reads it.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Cursor shared by all callers of nextCaptcha; getAndIncrement lets it run past the array, and
     * nextCaptcha pulls it back.
     */
    private final AtomicInteger nextSlotIndex;
    /**
     * Starts at the slot count, and each finished task decrements it once. Comparing it with
     * captchaSlots.length tells whether any slot has completed yet.
     */
    private final AtomicInteger remainingCount;
    /**
     * Filled by worker tasks at their own index. Entries stay null until that task stores its
     * frame, so readers must handle null.
     */
    private final PacketFrame[] captchaSlots;

    /**
     * Static settings for fonts, image geometry, the digit range, size accounting and string-site
     * arguments, all assigned in the static block. The long fields are used in pairs, XORed
     * together to form the seed argument of a string site.
     */
    static int fontIndexA;
    static int fontNameIndexA;
    static long seedLowH;
    static long seedHighF;
    static int fontStyleA;
    static int fontSizeA;
    static int fontIndexB;
    static int fontNameIndexB;
    static long keyHighA;
    static long keyLowA;
    static int fontStyleB;
    static int fontSizeB;
    static int fontIndexC;
    static int fontIndexD;
    static long keyHighB;
    static long keyLowB;
    static int fontStyleC;
    static int fontSizeC;
    static int captchaLength;
    static int startFontIndex;
    static int startSlotIndex;
    static int bufferOffsetX;
    static int bufferOffsetY;
    static int imageWidth;
    static int imageHeight;
    static int imageType;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int imageOffsetX;
    static int imageOffsetY;
    static int flagsA;
    static int flagsB;
    static int resetSlot;
    static int fallbackSlot;
    static double digitBase1;
    static double digitBase2;
    static int digitOffset1;
    static double digitBase3;
    static int digitOffset2;
    static int positionX;
    static int positionY;
    static int encodingMode;
    static int compressionLevel;
    static long bufferSeedA;
    static int bufferSeedB;
    static int bufferSeedC;
    static int startVersionIndex;
    static int stringIndexA;
    static long seedHighA;
    static long seedLowB;
    static int bufferSeedD;
    static long seedHighB;
    static long seedLowA;
    static int keyBitsC;
    static long seedHighC;
    static long seedLowD;
    static int keyBitsB;
    static long seedHighD;
    static long seedLowC;
    static int keyBitsA;
    static long seedLowE;
    static long seedLowG;
    static int keyBitsD;
    static long seedHighE;
    static long seedLowF;
    static int finishedFlag;
    static int slotCount;
    static int encodedCount;
    static long seedKey;
    /**
     * Length of the font array built in the constructor. Every entry gets a trial render, and each
     * slot picks one entry at random.
     */
    static int fontCount = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;

    /**
     * Cache of decoded text, indexed by the key argument of a; an entry is filled on first request
     * and reused afterward.
     */
    private static final String[] decodedStrings;
    /**
     * Base64 inputs for a, indexed the same way as decodedStrings and filled by
     * initEncodedStrings.
     */
    private static final String[] encodedStrings;

    static {
        fontIndexA = 0 >>> 79 | 0 << -79;
        fontNameIndexA = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        seedLowH = Long.reverse(-6525086137382297142L);
        seedHighF = Long.reverse(-8646911284551352320L);
        fontStyleA = 0 >>> 89 | 0 << -89;
        fontSizeA = Integer.reverse(1275068416);
        fontIndexB = Integer.reverse(Integer.MIN_VALUE);
        fontNameIndexB = 2048 >>> 235 | 2048 << -235;
        keyHighA = Long.reverse(-6525086137382297142L);
        keyLowA = Long.reverse(-8646911284551352320L);
        fontStyleB = Integer.reverse(0);
        fontSizeB = 209715200 >>> 182 | 209715200 << -182;
        fontIndexC = Integer.reverse(1073741824);
        fontIndexD = Integer.reverse(1073741824);
        keyHighB = Long.reverse(-6525086137382297142L);
        keyLowB = Long.reverse(-8646911284551352320L);
        fontStyleC = Integer.reverse(Integer.MIN_VALUE);
        fontSizeC = Integer.reverse(1275068416);
        captchaLength = (-2147483646 >>> 191 | -2147483646 << ~191 + 1) & ~0;
        startFontIndex = (0 >>> 250 | 0 << -250) & ~0;
        startSlotIndex = 0 >>> 161 | 0 << -161;
        bufferOffsetX = Integer.reverse(16777216);
        bufferOffsetY = Integer.reverse(16777216);
        imageWidth = Integer.reverse(16777216);
        imageHeight = (1073741824 >>> 247 | 1073741824 << -247) & ~0;
        imageType = (327680 >>> 80 | 327680 << -80) & ~0;
        clipX = (0 >>> 179 | 0 << -179) & ~0;
        clipY = (0 >>> 198 | 0 << -198) & ~0;
        clipWidth = (8 >>> 252 | 8 << -252) & ~0;
        clipHeight = (16 >>> 189 | 16 << -189) & ~0;
        imageOffsetX = Integer.reverse(-1610612736);
        imageOffsetY = 160 >>> 5 | 160 << -5;
        flagsA = Integer.reverse(Integer.MIN_VALUE);
        flagsB = Integer.reverse(0);
        resetSlot = Integer.reverse(0);
        fallbackSlot = 0 >>> 37 | 0 << ~37 + 1;
        digitBase1 = Double.longBitsToDouble(Long.reverse(9218L));
        digitBase2 = Double.longBitsToDouble(Long.reverse(9218L));
        digitOffset1 = (67108864 >>> 90 | 67108864 << ~90 + 1) & ~0;
        digitBase3 = Double.longBitsToDouble(Long.reverse(9218L));
        digitOffset2 = Integer.reverse(Integer.MIN_VALUE);
        positionX = (0 >>> 104 | 0 << ~104 + 1) & ~0;
        positionY = Integer.reverse(0);
        encodingMode = 0 >>> 2 | 0 << ~2 + 1;
        compressionLevel = Integer.reverse(0);
        bufferSeedA = Long.reverse(1152921504606846976L);
        bufferSeedB = Integer.reverse(268435456);
        bufferSeedC = Integer.reverse(536870912);
        startVersionIndex = Integer.reverse(0);
        stringIndexA = (384 >>> 7 | 384 << -7) & ~0;
        seedHighA = Long.reverse(-6525086137382297142L);
        seedLowB = Long.reverse(-8646911284551352320L);
        bufferSeedD = Integer.reverse(536870912);
        seedHighB = Long.reverse(-6525086137382297142L);
        seedLowA = Long.reverse(-8646911284551352320L);
        keyBitsC = Integer.reverse(-1610612736);
        seedHighC = Long.reverse(-6525086137382297142L);
        seedLowD = Long.reverse(-8646911284551352320L);
        keyBitsB = Integer.reverse(1610612736);
        seedHighD = Long.reverse(-6525086137382297142L);
        seedLowC = Long.reverse(-8646911284551352320L);
        keyBitsA = Integer.reverse(-536870912);
        seedLowE = Long.reverse(-6525086137382297142L);
        seedLowG = Long.reverse(-8646911284551352320L);
        keyBitsD = 1 >>> 61 | 1 << -61;
        seedHighE = Long.reverse(-6525086137382297142L);
        seedLowF = Long.reverse(-8646911284551352320L);
        finishedFlag = Integer.reverse(Integer.MIN_VALUE);
        slotCount = (144 >>> 36 | 144 << -36) & ~0;
        encodedCount = 72 >>> 131 | 72 << -131;
        // Both arrays must exist before initEncodedStrings runs, because it writes into
        // encodedStrings.
        decodedStrings = new String[slotCount];
        encodedStrings = new String[encodedCount];
        // Runs last in the static block, so every field the string sites depend on is already
        // assigned.
        initEncodedStrings();
    }

    /**
     * Returns floor plus nextInt(bound). The bound is digitBase1^n - 1 - digitBase2^(n -
     * digitOffset1) - 1, and the floor is digitBase3^(n - digitOffset2), where n is the
     * captchaLength argument, which shadows the static field. For inputs of base 10, length 4 and
     * offsets 1, the bound is 10000-1-1000-1 = 8998 and the floor is 1000, giving 1000..9997.
     * Random.nextInt throws IllegalArgumentException if the bound is not positive.
     */
    private int randomNumber(java.util.Random r, int captchaLength) {
        return (int) (r.nextInt((int) (Math.pow(digitBase1, captchaLength) - 1.0 - Math.pow(digitBase2, captchaLength - digitOffset1) - 1.0)) + Math.pow(digitBase3, captchaLength - digitOffset2));
    }

    /**
     * Returns as soon as every slot task is queued, so slots may still be empty when the caller
     * first uses nextCaptcha. Any throwable is rethrown unchecked through sneakyThrow.
     */
    public CaptchaGenerator(java.util.Random r, ByteBufEncoder encoder, AtomicLong compositeSize, int count) {
        try {
            nextSlotIndex = new AtomicInteger();
            captchaSlots = new PacketFrame[count];
            // Three entries are filled with fonts whose names come from stringSite0, stringSite1
            // and stringSite2.
            java.awt.Font[] fonts = new java.awt.Font[fontCount];
            fonts[fontIndexA] = new java.awt.Font(stringSite0(fontNameIndexA, seedLowH ^ seedHighF), fontStyleA, fontSizeA);
            fonts[fontIndexB] = new java.awt.Font(stringSite1(fontNameIndexB, keyHighA ^ keyLowA), fontStyleB, fontSizeB);
            java.awt.Font font3 = new java.awt.Font(stringSite2(fontIndexD, keyHighB ^ keyLowB), fontStyleC, fontSizeC);
            fonts[fontIndexC] = font3;
            java.awt.Font[] allFonts = fonts;
            // Copied into a local so the lambda below can capture it.
            int captchaLength = CaptchaGenerator.captchaLength;
            // Sets the pool size and is also reported in the completion log.
            int processorCount = Runtime.getRuntime().availableProcessors();
            ExecutorService executor = Executors.newFixedThreadPool(processorCount);
            // A single FontRenderer, Random and timer are shared by every slot task.
            FontRenderer fr = new FontRenderer(r);
            ElapsedTimer timer = new ElapsedTimer();
            // Set before any task is queued, so no task can decrement the count before it exists.
            remainingCount = new AtomicInteger(count);
            try {
                // Renders one sample with every font on the calling thread. A bad font then fails
                // construction, after shutting down the pool, before any slot task is queued.
                String testString = Integer.toString(randomNumber(r, captchaLength));
                for (int fontIndex = startFontIndex; fontIndex < allFonts.length; fontIndex++) {
                    renderText(fr, r, testString, allFonts[fontIndex]);
                }
            } catch (Throwable t) {
                executor.shutdown();
                throw new CaptchaGenerationException(t);
            }
            // One task per slot; slotIndex is a fresh final copy because the loop variable cannot
            // be captured.
            for (int i = startSlotIndex; i < count; ++i) {
                final int slotIndex = i;
                executor.execute(() -> renderCaptchaSlot(r, captchaLength, allFonts, fr, compositeSize, encoder, slotIndex, count, processorCount, timer, executor));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Produces one slot: random text, rendered image, map data, encoded buffers and size
     * accounting. If this task throws before the decrement, the count never reaches zero, so the
     * summary, the finished flag and the shutdown below do not happen.
     */
    final void renderCaptchaSlot(java.util.Random r, int captchaLength, java.awt.Font[] allFonts, FontRenderer fr, AtomicLong compositeSize, ByteBufEncoder encoder, int slotIndex, int count, int processorCount, ElapsedTimer timer, ExecutorService executor) {
        String text = Integer.toString(randomNumber(r, captchaLength));
        // Each slot draws a random font from the shared array.
        BufferedImage image = renderText(fr, r, text, allFonts[r.nextInt(allFonts.length)]);
        MapCanvas canvas = new MapCanvas();
        // The rendered image is placed on a MapCanvas, whose map data becomes the packet payload.
        canvas.drawImage(positionX, positionY, image);
        ByteBufAllocator alloc = ByteBufAllocator.DEFAULT;
        ProtocolPacket packet = new ProtocolPacket(encodingMode, (byte) compressionLevel, canvas.toMapData());
        // Adds fixed per-slot amounts plus the text length to the running total before the real
        // buffer sizes are added.
        compositeSize.accumulateAndGet(bufferSeedA, Long::sum);
        compositeSize.accumulateAndGet(bufferSeedB + captchaLength + bufferSeedC, Long::sum);
        PacketContext[] versions = PacketContext.values();
        ByteBuf[] versionBuffers = new ByteBuf[versions.length];
        // Visits every PacketContext, but only contexts at least BASELINE get a buffer; the other
        // entries of versionBuffers stay null.
        for (int versionIndex = startVersionIndex; versionIndex < versions.length; versionIndex++) {
            PacketContext version = versions[versionIndex];
            if (version.isAtLeast(PacketContext.BASELINE)) {
                ByteBuf buf = encoder.encode(alloc, version, packet);
                // Stored at the context's ordinal, so a frame's buffer can be found directly by
                // context.
                versionBuffers[version.ordinal()] = buf;
                // The writer index equals the bytes written, since each buffer is freshly
                // allocated.
                compositeSize.accumulateAndGet(buf.writerIndex(), Long::sum);
            }
        }
        // Also keeps a context-free copy of the packet body.
        ByteBuf full = alloc.ioBuffer();
        packet.writeBody(full);
        compositeSize.accumulateAndGet(full.writerIndex(), Long::sum);
        // From here nextCaptcha can return this slot.
        captchaSlots[slotIndex] = new PacketFrame(text, versionBuffers, full);
        // decrementAndGet is atomic, so exactly one task sees zero and runs the completion step.
        if (remainingCount.decrementAndGet() == 0) {
            // The summary joins decoded text fragments with the total byte size, the slot count,
            // the number of contexts, the thread count and the elapsed time.
            Logger2.info(stringSite3(stringIndexA, seedHighA ^ seedLowB) + StringDecoder7.formatByteCount(compositeSize.get()) + stringSite4(bufferSeedD, seedHighB ^ seedLowA) + TextConstants.formatLong(count) + stringSite5(keyBitsC, seedHighC ^ seedLowD) + PacketContext.values().length + stringSite6(keyBitsB, seedHighD ^ seedLowC) + processorCount + stringSite7(keyBitsA, seedLowE ^ seedLowG) + timer.formatSeconds() + stringSite8(keyBitsD, seedHighE ^ seedLowF));
            this.finished.set(finishedFlag != 0);
            // All slot tasks have run by now, so shutting the pool down from inside it only stops
            // new submissions.
            executor.shutdown();
        }
    }

    /**
     * Hands out slots in order and may return null while generation is still in progress. For
     * example, with 3 slots, a cursor value of 3 makes index resetSlot and moves the cursor there.
     * If that slot is still empty, fallbackSlot is tried, and it may be empty too.
     */
    public PacketFrame nextCaptcha() {
        int index = nextSlotIndex.getAndIncrement();
        if (index >= captchaSlots.length) {
            index = resetSlot;
            nextSlotIndex.set(index);
        }
        PacketFrame frame = captchaSlots[index];
        if (frame == null) {
            index = fallbackSlot;
            nextSlotIndex.set(index);
            frame = captchaSlots[index];
        }
        return frame;
    }

    // Bootstrap for the string call sites; links them to the decoder method "a".
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class, adapts it with asType to the site's requested
        // (int, long) to String type, and wraps it in a MutableCallSite. Linkage.site then checks
        // that type.
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaGenerator.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderN2.restore("", (byte) 105, 70),
                            CaptchaGenerator.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure is reported with the requested name and type attached.
            throw new RuntimeException(LinkageMessages.decrypt("", (byte) 105, 68) + name
                    + StringDecoderJ2.restore("", (byte) 105, 70) + type.toString(), e);
        }
    }

    /**
     * Returns the low bit of flagsB only while generation has not finished and no slot has
     * completed yet (remainingCount still equals the slot count); otherwise it returns the low bit
     * of flagsA.
     */
    public boolean isExhausted() {
        int flags = !finished.get() && captchaSlots.length <= remainingCount.get() ? flagsB : flagsA;
        return (flags & 1) != 0;
    }

    /**
     * Builds an image of fixed size and type, clears the clip rectangle to white, and draws the
     * text image at a fixed offset at its own size. The trial render in the constructor uses this
     * same path.
     */
    final BufferedImage renderText(FontRenderer fr, java.util.Random r, String text, java.awt.Font font) {
        int sz = bufferOffsetX;
        int offset = bufferOffsetY;
        BufferedImage buf = new BufferedImage(imageWidth, imageHeight, imageType);
        Graphics2D g = buf.createGraphics();
        g.setBackground(java.awt.Color.WHITE);
        g.clearRect(clipX, clipY, clipWidth, clipHeight);
        // A new random colour is drawn for every call from the shared Random.
        BufferedImage textBuf = fr.render(font, PaletteMapper.randomColor(r), text);
        g.drawImage(textBuf, imageOffsetX, imageOffsetY, textBuf.getWidth(), textBuf.getHeight(), null);
        // Releases the Graphics2D once drawing is done; the returned image stays valid.
        g.dispose();
        return buf;
    }

    /**
     * Derives an 8-byte DES key from seedKey XOR a constant and initialises a cipher with it. It
     * then fills encodedStrings through the loop below, and any failure is rethrown unchecked.
     */
    private static void initEncodedStrings() {
        try {
            seedKey = 6018217840119402149L;
            long key = seedKey ^ 0xCEEA41BECB662912L;
            String algorithmName = new String(new byte[]{}, StandardCharsets.UTF_8);
            String factoryName = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(algorithmName);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(factoryName);
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian, byte i being bits 63-8i down to 56-8i. For example,
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
                ++i;
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // With loopEnd set to 1, only i = 0 runs, so case 0 alone fills entries 0 through 8.
            int loopEnd = 1;
            for (i = 0; i < loopEnd; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecryptor7.decrypt("", (byte) 74, 68);
                        encodedStrings[1] = StringDecoderH.unpack("", (byte) 74, 66);
                        encodedStrings[2] = StringDecoderH.decrypt("", (byte) 74, 68);
                        encodedStrings[3] = ErrorMessages.unscramble("", (byte) 74, 69);
                        encodedStrings[4] = StringDecryptor7.decrypt("", (byte) 74, 68);
                        encodedStrings[5] = StringDecoderE.unmask("", (byte) 74, 67);
                        encodedStrings[6] = StringDecoderE3.restore("", (byte) 74, 70);
                        encodedStrings[7] = StringDecoderF3.unmask("", (byte) 74, 67);
                        encodedStrings[8] = StringDecoderF2.unpack("", (byte) 74, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DecoderZeta.restore("", (byte) 74, 70);
                        encodedStrings[1] = StringDecoderF2.decrypt("", (byte) 74, 68);
                        encodedStrings[2] = StringDecoderE2.decode("", (byte) 74, 65);
                        encodedStrings[3] = StringDecoderN.unmask("", (byte) 74, 67);
                        encodedStrings[4] = StringDecoderJ2.restore("", (byte) 74, 70);
                        encodedStrings[5] = StringDecoderN.unscramble("", (byte) 74, 69);
                        encodedStrings[6] = StringDecoderF.decode("", (byte) 74, 65);
                        encodedStrings[7] = StringDecoderB3.unscramble("", (byte) 74, 69);
                        encodedStrings[8] = StringDecoderH.unmask("", (byte) 74, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderN2.unscramble("", (byte) 74, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderA2.decrypt("", (byte) 74, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * On a cache miss, decodes entry key of encodedStrings and caches the result; later calls
     * return the cached string. The DES key comes from seed XOR 17 XOR the same constant used in
     * initEncodedStrings. There is no locking, so concurrent first calls may each decode and write
     * the same slot.
     */
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyPair = seed ^ 17L ^ 0xCEEA41BECB662912L;
        int j = key;
        if (decodedStrings[j] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                String algorithmName = new String(new byte[]{}, StandardCharsets.UTF_8);
                String factoryName = new String(new byte[]{}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(algorithmName);
                keyFactory = SecretKeyFactory.getInstance(factoryName);
            }
            catch (Exception e) {
                // A failure to obtain the cipher or key factory is wrapped in a RuntimeException
                // with decoded text.
                throw new RuntimeException(StringDecoderB.decode("", (byte) 7, 65));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian key layout as in initEncodedStrings.
            keyBytes[0] = (byte) (keyPair >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (keyPair << i * 8 >>> 56);
                ++i;
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry and decrypts it; the result is read as UTF-8.
            byte[] plainText = Base64.getDecoder().decode(encodedStrings[j]);
            decodedStrings[j] = new String(cipher.doFinal(plainText), StandardCharsets.UTF_8);
        }
        return decodedStrings[j];
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type variable lets a checked throwable leave without a throws
        // clause. Callers write throw sneakyThrow(...) so the code after the call is treated as
        // unreachable.
        throw (T) thrown;
    }

    /**
     * String site in cell 0. The first call links it through the bootstrap handle and caches
     * either the site or the LinkageError, and later calls reuse that result. invokeExact needs
     * the exact (int, long) to String shape, and any failure is rethrown unchecked.
     */
    private static String stringSite0(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle for all string sites. Reflective failures are converted to
     * LinkageErrors by failure and cached, so every site sees the same outcome.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaGenerator.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape expected by Linkage.site, which passes
     * those three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must match the invokeExact calls in every string site, or they throw
     * WrongMethodTypeException.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringSite0, using cell 2.
     */
    private static String stringSite1(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 3.
     */
    private static String stringSite2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 4; first fragment of the completion log.
     */
    private static String stringSite3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 5; log fragment.
     */
    private static String stringSite4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 6; log fragment.
     */
    private static String stringSite5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 7; log fragment.
     */
    private static String stringSite6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 8; log fragment.
     */
    private static String stringSite7(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 9; last fragment of the completion log.
     */
    private static String stringSite8(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handle, cached per cell.
    private static final class Linkage {
        /**
         * Ten cells: 0 and 2 to 9 hold string sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result, and re-reading the cell returns that result
         * to every racing thread.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each use, so a failed link fails every later call the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals arguments[2]. Errors pass through unchanged, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two parameters. Its result
         * is passed through an identity handle of the class in arguments[2], which checks that the
         * value fits that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, keeping the original cause.
         * For example, NoSuchMethodException becomes NoSuchMethodError with the same message, and
         * anything unmatched becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
