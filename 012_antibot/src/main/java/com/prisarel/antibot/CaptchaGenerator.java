/*
 * Pre-renders a fixed number of numeric captcha images on a thread pool, turns each into a
 * ProtocolPacket encoded once per supporting PacketContext plus one raw buffer, and hands the
 * results out in round-robin order. The constructor first renders one warmup image per font on the
 * calling thread, then submits one task per captcha; the task that finishes last logs a size and
 * timing summary, sets done and shuts the pool down. Font names and log text come from
 * linkedString0..8, which lazily link a MutableCallSite through bootstrap to the static method a,
 * which decrypts entries that initEncryptedStrings filled at class load. The captchas array is
 * written by pool threads and read by nextCaptcha, while counters and flags are atomics shared
 * between them.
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

public class CaptchaGenerator {

    /**
     * Sizes the font array in the constructor; each of the three slot indices below must be
     * smaller than it, or building the fonts throws ArrayIndexOutOfBoundsException.
     */
    private static int FONT_COUNT = Integer.reverse(-1073741824);
    private static int FIRST_FONT_SLOT;
    private static int FIRST_FONT_NAME_INDEX;
    private static int FIRST_FONT_NAME_MASK;
    private static long FIRST_FONT_NAME_KEY;
    private static int FIRST_FONT_STYLE;
    private static int FIRST_FONT_SIZE;
    private static int SECOND_FONT_SLOT;
    private static int SECOND_FONT_NAME_INDEX;
    private static int SECOND_FONT_NAME_MASK;
    private static long SECOND_FONT_NAME_KEY;
    private static int SECOND_FONT_STYLE;
    private static int SECOND_FONT_SIZE;
    private static int THIRD_FONT_SLOT;
    private static int THIRD_FONT_NAME_INDEX;
    private static long THIRD_FONT_NAME_KEY;
    private static long THIRD_FONT_NAME_KEY_MASK;
    private static int THIRD_FONT_STYLE;
    private static int THIRD_FONT_SIZE;
    private static int CODE_DIGITS;
    private static int WARMUP_START_INDEX;
    private static int THROTTLE_FLAG;
    private static int PADDING;
    private static int BORDER;
    private static int IMAGE_WIDTH;
    private static int IMAGE_HEIGHT;
    private static int IMAGE_TYPE;
    private static int CLEAR_X;
    private static int CLEAR_Y;
    private static int CLEAR_WIDTH;
    private static int CLEAR_HEIGHT;
    private static int CODE_X;
    private static int CODE_Y;
    private static int AVAILABLE_RESULT_BITS;
    private static int PENDING_RESULT_BITS;
    private static int WRAP_INDEX;
    private static int FALLBACK_INDEX;
    private static double RANGE_BASE;
    private static double LOWER_BASE;
    private static int LOWER_EXPONENT_OFFSET;
    private static double OFFSET_BASE;
    private static int OFFSET_EXPONENT_OFFSET;
    private static int FIRST_TASK_INDEX;
    private static int CANVAS_X;
    private static int CANVAS_Y;
    private static int PACKET_ID;
    private static int PACKET_FLAG;
    private static long PACKET_HEADER_SIZE;
    private static int PACKET_EXTRA_SIZE;
    private static int PACKET_TRAILER_SIZE;
    private static int FIRST_CONTEXT_INDEX;
    private static int LOG_PART0_INDEX;
    private static int LOG_PART0_MASK;
    private static long LOG_PART0_KEY;
    private static int LOG_PART1_INDEX;
    private static long LOG_PART1_KEY;
    private static long LOG_PART1_KEY_MASK;
    private static int LOG_PART2_INDEX;
    private static long LOG_PART2_KEY;
    private static int LOG_PART3_INDEX;
    private static int LOG_PART3_MASK;
    private static long LOG_PART3_KEY;
    private static int LOG_PART4_INDEX;
    private static long LOG_PART4_KEY;
    private static long LOG_PART4_KEY_MASK;
    private static int LOG_PART5_INDEX;
    private static long LOG_PART5_KEY;
    private static long LOG_PART5_KEY_MASK;
    private static int LOG_ARGUMENT_COUNT;
    private static int DONE_FLAG;
    private static int DECRYPTED_STRING_COUNT;
    private static int ENCRYPTED_STRING_COUNT;
    /**
     * Cache indexed like encryptedStrings; a null entry means a() has not yet decrypted that
     * index.
     */
    private static String[] decryptedStrings;
    /**
     * Holds Base64 ciphertext per index, written once by initEncryptedStrings during class
     * initialization and only read afterwards.
     */
    private static String[] encryptedStrings;
    /**
     * Set by initEncryptedStrings; XOR with the same constant a() applies gives the eight bytes of
     * key material.
     */
    private static long keySeed;

    // Values are computed at class load instead of being written as constants
    static {
        // In this block, (x >>> n | x << -n) rotates x right by n, and ~n + 1 is the same as -n.
        // An int shift only uses the low five bits of its distance, so a distance of 33 acts as 1;
        // for example, rotating 1 right by 33 gives 0x80000000. The trailing & ~0 leaves the value
        // unchanged, and Integer.reverse mirrors the bit order.
        FIRST_FONT_SLOT = Integer.reverse(0);
        FIRST_FONT_NAME_INDEX = (0 >>> 97 | 0 << -97) & ~0;
        FIRST_FONT_NAME_MASK = Integer.reverse(-1);
        FIRST_FONT_NAME_KEY = Long.reverse(-3855620770036697522L);
        FIRST_FONT_STYLE = Integer.reverse(0);
        FIRST_FONT_SIZE = Integer.reverse(1275068416);
        SECOND_FONT_SLOT = 8388608 >>> 215 | 8388608 << -215;
        SECOND_FONT_NAME_INDEX = Integer.reverse(Integer.MIN_VALUE);
        SECOND_FONT_NAME_MASK = (-1 >>> 243 | -1 << ~243 + 1) & ~0;
        SECOND_FONT_NAME_KEY = Long.reverse(-3855620770036697522L);
        SECOND_FONT_STYLE = (0 >>> 159 | 0 << ~159 + 1) & ~0;
        SECOND_FONT_SIZE = Integer.reverse(1275068416);
        THIRD_FONT_SLOT = Integer.reverse(1073741824);
        THIRD_FONT_NAME_INDEX = (2097152 >>> 212 | 2097152 << -212) & ~0;
        THIRD_FONT_NAME_KEY = Long.reverse(-2270353701202282930L);
        THIRD_FONT_NAME_KEY_MASK = Long.reverse(3026418949592973312L);
        THIRD_FONT_STYLE = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;
        THIRD_FONT_SIZE = 6553600 >>> 17 | 6553600 << -17;
        CODE_DIGITS = 10485760 >>> 245 | 10485760 << ~245 + 1;
        WARMUP_START_INDEX = Integer.reverse(0);
        THROTTLE_FLAG = Integer.reverse(0);
        PADDING = 8 >>> 252 | 8 << -252;
        BORDER = Integer.reverse(16777216);
        IMAGE_WIDTH = Integer.reverse(16777216);
        IMAGE_HEIGHT = (65536 >>> 169 | 65536 << -169) & ~0;
        IMAGE_TYPE = (40 >>> 227 | 40 << ~227 + 1) & ~0;
        CLEAR_X = Integer.reverse(0);
        CLEAR_Y = Integer.reverse(0);
        CLEAR_WIDTH = Integer.reverse(16777216);
        CLEAR_HEIGHT = (4194304 >>> 79 | 4194304 << -79) & ~0;
        CODE_X = 327680 >>> 208 | 327680 << ~208 + 1;
        CODE_Y = Integer.reverse(-1610612736);
        AVAILABLE_RESULT_BITS = (4 >>> 2 | 4 << -2) & ~0;
        PENDING_RESULT_BITS = 0 >>> 143 | 0 << -143;
        WRAP_INDEX = Integer.reverse(0);
        FALLBACK_INDEX = Integer.reverse(0);
        // Double.longBitsToDouble reads the reversed long as IEEE 754 bits, so these bases come
        // from bit patterns and not from decimal literals.
        RANGE_BASE = Double.longBitsToDouble(Long.reverse(9218L));
        LOWER_BASE = Double.longBitsToDouble(Long.reverse(9218L));
        LOWER_EXPONENT_OFFSET = (128 >>> 167 | 128 << -167) & ~0;
        OFFSET_BASE = Double.longBitsToDouble(Long.reverse(9218L));
        OFFSET_EXPONENT_OFFSET = Integer.reverse(Integer.MIN_VALUE);
        FIRST_TASK_INDEX = 0 >>> 126 | 0 << ~126 + 1;
        CANVAS_X = (0 >>> 40 | 0 << ~40 + 1) & ~0;
        CANVAS_Y = (0 >>> 250 | 0 << -250) & ~0;
        PACKET_ID = 0 >>> 168 | 0 << ~168 + 1;
        PACKET_FLAG = 0 >>> 153 | 0 << ~153 + 1;
        PACKET_HEADER_SIZE = Long.reverse(1152921504606846976L);
        PACKET_EXTRA_SIZE = (67108864 >>> 151 | 67108864 << -151) & ~0;
        PACKET_TRAILER_SIZE = Integer.reverse(536870912);
        FIRST_CONTEXT_INDEX = Integer.reverse(0);
        LOG_PART0_INDEX = (384 >>> 199 | 384 << ~199 + 1) & ~0;
        LOG_PART0_MASK = Integer.reverse(-1);
        LOG_PART0_KEY = Long.reverse(-3855620770036697522L);
        LOG_PART1_INDEX = 8192 >>> 235 | 8192 << -235;
        LOG_PART1_KEY = Long.reverse(-2270353701202282930L);
        LOG_PART1_KEY_MASK = Long.reverse(3026418949592973312L);
        LOG_PART2_INDEX = 1342177280 >>> 188 | 1342177280 << -188;
        LOG_PART2_KEY = Long.reverse(-3855620770036697522L);
        LOG_PART3_INDEX = (6 >>> 128 | 6 << ~128 + 1) & ~0;
        LOG_PART3_MASK = (-1 >>> 27 | -1 << ~27 + 1) & ~0;
        LOG_PART3_KEY = Long.reverse(-3855620770036697522L);
        LOG_PART4_INDEX = (3670016 >>> 51 | 3670016 << ~51 + 1) & ~0;
        LOG_PART4_KEY = Long.reverse(-2270353701202282930L);
        LOG_PART4_KEY_MASK = Long.reverse(3026418949592973312L);
        LOG_PART5_INDEX = (4194304 >>> 19 | 4194304 << ~19 + 1) & ~0;
        LOG_PART5_KEY = Long.reverse(-2270353701202282930L);
        LOG_PART5_KEY_MASK = Long.reverse(3026418949592973312L);
        LOG_ARGUMENT_COUNT = 0 >>> 238 | 0 << -238;
        DONE_FLAG = Integer.reverse(Integer.MIN_VALUE);
        DECRYPTED_STRING_COUNT = Integer.reverse(-1879048192);
        ENCRYPTED_STRING_COUNT = (75497472 >>> 87 | 75497472 << -87) & ~0;
        // Both arrays must exist before initEncryptedStrings runs, because it stores directly into
        // encryptedStrings and a() indexes both arrays by the same idx.
        decryptedStrings = new String[DECRYPTED_STRING_COUNT];
        encryptedStrings = new String[ENCRYPTED_STRING_COUNT];
        initEncryptedStrings();
    }

    // Looked up by its name "a" from the bootstrap method; decrypts and caches one string
    private static String a(int idx, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's k is XORed with two constants to get the DES key material; the result only
        // matters on the first call for a given idx.
        long key = k ^ 0x54L ^ 0x39cc517197155e4fL;
        if (decryptedStrings[idx] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                // A new Cipher and SecretKeyFactory are built on every cache miss; any lookup
                // failure becomes an unchecked RuntimeException so callers see no checked
                // exception here.
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureMessageDecoder.decodeC("", (byte) 6, 67));
            }
            // Splits the long into eight bytes, most significant first: the left shift drops the
            // higher bytes and >>> 56 keeps the next one. For example, key 0x0102030405060708
            // gives bytes 1, 2, 3 up to 8.
            byte[] mK = new byte[8];
            mK[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                mK[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The IV is a new eight-byte zero array each time, so the plaintext depends only on
            // the stored ciphertext and the derived key.
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(mK)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8, then cached. Later calls
            // with the same idx return the cached string whatever key they pass.
            decryptedStrings[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    /**
     * Draws a code from a window of powers of the base. For a base of 10, 4 digits and both
     * exponent offsets equal to 1, the bound is 10000 - 1 - 1000 - 1 = 8998, so the result falls
     * in 1000..9997. The bound passed to nextInt must be positive, or Random throws
     * IllegalArgumentException.
     */
    private int randomValue(Random random, int digits) {
        return (int) (random.nextInt((int) (Math.pow(RANGE_BASE, digits) - 1.0 - Math.pow(LOWER_BASE, digits - LOWER_EXPONENT_OFFSET) - 1.0)) + Math.pow(OFFSET_BASE, digits - OFFSET_EXPONENT_OFFSET));
    }

    /**
     * Set only by the task that completes last; isExhausted reads it.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    /**
     * Counts tasks still to finish. It starts equal to captchas.length, which is what isExhausted
     * compares it against.
     */
    private final AtomicInteger remainingCount;
    /**
     * Slot i is written only by task i and stays null until that task finishes, a case nextCaptcha
     * handles.
     */
    private final PacketFramer[] captchas;
    /**
     * Cursor for nextCaptcha's round-robin; it is reset when it runs past the end or lands on an
     * empty slot.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();

    /**
     * A negative captchaCount fails at the array allocation with NegativeArraySizeException. A
     * captchaCount of zero submits no task, so the completion branch that sets done and shuts down
     * the pool never runs.
     */
    public CaptchaGenerator(AntiBotPlugin antiBot, Random random, CallSiteStrings packetDecoder, AtomicLong totalData, int captchaCount) throws CaptchaGenerationException {
        captchas = new PacketFramer[captchaCount];
        Font[] fonts = new Font[FONT_COUNT];
        // Each font name comes from a linked call site, with the index passed through a mask and,
        // for the third font, the key through an XOR mask before it reaches a().
        fonts[FIRST_FONT_SLOT] = new Font(linkedString0(FIRST_FONT_NAME_INDEX & FIRST_FONT_NAME_MASK, FIRST_FONT_NAME_KEY), FIRST_FONT_STYLE, FIRST_FONT_SIZE);
        fonts[SECOND_FONT_SLOT] = new Font(linkedString1(SECOND_FONT_NAME_INDEX & SECOND_FONT_NAME_MASK, SECOND_FONT_NAME_KEY), SECOND_FONT_STYLE, SECOND_FONT_SIZE);
        fonts[THIRD_FONT_SLOT] = new Font(linkedString2(THIRD_FONT_NAME_INDEX, THIRD_FONT_NAME_KEY ^ THIRD_FONT_NAME_KEY_MASK), THIRD_FONT_STYLE, THIRD_FONT_SIZE);
        Font[] f = fonts;
        int digits = CODE_DIGITS;

        AtomicLong d = totalData;
        // One pool thread per available processor; the same number appears in the completion log.
        int mjr = Runtime.getRuntime().availableProcessors();
        ExecutorService exc = Executors.newFixedThreadPool(mjr);

        // One renderer and one Random are shared by the warmup and every pool task.
        CaptchaRenderer renderer = new CaptchaRenderer(random);
        // Created before the warmup, so the elapsed time logged by the last task covers the warmup
        // as well as generation.
        Stopwatch stopwatch = new Stopwatch();
        remainingCount = new AtomicInteger(captchaCount);

        // Renders one shared code once per font on the calling thread, so a failing font or
        // renderer makes the constructor throw instead of failing on a pool thread. On failure the
        // pool is shut down here, because no task would otherwise ever shut it down.
        try {
            String text = Integer.toString(randomValue(random, digits));
            for (int index = WARMUP_START_INDEX; index < f.length; index++) {
                renderCaptchaImage(renderer, random, text, f[index]);
            }
        } catch (Throwable e) {
            exc.shutdown();
            throw new CaptchaGenerationException(e);
        }

        // Only queues the work: each loop step submits one task, and the tasks run concurrently on
        // the pool in whatever order the pool picks.
        Runnable runnable = () -> {
            for (int i = FIRST_TASK_INDEX; i < captchaCount; i++) {
                // An effectively final copy is needed for the inner lambda to capture the loop
                // index.
                final int finalI = i;
                exc.execute(() -> {
                    // java.util.Random is safe to share across threads, so all tasks draw from the
                    // one instance passed in.
                    String text = Integer.toString(randomValue(random, digits));

                    // Each captcha picks one of the fonts uniformly at random.
                    Font font = f[random.nextInt(f.length)];
                    BufferedImage rendered = renderCaptchaImage(renderer, random, text, font);

                    PixelCanvas canvas = new PixelCanvas();
                    // The rendered image is copied onto a fresh PixelCanvas, whose snapshot
                    // becomes the packet payload.
                    canvas.drawImage(CANVAS_X, CANVAS_Y, rendered);

                    ByteBufAllocator allP = LicenseChecker.getAllocator();
                    ProtocolPacket mouPacket = new ProtocolPacket(PACKET_ID, (byte) PACKET_FLAG, canvas.snapshot());
                    // Fixed sizes plus the digit count are added per captcha, then the real
                    // encoded and raw sizes below. accumulateAndGet with Long::sum keeps
                    // concurrent additions from overwriting each other.
                    d.accumulateAndGet(PACKET_HEADER_SIZE, Long::sum);
                    d.accumulateAndGet(PACKET_EXTRA_SIZE + digits + PACKET_TRAILER_SIZE, Long::sum);
                    PacketContext[] contexts = PacketContext.values();
                    ByteBuf[] encodedPackets = new ByteBuf[contexts.length];

                    // Only contexts that support ENCODED get a buffer, stored at their ordinal;
                    // the other slots of encodedPackets stay null.
                    for (int index = FIRST_CONTEXT_INDEX; index < contexts.length; index++) {
                        PacketContext context = contexts[index];
                        if (context.supports(PacketContext.ENCODED)) {
                            ByteBuf encoded = packetDecoder.encode(allP, context, mouPacket);
                            encodedPackets[context.ordinal()] = encoded;
                            d.accumulateAndGet(encoded.writerIndex(), Long::sum);
                        }
                    }

                    // The raw form of the same packet goes into an I/O buffer from the same
                    // allocator, and its written length is also added to the total.
                    ByteBuf buf = allP.ioBuffer();
                    mouPacket.writeTo(buf);
                    d.accumulateAndGet(buf.writerIndex(), Long::sum);
                    // Publishes this captcha at its own index; nextCaptcha may observe the slot as
                    // null until this store happens.
                    captchas[finalI] = new PacketFramer(text, encodedPackets, buf);

                    // decrementAndGet reaches zero in exactly one task, the last to finish, so the
                    // summary log, the done flag and the pool shutdown each happen once.
                    if (remainingCount.decrementAndGet() == 0) {
                        // The message alternates decrypted text pieces with the total bytes,
                        // captcha count, number of packet contexts, thread count and elapsed time.
                        ErrorLogger.log(linkedString3(LOG_PART0_INDEX & LOG_PART0_MASK, LOG_PART0_KEY)
                                + ByteSizeFormatter.formatBytes(d.get()) + linkedString4(LOG_PART1_INDEX, LOG_PART1_KEY ^ LOG_PART1_KEY_MASK)
                                + NumberFormatter.formatLong(captchaCount) + linkedString5(LOG_PART2_INDEX, LOG_PART2_KEY)
                                + PacketContext.values().length + linkedString6(LOG_PART3_INDEX & LOG_PART3_MASK, LOG_PART3_KEY)
                                + mjr + linkedString7(LOG_PART4_INDEX, LOG_PART4_KEY ^ LOG_PART4_KEY_MASK)
                                + stopwatch.formatElapsedSeconds() + linkedString8(LOG_PART5_INDEX, LOG_PART5_KEY ^ LOG_PART5_KEY_MASK),
                                new Object[LOG_ARGUMENT_COUNT]);
                        done.set(DONE_FLAG != 0);
                        exc.shutdown();
                    }
                });
            }
        };
        // The submitting loop either runs on the executor returned by antiBot.throttle or inline
        // on the constructor's thread, depending on the plugin's version flag.
        if (antiBot.getDefaults().getVersionFlag() == VersionFlags.ENABLED) {
            antiBot.throttle(THROTTLE_FLAG != 0).execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Runs once from the static initializer. Any failure is rethrown unchanged through rethrow;
     * because it escapes class initialization, a non-Error surfaces to users of the class as
     * ExceptionInInitializerError.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = 8244994388584332807L;
            // Derived from keySeed with the same XOR constant that a() applies to its key
            // argument.
            long seed = keySeed ^ 0x39cc517197155e4fL;

            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Builds the eight key bytes most significant first, the same way as a().
            byte[] mK = new byte[8];
            mK[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                mK[i] = (byte) (seed << (i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(mK)), new IvParameterSpec(new byte[8]));

            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        // Each index receives the Base64 text that a() later decodes and decrypts
                        // for that same index.
                        encryptedStrings[0] = StringDecoderD.decodeA("", (byte) 79, 65);
                        encryptedStrings[1] = StringDecoderA3.decodeE("", (byte) 79, 69);
                        encryptedStrings[2] = StringDecoder42.decodeE("", (byte) 79, 69);
                        encryptedStrings[3] = StringDecoder2.decodeD("", (byte) 79, 68);
                        encryptedStrings[4] = StringDecoderA2.decodeB("", (byte) 79, 66);
                        encryptedStrings[5] = StringDecoderJ.decodeC("", (byte) 79, 67);
                        encryptedStrings[6] = ByteStringDecoder2.decodeD("", (byte) 79, 68);
                        encryptedStrings[7] = StringDecoderA3.decodeA("", (byte) 79, 65);
                        encryptedStrings[8] = StringDecoderA3.decodeD("", (byte) 79, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.decodeB("", (byte) 79, 66);
                        encryptedStrings[1] = DescriptorDecoder.decodeC("", (byte) 79, 67);
                        encryptedStrings[2] = StringDecoder2.decodeB("", (byte) 79, 66);
                        encryptedStrings[3] = StringDecoder2.decodeC("", (byte) 79, 67);
                        encryptedStrings[4] = ErrorMessageDecoder.decodeF("", (byte) 79, 70);
                        encryptedStrings[5] = StringDecoderF.decodeC("", (byte) 79, 67);
                        encryptedStrings[6] = StringDecoderC.decodeD("", (byte) 79, 68);
                        encryptedStrings[7] = ErrorMessageDecoder.decodeE("", (byte) 79, 69);
                        encryptedStrings[8] = ByteStringDecoder.decodeC("", (byte) 79, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decodeC("", (byte) 79, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE.decodeF("", (byte) 79, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Evaluates to the PENDING_RESULT_BITS low bit while done is false and no task has finished
     * yet, because remainingCount still equals captchas.length. Once any task finishes, or done is
     * set, it evaluates to the AVAILABLE_RESULT_BITS low bit instead.
     */
    public boolean isExhausted() {
        return !done.get() && captchas.length <= remainingCount.get() ? (PENDING_RESULT_BITS & 1) != 0 : (AVAILABLE_RESULT_BITS & 1) != 0;
    }

    /**
     * Takes the next slot in order. An index at or past the end resets the cursor to WRAP_INDEX,
     * and a slot whose task has not finished yet is replaced by FALLBACK_INDEX. The method returns
     * null if that fallback slot is also still empty.
     */
    public PacketFramer nextCaptcha() {
        PacketFramer frame;
        int next = nextIndex.getAndIncrement();
        if (next >= captchas.length) {
            next = WRAP_INDEX;
            nextIndex.set(next);
        }
        frame = captchas[next];
        if (frame == null) {
            next = FALLBACK_INDEX;
            nextIndex.set(next);
            frame = captchas[next];
        }
        return frame;
    }

    /**
     * Clears a fresh image to white, then draws the code image from the renderer in a random
     * colour at the code offset and at its own size. The graphics context is disposed before the
     * image is returned.
     */
    private BufferedImage renderCaptchaImage(CaptchaRenderer imageRenderer, Random rng, String code, Font font) {
        int pad = PADDING;
        int border = BORDER;
        BufferedImage imgI = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, IMAGE_TYPE);
        Graphics2D g = imgI.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(CLEAR_X, CLEAR_Y, CLEAR_WIDTH, CLEAR_HEIGHT);
        BufferedImage codeImage = imageRenderer.render(font, Tag.randomColor(rng), code);
        g.drawImage(codeImage, CODE_X, CODE_Y, codeImage.getWidth(), codeImage.getHeight(), null);
        g.dispose();
        return imgI;
    }

    // Links each string call site to the static decrypting method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaGenerator.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decodeC("", (byte) 2, 67),
                            CaptchaGenerator.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(ByteStringDecoder.decodeF("", (byte) 2, 70) + name
                    + BootstrapErrorDecoder.decodeF("", (byte) 2, 70) + mt.toString(), e);
        }
    }

    /**
     * Generic erasure turns the cast into a no-op, so a checked Throwable escapes without being
     * declared. The RuntimeException return type lets callers write throw rethrow(e) so the
     * compiler sees that the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }

    /**
     * Cell 0 holds this call site. The first call links it through linkHandle and site; later
     * calls reuse the cached site, and a cached LinkageError is rethrown on every call.
     */
    private static String linkedString0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the String cast and the
            // primitive arguments provide; anything else throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1, shared by every linkedString method.
     * Reflective failures are turned into the matching LinkageError by failure() and cached, so
     * later calls rethrow the same error.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaGenerator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Must match the target type that site() checks against arguments[2], and the type invokeExact
     * uses in each linkedString method.
     */
    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Works like linkedString0 but caches its call site in cell 2; it supplies the second font
     * name.
     */
    private static String linkedString1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkedString0 but caches its call site in cell 3; it supplies the third font
     * name.
     */
    private static String linkedString2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkedString0 but caches its call site in cell 4; it supplies the first piece of
     * the completion log.
     */
    private static String linkedString3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkedString0 but caches its call site in cell 5; it supplies the log piece after
     * the byte total.
     */
    private static String linkedString4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkedString0 but caches its call site in cell 6; it supplies the log piece after
     * the captcha count.
     */
    private static String linkedString5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkedString0 but caches its call site in cell 7; it supplies the log piece after
     * the context count.
     */
    private static String linkedString6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkedString0 but caches its call site in cell 8; it supplies the log piece after
     * the thread count.
     */
    private static String linkedString7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkedString0 but caches its call site in cell 9; it supplies the final log piece
     * after the elapsed time.
     */
    private static String linkedString8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, so a failed link is
     * remembered and not retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Ten cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 9 hold the call sites
         * of linkedString0 to linkedString8.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell, so when threads race, the first result
         * wins and every caller gets back whatever is stored in the cell.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call instead of returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals the requested type. Errors pass through unchanged; any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals((MethodType) arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses the cause directly if it is already a LinkageError. Otherwise it maps
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError
         * and NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                return error;
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the linkedString methods to pass
         * failures from the invoked target through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
