/*
 * Builds and serves a fixed pool of map captchas. The constructor renders a random number in a
 * randomly chosen font onto a white image and draws it onto a MapCanvas. It wraps the canvas
 * snapshot in a DataPacket and encodes that packet once per supported ProtocolVersion plus once on
 * its own, storing each CaptchaResult in its own array slot. Rendering runs on a thread pool, and
 * a shared countdown lets the last task log a summary and shut the pool down. nextCaptcha hands
 * slots out round-robin, isAvailable reports readiness, and text fragments come from lazily linked
 * string sites backed by cached decrypted constants.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NineByteIdPacket {
    /**
     * One result per requested captcha, indexed by slot. Pool tasks fill slots in whatever order
     * they finish, so a slot stays null until its task has stored its result.
     */
    private final CaptchaResult[] captchas;
    /**
     * Round-robin cursor for nextCaptcha. It is incremented atomically, so concurrent callers get
     * distinct slots until it wraps.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();
    /**
     * Counts tasks not yet finished. It starts at n, and the task that takes it to zero does the
     * final logging and pool shutdown.
     */
    private final AtomicInteger remaining;
    /**
     * Set once by that last task and read by isAvailable.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Base64 ciphertexts read by a(int, long). initEncryptedStrings fills them during class
     * loading.
     */
    private static String[] encryptedStrings;
    private static int captchaTotal;
    /**
     * Decrypted strings by slot. A null entry means a(int, long) has not decrypted that slot yet.
     */
    private static String[] decryptedCache;
    private static int encryptedCount;
    /**
     * Stored by initEncryptedStrings and combined with a fixed mask there to form the DES key.
     */
    private static long encryptionKey;
    /**
     * Length of the font array the constructor builds. The warm-up loop renders once per element,
     * so this also sets how many warm-up renders run.
     */
    private static int fontCount = 6291456 >>> 117 | 6291456 << -117;
    private static int cacheSize;
    private static int exponentBase;
    private static int lengthA;
    private static long lengthD;
    private static int fontSizeC;
    private static int size;
    private static int ratioBase;
    private static int id;
    private static int rangeBase;
    private static long lengthB;
    private static int stringLength;
    private static int availableBytes;
    private static int lengthY;
    private static int data;
    private static long lengthE;
    private static int mask;
    private static int indexZ;
    private static int possibleLength;
    private static int fillValue;
    private static int numBits;
    private static int lowercase;
    private static int maskW;
    private static int renderWidth;
    private static int items;
    private static int imageRows;
    private static int targetWidth;
    private static int imageOriginX;
    private static int allOnes;
    private static int defaultCapacity;
    private static int bottomSize;
    private static int mapSize1;
    private static int byteMask;
    private static int itemsMask;
    private static int bootstrap;
    private static int availableIndexWhenEmpty;
    private static double delay;
    private static double patternChunks;
    private static int max;
    private static double percentages;
    private static int patternCount;
    private static int index;
    private static int colorMap;
    private static int drawY;
    private static int mapId;
    private static int row;
    private static long increment;
    private static int alphabetSize;
    private static int flags;
    private static int numChars;
    private static int solve;
    private static int percent;
    private static long alphabet;
    private static int special;
    private static int logMaskB;
    private static long servers;
    private static int logIdC;
    private static int logMaskC;
    private static long logKeyC;
    private static int logIdD;
    private static int logMaskD;
    private static long maxSize;
    private static int logIdE;
    private static long top;
    private static int keyDelay;
    private static long logKeyF;
    private static long logKeyMaskF;
    private static int offset;

    // Obfuscated constant values, decoded once when the class loads
    static {
        captchaTotal = Integer.reverse(0);
        exponentBase = 0 >>> 114 | 0 << ~114 + 1;
        lengthA = Integer.reverse(-1);
        lengthD = Long.reverse(1867234680058159263L);
        fontSizeC = 0 >>> 31 | 0 << ~31 + 1;
        size = Integer.reverse(1275068416);
        ratioBase = Integer.reverse(Integer.MIN_VALUE);
        id = Integer.reverse(Integer.MIN_VALUE);
        rangeBase = (-1 >>> 245 | -1 << ~245 + 1) & ~0;
        lengthB = Long.reverse(1867234680058159263L);
        stringLength = (0 >>> 181 | 0 << ~181 + 1) & ~0;
        availableBytes = Integer.reverse(1275068416);
        lengthY = (4194304 >>> 181 | 4194304 << ~181 + 1) & ~0;
        data = Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << ~222 + 1;
        lengthE = Long.reverse(1867234680058159263L);
        mask = Integer.reverse(Integer.MIN_VALUE);
        indexZ = Integer.reverse(1275068416);
        possibleLength = Integer.reverse(-1610612736);
        fillValue = (0 >>> 133 | 0 << -133) & ~0;
        numBits = Integer.reverse(0);
        lowercase = Integer.reverse(16777216);
        maskW = Integer.reverse(16777216);
        renderWidth = Integer.reverse(16777216);
        items = (128 >>> 224 | 128 << -224) & ~0;
        imageRows = Integer.reverse(-1610612736);
        targetWidth = 0 >>> 57 | 0 << ~57 + 1;
        imageOriginX = Integer.reverse(0);
        allOnes = (1024 >>> 67 | 1024 << -67) & ~0;
        defaultCapacity = (2097152 >>> 110 | 2097152 << -110) & ~0;
        bottomSize = 655360 >>> 177 | 655360 << ~177 + 1;
        mapSize1 = (20 >>> 194 | 20 << -194) & ~0;
        byteMask = 33554432 >>> 185 | 33554432 << -185;
        itemsMask = Integer.reverse(0);
        bootstrap = Integer.reverse(0);
        availableIndexWhenEmpty = 0 >>> 163 | 0 << ~163 + 1;
        delay = Double.longBitsToDouble(Long.reverse(9218L));
        patternChunks = Double.longBitsToDouble(Long.reverse(9218L));
        max = Integer.reverse(Integer.MIN_VALUE);
        percentages = Double.longBitsToDouble(Long.reverse(9218L));
        patternCount = Integer.reverse(Integer.MIN_VALUE);
        index = 0 >>> 30 | 0 << ~30 + 1;
        colorMap = Integer.reverse(0);
        drawY = Integer.reverse(0);
        mapId = Integer.reverse(0);
        row = Integer.reverse(0);
        increment = Long.reverse(1152921504606846976L);
        alphabetSize = Integer.reverse(268435456);
        flags = (4194304 >>> 244 | 4194304 << ~244 + 1) & ~0;
        numChars = Integer.reverse(0);
        solve = Integer.reverse(-1073741824);
        percent = (-1 >>> 61 | -1 << ~61 + 1) & ~0;
        alphabet = Long.reverse(1867234680058159263L);
        special = Integer.reverse(536870912);
        logMaskB = Integer.reverse(-1);
        servers = Long.reverse(1867234680058159263L);
        logIdC = (40960 >>> 173 | 40960 << -173) & ~0;
        logMaskC = (-1 >>> 26 | -1 << -26) & ~0;
        logKeyC = Long.reverse(1867234680058159263L);
        logIdD = 192 >>> 197 | 192 << -197;
        logMaskD = -1 >>> 1 | -1 << ~1 + 1;
        maxSize = Long.reverse(1867234680058159263L);
        logIdE = Integer.reverse(-536870912);
        top = Long.reverse(1867234680058159263L);
        keyDelay = Integer.reverse(268435456);
        logKeyF = Long.reverse(-8220828485251751777L);
        logKeyMaskF = Long.reverse(-7782220156096217088L);
        offset = 8 >>> 99 | 8 << -99;
        cacheSize = 18874368 >>> 213 | 18874368 << -213;
        encryptedCount = Integer.reverse(-1879048192);
        // Both arrays must exist before initEncryptedStrings runs, since it writes straight into
        // encryptedStrings and a(int, long) later reads both. Swapping the order would raise
        // NullPointerException during class loading.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    /**
     * Rendering is checked synchronously and failures throw CaptchaGenerationException. The bulk
     * work is only queued afterwards, so the constructor returns before the pool finishes, and
     * readers must cope with a partly filled captchas array.
     */
    public NineByteIdPacket(ConnectionEvent event, Random random, StringTable2 stringTable2, AtomicLong atomicLong, int n) throws CaptchaGenerationException {
        this.captchas = new CaptchaResult[n];
        Font[] fontArray = new Font[NineByteIdPacket.fontCount];
        // Each Font takes a family name from a string site, a style and a point size, all drawn
        // from the decoded static constants.
        fontArray[NineByteIdPacket.captchaTotal] = new Font(NineByteIdPacket.stringSite0(NineByteIdPacket.exponentBase & NineByteIdPacket.lengthA, NineByteIdPacket.lengthD), NineByteIdPacket.fontSizeC, NineByteIdPacket.size);
        fontArray[NineByteIdPacket.ratioBase] = new Font(NineByteIdPacket.stringSite1(NineByteIdPacket.id & NineByteIdPacket.rangeBase, NineByteIdPacket.lengthB), NineByteIdPacket.stringLength, NineByteIdPacket.availableBytes);
        fontArray[NineByteIdPacket.lengthY] = new Font(NineByteIdPacket.stringSite2(NineByteIdPacket.data, NineByteIdPacket.lengthE), NineByteIdPacket.mask, NineByteIdPacket.indexZ);
        Font[] fontArray2 = fontArray;
        // n2 drives both the number drawn for each captcha's text and a fixed amount added to the
        // running total per captcha.
        int n2 = NineByteIdPacket.possibleLength;
        // Pool size equals the processor count, which is also reported in the summary log.
        int n3 = Runtime.getRuntime().availableProcessors();
        ExecutorService executorService = Executors.newFixedThreadPool(n3);
        TextCaptchaRenderer textCaptchaRenderer = new TextCaptchaRenderer(random);
        // Started before any rendering, so the logged elapsed time covers the warm-up and every
        // pool task.
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        this.remaining = new AtomicInteger(n);
        try {
            // Warm-up: one render per font on the calling thread with a single shared text. The
            // images are discarded, but any failure here is caught below and surfaces as
            // CaptchaGenerationException before a single task is queued.
            String string = Integer.toString(this.pickTextLength(random, n2));
            Font[] fontArray3 = fontArray2;
            int n4 = fontArray3.length;
            for (int i = NineByteIdPacket.fillValue; i < n4; ++i) {
                Font font = fontArray3[i];
                this.renderText(textCaptchaRenderer, random, string, font);
            }
        }
        catch (Throwable throwable) {
            // The pool has not been given any task yet; shutting it down before rethrowing keeps
            // it from outliving the failed constructor.
            executorService.shutdown();
            throw new CaptchaGenerationException(throwable);
        }
        // Submission loop that queues one task per slot. It runs either immediately or later
        // through the event scheduler, as chosen at the end of the constructor.
        Runnable runnable = () -> {
            for (int slot = NineByteIdPacket.index; slot < n; ++slot) {
                // Copy of the loop variable, so the task lambda captures an effectively final slot
                // index.
                int target = slot;
                executorService.execute(() -> {
                    // Each task draws its own text and picks a font at random from the shared
                    // array, so captchas differ in both. The Random instance is shared by all pool
                    // threads.
                    String object = Integer.toString(this.pickTextLength(random, n2));
                    BufferedImage bufferedImage = this.renderText(textCaptchaRenderer, random, object, fontArray2[random.nextInt(fontArray2.length)]);
                    MapCanvas mapCanvas2 = new MapCanvas();
                    // Draws the rendered image onto a fresh canvas at fixed offsets. The canvas
                    // snapshot then becomes the packet payload.
                    mapCanvas2.drawImage(NineByteIdPacket.colorMap, NineByteIdPacket.drawY, bufferedImage);
                    ByteBufAllocator byteBufAllocator = AllocatorHolder.getAllocator();
                    DataPacket dataPacket = new DataPacket(NineByteIdPacket.mapId, (byte)NineByteIdPacket.row, mapCanvas2.snapshot());
                    // Fixed per-captcha amounts are added to the shared running total before the
                    // encoded sizes below. The total is only read for the summary log.
                    atomicLong.accumulateAndGet(NineByteIdPacket.increment, Long::sum);
                    atomicLong.accumulateAndGet(NineByteIdPacket.alphabetSize + n2 + NineByteIdPacket.flags, Long::sum);
                    ProtocolVersion[] protocolVersionArray = ProtocolVersion.values();
                    ByteBuf[] byArray = new ByteBuf[protocolVersionArray.length];
                    ProtocolVersion[] protocolVersionArray2 = protocolVersionArray;
                    int versionCount = protocolVersionArray2.length;
                    // Versions below ProtocolVersion.MINIMUM are skipped, leaving their entries in
                    // byArray null. Encoded entries are stored by ordinal, so indexing by a
                    // version's ordinal finds its buffer.
                    for (int i = NineByteIdPacket.numChars; i < versionCount; ++i) {
                        ProtocolVersion protocolVersion = protocolVersionArray2[i];
                        if (!protocolVersion.isAtLeast(ProtocolVersion.MINIMUM)) continue;
                        ByteBuf byteBuf = stringTable2.encode(byteBufAllocator, protocolVersion, dataPacket);
                        byArray[protocolVersion.ordinal()] = byteBuf;
                        // writerIndex is the number of bytes written into the buffer, so the total
                        // grows by each encoding's size.
                        atomicLong.accumulateAndGet(byteBuf.writerIndex(), Long::sum);
                    }
                    // Extra encoding through the packet's own encode, independent of any protocol
                    // version. It becomes the result's third argument.
                    ByteBuf byteBuf = byteBufAllocator.ioBuffer();
                    dataPacket.encode(byteBuf);
                    atomicLong.accumulateAndGet(byteBuf.writerIndex(), Long::sum);
                    // Stored before the countdown. Because decrementAndGet has volatile semantics,
                    // a thread that reads the lowered count also sees this slot's write.
                    this.captchas[target] = new CaptchaResult(object, byArray, byteBuf);
                    // Only the task whose decrement reaches zero runs this block. By then all n
                    // tasks have been submitted and have run, so shutting the pool down drops no
                    // queued work.
                    if (this.remaining.decrementAndGet() == 0) {
                        // The summary line interleaves string-site fragments with the byte total,
                        // the captcha count, the number of protocol versions, the thread count and
                        // the elapsed seconds.
                        AlphabetConfig.info(NineByteIdPacket.stringSite3(NineByteIdPacket.solve & NineByteIdPacket.percent, NineByteIdPacket.alphabet) + StringDecryptor.formatBytes(atomicLong.get()) + NineByteIdPacket.stringSite4(NineByteIdPacket.special & NineByteIdPacket.logMaskB, NineByteIdPacket.servers) + ValueFormatter.formatLong(n) + NineByteIdPacket.stringSite5(NineByteIdPacket.logIdC & NineByteIdPacket.logMaskC, NineByteIdPacket.logKeyC) + ProtocolVersion.values().length + NineByteIdPacket.stringSite6(NineByteIdPacket.logIdD & NineByteIdPacket.logMaskD, NineByteIdPacket.maxSize) + n3 + NineByteIdPacket.stringSite7(NineByteIdPacket.logIdE, NineByteIdPacket.top) + elapsedTimer.formatSeconds() + NineByteIdPacket.stringSite8(NineByteIdPacket.keyDelay, NineByteIdPacket.logKeyF ^ NineByteIdPacket.logKeyMaskF));
                        // Records completion so that isAvailable takes its ready branch from now
                        // on.
                        this.finished.set(NineByteIdPacket.offset != 0);
                        executorService.shutdown();
                    }
                });
            }
        };
        // On a DEFERRED platform the submission loop is handed to the event scheduler, so the
        // constructor can return before any task is queued. Otherwise it queues all tasks on the
        // calling thread.
        if (event.getPlatform().getType() == StorageType.DEFERRED) {
            event.getScheduler().schedule(NineByteIdPacket.numBits != 0, runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Fills encryptedStrings during class initialization. Any failure is rethrown unwrapped, which
     * inside a static initializer surfaces as ExceptionInInitializerError.
     */
    private static void initEncryptedStrings() {
        try {
            encryptionKey = -503254623075461199L;
            // Same DES key derivation and byte layout as a(int, long), but without that method's
            // per-call mask.
            long key = encryptionKey ^ 0x2a965e094ec28ff2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte)(key << position * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs once, with step 0, so only the first case executes and fills slots 0
            // through 8.
            for(int step = 0; step < 1; ++step) {
                switch(step) {
                    case 0:
                        NineByteIdPacket.encryptedStrings[0] = StringDecoderE.decodeEcho("", (byte)61, 69);
                        NineByteIdPacket.encryptedStrings[1] = ErrorTextDecoder.decodeDelta("", (byte)61, 68);
                        NineByteIdPacket.encryptedStrings[2] = Cipher7.decodeDelta("", (byte)61, 68);
                        NineByteIdPacket.encryptedStrings[3] = Cipher17.decodeAlpha("", (byte)61, 65);
                        NineByteIdPacket.encryptedStrings[4] = Cipher10.decodeEcho("", (byte)61, 69);
                        NineByteIdPacket.encryptedStrings[5] = Cipher17.decodeFoxtrot("", (byte)61, 70);
                        NineByteIdPacket.encryptedStrings[6] = ByteStringDecoder.decodeAlpha("", (byte)61, 65);
                        NineByteIdPacket.encryptedStrings[7] = Cipher5.decodeCharlie("", (byte)61, 67);
                        NineByteIdPacket.encryptedStrings[8] = Cipher24.decodeEcho("", (byte)61, 69);
                        break;
                    case 1:
                        NineByteIdPacket.encryptedStrings[0] = Cipher24.decodeCharlie("", (byte)61, 67);
                        NineByteIdPacket.encryptedStrings[1] = KeyTextDecoder.decodeFoxtrot("", (byte)61, 70);
                        NineByteIdPacket.encryptedStrings[2] = LabelDecoder.decodeCharlie("", (byte)61, 67);
                        NineByteIdPacket.encryptedStrings[3] = Cipher17.decodeFoxtrot("", (byte)61, 70);
                        NineByteIdPacket.encryptedStrings[4] = MessageDecoder.decodeAlpha("", (byte)61, 65);
                        NineByteIdPacket.encryptedStrings[5] = NameDecoder.decodeBravo("", (byte)61, 66);
                        NineByteIdPacket.encryptedStrings[6] = KeyTextDecoder.decodeFoxtrot("", (byte)61, 70);
                        NineByteIdPacket.encryptedStrings[7] = PatternDecoder.decodeCharlie("", (byte)61, 67);
                        NineByteIdPacket.encryptedStrings[8] = TokenDecoder.decodeBravo("", (byte)61, 66);
                        break;
                    case 2:
                        NineByteIdPacket.encryptedStrings[0] = ByteStringDecoder.decodeCharlie("", (byte)61, 67);
                        break;
                    case 4:
                        NineByteIdPacket.encryptedStrings[0] = Cipher8.decodeCharlie("", (byte)61, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions leave this method without being wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns one of two constant bits. The first branch applies once the last task has finished
     * or at least one task has stored a result: remaining starts at captchas.length and drops per
     * finished task, so with n = 100 one finished task gives 100 > 99.
     */
    public boolean isAvailable() {
        if (this.finished.get() || this.captchas.length > this.remaining.get()) return (NineByteIdPacket.byteMask & 1) != 0;
        return (NineByteIdPacket.itemsMask & 1) != 0;
    }

    /**
     * Bootstrap for the string call sites. It finds a static method of this class by an encoded
     * name and descriptor, adapts it to the requested type with asType and wraps it in a
     * MutableCallSite. Any lookup failure becomes a RuntimeException naming the requested name and
     * type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(NineByteIdPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher5.decodeEcho("", (byte)91, 69), NineByteIdPacket.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoderB2.decodeDelta("", (byte)91, 68) + string + ErrorTextDecoder.decodeEcho("", (byte)91, 69) + methodType.toString(), e);
        }
    }

    /**
     * The result becomes captcha text via Integer.toString. It draws from [0, bound) and adds a
     * power of the third base, where bound is the first power minus the second power minus two,
     * all depending on n. Casts truncate, and a bound of zero or less makes nextInt throw
     * IllegalArgumentException, which the warm-up turns into CaptchaGenerationException.
     */
    private int pickTextLength(Random random, int n) {
        return (int)(random.nextInt((int)(Math.pow(NineByteIdPacket.delay, n) - 1.0 - Math.pow(NineByteIdPacket.patternChunks, n - NineByteIdPacket.max) - 1.0)) + Math.pow(NineByteIdPacket.percentages, n - NineByteIdPacket.patternCount));
    }

    /**
     * Returns a fresh fixed-size image owned by the caller: white background with text rendered by
     * TextCaptchaRenderer in the given font, using a value from BaseValue.pick.
     */
    private BufferedImage renderText(TextCaptchaRenderer textCaptchaRenderer, Random random, String string, Font font) {
        int n = NineByteIdPacket.lowercase;
        int n2 = NineByteIdPacket.maskW;
        BufferedImage bufferedImage = new BufferedImage(NineByteIdPacket.renderWidth, NineByteIdPacket.items, NineByteIdPacket.imageRows);
        Graphics2D graphics2D = bufferedImage.createGraphics();
        // setBackground only affects clearRect, so the clear below is what actually paints the
        // white.
        graphics2D.setBackground(Color.WHITE);
        graphics2D.clearRect(NineByteIdPacket.targetWidth, NineByteIdPacket.imageOriginX, NineByteIdPacket.allOnes, NineByteIdPacket.defaultCapacity);
        BufferedImage bufferedImage2 = textCaptchaRenderer.render(font, BaseValue.pick(random), string);
        // Drawn at its own width and height, so no scaling happens. Parts past the target image's
        // edge are clipped.
        graphics2D.drawImage(bufferedImage2, NineByteIdPacket.bottomSize, NineByteIdPacket.mapSize1, bufferedImage2.getWidth(), bufferedImage2.getHeight(), null);
        graphics2D.dispose();
        return bufferedImage;
    }

    /**
     * Hands out results round-robin across slots, one cursor step per call.
     */
    public CaptchaResult nextCaptcha() {
        int n = this.nextIndex.getAndIncrement();
        // Once the cursor passes the last slot it is reset, and this caller gets the restart slot.
        if (n >= this.captchas.length) {
            n = NineByteIdPacket.bootstrap;
            this.nextIndex.set(n);
        }
        CaptchaResult captchaResult = this.captchas[n];
        // A null slot means its task has not finished yet. The caller falls back to a fixed slot
        // and the cursor restarts there, but that slot is also null until its own task stores a
        // result, in which case null is returned.
        if (captchaResult == null) {
            n = NineByteIdPacket.availableIndexWhenEmpty;
            this.nextIndex.set(n);
            captchaResult = this.captchas[n];
        }
        return captchaResult;
    }

    // Decrypts the string constant in the given slot once and caches it
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is masked with two constants to form the 64-bit DES key.
        long key = l ^ 0x29L ^ 0x2a965e094ec28ff2L;
        // Decryption happens only on a cache miss; later calls for the same slot return the cached
        // string.
        if (decryptedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(Cipher10.decodeFoxtrot("", (byte)18, 70));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order. Shifting left by position*8 moves that
            // byte to the top and >>> 56 extracts it, so 0x0102030405060708 yields bytes 01
            // through 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte)(key << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted in mode 2 (Cipher.DECRYPT_MODE) with a
            // zero IV, and read as UTF-8.
            decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves unchanged. The
     * RuntimeException return type lets callers write throw rethrow(t), so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links call-site cell 0 on first use and then invokes its target with (i, l). Cells 2 to 9
     * serve stringSite1 through stringSite8 the same way, and cell 1 holds the bootstrap handle.
     */
    private static String stringSite0(int i, long l) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linking passes this class's lookup, a name and the (int, long)String type. A
                // LinkageError is cached, so every later call rethrows it instead of linking
                // again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact demands the exact (int, long)String type. Linkage.site already checked
            // that the target has that type, and the (String) cast makes the call descriptor match
            // it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            // Anything thrown by the target, checked or not, propagates unwrapped through
            // Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method handle once and caches it in cell 1, shared by all string
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NineByteIdPacket.class, "", bootstrapSignature()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted, so the cache only ever holds LinkageErrors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapSignature() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches bootstrapCallSite's (Lookup, String, MethodType)Object signature.
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringSignature() {
        Class<?>[] params = {int.class, long.class};
        // Type of every string site: takes (int, long) and returns String.
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same linking scheme as stringSite0, on cell 2. Each site keeps its own cell, so a failure to
     * link one leaves the others untouched.
     */
    private static String stringSite1(int i, long l) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, on cell 3.
     */
    private static String stringSite2(int i, long l) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, on cell 4.
     */
    private static String stringSite3(int i, long l) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, on cell 5.
     */
    private static String stringSite4(int i, long l) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, on cell 6.
     */
    private static String stringSite5(int i, long l) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, on cell 7.
     */
    private static String stringSite6(int i, long l) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, on cell 8.
     */
    private static String stringSite7(int i, long l) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, on cell 9.
     */
    private static String stringSite8(int i, long l) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cached result of linking one call site: the linked value or the error raised while linking
    private static final class Linkage {
        /**
         * Cells 0 and 2 to 9 hold the string sites and cell 1 holds the bootstrap handle. A null
         * cell means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        /**
         * value is returned only when error is null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result. A thread that lost the race discards
            // its own and returns the winner, so all callers share one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every call, so a site that failed to link never
            // retries.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and checks that it returned a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through, and anything else is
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup;
                // otherwise BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity for the class in arguments[2] passes the bootstrap's result through
                // invoke, which converts it to that class. A mismatched result raises
                // ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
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
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself, so the stack trace still leads back to the lookup.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow, used to pass Throwables from invokeExact out
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
