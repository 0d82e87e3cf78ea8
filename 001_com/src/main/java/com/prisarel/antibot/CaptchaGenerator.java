/*
 * Builds a pool of map-based captchas: each entry is a random numeric code drawn as text in one of
 * three fonts, placed on a map canvas, wrapped in a map data packet and encoded once for every
 * supported protocol version plus once raw. The constructor renders a warm-up image per font, then
 * fills the pool on a fixed thread pool, either directly or through the host scheduler, while a
 * shared AtomicLong totals the bytes produced and the last finishing task logs a summary and marks
 * generation done. Callers then use isReady and nextCaptcha, which hands out entries round-robin.
 * Font names and log labels come from private decode methods that lazily link a MutableCallSite to
 * the static method a, which decrypts Base64 strings with a DESKeySpec key and caches the plain
 * text.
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
     * Plain-text results of a, one slot per string index, filled on first use; sized by
     * stringCacheSize in the static block.
     */
    private static final String[] decryptCache;
    /**
     * Base64 cipher texts that a decrypts; filled by initStrings during class initialization.
     */
    private static final String[] encryptedStrings;
    /**
     * Finished captcha entries indexed by generation task; a slot stays null until its task has
     * stored its frame.
     */
    private final PrefixedFrame[] captchas;
    /**
     * Set by the last generation task after it logs the summary; read by isReady.
     */
    private final AtomicBoolean generationDone = new AtomicBoolean();
    /**
     * Cursor for nextCaptcha; grows by one per call and is reset when it passes the end or lands
     * on an empty slot.
     */
    private final AtomicInteger nextCaptchaIndex = new AtomicInteger();
    /**
     * Number of generation tasks not yet finished; starts at count and reaching zero triggers the
     * summary log and pool shutdown.
     */
    private final AtomicInteger pendingCount;

    // The values below are computed in the static initializer.
    private static int fontCount = (96 >>> 101 | 96 << ~101 + 1) & ~0;
    private static int firstFontIndex;
    private static int firstFontNameIndex;
    private static long firstFontNameKey;
    private static int firstFontStyle;
    private static int firstFontSize;
    private static int secondFontIndex;
    private static int secondFontNameIndex;
    private static long secondFontNameKey;
    private static int secondFontStyle;
    private static int secondFontSize;
    private static int thirdFontIndex;
    private static int thirdFontNameIndex;
    private static long thirdFontNameKey;
    private static long thirdFontNameMask;
    private static int thirdFontStyle;
    private static int thirdFontSize;
    private static int codeLength;
    private static int asyncFlag;
    private static int renderWidth;
    private static int renderHeight;
    private static int imageWidth;
    private static int imageHeight;
    private static int imageType;
    private static int clearX;
    private static int clearY;
    private static int clearWidth;
    private static int clearHeight;
    private static int drawX;
    private static int drawY;
    private static int readyResult;
    private static int notReadyResult;
    private static int wrapIndex;
    private static int resetIndex;
    private static double rangeBase;
    private static double spanBase;
    private static int spanExponentOffset;
    private static double minimumBase;
    private static int minimumExponentOffset;
    private static int runnableLoopStart;
    private static int canvasX;
    private static int canvasY;
    private static int mapId;
    private static int mapScale;
    private static long baseEntrySize;
    private static int codeHeaderSize;
    private static int codeTrailerSize;
    private static int bufferLoopStart;
    private static int sizeLabelIndex;
    private static long sizeLabelKey;
    private static int countLabelIndex;
    private static long countLabelKey;
    private static int versionLabelIndex;
    private static int versionLabelMask;
    private static long versionLabelKey;
    private static int processorLabelIndex;
    private static long processorLabelKey;
    private static long processorLabelMask;
    private static int timeLabelIndex;
    private static long timeLabelKey;
    private static int closingLabelIndex;
    private static long closingLabelKey;
    private static int readyFlagValue;
    private static int stringCacheSize;
    private static int encryptedStringCount;
    private static long stringKeySeed;

    /**
     * Allocates the result array, builds the fonts and a thread pool with one thread per available
     * processor, renders a test image per font, then starts one task per captcha slot; the
     * constructor can return before the slots are filled. The sum argument is accumulated into,
     * not reset, so a caller passing a non-zero value gets that value included in the logged size.
     */
    public CaptchaGenerator(PluginHostRef host, Random random, CallSiteBootstrap encoder, AtomicLong sum, int count) throws CaptchaGenerationException {
        this.captchas = new PrefixedFrame[count];
        int slots = fontCount;
        Font[] fonts = new Font[slots];
        // Each decode call supplies an index and key to a linked call site that returns a font
        // name; the third key is first XORed with its mask before the call.
        fonts[firstFontIndex] = new Font(decodeFirstFont(firstFontNameIndex, firstFontNameKey), firstFontStyle, firstFontSize);
        fonts[secondFontIndex] = new Font(decodeSecondFont(secondFontNameIndex, secondFontNameKey), secondFontStyle, secondFontSize);
        fonts[thirdFontIndex] = new Font(decodeThirdFont(thirdFontNameIndex, thirdFontNameKey ^ thirdFontNameMask), thirdFontStyle, thirdFontSize);
        Font[] fontsRef = fonts;

        int digits = codeLength;
        // Read once and reused both as the pool size and in the summary log, so the logged count
        // matches the threads created.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int poolSize = availableProcessors;
        ExecutorService service = Executors.newFixedThreadPool(poolSize);
        NodeStreamIO nodeStreamIO = new NodeStreamIO(random);
        Stopwatch stopwatch = new Stopwatch();
        int total = count;
        // Must be set before any task is submitted, since every task decrements it.
        this.pendingCount = new AtomicInteger(total);
        try {
            // Warm-up pass: one code is drawn in every font so that a broken font or renderer
            // fails here, before any task is queued.
            String code = Integer.toString(this.randomSeed(random, digits));
            Font[] fontsLocal = fontsRef;
            for (Font font : fontsLocal) {
                renderCaptcha(nodeStreamIO, random, code, font);
            }
        } catch (Throwable failure) {
            // The pool is shut down before wrapping the failure so its threads do not outlive the
            // failed constructor.
            service.shutdown();
            throw new CaptchaGenerationException(failure);
        }
        // Submits one task per slot index from runnableLoopStart up to total; each task captures
        // its own index copy, so tasks may finish in any order yet each writes only its own slot.
        Runnable runnable = () -> {
            int idx = runnableLoopStart;
            while (idx < total) {
                int index = idx++;
                service.execute(() -> {
                    String code = Integer.toString(this.randomSeed(random, digits));
                    // A fresh code and a randomly chosen font are used per task, so entries differ
                    // from each other and from the warm-up image.
                    BufferedImage image = renderCaptcha(nodeStreamIO, random, code, fontsRef[random.nextInt(fontsRef.length)]);
                    MapCanvas canvas = new MapCanvas();
                    canvas.drawImage(canvasX, canvasY, image);
                    ByteBufAllocator allocator = BotGuard.getAllocator();
                    MapDataPacket packet = new MapDataPacket(mapId, (byte)mapScale, canvas.snapshot());
                    // The running byte total gains a fixed per-entry size, then the code's own
                    // size: codeHeaderSize plus the digit count plus codeTrailerSize, using
                    // codeLength digits rather than the length of the produced string.
                    sum.accumulateAndGet(baseEntrySize, Long::sum);
                    sum.accumulateAndGet(codeHeaderSize + digits + codeTrailerSize, Long::sum);
                    ProtocolVersion[] versions = ProtocolVersion.values();
                    ByteBuf[] encodedBuffers = new ByteBuf[versions.length];
                    ProtocolVersion[] protocolVersionArray = versions;
                    int versionCount = protocolVersionArray.length;
                    // Versions older than ProtocolVersion.BASELINE are skipped, leaving their slot
                    // in encodedBuffers null; buffers are stored by ordinal so lookups by
                    // version.ordinal() line up with ProtocolVersion.values().
                    for (int slot = bufferLoopStart; slot < versionCount; ++slot) {
                        ProtocolVersion version = protocolVersionArray[slot];
                        if (!version.isAtLeast(ProtocolVersion.BASELINE)) continue;
                        ByteBuf buf = encoder.encodePacket(allocator, version, packet);
                        encodedBuffers[version.ordinal()] = buf;
                        sum.accumulateAndGet(buf.writerIndex(), Long::sum);
                    }
                    // A second, version-independent encoding of the same packet is kept alongside
                    // the per-version buffers and also counted in the total.
                    ByteBuf buf = allocator.ioBuffer();
                    packet.encode(buf);
                    sum.accumulateAndGet(buf.writerIndex(), Long::sum);
                    this.captchas[index] = new PrefixedFrame(code, encodedBuffers, buf);
                    // Only the task whose decrement reaches exactly zero logs, so the summary
                    // prints once, after every slot has been written by its own task.
                    if (this.pendingCount.decrementAndGet() == 0) {
                        ConsoleLogger.info(
                        decodeSizeLabel(sizeLabelIndex, sizeLabelKey) + UnitFormatter.formatBytes(sum.get()) +
                        decodeCountLabel(countLabelIndex, countLabelKey) + TextFormatter.formatLong(total) +
                        decodeVersionLabel(versionLabelIndex & versionLabelMask, versionLabelKey) + ProtocolVersion.values().length +
                        decodeProcessorLabel(processorLabelIndex, processorLabelKey ^ processorLabelMask) + availableProcessors +
                        decodeTimeLabel(timeLabelIndex, timeLabelKey) + stopwatch.formatSeconds() +
                        decodeClosingLabel(closingLabelIndex, closingLabelKey)
                        );
                        // The flag is set only after the log line is built, and the executor is
                        // shut down from inside its own last task, which lets queued work finish
                        // but accepts no more.
                        generationDone.set(readyFlagValue != 0);
                        service.shutdown();
                    }
                });
            }
        };
        // In SCHEDULED mode the submission loop is handed to the host scheduler, with asyncFlag
        // choosing its boolean argument; otherwise it runs on the constructing thread.
        if (host.getSettings().getMode() == ProtectionMode.SCHEDULED) {
            host.getScheduler().schedule(asyncFlag != 0, runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Returns entries round-robin. If the cursor passes the end it is set to wrapIndex; if the
     * chosen slot is still empty it is set to resetIndex and that slot is used, which can itself
     * be null while generation is still running.
     */
    public PrefixedFrame nextCaptcha() {
        int next = this.nextCaptchaIndex.getAndIncrement();
        if (next >= this.captchas.length) {
            this.nextCaptchaIndex.set(next = CaptchaGenerator.wrapIndex);
        }
        PrefixedFrame frame = this.captchas[next];
        if (frame == null) {
            this.nextCaptchaIndex.set(next = resetIndex);
            frame = this.captchas[next];
        }
        return frame;
    }

    /**
     * Ready once generation has completed or once at least one task has finished, since
     * captchas.length exceeds pendingCount only after a decrement; only the low bit of readyResult
     * or notReadyResult decides the answer.
     */
    public boolean isReady() {
        if (this.generationDone.get() || this.captchas.length > this.pendingCount.get()) return (readyResult & 1) != 0;
        return (notReadyResult & 1) != 0;
    }

    private int randomSeed(Random random, int randLength) {
        // Computes pow(rangeBase, n) - 1 - pow(spanBase, n - spanExponentOffset) - 1 as the
        // exclusive bound for nextInt, truncated to int, then adds pow(minimumBase, n -
        // minimumExponentOffset) and truncates again. nextInt throws IllegalArgumentException if
        // the bound is zero or negative, so codeLength and the bases must keep it positive.
        return (int)(random.nextInt((int)(Math.pow(rangeBase, randLength) - 1.0 - Math.pow(spanBase, randLength - spanExponentOffset) - 1.0)) + Math.pow(minimumBase, randLength - minimumExponentOffset));
    }

    // Looked up by the name "a" from bootstrapSite; decrypts and caches one encrypted string.
    private static String a(int index, long offset) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material is the caller's offset mixed with two fixed XOR constants, so each call
        // site's key argument selects the DES key used for its string.
        long dk = offset ^ 0x1DL ^ 0x45806ED087E7C0B3L;
        // Decryption runs only on a cache miss; later calls for the same index return the stored
        // string without touching the cipher.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(BlockStringDecoder.reveal("", (byte)24, 69));
            }
            // The 64-bit key is split big-endian into eight bytes: byte i is taken by shifting
            // left i*8 bits and then right 56, so for i = 1 it holds bits 55 to 48.
            byte[] b8 = new byte[8];
            b8[0] = (byte)(dk >>> 56);
            int i = 1;
            while (i < 8) {
                b8[i] = (byte)(dk << i * 8 >>> 56);
                ++i;
            }
            SecretKey key = skf.generateSecret(new DESKeySpec(b8));
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is an eight-byte array created here.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; a
            // BadPaddingException here usually means the key derived from the offset does not
            // match the string at this index.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Fills encryptedStrings from helper decoders; it is called at the end of the static block,
     * after both string arrays exist, and must stay there or the writes below fail.
     */
    private static void initStrings() {
        try {
            stringKeySeed = 3008766963459025482L;
            long dk = stringKeySeed ^ 0x45806ED087E7C0B3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] b8 = new byte[8];
            b8[0] = (byte)(dk >>> 56);
            int i = 1;
            while (i < 8) {
                b8[i] = (byte)(dk << i * 8 >>> 56);
                ++i;
            }
            SecretKey key = skf.generateSecret(new DESKeySpec(b8));
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // The loop counter selects which group of entries the switch assigns.
            int c = 0;
            while (c < 1) {
                switch (c) {
                    case 0: {
                        encryptedStrings[0] = TextUnscrambler.restore("", (byte)123, 70);
                        encryptedStrings[1] = KeyedStringDecoder.decipher("", (byte)123, 68);
                        encryptedStrings[2] = KeyedStringDecoder.restore("", (byte)123, 70);
                        encryptedStrings[3] = ArrayTextDecoder.reveal("", (byte)123, 69);
                        encryptedStrings[4] = KeyedStringDecoder.unmask("", (byte)123, 66);
                        encryptedStrings[5] = ArrayTextDecoder.decipher("", (byte)123, 68);
                        encryptedStrings[6] = MessageStrings.unscramble("", (byte)123, 67);
                        encryptedStrings[7] = ErrorMessageDecoder.decipher("", (byte)123, 68);
                        encryptedStrings[8] = ChatStringDecoder.unscramble("", (byte)123, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Base64Decoder.reveal("", (byte)123, 69);
                        encryptedStrings[1] = ChunkStringDecoder.reveal("", (byte)123, 69);
                        encryptedStrings[2] = ButtonStrings.decipher("", (byte)123, 68);
                        encryptedStrings[3] = SplitStringDecoder.unscramble("", (byte)123, 67);
                        encryptedStrings[4] = SplitStringDecoder.unmask("", (byte)123, 66);
                        encryptedStrings[5] = Base64Decoder.unscramble("", (byte)123, 67);
                        encryptedStrings[6] = ChatStringDecoder.reveal("", (byte)123, 69);
                        encryptedStrings[7] = ShiftStringDecoder.unmask("", (byte)123, 66);
                        encryptedStrings[8] = EncodedText.reveal("", (byte)123, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = MaskedStringDecoder.decipher("", (byte)123, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ButtonStrings.reveal("", (byte)123, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++c;
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unwrapped, so a failure here surfaces as itself, not
            // wrapped, while initializing the class.
            throw rethrow(thrown);
        }
    }

    /**
     * Draws onto a fresh image: clears a rectangle to white, renders the code as a separate text
     * image in the given font and a random colour, then copies it at drawX, drawY at its own size.
     * width and height are read but not passed to any call.
     */
    private BufferedImage renderCaptcha(NodeStreamIO nodeStreamIO, Random random, String code, Font font) {
        int width = renderWidth;
        int height = renderHeight;
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, imageType);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(clearX, clearY, clearWidth, clearHeight);
        BufferedImage textImage = nodeStreamIO.renderText(font, ImagePaletteMapper.randomColor(random), code);
        graphics.drawImage(textImage, drawX, drawY, textImage.getWidth(), textImage.getHeight(), null);
        // Disposing releases the graphics context; the returned image keeps what was drawn.
        graphics.dispose();
        return image;
    }

    static {
        // Each value below comes from Integer.reverse, Long.reverse or Double.longBitsToDouble of
        // a literal, or from x >>> n | x << -n, which is a right rotation of x by n mod 32; the
        // trailing & ~0 changes nothing.
        firstFontIndex = Integer.reverse(0);
        firstFontNameIndex = Integer.reverse(0);
        firstFontNameKey = Long.reverse(-1560524564435139692L);
        firstFontStyle = Integer.reverse(0);
        firstFontSize = Integer.reverse(1275068416);
        secondFontIndex = 16 >>> 100 | 16 << -100;
        secondFontNameIndex = 134217728 >>> 59 | 134217728 << ~59 + 1;
        secondFontNameKey = Long.reverse(-1560524564435139692L);
        secondFontStyle = Integer.reverse(0);
        secondFontSize = (536870915 >>> 188 | 536870915 << -188) & ~0;
        thirdFontIndex = (1024 >>> 41 | 1024 << -41) & ~0;
        thirdFontNameIndex = 1073741824 >>> 157 | 1073741824 << -157;
        thirdFontNameKey = Long.reverse(5933465215509365652L);
        thirdFontNameMask = Long.reverse(-5188146770730811392L);
        thirdFontStyle = Integer.reverse(Integer.MIN_VALUE);
        thirdFontSize = Integer.reverse(1275068416);
        codeLength = Integer.reverse(-1610612736);
        asyncFlag = 0 >>> 103 | 0 << ~103 + 1;
        renderWidth = Integer.reverse(16777216);
        renderHeight = Integer.reverse(16777216);
        imageWidth = Integer.reverse(16777216);
        imageHeight = Integer.reverse(16777216);
        imageType = Integer.reverse(-1610612736);
        clearX = Integer.reverse(0);
        clearY = (0 >>> 97 | 0 << -97) & ~0;
        clearWidth = Integer.reverse(16777216);
        clearHeight = Integer.reverse(16777216);
        drawX = Integer.reverse(-1610612736);
        drawY = Integer.reverse(-1610612736);
        readyResult = Integer.reverse(Integer.MIN_VALUE);
        notReadyResult = 0 >>> 120 | 0 << -120;
        wrapIndex = 0 >>> 137 | 0 << ~137 + 1;
        resetIndex = 0 >>> 187 | 0 << -187;
        rangeBase = Double.longBitsToDouble(Long.reverse(9218L));
        spanBase = Double.longBitsToDouble(Long.reverse(9218L));
        spanExponentOffset = 1048576 >>> 180 | 1048576 << -180;
        minimumBase = Double.longBitsToDouble(Long.reverse(9218L));
        minimumExponentOffset = (4 >>> 2 | 4 << -2) & ~0;
        runnableLoopStart = Integer.reverse(0);
        canvasX = Integer.reverse(0);
        canvasY = Integer.reverse(0);
        mapId = Integer.reverse(0);
        mapScale = Integer.reverse(0);
        baseEntrySize = Long.reverse(1152921504606846976L);
        codeHeaderSize = Integer.reverse(268435456);
        codeTrailerSize = Integer.reverse(536870912);
        bufferLoopStart = 0 >>> 189 | 0 << -189;
        sizeLabelIndex = Integer.reverse(-1073741824);
        sizeLabelKey = Long.reverse(-1560524564435139692L);
        countLabelIndex = 1 >>> 222 | 1 << -222;
        countLabelKey = Long.reverse(-1560524564435139692L);
        versionLabelIndex = Integer.reverse(-1610612736);
        versionLabelMask = (-1 >>> 161 | -1 << -161) & ~0;
        versionLabelKey = Long.reverse(-1560524564435139692L);
        processorLabelIndex = Integer.reverse(1610612736);
        processorLabelKey = Long.reverse(5933465215509365652L);
        processorLabelMask = Long.reverse(-5188146770730811392L);
        timeLabelIndex = 224 >>> 37 | 224 << -37;
        timeLabelKey = Long.reverse(-1560524564435139692L);
        closingLabelIndex = (16384 >>> 139 | 16384 << -139) & ~0;
        closingLabelKey = Long.reverse(-1560524564435139692L);
        readyFlagValue = Integer.reverse(Integer.MIN_VALUE);
        stringCacheSize = Integer.reverse(-1879048192);
        encryptedStringCount = 144 >>> 36 | 144 << -36;
        // Both string arrays must be allocated before initStrings runs, since it writes into
        // encryptedStrings and a later writes into decryptCache.
        decryptCache = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }
    /**
     * Generic sneaky throw: the cast to T is erased, so any Throwable, checked or not, propagates
     * unchanged; the RuntimeException return type lets callers write throw rethrow(x) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
    // Bootstrap for the string call sites below.
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The method name matches the existing note on a.
        String methodName = new String(new byte[] { 97 }, StandardCharsets.UTF_8);
        try {
            // The descriptor comes from DescriptorDecoder and is resolved with this class's
            // loader; the found handle is adapted with asType to the exact type the call site asks
            // for.
            MethodHandle impl = lookup.findStatic(CaptchaGenerator.class, methodName, MethodType.fromMethodDescriptorString(DescriptorDecoder.unscramble("", (byte)2, 67), CaptchaGenerator.class.getClassLoader()));
            // A MutableCallSite lets the decode methods read the target through getTarget and call
            // it with invokeExact.
            return new MutableCallSite(impl.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // site and type, with the original exception as cause.
            throw new RuntimeException(MessageStrings.decode("", (byte)2, 65) + name + TextUnscrambler.unscramble("", (byte)2, 67) + type.toString(), e);
        }
    }

    /**
     * Links lazily: the first call asks the shared bootstrap handle for a call site and caches it,
     * or the LinkageError it raised, in slot 0; later calls reuse the cached site or rethrow the
     * same error.
     */
    private static String decodeFirstFont(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long) returning String exactly; site
            // checks the target has that type before it is cached.
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target propagate unchanged through pass, including the checked
            // exceptions a can throw.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap method once and caches it in slot 1, shared by every decode method; a
     * ReflectiveOperationException is turned into a matching LinkageError by failure and cached,
     * so every later call throws it again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(CaptchaGenerator.class, "", CaptchaGenerator.bootstrapType());
                linked = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type of the bootstrap handle: (Lookup, String, MethodType) returning Object, matching
     * bootstrapSite's parameters.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type that every decode call site must have, (int, long) returning String; site compares
     * against it before accepting a call site.
     */
    private static MethodType decodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as decodeFirstFont, cached in slot 2.
     */
    private static String decodeSecondFont(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same lazy linking as decodeFirstFont, cached in slot 3.
     */
    private static String decodeThirdFont(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same lazy linking as decodeFirstFont, cached in slot 4; supplies the first label of the
     * summary log.
     */
    private static String decodeSizeLabel(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same lazy linking as decodeFirstFont, cached in slot 5.
     */
    private static String decodeCountLabel(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same lazy linking, cached in slot 6; the caller passes versionLabelIndex already masked.
     */
    private static String decodeVersionLabel(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same lazy linking, cached in slot 7; the caller passes processorLabelKey already XORed with
     * its mask.
     */
    private static String decodeProcessorLabel(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same lazy linking, cached in slot 8.
     */
    private static String decodeTimeLabel(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same lazy linking, cached in slot 9; slots 0 to 9 fill the cache array exactly, so a new
     * decode method needs a larger array.
     */
    private static String decodeClosingLabel(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(CaptchaGenerator.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaGenerator.decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Write-once cache cell holding either a linked value or the LinkageError raised while linking
     * it, so a failed link fails the same way on every later call.
     */
    private static final class CallSiteCache {
        /**
         * Ten slots: 0 and 2 to 9 hold call sites, slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(10);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first thread to finish linking wins; a thread that
         * loses the race gets the winner's cell from the re-read, so all callers share one call
         * site per slot.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            CallSiteCache.cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(slot);
        }

        /**
         * Throws the stored error instead of returning, so a cached failure is never read as a
         * null value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then checks the result is a CallSite
         * whose target type equals the requested type, parameters[2]. Errors pass through as they
         * are; any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... parameters) {
            try {
                Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with Lookup first, then invokes
         * it and passes the result through an identity handle of the class in parameters[2], which
         * casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, otherwise
         * IncompatibleClassChangeError. If the exception already wraps a LinkageError, that error
         * is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the wrapped cause when present, else the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used so errors from an invoked target keep their
         * original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
